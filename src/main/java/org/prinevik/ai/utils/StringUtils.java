package org.prinevik.ai.utils;

import com.github.slugify.Slugify;

import java.security.SecureRandom;

public class StringUtils {
    private static final String CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();
    public static final Slugify slug = Slugify.builder().underscoreSeparator(true).transliterator(true).build();

    /**
     * Transform a name to a slugified ID (lowercase and underscored).
     * @param name The input name to be slugified.
     * @return A slugified ID in lowercase with underscores.
     */
    public static String nameToId(String name){
        // Output is lowercase, words are joined by underscores, and non-Latin text is
        // transliterated.
        String id = slug.slugify(name);
        return id;
    }

    /**
     * Generate a random string with the specified length.
     * @param length The length of random string.
     * @return A random string.
     */
    public static String returnRandomString(int length) {
        StringBuilder sb = new StringBuilder(length);
        // A length of 0 gives an empty string; a negative length makes the StringBuilder
        // constructor throw.
        for (int i = 0; i < length; i++) {
            // Each character is drawn uniformly from 36 letters and digits; length 3 gives 36^3 =
            // 46,656 possible strings.
            int index = RANDOM.nextInt(CHARACTERS.length());
            sb.append(CHARACTERS.charAt(index));
        }
        return sb.toString();
    }

    /**
     * Generate a random string with the default length 3.
     * @return A random string of length 3.
     */
    public static String returnRandomString() {
        return returnRandomString(3);
    }
    
    /**
     * Check if a string is blank (null or empty after trimming).
     * @param s The input string to be checked.
     * @return `true` if the string is blank, `false` otherwise.
     */
    public static boolean isBlank(String s) {
        // Whitespace-only strings count as blank.
        return s == null || s.trim().isEmpty();
    }
}
