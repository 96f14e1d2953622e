package app.paint;

/**
 * A pixel buffer with one byte counter per pixel, kept in the same x + y*width order.
 */
public class IndexMap extends PixelBuffer {

    byte marks[];

    public IndexMap(int src_width, int src_height) {
        super(src_width, src_height);

        // Replaces the array the superclass constructor allocated, so pixels and marks have equal
        // length.
        pixels = new int[src_width * src_height];
        marks = new byte[src_width * src_height];

        width = src_width;
        height = src_height;

        for (int i = 0; i < src_width * src_height; i++) {
            pixels[i] = 0x00FFFFFF;
            marks[i] = 0;
        }
    }

    protected void finalize() {
        marks = null;
        pixels = null;
    }

    public void resize(int width2, int height2) {

        pixels = new int[width2 * height2];
        marks = new byte[width2 * height2];

        width = width2;
        height = height2;

        for (int y = 0; y < height2; y++) {
            for (int x = 0; x < width2; x++) {
                // The arrays are new, so every cell gets the default value and no mark.
                pixels[y * width + x] = 0x00FFFFFF;
                marks[y * width + x] = 0;
            }
        }
    }

    /**
     * Writing a pixel resets its mark.
     */
    public void setArgb(int x, int y, int rgb) {
        pixels[x + y * width] = rgb;
        marks[x + y * width] = 0;
    }

    /**
     * Marks are signed bytes: after 127 the next increment wraps to -128, and countAt returns that
     * negative value.
     */
    public void incrementAt(int x, int y) {
        marks[x + y * width]++;
    }

    public void clearMark(int x, int y) {
        marks[x + y * width] = 0;
    }

    public int countAt(int x, int y) {
        return marks[x + y * width];
    }

}
