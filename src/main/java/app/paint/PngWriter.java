package app.paint;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

public class PngWriter
{
    int width, height;

    // writes RGB pixels of the given size as a PNG stream
    public PngWriter(int width, int height)
    {
        // basic properties of the image
        this.width = width;
        this.height = height;
    }
    
    // writes signature, header, text chunks, compressed image data and end chunk
    public void writePng(int[] buffer, DataOutputStream pngOut) throws IOException {
      // Output PNG signature (magic numbers).
      pngOut.writeByte(137);
      pngOut.writeByte(80);
      pngOut.writeByte(78);
      pngOut.writeByte(71);
      pngOut.writeByte(13);
      pngOut.writeByte(10);
      pngOut.writeByte(26);
      pngOut.writeByte(10);
  
      CRC32 crc = new CRC32();

      // Output IHDR chunk.
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(baos);
      dos.writeByte('I');
      dos.writeByte('H');
      dos.writeByte('D');
      dos.writeByte('R');
      dos.writeInt(width);
      dos.writeInt(height);
      dos.writeByte(8);    // Bit depth
      dos.writeByte(2);    // Color type
      dos.writeByte(0);    // Compression method
      dos.writeByte(0);    // Filter method
      dos.writeByte(0);    // Interlace method
      dos.close();
      byte[] b = baos.toByteArray();
      pngOut.writeInt(b.length - 4);
      pngOut.write(b);
      crc.reset();
      crc.update(b);
      pngOut.writeInt((int) crc.getValue());
  
      // Output tEXt chunk.
      String s = "";
      b = new byte[s.length() + 4];
      b[0] = 't';
      b[1] = 'E';
      b[2] = 'X';
      b[3] = 't';
      System.arraycopy(s.getBytes(), 0, b, 4, s.length());
      pngOut.writeInt(b.length - 4);
      crc.reset();
      crc.update(b);
      pngOut.write(b);
      pngOut.writeInt((int) crc.getValue());
  
      // Output tEXt chunk.
      s = "";
      b = new byte[s.length() + 4];
      b[0] = 't';
      b[1] = 'E';
      b[2] = 'X';
      b[3] = 't';
      System.arraycopy(s.getBytes(), 0, b, 4, s.length());
      pngOut.writeInt(b.length - 4);
      crc.reset();
      crc.update(b);
      pngOut.write(b);
      pngOut.writeInt((int) crc.getValue());
  
      // Output tEXt chunk.
      s = "";
      b = new byte[s.length() + 4];
      b[0] = 't';
      b[1] = 'E';
      b[2] = 'X';
      b[3] = 't';
      System.arraycopy(s.getBytes(), 0, b, 4, s.length());
      pngOut.writeInt(b.length - 4);
      crc.reset();
      crc.update(b);
      pngOut.write(b);
      pngOut.writeInt((int) crc.getValue());
  
      byte[] idat = null;
      ByteArrayOutputStream bytes = null;
  
      // the compressed data is collected in a byte array workspace
      bytes = new ByteArrayOutputStream();
  
      // Write the chunk type first so that the crc covers it
      bytes.write('I');
      bytes.write('D');
      bytes.write('A');
      bytes.write('T');
  
      Deflater def = new Deflater(Deflater.BEST_COMPRESSION);
      DeflaterOutputStream deflater = new DeflaterOutputStream(bytes, def);
      for (int i = 0, p = 0; i < this.height; i++) {
        deflater.write(0);  // no filter
        for (int j = 0; j < this.width; j++) {
          deflater.write((buffer[p] >> 16) & 0xff);
          deflater.write((buffer[p] >> 8) & 0xff);
          deflater.write(buffer[p] & 0xff);
          p++;
        }
      }
  
      deflater.finish();
      deflater.close();
      def.end();
      idat = bytes.toByteArray();
      pngOut.writeInt(idat.length - 4);
      pngOut.write(idat);
      crc.reset();
      crc.update(idat);
      pngOut.writeInt((int) crc.getValue());
      
      // Output IEND chunk.
      bytes = new ByteArrayOutputStream();
      bytes.write(73);
      bytes.write(69);
      bytes.write(78);
      bytes.write(68);
      idat = bytes.toByteArray();
      pngOut.writeInt(0);
      crc.reset();
      crc.update(idat);
      pngOut.write(idat);
      pngOut.writeInt((int) crc.getValue());
    }    
}
