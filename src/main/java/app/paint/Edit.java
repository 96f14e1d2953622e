package app.paint;

import java.awt.Rectangle;

/**
 * Snapshot of a w by h region from up to two sources, stored row-major at index i + j*w. A null
 * source leaves its array null.
 */
public class Edit
{
	Rectangle bounds;
	int[] upperBits;
	int[] lowerBits;
	int kind;
	int layerIndex;

	public Edit(int kind, int layerIndex, int x, int y, int w, int h, PixelBuffer upperSource, PixelBuffer lowerSource)
	{
		// create strictly from PixelBuffer
		this.kind = kind;
		this.layerIndex = layerIndex;
		bounds = new Rectangle(x, y, w, h);
		if (upperSource != null) upperBits = new int[w*h];
		if (lowerSource != null) lowerBits = new int[w*h];
		for (int i = 0; i < w; i++)
		{
			for (int j = 0; j < h; j++)
			{
				if (upperSource != null) upperBits[i+j*w] = upperSource.getArgb(x+i, y+j);
				if (lowerSource != null) lowerBits[i+j*w] = lowerSource.getArgb(x+i, y+j);
			}
		}
	}

	public Edit(int kind, int layerIndex, int scanSize, int scanLines, int x, int y, int w, int h, byte[] upperSource, byte[] lowerSource)
	{
		// create from raw bytes, reading bit 1 and bit 0 of each.
		this.kind = kind;
		this.layerIndex = layerIndex;
		bounds = new Rectangle(x, y, w, h);
		if (upperSource != null) upperBits = new int[w*h];
		if (lowerSource != null) lowerBits = new int[w*h];
		for (int i = 0; i < w; i++)
		{
			for (int j = 0; j < h; j++)
			{
				// The byte arrays use a row stride of scanSize and are indexed from the region's
				// start, not offset by x and y. Only bit 1 of upperSource and bit 0 of lowerSource are
				// kept, as 0 or 1.
				if (upperSource != null) upperBits[i+j*w] = ((upperSource[i+j*scanSize] & 2) >> 1) == 1 ? 1 : 0;
				if (lowerSource != null) lowerBits[i+j*w] = (lowerSource[i+j*scanSize] & 1) == 1 ? 1 : 0;
			}
		}
	}
}
