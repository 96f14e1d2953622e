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
  Rectangle firstRadio, secondRadio;
  Rectangle joinRect, copyRect;
  int selectedIndex;
  
  public Toolbar(Component component, int height, int width, int color, Color selectionColor, Color page, Color shadow, Image sourceImage) 
  {
    this.handleSize = height;
    this.marginLeft = width;
    this.cornerRadius = color;
    this.sourceImage = sourceImage;
    gradientRect = new Rectangle();
    firstRadio = new Rectangle();
    secondRadio = new Rectangle();
    joinRect = new Rectangle(); 
    copyRect = new Rectangle();
    buffer = component.createImage(handleSize, marginLeft);
    backGraphics = buffer.getGraphics();
    this.fillColor = selectionColor;
    this.highlightColor = page;
    this.shadowColor = shadow;
  } 
  
  public void finalize() 
  {
    backGraphics.dispose();
    buffer.flush();
    sourceImage.flush();       
  }             
  
  // returns the index of the control hit, 5 for elsewhere in the toolbar and -1 outside of it
  public int buttonAt(Point point) 
  {        
    if(bounds.contains(point)) {
      if(gradientRect.contains(point))           
        return 0;
      if(firstRadio.contains(point)) 
        return 1;
      if(secondRadio.contains(point)) 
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
    bounds = new Rectangle(left, top, handleSize, marginLeft);
    gradientRect = new Rectangle(left + handleSize/16, top + 5, (handleSize * 1)/8, 50);
    firstRadio = new Rectangle(left + handleSize/4, top + 5, 15, 10);
    secondRadio = new Rectangle(left + handleSize/4, top + 5 + 20, 15, 10);
    joinRect = new Rectangle(left + handleSize/2, top + marginLeft/8 + 10, (handleSize * 3)/7, 15); 
    copyRect = new Rectangle(left + handleSize/2, top + marginLeft * 2/4 + 5, (handleSize * 3)/7, 15); 
  }
  
  public void refresh() 
  {
    drawFrame(bounds, 0, null);
    drawFrame(gradientRect, 11, null);
    drawTriangle(firstRadio, 0, null);
    drawTriangle(secondRadio, 1, null);       
    drawFrame(joinRect, 0, null); 
    drawFrame(copyRect, 0, null); 
    Font font = new Font("Helvetica", Font.BOLD, 10); 
    backGraphics.setFont(font);
    backGraphics.setColor(Color.black);
    backGraphics.drawString("JOIN", joinRect.x - bounds.x + 2, joinRect.y - bounds.y + joinRect.height - 3);
    backGraphics.drawString("COPY", copyRect.x - bounds.x + 2, copyRect.y - bounds.y + copyRect.height - 3);
    
    for (int i = 0; i < 50; i++) {
        backGraphics.setColor(new Color((int)(5.1 * i), (int)(5.1 * i), (int)(5.1 * i)));
        backGraphics.drawLine(gradientRect.x - bounds.x + 1, gradientRect.y - bounds.y + i + 1, gradientRect.x - bounds.x + gradientRect.width - 2, gradientRect.y - bounds.y + i + 1);
    } 
  }
  
  // this draws a level line into the gradient panel
  public void drawValue(float yDown, Graphics graphics)
  {
   graphics.setColor(Color.white);
   graphics.drawLine(gradientRect.x, gradientRect.y + (50 - (int)(50 * yDown)), gradientRect.x + gradientRect.width, gradientRect.y + (50 - (int)(50 * yDown)));
  }
}
