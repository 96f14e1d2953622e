package app.paint;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

// DEFINITION OF A SCROLLBAR THINGY FOR THE SCROLLING IN THE GUI
public class ScrollBarPair extends BaseWidget
{
    Rectangle horizontalTrack, verticalTrack, horizontalThumb, verticalThumb;
    boolean verticalVisible, horizontalVisible;
  
  // create a new pair of scrollbars
  public ScrollBarPair(Color fill, Color highlight, Color shadow) 
  {
        verticalTrack = new Rectangle();
        horizontalTrack = new Rectangle();
        verticalThumb = new Rectangle();
        horizontalThumb = new Rectangle();
        this.fillColor = new Color(fill.getRGB());
        this.highlightColor = new Color(highlight.getRGB());    
        this.shadowColor = new Color(shadow.getRGB());      
        this.bounds = new Rectangle(0, 0, 0, 0); 
        setVerticalVisible(true);
        setHorizontalVisible(true);
  }

  // if one (or both) of the scrollbars is (are) not visible, don't paint and handle them
  public void setVerticalVisible(boolean enabled) 
  {
        this.verticalVisible = enabled;
  }
  public void setHorizontalVisible(boolean enabled) 
  {
        this.horizontalVisible = enabled;
  }
    
    // this updates the layout for the size and position of both scrollbars, depending on the view being scrolled by
    // totaldim is the total width and actualdim the total height of the scrolled content
    public void updateLayout(Rectangle panelBounds, Rectangle startView, int totaldim, int actualdim, int scrolldim) 
    {
        // the thumb size shows which share of the total content the view covers
        verticalTrack.height = panelBounds.height;      
        verticalTrack.width = scrolldim; 
        horizontalTrack.width = panelBounds.width;      
        horizontalTrack.height = scrolldim; 

        // but ensure size to be as required, at least 10 pixels wide for the thumb slider
        verticalThumb.width = scrolldim - 1;            
        verticalThumb.height = (verticalTrack.height * startView.height / actualdim < 10 ? 10 : (verticalTrack.height * startView.height / actualdim));   
        horizontalThumb.height = scrolldim - 1;         
        horizontalThumb.width = (horizontalTrack.width * startView.width / totaldim < 10 ? 10 : (horizontalTrack.width * startView.width / totaldim));

        // the vertical scrollbar lies right of the panel, the horizontal one below it
        verticalTrack.x = panelBounds.x + panelBounds.width + 5;
        verticalTrack.y = panelBounds.y;
        horizontalTrack.x = panelBounds.x;
        horizontalTrack.y = panelBounds.y + panelBounds.height + 5;
        
        // position the slider giving width and height
        verticalThumb.x = verticalTrack.x + 1; 
        verticalThumb.y = (actualdim == startView.height ? verticalTrack.y : verticalTrack.y 
                        + ((verticalTrack.height - verticalThumb.height) * startView.y / (actualdim - startView.height)));
        horizontalThumb.x = (totaldim == startView.width ? horizontalTrack.x : horizontalTrack.x 
                        + ((horizontalTrack.width - horizontalThumb.width) * startView.x / (totaldim - startView.width)));
        horizontalThumb.y = horizontalTrack.y + 1;
    }

  // the actual painting method for both slider
  public void paintBars(Graphics g) 
  {
        if (verticalVisible) {
            // paints the root of the scrollbar and the slider within
            drawFrame(verticalTrack, 11, g);
            g.setColor(shadowColor);
            g.fillRect(verticalTrack.x, verticalTrack.y, verticalTrack.width, verticalThumb.y - verticalTrack.y);            
            g.fillRect(verticalTrack.x, verticalThumb.y + verticalThumb.height, verticalTrack.width, verticalTrack.y + verticalTrack.height - verticalThumb.y - verticalThumb.height);
            drawFrame(verticalThumb, 0, g);
        }
        if (horizontalVisible) {
            // paints the root of the scrollbar and the slider within         
            drawFrame(horizontalTrack, 11, g);
            g.setColor(shadowColor);
            g.fillRect(horizontalTrack.x, horizontalTrack.y, horizontalThumb.x - horizontalTrack.x, horizontalTrack.height);            
            g.fillRect(horizontalThumb.x + horizontalThumb.width, horizontalTrack.y, horizontalTrack.x + horizontalTrack.width - horizontalThumb.x - horizontalThumb.width, horizontalTrack.height);
            drawFrame(horizontalThumb, 0, g);      
        }
  } 
  
  // method to test if inside one of the scrollbars
  public boolean isOverVerticalTrack(Point pos) 
  {
        if (!verticalVisible)
            return false;
        return(verticalTrack.contains(pos));
  }  
  public boolean isOverHorizontalTrack(Point pos) 
  {
        if (!horizontalVisible)
            return false;
        return(horizontalTrack.contains(pos));
  }
  
  // methods for scrolling over the scrollbars
  public Rectangle scrollVertical(int offset, Rectangle view, int totalHeight) 
  {
    verticalThumb.y += offset;
    if (verticalThumb.y < verticalTrack.y)
      verticalThumb.y = verticalTrack.y;
    else if (verticalThumb.y > (verticalTrack.y + verticalTrack.height - verticalThumb.height))
      verticalThumb.y = verticalTrack.y + verticalTrack.height - verticalThumb.height;
    view.y = (verticalTrack.height == verticalThumb.height ? 0 : ((verticalThumb.y - verticalTrack.y) * (totalHeight - view.height) / (verticalTrack.height - verticalThumb.height)));
    return view;
  }  
  
 public Rectangle scrollHorizontal(int offset, Rectangle view, int totalWidth) 
  {
    horizontalThumb.x += offset;
    if (horizontalThumb.x < horizontalTrack.x)
      horizontalThumb.x = horizontalTrack.x;
    else if (horizontalThumb.x > (horizontalTrack.x + horizontalTrack.width - horizontalThumb.width))
      horizontalThumb.x = horizontalTrack.x + horizontalTrack.width - horizontalThumb.width;
    view.x = (horizontalTrack.width == horizontalThumb.width ? 0 : ((horizontalThumb.x - horizontalTrack.x) * (totalWidth - view.width) / (horizontalTrack.width - horizontalThumb.width)));
    return view;

  }  
  
}
