// Stand-in for MagicShow's GL MagicImageView: an ImageView; with the IMAGE_ADJUST filter, brightness/contrast/saturation/exposure are applied as a ColorMatrix (hue and sharpen are only recorded).
package com.zero.magicshow.core.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.zero.magicshow.core.filter.utils.MagicFilterType;

import java.util.EnumMap;
import java.util.Map;

public class MagicImageView extends ImageView {
    private final Map<MagicFilterType, Float> values = new EnumMap<>(MagicFilterType.class);
    private MagicFilterType filter;
    private Bitmap source;

    public MagicImageView(Context context) { super(context); }

    public MagicImageView(Context context, AttributeSet attrs) { super(context, attrs); }

    /** Kept from the GLSurfaceView API; no effect on a plain view. */
    public void setZOrderOnTop(boolean onTop) { }

    @Override
    public void setImageBitmap(Bitmap bm) {
        source = bm;
        super.setImageBitmap(bm);
    }

    /** Resets the adjustments. */
    public void g() {
        values.clear();
        apply();
    }

    public void setFilter(MagicFilterType type) {
        filter = type;
        apply();
    }

    /** Sets one adjustment (value already mapped into the filter's range). */
    public void h(float value, MagicFilterType type) {
        values.put(type, value);
        apply();
    }

    /** Capture request: getBitmap() renders on demand, so nothing to do. */
    public void i() { }

    public Bitmap getBitmap() {
        if (source == null) return null;
        Bitmap out = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setColorFilter(filterOrNull());
        new Canvas(out).drawBitmap(source, 0, 0, paint);
        return out;
    }

    private float get(MagicFilterType type, float def) {
        Float v = values.get(type);
        return v == null ? def : v;
    }

    private ColorMatrixColorFilter filterOrNull() {
        if (filter != MagicFilterType.IMAGE_ADJUST) return null;
        float contrast = get(MagicFilterType.CONTRAST, 1f);
        float exposure = (float) Math.pow(2, get(MagicFilterType.EXPOSURE, 0f));
        float scale = contrast * exposure;
        float offset = (128 * (1 - contrast) + 255 * get(MagicFilterType.BRIGHTNESS, 0f)) * exposure;
        ColorMatrix m = new ColorMatrix();
        m.setSaturation(get(MagicFilterType.SATURATION, 1f));
        m.postConcat(new ColorMatrix(new float[]{
                scale, 0, 0, 0, offset, 0, scale, 0, 0, offset, 0, 0, scale, 0, offset, 0, 0, 0, 1, 0}));
        return new ColorMatrixColorFilter(m);
    }

    private void apply() { setColorFilter(filterOrNull()); }
}
