// Stand-in for EpMedia's VideoUitls: getDuration in microseconds, read with MediaMetadataRetriever (0 if unreadable).
package Jni;

import android.media.MediaMetadataRetriever;

public class VideoUitls {
    public static long getDuration(String path) {
        MediaMetadataRetriever r = new MediaMetadataRetriever();
        try {
            r.setDataSource(path);
            return Long.parseLong(r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) * 1000;
        } catch (Exception e) {
            return 0;
        } finally {
            try { r.release(); } catch (Exception ignored) { }
        }
    }
}
