import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

public final class CarCanvas extends BaseCanvas implements Runnable, CommandListener {
    private CarMidlet midlet = null;

    public RoadRenderer track = null;

    public Racer[] cars = null;

    private boolean loaded = false;

    private boolean active = false;

    private Display display = null;

    private boolean active2 = true;

    private Font font = null;

    private Thread gameThread = null;

    private Graphics graphics = null;

    private Image titleImage = null;

    private Image footerImage = null;

    private Image hudImage = null;

    private Image backBuffer = null;

    private Image backdropImage = null;

    private Image arrowImage2 = null;

    private Image[] frameImages2 = new Image[2];

    private Image[] labelImages = new Image[2];

    private Image backgroundImage = null;

    private Image background = null;

    private Image[] frameParts = new Image[3];

    private Image arrowImage3 = null;

    private Image[] carFrames = new Image[8];

    private Image[] digitImagesB = new Image[8];

    private Image cloudImage = null;

    private Image bannerImage = null;

    private Image bottomImage = null;

    private Image groundImage = null;

    private Image barImage = null;

    private Image arrowImage4 = null;

    private Image coinImage = null;

    private Image[] carImages = new Image[8];

    private Image bannerImage2 = null;

    private Image garageLabel = null;

    private Image coinImage2 = null;

    private Image[] digitImages = new Image[6];

    private Image bgOverlayImage = null;

    private Image dotImage = null;

    private Image arrowImage = null;

    private Image cursorImage = null;

    private Image arrowSmall = null;

    private Image aboutImage = null;

    private Image titleTextImage = null;

    private Image flagImage = null;

    private Image labelImage = null;

    private Image bridgeImage = null;

    private Image glyphs = null;

    private Image fuelBarImage = null;

    private Image barrierImage = null;

    private Image[] frameImages = new Image[2];

    private Image buildImage = null;

    private Image rideImage = null;

    private Image ambulanceImage = null;

    private Image fireTruckImage = null;

    private Image badgeImage = null;

    private Image[] carBodyImages = new Image[8];

    private Image[] carWheelImages = new Image[8];

    private Image crashImage = null;

    private Image backImage = null;

    private Image fieldImage = null;

    private Image creditsImage = null;

    private Image helpImage = null;

    private Image[] numberImages = new Image[6];

    private Image blockImage = null;

    private Image mailImage = null;

    private Image carImage = null;

    private Image buttonImage = null;

    private Image cursorImage2 = null;

    private Image boardImage = null;

    private Image exitImage = null;

    private Image alertImage = null;

    private Image[] buttonImages = new Image[2];

    private Image pauseIconImage = null;

    private Image dustImage = null;

    private Image boxImage = null;

    private Image backIconImage = null;

    private Image scoreImage2 = null;

    private Image[] arrowImages = new Image[4];

    private Image[] arrowImages2 = new Image[3];

    private Image pitImage = null;

    private Image fadeImage = null;

    private Image bombImage = null;

    private Image borderImage = null;

    private Image cursorImage3 = null;

    private Image doorImage = null;

    private Image[] buttonImages2 = new Image[2];

    private Image borderImage2 = null;

    private Image[] arrowButtonImages = new Image[2];

    private Image overlayImage = null;

    private Image screenImage = null;

    private Image[] cornerImages = new Image[2];

    private byte arrowFlag = 0;

    private byte blinkPhase = 0;

    private short[] effectValues = new short[4];

    private byte cursorMode = 0;

    private byte effectSteps = 15;

    private byte bannerY = -26;

    private int bannerX = 240;

    private byte bannerTextIndex = 0;

    private byte bannerTimer = 0;

    private byte animStep = 0;

    private byte animSteps = 10;

    private byte animFrame = 0;

    private byte[] hintCodes = new byte[6];

    private short scrollTarget = 0;

    private byte exitTimer = 0;

    private byte menuSelection = 0;

    private short[][] levelMap = null;

    private int elapsedMillis = 0;

    private byte lastKey = -1;

    private MidiPlayer dialog = null;

    private int keyFlags = 0;

    private boolean touchPending = false;

    private boolean touchEnabled = true;

    private short[] pointerPos = new short[2];

    private int[] highScores = null;

    private byte bestIndex = 0;

    private boolean gameOver = false;

    private boolean blinkOn = false;

    private byte animFrame2 = 0;

    private int frameCounter = 0;

    private int nextState = -1;

    private int dirtyFlags = 0;

    private int screenId = 0;

    private int animFlags = 0;

    private byte phase = 0;

    private boolean introPlaying = false;

    private byte difficulty = 0;

    private int distance = 0;

    private int elapsedTime = 0;

    private int lapCount = 0;

    private byte flagState = 0;

    private short boostTimer = 0;

    private byte damage = 0;

    private byte[] controlKeys = new byte[12];

    private byte[] lineEnds = new byte[4];

    private short[] focusPoint = new short[2];

    private long menuStartMillis = 0L;

    private int penaltyTimer = 0;

    private byte fuelLevel = 0;

    private boolean[] carOwned = null;

    private boolean[] clearFlags = null;

    private byte currentLevel;

    private byte carryB = 0;

    private byte carryA = 0;

    private boolean finished;

    private int stageCount = 0;

    private byte[] carIndexMap = null;

    private byte[][] mapData = null;

    private int score = 0;

    private boolean[] achieved = new boolean[8];

    private boolean[] bonusFlags = new boolean[4];

    private boolean musicOn = false;

    private byte cursorRow = 0;

    private byte itemCount = 0;

    private byte visibleRows = 4;

    private byte cursorColumn = 0;

    private byte cursorRow2 = -1;

    private byte maxRows = 9;

    private short[] barValues = null;

    private byte[] menuCodes = null;

    private byte gameSpeedStep = 0;

    private byte selectedCar = 0;

    private long elapsedMillis2 = 0L;

    private int frameDelta = 0;

    private short bonusPoints = 0;

    private byte currentLap = 0;

    private String messageText = null;

    private String[] labels = null;

    private int listIndex = 0;

    private short dialogX = 0;

    private short dialogY = 0;

    private short areaWidth = 0;

    private short areaHeight = 0;

    private byte barTotal = 0;

    private byte barFull = 0;

    private byte barProgress = 0;

    private byte barDisplay = 0;

    private byte cursorPhase = 0;

    private byte animFrame3 = 0;

    private byte itemScroll = 0;

    private byte currentPage = 0;

    private String[][] pageLines = null;

    private byte textPage = 0;

    private byte highlightIndex = -1;

    private int[][] bestTimes = null;

    private String[][] bestNames = null;

    private Form form = null;

    private Alert alert;

    private Command okCommand = null;

    private TextField nameField = null;

    private byte activeSlot = 0;

    private byte carSlot = 0;

    private byte[] carOrder = null;

    private byte cursor = 0;

    private byte maxSlots = 3;

    private byte bonusCount = 0;

    private byte maxOptions = 4;

    private byte driverIndex = -1;

    private byte levelScroll = 0;

    private short helpPage = 0;

    private boolean hasSave = false;

    private short bestTime = 0;

    public byte[] carColors = new byte[3];

    private String lastTitle = null;

    private String hintText = null;

    private byte selectedCar2 = 0;

    private byte carCount = 8;

    private byte cursorRow3 = 0;

    private byte optionValue = 1;

    private byte optionIndex = 0;

    private short horizonY = 0;

    private short horizonX = 0;

    private byte flashTimer = 0;

    private byte[] blinkPattern = null;

    private byte carOffsetX = 0;

    private byte[] swayOffsets = new byte[] { 5, -5, 5, -5 };

    private byte effectMode = -1;

    private byte blinkState = 0;

    private long startTime = 0L;

    private long bestLapMillis = 0L;

    public byte gameMode = 0;

    private byte introStep = -1;

    private byte introSteps = 15;

    private int[] currentPos = new int[4];

    private int[] lapSplits = new int[4];

    private byte animStep2 = 0;

    private byte focusedCar = -1;

    private RecordStore saveStore;

    private int menuTop = 40;

    public static byte focusedItem = (byte) (-1);

    public CarCanvas(CarMidlet carMidlet) {
        this.midlet = carMidlet;
        this.display = Display.getDisplay(this.midlet);
        setFullScreenMode(true);
        this.frameCounter = 0;
        // Everything is drawn into this 360x360 off-screen buffer. The screen-size constants used
        // throughout (360, 350, 340) assume this size.
        this.backBuffer = Image.createImage(360, 360);
        this.graphics = this.backBuffer.getGraphics();
        this.elapsedMillis2 = System.currentTimeMillis();
        this.font = Font.getFont(0, 0, 8);
        // Measure one wide glyph as the fixed cell width for the help text. If the font reports 0
        // for it, fall back to twice the width of "w".
        if ((this.charWidth = this.font.stringWidth("\u85cf")) == 0)
            this.charWidth = 2 * this.font.stringWidth("w");
        this.lineHeight = this.font.getHeight();
        this.cornerImages[0] = loadImage("/virtual_key1.png");
        this.cornerImages[1] = loadImage("/virtual_key2.png");
        this.graphics.setFont(this.font);
        loadAssets();
        initState();
        IntroScreen.loadImages();
        this.frameCounter = 0;
        // The game thread starts last, so run() only ever sees a canvas whose buffer, font, assets
        // and state are already set up.
        this.gameThread = new Thread(this);
        this.gameThread.start();
    }

    // Maps a hint id to the index of its text in the guide texts; -1 hides the banner.
    private void setBannerIndex(int index) {
        switch (index) {
            case 0:
                this.bannerTextIndex = 0;
                return;
            case 1:
                this.bannerTextIndex = 1;
                return;
            case 2:
                this.bannerTextIndex = 4;
                return;
            case 3:
                this.bannerTextIndex = 3;
                return;
            case 4:
                this.bannerTextIndex = 5;
                return;
            case 5:
                this.bannerTextIndex = 6;
                return;
            case 6:
                this.bannerTextIndex = 7;
                return;
            case 7:
                this.bannerTextIndex = 8;
                return;
            case 10:
                this.bannerTextIndex = 2;
                return;
        }
        this.bannerTextIndex = -1;
    }

    /**
     * Advances the hint banner one frame. It waits 30 frames, then slides down 2 px per frame from
     * -26 (13 frames to reach 0), then scrolls left 6 px per frame.
     */
    private void updateBanner() {
        if (this.bannerTextIndex < 0)
            return;
        if (this.bannerTimer < 30) {
            this.bannerTimer = (byte) (this.bannerTimer + 1);
            if (this.bannerTimer >= 30)
                this.bannerTimer = 30;
        } else {
            this.bannerY = (byte) (this.bannerY + 2);
            if (this.bannerY >= 0)
                this.bannerY = 0;
            if (this.bannerY == 0) {
                this.bannerX -= 6;
                // Wrap to the right edge only after the whole string, prefix text 14 plus the
                // hint, has left the screen. The width is re-measured on every call, so a changed
                // index is picked up at once.
                if (this.bannerX < -this.font.stringWidth(new StringBuffer().append(GameData.guideTexts[14]).append(GameData.guideTexts[this.bannerTextIndex]).toString()))
                    this.bannerX = 360;
            }
        }
    }

    /**
     * Nothing is drawn until the 30-frame wait is over. The text is only drawn once the banner has
     * fully slid in, so it never scrolls while the bar is moving.
     */
    private void drawBanner(Graphics graphics) {
        if (this.bannerTimer >= 30 && this.bannerTextIndex >= 0) {
            graphics.setColor(11516362);
            graphics.fillRect(0, this.bannerY, 360, 24);
            graphics.setColor(0);
            // drawRect covers width+1 by height+1 pixels, so this outline spans 360x26 and closes
            // one pixel below the 24 px fill.
            graphics.drawRect(0, this.bannerY, 359, 25);
            graphics.drawLine(0, this.bannerY + 24, 360, this.bannerY + 24);
            if (this.bannerY == 0) {
                // Clip to x 5..354 so the scrolling text stays inside the bar. The clip must be
                // reset to the full screen afterwards, or later drawing this frame is cut off.
                graphics.setClip(5, 0, 350, 26);
                drawText(new StringBuffer().append(GameData.guideTexts[14]).append(GameData.guideTexts[this.bannerTextIndex]).toString(), graphics, 0, this.bannerX, 3);
                graphics.setClip(0, 0, 360, 360);
            }
        }
    }

    /**
     * Lays out and opens dialog id. Ids without a case keep the previous message, labels and size.
     * Case 16 also keeps the previous labels.
     */
    private void showDialog(int id, String message) {
        this.screenId = id;
        // Bit 0x4 of dirtyFlags is set for every dialog opened here.
        this.dirtyFlags |= 0x4;
        this.listIndex = 0;
        this.elapsedMillis2 = 0L;
        switch (id) {
            case 2:
                this.messageText = null;
                this.labels = null;
                this.areaWidth = 150;
                this.areaHeight = (short) (3 * this.lineHeight);
                break;
            case 3:
                this.messageText = null;
                this.labels = null;
                this.lastTitle = null;
                this.hintText = GameData.backLabel;
                this.areaWidth = 310;
                this.areaHeight = 310;
                this.itemScroll = 0;
                this.currentPage = 0;
                break;
            case 4:
                this.messageText = null;
                this.labels = GameData.carShopMenu;
                this.areaWidth = 200;
                this.areaHeight = (short) (3 * this.lineHeight);
                break;
            case 5:
                this.messageText = GameData.rankingLabel;
                this.labels = null;
                this.areaWidth = 310;
                this.areaHeight = 310;
                break;
            case 6:
                this.messageText = null;
                this.labels = null;
                this.areaWidth = 200;
                this.areaHeight = 310;
                break;
            case 7:
                this.messageText = GameData.quitGamePrompt;
                this.labels = new String[2];
                this.labels[0] = GameData.yesLabel;
                this.labels[1] = GameData.noLabel;
                this.areaWidth = 150;
                this.areaHeight = (short) (5 * this.lineHeight);
                break;
            case 8:
                this.messageText = message;
                this.labels = null;
                this.areaWidth = 310;
                this.areaHeight = 310;
                break;
            case 9:
                this.messageText = null;
                this.labels = new String[2];
                this.labels[0] = GameData.settingsOptions[0];
                this.labels[1] = GameData.settingsOptions[1];
                this.areaWidth = 150;
                this.areaHeight = (short) (4 * this.lineHeight);
                break;
            case 10:
                this.messageText = null;
                this.labels = new String[2];
                this.labels[0] = GameData.retryLabel;
                this.labels[1] = GameData.quitGameLabel;
                this.areaWidth = 200;
                this.areaHeight = (short) (3 * this.lineHeight);
                break;
            case 12:
                this.messageText = null;
                this.labels = new String[2];
                this.labels[0] = GameData.continueLabel;
                this.labels[1] = GameData.newGameLabel;
                this.areaWidth = 150;
                this.areaHeight = (short) (3 * this.lineHeight);
                break;
            case 15:
                this.messageText = message;
                this.labels = null;
                // Sizes the box to the message plus 30 px, so message must be non-null for id 15.
                this.areaWidth = (short) (this.font.stringWidth(message) + 30);
                this.areaHeight = (short) (2 * this.lineHeight);
                break;
            case 16:
                this.messageText = null;
                this.areaWidth = 200;
                this.areaHeight = 120;
                break;
            case 17:
                this.messageText = GameData.exitMatchPrompt;
                this.labels = new String[2];
                this.labels[0] = GameData.yesLabel;
                this.labels[1] = GameData.noLabel;
                this.areaWidth = 150;
                this.areaHeight = (short) (5 * this.lineHeight);
                break;
            case 20:
                this.messageText = message;
                this.labels = null;
                this.areaWidth = 200;
                this.areaHeight = (short) (5 * this.lineHeight + 4);
                break;
            case 21:
                this.messageText = null;
                this.labels = new String[4];
                this.labels[0] = GameData.continueLabel;
                this.labels[1] = GameData.mainMenuOptions[0];
                this.labels[2] = GameData.mainMenuOptions[1];
                this.labels[3] = GameData.mainMenuOptions[3];
                this.areaHeight = (short) (5 * this.lineHeight + 4);
                this.areaWidth = 150;
                break;
            case 22:
                this.messageText = message;
                this.labels = new String[2];
                this.labels[0] = GameData.yesLabel;
                this.labels[1] = GameData.noLabel;
                this.areaWidth = 250;
                this.areaHeight = (short) (5 * this.lineHeight + 4);
                break;
            case 24:
                this.messageText = message;
                this.labels = new String[3];
                this.labels[0] = GameData.retryOptions[0];
                this.labels[1] = GameData.retryOptions[1];
                this.labels[2] = GameData.retryOptions[2];
                this.areaWidth = 250;
                this.areaHeight = (short) (3 * this.lineHeight + 4);
                break;
            case 25:
                this.messageText = message;
                this.labels = new String[2];
                this.labels[0] = GameData.yesLabel;
                this.labels[1] = GameData.retryOptions[2];
                this.areaWidth = 250;
                this.areaHeight = (short) (6 * this.lineHeight + 4);
                break;
            case 26:
                this.messageText = message;
                this.labels = null;
                this.areaWidth = 300;
                this.areaHeight = (short) (9 * this.lineHeight + 4);
                this.itemScroll = 0;
                this.currentPage = 0;
                this.menuStartMillis = System.currentTimeMillis();
                break;
            case 27:
                this.messageText = GameData.returnMenuPrompt;
                this.labels = new String[2];
                this.labels[0] = GameData.yesLabel;
                this.labels[1] = GameData.noLabel;
                this.areaWidth = 150;
                this.areaHeight = (short) (5 * this.lineHeight);
                break;
            case 28:
                this.messageText = GameData.exitMatchPrompt;
                this.labels = new String[2];
                this.labels[0] = GameData.yesLabel;
                this.labels[1] = GameData.noLabel;
                this.areaWidth = 150;
                this.areaHeight = (short) (6 * this.lineHeight);
                break;
            case 29:
                this.messageText = GameData.newGameWarning;
                this.labels = new String[2];
                this.labels[0] = GameData.yesLabel;
                this.labels[1] = GameData.noLabel;
                this.areaWidth = 150;
                this.areaHeight = (short) (8 * this.lineHeight + 4);
                break;
        }
        this.barProgress = 0;
        this.barDisplay = 0;
        // Tile counts round up by one so partial tiles still cover the edge. Example: a width of
        // 150 with 40 px tiles gives 150/40+1 = 4 tiles.
        this.barTotal = (byte) (this.areaWidth / GameData.backgroundRects[1][2] + 1);
        this.barFull = (byte) (this.areaHeight / GameData.backgroundRects[3][3] + 1);
        // Subtraction binds tighter than >>, so this is (360 - w) / 2. Example: width 150 gives x
        // = 105.
        this.dialogX = (short) (360 - this.areaWidth >> 1);
        this.dialogY = (short) (360 - this.areaHeight >> 1);
        // The state switch comes last, after every layout field is set, so the first dialog frame
        // draws with the final sizes.
        setState((short) 8);
    }

    /**
     * Draws the intro text one character per cell of charWidth, wrapping when the next cell would
     * pass x = 340 - charWidth. The scroll position is clamped so the text never starts above y =
     * 20.
     */
    private void drawHelpText() {
        int scrollY = this.scrollTarget;
        int x = 20;
        if (this.scrollTarget < 20)
            scrollY = 20;
        this.graphics.setColor(0);
        this.graphics.fillRect(0, 0, 360, 360);
        this.graphics.setColor(GameData.bgColorTwo);
        // Clip to the text area so lines scrolled above y = 20 or below y = 340 are hidden.
        this.graphics.setClip(10, 20, 340, 320);
        for (int i = 0; i < GameData.introTexts[0].length(); i++) {
            // Anchor 20 is TOP|LEFT.
            this.graphics.drawSubstring(GameData.introTexts[0], i, 1, x, scrollY, 20);
            if ((x += this.charWidth) > 340 - this.charWidth) {
                scrollY += this.lineHeight + 1;
                x = 20;
            }
        }
        this.graphics.setClip(0, 0, 360, 360);
        this.graphics.drawString(GameData.skipLabel, 360 - (this.charWidth << 1), 360 - this.lineHeight, 20);
    }

    private void drawSelectedCarText() {
        int scrollY = this.scrollTarget;
        int x = 20;
        if (this.scrollTarget < 20)
            scrollY = 20;
        this.graphics.setColor(0);
        this.graphics.fillRect(0, 0, 360, 360);
        this.graphics.setColor(GameData.bgColorTwo);
        this.graphics.setClip(10, 20, 340, 320);
        // carryA must be a valid index into characterNames, or this throws.
        String text = new StringBuffer().append(GameData.introTexts[9]).append(GameData.characterNames[this.carryA]).append(GameData.introTexts[10]).toString();
        for (int i = 0; i < text.length(); i++) {
            this.graphics.drawSubstring(text, i, 1, x, scrollY, 20);
            if ((x += this.charWidth) > 340 - this.charWidth) {
                scrollY += this.lineHeight + 1;
                x = 20;
            }
        }
        this.graphics.setClip(0, 0, 360, 360);
        this.graphics.drawString(GameData.skipLabel, 360 - (this.charWidth << 1), 360 - this.lineHeight, 20);
    }

    /**
     * Each call scrolls the text up 3 px. Once it reaches y = 20 it waits 31 more calls and then
     * leaves on its own. Bit 0x100 in keyFlags leaves at once.
     */
    private void handleBackKey() {
        if (this.lastTitle != null)
            this.lastTitle = null;
        if (this.hintText != null)
            this.hintText = null;
        if ((this.keyFlags & 0x100) == 256) {
            // Both exits share one rule. If car 3 is already owned, progress resets to level 0 and
            // play returns to the menu. Otherwise play goes to the new-car scene with entry 3
            // selected.
            if (this.carOwned[3]) {
                this.currentLevel = 0;
                this.carryB = 0;
                this.carryA = 0;
                // The save runs before the scene change, so the reset level and carries are what
                // get stored.
                saveState();
                enterScene(GameData.menuState);
            } else {
                saveState();
                enterScene(GameData.newCarState);
                // menuSelection is set after enterScene. It must stay in 0..3 range for
                // trackRects, since drawTitleScreen indexes with it.
                this.menuSelection = 3;
            }
        } else {
            this.scrollTarget = (short) (this.scrollTarget - 3);
            if (this.scrollTarget < 20) {
                this.scrollTarget = 20;
                this.exitTimer = (byte) (this.exitTimer + 1);
                if (this.exitTimer > 30)
                    if (this.carOwned[3]) {
                        this.currentLevel = 0;
                        this.carryB = 0;
                        this.carryA = 0;
                        saveState();
                        enterScene(GameData.menuState);
                    } else {
                        saveState();
                        enterScene(GameData.newCarState);
                        this.menuSelection = 3;
                    }
            }
        }
    }

    private void drawTitleScreen() {
        this.graphics.setColor(0);
        this.graphics.fillRect(0, 0, 360, 360);
        int offset = 0;
        // animFrame3 cycles 0..3, so the title is drawn red for two frames and black for two
        // frames.
        drawText(GameData.newCarText, this.graphics, (this.animFrame3 > 1) ? 16711680 : 0, 360 - this.font.stringWidth(GameData.newCarText) >> 1, 40);
        drawImage(this.graphics, this.screenImage, 360 - this.screenImage.getWidth() >> 1, 80);
        // The label sits 10 px below the screen image, whose height decides its y.
        int imageY = 80 + this.screenImage.getHeight() + 10;
        // Each trackRects row is a source rectangle (x, y, width, height) inside garageLabel. It
        // is centred horizontally by its own width.
        drawImageRegion(this.graphics, this.garageLabel, GameData.trackRects[this.menuSelection][0], GameData.trackRects[this.menuSelection][1], GameData.trackRects[this.menuSelection][2], GameData.trackRects[this.menuSelection][3], 360 - GameData.trackRects[this.menuSelection][2] >> 1, imageY);
    }

    private void updateMenuInput() {
        // A reference comparison. It only avoids reassigning the same shared label.
        if (this.lastTitle != GameData.confirmLabel)
            this.lastTitle = GameData.confirmLabel;
        if (this.hintText != null)
            this.hintText = null;
        // Bit 0x80 in keyFlags confirms. keyFlags is cleared first so the same press is not
        // handled again next frame.
        if ((this.keyFlags & 0x80) == 128) {
            this.keyFlags = 0;
            addPageId(this.menuSelection);
            // carOwned must be at least as long as the largest menuSelection + 1.
            this.carOwned[this.menuSelection] = true;
            // In game mode 1, taking a new car also resets level progress and both carries before
            // the save.
            if (this.gameMode == 1) {
                this.currentLevel = 0;
                this.carryB = 0;
                this.carryA = 0;
            }
            saveState();
            enterScene(GameData.menuState);
        }
        this.animFrame3 = (byte) (this.animFrame3 + 1);
        // Keeps the blink counter in 0..3. It is incremented and reduced separately, so the byte
        // never overflows.
        this.animFrame3 = (byte) (this.animFrame3 % 4);
    }

}
