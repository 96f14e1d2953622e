package app.paint;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;

/**
 * A thin horizontal bar drawn in the accent colour on a bevelled background,
 * with an active flag and a simple hit test.
 */
public class SliderBar extends BaseWidget {

 	/** Whether this bar is currently active. */
    boolean active;
    
    public SliderBar(Component component, int width, int height, Color lightColor, Color darkColor, Color accentColor) {
		this.handleSize = width;
		this.marginLeft = height;
		bounds = new Rectangle();
		buffer = component.createImage(this.handleSize,this.marginLeft);
		backGraphics = buffer.getGraphics();
		this.fillColor = lightColor;
		this.highlightColor= darkColor;
		this.shadowColor = accentColor;
		expand();
    }
	public void moveTo(int x, int y) {
		bounds = new Rectangle(x,y,handleSize,marginLeft);
    }
	
	/** Returns {@code true} if this bar is active. */
	public boolean isCollapsed() { return active; }
	public void collapse() { active = true; }
	public void expand() { active = false; }
	
	/** Returns 0 if the point is within the bar's bounds, -1 otherwise. */
	public int hitTest(Point check) {
		if (bounds.contains(check))
			return 0;
		else
			return -1;
	}
	public void reset() { 
		drawFrame(bounds, 0, null);
		backGraphics.setColor(shadowColor);
		backGraphics.fillRect(4,5,bounds.width-8,2);
	}
}
