import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * State is held in public fields that the screen controller and host read and write directly, and
 * the static drawing helpers all draw through the one shared graphics field.
 */
public final class GameMenu {

    /**
     * Gates both playSound and playMusic; menu actions 4 and 5 clear and set it, and
     * loadSoundIndex turns it back on.
     */
    public boolean musicOn = true;
    public GameHost app;
    public boolean paused = false;

    /**
     * Capped at 176 by 220 in initLayout; clip clamping, text centring and the wipe all measure
     * against these rather than the real display size.
     */
    public int screenWidth;
    public int screenHeight;
    /**
     * originY is added to the pause menu's box position in openPauseMenu; initLayout sets both to
     * zero.
     */
    public int originX;
    public int originY;
    public int layoutWidth;
    public int layoutHeight;
    public boolean touchHeld;
    public int listWidth;
    public int listHeight;
    public int listX;
    public int listY;

    /**
     * One cursor serves both directions: the write methods advance it while building a save, and
     * loadRecord resets it to zero before the read methods walk the loaded bytes.
     */
    public int recordPos;
    public byte[] recordBuffer;
    /**
     * Length of recordBuffer while writing; saveRecord stores this many bytes, so it only grows as
     * ensureRecordCapacity needs more room.
     */
    public int recordCapacity;
    public RecordStore recordStore;
    public String storeName;
    public boolean keysEnabled = true;
    /**
     * action is derived from keyCode (the key still held) and altAction from lastKeyCode (the key
     * newly pressed this frame); codes 1 to 4 are left, right, up and down, 5 select, 6 the key
     * -7, and altAction also has 7 and 8.
     */
    public int action;
    public int altAction;
    public int keyCode;
    public int lastKeyCode;
    /**
     * pendingKey lasts until clearPendingKey, while pendingKeyAlt is emptied by every processKeys,
     * so a press reaches lastKeyCode for exactly one frame even when it is released before the
     * frame runs.
     */
    public int pendingKey;
    public int pendingKeyAlt;
    /**
     * Character chosen on the on-screen grid this frame, or 0; updateGrid clears it at the start
     * of every call.
     */
    public char keyChar = 0;
    public int pointerX;
    public int pointerY;
    public boolean pointerDown;
    public boolean pointerPressed;

    public int prevPointerX;
    public int prevPointerY;
    public boolean prevPointerDown;
    public boolean prevPointerPressed;
    /**
     * One entry per grid cell, 13 cells per row over four rows; updateNameEntry treats the '\b'
     * entry as delete and the '\r' entry as confirm.
     */
    public static final char[] keyLetters;
    /**
     * Target milliseconds per frame for updateFrameTimer; the update methods set it to 20 or 50
     * each call depending on the screen.
     */
    public long frameDelay;
    public long lastFrameTime;
    /**
     * Milliseconds measured for the last frame; updateMenu averages it to tune scroll and blink
     * speeds.
     */
    public int frameElapsed;

    public Sprite menuImage;
    public int menuX;
    public int menuY;
    /**
     * Grid cell index 0 to 51; cells 42 to 46 share the wide cell drawn for 41.
     */
    public int selectedIndex;
    public boolean gridVisible;
    public int cellX;
    public int cellY;
    public int cellWidth;
    public int cellHeight;
    public int soundCount;
    /**
     * Must be assigned before any drawing helper, text or menu method runs, since none of them
     * check it.
     */
    public static Graphics graphics;
    /**
     * Index of the sound whose player is loaded, or -1 when none is; playSound compares against it
     * to reuse the player.
     */
    public int currentSound;
    public int sfxLoops;
    /**
     * One byte per sound: 1 loads it as WAV, 4 as AMR, and 0 disables it in playSound.
     */
    public byte[] soundFlags;
    public int sfxVolume;
    /**
     * Set by resume; updateScreen and checkPauseMenu react to it and clear it.
     */
    public boolean needsRedraw;
    public Player sfxPlayer;
    public int musicVolume;
    public byte fontHeight;
    public Sprite fontImage;
    /**
     * Three bytes per glyph: source x in the font image, source y (read as unsigned, so up to
     * 255), and advance width.
     */
    public byte[] glyphTable;
    public byte glyphBase;
    /**
     * Added to an accent mark code below '\n' to find the glyph that draws the mark.
     */
    public int glyphOffset;
    public byte letterSpacing;
    /**
     * Glyph clip rectangle: drawChar intersects every glyph with it, and drawText and drawChar
     * skip text rows that fall outside it vertically.
     */
    public int clipX;
    public int clipY;
    public int clipWidth;
    public int clipHeight;
    /**
     * Width of the last glyph drawn; drawChar centres a following accent mark over it.
     */
    public int lastAdvance;
    /**
     * numberChars is formatInt's zero-terminated output and digitChars its reversed work buffer;
     * both are null until initTextBuffers runs.
     */
    public char[] numberChars;
    public char[] digitChars;
    /**
     * drawText sets this before each character because it has already done the row test; drawChar
     * clears it after one use.
     */
    public boolean skipClipCheck;
    public boolean nextCharShifted;
    public boolean needsReload;
    /**
     * Source of lines for text pages and menu item labels; seek(line, section) loads a line into
     * its chars array.
     */
    public TextLayout textReader;
    /**
     * 0 starts a page, 1 draws one character per call, 2 means the page is complete;
     * updateScoreTable carries it on to 3 and 4.
     */
    public int textState;
    public int textSection;
    public int charIndex;
    public int cursorX;
    public int cursorY;
    public int lineIndex;
    /**
     * While set, advanceText ignores the page-skip keys until the page is complete.
     */
    public boolean measuringOnly;
    /**
     * Lets the down action skip a text page as select does.
     */
    public boolean autoAdvance;
    public int listStartX;
    public int listStartY;
    public int rowSpacing;
    public int extraSpacing;
    public int pageCount;
    public int lineStartX;
    public int lineStartY;
    public boolean centerLine;
    public boolean boldMode;
    /**
     * menuItems holds item ids that double as line numbers in textReader; itemCapacity (16) sizes
     * the array made by beginMenu.
     */
    public int itemCount;
    public int itemCapacity;
    public byte[] menuItems;
    /**
     * Section passed to textReader.seek when drawing menu labels.
     */
    public byte menuType;
    public int selectedItem;
    /**
     * -1 until an item is confirmed; then it holds that item's id for the caller's switch.
     */
    public int pendingAction;
    /**
     * Frames of blinking left after a choice; pendingAction is only set when it counts down to
     * zero.
     */
    public int selectDelay;
    public int scrollY;
    /**
     * When false, updateMenu pins scrollY to baseY so the list does not scroll.
     */
    public boolean menuActive;
    public boolean showBorder;
    public int boxX;
    public int boxY;
    public int boxW;
    public int boxH;
    public int rowHeight;
    public int centerX;
    public int baseY;
    /**
     * When set, updateMenu draws only the selected item instead of the full list.
     */
    public boolean touchActive;
    /**
     * Counts up each frame; when it passes scrollSpeed it flips negative and climbs back, and
     * while negative the selection arrows sit 3 pixels further out, which makes them pulse.
     */
    public int cursorPhase;
    /**
     * Items that act at once when chosen, skipping the blink delay.
     */
    public int lockedItemA;
    public int lockedItemB;
    /**
     * Derived from the average frame time in updateMenu, so motion and blinking keep a similar
     * real-time pace on slow and fast devices.
     */
    public int scrollSpeed;
    public int scrollStep;
    public int scrollDivisor;
    /**
     * Running total and count of clamped frame times; updateMenu divides them for the average.
     */
    public int frameSum;
    public int frameSamples;
    public boolean menuVisible;
    public boolean ready;
    public char[] nameBuffer;
    public int nameLength;
    /**
     * Frames since the last keypad letter, capped at 30; below 20 a repeat press of the same key
     * cycles the last letter.
     */
    public int caretDelay;
    public int blinkTick;
    public int maxNameLength;
    public int nameStartX;
    public int nameY;
    public boolean allowEmptyName;
    /**
     * Ten keypad groups: group g answers keyCodes[g] and cycles through letterCycleLengths[g]
     * characters of letterTable starting at letterGroupStarts[g].
     */
    public int letterGroupCount;
    public char[] letterTable;
    public byte[] letterCycleLengths;
    public int[] keyCodes;
    public int[] letterGroupStarts;
    public int nameX;
    public int highScoreCount;
    public int[] highScores;
    /**
     * Eight characters per name are copied between rows and from nameBuffer.
     */
    public char[][] highScoreNames;
    /**
     * Table row to blink, or -1 for none; updateScreen state 6 sets it to the row a new score went
     * into.
     */
    public byte selectedScore;
    public int scoreBlinkTick;
    public int currentScore;
    public int rowsPerScore;
    public ScreenController screen;
    /**
     * State to show after the wipe screen when enterScreen is asked for a transition.
     */
    public int returnScreen;
    public int titleCenterX;
    public int titleY;
    public int menuItemHeight;
    public int wipeX;
    public int frameIndex;
    /**
     * Chooses which of items 0 and 1 the title menu offers; see enterScreen state 0.
     */
    public int menuMode;
    public boolean showContinue;
    public int textBoxX;
    public int textBoxY;
    public int textBoxW;
    public int textBoxH;
    public int buttonY;
    public int buttonX;
    public int headerHeight;
    public int iconInsetX;
    public int iconInsetY;
    public boolean lastScreenActive;
    public boolean musicStarted;
    public String musicPath;
    public String alternateMusicPath;
    public Player musicPlayer;

    static {
        // 52 entries in four rows of 13, indexed by the same cell numbers layoutGridCell
        // positions; row four's columns 2 to 7 are all blanks and share one wide cell.
        keyLetters = new char[]{'Q', 'W', 'E', 'R', 'T', 'Y', 'U', 'I', 'O', 'P', '7', '8', '9', 'A', 'S', 'D', 'F', 'G', 'H',
                'J', 'K', 'L', '\b', '4', '5', '6', 'Z', 'X', 'C', 'V', 'B', 'N', 'M', ' ', ' ', ' ', '1', '2', '3',
                ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', '\r', '-', '0', '.'};
    }

    public static final void setDrawColor(int color) {
        graphics.setColor(color);
    }

    /**
     * Zero or negative sizes are skipped; the erase boxes in name entry and the clamped clip can
     * produce them.
     */
    public static final void fillRectIfVisible(int x, int y, int width, int height) {
        if (width >= 1 && height >= 1) {
            graphics.fillRect(x, y, width, height);
        }
    }

    public static final void drawRectOutline(int x, int y, int width, int height) {
        graphics.drawRect(x, y, width, height);
    }

    // Sets the clip after clamping the rectangle to the screen.
    public final void setClampedClip(int x, int y, int width, int height) {
        // Example on a 176-wide screen: x -10 with width 50 becomes x 0 with width 40, and x 170
        // with width 20 becomes width 6; the same steps then run for y and height.
        if (x < 0) {
            width += x;
            x = 0;
        }
        if (x > this.screenWidth) {
            width = 0;
        }
        if (x + width > this.screenWidth) {
            width = this.screenWidth - x;
        }
        if (y < 0) {
            height += y;
            y = 0;
        }
        if (y > this.screenHeight) {
            height = 0;
        }
        if (y + height > this.screenHeight) {
            height = this.screenHeight - y;
        }
        setClipArea(x, y, width, height);
    }

    /**
     * Replaces the current clip, while intersectClip below only narrows it; drawChar uses them in
     * that order to limit a glyph to both its cell and the glyph clip.
     */
    public static final void setClipArea(int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
    }

    public static final void intersectClip(int x, int y, int width, int height) {
        graphics.clipRect(x, y, width, height);
    }

    /**
     * min is tested first, so when min exceeds max the result is min for low values and max for
     * high ones.
     */
    public final int clampInt(int value, int min, int max) {
        if (value < min) {
            return min;
        }
        if (value > max) {
            return max;
        }
        return value;
    }

    // Moves a value toward a target by a fraction of the distance plus one unit.
    public final int stepTowards(int value, int target, int divisor) {
        // Example: value 0, target 10, divisor 3 gives 3, then 4 after the extra unit; value 9
        // gives 9, then 10. With a positive divisor the result lands on the target instead of
        // passing it.
        int result = value + (target - value) / divisor;
        if (result > target) {
            result--;
        }
        if (result < target) {
            result++;
        }
        return result;
    }

    public final int absValue(int value) {
        if (value < 0) {
            return -value;
        }
        return value;
    }

    /**
     * Sets defaults only; the layout, font and sound fields stay unset until initLayout,
     * initTextBuffers, loadFontGlyphs and loadSoundIndex run.
     */
    public GameMenu(GameHost gameHost) {
        this.scrollSpeed = 1000;
        this.musicOn = true;
        this.currentSound = -1;
        this.clipX = 0;
        this.clipY = 0;
        this.clipWidth = 0;
        this.clipHeight = 0;
        this.frameDelay = 50L;
        this.gridVisible = false;
        this.menuX = 0;
        this.menuY = 0;
        this.selectedIndex = 0;
        this.sfxLoops = 1;
        this.sfxVolume = 100;
        this.musicVolume = 100;
        this.autoAdvance = true;
        this.itemCapacity = 16;
        this.showBorder = true;
        this.scrollStep = 4;
        this.scrollDivisor = 3;
        this.frameSum = 0;
        this.frameSamples = 0;
        this.menuVisible = true;
        this.maxNameLength = 7;
        this.letterGroupCount = 10;
        // Each key's characters are listed in press order, ending with the digit itself, so
        // pressing KEY_NUM2 cycles a, b, c, 2.
        this.letterTable = new char[]{'1', 'a', 'b', 'c', '2', 'd', 'e', 'f', '3', 'g', 'h', 'i', '4', 'j', 'k', 'l', '5', 'm', 'n', 'o', '6', 'p', 'q', 'r', 's', '7', 't', 'u', 'v', '8', 'w', 'x', 'y', 'z', '9', ' ', '0'};
        this.letterCycleLengths = new byte[]{1, 4, 4, 4, 4, 4, 5, 4, 5, 2};
        this.keyCodes = new int[]{Canvas.KEY_NUM1, Canvas.KEY_NUM2, Canvas.KEY_NUM3, Canvas.KEY_NUM4, Canvas.KEY_NUM5, Canvas.KEY_NUM6, Canvas.KEY_NUM7, Canvas.KEY_NUM8, Canvas.KEY_NUM9, Canvas.KEY_NUM0};
        this.letterGroupStarts = new int[]{0, 1, 5, 9, 13, 17, 21, 26, 30, 35};
        this.selectedScore = -1;
        this.menuItemHeight = 16;
        this.menuMode = 0;
        this.buttonY = 50;
        this.headerHeight = 17;
        this.iconInsetX = 4;
        this.iconInsetY = 3;
        this.musicPath = null;
        this.alternateMusicPath = null;
        this.lastScreenActive = false;
        this.musicStarted = false;
        this.app = gameHost;
        // ready is set only after the collection request, as the last step of construction.
        Runtime.getRuntime().gc();
        this.ready = true;
    }

    /**
     * Runs once per pause; only the music player is stopped here, not the sound-effect player.
     */
    public final void pause() {
        if (!this.paused) {
            this.paused = true;
            stopMusic();
        }
    }

    /**
     * needsRedraw makes updateScreen re-enter the current state and checkPauseMenu bring up the
     * pause screen.
     */
    public final void resume() {
        if (this.paused) {
            this.paused = false;
            this.needsRedraw = true;
        }
    }

    /**
     * Builds a zero-terminated array in which each accented Latin-1 letter becomes its base letter
     * followed by a mark code from 1 to 6 that drawChar draws over it; any other character above
     * 127 becomes '?'. Example: char 233 becomes 'e' then 1.
     */
    public final char[] toAsciiChars(String str) {
        int extra = 0;
        int length = str.length();
        for (int i = 0; i < length; i++) {
            char c = str.charAt(i);
            if (c > 127) {
                extra++;
            }
        }
        // Each character above 127 can add at most one mark code, and the extra slot holds the
        // terminating 0.
        char[] out = new char[(length + extra) + 1];
        int pos = 0;
        for (int i = 0; i < length; i++) {
            char c = str.charAt(i);
            int mark = 0;
            switch (c) {
                case 192:
                    mark = 2;
                    c = 'A';
                    break;
                case 193:
                    mark = 1;
                    c = 'A';
                    break;
                case 194:
                    mark = 4;
                    c = 'A';
                    break;
                case 196:
                    mark = 3;
                    c = 'A';
                    break;
                case 199:
                    mark = 6;
                    c = 'C';
                    break;
                case 200:
                    mark = 2;
                    c = 'E';
                    break;
                case 201:
                    mark = 1;
                    c = 'E';
                    break;
                case 202:
                    mark = 4;
                    c = 'E';
                    break;
                case 203:
                    mark = 3;
                    c = 'E';
                    break;
                case 204:
                    mark = 2;
                    c = 'I';
                    break;
                case 205:
                    mark = 1;
                    c = 'I';
                    break;
                case 206:
                    mark = 4;
                    c = 'I';
                    break;
                case 207:
                    mark = 3;
                    c = 'I';
                    break;
                case 209:
                    mark = 5;
                    c = 'N';
                    break;
                case 210:
                    mark = 2;
                    c = 'O';
                    break;
                case 211:
                    mark = 1;
                    c = 'O';
                    break;
                case 212:
                    mark = 4;
                    c = 'O';
                    break;
                case 214:
                    mark = 3;
                    c = 'O';
                    break;
                case 217:
                    mark = 2;
                    c = 'U';
                    break;
                case 218:
                    mark = 1;
                    c = 'U';
                    break;
                case 219:
                    mark = 4;
                    c = 'U';
                    break;
                case 220:
                    mark = 3;
                    c = 'U';
                    break;
                case 224:
                    mark = 2;
                    c = 'a';
                    break;
                case 225:
                    mark = 1;
                    c = 'a';
                    break;
                case 226:
                    mark = 4;
                    c = 'a';
                    break;
                case 228:
                    mark = 3;
                    c = 'a';
                    break;
                case 231:
                    mark = 6;
                    c = 'c';
                    break;
                case 232:
                    mark = 2;
                    c = 'e';
                    break;
                case 233:
                    mark = 1;
                    c = 'e';
                    break;
                case 234:
                    mark = 4;
                    c = 'e';
                    break;
                case 235:
                    mark = 3;
                    c = 'e';
                    break;
                case 236:
                    mark = 2;
                    c = 'i';
                    break;
                case 237:
                    mark = 1;
                    c = 'i';
                    break;
                case 238:
                    mark = 4;
                    c = 'i';
                    break;
                case 239:
                    mark = 3;
                    c = 'i';
                    break;
                case 241:
                    mark = 5;
                    c = 'n';
                    break;
                case 242:
                    mark = 2;
                    c = 'o';
                    break;
                case 243:
                    mark = 1;
                    c = 'o';
                    break;
                case 244:
                    mark = 4;
                    c = 'o';
                    break;
                case 246:
                    mark = 3;
                    c = 'o';
                    break;
                case 249:
                    mark = 2;
                    c = 'u';
                    break;
                case 250:
                    mark = 1;
                    c = 'u';
                    break;
                case 251:
                    mark = 4;
                    c = 'u';
                    break;
                case 252:
                    mark = 3;
                    c = 'u';
                    break;
            }
            // Characters above 127 left unchanged by the switch have no mark, so they are replaced
            // rather than passed through.
            if (c > 127 && mark == 0) {
                c = '?';
            }
            out[pos++] = c;
            if (mark != 0) {
                out[pos++] = (char) mark;
            }
        }
        // drawText and textWidth stop at this 0.
        out[pos] = 0;
        return out;
    }

    /**
     * An interruption ends the sleep early and is ignored; updateFrameTimer measures the real
     * elapsed time afterwards anyway.
     */
    public final void sleepMillis(long millis) {
        try {
            Thread.sleep(millis);
        } catch (Exception exception) {
        }
    }

    public final boolean hasPointerEvents() {
        return this.app.midlet.gameView.hasPointerEvents();
    }

    /**
     * Offsets centre the capped play area inside the real display, and the pointer handlers
     * subtract them. Example: a 240 by 320 display with a 176 by 220 area gives offsets 32 and 50;
     * with listHeight 47, menuItemHeight is 15.
     */
    public final void centerLayout() {
        GameView.splashFrames = 5;
        GameView.offsetX = (GameView.screenWidth - this.screenWidth) / 2;
        GameView.offsetY = (GameView.screenHeight - this.screenHeight) / 2;
        this.titleCenterX = this.listX + (this.listWidth / 2);
        this.titleY = (this.listY + (this.listHeight / 2)) - 6;
        this.menuItemHeight = this.listHeight / 3;
    }

    /**
     * Must run before centerLayout's values are used. With a 220-high area the list band is 47
     * tall and ends 28 pixels above the bottom, so listY is 145.
     */
    public final void initLayout() {
        this.screenWidth = GameView.screenWidth;
        this.screenHeight = GameView.screenHeight;
        if (this.screenWidth > 176) {
            this.screenWidth = 176;
        }
        if (this.screenHeight > 220) {
            this.screenHeight = 220;
        }
        this.originX = 0;
        this.originY = 0;
        this.layoutWidth = this.screenWidth;
        this.layoutHeight = this.screenHeight;
        this.touchHeld = false;
        this.listWidth = this.screenWidth;
        this.listX = 0;
        this.listHeight = 47;
        this.listY = (this.screenHeight - this.listHeight) - 28;
        centerLayout();
    }

    /**
     * Discards any earlier buffer; storeName is what saveRecord opens later.
     */
    public final void beginRecord(String name) {
        this.recordCapacity = 256;
        this.recordBuffer = new byte[this.recordCapacity];
        this.recordPos = 0;
        this.storeName = name;
    }

    /**
     * Grows to exactly the size needed rather than doubling. Example: recordPos 256 and writeInt
     * needing 4 grows the buffer to 260, keeping the first 256 bytes.
     */
    public final void ensureRecordCapacity(int count) {
        if (this.recordPos + count > this.recordCapacity) {
            byte[] grown = new byte[this.recordPos + count];
            for (int i = 0; i < this.recordCapacity; i++) {
                grown[i] = this.recordBuffer[i];
            }
            this.recordCapacity = this.recordPos + count;
            this.recordBuffer = null;
            this.recordBuffer = grown;
        }
    }

    public final void writeByte(byte b) {
        ensureRecordCapacity(1);
        this.recordBuffer[this.recordPos++] = b;
    }

    public final void writeBoolean(boolean flag) {
        if (flag) {
            writeByte((byte) 1);
        } else {
            writeByte((byte) 0);
        }
    }

    /**
     * Little-endian: 0x01020304 is written as 04 03 02 01, which readInt reassembles. Room for all
     * four bytes is reserved first, so the per-byte checks find enough space.
     */
    public final void writeInt(int value) {
        ensureRecordCapacity(4);
        writeByte((byte) ((value >> 0) & 255));
        writeByte((byte) ((value >> 8) & 255));
        writeByte((byte) ((value >> 16) & 255));
        writeByte((byte) ((value >> 24) & 255));
    }

    /**
     * Writes recordCapacity bytes as the single record: an empty store gets it added, otherwise
     * record ID 1 is overwritten. The buffer is dropped on both paths, so beginRecord must come
     * before the next save.
     */
    public final boolean saveRecord() {
        this.recordStore = null;
        try {
            this.recordStore = RecordStore.openRecordStore(this.storeName, true);
            if (this.recordStore.getNumRecords() == 0) {
                this.recordStore.addRecord(this.recordBuffer, 0, this.recordCapacity);
            } else {
                this.recordStore.setRecord(1, this.recordBuffer, 0, this.recordCapacity);
            }
            this.recordStore.closeRecordStore();
            this.recordBuffer = null;
            return true;
        } catch (RecordStoreException recordStoreException) {
            closeRecordStore();
            this.recordBuffer = null;
            return false;
        }
    }

    /**
     * Returns false when no record stores exist at all, when the named store is missing (opening
     * without create throws), or on any store error; on success recordBuffer holds record 1 for
     * the read methods.
     */
    public final boolean loadRecord(String name) {
        this.recordPos = 0;
        this.recordStore = null;
        if (RecordStore.listRecordStores() == null) {
            return false;
        }
        try {
            this.recordStore = RecordStore.openRecordStore(name, false);
            if (this.recordStore == null) {
                return false;
            }
            this.recordBuffer = this.recordStore.getRecord(1);
            this.recordStore.closeRecordStore();
            return true;
        } catch (RecordStoreException recordStoreException) {
            closeRecordStore();
            return false;
        }
    }

    /** Closes the store that a failed save or load left open. */
    public final void closeRecordStore() {
        try {
            if (this.recordStore != null) {
                this.recordStore.closeRecordStore();
            }
        } catch (RecordStoreException recordStoreException) {
        }
    }

    /**
     * No bounds check: reading past the buffer end throws ArrayIndexOutOfBoundsException.
     */
    public final byte readByte() {
        return this.recordBuffer[this.recordPos++];
    }

    public final boolean readBoolean() {
        return readByte() == 1;
    }

    public final int readInt() {
        // Java evaluates the operands left to right, so bytes are consumed in the order writeInt
        // wrote them; masking with 255 keeps each byte from sign-extending.
        return (readByte() & 255) | ((readByte() & 255) << 8) | ((readByte() & 255) << 16) | ((readByte() & 255) << 24);
    }

    public final void clearRecordBuffer() {
        this.recordBuffer = null;
    }

    public final void setPendingKey(int code) {
        // Only the low byte is kept, as a signed value, so codes from -128 to 127 survive
        // unchanged, such as -6 or KEY_NUM5; both copies get it.
        int b = (byte) code;
        this.pendingKey = b;
        this.pendingKeyAlt = b;
    }

    public final void clearPendingKey(int code) {
        // Only the held copy is cleared; the one-frame copy was already consumed by processKeys or
        // will be on the next call.
        this.pendingKey = 0;
    }

    /**
     * The key checks use distinct codes, so at most one assignment to each of action and altAction
     * matches. Only altAction reports KEY_NUM7 and -8, so those act once per press and never while
     * held.
     */
    public final void processKeys() {
        savePointerState();
        this.keyCode = this.pendingKey;
        this.lastKeyCode = this.pendingKeyAlt;
        this.pendingKeyAlt = 0;
        // Disabled keys still consume the pending one-frame key, so it does not fire later when
        // keys are enabled again.
        if (!this.keysEnabled) {
            this.lastKeyCode = 0;
            this.keyCode = 0;
        }
        this.action = 0;
        this.altAction = 0;
        if (this.keyCode == Canvas.KEY_NUM5 || this.keyCode == -6 || this.keyCode == -5) {
            this.action = 5;
        }
        if (this.keyCode == -7) {
            this.action = 6;
        }
        if (this.keyCode == Canvas.KEY_NUM4 || this.keyCode == -3) {
            this.action = 1;
        }
        if (this.keyCode == Canvas.KEY_NUM6 || this.keyCode == -4) {
            this.action = 2;
        }
        if (this.keyCode == Canvas.KEY_NUM2 || this.keyCode == -1) {
            this.action = 3;
        }
        if (this.keyCode == Canvas.KEY_NUM8 || this.keyCode == -2) {
            this.action = 4;
        }
        if (this.lastKeyCode == Canvas.KEY_NUM5 || this.lastKeyCode == -6 || this.lastKeyCode == -5) {
            this.altAction = 5;
        }
        if (this.lastKeyCode == Canvas.KEY_NUM4 || this.lastKeyCode == -3) {
            this.altAction = 1;
        }
        if (this.lastKeyCode == Canvas.KEY_NUM6 || this.lastKeyCode == -4) {
            this.altAction = 2;
        }
        if (this.lastKeyCode == Canvas.KEY_NUM2 || this.lastKeyCode == -1) {
            this.altAction = 3;
        }
        if (this.lastKeyCode == Canvas.KEY_NUM8 || this.lastKeyCode == -2) {
            this.altAction = 4;
        }
        if (this.lastKeyCode == -7) {
            this.altAction = 6;
        }
        if (this.lastKeyCode == Canvas.KEY_NUM7) {
            this.altAction = 7;
        }
        if (this.lastKeyCode == -8) {
            this.altAction = 8;
        }
    }

    /**
     * The hit tests read these snapshots, so a press or drag arriving mid-frame does not change
     * results inside one frame; clearing pointerPressed makes a tap count for one frame only.
     */
    public final void savePointerState() {
        this.prevPointerX = this.pointerX;
        this.prevPointerY = this.pointerY;
        this.prevPointerPressed = this.pointerPressed;
        this.pointerPressed = false;
        this.prevPointerDown = this.pointerDown;
    }

    public final void onPointerPressed(int x, int y) {
        // Converts to play-area coordinates using the centring offsets from centerLayout.
        this.pointerX = x - GameView.offsetX;
        this.pointerY = y - GameView.offsetY;
        this.pointerDown = true;
        this.pointerPressed = true;
    }

    public final void onPointerReleased(int x, int y) {
        this.pointerX = x - GameView.offsetX;
        this.pointerY = y - GameView.offsetY;
        this.pointerDown = false;
    }

    public final void onPointerDragged(int x, int y) {
        this.pointerX = x - GameView.offsetX;
        this.pointerY = y - GameView.offsetY;
        this.pointerDown = true;
    }

    public final boolean wasPressedIn(int x, int y, int width, int height) {
        // Edges are inclusive, so a rectangle of width w accepts w + 1 columns; only a tap started
        // since the previous frame counts.
        if (this.prevPointerPressed && this.prevPointerX >= x && this.prevPointerX <= x + width && this.prevPointerY >= y && this.prevPointerY <= y + height) {
            return true;
        }
        return false;
    }

    public final boolean wasHeldIn(int x, int y, int width, int height) {
        // Same test as wasPressedIn, but true for every frame the pointer stays down inside the
        // rectangle.
        if (this.prevPointerDown && this.prevPointerX >= x && this.prevPointerX <= x + width && this.prevPointerY >= y && this.prevPointerY <= y + height) {
            return true;
        }
        return false;
    }

    public final void updateFrameTimer() {
        long after;
        long now = System.currentTimeMillis();
        // A frame that already overran the delay is not slept; the timer resyncs to now so one
        // slow frame does not cause a burst of catch-up frames.
        if (now > this.lastFrameTime + this.frameDelay) {
            this.frameElapsed = (int) (now - this.lastFrameTime);
            this.lastFrameTime = now;
            return;
        }
        // A clock that went backwards would otherwise give a very long sleep, so the timer
        // restarts from now.
        if (now < this.lastFrameTime) {
            this.lastFrameTime = now;
        }
        if (now < this.lastFrameTime + this.frameDelay) {
            sleepMillis((this.lastFrameTime + this.frameDelay) - now);
            after = System.currentTimeMillis();
        } else {
            after = now;
        }
        this.frameElapsed = (int) (after - this.lastFrameTime);
        // Advancing by exactly the delay keeps a steady cadence. Example: delay 50, last 1000, now
        // 1020 sleeps 30, reports about 50 and sets last to 1050.
        this.lastFrameTime += this.frameDelay;
    }

    public final void initMenuGrid() {
        // The grid image is loaded on first use and kept.
        if (this.menuImage == null) {
            this.menuImage = new Sprite("/b");
        }
        this.gridVisible = true;
        this.menuX = 0;
        this.menuY = 0;
        // The grid is 176 pixels wide, so this centres it, and it sits 50 pixels above the bottom.
        this.menuX = (this.screenWidth / 2) - 88;
        this.menuY = this.screenHeight - 50;
        this.selectedIndex = 0;
    }

    public final void hideGrid() {
        this.gridVisible = false;
    }

    public final void layoutGridCell(int index) {
        // Cells 42 to 46 fold into 41, which is six cells wide below.
        if (index > 41 && index < 47) {
            index = 41;
        }
        this.cellX = this.menuX;
        this.cellY = this.menuY;
        // 13 columns of 12 pixels with a 3-pixel inset, and columns 10 to 12 shifted 13 more.
        // Example: index 15 is column 2, row 1, giving menuX + 27 and menuY + 12.
        int column = index % 13;
        int row = index / 13;
        this.cellX += column * 12;
        this.cellY += row * 12;
        this.cellX += 3;
        if (column > 9) {
            this.cellX += 13;
        }
        this.cellWidth = 12;
        this.cellHeight = 12;
        if (index == 41) {
            this.cellWidth *= 6;
        }
    }

    /**
     * Moves the highlight with newly pressed keys, types the highlighted character on a select key
     * or on a tap, and paints the grid with the highlight each call while visible.
     */
    public final void updateGrid() {
        this.keyChar = 0;
        if (!this.gridVisible) {
            return;
        }
        int column = this.selectedIndex % 13;
        int row = this.selectedIndex / 13;
        if (this.lastKeyCode == -4 && column < 12) {
            // Moving right from the wide cell jumps past its hidden cells 42 to 46 to 47, and left
            // from 47 returns to 41.
            if (this.selectedIndex == 41) {
                this.selectedIndex = 47;
            } else {
                this.selectedIndex++;
            }
        } else if (this.lastKeyCode == -3 && column > 0) {
            if (this.selectedIndex == 47) {
                this.selectedIndex = 41;
            } else {
                this.selectedIndex--;
            }
        } else if (this.lastKeyCode == -1 && row > 0) {
            this.selectedIndex -= 13;
        } else if (this.lastKeyCode == -2 && row < 3) {
            this.selectedIndex += 13;
            // Going down from row 2 in columns 2 to 7 lands on the wide cell instead of one of its
            // hidden indices.
            if (row == 2 && column >= 2 && column <= 7) {
                this.selectedIndex = 41;
            }
        } else if (this.lastKeyCode == -6 || this.lastKeyCode == -5) {
            this.keyChar = keyLetters[this.selectedIndex];
            // The press is consumed so later code reading altAction or lastKeyCode this frame,
            // such as the name-entry confirm, does not also act on it.
            this.altAction = 0;
            this.lastKeyCode = 0;
        }
        if (this.prevPointerPressed) {
            // Every cell is tested and the last hit wins; a tap on the wide cell therefore leaves
            // selectedIndex at 46, which draws and types the same as 41.
            for (int index = 0; index < 52; index++) {
                layoutGridCell(index);
                if (this.prevPointerX >= this.cellX && this.prevPointerX <= this.cellX + this.cellWidth && this.prevPointerY >= this.cellY && this.prevPointerY <= this.cellY + this.cellHeight) {
                    this.selectedIndex = index;
                    this.keyChar = keyLetters[this.selectedIndex];
                }
            }
        }
        this.menuImage.paint(this.menuX, this.menuY, 0);
        layoutGridCell(this.selectedIndex);
        // A typed cell is filled before the outlines, so the keystroke shows for one frame.
        if (this.keyChar != 0) {
            setDrawColor(0);
            fillRectIfVisible(this.cellX, this.cellY, this.cellWidth, this.cellHeight);
        }
        setDrawColor(16711680);
        drawRectOutline(this.cellX, this.cellY, this.cellWidth, this.cellHeight);
        setDrawColor(16744448);
        drawRectOutline(this.cellX + 1, this.cellY + 1, this.cellWidth - 2, this.cellHeight - 2);
    }

    // The resource starts with a 3-byte length (7 bits each); the payload is XOR-ed with 0x7f.
    public final byte[] loadEncodedResource(String name) {
        // A byte whose read throws stays zero and is not transformed; a read error in the length
        // leaves it at whatever was summed so far.
        InputStream in = getClass().getResourceAsStream(name);
        int length = 0;
        try {
            length = (byte) in.read();
            length += in.read() << 7;
            length += in.read() << 14;
        } catch (IOException e) {
        }
        byte[] data = new byte[length];
        for (int i = 0; i < length; i++) {
            try {
                data[i] = (byte) in.read();
                data[i] ^= 0x7f;
            } catch (IOException e) {
            }
        }
        try {
            in.close();
        } catch (IOException e) {
        }
        return data;
    }

    /**
     * Byte 0 of the resource is the sound count and the next count bytes are the per-sound format
     * flags.
     */
    public final void loadSoundIndex(String name) {
        TextLayout textLayout = new TextLayout(this);
        textLayout.open(name);
        this.soundCount = textLayout.data[0];
        this.soundFlags = new byte[this.soundCount];
        for (int i = 0; i < this.soundCount; i++) {
            this.soundFlags[i] = textLayout.data[i + 1];
        }
        this.musicOn = true;
    }

    public final void playSound(int index, int i2, boolean flag) {
        // Out-of-range indices and disabled sounds are ignored, as is everything while musicOn is
        // false.
        if (!this.musicOn || index >= this.soundCount || this.soundFlags[index] == 0) {
            return;
        }
        // The same sound again reuses the loaded player through stop and start instead of building
        // a new one; playback errors are ignored.
        if (index == this.currentSound && this.sfxPlayer != null) {
            try {
                this.sfxPlayer.stop();
                this.sfxPlayer.start();
                return;
            } catch (IllegalStateException e) {
                return;
            } catch (MediaException e) {
                return;
            }
        }
        if (this.currentSound >= 0 && this.sfxPlayer != null) {
            this.sfxPlayer.close();
            this.sfxPlayer = null;
        }
        // currentSound is set before loading, so after a failed load it still names this sound
        // while sfxPlayer may be null, and the next call builds a new player.
        this.currentSound = index;
        // Example: index 3 loads "/sound_3.snd".
        String path = "/sound_" + this.currentSound + ".snd";
        try {
            InputStream in = getClass().getResourceAsStream(path);
            if (in != null) {
                switch (this.soundFlags[this.currentSound]) {
                    case 1:
                        this.sfxPlayer = Manager.createPlayer(in, "audio/X-wav");
                        break;
                    case 4:
                        this.sfxPlayer = Manager.createPlayer(in, "audio/amr");
                        break;
                }
                this.sfxPlayer.realize();
                // Volume is applied only if the player offers a volume control; the loop count is
                // set after prefetch and just before start.
                VolumeControl volumeControl = (VolumeControl) this.sfxPlayer.getControl("VolumeControl");
                if (volumeControl != null) {
                    volumeControl.setLevel(this.sfxVolume);
                }
                this.sfxPlayer.prefetch();
                this.sfxPlayer.setLoopCount(this.sfxLoops);
                this.sfxPlayer.start();
            }
        } catch (MediaException e2) {
        } catch (IOException e3) {
        }
    }

    /**
     * The player is closed but the reference kept; with currentSound at -1 the next playSound
     * skips the reuse path and builds a new one.
     */
    public final void stopSound() {
        if (this.currentSound == -1) {
            return;
        }
        if (this.sfxPlayer != null) {
            this.sfxPlayer.close();
        }
        this.currentSound = -1;
    }

    /**
     * Any exception from stop or close is swallowed, and musicPlayer is nulled only if both
     * succeed.
     */
    public final void stopMusic() {
        try {
            if (this.musicPlayer != null) {
                this.musicPlayer.stop();
                this.musicPlayer.close();
                this.musicPlayer = null;
            }
        } catch (Exception e) {
        }
    }

    public final boolean playMusic(String path, int loops) {
        // True here means nothing failed, not that music is playing.
        if (!this.musicOn) {
            return true;
        }
        stopMusic();
        try {
            // A loop count of -1, as updateMusic passes, repeats the track until stopped; any
            // error, including a missing volume control, returns false.
            this.musicPlayer = Manager.createPlayer(getClass().getResourceAsStream(path), "audio/midi");
            this.musicPlayer.realize();
            VolumeControl volumeControl = (VolumeControl) this.musicPlayer.getControl("VolumeControl");
            volumeControl.setLevel(this.musicVolume);
            this.musicPlayer.prefetch();
            this.musicPlayer.setLoopCount(loops);
            this.musicPlayer.start();
            return true;
        } catch (Exception exception) {
            return false;
        }
    }

    public final void initTextBuffers() {
        // 16 digit slots cover a sign, a '+', ten digits and a '%'; drawInt and formatInt need
        // both arrays.
        this.numberChars = new char[128];
        this.digitChars = new char[16];
        setGlyphClip(0, 0, this.screenWidth, this.screenHeight);
    }

    public final void setFontData(Sprite sprite, byte[] glyphs, int height, int base, int offset, int spacing) {
        this.fontHeight = (byte) height;
        this.fontImage = sprite;
        this.glyphTable = glyphs;
        this.glyphBase = (byte) base;
        this.glyphOffset = offset;
        this.letterSpacing = (byte) spacing;
    }

    /**
     * Parses a font header of five bytes (glyph count, height, spacing, first character code, mark
     * offset) then three bytes per glyph, and returns the position after the table so the caller
     * can keep reading. Example: 95 glyphs use 5 + 285 bytes.
     */
    public final int loadFontGlyphs(Sprite sprite, TextLayout textLayout, int pos) {
        byte glyphCount = textLayout.data[pos];
        pos++;
        byte height = textLayout.data[pos];
        pos++;
        byte spacing = textLayout.data[pos];
        pos++;
        byte base = textLayout.data[pos];
        pos++;
        int offset = textLayout.data[pos];
        pos++;
        // The mark offset is read as an unsigned byte: -56 becomes 72 + 128 = 200.
        if (offset < 0) {
            offset = (offset & 127) + 128;
        }
        byte[] glyphs = new byte[glyphCount * 3];
        for (int i = 0; i < glyphCount * 3; i++) {
            glyphs[i] = textLayout.data[pos];
            pos++;
        }
        setFontData(sprite, glyphs, height, base, offset, spacing);
        return pos;
    }

    /**
     * Plain glyph advance plus spacing; no '^' shift or accent mark handling, so it matches what
     * drawChar returns for an ordinary character.
     */
    public final int charWidth(char c) {
        return this.glyphTable[((c - this.glyphBase) * 3) + 2] + this.letterSpacing;
    }

    // Characters below '\n' are accent marks drawn over the previous glyph; '^' selects the shifted glyph set.
    public final int drawChar(char c, int x, int y) {
        if (c == '^') {
            this.nextCharShifted = true;
            return 0;
        } else if (c < '\n') {
            // Mark codes 1 to 9 index glyphs glyphOffset places above the code.
            char mark = (char) (c + this.glyphOffset);
            int entry = (mark - this.glyphBase) * 3;
            int sheetY = this.glyphTable[entry + 1];
            if (sheetY < 0) {
                sheetY = (sheetY & Byte.MAX_VALUE) + 128;
            }
            // x is the pen after the previous glyph, so this centres the mark over it. Example:
            // previous glyph at 10, width 6, spacing 1, mark width 4 gives x 17 and markX 11,
            // which is 10 + (6 - 4) / 2.
            int markX = (x - ((this.lastAdvance + this.glyphTable[entry + 2]) / 2)) - this.letterSpacing;
            setClipArea(markX, y, this.glyphTable[entry + 2], this.fontHeight);
            intersectClip(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
            this.fontImage.paint(markX - this.glyphTable[entry], y - sheetY, 0);
            // The clip is reset to the whole screen after each glyph, so any clip set before
            // drawing text does not survive a drawChar call.
            setClipArea(0, 0, this.screenWidth, this.screenHeight);
            // A mark advances nothing and leaves lastAdvance unchanged.
            return 0;
        } else {
            if (!this.skipClipCheck) {
                // Glyphs within 3 pixels of the clip edges still draw; rows further out are
                // skipped.
                if (y > (this.clipY + this.clipHeight) - 3) {
                    return 0;
                }
                if (y < (this.clipY - this.fontHeight) + 3) {
                    return 0;
                }
            }
            this.skipClipCheck = false;
            int glyph = c - this.glyphBase;
            if (this.nextCharShifted) {
                this.nextCharShifted = false;
                // The shifted set is the 63 glyphs after the normal set.
                glyph += 63;
            }
            int entry = glyph * 3;
            setClipArea(x, y, this.glyphTable[entry + 2], this.fontHeight);
            intersectClip(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
            int sheetY = this.glyphTable[entry + 1];
            if (sheetY < 0) {
                sheetY = (sheetY & Byte.MAX_VALUE) + 128;
            }
            this.fontImage.paint(x - this.glyphTable[entry], y - sheetY, 0);
            setClipArea(0, 0, this.screenWidth, this.screenHeight);
            this.lastAdvance = this.glyphTable[entry + 2];
            return this.lastAdvance + this.letterSpacing;
        }
    }

    /**
     * Draws a zero-terminated array and returns the pen advance. Vertical anchor bits are applied
     * before the row test and horizontal ones after it; for example, HCENTER on text 40 wide
     * starts it 20 pixels left of x.
     */
    public final int drawText(char[] text, int x, int y, int anchor) {
        int index = 0;
        int startX = x;
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= this.fontHeight;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= this.fontHeight / 2;
        }
        if (y > (this.clipY + this.clipHeight) - 3) {
            return 0;
        }
        if (y < (this.clipY - this.fontHeight) + 3) {
            return 0;
        }
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= textWidth(text) / 2;
        }
        if ((anchor & Graphics.RIGHT) != 0) {
            x -= textWidth(text);
        }
        while (true) {
            if (text[index] == 0) {
                return x - startX;
            }
            this.skipClipCheck = true;
            x += drawChar(text[index], x, y);
            index++;
        }
    }

    /**
     * Builds digits least significant first in digitChars, then copies them reversed into
     * numberChars. Bit 1 appends '%', bit 2 pads one digit to two ("05"), bit 4 prefixes '+' for
     * non-negatives; -7 with bit 4 gives "-7", 42 with bits 1 and 4 gives "+42%". Returns the
     * length.
     */
    public final int formatInt(int value, int flags) {
        int count = 0;
        if ((flags & 1) != 0) {
            this.digitChars[0] = '%';
            count = 1;
        }
        boolean negative = false;
        if (value < 0) {
            negative = true;
            value *= -1;
            // Setting then subtracting bit 4 clears it, so a negative value never gets '+'.
            flags |= 4;
            flags -= 4;
        }
        if (value == 0) {
            this.digitChars[count] = '0';
            count++;
        } else {
            while (value != 0) {
                this.digitChars[count] = (char) (48 + (value % 10));
                value /= 10;
                count++;
            }
        }
        // Padding applies only when exactly one character is in the buffer, so a '%' suffix
        // suppresses it.
        if ((flags & 2) != 0 && count == 1) {
            this.digitChars[1] = '0';
            count++;
        }
        if ((flags & 4) != 0) {
            this.digitChars[count] = '+';
            count++;
        }
        if (negative) {
            this.digitChars[count] = '-';
            count++;
        }
        for (int i = 0; i < count; i++) {
            this.numberChars[i] = this.digitChars[(count - i) - 1];
        }
        this.numberChars[count] = 0;
        return count;
    }

    /**
     * Needs initTextBuffers first; returns the width drawn.
     */
    public final int drawInt(int value, int x, int y, int anchor, int flags) {
        formatInt(value, flags);
        return drawText(this.numberChars, x, y, anchor);
    }

    public final int textWidth(TextLayout textLayout, int line, int section) {
        textLayout.seek(line, section);
        return textWidth(textLayout.chars);
    }

    public final int drawTextAt(TextLayout textLayout, int line, int section, int x, int y, int anchor) {
        textLayout.seek(line, section);
        return drawText(textLayout.chars, x, y, anchor);
    }

    /**
     * A '^' pair is measured as the shifted glyph, and codes up to 30, which include the accent
     * marks, add nothing.
     */
    public final int textWidth(char[] text) {
        int width = 0;
        for (int i = 0; text[i] != 0; i++) {
            int c = text[i];
            if (c == '^') {
                i++;
                c = text[i];
                c += 63;
            }
            if (c > 30) {
                width += this.glyphTable[((c - this.glyphBase) * 3) + 2] + this.letterSpacing;
            }
        }
        return width;
    }

    /**
     * Only stored here; drawChar and the row tests read it on every glyph.
     */
    public final void setGlyphClip(int x, int y, int width, int height) {
        this.clipX = x;
        this.clipY = y;
        this.clipWidth = width;
        this.clipHeight = height;
    }

    /**
     * Starts a section at its first line; lineStartX and lineStartY come from listStartX and
     * listStartY, so setListBounds must run first for new bounds to apply.
     */
    public final void beginTextSection(int section) {
        this.textSection = section;
        this.lineIndex = 0;
        this.textState = 0;
        this.extraSpacing = 0;
        this.pageCount = 0;
        this.lineStartX = this.listStartX;
        this.lineStartY = this.listStartY;
        this.centerLine = false;
        this.boldMode = false;
    }

    /**
     * Spaces rows so the first starts at top and the last ends at bottom. Example: top 20, bottom
     * 120, font 10, 5 rows gives span 90 and spacing 22; with one row or none the spacing is left
     * unchanged.
     */
    public final void setListBounds(int x, int top, int bottom, int rows) {
        this.listStartX = x;
        this.listStartY = top;
        int span = (bottom - top) - this.fontHeight;
        if (rows > 1) {
            this.rowSpacing = span / (rows - 1);
        }
    }

    /**
     * Runs text pages one step per call and returns true when the section ends at a '$' line or
     * when altAction 6 leaves. Lines hold plain text, '_' ends a page and "[[" codes mark
     * centring, bold and the version insert.
     */
    public final boolean advanceText() {
        this.frameDelay = 20L;
        // Skipping is allowed once a page has started, but with measuringOnly only after the page
        // is complete.
        if (this.textState > 0 && (!this.measuringOnly || this.textState == 2)) {
            if (this.altAction == 5 || (this.altAction == 4 && this.autoAdvance)) {
                // Skips the rest of the page to its '_' line, then steps past it unless it is '$';
                // reaching '$' finishes the section, otherwise the next page starts and
                // needsReload asks for a background redraw.
                while (this.textReader.chars[0] != '_' && this.textReader.chars[0] != '$') {
                    this.lineIndex++;
                    this.textReader.seek(this.lineIndex, this.textSection);
                }
                if (this.textReader.chars[0] != '$') {
                    this.lineIndex++;
                    this.textReader.seek(this.lineIndex, this.textSection);
                }
                if (this.textReader.chars[0] == '$') {
                    return true;
                }
                this.textState = 0;
                this.needsReload = true;
                this.pageCount++;
            }
            if (this.altAction == 6) {
                return true;
            }
        }
        switch (this.textState) {
            case 0:
                this.textReader.seek(this.lineIndex, this.textSection);
                // A page that starts with "[[1" centres its block, and centerLine then stays on
                // until beginTextSection.
                if (this.textReader.chars[0] == '[' && this.textReader.chars[1] == '[' && this.textReader.chars[2] == '1') {
                    this.centerLine = true;
                    this.lineIndex++;
                }
                if (this.centerLine) {
                    char c = 0;
                    int line = this.lineIndex;
                    int widest = 0;
                    while (c != '_') {
                        this.textReader.seek(line, this.textSection);
                        int width = textWidth(this.textReader.chars);
                        if (width > widest) {
                            widest = width;
                        }
                        c = this.textReader.chars[0];
                        line++;
                    }
                    // The whole block is centred on its widest line. Example: widest 100 on a 176
                    // screen puts lines at x 38.
                    this.lineStartX = (this.screenWidth - widest) / 2;
                    this.textReader.seek(this.lineIndex, this.textSection);
                }
                this.charIndex = 0;
                this.cursorX = this.lineStartX;
                this.cursorY = this.lineStartY;
                this.textState++;
                return false;
            case 1:
                this.textReader.seek(this.lineIndex, this.textSection);
                // One character is drawn per call, which gives the typewriter effect; a full page
                // therefore takes as many frames as it has characters.
                char c = this.textReader.chars[this.charIndex];
                if (c == '_') {
                    this.textState = 2;
                    break;
                }
                if (c == '[' && this.textReader.chars[this.charIndex + 1] == '[') {
                    char code = this.textReader.chars[this.charIndex + 2];
                    this.charIndex += 3;
                    // "[[2" moves to the next line and centres it on its own width.
                    if (code == '2') {
                        this.lineIndex++;
                        this.charIndex = 0;
                        this.textReader.seek(this.lineIndex, this.textSection);
                        this.cursorX = (this.screenWidth - textWidth(this.textReader.chars)) / 2;
                    }
                    if (code == '3') {
                        this.boldMode = true;
                    }
                    if (code == '4') {
                        this.boldMode = false;
                    }
                    String version;
                    // The version goes into an 8-char zero-filled buffer, so drawText stops right
                    // after it.
                    if (code == '5' && (version = this.app.midlet.getAppProperty("MIDlet-Version")) != null) {
                        char[] chars = new char[8];
                        version.getChars(0, version.length(), chars, 0);
                        this.cursorX += drawText(chars, this.cursorX, this.cursorY, 0);
                    }
                    break;
                }
                // End of a line: the pen returns to the left margin and moves down by the row
                // spacing.
                if (c == 0) {
                    this.cursorX = this.lineStartX;
                    this.cursorY += this.rowSpacing + this.extraSpacing;
                    this.lineIndex++;
                    this.textReader.seek(this.lineIndex, this.textSection);
                    this.charIndex = 0;
                    break;
                }
                // Bold draws the glyph twice, one pixel apart, and widens the advance by one.
                if (this.boldMode) {
                    drawChar(this.textReader.chars[this.charIndex], this.cursorX, this.cursorY);
                    this.cursorX++;
                }
                this.cursorX += drawChar(this.textReader.chars[this.charIndex], this.cursorX, this.cursorY);
                this.charIndex++;
                break;
            default:
                break;
        }
        // The last seek leaves textReader.chars holding the current line for the next call.
        this.textReader.seek(this.lineIndex + 1, this.textSection);
        this.textReader.seek(this.lineIndex, this.textSection);
        return false;
    }

    /**
     * scrollY starts at baseY, so baseY must be set before this call; the items array is new each
     * time.
     */
    public final void beginMenu(int type) {
        this.itemCount = 0;
        this.selectedItem = 0;
        this.pendingAction = -1;
        this.menuType = (byte) type;
        this.menuItems = new byte[this.itemCapacity];
        this.scrollY = this.baseY;
        this.cursorPhase = 0;
    }

    public final void addMenuItem(int item) {
        // More than itemCapacity items throws ArrayIndexOutOfBoundsException.
        this.menuItems[this.itemCount] = (byte) item;
        this.itemCount++;
    }

    public final void insertMenuItem(int item, int position) {
        // Items from position onward shift up one slot, so itemCount must be below capacity.
        for (int i = this.itemCount; i > position; i--) {
            this.menuItems[i] = this.menuItems[i - 1];
        }
        this.menuItems[position] = (byte) item;
        this.itemCount++;
    }

    /**
     * Clips both drawing and text to the box, so item rows scrolled outside it are cut off; the
     * fill happens only with showBorder.
     */
    public final void drawMenuBox() {
        if (this.menuVisible) {
            setDrawColor(16777215);
            setClipArea(this.boxX, this.boxY, this.boxW, this.boxH);
            if (this.showBorder) {
                fillRectIfVisible(this.boxX, this.boxY, this.boxW, this.boxH);
            }
            setGlyphClip(this.boxX, this.boxY, this.boxW, this.boxH);
        }
    }

    public final void updateMenu(int color) {
        boolean shown = true;
        this.cursorPhase++;
        boolean chosen = false;
        this.frameDelay = 20L;
        // Frame times are clamped to 20 to 60 ms before averaging. Example: an average of 20 gives
        // scrollSpeed 15 and scrollStep 10, and 50 gives 6 and 4.
        this.frameSum += clampInt(this.frameElapsed, 20, 60);
        this.frameSamples++;
        int average = this.frameSum / this.frameSamples;
        this.scrollDivisor = 3;
        if (average > 30) {
            this.scrollDivisor = 2;
        }
        if (average > 60) {
            this.scrollDivisor = 1;
        }
        this.scrollSpeed = 300 / average;
        this.scrollStep = 200 / average;
        if (this.scrollStep < 2) {
            this.scrollStep = 2;
        }
        if (this.selectDelay > 0) {
            // During the blink the item is hidden whenever the countdown modulo scrollStep falls
            // in its lower half; with step 4 that is remainders 0 and 1.
            if (this.menuVisible && this.selectDelay % this.scrollStep < this.scrollStep / 2) {
                shown = false;
            }
            this.selectDelay--;
            if (this.selectDelay == 0) {
                // The choice is only reported after the blink, and the method returns before
                // drawing that frame.
                this.pendingAction = this.menuItems[this.selectedItem];
                return;
            }
        }
        if (this.menuVisible) {
            int x = this.centerX;
            int y = this.baseY;
            if (this.touchActive) {
                drawMenuBox();
                // Blinking hides the chosen item by moving it off-screen.
                if (!shown) {
                    y += 400;
                }
                int offset = drawTextAt(this.textReader, this.menuItems[this.selectedItem], this.menuType, x, y, 17);
                if (this.selectDelay == 0) {
                    if (this.cursorPhase < 0) {
                        offset += 3;
                    }
                    if (this.cursorPhase > this.scrollSpeed) {
                        this.cursorPhase *= -1;
                    }
                    // drawTextAt returns the centred label width w; '<' goes half a width past the
                    // right end and '>' ends half a width before the left, so both point inward
                    // and move 3 pixels out while cursorPhase is negative.
                    drawChar('>', (x - offset) - drawChar('<', x + offset, y), y);
                }
            } else {
                int row = this.selectedItem;
                if (row < 1) {
                    row = 1;
                }
                // The target row is kept between 1 and itemCount - 2, so the selected item sits at
                // baseY except at either end of the list, where scrolling stops.
                if (row >= this.itemCount - 1) {
                    row = (this.itemCount - 1) - 1;
                }
                int targetY = this.baseY - (this.rowHeight * row);
                // Eases scrollY toward the target by a fraction plus one pixel per frame, as
                // stepTowards does, so it always arrives.
                this.scrollY -= (this.scrollY - targetY) / this.scrollDivisor;
                if (this.scrollY > targetY) {
                    this.scrollY--;
                }
                if (this.scrollY < targetY) {
                    this.scrollY++;
                }
                if (!this.menuActive) {
                    this.scrollY = this.baseY;
                }
                drawMenuBox();
                for (int item = 0; item < this.itemCount; item++) {
                    int rowY = this.scrollY + (this.rowHeight * item);
                    if (!shown && item == this.selectedItem) {
                        rowY += 400;
                    }
                    int offset = drawTextAt(this.textReader, this.menuItems[item], this.menuType, x, rowY, 17);
                    if (item == this.selectedItem && this.selectDelay == 0) {
                        if (this.cursorPhase < 0) {
                            offset += 3;
                        }
                        if (this.cursorPhase > this.scrollSpeed) {
                            this.cursorPhase *= -1;
                        }
                        drawChar('>', (x - offset) - drawChar('<', x + offset, rowY), rowY);
                    }
                }
            }
        }
        // Input is ignored while a choice blinks.
        if (this.selectDelay > 0) {
            this.needsReload = false;
            return;
        }
        boolean down = this.altAction == 4;
        boolean up = this.altAction == 3;
        // Taps in a 16-pixel square centred above or below the box act like up and down; the
        // selection clamps at the ends without wrapping.
        int zoneLeft = (this.boxX + (this.boxW / 2)) - 8;
        int zoneRight = (this.boxX + (this.boxW / 2)) + 8;
        if (wasPressedIn(zoneLeft, this.boxY - 16, zoneRight - zoneLeft, 16)) {
            up = true;
        }
        if (wasPressedIn(zoneLeft, this.boxY + this.boxH, zoneRight - zoneLeft, 16)) {
            down = true;
        }
        if (down) {
            this.cursorPhase = 0;
            this.selectedItem++;
            if (this.selectedItem >= this.itemCount) {
                this.selectedItem = this.itemCount - 1;
            }
        }
        if (up) {
            this.cursorPhase = 0;
            this.selectedItem--;
            if (this.selectedItem < 0) {
                this.selectedItem = 0;
            }
        }
        if (this.altAction == 5) {
            chosen = true;
        }
        int left = this.boxX;
        int right = left + this.boxW;
        for (int item = 0; item < this.itemCount; item++) {
            int top = this.scrollY + (this.rowHeight * item);
            int bottom = top + this.rowHeight;
            // A tap counts only on the part of a row inside the box, and it both selects and
            // chooses that row.
            if (bottom > this.boxY && top < this.boxY + this.boxH) {
                if (top < this.boxY) {
                    top = this.boxY;
                }
                if (bottom > this.boxY + this.boxH) {
                    bottom = this.boxY + this.boxH;
                }
                if (wasPressedIn(left, top, right - left, bottom - top)) {
                    chosen = true;
                    this.selectedItem = item;
                }
            }
        }
        if (chosen) {
            // Example: scrollStep 4 gives a blink of 22 frames. altAction and keyCode are cleared
            // so the caller does not act on the select key again this frame.
            this.selectDelay = (this.scrollStep * 5) + (this.scrollStep / 2);
            this.altAction = 0;
            this.keyCode = 0;
            if (this.menuItems[this.selectedItem] == this.lockedItemA || this.menuItems[this.selectedItem] == this.lockedItemB) {
                this.selectDelay = 0;
                this.pendingAction = this.menuItems[this.selectedItem];
            }
        }
    }

    public final void initNameEntry() {
        // caretDelay starts at 30 so the first key appends; the zero-filled 256-char buffer keeps
        // the name terminated at any length up to maxNameLength.
        this.nameLength = 0;
        this.caretDelay = 30;
        this.nameBuffer = new char[256];
        this.nameX = this.nameStartX;
    }

    // Phone-keypad text entry: repeated presses of a digit key cycle through its letters.
    public final boolean updateNameEntry(int color) {
        boolean done = false;
        this.frameDelay = 50L;
        this.caretDelay++;
        if (this.caretDelay > 30) {
            this.caretDelay = 30;
        }
        int key = this.lastKeyCode;
        if (key >= 97 && key <= 122) {
            key -= 32;
        }
        // A repeat press may still replace the last letter when the name is full.
        if (this.nameLength < this.maxNameLength || this.caretDelay < 20) {
            for (int group = 0; group < this.letterGroupCount; group++) {
                int first = this.letterGroupStarts[group];
                if (key == this.keyCodes[group]) {
                    boolean replaced = false;
                    // caretDelay is 0 right after a press and rises by one per frame, capped at
                    // 30. A repeat press of the same key within 20 frames replaces the last letter
                    // instead of appending a new one, if a letter is left to replace.
                    if (this.caretDelay < 20 && this.nameLength > 0) {
                        int k = 0;
                        while (k < this.letterCycleLengths[group]) {
                            // Example: with KEY_NUM2 the last letter 'c' becomes '2', and '2'
                            // wraps back to 'a'; its cell is erased by a box in the given colour
                            // before the new glyph is drawn.
                            if (this.nameBuffer[this.nameLength - 1] == this.letterTable[first + k]) {
                                int width = charWidth(this.nameBuffer[this.nameLength - 1]) + 1;
                                this.nameX -= width;
                                setDrawColor(color);
                                fillRectIfVisible(this.nameX, this.nameY, width + 20, this.fontHeight);
                                if (k == this.letterCycleLengths[group] - 1) {
                                    this.nameBuffer[this.nameLength - 1] = this.letterTable[first];
                                } else {
                                    this.nameBuffer[this.nameLength - 1] = this.letterTable[first + k + 1];
                                }
                                k = this.letterCycleLengths[group];
                                replaced = true;
                                this.blinkTick = 0;
                                this.nameX += drawChar(this.nameBuffer[this.nameLength - 1], this.nameX, this.nameY) + 1;
                            }
                            k++;
                        }
                    }
                    if (!replaced && this.nameLength < this.maxNameLength) {
                        setDrawColor(color);
                        fillRectIfVisible(this.nameX, this.nameY, 20, this.fontHeight);
                        this.nameBuffer[this.nameLength] = this.letterTable[first];
                        this.nameX += drawChar(this.nameBuffer[this.nameLength], this.nameX, this.nameY) + 1;
                        this.nameLength++;
                        this.blinkTick = 0;
                    }
                    this.caretDelay = 0;
                    // A single-character group cannot cycle, so its window is closed at once and a
                    // second press appends another copy.
                    if (this.letterCycleLengths[group] == 1) {
                        this.caretDelay = 20;
                    }
                }
            }
        }
        // Grid characters below ' ' are left out here, so '\b' and '\r' work only as delete and
        // confirm.
        if (this.nameLength < this.maxNameLength && this.keyChar >= ' ') {
            setDrawColor(color);
            fillRectIfVisible(this.nameX, this.nameY, 20, this.fontHeight);
            this.nameBuffer[this.nameLength] = this.keyChar;
            this.nameX += drawChar(this.nameBuffer[this.nameLength], this.nameX, this.nameY) + 1;
            this.nameLength++;
        }
        if ((this.keyChar == '\b' || this.lastKeyCode == -7 || this.lastKeyCode == -8) && this.nameLength > 0) {
            int width = charWidth(this.nameBuffer[this.nameLength - 1]) + 1;
            this.nameX -= width;
            setDrawColor(color);
            fillRectIfVisible(this.nameX, this.nameY, width + 20, this.fontHeight);
            this.nameBuffer[this.nameLength - 1] = 0;
            this.nameLength--;
            this.blinkTick = 0;
        }
        // The key -4 closes the repeat window, letting the same key start a new letter.
        if (this.lastKeyCode == -4) {
            this.caretDelay = 30;
        }
        boolean confirm = false;
        if (this.lastKeyCode < 65) {
            if (this.lastKeyCode == -6) {
                confirm = true;
            }
            if (this.lastKeyCode == -5) {
                confirm = true;
            }
        }
        if (this.keyChar == '\r') {
            confirm = true;
        }
        // An empty name confirms only when allowEmptyName is set.
        if (confirm && (this.nameLength != 0 || this.allowEmptyName)) {
            done = true;
        }
        if (done) {
            setDrawColor(color);
            fillRectIfVisible(this.nameX, this.nameY, 20, this.fontHeight);
            return true;
        }
        // The caret is drawn on three of every six frames and erased on the other three.
        this.blinkTick++;
        if (this.blinkTick % 6 > 2) {
            drawChar('<', this.nameX + 2, this.nameY);
            return false;
        }
        setDrawColor(color);
        fillRectIfVisible(this.nameX, this.nameY, 20, this.fontHeight);
        return false;
    }

    /**
     * Drives the heading text, then draws the table once and blinks the row in selectedScore;
     * returns true when the text section ends.
     */
    public final boolean updateScoreTable(int color) {
        if (advanceText()) {
            this.selectedScore = -1;
            return true;
        } else if (this.textState < 2) {
            return false;
        } else {
            this.frameDelay = 50L;
            int margin = this.screenWidth / 20;
            // State 2 waits one frame before the table is drawn.
            if (this.textState == 2) {
                this.textState++;
                return false;
            }
            int slot = this.textBoxH / this.rowsPerScore;
            // Rows get equal slots centred in the box. Example: height 100 and 8 rows gives slots
            // of 12 with 2 pixels spare above, and text is placed at the bottom of each slot.
            int top = this.textBoxY + ((this.textBoxH - (slot * this.rowsPerScore)) / 2) + (slot - this.fontHeight);
            if (this.textState == 3) {
                for (int row = 0; row < this.highScoreCount; row++) {
                    int y = top + (slot * row);
                    // Scores are right-aligned (anchor 8 is Graphics.RIGHT) and names
                    // left-aligned, each inset a twentieth of the screen width, which is 8 on a
                    // 176 screen.
                    drawInt(this.highScores[row], (this.screenWidth - this.listStartX) - margin, y, 8, 0);
                    drawText(this.highScoreNames[row], this.listStartX + margin, y, 0);
                }
                this.textState++;
            }
            if (this.textState == 4 && this.selectedScore != -1) {
                this.scoreBlinkTick++;
                int y = top + (slot * this.selectedScore);
                // A four-tick cycle: the row is erased on tick 2 and redrawn on tick 4.
                if (this.scoreBlinkTick == 2) {
                    setDrawColor(color);
                    fillRectIfVisible(this.listStartX, y - 1, (this.screenWidth - this.listStartX) - this.listStartX, this.fontHeight + 2);
                }
                if (this.scoreBlinkTick >= 4) {
                    this.scoreBlinkTick = 0;
                    drawInt(this.highScores[this.selectedScore], (this.screenWidth - this.listStartX) - margin, y, 8, 0);
                    drawText(this.highScoreNames[this.selectedScore], this.listStartX + margin, y, 0);
                }
            }
            return false;
        }
    }

    /**
     * The background is redrawn only when enterScreen or a page change set needsReload, then one
     * text step runs.
     */
    public final boolean updateTextScreen() {
        if (this.needsReload) {
            this.screen.drawScreen();
            this.needsReload = false;
        }
        return advanceText();
    }

    public final void openPauseMenu() {
        // Three items: 9, the music toggle (4 while on, 5 while off) and 10. menuActive false
        // keeps the list from scrolling, and focusMode routes updateScreen to screen.refreshMenu.
        beginMenu(0);
        stopSound();
        this.menuActive = false;
        addMenuItem(9);
        if (this.musicOn) {
            addMenuItem(4);
        } else {
            addMenuItem(5);
        }
        addMenuItem(10);
        this.screen.focusMode = true;
        this.rowHeight = 16;
        this.boxW = 120;
        this.boxH = this.itemCount * this.rowHeight;
        this.boxX = (this.layoutWidth - this.boxW) / 2;
        // Example: three 16-pixel rows make a 48-high box centred at y 86 in a 220 area, then
        // moved 14 + originY down.
        this.boxY = (this.layoutHeight - this.boxH) / 2;
        this.centerX = this.layoutWidth / 2;
        this.baseY = this.boxY;
        this.baseY += 14 + this.originY;
        this.boxY += 14 + this.originY;
        setGlyphClip(0, 0, this.screenWidth, this.screenHeight);
    }

    public final void updatePauseMenu() {
        // Clearing touchActive makes updateMenu draw the full list even on touch devices.
        this.touchActive = false;
        updateMenu(16777215);
        setGlyphClip(0, 0, this.screenWidth, this.screenHeight);
        if (this.altAction == 6) {
            this.screen.active = false;
            this.screen.focusMode = false;
            return;
        }
        if (this.needsRedraw) {
            this.screen.active = false;
        }
        switch (this.pendingAction) {
            // The toggle item is swapped in place and pendingAction cleared so the menu stays
            // open; turning music on does not start it here.
            case 4:
                this.musicOn = false;
                this.menuItems[this.selectedItem] = 5;
                this.pendingAction = -1;
                stopSound();
                stopMusic();
                return;
            case 5:
                this.musicOn = true;
                this.menuItems[this.selectedItem] = 4;
                this.pendingAction = -1;
                return;
            case 9:
                this.screen.active = false;
                this.screen.focusMode = false;
                GameHost.needsRefresh = true;
                return;
            case 10:
                this.screen.focusMode = false;
                this.screen.setStateFrom(0, true);
                return;
            default:
                return;
        }
    }

    /**
     * Opens the pause screen on altAction 6, on KEY_POUND, or after resume set needsRedraw.
     */
    public final void checkPauseMenu() {
        if (this.altAction == 6 || this.lastKeyCode == Canvas.KEY_POUND || this.needsRedraw) {
            this.screen.active = true;
            this.screen.drawListHeader();
            this.needsRedraw = false;
        }
    }

    // With a transition, the requested screen is stored and the wipe screen (1) is shown first.
    public final void enterScreen(int screenId, boolean transition) {
        this.menuActive = true;
        setGlyphClip(0, 0, this.screenWidth, this.screenHeight);
        this.frameDelay = 50L;
        if (transition) {
            this.returnScreen = screenId;
            screenId = 1;
        }
        // -1 leaves the menus and stops sound, 0 is the title menu, 1 the wipe, 4 name entry and 5
        // the score table; 2, 3, 6 and 7 run text sections 1, 2, 6 and 4.
        this.screen.state = screenId;
        this.needsReload = true;
        switch (this.screen.state) {
            case -1:
                this.screen.active = false;
                stopSound();
                break;
            case 0:
                this.centerX = this.titleCenterX;
                this.baseY = this.titleY;
                beginMenu(0);
                this.boxX = this.listX;
                this.boxY = this.listY;
                this.boxW = this.listWidth;
                this.boxH = this.listHeight;
                this.rowHeight = this.menuItemHeight;
                // Mode 0 offers items 0 and 1, mode 1 item 1 with item 0 only when showContinue is
                // false, and mode 2 item 0 alone.
                if (this.menuMode == 0) {
                    addMenuItem(0);
                    addMenuItem(1);
                }
                if (this.menuMode == 1) {
                    if (!this.showContinue) {
                        addMenuItem(0);
                    }
                    addMenuItem(1);
                }
                if (this.menuMode == 2) {
                    addMenuItem(0);
                }
                addMenuItem(2);
                addMenuItem(3);
                if (this.musicOn) {
                    addMenuItem(4);
                } else {
                    addMenuItem(5);
                }
                addMenuItem(6);
                addMenuItem(7);
                return;
            case 1:
                this.wipeX = 0;
                return;
            case 2:
                beginTextSection(1);
                return;
            case 3:
                beginTextSection(2);
                return;
            case 4:
                beginTextSection(5);
                // Centres the 120-wide entry panel: on a 176 screen buttonX is 28 and names start
                // at 38.
                this.buttonX = (this.screenWidth - 120) / 2;
                this.nameStartX = this.buttonX + 10;
                this.nameY = 55;
                initNameEntry();
                return;
            case 5: {
                // The table starts one and a half rows below listStartY and stops listStartY above
                // the bottom. Example: listStartY 20 and spacing 12 give top 38 and height 162 on
                // a 220 screen.
                int top = this.listStartY + this.rowSpacing * 3 / 2;
                this.textBoxX = this.listStartX;
                this.textBoxY = top;
                this.textBoxW = this.screenWidth - this.listStartX * 2;
                this.textBoxH = this.screenHeight - this.listStartY - top;
                beginTextSection(3);
                return;
            }
            case 6:
                beginTextSection(6);
                return;
            case 7:
                beginTextSection(4);
                return;
            // State 8 runs the MIDlet's destroyApp and then tells the host it is destroyed.
            case 8:
                this.app.midlet.destroyApp(true);
                this.screen.canvas.midlet.notifyDestroyed();
                return;
            default:
                break;
        }
    }

    /**
     * Per-frame dispatcher for the current state; returns true only while the pause menu has
     * focus, after refreshing it.
     */
    public final boolean updateScreen() {
        this.frameIndex++;
        this.frameDelay = 50L;
        this.touchActive = this.touchHeld;
        if (this.screen.focusMode) {
            this.screen.refreshMenu();
            return true;
        }
        // A resume re-enters the current state without a transition before anything else runs.
        if (this.needsRedraw) {
            this.screen.setStateFrom(this.screen.state, false);
            this.needsRedraw = false;
            return false;
        }
        switch (this.screen.state) {
            case 0: {
                // The frame that enters the title menu only sets it up, and input starts on the
                // next frame.
                boolean entering = this.needsReload;
                if (this.needsReload) {
                    this.screen.enterState();
                    this.needsReload = false;
                }
                if (!entering) {
                    updateMenu(16777215);
                }
                setGlyphClip(0, 0, this.screenWidth, this.screenHeight);
                // Items 0 and 1 leave the switch to start play; the others change screens, toggle
                // and save the music setting, or return while nothing is chosen.
                switch (this.pendingAction) {
                    case 0:
                        break;
                    case 1:
                        this.screen.canvas.restart();
                        break;
                    case 2:
                        this.screen.setStateFrom(5, false);
                        return false;
                    case 3:
                        this.screen.setStateFrom(2, false);
                        return false;
                    case 4:
                        this.musicOn = false;
                        this.menuItems[this.selectedItem] = 5;
                        this.pendingAction = -1;
                        this.screen.saveProgress();
                        stopSound();
                        stopMusic();
                        return false;
                    case 5:
                        this.musicOn = true;
                        this.menuItems[this.selectedItem] = 4;
                        this.pendingAction = -1;
                        this.screen.saveProgress();
                        return false;
                    case 6:
                        this.screen.setStateFrom(3, false);
                        return false;
                    case 7:
                        stopMusic();
                        this.screen.setStateFrom(8, true);
                        return false;
                    default:
                        return false;
                }
                if (this.menuMode == 2) {
                    this.screen.canvas.restart();
                }
                if (this.menuMode == 1) {
                    this.resume();
                }
                // Leaving the menus also goes through the wipe before state -1.
                this.screen.setStateFrom(-1, true);
                GameHost.needsRefresh = true;
                return false;
            }
            case 1: {
                // Strips of width / 15 + 1 are filled one per frame. Example: 176 gives 12-pixel
                // strips and about 16 frames before returnScreen is entered without another
                // transition.
                int step = (this.screenWidth / 15) + 1;
                setDrawColor(0);
                fillRectIfVisible(this.wipeX, 0, step, this.screenHeight);
                this.wipeX += step;
                if (this.wipeX > this.screenWidth + step) {
                    this.screen.setStateFrom(this.returnScreen, false);
                }
                break;
            }
            case 2:
            case 3:
                if (updateTextScreen()) {
                    this.screen.setStateFrom(0, true);
                }
                break;
            case 4: {
                int previousState = this.textState;
                // The heading is drawn with measuringOnly so keys cannot skip it before it is
                // complete.
                if (this.textState < 2) {
                    this.measuringOnly = true;
                    updateTextScreen();
                    this.measuringOnly = false;
                }
                if (previousState == 1 && this.textState == 2) {
                    this.screen.drawPanel(this.buttonX, this.buttonY, 120, 23);
                }
                if (this.textState != 2) {
                    return false;
                }
                // On confirm the first 8 name characters go into the selected row, defaulting to
                // row 1 when none was chosen, then progress is saved and the table is shown.
                if (updateNameEntry(16777215)) {
                    if (this.selectedScore == -1) {
                        this.selectedScore = 1;
                    }
                    this.highScores[this.selectedScore] = this.currentScore;
                    for (int i = 0; i < 8; i++) {
                        this.highScoreNames[this.selectedScore][i] = this.nameBuffer[i];
                    }
                    this.screen.saveProgress();
                    this.screen.setStateFrom(5, true);
                }
                break;
            }
            case 5:
                if (this.needsReload) {
                    this.screen.drawScreen();
                    this.needsReload = false;
                }
                if (this.textState == 3) {
                    this.screen.drawPanel(this.textBoxX, this.textBoxY, this.textBoxW, this.textBoxH);
                }
                if (updateScoreTable(16777215)) {
                    this.screen.setStateFrom(0, true);
                }
                break;
            case 6:
                if (updateTextScreen()) {
                    // Inserts into a table sorted high to low: lower rows shift down and the last
                    // drops off. Example: [500, 300, 100] with 300 inserts at row 2 because a tie
                    // does not displace.
                    for (byte b = 0; b < this.highScoreCount; b++) {
                        if (this.currentScore > this.highScores[b]) {
                            for (int i = this.highScoreCount - 1; i > b; i--) {
                                this.highScores[i] = this.highScores[i - 1];
                                for (int j = 0; j < 8; j++) {
                                    this.highScoreNames[i][j] = this.highScoreNames[i - 1][j];
                                }
                            }
                            this.highScores[b] = this.currentScore;
                            this.selectedScore = b;
                            for (int j = 0; j < 8; j++) {
                                this.highScoreNames[b][j] = 0;
                            }
                            this.screen.setStateFrom(7, true);
                            return false;
                        }
                    }
                    this.screen.setStateFrom(5, true);
                }
                break;
            case 7:
                // altAction 6 keeps this text from finishing, so the name can only be entered
                // after the text ends normally.
                if (this.altAction != 6 && updateTextScreen()) {
                    this.screen.setStateFrom(4, true);
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Draws a panel, with a header panel showing the title line from GameHost.introLayout when
     * title is not -1, and sets list bounds inside it. Example: y 20, height 100, header 17, inset
     * 3 gives rows from 43 to 117.
     */
    public final void drawBox(int x, int y, int width, int height, int rows, int title) {
        this.screen.drawPanel(x, y, width, height);
        if (title != -1) {
            this.screen.drawPanel(x, y, width, this.headerHeight);
            drawTextAt(GameHost.introLayout, title, 0, x + this.iconInsetX, y + this.iconInsetY, 0);
            setListBounds(0, y + this.headerHeight + this.iconInsetY + this.iconInsetY, y + height - this.iconInsetY, rows);
            this.lineStartY = this.listStartY;
            return;
        }
        setListBounds(0, y + this.iconInsetY + this.iconInsetY, y + height - this.iconInsetY, rows);
        this.lineStartY = this.listStartY;
    }

    /**
     * Menu music starts once when active is set on state 0. When active turns false, the
     * alternate track loops. When it turns true again, music stops and may start afresh.
     */
    public final void updateMusic() {
        // Call every frame: it compares screen.active with the value recorded at the last change,
        // and the menu track plays once only while state is 0 with music on and musicPath set.
        if (!this.musicStarted && this.screen.active && this.musicOn && this.screen.state == 0 && this.musicPath != null) {
            playMusic(this.musicPath, 1);
            this.musicStarted = true;
            this.lastScreenActive = this.screen.active;
        } else if (this.lastScreenActive != this.screen.active) {
            if (!this.screen.active && this.musicOn) {
                stopMusic();
                if (this.alternateMusicPath != null) {
                    playMusic(this.alternateMusicPath, -1);
                    this.musicStarted = true;
                }
            }
            // Clearing musicStarted lets the first branch start the menu track again on a later
            // call.
            if (this.screen.active) {
                stopMusic();
                this.musicStarted = false;
            }
            this.lastScreenActive = this.screen.active;
        }
    }
}
