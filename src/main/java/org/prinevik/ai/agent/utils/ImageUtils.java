package org.prinevik.ai.agent.utils;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.prinevik.commons.util.SetupManager;

/**
 * Utility class for image processing operations.
 */
public class ImageUtils {
    
    /** Maximum image size - 2000 pixels width or height */
    public static final int MAX_SIZE = 2000;

    /**
     * Resize if needed - Scale the image while maintaining aspect ratio if
     * either dimension exceeds maxDimension. Returns the original image when
     * no resize is required. Uses bicubic interpolation and quality rendering.
     *
     * @param source The source buffered image
     * @param maxDimension Maximum width or height
     * @return Resized image or original if no resize needed
     */
    public static BufferedImage resizeImageIfNeeded(BufferedImage source, int maxDimension) {
        // Example: a 4000x3000 source with maxDimension 2000 gives a ratio of min(0.5, 0.667) =
        // 0.5, so the result is 2000x1500. An image already within bounds is returned as the same
        // instance, not a copy.
        int originalW = source.getWidth();
        int originalH = source.getHeight();
        if (originalW <= maxDimension && originalH <= maxDimension) {
            return source;
        }
        // Taking the smaller ratio keeps the aspect ratio and keeps both sides at or below
        // maxDimension.
        double ratio = Math.min((double) maxDimension / originalW, (double) maxDimension / originalH);
        // Math.max(1, ...) stops very thin images from collapsing. For example, 10000x2 at 2000
        // scales the height to 0.4, which rounds to 0, and BufferedImage rejects zero sizes.
        int newW = Math.max(1, (int) Math.round(originalW * ratio));
        int newH = Math.max(1, (int) Math.round(originalH * ratio));

        int imageType = source.getType();
        // TYPE_CUSTOM cannot be passed to the BufferedImage constructor, so such sources are
        // redrawn as ARGB, which also keeps any alpha.
        if (imageType == BufferedImage.TYPE_CUSTOM) {
            imageType = BufferedImage.TYPE_INT_ARGB;
        }
        BufferedImage resized = new BufferedImage(newW, newH, imageType);
        Graphics2D g2d = resized.createGraphics();
        try {
            g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            g2d.drawImage(source, 0, 0, newW, newH, null);
        } finally {
            // Released in finally so the graphics context is freed even if drawing throws.
            g2d.dispose();
        }
        return resized;
    }

    /**
     * Read an image from a File with the ImageIO cache disabled; the cache
     * is switched back on afterwards.
     *
     * @param file The image file
     * @return BufferedImage or null if no reader can decode the file
     * @throws IOException if reading fails
     */
    public static BufferedImage readWithoutCache(File file) throws IOException {
        try {
            // The cache flag is global ImageIO state. While it is off, stream data stays in memory
            // instead of cache files. The finally block sets it back to true even if the read
            // throws.
            ImageIO.setUseCache(false);
            return ImageIO.read(file);
        } finally {
            ImageIO.setUseCache(true);
        }
    }

    /**
     * Read an image from an InputStream with the ImageIO cache disabled; the
     * cache is switched back on afterwards.
     *
     * @param inputStream The image input stream
     * @return BufferedImage or null if no reader can decode the stream
     * @throws IOException if reading fails
     */
    public static BufferedImage readWithoutCache(InputStream inputStream) throws IOException {
        try {
            ImageIO.setUseCache(false);
            return ImageIO.read(inputStream);
        } finally {
            ImageIO.setUseCache(true);
        }
    }

    /**
     * Write a BufferedImage to ByteArrayOutputStream with the ImageIO cache
     * disabled; the cache is switched back on afterwards.
     *
     * @param processed The processed image to write
     * @param formatName The format name (jpg, png, etc.)
     * @param baos The ByteArrayOutputStream to write to
     * @throws IOException if writing fails
     */
    public static void writeWithoutCache(BufferedImage processed, String formatName, ByteArrayOutputStream baos) throws IOException {
        try {
            // Same global flag as the readers; it is set back to true even if the write throws.
            ImageIO.setUseCache(false);
            ImageIO.write(processed, formatName, baos);
        } finally {
            ImageIO.setUseCache(true);
        }
    }

    /**
     * Write a temporary image file with the provided data.
     *
     * @param imageData Base64 of image data, optionally with a data URL prefix
     * @param fileName Original name (unused)
     * @return The temporary file
     * @throws Exception if file creation fails
     */
    public static File writeTempImageFile(String imageData, String fileName) throws Exception {
        String base64 = imageData;
        // A data URL prefix such as "data:image/png;base64," is dropped by keeping only the text
        // between the first and second comma.
        if (base64 != null && base64.contains(",")) {
            String[] parts = base64.split(",");
            base64 = parts[1];
        }
        // Text that is not valid base64 makes the decoder throw IllegalArgumentException.
        byte[] imageBytes = Base64.getDecoder().decode(base64);

        // The extension comes from the decoded bytes; fileName is never read.
        String extension = detectImageExtension(imageBytes);
        File tmpDir = new File(SetupManager.getBaseDirectory(), "tmp");
        if (!tmpDir.exists()) {
            tmpDir.mkdirs();
        }
        // createTempFile gives a unique name under the base directory's tmp folder. Nothing here
        // deletes the file, so the caller owns it.
        File tmpFile = File.createTempFile("ai_form_img_", extension, tmpDir);
        try (FileOutputStream fos = new FileOutputStream(tmpFile)) {
            fos.write(imageBytes);
        }
        return tmpFile;
    }

    /**
     * Detect the actual image format from magic bytes, defaulting to ".jpg".
     */
    private static String detectImageExtension(byte[] b) {
        // Checks run in order. Input that is too short or matches no signature falls through to
        // ".jpg".
        if (b.length >= 3 && (b[0] & 0xFF) == 0xFF && (b[1] & 0xFF) == 0xD8 && (b[2] & 0xFF) == 0xFF) {
            return ".jpg";
        } else if (b.length >= 4 && (b[0] & 0xFF) == 0x89 && (b[1] & 0xFF) == 0x50 && (b[2] & 0xFF) == 0x4E && (b[3] & 0xFF) == 0x47) {
            return ".png";
        } else if (b.length >= 4 && (b[0] & 0xFF) == 0x47 && (b[1] & 0xFF) == 0x49 && (b[2] & 0xFF) == 0x46 && (b[3] & 0xFF) == 0x38) {
            return ".gif";
        } else if (b.length >= 12 && (b[0] & 0xFF) == 0x52 && (b[1] & 0xFF) == 0x49 && (b[2] & 0xFF) == 0x46 && (b[3] & 0xFF) == 0x46
                && (b[8] & 0xFF) == 0x57 && (b[9] & 0xFF) == 0x45 && (b[10] & 0xFF) == 0x42 && (b[11] & 0xFF) == 0x50) {
            return ".webp";
        }
        return ".jpg";
    }
}
