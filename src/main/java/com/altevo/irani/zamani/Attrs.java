package com.altevo.irani.zamani;

/**
 * Attribute sets that the app's views read, as arrays of attribute ids in the order of their
 * indices.
 */
final class Attrs {

    static final class Styleable {

        /** 0 fit, 1 heightRatio, 2 ratioView, 3 widthRatio (res/values/attrs.xml). */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
