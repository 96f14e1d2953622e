/*
 * Draws and hit-tests one row widget whose back buffer is twice its width: the left half holds a
 * card with icon toggles and two text labels, and the right half holds a scaled preview of a
 * PixelBuffer. layout places every hit rectangle in the caller's coordinates and must run before
 * hitTest can match anything, since until then outerBounds is empty and hitTest returns -1.
 * paintStatusOnly turns those rectangles back into buffer coordinates by subtracting bounds. The
 * toggle methods flip the booleans and 0/1 ints that paintStatusOnly reads to pick icons and
 * labels.
 */
package app.paint;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.MemoryImageSource;

public class ToggleBar extends BaseWidget {
    
	Image previewImage;
	int previewWidth, previewHeight;
	Rectangle toggleBox, lockBox, deleteButton, newButton, modeLabel, valueLabel;
	Rectangle headerBar,outerBounds;
	/**
	 * state and mode are used as 0/1 values: the toggles compute 1 - value, and paintStatusOnly
	 * shows ON for state 1 and AND for mode 1.
	 */
	int state, mode, reserved,headerHeight;
	boolean primaryOn, secondaryOn, tertiaryOn;
	Image iconSheet;
	boolean modeEnabled,lockable;
    Rectangle innerBounds;
	float scale;
	boolean visible;
	
	public ToggleBar (Component component,int width, int height, int iconIndex, Color backgroundColor, Color borderColor, Color brightBorderColor, Image iconSheet, PixelBuffer pixelBuffer, boolean modeEnabled, boolean lockable) {
		this.modeEnabled = modeEnabled;
		this.lockable=lockable;
		this.iconIndex = iconIndex;
		this.iconSheet = iconSheet;
		scale = 1.0F;
		innerBounds = new Rectangle ();
		toggleBox = new Rectangle ();
		lockBox = new Rectangle ();
		deleteButton = new Rectangle ();
		newButton= new Rectangle ();
		modeLabel = new Rectangle ();
		valueLabel = new Rectangle ();
		headerBar = new Rectangle ();
		outerBounds = new Rectangle ();
		this.width=width;
		// Set before buildPreview runs below, which subtracts it from the height to size the
		// preview.
		headerHeight=20;
		this.height=height;
		primaryOn= true;
		tertiaryOn= true;
		secondaryOn= true;
		// Twice the width, because the preview is drawn to the right of the widget in the same
		// buffer.
		buffer = component.createImage(this.width*2,this.height);
		backGraphics = buffer.getGraphics();
		this.fillColor = backgroundColor;
		this.highlightColor = borderColor;
		this.shadowColor = brightBorderColor;
		state=0;
		mode=0;
		buildPreview(pixelBuffer, component);
		visible=true;
	}
	
	/**
	 * Restores the constructor's defaults for scale, toggles, state and mode; layout and the
	 * preview image are kept.
	 */
	public void reset () {
		scale = 1.0F;
		primaryOn= true;
		secondaryOn= true;
		tertiaryOn= true;
		state=0;
		mode=0;
	}
	
	public void setMode (int mode) {
		this.mode=mode;
	}
	
	public int getMode () {
		return mode;
	}
	
	protected void finalize () {
		backGraphics.dispose();
		buffer.flush();
		previewImage.flush();
	}
	
	public void releaseIcon () {
		iconSheet.flush();
	}
	
	public void buildPreview (PixelBuffer pixelBuffer, Component component) {
		int desiredWidth=this.width;
		// The preview fills the area under the header less a one-pixel frame; width 100 and height
		// 80 give 98 by 58.
		int desiredHeight= this.height-headerHeight;
		previewWidth=desiredWidth-2;
		previewHeight=desiredHeight-2;
		int imageWidth = pixelBuffer.width;
		int imageHeight = pixelBuffer.height;
		int [] data = new int [previewWidth * previewHeight];
		for (int i=0;i<previewWidth;i++) {
			for (int j=0; j<previewHeight; j++) {
				if ((i * (imageWidth-1)) / previewWidth < imageWidth &&
					(j * (imageHeight-1)) / previewHeight < imageHeight) {
					// Nearest-neighbour sampling: column i maps to i*(imageWidth-1)/previewWidth,
					// so with imageWidth 500 and previewWidth 98, i 49 reads x 249; alpha is
					// forced opaque.
					data [i + j * previewWidth] = 0xFF000000 | (pixelBuffer.getArgb((i * (imageWidth-1)) / previewWidth,(j * (imageHeight-1)) / previewHeight) & 0x00FFFFFF);
				} else {
					data [i + j * previewWidth] = -1;
				}
			}
		}
		previewImage = component.createImage(new MemoryImageSource(previewWidth, previewHeight,data, 0, previewWidth));	
	}
	
	public void paintPreview (Graphics graphics) {
		if (visible) {
			// Drawn both to the given graphics, to the right of bounds, and into the buffer at the
			// matching offset.
			graphics.drawImage(previewImage,bounds.x+bounds.width+1,bounds.y+headerHeight+1,null);
			backGraphics.drawImage(previewImage,bounds.width + 1, headerHeight+1, null);
		}
	}
	
	/**
	 * Order matters because the toggle, lock, delete and new boxes lie inside the body: they
	 * return 0, 6, 1 and 2 before the generic body code 3, which also covers the preview half.
	 * Inside the header only the value label (5) and mode label (4) answer, and anywhere else
	 * gives -1.
	 */
	public int hitTest (Point coord) {
		if (visible) {
			if (outerBounds.contains(coord)) {
				if (toggleBox.contains(coord))
					return 0;
				else if (lockBox.contains(coord) && lockable)
					return 6;
				else if (deleteButton.contains(coord))
					return 1;
				else if (newButton.contains(coord))
					return 2;
				else if (!headerBar.contains(coord))
					return 3;
				else if (valueLabel.contains(coord))
					return 5;
				else if (modeEnabled && modeLabel.contains(coord))
					return 4;
			}
		}
		return -1;
	}
	
	public void triggerToggle () {
		if (primaryOn) {
			primaryOn = false;
		} else {
			primaryOn = true;
		}
	}
	
	public void toggleSecondary () {
		if (secondaryOn) {
			secondaryOn = false;
		} else {
			secondaryOn = true;
		}
	}
	
	public void toggleLock () {
		if (tertiaryOn) {
			tertiaryOn = false;
		} else {
			tertiaryOn = true;
		}
	}
	
	public boolean isPrimaryOn () {
		return primaryOn;
	}
	
	public boolean isTertiaryOn () {
		return tertiaryOn;
	}
	
	public void toggleMode () {
		mode=1-mode;
	}
	
	public void triggerStateToggle () {
		state=1-state;
	}
	
	public int getState () {
		return state;
	}
	
	/**
	 * Rectangles are absolute, and the controls sit an eighth of the width and of the below-header
	 * height in; column 10, row 40, width 100 and height 80 put the toggle box at (25, 70). A row
	 * of -1 hides the widget, so hitTest and paintPreview do nothing.
	 */
	public void layout (int column, int row) {
		int h= this.height-headerHeight; 
		bounds = new Rectangle(column, row, width, height );
		innerBounds = new Rectangle(column + width/8, headerHeight+ row + h/8, width*3/4, height*3/4 );
		toggleBox = new Rectangle(column + width/8+3, headerHeight+ row + h/8+3, 15, 15 );
		lockBox = new Rectangle (column + width/8+3, headerHeight+ row + h/8+18,15,15);
		deleteButton = new Rectangle(column + width/8+4+14, headerHeight+ row + h/8+3, 15, 15 );
		newButton = new Rectangle(column + width/8+4+14, headerHeight+ row + h/8+3+15, 15, 15 );
		headerBar = new Rectangle (column,row,width*2,headerHeight);
		modeLabel = new Rectangle (column+5,row+3,54,15);
		valueLabel = new Rectangle (column+width+15,row+3,25,15);
		outerBounds = new Rectangle (column,row,width*2,height);
		if (row == -1)
			visible=false;
		else
			visible=true;
	}
	
	/**
	 * depressed 0 draws the frame in style 0 and any other value in style 1; label positions
	 * subtract bounds.x and bounds.y because the buffer is local to the widget.
	 */
	public void paintStatusOnly (int depressed) {
		if (depressed == 0) {
			drawFrame(bounds, 0,null);
		} else {
			drawFrame(bounds, 1,null);
		}
		drawFrame(headerBar,0,null);
		if (modeEnabled) {
			drawFrame(modeLabel,0,null);}
		drawFrame(valueLabel,0,null);
		Font originalFont = new Font("Helvetica",Font.PLAIN,12);
		backGraphics.setFont(originalFont);
		backGraphics.setColor(Color.black);
		String flagLabel="NORMAL";
		if (mode==1) {
			flagLabel="AND";
		}
		if (modeEnabled) {
			backGraphics.drawString(flagLabel,modeLabel.x-bounds.x+2,modeLabel.y-bounds.y+modeLabel.height-3 );
		}
		String stateLabel="OFF";
		if (state==1) {
			stateLabel="ON";
		}
		backGraphics.drawString(stateLabel,valueLabel.x-bounds.x+1,valueLabel.y-bounds.y+valueLabel.height-3 );
		int [] xPoints = new int[4];
		int [] yPoints = new int[4];
		int h= this.height-headerHeight; 
		backGraphics.setColor(Color.white);
		// A card shape spanning an eighth to seven eighths of the width below the header, with its
		// top shifted 2 pixels right and its bottom 2 pixels left.
		xPoints[0]=width/8+2; xPoints[1]=width*7/8+2; xPoints[2]=width*7/8-2; xPoints[3]=width/8-2;
		yPoints[0]=headerHeight+h/8; yPoints[1]=headerHeight+h/8; yPoints[2]=headerHeight+h*7/8; yPoints[3]=headerHeight+h*7/8;
		backGraphics.fillPolygon(xPoints,yPoints,4);
		backGraphics.setColor(Color.black);
		backGraphics.drawPolygon(xPoints,yPoints,4);
		// The icon sheet has one 30-pixel cell per iconIndex; this draws the cell's columns 17 to
		// 30 at full height on every call, while the 15 by 15 top-left quarter appears only when
		// primaryOn and the bottom-left quarter only when tertiaryOn on a lockable bar.
		backGraphics.drawImage(iconSheet,xPoints[0]+17,yPoints[0]+3,xPoints[0]+30*1,yPoints[0]+30*1+3,30*iconIndex+17,0,30+30*iconIndex,0+30,null);
		if (primaryOn) {
			backGraphics.drawImage(iconSheet, xPoints[0]+30*0/2, yPoints[0]+3, xPoints[0]+30*1/2, yPoints[0]+30*1/2+3, 30*iconIndex, 0, 15+30*iconIndex, 0+15, null);
		}
		if (tertiaryOn && lockable) {
			backGraphics.drawImage(iconSheet, xPoints[0]+30*0/2, yPoints[0]+30*1/2+3, xPoints[0]+30*1/2, yPoints[0]+30*2/2+3, 30*iconIndex, 0+15, 15+30*iconIndex, 0+30, null);
		}
		backGraphics.setColor(Color.black);
		// One-pixel frame around the preview at the left edge of the buffer's right half.
		backGraphics.drawRect(bounds.width,headerHeight,previewWidth+1,previewHeight+1);
		backGraphics.drawImage(previewImage,bounds.width + 1, headerHeight+1, null);
	}
	
	/**
	 * logScale 10 gives 0.8 and -5 gives 1.1.
	 */
	public void setScale (int logScale) {
		scale = (float)(1 - (float) logScale * 0.02);
	}
	
}
