package org.prinevik.ai.config.utils;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ImageUtils {

    private static final Pattern B64_DATA_URL_PATTERN =
            Pattern.compile(
                "^data:(image/[a-zA-Z0-9.+-]+);base64,?",
                Pattern.CASE_INSENSITIVE
            );

    /**
     * Holds the same image as mime type, bare base64 and a rebuilt data URL.
     */
    public static final class Normalized64 {
        public final String mimeType;
        public final String base64;
        public final String dataUrl;

        private Normalized64(String mimeType, String base64, String dataUrl) {
            this.mimeType = mimeType;
            this.base64 = base64;
            this.dataUrl = dataUrl;
        }
    }

    /**
     * Normalizes a base64 image input into both:
     *  - data URL (data:image/xyz;base64,....)
     *  - raw base64 string
     *
     * @throws IllegalArgumentException if input is empty
     */
    public static Normalized64 normalizeB64(String input) {
        // Blank input throws instead of producing an empty image.
        if (input == null || input.trim().isEmpty()) {
            throw new IllegalArgumentException("Base64 input is null or empty");
        }

        String base64 = input.trim();
        String mimeType = null;

        // Case 1: data URL provided
        if (base64.startsWith("data:")) {
            Matcher m = B64_DATA_URL_PATTERN.matcher(base64);
            if (m.find()) {
                // Lower-cased so "IMAGE/PNG" becomes "image/png".
                mimeType = m.group(1).toLowerCase(Locale.ROOT);
                base64 = base64.substring(m.end());
            }
        }

        // Case 2: accidental "base64," prefix
        if (base64.startsWith("base64,")) {
            base64 = base64.substring("base64,".length());
        }

        // Clean whitespace / newlines
        base64 = base64.replaceAll("\\s+", "");

        // Case 3: raw base64 → detect mime type
        if (mimeType == null) {
            // Used only when no data URL supplied a type. Unknown signatures fall back to
            // image/jpeg, so mimeType is never null.
            mimeType = detectMimeTypeFromBase64(base64);
        }

        // The data URL is always rebuilt from its parts, so a data URL input comes back in one
        // canonical form.
        return new Normalized64(
                mimeType,
                base64,
                "data:" + mimeType + ";base64," + base64
        );
    }

    /**
     * Detects image mime type from base64 file signatures.
     */
    private static String detectMimeTypeFromBase64(String base64) {
        // JPEG: /9j/
        if (base64.startsWith("/9j/")) return "image/jpeg";

        // PNG: iVBORw0KGgo
        if (base64.startsWith("iVBORw0KGgo")) return "image/png";

        // GIF: R0lGOD
        if (base64.startsWith("R0lGOD")) return "image/gif";

        // WEBP: UklGR  (RIFF header base64)
        if (base64.startsWith("UklGR")) return "image/webp";

        // BMP: Qk
        if (base64.startsWith("Qk")) return "image/bmp";

        // Fallback
        return "image/jpeg";
    }
}
