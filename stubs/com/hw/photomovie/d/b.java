// Stand-in for PhotoMovie's PhotoData (obfuscated d.b): a photo's uri/path.
package com.hw.photomovie.d;

import android.content.Context;

public abstract class b {
    public final Context context;
    public final String uri;

    protected b(Context context, String uri) {
        this.context = context;
        this.uri = uri;
    }
}
