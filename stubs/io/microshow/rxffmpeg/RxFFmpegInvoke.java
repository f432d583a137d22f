// Stand-in for RxFFmpeg's RxFFmpegInvoke: the app runs no command through it, so exit() has nothing to stop.
package io.microshow.rxffmpeg;

public class RxFFmpegInvoke {
    private static final RxFFmpegInvoke INSTANCE = new RxFFmpegInvoke();

    public static RxFFmpegInvoke getInstance() { return INSTANCE; }

    public void exit() { }
}
