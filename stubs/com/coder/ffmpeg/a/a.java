// Stand-in for FFmpegCommand's CommonCallBack (obfuscated a.a): no-op callbacks to override.
package com.coder.ffmpeg.a;

public abstract class a {
    public void onProgress(int progress) { }

    public void onComplete() { }

    public void onError(String message) { }
}
