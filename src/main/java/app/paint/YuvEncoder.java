/*
 * Converts a copied ARGB pixel array into three float planes of YCbCr samples and works out, per
 * component, the sampling factors, sizes padded to whole 8 by 8 blocks and the block counts in
 * each direction. The constructor sets sampling from the subsample flag and copies the pixels
 * first, because computeSampling reads width, height and the sampling arrays. The remaining public
 * arrays hold fixed defaults for three components.
 */
package app.paint;

class YuvEncoder {
    String credit;

    public int[] pixels;
    public int width, height;
    public Object planes[];

    public int componentCount = 3;
    public int componentIds[] = {1, 2, 3};
    public int hSampling[] = {1, 1, 1};
    public int vSampling[] = {1, 1, 1};
    public int maxH;
    public int maxV;
    public int quantSelect[] = {0, 1, 1};
    public int blockColumns[];
    public int blockRows[];
    public int dcTable[] = {0, 1, 1};
    public int acTable[] = {0, 1, 1};

    public int blockSize = 8;
    public int paddedWidths[];
    public int paddedHeights[];
    public boolean hPadded[] = {false, false, false};
    public boolean vPadded[] = {false, false, false};

    public int spectralStart = 0;
    public int spectralEnd = 63;
    public int approxHigh = 0;
    public int approxLow = 0;

    /**
     * src_pixels must hold at least src_width * src_height entries.
     */
    public YuvEncoder(int[] src_pixels, int src_width, int src_height, int src_subsample) {
        planes = new Object[componentCount];
        paddedWidths = new int[componentCount];
        paddedHeights = new int[componentCount];
        blockColumns = new int[componentCount];
        blockRows = new int[componentCount];

        // Subsampling 0 gives the first component twice the sampling of the other two in both
        // directions. Any other value keeps all three at 1.
        if (src_subsample == 0) {
            hSampling[0] = 2;
            hSampling[1] = 1;
            hSampling[2] = 1;

            vSampling[0] = 2;
            vSampling[1] = 1;
            vSampling[2] = 1;
        }

        width = src_width;
        height = src_height;

        // copy the source pixels
        pixels = new int[width * height];
        for (int i = 0; i < width * height; i++) {
            pixels[i] = src_pixels[i];
        }

        credit = "SketchBoard http://www.sketchboard.example/ (c)CanvasHouse  ";

        computeSampling();
    }

    /**
     * concat returns a new string, so credit is reassigned; getCredit then returns the combined
     * text.
     */
    public void appendCredit(String s) {
        credit = credit.concat(s);
    }

    public String getCredit() {
        return credit;
    }

    private void computeSampling() {
        int i, x, y;

        // Largest sampling factor in each direction: 2 when the constructor got subsample 0,
        // otherwise 1.
        maxH = 1;
        maxV = 1;
        for (i = 0; i < componentCount; ++i) {
            maxH = Math.max(maxH, hSampling[i]);
            maxV = Math.max(maxV, vSampling[i]);
        }

        /* Compute dimensions of components */
        for (i = 0; i < componentCount; ++i) {

            // use ceil for padding line
            paddedWidths[i] = (int) (((width % (8)) != 0) ? Math.ceil(width / (double) (8)) * (8) : width) / maxH * hSampling[i];

            // Sizes round up to a multiple of 8, then scale by sampling. For example, width 100
            // with maxH 2 gives 104 for component 0 and 52 for the others, so blockColumns are 13
            // and 7. The flag is set when rounding added columns.
            if (paddedWidths[i] != width / maxH * hSampling[i]) hPadded[i] = true;

            blockColumns[i] = (int) Math.ceil(paddedWidths[i] / (double) 8);

            // Heights follow the width rule: height 60 with maxV 2 gives 64 for component 0 and 32
            // for the others, and both differ from 60 / 2 * sampling, so every vPadded flag is
            // set.
            paddedHeights[i] = (int) (((height % (8)) != 0) ? Math.ceil(height / (double) (8)) * (8) : height) / maxV * vSampling[i];

            if (paddedHeights[i] != height / maxV * vSampling[i]) vPadded[i] = true;

            // For that example, 64 and 32 give 8 and 4 block rows.
            blockRows[i] = (int) Math.ceil(paddedHeights[i] / (double) 8);
        }

        // Like the padded sizes but rounded to 16, so width 100 gives 112 for component 0 whether
        // maxH is 1 or 2.
        int[] mp_widths = new int[componentCount];
        int[] mp_heights = new int[componentCount];
        for (i = 0; i < componentCount; ++i) {
            mp_widths[i] = (int) (((width % (16)) != 0) ? Math.ceil(width / (double) (16)) * (16) : width) / maxH * hSampling[i];
            mp_heights[i] = (int) (((height % (16)) != 0) ? Math.ceil(height / (double) (16)) * (16) : height) / maxV * vSampling[i];
        }

        // All three planes take component 0's size; cells beyond width by height stay 0.
        float g_Y[][] = new float[mp_heights[0]][mp_widths[0]];
        float g_Cr[][] = new float[mp_heights[0]][mp_widths[0]];
        float g_Cb[][] = new float[mp_heights[0]][mp_widths[0]];

        int j = 0;
        int r, g, b;
        // j walks pixels in the same row-major order as y and x, and the loops stop at the real
        // size, not the padded one.
        for (y = 0; y < height; ++y) {
            for (x = 0; x < width; ++x) {
                // get rgb values
                r = (pixels[j] >> 16) & 0xFF;
                g = (pixels[j] >> 8) & 0xFF;
                b = (pixels[j]) & 0xFF;

                // rgb to yuv
                g_Y[y][x] = (float) (0.299 * r + 0.587 * g + 0.114 * b);
                g_Cb[y][x] = 128 + (float) (-0.16874 * r - 0.33126 * g + 0.5 * b);
                g_Cr[y][x] = 128 + (float) (0.5 * r - 0.41869 * g - 0.08131 * b);
                j++;
            }
        }

        planes[0] = g_Y;
        planes[1] = g_Cb;
        planes[2] = g_Cr;
    }

}
