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

	public Edit(int kind, int layerIndex, int x, int y, int w, int h, PixelBuffer pixels2, PixelBuffer pixels3)
	{
		// create strictly from PixelBuffer
		this.kind = kind;
		this.layerIndex = layerIndex;
		bounds = new Rectangle(x, y, w, h);
		if (pixels2 != null) upperBits = new int[w*h];
		if (pixels3 != null) lowerBits = new int[w*h];
		for (int i = 0; i < w; i++)
		{
			for (int j = 0; j < h; j++)
			{
				if (pixels2 != null) upperBits[i+j*w] = pixels2.getArgb(x+i, y+j);
				if (pixels3 != null) lowerBits[i+j*w] = pixels3.getArgb(x+i, y+j);
			}
		}
	}

	public Edit(int kind, int layerIndex, int scanSize, int secondary, int x, int y, int w, int h, byte[] pixels2, byte[] pixels3)
	{
		// create from raw bytes, reading bit 1 and bit 0 of each.
		this.kind = kind;
		this.layerIndex = layerIndex;
		bounds = new Rectangle(x, y, w, h);
		if (pixels2 != null) upperBits = new int[w*h];
		if (pixels3 != null) lowerBits = new int[w*h];
		for (int i = 0; i < w; i++)
		{
			for (int j = 0; j < h; j++)
			{
				// The byte arrays use a row stride of scanSize and are indexed from the region's
				// start, not offset by x and y. Only bit 1 of pixels2 and bit 0 of pixels3 are
				// kept, as 0 or 1.
				if (pixels2 != null) upperBits[i+j*w] = (int)((pixels2[i+j*scanSize] & 2) >> 1) == 1 ? 1 : 0;
				if (pixels3 != null) lowerBits[i+j*w] = (int)(pixels3[i+j*scanSize] & 1) == 1 ? 1 : 0;
			}
		}
	}
}
