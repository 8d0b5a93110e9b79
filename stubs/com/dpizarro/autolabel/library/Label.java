/*
 * Stand-in for the AutoLabelUI label widget, which no registry here serves: one label, its text
 * and, when the settings ask for it, a cross that removes it.
 */
package com.dpizarro.autolabel.library;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class Label extends LinearLayout {
    private final TextView textView;
    final ImageView cross;

    Label(Context context, String text, AutoLabelUISettings settings) {
        super(context);
        setGravity(Gravity.CENTER_VERTICAL);
        if (settings.backgroundResource != 0) setBackgroundResource(settings.backgroundResource);
        if (settings.labelPadding != 0) {
            int padding = getResources().getDimensionPixelSize(settings.labelPadding);
            setPadding(padding, padding, padding, padding);
        }
        textView = new TextView(context);
        textView.setText(text);
        textView.setTextColor(0xFF212121);
        if (settings.textSize != 0) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(settings.textSize));
        }
        addView(textView);
        cross = new ImageView(context);
        if (settings.iconCross != 0) cross.setImageResource(settings.iconCross);
        cross.setVisibility(settings.showCross ? VISIBLE : GONE);
        addView(cross);
    }

    public String getText() {
        return textView.getText().toString();
    }
}
