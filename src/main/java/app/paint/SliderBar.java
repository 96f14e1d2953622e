package app.paint;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;

/**
 * A thin horizontal bar drawn in the accent colour on a bevelled background,
 * with a collapsed flag and a simple hit test.
 */
public class SliderBar extends BaseWidget {

 	/** Whether this bar is currently collapsed. */
    boolean collapsed;
    
    /**
     * bounds starts as an empty rectangle, so hitTest returns -1 until moveTo is called.
     */
    public SliderBar(Component component, int width, int height, Color fillColor, Color highlightColor, Color shadowColor) {
		this.width = width;
		this.height = height;
		bounds = new Rectangle();
		buffer = component.createImage(this.width,this.height);
		backGraphics = buffer.getGraphics();
		this.fillColor = fillColor;
		this.highlightColor= highlightColor;
		this.shadowColor = shadowColor;
		expand();
    }
	public void moveTo(int x, int y) {
		bounds = new Rectangle(x,y,width,height);
    }
	
	/** Returns {@code true} if this bar is collapsed. */
	public boolean isCollapsed() { return collapsed; }
	public void collapse() { collapsed = true; }
	public void expand() { collapsed = false; }
	
	/** Returns 0 if the point is within the bar's bounds, -1 otherwise. */
	public int hitTest(Point check) {
		if (bounds.contains(check))
			return 0;
		else
			return -1;
	}
	/**
	 * Redraws the frame into the buffer plus a 2-pixel shadow line inset 4 from each side and 5
	 * from the top.
	 */
	public void reset() { 
		drawFrame(bounds, 0, null);
		backGraphics.setColor(shadowColor);
		backGraphics.fillRect(4,5,bounds.width-8,2);
	}
}
