/*
 * Checks what the program sets up at start and how it reacts to page parameters and to the
 * applet's stop and start. The tests cover the picture's size and layers, the panel layout, sizes
 * given as percentages, the about panel's links and the popup window. Each test builds a Program
 * from name=value parameters and closes it in finally.
 */
package app.paint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.awt.Rectangle;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class StartTest
{
    @Test
    public void opensWithABlankPictureOfThePageSizeOnOneLayer() throws Exception
    {
        // picw and pich give the picture's size in pixels.
        Program p = new Program("picw=120", "pich=90");
        try {
            PixelBuffer picture = p.layers().currentBuffer();
            assertEquals(120, picture.width);
            assertEquals(90, picture.height);
            assertEquals(1, p.layers().num_layers);
            // transparent on the layer, white where the layers are composed
            for (int x = 0; x < 120; x++)
                for (int y = 0; y < 90; y++) {
                    assertEquals(0x00ffffff, picture.getArgb(x, y));
                    // flatten composes the layers over opaque white, so a clear layer reads as
                    // white there.
                    assertEquals(0xffffffff, p.layers().flatten().getArgb(x, y));
                }
        } finally {
            p.close();
        }
    }

    @Test
    public void theToolBoxBrushGridAndMaskPanelStackWithoutOverlapping() throws Exception
    {
        Program p = new Program();
        try {
            p.key('E');
            p.key('F');
            Rectangle tools = p.canvas.toolBar.bounds, brushes = p.canvas.brushBar.bounds;
            // Touching edges are allowed: one rectangle's bottom may equal the next one's top.
            assertTrue(tools.y + tools.height <= brushes.y);
            assertTrue(brushes.y + brushes.height <= p.canvas.canvasHolder.getMaskPanel().bounds.y);
        } finally {
            p.close();
        }
    }

    @Test
    public void aWidthOrHeightGivenAsAPercentageStartsAtTheDefaultSize() throws Exception
    {
        Program p = new Program("width=100%", "height=80%");
        try {
            p.key('F');
            p.key('P');
            p.paint(0, 10, 20, 100, 20);
            assertEquals(0xff000000, p.pixel(50, 20));
            // With percentages the canvas starts 677 pixels wide, and the pencil line shows it
            // still draws.
            assertEquals(677, p.canvas.getWidth());
        } finally {
            p.close();
        }
    }

    @Test
    public void theHelpBoxOnTheAboutPanelOpensTheManualAndTheRestOfThePanelTheSite() throws Exception
    {
        Program p = new Program();
        PrintStream out = System.out;
        ByteArrayOutputStream shown = new ByteArrayOutputStream();
        try {
            Rectangle about = p.canvas.aboutPanel.bounds;
            // Autoflush is on, and the links are printed to System.out rather than opened, so
            // capturing it shows which link each click chose.
            System.setOut(new PrintStream(shown, true));
            p.click(about.x + 445, about.y + 46); // the lower right of the help box
            p.click(about.x + 395, about.y + 3); // the frame above it
            // Restored before the assertion, so a failure message goes to the real output; finally
            // restores it again if a click throws.
            System.setOut(out);
            assertEquals("http://www.paint-bbs.example/manual/page1j.html\n"
                    + "http://www.paint-bbs.example/enter.cgi?name=" + p.applet.codeBaseUrl + "\n", shown.toString());
        } finally {
            System.setOut(out);
            p.close();
        }
    }

    @Test
    public void aStopHidesThePopupAndALaterStartShowsItWithThePictureKept() throws Exception
    {
        Program p = new Program("popup=1");
        try {
            p.key('F');
            p.key('P');
            p.paint(0, 10, 20, 100, 20);
            // Runs on the event thread and waits for it, so the check below sees the effect.
            EventQueue.invokeAndWait(p.applet::stop);
            assertFalse(p.applet.popupFrame.isShowing());
            EventQueue.invokeAndWait(p.applet::start);
            assertTrue(p.applet.popupFrame.isShowing());
            p.paint(0, 10, 40, 100, 40);
            // The line drawn before the stop is still on the picture after the start.
            assertEquals(0xff000000, p.pixel(50, 20));
            assertEquals(0xff000000, p.pixel(50, 40));
        } finally {
            // The popup window is disposed before close.
            p.applet.popupFrame.dispose();
            p.close();
        }
    }
}
