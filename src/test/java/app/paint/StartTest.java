package app.paint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Rectangle;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class StartTest
{
    @Test
    public void opensWithABlankPictureOfThePageSizeOnOneLayer() throws Exception
    {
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
            assertTrue(tools.y + tools.height <= brushes.y);
            assertTrue(brushes.y + brushes.height <= p.canvas.canvasHolder.getMaskPanel().bounds.y);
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
            System.setOut(new PrintStream(shown, true));
            p.click(about.x + 445, about.y + 46); // the lower right of the help box
            p.click(about.x + 395, about.y + 3); // the frame above it
            System.setOut(out);
            assertEquals("http://www.paint-bbs.example/manual/page1j.html\n"
                    + "http://www.paint-bbs.example/enter.cgi?name=" + p.applet.codeBaseUrl + "\n", shown.toString());
        } finally {
            System.setOut(out);
            p.close();
        }
    }
}
