/*
 * Keeps a row of colour swatches and a NORMAL/REVERSE mode toggle for a mask tool, and paints them
 * into an offscreen image. A swatch has two separate states: focus, held in selectedIndex, and
 * active, held in selected, with selectedCount tracking how many flags are true. hitTest moves
 * focus and flips flags on clicks, setColor gives the focused swatch a colour and activates it,
 * and the getters expose mode, colours and flags. moveTo must run before hitTest or refresh, since
 * it creates reverseArea and the swatch rectangles.
 */
package app.paint;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;

public class Palette extends BaseWidget
{
	Rectangle reverseArea;
	Rectangle[] swatchAreas;
	ArgbColor[] swatchColors;
	boolean[] selected;
	int selectedIndex;
	int selectedCount;

	/**
	 * 0 for NORMAL, 1 for REVERSE; the mode button flips it with 1 - reverse.
	 */
	int reverse;
	int swatchSize;
	int swatchCount;

	public Palette(Component parentComponent,int width, int height, int swatchSize, int swatchCount, Color fillColor, Color highlightColor, Color shadowColor)
	{
		this.width = width;
		this.height = height;

		this.swatchSize = swatchSize;
		this.swatchCount = swatchCount;
		reverse = 0;
		selectedCount = 0;
		swatchAreas = new Rectangle[swatchCount];
		swatchColors = new ArgbColor[swatchCount];
		for (int i = 0; i < swatchCount; i++) swatchColors[i] = new ArgbColor(0,0,0,255);
		selected = new boolean[swatchCount];

		// gap is the space between swatches, and marginX centres the row. With width 200 and
		// 8 swatches of 20, the gap is 5 and the
		// lead is 2.
		gap = (this.width / this.swatchCount) - this.swatchSize;
		marginX = (this.width - (this.swatchSize * swatchCount) - (gap * (swatchCount - 1))) / 2;
		// marginY is the space between the swatch row and the panel's bottom edge; a height of 80
		// gives 10.
		marginY = this.height / 8;

		buffer = parentComponent.createImage(this.width, this.height);
		backGraphics = buffer.getGraphics();
		this.fillColor = fillColor;
		this.highlightColor = highlightColor;
		this.shadowColor = shadowColor;
		selectedIndex = -1; // default is none selected
		for (int i = 0; i < this.swatchCount; i++) selected[i] = false;
	}

	// returns the area the mouse clicked.
	public int hitTest(Point p)
	{
		int hitIndex = -1;
		if (bounds.contains(p))
		{
			if (reverseArea.contains(p))
			{
				reverse = 1 - reverse;
				// Returns 100 for the mode button, which lies outside the swatch indexes for any
				// palette of up to 100 swatches.
				hitIndex = 100;
			}
			else
			{
				for (int i = 0; i < swatchCount; i++)
				{
					if (swatchAreas[i].contains(p))
					{
						hitIndex = i;
						// Clicking 3 with none focused focuses 3; clicking 3 again clears focus
						// and flips selected[3], adjusting selectedCount; clicking 5 while 3 has
						// focus just moves focus to 5.
						if (selectedIndex == -1)
							selectedIndex = i;
						else if (selectedIndex == i)
						{
							selectedIndex = -1;
							if (selected[i])
							{
								selected[i] = false;
								selectedCount--;
							}
							else
							{
								selected[i] = true;
								selectedCount++;
							}
						}
						else
						{
							selectedIndex = i;
						}
					}
				}
			}
		}
		return hitIndex;
	}

	// sets the selected swatch to an opaque RGB color.
	public void setColor(int r, int g, int b)
	{
		if (selectedIndex != -1)
		{
			swatchColors[selectedIndex] = new ArgbColor(r,g,b,255);
			// Counts the swatch only if it was inactive, so selectedCount keeps matching the
			// number of true flags.
			if (!selected[selectedIndex]) selectedCount++;
			selected[selectedIndex] = true;
		}
	}

	public int getColor(int i)
	{
		if (i >= 0 && i < swatchCount)
		{
			// Drops the alpha byte, giving 0xRRGGBB; the out-of-range fallback 0 is the same value
			// a black swatch gives.
			return (swatchColors[i].getArgb() & 0x00FFFFFF);
		}
		else
		{
			return 0;
		}
	}

	public int getMode()
	{
		return reverse;
	}

	public int getCount()
	{
		return selectedCount;
	}

	public boolean isActive(int i)
	{
		if (i >= 0 && i < swatchCount)
		{
			return selected[i];
		}
		else
		{
			return false;
		}
	}

	public int getLength()
	{
		return swatchCount;
	}

	public void select(int i)
	{
		// No range check here. setColor and refresh expect -1 or a valid index.
		selectedIndex = i;
	}

	public int getSelected()
	{
		return selectedIndex;
	}

	public void moveTo(int x, int y)
	{
		bounds = new Rectangle(x, y, width, height);
		// With the panel at (0, 0), width 200 and height 80, the mode button is (66, 5, 66, 20),
		// the middle third near the top.
		reverseArea = new Rectangle(x + (width / 3), y + (height / 16), width / 3, height / 4);
		for (int i = 0; i < swatchCount; i++)
		{
			// Swatch i sits at marginX + i * (swatchSize + gap) from the left, with its
			// bottom marginY above the panel's bottom edge.
			swatchAreas[i] = new Rectangle(x + marginX + ((swatchSize + gap) * i), y + (height - swatchSize - marginY), swatchSize, 3*swatchSize / 3);
		}
	}

	public void refresh()
	{
		drawFrame(bounds, 0, null);
		drawFrame(reverseArea, 0, null);

		Font font = new Font("Helvetica", Font.PLAIN, 12);
		backGraphics.setFont(font);
      	backGraphics.setColor(Color.black);

		backGraphics.drawString("MASK", 10, 14);
		String mode = "NORMAL";
		if (reverse == 1) mode = "REVERSE";
		// Rectangles are held in screen coordinates, so each draw subtracts bounds.x and bounds.y
		// to land in the panel's own image.
		backGraphics.drawString(mode, reverseArea.x - bounds.x + 5, reverseArea.y - bounds.y + reverseArea.height - 3);

		for (int i = 0; i < swatchCount; i++)
		{
			if (selectedIndex == i)
			{
				drawFrame(swatchAreas[i], 1, null);
			}
			else
			{
				drawFrame(swatchAreas[i], 0, null);
			}

			// Active swatches are filled with their colour one pixel inside the frame; inactive
			// ones get a black X from corner to corner.
			if (selected[i])
			{
				backGraphics.setColor(swatchColors[i].getColor());
				backGraphics.fillRect(swatchAreas[i].x - bounds.x + 1, swatchAreas[i].y - bounds.y + 1, swatchAreas[i].width - 2, swatchAreas[i].height - 2);
			}
			else
			{
				backGraphics.setColor(Color.black);
				backGraphics.drawLine(
					swatchAreas[i].x - bounds.x + 1,
					swatchAreas[i].y - bounds.y + 1,
					swatchAreas[i].x - bounds.x + swatchAreas[i].width - 1,
					swatchAreas[i].y - bounds.y + swatchAreas[i].height - 1);
				backGraphics.drawLine(
					swatchAreas[i].x - bounds.x + swatchAreas[i].width - 1,
					swatchAreas[i].y - bounds.y + 1,
					swatchAreas[i].x - bounds.x + 1,
					swatchAreas[i].y - bounds.y + swatchAreas[i].height - 1);
			}
		}
	}
}
