package app.paint;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;

/**
 * A grid of clickable cells. Each enabled cell shows a 30x30 slot of a sheet
 * image and is drawn with a bevel; the selected cell uses a different bevel.
 */
public class SpriteGrid extends BaseWidget { 

    /** Sheet image from which cell thumbnails are drawn. */
	Image sheet;
	
	/** Bounding rectangle for each cell in window coordinates. */
	Rectangle cells[];
	int count;
	int cellSize; // WxH of cell
	int columns;
	int selected;

	/** Per-cell enable flags; disabled cells are not hit-tested. */
	boolean[] enabled;
	String caption = null;

	int captionHeight;
	public SpriteGrid(Component component, int width, int height, int cellSize, int count, int leftSpacing, int topSpacing, int gapWidth, int firstCell, 
		              Color fillColor, Color highlightColor, Color shadowColor, Image newSheet, boolean[] enabled, String caption) {
		sheet = newSheet;
		captionHeight = 15;
		this.width = width;
		this.height = height;
		this.cellSize = cellSize;
		marginX = 14;
		marginY = 12;
		gap = 1;
		marginX = leftSpacing;
		marginY = topSpacing;
		gap = gapWidth;
		iconIndex = firstCell;
		// The caller's flags are copied, so later changes to that array do not affect the grid.
		// hitTest and setSelected read the flags for every index below count.
		if (enabled != null) {
            this.enabled = new boolean[enabled.length];
            for (int n=0; n < enabled.length; n++) 
            	this.enabled[n] = enabled[n];		
		} else {
		    this.enabled = new boolean[count];
            for (int n=0; n < count; n++) 
            	this.enabled[n] = true;		
		}
		// The number of cells that fit in a row; adding gap allows for no gap after the last cell.
		// Example: width 100, marginX 10, gap 1, cellSize 30 gives 91/31 = 2. width must fit at
		// least one cell, since layoutCells divides by columns.
		columns = (this.width-marginX+gap) / (cellSize + gap);
		this.count = count;
		cells =  new Rectangle[this.count];
		selected = -1;
		if (this.caption == null)
		    buffer = component.createImage(this.width, this.height);
		else
		    buffer = component.createImage(this.width, this.height+captionHeight);
		backGraphics = buffer.getGraphics();   
		this.fillColor = fillColor;
		this.highlightColor= highlightColor;
		this.shadowColor = shadowColor;
    } 

    public void drawIfVisible(Graphics g, boolean hidden )   
    { 
    	if (hidden == false) paint(g);
   	} 

	protected void finalize() { 
		backGraphics.dispose();
		buffer.flush();
		sheet.flush();	
	} 
	/**
	 * The first enabled cell containing the point wins and also becomes the selected cell;
	 * disabled cells are skipped.
	 */
	public int hitTest(Point check) { 
		// returns index of cell hit, or -1 if none
		int i;

		int retVal = -1;  

		if (bounds.contains(check))
			for (i=0; i<count; i++) {
				if (enabled[i] == true && cells[i].contains(check)) {
					selected = i;
					return i;
				}
			}
		 return retVal;
	}
	public int getSelected() {
		return selected;
	}
    public void focus(int index)  
    {
       selected = index;	
   	}
	
    /**
     * Must run before hitTest or setSelected, because bounds and cells are set only here. Cells
     * fill row by row (j + k*columns equals i) and are offset by half the margins.
     */
    public void layoutCells(int left, int top) {
 		if (caption == null)
		    bounds = new Rectangle (left, top, width, height);		
 		else
		    bounds = new Rectangle (left, top, width, height+captionHeight);		
 	    int i,j;
 		for (i=0; i<count; i++) { 
			j = i % columns;
			int k = i/columns;
			if (caption == null)
		         cells[j+k*columns] = new Rectangle(left+j*(cellSize+gap)+marginX/2, top + k*(cellSize+gap)+marginY/2,cellSize, cellSize); 
			else
		         cells[j+k*columns] = new Rectangle(left+j*(cellSize+gap)+marginX/2, top + captionHeight + k*(cellSize+gap)+marginY/2,cellSize, cellSize); 
        }
	}

	public void setSelected(int active) {
		// draw grid of cells with proper parameters and paint
		selected = active;
  	 	int i; 
	  	drawFrame(bounds, 0, null); // cell grid
		for (i=0; i<count; i++) {
			if (enabled[i] == true) {
			   if (active == i) 
				    drawFrame(cells[i], 1, null);
			   else drawFrame(cells[i], 0, null);
			   // Cell i shows sheet column i+iconIndex, 30 pixels wide, from the top 30 rows. With
			   // iconIndex 2, cell 1 reads x 90 to 120. Destination coordinates are relative to
			   // the buffer.
			   backGraphics.drawImage(sheet, cells[i].x-bounds.x, cells[i].y-bounds.y,cells[i].x-bounds.x+cells[i].width, cells[i].y-bounds.y+cells[i].height, 
				                      30*(i+iconIndex), 0, 30+30*(i+iconIndex), 30, null);
			}
		}
		if (caption != null) {	 
   		   Font font = new Font("Helvetica",Font.PLAIN,12); 
   		   backGraphics.setFont(font);
		   backGraphics.setColor(Color.black);
		   backGraphics.drawString(caption, 10, 14);	
        }
	}
	 
}
