/*
 * Stand-in for the applet host (a browser's plug-in or the old appletviewer), which no longer runs
 * applets on Java 17. It does the host's part and no more: it reads the page's applet parameters
 * from a properties file, puts the applet in a window of the page's width and height and calls
 * init() and start(); closing the window calls stop() and destroy(). A width or height that is not
 * a whole number, such as a percentage, sizes the window at the default. It has no pages to show,
 * so showDocument prints the address on standard output.
 *
 * java -cp target/classes stubs/browser/AppletViewer.java stubs/page.properties
 */
package browser;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;

@SuppressWarnings("removal")
public class AppletViewer implements AppletStub, AppletContext {

	final Properties page;
	final URL documentBase;
	final Applet applet;

	public static void main(String[] args) throws Exception {
		File file = new File(args[0]).getAbsoluteFile();
		Properties page = new Properties();
		try (Reader in = new FileReader(file)) {
			page.load(in);
		}
		open(new app.paint.DrawingApplet(), page, file.getParentFile());
	}

	/** Shows the applet with the page's parameters; folder is the page's folder. */
	public static Frame open(Applet applet, Properties page, File folder) throws MalformedURLException {
		AppletViewer viewer = new AppletViewer(applet, page, folder.toURI().toURL());
		applet.setStub(viewer);
		Frame frame = new Frame("Applet viewer");
		frame.add(applet);
		frame.setSize(size(page, "width", 677), size(page, "height", 550));
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				applet.stop();
				applet.destroy();
				frame.dispose();
			}
		});
		frame.addNotify();
		// A host gives the applet its size before init(), so the applet is laid out first.
		frame.validate();
		applet.init();
		frame.setVisible(true);
		frame.validate();
		applet.start();
		return frame;
	}

	static int size(Properties page, String name, int otherwise) {
		String value = page.getProperty(name, "");
		return value.matches("[0-9]+") ? Integer.parseInt(value) : otherwise;
	}

	AppletViewer(Applet applet, Properties page, URL documentBase) {
		this.applet = applet;
		this.page = page;
		this.documentBase = documentBase;
	}

	public String getParameter(String name) { return page.getProperty(name); }
	public URL getDocumentBase() { return documentBase; }
	/**
	 * The code base is the page's folder here; a real host uses the page's codebase attribute when
	 * it has one.
	 */
	public URL getCodeBase() { return documentBase; }
	/**
	 * Always true here; a real host reports an applet active only from just before start() until
	 * just before stop().
	 */
	public boolean isActive() { return true; }
	public void appletResize(int width, int height) { applet.setSize(width, height); }
	public AppletContext getAppletContext() { return this; }

	public Image getImage(URL url) { return Toolkit.getDefaultToolkit().getImage(url); }
	public void showDocument(URL url) { System.out.println(url); }
	public void showDocument(URL url, String target) { System.out.println(url); }
	public AudioClip getAudioClip(URL url) { return null; }
	public Applet getApplet(String name) { return null; }
	public Enumeration<Applet> getApplets() { return Collections.enumeration(Collections.singletonList(applet)); }
	public void showStatus(String status) { }
	public void setStream(String key, InputStream stream) { }
	public InputStream getStream(String key) { return null; }
	public Iterator<String> getStreamKeys() { return Collections.emptyIterator(); }
}
