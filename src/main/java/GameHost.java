/*
 * Runs a bowling game. loadNext builds the sprites over ten calls. After that, runFrame is called
 * once per frame: it advances timers in tickFrame and lets update act on the state field. A ball
 * passes through states 1, 20 and 2 (aim, spin, power) by handleSelect, then 3 where simulate
 * computes the whole roll at once, and 4 where the recorded path replays. States 40 and 41 give a
 * pause and a result panel, 5 shows the score sheet while endThrow picks the next ball, and 6
 * shows final scores. simulate fills history and trail for updatePlay, and recordThrow fills pins
 * and thrown, which drawPlayerRow scores.
 */
import java.util.Random;

public final class GameHost
{
    /**
     * Does one loading step per call, keyed on the static loadStep, then draws a progress bar,
     * advances loadStep and returns false. Step 9 instead builds the ScreenController and returns
     * true without advancing. The caller keeps calling until it gets true. Steps must run in order
     * because steps 1 to 3 share one open textLayout stream. loadStep is not reset here, so once
     * it reaches 9 every later call goes straight to step 9.
     */
    public final boolean loadNext()
    {
        switch (loadStep)
        {
            case 0 :
                updateCenter();
                introBack = new Sprite("/c3");
                introFront = new Sprite("/b3");
                introBack.paint(centerX, 0, 17);
                introFront.paint(centerX, viewHeight, 33);
                // The old layout is dropped and collected before the new one is allocated, so both
                // are never held at once.
                introLayout = null;
                System.gc();
                introLayout = new TextLayout(menu);
                introLayout.open("/a");
                introLayout.readTables();
                textLayout = new TextLayout(menu);
                textLayout.open("/c");
                // The font stream is needed only while glyphs are loaded, so it is dropped right
                // after.
                menu.loadFontGlyphs(null, textLayout, 0);
                textLayout = null;
                menu.fontImage = new Sprite("/d");
                break;

            case 1:
                // The intro is painted once more, then both intro sprites are released before the
                // larger sprite sets are read.
                introBack.paint(centerX, 0, 17);
                introFront.paint(centerX, viewHeight, 33);
                introFront = null;
                introBack = null;
                System.gc();
                textLayout = new TextLayout(menu);
                // This stream stays open across steps 1, 2 and 3, and nextSprite hands sprites out
                // in file order: twelve for ballSpritesA, twelve for ballSpritesB, four dialog
                // sprites, four side arrows and four center arrows. Reordering any of these reads
                // changes which image lands in which field.
                textLayout.open("/f", true);
                for (int idx = 0; idx < 12; idx++)
                    ballSpritesA[idx] = textLayout.nextSprite();

                // Index 12 is a separate sprite that drawBall paints under the lower halves;
                // 13..15 are never filled.
                ballSpritesA[12] = new Sprite("/l3");
                for (int idx = 0; idx < 12; idx++)
                    ballSpritesB[idx] = textLayout.nextSprite();

                break;

            case 2 :
                dialogA = textLayout.nextSprite();
                dialogB = textLayout.nextSprite();
                dialogC = textLayout.nextSprite();
                dialogD = textLayout.nextSprite();
                break;

            case 3 :
                sideArrows = new Sprite[4];
                for (int idx = 0; idx < 4; idx++)
                    sideArrows[idx] = textLayout.nextSprite();

                centerArrows = new Sprite[4];
                for (int idx = 0; idx < 4; idx++)
                    centerArrows[idx] = textLayout.nextSprite();

                // Releases the stream opened in step 1 once its last sprites are taken.
                textLayout = null;
                System.gc();
                widePinSpriteA = new Sprite("/d4");
                widePinSpriteB = new Sprite("/e4");
                break;

            case 4 :
                aimMeter = new Sprite("/c2");
                aimFill = new Sprite("/d2");
                spinMeter = new Sprite("/f2");
                spinFill = new Sprite("/g2");
                powerMeter = new Sprite("/h2");
                powerFill = new Sprite("/i2");
                aimCaption = new Sprite("/e2");
                // drawStartMarker picks one of these five by cursorX / 100, so there must be one
                // per 100 units of start position.
                startMarkers = new Sprite[5];
                startMarkers[0] = new Sprite("/m");
                startMarkers[1] = new Sprite("/n");
                startMarkers[2] = new Sprite("/o");
                startMarkers[3] = new Sprite("/p");
                startMarkers[4] = new Sprite("/q");
                break;

            case 5 :
                // 33 sprites because drawPin clamps its index to 0..32; the stream is read fully
                // before slot 0 is replaced.
                pinSpritesA = new Sprite[33];
                textLayout = new TextLayout(menu);
                textLayout.open("/g", false);
                for (int idx = 0; idx < 33; idx++)
                    pinSpritesA[idx] = textLayout.nextSprite();

                textLayout = null;
                System.gc();
                // Slot 0 is overwritten after the stream is read. It is the sprite drawPin uses
                // for fall state 0 at heading 0, which is how entries at rest are drawn.
                pinSpritesA[0] = new Sprite("/b4");
                break;

            case 6 :
                pinSpritesB = new Sprite[33];
                textLayout = new TextLayout(menu);
                textLayout.open("/h", false);
                for (int idx = 0; idx < 33; idx++)
                    pinSpritesB[idx] = textLayout.nextSprite();

                textLayout = null;
                System.gc();
                // Same as step 5, for the second colour set used by drawPin.
                pinSpritesB[0] = new Sprite("/c4");
                break;

            case 7 :
                backSprite = new Sprite("/l");
                bottomBanner = new Sprite("/k3");
                // If the menu is not ready yet, arrowSprites stays null and tickFrame allocates it
                // on the first frame it finds it null.
                if (menu.ready)
                    allocArrowSprites();

                break;

            case 8 :
                // Only the music path is stored here; nothing in this step starts playback.
                menu.loadSoundIndex("/f4");
                menu.musicPath = "/g4";
                break;

            case 9 :
                // Returning before the bar code leaves loadStep at 9.
                screen = new ScreenController(this);
                screen.active = true;
                return true;
        }

        // progress bar for the loading steps
        int barWidth = 86 * loadStep / 8;
        // Uses loadStep before the increment, so step 0 draws a zero-width bar and step 8 the full
        // 86 px; step 4 gives 86 * 4 / 8 = 43.
        GameMenu.setDrawColor(0x642A16);
        GameMenu.fillRectIfVisible(centerX - 7, viewHeight - 12, barWidth, 8);
        loadStep++;
        return false;
    }

    /**
     * Fills menuIcons with one variant of a result panel by reading one of three sprite streams
     * and skipping the sprites that belong to other variants. From the first stream, frames 0 and
     * 1 put sprite 0 in slot 3 and frames 2 and 3 put sprite 1 there. Even frames then take
     * sprites 2..4 into slots 0..2, and odd frames skip those and take 5..7. A frame below 0
     * leaves every slot null.
     */
    public final void loadFrameSprites(int frame)
    {
        // Every slot is cleared first so icons from an earlier variant never remain in slots this
        // variant does not fill.
        for (int idx = 0; idx < 10; idx++)
            menuIcons[idx] = null;

        if (frame >= 0 && frame <= 3)
        {
            textLayout = new TextLayout(menu);
            textLayout.open("/i", false);
            if (frame == 2 || frame == 3)
                textLayout.skipSprite();

            menuIcons[3] = textLayout.nextSprite();
            if (frame == 0 || frame == 1)
                textLayout.skipSprite();

            if (frame == 1 || frame == 3)
            {
                textLayout.skipSprite();
                textLayout.skipSprite();
                textLayout.skipSprite();
            }

            menuIcons[0] = textLayout.nextSprite();
            menuIcons[1] = textLayout.nextSprite();
            menuIcons[2] = textLayout.nextSprite();
        }

        // Frame 4 reads sprites 0..9 of this stream. Frame 5 takes the first five the same way,
        // skips 5..9 and fills slots 0, 1, 2, 5 and 6 from 10..14.
        if (frame == 4 || frame == 5)
        {
            textLayout = new TextLayout(menu);
            textLayout.open("/j", false);
            menuIcons[9] = textLayout.nextSprite();
            menuIcons[3] = textLayout.nextSprite();
            menuIcons[4] = textLayout.nextSprite();
            menuIcons[7] = textLayout.nextSprite();
            menuIcons[8] = textLayout.nextSprite();
            if (frame == 5)
            {
                for (int idx = 0; idx < 5; idx++)
                    textLayout.skipSprite();
            }

            menuIcons[0] = textLayout.nextSprite();
            menuIcons[1] = textLayout.nextSprite();
            menuIcons[2] = textLayout.nextSprite();
            menuIcons[5] = textLayout.nextSprite();
            menuIcons[6] = textLayout.nextSprite();
        }

        // Slot 0 is sprite 0 for frames 6 and 8 and sprite 1 for frames 7 and 9. Frames 6 and 7
        // then fill slots 1..4 from sprites 2..5, while 8 and 9 skip those four and fill slots
        // 1..5 from 6..10. updateNinePanel relies on slot 5, which only frames 8 and 9 set.
        if (frame >= 6)
        {
            textLayout = new TextLayout(menu);
            textLayout.open("/k", false);
            if (frame == 7 || frame == 9)
                textLayout.skipSprite();

            menuIcons[0] = textLayout.nextSprite();
            if (frame == 6 || frame == 8)
                textLayout.skipSprite();

            if (frame == 6 || frame == 7)
            {
                for (int idx = 1; idx < 5; idx++)
                    menuIcons[idx] = textLayout.nextSprite();

            }

            if (frame == 8 || frame == 9)
            {
                for (int idx = 0; idx < 4; idx++)
                    textLayout.skipSprite();

                for (int idx = 1; idx < 6; idx++)
                    menuIcons[idx] = textLayout.nextSprite();

            }

        }
        // The stream is released on every path so the next call opens a fresh one.
        textLayout = null;
        System.gc();
    }

    public GameMenu menu;
    public MainClass midlet;
    /**
     * Static, so loading progress is shared by every instance and survives a new GameHost.
     */
    public static int loadStep = 0;
    public byte frameCounter;
    /**
     * Each cycle counter counts from 0 up to its limit and wraps, advancing once per tickFrame.
     */
    public static byte cycle2;
    public byte cycle3;
    public byte cycle4;
    public byte cycle5;
    public byte cycle6;
    public byte cycle10;
    /**
     * Increases once per frame and is never reset here; panels use frameTicks / 4 % 2 and similar
     * expressions to blink.
     */
    public int frameTicks;
    public static boolean needsRefresh;
    public TextLayout textLayout;
    /**
     * Milliseconds since the previous frame, clamped by tickFrame to 0..100.
     */
    public int frameDelta = 0;
    public long lastTime;
    public int secondAccum;
    public static byte[] saveBuffer;
    public static TextLayout introLayout;
    public ScreenController screen;
    public Sprite arrowSprites[];
    /**
     * Slots 0..11 are read in loadNext and slot 12 is a separate sprite; drawBall only reaches
     * indexes 0..12.
     */
    public Sprite ballSpritesA[] = new Sprite[16];
    public Sprite ballSpritesB[] = new Sprite[16];
    public Sprite backSprite;
    public Sprite widePinSpriteA;
    public Sprite widePinSpriteB;
    public Sprite aimMeter;
    public Sprite aimFill;
    public Sprite aimCaption;
    public Sprite spinMeter;
    public Sprite spinFill;
    public Sprite powerMeter;
    public Sprite powerFill;
    public Sprite topBanner;
    public Sprite bottomBanner;
    public Sprite pinSpritesA[];
    public Sprite pinSpritesB[];
    public Sprite dialogA;
    public Sprite dialogB;
    public Sprite startMarkers[];
    public Sprite dialogC;
    public Sprite dialogD;
    public Sprite sideArrows[];
    public Sprite centerArrows[];
    public Sprite menuIcons[] = new Sprite[10];
    public int viewWidth;
    public int viewHeight;
    public int centerX;
    public int centerY;
    /**
     * Game phase: 1 aim, 20 spin, 2 power, 3 simulate, 4 replay, 40 pause, 41 result panel, 5
     * score sheet, 6 final scores.
     */
    public int state;
    /**
     * Moving meter value. swingLinear keeps it near -20..20, swingEase near -40..40 and swingWide
     * near 40..140, each reversing once it passes a bound.
     */
    public int swingOffset;
    public boolean swingForward;
    public boolean useAltSprites;
    public boolean forceAlt;
    /**
     * Index of the history sample being drawn; advanceReplay moves it forward one sample per
     * frame.
     */
    public int replayPos;
    /**
     * In a two-player game, a nonzero value makes update run the turn slide instead of aiming.
     */
    public int pauseFrames;
    public int phaseTimer;
    public int playerCount = 1;
    public int currentPlayer;
    /**
     * Each player's current frame, 0..9; endThrow sets it to 10 once that player's last frame is
     * over.
     */
    public int frameIndexes[] = new int[2];
    public int throwIndex;
    /**
     * Count of entries knocked over, by player, frame and ball. thrown marks which balls were
     * actually rolled, so a zero count can be told apart from a ball not yet taken.
     */
    public int pins[][][] = new int[2][10][3];
    public boolean thrown[][][] = new boolean[2][10][3];
    public Sprite introBack;
    public Sprite introFront;
    public int drawX;
    public int drawY;
    /**
     * Controls how strongly computeBallPos compresses far depths: 200 in the wide view, 600 when
     * zoomed.
     */
    public int depthScale;
    public boolean zoomed;
    public int animStep;
    /**
     * Zoom transition: 0 wide view, 1 bars closing, 2 bars opening on the zoomed view, 3 steady
     * zoomed view.
     */
    public int introState;
    public int scoreP0;
    public int scoreP1;
    public int slideX;
    /**
     * Step of whichever result panel is showing; resetFrame sets it back to 0 so the next panel
     * loads its sprites.
     */
    public int menuState;
    public int stateTimer;
    public boolean flagOn;
    public int slideState;
    public int slideOffset;
    public int slideTarget;
    public int sideOffset;
    public int flashCount;
    public int turnSum;
    public int resetTimer;
    public int cursorX;
    public int cursorY;
    public int speed;
    public int momentum;
    public int dir;
    public int replayStart;
    public int historyCount;
    /**
     * Three rows of up to 300 samples, holding ball x, ball depth and speed; -1 marks an unused
     * sample.
     */
    public int history[][];
    /**
     * Per entry, four rows of up to 150 samples taken from replayStart on: x, depth, heading and
     * fall state, again -1 when unused.
     */
    public int trail[][][];
    /**
     * Ticks between history samples before speed is added; simulate samples every baseInterval +
     * speed / 5 ticks.
     */
    public int baseInterval = 50;
    /**
     * Rest x and depth of the ten entries in rows of one, two, three and four. Index 0 is nearest,
     * 1 and 2 next, 3..5 the third row and 6..9 the back row. The split check in update depends on
     * this order.
     */
    public static final int spawnTable[][] =
            {
                    {250, 4250}, {195, 4400}, {305, 4400}, {140, 4550}, {250, 4550}, {360, 4550}, {85, 4700}, {195, 4700}, {305, 4700}, {415, 4700}
            };
    /**
     * Live state of the ten entries, with the column meanings listed inside simulate.
     */
    public int pinStates[][];
    /**
     * Set on the first replay frame past replayStart so the result sound plays only once per ball.
     */
    public boolean reachedEnd;

    /**
     * GameMenu is built with this instance, and its layout and text buffers are set up before
     * loadNext runs.
     */
    public GameHost()
    {
        depthScale = 200;
        zoomed = false;
        history = new int[3][300];
        trail = new int[10][4][150];
        pinStates = new int[10][9];
        menu = new GameMenu(this);
        menu.initLayout();
        menu.initTextBuffers();
    }

    /**
     * Read from the menu every frame, so a change in screen size is picked up on the next frame.
     */
    public final void updateCenter()
    {
        viewWidth = menu.screenWidth;
        viewHeight = menu.screenHeight;
        centerX = viewWidth / 2;
        centerY = viewHeight / 2;
    }

    public final void allocArrowSprites()
    {
        arrowSprites = new Sprite[8];
    }

    public final void restart()
    {
        resetGame();
    }

    /**
     * Clears scores and tables only for the players in play, then re-racks and starts player 1 at
     * frame 0, ball 0.
     */
    public final void resetGame()
    {
        currentPlayer = 1;
        scoreP0 = 0;
        scoreP1 = 0;
        for (int idx = 0; idx < playerCount; idx++)
            frameIndexes[idx] = 0;

        for (int idx = 0; idx < playerCount; idx++)
        {
            for (int idx2 = 0; idx2 < 10; idx2++)
            {
                for (int idx3 = 0; idx3 < 3; idx3++)
                {
                    pins[idx][idx2][idx3] = 0;
                    thrown[idx][idx2][idx3] = false;
                }

            }

        }

        resetRound();
    }

    /**
     * Puts every entry back to standing at its spawnTable position with no motion, including
     * entries marked -1 on earlier balls.
     */
    public final void resetPins()
    {
        for (int idx = 0; idx < 10; idx++)
        {
            pinStates[idx][0] = 0;
            pinStates[idx][1] = spawnTable[idx][0];
            pinStates[idx][2] = spawnTable[idx][1];
            pinStates[idx][3] = 0;
            pinStates[idx][4] = 0;
            pinStates[idx][5] = 0;
            pinStates[idx][6] = 0;
            pinStates[idx][7] = 0;
            pinStates[idx][8] = 0;
        }

    }

    /**
     * Starts a fresh rack for the first ball; endThrow calls this whenever the turn passes.
     */
    public final void resetRound()
    {
        resetPins();
        throwIndex = 0;
        resetFrame();
    }

    /**
     * Restores the layout-wide clip; each method that narrows the clip for a meter or a ball
     * quarter calls this afterwards.
     */
    public final void clip()
    {
        GameMenu.setClipArea(menu.originX, menu.originY, menu.layoutWidth, menu.layoutHeight);
    }

    /**
     * Prepares one ball. Two-player games set pauseFrames so update runs the turn slide before
     * aiming, then the state goes to aiming and all motion and replay data is reset. clearHistory
     * has to come last because it stores the fresh cursorX, cursorY and speed as sample 0.
     */
    public final void resetFrame()
    {
        if (playerCount > 1)
            pauseFrames = 40;
        else
            pauseFrames = 0;
        setMode(1);
        cursorY = 0;
        // Gives one of 50, 150, 250, 350 or 450. drawStartMarker depends on cursorX / 100 staying in
        // 0..4 while aiming.
        cursorX = 250 + 100 * (randomInt(5) - 2);
        speed = 0;
        momentum = 0;
        dir = 0;
        replayStart = 0;
        historyCount = 0;
        introState = 0;
        zoomed = false;
        menuState = 0;
        clearHistory();
    }

    /**
     * Fills history and trail with the -1 marker, then stores the starting ball and the current
     * rack as sample 0, which updatePlay draws until the replay passes replayStart.
     */
    public final void clearHistory()
    {
        for (int idx = 0; idx < 3; idx++)
        {
            for (int idx2 = 0; idx2 < 300; idx2++)
                history[idx][idx2] = -1;

        }

        history[0][0] = cursorX;
        history[1][0] = cursorY;
        history[2][0] = speed;
        for (int idx = 0; idx < 10; idx++)
        {
            for (int idx2 = 0; idx2 < 4; idx2++)
            {
                for (int idx3 = 0; idx3 < 150; idx3++)
                    trail[idx][idx2][idx3] = -1;

            }

        }

        for (int idx = 0; idx < 10; idx++)
        {
            trail[idx][0][0] = pinStates[idx][1];
            trail[idx][1][0] = pinStates[idx][2];
            trail[idx][2][0] = pinStates[idx][6];
            trail[idx][3][0] = pinStates[idx][0];
        }

        replayPos = 0;
        swingOffset = 0;
        swingForward = true;
    }

    public final void clearRefresh()
    {
        needsRefresh = false;
    }

    /**
     * Advances the per-frame counters and timing, reallocates arrowSprites when it is null, sets
     * the layout clip and updates music.
     */
    public final void tickFrame()
    {
        frameTicks++;
        // When arrowSprites is null, the screen controller releases its arrows before a new empty
        // array is made.
        if (arrowSprites == null)
        {
            screen.releaseArrows();
            allocArrowSprites();
        }
        long now = System.currentTimeMillis();
        // A backwards clock gives 0 and a long stall is capped at 100 ms, so one slow frame cannot
        // produce a large jump.
        frameDelta = (int)(now - lastTime);
        if (frameDelta < 0)
            frameDelta = 0;
        if (frameDelta > 100)
            frameDelta = 100;
        lastTime = now;
        secondAccum += frameDelta;
        if (secondAccum > 1000)
            secondAccum = 0;
        clip();
        frameCounter++;
        cycle2++;
        if (cycle2 > 1)
            cycle2 = 0;
        cycle3++;
        if (cycle3 > 2)
            cycle3 = 0;
        cycle4++;
        if (cycle4 > 3)
            cycle4 = 0;
        cycle5++;
        if (cycle5 > 4)
            cycle5 = 0;
        cycle6++;
        if (cycle6 > 5)
            cycle6 = 0;
        cycle10++;
        if (cycle10 > 9)
            cycle10 = 0;
        menu.updateMusic();
    }

    /**
     * Sets the game state and runs each state's entry work. State 1 picks a new start position,
     * and 40 arms the 15-frame pause. State 5 records the ball, moves the score rows off screen
     * and arms the flash count.
     */
    public final void setMode(int mode)
    {
        state = mode;
        if (state == 1)
            cursorX = 250 + 100 * (randomInt(5) - 2);
        if (state == 40)
            resetTimer = 15;
        if (state == 5)
        {
            phaseTimer = 70;
            // Counts the fallen entries while their fall state is still positive, before endThrow
            // turns them to -1.
            recordThrow();
            sideOffset = -menu.screenWidth;
            flashCount = 10;
        }
    }

    /**
     * Returns a value in 0..limit - 1 by taking a fresh Random's nextInt modulo limit and flipping
     * a negative remainder; a limit of 0 or less returns 0. For example, randomInt(5) - 2 gives
     * -2..2.
     */
    public final int randomInt(int limit)
    {
        int result;
        if (limit > 0)
        {
            if ((result = new Random().nextInt() % limit) < 0)
                result *= -1;
        } else
        {
            result = 0;
        }
        return result;
    }

    /**
     * Projects a lane point to the screen in drawX and drawY. x runs 0..500 with 250 on the screen
     * center line, and y is depth, clamped to 5000. Depth is bent so far distances shrink, then x
     * is narrowed the farther the point is. In the wide view, x = 500 at y = 0 lands 250 * 10 / 23
     * = 108 px right of center. At y = 5000 the factor is 100 - 74 = 26, so the same x lands 28 px
     * right.
     */
    public final void computeBallPos(int x, int y)
    {
        if (zoomed)
            y -= 1000;
        if (y > 5000)
            y = 5000;
        int width = menu.screenWidth;
        int height = menu.screenHeight;
        int halfWidth = width / 2;
        int halfHeight = height / 2;
        int remain = 5000 - y;
        depthScale = 200;
        if (zoomed)
            depthScale = 600;

        // With remain = 5000 - y, depth = 5000 - remain * (depthScale + (1000 - depthScale) *
        // remain / 5000) / 1000. In the wide view y = 2500 gives remain 2500, factor 200 + 400 =
        // 600 and depth 5000 - 1500 = 3500. drawY then becomes 1500 * 10 / 400 = 37 px below the
        // far-end line.
        int depth = 5000 - remain * (depthScale + (1000 - depthScale) * remain / 5000) / 1000;
        drawX = x - 250;
        drawY = 5000 - depth;
        drawX *= 100 - 100 * depth / 6700;
        drawX /= 100;
        drawX *= 10;
        if (!zoomed)
            drawX /= 23;
        else drawX /= 17;
        drawY *= 10;
        if (!zoomed)
            drawY /= 400;
        else drawY /= 300;
        drawX += halfWidth;
        if (!zoomed)
            drawY += height - 115;
        else
            drawY += halfHeight - 16;
    }

    /**
     * Draws one pinStates entry at its fall state and heading.
     * Fall-state bands pick a block of eight sprites: 50 or more is 1, 35..49 is 9, 10..34 is 17,
     * 1..9 is 25, and 0 or less is 0. The heading then picks one sprite per 45 degrees. For
     * example, state 40 and heading 100 give 9 + 2 = 11, kept within the 33 sprites.
     */
    public final void drawPin(int x, int y, int heading, int fallState)
    {
        computeBallPos(x, y);
        int base = 0;
        if (fallState >= 50)
            base = 1;
        if (fallState < 50)
            base = 9;
        if (fallState < 35)
            base = 17;
        if (fallState < 10)
            base = 25;
        if (fallState < 1)
            base = 0;
        int index;
        if ((index = base + heading / 45) < 0)
            index = 0;
        if (index > 32)
            index = 32;
        // Two-player games colour by player, with player 1 on set A. A single player follows
        // useAltSprites, and forceAlt overrides both.
        int useAlt;
        if (playerCount > 1)
        {
            if (currentPlayer == 1)
                useAlt = 1;
            else
                useAlt = 0;
        } else
        if (useAltSprites)
            useAlt = 1;
        else
            useAlt = 0;
        if (forceAlt)
            useAlt = 1;
        // Only the zoomed view uses the 33-sprite sets; the wide view draws one sprite whatever
        // the fall state and heading.
        if (zoomed)
        {
            if (useAlt == 1)
                pinSpritesA[index].paint(drawX, drawY, 33);
            else
                pinSpritesB[index].paint(drawX, drawY, 33);
        } else
        if (useAlt == 1)
            widePinSpriteA.paint(drawX, drawY, 33);
        else
            widePinSpriteB.paint(drawX, drawY, 33);
    }

    /**
     * Draws the ball at lane point x, y as an animated sprite that is trimmed and lowered with
     * distance. The animation frame runs 0, 1, 2, 1, advancing every tick above speed 110 and
     * every other tick otherwise. Each depth band adds 3 to move to the next sprite triple: in the
     * wide view y = 3200 adds 6 and leaves 200 for the trim within the band.
     */
    public final void drawBall(int x, int y)
    {
        int frame;
        if (speed > 110)
            frame = frameTicks % 4;
        else        frame = frameTicks % 8 / 2;

        if (frame == 3)
            frame = 1;
        int adjusted = y;
        if (zoomed)
        {
            adjusted -= 3500;
            frame += 3;
            if (adjusted > 1000)
                adjusted = 1000;
        } else
        {
            // These tests overwrite in turn, so y = 4600 adds 9 and leaves adjusted at 100.
            if (y > 1500)
            {
                frame += 3;
                adjusted = y - 1500;
            }
            if (y > 3000)
            {
                frame += 3;
                adjusted = y - 3000;
            }
            if (y > 4500)
            {
                frame += 3;
                adjusted = y - 4500;
            }
        }
        // Projected from the real depth; adjusted only trims and lowers the sprite within its
        // band.
        computeBallPos(x, y);
        // One pixel off width and height per 250 units into the band, and one pixel lower per 600;
        // adjusted 1000 trims 4 px and lowers 1.
        int dropA = adjusted / 250;
        int dropB = adjusted / 600;
        drawY += dropB;
        int w1 = ballSpritesA[frame].getWidth() - dropA;
        int h1 = ballSpritesA[frame].getHeight() - dropA;
        int halfW = w1 / 2;
        int halfH = h1 / 2;
        int left = drawX - halfW;
        int cx = drawX;
        int top = drawY - h1;
        int topHalf = drawY - halfH;
        Sprite bodySprite;
        if (playerCount > 1)
        {
            if (currentPlayer == 1)
                bodySprite = ballSpritesA[frame];
            else
                bodySprite = ballSpritesB[frame];
        } else
        if (useAltSprites)
            bodySprite = ballSpritesA[frame];
        else
            bodySprite = ballSpritesB[frame];
        if (forceAlt)
            bodySprite = ballSpritesA[frame];
        // Painted as four clipped quarters, each pinned to a corner of the trimmed box, with
        // ballSpritesA[12] under the lower halves. clip() must follow, or later drawing stays inside
        // the last quarter.
        GameMenu.intersectClip(0, 0, viewWidth, viewHeight);
        GameMenu.setClipArea(left, top, halfW, halfH + 1);
        bodySprite.paint(left, top, 20);
        GameMenu.setClipArea(cx, top, halfW, halfH + 1);
        bodySprite.paint(drawX + halfW, top, 24);
        GameMenu.setClipArea(left, topHalf, halfW, halfH + 8);
        ballSpritesA[12].paint(left, drawY, 6);
        bodySprite.paint(left, drawY, 36);
        GameMenu.setClipArea(cx, topHalf, halfW, halfH + 8);
        ballSpritesA[12].paint(drawX + halfW, drawY, 10);
        bodySprite.paint(drawX + halfW, drawY, 40);
        clip();
    }

    /**
     * Draws one frame of the rolling view for sample replayPos, including the switch from the wide
     * to the zoomed view. While the switch runs, replayPos is decreased here and increased by
     * advanceReplay, so the sample holds still. Entries come from the trail column matching
     * replayPos, ordered by depth.
     */
    public final void updatePlay()
    {
        // Once the ball passes depth 4000 in the wide view, the replay backs up 20 samples so the
        // zoomed view shows the approach, and the closing bars start.
        if (introState == 0 && history[1][replayPos] > 4000 && !zoomed)
        {
            replayPos -= 20;
            introState = 1;
            animStep = 0;
        }

        if (introState == 1)
        {
            replayPos--;
            animStep++;
            GameMenu.setDrawColor(0);
            // The bars close over six frames; with centerY 160, step 3 covers 80 px above and
            // below the middle.
            int sliceA = centerY * animStep / 6;
            GameMenu.fillRectIfVisible(0, centerY - sliceA, viewWidth, sliceA);
            GameMenu.fillRectIfVisible(0, centerY, viewWidth, sliceA);
            if (animStep >= 6)
            {
                introState = 2;
                animStep = 0;
                zoomed = true;
            }
            // Nothing else is drawn while the bars close.
            return;
        }

        if (zoomed)
        {
            backSprite.paint(centerX, centerY, 3);
        }
        else
        {
            drawBottom();
        }

        // Before replayStart the trail has only its rest column. Entries that were not -1 at
        // clearHistory time are drawn upright there, and no ball is drawn at sample 0.
        if (replayPos <= replayStart)
        {
            for (int idx = 9; idx >= 0; idx--)
            {
                if (trail[idx][3][0] != -1)
                    drawPin(trail[idx][0][0], trail[idx][1][0], 0, 0);
            }

            if (replayPos > 0)
                drawBall(history[0][replayPos], history[1][replayPos]);
        } else
        {
            // sortTrail keeps each column in rising depth, so walking from 9 down to 0 paints the
            // farthest entry first and the nearest last.
            int idx = replayPos - replayStart;
            drawBall(history[0][replayPos], history[1][replayPos]);
            for (int idx2 = 9; idx2 >= 0; idx2--)
            {
                if (trail[idx2][3][idx] == -1)
                    continue;
                // The object is drawn again just before the first entry not farther than it,
                // which layers it by depth.
                if (idx2 < 9 && history[1][replayPos] < trail[idx2 + 1][1][idx] && history[1][replayPos] >= trail[idx2][1][idx])
                    drawBall(history[0][replayPos], history[1][replayPos]);
                drawPin(trail[idx2][0][idx], trail[idx2][1][idx], trail[idx2][2][idx], trail[idx2][3][idx]);
            }

            // A ball nearer than every entry is painted after them all.
            if (history[1][replayPos] < trail[0][1][idx])
                drawBall(history[0][replayPos], history[1][replayPos]);
        }


        if (introState == 2)
        {
            replayPos--;
            animStep++;
            // The bars open over four frames; with a 200 px backSprite, step 2 gives 200 * 2 / 2 /
            // 4 = 50 px clear on each side of the middle.
            int sliceE = backSprite.getHeight() * animStep / 2 / 4;
            GameMenu.setDrawColor(0);
            GameMenu.fillRectIfVisible(0, 0, viewWidth, centerY - sliceE);
            GameMenu.fillRectIfVisible(0, viewHeight - centerY + sliceE, viewWidth, centerY - sliceE);

            if (animStep >= 4)
            {
                introState = 3;
                animStep = 0;
            }
        } else
        {
            if (zoomed)
            {
                // After the opening, black bands cover the area above and below the backdrop.
                int top = (viewHeight - backSprite.getHeight()) / 2;
                GameMenu.setDrawColor(0);
                GameMenu.fillRectIfVisible(0, 0, viewWidth, top + 1);
                GameMenu.fillRectIfVisible(0, viewHeight - top, viewWidth, top);
            }
        }
    }

    /**
     * A single player hands the score to the screen controller's state 6 and leaves. Two players
     * get both score rows and an arrow for the leader, and a tie draws the same arrow as a
     * second-player lead.
     */
    public final void drawScores()
    {
        if (playerCount == 1)
        {
            menu.currentScore = scoreP0;
            screen.setStateFrom(6, true);
            screen.active = true;
            return;
        }
        int half = menu.screenWidth / 2;
        drawBottom();
        // Score rows are skipped on short layouts of 265 px or less.
        if (menu.layoutHeight > 265)
        {
            drawPlayerRow(0);
            drawPlayerRow(1);
        }
        int halfH = menu.screenHeight / 2;
        if (scoreP0 > scoreP1)
            centerArrows[1].paint(half - 30, halfH, 3);
        else
            centerArrows[3].paint(half - 30, halfH, 3);
        dialogC.paint(half + 45, halfH, 3);
    }

    /**
     * Panel for nine down: it slides in at 5 px per frame, then follows the same timed states as
     * updateAllDownPanel.
     */
    public final void updateNinePanel()
    {
        int y = centerY - 55;
        if (menuState == 0)
        {
            if (playerCount > 1)
            {
                if (currentPlayer == 1)
                    loadFrameSprites(8);
                else
                    loadFrameSprites(9);
            } else
            if (useAltSprites)
                loadFrameSprites(8);
            else
                loadFrameSprites(9);
            if (forceAlt)
                loadFrameSprites(8);
            slideX = 0;
            menuState = 1;
        }
        if (menuState == 1)
        {
            // stepTowards is called with a step of 5, and state 2 starts only when slideX equals
            // centerX.
            slideX = menu.stepTowards(slideX, centerX, 5);
            int sx = slideX;
            menuIcons[0].paint(sx, y, 17);
            menuIcons[1].paint(sx, y, 17);
            if (slideX == centerX)
            {
                menu.playSound(3, 0, true);
                menuState = 2;
                stateTimer = 0;
            }
        }
        if (menuState == 2 || menuState == 3 || menuState == 4 || menuState == 5)
        {
            stateTimer++;
            if (stateTimer > 10 && menuState != 5)
            {
                menuState++;
                stateTimer = 0;
            }
            if (stateTimer > 30 && menuState == 5)
            {
                menuState = 6;
                stateTimer = 0;
            }
            int cx = centerX;
            int idx = 0;
            if (menuState == 2)
                idx = 2;
            if (menuState == 3)
                idx = 3;
            if (menuState >= 4)
                idx = 4;
            menuIcons[0].paint(cx, y, 17);
            menuIcons[idx].paint(cx, y, 17);
        }
        int under = centerY - 70;
        // The caption blinks every four ticks until state 3, then stays on.
        if (menuState <= 2 && frameTicks / 4 % 2 == 0 || menuState > 2)
            menuIcons[5].paint(centerX, under, 17);
        // A tap anywhere above the bottom 30 px counts as a press and ends the panel early.
        if (menu.wasPressedIn(0, 0, viewWidth, viewHeight - 30))
            menu.altAction = 5;
        if (menuState == 6 || menu.altAction == 5)
            setMode(5);
    }

    /**
     * Gutter panel. After choosing variant 6 or 7, icons slide with step 8 from slideX -20 toward
     * centerX + 65: three along the upper row from the right edge and four along the lower row
     * from the left. States 2..5 change the overlay icon every 10 frames, with a sound when
     * leaving state 3. From state 4 each icon jitters vertically. State 5 holds 30 frames, and
     * state 6 moves on to the score sheet.
     */
    public final void updateGutterPanel()
    {
        if (menuState == 0)
        {
            if (playerCount > 1)
            {
                if (currentPlayer == 1)
                    loadFrameSprites(6);
                else
                    loadFrameSprites(7);
            } else
            if (useAltSprites)
                loadFrameSprites(6);
            else
                loadFrameSprites(7);
            if (forceAlt)
                loadFrameSprites(6);
            slideX = -20;
            menuState = 1;
        }
        int under = centerY - 70;
        if (menuState <= 2 && frameTicks / 4 % 2 == 0 || menuState > 2)
            menuIcons[4].paint(centerX, under, 17);
        int half = centerY - 55;
        int target = centerX + 65;
        if (menuState == 1)
        {
            slideX = menu.stepTowards(slideX, target, 8);
            int sx = slideX;
            for (int idx = 0; idx < 3; idx++)
                menuIcons[0].paint(viewWidth - sx + 35 + idx * 45, half - 20, 17);

            for (int idx = 0; idx < 4; idx++)
                menuIcons[0].paint(sx - idx * 45, half, 17);

            // Ends the slide once within 15 px of target, not exactly at it.
            if (slideX > target - 15)
            {
                menuState = 2;
                stateTimer = 0;
            }
        }
        if (menuState == 2 || menuState == 3 || menuState == 4 || menuState == 5)
        {
            stateTimer++;
            if (stateTimer > 10 && menuState != 5)
            {
                if (menuState == 3)
                    menu.playSound(5, 0, true);
                menuState++;
                stateTimer = 0;
            }
            if (stateTimer > 30 && menuState == 5)
            {
                menuState = 6;
                stateTimer = 0;
            }
            int idx = 0;
            if (menuState == 2)
                idx = 1;
            if (menuState == 3)
                idx = 2;
            if (menuState >= 4)
                idx = 3;
            int y = half;
            for (int idx2 = 0; idx2 < 3; idx2++)
            {
                int px = viewWidth - target + 22 + idx2 * 45;
                if (menuState >= 4)
                    y = half + randomInt(idx2 + 10);
                menuIcons[0].paint(px, y - 20, 17);
                menuIcons[idx].paint(px, y - 20, 17);
            }

            for (int idx2 = 0; idx2 < 4; idx2++)
            {
                int px = target - idx2 * 45;
                if (menuState >= 4)
                    y = half + randomInt(idx2 + 10);
                menuIcons[0].paint(px, y, 17);
                menuIcons[idx].paint(px, y, 17);
            }

        }
        if (menu.wasPressedIn(0, 0, viewWidth, viewHeight - 30))
            menu.altAction = 5;
        if (menuState == 6 || menu.altAction == 5)
            setMode(5);
    }

    /**
     * Split panel. After choosing variant 4 or 5, one icon slides in from each edge with step 4
     * until slideX reaches 45. States 2..6 change the pair every 10 frames, with a sound on
     * entering 3 and 5, and side icons blink from states 3 and 5. State 6 holds 30 frames, state 7
     * slides both icons out 9 px per frame, and state 8 moves on to the score sheet.
     */
    public final void updateSplitPanel()
    {
        if (menuState == 0)
        {
            if (playerCount > 1)
            {
                if (currentPlayer == 1)
                    loadFrameSprites(4);
                else
                    loadFrameSprites(5);
            } else
            if (useAltSprites)
                loadFrameSprites(4);
            else
                loadFrameSprites(5);
            if (forceAlt)
                loadFrameSprites(4);
            slideX = 0;
            menuState = 1;
        }
        int y = centerY - 55;
        if (menuState == 1)
        {
            slideX = menu.stepTowards(slideX, 45, 4);
            int sx = slideX;
            menuIcons[0].paint(sx, y, 17);
            menuIcons[0].paint(viewWidth - sx, y, 17);
            if (slideX == 45)
            {
                menuState = 2;
                stateTimer = 0;
            }
        }
        if (menuState == 2 || menuState == 3 || menuState == 4 || menuState == 5 || menuState == 6)
        {
            stateTimer++;
            if (stateTimer > 10 && menuState != 6)
            {
                menuState++;
                stateTimer = 0;
                if (menuState == 3)
                    menu.playSound(4, 0, true);
                if (menuState == 5)
                    menu.playSound(4, 0, true);
            }
            if (stateTimer > 30 && menuState == 6)
            {
                menuState = 7;
                stateTimer = 0;
            }
            int idxA = 0;
            int idxB = 0;
            if (menuState == 2)
                idxA = 1;
            if (menuState == 3)
                idxA = 2;
            if (menuState == 4)
            {
                idxA = 2;
                idxB = 5;
            }
            if (menuState >= 5)
            {
                idxA = 2;
                idxB = 6;
            }
            menuIcons[idxA].paint(45, y, 17);
            menuIcons[idxB].paint(viewWidth - 45, y, 17);
            if (menuState > 2)
                menuIcons[3 + frameTicks / 6 % 2].paint(18, y, 0);
            if (menuState > 4)
                menuIcons[7 + frameTicks / 6 % 2].paint(viewWidth - 45 + 27, y, 24);
        }
        int under = centerY - 85;
        if (menuState <= 2 && frameTicks / 4 % 2 == 0 || menuState > 2)
            menuIcons[9].paint(centerX, under, 17);
        if (menuState == 7)
        {
            int row = centerY - 55;
            // The offset is computed before stateTimer rises, so starting at 45 it first passes
            // -50 at stateTimer 11, the twelfth frame.
            int ox = 45 - stateTimer * 9;
            stateTimer++;
            menuIcons[2].paint(ox, row, 17);
            menuIcons[6].paint(viewWidth - ox, row, 17);
            if (ox < -50)
            {
                menuState = 8;
                stateTimer = 0;
            }
        }
        if (menu.wasPressedIn(0, 0, viewWidth, viewHeight - 30))
            menu.altAction = 5;
        if (menuState == 8 || menu.altAction == 5)
            setMode(5);
    }

    /**
     * Result panel; pair selects the sprite pair in loadFrameSprites 0..3. The states are: 0 load, 1
     * slide in, 2..5 advance every 10 frames, 5 hold 30 frames, 6 slide out at 20 px per frame, 7
     * finish. A tap in the upper area ends it early through setMode(5).
     */
    public final void updateAllDownPanel(int pair)
    {
        // flagOn follows the same player-and-override rule as drawPin's sprite set. It picks the
        // even or odd frame of the pair and decides whether the sound plays now or on leaving
        // state 2.
        if (menuState == 0)
        {
            if (playerCount > 1)
            {
                if (currentPlayer == 1)
                    flagOn = true;
                else
                    flagOn = false;
            } else
            if (useAltSprites)
                flagOn = true;
            else
                flagOn = false;
            if (forceAlt)
                flagOn = true;
            if (flagOn)
                loadFrameSprites(0 + pair * 2);
            else
                loadFrameSprites(1 + pair * 2);
            // Slides from 165 toward centerX with step 4; the icon is drawn 45 px left of and
            // above slideX.
            slideX = 165;
            menuState = 1;
            if (flagOn)
                menu.playSound(7, 0, true);
        }
        if (menuState == 1)
        {
            slideX = menu.stepTowards(slideX, centerX, 4);
            int px = slideX - 45;
            int py = centerY - 45;
            menuIcons[0].paint(px, py, 0);
            if (slideX == centerX)
            {
                menuState = 2;
                stateTimer = 0;
            }
        }
        if (menuState == 2 || menuState == 3 || menuState == 4 || menuState == 5)
        {
            stateTimer++;
            if (stateTimer > 10 && menuState != 5)
            {
                if (!flagOn && menuState == 2)
                    menu.playSound(7, 0, true);
                menuState++;
                stateTimer = 0;
            }
            if (stateTimer > 30 && menuState == 5)
            {
                menuState = 6;
                stateTimer = 0;
            }
            int px = centerX - 45;
            int py = centerY - 45;
            menuIcons[0].paint(px, py, 0);
            if (menuState == 3)
                menuIcons[1].paint(px, py, 0);
            if (menuState >= 4)
                menuIcons[2].paint(px, py, 0);
        }
        int under = centerY - 79;
        if (menuState <= 2 && frameTicks / 4 % 2 == 0 || menuState > 2)
            menuIcons[3].paint(centerX, under, 17);
        if (menuState == 6)
        {
            // The icon leaves at 20 px per frame, and the panel ends once its x passes -95.
            int px = centerX - 45 - stateTimer * 20;
            int py = centerY - 45;
            stateTimer++;
            menuIcons[0].paint(px, py, 0);
            if (px < -95)
            {
                menuState = 7;
                stateTimer = 0;
            }
        }
        if (menu.wasPressedIn(0, 0, viewWidth, viewHeight - 30))
            menu.altAction = 5;
        if (menuState == 7 || menu.altAction == 5)
            setMode(5);
    }

    public final void drawBottom()
    {
        bottomBanner.paint(centerX, viewHeight + 15, 33);
        topBanner.paint(centerX, viewHeight - 220, 17);
    }

    /**
     * Placed at (layoutWidth, layoutHeight), using the layout size rather than the screen size.
     */
    public final void drawFooterSprite()
    {
        int w = menu.layoutWidth;
        int h = menu.layoutHeight;
        dialogD.paint(w, h, 40);
    }

    /**
     * A cursorX of 50..450 puts the marker at x = 16..150 and picks marker 0..4; cursorX 350 gives
     * x 116 and marker 3.
     */
    public final void drawStartMarker()
    {
        int y = viewHeight + 2;
        int x = cursorX / 3;
        int idx = cursorX / 100;
        startMarkers[idx].paint(x, y, 33);
    }

    /**
     * Shows swingOffset while aiming and the fixed momentum during spin, hiding the caption then.
     * The fill is clipped to a strip from centerX toward the sign of the value, 6 px per unit plus
     * 4. A value of -10 shows a 64 px strip on the left, and 0 shows a 4 px strip on the left.
     */
    public final void drawAimMeter()
    {
        int half = menu.layoutWidth / 2;
        int row = menu.layoutHeight - 40;
        int off = swingOffset;
        if (state == 20)
            off = momentum;
        else
            aimCaption.paint(half, row - 10, 3);
        aimMeter.paint(half, row, 3);
        int wid = menu.absValue(off * 6) + 4;
        if (off > 0)
            GameMenu.setClipArea(centerX, row - 15, wid, 30);
        else
            GameMenu.setClipArea(centerX - wid, row - 15, wid, 30);
        aimFill.paint(half, row, 3);
        clip();
    }

    /**
     * Like drawAimMeter, but 2 px per unit of swing and with no minimum width.
     */
    public final void drawSpinMeter()
    {
        int half = menu.layoutWidth / 2;
        int row = menu.layoutHeight - 58;
        spinMeter.paint(half, row, 3);
        // Zero swing gives a zero-width clip, so no fill shows; 40 shows 80 px.
        int wid = menu.absValue(swingOffset * 2);
        if (swingOffset > 0)
            GameMenu.setClipArea(centerX, row - 15, wid, 30);
        else
            GameMenu.setClipArea(centerX - wid, row - 15, wid, 30);
        spinFill.paint(half, row, 3);
        clip();
    }

    /**
     * The clip top rises with the swing: at 40 it starts at y - 15, at 140 at y - 115. powerFill
     * is painted at y either way.
     */
    public final void drawPowerMeter()
    {
        int x = viewWidth - 22;
        int y = viewHeight - 28;
        powerMeter.paint(x, y, 33);
        int top = y - (swingOffset - 40);
        // The clip is 30 px wide around the meter and starts 15 px above top.
        GameMenu.setClipArea(x - 15, top - 15, 30, y);
        powerFill.paint(x, y, 33);
        clip();
    }

    public final void resetSlide()
    {
        slideState = 0;
    }

    /**
     * Runs the turn-change slide and returns false when it is done. The arrows start half a screen
     * height out and are stepped toward rest with step 4. A press sets a new target at two thirds
     * of the screen height. Sprites 0 and 1 blink only while at rest, and player 2 uses 2 and 3
     * unless forceAlt is set.
     */
    public final boolean updateSlide()
    {
        if (slideState == 0)
        {
            slideOffset = menu.screenHeight / 2;
            slideTarget = 0;
            slideState = 1;
        }
        if (slideState == 1)
        {
            if (menu.wasPressedIn(0, 0, viewWidth, viewHeight - 30))
                menu.altAction = 5;
            if (menu.altAction == 5)
            {
                slideTarget = menu.screenHeight * 2 / 3;
                slideState = 2;
            }
        }
        // The check runs before the step, so the frame that reaches the target is still drawn and
        // the next call returns false.
        if (slideState == 2 && slideOffset == slideTarget)
            return false;
        slideOffset = menu.stepTowards(slideOffset, slideTarget, 4);
        int frame = frameTicks / 4 % 2;
        if (slideOffset != slideTarget)
            frame = 0;
        if (!forceAlt && currentPlayer == 2)
            frame += 2;
        int cx = menu.screenWidth / 2;
        int cy = menu.screenHeight / 2 - slideOffset;
        centerArrows[frame].paint(cx, cy, 3);
        int lx = menu.screenWidth / 2 - 60 - slideOffset;
        int ly = menu.screenHeight / 2;
        sideArrows[frame].paint(lx, ly, 3);
        int rx = menu.screenWidth / 2 + 60 + slideOffset;
        int ry = menu.screenHeight / 2;
        sideArrows[frame].paint(rx, ry, 3);
        return true;
    }

    /**
     * Draws one player's ten frames in two rows of five, 29 px apart, and totals them. sideOffset
     * is stepped toward 0 from the -screenWidth that setMode(5) gives it, once per call, so two
     * players step it twice per frame. Player 0 comes in from the left and player 1, mirrored,
     * from the right. turnSum is rebuilt here through scoreFrame and copied to that player's score
     * at the end.
     */
    public final void drawPlayerRow(int player)
    {
        sideOffset = menu.stepTowards(sideOffset, 0, 4);
        int sx = sideOffset;
        int sy;
        if (playerCount == 1)
            sy = menu.screenHeight - dialogA.getHeight();
        else
            sy = player * (menu.screenHeight - dialogA.getHeight());
        if (player == 1)
            sx *= -1;
        dialogA.paint(sx, sy, 0);
        if (player == 1)
            dialogB.paint(sx + 60, sy + 8, 0);
        sx += 27;
        sy += 36;
        int count = frameIndexes[player];
        // The player not on turn has not begun frame frameIndexes yet, so that frame is left out.
        if (currentPlayer - 1 != player)
            count--;
        int allOk = 1;
        turnSum = 0;
        for (int frame = 0; frame <= count; frame++)
        {
            // Once one frame's bonus balls are not all rolled, allOk stays 0 and no running total
            // is drawn for that frame or any later one.
            if (!scoreFrame(player, frame))
                allOk = 0;
            // The mark for ball throwIndex in the current frame is hidden on two of every five
            // ticks, so the newest mark blinks.
            if (thrown[player][frame][0] && (throwIndex != 0 || frame < frameIndexes[player] || frameTicks % 5 > 1))
            {
                if (pins[player][frame][0] == 10)
                    menu.drawChar('X', sx - 4 - 1, sy - 14);
                else
                    menu.drawInt(pins[player][frame][0], sx - 4,sy - 14, 0, 0);
            }
            if (thrown[player][frame][1] && (throwIndex != 1 || frame < frameIndexes[player] || frameTicks % 5 > 1))
            {
                // A second-ball ten after a nonzero first ball (a re-racked last frame) is drawn
                // as X. Otherwise a pair totalling ten after a first ball below ten is drawn as '/'.
                if (pins[player][frame][1] == 10 && pins[player][frame][0] != 0)
                    menu.drawChar('X', sx + 7 - 1,sy - 14);
                else
                if (pins[player][frame][0] != 10 && pins[player][frame][0] + pins[player][frame][1] == 10)
                    menu.drawChar('/', sx + 6,sy - 13 - 1);
                else
                   menu.drawInt(pins[player][frame][1], sx + 5,sy - 14, 0, 0);
            }
            // A third ball is only ever rolled in the last frame. Ten after a nonzero second ball
            // is drawn as X. A '/' is drawn only after a first-ball ten whose second ball was
            // below ten and makes ten with the third.
            if (thrown[player][frame][2] && (throwIndex != 2 || frame < frameIndexes[player] || frameTicks % 5 > 1))
            {
                if (pins[player][frame][2] == 10 && pins[player][frame][1] != 0)
                    menu.drawChar('X', sx + 18 - 1,sy - 14);
                else
                if (pins[player][frame][1] != 10 && pins[player][frame][1] + pins[player][frame][2] == 10 && pins[player][frame][0] == 10)
                    menu.drawChar('/', sx + 17,sy - 13 - 1);
                else
                    menu.drawInt(pins[player][frame][2], sx + 16, sy - 14, 0, 0);
            }
            if (allOk == 1)
                menu.drawInt(turnSum, sx + 2, sy, 1, 0);
            sx += 29;
            if (frame == 4)
            {
                sy += 28;
                sx = sideOffset;
                if (player == 1)
                    sx *= -1;
                sx += 27;
            }
        }

        // On ticks where frameTicks % 5 is 4, each call lowers flashCount by one until it reaches
        // 0.
        if (flashCount > 0 && frameTicks % 5 == 4)
            flashCount--;
        if (player == 0)
            scoreP0 = turnSum;
        if (player == 1)
            scoreP1 = turnSum;
    }

    /**
     * Sums the next needed rolled balls after ball in frame, walking forward through later frames
     * and skipping slots not rolled. It returns -1 if fewer than needed are rolled yet. For a ten
     * on ball 0 of frame 3 followed by 3 and 4 in frame 4, balls 1 and 2 of frame 3 are skipped
     * and the result is 7.
     */
    public final int sumNextPins(int player, int frame, int ball, int needed)
    {
        int sum = 0;
        if (++ball > 2)
        {
            ball = 0;
            frame++;
        }
        int b = ball;
        for (int f2 = frame; f2 < 10; f2++)
        {
            // b starts at the requested ball only in the first frame scanned; every later frame
            // starts at ball 0.
            if (b > 2)
                b = 0;
            do
            {
                if (thrown[player][f2][b])
                {
                    sum += pins[player][f2][b];
                    if (--needed == 0)
                        return sum;
                }
            } while (++b < 3);
        }

        return -1;
    }

    /**
     * Adds every rolled ball of one frame to turnSum, plus bonus balls for frames 0..8, and
     * returns false when a bonus cannot be counted yet. The last frame earns no bonus; its extra
     * balls are simply added.
     */
    public final boolean scoreFrame(int player, int frame)
    {
        boolean ok = true;
        for (int ball = 0; ball < 3; ball++)
        {
            if (thrown[player][frame][ball])
            {
                turnSum += pins[player][frame][ball];
                if (frame < 9)
                {
                    // Spare: the second ball completes ten, which earns one bonus ball.
                    if (ball == 1 && pins[player][frame][ball - 1] + pins[player][frame][ball] == 10)
                    {
                        int next;
                        if ((next = sumNextPins(player, frame, ball, 1)) == -1)
                            ok = false;
                        else
                            turnSum += next;
                    }
                    // A first ball of ten in frames 0..8 earns two bonus balls. For example, ten
                    // then 3 and 4 gives 10 + 3 + 4 = 17, and 24 after the next frame.
                    if (ball == 0 && pins[player][frame][ball] == 10)
                    {
                        int next;
                        if ((next = sumNextPins(player, frame, ball, 2)) == -1)
                            ok = false;
                        else
                            turnSum += next;
                    }
                }
            }
        }

        return ok;
    }

    /**
     * Adds one for each entry with a positive fall state, which is each entry knocked over on this
     * ball, since entries down on an earlier ball already carry -1. The count adds to the existing
     * value, so it depends on resetGame having zeroed it.
     */
    public final void recordThrow()
    {
        for (int idx = 0; idx < 10; idx++)
        {
            if (pinStates[idx][0] > 0)
                pins[currentPlayer - 1][frameIndexes[currentPlayer - 1]][throwIndex]++;
        }

        thrown[currentPlayer - 1][frameIndexes[currentPlayer - 1]][throwIndex] = true;
    }

    /**
     * Closes out a ball: fallen entries are marked -1 so the next ball ignores them, then the ball
     * and frame advance. In frames 0..8 the turn passes after the second ball or when every entry
     * is down, going to the next player and wrapping to 1. In the last frame a full clear
     * re-racks. A third ball follows a ten on ball 0 or a ten across balls 0 and 1. The player's
     * frame then becomes 10, and either the next player starts or, after the last player, state 6
     * follows.
     */
    public final void endThrow()
    {
        // allDown stays 1 only if no entry is standing, counting those down on earlier balls.
        int allDown = 1;
        for (int idx = 0; idx < 10; idx++)
        {
            if (pinStates[idx][0] == 0)
                allDown = 0;
            if (pinStates[idx][0] > 0)
                pinStates[idx][0] = -1;
        }

        if (frameIndexes[currentPlayer - 1] == 9)
        {
            if (throwIndex == 0)
            {
                if (allDown == 1)
                    resetPins();
                throwIndex++;
                resetFrame();
                return;
            }
            if (throwIndex == 1)
            {
                // For example, 7 then 2 ends this player's game, while 7 then 3 makes ten and
                // earns a third ball on a fresh rack.
                if (pins[currentPlayer - 1][9][0] != 10 && pins[currentPlayer - 1][9][0] + pins[currentPlayer - 1][9][1] != 10)
                {
                    frameIndexes[currentPlayer - 1] = 10;
                    currentPlayer++;
                    if (currentPlayer > playerCount)
                    {
                        setMode(6);
                        return;
                    } else
                    {
                        resetRound();
                        return;
                    }
                }
                if (allDown == 1)
                    resetPins();
                throwIndex++;
                resetFrame();
                return;
            }
            if (throwIndex == 2)
            {
                frameIndexes[currentPlayer - 1] = 10;
                currentPlayer++;
                if (currentPlayer > playerCount)
                {
                    setMode(6);
                    return;
                } else
                {
                    resetRound();
                    return;
                }
            }
        }
        // In frames 0..8 the second ball always ends the frame, whatever is still standing.
        if (throwIndex == 1)
            allDown = 1;
        if (allDown == 1)
        {
            throwIndex = 0;
            frameIndexes[currentPlayer - 1]++;
            currentPlayer++;
            if (currentPlayer > playerCount)
                currentPlayer = 1;
            resetRound();
        } else
        {
            // Keeps the rack, so the entries marked -1 stay down for the next ball.
            throwIndex++;
            resetFrame();
        }
    }

    /**
     * A replay ends at the 300-sample limit or at the first unused sample past replayStart, then
     * goes to the pause state.
     */
    public final void advanceReplay()
    {
        replayPos++;
        if (replayPos >= 300)
            setMode(40);
        if (replayPos > replayStart && history[0][replayPos] == -1)
            setMode(40);
    }

    /**
     * Counts down the 15 frames that setMode(40) sets, then shows the result panel.
     */
    public final void updateResetTimer()
    {
        if (resetTimer > 0)
        {
            resetTimer--;
            if (resetTimer == 0)
                setMode(41);
        }
    }

    /**
     * Shows the score sheet while phaseTimer is positive and ends the ball on the frame it equals
     * 1. handleInput moves it there: from 3 a press only goes to 2, and from any other value
     * straight to 1.
     */
    public final void updatePhase()
    {
        if (phaseTimer > 0)
        {
            drawBottom();
            drawPlayerRow(0);
            if (playerCount > 1)
                drawPlayerRow(1);
        }
        if (phaseTimer == 1)
        {
            endThrow();
            phaseTimer = 0;
        }
    }

    /**
     * Contact radius of a tilting entry, from 27 at heading 0 or 180 up to 81. The heading is
     * folded to 0..90, the fall state is folded around 90, and their product scales the extra. For
     * example, heading 90 and fall 90 give 8100, so 27 + 27 * 20 / 10 = 81; heading 45 and fall 45
     * give 2025, so 27 + 13 = 40.
     */
    public final int pinRadius(int idx)
    {
        int result = 0;
        int angle;
        if ((angle = pinStates[idx][6]) > 180)
            angle = 360 - angle;
        if (angle > 90)
            angle = 180 - angle;
        int extent;
        if (pinStates[idx][0] > 90)
            extent = angle * (180 - pinStates[idx][0]);
        else
            extent = angle * pinStates[idx][0];
        return 27 + 27 * (2 * extent * 10 / 8100) / 10;
    }

    /**
     * Bubble sorts the ten entries of one trail column by depth, moving all four rows together, so
     * the lowest depth ends at index 0. Nine passes over nine pairs always finish ten rows.
     */
    public final void sortTrail(int column)
    {
        int[] tmp = new int[4];
        for (int pass = 1; pass < 10; pass++)
        {
            for (int idx = 0; idx < 9; idx++)
            {
                if (trail[idx][1][column] > trail[idx + 1][1][column])
                {
                    tmp[0] = trail[idx][0][column];
                    tmp[1] = trail[idx][1][column];
                    tmp[2] = trail[idx][2][column];
                    tmp[3] = trail[idx][3][column];
                    trail[idx][0][column] = trail[idx + 1][0][column];
                    trail[idx][1][column] = trail[idx + 1][1][column];
                    trail[idx][2][column] = trail[idx + 1][2][column];
                    trail[idx][3][column] = trail[idx + 1][3][column];
                    trail[idx + 1][0][column] = tmp[0];
                    trail[idx + 1][1][column] = tmp[1];
                    trail[idx + 1][2][column] = tmp[2];
                    trail[idx + 1][3][column] = tmp[3];
                }
            }

        }

    }

    /**
     * Computes a whole ball in one call over 6000 ticks, then switches to replay. cursorY rises by
     * one each tick as the ball's depth, while cursorX drifts sideways by the rules below. Samples
     * go into history at a speed-based interval, and from tick 4000 the entry states also go into
     * trail. Entries are only updated once cursorY reaches 4000. Standing ones can be hit by the
     * ball or by a tilting entry, and tilting ones drift, turn and keep falling.
     */
    public final void simulate()
    {
        int anyActive = 0;
        for (int tickIdx = 0; tickIdx < 6000; tickIdx++)
        {
            // Tick 3999 is the first tick on which cursorY reaches 4000, so every entry update
            // uses the halved speed.
            if (tickIdx == 3999)
                speed /= 2;
            // The sampling period grows with speed. At speed 200 it is 50 + 40 = 90 ticks, about
            // 67 samples. At speed 2 it is every 50 ticks, 120 samples, well inside history's 300
            // slots.
            if (tickIdx % (baseInterval + speed / 5) == 0)
            {
                int slot;
                if ((slot = historyCount) < 300)
                {
                    historyCount++;
                    history[0][slot] = cursorX;
                    history[1][slot] = cursorY;
                    history[2][slot] = speed;
                }
                // replayStart is the first sample at or after tick 4000, which relies on
                // resetFrame having set it to 0. Each later sample fills the next trail column.
                if (tickIdx >= 4000)
                {
                    if (replayStart == 0)
                        replayStart = slot;
                    int col;
                    if ((col = slot - replayStart) < 150)
                    {
                        for (int idx = 0; idx < 10; idx++)
                        {
                            trail[idx][0][col] = pinStates[idx][1];
                            trail[idx][1][col] = pinStates[idx][2];
                            trail[idx][2][col] = pinStates[idx][6];
                            trail[idx][3][col] = pinStates[idx][0];
                        }
                    }
                    // Keeps each column in depth order for the layered drawing in updatePlay.
                    sortTrail(col);
                }
            }
            cursorY++;
            // The ball drifts only while inside 0..500. Leaving that range pins cursorX at 540 or
            // -40 and stops the drift, and update reads those values to show the gutter panel.
            if (cursorX < 500 && cursorX > 0)
            {
                // After tick 1750 the hook direction from the spin phase is added to the divisor
                // every 65 ticks.
                if (tickIdx > 1750 && tickIdx % 65 == 0)
                    anyActive += dir;
                int step;
                // step is how many ticks pass per unit of drift, and its sign gives the direction.
                // With speed 100 and a divisor of 50, 200 / 50 = 4 becomes 8, so cursorX moves one
                // unit every 8 ticks. Any magnitude over 28 becomes 40, and a zero divisor means
                // no drift.
                if (momentum + anyActive != 0)
                    step = speed * 2 / (momentum + anyActive);
                else
                    step = 0;
                if (step > 0)
                    step += 4;
                if (step > 28)
                    step = 40;
                if (step < 0)
                    step -= 4;
                if (step < -28)
                    step = -40;
                if (step != 0 && tickIdx % step == 0)
                {
                    if (step > 0)
                        cursorX++;
                    if (step < 0)
                        cursorX--;
                    if (cursorX >= 500)
                        cursorX = 540;
                    if (cursorX <= 0)
                        cursorX = -40;
                }
            }
            if (cursorY < 4000)
                continue;
            // The pinStates columns as used here are: 0 fall state, 1 x, 2 depth, 3 lateral push, 4
            // forward speed, 5 carried remainder, 6 heading in degrees, 7 tilt rate and 8 spin. In
            // the fall state, 0 is standing, 1..90 is tilting, and -1 means down on an earlier
            // throw and ignored.
            for (int idx = 0; idx < 10; idx++)
            {
                if (pinStates[idx][0] > 0)
                {
                    // Forward motion is pinStates[idx][4] / speed units per tick with the
                    // remainder carried over. Forward 70 at speed 50 moves one unit per tick and
                    // gains 20 of remainder, averaging 1.4 units per tick.
                    if (pinStates[idx][5] > speed)
                    {
                        pinStates[idx][2]++;
                        pinStates[idx][5] -= speed;
                    }
                    pinStates[idx][2] += pinStates[idx][4] / speed;
                    pinStates[idx][5] += pinStates[idx][4] % speed;
                    int rate;
                    // Sideways motion is one unit at most every third tick, and only on ticks that
                    // are multiples of rate, which shrinks as push grows; x stays within 0..500.
                    if (pinStates[idx][3] != 0 && (rate = pinStates[idx][4] * 2 / pinStates[idx][3]) != 0 && tickIdx % 3 == 0 && tickIdx % rate == 0)
                    {
                        if (rate > 0)
                            pinStates[idx][1]++;
                        if (rate < 0)
                            pinStates[idx][1]--;
                        if (pinStates[idx][1] > 500)
                            pinStates[idx][1] = 500;
                        if (pinStates[idx][1] < 0)
                            pinStates[idx][1] = 0;
                    }
                    // Every 30 ticks the heading turns by spin and wraps to 0..359, and spin
                    // decays by one toward 0 within -45..45.
                    if (tickIdx % 30 == 0)
                    {
                        pinStates[idx][6] += pinStates[idx][8];
                        if (pinStates[idx][6] < 0)
                            pinStates[idx][6] += 360;
                        if (pinStates[idx][6] >= 360)
                            pinStates[idx][6] -= 360;
                        if (pinStates[idx][8] > 0)
                            pinStates[idx][8]--;
                        if (pinStates[idx][8] < 0)
                            pinStates[idx][8]++;
                        if (pinStates[idx][8] > 45)
                            pinStates[idx][8] = 45;
                        if (pinStates[idx][8] < -45)
                            pinStates[idx][8] = -45;
                    }
                    // Every 50 ticks the fall state grows by the tilt rate over 20, or over 40
                    // when the rate is negative, and the rate grows each tick while below 90. The
                    // clamps keep a tilting entry in 1..90, so it never returns to standing.
                    if (tickIdx % 50 == 0)
                    {
                        if (pinStates[idx][7] < 0)
                            pinStates[idx][0] += pinStates[idx][7] / 40;
                        else
                            pinStates[idx][0] += pinStates[idx][7] / 20;
                    }
                    if (pinStates[idx][0] < 90)
                        pinStates[idx][7]++;
                    if (pinStates[idx][0] > 90)
                        pinStates[idx][0] = 90;
                    if (pinStates[idx][0] <= 0)
                        pinStates[idx][0] = 1;
                    int dx = pinStates[idx][1] - cursorX;
                    int dy = pinStates[idx][2] - cursorY;
                    // The ball touching a moving entry pushes it sideways by their x gap, sets its
                    // forward speed to speed - 20 and resets its spin.
                    if (dx * dx + dy * dy < 0x1729)
                    {
                        pinStates[idx][3] += pinStates[idx][1] - cursorX;
                        pinStates[idx][4] = speed - 20;
                        pinStates[idx][8] = speed / 10 + (pinStates[idx][1] - cursorX) / 10;
                    }
                    for(int other = 0; other < 10; other++)
                    {
                        if (idx == other || pinStates[other][0] <= 0)
                            continue;
                        int ddx = pinStates[idx][1] - pinStates[other][1];
                        int ddy = pinStates[idx][2] - pinStates[other][2];
                        // Entry-to-entry contact uses pinRadius, which widens as entries tilt.
                        // idx takes the other's speed, and the other loses 5 but never drops below
                        // 5.
                        if (ddx * ddx + ddy * ddy < (pinRadius(idx) + pinRadius(other)) * (pinRadius(idx) + pinRadius(other)))
                        {
                            pinStates[idx][2] += 5;
                            pinStates[idx][3] += -(pinStates[other][1] - pinStates[idx][1]);
                            pinStates[idx][4] = pinStates[other][4];
                            pinStates[idx][8] = pinStates[other][4] / 10 + (pinStates[idx][1] - pinStates[other][1]) / 10;
                            pinStates[other][2] -= 5;
                            pinStates[other][4] -= 5;
                            if (pinStates[other][4] < 5)
                                pinStates[other][4] = 5;
                        }
                    }

                }
                if (pinStates[idx][0] == 0)
                {
                    int dx = pinStates[idx][1] - cursorX;
                    int dy = pinStates[idx][2] - cursorY;
                    // A standing entry hit by the ball starts falling, and its heading grows with
                    // the x gap. A gap of 20 gives 90 * 40 / 77 = 46. That becomes 180 - 46 = 134
                    // when the ball's depth is lower, then 360 - 134 = 226 when the ball's x is
                    // smaller.
                    if (dx * dx + dy * dy < 0x1729)
                    {
                        pinStates[idx][0] = 1;
                        pinStates[idx][2] += 5;
                        pinStates[idx][3] += pinStates[idx][1] - cursorX;
                        pinStates[idx][4] = speed / 2;
                        int turn;
                        if ((turn = (pinStates[idx][1] - cursorX) * 2) < 0)
                            turn *= -1;
                        int angle = 90 * turn / 77;
                        if (cursorY < pinStates[idx][2])
                            angle = 180 - angle;
                        if (cursorX < pinStates[idx][1])
                            angle = 360 - angle;
                        pinStates[idx][6] = angle;
                        pinStates[idx][7] = speed / 10;
                    }
                    for(int other = 0; other < 10; other++)
                    {
                        if (idx == other || pinStates[other][0] <= 0)
                            continue;
                        int ddx = pinStates[idx][1] - pinStates[other][1];
                        int ddy = pinStates[idx][2] - pinStates[other][2];
                        // A standing entry is hit by a tilting one within 27 plus that entry's
                        // radius, and takes its heading the same way with 81 in place of 77.
                        if (ddx * ddx + ddy * ddy < (27 + pinRadius(other)) * (27 + pinRadius(other)))
                        {
                            pinStates[idx][0] = 1;
                            pinStates[idx][2] += 5;
                            pinStates[idx][3] += -(pinStates[other][1] - pinStates[idx][1]);
                            pinStates[idx][4] = pinStates[other][4];
                            int turn2;
                            if ((turn2 = (pinStates[idx][1] - pinStates[other][1]) * 2) < 0)
                                turn2 *= -1;
                            int angle2 = 90 * turn2 / 81;
                            if (pinStates[other][2] < pinStates[idx][2])
                                angle2 = 180 - angle2;
                            if (pinStates[other][1] < pinStates[idx][1])
                                angle2 = 360 - angle2;
                            pinStates[idx][6] = angle2;
                            pinStates[idx][7] = pinStates[other][4] / 10;
                            pinStates[other][4] -= 5;
                            if (pinStates[other][4] < 5)
                                pinStates[other][4] = 5;
                        }
                    }
                }
            }
        }
        // update's state 4 branch then runs in the same frame.
        setMode(4);
    }

    /**
     * In state 5 a key or tap advances phaseTimer toward endThrow; in state 6 it returns control
     * to the screen controller's state 0.
     */
    public final void handleInput()
    {
        if (menu.wasPressedIn(0, 0, viewWidth, viewHeight - 30))
            menu.altAction = 5;
        if (menu.lastKeyCode != 0 || menu.altAction != 0)
        {
            if (state == 5)
            {
                if (phaseTimer == 3)
                    phaseTimer = 2;
                else
                    phaseTimer = 1;
            }
            if (state == 6)
            {
                screen.setStateFrom(0, true);
                screen.active = true;
            }
        }
    }

    /**
     * Locks in the current meter value. State 1 fixes momentum from the aim swing, and state 20
     * sets the hook direction when the swing reached 20 either way. State 2 sets speed from the
     * power swing before starting the simulation.
     */
    public final void handleSelect()
    {
        switch (state)
        {
            case 1 :
                momentum = swingOffset;
                swingOffset = 0;
                swingForward = true;
                setMode(20);
                return;

            case 2 :
                // A swing of 100 gives speed 200.
                speed = swingOffset * 2;
                // A press while the swing is at 0 throws at the least speed, as the pins' motion
                // is divided by speed.
                if (speed == 0)
                    speed = 2;
                // The start position shifts momentum: cursorX 450 subtracts 10 and cursorX 50 adds
                // 10.
                momentum -= (cursorX - 250) / 20;
                setMode(3);
                reachedEnd = false;
                menu.playSound(0, 0, true);
                break;

            case 20 :
                // A swing inside -19..19 leaves dir at the 0 that resetFrame gave it.
                if (swingOffset <= -20)
                    dir = -1;
                if (swingOffset >= 20)
                    dir = 1;
                setMode(2);
                return;

            default:
                break;
        }
    }

    /**
     * Presses only matter when altAction is 5, set by a key elsewhere or by a tap above the bottom
     * 30 px.
     */
    public final void handleAction()
    {
        if (menu.wasPressedIn(0, 0, viewWidth, viewHeight - 30))
            menu.altAction = 5;
        switch (menu.altAction)
        {
            case 5 :
                handleSelect();
                break;
        }
    }

    /**
     * Moves 3 per frame and turns once past 20 either way, so the value can reach 21 or -21 before
     * it reverses.
     */
    public final void swingLinear()
    {
        if (swingForward)
            swingOffset += 3;
        else
            swingOffset -= 3;
        if (swingOffset <= -20)
            swingForward = true;
        if (swingOffset >= 20)
            swingForward = false;
    }

    public final void swingEase()
    {
        // The step grows with distance from 0, so the meter speeds up toward its ends: at 30 it
        // moves by 7.
        int step = menu.absValue(swingOffset) / 5 + 1;
        if (swingForward)
            swingOffset += step;
        else
            swingOffset -= step;
        if (swingOffset <= -40)
            swingForward = true;
        if (swingOffset >= 40)
            swingForward = false;
    }

    public final void swingWide()
    {
        if (swingForward)
            swingOffset += 8;
        else
            swingOffset -= 8;
        // Moves 8 per frame and turns at or below 40 and at or above 140, so a value starting
        // below 40 climbs into that range first.
        if (swingOffset <= 40)
            swingForward = true;
        if (swingOffset >= 140)
            swingForward = false;
    }

    /**
     * Runs one frame of the current state. The tests are separate ifs in order, so a state set by
     * one branch also runs its own branch in the same frame. simulate's state 4 replays at once,
     * 40 can pass to 41, and a panel that calls setMode(5) draws the score sheet straight after.
     */
    public final void update()
    {
        if (state == 1 || state == 20 || state == 2)
        {
           updatePlay();
            // In a two-player game the turn slide runs first, and aiming input is ignored until it
            // returns false.
            if (pauseFrames > 0 && playerCount > 1)
            {
                if (!updateSlide())
                {
                    pauseFrames = 0;
                    resetSlide();
                }
            } else
            {
                if (state == 1)
                {
                    swingLinear();
                    drawAimMeter();
                    drawStartMarker();
                }
                if (state == 20)
                {
                    swingEase();
                    drawAimMeter();
                    drawSpinMeter();
                    drawStartMarker();
                }
                if (state == 2)
                {
                    swingWide();
                    drawPowerMeter();
                    drawStartMarker();
                }
                handleAction();
            }
        }
        if (state == 3)
            simulate();
        if (state == 4)
        {
            advanceReplay();
            if (replayPos < 300 && history[0][replayPos] != -1)
                updatePlay();
            // Fires on the first replay frame past replayStart. The simulation is already done, so
            // the count of falling entries is the ball's final result: one sound for one or two,
            // another for three or more.
            if (replayPos > replayStart && !reachedEnd)
            {
                reachedEnd = true;
                int active = 0;
                for (int idx = 0; idx < 10; idx++)
                {
                    if (pinStates[idx][0] > 0)
                        active++;
                }

                if (active > 0 && active < 3)
                    menu.playSound(1, 0, true);
                if (active >= 3)
                    menu.playSound(2, 0, true);
            }
        }
        if (state == 40)
            updateResetTimer();
        if (state == 41)
        {
            int done = 0;
            updatePlay();
            int resolved = 0;
            // resolved counts entries down on this ball or an earlier one.
            for (int idx = 0; idx < 10; idx++)
            {
                if (pinStates[idx][0] > 0 || pinStates[idx][0] == -1)
                    resolved++;
            }

            if (resolved == 10)
            {
                if (throwIndex == 0)
                    updateAllDownPanel(0);
                // Pair 1 covers ten made across two balls: the second ball after a first below
                // ten, or the third after a ten and then a second ball below ten. Pair 0 covers
                // the rest.
                if (throwIndex == 1)
                {
                    if (pins[currentPlayer - 1][frameIndexes[currentPlayer - 1]][0] != 10)
                        updateAllDownPanel(1);
                    else
                        updateAllDownPanel(0);
                }
                if (throwIndex == 2)
                {
                    if (pins[currentPlayer - 1][frameIndexes[currentPlayer - 1]][0] == 10 && pins[currentPlayer - 1][frameIndexes[currentPlayer - 1]][1] != 10)
                        updateAllDownPanel(1);
                    else
                        updateAllDownPanel(0);
                }
                done = 1;
            }
            // With spawnTable's layout, this needs entries 0, 1, 2, 4, 7 and 8 down on this ball.
            // At least one of 3 and 6 on the left and one of 5 and 9 on the right must still
            // stand.
            if (resolved < 9 && done == 0 && pinStates[0][0] > 0 && pinStates[1][0] > 0 && pinStates[2][0] > 0 && pinStates[4][0] > 0 && pinStates[7][0] > 0 && pinStates[8][0] > 0 && (pinStates[3][0] == 0 || pinStates[6][0] == 0) && (pinStates[5][0] == 0 || pinStates[9][0] == 0))
            {
                updateSplitPanel();
                done = 1;
            }
            // Sample 10 after replayStart holds 540 or -40 only when simulate pinned the ball
            // outside the lane.
            if (done == 0 && (history[0][replayStart + 10] == 540 || history[0][replayStart + 10] == -40))
            {
                updateGutterPanel();
                done = 1;
            }
            if (resolved == 9 && done == 0)
            {
                updateNinePanel();
                done = 1;
            }
            // With no panel to show, the score sheet comes straight away.
            if (done == 0)
            {
                setMode(5);
            } else
            {
                if (menu.wasPressedIn(0, 0, viewWidth, viewHeight - 30))
                    menu.altAction = 5;
                // This runs after the panel's own setMode(5), so a press during a panel leaves
                // phaseTimer at 3, and on the score sheet the next press only moves it to 2.
                if (menu.lastKeyCode != 0 || menu.altAction != 0)
                    phaseTimer = 3;
            }
        }
        if (state == 5)
        {
            updatePhase();
            handleInput();
        }
        if (state == 6)
        {
            drawScores();
            handleInput();
        }
        // Drawn last every frame, over everything else.
        drawFooterSprite();
    }

    /**
     * Sizes update before drawing, and tickFrame sets the layout clip before update draws. The
     * bottom-right 30 x 20 px corner lies inside the bottom 30 px that game taps ignore, so a tap
     * there never also counts as a game press.
     */
    public final void runFrame()
    {
        updateCenter();
        menu.setGlyphClip(0, 0, menu.screenWidth, menu.screenHeight);
        tickFrame();
        update();
        if (menu.wasPressedIn(menu.screenWidth - 30, menu.screenHeight - 20, 30, 20))
            menu.altAction = 6;
        menu.checkPauseMenu();
    }
}
