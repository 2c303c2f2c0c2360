package org.prinevik.ai.config.utils;

import com.github.slugify.Slugify;

import java.security.SecureRandom;

/**
 * String helpers: slugifying a display name into an ID, random suffixes,
 * blank checks and canonical class names.
 */
public class StringUtils {
    private static final String CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();     // thread-safe
    /**
     * Words are joined with underscores instead of hyphens.
     */
    public static final Slugify slug = Slugify.builder()
            .underscoreSeparator(true)
            .transliterator(true)   // fold accents so accented names don't get stripped letter-by-letter
            .build();

    public static String nameToId(String name) {
        String id = slug.slugify(name);
        return id;
    }

    /**
     * Generates a random string of the given length (A-Z, 0-9).
     */
    public static String returnRandomString(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            // Each character is drawn uniformly from the 36 in CHARACTERS.
            int index = RANDOM.nextInt(CHARACTERS.length());
            sb.append(CHARACTERS.charAt(index));
        }
        return sb.toString();
    }

    public static String returnRandomString() {
        // Three characters give 36^3 = 46,656 possible suffixes.
        return returnRandomString(3);
    }

    /**
     * True for null, empty, or whitespace-only.
     */
    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    /**
     * The class name with any cglib proxy suffix (from "$$" on) removed.
     */
    public static String canonicalClassName(Class<?> clazz) {
        String name = clazz.getName();
        // Example: "com.x.Foo$$EnhancerBySpringCGLIB$$1a" becomes "com.x.Foo". A single "$" for an
        // inner class is kept.
        int cglib = name.indexOf("$$");
        return cglib == -1 ? name : name.substring(0, cglib);
    }
}
