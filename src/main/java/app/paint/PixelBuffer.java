/*
 * Holds an image as a row-major array of packed ARGB ints, where pixel (x, y) sits at index x + y
 * * width, and every accessor computes that index directly with no bounds check of its own. New
 * and resized buffers start filled with 0x00FFFFFF, white RGB with zero alpha. Both copying
 * constructors allocate a fresh array, so later writes to the source do not show in the copy.
 */
package app.paint;

import java.awt.Color;

// hold argb data for buffers
public class PixelBuffer {

    int pixels[] = null;
    int width, height = 0;

    public PixelBuffer(int src_width, int src_height) {
        pixels = new int[src_width * src_height];

        width = src_width;
        height = src_height;

        for (int i = 0; i < width * height; i++) {
            pixels[i] = 0x00FFFFFF;
        }
    }

    /**
     * Discards the old pixels instead of keeping them; the new array starts filled exactly like a
     * fresh buffer.
     */
    public void resize(int width2, int height2) {

        pixels = new int[width2 * height2];

        width = width2;
        height = height2;

        for (int y = 0; y < height2; y++) {
            for (int x = 0; x < width2; x++) {
                pixels[y * width + x] = 0x00FFFFFF;
            }
        }
    }

    /**
     * Reads the first src_width * src_height entries of src_pixels in order, so the source array
     * must hold at least that many.
     */
    public PixelBuffer(int src_width, int src_height, int[] src_pixels) {
        pixels = new int[src_width * src_height];
        width = src_width;
        height = src_height;

        for (int i = 0; i < src_width * src_height; i++) {
            pixels[i] = src_pixels[i];
        }
    }

    public PixelBuffer(PixelBuffer src_pixelBuffer) {
        int w = src_pixelBuffer.width;
        int h = src_pixelBuffer.height;

        pixels = new int[w * h];
        width = w;
        height = h;

        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                pixels[x + y * w] = src_pixelBuffer.getArgb(x, y);
            }
        }
    }

    /**
     * Packs each 0 to 255 component into its own byte: alpha in bits 24 to 31, red 16 to 23, green
     * 8 to 15, blue 0 to 7.
     */
    public void setColor(int x, int y, Color color) {
        pixels[x + y * width] = (color.getAlpha() << 24) | (color.getRed() << 16) | (color.getGreen() << 8) | color.getBlue();
    }

    public int getArgb(int x, int y) {
        return pixels[x + y * width];
    }

    /**
     * Channel 0 is red, 1 green and 2 blue, each returned as 0 to 255; any other channel number
     * gives 0.
     */
    public float channelAt(int x, int y, int channel) {
        if (channel == 0) return (pixels[x + y * width] >> 16) & 0xff;
        if (channel == 1) return (pixels[x + y * width] >> 8) & 0xff;
        if (channel == 2) return (pixels[x + y * width]) & 0xff;
        return 0;
    }


    /**
     * Unlike channelAt, alpha is scaled to 0..1, so 0x80 gives 128 / 255, about 0.502.
     */
    public float alphaAt(int x, int y) {
        return (float) ((pixels[x + y * width] >> 24) & 0xff) / 255;
    }

    public void setArgb(int x, int y, int rgb) {
        pixels[x + y * width] = rgb;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }


}
