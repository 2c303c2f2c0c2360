package org.prinevik.ai.designer.utils;

import java.util.Base64;

import org.prinevik.commons.util.LogUtil;

/**
 * Utility class for working with Base64 encoded images.
 * Provides methods for format detection, validation, and conversion.
 */
public class ImageUtils {

    /**
     * Tag passed to every LogUtil call in this class.
     */
    private static final String TAG = ImageUtils.class.getName();
    
    // Magic bytes for image format detection
    private static final byte[] PNG_SIGNATURE = {(byte) 0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A};
    private static final byte[] JPEG_SIGNATURE = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF};
    
    /**
     * Detects the image format from a Base64 encoded string by examining its header bytes.
     * Supports PNG and JPEG formats.
     *
     * @param base64String The Base64 encoded image string (can include data URI prefix)
     * @return The image type as a string: "PNG" or "JPEG"
     * @throws IllegalArgumentException if the format is unknown or the string is invalid
     */
    public static String checkImageFormat(String base64String) {
        // This check sits outside the try, so its exception reaches the caller unwrapped.
        if (base64String == null || base64String.trim().isEmpty()) {
            throw new IllegalArgumentException("Base64 string cannot be null or empty");
        }
        
        // Only the leading signature bytes are compared, so a truncated or corrupt file that keeps
        // a valid header still counts as PNG or JPEG.
        try {
            // Remove data URI prefix if present (e.g., "data:image/png;base64,")
            String cleanBase64 = base64String;
            // Everything up to the first comma is treated as a data URI prefix, and only the text
            // between the first and second comma is decoded.
            if (base64String.contains(",")) {
                cleanBase64 = base64String.split(",")[1];
            }
            
            // Decode Base64 to bytes
            byte[] imageData = Base64.getDecoder().decode(cleanBase64);
            
            // Check for PNG signature
            if (imageData.length >= PNG_SIGNATURE.length && 
                matchesSignature(imageData, PNG_SIGNATURE, PNG_SIGNATURE.length)) {
                LogUtil.debug(TAG, "Detected PNG image format");
                return "PNG";
            }
            
            // Check for JPEG signature
            if (imageData.length >= JPEG_SIGNATURE.length && 
                matchesSignature(imageData, JPEG_SIGNATURE, JPEG_SIGNATURE.length)) {
                LogUtil.debug(TAG, "Detected JPEG image format");
                return "JPEG";
            }
            
            // Unknown format
            String errorMsg = "Unknown format of image is supplied, none of JPEG or PNG.";
            LogUtil.error(TAG, null, errorMsg);
            throw new IllegalArgumentException(errorMsg);
            
        } catch (IllegalArgumentException e) {
            // Re-throw IllegalArgumentException as-is
            if (e.getMessage().contains("Unknown format") || e.getMessage().contains("Base64 string")) {
                // Errors thrown in this method are recognised by their message text, so rewording
                // the unknown-format message would get it wrapped as an invalid-base64 error.
                throw e;
            }
            // Otherwise, it's from Base64.decode()
            String errorMsg = "Invalid base64 string provided: " + e.getMessage();
            LogUtil.error(TAG, e, errorMsg);
            throw new IllegalArgumentException(errorMsg, e);
        }
    }
    
    /**
     * Checks if the given byte array matches the specified signature.
     *
     * @param imageData The image data bytes
     * @param signature The signature bytes to match
     * @param length The number of bytes to check
     * @return true if the signature matches, false otherwise
     */
    private static boolean matchesSignature(byte[] imageData, byte[] signature, int length) {
        // The caller must ensure both arrays hold at least length bytes, because nothing here
        // checks bounds.
        for (int i = 0; i < length; i++) {
            if (imageData[i] != signature[i]) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Checks if a Base64 string represents a valid image.
     * This method accepts both raw Base64 and data URI formatted strings.
     *
     * @param base64String The Base64 encoded image string
     * @return true if the string contains a valid PNG or JPEG image, false otherwise
     */
    public static boolean isValidBase64Image(String base64String) {
        try {
            // Any exception, not only IllegalArgumentException, maps to false.
            checkImageFormat(base64String);
            return true;
        } catch (Exception e) {
            LogUtil.debug(TAG, "Invalid base64 image: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * Gets the MIME type for a Base64 encoded image.
     *
     * @param base64String The Base64 encoded image string
     * @return The MIME type: "image/png" or "image/jpeg"
     * @throws IllegalArgumentException if the format is unknown or invalid
     */
    public static String getMimeType(String base64String) {
        String format = checkImageFormat(base64String);
        
        // checkImageFormat returns only "PNG" or "JPEG", so a format added there also needs a case
        // here.
        switch (format) {
            case "PNG":
                return "image/png";
            case "JPEG":
                return "image/jpeg";
            default:
                throw new IllegalArgumentException("Unsupported image format: " + format);
        }
    }
    
    /**
     * Converts a pure Base64 string to a byte array.
     * Handles both raw Base64 and data URI formatted strings.
     *
     * @param base64String The Base64 encoded string
     * @return The decoded byte array
     * @throws IllegalArgumentException if the Base64 string is invalid
     */
    public static byte[] base64ToBytes(String base64String) {
        if (base64String == null || base64String.trim().isEmpty()) {
            throw new IllegalArgumentException("Base64 string cannot be null or empty");
        }
        
        try {
            // Remove data URI prefix if present
            String cleanBase64 = base64String;
            if (base64String.contains(",")) {
                // Same prefix rule as checkImageFormat, but the decoded bytes are not checked for
                // any image format.
                cleanBase64 = base64String.split(",")[1];
            }
            
            return Base64.getDecoder().decode(cleanBase64);
            
        } catch (IllegalArgumentException e) {
            String errorMsg = "Invalid base64 string: " + e.getMessage();
            LogUtil.error(TAG, e, errorMsg);
            throw new IllegalArgumentException(errorMsg, e);
        }
    }
    
    /**
     * Converts a byte array to a pure Base64 string.
     *
     * @param imageData The image data bytes
     * @return The Base64 encoded string (without data URI prefix)
     * @throws IllegalArgumentException if the byte array is null or empty
     */
    public static String bytesToBase64(byte[] imageData) {
        // Empty arrays are rejected even though they would encode to an empty string.
        if (imageData == null || imageData.length == 0) {
            throw new IllegalArgumentException("Image data cannot be null or empty");
        }
        
        return Base64.getEncoder().encodeToString(imageData);
    }
    
    /**
     * Converts a Base64 string to a data URI format.
     * Auto-detects the image format and adds the appropriate MIME type prefix.
     *
     * @param base64String The Base64 encoded string (without prefix)
     * @return The data URI formatted string (e.g., "data:image/png;base64,...")
     * @throws IllegalArgumentException if the Base64 string is invalid
     */
    public static String toDataUri(String base64String) {
        // Check if already in data URI format
        if (base64String != null && base64String.startsWith("data:")) {
            // An existing data URI is returned untouched, and its MIME type and payload are not
            // checked.
            return base64String;
        }
        
        // Null input reaches checkImageFormat and throws IllegalArgumentException there.
        String mimeType = getMimeType(base64String);
        // A PNG payload P becomes "data:image/png;base64,P".
        return "data:" + mimeType + ";base64," + base64String;
    }
}
