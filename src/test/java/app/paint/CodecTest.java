package app.paint;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import javax.imageio.ImageIO;
import org.junit.Test;

public class CodecTest
{
    // a smooth picture with a sharp red square, sized off the 8 and 16 pixel block grids
    static int[] picture(int w, int h)
    {
        int[] argb = new int[w * h];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                argb[y * w + x] = x > 10 && x < 25 && y > 5 && y < 20 ? 0xffdd2020
                    : 0xff000000 | (x * 255 / w) << 16 | (y * 255 / h) << 8 | 0x80;
        return argb;
    }

    @Test
    public void pngRoundTripsThroughItsDecoderAndImageIO() throws Exception
    {
        int w = 37, h = 23;
        int[] argb = picture(w, h);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new PngWriter(w, h).writePng(argb, new DataOutputStream(out));
        byte[] png = out.toByteArray();

        PngDecoder decoder = new PngDecoder();
        assertArrayEquals(argb, decoder.decode(new ByteArrayInputStream(png)));
        assertEquals(w, decoder.width);
        assertEquals(h, decoder.height);

        BufferedImage image = ImageIO.read(new ByteArrayInputStream(png));
        assertArrayEquals(argb, image.getRGB(0, 0, w, h, null, 0, w));
    }

    @Test
    public void jpegReadsBackCloseToThePicture() throws Exception
    {
        int w = 45, h = 30;
        int[] argb = picture(w, h);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new JpegEncoder(argb, w, h, 90, 0, out).write();

        BufferedImage image = ImageIO.read(new ByteArrayInputStream(out.toByteArray()));
        assertEquals(w, image.getWidth());
        assertEquals(h, image.getHeight());
        long error = 0;
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                int a = argb[y * w + x], b = image.getRGB(x, y);
                for (int s = 0; s < 24; s += 8)
                    error += Math.abs((a >> s & 255) - (b >> s & 255));
            }
        assertTrue("mean channel error " + error / (3.0 * w * h), error < 6 * 3 * w * h);
        // the inside of the red square stays red
        int red = image.getRGB(17, 12);
        assertTrue(Integer.toHexString(red), (red >> 16 & 255) > 190 && (red >> 8 & 255) < 70 && (red & 255) < 70);
    }
}
