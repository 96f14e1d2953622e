/*
 * Keeps a raster canvas model: the current layer's pixels, a captured copy of them (indexMap), a
 * selection mask and undo records. It draws strokes, ellipses, rectangles, curves, fills, text and
 * region transforms into the current layer buffer. Drawing calls turn screen coordinates into
 * canvas pixels through canvasBounds, viewport and zoom, then stampBrush writes each tool
 * footprint, and drawWithTool tracks a dirty rectangle that paintDirtyRegion flattens and scales
 * to the screen. The changedLeft, changedTop, changedRight and changedBottom fields collect the
 * area an operation touched, and pushSnapshot turns that area into an undo record before syncing
 * indexMap to the layer. Region edits need captureRegion (or setRegion) first, since applyRegion
 * and pasteSelection read selectionRect and snapshotPixels, while a RefreshThread started by
 * refreshSelection redraws the marching-ants outline.
 */
package app.paint;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.DirectColorModel;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.util.Vector;

public class PixelCanvas {

    // Per-pixel values captured from the current layer.
    IndexMap indexMap;
  
    // Current tool in use.
    GlyphMask tool;

    // Color swatches (optional)
    Palette palette;

    /**
     * Slider panel built in the constructor at 30 percent of panelWidth and returned by getSlider.
     */
    SliderPanel slider;

    // Undo and redo records.
    UndoHistory history;

    // Current snapshot of pixel array used in rotation, scaling, flipping actions.
    int[] snapshotPixels;

    /**
     * While positive, paintSelectionGrid returns at once, the RefreshThread skips its redraw and
     * stampBrush draws no XOR preview squares.
     */
    int lockCount;

    // Width and height of the canvas in pixels.
    int width;
    int height;

    /**
     * Set by setActive. It decides whether strokes and shapes are shown on screen and whether
     * refreshSelection may start the marquee thread.
     */
    boolean refreshEnabled;

    // Shape tool instance
    SelectionPath shape;
    
    // 1 when a stroke has to be blended and the dirty region repainted.
    int needsBlend;

    // Two-dimensional on-off array describing a user selection.
    SelectionMask selection;

    boolean busy = false;

    // True while a selection or a floating region is being moved.
    boolean moving;

    // Playback state of the script recorder, mirrored by it.
    int playbackState;
    
    /**
     * 24-bit RGB model with red, green and blue in bits 16-23, 8-15 and 0-7, so images built from
     * pixel arrays ignore the alpha byte. It is static and is replaced by each new canvas.
     */
    static private DirectColorModel colorModel = null;

    // Keep track of pixels that changed
    int changedLeft;
    /**
     * With changedLeft these form a rectangle in canvas pixels whose right and bottom edges are
     * exclusive (refreshSelection sets them to width and height). pushSnapshot turns it into the
     * undo record's position and size.
     */
    int changedTop;
    int changedRight;
    int changedBottom;

    /**
     * Set by captureRegion. Their width and height are x2 - x1 and y2 - y1, so the captured block
     * is width + 1 by height + 1 pixels.
     */
    Rectangle selectionRect, pasteRect;
    /**
     * Position of the captured region in screen units (canvas x times zoom). moveFloating adds
     * screen deltas here and divides by zoom, so drags smaller than one zoom step still add up.
     */
    Point moveOffset;

    /**
     * Used to create offscreen images and to get font metrics.
     */
    Component hostComponent = null;

    // Java Component object corresponding to the on-screen
    // pixel canvas.
    Component component = null;

    /**
     * When true and the palette has entries, isPaintable restricts painting by the palette's
     * colors.
     */
    boolean hasPalette;

    boolean hasLayers;

    /**
     * alphaEnabled is read by stampBrush; modeEnabled and lockable are handed to the LayerEditor.
     */
    boolean alphaEnabled;
    boolean modeEnabled;
    boolean lockable;

    // True on a 1.1 Java runtime.
    boolean oldJvm;
    
    /**
     * Screen origin of the canvas view. Its x and y are subtracted in every screen-to-canvas
     * conversion, and setStart clamps to its width and height.
     */
    Rectangle canvasBounds;
    /**
     * Part of the canvas shown on screen, in canvas pixels; it is null until setZoom runs, so
     * drawing calls need setZoom first.
     */
    Rectangle viewport;
    /**
     * zoom is the number of screen pixels per canvas pixel and the divisor of every coordinate
     * conversion, so it must not be 0. drawMode 0 paints into the layer; other values draw XOR
     * preview squares.
     */
    int zoom, drawMode;
    /**
     * Accumulated screen-pixel drag offset; it is null until resetPanOffset runs, and
     * redrawSelection, commitSelection and pasteSelection divide it by zoom.
     */
    Point panOffset;
    /**
     * Graphics that stampBrush draws to; drawWithTool, drawEllipse and drawText set it for the
     * call and clear it on return.
     */
    Graphics viewGraphics;

    // Image aggregating current layers.
    protected LayerEditor layers;

    /**
     * Path points in canvas coordinates, appended by addPathPoint and cleared by resetPath.
     */
    Vector points;

    // Pseudo-random number generator
    static final int SEED = 13;
    /**
     * State of nextRandom; resetRandomSeed puts SEED back so density thinning repeats the same
     * pattern.
     */
    int randomSeed;

    Rectangle bufferRect, tempRect;

    /**
     * Bounds of the current stroke's stamp positions (tool top-left corners) in canvas pixels. All
     * four at zero means no stroke is pending; drawWithTool resets them to zero after
     * paintDirtyRegion.
     */
    private int dirtyLeft = 0;
    private int dirtyTop = 0;
    private int dirtyRight = 0;
    private int dirtyBottom = 0;

    // Subthread that periodically repaints selection marquee.
    RefreshThread refresher = null;

    /**
     * Creates the index map, tool, shape, layers, undo history, slider, selection mask and
     * palette, all sized from w and h. Viewport, zoom and panOffset are not set here, so setZoom
     * and resetPanOffset must run before drawing or moving selections.
     */
    public PixelCanvas(int w, int h, int zx, int zy, Component host, Component view,
	int widgetWidth, int widgetHeight, int iconIndex,
	Color baseColor, Color brightColor, Color darkColor,
	Color backColor, int panelWidth, Image image, boolean usePalette, boolean useLayers,
	boolean useAlpha, boolean useModes, boolean useLocks, int undoLimit, int swatchCount) {

	width = w;
	height = h;

	hasPalette = usePalette; hasLayers = useLayers;
	alphaEnabled = useAlpha; modeEnabled = useModes; lockable = useLocks;
	drawMode = 0;
	resetRandomSeed();
	bufferRect = new Rectangle();
	tempRect = new Rectangle();

	canvasBounds = new Rectangle();
	canvasBounds.x = zx;
	canvasBounds.y = zy;

	hostComponent = host;
	component = view;
	indexMap = new IndexMap(width, height);

	tool = new GlyphMask(this);
	shape = new SelectionPath();
	// True when java.version starts with "1.1"; paintDirtyRegion then draws through a temporary
	// image.
	oldJvm = System.getProperty("java.version").startsWith("1.1");

	colorModel = new DirectColorModel(24,0x00ff0000, 0x0000ff00,0x000000ff);
	points = new Vector();

	layers =
	    new LayerEditor(host, w, h, widgetWidth, widgetHeight, iconIndex,
			    baseColor, brightColor, darkColor, backColor,
			    image, modeEnabled, lockable);

	history = new UndoHistory(undoLimit);

	// Slider width is 30 percent of panelWidth; for a panel of 400 that is 120.
	slider = new SliderPanel(host, panelWidth * 3 / 10,60,15,baseColor,brightColor,darkColor,this);
	selection = new SelectionMask(width, height);

	palette = new Palette(host, panelWidth, 50,25,swatchCount,baseColor,brightColor,darkColor);
    }

    public void resetRandomSeed() {
	randomSeed = SEED;
    }

    /**
     * Replaces indexMap and selection with new objects at the current size, dropping the captured
     * values and any selection.
     */
    public void resetBuffers() {
	indexMap = new IndexMap(width, height);
	selection = new SelectionMask(width, height);
    }

    /**
     * Updates the stored size first because the resize calls and later loops use width and height.
     * snapshotPixels keeps its old size.
     */
    public void resize(int newWidth, int newHeight) {
	width = newWidth;
	height = newHeight;

	indexMap.resize(width, height);
	layers.resize(width, height);
	selection.resize(width, height);
    }

    public void resetPath() { points.removeAllElements(); }

    /**
     * Changes the given Point in place into canvas coordinates. With canvasBounds.x 10, zoom 4 and
     * viewport.x 20, screen x 50 becomes 20 + 40 / 4 = 30.
     */
    public void addPathPoint(Point p) {
	p.x = viewport.x + (p.x - canvasBounds.x) / zoom;
	p.y = viewport.y + (p.y - canvasBounds.y) / zoom;
	points.addElement(p);
    }

    /**
     * i == 0 returns the x values and any other i the y values; an empty path gives an array of
     * length 0.
     */
    public int[] getPathCoords(int i) {
	int[] r = new int[points.size()];
	for (int x = 0; x < points.size(); x++) {
	    if (i == 0) r[x] = ((Point)points.elementAt(x)).x;
	    else r[x] = ((Point)points.elementAt(x)).y;
	}
	return r;
    }

    public int getPathLength() {
	return points.size();
    }

    // Releases resources and invokes finalize() methods
    // of components.

    protected void finalize() {
	// Order matters: refreshSelection still needs selection, and the children are finalized before
	// their references are cleared.
	if (viewGraphics != null) viewGraphics.dispose();
	selection.hasSelection = false;
	selection.deactivate();
	// hasSelection is now false, so this clears refresher and interrupts the thread, which ends
	// its loop.
	refreshSelection();
	refresher = null;
	hostComponent = null;
	component = null;
	snapshotPixels = null;
	layers.finalize();
	history.finalize();
	slider.finalize();
	if (palette != null) palette.finalize();
	indexMap.finalize();
	selection.finalize();
	layers = null;
	history = null;
	slider = null;
	palette = null;
	indexMap = null;
	selection = null;
    }

    public LayerEditor getLayers() { return layers; }
    public UndoHistory getHistory() { return history; }
    public Palette getMaskPanel() { return palette; }
    public SliderPanel getSlider() { return slider; }
    public SelectionMask getSelection() { return selection; }

    /**
     * Copies r so later changes to the caller's rectangle do not move the canvas.
     */
    public void setViewRect(Rectangle r) {
	canvasBounds = new Rectangle(r.x, r.y, r.width, r.height);
    }

    /**
     * Copies the viewport rectangle for the same reason; a zoom of 0 would make every later
     * conversion divide by zero.
     */
    public void setZoom(int a, Rectangle b) {
	zoom = a;
	viewport = new Rectangle(b);
    }

    public GlyphMask getTool() {
	return tool;
    }

    public PixelBuffer getPixelBuffer() {
	return layers.currentBuffer();
    }

    public void paintOverlay(Graphics g) {}

    public void paintBackground(Graphics g) {}

    // Thread that repaints the selection marquee every 800 ms.

    static class RefreshThread extends Thread {
	/**
	 * Phase of the marching ants. It rises by one per 800 ms tick while the selection is active
	 * and goes back to 0 once it passes 10000.
	 */
	int tickCount;
	private final PixelCanvas canvas;
        public void run() {
            // The loop runs while this thread is still the canvas's refresher. refreshSelection
            // clears that field to stop it.
            while (canvas.refresher == Thread.currentThread()) {
		// An interrupt from refreshSelection cuts the sleep short; the exception is ignored and
		// the loop test is checked again.
		try { Thread.sleep(800); } catch (InterruptedException e) {};
		// Draws only while selection.active is set, which beginUpdate and endUpdate toggle, and
		// while lockCount is below 1.
		if (canvas.selection.active && canvas.lockCount < 1) {
		    if (++tickCount > 10000) tickCount = 0;
		    canvas.paintMarquee();
		}
	    }
        }

	RefreshThread(PixelCanvas selectionCanvas) {
	    canvas = selectionCanvas;
	    tickCount = 0;
	}
    }

    // Draws the selection outline: mode 0 on screen, mode 1 into g scaled
    // by s relative to r, otherwise into the pixel buffer p.
    public synchronized void paintSelectionGrid(
        Graphics g, PixelBuffer p,
        Rectangle r, int mode, int s,
        int offx, int offy) {

	// The selection bounds are moved by offx and offy, and each mask lookup subtracts them again,
	// so the outline can be drawn at a pan offset without moving the mask.
	Rectangle selectionBounds = new Rectangle(selection.getBounds());
	selectionBounds.x += offx;
	selectionBounds.y += offy;
	// drawMode stays 1 after this method, even on an early return; drawWithTool and drawEllipse
	// set it again before stamping.
	drawMode = 1;

	// Don't show selection if it no longer exists.
	if (!selection.hasSelection || lockCount > 0) return;

	// Restrict grid and selection to canvas bounds.
	Rectangle gridBounds = selectionBounds.intersection(r);
	if (gridBounds.isEmpty()) return;
	for (int i = gridBounds.x; i < gridBounds.x + gridBounds.width; i++) {
	    for (int j = gridBounds.y; j < gridBounds.y + gridBounds.height; j++)
	    {	
		// Points outside the mask are skipped; of the marked ones only points on the canvas border
		// or with an unmarked neighbor among the eight are drawn.
		if (!selection.isMarked(i - offx, j - offy)) continue;

		// Neighbor coordinates in mask space, without the offset.
		int ilo = i - 1 - offx;
		int jlo = j - 1 - offy;
		int ihi = i + 1 - offx;
		int jhi = j + 1 - offy;

		// Only points on the canvas edge or next to an unselected
		// point are drawn.
		if (i == 0 || i == (width - 1)
		    || j == 0 || j == (height - 1)
		    || !selection.isMarked(ilo, jlo)
		    || !selection.isMarked(i - offx, jlo)
		    || !selection.isMarked(ihi, jlo)
		    || !selection.isMarked(ilo, j - offy)
		    || !selection.isMarked(ihi, j - offy)
		    || !selection.isMarked(ilo, jhi)
		    || !selection.isMarked(i - offx, jhi)
		    || !selection.isMarked(ihi, jhi)) {

		    // The color comes from (i + j + tickCount) % 6: a sum of 7 gives 1 and white, a sum of
		    // 10 gives 4 and black. This makes diagonal bands three pixels wide that shift as
		    // tickCount grows. Mode 0 draws zoom-sized squares on screen, mode 1 draws s-sized
		    // squares relative to r, and any other mode writes the color into buffer p.
		    if (mode == 0) {
			// Marching-ants pattern with a period of 6 pixels
			g.setColor((i + j + 
				    ((refresher != null) ? refresher.tickCount : 0)
				    ) % 6 < 3 ? Color.white : Color.black);

			// Paint a single pixel
			g.fillRect(canvasBounds.x + (i - viewport.x) * zoom,
			    canvasBounds.y + (j - viewport.y) * zoom,
			    zoom, zoom);

		    } else if (mode == 1) {
			// Marching-ants pattern with a period of 6 pixels
			g.setColor((i + j + 
			    ((refresher != null) ? refresher.tickCount : 0)
			    ) % 6 < 3 ? Color.white : Color.black);

			// Paint a single pixel
			g.fillRect((i - r.x) * s, (j - r.y) * s,
			    s, s);
		    } else {
			// Marching-ants pattern with a period of 6 pixels
			if ((i + j + ((refresher != null) ? refresher.tickCount : 0)) % 6 < 3)
			    p.setArgb(i, j, 0xffffffff);
			else p.setArgb(i, j, 0xff000000);
		    }
		}
	    }
	}
    }

    /**
     * Synchronized like paintSelectionGrid, so the thread's redraw and other calls on this canvas
     * do not overlap. getGraphics can return null, and then nothing is drawn.
     */
    public synchronized void paintMarquee() {
	Graphics g;
	g = component.getGraphics();
	if (g != null) {
	    paintSelectionGrid(g, null, viewport, 0, 1,
		0, 0);
	    g.dispose();
	}
    }

    public void beginUpdate() {
	// Pauses the marquee by clearing selection.active while the thread exists; endUpdate sets it
	// again, so the two calls are meant as a pair around an edit.
	if (refresher != null) {
	    selection.deactivate();
	}
    }

    public void endUpdate() {
	if (refresher != null) selection.activate();
    }

    public void refreshSelection() {
	// With no selection, the thread is stopped by clearing refresher before interrupting it, so
	// its loop test fails when it wakes.
	if (!selection.hasSelection) {
	    if (refresher != null) {
		Thread r = refresher;
		refresher = null;
		r.interrupt();
	    }
	} else if (refresher == null && refreshEnabled) {
	    // A thread starts only when a selection exists, none is running and refreshEnabled is set.
	    refresher = new RefreshThread(this);
	    refresher.setPriority(Thread.MIN_PRIORITY);
	    refresher.start();
	}
	// Marks the whole canvas as changed.
	changedLeft = 0;
	changedTop = 0;
	changedRight = width;
	changedBottom = height;
    }

    // Draws an ellipse inside the given corners (screen coordinates).
    void drawEllipse(int x1, int y1, int x2, int y2, int mode, int filled, Graphics g) {
	drawMode = mode;
	// Corners are converted to canvas pixels before sorting, so the corners can be given in any
	// order.
	int left = (x1 - canvasBounds.x) / zoom + viewport.x;
	int top = (y1 - canvasBounds.y) / zoom + viewport.y;
	int right = (x2 - canvasBounds.x) / zoom + viewport.x;
	int bottom = (y2 - canvasBounds.y) / zoom + viewport.y;
	int minX, maxX, minY, maxY;
	if (left < right) {
	    minX = left;
	    maxX = right;
	} else {
	    minX = right;
	    maxX = left;
	}
	if (top < bottom) {
	    minY = top;
	    maxY = bottom;
	} else {
	    minY = bottom;
	    maxY = top;
	}
	// The repaint area is the ellipse box padded by half the tool size plus 2 on each side,
	// clamped to the viewport, and then merged into the changed rectangle.
	int areaLeft = minX - tool.getWidth() / 2 - 2;
	int areaTop = minY - tool.getHeight() / 2 - 2;
	int areaRight = maxX + tool.getWidth() / 2 + 2;
	int areaBottom = maxY + tool.getHeight() / 2 + 2;
	if (areaLeft < viewport.x) areaLeft = viewport.x;
	else if (areaLeft > viewport.x + viewport.width) areaLeft = viewport.x + viewport.width;
	if (areaRight > viewport.x + viewport.width) areaRight = viewport.x + viewport.width;
	else if (areaRight < viewport.x) areaRight = viewport.x;
	if (areaTop < viewport.y) areaTop = viewport.y;
	else if (areaTop > viewport.y + viewport.height) areaTop = viewport.y + viewport.height;
	if (areaBottom > viewport.y + viewport.height) areaBottom = viewport.y + viewport.height;
	else if (areaBottom < viewport.y) areaBottom = viewport.y;
	if (changedLeft > areaLeft) changedLeft = areaLeft;
	if (changedTop > areaTop) changedTop = areaTop;
	if (changedRight < areaRight) changedRight = areaRight;
	if (changedBottom < areaBottom) changedBottom = areaBottom;

	// Center is the integer midpoint and each radius is the distance from it; for left 10 and
	// right 20, centerX is 15 and radiusX is 5. Equal corners keep a radius of 1.
	int radiusX = 1;
	int radiusY = 1;
	int centerX = (left + right) / 2;
	int centerY = (top + bottom) / 2;
	if (left > centerX) radiusX = left - centerX;
	else if (left < centerX) radiusX = centerX - left;
	if (top > centerY) radiusY = top - centerY;
	else if (top < centerY) radiusY = centerY - top;
	viewGraphics = g;

	// Midpoint circle on the larger radius, scaled on the other axis.
	if (radiusX > radiusY) {
	    // Runs the midpoint circle on the larger radius and scales the other axis by radiusY /
	    // radiusX. For radius 5 the loop visits (5,0), (5,1), (5,2), (5,3), then major drops to 4
	    // and gives (4,4). It stops once minor passes major, and mirroring covers the other
	    // octants.
	    int error = radiusX;
	    int major = radiusX;
	    for (int minor = 0; major >= minor; minor++) {
		// The long product keeps major times the other radius from overflowing int before the
		// division.
		int scaledMajor = (int) ((long) major * radiusY / radiusX);
		int scaledMinor = (int) ((long) minor * radiusY / radiusX);
		if (filled == 0) {
		    // At minor 0 the two groups of four stamps land on the same points, so in mode 0 the
		    // first group is skipped and each point is painted once.
		    if (minor != 0 || mode != 0) {
			stampBrush(centerX + major, centerY + scaledMinor);
			stampBrush(centerX - major, centerY - scaledMinor);
			stampBrush(centerX - minor, centerY + scaledMajor);
			stampBrush(centerX - minor, centerY - scaledMajor);
		    }
		    stampBrush(centerX + major, centerY - scaledMinor);
		    stampBrush(centerX - major, centerY + scaledMinor);
		    stampBrush(centerX + minor, centerY + scaledMajor);
		    stampBrush(centerX + minor, centerY - scaledMajor);
		} else {
		    // Filled ellipses draw horizontal one-pixel strokes between mirrored points, going
		    // back through screen coordinates so drawStroke can convert them again.
		    int toolWidth = tool.getWidth();
		    int toolHeight = tool.getHeight();
		    int toolAngle = tool.angleAtIndex();
		    int toolIndex = tool.getIndex();
		    // Filled mode draws one-pixel strokes. Tools 1 and 2 are switched to tool 0, and tool
		    // 3 sets mode flag 1. The tool shape and index are restored afterwards.
		    if (toolIndex != 1 && toolIndex != 2) {
			if (toolIndex == 3) tool.setModeFlag(1);
		    } else tool.setIndex(0);
		    tool.setBrush(1, 1, 0);
		    // lastX and lastY hold the stroke's start point in screen coordinates.
		    // drawWithTool reads them as the other end of the line.
		    getTool().lastX = canvasBounds.x + (centerX - viewport.x - major) * zoom;
		    getTool().lastY = canvasBounds.y + (centerY - viewport.y + scaledMinor) * zoom;
		    drawStroke(canvasBounds.x + (centerX - viewport.x + major) * zoom,
			canvasBounds.y + (centerY - viewport.y + scaledMinor) * zoom, mode, 0, g);
		    getTool().lastX = canvasBounds.x + (centerX - viewport.x - major) * zoom;
		    getTool().lastY = canvasBounds.y + (centerY - viewport.y - scaledMinor) * zoom;
		    drawStroke(canvasBounds.x + (centerX - viewport.x + major) * zoom,
			canvasBounds.y + (centerY - viewport.y - scaledMinor) * zoom, mode, 0, g);
		    getTool().lastX = canvasBounds.x + (centerX - viewport.x - minor) * zoom;
		    getTool().lastY = canvasBounds.y + (centerY - viewport.y + scaledMajor) * zoom;
		    drawStroke(canvasBounds.x + (centerX - viewport.x + minor) * zoom,
			canvasBounds.y + (centerY - viewport.y + scaledMajor) * zoom, mode, 0, g);
		    getTool().lastX = canvasBounds.x + (centerX - viewport.x - minor) * zoom;
		    getTool().lastY = canvasBounds.y + (centerY - viewport.y - scaledMajor) * zoom;
		    drawStroke(canvasBounds.x + (centerX - viewport.x + minor) * zoom,
			canvasBounds.y + (centerY - viewport.y - scaledMajor) * zoom, mode, 0, g);
		    // Restores the brush size, angle, index and mode flag saved above, so the tool is left
		    // as it was.
		    tool.setBrush(toolWidth, toolHeight, toolAngle);
		    tool.setIndex(toolIndex);
		    tool.setModeFlag(0);
		}
		// Midpoint error update: it falls by 2·minor − 1 each step and, once negative, gets
		// 2·(major − 1) back while major shrinks by one.
		error -= (minor << 1) - 1;
		if (error < 0) {
		    error += (major - 1) << 1;
		    major--;
		}
	    }
	} else {
	    // Same walk as above with the roles of the axes swapped, used when radiusY is at least
	    // radiusX.
	    int error = radiusY;
	    int major = radiusY;
	    for (int minor = 0; major >= minor; minor++) {
		int scaledMajor = (int) ((long) major * radiusX / radiusY);
		int scaledMinor = (int) ((long) minor * radiusX / radiusY);
		if (filled == 0) {
		    if (minor != 0 || mode != 0) {
			stampBrush(centerX - scaledMajor, centerY + minor);
			stampBrush(centerX + scaledMajor, centerY - minor);
			stampBrush(centerX - scaledMinor, centerY + major);
			stampBrush(centerX - scaledMinor, centerY - major);
		    }
		    stampBrush(centerX + scaledMinor, centerY + major);
		    stampBrush(centerX + scaledMinor, centerY - major);
		    stampBrush(centerX - scaledMajor, centerY - minor);
		    stampBrush(centerX + scaledMajor, centerY + minor);
		} else {
		    int toolWidth = tool.getWidth();
		    int toolHeight = tool.getHeight();
		    int toolAngle = tool.angleAtIndex();
		    int toolIndex = tool.getIndex();
		    if (toolIndex != 1 && toolIndex != 2) {
			if (toolIndex == 3) tool.setModeFlag(1);
		    } else tool.setIndex(0);
		    tool.setBrush(1, 1, 0);
		    getTool().lastX = canvasBounds.x + (centerX - viewport.x - scaledMajor) * zoom;
		    getTool().lastY = canvasBounds.y + (centerY - viewport.y + minor) * zoom;
		    drawStroke(canvasBounds.x + (centerX - viewport.x + scaledMajor) * zoom,
			canvasBounds.y + (centerY - viewport.y + minor) * zoom, mode, 0, g);
		    getTool().lastX = canvasBounds.x + (centerX - viewport.x - scaledMajor) * zoom;
		    getTool().lastY = canvasBounds.y + (centerY - viewport.y - minor) * zoom;
		    drawStroke(canvasBounds.x + (centerX - viewport.x + scaledMajor) * zoom,
			canvasBounds.y + (centerY - viewport.y - minor) * zoom, mode, 0, g);
		    getTool().lastX = canvasBounds.x + (centerX - viewport.x - scaledMinor) * zoom;
		    getTool().lastY = canvasBounds.y + (centerY - viewport.y + major) * zoom;
		    drawStroke(canvasBounds.x + (centerX - viewport.x + scaledMinor) * zoom,
			canvasBounds.y + (centerY - viewport.y + major) * zoom, mode, 0, g);
		    getTool().lastX = canvasBounds.x + (centerX - viewport.x - scaledMinor) * zoom;
		    getTool().lastY = canvasBounds.y + (centerY - viewport.y - major) * zoom;
		    drawStroke(canvasBounds.x + (centerX - viewport.x + scaledMinor) * zoom,
			canvasBounds.y + (centerY - viewport.y - major) * zoom, mode, 0, g);
		    tool.setBrush(toolWidth, toolHeight, toolAngle);
		    tool.setIndex(toolIndex);
		    tool.setModeFlag(0);
		}
		error -= (minor << 1) - 1;
		if (error < 0) {
		    error += (major - 1) << 1;
		    major--;
		}
	    }
	}

	// Only an outlined ellipse in paint mode is repainted here; filled ones are drawn through
	// drawStroke, which repaints its own dirty region.
	if (drawMode == 0 && filled == 0 && refreshEnabled) {
	    // The flattened buffer is read with a full canvas width as row stride, starting at the
	    // index of (areaLeft, areaTop).
	    Image image = hostComponent.createImage(new MemoryImageSource(areaRight - areaLeft,
		areaBottom - areaTop, colorModel,
		layers.flattenRegion(areaLeft, areaTop, areaRight - areaLeft, areaBottom - areaTop).pixels,
		areaLeft + areaTop * width, width));
	    Image scratch = hostComponent.createImage(areaRight - areaLeft, areaBottom - areaTop);
	    Graphics scratchGraphics = scratch.getGraphics();
	    scratchGraphics.drawImage(image, 0, 0, null);
	    if (viewGraphics != null) {
		// On a 1.1 runtime the scaled image is drawn from the scratch copy; otherwise the source
		// image is drawn scaled directly.
		if (System.getProperty("java.version").startsWith("1.1")) {
		    viewGraphics.drawImage(scratch, canvasBounds.x + (areaLeft - viewport.x) * zoom,
			canvasBounds.y + (areaTop - viewport.y) * zoom,
			(areaRight - areaLeft) * zoom, (areaBottom - areaTop) * zoom, null);
		} else {
		    viewGraphics.drawImage(image, canvasBounds.x + (areaLeft - viewport.x) * zoom,
			canvasBounds.y + (areaTop - viewport.y) * zoom,
			(areaRight - areaLeft) * zoom, (areaBottom - areaTop) * zoom, null);
		}
	    }
	    scratch.flush();
	    scratchGraphics.dispose();
	    image.flush();
	}
	// Cleared so no later stamp uses this call's Graphics.
	viewGraphics = null;
    }

    // Draws a rectangle between the given corners (screen coordinates),
    // outlined when filled is 0.
    public void drawRectangle(int x1, int y1, int x2, int y2, int mode, int filled, Graphics g) {
	// Saves the tool's region and last point, which the strokes below change, and restores them at
	// the end so the caller's stroke state is kept.
	int savedLeft = getTool().regionLeft;
	int savedTop = getTool().regionTop;
	int savedRight = getTool().regionRight;
	int savedBottom = getTool().regionBottom;
	int savedX = getTool().lastX;
	int savedY = getTool().lastY;
	// Each outline edge stops one zoom step short of the next corner, so each corner is stamped by
	// one edge only. For y1 < y2 the left edge covers y1 to y2 − zoom and the right edge covers y1
	// + zoom to y2.
	if (filled == 0) {
	    getTool().lastX = x1;
	    getTool().lastY = y1;
	    if (y1 < y2 - zoom) {
		drawWithTool(x1, y2 - zoom, mode, 0, 0, g);
		getTool().lastX = x2;
		getTool().lastY = y2;
		drawWithTool(x2, y1 + zoom, mode, 0, 0, g);
	    } else if (y1 - zoom > y2) {
		drawWithTool(x1, y2 + zoom, mode, 0, 0, g);
		getTool().lastX = x2;
		getTool().lastY = y2;
		drawWithTool(x2, y1 - zoom, mode, 0, 0, g);
	    } else {
		// The box is at most one zoom step tall, so a single horizontal segment from (x1,y1) to
		// (x2,y1) is drawn.
		drawWithTool(x2, y1, mode, 0, 0, g);
	    }
	    // Horizontal edges follow the same rule: the bottom edge runs x1 to x2 − zoom and the top
	    // edge x2 to x1 + zoom.
	    getTool().lastX = x1;
	    getTool().lastY = y2;
	    if (x1 < x2 - zoom) {
		drawWithTool(x2 - zoom, y2, mode, 0, 0, g);
		getTool().lastX = x2;
		getTool().lastY = y1;
		drawWithTool(x1 + zoom, y1, mode, 0, 0, g);
	    } else if (x1 - zoom > x2) {
		drawWithTool(x2 + zoom, y2, mode, 0, 0, g);
		getTool().lastX = x2;
		getTool().lastY = y1;
		drawWithTool(x1 - zoom, y1, mode, 0, 0, g);
	    } else {
		// The box is at most one zoom step wide, so one vertical segment from (x1,y1) to (x2,y2)
		// is drawn instead.
		getTool().lastX = x1;
		getTool().lastY = y1;
		drawWithTool(x1, y2, mode, 0, 0, g);
	    }
	} else {
	    int minX, maxX, minY, maxY;
	    if (x1 < x2) {
		minX = x1;
		maxX = x2;
	    } else {
		minX = x2;
		maxX = x1;
	    }
	    if (y1 < y2) {
		minY = y1;
		maxY = y2;
	    } else {
		minY = y2;
		maxY = y1;
	    }
	    // Tool index 1 is switched to 0 and index 2 sets mode flag 1 for the fill; the brush,
	    // index and flag are restored after the loop.
	    int toolWidth = tool.getWidth();
	    int toolHeight = tool.getHeight();
	    int toolAngle = tool.angleAtIndex();
	    int toolIndex = tool.getIndex();
	    if (toolIndex == 1) tool.setIndex(0);
	    else if (toolIndex == 2) tool.setModeFlag(1);
	    tool.setBrush(1, 1, 0);
	    // Fill with one-pixel vertical strokes.
	    for (int i = minX; i <= maxX; i++) {
		// The loop runs over screen x, so at zoom z each canvas column receives z identical
		// vertical strokes.
		getTool().lastX = i;
		getTool().lastY = minY;
		drawStroke(i, maxY, mode, 0, g);
	    }
	    tool.setBrush(toolWidth, toolHeight, toolAngle);
	    tool.setIndex(toolIndex);
	    tool.setModeFlag(0);
	}
	getTool().regionLeft = savedLeft;
	getTool().regionTop = savedTop;
	getTool().regionRight = savedRight;
	getTool().regionBottom = savedBottom;
	getTool().lastX = savedX;
	getTool().lastY = savedY;
    }

    /**
     * Each of the blue, green and red bytes must differ by at most tolerance; with tolerance 10,
     * 0x102030 matches 0x152030. Alpha is compared only when mask's top byte is 0xff, and a
     * tolerance of 0 needs exact equality.
     */
    public boolean colorsMatch(int c1, int c2, int mask, int tolerance) {
	boolean result = true;
	// Compare RGB channels by byte.
	for (int i = 0; i < 3; i++) {
	    int r1 = (c1 >> (i * 8)) & 0xff, r2 = (c2 >> (i * 8)) & 0xff;
	    if (r1 - r2 > tolerance || r1 - r2 < -tolerance) result = false;
	}
	if (((mask >> 24) & 0xff) == 0xff) {
	    int a1 = (c1 >> 24) & 0xff, a2 = (c2 >> 24) & 0xff;
	    if (a1 - a2 > tolerance || a1 - a2 < -tolerance) result = false;
	}
	return result;
    }

    // Scanline flood fill. mode 0 paints, mode 1 marks the selection.
    public void fill(int xSeed, int ySeed, int fillColor, boolean alpha,
	int mode, int quality, int unused) {

	// Scanline fill over a ring buffer of spans. base is the read index and topIndex the write
	// index; both wrap at STACK_SIZE and the loop ends when base catches up with topIndex. Each
	// entry holds a span start and end, its row and the row it came from. uCoords marks every
	// point already covered, so spans are not filled twice.
	int topIndex = 1, base = 0, xLeft, xRight, y, xfill;

	final int xMax = width - 1;
	final int yMax = height - 1;
	// The ring holds width entries of pending spans.
	final int STACK_SIZE = width;

	boolean uCoords[] = new boolean[width * height];
	int xStack[] = new int[STACK_SIZE];
	int xRightStack[] = new int[STACK_SIZE];
	int yStack[] = new int[STACK_SIZE];
	int parentStack[] = new int[STACK_SIZE];

	for (int i = 0; i < width * height; i++) uCoords[i] = false;
	
	// Tool index 3 fills with 0xffffff; when alpha is false this becomes 0xffffffff below.
	if (tool.getIndex() == 3)
	    fillColor = 0xffffff;

	xStack[base] = xSeed;
	xRightStack[base] = xSeed;
	yStack[base] = ySeed;
	parentStack[base] = ySeed;

	// The target color is the current layer's value at the seed point. Without alpha both it and
	// fillColor lose their alpha byte, and fillColor is then made opaque, so 0x00123456 becomes
	// 0xff123456.
	int fillColorMasked = layers.currentBuffer().getArgb(xSeed, ySeed);
	int mask = 0xffffffff;

	// Fill only the RGB channels
	if (!alpha) {
	    mask = 0x00ffffff; 
	    fillColorMasked &= mask;
	    fillColor = fillColor & mask;
	    fillColor = 0xff000000 | fillColor;
	}

	// The changed rectangle starts at the seed and grows with each filled span.
	changedLeft = xSeed;
	changedTop = ySeed;
	changedRight = changedLeft;
	changedBottom = changedTop;

	// Mode 0 requires the seed point itself to be paintable. Mode 1, which builds the selection,
	// always proceeds.
	if ((mode == 0 && isPaintable(xSeed, ySeed, fillColorMasked)) || mode == 1) {

	do 
	{
	    xLeft = xStack[base];
	    xRight = xRightStack[base];
	    y = yStack[base];
	    int c = y;
	    int parent = parentStack[base]; 
	    // Span of the parent row, before extending it.
	    int parentLeftEnd = xLeft - 1;
	    int parentRightStart = xRight + 1;
	    base++;

	    // A dequeued span whose start point is already covered is dropped; continue jumps to the
	    // while test, so the queue still advances.
	    if (base == STACK_SIZE) base = 0;

	    if (uCoords[xLeft + c * width]) continue;

	    // Grows the span to the right while the next pixel matches, then to the left below; the
	    // seed span itself is taken as matching.
	    while (xRight < xMax) // FILL TO RIGHT
	    {
		int unmaskedColor = layers.currentBuffer().getArgb(xRight + 1, y);
		int color = unmaskedColor & mask;
		xRight++;
		boolean f = colorsMatch(color, fillColorMasked, mask, quality);

		if (!f) {
		    xRight--;
		    break;
		}
	    }

	    while (xLeft > 0) // FILL TO LEFT
	    {
		int unmaskedColor = layers.currentBuffer().getArgb(xLeft - 1, y);
		int color = unmaskedColor & mask;
		xLeft--;
		boolean f = colorsMatch(color, fillColorMasked, mask, quality);

		if (!f) {
		    xLeft++;
		    break;
		}
	    }

	    // Right and bottom are stored exclusive, as xRight + 1 and y + 1.
	    if (changedLeft > xLeft) changedLeft = xLeft;
	    if (changedTop > y) changedTop = y;
	    if (changedRight < xRight + 1 && xRight + 1 <= width)
		changedRight = xRight + 1;
	    if (changedBottom < y + 1 && y + 1 <= height)
		changedBottom = y + 1;

	    // Points are marked covered even when a pattern skips writing them, so they are not queued
	    // again.
	    for (xfill = xLeft; xfill <= xRight; xfill++)
	    {
		// Index 6 writes only points with even x and odd y; index 7 only points where x + y is
		// odd, so (2,3) is written and (2,2) is not; index 8 skips points where both are even.
		int skip = 0;
		uCoords[xfill + y * width] = true; // MARK FILLED POINTS

		// Patterned tools leave some points of the span untouched.
		if (tool.getIndex() == 6) {
		    if (xfill % 2 != 0 || y % 2 != 1) skip = 1;
		} else if (tool.getIndex() == 7) {
		    if ((xfill + y) % 2 != 1) skip = 1;
		} else if (tool.getIndex() == 8 && xfill % 2 == 0 && y % 2 == 0) skip = 1;

		// Mode 0 writes only selected points and, below density 100, only when nextRandom (0 to
		// 499) is at most density³/2000. For density 50 the limit is 62, so about 63 of 500 points
		// are written. Mode 1 marks points in the selection instead.
		if (mode == 0 && skip == 0) {
		    // Below full radius, points are dropped at random.
		    if ((!selection.hasSelection || selection.isMarked(xfill, y))
			&& (tool.density == 100 ||
			nextRandom() <= (tool.density * tool.density *
			tool.density) / 2000))
			layers.currentBuffer().setArgb(xfill, y, fillColor);
		} else if (mode == 1) selection.markPoint(xfill, y, 0);
	    }

	    // Scans the row above. When that row is the parent, only the parts beyond the parent span
	    // (xLeft to parentLeftEnd and parentRightStart to xRight) are scanned, since the rest was
	    // scanned when the parent was filled.
	    y = y - 1;
	    if (y >= 0) { // START LOOKING ABOVE
		if (y == parent) {
		    xfill = xLeft; 
		    // The inner loop skips pixels that neither match nor are covered; if the stop point
		    // still fails the test the scan ends. Otherwise a run of matching or covered pixels is
		    // queued.
		    xfillLoop1: while (xfill <= parentLeftEnd) {
			while (xfill < parentLeftEnd &&
			    !uCoords[xfill + y * width] &&
			    !colorsMatch(layers.currentBuffer().getArgb(xfill, y) & mask,
			    fillColorMasked, mask, quality)) xfill++;

			// Covered pixels count as part of a run because painting may have changed their color.
			// A queued span that starts on a covered pixel is dropped at the check above.
			if (!(uCoords[xfill + y * width] ||
			    colorsMatch(layers.currentBuffer().getArgb(xfill, y) & mask,
			    fillColorMasked, mask, quality))) break xfillLoop1;

			xStack[topIndex] = xfill;
			while (xfill <= parentLeftEnd &&
			    (uCoords[xfill + y * width] ||
			    colorsMatch(layers.currentBuffer().getArgb(xfill, y) & mask,
			    fillColorMasked, mask, quality))) xfill++;

			// Span end is the last pixel that passed; the parent row is recorded so the child's
			// scan can skip the shared part.
			xRightStack[topIndex] = xfill - 1;
			yStack[topIndex] = y;
			parentStack[topIndex] = y + 1;
			topIndex++;

			if (topIndex == STACK_SIZE) topIndex = 0;
		    }

		    xfill = parentRightStart;
		    xfillLoop3: while (xfill <= xRight) {
			while (xfill < xRight && !uCoords[xfill + y * width] &&
			    !colorsMatch(layers.currentBuffer().getArgb(xfill, y) & mask,
			    fillColorMasked, mask, quality)) xfill++;
			    
			if (!(uCoords[xfill + y * width] ||
			    colorsMatch(layers.currentBuffer().getArgb(xfill, y) & mask,
			    fillColorMasked, mask, quality))) break xfillLoop3;
			
			xStack[topIndex] = xfill;
			while (xfill <= xRight && (uCoords[xfill + y * width] ||
			    colorsMatch(layers.currentBuffer().getArgb(xfill, y) & mask,
			    fillColorMasked, mask, quality))) xfill++;
			xRightStack[topIndex] = xfill - 1;
			yStack[topIndex] = y;
			parentStack[topIndex] = y + 1;
			topIndex++;

			if (topIndex == STACK_SIZE) topIndex = 0;
		    }
		} else {
		    xfill = xLeft;
		    xfillLoop2: while (xfill <= xRight)
		    {
			while (xfill < xRight &&
			    !uCoords[xfill + y * width] &&
			    !colorsMatch(layers.currentBuffer().getArgb(xfill, y) & mask,
			    fillColorMasked, mask, quality)) xfill++;
			if (!(uCoords[xfill + y * width] ||
			    colorsMatch(layers.currentBuffer().getArgb(xfill, y) & mask,
			    fillColorMasked, mask, quality))) break xfillLoop2;

			xStack[topIndex] = xfill;
			while (xfill <= xRight && (uCoords[xfill + y * width] ||
			    colorsMatch(layers.currentBuffer().getArgb(xfill, y) & mask,
			    fillColorMasked, mask, quality))) xfill++;
			xRightStack[topIndex] = xfill - 1;
			yStack[topIndex] = y;
			parentStack[topIndex] = y + 1;
			topIndex++;

			if (topIndex == STACK_SIZE) topIndex = 0;
		    }
		}
	    }

	    // LOOK BELOW
	    y = c + 1;
	    // Scans the row below in the same way, with the current row recorded as parent.
	    if (y <= yMax) {
		if (y == parent) 
		{
		    xfill = xLeft;
		    xfillLoop1: while (xfill <= parentLeftEnd) {
			while (xfill < parentLeftEnd &&
			    !uCoords[xfill + y * width] &&
			    !colorsMatch(layers.currentBuffer().getArgb(xfill, y) & mask,
			    fillColorMasked, mask, quality)) xfill++;
			if (!(uCoords[xfill + y * width] ||
			    colorsMatch(layers.currentBuffer().getArgb(xfill, y) & mask,
			    fillColorMasked, mask, quality))) break xfillLoop1;
			xStack[topIndex] = xfill;
			while (xfill <= parentLeftEnd &&
			    (uCoords[xfill + y * width] ||
			    colorsMatch(layers.currentBuffer().getArgb(xfill, y) & mask,
			    fillColorMasked, mask, quality))) xfill++;
			xRightStack[topIndex] = xfill - 1;
			yStack[topIndex] = y;
			parentStack[topIndex] = y - 1;
			topIndex++;

			if (topIndex == STACK_SIZE) topIndex = 0;
		    }

		    xfill = parentRightStart;
		    xfillLoop3: while (xfill <= xRight) {
			while (xfill < xRight &&
			    !uCoords[xfill + y * width] &&
			    !colorsMatch(layers.currentBuffer().getArgb(xfill, y) & mask,
			    fillColorMasked, mask, quality))
			    xfill++;
			if (!(uCoords[xfill + y * width] ||
			    colorsMatch(layers.currentBuffer().getArgb(xfill, y) & mask,
			    fillColorMasked, mask, quality))) break xfillLoop3;

			xStack[topIndex] = xfill;
			while (xfill <= xRight &&
			    (uCoords[xfill + y * width] ||
			    colorsMatch(layers.currentBuffer().getArgb(xfill, y) & mask,
			    fillColorMasked, mask, quality))) xfill++;
			xRightStack[topIndex] = xfill - 1;
			yStack[topIndex] = y;
			parentStack[topIndex] = y - 1;
			topIndex++;

			if (topIndex == STACK_SIZE) topIndex = 0;
		    }
		} else {
		    xfill = xLeft;
		    xfillLoop2: while (xfill <= xRight) {
			while (xfill < xRight &&
			    !uCoords[xfill + y * width] &&
			    !colorsMatch(layers.currentBuffer().getArgb(xfill, y) & mask,
			    fillColorMasked, mask, quality)) xfill++;
			if (!(uCoords[xfill + y * width] ||
			    colorsMatch(layers.currentBuffer().getArgb(xfill, y) & mask,
			    fillColorMasked, mask, quality))) break xfillLoop2;

			xStack[topIndex] = xfill;
			while (xfill <= xRight &&
			    (uCoords[xfill + y * width] ||
			    colorsMatch(layers.currentBuffer().getArgb(xfill, y) & mask,
			    fillColorMasked, mask, quality))) xfill++;
			xRightStack[topIndex] = xfill - 1;
			yStack[topIndex] = y;
			parentStack[topIndex] = y - 1;
			topIndex++;

			if (topIndex == STACK_SIZE) topIndex = 0;
		    }
		}

	    }
	} while (base != topIndex);
	}

	uCoords = null;
	xStack = null;
	xRightStack = null;
	yStack = null;
	parentStack = null;
    }

    /**
     * Sets both flags from one value; refreshEnabled controls screen output and marquee start.
     */
    public void setActive(boolean a) { refreshEnabled = a; busy = a; }

    // Applies the tool at canvas point (x, y), or draws an XOR handle
    // when not in normal drawing mode.
    public void stampBrush(int x, int y) {
	int compositeColor = 0xffffff;
	int previousIndex = -1;
	boolean newColor = true;

	// Footprint size; the footprint's top-left is the point minus half of it.
	int tw = tool.getWidth();
	int th = tool.getHeight();

	if (drawMode == 0) {
	    final PixelBuffer currentLayer = layers.currentBuffer();
	    int destx = x - tw / 2;
	    int desty = y - th / 2;

	    if (layers.num_layers == 1 &&
		zoom == 1 &&
		tool.getIndex() == 0
		&& (tool.tint.getAlpha() == 255 || !alphaEnabled)
		&& tool.density == 100
		&& selection.getBounds().isEmpty()
		&& (!hasPalette || palette.getCount() == 0)) {
		if (tool.getBlendMode() == 0
		    && tool.angleAtIndex() == 0
		    && layers.currentLayerState() == 0
		    && needsBlend == 0 && viewport.x <= destx &&
		    destx + tw < viewport.x + viewport.width &&
		    viewport.y <= desty &&
		    desty + th < viewport.y + viewport.height) {

		    needsBlend = 1;
		}
		else {
		    needsBlend = 1;
		}
	    } else needsBlend = 1;

	    if (needsBlend == 0) {
		int color = tool.tint.getArgb();

		if (refreshEnabled) {
		    viewGraphics.setColor(tool.tint.getColor());

		    if (tw <= 2 && th <= 2)
			viewGraphics.fillRect(canvasBounds.x + destx - viewport.x,
			    canvasBounds.y + desty - viewport.y,
			    tw, th);
		    else
			viewGraphics.fillOval(canvasBounds.x + destx - viewport.x,
			    canvasBounds.y + desty - viewport.y,
			    tw, th);
		}

		for (int i = 0; i < tw; i++) {
		    for (int j = 0; j < th; j++) {
			if (tool.maskAt(i, j) == 0xff &&
			    destx + i >= 0 &&
			    destx + i < width &&
			    desty + j >= 0 &&
			    desty + j < height)
			    currentLayer.setArgb(destx + i,
				desty + j, color);
		    }
		}
	    } else { // Need to do blending
		// Alpha byte of the tool tint; at 0 only the branches further down that handle zero
		// opacity run.
		int toolOpacity = (tool.tint.getArgb() >> 24) & 0xff;

		for (int i = 0; i < tw; i++) {
		    for (int j = 0; j < th; j++) {
			// A cell is used only if its mask value is 0xff, it lies on the canvas and it passes
			// the same density test as fill.
			if (!(tool.maskAt(i, j) == 0xff &&
			    destx + i >= 0 &&
			    destx + i < width &&
			    desty + j >= 0 &&
			    desty + j < height &&
			    (tool.density == 100 || nextRandom() <=
			    (tool.density * tool.density * tool.density) / 2000))) continue;

			// Paintability and visibility are judged from indexMap, the copy taken at the last
			// syncIndexMap, so points already painted in this stroke are judged by their earlier
			// values.
			boolean paintable = isPaintable(destx + i,
			    desty + j,
			    indexMap.getArgb(destx + i, desty + j));
			boolean visible = isVisiblePixel(indexMap.getArgb(destx + i,
			    desty + j));

			if (!(paintable && visible)) continue;

			int write = 1;

			// Index 0 tints the captured value. While consecutive points share the same captured
			// value, the color from the last colorFor call is reused; newColor forces the first
			// computation.
			if (tool.getIndex() == 0 && toolOpacity != 0) {
			    int startingColor = indexMap.getArgb(destx + i,
				desty + j);

			    // Reuse the tinted color while the index is unchanged.
			    if (previousIndex != startingColor || newColor == true) {
				compositeColor = tool.tint.colorFor(startingColor,
				    0, tool.getBlendMode());
				newColor = false;
			    }
			    previousIndex = startingColor;
			} else if (tool.getIndex() != 3 && toolOpacity != 0) {
			    // Index 2 scales the tint alpha by kernelAt / 256 for this cell, with a floor of
			    // 1: alpha 200 and kernel 128 give 100. The alpha is restored right after, so the
			    // tint is unchanged for the next cell.
			    if (tool.getIndex() == 2) {
				int destinationColor = currentLayer.getArgb(destx + i,
				    desty + j);
				int writeOpacity = tool.tint.getAlpha();
				tool.tint.alpha = 
				    (writeOpacity * tool.kernelAt(i, j)) >>> 8;
				if (tool.tint.alpha < 1) tool.tint.alpha = 1;
				compositeColor = tool.tint.colorFor(destinationColor,
				    1, tool.getBlendMode());
				tool.tint.alpha = writeOpacity;
			    } else if (tool.getIndex() == 1) {
				int destinationColor = currentLayer.getArgb(destx + i,
				    desty + j);
				int writeOpacity = tool.tint.getAlpha();
				tool.tint.alpha =
				    (writeOpacity * tool.ditherAt(i, j)) >>> 8;
				if (tool.tint.alpha < 1) tool.tint.alpha = 1;
				compositeColor = tool.tint.colorFor(destinationColor,
				    1, tool.getBlendMode());
				tool.tint.alpha = writeOpacity;
			    } else if (tool.getIndex() == 6) {
				compositeColor = tool.tint.colorFor(
				    indexMap.getArgb(destx + i, desty + j), 0, tool.getBlendMode());
				if ((destx + i) % 2 != 0 || (desty + j) % 2 != 1) write = 0;
			    } else if (tool.getIndex() == 7) {
				compositeColor = tool.tint.colorFor(
				    indexMap.getArgb(destx + i, desty + j), 0, tool.getBlendMode());
				if ((destx + i + desty + j) % 2 != 1) write = 0;
			    } else if (tool.getIndex() == 8) {
				compositeColor = tool.tint.colorFor(
				    indexMap.getArgb(destx + i, desty + j), 0, tool.getBlendMode());
				if ((destx + i) % 2 == 0 && (desty + j) % 2 == 0) write = 0;
			    } else if (tool.getIndex() == 9) {
				compositeColor = tool.getBackupAt(i, j);
				currentLayer.setArgb(destx + i, desty + j, compositeColor);
				tool.setBackupAt(i, j,
				    blurPixel(destx + i, desty + j, tool.tint.getAlpha(),
					layers.currentBuffer()));
			    } else if (tool.getIndex() == 4) {
				// Indexes 4 and 5 count changes per point in indexMap and stop at 1 + alpha / 10
				// changes: 26 for alpha 255, 1 for alpha 0.
				if (indexMap.countAt(destx + i, desty + j)
				    < 1 + tool.tint.getAlpha() / 10) {
				    indexMap.incrementAt(destx + i, desty + j);
				    compositeColor = tool.tint.colorFor(
					currentLayer.getArgb(destx + i, desty + j), 0);
				} else write = 0;
			    } else if (tool.getIndex() == 5) {
				if (indexMap.countAt(destx + i, desty + j)
				    < 1 + tool.tint.getAlpha() / 10) {
				    indexMap.incrementAt(destx + i, desty + j);
				    compositeColor = tool.tint.colorFor(
					currentLayer.getArgb(destx + i, desty + j), 1);
				} else write = 0;
			    } else if (tool.getIndex() == 10) {
				// A point is blurred at most 5 times.
				if (indexMap.countAt(destx + i, desty + j) < 5) {
				    indexMap.incrementAt(destx + i, desty + j);
				    compositeColor = blurPixel(destx + i, desty + j,
					tool.tint.getAlpha(), layers.currentBuffer());
				} else write = 0;
			    }
			} else if (tool.tint.alpha == 255) {
			    compositeColor = 0xffffff;
			} else if (tool.getLevel() == 0) {
			    // Lower the pixel's alpha by the weighted tool opacity.
			    int unionOpacity;
			    // The weighted opacity uses ditherAt or kernelAt; tint alpha 128 and weight 255
			    // give 127, so a pixel with alpha 200 gets alpha 73 with its RGB kept. A result
			    // below 0 writes 0xffffff.
			    if (tool.getAirBrush() == 0)
				unionOpacity = tool.tint.alpha * tool.ditherAt(i, j) / 256;
			    else
				unionOpacity = tool.tint.alpha * tool.kernelAt(i, j) / 256;

			    if (unionOpacity < 1) unionOpacity = 1;

			    int toneOperator = ((currentLayer.getArgb(destx + i,
				desty + j) >> 24) & 0xff) - unionOpacity;

			    if (toneOperator < 0) compositeColor = 0xffffff;
			    else compositeColor = (toneOperator << 24) |
				(currentLayer.getArgb(destx + i, desty + j) & 0x00ffffff);
			} else {
			    // Lower the alpha of the captured value by the tool opacity.
			    int unionOpacity = tool.tint.alpha;

			    // Same alpha reduction, but with the unweighted tint alpha and the captured value
			    // as the source.
			    if (unionOpacity < 1) unionOpacity = 1;
			    int additiveOperator =
				((indexMap.getArgb(destx + i, desty + j) >> 24) & 0xff) - unionOpacity;

			    if (additiveOperator < 0) compositeColor = 0xffffff;
			    else compositeColor = (additiveOperator << 24)
				| (indexMap.getArgb(destx + i, desty + j) & 0x00ffffff);
			}

			// When the layer state is 1, the layer's existing alpha byte is kept and only RGB
			// changes: 0x80aabbcc with composite 0xff112233 gives 0x80112233.
			if (write == 1) {
			    if (layers.currentLayerState() == 1)
			    {
				compositeColor = (currentLayer.getArgb(destx + i,
				    desty + j) & ~0xffffff) | (compositeColor & 0x00ffffff);
			    }

			    currentLayer.setArgb(destx + i,
				desty + j, compositeColor);
			}
		    }
		}
	    }
	} else {
	    // Preview modes XOR one zoom-sized square per point, so drawing the same point twice
	    // removes it. Mode 2 adds the canvasBounds origin; other preview modes do not.
	    if (refreshEnabled && x >= viewport.x &&
		x < viewport.x + viewport.width &&
		y >= viewport.y &&
		y < viewport.y + viewport.height &&
		lockCount < 1) {

		viewGraphics.setXORMode(Color.white);
		viewGraphics.setColor(Color.black);

		if (drawMode == 2)
		    viewGraphics.fillRect(canvasBounds.x + (x - viewport.x) * zoom,
			canvasBounds.y + (y - viewport.y) * zoom,
			zoom, zoom);
		else viewGraphics.fillRect((x - viewport.x) * zoom,
		    (y - viewport.y) * zoom,
		    zoom, zoom);

		viewGraphics.setPaintMode();
	    }
	}
    }

    /**
     * Only with layer state 1 are points with alpha 0 treated as hidden; otherwise every point is
     * visible.
     */
    public boolean isVisiblePixel(int destColor) {
	if (layers.currentLayerState() == 1)
	    return (destColor >> 24 & 0xff) == 0 ? false : true;
	return true;
    }

    /**
     * Points outside an existing selection are never paintable. With palette entries, mode 0
     * excludes listed colors and any other mode allows only listed colors.
     */
    public boolean isPaintable(int x, int y, int mcolor) {
	boolean result = true;

	// The empty statement falls through only when there is no selection or the point is marked.
	if (!(selection.hasSelection && !selection.isMarked(x, y))) ;
	else return false;

	// Colors are compared on RGB, so 0x80ff0000 matches a listed 0xff0000.
	if (hasPalette && palette.getCount() != 0) {

	    // Compare RGB only; alpha is ignored.
	    if (palette.getMode() == 0) {
		result = true;

		// i walks all palette slots and k counts active ones, so the loop stops after getCount
		// active entries or once the result is decided.
		for (int i = 0, k = 0; result != false &&
		    k < palette.getCount() &&
		    i < palette.getLength(); i++) {
		    if (palette.isActive(i) &&
		    palette.getColor(i) == (mcolor & 0xffffff)) result = false;
		    if (palette.isActive(i)) k++;
		}
	    } else {
		result = false;

		for (int i = 0, k = 0; result != true && k < palette.getCount()
		    && i < palette.getLength(); i++) {
		    if (palette.isActive(i) &&
		    palette.getColor(i) == (mcolor & 0xffffff)) result = true;
		    if (palette.isActive(i)) k++;
		}
	    }
	}

	return result;
    }

    public Rectangle getSelectionRect() {
	return selectionRect;
    }

    public Rectangle getPasteRect() {
	return pasteRect;
    }

    /**
     * moveOffset keeps screen precision; at zoom 4, 40 plus a 6-pixel drag gives 46, and
     * selectionRect.x becomes 11.
     */
    public void moveFloating(int x, int y) {
	moveOffset.x += x;
	moveOffset.y += y;
	selectionRect.x = moveOffset.x / zoom;
	selectionRect.y = moveOffset.y / zoom;
    }

    public void panView(int x, int y) {
	panOffset.x += x;
	panOffset.y += y;
    }

    /**
     * Draws the outline at the pan offset converted to canvas pixels; the mask itself is not moved
     * until commitSelection.
     */
    public void redrawSelection() {
	Graphics g = component.getGraphics();

	paintSelectionGrid(g, null, viewport,
	    0, 1, panOffset.x / zoom,
	    panOffset.y / zoom);
	g.dispose();
    }

    /**
     * Moves the mask by the same canvas-pixel offset that redrawSelection shows.
     */
    public void commitSelection() {
	selection.shiftMask(panOffset.x / zoom, panOffset.y / zoom);
    }

    /**
     * Writes each canvas point whose source point, shifted back by the pan offset, lies on the
     * canvas and is marked. Mode 0 copies the snapshot value, and snapshotPixels is indexed with a
     * row stride of width here. Any other mode composites it over the layer.
     */
    public void pasteSelection(int mode) {
	int originX = panOffset.x / zoom;
	int originY = panOffset.y / zoom;

	// The whole canvas is marked as changed.
	changedLeft = 0;
	changedTop = 0;
	changedRight = width;
	changedBottom = height;

	for (int i = 0; i < width; i++) {
	    for (int j = 0; j < height; j++) {
		if (originX <= i && width + originX > i &&
		    originY <= j && height + originY > j &&
		    selection.isMarked(i - originX, j - originY)) {

		    if (mode == 0)
			layers.currentBuffer().setArgb(i, j,
			    snapshotPixels[(i - originX) +
			    (j - originY) * width]);
		    else { // Alpha-composite the snapshot with the layer.
			int comp = 0;
			int b2 = (layers.currentBuffer().getArgb(i, j)
			    >> 24) & 0xff;
			int s2 = (snapshotPixels[i - originX + (j - originY)
			    * width] >> 24) & 0xff;
			// x is 255 times the composite alpha scaled by 255: with s2 = 255, x = 65025 and the
			// result alpha is 255. Each channel then equals the source channel, so an opaque
			// source replaces the layer.
			int x = 255 * (s2 + b2) - (s2 * b2);

			if (x != 0) {
			    for (int z = 16; z >= 0; z -= 8) {
				int cs = (snapshotPixels[i - originX +
				    (j - originY) * width] >> z) & 0xff;
				int cb = (layers.currentBuffer().getArgb(i, j)
				    >> z) & 0xff;
				int cv =
				    (255 * (cb * b2 + cs * s2) - b2 * s2 * cb) / x;
				comp |= cv << z;
			    }

			    // Dividing by 255 gives the composite alpha in 0..255. When both alphas are 0, x
			    // is 0 and the layer value is written back unchanged.
			    x = x / 255;
			    int pasteColor = (x << 24) | comp;
			    layers.currentBuffer().setArgb(i, j, pasteColor);
			} else layers.currentBuffer().setArgb(i, j,
			    layers.currentBuffer().getArgb(i, j));
		    }
		}
	    }
	}
    }

    /**
     * Must run before panView or any method that reads panOffset.
     */
    public void resetPanOffset() {
	panOffset = new Point(0, 0);
    }

    /**
     * Sorts the corners, converts them to canvas pixels and clamps them to the canvas before
     * capturing.
     */
    public void setRegion(int x1, int y1, int x2, int y2) {
	int left, right, top, bottom;
	if (x1 < x2) { left = x1; right = x2; }
	else { left = x2; right = x1; }

	if (y1 < y2) { top = y1; bottom = y2; }
	else { top = y2; bottom = y1; }

	// With canvasBounds.x 10, zoom 2 and viewport.x 0, screen x 31 becomes 10.
	x1 = (left - canvasBounds.x) / zoom + viewport.x;
	y1 = (top - canvasBounds.y) / zoom + viewport.y;

	x2 = (right - canvasBounds.x) / zoom + viewport.x;
	y2 = (bottom - canvasBounds.y) / zoom + viewport.y;

	// Values from width on are clamped to width - 1, the last pixel captureRegion reads.
	if (x1 < 0) x1 = 0;
	else if (x1 >= width) x1 = width - 1;
	if (x2 >= width) x2 = width - 1;
	else if (x2 < 0) x2 = 0;

	if (y1 < 0) y1 = 0;
	else if (y1 >= height) y1 = height - 1;
	if (y2 >= height) y2 = height - 1;
	else if (y2 < 0) y2 = 0;

	captureRegion(x1, y1, x2, y2);
    }

    /**
     * Expects x1 ≤ x2 and y1 ≤ y2 inside the canvas, as setRegion supplies. The corners are
     * inclusive, so the captured block is x2 − x1 + 1 pixels wide.
     */
    public void captureRegion(int x1, int y1, int x2, int y2) {
	selectionRect =
	    new Rectangle(x1, y1, x2 - x1, y2 - y1);
	pasteRect =
	    new Rectangle(x1, y1,
		x2 - x1, y2 - y1);

	// Screen-scaled start position that moveFloating builds on.
	moveOffset = new Point(x1 * zoom, y1 * zoom);
	final PixelBuffer currentLayer = layers.currentBuffer();

	// The array has one spare row and column beyond the captured block.
	snapshotPixels = new int[(x2 - x1 + 2) * (y2 - y1 + 2)];

	for (int j = y1; j <= y2; j++) {
	    for (int i = x1; i <= x2; i++) {
		// Row stride is x2 - x1 + 1, which equals selectionRect.width + 1. applyRegion
		// indexes with the same stride.
		snapshotPixels[(i - x1) + (j - y1) *
		(1 + (x2 - x1))] = currentLayer.getArgb(i, j);
	    }
	}
    }

    // type 0 pastes, 1 flips vertically, 2 flips horizontally,
    // 3 restores the whole canvas, 4 rotates and scales.
    public void applyRegion(int type, int mode, int hRatio,
	int vRatio, int angle) {

	// x2 and y2 are exclusive, one past the inclusive edge of the captured block.
	int x1 = selectionRect.x;
	int y1 = selectionRect.y;
	int x2 = selectionRect.x + selectionRect.width + 1;
	int y2 = selectionRect.y + selectionRect.height + 1;
	final PixelBuffer currentLayer = layers.currentBuffer();

	changedLeft = x1;
	changedTop = y1;
	changedRight = x2;
	changedBottom = y2;

	// Transforms other than the full restore limit the changed area to the viewport; type 3 marks
	// the whole canvas.
	if (type != 3) {
	    // Restrict destination screen update to regular bounds
	    if (changedLeft < viewport.x)
		changedLeft = viewport.x;
	    else if (changedLeft > viewport.x + viewport.width)
		changedLeft = viewport.x + viewport.width;
	    if (changedRight > viewport.x + viewport.width)
		changedRight = viewport.x + viewport.width;
	    else if (changedRight < viewport.x)
		changedRight = viewport.x;
	    if (changedTop < viewport.y)
		changedTop = viewport.y;
	    else if (changedTop > viewport.y + viewport.height)
		changedTop = viewport.y + viewport.height;
	    if (changedBottom > viewport.y + viewport.height)
		changedBottom = viewport.y + viewport.height;
	    else if (changedBottom < viewport.y)
		changedBottom = viewport.y;
	} else {
	    changedLeft = 0;
	    changedTop = 0;
	    changedRight = width;
	    changedBottom = height;
	}

	// Type 3 rewrites the whole layer: points inside the captured rectangle come from the snapshot
	// and all others become 0xffffff.
	if (type == 3) {
	    for (int i = 0; i < width; i++) {
		for (int j = 0; j < height; j++) {
		    if (i >= selectionRect.x &&
			i <= selectionRect.x + selectionRect.width &&
			j >= selectionRect.y &&
			j <= selectionRect.y + selectionRect.height) {

			currentLayer.setArgb(i, j, snapshotPixels[(i - selectionRect.x) +
				(j - selectionRect.y) * (selectionRect.width + 1)]);

		    } else currentLayer.setArgb(i, j, 0xffffff);
		}
	    }
	} else {
	    // Walks the captured block; each write is limited to canvas points.
	    for (int j = 0; j <= selectionRect.height; j++) {
		for (int i = 0; i <= selectionRect.width; i++) {
		
		    switch (type) {
		    case 0:
			if (i + selectionRect.x >= 0 && i + selectionRect.x < width &&
			    j + selectionRect.y >= 0 && j + selectionRect.y < height)
			{
			    if (mode == 0)
				currentLayer.setArgb(selectionRect.x + i, selectionRect.y + j,
				    snapshotPixels[i +
				    (j) * (selectionRect.width + 1)]);
			    else { // Alpha-composite the snapshot with the layer.
				int comp = 0;
				// Same alpha composite as pasteSelection, indexed from the captured block.
				int b1 = (currentLayer.getArgb(selectionRect.x + i, selectionRect.y + j)
				    >> 24) & 0xff;
				int s1 = (snapshotPixels[i + (j) *
				    (selectionRect.width + 1)] >> 24) & 0xff;
				// Same "over" alpha composite as in pasteSelection, here in selection-relative
				// coordinates.
				int x = 255 * (s1 + b1) - (s1 * b1);

				if (x != 0) {
				    for (int z = 16; z >= 0; z -= 8) {
					int cs = (snapshotPixels[i + (j) *
					    (selectionRect.width + 1)] >> z) & 0xff;
					int cb = (currentLayer.getArgb(selectionRect.x + i,
					    selectionRect.y + j) >> z) & 0xff;
					int cv = (255 * (cb * b1 + cs * s1) - b1 * s1 * cb) / x;
					comp |= cv << z;
				    }

				    x = x / 255;
				    int pasteColor = (x << 24) | comp;
				    currentLayer.setArgb(selectionRect.x + i,
					selectionRect.y + j, pasteColor);
				} else {
				    currentLayer.setArgb(selectionRect.x + i,
					selectionRect.y + j,
					currentLayer.getArgb(selectionRect.x + i,
					    selectionRect.y + j));
				}
			    }
			}
			break;
		    case 1:
			// Flips are limited to marked points while a selection exists, and only while the
			// marquee thread is running. Row j takes snapshot row height − j, so with height 4 row
			// 0 gets row 4.
			if (selectionRect.x + i >= 0 && selectionRect.x + i < width &&
			    selectionRect.y + j >= 0 && selectionRect.y + j < height &&
			    (!selection.hasSelection
			    || (refresher != null && selection.hasSelection &&
			    selection.isMarked(selectionRect.x + i, selectionRect.y + j))))
			{
			    currentLayer.setArgb(selectionRect.x + i,
				selectionRect.y + j,
				snapshotPixels[i + (selectionRect.height - j) *
				(selectionRect.width + 1)]);
			}
			break;
		    case 2:
			if (selectionRect.x + i >= 0 && selectionRect.x + i < width &&
			    selectionRect.y + j >= 0 && selectionRect.y + j < height &&
			    (!selection.hasSelection
			    || (refresher != null && selection.hasSelection &&
			    selection.isMarked(selectionRect.x + i, selectionRect.y + j))))
			{
			    // Column i takes snapshot column width − i.
			    currentLayer.setArgb(selectionRect.x + i, selectionRect.y + j,
				snapshotPixels[(selectionRect.width - i) +
				(j) * (selectionRect.width + 1)]);
			}
			break;
		    case 4:
			{
			    // Ratios are in tenths, so 20 means twice the size; each destination point is
			    // mapped back to a source point, and the source is sampled by truncation.
			    double scaleH = (double)hRatio / 10;
			    double scaleV = (double)vRatio / 10;
			    // The rotation uses 90 − angle: angle 90 gives sin 0 and cos 1, an unrotated copy,
			    // while angle 0 gives a quarter turn.
			    double angle2 = 90 - angle;
			    double sinma = Math.sin(Math.PI * angle2 / 180);
			    double cosma = Math.cos(Math.PI * angle2 / 180);
			    double xp = i;
			    double yp = j;
			    double xo = selectionRect.width;
			    double yo = selectionRect.height;
			    double xr, yr;
			    // Coordinates relative to the block center, divided by the scale.
			    xr = (xp - xo / 2) / scaleH;
			    yr = (yp - yo / 2) / scaleV;

			    if (!(selectionRect.x + i >= 0 &&
				selectionRect.x + i < width &&
				selectionRect.y + j >= 0 &&
				selectionRect.y + j < height &&
				(!selection.hasSelection
				|| (refresher != null &&
				selection.hasSelection &&
				selection.isMarked(selectionRect.x + i,
				selectionRect.y + j))))) break;

			    int srcx = (int)(cosma * xr - sinma * yr + xo / 2);
			    int srcy = (int)(sinma * xr + cosma * yr + yo / 2);

			    // Sources outside the block, or unmarked when a selection is in force, write
			    // 0xffffff.
			    if (srcx >= 0 && srcx <= selectionRect.width &&
				srcy >= 0 && srcy <= selectionRect.height) {

				if (!selection.hasSelection || (refresher != null &&
				    selection.hasSelection && selection.isMarked(selectionRect.x + srcx,
				    selectionRect.y + srcy)))
				    currentLayer.setArgb(selectionRect.x + i,
					selectionRect.y + j, snapshotPixels[srcx + srcy *
					(selectionRect.width + 1)]);
				else
				    currentLayer.setArgb(selectionRect.x + i,
					selectionRect.y + j, 0xffffff);
				break;
			    } else {
				currentLayer.setArgb(selectionRect.x + i,
				    selectionRect.y + j, 0xffffff);
				break;
			    }
			}
		    default:
			break;
		    }
		}
	    }
	}
    }

    /**
     * Starts the changed rectangle as a single point at the given screen position, clamped to the
     * view size in canvasBounds.
     */
    public void setStart(Point currentPoint) {
	changedLeft = viewport.x +
	    (currentPoint.x - canvasBounds.x) / zoom;
	changedTop = viewport.y +
	    (currentPoint.y - canvasBounds.y) / zoom;

	if (changedLeft < 0) changedLeft = 0;
	else if (changedLeft > (canvasBounds.width))
	    changedLeft = (canvasBounds.width);

	if (changedTop < 0) changedTop = 0;
	else if (changedTop > (canvasBounds.height))
	    changedTop = (canvasBounds.height);

	changedRight = changedLeft;
	changedBottom = changedTop;
    }

    /**
     * Records the changed rectangle, the current layer index, indexMap and the current buffer as a
     * kind 0 entry. The record is built from indexMap before syncIndexMap overwrites it with the
     * layer's current values.
     */
    public void pushSnapshot() {
	history.add(new Edit(0,
	    layers.cur_layer,
	    changedLeft, changedTop,
	    changedRight - changedLeft, changedBottom - changedTop,
	    indexMap,
	    layers.currentBuffer()));
	syncIndexMap();
    }

    /**
     * Copies the whole current layer into indexMap, width × height reads and writes per call.
     */
    public void syncIndexMap() {
	for (int i = 0; i < width; i++) {
	for (int j = 0; j < height; j++)
	    indexMap.setArgb(i, j, layers.currentBuffer().getArgb(i, j));
	}
    }

    public void finishSelection() {
	// Records the selection bits as a kind 10 entry, then copies the primary flag into the backup
	// flag.
	history.add(new Edit(
	    10,
	    layers.cur_layer, width, height, 0, 0,
	    width, height, selection.bits, selection.bits));
	backupSelection();
    }

    public void backupSelection() {
	for (int i = 0; i < width; i++) {
	    for (int j = 0; j < height; j++) {
		// Bit 0 is copied into bit 1: 0b01 becomes 0b11 and 0b10 becomes 0b00.
		if ((selection.bits[i + j * width] & 1) == 1) {
		    // Copy bit 0 into bit 1
		    selection.bits[i + j * width] = 
			(byte) (selection.bits[i + j * width] | 2);
		} else {
		    selection.bits[i + j * width] =
			(byte) (selection.bits[i + j * width] & 0xfd);
		}
	    }

	}
    }

    /**
     * With flag 1, points whose bit 0 is set get markPoint(..., 1), and points with only bit 1 get
     * markPoint(..., 0). With any other flag, points with either bit get markPoint(..., 0). Only
     * the points passed with 0 count toward the new bounds; when there are none, hasSelection is
     * cleared and the bounds are left as they were.
     */
    public void combineSelection(int flag) {
	int minX = 0, minY = 0, maxX = 0, maxY = 0;
	boolean first = true;

	for (int i = 0; i < width; i++) {
	    for (int j = 0; j < height; j++) {
		if (flag == 1
		    && (selection.bits[i + width * j] & 0x01) == 0x01) 
		    selection.markPoint(i, j, 1);
		else if ((selection.bits[i + width * j] & 0x01) == 0x01 ||
		    ((selection.bits[i + width * j] & 2) >> 1) == 1) {

		    selection.markPoint(i, j, 0);

		    if (first == true) {
			minX = maxX = i;
			minY = maxY = j;
		    } else {
			if (i < minX) minX = i;
			else if (i > maxX) maxX = i;
			if (j < minY) minY = j;
			else if (j > maxY) maxY = j;
		    }

		    first = false;
		}
	    }
	}

	// The bounds span the first and last marked points; marks at (3,5) and (7,2) give x 3, y 2,
	// width 5, height 4.
	if (first == true) { // No pixels marked
	    selection.hasSelection = false;
	} else {
	    selection.hasSelection = true;
	    selection.bounds.setBounds(new Rectangle(minX, minY, (maxX - minX) + 1, (maxY - minY) + 1));
	}
    }

    // Restores the selection flags stored in an undo record.
    public void applySelectionEntry(Edit editStep, int flag) {
	// A null record is ignored.
	if (editStep == null) return;

	// Only kind 10 records, the ones pushed by finishSelection, carry selection flags. flag 0
	// restores the primary flags and any other value restores the alternates.
	if (editStep.kind == 10) {
	    int x1 = 0, y1 = 0, x2 = 0, y2 = 0;
	    boolean first = true;

	    for (int i = 0; i < width; i++) {
		for (int j = 0; j < height; j++) {

		    if (flag == 0) { // PRIMARY
			if (editStep.upperBits[i + j * width] == 1) {

			    // Get the min and max x and y to create a bounds rect.
			    if (first == true) {
				x1 = i; y1 = j;
				x2 = i; y2 = j;
			    } else {
				if (i < x1) x1 = i;
				else if (i > x2) x2 = i;
				if (j < y1) y1 = j;
				else if (j > y2) y2 = j;
			    }

			    first = false;
			    selection.bits[i + j * width] |= 1;
			} else selection.bits[i + j * width] &= 0xfe;
		    } else {
			if (editStep.lowerBits[i + j * width] == 1) {
			    if (first == true) {
				x1 = i; x2 = i;
				y1 = j; y2 = j;
			    } else {
				if (i < x1) x1 = i;
				else if (i > x2) x2 = i;
				if (j < y1) y1 = j;
				else if (j > y2) y2 = j;
			    }

			    first = false;
			    selection.bits[i + j * width] |= 1;
			} else selection.bits[i + j * width] &= 0xfe;
		    }
		}
	    }

	    if (first == true) {
		selection.hasSelection = false;
	    } else {
		selection.hasSelection = true;
		selection.bounds.setBounds(new Rectangle(x1, y1, (x2 - x1) + 1, (y2 - y1) + 1));
	    }
	}
    }

    /**
     * Returns n! as a long; 20! is the largest that fits. n = 0 returns 1 before the loop.
     */
    public long factorial(int n) {
	long r = 1;
	if (n == 0) return r;
	for (int i = 1; i <= n; i++) r *= i;
	return r;
    }

    /**
     * Needs at least two control points. After shape.finish(), consecutive curvePoints are joined
     * with every = 1 and skipStart = 1, so each segment stamps every step but not the end it
     * shares with the previous segment.
     */
    public void drawShape(int mode, Graphics g) {
	if (shape.controlPoints.npoints < 2) return;

	shape.finish();

	for (int i = 0; i < shape.curvePoints.npoints - 1; i++) {

	    // Stroke consists of a line from starting point to ending point.
	    tool.lastX = shape.curvePoints.xpoints[i];
	    tool.lastY = shape.curvePoints.ypoints[i];
	    drawWithTool(shape.curvePoints.xpoints[i + 1],
		shape.curvePoints.ypoints[i + 1], mode, 1, 1, g);
	}

	// Mark each vertex with a cross.
	if (mode != 0) {
	    // In preview modes each control point gets an X whose arms reach 3 zoom steps from the
	    // point.
	    for (int i = 0; i < shape.controlPoints.npoints; i++) {
		tool.lastX = shape.controlPoints.xpoints[i] - 3 * zoom;
		tool.lastY = shape.controlPoints.ypoints[i] - 3 * zoom;
		drawStroke(shape.controlPoints.xpoints[i] + 3 * zoom,
		    shape.controlPoints.ypoints[i] + 3 * zoom, mode, 0, g);
		tool.lastX = shape.controlPoints.xpoints[i] + 3 * zoom;
		tool.lastY = shape.controlPoints.ypoints[i] - 3 * zoom;
		drawStroke(shape.controlPoints.xpoints[i] - 3 * zoom,
		    shape.controlPoints.ypoints[i] + 3 * zoom, mode, 0, g);
	    }
	}
    }

    public void drawCurve(int x1, int y1, int x2, int y2, int x3, int y3,
    int x4, int y4, int n, int mode, Graphics g) {

	// Holds four control points, so n must be between 1 and 4; a larger n reads past these arrays.
	double [] x = new double[4];
	double [] y = new double[4];
	x[0] = x1; y[0] = y1;
	x[1] = x2; y[1] = y2;
	x[2] = x3; y[2] = y3;
	x[3] = x4; y[3] = y4;

	int size = n;
	int n2 = n - 1;
	double[] c = new double[size];
	double increment = 0.01;
	// Drawing starts at the first control point, and each step draws from the previous sample to
	// the new one.
	double xt = 0, yt = 0, pxt = x[0], pyt = y[0];

	// The curve is sampled in 100 steps, the last at t = 1. Each step draws a line from the
	// previous point.
	for (int step = 1; step <= 100; step++) {
	  double t = step * increment;

          // Bernstein coefficients
          for (int j = 0; j < size; j++) {
            int d;
            // Coefficient C(n−1, j)·t^j·(1−t)^(n−1−j); for n = 4 and t = 0.5 this gives 0.125,
            // 0.375, 0.375 and 0.125.
            c[j] = (double) factorial(n2)/(factorial(n2-j)*factorial(j));
            for (d = 1; d <= j; d++) c[j] *= t;
            for (d = 1; d <= n2-j; d++) c[j] *= (1-t);
          }

          xt = 0; yt = 0;
          for (int j = 0; j < size; j++) {
            xt += x[j] * c[j];
            yt += y[j] * c[j];
          }

          tool.lastX = (int)pxt;
	  tool.lastY = (int)pyt;
	  drawStroke((int)xt, (int)yt, mode, 0, g);

	  // In mode 1 the sample point is also stamped on its own as a zero-length stroke.
	  if (mode == 1) {
	    tool.lastX = (int)xt;
	    tool.lastY = (int)yt;
	    drawStroke((int)xt, (int)yt, mode, 0, g);
	  }

	  pxt = xt; pyt = yt;
	}
    }

    // Linear Congruential Generator algorithm
    public int nextRandom() {
	// The seed stays below 0x8000, so the product cannot overflow int. Starting from SEED 13 the
	// first value is 2438.
	randomSeed = (randomSeed * 0x6d + 0x3fd) % 0x8000;
	// Scales the seed to 0..499. For 2438 this gives 2438 * 500 / 32768 = 37. Callers compare the
	// result with density^3 / 2000, which is 500 when density is 100.
	return (int)(((float)randomSeed * 500) / 32768);
    }

    // Blur a source pixel using a 3x3 alpha-weighted kernel.
    public int blurPixel(int x, int y, int winRatio,
	PixelBuffer sectionBuffer) {

	// Out-of-canvas neighbors repeat the center value; neighbors that are not paintable become
	// 0x00ffffff, whose alpha 0 gives them zero weight.
	int normalizer, destColor = 0;
	final int []box = new int[9]; // Kernel
	final int []locus = new int[9]; // Neighboring pixels
	final int []weighted = new int[9]; // Weighted channel values
	int currentColor;

	// Gather the neighborhood; points outside the canvas repeat the center.
	for (int j = 0; j < 3; j++) {
	    for (int i = 0; i < 3; i++) {
		if (x + i - 1 >= 0 && x + i - 1 <= width - 1 &&
		    y + j - 1 >= 0 && y + j - 1 <= height - 1)
		    currentColor = sectionBuffer.getArgb(x + i - 1, y + j - 1);
		else currentColor = sectionBuffer.getArgb(x, y);

		locus[j * 3 + i] = currentColor;
		if (!isPaintable(x + i - 1, y + j - 1, locus[j * 3 + i]))
		    locus[j * 3 + i] = 0x00ffffff;
	    }
	}

	// Kernel weights are alpha times the center or neighbor weight.
	box[4] = ((locus[4] >> 24) & 0xff) * (2295 - 8 * winRatio);

	// The center weight is alpha·(2295 − 8·winRatio) and each neighbor's is alpha·winRatio. For
	// fully opaque points the total is 255·2295 for any winRatio, so the result alpha is 255.
	// winRatio 255 weights all nine points equally, and winRatio 0 keeps only the center.
	normalizer = box[4];

	for (int k = 0; k < 9; k++)
	{
	    if (k == 4) continue;
	    box[k] = ((locus[k] >> 24) & 0xff) * winRatio;
	    normalizer += box[k];
	}

	// When every weight is 0 the source pixel is returned unchanged.
	if (normalizer != 0) {
	    // Alpha is the total weight divided by 255·9, and each channel below is the weighted mean
	    // of the nine channel values.
	    destColor = normalizer / (255 * 9) << 24;

	    for (int k = 0; k < 3; k++) {
		int channelSum = 0;

		for (int p = 0; p < 9; p++) {
		    weighted[p] = ((locus[p] >> (k * 8)) & 0xff) * box[p] * 9;
		    channelSum += weighted[p];
		}

		destColor |= (channelSum / (9 * normalizer) << (k * 8));
	    }

	} else destColor = sectionBuffer.getArgb(x, y);

	return destColor;
    }

    // Copies the canvas pixels under the tool at p into the tool's backup.
    public void backupUnderTool(Point p) {
	// Fills the tool backup that index 9 stamps read; only mask cells inside the viewport are
	// copied.
	int tw = tool.getWidth();
	int th = tool.getHeight();
	// The screen point is converted to canvas pixels, then moved by half the tool size to the
	// footprint's top-left.
	int cx = (p.x - canvasBounds.x) / zoom + viewport.x;
	int cy = (p.y - canvasBounds.y) / zoom + viewport.y;
	int destx = cx - tw / 2;
	int desty = cy - th / 2;
	for (int i = 0; i < tw; i++) {
	    for (int j = 0; j < th; j++) {
		if (tool.maskAt(i, j) == 0xff && viewport.x <= destx + i
		    && destx + i < viewport.x + viewport.width && viewport.y <= desty + j
		    && desty + j < viewport.y + viewport.height) {
		    tool.setBackupAt(i, j, layers.currentBuffer().getArgb(destx + i, desty + j));
		}
	    }
	}
    }

    // Renders text with the current tool at point (screen coordinates).
    public void drawText(String text, int size, String style, String fontName,
	String orientation, Point point, Graphics g) {
	// Unknown style names leave the font plain.
	viewGraphics = g;
	int fontStyle = Font.PLAIN;
	if (style.equals("PLAIN")) {
	    fontStyle = Font.PLAIN;
	} else if (style.equals("BOLD")) {
	    fontStyle = Font.BOLD;
	} else if (style.equals("ITALIC")) {
	    fontStyle = Font.ITALIC;
	}
	Font font;
	// Text with multi-byte characters uses the Dialog font.
	if (text.length() == text.getBytes().length) {
	    font = new Font(fontName, fontStyle, size);
	} else {
	    font = new Font("Dialog", fontStyle, size);
	}
	// Size is measured with the chosen font; vertical layout divides by text.length(), so vertical
	// text must not be empty.
	FontMetrics fontMetrics = hostComponent.getFontMetrics(font);
	int textWidth = fontMetrics.stringWidth(text);
	int textHeight = fontMetrics.getHeight();
	// Vertical text is one column at 5/4 of the mean character width, one line height per
	// character.
	if (orientation.equals("Vertical")) {
	    textWidth = textWidth * 5 / (text.length() * 4);
	    textHeight = fontMetrics.getHeight() * text.length();
	}
	// The text is drawn in white on black offscreen, grabbed into this array, then every point
	// with a blue byte above 128 is stamped with the current tool.
	int[] pixels = new int[textWidth * textHeight];
	Image image = hostComponent.createImage(textWidth, textHeight);
	Graphics graphics = image.getGraphics();
	graphics.setFont(font);
	graphics.setColor(Color.black);
	graphics.fillRect(0, 0, textWidth, textHeight);
	graphics.setColor(Color.white);
	if (orientation.equals("Vertical")) {
	    for (int i = 0; i < text.length(); i++) {
		String ch = String.valueOf(text.charAt(i));
		if (!ch.equals("\u3001") && !ch.equals("\u3002")) {
		    if (!ch.equals("\u3083") && !ch.equals("\u3063") && !ch.equals("\u3085") && !ch.equals("\u3087")
			    && !ch.equals("\u30e3") && !ch.equals("\u30c3") && !ch.equals("\u30e5")
			    && !ch.equals("\u30e7")) {
			graphics.drawString(ch, (textWidth - fontMetrics.charWidth(text.charAt(i))) / 2,
				fontMetrics.getAscent() + i * fontMetrics.getAscent());
		    } else {
			// Small kana sit slightly higher and to the left.
			graphics.drawString(ch, textWidth / 6,
				fontMetrics.getAscent() + i * fontMetrics.getAscent() - fontMetrics.getAscent() / 6);
		    }
		} else {
		    // Ideographic comma and full stop go to the upper right.
		    graphics.drawString(ch, textWidth * 4 / 7,
			    fontMetrics.getAscent() + i * fontMetrics.getAscent() - fontMetrics.getAscent() * 3 / 5);
		}
	    }
	} else {
	    graphics.drawString(text, 0, fontMetrics.getAscent());
	}
	// Forces paint mode so stampBrush writes into the layer.
	drawMode = 0;
	// If the grab is interrupted, unfilled entries stay 0 and are not stamped.
	PixelGrabber grabber = new PixelGrabber(image, 0, 0, textWidth, textHeight, pixels, 0, textWidth);
	try {
	    grabber.grabPixels();
	} catch (InterruptedException e) {}
	for (int i = 0; i < textWidth; i++) {
	    for (int j = 0; j < textHeight; j++) {
		if ((pixels[i + j * textWidth] & 0xff) > 128) {
		    stampBrush(viewport.x + (point.x - canvasBounds.x) / zoom + i,
			viewport.y + (point.y - canvasBounds.y) / zoom + j);
		}
	    }
	}
	// The changed rectangle covers the text block plus 3 pixels and half the tool size on each
	// side, clamped to the viewport. Nothing is repainted here.
	int tw = tool.getWidth();
	int th = tool.getHeight();
	changedLeft = viewport.x + (point.x - canvasBounds.x) / zoom - 3 - tw / 2;
	changedTop = viewport.y + (point.y - canvasBounds.y) / zoom - 3 - th / 2;
	changedRight = viewport.x + (point.x - canvasBounds.x) / zoom + textWidth + 3 + tw / 2;
	changedBottom = viewport.y + (point.y - canvasBounds.y) / zoom + textHeight + 3 + th / 2;
	if (changedLeft < viewport.x) {
	    changedLeft = viewport.x;
	} else if (changedLeft > viewport.x + viewport.width) {
	    changedLeft = viewport.x + viewport.width;
	}
	if (changedRight > viewport.x + viewport.width) {
	    changedRight = viewport.x + viewport.width;
	} else if (changedRight < viewport.x) {
	    changedRight = viewport.x;
	}
	if (changedTop < viewport.y) {
	    changedTop = viewport.y;
	} else if (changedTop > viewport.y + viewport.height) {
	    changedTop = viewport.y + viewport.height;
	}
	if (changedBottom > viewport.y + viewport.height) {
	    changedBottom = viewport.y + viewport.height;
	} else if (changedBottom < viewport.y) {
	    changedBottom = viewport.y;
	}
	graphics.dispose();
	image.flush();
	viewGraphics = null;
    }

    // Returns points of an ellipse with the given radii, rotated by angle degrees.
    public Point[] computeArcPoints(int radiusX, int radiusY, int angle, int count) {
	// The arrays hold count + 1 entries. With count = 180, half is 90 and indexes run from 0 to
	// 180, with point 90 written twice.
	Point[] points = new Point[count + 1];
	// A rotation of 180 degrees gives the same point set as 0.
	if (angle == 180) {
	    angle = 0;
	}
	int half = count / 2;
	double theta = Math.PI * angle / 180;
	// Radii under 4 grow by one.
	if (radiusX < 4) {
	    radiusX++;
	}
	if (radiusY < 4) {
	    radiusY++;
	}
	// Radii are scaled by 100 here and the results by 0.01 below, so coordinates come out in the
	// input units and are truncated to int.
	double scaledX = radiusX * 100;
	double scaledY = radiusY * 100;
	double[] xs = new double[count + 1];
	double[] ys = new double[count + 1];
	// Samples t from 0 to π for the first half+1 entries and stores the negated points after them.
	// For an odd count such as 7, half is 3, writes reach index 6 and points[7] stays null.
	for (int i = 0; i < half + 1; i++) {
	    double t = Math.PI * i / half;
	    double px = scaledX * Math.cos(t);
	    double py = scaledY * Math.sin(t);
	    xs[i] = 0.01 * (px * Math.cos(theta) - py * Math.sin(theta));
	    ys[i] = 0.01 * (px * Math.sin(theta) + py * Math.cos(theta));
	    points[i] = new Point();
	    points[i + half] = new Point();
	    points[i].x = (int) xs[i];
	    points[i].y = (int) ys[i];
	    points[i + half].x = -(int) xs[i];
	    points[i + half].y = -(int) ys[i];
	}
	return points;
    }

    /**
     * every = 0 lets drawWithTool choose the stamp spacing from the tool size.
     */
    public void drawStroke(int x, int y, int mode, int skipStart, Graphics g) {
	drawWithTool(x, y, mode, skipStart, 0, g);
    }

    // Stamps the tool along the line from the tool's last point to (x, y).
    public void drawWithTool(int x, int y, int mode, int skipStart, int every, Graphics g) {
	// Cleared so the repaint below runs only if a stamp asked for it.
	drawMode = mode;
	needsBlend = 0;
	viewGraphics = g;

	int dx, dy, i, count;
	int ax, ay;

	int interval = 1;

	// Both ends are turned into canvas pixels at the tool's top-left. The new point (x, y) is the
	// start, and the tool's last point is the end.
	int startx = (x - canvasBounds.x) / zoom + viewport.x
		- tool.getWidth() / 2;
	int starty = (y - canvasBounds.y) / zoom + viewport.y
		- tool.getHeight() / 2;
	int endx = (tool.lastX - canvasBounds.x) / zoom + viewport.x
		- tool.getWidth() / 2;
	int endy = (tool.lastY - canvasBounds.y) / zoom + viewport.y
		- tool.getHeight() / 2;
	dx = endx - startx;
	dy = endy - starty;
	// absolute val
	ax = ((dx >= 0) ? dx : -dx);
	ay = ((dy >= 0) ? dy : -dy);
	float sx, sy;

	if (drawMode == 0) {

	// All-zero dirty bounds mean a new stroke, so they start at this stroke's start point.
	if (dirtyLeft == 0 && dirtyTop == 0
	    && dirtyRight == 0 && dirtyBottom == 0) {
	dirtyLeft = startx;
	dirtyTop = starty;
	dirtyRight = dirtyLeft;
	dirtyBottom = dirtyTop;
	}

	// Index 9 stamps every step; other tools stamp every min(width, height) >> 3 steps, at least
	// 1, so a 24×16 tool stamps every second step. A nonzero every overrides both.
	if (every == 0) {
	if (tool.getIndex() == 9) {
	    interval = 1;
	} else {
	    interval = Math.max(Math.min(tool.getWidth(),
		tool.getHeight()) >> 3, 1);
	}
	} else interval = every;

	// The dirty bounds grow with the end point and are then clamped so that a footprint at either
	// edge stays inside the viewport.
	dirtyLeft = (dirtyLeft <= endx) ? dirtyLeft : endx;
	dirtyTop = (dirtyTop <= endy) ? dirtyTop : endy;
	dirtyRight = (dirtyRight >= endx) ? dirtyRight : endx;
	dirtyBottom = (dirtyBottom >= endy) ? dirtyBottom : endy;

	if (dirtyLeft < viewport.x)
	    dirtyLeft = viewport.x;
	else if (dirtyLeft + tool.getWidth() > viewport.x + viewport.width)
	    dirtyLeft =
		viewport.x + viewport.width - tool.getWidth();
	if (dirtyRight + tool.getWidth() > viewport.x
	    + viewport.width)
	    dirtyRight =
		viewport.x + viewport.width - tool.getWidth();
	else if (dirtyRight < viewport.x)
	    dirtyRight = viewport.x;
	if (dirtyTop < viewport.y)
	    dirtyTop = viewport.y;
	else if (dirtyTop + tool.getHeight() > viewport.y +
		viewport.height)
	    dirtyTop =	viewport.y + viewport.height -
		    tool.getHeight();
	if (dirtyBottom + tool.getHeight() > viewport.y +
		viewport.height)
	    dirtyBottom =
		viewport.y + viewport.height - tool.getHeight();
	else if (dirtyBottom < viewport.y)
	    dirtyBottom = viewport.y;
	// The changed rectangle grows to the dirty bounds plus the tool size.
	if (changedLeft > dirtyLeft)
	    changedLeft = dirtyLeft;
	if (changedTop > dirtyTop)
	    changedTop = dirtyTop;
	if (changedRight < dirtyRight + tool.getWidth())
	    changedRight = dirtyRight + tool.getWidth();
	if (changedBottom < dirtyBottom + tool.getHeight())
	    changedBottom = dirtyBottom + tool.getHeight();

	// Determine the number of strokes to paint
	if (ax >= ay) {
	count = ax;
	// The longer axis steps by ±1 and the other by a fraction. From (0,0) to (4,2) the steps give
	// (4,2), (3,1), (2,1), (1,0) and (0,0), stamped from the end back to the start.
	sx = (dx >= 0)? 1: -1;
	sy = (dy != 0)? ((float)dy) / ((float)ax): 0;
	} else {
	count = ay;
	sy = (dy >= 0)? 1: -1;
	sx = (dy != 0)? ((float)dx) / ((float)ay): 0;
	}

	// skipStart 0 includes the start point. Any other value leaves it out, so chained segments do not
	// stamp their shared end twice.
	for (i = count; i >= ((skipStart == 0) ? 0 : 1); i--) {
	    if (i % interval == 0)
		stampBrush(tool.getWidth() / 2 + startx + (int)(sx * i),
		    tool.getHeight() / 2 + starty + (int)(sy * i));
	}

	// Scale and display the dirty region once per stroke.
	if (drawMode == 0 && needsBlend == 1 && refreshEnabled) {
	    paintDirtyRegion(viewGraphics);

	    dirtyLeft = 0; dirtyTop = 0; dirtyRight = 0; dirtyBottom = 0;
	}
	} else {

	// Preview modes walk the same line without dirty tracking; interval is not reassigned here and
	// stays 1, so every step is stamped.
	if (ax >= ay) {
	count = ax;
	sx = (dx >= 0)? 1: -1;
	sy = (dy != 0)? ((float)dy) / ((float)ax): 0;
	} else {
	count = ay;
	sy = (dy >= 0)? 1: -1;
	sx = (dy != 0)? ((float)dx) / ((float)ay): 0;
	}
	    
	for (i = count; i >= ((skipStart == 0) ? 0 : 1); i--)
	if (i % interval == 0) stampBrush(tool.getWidth() / 2 + startx + (int)(sx * i),
	    tool.getHeight() / 2 + starty + (int)(sy * i));

	}

	// Cleared so later stamps outside a stroke do not use this Graphics.
	viewGraphics = null;
    }

    // Paints the dirty region of the flattened layers to g, scaled by zoom.
    private void paintDirtyRegion(Graphics g) {
	// The region runs from the dirty top-left to the dirty bottom-right plus the tool size,
	// clipped to the viewport and, at the bottom, to the canvas height. With dirtyLeft 10,
	// dirtyRight 30, a tool 8 wide and viewport x 0 width 100, it starts at 10 and is 28 wide.
	int startX = (dirtyLeft >= viewport.x)
		? (dirtyLeft) : (viewport.x);
	int startY = (dirtyTop >= viewport.y) ? (dirtyTop)
		    : (viewport.y);
	int desiredRight = dirtyRight + tool.getWidth();

	int lengthX = (desiredRight <= viewport.x + viewport.width)
	    ? (desiredRight - startX)
	    : (viewport.x + viewport.width - startX);

	int desiredBottom = dirtyBottom + tool.getHeight();
	int lengthY = (desiredBottom >= height) ? (height - startY) :
		 (desiredBottom < viewport.y + viewport.height) ?
		 (desiredBottom - startY) :
		 (viewport.y + viewport.height - startY);

	if (lengthX > 0 && lengthY > 0) {
	final PixelBuffer buffer =
	    layers.flattenRegion(startX, startY,
		lengthX,
		lengthY);

	    // With a selection, the outline is written into the flattened copy, so the marching ants
	    // survive the repaint.
	    if (!selection.getBounds().isEmpty())
		paintSelectionGrid(null, buffer,
		    new Rectangle(startX, startY,
			lengthX,
			lengthY), 2, zoom, 0, 0);
  
	    // The flattened buffer is read with the canvas width as row stride, starting at the index
	    // of (startX, startY).
	    Image bufferImage = hostComponent.createImage(
		    new MemoryImageSource(lengthX, lengthY, colorModel,
		    buffer.pixels, width * startY + startX, width));

	    if (g != null) {
	    // On a 1.1 runtime the region is scaled into a temporary image that is then drawn;
	    // otherwise a second image from the same pixels is drawn scaled by zoom.
	    if (oldJvm) { // Use temporary buffer
		Image readBack =
		    hostComponent.createImage(
		    lengthX * zoom, lengthY * zoom);
		Graphics warp = readBack.getGraphics();
		warp.drawImage(bufferImage, 0, 0, null);

		warp.drawImage(bufferImage,
		    0, 0, lengthX * zoom, lengthY * zoom,
		    0, 0, lengthX, lengthY, null);

		g.drawImage(readBack,
		    canvasBounds.x + (startX - viewport.x) * zoom,
		    canvasBounds.y + (startY - viewport.y) * zoom, 
		    lengthX * zoom, lengthY * zoom, null);

		warp.dispose();
		readBack.flush();
		System.gc();
	    } else {
		g.drawImage(hostComponent.createImage(
		    new MemoryImageSource(lengthX, lengthY, colorModel,
		    buffer.pixels, width * startY + startX, width)),
		    canvasBounds.x + (startX - viewport.x) * zoom,
		    canvasBounds.y + (startY - viewport.y) * zoom, 
		    lengthX * zoom, lengthY * zoom, null);
	    }
	    }

	    bufferImage.flush();
	}
    }
}
