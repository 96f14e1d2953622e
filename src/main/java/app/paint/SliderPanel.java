package app.paint;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;

/**
 * Brush size and angle dial. Width and height stay within 1..40 through every setter here except
 * readFrom. The angle stays a multiple of 5, with its sine and cosine cached in sinAngle and
 * cosAngle.
 */
public class SliderPanel extends BaseWidget
{
	Rectangle dialArea;
	Rectangle increaseArea;
	Rectangle decreaseArea;
	Rectangle resetArea;
	Rectangle angleBarArea;

	int brushWidth;
	int brushHeight;
	int angle; // degrees, a multiple of 5

	int bottomMargin;

	PixelCanvas shapeTool;

	double sinAngle;
	double cosAngle;

	public SliderPanel(Component parentComponent,int width, int dialSize, int bottomMargin, Color fillColor, Color highlightColor, Color shadowColor, PixelCanvas shapeTool)
	{
		bounds = new Rectangle();
		dialArea = new Rectangle();
		increaseArea = new Rectangle();
		decreaseArea = new Rectangle();
		resetArea = new Rectangle();
		brushWidth = 1;
		brushHeight = 1;
		this.width = width;
		this.bottomMargin = bottomMargin;
		// The panel height is the dial height plus the bottom margin. The offscreen buffer is
		// created at width by height.
		height = dialSize + this.bottomMargin;
		buffer = parentComponent.createImage(this.width, height);
		backGraphics = buffer.getGraphics();
		this.fillColor = fillColor;
		this.highlightColor = highlightColor;
		this.shadowColor = shadowColor;
		this.shapeTool = shapeTool;
		// Fills the cached sine and cosine, which dragSize and refresh read.
		setAngle(0); // 0 degree.
	}

	protected void finalize()
	{
    	shapeTool = null;
		super.finalize();
	}

	// returns the area the mouse clicked.
	public int hitTest(Point p)
	{
		// Codes: 0 dial, 2 increase or decrease, 1 reset, 3 angle bar, -1 outside or on no button.
		// The areas only match after moveTo has placed them.
		if (bounds.contains(p))
		{
			if (dialArea.contains(p))
			{
				dragSize(p, 0);
				refresh();
				return 0;
			}
			else if (increaseArea.contains(p))
			{
				// Both sides step together, so a non-square brush keeps its difference until one
				// side reaches the clamp.
				brushWidth++;
				brushHeight++;
				if (brushWidth > 40) brushWidth = 40;
				if (brushHeight > 40) brushHeight = 40;
				refresh();
				return 2;
			}
			else if (decreaseArea.contains(p))
			{
				brushWidth--;
				brushHeight--;
				if (brushWidth < 1) brushWidth = 1;
				if (brushHeight < 1) brushHeight = 1;
				refresh();
				return 2;
			}
			else if (resetArea.contains(p))
			{
				brushWidth = 1;
				brushHeight = 1;
				refresh();
				return 1;
			}
			else if (angleBarArea.contains(p))
			{
				dragAngle(p);
				return 3;
			}
		}
		return -1; // do nothing
	}

	public void dragSize(Point p, int style)
	{
		double w, h;
		// Offset of the click from the dial centre, rotated into the brush's own axes. Each side
		// becomes twice the absolute offset. At angle 0, a click 7 px right of and 3 px below the
		// centre gives width 14 and height 6.
		w = (p.x - dialArea.x) - dialArea.width / 2;
		h = (p.y - dialArea.y) - dialArea.height / 2;

		double brushX, brushY;
		// rotate the offset from the dial centre by the current angle
		brushX = (w * cosAngle) + (h * sinAngle);
		brushY = (h * cosAngle) - (w * sinAngle);
		if (style == 1) brushY = brushX; // style 1 uses the same size for both sides

        // The cast truncates toward zero, so -3.7 becomes 3 and then 6. Offsets within one pixel
        // of the centre give 1.
        if (brushX < -1) brushWidth = -(int)brushX * 2;
        else if (brushX > 1) brushWidth = (int)brushX * 2;
        else brushWidth = 1;

        if (brushY < -1) brushHeight = -(int)brushY * 2;
        else if (brushY > 1) brushHeight = (int)brushY * 2;
        else brushHeight = 1;

        if (brushWidth > 40) brushWidth = 40;
        if (brushHeight > 40) brushHeight = 40;
	}

	public void dragAngle(Point p)
	{
		// Maps the click to a 40-pixel period, centres it on -20..20, then scales by 4.5 into
		// degrees. An offset of 30 gives k = 10 and 45 degrees.
		int k = (p.x - angleBarArea.x) % 40;
		// Java's % keeps the dividend's sign, so a negative offset needs shifting into 0..39.
		if (k < 0) k += 40; // angleBarWidth
		k -= 20; // middle
		// Folds -20 onto 20, so the left edge gives +90 degrees rather than -90. The resulting
		// range is -85..90.
		if (k == -20) k = 20;
		k = k * 9 / 2;
		setAngle(k);
		refresh();
	}

	public void setAngle(int i)
	{
		// Integer division truncates toward zero, so 47 becomes 45 and -47 becomes -45.
		angle = (i / 5) * 5; // adjust to be divisible by 5.
		// trig. caching mechanism. (if the angle changes, we need the new Trig. cached.)
        sinAngle = Math.sin(Math.PI * angle / 180);
        cosAngle = Math.cos(Math.PI * angle / 180);
	}

	public int getBrushWidth()
	{
		return brushWidth;
	}

	public int getBrushHeight()
	{
		return brushHeight;
	}

	public int getAngle()
	{
		return angle;
	}

	public void readFrom(GlyphMask gmask)
	{
		// Reads the same index from all three arrays. Sizes are taken as they are, without the
		// 1..40 clamp. The angle goes through setAngle, so it is rounded and the trig values are
		// recached.
		brushWidth = gmask.widths[gmask.getIndex()];
		brushHeight = gmask.heights[gmask.getIndex()];
		setAngle(gmask.angles[gmask.getIndex()]);
	}

	public void moveTo(int x, int y)
	{
		int w, h; // width, height.
		w = width;
		// h is the dial height. The dial takes two thirds of each side and sits 5 px in and h/12
		// down. The three 9x10 buttons sit 2 px right of it, and the angle bar sits 15 px below
		// it.
		h = height - bottomMargin;
		bounds = new Rectangle(x, y, w, h + bottomMargin);
		dialArea = new Rectangle(x + 5, y + (h / 12), 2*w / 3, 2*h / 3);

		// allocate rects for the increase, decrease and reset buttons.
		increaseArea = new Rectangle(x + 5 + 2 * w / 3 + 2, y + (h / 12), 9, 10);
		decreaseArea = new Rectangle(x + 5 + 2 * w / 3 + 2, y + (h / 12) + 2 * h / 3 - 10, 9, 10);
		resetArea = new Rectangle(x + 5 + 2 * w / 3 + 2, y + (h / 12) + h / 3 - 5, 9, 10);

		angleBarArea = new Rectangle(x + 5, y + (h / 12) + 2 * h / 3 + 15, 2*w / 3, 12);
	}

	public void refresh()
	{
		int shearLength = width; // length of the hash marks.
		backGraphics.setColor(Color.white);
		// Buffer coordinates are relative to the bounds origin, hence the subtraction of bounds.x
		// and bounds.y throughout.
		backGraphics.fillRect(dialArea.x - bounds.x, dialArea.y - bounds.y, dialArea.width, dialArea.height);

		// draw hash marks
		backGraphics.setColor(Color.gray);
		// Two perpendicular hash lines through the dial centre, rotated by the angle. Each reaches
		// width px from the centre.
		backGraphics.drawLine(dialArea.x - bounds.x + (dialArea.width / 2) - (int)(shearLength * cosAngle),
				dialArea.y - bounds.y + (dialArea.height / 2) - (int)(shearLength * sinAngle),
				dialArea.x - bounds.x + (dialArea.width / 2) + (int)(shearLength * cosAngle),
				dialArea.y - bounds.y + (dialArea.height / 2) + (int)(shearLength * sinAngle));
		backGraphics.drawLine(dialArea.x - bounds.x + (dialArea.width / 2) + (int)(shearLength * sinAngle),
				dialArea.y - bounds.y + (dialArea.height / 2) - (int)(shearLength * cosAngle),
				dialArea.x - bounds.x + (dialArea.width / 2) - (int)(shearLength * sinAngle),
				dialArea.y - bounds.y + (dialArea.height / 2) + (int)(shearLength * cosAngle));

		// draw the cursor
		backGraphics.setColor(Color.black);
		Point[] polygon;
		int[] xpoly, ypoly;
		int vertexCount;
		if (angle == 0)
		{
			if (brushWidth <= 2 && brushHeight <= 2)
			{
				backGraphics.fillRect(dialArea.x - bounds.x + (dialArea.width / 2) - (brushWidth / 2), dialArea.y - bounds.y + (dialArea.height / 2) - (brushHeight / 2), brushWidth, brushHeight);
			}
			else
			{
				// draw ellipse
				backGraphics.fillOval(dialArea.x - bounds.x + (dialArea.width / 2) - (brushWidth / 2), dialArea.y - bounds.y + (dialArea.height / 2) - (brushHeight / 2), brushWidth, brushHeight);
			}
		}
		else
		{
			// 91 slots hold up to 90 vertices plus the closing point. The loop below reads
			// vertexCount + 1 points from computeArcPoints.
			polygon = new Point[91];
			xpoly = new int[91];
			ypoly = new int[91];

			// decrease the points if the cursor is too small.
			if (brushWidth < 5 || brushHeight < 5)
			{
				vertexCount = 8; // pretty low, but better draw performance.
			}
			else
			{
				vertexCount = 90;
			}

			// halve the dimensions
			int hdMajor = brushWidth / 2;
			int hdMinor = brushHeight / 2;

			// A side of 1 halves to 0, so the half size is raised back to 1.
			if (brushWidth == 1) hdMajor = 1; // keep a half size of at least 1
			if (brushHeight == 1) hdMinor = 1;

			polygon = shapeTool.computeArcPoints(hdMajor, hdMinor, angle, vertexCount);


			for (int i = 0; i < vertexCount + 1; i++)
			{
				xpoly[i] = polygon[i].x + dialArea.x + dialArea.width / 2 - bounds.x;
				ypoly[i] = polygon[i].y + dialArea.y + dialArea.height / 2 - bounds.y;
			}

			backGraphics.fillPolygon(xpoly, ypoly, vertexCount + 1);
		}

		// draw border on the dial area
		backGraphics.drawRect(dialArea.x - bounds.x, dialArea.y - bounds.y, dialArea.width, dialArea.height);

		// fill the background around the dial
		backGraphics.setColor(fillColor);
		// top
		backGraphics.fillRect(0, 0, bounds.width, dialArea.y - bounds.y);
		// bottom
		backGraphics.fillRect(0, (dialArea.y - bounds.y) + dialArea.height, bounds.width, bounds.height);
		// left
		backGraphics.fillRect(0, dialArea.y - bounds.y, dialArea.x - bounds.x, dialArea.height);
		// right
		backGraphics.fillRect((dialArea.x - bounds.x) + dialArea.width, dialArea.y - bounds.y, bounds.width, dialArea.height);

		// draw increase button
		drawTriangle(increaseArea, 0, backGraphics);
		// draw decrease button
		drawTriangle(decreaseArea, 1, backGraphics);
		// draw reset button
		backGraphics.setColor(Color.black);
		backGraphics.fillRect(resetArea.x - bounds.x, resetArea.y - bounds.y, resetArea.width, resetArea.height);

		// draw frame
		drawFrame(bounds, 10, null);
		Font font = new Font("Helvetica", Font.PLAIN, 12);
		backGraphics.setFont(font);
		// XOR against white keeps the size text readable over both the white dial and the fill
		// colour. Paint mode is restored straight after.
		backGraphics.setXORMode(Color.white);
		backGraphics.setColor(Color.black);
		String s1, s2;
		// Two leading spaces keep single digits roughly aligned, as in "  5:12:45".
		if (brushWidth < 10)
			s1 = "  " + brushWidth;
		else
			s1 = String.valueOf(brushWidth);

		if (brushHeight < 10)
			s2 = "  " + brushHeight;
		else
			s2 = String.valueOf(brushHeight);
		backGraphics.drawString(s1 + ":" + s2 + ":" + angle, dialArea.x - bounds.x + (dialArea.width / 2) - 24, dialArea.y - bounds.y + dialArea.height + 12);
		backGraphics.setPaintMode();


		// border the rotation bar
		drawFrame(angleBarArea, 1, backGraphics);

		// bar with a marker at the current angle
		backGraphics.setColor(Color.black);
		backGraphics.fillRect(angleBarArea.x - bounds.x + 1, angleBarArea.y - bounds.y + 1, angleBarArea.width - 2, angleBarArea.height - 2);
		backGraphics.setColor(Color.white);
		// angle * 2 / 9 undoes the 9/2 scaling, so ±90 degrees places the marker 20 px either side
		// of the bar centre.
		backGraphics.drawLine(
				angleBarArea.x - bounds.x + (angleBarArea.width / 2) + (angle * 2 / 9),
				angleBarArea.y - bounds.y,
				angleBarArea.x - bounds.x + (angleBarArea.width / 2) + (angle * 2 / 9),
				angleBarArea.y - bounds.y + angleBarArea.height);
	}
}
