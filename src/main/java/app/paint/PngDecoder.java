/*
 * Decodes a PNG byte stream into one int per pixel in 0xAARRGGBB form, with alpha fixed at 0xFF.
 * decode first walks the chunks, checking each CRC, taking width, height, bit depth, colour type
 * and interlace from IHDR and concatenating every IDAT body. It then inflates that buffer and
 * reverses each scanline's filter using the line above. The unpacking step reads three bytes per
 * pixel, which matches 8-bit RGB data.
 */
package app.paint;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;
import java.util.zip.InflaterInputStream;

public class PngDecoder {
		    
    int width = 0;
    int height = 0;
    int interlace = 0;
    int bitDepth = 1;
    int colorType = 0;
    /**
     * Holds the text of the last IOException that decode raised itself.
     */
    String errorMessage;
    int pixelCount = 0;
    
    public PngDecoder() {
    	width = 0;
		height = 0;
		interlace = 0;
		bitDepth = 8;
		pixelCount = 0;
    }
    
    public int[] decode(InputStream inputStream) throws IOException {
		DataInputStream inStream = new DataInputStream (inputStream);

		// The eight-byte PNG signature, read as one big-endian long.
		if (inStream.readLong() != 0x89504E470D0A1A0AL) {
	    	errorMessage = "PNG signature error!";
	    	throw new IOException("PNG signature error!");
		}

		boolean hasRead = true;
		ByteArrayOutputStream imageDataStream = new ByteArrayOutputStream();

		// Chunks are read until a read reaches end of stream; an EOFException, at a chunk boundary
		// or inside a truncated chunk, ends the loop without failing, and IEND gets no special
		// handling.
		while (hasRead) {
	    	try {
				int chunkLength = inStream.readInt();

				if (chunkLength < 0) {
		   			errorMessage = "too long";
		    		throw new IOException("too long");
				}

				// read the chunk type
				byte [] chunkType = new byte[4];
				inStream.readFully(chunkType);

				byte [] chunkData = readChunkData(inStream, chunkLength);

				// Masked to an unsigned 32-bit value to match CRC32.getValue, which here covers
				// the type bytes and data but not the length.
				long expectedCRC = inStream.readInt() & 0xFFFFFFFFL;

				CRC32 crc32= new CRC32();
			    crc32.update(chunkType);
			    crc32.update(chunkData);

				if (crc32.getValue() != expectedCRC) {
					errorMessage = "corrupted";
		    		throw new IOException("corrupted");
				}

				String chunkTypeStr = new String(chunkType,"UTF8");
				
				if (chunkTypeStr.equals("IHDR")) {
					long temp = 0;
					for (int i =0; i < 4; i ++) {
					    // Big-endian assembly; a top byte of 0x80 or more makes the int shift
					    // negative, so width or height comes out negative and is rejected after
					    // the loop.
					    temp += ((chunkData[i] & 0xFF) << ((3-i)*8));
					}
					width = (int)temp;

					temp = 0;
					for (int i = 0; i < 4; i ++) {
					    temp += ((chunkData[4+i] & 0xFF) << ((3-i)*8));
					}
					height = (int)temp;
					
					// IHDR layout: byte 8 is bit depth, 9 colour type, 12 interlace method.
					interlace =  ((short) chunkData[12] & 0xFF);
					bitDepth = ((short) chunkData[8] & 0xFF);
					colorType = ((short) chunkData[9] & 0xFF);
					

					pixelCount = width * height * bitDepth / 8;
				}
				else if (chunkTypeStr.equals("IDAT")) {
					 imageDataStream.write(chunkData);
				}
	    	} catch (EOFException e) {
				hasRead = false;
	    	} catch (IOException e) {
				throw e;
	    	} catch (Exception e) {
				errorMessage = "corrupted";
				throw new IOException("corrupted");
	    	}
		}

		imageDataStream.flush ();

		// Bytes per scanline without the filter byte, rounded up; width 10 at depth 8 gives 30.
		long lineLength = ((long) width * 3 * bitDepth + 7) >>> 3;
		if (width < 0 || height < 0 || bitDepth < 0
				|| (long) width * height > Integer.MAX_VALUE
				|| (long) width * height * bitDepth / 8 > Integer.MAX_VALUE
				|| lineLength >= Integer.MAX_VALUE) {
			errorMessage = "invalid size";
			throw new IOException("invalid size");
		}
		pixelCount = (int) ((long) width * height * bitDepth / 8);

		int [] pixels = new int[pixelCount];
		
		InflaterInputStream decompressStream =
			new InflaterInputStream(new ByteArrayInputStream(imageDataStream.toByteArray()));
		
		int linePixelLength = width * 3;
		linePixelLength = (linePixelLength * bitDepth + 7) >>> 3;

		// one scanline: filter byte followed by RGB bytes; the line above starts as zeros
		byte [] lineOfBytes = new byte[linePixelLength + 1];
		byte [] priorLine = new byte[linePixelLength + 1];
		// Bytes per whole pixel, the distance back to the left neighbour in the filters; 3 at
		// depth 8.
		int bpp = (3 * bitDepth + 7) >>> 3;
		int pos = 0;
		int posOffset = 0;

		for (int i  = 0; i < height; i++) {
			posOffset = 0;
			int byteShouldRead = lineOfBytes.length;

			// InflaterInputStream.read may return fewer bytes than asked, so this repeats until
			// the filter byte and every data byte of the line are in; -1 means the compressed data
			// ran out.
			while (byteShouldRead > posOffset) {
					int bytesRead;
					try {
						bytesRead = decompressStream.read(lineOfBytes,posOffset, byteShouldRead - posOffset);
					} catch (IOException e) {
						decompressStream.close ();
						throw e;
					}
					if (bytesRead < 0) {
						decompressStream.close ();
						throw new EOFException("truncated image data");
					}
					posOffset += bytesRead;
			}
			// undo the filter, 1 Sub, 2 Up, 3 Average or 4 Paeth, from the byte a pixel left and the line above
			int filter = lineOfBytes[0];
			// Index 0 is the filter byte, so k > bpp means a left neighbour exists; pa, pb and pc
			// are the distances of a+b-c from a, b and c. The compound += narrows back to byte,
			// giving the wrap modulo 256 the filters rely on, and unknown filter values add 0.
			for (int k = 1; k < lineOfBytes.length; k++) {
				int a = k > bpp ? lineOfBytes[k - bpp] & 0xFF : 0;
				int b = priorLine[k] & 0xFF;
				int c = k > bpp ? priorLine[k - bpp] & 0xFF : 0;
				int pa = Math.abs(b - c), pb = Math.abs(a - c), pc = Math.abs(a + b - 2 * c);
				lineOfBytes[k] += filter == 1 ? a : filter == 2 ? b : filter == 3 ? (a + b) >> 1
					: filter == 4 ? (pa <= pb && pa <= pc ? a : pb <= pc ? b : c) : 0;
			}
			// The reconstructed line becomes the line above for the next row.
			System.arraycopy(lineOfBytes, 0, priorLine, 0, lineOfBytes.length);
			
			 pos = 1;
			    for (int j = 0; j < width; j++) {
					byte r = lineOfBytes[pos++];
					byte g = lineOfBytes[pos++];
					byte b = lineOfBytes[pos++];
					pixels [j + i * width] = 0xff000000 | 
							(r & 0xFF) << 16 |
							(g & 0xFF) << 8  |
							(b & 0xFF);
			}
		}
		decompressStream.close ();
		return pixels;
    }

    private static byte[] readChunkData(DataInputStream in, int length) throws IOException {
		// Reads in 8 KB pieces and grows the buffer only as bytes arrive, so a large declared
		// length is not allocated up front; a stream ending early throws EOFException.
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, 8192));
		byte [] buffer = new byte[8192];
		int remaining = length;
		while (remaining > 0) {
			int n = in.read(buffer, 0, Math.min(remaining, buffer.length));
			if (n < 0)
				throw new EOFException();
			out.write(buffer, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
    }
}
