// Stand-in for the xdty colour picker's ColorPickerDialog: a framework DialogFragment showing a grid of the given colours; a tap picks one and closes it.
package org.xdty.preference.colorpicker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.GridLayout;

public class ColorPickerDialog extends DialogFragment implements ColorPickerSwatch.OnColorSelectedListener {

    public static final int SIZE_LARGE = 1;
    public static final int SIZE_SMALL = 2;

    private ColorPickerSwatch.OnColorSelectedListener mListener;

    public static ColorPickerDialog newInstance(int titleResId, int[] colors, int selectedColor, int columns, int size,
                                                boolean backwardsOrder, int strokeWidth, int strokeColor) {
        ColorPickerDialog dialog = new ColorPickerDialog();
        Bundle args = new Bundle();
        args.putInt("title_id", titleResId);
        args.putIntArray("colors", colors);
        args.putInt("selected_color", selectedColor);
        args.putInt("columns", columns);
        args.putInt("size", size);
        args.putBoolean("backwards_order", backwardsOrder);
        args.putInt("stroke_width", strokeWidth);
        args.putInt("stroke_color", strokeColor);
        dialog.setArguments(args);
        return dialog;
    }

    public void setOnColorSelectedListener(ColorPickerSwatch.OnColorSelectedListener listener) {
        mListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        int[] colors = args.getIntArray("colors");
        int selected = args.getInt("selected_color");
        boolean backwards = args.getBoolean("backwards_order");
        float density = getResources().getDisplayMetrics().density;
        int swatchSize = (int) ((args.getInt("size") == SIZE_LARGE ? 64 : 48) * density);
        int margin = (int) (4 * density);

        GridLayout grid = new GridLayout(getActivity());
        grid.setColumnCount(Math.max(1, args.getInt("columns")));
        grid.setPadding(margin * 4, margin * 4, margin * 4, margin * 4);
        for (int i = 0; i < colors.length; i++) {
            int color = colors[backwards ? colors.length - 1 - i : i];
            ColorPickerSwatch swatch = new ColorPickerSwatch(getActivity(), color, color == selected,
                    (int) (args.getInt("stroke_width") * density), args.getInt("stroke_color"), this);
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.width = swatchSize;
            params.height = swatchSize;
            params.setMargins(margin, margin, margin, margin);
            grid.addView(swatch, params);
        }
        return new AlertDialog.Builder(getActivity())
                .setTitle(args.getInt("title_id"))
                .setView(grid)
                .create();
    }

    @Override
    public void onColorSelected(int color) {
        if (mListener != null) {
            mListener.onColorSelected(color);
        }
        dismiss();
    }
}
