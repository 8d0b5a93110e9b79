/*
 * Stand-in for the AutoLabelUI label widget, which no registry here serves: a small working
 * replacement with the members the app calls. Sizes, icon and background are resource ids.
 */
package com.dpizarro.autolabel.library;

public class AutoLabelUISettings {
    final int maxLabels;
    final int iconCross;
    final int backgroundResource;
    final boolean labelsClickables;
    final boolean showCross;
    final int textSize;
    final int labelPadding;

    private AutoLabelUISettings(Builder builder) {
        maxLabels = builder.maxLabels;
        iconCross = builder.iconCross;
        backgroundResource = builder.backgroundResource;
        labelsClickables = builder.labelsClickables;
        showCross = builder.showCross;
        textSize = builder.textSize;
        labelPadding = builder.labelPadding;
    }

    public static class Builder {
        private int maxLabels = Integer.MAX_VALUE;
        private int iconCross;
        private int backgroundResource;
        private boolean labelsClickables;
        private boolean showCross;
        private int textSize;
        private int labelPadding;

        public Builder withMaxLabels(int maxLabels) { this.maxLabels = maxLabels; return this; }
        public Builder withIconCross(int iconCross) { this.iconCross = iconCross; return this; }
        public Builder withBackgroundResource(int backgroundResource) { this.backgroundResource = backgroundResource; return this; }
        public Builder withLabelsClickables(boolean labelsClickables) { this.labelsClickables = labelsClickables; return this; }
        public Builder withShowCross(boolean showCross) { this.showCross = showCross; return this; }
        public Builder withTextSize(int textSize) { this.textSize = textSize; return this; }
        public Builder withLabelPadding(int labelPadding) { this.labelPadding = labelPadding; return this; }

        public AutoLabelUISettings build() {
            return new AutoLabelUISettings(this);
        }
    }
}
