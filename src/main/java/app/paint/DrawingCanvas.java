/*
 * Runs a whole paint editor inside one AWT canvas. init reads the applet parameters, builds the
 * panels, the picture holder canvasHolder and the script recorder sessionState, then lays them
 * out; updateLayout works out viewRect, the screen area showing the picture, and srcRect, the
 * picture area shown, from the applet size and zoomFactor. Mouse and key events enter through the
 * process methods, which route presses, drags and releases to mouseDown, dragPoint and
 * releaseDraw; these dispatch on pendingCommand and the selected tool, draw through canvasHolder,
 * record each action into sessionState and count statistics. The layers are flattened into
 * offscreen and drawn scaled onto the canvas, while tinyImage holds previews during a shape drag.
 * The submit path encodes the picture as PNG or JPEG and posts it with the statistics to cgiUrl,
 * and PollThread steps script playback through stepPlayback.
 */
package app.paint;

import java.awt.AWTEvent;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

public class DrawingCanvas extends Canvas {
    String mode = "default";

    /**
     * Points to the host applet; init also stores the same host in appletHost, and finalize sets
     * this field to null.
     */
    DrawingApplet applet;
    /**
     * Picture size in pixels. init takes it from the w and h arguments unless the picw and pich
     * parameters override them; resizePicture changes it, and srcRect is kept inside these bounds.
     */
    int picWidth, picHeight;

    /**
     * Records every drawing action as a script and plays scripts back. Its mode is 0, 1 or 2 from
     * the anime parameter; in mode 2 the palette, top-row buttons and about panel are not built
     * and editing input is ignored. Editing is handled only while getState() is below 1, and
     * PollThread steps playback when the state is 1 or 3.
     */
    ScriptRecorder sessionState;

    /**
     * Flattened picture image. syncImage fills it with the whole picture, rebuildImage with only
     * the srcRect part placed at 0,0; paintPicture(1), redrawAll and scrollView need the first
     * form, flushCanvas and drawTiny the second.
     */
    Image offscreen;
    /**
     * Scratch image for drag previews: drawTiny copies the picture into it, the preview shape is
     * drawn on top through tinyGraphics, and flushTinyCopy puts the result on screen. It starts 1
     * by 1 and rebuildImage resizes it to the zoomed srcRect.
     */
    Image tinyImage;
    /**
     * Icon sheet handed to every SpriteGrid and to canvasHolder; each grid picks its cells through
     * its own base index.
     */
    Image iconImage;
    /**
     * Null until the first paint, which is how paint knows the buffers still have to be created;
     * resizePicture recreates the buffers only once this is set.
     */
    Graphics offscreenGraphics = null;
    Graphics tinyGraphics = null;

    /**
     * Holds the layers, selection, history, current tool and the slider and mask panels; nearly
     * all drawing goes through it.
     */
    PixelCanvas canvasHolder;
    /**
     * Scroll bars beside the view; updateLayout decides which are visible and scrollView moves
     * srcRect through them.
     */
    ScrollBarPair rulers;
    ColorPicker colorBox;
    SwatchGrid palette;
    /**
     * Icon button grids, each with its own base into iconImage; all of them except toolBar and
     * brushBar exist only outside animation mode 2.
     */
    SpriteGrid toolBar, brushBar, zoomButtons, undoButtons, saveButtons,
            pngButtons, jpegButtons, jpgPngButtons;
    ImageDialogs dialogs;
    AboutPanel aboutPanel;
    /**
     * Collapse toggle for the right-hand column; while collapsed the colour box, tool grid and
     * brush grid take no presses and updateLayout gives toolWidth back to the picture.
     */
    SliderBar sliderBar;
    /**
     * Playback panel whose buttons 0 to 2 are acted on in releaseHandle and whose button 3 drags a
     * thumb; paintChrome draws it in recorder modes 1 and 2.
     */
    ToolPanel toolPanel;

    /**
     * Width of the right-hand tool column, 200 unless the toolwidth parameter sets it;
     * updateLayout subtracts it from the picture's space while the column is expanded.
     */
    int toolWidth = 200;
    /**
     * Panel colours from setupColors; backColor fills the area around the picture in paint.
     */
    Color baseColor, brightColor, darkColor, backColor;

    /**
     * RIGHT_MARGIN reserves room for a scroll bar: updateLayout keeps it off the width only while
     * a vertical bar is shown and off the height only while a horizontal bar is shown.
     */
    static int RIGHT_MARGIN = 20;
    /**
     * GAP and BOTTOM_MARGIN are taken off the height available to the picture; GAP also pushes the
     * picture down when a vertical scroll bar is needed.
     */
    static int GAP = 10;
    static int BOTTOM_MARGIN = 20;

    /**
     * STAT_COUNT is the number of tool cells (TOOL_0 to TOOL_17) and the size of toolCounts.
     * BRUSH_COUNT is the number of brushes and the size of brushCounts and toolEnabled.
     */
    static int
        TOP_BAR_H = 35, SIDE_W = 50, ROW_H = 50, ABOUT_W = 468,
        TITLE_PAD = 10,
        STAT_COUNT = 18, BRUSH_COUNT = 11;

    /**
     * Base indexes passed with the icon image to each SpriteGrid. Each is the previous base plus
     * that grid's cell count: 0 + 18 tools = 18, 18 + 11 brushes = 29, 29 + 2 zoom = 31, 31 + 1 =
     * 32, 32 + 2 undo = 34, 34 + 1 save = 35, then FORMAT_BASE to FORMAT_BASE + 2.
     */
    static int
        TOOL_BOX_BASE = 0, BRUSH_BASE = 18, ZOOM_BASE = 29,
        CANVAS_BASE = 31, UNDO_BASE = 32, SAVE_BASE = 34, FORMAT_BASE = 35;

    /**
     * Tool indexes as toolBar.getSelected() returns them and as toolCounts is indexed.
     * processKeyEvent binds the i-th character of its tool key string to TOOL_i.
     */
    static final int TOOL_0 = 0;
    static final int TOOL_1 = 1;
    static final int TOOL_2 = 2;
    static final int TOOL_3 = 3;
    static final int TOOL_4 = 4;
    static final int TOOL_5 = 5;
    static final int TOOL_6 = 6;
    static final int TOOL_7 = 7;
    static final int TOOL_8 = 8;
    static final int TOOL_9 = 9;
    static final int TOOL_10 = 10;
    static final int TOOL_11 = 11;
    static final int TOOL_12 = 12;
    static final int TOOL_13 = 13;
    static final int TOOL_14 = 14;
    static final int TOOL_15 = 15;
    static final int TOOL_16 = 16;
    static final int TOOL_17 = 17;
    /**
     * Outer margin of the layout; updateLayout takes it from both sides of the width and of the
     * height.
     */
    int margin = 15;

    /**
     * Sent in the upload body after the statistics fields, each behind its own string header;
     * empty when the passwd or passwd2 parameter is absent.
     */
    String passwordOne, passwordTwo;
    /**
     * Passed to canvasHolder when it is built; 10 and 5 unless the undo and mask parameters
     * override them.
     */
    int undoLimit, maskLimit;

    // command handling
    int pendingCommand;
    /**
     * True while the space key is down; a primary press on the picture then starts scrolling
     * instead of drawing.
     */
    boolean spaceHeld = false;
    // button code pressed on the animation panel (12000 + index), 0 if none
    int pendingTool;
    /**
     * Alt state captured when a marquee or lasso press starts a new outline, read again at release
     * to choose the mark value.
     */
    boolean removeMode;

    // layout
    int prevLayout, layoutMode;
    /**
     * Each picture pixel is drawn zoomFactor by zoomFactor screen pixels. adjustZoom keeps it
     * within 1 to 30; setZoomLevel receives 1 to 19 from the number keys.
     */
    int zoomFactor;
    /**
     * viewRect is the screen rectangle for the picture, srcRect the picture rectangle it shows.
     * updateLayout keeps srcRect.width at viewRect.width / zoomFactor, so at zoom 3 a 451 pixel
     * wide view shows 150 picture pixels.
     */
    Rectangle viewRect, srcRect;
    /**
     * Applet or popup frame size at the last updateLayout; paint and redrawAll fill the background
     * to it.
     */
    Dimension appSize;
    int appWidth, appHeight;
    /**
     * 1 unless the animesimple parameter is 1 in mode 2; paint draws the black frame around the
     * picture only while it is 1.
     */
    int animeSimple;

    // checkboxes
    boolean[] toolEnabled;
    /**
     * Feature switches set by readToolFlags. When maskEnabled or layerEnabled is false the
     * matching panel is neither laid out nor hit tested, and layerEnabled also reserves two SIDE_W
     * columns left of the picture.
     */
    boolean maskEnabled, layerEnabled, alphaEnabled;
    /**
     * The three format flags decide which save buttons are painted and hit tested.
     */
    boolean pngEnabled, jpegEnabled, jpgPngEnabled, paintModeEnabled;
    /**
     * Set when the anime parameter is 1 or 2; passed to canvasHolder.
     */
    boolean animeEnabled;

    // stats
    int undoCount, redoCount, clearCount, actionCount, maxLayers;
    /**
     * toolCounts has STAT_COUNT entries indexed by tool, brushCounts BRUSH_COUNT entries indexed
     * by brush; both are uploaded by submitPicture and shown in the about dialog.
     */
    int[] toolCounts, brushCounts;
    /**
     * Milliseconds. Elapsed time is nowTime minus startTime, where nowTime adds elapsedOffset, the
     * time already spent that loadAnimation reads from a mode 1 script.
     */
    long startTime, nowTime, elapsedOffset;

    // submit
    int catalog, catalogWidth, catalogHeight, sampling, quality;
    /**
     * Frame name for showing targetUrl after a successful upload; null shows it in the current
     * page.
     */
    String targetFrame;
    /**
     * cgiUrl receives the upload; targetUrl is opened once the upload succeeds, and while it is
     * null nothing is opened. A malformed parameter leaves either one unset.
     */
    URL cgiUrl, targetUrl;
    /**
     * How far submitPicture got, from 0 to 5.
     */
    int submitState;
    /**
     * Name from the readpic parameter, also the first field of the upload; null when the parameter
     * is absent.
     */
    String picName;
    /**
     * True on runtimes whose java.version starts with 1.1. The drawing methods then scale the
     * picture into a temporary image first, draw that image at its own size, and request a garbage
     * collection.
     */
    boolean useOffscreenCopy;

    // poller
    PollThread worker = null;

    /**
     * Set to the same host as applet in init.
     */
    DrawingApplet appletHost;
    /**
     * Canvas graphics fetched once on the first paint and kept; strokes, outlines and text are
     * drawn straight through it, and finalize disposes it.
     */
    public Graphics appGraphics = null;

    /**
     * Turns on key, mouse and mouse motion events so the process methods below receive them
     * without any listener being registered.
     */
    public DrawingCanvas() {
        enableEvents(AWTEvent.KEY_EVENT_MASK | AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
    }

    /**
     * Stops playback polling. worker is cleared before the interrupt, so PollThread's loop test
     * fails once the interrupt wakes it from its sleep; the recorder is stopped as well. Does
     * nothing while no thread is running.
     */
    public void stopThread() {
        if (worker != null) {
            Thread moribund = worker;
            worker = null;
            moribund.interrupt();
            sessionState.stop();
        }
    }

    /**
     * Starts a fresh PollThread after finishing and preparing the recorder, so stepping begins on
     * a prepared script. Priority 1 equals Thread.MIN_PRIORITY.
     */
    public void startThread() {
        sessionState.finishScript();
        sessionState.prepare();
        worker = new PollThread(this);
        worker.setPriority(1);
        worker.start();
    }

    /**
     * Runs one playback step for PollThread. It draws the progress panel and plays commands; when
     * playCommands returns 1 or the state read before the step was 3, it stops the thread and
     * redraws progress, and for state 3 it then reloads the script and starts over. Synchronized
     * like paint, so a step and a repaint never run at once.
     */
    public synchronized void stepPlayback() {
        toolPanel.drawProgress(getGraphics(), sessionState.playCount,
                sessionState.savedCount, sessionState.writePos,
                sessionState.state, sessionState.state, sessionState.commandName);
        int state = sessionState.getState();
        if (sessionState.playCommands() == 1 || state == 3) {
            stopThread();
            toolPanel.drawProgress(getGraphics(), sessionState.playCount,
                    sessionState.savedCount, sessionState.writePos,
                    sessionState.state, sessionState.state, sessionState.commandName);
            if (state == 3) {
                sessionState.reload();
                startThread();
                sessionState.play();
            }
        }
    }

    /**
     * Sets the editor up once from the applet parameters and the icon sheet. Order matters: flags
     * and colours come before the panels that take them, sliderBar and rulers before the first
     * updateLayout, viewRect before canvasHolder, and canvasHolder before the script and picture
     * are loaded into its layers. A numeric parameter that is not a number makes Integer.parseInt
     * throw out of init.
     */
    public void init(Image icons, int w, int h, DrawingApplet host) {
        appletHost = host;
        // Only a version string beginning with 1.1 matches: 1.1.8 does, while 1.4.2 and 17 do not.
        useOffscreenCopy = System.getProperty("java.version").startsWith("1.1");
        applet = host;
        picName = "";

        // Start of the session clock that submitPicture and the about dialog use for elapsed time.
        Date today = new Date();
        startTime = today.getTime();
        elapsedOffset = 0;

        // Resolved against the page's document base, so a relative cgi value works.
        try {
            cgiUrl = new URL(host.getDocumentBase(), host.getParameter("cgi"));
        } catch (MalformedURLException e) {
        }

        targetUrl = null;
        try {
            targetUrl = new URL(host.getDocumentBase(), host.getParameter("url"));
        } catch (MalformedURLException e) {
        }

        String targetParam = applet.getParameter("target");
        targetFrame = null;
        if (targetParam != null) targetFrame = targetParam;

        // catalog 0 means no catalog image in the upload; any other value adds one of catalogWidth
        // by catalogHeight.
        catalog = 0; catalogWidth = 0; catalogHeight = 0;

        String catalogParam = applet.getParameter("catalog");
        if (catalogParam != null) catalog = Integer.parseInt(catalogParam);
        String catWParam = applet.getParameter("catalogwidth");
        if (catWParam != null) catalogWidth = Integer.parseInt(catWParam);
        String catHParam = applet.getParameter("catalogheight");
        if (catHParam != null) catalogHeight = Integer.parseInt(catHParam);

        String toolWParam = applet.getParameter("toolwidth");
        if (toolWParam != null) toolWidth = Integer.parseInt(toolWParam);

        // picw and pich replace the size passed in.
        String picWParam = applet.getParameter("picw");
        if (picWParam != null) w = Integer.parseInt(picWParam);
        String picHParam = applet.getParameter("pich");
        if (picHParam != null) h = Integer.parseInt(picHParam);

        picWidth = w;
        picHeight = h;

        undoLimit = 10;
        String undoParam = applet.getParameter("undo");
        if (undoParam != null) undoLimit = Integer.parseInt(undoParam);

        maskLimit = 5;
        String maskParam = applet.getParameter("mask");
        if (maskParam != null) maskLimit = Integer.parseInt(maskParam);

        undoCount = 0; redoCount = 0; clearCount = 0; actionCount = 0; maxLayers = 1;
        // Sized by the same constants submitPicture loops over, so the uploaded field count
        // matches the arrays.
        toolCounts = new int[STAT_COUNT]; brushCounts = new int[BRUSH_COUNT];

        for (int i = 0; i < STAT_COUNT; i++) toolCounts[i] = 0;
        for (int i = 0; i < BRUSH_COUNT; i++) brushCounts[i] = 0;

        applet = host;
        zoomFactor = 1;
        // Allocated before readToolFlags, which writes one entry per brush.
        toolEnabled = new boolean[BRUSH_COUNT];

        // Flags and colours first: the panels below take the feature flags and colours as
        // constructor arguments.
        readToolFlags();
        setupColors();

        iconImage = icons;
        layoutMode = 0;

        // sampling becomes 1 only for the exact value 1.
        sampling = 0;
        String sampParam = applet.getParameter("sampling");
        if (sampParam != null && sampParam.equals("1")) sampling = 1;

        // Built before the anime parameter is read, since mode and state are set on it directly.
        sessionState = new ScriptRecorder(this);

        // anime 1 or 2 selects recorder mode 1 or 2 and turns animation on; any other value, or
        // none, leaves mode 0.
        String animeParam = applet.getParameter("anime");
        sessionState.mode = 0;
        sessionState.state = 0;
        animeEnabled = false;
        if (animeParam != null) {
            if (animeParam.equals("1")) {
                sessionState.mode = 1;
                sessionState.state = 0;
                animeEnabled = true;
            } else if (animeParam.equals("2")) {
                sessionState.mode = 2;
                sessionState.state = 0;
                animeEnabled = true;
            }
        }

        String animeSimpleParam = applet.getParameter("animesimple");
        animeSimple = 1;
        if (animeSimpleParam != null && animeSimpleParam.equals("1") && sessionState.mode == 2)
            animeSimple = 0;

        // viewRect and srcRect must exist before updateLayout writes them; srcRect starts at the
        // picture's top left.
        viewRect = new Rectangle();
        srcRect = new Rectangle();
        srcRect.x = 0; srcRect.y = 0;

        // Created before updateLayout because the layout asks sliderBar whether the column is
        // collapsed; its height works out to 35 + 50 - 75 = 10.
        sliderBar = new SliderBar(applet, toolWidth, TOP_BAR_H + ROW_H - 75, baseColor, brightColor, darkColor);
        rulers = new ScrollBarPair(baseColor, brightColor, darkColor);

        // First layout, before canvasHolder exists, gives viewRect.x and viewRect.y for its
        // constructor.
        updateLayout();

        // Tool grid with STAT_COUNT cells from base TOOL_BOX_BASE; the brush grid below also
        // receives toolEnabled.
        toolBar = new SpriteGrid(applet, toolWidth, 104, 30, STAT_COUNT, 14, 12, 1,
                TOOL_BOX_BASE, baseColor, brightColor, darkColor, iconImage, null, "TOOL BOX");

        brushBar = new SpriteGrid(applet, toolWidth, 73, 30, BRUSH_COUNT, 14, 12, 1,
                BRUSH_BASE, baseColor, brightColor, darkColor, iconImage, toolEnabled, "PAINT BRUSH");

        // layout(0, 0) and renderBuffer prepare the colour box before layoutTools moves it into
        // place.
        colorBox = new ColorPicker(applet, toolWidth, 185, baseColor, brightColor,
                darkColor, alphaEnabled, paintModeEnabled);
        colorBox.layout(0, 0);
        colorBox.renderBuffer();

        // Palette, top-row buttons and the about panel are built only outside mode 2; code that
        // uses them either checks mode != 2 or runs only from input that mode 2 does not handle.
        if (sessionState.mode != 2) {
            // The palette takes 70% of toolWidth and layoutTools puts it 30% in from the column's
            // left edge, so with width 200 it is 140 wide starting 60 pixels in.
            palette = new SwatchGrid(applet, toolWidth * 7 / 10, 75, 15,
                    baseColor, brightColor, darkColor);

            zoomButtons = new SpriteGrid(applet, 80, TOP_BAR_H, 30, 2, 14, 6, 1, ZOOM_BASE,
                    baseColor, brightColor, darkColor, iconImage, null, null);
            undoButtons = new SpriteGrid(applet, 80, TOP_BAR_H, 30, 2, 14, 6, 1, UNDO_BASE,
                    baseColor, brightColor, darkColor, iconImage, null, null);
            saveButtons = new SpriteGrid(applet, 40, TOP_BAR_H, 30, 1, 10, 6, 1, SAVE_BASE,
                    baseColor, brightColor, darkColor, iconImage, null, null);
            // Format buttons use the three cells from FORMAT_BASE: +0 JPEG, +1 PNG, +2 the
            // either-format button.
            jpgPngButtons = new SpriteGrid(applet, 40, TOP_BAR_H, 30, 1, 10, 6, 1, FORMAT_BASE + 2,
                    baseColor, brightColor, darkColor, iconImage, null, null);
            pngButtons = new SpriteGrid(applet, 40, TOP_BAR_H, 30, 1, 10, 6, 1, FORMAT_BASE + 1,
                    baseColor, brightColor, darkColor, iconImage, null, null);
            jpegButtons = new SpriteGrid(applet, 40, TOP_BAR_H, 30, 1, 10, 6, 1, FORMAT_BASE,
                    baseColor, brightColor, darkColor, iconImage, null, null);

            aboutPanel = new AboutPanel(applet, ABOUT_W, ROW_H, baseColor, brightColor, darkColor);
        }

        // Needs viewRect from the layout above and every feature flag; the picture starts at w by
        // h.
        canvasHolder = new PixelCanvas(w, h, viewRect.x, viewRect.y, applet, this,
                SIDE_W, SIDE_W, CANVAS_BASE, baseColor, brightColor, darkColor,
                backColor, toolWidth, iconImage, maskEnabled, layerEnabled, alphaEnabled,
                paintModeEnabled, animeEnabled, undoLimit, maskLimit);

        // In mode 2 the playback panel spans the picture width plus 2 pixels.
        if (sessionState.mode == 2) toolPanel = new ToolPanel(applet, picWidth + 2, TOP_BAR_H, baseColor, brightColor, darkColor);
        else toolPanel = new ToolPanel(applet, 148, TOP_BAR_H, baseColor, brightColor, darkColor);

        canvasHolder.tool.setApplet(applet);

        // Positions every panel now that all of them exist.
        layoutTools();

        // Parameters q50 to q100 in steps of 10 each enable one quality choice, and a value of 0
        // disables it; for i = 2 the parameter name is q70.
        boolean[] qualityFlags = new boolean[6];
        int defaultQuality = 80;

        for (int i = 0; i < 6; i++) {
            qualityFlags[i] = true;
            String pname = "q".concat(String.valueOf(String.valueOf(50 + i * 10)));
            String pval = applet.getParameter(pname);
            if (pval != null && Integer.parseInt(pval) == 0) qualityFlags[i] = false;
        }

        // Starting JPEG quality, 80 unless qnow sets it; also handed to the dialogs as their
        // default.
        String qualityParam = applet.getParameter("qnow");
        if (qualityParam != null) defaultQuality = Integer.parseInt(qualityParam);
        quality = defaultQuality;

        passwordOne = "";
        String passParam = applet.getParameter("passwd");
        if (passParam != null) passwordOne = passParam;

        passwordTwo = "";
        String pass2Param = applet.getParameter("passwd2");
        if (pass2Param != null) passwordTwo = pass2Param;

        // A script is loaded only when layers, alpha and paint mode are all enabled.
        if (layerEnabled && alphaEnabled && paintModeEnabled) loadAnimation();

        // The picture loads after any script, into the current layer; either one can resize the
        // picture.
        loadPicture();

        dialogs = new ImageDialogs();
        dialogs.setup(this, qualityFlags, defaultQuality);

        canvasHolder.getSlider().refresh();

        // Keyboard focus cells start on the first tool and brush.
        toolBar.focus(0); brushBar.focus(0);

        // Initial highlight: tool 0 and brush 0 selected, every other grid and the palette at -1,
        // meaning none.
        if (sessionState.mode != 2) {
            setupPalette();
            palette.setHighlight(-1);
            toolBar.setSelected(0); brushBar.setSelected(0);
            zoomButtons.setSelected(-1); undoButtons.setSelected(-1); saveButtons.setSelected(-1);
            jpgPngButtons.setSelected(-1); pngButtons.setSelected(-1); jpegButtons.setSelected(-1);
            aboutPanel.reset();
            sliderBar.reset();
        }

        toolPanel.setPressed(-1);

        if (maskEnabled) canvasHolder.getMaskPanel().refresh();
        if (layerEnabled) canvasHolder.getLayers().updateButtons();

        // The brush starts at the slider's width and height with angle 0.
        canvasHolder.getTool().setBrush(
                canvasHolder.getSlider().getBrushWidth(),
                canvasHolder.getSlider().getBrushHeight(),
                0
        );

        enableEvents(
                AWTEvent.KEY_EVENT_MASK
                        | AWTEvent.MOUSE_EVENT_MASK
                        | AWTEvent.MOUSE_MOTION_EVENT_MASK
        );

        // setZoom with the current factor centres srcRect and syncs canvasHolder and the scroll
        // bars before the first repaint.
        setZoom(zoomFactor);
        repaint();
    }

    /**
     * Makes the white full-size offscreen image and the 1 by 1 tinyImage. createImage(int, int)
     * returns null while the canvas is not displayable, so paint calls this on its first run
     * rather than init.
     */
    public void createBuffers() {
        offscreen = createImage(picWidth, picHeight);
        offscreenGraphics = offscreen.getGraphics();
        offscreenGraphics.setColor(Color.white);
        offscreenGraphics.fillRect(0, 0, picWidth, picHeight);

        tinyImage = createImage(1, 1);
        tinyGraphics = tinyImage.getGraphics();
    }

    /**
     * Loads a recorded script when the readanm parameter ends in oeb. The file is fetched relative
     * to the document base; if that throws an IOException, the same path is tried as a class
     * resource. A script with content sets playback step 1, resizes the picture to the script's
     * size when both sides are positive, and in mode 1 restores the elapsed time it carries.
     */
    public void loadAnimation() {
        String animePath = applet.getParameter("readanmpath");

        String animeParam = applet.getParameter("readanm");
        if (animePath == null) animePath = "";
        if (animeParam != null && animeParam.endsWith("oeb")) {
            PackReader decoder = new PackReader();
            InputStream fileStream;

            try {
                fileStream = new URL(applet.getDocumentBase(), String.valueOf(String.valueOf(animePath)).concat(String.valueOf(String.valueOf(animeParam)))).openConnection().getInputStream();
            }
            catch (IOException e) {
                fileStream = (getClass()).getResourceAsStream(String.valueOf(String.valueOf(animePath)).concat(String.valueOf(String.valueOf(animeParam))));
            }

            try {
                sessionState.loadScript(decoder.readArchive(fileStream));
                fileStream.close();
            }
            catch (IOException e) {}

            // writePos above 0 means the script holds data.
            if (sessionState.writePos > 0)
            {
                sessionState.setStep(1);
                int animeWidth = decoder.pictureWidth;
                int animeHeight = decoder.pictureHeight;

                if (animeWidth > 0 && animeHeight > 0) resizePicture(animeWidth, animeHeight);
                // Minutes and seconds become milliseconds: 3 minutes 20 seconds gives 200000,
                // added to every later elapsed-time reading.
                if (sessionState.mode == 1)
                    this.elapsedOffset = decoder.elapsedMinutes * 60000 + decoder.elapsedSeconds * 1000;
            }
        }
    }

    /**
     * Loads the readpic picture into the current layer and the index map. Names ending in jpg or
     * JPG load through the applet's image loader; names ending in png or PNG are decoded here and
     * accepted only as non-interlaced 8-bit truecolour, PNG colour type 2; any other name loads
     * nothing. Both paths resize the picture to the image first.
     */
    public void loadPicture()
    {
        String picPath = applet.getParameter("readpicpath");
        if (picPath == null) picPath = "";

        if (applet.getParameter("readfilepath") == null) {
            String filePath = "";
        }

        int hasPic = 0;
        picName = applet.getParameter("readpic");
        // hasPic is 1 exactly when the parameter is present.
        if (picName != null) hasPic = 1;

        if (hasPic != 0)
        {
            InputStream fileStream;
            if (!picName.endsWith("jpg") && !picName.endsWith("JPG"))
            {
                if (picName.endsWith("png") || picName.endsWith("PNG"))
                {
                    PngDecoder decoder = new PngDecoder();
                    int[] argb = null;

                    try {
                        // Fetched from the document base, with the class resource path as
                        // fallback, as in loadAnimation.
                        fileStream = (new URL(applet.getDocumentBase(), String.valueOf(String.valueOf(picPath)).concat(String.valueOf(String.valueOf(picName)))).openConnection()).getInputStream();
                    }
                    catch (IOException e) {
                        fileStream = (getClass()).getResourceAsStream(String.valueOf(String.valueOf(picPath)).concat(String.valueOf(String.valueOf(picName))));
                    }

                    try {
                        argb = decoder.decode(fileStream);
                        fileStream.close();
                    }
                    catch (IOException e) {}

                    // Any other PNG layout leaves the picture unchanged.
                    if (argb != null
                            && decoder.interlace == 0
                            && decoder.bitDepth == 8
                            && decoder.colorType == 2)
                    {
                        resizePicture(decoder.width, decoder.height);

                        // argb is row-major, so pixel (k, j) is at j * width + k; in a 10 pixel
                        // wide image (3, 2) is index 23.
                        for (int j = 0; j < decoder.height; j++) {
                            for (int k = 0; k < decoder.width; k++) {
                                canvasHolder.getLayers().currentBuffer().setArgb(k, j, argb[j * decoder.width + k]);
                                canvasHolder.indexMap.setArgb(k, j, argb[j * decoder.width + k]);
                            }
                        }
                    }
                }
            }
            else
            {
                // Waits until the image has loaded or failed so its size is known below; an
                // interrupt only ends the wait early.
                MediaTracker tracker = new MediaTracker(this);
                int iconW = 0;
                int iconH = 0;
                Image loadedImage = applet.getImage(applet.getDocumentBase(), String.valueOf(String.valueOf(picPath)).concat(String.valueOf(String.valueOf(picName))));
                tracker.addImage(loadedImage, 0);

                try { tracker.waitForAll(); tracker.isErrorAny(); }
                catch (InterruptedException e) {}

                if (loadedImage != null)
                {
                    // getWidth and getHeight give -1 while the size is unknown, hence the positive
                    // check before resizing.
                    int imgW = loadedImage.getWidth(null);
                    int imgH = loadedImage.getHeight(null);

                    if (imgW > 0 && imgH > 0) resizePicture(imgW, imgH);

                    // The grabber writes straight into the current layer's pixel array with scan
                    // width imgW, so (k, j) lands at j * imgW + k.
                    PixelGrabber grabber = new PixelGrabber(loadedImage, 0, 0, imgW, imgH, canvasHolder.getLayers().currentBuffer().pixels, 0, imgW);
                    try { grabber.grabPixels(); } catch (InterruptedException e) {}

                    // The index map then gets a copy of every grabbed pixel.
                    for (int j = 0; j < imgH; j++) {
                        for (int k = 0; k < imgW; k++)
                            canvasHolder.indexMap.setArgb(k, j, canvasHolder.getLayers().currentBuffer().getArgb(k, j));
                    }
                }
            }
        }
    }

    /**
     * Fills 32 default swatches, then lets parameters pallet0, pallet1 and so on replace any
     * swatch below palette.count. A value is six hex digits of RGB and alpha is always 255; FF8000
     * gives red 255, green 128, blue 0.
     */
    public void setupPalette()
    {
        palette.setSwatch(0, 0, 0, 0, 255);
        palette.setSwatch(16, 64, 64, 64, 255);
        palette.setSwatch(24, 128, 128, 128, 255);
        palette.setSwatch(8, 255, 255, 255, 255);
        palette.setSwatch(1, 128, 0, 0, 255);
        palette.setSwatch(9, 112, 45, 7, 255);
        palette.setSwatch(17, 165, 42, 42, 255);
        palette.setSwatch(25, 169, 131, 79, 255);
        palette.setSwatch(6, 0, 0, 255, 255);
        palette.setSwatch(30, 128, 128, 255, 255);
        palette.setSwatch(14, 0, 178, 235, 255);
        palette.setSwatch(22, 0, 255, 255, 255);
        palette.setSwatch(2, 255, 0, 0, 255);
        palette.setSwatch(18, 244, 160, 189, 255);
        palette.setSwatch(26, 250, 150, 150, 255);
        palette.setSwatch(10, 226, 0, 127, 255);
        palette.setSwatch(4, 255, 255, 0, 255);
        palette.setSwatch(20, 255, 165, 0, 255);
        palette.setSwatch(28, 230, 230, 140, 255);
        palette.setSwatch(12, 168, 164, 0, 255);
        palette.setSwatch(5, 0, 128, 0, 255);
        palette.setSwatch(21, 0, 255, 0, 255);
        palette.setSwatch(29, 150, 200, 120, 255);
        palette.setSwatch(13, 0, 159, 98, 255);
        palette.setSwatch(7, 128, 0, 128, 255);
        palette.setSwatch(23, 128, 0, 255, 255);
        palette.setSwatch(31, 190, 150, 190, 255);
        palette.setSwatch(15, 106, 79, 154, 255);
        palette.setSwatch(3, 249, 221, 207, 255);
        palette.setSwatch(19, 249, 205, 138, 255);
        palette.setSwatch(11, 243, 158, 119, 255);
        palette.setSwatch(27, 246, 181, 128, 255);

        // A missing parameter keeps the default swatch.
        for (int idx = 0; idx < palette.count; idx++)
        {
            String pName = "pallet".concat(String.valueOf(String.valueOf(idx)));
            String pVal = applet.getParameter(pName);
            if (pVal != null) palette.setSwatch(idx, Integer.parseInt(pVal, 16) >> 16 & 0xFF,
                    Integer.parseInt(pVal, 16) >> 8 & 0xFF,
                    Integer.parseInt(pVal, 16) & 0xFF, 255);
        }
    }

    /**
     * Sets the four panel colours, each replaceable by a hex RGB parameter. new Color(int) uses
     * only the low 24 bits and makes the colour opaque, so 808080 gives mid grey.
     */
    public void setupColors()
    {
        baseColor   = new Color(210, 210, 210);
        brightColor = new Color(250, 250, 250);
        darkColor   = new Color(80, 80, 80);
        backColor   = new Color(128, 128, 128);

        String baseP = applet.getParameter("baseC");
        if (baseP != null) baseColor = new Color(Integer.parseInt(baseP, 16));

        String brightP = applet.getParameter("brightC");
        if (brightP != null) brightColor = new Color(Integer.parseInt(brightP, 16));

        String darkP = applet.getParameter("darkC");
        if (darkP != null) darkColor = new Color(Integer.parseInt(darkP, 16));

        String backP = applet.getParameter("backC");
        if (backP != null) backColor = new Color(Integer.parseInt(backP, 16));
    }

    /**
     * Turns every feature on, then lets parameters switch them off: tool0 to tool10 for single
     * brushes and named parameters for the rest, each only when its value parses to 0. tooltype
     * set to simple runs last and turns off alpha, paint mode, JPEG, the either-format button and
     * brushes 1, 2, 4, 5, 9 and 10, whatever the earlier parameters said.
     */
    public void readToolFlags()
    {
        maskEnabled = true;
        layerEnabled = true;
        alphaEnabled = true;
        pngEnabled = true;
        jpegEnabled = true;
        paintModeEnabled = true;
        jpgPngEnabled = true;

        for (int i = 0; i < BRUSH_COUNT; i++) {
            toolEnabled[i] = true;
            String p = "tool".concat(String.valueOf(String.valueOf(i)));
            String val = applet.getParameter(p);
            if (val != null && Integer.parseInt(val) == 0) toolEnabled[i] = false;
        }

        String paramVal = applet.getParameter("toolpaintmode");
        if (paramVal != null && Integer.parseInt(paramVal) == 0)
            paintModeEnabled = false;

        paramVal = applet.getParameter("toolmask");
        if (paramVal != null && Integer.parseInt(paramVal) == 0)
            maskEnabled = false;

        paramVal = applet.getParameter("toollayer");
        if (paramVal != null && Integer.parseInt(paramVal) == 0)
            layerEnabled = false;

        paramVal = applet.getParameter("toolalpha");
        if (paramVal != null && Integer.parseInt(paramVal) == 0)
            alphaEnabled = false;

        paramVal = applet.getParameter("tooljpgpng");
        if (paramVal != null && Integer.parseInt(paramVal) == 0)
            jpgPngEnabled = false;

        paramVal = applet.getParameter("toolpng");
        if (paramVal != null && Integer.parseInt(paramVal) == 0)
            pngEnabled = false;

        paramVal = applet.getParameter("tooljpg");
        if (paramVal != null && Integer.parseInt(paramVal) == 0)
            jpegEnabled = false;

        paramVal = applet.getParameter("tooltype");
        if (paramVal != null && paramVal.equals("simple"))
        {
            alphaEnabled = false;
            paintModeEnabled = false;
            jpegEnabled = false;
            jpgPngEnabled = false;
            toolEnabled[1] = false;
            toolEnabled[2] = false;
            toolEnabled[4] = false;
            toolEnabled[5] = false;
            toolEnabled[9] = false;
            toolEnabled[10] = false;
        }
    }

    // direction 0 undoes, anything else redoes
    public void undoRedo(int direction, Graphics g)
    {
        // When navigate returns null nothing changes.
        Edit rec = canvasHolder.getHistory().navigate(direction);

        if (rec != null)
        {
            // The script follows the history: an undo pops the recorder's last command, a redo
            // calls skipNextCommand.
            if (direction == 0) sessionState.popCommand();
            else sessionState.skipNextCommand();

            // Kind 10 entries restore a selection; every other kind is applied to the layers.
            if (rec.kind != 10)
            {
                canvasHolder.getLayers().applyHistoryEntry(rec, direction);

                // With layers enabled the layer panel is relaid and repainted after the entry is
                // applied; undoCount and redoCount are counted inside this branch.
                if (layerEnabled)
                {
                    if (direction == 0) undoCount++;
                    else redoCount++;
                    canvasHolder.getLayers().layout(5, margin + 39 + ROW_H, appHeight - 10);
                    canvasHolder.getLayers().updateButtons();
                    canvasHolder.getLayers().paint(g);
                    canvasHolder.getLayers().paintToolbar(g);
                }

                // After a layer entry the layers are recomposited, the whole picture rebuilt with
                // paintPicture(0) and the index map synced.
                canvasHolder.getLayers().recomposite();
                paintPicture(0);
                canvasHolder.syncIndexMap();
            }
            else
            {
                // Restores the selection, redraws it and backs it up, then rebuilds the picture.
                canvasHolder.applySelectionEntry(rec, direction);
                canvasHolder.refreshSelection();
                canvasHolder.backupSelection();
                paintPicture(0);
            }
        }
    }

    /**
     * Changes zoom by delta and clamps it to 1 to 30. Only a value that needed no clamping
     * triggers setZoom and a redraw: from 30, +1 gives 31, which is clamped back to 30 with no
     * redraw.
     */
    public void adjustZoom(int delta, Graphics g)
    {
        // The zoom buttons' press highlight is cleared here and repainted at the end.
        zoomButtons.setSelected(-1);
        zoomFactor += delta;

        if (zoomFactor > 30) { zoomFactor = 30; }
        else if (zoomFactor < 1) { zoomFactor = 1; }
        else { setZoom(zoomFactor); refreshView(); }

        zoomButtons.paint(g);
    }

    /**
     * Jumps to an absolute zoom for the number keys, between canvasHolder.beginUpdate and
     * endUpdate. It does not clamp; the keys pass 1 to 19.
     */
    public void setZoomLevel(int level)
    {
        canvasHolder.beginUpdate();
        zoomFactor = level;
        setZoom(zoomFactor);
        refreshView();
        canvasHolder.endUpdate();
    }

    /**
     * Works out viewRect, srcRect, scroll bar visibility and layoutMode. Width is tried first with
     * room for a vertical bar; height then follows from whether a horizontal bar is shown; when no
     * vertical bar is needed, the width is worked out again without that room. layoutMode ends as
     * 0 or 1 for no or a horizontal bar, plus 10 for a vertical bar, and prevLayout keeps the
     * value from before this call.
     */
    public void updateLayout()
    {
        // In popup mode the popup frame is measured instead of the applet.
        if (applet.usePopup) appSize = applet.popupFrame.getSize();
        else appSize = applet.getSize();

        appWidth = appSize.width;
        appHeight = appSize.height;

        // mask is 1 with layers on, reserving 2 * SIDE_W = 100 pixels on the left, where
        // layoutTools places the layer panel.
        int mask = 1;
        if (!layerEnabled) mask = 0;

        prevLayout = layoutMode;

        // Free width: applet width minus the tool column when expanded, the scroll bar allowance,
        // both margins and the layer columns. With width 800, column 200 and layers on, that is
        // 800 - 200 - 20 - 30 - 100 = 450, so a 300 pixel picture at zoom 1 fits.
        if (appWidth
                - (sliderBar.isCollapsed() ? 0 : toolWidth)
                - RIGHT_MARGIN
                - margin * 2
                - SIDE_W * 2 * mask
                > zoomFactor * picWidth)
        {
            viewRect.width = zoomFactor * picWidth;
            // Centres the picture in the free width: for the example above 15 + 100 + (800 - 200 -
            // 300 - 30 - 100 - 20) / 2 = 190.
            viewRect.x = margin + SIDE_W * 2 * mask
                    + (appWidth
                    - (sliderBar.isCollapsed() ? 0 : toolWidth)
                    - viewRect.width
                    - margin * 2
                    - SIDE_W * 2 * mask
                    - RIGHT_MARGIN) / 2;

            layoutMode = 0;
            rulers.setHorizontalVisible(false);
        } else {
            // Too wide: the view takes the whole free width from its left edge and a horizontal
            // scroll bar is shown.
            viewRect.width = appWidth
                    - (sliderBar.isCollapsed() ? 0 : toolWidth)
                    - RIGHT_MARGIN
                    - margin * 2
                    - SIDE_W * 2 * mask;
            viewRect.x = margin + SIDE_W * 2 * mask;
            layoutMode = 1;
            rulers.setHorizontalVisible(true);
        }

        // With a horizontal bar shown, RIGHT_MARGIN is also taken from the height to make room for
        // it.
        if (rulers.horizontalVisible)
        {
            // Free height here is appHeight - 165 (20 + 10 + 20 + 30 + 35 + 50); a taller picture
            // gets a vertical scroll bar and starts GAP below the button row.
            if (appHeight - RIGHT_MARGIN - GAP - BOTTOM_MARGIN - margin * 2 - TOP_BAR_H - ROW_H > zoomFactor * picHeight)
            {
                viewRect.height = zoomFactor * picHeight;
                viewRect.y = TOP_BAR_H + margin + ROW_H
                        + (appHeight - GAP - BOTTOM_MARGIN - margin - ROW_H - viewRect.height - TOP_BAR_H) / 2;
                layoutMode += 0;
                rulers.setVerticalVisible(false);
            } else {
                viewRect.height = appHeight - RIGHT_MARGIN - GAP - BOTTOM_MARGIN - margin * 2 - TOP_BAR_H - ROW_H;
                viewRect.y = TOP_BAR_H + GAP + margin + ROW_H;
                layoutMode += 10;
                rulers.setVerticalVisible(true);
            }
        } else {
            // Without a horizontal bar the free height is appHeight - 145.
            if (appHeight - GAP - BOTTOM_MARGIN - margin * 2 - TOP_BAR_H - ROW_H > zoomFactor * picHeight) {
                viewRect.height = zoomFactor * picHeight;
                viewRect.y = TOP_BAR_H + margin + ROW_H
                        + (appHeight - GAP - BOTTOM_MARGIN - margin - ROW_H - viewRect.height - TOP_BAR_H) / 2;
                layoutMode += 0;
                rulers.setVerticalVisible(false);
            } else {
                viewRect.height = appHeight - GAP - BOTTOM_MARGIN - margin * 2 - TOP_BAR_H - ROW_H;
                viewRect.y = TOP_BAR_H + GAP + margin + ROW_H;
                layoutMode += 10;
                rulers.setVerticalVisible(true);
            }
        }

        // No vertical bar: RIGHT_MARGIN is given back to the width and the horizontal decision is
        // made again, which can drop a horizontal bar that the first test needed only because of
        // that allowance.
        if (!rulers.verticalVisible) {
            if (appWidth - (sliderBar.isCollapsed() ? 0 : toolWidth) - margin * 2 - SIDE_W * 2 * mask > zoomFactor * picWidth) {
                viewRect.width = zoomFactor * picWidth;
                viewRect.x = margin + SIDE_W * 2 * mask
                        + (appWidth - (sliderBar.isCollapsed() ? 0 : toolWidth) - viewRect.width - margin * 2 - SIDE_W * 2 * mask) / 2;
                layoutMode = 0;
                rulers.setHorizontalVisible(false);
            } else {
                viewRect.width = appWidth - (sliderBar.isCollapsed() ? 0 : toolWidth) - margin * 2 - SIDE_W * 2 * mask;
                viewRect.x = margin + SIDE_W * 2 * mask;
                layoutMode = 1;
                rulers.setHorizontalVisible(true);
            }
        }

        // Integer division drops a partial picture pixel; redrawAll fills the leftover screen
        // strip with white.
        srcRect.width = viewRect.width / zoomFactor;
        srcRect.height = viewRect.height / zoomFactor;

        // Keeps srcRect from running past the right and bottom edges after a resize or a zoom.
        if (srcRect.x + srcRect.width > picWidth) srcRect.x = picWidth - srcRect.width;
        if (srcRect.y + srcRect.height > picHeight) srcRect.y = picHeight - srcRect.height;

        // Mode 2 fixes both rectangles to the full picture size with the view at (1, 1), replacing
        // the results above.
        if (sessionState.mode == 2) {
            viewRect.x = 1; viewRect.y = 1;
            viewRect.width = picWidth; viewRect.height = picHeight;
            srcRect.x = 0; srcRect.y = 0;
            srcRect.width = picWidth; srcRect.height = picHeight;
        }
    }

    /**
     * Screen point handed to the dialogs: the canvas's screen position, its parent-relative
     * position when getLocationOnScreen throws (it does while the canvas is not showing), or the
     * popup frame's location in popup mode.
     */
    public Point canvasOrigin()
    {
        Point pt;
        if (!applet.usePopup) {
            try {
                pt = new Point(getLocationOnScreen());
            } catch (Exception err) {
                pt = new Point(getLocation());
            }
        } else {
            pt = new Point((applet.popupFrame.getLocation()));
        }
        return pt;
    }

    /**
     * Runs updateLayout, then places every panel. Returns 0 only when the layout had both scroll
     * bars (11) before and after this call, else 1; refreshView passes that on to redrawAll, where
     * 1 repaints the background and all panels.
     */
    public int layoutTools()
    {
        updateLayout();

        if (sliderBar.isCollapsed()) {
            // The size slider sits at the top of the column when collapsed; expanded, it moves 186
            // pixels down, below the colour box.
            canvasHolder.getSlider().moveTo(appWidth - toolWidth - 4, TITLE_PAD + margin + 4);
        } else {
            canvasHolder.getSlider().moveTo(appWidth - toolWidth - 4, TITLE_PAD + margin + 4 + 186);
        }

        // Column offsets from its top: colour box at 0, palette beside the slider at 186, tool
        // grid at 262, brush grid at 367, mask panel at 441.
        if (sessionState.mode != 2) {
            rulers.updateLayout(viewRect, srcRect, picWidth, picHeight, RIGHT_MARGIN);

            colorBox.layout(appWidth - toolWidth - 4, TITLE_PAD + margin + 4);

            if (sliderBar.isCollapsed()) {
                palette.layoutGrid(appWidth - toolWidth - 4 + toolWidth * 3 / 10, TITLE_PAD + margin + 4);
            } else {
                palette.layoutGrid(appWidth - toolWidth - 4 + toolWidth * 3 / 10, TITLE_PAD + margin + 4 + 186);
            }

            toolBar.layoutCells(appWidth - toolWidth - 4, TITLE_PAD + margin + 4 + 262);
            brushBar.layoutCells(appWidth - toolWidth - 4, TITLE_PAD + margin + 4 + 367);
            // Top row from x = 5: zoom grid 80 wide, undo at 85 also 80 wide, saveButtons at 165,
            // then the three format grids at 205, 245 and 285, each 40 wide, and the playback
            // panel at 325.
            zoomButtons.layoutCells(5, margin + 4 + ROW_H);
            undoButtons.layoutCells(85, margin + 4 + ROW_H);
            saveButtons.layoutCells(165, margin + 4 + ROW_H);
            jpgPngButtons.layoutCells(205, margin + 4 + ROW_H);
            pngButtons.layoutCells(245, margin + 4 + ROW_H);
            jpegButtons.layoutCells(285, margin + 4 + ROW_H);
            aboutPanel.moveTo(5, margin + 4);
            sliderBar.moveTo(appWidth - toolWidth - 4, margin + 4);
        }

        // In mode 2 the playback panel sits just under the picture.
        if (sessionState.mode == 2) {
            toolPanel.layout(0, viewRect.height + 2);
        } else {
            toolPanel.layout(325, margin + 4 + ROW_H);
        }

        // The mask panel goes into the column only when the applet is at least 510 high and the
        // column is expanded; otherwise it moves to (5, margin + 4), the about panel's position.
        if (maskEnabled) {
            if (appHeight >= 510 && !sliderBar.isCollapsed()) {
                canvasHolder.getMaskPanel().moveTo(appWidth - toolWidth - 4, TITLE_PAD + margin + 4 + 441);
            } else {
                canvasHolder.getMaskPanel().moveTo(5, margin + 4);
            }
        }

        // Layer panel starts below the button row and runs to 10 pixels above the bottom.
        if (layerEnabled) canvasHolder.getLayers().layout(5, margin + 39 + ROW_H, appHeight - 10);

        if (layoutMode == 11 && prevLayout == 11) return 0;
        return 1;
    }

    /**
     * Applies a zoom level while keeping the view centred on the same picture point. Pending curve
     * or polygon points are committed first, because commitPoints converts screen points to
     * picture points with the old zoom and view.
     */
    public void setZoom(int level)
    {
        commitPoints();

        zoomFactor = level;

        // srcRect and both layout modes are saved around updateLayout; the modes are put back
        // afterwards, so this call leaves them as they were.
        int saveX = srcRect.x;
        int saveY = srcRect.y;
        int saveW = srcRect.width;
        int saveH = srcRect.height;
        int sL = layoutMode;
        int pL = prevLayout;

        updateLayout();

        layoutMode = sL;
        prevLayout = pL;

        // New origin is the old centre minus half the new size: old x 100 and width 200 give
        // centre 200, and if the new width is 100 (zoom 1 to 2), x becomes 150.
        srcRect.x = saveX + saveW / 2 - srcRect.width / 2;
        srcRect.y = saveY + saveH / 2 - srcRect.height / 2;

        // Then clamped to 0 to picWidth - srcRect.width, and the same vertically.
        if (srcRect.x < 0) srcRect.x = 0;
        else if (srcRect.x > picWidth - srcRect.width)
            srcRect.x = picWidth - srcRect.width;

        if (srcRect.y < 0) srcRect.y = 0;
        else if (srcRect.y > picHeight - srcRect.height)
            srcRect.y = picHeight - srcRect.height;

        // canvasHolder and the scroll bars get the new zoom and source rectangle.
        canvasHolder.setZoom(zoomFactor, srcRect);
        rulers.updateLayout(viewRect, srcRect, picWidth, picHeight, RIGHT_MARGIN);
    }

    /**
     * Changes the picture size. offscreen and tinyImage are recreated only when they already
     * exist, since before the first paint paint makes them at the new size; then canvasHolder is
     * resized and a repaint requested.
     */
    public void resizePicture(int w, int h)
    {
        picWidth = w;
        picHeight = h;

        if (offscreenGraphics != null) createBuffers();

        canvasHolder.resize(picWidth, picHeight);
        repaint();
    }

    /**
     * Draws the visible area to the screen. reuseImage 0 rebuilds the full image from the layers
     * first. Any other value reuses offscreen as it is, which is only correct while it still holds
     * the full picture.
     */
    public void paintPicture(int reuseImage)
    {
        if (reuseImage == 0) syncImage();

        Graphics mainGfx = getGraphics();

        if (useOffscreenCopy)
        {
            // Temporary image the size of the zoomed source: the srcRect part of offscreen is
            // scaled into it, and it is then drawn at its own size at viewRect.
            Image copyImg = createImage(srcRect.width * zoomFactor, srcRect.height * zoomFactor);
            Graphics copyGfx = copyImg.getGraphics();

            copyGfx.drawImage(offscreen, 0, 0,
                    srcRect.width * zoomFactor, srcRect.height * zoomFactor,
                    srcRect.x, srcRect.y,
                    srcRect.x + srcRect.width, srcRect.y + srcRect.height, null);

            mainGfx.drawImage(copyImg, viewRect.x, viewRect.y,
                    srcRect.width * zoomFactor, srcRect.height * zoomFactor, null);

            // Outside mode 2 the scroll bars are repainted on top.
            if (sessionState.mode != 2) rulers.paintBars(mainGfx);

            mainGfx.dispose();
            copyImg.flush();
            copyGfx.dispose();
            System.gc();
        } else {
            // Scales srcRect of offscreen straight onto the view with the ten-argument drawImage;
            // the srcRect offset into offscreen is why offscreen must hold the full picture here.
            mainGfx.drawImage(offscreen, viewRect.x, viewRect.y,
                    viewRect.x + srcRect.width * zoomFactor,
                    viewRect.y + srcRect.height * zoomFactor,
                    srcRect.x, srcRect.y,
                    srcRect.x + srcRect.width,
                    srcRect.y + srcRect.height, null);

            if (sessionState.mode != 2) rulers.paintBars(mainGfx);
            mainGfx.dispose();
        }
    }

    /**
     * Rebuilds offscreen from the layers, lays out and redraws; the background is repainted unless
     * layoutTools reports both scroll bars before and after.
     */
    public void refreshView()
    {
        syncImage();
        redrawAll(layoutTools());
    }

    /**
     * Same as refreshView, but the caller chooses whether background and panels are repainted;
     * toggleSlider passes 1.
     */
    public void relayoutAndRedraw(int clipMode)
    {
        syncImage();
        layoutTools();
        redrawAll(clipMode);
    }

    /**
     * Redraws the picture at the current zoom and, when clipMode is 1, first the grey background,
     * the frame and all panels. offscreen must hold the full picture, since it is read at srcRect
     * offsets.
     */
    public void redrawAll(int clipMode)
    {
        canvasHolder.setViewRect(viewRect);
        setZoom(zoomFactor);

        Graphics mainGfx = getGraphics();

        if (clipMode == 1)
        {
            mainGfx.setColor(Color.gray);
            mainGfx.fillRect(0, 0, appSize.width, appSize.height);
            mainGfx.setColor(Color.black);
            mainGfx.drawRect(viewRect.x - 1, viewRect.y - 1, viewRect.width + 1, viewRect.height + 1);
            paintChrome(mainGfx);
        }

        mainGfx.drawImage(offscreen, viewRect.x, viewRect.y,
                viewRect.x + srcRect.width * zoomFactor,
                viewRect.y + srcRect.height * zoomFactor,
                srcRect.x, srcRect.y,
                srcRect.x + srcRect.width,
                srcRect.y + srcRect.height, null);

        // White fills the part of the view the zoomed source does not reach: a 451 wide view at
        // zoom 2 shows 225 source pixels, 450 screen pixels, leaving a 1 pixel strip.
        mainGfx.setColor(Color.white);

        if (viewRect.width > srcRect.width * zoomFactor) {
            mainGfx.fillRect(viewRect.x + srcRect.width * zoomFactor, viewRect.y,
                    viewRect.width - srcRect.width * zoomFactor, viewRect.height);
        }

        if (viewRect.height > srcRect.height * zoomFactor) {
            mainGfx.fillRect(viewRect.x, viewRect.y + srcRect.height * zoomFactor,
                    viewRect.width, viewRect.height - srcRect.height * zoomFactor);
        }

        rulers.paintBars(mainGfx);
        mainGfx.dispose();
    }

    /**
     * Copies the current tool's colour, density, blend mode and brush into the colour box and
     * slider, then repaints them with the tool and brush grids and the mask panel. Does nothing in
     * mode 2.
     */
    public void refreshTools()
    {
        if (sessionState.mode != 2) {
            Graphics mainGfx = getGraphics();

            colorBox.setChannels(canvasHolder.getTool().tint.getAlpha(),
                    canvasHolder.getTool().tint.getRed(),
                    canvasHolder.getTool().tint.getGreen(),
                    canvasHolder.getTool().tint.getBlue(), -1);
            colorBox.brightness = canvasHolder.getTool().density;
            colorBox.andMode = canvasHolder.getTool().getBlendMode();
            colorBox.paintPanel(mainGfx, sliderBar.isCollapsed());
            colorBox.paintAll(mainGfx, sliderBar.isCollapsed());

            canvasHolder.getSlider().readFrom(canvasHolder.getTool());
            canvasHolder.getSlider().refresh();
            canvasHolder.getSlider().paint(mainGfx);

            // Setting each grid to its own selection refreshes its highlight before drawing.
            toolBar.setSelected(toolBar.getSelected());
            toolBar.drawIfVisible(mainGfx, sliderBar.isCollapsed());
            brushBar.setSelected(brushBar.getSelected());
            brushBar.drawIfVisible(mainGfx, sliderBar.isCollapsed());

            if (maskEnabled)
            {
                // The mask panel is reset to no selected entry.
                canvasHolder.getMaskPanel().select(-1);
                canvasHolder.getMaskPanel().refresh();
                canvasHolder.getMaskPanel().paint(mainGfx);
            }

            mainGfx.dispose();
        }
    }

    /**
     * Paints the panels around the picture: the playback panel in modes 1 and 2, and outside mode
     * 2 every panel, with format buttons only for enabled formats and the mask and layer panels
     * only when enabled.
     */
    public void paintChrome(Graphics g)
    {
        if (sessionState.mode >= 1) {
            toolPanel.drawWithLabel(g, sessionState.playCount, sessionState.commandCount, 0, sessionState.commandName);
        }

        if (sessionState.mode != 2) {
            aboutPanel.paint(g);
            sliderBar.paint(g);
            zoomButtons.paint(g);
            undoButtons.paint(g);
            saveButtons.paint(g);
            if (jpgPngEnabled) jpgPngButtons.paint(g);
            if (pngEnabled) pngButtons.paint(g);
            if (jpegEnabled) jpegButtons.paint(g);

            rulers.paintBars(g);
            colorBox.paintPanel(g, sliderBar.isCollapsed());
            colorBox.paintAll(g, sliderBar.isCollapsed());
            canvasHolder.getSlider().paint(g);

            palette.paint(g);
            toolBar.drawIfVisible(g, sliderBar.isCollapsed());
            brushBar.drawIfVisible(g, sliderBar.isCollapsed());
            if (maskEnabled) canvasHolder.getMaskPanel().paint(g);
            if (layerEnabled) canvasHolder.getLayers().paint(g);
        }
    }

    /**
     * Teardown: stops playback first so no step runs during cleanup, clears the selection, then
     * frees images, graphics and every panel; the panels built only outside mode 2 are freed only
     * outside mode 2.
     */
    protected void finalize()
    {
        stopThread();

        canvasHolder.getSelection().hasSelection = false;
        canvasHolder.getSelection().deactivate();
        canvasHolder.refreshSelection();

        iconImage.flush();

        appGraphics.dispose();

        canvasHolder.finalize();
        sessionState.finalize();
        toolBar.finalize();
        brushBar.finalize();
        toolPanel.finalize();
        colorBox.finalize();
        dialogs.finalize();
        sliderBar.finalize();
        toolPanel.finalize();

        if (sessionState.mode != 2) {
            palette.finalize();
            zoomButtons.finalize();
            undoButtons.finalize();
            saveButtons.finalize();
            pngButtons.finalize();
            jpegButtons.finalize();
            jpgPngButtons.finalize();
            aboutPanel.finalize();
        }

        offscreen.flush();
        offscreenGraphics.dispose();

        tinyImage.flush();
        tinyGraphics.dispose();

        applet = null;
    }

    /**
     * Synchronized with stepPlayback. The first call creates the buffers, starts playback of a
     * loaded script whose step is not 0 when nothing is playing yet, keeps the canvas graphics in
     * appGraphics, and returns without drawing. Later calls rebuild offscreen, lay out, and paint
     * background, frame, picture and panels. Any exception is swallowed.
     */
    public synchronized void paint(Graphics g)
    {
        try {
            if (offscreenGraphics == null || appGraphics == null) {
                if (offscreenGraphics == null) {
                    createBuffers();
                    // writePos above 0 means a script was loaded.
                    if (sessionState.writePos > 0
                            && sessionState.getStep() != 0) {
                        toolPanel.setPressed(-1);
                        if (sessionState.getState() < 1) {
                            startThread();
                            sessionState.play();
                        }
                    }
                }
                if (appGraphics == null) {
                    appGraphics = getGraphics();
                }
                return;
            }

            syncImage();
            layoutTools();
            canvasHolder.setViewRect(viewRect);
            setZoom(zoomFactor);

            g.setColor(backColor);
            g.fillRect(0, 0, appSize.width, appSize.height);
            g.setColor(Color.black);
            // The frame is skipped while animeSimple is 0.
            if (animeSimple == 1) g.drawRect(viewRect.x - 1, viewRect.y - 1, viewRect.width + 1, viewRect.height + 1);
            g.drawImage(offscreen, viewRect.x, viewRect.y,
                    viewRect.x + srcRect.width * zoomFactor,
                    viewRect.y + srcRect.height * zoomFactor,
                    srcRect.x, srcRect.y,
                    srcRect.x + srcRect.width,
                    srcRect.y + srcRect.height,
                    null);
            this.paintChrome(g);
        } catch (Exception e) {}
    }

    /**
     * Makes offscreen a full-size image of the flattened layers with scan width picWidth; without
     * a layer set the old image stays.
     */
    public void syncImage()
    {
        if (canvasHolder.getLayers() != null) {
            this.offscreen = createImage(new MemoryImageSource(picWidth, picHeight,
                    canvasHolder.getLayers().flatten().pixels, 0, picWidth));
        }
    }

    /**
     * Makes offscreen hold only the srcRect part of the flattened picture, starting at 0,0, by
     * offsetting into the pixel array: srcRect at (10, 20) in a 300 wide picture starts at 10 + 20
     * * 300 = 6010. tinyImage is replaced by one of the zoomed srcRect size for the previews.
     */
    public void rebuildImage()
    {
        if (canvasHolder.getLayers() != null) {
            offscreen = createImage(new MemoryImageSource(srcRect.width,
                    srcRect.height, canvasHolder.getLayers().flatten().pixels,
                    srcRect.x + srcRect.y * picWidth,
                    picWidth));
            tinyGraphics.dispose();
            tinyImage = createImage(srcRect.width * zoomFactor, srcRect.height * zoomFactor);
            tinyGraphics = tinyImage.getGraphics();
        }
    }

    /**
     * Draws offscreen from its 0,0, scaled by zoomFactor, onto the view; after rebuildImage this
     * wipes a preview off the screen. Acts only while canvasHolder.busy is set.
     */
    public void flushCanvas()
    {
        if (canvasHolder.busy)
        {
            Graphics mainGfx = getGraphics();

            if (useOffscreenCopy)
            {
                Image copyImg = createImage(
                        srcRect.width * zoomFactor, srcRect.height * zoomFactor);
                Graphics copyGfx = copyImg.getGraphics();

                copyGfx.drawImage(offscreen, 0, 0,
                        srcRect.width * zoomFactor, srcRect.height * zoomFactor,
                        0, 0, srcRect.width, srcRect.height, null);

                mainGfx.drawImage(copyImg, viewRect.x, viewRect.y,
                        srcRect.width * zoomFactor, srcRect.height * zoomFactor, null);

                mainGfx.dispose();
                copyImg.flush();
                copyGfx.dispose();
                System.gc();
            } else {
                mainGfx.drawImage(offscreen, viewRect.x, viewRect.y,
                        srcRect.width * zoomFactor, srcRect.height * zoomFactor, null);
                mainGfx.dispose();
            }
        }
    }

    /**
     * Copies the srcRect-sized offscreen, scaled, into tinyImage as the base a preview shape is
     * drawn onto. Acts only while canvasHolder.busy is set.
     */
    public void drawTiny()
    {
        if (canvasHolder.busy)
        {
            if (useOffscreenCopy)
            {
                Image copyImg = createImage(srcRect.width * zoomFactor, srcRect.height * zoomFactor);
                Graphics copyGfx = copyImg.getGraphics();

                copyGfx.drawImage(offscreen, 0, 0,
                        srcRect.width * zoomFactor, srcRect.height * zoomFactor,
                        0, 0, srcRect.width, srcRect.height, null);

                tinyGraphics.drawImage(copyImg, 0, 0,
                        srcRect.width * zoomFactor, srcRect.height * zoomFactor, null);

                copyImg.flush();
                copyGfx.dispose();
                System.gc();
            } else {
                tinyGraphics.drawImage(offscreen, 0, 0,
                        srcRect.width * zoomFactor, srcRect.height * zoomFactor, null);
            }
        }
    }

    /**
     * Puts tinyImage, the base plus the preview shape, onto the view at the zoomed size. Acts only
     * while canvasHolder.busy is set.
     */
    public void flushTinyCopy()
    {
        if (canvasHolder.busy)
        {
            Graphics mainGfx = getGraphics();

            if (useOffscreenCopy)
            {
                Image copyImg = createImage(
                        srcRect.width * zoomFactor, srcRect.height * zoomFactor);
                Graphics copyGfx = copyImg.getGraphics();

                copyGfx.drawImage(tinyImage, 0, 0,
                        srcRect.width * zoomFactor, srcRect.height * zoomFactor, null);
                mainGfx.drawImage(copyImg, viewRect.x, viewRect.y,
                        srcRect.width * zoomFactor, srcRect.height * zoomFactor, null);

                mainGfx.dispose();
                copyImg.flush();
                copyGfx.dispose();
                System.gc();
            } else {
                mainGfx.drawImage(tinyImage, viewRect.x, viewRect.y,
                        srcRect.width * zoomFactor, srcRect.height * zoomFactor, null);
                mainGfx.dispose();
            }
        }
    }

    /**
     * The changed area is widened to the whole picture before the layer is emptied, so the clear
     * covers everything.
     */
    public void clearCanvas()
    {
        Graphics mainGfx = getGraphics();

        canvasHolder.changedLeft = 0;
        canvasHolder.changedTop = 0;
        canvasHolder.changedRight = picWidth;
        canvasHolder.changedBottom = picHeight;

        // Statistics count only when the recorder state is 0 or its step is 2; the drawing
        // handlers below use the same test.
        if (sessionState.getState() == 0 || sessionState.getStep() == 2) {
            actionCount++;
            clearCount++;
        }

        canvasHolder.getLayers().clearBuffer();
        canvasHolder.pushSnapshot();

        // Clears the saveButtons press highlight that mouseDown set for code 8000.
        if (sessionState.mode != 2) { saveButtons.setSelected(-1); saveButtons.paint(mainGfx); }

        sessionState.recordClear();
        paintPicture(0);

        mainGfx.dispose();
    }

    /**
     * Ends a move or paste of a region. With no selection, the floating region is applied (mode 0
     * for TOOL_8, 3 otherwise) and recorded. With a selection, the lifted pixels are pasted back
     * and the selection is committed. blend is passed on as 1 or 0.
     */
    public void endMove(boolean blend)
    {
        // moving is cleared first, so releaseDraw treats the next release as a new region, not a
        // move.
        canvasHolder.moving = false;

        if (toolBar.getSelected() == TOOL_8)
        {
            if (!canvasHolder.getSelection().hasSelection)
            {
                canvasHolder.applyRegion(0, blend ? 1 : 0, 1, 1, 0);

                // Recorded as the pasted rectangle in picture coordinates plus the offset from it
                // to where the selection rectangle now is.
                sessionState.recordCopy(
                        canvasHolder.getPasteRect().x, canvasHolder.getPasteRect().y,
                        canvasHolder.getPasteRect().x + canvasHolder.getPasteRect().width,
                        canvasHolder.getPasteRect().y + canvasHolder.getPasteRect().height,
                        canvasHolder.getSelectionRect().x - canvasHolder.getPasteRect().x,
                        canvasHolder.getSelectionRect().y - canvasHolder.getPasteRect().y,
                        blend ? 1 : 0);
            } else {
                // A selection that never moved records no copy.
                if (canvasHolder.panOffset.x != 0 || canvasHolder.panOffset.y != 0) {
                    sessionState.recordCopy(
                            0, 0, canvasHolder.panOffset.x,
                            canvasHolder.panOffset.y, 0, 0,
                            blend ? 1 : 0);
                }
                canvasHolder.pasteSelection(blend ? 1 : 0);
                canvasHolder.commitSelection();
                canvasHolder.endUpdate();
                canvasHolder.finishSelection();
            }
        } else {
            if (!canvasHolder.getSelection().hasSelection) {
                canvasHolder.applyRegion(3, blend ? 1 : 0, 1, 1, 0);
                sessionState.recordMove(0, 0,
                        canvasHolder.getSelectionRect().x,
                        canvasHolder.getSelectionRect().y, 0);
            } else {
                canvasHolder.pasteSelection(blend ? 1 : 0);
                canvasHolder.commitSelection();
                sessionState.recordMove(0, 0,
                        canvasHolder.panOffset.x, canvasHolder.panOffset.y,
                        blend ? 1 : 0);
                canvasHolder.endUpdate();
                canvasHolder.finishSelection();
            }
        }

        // Statistics are counted after the repaint, and the snapshot is pushed last, once the
        // region has been applied.
        paintPicture(0);

        if (sessionState.getState() == 0 || sessionState.getStep() == 2) {
            actionCount++;
            toolCounts[toolBar.getSelected()]++;
        }

        canvasHolder.pushSnapshot();
    }

    /**
     * Starts moving the picture or the selection by capturing the whole picture as the region.
     * Without a selection, and with layers on, it outlines the region through appGraphics, mapping
     * picture points p to viewRect + (p - srcRect) * zoomFactor. With a selection it starts an
     * update and resets the pan offset. Either way moving is set, so for TOOL_8 and TOOL_12 the
     * drags go to moveRegion and the release to endMove.
     */
    public void beginMove()
    {
        if (!canvasHolder.getSelection().hasSelection) {
            canvasHolder.captureRegion(0, 0, picWidth - 1, picHeight - 1);
            if (layerEnabled)
                canvasHolder.drawRectangle(
                        viewRect.x + (canvasHolder.getSelectionRect().x - srcRect.x) * zoomFactor,
                        viewRect.y + (canvasHolder.getSelectionRect().y - srcRect.y) * zoomFactor,
                        viewRect.x + (canvasHolder.getSelectionRect().x + canvasHolder.getSelectionRect().width - srcRect.x) * zoomFactor,
                        viewRect.y + (canvasHolder.getSelectionRect().y + canvasHolder.getSelectionRect().height - srcRect.y) * zoomFactor,
                        2, 0, appGraphics);
        } else {
            canvasHolder.captureRegion(0, 0, picWidth - 1, picHeight - 1);
            canvasHolder.beginUpdate();
            canvasHolder.resetPanOffset();
        }

        canvasHolder.moving = true;
    }

    /**
     * Moves the floating region or selection by the last pointer delta. horizontalOnly pins curY to
     * lastY, so the move is horizontal only, and verticalOnly pins curX, so it is vertical
     * only. dragPoint passes alt and control for them.
     */
    public void moveRegion(boolean horizontalOnly, boolean verticalOnly)
    {
        if (horizontalOnly) { canvasHolder.getTool().curY = canvasHolder.getTool().lastY; }
        if (verticalOnly) { canvasHolder.getTool().curX = canvasHolder.getTool().lastX; }

        Graphics mainGfx = getGraphics();

        // A selection is panned and redrawn; otherwise the floating region moves by the screen
        // delta.
        if (canvasHolder.getSelection().hasSelection) {
            canvasHolder.panView(
                    canvasHolder.getTool().curX - canvasHolder.getTool().lastX,
                    canvasHolder.getTool().curY - canvasHolder.getTool().lastY);
            canvasHolder.redrawSelection();
        } else {
            canvasHolder.moveFloating(
                    canvasHolder.getTool().curX - canvasHolder.getTool().lastX,
                    canvasHolder.getTool().curY - canvasHolder.getTool().lastY);

            // With layers on, or for any tool other than TOOL_12, only the region outline is
            // drawn; TOOL_12 without layers repaints the moved picture itself below.
            if (layerEnabled || toolBar.getSelected() != TOOL_12)
            {
                canvasHolder.drawRectangle(
                        viewRect.x + (canvasHolder.getSelectionRect().x - srcRect.x) * zoomFactor,
                        viewRect.y + (canvasHolder.getSelectionRect().y - srcRect.y) * zoomFactor,
                        viewRect.x + (canvasHolder.getSelectionRect().x + canvasHolder.getSelectionRect().width - srcRect.x) * zoomFactor,
                        viewRect.y + (canvasHolder.getSelectionRect().y + canvasHolder.getSelectionRect().height - srcRect.y) * zoomFactor,
                        2, 0, appGraphics);
            } else {
                // clipArea is the visible part of the moved region, in picture coordinates.
                Rectangle clipArea = srcRect.intersection(canvasHolder.getSelectionRect());

                mainGfx.setColor(Color.white);

                // Region entirely out of view: the whole view goes white.
                if (clipArea.isEmpty()) {
                    mainGfx.fillRect(viewRect.x, viewRect.y,
                            srcRect.width * zoomFactor, srcRect.height * zoomFactor);
                } else {
                    // Otherwise white covers the strip the move uncovered, left or right, and
                    // above or below.
                    if (srcRect.x < clipArea.x) {
                        mainGfx.fillRect(viewRect.x, viewRect.y,
                                (clipArea.x - srcRect.x) * zoomFactor,
                                srcRect.height * zoomFactor);
                    } else if (clipArea.x + clipArea.width < srcRect.x + srcRect.width) {
                        mainGfx.fillRect(
                                viewRect.x + (canvasHolder.getSelectionRect().x + canvasHolder.getSelectionRect().width - srcRect.x) * zoomFactor,
                                viewRect.y,
                                (srcRect.x + srcRect.width
                                        - canvasHolder.getSelectionRect().x
                                        - canvasHolder.getSelectionRect().width) * zoomFactor,
                                srcRect.height * zoomFactor);
                    }
                    if (srcRect.y < clipArea.y) {
                        mainGfx.fillRect(viewRect.x, viewRect.y,
                                srcRect.width * zoomFactor,
                                (clipArea.y - srcRect.y) * zoomFactor);
                    } else if (clipArea.y + clipArea.height < srcRect.y + srcRect.height) {
                        mainGfx.fillRect(
                                viewRect.x,
                                viewRect.y + (canvasHolder.getSelectionRect().y + canvasHolder.getSelectionRect().height - srcRect.y) * zoomFactor,
                                srcRect.width * zoomFactor,
                                (srcRect.y + srcRect.height
                                        - canvasHolder.getSelectionRect().y
                                        - canvasHolder.getSelectionRect().height) * zoomFactor);
                    }
                    // Draws the visible part, reading offscreen at clipArea minus the region's
                    // origin, so the picture appears shifted by that origin: with the region at x
                    // = 5, the screen column of picture x 5 shows source x 0.
                    mainGfx.drawImage(offscreen,
                            viewRect.x + (clipArea.x - srcRect.x) * zoomFactor,
                            viewRect.y + (clipArea.y - srcRect.y) * zoomFactor,
                            viewRect.x + (clipArea.x - srcRect.x) * zoomFactor + clipArea.width * zoomFactor,
                            viewRect.y + (clipArea.y - srcRect.y) * zoomFactor + clipArea.height * zoomFactor,
                            clipArea.x - canvasHolder.getSelectionRect().x,
                            clipArea.y - canvasHolder.getSelectionRect().y,
                            clipArea.x - canvasHolder.getSelectionRect().x + clipArea.width,
                            clipArea.y - canvasHolder.getSelectionRect().y + clipArea.height, null);
                }
            }
        }

        mainGfx.dispose();
    }

    // layer panel commands (5000 + button code)
    public void performAction()
    {
        Graphics mainGfx = getGraphics();

        // 5200 to 5299 push a kind 1 history entry for that index, raise maxLayers to the layer
        // count and record it.
        if (pendingCommand >= 5200 && pendingCommand < 5300)
        {
            canvasHolder.getHistory().add(new Edit(
                    1, pendingCommand - 5200,
                    0, 0, 0, 0, null, null));

            if (maxLayers < canvasHolder.getLayers().num_layers)
                maxLayers = canvasHolder.getLayers().num_layers;
            sessionState.recordLayer(1, pendingCommand - 5200, 0);
        }
        else if (pendingCommand >= 5100 && pendingCommand < 5200)
        {
            // 5100 to 5199 build a kind 2 entry from the layer's buffer before removeLayer takes
            // it out of the list.
            canvasHolder.getHistory().add(new Edit(
                    2, pendingCommand - 5100, 0, 0, picWidth, picHeight,
                    (PixelBuffer) canvasHolder.getLayers().buffers.elementAt(pendingCommand - 5100), null));

            canvasHolder.getLayers().removeLayer(pendingCommand - 5100);
            sessionState.recordLayer(2, pendingCommand - 5100, 0);
        }
        else if (pendingCommand == 5014)
        {
            // 5014 stores the current layer's buffer in a kind 3 entry and updates maxLayers.
            canvasHolder.getHistory().add(new Edit(
                    3, canvasHolder.getLayers().cur_layer, 0, 0,
                    picWidth, picHeight,
                    (PixelBuffer) canvasHolder.getLayers().buffers.elementAt(
                            canvasHolder.getLayers().cur_layer), null));

            if (maxLayers < canvasHolder.getLayers().num_layers)
                maxLayers = canvasHolder.getLayers().num_layers;
            sessionState.recordLayer(4, 0);
        }
        else if (pendingCommand != 5011 && pendingCommand != 5012)
        {
            // 5013 merges the current layer with the next one, only when a next one exists; the
            // kind 6 entry holds both buffers.
            if (pendingCommand == 5013 && canvasHolder.getLayers().cur_layer + 1 < canvasHolder.getLayers().num_layers) {
                canvasHolder.getHistory().add(new Edit(
                        6, canvasHolder.getLayers().cur_layer, 0, 0,
                        picWidth, picHeight,
                        (PixelBuffer) canvasHolder.getLayers().buffers.elementAt(canvasHolder.getLayers().cur_layer),
                        (PixelBuffer) canvasHolder.getLayers().buffers.elementAt(canvasHolder.getLayers().cur_layer + 1)));

                canvasHolder.getLayers().mergeLayers();
                sessionState.recordLayer(3, 0);
            }
        } else {
            // 5011 and 5012: the entry kind is code - 5007, giving 4 or 5, and moveLayer gets code
            // - 5010, giving 1 or 2.
            canvasHolder.getHistory().add(new Edit(
                    pendingCommand - 5007, canvasHolder.getLayers().cur_layer,
                    0, 0, 0, 0, null, null));

            canvasHolder.getLayers().moveLayer(pendingCommand - 5010, canvasHolder.getLayers().cur_layer);
            sessionState.recordLayer(pendingCommand - 5010, 0);
        }

        // 5800 and 5801 only repaint the panel here; the scroll itself happens on release.
        if (pendingCommand == 5800)
        {
            if (sessionState.mode != 2) canvasHolder.getLayers().paint(mainGfx);
        }
        else if (pendingCommand == 5801)
        {
            if (sessionState.mode != 2) canvasHolder.getLayers().paint(mainGfx);
        }
        else {
            // Every other code relays the panel, repaints each row and the panel, then
            // recomposites the layers and resyncs the index map.
            canvasHolder.getLayers().layout(5, margin + 39 + ROW_H, appHeight - 10);
            canvasHolder.getLayers().updateButtons();

            if (sessionState.mode != 2) {
                for (int i = 0; i < canvasHolder.getLayers().layers.size(); i++)
                    canvasHolder.getLayers().paintLayer(mainGfx, i);
                canvasHolder.getLayers().paint(mainGfx);
            }

            canvasHolder.getLayers().recomposite();
            canvasHolder.syncIndexMap();
        }

        // Codes in these ranges change the picture: the new value is recorded where listed below,
        // the panel toolbar is repainted and the picture rebuilt.
        if ((pendingCommand >= 5100 && pendingCommand < 5400)
                || (pendingCommand >= 5500 && pendingCommand < 5600)
                || (pendingCommand >= 5700 && pendingCommand < 5800)
                || pendingCommand == 5001
                || pendingCommand == 5010
                || pendingCommand == 5011
                || pendingCommand == 5012
                || pendingCommand == 5013
                || pendingCommand == 5014) {
            // Recorded values: the 5300 range sends the row's primary flag as 1 or 0, the 5500
            // range its mode, 5010 the current row's scale times 50 (0.5 records 25), the 5700
            // range its tertiary flag.
            if (pendingCommand >= 5300 && pendingCommand < 5400)
                sessionState.recordLayer(3, pendingCommand - 5300,
                        ((ToggleBar) canvasHolder.getLayers().layers.elementAt(pendingCommand - 5300)).isPrimaryOn() ? 1 : 0);
            else if (pendingCommand >= 5500 && pendingCommand < 5600)
                sessionState.recordLayer(4, pendingCommand - 5500,
                        ((ToggleBar) canvasHolder.getLayers().layers.elementAt(pendingCommand - 5500)).getMode());
            else if (pendingCommand == 5010)
                sessionState.recordLayer(0, (int) (((ToggleBar) canvasHolder.getLayers().layers.elementAt(canvasHolder.getLayers().cur_layer)).scale * 50));
            else if (pendingCommand >= 5700 && pendingCommand < 5800)
                sessionState.recordLayer(6, pendingCommand - 5700,
                        ((ToggleBar) canvasHolder.getLayers().layers.elementAt(pendingCommand - 5700)).isTertiaryOn() ? 1 : 0);

            if (sessionState.mode != 2) canvasHolder.getLayers().paintToolbar(mainGfx);

            paintPicture(0);
        } else if (pendingCommand >= 5400 && pendingCommand < 5500) {
            sessionState.recordLayer(0, pendingCommand - 5400, 0);
        } else if (pendingCommand >= 5600 && pendingCommand < 5700) {
            sessionState.recordLayer(5, pendingCommand - 5600,
                    ((ToggleBar) canvasHolder.getLayers().layers.elementAt(pendingCommand - 5600)).getState());
        }

        mainGfx.dispose();
    }

    /**
     * Selects tool pendingCommand - 2000, shared by tool grid presses and tool keys. Pending curve
     * or polygon points are committed first so they finish under the old tool; 2004 drops spline
     * points, a selected mask entry is released back to the stored brush, and the colour box
     * switches to the preview mode for the tool.
     */
    public void handleToolCommand(Graphics g)
    {
        commitPoints();

        toolBar.setSelected(pendingCommand - 2000);
        toolBar.drawIfVisible(g, sliderBar.isCollapsed());

        if (pendingCommand == 2004) canvasHolder.getTool().pointCount = 0;

        if (maskEnabled && canvasHolder.getMaskPanel().getSelected() != -1)
        {
            canvasHolder.getMaskPanel().select(-1);
            canvasHolder.getMaskPanel().refresh();
            canvasHolder.getMaskPanel().paint(g);
            canvasHolder.getTool().restoreBrushType();
            brushBar.setSelected(canvasHolder.getTool().getIndex());
            brushBar.drawIfVisible(g, sliderBar.isCollapsed());
        }

        // Preview modes: 2007 gives 1, 2016 gives 2, 2009 gives 4, 2006 gives 5; otherwise brush 3
        // gives 3 and anything else 0.
        if (pendingCommand == 2007) {
            colorBox.setPreviewMode(1);
            colorBox.paintAll(getGraphics(), sliderBar.isCollapsed());
        } else if (pendingCommand == 2016) {
            colorBox.setPreviewMode(2);
            colorBox.paintAll(getGraphics(), sliderBar.isCollapsed());
        } else if (pendingCommand == 2009) {
            colorBox.setPreviewMode(4);
            colorBox.paintAll(getGraphics(), sliderBar.isCollapsed());
        } else if (pendingCommand == 2006) {
            colorBox.setPreviewMode(5);
            colorBox.paintAll(getGraphics(), sliderBar.isCollapsed());
        } else if (brushBar.getSelected() == 3) {
            colorBox.setPreviewMode(3);
            colorBox.paintAll(getGraphics(), sliderBar.isCollapsed());
        } else {
            colorBox.setPreviewMode(0);
            colorBox.paintAll(getGraphics(), sliderBar.isCollapsed());
        }

        if (maskEnabled && canvasHolder.getMaskPanel().getSelected() != -1)
        {
            canvasHolder.getMaskPanel().select(-1);
            canvasHolder.getMaskPanel().refresh();
            canvasHolder.getMaskPanel().paint(g);
            canvasHolder.getTool().restoreBrushType();
            brushBar.setSelected(canvasHolder.getTool().getIndex());
            brushBar.drawIfVisible(g, sliderBar.isCollapsed());
        }
    }

    /**
     * Selects brush pendingCommand - 3000 for the current tool, sets the colour box preview for it
     * and releases any selected mask entry. For brushes 0 to 10 the slider and the colour box
     * alpha are loaded from the tool, its brush defaults applied, and the brush rebuilt from the
     * slider's width, height and angle.
     */
    public void handleBrushCommand(Graphics g)
    {
        brushBar.setSelected(pendingCommand - 3000);
        brushBar.drawIfVisible(g, sliderBar.isCollapsed());

        canvasHolder.getTool().setIndex(pendingCommand - 3000);

        // Brush 3 takes preview mode 3 whatever the tool; otherwise tool 7 gives 1 and tool 16
        // gives 2.
        if (pendingCommand == 3003) {
            colorBox.setPreviewMode(3);
            colorBox.paintAll(getGraphics(), sliderBar.isCollapsed());
        } else if (toolBar.getSelected() == 7) {
            colorBox.setPreviewMode(1);
            colorBox.paintAll(getGraphics(), sliderBar.isCollapsed());
        } else if (toolBar.getSelected() == 16) {
            colorBox.setPreviewMode(2);
            colorBox.paintAll(getGraphics(), sliderBar.isCollapsed());
        } else {
            colorBox.setPreviewMode(0);
            colorBox.paintAll(getGraphics(), sliderBar.isCollapsed());
        }

        if (maskEnabled && canvasHolder.getMaskPanel().getSelected() != -1) {
            canvasHolder.getMaskPanel().select(-1);
            canvasHolder.getMaskPanel().refresh();
            canvasHolder.getMaskPanel().paint(g);
            canvasHolder.getTool().restoreBrushType();
            brushBar.setSelected(canvasHolder.getTool().getIndex());
            brushBar.drawIfVisible(g, sliderBar.isCollapsed());
        }

        if (pendingCommand - 3000 >= 0 && pendingCommand - 3000 < 11) {
            canvasHolder.getSlider().readFrom(canvasHolder.getTool());
            canvasHolder.getSlider().refresh();
            colorBox.setAlphaFrom(canvasHolder.getTool());
            colorBox.paintAll(getGraphics(), sliderBar.isCollapsed());

            canvasHolder.getTool().applyBrushDefaults();
            canvasHolder.getTool().setBrush(
                    canvasHolder.getSlider().getBrushWidth(),
                    canvasHolder.getSlider().getBrushHeight(),
                    canvasHolder.getSlider().getAngle());
            canvasHolder.getSlider().paint(getGraphics());
        }
    }

    /**
     * Scrolls by the last pointer delta, each axis only when it moved, then clamps srcRect to the
     * picture. paintPicture(1) reuses offscreen, which holds the full picture because both ways
     * into scrolling call syncImage at the press.
     */
    public void scrollView()
    {
        if (canvasHolder.getTool().curY - canvasHolder.getTool().lastY != 0)
        {
            rulers.scrollVertical(canvasHolder.getTool().curY - canvasHolder.getTool().lastY, srcRect, picHeight);

            // Clamped to 0 to picHeight - srcRect.height; a delta that overshoots stops at the
            // edge.
            if (srcRect.y < 0) srcRect.y = 0;
            else if (srcRect.y >= picHeight - srcRect.height) srcRect.y = picHeight - srcRect.height;
        }
        if (canvasHolder.getTool().curX - canvasHolder.getTool().lastX != 0)
        {
            rulers.scrollHorizontal(canvasHolder.getTool().curX - canvasHolder.getTool().lastX, srcRect, picWidth);

            if (srcRect.x < 0) srcRect.x = 0;
            else if (srcRect.x >= picWidth - srcRect.width) srcRect.x = picWidth - srcRect.width;
        }

        paintPicture(1);
    }

    /**
     * Hit tests the playback panel on a press in modes 1 and 2. A hit stores 12000 plus the button
     * index and shows it pressed, except that button 2 during playback stores 0; a miss stores 0,
     * which lets processMouseEvent pass the press on to editing.
     */
    public void pressHandle(Point point, boolean primary, boolean shiftDown, boolean controlDown, boolean altDown, boolean active, boolean force)
    {
        Graphics g = getGraphics();

        canvasHolder.setActive(active);

        if ((pendingTool = toolPanel.hitTestButton(point)) != -1) {
            if (pendingTool == 2 && sessionState.getState() >= 1) {
                pendingTool = 0;
            } else {
                pendingTool += 12000;
                toolPanel.setPressed(pendingTool - 12000);
                toolPanel.drawButtons(g, sessionState.commandName);
            }
        } else {
            pendingTool = 0;
        }

        g.dispose();
    }

    /**
     * While playback button 3 is held, drags its thumb.
     */
    public void dragHandle(Point p, boolean primary, boolean controlDown, boolean active) {
        Graphics g = getGraphics();
        canvasHolder.setActive(active);
        if (pendingTool == 12003) {
            toolPanel.dragThumb(p);
            toolPanel.drawButtons(g, sessionState.commandName);
        }
        g.dispose();
    }

    /**
     * Stores the press point as the tool's current point; latch, the primary button state, becomes
     * leftButton, which dragPoint requires before drawing.
     */
    public void beginStroke(Point n, boolean active, boolean latch) {
        canvasHolder.setActive(active);
        canvasHolder.getTool().curX = n.x;
        canvasHolder.getTool().curY = n.y;
        canvasHolder.getTool().pressed = true;
        canvasHolder.getTool().leftButton = latch;
    }

    /**
     * Shifts the current point into last before taking the new one, so cur minus last is the step
     * since the previous event.
     */
    public void dragTo(Point p, boolean active) {
        canvasHolder.setActive(active);
        canvasHolder.getTool().lastX = canvasHolder.getTool().curX;
        canvasHolder.getTool().lastY = canvasHolder.getTool().curY;
        canvasHolder.getTool().curX = p.x;
        canvasHolder.getTool().curY = p.y;
    }

    /**
     * Handles a press. pendingCommand encodes what was hit. 0 means drawing on the picture and 1
     * means scrolling. Panel presses are the hit index plus a base: 20 slider, 1000 palette, 2000
     * tools, 3000 brushes, 4000 zoom, 5000 layers, 6000 mask, 7000 undo, 8000 clear,
     * 9000/10000/11000 the format buttons, 20000 colour box. -2 means the slider bar or the about
     * panel, which act on the press. -1 means nothing was hit.
     */
    public void mouseDown(Point pt, boolean primary, boolean shiftDown, boolean controlDown, boolean altDown, boolean active, boolean force)
    {
        Graphics g = getGraphics();

        // Runs first so every branch below sees the press point as the tool's current point.
        beginStroke(pt, active, primary);

        // Picture press: primary button, point inside the view or force set, and control either up
        // or held with one of the tools 8 to 12, which use control themselves. Secondary presses
        // and control presses with other tools skip this branch, and releaseDraw turns them into
        // colour picks.
        if (primary && (!controlDown || toolBar.getSelected() == TOOL_8 || toolBar.getSelected() == TOOL_12 || toolBar.getSelected() == TOOL_9 || toolBar.getSelected() == TOOL_10 || toolBar.getSelected() == TOOL_11) && (viewRect.contains(pt) || force)) {
            // pendingCommand 0 marks a picture press; canvasHolder records the start point.
            resetPoint(pt);

            // Space held: scroll instead of drawing. The full image is synced first because
            // scrollView repaints with paintPicture(1).
            if (spaceHeld) {
                syncImage();
                pendingCommand = 1;
                canvasHolder.beginUpdate();
            }
            else if ((canvasHolder.getTool().getIndex() != 9 && (toolBar.getSelected() == TOOL_1 || toolBar.getSelected() == TOOL_2 || toolBar.getSelected() == TOOL_3 || toolBar.getSelected() == TOOL_4 || toolBar.getSelected() == TOOL_5 || toolBar.getSelected() == TOOL_6)) || toolBar.getSelected() == TOOL_8 || toolBar.getSelected() == TOOL_9 || toolBar.getSelected() == TOOL_10 || toolBar.getSelected() == TOOL_11 || toolBar.getSelected() == TOOL_12 || toolBar.getSelected() == TOOL_14 || toolBar.getSelected() == TOOL_15 || toolBar.getSelected() == TOOL_16) {
                // Shape, region and selection tools, plus tools 1 to 6 unless brush 9 is active:
                // the press becomes the shape's start point.
                setStartPoint(pt.x, pt.y);

                // TOOL_12 without layers needs the full picture in offscreen, since moveRegion
                // draws the moved picture from it; every other tool gets the srcRect-only image
                // and a matching tinyImage.
                if (toolBar.getSelected() == TOOL_12 && !layerEnabled) syncImage();
                else rebuildImage();

                // Spline tool preview for the points placed so far. In spline mode 0 the first
                // press stores anchor 0 and later presses preview the curve through the stored
                // anchors and the pointer; in the other mode the press adds a polygon point unless
                // one is already there.
                if (toolBar.getSelected() == TOOL_6) {
                    drawTiny();
                    if (colorBox.splineMode == 0) {
                        if (canvasHolder.getTool().pointCount == 0) {
                            canvasHolder.getTool().anchorXs[0] = pt.x;
                            canvasHolder.getTool().anchorYs[0] = pt.y;
                        }
                        else if (canvasHolder.getTool().pointCount == 1) {
                            canvasHolder.getTool().lastX = canvasHolder.getTool().anchorXs[0];
                            canvasHolder.getTool().lastY = canvasHolder.getTool().anchorYs[0];
                            canvasHolder.drawStroke(canvasHolder.getTool().anchorXs[1], canvasHolder.getTool().anchorYs[1], 1, 0, tinyGraphics);
                            canvasHolder.drawCurve(canvasHolder.getTool().anchorXs[0], canvasHolder.getTool().anchorYs[0], canvasHolder.getTool().curX, canvasHolder.getTool().curY,
                                    canvasHolder.getTool().anchorXs[1], canvasHolder.getTool().anchorYs[1], 0, 0, 3, 1, tinyGraphics);
                        }
                        else if (canvasHolder.getTool().pointCount == 2) {
                            canvasHolder.drawCurve(canvasHolder.getTool().anchorXs[0], canvasHolder.getTool().anchorYs[0], canvasHolder.getTool().anchorXs[2], canvasHolder.getTool().anchorYs[2], canvasHolder.getTool().anchorXs[1], canvasHolder.getTool().anchorYs[1], 0, 0, 3, 1, tinyGraphics);
                            canvasHolder.drawCurve(canvasHolder.getTool().anchorXs[0], canvasHolder.getTool().anchorYs[0], canvasHolder.getTool().anchorXs[2], canvasHolder.getTool().anchorYs[2], canvasHolder.getTool().curX, canvasHolder.getTool().curY, canvasHolder.getTool().anchorXs[1], canvasHolder.getTool().anchorYs[1], 4, 1, tinyGraphics);
                        }
                    } else {
                        if (canvasHolder.shape.findPoint(pt.x, pt.y) == -1) canvasHolder.shape.addPoint(pt.x, pt.y);
                        canvasHolder.drawShape(1, tinyGraphics);
                    }
                    flushTinyCopy();
                } else if (toolBar.getSelected() == TOOL_12) {
                    beginMove();
                } else if (toolBar.getSelected() == TOOL_8) {
                    beginCopy();
                } else if (toolBar.getSelected() == TOOL_15) {
                    pressLasso(pt, shiftDown, altDown);
                } else if (toolBar.getSelected() == TOOL_14) {
                    pressMarquee(pt, shiftDown, altDown);
                }
            } else if (canvasHolder.getTool().getIndex() == 9) {
                // Brush 9 saves the pixels under the tool and records the press in picture
                // coordinates, (x - viewRect.x) / zoomFactor + srcRect.x: with viewRect.x 190,
                // zoom 2 and srcRect.x 10, screen x 250 is picture x 40.
                canvasHolder.beginUpdate();
                canvasHolder.backupUnderTool(pt);
                sessionState.recordPoint((pt.x - viewRect.x) / zoomFactor + srcRect.x, (pt.y - viewRect.y) / zoomFactor + srcRect.y, 0, 0, 0);
            }
            else if (toolBar.getSelected() == TOOL_16 && viewRect.contains(pt)) {
                rebuildImage();
                pressWand(pt, altDown);
            }
            else if (toolBar.getSelected() == TOOL_0) {
                // The pen begins its stroke here.
                startStroke(pt);
            }
        }
        else {
            // Off the picture, a press on a scroll bar track starts scrolling, again on a freshly
            // synced full image.
            if (rulers.isOverVerticalTrack(pt) || rulers.isOverHorizontalTrack(pt)) {
                syncImage();
                pendingCommand = 1;
                canvasHolder.beginUpdate();
            } else {
                // Otherwise panels are hit tested in this order and the first hit sets
                // pendingCommand to its index plus the panel's base. The colour box, tool grid and
                // brush grid count only while the column is expanded.
                if (!sliderBar.isCollapsed() && (pendingCommand = colorBox.hitTest(pt)) != -1) {
                    pendingCommand += 20000;
                    // The picked colour, density, air brush and blend mode go to the tool at once.
                    canvasHolder.getTool().setColor(colorBox.getChannel(0), colorBox.getChannel(1), colorBox.getChannel(2), colorBox.getChannel(3));
                    canvasHolder.getTool().setDensity(colorBox.brightness);
                    canvasHolder.getTool().setAirBrush(colorBox.getAirBrush());
                    canvasHolder.getTool().setBlendMode(colorBox.getAndMode());
                    colorBox.paintAll(g, sliderBar.isCollapsed());
                } else if ((pendingCommand = canvasHolder.getSlider().hitTest(pt)) != -1) {
                    // Slider codes are 20 plus the index; dragPoint handles 20 with dragSize and
                    // 23 with dragAngle.
                    pendingCommand += 20;
                    canvasHolder.getTool().setBrush(
                            canvasHolder.getSlider().getBrushWidth(),
                            canvasHolder.getSlider().getBrushHeight(),
                            canvasHolder.getSlider().getAngle());
                    canvasHolder.getSlider().paint(g);
                } else if ((pendingCommand = palette.hitTest(pt)) != -1) {
                    pendingCommand += 1000;
                    // The swatch is only highlighted here; releaseDraw applies or stores the
                    // colour.
                    palette.setHighlight(pendingCommand - 1000);
                    palette.paint(g);
                } else if (!sliderBar.isCollapsed() && (pendingCommand = toolBar.hitTest(pt)) != -1) {
                    pendingCommand += 2000;
                    handleToolCommand(g);
                } else if (!sliderBar.isCollapsed() && (pendingCommand = brushBar.hitTest(pt)) != -1) {
                    pendingCommand += 3000;
                    handleBrushCommand(g);
                } else if ((pendingCommand = zoomButtons.hitTest(pt)) != -1) {
                    pendingCommand += 4000;
                    // Zoom buttons only highlight on press; the zoom changes on release.
                    zoomButtons.setSelected(pendingCommand - 4000);
                    zoomButtons.paint(g);
                } else if (layerEnabled && (pendingCommand = canvasHolder.getLayers().hitTest(pt)) != -1) {
                    pendingCommand += 5000;
                    // Layer panel codes act at once through performAction.
                    performAction();
                } else if (maskEnabled && (pendingCommand = canvasHolder.getMaskPanel().hitTest(pt)) != -1) {
                    pendingCommand += 6000;
                    canvasHolder.getMaskPanel().refresh();
                    canvasHolder.getMaskPanel().paint(g);
                    // Selecting a mask entry stores the brush and sets brush index -1, which stops
                    // dragPoint from drawing until the entry is released; deselecting restores the
                    // brush.
                    if (canvasHolder.getMaskPanel().getSelected() != -1) {
                        canvasHolder.getTool().storeBrushType();
                        brushBar.setSelected(-1);
                        brushBar.drawIfVisible(g, sliderBar.isCollapsed());
                        canvasHolder.getTool().setIndex(-1);
                    } else if (canvasHolder.getTool().getIndex() == -1) {
                        canvasHolder.getTool().restoreBrushType();
                        brushBar.setSelected(canvasHolder.getTool().getIndex());
                        brushBar.drawIfVisible(g, sliderBar.isCollapsed());
                    }
                } else if ((pendingCommand = undoButtons.hitTest(pt)) != -1) {
                    pendingCommand += 7000;
                    // Undo and redo happen on release.
                    undoButtons.setSelected(pendingCommand - 7000);
                    undoButtons.paint(g);
                } else if ((pendingCommand = saveButtons.hitTest(pt)) != -1) {
                    pendingCommand += 8000;
                    // Code 8000 clears the canvas on release.
                    saveButtons.setSelected(0);
                    saveButtons.paint(g);
                } else if (jpgPngEnabled && (pendingCommand = jpgPngButtons.hitTest(pt)) != -1) {
                    // Format buttons: 9000 PNG, 10000 JPEG, 11000 the smaller of the two, each
                    // acted on at release.
                    pendingCommand += 11000;
                    jpgPngButtons.setSelected(0);
                    jpgPngButtons.paint(g);
                } else if (pngEnabled && (pendingCommand = pngButtons.hitTest(pt)) != -1) {
                    pendingCommand += 9000;
                    pngButtons.setSelected(0);
                    pngButtons.paint(g);
                } else if (jpegEnabled && (pendingCommand = jpegButtons.hitTest(pt)) != -1) {
                    pendingCommand += 10000;
                    jpegButtons.setSelected(0);
                    jpegButtons.paint(g);
                } else if (sliderBar.hitTest(pt) != -1) {
                    // -2 leaves releaseDraw nothing to do; the slider bar toggles the column right
                    // away.
                    pendingCommand = -2;
                    toggleSlider();
                } else if (aboutPanel.hitTest(pt) != -1) {
                    pendingCommand = -2;
                    // About panel: index 1 opens one fixed page, any other index a page whose
                    // query carries the applet's codeBaseUrl; both open in a new window.
                    URL dest = null;
                    if (aboutPanel.hitTest(pt) == 1) {
                        try {
                            dest = new URL("http://www.paint-bbs.example/manual/page1j.html");
                        } catch (MalformedURLException mue) {
                            mue.printStackTrace();
                        }
                    } else {
                        String enterUrl = "http://www.paint-bbs.example/enter.cgi?name=".concat(String.valueOf(String.valueOf(applet.codeBaseUrl)));
                        try {
                            dest = new URL(enterUrl);
                        } catch (MalformedURLException mue) {
                            mue.printStackTrace();
                        }
                    }
                    applet.getAppletContext().showDocument(dest, "_blank");
                }
            }

            // A panel press during a pending move ends it: moving is cleared and the region
            // outline drawn once more with the same arguments as beginMove.
            if (canvasHolder.moving) {
                canvasHolder.moving = false;
                canvasHolder.drawRectangle(
                        viewRect.x + (canvasHolder.getSelectionRect().x - srcRect.x) * zoomFactor,
                        viewRect.y + (canvasHolder.getSelectionRect().y - srcRect.y) * zoomFactor,
                        viewRect.x + (canvasHolder.getSelectionRect().x + canvasHolder.getSelectionRect().width - srcRect.x) * zoomFactor,
                        viewRect.y + (canvasHolder.getSelectionRect().y + canvasHolder.getSelectionRect().height - srcRect.y) * zoomFactor,
                        2, 0, appGraphics);
            }
        }

        // A TOOL_0 press that started no picture action and hit no panel becomes a pending stroke:
        // pending = 1 defers recording the start until extendPen sees the first move, and
        // releasePen drops the stroke if none came.
        if (pendingCommand == -1 && toolBar.getSelected() == TOOL_0) {
            pendingCommand = 0;
            canvasHolder.getTool().startX = pt.x;
            canvasHolder.getTool().startY = pt.y;
            canvasHolder.tool.pending = 1;
            canvasHolder.setStart(pt);
        }

        g.dispose();
    }

    /**
     * Acts on the playback button stored at press. 12000 stops playback when it is running; 12001
     * pauses in state 1, resumes in state 2 and otherwise only clears the pressed look; 12002
     * starts a new PollThread and playback when nothing is playing.
     */
    public void releaseHandle(Point pt, boolean primary, boolean shiftDown, boolean controlDown, boolean altDown, boolean active)
    {
        Graphics g = getGraphics();

        if (pendingTool >= 12000 && pendingTool < 13000)
        {
            if (pendingTool == 12000) {
                toolPanel.setPressed(-1);
                if (sessionState.getState() >= 1) {
                    sessionState.stopPlayback();
                }
            } else if (pendingTool == 12001) {
                if (sessionState.getState() == 1) {
                    sessionState.pause();
                } else if (sessionState.getState() == 2) {
                    sessionState.play();
                    toolPanel.setPressed(-1);
                } else {
                    toolPanel.setPressed(-1);
                }
            } else if (pendingTool == 12002) {
                toolPanel.setPressed(-1);
                if (sessionState.getState() < 1) {
                    startThread();
                    sessionState.play();
                }
            }

            toolPanel.drawButtons(g, sessionState.commandName);
        }

        g.dispose();
    }

    /**
     * Finishes any multi-click shape before the tool, zoom or view changes. Spline points are
     * dropped and the preview cleared by a full redraw. A polygon with points is drawn for good,
     * its control points converted to picture coordinates and recorded, then counted, snapshotted
     * and reset.
     */
    public void commitPoints()
    {
        if (canvasHolder.getTool().pointCount != 0) {
            canvasHolder.getTool().pointCount = 0;
            paintPicture(0);
        }

        if (canvasHolder.shape.controlPoints.npoints > 0)
        {
            canvasHolder.drawShape(0, appGraphics);

            int[] xs = new int[canvasHolder.shape.controlPoints.npoints];
            int[] ys = new int[canvasHolder.shape.controlPoints.npoints];

            for (int i = 0; i < canvasHolder.shape.controlPoints.npoints; i++) {
                // Control points are screen coordinates, so the conversion depends on the current
                // view and zoom.
                xs[i] = (canvasHolder.shape.controlPoints.xpoints[i] - viewRect.x) / zoomFactor + srcRect.x;
                ys[i] = (canvasHolder.shape.controlPoints.ypoints[i] - viewRect.y) / zoomFactor + srcRect.y;
            }

            sessionState.recordPolygon(xs, ys, canvasHolder.shape.controlPoints.npoints);

            if (sessionState.getState() == 0 || sessionState.getStep() == 2) {
                actionCount++;
                toolCounts[toolBar.getSelected()]++;
                brushCounts[brushBar.getSelected()]++;
            }

            canvasHolder.pushSnapshot();
            canvasHolder.shape.reset();
            paintPicture(0);
        }
    }

    /**
     * Collapses or expands the right column, then lays out and repaints everything, since the view
     * width changes by toolWidth.
     */
    public void toggleSlider() {
        if (sliderBar.isCollapsed()) {
            sliderBar.expand();
        } else {
            sliderBar.collapse();
        }
        relayoutAndRedraw(1);
    }

    public void setStartPoint(int x, int y) {
        canvasHolder.getTool().startX = x; canvasHolder.getTool().startY = y;
    }

    public void setEndPoint(int x, int y) {
        canvasHolder.getTool().curX = x; canvasHolder.getTool().curY = y;
    }

    public void setAnchor(int x, int y) {
        canvasHolder.getTool().lastX = x; canvasHolder.getTool().lastY = y;
    }

    public void resetPoint(Point pt) { pendingCommand = 0; canvasHolder.setStart(pt); }

    /**
     * Begins a pen stroke at pt. Brush 9 saves the pixels under the tool; other brushes set last
     * to pt so the first drag segment starts there. Both record the start in picture coordinates.
     * With mask on, brush index -1 and a mask entry selected nothing starts, since that press only
     * picks the mask colour on release.
     */
    public void startStroke(Point pt) {
        if (canvasHolder.getTool().getIndex() == 9) {
            canvasHolder.beginUpdate();
            canvasHolder.backupUnderTool(pt);
            sessionState.recordPoint((pt.x - viewRect.x) / zoomFactor + srcRect.x, (pt.y - viewRect.y) / zoomFactor + srcRect.y, 0, 0, 0);
        }
        else if (!maskEnabled || canvasHolder.getTool().getIndex() != -1 || canvasHolder.getMaskPanel().getSelected() == -1) {
            canvasHolder.beginUpdate();
            // pending 0: the start is recorded now, so extendPen does not record it again.
            canvasHolder.tool.pending = 0;
            canvasHolder.getTool().lastX = pt.x; canvasHolder.getTool().lastY = pt.y;
            sessionState.recordPoint((pt.x - viewRect.x) / zoomFactor + srcRect.x, (pt.y - viewRect.y) / zoomFactor + srcRect.y, 0, 0, 0);
        }
    }

    public void releasePen(Point pt)
    {
        // A press off the picture that never moved wrote no start point, so it keeps nothing.
        if (canvasHolder.tool.pending == 1) { canvasHolder.tool.pending = 0; return; }

        // Ends the update and draws the last segment, from the previous point to the release
        // point, through appGraphics.
        canvasHolder.endUpdate();
        canvasHolder.getTool().lastX = canvasHolder.getTool().curX;
        canvasHolder.getTool().lastY = canvasHolder.getTool().curY;

        canvasHolder.getTool().curX = pt.x;
        canvasHolder.getTool().curY = pt.y;
        canvasHolder.drawStroke(canvasHolder.getTool().curX, canvasHolder.getTool().curY, 0, 0, appGraphics);

        if (sessionState.getState() == 0 || sessionState.getStep() == 2)
        {
            actionCount++;
            toolCounts[0]++;

            // brushBar reports -1 while a mask entry is selected, so the index is range checked
            // before counting.
            if (brushBar.getSelected() >= 0 && brushBar.getSelected() < BRUSH_COUNT) {
                brushCounts[brushBar.getSelected()]++;
            }
        }

        // finishPoints closes the recorded point run before the snapshot.
        sessionState.finishPoints();
        canvasHolder.pushSnapshot();
    }

    /**
     * Adds one freehand step. The screen delta is clamped to -128..127 so the recorded step fits a
     * byte; a larger move stops short and the next event catches up. Only a nonzero delta in
     * picture pixels draws and advances last, so a step inside one picture pixel keeps last and
     * small moves at high zoom add up.
     */
    public void extendPen(Point pt) {
        if (pt.x != canvasHolder.getTool().lastX || pt.y != canvasHolder.getTool().lastY) {
            int dx = pt.x - canvasHolder.getTool().lastX;

            if (dx < Byte.MIN_VALUE)
                dx = -128;
            else if (dx > Byte.MAX_VALUE)
                dx = 127;

            int dy = pt.y - canvasHolder.getTool().lastY;

            if (dy < Byte.MIN_VALUE)
                dy = -128;
            else if (dy > Byte.MAX_VALUE)
                dy = 127;

            canvasHolder.getTool().curX = canvasHolder.getTool().lastX + dx;
            canvasHolder.getTool().curY = canvasHolder.getTool().lastY + dy;

            // First move after a pending press: the deferred start point is recorded now.
            if (canvasHolder.tool.pending == 1) {
                canvasHolder.tool.pending = 0;
                sessionState.recordPoint((canvasHolder.tool.startX - viewRect.x) / zoomFactor + srcRect.x, (canvasHolder.tool.startY - viewRect.y) / zoomFactor + srcRect.y, 0, 0, 0);
            }

            // Picture delta as a difference of converted points: at zoom 4 with viewRect.x 0, last
            // 8 and cur 10 give 2 - 2 = 0; cur 12 then gives 3 - 2 = 1 and is drawn.
            int dx2 = (canvasHolder.getTool().curX - viewRect.x) / zoomFactor - (canvasHolder.getTool().lastX - viewRect.x) / zoomFactor;
            int dy2 = (canvasHolder.getTool().curY - viewRect.y) / zoomFactor - (canvasHolder.getTool().lastY - viewRect.y) / zoomFactor;

            // Written on every call that moved the pointer, zero pairs included.
            sessionState.writePair((byte) dx2, (byte) dy2);

            if (dx2 != 0 || dy2 != 0) {
                canvasHolder.drawStroke(canvasHolder.getTool().curX, canvasHolder.getTool().curY, 0, 0, appGraphics);

                canvasHolder.getTool().lastX = canvasHolder.getTool().curX;
                canvasHolder.getTool().lastY = canvasHolder.getTool().curY;
            }
        }
    }

    /**
     * Handles drags for the lasso, and for a marquee moving its selection (value 1); returns false
     * otherwise, so dragPoint draws a marquee outline instead. Lasso value 0 extends the outline
     * by a clamped step, recording the picture delta and drawing the segment; value 1 pans and
     * redraws the selection.
     */
    public boolean dragSelection(Point pt)
    {
        if (toolBar.getSelected() != TOOL_15 && (toolBar.getSelected() != TOOL_14 || canvasHolder.getSelection().getValue() != 1)) {
            return false;
        }

        if (canvasHolder.getSelection().getValue() == 0) {
            int dx = pt.x - canvasHolder.getTool().lastX;

            if (dx < Byte.MIN_VALUE)
                dx = -128;
            else if (dx > Byte.MAX_VALUE)
                dx = 127;

            int dy = pt.y - canvasHolder.getTool().lastY;

            if (dy < Byte.MIN_VALUE)
                dy = -128;
            else if (dy > Byte.MAX_VALUE)
                dy = 127;

            canvasHolder.getTool().curX = canvasHolder.getTool().lastX + dx;
            canvasHolder.getTool().curY = canvasHolder.getTool().lastY + dy;

            int curDx = (canvasHolder.getTool().curX - viewRect.x) / zoomFactor - (canvasHolder.getTool().lastX - viewRect.x) / zoomFactor;
            int curDy = (canvasHolder.getTool().curY - viewRect.y) / zoomFactor - (canvasHolder.getTool().lastY - viewRect.y) / zoomFactor;

            sessionState.writePair((byte) curDx, (byte) curDy);
            canvasHolder.drawStroke(canvasHolder.getTool().curX, canvasHolder.getTool().curY, 2, 0, appGraphics);

            // The path keeps the raw pointer point, while the drawn and recorded step uses the
            // clamped one.
            canvasHolder.addPathPoint(pt);
        } else {
            canvasHolder.panView(
                    canvasHolder.getTool().curX - canvasHolder.getTool().lastX,
                    canvasHolder.getTool().curY - canvasHolder.getTool().lastY);

            canvasHolder.redrawSelection();
        }

        return true;
    }

    /**
     * A press inside the existing selection with no modifiers switches to moving it (value 1) and
     * starts an update. Any other press starts a new outline (value 0): alt is kept as removeMode,
     * and without shift or alt the existing marks are cleared so the new rectangle replaces them.
     */
    public void pressMarquee(Point pt, boolean shift, boolean alt)
    {
        if (canvasHolder.getSelection().isMarked(
                srcRect.x + (pt.x - viewRect.x) / zoomFactor,
                srcRect.y + (pt.y - viewRect.y) / zoomFactor)
                && !shift && !alt) {
            canvasHolder.getSelection().setValue(1);
            canvasHolder.beginUpdate();
            canvasHolder.resetPanOffset();
        } else {
            canvasHolder.getSelection().setValue(0);
            removeMode = alt;
            if (!shift && !alt) {
                canvasHolder.getSelection().syncFlags();
                canvasHolder.getSelection().clearFlags();
            }
        }
    }

    /**
     * Selects from the release point with a fill in mode 1, range colorBox.rangeEnd. Shift or alt
     * backs up the old selection first and combines afterwards, 0 for shift and 1 for alt; without
     * them the fill result becomes the selection. The click is recorded in picture coordinates.
     */
    public void releaseWand(Point pt, boolean shift, boolean alt)
    {
        if (shift || alt) {
            canvasHolder.backupSelection();
        }

        canvasHolder.getSelection().syncFlags();
        canvasHolder.getSelection().clearFlags();

        if (canvasHolder.getSelection().hasSelection)
            canvasHolder.beginUpdate();

        sessionState.recordWand(
                (pt.x - viewRect.x) / zoomFactor + srcRect.x,
                (pt.y - viewRect.y) / zoomFactor + srcRect.y,
                colorBox.rangeEnd, shift ? 1 : 0, alt ? 1 : 0);

        canvasHolder.fill(
                srcRect.x + (pt.x - viewRect.x) / zoomFactor,
                srcRect.y + (pt.y - viewRect.y) / zoomFactor,
                canvasHolder.getTool().tint.getArgb(), alphaEnabled, 1, colorBox.rangeEnd, 0
        );

        if (canvasHolder.getSelection().hasSelection)
            canvasHolder.endUpdate();

        if (!shift && !alt) {
            canvasHolder.getSelection().hasSelection = true;
        } else {
            canvasHolder.combineSelection(shift ? 0 : 1);
        }

        canvasHolder.refreshSelection();

        // Counted only in state 0; this handler does not check the step.
        if (sessionState.getState() == 0) toolCounts[toolBar.getSelected()]++;

        canvasHolder.finishSelection();
    }

    /**
     * Value 0 finishes a new rectangle: shift makes it square and alt makes the start its centre.
     * Value 1 ends a move of the selection and records it as a rectangle from start to release in
     * picture coordinates.
     */
    public void releaseMarquee(Point pt, boolean shift, boolean alt)
    {
        if (canvasHolder.getSelection().getValue() == 0)
        {
            // Square: |dy| becomes |dx| while keeping the drag's vertical direction, so a drag
            // from (10, 10) to (40, 25) ends at (40, 40).
            int bLen = canvasHolder.getTool().curX - canvasHolder.getTool().startX;

            if (bLen < 0) bLen = -bLen;
            if (shift) {
                canvasHolder.getTool().curY = canvasHolder.getTool().curY > canvasHolder.getTool().startY ? canvasHolder.getTool().startY + bLen : canvasHolder.getTool().startY - bLen;
            }
            if (alt) {
                // Centre: start moves to 2 * start - cur, so start 100 and release 130 span 70 to
                // 130.
                canvasHolder.getTool().startX = canvasHolder.getTool().startX * 2 - canvasHolder.getTool().curX;
                canvasHolder.getTool().startY = canvasHolder.getTool().startY * 2 - canvasHolder.getTool().curY;
            }

            canvasHolder.setRegion(
                    canvasHolder.getTool().startX, canvasHolder.getTool().startY,
                    canvasHolder.getTool().curX, canvasHolder.getTool().curY);

            boolean rm = removeMode;

            sessionState.recordSelectRect(
                    canvasHolder.getPasteRect().x, canvasHolder.getPasteRect().y,
                    canvasHolder.getPasteRect().x + canvasHolder.getPasteRect().width,
                    canvasHolder.getPasteRect().y + canvasHolder.getPasteRect().height,
                    shift ? 1 : 0, rm ? 1 : 0);

            // The alt state captured at press decides the mark value.
            canvasHolder.getSelection().markRectangle(canvasHolder.getSelectionRect(), rm ? 1 : 0);

            // An empty rectangle leaves no selection.
            if (canvasHolder.getSelectionRect().isEmpty())
                canvasHolder.getSelection().hasSelection = false;
            else
                canvasHolder.getSelection().hasSelection = true;
        }
        else
        {
            sessionState.recordSelectRect(
                    (canvasHolder.getTool().startX - viewRect.x) / zoomFactor + srcRect.x,
                    (canvasHolder.getTool().startY - viewRect.y) / zoomFactor + srcRect.y,
                    (canvasHolder.getTool().curX - viewRect.x) / zoomFactor + srcRect.x,
                    (canvasHolder.getTool().curY - viewRect.y) / zoomFactor + srcRect.y,
                    shift ? 1 : 0, alt ? 1 : 0);

            canvasHolder.commitSelection();
            canvasHolder.endUpdate();
        }

        canvasHolder.refreshSelection();

        if (sessionState.getState() == 0) toolCounts[toolBar.getSelected()]++;

        canvasHolder.finishSelection();
    }

    /**
     * Without alt, a press inside the selection stores the start and switches to moving it (value
     * 1); any other press leaves value 0 for a new selection.
     */
    public void pressWand(Point pt, boolean alt)
    {
        if (!alt && canvasHolder.getSelection().isMarked(
                srcRect.x + (pt.x - viewRect.x) / zoomFactor,
                srcRect.y + (pt.y - viewRect.y) / zoomFactor)) {
            canvasHolder.getTool().startX = pt.x;
            canvasHolder.getTool().startY = pt.y;
            canvasHolder.getSelection().setValue(1);
            canvasHolder.beginUpdate();
            canvasHolder.resetPanOffset();
        } else
            canvasHolder.getSelection().setValue(0);
    }

    /**
     * Same press rule as pressMarquee for the lasso. A new outline also records its first point and
     * restarts the path.
     */
    public void pressLasso(Point pt, boolean shiftMask, boolean alt)
    {
        if (canvasHolder.getSelection().isMarked(
                srcRect.x + (pt.x - viewRect.x) / zoomFactor,
                srcRect.y + (pt.y - viewRect.y) / zoomFactor)
                && !shiftMask && !alt) {
            canvasHolder.getSelection().setValue(1);
            canvasHolder.beginUpdate();
            canvasHolder.resetPanOffset();
        } else {
            canvasHolder.getSelection().setValue(0);
            // The first point is recorded with flag 1 and the shift and alt states.
            sessionState.recordPoint(
                    (pt.x - viewRect.x) / zoomFactor + srcRect.x,
                    (pt.y - viewRect.y) / zoomFactor + srcRect.y,
                    1, shiftMask ? 1 : 0, alt ? 1 : 0);
            removeMode = alt;
            if (!shiftMask && !alt) {
                canvasHolder.getSelection().syncFlags();
                canvasHolder.getSelection().clearFlags();
            }
            canvasHolder.resetPath();
            canvasHolder.addPathPoint(pt);
        }
    }

    /**
     * Value 0 closes the outline: the release point joins the path, the closing segment is drawn
     * from the start to the last point, and the path is marked as a polygon. An outline under 2
     * pixels in both directions, such as a click, gives no selection. Value 1 ends a move as in
     * releaseMarquee.
     */
    public void releaseLasso(Point pt, boolean shiftMask, boolean alt)
    {
        if (canvasHolder.getSelection().getValue() == 0) {
            canvasHolder.addPathPoint(pt);
            canvasHolder.getTool().lastX = canvasHolder.getTool().startX;
            canvasHolder.getTool().lastY = canvasHolder.getTool().startY;

            boolean rm = removeMode;
            sessionState.finishPoints();

            canvasHolder.drawStroke(canvasHolder.getTool().curX, canvasHolder.getTool().curY, 2, 0, appGraphics);

            Polygon selPoly = new Polygon(canvasHolder.getPathCoords(0), canvasHolder.getPathCoords(1), canvasHolder.getPathLength());

            canvasHolder.getSelection().markPolygon(selPoly, rm ? 1 : 0);

            if (selPoly.getBounds().width < 2 && selPoly.getBounds().height < 2)
                canvasHolder.getSelection().hasSelection = false;
            else
                canvasHolder.getSelection().hasSelection = true;
        } else {
            sessionState.recordSelectRect(
                    (canvasHolder.getTool().startX - viewRect.x) / zoomFactor + srcRect.x,
                    (canvasHolder.getTool().startY - viewRect.y) / zoomFactor + srcRect.y,
                    (canvasHolder.getTool().curX - viewRect.x) / zoomFactor + srcRect.x,
                    (canvasHolder.getTool().curY - viewRect.y) / zoomFactor + srcRect.y,
                    shiftMask ? 1 : 0, alt ? 1 : 0);
            canvasHolder.commitSelection();
            canvasHolder.endUpdate();
        }
        canvasHolder.refreshSelection();

        if (sessionState.getState() == 0) toolCounts[toolBar.getSelected()]++;

        canvasHolder.finishSelection();
        canvasHolder.resetPath();
    }

    /**
     * Ends a region drag for tools 8 to 12. Shift squares and alt centres the rectangle as in
     * releaseMarquee; the region is set and moving turned on. Tools 9, 10 and 11 apply their
     * transform at once, to the whole picture when whole (control) is held, then record, count and
     * snapshot it. Tools 8 and 12 keep moving on, so the next drag moves the region and the next
     * release ends in endMove.
     */
    public void releaseShape(boolean square, boolean whole, boolean mirror)
    {
        int bLength = canvasHolder.getTool().curX - canvasHolder.getTool().startX;
        if (bLength < 0) bLength = -bLength;
        if (square) canvasHolder.getTool().curY = canvasHolder.getTool().curY > canvasHolder.getTool().startY ? canvasHolder.getTool().startY + bLength : canvasHolder.getTool().startY - bLength;
        if (mirror) {
            canvasHolder.getTool().startX = canvasHolder.getTool().startX * 2 - canvasHolder.getTool().curX;
            canvasHolder.getTool().startY = canvasHolder.getTool().startY * 2 - canvasHolder.getTool().curY;
        }
        canvasHolder.setRegion(canvasHolder.getTool().startX, canvasHolder.getTool().startY, canvasHolder.getTool().curX, canvasHolder.getTool().curY);
        canvasHolder.moving = true;

        if (toolBar.getSelected() == TOOL_9 || toolBar.getSelected() == TOOL_10 || toolBar.getSelected() == TOOL_11)
        {
            if (whole) canvasHolder.captureRegion(0, 0, picWidth - 1, picHeight - 1);
            // Transform codes: TOOL_9 passes 4, TOOL_10 1 and TOOL_11 2; the colour box offsets
            // and angle go along.
            canvasHolder.applyRegion(toolBar.getSelected() == TOOL_9 ? 4 : toolBar.getSelected() - TOOL_9, 0, colorBox.xOffset, colorBox.yOffset, colorBox.angle);

            canvasHolder.moving = false;
            paintPicture(0);

            if (toolBar.getSelected() == TOOL_10) sessionState.recordUpDown(
                    canvasHolder.getPasteRect().x, canvasHolder.getPasteRect().y,
                    canvasHolder.getPasteRect().x + canvasHolder.getPasteRect().width,
                    canvasHolder.getPasteRect().y + canvasHolder.getPasteRect().height,
                    (whole ? 1 : 0));
            else if (toolBar.getSelected() == TOOL_11) sessionState.recordRightLeft(
                    canvasHolder.getPasteRect().x, canvasHolder.getPasteRect().y,
                    canvasHolder.getPasteRect().x + canvasHolder.getPasteRect().width,
                    canvasHolder.getPasteRect().y + canvasHolder.getPasteRect().height,
                    (whole ? 1 : 0));
            else sessionState.recordRotate(canvasHolder.getPasteRect().x, canvasHolder.getPasteRect().y,
                    canvasHolder.getPasteRect().x + canvasHolder.getPasteRect().width,
                    canvasHolder.getPasteRect().y + canvasHolder.getPasteRect().height,
                    colorBox.xOffset, colorBox.yOffset, colorBox.angle, whole ? 1 : 0);

            if (sessionState.getState() == 0 || sessionState.getStep() == 2) {
                toolCounts[toolBar.getSelected()]++;
                actionCount++;
            }

            canvasHolder.pushSnapshot();
        }
    }

    /**
     * Bucket fill at the picture point with the tool colour and colorBox.rangeStart; with a
     * selection it runs between beginUpdate and endUpdate. Then redraws fully, counts, records and
     * snapshots.
     */
    public void fillAt(Point pt)
    {
        if (canvasHolder.getSelection().hasSelection)
            canvasHolder.beginUpdate();

        canvasHolder.fill(
                srcRect.x + (pt.x - viewRect.x) / zoomFactor,
                srcRect.y + (pt.y - viewRect.y) / zoomFactor,
                canvasHolder.getTool().tint.getArgb(), alphaEnabled, 0, colorBox.rangeStart, 0);

        if (canvasHolder.getSelection().hasSelection)
            canvasHolder.endUpdate();

        paintPicture(0);

        if (sessionState.getState() == 0 ||
                sessionState.getStep() == 2) {
            actionCount++;
            toolCounts[toolBar.getSelected()]++;
        }

        sessionState.recordBucket(
            (pt.x - viewRect.x) / zoomFactor + srcRect.x,
            (pt.y - viewRect.y) / zoomFactor + srcRect.y,
            colorBox.rangeStart);
        canvasHolder.pushSnapshot();
    }

    /**
     * Starts a copy only when a selection exists: captures the whole picture and sets moving.
     * Without one the press does nothing and the drag draws an outline.
     */
    public void beginCopy()
    {
        if (canvasHolder.getSelection().hasSelection) {
            canvasHolder.captureRegion(0, 0, picWidth - 1, picHeight - 1);
            canvasHolder.beginUpdate();
            canvasHolder.resetPanOffset();
            canvasHolder.moving = true;
        }
    }

    /**
     * Draws the final line from the press point to the release point, snapped when shift was held,
     * then counts it under TOOL_1, records it in picture coordinates and snapshots.
     */
    public void releaseLine(boolean snap)
    {
        canvasHolder.beginUpdate();

        // last becomes the start so drawWithTool draws from the press point.
        canvasHolder.getTool().lastX = canvasHolder.getTool().startX;
        canvasHolder.getTool().lastY = canvasHolder.getTool().startY;

        int dx = canvasHolder.getTool().curX - canvasHolder.getTool().startX;
        int dy = canvasHolder.getTool().curY - canvasHolder.getTool().startY;

        double w = (double) dx;
        double h = (double) dy;

        // snap the line to the nearest 45 degree direction
        if (snap)
        {
            // The thresholds are tan 22.5 degrees, about 0.414, and tan 67.5 degrees, about 2.414.
            // For dx 10 and dy 10 the slope lies between 4.1 and 24.1, so the end moves to startY
            // + 10; for dx 10 and dy 2 it lies within 4.1 either way and the line goes flat.
            if (h >= 0.41 * w && h <= 2.41 * w) {
                canvasHolder.getTool().curX = canvasHolder.getTool().curX;
                canvasHolder.getTool().curY = canvasHolder.getTool().startY + dx;
            } else if (h >= -0.41 * w && h <= 0.41 * w) {
                canvasHolder.getTool().curX = canvasHolder.getTool().curX;
                canvasHolder.getTool().curY = canvasHolder.getTool().startY;
            } else if (h >= -2.41 * w && h <= -0.41 * w) {
                canvasHolder.getTool().curX = canvasHolder.getTool().curX;
                canvasHolder.getTool().curY = canvasHolder.getTool().startY - dx;
            } else if (h <= 2.41 * w && h <= -2.41 * w) {
                canvasHolder.getTool().curX = canvasHolder.getTool().startX;
                canvasHolder.getTool().curY = canvasHolder.getTool().curY;
            } else if (h >= 2.41 * w && h <= 0.41 * w) {
                canvasHolder.getTool().curX = canvasHolder.getTool().curX;
                canvasHolder.getTool().curY = canvasHolder.getTool().startY + dx;
            } else if (h >= 0.41 * w && h <= -0.41 * w) {
                canvasHolder.getTool().curX = canvasHolder.getTool().curX;
                canvasHolder.getTool().curY = canvasHolder.getTool().startY;
            } else if (h <= -2.41 * w && h >= -0.41 * w) {
                canvasHolder.getTool().curX = canvasHolder.getTool().curX;
                canvasHolder.getTool().curY = canvasHolder.getTool().startY - dx;
            } else if (h >= 2.41 * w && h >= -2.41 * w) {
                canvasHolder.getTool().curX = canvasHolder.getTool().startX;
                canvasHolder.getTool().curY = canvasHolder.getTool().curY;
            }
        }

        canvasHolder.drawWithTool(canvasHolder.getTool().curX, canvasHolder.getTool().curY, 0, 0, 0, appGraphics);

        if (sessionState.getState() == 0 || sessionState.getStep() == 2)
        {
            actionCount++;
            toolCounts[TOOL_1]++;
            brushCounts[brushBar.getSelected()]++;
        }

        sessionState.recordLine(
                (canvasHolder.getTool().lastX - viewRect.x) / zoomFactor + srcRect.x,
                (canvasHolder.getTool().lastY - viewRect.y) / zoomFactor + srcRect.y,
                (canvasHolder.getTool().curX - viewRect.x) / zoomFactor + srcRect.x,
                (canvasHolder.getTool().curY - viewRect.y) / zoomFactor + srcRect.y);

        canvasHolder.pushSnapshot();
        canvasHolder.endUpdate();
    }

    /**
     * Draws the final rectangle, squared by shift and centred by alt as in the drag preview, with
     * style toolBar.getSelected() - 2: TOOL_2 gives 0 and TOOL_4 gives 2. TOOL_2 is recorded with
     * recordRect, TOOL_4 with recordFilledRect.
     */
    public void releaseRect(boolean square, boolean mirror)
    {
        canvasHolder.beginUpdate();

        int dx = canvasHolder.getTool().curX - canvasHolder.getTool().startX;
        if (dx < 0) dx = -dx;
        if (square) canvasHolder.getTool().curY = canvasHolder.getTool().curY > canvasHolder.getTool().startY ? canvasHolder.getTool().startY + dx : canvasHolder.getTool().startY - dx;
        if (mirror) {
            canvasHolder.getTool().startX = canvasHolder.getTool().startX * 2 - canvasHolder.getTool().curX;
            canvasHolder.getTool().startY = canvasHolder.getTool().startY * 2 - canvasHolder.getTool().curY;
        }
        canvasHolder.drawRectangle(canvasHolder.getTool().startX, canvasHolder.getTool().startY, canvasHolder.getTool().curX, canvasHolder.getTool().curY, 0, toolBar.getSelected() - 2, appGraphics);

        if (sessionState.getState() == 0 || sessionState.getStep() == 2) {
            actionCount++;
            toolCounts[toolBar.getSelected()]++;
            brushCounts[brushBar.getSelected()]++;
        }

        if (toolBar.getSelected() == TOOL_2) {
            sessionState.recordRect(
                    (canvasHolder.getTool().startX - viewRect.x) / zoomFactor + srcRect.x,
                    (canvasHolder.getTool().startY - viewRect.y) / zoomFactor + srcRect.y,
                    (canvasHolder.getTool().curX - viewRect.x) / zoomFactor + srcRect.x,
                    (canvasHolder.getTool().curY - viewRect.y) / zoomFactor + srcRect.y);

        } else {
            sessionState.recordFilledRect(
                    (canvasHolder.getTool().startX - viewRect.x) / zoomFactor + srcRect.x,
                    (canvasHolder.getTool().startY - viewRect.y) / zoomFactor + srcRect.y,
                    (canvasHolder.getTool().curX - viewRect.x) / zoomFactor + srcRect.x,
                    (canvasHolder.getTool().curY - viewRect.y) / zoomFactor + srcRect.y);
        }

        canvasHolder.pushSnapshot();
        canvasHolder.endUpdate();
    }

    /**
     * Same as releaseRect for ellipses; the style (selected - TOOL_3 + 2) / 2 - 1 gives 0 for
     * TOOL_3 and 1 for TOOL_5.
     */
    public void releaseEllipse(boolean shiftMask, boolean mirror)
    {
        canvasHolder.beginUpdate();

        int dx = canvasHolder.getTool().curX - canvasHolder.getTool().startX;
        if (dx < 0) dx = -dx;
        if (shiftMask) canvasHolder.getTool().curY = canvasHolder.getTool().curY > canvasHolder.getTool().startY ? canvasHolder.getTool().startY + dx : canvasHolder.getTool().startY - dx;
        if (mirror) {
            canvasHolder.getTool().startX = canvasHolder.getTool().startX * 2 - canvasHolder.getTool().curX;
            canvasHolder.getTool().startY = canvasHolder.getTool().startY * 2 - canvasHolder.getTool().curY;
        }
        canvasHolder.drawEllipse(canvasHolder.getTool().startX, canvasHolder.getTool().startY, canvasHolder.getTool().curX, canvasHolder.getTool().curY, 0, (toolBar.getSelected() - TOOL_3 + 2) / 2 - 1, appGraphics);

        if (sessionState.getState() == 0 || sessionState.getStep() == 2) {
            actionCount++;
            toolCounts[toolBar.getSelected()]++;
            brushCounts[brushBar.getSelected()]++;
        }

        if (toolBar.getSelected() == TOOL_3) {
            sessionState.recordEllipse(
                    (canvasHolder.getTool().startX - viewRect.x) / zoomFactor + srcRect.x,
                    (canvasHolder.getTool().startY - viewRect.y) / zoomFactor + srcRect.y,
                    (canvasHolder.getTool().curX - viewRect.x) / zoomFactor + srcRect.x,
                    (canvasHolder.getTool().curY - viewRect.y) / zoomFactor + srcRect.y);
        } else {
            sessionState.recordFilledEllipse(
                    (canvasHolder.getTool().startX - viewRect.x) / zoomFactor + srcRect.x,
                    (canvasHolder.getTool().startY - viewRect.y) / zoomFactor + srcRect.y,
                    (canvasHolder.getTool().curX - viewRect.x) / zoomFactor + srcRect.x,
                    (canvasHolder.getTool().curY - viewRect.y) / zoomFactor + srcRect.y);
        }

        canvasHolder.pushSnapshot();
        canvasHolder.endUpdate();
    }

    /**
     * Handles a release by what mouseDown stored. Secondary or control releases on the picture,
     * and any release there with TOOL_17, pick a colour; pendingCommand 0 finishes the picture
     * action; the panel ranges finish their buttons. Afterwards the tool is marked released, a
     * scroll hands srcRect to canvasHolder, and pendingCommand returns to -1.
     */
    public void releaseDraw(Point pt, boolean primary, boolean shiftDown, boolean controlDown, boolean altDown, boolean active)
    {
        canvasHolder.setActive(active);

        Graphics g = getGraphics();

        if (viewRect.contains(pt) && (toolBar.getSelected() == TOOL_17 || !primary ||
                (controlDown && toolBar.getSelected() != TOOL_8 && toolBar.getSelected() != TOOL_12
                        && toolBar.getSelected() != TOOL_9 && toolBar.getSelected() != TOOL_10 && toolBar.getSelected() != TOOL_11)))
        {
            // In polygon spline mode a secondary or control release completes the polygon instead
            // of picking.
            if (toolBar.getSelected() == TOOL_6 && colorBox.splineMode == 1 && (!primary || controlDown)) {
                commitPoints();
            } else {
                // Reads the composed pixel under the release point.
                int rgb = canvasHolder.getLayers().pixelAt(
                        srcRect.x + (pt.x - viewRect.x) / zoomFactor,
                        srcRect.y + (pt.y - viewRect.y) / zoomFactor);

                // Without alpha the pick is made opaque: 0x00336699 becomes 0xFF336699.
                if (!alphaEnabled) rgb = 0xFF000000 | rgb & 0xFFFFFF;

                // Shift also copies alpha; without it only red, green and blue change.
                if (shiftDown) {
                    canvasHolder.getTool().setColor(rgb >> 16 & 0xFF, rgb >> 8 & 0xFF, rgb & 0xFF, rgb >> 24 & 0xFF);
                    colorBox.setChannels(rgb >> 24 & 0xFF, rgb >> 16 & 0xFF, rgb >> 8 & 0xFF, rgb & 0xFF, -1);
                } else {
                    canvasHolder.getTool().setRgb(rgb >> 16 & 0xFF, rgb >> 8 & 0xFF, rgb & 0xFF);
                    colorBox.setRgb(rgb >> 16 & 0xFF, rgb >> 8 & 0xFF, rgb & 0xFF);
                }

                colorBox.paintAll(g, sliderBar.isCollapsed());

                if (sessionState.getState() == 0) toolCounts[toolBar.getSelected()]++;

                palette.paint(g);
            }
        }
        else if (pendingCommand == 0)
        {
            // Mask pick: with a mask entry selected and brush -1, the release sets the entry's
            // colour from the current layer, then releases the entry and restores the brush.
            if (viewRect.contains(pt) && maskEnabled && canvasHolder.getTool().getIndex() == -1 && canvasHolder.getMaskPanel().getSelected() != -1)
            {
                int pixel = canvasHolder.getLayers().currentBuffer().getArgb(
                        srcRect.x + (pt.x - viewRect.x) / zoomFactor,
                        srcRect.y + (pt.y - viewRect.y) / zoomFactor);

                canvasHolder.getMaskPanel().setColor(pixel >> 16 & 0xFF, pixel >> 8 & 0xFF, pixel & 0xFF);

                canvasHolder.getMaskPanel().select(-1);
                canvasHolder.getMaskPanel().refresh();
                canvasHolder.getMaskPanel().paint(g);
                canvasHolder.getTool().restoreBrushType();
                brushBar.setSelected(canvasHolder.getTool().getIndex());
                brushBar.drawIfVisible(g, sliderBar.isCollapsed());
            } else if (toolBar.getSelected() != TOOL_8 && toolBar.getSelected() != TOOL_9
                    && toolBar.getSelected() != TOOL_10 && toolBar.getSelected() != TOOL_11
                    && toolBar.getSelected() != TOOL_12 && toolBar.getSelected() != TOOL_14
                    && toolBar.getSelected() != TOOL_15)
            {
                // Tools other than the pen release through the shape handlers. Brush 9 on tools 0
                // to 7 is drawn as a freehand pen stroke instead, matching dragPoint, so it ends
                // in releasePen.
                if (toolBar.getSelected() != TOOL_0 && (canvasHolder.getTool().getIndex() != 9 || toolBar.getSelected() < 0 || toolBar.getSelected() > 7)) {
                    // Line, rectangle and ellipse first flushCanvas to wipe the preview, then draw
                    // the final shape.
                    if (toolBar.getSelected() == TOOL_1) {
                        flushCanvas();
                        releaseLine(shiftDown);
                    }
                    else if (toolBar.getSelected() == TOOL_2 || toolBar.getSelected() == TOOL_4) {
                        flushCanvas();
                        releaseRect(shiftDown, altDown);
                    }
                    else if (toolBar.getSelected() == TOOL_3 || toolBar.getSelected() == TOOL_5) {
                        flushCanvas();
                        releaseEllipse(shiftDown, altDown);
                    }
                    else if (toolBar.getSelected() == TOOL_6) {
                        // Spline mode 0: each release stores the next anchor after anchor 0 from
                        // the first press; the third release stores anchor 3, then the curve is
                        // drawn through anchors 0, 2, 3, 1, recorded in order 0 to 3, and the
                        // count reset.
                        if (colorBox.splineMode == 0) {
                            canvasHolder.getTool().pointCount++;
                            canvasHolder.getTool().anchorXs[canvasHolder.getTool().pointCount] = pt.x;
                            canvasHolder.getTool().anchorYs[canvasHolder.getTool().pointCount] = pt.y;

                            if (canvasHolder.getTool().pointCount == 3) {
                                flushCanvas();
                                canvasHolder.getTool().pointCount = 0;
                                canvasHolder.drawCurve(
                                        canvasHolder.getTool().anchorXs[0], canvasHolder.getTool().anchorYs[0],
                                        canvasHolder.getTool().anchorXs[2], canvasHolder.getTool().anchorYs[2],
                                        canvasHolder.getTool().anchorXs[3], canvasHolder.getTool().anchorYs[3],
                                        canvasHolder.getTool().anchorXs[1], canvasHolder.getTool().anchorYs[1], 4, 0, appGraphics);
                                sessionState.recordCurve(
                                        (canvasHolder.getTool().anchorXs[0] - viewRect.x) / zoomFactor + srcRect.x,
                                        (canvasHolder.getTool().anchorYs[0] - viewRect.y) / zoomFactor + srcRect.y,
                                        (canvasHolder.getTool().anchorXs[1] - viewRect.x) / zoomFactor + srcRect.x,
                                        (canvasHolder.getTool().anchorYs[1] - viewRect.y) / zoomFactor + srcRect.y,
                                        (canvasHolder.getTool().anchorXs[2] - viewRect.x) / zoomFactor + srcRect.x,
                                        (canvasHolder.getTool().anchorYs[2] - viewRect.y) / zoomFactor + srcRect.y,
                                        (canvasHolder.getTool().anchorXs[3] - viewRect.x) / zoomFactor + srcRect.x,
                                        (canvasHolder.getTool().anchorYs[3] - viewRect.y) / zoomFactor + srcRect.y);
                                if (sessionState.getState() == 0
                                        || sessionState.getStep() == 2) {
                                    actionCount++;
                                    toolCounts[toolBar.getSelected()]++;
                                    brushCounts[brushBar.getSelected()]++;
                                }
                                canvasHolder.pushSnapshot();
                            }
                        } else {
                            // Polygon mode: each release redraws the polygon preview.
                            drawTiny();
                            canvasHolder.drawShape(1, tinyGraphics);
                            flushTinyCopy();
                        }
                    }
                    else if (toolBar.getSelected() == TOOL_7 && viewRect.contains(pt)) {
                        // Bucket fill, only inside the view.
                        fillAt(pt);
                    }
                    else if (toolBar.getSelected() == TOOL_16 && viewRect.contains(pt)) {
                        // Wand selection, then the view is refreshed.
                        releaseWand(pt, shiftDown, altDown);
                        flushCanvas();
                    }
                    else if (toolBar.getSelected() == TOOL_13) {
                        // Text needs a confirmed dialog with non-empty text and a positive size.
                        // Fonts TimesRoman, Helvetica, Dialog and any other record as 0 to 3,
                        // styles PLAIN, BOLD and any other as 0 to 2, and Horizontal or not as 0
                        // or 1.
                        if (dialogs.showTextInputDialog(canvasOrigin(), getSize())
                                && dialogs.getText().length() > 0 && dialogs.getFontSize() > 0) {
                            canvasHolder.drawText(
                                    dialogs.getText(), dialogs.getFontSize(),
                                    dialogs.getSelectedStyle(), dialogs.getSelectedFont(),
                                    dialogs.getSelectedOrientation(), pt, appGraphics);
                            sessionState.recordText(
                                    srcRect.x + (pt.x - viewRect.x) / zoomFactor,
                                    srcRect.y + (pt.y - viewRect.y) / zoomFactor,
                                    dialogs.getFontSize(), dialogs.getSelectedFont().equals("TimesRoman")
                                    ? 0 :
                                    dialogs.getSelectedFont().equals("Helvetica") ? 1 :
                                    dialogs.getSelectedFont().equals("Dialog") ? 2 : 3,
                                    dialogs.getSelectedStyle().equals("PLAIN") ? 0 :
                                    dialogs.getSelectedStyle().equals("BOLD") ? 1 : 2,
                                    dialogs.getSelectedOrientation().equals("Horizontal") ? 0 : 1,
                                    dialogs.getText());

                            if (sessionState.getState() == 0
                                    || sessionState.getStep() == 2) {
                                actionCount++;
                                toolCounts[toolBar.getSelected()]++;
                            }

                            canvasHolder.pushSnapshot();
                        }

                        // Redrawn whether or not the dialog was confirmed.
                        paintPicture(0);
                    }
                } else {
                    // Pen strokes, and brush 9 on tools 0 to 7, end here.
                    releasePen(pt);
                }
            }
            else if (toolBar.getSelected() == TOOL_14) {
                // Marquee and lasso finish their selection, then the view is refreshed.
                releaseMarquee(pt, shiftDown, altDown);
                flushCanvas();
            } else if (toolBar.getSelected() == TOOL_15) {
                releaseLasso(pt, shiftDown, altDown);
                flushCanvas();
            } else if (!canvasHolder.moving) {
                // A region tool that is not moving finishes its rubber band.
                releaseShape(shiftDown, controlDown, altDown);
            } else if (canvasHolder.moving && (toolBar.getSelected() == TOOL_8 || toolBar.getSelected() == TOOL_12)) {
                // A move or copy in progress ends; shift is passed as blend.
                endMove(shiftDown);
            }
        }
        else if (pendingCommand >= 1000 && pendingCommand < 2000) {
            // Palette: primary without control takes the swatch colour; otherwise the tool colour,
            // alpha included, is stored into the swatch.
            if (primary && !controlDown) {
                canvasHolder.getTool().setRgb(
                        palette.getRed(pendingCommand - 1000),
                        palette.getGreen(pendingCommand - 1000),
                        palette.getBlue(pendingCommand - 1000));

                colorBox.setRgb(
                        palette.getRed(pendingCommand - 1000),
                        palette.getGreen(pendingCommand - 1000),
                        palette.getBlue(pendingCommand - 1000));

                colorBox.paintAll(g, sliderBar.isCollapsed());
            } else {
                palette.setSwatch(
                        pendingCommand - 1000,
                        canvasHolder.getTool().tint.getRed(),
                        canvasHolder.getTool().tint.getGreen(),
                        canvasHolder.getTool().tint.getBlue(),
                        canvasHolder.getTool().tint.getAlpha());
            }
            palette.setHighlight(-1);
            palette.paint(g);
        }
        else if (pendingCommand >= 4000 && pendingCommand < 5000)
        {
            canvasHolder.beginUpdate();
            // Zoom step 8001 - 2 * code: button 0 (4000) gives +1, button 1 (4001) gives -1.
            adjustZoom(8001 - pendingCommand * 2, g);
            canvasHolder.endUpdate();
        }
        else if (pendingCommand == 5800)
        {
            // Layer panel scrolling happens here; performAction only repainted the panel at press.
            canvasHolder.getLayers().scrollUp();
            canvasHolder.getLayers().layout(5, margin + 39 + ROW_H, appHeight - 10);
            canvasHolder.getLayers().updateButtons();
            if (sessionState.mode != 2) canvasHolder.getLayers().paint(g);
        }
        else if (pendingCommand == 5801)
        {
            canvasHolder.getLayers().scrollDown();
            canvasHolder.getLayers().layout(5, margin + 39 + ROW_H, appHeight - 10);
            canvasHolder.getLayers().updateButtons();
            if (sessionState.mode != 2) canvasHolder.getLayers().paint(g);
        }
        else if (pendingCommand >= 7000 && pendingCommand < 8000)
        {
            undoButtons.setSelected(-1);
            // code - 7000 is the direction: 0 undo, 1 redo.
            undoRedo(pendingCommand - 7000, g);
            undoButtons.paint(g);
        }
        else if (pendingCommand == 8000)
        {
            clearCanvas();
        }
        else if (pendingCommand >= 9000 && pendingCommand < 12000)
        {
            // 0 = PNG, 1 = JPEG
            int format;
            int byteCount;

            // Either-format button: both encodings are measured and the smaller wins; a tie goes
            // to PNG.
            if (pendingCommand >= 11000) {
                jpgPngButtons.setSelected(-1);
                jpgPngButtons.paint(g);
                int s = sizeAsPng();
                int ps = sizeAsJpeg();
                if (s > ps) {
                    format = 1;
                    byteCount = ps;
                } else {
                    format = 0;
                    byteCount = s;
                }
            } else if (pendingCommand >= 10000) {
                jpegButtons.setSelected(-1);
                jpegButtons.paint(g);
                format = 1;
                byteCount = sizeAsJpeg();
            } else {
                pngButtons.setSelected(-1);
                pngButtons.paint(g);
                format = 0;
                byteCount = sizeAsPng();
            }

            String sizeText;
            // Above 1024 bytes the size shows in KByte, cut to the integer digits plus 3
            // characters: 12345 bytes gives 12 and the string 12.055664, cut to 12.05 KByte.
            if (byteCount > 1024) {
                int fmt = String.valueOf(byteCount / 1024).length();
                String.valueOf((float) (byteCount / 1024)).length();
                String kilo = String.valueOf((float) byteCount / 1024);
                sizeText = String.valueOf(String.valueOf(kilo.substring(0, Math.min(fmt + 3, kilo.length())))).concat(" KByte");
            } else {
                sizeText = String.valueOf(String.valueOf(String.valueOf(byteCount))).concat(" Byte");
            }

            // PNG uses the plain save dialog, JPEG and the either-format button the one with a
            // quality choice. Confirming starts a SubmitThread; cancelling keeps the dialog's
            // quality.
            if ((pendingCommand < 10000 && dialogs.showSaveDialog(canvasOrigin(), getSize(),
                                String.valueOf(String.valueOf(format == 0 ? "PNG " : "JPEG ")).concat(String.valueOf(String.valueOf(sizeText)))))
                    || (pendingCommand >= 10000 && dialogs.showQualitySaveDialog(canvasOrigin(), getSize(),
                        String.valueOf(String.valueOf(format == 0 ? "PNG " : "JPEG ")).concat(String.valueOf(String.valueOf(sizeText)))))) {
                SubmitThread submit = new SubmitThread(this);
                submit.qualityText = dialogs.getQuality();
                submit.command = pendingCommand;
                submit.format = format;
                submit.start();
            } else {
                quality = Integer.parseInt(dialogs.getQuality());
            }
        }

        canvasHolder.getTool().pressed = false;
        // A scroll ends by handing the final srcRect to canvasHolder and closing its update.
        if (pendingCommand == 1) {
            canvasHolder.setZoom(zoomFactor, srcRect);
            canvasHolder.endUpdate();
        }

        // -1 marks that no press is in progress.
        pendingCommand = -1;
        g.dispose();
    }

    /**
     * Handles a drag according to what the press started. Space scrolling and scroll bars move
     * srcRect; picture drags draw freehand steps, shape previews, selection outlines or moves;
     * layer, colour box and slider codes adjust their controls.
     */
    public void dragPoint(Point pt, boolean primary, boolean shiftDown, boolean controlDown, boolean altDown, boolean active)
    {
        dragTo(pt, active);

        if (spaceHeld && pendingCommand == 1) {
            scrollView();
        } else if (canvasHolder.getTool().leftButton && pendingCommand == 0 && canvasHolder.getTool().getIndex() != -1) {
            if (toolBar.getSelected() != TOOL_8
                    && toolBar.getSelected() != TOOL_9
                    && toolBar.getSelected() != TOOL_10
                    && toolBar.getSelected() != TOOL_11
                    && toolBar.getSelected() != TOOL_12
                    && toolBar.getSelected() != TOOL_14
                    && toolBar.getSelected() != TOOL_15) {
                // Freehand when control is up and the tool is the pen, or brush 9 with any tool
                // but TOOL_17; otherwise the selected tool previews its shape.
                if (!controlDown && (toolBar.getSelected() == TOOL_0
                        || canvasHolder.getTool().getIndex() == 9 && toolBar.getSelected() != TOOL_17)) {
                    extendPen(pt);
                } else {
                    switch (toolBar.getSelected())
                    {
                        case 1:
                        {
                            // Each preview starts from a fresh copy of the picture in tinyImage,
                            // draws the shape there and puts it on screen, so the previous preview
                            // disappears.
                            drawTiny();
                            canvasHolder.getTool().lastX = canvasHolder.getTool().startX;
                            canvasHolder.getTool().lastY = canvasHolder.getTool().startY;
                            int bLen = canvasHolder.getTool().curX - canvasHolder.getTool().startX;
                            int b = canvasHolder.getTool().curY - canvasHolder.getTool().startY;
                            double w = (double) bLen;
                            double h = (double) b;
                            // Shift previews the same 45 degree snapping that releaseLine applies.
                            if (shiftDown) {
                                if (h >= 0.41 * w && h <= 2.41 * w) {
                                    canvasHolder.drawStroke(canvasHolder.getTool().curX, canvasHolder.getTool().startY + bLen, 1, 0, tinyGraphics);
                                } else if (h >= -0.41 * w && h <= 0.41 * w) {
                                    canvasHolder.drawStroke(canvasHolder.getTool().curX, canvasHolder.getTool().startY, 1, 0, tinyGraphics);
                                } else if (h >= -2.41 * w && h <= -0.41 * w) {
                                    canvasHolder.drawStroke(canvasHolder.getTool().curX, canvasHolder.getTool().startY - bLen, 1, 0, tinyGraphics);
                                } else if (h <= 2.41 * w && h <= -2.41 * w) {
                                    canvasHolder.drawStroke(canvasHolder.getTool().startX, canvasHolder.getTool().curY, 1, 0, tinyGraphics);
                                } else if (h >= 2.41 * w && h <= 0.41 * w) {
                                    canvasHolder.drawStroke(canvasHolder.getTool().curX, canvasHolder.getTool().startY + bLen, 1, 0, tinyGraphics);
                                } else if (h >= 0.41 * w && h <= -0.41 * w) {
                                    canvasHolder.drawStroke(canvasHolder.getTool().curX, canvasHolder.getTool().startY, 1, 0, tinyGraphics);
                                } else if (h <= -2.41 * w && h >= -0.41 * w) {
                                    canvasHolder.drawStroke(canvasHolder.getTool().curX, canvasHolder.getTool().startY - bLen, 1, 0, tinyGraphics);
                                } else if (h >= 2.41 * w && h >= -2.41 * w) {
                                    canvasHolder.drawStroke(canvasHolder.getTool().startX, canvasHolder.getTool().curY, 1, 0, tinyGraphics);
                                }
                            } else {
                                canvasHolder.drawStroke(canvasHolder.getTool().curX, canvasHolder.getTool().curY, 1, 0, tinyGraphics);
                            }
                            flushTinyCopy();
                            break;
                        }
                        case 2:
                        case 4:
                        {
                            drawTiny();
                            int bLength = canvasHolder.getTool().curX - canvasHolder.getTool().startX;
                            if (bLength < 0) bLength = -bLength;
                            // Rectangle preview with the release rules: shift sets |dy| to |dx|,
                            // and alt mirrors the start through the press point so that point
                            // becomes the centre.
                            canvasHolder.drawRectangle(
                                    altDown ? canvasHolder.getTool().startX * 2 - canvasHolder.getTool().curX : canvasHolder.getTool().startX,
                                    altDown ? canvasHolder.getTool().startY * 2 - (shiftDown
                                            ? (canvasHolder.getTool().curY > canvasHolder.getTool().startY ? canvasHolder.getTool().startY + bLength : canvasHolder.getTool().startY - bLength)
                                            : canvasHolder.getTool().curY) : canvasHolder.getTool().startY,
                                    canvasHolder.getTool().curX,
                                    shiftDown ? (canvasHolder.getTool().curY > canvasHolder.getTool().startY ? canvasHolder.getTool().startY + bLength : canvasHolder.getTool().startY - bLength) : canvasHolder.getTool().curY,
                                    1, 0, tinyGraphics);
                            flushTinyCopy();
                            break;
                        }
                        case 3:
                        case 5:
                        {
                            drawTiny();
                            int bLength2 = canvasHolder.getTool().curX - canvasHolder.getTool().startX;
                            if (bLength2 < 0) bLength2 = -bLength2;
                            canvasHolder.drawEllipse(
                                    altDown ? canvasHolder.getTool().startX * 2 - canvasHolder.getTool().curX : canvasHolder.getTool().startX,
                                    altDown ? canvasHolder.getTool().startY * 2 - (shiftDown
                                            ? (canvasHolder.getTool().curY > canvasHolder.getTool().startY ? canvasHolder.getTool().startY + bLength2 : canvasHolder.getTool().startY - bLength2)
                                            : canvasHolder.getTool().curY) : canvasHolder.getTool().startY,
                                    canvasHolder.getTool().curX,
                                    shiftDown ? (canvasHolder.getTool().curY > canvasHolder.getTool().startY ? canvasHolder.getTool().startY + bLength2 : canvasHolder.getTool().startY - bLength2) : canvasHolder.getTool().curY,
                                    1, 0, tinyGraphics);
                            flushTinyCopy();
                            break;
                        }
                        case 6:
                            drawTiny();
                            // Spline mode 0 previews by points placed: 0 a straight line from
                            // anchor 0, 1 a handle mirrored through anchor 0 plus the curve, 2
                            // both handles plus the curve through the pointer. Mirror example:
                            // anchor 100 and pointer 130 put the handle end at 70.
                            if (colorBox.splineMode == 0)
                            {
                                if (canvasHolder.getTool().pointCount == 0) {
                                    canvasHolder.getTool().lastX = canvasHolder.getTool().anchorXs[0];
                                    canvasHolder.getTool().lastY = canvasHolder.getTool().anchorYs[0];
                                    canvasHolder.drawStroke(canvasHolder.getTool().curX, canvasHolder.getTool().curY, 1, 0, tinyGraphics);
                                } else if (canvasHolder.getTool().pointCount == 1) {
                                    canvasHolder.getTool().lastX = canvasHolder.getTool().anchorXs[0] * 2 - canvasHolder.getTool().curX;
                                    canvasHolder.getTool().lastY = canvasHolder.getTool().anchorYs[0] * 2 - canvasHolder.getTool().curY;
                                    canvasHolder.drawStroke(canvasHolder.getTool().curX, canvasHolder.getTool().curY, 1, 0, tinyGraphics);
                                    canvasHolder.drawCurve(canvasHolder.getTool().anchorXs[0], canvasHolder.getTool().anchorYs[0],
                                            canvasHolder.getTool().curX, canvasHolder.getTool().curY,
                                            canvasHolder.getTool().anchorXs[1], canvasHolder.getTool().anchorYs[1], 0, 0, 3, 1, tinyGraphics);
                                } else if (canvasHolder.getTool().pointCount == 2) {
                                    canvasHolder.getTool().lastX = canvasHolder.getTool().anchorXs[0] * 2 - canvasHolder.getTool().anchorXs[2];
                                    canvasHolder.getTool().lastY = canvasHolder.getTool().anchorYs[0] * 2 - canvasHolder.getTool().anchorYs[2];
                                    canvasHolder.drawStroke(canvasHolder.getTool().anchorXs[2], canvasHolder.getTool().anchorYs[2], 1, 0, tinyGraphics);
                                    canvasHolder.getTool().lastX = canvasHolder.getTool().anchorXs[1] * 2 - canvasHolder.getTool().curX;
                                    canvasHolder.getTool().lastY = canvasHolder.getTool().anchorYs[1] * 2 - canvasHolder.getTool().curY;
                                    canvasHolder.drawStroke(canvasHolder.getTool().curX, canvasHolder.getTool().curY, 1, 0, tinyGraphics);
                                    canvasHolder.drawCurve(canvasHolder.getTool().anchorXs[0], canvasHolder.getTool().anchorYs[0], canvasHolder.getTool().anchorXs[2], canvasHolder.getTool().anchorYs[2], canvasHolder.getTool().curX, canvasHolder.getTool().curY, canvasHolder.getTool().anchorXs[1], canvasHolder.getTool().anchorYs[1], 4, 1, tinyGraphics);
                                }
                            } else {
                                // Polygon mode moves the point being dragged.
                                canvasHolder.shape.movePoint(pt.x, pt.y);
                                canvasHolder.drawShape(1, tinyGraphics);
                            }
                            flushTinyCopy();
                            break;
                        default:
                            break;
                    }
                }
            }
            else if (dragSelection(pt)) {
                // A selection move restores the picture each step; a lasso outline is drawn on top
                // of it instead.
                if (canvasHolder.getSelection().getValue() != 0)
                    flushCanvas();
            } else if (!canvasHolder.moving) {
                // Region tools before a move: flushCanvas clears the last outline, then the rubber
                // band is drawn with the same square and centre rules as at release.
                flushCanvas();
                int bLength = canvasHolder.getTool().curX - canvasHolder.getTool().startX;
                if (bLength < 0) bLength = -bLength;
                canvasHolder.drawRectangle(
                        altDown ? canvasHolder.getTool().startX * 2 - canvasHolder.getTool().curX : canvasHolder.getTool().startX,
                        altDown ? canvasHolder.getTool().startY * 2 - (shiftDown
                                ? (canvasHolder.getTool().curY > canvasHolder.getTool().startY ? canvasHolder.getTool().startY + bLength : canvasHolder.getTool().startY - bLength)
                                : canvasHolder.getTool().curY) : canvasHolder.getTool().startY,
                        canvasHolder.getTool().curX,
                        shiftDown ? (canvasHolder.getTool().curY > canvasHolder.getTool().startY ? canvasHolder.getTool().startY + bLength : canvasHolder.getTool().startY - bLength) : canvasHolder.getTool().curY,
                        2, 0, appGraphics);
            }
            else if (canvasHolder.moving
                    && (toolBar.getSelected() == TOOL_8 || toolBar.getSelected() == TOOL_12)) {
                // The picture is restored first except for TOOL_12 without a selection or layers,
                // whose moveRegion repaints the moved picture itself; alt limits the move to
                // horizontal and control to vertical.
                if (canvasHolder.getSelection().hasSelection
                        || layerEnabled
                        || toolBar.getSelected() != TOOL_12)
                    flushCanvas();
                moveRegion(altDown, controlDown);
            }
        }
        else if (pendingCommand == 1)
        {
            // Scroll bar drag.
            scrollView();
        }
        else if (pendingCommand == 5010)
        {
            // Layer scale slider: each step records the scale times 50, recomposites and rebuilds
            // the picture.
            canvasHolder.getLayers().dragSlider(pt);
            sessionState.recordLayer(0, (int) (((ToggleBar) canvasHolder.getLayers().layers.elementAt(canvasHolder.getLayers().cur_layer)).scale * 50));
            if (sessionState.mode != 2) canvasHolder.getLayers().paintToolbar(getGraphics());
            canvasHolder.getLayers().recomposite();
            paintPicture(0);
        }
        else if (pendingCommand == 20001)
        {
            // Colour box codes copy the picked colour into the tool on every step.
            colorBox.pickHueSat(pt);
            canvasHolder.getTool().setColor(
                    colorBox.getChannel(0), colorBox.getChannel(1),
                    colorBox.getChannel(2), colorBox.getChannel(3));
            colorBox.paintAll(getGraphics(), sliderBar.isCollapsed());
        }
        else if (pendingCommand >= 20002 && pendingCommand <= 20007
                || pendingCommand == 20009 || pendingCommand == 20010
                || pendingCommand == 20011 || pendingCommand == 20012) {
            // 20006 to 20012 each move their own control, 20007 also updating density; 20002 to
            // 20005 pick channel code - 20002, 0 to 3.
            if (pendingCommand == 20006)
                colorBox.pickValue(pt, 0, -1);
            else if (pendingCommand == 20007)
            {
                colorBox.dragBrightness(pt);
                canvasHolder.getTool().setDensity(colorBox.brightness);
            }
            else if (pendingCommand == 20009)
                colorBox.pickRange(pt, colorBox.mode);
            else if (pendingCommand == 20010)
                colorBox.dragXOffset(pt);
            else if (pendingCommand == 20011)
                colorBox.dragYOffset(pt);
            else if (pendingCommand == 20012)
                colorBox.pickAngle(pt);
            else
                colorBox.pickChannel(pt, pendingCommand - 20002);
            canvasHolder.getTool().setColor(
                    colorBox.getChannel(0), colorBox.getChannel(1),
                    colorBox.getChannel(2), colorBox.getChannel(3));
            colorBox.paintAll(getGraphics(), sliderBar.isCollapsed());
        }
        else if (pendingCommand == 20)
        {
            // Shift is passed to dragSize as 1.
            canvasHolder.getSlider().dragSize(pt, shiftDown ? 1 : 0);
            canvasHolder.getSlider().refresh();
            canvasHolder.getTool().setBrush(
                    canvasHolder.getSlider().getBrushWidth(),
                    canvasHolder.getSlider().getBrushHeight(),
                    canvasHolder.getSlider().getAngle());
            canvasHolder.getSlider().paint(getGraphics());
        }
        else if (pendingCommand == 23)
        {
            canvasHolder.getSlider().dragAngle(pt);
            canvasHolder.getSlider().refresh();
            canvasHolder.getTool().setBrush(
                    canvasHolder.getSlider().getBrushWidth(),
                    canvasHolder.getSlider().getBrushHeight(),
                    canvasHolder.getSlider().getAngle());
            canvasHolder.getSlider().paint(getGraphics());
        }
    }

    /**
     * Turns AWT presses and releases into the handlers. 0x10 and 4 are InputEvent's BUTTON1_MASK
     * and BUTTON3_MASK; a press with neither, such as the middle button, counts as primary. 501
     * and 502 are MOUSE_PRESSED and MOUSE_RELEASED. The playback panel gets the event first in
     * modes 1 and 2; editing gets it only outside mode 2, with the recorder state below 1 and no
     * playback button held.
     */
    protected void processMouseEvent(MouseEvent e) {
        Point mp = e.getPoint();
        int id = e.getID();
        boolean primary = (e.getModifiers() & 0x10) == 16;
        int right = (e.getModifiers() & 4) == 4 ? 1 : 0;
        boolean controlDown = e.isControlDown();
        boolean shiftDown = e.isShiftDown();
        boolean altDown = e.isAltDown();
        Graphics g = getGraphics();
        if (!primary && right == 0) {
            primary = true;
        }
        switch (id) {
            case 501:
                if (sessionState.mode != 0) {
                    pressHandle(mp, primary, shiftDown, controlDown, altDown, true, false);
                }
                if (sessionState.mode != 2 && sessionState.getState() < 1 && pendingTool == 0)
                    mouseDown(mp, primary, shiftDown, controlDown, altDown, true, false);
                break;
            case 502:
                if (sessionState.mode != 0) {
                    releaseHandle(mp, primary, shiftDown, controlDown, altDown, true);
                }
                if (sessionState.mode != 2 && sessionState.getState() < 1 && pendingTool == 0)
                    releaseDraw(mp, primary, shiftDown, controlDown, altDown, true);
                break;
            default:
                break;
        }
        super.processMouseEvent(e);
        g.dispose();
    }

    /**
     * Clears the selection and refreshes the view when there is one; the command is recorded
     * either way.
     */
    public void deselect()
    {
        if (canvasHolder.getSelection().hasSelection) {
            canvasHolder.getSelection().syncFlags();
            canvasHolder.getSelection().clearFlags();
            canvasHolder.getSelection().hasSelection = false;
            canvasHolder.refreshSelection();
            canvasHolder.finishSelection();
            rebuildImage();
            flushCanvas();
        }
        sessionState.recordDeselect();
    }

    /**
     * Acts only when there is no selection, fitting the selection bounds to the unmarked pixels;
     * recorded either way.
     */
    public void selectAll()
    {
        if (!canvasHolder.getSelection().hasSelection) {
            canvasHolder.getSelection().fitBoundsToUnmarked();
            canvasHolder.refreshSelection();
            canvasHolder.finishSelection();
            rebuildImage();
            flushCanvas();
        }
        sessionState.recordSelectAll();
    }

    /**
     * Same steps as selectAll but only when a selection exists; recorded either way.
     */
    public void invertSelection()
    {
        if (canvasHolder.getSelection().hasSelection) {
            canvasHolder.getSelection().fitBoundsToUnmarked();
            canvasHolder.refreshSelection();
            canvasHolder.finishSelection();
            rebuildImage();
            flushCanvas();
        }
        sessionState.recordInvertSelection();
    }

    /**
     * Keyboard shortcuts, handled only outside mode 2 with the recorder state below 1. The i-th
     * character of toolKeys selects TOOL_i and of brushKeys brush i, which works because AWT key
     * codes for letters and for [ ] . / equal those characters. Neither loop acts with control
     * held, so the control combinations below do not also change tool or brush. Any throwable is
     * printed and the key ignored.
     */
    protected void processKeyEvent(KeyEvent e)
    {
        if (sessionState.mode != 2 && sessionState.getState() < 1)
        {
            Graphics g = getGraphics();
            String toolKeys = "FSCDGHJK[]./VTMLWI";
            String brushKeys = "PBAENOXYZUR";
            try {
                switch (e.getID())
                {
                    case KeyEvent.KEY_PRESSED:
                        int i;

                        for (i = 0; i < toolKeys.length(); i++)
                        {
                            if (!e.isControlDown()
                                    && e.getKeyCode() == toolKeys.charAt(i)) {
                                toolBar.focus(i);
                                pendingCommand = 2000 + i;
                                handleToolCommand(g);
                            }
                        }
                        for (i = 0; i < brushKeys.length(); i++)
                        {
                            // Brush keys skip brushes disabled in toolEnabled.
                            if (!e.isControlDown()
                                    && e.getKeyCode() == brushKeys.charAt(i) && toolEnabled[i]) {
                                brushBar.focus(i);
                                pendingCommand = 3000 + i;
                                handleBrushCommand(g);
                            }
                        }

                        switch (e.getKeyCode())
                        {
                            // Backspace and delete clear the canvas.
                            case KeyEvent.VK_BACK_SPACE:
                            case KeyEvent.VK_DELETE:
                                clearCanvas();
                                break;
                            case KeyEvent.VK_SPACE:
                                spaceHeld = true;
                                break;
                            case KeyEvent.VK_LEFT:
                                // Arrow keys with TOOL_12 nudge by one screen pixel as a complete
                                // move, beginMove, one moveRegion step and endMove, so every press
                                // is recorded and snapshotted.
                                if (toolBar.getSelected() == TOOL_12) {
                                    beginMove();
                                    canvasHolder.getTool().curY = canvasHolder.getTool().lastY;
                                    canvasHolder.getTool().curX = canvasHolder.getTool().lastX - 1;
                                    moveRegion(false, false);
                                    endMove(false);
                                }
                                break;
                            case KeyEvent.VK_UP:
                                if (toolBar.getSelected() == TOOL_12) {
                                    beginMove();
                                    canvasHolder.getTool().curY = canvasHolder.getTool().lastY - 1;
                                    canvasHolder.getTool().curX = canvasHolder.getTool().lastX;
                                    moveRegion(false, false);
                                    endMove(false);
                                }
                                break;
                            case KeyEvent.VK_RIGHT:
                                if (toolBar.getSelected() == TOOL_12) {
                                    beginMove();
                                    canvasHolder.getTool().curY = canvasHolder.getTool().lastY;
                                    canvasHolder.getTool().curX = canvasHolder.getTool().lastX + 1;
                                    moveRegion(false, false);
                                    endMove(false);
                                }
                                break;
                            case KeyEvent.VK_DOWN:
                                if (toolBar.getSelected() == TOOL_12) {
                                    beginMove();
                                    canvasHolder.getTool().curY = canvasHolder.getTool().lastY + 1;
                                    canvasHolder.getTool().curX = canvasHolder.getTool().lastX;
                                    moveRegion(false, false);
                                    endMove(false);
                                }
                                break;
                            case KeyEvent.VK_ADD:
                                adjustZoom(1, g);
                                break;
                            case KeyEvent.VK_SUBTRACT:
                                adjustZoom(-1, g);
                                break;
                            case KeyEvent.VK_0:
                            case KeyEvent.VK_NUMPAD0:
                                // Digits set the zoom directly; with control it is 10 plus the
                                // digit, so control 3 gives 13 and control 0 gives 10.
                                setZoomLevel(e.isControlDown() ? 10 : 1);
                                break;
                            case KeyEvent.VK_1:
                            case KeyEvent.VK_NUMPAD1:
                                setZoomLevel(e.isControlDown() ? 11 : 1);
                                break;
                            case KeyEvent.VK_2:
                            case KeyEvent.VK_NUMPAD2:
                                setZoomLevel(e.isControlDown() ? 12 : 2);
                                break;
                            case KeyEvent.VK_3:
                            case KeyEvent.VK_NUMPAD3:
                                setZoomLevel(e.isControlDown() ? 13 : 3);
                                break;
                            case KeyEvent.VK_4:
                            case KeyEvent.VK_NUMPAD4:
                                setZoomLevel(e.isControlDown() ? 14 : 4);
                                break;
                            case KeyEvent.VK_5:
                            case KeyEvent.VK_NUMPAD5:
                                setZoomLevel(e.isControlDown() ? 15 : 5);
                                break;
                            case KeyEvent.VK_6:
                            case KeyEvent.VK_NUMPAD6:
                                setZoomLevel(e.isControlDown() ? 16 : 6);
                                break;
                            case KeyEvent.VK_7:
                            case KeyEvent.VK_NUMPAD7:
                                setZoomLevel(e.isControlDown() ? 17 : 7);
                                break;
                            case KeyEvent.VK_8:
                            case KeyEvent.VK_NUMPAD8:
                                setZoomLevel(e.isControlDown() ? 18 : 8);
                                break;
                            case KeyEvent.VK_9:
                            case KeyEvent.VK_NUMPAD9:
                                setZoomLevel(e.isControlDown() ? 19 : 9);
                                break;
                            // Control S zooms out, control L or A zooms in.
                            case KeyEvent.VK_S:
                                if (e.isControlDown()) {
                                    adjustZoom(-1, g);
                                }
                                break;
                            case KeyEvent.VK_L:
                            case KeyEvent.VK_A:
                                if (e.isControlDown()) {
                                    adjustZoom(1, g);
                                }
                                break;
                            case KeyEvent.VK_F:
                                if (e.isControlDown()) {
                                    selectAll();
                                }
                                break;
                            // Control D deselects, control shift D selects all.
                            case KeyEvent.VK_D:
                                if (e.isControlDown()) {
                                    if (e.isShiftDown()) {
                                        selectAll();
                                    } else {
                                        deselect();
                                    }
                                }
                                break;
                            // Control Z or U undoes, control Y or R redoes, as the undo buttons
                            // do.
                            case KeyEvent.VK_Z:
                            case KeyEvent.VK_U:
                                if (e.isControlDown()) {
                                    undoButtons.setSelected(-1);
                                    undoRedo(0, g);
                                    undoButtons.paint(g);
                                }
                                break;
                            case KeyEvent.VK_Y:
                            case KeyEvent.VK_R:
                                if (e.isControlDown()) {
                                    undoButtons.setSelected(-1);
                                    undoRedo(1, g);
                                    undoButtons.paint(g);
                                }
                                break;
                            case KeyEvent.VK_F1:
                            case KeyEvent.VK_F2:
                                // F1 passes 1 and F2 passes 0 to the shortcut dialog.
                                dialogs.showShortcuts(e.getKeyCode() == KeyEvent.VK_F1 ? 1 : 0, canvasOrigin(), getSize(), applet.parent);
                                break;
                            case KeyEvent.VK_G:
                            case KeyEvent.VK_I:
                                if ((e.getKeyCode() == KeyEvent.VK_G && e.isControlDown())
                                        || (e.getKeyCode() == KeyEvent.VK_I && e.isControlDown() && e.isShiftDown())) {
                                    invertSelection();
                                }
                                break;
                            case KeyEvent.VK_F3:
                            case KeyEvent.VK_F4:
                                // Elapsed time for the about dialog: 125000 ms gives 2 minutes and
                                // 5 seconds.
                                Date today = new Date();
                                nowTime = today.getTime() + elapsedOffset;
                                dialogs.showAbout(
                                        e.getKeyCode() == KeyEvent.VK_F3 ? 1 : 0, canvasOrigin(), getSize(), applet.parent,
                                        actionCount, undoCount, redoCount, clearCount, maxLayers, brushCounts, toolCounts, (int) ((nowTime - startTime) / 60000),
                                        (int) (((nowTime - startTime) % 60000) / 1000));
                                break;
                            case KeyEvent.VK_X:
                                if (e.isControlDown()) {
                                    // Control X toggles the tool column.
                                    toggleSlider();
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case KeyEvent.KEY_RELEASED:
                        switch (e.getKeyCode()) {
                            case KeyEvent.VK_SPACE:
                                // Releasing space makes the next press draw again.
                                spaceHeld = false;
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
            g.dispose();
        }
    }

    /**
     * Moves repaint the layer row under the pointer when layers are on and editing is possible;
     * drags go to the playback thumb while button 3 is held, and to dragPoint outside mode 2 with
     * the recorder state below 1.
     */
    protected void processMouseMotionEvent(MouseEvent e)
    {
        Point pt = e.getPoint();
        int id = e.getID();
        boolean primary = (e.getModifiers() & 0x10) == 16;
        int right = (e.getModifiers() & 4) == 4 ? 1 : 0;
        boolean controlDown = e.isControlDown();
        boolean shiftDown = e.isShiftDown();
        boolean altDown = e.isAltDown();
        if (!primary && right == 0) primary = true;

        switch (id)
        {
            case MouseEvent.MOUSE_MOVED:
            {
                int result;
                if (sessionState.mode != 2 && sessionState.getState() < 1 && layerEnabled
                        && (result = canvasHolder.getLayers().hoverTest(pt)) > -1) {
                    Graphics hover = getGraphics();
                    canvasHolder.getLayers().paintLayer(hover, result);
                    hover.dispose();
                }
                break;
            }
            case MouseEvent.MOUSE_DRAGGED:
                if (pendingTool == 12003 && sessionState.mode != 0)
                    dragHandle(pt, primary, controlDown, true);
                if (sessionState.mode != 2 && sessionState.getState() < 1)
                    dragPoint(pt, primary, shiftDown, controlDown, altDown, true);
                break;
            default:
                break;
        }
        super.processMouseMotionEvent(e);
    }

    /**
     * Paints without Component.update's background clear.
     */
    public void update(Graphics g) { paint(g); }

    // the length is written as a single character in front of the text
    public void writeField(OutputStreamWriter ow, String text) throws Exception {
        // The length counts the chars of text, not its encoded bytes.
        ow.write(text.length());
        ow.write(text);
    }

    /**
     * Measures the full-size JPEG by encoding into memory at the current quality; any failure
     * returns 0.
     */
    public int sizeAsJpeg() {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            encodePicture(picWidth, picHeight, buffer, 1);
            buffer.close();
            return buffer.size();
        } catch (Exception e) { return 0; }
    }

    /**
     * Same for PNG.
     */
    public int sizeAsPng() {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            encodePicture(picWidth, picHeight, buffer, 0);
            buffer.close();
            return buffer.size();
        } catch (Exception e) { return 0; }
    }

    /**
     * Builds the whole upload body in memory, then posts it to cgiUrl. The body holds
     * length-prefixed fields in a fixed order: name, actionCount, minutes, seconds, undoCount,
     * redoCount, clearCount, maxLayers, 18 tool counts and 11 brush counts. Then come two
     * string sections, an optional scaled catalog image, the full-size image, and an animation
     * section in mode 1. submitState moves 0 to 5 as each stage is reached, so its value shows how
     * far a failed submission got.
     */
    public void submitPicture(int format) throws Throwable {

        submitState = 0;
        // The saving dialog stays up through the upload; SubmitThread disposes it on failure.
        dialogs.showSavingDialog(canvasOrigin(), getSize());

        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Text fields and raw image bytes share one buffer. The writer holds text back until
        // flushed, so each flush below comes before bytes are written straight into buffer.
        OutputStreamWriter ow = new OutputStreamWriter(buffer, "Shift_JIS");

        // A null picName is sent as an empty field.
        if (picName == null) {
            writeField(ow, "");
        } else {
            writeField(ow, String.valueOf(picName));
        }
        writeField(ow, String.valueOf(actionCount));

        Date today = new Date();

        nowTime = elapsedOffset + today.getTime();

        // Elapsed time including elapsedOffset: 125000 ms gives minutes 2 and seconds 5.
        int minutes = (int) ((nowTime - startTime) / 60000);
        int seconds = (int) (nowTime - startTime) % 60000 / 1000;

        writeField(ow, String.valueOf(minutes));
        writeField(ow, String.valueOf(seconds));
        writeField(ow, String.valueOf(undoCount));
        writeField(ow, String.valueOf(redoCount));
        writeField(ow, String.valueOf(clearCount));
        writeField(ow, String.valueOf(maxLayers));

        // The counts are written in index order. The receiver depends on exactly STAT_COUNT tool
        // fields followed by BRUSH_COUNT brush fields.
        for (int i = 0; i < STAT_COUNT; i++) writeField(ow, String.valueOf(toolCounts[i]));
        for (int i = 0; i < BRUSH_COUNT; i++) writeField(ow, String.valueOf(brushCounts[i]));

        ow.write("Content-type:string\r\n\r\n");
        ow.write(passwordOne);

        ow.write("Content-type:string\r\n\r\n");
        ow.write(passwordTwo);

        // Stage 1: the fixed fields are written.
        submitState = 1;
        // A nonzero catalog adds an extra scaled image ahead of the full one, with the format
        // number after the header's slash.
        if (catalog != 0) {
            ow.write(String.valueOf(String.valueOf(new StringBuffer("Content-type:catalog/").append(String.valueOf(format)).append("\r\n\r\n"))));
            ow.flush();
            encodePicture(catalogWidth, catalogHeight, buffer, format);
        }

        submitState = 2;

        // The full picture follows, then in mode 1 the animation.
        ow.write(String.valueOf(String.valueOf(new StringBuffer("Content-type:image/").append(String.valueOf(format)).append("\r\n\r\n"))));
        ow.flush();
        encodePicture(picWidth, picHeight, buffer, format);
        ow.write("\r\n");
        if (sessionState.mode == 1) {
            ow.write("Content-type:animation/\r\n\r\n");
            ow.flush();
            writeAnimation(buffer, minutes, seconds);
        }
        buffer.close();

        byte[] body = buffer.toByteArray();

        URLConnection conn = cgiUrl.openConnection();

        // One particular connection class name sends the body through postBytes on a raw socket
        // instead of the URLConnection.
        if (conn.getClass().getName().equals("com.apple.mrj.protocol.www.http.HTTPURLConnection")) {
            postBytes(body);
        } else {
            submitState = 3;

            // Stages 3 to 5 mark opening the output, writing the body and reading the reply; the
            // reply is read to the end and discarded.
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setUseCaches(false);

            conn.setRequestProperty("Content-type", "application/octet-stream");

            OutputStream op = conn.getOutputStream();
            op.write(body);
            op.close();

            submitState = 4;
            BufferedReader ip = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String line;
            try {
                while ((line = ip.readLine()) != null) { }
            } catch (Throwable t) { throw t; }
            submitState = 5;
            ip.close();
        }
        dialogs.savingDialog.dispose();
    }

    /**
     * Sends the body as a raw HTTP/1.0 POST to port 80 of the cgi host, with the path from
     * cgiUrl.getFile(), a content type and the body length, then echoes the reply lines to
     * standard output. Read errors are printed, and the socket is closed after the reply.
     */
    public void postBytes(byte[] body) throws Exception {
        Socket sk = new Socket(cgiUrl.getHost(), 80);
        InputStream ip = sk.getInputStream();
        OutputStream op = sk.getOutputStream();
        OutputStreamWriter ow = new OutputStreamWriter(op, "Shift_JIS");
        ow.write(String.valueOf(String.valueOf(new StringBuffer("POST ").append(cgiUrl.getFile()).append(" HTTP/1.0\r\n"))));
        ow.write("Content-type: application/octet-stream; boundary=io98w4jsBJmkk\r\n");
        ow.write(String.valueOf(String.valueOf(new StringBuffer("Content-length: ").append(body.length).append("\r\n\r\n"))));
        ow.flush();
        op.write(body);
        op.flush();
        try {
            BufferedReader ir = new BufferedReader(new InputStreamReader(ip, "Shift_JIS"));
            String line;
            while ((line = ir.readLine()) != null) System.out.println(line);
        } catch (Exception e) { e.printStackTrace(); }
        sk.close();
    }

    // format 1 writes a JPEG, format 0 a PNG; the picture is scaled to w x h
    public void encodePicture(int w, int h, OutputStream out, int format) throws IOException
    {
        // Nearest-neighbour scaling: output (x, y) reads source (x * picWidth / w, y * picHeight /
        // h). A 400 pixel wide picture in a 100 wide catalog reads x = 12 for output x = 3.
        PixelBuffer flat = canvasHolder.getLayers().flatten();
        int[] argb = new int[w * h];
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++)
                argb[y * w + x] = flat.getArgb(x * picWidth / w, y * picHeight / h);
        }
        // JPEG uses the current quality; a format other than 0 or 1 writes nothing.
        if (format == 1) {
            new JpegEncoder(argb, w, h, quality, 0, out).write();
        } else if (format == 0) {
            PngWriter pw = new PngWriter(w, h);
            // The DataOutputStream is flushed but not closed, so out stays open for what is
            // written after the image.
            DataOutputStream da = new DataOutputStream(out);
            pw.writePng(argb, da);
            da.flush();
        }
    }

    /**
     * Writes the recorded script as chunks: eight fixed leading bytes, then a header, a text and a
     * data chunk, and an end chunk. Each chunk is a 4-byte big-endian length, four fixed bytes
     * followed by the payload, and a CRC32 over those four bytes and the payload; the length
     * counts only the payload.
     */
    public void writeAnimation(OutputStream out, int minutes, int seconds) throws IOException {
        DataOutputStream df = new DataOutputStream(out);
        df.writeByte(80);
        df.writeByte(79);
        df.writeByte(79);
        df.writeByte(69);
        df.writeByte(75);
        df.writeByte(65);
        df.writeByte(75);
        df.writeByte(73);

        CRC32 crc32 = new CRC32();
        ByteArrayOutputStream headerStream = new ByteArrayOutputStream();
        DataOutputStream da = new DataOutputStream(headerStream);
        da.writeByte(80);
        da.writeByte(72);
        da.writeByte(69);
        da.writeByte(68);
        // Header payload: width, height, elapsed minutes and seconds, the number of script bytes
        // in the data chunk, and 1 when picName is set, else 0.
        da.writeInt(picWidth);
        da.writeInt(picHeight);
        da.writeInt(minutes);
        da.writeInt(seconds);
        da.writeInt(sessionState.writePos + 2);
        if (picName == null)
            da.writeByte(0);
        else
            da.writeByte(1);
        da.close();
        byte[] header = headerStream.toByteArray();
        // header.length - 4 leaves out the four fixed bytes at its start.
        df.writeInt(header.length - 4);
        df.write(header);
        crc32.reset();
        crc32.update(header);
        df.writeInt((int) crc32.getValue());

        String s = " PaintBoard http://www.paint-bbs.example/ (c)Sample  ";
        // The chunk copies s.length() bytes of s.getBytes(), which matches the string only while
        // every character encodes to one byte.
        byte[] text = new byte[s.length() + 4];
        text[0] = 80;
        text[1] = 84;
        text[2] = 88;
        text[3] = 84;
        System.arraycopy(s.getBytes(), 0, text, 4, s.length());
        df.writeInt(text.length - 4);
        crc32.reset();
        crc32.update(text);
        df.write(text);
        df.writeInt((int) crc32.getValue());

        ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
        dataStream.write(80);
        dataStream.write(68);
        dataStream.write(65);
        dataStream.write(84);
        // Deflated at level 9, the highest compression; the four fixed bytes stay outside the
        // compressed part.
        DeflaterOutputStream dfo = new DeflaterOutputStream(dataStream, new Deflater(9));
        // writePos + 2 bytes of the recorder buffer, the count given in the header.
        for (int i = 0; i < sessionState.writePos + 2; i++)
            dfo.write(sessionState.buffer[i]);
        dfo.finish();
        dfo.close();
        byte[] data = dataStream.toByteArray();
        df.writeInt(data.length - 4);
        df.write(data);
        crc32.reset();
        crc32.update(data);
        df.writeInt((int) crc32.getValue());

        byte[] end = new byte[4];
        end[0] = 80;
        end[1] = 69;
        end[2] = 78;
        end[3] = 68;
        // The end chunk has length 0 and its CRC covers only its four fixed bytes.
        df.writeInt(0);
        crc32.reset();
        crc32.update(end);
        df.write(end);
        df.writeInt((int) crc32.getValue());
        df.flush();
    }

    /**
     * Runs the upload on its own thread. JPEG and either-format commands first take the quality
     * typed in the dialog; any failure, a bad quality number included, closes the saving dialog
     * and shows the error dialog. After success with a targetUrl it shows the finished dialog,
     * opens the target in targetFrame or the current page, closes the popup frame when one is
     * used, runs finalization and exits the VM.
     */
    static class SubmitThread extends Thread {
        int format;
        int command;
        String qualityText;
        private final DrawingCanvas canvas;

        SubmitThread(DrawingCanvas canvas) { this.canvas = canvas; }

        public void run() {
            try {
                // ok stays 1 only when submitPicture returns normally.
                int ok = 1;
                try {
                    if (command >= 11000) {
                        canvas.quality = Integer.parseInt(qualityText);
                        canvas.submitPicture(format);
                    } else if (command >= 10000) {
                        canvas.quality = Integer.parseInt(qualityText);
                        canvas.submitPicture(format);
                    } else {
                        canvas.submitPicture(format);
                    }
                } catch (Throwable t) {
                    ok = 0;
                    canvas.dialogs.savingDialog.dispose();
                    canvas.dialogs.showSaveErrorDialog(canvas.canvasOrigin(), canvas.getSize());
                }
                if (ok == 1 && canvas.targetUrl != null) {
                    canvas.dialogs.showSaveFinishedDialog(canvas.canvasOrigin(), canvas.getSize());
                    if (canvas.targetFrame == null) {
                        canvas.applet.getAppletContext().showDocument(canvas.targetUrl);
                        if (canvas.applet.usePopup) {
                            canvas.applet.popupFrame.hide();
                            canvas.applet.popupFrame.dispose();
                        }
                        Runtime rt = Runtime.getRuntime();
                        if (rt != null) rt.runFinalization();
                        System.gc();
                        System.exit(0);
                    } else {
                        canvas.applet.getAppletContext().showDocument(canvas.targetUrl, canvas.targetFrame);
                        if (canvas.applet.usePopup) {
                            canvas.applet.popupFrame.hide();
                            canvas.applet.popupFrame.dispose();
                        }
                        Runtime rt = Runtime.getRuntime();
                        if (rt != null) rt.runFinalization();
                        System.gc();
                        System.exit(0);
                    }
                }
            } catch (Exception e) { e.printStackTrace(); }
        }
    }

    /**
     * Playback loop that runs while canvas.worker is this thread, so stopThread ends it by
     * clearing worker. In states other than 1 and 3 it sleeps 800 ms and checks again; otherwise
     * it waits 100 ms when the panel value is 2, 250 ms when it is 1, no time for any other value,
     * then runs one stepPlayback.
     */
    static class PollThread extends Thread {
        private final DrawingCanvas canvas;

        PollThread(DrawingCanvas canvas) { this.canvas = canvas; }

        public void run() {
            while (canvas.worker == Thread.currentThread()) {
                if (canvas.sessionState.getState() != 1
                        && canvas.sessionState.getState() != 3) {
                    // An interrupt from stopThread only ends the sleep early; the loop condition
                    // then stops the thread.
                    try {
                        Thread.sleep(800L);
                        continue;
                    } catch (InterruptedException e) {
                        continue;
                    }
                }
                try {
                    if (canvas.toolPanel.getValue() == 2) {
                        Thread.sleep(100L);
                    } else if (canvas.toolPanel.getValue() == 1) {
                        Thread.sleep(250L);
                    }
                } catch (InterruptedException e) { }
                canvas.stepPlayback();
            }
        }
    }
}
