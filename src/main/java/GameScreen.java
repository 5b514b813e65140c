/*
 * Runs a ten-pin bowling game one tick at a time: it loads sprites over repeated advanceStage()
 * calls, takes three timed presses on a swinging gauge to set aim, spin and speed, computes the
 * whole roll at once, replays it through a perspective projection, and keeps a ten-frame score
 * sheet for one or two players. Each tick frame() calls updateFrame() and then tick(), which acts
 * on gameState: 1, 20 and 2 are the aiming presses, 3 simulates, 4 replays, 40 waits, 41 plays a
 * result animation, 5 shows the sheet and 6 the final result. The simulation writes pinState,
 * ballHistory and pinTrack, scoring writes pinScores and pinScored, and the drawing methods read
 * all of them. advanceStage() must be polled until it returns true before play, because the
 * drawing code uses the sprites it loads.
 */
import java.util.Random;

public final class GameScreen {
    public Game canvas;
    public MainClass mainMidlet;
    /**
     * Loading step for advanceStage(), from 0 to 9. It is static, so every instance shares it, and
     * advanceStage() only increments it.
     */
    public static int stage;
    public byte tickCount;
    /**
     * Cycles 0, 1 once per updateFrame(). phaseB to phaseF cycle the same way with periods 3, 4,
     * 5, 6 and 10. Unlike the others, this one is static.
     */
    public static byte phaseA;
    public byte phaseB;
    public byte phaseC;
    public byte phaseD;
    public byte phaseE;
    public byte phaseF;
    /**
     * Incremented once per updateFrame(). Blinking and animation code takes it modulo small
     * numbers; for example, frameCount / 4 % 2 alternates every four ticks.
     */
    public int frameCount;
    public static boolean redrawPending;
    public SpriteDecoder loader;
    /**
     * Milliseconds since the previous updateFrame(), clamped to 0..100 so that a stall or a clock
     * step backwards never yields a large or negative step.
     */
    public int frameDelta = 0;
    public long lastFrameTime;
    /**
     * Running sum of frameDelta that is reset to 0 once it passes 1000.
     */
    public int elapsedAccum;
    public static byte[] scratchBytes;
    public static SpriteDecoder sharedLoader;
    public ScreenController screen;
    public Sprite[] ballSprites;
    /**
     * Ball animation frames 0..11, three rotation frames for each of four distance bands (see
     * drawBallFrame), plus entry 12, loaded separately and drawn under the lower half of the ball.
     * digitSpritesAlt holds the other player's 12 frames.
     */
    public Sprite[] digitSprites = new Sprite[16];
    public Sprite[] digitSpritesAlt = new Sprite[16];
    public Sprite iconSprite;
    public Sprite altBallSprite;
    public Sprite ballSprite;
    public Sprite titleSprite;
    public Sprite scoreSprite;
    public Sprite subtitleSprite;
    public Sprite frameSprite;
    public Sprite totalSprite;
    public Sprite lowerSprite;
    public Sprite upperSprite;
    public Sprite topBanner;
    public Sprite headerSprite;
    /**
     * The 33 close-up pin frames indexed by drawPinSprite(). downSprites is the matching set for
     * the other player.
     */
    public Sprite[] upSprites;
    public Sprite[] downSprites;
    public Sprite playerOneSprite;
    public Sprite playerTwoSprite;
    public Sprite[] levelSprites;
    public Sprite leftArrowSprite;
    public Sprite rightArrowSprite;
    public Sprite[] sideSprites;
    public Sprite[] centerSprites;
    /**
     * Ten slots filled by loadIconSet() for the result animations. Which slots get set depends on
     * the mode.
     */
    public Sprite[] iconSprites = new Sprite[10];
    public int screenWidth;
    public int screenHeight;
    public int centerX;
    public int centerY;
    /**
     * Selects what tick() does: 1, 20 and 2 are the three aiming presses, 3 simulates, 4 replays,
     * 40 waits, 41 plays a result animation, 5 shows the sheet between rolls and 6 shows the final
     * result. It is assigned only inside setState(), so the entry actions there always run.
     */
    public int gameState;
    /**
     * Gauge value, moved each tick by one of the updateSwing methods. handleMenu() reads it at
     * each press.
     */
    public int pendulum;
    /**
     * Direction of the swing. It flips when pendulum reaches a bound of the updateSwing method in
     * use.
     */
    public boolean swingingRight;
    public boolean soloMode;
    public boolean forcedFlag;
    /**
     * Replay cursor into ballHistory. Once it passes throwStart, pinTrack is read at timeIndex -
     * throwStart.
     */
    public int timeIndex;
    /**
     * Used as a flag. While it is above 0 in a two-player game, tick() plays runSlideIn() instead
     * of aiming, and clears it once runSlideIn() returns false.
     */
    public int waitTicks;
    /**
     * Set to 70 on entering state 5, to 3 after a press during a result animation, and to 2 after
     * the next press. A value of 1 makes updateTimers() call advanceTurn() and clear it.
     */
    public int pendingAction;
    public int playerCount = 1;
    public int currentPlayer;
    /**
     * For each player, the index of the frame being played (0..9). It becomes 10 when that player
     * has finished the game.
     */
    public int[] framesPlayed = new int[2];
    /**
     * Roll within the current frame: 0 or 1 in frames 0..8, and up to 2 in the last frame. It is
     * the third index into pinScores.
     */
    public int rollIndex;
    /**
     * Pins knocked down, indexed [player][frame][roll]. pinScored marks which slots hold a played
     * roll, so a roll of 0 still counts as played.
     */
    public int[][][] pinScores = new int[2][10][3];
    public boolean[][][] pinScored = new boolean[2][10][3];
    public Sprite headerBar;
    public Sprite footerBar;
    /**
     * Screen point written by computeBallPosition() and read straight afterwards by the drawing
     * methods.
     */
    public int drawX;
    public int drawY;
    /**
     * Near-end weight of the perspective curve in computeBallPosition(). Every call resets it to
     * 200, or to 600 in the close-up view.
     */
    public int rollSpeed = 200;
    /**
     * True once the replay has switched to the close-up of the pins. It changes the projection,
     * the sprites drawn and the black bars.
     */
    public boolean bonusMode = false;
    public int animStep;
    /**
     * Replay view transition: 0 normal, 1 closing to black, 2 opening on the close-up, 3 done.
     * animStep counts ticks within a phase.
     */
    public int animPhase;
    public int playerOneScore;
    public int playerTwoScore;
    public int animX;
    /**
     * Step of the running result animation. Each run method loads its icons at step 0 and ends at
     * its last step; subTimer counts ticks within a step.
     */
    public int subState;
    public int subTimer;
    public boolean isLeftTurn;
    public int slideState;
    public int slideX;
    public int slideTarget;
    /**
     * Horizontal offset of the score sheets. It is set to -areaWidth on entering state 5, and
     * drawPlayerFrames() moves it toward 0 so the sheets slide in.
     */
    public int bannerX;
    public int bannerTimer;
    /**
     * Running total that scoreFrame() builds across one player's frames during drawPlayerFrames().
     */
    public int scoreSum;
    /**
     * Ticks left in state 40 before the switch to state 41.
     */
    public int countdown;
    /**
     * Ball position in lane units. x runs 0..500 with the centre at 250 and becomes 540 or -40
     * once the ball leaves the lane. y runs from 0 at the near end up to 6000 after a simulation.
     */
    public int ballX;
    public int ballY;
    /**
     * Set from the power press, at least 2, and halved when the ball reaches the pins. Pin motion
     * divides by it.
     */
    public int ballSpeed;
    /**
     * Starts as the aim press value and is then shifted by the start position. Together with
     * spinDirection it sets how often the ball moves sideways.
     */
    public int aimOffset;
    /**
     * -1, 0 or 1. Late in the roll it is added to the drift divisor every 65 ticks, which bends
     * the path.
     */
    public int spinDirection;
    /**
     * Index of the first ballHistory record taken at or past the pins. pinTrack column 0 after the
     * throw belongs to this record.
     */
    public int throwStart;
    public int recordCount;
    /**
     * Base number of simulation ticks between records. ballSpeed / 5 is added to it, so faster
     * throws are recorded more sparsely.
     */
    public int recordInterval = 50;
    // Recorded ball path: [0] x, [1] y, [2] speed
    public int[][] ballHistory = new int[3][300];
    // Recorded pin positions per pin: [0] x, [1] y, [2] heading, [3] fall state
    public int[][][] pinTrack = new int[10][4][150];
    /**
     * Start x and y of each pin in lane units: rows of 1, 2, 3 and 4 pins, 150 apart in y and 110
     * apart in x. They are listed in ascending y, so the initial pinTrack column is already in the
     * order that sortRecords() produces.
     */
    public static final int[][] pinStartPositions = {
        {250, 4250}, {195, 4400}, {305, 4400}, {140, 4550}, {250, 4550}, {360, 4550}, 
        {85, 4700}, {195, 4700}, {305, 4700}, {415, 4700}};
    // Per pin: [0] fall state (0 standing, -1 cleared), [1] x, [2] y, [6] heading
    public int[][] pinState = new int[10][9];
    /**
     * Set once the replay passes throwStart, so the knock-down sound plays only once per roll. The
     * power press clears it.
     */
    public boolean finishedFlag;

    /**
     * Creates the canvas wrapper with a back reference to this screen and prepares it before any
     * loading; advanceStage() then draws and loads through it.
     */
    public GameScreen() {
        this.canvas = new Game(this);

        this.canvas.initScreen();
        this.canvas.initBuffers();
    }

    /**
     * Loads one group of resources per call, draws a progress bar and advances stage. It returns
     * true only at stage 9, after creating the screen controller, and never advances past that
     * stage, so a caller polls it until it returns true.
     */
    public final boolean advanceStage() {
        switch (stage) {
            case 0:
                updateCenter();
                headerBar = new Sprite("/c4");
                footerBar = new Sprite("/a3");
                headerBar.draw(centerX, 0, 17);
                footerBar.draw(centerX, this.screenHeight, 33);

                // The old shared decoder is dropped before System.gc(), so its memory can be
                // reclaimed before the new one loads.
                sharedLoader = null;
                System.gc();

                // The shared decoder's tables load first. The second decoder feeds loadFont() and
                // is released straight afterwards.
                sharedLoader = new SpriteDecoder(this.canvas);
                sharedLoader.loadData("/a");
                sharedLoader.readTables();

                loader = new SpriteDecoder(this.canvas);
                loader.loadData("/b");

                this.canvas.loadFont(null, loader, 0);
                loader = null;

                this.canvas.sprite = new Sprite("/c");
                break;
            case 1:
                headerBar.draw(centerX, 0, 17);
                footerBar.draw(centerX, this.screenHeight, 33);
                footerBar = null;
                headerBar = null;
                System.gc();
                loader = new SpriteDecoder(this.canvas);
                // This decoder stays open across stages 1 to 3 and its frames are read in file
                // order: 12 into digitSprites, 12 into digitSpritesAlt, four single sprites in
                // stage 2 and eight in stage 3. These stages must therefore run in this order.
                loader.load("/e", true);
                for (int i = 0; i < 12; i++) {
                    digitSprites[i] = loader.readFrame();
                }

                // Entry 12 comes from its own file between the two readFrame runs and does not
                // consume a decoder frame.
                digitSprites[12] = new Sprite("/j3");

                for (int i = 0; i < 12; i++) {
                    digitSpritesAlt[i] = loader.readFrame();
                }
                break;
            case 2:
                playerOneSprite = loader.readFrame();
                playerTwoSprite = loader.readFrame();

                leftArrowSprite = loader.readFrame();
                rightArrowSprite = loader.readFrame();

                break;
            case 3:
                sideSprites = new Sprite[4];
                for (int i = 0; i < 4; i++) {
                    sideSprites[i] = loader.readFrame();
                }

                centerSprites = new Sprite[4];

                for (int i = 0; i < 4; i++) {
                    centerSprites[i] = loader.readFrame();
                }

                // This is the last read from the shared stream. Releasing it before more images
                // load keeps peak memory down.
                loader = null;
                System.gc();
                altBallSprite = new Sprite("/b4");
                ballSprite = new Sprite("/a4");
                break;
            case 4:
                titleSprite = new Sprite("/b2");
                scoreSprite = new Sprite("/c2");
                frameSprite = new Sprite("/e2");
                totalSprite = new Sprite("/f2");
                lowerSprite = new Sprite("/g2");
                upperSprite = new Sprite("/h2");
                subtitleSprite = new Sprite("/d2");
                levelSprites = new Sprite[5];
                levelSprites[0] = new Sprite("/l");
                levelSprites[1] = new Sprite("/m");
                levelSprites[2] = new Sprite("/n");
                levelSprites[3] = new Sprite("/o");
                levelSprites[4] = new Sprite("/p");
                break;
            case 5:
                // '!' is 33 as a char, so 33 frames are read; drawPinSprite() clamps its index to
                // 0..32 to match.
                upSprites = new Sprite['!'];

                loader = new SpriteDecoder(this.canvas);
                loader.load("/f", false);
                for (int i = 0; i < '!'; i++) {
                    upSprites[i] = loader.readFrame();
                }
                loader = null;
                System.gc();
                // Once the stream has been read, frame 0 (the frame for a standing pin) is
                // replaced by a separately loaded image.
                upSprites[0] = new Sprite("/i2");
                break;
            case 6:
                downSprites = new Sprite['!'];

                loader = new SpriteDecoder(this.canvas);
                loader.load("/g", false);
                for (int i = 0; i < '!'; i++) {
                    downSprites[i] = loader.readFrame();
                }
                loader = null;
                System.gc();
                downSprites[0] = new Sprite("/j2");
                break;
            case 7:
                iconSprite = new Sprite("/k");
                headerSprite = new Sprite("/i3");
                // On low memory the ball array is created here. Otherwise updateFrame() creates it
                // on first use, after unloading the controller's icons.
                if (this.canvas.lowMemory) {
                    createBallSprites();
                }
                break;
            case 8:
                this.canvas.loadTable("/e4");
                this.canvas.musicOnEnter = "/f4";
                break;
            case 9:
                // The final stage returns before the progress bar and the stage increment, so
                // repeated calls keep returning true here.
                this.screen = new ScreenController(this);
                this.screen.enabled = true;
                return true;
        }

        // The bar grows 8 px per stage, from 0 at stage 0 to 64 at stage 8.
        int progress = 64 * stage / 8;
        int progressTop = 0;
        this.canvas.setDrawColor(6564374);
        this.canvas.fillArea(this.centerX - 5, this.screenHeight - 8, progress, 5);

        stage += 1;

        return false;
    }

    /**
     * Refills iconSprites with frames from one of three decoders, using skipFrame() to pick
     * variants: modes 0..3 read "/h", modes 4 and 5 read "/i", and modes 6 and up read "/j". Slots
     * that are not read stay null, so callers use only the slots their mode fills.
     */
    public final void loadIconSet(int mode) {
        int i;
        for (i = 0; i < 10; i++) {
            this.iconSprites[i] = null;
        }

        // With the file's frames numbered f0, f1 and so on: slot 3 is f0 for modes 0 and 1 and f1
        // for modes 2 and 3. Slots 0..2 are f2..f4 for modes 0 and 2, and f5..f7 for modes 1 and
        // 3. For example, mode 3 skips f0, reads f1, skips f2..f4 and reads f5..f7.
        if (mode >= 0 && mode <= 3) {
            this.loader = new SpriteDecoder(this.canvas);
            this.loader.load("/h", false);

            if (mode == 2 || mode == 3) {
                this.loader.skipFrame();
            }
            this.iconSprites[3] = this.loader.readFrame();

            if (mode == 0 || mode == 1) {
                this.loader.skipFrame();
            }
            if (mode == 1 || mode == 3) {
                this.loader.skipFrame();
                this.loader.skipFrame();
                this.loader.skipFrame();
            }
            this.iconSprites[0] = this.loader.readFrame();
            this.iconSprites[1] = this.loader.readFrame();
            this.iconSprites[2] = this.loader.readFrame();
        }
        // Both modes read the same first five frames into slots 9, 3, 4, 7 and 8. Mode 5 then
        // skips five frames, so its slots 0, 1, 2, 5 and 6 come from the second group.
        if (mode == 4 || mode == 5) {
            this.loader = new SpriteDecoder(this.canvas);
            this.loader.load("/i", false);
            this.iconSprites[9] = this.loader.readFrame();

            this.iconSprites[3] = this.loader.readFrame();
            this.iconSprites[4] = this.loader.readFrame();
            this.iconSprites[7] = this.loader.readFrame();
            this.iconSprites[8] = this.loader.readFrame();
            if (mode == 5) {
                for (i = 0; i < 5; i++) {
                    this.loader.skipFrame();
                }
            }
            this.iconSprites[0] = this.loader.readFrame();
            this.iconSprites[1] = this.loader.readFrame();
            this.iconSprites[2] = this.loader.readFrame();
            this.iconSprites[5] = this.loader.readFrame();
            this.iconSprites[6] = this.loader.readFrame();
        }
        // Slot 0 is f0 for modes 6 and 8 and f1 for modes 7 and 9. Modes 6 and 7 then put f2..f5
        // into slots 1..4, while modes 8 and 9 skip f2..f5 and put f6..f10 into slots 1..5. For
        // example, mode 8 reads f0, skips f1 to f5 and reads f6 to f10.
        if (mode >= 6) {
            this.loader = new SpriteDecoder(this.canvas);
            this.loader.load("/j", false);
            if (mode == 7 || mode == 9) {
                this.loader.skipFrame();
            }
            this.iconSprites[0] = this.loader.readFrame();
            if (mode == 6 || mode == 8) {
                this.loader.skipFrame();
            }
            if (mode == 6 || mode == 7) {
                for (i = 1; i < 5; i++) {
                    this.iconSprites[i] = this.loader.readFrame();
                }
            }
            if (mode == 8 || mode == 9) {
                for (i = 0; i < 4; i++) {
                    this.loader.skipFrame();
                }
                for (i = 1; i < 6; i++) {
                    this.iconSprites[i] = this.loader.readFrame();
                }
            }
        }

        // The decoder is dropped at the end of each call, so every call reopens its file and reads
        // it from the start.
        this.loader = null;
        System.gc();
    }

    /**
     * Caches the canvas area size and its centre. frame() calls this first on each tick so that a
     * resize takes effect.
     */
    public final void updateCenter() {
        this.screenWidth = this.canvas.areaWidth;
        this.screenHeight = this.canvas.areaHeight;
        this.centerX = this.screenWidth / 2;
        this.centerY = this.screenHeight / 2;
    }

    /**
     * Only allocates the eight-element array. updateFrame() treats a null array as its cue to
     * unload the controller's icons, and after this it no longer does so.
     */
    public final void createBallSprites() {
        this.ballSprites = new Sprite[8];
    }

    public final void restart() {
        resetRound();
    }

    /**
     * Clears the score sheet for the first playerCount players only, then starts frame 0 with a
     * fresh rack for player 1.
     */
    public final void resetRound() {
        this.currentPlayer = 1;
        this.playerOneScore = 0;
        this.playerTwoScore = 0;
        for (int i = 0; i < this.playerCount; i++) {
            this.framesPlayed[i] = 0;
        }
        for (int i = 0; i < this.playerCount; i++) {
            for (int j = 0; j < 10; j++) {
                for (int k = 0; k < 3; k++) {
                    this.pinScores[i][j][k] = 0;
                    this.pinScored[i][j][k] = false;
                }
            }
        }
        resetFrame();
    }

    /**
     * Stands all ten pins at their start positions with zero motion, heading and fall state. Pins
     * cleared after a roll (-1) come back too.
     */
    public final void resetPins() {
        for (int i = 0; i < 10; i++) {
            this.pinState[i][0] = 0;
            this.pinState[i][1] = pinStartPositions[i][0];
            this.pinState[i][2] = pinStartPositions[i][1];
            this.pinState[i][3] = 0;
            this.pinState[i][4] = 0;
            this.pinState[i][5] = 0;
            this.pinState[i][6] = 0;
            this.pinState[i][7] = 0;
            this.pinState[i][8] = 0;
        }
    }

    /**
     * New rack and first roll, followed by the aiming state.
     */
    public final void resetFrame() {
        resetPins();
        this.rollIndex = 0;
        resetTurn();
    }

    /**
     * Prepares the next throw on the current rack: it picks a start x of 50, 150, 250, 350 or 450,
     * zeroes the throw inputs and the replay, and re-enters state 1. Pins are left as they are, so
     * a second roll sees the pins that the earlier roll cleared.
     */
    public final void resetTurn() {
        if (this.playerCount > 1) {
            // In a two-player game the slide-in plays before aiming. The value only matters in
            // being above 0.
            this.waitTicks = 40;
        } else {
            this.waitTicks = 0;
        }
        setState(1);
        this.ballY = 0;
        // randomInt(5) gives 0..4, so the offset is -200..200 in steps of 100. setState(1) above
        // also picks a value, and this one replaces it.
        this.ballX = 250 + 100 * (randomInt(5) - 2);
        this.ballSpeed = 0;
        this.aimOffset = 0;
        this.spinDirection = 0;
        this.throwStart = 0;
        this.recordCount = 0;
        this.animPhase = 0;
        this.bonusMode = false;
        this.subState = 0;
        resetRecords();
    }

    /**
     * Fills both replay buffers with -1, which marks a slot as not recorded, then stores the start
     * position as record 0. It also restarts the gauge at 0, moving right.
     */
    public final void resetRecords() {
        int i;
        for (i = 0; i < 3; i++) {
            for (int j = 0; j < 300; j++) {
                this.ballHistory[i][j] = -1;
            }
        }
        // ballX is 50..450 here, and simulatePhysics() only moves it by 1 while it is inside
        // 1..499 or jumps it to 540 or -40. A recorded x of -1 therefore always means an empty
        // slot.
        this.ballHistory[0][0] = this.ballX;
        this.ballHistory[1][0] = this.ballY;
        this.ballHistory[2][0] = this.ballSpeed;
        for (i = 0; i < 10; i++) {
            for (int j = 0; j < 4; j++) {
                for (int k = 0; k < 150; k++) {
                    this.pinTrack[i][j][k] = -1;
                }
            }
        }
        // Column 0 holds each pin's state before the throw. A pin cleared on an earlier roll keeps
        // -1 in field 3 and is not drawn before the throw.
        for (i = 0; i < 10; i++) {
            this.pinTrack[i][0][0] = this.pinState[i][1];
            this.pinTrack[i][1][0] = this.pinState[i][2];
            this.pinTrack[i][2][0] = this.pinState[i][6];
            this.pinTrack[i][3][0] = this.pinState[i][0];
        }
        this.timeIndex = 0;
        this.pendulum = 0;
        this.swingingRight = true;
    }

    public final void clearRedraw() {
        redrawPending = false;
    }

    /**
     * Per-tick bookkeeping: counters, the clamped frame time, a clip reset and the music sync.
     * frame() calls it before tick().
     */
    public final void updateFrame() {
        this.frameCount += 1;
        // This runs once after loading if stage 7 did not create the array. The array stays
        // non-null afterwards, so the unload is not repeated.
        if (this.ballSprites == null) {
            this.screen.unloadIcons();

            createBallSprites();
        }
        long currentTime = System.currentTimeMillis();
        this.frameDelta = ((int)(currentTime - this.lastFrameTime));
        // A clock that moves backwards gives a negative difference, so both ends of the range are
        // clamped.
        if (this.frameDelta < 0) {
            this.frameDelta = 0;
        }
        if (this.frameDelta > 100) {
            this.frameDelta = 100;
        }
        this.lastFrameTime = currentTime;
        this.elapsedAccum += this.frameDelta;
        if (this.elapsedAccum > 1000) {
            this.elapsedAccum = 0;
        }
        flushGraphics();
        this.tickCount = ((byte)(this.tickCount + 1));
        phaseA = ((byte)(phaseA + 1));
        if (phaseA > 1) {
            phaseA = 0;
        }
        this.phaseB = ((byte)(this.phaseB + 1));
        if (this.phaseB > 2) {
            this.phaseB = 0;
        }
        this.phaseC = ((byte)(this.phaseC + 1));
        if (this.phaseC > 3) {
            this.phaseC = 0;
        }
        this.phaseD = ((byte)(this.phaseD + 1));
        if (this.phaseD > 4) {
            this.phaseD = 0;
        }
        this.phaseE = ((byte)(this.phaseE + 1));
        if (this.phaseE > 5) {
            this.phaseE = 0;
        }
        this.phaseF = ((byte)(this.phaseF + 1));
        if (this.phaseF > 9) {
            this.phaseF = 0;
        }
        this.canvas.syncMusic();
    }

    /**
     * Resets the clip to the canvas view rectangle. Drawing code calls it after every clipped draw
     * so that later drawing is not cut off.
     */
    public final void flushGraphics() {
        this.canvas.applyClip(this.canvas.scrollX, this.canvas.scrollY, this.canvas.viewWidth, this.canvas.viewHeight);
    }

    /**
     * Setting a state also runs its entry actions: 1 picks a new start x, 40 starts a 15-tick
     * wait, and 5 records the roll's score and starts the sheet slide from off screen. Other
     * values only change gameState.
     */
    public final void setState(int newState) {
        this.gameState = newState;
        if (this.gameState == 1) {
            this.ballX = (250 + 100 * (randomInt(5) - 2));
        }
        if (this.gameState == 40) {
            this.countdown = 15;
        }
        if (this.gameState == 5) {
            this.pendingAction = 70;
            // Scoring happens on entering state 5, while fallen pins still have a fall state above
            // 0; advanceTurn() later turns them into -1.
            recordPinScore();
            this.bannerX = (-this.canvas.areaWidth);
            this.bannerTimer = 10;
        }
    }

    /**
     * Returns 0..limit-1, or 0 when limit is 0 or less. The remainder of nextInt() lies strictly
     * between -limit and limit, so its absolute value is in range; for example, limit 5 with
     * nextInt() equal to -7 gives abs(-2) = 2.
     */
    public final int randomInt(int limit) {
        int value = 0;
        if (limit > 0) {
            Random rand = new Random();
            value = Math.abs(rand.nextInt() % limit);
        }
        return value;
    }

    /**
     * Projects a lane point onto the screen into drawX and drawY. The parameters hide the ballX
     * and ballY fields, so pins use it too. The close-up view shifts y down by 1000 and uses a
     * steeper curve and different scales.
     */
    public final void computeBallPosition(int ballX, int ballY) {
        if (this.bonusMode) {
            ballY -= 1000;
        }
        if (ballY > 5000) {
            ballY = 5000;
        }
        int width = this.canvas.areaWidth;
        int height = this.canvas.areaHeight;
        int centerX = width / 2;
        int centerY = height / 2;
        int offset = 0;
        // normalized is the distance still to go to the far end, from 5000 down to 0.
        int normalized = 5000 - ballY;
        this.rollSpeed = 200;
        if (this.bonusMode) {
            this.rollSpeed = 600;
        }
        // Perspective: distance shrinks faster near the far end of the lane
        int scaled = normalized * (this.rollSpeed + (1000 - this.rollSpeed) * normalized / 5000);

        // depth runs from 0 at y 0 to 5000 at y 5000 but rises fast at first. At y 2500, scaled is
        // 2500 * (200 + 800 * 2500 / 5000) = 1,500,000, so depth is 3500 and ballTop is 1500,
        // against a ballTop of 5000 at y 0.
        int depth = 5000 - scaled / 1000;
        int ballTop = 5000 - depth;
        this.drawX = ballX - 250;
        this.drawY = ballTop;
        if (!this.bonusMode) {
            // The sideways offset shrinks with depth: at depth 3500 the factor is 100 - 45 = 55
            // percent, and at 5000 it is 36 percent. Example: x 450 at y 2500 gives 200 * 55 / 100
            // = 110, then 1100 / 30 = 36 px right of centre.
            this.drawX = this.drawX * (100 - 100 * depth / 7700) / 100;
        } else {
            this.drawX = this.drawX * (100 - 100 * depth / 6700) / 100;
        }
        this.drawX *= 10;
        if (!this.bonusMode) {
            this.drawX /= 30;
        } else {
            this.drawX /= 25;
        }
        // In the normal view the far end sits at height - 75. y 0 maps to 5000 * 10 / 550 = 90 px
        // below it and y 2500 to 27 px below, so most of the screen travel is spent in the near
        // half.
        this.drawY *= 10;
        if (!this.bonusMode) {
            this.drawY /= 550;
        } else {
            this.drawY /= 450;
        }
        this.drawX += centerX;
        if (!this.bonusMode) {
            this.drawY += height - 75;
        } else {
            this.drawY += centerY - 16;
        }
    }

    /**
     * Draws one pin at a lane point. priority is the pin's fall state and pinFrame its heading in
     * degrees; in the close-up view these pick one of 33 frames, while the normal view uses a
     * single sprite. The sprite set follows the player, as in drawBallFrame().
     */
    public final void drawPinSprite(int pinX, int pinY, int pinFrame, int priority) {
        computeBallPosition(pinX, pinY);
        int baseFrame = 0;
        int spriteIndex = baseFrame;
        // The fall state picks a band of eight frames and heading / 45 picks a frame within it.
        // Bands start at 1 for fall states of 50 and up, 9 for 35..49, 17 for 10..34 and 25 for
        // 1..9, while 0 gives frame 0. Example: fall 60 with heading 100 gives 1 + 2 = 3.
        if (priority >= 50) {
            spriteIndex = baseFrame + 1;
        }
        if (priority < 50) {
            spriteIndex = baseFrame + 9;
        }
        if (priority < 35) {
            spriteIndex = baseFrame + 17;
        }
        if (priority < 10) {
            spriteIndex = baseFrame + 25;
        }
        if (priority < 1) {
            spriteIndex = 0;
        }
        spriteIndex += pinFrame / 45;
        if (spriteIndex < 0) {
            spriteIndex = 0;
        }
        // The clamp keeps the index inside the 33-entry close-up arrays.
        if (spriteIndex > 32) {
            spriteIndex = 32;
        }
        int useUp = 0;
        // In a two-player game player 1 gets the first set; in a one-player game soloMode decides.
        // forcedFlag overrides both.
        if (this.playerCount > 1) {
            if (this.currentPlayer == 1) {
                useUp = 1;
            }
        } else if (this.soloMode) {
            useUp = 1;
        } else {
            useUp = 0;
        }
        if (this.forcedFlag) {
            useUp = 1;
        }
        if (this.bonusMode) {
            if (useUp == 1) {
                this.upSprites[spriteIndex].draw(this.drawX, this.drawY, 33);
            } else {
                this.downSprites[spriteIndex].draw(this.drawX, this.drawY, 33);
            }
        } else if (useUp == 1) {
            this.altBallSprite.draw(this.drawX, this.drawY, 33);
        } else {
            this.ballSprite.draw(this.drawX, this.drawY, 33);
        }
    }

    /**
     * Draws the rolling ball at a lane point. A rotation frame is chosen from frameCount and moved
     * into one of four distance bands; within a band the ball is narrowed by level / 350 px as it
     * moves away.
     */
    public final void drawBallFrame(int ballX, int ballY) {
        int frame;
        // The frames cycle 0, 1, 2, 1. A fast ball steps every tick and a slower one every second
        // tick (frameCount % 8 / 2).
        if (this.ballSpeed > 110) {
            frame = this.frameCount % 4;
        } else {
            frame = this.frameCount % 8 / 2;
        }
        if (frame == 3) {
            frame = 1;
        }
        // In the normal view, y up to 1500 uses frames 0..2, above 1500 frames 3..5, above 3000
        // frames 6..8 and above 4500 frames 9..11, and level restarts in each band. Example: y
        // 2200 gives frame + 3 and level 700, so the ball is 2 px narrower and 1 px lower. The
        // close-up always uses frames 3..5, with level = y - 3500 capped at 1000.
        int level = ballY;
        if (this.bonusMode) {
            level = ballY - 3500;
            frame += 3;
            if (level > 1000) {
                level = 1000;
            }
        } else {
            if (ballY > 1500) {
                level = ballY - 1500;
                frame += 3;
            }
            if (ballY > 3000) {
                level = ballY - 3000;
                frame += 3;
            }
            if (ballY > 4500) {
                level = ballY - 4500;
                frame += 3;
            }
        }
        computeBallPosition(ballX, ballY);
        int shrinkX = level / 350;
        int shrinkY = level / 600;
        this.drawY += shrinkY;
        int w = this.digitSprites[frame].getWidth() - shrinkX;
        int h = this.digitSprites[frame].getHeight() - shrinkX;

        int w2 = w / 2;
        int h2 = h / 2;

        // leftClip and topClip are the left edges of the left and right halves. bottomClip and
        // midClip are the top edges of the upper and lower halves, with the ball's base at drawY.
        int leftClip = this.drawX - w2;
        int topClip = this.drawX;
        int bottomClip = this.drawY - h;
        int midClip = this.drawY - h2;

        Sprite ballSprite;
        if (this.playerCount > 1) {
            if (this.currentPlayer == 1) {
                ballSprite = this.digitSprites[frame];
            } else {
                ballSprite = this.digitSpritesAlt[frame];
            }
        } else {
            if (this.soloMode) {
                ballSprite = this.digitSprites[frame];
            } else {
                ballSprite = this.digitSpritesAlt[frame];
            }
        }

        if (this.forcedFlag) {
            ballSprite = this.digitSprites[frame];
        }

        // Ball is drawn as four clipped quarters, the lower ones over the shadow sprite
        this.canvas.intersectClip(0, 0, this.screenWidth, this.screenHeight);
        // The upper quarters are clipped one pixel taller than half and the lower ones eight
        // taller, so the lower clips reach below drawY. With w and h reduced by shrinkX, each clip
        // shows less of the sprite.
        this.canvas.applyClip(leftClip, bottomClip, w2, h2 + 1);
        ballSprite.draw(leftClip, bottomClip, 20);
        this.canvas.applyClip(topClip, bottomClip, w2, h2 + 1);
        ballSprite.draw(this.drawX + w2, bottomClip, 24);
        this.canvas.applyClip(leftClip, midClip, w2, h2 + 8);
        this.digitSprites[12].draw(leftClip, this.drawY, 6);
        ballSprite.draw(leftClip, this.drawY, 36);
        this.canvas.applyClip(topClip, midClip, w2, h2 + 8);
        this.digitSprites[12].draw(this.drawX + w2, this.drawY, 10);
        ballSprite.draw(this.drawX + w2, this.drawY, 40);
        // Restores the full view clip after the quarters have been drawn.
        flushGraphics();
    }

    /**
     * Draws one replay frame: either a step of the wipe into the close-up, or the background with
     * the pins and ball at timeIndex. In state 4, advanceRecord() has already moved timeIndex
     * forward, so the decrements here during the wipe hold the replay still.
     */
    public final void updateAnimation() {
        // The first time the replayed ball passes y 4000 outside the close-up, the replay jumps
        // back 20 records and the wipe starts, so the close-up shows the approach again, resuming
        // about 20 records earlier.
        if ((this.animPhase == 0) &&
                (this.ballHistory[1][this.timeIndex] > 4000) && (!this.bonusMode)) {
            this.timeIndex -= 20;
            this.animPhase = 1;
            this.animStep = 0;
        }
        if (this.animPhase == 1) {
            this.timeIndex -= 1;
            this.animStep += 1;
            this.canvas.setDrawColor(0);

            // Two black bands grow out from the centre line, each a = centerY * animStep / 6 tall,
            // and cover the screen at step 6, when the close-up starts.
            int a = this.centerY * this.animStep / 6;
            this.canvas.fillArea(0, this.centerY - a, this.screenWidth, a);

            this.canvas.fillArea(0, this.centerY, this.screenWidth, a);

            if (this.animStep >= 6) {
                this.animPhase = 2;
                this.animStep = 0;
                this.bonusMode = true;
            }
            return;
        }
        int x = 0;
        int y = 0;
        if (this.bonusMode) {
            this.iconSprite.draw(this.centerX, this.centerY, 3);
        } else {
            drawFrameHud();
        }
        // Before throwStart the pins have no motion records, so column 0 is drawn with the ball on
        // top. In the aiming states timeIndex is 0, so no ball is drawn.
        if (this.timeIndex <= this.throwStart) {
            for (int i = 9; i >= 0; i--) {
                if (this.pinTrack[i][3][0] != -1) {
                    drawPinSprite(this.pinTrack[i][0][0], this.pinTrack[i][1][0], 0, 0);
                }
            }
            if (this.timeIndex > 0) {
                drawBallFrame(this.ballHistory[0][this.timeIndex], this.ballHistory[1][this.timeIndex]);
            }
        } else {
            // Columns after the throw are sorted by ascending y, so going from 9 down to 0 draws
            // far pins first. The ball is drawn first, again just before the first pin at or
            // nearer than its y, and once more if it is nearer than all pins; the last of these
            // draws sets its depth order.
            int state = this.timeIndex - this.throwStart;
            drawBallFrame(this.ballHistory[0][this.timeIndex], this.ballHistory[1][this.timeIndex]);

            for (int i = 9; i >= 0; i--) {
                if (this.pinTrack[i][3][state] != -1) {
                    if ((i < 9) &&
                            (this.ballHistory[1][this.timeIndex] < this.pinTrack[(i + 1)][1][
                                    state]) && (this.ballHistory[1][this.timeIndex] >=
                            this.pinTrack[i][1][state])) {
                        drawBallFrame(this.ballHistory[0][this.timeIndex], this.ballHistory[1][this.timeIndex]);
                    }
                    drawPinSprite(this.pinTrack[i][0][state], this.pinTrack[i][1][state], this.pinTrack[i][2][state], this.pinTrack[i][3][state]);
                }
            }

            if (this.ballHistory[1][this.timeIndex] < this.pinTrack[0][1][state]) {
                drawBallFrame(this.ballHistory[0][this.timeIndex], this.ballHistory[1][this.timeIndex]);
            }
        }
        if (this.animPhase == 2) {
            this.timeIndex -= 1;
            this.animStep += 1;
            this.canvas.setDrawColor(0);

            // The bands open from the centre until the gap equals the close-up image height: with
            // a = height * step / 8 the gap is 2a, which is the full height at step 4.
            int a = this.iconSprite.getHeight() * this.animStep / 2 / 4;
            this.canvas.fillArea(0, 0, this.screenWidth, this.centerY - a);
            this.canvas.fillArea(0, this.screenHeight - this.centerY + a, this.screenWidth, this.centerY - a);

            if (this.animStep >= 4) {
                this.animPhase = 3;
                this.animStep = 0;
            }
            return;
        }
        if (this.bonusMode) {
            // After the wipe, the close-up keeps black bars above and below the image.
            int a = (this.screenHeight - this.iconSprite.getHeight()) / 2;
            this.canvas.setDrawColor(0);

            this.canvas.fillArea(0, 0, this.screenWidth, a + 1);

            this.canvas.fillArea(0, this.screenHeight - a, this.screenWidth, a);
        }
    }

    /**
     * End-of-game screen. With one player it hands the total to the canvas and switches the
     * controller to screen 6; with two it shows both sheets and a result sprite.
     */
    public final void drawMenuScore() {
        if (this.playerCount == 1) {
            this.canvas.newScore = this.playerOneScore;

            this.screen.setScreen(6, true);
            this.screen.enabled = true;
        } else {
            int i = 0;
            int midX = this.canvas.areaWidth / 2;

            drawFrameHud();
            // The sheets are drawn only on tall views, so the totals compared below are the ones
            // left by the most recent drawPlayerFrames() calls, in state 5 or here.
            if (this.canvas.viewHeight > 265) {
                drawPlayerFrames(0);
                drawPlayerFrames(1);
            }
            int midY = this.canvas.areaHeight / 2;

            // A tie takes the second branch.
            if (this.playerOneScore > this.playerTwoScore) {
                this.centerSprites[1].draw(midX - 20, midY, 3);
            } else {
                this.centerSprites[3].draw(midX - 20, midY, 3);
            }
            this.leftArrowSprite.draw(midX + 35, midY, 3);
        }
    }

    /**
     * Shown when exactly nine pins are down. It loads icon set 8 or 9 according to the player,
     * slides slots 0 and 1 to the centre, then shows slots 2, 3 and 4 for 11 ticks each, holds for
     * 30 ticks and enters state 5. Slot 5 blinks until step 3. A tap above the bottom 30 px skips
     * straight to state 5.
     */
    public final void runIntro() {
        int y = this.centerY - 40;
        if (this.subState == 0) {
            if (this.playerCount > 1) {
                if (this.currentPlayer == 1) {
                    loadIconSet(8);
                } else {
                    loadIconSet(9);
                }
            } else if (this.soloMode) {
                loadIconSet(8);
            } else {
                loadIconSet(9);
            }
            if (this.forcedFlag) {
                loadIconSet(8);
            }
            this.animX = 0;
            this.subState = 1;
        }
        if (this.subState == 1) {
            this.animX = this.canvas.stepToward(this.animX, this.centerX, 5);

            int x = this.animX;
            this.iconSprites[0].draw(x, y, 17);
            this.iconSprites[1].draw(x, y, 17);
            // The sound plays and timing starts only once animX lands exactly on centerX.
            if (this.animX == this.centerX) {
                this.canvas.playSfx(3, 0, true);
                this.subState = 2;
                this.subTimer = 0;
            }
        }
        if ((this.subState == 2) || (this.subState == 3) || (this.subState == 4) || (this.subState == 5)) {
            this.subTimer += 1;
            if ((this.subTimer > 10) && (this.subState != 5)) {
                this.subState += 1;
                this.subTimer = 0;
            }
            if ((this.subTimer > 30) && (this.subState == 5)) {
                this.subState = 6;
                this.subTimer = 0;
            }
            int index = 0;
            int x = this.centerX;
            if (this.subState == 2) {
                index = 2;
            }
            if (this.subState == 3) {
                index = 3;
            }
            if (this.subState >= 4) {
                index = 4;
            }
            this.iconSprites[0].draw(x, y, 17);
            this.iconSprites[index].draw(x, y, 17);
        }
        int z = this.centerY - 50;

        if (((this.subState <= 2) && (this.frameCount / 4 % 2 == 0)) ||
                (this.subState > 2)) {
            this.iconSprites[5].draw(this.centerX, z, 17);
        }

        if (this.canvas.hitTest(0, 0, this.screenWidth, this.screenHeight - 30)) {
            this.canvas.actionKey2 = 5;
        }

        if ((this.subState == 6) || (this.canvas.actionKey2 == 5)) {
            setState(5);
        }
    }

    /**
     * Shown for a ball that left the lane. It loads icon set 6 or 7, slides rows of slot 0 in from
     * both sides (three upper, four lower), then steps through overlays of slots 1, 2 and 3. From
     * step 4 each sprite is jittered every tick by randomInt(i + 10) px, and a 30-tick hold
     * follows.
     */
    public final void runSlide() {
        if (this.subState == 0) {
            if (this.playerCount > 1) {
                if (this.currentPlayer == 1) {
                    loadIconSet(6);
                } else {
                    loadIconSet(7);
                }
            } else if (this.soloMode) {
                loadIconSet(6);
            } else {
                loadIconSet(7);
            }
            if (this.forcedFlag) {
                loadIconSet(6);
            }
            this.animX = -20;
            this.subState = 1;
        }
        int z = this.centerY - 50;

        if (((this.subState <= 2) && (this.frameCount / 4 % 2 == 0)) ||
                (this.subState > 2)) {
            this.iconSprites[4].draw(this.centerX, z, 17);
        }
        int y = this.centerY - 40;
        int x = this.centerX + 45;

        int offset = 0;
        if (this.subState == 1) {
            this.animX = this.canvas.stepToward(this.animX, x, 8);

            int sx = this.animX;
            for (int i = 0; i < 3; i++) {
                // The upper row enters from the right edge as sx grows, mirroring the lower row.
                this.iconSprites[0].draw(this.screenWidth - sx + 35 + i * 30, y - 20, 17);
            }
            for (int i = 0; i < 4; i++) {
                this.iconSprites[0].draw(sx - i * 30, y, 17);
            }
            // The slide ends 10 px before the target instead of waiting for exact arrival.
            if (this.animX > x - 10) {
                this.subState = 2;
                this.subTimer = 0;
            }
        }
        if ((this.subState == 2) || (this.subState == 3) || (this.subState == 4) || (this.subState == 5)) {
            this.subTimer += 1;
            if ((this.subTimer > 10) && (this.subState != 5)) {
                if (this.subState == 3) {
                    this.canvas.playSfx(5, 0, true);
                }
                this.subState += 1;
                this.subTimer = 0;
            }
            if ((this.subTimer > 30) && (this.subState == 5)) {
                this.subState = 6;
                this.subTimer = 0;
            }
            int index = 0;
            if (this.subState == 2) {
                index = 1;
            }
            if (this.subState == 3) {
                index = 2;
            }
            if (this.subState >= 4) {
                index = 3;
            }
            int sy = y;
            for (int i = 0; i < 3; i++) {
                int sx = this.screenWidth - x + 15 + i * 30;

                if (this.subState >= 4) {
                    sy = y + randomInt(i + 10);
                }
                this.iconSprites[0].draw(sx, sy - 20, 17);
                this.iconSprites[index].draw(sx, sy - 20, 17);
            }
            for (int i = 0; i < 4; i++) {
                int sx = x - i * 30;

                if (this.subState >= 4) {
                    sy = y + randomInt(i + 10);
                }
                this.iconSprites[0].draw(sx, sy, 17);
                this.iconSprites[index].draw(sx, sy, 17);
            }
        }
        if (this.canvas.hitTest(0, 0, this.screenWidth, this.screenHeight - 30)) {
            this.canvas.actionKey2 = 5;
        }
        if ((this.subState == 6) || (this.canvas.actionKey2 == 5)) {
            setState(5);
        }
    }

    /**
     * Shown for the split pattern. It loads icon set 4 or 5 and slides slot 0 in from both edges
     * to 20 px. Later steps swap the left and right images and add blinking overlays from steps 3
     * and 5, where a sound also plays. After a 30-tick hold, slots 2 and 6 move off at 5 px per
     * tick, and state 5 follows once they pass -50.
     */
    public final void runLaunch() {
        if (this.subState == 0) {
            if (this.playerCount > 1) {
                if (this.currentPlayer == 1) {
                    loadIconSet(4);
                } else {
                    loadIconSet(5);
                }
            } else if (this.soloMode) {
                loadIconSet(4);
            } else {
                loadIconSet(5);
            }
            if (this.forcedFlag) {
                loadIconSet(4);
            }
            this.animX = 0;
            this.subState = 1;
        }
        int y = this.centerY - 35;
        if (this.subState == 1) {
            int i = 0;
            this.animX = this.canvas.stepToward(this.animX, 20, 4);

            int sx = this.animX;
            this.iconSprites[0].draw(sx, y, 17);
            this.iconSprites[0].draw(this.screenWidth - sx, y, 17);
            if (this.animX == 20) {
                this.subState = 2;
                this.subTimer = 0;
            }
        }
        if ((this.subState == 2) || (this.subState == 3) || (this.subState == 4) || (this.subState == 5) || (this.subState == 6)) {
            this.subTimer += 1;
            if ((this.subTimer > 10) && (this.subState != 6)) {
                this.subState += 1;
                this.subTimer = 0;
                if (this.subState == 3) {
                    this.canvas.playSfx(4, 0, true);
                }
                if (this.subState == 5) {
                    this.canvas.playSfx(4, 0, true);
                }
            }
            if ((this.subTimer > 30) && (this.subState == 6)) {
                this.subState = 7;
                this.subTimer = 0;
            }
            int index = 0;
            int index2 = 0;
            if (this.subState == 2) {
                index = 1;
            }
            if (this.subState == 3) {
                index = 2;
            }
            if (this.subState == 4) {
                index = 2;
                index2 = 5;
            }
            if (this.subState >= 5) {
                index = 2;
                index2 = 6;
            }
            this.iconSprites[index].draw(20, y, 17);
            this.iconSprites[index2].draw(this.screenWidth - 20, y, 17);
            if (this.subState > 2) {
                // Alternates between slots 3 and 4 every six ticks; on the right, slots 7 and 8 do
                // the same.
                this.iconSprites[3 + this.frameCount / 6 % 2].draw(0, y, 0);
            }
            if (this.subState > 4) {
                this.iconSprites[7 + this.frameCount / 6 % 2].draw(this.screenWidth - 20 + 20, y, 24);
            }
        }

        int z = this.centerY - 55;

        if (((this.subState <= 2) && (this.frameCount / 4 % 2 == 0)) ||
                (this.subState > 2)) {
            this.iconSprites[9].draw(this.centerX, z, 17);
        }

        if (this.subState == 7) {
            y = this.centerY - 35;
            int sx = 20 - this.subTimer * 5;
            this.subTimer += 1;
            this.iconSprites[2].draw(sx, y, 17);
            this.iconSprites[6].draw(this.screenWidth - sx, y, 17);
            if (sx < -50) {
                this.subState = 8;
                this.subTimer = 0;
            }
        }

        if (this.canvas.hitTest(0, 0, this.screenWidth, this.screenHeight - 30)) {
            this.canvas.actionKey2 = 5;
        }

        if ((this.subState == 8) || (this.canvas.actionKey2 == 5)) {
            setState(5);
        }
    }

    /**
     * Shown when all ten pins are down. The image slides from x 100 to the centre, slots 1 and
     * then 2 are overlaid at steps 3 and 4, it holds for 30 ticks and then leaves to the left at
     * 20 px per tick. The sound plays at the start for the player-one set and when step 2 ends for
     * the other set.
     */
    public final void runSpecial(int sideBonus) {
        int index = 0;
        if (this.subState == 0) {
            if (this.playerCount > 1) {
                if (this.currentPlayer == 1) {
                    this.isLeftTurn = true;
                } else {
                    this.isLeftTurn = false;
                }
            } else if (this.soloMode) {
                this.isLeftTurn = true;
            } else {
                this.isLeftTurn = false;
            }
            if (this.forcedFlag) {
                this.isLeftTurn = true;
            }
            if (this.isLeftTurn) {
                // The mode is 0 or 1 by turn, plus 2 * sideBonus, so sideBonus picks slot 3's
                // frame and the turn picks the triple in slots 0..2. For example, the other
                // player's turn with sideBonus 1 gives mode 3.
                loadIconSet(0 + sideBonus * 2);
            } else {
                loadIconSet(1 + sideBonus * 2);
            }
            this.animX = 100;
            this.subState = 1;
            if (this.isLeftTurn) {
                this.canvas.playSfx(7, 0, true);
            }
        }
        if (this.subState == 1) {
            this.animX = this.canvas.stepToward(this.animX, this.centerX, 4);

            int sx = this.animX - 30;
            int sy = this.centerY - 30;
            this.iconSprites[0].draw(sx, sy, 0);
            if (this.animX == this.centerX) {
                this.subState = 2;
                this.subTimer = 0;
            }
        }
        if ((this.subState == 2) || (this.subState == 3) || (this.subState == 4) || (this.subState == 5)) {
            this.subTimer += 1;
            if ((this.subTimer > 10) && (this.subState != 5)) {
                if ((!this.isLeftTurn) && (this.subState == 2)) {
                    this.canvas.playSfx(7, 0, true);
                }
                this.subState += 1;
                this.subTimer = 0;
            }
            if ((this.subTimer > 30) && (this.subState == 5)) {
                this.subState = 6;
                this.subTimer = 0;
            }

            int sx = this.centerX - 30;
            int sy = this.centerY - 30;
            this.iconSprites[0].draw(sx, sy, 0);
            if (this.subState == 3) {
                this.iconSprites[1].draw(sx, sy, 0);
            }
            if (this.subState >= 4) {
                this.iconSprites[2].draw(sx, sy, 0);
            }

        }

        int z = this.centerY - 55;

        if (((this.subState <= 2) && (this.frameCount / 4 % 2 == 0)) ||
                (this.subState > 2)) {
            this.iconSprites[3].draw(this.centerX, z, 17);
        }

        if (this.subState == 6) {
            int sx = this.centerX - 30 - this.subTimer * 20;
            int sy = this.centerY - 30;
            this.subTimer += 1;
            this.iconSprites[0].draw(sx, sy, 0);
            if (sx < -80) {
                this.subState = 7;
                this.subTimer = 0;
            }
        }

        if (this.canvas.hitTest(0, 0, this.screenWidth, this.screenHeight - 30)) {
            this.canvas.actionKey2 = 5;
        }

        if ((this.subState == 7) || (this.canvas.actionKey2 == 5)) {
            setState(5);
        }
    }

    public final void drawFrameHud() {
        int x = 0;
        int y = this.screenHeight + 10;
        this.headerSprite.draw(this.centerX, y, 33);
        this.topBanner.draw(this.centerX, this.screenHeight - 160, 17);
    }

    /**
     * Drawn on every tick at the view's far corner, where frame() treats a tap in the last 30 by
     * 20 px as action 6.
     */
    public final void drawScoreHud() {
        int x = this.canvas.viewWidth;
        int y = this.canvas.viewHeight;
        this.rightArrowSprite.draw(x, y, 40);
    }

    /**
     * Marks the start position: ballX 50..450 gives sprite index 0..4 and x 12..112. For example,
     * 350 gives index 3 at x 87.
     */
    public final void drawLevel() {
        int y = this.screenHeight + 2;
        int x = this.ballX / 4;
        int index = this.ballX / 100;
        this.levelSprites[index].draw(x, y, 33);
    }

    /**
     * Aim gauge: a fill clipped to |index * 6| + 4 px from centerX, extending right for positive
     * values and left otherwise. In state 1 it follows pendulum / 2; in state 20 it stays at the
     * chosen aim. Example: pendulum 12 gives index 6 and a fill 40 px to the right of centre.
     */
    public final void drawPlayerName() {
        int midX = this.canvas.viewWidth / 2;
        int y = this.canvas.viewHeight - 30;
        int index = this.pendulum / 2;
        if (this.gameState == 20) {
            index = this.aimOffset / 2;
        } else {
            this.subtitleSprite.draw(midX, y - 10, 3);
        }
        this.titleSprite.draw(midX, y, 3);
        int size = this.canvas.absolute(index * 6) + 4;
        if (index > 0) {
            this.canvas.applyClip(this.centerX, y - 15, size, 30);
        } else {
            this.canvas.applyClip(this.centerX - size, y - 15, size, 30);
        }
        this.scoreSprite.draw(midX, y, 3);
        flushGraphics();
    }

    /**
     * Spin gauge in state 20: the clip is |pendulum * 2| wide, so the ±40 swing fills up to 80 px
     * on either side. A press counts as spin only at 20 or beyond.
     */
    public final void drawFrameTotal() {
        int midX = this.canvas.viewWidth / 2;
        int y = this.canvas.viewHeight - 43;
        this.frameSprite.draw(midX, y, 3);
        int size = this.canvas.absolute(this.pendulum * 2);
        if (this.pendulum > 0) {
            this.canvas.applyClip(this.centerX, y - 15, size, 30);
        } else {
            this.canvas.applyClip(this.centerX - size, y - 15, size, 30);
        }
        this.totalSprite.draw(midX, y, 3);
        flushGraphics();
    }

    /**
     * Power gauge in state 2: the clip top rises 4 px for every 5 units above 40, so pendulum 90
     * gives (90 - 40) / 5 * 4 = 40 px, and upperSprite shows only inside the clip. The second
     * adjustment undoes the first, so upperSprite is drawn at the base position.
     */
    public final void drawBonusLine() {
        int x = this.screenWidth - 15;
        int y = this.screenHeight - 20;

        this.lowerSprite.draw(x, y, 33);
        int y2 = y;

        y = y - (this.pendulum - 40) / 5 * 4;
        this.canvas.applyClip(x - 15, y - 15, 30, y2);

        y += (this.pendulum - 40) / 5 * 4;
        this.upperSprite.draw(x, y, 33);

        flushGraphics();
    }

    public final void resetSlide() {
        this.slideState = 0;
    }

    /**
     * Two-player turn start. Sprites move in from half the area height to the centre, wait there
     * for a tap, then move out to two thirds of the height. It returns true while running and
     * false once the exit target is reached, at which point tick() clears waitTicks.
     */
    public final boolean runSlideIn() {
        if (this.slideState == 0) {
            this.slideX = (this.canvas.areaHeight / 2);
            this.slideTarget = 0;
            this.slideState = 1;
        }
        if (this.slideState == 1) {
            if (this.canvas.hitTest(0, 0, this.screenWidth, this.screenHeight - 30)) {
                this.canvas.actionKey2 = 5;
            }
            if (this.canvas.actionKey2 == 5) {
                this.slideTarget = (this.canvas.areaHeight * 2 / 3);
                this.slideState = 2;
            }
        }
        if (this.slideState == 2) {
            // This check comes before the step, so the tick that reaches the target still draws
            // and the next tick returns false.
            if (this.slideX == this.slideTarget) {
                return false;
            }
        }
        this.slideX = this.canvas.stepToward(this.slideX, this.slideTarget, 4);

        // At rest the frames alternate every four ticks; while moving they stay on frame 0. Player
        // 2 uses frames 2 and 3 unless forcedFlag is set.
        int frameIndex = this.frameCount / 4 % 2;
        if (this.slideX != this.slideTarget) {
            frameIndex = 0;
        }
        if ((!this.forcedFlag) &&
                (this.currentPlayer == 2)) {
            frameIndex += 2;
        }

        int sx = this.canvas.areaWidth / 2;
        int sy = this.canvas.areaHeight / 2 - this.slideX;
        this.centerSprites[frameIndex].draw(sx, sy, 3);

        sx = this.canvas.areaWidth / 2 - 45 - this.slideX;
        sy = this.canvas.areaHeight / 2;
        this.sideSprites[frameIndex].draw(sx, sy, 3);

        sx = this.canvas.areaWidth / 2 + 45 + this.slideX;
        sy = this.canvas.areaHeight / 2;
        this.sideSprites[frameIndex].draw(sx, sy, 3);

        return true;
    }

    /**
     * Draws one player's sheet and totals and stores the total in playerOneScore or
     * playerTwoScore. The ten frames go in two rows of five, 21 px apart. Player 2's sheet slides
     * in from the other side because bannerX is negated for it.
     */
    public final void drawPlayerFrames(int playerIndex) {
        this.bannerX = this.canvas.stepToward(this.bannerX, 0, 4);

        int x = this.bannerX;
        int y;
        if (this.playerCount == 1) {
            // With one player the sheet goes at the bottom; with two, player 0 goes at the top and
            // player 1 at the bottom.
            y = this.canvas.areaHeight - this.playerOneSprite.getHeight();
        } else {
            y = playerIndex * (this.canvas.areaHeight - this.playerOneSprite.getHeight());
        }
        if (playerIndex == 1) {
            x *= -1;
        }
        this.playerOneSprite.draw(x, y, 0);

        int subState = 0;

        subState = 0;
        if (playerIndex == 1) {
            this.playerTwoSprite.draw(x + 45, y + 6, 0);
        }
        x += 21;
        y += 26;
        // For the player on turn, the frame in play is included; for the other player,
        // framesPlayed already points past their last frame. Example: if player 1 has finished
        // frame 0 and player 2 is on frame 0, player 1's sheet shows frame 0 only.
        int framesThisPlayer = this.framesPlayed[playerIndex];
        if (this.currentPlayer - 1 != playerIndex) {
            framesThisPlayer--;
        }
        boolean valid = true;
        this.scoreSum = 0;
        // scoreSum is cumulative, and once a frame's bonus is unknown, valid stays false, so the
        // totals for that frame and every later one are hidden.
        for (int frameIndex = 0; frameIndex <= framesThisPlayer; frameIndex++) {
            if (!scoreFrame(playerIndex, frameIndex)) {
                valid = false;
            }
            // The slot of the roll in progress blinks: it is hidden when frameCount % 5 is 0 or 1,
            // but only in the frame equal to framesPlayed.
            if ((this.pinScored[playerIndex][frameIndex][0]) &&
                    ((this.rollIndex != 0) || (frameIndex < this.framesPlayed[
                            playerIndex]) || (this.frameCount % 5 > 1))) {
                if (this.pinScores[playerIndex][frameIndex][0] == 10) {
                    this.canvas.drawChar('X', x - 4 - 1, y - 10);
                } else {
                    this.canvas.drawNumber(this.pinScores[playerIndex][frameIndex][0], x - 4, y - 10, 0, 0);
                }
            }
            if ((this.pinScored[playerIndex][frameIndex][1]) &&
                    ((this.rollIndex != 1) || (frameIndex < this.framesPlayed[
                            playerIndex]) || (this.frameCount % 5 > 1))) {
                // A 10 in slot 1 after a nonzero first roll can only follow a tenth-frame strike,
                // so it shows as X; otherwise a frame total of 10 after a first roll below 10
                // shows a spare.
                if ((this.pinScores[playerIndex][frameIndex][1] == 10) &&
                        (this.pinScores[playerIndex][frameIndex][0] != 0)) {
                    this.canvas.drawChar('X', x + 3 - 1, y - 10);
                } else if ((this.pinScores[playerIndex][frameIndex][0] != 10) &&
                        (this.pinScores[playerIndex][frameIndex][0] + this.pinScores[playerIndex][frameIndex][1] == 10)) {
                    this.canvas.drawChar('/', x + 3, y - 10 - 1);
                } else {
                    this.canvas.drawNumber(this.pinScores[playerIndex][frameIndex][1], x + 3, y - 10, 0, 0);
                }
            }
            // The third slot is used in the last frame only. It shows X for a 10 after a nonzero
            // second roll, '/' when a first-roll strike is followed by two rolls totalling 10
            // without a second-roll strike, and the number otherwise.
            if ((this.pinScored[playerIndex][frameIndex][2]) &&
                    ((this.rollIndex != 2) || (frameIndex < this.framesPlayed[
                            playerIndex]) || (this.frameCount % 5 > 1))) {
                if ((this.pinScores[playerIndex][frameIndex][2] == 10) &&
                        (this.pinScores[playerIndex][frameIndex][1] != 0)) {
                    this.canvas.drawChar('X', x + 10 - 1, y - 10);
                } else if ((this.pinScores[playerIndex][frameIndex][1] != 10) &&
                        (this.pinScores[playerIndex][frameIndex][1] + this.pinScores[playerIndex][frameIndex][2] == 10) &&
                        (this.pinScores[playerIndex][frameIndex][0] == 10)) {
                    this.canvas.drawChar('/', x + 10, y - 10 - 1);
                } else {
                    this.canvas.drawNumber(this.pinScores[playerIndex][frameIndex][2], x + 10, y - 10, 0, 0);
                }
            }
            if (valid == true) {
                this.canvas.drawNumber(this.scoreSum, x + 1, y, 1, 0);
            }
            x += 21;
            // After the fifth frame the cursor moves down 20 px and back to the start of the row.
            if (frameIndex == 4) {
                y += 20;
                x = this.bannerX;
                if (playerIndex == 1) {
                    x *= -1;
                }
                x += 21;
            }
        }
        if ((this.bannerTimer > 0) && (this.frameCount % 5 == 4)) {
            this.bannerTimer -= 1;
        }
        if (playerIndex == 0) {
            this.playerOneScore = this.scoreSum;
        }
        if (playerIndex == 1) {
            this.playerTwoScore = this.scoreSum;
        }
    }

    // Sums the next rolls after the given one; -1 if they are not played yet
    public final int findNextPinValue(int playerIndex, int frameIndex, int rollIndex, int framesAhead) {
        // Walks every slot after the given roll in order and adds only those marked as played, so
        // unplayed third slots and the empty second slot after a strike are skipped. Example: a
        // strike in frame 3 followed by 3 and 4 in frame 4, with framesAhead 2, skips slots 1 and
        // 2 of frame 3 and returns 3 + 4 = 7.
        int sum = 0;

        rollIndex++;
        if (rollIndex > 2) {
            rollIndex = 0;
            frameIndex++;
        }
        // rollTemp starts at the given roll only for the first frame. The inner loop leaves it at
        // 3, and the check above resets it to 0 for each later frame.
        int rollTemp = rollIndex;
        for (int frameTemp = frameIndex; frameTemp < 10; frameTemp++) {
            if (rollTemp > 2) {
                rollTemp = 0;
            }
            for (; rollTemp < 3; rollTemp++) {
                if (this.pinScored[playerIndex][frameTemp][rollTemp]) {
                    sum += this.pinScores[playerIndex][frameTemp][rollTemp];
                    framesAhead--;
                    if (framesAhead == 0) {
                        return sum;
                    }
                }
            }
        }
        // This is also reached when the search starts past frame 9.
        return -1;
    }

    /**
     * Adds this frame's recorded rolls into scoreSum and returns false when a bonus needs rolls
     * not yet played. Frames 0 to 8 take bonuses: a first roll of 10 takes the next two rolls.
     * A second roll that brings the frame to 10 takes the next one roll.
     * Frame 9 only sums its own rolls.
     */
    public final boolean scoreFrame(int playerIndex, int frameIndex) {
        // Example: 7 then 3 in frame 2, with 5 as the first roll of frame 3, adds 7, 3 and a bonus
        // of 5, 15 in all. Before frame 3 is played it adds 10 and returns false.
        boolean valid = true;
        for (int rollIndex = 0; rollIndex < 3; rollIndex++) {
            if (this.pinScored[playerIndex][frameIndex][rollIndex]) {
                this.scoreSum += this.pinScores[playerIndex][frameIndex][rollIndex];
                if (frameIndex < 9) {
                    if ((rollIndex == 1) &&
                            (this.pinScores[playerIndex][frameIndex][(rollIndex - 1)] + this.pinScores[playerIndex][frameIndex][rollIndex] == 10)) {
                        int extra;
                        if ((extra = findNextPinValue(playerIndex, frameIndex, rollIndex, 1)) == -1) {
                            valid = false;
                        } else {
                            this.scoreSum += extra;
                        }
                    }
                    if ((rollIndex == 0) && (this.pinScores[playerIndex][frameIndex][rollIndex] == 10)) {
                        int extra;
                        if ((extra = findNextPinValue(playerIndex, frameIndex, rollIndex, 2)) == -1) {
                            valid = false;
                        } else {
                            this.scoreSum += extra;
                        }
                    }
                }
            }
        }
        return valid;
    }

    /**
     * Pins hit on this roll have a fall state above 0, while pins cleared earlier hold -1, so only
     * this roll's pins are counted. It adds with += to a slot that resetRound() zeroed.
     */
    public final void recordPinScore() {
        for (int i = 0; i < 10; i++) {
            if (this.pinState[i][0] > 0) {
                this.pinScores[(this.currentPlayer - 1)][this.framesPlayed[(
                        this.currentPlayer - 1)]][this.rollIndex] += 1;
            }
        }
        this.pinScored[(this.currentPlayer - 1)][this.framesPlayed[(
                this.currentPlayer - 1)]][this.rollIndex] = true;
    }

    /**
     * Called after the sheet is shown. It clears fallen pins, then moves on to the next roll,
     * frame or player. Frames 0..8 end after a strike or the second roll. The last frame allows a
     * third roll after a strike or spare and resets the rack whenever all pins are down. After the
     * last player's tenth frame it enters state 6.
     */
    public final void advanceTurn() {
        boolean knockedDown = true;
        // knockedDown ends up true only if no pin is standing (fall state 0).
        for (int i = 0; i < 10; i++) {
            if (this.pinState[i][0] == 0) {
                knockedDown = false;
            }
            if (this.pinState[i][0] > 0) {
                this.pinState[i][0] = -1;
            }
        }
        // Tenth frame with two players: when player 1 finishes, currentPlayer becomes 2 and that
        // player plays their tenth frame; after that currentPlayer is 3, above playerCount, and
        // the game ends.
        if (this.framesPlayed[(this.currentPlayer - 1)] == 9) {
            if (this.rollIndex == 0) {
                if (knockedDown == true) {
                    resetPins();
                }
                this.rollIndex += 1;
                resetTurn();
                return;
            }
            if (this.rollIndex == 1) {
                // Without a strike or spare, the frame ends after two rolls.
                if ((this.pinScores[(this.currentPlayer - 1)][9][0] != 10) &&
                        (this.pinScores[(this.currentPlayer - 1)][9][0] + this.pinScores[(this.currentPlayer - 1)][9][1] != 10)) {
                    this.framesPlayed[(this.currentPlayer - 1)] = 10;
                    this.currentPlayer += 1;
                    if (this.currentPlayer > this.playerCount) {
                        setState(6);
                        return;
                    }
                    resetFrame();
                    return;
                }
                if (knockedDown == true) {
                    resetPins();
                }
                this.rollIndex += 1;
                resetTurn();
                return;
            }
            if (this.rollIndex == 2) {
                this.framesPlayed[(this.currentPlayer - 1)] = 10;
                this.currentPlayer += 1;
                if (this.currentPlayer > this.playerCount) {
                    setState(6);
                    return;
                }
                resetFrame();
                return;
            }
        }
        // In frames 0..8 the second roll always ends the frame, so it is treated like a cleared
        // rack.
        if (this.rollIndex == 1) {
            knockedDown = true;
        }
        if (knockedDown == true) {
            this.rollIndex = 0;
            this.framesPlayed[(this.currentPlayer - 1)] += 1;
            this.currentPlayer += 1;
            if (this.currentPlayer > this.playerCount) {
                this.currentPlayer = 1;
            }
            resetFrame();
            return;
        }
        this.rollIndex += 1;
        resetTurn();
    }

    /**
     * Moves the replay on by one record and ends it by entering state 40, either at the end of the
     * buffer or at the first unrecorded slot after the throw.
     */
    public final void advanceRecord() {
        this.timeIndex += 1;
        if (this.timeIndex >= 300) {
            setState(40);
        }
        if ((this.timeIndex > this.throwStart) &&
                (this.ballHistory[0][this.timeIndex] == -1)) {
            setState(40);
        }
    }

    /**
     * Counts down the 15 ticks set on entering state 40 and switches to state 41 on reaching 0. A
     * countdown already at 0 does nothing.
     */
    public final void tickCountdown() {
        if (this.countdown > 0) {
            this.countdown -= 1;
            if (this.countdown == 0) {
                setState(41);
            }
        }
    }

    /**
     * In state 5, pendingAction stays at 1 or more until it fires, so the sheet is drawn on every
     * tick. A value of 1 advances the turn once and clears it.
     */
    public final void updateTimers() {
        if (this.pendingAction > 0) {
            drawFrameHud();
            drawPlayerFrames(0);
            if (this.playerCount > 1) {
                drawPlayerFrames(1);
            }
        }
        if (this.pendingAction == 1) {
            advanceTurn();
            this.pendingAction = 0;
        }
    }

    /**
     * Returns a pin's contact radius: 27 when it is standing or has heading 0, and up to 81 when
     * it has fully fallen at heading 90. The heading is folded to 0..90 and multiplied by the fall
     * state. Example: heading 45 and fall 90 give 4050, then 2 * 4050 * 10 / 8100 = 10, and a
     * radius of 27 + 27 * 10 / 10 = 54.
     */
    public final int time(int index) {
        int angle = this.pinState[index][6];

        if (angle > 180) {
            angle = 360 - angle;
        }
        if (angle > 90) {
            angle = 180 - angle;
        }
        int fallFactor;
        // A fall state past 90 is mirrored, so 120 counts as 60.
        if (this.pinState[index][0] > 90) {
            fallFactor = angle * (180 - this.pinState[index][0]);
        } else {
            fallFactor = angle * this.pinState[index][0];
        }
        int radius = 27 + 27 * (2 * fallFactor * 10 / 8100) / 10;

        return radius;
    }

    // Orders the pins of one record by y so nearer pins are drawn last
    public final void sortRecords(int recordIndex) {
        // Bubble sort with nine passes, which is enough for ten entries. The four fields of a pin
        // move together, so the same row index can name different pins in different records.
        int[] temp = new int[4];
        for (int pass = 1; pass < 10; pass++) {
            for (int i = 0; i < 9; i++) {
                if (this.pinTrack[i][1][recordIndex] > this.pinTrack[(i + 1)][1][recordIndex]) {
                    temp[0] = this.pinTrack[i][0][recordIndex];
                    temp[1] = this.pinTrack[i][1][recordIndex];
                    temp[2] = this.pinTrack[i][2][recordIndex];
                    temp[3] = this.pinTrack[i][3][recordIndex];

                    this.pinTrack[i][0][recordIndex] = this.pinTrack[(i + 1)][0][recordIndex];
                    this.pinTrack[i][1][recordIndex] = this.pinTrack[(i + 1)][1][recordIndex];
                    this.pinTrack[i][2][recordIndex] = this.pinTrack[(i + 1)][2][recordIndex];
                    this.pinTrack[i][3][recordIndex] = this.pinTrack[(i + 1)][3][recordIndex];

                    this.pinTrack[(i + 1)][0][recordIndex] = temp[0];
                    this.pinTrack[(i + 1)][1][recordIndex] = temp[1];
                    this.pinTrack[(i + 1)][2][recordIndex] = temp[2];
                    this.pinTrack[(i + 1)][3][recordIndex] = temp[3];
                }
            }
        }
    }

    /**
     * Runs the whole roll in one call over 6000 ticks. Each tick moves the ball one unit up the
     * lane and bends it sideways; once the ball reaches y 4000, pins also move and contacts are
     * tested. Records are taken every recordInterval + ballSpeed / 5 ticks, and from the pins
     * onward each record also snapshots and sorts the pins. It ends in state 4, so tick() replays
     * the records.
     */
    public final void simulatePhysics() {
        int direction = 0;
        for (int tick = 0; tick < 6000; tick++) {
            // On the tick the ball reaches y 4000 its speed is halved, so record spacing and all
            // pin motion use the slower value from then on. For example, 200 becomes 100 and the
            // spacing drops from 90 ticks to 70.
            if (tick == 3999) {
                this.ballSpeed /= 2;
            }
            // Example: with ballSpeed 200 the interval is 50 + 40 = 90, so ticks 0, 90, 180 and so
            // on are recorded.
            if (tick % (this.recordInterval + this.ballSpeed / 5) == 0) {
                int recordIndex = this.recordCount;
                if (recordIndex < 300) {
                    this.recordCount += 1;

                    this.ballHistory[0][recordIndex] = this.ballX;
                    this.ballHistory[1][recordIndex] = this.ballY;
                    this.ballHistory[2][recordIndex] = this.ballSpeed;
                }
                // throwStart becomes the index of the first record at tick 4000 or later, and
                // pinTrack column 0 is then written with the pins as they stand.
                if (tick >= 4000) {
                    if (this.throwStart == 0) {
                        this.throwStart = recordIndex;
                    }
                    int trackIndex = recordIndex - this.throwStart;
                    if (trackIndex < 150) {
                        for (int i = 0; i < 10; i++) {
                            this.pinTrack[i][0][trackIndex] = this.pinState[i][1];
                            this.pinTrack[i][1][trackIndex] = this.pinState[i][2];
                            this.pinTrack[i][2][trackIndex] = this.pinState[i][6];
                            this.pinTrack[i][3][trackIndex] = this.pinState[i][0];
                        }
                    }
                    sortRecords(trackIndex);
                }
            }
            this.ballY += 1;
            if ((this.ballX < 500) && (this.ballX > 0)) {
                // Spin only builds after tick 1750, adding spinDirection every 65 ticks, so a spun
                // ball curves more the further it travels.
                if ((tick > 1750) && (tick % 65 == 0)) {
                    direction += this.spinDirection;
                }
                // drift is a period in ticks, not a distance: the ball moves one unit whenever
                // tick is a multiple of it, so a larger divisor gives a shorter period and a
                // faster sideways move. Example: with ballSpeed 200 and divisor 20, 400 / 20 = 20,
                // plus 4 gives 24; a divisor of 10 gives 44, which is over 28 and becomes 40.
                int drift = 0;
                if (direction + this.aimOffset != 0) {
                    drift = this.ballSpeed * 2 / (direction + this.aimOffset);
                }
                // The ±4 keeps the period at 5 or more, and any period beyond 28 becomes 40.
                if (drift > 0) {
                    drift += 4;
                }
                if (drift > 28) {
                    drift = 40;
                }
                if (drift < 0) {
                    drift -= 4;
                }
                if (drift < -28) {
                    drift = -40;
                }
                // The zero check guards the modulo.
                if ((drift != 0) &&
                        (tick % drift == 0)) {
                    if (drift > 0) {
                        this.ballX += 1;
                    }
                    if (drift < 0) {
                        this.ballX -= 1;
                    }
                    // Reaching either edge moves the ball well outside 0..500, so the range test
                    // above stops all further sideways motion. tick() treats a record at 540 or
                    // -40 as a ball that left the lane.
                    if (this.ballX >= 500) {
                        this.ballX = 540;
                    }
                    if (this.ballX <= 0) {
                        this.ballX = -40;
                    }
                }
            }
            // Pins only move once the ball has reached them. Moving pins (state above 0) are
            // handled first and standing pins (state 0) second; cleared pins (-1) are skipped.
            if (this.ballY >= 4000) {
                for (int pinIndex = 0; pinIndex < 10; pinIndex++) {
                    if (this.pinState[pinIndex][0] > 0) {
                        // Field 4 is forward speed. Each tick, y gains [4] / ballSpeed and the
                        // remainder builds up in field 5, which pays out one more unit once it
                        // exceeds ballSpeed. Example: [4] of 130 with ballSpeed 100 gives +1 per
                        // tick, plus an extra unit roughly every third or fourth tick.
                        if (this.pinState[pinIndex][5] > this.ballSpeed) {
                            this.pinState[pinIndex][2] += 1;
                            this.pinState[pinIndex][5] -= this.ballSpeed;
                        }
                        this.pinState[pinIndex][2] += this.pinState[pinIndex][4] / this.ballSpeed;
                        this.pinState[pinIndex][5] += this.pinState[pinIndex][4] % this.ballSpeed;

                        int steer = 0;
                        // Sideways motion uses a period, like the ball's drift: steer = [4] * 2 /
                        // [3], tested only on every third tick. It moves x one unit in the
                        // direction of steer's sign and keeps x within 0..500. A zero field 3 or a
                        // zero steer ends the test before any division or modulo.
                        if ((this.pinState[pinIndex][3] != 0) &&
                                ((steer = this.pinState[pinIndex][4] * 2 / this.
                                        pinState[pinIndex][3]) != 0) && (tick % 3 == 0) &&
                                (tick % steer == 0)) {
                            if (steer > 0) {
                                this.pinState[pinIndex][1] += 1;
                            }
                            if (steer < 0) {
                                this.pinState[pinIndex][1] -= 1;
                            }
                            if (this.pinState[pinIndex][1] > 500) {
                                this.pinState[pinIndex][1] = 500;
                            }
                            if (this.pinState[pinIndex][1] < 0) {
                                this.pinState[pinIndex][1] = 0;
                            }
                        }
                        // Every 30 ticks the heading turns by field 8, wrapped by 360, and field 8
                        // decays one step toward 0 and is held within ±45.
                        if (tick % 30 == 0) {
                            this.pinState[pinIndex][6] += this.pinState[pinIndex][8];
                            if (this.pinState[pinIndex][6] < 0) {
                                this.pinState[pinIndex][6] += 360;
                            }
                            if (this.pinState[pinIndex][6] >= 360) {
                                this.pinState[pinIndex][6] -= 360;
                            }
                            if (this.pinState[pinIndex][8] > 0) {
                                this.pinState[pinIndex][8] -= 1;
                            }
                            if (this.pinState[pinIndex][8] < 0) {
                                this.pinState[pinIndex][8] += 1;
                            }
                            if (this.pinState[pinIndex][8] > 45) {
                                this.pinState[pinIndex][8] = 45;
                            }
                            if (this.pinState[pinIndex][8] < -45) {
                                this.pinState[pinIndex][8] = -45;
                            }
                        }
                        // Every 50 ticks the fall state grows by field 7 / 20 (or / 40 when field
                        // 7 is negative), and field 7 rises by 1 each tick while the state is
                        // below 90, so the fall speeds up. Example: field 7 starting at 20 adds 1,
                        // then 3 fifty ticks later, then 6.
                        if (tick % 50 == 0) {
                            if (this.pinState[pinIndex][7] < 0) {
                                this.pinState[pinIndex][0] += this.pinState[pinIndex][7] / 40;
                            } else {
                                this.pinState[pinIndex][0] += this.pinState[pinIndex][7] / 20;
                            }
                        }
                        if (this.pinState[pinIndex][0] < 90) {
                            this.pinState[pinIndex][7] += 1;
                        }
                        if (this.pinState[pinIndex][0] > 90) {
                            this.pinState[pinIndex][0] = 90;
                        }
                        // A moving pin never returns to standing: its state stays at least 1, so
                        // it always counts as knocked down.
                        if (this.pinState[pinIndex][0] <= 0) {
                            this.pinState[pinIndex][0] = 1;
                        }
                        int dx = this.pinState[pinIndex][1] - this.ballX;

                        int dy = this.pinState[pinIndex][2] - this.ballY;

                        // 5929 is 77 squared, the ball–pin contact distance. A moving pin touched
                        // again gets a new sideways push from the ball's offset, a speed of
                        // ballSpeed - 20, and spin from speed and offset.
                        int distSq = dx * dx + dy * dy;
                        if (distSq < 5929) {
                            this.pinState[pinIndex][3] += this.pinState[pinIndex][1] - this.ballX;
                            this.pinState[pinIndex][4] = (this.ballSpeed - 20);
                            this.pinState[pinIndex][8] = (this.ballSpeed / 10 + (this.pinState[
                                    pinIndex][1] - this.ballX) / 10);
                        }
                        for (int pinIndex2 = 0; pinIndex2 < 10; pinIndex2++) {
                            if ((pinIndex != pinIndex2) &&
                                    (this.pinState[pinIndex2][0] > 0)) {
                                dx = this.pinState[pinIndex][1] - this.pinState[pinIndex2][1];

                                dy = this.pinState[pinIndex][2] - this.pinState[pinIndex2][2];

                                distSq = dx * dx + dy * dy;
                                // Two moving pins collide when they are closer than the sum of
                                // their time() radii. This pin moves 5 units on and takes the
                                // other's speed, with spin from the offset, while the other moves
                                // 5 back and loses 5 speed, never dropping below 5.
                                if (distSq < (time(pinIndex) + time(pinIndex2)) * (time(pinIndex) + time(pinIndex2))) {
                                    this.pinState[pinIndex][2] += 5;
                                    this.pinState[pinIndex][3] += -(this.pinState[pinIndex2][1] - this.pinState[pinIndex][1]);

                                    this.pinState[pinIndex][4] = this.pinState[pinIndex2][4];
                                    this.pinState[pinIndex][8] = (this.pinState[pinIndex2][4] / 10 + (this.pinState[pinIndex][1] - this.pinState[pinIndex2][1]) / 10);

                                    this.pinState[pinIndex2][2] -= 5;
                                    this.pinState[pinIndex2][4] -= 5;
                                    if (this.pinState[pinIndex2][4] < 5) {
                                        this.pinState[pinIndex2][4] = 5;
                                    }
                                }
                            }
                        }
                    }
                    // A standing pin falls when the ball comes within 77 units, or a moving pin
                    // comes within that pin's radius plus 27. Its heading comes from the sideways
                    // offset and is then mirrored according to which side and which end the hitter
                    // is on.
                    if (this.pinState[pinIndex][0] == 0) {
                        int dx = this.pinState[pinIndex][1] - this.ballX;
                        int dy = this.pinState[pinIndex][2] - this.ballY;
                        int distSq = dx * dx + dy * dy;
                        if (distSq < 5929) {
                            this.pinState[pinIndex][0] = 1;
                            this.pinState[pinIndex][2] += 5;
                            this.pinState[pinIndex][3] += this.pinState[pinIndex][1] - this.ballX;

                            // A pin knocked by the ball starts at half the ball's speed and with a
                            // fall rate of ballSpeed / 10.
                            this.pinState[pinIndex][4] = (this.ballSpeed / 2);

                            int fallFactor;
                            // Example: pin x 250 and ball x 230 give 40 * 90 / 77 = 46. With the
                            // ball at a lower y this becomes 180 - 46 = 134, and because the ball
                            // is left of the pin, 360 - 134 = 226.
                            if ((fallFactor = (this.pinState[pinIndex][1] - this.ballX) * 2) < 0) {
                                fallFactor *= -1;
                            }
                            fallFactor = 90 * fallFactor / 77;
                            if (this.ballY < this.pinState[pinIndex][2]) {
                                fallFactor = 180 - fallFactor;
                            }
                            if (this.ballX < this.pinState[pinIndex][1]) {
                                fallFactor = 360 - fallFactor;
                            }
                            this.pinState[pinIndex][6] = fallFactor;

                            this.pinState[pinIndex][7] = (this.ballSpeed / 10);
                        }
                        for (int pinIndex2 = 0; pinIndex2 < 10; pinIndex2++) {
                            if ((pinIndex != pinIndex2) &&
                                    (this.pinState[pinIndex2][0] > 0)) {
                                dx = this.pinState[pinIndex][1] - this.pinState[pinIndex2][1];

                                dy = this.pinState[pinIndex][2] - this.pinState[pinIndex2][2];

                                distSq = dx * dx + dy * dy;
                                if (distSq < (time(pinIndex2) + 27) * (time(pinIndex2) + 27)) {
                                    this.pinState[pinIndex][0] = 1;
                                    this.pinState[pinIndex][2] += 5;
                                    this.pinState[pinIndex][3] += -(this.pinState[pinIndex2][1] - this.pinState[pinIndex][1]);

                                    this.pinState[pinIndex][4] = this.pinState[pinIndex2][4];
                                    int fallFactor;
                                    if ((fallFactor = (this.pinState[pinIndex][1] - this.pinState[pinIndex2][1]) * 2) < 0) {
                                        fallFactor *= -1;
                                    }
                                    fallFactor = 90 * fallFactor / 81;
                                    if (this.pinState[pinIndex2][2] < this.pinState[pinIndex][2]) {
                                        fallFactor = 180 - fallFactor;
                                    }
                                    if (this.pinState[pinIndex2][1] < this.pinState[pinIndex][1]) {
                                        fallFactor = 360 - fallFactor;
                                    }
                                    this.pinState[pinIndex][6] = fallFactor;
                                    this.pinState[pinIndex][7] = (this.pinState[pinIndex2][4] / 10);

                                    this.pinState[pinIndex2][4] -= 5;
                                    if (this.pinState[pinIndex2][4] < 5) {
                                        this.pinState[pinIndex2][4] = 5;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // The roll is now fully recorded and the replay starts in tick().
        setState(4);
    }

    /**
     * A tap above the bottom 30 px counts as action 5. In state 5 any key moves pendingAction
     * toward 1; in state 6 it returns the controller to screen 0. A press that cuts a result
     * animation short sets 3 in that tick, so that tick's call only lowers it to 2, and one more
     * tick with a key set is needed to advance the turn.
     */
    public final void handleSelect() {
        if (this.canvas.hitTest(0, 0, this.screenWidth, this.screenHeight - 30)) {
            this.canvas.actionKey2 = 5;
        }
        if ((this.canvas.rawKey2 != 0) ||
                (this.canvas.actionKey2 != 0)) {
            if (this.gameState == 5) {
                if (this.pendingAction == 3) {
                    this.pendingAction = 2;
                } else {
                    this.pendingAction = 1;
                }
            }
            if (this.gameState == 6) {
                this.screen.setScreen(0, true);
                this.screen.enabled = true;
            }
        }
    }

    public final void handleMenu() {
        switch (this.gameState) {
            case 1:
                // Press 1 locks the aim at the current pendulum (about -21..21) and restarts the
                // gauge at 0 for the spin swing.
                this.aimOffset = this.pendulum;
                this.pendulum = 0;
                this.swingingRight = true;
                setState(20);
                break;
            case 20:
                // Spin is set only by a press at 20 or beyond in either direction; otherwise it
                // stays at the 0 set by resetTurn().
                if (this.pendulum <= -20) {
                    this.spinDirection = -1;
                }
                if (this.pendulum >= 20) {
                    this.spinDirection = 1;
                }
                setState(2);
                break;
            case 2:
                // The power gauge tops out just past 140, giving speeds just over 280.
                this.ballSpeed = (this.pendulum * 2);
                // A press while the swing is at 0 throws at the least speed, as the pins' motion
                // is divided by ballSpeed.
                if (this.ballSpeed == 0) {
                    this.ballSpeed = 2;
                }
                // A start right of centre lowers aimOffset; for example, ballX 450 subtracts 200 /
                // 20 = 10, which changes the drift divisor in simulatePhysics().
                this.aimOffset -= (this.ballX - 250) / 20;
                setState(3);
                this.finishedFlag = false;
                this.canvas.playSfx(0, 0, true);
        }
    }

    /**
     * Only action 5 is handled; other action values are ignored here.
     */
    public final void handleIdle() {
        if (this.canvas.hitTest(0, 0, this.screenWidth, this.screenHeight - 30)) {
            this.canvas.actionKey2 = 5;
        }
        switch (this.canvas.actionKey2) {
            case 5:
                handleMenu();
        }
    }

    /**
     * Steps 3 per tick and reverses at ±20, so the value runs from -21 to 21.
     */
    public final void updateSwingDown() {
        if (this.swingingRight) {
            this.pendulum += 3;
        } else {
            this.pendulum -= 3;
        }
        if (this.pendulum <= -20) {
            this.swingingRight = true;
        }
        if (this.pendulum >= 20) {
            this.swingingRight = false;
        }
    }

    /**
     * The step grows with distance from 0, |pendulum| / 5 + 1, so the gauge moves slowly near the
     * centre and fast near ±40. Example: the step is 1 from 0 to 4, 2 from 5, and 7 at 30.
     */
    public final void updateSwing() {
        int delta = this.canvas.absolute(this.pendulum) / 5 + 1;
        if (this.swingingRight) {
            this.pendulum += delta;
        } else {
            this.pendulum -= delta;
        }
        if (this.pendulum <= -40) {
            this.swingingRight = true;
        }
        if (this.pendulum >= 40) {
            this.swingingRight = false;
        }
    }

    /**
     * Any value at or below 40 turns the gauge upward, so it goes from the spin value straight
     * into a climb of 8 per tick and then bounces between about 40 and just past 140.
     */
    public final void updateSwingWide() {
        if (this.swingingRight) {
            this.pendulum += 8;
        } else {
            this.pendulum -= 8;
        }
        if (this.pendulum <= 40) {
            this.swingingRight = true;
        }
        if (this.pendulum >= 140) {
            this.swingingRight = false;
        }
    }

    /**
     * Acts on gameState. A state set by one block is seen by the blocks after it in the same call;
     * for example, simulatePhysics() sets state 4 and the replay block runs in the same tick.
     */
    public final void tick() {
        if ((this.gameState == 1) || (this.gameState == 20) || (this.gameState == 2)) {
            updateAnimation();
            // In a two-player game each turn starts with runSlideIn(); aiming, gauges and presses
            // begin once it has finished.
            if ((this.waitTicks <= 0) || (this.playerCount <= 1)) {
                if (this.gameState == 1) {
                    updateSwingDown();
                    drawPlayerName();
                    drawLevel();
                }
                if (this.gameState == 20) {
                    updateSwing();
                    drawPlayerName();
                    drawFrameTotal();
                    drawLevel();
                }
                if (this.gameState == 2) {
                    updateSwingWide();
                    drawBonusLine();
                    drawLevel();
                }
                handleIdle();
            } else if (!runSlideIn()) {
                this.waitTicks = 0;
                resetSlide();
            }
        }
        if (this.gameState == 3) {
            simulatePhysics();
        }
        if (this.gameState == 4) {
            advanceRecord();
            // Checks bounds and the empty-slot marker before replaying, since advanceRecord() may
            // already have switched to state 40.
            if ((this.timeIndex < 300) && (this.ballHistory[0][this.timeIndex] !=
                    -1)) {
                updateAnimation();
            }
            // Once the replay passes the throw start, the knock-down sound plays once: one sound
            // for 1 or 2 pins, another for 3 or more, and none for 0.
            if ((this.timeIndex > this.throwStart) && (!this.finishedFlag)) {
                this.finishedFlag = true;
                int pinsFallen = 0;
                for (int i = 0; i < 10; i++) {
                    if (this.pinState[i][0] > 0) {
                        pinsFallen++;
                    }
                }
                if ((pinsFallen > 0) && (pinsFallen < 3)) {
                    this.canvas.playSfx(1, 0, true);
                }
                if (pinsFallen >= 3) {
                    this.canvas.playSfx(2, 0, true);
                }
            }
        }
        if (this.gameState == 40) {
            tickCountdown();
        }
        // Picks one result animation per tick in priority order: all ten down, the split pattern,
        // a ball that left the lane, then exactly nine down. If none applies it goes straight to
        // state 5. Pins cleared on an earlier roll (-1) count as down here.
        if (this.gameState == 41) {
            boolean actionTaken = false;
            updateAnimation();

            int pinsFallen = 0;
            for (int i = 0; i < 10; i++) {
                if ((this.pinState[i][0] > 0) || (this.pinState[i][0] == -1)) {
                    pinsFallen++;
                }
            }
            if (pinsFallen == 10) {
                // sideBonus is 0 when a fresh rack went down in one roll (the first roll, or a
                // tenth-frame roll after a strike, double strike or spare) and 1 when the roll
                // cleared the pins left standing.
                if (this.rollIndex == 0) {
                    runSpecial(0);
                }
                if (this.rollIndex == 1) {
                    if (this.pinScores[(this.currentPlayer - 1)][this.framesPlayed[(
                            this.currentPlayer - 1)]][0] != 10) {
                        runSpecial(1);
                    } else {
                        runSpecial(0);
                    }
                }
                if (this.rollIndex == 2) {
                    if ((this.pinScores[(this.currentPlayer - 1)][this.framesPlayed[(
                            this.currentPlayer - 1)]][0] == 10) &&
                            (this.pinScores[(this.currentPlayer - 1)][this.framesPlayed[(
                                    this.currentPlayer - 1)]][1] != 10)) {
                        runSpecial(1);
                    } else {
                        runSpecial(0);
                    }
                }
                actionTaken = true;
            }
            // Pins 0, 1, 2, 4, 7 and 8 are down, while at least one of the left-edge pins 3 and 6
            // and one of the right-edge pins 5 and 9 still stand.
            if ((pinsFallen < 9) && (!actionTaken) && (this.pinState[0][0] > 0) &&
                    (this.pinState[1][0] > 0) && (this.pinState[2][0] > 0) && (this.pinState[4][0] > 0) && (this.pinState[7][0] > 0) && (this.pinState[8][0] > 0) &&
                    ((this.pinState[3][0] == 0) || (this.pinState[6][0] == 0)) && ((
                    this.pinState[5][0] == 0) || (this.pinState[9][0] == 0))) {
                runLaunch();
                actionTaken = true;
            }
            // Checks the record ten steps after the throw start; an x of 540 or -40 means the ball
            // had left the lane by then.
            if ((!actionTaken) &&
                    ((this.ballHistory[0][(this.throwStart + 10)] == 540) || (this.ballHistory[
                            0][(this.throwStart + 10)] == -40))) {
                runSlide();
                actionTaken = true;
            }
            if ((pinsFallen == 9) &&
                    (!actionTaken)) {
                runIntro();
                actionTaken = true;
            }
            if (!actionTaken) {
                setState(5);
            } else {
                if (this.canvas.hitTest(0, 0, this.screenWidth, this.screenHeight - 30)) {
                    this.canvas.actionKey2 = 5;
                }
                // A key during an animation leaves pendingAction at 3 for handleSelect().
                if ((this.canvas.rawKey2 != 0) ||
                        (this.canvas.actionKey2 != 0)) {
                    this.pendingAction = 3;
                }
            }
        }
        if (this.gameState == 5) {
            updateTimers();
            handleSelect();
        }
        if (this.gameState == 6) {
            drawMenuScore();
            handleSelect();
        }
        drawScoreHud();
    }

    /**
     * Per-tick entry point: it updates sizes and the viewport, does the bookkeeping, runs the
     * state logic, then checks the corner tap before calling pauseGame(). That tap sets action 6
     * after tick() has run, so tick() only sees it on a later call.
     */
    public final void frame() {
        updateCenter();
        this.canvas.setViewport(0, 0, this.canvas.areaWidth, this.canvas.areaHeight);

        updateFrame();
        tick();

        if (this.canvas.hitTest(this.canvas.areaWidth - 30, this.canvas.areaHeight - 20, 30, 20)) {
            this.canvas.actionKey2 = 6;
        }
        this.canvas.pauseGame();
    }
}
