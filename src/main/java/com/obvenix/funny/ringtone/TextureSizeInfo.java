package com.obvenix.funny.ringtone;

/**
 * The largest bitmap size the hardware canvas reports, recorded by MaxTextureSizeLinearLayout.
 */
final class TextureSizeInfo {
    /**
     * Zero until MaxTextureSizeLinearLayout records the sizes.
     */
    static int maxWidth;
    static int maxHeight;
}
