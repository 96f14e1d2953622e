package app.paint;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Packs bits MSB first. Every 0xFF byte written is followed by a 0x00 byte. A whole-byte write
 * first pads any pending bits with 1s.
 */
public class BitOutputStream extends FilterOutputStream
{
	private int bitBuffer = 0;
    private int bitCount = 0;

	public BitOutputStream(OutputStream out )
	{
		super(out);
	}

	public void write(int b) throws IOException
	{
		padToByte();
		out.write(b);
	}

    public void writeBits(int bits, int s) throws IOException
    {
    	// At most 7 bits stay pending, so 24 new bits still fit in the 32-bit buffer.
    	if (s > 24) throw new IOException();

		this.bitBuffer <<= s; // move to the MSB
		// Shifting left and then unsigned right keeps only the low s bits. With s = 3 and bits =
		// 0xFF, the value kept is 7.
		int shamt = (32-s);
		this.bitBuffer |= ((bits << shamt) >>> shamt);
		this.bitCount += s;

        flushBytes();
    }

    private void flushBytes() throws IOException
    {
		// Write the bytes in the buffer
		while (bitCount >= 8)
		{
			int b = (bitBuffer >> (bitCount -= 8)) & 0xFF; // signed -> unsigned byte
			out.write(b);

		    // stuff a zero byte after each 0xFF
			if (b == 0xff)
		        out.write(0x00);
	    }
    }

	// pads the buffer with 1-bits up to a whole byte, then flushes it.
	private void padToByte() throws IOException
	{
		if (bitCount % 8 > 0)
		{
			// append (8 - bitCount % 8) 1-bits for padding to write out the stream.
			bitBuffer <<= (8 - bitCount % 8);
			// 255 >>> n has 8 - n one-bits. With 3 bits pending, this appends five 1s.
			bitBuffer |= ( (255) >>> (bitCount % 8));

			bitCount += 8 - bitCount % 8;
		}
		flushBytes();
	}

	public void close() throws IOException
	{
		padToByte();
		out.close();
	}
}
