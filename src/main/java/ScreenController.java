/*
 * Runs the pre-game menu screens as a state machine keyed by the integer `state`. `GameMenu`
 * (`display`) handles input, text, drawing helpers and the saved record, and `GameHost` (`canvas`)
 * supplies the midlet and the game-side flags. The constructor builds default high scores and
 * loads the saved record. It then enters the list screen (61) on a first run, or the sound
 * question (53) otherwise. Each frame, `update()` maps bottom-corner touches to soft actions, lets
 * `display.updateScreen()` end the frame if it returns true, and otherwise dispatches to one
 * per-state method. That method repaints through `drawScreen()` and moves on with
 * `setStateFrom()`, which resets `tick`, so every per-state method treats tick 0 as its first
 * frame. On the first run, the chosen list entry selects a value in `legalAges` that the
 * eight-digit date entry is checked against before `firstRun` is cleared and saved.
 */
import java.util.Calendar;

import javax.microedition.lcdui.Canvas;

/**
 * Genera el mecanismo de control de flujo del juego segun estados.
 */
public final class ScreenController {
    /** Gestion visual del canvas. */
    public GameHost canvas;

    /** Indica si se actualizan las pantallas de menu en lugar del juego. */
    public boolean active;

    /** Gestion de controles. */
    public GameMenu display;

    /** Texto de la tecla suave derecha (0 si no hay). */
    public int rightSoftKeyText;
    /** Texto de la tecla suave izquierda (0 si no hay). */
    public int leftSoftKeyText;

    /** Estado del juego. */
    public int state;

    /** Coordenada horizontal del centro. */
    public int centerX;
    /** Coordenada vertical del centro. */
    public int centerY;
    /** Ancho del area visible. */
    public int screenWidth;
    /** Alto del area visible. */
    public int screenHeight;

    /** Imagen de los botones de desplazamiento. */
    public Sprite[] arrows;

    /** Imagen de fondo. */
    public Sprite background;
    /** Imagen del primer plano. */
    public Sprite foreground;
    /** Imagen del pie de pantalla. */
    public Sprite footer;
    /** Imagen del encabezado. */
    public Sprite header;

    /** Recuentro de pulsos de tiempo. */
    public int tick;

    /** Indica la primera ejecucion. */
    public boolean firstRun;

    /** Si es verdadero, la opcion 13 del menu va directo a los escenarios. */
    public boolean inGame;

    /** Bandera de enfoque. */
    public boolean focusMode = false;

    /** Imagenes de la carrusel. */
    public Sprite[] carouselLabels;

    /** Indice seleccionado en los carruseles. */
    public int carouselIndex = 0;

    /** Desplazamiento del menu. */
    public int scrollOffset;
    /** Desplazamiento objetivo. */
    public int targetOffset;

    /** Direcciones para descarga. */
    public String[] downloadUrls = { "http://brand.example/Downloads.aspx",
            "http://brand.example/Downloads.aspx" };

    /** Cantidad de digitos ingresados. */
    public int digitCount = 0;
    /** Digitos ingresados de la fecha. */
    public int[] digits = new int[8];

    /** Imagenes de la carrusel de nivel. */
    public Sprite[] scenarioIcons;

    /** Cuadros durante los que se ignora la entrada numerica. */
    public int keyLockFrames;

    /** Cantidad de digitos ingresados. */
    public int enteredCount;
    /** Digitos ingresados. */
    public int[] enteredDigits;

    /** Nombres de la lista paginada. */
    public String[] levelNames = { "aaaa", "bbbb", "ccc", "dd", "", "",
            "", "", "", "", "", "" };
    /** Cantidad de niveles. */
    public int levelTotal = 12;
    /** Cantidad de por pagina. */
    public int pageSize = 8;
    /** Indice actual de pagina. */
    public int pageIndex = 0;
    /** Fila seleccionada dentro de la pagina. */
    public int cursorInPage = 0;

    /** Imagenes de los modos de juego. */
    public Sprite[] modeLabels;

    /** Modo de juego seleccionado. */
    public int selectedIndex = 0;

    /** Total de entradas de la lista. */
    public int countryCount = 183;
    /** Cantidad de filas por pagina. */
    public int rowsPerPage = 8;
    /** Numero de pagina actual. */
    public int pageNumber = 0;
    /** Indice de fila actual. */
    public int cursorIndex = 0;

    /** Valores por entrada de la lista; 999 marca una entrada no permitida. */
    public int[] legalAges = {
            18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 21, 999, 18, 18,
            18, 18, 18, 18, 18, 18, 18, 18, 999, 18, 18, 18, 18, 18, 18,
            19, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18,
            18, 18, 18, 18, 18, 21, 18, 18, 18, 18, 18, 18, 18, 18, 18,
            18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 20,
            18, 21, 999, 18, 18, 18, 18, 18, 20, 18, 21, 18, 999, 18, 18,
            18, 18, 18, 18, 999, 18, 18, 18, 18, 18, 18, 999, 18, 18, 999,
            18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 19, 18,
            18, 18, 18, 18, 21, 999, 18, 18, 20, 18, 18, 18, 18, 21, 18,
            18, 18, 18, 18, 18, 18, 18, 999, 18, 18, 18, 18, 18, 18, 18,
            999, 18, 19, 18, 18, 21, 999, 18, 18, 18, 18, 18, 18, 20, 18,
            18, 18, 18, 18, 18, 18, 18, 18, 21, 18, 21, 18, 20, 18, 18,
            999, 18, 18 };

    /** Codigo de la imagen en pantalla. */
    public int currentMode;

    /**
     * Inicializa la tabla de puntajes.
     */
    public final void initHighScores() {
        // Each label ends with a zero char, and the copy loop below stops there. The longest label
        // has six letters, so the terminator written at j + 1 lands at index 7, the last slot of
        // an eight-char name row.
        final char[][] RANKING_LABELS = { { 'A', 'C', 'E', 0 },
                { 'S', 'T', 'R', 'I', 'K', 'E', 0 }, { 'S', 'P', 'A', 'R', 'E', 0 },
                { 'R', 'O', 'L', 'L', 'E', 'R', 0 }, { 'P', 'I', 'N', 'S', 0 },
                { 'L', 'A', 'N', 'E', 0 }, { 'H', 'O', 'O', 'K', 0 },
                { 'G', 'U', 'T', 'T', 'E', 'R', 0 } };
        // Screens shorter than 190 pixels get 6 score rows instead of 8. The score arrays are
        // still sized 8, so `saveProgress` and `loadProgress` can always write and read 8 entries.
        display.rowsPerScore = 8;
        if (display.screenHeight < 190) {
            display.rowsPerScore = 6;
        }
        display.highScoreCount = display.rowsPerScore;
        display.highScoreNames = new char[8][8];
        display.highScores = new int[8];
        // Only `highScoreCount` rows are filled. With 6 rows, entries 6 and 7 keep the zero score
        // and empty name of a fresh array.
        for (int i = 0; i < display.highScoreCount; i++) {
            int j = 0;
            // Copies characters until the label's zero; j ends as the label length, for example 3
            // for the first label.
            do {
                if (RANKING_LABELS[i][j] == '\0') {
                    break;
                }
                display.highScoreNames[i][j] = RANKING_LABELS[i][j];
                j++;
            } while (true);
            // Slot j already holds the zero of the new array, and one more zero is written just
            // after it.
            display.highScoreNames[i][j + 1] = '\0';
            // Default scores drop by 30 per row: 300, 270, 240 and so on, down to 90 for row 7, or
            // 150 as the last of six rows.
            display.highScores[i] = 300 - i * 30;
        }
    }

    /**
     * Inicializa la clase de juego.
     * 
     * @param tempCanvas  referencia al area visible de pantalla
     */
    public ScreenController(GameHost tempCanvas) {
        // The order matters here. `display.screen` is linked before any state change, and
        // `initHighScores` must create the score arrays before `loadProgress` fills them.
        // `loadProgress` may also clear `firstRun`, which picks the starting state below.
        canvas = tempCanvas;
        display = canvas.menu;
        display.textReader = GameHost.introLayout;
        display.screen = this;

        display.lockedItemA = 4;
        display.lockedItemB = 5;

        // Set before loading so that a missing record, where `loadProgress` returns early, counts
        // as a first run.
        firstRun = true;

        initHighScores();
        loadProgress();

        display.showBorder = false;
        // Border off and menu mode 2 are set before the first `setStateFrom`, so the first screen
        // is entered with these settings.
        display.menuMode = 2;

        // A first run starts at the list screen (61), which leads to date entry; later runs go
        // straight to the sound question (53).
        if (firstRun) {
            setStateFrom(61, false);
            return;
        }
        setStateFrom(53, true);
    }

    /** Almacena el estado del juego. */
    public final void saveProgress() {
        // Fields are written in a fixed order: `firstRun`, 8 score ints, then 8 × 8 name bytes.
        // `loadProgress` reads them back in exactly this order, so both methods must change
        // together.
        display.beginRecord("malibu");
        display.writeBoolean(firstRun);
        for (int i = 0; i < 8; i++) {
            display.writeInt(display.highScores[i]);
        }
        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 8; j++) {
                // Each char is narrowed to a byte, so only its low 8 bits survive a save and
                // reload.
                display.writeByte((byte) display.highScoreNames[i][j]);
            }
        }
        display.saveRecord();
    }

    /** Carga es estado del juego. */
    public final void loadProgress() {
        // When no record loads, the defaults from `initHighScores` and `firstRun == true` stay in
        // place.
        if (!display.loadRecord("malibu")) {
            return;
        }
        // Reads the same sequence `saveProgress` wrote; any difference in order or count would
        // shift every later value.
        firstRun = display.readBoolean();
        for (int i = 0; i < 8; i++) {
            display.highScores[i] = display.readInt();
        }
        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 8; j++) {
                display.highScoreNames[i][j] = (char) display.readByte();
            }
        }
        display.clearRecordBuffer();
    }

    /** Dibuja la parte superior de tabla de juego. */
    public final void drawListHeader() {
        // The panel reuses the box bounds read after `openPauseMenu`, extended 26 pixels upward.
        // The title text is then drawn 4 pixels below that new top.
        display.openPauseMenu();

        int initY = display.boxY - 26;

        drawPanel(display.boxX, initY, display.boxW,
                display.boxH + 26);
        display.drawTextAt(GameHost.introLayout, 8, 0, display.centerX,
                initY + 4, 1);
    }

    /** Refresca la pantalla actual. */
    public final void refreshMenu() {
        // `showBorder` is forced on only while `updatePauseMenu` runs and is then restored, so the
        // caller's border setting is kept.
        boolean borderWasShown = display.showBorder;
        display.showBorder = true;
        display.updatePauseMenu();
        display.showBorder = borderWasShown;
    }

    /**
     * Modifica el estado del juego.
     * 
     * @param nextState  c&oacute;digo del nuevo estado
     * @param clearInput indicador que se pasa al cambio de pantalla
     */
    public final void setStateFrom(int nextState, boolean clearInput) {
        // Screen size and centre are re-read on every state change, so each screen lays out
        // against the current display dimensions.
        setFrameSize();
        // Resetting `tick` makes the new state's first update see tick == 0. The carousel,
        // scenario, passcode and selection screens use that frame for one-time setup.
        tick = 0;
        display.hideGrid();
        // A request for -1 made while in state 0 is turned into state 57 with `clearInput` false.
        // From any other state, -1 is passed on unchanged.
        if (state == 0 && nextState == -1) {
            nextState = 57;
            clearInput = false;
        }
        // Arrow sprites are loaded on the first state change and kept. After `releaseArrows` sets
        // them to null, the next state change loads them again.
        if (arrows == null) {
            loadArrows();
        }
        // `state` is not assigned anywhere in this class; the switch below reads it after
        // `enterScreen` has run.
        display.enterScreen(nextState, clearInput);

        // Post-entry setup per state: state 0 inserts items 11 and 18, states 4 and 54 build a
        // touch grid only on pointer devices, and state 57 starts a fresh menu of items 13, 14 and
        // 15, which `updatePlayerMenu` reacts to.
        switch (state) {
            case 0:
                display.insertMenuItem(11, 3);

                display.insertMenuItem(18, 3);
                return;

            case 4:
            case 54:
                if (display.hasPointerEvents()) {
                    display.initMenuGrid();
                }
                break;

            case 57:
                display.beginMenu(0);

                display.addMenuItem(13);

                display.addMenuItem(14);

                display.addMenuItem(15);
                return;

            default:
                break;
        }
    }

    /** Actualiza la pantalla segun el estado actual. */
    public final void update() {
        display.updateGrid();
        // The bottom corners act as soft keys on touch screens. A press in the 70 × 20 box at the
        // lower left sets `altAction` 5, and one at the lower right sets 6. States 54 and 4 skip
        // this mapping.
        if (state != 54 && state != 4) {
            if (display.wasPressedIn(0,
                    screenHeight - 20, 70, 20)) {
                display.altAction = 5;
            }
            if (display.wasPressedIn(screenWidth - 70,
                    screenHeight - 20, 70, 20)) {
                display.altAction = 6;
            }
        }

        // The main menu and the player menu redraw their soft-key panel every frame before the
        // menu update runs.
        if (state == 0
                || state == 57) {
            drawSoftKeys();
        }

        // In state 3 with a single page, the left soft action opens an external page through the
        // midlet and then ends the application. Any exception from the request is caught and
        // ignored, leaving the screen as it was.
        if (state == 3) {
            if (display.altAction == 5) {
                if (display.pageCount == 1) {
                    try {
                        canvas.midlet.platformRequest("http://deployer.example/terms.do");
                        canvas.midlet.notifyDestroyed();
                    } catch (Exception e) {
                    }
                }
            }
        }

        // When `updateScreen` returns true, the frame ends here, skipping both the per-state
        // handler and `updateMusic`.
        if (display.updateScreen()) {
            return;
        }

        // Per-state dispatch. States without a case, such as 2, 3 and 4, get only the shared
        // handling above and the music update.
        switch (state) {

            case 0:
                // Main menu choices: item 11 opens the offer carousel (50), 12 the level list (59)
                // and 18 the website screen (60).
                if (display.pendingAction == 11) {
                    setStateFrom(50, true);
                }

                if (display.pendingAction == 12) {
                    setStateFrom(59, true);
                }

                if (display.pendingAction == 18) {
                    setStateFrom(60, true);
                }
                break;

            case 51:
                updatePasscode();
                break;

            case 53:
                updateSoundQuestion();
                break;

            case 50:
                updateCarousel();
                break;

            case 57:
                updatePlayerMenu();
                break;

            case 52:
                updateScenarios();
                break;

            case 58:
                updateSelection();
                break;

            case 59:
                updateLevelList();
                break;

            case 54:
                updateDateEntry();
                break;

            case 56:
                updateInvalidDate();
                break;

            case 55:
                updateTooYoung();
                break;

            case 60:
                updateWebsite();
                break;

            case 61:
                updateCountryList();
                break;

            case 62:
                updateNotAllowed();
                break;

            default:
                break;
        }
        // Music advances only on frames that reach this point.
        display.updateMusic();
    }

    /**
     * Actualiza la visualizaci&oacute;n del carrusel.
     */
    public final void updateCarousel() {

        // Both offer labels are loaded on the first visit and kept for later visits.
        if (carouselLabels == null) {
            carouselLabels = new Sprite[2];
            carouselLabels[0] = new Sprite("/offer1.png");
            carouselLabels[1] = new Sprite("/offer2.png");
        }

        // First frame of the state: restart at label 0 with no scroll and request a full redraw of
        // the fixed content.
        if (tick == 0) {
            carouselIndex = 0;
            scrollOffset = 0;
            display.needsReload = true;
        }
        ++tick;

        if (display.needsReload) {
            drawScreen();
            display.needsReload = false;
        }

        int gap = 5;

        // Sizes the clipped band for the labels. For a 320-pixel screen, height = 165 and top =
        // 160 − 82 + 8 = 86; screens under 200 pixels tall move the band 10 pixels higher.
        int height = screenHeight / 2 + gap;
        int top = centerY - height / 2;

        top += 8;
        if (screenHeight < 200) {
            top -= 10;
        }
        // Clipping confines the background repaint and the sliding labels to the middle band, so
        // the header and footer drawn by `drawScreen` stay intact.
        GameMenu.setClipArea(9, top, screenWidth - 18, screenHeight - top - 20);
        background.paint(centerX, 0, 17);
        // p cycles through 0 to 9, so the arrows drift outward up to 9 pixels and snap back. The
        // touch boxes below use the same p, so they follow the arrows.
        int p = tick % 10;

        arrows[0].paint(screenWidth - 18 + p, centerY, 10);
        arrows[1].paint(18 - p, centerY, 6);

        // Labels sit one screen width apart at offset i × `screenWidth`. The extra copies of label
        // 0 at 2 widths and label 1 at −1 width let the strip wrap. With width 240, stepping right
        // from label 1 (offset 240) wraps the index to 0 and sets `scrollOffset` to −240, where
        // the copy of label 1 is still centred, so the strip slides on smoothly to label 0 at
        // offset 0.
        for (int i = 0; i < 2; ++i) {
            carouselLabels[i].paint(centerX + i * screenWidth - scrollOffset, top,
                    17);
        }
        carouselLabels[0].paint(centerX + 2 * screenWidth - scrollOffset, top, 17);
        carouselLabels[1].paint(centerX - screenWidth - scrollOffset, top, 17);

        // `scrollOffset` moves toward `targetOffset` once per frame through `stepTowards`, with a
        // step of 4.
        scrollOffset = display.stepTowards(scrollOffset, targetOffset, 4);

        int dw = (arrows[0]).getWidth();
        int dh = (arrows[0]).getHeight();
        int dy = centerY - dh / 2;

        // The touch boxes match the arrow sprite size at the current animated position: the right
        // arrow sets `altAction` 2 and the left arrow sets 1.
        if (display.wasPressedIn(screenWidth - 20 + p
                - dw, dy, dw, dh)) {
            display.altAction = 2;
        }

        if (display.wasPressedIn(20 - p, dy, dw, dh)) {
            display.altAction = 1;
        }

        // A wrap adds or subtracts two screen widths so the picture does not jump; see the copies
        // painted above.
        if (display.altAction == 2) {
            ++carouselIndex;
            if (carouselIndex >= 2) {
                carouselIndex = 0;
                scrollOffset -= 2 * screenWidth;
            }
        }

        if (display.altAction == 1) {
            --carouselIndex;
            if (carouselIndex < 0) {
                carouselIndex = 1;
                scrollOffset += 2 * screenWidth;
            }
        }

        // The target is recomputed every frame from the index, so a change of `carouselIndex`
        // starts the scroll on the next frame.
        targetOffset = carouselIndex * screenWidth;
        drawFrame();
        // The right soft action returns to the main menu. The left one opens the address for the
        // current label and ends the app only when `platformRequest` returns true; exceptions are
        // caught and the screen stays.
        if (display.altAction == 6) {
            setStateFrom(0, true);
        }
        if (display.altAction == 5) {
            try {
                if (canvas.midlet.platformRequest(downloadUrls
                        [carouselIndex])) {
                    canvas.midlet.notifyDestroyed();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Indica si la fecha es valida.
     * 
     * @return {@code true} si la fecha es valida;
     *         {@code false} en caso contrario
     */
    public final boolean isDateFormatValid() {

        // Digits are ordered as month (indices 0–1), day (2–3) and year (4–7). Day is checked only
        // against 1–31, not against the length of the month entered.
        int day = digits[2] * 10 + digits[3];
        if (day < 1 || day > 31) {
            return false;
        }

        int month = digits[0] * 10 + digits[1];
        if (month < 1 || month > 12) {
            return false;
        }

        // The year must fall between 1900 and 2008 inclusive; for example, digits 1, 9, 5, 0 give
        // 1950 and pass.
        int year = digits[4] * 1000 + digits[5] * 100 + digits[6] * 10
                + digits[7];
        if (year < 1900 || year > 2008) {
            return false;
        }
        return  true;
    }

    /**
     * Indica si el usuario es mayor de edad.
     * 
     * @return {@code true} si el usuario es mayor de edad;
     *         {@code false} en caso contrario
     */
    public final boolean isOldEnough() {

        // The entered date and today's date are both turned into rough day counts using 30-day
        // months and 365-day years. For example, month 12 alone contributes 360 units.
        int i = digits[2] * 10 + digits[3];
        int birthDays = 0;
        birthDays += i;
        i = digits[0] * 10 + digits[1];
        birthDays += i * 30;
        i = digits[4] * 1000 + digits[5] * 100 + digits[6] * 10 + digits[7];
        birthDays += i * 365;

        // `Calendar.MONTH` counts from zero, hence the + 1 to match the month typed by the user.
        Calendar rightNow = Calendar.getInstance();
        int year = 365 * rightNow.get(Calendar.YEAR);
        int month = 30 * (rightNow.get(Calendar.MONTH) + 1);
        int date = rightNow.get(Calendar.DATE);
        // Subtracting the table value × 365 moves today's count back by the required age; 18 gives
        // 6570 units. The index is the entry chosen on the list screen, so `pageNumber`,
        // `rowsPerPage` and `cursorIndex` must still describe that selection.
        int tillDay = date + year + month
                + (-legalAges[pageNumber * rowsPerPage
                + cursorIndex] * 365);
        // The comparison is strict, so a birth count equal to the threshold is not old enough.
        if (tillDay > birthDays) {
            return true;
        } else {
            return false;
        }
    }

    /** Actualiza los valores de la fecha ingresada. */
    public final void updateDateEntry() {

        if (display.needsReload) {
            drawScreen();
            display.needsReload = false;
        }

        int y;
        // Pointer devices place the entry row 30 pixels above centre, and others place it 28
        // pixels below. `drawScreen` state 54 draws its instruction panel to suit each case.
        if (!display.hasPointerEvents()) {
            y = centerY + 28;
        } else {
            y = centerY - 30;
        }

        int gap = 4;
        int innerHeight = 40;
        drawPanel(16, y - 25 + gap,
                screenWidth - 32, innerHeight);

        display.drawTextAt(GameHost.introLayout, 55, 0, centerX,
                y - 25 + 15, 3);

        // Digit boxes are 9 pixels apart, with extra gaps after the month and day pairs, giving x
        // = 40, 49, 74, 83, 106, 115, 124, 133.
        int x = 40;
        for (int i = 0; i < 8; ++i) {
            drawPanel(x - 2, y - 1, 10, 14);
            if (i < digitCount) {
                display.drawInt(digits[i], x, y, 0, 0);
            }
            x += 9;
            if (i == 1) {
                x += 16;
            }
            if (i == 3) {
                x += 14;
            }
        }

        // Delete, from `altAction` 8 or typed character 8 (backspace), clears the last digit and
        // moves the count back; with no digits it does nothing.
        if (display.altAction == 8 || display.keyChar == 8) {
            if (digitCount > 0) {
                digits[--digitCount] = 0;
            }
        }

        // Digits arrive both as numeric key codes and as typed characters '0' to '9' (48 to 57).
        // Each path appends only while fewer than 8 digits are stored.
        if (digitCount < 8) {
            switch (display.lastKeyCode) {

                case Canvas.KEY_NUM0:
                    digits[digitCount] = 0;
                    ++digitCount;
                    break;

                case Canvas.KEY_NUM1:
                    digits[digitCount] = 1;
                    ++digitCount;
                    break;

                case Canvas.KEY_NUM2:
                    digits[digitCount] = 2;
                    ++digitCount;
                    break;

                case Canvas.KEY_NUM3:
                    digits[digitCount] = 3;
                    ++digitCount;
                    break;

                case Canvas.KEY_NUM4:
                    digits[digitCount] = 4;
                    ++digitCount;
                    break;

                case Canvas.KEY_NUM5:
                    digits[digitCount] = 5;
                    ++digitCount;
                    break;

                case Canvas.KEY_NUM6:
                    digits[digitCount] = 6;
                    ++digitCount;
                    break;

                case Canvas.KEY_NUM7:
                    digits[digitCount] = 7;
                    ++digitCount;
                    break;

                case Canvas.KEY_NUM8:
                    digits[digitCount] = 8;
                    ++digitCount;
                    break;

                case Canvas.KEY_NUM9:
                    digits[digitCount] = 9;
                    ++digitCount;
                    break;

                default:
                    break;
            }
        }
        if (digitCount < 8 && display.keyChar >= 48
                && display.keyChar <= 57) {
            digits[digitCount] = display.keyChar - 48;
            ++digitCount;
        }

        // The right soft action leaves date entry for state 8.
        if (display.altAction == 6) {
            setStateFrom(8, true);
        }

        // Confirm, from the left soft action or character 13 (carriage return), does nothing until
        // all 8 digits are in. A pass clears `firstRun` and saves it, so the next start skips
        // straight to the sound question. An invalid date empties the digits, so entry restarts
        // blank when the user comes back from state 56.
        if (display.altAction == 5 || display.keyChar == 13) {
            if (digitCount == 8) {
                if (isDateFormatValid()) {
                    if (isOldEnough()) {
                        firstRun = false;
                        saveProgress();
                        setStateFrom(53, true);
                    } else {
                        setStateFrom(55, false);
                    }
                } else {
                    setStateFrom(56, false);
                    for (int i = 0; i < 8; ++i) {
                        digits[i] = 0;
                    }
                    digitCount = 0;
                }
            }
        }
    }

    /**
     * Actualiza la visualizaci&oacute;n del pantalla info.
     */
    public final void updateTooYoung() {
        // The fixed text is painted once after a reload request; only the right soft action
        // leaves, to state 8.
        if (display.needsReload) {
            drawScreen();
            display.needsReload = false;
        }
        if (display.altAction == 6) {
            setStateFrom(8, true);
        }
    }

    /**
     * Actualiza la visualizaci&oacute;n del pantalla link.
     */
    public final void updateInvalidDate() {
        // The left soft action returns to date entry (54) without clearing input; the right one
        // leaves to state 8.
        if (display.needsReload) {
            drawScreen();
            display.needsReload = false;
        }
        if (display.altAction == 6) {
            setStateFrom(8, true);
        }
        if (display.altAction == 5) {
            setStateFrom(54, false);
        }
    }

    /**
     * Actualiza la visualizaci&oacute;n del pantalla opci&oacute;n.
     */
    public final void updateSoundQuestion() {

        // The answer sets `musicOn`: the right soft action turns it off, the left turns it on, and
        // either goes to the main menu.
        if (display.needsReload) {
            drawScreen();
            display.needsReload = false;
        }

        if (display.altAction == 6) {
            display.musicOn = false;
            setStateFrom(0, true);
        }

        if (display.altAction == 5) {
            display.musicOn = true;
            setStateFrom(0, true);
        }
    }

    /**
     * Actualiza el carrusel de escenarios.
     */
    public final void updateScenarios() {

        // The five scenario icons are loaded on the first visit and kept afterwards.
        if (scenarioIcons == null) {
            scenarioIcons = new Sprite[5];
            scenarioIcons[0] = new Sprite("/icon_scenario1.png");
            scenarioIcons[1] = new Sprite("/icon_scenario2.png");
            scenarioIcons[2] = new Sprite("/icon_scenario3.png");
            scenarioIcons[3] = new Sprite("/icon_scenario4.png");
            scenarioIcons[4] = new Sprite("/icon_scenario5.png");
        }

        // On the first frame the carousel restarts at icon 0 with no scroll, sharing
        // `carouselIndex` and `scrollOffset` with the offer carousel.
        if (tick == 0) {
            carouselIndex = 0;
            scrollOffset = 0;
            display.needsReload = true;
        }
        ++tick;

        if (display.needsReload) {
            drawScreen();
            display.needsReload = false;
        }

        int gap = 5;

        // The clip band shrinks on short screens in cumulative steps: 10 pixels less below a
        // height of 212, another 10 below 200, and another 20 below 190. At 180 pixels, top moves
        // down 20 and height shrinks by 40.
        int height = scenarioIcons[0].getHeight();
        int top = centerY - height / 2;
        if (display.screenHeight < 212) {
            top += gap;
            height -= gap + gap;
        }
        if (display.screenHeight < 200) {
            top += gap;
            height -= gap + gap;
        }
        if (display.screenHeight < 190) {
            top += gap * 2;
            height -= gap * 3 + gap;
        }
        GameMenu.setClipArea(11, top, screenWidth - 22, height);
        background.paint(centerX, 0, 17);
        int p = tick % 10;

        arrows[0].paint(screenWidth - 20 + p, centerY, 10);
        arrows[1].paint(20 - p, centerY, 6);

        // Uses the same wrapping scheme as `updateCarousel`, but over five icons: copies of icon 0
        // at 5 widths and icon 4 at −1 width, with wraps shifting `scrollOffset` by 5 widths.
        for (int i = 0; i < 5; ++i) {
            scenarioIcons[i].paint(centerX + i * screenWidth - scrollOffset, top, 17);
        }
        scenarioIcons[0].paint(centerX + 5 * screenWidth - scrollOffset, top, 17);
        scenarioIcons[4].paint(centerX - screenWidth - scrollOffset, top, 17);

        scrollOffset = display.stepTowards(scrollOffset, targetOffset, 4);

        // The caption band below the icons is repainted from the background every frame. The
        // caption (text 45 + `carouselIndex`) appears only once scrolling has settled.
        int y2 = centerY + height / 2 + 15;

        GameMenu.setClipArea(11, y2 - 14, screenWidth - 22, 28);
        drawImage(background);

        if (scrollOffset == targetOffset) {
            drawPanel(33, y2 - 12, screenWidth - 66, 24);

            display.drawTextAt(GameHost.introLayout, 45 + carouselIndex, 0,
                    centerX, y2, 3);
        }

        drawFrame();

        int dw = (arrows[0]).getWidth();
        int dh = (arrows[0]).getHeight();
        int dy = centerY - dh / 2;

        // A touch anywhere above the bottom 30 pixels selects. The arrow checks come after it and
        // overwrite `altAction`, so a touch on an arrow (box enlarged by 10 pixels) scrolls
        // instead of selecting.
        if (display.wasPressedIn(0, 0, screenWidth,
                screenHeight - 30)) {
            display.altAction = 5;
        }

        if (display.wasPressedIn(screenWidth - 20 + p
                - dw - 10, dy - 5, dw + 10, dh + 10)) {
            display.altAction = 2;
        }

        if (display.wasPressedIn(20 - p, dy - 5, dw + 10, dh + 10)) {
            display.altAction = 1;
        }

        if (display.altAction == 2) {
            ++carouselIndex;
            if (carouselIndex >= 5) {
                carouselIndex = 0;
                scrollOffset -= 5 * screenWidth;
            }
        }

        if (display.altAction == 1) {
            --carouselIndex;
            if (carouselIndex < 0) {
                carouselIndex = 4;
                scrollOffset += 5 * screenWidth;
            }
        }

        targetOffset = carouselIndex * screenWidth;

        if (display.altAction == 6) {
            setStateFrom(0, true);
        }

        // Selecting loads the lane banner that matches the current icon into `canvas.topBanner`,
        // requests state -1 and restarts the canvas.
        if (display.altAction == 5) {
            if (carouselIndex == 0) {
                canvas.topBanner = new Sprite("/lane1.png");
            }
            if (carouselIndex == 1) {
                canvas.topBanner = new Sprite("/lane2.png");
            }
            if (carouselIndex == 2) {
                canvas.topBanner = new Sprite("/lane3.png");
            }
            if (carouselIndex == 3) {
                canvas.topBanner = new Sprite("/lane4.png");
            }
            if (carouselIndex == 4) {
                canvas.topBanner = new Sprite("/lane5.png");
            }
            // Coming from state 52, the -1 is passed unchanged to `enterScreen`, because only
            // state 0 remaps it.
            setStateFrom(-1, true);
            canvas.restart();
        }
        drawFrame();
    }

    /**
     * Actualiza el ingreso de un codigo numerico.
     */
    public final void updatePasscode() {
        // The first frame allocates a fresh 15-digit buffer, so a code never carries over between
        // visits.
        if (tick == 0) {
            carouselIndex = 0;
            scrollOffset = 0;
            display.needsReload = true;
            enteredDigits = new int[15];
            enteredCount = 0;
        }
        ++tick;
        if (display.needsReload) {
            drawScreen();
            display.needsReload = false;
        }

        int x = 40;
        int y = centerY + 16;
        // Clipping to the digit row and repainting the foreground there erases the previous
        // frame's digits and cursor before they are redrawn.
        GameMenu.setClipArea(40, y, screenWidth - 80, display.fontHeight);
        drawImage(foreground);

        // `digit` stays -1 unless a numeric key code arrived this frame.
        int digit = -1;
        if (display.lastKeyCode == Canvas.KEY_NUM1) {
            digit = 1;
        }
        if (display.lastKeyCode == Canvas.KEY_NUM2) {
            digit = 2;
        }
        if (display.lastKeyCode == Canvas.KEY_NUM3) {
            digit = 3;
        }
        if (display.lastKeyCode == Canvas.KEY_NUM4) {
            digit = 4;
        }
        if (display.lastKeyCode == Canvas.KEY_NUM5) {
            digit = 5;
        }
        if (display.lastKeyCode == Canvas.KEY_NUM6) {
            digit = 6;
        }
        if (display.lastKeyCode == Canvas.KEY_NUM7) {
            digit = 7;
        }
        if (display.lastKeyCode == Canvas.KEY_NUM8) {
            digit = 8;
        }
        if (display.lastKeyCode == Canvas.KEY_NUM9) {
            digit = 9;
        }
        if (display.lastKeyCode == Canvas.KEY_NUM0) {
            digit = 0;
        }
        // While `keyLockFrames` is positive, numeric input is dropped, and the counter falls by
        // one per frame.
        if (keyLockFrames > 0) {
            digit = -1;
            keyLockFrames--;
        }
        if (display.altAction == 8 && enteredCount > 0) {
            enteredCount--;
        }
        // Digits beyond the 15th are ignored.
        if (digit != -1 && enteredCount < 15) {
            enteredDigits[enteredCount] = digit;
            enteredCount++;
        }
        if (display.altAction == 6) {
            setStateFrom(0, true);
        }
        // Key code -6, or key code -5 once at least one digit is in, returns to the main menu, as
        // does the right soft action.
        if (display.lastKeyCode == -6
                || (display.lastKeyCode == -5 && enteredCount > 0)) {
            setStateFrom(0, true);
        }
        for (int i = 0; i < enteredCount; i++) {
            // Each digit is drawn as the character '0' + digit, and the width returned by
            // `drawChar` advances x to the next position.
            x += display.drawChar((char) (enteredDigits[i] + 48), x, y);
        }
        x += 2;
        // cursor intermitente
        if (tick % 4 < 2) {
            display.drawChar('<', x, y);
        }
        drawFrame();
    }

    /** Actualiza el menu de seleccion. */
    public final void updateLevelList() {

        // Repainted every frame, because the highlighted row and its bouncing markers change with
        // `tick`.
        drawScreen();

        ++tick;
        // Down (`altAction` 4) moves the cursor and turns the page when passing the page end or
        // the last entry; paging past the end wraps to page 0. With 12 entries and 8 per page, row
        // 3 of page 1 is entry 11. Row 4 would be entry 12, so the page becomes 2, and since 16 >
        // 12 it wraps to 0.
        if (display.altAction == 4) {
            ++cursorInPage;
            if (cursorInPage + 1 > pageSize
                    || cursorInPage + 1 + pageIndex * pageSize > levelTotal) {
                cursorInPage = 0;
                ++pageIndex;
                if (pageIndex * pageSize > levelTotal) {
                    pageIndex = 0;
                }
            }
        }
        // Up before row 0 goes to the last row of the previous page. Before page 0 it wraps to the
        // final entry: page 12 / 8 = 1, row 12 % 8 − 1 = 3, which is entry 11.
        if (display.altAction == 3) {
            --cursorInPage;
            if (cursorInPage < 0) {
                cursorInPage = pageSize - 1;
                --pageIndex;
                if (pageIndex < 0) {
                    pageIndex = levelTotal / pageSize;
                    cursorInPage = levelTotal % pageSize - 1;
                }
            }
        }
        // Both soft actions and menu item 15 return to the main menu; they differ only in the
        // `clearInput` flag.
        if (display.altAction == 5) {
            setStateFrom(0, true);
        }
        if (display.pendingAction == 15 || display.altAction == 6) {
            setStateFrom(0, false);
        }
    }

    /** Actualiza contenido informativo. */
    public final void updateWebsite() {
        // The left soft action opens the site and ends the app; any exception is caught and
        // ignored. The right soft action returns to the main menu.
        drawScreen();
        if (display.altAction == 5) {
            try {
                canvas.midlet.platformRequest(
                        "http://brand-site.example");
                canvas.midlet.notifyDestroyed();
            } catch (Exception e) {
            }
        }

        if (display.altAction == 6) {
            setStateFrom(0, false);
        }
    }

    /** Actualiza menu de seleccion recargando. */
    public final void updatePlayerMenu() {

        // On a reload request, `enterState` repaints the fixed content and the soft-key panel
        // before the menu is updated.
        if (display.needsReload) {
            enterState();
            display.needsReload = false;
        }

        display.updateMenu(0xFFFFFF);
        switch (display.pendingAction) {

            // One player: while `inGame` is false this goes to mode selection (58); otherwise it
            // sets `useAltSprites` and goes straight to scenarios. Two players always go to
            // scenarios and leave `useAltSprites` untouched.
            case 13:
                tick = 0;
                canvas.playerCount = 1;
                if (!inGame) {
                    setStateFrom(58, false);
                    break;
                }
                canvas.useAltSprites = true;
                setStateFrom(52, false);
                break;

            case 14:
                canvas.playerCount = 2;
                setStateFrom(52, false);
                break;

            default:
                break;
        }

        // Checked after the switch, so item 15 or the right soft action still returns to the main
        // menu.
        if (display.pendingAction == 15 || display.altAction == 6) {
            setStateFrom(0, false);
        }
    }

    /** Actualiza seleccion o clasico modo de juego. */
    public final void updateSelection() {
        // Both mode labels come from the "/f" text layout: the first sprite and the thirteenth,
        // with eleven sprites skipped after each one taken.
        if (modeLabels == null) {
            modeLabels = new Sprite[2];
            TextLayout layout = new TextLayout(display);
            layout.open("/f", true);
            modeLabels[0] = layout.nextSprite();
            for (int i = 1; i < 12; i++) {
                layout.nextSprite();
            }
            modeLabels[1] = layout.nextSprite();
            for (int i = 1; i < 12; i++) {
                layout.nextSprite();
            }
        }

        // The first frame restarts at mode 0 with no scroll, reusing the shared `scrollOffset` and
        // `targetOffset`.
        if (tick == 0) {
            selectedIndex = 0;
            scrollOffset = 0;
            display.needsReload = true;
        }
        tick++;
        if (display.needsReload) {
            drawScreen();
            display.needsReload = false;
        }

        int gap = 5;

        int height = screenHeight / 2 + gap;
        int top = centerY - height / 2;
        top += 8;
        GameMenu.setClipArea(11, top, screenWidth - 22, height);
        background.paint(centerX, 0, 17);
        int p = tick % 10;

        arrows[0].paint(screenWidth - 20 + p, centerY, 10);
        arrows[1].paint(20 - p, centerY, 6);
        // Uses the same wrap scheme as the offer carousel, but labels are centred on `centerY`
        // instead of hanging from `top`.
        for (int i = 0; i < 2; i++) {
            modeLabels[i].paint(centerX + i * screenWidth - scrollOffset, centerY, 3);
        }
        modeLabels[0].paint(centerX + 2 * screenWidth - scrollOffset, centerY, 3);
        modeLabels[1].paint(centerX - screenWidth - scrollOffset, centerY, 3);

        scrollOffset = display.stepTowards(scrollOffset, targetOffset, 4);

        // The caption band sits a quarter of the screen height below centre; a 320-pixel screen
        // puts it at 240. The caption is text 16 + `selectedIndex`, shown only when the scroll has
        // settled.
        top = centerY + screenHeight / 4;
        GameMenu.setClipArea(60, top - 15, screenWidth - 120, 30);
        drawImage(background);

        if (scrollOffset == targetOffset) {
            drawPanel(centerX - screenWidth / 4,
                    top - 15 + 3, screenWidth / 2, 23);
            display.drawTextAt(GameHost.introLayout, 16 + selectedIndex, 0,
                    centerX, top, 3);
        }

        drawFrame();

        int dw = (arrows[0]).getWidth();
        int dh = (arrows[0]).getHeight();
        int dy = centerY - dh / 2;

        // As on the scenario screen, the arrow checks come after this select area and overwrite
        // it.
        if (display.wasPressedIn(0, 0, screenWidth,
                screenHeight - 30)) {
            display.altAction = 5;
        }

        if (display.wasPressedIn(screenWidth - 20 + p - dw - 10,
                dy - 5, dw + 10, dh + 10)) {
            display.altAction = 2;
        }

        if (display.wasPressedIn(20 - p, dy - 5, dw + 10, dh + 10)) {
            display.altAction = 1;
        }

        if (display.altAction == 2) {
            ++selectedIndex;
            if (selectedIndex >= 2) {
                selectedIndex = 0;
                scrollOffset -= 2 * screenWidth;
            }
        }

        if (display.altAction == 1) {
            --selectedIndex;
            if (selectedIndex < 0) {
                selectedIndex = 1;
                scrollOffset += 2 * screenWidth;
            }
        }

        targetOffset = selectedIndex * screenWidth;

        drawFrame();
        // Back returns to the player menu (57). Mode 0 sets `useAltSprites` true and mode 1 sets
        // it false; both then open scenarios.
        if (display.altAction == 6) {
            setStateFrom(57, false);
        }

        if (display.altAction == 5) {
            switch (selectedIndex) {

                case 0:
                    canvas.useAltSprites = true;
                    setStateFrom(52, true);
                    return;

                case 1:
                    canvas.useAltSprites = false;
                    setStateFrom(52, true);
                    break;

                default:
                    break;
            }
        }
    }

    /** Actualiza la pantalla de entrada no permitida. */
    public final void updateNotAllowed() {
        // The fixed text is painted after a reload request; only the right soft action leaves, to
        // state 8.
        if (display.needsReload) {
            drawScreen();
            display.needsReload = false;
        }
        if (display.altAction == 6) {
            setStateFrom(8, true);
        }
    }

    /** Actualiza la lista de seleccion con desplazamiento continuo. */
    public final void updateCountryList() {
        // Repainted every frame, because the cursor markers bounce with `tick`.
        drawScreen();
        if (tick == 0) {
            // Rows per page are fixed on the first frame from the screen height; for example, 320
            // / 32 = 10 rows.
            rowsPerPage = screenHeight / 32;
        }
        ++tick;

        // Top of the list used for the touch boxes. With height 320 and 10 rows, top = 160 + 15 −
        // 75 = 100.
        int top = centerY + 15 - rowsPerPage / 2 * 15;

        // A tap on the up or down mark sets a one-step `altAction`. Holding the mark sets
        // `display.action`, which drives the auto-repeat below.
        if (display.wasPressedIn(centerX - 14,
                top - 36, 23, 20)) {
            display.altAction = 3;
        }
        if (display.wasPressedIn(centerX - 14,
                top + rowsPerPage * 15 - 8, 23, 22)) {
            display.altAction = 4;
        }

        if (display.wasHeldIn(centerX - 14,
                top - 36, 23, 20)) {
            display.action = 3;
        }
        if (display.wasHeldIn(centerX - 14,
                top + rowsPerPage * 15 - 8, 23, 22)) {
            display.action = 4;
        }
        // Each visible row has a 130 × 15 touch box starting 12 pixels above its text baseline
        // offset.
        for (int row = 0; row < rowsPerPage; row++) {
            if (display.wasPressedIn(centerX - 65,
                    top - 12 + (row * 15), 130, 15)) {
                display.action = 5;
            }
        }
        // A single step sets `tick` to −6. After the step, tick reaches 2 eight frames later, and
        // from then on a held mark steps on every even tick, once every two frames.
        if (display.altAction == 3 || display.altAction == 4) {
            tick = -7 + 1;
        }

        // `&&` binds tighter than `||`, so the tick conditions apply only to held input; a tap
        // always steps once.
        if (display.altAction == 4 || display.action == 4
                && tick % 2 == 0 && tick > 0) {
            ++cursorIndex;
            // Paging works as in `updateLevelList`. With 183 entries and 10 rows, moving up from
            // entry 0 wraps to page 183 / 10 = 18, row 183 % 10 − 1 = 2, which is entry 182.
            if (cursorIndex + 1 > rowsPerPage
                    || cursorIndex + 1
                    + pageNumber * rowsPerPage > countryCount) {
                cursorIndex = 0;
                ++pageNumber;
                if (pageNumber * rowsPerPage > countryCount) {
                    pageNumber = 0;
                }
            }
        }

        if (display.altAction == 3 || display.action
                == 3 && tick % 2 == 0 && tick > 0) {
            --cursorIndex;
            if (cursorIndex < 0) {
                cursorIndex = rowsPerPage - 1;
                --pageNumber;
                if (pageNumber < 0) {
                    pageNumber = countryCount / rowsPerPage;
                    cursorIndex = countryCount % rowsPerPage - 1;
                }
            }
        }

        // Confirm: an entry whose `legalAges` value is 999 goes to state 62. Otherwise `inGame`
        // and `canvas.forceAlt` are set, except that entries 0 and 30 clear both, and date entry
        // (54) follows. `inGame` later decides whether one player skips mode selection in
        // `updatePlayerMenu`.
        if (display.altAction == 5) {
            if (legalAges[pageNumber * rowsPerPage + cursorIndex]
                    == 999) {
                setStateFrom(62, true);
                return;
            }
            inGame = true;
            canvas.forceAlt = true;
            if (pageNumber * rowsPerPage + cursorIndex
                    == 0 || pageNumber * rowsPerPage + cursorIndex
                    == 30) {
                inGame = false;
                canvas.forceAlt = false;
            }
            setStateFrom(54, true);
        }
    }

    /**
     * Actualiza el formato de la visualizaci&oacute;n.
     */
    public final void setFrameSize() {
        // The centre is found by integer division; for example, a width of 176 gives `centerX` 88.
        screenWidth = display.screenWidth;
        screenHeight = display.screenHeight;
        centerX = screenWidth / 2;
        centerY = screenHeight / 2;
    }

    /**
     * Modifica la imagen en pantalla.
     * 
     * @param newMode c&oacute;digo de la nueva imagen
     */
    public final void setMode(int newMode) {

        // Images are reloaded only when the mode changes or nothing has been loaded yet.
        if (newMode == currentMode && background != null) {
            return;
        }
        currentMode = newMode;
        // The old references are dropped and a collection is requested before loading, so the old
        // images can be reclaimed before the new ones are created.
        footer = null;
        foreground = null;
        background = null;
        System.gc();

        // Modes 1, 3, 4, 5 and 7 have their own image sets; any other value, including 0, falls to
        // set 0.
        switch (newMode) {

            case 1:
                background = new Sprite("/back1.png");
                foreground = new Sprite("/panel1.png");
                footer = new Sprite("/foot1.png");
                break;

            case 3:
                background = new Sprite("/back3.png");
                foreground = new Sprite("/panel3.png");
                footer = new Sprite("/foot3.png");
                break;

            case 4:
                background = new Sprite("/back4.png");
                foreground = new Sprite("/panel4.png");
                footer = new Sprite("/foot4.png");
                break;
            case 5:
                background = new Sprite("/back5.png");
                foreground = new Sprite("/panel5.png");
                footer = new Sprite("/foot5.png");
                break;
            case 7:
                background = new Sprite("/back7.png");
                foreground = new Sprite("/panel7.png");
                footer = new Sprite("/foot7.png");
                break;

            default:
                background = new Sprite("/back0.png");
                foreground = new Sprite("/panel0.png");
                footer = new Sprite("/foot0.png");
                break;
        }
    }

    /** Carga las animaciones de desplazamiento. */
    public final void loadArrows() {
        // Slots 0 and 1 hold the right and left arrows that the carousel screens paint.
        arrows = new Sprite[6];
        arrows[0] = new Sprite("/arrow_right.png");
        arrows[1] = new Sprite("/arrow_left.png");
    }

    /**
     * Descarga las animaciones de desplazamiento.
     */
    public final void releaseArrows() {
        // After this, the next `setStateFrom` call reloads the arrows.
        arrows = null;
        System.gc();
    }

    /** Inicializa la pantalla actual. */
    public final void enterState() {
        // Called by `updatePlayerMenu` on a reload request: the fixed content is drawn first, then
        // the soft-key panel on top.
        drawScreen();
        drawSoftKeys();
    }

    /** Dibuja las teclas suaves. */
    public final void drawSoftKeys() {

        // Returns early until a screen's images exist. The panel otherwise covers the menu list
        // area with a 1-pixel margin above and below.
        if (foreground == null) {
            return;
        }
        drawPanel(16, display.listY - 1, screenWidth - 32,
                display.listHeight + 2);
    }

    /** Inicializa el area de juego. */
    public final void drawFrame() {
        // Resets the clip to the whole screen; the clipped drawing steps call it afterwards so
        // later painting is not cut off.
        GameMenu.setClipArea(0, 0, screenWidth, screenHeight);
    }

    /**
     * Dibuja el panel seg&uacute;n las coodernadas ingresadas y el borde.
     * 
     * @param x coordenada horizontal inicial
     * @param y coordenada vertical inicial
     * @param width ancho del panel
     * @param height alto del panel
     */
    public final void drawPanel(int x, int y, int width, int height) {

        // In focus mode the panel is a plain fill with an outline. Otherwise its inside is filled
        // by repainting the foreground image within a clamped clip.
        if (focusMode) {

            GameMenu.setDrawColor(16777215);
            GameMenu.fillRectIfVisible(x, y, width, height);

            GameMenu.setDrawColor(6307888);
            GameMenu.drawRectOutline(x - 1, y - 1, width + 1, height + 1);
        } else {
            // State 5 panels grow 5 pixels upward and 4 downward.
            if (state == 5) {
                y -= 5;
                height += 5 + 4;
            }
            display.setClampedClip(x, y, width, height);

            // In state 4, a panel whose top equals `buttonY`, which `drawScreen` sets to `nameY` −
            // 7, is filled solid instead of with the foreground image.
            if (state == 4
                    && y == display.buttonY) {
                GameMenu.setDrawColor(16777215);
                GameMenu.fillRectIfVisible(0, 0, screenWidth, screenHeight);
            } else {
                drawImage(foreground);
            }

            // No outline is drawn for a panel starting on the 17-pixel footer row.
            if (y != (screenHeight - 17)) {
                GameMenu.setDrawColor(4787712);
                GameMenu.drawRectOutline(x , y, width - 1,
                        height - 1);
            }
            drawFrame();
        }

    }

    /**
     * Dibuja una imagen.
     * 
     * @param image imagen a dibujar
     */
    public final void drawImage(Sprite image) {

        // Images are drawn at the horizontal centre from the top edge, the same placement used for
        // the background in the other painting calls.
        image.paint(centerX, 0, 17);

    }

    /** Carga las imagenes de fondo y encabezado del estado actual. */
    public final void loadScreenImages() {
        // Cleared first so a state without a header never keeps the previous state's one.
        header = null;
        // Maps each state to an image set and header. `setMode` skips reloading when the set is
        // unchanged, so moving between states with the same mode costs no image loads.
        switch (state) {
            case 0:
            case 57:
                setMode(1);
                return;
            case 2:
                setMode(3);
                header = new Sprite("/head_help.png");
                return;
            case 3:
                setMode(7);
                header = new Sprite("/head_about.png");
                return;
            case 4:
            case 5:
            case 7:
                setMode(0);
                header = new Sprite("/head_scores.png");
                return;
            case 50:
                setMode(5);
                header = new Sprite("/head_more.png");
                return;
            case 51:
            case 59:
                setMode(7);
                header = new Sprite("/head_code.png");
                return;
            case 52:
                setMode(5);
                header = new Sprite("/head_lanes.png");
                return;
            case 53:
                setMode(5);
                header = null;
                return;
            case 54:
                setMode(5);
                header = null;
                return;
            case 55:
                setMode(5);
                header = null;
                return;
            case 56:
                setMode(5);
                header = null;
                return;
            case 58:
                setMode(7);
                header = new Sprite("/head_style.png");
                return;
            case 60:
                setMode(5);
                header = null;
                return;
            case 61:
                setMode(7);
                header = null;
                return;
            default:
                setMode(0);
                return;
        }
    }

    /** Dibuja el contenido fijo del estado actual. */
    public final void drawScreen() {
        // Layers are drawn in this order: background, a white 17-pixel footer strip, the footer
        // image, the header, per-state content, and finally the soft-key labels over the footer.
        loadScreenImages();
        background.paint(centerX, 0, 17);
        GameMenu.setDrawColor(16777215);
        GameMenu.fillRectIfVisible(0, screenHeight - 17, screenWidth, 17);
        footer.paint(centerX, screenHeight - 17, 33);
        if (header != null) {
            header.paint(centerX, 0, 17);
        }
        // Both labels are reset, so each state sets only the ones it shows; a value of 0 hides a
        // label.
        leftSoftKeyText = 0;
        rightSoftKeyText = 0;
        switch (state) {
            case 0:
                if (display.hasPointerEvents()) {
                    display.drawChar(';', centerX - 10, screenHeight - 90);
                    display.drawChar('=', centerX - 10, screenHeight - 27);
                }
                leftSoftKeyText = 20;
                rightSoftKeyText = 0;
                break;
            case 2:
                display.drawBox(10, 35, screenWidth - 20, screenHeight - 35 - 30, 8, -1);
                leftSoftKeyText = 25;
                rightSoftKeyText = 21;
                break;
            case 3:
                display.drawBox(15, 40, screenWidth - 30, screenHeight - 40 - 30, 8, -1);
                leftSoftKeyText = 34;
                rightSoftKeyText = 21;
                break;
            case 4:
                display.drawBox(15, centerY - 25, screenWidth - 30, 65, 4, -1);
                if (!display.hasPointerEvents()) {
                    leftSoftKeyText = 28;
                    rightSoftKeyText = 29;
                }
                // State 4 sets `nameY` and `buttonY` here, and `drawPanel` compares panel tops
                // against `buttonY`.
                display.nameY = centerY + 11;
                display.buttonY = display.nameY - 7;
                break;
            case 5:
                display.listStartX = 18;
                display.textBoxX = 18;
                display.textBoxW = screenWidth - 36;
                display.textBoxY = 50;
                display.textBoxH = screenHeight - display.textBoxY - 30;
                display.listStartX = 20;
                leftSoftKeyText = 28;
                rightSoftKeyText = 21;
                break;
            case 6:
                display.drawBox(15, centerY - 12, screenWidth - 30, 24, 1, -1);
                leftSoftKeyText = 28;
                break;
            case 7:
                display.drawBox(15, centerY - 25, screenWidth - 30, 70, 4, -1);
                leftSoftKeyText = 28;
                break;
            case 50:
                if (screenHeight >= 200) {
                    display.drawTextAt(GameHost.introLayout, 40, 0, centerX, 36, 17);
                }
                leftSoftKeyText = 30;
                rightSoftKeyText = 31;
                break;
            case 51: {
                int top = centerY - 40;
                display.drawBox(18, top, screenWidth - 36, 80, 3, -1);
                for (int line = 0; line < 2; line++) {
                    display.drawTextAt(GameHost.introLayout, 41 + line, 0, centerX,
                            top + 8 + line * 15, 17);
                }
                leftSoftKeyText = 32;
                rightSoftKeyText = 31;
            }
            break;
            case 59: {
                // Draws the title box 25 pixels above the list, then rows 15 pixels apart starting
                // at top + 8. Rows beyond `levelTotal` stay blank, so page 1 shows entries 8–11
                // and four empty rows.
                int top = centerY + 15 - pageSize / 2 * 15;
                display.drawBox(18, top - 25, screenWidth - 36, 24, 3, -1);
                display.drawTextAt(GameHost.introLayout, 39, 0, centerX, top - 20, 17);
                display.drawBox(18, top, screenWidth - 36, pageSize * 15 + 15, 3, -1);
                for (int row = 0; row < pageSize; row++) {
                    if (pageIndex * pageSize + row < levelTotal) {
                        int rowY = top + 8 + row * 15;
                        char[] name = display.toAsciiChars(levelNames[pageIndex * pageSize + row]);
                        display.drawText(name, centerX, rowY, 17);
                        if (cursorInPage == row) {
                            int nameWidth = display.textWidth(name);
                            int bounce;
                            // `bounce` is a triangle wave over `tick`: 0, 1, 2, 3, 4, 5, 4, 3, 2,
                            // 1. This makes the markers swing toward the name and back.
                            if ((bounce = tick % 10) > 5) {
                                bounce = 10 - bounce;
                            }
                            // The markers sit 10 pixels beyond each side of the centred name, plus
                            // the bounce.
                            display.drawChar('>', centerX - (nameWidth / 2 + 10) - 10 + bounce, rowY);
                            display.drawChar('<', centerX + (nameWidth / 2 + 10) - bounce, rowY);
                        }
                    }
                }
                leftSoftKeyText = 20;
                rightSoftKeyText = 21;
                break;
            }
            case 52:
                display.drawTextAt(GameHost.introLayout, 43, 0, centerX, 42, 17);
                leftSoftKeyText = 20;
                rightSoftKeyText = 21;
                break;
            case 53: {
                // The sound question shows text 44, then four lines (66–69) spaced 16 pixels apart
                // inside one panel.
                drawPanel(14, centerY - 60, screenWidth - 28, 110);
                int y = centerY - 43;
                display.drawTextAt(GameHost.introLayout, 44, 0, centerX, y, 3);
                y += 10;
                for (int line = 0; line < 4; line++) {
                    y += 16;
                    display.drawTextAt(GameHost.introLayout, 66 + line, 0, centerX, y, 3);
                }
                leftSoftKeyText = 23;
                rightSoftKeyText = 24;
                break;
            }
            case 54:
                if (!display.hasPointerEvents()) {
                    drawPanel(14, centerY - 60, screenWidth - 28, 60);
                    for (int line = 0; line < 4; line++) {
                        display.drawTextAt(GameHost.introLayout, 51 + line, 0, centerX,
                                centerY - 48 + line * 12, 3);
                    }
                } else {
                    drawPanel(14, centerY - 75, screenWidth - 28, 20);
                    display.drawTextAt(GameHost.introLayout, 54, 0, centerX, centerY - 65, 3);
                }
                if (!display.hasPointerEvents()) {
                    leftSoftKeyText = 28;
                    rightSoftKeyText = 33;
                }
                break;
            case 55:
                drawPanel(14, centerY - 60, screenWidth - 28, 50);
                for (int line = 0; line < 3; line++) {
                    display.drawTextAt(GameHost.introLayout, 56 + line, 0, centerX,
                            centerY - 48 + line * 12, 3);
                }
                leftSoftKeyText = 0;
                rightSoftKeyText = 33;
                break;
            case 56:
                drawPanel(14, centerY - 60, screenWidth - 28, 50);
                for (int line = 0; line < 2; line++) {
                    display.drawTextAt(GameHost.introLayout, 59 + line, 0, centerX,
                            centerY - 44 + line * 12, 3);
                }
                leftSoftKeyText = 21;
                rightSoftKeyText = 33;
                break;
            case 57:
                leftSoftKeyText = 20;
                rightSoftKeyText = 21;
                break;
            case 58:
                leftSoftKeyText = 20;
                rightSoftKeyText = 21;
                break;
            case 60: {
                int top = centerY - 30;
                drawPanel(14, top, screenWidth - 28, 65);
                for (int line = 0; line < 4; line++) {
                    display.drawTextAt(GameHost.introLayout, 71 + line, 0, centerX,
                            top + 7 + line * 13, 17);
                }
                leftSoftKeyText = 34;
                rightSoftKeyText = 31;
            }
            break;
            case 62:
                drawPanel(14, centerY - 60, screenWidth - 28, 50);
                for (int line = 0; line < 3; line++) {
                    display.drawTextAt(GameHost.introLayout, 62 + line, 0, centerX,
                            centerY - 48 + line * 12, 3);
                }
                leftSoftKeyText = 0;
                rightSoftKeyText = 33;
                break;
            case 61: {
                // The list box starts 18 pixels above the top used by `updateCountryList` for its
                // touch boxes. Rows are text table 7 indexed by entry number, so each drawn row at
                // shifted top + 8 falls inside its touch box at unshifted top − 12.
                int top = centerY + 15 - rowsPerPage / 2 * 15;
                display.drawBox(18, 11, screenWidth - 36, 24, 3, -1);
                display.drawTextAt(GameHost.introLayout, 76, 0, centerX, 15, 17);
                top -= 18;
                display.drawBox(18, top, screenWidth - 36, rowsPerPage * 15 + 15, 3, -1);
                for (int row = 0; row < rowsPerPage; row++) {
                    if (pageNumber * rowsPerPage + row < countryCount) {
                        int rowY = top + 8 + row * 15;
                        display.drawTextAt(GameHost.introLayout, pageNumber * rowsPerPage + row, 7,
                                centerX, rowY, 17);
                        if (cursorIndex == row) {
                            int textWidth = display.textWidth(GameHost.introLayout,
                                    pageNumber * rowsPerPage + row, 7);
                            int bounce;
                            if ((bounce = tick % 10) > 5) {
                                bounce = 10 - bounce;
                            }
                            display.drawChar('>', centerX - (textWidth / 2 + 10) - 10 + bounce, rowY);
                            display.drawChar('<', centerX + (textWidth / 2 + 10) - bounce, rowY);
                        }
                    }
                }
                // The scroll marks are drawn only on pointer devices, at positions covered by the
                // tap boxes in `updateCountryList`.
                if (display.hasPointerEvents()) {
                    display.drawChar(';', centerX - 10, top - 15);
                    display.drawChar('=', centerX - 10, top + rowsPerPage * 15 + 15);
                }
                leftSoftKeyText = 20;
                break;
            }
            default:
                break;
        }
        drawSoftKeyLabels();
    }

    /** Dibuja los textos de las teclas suaves en el pie de la pantalla. */
    public final void drawSoftKeyLabels() {
        // Labels sit 2 pixels into the footer strip: the left one at x = 4 and the right one
        // anchored at `screenWidth` − 4.
        int y = screenHeight - 17 + 2;
        if (leftSoftKeyText != 0) {
            display.drawTextAt(GameHost.introLayout, leftSoftKeyText, 0, 4, y, 0);
        }
        if (rightSoftKeyText != 0) {
            display.drawTextAt(GameHost.introLayout, rightSoftKeyText, 0, screenWidth - 4, y, 24);
        }
    }
}
