/*
 * Re-exports one generated styleable array under a nested holder; both classes have private
 * constructors, so neither can be instantiated.
 */
package com.obtano.akkisingh;

/**
 * The attribute arrays that the app's own views read.
 */
final class ViewAttrs {
    private ViewAttrs() {
    }

    static final class Styleable {
        /** keepRatio, parentHeightRatio, ratioParentId, parentWidthRatio, read by index. */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private Styleable() {
        }
    }
}
