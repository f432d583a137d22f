// Stand-in for PhotoMovie's GLTextureView: a plain View (no GL); l = onPause, m = onResume.
package com.hw.photomovie.render;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class GLTextureView extends View {
    public GLTextureView(Context context) { super(context); }

    public GLTextureView(Context context, AttributeSet attrs) { super(context, attrs); }

    public void l() { }

    public void m() { }
}
