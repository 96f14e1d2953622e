/*
 * Holds a grid of color swatches whose rows and columns are derived from the widget size and a
 * swatch size fixed at construction. layoutGrid places each swatch in absolute coordinates,
 * hitTest maps a click to a swatch index, and setHighlight repaints every swatch into the back
 * buffer with a different frame around the selected one. Callers fill swatches with setSwatch and
 * read them back per channel.
 */
package app.paint;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;

public class SwatchGrid extends BaseWidget {

    ArgbColor[] swatches;
    Rectangle[] swatchBounds;
    int      count;
    int      columns, rows, swatchSize;

    public SwatchGrid(Component c, int w, int h, int sW, Color fillColor, Color highlightColor, Color shadowColor) {
        int i;
        width = w;
        height = h;
        swatchSize = sW;
        marginX = 10;
        marginY = 10;
        gap = 1;
        // Integer division drops any leftover space. For example, width 110 with swatch size 9 and
        // gap 1 gives (110 - 10) / 10 = 10 columns.
        columns = (width - marginX)/(swatchSize + gap);
        rows = (height - marginY)/(swatchSize + gap);
        count = columns * rows;   
        swatches = new ArgbColor[count];
        swatchBounds = new Rectangle[count];
        for (i = 0; i < count; i++) {
            // Every swatch starts with all four components at 0.
            swatches[i] = new ArgbColor(0, 0, 0, 0);
        }
        buffer = c.createImage(width, height);
        backGraphics = buffer.getGraphics(); 
        this.fillColor = fillColor;
        this.highlightColor = highlightColor;
        this.shadowColor = shadowColor;
    }

/*
 * Function: hitTest
 * Returns number of clicked color swatch if hit.
 */ 
    public int hitTest(Point p) {
        int index = -1;
        if (bounds.contains(p)) {
            // Returns the first swatch containing the point, or -1 if the point is outside bounds
            // or falls in a gap.
            for (int i = 0; i < count; i++) {
                if (swatchBounds[i].contains(p)) {
                    index = i;
                    break;
                }
            }
        }
        return index;
    }
        
   /**
    * Must be called before hitTest or setHighlight. swatchBounds stays null until then.
    */
   public void layoutGrid(int x, int y) {
        int i, j;
        bounds = new Rectangle(x, y, width, height);
        for (i = 0; i < columns; i++) {
            for (j = 0; j < rows; j++) {
                // Indices are row-major. Column 2, row 1 with swatch size 9 sits at (x + 25, y +
                // 15), since half of each margin comes first.
                swatchBounds[i + j * columns] = new Rectangle(x + i * (swatchSize + gap) + 
                        marginX/2, y + j * (swatchSize + gap) + marginY/2, swatchSize, 
                        swatchSize);
            }
        }
    }
    
    public void setSwatch(int index, int red, int green, int blue, int alpha) {
        // Out-of-range indices are silently ignored.
        if (index >= 0 && index < count) {
            swatches[index] = new ArgbColor(red, green, blue, alpha);
        }
    }
    
    public Color getSwatchColor(int i) {
        // None of these getters checks the index, which must be 0 to count - 1.
        return swatches[i].getColor();
    }
        
    public int getRed(int i) {
        return swatches[i].getRed();
    }
            
    public int getGreen(int i) {
        return swatches[i].getGreen();
    }
            
    public int getBlue(int i) {
        return swatches[i].getBlue();
    }
            
    public int getSwatchAlpha(int i) {
        return swatches[i].getAlpha();
    }

    public void setHighlight(int index) {
        // Every swatch is repainted relative to bounds; the selected one gets frame style 11 and
        // the rest style 10, and an index of -1 selects none.
        drawFrame(bounds, 0, null);
        for (int i = 0; i < count; i++) {
            backGraphics.setColor(swatches[i].getColor());
            backGraphics.fillRect(swatchBounds[i].x - bounds.x, 
                    swatchBounds[i].y - bounds.y, swatchSize, swatchSize);
            if (index == i) {
                drawFrame(swatchBounds[i], 11, null); 
             } else {
                drawFrame(swatchBounds[i], 10, null); 
             }
        }
    }  
}
