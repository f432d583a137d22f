// Stand-in for the NiceVideoPlayer fork's NoneVideoPlayerController (a controller with no UI): f = onPlayStateChanged, l = updateProgress, k/a = start/cancel the 1 s progress timer, b = the player.
package com.xiao.nicevideoplayer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class NoneVideoPlayerController {
    protected NiceVideoFilterPlayer b;
    private final Handler timer = new Handler(Looper.getMainLooper());
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            l();
            timer.postDelayed(this, 1000);
        }
    };

    public NoneVideoPlayerController(Context context) { }

    public void f(int playState) { }

    public void l() { }

    public void a() { timer.removeCallbacks(tick); }

    public void k() {
        a();
        timer.post(tick);
    }
}
