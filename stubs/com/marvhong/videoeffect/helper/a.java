// Stand-in for videoeffect's filter-type helper (obfuscated helper.a): the stub has no resources, so a (name string) and b (thumbnail drawable) return generic android.R ids for every type.
package com.marvhong.videoeffect.helper;

public class a {
    public static int a(MagicFilterType type) { return android.R.string.untitled; }

    public static int b(MagicFilterType type) { return android.R.drawable.ic_menu_gallery; }
}
