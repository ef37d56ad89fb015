package com.music.gurisongs;

/** The XML attributes of the app's own views. */
final class ViewAttrs {

    private ViewAttrs() {
    }

    static final class styleable {

        /** 0 keep flags, 1 parent height ratio, 2 parent id, 3 parent width ratio. */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private styleable() {
        }
    }
}
