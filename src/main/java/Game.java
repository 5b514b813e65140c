/*
 * Runs a ten-pin bowling game. stepLoading builds the sprites over repeated calls, and then
 * runFrame draws each frame by dispatching on mode: three meter presses (1, 20, 2), a one-shot
 * physics run (3), a replay (4), a short delay (40), a result animation (41), the scoreboard (5)
 * and the final results (6). simulatePhysics plays the entire roll up front and stores ball and
 * pin positions in historyData and trajectoryData. updatePlayfield later redraws those records row
 * by row through layoutPosition's depth projection. recordRoll, advanceTurn, isFrameComplete and
 * findNextPinCount share pinCounts and pinRecorded to keep frames and scores, while ballStates
 * holds each pin's live state.
 */
import java.util.Random;

public final class Game {

    /**
     * Display that all drawing, sound and input go through; the constructor creates it with this
     * instance.
     */
    public GameDisplay canvas;

    public MainClass midlet;

    /**
     * Loading step for stepLoading. Because it is static, it survives across Game instances, so a
     * new instance resumes at the stored step rather than at 0.
     */
    public static int stage;

    public byte frameCount;

    /**
     * Cycles 0..1 once per tick; unlike its siblings it is static.
     */
    public static byte phaseA;

    /**
     * phaseB to phaseF count 0..2, 0..3, 0..4, 0..5 and 0..9 respectively, each moving one step
     * per tick.
     */
    public byte phaseB;

    public byte phaseC;

    public byte phaseD;

    public byte phaseE;

    public byte phaseF;

    /**
     * Counts every tick; the blink, spin and wobble animations derive their frames from it with /
     * and %.
     */
    public int frameTick;

    public static boolean inputPending;

    public SpriteLoader loader;

    /**
     * Milliseconds since the previous tick, clamped to 0..100 in tick.
     */
    public int frameDelta = 0;

    public long lastFrameTime;

    /**
     * Running sum of frameDelta that drops back to 0 once it passes 1000.
     */
    public int elapsedMs;

    public static byte[] scratchBuffer;

    public static SpriteLoader sharedLoader;

    public ActivationScreen scene;

    /**
     * Allocated in loading step 7 when the display preallocates. While it is null, tick reloads
     * the scene's resources and allocates it.
     */
    public Sprite[] spriteList;

    /**
     * Indices 0..11 hold the ball frames that drawSlot picks (spin cycle plus depth band) for the
     * first player's look; index 12 is drawn beneath the ball's lower halves.
     */
    public Sprite[] cardSprites = new Sprite[16];

    /**
     * Same 12 ball frames in the other player's look; index 12 is never filled here.
     */
    public Sprite[] cardBacks = new Sprite[16];

    public Sprite bannerSprite;

    public Sprite normalBackdrop;

    public Sprite altBackdrop;

    public Sprite labelSprite;

    public Sprite bottomLabel;

    public Sprite markerSprite;

    public Sprite topLabel;

    public Sprite sideLabel;

    public Sprite boardTop;

    public Sprite boardBottom;

    public Sprite headerSprite;

    public Sprite playerMarker;

    public Sprite counterSprite;

    public Sprite counterHighlight;

    /**
     * 33 pin frames used in the close-up layout for the first player's look: index 0 for standing
     * pins, then four groups of eight headings ordered by fall amount (see drawCard).
     */
    public Sprite[] largeCardSprites;

    /**
     * Same 33-frame layout for the other player's look.
     */
    public Sprite[] smallCardSprites;

    public Sprite resultSprite;

    public Sprite cursorSprite;

    public Sprite[] digitSprites;

    public Sprite[] buttonSprites;

    public Sprite[] arrowSprites;

    /**
     * Slots filled by loadLevelSprites for whichever result animation runs; each animation reads
     * the slots with its own fixed meaning.
     */
    public Sprite[] menuSprites = new Sprite[10];

    public int screenWidth;

    public int screenHeight;

    public int centerX;

    public int centerY;

    /**
     * Current phase for updateScene: 1, 20 and 2 take the three meter presses, 3 runs
     * simulatePhysics, 4 replays, 40 waits, 41 shows a result animation, 5 shows the scoreboard
     * and 6 shows the final results.
     */
    public int mode;

    /**
     * Oscillating meter value for the current press; its range depends on which oscillate method
     * the mode uses.
     */
    public int swingOffset;

    public boolean swingForward;

    /**
     * In single-player games this selects the first player's sprite set in place of the
     * currentPlayer == 1 test.
     */
    public boolean altPlayer;

    /**
     * Forces the first player's sprite set whatever the player.
     */
    public boolean lockedMode;

    /**
     * Replay position in historyData; advanceHistory moves it forward and updatePlayfield reads it
     * (and holds it during transitions).
     */
    public int rowIndex;

    /**
     * A non-zero value makes updateScene run the updateLoadingBar handover instead of the meter in
     * multi-player games.
     */
    public int introTimer;

    /**
     * Scoreboard press state: 70 on entering mode 5, 3 when a press skipped the result animation,
     * 2 after that press is absorbed, and 1 makes updateCountdown call advanceTurn.
     */
    public int pendingAction;

    /**
     * Number of players; the per-player arrays are sized for two.
     */
    public int playerCount = 1;

    /**
     * 1-based, so arrays are indexed with currentPlayer - 1. It exceeds playerCount only after the
     * last player's tenth frame.
     */
    public int currentPlayer;

    /**
     * Per-player 0-based frame in progress; set to 10 once that player's tenth frame ends.
     */
    public int[] frameNumbers = new int[2];

    /**
     * Roll within the current frame, 0..2; 2 is reached only in the tenth frame.
     */
    public int rollInFrame;

    /**
     * Pins knocked per player, frame and roll.
     */
    public int[][][] pinCounts = new int[2][10][3];

    /**
     * Marks which roll slots were thrown. Unthrown slots, such as the rest of a frame after a
     * strike, are skipped by the scoring methods.
     */
    public boolean[][][] pinRecorded = new boolean[2][10][3];

    public Sprite topBarSprite;

    public Sprite bottomBarSprite;

    /**
     * Screen position written by layoutPosition and read right after by drawCard and drawSlot.
     */
    public int cardX;

    public int cardY;

    /**
     * Perspective factor for layoutPosition, set on every call: 200 in the normal view, 600 in the
     * close-up.
     */
    public int speed = 200;

    /**
     * Close-up view, switched on by updatePlayfield's transition once the replayed ball passes
     * depth 4000. It changes the projection, the sprites used and the letterboxing.
     */
    public boolean largeLayout = false;

    public int animFrame;

    /**
     * State of updatePlayfield's transition: 0 normal, 1 bars closing, 2 bars opening, 3 close-up
     * steady.
     */
    public int animState;

    /**
     * Totals written by drawPlayerRow and compared in drawResults.
     */
    public int scoreP1;

    public int scoreP2;

    public int animX;

    /**
     * Step of whichever result animation is running. resetLevelState sets it back to 0, so the
     * next animation reloads its sprites.
     */
    public int menuState;

    public int menuTimer;

    /**
     * Which player look updateMenuCard chose in its first step.
     */
    public boolean cardFaceUp;

    /**
     * Step of updateLoadingBar: 0 initialise, 1 wait for a press, 2 move out.
     */
    public int waitPhase;

    /**
     * Distance the handover pieces sit from their meeting point.
     */
    public int waitX;

    public int waitTarget;

    /**
     * Horizontal slide-in offset of the scoreboard rows. setPhase(5) starts it at -gameWidth and
     * drawPlayerRow moves it toward 0.
     */
    public int ballOffset;

    public int bonusTimer;

    /**
     * Running total that isFrameComplete accumulates while drawPlayerRow walks the frames; it must
     * be zeroed before each walk.
     */
    public int frameScore;

    /**
     * Frames that mode 40 waits before entering mode 41.
     */
    public int spawnDelay;

    /**
     * Ball's lateral lane position, 0..500 with 250 central. During simulation it is set to 540 or
     * -40 once it leaves the lane.
     */
    public int ballTargetX;

    /**
     * Ball depth in the simulation. It grows by one every tick, so depth equals the ticks elapsed
     * since the throw.
     */
    public int timeCounter;

    /**
     * Throw strength, twice the power press. It divides pin motion and lengthens the record
     * interval, and it is halved at tick 3999.
     */
    public int speedLevel;

    /**
     * Value of the first press, later offset by the start position; it is the divisor in the
     * ball's lateral drift.
     */
    public int savedSpeed;

    /**
     * -1, 0 or +1 from the second press; added to the drift divisor every 65 ticks after tick
     * 1750.
     */
    public int speedStep;

    /**
     * Index of the first historyData record at or after tick 4000; trajectoryData record 0 lines
     * up with it.
     */
    public int firstRow;

    /**
     * Next free historyData slot during simulation.
     */
    public int recordCount;

    /**
     * Base number of ticks between records; simulatePhysics adds speedLevel / 5 to it.
     */
    public int recordInterval = 50;

    /**
     * Per record: [0] ball x, [1] ball depth, [2] speedLevel. -1 marks unused slots, which
     * advanceHistory treats as the end of the replay.
     */
    public int historyData[][] = new int[3][300];

    /**
     * Per pin slot, field and record counted from firstRow: [0] x, [1] depth, [2] heading, [3]
     * fall state. Each record is sorted by depth, so slot 0 is the nearest pin.
     */
    public int trajectoryData[][][] = new int[10][4][150];

    /**
     * Starting (x, depth) of the ten pins in rows of 1, 2, 3 and 4, spaced 110 across and 150 deep
     * around x 250; index 0 is nearest.
     */
    public static final int[][] spawnTable = {
        {
            250, 4250
        },
        {
            195, 4400
        },
        {
            305, 4400
        },
        {
            140, 4550
        },
        {
            250, 4550
        },
        {
            360, 4550
        },
        {
            85, 4700
        },
        {
            195, 4700
        },
        {
            305, 4700
        },
        {
            415, 4700
        }
    };

    /**
     * Live state per pin: [0] fall (0 standing, 1..90 falling, -1 cleared), [1] x, [2] depth, [3]
     * lateral push, [4] forward speed, [5] depth remainder, [6] heading 0..359, [7] fall rate, [8]
     * heading change per 30 ticks.
     */
    public int ballStates[][] = new int[10][9];

    /**
     * Makes mode 4 play its hit sound only once per roll; the power press clears it.
     */
    public boolean scoreLogged;

    /**
     * Builds the display bound to this game, then initialises and starts it.
     */
    public Game() {
        canvas = new GameDisplay(this);
        canvas.init();
        canvas.start();
    }

    /**
     * Does one loading step per call and returns true only at step 9, once the ActivationScreen
     * exists. The steps must run in order: one SpriteLoader stays open over steps 1..3 and hands
     * out sprites sequentially, so moving a read would shift every later sprite. Each step that
     * ends in break also grows the progress bar and advances stage.
     */
    public final boolean stepLoading() {
        switch (stage) {
            case 0:
            {
                // The screen size and center must be known before the first draw below.
                updateScreenSize();
                topBarSprite = new Sprite("/h2");
                bottomBarSprite = new Sprite("/g2");
                topBarSprite.draw(centerX, 0, 17);
                bottomBarSprite.draw(centerX, screenHeight, 33);
                // Drops any earlier shared loader before collecting garbage, so its memory can be
                // reclaimed before the new one loads.
                sharedLoader = null;
                System.gc();
                sharedLoader = new SpriteLoader(canvas);
                sharedLoader.loadFile("/a");
                sharedLoader.preload();
                loader = new SpriteLoader(canvas);
                loader.loadFile("/c");
                // The font is built from this loader, and the reference is dropped right after.
                canvas.initFont(null, loader, 0);
                loader = null;
                canvas.titleSprite = new Sprite("/d");
                break;
            }

            case 1:
                topBarSprite.draw(centerX, 0, 17);
                bottomBarSprite.draw(centerX, screenHeight, 33);
                // The bars are drawn one last time and then released, freeing memory before the
                // large pack loads.
                bottomBarSprite = null;
                topBarSprite = null;
                System.gc();
                loader = new SpriteLoader(canvas);
                // The pack is read in order: 12 ball frames and 12 alternate ball frames here,
                // then 4 sprites in step 2 and 8 in step 3.
                loader.loadPack("/f", true);
                for (int i = 0; i < 12; i++) {
                    cardSprites[i] = loader.next();
                }

                // Slot 12 comes from its own file, not from the pack.
                cardSprites[12] = new Sprite("/i3");
                for (int i = 0; i < 12; i++) {
                    cardBacks[i] = loader.next();
                }

                break;

            case 2:
                // Continues the pack opened in step 1; these reads depend on step 1 having taken
                // exactly 24 sprites.
                counterSprite = loader.next();
                counterHighlight = loader.next();
                resultSprite = loader.next();
                cursorSprite = loader.next();
                break;

            case 3:
                buttonSprites = new Sprite[4];
                for (int i = 0; i < 4; i++) {
                    buttonSprites[i] = loader.next();
                }

                arrowSprites = new Sprite[4];
                for (int i = 0; i < 4; i++) {
                    arrowSprites[i] = loader.next();
                }

                // The pack is fully read, so the loader is released.
                loader = null;
                System.gc();
                normalBackdrop = new Sprite("/g3");
                altBackdrop = new Sprite("/c4");
                break;

            case 4:
                labelSprite = new Sprite("/t3");
                bottomLabel = new Sprite("/s3");
                topLabel = new Sprite("/q3");
                sideLabel = new Sprite("/p3");
                boardTop = new Sprite("/k3");
                boardBottom = new Sprite("/j3");
                markerSprite = new Sprite("/r3");
                digitSprites = new Sprite[5];
                digitSprites[0] = new Sprite("/o3");
                digitSprites[1] = new Sprite("/n3");
                digitSprites[2] = new Sprite("/m3");
                digitSprites[3] = new Sprite("/l3");
                digitSprites[4] = new Sprite("/a4");
                break;

            case 5:
                largeCardSprites = new Sprite[33];
                loader = new SpriteLoader(canvas);
                loader.loadPack("/g", false);
                for (int i = 0; i < 33; i++) {
                    largeCardSprites[i] = loader.next();
                }

                loader = null;
                System.gc();
                // Replaces pack entry 0 with a separately loaded frame, which drawCard uses for
                // standing pins.
                largeCardSprites[0] = new Sprite("/h3");
                break;

            case 6:
                smallCardSprites = new Sprite[33];
                loader = new SpriteLoader(canvas);
                loader.loadPack("/h", false);
                for (int i = 0; i < 33; i++) {
                    smallCardSprites[i] = loader.next();
                }

                loader = null;
                System.gc();
                smallCardSprites[0] = new Sprite("/b4");
                break;

            case 7:
                bannerSprite = new Sprite("/t2");
                playerMarker = new Sprite("/f3");
                // Without preallocation, tick allocates spriteList later and reloads the scene's
                // resources.
                if (canvas.preallocate) {
                    allocateSprites();
                }
                break;

            case 8:
                canvas.loadSound("/f4");
                // The second sound path is stored on the display rather than loaded now.
                canvas.nextSoundPath = "/g4";
                break;

            case 9:
                // The last step returns before the progress bar code, so stage stays at 9.
                scene = new ActivationScreen(this);
                scene.active = true;
                return true;

            default:
                break;
        }
        // progress bar grows with each loading stage
        int colFull = (113 * stage) / 8;
        // The bar width reaches 113 at stage 8; for example, stage 4 gives 113 * 4 / 8 = 56
        // pixels.
        GameDisplay.setColor(6564374);
        GameDisplay.fillRect(centerX - 8, screenHeight - 14, colFull, 6);
        // The next call runs the next step.
        stage++;
        return false;
    }

    /**
     * Fills menuSprites for one result animation from one of three packs, skipping entries so each
     * level reads its own subset. Levels 0..3 use the first pack: even or odd picks the
     * three-sprite set (entries 2..4 or 5..7), and levels 2..3 take entry 1 instead of entry 0 for
     * slot 3. Levels 4..5 share entries 0..4 and then take 5..9 or 10..14. In levels 6..9, even
     * levels take entry 0 for slot 0 and odd ones entry 1; 6..7 then fill slots 1..4 from entries
     * 2..5, while 8..9 fill slots 1..5 from entries 6..10.
     */
    public final void loadLevelSprites(int level) {
        // Slots left from the previous animation are cleared so sprites never mix across levels.
        for (int i = 0; i < 10; i++) {
            menuSprites[i] = null;
        }

        if (level >= 0 && level <= 3) {
            loader = new SpriteLoader(canvas);
            loader.loadPack("/i", false);
            if (level == 2 || level == 3) {
                loader.skip();
            }
            // Slot 3 gets entry 0 for levels 0..1 and entry 1 for levels 2..3.
            menuSprites[3] = loader.next();
            if (level == 0 || level == 1) {
                loader.skip();
            }
            if (level == 1 || level == 3) {
                loader.skip();
                loader.skip();
                loader.skip();
            }
            menuSprites[0] = loader.next();
            menuSprites[1] = loader.next();
            menuSprites[2] = loader.next();
        }
        if (level == 4 || level == 5) {
            loader = new SpriteLoader(canvas);
            loader.loadPack("/j", false);
            menuSprites[9] = loader.next();
            menuSprites[3] = loader.next();
            menuSprites[4] = loader.next();
            menuSprites[7] = loader.next();
            menuSprites[8] = loader.next();
            if (level == 5) {
                for (int i = 0; i < 5; i++) {
                    loader.skip();
                }

            }
            menuSprites[0] = loader.next();
            menuSprites[1] = loader.next();
            menuSprites[2] = loader.next();
            menuSprites[5] = loader.next();
            menuSprites[6] = loader.next();
        }
        if (level >= 6) {
            loader = new SpriteLoader(canvas);
            loader.loadPack("/k", false);
            if (level == 7 || level == 9) {
                loader.skip();
            }
            menuSprites[0] = loader.next();
            if (level == 6 || level == 8) {
                loader.skip();
            }
            if (level == 6 || level == 7) {
                for (int i = 1; i < 5; i++) {
                    menuSprites[i] = loader.next();
                }

            }
            if (level == 8 || level == 9) {
                for (int i = 0; i < 4; i++) {
                    loader.skip();
                }

                for (int i = 1; i < 6; i++) {
                    menuSprites[i] = loader.next();
                }

            }
        }
        // The pack reader is dropped once done; the sprites stay in menuSprites.
        loader = null;
        System.gc();
    }

    /**
     * Caches the display size and its center; runFrame refreshes these every frame.
     */
    public final void updateScreenSize() {
        screenWidth = canvas.gameWidth;
        screenHeight = canvas.gameHeight;
        centerX = screenWidth / 2;
        centerY = screenHeight / 2;
    }

    /**
     * tick only checks this array for null before deciding to reload resources.
     */
    public final void allocateSprites() {
        spriteList = new Sprite[8];
    }

    public final void restart() {
        resetAll();
    }

    /**
     * Starts a new game: player 1 first, zero scores, and cleared frames and roll slots for the
     * playerCount players, then resetRound for fresh pins.
     */
    public final void resetAll() {
        currentPlayer = 1;
        scoreP1 = 0;
        scoreP2 = 0;
        for (int i = 0; i < playerCount; i++) {
            frameNumbers[i] = 0;
        }

        for (int i = 0; i < playerCount; i++) {
            for (int j = 0; j < 10; j++) {
                for (int k = 0; k < 3; k++) {
                    pinCounts[i][j][k] = 0;
                    pinRecorded[i][j][k] = false;
                }

            }

        }

        resetRound();
    }

    /**
     * Stands all ten pins at their spawnTable spots with no motion, which also undoes the -1
     * cleared state.
     */
    public final void resetTargets() {
        for (int i = 0; i < 10; i++) {
            ballStates[i][0] = 0;
            ballStates[i][1] = spawnTable[i][0];
            ballStates[i][2] = spawnTable[i][1];
            ballStates[i][3] = 0;
            ballStates[i][4] = 0;
            ballStates[i][5] = 0;
            ballStates[i][6] = 0;
            ballStates[i][7] = 0;
            ballStates[i][8] = 0;
        }

    }

    /**
     * Starts a new frame with fresh pins and roll 0. A second roll instead calls only
     * resetLevelState, so cleared pins stay gone.
     */
    public final void resetRound() {
        resetTargets();
        rollInFrame = 0;
        resetLevelState();
    }

    /**
     * Prepares one throw. Multi-player throws start with the handover, mode 1 begins, the ball
     * gets a random start of 50, 150, 250, 350 or 450, and the simulation values are cleared.
     * resetTimelines runs last because it copies ballTargetX, timeCounter, speedLevel and the pin
     * states into record 0.
     */
    public final void resetLevelState() {
        if (playerCount > 1) {
            introTimer = 40;
        } else {
            introTimer = 0;
        }
        setPhase(1);
        timeCounter = 0;
        // randomInt(5) - 2 gives -2..2; for example, 1 gives 350.
        ballTargetX = 250 + (100 * (randomInt(5) - 2));
        speedLevel = 0;
        savedSpeed = 0;
        speedStep = 0;
        firstRow = 0;
        recordCount = 0;
        animState = 0;
        largeLayout = false;
        menuState = 0;
        resetTimelines();
    }

    /**
     * Fills every record with -1, which marks the end of the replay, then seeds record 0 with the
     * current ball and pin state. This gives the meter phases, which draw at row 0, something to
     * show before any simulation.
     */
    public final void resetTimelines() {
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 300; j++) {
                historyData[i][j] = -1;
            }

        }

        historyData[0][0] = ballTargetX;
        historyData[1][0] = timeCounter;
        historyData[2][0] = speedLevel;
        for (int i = 0; i < 10; i++) {
            for (int k = 0; k < 4; k++) {
                for (int l = 0; l < 150; l++) {
                    trajectoryData[i][k][l] = -1;
                }

            }

        }

        for (int i = 0; i < 10; i++) {
            trajectoryData[i][0][0] = ballStates[i][1];
            trajectoryData[i][1][0] = ballStates[i][2];
            trajectoryData[i][2][0] = ballStates[i][6];
            trajectoryData[i][3][0] = ballStates[i][0];
        }

        // The meter and replay restart at 0, with the meter moving upward first.
        rowIndex = 0;
        swingOffset = 0;
        swingForward = true;
    }

    public final void clearPending() {
        inputPending = false;
    }

    /**
     * Per-frame bookkeeping that runFrame calls before updateScene: it allocates sprites if
     * needed, measures frame time, resets the clip and advances the frame counters before polling
     * input.
     */
    public final void tick() {
        frameTick++;
        if (spriteList == null) {
            scene.reloadResources();
            allocateSprites();
        }
        long millis = System.currentTimeMillis();
        // Clamping keeps a clock jump backward or a long stall from producing negative or huge
        // steps; for example, 250 ms between frames counts as 100.
        frameDelta = (int) (millis - lastFrameTime);
        if (frameDelta < 0) {
            frameDelta = 0;
        }
        if (frameDelta > 100) {
            frameDelta = 100;
        }
        lastFrameTime = millis;
        elapsedMs += frameDelta;
        // Resets to 0 rather than subtracting 1000, so any excess over 1000 is dropped.
        if (elapsedMs > 1000) {
            elapsedMs = 0;
        }
        drawFrame();
        frameCount++;
        if (++phaseA > 1) {
            phaseA = 0;
        }
        if (++phaseB > 2) {
            phaseB = 0;
        }
        if (++phaseC > 3) {
            phaseC = 0;
        }
        if (++phaseD > 4) {
            phaseD = 0;
        }
        if (++phaseE > 5) {
            phaseE = 0;
        }
        if (++phaseF > 9) {
            phaseF = 0;
        }
        // Input is polled after the counters move, so updateScene sees it in the same frame.
        canvas.pollInput();
    }

    /**
     * drawSlot and the panel draws call this after clipping so later draws are not cut off; tick
     * calls it so each frame starts unclipped.
     */
    public final void drawFrame() {
        // restores the clip to the full view
        GameDisplay.setClip(canvas.viewX, canvas.viewY, canvas.viewWidth, canvas.viewHeight);
    }

    /**
     * Enters a phase and runs its entry work: mode 1 picks a new start position, 40 sets a
     * 15-frame delay, and 5 records the roll's pins, slides the scoreboard in from the left and
     * sets pendingAction. Mode 5 must be entered only once per roll, because recordRoll adds to
     * pinCounts.
     */
    public final void setPhase(int phase) {
        mode = phase;
        if (mode == 1) {
            ballTargetX = 250 + (100 * (randomInt(5) - 2));
        }
        if (mode == 40) {
            spawnDelay = 15;
        }
        if (mode == 5) {
            pendingAction = 70;
            recordRoll();
            ballOffset = -canvas.gameWidth;
            bonusTimer = 10;
        }
    }

    /**
     * Returns 0..range-1 by taking nextInt() modulo range and flipping negative remainders; a
     * range of 0 or less gives 0. For example, -7 % 5 is -2, which is returned as 2.
     */
    public final int randomInt(int range) {
        int value = 0;
        if (range > 0) {
            if ((value = (new Random().nextInt()) % range) < 0) {
                value *= -1;
            }
        } else {
            value = 0;
        }
        return value;
    }

    // Projects a lane position and depth to screen coordinates in cardX/cardY.
    public final void layoutPosition(int row, int depth) {
        // The close-up shifts depth 1000 lower before the clamp at 5000.
        if (largeLayout) {
            depth -= 1000;
        }
        if (depth > 5000) {
            depth = 5000;
        }
        int screenW = canvas.gameWidth;
        int screenH = canvas.gameHeight;
        int halfW = screenW / 2;
        int halfH = screenH / 2;
        int scratchDepth = (5000 - depth);
        speed = 200;
        if (largeLayout) {
            speed = 600;
        }
        // Distance to the far end is reshaped into offsetY. For example, a pin at x 85, depth 4700
        // in the normal view gives scratchDepth 300, scaled 300 * (200 + 48) = 74400 and offsetY
        // 4926, so cardY starts at 74.
        int scaled = (scratchDepth * (speed + (((1000 - speed) * scratchDepth) / 5000)));
        int offsetY = 5000 - (scaled / 1000);
        cardX = row - 250;
        cardY = 5000 - offsetY;
        // The lateral offset narrows with distance: the factor is 100 - 100 * 4926 / 6700 = 27, so
        // -165 becomes -44, and * 10 / 15 then gives 29 pixels left of center.
        cardX = (cardX * (100 - ((100 * offsetY) / 6700)));
        cardX = cardX / 100;
        cardX = cardX * 10;
        if (!largeLayout) {
            cardX = cardX / 15;
        } else {
            cardX = cardX / 10;
        }
        // Depth then maps to 74 * 10 / 220 = 3 pixels below the normal baseline of screenH - 175,
        // which is reached at depth 5000; nearer points land lower. The close-up divides by 160
        // and uses halfH - 16 as its base.
        cardY = cardY * 10;
        if (!largeLayout) {
            cardY = cardY / 220;
        } else {
            cardY = cardY / 160;
        }
        cardX = cardX + halfW;
        if (!largeLayout) {
            cardY = cardY + (screenH - 175);
        } else {
            cardY = cardY + (halfH - 16);
        }
    }

    /**
     * Draws one pin at its projected spot. rarity is the fall state: below 1 picks frame 0, 1..9
     * group 25, 10..34 group 17, 35..49 group 9 and 50 or more group 1, and fade (the heading)
     * adds fade / 45, which is 0..7. For example, fall 40 with heading 100 gives 9 + 2 = 11. The
     * player look picks the sprite array; in the normal view one backdrop sprite per look is drawn
     * and the index is not used.
     */
    public final void drawCard(int row, int depth, int fade, int rarity) {
        layoutPosition(row, depth);
        int base = 0;
        if (rarity >= 50) {
            base = 1;
        }
        if (rarity < 50) {
            base = 9;
        }
        if (rarity < 35) {
            base = 17;
        }
        if (rarity < 10) {
            base = 25;
        }
        if (rarity < 1) {
            base = 0;
        }
        int index = base + (fade / 45);
        if (index < 0) {
            index = 0;
        }
        if (index > 32) {
            index = 32;
        }
        // The first player's look is used on player 1's turn, or when altPlayer is set in
        // single-player games; lockedMode overrides both.
        boolean faceUp;
        if (playerCount > 1) {
            if (currentPlayer == 1) {
                faceUp = true;
            } else {
                faceUp = false;
            }
        } else {
            if (altPlayer) {
                faceUp = true;
            } else {
                faceUp = false;
            }
        }
        if (lockedMode) {
            faceUp = true;
        }
        if (!largeLayout) {
            if (faceUp == true) {
                normalBackdrop.draw(cardX, cardY, 33);
            } else {
                altBackdrop.draw(cardX, cardY, 33);
            }
        } else {
            if (faceUp == true) {
                largeCardSprites[index].draw(cardX, cardY, 33);
            } else {
                smallCardSprites[index].draw(cardX, cardY, 33);
            }
        }
    }

    // Draws the sprite in four clipped quarters together with its shadow.
    public final void drawSlot(int row, int depth) {
        // The spin cycles 0, 1, 2, 1, moving every tick above speed 110 and every other tick
        // otherwise.
        int spin;
        if (speedLevel > 110) {
            spin = frameTick % 4;
        } else {
            spin = ((frameTick % 8) / 2);
        }
        if (spin == 3) {
            spin = 1;
        }
        // Depth bands add 3 per band so the spin can index 12 frames; in the normal view the bands
        // start at 1500, 3000 and 4500. For example, depth 3200 gives spin + 6 and info 200. The
        // close-up always uses the second band, with info capped at 1000.
        int info = depth;
        if (largeLayout) {
            info = depth - 3500;
            spin += 3;
            if (info > 1000) {
                info = 1000;
            }
        } else {
            if (depth > 1500) {
                info = depth - 1500;
                spin += 3;
            }
            if (depth > 3000) {
                info = depth - 3000;
                spin += 3;
            }
            if (depth > 4500) {
                info = depth - 4500;
                spin += 3;
            }
        }
        layoutPosition(row, depth);
        // The sprite is shrunk by cropping, not scaling: info 500, for example, trims 2 pixels and
        // lowers it by 0. Each quarter is clipped to half of the trimmed size.
        int shrinkA = (info / 250);
        int shrinkB = (info / 600);
        cardY += shrinkB;
        int w = cardSprites[spin].getWidth() - shrinkA;
        int h = cardSprites[spin].getHeight() - shrinkA;
        int halfWd = w / 2;
        int halfHd = h / 2;
        int left = cardX - halfWd;
        int cardCenter = cardX;
        int top = cardY - h;
        int mid = cardY - halfHd;
        Sprite sprite;
        if (playerCount > 1) {
            if (currentPlayer == 1) {
                sprite = cardSprites[spin];
            } else {
                sprite = cardBacks[spin];
            }
        } else {
            if (altPlayer) {
                sprite = cardSprites[spin];
            } else {
                sprite = cardBacks[spin];
            }
        }
        if (lockedMode) {
            sprite = cardSprites[spin];
        }
        GameDisplay.clipRect(0, 0, screenWidth, screenHeight);
        GameDisplay.setClip(left, top, halfWd, halfHd + 1);
        sprite.draw(left, top, 20);
        GameDisplay.setClip(cardCenter, top, halfWd, halfHd + 1);
        sprite.draw(cardX + halfWd, top, 24);
        // The lower quarters get frame 12 first, with 8 extra rows so it can show below the ball.
        GameDisplay.setClip(left, mid, halfWd, halfHd + 8);
        cardSprites[12].draw(left, cardY, 6);
        sprite.draw(left, cardY, 36);
        GameDisplay.setClip(cardCenter, mid, halfWd, halfHd + 8);
        cardSprites[12].draw(cardX + halfWd, cardY, 10);
        sprite.draw(cardX + halfWd, cardY, 40);
        // Restores the clip for whatever draws next.
        drawFrame();
    }

    /**
     * Draws the lane for the current replay row, with pins and ball in depth order and a close-up
     * transition. When the replay first finds the ball past depth 4000, it steps back 20 rows and
     * plays animState 1 (bars close over 6 frames) and then 2 (bars open to the banner over 4
     * frames), before settling into the letterboxed close-up. During both transitions rowIndex is
     * decremented here while advanceHistory increments it, so the replay holds still.
     */
    public final void updatePlayfield() {
        int laneY;
        // Only checked in the normal view, so the close-up is triggered once per roll.
        if ((animState == 0) && ((laneY = historyData[1][rowIndex]) > 4000) && (!largeLayout)) {
            rowIndex -= 20;
            animState = 1;
            animFrame = 0;
        }
        if (animState == 1) {
            rowIndex--;
            animFrame++;
            GameDisplay.setColor(0);
            // For example, frame 3 covers half of each screen half.
            int frac = ((centerY * animFrame) / 6);
            GameDisplay.fillRect(0, (centerY - frac), screenWidth, frac);
            GameDisplay.fillRect(0, centerY, screenWidth, frac);
            if (animFrame >= 6) {
                animState = 2;
                animFrame = 0;
                largeLayout = true;
            }
            // Nothing else is drawn while the bars close.
            return;
        }
        if (largeLayout) {
            bannerSprite.draw(centerX, centerY, 3);
        } else {
            drawHeader();
        }
        // Before the pins are reached, pins come from record 0 and are drawn far to near (slot 9
        // first); a -1 pin was cleared by an earlier roll.
        if (rowIndex <= firstRow) {
            for (int i = 9; i >= 0; i--) {
                if (trajectoryData[i][3][0] != -1) {
                    drawCard(trajectoryData[i][0][0], trajectoryData[i][1][0], 0, 0);
                }
            }

            // The ball is drawn only past row 0.
            if (rowIndex > 0) {
                drawSlot(historyData[0][rowIndex], historyData[1][rowIndex]);
            }
        } else {
            // dy indexes trajectoryData, which starts at firstRow. The ball is drawn first, behind
            // everything, and again just before the first pin in front of it, so the overlap comes
            // out right. The final check draws it on top when it is nearer than every pin.
            int dy = rowIndex - firstRow;
            drawSlot(historyData[0][rowIndex], historyData[1][rowIndex]);
            for (int i = 9; i >= 0; i--) {
                if (trajectoryData[i][3][dy] != -1) {
                    if ((i < 9) && (historyData[1][rowIndex] < trajectoryData[i + 1][1][dy]) && (historyData[1][rowIndex] >= trajectoryData[i][1][dy])) {
                        drawSlot(historyData[0][rowIndex], historyData[1][rowIndex]);
                    }
                    drawCard(trajectoryData[i][0][dy], trajectoryData[i][1][dy], trajectoryData[i][2][dy], trajectoryData[i][3][dy]);
                }
            }

            if (historyData[1][rowIndex] < trajectoryData[0][1][dy]) {
                drawSlot(historyData[0][rowIndex], historyData[1][rowIndex]);
            }
        }
        if (animState == 2) {
            rowIndex--;
            animFrame++;
            GameDisplay.setColor(0);
            // The bars open by a quarter of half the banner height per frame; a 160-pixel banner,
            // for example, opens 20 pixels per frame.
            int frac = (((bannerSprite.getHeight() * animFrame) / 2) / 4);
            GameDisplay.fillRect(0, 0, screenWidth, centerY - frac);
            GameDisplay.fillRect(0, ((screenHeight - centerY) + frac), screenWidth, centerY - frac);
            if (animFrame >= 4) {
                animState = 3;
                animFrame = 0;
            }
            return;
        }
        // Letterbox that blacks out everything above and below the banner.
        if (largeLayout) {
            int margin = (screenHeight - bannerSprite.getHeight()) / 2;
            GameDisplay.setColor(0);
            GameDisplay.fillRect(0, 0, screenWidth, margin + 1);
            GameDisplay.fillRect(0, screenHeight - margin, screenWidth, margin);
        }
    }

    /**
     * Single-player games hand the score to the display and switch the scene to screen 6.
     * Multi-player games show both scoreboards when the view is over 265 pixels tall, plus an
     * indicator picked by comparing scoreP1 and scoreP2 as drawPlayerRow last left them. A tie
     * picks the same sprite as a player-2 win.
     */
    public final void drawResults() {
        if (playerCount == 1) {
            canvas.finalScore = scoreP1;
            scene.setScreen(6, true);
            scene.active = true;
            return;
        }
        int x = canvas.gameWidth / 2;
        int y = 0;
        drawHeader();
        if (canvas.viewHeight > 265) {
            drawPlayerRow(0);
            drawPlayerRow(1);
        }
        y = (canvas.gameHeight / 2);
        if (scoreP1 > scoreP2) {
            arrowSprites[1].draw(x - 40, y, 3);
        } else {
            arrowSprites[3].draw(x - 40, y, 3);
        }
        resultSprite.draw(x + 55, y, 3);
    }

    /**
     * Animation for nine pins down. It loads level 8 or 9 by player look and slides slots 0 and 1
     * from the left edge to center. It then overlays slots 2, 3 and 4, one every 10 frames, holds
     * for 30 frames and enters mode 5. Slot 5 blinks until step 3, and a press or a touch above
     * the bottom 30 pixels skips straight to mode 5.
     */
    public final void updateMenuIntro() {
        int rowY = centerY - 63;
        if (menuState == 0) {
            if (playerCount > 1) {
                if (currentPlayer == 1) {
                    loadLevelSprites(8);
                } else {
                    loadLevelSprites(9);
                }
            } else {
                if (altPlayer) {
                    loadLevelSprites(8);
                } else {
                    loadLevelSprites(9);
                }
            }
            if (lockedMode) {
                loadLevelSprites(8);
            }
            animX = 0;
            menuState = 1;
        }
        if (menuState == 1) {
            animX = canvas.approach(animX, centerX, 5);
            int x = animX;
            menuSprites[0].draw(x, rowY, 17);
            menuSprites[1].draw(x, rowY, 17);
            if (animX == centerX) {
                canvas.playSound(3, 0, true);
                menuState = 2;
                menuTimer = 0;
            }
        }
        int spriteIndex = 0;
        if ((menuState == 2) || (menuState == 3) || (menuState == 4) || (menuState == 5)) {
            menuTimer++;
            if ((menuTimer > 10) && (menuState != 5)) {
                menuState++;
                menuTimer = 0;
            }
            if ((menuTimer > 30) && (menuState == 5)) {
                menuState = 6;
                menuTimer = 0;
            }
            if (menuState == 2) {
                spriteIndex = 2;
            }
            if (menuState == 3) {
                spriteIndex = 3;
            }
            if (menuState >= 4) {
                spriteIndex = 4;
            }
            menuSprites[0].draw(centerX, rowY, 17);
            menuSprites[spriteIndex].draw(centerX, rowY, 17);
        }
        int blinkY = centerY - 89;
        if (((menuState <= 2) && (((frameTick / 4) % 2) == 0)) || (menuState > 2)) {
            menuSprites[5].draw(centerX, blinkY, 17);
        }
        if (canvas.isPointerIn(0, 0, screenWidth, screenHeight - 30)) {
            canvas.keyAction = 5;
        }
        if ((menuState == 6) || (canvas.keyAction == 5)) {
            setPhase(5);
        }
    }

    /**
     * Animation for a ball that left the lane. It loads level 6 or 7 and slides a lower row of
     * four slot-0 sprites right toward centerX + 80 while an upper row of three moves in from the
     * right. It then overlays slots 1..3 every 10 frames, shaking the rows vertically from step 4
     * on, holds for 30 frames and enters mode 5. Slot 4 blinks meanwhile.
     */
    public final void updateMenuSlide() {
        if (menuState == 0) {
            if (playerCount > 1) {
                if (currentPlayer == 1) {
                    loadLevelSprites(6);
                } else {
                    loadLevelSprites(7);
                }
            } else {
                if (altPlayer) {
                    loadLevelSprites(6);
                } else {
                    loadLevelSprites(7);
                }
            }
            if (lockedMode) {
                loadLevelSprites(6);
            }
            animX = -20;
            menuState = 1;
        }
        int blinkY = centerY - 89;
        int offset = (frameTick / 4) % 2;
        if (((menuState <= 2) && (offset == 0)) || (menuState > 2)) {
            menuSprites[4].draw(centerX, blinkY, 17);
        }
        int rowY = centerY - 63;
        int x = centerX + 80;
        if (menuState == 1) {
            animX = canvas.approach(animX, x, 8);
            int xOff = animX;
            for (int i = 0; i < 3; i++) {
                menuSprites[0].draw((screenWidth - xOff + 35) + (i * 50), rowY - 20, 17);
            }

            for (int i = 0; i < 4; i++) {
                menuSprites[0].draw(xOff - (i * 50), rowY, 17);
            }

            int i = animX;
            // Being within 20 of the target counts as arrived.
            if (i > x - 20) {
                menuState = 2;
                menuTimer = 0;
            }
        }
        int spriteIndex = 0;
        if ((menuState == 2) || (menuState == 3) || (menuState == 4) || (menuState == 5)) {
            menuTimer++;
            if ((menuTimer > 10) && (menuState != 5)) {
                if (menuState == 3) {
                    canvas.playSound(5, 0, true);
                }
                menuState++;
                menuTimer = 0;
            }
            if ((menuTimer > 30) && (menuState == 5)) {
                menuState = 6;
                menuTimer = 0;
            }
            if (menuState == 2) {
                spriteIndex = 1;
            }
            if (menuState == 3) {
                spriteIndex = 2;
            }
            if (menuState >= 4) {
                spriteIndex = 3;
            }
            int j = rowY;
            for (int i = 0; i < 3; i++) {
                int angle = (screenWidth - x + 25) + (i * 50);
                if (menuState >= 4) {
                    // randomInt(i + 15) shakes each sprite 0..i + 14 pixels down each frame.
                    j = rowY + (randomInt(i + 15));
                }
                menuSprites[0].draw(angle, j - 20, 17);
                menuSprites[spriteIndex].draw(angle, j - 20, 17);
            }

            for (int i = 0; i < 4; i++) {
                int angle = x - (i * 50);
                if (menuState >= 4) {
                    j = rowY + (randomInt(i + 15));
                }
                menuSprites[0].draw(angle, j, 17);
                menuSprites[spriteIndex].draw(angle, j, 17);
            }

        }
        if (canvas.isPointerIn(0, 0, screenWidth, screenHeight - 30)) {
            canvas.keyAction = 5;
        }
        if ((menuState == 6) || (canvas.keyAction == 5)) {
            setPhase(5);
        }
    }

    /**
     * Animation for pins 0, 1, 2, 4, 7 and 8 down with pins standing on both sides. It loads level
     * 4 or 5 and moves two slot-0 sprites in from the screen edges to 50 from each side, then
     * changes them over steps 2..5, with sounds at steps 3 and 5. Slots 3/4 at the left from step
     * 3 and slots 7/8 at the right from step 5 alternate every 6 ticks. After a 30-frame hold,
     * both sprites slide out and mode 5 begins.
     */
    public final void updateMenuFade() {
        if (menuState == 0) {
            if (playerCount > 1) {
                if (currentPlayer == 1) {
                    loadLevelSprites(4);
                } else {
                    loadLevelSprites(5);
                }
            } else {
                if (altPlayer) {
                    loadLevelSprites(4);
                } else {
                    loadLevelSprites(5);
                }
            }
            if (lockedMode) {
                loadLevelSprites(4);
            }
            animX = 0;
            menuState = 1;
        }
        int rowY = centerY - 63;
        if (menuState == 1) {
            animX = canvas.approach(animX, 50, 4);
            int xOff = animX;
            menuSprites[0].draw(xOff, rowY, 17);
            menuSprites[0].draw(screenWidth - xOff, rowY, 17);
            if (animX == 50) {
                menuState = 2;
                menuTimer = 0;
            }
        }
        int spriteIndex = 0;
        int spriteIndex2 = 0;
        if ((menuState == 2) || (menuState == 3) || (menuState == 4) || (menuState == 5) || (menuState == 6)) {
            menuTimer++;
            if ((menuTimer > 10) && (menuState != 6)) {
                menuState++;
                menuTimer = 0;
                if (menuState == 3) {
                    canvas.playSound(4, 0, true);
                }
                if (menuState == 5) {
                    canvas.playSound(4, 0, true);
                }
            }
            if ((menuTimer > 30) && (menuState == 6)) {
                menuState = 7;
                menuTimer = 0;
            }
            if (menuState == 2) {
                spriteIndex = 1;
            }
            if (menuState == 3) {
                spriteIndex = 2;
            }
            if (menuState == 4) {
                spriteIndex = 2;
                spriteIndex2 = 5;
            }
            if (menuState >= 5) {
                spriteIndex = 2;
                spriteIndex2 = 6;
            }
            menuSprites[spriteIndex].draw(50, rowY, 17);
            menuSprites[spriteIndex2].draw(screenWidth - 50, rowY, 17);
            if (menuState > 2) {
                // Alternates slot 3 and slot 4 every 6 ticks.
                menuSprites[3 + ((frameTick / 6) % 2)].draw(14, rowY, 0);
            }
            if (menuState > 4) {
                int flapX = screenWidth - 50;
                int flapY = rowY;
                menuSprites[7 + ((frameTick / 6) % 2)].draw(flapX + 36, flapY, 24);
            }
        }
        int blinkY = centerY - 89;
        if (((menuState <= 2) && (((frameTick / 4) % 2) == 0)) || (menuState > 2)) {
            menuSprites[9].draw(centerX, blinkY, 17);
        }
        if (menuState == 7) {
            rowY = centerY - 63;
            // Exits at 10 pixels per frame; once past -50 both sprites are off-screen.
            int angle = 50 - (menuTimer * 10);
            menuTimer++;
            menuSprites[2].draw(angle, rowY, 17);
            menuSprites[6].draw(screenWidth - angle, rowY, 17);
            if (angle < -50) {
                menuState = 8;
                menuTimer = 0;
            }
        }
        if (canvas.isPointerIn(0, 0, screenWidth, screenHeight - 30)) {
            canvas.keyAction = 5;
        }
        if ((menuState == 8) || (canvas.keyAction == 5)) {
            setPhase(5);
        }
    }

    /**
     * Animation for all ten pins down; flip 0 or 1 picks the slot-3 banner variant via levels 0/1
     * or 2/3. The slot-0 sprite slides from x 280 to center and gains overlays 1 and 2 at steps 3
     * and 4. After a 30-frame hold it slides left 20 pixels per frame until past -113 and enters
     * mode 5. The sound plays at once for the first player's look, and for the other look on the
     * step from 2 to 3.
     */
    public final void updateMenuCard(int flip) {
        if (menuState == 0) {
            if (playerCount > 1) {
                if (currentPlayer == 1) {
                    cardFaceUp = true;
                } else {
                    cardFaceUp = false;
                }
            } else {
                if (altPlayer) {
                    cardFaceUp = true;
                } else {
                    cardFaceUp = false;
                }
            }
            if (lockedMode) {
                cardFaceUp = true;
            }
            if (cardFaceUp == true) {
                loadLevelSprites(0 + (flip * 2));
            } else {
                loadLevelSprites(1 + (flip * 2));
            }
            animX = 280;
            menuState = 1;
            if (cardFaceUp == true) {
                canvas.playSound(7, 0, true);
            }
        }
        int cardLeft;
        int rowY;
        if (menuState == 1) {
            animX = canvas.approach(animX, centerX, 4);
            cardLeft = animX - 63;
            rowY = centerY - 63;
            menuSprites[0].draw(cardLeft, rowY, 0);
            if (animX == centerX) {
                menuState = 2;
                menuTimer = 0;
            }
        }
        if ((menuState == 2) || (menuState == 3) || (menuState == 4) || (menuState == 5)) {
            menuTimer++;
            if ((menuTimer > 10) && (menuState != 5)) {
                if ((cardFaceUp == false) && (menuState == 2)) {
                    canvas.playSound(7, 0, true);
                }
                menuState++;
                menuTimer = 0;
            }
            if ((menuTimer > 30) && (menuState == 5)) {
                menuState = 6;
                menuTimer = 0;
            }
            cardLeft = centerX - 63;
            rowY = centerY - 63;
            menuSprites[0].draw(cardLeft, rowY, 0);
            if (menuState == 3) {
                menuSprites[1].draw(cardLeft, rowY, 0);
            }
            if (menuState >= 4) {
                menuSprites[2].draw(cardLeft, rowY, 0);
            }
        }
        int blinkY = centerY - 89;
        if (((menuState <= 2) && (((frameTick / 4) % 2) == 0)) || (menuState > 2)) {
            menuSprites[3].draw(centerX, blinkY, 17);
        }
        if (menuState == 6) {
            // For example, timer 5 puts the left edge 100 pixels left of its centered spot.
            cardLeft = centerX - 63 - (menuTimer * 20);
            rowY = centerY - 63;
            menuTimer++;
            menuSprites[0].draw(cardLeft, rowY, 0);
            if (cardLeft < -113) {
                menuState = 7;
                menuTimer = 0;
            }
        }
        if (canvas.isPointerIn(0, 0, screenWidth, screenHeight - 30)) {
            canvas.keyAction = 5;
        }
        if ((menuState == 7) || (canvas.keyAction == 5)) {
            setPhase(5);
        }
    }

    /**
     * Draws the player marker at the bottom center and the header 320 pixels above the bottom.
     */
    public final void drawHeader() {
        int playerY = 0;
        playerMarker.draw(centerX, screenHeight + playerY, 33);
        headerSprite.draw(centerX, screenHeight - 320, 17);
    }

    public final void drawCursor() {
        int x = canvas.viewWidth;
        int y = canvas.viewHeight;
        cursorSprite.draw(x, y, 40);
    }

    /**
     * Shows the start position: x is half the lane position minus 5, and the digit sprite is
     * ballTargetX / 100, so the five start values 50..450 map to sprites 0..4.
     */
    public final void drawMarker() {
        int x = ballTargetX / 2;
        int y = screenHeight;
        y += 2;
        x = (x - 5);
        int digit = ballTargetX / 100;
        digitSprites[digit].draw(x, y, 33);
    }

    /**
     * Draws the meter. The bar is clipped to |z| * 6 + 4 pixels and grows right of center for
     * positive values and left for negative ones; z = -10, for example, reveals 64 pixels to the
     * left. In mode 20 it shows the locked first press instead of the live swing and leaves the
     * marker out.
     */
    public final void drawScorePanel() {
        int x = canvas.viewWidth / 2;
        int y = canvas.viewHeight - 50;
        int z = swingOffset;
        if (mode == 20) {
            z = savedSpeed;
        } else {
            int wy = y - 10;
            markerSprite.draw(x, wy, 3);
        }
        labelSprite.draw(x, y, 3);
        int barW = canvas.abs(z * 3 * 2) + 4;
        if (z > 0) {
            GameDisplay.setClip(centerX, y - 15, barW, 30);
        } else {
            GameDisplay.setClip(centerX - barW, y - 15, barW, 30);
        }
        bottomLabel.draw(x, y, 3);
        drawFrame();
    }

    /**
     * Second meter for mode 20, with a bar |swingOffset| * 2 wide; 30, for example, gives 60
     * pixels.
     */
    public final void drawTimerPanel() {
        int ww = canvas.viewWidth / 2;
        int tw = canvas.viewHeight - 70;
        topLabel.draw(ww, tw, 3);
        int barW = canvas.abs(swingOffset * 2);
        if (swingOffset > 0) {
            GameDisplay.setClip(centerX, tw - 15, barW, 30);
        } else {
            GameDisplay.setClip(centerX - barW, tw - 15, barW, 30);
        }
        sideLabel.draw(ww, tw, 3);
        drawFrame();
    }

    /**
     * Gauge for mode 2. The clip top rises 1.5 pixels per swing unit above 40, revealing the lower
     * sprite from the bottom; swing 140, for example, starts the clip 165 pixels above y. The
     * second adjustment undoes the first, so the sprite itself is drawn at y.
     */
    public final void drawDecor() {
        int x = screenWidth - 26;
        int y = screenHeight - 32;
        boardTop.draw(x, y, 33);
        int morphFrame = y - (swingOffset - 40) * 3 / 2;
        GameDisplay.setClip(x - 15, morphFrame - 15, 30, y);
        morphFrame += (swingOffset - 40) * 3 / 2;
        boardBottom.draw(x, morphFrame, 33);
        drawFrame();
    }

    public final void resetWait() {
        waitPhase = 0;
    }

    /**
     * Handover shown before a multi-player throw; it returns true while running and false once
     * done. The pieces start offset by half the screen height and converge to target 0. A press
     * sets the target to two thirds of the height so they move apart, and false is returned when
     * they arrive. The frame alternates every 4 ticks only while the pieces rest, and player 2's
     * look uses sprites 2 and 3 unless lockedMode is set.
     */
    public final boolean updateLoadingBar() {
        if (waitPhase == 0) {
            waitX = canvas.gameHeight / 2;
            waitTarget = 0;
            waitPhase = 1;
        }
        if (waitPhase == 1) {
            if (canvas.isPointerIn(0, 0, screenWidth, screenHeight - 30)) {
                canvas.keyAction = 5;
            }
            if (canvas.keyAction == 5) {
                waitTarget = canvas.gameHeight * 2 / 3;
                waitPhase = 2;
            }
        }
        if ((waitPhase == 2) && (waitX == waitTarget)) {
            return false;
        }
        waitX = canvas.approach(waitX, waitTarget, 4);
        int wobble = (frameTick / 4) % 2;
        if (waitX != waitTarget) {
            wobble = 0;
        }
        if ((lockedMode == false) && (currentPlayer == 2)) {
            wobble += 2;
        }
        int x = canvas.gameWidth / 2;
        int y = canvas.gameHeight / 2 - waitX;
        arrowSprites[wobble].draw(x, y, 3);
        x = -90;
        int dx = canvas.gameWidth / 2 + x - waitX;
        int dy = canvas.gameHeight / 2;
        buttonSprites[wobble].draw(dx, dy, 3);
        x = 90;
        dx = canvas.gameWidth / 2 + x + waitX;
        dy = canvas.gameHeight / 2;
        buttonSprites[wobble].draw(dx, dy, 3);
        return true;
    }

    /**
     * Draws one scoreboard and, as a side effect, recomputes that player's total into scoreP1 or
     * scoreP2. Frames 0..4 go on one row and 5..9 on the next, 39 pixels apart; player 0 slides in
     * from the left and player 1 from the right. A player who is not up already has frameNumbers
     * past their last frame, hence the -1.
     */
    public final void drawPlayerRow(int player) {
        ballOffset = canvas.approach(ballOffset, 0, 4);
        int x = ballOffset;
        int y = 0;
        if (playerCount == 1) {
            y = canvas.gameHeight - counterSprite.getHeight();
        } else {
            y = player * (canvas.gameHeight - counterSprite.getHeight());
        }
        if (player == 1) {
            x *= -1;
        }
        counterSprite.draw(x, y, 0);
        if (player == 1) {
            counterHighlight.draw(x + 84, y + 11, 0);
        }
        x += 35;
        y += 50;
        int frames = frameNumbers[player];
        if ((currentPlayer - 1) != player) {
            frames -= 1;
        }
        boolean full = true;
        frameScore = 0;
        // isFrameComplete must run before drawing, because it adds this frame to frameScore. Once
        // one frame waits for bonus rolls, no later totals are shown.
        for (int i = 0; i <= frames; i++) {
            if (isFrameComplete(player, i) == false) {
                full = false;
            }
            // the roll being played blinks
            if (pinRecorded[player][i][0]) {
                // Hidden when tick % 5 is 0 or 1, and only for the current roll of the frame in
                // progress.
                if (((rollInFrame != 0) || (i < frameNumbers[player]) || ((frameTick % 5) > 1)) == true) {
                    if (pinCounts[player][i][0] == 10) {
                        canvas.drawChar('X', (x - 4) - 1, y - 19);
                    } else {
                        canvas.drawNumber(pinCounts[player][i][0], x - 4, y - 19, 0, 0);
                    }
                }
            }
            if (pinRecorded[player][i][1]) {
                if (((rollInFrame != 1) || (i < frameNumbers[player]) || ((frameTick % 5) > 1)) == true) {
                    // Second roll shows X for a tenth-frame 10 after a non-zero first roll (10
                    // then 10, for example), / when it completes a spare such as 3 then 7, and
                    // otherwise the digit.
                    if ((pinCounts[player][i][1] == 10) && (pinCounts[player][i][0] != 0)) {
                        canvas.drawChar('X', (x + 9) - 1, y - 19);
                    } else if ((pinCounts[player][i][0] != 10) && ((pinCounts[player][i][0] + pinCounts[player][i][1]) == 10)) {
                        canvas.drawChar('/', x + 9, y - 19 - 1);
                    } else {
                        canvas.drawNumber(pinCounts[player][i][1], x + 9, y - 19, 0, 0);
                    }
                }
            }
            if (pinRecorded[player][i][2]) {
                if (((rollInFrame != 2) || (i < frameNumbers[player]) || ((frameTick % 5) > 1)) == true) {
                    // Third roll (tenth frame only) shows X for a 10 after a non-zero second roll,
                    // / when it finishes a spare after a first-roll strike (10, 4, 6, for
                    // example), and otherwise the digit.
                    if ((pinCounts[player][i][2] == 10) && (pinCounts[player][i][1] != 0)) {
                        canvas.drawChar('X', (x + 22) - 1, y - 19);
                    } else if ((pinCounts[player][i][1] != 10) && (pinCounts[player][i][1] + pinCounts[player][i][2]) == 10 && (pinCounts[player][i][0] == 10)) {
                        canvas.drawChar('/', x + 22, y - 19 - 1);
                    } else {
                        canvas.drawNumber(pinCounts[player][i][2], x + 22, y - 19, 0, 0);
                    }
                }
            }
            if (full == true) {
                canvas.drawNumber(frameScore, x + 3, y, 1, 0);
            }
            x += 39;
            if (i == 4) {
                y += 38;
                x = ballOffset;
                if (player == 1) {
                    x *= -1;
                }
                x += 35;
            }
        }
        // Counts down one step every five ticks while scoreboards draw.
        if (bonusTimer > 0) {
            if ((frameTick % 5) == 4) {
                bonusTimer--;
            }
        }
        if (player == 0) {
            scoreP1 = frameScore;
        }
        if (player == 1) {
            scoreP2 = frameScore;
        }
    }

    // Sums the next howMany recorded rolls after the given one, or -1 if they are not played yet.
    public final int findNextPinCount(int player, int frameIdx, int pinIdx, int howMany) {
        int total = 0;
        // Starts at the slot after the given one and skips unthrown slots. For example, after a
        // strike in frame 3 (slots 1 and 2 empty) with 7 and 2 thrown in frame 4, asking for 2
        // returns 9.
        if (++pinIdx > 2) {
            pinIdx = 0;
            frameIdx++;
        }
        for (int j = frameIdx; j < 10; j++) {
            // Frames after the first one scanned restart at slot 0.
            if (pinIdx > 2) {
                pinIdx = 0;
            }
            do {
                if (pinRecorded[player][j][pinIdx]) {
                    total += pinCounts[player][j][pinIdx];
                    if (--howMany != 0) {
                        continue;
                    }
                    return total;
                }
            } while (++pinIdx < 3);
        }

        // Not enough rolls have been thrown yet.
        return -1;
    }

    /**
     * Adds the frame's thrown rolls and any bonus to frameScore, and returns false while a bonus
     * still waits for future rolls. The tenth frame (index 9) earns no bonus and is just summed;
     * 10, 10, 10, for example, adds 30.
     */
    public final boolean isFrameComplete(int player, int frame) {
        boolean done = true;
        for (int i = 0; i < 3; i++) {
            if (pinRecorded[player][frame][i]) {
                frameScore += pinCounts[player][frame][i];
                if (frame < 9) {
                    // Two rolls that make 10 take one bonus roll.
                    if (i == 1) {
                        if ((pinCounts[player][frame][i - 1] + pinCounts[player][frame][i]) == 10) {
                            int bonus;
                            if ((bonus = findNextPinCount(player, frame, i, 1)) == -1) {
                                done = false;
                            } else {
                                frameScore += bonus;
                            }
                        }
                    }
                    // A first roll of 10 takes the next two recorded rolls.
                    if ((i == 0) && (pinCounts[player][frame][i] == 10)) {
                        int bonus;
                        if ((bonus = findNextPinCount(player, frame, i, 2)) == -1) {
                            done = false;
                        } else {
                            frameScore += bonus;
                        }
                    }
                }
            }
        }

        return done;
    }

    /**
     * Counts the pins knocked this roll; earlier ones are already -1 from advanceTurn, so only
     * states above 0 count. Because it adds to the slot it must run only once per roll, and it
     * marks the slot thrown even when 0 pins fell.
     */
    public final void recordRoll() {
        for (int i = 0; i < 10; i++) {
            if (ballStates[i][0] > 0) {
                pinCounts[currentPlayer - 1][frameNumbers[currentPlayer - 1]][rollInFrame]++;
            }
        }

        pinRecorded[currentPlayer - 1][frameNumbers[currentPlayer - 1]][rollInFrame] = true;
    }

    /**
     * Closes a roll after the scoreboard: knocked pins become -1 (cleared), and allDown tells
     * whether none still stands. In frames 0..8, a strike or a second roll moves play to the next
     * frame and the next player, wrapping to player 1. Otherwise roll 1 follows, with cleared pins
     * kept off. The tenth frame always gives roll 1 and gives roll 2 only after a strike or spare,
     * standing the pins again when all are down. It then sets frameNumbers to 10 and passes to the
     * next player, or to mode 6 after the last.
     */
    public final void advanceTurn() {
        boolean allDown = true;
        for (int i = 0; i < 10; i++) {
            if (ballStates[i][0] == 0) {
                allDown = false;
            }
            if (ballStates[i][0] > 0) {
                ballStates[i][0] = -1;
            }
        }

        // In the tenth frame currentPlayer is not wrapped, so passing playerCount ends the game.
        if (frameNumbers[currentPlayer - 1] == 9) {
            if (rollInFrame == 0) {
                if (allDown) {
                    resetTargets();
                }
                rollInFrame++;
                resetLevelState();
                return;
            }
            if (rollInFrame == 1) {
                if ((pinCounts[currentPlayer - 1][9][0] == 10) || ((pinCounts[currentPlayer - 1][9][0] + pinCounts[currentPlayer - 1][9][1]) == 10)) {
                    if (allDown) {
                        resetTargets();
                    }
                    rollInFrame++;
                    resetLevelState();
                    return;
                }
                frameNumbers[currentPlayer - 1] = 10;
                currentPlayer++;
                if (currentPlayer > playerCount) {
                    setPhase(6);
                    return;
                } else {
                    resetRound();
                    return;
                }
            }
            if (rollInFrame == 2) {
                frameNumbers[currentPlayer - 1] = 10;
                currentPlayer++;
                if (currentPlayer > playerCount) {
                    setPhase(6);
                    return;
                } else {
                    resetRound();
                    return;
                }
            }
        }
        // Frames before the tenth end after two rolls, whatever is left standing.
        if (rollInFrame == 1) {
            allDown = true;
        }
        if (allDown) {
            rollInFrame = 0;
            frameNumbers[currentPlayer - 1]++;
            currentPlayer++;
            if (currentPlayer > playerCount) {
                currentPlayer = 1;
            }
            resetRound();
            return;
        } else {
            rollInFrame++;
            resetLevelState();
            return;
        }
    }

    /**
     * Moves the replay one record on. Past 300 records, or at the first unused record after the
     * pins are reached, it enters mode 40.
     */
    public final void advanceHistory() {
        rowIndex++;
        if (rowIndex >= 300) {
            setPhase(40);
        }
        if ((rowIndex > firstRow) && (historyData[0][rowIndex] == -1)) {
            setPhase(40);
        }
    }

    /**
     * Counts mode 40 down, then enters mode 41.
     */
    public final void tickDelay() {
        if (spawnDelay > 0) {
            spawnDelay--;
            if (spawnDelay == 0) {
                setPhase(41);
            }
        }
    }

    /**
     * Shows the scoreboards while pendingAction is set. At 1 it advances the turn once and clears
     * pendingAction, and only handleClick sets that value.
     */
    public final void updateCountdown() {
        if (pendingAction > 0) {
            drawHeader();
            drawPlayerRow(0);
            if (playerCount > 1) {
                drawPlayerRow(1);
            }
        }
        if (pendingAction == 1) {
            advanceTurn();
            pendingAction = 0;
        }
    }

    /**
     * Collision radius of pin i, from 27 for a standing pin up to 81 at heading 90 and fall 90.
     * The heading is folded to 0..90 from the 0/180 axis and the fall to 0..90, and their product
     * over 8100 scales the growth. For example, heading 45 with fall 45 gives 2025, then 2 * 2025
     * * 10 / 8100 = 5 and 27 * 5 / 10 = 13, so the radius is 40.
     */
    public final int ballRadius(int i) {
        int tilt = 0;
        if ((tilt = ballStates[i][6]) > 180) {
            tilt = 360 - tilt;
        }
        if (tilt > 90) {
            tilt = 180 - tilt;
        }
        if (ballStates[i][0] > 90) {
            tilt *= (180 - ballStates[i][0]);
        } else {
            tilt *= ballStates[i][0];
        }
        return 27 + 27 * (2 * tilt * 10 / 8100) / 10;
    }

    /**
     * Bubble sorts the ten pin slots of one record by ascending depth, swapping all four fields
     * together, so slot 0 is nearest and updatePlayfield can draw from slot 9 down. Nine passes
     * are enough for ten entries.
     */
    public final void sortRecords(int recordIdx) {
        int[] tmp = new int[4];
        for (int pass = 1; pass < 10; pass++) {
            for (int i = 0; i < 9; i++) {
                if (trajectoryData[i][1][recordIdx] > trajectoryData[i + 1][1][recordIdx]) {
                    tmp[0] = trajectoryData[i][0][recordIdx];
                    tmp[1] = trajectoryData[i][1][recordIdx];
                    tmp[2] = trajectoryData[i][2][recordIdx];
                    tmp[3] = trajectoryData[i][3][recordIdx];
                    trajectoryData[i][0][recordIdx] = trajectoryData[i + 1][0][recordIdx];
                    trajectoryData[i][1][recordIdx] = trajectoryData[i + 1][1][recordIdx];
                    trajectoryData[i][2][recordIdx] = trajectoryData[i + 1][2][recordIdx];
                    trajectoryData[i][3][recordIdx] = trajectoryData[i + 1][3][recordIdx];
                    trajectoryData[i + 1][0][recordIdx] = tmp[0];
                    trajectoryData[i + 1][1][recordIdx] = tmp[1];
                    trajectoryData[i + 1][2][recordIdx] = tmp[2];
                    trajectoryData[i + 1][3][recordIdx] = tmp[3];
                }
            }

        }

    }

    // Runs the whole roll at once and records positions for the replay.
    public final void simulatePhysics() {
        int speedAccum = 0;
        // Runs up to 6000 ticks. timeCounter, the ball depth, rises by one each tick, so the ball
        // reaches the first pin row (4250) around tick 4250.
        for (int tick = 0; tick < 6000; tick++) {
            // Halving changes the record interval and every later pin speed derived from
            // speedLevel.
            if (tick == 3999) {
                speedLevel /= 2;
            }
            int schemeIdx = 0;
            // A record is taken every 50 + speedLevel / 5 ticks, so faster throws give fewer rows
            // and a quicker replay. speedLevel 200, for example, records every 90 ticks, about 44
            // rows before depth 4000.
            if ((tick % (recordInterval + (speedLevel / 5))) == 0) {
                if ((schemeIdx = recordCount) < 300) {
                    recordCount++;
                    historyData[0][schemeIdx] = ballTargetX;
                    historyData[1][schemeIdx] = timeCounter;
                    historyData[2][schemeIdx] = speedLevel;
                }
                // From tick 4000 the pins are snapshotted too, aligned so that trajectoryData
                // record 0 matches historyData record firstRow.
                if (tick >= 4000) {
                    if (firstRow == 0) {
                        firstRow = schemeIdx;
                    }
                    int recordIdx = 0;
                    if ((recordIdx = schemeIdx - firstRow) < 150) {
                        for (int i = 0; i < 10; i++) {
                            trajectoryData[i][0][recordIdx] = ballStates[i][1];
                            trajectoryData[i][1][recordIdx] = ballStates[i][2];
                            trajectoryData[i][2][recordIdx] = ballStates[i][6];
                            trajectoryData[i][3][recordIdx] = ballStates[i][0];
                        }

                    }
                    sortRecords(recordIdx);
                }
            }
            timeCounter++;
            // Lateral drift applies only while the ball is on the lane.
            if ((ballTargetX < 500) && (ballTargetX > 0)) {
                int diff = 0;
                if (tick > 1750) {
                    if ((tick % 65) == 0) {
                        speedAccum += speedStep;
                    }
                }
                // diff is how many ticks pass per one-unit step; it is pushed 4 away from zero,
                // and magnitudes beyond 28 become 40. For example, speedLevel 200 with savedSpeed
                // 20 gives 400 / 20 = 20, then 24, one step right every 24 ticks; savedSpeed -25
                // gives -16, then -20, one step left every 20 ticks. A zero divisor leaves the
                // ball straight.
                if ((savedSpeed + speedAccum) != 0) {
                    diff = (speedLevel * 2) / (savedSpeed + speedAccum);
                }
                if (diff > 0) {
                    diff += 4;
                }
                if (diff > 28) {
                    diff = 40;
                }
                if (diff < 0) {
                    diff -= 4;
                }
                if (diff < -28) {
                    diff = -40;
                }
                if ((diff != 0) && ((tick % diff) == 0)) {
                    if (diff > 0) {
                        ballTargetX++;
                    }
                    if (diff < 0) {
                        ballTargetX--;
                    }
                    // Leaving the lane snaps x to 540 or -40, outside the range tested above, so
                    // drift stops; mode 41 looks for these values.
                    if (ballTargetX >= 500) {
                        ballTargetX = 540;
                    }
                    if (ballTargetX <= 0) {
                        ballTargetX = -40;
                    }
                }
            }
            // Pins move only once timeCounter reaches 4000.
            if (timeCounter >= 4000) {
                for (int i = 0; i < 10; i++) {
                    if (ballStates[i][0] > 0) {
                        // Depth moves by [4] / speedLevel per tick in fixed point: the remainder
                        // piles up in [5] and pays out one unit once it exceeds speedLevel. For
                        // example, speed 180 with speedLevel 100 averages about 1.8 units per
                        // tick.
                        if (ballStates[i][5] > speedLevel) {
                            ballStates[i][2]++;
                            ballStates[i][5] -= speedLevel;
                        }
                        ballStates[i][2] += ballStates[i][4] / speedLevel;
                        ballStates[i][5] += ballStates[i][4] % speedLevel;
                        if (ballStates[i][3] != 0) {
                            int factor;
                            // Sideways, the pin moves one unit on every tick that is a multiple of
                            // both 3 and factor. For example, speed 100 with push 40 gives factor
                            // 5, so a step right every 15 ticks; x stays within 0..500.
                            if ((factor = ((ballStates[i][4] * 2) / ballStates[i][3])) != 0) {
                                if ((tick % 3) == 0) {
                                    if ((tick % factor) == 0) {
                                        if (factor > 0) {
                                            ballStates[i][1]++;
                                        }
                                        if (factor < 0) {
                                            ballStates[i][1]--;
                                        }
                                        if (ballStates[i][1] > 500) {
                                            ballStates[i][1] = 500;
                                        }
                                        if (ballStates[i][1] < 0) {
                                            ballStates[i][1] = 0;
                                        }
                                    }
                                }
                            }
                        }
                        // Heading turns by [8] every 30 ticks, wrapped to 0..359, while [8] decays
                        // one step toward 0 and is held to ±45.
                        if ((tick % 30) == 0) {
                            ballStates[i][6] += ballStates[i][8];
                            if (ballStates[i][6] < 0) {
                                ballStates[i][6] += 360;
                            }
                            if (ballStates[i][6] >= 360) {
                                ballStates[i][6] -= 360;
                            }
                            if (ballStates[i][8] > 0) {
                                ballStates[i][8]--;
                            }
                            if (ballStates[i][8] < 0) {
                                ballStates[i][8]++;
                            }
                            if (ballStates[i][8] > 45) {
                                ballStates[i][8] = 45;
                            }
                            if (ballStates[i][8] < -45) {
                                ballStates[i][8] = -45;
                            }
                        }
                        // Fall grows every 50 ticks by [7] / 20, or by [7] / 40 while [7] is
                        // negative, and [7] grows each tick below 90. Fall is then held to 1..90,
                        // so a knocked pin never reads as standing again.
                        if ((tick % 50) == 0) {
                            if (ballStates[i][7] < 0) {
                                ballStates[i][0] += (ballStates[i][7] / 40);
                            } else {
                                ballStates[i][0] += (ballStates[i][7] / 20);
                            }
                        }
                        if (ballStates[i][0] < 90) {
                            ballStates[i][7]++;
                        }
                        if (ballStates[i][0] > 90) {
                            ballStates[i][0] = 90;
                        }
                        if (ballStates[i][0] <= 0) {
                            ballStates[i][0] = 1;
                        }
                        // A moving pin that the ball touches (within 77) gains a sideways push
                        // from their offset, speed speedLevel - 20 and a new spin.
                        int py_x = ballStates[i][1] - ballTargetX;
                        int py_y = ballStates[i][2] - timeCounter;
                        int dist;
                        if ((dist = py_x * py_x + py_y * py_y) < (77 * 77)) {
                            ballStates[i][3] += ballStates[i][1] - ballTargetX;
                            ballStates[i][4] = speedLevel - 20;
                            ballStates[i][8] = speedLevel / 10 + (ballStates[i][1] - ballTargetX) / 10;
                        }
                        // Moving pin against moving pin: when closer than their summed radii, i is
                        // pushed 5 deeper and takes k's speed, while k is pushed back 5 and slowed
                        // by 5 to no less than 5.
                        for (int k = 0; k < 10; k++) {
                            if (i != k) {
                                if (ballStates[k][0] > 0) {
                                    int pin_x = ballStates[i][1] - ballStates[k][1];
                                    int pin_y = ballStates[i][2] - ballStates[k][2];
                                    if ((dist = pin_x * pin_x + pin_y * pin_y) < (ballRadius(i) + ballRadius(k)) * (ballRadius(i) + ballRadius(k))) {
                                        ballStates[i][2] += 5;
                                        ballStates[i][3] += -(ballStates[k][1] - ballStates[i][1]);
                                        ballStates[i][4] = ballStates[k][4];
                                        ballStates[i][8] = ballStates[k][4] / 10 + (ballStates[i][1] - ballStates[k][1]) / 10;
                                        ballStates[k][2] -= 5;
                                        ballStates[k][4] -= 5;
                                        if (ballStates[k][4] < 5) {
                                            ballStates[k][4] = 5;
                                        }
                                    }
                                }
                            }
                        }

                    }
                    // A standing pin topples when the ball comes within 77, or a moving pin within
                    // 27 plus that pin's radius.
                    if (ballStates[i][0] == 0) {
                        int headX = ballStates[i][1] - ballTargetX;
                        int headY = ballStates[i][2] - timeCounter;
                        int dist;
                        if ((dist = headX * headX + headY * headY) < (77 * 77)) {
                            ballStates[i][0] = 1;
                            ballStates[i][2] += 5;
                            ballStates[i][3] += ballStates[i][1] - ballTargetX;
                            ballStates[i][4] = speedLevel / 2;
                            int offset;
                            // Heading from the hit is 90 * |2 * dx| / 77, mirrored to 180 - a when
                            // the ball is still short of the pin and to 360 - a when the pin lies
                            // to the ball's right. For example, a pin 20 right of a ball in front
                            // of it gives offset 40 and a = 46, then 134, then 226.
                            if ((offset = ((ballStates[i][1] - ballTargetX) * 2)) < 0) {
                                offset *= -1;
                            }
                            int angle = (90 * offset) / 77;
                            if (timeCounter < ballStates[i][2]) {
                                angle = 180 - angle;
                            }
                            if (ballTargetX < ballStates[i][1]) {
                                angle = 360 - angle;
                            }
                            ballStates[i][6] = angle;
                            ballStates[i][7] = speedLevel / 10;
                        }
                        for (int k = 0; k < 10; k++) {
                            if (i != k) {
                                if (ballStates[k][0] > 0) {
                                    int pin_x = ballStates[i][1] - ballStates[k][1];
                                    int pin_y = ballStates[i][2] - ballStates[k][2];
                                    if ((dist = pin_x * pin_x + pin_y * pin_y) < (27 + ballRadius(k)) * (27 + ballRadius(k))) {
                                        ballStates[i][0] = 1;
                                        ballStates[i][2] += 5;
                                        ballStates[i][3] += -(ballStates[k][1] - ballStates[i][1]);
                                        ballStates[i][4] = ballStates[k][4];
                                        int offset;
                                        if ((offset = ((ballStates[i][1] - ballStates[k][1]) * 2)) < 0) {
                                            offset *= -1;
                                        }
                                        int angle = (90 * offset) / 81;
                                        if (ballStates[k][2] < ballStates[i][2]) {
                                            angle = 180 - angle;
                                        }
                                        if (ballStates[k][1] < ballStates[i][1]) {
                                            angle = 360 - angle;
                                        }
                                        ballStates[i][6] = angle;
                                        ballStates[i][7] = ballStates[k][4] / 10;
                                        ballStates[k][4] -= 5;
                                        if (ballStates[k][4] < 5) {
                                            ballStates[k][4] = 5;
                                        }
                                    }
                                }
                            }
                        }

                    }
                }
            }
        }

        // The replay begins, and mode 4 runs in this same frame of updateScene.
        setPhase(4);
    }

    /**
     * Handles any press, or a touch above the bottom 30 pixels. In mode 5 it steps pendingAction
     * to 1, or from 3 to 2 so that the press which skipped the animation does not also advance; in
     * mode 6 it returns to scene screen 0.
     */
    public final void handleClick() {
        if (canvas.isPointerIn(0, 0, screenWidth, screenHeight - 30)) {
            canvas.keyAction = 5;
        }
        if ((canvas.pointerState != 0) || (canvas.keyAction != 0)) {
            if (mode == 5) {
                if (pendingAction == 3) {
                    pendingAction = 2;
                } else {
                    pendingAction = 1;
                }
            }
            if (mode == 6) {
                scene.setScreen(0, true);
                scene.active = true;
            }
        }
    }

    /**
     * Handles a press in the three meter phases, which run in the order 1, 20, 2.
     */
    public final void handleMenuChoice() {
        switch (mode) {
            case 1:
                // The first press stores the swing as the drift divisor and restarts the meter for
                // mode 20.
                savedSpeed = swingOffset;
                swingOffset = 0;
                swingForward = true;
                setPhase(20);
                return;

            case 2:
                speedLevel = swingOffset * 2;
                // A press while the swing is at 0 throws at the least speed, as the pins' motion
                // is divided by speedLevel.
                if (speedLevel == 0) {
                    speedLevel = 2;
                }
                // The start position offsets it by a twentieth of its distance from center; 450,
                // for example, subtracts 10.
                savedSpeed = savedSpeed - ((ballTargetX - 250) / 20);
                setPhase(3);
                // Lets mode 4 play its sound for this roll.
                scoreLogged = false;
                canvas.playSound(0, 0, true);
                break;

            case 20:
                // The second press sets speedStep only outside -20..20; otherwise it keeps the 0
                // from resetLevelState. swingOffset is not reset, so the mode 2 meter starts from
                // here.
                if (swingOffset <= -20) {
                    speedStep = -1;
                }
                if (swingOffset >= 20) {
                    speedStep = 1;
                }
                setPhase(2);
                return;

            default:
                break;
        }
    }

    /**
     * Treats a touch above the bottom 30 pixels as key 5, then passes that key to
     * handleMenuChoice.
     */
    public final void handleNavigation() {
        if (canvas.isPointerIn(0, 0, screenWidth, screenHeight - 30)) {
            canvas.keyAction = 5;
        }
        switch (canvas.keyAction) {
            case 5:
                handleMenuChoice();
                break;

            default:
                break;
        }
    }

    /**
     * Steps 3 per frame and turns at ±20, so from 0 it goes 3, 6, ..., 21 and back down to -21.
     */
    public final void oscillateSlow() {
        if (swingForward) {
            swingOffset += 3;
        } else {
            swingOffset -= 3;
        }
        if (swingOffset <= -20) {
            swingForward = true;
        }
        if (swingOffset >= 20) {
            swingForward = false;
        }
    }

    /**
     * Steps |swing| / 5 + 1, fast near the ends and slow in the middle, and turns at ±40; at 30,
     * for example, the step is 7.
     */
    public final void oscillateMedium() {
        int step = canvas.abs(swingOffset) / 5 + 1;
        if (swingForward) {
            swingOffset += step;
        } else {
            swingOffset -= step;
        }
        if (swingOffset <= -40) {
            swingForward = true;
        }
        if (swingOffset >= 40) {
            swingForward = false;
        }
    }

    /**
     * Steps 8, always rising when at 40 or below and turning at 140, so from the mode 20 value it
     * climbs into roughly 40..144.
     */
    public final void oscillateFast() {
        if (swingForward) {
            swingOffset += 8;
        } else {
            swingOffset -= 8;
        }
        if (swingOffset <= 40) {
            swingForward = true;
        }
        if (swingOffset >= 140) {
            swingForward = false;
        }
    }

    /**
     * Dispatches one frame on mode. The blocks are separate ifs in order, so a phase entered in
     * one block runs its own block in the same frame: mode 3 simulates and mode 4 starts at once,
     * and a mode 41 skip into 5 reaches handleClick with the same press.
     */
    public final void updateScene() {
        if ((mode == 1) || (mode == 20) || (mode == 2)) {
            updatePlayfield();
            // Multi-player throws first run the handover until it returns false.
            if ((introTimer <= 0) || (playerCount <= 1)) {
                if (mode == 1) {
                    oscillateSlow();
                    drawScorePanel();
                    drawMarker();
                }
                if (mode == 20) {
                    oscillateMedium();
                    drawScorePanel();
                    drawTimerPanel();
                    drawMarker();
                }
                if (mode == 2) {
                    oscillateFast();
                    drawDecor();
                    drawMarker();
                }
                handleNavigation();
            } else {
                if (!updateLoadingBar()) {
                    introTimer = 0;
                    resetWait();
                }
            }
        }
        int fallenCount;
        if (mode == 3) {
            simulatePhysics();
        }
        if (mode == 4) {
            advanceHistory();
            if ((rowIndex < 300) && (historyData[0][rowIndex] != -1)) {
                updatePlayfield();
            }
            // Once the replay passes firstRow, the simulation's final pin states are known. Pins
            // above 0 fell on this roll, since earlier ones are -1.
            if ((rowIndex > firstRow) && (scoreLogged == false)) {
                scoreLogged = true;
                fallenCount = 0;
                for (int i = 0; i < 10; i++) {
                    if (ballStates[i][0] > 0) {
                        fallenCount++;
                    }
                }

                if ((fallenCount > 0) && (fallenCount < 3)) {
                    canvas.playSound(1, 0, true);
                }
                if (fallenCount >= 3) {
                    canvas.playSound(2, 0, true);
                }
            }
        }
        if (mode == 40) {
            tickDelay();
        }
        if (mode == 41) {
            boolean action = false;
            updatePlayfield();
            fallenCount = 0;
            for (int i = 0; i < 10; i++) {
                // Here -1 counts as well, so ten means the rack is clear across the frame's rolls.
                if ((ballStates[i][0] > 0) || (ballStates[i][0] == -1)) {
                    fallenCount++;
                }
            }

            if (fallenCount == 10) {
                // Chooses flip 0 or 1: clearing all on roll 0 gives 0; roll 1 gives 1 unless roll
                // 0 was 10; roll 2 gives 1 after a 10 followed by a non-10, and 0 otherwise.
                if (rollInFrame == 0) {
                    updateMenuCard(0);
                }
                if (rollInFrame == 1) {
                    if (pinCounts[currentPlayer - 1][frameNumbers[currentPlayer - 1]][0] != 10) {
                        updateMenuCard(1);
                    } else {
                        updateMenuCard(0);
                    }
                }
                if (rollInFrame == 2) {
                    if ((pinCounts[currentPlayer - 1][frameNumbers[currentPlayer - 1]][0] == 10) && (pinCounts[currentPlayer - 1][frameNumbers[currentPlayer - 1]][1] != 10)) {
                        updateMenuCard(1);
                    } else {
                        updateMenuCard(0);
                    }
                }
                action = true;
            }
            if (fallenCount < 9) {
                // Pins 0, 1, 2, 4, 7 and 8 are down, with at least one of 3/6 and one of 5/9
                // standing.
                if (action == false && (ballStates[0][0] > 0) && (ballStates[1][0] > 0) && (ballStates[2][0] > 0) && (ballStates[4][0] > 0)) {
                    if ((ballStates[7][0] > 0) && (ballStates[8][0] > 0)) {
                        if (((ballStates[3][0] == 0) || (ballStates[6][0] == 0)) && ((ballStates[5][0] == 0) || (ballStates[9][0] == 0))) {
                            updateMenuFade();
                            action = true;
                        }
                    }
                }
            }
            // The ball was snapped off the lane ten records after the pin records start.
            if (action == false && ((historyData[0][firstRow + 10] == 540) || (historyData[0][firstRow + 10] == -40))) {
                updateMenuSlide();
                action = true;
            }
            if ((fallenCount == 9) && (action == false)) {
                updateMenuIntro();
                action = true;
            }
            // With nothing to show, play goes straight to the scoreboard.
            if (action == false) {
                setPhase(5);
            } else {
                if (canvas.isPointerIn(0, 0, screenWidth, screenHeight - 30)) {
                    canvas.keyAction = 5;
                }
                if ((canvas.pointerState != 0) || (canvas.keyAction != 0)) {
                    // Set after the animation's own setPhase(5), which would otherwise leave 70.
                    pendingAction = 3;
                }
            }
        }
        if (mode == 5) {
            updateCountdown();
            handleClick();
        }
        if (mode == 6) {
            drawResults();
            handleClick();
        }
        // Drawn last so it stays on top.
        drawCursor();
    }

    /**
     * Runs one frame: size refresh, background, tick and updateScene. A touch in the bottom-right
     * 30 by 20 corner then sets key 6 before the frame is flushed.
     */
    public final void runFrame() {
        updateScreenSize();
        canvas.drawBackground(0, 0, canvas.gameWidth, canvas.gameHeight);
        tick();
        updateScene();
        if (canvas.isPointerIn(canvas.gameWidth - 30, canvas.gameHeight - 20, 30, 20)) {
            canvas.keyAction = 6;
        }
        canvas.flush();
    }
}
