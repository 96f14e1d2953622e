/*
 * Draws a fixed about screen into an offscreen image and maps clicks on it to codes. The
 * constructor makes the image at a set size, moveTo places the panel and sets bounds, and reset
 * paints the picture and text and records helpArea, a box in panel-relative coordinates that
 * hitTest reads. Call moveTo before reset, since reset sizes its fills from bounds.
 */
package app.paint;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;

public class AboutPanel extends BaseWidget
{
	/**
	 * Box around the drawn HELP label, kept relative to the panel's top-left corner rather than
	 * the screen, which is why hitTest subtracts bounds.x and bounds.y before testing it.
	 */
	Rectangle helpArea;

	public AboutPanel(Component parentComponent,int width, int height, Color fillColor, Color highlightColor, Color shadowColor)
	{
		this.width = width;
		this.height = height;
		bounds = new Rectangle();
		helpArea = new Rectangle();
		// The backing image is fixed at the size given here, and moveTo reuses the same width and
		// height, so a different size needs a new panel.
		buffer = parentComponent.createImage(this.width, this.height);
		backGraphics = buffer.getGraphics();
		this.fillColor = fillColor;
		this.highlightColor = highlightColor;
		this.shadowColor = shadowColor;
	}

	public void moveTo(int x, int y)
	{
		// Until this runs, bounds is an empty rectangle, which contains no point, so hitTest
		// answers -1 for every click.
		bounds = new Rectangle(x, y, width, height);
	}

	// returns the area the mouse clicked.
	public int hitTest(Point p)
	{
		// Checked before bounds, so the help box wins. helpArea is only set by reset, so
		// before the first paint only 0 or -1 come back.
		if (bounds.contains(p) && helpArea.contains(p.x - bounds.x, p.y - bounds.y))
			return 1;
		else if (bounds.contains(p))
			return 0;
		else
			return -1;
	}

	public void reset()
	{
		drawFrame(bounds, 0, null);

		backGraphics.setColor(Color.white);
		backGraphics.setColor(new Color(0,0,0));
		backGraphics.fillRect(7, 7, bounds.width - 2 - 12, bounds.height - 1 - 12);

		// smiley
		int[] xpoly, ypoly;
		xpoly = new int[3];
		ypoly = new int[3];

		int tailX = 390;
		// Covers x 390 to 450 and y 10 to 60, which encloses the HELP label drawn at (406, 35) at
		// the end of this method.
		helpArea = new Rectangle(tailX, 10, 60, 50);

		// background.
		backGraphics.setColor(new Color(33,33,33));
		// Fills the lower half starting at bounds.height / 2; with a height of 60 that covers rows
		// 30 to 52.
		backGraphics.fillRect(7, bounds.height / 2, bounds.width - 2 - 12, (bounds.height / 2) - 7);


		backGraphics.setColor(new Color(255,204,204));
		backGraphics.fillOval(tailX+6, 15, 50, 30);
		backGraphics.drawOval(tailX + 52, 18, 4, 4);
		backGraphics.drawLine(tailX + 49, 21, tailX + 57, 16); // eyebrow

		backGraphics.fillOval(tailX, 10, 21, 21);
		xpoly[0] = tailX; ypoly[0] = 10; xpoly[1] = tailX+1; ypoly[1] = 15; xpoly[2] = tailX+6; ypoly[2] = 13;
		backGraphics.fillPolygon(xpoly, ypoly, 3);
		xpoly[0] = tailX+20; ypoly[0] = 10; xpoly[1] = tailX+19; ypoly[1] = 15; xpoly[2] = tailX+14; ypoly[2] = 13;
		backGraphics.fillPolygon(xpoly, ypoly, 3);

		xpoly[0] = tailX + 8; ypoly[0] = 44; xpoly[1] = tailX + 10; ypoly[1] = 37; xpoly[2] = tailX+20; ypoly[2] = 37;
		backGraphics.fillPolygon(xpoly, ypoly, 3);
		xpoly[0] = tailX + 54; ypoly[0] = 44; xpoly[1] = tailX + 52; ypoly[1] = 37; xpoly[2] = tailX+42; ypoly[2] = 37;
		backGraphics.fillPolygon(xpoly, ypoly, 3);

		backGraphics.setColor(new Color(255,160,160));
		backGraphics.fillOval(tailX+4, 18, 13, 11);
		backGraphics.setColor(new Color(0,0,0));
		backGraphics.fillOval(tailX+7, 22, 3, 3);
		backGraphics.fillOval(tailX+11, 22, 3, 3);

		backGraphics.fillOval(tailX+5, 16, 2, 2);
		backGraphics.fillOval(tailX+14, 16, 2, 2);


		Font font1 = new Font("Helvetica", Font.BOLD, 25);
		backGraphics.setFont(font1);
		backGraphics.setColor(new Color(148, 170, 214));

		backGraphics.drawString("DrawBoard.example", 100+90, 30);

		Font font4 = new Font("Helvetica", Font.BOLD, 11);
		backGraphics.setFont(font4);
		backGraphics.setColor(Color.white);
		backGraphics.drawString("(c)DrawBoard.example and Maple House, All rights reserved.", 90, 41);

		Font font2 = new Font("Helvetica", Font.BOLD, 10);
		backGraphics.setFont(font2);
		backGraphics.setColor(new Color(255, 230, 230));
		backGraphics.drawString("CG, Art, Manga, Anime and more...", 20, 17);
		backGraphics.drawString("http://www.drawboard.example/", 20, 29);
		backGraphics.drawString("Ver.2.64", 20, 41);

		Font font3 = new Font("Helvetica", Font.BOLD, 13);
		backGraphics.setFont(font3);
		backGraphics.setColor(new Color(0, 0, 0));

		backGraphics.drawString("HELP", 406, 35);
	}
}
