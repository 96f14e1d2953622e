/*
 * Draws a small control panel with three buttons, a horizontal track and a thumb into offscreen
 * images. layout must run first, because it creates every rectangle that the hit tests and drawing
 * use. setPressed paints the fixed parts into staticBuffer. Each draw method then copies
 * staticBuffer into buffer, adds a track segment, the thumb marker line and a label, and finally
 * calls paint. dragThumb sets value, and value places the marker line.
 */
package app.paint;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;

public class ToolPanel extends BaseWidget { 

 
	public ToolPanel(Component component, int width, int height, Color fillColor, Color highlightColor, Color shadowColor) {
		this.width = width;
		this.height = height;
		buttonWidth = 15;
		buttonHeight = 7;
		value = 5;
		buffer = component.createImage(this.width,this.height);
		backGraphics = buffer.getGraphics();
		staticBuffer = component.createImage(this.width,this.height);
		bufferGraphics = staticBuffer.getGraphics();
		this.fillColor = fillColor;
		this.highlightColor = highlightColor;
		this.shadowColor = shadowColor;
	}
	/**
	 * Tests the first, second and third buttons and then the thumb, in that order, so the first
	 * match wins. A point outside bounds returns -1 without any further tests.
	 */
	public int hitTestButton(Point check) { 
		// returns index of button hit (3 for the thumb), or -1 if none
		int retVal = -1;  // 0 - button 1, 1 - button 2
		if (bounds.contains(check)) {
			if (firstButton.contains(check)) {   

				retVal = 0;
			}
			else if (secondButton.contains(check)) {

				retVal = 1;
			}
			else if (thirdButton.contains(check)) {

				retVal = 2;
			}
			else if (thumb.contains(check)) {

				dragThumb(check);
				retVal = 3;	
			}

		}
		return retVal;
	}
	public void dragThumb(Point check) {
		// Only points within the thumb's vertical span change value. With height 17 and dy =
		// check.y - thumb.y, dy 0 gives 17/4+1 = 5, dy 9 gives 2+1 = 3 and dy 17 gives 1, so the
		// top is 5 and the bottom is 1.
		if ((check.y - thumb.y) >= 0 && (check.y - thumb.y) <= thumb.height) 
			value = (thumb.height - check.y + thumb.y)/4 + 1;

	}
	public int getValue() { 
		return value; 
	}
	public void layout(int left, int top){
		// All rectangles are in window coordinates. The buttons sit 5 px apart at left+5, left+25
		// and left+45, each buttonHeight+10 tall. The track runs below them across width-10.
		bounds = new Rectangle (left, top, width, height);
		firstButton = new Rectangle (left+5, top+5, buttonWidth, buttonHeight+10);
		secondButton = new Rectangle (left+5+buttonWidth+5, top+5, buttonWidth, buttonHeight+10);
		thirdButton = new Rectangle (left+5+2*buttonWidth+5+5, top+5, buttonWidth, buttonHeight+10);
		track = new Rectangle (left+5, (top+5+10+buttonHeight+2), width-5-5, 7);
		thumb = new Rectangle (left+65, top+5, 10, 17);
	}
	public void drawTrack(Graphics g, int currentStatePos, int states) { 

        // The track is split into states+1 equal segments, and the segment at currentStatePos is
        // drawn, at least 5 px wide. For example, width 90, states 2 and position 1 give a 30 px
        // segment starting at track.x+31. A states value of 0 is treated as 1.
        if (states == 0)states = 1;
		drawFrame(new Rectangle(track.x + 1 + currentStatePos*track.width/(states + 1), track.y + 1, 
			                    track.width / (states + 1) < 5 ? 5 : track.width / (states + 1), track.height-1), 0, backGraphics);
	}
	public void drawLabel(String label) {
		backGraphics.setColor(Color.white);
		// The marker sits (5-value)*4 px below the thumb top, so value 5 puts it at the top and
		// value 1 puts it 16 px down. The bounds offset converts window coordinates to buffer
		// coordinates.
		backGraphics.drawLine(thumb.x - bounds.x,(thumb.y - bounds.y + (5-value)*4),thumb.x - bounds.x + 10,
			                  (thumb.y - bounds.y + (5-value)*4));
		Font font = new Font("Helvetica",Font.PLAIN,12); 
		backGraphics.setFont(font);
		backGraphics.setColor(Color.black);
		backGraphics.drawString(label, 80, 18);	
	}
	public void drawButtons(Graphics g, String label) {
		// Copying the static image first erases the marker, track segment and label left by the
		// previous draw.
		backGraphics.drawImage(staticBuffer,0,0,null);
		drawLabel(label);
		paint(g);
	}

	public void drawWithLabel(Graphics g, int currentStatePos, int states, int currentThumb, String label) { 
		if (states == 0) states = 1;
		backGraphics.drawImage(staticBuffer,0,0,null);
		drawTrack(backGraphics, currentStatePos, states);
		drawLabel(label);
		paint(g);
	}
	public void drawProgress(Graphics g, int currentStatePos, int states, int currentThumb, int currentOption, int mode, String label) {
		// draw control panel with proper parameters and paint
		if (states == 0) states = 1;
		backGraphics.drawImage(staticBuffer,0,0,null);
		drawTrack(backGraphics, currentStatePos, states);
		drawLabel(label);
		paint(g);
	}

	/**
	 * Rebuilds the static image. The button whose index equals hit is drawn with style 1, so hit
	 * values of 3 or -1 leave every button unpressed.
	 */
	public void setPressed(int hit) { 

		int i;
		// place grey fill in box
		drawFrame(bounds, 0, bufferGraphics);						// fill
		if (hit == 0)
			drawFrame(firstButton, 1, bufferGraphics);
		else 
			drawFrame(firstButton, 0, bufferGraphics);					// button 1
		if (hit == 1)
			drawFrame(secondButton, 1, bufferGraphics);
		else
			drawFrame(secondButton, 0, bufferGraphics);					// button 2
		if (hit == 2)
			drawFrame(thirdButton, 1, bufferGraphics);
		else
			drawFrame(thirdButton, 0, bufferGraphics);					// button 3
		// render track
		drawFrame(new Rectangle(track.x, track.y, track.width+2, track.height+2), 1, bufferGraphics);			// track

		bufferGraphics.setColor(Color.black);
		bufferGraphics.drawLine(track.x - bounds.x, track.y - bounds.y, track.x - bounds.x, track.y + track.height - bounds.y);
		bufferGraphics.drawLine(track.x+track.width - bounds.x, track.y - bounds.y, track.x+track.width - bounds.x, 
			                    track.y + track.height - bounds.y);
		bufferGraphics.drawLine(track.x - bounds.x, track.y + track.height/2 - bounds.y, track.x + track.width - bounds.x, 
			                    track.y + track.height/2 - bounds.y);

		// render thumb
		drawFrame(thumb, 1, bufferGraphics);		
		// Draws sixteen shaded lines down the thumb, running from black to grey 150.
		for (i=0; i<=15; i++) {
			bufferGraphics.setColor(new Color(10*i, 10*i, 10*i));				// horizontal lines in thumb
			bufferGraphics.drawLine(thumb.x - bounds.x + 1, thumb.y - bounds.y + 1 + i, 
				                    thumb.x - bounds.x + thumb.width - 2, thumb.y - bounds.y + 1 + i);			
		} 

		// The icon rectangles are inset inside their buttons: two half-width triangles on the
		// first button, one triangle on the third and two black 3 px bars on the second.
		Rectangle thirdEye = new Rectangle(thirdButton.x+2, thirdButton.y+3, thirdButton.width-4, thirdButton.height-6);
		Rectangle secondEye = new Rectangle(secondButton.x+2, secondButton.y+3, secondButton.width-4, secondButton.height-6);
		drawTriangle (new Rectangle(firstButton.x+2, firstButton.y+2, (firstButton.width-4)/2, firstButton.height-4), 3, bufferGraphics);
		drawTriangle (new Rectangle(firstButton.x+2+(firstButton.width-4)/2, firstButton.y+2, (firstButton.width-4)/2, firstButton.height-4), 3, bufferGraphics);
		drawTriangle (thirdEye, 2, bufferGraphics);
   		bufferGraphics.setColor(Color.black);
   		bufferGraphics.fillRect(secondEye.x-bounds.x, secondEye.y-bounds.y, 3, secondEye.height);
    	bufferGraphics.fillRect(secondEye.x+5-bounds.x, secondEye.y-bounds.y, 3, secondEye.height);

	}
 	/**
 	 * Starts at 5. When set by dragThumb it stays between 1 and 5.
 	 */
 	int value;
    int buttonWidth;
    int buttonHeight;
    Rectangle firstButton;
    Rectangle secondButton;
    Rectangle thirdButton;
    Rectangle thumb;
    Rectangle track;

    /**
     * Holds the fixed frame painted by setPressed. bufferGraphics draws into it.
     */
    Image staticBuffer;
    Graphics bufferGraphics;
}
