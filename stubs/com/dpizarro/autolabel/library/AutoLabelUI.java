/*
 * Stand-in for the AutoLabelUI label widget, which no registry here serves: a row of labels.
 * A tap on a label tells OnLabelClickListener when labels are clickable; a tap on its cross
 * removes it and tells OnRemoveLabelListener.
 */
package com.dpizarro.autolabel.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class AutoLabelUI extends LinearLayout {

    public interface OnLabelClickListener {
        void onClickLabel(View label);
    }

    public interface OnRemoveLabelListener {
        void onRemoveLabel(View label, int position);
    }

    private AutoLabelUISettings settings = new AutoLabelUISettings.Builder().build();
    private OnLabelClickListener labelClickListener;
    private OnRemoveLabelListener removeLabelListener;

    public AutoLabelUI(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setSettings(AutoLabelUISettings settings) {
        this.settings = settings;
    }

    public void setOnLabelClickListener(OnLabelClickListener listener) {
        labelClickListener = listener;
    }

    public void setOnRemoveLabelListener(OnRemoveLabelListener listener) {
        removeLabelListener = listener;
    }

    public int getLabelsCounter() {
        return getChildCount();
    }

    /** Adds a label at position; false when the maximum is reached. */
    public boolean addLabel(String text, int position) {
        if (getChildCount() >= settings.maxLabels) {
            return false;
        }
        final Label label = new Label(getContext(), text, settings);
        label.cross.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = indexOfChild(label);
                removeView(label);
                if (removeLabelListener != null) removeLabelListener.onRemoveLabel(label, index);
            }
        });
        if (settings.labelsClickables) {
            label.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (labelClickListener != null) labelClickListener.onClickLabel(label);
                }
            });
        }
        addView(label, Math.min(position, getChildCount()));
        return true;
    }

    public void clear() {
        removeAllViews();
    }
}
