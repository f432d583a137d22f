// Stands in for Anko's obfuscated TextView.textColor setter (org.jetbrains.anko.c.a).
package org.jetbrains.anko;

import android.widget.TextView;

public final class c {
    public static void a(TextView view, int color) {
        view.setTextColor(color);
    }
}
