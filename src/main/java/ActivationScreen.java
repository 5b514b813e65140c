/*
 * Runs the game's numbered front-end screens: an entry list, a birth-date age check, a sound
 * prompt, a main menu, option lists and carousel pickers, all drawn and updated once per frame
 * through one shared GameDisplay. setScreen switches screens and does per-screen setup. update
 * then dispatches on screen to one handler, which reads display.action, keyCode, lastChar and
 * eventCode and most often redraws through drawScreen when display.firstFirst is set. Carousels
 * share frame, scrollOffset and scrollTarget, and setScreen resets frame so each handler
 * re-initializes on its next call. A first-launch flag and an eight-row word and value grid
 * persist through saveData and loadData.
 */
import java.util.Calendar;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

// Age check, menus and list selection screens
public final class ActivationScreen {

	/**
	 * Game that owns this screen; its canvas field supplies the shared display and its midlet
	 * field is used for platform requests and for ending the MIDlet.
	 */
	public Game canvas;

	public boolean enabled;

	/**
	 * Compared by update, drawScreen, applyScreenStyle and drawBox; no method in this class
	 * assigns it.
	 */
	public int screen; // Current screen state

	public Sprite[] previews; // Preview sprites for the two-item choice
	/**
	 * Five icons for the screen 52 carousel, loaded on first use and kept afterwards.
	 */
	public Sprite[] scenarioIcons;
	/**
	 * Right and left arrow sprites at indices 0 and 1, loaded by setScreen whenever the array is
	 * null and dropped by releaseArrows.
	 */
	public Sprite[] arrows;
	/**
	 * The two pages of the screen 50 carousel; their indices match downloadUrls.
	 */
	public Sprite[] pageImages;

	public int selected = 0; // Selected menu item

	public int width; // Screen width
	public int height; // Screen height

	public Sprite background; // Main background
	/**
	 * Drawn inside boxes by drawBox; background, panel and footer sprites are replaced together by
	 * setStyle.
	 */
	public Sprite panelImage;
	public Sprite footerImage;
	/**
	 * Optional overlay chosen by applyScreenStyle; null means none is drawn.
	 */
	public Sprite subtitleImage;

	/**
	 * Shared display that handles drawing, input state and storage for this class.
	 */
	public GameDisplay display;

	/**
	 * Labels for the screen 59 list: itemCount entries are shown, itemsPerPage to a page, with
	 * itemIndex the highlighted row on page pageIndex.
	 */
	public String[] menuLabels = { "aaaa", "bbbb", "ccc", "dd", "", "", "", "", "", "", "", "" };
	public int itemCount = 12;
	public int itemIndex = 0;
	public int itemsPerPage = 8;
	public int pageIndex = 0;

	/**
	 * Holds 183 entries, matching totalLevels, and is indexed by scrollPage * visibleRows +
	 * cursor.
	 */
	public int[] levelLimits = { // Required age in years for each list entry; 999 blocks the entry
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

	public int frame; // Animation frame counter
	/**
	 * Sprite ids of the soft-key labels chosen by drawScreen; 0 draws no label.
	 */
	public int rightSoftKey;
	public int leftSoftKey;
	/**
	 * Half of width and height, set by computeLayout.
	 */
	public int centerX;
	public int centerY;

	/**
	 * True until an allowed birth date is entered; decides whether the constructor opens the entry
	 * list (61) or the sound prompt (53).
	 */
	public boolean firstLaunch;

	/**
	 * When true, drawBox draws a plain white box with a thin outline instead of the panel image.
	 */
	public boolean outlined = false;

	public int[] enteredDigits = new int[8]; // Digits entered in menu
	public int digitCount = 0; // Number of digits entered

	/**
	 * Horizontal belt position of a carousel in pixels; scrollTarget is selected (or choice) times
	 * width, and stepScroll moves the offset toward it each frame.
	 */
	public int scrollOffset;
	public int scrollTarget;

	/**
	 * Digits typed on screen 51, at most 15, with the array allocated fresh on that screen's first
	 * frame.
	 */
	public int entryCount;
	public int entryDigits[];

	/**
	 * Highlighted preview on screen 58, 0 or 1.
	 */
	public int choice = 0;
	/**
	 * Style last loaded, so setStyle can skip reloading the same id.
	 */
	public int styleId;

	/**
	 * Set when an entry is confirmed on screen 61; false only for entries 0 and 30, and then
	 * one-player mode in updatePaging goes through the preview choice.
	 */
	public boolean completed;

	public int totalLevels = 183;
	/**
	 * Rows per list page, recomputed from height while screen 61 runs; cursor is the row within
	 * page scrollPage.
	 */
	public int visibleRows = 8;
	public int scrollPage = 0;
	public int cursor = 0;

	/**
	 * Frames left during which updateNumberEntry ignores digit keys.
	 */
	public int keyCooldown;

	/**
	 * Indexed by selected on screen 50, so it needs one entry per page image.
	 */
	public String[] downloadUrls = {
			"http://shop.example/(S(pznugj55nbjhrb554uwrp255))/Downloads.aspx",
			"http://shop.example/(S(pznugj55nbjhrb554uwrp255))/Downloads.aspx"
	};

	/**
	 * Fills the display's grid with eight zero-terminated words, one per 8-char row, and values
	 * falling by 30 from 300 for row 0 to 90 for row 7. The longest word has six letters, so pos +
	 * 1 is at most 7 and stays inside the row.
	 */
	public final void initGrid() {
		char ltr[][] = { { 'A', 'C', 'E', 0 },
				{ 'S', 'T', 'R', 'I', 'K', 'E', 0 }, { 'S', 'P', 'A', 'R', 'E', 0 },
				{ 'R', 'O', 'L', 'L', 'E', 'R', 0 }, { 'P', 'I', 'N', 'S', 0 },
				{ 'L', 'A', 'N', 'E', 0 }, { 'H', 'O', 'O', 'K', 0 },
				{ 'G', 'U', 'T', 'T', 'E', 'R', 0 } };

		display.gridSize = 8;
		display.gridCount = display.gridSize;
		display.gridChars = new char[8][8];
		display.gridValues = new int[8];

		for (int row = 0; row < display.gridCount; row++) {

			int pos;
			// Copies each source row up to its 0 terminator.
			for (pos = 0; ltr[row][pos] != 0; pos++) {
				display.gridChars[row][pos] = ltr[row][pos];
			}

			display.gridChars[row][pos + 1] = 0;
			display.gridValues[row] = 300 - row * 30;
		}
	}

	/**
	 * Wires the display back to this object, builds the default grid, then overwrites it from
	 * storage when a record exists. firstLaunch must be set before loadData, because loadData
	 * returns without touching it when no store exists.
	 */
	public ActivationScreen(Game canvas) {

		this.canvas = canvas;
		this.display = canvas.canvas;
		display.loader = Game.sharedLoader;
		display.owner = this;
		display.keyLeft = 4;
		display.keyRight = 5;

		firstLaunch = true;

		initGrid();

		loadData();

		display.busy = false;
		display.phase = 2;

		// A stored false, written after a passed age check, skips the list and date entry and
		// opens the sound prompt directly.
		if (firstLaunch) {
			setScreen(61, false);
		} else {
			setScreen(53, true);
		}
	}

	/**
	 * Writes firstLaunch, eight int values and 64 chars as bytes; loadData reads the same fields
	 * in the same order, so both must change together. Each char is narrowed to a byte, which
	 * keeps the plain letters initGrid uses.
	 */
	public final void saveData() {

		display.openStore("malibu");

		display.writeBoolean(firstLaunch);

		for (int row = 0; row < 8; row++) {
			display.writeInt(display.gridValues[row]);
		}

		for (int row = 0; row < 8; row++) {
			for (int col = 0; col < 8; col++) {
				display.writeByte((byte) display.gridChars[row][col]);
			}
		}

		display.closeStore();
	}

	/**
	 * Leaves firstLaunch and the initGrid values as they are when no store exists; otherwise reads
	 * in saveData's order and ends with closeRead.
	 */
	public final void loadData() {

		if (!display.storeExists("malibu")) {
			return;
		}

		firstLaunch = display.readBoolean();

		for (int row = 0; row < 8; row++) {
			display.gridValues[row] = display.readInt();
		}

		for (int row = 0; row < 8; row++) {
			for (int col = 0; col < 8; col++) {
				display.gridChars[row][col] = (char) display.readByte();
			}
		}

		display.closeRead();
	}

	/**
	 * Draws a box 32 pixels taller than the display's box, extended upward, with sprite 8 near its
	 * top.
	 */
	public final void drawTitle() {

		display.clearFrame();

		int y = display.boxY - 32;

		drawBox(display.boxX, y, display.boxW, display.boxH + 32);

		display.drawSprite(Game.sharedLoader, 8, 0, display.textX, y + 4, 1);
	}

	/**
	 * Flushes with busy forced on, then restores the caller's value, so the flag is unchanged
	 * afterwards.
	 */
	public final void runSilently() {

		boolean savedBusy = display.busy;

		display.busy = true;
		display.flush();
		display.busy = savedBusy;
	}

	/**
	 * Resets layout, frame and display state before showing target, so the next handler call sees
	 * frame == 0 and runs its first-frame setup. Asking for -1 while on screen 0 becomes the main
	 * menu 57 without setup. The switch below reads screen after showScreen, so it acts on
	 * whatever value screen holds by then.
	 */
	public final void setScreen(int target, boolean setup) {

		computeLayout();

		frame = 0; // Reset animation frame counter

		display.resetState();

		if (screen == 0 && target == -1) {
			target = 57;
			setup = false;
		}

		// Arrows are reloaded lazily here after releaseArrows has dropped them.
		if (arrows == null) {
			loadArrows();
		}

		display.showScreen(target, setup);

		switch (screen) {

			case 0: {

				display.setOption(11, 3);
				display.setOption(18, 3);

				break;
			}

			case 4:
			case 54: {
				if (display.isPaged()) {
					display.refreshItems();
				}

				break;
			}

			// The main menu offers options 13, 14 and 15, which updatePaging receives as event
			// codes.
			case 57: {

				display.beginOptions(0);

				display.addOption(13);
				display.addOption(14);
				display.addOption(15);

				break;
			}
		}
	}

	/**
	 * Runs one frame: taps in the bottom 20-pixel corners become action 5 (left, 80 pixels wide)
	 * or 6 (right), except on screens 54 and 4, then the current screen's handler runs and the
	 * frame is presented. When consumeEvent returns true, both the handler and present are skipped
	 * for this frame.
	 */
	public final void update() {

		if (screen == 0 || screen == 57) {
			drawPanelBackground();
		}

		int pressedKey = 0;

		if (screen == 54 || screen == 4) {

		} else {

			if (display.hitTest(0, display.screenHeight - 20, 80, 20)) {
				display.action = 5;
			}

			if (display.hitTest(display.screenWidth - 80, display.screenHeight - 20, 80, 20)) {
				display.action = 6;
			}
		}

		// On screen 3, confirming with menu result 1 opens the terms page and ends the MIDlet; any
		// exception is ignored and the screen stays.
		if (screen == 3 && display.action == 5 && display.menuResult == 1) {

			try {
				((MIDlet) canvas.midlet).platformRequest(
						"http://terms.example/deployer/terms.do");
				((MIDlet) canvas.midlet).notifyDestroyed();
			} catch (Exception ex) {

			}
		}

		if (display.consumeEvent()) {
			return;
		}

		switch (screen) {
			case 0: {

				if (display.eventCode == 11) {
					setScreen(50, true);
				}

				if (display.eventCode == 12) {
					setScreen(59, true);
				}

				if (display.eventCode == 18) {
					setScreen(60, true);
				}
				break;
			}
			case 50: {
				updateDownloads();
				break;
			}

			case 51: {
				updateNumberEntry();
				break;
			}

			case 52: {
				updateScenarioMenu();
				break;
			}

			case 53: {
				updateYesNo();
				break;
			}

			case 54: {
				updateDateEntry();
				break;
			}

			case 55: {
				updateMessage();
				break;
			}

			case 56: {
				updateWarning();
				break;
			}

			case 57: {
				updatePaging();
				break;
			}

			case 58: {
				updatePreviews();
				break;
			}

			case 59: {
				updateOptions();
				break;
			}

			case 60: {
				updateWebsite();
				break;
			}

			case 61: {
				updateLevelGrid();
				break;
			}

			case 62: {
				updateInfo();
				break;
			}
		}

		display.present();
	}

	/**
	 * Two-page carousel: pages sit width apart, with a copy of page 0 after page 1 and of page 1
	 * before page 0, so a wrap always has a neighbour on screen. The arrows are tappable and bob
	 * by frame % 10 pixels; confirming opens the URL for the current page.
	 */
	public final void updateDownloads() {

		if (pageImages == null) {

			pageImages = new Sprite[2];
			pageImages[0] = new Sprite("");
			pageImages[1] = new Sprite("");
		}

		// First frame after setScreen: start on page 0 with no scroll and force a full redraw.
		if (frame == 0) {

			selected = 0;
			scrollOffset = 0;
			display.firstFirst = true;
		}

		frame++;

		if (display.firstFirst) {
			drawScreen();
			display.firstFirst = false;
		}
		// For height 320 and centerY 160, menuHeight is 165, panelY is 160 - 82 + 8 = 86, and the
		// panel is 320 - 86 - 30 = 204 pixels tall.
		int menuHeight = height / 2 + 5;
		int panelY = centerY - menuHeight / 2;

		panelY += 8;

		int panelHeight = height - panelY;
		int beltHeight = 0;

		GameDisplay.fillPanel(11, panelY, width - 22, panelHeight - 30);

		background.draw(centerX, 0, 17);

		int arrowOffset = frame % 10;
		arrows[0].draw(width - 20 + arrowOffset, centerY, 10);
		arrows[1].draw(0 + 20 - arrowOffset, centerY, 6);

		// Belt
		for (int i = 0; i < 2; i++) {
			pageImages[i].draw(centerX + i * width - scrollOffset, panelY, 17);
		}
		pageImages[0].draw(centerX + 2 * width - scrollOffset, panelY, 17);
		pageImages[1].draw(centerX - width - scrollOffset, panelY, 17);

		// Ease the belt toward its target offset
		scrollOffset = display.stepScroll(scrollOffset, scrollTarget, 4);

		// Navigation input
		int arrowWidth = arrows[0].getWidth();
		int arrowHeight = arrows[0].getHeight();
		int arrowY = centerY - arrowHeight / 2;

		if (display.hitTest(width - 20 + arrowOffset - arrowWidth, arrowY, arrowWidth, arrowHeight)) {
			display.action = 2;
		}

		if (display.hitTest(0 + 20 - arrowOffset, arrowY, arrowWidth, arrowHeight)) {
			display.action = 1;
		}

		if (display.action == 2) {

			selected++;
			// Wrapping past the last page moves the offset back two widths, onto the copy of page
			// 1 drawn before page 0, so the picture does not jump; easing then slides on to page
			// 0. With width 240 the offset goes from about 240 to -240 and eases to 0.
			if (selected >= 2) {
				selected = 0;
				scrollOffset -= 2 * width;
			}
		}

		if (display.action == 1) {

			selected--;
			// The mirror case lands on the copy of page 0 drawn after page 1, then eases back to
			// offset width.
			if (selected < 0) {
				selected = 1;
				scrollOffset += 2 * width;
			}
		}

		scrollTarget = selected * width;

		clearScreen();

		if (display.action == 6) {
			setScreen(0, true);
		}

		// In MIDP, platformRequest returns true when the MIDlet must exit before the request can
		// be served, so only then is it destroyed; exceptions are ignored.
		if (display.action == 5) {

			try {
				if (((MIDlet) canvas.midlet).platformRequest(downloadUrls[selected])) {
					((MIDlet) canvas.midlet).notifyDestroyed();
				}
			} catch (Exception ex) {

			}
		}
	}

	// Digits are entered as MMDDYYYY
	public final boolean isValidDate() {

		// Checks each field only against its own range, so a day from 1 to 31 passes for any
		// month; returns false at the first field out of range.
		int day, month, year;

		day = enteredDigits[2] * 10 + enteredDigits[3];

		if (day < 1 || day > 31) {
			return false;
		}

		month = enteredDigits[0] * 10 + enteredDigits[1];

		if (month < 1 || month > 12) {
			return false;
		}

		year = enteredDigits[4] * 1000 + enteredDigits[5] * 100 + enteredDigits[6] * 10 + enteredDigits[7];

		if (year < 1900 || year > 2008) {
			return false;
		}

		return true;
	}

	/**
	 * Turns the birth date and today into day counts with 30-day months and 365-day years, and
	 * allows the entry only when today minus the required years is strictly later than the birth
	 * count. The limit comes from the entry highlighted on screen 61. For a limit of 18, 18 * 365
	 * = 6570 days come off today's count, and a birth count equal to the result is refused.
	 */
	public final boolean isDateAllowed() {

		int day, month, year, limit, birth, today;

		day = enteredDigits[2] * 10 + enteredDigits[3];
		month = enteredDigits[0] * 10 + enteredDigits[1];
		year = enteredDigits[4] * 1000 + enteredDigits[5] * 100 + enteredDigits[6] * 10 + enteredDigits[7];

		birth = day + month * 30 + year * 365;

		limit = levelLimits[scrollPage * visibleRows + cursor];

		Calendar calendar = Calendar.getInstance();

		// Calendar.MONTH is zero-based, hence the + 1 to match the typed month.
		today = (calendar.get(Calendar.DAY_OF_MONTH)) + (calendar.get(Calendar.MONTH) + 1) * 30
				+ calendar.get(Calendar.YEAR) * 365;
		today -= limit * 365;

		if (today > birth) {
			return true;
		}

		return false;
	}

	/**
	 * Screen 54 collects eight birth-date digits from number keys or typed characters and draws
	 * them in boxes. On confirm, an invalid date opens warning 56 and empties the entry, a failed
	 * age check opens screen 55, and a passed one clears firstLaunch, saves it and opens the sound
	 * prompt.
	 */
	public final void updateDateEntry() {

		int y;

		if (display.firstFirst) {
			drawScreen();
			display.firstFirst = false;
		}

		// On paged displays the entry row sits above the centre instead of below it.
		if (!display.isPaged()) {
			y = centerY + 30;
		} else {
			y = centerY - 30;
		}

		drawBox(16, (y - 25) + 4, width - 32, 40);
		display.drawSprite(Game.sharedLoader, 55, 0, centerX, (y - 25) + 15, 3);

		// Boxes start at x 60 and step 11; extra gaps of 20 after the second digit and 18 after
		// the fourth split month, day and year, so the last box starts at 60 + 7 * 11 + 38 = 175.
		int x = 60;

		for (int i = 0; i < 8; i++) {

			drawBox(x - 1, y - 1, 12, 15);

			if (i >= digitCount) {
				x += 11;
			} else {
				display.drawDigit(enteredDigits[i], x, y, 0, 0);
				x += 11;
			}

			if (i == 1) {
				x += 20;
			}

			if (i == 3) {
				x += 18;
			}
		}

		// Backspace comes from action 8 or character 8; the freed slot is zeroed.
		if ((display.action == 8 || display.lastChar == 8) && digitCount > 0) {
			digitCount--;
			enteredDigits[digitCount] = 0;
		}

		// Key codes and typed characters are both accepted, each guarded by digitCount < 8, so the
		// array cannot overflow even when both arrive in one frame.
		if (digitCount < 8) {
			switch (display.keyCode) {
				case Canvas.KEY_NUM0:
					enteredDigits[digitCount] = 0;
					digitCount++;
					break;
				case Canvas.KEY_NUM1:
					enteredDigits[digitCount] = 1;
					digitCount++;
					break;
				case Canvas.KEY_NUM2:
					enteredDigits[digitCount] = 2;
					digitCount++;
					break;
				case Canvas.KEY_NUM3:
					enteredDigits[digitCount] = 3;
					digitCount++;
					break;
				case Canvas.KEY_NUM4:
					enteredDigits[digitCount] = 4;
					digitCount++;
					break;
				case Canvas.KEY_NUM5:
					enteredDigits[digitCount] = 5;
					digitCount++;
					break;
				case Canvas.KEY_NUM6:
					enteredDigits[digitCount] = 6;
					digitCount++;
					break;
				case Canvas.KEY_NUM7:
					enteredDigits[digitCount] = 7;
					digitCount++;
					break;
				case Canvas.KEY_NUM8:
					enteredDigits[digitCount] = 8;
					digitCount++;
					break;
				case Canvas.KEY_NUM9:
					enteredDigits[digitCount] = 9;
					digitCount++;
					break;
			}
		}

		if (digitCount < 8 && display.lastChar >= '0' && display.lastChar <= '9') {
			// Subtracting 48, the code of '0', gives the digit's value.
			enteredDigits[digitCount] = display.lastChar - 48;
			digitCount++;
		}

		if (display.action == 6) {
			setScreen(8, true);
		}

		// Confirm needs all eight digits and comes from action 5 or a carriage return (13).
		if ((display.action == 5 || display.lastChar == 13) && digitCount == 8) {

			if (!isValidDate()) {

				setScreen(56, false);

				for (int i = 0; i < 8; i++) {
					enteredDigits[i] = 0;
				}

				digitCount = 0;
				return;
			}

			if (isDateAllowed()) {

				firstLaunch = false;
				saveData();
				setScreen(53, true);
			} else {
				setScreen(55, false);
			}
		}
	}

	/**
	 * Screen 55 waits only for the right soft key, which goes to screen 8.
	 */
	public final void updateMessage() {

		if (display.firstFirst) {
			drawScreen();
			display.firstFirst = false;
		}

		if (display.action == 6) {
			setScreen(8, true);
		}
	}

	/**
	 * Invalid-date warning: the right soft key goes to screen 8, the left returns to date entry
	 * 54, whose digits were already cleared.
	 */
	public final void updateWarning() {

		if (display.firstFirst) {
			drawScreen();
			display.firstFirst = false;
		}

		if (display.action == 6) {
			setScreen(8, true);
		}

		if (display.action == 5) {
			setScreen(54, false);
		}
	}

	/**
	 * Sound prompt: the left soft key (5) turns sound on, the right (6) turns it off, and both
	 * continue to screen 0.
	 */
	public final void updateYesNo() {

		if (display.firstFirst) {
			drawScreen();
			display.firstFirst = false;
		}

		if (display.action == 6) {
			display.soundEnabled = false;
			setScreen(0, true);
		}

		if (display.action == 5) {
			display.soundEnabled = true;
			setScreen(0, true);
		}
	}

	/**
	 * Five-icon carousel built like updateDownloads, with a copy of the last icon before the first
	 * and of the first after the last. The label sprite 45 + selected is shown only once the belt
	 * has settled. Confirming sets the game's header sprite for the pick, leaves with target -1
	 * and restarts the game.
	 */
	public final void updateScenarioMenu() {

		if (scenarioIcons == null) {

			scenarioIcons = new Sprite[5];
			scenarioIcons[0] = new Sprite("/icon_scenario1.png");
			scenarioIcons[1] = new Sprite("/icon_scenario2.png");
			scenarioIcons[2] = new Sprite("/icon_scenario3.png");
			scenarioIcons[3] = new Sprite("/icon_scenario4.png");
			scenarioIcons[4] = new Sprite("/icon_scenario5.png");
		}

		if (frame == 0) {

			selected = 0;
			scrollOffset = 0;
			display.firstFirst = true;
		}

		frame++;

		if (display.firstFirst) {
			drawScreen();
			display.firstFirst = false;
		}
		int panelHeight = scenarioIcons[0].getHeight();
		int panelY = centerY - panelHeight / 2;

		// Shorter screens trim the panel in steps; at height 250 all three apply, moving it down
		// 20 and shrinking it by 40.
		if (display.screenHeight < 300) {
			panelY += 5;
			panelHeight -= 10;
		}
		if (display.screenHeight < 280) {
			panelY += 5;
			panelHeight -= 10;
		}
		if (display.screenHeight < 260) {
			panelY += 10;
			panelHeight -= 20;
		}
		GameDisplay.fillPanel(11, panelY, width - 22, panelHeight);

		background.draw(centerX, 0, 17);

		int arrowOffset = frame % 10;
		arrows[0].draw(width - 20 + arrowOffset, centerY, 10);
		arrows[1].draw(0 + 20 - arrowOffset, centerY, 6);

		// Belt
		for (int i = 0; i < 5; i++) {
			scenarioIcons[i].draw(centerX + i * width - scrollOffset, panelY, 17);
		}
		scenarioIcons[0].draw(centerX + 5 * width - scrollOffset, panelY, 17);
		scenarioIcons[4].draw(centerX - width - scrollOffset, panelY, 17);

		// Ease the belt toward its target offset
		scrollOffset = display.stepScroll(scrollOffset, scrollTarget, 4);

		int y = centerY + panelHeight / 2 + 20;

		GameDisplay.fillPanel(11, y - 15, width - 22, 30);
		drawTopImage(background);

		if (scrollOffset == scrollTarget) {
			drawBox(50, y - 15, width - 100, 30);
			display.drawSprite(Game.sharedLoader, 45 + selected, 0, centerX, y, 3);
		}

		clearScreen();

		// Navigation input
		int arrowWidth = arrows[0].getWidth();
		int arrowHeight = arrows[0].getHeight();
		int arrowY = centerY - arrowHeight / 2;

		// A tap anywhere above the bottom 30 pixels confirms, but the arrow tests after it
		// overwrite action, so taps on an arrow navigate instead; arrow hit boxes are enlarged by
		// 10 pixels.
		if (display.hitTest(0, 0, width, height - 30)) {
			display.action = 5;
		}

		if (display.hitTest(width - 20 + arrowOffset - arrowWidth - 10, arrowY - 5, arrowWidth + 10, arrowHeight + 10)) {
			display.action = 2;
		}

		if (display.hitTest(0 + 20 - arrowOffset, arrowY - 5, arrowWidth + 10, arrowHeight + 10)) {
			display.action = 1;
		}

		if (display.action == 2) {

			selected++;
			// Same wrap as the two-page carousel, but by five widths.
			if (selected >= 5) {
				selected = 0;
				scrollOffset -= 5 * width;
			}
		}

		if (display.action == 1) {

			selected--;
			if (selected < 0) {
				selected = 4;
				scrollOffset += 5 * width;
			}
		}

		scrollTarget = selected * width;

		if (display.action == 6) {
			setScreen(0, true);
		}

		if (display.action == 5) {

			if (selected == 0) {
				canvas.headerSprite = new Sprite("");
			}
			if (selected == 1) {
				canvas.headerSprite = new Sprite("");
			}
			if (selected == 2) {
				canvas.headerSprite = new Sprite("");
			}
			if (selected == 3) {
				canvas.headerSprite = new Sprite("");
			}
			if (selected == 4) {
				canvas.headerSprite = new Sprite("");
			}

			// Because screen is 52 here, setScreen does not turn -1 into the main menu and passes
			// it to showScreen unchanged.
			setScreen(-1, true);
			canvas.restart();
		}

		clearScreen();
	}

	/**
	 * Screen 51 takes up to 15 digits from key codes only, shown with a blinking '<' after them;
	 * digits are dropped while keyCooldown counts down and action 8 removes the last one. Action
	 * 6, key code -6, or key code -5 with at least one digit typed all return to screen 0; the
	 * digits are only drawn.
	 */
	public final void updateNumberEntry() {

		if (frame == 0) {

			selected = 0;
			scrollOffset = 0;
			display.firstFirst = true;
			entryDigits = new int[15];
			entryCount = 0;
		}

		frame++;

		if (display.firstFirst) {
			drawScreen();
			display.firstFirst = false;
		}

		int x = 40;
		int y = centerY + 16;

		GameDisplay.fillPanel(40, y, width - 80, display.panelHeight);
		drawTopImage(panelImage);

		int digit = -1;

		if (display.keyCode == Canvas.KEY_NUM1) {
			digit = 1;
		}

		if (display.keyCode == Canvas.KEY_NUM2) {
			digit = 2;
		}

		if (display.keyCode == Canvas.KEY_NUM3) {
			digit = 3;
		}

		if (display.keyCode == Canvas.KEY_NUM4) {
			digit = 4;
		}

		if (display.keyCode == Canvas.KEY_NUM5) {
			digit = 5;
		}

		if (display.keyCode == Canvas.KEY_NUM6) {
			digit = 6;
		}

		if (display.keyCode == Canvas.KEY_NUM7) {
			digit = 7;
		}

		if (display.keyCode == Canvas.KEY_NUM8) {
			digit = 8;
		}

		if (display.keyCode == Canvas.KEY_NUM9) {
			digit = 9;
		}

		if (display.keyCode == Canvas.KEY_NUM0) {
			digit = 0;
		}

		// While cooling down the key is ignored and one frame is counted off.
		if (keyCooldown > 0) {
			digit = -1;
			keyCooldown--;
		}

		if (display.action == 8) {

			if (entryCount > 0) {
				entryCount--;
			}
		}

		if (digit != -1) {

			if (entryCount < 15) {
				entryDigits[entryCount] = digit;
				entryCount++;
			}
		}

		if (display.action == 6) {

			setScreen(0, true);
		}

		if (display.keyCode == -6 || (display.keyCode == -5 && entryCount > 0)) {

			setScreen(0, true);
		}

		// drawChar returns the advance, so x walks right across the digits and the cursor follows
		// two pixels later.
		for (int i = 0; i < entryCount; i++) {
			x += display.drawChar((char) (entryDigits[i] + 48), x, y);
		}

		x += 2;

		// The cursor shows on two frames of every four.
		if (frame % 4 < 2) {
			display.drawChar('<', x, y);
		}

		clearScreen();
	}

	/**
	 * Screen 59 moves a highlight through menuLabels with actions 4 (down) and 3 (up), wrapping
	 * across pages. With 12 items and 8 per page, down from page 1 row 3 gives row 4, whose
	 * position 13 is past the end, so it resets to row 0 of page 2; 2 * 8 = 16 exceeds 12 and the
	 * page wraps to 0. Up from page 0 row 0 goes to page 12 / 8 = 1, row 12 % 8 - 1 = 3, the last
	 * item.
	 */
	public final void updateOptions() {

		drawScreen();

		frame++;

		if (display.action == 4) {

			itemIndex++;
			if (itemIndex + 1 > itemsPerPage || itemIndex + 1 + pageIndex * itemsPerPage > itemCount) {
				itemIndex = 0;
				pageIndex++;

				if (pageIndex * itemsPerPage > itemCount) {
					pageIndex = 0;
				}
			}
		}

		if (display.action == 3) {

			itemIndex--;
			if (itemIndex < 0) {

				itemIndex = itemsPerPage - 1;
				pageIndex--;

				if (pageIndex < 0) {
					pageIndex = itemCount / itemsPerPage;
					itemIndex = itemCount % itemsPerPage - 1;
				}
			}
		}

		// Both exits lead to screen 0; action 5 runs setup, while event 15 or action 6 do not.
		if (display.action == 5) {
			setScreen(0, true);
		}

		if (display.eventCode == 15 || display.action == 6) {

			setScreen(0, false);
		}
	}

	/**
	 * Screen 60: the left soft key opens the website and ends the MIDlet, ignoring exceptions; the
	 * right soft key returns to screen 0.
	 */
	public final void updateWebsite() {

		drawScreen();

		if (display.action == 5) {

			try {
				((MIDlet) canvas.midlet).platformRequest("http://brand.example");
				((MIDlet) canvas.midlet).notifyDestroyed();
			} catch (Exception ex) {

			}
		}

		if (display.action == 6) {

			setScreen(0, false);
		}
	}

	/**
	 * Main menu 57 reacts to the option events added by setScreen. Option 13 starts one player and
	 * goes through the preview choice 58 unless completed is set, in which case altPlayer is
	 * forced on and the scenario menu 52 opens; option 14 starts two players straight at 52; event
	 * 15 or the right soft key returns to 0.
	 */
	public final void updatePaging() {

		if (display.firstFirst) {
			refreshScreen();
			display.firstFirst = false;
		}

		display.setBackground(0xffffff);

		switch (display.eventCode) {

			case 13: {

				frame = 0;
				canvas.playerCount = 1;

				if (!completed) {
					setScreen(58, false);
					break;
				}

				canvas.altPlayer = true;
				setScreen(52, false);

				break;
			}

			case 14: {

				canvas.playerCount = 2;
				setScreen(52, false);
				break;
			}
		}

		if (display.eventCode == 15 || display.action == 6) {

			setScreen(0, false);
		}
	}

	/**
	 * Screen 58 is a two-choice carousel whose pictures come from one sprite sheet read in order:
	 * previews[0] is the first frame and previews[1] the thirteenth, with 24 frames consumed in
	 * all. Choice 0 sets altPlayer, choice 1 clears it, and both open screen 52 with setup; the
	 * right soft key goes back to the main menu.
	 */
	public final void updatePreviews() {

		if (previews == null) {

			previews = new Sprite[2];

			SpriteLoader spriteLoader = new SpriteLoader(display);

			spriteLoader.load("", true);

			previews[0] = spriteLoader.next();

			for (int i = 1; i < 12; i++) {
				spriteLoader.next();
			}

			previews[1] = spriteLoader.next();

			for (int i = 1; i < 12; i++) {
				spriteLoader.next();
			}
		}

		if (frame == 0) {

			choice = 0;
			scrollOffset = 0;
			display.firstFirst = true;
		}

		frame++;

		if (display.firstFirst) {
			drawScreen();
			display.firstFirst = false;
		}
		int menuHeight = height / 2 + 5;
		int y = centerY - menuHeight / 2;

		y += 8;
		GameDisplay.fillPanel(11, y, width - 22, menuHeight);

		background.draw(centerX, 0, 17);

		int arrowOffset = frame % 10;
		arrows[0].draw(width - 20 + arrowOffset, centerY, 10);
		arrows[1].draw(0 + 20 - arrowOffset, centerY, 6);

		// Belt
		for (int i = 0; i < 2; i++) {
			previews[i].draw(centerX + i * width - scrollOffset, centerY, 3);
		}
		previews[0].draw(centerX + 2 * width - scrollOffset, centerY, 3);
		previews[1].draw(centerX - width - scrollOffset, centerY, 3);

		// Ease the belt toward its target offset
		scrollOffset = display.stepScroll(scrollOffset, scrollTarget, 4);

		// The label box sits a quarter screen below the centre; its sprite 16 + choice appears
		// only when the belt is at rest.
		y = centerY + height / 4;

		GameDisplay.fillPanel(60, y - 15, width - 120, 30);
		drawTopImage(background);

		if (scrollOffset == scrollTarget) {
			drawBox(60, y - 15, width - 120, 30);
			display.drawSprite(Game.sharedLoader, 16 + choice, 0, centerX, y, 3);
		}

		clearScreen();

		// Navigation input
		int arrowWidth = arrows[0].getWidth();
		int arrowHeight = arrows[0].getHeight();
		int arrowY = centerY - arrowHeight / 2;

		if (display.hitTest(0, 0, width, height - 30)) {
			display.action = 5;
		}

		if (display.hitTest(width - 20 + arrowOffset - arrowWidth - 10, arrowY - 5, arrowWidth + 10, arrowHeight + 10)) {
			display.action = 2;
		}

		if (display.hitTest(0 + 20 - arrowOffset, arrowY - 5, arrowWidth + 10, arrowHeight + 10)) {
			display.action = 1;
		}

		if (display.action == 2) {

			choice++;
			if (choice >= 2) {
				choice = 0;
				scrollOffset -= 2 * width;
			}
		}

		if (display.action == 1) {

			choice--;
			if (choice < 0) {
				choice = 1;
				scrollOffset += 2 * width;
			}
		}

		scrollTarget = choice * width;

		clearScreen();

		if (display.action == 6) {
			setScreen(57, false);
		}

		if (display.action == 5) {

			switch (choice) {
				case 0: {
					canvas.altPlayer = true;
					setScreen(52, true);
					break;
				}

				case 1: {
					canvas.altPlayer = false;
					setScreen(52, true);
					break;
				}
			}
		}
	}

	/**
	 * Screen 62, opened for a blocked entry, waits only for the right soft key, which goes to
	 * screen 8.
	 */
	public final void updateInfo() {

		if (display.firstFirst) {
			drawScreen();
			display.firstFirst = false;
		}

		if (display.action == 6) {
			setScreen(8, true);
		}
	}

	/**
	 * Screen 61 lists totalLevels entries with tappable up and down arrows above and below. An
	 * arrow tap sets frame to -6; once frame is positive again, hovering an arrow repeats the move
	 * on every even frame. Confirming an entry whose limit is 999 shows screen 62; any other opens
	 * date entry 54, whose age check uses that entry's limit.
	 */
	public final void updateLevelGrid() {

		drawScreen();

		// Frame 0 also recurs six frames after each arrow tap; rows are height / 28, so height 320
		// gives 11.
		if (frame == 0) {

			visibleRows = height / 28;
		}

		frame++;

		// Centres the list with integer division of the row count: for 11 rows and centerY 160, y
		// = 160 + 15 - 5 * 15 = 100.
		int y = centerY + 15 - visibleRows / 2 * 15;

		if (display.hitTest(centerX - 15, y - 23, 28, 25)) {
			display.action = 3;
		}

		if (display.hitTest(centerX - 15, y + visibleRows * 15 + 15, 28, 25)) {
			display.action = 4;
		}

		if (display.isHovered(centerX - 15, y - 23, 28, 25)) {
			display.hoverTarget = 3;
		}

		if (display.isHovered(centerX - 15, y + visibleRows * 15 + 15, 28, 25)) {
			display.hoverTarget = 4;
		}

		// Hovering a row sets hoverTarget to 5, a value neither repeat check below accepts.
		for (int i = 0; i < visibleRows; i++) {
			if (display.hitTest(centerX - 90, y + 6 + i * 15, 180, 15)) {
				display.hoverTarget = 5;
			}
		}

		if (display.action == 3 || display.action == 4) {
			frame = -6;
		}

		if (display.action == 4 || (display.hoverTarget == 4 && frame % 2 == 0 && frame > 0)) {

			cursor++;
			// With 11 rows, moving down from the last entry 182 (page 16, row 6) reaches row 7,
			// past 183 entries, so the cursor resets and the page becomes 17; 17 * 11 = 187
			// exceeds 183, so the page wraps to 0.
			if (cursor + 1 > visibleRows || cursor + 1 + scrollPage * visibleRows > totalLevels) {
				cursor = 0;
				scrollPage++;

				if (scrollPage * visibleRows > totalLevels) {
					scrollPage = 0;
				}
			}
		}

		if (display.action == 3 || (display.hoverTarget == 3 && frame % 2 == 0 && frame > 0)) {

			cursor--;
			if (cursor < 0) {

				cursor = visibleRows - 1;
				scrollPage--;

				if (scrollPage < 0) {
					// Up from the first entry goes to page 183 / 11 = 16 and row 183 % 11 - 1 = 6,
					// the last entry.
					scrollPage = totalLevels / visibleRows;
					cursor = totalLevels % visibleRows - 1;
				}
			}
		}

		if (display.action == 5) {

			if (levelLimits[scrollPage * visibleRows + cursor] == 999) {
				setScreen(62, true);
				return;
			}

			completed = true;
			canvas.levelActive = true;

			// Entries 0 and 30 clear completed and the game's levelActive flag.
			if (scrollPage * visibleRows + cursor == 0 || scrollPage * visibleRows + cursor == 30) {
				completed = false;
				canvas.levelActive = false;
			}

			setScreen(54, true);
		}
	}

	/**
	 * Runs from setScreen, so each screen lays out against the current display size.
	 */
	public final void computeLayout() {

		width = display.screenWidth;
		height = display.screenHeight;
		centerX = width / 2;
		centerY = height / 2;
	}

	/**
	 * Loads background, panel and footer sprites for a style id. Old references are dropped and
	 * the collector is run before loading, so the old set can be reclaimed first. Ids without a
	 * case, such as 0, use default, and default's place before case 7 does not stop id 7 from
	 * matching its own case.
	 */
	public final void setStyle(int id) {

		if (id == styleId && background != null) {
			return;
		}

		styleId = id;
		footerImage = null;
		panelImage = null;
		background = null;
		System.gc();

		switch (id) {
			case 1: {

				background = new Sprite("");
				panelImage = new Sprite("");
				footerImage = new Sprite("");

				break;
			}

			case 3: {
				background = new Sprite("");
				panelImage = new Sprite("");
				footerImage = new Sprite("");
				break;
			}

			case 4: {
				background = new Sprite("");
				panelImage = new Sprite("");
				footerImage = new Sprite("");
				break;
			}

			case 5: {
				background = new Sprite("");
				panelImage = new Sprite("");
				footerImage = new Sprite("");
				break;
			}

			default: {
				background = new Sprite("");
				panelImage = new Sprite("");
				footerImage = new Sprite("");
				break;
			}

			case 7: {
				background = new Sprite("");
				panelImage = new Sprite("");
				footerImage = new Sprite("");
				break;
			}
		}
	}

	public final void loadArrows() {

		arrows = new Sprite[6];
		arrows[0] = new Sprite("");
		arrows[1] = new Sprite("");
	}

	/**
	 * After this, setScreen reloads the arrows on the next screen switch.
	 */
	public final void releaseArrows() {
		arrows = null;
		System.gc();
	}

	public final void refreshScreen() {

		drawScreen();
		drawPanelBackground();
	}

	/**
	 * Does nothing until setStyle has loaded a panel image.
	 */
	public final void drawPanelBackground() {

		if (panelImage == null) {
			return;
		}

		drawBox(16, display.boxY - 4, width - 32, display.boxH + 4);
	}

	public final void clearScreen() {
		GameDisplay.fillPanel(0, 0, width, height);
	}

	/**
	 * Draws a box with the panel image under a clip to its bounds, then a dark border. On screen 5
	 * the box is 4 pixels taller, on screen 4 the box whose top equals display.menuTop gets a
	 * white fill instead, and a box at the footer's y gets no border. Outlined mode replaces all
	 * of this with a white fill and a rectangle one pixel outside.
	 */
	public final void drawBox(int x, int y, int bw, int bh) {

		if (outlined) {
			GameDisplay.setColor(0xffffff);
			GameDisplay.fillRect(x, y, bw, bh);

			GameDisplay.setColor(0x604030);
			GameDisplay.drawRect(x - 1, y - 1, bw + 1, bh + 1);
			return;
		}

		if (screen == 5) {
			bh += 4;
		}

		display.setClip(x, y, bw, bh);

		if (screen == 4 && y == display.menuTop) {
			GameDisplay.setColor(0xffffff);
			GameDisplay.fillRect(0, 0, width, height);
		} else {
			drawTopImage(panelImage);
		}

		if (y != height - 20) {

			GameDisplay.setColor(0x490e00);
			GameDisplay.drawRect(x, y, bw - 1, bh - 1);
		}

		clearScreen();
	}

	/**
	 * 17 equals Graphics.HCENTER | Graphics.TOP, the anchor used for each full-width top image
	 * here.
	 */
	public final void drawTopImage(Sprite image) {
		image.draw(centerX, 0, 17);
	}

	/**
	 * Chooses the style and optional subtitle for the current screen; drawScreen calls it on every
	 * draw, and setStyle returns early when the style is unchanged. Screens without a case use
	 * style 0 and no subtitle.
	 */
	public final void applyScreenStyle() {

		subtitleImage = null;

		switch (screen) {
			case 4:
			case 7: {

				setStyle(0);
				subtitleImage = new Sprite("");
				break;
			}

			case 53:
			case 54:
			case 55:
			case 56:
			case 60: {

				setStyle(5);
				subtitleImage = null;
				break;
			}

			case 61: {
				setStyle(7);
				subtitleImage = null;
				break;
			}

			case 0:
			case 57: {

				setStyle(1);
				break;
			}

			case 51:
			case 58:
			case 59: {

				setStyle(7);
				subtitleImage = new Sprite("");
				break;
			}

			case 2: {

				setStyle(3);
				subtitleImage = new Sprite("");
				break;
			}

			case 50:
			case 52: {

				setStyle(5);
				subtitleImage = new Sprite("");
				break;
			}

			case 3: {

				setStyle(7);
				subtitleImage = new Sprite("");
				break;
			}

			case 5: {

				setStyle(0);
				subtitleImage = new Sprite("");
				break;
			}

			default: {

				setStyle(0);
				break;
			}
		}
	}

	/**
	 * Draws the common frame (background, a 20-pixel white footer strip with its image, optional
	 * subtitle), then the current screen's boxes and texts, then the soft keys chosen in the
	 * switch. Both soft keys are reset to 0 first, so a screen that sets none shows no labels.
	 */
	public final void drawScreen() {

		applyScreenStyle();

		background.draw(centerX, 0, 17);

		GameDisplay.setColor(0xffffff);
		GameDisplay.fillRect(0, height - 20, width, 20);
		footerImage.draw(centerX, height - 20, 33);

		if (subtitleImage != null) {
			subtitleImage.draw(centerX, 0, 17);
		}

		leftSoftKey = 0;
		rightSoftKey = 0;

		switch (screen) {
			case 0: {

				if (display.isPaged()) {
					display.drawChar(';', centerX - 10, height - 110);
					display.drawChar('=', centerX - 10, height - 33);
				}

				leftSoftKey = 20;
				rightSoftKey = 0;
				break;
			}

			case 2: {

				display.drawMenu(18, 60, width - 36, height - 60 - 40, 8, -1);
				leftSoftKey = 25;
				rightSoftKey = 21;

				break;
			}

			case 3: {

				display.drawMenu(18, 60, width - 36, height - 60 - 40, 8, -1);
				leftSoftKey = 34;
				rightSoftKey = 21;

				break;
			}

			case 4: {

				display.drawMenu(18, centerY - 30, width - 36, 70, 4, -1);

				if (!display.isPaged()) {
					leftSoftKey = 28;
					rightSoftKey = 29;
				}

				// drawBox compares later box tops with menuTop to pick the white fill on this
				// screen.
				display.menuY = centerY + 15;
				display.menuTop = display.menuY - 10;
				break;
			}

			case 5: {

				display.fontSize = 18;

				display.listStyle = 18;
				display.listX = width - 36;
				display.listY = 60;
				display.listH = height - display.listY - 40;
				display.fontSize = 20;

				leftSoftKey = 28;
				rightSoftKey = 21;

				break;
			}

			case 6: {

				display.drawMenu(18, centerY - 15, width - 36, 30, 1, -1);
				leftSoftKey = 28;
				break;
			}

			case 7: {

				display.drawMenu(18, centerY - 30, width - 36, 80, 4, -1);
				leftSoftKey = 28;
				break;
			}

			case 50: {

				display.drawSprite(Game.sharedLoader, 40, 0, centerX, 52, 17);
				leftSoftKey = 30;
				rightSoftKey = 31;

				break;
			}

			case 54: {

				if (!display.isPaged()) {
					drawBox(16, centerY - 80, width - 32, 80);

					for (int i = 0; i < 4; i++) {
						display.drawSprite(Game.sharedLoader, 51 + i, 0, centerX, centerY - 63 + i * 15, 3);
					}
				} else {
					drawBox(16, centerY - 95, width - 32, 25);
					display.drawSprite(Game.sharedLoader, 54, 0, centerX, centerY - 82, 3);
				}

				if (!display.isPaged()) {
					leftSoftKey = 28;
					rightSoftKey = 33;
				}

				break;
			}

			case 51: {

				int y = centerY - 40;

				display.drawMenu(18, y, width - 36, 80, 3, -1);

				for (int i = 0; i < 2; i++) {
					display.drawSprite(Game.sharedLoader, 41 + i, 0, centerX, y + 8 + i * 15, 17);
				}

				leftSoftKey = 32;
				rightSoftKey = 31;

				break;
			}

			case 52: {

				display.drawSprite(Game.sharedLoader, 43, 0, centerX, 52, 17);
				leftSoftKey = 20;
				rightSoftKey = 21;

				break;
			}

			case 53: {

				drawBox(16, centerY - 70, width - 32, 130);
				int y = centerY - 50;

				display.drawSprite(Game.sharedLoader, 44, 0, centerX, y, 3);
				y += 10;

				for (int i = 0; i < 4; i++) {

					y += 20;
					display.drawSprite(Game.sharedLoader, 66 + i, 0, centerX, y, 3);
				}

				leftSoftKey = 23;
				rightSoftKey = 24;

				break;
			}

			case 55: {

				drawBox(16, centerY - 80, width - 32, 60);

				for (int i = 0; i < 3; i++) {
					display.drawSprite(Game.sharedLoader, 56 + i, 0, centerX, centerY - 63 + i * 15, 3);
				}

				leftSoftKey = 0;
				rightSoftKey = 33;

				break;
			}

			case 56: {

				drawBox(16, centerY - 80, width - 32, 60);

				for (int i = 0; i < 2; i++) {
					display.drawSprite(Game.sharedLoader, 59 + i, 0, centerX, centerY - 58 + i * 15, 3);
				}

				leftSoftKey = 21;
				rightSoftKey = 33;

				break;
			}

			case 57: {
				leftSoftKey = 20;
				rightSoftKey = 21;
				break;
			}

			case 58: {

				leftSoftKey = 20;
				rightSoftKey = 21;
				break;
			}

			case 59: {

				// Same centring as the entry list, with itemsPerPage as the row count.
				int y = centerY + 15 - itemsPerPage / 2 * 15;

				display.drawMenu(18, y - 25, width - 36, 24, 3, -1);
				display.drawSprite(Game.sharedLoader, 39, 0, centerX, y - 20, 17);
				display.drawMenu(18, y, width - 36, itemsPerPage * 15 + 15, 3, -1);

				for (int i = 0; i < itemsPerPage; i++) {

					if (pageIndex * itemsPerPage + i < itemCount) {

						int j = y + 8 + i * 15;
						char[] text = display.toChars(menuLabels[pageIndex * itemsPerPage + i]);
						display.drawText(text, centerX, j, 17);

						if (itemIndex == i) {

							int length = display.textWidth(text);
							// Folds frame % 10 into a triangle wave, 7 becoming 3, so the markers
							// move in from 0 to 5 pixels and back.
							int count = frame % 10;

							if (count > 5) {
								count = 10 - count;
							}

							// Markers sit 10 pixels beyond each end of the text and move inward by
							// count; the left one is shifted 10 more pixels left.
							display.drawChar('>', centerX - (length / 2 + 10) - 10 + count, j);
							display.drawChar('<', centerX + (length / 2 + 10) - count, j);
						}
					}
				}

				leftSoftKey = 20;
				rightSoftKey = 21;
				break;
			}

			case 60: {

				int y = centerY - 40;

				drawBox(16, y, width - 32, 75);

				for (int i = 0; i < 4; i++) {
					display.drawSprite(Game.sharedLoader, 71 + i, 0, centerX, y + 8 + i * 15, 17);
				}

				leftSoftKey = 34;
				rightSoftKey = 31;

				break;
			}

			case 62: {

				drawBox(16, centerY - 80, width - 32, 60);

				for (int i = 0; i < 3; i++) {
					display.drawSprite(Game.sharedLoader, 62 + i, 0, centerX, centerY - 63 + i * 15, 3);
				}

				leftSoftKey = 0;
				rightSoftKey = 33;

				break;
			}

			case 61: {

				int x = 0;
				int y = centerY + 15 - visibleRows / 2 * 15;

				display.drawMenu(18, 25, width - 36, 24, 3, -1);
				display.drawSprite(Game.sharedLoader, 76, 0, centerX, 29, 17);
				display.drawMenu(18, y, width - 36, visibleRows * 15 + 15, 3, -1);

				for (int i = 0; i < visibleRows; i++) {

					if (scrollPage * visibleRows + i < totalLevels) {

						int j = y + 8 + i * 15;

						// Entry labels use the entry index as sprite id with 7 as the third
						// argument, where other texts here pass 0.
						display.drawSprite(Game.sharedLoader, scrollPage * visibleRows + i, 7, centerX, j, 17);

						if (cursor == i) {

							int length = display
									.spriteWidth(Game.sharedLoader, scrollPage * visibleRows + i, 7);

							int count = frame % 10;

							if (count > 5) {
								count = 10 - count;
							}

							display.drawChar('>', centerX - (length / 2 + 10) - 10 + count, j);
							display.drawChar('<', centerX + (length / 2 + 10) - count, j);
						}
					}
				}

				// Paged displays get markers near the arrow areas that updateLevelGrid hit-tests.
				if (display.isPaged()) {
					display.drawChar(';', centerX - 10, y - 16);
					display.drawChar('=', centerX - 10, y + visibleRows * 15 + 15);
				}

				leftSoftKey = 20;
				break;
			}
		}

		drawSoftKeys();
	}

	/**
	 * Puts the left label at x 4 and the right one at width - 4 with anchor 24, Graphics.RIGHT |
	 * Graphics.TOP, both 4 pixels into the footer strip.
	 */
	public final void drawSoftKeys() {

		int x;
		int y = height - 20 + 4;

		x = 0;

		if (leftSoftKey != 0) {
			display.drawSprite(Game.sharedLoader, leftSoftKey, 0, 4, y, 0);
		}

		if (rightSoftKey != 0) {

			display.drawSprite(Game.sharedLoader, rightSoftKey, 0, width - 4, y, 24);
			display.spriteWidth(Game.sharedLoader, rightSoftKey, 0);
		}
	}
}
