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
		this.width = width;
		this.height = height;
		bounds = new Rectangle();
		backImage = component.createImage(this.width,this.height);
		backGraphics = backImage.getGraphics();
		this.lightColor = lightColor;
		this.darkColor= darkColor;
		this.accentColor = accentColor;
		deactivate();
    }
	public void setBounds(int x, int y) {
		bounds = new Rectangle(x,y,width,height);
    }
	
	/** Returns {@code true} if this bar is active. */
	public boolean isActive() { return active; }
	public void activate() { active = true; }
	public void deactivate() { active = false; }
	
	/** Returns 0 if the point is within the bar's bounds, -1 otherwise. */
	public int hitTest(Point check) {
		if (bounds.contains(check))
			return 0;
		else
			return -1;
	}
	public void drawBar() { 
		drawBevel(bounds, 0, null);
		backGraphics.setColor(accentColor);
		backGraphics.fillRect(4,5,bounds.width-8,2);
	}
}
