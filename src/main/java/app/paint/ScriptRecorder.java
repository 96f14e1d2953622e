/*
 * Records drawing, selection and layer actions as a compact byte script and replays that script
 * against a DrawingCanvas. Each record method calls beginCommand, lets writeState emit entries
 * only for tool settings that changed, and writes a 0x80 marker with a command code and its
 * operands into buffer. It then closes with a 0x80/END_MARK pair, and writePos rests on that
 * pair's 0x80 so the next command overwrites it; a data byte equal to 0x80 is followed by an
 * escape zero, which readByte skips. finishScript resets the canvas and copies buffer into
 * compiled, after which prepare and repeated playCommands calls replay it one command per call.
 * popCommand and skipNextCommand move writePos back and forth across recorded commands.
 */
package app.paint;

import java.awt.Point;

public class ScriptRecorder {
	/**
	 * Finished script read by playCommands; finishScript fills it from buffer and reload copies it
	 * back into buffer.
	 */
	byte compiled[]; 
	/**
	 * Recording being written; writeMarker and writeByte double it when a write would reach its
	 * last slot.
	 */
	byte buffer[]; 
	/**
	 * Playback cursor into compiled; each play method leaves it on the first byte of the next
	 * entry.
	 */
	int readPos; 
	/**
	 * Where the next marker goes; between commands it sits on the 0x80 of the trailing end pair.
	 */
	int writePos; 
	/**
	 * commandCount rises with beginCommand and the seek methods adjust it; finishScript keeps it
	 * in savedCount and sets it to 0.
	 */
	int commandCount, savedCount;
	/**
	 * Commands replayed so far; prepare starts it from commandCount and parameter entries are not
	 * counted.
	 */
	int playCount; 
	/**
	 * Offset of the two header bytes reserved by recordPoint for a stroke's point count, filled in
	 * by finishPoints.
	 */
	int pointsStart; 
	/**
	 * Deltas accepted by writePair for the current stroke.
	 */
	int pointCount; 
	/**
	 * Set to 1 once any delta of the stroke falls outside -8..7, which rules out packing.
	 */
	int wideCoords;
	/**
	 * playLayerOp and playLayerMove skip painting the layer panel when this is 2; nothing in this
	 * class assigns it.
	 */
	int mode; 
	/**
	 * Only stored by setStep and read by getStep.
	 */
	int step; 
	/**
	 * The last* fields cache the values last written so writeState emits only changes; -1 forces
	 * the next write.
	 */
	int lastTool; 
	/**
	 * RGB part only, alpha is cached per tool; it starts at 255 here and in resetState but at -1
	 * in prepare, and the per-tool alpha cache at -1 still forces the first colour entry either
	 * way.
	 */
	int lastColor; 
	/**
	 * Indexed by lastTool and holds the last alpha written per tool.
	 */
	int lastAlphas[];
	/**
	 * Holds the last density written.
	 */
	int lastDensity; 
	/**
	 * Blend mode and the value from getAirBrush last written.
	 */
	int lastMode, lastEMode; 
	/**
	 * Width, height and angle caches, one slot per brush index.
	 */
	int lastPenA[]; 
	int lastPenB[], lastPenC[];
	/**
	 * One entry per mask slot: the colour last written, or -1 for a slot last recorded as
	 * inactive.
	 */
	int lastMasks[];
	/**
	 * Number of mask slots, taken from host.maskLimit at construction.
	 */
	int slotCount; 
	/**
	 * Starts at 0 and is reset nowhere in this class, so a mask mode of 0 is written only after
	 * another mode has been written.
	 */
	int lastMaskMode; 
	/**
	 * 0 stopped, 1 playing, 2 paused, 3 playback stopped; every record method writes only while
	 * state is below 4.
	 */
	int state; 
	/**
	 * Name of the last entry replayed, taken from the name tables; it gets an E! prefix when
	 * replay throws.
	 */
	String commandName; 
	/**
	 * Passed to the canvas drawing calls and decides whether play methods repaint; finishScript
	 * sets it and playFreehand may clear it for intermediate points.
	 */
	boolean refresh; 

	/**
	 * A 0x80 followed by this code ends the script; it is above every command and parameter code.
	 */
	static final byte END_MARK = 96;
	/**
	 * Codes 1 to 21 are also indexes into COMMAND_NAMES, whose entry 0 is the name used at the
	 * end.
	 */
	static final byte FREEHAND = 1;
	static final byte LINE = 2;
	static final byte RECTANGLE = 3;
	static final byte CIRCLE = 4;
	static final byte BOX_FILL = 5;
	static final byte CIRCLE_FILL = 6;
	static final byte BEZIER = 7;
	static final byte SPLINE = 8;
	static final byte BUCKET = 9;
	static final byte COPY = 10;
	static final byte UPDOWN = 11;
	static final byte RIGHTLEFT = 12;
	static final byte MOVE = 13;
	static final byte TEXT = 14;
	static final byte MARQUEE = 15;
	static final byte LASSO = 16;
	static final byte WAND = 17;
	static final byte ROTATE = 18;
	static final byte M_CANCEL = 19;
	static final byte M_RESUME = 20;
	static final byte M_REVERSE = 21;
	static final String COMMAND_NAMES[] = {"END", "Freehand", "Line",
			"Rectangle", "Circle", "Box Fill", "Circle Fill", "Bezier",
			"Spline", "Bucket", "Copy",
			"Updown", "Rightleft", "Move", "Text",
			"Marquee", "Lasso", "Wand", "Rotate",
			"M_Cancel", "M_Resume", "M_Reverse"};

	/**
	 * Indexed by code minus LAYER_SELECT: 32 gives L_Select and 48 gives Clear at index 16, with
	 * empty strings for 44 to 47.
	 */
	static final String LAYER_NAMES[] = {"L_Select", "L_New", "L_Delete",
			"L_Eye", "L_Mode", "L_On", "L_Anime", "L_Alpha", "L_Up", "L_Down",
			"L_Join", "L_Copy", "", "", "", "", "Clear"};
	/**
	 * Indexed by code minus PARAM_TYPE, so 80 gives P_Type and 89 gives P_EMode.
	 */
	static final String PARAM_NAMES[] = {"P_Type", "P_Color", "P_Dense",
			"P_Mode", "P_Width", "P_Height", "P_Angle", "P_Mask",
			"P_MaskMode", "P_EMode"};
	/**
	 * Layer codes run from 32 to 43, with CLEAR_LAYER at 48.
	 */
	static final byte LAYER_SELECT = 32;
	static final byte LAYER_NEW = 33;
	static final byte LAYER_DELETE = 34;
	static final byte LAYER_EYE = 35;
	static final byte LAYER_MODE = 36;
	static final byte LAYER_ON = 37;
	static final byte LAYER_ANIME = 38;
	static final byte LAYER_ALPHA = 39;
	static final byte LAYER_UP = 40;
	static final byte LAYER_DOWN = 41;
	static final byte LAYER_JOIN = 42;
	static final byte LAYER_COPY = 43;
	static final byte CLEAR_LAYER = 48;
	/**
	 * Parameter codes 80 to 89 mark setting entries, which loadScript and the seek methods do not
	 * count as commands and which playCommands applies without stopping.
	 */
	static final byte PARAM_TYPE = 80;
	static final byte PARAM_COLOR = 81;
	static final byte PARAM_DENSE = 82;
	static final byte PARAM_MODE = 83;
	static final byte PARAM_WIDTH = 84;
	static final byte PARAM_HEIGHT = 85;
	static final byte PARAM_ANGLE = 86;
	static final byte PARAM_MASK = 87;
	static final byte PARAM_MASK_MODE = 88;
	static final byte PARAM_EMODE = 89;
	/**
	 * Canvas whose tools, palette, layers and view both recording and playback read and drive.
	 */
	DrawingCanvas host;
	/**
	 * Drops the references to the canvas and both byte arrays.
	 */
	protected void finalize() { 
		host = null;
		compiled = null;
		buffer = null;
		
	} 
	/**
	 * Starts with 1000-byte buffers, every cache set so the first writeState writes all settings,
	 * and one mask cache entry per host.maskLimit slot.
	 */
	public ScriptRecorder(DrawingCanvas host) {
		this.host = host; 
		lastTool = -1; 
		lastColor = 255; 
		lastDensity = -1;
		lastMode = -1; 

		lastEMode = -1;
		commandName = new String("");
		lastAlphas = new int [DrawingCanvas.BRUSH_COUNT];
		lastPenA = new int [DrawingCanvas.BRUSH_COUNT];
		lastPenB = new int [DrawingCanvas.BRUSH_COUNT];
		lastPenC = new int [DrawingCanvas.BRUSH_COUNT];
		for (int i = 0; i < DrawingCanvas.BRUSH_COUNT; i++) {
			lastAlphas[i] = -1;
			lastPenA[i] = -1;
			lastPenB[i] = -1;
			lastPenC[i] = -1;
		}
		commandCount = 0;
		playCount = 0;
		state = 0;
		step = 0;
		slotCount = host.maskLimit;
		lastMasks = new int [slotCount];
		for (int i = 0; i < slotCount; i++) 
			lastMasks[i] = -1;
		compiled = new byte[1000]; 
		buffer = new byte[1000]; 
		readPos = 0;
		writePos = 0;
	}
	
	public void setStep(int step) { 
		this.step = step; 
	}
	
	public int getStep() { return this.step; }
	/**
	 * Replaces buffer with a copy of script and counts its commands: each 0x80 whose next byte is
	 * not 0 (an escape), a parameter code or END_MARK; layer toggles count too.
	 */
	public void loadScript(final byte script[]) {
		buffer = new byte[script.length];
		commandCount = 0; 
	
		for (int i = 0; i < script.length; i++) 
		{
			buffer[i] = script[i];
			
			// count command markers, skipping parameter and end markers
			if (buffer[i] == -128 && i + 1 < script.length) 
				if (script[i + 1] != PARAM_TYPE && 
					script[i + 1] != PARAM_COLOR &&
					script[i + 1] != PARAM_DENSE && 
					script[i + 1] != PARAM_MODE &&
					script[i + 1] != PARAM_WIDTH &&
					script[i + 1] != PARAM_HEIGHT && 
					script[i + 1] != PARAM_ANGLE &&
					script[i + 1] != PARAM_MASK && 
					script[i + 1] != PARAM_MASK_MODE &&
					script[i + 1] != PARAM_EMODE && 
					script[i + 1] != 0 && 
					script[i + 1] != END_MARK) 
					commandCount++; 
		}
		// Two bytes before the end, which is the 0x80 of the final end pair when script ends with
		// 0x80, END_MARK.
		writePos = script.length - 2; 
	} 
	
	/**
	 * pause, stopPlayback, play and stop set state to 2, 3, 1 and 0 and copy the same value to the
	 * canvas holder's playbackState.
	 */
	public void pause() { 
		state = 2;
		host.canvasHolder.playbackState = 2; 
	} 
	
	public void stopPlayback() { 
		state = 3; 
		host.canvasHolder.playbackState = 3; 
	} 
	
	public void play()
	{ 
		state = 1;
		host.canvasHolder.playbackState = 1; 
	} 
	
	public void stop() 
	{ 
		state = 0; 
		host.canvasHolder.playbackState = 0;
	}
	
	public int getState() { 
		return state; 
	}
	
	/**
	 * Each record method calls this first; playCommands also resets the seed before each entry, so
	 * every command sees the same seed when recorded and when replayed.
	 */
	public void beginCommand() { 
		commandCount++; 
		host.canvasHolder.resetRandomSeed(); 
	}
	
	/**
	 * Moves writePos back onto the previous command so the next recording overwrites it and
	 * everything after it. On success the caches are cleared so the next command writes its
	 * settings again; on failure commandCount is restored, since seekPrevCommand lowers it for
	 * every layer toggle it passes.
	 */
	public void popCommand() {
		int saved = commandCount; 
		if (seekPrevCommand() != 0) { 
			resetState(); 
		}
		else 
			commandCount = saved; 
	}
	
	/**
	 * Scans back from writePos for a 0x80 followed by a command code, skipping escapes and
	 * parameter entries. Layer toggles (select, eye, mode, on, anime, alpha) are passed over but
	 * still lower commandCount. Returns the code found with writePos moved onto its marker, or 0
	 * with writePos unchanged.
	 */
	public byte seekPrevCommand() {

		int pos = writePos;
		boolean found = false;
		
		// The first step moves off writePos itself, which normally holds the 0x80 of the end pair.
		while (pos > 0 && !found) {
		 
			pos--;
			if (buffer[pos] == -128 && buffer[pos+1] != 0 &&
					buffer[pos+1] != PARAM_TYPE && 
					buffer[pos+1] != PARAM_COLOR &&
					buffer[pos+1] != PARAM_DENSE && 
					buffer[pos+1] != PARAM_MODE &&
					buffer[pos+1] != PARAM_WIDTH &&
					buffer[pos+1] != PARAM_HEIGHT && 
					buffer[pos+1] != PARAM_ANGLE &&
					buffer[pos+1] != PARAM_MASK && 
					buffer[pos+1] != PARAM_MASK_MODE &&
					buffer[pos+1] != PARAM_EMODE) { 
				
				commandCount--; 
				
				if (buffer[pos+1] != LAYER_SELECT && 
						buffer[pos+1] != LAYER_EYE &&
						buffer[pos+1] != LAYER_MODE && 
						buffer[pos+1] != LAYER_ON &&
						buffer[pos+1] != LAYER_ANIME && 
						buffer[pos+1] != LAYER_ALPHA) 
					
					found = true;
			}
		}
		
		if (found) { 
			
			writePos = pos; 
			return buffer[pos+1]; 
		}
		return 0;
	}
	
	public byte seekNextCommand() {
	
		int pos = writePos;
		boolean found = false;
		
		// The bound keeps pos + 1 inside buffer.
		while (pos < buffer.length - 1 && !found) {
		 
			pos++;
			if (buffer[pos] == -128 && buffer[pos+1] != 0 &&
					buffer[pos+1] != PARAM_TYPE && 
					buffer[pos+1] != PARAM_COLOR &&
					buffer[pos+1] != PARAM_DENSE && 
					buffer[pos+1] != PARAM_MODE &&
					buffer[pos+1] != PARAM_WIDTH &&
					buffer[pos+1] != PARAM_HEIGHT && 
					buffer[pos+1] != PARAM_ANGLE &&
					buffer[pos+1] != PARAM_MASK && 
					buffer[pos+1] != PARAM_MASK_MODE &&
					buffer[pos+1] != PARAM_EMODE) { 
				
				commandCount++; 
				
				if (buffer[pos+1] != LAYER_SELECT && 
						buffer[pos+1] != LAYER_EYE &&
						buffer[pos+1] != LAYER_MODE && 
						buffer[pos+1] != LAYER_ON &&
						buffer[pos+1] != LAYER_ANIME && 
						buffer[pos+1] != LAYER_ALPHA) 
					found = true;
			}
		}
		
		if (found) { 
			
			writePos = pos; 
			return buffer[pos+1]; 
		}
		return 0;
	}
	/**
	 * seekNextCommand moves writePos to the command after the one at the old writePos, so that
	 * command lies before writePos again and later recordings append after it.
	 */
	public void skipNextCommand() {
	
		int saved = commandCount; 
		
		if (seekNextCommand() != 0) { 
			resetState(); 
		}
		else 
			commandCount = saved; 
	}
	// a 0x80 byte introduces a command or parameter code
	public void writeMarker(int index, byte data) {
	  
		// One doubling is enough because this call writes only two bytes.
		if (index + 1 >= buffer.length) { 
			
			byte temp[] = new byte[buffer.length * 2]; 
			System.arraycopy(buffer, 0, temp, 0, buffer.length);
			buffer = temp;
		}
		
		buffer[index] = (byte)0x80;
		// Only the marker byte is counted here; callers count the code byte and operands from the
		// new writePos, so a three-byte parameter entry is writeMarker, writeByte at writePos + 1,
		// then writePos += 2.
		writePos++; 
		buffer[index+1] = data;
	} 
	/**
	 * Leaves writePos alone unless it writes an escape zero, in which case writePos moves one
	 * ahead so every later writePos + k offset lands past the escape. An alpha of 0x80 at writePos
	 * + 1 puts the zero at writePos + 2, and red, written at the new writePos + 2, goes one slot
	 * further.
	 */
	public void writeByte(int index, byte data) {
	
		if (index + 1 >= buffer.length) { 
			
			byte temp[] = new byte[buffer.length * 2];
			System.arraycopy(buffer, 0, temp, 0, buffer.length);
			buffer = temp;
		}
		
		buffer[index] = data;
		
		// a literal 0x80 data byte is escaped by a following zero
		if (data == (byte)0x80) {
		
			buffer[index+1] = 0;
			writePos++; 
		}
	}
	/**
	 * Writes a parameter entry for each tool or mask setting that differs from its cache, then
	 * updates the cache.
	 */
	public void writeState() {
		if (state < 4) {
		
			int toolId = host.canvasHolder.tool.getIndex();
			int color = host.canvasHolder.tool.tint.color & 0x00FFFFFF;
			int alpha = (host.canvasHolder.tool.tint.color >> 24) & 0x000000FF;
			int density = host.canvasHolder.tool.density;
			int mode = host.canvasHolder.tool.getBlendMode();
			int eMode = host.canvasHolder.tool.getAirBrush();
			int sizeX = host.canvasHolder.tool.widthAtIndex();
			int sizeY = host.canvasHolder.tool.heightAtIndex();
			int sizeA = host.canvasHolder.tool.angleAtIndex();
			int maskMode = host.canvasHolder.palette.getMode();
		
			// The tool entry comes first because the alpha and pen caches below are indexed by
			// lastTool; on the first call lastTool is -1, so any tool index other than -1 sets it
			// before it is used.
			if (toolId != lastTool) { 
			
				writeMarker(writePos, PARAM_TYPE);

				writeByte(writePos + 1, (byte)toolId);
				lastTool = toolId;
				
				writePos += 2;
			} 
			// Layout: 0x80, PARAM_COLOR, alpha, red, green, blue. It is also written when only
			// this tool's cached alpha differs, so switching tools can repeat an unchanged colour.
			if (color != lastColor || alpha != lastAlphas[lastTool]) {
				writeMarker(writePos, PARAM_COLOR); 
				writeByte(writePos + 1, (byte)(alpha & 255)); 
				writeByte(writePos + 2, (byte)((color >> 16) & 255));
				writeByte(writePos + 3, (byte)((color >> 8) & 255));
				writeByte(writePos + 4, (byte)(color & 255));
		
				lastColor = color; 
				lastAlphas[lastTool] = alpha;
				writePos += 5;
			} 
			if (density != lastDensity) {
				writeMarker(writePos, PARAM_DENSE);
				writeByte(writePos + 1, (byte)density);
				lastDensity = density;
				writePos += 2;
			}
			if (mode != lastMode) {
				
				writeMarker(writePos, PARAM_MODE);
				writeByte(writePos + 1, (byte)mode);
				lastMode = mode; 
				writePos += 2;
			} 
			if (eMode != lastEMode) {
				
				writeMarker(writePos, PARAM_EMODE);
				writeByte(writePos + 1, (byte)eMode);
				lastEMode = eMode;
				writePos += 2;
			}
	
			// Each size is cut to one byte by the cast, so a width of 300 is stored as 44.
			if (sizeX != lastPenA[lastTool]) {
				
				writeMarker(writePos, PARAM_WIDTH);
				writeByte(writePos + 1, (byte)sizeX);
				lastPenA[lastTool] = sizeX;
				writePos += 2;
			} 
			if (sizeY != lastPenB[lastTool]) {
				
				writeMarker(writePos, PARAM_HEIGHT);
				writeByte(writePos + 1, (byte)sizeY);
				lastPenB[lastTool] = sizeY;
				
				writePos += 2;
			} 
			if (sizeA != lastPenC[lastTool]) {
				
				writeMarker(writePos, PARAM_ANGLE);
				writeByte(writePos + 1, (byte)sizeA);
				lastPenC[lastTool] = sizeA;
				
				writePos += 2;
			}
			if (maskMode != lastMaskMode) {
				writeMarker(writePos, PARAM_MASK_MODE);
				writeByte(writePos + 1, (byte)maskMode);
				
				lastMaskMode = maskMode; 
				writePos += 2;
			} 
			
		
			// An inactive slot counts as -1. A change writes either 60 + slot with no colour, so
			// slot 2 switching off writes 62, or the slot index and three colour bytes.
			for (int i = 0; i < slotCount; i++) {

				int maskColor = -1;
				if (!host.canvasHolder.palette.isActive(i)) 
					maskColor = -1;
				else 
					maskColor = host.canvasHolder.palette.getColor(i);
				
				if (lastMasks[i] != maskColor) {
					writeMarker(writePos, PARAM_MASK);
					
					if (maskColor == -1) {
					
						// slot index offset by 60 means the mask was switched off
						writeByte(writePos + 1, (byte)(60 + i));
						writePos +=2; 
					}
					else {
					
						writeByte(writePos + 1, (byte)i);
						writeByte(writePos + 2, (byte)((maskColor >> 16) & 255));
						writeByte(writePos + 3, (byte)((maskColor >> 8) & 255));
						writeByte(writePos + 4, (byte)(maskColor & 255));
						writePos += 5; 
					}
					
					lastMasks[i] = maskColor; 
				}
			}
		}
	} 
	/**
	 * Mode 0 records a freehand stroke and mode 1 a lasso stroke with shift and alt bytes. The
	 * start point goes in as two big-endian 16-bit values, followed by two reserved count bytes;
	 * writePair then adds the deltas and finishPoints closes the stroke, in that order.
	 */
	public void recordPoint(int a, int b, int mode, int shift, int alt) {
	
		if (state < 4) {
			beginCommand(); 
			writeState(); 
			
			writeMarker(writePos, ((mode == 0) ? FREEHAND : LASSO));
			
			// -5 becomes 65531, stored as 255 and 251, which readCoord turns back into -5.
			if ((a < 0) && (a > -32768)) { 
				a += 65536; 
			}
			if ((b < 0) && (b > -32768)) { 
				b += 65536; 
			}
			// High byte first: 300 is stored as 1 and 44.
			writeByte(writePos + 1, (byte)(a / 256)); 
			writeByte(writePos + 2, (byte)(a % 256));
			writeByte(writePos + 3, (byte)(b / 256));
			writeByte(writePos + 4, (byte)(b % 256)); 
			
			writePos += 5; 
		
			if (mode == 1) {
				writeByte(writePos, (byte)shift); 
				writeByte(writePos + 1, (byte)alt);
			
				writePos += 2; 
			}
	
			// writePos steps over the two header bytes and the deltas follow them.
			pointsStart = writePos; 
			pointCount = 0;
			wideCoords = 0; 
			writePos += 2; 
		}
	} 
	public void writePair(byte a, byte b) {
		if (state < 4) {
			// A move of zero on both axes is dropped and not counted.
			if (a != 0 || b != 0) { 
			
				writeByte(writePos, a); 
				writeByte(writePos + 1, b);
		
				// A delta of -128 also lands here, so the escape zeros writeByte adds only occur
				// in strokes that stay unpacked.
				if (a > 7 || a < -8 || b > 7 || b < -8) { 
					wideCoords = 1; 
				}
				writePos += 2; 
				pointCount++; 
			}
		}
	} 
	/**
	 * Rewinds to the header reserved by recordPoint, fills in the count and encoding, packs narrow
	 * deltas and writes the end pair after the last delta.
	 */
	public void finishPoints() {
		if (state < 4) {
		
			int end = writePos; 
			writePos = pointsStart;
			
			// The count's bits 8 to 13 fill the low six bits and wideCoords goes to bit 6, so
			// counts top out at 16383 and this byte never equals 0x80; 300 wide deltas give 65
			// then 44.
			writeByte(writePos, (byte)((pointCount / 256 & 63) | (wideCoords << 6 & 192)));
			writePos++; 
		
			// A low count byte of 0x80 takes an escape zero after it, so the deltas move up one
			// byte to make room for it.
			if (pointCount % 256 == 128) {
				System.arraycopy(buffer, pointsStart + 2, buffer, pointsStart + 3, end - pointsStart - 2);
				end++;
				pointsStart++;
			}
			writeByte(writePos, (byte)(pointCount % 256));
			writePos++; 
		
			// when every delta fits in 4 bits, pack each pair into one byte
			if (wideCoords == 0) {
				for (int i = 0; i < pointCount; i++) { 
					// Deltas are read at stride two from the old layout and written at stride one,
					// so reads stay ahead of writes. dx 3, dy -2 packs to 0x3E, and dx -8, dy 0
					// packs to 0x80, which writeByte escapes.
					writeByte(writePos, (byte)((buffer[pointsStart + 2 + 2 * i] << 4 & 240) | (buffer[pointsStart + 2 + 2 * i + 1] & 15)));
					writePos++; 
				}
			} else {
			
				// Wide deltas stay as written, two signed bytes each.
				writePos = end;
			}
		
			// The end pair is written, then writePos steps back onto its 0x80, as in every record
			// method.
			writeMarker(writePos, END_MARK);
			writePos--; 
		}
	} 
	/**
	 * Writes x then y, high byte first, at writePos without moving it; callers add 4, and any
	 * escape zero has already moved writePos one ahead. Any negative value gets 65536 added here.
	 */
	public void writePoint(int x, int y) {
		if (state < 4) {
			if (x < 0) {
				x += 65536; 
			}
			if (y < 0) {
				y += 65536; 
			}
	
			writeByte(writePos, (byte)(x / 256));
			writeByte(writePos + 1, (byte)(x % 256));
			writeByte(writePos + 2, (byte)(y / 256));
			writeByte(writePos + 3, (byte)(y % 256));
		}
	} 
	/**
	 * Layout is 0x80, command, x1, y1, x2, y2, ten bytes before escapes. It does not call
	 * beginCommand, so callers do that first.
	 */
	public void writeRect(int a, int b, int c, int d, byte command) {
		if (state < 4) {
			writeState(); 
			writeMarker(writePos, command);
			writePos++; 
			writePoint(a, b);
			writePos += 4; 
			writePoint(c, d);
			writePos += 4; 
		}
	} 
	/**
	 * Same pattern with three points; recordCopy uses the third point for its destination offset.
	 */
	public void writePoints3(int a, int b, int c, int d, int e, int f, byte command) {
		if (state < 4) {
			writeState(); 
			writeMarker(writePos, command);
			writePos++; 
			writePoint(a, b);
			writePos += 4; 
			writePoint(c, d);
			writePos += 4; 
			writePoint(e, f);
			writePos += 4; 
		}
	}

	/**
	 * Four points, used by recordCurve for the start, two control points and the end.
	 */
	public void writePoints4(int a, int b, int c, int d, int e, int f, int g, int h, byte command) {
		if (state < 4) {
			writeState(); 
			writeMarker(writePos, command);
			writePos++; 
			writePoint(a, b); 
			writePos += 4;
			writePoint(c, d); 
			writePos += 4;
			writePoint(e, f); 
			writePos += 4;
			writePoint(g, h); 
			writePos += 4;
		}
	}
	/**
	 * The count is stored as a high and low byte, so 260 gives 1 and 4, followed by size points;
	 * playSpline reads the count back the same way.
	 */
	public void writePolyline(final int xPoints[], final int yPoints[], int size, byte command) {
		if (state < 4) {
			writeState(); 
			writeMarker(writePos, command);
			writePos++; 
	
			writeByte(writePos, (byte)(size / 256));
			writePos++; 
			writeByte(writePos, (byte)(size % 256));
			writePos++; 
		
			for (int i = 0; i < size; i++) {
				writePoint(xPoints[i], yPoints[i]);
				writePos += 4; 
			}
		}
	}
	/**
	 * Line and the other simple shapes call beginCommand, then writeRect with their code, then
	 * write the end pair with writePos back on its 0x80.
	 */
	public void recordLine(int x1, int y1, int x2, int y2) {
		if (state < 4) {
			beginCommand(); 
			writeRect(x1, y1, x2, y2, LINE);
			writeMarker(writePos, END_MARK);
			writePos--; 
		}
	}
	
	public void recordRect(int x1, int y1, int x2, int y2) {
		if (state < 4) {
			beginCommand(); 
			writeRect(x1, y1, x2, y2, RECTANGLE); 
			writeMarker(writePos, END_MARK);
			writePos--; 
		}
	}
	
	public void recordEllipse(int x1, int y1, int x2, int y2) {
		if (state < 4) {
			beginCommand(); 
			writeRect(x1, y1, x2, y2, CIRCLE); 
			writeMarker(writePos, END_MARK);
			writePos--; 
		}
	}
	
	public void recordFilledRect(int x1, int y1, int x2, int y2) {
		if (state < 4) {
			beginCommand(); 
			writeRect(x1, y1, x2, y2, BOX_FILL); 
			writeMarker(writePos, END_MARK);
			writePos--; 
		}
	} 
	public void recordFilledEllipse(int x1, int y1, int x2, int y2) {
		if (state < 4) {
			beginCommand(); 
			writeRect(x1, y1, x2, y2, CIRCLE_FILL); 
			writeMarker(writePos, END_MARK);
			writePos--; 
		}
	}
	public void recordCurve(int x1, int y1, int cx1, int cy1, int cx2, int cy2, int x2, int y2) {
		if (state < 4) {
			beginCommand(); 
			writePoints4(x1, y1, cx1, cy1, cx2, cy2, x2, y2, BEZIER); 
			writeMarker(writePos, END_MARK);
			writePos--; 
		}
	}
	
	public void recordPolygon(final int xPoints[], final int yPoints[], int size) {
		if (state < 4) {
			beginCommand(); 
			writePolyline(xPoints, yPoints, size, SPLINE); 
			writeMarker(writePos, END_MARK);
			writePos--; 
		}
	}
	
	/**
	 * Layout: 0x80, BUCKET, point, one colour byte; the int colour is cut to its low byte and
	 * playBucket reads it unsigned.
	 */
	public void recordBucket(int x, int y, int color) {
		if (state < 4) {
			beginCommand(); 
			writeState(); 
			writeMarker(writePos, BUCKET); 
			writePos++; 
			writePoint(x, y);
			writePos += 4; 
			writeByte(writePos, (byte)color); 
			writePos++; 
			writeMarker(writePos, END_MARK);
			writePos--; 
		}
	}
	/**
	 * Clear and the three selection commands carry no operands and skip writeState, so no tool
	 * settings are written before them.
	 */
	public void recordClear() {
		if (state < 4) {
			beginCommand(); 
			writeMarker(writePos, CLEAR_LAYER);
			writePos++; 
			writeMarker(writePos, END_MARK);
			writePos--; 
		}
	}
	
	public void recordDeselect() {
		if (state < 4) {
			beginCommand(); 
			writeMarker(writePos, M_CANCEL);
			writePos++; 
			writeMarker(writePos, END_MARK);
			writePos--; 
		}
	}
	
	public void recordSelectAll() {
		if (state < 4) {
			beginCommand(); 
			writeMarker(writePos, M_RESUME);
			writePos++; 
			writeMarker(writePos, END_MARK);
			writePos--; 
		}
	}
	
	public void recordInvertSelection() {
		if (state < 4) {
			beginCommand(); 
			writeMarker(writePos, M_REVERSE);
			writePos++; 
			writeMarker(writePos, END_MARK);
			writePos--; 
		}
	}

	
	/**
	 * No writeState call here; tolerance, shift and alt follow the point in the order playWand
	 * reads them.
	 */
	public void recordWand(int x, int y, int tolerance, int shift, int alt) {
		if (state < 4) {
			beginCommand(); 
			writeMarker(writePos, WAND);
			writePos++; 
		
			writePoint(x, y); 
			writePos += 4; 
			writeByte(writePos, (byte)tolerance); 
			writeByte(writePos + 1, (byte)shift); 
			writeByte(writePos + 2, (byte)alt); 
			writePos += 3; 
		
			writeMarker(writePos, END_MARK);
			writePos--; 
		}
	}
	
	/**
	 * The rectangle plus one mode byte; recordRightLeft uses the same layout with its own code.
	 */
	public void recordUpDown(int x1, int y1, int x2, int y2, int mode) {
		if (state < 4) {
			beginCommand(); 
			writeRect(x1, y1, x2, y2, UPDOWN); 
			writeByte(writePos, (byte)mode); 
			writePos++; 
			writeMarker(writePos, END_MARK);
			writePos--; 
		}
	}
	/**
	 * The mode, destX, destY and rotation values are each cut to one byte.
	 */
	public void recordRotate(int sourceX1, int sourceY1, int sourceX2, int sourceY2, int destX, int destY, int rotation, int mode) {
		if (state < 4) {
			beginCommand(); 
			writeRect(sourceX1, sourceY1, sourceX2, sourceY2, ROTATE); 
			// After the rectangle come mode, destX, destY and rotation, the order playRotate reads
			// them in.
			writeByte(writePos, (byte)mode); 
			writePos++; 
		
			writeByte(writePos, (byte)destX); 
			writePos++; 
			writeByte(writePos, (byte)destY); 
			writePos++; 
			writeByte(writePos, (byte)rotation); 
			writePos++; 
			writeMarker(writePos, END_MARK);
			writePos--; 
		}
	}  
	
	public void recordRightLeft(int x1, int y1, int x2, int y2, int mode) {
		if (state < 4) {
			beginCommand(); 
			writeRect(x1, y1, x2, y2, RIGHTLEFT); 
			writeByte(writePos, (byte)mode); 
			writePos++; 
			writeMarker(writePos, END_MARK);
			writePos--; 
		}
	}
	
	/**
	 * The string is stored as a one-byte length and its bytes in the platform default charset.
	 * Only the first 255 bytes of a longer text are stored, as many as the length byte counts.
	 */
	public void recordText(int x, int y, int size, int font, int style, int vertical, final String text) {
		if (state < 4) {
		
			beginCommand(); 
			writeState(); 
			writeMarker(writePos, TEXT);
			writePos++; 
			writePoint(x, y);
			writePos += 4; 
			writeByte(writePos, (byte)size); 
			writeByte(writePos + 1, (byte)font); 
			writeByte(writePos + 2, (byte)style); 
			writeByte(writePos + 3, (byte)vertical); 
			final byte data[];
			// getBytes uses the platform default charset, and playText decodes with new
			// String(data), which uses the same default.
			data = text.getBytes();
			int length = Math.min(data.length, 255);
			writeByte(writePos + 4, (byte)length); 
			for (int i = 0; i < length; i++) 
				writeByte(writePos + 5 + i, data[i]);
			writePos += 5 + length;
		
			writeMarker(writePos, END_MARK);
			writePos--; 
		}
	}
	
	/**
	 * mode and round follow the rectangle as one byte each; playMarquee counts a value of 1 as
	 * set.
	 */
	public void recordSelectRect(int x1, int y1, int x2, int y2, int mode, int round) {
		if (state < 4) {
			beginCommand(); 
			writeRect(x1, y1, x2, y2, MARQUEE); 
			writeByte(writePos, (byte)mode); 
			writeByte(writePos + 1, (byte)round); 
			writePos += 2; 
			writeMarker(writePos, END_MARK);
			writePos--; 
		}
	} 
	
	public void recordMove(int x1, int y1, int x2, int y2, int mode) {
		if (state < 4) {
			beginCommand(); 
			writeRect(x1, y1, x2, y2, MOVE); 
			writeByte(writePos, (byte)mode); 
			writePos++; 
			writeMarker(writePos, END_MARK);
			writePos--; 
		}
	}
	
	/**
	 * destX and destY are stored as a third point and keep 16 bits; playCopy adds them to the
	 * source corner as an offset.
	 */
	public void recordCopy(int x1, int y1, int x2, int y2, int destX, int destY, int mode) {
		if (state < 4) {
			beginCommand(); 
			writePoints3(x1, y1, x2, y2, destX, destY, COPY); 
			writeByte(writePos, (byte)mode); 
			writePos++; 
			writeMarker(writePos, END_MARK);
			writePos--; 
		}
	}
	
	/**
	 * Modes 0 to 6 map to LAYER_SELECT through LAYER_ANIME. Every entry carries the layer byte,
	 * and modes 3 to 6 add a value byte, matching what playLayerOp reads.
	 */
	public void recordLayer(int mode, int layer, int value) {
	  
		if (state < 4) {
			beginCommand(); 
			
			switch (mode) {
			case 0:
				writeMarker(writePos, LAYER_SELECT);
				break;
			case 1:
				writeMarker(writePos, LAYER_NEW);
				break;
			case 2:
				writeMarker(writePos, LAYER_DELETE);
				break;
			case 3:
				writeMarker(writePos, LAYER_EYE);
				break;
			case 4:
				writeMarker(writePos, LAYER_MODE);
				break;
			case 5:
				writeMarker(writePos, LAYER_ON);
				break;
			case 6:
				writeMarker(writePos, LAYER_ANIME);
				break;
			}
			
			writePos++; 

			writeByte(writePos, (byte)layer); 
			writePos++; 
			
			if (mode == 3 || mode == 4 || mode == 5 || mode == 6) { 
				writeByte(writePos, (byte)value);
				writePos++;
			}
			writeMarker(writePos, END_MARK);
			writePos--; 
		}
	}
	
	/**
	 * Modes 0 to 4 map to LAYER_ALPHA, LAYER_UP, LAYER_DOWN, LAYER_JOIN and LAYER_COPY; none
	 * carries a layer index and only LAYER_ALPHA carries an operand, its scale byte.
	 */
	public void recordLayer(int mode, int scale ) {
		if (state < 4) {
			beginCommand(); 
			
			switch (mode) {
			case 0:
				writeMarker(writePos, LAYER_ALPHA);
				break;
			case 1:
				writeMarker(writePos, LAYER_UP);
				break;
			case 2:
				writeMarker(writePos, LAYER_DOWN);
				break;
			case 3:
				writeMarker(writePos, LAYER_JOIN);
				break;
			case 4:
				writeMarker(writePos, LAYER_COPY);
				break;
			}
		
			writePos++; 
		
			if (mode == 0) { 
				writeByte(writePos, (byte)scale);
				writePos++; 
			}
		
			writeMarker(writePos, END_MARK);
			writePos--; 
		}
	}

	/**
	 * Resets layers, buffers, history, zoom, view, tool and mask palette on the canvas to
	 * defaults. It clears the caches so the next writeState writes everything, then copies the
	 * recording into compiled.
	 */
	public void finishScript() {
		readPos = 0;
		playCount = 0;
		refresh = true; 
		
		host.canvasHolder.getLayers().reset();
	
		host.canvasHolder.resetBuffers();
		host.canvasHolder.getHistory().clear();
		host.setZoomLevel(1);
		
		savedCount = commandCount; 
		commandCount = 0; 
	
		host.srcRect.setLocation(0, 0);
		host.refreshView();
		
		host.toolBar.focus(0);
		host.brushBar.focus(0);
		
		host.canvasHolder.resetRandomSeed();
		
		host.canvasHolder.tool.setIndex(0);
		host.canvasHolder.tool.setColor(0, 0, 0, 255);
		host.canvasHolder.tool.setDensity(100);
		host.canvasHolder.tool.setBlendMode(0);
		host.canvasHolder.tool.setBrush(1, 1, 0);
	
		host.canvasHolder.palette.reverse = 0;
		for (int i = 0; i < slotCount; i++) { 
			
			host.canvasHolder.palette.selected[i] = false;
			host.canvasHolder.palette.setColor(0, 0, 0);
		}
		
		host.canvasHolder.palette.selectedCount = 0;
	
		resetState();
		
		for (int i = 0; i < slotCount; i++) 
			lastMasks[i] = -1;
		
		host.paintPicture(0);
		host.refreshTools();
		
		// Writes the final 0x80/END_MARK pair over the one the last command left at writePos, and
		// leaves writePos on its 0x80.
		writeMarker(writePos, END_MARK); 
		writePos--;
		
		// compiled takes writePos + 2 recorded bytes, ending with the end pair, plus one byte left
		// at zero; with writePos back at 0 the next recording starts over buffer from its first
		// byte.
		compiled = new byte[writePos + 3];
		for (int i = 0; i < writePos + 2; i++) 
			compiled[i] = buffer[i];
		
		writePos = 0; 
	}
	/**
	 * Copies compiled back into buffer through loadScript, which recounts its commands and sets
	 * writePos from its length.
	 */
	public void reload() {
		loadScript(compiled);
	}
	
	/**
	 * Clears the tool caches so the next writeState writes every tool setting again; the mask
	 * caches and lastMaskMode are kept. After writePos moves, the caches may describe entries that
	 * no longer lie before it, so popCommand and skipNextCommand call this.
	 */
	public void resetState() {
		lastTool = -1; 
		lastColor = 255; 
		lastDensity = -1;
		lastMode = -1; 
		lastEMode = -1;
		for (int i = 0; i < DrawingCanvas.BRUSH_COUNT; i++) {
			lastAlphas[i] = -1;
			lastPenA[i] = -1;
			lastPenB[i] = -1;
			lastPenC[i] = -1;
		}
	}
	
	/**
	 * Rewinds playback to the start of compiled and clears the tool caches; unlike resetState it
	 * sets lastColor to -1 and leaves lastEMode alone. Right after finishScript, commandCount and
	 * so playCount are 0.
	 */
	public void prepare() {
		readPos = 0; 
		setStep(0); 
			
		playCount = commandCount;
		lastTool = -1; 
		lastColor = -1; 
		lastDensity = -1;
		lastMode = -1; 

		for (int i = 0; i < DrawingCanvas.BRUSH_COUNT; i++) {
			lastAlphas[i] = -1;
			lastPenA[i] = -1;
			lastPenB[i] = -1;
			lastPenC[i] = -1;
		}
		
		host.refreshTools();
	} 
	
	/**
	 * Returns the byte at readPos and, when it is 0x80, steps onto its escape zero; callers always
	 * follow with readPos++. Bytes 0x80, 0x00, 0x05 at readPos 10 return -128 and leave readPos
	 * 11, and the increment reaches the 0x05 at 12.
	 */
	public byte readByte() {
	
		byte b = compiled[readPos];
		if (compiled[readPos] == (byte)0x80) 
			readPos++;
		return b;
	}

	/**
	 * Replays from readPos until one non-parameter entry has run. Returns 1 after the end pair, an
	 * unknown code, the end of compiled or an exception, else 0. Parameter entries set paramsOnly,
	 * which keeps the loop going, so one call applies all pending settings and then a single
	 * command.
	 */
	public int playCommands() {
		try {
			int paramsOnly = 0; 
			int prevParamsOnly = 0;
			int outOfData = 0; 
			
			do {
				// The end pair stops replay without moving readPos, so later calls keep returning
				// 1.
				if (compiled[readPos] == (byte)0x80 && 
						compiled[readPos + 1] == END_MARK) {
					outOfData = 1; 
					paramsOnly = 0;
					commandName = COMMAND_NAMES[0];
				}
				else {
					playCount++;
					
					host.canvasHolder.resetRandomSeed();
					paramsOnly = 0; 
					outOfData = 0; 
					// readPos moves onto the code byte; each play method begins with readPos++ to
					// step past it.
					if (compiled[readPos] == (byte)0x80) { 
						readPos++; 
					
						switch (compiled[readPos]) {
						case FREEHAND:
							commandName = COMMAND_NAMES[compiled[readPos]];
							playFreehand(compiled[readPos]);
							break;
					
						
						case LINE:
						case RECTANGLE:
						case CIRCLE:
						case BOX_FILL:
						case CIRCLE_FILL:
							commandName = COMMAND_NAMES[compiled[readPos]];
							playShape(compiled[readPos]);
							break;
			
						
						case BEZIER:
							commandName = COMMAND_NAMES[compiled[readPos]];
							playBezier();
							break;
			
						
						case SPLINE:
							commandName = COMMAND_NAMES[compiled[readPos]];
							playSpline();
							break;
						
						case BUCKET:
							commandName = COMMAND_NAMES[compiled[readPos]];
							playBucket();
							break;
		
						case LAYER_SELECT:
						case LAYER_NEW:
						case LAYER_DELETE:
						case LAYER_EYE:
						case LAYER_MODE:
						case LAYER_ON:
						case LAYER_ANIME:
							commandName = LAYER_NAMES[compiled[readPos] - LAYER_SELECT];
							playLayerOp(compiled[readPos]);
							break;
			
						
						case CLEAR_LAYER:
							commandName = LAYER_NAMES[compiled[readPos] - LAYER_SELECT];
							playClear();
							break;
			
						
						case PARAM_TYPE:
						case PARAM_COLOR:
						case PARAM_DENSE:
						case PARAM_MODE:
						case PARAM_WIDTH:
						case PARAM_HEIGHT:
						case PARAM_ANGLE:
						case PARAM_MASK:
						case PARAM_MASK_MODE:
						case PARAM_EMODE:
							commandName = PARAM_NAMES[compiled[readPos] - PARAM_TYPE];
							// Parameters are not commands, so the increment of playCount above is
							// taken back.
							playCount--; 
							paramsOnly = 1; 
							playParam(compiled[readPos]);
							break;
						
						case COPY:
							commandName = COMMAND_NAMES[compiled[readPos]];
							playCopy();
							break;
					
					case UPDOWN:
					case RIGHTLEFT:
							commandName = COMMAND_NAMES[compiled[readPos]];
							playFlip(compiled[readPos]);
							break;
							
						case MOVE:
							commandName = COMMAND_NAMES[compiled[readPos]];
							playMove();
							break;
							
						case TEXT:
							commandName = COMMAND_NAMES[compiled[readPos]];
							playText();
							break;
						
						
						case MARQUEE:
							commandName = COMMAND_NAMES[compiled[readPos]];
							playMarquee();
							break;
							
					
					case LASSO:
							commandName = COMMAND_NAMES[compiled[readPos]];
							playFreehand(compiled[readPos]);
							break;
							
					case WAND:
							commandName = COMMAND_NAMES[compiled[readPos]];
							playWand();
							break;
							
						case ROTATE:
							commandName = COMMAND_NAMES[compiled[readPos]];
							playRotate();
							break;
						
						case M_CANCEL:
						case M_RESUME:
						case M_REVERSE:
							commandName = COMMAND_NAMES[compiled[readPos]];
							playMoveCommand(compiled[readPos]);
							break;
							
						case LAYER_UP:
						case LAYER_DOWN:
						case LAYER_JOIN:
						case LAYER_COPY:
						case LAYER_ALPHA:
							commandName = LAYER_NAMES[compiled[readPos] - LAYER_SELECT];
							playLayerMove(compiled[readPos]);
							break;
							
						// An unknown code is stepped over and ends replay.
						default:
							readPos++; 
							commandName = COMMAND_NAMES[0];
							outOfData = 1; 
						}
					}
					else {
					
						// A byte that is not a marker is skipped by scanning to the next 0x80; if
						// none turns up before the last byte, replay ends.
						while (readPos < compiled.length - 1 && compiled[readPos] != (byte)0x80)
							readPos++;
						if (compiled[readPos] != (byte)0x80) {
						
							outOfData = 1;  
							commandName = COMMAND_NAMES[0];
						}
					}
				}
	
				// repaint once a run of parameter settings has been applied
				if (prevParamsOnly == 1 && paramsOnly == 0) 
					host.refreshTools();
				prevParamsOnly = paramsOnly;

			} while (paramsOnly != 0);
		
			if (readPos >= compiled.length) { 
				
				outOfData = 1; 
				commandName = COMMAND_NAMES[0];
			}
		
			return (outOfData != 0) ? 1 : 0;
		} catch (final Exception e) {
			// Any exception ends replay and marks commandName with an E! prefix.
			commandName = new String("E!" + commandName);
			return 1; 
		}
	} 

	/**
	 * Reads the layer byte and, for eye, mode, on and anime, one value byte, updates that layer's
	 * toggle bar where needed and passes host.performAction a pending code with the layer index
	 * added. In every case the layer panel is then laid out again and recomposited.
	 */
	public void playLayerOp(int command) {
	
		byte arg = 0;
		byte mode = -1;
		
		// Steps past the code byte; each readByte is followed by readPos++ as readByte requires.
		readPos++;
		arg = readByte();
		readPos++;
	
		if (command == LAYER_MODE || command == LAYER_EYE || 
				command == LAYER_ON || command == LAYER_ANIME) {
			mode = readByte();
			readPos++;
		}
		
		switch (command) {
		case LAYER_SELECT:
			host.canvasHolder.getLayers().cur_layer = arg;
			host.pendingCommand = 5400 + arg;
			host.performAction();
			break;
	
		
		case LAYER_NEW:
			host.canvasHolder.getLayers().insertLayer(arg);
			host.pendingCommand = 5200 + arg;
			host.performAction(); 
			break;
		
		
		case LAYER_DELETE:
			host.pendingCommand = 5100 + arg;
			host.performAction(); 
			break; 
		
		case LAYER_EYE:
			((ToggleBar)host.canvasHolder.getLayers().layers.elementAt(arg)).primaryOn = mode == 1;
			// secondaryOn copies tertiaryOn, which the eye case leaves as it was and the anime
			// case has just set.
			if (((ToggleBar)host.canvasHolder.getLayers().layers.elementAt(arg)).tertiaryOn) 
				((ToggleBar)host.canvasHolder.getLayers().layers.elementAt(arg)).secondaryOn = true;
			else
				((ToggleBar)host.canvasHolder.getLayers().layers.elementAt(arg)).secondaryOn = false;
		
			host.pendingCommand = 5300 + arg;
			host.performAction(); 
			break;
	
		case LAYER_MODE:
			((ToggleBar)host.canvasHolder.getLayers().layers.elementAt(arg)).setMode(mode);
			host.pendingCommand = 5500 + arg;
			host.performAction();
			break;
	
		case LAYER_ON:
			((ToggleBar)host.canvasHolder.getLayers().layers.elementAt(arg)).state = mode;
			host.pendingCommand = 5600 + arg;
			host.performAction();
			break;
		
		case LAYER_ANIME:
			((ToggleBar)host.canvasHolder.getLayers().layers.elementAt(arg)).tertiaryOn = mode == 1;
			if (((ToggleBar)host.canvasHolder.getLayers().layers.elementAt(arg)).tertiaryOn) 
				((ToggleBar)host.canvasHolder.getLayers().layers.elementAt(arg)).secondaryOn = true;
			else
				((ToggleBar)host.canvasHolder.getLayers().layers.elementAt(arg)).secondaryOn = false;
		
			host.pendingCommand = 5700 + arg;
			host.performAction();
			break;
		
		} 
		
		host.canvasHolder.getLayers().layout(5, host.margin + 39 + DrawingCanvas.ROW_H, host.appHeight);			
		host.canvasHolder.getLayers().updateButtons();
		
		// The panel is painted unless the mode field is 2; recomposite and index sync always run,
		// and the picture repaints only when refresh is set.
		if (this.mode != 2) 
			host.canvasHolder.getLayers().paint(host.appGraphics);
		
		
		host.canvasHolder.getLayers().recomposite();
		host.canvasHolder.syncIndexMap();
		
		if (refresh) { 
			host.paintPicture(0);
		}
	}
	
	/**
	 * Acts on the current layer, so no layer byte is read; only LAYER_ALPHA reads an operand, its
	 * scale byte.
	 */
	public void playLayerMove(final int command) {
		byte mode = -1;
		
		readPos++;
	
		if (command == LAYER_ALPHA) {
			mode = readByte();
			readPos++;
		} 
		
		switch (command) {
	
		// The stored byte is subtracted from 50, so 20 gives a scale of 30.
		case LAYER_ALPHA:
			((ToggleBar)host.canvasHolder.getLayers().layers.elementAt(host.canvasHolder.getLayers().cur_layer)).setScale(50 - mode);
			host.pendingCommand = 5010;
			host.performAction();
			break;
			
		case LAYER_UP:
			host.pendingCommand = 5011;
			host.performAction();
			break; 
			
		case LAYER_DOWN:
			host.pendingCommand = 5012;
			host.performAction();
			break;
			
		case LAYER_JOIN:
			// Join is sent only while cur_layer + 1 is below num_layers; otherwise nothing
			// happens.
			if (host.canvasHolder.getLayers().cur_layer + 1 < host.canvasHolder.getLayers().num_layers) {
				host.pendingCommand = 5013;
				host.performAction();
			}
			break; 
			
		case LAYER_COPY:
			host.canvasHolder.getLayers().addLayer();
			host.pendingCommand = 5014;
			host.performAction();
			break;
		}
		
		host.canvasHolder.getLayers().layout(5, host.margin + 39 + DrawingCanvas.ROW_H, host.appHeight);			
		host.canvasHolder.getLayers().updateButtons();
		
		if (this.mode != 2)
			host.canvasHolder.getLayers().paint(host.appGraphics);
		
		host.canvasHolder.getLayers().recomposite();
		host.canvasHolder.syncIndexMap();
		
		if (refresh) 
			host.paintPicture(0);
	}
	
	/**
	 * Applies one parameter entry to the tool or mask palette. Colour reads four operand bytes and
	 * a mask that is switched on reads three colour bytes after its slot; every other code reads
	 * one byte.
	 */
	public void playParam(int command) {
	
		int arg;
		
		if (command == PARAM_COLOR) {
			readPos++;
			byte alpha = readByte();
			readPos++;
			byte red = readByte();
			readPos++;
			byte green = readByte();
			readPos++;
			byte blue = readByte();
			// Each byte is masked after shifting so a negative byte's sign bits stay out of other
			// channels: alpha -1, red 16, green 32, blue 48 give 0xFF102030.
			arg = ((alpha << 24) & 0xFF000000) | ((red << 16) & 0x00FF0000) | ((green << 8) & 0x0000FF00) | (blue & 0x000000FF);
			readPos++;
		}
		else {
			readPos++;
			// arg holds the signed byte; the mask case compares it with 60 to tell a switched-off
			// slot from a slot index.
			arg = readByte();
			readPos++;
		}
		
		switch (command) {
	
		// Brush bar, tool index, slider and alpha are updated before applyBrushDefaults, then the
		// brush is set from the slider's width, height and angle.
		case PARAM_TYPE:
			host.brushBar.focus(arg);
			host.canvasHolder.tool.setIndex(arg);
		
			host.canvasHolder.getSlider().readFrom(host.canvasHolder.getTool());
			host.canvasHolder.getSlider().refresh();
		
			host.colorBox.setAlphaFrom(host.canvasHolder.getTool());
			host.canvasHolder.getTool().applyBrushDefaults();
			host.canvasHolder.getTool().setBrush(host.canvasHolder.getSlider().getBrushWidth(), host.canvasHolder.getSlider().getBrushHeight(), host.canvasHolder.getSlider().getAngle());
			break;
		
	
		case PARAM_COLOR:
			host.canvasHolder.tool.setColor((arg >> 16) & 255, (arg >> 8) & 255, arg & 255, (arg >> 24) & 255);
			break;
			
		
		case PARAM_DENSE:
			host.canvasHolder.tool.setDensity(arg);
			break;
		
		case PARAM_MODE:
			host.canvasHolder.tool.setBlendMode(arg); 
			break;
		
		case PARAM_WIDTH:
			host.canvasHolder.tool.setBrush(arg, host.canvasHolder.tool.heightAtIndex(), host.canvasHolder.tool.angleAtIndex()); 
			break;
		
		case PARAM_HEIGHT:
			host.canvasHolder.tool.setBrush(host.canvasHolder.tool.widthAtIndex(), arg, host.canvasHolder.tool.angleAtIndex()); 
			break;
		 
		case PARAM_ANGLE:
			host.canvasHolder.tool.setBrush(host.canvasHolder.tool.widthAtIndex(), host.canvasHolder.tool.heightAtIndex(), arg); 
			break;
		
	
		case PARAM_MASK:
			// Values of 60 and above are 60 + slot as written by writeState, with no colour bytes
			// after them; 62 clears slot 2.
			if (arg >= 60) { 
				
				host.canvasHolder.palette.selected[arg - 60] = false;
				host.canvasHolder.palette.selectedCount--; 
				break;
			} 
	
			host.canvasHolder.palette.selectedIndex = arg; 
			host.canvasHolder.palette.selected[arg] = true;
			
			// readPos already sits on the first colour byte, and each colour byte is made unsigned
			// before setColor.
			byte val1 = readByte();
			readPos++;
			byte val2 = readByte();
			readPos++;
			byte val3 = readByte();
			readPos++;
			host.canvasHolder.palette.setColor(((val1 >= 0) ? val1 : 256 + val1), ((val2 >= 0) ? val2 : 256 + val2), ((val3 >= 0) ? val3 : 256 + val3));
			host.canvasHolder.palette.selectedCount++;
			break; 
			
		case PARAM_MASK_MODE:
			host.canvasHolder.palette.reverse = arg; 
			break;
	
		case PARAM_EMODE:
			host.canvasHolder.tool.setAirBrush(arg); 
			break; 
		
		}
	}
	
	/**
	 * Reads the seed point, offset by the view rectangle origin, and the fill byte, then focuses
	 * toolbar entry 7 and fills at that point.
	 */
	public void playBucket() {
		int x, y;
		int color; 
		
		readPos++; 
		// readCoord leaves readPos one byte short of the value's end, so every call is followed by
		// readPos += 2.
		x = host.viewRect.x + readCoord();
		readPos += 2;		
		y = host.viewRect.y + readCoord();
		readPos += 2;		
		// Read once and taken unsigned: a second readByte would read the escape zero after a 0x80.
		color = readByte() & 255; 
		readPos++;		
		
		host.toolBar.focus(7); 
		host.colorBox.rangeStart = color;
		host.fillAt(new Point(x, y)); 
	}
	
	/**
	 * Reads the point, an unsigned tolerance, shift and alt, then replays a press and a release at
	 * the same point; shift and alt count as set only when their byte is 1.
	 */
	public void playWand() { 
		int x, y, tolerance, alt, shift;
		
		readPos++; 

		x = host.viewRect.x + readCoord();
		readPos += 2;		

		y = host.viewRect.y + readCoord();
		readPos += 2;		

		tolerance = readByte() & 255; 
		readPos++;		

		shift = readByte();
		readPos++;		

		alt = readByte();
		readPos++;		
		
		host.toolBar.focus(16); 
		host.colorBox.rangeEnd = tolerance; 

		host.beginStroke(new Point(x, y), refresh, true);
		host.setStartPoint(x, y);
		host.setAnchor(x, y);
		host.pressWand(new Point(x, y), alt == 1);
		host.releaseWand(new Point(x, y), shift == 1, alt == 1);
	} 

	/**
	 * Decodes the text entry and draws it, then records it again through recordText, which appends
	 * a TEXT entry at writePos while state is below 4.
	 */
	public void playText() { 
		int x, y;
		int size, style, alignment, font;
		final byte data [];
		int length;

		readPos++; 

		x = host.viewRect.x + readCoord();
		readPos += 2;		

		y = host.viewRect.y + readCoord();
		readPos += 2;		

		size = readByte() & 255; 
		readPos++;		
	
		font = readByte() & 255; 
		readPos++;		

		style = readByte() & 255; 
		readPos++;		

		alignment = readByte() & 255; 
		readPos++;		
		
		length = readByte() & 255; 
		readPos++;		

		// Length and text bytes are read one at a time, matching the layout written by recordText.
		data = new byte[length];
		for (int i = 0; i < length; i++) {
		
			data[i] = readByte();
			readPos++;
		}
	
		// style 0 is plain, 1 bold, anything else italic; font 0 to 2 pick the first three names
		// and anything else Courier; alignment 0 is horizontal, anything else vertical.
		host.canvasHolder.drawText(new String(data), size, (style == 0) ? "PLAIN" : ((style == 1) ? "BOLD" : "ITALIC"), (font == 0 ? "TimesRoman" : (font == 1 ? "Helvetica" : (font == 2) ? "Dialog" : "Courier"))
				, (alignment == 0) ? "Horizontal" : "Vertical", new Point(x, y), host.appGraphics); 
		
		// The point goes back from view to source coordinates: viewRect.x 10, x 110, zoomFactor 2
		// and srcRect.x 0 give 50.
		recordText(host.srcRect.x + (x - host.viewRect.x) / host.zoomFactor, host.srcRect.y + 
					(y - host.viewRect.y) / host.zoomFactor, size, font, style, alignment,
					new String(data)); 
		
		if (refresh) 
			host.paintPicture(0);
	} 
	
	/**
	 * UPDOWN focuses toolbar entry 10 and RIGHTLEFT entry 11; the drag runs corner to corner and a
	 * mode byte of 1 sets the second release flag.
	 */
	public void playFlip(int command) {
		int x1, y1, x2, y2, mode;
	
		readPos++;
		x1 = host.viewRect.x + readCoord();
		readPos += 2;		

		y1 = host.viewRect.y + readCoord();
		readPos += 2;	

		x2 = host.viewRect.x + readCoord();
		readPos += 2;		

		y2 = host.viewRect.y + readCoord();
		readPos += 2;	
		
		mode = readByte();
		readPos++;
		
		host.toolBar.focus((command == UPDOWN) ? 10 : 11); 
		host.beginStroke(new Point(x1, y1), refresh, true);
		host.setStartPoint(x1, y1);
		host.setAnchor(x1, y1);
		
		host.dragTo(new Point(x2, y2), refresh);
		host.releaseShape(false, mode == 1, false);
	}
	
	
	
	/**
	 * Steps past the code byte, since these selection commands carry no operands.
	 */
	public void playMoveCommand(int command) {
	
		readPos++;
		
		if (command == M_CANCEL) 
			host.deselect();
		else if (command == M_RESUME) 
			host.selectAll();
		else if (command == M_REVERSE) 
			host.invertSelection();
	}
	/**
	 * Reads the rectangle, then mode, destX, destY and rotation; mode and the destinations stay
	 * signed while rotation is made unsigned.
	 */
	public void playRotate() { 
		int x1, y1, x2, y2, marqueeRotation, xDest, yDest, rotation, mode;
	
		readPos++;
		x1 = host.viewRect.x + readCoord();
		readPos += 2;		
		y1 = host.viewRect.y + readCoord();
		readPos += 2;		
		x2 = host.viewRect.x + readCoord();
		readPos += 2;	
		y2 = host.viewRect.y + readCoord();
		readPos += 2;
		mode = readByte();
		readPos++;
		
		xDest = readByte();
		readPos++;
		
		yDest = readByte();
		readPos++;
	
		rotation = readByte();
		// A stored rotation of -56 becomes 200.
		marqueeRotation = (rotation >= 0) ? rotation : 256 + rotation;
		readPos++;
		
		host.toolBar.focus(9); 
		host.colorBox.setOffsets(xDest, yDest, marqueeRotation); 
		host.beginStroke(new Point(x1, y1), refresh, true);
		host.setStartPoint(x1, y1);
		host.setAnchor(x1, y1);
		
		host.dragTo(new Point(x2, y2), refresh);
		host.releaseShape(false, mode == 1, false);
	} 

	
	/**
	 * Reads the rectangle plus mode and round bytes and replays press, drag and release with the
	 * marquee tool focused.
	 */
	public void playMarquee() { 
		int x1, y1, x2, y2, mode, round;
	
		readPos++;
		x1 = host.viewRect.x + readCoord();
		readPos += 2;		

		y1 = host.viewRect.y + readCoord();
		readPos += 2;	

		x2 = host.viewRect.x + readCoord();
		readPos += 2;		

		y2 = host.viewRect.y + readCoord();
		readPos += 2;	
		
		mode = readByte();
		readPos++;
	
		round = readByte();
		readPos++;
		
		host.toolBar.focus(14); 
		host.beginStroke(new Point(x1, y1), refresh, true);
		host.setStartPoint(x1, y1);
		host.setAnchor(x1, y1);

		host.pressMarquee(new Point(x1, y1), mode == 1, round == 1);
		host.dragTo(new Point(x2, y2), refresh);
		host.dragSelection(new Point(x2, y2));
		// the recorded rectangle is already squared and centred: only the press adds or takes away
		host.releaseMarquee(new Point(x2, y2), false, false);
	} 
	
	/**
	 * The source rectangle is offset by the view origin, but destX and destY are offsets from the
	 * source corner: x1 100 with destX -20 targets 80. The second press, drag and release runs
	 * only when the first leaves no selection.
	 */
	public void playCopy() {
		int x1, y1, x2, y2, destX, destY, mode;
	
		readPos++;
		x1 = host.viewRect.x + readCoord();
		readPos += 2;		
		
		y1 = host.viewRect.y + readCoord();
		readPos += 2;		

		x2 = host.viewRect.x + readCoord();
		readPos += 2;	
		
		y2 = host.viewRect.y + readCoord();
		readPos += 2;		

		destX = readCoord();
		readPos += 2;	
		
		destY = readCoord();
		readPos += 2;		

		mode = readByte();
		readPos++;
		
		host.toolBar.focus(8); 
		host.mouseDown(new Point(x1, y1), true, (mode == 1), false, false, refresh, true);
		host.dragPoint(new Point(x2, y2), true, false, false, false, refresh);
		
		host.releaseDraw(new Point(x2, y2), true, (mode == 1), false, false, refresh);
	
		if (!host.canvasHolder.getSelection().hasSelection) { 
			host.mouseDown(new Point(x1, y1), true, (mode == 1), false, false, refresh, true);
			host.dragPoint(new Point(x1 + destX, y1 + destY), true, false, false, false, refresh);
			
			host.releaseDraw(new Point(x1 + destX, y1 + destY), true, (mode == 1), false, false, refresh);
		}
	} 
	/**
	 * Sets start and end points, then calls beginMove, moveRegion and endMove in that order,
	 * passing mode 1 to endMove.
	 */
	public void playMove() {
		int x1, y1, x2, y2, mode;
	
		readPos++;
		x1 = host.viewRect.x + readCoord();
		readPos += 2;		
	
		y1 = host.viewRect.y + readCoord();
		readPos += 2;	

		x2 = host.viewRect.x + readCoord();
		readPos += 2;		

		y2 = host.viewRect.y + readCoord();
		readPos += 2;	
		
		mode = readByte();
		readPos++;

		host.toolBar.focus(12); 
		host.beginStroke(new Point(x1, y1), refresh, true);
		host.setStartPoint(x1, y1);
		host.setAnchor(x1, y1);
		
		host.setEndPoint(x2, y2);
		host.beginMove();
	
		host.moveRegion(false, false);

		host.endMove(mode == 1);
	}
	
		
	/**
	 * Steps past the code byte, since a clear has no operands.
	 */
	public void playClear() {
		readPos++;
		host.clearCanvas();
	} 
	
	/**
	 * Replays the four points as three drags that each start at the first point and end at the
	 * second, third and fourth in turn, with splineMode set to 0 first.
	 */
	public void playBezier() {
		int x1, y1, x2, y2, x3, y3, x4, y4;
	
		readPos++;
		x1 = host.viewRect.x + readCoord();
		readPos += 2;		
		y1 = host.viewRect.y + readCoord();
		readPos += 2;	
		x2 = host.viewRect.x + readCoord();
		readPos += 2;		
		y2 = host.viewRect.y + readCoord();
		readPos += 2;		
		x3 = host.viewRect.x + readCoord();
		readPos += 2;		
		y3 = host.viewRect.y + readCoord();
		readPos += 2;		
		x4 = host.viewRect.x + readCoord();
		readPos += 2;		
		y4 = host.viewRect.y + readCoord();
		readPos += 2;		
	
		host.toolBar.focus(6); 
		host.colorBox.splineMode = 0;
		host.mouseDown(new Point(x1, y1), true, false, false, false, refresh, true);
		host.dragPoint(new Point(x2, y2), true, false, false, false, refresh);
		host.releaseDraw(new Point(x2, y2), true, false, false, false, refresh);
		
		host.mouseDown(new Point(x1, y1), true, false, false, false, refresh, true);
		host.dragPoint(new Point(x3, y3), true, false, false, false, refresh);
		host.releaseDraw(new Point(x3, y3), true, false, false, false, refresh);
	
		host.mouseDown(new Point(x1, y1), true, false, false, false, refresh, true);
		host.dragPoint(new Point(x4, y4), true, false, false, false, refresh);
		host.releaseDraw(new Point(x4, y4), true, false, false, false, refresh);
	} 
	
	/**
	 * Reads the unsigned two-byte count written by writePolyline, collects that many points into
	 * the canvas shape and commits them.
	 */
	public void playSpline() {
		int points;
		int x, y;
		
		readPos++;
		byte val1 = readByte();
		readPos++;
		byte val2 = readByte();
		readPos++;
		// Bytes 1 and -4 give 1 * 256 + 252 = 508 points.
		points = ((val1 >= 0) ? val1 : 256 + val1) * 256 + ((val2 >= 0) ? val2 : 256 + val2);
		
		host.canvasHolder.shape.reset(); 
		for (int i = 0; i < points; i++) {
			x = host.viewRect.x + readCoord();
			readPos += 2;		

			y = host.viewRect.y + readCoord();
			readPos += 2;	
			host.canvasHolder.shape.addPoint(x, y);
		}

		host.commitPoints();
	}
	
	
	/**
	 * Reads a big-endian 16-bit signed value and leaves readPos positioned so the caller's readPos
	 * += 2 lands just past the low byte and any escape after it.
	 */
	public int readCoord() {
		int coord;
		byte val1 = readByte();
		readPos++;
		byte val2 = readByte();
		// A plain low byte at p leaves readPos at p - 1; a 0x80 at p had moved readPos to its
		// escape at p + 1, so this leaves p. Either way += 2 ends past the value.
		readPos--;
		coord = ((val1 >= 0) ? val1 : 256 + val1) * 256 + ((val2 >= 0) ? val2 : 256 + val2);
		
		// Values above 32767 are negative: 65531 gives -5.
		if (coord > 32767) 
			coord -= 65536;
		
		return coord;
	}
	
	/**
	 * Reads two corners and replays a press at the first and a release at the second. Box and
	 * circle fill use the same release calls as rectangle and circle and differ only in the
	 * toolbar entry focused, 4 and 5 against 2 and 3.
	 */
	public void playShape(int command) {
		int x1, y1, x2, y2;
		
		readPos++;
		x1 = host.viewRect.x + readCoord();
		readPos += 2;		
		
		y1 = host.viewRect.y + readCoord();
		readPos += 2;	

		x2 = host.viewRect.x + readCoord();
		readPos += 2;		
				
		y2 = host.viewRect.y + readCoord();
		readPos += 2;		
		
		if (command == LINE) { 
			host.toolBar.focus(1); 
		
			host.beginStroke(new Point(x1, y1), refresh, true);
			host.setStartPoint(x1, y1);
			host.setAnchor(x1, y1);
			
			host.setEndPoint(x2, y2);
			host.releaseLine(false);
		}
		
		else if (command == RECTANGLE) { 
			host.toolBar.focus(2); 
			host.beginStroke(new Point(x1, y1), refresh, true);
		
			host.setStartPoint(x1, y1);
			host.setAnchor(x1, y1);
			
			host.setEndPoint(x2, y2);
			host.releaseRect(false, false);
		}
		
		else if (command == CIRCLE) { 
			host.toolBar.focus(3); 
			host.beginStroke(new Point(x1, y1), refresh, true);
		
			host.setStartPoint(x1, y1);
			host.setAnchor(x1, y1);
		
			host.setEndPoint(x2, y2);
			host.releaseEllipse(false, false);
		}
		
		else if (command == BOX_FILL) { 
		
			host.toolBar.focus(4); 
			host.beginStroke(new Point(x1, y1), refresh, true);
			
			host.setStartPoint(x1, y1);
			host.setAnchor(x1, y1);
	
			host.setEndPoint(x2, y2);
			host.releaseRect(false, false);
		}
		
		else if (command == CIRCLE_FILL) { 
		
			host.toolBar.focus(5); 
			host.beginStroke(new Point(x1, y1), refresh, true);
	
			host.setStartPoint(x1, y1);
	
			host.setAnchor(x1, y1);
	
			host.setEndPoint(x2, y2);
			host.releaseEllipse(false, false);
		}
	}
	/**
	 * Replays a freehand or lasso stroke from its start point and encoded deltas, reading the
	 * layout written by recordPoint and finishPoints.
	 */
	public void playFreehand(final int command) {
		int x1, y1;
		int x, y;
		int points; 
		int type; 
		byte val1, val2;
		byte shift, alt;
		
		shift = alt = 0;

		// A lasso entry has shift and alt bytes after the start point; both kinds then have the
		// two count bytes.
		readPos++;
		x1 = host.viewRect.x + readCoord();
		readPos += 2;		
		y1 = host.viewRect.y + readCoord();
		readPos += 2;	
	
		if (command == LASSO) {
			shift = readByte();
			readPos++;
			alt = readByte();
			readPos++;
		}
		
		val1 = readByte();
		readPos++;
		val2 = readByte();
		readPos++;
		
		// top two bits hold the delta encoding, the rest the point count
		points = ((val1 >= 0) ? val1 : 256 + val1) * 256 + ((val2 >= 0) ? val2 : 256 + val2);
		// Bits 14 and 15 give the encoding and the low 14 bits the count: header bytes 65 and 44
		// give 16684, so type 1 and 300 points.
		type = (points & 0x0000C000) >> 14 & 3; 
		points = points & 0x00003FFF; 
		if (command == FREEHAND) {
			host.toolBar.focus(0); 
			host.beginStroke(new Point(x1, y1), refresh, true);
		
			host.setStartPoint(x1, y1);
		
			host.startStroke(new Point(x1, y1));
		}
		else { 
			host.toolBar.focus(15); 
			host.beginStroke(new Point(x1, y1), refresh, true);
			host.setStartPoint(x1, y1);
			
			host.setAnchor(x1, y1);
			host.pressLasso(new Point(x1, y1), shift == 1, alt == 1);
		}
			
		x = x1;
		y = y1;
		for (int i = 0; i < points; i++) {
		
			// busy-wait to slow the replay down according to the speed setting
			if (host.toolPanel.getValue() == 3) { 
				// Speed 3 spins a million empty iterations per point, 2 three million and 1 ten
				// million; other settings do not wait.
				for (int i1 = 0; i1 < 1000; i1++)
					for (int i2 = 0; i2 < 1000; i2++);
			}
			else if (host.toolPanel.getValue() == 2) { 
				for (int i1 = 0; i1 < 3000; i1++)
					for (int i2 = 0; i2 < 1000; i2++);
			}
			else if (host.toolPanel.getValue() == 1) { 
				for (int i1 = 0; i1 < 10000; i1++)
					for (int i2 = 0; i2 < 1000; i2++);
			}

			switch (type) {
			case 0: 
				
				// Type 0 packs dx in the high nibble and dy in the low one, each signed 4-bit:
				// 0x3E moves x by 3 and y by -2.
				val1 = readByte();
				x += ((val1 >> 4) & 0x0F) < 8 ? (val1 >> 4) & 0x0F : ((val1 >> 4) & 0x0F) - 16; 
				y += (val1 & 0x0F) < 8 ? val1 & 0x0F : (val1 & 0x0F) - 16;
				readPos++;
				break;
			case 1: 
				
				// Type 1 reads two signed bytes one at a time, so readByte skips the escape after
				// a -128.
				x += readByte();
				readPos++;
				y += readByte();
				readPos++;
				break;
			// Types 2 and 3 read nothing and leave the point in place; finishPoints writes only
			// types 0 and 1.
			case 2: 
				
			
				break;
			case 3: 
				
				
				break;
			}
			
			// At speed settings of 5 and above only the last point repaints; the field keeps the
			// value from the last point, which is true.
			if (i != points - 1 && host.toolPanel.getValue() >= 5)
				refresh = false; 
			else
				refresh = true;
		
			host.dragTo(new Point(x, y), refresh);
			
			if (command == FREEHAND)
				host.extendPen(new Point(x, y));
			else
				host.dragSelection(new Point(x, y));
		}
		
		// The stroke ends at the last decoded point, or at the start point when there were none.
		if (command == FREEHAND)
			host.releasePen(new Point(x, y));
		else
			host.releaseLasso(new Point(x, y), shift == 1, alt == 1);
		
	}

}
