package app.paint;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.image.PixelGrabber;

/**
 * Builds a brush mask for a given width, height and angle and derives
 * several per-pixel bitmaps from it:
 * <ul>
 *   <li>{@code mask} – binary shape (255 inside, 0 outside)</li>
 *   <li>{@code backup} – cleared to 0, then read and written by callers</li>
 *   <li>{@code kernel} – Gaussian falloff from the centre</li>
 *   <li>{@code dither} – stepped values (0, 64, 128, 255) around the ellipse rim</li>
 * </ul>
 * Sizes, angles and opacities are kept per index slot (0–14).
 */
public class GlyphMask { 


	// Rendering surface used to draw the mask shape before pixel-grabbing.
	Image image;         // offscreen image the shape is drawn into
	Graphics graphics;   // graphics context on that image
	PixelCanvas owner;   // supplies the rotated outline points

	// Brush size and angle parameters stored per index slot (0–14).
	// All arrays are sized for 15 slots.
	int width;
	int widths[];
	int height;
	int heights[];
	int blendMode;
	int level;
	int airBrush;

	// Angle per index slot.
	int angles[];
	int index;

	// Bitmaps produced by setBrush().
	int mask[];
	int kernel[];
	int backup[];
	int dither[];

	int layerAlphas[];
	int layerSizes[];
	int spread2;
	ArgbColor tint;      // current colour
	int opacities[];     // opacity per index slot
	int fillMode;

	int pass;
	boolean dirty = false;
	boolean ready;
	int jitter;
	int cellSize;
	int borderWidth;
	int lastX;
	int lastY;
	int density;
	int savedIndex; // saved index into arrays

	// Pointer and stroke state of the canvas gestures.
	int curX;
	int curY;
	int startX;
	int startY;
	int pointCount;
	int pending;
	boolean pressed;
	boolean leftButton;
	int anchorXs[] = new int[4];
	int anchorYs[] = new int[4];

	// Region saved and restored around PixelCanvas.drawRectangle.
	int regionLeft;
	int regionTop;
	int regionRight;
	int regionBottom;
        
	

	/**
	 * setApplet must run before setBrush, because image and graphics are created only there. Slot
	 * 0 starts as a 1x1 brush and slots 1 to 14 as 12x12. All slots start at angle 0 and opacity
	 * 255, and width and height start at 1 to match slot 0.
	 */
	public GlyphMask(PixelCanvas pixelCanvas) {
		owner = pixelCanvas;
		lastX = 0;
		lastY = 0;
		angles = new int[15];
		opacities = new int[15];
		density = 100;
		index = 0;
		tint = new ArgbColor(0,0,0,255);
		widths = new int[15];
		heights = new int[15];
		widths[0] = 1;
		heights[0] = 1;
		angles[0] = 0;
		opacities[0] = 255;
		for (int i = 1; i < 15; i++) {
			widths[i] = 12;
			heights[i] = 12;
			angles[i] = 0;
			opacities[i] = 255;
		}
		width = 1;
		height = 1;
		fillMode = 0;
		layerAlphas = new int[4];
		layerSizes = new int[4];
		blendMode = 0;
		level = 0;
	}

	public void setBlendMode(int mode) { blendMode = mode; }
	public void setAirBrush(int airBrush){
		this.airBrush = airBrush;
	}
	public void setModeFlag(int level){
		this.level = level;
	}
	public int getLevel(){
		return level;
	}
	public int getBlendMode(){
		return blendMode;
	}
	public int getAirBrush(){
		return airBrush;
	}
    protected void finalize() { // destroys the image
		image.flush();
		graphics.dispose();
		owner = null;
	}
	public int widthAtIndex(){
		return widths[index];
	}
	public int heightAtIndex(){
		return heights[index];
	} 
	public int getWidth(){
		return width;
	}
	public int angleAtIndex(){
		return angles[index];
	}
	public int opacityAtIndex(){
		return opacities[index];
	}
	public int getHeight(){
		return height;
	}
	public void setIndex(int x){ 

		index =  x;
	}
	public void storeBrushType(){ 
		savedIndex = index;
	}
	public void restoreBrushType(){ 
		index = savedIndex;
	}
	public int getIndex(){ 
		return index;
	}
	/**
	 * The mask image is fixed at 100x100, so setBrush draws and grabs only within that area.
	 */
	public void setApplet(Component comp) {
		// creates default mask image and Graphics object used to create mask pixels
		image = comp.createImage(100,100);
		graphics = image.getGraphics();
		setBrush(widths[index],heights[index],0);
	}


	/**
	 * Stores w, h and orient in the current slot. It then sets width and height to the bounding
	 * box of the rotated ellipse and rebuilds all four bitmaps at that size.
	 */
	public void setBrush(int w, int h, int orient) {
        

		double dw;			// requested width
		double dh;			// requested height
		int pixel;			// the pixel to compute mask value for
		double px, py;
		double dPixelX, dPixelY; // loop counters
		double dPixelX1;
		double dPixelY1;
		double fAngle;
		double cosineTheta;		// cosine of angle
		double sineTheta;		// sine of angle
		double z1;              // ellipse tests for the dither levels
		double z2;
		double z3;
		double zc;


		// if passed angle is 0 - just use w and h, else compute true br size
		angles[index] = orient;
		dw = w;
		dh = h;
		widths[index] = w;
		heights[index] = h;

		// orient is in degrees; dividing by 180 and multiplying by PI gives radians.
		fAngle = (double)orient/(double)180;  // ratio of actual angle to 180 degrees
		cosineTheta = Math.cos(Math.PI * fAngle);
		sineTheta = Math.sin(Math.PI * fAngle);
		// At angle 0 the requested size is used directly, so no truncation error is added.
		// Example: w=10, h=4, orient=90 gives width sqrt(100-84)=4 and height 10. At orient=45
		// both come to sqrt(58), truncated to 7.
		if (orient == 0) {
			width = w;
			height = h;
		} else {
			width = (int) Math.sqrt(dw*dw + (dh*dh - dw*dw)*sineTheta*sineTheta);    // true glyph width
			height = (int) Math.sqrt(dw*dw + (dh*dh - dw*dw)*cosineTheta*cosineTheta);   // true glyph height
		}
		// All four arrays are reallocated on every call, so backup values from the previous brush
		// are lost.
		mask = new int [width * height];  // mask cells
		backup = new int [width * height];  // mask cells
		kernel = new int [width * height];  // mask cells
		dither = new int [width * height];  // mask cells

		// draw the shape into the image and transfer it to the pixel array
		graphics.setColor(Color.black);   // black background
		// The image is reused between calls, so the old shape is cleared to black first.
		graphics.fillRect(0,0,width,height);
		graphics.setColor(Color.white);   // white foreground
		// With no angle, brushes no larger than 2x2 are filled as a full rectangle and larger ones
		// as the inscribed oval.
		if (orient == 0) 								// no angle specified
			if (width <= 2 && height <= 2)
				graphics.fillRect(0,0,width,height);  	  // small - fill the whole mask
			else
				graphics.fillOval(0,0,width,height);
		else  {   		                           // oval with angle specified
        	Point[] arcPoints = new Point[91];
            int[] destX = new int[91];
            int[] destY = new int[91];
            int dataPoints;
            
            // Brushes of at least 5x5 get a 90-segment outline and smaller ones 8. The point
            // arrays hold 91 entries, enough for dataPoints+1 points.
            if (w >= 5 && h >= 5)
            	dataPoints = 90;
            else
            	dataPoints = 8;
            int n, n2;
            int y2;
            n2 = w/2;
            y2 = h/2;
            // Integer halving turns a 1-pixel side into 0, so it is raised to 1 to keep the
            // outline non-empty.
            if (w == 1) n2 = 1;
            if (h == 1) y2 = 1;
		    arcPoints = owner.computeArcPoints(n2, y2, orient, dataPoints);
            for (n=0; n < (dataPoints+1); n++){
            	n2 = arcPoints[n].x;
            	y2 = arcPoints[n].y;
				// Outline points are relative to the centre; they are shifted by half the bounding
				// box into image coordinates.
				destX[n] = n2 + width/2;
				destY[n] = y2 + height/2;
            }
            graphics.fillPolygon(destX, destY, dataPoints+1);
		}
        
		PixelGrabber pixelGrabber = new PixelGrabber(image,0,0,width,height,mask,0,width);
		try {
			pixelGrabber.grabPixels();
		} catch (InterruptedException ex) {    }

		int shade;

		double R, T;

		// half axes of the requested ellipse
		R = dw/2;
		T = dh/2;

		// normalize the mask to 0 or 255
		for (pixel = 0; pixel < width*height; pixel++) {
			// The grabber stores packed ARGB ints, and only the low (blue) byte is kept. Since the
			// shape is white on black, the threshold at 128 snaps antialiased edge pixels to 0 or
			// 255.
			shade = mask[pixel] & 0xFF; // convert to unsigned  
			if (shade > 128) mask[pixel] = 255; else mask[pixel] = 0;
		}
		for (dPixelX = 0; dPixelX < width; dPixelX++)
		for (dPixelY = 0; dPixelY < height; dPixelY++){
			backup[(int)dPixelX + (int)dPixelY*width] = 0;
			// Pixel centre relative to the box centre. For width 4, px runs -1.5, -0.5, 0.5, 1.5.
			px = dPixelX - width/2 + 0.5;
			py = dPixelY - height/2 + 0.5;
			// Rotates the pixel into the ellipse's own axes, so the tests below use unrotated half
			// axes R and T.
			dPixelX1 = (px*cosineTheta + py*sineTheta); // pixel position rotated back by the angle
			dPixelY1 = (-px*sineTheta + py*cosineTheta);

			//  kernel value = Gaussian falloff
			if (width < 4 && height < 4) {
				if (width == 1 && height == 1)
					kernel[(int)dPixelX + (int)dPixelY*width] = 255;
				else
				{

					kernel[(int)dPixelX + (int)dPixelY*width] = 255;
					kernel[(int)dPixelX + (int)dPixelY*width] -= ((int)dPixelX1 == 1 || (int)dPixelY1 == 1 || (int)dPixelX1 == -1 || (int)dPixelY1 == -1) ? 128 : 0;
				}
			} else if (width < 4)
				kernel[(int)dPixelX + (int)dPixelY*width] = (int)(255*Math.exp(-dPixelY1*dPixelY1/((dh*dh)/12)));
			else if (height < 4)
				kernel[(int)dPixelX + (int)dPixelY*width] = (int)(255*Math.exp(-dPixelX1*dPixelX1/((dw*dw)/12)));
			else
				kernel[(int)dPixelX + (int)dPixelY*width] = (int)(255*Math.exp(-dPixelX1*dPixelX1/((dw*dw)/12))*Math.exp(-dPixelY1*dPixelY1/((dh*dh)/12)));
			//  ellipse should go from 0 to one around point R,T
			if (R > 2)
				z1 = (dPixelX1*dPixelX1)/((R-2)*(R-2));
			else if (R>1)
				z1 = (dPixelX1*dPixelX1)/((R-1)*(R-1));
			else
				z1 = ((dPixelX1)*(dPixelX1))/(R*R);
			if (T > 2)
				z1 += (dPixelY1*dPixelY1)/((T-2)*(T-2));
			else if (T>1)
				z1 += (dPixelY1*dPixelY1)/((T-1)*(T-1));
			else
				z1 += ((dPixelY1)*(dPixelY1))/(T*T);
			if (R > 2)
				z2 = 0 +(dPixelX1*dPixelX1)/((R-0.5)*(R-0.5));
			else if (R > 1)
				z2 = 0 + (dPixelX1*dPixelX1)/((R-0.5)*(R-0.5));
			else
				z2 = 0 +((dPixelX1*dPixelX1)/(R*R)) ;

			if (T > 2)
				z2 += (dPixelY1*dPixelY1)/((T-0.5)*(T-0.5));
			else if (T > 1)
				z2 += (dPixelY1*dPixelY1)/((T-0.5)*(T-0.5));
			else
				z2 += (dPixelY1*dPixelY1)/(T*T);
			// are we exterior to a ellipse 1 pixel out from rotated ellipse?
			z3 = ((dPixelX1)*(dPixelX1))/((R+1)*(R+1));
			z3 += ((dPixelY1)*(dPixelY1))/((T+1)*(T+1));

			// Dither levels by ring: 255 in the core, 128 between the z1 and z2 ellipses, 64
			// between z2 and z3, and 0 outside. A 1x1 brush is always 255.
			if (width == 1 && height == 1)
				zc = 255;
			else if (z2 > 1 && z3 < 1)
				zc = 64;
			else if (z1 > 1 && z2 < 1)
				zc = 128;
			else if (z2 < 1)
				zc = 255;
			else
				zc = 0;
			dither[(int)dPixelX + (int)dPixelY*width] = (int)zc;
       	} // for 
 
	}


	/**
	 * The alpha also becomes the current slot's stored opacity.
	 */
	public void setColor(int r, int g, int b, int a) {
		opacities[index] = a;
		tint = new ArgbColor(r, g, b, a);
	}
	/**
	 * Reapplies the current slot's stored opacity to the tint, e.g. after the index changes.
	 */
	public void applyBrushDefaults() {
		tint.setAlpha(opacities[index]);
	}

	public void setDensity(int x){
		density = x;
	}

	public void setRgb(int r, int g, int b) {
		tint.setRgb(r, g, b);
	}
	/**
	 * Only the upper bounds are checked: x and y must be non-negative, and coordinates at or past
	 * width or height read as 0.
	 */
	public int maskAt(int x, int y) {
		if ( x < width && y < height)
  		return mask[x + y*width];
		else    return 0;
	}
	public int kernelAt(int x, int y) {
		if ( x < width && y < height)
		return kernel[x + y*width];
		else    return 0;
	}
	public int ditherAt(int x, int y) {
		if ( x < width && y < height)
		return dither[x + y*width];
		else    return 0;
	}
	/**
	 * No bounds check; setBrush clears this bitmap to 0.
	 */
	public void setBackupAt(int x, int y, int value) {
		backup[x + y*width] = value;
	}    
	public int getBackupAt(int x, int y) {
		return backup[x + y*width];
	}
}
