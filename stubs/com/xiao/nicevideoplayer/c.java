// Stand-in for NiceVideoPlayer's NiceUtil (obfuscated c): a = formatTime(ms) as mm:ss or hh:mm:ss.
package com.xiao.nicevideoplayer;

import java.util.Locale;

public class c {
    public static String a(long ms) {
        long s = Math.max(0, ms) / 1000;
        return s >= 3600 ? String.format(Locale.US, "%02d:%02d:%02d", s / 3600, s / 60 % 60, s % 60)
                : String.format(Locale.US, "%02d:%02d", s / 60, s % 60);
    }
}
