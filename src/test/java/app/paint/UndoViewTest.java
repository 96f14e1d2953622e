/*
 * Drives the paint program through a Program harness: keys, button clicks, strokes and drags go
 * in, and results are read back from pixels of the current layer and from fields of the canvas,
 * layer panel and selection. Each test builds its own Program and closes it in a finally block, so
 * no window outlives its test. The tests cover undo and redo and the history limit, clearing one
 * layer, zoom steps and pointer mapping, panning, folding the tool column, and the function-key
 * dialogs, whose label texts a polling helper collects.
 */
package app.paint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Label;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

public class UndoViewTest
{
    /**
     * ARGB values the tests expect: INK is fully opaque with zero colour channels, as painted with
     * the default colour; EMPTY has zero alpha, as an untouched pixel reads.
     */
    static final int INK = 0xff000000, EMPTY = 0x00ffffff;

    /**
     * CHAR_UNDEFINED leaves only the key code and the Ctrl mask for the handler to act on.
     */
    static void ctrl(Program p, int code) throws Exception
    {
        p.key(code, KeyEvent.CHAR_UNDEFINED, InputEvent.CTRL_DOWN_MASK);
    }

    static void plain(Program p, int code) throws Exception
    {
        p.key(code, KeyEvent.CHAR_UNDEFINED, 0);
    }

    @Test
    public void undoAndRedoStepThroughStrokesShapesAndFillsFromButtonsAndKeys() throws Exception
    {
        Program p = new Program();
        try {
            ctrl(p, KeyEvent.VK_Z); // nothing to undo yet: nothing happens
            assertEquals(EMPTY, p.pixel(20, 20));
            p.key('P');
            p.key('F');
            // A stroke along y = 20 from x = 20 to 60; the point (40, 20) checked later lies on
            // it.
            p.paint(0, 20, 20, 60, 20);
            p.key('C');
            // Drawn from (100, 100) to (140, 140); the asserts treat (100, 120) as its left edge
            // and (120, 120) as an inside point that this step leaves empty.
            p.paint(0, 100, 100, 140, 140);
            p.key('K');
            p.paint(0, 120, 120);
            assertEquals(INK, p.pixel(120, 120));

            // Undo takes back only the latest step: the point at (120, 120) goes while the edge at
            // (100, 120) stays.
            ctrl(p, KeyEvent.VK_Z);
            assertEquals(EMPTY, p.pixel(120, 120));
            assertEquals(INK, p.pixel(100, 120));
            // Ctrl+U is a second undo key; the click on the first undo cell that follows takes
            // back the stroke.
            ctrl(p, KeyEvent.VK_U);
            assertEquals(EMPTY, p.pixel(100, 120));
            assertEquals(INK, p.pixel(40, 20));
            p.click(p.canvas.undoButtons.cells[0]);
            assertEquals(EMPTY, p.pixel(40, 20));
            p.click(p.canvas.undoButtons.cells[0]); // history exhausted
            assertEquals(EMPTY, p.pixel(40, 20));

            // Redo replays in the order the steps were undone, so the stroke returns first and the
            // shape is still absent.
            ctrl(p, KeyEvent.VK_Y);
            assertEquals(INK, p.pixel(40, 20));
            assertEquals(EMPTY, p.pixel(100, 120));
            ctrl(p, KeyEvent.VK_R);
            assertEquals(INK, p.pixel(100, 120));
            assertEquals(EMPTY, p.pixel(120, 120));
            // The second undo cell redoes, bringing back the last step.
            p.click(p.canvas.undoButtons.cells[1]);
            assertEquals(INK, p.pixel(120, 120));
        } finally {
            p.close();
        }
    }

    @Test
    public void undoAndRedoCoverSelectionsAndLayerOperations() throws Exception
    {
        Program p = new Program();
        try {
            // Fetched once; the asserts below rely on undo and redo changing this same mask
            // object.
            SelectionMask selection = p.canvas.canvasHolder.getSelection();
            p.key('M');
            p.paint(0, 50, 50, 90, 90);
            assertTrue(selection.isMarked(70, 70));
            ctrl(p, KeyEvent.VK_Z);
            assertFalse(selection.isMarked(70, 70));
            ctrl(p, KeyEvent.VK_Y);
            assertTrue(selection.isMarked(70, 70));

            // The new-layer button of the first toggle bar adds a layer, and undo and redo remove
            // and restore it like a drawing step.
            p.click(((ToggleBar) p.layers().layers.elementAt(0)).newButton); // new layer
            assertEquals(2, p.layers().num_layers);
            ctrl(p, KeyEvent.VK_Z);
            assertEquals(1, p.layers().num_layers);
            ctrl(p, KeyEvent.VK_Y);
            assertEquals(2, p.layers().num_layers);
        } finally {
            p.close();
        }
    }

    @Test
    public void undoGoesBackOnlyAsFarAsTheUndoParameterAllows() throws Exception
    {
        // With undo=2 only two steps are kept: three strokes at y = 10, 20 and 30, then three
        // undos, remove y = 30 and y = 20, and the third undo finds nothing left, so y = 10 stays
        // inked.
        Program p = new Program("undo=2");
        try {
            p.key('P');
            p.key('F');
            for (int y = 10; y <= 30; y += 10)
                p.paint(0, 10, y, 40, y);
            for (int i = 0; i < 3; i++)
                ctrl(p, KeyEvent.VK_Z);
            assertEquals(INK, p.pixel(20, 10));
            assertEquals(EMPTY, p.pixel(20, 20));
            assertEquals(EMPTY, p.pixel(20, 30));
        } finally {
            p.close();
        }
    }

    @Test
    public void clearButtonBackspaceAndDeleteEmptyTheCurrentLayerOnly() throws Exception
    {
        Program p = new Program();
        try {
            p.key('P');
            p.key('F');
            p.paint(0, 20, 20, 60, 20);
            p.click(p.layers().toolbar.copyRect); // a copy of the layer on top, now current
            assertEquals(2, p.layers().num_layers);
            assertEquals(1, p.layers().cur_layer);
            // Kept to prove that each way of clearing leaves the layer below untouched.
            PixelBuffer below = (PixelBuffer) p.layers().buffers.elementAt(0);

            for (int way = 0; way < 3; way++) { // the button, Backspace, Delete
                assertEquals(INK, p.pixel(40, 20));
                if (way == 0) p.click(p.canvas.saveButtons.cells[0]);
                else plain(p, way == 1 ? KeyEvent.VK_BACK_SPACE : KeyEvent.VK_DELETE);
                assertEquals(EMPTY, p.pixel(40, 20));
                assertEquals(2, p.layers().num_layers);
                assertEquals(INK, below.getArgb(40, 20));
                // Undoing each clear brings the stroke back, so every way starts from an inked
                // layer; the assert after the loop checks the last undo.
                ctrl(p, KeyEvent.VK_Z);
            }
            assertEquals(INK, p.pixel(40, 20));
        } finally {
            p.close();
        }
    }

    @Test
    public void zoomStepsBetweenOneAndThirtyAndPaintingLandsOnThePixelUnderThePointer() throws Exception
    {
        Program p = new Program();
        try {
            DrawingCanvas c = p.canvas;
            // From the starting zoom the second cell gives 1 and the first cell then gives 2.
            p.click(c.zoomButtons.cells[1]);
            assertEquals(1, c.zoomFactor);
            p.click(c.zoomButtons.cells[0]);
            assertEquals(2, c.zoomFactor);
            plain(p, KeyEvent.VK_ADD);
            assertEquals(3, c.zoomFactor);
            plain(p, KeyEvent.VK_SUBTRACT);
            assertEquals(2, c.zoomFactor);
            // Ctrl+L and Ctrl+A together take the zoom from 2 to 4, and Ctrl+S then lowers it by
            // one.
            ctrl(p, KeyEvent.VK_L);
            ctrl(p, KeyEvent.VK_A);
            assertEquals(4, c.zoomFactor);
            ctrl(p, KeyEvent.VK_S);
            assertEquals(3, c.zoomFactor);
            // A plain digit sets the zoom to that digit; with Ctrl held, 9 gives 19, ten more.
            plain(p, KeyEvent.VK_7);
            assertEquals(7, c.zoomFactor);
            ctrl(p, KeyEvent.VK_9);
            assertEquals(19, c.zoomFactor);
            // Twelve steps from 19 would reach 31, but the zoom stops at 30.
            for (int i = 0; i < 12; i++)
                p.click(c.zoomButtons.cells[0]);
            assertEquals(30, c.zoomFactor);

            plain(p, KeyEvent.VK_4);
            assertEquals(4, c.zoomFactor);
            p.key('P');
            p.key('F');
            // Ten pixels inside the visible source rectangle, so the stroke falls on screen.
            int x = c.srcRect.x + 10, y = c.srcRect.y + 10;
            p.paint(0, x, y, x + 2, y);
            // At zoom 4 the stroke from x to x + 2 must cover exactly those three picture pixels;
            // x - 1, x + 3 and the row below stay empty, showing the pointer maps to the pixel
            // under it.
            for (int dx = -1; dx <= 3; dx++)
                assertEquals(dx >= 0 && dx <= 2 ? INK : EMPTY, p.pixel(x + dx, y));
            assertEquals(EMPTY, p.pixel(x + 1, y + 1));
        } finally {
            p.close();
        }
    }

    @Test
    public void spaceDragAndTheScrollBarsPanTheZoomedView() throws Exception
    {
        Program p = new Program();
        try {
            DrawingCanvas c = p.canvas;
            plain(p, KeyEvent.VK_4);
            // A copy, because srcRect itself changes as the view pans.
            Rectangle start = new Rectangle(c.srcRect);
            long now = System.currentTimeMillis();
            // Space held during the drag turns it into a pan; the drag from (300, 300) to (260,
            // 280) is expected to move the source rectangle toward smaller coordinates.
            p.send(new KeyEvent(c, KeyEvent.KEY_PRESSED, now, 0, KeyEvent.VK_SPACE, ' '));
            p.drag(0, 300, 300, 260, 280);
            p.send(new KeyEvent(c, KeyEvent.KEY_RELEASED, now, 0, KeyEvent.VK_SPACE, ' '));
            assertTrue(c.srcRect.x < start.x && c.srcRect.y < start.y);

            Rectangle panned = new Rectangle(c.srcRect);
            Rectangle thumb = c.rulers.horizontalThumb;
            // Dragging each thumb 60 pixels right or down must move the view toward larger
            // coordinates.
            p.drag(0, thumb.x + 5, thumb.y + 5, thumb.x + 65, thumb.y + 5);
            thumb = c.rulers.verticalThumb;
            p.drag(0, thumb.x + 5, thumb.y + 5, thumb.x + 5, thumb.y + 65);
            assertTrue(c.srcRect.x > panned.x && c.srcRect.y > panned.y);

            p.key('P');
            p.key('F');
            int x = c.srcRect.x + 5, y = c.srcRect.y + 5;
            p.paint(0, x, y, x, y);
            assertEquals(INK, p.pixel(x, y));
            assertEquals(EMPTY, p.pixel(x - 1, y));
        } finally {
            p.close();
        }
    }

    @Test
    public void aZoomChangeKeepsAScrolledViewWhereItWasInsideThePicture() throws Exception
    {
        Program p = new Program("picw=1000", "pich=1000");
        try {
            DrawingCanvas c = p.canvas;
            Rectangle thumb = c.rulers.horizontalThumb;
            // A 600-pixel thumb drag pins the view to the right edge of the 1000-pixel picture.
            p.drag(0, thumb.x + 5, thumb.y + 5, thumb.x + 600, thumb.y + 5);
            assertEquals(1000, c.srcRect.x + c.srcRect.width);
            // After zooming to 2 the view stays inside the picture and in its right half, with x
            // above 500.
            plain(p, KeyEvent.VK_2);
            assertTrue(c.srcRect.x + c.srcRect.width <= 1000 && c.srcRect.x > 500);
            plain(p, KeyEvent.VK_1);
            assertEquals(1000, c.srcRect.x + c.srcRect.width);
        } finally {
            p.close();
        }
    }

    @Test
    public void ctrlXAndTheSliderBarFoldAndUnfoldTheToolColumn() throws Exception
    {
        Program p = new Program();
        try {
            DrawingCanvas c = p.canvas;
            // Taken before folding, so both the folded and the unfolded position can be compared
            // to it.
            int x = c.viewRect.x;
            ctrl(p, KeyEvent.VK_X);
            assertTrue(c.sliderBar.isCollapsed());
            assertEquals(x + c.toolWidth / 2, c.viewRect.x); // the picture takes the freed room
            ctrl(p, KeyEvent.VK_X);
            assertFalse(c.sliderBar.isCollapsed());
            assertEquals(x, c.viewRect.x);
            // Clicking the slider bar's own bounds toggles the column just as Ctrl+X does.
            p.click(c.sliderBar.bounds);
            assertTrue(c.sliderBar.isCollapsed());
            p.click(c.sliderBar.bounds);
            assertFalse(c.sliderBar.isCollapsed());
        } finally {
            p.close();
        }
    }

    /** Sends the key as AWT does: the modal dialog it opens blocks the handler until disposed. */
    static List<String> dialogFor(Program p, int code) throws Exception
    {
        // Sent with invokeLater because the modal dialog blocks the handler that opens it;
        // dispatching from the test thread would hang here.
        EventQueue.invokeLater(() -> p.canvas.dispatchEvent(new KeyEvent(p.canvas, KeyEvent.KEY_PRESSED,
                System.currentTimeMillis(), 0, code, KeyEvent.CHAR_UNDEFINED)));
        Dialog shown = null;
        // Polls every 20 ms for up to ten seconds for a showing dialog; if several show, the last
        // one listed by getWindows is taken.
        for (long end = System.currentTimeMillis() + 10000; shown == null && System.currentTimeMillis() < end; Thread.sleep(20))
            for (Window w : Window.getWindows())
                if (w instanceof Dialog && w.isShowing())
                    shown = (Dialog) w;
        assertNotNull(shown);
        assertTrue(shown.isModal());
        List<String> labels = new ArrayList<>();
        labels.add(shown.getTitle());
        collect(shown, labels);
        Dialog d = shown;
        // Disposing on the event thread ends the modal loop and lets the blocked key handler
        // return before Program.settle runs.
        EventQueue.invokeAndWait(d::dispose);
        Program.settle();
        return labels;
    }

    /**
     * Walks the component tree depth first, adding each Label's text in tree order and descending
     * into every other container.
     */
    static void collect(Container c, List<String> labels)
    {
        for (Component k : c.getComponents())
            if (k instanceof Label) labels.add(((Label) k).getText());
            else if (k instanceof Container) collect((Container) k, labels);
    }

    @Test
    public void functionKeysShowTheShortcutsAndTheStatistics() throws Exception
    {
        Program p = new Program();
        try {
            // F1 lists the shortcuts in Japanese and F2 in English.
            List<String> labels = dialogFor(p, KeyEvent.VK_F1);
            assertTrue(labels.contains("Ctrl + Z or U アンドゥ"));
            labels = dialogFor(p, KeyEvent.VK_F2);
            assertTrue(labels.contains("Ctrl + Z or U Undo"));

            // One stroke, an undo, a redo and a Delete; the asserts expect the stroke and the
            // clear to count as the two steps, with undo and redo counted on their own.
            p.key('P');
            p.key('F');
            p.paint(0, 20, 20, 60, 20);
            ctrl(p, KeyEvent.VK_Z);
            ctrl(p, KeyEvent.VK_Y);
            plain(p, KeyEvent.VK_DELETE);
            labels = dialogFor(p, KeyEvent.VK_F3);
            assertTrue(labels.contains("アンドゥ:1"));
            labels = dialogFor(p, KeyEvent.VK_F4);
            for (String shown : new String[] {"All Steps:2", "Undo:1", "Redo:1", "Clear:1", "Freehand:1", "Pencil:1"})
                assertTrue(shown, labels.contains(shown));
            // At least one label must be three numbers joined by colons.
            assertTrue(labels.stream().anyMatch(s -> s.matches("\\d+:\\d+:\\d+")));
        } finally {
            p.close();
        }
    }
}
