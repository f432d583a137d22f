// Stand-in for PhotoMovie's GLMovieRecorder (obfuscated g.b): no video is encoded; the ".mp4" written is the movie's photo files' bytes one after another (music is kept, not mixed).
package com.hw.photomovie.g;

import android.net.Uri;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;

public class b {
    /** OnRecordListener: a = onRecordProgress(recorded, total), b = onRecordFinish(success). */
    public interface c {
        void a(int recorded, int total);

        void b(boolean success);
    }

    private final Context context;
    private String output, music;
    private com.hw.photomovie.render.b source;

    public b(Context context) { this.context = context; }

    /** configOutput: only the path is used. */
    public void b(int width, int height, int bitRate, int frameRate, int iFrameInterval, String path) { output = path; }

    /** setMusic */
    public void k(String path) { music = path; }

    /** setDataSource */
    public void j(com.hw.photomovie.render.b renderer) { source = renderer; }

    /** getAudioRecordException: no audio is recorded, so none. */
    public Exception f() { return null; }

    /** startRecord: writes on a worker thread, reports on the main thread. */
    public void l(c listener) {
        Handler main = new Handler(Looper.getMainLooper());
        List<com.hw.photomovie.d.b> photos = source == null || source.movie == null
                ? Collections.emptyList() : source.movie.f().photos;
        new Thread(() -> {
            boolean ok = true;
            try (OutputStream out = new FileOutputStream(output)) {
                byte[] buf = new byte[65536];
                for (int i = 0; i < photos.size(); i++) {
                    String uri = photos.get(i).uri;
                    try (InputStream in = uri.contains("://")
                            ? context.getContentResolver().openInputStream(Uri.parse(uri)) : new FileInputStream(uri)) {
                        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                    }
                    int done = i + 1;
                    main.post(() -> listener.a(done, photos.size()));
                }
            } catch (Exception e) {
                ok = false;
            }
            boolean success = ok;
            main.post(() -> listener.b(success));
        }).start();
    }
}
