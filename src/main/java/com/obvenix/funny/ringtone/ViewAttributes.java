package com.obvenix.funny.ringtone;

/**
 * The styleable attribute sets read by the custom views.
 */
final class ViewAttributes {

    static final class Styleable {
        static final int[] SlidingPanel = R.styleable.SlidingPanel;
        static final int[] TintableImageView = R.styleable.TintableImageView;
    }
}
