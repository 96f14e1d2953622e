/*
 * Checks the upload path: each test starts a bbs.BbsServer on a free port over a temporary folder,
 * points the program's cgi parameter at it, clicks a save button and presses dialog buttons, then
 * waits for posts.txt (tab-separated, Shift_JIS) and the numbered image files the server writes.
 * save queues the button release and press queues the dialog's action, because a modal dialog
 * blocks the event dispatch that shows it; post polls until line n exists. Stored images are
 * compared with the flattened layers sampled by composed. The case where the program ends the JVM
 * runs in a child process through main.
 */
package app.paint;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Button;
import java.awt.Choice;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import javax.imageio.ImageIO;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Saving: the three save buttons upload to the BBS stand-in, which stores what arrives. */
public class SaveTest
{
    /**
     * Set fresh by startServer before each test and removed by stopServer after it.
     */
    File folder;
    bbs.BbsServer server;
    String cgi;

    @Before
    public void startServer() throws Exception
    {
        folder = Files.createTempDirectory("bbs").toFile();
        server = new bbs.BbsServer(folder);
        // start(0) lets the server pick a free port and returns it; the cgi parameter points the
        // program at its post.cgi.
        cgi = "cgi=http://localhost:" + server.start(0) + "/post.cgi";
    }

    @After
    public void stopServer()
    {
        server.stop();
        // Empties the folder before deleting it, since a non-empty directory cannot be deleted.
        for (File file : folder.listFiles()) file.delete();
        folder.delete();
    }

    /** Clicks a save button; the release is only queued, as it opens a modal dialog. */
    static void save(Program p, SpriteGrid button) throws Exception
    {
        // The centre of the sprite's first cell is the click point.
        Rectangle cell = button.cells[0];
        int x = cell.x + cell.width / 2, y = cell.y + cell.height / 2;
        p.mouse(MouseEvent.MOUSE_PRESSED, x, y, InputEvent.BUTTON1_MASK);
        // The release opens a modal dialog; dispatched with invokeAndWait it would block the test
        // thread until the dialog closed, which only this thread can do.
        EventQueue.invokeLater(() -> p.canvas.dispatchEvent(new MouseEvent(p.canvas, MouseEvent.MOUSE_RELEASED,
                System.currentTimeMillis(), InputEvent.BUTTON1_MASK, x, y, 1, false, MouseEvent.BUTTON1)));
    }

    static boolean waitFor(Dialog dialog, boolean showing) throws Exception
    {
        // Polls for up to 20 seconds and reports whether the dialog reached the wanted state, so
        // callers choose to assert or throw.
        long end = System.currentTimeMillis() + 20000;
        while (dialog.isShowing() != showing && System.currentTimeMillis() < end) Thread.sleep(10);
        return dialog.isShowing() == showing;
    }

    static Button button(Container c, String label)
    {
        // Searches depth first through nested containers and returns the first button with that
        // label, or null.
        for (Component k : c.getComponents()) {
            Button b = k instanceof Button && ((Button) k).getLabel().equals(label) ? (Button) k
                : k instanceof Container ? button((Container) k, label) : null;
            if (b != null) return b;
        }
        return null;
    }

    /** Waits for the dialog, then presses its button as AWT would. */
    static void press(Dialog dialog, String label) throws Exception
    {
        if (!waitFor(dialog, true)) throw new AssertionError(dialog.getTitle() + " dialog not shown");
        Button b = button(dialog, label);
        // Queued rather than waited for, since the action may open the next modal dialog.
        EventQueue.invokeLater(() -> b.dispatchEvent(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, label)));
    }

    /** The fields of post n as posts.txt holds them, once stored. */
    static String[] post(File folder, int n) throws Exception
    {
        File posts = new File(folder, "posts.txt");
        long end = System.currentTimeMillis() + 20000;
        // Polls up to 20 seconds until posts.txt has at least n lines, reading it in Shift_JIS.
        while (System.currentTimeMillis() < end
                && !(posts.exists() && Files.readAllLines(posts.toPath(), Charset.forName("Shift_JIS")).size() >= n))
            Thread.sleep(10);
        // The -1 limit keeps trailing empty fields, so field positions stay fixed.
        return Files.readAllLines(posts.toPath(), Charset.forName("Shift_JIS")).get(n - 1).split("\t", -1);
    }

    /** The picture as shown, all layers composed, sampled to w x h. */
    static int[] composed(Program p, int w, int h)
    {
        PixelBuffer flat = p.layers().flatten();
        int[] argb = new int[w * h];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                argb[y * w + x] = flat.getArgb(x * 300 / w, y * 300 / h);
        return argb;
    }

    static int[] read(File file) throws Exception
    {
        BufferedImage image = ImageIO.read(file);
        // getRGB returns row-major ARGB ints, the same form as composed, so arrays compare
        // directly.
        return image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
    }

    /** Writes a 300x300 picture for readpic into the folder, which it returns: random noise, or plain white. */
    File picture(String name, boolean noise) throws Exception
    {
        BufferedImage image = new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB);
        // Seed 1 gives the same noise every run; -1 is opaque white.
        Random random = new Random(1);
        for (int i = 0; i < 300 * 300; i++) image.setRGB(i % 300, i / 300, noise ? random.nextInt() : -1);
        ImageIO.write(image, "png", new File(folder, name));
        return folder;
    }

    @Test
    public void pngStoresThePictureWithAllLayersComposed() throws Exception
    {
        Program p = new Program(cgi, "anime=0");
        try {
            p.key('F'); p.key('P');
            p.paint(0, 10, 20, 100, 20);
            // After copyRect, the eraser over the same line clears it on the current layer while
            // the layer below keeps it.
            p.click(p.layers().toolbar.copyRect);
            p.key('E');
            p.paint(0, 10, 20, 100, 20);
            p.key('P');
            p.paint(0, 10, 60, 100, 60);
            assertEquals(0x00ffffff, p.pixel(50, 20)); // the first line is on the lower layer only
            save(p, p.canvas.pngButtons);
            press(p.canvas.dialogs.saveDialog, "OK");
            // Waits until post 1 is stored before reading 1.png.
            post(folder, 1);
            int[] stored = read(new File(folder, "1.png"));
            assertArrayEquals(composed(p, 300, 300), stored);
            // Index 20 * 300 + 50 is pixel (50, 20), on the first line in the composite though not
            // on the current layer.
            assertEquals(0xff000000, stored[20 * 300 + 50]);
            assertEquals(0xff000000, stored[60 * 300 + 50]);
            assertEquals(0xffffffff, stored[40 * 300 + 50]);
        } finally {
            p.close();
        }
    }

    @Test
    public void jpegStoresAtTheQualityChosenFromThoseLeftOn() throws Exception
    {
        // q50=0 and q90=0 remove those qualities from the choice; qnow=70 is the one selected at
        // first.
        Program p = new Program(cgi, "anime=1", "q50=0", "q90=0", "qnow=70");
        try {
            p.key('F'); p.key('P');
            p.paint(0, 10, 50, 100, 50);
            save(p, p.canvas.jpegButtons);
            assertTrue(waitFor(p.canvas.dialogs.qualitySaveDialog, true));
            Choice choice = p.canvas.dialogs.qualityChoice;
            String[] items = new String[choice.getItemCount()];
            for (int i = 0; i < items.length; i++) items[i] = choice.getItem(i);
            assertEquals(Arrays.asList("60", "70", "80", "100"), Arrays.asList(items));
            assertEquals("70", choice.getSelectedItem());
            // Changed on the event thread, where AWT components are handled.
            EventQueue.invokeAndWait(() -> choice.select("60"));
            press(p.canvas.dialogs.qualitySaveDialog, "OK");
            post(folder, 1);
            ByteArrayOutputStream want = new ByteArrayOutputStream();
            // The stored file must equal byte for byte what the encoder produces at quality 60
            // from the composed picture.
            new JpegEncoder(composed(p, 300, 300), 300, 300, 60, 0, want).write();
            assertArrayEquals(want.toByteArray(), Files.readAllBytes(new File(folder, "1.jpg").toPath()));
            int[] stored = read(new File(folder, "1.jpg"));
            // The blue channel is dark on the line at (50, 50) and light away from it at (150,
            // 20).
            assertTrue((stored[50 * 300 + 50] & 0xff) < 0x40);
            assertTrue((stored[20 * 300 + 150] & 0xff) > 0xc0);
        } finally {
            p.close();
        }
    }

    @Test
    public void smallerStoresWhicheverOfTheTwoEncodesSmaller() throws Exception
    {
        Program p = new Program(cgi); // a line packs smaller as PNG
        try {
            p.key('F'); p.key('P');
            p.paint(0, 10, 50, 100, 50);
            save(p, p.canvas.jpgPngButtons);
            press(p.canvas.dialogs.qualitySaveDialog, "OK");
            post(folder, 1);
            assertArrayEquals(composed(p, 300, 300), read(new File(folder, "1.png")));
        } finally {
            p.close();
        }
        // A noisy picture loaded through readpic encodes smaller as JPEG.
        p = new Program(cgi, "readpicpath=" + picture("noise.png", true).toURI(), "readpic=noise.png"); // noise as JPEG
        try {
            save(p, p.canvas.jpgPngButtons);
            press(p.canvas.dialogs.qualitySaveDialog, "OK");
            post(folder, 2);
            ByteArrayOutputStream want = new ByteArrayOutputStream();
            // With no qnow given, the stored bytes are those of quality 80.
            new JpegEncoder(composed(p, 300, 300), 300, 300, 80, 0, want).write();
            assertArrayEquals(want.toByteArray(), Files.readAllBytes(new File(folder, "2.jpg").toPath()));
        } finally {
            p.close();
        }
    }

    @Test
    public void theCatalogImageIsStoredAtItsSize() throws Exception
    {
        // Asks for an extra 60x45 catalog image beside the full picture.
        Program p = new Program(cgi, "catalog=1", "catalogwidth=60", "catalogheight=45");
        try {
            p.key('F'); p.key('P');
            p.paint(0, 10, 50, 100, 50);
            save(p, p.canvas.pngButtons);
            press(p.canvas.dialogs.saveDialog, "OK");
            post(folder, 1);
            assertArrayEquals(composed(p, 300, 300), read(new File(folder, "1.png")));
            // Checks the width on its own, then every pixel against the picture sampled to 60x45.
            assertEquals(60, ImageIO.read(new File(folder, "1-catalog.png")).getWidth());
            assertArrayEquals(composed(p, 60, 45), read(new File(folder, "1-catalog.png")));
        } finally {
            p.close();
        }
    }

    @Test
    public void theFieldsArriveInOrder() throws Exception
    {
        Program p = new Program(cgi, "readpicpath=" + picture("start.png", false).toURI(), "readpic=start.png",
                "passwd=one", "passwd2=two");
        try {
            p.key('F'); p.key('P');
            p.paint(0, 10, 20, 100, 20);
            p.paint(0, 10, 40, 100, 40);
            p.key('B');
            p.paint(0, 10, 60, 100, 60);
            p.click(p.layers().toolbar.copyRect);
            save(p, p.canvas.pngButtons);
            press(p.canvas.dialogs.saveDialog, "OK");
            String[] f = post(folder, 1);
            // The seconds field varies from run to run, so it is checked as digits and replaced
            // before comparing the whole line.
            assertTrue(f[4].matches("[0-9]+")); // seconds
            f[4] = "s";
            // post number, name, actions, minutes, seconds, undo, redo, clear, max layers, 18 tool and 11 brush counts, passwords
            assertEquals("1 start.png 3 0 s 0 0 0 2 3" + " 0".repeat(17) + " 2 1" + " 0".repeat(9) + " one two", String.join(" ", f));
        } finally {
            p.close();
        }
    }

    @Test
    public void theSavingDialogShowsWhileTheUploadRuns() throws Exception
    {
        Program p = new Program(cgi);
        try {
            save(p, p.canvas.pngButtons);
            // While this thread holds the server's lock no post can be stored, so the saving
            // dialog must stay shown and posts.txt absent.
            synchronized (server) { // the stand-in stores one post at a time: this holds it back
                press(p.canvas.dialogs.saveDialog, "OK");
                assertTrue(waitFor(p.canvas.dialogs.savingDialog, true));
                assertFalse(new File(folder, "posts.txt").exists());
            }
            post(folder, 1);
            assertTrue(waitFor(p.canvas.dialogs.savingDialog, false));
            assertFalse(p.canvas.dialogs.saveFinishedDialog.isShowing()); // no url: no finished dialog, the program goes on
        } finally {
            p.close();
        }
    }

    @Test
    public void withTheServerDownTheErrorDialogShowsAndTheProgramGoesOn() throws Exception
    {
        int port;
        // Takes a free port and closes the socket at once, so nothing listens there and the upload
        // fails.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Program p = new Program("cgi=http://localhost:" + port + "/post.cgi", "url=http://localhost/index.html");
        try {
            save(p, p.canvas.pngButtons);
            press(p.canvas.dialogs.saveDialog, "OK");
            press(p.canvas.dialogs.saveErrorDialog, "OK");
            assertTrue(waitFor(p.canvas.dialogs.saveErrorDialog, false));
            assertFalse(p.canvas.dialogs.savingDialog.isShowing());
            assertFalse(p.canvas.dialogs.saveFinishedDialog.isShowing());
            p.key('F'); p.key('P');
            p.paint(0, 10, 20, 100, 20);
            // Drawing still works after the failed upload and its error dialog.
            assertEquals(0xff000000, p.pixel(50, 20));
        } finally {
            p.close();
        }
    }

    @Test
    public void toolParametersOfZeroHideTheSaveButtons() throws Exception
    {
        Program p = new Program(cgi, "toolpng=0", "tooljpg=0", "tooljpgpng=0");
        try {
            for (SpriteGrid button : new SpriteGrid[] {p.canvas.pngButtons, p.canvas.jpegButtons, p.canvas.jpgPngButtons}) {
                save(p, button);
                // Lets the queued release run before checking that neither dialog opened.
                Program.settle();
                assertFalse(p.canvas.dialogs.saveDialog.isShowing() || p.canvas.dialogs.qualitySaveDialog.isShowing());
            }
        } finally {
            p.close();
        }
    }

    @Test
    public void afterAGoodUploadTheFinishedDialogThenTheUrlPageAndTheProgramEnds() throws Exception
    {
        String url = "http://localhost/index.html";
        File out = new File(folder, "out.txt");
        // Runs main in a child JVM on the same class path, standard output in out.txt; exit code 0
        // shows the program ended the JVM itself before main's exit 3.
        Process child = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                SaveTest.class.getName(), cgi, "url=" + url).redirectOutput(out).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        try {
            assertTrue(child.waitFor(60, TimeUnit.SECONDS));
            assertEquals(0, child.exitValue());
            // The child's output must be exactly the url line.
            assertEquals(Arrays.asList(url), Files.readAllLines(out.toPath()));
            assertEquals(1, Files.readAllLines(new File(folder, "posts.txt").toPath()).size());
            assertTrue(new File(folder, "1.png").exists());
        } finally {
            child.destroy();
        }
    }

    /** The url case in a JVM of its own, which the program ends: clicks PNG save, OK, OK; exits 3 if still running. */
    public static void main(String[] args) throws Exception
    {
        try {
            Program p = new Program(args);
            p.key('F'); p.key('P');
            p.paint(0, 10, 20, 100, 20);
            save(p, p.canvas.pngButtons);
            press(p.canvas.dialogs.saveDialog, "OK");
            press(p.canvas.dialogs.saveFinishedDialog, "OK");
            // Waits 20 seconds for the program to end the JVM; if it has not, the finally exits
            // with 3.
            Thread.sleep(20000);
        } finally {
            System.exit(3);
        }
    }

    @Test
    public void aSaveDialogClosedByItsWindowButtonUploadsNothingEvenAfterAnEarlierOk() throws Exception
    {
        Program p = new Program(cgi);
        try {
            save(p, p.canvas.pngButtons);
            press(p.canvas.dialogs.saveDialog, "OK");
            post(folder, 1);
            assertTrue(waitFor(p.canvas.dialogs.savingDialog, false));
            Dialog dialog = p.canvas.dialogs.saveDialog;
            // An upload the close started would wait on this lock, leaving its saving dialog shown
            // for the check below.
            synchronized (server) { // an upload started now would wait here with its saving dialog showing
                save(p, p.canvas.pngButtons);
                assertTrue(waitFor(dialog, true));
                // The close is queued as a window-closing event on the event thread, as the title
                // bar button would send it.
                EventQueue.invokeLater(() -> dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING)));
                assertTrue(waitFor(dialog, false));
                // Two settles and half a second give any upload the close began time to show its
                // saving dialog.
                Program.settle();
                Program.settle();
                Thread.sleep(500);
                assertFalse(p.canvas.dialogs.savingDialog.isShowing());
            }
        } finally {
            p.close();
        }
    }
}
