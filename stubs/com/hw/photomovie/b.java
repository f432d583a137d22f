// Stand-in for PhotoMovie's PhotoMoviePlayer (obfuscated b): keeps movie, music and play state; no frames or sound are played.
package com.hw.photomovie;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class b {
    /** OnPreparedListener: a = onPrepared(player, prepared, total), b = onError, c = onPreparing. */
    public interface f_2 {
        void a(b player, int prepared, int total);

        void b(b player);

        void c(b player, float progress);
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private com.hw.photomovie.render.b renderer;
    private com.hw.photomovie.h.a.a_2 movieListener;
    private f_2 preparedListener;
    private a<?> movie;
    private String music;
    private boolean loop, prepared, playing;

    public b(Context context) {
    }

    public void y(com.hw.photomovie.render.b renderer) { this.renderer = renderer; }

    public void x(com.hw.photomovie.h.a.a_2 listener) { movieListener = listener; }

    public void w(boolean loop) { this.loop = loop; }

    public void A(f_2 listener) { preparedListener = listener; }

    /** setDataSource */
    public void v(a<?> movie) {
        this.movie = movie;
        prepared = playing = false;
        if (renderer != null) renderer.k(movie);
    }

    /** setMusic */
    public void z(String path) { music = path; }

    /** prepare: reports onPrepared with the photo count on the main thread. */
    public void p() {
        main.post(() -> {
            int n = movie == null ? 0 : movie.f().photos.size();
            prepared = true;
            if (preparedListener != null) {
                preparedListener.c(this, 1f);
                preparedListener.a(this, n, n);
            }
        });
    }

    /** start */
    public void C() {
        if (prepared) playing = true;
    }

    /** pause */
    public void D() { playing = false; }

    /** isPlaying */
    public boolean k() { return playing; }
}
