/*
 * Provides layout helpers: letterboxing content into a view, mapping pointer positions to a 0 to
 * 65535 range, and choosing side controls by screen size.
 */
package com.allevo.core;

public final class DisplayLayout {
    private DisplayLayout() {
    }

    /**
     * Returns left, top, right and bottom of the centred fit that keeps the aspect ratio. Content
     * of 1280 by 1024 in a 1920 by 1080 view scales by 1.0546875 to 1350 by 1080, giving {285, 0,
     * 1635, 1080}.
     */
    public static int[] fit(int containerWidth, int containerHeight,
                            int contentWidth, int contentHeight) {
        if (containerWidth <= 0 || containerHeight <= 0
                || contentWidth <= 0 || contentHeight <= 0) {
            return new int[] {0, 0, 0, 0};
        }
        double scale = Math.min(
                (double) containerWidth / contentWidth,
                (double) containerHeight / contentHeight);
        int width = (int) Math.round(contentWidth * scale);
        int height = (int) Math.round(contentHeight * scale);
        int left = (containerWidth - width) / 2;
        int top = (containerHeight - height) / 2;
        return new int[] {left, top, left + width, top + height};
    }

    /**
     * The last pixel maps to 65535: with origin 0 and extent 1920, position 1919 gives 65535, and
     * positions outside the extent clamp.
     */
    public static int normalize(float position, int origin, int extent) {
        if (extent <= 1) return 0;
        int value = Math.round((position - origin) * 65_535f / (extent - 1));
        return Math.max(0, Math.min(65_535, value));
    }

    public static boolean sideControls(int widthDp, int heightDp) {
        // Wide screens, or medium screens in clearly landscape proportions.
        return widthDp >= 840 || (widthDp >= 600 && widthDp >= heightDp * 1.2);
    }
}
