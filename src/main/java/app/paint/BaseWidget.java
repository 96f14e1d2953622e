/*
 * Draws widget chrome into an offscreen image whose top-left stands for the point bounds.x,
 * bounds.y, then copies that image to the screen at that point. drawFrame and drawTriangle take
 * rectangles in the same coordinates as bounds and subtract its origin, so they draw in
 * buffer-local space, using backGraphics when given null. The buffer, its graphics, bounds and the
 * colors must be set before drawing, as nothing here creates them.
 */
package app.paint;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;

/* base class for widgets painted into an offscreen buffer
*/
public class BaseWidget
{
   Rectangle bounds;
   Image buffer;
   Graphics backGraphics;

   Color fillColor;
   Color highlightColor;
   Color shadowColor;

   int width, height;
   int marginX, marginY, gap;
   int iconIndex;

   /**
    * Releases the offscreen graphics and image when the widget is collected, so both must be
    * non-null by then.
    */
   protected void finalize()
   {
	   backGraphics.dispose();
	   buffer.flush();
   }

   /* paint the buffer */
   public void paint(Graphics g)
   {
	   g.drawImage(buffer, bounds.x, bounds.y, null);
   }

   /* draw a 3D frame; dir 0/10 is raised, 1/11 is sunken,
      values below 10 also fill the inside */
   public void drawFrame(Rectangle r, int dir, Graphics g)
   {
      /* fall back to the offscreen graphics */
      if(g==null)
         g = backGraphics;

      // Raised frames get the light color on top and left, sunken ones the dark color; any other
      // dir keeps the current color.
      if(dir == 0 || dir == 10)
         g.setColor(highlightColor);
      else if(dir == 1 || dir == 11)
         g.setColor(shadowColor);

	  /* top */
	  g.drawLine(r.x - bounds.x,
		             r.y - bounds.y,
                  r.x - bounds.x + r.width - 1,
                  r.y - bounds.y);

      /* left */
      g.drawLine(r.x - bounds.x,
                  r.y - bounds.y,
                  r.x - bounds.x,
                  r.y - bounds.y + r.height - 1);

	  // The colors swap for the bottom and right edges, which gives the 3D look.
	  if(dir == 0 || dir == 10)
         g.setColor(shadowColor);
      else if(dir == 1 || dir == 11)
         g.setColor(highlightColor);

      /* bottom */
      g.drawLine(r.x - bounds.x,
                  r.y - bounds.y + r.height - 1,
                  r.x - bounds.x + r.width - 1,
                  r.y - bounds.y + r.height - 1);

      /* right */
		g.drawLine(r.x - bounds.x + r.width - 1,
                  r.y - bounds.y + r.height - 1,
                  r.x - bounds.x + r.width - 1,
                  r.y - bounds.y);

      // The fill is inset one pixel so the border lines stay visible, e.g. a 10x10 rect fills 8x8;
      // dir 0 fills with fillColor and any other value below 10 with shadowColor.
      if (dir < 10)
      {
         if(dir == 0)
		      g.setColor(fillColor);
	      else
            g.setColor(shadowColor);
		   g.fillRect(r.x - bounds.x + 1,
			               r.y - bounds.y + 1,
			               r.width - 2,
			               r.height - 2);
	   }
   }

   /* draws a rotated triangle (arrow) within the specified rect */
   public void drawTriangle(Rectangle r, int dir, Graphics g)
   {
      /* fall back to the offscreen graphics */
      if(g==null)
         g = backGraphics;
	   int[] xpoints = new int[3];
	   int[] ypoints = new int[3];

	   /* first corner */
      xpoints[0] = r.x - bounds.x;
      // All three points start at the buffer-local top-left, and the switch moves them apart.
      ypoints[0] = r.y - bounds.y;

      /* second corner */
      xpoints[1] = r.x - bounds.x;
      ypoints[1] = r.y - bounds.y;

	   /* tip */
      xpoints[2] = r.x - bounds.x;
      ypoints[2] = r.y - bounds.y;
	   // dir 0 points up, 1 down, 2 right and 3 left; for a 10-wide rect pointing up, the tip sits
	   // 5 pixels from the left; any other dir leaves a single point.
	   switch(dir)
	   {
		   case 0:
			   ypoints[0] += r.height;
			   xpoints[1] += r.width;
            ypoints[1] += r.height;
			   xpoints[2] += r.width / 2;
			   break;
		   case 1:
			   xpoints[1] += r.width;
               xpoints[2] += r.width / 2;
               ypoints[2] += r.height;
			   break;
		   case 2:
			   ypoints[1] += r.height;
               xpoints[2] += r.width;
               ypoints[2] += r.height / 2;
			   break;
		   case 3:
			   xpoints[0] += r.width;
			   xpoints[1] += r.width;
			   ypoints[1] += r.height;
               ypoints[2] += r.height / 2;
			   break;
       }

       g.setColor(Color.black);
	   /* fill triangle */
       g.fillPolygon(xpoints, ypoints, 3);
   }
}
