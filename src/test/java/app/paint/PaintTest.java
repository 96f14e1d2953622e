package app.paint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.lang.ref.WeakReference;
import org.junit.Test;

public class PaintTest
{
    static final int GREY = 0xff808080, CLEAR = 0x00ffffff;

    // presses a panel rectangle at an offset from its corner
    private static void press(Program p, Rectangle r, int dx, int dy) throws Exception
    {
        p.click(r.x + dx, r.y + dy);
    }

    private static void clicks(Program p, Rectangle r, int n) throws Exception
    {
        for (int i = 0; i < n; i++)
            p.click(r);
    }

    private static SliderPanel slider(Program p) { return p.canvas.canvasHolder.getSlider(); }

    // the dial sets each side to twice the offset from its centre
    private static void dial(Program p, int dx, int dy) throws Exception
    {
        // dial(10, 10) gives 20 by 20, dial(7, 3) gives 14 by 6.
        Rectangle d = slider(p).dialArea;
        p.click(d.x + d.width / 2 + dx, d.y + d.height / 2 + dy);
    }

    // freehand with the pencil 20 wide: an opaque band of a swatch over rows y - 9 .. y + 9, then
    // the pencil back to 1
    private static void band(Program p, int swatch, int x0, int x1, int y) throws Exception
    {
        p.key('F');
        p.key('P');
        p.click(p.canvas.palette.swatchBounds[swatch]);
        dial(p, 10, 10);
        p.paint(0, x0, y, x1, y);
        p.click(slider(p).resetArea);
    }

    // grey 128 over rows 91..109
    private static void greyBand(Program p) throws Exception { band(p, 24, 10, 290, 100); }

    private static int alpha(int argb) { return argb >>> 24; }

    /**
     * The current paint colour with its alpha.
     */
    private static int tint(Program p) { return p.canvas.canvasHolder.getTool().tint.getArgb(); }

    // a click stamps the brush once: the painted pixels fill its w x h box but for the rasteriser's
    // edge rows
    private static void assertStamp(Program p, int x, int y, int w, int h) throws Exception
    {
        // screenX and screenY turn picture coordinates into window ones; pixel reads the picture.
        p.click(p.screenX(x), p.screenY(y));
        Rectangle box = null;
        // The search reaches 30 pixels each way, so a stamp must be smaller than that and kept
        // apart from earlier paint.
        for (int i = x - 30; i < x + 30; i++)
            for (int j = y - 30; j < y + 30; j++)
                if (p.pixel(i, j) != CLEAR) {
                    if (box == null) box = new Rectangle(i, j, 1, 1);
                    else box.add(new Rectangle(i, j, 1, 1));
                }
        // For w 14 the box must fit within x - 7 .. x + 6 and be at least 12 wide.
        assertTrue(box + "", new Rectangle(x - w / 2, y - h / 2, w, h).contains(box)
                && box.width >= w - 2 && box.height >= h - 2);
    }

    @Test
    public void eachBrushPaintsAsItsCodeComputesChosenByGridOrKey() throws Exception
    {
        Program p = new Program();
        try {
            greyBand(p);
            p.click(p.canvas.palette.swatchBounds[0]);
            String keys = "PBAENOXYZUR";
            for (int b = 0; b < 11; b++) {
                // Even brushes are picked on the grid, odd ones by key: B, E, O, Y and U sit at
                // indices 1, 3, 5, 7 and 9 of keys; the other letters go unused.
                if (b % 2 == 0) p.click(p.canvas.brushBar.cells[b]);
                else p.key(keys.charAt(b));
                assertEquals(b, p.canvas.brushBar.getSelected());
                assertEquals(b, p.canvas.canvasHolder.getTool().getIndex());
                // a stroke down across the band; the finger starts inside it and drags it out
                int x = 15 + 26 * b;
                p.paint(0, x, b == 9 ? 100 : 60, x, 140);
            }
            // pencil: one pixel wide, black over the band and over the clear picture
            assertEquals(0xff000000, p.pixel(15, 100));
            assertEquals(0xff000000, p.pixel(15, 60));
            assertEquals(GREY, p.pixel(16, 100));
            // brush and airbrush: 12 wide, solid in the middle, softer at the rim, the airbrush in steps
            assertEquals(0xff000000, p.pixel(41, 60));
            assertEquals(0xff000000, p.pixel(41, 100));
            assertTrue(alpha(p.pixel(35, 60)) > 0 && alpha(p.pixel(35, 60)) < 255);
            // The airbrush at 67 rises in alpha from 61 toward its centre.
            assertEquals(0xff000000, p.pixel(67, 60));
            assertTrue(alpha(p.pixel(61, 60)) < alpha(p.pixel(62, 60)));
            assertTrue(alpha(p.pixel(62, 60)) < alpha(p.pixel(63, 60)));
            assertTrue(alpha(p.pixel(63, 60)) < 255);
            // eraser: cleared to transparent, the band beside the stroke kept
            assertEquals(CLEAR, p.pixel(93, 100));
            assertEquals(GREY, p.pixel(100, 100));
            // dodge lightens the grey, burn darkens it
            int dodged = p.pixel(119, 100), burnt = p.pixel(145, 100);
            assertEquals(0xff, alpha(dodged));
            assertTrue((dodged & 0xff) > 0x80 && (dodged >> 8 & 0xff) > 0x80 && (dodged >> 16 & 0xff) > 0x80);
            assertEquals(0xff, alpha(burnt));
            assertTrue((burnt & 0xff) < 0x80 && (burnt >> 8 & 0xff) < 0x80 && (burnt >> 16 & 0xff) < 0x80);
            // tones: 1, 2 and 3 black pixels in each 2x2 cell
            for (int tone = 6; tone <= 8; tone++) {
                // Tone brushes 6, 7 and 8 give tone - 5 black pixels per cell.
                int x = 15 + 26 * tone, black = 0;
                for (int i = 0; i < 2; i++)
                    for (int j = 0; j < 2; j++) {
                        int argb = p.pixel(x + i, 100 + j);
                        assertTrue(argb == 0xff000000 || argb == GREY);
                        if (argb == 0xff000000) black++;
                    }
                assertEquals(tone - 5, black);
            }
            // finger: the grey is carried out below the band
            int smeared = p.pixel(249, 115);
            assertTrue(alpha(smeared) > 0);
            assertEquals(0x808080, smeared & 0xffffff);
            // blur: the band's edge is softened both ways
            assertTrue(alpha(p.pixel(275, 90)) > 0);
            assertTrue(alpha(p.pixel(275, 91)) < 255);
        } finally {
            p.close();
        }
    }

    @Test
    public void colourBoxBarsAndStepButtonsSetThePaintColour() throws Exception
    {
        Program p = new Program();
        try {
            ColorPicker box = p.canvas.colorBox;
            p.key('F');
            p.key('P');
            // each bar pixel n past the first is 5 steps: red 200, blue 50, alpha 125
            press(p, box.controls[0][0], 41, 5);
            clicks(p, box.controls[1][1], 3); // green +10
            clicks(p, box.controls[1][2], 1); // -10
            clicks(p, box.controls[1][3], 2); // +1
            clicks(p, box.controls[1][4], 1); // -1
            Rectangle blue = box.controls[2][0];
            p.drag(0, blue.x + 30, blue.y + 5, blue.x + 11, blue.y + 5); // dragged along the bar
            press(p, box.controls[3][0], 26, 5);
            p.paint(0, 20, 20, 60, 20);
            // Red 40 * 5 = 200 (0xc8), green 3 * 10 - 10 + 2 - 1 = 21 (0x15), blue 10 * 5 = 50
            // (0x32), alpha 25 * 5 = 125 (0x7d); on the clear picture the pencil stores the colour
            // unblended.
            assertEquals(0x7dc81532, p.pixel(40, 20));

            // the hue and saturation box, then the value bar at 2 steps a pixel
            press(p, box.satBox, 60, 80);
            // Offset 41 is 40 pixels in: 40 * 2 = 80, the 0.8 brightness below; alpha stays 125.
            press(p, box.controls[4][0], 41, 5);
            p.paint(0, 20, 30, 60, 30);
            assertEquals(0x7d000000 | Color.HSBtoRGB(0.6f, 0.8f, 0.8f) & 0xffffff, p.pixel(40, 30));

            // the D bar thins the stroke out at random; at the top it is whole again
            Rectangle d = box.brightnessBar;
            press(p, d, 5, d.height - 1);
            p.paint(0, 20, 40, 220, 40);
            int dots = 0;
            for (int x = 20; x <= 220; x++)
                if (p.pixel(x, 40) != CLEAR) dots++;
            // At the bottom of the bar fewer than 20 of the 201 pixels are painted.
            assertTrue(dots < 20);
            press(p, d, 5, 0);
            p.paint(0, 20, 50, 220, 50);
            for (int x = 20; x <= 220; x++)
                assertEquals(0x7d000000 | Color.HSBtoRGB(0.6f, 0.8f, 0.8f) & 0xffffff, p.pixel(x, 50));
        } finally {
            p.close();
        }
    }

    @Test
    public void paintModeAndAirBrushTogglesChangeHowPaintBlends() throws Exception
    {
        Program p = new Program();
        try {
            ColorPicker box = p.canvas.colorBox;
            greyBand(p);
            p.click(p.canvas.palette.swatchBounds[2]); // red
            // AND multiplies with what is there: red over grey 128
            p.click(box.modeLabel);
            p.paint(0, 20, 95, 60, 95);
            // Red times grey: 255 * 128 / 255 = 128 in red, 0 in green and blue.
            assertEquals(0xff800000, p.pixel(40, 95));
            // NORMAL lays half-alpha red over it: (255 * 125 + 128 * 130) / 255 and 128 * 130 / 255
            p.click(box.modeLabel);
            press(p, box.controls[3][0], 26, 5);
            p.paint(0, 20, 105, 60, 105);
            assertEquals(0xffbe4141, p.pixel(40, 105));

            // the eraser at alpha 125, one stamp each: the air brush takes less off at the rim
            p.key('E');
            press(p, box.controls[3][0], 26, 5);
            p.click(p.screenX(100), p.screenY(100));
            // With the eraser, the mode label turns on the air brush.
            p.click(box.modeLabel);
            p.click(p.screenX(200), p.screenY(100));
            assertTrue(alpha(p.pixel(100, 100)) < 255 && alpha(p.pixel(200, 100)) < 255);
            // Four pixels off centre the air brush leaves more alpha than the plain eraser.
            assertTrue(alpha(p.pixel(96, 100)) < alpha(p.pixel(196, 100)));
        } finally {
            p.close();
        }
    }

    @Test
    public void rangeBoxSetsTheBucketTolerance() throws Exception
    {
        Program p = new Program();
        try {
            // grey 128 over grey 64, twice, apart
            for (int x = 10; x < 300; x += 180) {
                band(p, 24, x, x + 100, 100);
                // Grey 64 over rows 110..128 meets grey 128 over rows 91..109; the pairs span x
                // 10..110 and 190..290.
                band(p, 16, x, x + 100, 119);
            }
            p.key('K');
            p.click(p.canvas.palette.swatchBounds[2]);
            // At the default range the bucket fills only the grey 128, leaving the grey 64.
            p.click(p.screenX(60), p.screenY(100));
            assertEquals(0xffff0000, p.pixel(60, 100));
            assertEquals(0xff404040, p.pixel(60, 120));
            // 70 takes in grey 64 beside grey 128, not the clear picture around
            press(p, p.canvas.colorBox.rangeBox, 15, 5);
            p.click(p.canvas.palette.swatchBounds[6]);
            // The second pair is still untouched by the first fill.
            p.click(p.screenX(240), p.screenY(100));
            // 128 - 64 = 64 lies within 70, so both greys fill, but not the clear picture around.
            assertEquals(0xff0000ff, p.pixel(240, 100));
            assertEquals(0xff0000ff, p.pixel(240, 120));
            assertEquals(CLEAR, p.pixel(240, 60));
            assertEquals(CLEAR, p.pixel(150, 100));
        } finally {
            p.close();
        }
    }

    @Test
    public void paletteLoadsOnClickAndStoresOnRightOrControlClick() throws Exception
    {
        Program p = new Program("pallet5=123456");
        try {
            SwatchGrid palette = p.canvas.palette;
            p.key('F');
            p.key('P');
            p.click(palette.swatchBounds[5]);
            p.paint(0, 20, 20, 60, 20);
            assertEquals(0xff123456, p.pixel(40, 20));

            Rectangle right = palette.swatchBounds[9], control = palette.swatchBounds[10];
            // A right press stores the current colour in swatch 9, a control press in swatch 10,
            // without loading either.
            p.drag(InputEvent.BUTTON3_MASK, right.x + 5, right.y + 5);
            press(p, p.canvas.colorBox.controls[0][0], 41, 5); // red 200
            p.drag(InputEvent.CTRL_MASK, control.x + 5, control.y + 5);
            assertEquals(0xff123456, palette.swatches[9].getArgb());
            // Only red changed between the two stores: 200 = 0xc8.
            assertEquals(0xffc83456, palette.swatches[10].getArgb());
            p.click(palette.swatchBounds[9]);
            p.paint(0, 20, 30, 60, 30);
            assertEquals(0xff123456, p.pixel(40, 30));
        } finally {
            p.close();
        }
    }

    @Test
    public void brushSliderSetsWidthHeightAndAngle() throws Exception
    {
        Program p = new Program();
        try {
            SliderPanel s = slider(p);
            p.key('F');
            p.key('P');
            dial(p, 7, 3);
            assertStamp(p, 30, 30, 14, 6);
            // the left end of the angle bar turns it by 90 degrees
            press(p, s.angleBarArea, 0, 5);
            // The angle bar's left end swaps the sides, 14 by 6 to 6 by 14.
            assertStamp(p, 130, 30, 6, 14);
            // + grows both sides by one; reset goes back to a single pixel
            p.click(s.increaseArea);
            p.click(s.increaseArea);
            press(p, s.angleBarArea, 20, 5);
            // Two increases make 16 by 8; at offset 20 on the angle bar the stamp is 16 wide
            // again.
            assertStamp(p, 30, 130, 16, 8);
            p.click(s.resetArea);
            assertStamp(p, 130, 130, 1, 1);
            // dragging on the dial with shift keeps the sides equal
            Rectangle d = s.dialArea;
            int cx = d.x + d.width / 2, cy = d.y + d.height / 2;
            // The drag ends at offset (5, 9); with shift both sides take 2 * 5 = 10.
            p.drag(InputEvent.SHIFT_MASK, cx + 2, cy + 9, cx + 5, cy + 9);
            assertStamp(p, 230, 30, 10, 10);
        } finally {
            p.close();
        }
    }

    @Test
    public void dropperTakesTheColourUnderThePointerAndWithShiftItsAlpha() throws Exception
    {
        Program p = new Program();
        try {
            greyBand(p);
            // a half-alpha red stroke off the band
            p.click(p.canvas.palette.swatchBounds[2]);
            press(p, p.canvas.colorBox.controls[3][0], 26, 5);
            p.paint(0, 20, 50, 60, 50);
            p.click(p.canvas.palette.swatchBounds[6]); // blue, alpha 125

            // right and control clicks with the freehand tool pick without painting
            p.drag(InputEvent.BUTTON3_MASK, p.screenX(40), p.screenY(100));
            assertEquals(0x7d808080, tint(p));
            // The blue swatch again, so the control press must pick the grey afresh.
            p.click(p.canvas.palette.swatchBounds[6]);
            p.drag(InputEvent.CTRL_MASK, p.screenX(40), p.screenY(100));
            assertEquals(0x7d808080, tint(p));
            assertEquals(GREY, p.pixel(40, 100));

            // the dropper tool (I): the colour alone, or with shift its alpha as well
            p.key('I');
            // Offset 52 is 51 * 5 = 255.
            press(p, p.canvas.colorBox.controls[3][0], 52, 5); // alpha 255
            p.click(p.screenX(40), p.screenY(50));
            // Without shift the colour comes with the current alpha 255, not the stroke's.
            assertEquals(0xffff0000, tint(p));
            p.drag(InputEvent.SHIFT_MASK, p.screenX(40), p.screenY(100));
            assertEquals(GREY, tint(p));
            p.drag(InputEvent.SHIFT_MASK, p.screenX(40), p.screenY(50));
            // With shift the half-alpha stroke gives its own alpha, 125.
            assertEquals(0x7dff0000, tint(p));
        } finally {
            p.close();
        }
    }

    @Test
    public void disabledBrushesCannotBeChosenFromTheGridOrByKey() throws Exception
    {
        Program p = new Program("tool3=0");
        try {
            // tool3=0 disables brush 3: the grid click leaves the pencil, and E does nothing.
            p.click(p.canvas.brushBar.cells[3]);
            assertEquals(0, p.canvas.canvasHolder.getTool().getIndex());
            p.click(p.canvas.brushBar.cells[4]);
            assertEquals(4, p.canvas.canvasHolder.getTool().getIndex());
            p.key('E');
            assertEquals(4, p.canvas.canvasHolder.getTool().getIndex());
            p.key('P');
            assertEquals(0, p.canvas.canvasHolder.getTool().getIndex());
        } finally {
            p.close();
        }
        p = new Program("tooltype=simple");
        try {
            String chosen = "";
            // Going down from 10, a refused click leaves an earlier choice with a higher index, or
            // the pencil 0, so only real choices count; prepending lists them ascending.
            for (int b = 10; b >= 0; b--) {
                p.click(p.canvas.brushBar.cells[b]);
                if (p.canvas.canvasHolder.getTool().getIndex() == b) chosen = b + " " + chosen;
            }
            assertEquals("0 3 6 7 8 ", chosen);
        } finally {
            p.close();
        }
    }

    @Test
    public void paintingGoesOnAfterAnEarlierProgramIsCollected() throws Exception
    {
        Program first = new Program();
        Program p = new Program();
        try {
            // The weak reference shows when the closed program's canvas has been collected.
            WeakReference<PixelCanvas> old = new WeakReference<>(first.canvas.canvasHolder);
            first.close();
            first = null;
            // Up to 100 collections 10 ms apart; if the canvas lingers, the test goes on
            // regardless.
            for (int i = 0; i < 100 && old.get() != null; i++) {
                System.gc();
                Thread.sleep(10);
            }
            // Pending finalizers run here, so whatever the old canvas does when finalized happens
            // before the new program paints.
            System.runFinalization();
            p.key('F');
            p.key('B');
            p.paint(0, 50, 50, 100, 50);
            assertEquals(0xff000000, p.pixel(75, 50));
        } finally {
            p.close();
        }
    }

    @Test
    public void withTheEffectToolTheColourBarsAndStepButtonsStillSetThePaintColour() throws Exception
    {
        Program p = new Program();
        try {
            ColorPicker box = p.canvas.colorBox;
            p.click(p.canvas.toolBar.cells[9]); // the colour box shows its angle and offset fields
            press(p, box.controls[0][0], 41, 5); // red 200
            clicks(p, box.controls[1][1], 1); // green +10
            // Red 200 (0xc8) and green 10 (0x0a); blue 0 and alpha 0xff as they started.
            assertEquals(0xffc80a00, tint(p));
        } finally {
            p.close();
        }
    }
}
