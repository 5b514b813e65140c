import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameMenu {

    public boolean musicOn = true;
    public GameHost app;
    public boolean paused = false;

    public int screenWidth;
    public int screenHeight;
    public int originX;
    public int originY;
    public int layoutWidth;
    public int layoutHeight;
    public boolean touchHeld;
    public int listWidth;
    public int listHeight;
    public int listX;
    public int listY;

    public int recordPos;
    public byte[] recordBuffer;
    public int recordCapacity;
    public RecordStore recordStore;
    public String storeName;
    public boolean keysEnabled = true;
    public int action;
    public int altAction;
    public int keyCode;
    public int lastKeyCode;
    public int pendingKey;
    public int pendingKeyAlt;
    public char keyChar = 0;
    public int pointerX;
    public int pointerY;
    public boolean pointerDown;
    public boolean pointerPressed;

    public int prevPointerX;
    public int prevPointerY;
    public boolean prevPointerDown;
    public boolean prevPointerPressed;
    public static final char[] keyLetters;
    public long frameDelay;
    public long lastFrameTime;
    public int frameElapsed;

    public Sprite menuImage;
    public int menuX;
    public int menuY;
    public int selectedIndex;
    public boolean gridVisible;
    public int cellX;
    public int cellY;
    public int cellWidth;
    public int cellHeight;
    public int soundCount;
    public static Graphics graphics;
    public int currentSound;
    public int sfxLoops;
    public byte[] soundFlags;
    public int sfxVolume;
    public boolean needsRedraw;
    public Player sfxPlayer;
    public int musicVolume;
    public byte fontHeight;
    public Sprite fontImage;
    public byte[] glyphTable;
    public byte glyphBase;
    public int glyphOffset;
    public byte letterSpacing;
    public int clipX;
    public int clipY;
    public int clipWidth;
    public int clipHeight;
    public int lastAdvance;
    public char[] numberChars;
    public char[] digitChars;
    public boolean skipClipCheck;
    public boolean nextCharShifted;
    public boolean needsReload;
    public TextLayout textReader;
    public int textState;
    public int textSection;
    public int charIndex;
    public int cursorX;
    public int cursorY;
    public int lineIndex;
    public boolean measuringOnly;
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
    public int itemCount;
    public int itemCapacity;
    public byte[] menuItems;
    public byte menuType;
    public int selectedItem;
    public int pendingAction;
    public int selectDelay;
    public int scrollY;
    public boolean menuActive;
    public boolean showBorder;
    public int boxX;
    public int boxY;
    public int boxW;
    public int boxH;
    public int rowHeight;
    public int centerX;
    public int baseY;
    public boolean touchActive;
    public int cursorPhase;
    public int lockedItemA;
    public int lockedItemB;
    public int scrollSpeed;
    public int scrollStep;
    public int scrollDivisor;
    public int frameSum;
    public int frameSamples;
    public boolean menuVisible;
    public boolean ready;
    public char[] nameBuffer;
    public int nameLength;
    public int caretDelay;
    public int blinkTick;
    public int maxNameLength;
    public int nameStartX;
    public int nameY;
    public boolean allowEmptyName;
    public int letterGroupCount;
    public char[] letterTable;
    public byte[] letterCycleLengths;
    public int[] keyCodes;
    public int[] letterGroupStarts;
    public int nameX;
    public int highScoreCount;
    public int[] highScores;
    public char[][] highScoreNames;
    public byte selectedScore;
    public int scoreBlinkTick;
    public int currentScore;
    public int rowsPerScore;
    public ScreenController screen;
    public int returnScreen;
    public int titleCenterX;
    public int titleY;
    public int menuItemHeight;
    public int introScroll;
    public int frameIndex;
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
        byte[] shuffle = {41, 67, 34, 0, 69, 24, 78, 58, 62, 64, 5, 45, 81, 27, 61, 91, 95, 42, 36, 4, 2, 53, 92, 82, 21, 16,
                18, 47, 26, 71, 38, 12, 99, 35, 94, 3, 11, 22, 33, 73, 68, 44, 57, 37, 59, 23, 29, 90, 88, 6, 40, 48,
                46, 70, 50, 1, 93, 84, 54, 56, 66, 76, 31, 8, 39, 15, 30, 77, 86, 72, 97, 55, 74, 52, 7, 87, 83, 9, 13,
                10, 20, 96, 28, 17, 14, 51, 49, 19, 98, 89, 85, 43, 80, 79, 75, 32, 25, 60, 63, 65};
        keyLetters = new char[]{'Q', 'W', 'E', 'R', 'T', 'Y', 'U', 'I', 'O', 'P', '7', '8', '9', 'A', 'S', 'D', 'F', 'G', 'H',
                'J', 'K', 'L', '\b', '4', '5', '6', 'Z', 'X', 'C', 'V', 'B', 'N', 'M', ' ', ' ', ' ', '1', '2', '3',
                ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', '\r', '-', '0', '.'};
    }

    public static final void setDrawColor(int i) {
        graphics.setColor(i);
    }

    /**
     * Zero or negative sizes draw nothing.
     */
    public static final void fillRectIfVisible(int i, int i2, int i3, int i4) {
        if (i3 >= 1 && i4 >= 1) {
            graphics.fillRect(i, i2, i3, i4);
        }
    }

    public static final void drawRectOutline(int i, int i2, int i3, int i4) {
        graphics.drawRect(i, i2, i3, i4);
    }

    // Sets the clip after clamping the rectangle to the screen.
    public final void setClampedClip(int i, int i2, int i3, int i4) {
        // The left and top edges are clamped first, so the width lost off-screen is removed before
        // the right and bottom checks. For example, x -10 with w 30 becomes x 0 with w 20.
        if (i < 0) {
            i3 += i;
            i = 0;
        }
        if (i > this.screenWidth) {
            i3 = 0;
        }
        if (i + i3 > this.screenWidth) {
            i3 = this.screenWidth - i;
        }
        if (i2 < 0) {
            i4 += i2;
            i2 = 0;
        }
        if (i2 > this.screenHeight) {
            i4 = 0;
        }
        if (i2 + i4 > this.screenHeight) {
            i4 = this.screenHeight - i2;
        }
        setClipArea(i, i2, i3, i4);
    }

    public static final void setClipArea(int i, int i2, int i3, int i4) {
        graphics.setClip(i, i2, i3, i4);
    }

    public static final void intersectClip(int i, int i2, int i3, int i4) {
        graphics.clipRect(i, i2, i3, i4);
    }

    public final int clampInt(int i, int i2, int i3) {
        if (i < i2) {
            return i2;
        }
        if (i > i3) {
            return i3;
        }
        return i;
    }

    // Moves a value toward a target by a fraction of the distance plus one unit.
    public final int stepTowards(int i, int i2, int i3) {
        int i4 = i + (i2 - i) / i3;
        if (i4 > i2) {
            i4--;
        }
        if (i4 < i2) {
            i4++;
        }
        return i4;
    }

    public final int absValue(int i) {
        if (i < 0) {
            return -i;
        }
        return i;
    }

    public GameMenu(GameHost gameHost) {
        char[] scoreLabel = {'S', 'c', 'o', 'r', 'e', 0};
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
        // At 7 letters, the name always keeps a 0 terminator within the 8 chars copied into the
        // score table.
        this.maxNameLength = 7;
        this.letterGroupCount = 10;
        this.letterTable = new char[]{'1', 'a', 'b', 'c', '2', 'd', 'e', 'f', '3', 'g', 'h', 'i', '4', 'j', 'k', 'l', '5', 'm', 'n', 'o', '6', 'p', 'q', 'r', 's', '7', 't', 'u', 'v', '8', 'w', 'x', 'y', 'z', '9', ' ', '0'};
        this.letterCycleLengths = new byte[]{1, 4, 4, 4, 4, 4, 5, 4, 5, 2};
        this.keyCodes = new int[]{49, 50, 51, 52, 53, 54, 55, 56, 57, 48};
        this.letterGroupStarts = new int[]{0, 1, 5, 9, 13, 17, 21, 26, 30, 35};
        this.selectedScore = (byte) -1;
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
        Runtime.getRuntime().gc();
        this.ready = true;
    }

    public final void pause() {
        if (!this.paused) {
            this.paused = true;
            stopMusic();
        }
    }

    public final void resume() {
        if (this.paused) {
            this.paused = false;
            this.needsRedraw = true;
        }
    }

    /**
     * Each mapped accented letter becomes its base letter followed by a mark code (1..6), which
     * drawChar overlays on that letter. For example, 233 becomes 'e', 1. The output reserves one
     * extra slot per char above 127 plus a 0 terminator. Unmapped chars above 127 become '?' and
     * leave their extra slot unused.
     */
    public final char[] toAsciiChars(String str) {
        int i = 0;
        int length = str.length();
        for (int i2 = 0; i2 < length; i2++) {
            char charAt = str.charAt(i2);
            if (charAt > 127) {
                i++;
            }
        }
        char[] cArr = new char[(length + i) + 1];
        int i3 = 0;
        for (int i4 = 0; i4 < length; i4++) {
            char charAt2 = str.charAt(i4);
            int i5 = 0;
            switch (charAt2) {
                case 192:
                    i5 = 2;
                    charAt2 = 'A';
                    break;
                case 193:
                    i5 = 1;
                    charAt2 = 'A';
                    break;
                case 194:
                    i5 = 4;
                    charAt2 = 'A';
                    break;
                case 196:
                    i5 = 3;
                    charAt2 = 'A';
                    break;
                case 199:
                    i5 = 6;
                    charAt2 = 'C';
                    break;
                case 200:
                    i5 = 2;
                    charAt2 = 'E';
                    break;
                case 201:
                    i5 = 1;
                    charAt2 = 'E';
                    break;
                case 202:
                    i5 = 4;
                    charAt2 = 'E';
                    break;
                case 203:
                    i5 = 3;
                    charAt2 = 'E';
                    break;
                case 204:
                    i5 = 2;
                    charAt2 = 'I';
                    break;
                case 205:
                    i5 = 1;
                    charAt2 = 'I';
                    break;
                case 206:
                    i5 = 4;
                    charAt2 = 'I';
                    break;
                case 207:
                    i5 = 3;
                    charAt2 = 'I';
                    break;
                case 209:
                    i5 = 5;
                    charAt2 = 'N';
                    break;
                case 210:
                    i5 = 2;
                    charAt2 = 'O';
                    break;
                case 211:
                    i5 = 1;
                    charAt2 = 'O';
                    break;
                case 212:
                    i5 = 4;
                    charAt2 = 'O';
                    break;
                case 214:
                    i5 = 3;
                    charAt2 = 'O';
                    break;
                case 217:
                    i5 = 2;
                    charAt2 = 'U';
                    break;
                case 218:
                    i5 = 1;
                    charAt2 = 'U';
                    break;
                case 219:
                    i5 = 4;
                    charAt2 = 'U';
                    break;
                case 220:
                    i5 = 3;
                    charAt2 = 'U';
                    break;
                case 224:
                    i5 = 2;
                    charAt2 = 'a';
                    break;
                case 225:
                    i5 = 1;
                    charAt2 = 'a';
                    break;
                case 226:
                    i5 = 4;
                    charAt2 = 'a';
                    break;
                case 228:
                    i5 = 3;
                    charAt2 = 'a';
                    break;
                case 231:
                    i5 = 6;
                    charAt2 = 'c';
                    break;
                case 232:
                    i5 = 2;
                    charAt2 = 'e';
                    break;
                case 233:
                    i5 = 1;
                    charAt2 = 'e';
                    break;
                case 234:
                    i5 = 4;
                    charAt2 = 'e';
                    break;
                case 235:
                    i5 = 3;
                    charAt2 = 'e';
                    break;
                case 236:
                    i5 = 2;
                    charAt2 = 'i';
                    break;
                case 237:
                    i5 = 1;
                    charAt2 = 'i';
                    break;
                case 238:
                    i5 = 4;
                    charAt2 = 'i';
                    break;
                case 239:
                    i5 = 3;
                    charAt2 = 'i';
                    break;
                case 241:
                    i5 = 5;
                    charAt2 = 'n';
                    break;
                case 242:
                    i5 = 2;
                    charAt2 = 'o';
                    break;
                case 243:
                    i5 = 1;
                    charAt2 = 'o';
                    break;
                case 244:
                    i5 = 4;
                    charAt2 = 'o';
                    break;
                case 246:
                    i5 = 3;
                    charAt2 = 'o';
                    break;
                case 249:
                    i5 = 2;
                    charAt2 = 'u';
                    break;
                case 250:
                    i5 = 1;
                    charAt2 = 'u';
                    break;
                case 251:
                    i5 = 4;
                    charAt2 = 'u';
                    break;
                case 252:
                    i5 = 3;
                    charAt2 = 'u';
                    break;
            }
            // Only chars above 127 that no case mapped reach this replacement. Plain ASCII passes
            // through unchanged.
            if (charAt2 > 127 && i5 == 0) {
                charAt2 = '?';
            }
            int i6 = i3 + 1;
            cArr[i3] = charAt2;
            if (i5 != 0) {
                i3 = i6 + 1;
                cArr[i6] = (char) i5;
            } else {
                i3 = i6;
            }
        }
        cArr[i3] = 0;
        return cArr;
    }

    /**
     * Interruption is ignored, so a frame may end early.
     */
    public final void sleepMillis(long j) {
        Thread.currentThread();
        try {
            Thread.sleep(j);
        } catch (Exception exception) {
        }
    }

    public final boolean hasPointerEvents2() {
        return ((Canvas) this.app.midlet.gameView).hasPointerEvents();
    }

    /**
     * The capped play area is centred on larger screens: 240×320 gives offsets 32 and 50. With
     * listHeight 47, each of the three visible menu rows is 15 px.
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
     * The layout is capped at 176×220. On a 220-px screen the menu list starts at 220 - 47 - 28 =
     * 145.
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

    public final void beginRecord(String str) {
        this.recordCapacity = 256;
        this.recordBuffer = new byte[this.recordCapacity];
        this.recordPos = 0;
        this.storeName = str;
    }

    /**
     * The buffer grows to exactly the size needed, not by doubling. The first recordCapacity bytes
     * are copied, and that is every byte written so far.
     */
    public final void ensureRecordCapacity(int i) {
        if (this.recordPos + i > this.recordCapacity) {
            byte[] bArr = new byte[this.recordPos + i];
            for (int i2 = 0; i2 < this.recordCapacity; i2++) {
                bArr[i2] = this.recordBuffer[i2];
            }
            this.recordCapacity = this.recordPos + i;
            this.recordBuffer = null;
            this.recordBuffer = bArr;
        }
    }

    public final void writeByte(byte b) {
        ensureRecordCapacity(1);
        byte[] bArr = this.recordBuffer;
        int i = this.recordPos;
        this.recordPos = i + 1;
        bArr[i] = b;
    }

    public final void writeBoolean(boolean flag) {
        if (flag) {
            writeByte((byte) 1);
        } else {
            writeByte((byte) 0);
        }
    }

    /**
     * The int is stored little-endian: 0x01020304 is written as 04 03 02 01. readInt reverses
     * this, relying on Java's left-to-right operand evaluation.
     */
    public final void writeInt(int i) {
        ensureRecordCapacity(4);
        writeByte((byte) ((i >> 0) & 255));
        writeByte((byte) ((i >> 8) & 255));
        writeByte((byte) ((i >> 16) & 255));
        writeByte((byte) ((i >> 24) & 255));
    }

    /**
     * The whole capacity is stored, not just recordPos bytes. Record id 1 is reused once it
     * exists. The buffer is released whether or not the save succeeds, so beginRecord must run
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

    public final boolean loadRecord(String str) {
        this.recordPos = 0;
        this.recordStore = null;
        // With no record stores at all, loading fails without trying to open one.
        if (RecordStore.listRecordStores() == null) {
            return false;
        }
        try {
            this.recordStore = RecordStore.openRecordStore(str, false);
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
     * There is no bounds check, so reading past the end of the loaded record throws.
     */
    public final byte readByte() {
        byte[] bArr = this.recordBuffer;
        int i = this.recordPos;
        this.recordPos = i + 1;
        return bArr[i];
    }

    public final boolean readBoolean() {
        // Only the byte 1 reads as true, and any other value reads as false.
        return readByte() == 1;
    }

    public final int readInt() {
        return (readByte() & 255) | ((readByte() & 255) << 8) | ((readByte() & 255) << 16) | ((readByte() & 255) << 24);
    }

    public final void clearRecordBuffer() {
        this.recordBuffer = null;
    }

    /**
     * The code is truncated to a byte, so key codes outside -128..127 wrap. For example, 300
     * becomes 44.
     */
    public final void setPendingKey(int i) {
        int b = (byte) i;
        this.pendingKey = b;
        this.pendingKeyAlt = b;
    }

    public final void clearPendingKey(int i) {
        this.pendingKey = 0;
    }

    /**
     * keyCode holds the key until clearPendingKey runs, while lastKeyCode is taken once and then
     * cleared. So action reflects a held key and altAction a fresh press. Later checks override
     * earlier ones.
     */
    public final void processKeys() {
        savePointerState();
        this.keyCode = this.pendingKey;
        this.lastKeyCode = this.pendingKeyAlt;
        this.pendingKeyAlt = 0;
        if (!this.keysEnabled) {
            this.lastKeyCode = 0;
            this.keyCode = 0;
        }
        this.action = 0;
        this.altAction = 0;
        if (this.keyCode == 53 || this.keyCode == -6 || this.keyCode == -5) {
            this.action = 5;
        }
        if (this.keyCode == -7 || this.keyCode == -7) {
            this.action = 6;
        }
        if (this.keyCode == 52 || this.keyCode == -3) {
            this.action = 1;
        }
        if (this.keyCode == 54 || this.keyCode == -4) {
            this.action = 2;
        }
        if (this.keyCode == 50 || this.keyCode == -1) {
            this.action = 3;
        }
        if (this.keyCode == 56 || this.keyCode == -2) {
            this.action = 4;
        }
        if (this.lastKeyCode == 53 || this.lastKeyCode == -6 || this.lastKeyCode == -5) {
            this.altAction = 5;
        }
        if (this.lastKeyCode == 52 || this.lastKeyCode == -3) {
            this.altAction = 1;
        }
        if (this.lastKeyCode == 54 || this.lastKeyCode == -4) {
            this.altAction = 2;
        }
        if (this.lastKeyCode == 50 || this.lastKeyCode == -1) {
            this.altAction = 3;
        }
        if (this.lastKeyCode == 56 || this.lastKeyCode == -2) {
            this.altAction = 4;
        }
        if (this.lastKeyCode == -7 || this.lastKeyCode == -7) {
            this.altAction = 6;
        }
        // Only a fresh press maps '7' to 7 and -8 to 8. The held action has no such codes.
        if (this.lastKeyCode == 55) {
            this.altAction = 7;
        }
        if (this.lastKeyCode == -8) {
            this.altAction = 8;
        }
    }

    /**
     * The pointer state is snapshotted once per frame so every handler sees the same tap. The
     * press flag is cleared after copying, so a tap counts for one frame only.
     */
    public final void savePointerState() {
        this.prevPointerX = this.pointerX;
        this.prevPointerY = this.pointerY;
        this.prevPointerPressed = this.pointerPressed;
        this.pointerPressed = false;
        this.prevPointerDown = this.pointerDown;
    }

    public final void onPointerPressed(int i, int i2) {
        // Pointer coordinates are shifted into the centred layout space using the same offsets
        // that centerLayout computes.
        this.pointerX = i - GameView.offsetX;
        this.pointerY = i2 - GameView.offsetY;
        this.pointerDown = true;
        this.pointerPressed = true;
    }

    public final void onPointerReleased(int i, int i2) {
        this.pointerX = i - GameView.offsetX;
        this.pointerY = i2 - GameView.offsetY;
        this.pointerDown = false;
    }

    public final void onPointerDragged(int i, int i2) {
        this.pointerX = i - GameView.offsetX;
        this.pointerY = i2 - GameView.offsetY;
        this.pointerDown = true;
    }

    public final boolean wasPressedIn(int i, int i2, int i3, int i4) {
        // Both edges are inclusive, so the hit area is one pixel wider and taller than w and h.
        if (this.prevPointerPressed && this.prevPointerX >= i && this.prevPointerX <= i + i3 && this.prevPointerY >= i2 && this.prevPointerY <= i2 + i4) {
            return true;
        }
        return false;
    }

    public final boolean wasHeldIn(int i, int i2, int i3, int i4) {
        if (this.prevPointerDown && this.prevPointerX >= i && this.prevPointerX <= i + i3 && this.prevPointerY >= i2 && this.prevPointerY <= i2 + i4) {
            return true;
        }
        return false;
    }

    /**
     * If more than frameDelay has passed, the schedule resyncs to now and lost time is not caught
     * up. Otherwise it sleeps the remainder and advances lastFrameTime by exactly frameDelay. With
     * delay 50, last 1000 and now 1020, it sleeps 30 ms and sets last to 1050.
     */
    public final void updateFrameTimer() {
        long j;
        long currentTimeMillis = System.currentTimeMillis();
        if (currentTimeMillis > this.lastFrameTime + this.frameDelay) {
            this.frameElapsed = (int) (currentTimeMillis - this.lastFrameTime);
            this.lastFrameTime = currentTimeMillis;
            return;
        }
        // A clock that went backwards restarts the schedule from now, so the sleep below cannot
        // become huge.
        if (currentTimeMillis < this.lastFrameTime) {
            this.lastFrameTime = currentTimeMillis;
        }
        if (currentTimeMillis < this.lastFrameTime + this.frameDelay) {
            sleepMillis((this.lastFrameTime + this.frameDelay) - currentTimeMillis);
            j = System.currentTimeMillis();
        } else {
            j = currentTimeMillis;
        }
        this.frameElapsed = (int) (j - this.lastFrameTime);
        this.lastFrameTime += this.frameDelay;
    }

    public final void initMenuGrid() {
        if (this.menuImage == null) {
            this.menuImage = new Sprite("/b");
        }
        this.gridVisible = true;
        this.menuX = 0;
        this.menuY = 0;
        this.menuX = (this.screenWidth / 2) - 88;
        this.menuY = this.screenHeight - 50;
        this.selectedIndex = 0;
    }

    public final void hideGrid() {
        this.gridVisible = false;
    }

    /**
     * The grid has 13 columns and 4 rows, and the index is row*13 + column. Cells 41..46 form one
     * cell six times as wide (72 px), so indices 42..46 are laid out as 41. Columns 10..12 sit
     * after an extra 13-px gap. For example, index 11 gets x = menuX + 132 + 3 + 13.
     */
    public final void layoutGridCell(int i) {
        if (i > 41 && i < 47) {
            i = 41;
        }
        this.cellX = this.menuX;
        this.cellY = this.menuY;
        int i2 = i % 13;
        int i3 = i / 13;
        this.cellX += i2 * 12;
        this.cellY += i3 * 12;
        this.cellX += 3;
        if (i2 > 9) {
            this.cellX += 13;
        }
        this.cellWidth = 12;
        this.cellHeight = 12;
        if (i == 41) {
            this.cellWidth *= 6;
        }
    }

    public final void updateGrid() {
        this.keyChar = (char) 0;
        if (!this.gridVisible) {
            return;
        }
        int i = this.selectedIndex % 13;
        int i2 = this.selectedIndex / 13;
        // Moving right from the wide cell jumps past its hidden indices to 47, and moving left
        // from 47 returns to 41.
        if (this.lastKeyCode == -4 && i < 12) {
            if (this.selectedIndex == 41) {
                this.selectedIndex = 47;
            } else {
                this.selectedIndex++;
            }
        } else if (this.lastKeyCode == -3 && i > 0) {
            if (this.selectedIndex == 47) {
                this.selectedIndex = 41;
            } else {
                this.selectedIndex--;
            }
        } else if (this.lastKeyCode == -1 && i2 > 0) {
            this.selectedIndex -= 13;
        } else if (this.lastKeyCode == -2 && i2 < 3) {
            this.selectedIndex += 13;
            // Moving down from row 2 in columns 2..7 lands on the wide cell, which covers those
            // columns in row 3.
            if (i2 == 2 && i >= 2 && i <= 7) {
                this.selectedIndex = 41;
            }
        } else if (this.lastKeyCode == -6 || this.lastKeyCode == -5) {
            // The key is consumed here so the same press does not also count as a menu select this
            // frame.
            this.keyChar = keyLetters[this.selectedIndex];
            this.altAction = 0;
            this.lastKeyCode = 0;
        }
        if (this.prevPointerPressed) {
            // When cells overlap, the last hit wins. The wide cell's indices all test the same
            // rectangle, so any of them sets selectedIndex to that index.
            for (int i3 = 0; i3 < 52; i3++) {
                layoutGridCell(i3);
                if (this.prevPointerX >= this.cellX && this.prevPointerX <= this.cellX + this.cellWidth && this.prevPointerY >= this.cellY && this.prevPointerY <= this.cellY + this.cellHeight) {
                    this.selectedIndex = i3;
                    this.keyChar = keyLetters[this.selectedIndex];
                }
            }
        }
        this.menuImage.paint(this.menuX, this.menuY, 0);
        layoutGridCell(this.selectedIndex);
        // A chosen cell is filled black for the one frame in which keyChar is set.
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
    public final byte[] loadEncodedResource(String str) {
        InputStream resourceAsStream = getClass().getResourceAsStream(str);
        int i = 0;
        try {
            i = (byte) resourceAsStream.read();
            i += resourceAsStream.read() << 7;
            i += resourceAsStream.read() << 14;
        } catch (IOException iOException) {
        }
        byte[] bArr = new byte[i];
        for (int i2 = 0; i2 < i; i2++) {
            try {
                bArr[i2] = (byte) resourceAsStream.read();
                bArr[i2] ^= 0x7f;
            } catch (IOException iOException2) {
            }
        }
        try {
            resourceAsStream.close();
        } catch (IOException iOException3) {
        }
        return bArr;
    }

    /**
     * data[0] is the sound count, followed by one flag byte per sound.
     */
    public final void loadSoundIndex(String str) {
        TextLayout textLayout = new TextLayout(this);
        textLayout.open(str);
        this.soundCount = textLayout.data[0];
        this.soundFlags = new byte[this.soundCount];
        for (int i = 0; i < this.soundCount; i++) {
            this.soundFlags[i] = textLayout.data[i + 1];
        }
        this.musicOn = true;
    }

    /**
     * A sound plays only when music is on, its index is below soundCount and its flag is nonzero.
     * Flag 1 loads WAV and flag 4 loads AMR from "/sound_N.snd".
     */
    public final void playSound(int i, int i2, boolean flag) {
        if (!this.musicOn || i >= this.soundCount || this.soundFlags[i] == 0) {
            return;
        }
        // Replaying the current sound restarts its existing player instead of creating a new one.
        if (i == this.currentSound && this.sfxPlayer != null) {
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
        this.currentSound = i;
        String str = "/sound_" + this.currentSound + ".snd";
        try {
            InputStream resourceAsStream = getClass().getResourceAsStream(str);
            if (resourceAsStream != null) {
                switch (this.soundFlags[this.currentSound]) {
                    case 1:
                        this.sfxPlayer = Manager.createPlayer(resourceAsStream, "audio/X-wav");
                        break;
                    case 4:
                        this.sfxPlayer = Manager.createPlayer(resourceAsStream, "audio/amr");
                        break;
                }
                this.sfxPlayer.realize();
                VolumeControl volumeControl = (VolumeControl) ((Controllable) this.sfxPlayer).getControl("VolumeControl");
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
     * A value of -1 in currentSound means no sound player is open.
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

    /**
     * Returns true when music is off, since there is nothing to play. Any failure, including a
     * missing volume control, returns false. A loop count of -1 repeats indefinitely.
     */
    public final boolean playMusic(String str, int i) {
        if (!this.musicOn) {
            return true;
        }
        stopMusic();
        try {
            this.musicPlayer = Manager.createPlayer(getClass().getResourceAsStream(str), "audio/midi");
            this.musicPlayer.realize();
            VolumeControl volumeControl = (VolumeControl) ((Controllable) this.musicPlayer).getControl("VolumeControl");
            volumeControl.setLevel(this.musicVolume);
            this.musicPlayer.prefetch();
            this.musicPlayer.setLoopCount(i);
            this.musicPlayer.start();
            return true;
        } catch (Exception exception) {
            return false;
        }
    }

    public final void initTextBuffers() {
        this.numberChars = new char[128];
        this.digitChars = new char[16];
        setGlyphClip(0, 0, this.screenWidth, this.screenHeight);
    }

    public final void setFontData(Sprite sprite, byte[] bArr, int i, int i2, int i3, int i4) {
        this.fontHeight = (byte) i;
        this.fontImage = sprite;
        this.glyphTable = bArr;
        this.glyphBase = (byte) i2;
        this.glyphOffset = i3;
        this.letterSpacing = (byte) i4;
    }

    /**
     * The block is the glyph count, height, spacing, base, offset, then 3 bytes per glyph. It
     * returns the index just past the block so the next block can be read.
     */
    public final int loadFontGlyphs(Sprite sprite, TextLayout textLayout, int i) {
        byte glyphCount = textLayout.data[i];
        i++;
        byte height = textLayout.data[i];
        i++;
        byte spacing = textLayout.data[i];
        i++;
        byte base = textLayout.data[i];
        i++;
        int offset = textLayout.data[i];
        i++;
        // The offset is read as an unsigned byte, so -96 becomes 160.
        if (offset < 0) {
            offset = (offset & 127) + 128;
        }
        byte[] bArr = new byte[glyphCount * 3];
        for (int i2 = 0; i2 < glyphCount * 3; i2++) {
            bArr[i2] = textLayout.data[i];
            i++;
        }
        setFontData(sprite, bArr, height, base, offset, spacing);
        return i;
    }

    /**
     * c must be at least glyphBase, or the table index goes negative.
     */
    public final int charWidth(char c) {
        return this.glyphTable[((c - this.glyphBase) * 3) + 2] + this.letterSpacing;
    }

    // Characters below '\n' are accent marks drawn over the previous glyph; '^' selects the shifted glyph set.
    public final int drawChar(char c, int i, int i2) {
        if (c == '^') {
            this.nextCharShifted = true;
            return 0;
        } else if (c < '\n') {
            // Accent codes 1..9 map to glyphs starting at glyphOffset. The mark is centred over
            // the glyph drawn just before it: with lastAdvance 6, mark width 4, spacing 1 and x
            // 20, it lands at 14, centred on the previous glyph at 13..18. It returns 0, so the
            // cursor does not move.
            char c2 = (char) (c + this.glyphOffset);
            int i3 = (c2 - this.glyphBase) * 3;
            int i4 = this.glyphTable[i3 + 1];
            if (i4 < 0) {
                i4 = (i4 & Byte.MAX_VALUE) + 128;
            }
            int i5 = (i - ((this.lastAdvance + this.glyphTable[i3 + 2]) / 2)) - this.letterSpacing;
            setClipArea(i5, i2, this.glyphTable[i3 + 2], this.fontHeight);
            intersectClip(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
            this.fontImage.paint(i5 - this.glyphTable[i3], i2 - i4, 0);
            // The clip is reset to the full screen after each glyph because the glyph clip
            // replaced the caller's clip.
            setClipArea(0, 0, this.screenWidth, this.screenHeight);
            return 0;
        } else {
            // drawText has already tested the whole line against the clip, so it sets this
            // one-shot flag to skip the per-glyph test. The flag is cleared after every glyph.
            if (!this.skipClipCheck) {
                if (i2 > (this.clipY + this.clipHeight) - 3) {
                    return 0;
                }
                if (i2 < (this.clipY - this.fontHeight) + 3) {
                    return 0;
                }
            }
            this.skipClipCheck = false;
            int i6 = c - this.glyphBase;
            if (this.nextCharShifted) {
                this.nextCharShifted = false;
                // A '^' prefix moves the index 63 entries further into the glyph table. textWidth
                // applies the same offset, so measured and drawn widths agree.
                i6 += 63;
            }
            int i7 = i6 * 3;
            setClipArea(i, i2, this.glyphTable[i7 + 2], this.fontHeight);
            intersectClip(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
            int i8 = this.glyphTable[i7 + 1];
            if (i8 < 0) {
                i8 = (i8 & Byte.MAX_VALUE) + 128;
            }
            this.fontImage.paint(i - this.glyphTable[i7], i2 - i8, 0);
            setClipArea(0, 0, this.screenWidth, this.screenHeight);
            // lastAdvance lets a following accent code centre itself over this glyph.
            this.lastAdvance = this.glyphTable[i7 + 2];
            return this.lastAdvance + this.letterSpacing;
        }
    }

    /**
     * Flag bits match the Graphics anchors: 1 centres horizontally, 8 right-aligns, 2 centres
     * vertically, 32 anchors at the bottom. The text must end with a 0 char. The return value is
     * the end x minus the requested x, so centred text returns half its width and right-aligned
     * text returns 0.
     */
    public final int drawText(char[] cArr, int i, int i2, int i3) {
        int i4 = 0;
        int i5 = i;
        if ((i3 & 32) != 0) {
            i2 -= this.fontHeight;
        }
        if ((i3 & 2) != 0) {
            i2 -= this.fontHeight / 2;
        }
        // The whole line is skipped when its row lies more than 3 px outside the glyph clip
        // vertically.
        if (i2 > (this.clipY + this.clipHeight) - 3) {
            return 0;
        }
        if (i2 < (this.clipY - this.fontHeight) + 3) {
            return 0;
        }
        if ((i3 & 1) != 0) {
            i -= textWidth(cArr) / 2;
        }
        if ((i3 & 8) != 0) {
            i -= textWidth(cArr);
        }
        while (true) {
            int i6 = i4;
            if (cArr[i6] == 0) {
                return i - i5;
            }
            this.skipClipCheck = true;
            i += drawChar(cArr[i6], i, i2);
            i4 = i6 + 1;
        }
    }

    /**
     * Digits are written least significant first into digitChars, then reversed into numberChars
     * with a 0 terminator. Flag 1 appends '%', flag 2 pads a lone char with a leading '0', and
     * flag 4 prefixes '+'. For example, formatInt(-7, 6) yields "-07".
     */
    public final int formatInt(int i, int i2) {
        int i3 = 0;
        if ((i2 & 1) != 0) {
            this.digitChars[0] = '%';
            i3 = 0 + 1;
        }
        boolean z = false;
        if (i < 0) {
            z = true;
            i *= -1;
            // These two steps clear bit 4 whether or not it was set, so a negative number never
            // gets a '+'.
            i2 |= 4;
            i2 -= 4;
        }
        if (i == 0) {
            this.digitChars[i3] = '0';
            i3++;
        } else {
            while (true) {
                int i4 = i3;
                if (i == 0) {
                    i3 = i4;
                    break;
                }
                this.digitChars[i4] = (char) (48 + (i % 10));
                i /= 10;
                i3 = i4 + 1;
            }
        }
        // Padding applies only when exactly one char has been written, so a '%' suffix from flag 1
        // counts toward that one.
        if ((i2 & 2) != 0 && i3 == 1) {
            this.digitChars[1] = '0';
            i3++;
        }
        if ((i2 & 4) != 0) {
            this.digitChars[i3] = '+';
            i3++;
        }
        if (z) {
            this.digitChars[i3] = '-';
            i3++;
        }
        for (int i5 = 0; i5 < i3; i5++) {
            this.numberChars[i5] = this.digitChars[(i3 - i5) - 1];
        }
        this.numberChars[i3] = 0;
        return i3;
    }

    public final int drawInt(int i, int i2, int i3, int i4, int i5) {
        formatInt(i, i5);
        return drawText(this.numberChars, i2, i3, i4);
    }

    public final int textWidth(TextLayout textLayout, int i, int i2) {
        textLayout.seek(i, i2);
        return textWidth(textLayout.chars);
    }

    public final int drawTextAt(TextLayout textLayout, int i, int i2, int i3, int i4, int i5) {
        textLayout.seek(i, i2);
        return drawText(textLayout.chars, i3, i4, i5);
    }

    public final int textWidth(char[] cArr) {
        int i = 0;
        // Accent codes (30 or less) add no width, matching drawChar, which returns 0 for them. A
        // '^' consumes the next char and measures it 63 glyphs further on.
        for (int i2 = 0; cArr[i2] != 0; i2++) {
            int c = cArr[i2];
            if (c == '^') {
                i2++;
                c = cArr[i2];
                c += 63;
            }
            if (c > 30) {
                i += this.glyphTable[((c - this.glyphBase) * 3) + 2] + this.letterSpacing;
            }
        }
        return i;
    }

    public final void setGlyphClip(int i, int i2, int i3, int i4) {
        this.clipX = i;
        this.clipY = i2;
        this.clipWidth = i3;
        this.clipHeight = i4;
    }

    public final void beginTextSection(int i) {
        this.textSection = i;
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
     * The row spacing spreads the rows so that the first starts at the top and the last ends at
     * the bottom. Top 20, bottom 120, font height 10 and 6 rows give 90 / 5 = 18. With one row or
     * fewer, rowSpacing keeps its old value.
     */
    public final void setListBounds(int i, int i2, int i3, int i4) {
        this.listStartX = i;
        this.listStartY = i2;
        int i5 = (i3 - i2) - this.fontHeight;
        if (i4 > 1) {
            this.rowSpacing = i5 / (i4 - 1);
        }
    }

    /**
     * State 0 prepares a page, state 1 draws one char per call, and state 2 means the page is
     * finished. Returns true when the section ends or back is pressed. While measuringOnly is set,
     * input is ignored until the page is finished.
     */
    public final boolean advanceText() {
        this.frameDelay = 20L;
        if (this.textState > 0 && (!this.measuringOnly || this.textState == 2)) {
            if (this.altAction == 5 || (this.altAction == 4 && this.autoAdvance)) {
                // Skipping runs to the '_' line that closes the page. If the next line starts with
                // '$', the section is over.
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
                // A page starting with "[[1" is centred on its widest line. The scan includes the
                // closing '_' line.
                if (this.textReader.chars[0] == '[' && this.textReader.chars[1] == '[' && this.textReader.chars[2] == '1') {
                    this.centerLine = true;
                    this.lineIndex++;
                }
                if (this.centerLine) {
                    char c = 0;
                    int i = this.lineIndex;
                    int i2 = 0;
                    while (c != '_') {
                        this.textReader.seek(i, this.textSection);
                        int textWidth = textWidth(this.textReader.chars);
                        if (textWidth > i2) {
                            i2 = textWidth;
                        }
                        c = this.textReader.chars[0];
                        i++;
                    }
                    this.lineStartX = (this.screenWidth - i2) / 2;
                    this.textReader.seek(this.lineIndex, this.textSection);
                }
                this.charIndex = 0;
                this.cursorX = this.lineStartX;
                this.cursorY = this.lineStartY;
                this.textState++;
                return false;
            case 1:
                this.textReader.seek(this.lineIndex, this.textSection);
                char c2 = this.textReader.chars[this.charIndex];
                if (c2 == '_') {
                    this.textState = 2;
                    break;
                }
                // Inline "[[n" codes: 2 centres the next line, 3 and 4 turn bold on and off, 5
                // inserts the MIDlet-Version attribute when it is set.
                if (c2 == '[' && this.textReader.chars[this.charIndex + 1] == '[') {
                    char c3 = this.textReader.chars[this.charIndex + 2];
                    this.charIndex += 3;
                    if (c3 == '2') {
                        this.lineIndex++;
                        this.charIndex = 0;
                        this.textReader.seek(this.lineIndex, this.textSection);
                        this.cursorX = (this.screenWidth - textWidth(this.textReader.chars)) / 2;
                    }
                    if (c3 == '3') {
                        this.boldMode = true;
                    }
                    if (c3 == '4') {
                        this.boldMode = false;
                    }
                    String appProperty;
                    if (c3 == '5' && (appProperty = ((MIDlet) this.app.midlet).getAppProperty("MIDlet-Version")) != null) {
                        char[] cArr2 = new char[8];
                        appProperty.getChars(0, appProperty.length(), cArr2, 0);
                        this.cursorX += drawText(cArr2, this.cursorX, this.cursorY, 0);
                    }
                    break;
                }
                // A 0 char ends the line. The cursor drops by rowSpacing plus extraSpacing.
                if (c2 == 0) {
                    this.cursorX = this.lineStartX;
                    this.cursorY += this.rowSpacing + this.extraSpacing;
                    this.lineIndex++;
                    this.textReader.seek(this.lineIndex, this.textSection);
                    this.charIndex = 0;
                    break;
                }
                // Bold draws each glyph twice, 1 px apart, and widens the advance by 1.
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
        this.textReader.seek(this.lineIndex + 1, this.textSection);
        this.textReader.seek(this.lineIndex, this.textSection);
        return false;
    }

    public final void beginMenu(int i) {
        this.itemCount = 0;
        this.selectedItem = 0;
        this.pendingAction = -1;
        this.menuType = (byte) i;
        this.menuItems = new byte[this.itemCapacity];
        this.scrollY = this.baseY;
        this.cursorPhase = 0;
    }

    public final void addMenuItem(int i) {
        this.menuItems[this.itemCount] = (byte) i;
        this.itemCount++;
    }

    /**
     * Items at and after the position move up one slot. itemCount must stay below itemCapacity,
     * because the array does not grow.
     */
    public final void insertMenuItem(int i, int i2) {
        for (int i3 = this.itemCount; i3 > i2; i3--) {
            this.menuItems[i3] = this.menuItems[i3 - 1];
        }
        this.menuItems[i2] = (byte) i;
        this.itemCount++;
    }

    /**
     * The fill runs only when showBorder is set. The clip limits later item text to the box.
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

    /**
     * The scroll and blink timing adapts to the running average frame time, with each sample
     * clamped to 20..60 ms. At an average of 40 ms: divisor 2, scrollSpeed 7, scrollStep 5, and a
     * selection blinks for 5*5+5/2 = 27 frames.
     */
    public final void updateMenu(int i) {
        boolean z;
        this.cursorPhase++;
        boolean z2 = false;
        this.frameDelay = 20L;
        this.frameSum += clampInt(this.frameElapsed, 20, 60);
        this.frameSamples++;
        int i2 = this.frameSum / this.frameSamples;
        this.scrollDivisor = 3;
        if (i2 > 30) {
            this.scrollDivisor = 2;
        }
        if (i2 > 60) {
            this.scrollDivisor = 1;
        }
        this.scrollSpeed = 300 / i2;
        this.scrollStep = 200 / i2;
        if (this.scrollStep < 2) {
            this.scrollStep = 2;
        }
        if (this.selectDelay > 0) {
            boolean z3 = true;
            // During the selection countdown the chosen row is hidden for the lower half of each
            // scrollStep period. With step 5, that is when the count mod 5 is below 2.
            if (this.menuVisible && this.selectDelay % this.scrollStep < this.scrollStep / 2) {
                z3 = false;
            }
            this.selectDelay--;
            // The action is only reported once the blink countdown reaches zero, and that frame
            // draws nothing.
            if (this.selectDelay == 0) {
                this.pendingAction = this.menuItems[this.selectedItem];
                return;
            }
            z = z3;
        } else {
            z = true;
        }
        if (this.menuVisible) {
            int i3 = this.centerX;
            int i4 = this.baseY;
            if (this.touchActive) {
                drawMenuBox();
                // Blinking hides the chosen item by moving it off-screen.
                if (!z) {
                    i4 += 400;
                }
                int drawTextAt = drawTextAt(this.textReader, this.menuItems[this.selectedItem], this.menuType, i3, i4, 17);
                if (this.selectDelay == 0) {
                    // cursorPhase counts up, flips negative once past scrollSpeed, then counts
                    // back up through zero. The markers sit 3 px further out during the negative
                    // half, which makes them pulse.
                    if (this.cursorPhase < 0) {
                        drawTextAt += 3;
                    }
                    if (this.cursorPhase > this.scrollSpeed) {
                        this.cursorPhase *= -1;
                    }
                    // The '<' is drawn just right of the text and returns its advance. The '>' is
                    // then placed that same advance left of the text, which assumes both markers
                    // have equal width.
                    drawChar('>', (i3 - drawTextAt) - drawChar('<', i3 + drawTextAt, i4), i4);
                }
            } else {
                // The scroll target keeps the selected row between index 1 and itemCount-2, so a
                // neighbour stays visible above and below. In a 5-item list, selecting 0 targets
                // row 1 and selecting 4 targets row 3.
                int i5 = this.selectedItem;
                if (i5 < 1) {
                    i5 = 1;
                }
                if (i5 >= this.itemCount - 1) {
                    i5 = (this.itemCount - 1) - 1;
                }
                int i6 = this.baseY - (this.rowHeight * i5);
                // The step is a fraction of the remaining distance plus one pixel, so scrolling
                // eases in and always reaches the target.
                this.scrollY -= (this.scrollY - i6) / this.scrollDivisor;
                if (this.scrollY > i6) {
                    this.scrollY--;
                }
                if (this.scrollY < i6) {
                    this.scrollY++;
                }
                if (!this.menuActive) {
                    this.scrollY = this.baseY;
                }
                drawMenuBox();
                for (int i7 = 0; i7 < this.itemCount; i7++) {
                    int i8 = this.scrollY + (this.rowHeight * i7);
                    if (!z && i7 == this.selectedItem) {
                        i8 += 400;
                    }
                    int drawTextAt2 = drawTextAt(this.textReader, this.menuItems[i7], this.menuType, i3, i8, 17);
                    if (i7 == this.selectedItem && this.selectDelay == 0) {
                        if (this.cursorPhase < 0) {
                            drawTextAt2 += 3;
                        }
                        if (this.cursorPhase > this.scrollSpeed) {
                            this.cursorPhase *= -1;
                        }
                        drawChar('>', (i3 - drawTextAt2) - drawChar('<', i3 + drawTextAt2, i8), i8);
                    }
                }
            }
        }
        if (this.selectDelay > 0) {
            this.needsReload = false;
            return;
        }
        boolean z4 = this.altAction == 4;
        boolean z5 = this.altAction == 3;
        // These are 16-px-wide touch zones centred on the box, just above and just below it, that
        // act as up and down.
        int i9 = (this.boxX + (this.boxW / 2)) - 8;
        int i10 = (this.boxX + (this.boxW / 2)) + 8;
        if (wasPressedIn(i9, this.boxY - 16, i10 - i9, 16)) {
            z5 = true;
        }
        if (wasPressedIn(i9, this.boxY + this.boxH, i10 - i9, 16)) {
            z4 = true;
        }
        if (z4) {
            this.cursorPhase = 0;
            this.selectedItem++;
            if (this.selectedItem >= this.itemCount) {
                this.selectedItem = this.itemCount - 1;
            }
        }
        if (z5) {
            this.cursorPhase = 0;
            this.selectedItem--;
            if (this.selectedItem < 0) {
                this.selectedItem = 0;
            }
        }
        if (this.altAction == 5) {
            z2 = true;
        }
        int i11 = this.boxX;
        int i12 = i11 + this.boxW;
        for (int i13 = 0; i13 < this.itemCount; i13++) {
            int i14 = this.scrollY + (this.rowHeight * i13);
            int i15 = i14 + this.rowHeight;
            // Each row is trimmed to the box before the hit test, so a partly hidden row responds
            // only in its visible part.
            if (i15 > this.boxY && i14 < this.boxY + this.boxH) {
                if (i14 < this.boxY) {
                    i14 = this.boxY;
                }
                if (i15 > this.boxY + this.boxH) {
                    i15 = this.boxY + this.boxH;
                }
                if (wasPressedIn(i11, i14, i12 - i11, i15 - i14)) {
                    z2 = true;
                    this.selectedItem = i13;
                }
            }
        }
        if (z2) {
            this.selectDelay = (this.scrollStep * 5) + (this.scrollStep / 2);
            this.altAction = 0;
            this.keyCode = 0;
            // The two locked item ids skip the blink and are reported on the same frame.
            if (this.menuItems[this.selectedItem] == this.lockedItemA || this.menuItems[this.selectedItem] == this.lockedItemB) {
                this.selectDelay = 0;
                this.pendingAction = this.menuItems[this.selectedItem];
            }
        }
    }

    public final void initNameEntry() {
        this.nameLength = 0;
        this.caretDelay = 30;
        this.nameBuffer = new char[256];
        this.nameX = this.nameStartX;
    }

    // Phone-keypad text entry: repeated presses of a digit key cycle through its letters.
    public final boolean updateNameEntry(int i) {
        boolean z = false;
        this.frameDelay = 50L;
        this.caretDelay++;
        if (this.caretDelay > 30) {
            this.caretDelay = 30;
        }
        int i2 = this.lastKeyCode;
        if (i2 >= 97 && i2 <= 122) {
            i2 -= 32;
        }
        // Once the name is full, only cycling the last letter is accepted, and only within the
        // 20-frame window.
        if (this.nameLength < this.maxNameLength || this.caretDelay < 20) {
            for (int i3 = 0; i3 < this.letterGroupCount; i3++) {
                int i4 = this.letterGroupStarts[i3];
                if (i2 == this.keyCodes[i3]) {
                    boolean z2 = false;
                    // caretDelay is 0 right after a press and rises by one per frame, capped at
                    // 30. A repeat press of the same key within 20 frames replaces the last letter
                    // instead of appending a new one, if a letter is left to replace.
                    if (this.caretDelay < 20 && this.nameLength > 0) {
                        int i5 = 0;
                        while (i5 < this.letterCycleLengths[i3]) {
                            if (this.nameBuffer[this.nameLength - 1] == this.letterTable[i4 + i5]) {
                                int charWidth = charWidth(this.nameBuffer[this.nameLength - 1]) + 1;
                                this.nameX -= charWidth;
                                setDrawColor(i);
                                fillRectIfVisible(this.nameX, this.nameY, charWidth + 20, this.fontHeight);
                                // After the last letter of a group, the cycle wraps to the group's
                                // first letter.
                                if (i5 == this.letterCycleLengths[i3] - 1) {
                                    this.nameBuffer[this.nameLength - 1] = this.letterTable[i4];
                                } else {
                                    this.nameBuffer[this.nameLength - 1] = this.letterTable[i4 + i5 + 1];
                                }
                                // Setting the index to the cycle length ends the scan after the
                                // first match.
                                i5 = this.letterCycleLengths[i3];
                                z2 = true;
                                this.blinkTick = 0;
                                this.nameX += drawChar(this.nameBuffer[this.nameLength - 1], this.nameX, this.nameY) + 1;
                            }
                            i5++;
                        }
                    }
                    if (!z2 && this.nameLength < this.maxNameLength) {
                        setDrawColor(i);
                        fillRectIfVisible(this.nameX, this.nameY, 20, this.fontHeight);
                        this.nameBuffer[this.nameLength] = this.letterTable[i4];
                        this.nameX += drawChar(this.nameBuffer[this.nameLength], this.nameX, this.nameY) + 1;
                        this.nameLength++;
                        this.blinkTick = 0;
                    }
                    this.caretDelay = 0;
                    // A single-letter group sets the window to 20 at once, so the next press of
                    // that key always appends.
                    if (this.letterCycleLengths[i3] == 1) {
                        this.caretDelay = 20;
                    }
                }
            }
        }
        // A char chosen on the on-screen grid is appended directly, without cycling.
        if (this.nameLength < this.maxNameLength && this.keyChar >= ' ') {
            setDrawColor(i);
            fillRectIfVisible(this.nameX, this.nameY, 20, this.fontHeight);
            this.nameBuffer[this.nameLength] = this.keyChar;
            this.nameX += drawChar(this.nameBuffer[this.nameLength], this.nameX, this.nameY) + 1;
            this.nameLength++;
        }
        // Erasing clears the glyph width plus 20 px so that the caret is wiped as well.
        if ((this.keyChar == '\b' || this.lastKeyCode == -7 || this.lastKeyCode == -8) && this.nameLength > 0) {
            int charWidth2 = charWidth(this.nameBuffer[this.nameLength - 1]) + 1;
            this.nameX -= charWidth2;
            setDrawColor(i);
            fillRectIfVisible(this.nameX, this.nameY, charWidth2 + 20, this.fontHeight);
            this.nameBuffer[this.nameLength - 1] = 0;
            this.nameLength--;
            this.blinkTick = 0;
        }
        // The right key closes the cycle window, so the next press of the same key starts a new
        // letter.
        if (this.lastKeyCode == -4) {
            this.caretDelay = 30;
        }
        boolean z3 = false;
        if (this.lastKeyCode < 65) {
            if (this.lastKeyCode == -6) {
                z3 = true;
            }
            if (this.lastKeyCode == -5) {
                z3 = true;
            }
        }
        if (this.keyChar == '\r') {
            z3 = true;
        }
        // Confirming an empty name is refused unless allowEmptyName is set.
        if (z3 && (this.nameLength != 0 || this.allowEmptyName)) {
            z = true;
        }
        if (z) {
            setDrawColor(i);
            fillRectIfVisible(this.nameX, this.nameY, 20, this.fontHeight);
            return true;
        }
        this.blinkTick++;
        // The caret '<' is visible for 3 out of every 6 frames.
        if (this.blinkTick % 6 > 2) {
            drawChar('<', this.nameX + 2, this.nameY);
            return false;
        }
        setDrawColor(i);
        fillRectIfVisible(this.nameX, this.nameY, 20, this.fontHeight);
        return false;
    }

    public final boolean updateScoreTable(int i) {
        if (advanceText()) {
            this.selectedScore = (byte) -1;
            return true;
        } else if (this.textState < 2) {
            return false;
        } else {
            this.frameDelay = 50L;
            // The margin is 1/20 of the width, so 8 px at 176.
            int margin = this.screenWidth / 20;
            // One frame passes at state 3 before the rows are drawn, so the caller can draw the
            // panel first.
            if (this.textState == 2) {
                this.textState++;
                return false;
            }
            // Each score gets textBoxH / rowsPerScore pixels, and the rows are centred in the box
            // with text at the bottom of each slot. For example, 100 / 6 gives 16 px with 2 px
            // above the first row.
            int i3 = this.textBoxH / this.rowsPerScore;
            int top = this.textBoxY + ((this.textBoxH - (i3 * this.rowsPerScore)) / 2) + (i3 - this.fontHeight);
            if (this.textState == 3) {
                for (int i4 = 0; i4 < this.highScoreCount; i4++) {
                    int i5 = top + (i3 * i4);
                    drawInt(this.highScores[i4], (this.screenWidth - this.listStartX) - margin, i5, 8, 0);
                    drawText(this.highScoreNames[i4], this.listStartX + margin, i5, 0);
                }
                this.textState++;
            }
            // The chosen row is erased at tick 2 and redrawn at tick 4, a 4-frame blink.
            if (this.textState == 4 && this.selectedScore != (byte) -1) {
                this.scoreBlinkTick++;
                int i6 = top + (i3 * this.selectedScore);
                if (this.scoreBlinkTick == 2) {
                    setDrawColor(i);
                    fillRectIfVisible(this.listStartX, i6 - 1, (this.screenWidth - this.listStartX) - this.listStartX, this.fontHeight + 2);
                }
                if (this.scoreBlinkTick >= 4) {
                    this.scoreBlinkTick = 0;
                    drawInt(this.highScores[this.selectedScore], (this.screenWidth - this.listStartX) - margin, i6, 8, 0);
                    drawText(this.highScoreNames[this.selectedScore], this.listStartX + margin, i6, 0);
                }
            }
            return false;
        }
    }

    public final boolean updateTextScreen() {
        if (this.needsReload) {
            this.screen.drawScreen();
            this.needsReload = false;
        }
        return advanceText();
    }

    public final void openPauseMenu() {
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
        // Three 16-px rows make a 48-px box, centred on the layout and then shifted down by 14 +
        // originY together with the text base.
        this.rowHeight = 16;
        this.boxW = 120;
        this.boxH = this.itemCount * this.rowHeight;
        this.boxX = (this.layoutWidth - this.boxW) / 2;
        this.boxY = (this.layoutHeight - this.boxH) / 2;
        this.centerX = this.layoutWidth / 2;
        this.baseY = this.boxY;
        this.baseY += 14 + this.originY;
        this.boxY += 14 + this.originY;
        setGlyphClip(0, 0, this.screenWidth, this.screenHeight);
    }

    public final void updatePauseMenu() {
        this.touchActive = false;
        updateMenu(16777215);
        setGlyphClip(0, 0, this.screenWidth, this.screenHeight);
        if (this.altAction == 6) {
            this.screen.flagSet = false;
            this.screen.focusMode = false;
            return;
        }
        if (this.needsRedraw) {
            this.screen.flagSet = false;
        }
        // Item 9 requests exit and item 10 returns to menu state 0 with a transition.
        switch (this.pendingAction) {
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
                this.screen.flagSet = false;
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

    public final void checkPauseMenu() {
        // The pause menu opens on back, '#', or after a resume.
        if (this.altAction == 6 || this.lastKeyCode == 35 || this.needsRedraw) {
            this.screen.flagSet = true;
            this.screen.drawListHeader();
            this.needsRedraw = false;
        }
    }

    // With a transition, the requested screen is stored and the wipe screen (1) is shown first.
    public final void enterScreen(int screenId, boolean z) {
        this.menuActive = true;
        setGlyphClip(0, 0, this.screenWidth, this.screenHeight);
        this.frameDelay = 50L;
        if (z) {
            this.returnScreen = screenId;
            screenId = 1;
        }
        this.screen.state = screenId;
        this.needsReload = true;
        switch (this.screen.state) {
            case -1:
                this.screen.flagSet = false;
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
                this.introScroll = 0;
                return;
            case 2:
                beginTextSection(1);
                return;
            case 3:
                beginTextSection(2);
                return;
            case 4:
                beginTextSection(5);
                this.buttonX = (this.screenWidth - 120) / 2;
                this.nameStartX = this.buttonX + 10;
                this.nameY = 55;
                initNameEntry();
                return;
            case 5: {
                // The score box starts 1.5 rows below the list top. listStartY 20 with rowSpacing
                // 18 puts it at 47.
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
                ((MIDlet) this.screen.canvas.midlet).notifyDestroyed();
                return;
            default:
                break;
        }
    }

    public final boolean updateScreen() {
        this.frameIndex++;
        this.frameDelay = 50L;
        this.touchActive = this.touchHeld;
        // This is the only path that returns true.
        if (this.screen.focusMode) {
            this.screen.refreshMenu();
            return true;
        }
        // A redraw request re-enters the current state without the wipe transition.
        if (this.needsRedraw) {
            this.screen.setStateFrom(this.screen.state, false);
            this.needsRedraw = false;
            return false;
        }
        switch (this.screen.state) {
            case 0: {
                // The menu is not updated on the frame the state is entered.
                boolean z2 = this.needsReload;
                if (this.needsReload) {
                    this.screen.enterState();
                    this.needsReload = false;
                }
                if (!z2) {
                    updateMenu(16777215);
                }
                setGlyphClip(0, 0, this.screenWidth, this.screenHeight);
                switch (this.pendingAction) {
                    // Actions 0 and 1 break out to the code after this switch, which starts or
                    // continues the game by menuMode and leaves the menu screens.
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
                    // The music item swaps its own id between 4 and 5, so the same row flips its
                    // label.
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
                this.screen.setStateFrom(-1, true);
                GameHost.needsRefresh = true;
                return false;
            }
            case 1: {
                // The wipe clears width/15+1 columns per frame. At 176 px that is 12 px, finishing
                // after 16 frames, after which it shows the stored screen.
                int i = (this.screenWidth / 15) + 1;
                setDrawColor(0);
                fillRectIfVisible(this.introScroll, 0, i, this.screenHeight);
                this.introScroll += i;
                if (this.introScroll > this.screenWidth + i) {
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
                int i2 = this.textState;
                if (this.textState < 2) {
                    this.measuringOnly = true;
                    updateTextScreen();
                    this.measuringOnly = false;
                }
                if (i2 == 1 && this.textState == 2) {
                    this.screen.drawPanel(this.buttonX, this.buttonY, 120, 23);
                }
                if (this.textState != 2) {
                    return false;
                }
                if (updateNameEntry(16777215)) {
                    if (this.selectedScore == -1) {
                        this.selectedScore = 1;
                    }
                    this.highScores[this.selectedScore] = this.currentScore;
                    for (int i3 = 0; i3 < 8; i3++) {
                        this.highScoreNames[this.selectedScore][i3] = this.nameBuffer[i3];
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
                    // The new score goes at the first entry it strictly beats, so ties rank below
                    // older scores. Lower entries shift down one place and the last is dropped.
                    for (byte b = 0; b < this.highScoreCount; b = (byte) (b + 1)) {
                        if (this.currentScore > this.highScores[b]) {
                            for (int i4 = this.highScoreCount - 1; i4 > b; i4--) {
                                this.highScores[i4] = this.highScores[i4 - 1];
                                for (int i5 = 0; i5 < 8; i5++) {
                                    this.highScoreNames[i4][i5] = this.highScoreNames[i4 - 1][i5];
                                }
                            }
                            this.highScores[b] = this.currentScore;
                            this.selectedScore = b;
                            for (int i6 = 0; i6 < 8; i6++) {
                                this.highScoreNames[b][i6] = 0;
                            }
                            this.screen.setStateFrom(7, true);
                            return false;
                        }
                    }
                    this.screen.setStateFrom(5, true);
                }
                break;
            case 7:
                if (this.altAction != 6 && updateTextScreen()) {
                    this.screen.setStateFrom(4, true);
                }
                break;
            default:
                break;
        }
        return false;
    }

    public final void drawBox(int i, int i2, int i3, int i4, int i5, int i6) {
        this.screen.drawPanel(i, i2, i3, i4);
        // A value of -1 means no header. Otherwise the list starts below a header panel of
        // headerHeight.
        if (i6 != -1) {
            this.screen.drawPanel(i, i2, i3, this.headerHeight);
            drawTextAt(GameHost.introLayout, i6, 0, i + this.iconInsetX, i2 + this.iconInsetY, 0);
            setListBounds(0, i2 + this.headerHeight + this.iconInsetY + this.iconInsetY, i2 + i4 - this.iconInsetY, i5);
            this.lineStartY = this.listStartY;
            return;
        }
        setListBounds(0, i2 + this.iconInsetY + this.iconInsetY, i2 + i4 - this.iconInsetY, i5);
        this.lineStartY = this.listStartY;
    }

    /**
     * Menu music starts once when flagSet is set on state 0. When flagSet turns false, the
     * alternate track loops. When it turns true again, music stops and may start afresh.
     */
    public final void updateMusic() {
        if (!this.musicStarted && this.screen.flagSet && this.musicOn && this.screen.state == 0 && this.musicPath != null) {
            playMusic(this.musicPath, 1);
            this.musicStarted = true;
            this.lastScreenActive = this.screen.flagSet;
        } else if (this.lastScreenActive != this.screen.flagSet) {
            if (!this.screen.flagSet && this.musicOn) {
                stopMusic();
                if (this.alternateMusicPath != null) {
                    playMusic(this.alternateMusicPath, -1);
                    this.musicStarted = true;
                }
            }
            if (this.screen.flagSet) {
                stopMusic();
                this.musicStarted = false;
            }
            this.lastScreenActive = this.screen.flagSet;
        }
    }
}
