/*
 * Drives the paint program through Program with tool keys, shortcut keys and drags in picture
 * coordinates, then reads back layer pixels and the selection mask to show where painting was
 * allowed. Each test starts from withBox, so a black box fills 10..40 and red is the current
 * colour. A red pencil line across one row then shows by colour which pixels were selected (red),
 * which were kept out (still black) and which are background outside the selection (still clear).
 * Every test closes its Program in a finally block, so a failing assertion still closes it.
 */
package app.paint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import org.junit.Test;

/** Selections (marquee, lasso, wand, the selection keys), the region tools and the mask panel. */
public class SelectionTest
{
    /**
     * Colours are ARGB ints; CLEAR has alpha 0 and is what an untouched pixel of the layer reads
     * as.
     */
    static final int CLEAR = 0x00ffffff, BLACK = 0xff000000, RED = 0xffff0000, GREY = 0xff404040;
    /**
     * Extended modifier masks, passed to paint and key the way a held Shift or Ctrl comes with a
     * real event.
     */
    static final int CTRL = InputEvent.CTRL_DOWN_MASK, SHIFT = InputEvent.SHIFT_DOWN_MASK;

    /** Starts the program with a black box over picture pixels 10..40, then picks red. */
    private static Program withBox(String... params) throws Exception
    {
        // Parameters are name=value strings, as in "mask=3" below; none means the defaults.
        Program p = new Program(params);
        p.key('G');
        // After the modifiers, paint takes x,y pairs in picture pixels and strokes through them in
        // order: two pairs make a drag, and more pairs trace a path, as the lasso test does.
        p.paint(0, 10, 10, 40, 40);
        swatch(p, 2);
        return p;
    }

    /**
     * Picks swatch i as the current colour by clicking its rectangle on the palette.
     */
    private static void swatch(Program p, int i) throws Exception { p.click(p.canvas.palette.swatchBounds[i]); }

    /** A pencil line in the current colour across the picture at row y. */
    private static void line(Program p, int y) throws Exception
    {
        p.key('F');
        // Runs from x 0 to 90, so every column the tests check on that row lies under the stroke.
        p.paint(0, 0, y, 90, y);
    }

    private static void assertPixels(Program p, int color, int... xy)
    {
        // Steps through x,y pairs; comparing hex strings makes a failure print both colours
        // readably, with the pixel named in the message.
        for (int i = 0; i < xy.length; i += 2)
            assertEquals("pixel " + xy[i] + "," + xy[i + 1], Integer.toHexString(color), Integer.toHexString(p.pixel(xy[i], xy[i + 1])));
    }

    @Test
    public void marqueeKeepsPaintInside() throws Exception
    {
        Program p = withBox();
        try {
            p.key('M');
            // The marquee's far edge is exclusive: column 59 takes paint and column 60 stays
            // clear.
            p.paint(0, 20, 20, 60, 50);
            // shift adds a second rectangle, made square
            p.paint(SHIFT, 80, 26, 86, 40);
            line(p, 30);
            assertPixels(p, RED, 20, 30, 30, 30, 59, 30, 80, 30, 85, 30);
            assertPixels(p, BLACK, 15, 30);
            // The square's side follows the 6 pixel width rather than the 14 pixel height, so
            // columns 80..85 are red and 86 stays clear. Column 15 keeps its black because it is
            // in the box but outside both rectangles.
            assertPixels(p, CLEAR, 5, 30, 60, 30, 70, 30, 79, 30, 86, 30);
            // a rectangle dragged onto the picture's bottom edge
            p.key('M');
            // The drag ends at y 300, past the last row 299; the rectangle is cut at the edge, and
            // row 280 still takes paint inside it while x 50, left of it, stays clear.
            p.paint(0, 60, 250, 80, 300);
            line(p, 280);
            assertPixels(p, RED, 70, 280);
            assertPixels(p, CLEAR, 50, 280);
        } finally {
            p.close();
        }
    }

    @Test
    public void lassoKeepsPaintInsideTheOutline() throws Exception
    {
        Program p = withBox();
        try {
            p.key('L');
            // The five points close the outline back at its start. The slanted side runs from
            // (80,20) to (20,80) along x + y = 100, so on row 30 the triangle spans x 20..70 and
            // 75 lies outside it.
            p.paint(0, 20, 20, 80, 20, 20, 80, 20, 20);
            // alt takes a square out of it
            p.paint(InputEvent.ALT_DOWN_MASK, 40, 25, 50, 25, 50, 35, 40, 35, 40, 25);
            line(p, 30);
            assertPixels(p, RED, 25, 30, 35, 30, 55, 30, 60, 30);
            assertPixels(p, BLACK, 15, 30);
            // inside the outline's bounds, outside the triangle; then the square taken out
            assertPixels(p, CLEAR, 5, 30, 75, 30, 45, 30);
        } finally {
            p.close();
        }
    }

    @Test
    public void wandSelectsTheColourWithinTheTolerance() throws Exception
    {
        Program p = withBox();
        try {
            swatch(p, 16);
            p.key('G');
            // With swatch 16 the fill over 40..60 covers the box's right part, leaving grey beside
            // the black.
            p.paint(0, 40, 10, 60, 40);
            swatch(p, 2);
            p.key('W');
            // A wand click on the black at 20,20 selects only the black: the line reddens 15 and
            // 35, leaves the grey at 45, and the clear ends at 5 and 70 lie outside the selection.
            p.paint(0, 20, 20);
            line(p, 30);
            assertPixels(p, RED, 15, 30, 35, 30);
            assertPixels(p, GREY, 45, 30);
            assertPixels(p, CLEAR, 5, 30, 70, 30);

            // tolerance 70 in the colour box's range takes the grey in too
            Rectangle range = p.canvas.colorBox.rangeBox;
            p.key('W');
            // Clicking into the range box sets the tolerance that the next wand click uses; the
            // assertions below show its effect, with the grey at 45 now selected.
            p.click(range.x + 15, range.y + range.height / 2);
            p.paint(0, 20, 20);
            // Row 25 was not touched by the first line, so any red there comes only from the
            // second selection.
            line(p, 25);
            assertPixels(p, RED, 15, 25, 45, 25);
            assertPixels(p, CLEAR, 5, 25, 70, 25);
        } finally {
            p.close();
        }
    }

    @Test
    public void selectAllDeselectAndInvert() throws Exception
    {
        Program p = withBox();
        try {
            p.key('M');
            p.paint(0, 20, 20, 60, 50);
            // Ctrl+G inverts the marquee: the line paints 5, 15 and 70 outside it, and 25 inside
            // keeps its black.
            p.key(KeyEvent.VK_G, 'g', CTRL);
            line(p, 30);
            assertPixels(p, RED, 5, 30, 15, 30, 70, 30);
            assertPixels(p, BLACK, 25, 30);

            p.key(KeyEvent.VK_I, 'i', CTRL | SHIFT);
            line(p, 34);
            assertPixels(p, RED, 25, 34);
            assertPixels(p, BLACK, 15, 34);
            assertPixels(p, CLEAR, 70, 34);

            p.key(KeyEvent.VK_D, 'd', CTRL);
            // Ctrl+D clears the mask, and with no selection the line paints everywhere on row 38.
            assertFalse(p.canvas.canvasHolder.getSelection().hasSelection);
            line(p, 38);
            assertPixels(p, RED, 5, 38, 15, 38, 70, 38);

            // select all: Ctrl+F, then Ctrl+Shift+D
            for (int key : new int[] { KeyEvent.VK_F, KeyEvent.VK_D }) {
                // Deselecting first makes sure the mask checked below comes from the select-all
                // key and not from the previous round.
                p.key(KeyEvent.VK_D, 'd', CTRL);
                p.key(key, KeyEvent.CHAR_UNDEFINED, key == KeyEvent.VK_F ? CTRL : CTRL | SHIFT);
                SelectionMask all = p.canvas.canvasHolder.getSelection();
                assertTrue(all.hasSelection);
                // The corners and the centre of the 300 by 300 picture, 299 being the last index.
                assertTrue(all.isMarked(0, 0) && all.isMarked(150, 150) && all.isMarked(299, 299));
            }
        } finally {
            p.close();
        }
    }

    @Test
    public void copyPastesTheSelectionOrADrawnRectangle() throws Exception
    {
        Program p = withBox();
        try {
            p.key('M');
            p.paint(0, 20, 20, 60, 50);
            p.key('[');
            // The copy tool puts a copy of the marquee's content moved by the drag, (+20, +4). The
            // box part 20..39 of the selection lands at 40..59 by 24..43, hence black at 50,30 and
            // 59,43, while 25,25 and 15,15 keep the source.
            p.paint(0, 30, 30, 50, 34);
            assertPixels(p, BLACK, 50, 30, 59, 43, 25, 25, 15, 15);
            // Copies of clear pixels stay clear: 70,30 comes from 50,30 and 50,45 from 30,41.
            assertPixels(p, CLEAR, 70, 30, 50, 45);
            // The selection moves with the copy: its far corner 59,49 plus (20, 4) gives 79,53.
            assertTrue(p.canvas.canvasHolder.getSelection().isMarked(79, 53));

            p.key(KeyEvent.VK_D, 'd', CTRL);
            // With no selection, the first drag outlines the region 10..19 and the second drags
            // its copy by (+100, +100), so 110..119 turns black while 12,12 keeps the source.
            p.paint(0, 10, 10, 20, 20);
            p.paint(0, 15, 15, 115, 115);
            assertPixels(p, BLACK, 110, 110, 119, 119, 12, 12);
            assertPixels(p, CLEAR, 105, 105, 125, 125);
        } finally {
            p.close();
        }
    }

    @Test
    public void moveShiftsTheLayerOrTheSelectionAndArrowsNudge() throws Exception
    {
        Program p = withBox();
        try {
            p.key('V');
            // With no selection the move tool shifts the whole layer by the drag, (+20, +4). The
            // box 10..40 becomes 30..60 by 14..44, and 12,12 under its old corner is now clear.
            p.paint(0, 30, 30, 50, 34);
            assertPixels(p, BLACK, 30, 14, 60, 44);
            assertPixels(p, CLEAR, 12, 12, 29, 20, 61, 20);

            // Each row holds a key, a pixel that must turn black and one that must turn clear. One
            // press moves the layer by one pixel, so left, up, right and down bring the box back
            // to where the drag left it.
            int[][] arrows = { { KeyEvent.VK_LEFT, 29, 20, 60, 20 }, { KeyEvent.VK_UP, 40, 13, 40, 44 },
                    { KeyEvent.VK_RIGHT, 60, 20, 29, 20 }, { KeyEvent.VK_DOWN, 40, 44, 40, 13 } };
            for (int[] a : arrows) {
                p.key(a[0], KeyEvent.CHAR_UNDEFINED, 0);
                assertPixels(p, BLACK, a[1], a[2]);
                assertPixels(p, CLEAR, a[3], a[4]);
            }

            p.key('M');
            p.paint(0, 40, 20, 80, 50);
            p.key('V');
            // Only the selected part 40..60 by 20..44 of the box moves. The drag adds (+20, +4)
            // and the arrow one more pixel right, putting it at 61..81 by 24..48, so 61,50 below
            // it is clear.
            p.paint(0, 50, 30, 70, 34);
            p.key(KeyEvent.VK_RIGHT, KeyEvent.CHAR_UNDEFINED, 0);
            assertPixels(p, BLACK, 61, 28, 81, 40);
            assertPixels(p, CLEAR, 85, 40, 61, 50);
            SelectionMask moved = p.canvas.canvasHolder.getSelection();
            // The mask moves with its pixels: 40..79 by 20..49 becomes 61..100 by 24..53. The same
            // mask object is checked again after the next drag, so the move is expected to change
            // it in place.
            assertTrue(moved.isMarked(61, 24) && moved.isMarked(100, 53));
            assertFalse(moved.isMarked(60, 24) || moved.isMarked(50, 23));
            // moved up past the top, the bounds stay on the picture
            p.paint(0, 70, 30, 70, 0);
            // The drag goes 30 rows up, so rows 24..53 would go to -6..23; the rows above 0 are
            // cut off.
            assertTrue(moved.isMarked(61, 0) && moved.isMarked(100, 23));
            assertEquals(0, moved.getBounds().y);
        } finally {
            p.close();
        }
    }

    @Test
    public void rotateTurnsTheDrawnRegionByTheColourBoxAngle() throws Exception
    {
        Program p = withBox();
        try {
            p.key('G');
            p.paint(0, 10, 10, 40, 16);
            p.key(']');
            Rectangle angle = p.canvas.colorBox.angleField;
            // The click sets the angle in the colour box that the rotate tool uses on the next
            // drag.
            p.click(angle.x + 1, angle.y + angle.height / 2);
            p.paint(0, 10, 10, 40, 40);
            // the red top rows are now the left columns
            assertPixels(p, RED, 12, 12, 12, 38, 16, 25);
            assertPixels(p, BLACK, 30, 12, 38, 38);
            assertPixels(p, CLEAR, 5, 5, 45, 45);
        } finally {
            p.close();
        }
    }

    @Test
    public void flipsTurnTheRegionOverWithinTheSelection() throws Exception
    {
        Program p = withBox();
        try {
            p.key('G');
            p.paint(0, 10, 10, 40, 16);
            p.key('.');
            // The '.' key flips top to bottom within the dragged square. Row y goes to 50 - y, so
            // the red rows 10..16 land on 34..40 and row 33 stays black.
            p.paint(0, 10, 10, 40, 40);
            assertPixels(p, RED, 12, 40, 38, 34);
            assertPixels(p, BLACK, 12, 12, 38, 33);

            p.key('G');
            p.paint(0, 10, 10, 16, 40);
            p.key('/');
            // The '/' key flips left to right the same way, moving the red columns 10..16 to
            // 34..40. The red bottom rows are the same across the width, so they stay where they
            // are.
            p.paint(0, 10, 10, 40, 40);
            assertPixels(p, RED, 40, 12, 34, 20);
            assertPixels(p, BLACK, 12, 20, 33, 20);

            // only the selected left part turns over
            p.key('M');
            p.paint(0, 0, 0, 26, 60);
            p.key('.');
            // The marquee covers columns 0..25, so only columns 10..25 of the square flip. Their
            // red bottom rows move to the top (12,12 and 25,12) and 25,40 turns black, while
            // columns 30 and 38 keep their colours.
            p.paint(0, 10, 10, 40, 40);
            assertPixels(p, RED, 12, 12, 25, 12, 40, 40, 38, 20);
            assertPixels(p, BLACK, 25, 40, 30, 12);
        } finally {
            p.close();
        }
    }

    @Test
    public void maskLeavesItsColoursAloneOrTouchesOnlyThem() throws Exception
    {
        Program p = withBox("mask=3");
        try {
            Palette mask = p.canvas.canvasHolder.getMaskPanel();
            assertEquals(3, mask.getLength());
            // After the swatch click, a click on the box's black at 20,20 puts black among the
            // masked colours. The next line passes over the black and paints only the clear
            // pixels.
            p.click(mask.swatchAreas[2]);
            p.paint(0, 20, 20);
            line(p, 30);
            assertPixels(p, BLACK, 15, 30, 35, 30);
            assertPixels(p, RED, 5, 30, 70, 30);

            // Reversing the mask swaps which side is guarded: now only the black box pixels take
            // paint and the clear ones stay clear.
            p.click(mask.reverseArea);
            line(p, 34);
            assertPixels(p, RED, 15, 34, 35, 34);
            assertPixels(p, CLEAR, 5, 34, 70, 34);
        } finally {
            p.close();
        }
    }

    @Test
    public void toolmaskZeroHidesThePanelAndPaintingGoesOn() throws Exception
    {
        Program p = withBox("toolmask=0");
        try {
            // With toolmask=0 the mask is off, so 15 inside the box turns red just like the clear
            // 5.
            assertFalse(p.canvas.maskEnabled);
            line(p, 30);
            assertPixels(p, RED, 5, 30, 15, 30);
        } finally {
            p.close();
        }
    }
}
