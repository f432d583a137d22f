// Stand-in for MagicShow's TwoLineSeekBar: a plain SeekBar whose progress steps map onto min..max (x = setSeekLength, w = reset).
package com.zero.magicshow.core.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

public class TwoLineSeekBar extends SeekBar {
    /** OnSeekChangeListener: a = onSeekChanged(value, step), b = onSeekStopped(value, step). */
    public interface a {
        void a(float value, float step);

        void b(float value, float step);
    }

    private float min, base, step = 1f;

    public TwoLineSeekBar(Context context) { super(context); }

    public TwoLineSeekBar(Context context, AttributeSet attrs) { super(context, attrs); }

    /** Back to the base value. */
    public void w() { setValue(base); }

    public void x(int min, int max, int base, float step) {
        this.min = min;
        this.base = base;
        this.step = step;
        setMax(Math.round((max - min) / step));
        setValue(base);
    }

    public void setValue(float value) { setProgress(Math.round((value - min) / step)); }

    private float value() { return min + getProgress() * step; }

    public void setOnSeekChangeListener(a listener) {
        setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) listener.a(value(), step);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { listener.b(value(), step); }
        });
    }
}
