package com.Pelretor.sjsungguh.kumerasaresah;

/** The app's styleables as the views read them. */
final class CustomAttrs {
    private CustomAttrs() {
    }

    static final class Styleable {
        /** 0 aspectAdjust, 1 aspectHeightRatio, 2 aspectReferenceView, 3 aspectWidthRatio. */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private Styleable() {
        }
    }
}
