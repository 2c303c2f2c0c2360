package org.prinevik.ai.agent.utils;

/**
 * WCAG 2.x contrast ratio of two hex colours.
 */
public final class ColorContrastUtil {

    private ColorContrastUtil() {
    }

    /**
     * Returns (L1 + 0.05) / (L2 + 0.05) for the lighter and darker relative luminance, from 1
     * (same colour) to 21 (black on white). Colours are "#rgb" or "#rrggbb".
     *
     * @throws IllegalArgumentException for a colour that is not one of those forms
     */
    public static double contrastRatio(String foreground, String background) {
        double l1 = luminance(parseHex(foreground));
        double l2 = luminance(parseHex(background));
        return (Math.max(l1, l2) + 0.05) / (Math.min(l1, l2) + 0.05);
    }

    private static int[] parseHex(String color) {
        String hex = color != null ? color.trim() : "";
        if (hex.startsWith("#")) {
            hex = hex.substring(1);
        }
        if (hex.length() == 3) {
            // "#abc" is short for "#aabbcc".
            hex = "" + hex.charAt(0) + hex.charAt(0) + hex.charAt(1) + hex.charAt(1) + hex.charAt(2) + hex.charAt(2);
        }
        if (!hex.matches("[0-9A-Fa-f]{6}")) {
            throw new IllegalArgumentException("'" + color + "' is not a hex color such as #1f2937");
        }
        int value = Integer.parseInt(hex, 16);
        return new int[]{(value >> 16) & 0xff, (value >> 8) & 0xff, value & 0xff};
    }

    private static double luminance(int[] rgb) {
        double[] c = new double[3];
        for (int i = 0; i < 3; i++) {
            double s = rgb[i] / 255.0;
            c[i] = s <= 0.03928 ? s / 12.92 : Math.pow((s + 0.055) / 1.055, 2.4);
        }
        return 0.2126 * c[0] + 0.7152 * c[1] + 0.0722 * c[2];
    }
}
