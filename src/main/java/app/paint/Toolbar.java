/*
 * Draws a toolbar into its own offscreen image and maps pointer positions to its controls.
 * setPosition must run before buttonAt, refresh or drawValue, because it sets the bounds and the
 * control rectangles they read. refresh paints into the offscreen graphics at coordinates relative
 * to the toolbar's origin. drawValue paints at screen coordinates onto whatever graphics it is
 * given.
 */
package app.paint;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;

// A TOOLBAR WITH A GRAY GRADIENT, TWO SMALL CONTROLS AND JOIN AND COPY BUTTONS
public class Toolbar extends BaseWidget
{
  Image sourceImage;
  Rectangle gradientRect;
  Rectangle upButton, downButton;
  Rectangle joinRect, copyRect;
  int selectedIndex;
  
  public Toolbar(Component component, int width, int height, int iconIndex, Color selectionColor, Color page, Color shadow, Image sourceImage) 
  {
    this.width = width;
    this.height = height;
    this.iconIndex = iconIndex;
    this.sourceImage = sourceImage;
    gradientRect = new Rectangle();
    upButton = new Rectangle();
    downButton = new Rectangle();
    joinRect = new Rectangle(); 
    copyRect = new Rectangle();
    // The offscreen image matches the toolbar's size, so refresh shifts every control by the
    // bounds origin when drawing into it.
    buffer = component.createImage(width, height);
    backGraphics = buffer.getGraphics();
    this.fillColor = selectionColor;
    this.highlightColor = page;
    this.shadowColor = shadow;
  } 
  
  /**
   * Frees the offscreen graphics and image and also flushes the source image passed to the
   * constructor.
   */
  public void finalize() 
  {
    backGraphics.dispose();
    buffer.flush();
    sourceImage.flush();       
  }             
  
  // returns the index of the control hit, 5 for elsewhere in the toolbar and -1 outside of it
  public int buttonAt(Point point) 
  {        
    // Rectangles are tested in a fixed order, so if two overlap, the lower index wins.
    if(bounds.contains(point)) {
      if(gradientRect.contains(point))           
        return 0;
      if(upButton.contains(point)) 
        return 1;
      if(downButton.contains(point)) 
        return 2;
      if(joinRect.contains(point)) 
        return 3;
      if(copyRect.contains(point)) 
        return 4;
      return 5;
    }
    return -1;
  }
    
  public void setPosition(int left, int top) 
  {      
    // For width 160, height 80 at (0,0): gradient (10,5,20,50), up (40,5,15,10), down
    // (40,25,15,10), join (80,20,68,15), copy (80,45,68,15).
    bounds = new Rectangle(left, top, width, height);
    gradientRect = new Rectangle(left + width/16, top + 5, (width * 1)/8, 50);
    upButton = new Rectangle(left + width/4, top + 5, 15, 10);
    downButton = new Rectangle(left + width/4, top + 5 + 20, 15, 10);
    joinRect = new Rectangle(left + width/2, top + height/8 + 10, (width * 3)/7, 15); 
    copyRect = new Rectangle(left + width/2, top + height * 2/4 + 5, (width * 3)/7, 15); 
  }
  
  public void refresh() 
  {
    drawFrame(bounds, 0, null);
    drawFrame(gradientRect, 11, null);
    drawTriangle(upButton, 0, null);
    drawTriangle(downButton, 1, null);       
    drawFrame(joinRect, 0, null); 
    drawFrame(copyRect, 0, null); 
    Font font = new Font("Helvetica", Font.BOLD, 10); 
    backGraphics.setFont(font);
    backGraphics.setColor(Color.black);
    backGraphics.drawString("JOIN", joinRect.x - bounds.x + 2, joinRect.y - bounds.y + joinRect.height - 3);
    backGraphics.drawString("COPY", copyRect.x - bounds.x + 2, copyRect.y - bounds.y + copyRect.height - 3);
    
    // The gray level runs from 0 at the top to 249 at i = 49, one line per pixel of the 50-pixel
    // gradient.
    for (int i = 0; i < 50; i++) {
        backGraphics.setColor(new Color((int)(5.1 * i), (int)(5.1 * i), (int)(5.1 * i)));
        backGraphics.drawLine(gradientRect.x - bounds.x + 1, gradientRect.y - bounds.y + i + 1, gradientRect.x - bounds.x + gradientRect.width - 2, gradientRect.y - bounds.y + i + 1);
    } 
  }
  
  // this draws a level line into the gradient panel
  public void drawValue(float yDown, Graphics graphics)
  {
   graphics.setColor(Color.white);
   // yDown 0 draws at the bottom edge (y+50), 1 at the top (y), 0.5 at y+25.
   graphics.drawLine(gradientRect.x, gradientRect.y + (50 - (int)(50 * yDown)), gradientRect.x + gradientRect.width, gradientRect.y + (50 - (int)(50 * yDown)));
  }
}
