/*
 * Implements a color picker panel that holds one color in both RGB and HSB form, plus several tool
 * settings whose controls depend on a mode number. layout computes absolute rectangles for every
 * part, and renderBuffer then paints the unchanging background into staticBuffer. paintAll copies
 * that background into the back buffer and draws the changing markers and mode label on top.
 * hitTest routes a click to one picker, stepper or toggle method, which edits the shared values
 * array or a setting field, and returns an action code for the caller. The channel, hue/saturation
 * and value pickers each recompute the other color form so RGB and HSB stay in step.
 */
package app.paint;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;

public class ColorPicker extends BaseWidget {
   /**
    * All rectangles hold absolute coordinates set by layout, and drawing subtracts bounds.x and
    * bounds.y because both buffers are only widget-sized. xField, yField and angleField stay null
    * until layout runs.
    */
   Rectangle satBox, frame, previewBox, brightnessBar, modeLabel, xField, 
             yField, angleField;
   /**
    * Row i holds a gradient bar in column 0 and step buttons in columns 1 to 4 (+10, -10, +1, -1).
    * Rows 0 to 3 edit red, green, blue and alpha, and row 4 edits the HSB value.
    */
   Rectangle[][] controls;
   Image staticBuffer; 
   Graphics bufferGraphics;
   
   /**
    * Each of these is a 0/1 flag flipped by its toggle method.
    */
   int andMode, airBrush, splineMode; 
   /**
    * Indices 0 to 2 are red, green and blue (0 to 255), 3 is alpha, and 4 to 6 are hue, saturation
    * and value scaled to 0 to 100.
    */
   int[] values;  
   /**
    * Set from brightnessBar in the range 0 to 100 and kept apart from values[6], so it never
    * changes the color.
    */
   int brightness;
   /**
    * rangeStart and rangeEnd run 0 to 255, angle runs 0 to 180 and is shown as angle - 90, and the
    * offsets are tenths, shown divided by 10.
    */
   int rangeStart, rangeEnd, angle, xOffset, yOffset; 
   Rectangle rangeBox;
   
   /**
    * Mode 0 is paint, 1 and 2 are range start and end, 3 is erase, 4 is brush offsets and angle,
    * and 5 is curve type. The mode decides which extra controls hitTest accepts and paintModeLabel
    * draws.
    */
   int mode;
   boolean alphaEnabled, paintEnabled;
   
   /*
    * Constructor for the class takes width (w), height (h), component (c),
    * fill, highlight and shadow colors and a few booleans indicating
    * ability of various widget functions.
    */
   public ColorPicker(Component c, int w, int h, Color fillColor, Color highlightColor, Color shadowColor,
         boolean alpha, boolean p) {
      super();
      bounds = new Rectangle();
      satBox = new Rectangle();
      previewBox = new Rectangle();
      brightnessBar = new Rectangle();
      modeLabel = new Rectangle();
      rangeBox = new Rectangle();
      mode = 0;
      rangeStart = 0;
      rangeEnd = 0;
      angle = 90;
      xOffset = 10;
      yOffset = 10;
      airBrush = 0;
      // Only the array is created here; layout fills every entry, so hitTest and the painters need
      // layout to run first.
      controls = new Rectangle[5][5];
      values = new int[7];
      alphaEnabled = alpha;
      paintEnabled = p;

      this.fillColor = fillColor;
      this.highlightColor = highlightColor;
      this.shadowColor = shadowColor;

      brightness = 100;
      values[0] = 0;
      values[1] = 0;
      values[2] = 0;
      values[3] = 255;
      values[4] = 0; 
      values[5] = 0; 
      values[6] = 100;
      splineMode = 1;
      width = w;
      height = h;
      andMode = 0;
      frame = new Rectangle();
      // Both images are width x height. staticBuffer keeps the static background from renderBuffer,
      // and paintAll copies it onto offscreen before drawing the dynamic parts.
      buffer = c.createImage(width, height);
      backGraphics = buffer.getGraphics(); 
      staticBuffer = c.createImage(width, height);
      bufferGraphics = staticBuffer.getGraphics();
   }   
      
   public int getChannel(int i) {
      return values[i];
   }

/*
 * Function: finalize
 * Destroys graphic objects prior to deleting widget.
 */        
   @Override
   protected void finalize() {
      backGraphics.dispose();
      buffer.flush();
      bufferGraphics.dispose();
      staticBuffer.flush();
   }   
      
/*
 * Function: hitTest
 * Takes a mouse click point (p) as input. 
 * Returns one of several integers indicating which action to do in main 
 * widget routine based on which part of the widget was clicked.
 */         
   public int hitTest(Point p) {
      // Results: -1 means a miss, 0 means a step button, 1 is hue/saturation, 2 to 6 are the
      // gradient bars, 7 is brightness, 8 is the paint or erase toggle, 9 is range, 10 to 12 are
      // x, y and angle, and 13 is the curve toggle.
      int action= -1;
      if (bounds.contains(p)) {
         // The checks run in order, so a point inside satBox never reaches the later branches even
         // where rectangles overlap.
         if (satBox.contains(p)) {
            pickHueSat(p);
            action = 1;
         }  else if (brightnessBar.contains(p)) {
            dragBrightness(p);
            action = 7;
         } else if (mode == 0 && paintEnabled && modeLabel.contains(p)) {
            toggleAndMode();
            action = 8;
         } else if ((mode == 1 || mode == 2) && rangeBox.contains(p)) {
            pickRange(p, mode);
            action = 9;
         } else if (mode == 3 && modeLabel.contains(p)) {
            toggleAirBrush();
            action = 8;
         } else if (mode == 5 && modeLabel.contains(p)) {
            toggleSpline();
            action = 13;
         } else if (mode == 4 && (xField.contains(p) || yField.contains(p) || angleField.contains(p))) {
            if (xField.contains(p)) {
               dragXOffset(p);
               action = 10;
            } else if (yField.contains(p)) {
               dragYOffset(p);
               action = 11;
            } else if (angleField.contains(p)) {
               pickAngle(p);
               action = 12;
            } 
         } else {            
            // The loop stops after the first hit because action is no longer -1, and it skips the
            // alpha row when alpha is disabled.
            for (int i = 0; action == -1 && i < 5; i++) {
               if ((i != 3 || alphaEnabled)) { 
                  if (controls[i][0].contains(p)) {
                     if (i < 4) {
                        pickChannel(p, i);
                     } else {
                        pickValue(p, 0, -1);
                     }
                     // Gives 2 to 5 for the red, green, blue and alpha bars and 6 for the value
                     // bar.
                     action = i + 2;
                  } else if (controls[i][1].contains(p) || 
                     controls[i][2].contains(p) ||
                     controls[i][3].contains(p) ||
                     controls[i][4].contains(p)) {
                     // Row 4 steps values[6] within 0 to 100, and alpha keeps a floor of 1, so it
                     // never steps down to fully transparent.
                     int channel = i;
                     int lowbound = 0;
                     int highbound = 255;
                     if (i == 4) {
                        channel = 6;
                        highbound = 100;
                     } else if (i == 3) {
                        lowbound = 1;
                     }

                     // The guards keep each step inside its bounds. For red at 246, 246 < 255 - 9
                     // fails, so +10 does nothing, while +1 still reaches 247. A refused step
                     // changes nothing but still returns 0.
                     if (controls[i][1].contains(p) && 
                        values[channel] < (highbound - 9)) {
                        values[channel] += 10;
                     } else if (controls[i][2].contains(p) &&
                         values[channel] > (9 + lowbound)) {
                           values[channel] -= 10;
                     } else if (controls[i][3].contains(p) &&
                        values[channel] < highbound) {
                           values[channel] += 1;
                     } else if (controls[i][4].contains(p) &&
                        values[channel] > lowbound) {
                           values[channel] -= 1;
                     }
                     // After a step, RGB and HSB are resynchronized. For rows 0 to 3, setChannels
                     // writes the value back to itself and recomputes HSB; for row 4, pickValue
                     // recomputes RGB from the new value.
                     if (i < 4) {
                        setChannels(values[channel], 0, 0, 0, i);
                     } else {
                        pickValue(null, values[6], 0);
                     }
                     action = 0;
                  }
               }
            }
         } 
      }
      return action;
   }
      
   //*** Color Functions
   
/*
 * Function: pickHueSat
 * This is executed when a new hue/sat combination is chosen and updates
 * the RGB values from it.
 */            
   public void pickHueSat(Point p) {
      // Both bounds are inclusive, so offsets run 0 to 100 on a 100-pixel box, covering its far
      // edge as well.
      if (p.x - satBox.x >= 0 && p.x - satBox.x <= satBox.width && 
         p.y - satBox.y >= 0 && p.y - satBox.y <= satBox.height) {
         values[4] = p.x - satBox.x;
         values[5] = p.y - satBox.y;
         // The x offset becomes hue and the y offset becomes saturation, both divided by 100, with
         // values[6] kept. For example, a click 50 right and 25 down gives HSB (0.5, 0.25, v).
         values[0] = Color.getHSBColor((float)values[4] / 100, 
               (float)values[5] / 100, 
               (float)values[6] / 100).getRed();
         values[1] = Color.getHSBColor((float)values[4] / 100, 
               (float)values[5] / 100, 
               (float)values[6] / 100).getGreen();
         values[2] = Color.getHSBColor((float)values[4] / 100, 
               (float)values[5] / 100, 
               (float)values[6] / 100).getBlue();
      }
   }

/*
 * Function: pickChannel
 * This is executed when a RGB or alpha channel specific chart is clicked.
 */                  
   public void pickChannel(Point p, int channel) {
      float[] hsb = new float[3];
      // Offset 1 maps to 0. Alpha requires offset 2, so the lowest alpha a click can set is 5.
      int lowbound = 1;
      
      if (channel == 3) {
         lowbound = 2;
      }
      
      if (p.x - controls[channel][0].x >= lowbound && 
         p.x - controls[channel][0].x <= (controls[channel][0].width - 2))
      {
         // Offsets 1 to 52 on the 54-pixel bar map to 0 to 255, for example offset 27 gives 130.
         values[channel] = (p.x - controls[channel][0].x - 1) * 5;
         // HSB is recomputed from RGB and truncated to whole hundredths, so pure red (255, 0, 0)
         // gives 0, 100, 100. A later RGB rebuild from these numbers can differ slightly from the
         // clicked value.
         Color.RGBtoHSB(values[0], values[1], values[2], hsb);
         values[4] = (int)(hsb[0] * 100);
         values[5] = (int)(hsb[1] * 100);
         values[6] = (int)(hsb[2] * 100);
      }
   }

/*
 * Function: pickRange
 * This is executed when range start/end point is clicked.
 */         
   public void pickRange(Point p, int range) {
      // Uses the same 1 to 52 offset window and times-5 mapping as the channel bars, giving 0 to
      // 255.
      if (p.x - rangeBox.x >= 1 && p.x - rangeBox.x <= (rangeBox.width - 2)) {
         if (range == 1) {
            rangeStart = (p.x - rangeBox.x - 1) * 5;
         } else {
            rangeEnd = (p.x - rangeBox.x - 1) * 5;
         }
      }
   }
   
/*
 * Function: pickAngle
 * This is executed when a new angle is chosen in paint brush effects mode.
 */         
   public void pickAngle(Point p) {
      if (p.x - angleField.x >= 1 && p.x - angleField.x <= (angleField.width - 2)) {
         // Offsets 1 to 37 on the 39-pixel field give angles 0 to 180, displayed as -90 to 90.
         angle = (p.x - angleField.x - 1) * 5;
      }
   }
   
/*
 * Function: setOffsets
 * Sets the x offset, y offset and angle.
 */         
   public void setOffsets(int nx, int ny, int nang) {
      // No range checks are made, so values outside what the drag methods produce are stored as
      // given.
      xOffset = nx;
      yOffset = ny;
      angle = nang;
   }
      
   
/*
 * Function: dragXOffset
 * This is executed when a x offset is dragged in paint brush mode.
 */         
   public void dragXOffset(Point p) {
      if (p.y - xField.y >= 0 && p.y - xField.y < xField.height) {
         // Measured upward from the bottom: top row offset 0 gives 20, and the bottom row offset
         // 19 gives 1, displayed as 2.0 and 0.1.
         xOffset = xField.height - p.y + xField.y;
      }
   }   
   
/*
 * Function: dragYOffset
 * This is executed when a y offset is dragged in paint brush mode.
 */         
   public void dragYOffset(Point p) {
      if (p.y - yField.y >= 0 && p.y - yField.y < yField.height) {
         yOffset = yField.height - p.y + yField.y;
      }
   }      
   
/*
 * Function: dragBrightness
 * This is executed when brightness is dragged.
 */
   public void dragBrightness(Point p) {
      if (p.y - brightnessBar.y >= 0 && p.y - brightnessBar.y <= brightnessBar.height) {
         // The inclusive range on a 25-pixel bar gives 100 at the top and 0 at the bottom edge, in
         // steps of 4.
         brightness = (brightnessBar.height - p.y + brightnessBar.y) * 4;
      }
   }      
   
/*
 * Function: pickValue
 * Sets the HSB value from its gradient chart (channel -1) or from val,
 * then updates the RGB values.
 */    
   public void pickValue(Point p, int val, int channel) {
      if (channel == -1) {
         // Offsets 1 to 51 map through times 2 to values 0 to 100.
         if (p.x - controls[4][0].x >= 1 && 
            p.x - controls[4][0].x <= (controls[4][0].width - 3)) {
            values[6] = (p.x - controls[4][0].x - 1) * 2;
         }
      } else {
         // val is stored without a range check; callers pass 0 to 100.
         values[6] = val;
      }
      // RGB is rebuilt from the current hue, saturation and new value.
      values[0] = Color.getHSBColor((float)values[4] / 100, 
            (float)values[5] / 100, 
            (float)values[6] / 100).getRed();
      values[1] = Color.getHSBColor((float)values[4] / 100, 
            (float)values[5] / 100, 
            (float)values[6] / 100).getGreen();
      values[2] = Color.getHSBColor((float)values[4] / 100, 
            (float)values[5] / 100, 
            (float)values[6] / 100).getBlue();
   }
   
 
/*
 * Function: setChannels
 * Sets color channel values from an outside color or swatch.
 */  
   public void setChannels(int c, int r, int g, int b, int channel) {
      // Channel -1 loads a whole color, with c as alpha. Otherwise c replaces values[channel],
      // which is meant as 0 to 3.
      if (channel == -1) {
         values[3] = c;
         values[0] = r;
         values[1] = g;
         values[2] = b;
      } else { 
         values[channel] = c;
      }
      float[] hsb = new float[3];
      // HSB is always recomputed, even when only alpha changed.
      Color.RGBtoHSB(values[0], values[1], values[2], hsb);
      values[4] = (int)(hsb[0] * 100);
      values[5] = (int)(hsb[1] * 100);
      values[6] = (int)(hsb[2] * 100);
   }
   
   
   /**
    * Acts like setChannels with channel -1 but leaves alpha unchanged.
    */
   public void setRgb(int r, int g, int b) {
      values[0] = r;
      values[1] = g;
      values[2] = b;
      float[] hsb = new float[3];
      Color.RGBtoHSB(values[0], values[1], values[2], hsb);
      values[4] = (int)(hsb[0] * 100);
      values[5] = (int)(hsb[1] * 100);
      values[6] = (int)(hsb[2] * 100);
   }
   
  /*
   * Function: setAlphaFrom
   * Sets the alpha value from the mask's current opacity.
   */  
   public void setAlphaFrom(GlyphMask m) {
      // Only alpha changes, so RGB and HSB stay as they were.
      values[3] = m.opacities[m.getIndex()];
   }   
   
   
 /*
  * Function: toggleAndMode
  * Toggles between normal and AND paint mode.
  */  
   public void toggleAndMode() {
      // 1 - x swaps 0 and 1; the same holds for the other two toggles.
      andMode = 1 - andMode;
   }         
   
   
 /*
  * Function: toggleAirBrush
  * Toggles between brush and air brush in erase mode.
  */  
   public void toggleAirBrush() {
      airBrush = 1 - airBrush;
   }               
   
 /*
  * Function: toggleSpline
  * Toggles between bezier and spline curve type.
  */  
   public void toggleSpline() {
      splineMode = 1 - splineMode;
   } 
   
/*
 * Function: getAndMode
 * Gets normal/AND paint mode.
 */            
   public int getAndMode() {
      return andMode;
   }           

/*
 * Function: getAirBrush
 * Gets brush/air brush erase mode.
 */            
   public int getAirBrush() {
      return airBrush;
   }               
   
   /**
    * No range check; a mode outside 0 to 5 draws no mode controls and accepts no mode clicks.
    */
   public void setPreviewMode(int mod) {
      mode = mod;
   }
   
/*
 * Display Functions:
 */          

/*
 * Function: paintPanel
 * Paints the panel unless locked.
 */              
   public void paintPanel(Graphics g, boolean lock) {  
      // Unlike paintAll, this does not recompose the back buffer, so markers stay as the last
      // paintAll or renderBuffer left them.
      if (!lock) {
         paint(g);
      }
   }   
   
/*
 * Function: paintAll
 * Redraws mode label and controls offscreen, then paints the panel.
 */               
   public void paintAll(Graphics g, boolean lock) { 
      if (!lock) {
         // The background copy must come first, or markers from the previous frame would remain
         // under the new ones.
         backGraphics.drawImage(staticBuffer, 0, 0, null); // copy static background
         paintModeLabel(backGraphics);
         paintControls(backGraphics);
         paint(g);
      }
   }      
  
/*
 * Function: paintControls
 * Paints entry fields and indicators.
 */         
   public void paintControls(Graphics g) {
      g.setFont(new Font("Helvetica", Font.PLAIN, 12));
      g.setColor(Color.black);
      int index;
      String channels = "RGBAV";
    
      for (int i = 0; i < 5; i++) {
         if (i != 3 || alphaEnabled) {
            if (i == 0) {
               g.setColor(Color.red);
            } else if (i == 1) {
               g.setColor(Color.green);
            } else if (i == 2) {
               g.setColor(Color.blue);
            } else {
               g.setColor(Color.black);
            }
            // Labels are drawn 2 pixels above each bar, in buffer coordinates.
            g.drawString(String.valueOf(channels.charAt(i)), 
               controls[i][0].x - bounds.x, controls[i][0].y - bounds.y - 2);
            g.setColor(Color.black);
            if (i == 4) {
               index = 6;
            } else {
               index = i;
            }
            // Row 4 shows values[6] rather than values[4], which holds hue.
            g.drawString(String.valueOf(values[index]), controls[i][0].x + 
            20 - bounds.x, controls[i][0].y - bounds.y - 2);
         }
      }
      
      // Brightness, hue and saturation read-outs sit 33 pixels below the value bar's top.
      g.drawString("D " + String.valueOf(brightness),
         controls[4][0].x - 15 - bounds.x, controls[4][0].y - bounds.y + 33);
      g.drawString("H " + String.valueOf(values[4]),
         controls[4][0].x + 20 - bounds.x, controls[4][0].y - bounds.y + 33);
      g.drawString("S " + String.valueOf(values[5]),
         controls[4][0].x + 55 - bounds.x, controls[4][0].y - bounds.y + 33);
 
      if (mode > 0) {
         if (mode == 1) {
            g.setColor(Color.white);
            // value / 5 + 1 inverts the click mapping, so 0 is drawn at x offset 1 and 255 at x
            // offset 52.
            g.drawLine(rangeBox.x - bounds.x + 1 + rangeStart / 5, rangeBox.y - bounds.y,
               rangeBox.x + 1 - bounds.x + rangeStart / 5, rangeBox.y - bounds.y + rangeBox.height);
            g.setColor(Color.black);
            g.drawString(String.valueOf(rangeStart), 100, 177);
         } else if (mode == 2) {
            g.setColor(Color.white);
            g.drawLine(rangeBox.x - bounds.x + 1 + rangeEnd / 5, rangeBox.y - bounds.y,
               rangeBox.x + 1 - bounds.x + rangeEnd / 5, rangeBox.y - bounds.y + rangeBox.height);
            g.setColor(Color.black);
            g.drawString(String.valueOf(rangeEnd), 100, 177);
         } else if (mode == 4) {            
            g.setColor(Color.white);
            g.drawLine(angleField.x - bounds.x + 1 + angle / 5, angleField.y - bounds.y,
               angleField.x + 1 - bounds.x + angle / 5, angleField.y - bounds.y + angleField.height);
            g.drawLine(xField.x - bounds.x, xField.y - bounds.y + xField.height - xOffset, 
               xField.x - bounds.x + xField.width, xField.y - bounds.y + xField.height - xOffset);
            g.drawLine(yField.x - bounds.x, yField.y - bounds.y + yField.height - yOffset, 
               yField.x - bounds.x + yField.width, yField.y - bounds.y + yField.height - yOffset);           
            g.setColor(Color.black);
            // The fixed y of 177 is in buffer coordinates and matches the label row that layout
            // places at y + 163.
            g.drawString(String.valueOf(angle - 90), 70, 177);
            g.drawString(String.valueOf((double)xOffset / 10), 125, 177);
            g.drawString(String.valueOf((double)yOffset / 10), 175, 177);
         }
      } 
      g.setColor(Color.black);
      // A 10-pixel black crosshair centred on the hue/saturation point.
      g.drawLine(satBox.x - bounds.x + values[4] - 5, satBox.y - bounds.y + values[5], 
         satBox.x - bounds.x + values[4] + 5, satBox.y - bounds.y + values[5]);
        g.drawLine(satBox.x - bounds.x + values[4], satBox.y - bounds.y + values[5] - 5, 
         satBox.x - bounds.x + values[4], satBox.y - bounds.y + values[5] + 5);
      g.setColor(Color.white);
      for (int i = 0; i < 4; i++) {
         if (i != 3 || alphaEnabled) {
            // Uses the same value / 5 + 1 placement as the click mapping in pickChannel.
            g.drawLine(controls[i][0].x - bounds.x + 1 + values[i] / 5, 
               controls[i][0].y - bounds.y, controls[i][0].x + 1 - bounds.x + values[i] / 5, 
               controls[i][0].y - bounds.y + controls[i][0].height);
         }
      }
      // The value marker uses value / 2 + 1, the inverse of pickValue's times-2 mapping.
      g.drawLine(controls[4][0].x - bounds.x + 1 + values[6] / 2, 
         controls[4][0].y - bounds.y, controls[4][0].x + 1 - bounds.x + values[6] / 2, 
         controls[4][0].y - bounds.y + controls[4][0].height);

      // Drawn brightness / 4 pixels up from the bar's bottom, matching dragBrightness.
      g.drawLine(brightnessBar.x - bounds.x, brightnessBar.y - bounds.y + brightnessBar.height - brightness / 4,
              brightnessBar.x - bounds.x + brightnessBar.width, 
              brightnessBar.y - bounds.y + brightnessBar.height - brightness / 4);
      // The preview uses only RGB, so alpha is not shown.
      g.setColor(new Color(values[0], values[1], values[2]));
      g.fillRect(previewBox.x - bounds.x + 1, previewBox.y - bounds.y + 1, 
            previewBox.width - 2, previewBox.height - 2); 
   }   
     
/*
 * Function: layout
 * Calculates absolute layout of the widget's parts.
 */           
   public void layout(int x, int y) {
      // Must run before renderBuffer, hitTest or any paint, because it creates every
      // sub-rectangle.
      bounds = new Rectangle(x, y, width, height);
      // Placed 10 pixels from the right edge, so it follows the widget width.
      satBox = new Rectangle(x + bounds.width - 110, y + 10, 100, 100);
      previewBox = new Rectangle(x + 10, y + 135, 50, 25);
      brightnessBar = new Rectangle(x + 65, y + 135, 17, 25);
      modeLabel =  new Rectangle(x + 95, y + 163, 80, 17);
      rangeBox =  new Rectangle(x + 130, y + 163, 54, 17);
      // xField overlaps modeLabel, but they are used in different modes, so hitTest never tests
      // both.
      xField =  new Rectangle(x + 95, y + 163, 17, 20);
      yField =  new Rectangle(x + 145, y + 163, 17, 20);
      angleField =  new Rectangle(x + 5, y + 163, 39, 17);
      
      for (int i = 0; i < 4; i++) {
         // The four channel rows sit 30 pixels apart, with their step buttons just right of the
         // bar.
         controls[i][0] = new Rectangle(x + 8, y + 18 + i * 30, 54, 17);
         controls[i][1] = new Rectangle(x + 63, y + 13 + i * 30, 10, 10);
         controls[i][2] = new Rectangle(x + 63, y + 28 + i * 30, 10, 10);
         controls[i][3] = new Rectangle(x + 75, y + 13 + i * 30, 10, 10);
         controls[i][4] = new Rectangle(x + 75, y + 28 + i * 30, 10, 10);
      }
      // The value row sits under satBox, aligned to the right edge like it.
      controls[4][0] = new Rectangle(x + bounds.width - 100, y + 125, 54, 17);
      controls[4][1] = new Rectangle(x + bounds.width - 100 + 55, y + 120, 10, 10);
      controls[4][2] = new Rectangle(x + bounds.width - 100 + 55, y + 135, 10, 10);
      controls[4][3] = new Rectangle(x + bounds.width - 100 + 67, y + 120, 10, 10);     
      controls[4][4] = new Rectangle(x + bounds.width - 100 + 67, y + 135, 10, 10);     
   }

/*
 * Function: paintModeLabel
 * Paints status label of current mode.
 */              
   public void paintModeLabel(Graphics g) {
      
      // Each branch frames the active control and writes the mode title at fixed buffer
      // coordinates.
      if (mode == 0 && paintEnabled) {         
         drawFrame(modeLabel, 0, g);
         g.setFont(new Font("Helvetica", Font.PLAIN, 12));
         g.setColor(Color.black);
         g.drawString("PAINT MODE", 10, 177);
         // This String local hides the int field for the rest of the block. The else-if tests were
         // already evaluated on the field, so the choice of branch is unaffected.
         String mode = "NORMAL";
         if (andMode == 1) {
            mode = "AND";
         }
         g.drawString(mode, modeLabel.x - bounds.x + 10,
              modeLabel.y - bounds.y + modeLabel.height - 3);
      } else if (mode == 1 || mode == 2) {
         drawFrame(rangeBox, 11, g);
         g.setFont(new Font("Helvetica", Font.PLAIN, 12));
         g.setColor(Color.black);
         g.drawString("COLOR RANGE", 10, 177);
         g.setColor(Color.black);
         // Filled black here; paintControls later draws the white marker over it.
         g.fillRect(rangeBox.x - bounds.x + 1, rangeBox.y - bounds.y + 1,
                rangeBox.width - 2, rangeBox.height - 2);
      } else if (mode == 3) {
         drawFrame(modeLabel, 0, g);
         g.setFont(new Font("Helvetica", Font.PLAIN, 12));
         g.setColor(Color.black);
         g.drawString("ERASE MODE", 10, 177);
         String mode = "BRUSH";
         if (airBrush == 1) {
            mode = "AIR BRUSH";
         }
         g.drawString(mode, modeLabel.x - bounds.x + 5,
              modeLabel.y - bounds.y + modeLabel.height - 3);
      } else if (mode == 4) { 
         drawFrame(xField, 11, g);
         drawFrame(yField, 11, g);
         drawFrame(angleField, 11, g);
         g.setColor(Color.black);
         g.fillRect(xField.x - bounds.x + 1, xField.y - bounds.y + 1,
                xField.width - 2, xField.height - 2);
         g.fillRect(yField.x - bounds.x + 1, yField.y - bounds.y + 1,
                yField.width - 2, yField.height - 2);
         g.fillRect(angleField.x - bounds.x + 1, angleField.y - bounds.y + 1,
                angleField.width - 2, angleField.height - 2);
         g.setFont(new Font("Helvetica", Font.PLAIN, 12));
         g.setColor(Color.black);
         g.drawString("Ang:", 45, 177);
         g.drawString("X:", xField.x - bounds.x + 18, 177);
         g.drawString("Y:", yField.x - bounds.x + 18, 177);
      } else if (mode == 5) {
         drawFrame(modeLabel, 0, g);
         g.setFont(new Font("Helvetica", Font.PLAIN, 12));
         g.setColor(Color.black);
         g.drawString("CURVE TYPE", 10, 177);
         String mode = "BEZIE";
         if (splineMode == 1) {
            mode = "SPLINE";
         }
         g.drawString(mode, modeLabel.x - bounds.x + 10,
              modeLabel.y - bounds.y + modeLabel.height - 3);
      }
   } 
   
/*
 * Function: renderBuffer
 * Paints the static background into staticBuffer: frames, hue/sat chart,
 * channel gradient bars and brightness bar.
 */           
   public void renderBuffer() { 
      // Must run after layout and before paintAll, which copies staticBuffer and would otherwise
      // copy an empty image.
      drawFrame(bounds, 0, bufferGraphics);
      // This is a 1 px border around satBox, which is 100 px wide.
      frame = new Rectangle(satBox.x - 1, satBox.y - 1, 102, 102);
      drawFrame(previewBox, 11, bufferGraphics);
      drawFrame(brightnessBar, 11, bufferGraphics);

      // Draws 101 by 101 single pixels with hue i/100 and saturation j/100 at full brightness, so
      // saturation increases downward, as pickHueSat reads it.
      for (int i = 0; i <= 100; i++) {
         for (int j = 100; j >= 0; j--) {       
            bufferGraphics.setColor(new Color(Color.HSBtoRGB((float)i / 100, (float)j / 100, 1)));
            bufferGraphics.drawLine(satBox.x - bounds.x + i, satBox.y - bounds.y + j,
                    satBox.x - bounds.x + i, satBox.y - bounds.y + j);
         }
      } 
      drawFrame(frame, 11, bufferGraphics); 
      for (int i = 0; i < 5; i++) {
         if (i != 3 || alphaEnabled) {
            drawFrame(controls[i][0], 11, bufferGraphics); 
            drawTriangle(controls[i][1], 0, bufferGraphics); 
            drawTriangle(controls[i][2], 1, bufferGraphics); 
            drawTriangle(controls[i][3], 0, bufferGraphics); 
            drawTriangle(controls[i][4], 1, bufferGraphics); 
         }
      } 
      // Draws 52 columns at x offsets 1 to 52 with levels 5 * i, from 0 to 255, matching
      // pickChannel's mapping.
      for (int i = 0; i <= 51; i++) {       
         for (int j = 0; j < 3; j++) {
            if (j == 0) {
               bufferGraphics.setColor(new Color(5 * i, 0, 0));
            } else if (j == 1) {
               bufferGraphics.setColor(new Color(0, 5 * i, 0));
            } else {
               bufferGraphics.setColor(new Color(0, 0, 5 * i));
            }
            bufferGraphics.drawLine(controls[j][0].x - bounds.x + i + 1, controls[j][0].y - bounds.y + 1, 
               controls[j][0].x - bounds.x + i + 1, controls[j][0].y - bounds.y + 
               controls[j][0].height - 2);
         }
         if (alphaEnabled) {
            bufferGraphics.setColor(new Color(5 * i, 5 * i, 5 * i));
            bufferGraphics.drawLine(controls[3][0].x - bounds.x + i + 1, controls[3][0].y - bounds.y + 1, 
               controls[3][0].x - bounds.x + i + 1, controls[3][0].y - bounds.y + 
               controls[3][0].height - 2);
         }
         // The value bar reuses the same black-to-white ramp.
         bufferGraphics.setColor(new Color(5 * i, 5 * i, 5 * i));
         bufferGraphics.drawLine(controls[4][0].x - bounds.x + i + 1, controls[4][0].y - bounds.y + 1, 
               controls[4][0].x - bounds.x + i + 1, controls[4][0].y - bounds.y + 
               controls[4][0].height - 2);
      } 
      // 23 rows shading from black at the top to grey level 220.
      for (int i = 0; i <= 22; i++) {  
            bufferGraphics.setColor(new Color(10 * i, 10 * i, 10 * i));
            bufferGraphics.drawLine(brightnessBar.x - bounds.x + 1, brightnessBar.y - bounds.y + 1 + i, 
               brightnessBar.x - bounds.x + brightnessBar.width - 2, brightnessBar.y - 
               bounds.y + i + 1); 
      }
      // Copying here means the back buffer already holds the background before the first paintAll.
      backGraphics.drawImage(staticBuffer, 0, 0, null); // copy static background
   }
}
