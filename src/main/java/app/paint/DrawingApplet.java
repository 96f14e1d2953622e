/*
 * Hosts a drawing canvas inside an applet. init loads the icon image, with two fallbacks, and
 * waits for it to finish loading. It then builds and initializes the canvas, reads the width,
 * height, popup and layout parameters, and places the canvas either inside the applet or in a
 * centered popup frame. Last, it creates the canvas's dialogs, owned by whichever frame was
 * chosen. stop, start, paint and destroy all use drawCanvas, which stays null until init has run.
 */
package app.paint;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.ImageProducer;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

public class DrawingApplet extends Applet {

	protected DrawingCanvas drawCanvas = null;

	protected int initialWidth = 300;

	protected int initialHeight = 300;

	PopupFrame popupFrame = null;

	boolean usePopup;

	String codeBaseUrl;

	Frame parent = null;

	Image iconImage;

	/**
	 * Hides and disposes the popup only in popup mode, then asks for finalization and garbage
	 * collection; any exception is printed rather than thrown.
	 */
	public void stop() {
		try {
			if (usePopup && popupFrame != null) {
				popupFrame.hide();
				popupFrame.dispose();
			}
			Runtime rt = Runtime.getRuntime();
			if (rt != null) {
				rt.runFinalization();
			}
			System.gc();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Gets called by the applet viewer/browser when it no longer needs the applet
	 */
	public void destroy() {
		// If init never ran, drawCanvas is null and the resulting NullPointerException is caught
		// and printed here.
		try {
			drawCanvas.finalize();
			System.gc();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Applet initialization
	 */
	public void init() {

		codeBaseUrl = "";

		codeBaseUrl = this.getCodeBase().toString();

		try {
			// First try: read the resource URL's content as an ImageProducer; a null URL or
			// content of another type throws and moves on to the byte-stream path.
			URL url = getClass().getResource("image/icons.gif");
			iconImage = Toolkit.getDefaultToolkit().createImage((ImageProducer) url.getContent());
		} catch (Exception ex) {
			try {
				// Second try: copy the resource stream byte by byte into memory and decode those
				// bytes; if the stream is null, read throws and the image is loaded relative to
				// the code base instead.
				InputStream in = getClass().getResourceAsStream("image/icons.gif");
				ByteArrayOutputStream bout = new ByteArrayOutputStream();
				int i;
				while (true) {
					i = in.read();
					if (i < 0) {
						break;
					}
					bout.write(i);
				}
				iconImage = getToolkit().createImage(bout.toByteArray());
			} catch (Exception e) {
				iconImage = getImage(getCodeBase(), "oekaki/image/icons.gif");
			}
		}
		// Blocks until the icon image has loaded under tracker id 0; an interruption is ignored,
		// so init can continue with an incomplete image.
		MediaTracker mediatracker = new MediaTracker(this);
		mediatracker.addImage(iconImage, 0);
		try {
			mediatracker.waitForAll();
		} catch (InterruptedException _ex) {
		}

		drawCanvas = new DrawingCanvas();

		// The canvas is initialized at 300x300 before the "width" and "height" parameters are
		// read; a parameter that is not a whole number, such as a percentage, keeps the default.
		drawCanvas.init(iconImage, initialWidth, initialHeight, this);

		// These sizes apply when a parameter is absent or not all digits. For example, width="800"
		// gives 800, while width="100%" fails the pattern and keeps 677.
		int width = 677;
		int height = 550;

		String param;
		param = this.getParameter("width");
		if (param != null && param.matches("[0-9]+")) {
			width = Integer.parseInt(param);
		}
		param = this.getParameter("height");
		if (param != null && param.matches("[0-9]+")) {
			height = Integer.parseInt(param);
		}

		usePopup = true;
		// Only the exact value "0" turns the popup off; any other value or no value keeps it.
		param = this.getParameter("popup");
		if (param != null && param.equals("0")) {
			usePopup = false;
		}

		parent = null;

		if (!this.usePopup) {

			Frame frame = null;
			Container cont = this;
			// Walks up at most ten ancestors looking for an enclosing Frame to own the dialogs; if
			// none is found, a new, never-shown Frame is used.
			for (int i = 0; i < 10; i++) {
				cont = cont.getParent();
				if (cont == null) {
					break;
				}
				if (cont instanceof Frame) {
					frame = (Frame) cont;
					break;
				}
			}
			if (frame == null) {
				frame = new Frame();
			}
			parent = frame;
			int layout = 0; // default: canvas fills the applet through a BorderLayout
			param = this.getParameter("layout");
			if (param != null && param.equals("1")) {
				layout = 1; // keep the applet's own layout manager
			}
			if (layout == 1) {
				( (Component) drawCanvas).setSize(width, height);
				( (Component) drawCanvas).setBounds(0, 0, width, height);
				this.add( ( (Component) drawCanvas));
			} else {
				this.setLayout(new BorderLayout(0, 0));
				( (Component) drawCanvas).setSize(width, height);
				( (Component) drawCanvas).setBounds(0, 0, width, height);
				// shift the canvas by one pixel depending on the display mode
				if (drawCanvas.sessionState.mode == 2) {
					if (drawCanvas.animeSimple == 1) {
						drawCanvas.setLocation(0, 1);
					} else {
						drawCanvas.setLocation(0, -1);
					}
				} else {
					drawCanvas.setLocation(0, 1);
				}
				this.add( ( (Component) drawCanvas));
				drawCanvas.repaint();
			}

		} else {

			popupFrame = new PopupFrame(this, "Oekaki BBS");
			popupFrame.setLayout(new BorderLayout());
			popupFrame.setSize(width, height);
			Dimension fdim = Toolkit.getDefaultToolkit().getScreenSize();
			// Centers the window on the screen. For example, a 1280x1024 screen and a 677x550
			// window give a location of (301, 237); a window larger than the screen gets negative
			// coordinates.
			int locX = (fdim.width - width) / 2;
			int locY = (fdim.height - height) / 2;
			popupFrame.setLocation(locX, locY);
			( (Component) drawCanvas).setSize(width, height);
			parent = popupFrame;
			popupFrame.add( ( (Component) drawCanvas), BorderLayout.CENTER);

			popupFrame.addWindowListener(new WindowAdapter() {
				public void windowClosing(WindowEvent e) {
					try {
						// Closing the popup exits the JVM only if the exit dialog is confirmed; otherwise
						// the window stays open.
						if (drawCanvas.dialogs.showExitDialog(drawCanvas.canvasOrigin(),
								( (Component) drawCanvas).getSize())) {
							popupFrame.hide();
							popupFrame.dispose();
							Runtime rt = Runtime.getRuntime();
							if (rt != null) {
								rt.runFinalization();
							}
							System.gc();
							System.exit(0);
						}
					} catch (Exception ee) {
						ee.printStackTrace();
					}
				}
			});

			popupFrame.setResizable(true);
			// pack sizes the frame from its contents' preferred size, which can replace the size
			// set above.
			popupFrame.pack();
			popupFrame.show();

		}

		// parent is set on both paths, so every dialog gets a non-null owner frame.
		this.createDialogs(parent);

	}

	public void start() {
		// stop() hid the popup; a later start shows it again.
		if (usePopup && popupFrame != null) {
			popupFrame.show();
		}
		try {
			// The old Graphics is disposed before being replaced; getGraphics can return null
			// while the canvas is not displayable, and any failure here is silently ignored.
			if (drawCanvas.appGraphics != null) {
				drawCanvas.appGraphics.dispose();
			}
			drawCanvas.appGraphics = ( (Component) drawCanvas).getGraphics();
		} catch (Throwable e) {
		}
	}

	/**
	 * Construct the applet
	 */
	public DrawingApplet() {
		drawCanvas = null;
	}

	public void paint(Graphics g) {
		Dimension sr;
		// In popup mode the canvas follows the popup frame's size; otherwise it follows the
		// applet's size.
		if (usePopup) {
			sr = popupFrame.getSize();
		} else {
			sr = this.getSize();
		}
		( (Component) drawCanvas).setSize(sr.width, sr.height);
		drawCanvas.repaint();
	}

	static class PopupFrame extends Frame {

		private final DrawingApplet applet;

		public PopupFrame(DrawingApplet applet, String title) {
			super(title);
			this.applet = applet;
		}

		public void paint(java.awt.Graphics g) {
			Dimension sr;
			if (applet.usePopup) {
				sr = applet.popupFrame.getSize();
			} else {
				sr = this.getSize();
			}
			( (Component) applet.drawCanvas).setSize(sr.width, sr.height);
			applet.drawCanvas.repaint();
		}

		/**
		 * Zero insets tell the layout to ignore the window decorations, so the canvas is laid out
		 * from the frame's top-left corner.
		 */
		public Insets getInsets() {
			return new Insets(0, 0, 0, 0);
		}

	}

	public void createDialogs(Frame frame) {
		drawCanvas.dialogs.saveDialog = new Dialog(frame, "save", true);
		drawCanvas.dialogs.qualitySaveDialog = new Dialog(frame, "save", true);
		drawCanvas.dialogs.saveErrorDialog = new Dialog(frame, "save error", true);
		// All of these dialogs are modal except the saving notice, whose show call therefore does
		// not block the caller.
		drawCanvas.dialogs.savingDialog = new Dialog(frame, "now saving....", false);
		drawCanvas.dialogs.saveFinishedDialog = new Dialog(frame, "save finished", true);
		drawCanvas.dialogs.exitDialog = new Dialog(frame, "exit", true);
		drawCanvas.dialogs.textInputDialog = new Dialog(frame, "text input", true);
		// Only five dialogs are laid out here, each with its message and a numeric code passed to
		// layoutDialog; the two save dialogs are created without a layout.
		drawCanvas.dialogs.layoutDialog(drawCanvas.dialogs.saveErrorDialog, "Image data transfer error. Please retry.", 1, null);
		drawCanvas.dialogs.layoutDialog(drawCanvas.dialogs.savingDialog, "Now saving...", 3, null);
		drawCanvas.dialogs.layoutDialog(drawCanvas.dialogs.saveFinishedDialog, "Saving process is finished.", 1, null);
		drawCanvas.dialogs.layoutDialog(drawCanvas.dialogs.exitDialog, "Exit the application?", 0, null);
		drawCanvas.dialogs.layoutDialog(drawCanvas.dialogs.textInputDialog, "Input text:", 2, null);
	}

}
