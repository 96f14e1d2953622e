/*
 * Keeps an ordered stack of layers, each a ToggleBar widget paired with a PixelBuffer at the same
 * index of two parallel Vectors, with index 0 drawn on top. recomposite caches the visible layers
 * above the current one (lower indices) into composite_buffer and composite_alpha, and those below
 * it into screen_buffer over white, so compositePixel and flatten blend only the current layer
 * live. addLayer, insertLayer, removeLayer, moveLayer, mergeLayers and applyHistoryEntry never
 * call recomposite, so the caches stay stale until it runs again. hitTest turns clicks into
 * numeric action codes, and layout sets the widget positions and scroll window that paint uses.
 */
package app.paint;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Vector;

/**
 * Layer editor that manages layer stack rendering and compositing.
 */
public class LayerEditor {
   
  /**
   * Kept equal to layers.size(); every method that adds or drops entries adjusts it by hand.
   */
  int num_layers;
  /**
   * Index of the current layer in both layers and buffers; recomposite and compositePixel split
   * the stack around it.
   */
  int cur_layer;
  /**
   * ToggleBar widgets; entry i belongs to the PixelBuffer at index i of buffers, so both Vectors
   * must be changed together.
   */
  Vector layers;
  Vector buffers;
  Toolbar toolbar;
  Component main;   
  int widget_width, widget_height;
  int layer_list_height;
  int origx;
  int origy;
  int icon_index;
  Color fillColor, highlightColor;
  Color shadowColor;
  Color backgroundColor;
  Image offscreenImage;
  /**
   * Set when the list gets shorter; paint then clears one widget-height strip below the last
   * widget and resets the flag.
   */
  boolean repaint_background;
  /**
   * Set by recomposite when any layer before cur_layer is on; compositePixel skips the cached
   * upper layers when it is false.
   */
  boolean any_layer_visible;
  boolean modeEnabled;
  boolean lockable;
  /**
   * Clamped in removeLayer and set while redoing a merge in applyHistoryEntry.
   */
  int selection;
  int lay_w, lay_h;
  int label_width;
  /**
   * Per pixel, byte h (0, 1, 2) holds channel h of the layers above the current one, premultiplied
   * by their coverage.
   */
  int[] composite_buffer;
  /**
   * Per pixel, byte h holds how much of the current layer still shows through those upper layers,
   * scaled to 0..255.
   */
  int[] composite_alpha;
  /**
   * Opaque ARGB of the visible layers after cur_layer, blended over white.
   */
  int[] screen_buffer;
  Rectangle up_sl_rect;
  Rectangle down_sl_rect;
  /**
   * first_visible_layer and last_visible_layer bound the scroll window; all_visible means no
   * scrolling is needed.
   */
  int first_visible_layer;
  int last_visible_layer;
  boolean all_visible;
  /**
   * up_arrow and down_arrow make paint draw the scroll buttons pressed; hitTest sets them and
   * scrollUp and scrollDown clear them.
   */
  boolean up_arrow;
  boolean down_arrow;
  /**
   * Output of flatten and flattenRegion; its contents are overwritten on each call.
   */
  PixelBuffer compo_buffer;

  /** Construct a layer editor. */
  public LayerEditor(Component parent, int pic_width, int pic_height, int lay_width, int lay_height, int icon, Color fill, Color highlight, Color shadow, Color background_color, Image offscreen, boolean mode_enable, boolean lock_enable)
  {
    modeEnabled = mode_enable;
    lockable = lock_enable;
    // label_width is the height of each layer's label strip and of the scroll buttons, so a widget
    // with lay_height 40 is 60 tall.
    label_width = 20;
    widget_width = lay_width;
    widget_height = lay_height+label_width;
    // The toolbar is one widget tall, and the layer list starts this far below origy.
    layer_list_height = widget_height;
    icon_index = icon;
    fillColor = fill;
    highlightColor = highlight;
    shadowColor = shadow;
    backgroundColor = background_color;
    offscreenImage = offscreen;
    lay_w = pic_width;
    lay_h = pic_height;
    main = parent;
    selection = 0;
    repaint_background = false;
    up_arrow = false;
    down_arrow = false;
    any_layer_visible = false;
    composite_buffer = new int[lay_w*lay_h];
    composite_alpha = new int[lay_w*lay_h];
    first_visible_layer = 0;
    last_visible_layer = 0;
    all_visible = true;
    screen_buffer = new int[lay_w*lay_h];
    compo_buffer = new PixelBuffer(lay_w,lay_h+1);
    
    num_layers = 1;
    cur_layer = 0;

    layers = new Vector();
    buffers = new Vector();
    PixelBuffer default_layer = new PixelBuffer(lay_w, lay_h);
    // The editor always starts with one layer; its widget is given default_layer as its image.
    ToggleBar lay = new ToggleBar(main, widget_width, widget_height, icon_index,fillColor, highlightColor, shadowColor, offscreenImage, default_layer, modeEnabled, lockable);
    layers.addElement(lay);
    buffers.addElement(default_layer);

    toolbar = new Toolbar(main, widget_width*2, layer_list_height, icon_index, fillColor, highlightColor, shadowColor, offscreenImage);
    // Fills the caches so that compositePixel can be used before any stack change.
    recomposite();
  }

  public void reset()
  {
    // The count is read first because removeLayer lowers num_layers; the inner check keeps the
    // last layer, which started at the highest index.
    int count = num_layers;
    if(count > 1) {
      for(int i = 0; i < count; i++)
        if(num_layers > 1)
          removeLayer(0);
    }
    compo_buffer = new PixelBuffer(lay_w,lay_h+1);
    num_layers = 1;
    cur_layer = 0;
    ((ToggleBar) layers.elementAt(0)).reset();
    clearBuffer();
    recomposite();
  }

  public void resize(int w, int h)
  {
    // Caches are reallocated to the new size, each layer buffer is resized in place, and
    // recomposite refills the caches.
    lay_w = w;
    lay_h = h;
    composite_buffer = new int[lay_w*lay_h];
    composite_alpha = new int[lay_w*lay_h];
    screen_buffer = new int[lay_w*lay_h];
    compo_buffer = new PixelBuffer(lay_w,lay_h);
    for(int i = 0; i < buffers.size(); i++)
    {
      PixelBuffer buf = (PixelBuffer)buffers.elementAt(i);
      buf.resize(w,h);
    }
    recomposite();
  }

  /** Release resources. */
  public void finalize()
  {
    // After this the Vectors are empty and the cache arrays are null, so no other method may be
    // called.
    offscreenImage.flush();
    main = null;
    toolbar.finalize();
    for(int i = 0; i < layers.size(); i++)
    {
      ToggleBar lay = (ToggleBar)layers.elementAt(i);
      lay.releaseIcon();
    }
    layers.removeAllElements();
    buffers.removeAllElements();
    composite_buffer = null;
    composite_alpha = null;
    screen_buffer = null;
  }

  /** Rebuild the composite buffers for the layers before and after the current layer. */
  public void recomposite()
  {
    // r and a carry the running colour and remaining transparency for one channel across the inner
    // loop over layers.
    double r = 0.0;
    double a = 0.0;
    // The upper-layer cache is rebuilt only when layers lie before the current one; at cur_layer 0
    // it keeps old contents, which compositePixel does not read.
    if(cur_layer != 0)
    for(int y = 0; y < lay_h; y++)
      for(int x = 0; x < lay_w; x++)
      {
        composite_buffer[(y*lay_w)+x] = 0;
        composite_alpha[(y*lay_w)+x] = 0;
        // Each channel is built separately; any_layer_visible is reset per channel so the first
        // visible layer starts r and a afresh.
        for(int h = 0; h < 3; h++)
        {
          any_layer_visible = false;
          // Walks from just above the current layer toward index 0, so each step places a higher
          // layer over what was gathered.
          for(int j = cur_layer-1; j >= 0; j--)
          {
            ToggleBar lay = (ToggleBar)layers.elementAt(j);
            if(lay.isPrimaryOn())
            {
              PixelBuffer buf = (PixelBuffer)buffers.elementAt(j);
              if(!any_layer_visible)
              {
                if(lay.getMode() == 0)
                {
                  // First visible layer in mode 0: colour is channel times alpha times scale, and
                  // transparency is 1 minus alpha times scale, so alphaAt is a fraction here.
                  r = (buf.channelAt(x,y,h)*buf.alphaAt(x,y))*lay.scale;
                  a = (1-((buf.alphaAt(x,y)*lay.scale)));
                } else {
                  r = 0;
                  // In other modes the layer multiplies what lies under it: with alpha·scale 1 and
                  // channel 100 the factor is (255-155)/255, about 0.39.
                  a = ((255 - (buf.alphaAt(x,y)*lay.scale)*(255-buf.channelAt(x,y,h)))/255);
                }
              } else {
                if(lay.getMode() == 0)
                {
                  // Standard over blend: with r 100, alpha·scale 0.5 and channel 200, r becomes
                  // 50+100 = 150 and a is halved.
                  r = ((r*(1-(buf.alphaAt(x,y)*lay.scale)))+((buf.channelAt(x,y,h)*buf.alphaAt(x,y))*lay.scale));
                  a = (a*(1-((buf.alphaAt(x,y)*lay.scale))));
                } else {
                  float c = ((255 - (buf.alphaAt(x,y)*lay.scale)*(255-buf.channelAt(x,y,h)))/255);
                  r *= c;
                  a *= c;
                }
              }
              any_layer_visible = true;
            }
          }
          // Only the low byte of r and of a·255 is kept; for example r 100 and a 0.5 store 100 and
          // 127 in byte h.
          composite_buffer[(y*lay_w)+x] = composite_buffer[(y*lay_w)+x] | (((int)r & 0x0ff)<<(h*8));
          composite_alpha[(y*lay_w)+x] = composite_alpha[(y*lay_w)+x] | ((((int)(a*255)) & 0x0ff)<<(h*8));
        }
      }
    // screen_buffer is refilled to opaque white before any lower layer is blended onto it.
    for(int y = 0; y < lay_h; y++)
      for(int x = 0; x < lay_w; x++)
        screen_buffer[(y*lay_w)+x] = 0xffffffff;
    if(num_layers > cur_layer+1)
    {
      // Goes from the last layer up to just after the current one, so nearer layers are blended
      // over farther ones.
      for(int j = num_layers-1; j > cur_layer; j--)
      {
        ToggleBar lay = (ToggleBar)layers.elementAt(j);
        if(lay.isPrimaryOn())
        {
          PixelBuffer buf = (PixelBuffer)buffers.elementAt(j);
          for(int y = 0; y < lay_h; y++)
            for(int x = 0; x < lay_w; x++)
            {
              int red = 0;
              int g = 0;
              int b = 0;
              if(lay.getMode() == 0)
              {
                // Mode 0 blends each channel as old·(1-α) + new·α; with old 255, new 0 and α 0.5
                // the result is 127.
                red = (int)(((screen_buffer[(y*lay_w)+x]>>16)&0x0ff)*(1-(buf.alphaAt(x,y)*lay.scale)))
                    + (int)((buf.alphaAt(x,y)*lay.scale)*((buf.getArgb(x,y)>>16)&0x0ff));
                g = (int)(((screen_buffer[(y*lay_w)+x]>>8)&0x0ff)*(1-(buf.alphaAt(x,y)*lay.scale)))
                    + (int)((buf.alphaAt(x,y)*lay.scale)*((buf.getArgb(x,y)>>8)&0x0ff));
                b = (int)((screen_buffer[(y*lay_w)+x]&0x0ff)*(1-(buf.alphaAt(x,y)*lay.scale)))
                    + (int)((buf.alphaAt(x,y)*lay.scale)*(buf.getArgb(x,y)&0x0ff));
              } else {
                // Other modes scale the old channel by (255-α·(255-new))/255, darkening toward the
                // layer colour as α rises.
                red = (int)(((screen_buffer[(y*lay_w)+x]>>16)&0x0ff)*((255 - (buf.alphaAt(x,y)*lay.scale)*(255 - ((buf.getArgb(x,y)>>16)&0x0ff)))/255));
                g = (int)(((screen_buffer[(y*lay_w)+x]>>8)&0x0ff)*((255 - (buf.alphaAt(x,y)*lay.scale)*(255 - ((buf.getArgb(x,y)>>8)&0x0ff)))/255));
                b = (int)((screen_buffer[(y*lay_w)+x]&0x0ff)*((255 - (buf.alphaAt(x,y)*lay.scale)*(255 - (buf.getArgb(x,y)&0x0ff)))/255));
              }
              screen_buffer[(y*lay_w)+x] = 0xff000000 | (red<<16) | (g<<8) | b;
            }
        }
      }
    }
  }

  /** Composite all layers into the flattened pixel buffer. */
  public PixelBuffer flatten()
  {
    // Relies on the caches from the last recomposite; only the current layer is read live.
    for(int y = 0; y < lay_h; y++)
      for(int x = 0; x < lay_w; x++)
      {
        compo_buffer.setArgb(x,y,compositePixel(x,y));
      }
    return compo_buffer;
  }

  /** Flatten a region into a pixel buffer. */
  public PixelBuffer flattenRegion(int x1, int y1, int w, int h)
  {
    // Same as flatten but limited to the rectangle starting at (x1, y1); the rest of compo_buffer
    // keeps older values.
    for(int y = y1; y < y1+h; y++)
      for(int x = x1; x < x1+w; x++)
      {
        compo_buffer.setArgb(x,y,compositePixel(x,y));
      }
    return compo_buffer;
  }

  /** Composite a single pixel across all visible layers. */
  public int pixelAt(int x, int y)
  {
    // Starts from transparent white and folds in each visible layer from the last index to index 0
    // through ArgbColor.colorFor, without using the caches.
    ArgbColor pixel = new ArgbColor(255, 255, 255, 0);
    int p = 0x00ffffff;
    for(int j = num_layers-1; j >= 0; j--)
      {
      ToggleBar lay = (ToggleBar)layers.elementAt(j);
      if(lay.isPrimaryOn())
      {
        PixelBuffer buf = (PixelBuffer)buffers.elementAt(j);
        int argb = buf.getArgb(x,y);
        pixel.setArgb((argb>>16)&0x00ff, (argb>>8)&0x00ff, argb&0x00ff, (argb>>24)&0x00ff);
        p = pixel.colorFor(p, 0, lay.getMode());
      }
      }
    // Any result with a zero alpha byte is returned as transparent white, whatever its colour
    // bits.
    if((p>>24&0x00ff) == 0x00)
      p = 0x00ffffff;
    return p;
  }

  public int currentLayerState()
  {
    ToggleBar layer = (ToggleBar)layers.elementAt(cur_layer);
    return layer.getState();
  }

  /**
   * Blends the current layer over screen_buffer, then puts the cached upper layers on top. The
   * result is always opaque.
   */
  public int compositePixel(int x, int y)
  {
    PixelBuffer buffer = (PixelBuffer)buffers.elementAt(cur_layer);
    ToggleBar current_layer_toggle = (ToggleBar)layers.elementAt(cur_layer);
    int pixel;
    pixel = buffer.getArgb(x,y);
    int composite_red = ((screen_buffer[(y*lay_w)+x]>>16)&0x0ff);
    int composite_green = ((screen_buffer[(y*lay_w)+x]>>8)&0x0ff);
    int composite_blue = (screen_buffer[(y*lay_w)+x]&0x0ff);
    // Layer alpha is scaled by the widget's scale into 0..255 integers; the colour channels are
    // left unscaled.
    int current_layer_alpha = (int)(current_layer_toggle.scale*((pixel>>24)&0x0ff));
    int current_layer_red = ((pixel>>16)&0x0ff);
    int current_layer_green = ((pixel>>8)&0x0ff);
    int current_layer_blue = (pixel&0x0ff);
    if(current_layer_toggle.isPrimaryOn())
    {
      if(current_layer_toggle.getMode() == 0)
      {
        // Mode 0 moves the lower colour toward the layer colour by alpha/255: lower 255, layer 0
        // and alpha 128 give 255-128 = 127.
        composite_red = composite_red+(((current_layer_red-composite_red)*current_layer_alpha)/255);
        composite_green = composite_green+(((current_layer_green-composite_green)*current_layer_alpha)/255);
        composite_blue = composite_blue+(((current_layer_blue-composite_blue)*current_layer_alpha)/255);
      } else {
        // Other modes multiply in 16-bit fixed point: lower 200, layer channel 0 and alpha 255
        // give 200·510/65535, which truncates to 1.
        composite_red = (composite_red*(65535+((current_layer_red-255)*(current_layer_alpha))))/65535;
        composite_green = (composite_green*(65535+((current_layer_green-255)*(current_layer_alpha))))/65535;
        composite_blue = (composite_blue*(65535+((current_layer_blue-255)*(current_layer_alpha))))/65535;
      }
    }
    if(cur_layer != 0)
    {
      if(any_layer_visible)
      {
        // Red uses byte 0 of the caches, green byte 1 and blue byte 2, as written by recomposite;
        // for example transparency 127 and colour 100 give 127/255·lower + 100.
        composite_red = (int)((double)(0x0ff&composite_alpha[(y*lay_w)+x])/255*(float)composite_red+(0x0ff&composite_buffer[(y*lay_w)+x]));
        composite_green = (int)((double)(0x0ff&composite_alpha[(y*lay_w)+x]>>8)/255*(float)composite_green+(0x0ff&composite_buffer[(y*lay_w)+x]>>8));
        composite_blue = (int)((double)(0x0ff&composite_alpha[(y*lay_w)+x]>>16)/255*(float)composite_blue+(0x0ff&composite_buffer[(y*lay_w)+x]>>16));
      }
    }
    pixel = 0xff000000 | composite_red<<16 | composite_green<<8 | composite_blue;
    return pixel;
  }
  
  /** Lay out the toolbar, scroll buttons and layer widgets in the panel. */
  public void layout(int _x, int _y, int panel_height)
  {
    origx = _x;
    origy = _y;
    toolbar.setPosition(_x,_y);
    // The quotient is how many widget rows fit below the toolbar and the two scroll buttons; for
    // example (600-0-60-40)/60 = 8 rows.
    if((panel_height-_y-layer_list_height-label_width*2)/widget_height < layers.size())
    {
      all_visible = false;
      // If the window would run past the end, it is pinned so the last layer is the bottom row.
      if(first_visible_layer+(panel_height-_y-layer_list_height-label_width*2)/widget_height > layers.size())
      {
        last_visible_layer = layers.size()-1;
        first_visible_layer = last_visible_layer-(panel_height-_y-layer_list_height-label_width*2)/widget_height+1;
      } else 
        last_visible_layer = first_visible_layer+((panel_height-_y-layer_list_height-label_width*2)/widget_height)-1;
    } else {
      all_visible = true;
      first_visible_layer = 0;
      last_visible_layer = layers.size()-1;
    }
    // The up button sits directly under the toolbar, and the down button sits under the last
    // visible row; both span two widget widths.
    up_sl_rect = new Rectangle(_x, _y+layer_list_height, widget_width+widget_width, label_width);
    down_sl_rect = new Rectangle(_x,(((last_visible_layer-first_visible_layer)+1)*widget_height)+_y+layer_list_height+label_width,widget_width+widget_width,label_width);
    if(all_visible)
      for(int i = 0; i < layers.size(); i++)
      {
        ToggleBar widg = (ToggleBar)layers.elementAt(i);
        // With no scrolling, rows start right under the toolbar and no button space is left.
        widg.layout(_x, _y+layer_list_height+(i*widget_height));
      }
    else 
      for(int i = 0; i < layers.size(); i++)
      {
        ToggleBar widg = (ToggleBar)layers.elementAt(i);
        if(i >= first_visible_layer && i <= last_visible_layer)
        widg.layout(_x, label_width+_y+layer_list_height+((i-first_visible_layer)*widget_height));
        else
        widg.layout(_x, -1);
      }
  }

  public PixelBuffer currentBuffer()
  {
    return (PixelBuffer)buffers.elementAt(cur_layer);
  }

  public void clearBuffer()
  {
    PixelBuffer buffer = currentBuffer();
    // Fills the current layer with transparent white by setting the first row, then doubling the
    // copied block.
    int length = lay_w*(lay_h);
    int source_pos = 0;
    int dest_pos = lay_w;
    for(int i = 0; i < lay_w; i++)
      buffer.pixels[i] = 0x00ffffff;
    // Copy the filled first row over the rest in growing blocks.
    while(dest_pos < length)
    {
      // Each copy is as long as what is filled so far, capped at what remains: with width 4 and 3
      // rows, 4 pixels are copied, then the last 4.
      int temp_length = dest_pos;
      if(temp_length > length - dest_pos)
        temp_length = length - dest_pos;
      System.arraycopy(buffer.pixels, source_pos, buffer.pixels, dest_pos, temp_length);
      dest_pos += temp_length;
    }
  }

  public void updateButtons()
  {
    for(int i = 0; i < layers.size(); i++)
    {
      ToggleBar widg = (ToggleBar)layers.elementAt(i);
      if(i == cur_layer)
      {
        // Status 1 marks the current layer's widget, and 0 marks every other widget.
        widg.paintStatusOnly(1);
      } else {
        widg.paintStatusOnly(0);
      }
    }
    toolbar.refresh();
  }

  /** Return the index of the layer widget under the point, -2 for the toolbar, or -1. */
  public int hoverTest(Point point)
  {
    int result = -1;
    // The toolbar is checked first, and among layers the lowest index that hits wins.
    if(toolbar.buttonAt(point) != -1)
    {
      result = -2;
    } else {
      for(int i = 0; i < layers.size() && result == -1; i++)
      {
        if(((ToggleBar)layers.elementAt(i)).hitTest(point) != -1)
          result = i;
      }
    }
    return result;
  }

  /** Set the current layer's scale from a click on the toolbar slider. */
  public void dragSlider(Point point)
  {
    // The slider value is the click's distance from the gradient's top, in pixels.
    if(point.y >= toolbar.gradientRect.y && point.y < toolbar.gradientRect.y + toolbar.gradientRect.height)
    {
      ToggleBar widg = (ToggleBar)layers.elementAt(cur_layer);
      widg.setScale(point.y-toolbar.gradientRect.y);
    } 
  }

  /** Add a copy of the current layer after it. */
  public void addLayer()
  {
    num_layers++;
    cur_layer += 1;
    // The new layer copies the current buffer, goes in right after it and becomes current; a new
    // ToggleBar is made for it.
    PixelBuffer new_buffer = new PixelBuffer((PixelBuffer)buffers.elementAt(cur_layer-1));
    layers.insertElementAt(new ToggleBar(main, widget_width, widget_height, icon_index, fillColor, highlightColor, shadowColor, offscreenImage, new_buffer, modeEnabled, lockable), cur_layer);
    buffers.insertElementAt(new_buffer, cur_layer);
  }

  /** Merge the current layer with the next one. */
  public void mergeLayers()
  {
    // Needs a layer at cur_layer+1; the current layer is the upper one of the pair.
    ToggleBar upper = (ToggleBar)layers.elementAt(cur_layer);
    PixelBuffer upper_buf = (PixelBuffer)buffers.elementAt(cur_layer);
    ToggleBar lower = (ToggleBar)layers.elementAt(cur_layer+1);
    PixelBuffer lower_buf = (PixelBuffer)buffers.elementAt(cur_layer+1);
    int lower_mode = lower.getMode();
    PixelBuffer new_pixel_buffer = new PixelBuffer(lay_w, lay_h);
    int upper_argb, lower_argb, p;
    for(int y = 0; y < lay_h; y++)
    {
      for(int x = 0; x < lay_w; x++)
      {
        upper_argb = upper_buf.getArgb(x,y);
        lower_argb = lower_buf.getArgb(x,y);
        // sa and da are the alpha bytes times each widget's scale, in 0..255.
        int sa = (int)(((upper_argb>>24)&0x0ff)*upper.scale);
        int da = (int)(((lower_argb>>24)&0x0ff)*lower.scale);
        // a is the combined alpha times 255: sa 128 and da 128 give 256·255-16384 = 48896, stored
        // as alpha 191.
        int a = (sa+da)*255-sa*da;
        // When both pixels have no coverage the lower pixel is kept as it is, which also avoids
        // dividing by zero.
        if(a == 0)
        {
          new_pixel_buffer.setArgb(x,y,lower_argb);
        } else {
          p = 0;
          // Loops over red, green and blue at shifts 16, 8 and 0; the upper layer's mode picks the
          // formula.
          for(int i = 16; i >= 0; i -= 8)
          {
            int sc = (upper_argb>>i)&0x0ff;
            int dc = (lower_argb>>i)&0x0ff;
            int pc;
            if(upper.getMode() == 0)
              pc = (255*(dc*da+sc*sa)-da*sa*dc)/a;
            else
              pc = ((dc*da)*(255-sa)+(sc*sa)*(255-da)+(int)((long)da*sa*dc*sc/255))/a & 0x0ff;
            p = p |(pc<<i);
          }
          p = p | ((a/255)<<24);
          new_pixel_buffer.setArgb(x,y,p);
        }
      }
    }
    // The merged layer gets a new widget that takes the lower layer's mode; its other widget
    // settings are not copied from either layer.
    ToggleBar merging = new ToggleBar(main, widget_width, widget_height, icon_index, fillColor, highlightColor, shadowColor, offscreenImage, new_pixel_buffer, modeEnabled, lockable);
    if(lower_mode == 1)
      merging.toggleMode();
    // Both removals use cur_layer because the second entry shifts down into that slot after the
    // first is removed.
    layers.removeElementAt((cur_layer));
    layers.removeElementAt((cur_layer));
    buffers.removeElementAt((cur_layer));
    buffers.removeElementAt((cur_layer));
    layers.insertElementAt(merging, cur_layer);
    buffers.insertElementAt(new_pixel_buffer, cur_layer);
    repaint_background = true;
    num_layers--;
  }

  /** Handle mouse event and return action code. */
  public int hitTest(Point point)
  {
    int button;
    int result = -1;
    // Toolbar buttons give codes 10 to 14 and 999 for others; scroll buttons give 800 and 801;
    // layer parts give 100 to 700 plus the index; -1 means no hit.
    if((button = toolbar.buttonAt(point)) != -1)
    {
      result = 999;
      switch(button)
      {
        case 0 : {
          dragSlider(point);
          result = 10;
        }
        break;
        case 1 : {
            // Returns 11 only when a layer lies before the current one, and leaves 999 otherwise.
            if(cur_layer > 0 && button == 1 || cur_layer+1<num_layers && button == 2)
          {
              result = 10+button;
          }
        }
        break;
        case 2 : {
            if(cur_layer+1 < num_layers)
            {
              result = 10+button;
            }
        }
        break;
        case 3 : {
            result = 13;
          }
          break;
          case 4 : {
              // Only slider drags and new layers are done here; for codes 11, 12 and 13 the editor
              // itself changes nothing.
              addLayer();
              result = 14;
            }
            break;
      }
    } else {
      // The scroll buttons respond only while the list is scrolling; layout must have run so the
      // rectangles exist.
      if(all_visible == false && up_sl_rect.contains(point))
      {
        result = 800;
        up_arrow = true;
      } else {
        if(all_visible == false && down_sl_rect.contains(point))
        {
          result = 801;
          down_arrow = true;
        } else
          for(int i = 0; i < layers.size() && result == -1; i++)
          {
            ToggleBar widg = (ToggleBar)layers.elementAt(i);
            int c;
            if((c = widg.hitTest(point)) != -1)
            {
              switch(c)
              {
                case 0 : {
                    result = 300+i;
                    widg.triggerToggle();
                  }
              
                break;
                case 6 : {
                    result = 700+i;
                    widg.toggleLock();
                  }
              
                break;
                case 1 : {
                    // With a single layer, code 1 is returned instead of 100+i and nothing is
                    // removed here.
                    result = 1;
                    if(num_layers > 1)
                      result = 100+i;
                  }
              
                break;
                case 2 : {
                    result = 200+i;
                    // insertLayer puts an empty layer at i, pushing the clicked one down.
                    insertLayer(i);
                  }
              
                break;
                case 3 : {
                    result = 400+i;
                    // Selecting changes cur_layer without calling recomposite.
                    cur_layer = i;
                  }
              
                break;
                case 4 : {
                    widg.toggleMode();
                    result = 500+i;
                  }
                break;
                case 5 : {
                    widg.triggerStateToggle();
                    result = 600+i;
                  }
              }
            }
          }
      }
    }
    return result;
  }
  
  public void moveLayer(int cmd, int anchorLayer)
  {
    // cmd 1 moves the anchor layer one step toward index 0 and cmd 2 one step toward the end:
    // anchor 3 with cmd 1 ends at 2, with cmd 2 at 4.
    cur_layer = anchorLayer;
    ToggleBar lay = (ToggleBar)layers.elementAt(cur_layer);
    PixelBuffer buf = (PixelBuffer)buffers.elementAt(cur_layer);
    layers.removeElementAt(cur_layer);
    buffers.removeElementAt(cur_layer);
    // The target index must be in range after removal; cur_layer follows the moved layer.
    layers.insertElementAt(lay, cur_layer-(3-2*cmd));
    buffers.insertElementAt(buf, cur_layer-(3-2*cmd));
    cur_layer -= 3-2*cmd;
  }
  
  /** Remove the layer at the given index. */
  public void removeLayer(int layer_id) {
      layers.removeElementAt(layer_id);
      buffers.removeElementAt(layer_id);
      
      num_layers--;
      // cur_layer drops when an earlier layer goes or it would point past the end: with 3 layers
      // and cur 2, removing 2 leaves cur 1.
      if(layer_id < cur_layer || cur_layer+1 > num_layers) {
          cur_layer -= 1;
      }
      // selection is clamped the same way so it stays a valid index.
      if(selection+1 > num_layers) {
          selection -= 1;
      }

      repaint_background = true;
  }

  /** Insert a new empty layer at the given index. */
  public void insertLayer(int layer_id)
  {
    // cur_layer moves up by one when the new layer is inserted at or before it, so it stays on
    // the same layer.
    num_layers++;
    if(layer_id <= cur_layer)
      cur_layer += 1;
    // The new layer gets a new buffer and ToggleBar; nothing from neighbouring layers is copied.
    PixelBuffer new_buffer = new PixelBuffer(lay_w,lay_h);
    layers.insertElementAt(new ToggleBar(main, widget_width, widget_height, icon_index, fillColor, highlightColor, shadowColor, offscreenImage, new_buffer, modeEnabled, lockable), layer_id);
    buffers.insertElementAt(new_buffer, layer_id);
  }
  
  public void drawBevel(Rectangle rect, int bevel_info, Graphics g)
  {
    // Values 0 and 10 draw top and left edges in highlight and bottom and right in shadow; 1 and
    // 11 swap them; other values keep the current colour.
    if(bevel_info == 0 || bevel_info == 10)
            g.setColor(toolbar.highlightColor);
        else if(bevel_info == 1 || bevel_info == 11)
            g.setColor(toolbar.shadowColor);
        
            g.drawLine(rect.x,rect.y,rect.x+rect.width-1,rect.y);
        g.drawLine(rect.x,rect.y,rect.x,rect.y+rect.height-1);
        
        if(bevel_info == 0 || bevel_info == 10)
            g.setColor(toolbar.shadowColor);
        else if(bevel_info == 1 || bevel_info == 11)
            g.setColor(toolbar.highlightColor);
    
        g.drawLine(rect.x,rect.y+rect.height-1,rect.x+rect.width-1,rect.y+rect.height-1);
        g.drawLine(rect.x+rect.width-1,rect.y+rect.height-1,rect.x+rect.width-1,rect.y);
        // Values below 10 also fill the inside, in fillColor for 0 and shadowColor otherwise; 10
        // and 11 draw only the outline.
        if(bevel_info < 10)
        {
          if(bevel_info == 0)
            g.setColor(toolbar.fillColor);
          else
            g.setColor(toolbar.shadowColor);
          
          g.fillRect(rect.x+1, rect.y+1, rect.width-2, rect.height-2);
        }
  }

  public void drawArrow(Rectangle arrow_sl_rect, int arrow, Graphics g)
  {
    // All three corners start at the top-left corner, and each case moves them to form a triangle.
    int xpoints[] = new int[3];
    int ypoints[] = new int[3];
    xpoints[0] = arrow_sl_rect.x;
    ypoints[0] = arrow_sl_rect.y;
    xpoints[1] = arrow_sl_rect.x;
    ypoints[1] = arrow_sl_rect.y;
    xpoints[2] = arrow_sl_rect.x;
    ypoints[2] = arrow_sl_rect.y;
    
    switch(arrow)
    {
      // 0 points up and 1 points down; 2 points right and 3 points left; any other value leaves a
      // single point.
      case 0 : {
          ypoints[0] += arrow_sl_rect.height;
          xpoints[1] += arrow_sl_rect.width;
          ypoints[1] += arrow_sl_rect.height;
          xpoints[2] += arrow_sl_rect.width/2;
        }
      break;
      case 1 : {
          xpoints[1] += arrow_sl_rect.width;
          xpoints[2] += arrow_sl_rect.width/2;
          ypoints[2] += arrow_sl_rect.height;
        }
      break;
      case 2 : {
          ypoints[1] += arrow_sl_rect.height;
          xpoints[2] += arrow_sl_rect.width;
          ypoints[2] += arrow_sl_rect.height/2;
        }
      break;
      case 3 : {
          xpoints[0] += arrow_sl_rect.width;
          xpoints[1] += arrow_sl_rect.width;
          ypoints[1] += arrow_sl_rect.height;
          ypoints[2] += arrow_sl_rect.height/2;
        }
      break;
    }
    g.setColor(Color.black);
    g.fillPolygon(xpoints, ypoints, 3);
  }

  /** Scroll the layer list up. */
  public void scrollUp()
  {
    up_arrow = false;
    // The window moves one row while staying inside the list; widgets are repositioned only by the
    // next layout call.
    if(all_visible == false && first_visible_layer > 0)
    {
      first_visible_layer--;
      last_visible_layer--;
    }
  }

  /** Scroll the layer list down. */
  public void scrollDown()
  {
    down_arrow = false;
    if(all_visible == false && last_visible_layer < layers.size()-1)
    {
      first_visible_layer++;
      last_visible_layer++;
    }
  }

  /** Paint the layer editor panel. */
  public void paint(Graphics graphics)
  {
    // Scroll buttons are drawn only while scrolling, with arrows in their middle third.
    if(all_visible == false)
    {
      drawBevel(up_sl_rect,(up_arrow == true)?1:0, graphics);
      drawBevel(down_sl_rect,(down_arrow == true)?1:0, graphics);
      drawArrow(new Rectangle(up_sl_rect.x+(up_sl_rect.width/3),up_sl_rect.y+(up_sl_rect.height/8),up_sl_rect.width/3,up_sl_rect.height*3/4), 0, graphics);
      drawArrow(new Rectangle(down_sl_rect.x+(down_sl_rect.width/3),down_sl_rect.y+(down_sl_rect.height/8),down_sl_rect.width/3,down_sl_rect.height*3/4), 1, graphics);
    }
    for(int i = 0; i < layers.size(); i++)
      {
        ToggleBar lay = (ToggleBar)layers.elementAt(i);
        // Only widgets with visible set are painted.
        if(lay.visible)
          lay.paint(graphics);
      }
    paintToolbar(graphics);
    if(repaint_background == true)
    {
      graphics.setColor(backgroundColor);
      // Clears one widget-height strip below the slot of the last layer, counted from the toolbar
      // without the scroll offset.
      graphics.fillRect(origx,origy+layer_list_height+(layers.size()*widget_height),widget_width*2,widget_height);
      repaint_background = false;
    } 
  }

  /** Paint the toolbar buttons and slider. */
  public void paintToolbar(Graphics graphics)
  {
    toolbar.paint(graphics);
    ToggleBar lay = (ToggleBar)layers.elementAt(cur_layer);
    // The slider shows the current layer's scale.
    toolbar.drawValue(lay.scale, graphics);
  }

  /** Paint a single layer. @param graphics Graphics context. @param layer_num Layer number to paint. */
  public void paintLayer(Graphics graphics, int layer_num) {
    PixelBuffer buf = (PixelBuffer)buffers.elementAt(layer_num);
    ToggleBar l = (ToggleBar)layers.elementAt(layer_num);
    // The preview is rebuilt from the layer buffer on every call before it is painted.
    l.buildPreview(buf, main);
    l.paintPreview(graphics);
  }

  /** Apply an edit record to the layer stack in the direction given by mode. @param ev Edit record. @param mode Direction, 0 or other. */
  public void applyHistoryEntry(Edit ev, int mode)
  {
    // A null record is ignored; no branch calls recomposite.
    if(ev != null)
    {
      Rectangle rect = ev.bounds;
    if(ev.kind == 0)
        {
      PixelBuffer buf = (PixelBuffer)buffers.elementAt(ev.layerIndex);
      // The patch arrays are row-major with stride rect.width: for bounds at (10,20) with width 4,
      // pixel (12,21) is entry 2+1·4 = 6.
      for(int x = rect.x; x < rect.x+rect.width; x++)
        for(int y = rect.y; y < rect.y+rect.height; y++)
        {
          // Mode 0 writes upperBits and any other mode writes lowerBits.
          if(mode == 0)
          buf.setArgb(x,y,ev.upperBits[(x-rect.x)+((y-rect.y)*rect.width)]);
              else
          buf.setArgb(x,y,ev.lowerBits[(x-rect.x)+((y-rect.y)*rect.width)]);
        }
        } else if(ev.kind == 1)
    {
      if(mode == 0)
            removeLayer(ev.layerIndex);
          else
      insertLayer(ev.layerIndex);
    } else if(ev.kind == 2)
    {
      if(mode == 0)
      {
        // Same cur_layer shift as insertLayer, but the layer is filled from upperBits.
        num_layers++;
        if(ev.layerIndex <= cur_layer)
          cur_layer += 1;
        PixelBuffer new_buffer = new PixelBuffer(lay_w,lay_h, ev.upperBits);
        layers.insertElementAt(new ToggleBar(main, widget_width, widget_height, icon_index, fillColor, highlightColor, shadowColor, offscreenImage, new_buffer, modeEnabled, lockable), ev.layerIndex);
        buffers.insertElementAt(new_buffer, ev.layerIndex);
      } else
        removeLayer(ev.layerIndex);
          
    } else if(ev.kind == 3)
    {
      if(mode == 0)
        removeLayer(ev.layerIndex);
      else
      {
        num_layers++;
        // cur_layer always moves up by one here, whatever the index.
        cur_layer++;
        PixelBuffer new_buffer = new PixelBuffer(lay_w,lay_h, ev.upperBits);
        layers.insertElementAt(new ToggleBar(main, widget_width, widget_height, icon_index, fillColor, highlightColor, shadowColor, offscreenImage, new_buffer, modeEnabled, lockable), ev.layerIndex);
        buffers.insertElementAt(new_buffer, ev.layerIndex);
      }
    
    } else if(ev.kind == 4)
        {
          // Both modes make the same call: kind 4 passes cmd 1 and kind 5 passes cmd 2 to
          // moveLayer.
          if(mode == 0)
            moveLayer(ev.kind-3, ev.layerIndex);
      else
            moveLayer(ev.kind-3, ev.layerIndex);
    } else if(ev.kind == 5)
    {
      if(mode == 0)
            moveLayer(ev.kind-3, ev.layerIndex);
      else
            moveLayer(ev.kind-3, ev.layerIndex);
    } else if(ev.kind == 6)
        {
      if(mode == 0)
      {
        // Restore the two layers that were merged and drop the merged one.
        PixelBuffer lower_buffer = new PixelBuffer(lay_w, lay_h, ev.lowerBits);
        // Because both buffers are inserted at the same index, the upper_buffer layer ends up at
        // layerIndex and lower_buffer right after it; the entry that was at layerIndex shifts to
        // layerIndex+2 and is then removed.
        layers.insertElementAt(new ToggleBar(main, widget_width, widget_height, icon_index, fillColor, highlightColor, shadowColor, offscreenImage, lower_buffer, modeEnabled, lockable), ev.layerIndex);
        buffers.insertElementAt(lower_buffer, ev.layerIndex);
        PixelBuffer upper_buffer = new PixelBuffer(lay_w, lay_h, ev.upperBits);
        layers.insertElementAt(new ToggleBar(main, widget_width, widget_height, icon_index, fillColor, highlightColor, shadowColor, offscreenImage, upper_buffer, modeEnabled, lockable), ev.layerIndex);
        buffers.insertElementAt(upper_buffer, ev.layerIndex);
        // Direct inserts skip insertLayer, so the count is raised twice here; after removeLayer
        // lowers it, the net change is one.
        num_layers++;
        num_layers++;
        removeLayer(ev.layerIndex+2);
      } else {
        // Merge the layers again.
        cur_layer = ev.layerIndex;
        // mergeLayers merges layerIndex with layerIndex+1, so both must exist.
        selection = cur_layer;
            mergeLayers();
      }
    }
    }
  }

}
