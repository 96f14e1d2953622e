/*
 * Uses the shape tools, the bucket and the text tool as a person would, through key presses,
 * tool-cell clicks and drags in picture coordinates, then checks the layer. Each test starts
 * through start(), which waits for the canvas's first paint so that a repaint cannot commit a
 * shape midway. Pixels are compared either exactly as ARGB or only by alpha through painted, count
 * and near, which count painted pixels whatever their colour. The text tool goes through typeText,
 * because its modal dialog blocks the event thread.
 */
package app.paint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.AWTEvent;
import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.PaintEvent;
import java.awt.image.BufferedImage;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;

/** The shape tools, the bucket and the text tool, used as a person uses them. */
public class ShapesTest
{
    /**
     * BLACK is the colour the shape tests expect from a fresh start; CLEAR, with alpha 0, is an
     * untouched pixel.
     */
    static final int BLACK = 0xff000000, CLEAR = 0x00ffffff;

    /**
     * Starts the program and waits (bounded) for the window system's first paint of the canvas:
     * a repaint redraws the view from the picture and so commits a half-drawn curve or polygon.
     */
    private static Program start() throws Exception
    {
        // A concurrent set, because the listener runs on the event thread while the test thread
        // polls it.
        Set<Object> shown = ConcurrentHashMap.newKeySet();
        AWTEventListener listener = e -> { if (e.getID() == PaintEvent.PAINT) shown.add(e.getSource()); };
        // Added before the Program is built, so the canvas's first paint cannot arrive before the
        // listener is in place.
        Toolkit.getDefaultToolkit().addAWTEventListener(listener, AWTEvent.PAINT_EVENT_MASK);
        try {
            Program p = new Program();
            long end = System.currentTimeMillis() + 5000;
            // Waits at most 5 seconds; if no paint is seen, the test goes on without it.
            while (!shown.contains(p.canvas) && System.currentTimeMillis() < end)
                Thread.sleep(20);
            Program.settle();
            return p;
        } finally {
            // Removed in finally, so listeners do not pile up in the toolkit across tests.
            Toolkit.getDefaultToolkit().removeAWTEventListener(listener);
        }
    }

    private static boolean painted(Program p, int x, int y)
    {
        // Only the alpha byte counts, so any colour on the layer counts as painted and CLEAR, with
        // alpha 0, does not.
        return (p.pixel(x, y) >>> 24) != 0;
    }

    /** Counts the painted pixels of the picture from (left, top) to (right, bottom), both included. */
    private static int count(Program p, int left, int top, int right, int bottom)
    {
        int n = 0;
        for (int x = left; x <= right; x++)
            for (int y = top; y <= bottom; y++)
                if (painted(p, x, y)) n++;
        // For example, count(p, 0, 0, 299, 299) covers every pixel from 0 to 299 on both axes, the
        // whole picture in these tests.
        return n;
    }

    /** Whether the curve passes within 3 pixels of (x, y): its ends are sampled, not exact. */
    private static boolean near(Program p, int x, int y)
    {
        // A 7 by 7 window centred on (x, y).
        return count(p, x - 3, y - 3, x + 3, y + 3) > 0;
    }

    /** A click on picture pixel (x, y). */
    private static void click(Program p, int modifiers, int x, int y) throws Exception
    {
        // A press and a release at one point, that is, a drag of length zero.
        p.paint(modifiers, x, y, x, y);
    }

    @Test
    public void lineWithShiftSnapsTo45Degrees() throws Exception
    {
        Program p = start();
        try {
            p.key('S');
            // The slope is 40/80 = 0.5, so the line passes through 60,40 and misses 60,20.
            p.paint(0, 20, 20, 100, 60);
            assertEquals(BLACK, p.pixel(20, 20));
            assertEquals(BLACK, p.pixel(60, 40));
            assertEquals(BLACK, p.pixel(100, 60));
            assertFalse(painted(p, 60, 20));
            // dy/dx 0.375 snaps to the horizontal, 0.6 to the diagonal, 5 to the vertical
            p.paint(InputEvent.SHIFT_DOWN_MASK, 20, 150, 100, 180);
            p.paint(InputEvent.SHIFT_DOWN_MASK, 150, 150, 250, 210);
            p.paint(InputEvent.SHIFT_DOWN_MASK, 120, 200, 130, 250);
            // Each snapped line keeps its extent on the dominant axis. The horizontal one ends at
            // 100,150 instead of 100,180. The diagonal one keeps dx 100 and runs to 250,250, not
            // 250,210. The vertical one keeps dy 50 and ends at 120,250, not 130,250.
            assertTrue(painted(p, 100, 150));
            assertFalse(painted(p, 100, 180));
            assertTrue(painted(p, 200, 200));
            assertTrue(painted(p, 250, 250));
            assertFalse(painted(p, 250, 210));
            assertTrue(painted(p, 120, 250));
            assertFalse(painted(p, 130, 250));
        } finally {
            p.close();
        }
    }

    @Test
    public void rectangleAndBoxFillWithShiftSquareAndAltFromTheCentre() throws Exception
    {
        Program p = start();
        try {
            p.key('C');
            // Shift turns the 60 by 20 drag into a square 20..80 on both axes, and its outline
            // includes both end pixels of each side.
            p.paint(InputEvent.SHIFT_DOWN_MASK, 20, 20, 80, 40);
            for (int i = 20; i <= 80; i += 10) {
                assertEquals(BLACK, p.pixel(i, 20));
                assertEquals(BLACK, p.pixel(i, 80));
                assertEquals(BLACK, p.pixel(20, i));
                assertEquals(BLACK, p.pixel(80, i));
            }
            assertFalse(painted(p, 50, 50));
            p.click(p.canvas.toolBar.cells[4]);
            p.paint(InputEvent.ALT_DOWN_MASK, 200, 200, 230, 220);
            // Alt takes 200,200 as the centre, so the box spans 170..230 by 180..220. That is 61
            // by 41 pixels counting both edges, and every one is painted.
            assertEquals(61 * 41, count(p, 170, 180, 230, 220));
            // The square's outline alone: four sides of 61 pixels share four corners, so 4 * 61 -
            // 4 = 4 * 60.
            assertEquals(4 * 60, count(p, 20, 20, 80, 80));
            // The total over the whole picture shows nothing was painted outside the two shapes.
            assertEquals(4 * 60 + 61 * 41, count(p, 0, 0, 299, 299));
        } finally {
            p.close();
        }
    }

    @Test
    public void circleWithShiftAndCircleFillFromTheCentre() throws Exception
    {
        Program p = start();
        try {
            p.key('D');
            // Shift makes the circle fit the square 20..80. It touches the middle of each side,
            // while the centre 50,50 and the corner area near 25,25 stay clear.
            p.paint(InputEvent.SHIFT_DOWN_MASK, 20, 20, 80, 40);
            assertEquals(BLACK, p.pixel(50, 20));
            assertEquals(BLACK, p.pixel(50, 80));
            assertEquals(BLACK, p.pixel(20, 50));
            assertEquals(BLACK, p.pixel(80, 50));
            assertFalse(painted(p, 50, 50));
            assertFalse(painted(p, 25, 25));
            p.click(p.canvas.toolBar.cells[5]);
            // From the centre 200,200, the filled ellipse reaches 30 pixels across and 20 up and
            // down; 173,183 sits in the corner of its bounding box, outside the curve.
            p.paint(InputEvent.ALT_DOWN_MASK, 200, 200, 230, 220);
            assertEquals(BLACK, p.pixel(200, 200));
            assertEquals(BLACK, p.pixel(170, 200));
            assertEquals(BLACK, p.pixel(230, 200));
            assertEquals(BLACK, p.pixel(200, 180));
            assertEquals(BLACK, p.pixel(200, 220));
            assertFalse(painted(p, 173, 183));
            // Painted pixels lie only inside the two shapes' bounding boxes.
            assertEquals(count(p, 0, 0, 299, 299), count(p, 20, 20, 80, 80) + count(p, 170, 180, 230, 220));
        } finally {
            p.close();
        }
    }

    @Test
    public void curveDrawsABezierOnTheThirdRelease() throws Exception
    {
        Program p = start();
        try {
            p.key('J');
            p.click(p.canvas.colorBox.modeLabel);       // curve type: spline -> Bezier
            p.paint(0, 20, 150, 280, 150);              // the two ends
            click(p, 0, 60, 250);                       // the two control points
            // Nothing is drawn until the third release, which comes after the second control
            // point.
            assertEquals(0, count(p, 0, 0, 299, 299));
            click(p, 0, 240, 250);
            assertTrue(near(p, 20, 150));
            assertTrue(near(p, 280, 150));
            // t = 1/2: ((20 + 3 * 60 + 3 * 240 + 280) / 8, (150 + 3 * 250 + 3 * 250 + 150) / 8)
            assertTrue(near(p, 150, 225));
            // The straight midpoint of the ends, 150,150, stays clear because the curve bends
            // toward the controls, and the control point 60,250 is not on it.
            assertFalse(painted(p, 150, 150));
            assertFalse(painted(p, 60, 250));
        } finally {
            p.close();
        }
    }

    @Test
    public void polygonIsDrawnThroughItsPointsWhenARightOrCtrlClickClosesIt() throws Exception
    {
        Program p = start();
        try {
            p.key('J');
            // Plain clicks only add points; nothing is drawn yet, as the count after the third
            // click shows.
            click(p, 0, 20, 100);
            click(p, 0, 80, 20);
            click(p, 0, 140, 100);
            assertEquals(0, count(p, 0, 0, 299, 299));
            // The right click closes the polygon and draws it through the three points.
            click(p, InputEvent.BUTTON3_MASK, 250, 250);
            assertTrue(near(p, 20, 100));
            assertTrue(near(p, 80, 20));
            assertTrue(near(p, 140, 100));
            click(p, 0, 20, 200);
            click(p, 0, 140, 260);
            click(p, InputEvent.CTRL_DOWN_MASK, 250, 250);
            // Two points give a straight segment, whose midpoint is (80, 230).
            assertTrue(near(p, 80, 230));
            assertFalse(painted(p, 250, 250));
            // Every painted pixel lies in the two shapes' bounding boxes, so the closing clicks at
            // 250,250 added no point.
            assertEquals(count(p, 0, 0, 299, 299), count(p, 20, 0, 140, 100) + count(p, 20, 200, 140, 260));
        } finally {
            p.close();
        }
    }

    @Test
    public void bucketFillsTheConnectedAreaWithinTheColourBoxTolerance() throws Exception
    {
        Program p = start();
        try {
            p.click(p.canvas.palette.swatchBounds[24]);    // grey 128
            p.key('C');
            // A grey rectangle outline covering 20..80 on both axes.
            p.paint(0, 20, 20, 80, 80);
            p.click(p.canvas.palette.swatchBounds[0]);     // black
            p.click(p.canvas.toolBar.cells[7]);
            // The fill from 50,50 stops at the grey outline: the inside 21..79 is 59 * 59 pixels,
            // the border stays grey and the clear outside stays clear.
            click(p, 0, 50, 50);
            assertEquals(59 * 59, count(p, 21, 21, 79, 79));
            assertEquals(BLACK, p.pixel(79, 79));
            assertEquals(0xff808080, p.pixel(20, 50));
            assertEquals(CLEAR, p.pixel(100, 100));
            // tolerance 130 takes in the grey border, not the clear outside
            p.click(p.canvas.colorBox.rangeBox.x + 27, p.canvas.colorBox.rangeBox.y + 5);
            p.click(p.canvas.palette.swatchBounds[2]);     // red
            p.key('K');
            click(p, 0, 50, 50);
            // 'K' fills again from 50,50 in red. The black inside and the grey border both fall
            // within the new tolerance, so the whole 61 * 61 square turns red and is the only
            // painted area.
            assertEquals(0xffff0000, p.pixel(50, 50));
            assertEquals(0xffff0000, p.pixel(20, 50));
            assertEquals(0xffff0000, p.pixel(80, 80));
            assertEquals(CLEAR, p.pixel(81, 50));
            assertEquals(61 * 61, count(p, 0, 0, 299, 299));
        } finally {
            p.close();
        }
    }

    /**
     * Clicks picture pixel (x, y) with the text tool. The release opens the modal text dialog and
     * waits in it, so it is sent without waiting; the text is typed and OK pressed in the dialog.
     */
    static void typeText(Program p, int x, int y, String text) throws Exception
    {
        // Set on the event thread once both events have been dispatched, which happens only after
        // the modal dialog has closed.
        AtomicBoolean released = new AtomicBoolean();
        // invokeLater keeps the test thread free. Dispatching the release runs the tool, which
        // opens the dialog and stays inside that call.
        EventQueue.invokeLater(() -> {
            for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED })
                p.canvas.dispatchEvent(new MouseEvent(p.canvas, id, System.currentTimeMillis(),
                        InputEvent.BUTTON1_MASK, p.screenX(x), p.screenY(y), 1, false, MouseEvent.BUTTON1));
            released.set(true);
        });
        Dialog dialog = p.canvas.dialogs.textInputDialog;
        long end = System.currentTimeMillis() + 10000;
        // One 10 second deadline bounds both this wait and the wait for the release below.
        while (!dialog.isShowing() && System.currentTimeMillis() < end)
            Thread.sleep(20);
        assertTrue(dialog.isShowing());
        p.canvas.dialogs.nameField.setText(text);
        Button ok = okButton(dialog);
        // Runs on the event thread while the dialog is up. A modal dialog keeps dispatching
        // events, so the action reaches OK even though the earlier release is still inside its
        // call.
        EventQueue.invokeAndWait(() -> ok.dispatchEvent(new ActionEvent(ok, ActionEvent.ACTION_PERFORMED, "OK")));
        while (!released.get() && System.currentTimeMillis() < end)
            Thread.sleep(20);
        assertTrue(released.get());
        Program.settle();
    }

    /**
     * Searches nested containers depth first for the first Button labelled OK, and returns null
     * when there is none.
     */
    private static Button okButton(Container c)
    {
        for (Component k : c.getComponents()) {
            if (k instanceof Button && ((Button) k).getLabel().equals("OK")) return (Button) k;
            if (k instanceof Container && okButton((Container) k) != null) return okButton((Container) k);
        }
        return null;
    }

    @Test
    public void textTypedInTheDialogIsDrawnAtTheClickAndEmptyTextDrawsNothing() throws Exception
    {
        Program p = start();
        try {
            p.key('T');
            typeText(p, 50, 100, "Hello");
            int drawn = count(p, 0, 0, 299, 299);
            // More than 50 painted pixels shows the text was drawn, and all of them fall in the
            // box starting at the click, 50..150 by 100..130.
            assertTrue(drawn > 50);
            assertEquals(drawn, count(p, 50, 100, 150, 130));
            typeText(p, 50, 200, "");
            // Empty text leaves the count unchanged.
            assertEquals(drawn, count(p, 0, 0, 299, 299));
        } finally {
            p.close();
        }
    }

    @Test
    public void aShapeIsPreviewedOnScreenWhileDraggedAndPaintedOnRelease() throws Exception
    {
        Program p = start();
        try {
            p.key('C');
            // A raw press and drag in screen coordinates, with no release, so the rectangle is
            // still being dragged.
            p.mouse(MouseEvent.MOUSE_PRESSED, p.screenX(200), p.screenY(100), InputEvent.BUTTON1_MASK);
            p.mouse(MouseEvent.MOUSE_DRAGGED, p.screenX(280), p.screenY(140), InputEvent.BUTTON1_MASK);
            // the rubber band is on the view image (picture at zoom 1, scrolled to 0, 0), not on the layer
            BufferedImage view = (BufferedImage) p.canvas.tinyImage;
            // 240,100 lies on the top edge of 200..280 by 100..140 and 280,120 on its right edge;
            // 240,120 inside stays white, the view's background.
            assertEquals(0xff000000, view.getRGB(240, 100));
            assertEquals(0xff000000, view.getRGB(280, 120));
            assertEquals(0xffffffff, view.getRGB(240, 120));
            // The layer itself stays blank until the release.
            assertEquals(0, count(p, 0, 0, 299, 299));
            p.mouse(MouseEvent.MOUSE_RELEASED, p.screenX(280), p.screenY(140), InputEvent.BUTTON1_MASK);
            assertEquals(BLACK, p.pixel(240, 100));
        } finally {
            p.close();
        }
    }
}
