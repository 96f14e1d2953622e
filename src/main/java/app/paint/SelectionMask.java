/*
 * Keeps a per-pixel selection for a width by height image as one byte per pixel holding separate
 * flag bits, plus a bounding rectangle and a hasSelection flag. The marking methods set or clear
 * bit 0 over a rectangle, polygon or point, and they grow the bounds when adding. syncFlags saves
 * bit 0 into bit 2, and restoreSavedFlags copies it back and recomputes the bounds. shiftMask
 * rebuilds bit 0 from bit 1 at an offset. Pixels are indexed x + y * width throughout.
 */
package app.paint;

import java.awt.Polygon;
import java.awt.Rectangle;

public class SelectionMask {
	
    int width, height;
    /**
     * Union of areas added since the last clearFlags; clearing with a non-zero action never
     * shrinks it, while restoreSavedFlags and fitBoundsToUnmarked recompute it from the bits.
     */
    Rectangle bounds;
    int value;
    boolean hasSelection, active;
	byte [] bits;	// bit 0 = marked, bit 1 = read when shifting, bit 2 = saved copy of bit 0

    public SelectionMask (int width, int height) {
    	resize (width,height);
      } 

    protected void finalize () {
    	bits = null;
    }
    
    public void resize (int width, int height) {
		this.width = width;
		this.height = height;
		value = 0;
		active = true;
		// Created before clearFlags runs below, since clearFlags calls setBounds on it.
		bounds = new Rectangle ();
		hasSelection = false;
		bits = new byte [this.width * this.height];
		for (int i = 0; i < this.width; i++)
			for (int j = 0; j < this.height; j++)
				bits [i + j * this.width] = (byte)0;
		clearFlags ();
    } 

    public void deactivate () {
		active = false;
    }
    
    public void activate () {
		active = true;
    }
    
    public void setValue (int value) {
		this.value = value;
    }
    
    public int getValue () {
		return value;
    }
    
    public void clearFlags () {
		// clear the mark bit (bit 0) and reset the bounds
		for (int i = 0; i < width; i++)
		    for (int j = 0; j < height; j++)
				bits [i + j * width] = (byte) (bits [i + j * width] & 0xFE);
		bounds.setBounds (0,0,0,0);
    }

    /**
     * Copies bit 0 into bit 2 for every pixel, leaving the other bits alone, as the saved state
     * for restoreSavedFlags.
     */
    public void syncFlags () {
		for (int i = 0; i < width; i++ )
			for (int j = 0; j < height; j++)
				if ((byte)(bits [i + width * j] & 0x01) == 1)
					bits [i + width * j] = (byte)(bits [i + width * j] | 0x04);
				else
					bits [i + width * j] = (byte)(bits [i + width * j] & 0xFB);
    }

    /**
     * Copies bit 2 into bit 0 and rebuilds bounds around the restored marks; marks at (2,3) and
     * (5,1) give x 2, y 1, width 4, height 3. With no marks, hasSelection becomes false and bounds
     * is left as it was.
     */
    public void restoreSavedFlags () {
		int minX, minY, maxX, maxY;
		minX = maxX = minY = maxY = 0;
		boolean firstBox = true;
		for (int x = 0; x < width; x++) {
			for (int y = 0; y < height; y++) {
				if ((((bits[x + y * width] & 0x04) >> 2) == 1)) {
					if (firstBox == true) {
						minX = maxX = x;
						minY = maxY = y;
					} else {
						if (x < minX)
							minX = x;
						else if (x > maxX)
							maxX = x;
						if (y < minY)
							minY = y;
						else if (y > maxY)
							maxY = y;
					}
					firstBox = false;
					bits[x + y * width] = (byte)(bits[x + y * width] | 0x01);
				} else {
					bits[x + y * width] = (byte)(bits[x + y * width] & 0xFE);
				}
			}
		}
		if (firstBox == true) {
			hasSelection = false;
		} else {
		    hasSelection = true;
		    bounds.setBounds (new Rectangle(minX, minY, maxX - minX + 1, 
						    maxY - minY + 1));
		}
    }

    /**
     * Inverts bit 0: unmarked pixels become marked and marked ones are cleared, and bounds is set
     * around the new marks.
     */
    public void fitBoundsToUnmarked () {
		int minX, minY, maxX, maxY;
		minX = maxX = minY = maxY = 0;
		boolean firstBox = true;
		for (int x = 0; x < width; x++) {
			for (int y = 0; y < height; y++) {
				if (((byte)(bits[x + y * width] & 0x01)) == 0) {
					if (firstBox == true) {
						minX = maxX = x;
						minY = maxY = y;
					} else {
						if (x < minX)
							minX = x;
					    else if (x > maxX)
					    	maxX = x;
						if (y < minY)
							minY = y;
						else if (y > maxY)
							maxY = y;
					}
					firstBox = false;
					bits[x + y * width] = (byte)(bits[x + y * width] | 0x01);
				} else {
					bits[x + y * width] = (byte)(bits[x + y * width] & 0xFE);
				}
			}
		}
		if (firstBox == true) {
			hasSelection = false;
		} else {
			hasSelection = true;
		    bounds.setBounds (new Rectangle(minX, minY, maxX - minX + 1, 
						    maxY - minY + 1));
		}
    }

    
    /**
     * Action 0 marks and any other value clears; the rectangle must lie inside the mask because
     * nothing is clipped, and bounds grows only when marking.
     */
    public void markRectangle (Rectangle selBounds, int action) {
		for (int y = selBounds.y; y < selBounds.y + selBounds.height; y++) {
			for (int x = selBounds.x; x < selBounds.x +
				 (selBounds.width); x++) {
				 if (action == 0)
				 	bits [x + y * width] = (byte)(bits [x + y * width] | 0x01);
				 else
				 	bits [x + y * width] = (byte)(bits [x + y * width] & 0xFE);
			}
		}
		if (action == 0) {
			if (bounds.isEmpty()) {
			    bounds.setBounds (selBounds);
			} else {
			    bounds.add (selBounds);
			}
		}
    }
     
    public void markPolygon (Polygon selPoly, int action) {
		for (int x = 0; x < width; x++) {
			for (int y = 0; y < height; y++) {
				// Tests every pixel of the mask against the polygon, so the cost is width times
				// height whatever the polygon's size.
				if (selPoly.contains (x, y)) {
					if (action == 0)
						bits[x + y * width] = (byte)(bits [x + y * width] | 0x01);
					else
						bits[x + y * width] = (byte)(bits [x + y * width] & 0xFE);
				}
			}
		}
		if (action == 0) {
			if (bounds.isEmpty()) {
			    // Adds the polygon's full bounds, which may reach past the mask edges.
			    bounds.setBounds (selPoly.getBounds ());
			} else {
				bounds.add (selPoly.getBounds ());
			}
		}
    }
    
    /**
     * Unlike isMarked, x and y are not range-checked.
     */
    public void markPoint (int x, int y, int action) {
		if (action == 0) {
			bits [x + y * width] = (byte)(bits [x + y * width] | 0x01);
		} else {
			bits [x + y * width] = (byte)(bits [x + y * width] & 0xFE);
		}
		if (action == 0) {
			if (bounds.isEmpty())
				bounds.setBounds(x, y, 1, 1);
			else
				bounds.add(x, y);
		}
    }

    /**
     * Each pixel takes bit 1 of the pixel the given offsets before it as its new bit 0, and pixels
     * with no source inside the mask are cleared. Reading bit 1 while writing bit 0 lets one
     * in-place pass run without reading cells it already rewrote. With an x shift of 2, columns 0
     * and 1 are cleared and column 5 takes column 3.
     */
    public void shiftMask (int xDeltaShiftX, int yShiftY) {
		boolean noTrueFlags = true;

		for (int x = 0; x < width; x++) {
		    for (int y = 0; y < height; y++) {
				if ((xDeltaShiftX <= x) && (width + xDeltaShiftX > x) &&
				   (yShiftY <= y) && (height + yShiftY > y)) {
					if (((bits[x - xDeltaShiftX + (y - yShiftY) * width] & 0x02) >> 1) == 1) {
						bits [x + y * width] = (byte)(bits [x + y * width] | 0x01);
		    		} else {
		    			bits [x + y * width] = (byte)(bits [x + y * width] & 0xFE);
		    		}
					if (((byte)(bits[x + y * width] & 0x01)) == 1)
						noTrueFlags = false;
				} else {
		    		bits [x + y * width] = (byte)(bits [x + y * width] & 0xFE);
				}
	    	}
		}
		// Only the origin moves, clamped to 0..width and 0..height; the size is kept.
		bounds.x = bounds.x + xDeltaShiftX;
		if (bounds.x < 0) {
	    	bounds.x = 0;
		} else if (bounds.x > width) {
			bounds.x = width;
			}
		bounds.y += yShiftY;
		if (bounds.y < 0) {
	    	bounds.y = 0;
		} else if (bounds.y > height) {
	    	bounds.y = height;
		}
		// Clears hasSelection when nothing is left marked, but never sets it.
		if (noTrueFlags)
			hasSelection = false;
    }

    public boolean isMarked (int x, int y) {
		if (x >= 0 && x < width && y >= 0 && y < height)
			return (byte)(bits [x + y * width] & 0x01) == 1;
		return false;
    }

    /**
     * Returns the live rectangle, so a caller changing it changes the mask's bounds.
     */
    public Rectangle getBounds () {
		return bounds;
    }

}
