// Stand-in for EpMedia's EpEditor: no real transcoding or clipping; each command is logged (tag EpEditor) and the input file's bytes are copied to the output on a background thread, reporting onProgress (0..1) then onSuccess, or onFailure on an IO error.
package VideoHandle;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public class EpEditor {
    public static class OutputOption {
        final String outPath;

        public OutputOption(String outPath) { this.outPath = outPath; }
    }

    public static void exec(EpVideo video, OutputOption output, OnEditorListener listener) {
        copy(video.path, output.outPath, listener);
    }

    /** Runs "... -i input ... output": the input is the argument after -i, the output the last one. */
    public static void execCmd(String cmd, long duration, OnEditorListener listener) {
        android.util.Log.i("EpEditor", cmd);
        String[] args = cmd.trim().split("\\s+");
        copy(args[Arrays.asList(args).indexOf("-i") + 1], args[args.length - 1], listener);
    }

    private static void copy(String src, String dst, OnEditorListener listener) {
        new Thread(() -> {
            try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
                long total = Math.max(1, new File(src).length()), done = 0;
                byte[] buf = new byte[65536];
                for (int n; (n = in.read(buf)) > 0; done += n) {
                    out.write(buf, 0, n);
                    listener.onProgress((float) (done + n) / total);
                }
            } catch (Exception e) {
                listener.onFailure();
                return;
            }
            listener.onSuccess();
        }).start();
    }
}
