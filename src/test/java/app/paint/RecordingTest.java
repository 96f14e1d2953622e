/*
 * Checks that a session recorded while drawing (anime=1) replays to exactly the same pixels, both
 * in place through the tool panel's third button and after writeAnimation's bytes are stored in a
 * fresh folder and reopened through readanm and readanmpath, in the editor (anime=1) or the viewer
 * (anime=2). Each test drives Program with keys and drags, captures every layer plus the flattened
 * composite with picture, lets playback run on its own thread, polls sessionState until its state
 * is 0, then compares layer by layer. A last test reopens PNG and JPEG encodings of a picture
 * through readpic.
 */
package app.paint;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.AWTEvent;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.PaintEvent;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import org.junit.Test;

public class RecordingTest
{
    /** Stores the bytes as the upload would and starts the program reading them through name=file, path=folder. */
    private static Program open(String name, String path, String file, byte[] bytes, String... params) throws Exception
    {
        // Each call makes a new folder under target, relative to the working directory, so tests
        // that reuse a file name never read each other's bytes; createTempDirectory fails if
        // target does not exist.
        Path folder = Files.createTempDirectory(Paths.get("target"), "saved");
        Files.write(folder.resolve(file), bytes);
        // The name and path pairs go after the caller's parameters; Program sets them in order, so
        // these two override any same-named parameter passed in.
        String[] all = new String[params.length + 2];
        System.arraycopy(params, 0, all, 0, params.length);
        all[params.length] = name + "=" + file;
        all[params.length + 1] = path + "=" + folder.toUri();
        return new Program(all);
    }

    private static byte[] archive(Program p) throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Writes the recording into memory; these bytes are what open later stores as the file
        // that readanm names.
        p.canvas.writeAnimation(out, 1, 2);
        return out.toByteArray();
    }

    /** Every layer's pixels, then the composed picture. */
    private static int[][] picture(Program p)
    {
        LayerEditor layers = p.layers();
        int w = p.canvas.picWidth, h = p.canvas.picHeight;
        // One row per layer plus a last row for the flattened composite, each row-major; in a
        // 120-wide picture pixel (30, 10) sits at 10 * 120 + 30 = 1230.
        int[][] all = new int[layers.num_layers + 1][w * h];
        for (int i = 0; i <= layers.num_layers; i++) {
            // With one layer, row 0 is the layer and row 1 the composite; with two layers the
            // composite is row 2.
            PixelBuffer b = i < layers.num_layers ? (PixelBuffer) layers.buffers.elementAt(i) : layers.flatten();
            for (int y = 0; y < h; y++)
                for (int x = 0; x < w; x++)
                    all[i][y * w + x] = b.getArgb(x, y);
        }
        return all;
    }

    private static void assertSamePicture(int[][] expected, Program p)
    {
        int[][] actual = picture(p);
        // Checking the row count first means a different number of layers fails here rather than
        // as an index error; the per-row message then names the layer that differs.
        assertEquals(expected.length, actual.length);
        for (int i = 0; i < expected.length; i++)
            assertArrayEquals("layer " + i, expected[i], actual[i]);
    }

    /** Opens the saved recording on a page of the anime mode (the viewer, or the editor), which plays it by itself, and compares its end with the drawing. */
    private static void assertOpenedReplays(int[][] drawn, byte[] saved, String file, String anime) throws Exception
    {
        // The anime parameter picks viewer or editor; both start playing the loaded recording
        // without any click, so the test only waits.
        Program opened = open("readanm", "readanmpath", file, saved, anime);
        try {
            waitForEnd(opened);
            // Compares only after playback has stopped, so a half-played picture is never taken
            // for the result.
            assertSamePicture(drawn, opened);
        } finally {
            opened.close();
        }
    }

    /**
     * Counts composite pixels other than opaque white, showing that the strokes really left marks
     * before a replay is compared.
     */
    private static int painted(int[] composite)
    {
        int n = 0;
        for (int argb : composite)
            if (argb != 0xffffffff) n++;
        return n;
    }

    /** Playback runs on PollThread; waits until it has stopped. */
    private static void waitForEnd(Program p) throws Exception
    {
        long end = System.currentTimeMillis() + 30000;
        // Gives playback up to 30 seconds; the assertion after the loop turns a timeout into a
        // failure instead of a comparison against a picture still being drawn.
        while (p.canvas.sessionState.getState() != 0 && System.currentTimeMillis() < end)
            Thread.sleep(20);
        assertEquals(0, p.canvas.sessionState.getState());
    }

    /** Pencil, brush, box fill, a turned and grown pencil, bucket in two colours, an undone line, a second layer and its alpha. */
    private static void drawWork(Program p) throws Exception
    {
        // 'F' then 'P' select the freehand tool with the pencil, the pair used before every pencil
        // stroke here.
        p.key('F');
        p.key('P');
        // the step (-8, 0) packs into the byte 0x80
        p.paint(0, 40, 40, 32, 40, 32, 45, 27, 45);
        // Picks swatch 1 before switching to the brush, so the session contains a colour change
        // between strokes.
        p.click(p.canvas.palette.swatchBounds[1]);
        p.key('B');
        p.paint(0, 10, 10, 14, 12, 20, 15, 30, 30, 40, 32);
        p.key('G');
        // Box fill from picture point (50, 50) to (100, 80).
        p.paint(0, 50, 50, 100, 80);
        // a 14x6 pencil turned 90 degrees, then grown while turned
        SliderPanel brush = p.canvas.canvasHolder.getSlider();
        p.key('F');
        p.key('P');
        // Clicking 7 and 3 pixels right of and below the dial's centre gives the 14x6 size, twice
        // each offset.
        p.click(brush.dialArea.x + brush.dialArea.width / 2 + 7, brush.dialArea.y + brush.dialArea.height / 2 + 3);
        // The left end of the angle bar, 5 pixels down, sets the turn; the next stroke is drawn
        // with it.
        p.click(brush.angleBarArea.x, brush.angleBarArea.y + 5);
        p.paint(0, 10, 60, 30, 70);
        // Grows the turned pencil before the second stroke, so replay must apply size and angle
        // together.
        p.click(brush.increaseArea);
        p.paint(0, 40, 80, 60, 85);
        // Resets the brush before the line, so later strokes do not inherit the turned shape.
        p.click(brush.resetArea);
        p.key('S');
        p.paint(0, 5, 85, 110, 5);
        // Ctrl+Z takes back the 'S' line just drawn; the replay must end without it.
        p.key(KeyEvent.VK_Z, 'z', InputEvent.CTRL_MASK);
        p.key('K');
        // A single point makes press and release at the same spot, a bucket click at (70, 60).
        p.paint(0, 70, 60);
        // The new-layer button of the first toggle bar adds the second layer, which makes picture
        // return three rows.
        p.click(((ToggleBar) p.layers().layers.elementAt(0)).newButton);
        p.key('F');
        p.key('P');
        p.paint(0, 60, 10, 64, 14, 70, 30);
        Rectangle alpha = p.layers().toolbar.gradientRect;
        // Dragging down the gradient strip at a fixed x, from 5 to 30 pixels below its top, sets
        // the new layer's alpha.
        p.drag(0, alpha.x + 3, alpha.y + 5, alpha.x + 3, alpha.y + 20, alpha.x + 3, alpha.y + 30);
        // Lets queued events finish before the caller reads pixels or archives.
        Program.settle();
    }

    /** Two pencil strokes, recorded. */
    private static Program twoStrokes() throws Exception
    {
        // A 120x90 picture keeps the pixel arrays small; anime=1 makes the session record.
        Program p = new Program("anime=1", "picw=120", "pich=90");
        p.key('F');
        p.key('P');
        p.paint(0, 10, 10, 60, 10);
        p.paint(0, 10, 40, 60, 40);
        return p;
    }

    /** Undoes once, then plays the recording back in place: it ends on the picture as it was. */
    private static void assertUndoThenReplayEndsOnThePicture(Program p) throws Exception
    {
        p.key(KeyEvent.VK_Z, 'z', InputEvent.CTRL_MASK);
        int[][] drawn = picture(p);
        // The composite's pixel (30, 10) is on the first line, which must survive undoing the
        // second one.
        assertEquals(0xff000000, drawn[1][10 * 120 + 30]);
        // The third tool-panel button starts playback of the recording in the same canvas.
        p.click(p.canvas.toolPanel.thirdButton);
        waitForEnd(p);
        assertSamePicture(drawn, p);
    }

    /** Plays the recording back in place: it ends on the picture as drawn, its track full at its end mark. */
    private static void assertReplaysInPlace(Program p) throws Exception
    {
        int[][] drawn = picture(p);
        p.click(p.canvas.toolPanel.thirdButton);
        waitForEnd(p);
        assertSamePicture(drawn, p);
        // After a full replay playCount has reached savedCount, so playback stopped at the end
        // mark and not early.
        assertEquals(p.canvas.sessionState.savedCount, p.canvas.sessionState.playCount);
    }

    @Test
    public void textsOf128AndOfOver255BytesAndAStrokeOf128StepsReplayInPlace() throws Exception
    {
        Program p = new Program("anime=1", "picw=120", "pich=90");
        try {
            p.key('T');
            // 128 and 300 single-byte characters give texts of exactly 128 bytes and of more than
            // 255.
            ShapesTest.typeText(p, 5, 20, "W".repeat(128));
            ShapesTest.typeText(p, 5, 45, "W".repeat(300));
            p.key('F');
            p.key('P');
            // 129 points make 128 steps; x climbs from 10 to 74 and back to 10 while y = 50 + i /
            // 4 runs from 50 to 82, e.g. i = 63 is (73, 65) and i = 64 is (74, 66).
            int[] xy = new int[2 * 129];
            for (int i = 0; i <= 128; i++) {
                xy[2 * i] = 10 + (i < 64 ? i : 128 - i);
                xy[2 * i + 1] = 50 + i / 4;
            }
            p.paint(0, xy);
            // A stroke after the long one shows the replay reads past it onto the next command.
            p.paint(0, 60, 85, 110, 85);
            assertReplaysInPlace(p);
        } finally {
            p.close();
        }
    }

    @Test
    public void undoAfterATextThatDrawsNothingUndoesTheLastStrokeInTheRecordingToo() throws Exception
    {
        Program p = twoStrokes();
        try {
            p.key('T');
            // An empty text draws nothing; the undo that follows must still take away the second
            // stroke, in the picture and in the replay.
            ShapesTest.typeText(p, 50, 70, "");
            assertUndoThenReplayEndsOnThePicture(p);
        } finally {
            p.close();
        }
    }

    @Test
    public void clicksOnTheSliderBarAndAboutPanelDrawAndCountNothing() throws Exception
    {
        Program p = twoStrokes();
        try {
            int[][] drawn = picture(p);
            // Snapshots the action count and the first tool counter, which clicks on the about
            // panel and slider bar must leave unchanged.
            int actions = p.canvas.actionCount, pens = p.canvas.toolCounts[0];
            p.click(p.canvas.aboutPanel.bounds);
            p.click(p.canvas.sliderBar.bounds);
            assertSamePicture(drawn, p);
            assertEquals(actions, p.canvas.actionCount);
            assertEquals(pens, p.canvas.toolCounts[0]);
            assertUndoThenReplayEndsOnThePicture(p);
        } finally {
            p.close();
        }
    }

    @Test
    public void aClickOffThePictureThatNeverMovesIsNoStep() throws Exception
    {
        Program p = twoStrokes();
        try {
            // Twenty pixels left of the view, press and release at one point, off the picture.
            p.click(p.canvas.viewRect.x - 20, p.canvas.viewRect.y + 10);
            assertUndoThenReplayEndsOnThePicture(p);
        } finally {
            p.close();
        }
    }

    @Test
    public void savedRecordingPlaysInTheViewerToTheSavedPicture() throws Exception
    {
        int[][] drawn;
        byte[] saved;
        Program p = new Program("anime=1", "picw=120", "pich=90");
        try {
            drawWork(p);
            drawn = picture(p);
            saved = archive(p);
        } finally {
            p.close();
        }
        // Three rows mean two layers plus the composite; over 1000 non-white composite pixels show
        // the work was drawn.
        assertEquals(3, drawn.length);
        assertTrue(painted(drawn[2]) > 1000);

        // the viewer starts the loaded recording by itself
        assertOpenedReplays(drawn, saved, "1.oeb", "anime=2");
    }

    @Test(timeout = 60000)
    public void recordingWhoseLastStrokeWasUndonePlaysInTheViewerToTheSavedPicture() throws Exception
    {
        int[][] drawn;
        byte[] saved;
        Program p = new Program("anime=1", "picw=120", "pich=90");
        try {
            p.key('F');
            p.key('P');
            p.paint(0, 10, 10, 60, 10);
            // the red stroke's colour stays in the recording after its undo, just before the end mark
            p.click(p.canvas.palette.swatchBounds[2]);
            p.paint(0, 10, 40, 60, 40);
            p.key(KeyEvent.VK_Z, 'z', InputEvent.CTRL_MASK);
            drawn = picture(p);
            saved = archive(p);
        } finally {
            p.close();
        }
        // The black line at y = 10 stays and the undone red one at y = 40 leaves white.
        assertEquals(0xff000000, drawn[1][10 * 120 + 30]);
        assertEquals(0xffffffff, drawn[1][40 * 120 + 30]);
        assertOpenedReplays(drawn, saved, "1.oeb", "anime=2");
    }

    @Test
    public void marqueesDrawnWithShiftOrAltReplayInPlace() throws Exception
    {
        int[][] drawn;
        byte[] saved;
        Program p = new Program("anime=1", "picw=120", "pich=90");
        try {
            p.key('M');
            p.paint(0, 10, 10, 70, 60);
            // alt takes away a rectangle drawn from its centre, shift adds a square
            p.paint(InputEvent.ALT_DOWN_MASK, 40, 35, 50, 42);
            p.paint(InputEvent.SHIFT_DOWN_MASK, 80, 20, 100, 70);
            p.key('G');
            // Box fill over the whole 120x90 picture, so only the marquee limits what gets filled.
            p.paint(0, 0, 0, 119, 89);
            drawn = picture(p);
            saved = archive(p);
        } finally {
            p.close();
        }
        // The alt rectangle, drawn from centre (40, 35) to (50, 42), spans x 30 to 50 and y 28 to
        // 42, so (40, 38) inside it stays white.
        assertEquals(0xffffffff, drawn[1][38 * 120 + 40]);
        assertOpenedReplays(drawn, saved, "5.oeb", "anime=2");
    }

    @Test
    public void playPanelPlaysPausesRewindsAtTheChosenSpeed() throws Exception
    {
        int[][] drawn;
        byte[] saved;
        Program p = new Program("anime=1", "picw=120", "pich=90");
        try {
            drawWork(p);
            drawn = picture(p);
            saved = archive(p);
        } finally {
            p.close();
        }
        Program viewer = open("readanm", "readanmpath", "2.oeb", saved, "anime=2");
        try {
            waitForEnd(viewer);
            ToolPanel panel = viewer.canvas.toolPanel;
            ScriptRecorder script = viewer.canvas.sessionState;
            // the slowest speed waits 250 ms before each command
            viewer.click(panel.thumb.x + 5, panel.thumb.y + 16);
            long start = System.currentTimeMillis();
            viewer.click(panel.thirdButton);
            // Waits for two commands; at 250 ms before each, at least 500 ms must have passed.
            while (script.playCount < 2 && System.currentTimeMillis() < start + 10000)
                Thread.sleep(10);
            assertTrue(System.currentTimeMillis() - start >= 500);

            viewer.click(panel.secondButton);
            // State 2 follows a click on the second button, the pause.
            assertEquals(2, script.getState());
            // a command already waiting its 250 ms may still run (stepPlayback holds the canvas); then nothing moves
            Thread.sleep(500);
            // The empty block waits until any step holding the canvas lock has finished, so
            // readPos is read after the last command that could still run.
            synchronized (viewer.canvas) {
            }
            int held = script.readPos;
            Thread.sleep(800);
            // An unchanged read position over 800 ms shows playback is paused.
            assertEquals(held, script.readPos);

            int reached = script.playCount;
            viewer.click(panel.firstButton);
            long end = System.currentTimeMillis() + 10000;
            // Waits until the first button's rewind has brought playCount below where it was and
            // the state reads 1.
            while ((script.playCount >= reached || script.getState() != 1) && System.currentTimeMillis() < end)
                Thread.sleep(5);
            assertTrue("rewound", script.playCount < reached);
            // the fastest speed
            viewer.click(panel.thumb.x + 5, panel.thumb.y);
            waitForEnd(viewer);
            assertSamePicture(drawn, viewer);
        } finally {
            viewer.close();
        }
    }

    @Test
    public void savedRecordingReopensInTheEditorAndPlaysToTheSavedPicture() throws Exception
    {
        int[][] drawn;
        byte[] saved;
        Program p = twoStrokes();
        try {
            drawn = picture(p);
            saved = archive(p);
        } finally {
            p.close();
        }
        assertOpenedReplays(drawn, saved, "6.oeb", "anime=1");
    }

    @Test
    public void reopenedRecordingGoesOnFromAZoomedScrolledViewAndReplays() throws Exception
    {
        // A 700x700 picture is larger than the 800x600 page, so the view can be zoomed and
        // scrolled.
        Program p = new Program("anime=1", "picw=700", "pich=700");
        byte[] saved;
        try {
            drawWork(p);
            saved = archive(p);
        } finally {
            p.close();
        }
        // reopened in the editor, the recording replays first; then work goes on zoomed in and scrolled
        Program editor = open("readanm", "readanmpath", "3.oeb", saved, "anime=1");
        int[][] drawn;
        try {
            waitForEnd(editor);
            assertEquals(700, editor.layers().currentBuffer().width);
            // Key '2' changes the view; srcRect.x is noted to check that the following scroll
            // moves it.
            editor.key('2');
            int centred = editor.canvas.srcRect.x;
            // space held: a drag scrolls
            int x = editor.screenX(150), y = editor.screenY(150);
            // Space pressed turns the drag into a scroll of 40 screen pixels each way; Space
            // released then turns it off.
            editor.send(new KeyEvent(editor.canvas, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_SPACE, ' '));
            editor.drag(0, x, y, x + 40, y + 40);
            editor.send(new KeyEvent(editor.canvas, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_SPACE, ' '));
            Rectangle shown = editor.canvas.srcRect;
            assertTrue(shown.x > centred);
            editor.key('F');
            editor.key('P');
            // Points are picked from the visible corner, so the stroke lands in the scrolled view.
            editor.paint(0, shown.x + 5, shown.y + 5, shown.x + 15, shown.y + 10, shown.x + 20, shown.y + 25);
            drawn = picture(editor);
            // This archive holds the replayed part and the new stroke, which the viewer must play
            // to the same end.
            saved = archive(editor);

            editor.click(editor.canvas.toolPanel.thirdButton);
            waitForEnd(editor);
            assertSamePicture(drawn, editor);
        } finally {
            editor.close();
        }
        assertOpenedReplays(drawn, saved, "4.oeb", "anime=2");
    }

    @Test
    public void curveDrawnAsBezierReplaysAsBezierInEitherCurveMode() throws Exception
    {
        // The listener runs on the event thread while the test thread reads the set, hence a
        // concurrent set.
        Set<Object> shown = ConcurrentHashMap.newKeySet();
        AWTEventListener listener = e -> { if (e.getID() == PaintEvent.PAINT) shown.add(e.getSource()); };
        Toolkit.getDefaultToolkit().addAWTEventListener(listener, AWTEvent.PAINT_EVENT_MASK);
        Program p = new Program("anime=1", "picw=120", "pich=90");
        try {
            // the window system's first paint commits a half-drawn curve: draw after it
            long end = System.currentTimeMillis() + 5000;
            // Waits for the canvas's first paint event, up to 5 seconds.
            while (!shown.contains(p.canvas) && System.currentTimeMillis() < end)
                Thread.sleep(20);
            Toolkit.getDefaultToolkit().removeAWTEventListener(listener);
            Program.settle();
            p.key('J');
            // Clicking the mode label switches the curve mode before drawing; the clicks at (30,
            // 10) and (80, 85) follow the first drag from (10, 50) to (100, 50).
            p.click(p.canvas.colorBox.modeLabel);
            p.paint(0, 10, 50, 100, 50);
            p.paint(0, 30, 10);
            p.paint(0, 80, 85);
            // Switches the mode back before replay, so the recorded curve plays in the other mode.
            p.click(p.canvas.colorBox.modeLabel);
            int[][] drawn = picture(p);
            assertTrue(painted(drawn[1]) > 50);

            p.click(p.canvas.toolPanel.thirdButton);
            waitForEnd(p);
            assertSamePicture(drawn, p);
        } finally {
            // Removed again in case the wait above threw before its own removal.
            Toolkit.getDefaultToolkit().removeAWTEventListener(listener);
            p.close();
        }
    }

    @Test
    public void savedPictureReopensOnTheLayerAtItsSize() throws Exception
    {
        int[] drawn;
        byte[] png, jpeg;
        Program p = new Program("picw=120", "pich=90");
        try {
            drawWork(p);
            drawn = picture(p)[2];
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The last argument picks the encoding: 0 for the PNG bytes, 1 for the JPEG bytes.
            p.canvas.encodePicture(120, 90, out, 0);
            png = out.toByteArray();
            out = new ByteArrayOutputStream();
            p.canvas.encodePicture(120, 90, out, 1);
            jpeg = out.toByteArray();
        } finally {
            p.close();
        }
        for (String file : new String[] {"5.png", "6.jpg"}) {
            // readpic and readpicpath load a plain picture instead of a recording.
            Program reopened = open("readpic", "readpicpath", file, file.endsWith("png") ? png : jpeg);
            try {
                PixelBuffer layer = reopened.layers().currentBuffer();
                assertEquals(120, layer.width);
                assertEquals(90, layer.height);
                long error = 0;
                for (int i = 0; i < drawn.length; i++) {
                    int got = layer.getArgb(i % 120, i / 120);
                    // PNG must round-trip exactly; JPEG only needs a small summed error.
                    if (file.endsWith("png"))
                        assertEquals(drawn[i], got);
                    // Adds the absolute difference of each 8-bit channel at shifts 0, 8, 16 and
                    // 24.
                    for (int shift = 0; shift < 32; shift += 8)
                        error += Math.abs((drawn[i] >>> shift & 255) - (got >>> shift & 255));
                }
                // JPEG is lossy: under 3 levels a channel on average
                assertTrue(error < drawn.length * 4 * 3);
            } finally {
                reopened.close();
            }
        }
    }
}
