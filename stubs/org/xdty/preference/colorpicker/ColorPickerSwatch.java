// Stand-in for the xdty colour picker's ColorPickerSwatch: one round colour swatch, ticked when selected; a tap reports its colour.
package org.xdty.preference.colorpicker;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public class ColorPickerSwatch extends TextView implements View.OnClickListener {

    public interface OnColorSelectedListener {
        void onColorSelected(int color);
    }

    private final int mColor;
    private final OnColorSelectedListener mListener;

    public ColorPickerSwatch(Context context, int color, boolean checked, int strokeWidth, int strokeColor,
                             OnColorSelectedListener listener) {
        super(context);
        mColor = color;
        mListener = listener;
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(color);
        circle.setStroke(strokeWidth, strokeColor);
        setBackground(circle);
        setGravity(Gravity.CENTER);
        if (checked) {
            setText("\u2713");
            setTextColor(Color.luminance(color) > 0.5f ? Color.BLACK : Color.WHITE);
        }
        setOnClickListener(this);
    }

    public int getColor() {
        return mColor;
    }

    @Override
    public void onClick(View v) {
        if (mListener != null) {
            mListener.onColorSelected(mColor);
        }
    }
}
