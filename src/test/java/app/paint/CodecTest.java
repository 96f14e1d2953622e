/*
 * Tests the image codecs and the readers built on them. A PNG from PngWriter must decode to
 * exactly the same ARGB pixels through both PngDecoder and ImageIO, and a JpegEncoder file must
 * read back through ImageIO within a small mean channel error. A filtered PNG from another writer
 * must load through Program's readpic parameters just as ImageIO reads it, and PNG and recording
 * files whose first chunk is cut short or carries a bad CRC must fail with IOException. The DCT
 * test checks that inverseDct undoes forwardDct once the scale factors are multiplied back in.
 */
package app.paint;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Base64;
import java.util.zip.CRC32;
import javax.imageio.ImageIO;
import org.junit.Test;

public class CodecTest
{
    // a smooth picture with a sharp red square, sized off the 8 and 16 pixel block grids
    static int[] picture(int w, int h)
    {
        int[] argb = new int[w * h];
        // The square covers x 11 to 24 and y 6 to 19. Elsewhere red rises with x, green rises with
        // y and blue stays 0x80, so at w 37 the pixel at x 36, y 0 is 0xfff80080 (36 * 255 / 37 =
        // 248).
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
        // An exact match for every pixel, alpha included, means the round trip is lossless; width
        // and height are read from the decoder after decode returns.
        assertArrayEquals(argb, decoder.decode(new ByteArrayInputStream(png)));
        assertEquals(w, decoder.width);
        assertEquals(h, decoder.height);

        BufferedImage image = ImageIO.read(new ByteArrayInputStream(png));
        // ImageIO's getRGB gives default ARGB in the same row-major order, so a second,
        // independent reader must agree pixel for pixel.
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
                // s takes 0, 8 and 16, so blue, green and red are compared and alpha is left out.
                for (int s = 0; s < 24; s += 8)
                    error += Math.abs((a >> s & 255) - (b >> s & 255));
            }
        // The bound is a mean absolute error below 6 per channel; at 45 x 30 that is error <
        // 24300.
        assertTrue("mean channel error " + error / (3.0 * w * h), error < 6 * 3 * w * h);
        // the inside of the red square stays red
        int red = image.getRGB(17, 12);
        assertTrue(Integer.toHexString(red), (red >> 16 & 255) > 190 && (red >> 8 & 255) < 70 && (red & 255) < 70);
    }

    // a 12x8 PNG from another writer, its lines filtered None, Average, Up, Sub, Paeth, Paeth, Paeth, Sub
    static final String FILTERED_PNG = "iVBORw0KGgoAAAANSUhEUgAAAAwAAAAICAIAAABChommAAAApklEQVQY02OodNr7SZHtQ0t50ofPp33LfI+zKwSKzuLv/HTs1qnH"
        + "LrsNhVz/5jMr7LrFUiZx4e13m4tC1zdv3soufvJueYOvheBNg5tTjzVr8+30mMnEQARgPKERRVARy5woNxEUwC8iwiDCysCPrEhS"
        + "UhJJBZeICIMIAwMXmkkMjCxMTCyMyBTDf4a/zEyMDP//QSnG9Wdfi4iIiIgwiHAxiOBwEwB0XDPs+RW08wAAAABJRU5ErkJggg==";

    @Test
    public void aPngWithFilteredLinesOpensWithReadpicAsImageIoReadsIt() throws Exception
    {
        byte[] png = Base64.getDecoder().decode(FILTERED_PNG);
        int[] argb = ImageIO.read(new ByteArrayInputStream(png)).getRGB(0, 0, 12, 8, null, 0, 12);
        // The temporary folder is made under target in the working directory, which must already
        // exist.
        Path folder = Files.createTempDirectory(Paths.get("target"), "readpic");
        Files.write(folder.resolve("start.png"), png);
        // The picture path is given as the folder's URI and the file as a name within it, so the
        // Program opens start.png as its first picture.
        Program p = new Program("readpicpath=" + folder.toUri(), "readpic=start.png");
        try {
            assertEquals(12, p.canvas.picWidth);
            for (int i = 0; i < argb.length; i++)
                assertEquals("pixel " + i, argb[i], p.pixel(i % 12, i / 12));
        } finally {
            p.close();
        }
    }

    /** The file with its first chunk, the header, cut to n data bytes under a good CRC, or whole (n < 0) under a bad one. */
    static byte[] brokenHeader(byte[] file, int n)
    {
        // The first chunk's length is the big-endian int just after the 8-byte signature; the
        // chunk type follows at offset 12, its data at 16, and its CRC after the data.
        int length = ByteBuffer.wrap(file, 8, 4).getInt();
        CRC32 crc = new CRC32();
        // The CRC covers the 4 type bytes plus the kept data, as PNG chunk CRCs do. For a PNG
        // header of 13 bytes with n 4, it covers bytes 12 to 19.
        crc.update(file, 12, 4 + (n < 0 ? length : n));
        ByteBuffer out = ByteBuffer.allocate(file.length);
        out.put(file, 0, 8).putInt(n < 0 ? length : n).put(file, 12, 4 + (n < 0 ? length : n));
        // For n < 0 the stored CRC is one off. Everything after the original chunk's CRC, from
        // offset 20 + length, is copied unchanged.
        out.putInt((int) crc.getValue() + (n < 0 ? 1 : 0)).put(file, 20 + length, file.length - 20 - length);
        // Only the written bytes are kept, so n 4 on a 13-byte header shortens the file by 9.
        return Arrays.copyOf(out.array(), out.position());
    }

    @Test
    public void aPictureOrRecordingWithABadOrShortHeaderFailsToRead() throws Exception
    {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        new PngWriter(4, 4).writePng(picture(4, 4), new DataOutputStream(png));
        ByteArrayOutputStream oeb = new ByteArrayOutputStream();
        Program p = new Program();
        try {
            p.canvas.writeAnimation(oeb, 1, 2);
        } finally {
            p.close();
        }
        // The intact recording must read back as two entries, so the failures below come from the
        // broken header alone.
        assertEquals(2, new PackReader().readArchive(new ByteArrayInputStream(oeb.toByteArray())).length);
        // -1 keeps the whole header under a wrong CRC; 4 gives a valid CRC over a header too short
        // to hold its fields.
        for (int n : new int[] {-1, 4}) {
            try {
                new PngDecoder().decode(new ByteArrayInputStream(brokenHeader(png.toByteArray(), n)));
                fail("PNG header " + n);
            } catch (IOException e) { }
            try {
                new PackReader().readArchive(new ByteArrayInputStream(brokenHeader(oeb.toByteArray(), n)));
                fail("recording header " + n);
            } catch (IOException e) { }
        }
    }

    @Test
    public void inverseDctTakesTheCoefficientsBackToTheBlock()
    {
        JpegDctCodec codec = new JpegDctCodec(80);
        float[][] block = new float[8][8];
        for (int y = 0; y < 8; y++)
            for (int x = 0; x < 8; x++)
                block[y][x] = (x * 37 + y * y * 11) % 256;
        double[][] scaled = codec.forwardDct(block);
        float[][] coefficients = new float[8][8];
        for (int k = 0; k < 64; k++) // without the AA&N scale that forwardDct leaves
            coefficients[k / 8][k % 8] = (float) (scaled[k / 8][k % 8] * codec.lumaScale[k] * codec.lumaQuant[k]);
        double[][] back = codec.inverseDct(coefficients);
        for (int y = 0; y < 8; y++)
            for (int x = 0; x < 8; x++)
                assertEquals(block[y][x] - 128, back[y][x], 0.01);
    }
}
