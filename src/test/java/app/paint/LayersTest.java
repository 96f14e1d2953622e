/*
 * Drives the layer panel through Program's clicks, key presses and strokes, then checks each
 * layer's PixelBuffer and the picture flatten composes from them. Each test starts a Program with
 * red and green as swatches 0 and 1 and the keys F then P pressed, and closes it in a finally
 * block. Row and buffer index 0 is the top of the stack and higher indices lie below, so new
 * layers and moves shift the indices of existing layers. The tests cover new, delete, visibility,
 * AND mode, alpha keeping, opacity, moving, joining, copying, scrolling and hiding the panel.
 */
package app.paint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import org.junit.Test;

/** The layer panel's buttons, used as a user does, and the picture the layers compose. */
public class LayersTest
{
    /**
     * An untouched layer pixel reads 0x00ffffff, transparent white, which the tests compare
     * against directly.
     */
    static final int BLACK = 0xff000000, WHITE = 0xffffffff, RED = 0xffff0000, GREEN = 0xff00ff00;

    // the page's first two swatches are red and green
    static Program start(String... params) throws Exception
    {
        // The two swatch parameters come first, and the caller's parameters are copied after them.
        String[] all = new String[params.length + 2];
        all[0] = "pallet0=ff0000";
        all[1] = "pallet1=00ff00";
        System.arraycopy(params, 0, all, 2, params.length);
        Program p = new Program(all);
        p.key('F');
        p.key('P');
        return p;
    }

    /**
     * Rows in layers line up index for index with buffers, so row(p, i) controls the layer that
     * on(p, i, ...) reads.
     */
    static ToggleBar row(Program p, int i) { return (ToggleBar) p.layers().layers.elementAt(i); }

    /** Clicks the row's preview, which selects its layer. */
    static void select(Program p, int i) throws Exception
    {
        Rectangle r = row(p, i).bounds;
        // The point lies half a width past the right edge of the row's bounds and two thirds down;
        // with bounds at x 10, width 40, the click lands at x 70.
        p.click(r.x + r.width * 3 / 2, r.y + r.height * 2 / 3);
    }

    static Toolbar bar(Program p) { return p.layers().toolbar; }

    static int flat(Program p, int x, int y) { return p.layers().flatten().getArgb(x, y); }

    static int on(Program p, int layer, int x, int y) { return ((PixelBuffer) p.layers().buffers.elementAt(layer)).getArgb(x, y); }

    /** Each channel within 2 of the expected one. */
    static void near(int expected, int actual)
    {
        // The shifts 0 to 24 take in alpha as well, and each channel may differ by up to 2 for
        // rounding in the blends.
        for (int shift = 0; shift < 32; shift += 8)
            assertEquals(Integer.toHexString(actual), expected >> shift & 0xff, actual >> shift & 0xff, 2);
    }

    /** Picks swatch 0 (red) or 1 (green) and draws a pencil line across the picture at height y. */
    static void line(Program p, int swatch, int y) throws Exception
    {
        p.click(p.canvas.palette.swatchBounds[swatch]);
        // The stroke runs from x 20 to 120 with no modifiers, so x 50 always lies on it.
        p.paint(0, 20, y, 120, y);
    }

    /** Red at y 10 on the bottom layer (1), green at y 10 and 20 on the top layer (0), which is current. */
    static void twoLayers(Program p) throws Exception
    {
        line(p, 0, 10);
        // New leaves the old layer current at its shifted index 1, so row 0 is selected before the
        // green strokes.
        p.click(row(p, 0).newButton);
        select(p, 0);
        line(p, 1, 10);
        line(p, 1, 20);
    }

    @Test
    public void newPutsAnEmptyLayerAboveTheRowAndKeepsThePicture() throws Exception
    {
        Program p = start();
        try {
            line(p, 0, 10);
            p.click(row(p, 0).newButton);
            // The new layer goes in at index 0 above the red one, which moves to index 1 and stays
            // current.
            assertEquals(2, p.layers().num_layers);
            assertEquals(0x00ffffff, on(p, 0, 50, 10));
            assertEquals(RED, on(p, 1, 50, 10));
            assertEquals(1, p.layers().cur_layer);
            assertEquals(RED, flat(p, 50, 10));
        } finally {
            p.close();
        }
    }

    @Test
    public void paintingGoesToTheSelectedLayer() throws Exception
    {
        Program p = start();
        try {
            twoLayers(p);
            assertEquals(0, p.layers().cur_layer);
            assertEquals(GREEN, on(p, 0, 50, 20));
            // The green stroke at y 20 went only to layer 0, leaving the red layer below empty
            // there.
            assertEquals(0x00ffffff, on(p, 1, 50, 20));
            assertEquals(GREEN, flat(p, 50, 10));
            select(p, 1);
            // After row 1 is selected, the red stroke lands on the bottom layer and shows through
            // the empty top layer.
            line(p, 0, 30);
            assertEquals(RED, on(p, 1, 50, 30));
            assertEquals(0x00ffffff, on(p, 0, 50, 30));
            assertEquals(RED, flat(p, 50, 30));
        } finally {
            p.close();
        }
    }

    @Test
    public void deleteRemovesTheRowsLayerButNeverTheLast() throws Exception
    {
        Program p = start();
        try {
            twoLayers(p);
            // Deleting the green top layer leaves the red bottom layer as index 0; at y 20 only
            // the white ground is left.
            p.click(row(p, 0).deleteButton);
            assertEquals(1, p.layers().num_layers);
            assertEquals(RED, flat(p, 50, 10));
            assertEquals(WHITE, flat(p, 50, 20));
            // A second delete on the only layer is refused, so the count and the red line stay.
            p.click(row(p, 0).deleteButton);
            assertEquals(1, p.layers().num_layers);
            assertEquals(RED, flat(p, 50, 10));
        } finally {
            p.close();
        }
    }

    @Test
    public void theEyeHidesAndShowsALayer() throws Exception
    {
        Program p = start();
        try {
            twoLayers(p);
            // The toggle box only hides the layer from flatten; its pixels are kept, so a second
            // click brings the green back.
            p.click(row(p, 0).toggleBox);
            assertFalse(row(p, 0).isPrimaryOn());
            assertEquals(RED, flat(p, 50, 10));
            assertEquals(WHITE, flat(p, 50, 20));
            p.click(row(p, 0).toggleBox);
            assertEquals(GREEN, flat(p, 50, 10));
        } finally {
            p.close();
        }
    }

    @Test
    public void andModeMultipliesTheLayerWithWhatIsBelow() throws Exception
    {
        Program p = start();
        try {
            twoLayers(p);
            // Mode 1 multiplies the layer with the picture below: green over red gives black at y
            // 10, while green over white stays green at y 20.
            p.click(row(p, 0).modeLabel);
            assertEquals(1, row(p, 0).getMode());
            near(BLACK, flat(p, 50, 10));
            near(GREEN, flat(p, 50, 20));
            // the same picture while the layer below is current (the upper layers are cached)
            select(p, 1);
            near(BLACK, flat(p, 50, 10));
            near(GREEN, flat(p, 50, 20));
            // A second click returns the row to normal mode, and the green once again covers the
            // red.
            p.click(row(p, 0).modeLabel);
            assertEquals(GREEN, flat(p, 50, 10));
        } finally {
            p.close();
        }
    }

    @Test
    public void onKeepsTheLayersAlphaWhilePainting() throws Exception
    {
        Program p = start();
        try {
            line(p, 0, 10);
            // State 1 keeps the layer's alpha: the green stroke from y 0 to 20 only recolours
            // pixels that are already painted, so y 10 turns green and y 5 stays empty.
            p.click(row(p, 0).valueLabel);
            assertEquals(1, row(p, 0).getState());
            p.click(p.canvas.palette.swatchBounds[1]);
            p.paint(0, 50, 0, 50, 20);
            assertEquals(GREEN, flat(p, 50, 10));
            assertEquals(0x00ffffff, on(p, 0, 50, 5));
            p.click(row(p, 0).valueLabel);
            // With the state off again, the stroke paints the empty pixels too.
            p.paint(0, 60, 0, 60, 20);
            assertEquals(GREEN, on(p, 0, 60, 5));
        } finally {
            p.close();
        }
    }

    @Test
    public void theLockTogglesOnlyWhenRecordingLayers() throws Exception
    {
        // With anime=1 the lock box toggles off and on without changing the picture; with anime=0
        // a click leaves it on and the current layer unchanged.
        Program p = start("anime=1");
        try {
            line(p, 0, 10);
            p.click(row(p, 0).lockBox);
            assertFalse(row(p, 0).isTertiaryOn());
            assertEquals(RED, flat(p, 50, 10));
            p.click(row(p, 0).lockBox);
            assertTrue(row(p, 0).isTertiaryOn());
        } finally {
            p.close();
        }
        p = start("anime=0");
        try {
            p.click(row(p, 0).newButton);
            p.click(row(p, 0).lockBox);
            assertTrue(row(p, 0).isTertiaryOn());
            assertEquals(0, p.layers().cur_layer);
        } finally {
            p.close();
        }
    }

    @Test
    public void theAlphaBarSetsTheLayersOpacityFromTopToBottom() throws Exception
    {
        Program p = start();
        try {
            line(p, 0, 10);
            Rectangle g = bar(p).gradientRect;
            // The top of the bar is full opacity and the bottom nearly none. At 25 pixels down,
            // red over white gives about 0x80 in green and blue, so the layer is at roughly half
            // alpha.
            p.drag(0, g.x + 3, g.y + 25);
            near(0xffff8080, flat(p, 50, 10));
            p.drag(0, g.x + 3, g.y);
            assertEquals(RED, flat(p, 50, 10));
            p.drag(0, g.x + 3, g.y + g.height - 1);
            // At the bar's last row only a trace of the red is left over white.
            assertEquals(0xfffffafa, flat(p, 50, 10));
            // dragged on past the bar's ends the opacity stays at the end's
            p.drag(0, g.x + 3, g.y + g.height - 1, g.x + 3, g.y + g.height + 10);
            assertEquals(0xfffffafa, flat(p, 50, 10));
            p.drag(0, g.x + 3, g.y, g.x + 3, g.y - 4);
            assertEquals(RED, flat(p, 50, 10));
        } finally {
            p.close();
        }
    }

    @Test
    public void upAndDownMoveTheCurrentLayerInTheStack() throws Exception
    {
        Program p = start();
        try {
            twoLayers(p);
            // Up on the top layer and down on the bottom layer change nothing. Down from the top
            // swaps the layers, so the green buffer moves to index 1 and the red now covers it at
            // y 10.
            p.click(bar(p).upButton);
            assertEquals(0, p.layers().cur_layer);
            p.click(bar(p).downButton);
            assertEquals(1, p.layers().cur_layer);
            assertEquals(GREEN, on(p, 1, 50, 20));
            assertEquals(RED, flat(p, 50, 10));
            p.click(bar(p).downButton);
            assertEquals(1, p.layers().cur_layer);
            p.click(bar(p).upButton);
            assertEquals(0, p.layers().cur_layer);
            assertEquals(GREEN, flat(p, 50, 10));
        } finally {
            p.close();
        }
    }

    @Test
    public void joinMergesTheLayerWithTheOneBelowKeepingThePicture() throws Exception
    {
        Program p = start();
        try {
            twoLayers(p);
            Rectangle g = bar(p).gradientRect;
            // The opacity is halved first, so the join must carry the layer's alpha into the
            // merged pixels; near allows for rounding.
            p.drag(0, g.x + 3, g.y + 25);
            int half = flat(p, 50, 10), top = flat(p, 50, 20);
            p.click(bar(p).joinRect);
            assertEquals(1, p.layers().num_layers);
            near(half, flat(p, 50, 10));
            near(top, flat(p, 50, 20));
        } finally {
            p.close();
        }
    }

    @Test
    public void joinOfAnAndModeLayerKeepsTheMultipliedPicture() throws Exception
    {
        Program p = start();
        try {
            twoLayers(p);
            // Green is also painted at y 20 on the lower layer, so under AND the picture is green
            // at y 20 and black at y 10; the join must keep these multiplied values.
            select(p, 1);
            line(p, 1, 20);
            select(p, 0);
            p.click(row(p, 0).modeLabel);
            p.click(bar(p).joinRect);
            assertEquals(1, p.layers().num_layers);
            near(GREEN, flat(p, 50, 20));
            near(BLACK, flat(p, 50, 10));
        } finally {
            p.close();
        }
    }

    @Test
    public void newOrAnUndoneDeleteBelowTheCurrentLayerLeavesItCurrent() throws Exception
    {
        Program p = start();
        try {
            twoLayers(p);
            // New on row 1 inserts at index 1, below the current layer 0, which stays current.
            // Deleting the bottom row and undoing with Ctrl+Z must also leave layer 0 current, so
            // the red stroke lands there.
            p.click(row(p, 1).newButton);
            assertEquals(3, p.layers().num_layers);
            assertEquals(0, p.layers().cur_layer);
            p.click(row(p, 2).deleteButton);
            p.key(KeyEvent.VK_Z, 'z', InputEvent.CTRL_MASK);
            assertEquals(3, p.layers().num_layers);
            assertEquals(0, p.layers().cur_layer);
            line(p, 0, 30);
            assertEquals(RED, on(p, 0, 50, 30));
        } finally {
            p.close();
        }
    }

    @Test
    public void copyAddsACopyOfTheLayerBelowIt() throws Exception
    {
        Program p = start();
        try {
            line(p, 0, 10);
            // The copy goes in below the original and becomes current at index 1, so the green
            // stroke paints only the copy while both keep the red line.
            p.click(bar(p).copyRect);
            assertEquals(2, p.layers().num_layers);
            assertEquals(1, p.layers().cur_layer);
            assertEquals(RED, on(p, 0, 50, 10));
            assertEquals(RED, on(p, 1, 50, 10));
            line(p, 1, 20);
            assertEquals(0x00ffffff, on(p, 0, 50, 20));
            assertEquals(GREEN, flat(p, 50, 20));
        } finally {
            p.close();
        }
    }

    @Test
    public void theListScrollsWhenLayersOutgrowThePanel() throws Exception
    {
        Program p = start();
        try {
            // Five new layers make six, and the panel has room for five rows, so row 5 starts
            // hidden.
            for (int i = 0; i < 5; i++)
                p.click(row(p, 0).newButton);
            LayerEditor le = p.layers();
            assertFalse(row(p, 5).visible);
            // the rows stack under the toolbar, between the arrows, inside the window
            int y = bar(p).bounds.y + bar(p).bounds.height;
            assertEquals(y, le.up_sl_rect.y);
            y += le.up_sl_rect.height;
            for (int i = 0; i < 5; i++) {
                assertEquals(y, row(p, i).bounds.y);
                y += row(p, i).bounds.height;
            }
            assertEquals(y, le.down_sl_rect.y);
            assertTrue(le.down_sl_rect.y + le.down_sl_rect.height <= p.canvas.appHeight);
            // The down arrow scrolls by one row, hiding row 0 and showing row 5, which can then be
            // selected; the up arrow scrolls back.
            p.click(le.down_sl_rect);
            assertFalse(row(p, 0).visible);
            assertTrue(row(p, 5).visible);
            select(p, 5);
            assertEquals(5, le.cur_layer);
            p.click(le.up_sl_rect);
            assertTrue(row(p, 0).visible);
            assertFalse(row(p, 5).visible);
        } finally {
            p.close();
        }
    }

    /** Draws the panels into an image, as the window shows them. */
    static BufferedImage chrome(Program p) throws Exception
    {
        // The magenta fill marks every pixel the panels leave unpainted as 0xffff00ff.
        BufferedImage shown = new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB);
        Graphics g = shown.getGraphics();
        g.setColor(Color.magenta);
        g.fillRect(0, 0, 800, 600);
        // The panels are drawn on the AWT event thread, and invokeAndWait returns only after they
        // are done.
        EventQueue.invokeAndWait(() -> p.canvas.paintChrome(g));
        return shown;
    }

    @Test
    public void toollayer0HidesThePanel() throws Exception
    {
        Program p = start();
        // The rectangles are taken from a Program with the panel shown and then used to probe one
        // started with toollayer=0, where the bar is not drawn and a click at the new button's
        // place adds no layer.
        Rectangle gradient, newButton;
        try {
            gradient = bar(p).gradientRect;
            newButton = row(p, 0).newButton;
            assertTrue(chrome(p).getRGB(gradient.x + 3, gradient.y + 3) != 0xffff00ff);
        } finally {
            p.close();
        }
        p = start("toollayer=0");
        try {
            assertEquals(0xffff00ff, chrome(p).getRGB(gradient.x + 3, gradient.y + 3));
            p.click(newButton);
            assertEquals(1, p.layers().num_layers);
        } finally {
            p.close();
        }
    }
}
