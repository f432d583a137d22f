// Stand-in for PhotoMovie's SimplePhotoData (obfuscated d.e_2): a local photo (state 2 = STATE_LOCAL).
package com.hw.photomovie.d;

import android.content.Context;

public class e_2 extends b {
    public final int state;

    public e_2(Context context, String uri, int state) {
        super(context, uri);
        this.state = state;
    }
}
