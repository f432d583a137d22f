// Stand-in for RxFFmpeg's RxFFmpegSubscriber: nothing subscribes in the app, so dispose() has nothing to cancel.
package io.microshow.rxffmpeg;

public class RxFFmpegSubscriber {
    public void dispose() { }
}
