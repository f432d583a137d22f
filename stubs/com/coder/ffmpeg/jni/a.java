// Stand-in for FFmpegCommand (obfuscated jni.a): a = getInfoSync from MediaMetadataRetriever (1 width, 2 height, 4 fps; 0 if unknown); b = runCmd without ffmpeg: copies the "-i" input to the last argument in the calling thread (no transcoding).
package com.coder.ffmpeg.jni;

import android.media.MediaMetadataRetriever;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public class a {
    public static int a(String path, int attribute) {
        MediaMetadataRetriever r = new MediaMetadataRetriever();
        try {
            r.setDataSource(path);
            if (attribute == 1) return Integer.parseInt(r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            if (attribute == 2) return Integer.parseInt(r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            // Frame count exists in MediaMetadataRetriever only from SDK 28, so this stub gives an
            // fps of 0 on older devices, unlike FFmpegCommand's native probe; any attribute other
            // than 1, 2 or 4 also gives 0.
            if (attribute != 4 || Build.VERSION.SDK_INT < 28) return 0;
            long frames = Long.parseLong(r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT));
            return (int) Math.round(frames * 1000.0 / Long.parseLong(r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)));
        } catch (Exception e) {
            return 0;
        } finally {
            try { r.release(); } catch (Exception ignored) { }
        }
    }

    public static void b(String[] cmd, com.coder.ffmpeg.a.a callback) {
        String src = cmd[Arrays.asList(cmd).indexOf("-i") + 1];
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(cmd[cmd.length - 1])) {
            long total = Math.max(1, new File(src).length()), done = 0;
            byte[] buf = new byte[65536];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
                callback.onProgress((int) (100 * (done += n) / total));
            }
        } catch (Exception e) {
            callback.onError(e.getMessage());
            return;
        }
        callback.onComplete();
    }
}
