package app.paint;

import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.Properties;

/** The program as a user has it: started through the applet host stand-in, driven by events. */
class Program
{
    final DrawingApplet applet = new DrawingApplet();
    final Frame frame;
    final DrawingCanvas canvas;

    /** Starts inline (popup=0) with a 300x300 picture; each "name=value" overrides a parameter. */
    Program(String... params) throws Exception
    {
        Properties page = new Properties();
        page.setProperty("popup", "0");
        page.setProperty("width", "800");
        page.setProperty("height", "600");
        page.setProperty("picw", "300");
        page.setProperty("pich", "300");
        for (String param : params) {
            int eq = param.indexOf('=');
            // Each parameter must contain '=': without one, indexOf gives -1 and substring throws.
            // The value is everything after the first '=', so a value may itself hold '=' or a
            // URL.
            page.setProperty(param.substring(0, eq), param.substring(eq + 1));
        }
        frame = browser.AppletViewer.open(applet, page, new File(".").getAbsoluteFile());
        canvas = applet.drawCanvas;
        // Waits at most 10 s for both graphics to exist. On timeout it goes on without failing,
        // and later events may then find them null.
        long end = System.currentTimeMillis() + 10000;
        while ((canvas.offscreenGraphics == null || canvas.appGraphics == null) && System.currentTimeMillis() < end)
            Thread.sleep(20);
        // One paint on the event thread, so the canvas has drawn once before any test event
        // reaches it.
        EventQueue.invokeAndWait(() -> canvas.paint(canvas.getGraphics()));
    }

    void close()
    {
        frame.dispose();
    }

    /** Waits until the events already queued have run. */
    static void settle() throws Exception
    {
        EventQueue.invokeAndWait(() -> { });
    }

    /** The screen point of picture pixel (x, y). */
    int screenX(int x) { return canvas.viewRect.x + (x - canvas.srcRect.x) * canvas.zoomFactor; }
    /**
     * Worked example: viewRect.x 50, srcRect.x 100, zoomFactor 2 put pixel 110 at screen x 50 + 10
     * * 2 = 70.
     */
    int screenY(int y) { return canvas.viewRect.y + (y - canvas.srcRect.y) * canvas.zoomFactor; }

    /** Hands the event to the canvas on the event thread, as AWT does. */
    void send(java.awt.AWTEvent e) throws Exception
    {
        EventQueue.invokeAndWait(() -> canvas.dispatchEvent(e));
    }

    void mouse(int id, int x, int y, int modifiers) throws Exception
    {
        // The event names BUTTON3 only when BUTTON3_MASK is in the modifiers, otherwise BUTTON1,
        // and always has a click count of 1.
        send(new MouseEvent(canvas, id, System.currentTimeMillis(), modifiers, x, y, 1, false,
                (modifiers & InputEvent.BUTTON3_MASK) != 0 ? MouseEvent.BUTTON3 : MouseEvent.BUTTON1));
    }

    /** Presses at the first screen point, drags through the others and releases at the last. */
    void drag(int modifiers, int... xy) throws Exception
    {
        // Adds BUTTON1_MASK unless the right button is given, so every event of the drag carries a
        // held button.
        int buttons = modifiers | ((modifiers & InputEvent.BUTTON3_MASK) != 0 ? 0 : InputEvent.BUTTON1_MASK);
        // xy needs at least one x, y pair; an empty array throws here. A single pair presses and
        // releases at one point, which is a click with no drag.
        mouse(MouseEvent.MOUSE_PRESSED, xy[0], xy[1], buttons);
        for (int i = 2; i < xy.length; i += 2)
            mouse(MouseEvent.MOUSE_DRAGGED, xy[i], xy[i + 1], buttons);
        mouse(MouseEvent.MOUSE_RELEASED, xy[xy.length - 2], xy[xy.length - 1], buttons);
    }

    /** A drag in picture coordinates. */
    void paint(int modifiers, int... xy) throws Exception
    {
        int[] screen = new int[xy.length];
        for (int i = 0; i < xy.length; i += 2) {
            screen[i] = screenX(xy[i]);
            screen[i + 1] = screenY(xy[i + 1]);
        }
        drag(modifiers, screen);
    }

    void click(int x, int y) throws Exception { drag(0, x, y); }

    /** Clicks the middle of a panel's cell. */
    void click(java.awt.Rectangle cell) throws Exception
    {
        click(cell.x + cell.width / 2, cell.y + cell.height / 2);
    }

    void key(int code, char c, int modifiers) throws Exception
    {
        long now = System.currentTimeMillis();
        // Press and release share one timestamp, and no KEY_TYPED event is sent.
        send(new KeyEvent(canvas, KeyEvent.KEY_PRESSED, now, modifiers, code, c));
        send(new KeyEvent(canvas, KeyEvent.KEY_RELEASED, now, modifiers, code, c));
    }

    /** A tool or brush key, such as 'F' for freehand or 'P' for the pencil. */
    void key(char c) throws Exception { key(KeyEvent.getExtendedKeyCodeForChar(c), c, 0); }

    LayerEditor layers() { return canvas.canvasHolder.getLayers(); }

    /**
     * Reads the current layer only, not the composed picture.
     */
    int pixel(int x, int y) { return layers().currentBuffer().getArgb(x, y); }
}
