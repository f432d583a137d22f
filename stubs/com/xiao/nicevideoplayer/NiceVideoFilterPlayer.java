// Stand-in for the NiceVideoPlayer fork's NiceVideoFilterPlayer: no decoding or picture; the duration is read from the file, the position runs on the clock while "playing", volume is the device's music volume.
package com.xiao.nicevideoplayer;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class NiceVideoFilterPlayer extends FrameLayout {
    /** States reported to the controller: 1 preparing, 2 prepared, 3 playing, 4 paused, 5 buffering, 7 completed, 8 duration known. */
    private final Handler main = new Handler(Looper.getMainLooper());
    private NoneVideoPlayerController controller;
    private int state;
    private long duration, position, startedAt;
    private final Runnable completion = () -> {
        position = duration;
        state(7);
    };

    public NiceVideoFilterPlayer(Context context) { super(context); }

    public NiceVideoFilterPlayer(Context context, AttributeSet attrs) { super(context, attrs); }

    public void setController(NoneVideoPlayerController controller) {
        if (this.controller != null) this.controller.a();
        this.controller = controller;
        controller.b = this;
    }

    /** Sets up the file and starts playing once "prepared" (on the main thread). */
    public void setUpStart(String path) {
        M();
        duration = readDuration(path);
        state(1);
        main.post(() -> {
            state(2);
            state(8);
            e();
        });
    }

    /** start / resume */
    public void e() {
        if (state == 3) return;
        if (position >= duration) position = 0;
        if (duration <= 0) {
            state(7);
            return;
        }
        startedAt = SystemClock.uptimeMillis();
        main.postDelayed(completion, duration - position);
        state(3);
    }

    public void pause() {
        if (state != 3) return;
        position = getCurrentPosition();
        main.removeCallbacks(completion);
        state(4);
    }

    public void seekTo(int ms) {
        boolean playing = state == 3;
        if (playing) pause();
        position = Math.max(0, Math.min(ms, duration));
        if (playing) e();
    }

    /** release */
    public void M() {
        main.removeCallbacksAndMessages(null);
        if (controller != null) controller.a();
        state = 0;
        position = 0;
    }

    public boolean isPlaying() { return state == 3; }

    /** isBufferingPlaying */
    public boolean f() { return state == 5; }

    /** isPreparing */
    public boolean o() { return state == 1; }

    public long getCurrentPosition() {
        return state == 3 ? Math.min(duration, position + SystemClock.uptimeMillis() - startedAt) : position;
    }

    public long getDuration() { return duration; }

    public int getVolume() { return audio().getStreamVolume(AudioManager.STREAM_MUSIC); }

    public int getMaxVolume() { return audio().getStreamMaxVolume(AudioManager.STREAM_MUSIC); }

    public void setVolume(int volume) { audio().setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0); }

    private AudioManager audio() { return (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE); }

    /**
     * No call here ever passes 5, so f() never returns true, unlike the library's player, which
     * enters buffering while its media player waits for data.
     */
    private void state(int s) {
        state = s;
        if (controller != null) controller.f(s);
    }

    private static long readDuration(String path) {
        MediaMetadataRetriever r = new MediaMetadataRetriever();
        try {
            r.setDataSource(path);
            return Long.parseLong(r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        } catch (Exception e) {
            return 0;
        } finally {
            try { r.release(); } catch (Exception ignored) { }
        }
    }
}
