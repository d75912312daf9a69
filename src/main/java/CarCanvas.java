import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class CarCanvas extends BaseCanvas implements Runnable, CommandListener {
    private CarMidlet midlet = null;

    public RoadRenderer track = null;

  // Carros
    public Racer[] cars = null;

    private boolean loaded = false;

    private boolean storyStarted = false;


  // Display
    private Display display = null;

    /**
     * false while paused. Only the 0x80 key sets it back.
     */
    private boolean running = true;

  // Fonte
    private Font font = null;

    private Thread gameThread = null;

  // Gráficos
    private Graphics graphics = null;

    private Image titleImage = null;

    private Image footerImage = null;

    private Image hudImage = null;

    private Image backBuffer = null;

    private Image softkeyImage = null;

    private Image pointerArrowImage = null;

    private Image[] menuRowImages = new Image[2];

    private Image[] labelImages = new Image[2];

    private Image backgroundImage = null;

    private Image menuScrollArrow = null;

    private Image[] frameParts = new Image[3];

    private Image arrowImage3 = null;

    private Image[] portraitImages = new Image[8];

    private Image[] characterImages = new Image[8];

    private Image cloudImage = null;

    private Image bannerImage = null;

    private Image bottomImage = null;

    private Image groundImage = null;

    private Image barImage = null;

    private Image statLabelImage = null;

    private Image coinImage = null;

    private Image[] carImages = new Image[8];

    private Image garageBannerImage = null;

    private Image garageLabel = null;

    private Image trackNameImage = null;

    private Image[] trackPreviewImages = new Image[6];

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


  // Imagens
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

    /**
     * Picked by the digit after "@" in help lines and messages.
     */
    private Image[] numberImages = new Image[6];

    private Image blockImage = null;

    private Image mailImage = null;

    private Image carImage = null;

    private Image buttonImage = null;

    private Image bestRowMarker = null;

    private Image boardImage = null;

    private Image exitImage = null;

    private Image alertImage = null;

    private Image[] buttonImages = new Image[2];

    private Image pauseIconImage = null;

    private Image dustImage = null;

    private Image boxImage = null;

    private Image backIconImage = null;

    private Image rankTileImage = null;

    private Image[] arrowImages = new Image[4];

    private Image[] arrowImages2 = new Image[3];

    private Image pitImage = null;

    private Image fadeImage = null;

    private Image bombImage = null;

    private Image borderImage = null;

    private Image statMaxImage = null;

    private Image doorImage = null;

    private Image[] loadingImages = new Image[2];

    private Image dialogBorderImage = null;

    private Image[] arrowButtonImages = new Image[2];

    private Image overlayImage = null;

    private Image screenImage = null;

    private Image[] cornerImages = new Image[2];

    private byte musicVolume = 0;

    private byte blinkPhase = 0;

/**
 * Slide-in offsets for the menu animations. Index 0 and 1 move the outer and inner car columns, 2
 * moves the large car picture, and 3 moves the panel and stat rows.
 */
    private short[] effectValues = new short[4];

    private byte effectStep = 0;

    private byte effectSteps = 15;

    private byte bannerY = -26;

    private int bannerX = 240;

    private byte bannerTextIndex = 0;

    private byte bannerTimer = 0;

    private byte animStep = 0;

    private byte animSteps = 10;

    private byte shownRows = 0;

    // first half: slide positions, second half: image indices into arrowImages2
    private byte[] hintCodes = new byte[6];

    private short textScrollY = 0;

    private byte exitTimer = 0;

    private byte unlockedCar = 0;

  // Itens na pista: {segmento, deslocamento lateral, 0}
    private short[][] trackItems = null;

    private int elapsedMillis = 0;

    private byte musicTrack = -1;

    private MidiPlayer musicPlayer = null;

/**
 * Input bits waiting to be handled. 0x80 or 0x10 confirms, 0x100 goes back, and 1, 2, 4 and 8 move
 * the selection. Only the first matching bit acts, and the handler clears all of them.
 */
    private int keyFlags = 0;

    private boolean touchPending = false;

    private boolean touchEnabled = true;

    private short[] pointerPos = new short[2];

    /**
     * Sized per race by RoadRenderer.raceLaps, or null in the demo.
     */
    private int[] lapTimes = null;

    private byte bestIndex = 0;

    private boolean gameOver = false;

    private boolean blinkOn = false;

    private byte animFrame2 = 0;

    private int gameState = 0;

    /**
     * -1 while a scene is being entered, otherwise the scene id passed to enterScene.
     */
    private int nextState = -1;

    /**
     * Bit 4 is an open dialog identified by screenId. Bit 1 is a transition that runs the
     * animFlags animations. Bit 2 is a skip-only transition.
     */
    private int dirtyFlags = 0;

    private int screenId = 0;

    private int animFlags = 0;

    private byte phase = 0;

    private boolean introPlaying = false;

    private byte targetMarkFrame = 0;

    private int rewardLeft = 0;

    private int rewardStep = 0;

    private int lapCount = 0;

    private byte turnAlertBlink = 0;

    private short turnAlertTimer = 0;

    private byte turnAlertSide = 0;

    private byte[] controlKeys = new byte[12];

    private byte[] lineEnds = new byte[4];

    /**
     * The last drawn position of the marker, changed only after a move of more than 7 px.
     */
    private short[] focusPoint = new short[2];

    private long menuStartMillis = 0L;

    private int penaltyTimer = 0;

    private byte gaugeFrame = 0;

    private boolean[] carOwned = null;

    private boolean[] clearFlags = null;

    private byte currentLevel;

    private byte playerCharacter = 0;

    private byte playerCar = 0;

    private boolean finished;

    private int ownedCarCount = 0;

    private byte[] ownedCars = null;

    private byte[][] carUpgradeLevels = null;

    private int score = 0;

    private boolean[] achieved = new boolean[8];

    private boolean[] bonusFlags = new boolean[4];

    private boolean introDone = false;

    private byte cursorRow = 0;

    private byte itemCount = 0;

    private byte visibleRows = 4;

    private byte firstVisibleRow = 0;

    private byte menuSlideStep = -1;

    private byte menuSlideSteps = 9;

    private short[] rowSlideX = null;

    private byte[] menuCodes = null;

    private byte loadProgress = 0;

    private byte loadingFrame = 0;

    private long lastFrameMillis = 0L;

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

    private byte blinkFrame = 0;

    private byte itemScroll = 0;

    private byte currentPage = 0;

    private String[][] pageLines = null;


  // Recordes
    private byte rankingPage = 0;

    /**
     * -1 means no record row is highlighted, since row indexes start at 0.
     */
    private byte highlightIndex = -1;

    /**
     * 6 rows of 5 best times, with matching names in bestNames. A time of -1 marks an empty slot.
     */
    private int[][] bestTimes = null;

    private String[][] bestNames = null;


  // Formulário de recordes
    private Form form = null;

    private Alert alert;

    private Command okCommand = null;

    private TextField nameField = null;

    private byte activeSlot = 0;

    private byte carSlot = 0;

    private byte[] carOrder = null;

    private byte cursor = 0;

    /**
     * Number of cars visible in the shop list at once.
     */
    private byte maxSlots = 3;

    private byte shopScroll = 0;

    private byte maxOptions = 4;

/**
 * -1 means no level is selected yet. Confirm and the description scroll are ignored in that state.
 */
    private byte challengeIndex = -1;

    private byte levelScroll = 0;

    private short descScrollX = 0;

    private boolean hasSave = false;

    private short bestTime = 0;

    public byte[] challengeCounts = new byte[3];

    private String leftSoftkey = null;

    private String rightSoftkey = null;

    private byte selectedCharacter = 0;

    private byte carCount = 8;

    private byte setupRow = 0;

    private byte opponentCount = 1;

    private byte trackChoice = 0;

    private short skillTextY = 0;

    private short skillTextHeight = 0;

    private byte garageCar = 0;

    private byte[] blinkPattern = null;

    private byte carShiftY = 0;

    /**
     * Vertical shake offsets indexed by effectMode, and −1 means no shake.
     */
    private byte[] swayOffsets = new byte[] { 5, -5, 5, -5 };

    private byte effectMode = -1;

    private byte carBounce = 0;

    private long startTime = 0L;

    private long lapShownMillis = 0L;

    public byte gameMode = 0;

    private byte introStep = -1;

    private byte introSteps = 15;

    /**
     * Displayed stat values, which handleInput moves towards targetStats, one per stat.
     */
    private int[] shownStats = new int[4];

    private int[] targetStats = new int[4];

    private byte statStep = 0;

    private byte targetCar = -1;

    private RecordStore saveStore;

    private int menuTop = 40;

    /**
     * Static, so the focus value is shared by every instance. It counts from 1, and −1 means none.
     */
    public static byte shownLap = -1;



    /**
     * All layout maths assumes a fixed 360x360 screen. Clips are always reset to this full area
     * after a partial draw.
     */
    private static final short SCREEN_WIDTH  = 360;

    private static final short SCREEN_HEIGHT = 360;

private byte highlightFrame          = 0;

    private Image scoreImage = null;

    private Image charImage = null;

    private short mapScrollX = 0;

    private Image menuImage = null;

    private Image logoImage = null;

    private Image hintImage = null;

  private int hitMargin = 40;


    public CarCanvas(CarMidlet carMidlet) {
        this.midlet = carMidlet;
        this.display = Display.getDisplay(this.midlet);
        setFullScreenMode(true);
        this.gameState = 0;
        // Everything is drawn into this 360x360 off-screen buffer. The screen-size constants used
        // throughout (360, 350, 340) assume this size.
        this.backBuffer = Image.createImage(360, 360);
        this.graphics = this.backBuffer.getGraphics();
        this.lastFrameMillis = System.currentTimeMillis();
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
        this.gameState = 0;
        // The game thread starts last, so run() only ever sees a canvas whose buffer, font, assets
        // and state are already set up.
        this.gameThread = new Thread(this);
        this.gameThread.start();
    }

    // Every field paint() and update() read before the first enterScene has its initial value in
    // its declaration, and the images are loaded by enterScene, so there is nothing more to load.
    private void loadAssets() {
    }

    private void initState() {
    }

    // enterScene releases each scene image itself, right after this call.
    private void clearAssets() {
    }

    // Called last in enterScene, before nextState publishes the scene.
    private void refresh() {
    }

    // Keeps effectMode inside swayOffsets: -1 is no shake, 0 to 3 index the offsets.
    private void updateShake() {
        if (this.effectMode < -1 || this.effectMode >= this.swayOffsets.length)
            this.effectMode = -1;
    }

    /**
     * Splits a help text into the lines the help dialog draws. A line ends at '\n' or when the next
     * fixed-width cell would pass 300 px. An "@" line keeps its own entry and is followed by null
     * entries, the room its picture takes: it is drawn 10 px below the line and is 30 px high. A
     * text that ends with '\n' ends with a null entry, the line the help dialog leaves out.
     */
    private static String[] splitLines(String text) {
        Vector lines = new Vector();
        int perLine = 300 / charWidth;
        int start = 0;
        while (start <= text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0)
                end = text.length();
            if (end == start) {
                lines.addElement(null);
            } else if (text.charAt(start) == '@') {
                lines.addElement(text.substring(start, end));
                for (int h = lineHeight + 1; h < 40; h += lineHeight + 1)
                    lines.addElement(null);
            } else {
                for (int i = start; i < end; i += perLine)
                    lines.addElement(text.substring(i, Math.min(i + perLine, end)));
            }
            start = end + 1;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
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
        this.lastFrameMillis = 0L;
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
                this.leftSoftkey = null;
                this.rightSoftkey = GameData.backLabel;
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
                this.labels[0] = GameData.restartLabel;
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
        startAnimation((short) 8);
    }

    /**
     * Draws the intro text one character per cell of charWidth, wrapping when the next cell would
     * pass x = 340 - charWidth. The scroll position is clamped so the text never starts above y =
     * 20.
     */
    private void drawPrologueText() {
        int scrollY = this.textScrollY;
        int x = 20;
        if (this.textScrollY < 20)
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

    private void drawEndingText() {
        int scrollY = this.textScrollY;
        int x = 20;
        if (this.textScrollY < 20)
            scrollY = 20;
        this.graphics.setColor(0);
        this.graphics.fillRect(0, 0, 360, 360);
        this.graphics.setColor(GameData.bgColorTwo);
        this.graphics.setClip(10, 20, 340, 320);
        // playerCharacter (the character) must be a valid index into characterNames, or this throws.
        String text = new StringBuffer().append(GameData.introTexts[9]).append(GameData.characterNames[this.playerCharacter]).append(GameData.introTexts[10]).toString();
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
        if (this.leftSoftkey != null)
            this.leftSoftkey = null;
        if (this.rightSoftkey != null)
            this.rightSoftkey = null;
        if ((this.keyFlags & 0x100) == 256) {
            // Both exits share one rule. If car 3 is already owned, progress resets to level 0 and
            // play returns to the menu. Otherwise play goes to the new-car scene with entry 3
            // selected.
            if (this.carOwned[3]) {
                this.currentLevel = 0;
                this.playerCharacter = 0;
                this.playerCar = 0;
                // The save runs before the scene change, so the reset level and carries are what
                // get stored.
                saveState();
                enterScene(GameData.STATE_MENU);
            } else {
                saveState();
                // unlockedCar is set before enterScene, which loads the car picture from it. It
                // must be a row of trackRects, since drawUnlockScreen indexes with it.
                this.unlockedCar = 3;
                enterScene(GameData.STATE_UNLOCK);
            }
        } else {
            this.textScrollY = (short) (this.textScrollY - 3);
            if (this.textScrollY < 20) {
                this.textScrollY = 20;
                this.exitTimer = (byte) (this.exitTimer + 1);
                if (this.exitTimer > 30)
                    if (this.carOwned[3]) {
                        this.currentLevel = 0;
                        this.playerCharacter = 0;
                        this.playerCar = 0;
                        saveState();
                        enterScene(GameData.STATE_MENU);
                    } else {
                        saveState();
                        this.unlockedCar = 3;
                        enterScene(GameData.STATE_UNLOCK);
                    }
            }
        }
    }

    private void drawUnlockScreen() {
        this.graphics.setColor(0);
        this.graphics.fillRect(0, 0, 360, 360);
        int offset = 0;
        // blinkFrame cycles 0..3, so the title is drawn red for two frames and black for two
        // frames.
        drawText(GameData.newCarText, this.graphics, (this.blinkFrame > 1) ? 16711680 : 0, 360 - this.font.stringWidth(GameData.newCarText) >> 1, 40);
        drawImage(this.graphics, this.screenImage, 360 - this.screenImage.getWidth() >> 1, 80);
        // The label sits 10 px below the screen image, whose height decides its y.
        int imageY = 80 + this.screenImage.getHeight() + 10;
        // Each trackRects row is a source rectangle (x, y, width, height) inside garageLabel. It
        // is centred horizontally by its own width.
        drawRegion(this.graphics, this.garageLabel, GameData.trackRects[this.unlockedCar][0], GameData.trackRects[this.unlockedCar][1], GameData.trackRects[this.unlockedCar][2], GameData.trackRects[this.unlockedCar][3], 360 - GameData.trackRects[this.unlockedCar][2] >> 1, imageY);
    }

    private void updateMenuInput() {
        // A reference comparison. It only avoids reassigning the same shared label.
        if (this.leftSoftkey != GameData.confirmLabel)
            this.leftSoftkey = GameData.confirmLabel;
        if (this.rightSoftkey != null)
            this.rightSoftkey = null;
        // Bit 0x80 in keyFlags confirms. keyFlags is cleared first so the same press is not
        // handled again next frame.
        if ((this.keyFlags & 0x80) == 128) {
            this.keyFlags = 0;
            addOwnedCar(this.unlockedCar);
            // carOwned must be at least as long as the largest unlockedCar + 1.
            this.carOwned[this.unlockedCar] = true;
            // In game mode 1, taking a new car also resets level progress and both carries before
            // the save.
            if (this.gameMode == 1) {
                this.currentLevel = 0;
                this.playerCharacter = 0;
                this.playerCar = 0;
            }
            saveState();
            enterScene(GameData.STATE_MENU);
        }
        this.blinkFrame = (byte) (this.blinkFrame + 1);
        // Keeps the blink counter in 0..3. It is incremented and reduced separately, so the byte
        // never overflows.
        this.blinkFrame = (byte) (this.blinkFrame % 4);
    }


    private void paintScreen() {
        // Centres the frame, which is two corners plus barProgress edge tiles wide. With corners
        // 10 wide, edge tiles 8 wide and barProgress 5, the width is 60 and left is 150.
        int left = (360 - (GameData.backgroundRects[0][2] << 1) - this.barProgress * GameData.backgroundRects[1][2]) >> 1;
        int top = (360 - (GameData.backgroundRects[0][3] << 1) - this.barDisplay * GameData.backgroundRects[3][3]) >> 1;
        this.graphics.setColor(1514012);
        // The background fill is drawn first and 8 px in, so the border tiles paint over its
        // edges.
        this.graphics.fillRect(left + 8, top + 8, GameData.backgroundRects[0][2] + this.barProgress * GameData.backgroundRects[1][2], GameData.backgroundRects[0][3] + this.barDisplay * GameData.backgroundRects[3][3]);
        drawRegion(this.graphics, this.dialogBorderImage, GameData.backgroundRects[0][0], GameData.backgroundRects[0][1], GameData.backgroundRects[0][2], GameData.backgroundRects[0][3], left, top);
        drawRegion(this.graphics, this.dialogBorderImage, GameData.backgroundRects[2][0], GameData.backgroundRects[2][1], GameData.backgroundRects[2][2], GameData.backgroundRects[2][3], left + GameData.backgroundRects[0][2] + this.barProgress * GameData.backgroundRects[1][2], top);

        for (int i = 0; i < this.barProgress; ++i) {
            drawRegion(this.graphics, this.dialogBorderImage, GameData.backgroundRects[1][0], GameData.backgroundRects[1][1], GameData.backgroundRects[1][2], GameData.backgroundRects[1][3], left + GameData.backgroundRects[0][2] + i * GameData.backgroundRects[1][2], top);
            drawRegion(this.graphics, this.dialogBorderImage, GameData.backgroundRects[5][0], GameData.backgroundRects[5][1], GameData.backgroundRects[5][2], GameData.backgroundRects[5][3], left + GameData.backgroundRects[0][2] + i * GameData.backgroundRects[1][2], top + GameData.backgroundRects[0][3] + this.barDisplay * GameData.backgroundRects[3][3]);
        }

        for (int i = 0; i < this.barDisplay; ++i) {
            drawRegion(this.graphics, this.dialogBorderImage, GameData.backgroundRects[3][0], GameData.backgroundRects[3][1], GameData.backgroundRects[3][2], GameData.backgroundRects[3][3], left, top + GameData.backgroundRects[0][3] + i * GameData.backgroundRects[3][3]);
            drawRegion(this.graphics, this.dialogBorderImage, GameData.backgroundRects[7][0], GameData.backgroundRects[7][1], GameData.backgroundRects[7][2], GameData.backgroundRects[7][3], left + GameData.backgroundRects[0][2] + this.barProgress * GameData.backgroundRects[1][2], top + GameData.backgroundRects[0][3] + i * GameData.backgroundRects[3][3]);
        }

        drawRegion(this.graphics, this.dialogBorderImage, GameData.backgroundRects[4][0], GameData.backgroundRects[4][1], GameData.backgroundRects[4][2], GameData.backgroundRects[4][3], left, top + GameData.backgroundRects[0][3] + this.barDisplay * GameData.backgroundRects[3][3]);
        drawRegion(this.graphics, this.dialogBorderImage, GameData.backgroundRects[6][0], GameData.backgroundRects[6][1], GameData.backgroundRects[6][2], GameData.backgroundRects[6][3], left + GameData.backgroundRects[0][2] + this.barProgress * GameData.backgroundRects[1][2], top + GameData.backgroundRects[0][3] + this.barDisplay * GameData.backgroundRects[3][3]);

        // Contents are drawn only once the frame has finished growing
        if (this.barTotal == this.barProgress) {
            if (this.screenId == 6) {
                this.graphics.setColor(0);
                this.graphics.fillRect(0, 0, 360, 360);
                int y = 20;
                int x = 10;
                this.graphics.setColor(GameData.bgColorTwo);

                for (int i = 0; i < GameData.copyrightNotice.length(); ++i) {
                    // The wrap test runs before each character, so one character may still reach
                    // past x 340.
                    if (x > 340) {
                        x = 10;
                        y += lineHeight + 1;
                    }

                    if (GameData.copyrightNotice.charAt(i) == '\n') {
                        x = 10;
                        y += lineHeight + 1;
                    } else {
                        drawChars(GameData.copyrightNotice, this.graphics, i, 1, x, y);
                        x += this.font.charWidth(GameData.copyrightNotice.charAt(i));
                    }
                }
            } else if (this.screenId == 2) {
                int y = (360 - lineHeight) >> 1;
                // Right-aligns the label against the centre line, and the value and arrows start
                // at x 180.
                int x = 180 - this.font.stringWidth(GameData.volumeLabel);
                drawText(GameData.volumeLabel, this.graphics, GameData.bgColorTwo, x, y);
                // The left arrow shows only above 0 and the right arrow only below 9, marking the
                // ends of the value range.
                if (this.musicVolume != 0) {
                    drawRegion(this.graphics, this.pointerArrowImage, GameData.finishRects[1][0], GameData.finishRects[1][1], GameData.finishRects[1][2], GameData.finishRects[1][3], 180, y, 2);
                }

                x = 180 + (GameData.finishRects[1][2] + 5);
                drawNumber(this.graphics, x, y, this.musicVolume);
                x += 17;
                if (this.musicVolume != 9) {
                    drawRegion(this.graphics, this.pointerArrowImage, GameData.finishRects[1][0], GameData.finishRects[1][1], GameData.finishRects[1][2], GameData.finishRects[1][3], x, y);
                }
            } else if (this.screenId == 5) {
                // Titles are drawn twice, shadow colour first and text colour one pixel down and
                // right, so the text sits on its shadow.
                drawText(GameData.rankingLabel, this.graphics, GameData.bgColorOne, (360 - this.font.stringWidth(GameData.rankingLabel)) >> 1, 20);
                drawText(GameData.rankingLabel, this.graphics, GameData.bgColorTwo, ((360 - this.font.stringWidth(GameData.rankingLabel)) >> 1) + 1, 21);
                int y = 20 + (lineHeight + 12);
                this.graphics.setColor(GameData.bgColorTwo);
                this.graphics.drawRect(130, y, 100, 34);
                this.graphics.drawRect(132, y + 2, 96, 30);
                this.graphics.drawLine(10, y - 5, 350, y - 5);
                // The side arrows move outward by half of cursorPhase. Transform 2 gives the
                // left-hand copy of the same arrow.
                drawRegion(this.graphics, this.pointerArrowImage, GameData.finishRects[1][0], GameData.finishRects[1][1], GameData.finishRects[1][2], GameData.finishRects[1][3], 120 - GameData.finishRects[1][2] - this.cursorPhase / 2, y + 10, 2);
                drawRegion(this.graphics, this.pointerArrowImage, GameData.finishRects[1][0], GameData.finishRects[1][1], GameData.finishRects[1][2], GameData.finishRects[1][3], 240 + this.cursorPhase / 2, y + 10);
                y += 10;
                drawRegion(this.graphics, this.trackNameImage, GameData.trackRects[this.rankingPage][0], GameData.trackRects[this.rankingPage][1], GameData.trackRects[this.rankingPage][2], GameData.trackRects[this.rankingPage][3], (360 - GameData.trackRects[this.rankingPage][2]) >> 1, y);
                // Uses entry 0's height for every page, so the header stays at the same place
                // whichever track image is shown.
                int headerY = y + (GameData.trackRects[0][3] + 21);
                this.graphics.drawLine(10, headerY - 5, 350, headerY - 5);
                int[] columns = {55, 160, 280};
                drawText(GameData.rankingHeaders[0], this.graphics, GameData.bgColorTwo, columns[0] - (this.font.stringWidth(GameData.rankingHeaders[0]) >> 1), headerY);
                drawText(GameData.rankingHeaders[1], this.graphics, GameData.bgColorTwo, columns[1] - (this.font.stringWidth(GameData.rankingHeaders[1]) >> 1), headerY);
                drawText(GameData.rankingHeaders[2], this.graphics, GameData.bgColorTwo, columns[2] - (this.font.stringWidth(GameData.rankingHeaders[2]) >> 1), headerY);
                int rowY = headerY + (lineHeight + 8);
                // Spreads five rows down to y 340. With rowY 150 the step is 190 / 5 = 38.
                int rowStep = (340 - rowY) / 5;

                for (int row = 0; row < this.bestTimes[this.rankingPage].length; ++row) {
                    // A row is highlighted only on the page of the current track theme, so the
                    // mark does not show on other tracks' tables.
                    if (this.highlightIndex == row && this.track.theme == this.rankingPage) {
                        this.graphics.setColor(5723991);
                        this.graphics.fillRect(12, rowY + row * rowStep - 4, 336, lineHeight + 8);
                    }

                    drawNumber(this.graphics, columns[0], rowY + row * rowStep, row + 1);
                    // A time of -1 marks an empty slot, shown as a zero time with the empty-record
                    // label.
                    if (this.bestTimes[this.rankingPage][row] == -1) {
                        drawTime(this.graphics, columns[1] - 15, rowY + row * rowStep, 0);
                        drawText(GameData.dashText, this.graphics, GameData.bgColorTwo, columns[2], rowY + row * rowStep);
                    } else {
                        drawTime(this.graphics, columns[1] - 15, rowY + row * rowStep, this.bestTimes[this.rankingPage][row]);
                        drawText(this.bestNames[this.rankingPage][row], this.graphics, GameData.bgColorTwo, columns[2] - (this.font.stringWidth(this.bestNames[this.rankingPage][row]) >> 1), rowY + row * rowStep);
                    }
                }
            } else if (this.screenId == 3) {
                drawText(GameData.helpLabel, this.graphics, GameData.bgColorOne, (360 - this.font.stringWidth(GameData.helpLabel)) >> 1, 20);
                drawText(GameData.helpLabel, this.graphics, GameData.bgColorTwo, ((360 - this.font.stringWidth(GameData.helpLabel)) >> 1) + 1, 21);
                int y = 20 + (lineHeight + 12);
                this.graphics.setColor(GameData.bgColorTwo);
                this.graphics.drawRect(130, y, 100, 34);
                this.graphics.drawRect(132, y + 2, 96, 30);
                this.graphics.drawLine(10, y - 5, 350, y - 5);
                drawRegion(this.graphics, this.pointerArrowImage, GameData.finishRects[1][0], GameData.finishRects[1][1], GameData.finishRects[1][2], GameData.finishRects[1][3], 120 - GameData.finishRects[1][2] - this.cursorPhase / 2, y + 10, 2);
                drawRegion(this.graphics, this.pointerArrowImage, GameData.finishRects[1][0], GameData.finishRects[1][1], GameData.finishRects[1][2], GameData.finishRects[1][3], 240 + this.cursorPhase / 2, y + 10);
                y += 10;
                drawText(GameData.helpMenuLabels[this.currentPage], this.graphics, GameData.bgColorTwo, (360 - this.font.stringWidth(GameData.helpMenuLabels[this.currentPage])) >> 1, y);
                int lineY = y + (lineHeight + 21);
                this.graphics.drawLine(10, lineY - 5, 350, lineY - 5);
                int textY = 114;
                // With lineHeight 20, 210 / 21 gives 10 lines on a page.
                int visibleLines = 210 / (lineHeight + 1);
                if (visibleLines >= this.pageLines[this.currentPage].length) {
                    visibleLines = this.pageLines[this.currentPage].length;
                }

                if (this.itemScroll != 0) {
                    drawRegion(this.graphics, this.pointerArrowImage, GameData.finishRects[0][0], GameData.finishRects[0][1], GameData.finishRects[0][2], GameData.finishRects[0][3], (360 - GameData.finishRects[0][2]) >> 1, 104);
                }

                // The down arrow appears only while lines remain below the window, and the up
                // arrow above only when scrolled.
                if (this.itemScroll + visibleLines < this.pageLines[this.currentPage].length) {
                    drawRegion(this.graphics, this.pointerArrowImage, GameData.finishRects[0][0], GameData.finishRects[0][1], GameData.finishRects[0][2], GameData.finishRects[0][3], (360 - GameData.finishRects[0][2]) >> 1, 340, 1);
                }

                // Null entries draw nothing but still take up a line.
                for (int line = this.itemScroll; line < this.itemScroll + visibleLines && line < this.pageLines[this.currentPage].length; ++line) {
                    String text = this.pageLines[this.currentPage][line];
                    if (text != null) {
                        // "@<digit>" lines show one of the picture images instead of text
                        if (text.charAt(0) == '@') {
                            // The character after "@" is an ASCII digit used as an index, so only
                            // "0" to "5" fit the six images.
                            drawImage(this.graphics, this.numberImages[text.charAt(1) - 48], (360 - this.numberImages[text.charAt(1) - 48].getWidth()) >> 1, textY + 10);
                        } else {
                            drawText(text, this.graphics, GameData.bgColorOne, 20, textY);
                            drawText(text, this.graphics, GameData.bgColorTwo, 21, textY + 1);
                        }
                    }

                    textY += lineHeight + 1;
                }
            } else if (this.screenId == 26) {
                // messageText must not be empty. A message starting with "@" and a digit shows the
                // numberImages entry for that digit above its text.
                if (this.messageText.charAt(0) != '@') {
                    int y = this.dialogY + (lineHeight << 1) + 5;
                    int x = this.dialogX + 15;
                    drawText(this.messageText, this.graphics, GameData.bgColorOne, x, y);
                    drawText(this.messageText, this.graphics, GameData.bgColorTwo, x + 1, y + 1);
                    // Plain messages end the whole paint here, and nothing after this branch runs
                    // for screen 26.
                    return;
                }

                int imageY = this.dialogY + 5;
                drawImage(this.graphics, this.numberImages[this.messageText.charAt(1) - 48], (360 - this.numberImages[this.messageText.charAt(1) - 48].getWidth()) >> 1, imageY);
                int y = imageY + (this.numberImages[this.messageText.charAt(1) - 48].getHeight() + 3);
                int x = this.dialogX + 15;

                // Text starts at index 3, after the "@", the digit and one separator character.
                for (int i = 3; i < this.messageText.length(); ++i) {
                    if (this.messageText.charAt(i) == '\n') {
                        x = this.dialogX + 15;
                        // A line break leaves a blank line, while an automatic wrap below advances
                        // only one line.
                        y += 2 * (lineHeight + 1);
                    } else {
                        this.graphics.setColor(GameData.bgColorOne);
                        drawChars(this.messageText, this.graphics, i, 1, x, y);
                        this.graphics.setColor(GameData.bgColorTwo);
                        drawChars(this.messageText, this.graphics, i, 1, x + 1, y + 1);
                        // Advances by the fixed charWidth, not by the character's own width.
                        x += charWidth;
                        if (x > this.dialogX + this.areaWidth - 25) {
                            x = this.dialogX + 15;
                            y += lineHeight + 1;
                        }
                    }
                }
            } else if (this.screenId == 16) {
                drawImage(this.graphics, this.boardImage, 180 - this.boardImage.getWidth() - 10, 120);
                drawRegion(this.graphics, this.backImage, GameData.roadRects[0][0], GameData.roadRects[0][1], GameData.roadRects[0][2], GameData.roadRects[0][3], 180, 120);
                drawRegion(this.graphics, this.backImage, GameData.roadRects[this.cars[0].place + 3][0], GameData.roadRects[this.cars[0].place + 3][1], GameData.roadRects[this.cars[0].place + 3][2], GameData.roadRects[this.cars[0].place + 3][3], 180 + GameData.roadRects[0][2], 120);
                drawRegion(this.graphics, this.backImage, GameData.roadRects[2][0], GameData.roadRects[2][1], GameData.roadRects[2][2], GameData.roadRects[2][3], 180 + GameData.roadRects[0][2] + GameData.roadRects[this.cars[0].place + 3][2], 120);
                int y = 120 + this.boardImage.getHeight();
                drawTime(this.graphics, 180, y - 20, this.cars[0].getRaceTime());
                y += 10;

                // Rows appear one per shownRows step, capped at the number of scores. The cursor
                // marks bestIndex only once shownRows reaches 4 and there is more than one score.
                for (int i = 0; i < this.shownRows && i < this.lapTimes.length; ++i) {
                    int x = 20 + this.bestRowMarker.getWidth();
                    drawRegion(this.graphics, this.backImage, GameData.roadRects[0][0], GameData.roadRects[0][1], GameData.roadRects[0][2], GameData.roadRects[0][3], x, y);
                    x += GameData.roadRects[0][2];
                    drawRegion(this.graphics, this.backImage, GameData.roadRects[i + 4][0], GameData.roadRects[i + 4][1], GameData.roadRects[i + 4][2], GameData.roadRects[i + 4][3], x, y);
                    x += GameData.roadRects[i + 4][2];
                    drawRegion(this.graphics, this.backImage, GameData.roadRects[1][0], GameData.roadRects[1][1], GameData.roadRects[1][2], GameData.roadRects[1][3], x, y);
                    drawTime(this.graphics, 180, y, this.lapTimes[i]);
                    if (i == this.bestIndex && this.lapTimes.length > 1 && this.shownRows == 4) {
                        drawImage(this.graphics, this.bestRowMarker, 20, y);
                    }

                    y += 30;
                }
            } else if (this.screenId == 15) {
                drawText(this.messageText, this.graphics, GameData.bgColorOne, (360 - this.font.stringWidth(this.messageText)) >> 1, (360 - lineHeight) >> 1);
                drawText(this.messageText, this.graphics, GameData.bgColorTwo, ((360 - this.font.stringWidth(this.messageText)) >> 1) + 1, ((360 - lineHeight) >> 1) + 1);
            } else if (this.screenId == 8) {
                int startX = this.dialogX + 15;
                int startY = this.dialogY + 6;
                int maxWidth = this.areaWidth - 30;
                this.graphics.setColor(GameData.bgColorTwo);
                int x = startX;
                int y = startY;

                for (int i = 0; i < this.messageText.length(); ++i) {
                    if (this.messageText.charAt(i) == '\n') {
                        // Lines after a break blink between red and white
                        if (this.blinkFrame / 2 == 0) {
                            this.graphics.setColor(16711680);
                        } else {
                            this.graphics.setColor(16777215);
                        }

                        x = startX;
                        y += lineHeight + 1;
                    } else {
                        drawChars(this.messageText, this.graphics, i, 1, x, y);
                        x += charWidth;
                        if (x >= startX + maxWidth) {
                            x = startX;
                            y += lineHeight + 1;
                        }
                    }
                }
            } else {
                int buttonY = this.dialogY + this.areaHeight - 2 - lineHeight;
                if (this.labels != null) {
                    // Labels are laid out upward from the bottom of the dialog, so the last label
                    // sits lowest and labels[0] highest.
                    for (int i = this.labels.length - 1; i >= 0; --i) {
                        int labelX = (360 - this.font.stringWidth(this.labels[i])) >> 1;
                        drawText(this.labels[i], this.graphics, GameData.bgColorOne, labelX - 1, buttonY - 1);
                        drawText(this.labels[i], this.graphics, GameData.bgColorTwo, labelX, buttonY);
                        // The entry at listIndex gets an arrow on each side.
                        if (i == this.listIndex) {
                            drawRegion(this.graphics, this.pointerArrowImage, GameData.finishRects[1][0], GameData.finishRects[1][1], GameData.finishRects[1][2], GameData.finishRects[1][3], labelX - 10 - GameData.finishRects[1][2], buttonY, 2);
                            drawRegion(this.graphics, this.pointerArrowImage, GameData.finishRects[1][0], GameData.finishRects[1][1], GameData.finishRects[1][2], GameData.finishRects[1][3], labelX + this.font.stringWidth(this.labels[i]) + 10, buttonY);
                        }

                        buttonY -= lineHeight + 3;
                    }
                }

                int x = this.dialogX + 15;
                int y = this.dialogY + 6;
                int maxWidth = this.areaWidth - 30;
                if (this.messageText != null) {
                    drawWrappedText(this.messageText, this.graphics, GameData.bgColorOne, x - 1, y - 1, maxWidth);
                    drawWrappedText(this.messageText, this.graphics, GameData.bgColorTwo, x, y, maxWidth);
                }

                if (this.screenId == 20) {
                    y += 80;
                    drawText(new StringBuffer().append(GameData.totalLabel).append(this.score).toString(), this.graphics, GameData.bgColorTwo, x, y - lineHeight - 5);
                }
            }
        }
    }

    /**
     * flag is one bit of animFlags. Flags 1, 2, 4, 8 and 16 reset their own counters, and any flag
     * also sets bit 1 of dirtyFlags.
     */
    private void startAnimation(short flag) {
        // Clearing an already set bit and then setting it again below leaves the bit set either
        // way. What the call changes is the counters reset for that flag, so its animation starts
        // over.
        if ((this.animFlags & flag) == flag) {
            this.animFlags ^= flag;
        }

        switch (flag) {
        case 1:
            this.introStep = 0;
            this.effectValues[0] = 240;
            this.effectValues[1] = 240;
            this.effectValues[2] = 240;
            this.effectValues[3] = 100;
            break;
        case 2:
            this.effectStep = -1;
            this.effectValues[0] = 240;
            this.effectValues[1] = 240;
            this.effectValues[2] = 240;
            this.effectValues[3] = 100;
            break;
        case 4:
            this.menuSlideStep = 0;
            break;
        case 8:
            // Restarting the frame at zero width also hides the dialog contents, since paintScreen
            // draws them only once barProgress reaches barTotal.
            this.barProgress = 0;
            break;
        case 16:
            this.animStep = 0;
            this.shownRows = 0;
            break;
        default:
            break;
        }

        this.dirtyFlags |= 1;
        this.animFlags |= flag;
    }

    /**
     * Paints the bordered panel along the bottom of the 360 by 360 area, from y 270 to the bottom
     * edge.
     */
    private void paintFrame() {
        this.graphics.setColor(1514012);
        this.graphics.fillRect(3, 278, 354, 80);
        // One extra tile covers the remainder of 354 / tile width. Corners are drawn last so they
        // sit over any tile overhang.
        byte columns = (byte) (354 / GameData.backgroundRects[1][2] + 1);
        byte rows = (byte) (90 / GameData.backgroundRects[3][3] + 1);

        for (int i = 0; i < columns; ++i) {
            drawRegion(this.graphics, this.dialogBorderImage, GameData.backgroundRects[1][0], GameData.backgroundRects[1][1], GameData.backgroundRects[1][2], GameData.backgroundRects[1][3], GameData.backgroundRects[0][0] + i * GameData.backgroundRects[1][2], 270);
            drawRegion(this.graphics, this.dialogBorderImage, GameData.backgroundRects[5][0], GameData.backgroundRects[5][1], GameData.backgroundRects[5][2], GameData.backgroundRects[5][3], GameData.backgroundRects[0][0] + i * GameData.backgroundRects[1][2], 360 - GameData.backgroundRects[5][3]);
        }

        for (int i = 0; i < rows; ++i) {
            drawRegion(this.graphics, this.dialogBorderImage, GameData.backgroundRects[3][0], GameData.backgroundRects[3][1], GameData.backgroundRects[3][2], GameData.backgroundRects[3][3], 0, 270 + GameData.backgroundRects[0][3] + i * GameData.backgroundRects[3][3]);
            drawRegion(this.graphics, this.dialogBorderImage, GameData.backgroundRects[7][0], GameData.backgroundRects[7][1], GameData.backgroundRects[7][2], GameData.backgroundRects[7][3], 360 - GameData.backgroundRects[7][2], 270 + GameData.backgroundRects[0][3] + i * GameData.backgroundRects[3][3]);
        }

        drawRegion(this.graphics, this.dialogBorderImage, GameData.backgroundRects[0][0], GameData.backgroundRects[0][1], GameData.backgroundRects[0][2], GameData.backgroundRects[0][3], 0, 270);
        drawRegion(this.graphics, this.dialogBorderImage, GameData.backgroundRects[4][0], GameData.backgroundRects[4][1], GameData.backgroundRects[4][2], GameData.backgroundRects[4][3], 0, 360 - GameData.backgroundRects[4][3]);
        drawRegion(this.graphics, this.dialogBorderImage, GameData.backgroundRects[2][0], GameData.backgroundRects[2][1], GameData.backgroundRects[2][2], GameData.backgroundRects[0][3], 360 - GameData.backgroundRects[2][2], 270);
        drawRegion(this.graphics, this.dialogBorderImage, GameData.backgroundRects[6][0], GameData.backgroundRects[6][1], GameData.backgroundRects[6][2], GameData.backgroundRects[6][3], 360 - GameData.backgroundRects[6][2], 360 - GameData.backgroundRects[6][3]);
    }

    /**
     * Handles one call of shop input: buying, leaving, moving the cursor, then easing the stat
     * bars.
     */
    private void handleInput() {
        byte previous;
        if (this.leftSoftkey != GameData.confirmLabel) {
            this.leftSoftkey = GameData.confirmLabel;
        }

        if (this.rightSoftkey != GameData.backLabel) {
            this.rightSoftkey = GameData.backLabel;
        }

        this.handlePointerPress();
        // Only one branch runs per call, in this order: select (128 or 16), back (256), left (1),
        // right (2).
        if ((this.keyFlags & 128) == 128 || (this.keyFlags & 16) == 16) {
            if (!this.carOwned[this.carOrder[this.cursor]]) {
                // If taking the price succeeds, the same amount is added straight back. So this
                // only tests that the car is affordable, and the balance is unchanged when dialog
                // 22 opens.
                if (this.addScore(-GameData.carPrices[this.carOrder[this.cursor]])) {
                    this.addScore(GameData.carPrices[this.carOrder[this.cursor]]);
                    this.showDialog(22, GameData.confirmPurchaseText);
                } else {
                    this.showDialog(15, GameData.notEnoughCoinsText);
                }
            } else {
                this.showDialog(15, GameData.alreadyPurchasedText);
            }
        } else if ((this.keyFlags & 256) == 256) {
            this.enterScene(GameData.STATE_MENU);
        } else if ((this.keyFlags & 1) == 1) {
            previous = this.cursor;
            --this.cursor;
            if (this.cursor < 0) {
                this.cursor = 0;
            }

            // Keeps the window start from lying past the cursor when moving back.
            if (this.cursor < this.shopScroll) {
                this.shopScroll = this.cursor;
            }

            // Stat targets reload and the bar animation restarts only when the cursor really
            // moved, not when it was held at an end of the list.
            if (previous != this.cursor) {
                for (int i = 0; i < this.targetStats.length; ++i) {
                    this.targetStats[i] = GameData.carStats[this.carOrder[this.cursor]][i];
                }

                this.statStep = 0;
            }
        } else if ((this.keyFlags & 2) == 2) {
            previous = this.cursor;
            ++this.cursor;
            if (this.cursor >= this.carOrder.length) {
                this.cursor = (byte) (this.carOrder.length - 1);
            }

            // The list shows maxSlots cars starting at shopScroll, and moving past its last slot
            // scrolls it by one. With maxSlots 3 and shopScroll 0, reaching cursor 3 makes
            // shopScroll 1, so cars 1 to 3 show.
            if (this.cursor >= this.shopScroll + this.maxSlots) {
                ++this.shopScroll;
            }

            if (previous != this.cursor) {
                for (int i = 0; i < this.targetStats.length; ++i) {
                    this.targetStats[i] = GameData.carStats[this.carOrder[this.cursor]][i];
                }

                this.statStep = 0;
            }
        }

        // Move the displayed stat bars towards the selected car's values
        for (int i = 0; i < this.targetStats.length; ++i) {
            if (this.shownStats[i] != this.targetStats[i]) {
                // statStep grows by one for each stat still moving on each call and goes back to
                // 0 when the car changes; approach receives it as the step count.
                ++this.statStep;
                this.shownStats[i] = approach(this.shownStats[i], this.targetStats[i], 20, this.statStep);
            }
        }

        this.updateBanner();
        // Clearing the flags here means each press is acted on in one call only.
        this.keyFlags = 0;
    }

    private void addOwnedCar(byte pageId) {
        // A page id already present is ignored, so each id appears once.
        for (int i = 0; i < this.ownedCars.length; ++i) {
            if (this.ownedCars[i] == pageId) {
                return;
            }
        }

        // Expects ownedCarCount to equal the lengths of both carUpgradeLevels and ownedCars. Each call grows
        // both by one entry, and the new carUpgradeLevels row is four zero bytes.
        ++this.ownedCarCount;
        byte[][] grown = new byte[this.ownedCarCount][4];
        System.arraycopy(this.carUpgradeLevels, 0, grown, 0, this.carUpgradeLevels.length);

        for (int i = 0; i < this.carUpgradeLevels.length; ++i) {
            System.arraycopy(this.carUpgradeLevels[i], 0, grown[i], 0, this.carUpgradeLevels[i].length);
        }

        for (int i = 0; i < 4; ++i) {
            grown[this.carUpgradeLevels.length][i] = 0;
        }

        this.carUpgradeLevels = grown;
        byte[] ids = new byte[this.ownedCarCount];
        System.arraycopy(this.ownedCars, 0, ids, 0, this.ownedCars.length);
        ids[this.ownedCarCount - 1] = pageId;
        this.ownedCars = ids;
    }

    /**
     * Screen 16 never reads messageText, so no text is passed.
     */
    public final void beginTransition() {
        this.phase = 2;
        this.animStep = -1;
        this.showDialog(16, null);
    }

/**
 * Sets the cost, and rewardStep as cost / 5, then opens the purchase dialog for the current mode.
 * For example, a cost of 20 gives rewardStep 4. Dialog 25 means the conditions were not met, and
 * dialog 24 means there is nothing to pay.
 */
private void prepareUpgrade() {
    if (this.gameMode == 1) {
        // currentLevel advances only when the place threshold is met. A failed attempt stays on the
        // same row.
        if (this.cars[0].place <= GameData.trackSegments[this.currentLevel][9]) {
            this.rewardLeft = GameData.stageRewards[this.currentLevel][1];
            this.rewardStep = this.rewardLeft / 5;
            this.currentLevel++;
            showDialog(20, new StringBuffer().append(GameData.stageRewardText).append(this.rewardLeft).append(
                    GameData.coinText).toString());
            return;
        }
        showDialog(25, new StringBuffer().append(GameData.taskResultTexts[1]).append(
                GameData.retryPromptTexts[0]).toString());
        return;
    }

    if (this.gameMode == 2) {
        // the challenge can only be bought when every condition of its rules is met
        this.rewardLeft = 20;
        // A rule value of 0 (or -1 for column 4) disables that rule. The score is compared in
        // hundreds.
        if ((GameData.eventScripts[this.challengeIndex][1] != 0)
                && ((this.cars[0].getRaceTime() / 100) >= GameData.eventScripts[this.challengeIndex][1])) {
            this.rewardLeft = 0;
        }
        if ((GameData.eventScripts[this.challengeIndex][4] != -1)
                && (this.challengeCounts[0] > GameData.eventScripts[this.challengeIndex][4])) {
            this.rewardLeft = 0;
        }

        if ((GameData.eventScripts[this.challengeIndex][5] != 0)
                && (this.challengeCounts[2] < GameData.eventScripts[this.challengeIndex][5])) {
            this.rewardLeft = 0;
        }

        if ((GameData.eventScripts[this.challengeIndex][6] != 0)
                && (this.cars[0].place > GameData.eventScripts[this.challengeIndex][6])) {
            this.rewardLeft = 0;
        }
        if ((GameData.eventScripts[this.challengeIndex][8] != 0)
                && (this.challengeCounts[1] < GameData.eventScripts[this.challengeIndex][8])) {
            this.rewardLeft = 0;
        }
        if (this.rewardLeft == 0) {
            showDialog(25, new StringBuffer().append(GameData.taskResultTexts[1]).append(
                    GameData.retryPromptTexts[0]).toString());
            return;
        }

        // A level that is already passed starts straight away, with no dialog and no charge.
        if (this.clearFlags[this.challengeIndex]) {
            enterScene(GameData.STATE_CHALLENGE_LIST);
            return;
        }
        this.rewardLeft = GameData.scoreThresholds[this.challengeIndex][1];
        this.rewardStep = this.rewardLeft / 5;
        showDialog(20, new StringBuffer().append(GameData.stageRewardText).append(this.rewardLeft).append(
                GameData.coinText).toString());
        return;
    }

    this.rewardLeft = 0;

    // Only places 1 to 3 earn a cost. The column is (place - 1) * 2 + 1, so places 1, 2 and 3 read
    // columns 1, 3 and 5. The row is the car count minus 2, so at least two cars are required.
    if (this.cars[0].place < 4) {
        this.rewardLeft = GameData.priceTable[this.cars.length - 2][(this.cars[0].place - 1 << 1) + 1];
    }

    if (this.rewardLeft == 0) {
        showDialog(24, null);
        return;
    }

    this.rewardStep = this.rewardLeft / 5;
    showDialog(20, new StringBuffer().append(GameData.stageRewardText).append(this.rewardLeft).append(
            GameData.coinText).toString());
}

/**
 * Fills position with the movement for car carIndex this tick and returns whether the track
 * direction is greater than the car's heading (raw difference, not normalized).
 */
private boolean moveCar(int[] position, int carIndex) {
    int angle = absValue(track.getDirectionAt(cars[carIndex].trackPos) - cars[carIndex].getHeading());
   
    position[0] = 0;
    position[1] = 0;
    // At an angle of 5 or less the car moves straight ahead by its speed. Larger angles rotate the
    // speed vector.
    if (angle > 5) {
        // compute the sin and cos.
        int sin = RoadRenderer.sin(angle);
        int cos = RoadRenderer.cos(angle);
        
        int x = position[0];
        // The shift divides by 65536, so sin and cos act as factors scaled by 2^16.
        position[0] = (x * cos - cars[carIndex].speed * sin) >> 16;
        position[1] = (x * sin + cars[carIndex].speed * cos) >> 16;
    } else {
        position[0] = 0;
        position[1] = cars[carIndex].speed;
    }
    
    // For the player car, when the last segment's direction is under 15 and neither flag bit 0x2
    // nor 0x4 is set, the car drives straight and its heading snaps to the track direction.
    if (carIndex == 0 && absValue(track.roadPoints[track.roadPoints.length - 1][0]) < 15&&((cars[0].actionFlags&0x00000002)!=0x00000002)&&((cars[0].actionFlags&0x00000004)!=0x00000004)) {
        position[0] = 0;
        position[1] = cars[carIndex].speed;
        cars[carIndex].heading = (short) track.getDirectionAt(cars[carIndex].trackPos);
    }
    
    return track.getDirectionAt(cars[carIndex].trackPos) - cars[carIndex].getHeading() > 0;
}

/**
 * Draws the car grid, the picture and name of the selected car, and its description. The
 * description is drawn only while no dialog is shown.
 */
private void drawCarList() {
    
    drawImage(graphics, backgroundImage, 0, 0);
    
    drawPanel((SCREEN_WIDTH - frameParts[0].getWidth()) >> 1,
            0 - effectValues[3],
            SCREEN_HEIGHT>>1,
            cloudImage,
            frameParts[1],
            frameParts[2],
            0);
    drawImage(graphics, arrowImage3, 0, SCREEN_HEIGHT - arrowImage3.getHeight());
    for (int i = 0; i < GameData.buttonRects.length; i++) {
        // Columns 0 and 1 move left by the slide offsets and columns 2 and 3 move right, so the
        // grid opens from the centre.
        if (i % 4 == 0) {
            drawImage(graphics, portraitImages[i],
                    GameData.buttonRects[i][0] - effectValues[0],
                    GameData.buttonRects[i][1]);
        } else if (i % 4 == 1) {
            drawImage(graphics, portraitImages[i],
                    GameData.buttonRects[i][0] - effectValues[1],
                    GameData.buttonRects[i][1]);
        } else if (i % 4 == 2) {
            drawImage(graphics, portraitImages[i],
                    GameData.buttonRects[i][0] + effectValues[1],
                    GameData.buttonRects[i][1]);
        } else {
            drawImage(graphics, portraitImages[i],
                    GameData.buttonRects[i][0] + effectValues[0],
                    GameData.buttonRects[i][1]);
        }
        if (i == selectedCharacter && blinkOn) {
            // The highlight frame is offset 3 px up and left of the car cell. highlightFrame (0-3)
            // picks the animation frame.
            drawRegion(graphics, bottomImage,
                    GameData.carRects[highlightFrame][0],
                    GameData.carRects[highlightFrame][1],
                    GameData.carRects[highlightFrame][2],
                    GameData.carRects[highlightFrame][3],
                    GameData.buttonRects[i][0] -3,
                    GameData.buttonRects[i][1] - 3);
        }
    }

    drawImage(graphics, characterImages[selectedCharacter],
            GameData.panelRects[1][0] - effectValues[2],
            GameData.panelRects[1][1]);
    drawRegion(graphics, bannerImage, 
            GameData.spriteRects[selectedCharacter][0],
            GameData.spriteRects[selectedCharacter][1],
            GameData.spriteRects[selectedCharacter][2],
            GameData.spriteRects[selectedCharacter][3],
                    GameData.panelRects[1][0]  + 10,
                    GameData.panelRects[1][1]+ characterImages[selectedCharacter].getHeight() - 5
                            - GameData.spriteRects[selectedCharacter][3]);
    if(dirtyFlags == 0) {
        // The clip keeps the scrolling description inside its box. It must be reset afterwards or
        // the banner would be cut.
        graphics.setClip(GameData.panelRects[2][0], GameData.panelRects[2][1], GameData.panelRects[2][2], GameData.panelRects[2][3]);
        drawWrappedText( GameData.skillDescriptions[selectedCharacter], graphics, GameData.bgColorTwo,
                GameData.panelRects[2][0], 
                skillTextY+GameData.panelRects[2][1],
                GameData.panelRects[2][2]);
        graphics.setClip(0,0,SCREEN_WIDTH,SCREEN_HEIGHT);
    }
    drawBanner(graphics);
}

private void updateCharacterSelect() {
    // Labels are compared by reference, so they must hold the GameData strings themselves for the
    // softkey drawing to match.
    if (leftSoftkey != GameData.confirmLabel) {
        leftSoftkey = GameData.confirmLabel;
    }
    if (rightSoftkey != GameData.backLabel) {
        rightSoftkey = GameData.backLabel;
    }
    if (((keyFlags & 0x80) == 128)
            || ((keyFlags & 0x10) == 16)) {
        if (this.gameMode == 1) {
            this.playerCharacter = this.selectedCharacter;
        }
        enterScene(GameData.STATE_CAR_SELECT);
    } else if ((keyFlags & 0x100) == 256) {
        enterScene(GameData.STATE_MENU);
    } else if ((keyFlags & 4) == 4) {

        selectedCharacter--;
        if (selectedCharacter< 0) {
            // Stepping back from index 0 wraps to the last car.
            selectedCharacter = (byte) (carCount - 1);
        }
        // 30 restarts the description scroll, so it shows from the top again for the new car.
        skillTextY= 30;
        skillTextHeight= measureTextHeight( GameData.skillDescriptions[selectedCharacter],
                GameData.panelRects[2][2]);
    } else if ((keyFlags & 1) == 1) {

        // Vertical moves jump between the two rows of four. For example, 2 becomes 6 and 6 becomes
        // 2.
        if (selectedCharacter> 3) {
            selectedCharacter-= 4;
        } else {
            selectedCharacter+= 4;
        }
        skillTextY= 30;
        skillTextHeight= measureTextHeight( GameData.skillDescriptions[selectedCharacter],
                GameData.panelRects[2][2]);
    } else if ((keyFlags & 8) == 8) {

        selectedCharacter++;
        if (selectedCharacter>= carCount) {
            selectedCharacter = 0;
        }
        skillTextY= 30;
        skillTextHeight= measureTextHeight( GameData.skillDescriptions[selectedCharacter],
                GameData.panelRects[2][2]);
    } else if ((keyFlags & 2) == 2) {

        if (selectedCharacter> 3) {
            selectedCharacter-= 4;
        } else {
            selectedCharacter+= 4;
        }
        skillTextY= 30;
        skillTextHeight= measureTextHeight( GameData.skillDescriptions[selectedCharacter],
                GameData.panelRects[2][2]);
    }

    skillTextY--;
    // The scroll wraps once the text has moved past its full measured height. For example, a
    // height of 100 resets at -101.
    if (skillTextY< -skillTextHeight) {
        skillTextY= 0;
    }
    updateBanner();
    blinkOn = true;
    highlightFrame++;
    highlightFrame %= 4;
    keyFlags = 0;
}

/**
 * Three option rows. Row 0 is the track image, row 1 the opponents and row 2 the laps.
 * labelRects[1..3] hold the labels and [4..6] the value boxes.
 */
private void drawOptionsMenu() {
    drawImage(graphics, backgroundImage, 0, 0);
    drawPanel((SCREEN_WIDTH - frameParts[0].getWidth()) >> 1,
            0,
            300,
            cursorImage, 
            frameParts[1], 
            frameParts[2], 
            0);
    drawImage(graphics, arrowImage3, 0, SCREEN_HEIGHT - arrowImage3.getHeight());
    drawImage(graphics, trackPreviewImages[trackChoice],
            (SCREEN_WIDTH - trackPreviewImages[trackChoice].getWidth()) >> 1,
            GameData.labelRects[0][1]);
    for (int i = 0; i < 3; i++) {
        // The label strips in bgOverlayImage are 20 px tall and start at y = 1.
        drawRegion(graphics, bgOverlayImage,
                0,
                1 + i * 20,
                bgOverlayImage.getWidth(),
                20,
                GameData.labelRects[i + 1][0],
                GameData.labelRects[i + 1][1]);
        drawImage(graphics, dotImage,
                GameData.labelRects[i + 4][0],
                GameData.labelRects[i + 4][1]);
        if (i == setupRow) {
            drawRegion(graphics, arrowImage,
                    0,
                    GameData.progressRects[highlightFrame][0],
                    arrowImage.getWidth(),
                    GameData.progressRects[highlightFrame][1],
                    (SCREEN_WIDTH - arrowImage.getWidth()) >> 1,
                    GameData.labelRects[i + 4][1] - 8);
            // The side arrows are skipped on frame 3, so they blink once every four ticks.
            if (highlightFrame < 3) {
                drawRegion(graphics, arrowSmall,
                        GameData.pickupRects[highlightFrame][0],
                        GameData.pickupRects[highlightFrame][1],
                        GameData.pickupRects[highlightFrame][2],
                        GameData.pickupRects[highlightFrame][3],
                        GameData.labelRects[i + 4][0] + 6,
                        GameData.labelRects[i + 4][1] + 10);
                drawRegion(graphics, arrowSmall,
                        GameData.pickupRects[highlightFrame][0],
                        GameData.pickupRects[highlightFrame][1],
                        GameData.pickupRects[highlightFrame][2],
                        GameData.pickupRects[highlightFrame][3],
                        GameData.labelRects[i + 4][0] + 103,
                        GameData.labelRects[i + 4][1] + 10, 2);

            }
        }

    }
    drawRegion(graphics, trackNameImage,
            GameData.lapRects[trackChoice][0],
            GameData.lapRects[trackChoice][1],
            GameData.lapRects[trackChoice][2],
            GameData.lapRects[trackChoice][3],
            (GameData.labelRects[4][0] + 58) - (GameData.lapRects[trackChoice][2] >> 1),
            GameData.labelRects[4][1] + 6);
    drawNumber(graphics, GameData.labelRects[5][0] + 58,
            GameData.labelRects[5][1] + 8, opponentCount);
    drawNumber(graphics, GameData.labelRects[6][0] + 58,
            GameData.labelRects[6][1] + 8, RoadRenderer.raceLaps);
}

private void updateFreeRaceSetup() {
    if (leftSoftkey != GameData.confirmLabel) {
        leftSoftkey = GameData.confirmLabel;
    }
    if (rightSoftkey != GameData.backLabel) {
        rightSoftkey = GameData.backLabel;
    }
    if (((keyFlags & 0x80) == 128)
            || ((keyFlags & 0x10) == 16)) {
        enterScene(GameData.STATE_RACE);
    } else if ((keyFlags & 0x100) == 256) {
        enterScene(GameData.STATE_CAR_SELECT);
    } else if ((keyFlags & 4) == 4) {

        // Values wrap at their ends: trackChoice 0-5, opponentCount 1-7 and raceLaps 1-3.
        if (setupRow== 0) {
            trackChoice--;
            if (trackChoice< 0) {
                trackChoice= 5;
            }
        } else if (setupRow== 1) {
            opponentCount--;
            if (opponentCount< 1) {
                opponentCount= 7;
            }
        } else {
            RoadRenderer.raceLaps--;
            if (RoadRenderer.raceLaps < 1) {
                RoadRenderer.raceLaps = 3;
            }
        }
    } else if ((keyFlags & 1) == 1) {

        setupRow--;
        if (setupRow< 0) {
            setupRow= 2;
        }
    } else if ((keyFlags & 8) == 8) {

        if (setupRow== 0) {
            trackChoice++;
            if (trackChoice> 5) {
                trackChoice = 0;
            }
        } else if (setupRow== 1) {
            opponentCount++;
            if (opponentCount> 7) {
                opponentCount = 1;
            }
        } else {
            RoadRenderer.raceLaps++;
            if (RoadRenderer.raceLaps> 3) {
                RoadRenderer.raceLaps = 1;
            }
        }
    } else if ((keyFlags & 2) == 2) {

        setupRow++;
        if (setupRow> 2) {
            setupRow= 0;
        }
    }
    highlightFrame++;
    highlightFrame %= 4;
    blinkPhase++;
    blinkPhase %= 3;
    updateBanner();
    keyFlags = 0;
}

/**
 * Draws the visible level rows levelScroll to levelScroll + maxOptions - 1, each rowHeight px
 * tall. With levelScroll at most 26 and maxOptions 4, the level tables need 30 entries.
 */
private void drawLevelList() {
    drawImage(graphics, backgroundImage, 0, 0);
    drawPanel((SCREEN_WIDTH - frameParts[0].getWidth()) >> 1,
            0, 
            SCREEN_HEIGHT - 100, 
            aboutImage, 
            frameParts[1], 
            frameParts[2], 
            0);
    drawImage(graphics, arrowImage3, 0, SCREEN_HEIGHT - arrowImage3.getHeight());

    int rowY;
    int rowX;
    int rowHeight;

    rowY = frameParts[0].getHeight() + 10;
    rowX = ((SCREEN_WIDTH - frameParts[0].getWidth()) >> 1) + frameParts[1].getWidth() + 10;
    // Row height is the panel's inner height divided by the number of visible rows.
    rowHeight = ((SCREEN_HEIGHT - 100 - frameParts[2].getHeight() - frameParts[0].getHeight() - 10) / maxOptions);

    for (int i = levelScroll; i < maxOptions + levelScroll; i++) {
        drawRegion(graphics, flagImage, GameData.bannerRects[0][0], GameData.bannerRects[0][1], GameData.bannerRects[0][2], GameData.bannerRects[0][3], rowX, rowY);
        drawNumber(graphics, rowX + GameData.bannerRects[0][2] + GameData.numberRects[8][2], rowY, i + 1);
        drawRegion(graphics, flagImage, GameData.bannerRects[1][0], GameData.bannerRects[1][1], GameData.bannerRects[1][2], GameData.bannerRects[1][3], rowX + GameData.bannerRects[0][2] + 30, rowY);
        drawScore(graphics, 260, rowY, GameData.scoreThresholds[i][1]);
        int y;
        int x;

        x = rowX;
        y = rowY;

        // one star per difficulty point of the level
        for (byte d = GameData.challengeLevels[i]; d > 0; d--) {
            drawImage(graphics, labelImage, x, y + GameData.bannerRects[0][3]);
            x += labelImage.getWidth() + 3;
        }

        if (clearFlags[i]) {
            drawRegion(graphics, flagImage, GameData.bannerRects[2][0], GameData.bannerRects[2][1], GameData.bannerRects[2][2], GameData.bannerRects[2][3], 285 - GameData.bannerRects[2][2], rowY + GameData.bannerRects[0][3] - 4);
        }
        
        if (i == challengeIndex) {
            // Blink cycle: phase 0 draws the red outer ring, phase 1 the yellow inner ring, and
            // phase 2 both.
            if (blinkPhase == 0) {
                graphics.setColor(0xFF0000);
                graphics.drawRoundRect(rowX - 2, rowY - 1, 200, 36, 20, 20);
            } else if (blinkPhase == 1) {
                graphics.setColor(0xFFFF00);
                graphics.drawRoundRect(rowX - 1, rowY, 198, 34, 18, 18);
            } else {
                graphics.setColor(0xFF0000);
                graphics.drawRoundRect(rowX - 2, rowY - 1, 200, 36, 20, 20);
                graphics.setColor(0xFFFF00);
                graphics.drawRoundRect(rowX - 1, rowY, 198, 34, 18, 18);
            }
        }

        rowY += rowHeight;
    }
    if(challengeIndex != -1) {
        graphics.setClip(30, 264, 300, 30);
        // Drawn at x = 300 - descScrollX, so the text enters from the right and scrolls left through
        // the clip strip.
        drawText(GameData.challengeDescriptions[challengeIndex], graphics, GameData.bgColorTwo, 300-descScrollX,
                265);
        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
    }
    drawBanner(graphics);
}

private void updateChallengeList() {
    if (leftSoftkey != GameData.confirmLabel) {
        leftSoftkey = GameData.confirmLabel;
    }
    if (rightSoftkey != GameData.backLabel) {
        rightSoftkey = GameData.backLabel;
    }
    if (((keyFlags & 0x80) == 128)
            || ((keyFlags & 0x10) == 16)) {
        // Confirm does nothing until a level is selected.
        if(challengeIndex != -1){
            enterScene(GameData.STATE_RACE);
        }
    } else if ((keyFlags & 0x100) == 256) {
        enterScene(introPlaying ? GameData.STATE_CAR_SELECT : GameData.STATE_MENU);
    } else if ((keyFlags & 4) == 4) {

        // Paging moves by 4, with the selection clamped to 0-29 and the window top to 0-26.
        challengeIndex-= 4;
        if (challengeIndex< 0) {
            challengeIndex= 0;
        }

        levelScroll -= 4;
        if (levelScroll < 0) {
            levelScroll = 0;
        }
        descScrollX = 0;
    } else if ((keyFlags & 1) == 1) {

        challengeIndex--;
        if (challengeIndex< levelScroll) {
            // The window moves up by 4 when the selection leaves its top, but never below 0. From
            // -1, the first move up selects level 0.
            levelScroll -= levelScroll - 4 < 0 ? levelScroll : 4;
        }
        if (challengeIndex< 0) {
            challengeIndex= 0;
        }

        descScrollX = 0;

    } else if ((keyFlags & 8) == 8) {

        challengeIndex+= 4;
        if (challengeIndex> 29) {
            challengeIndex= 29;
        }

        levelScroll += 4;
        if (levelScroll > 26) {
            levelScroll = 26;
        }

        descScrollX = 0;
    } else if ((keyFlags & 2) == 2) {

        challengeIndex++;
        if (challengeIndex> levelScroll + 3) {
            // The window moves down by 4 when the selection passes its bottom, but stops at 26.
            // For example, levelScroll 24 moves by 2.
            levelScroll += levelScroll + 4 >= 28 ? 26 - levelScroll : 4;
        }
        if (challengeIndex> 29) {
            challengeIndex= 29;
        }
        descScrollX = 0;
        if (levelScroll > 26) {
            levelScroll = 26;
        }
    }

    // scroll the description of the selected level
    if (!(challengeIndex== -1)) {
        descScrollX += 5;
        // Restarts once the text has fully left the strip, which is its width plus the 300 px
        // starting offset.
        if (descScrollX > font.stringWidth(GameData.challengeDescriptions[challengeIndex])
                + 300) {
            descScrollX = 0;
        }
    }
    updateBanner();
    blinkPhase++;
    blinkPhase %= 3;
    keyFlags = 0;
}


/**
 * Turns a pending touch into softkey bits. Both hit boxes use the size of bannerFrameRects[0] and sit
 * in the bottom corners. The left key wins, and a key with a null label is ignored.
 */
private void handlePointerPress() {
    int keyY = 359;
    int rightKeyX = 360;

    keyY -= GameData.bannerFrameRects[0][3];
    rightKeyX -= GameData.bannerFrameRects[0][2];
    // touchPending is kept when input is disabled, so the touch is handled once input is enabled
    // again.
    if (!touchEnabled || !touchPending) {
        return;
    }
    if (leftSoftkey != null
            && pointInRect(pointerPos[0], pointerPos[1], 0,
                    keyY, GameData.bannerFrameRects[0][2], GameData.bannerFrameRects[0][3])) {
        keyFlags |= 0x80;
    } else if (rightSoftkey != null
            && pointInRect(pointerPos[0], pointerPos[1], rightKeyX,
                    keyY, GameData.bannerFrameRects[0][2], GameData.bannerFrameRects[0][3])) {
        keyFlags |= 0x100;
    }
    
    touchPending = false;
}

private void drawSoftkeys() {
    if (leftSoftkey == null && rightSoftkey == null) {
        return;
    }
    int y = SCREEN_HEIGHT - 4;
    int x = SCREEN_WIDTH - 8;

    y -= GameData.bannerFrameRects[0][3];
    x -= GameData.bannerFrameRects[0][2];
    // Labels are matched by reference against the GameData strings.
    if (leftSoftkey == GameData.confirmLabel) {

        drawRegion(graphics, softkeyImage,
                GameData.bannerFrameRects[0][0], GameData.bannerFrameRects[0][1], GameData.bannerFrameRects[0][2],
                GameData.bannerFrameRects[0][3], 8, y);
    } else if (leftSoftkey == GameData.menuLabel) {

        drawRegion(graphics, softkeyImage,
                GameData.bannerFrameRects[2][0], GameData.bannerFrameRects[2][1], GameData.bannerFrameRects[2][2],
                GameData.bannerFrameRects[2][3], 0, y + 4);
    }
    if (rightSoftkey == GameData.backLabel) {

        drawRegion(graphics, softkeyImage,
                GameData.bannerFrameRects[1][0], GameData.bannerFrameRects[1][1], GameData.bannerFrameRects[1][2],
                GameData.bannerFrameRects[1][3],
                x, y);
        return;
    }
    if (rightSoftkey != GameData.skipLabel && rightSoftkey == GameData.pauseLabel) {

        drawRegion(graphics, softkeyImage,
                GameData.bannerFrameRects[3][0], GameData.bannerFrameRects[3][1], GameData.bannerFrameRects[3][2],
                GameData.bannerFrameRects[3][3],
                x + 8, y + 4);
    }
}

/**
 * Draws a vertical frame: the top piece, the content image, side tiles repeated down both edges
 * (the right side at +228), and the bottom piece.
 */
private void drawPanel(int posX, int posY, int height,
        Image contentImage, Image sideTile, Image bottomPiece, int flag) {
    int count;
    if (height == 0) {
        count = 0;
    } else {
        // Counts the side tiles needed, plus one. For example, height 300 with a 40 px top, a 20
        // px bottom and 50 px tiles gives 4 + 1 = 5.
        count = ((height - bottomPiece.getHeight() - frameParts[0]
                .getHeight()) / sideTile.getHeight()) + 1;
    }

    drawImage(graphics, frameParts[0], posX, posY);
    drawImage(graphics, contentImage, posX + GameData.panelRects[0][0], posY
            + GameData.panelRects[0][1]);
    for (int i = 0; i < count; i++) {
        // The last tile is aligned to sit just above the bottom piece, so any remainder is covered
        // by overlap rather than left as a gap.
        if (i == count - 1) {
            drawImage(graphics, sideTile, posX, posY + height
                    - bottomPiece.getHeight() - sideTile.getHeight());
            drawImage(graphics, sideTile, posX + 228,
                    posY + height - bottomPiece.getHeight()
                            - sideTile.getHeight());
        } else {
            drawImage(graphics, sideTile, posX, posY + frameParts[0]
                    .getHeight() + sideTile.getHeight() * i);
            drawImage(graphics, sideTile, posX + 228,
                    posY + frameParts[0].getHeight()
                            + sideTile.getHeight() * i);

        }
    }
    drawImage(graphics, bottomPiece, posX, posY + height
            - bottomPiece.getHeight());
}

private void drawCarSelect() {
    drawImage(graphics, backgroundImage, 0, 0);
    drawPanel((SCREEN_WIDTH - frameParts[0].getWidth()) >> 1,
            0, 
            SCREEN_HEIGHT - 60, 
            garageBannerImage, 
            frameParts[1], 
            frameParts[2], 
            0);
    drawImage(graphics, arrowImage3, 0, SCREEN_HEIGHT - arrowImage3.getHeight());
    drawImage(graphics, carImages[garageCar],
            (SCREEN_WIDTH - carImages[garageCar].getWidth()) >> 1,
            GameData.menuRects[0][1] - effectValues[2]);
    drawRegion(graphics, garageLabel, 
            GameData.trackRects[garageCar][0],
            GameData.trackRects[garageCar][1], 
            GameData.trackRects[garageCar][2],
            GameData.trackRects[garageCar][3], 
            (SCREEN_WIDTH - carImages[garageCar]
                    .getWidth()) >> 1,
                    (GameData.menuRects[0][1] + carImages[garageCar].getHeight() - 5 
                            - GameData.trackRects[garageCar][3] - effectValues[2]));

    // At -1 each dot shows its state: the source frame at x 0 is the selected car, 25 a car not
    // owned and 50 an owned one. Otherwise all dots use frame 25 and slide with the grid offsets.
    if (effectStep == -1) {
        for (int i = 0; i < 8; i++) {
            if (garageCar == i) {
                drawRegion(graphics, groundImage, 0, 0, 24, 24,
                        GameData.menuRects[i + 1][0],
                        GameData.menuRects[i + 1][1]);
            } else if (!carOwned[i]) {
                drawRegion(graphics, groundImage, 25, 0, 24, 24,
                        GameData.menuRects[i + 1][0],
                        GameData.menuRects[i + 1][1]);
            } else {
                drawRegion(graphics, groundImage, 50, 0, 24, 24,
                        GameData.menuRects[i + 1][0],
                        GameData.menuRects[i + 1][1]);
            }
        }
    } else {
        for (int i = 0; i < 8; i++) {
            if (i % 4 == 0) {
                drawRegion(graphics, groundImage, 25, 0, 24, 24,
                        GameData.menuRects[i + 1][0] - effectValues[0],
                        GameData.menuRects[i + 1][1]);
            } else if (i % 4 == 1) {
                drawRegion(graphics, groundImage, 25, 0, 24, 24,
                        GameData.menuRects[i + 1][0] - effectValues[1],
                        GameData.menuRects[i + 1][1]);
            } else if (i % 4 == 2) {
                drawRegion(graphics, groundImage, 25, 0, 24, 24,
                        GameData.menuRects[i + 1][0] + effectValues[1],
                        GameData.menuRects[i + 1][1]);
            } else {
                drawRegion(graphics, groundImage, 25, 0, 24, 24,
                        GameData.menuRects[i + 1][0] + effectValues[0],
                        GameData.menuRects[i + 1][1]);
            }
        }
    }

    for (int i = 0; i < 4; i++) {
        // Even stat rows slide in from the left and odd rows from the right. Labels use menuRects
        // 9-12 and bars use 13-16.
        if (i % 2 == 0) {
            drawRegion(graphics, statLabelImage,
                    GameData.digitRects[i][0], GameData.digitRects[i][1],
                    GameData.digitRects[i][2], GameData.digitRects[i][3],
                            GameData.menuRects[i + 9][0] - effectValues[3],
                            GameData.menuRects[i + 9][1]);

            drawRegion(graphics, barImage, 
                    GameData.hudRects[0][0], 
                    GameData.hudRects[0][1], 
                    GameData.hudRects[0][2],
                    GameData.hudRects[0][3], 
                    GameData.menuRects[i + 13][0] - effectValues[3],
                    GameData.menuRects[i + 13][1]);
        } else {
            drawRegion(graphics, statLabelImage,
                    GameData.digitRects[i][0], GameData.digitRects[i][1],
                    GameData.digitRects[i][2], GameData.digitRects[i][3],
                            GameData.menuRects[i + 9][0] + effectValues[3],
                            GameData.menuRects[i + 9][1]);
            drawRegion(graphics, barImage, GameData.hudRects[0][0],
                    GameData.hudRects[0][1], GameData.hudRects[0][2],
                    GameData.hudRects[0][3],
                    GameData.menuRects[i + 13][0] + effectValues[3],
                    GameData.menuRects[i + 13][1]);
        }
    }
    // fill each stat bar in proportion to its value out of 350
    for (int i = 0; i < 4; i++) {
        // Clip width is stat * bar width / 350. For example, 175 on a 100 px bar shows 50 px.
        graphics.setClip(GameData.menuRects[i + 13][0] + 8,
                GameData.menuRects[i + 13][1] + 2, shownStats[i]
                        * GameData.hudRects[1][2] / 350,
                GameData.hudRects[1][3]);
        drawRegion(graphics, barImage,
                GameData.hudRects[1][0], GameData.hudRects[1][1],
                GameData.hudRects[1][2], GameData.hudRects[1][3],
                GameData.menuRects[i + 13][0] + 8,
                GameData.menuRects[i + 13][1]);
    }
    graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);

    drawBanner(graphics);
}

    /**
     * Car-select update. Bits 128 or 16 confirm, 256 cancels, 1 and 2 switch rows, 4 and 8 step
     * left and right. keyFlags is cleared at the end, so each press acts once.
     */
    private void updateControls() {
        byte[] row = null;
        // The texts are compared by reference. Other screens null these, so returning here picks
        // them up again.
        if (leftSoftkey != GameData.confirmLabel) {
            this.leftSoftkey = GameData.confirmLabel;
        }
        if (this.rightSoftkey != GameData.backLabel) {
            this.rightSoftkey = GameData.backLabel;
        }
        if ((this.keyFlags & 128) == 128 || (this.keyFlags & 16) == 16) {
            if (this.gameMode == 0) {
                enterScene(GameData.STATE_FREE_RACE_SETUP);
            } else if (this.gameMode == 1) {
                // In mode 1 the chosen car index is kept in playerCar before leaving.
                this.playerCar = this.garageCar;
                enterScene(GameData.STATE_STORY_INTRO);
            } else {
                enterScene(GameData.STATE_CHALLENGE_LIST);
            }
        } else if ((this.keyFlags & 256) == 256) {
            enterScene(GameData.STATE_CHARACTER_SELECT);
        } else if ((this.keyFlags & 1) == 1) {
            byte previous = this.garageCar;
            // Runs once. Slots 0-3 and 4-7 form two rows of four, so up and down jump by 4, and
            // only onto an owned car.
            do {
                if (this.garageCar > 3) {
                    if (this.carOwned[this.garageCar - 4]) {
                        this.garageCar = (byte) (this.garageCar - 4);
                    }
                } else if (this.carOwned[this.garageCar + 4])
                    this.garageCar = (byte) (this.garageCar + 4);
            } while (false);
            // ownedCars must hold the new index for one of the first ownedCarCount entries, or row
            // stays null when the stats are rebuilt.
            if (previous != this.garageCar) {
                int m;
                for (m = 0; m < this.ownedCarCount; m++) {
                    if (this.ownedCars[m] == this.garageCar)
                        row = this.carUpgradeLevels[m];
                }
                for (m = 0; m < 4; m++) {
                    // The target stat is 5 times the owned row's value plus the car's base: row
                    // value 3 and base 40 give 55.
                    this.targetStats[m] = 5 * row[m] + GameData.carStats[this.garageCar][m];
                } 
                this.statStep = 0;
            } 
        } else if ((this.keyFlags & 4) == 4) {
            byte previous = this.garageCar;
            do {
                // With only one entry there is nothing to step to. Otherwise the wrap over 0-7
                // ends at the next owned slot and comes back to the current one at worst.
                if (this.ownedCarCount > 1) {
                    do {
                        this.garageCar = (byte) (this.garageCar - 1);
                        if (this.garageCar < 0)
                            this.garageCar = 7;
                    } while (!this.carOwned[this.garageCar]);
                }
            } while (false);
            if (previous != this.garageCar) {
                int m;
                for (m = 0; m < this.ownedCarCount; m++) {
                    if (this.ownedCars[m] == this.garageCar)
                        row = this.carUpgradeLevels[m];
                }
                for (m = 0; m < 4; m++) {
                    this.targetStats[m] = 5 * row[m] + GameData.carStats[this.garageCar][m];
                } 
                this.statStep = 0;
            } 
        } else if ((this.keyFlags & 8) == 8) {
            byte previous = this.garageCar;
            do {
                if (this.ownedCarCount > 1) {
                    do {
                        this.garageCar = (byte) (this.garageCar + 1);
                        if (this.garageCar > 7)
                            this.garageCar = 0;
                    } while (!this.carOwned[this.garageCar]);
                }
            } while (false);
            if (previous != this.garageCar) {
                int m;
                for (m = 0; m < this.ownedCarCount; m++) {
                    if (this.ownedCars[m] == this.garageCar)
                        row = this.carUpgradeLevels[m];
                }
                for (m = 0; m < 4; m++) {
                    this.targetStats[m] = 5 * row[m] + GameData.carStats[this.garageCar][m];
                } 
                this.statStep = 0;
            } 
        } else if ((this.keyFlags & 2) == 2) {
            byte previous = this.garageCar;
            do {
                if (this.garageCar > 3) {
                    if (this.carOwned[this.garageCar - 4]) {
                        this.garageCar = (byte) (this.garageCar - 4);
                    }
                } else if (this.carOwned[this.garageCar + 4])
                    this.garageCar = (byte) (this.garageCar + 4);
            } while (false);
            if (previous != this.garageCar) {
                int m;
                for (m = 0; m < this.ownedCarCount; m++) {
                    if (this.ownedCars[m] == this.garageCar)
                        row = this.carUpgradeLevels[m];
                }
                for (m = 0; m < 4; m++) {
                    this.targetStats[m] = 5 * row[m] + GameData.carStats[this.garageCar][m];
                } 
                this.statStep = 0;
            } 
        } 
        // statStep is shared by all four stats and counts up once per differing stat each frame.
        // A new selection resets it to restart the easing.
        for (int i = 0; i < 4; i++) {
            if (this.shownStats[i] != this.targetStats[i]) {
                this.statStep = (byte) (this.statStep + 1);
                this.shownStats[i] = approach(this.shownStats[i], this.targetStats[i], 20, this.statStep);
            } 
        } 
        updateBanner();
        this.animFrame2 = (byte) (this.animFrame2 + 1);
        // animFrame2 cycles 0, 1, 2.
        this.animFrame2 = (byte) (this.animFrame2 % 3);
        this.keyFlags = 0;
    }

    /**
     * Prompt screen. A touch on the bottom-left or bottom-right button sets the same bits as the
     * keys, so touch and keys share one path below.
     */
    private void handleTouch() {
        if (this.leftSoftkey != null)
            this.leftSoftkey = null;
        if (this.rightSoftkey != null)
            this.rightSoftkey = null;
        if (this.touchEnabled && this.touchPending) {
            if (pointInRect(this.pointerPos[0], this.pointerPos[1], 1, 358 - lineHeight, charWidth + 1, lineHeight + 1)) {
                this.keyFlags |= 0x80;
            } else if (pointInRect(this.pointerPos[0], this.pointerPos[1], 358 - charWidth, 358 - lineHeight, charWidth + 1, lineHeight + 1)) {
                this.keyFlags |= 0x100;
            } 
            this.touchPending = false;
        } 
        if ((this.keyFlags & 0x80) == 128) {
            // Confirm sets musicVolume to 3 and cancel sets it to 0, before both go to the same
            // scene.
            this.musicVolume = 3;
            enterScene(GameData.STATE_DEMO_RACE);
        } else if ((this.keyFlags & 0x100) == 256) {
            this.musicVolume = 0;
            enterScene(GameData.STATE_DEMO_RACE);
        } 
        this.blinkFrame = (byte) (this.blinkFrame + 1);
        // blinkFrame cycles 0 to 3.
        this.blinkFrame = (byte) (this.blinkFrame % 4);
        this.keyFlags = 0;
    }

    /**
     * One race step: timing, the time limit, car movement and AI, then ranking and track updates.
     */
    private void updateGame() {
        if (this.leftSoftkey != null)
            this.leftSoftkey = null;
        if (this.rightSoftkey != null)
            this.rightSoftkey = null;
        // The first frame only records the clock and uses a delta of 0, so time spent before the
        // race does not count toward the limit. Later frames advance the stored time by exactly
        // the delta that was added.
        if (this.lastFrameMillis == 0L) {
            this.lastFrameMillis = System.currentTimeMillis();
            do {
                this.frameDelta = 0;
                break;
            } while (false);
        } else {
            this.frameDelta = (int)(System.currentTimeMillis() - this.lastFrameMillis);
            this.lastFrameMillis += this.frameDelta;
        }
        this.elapsedMillis += this.frameDelta;
        // Any key press or the end of the time limit leaves the race
        if (this.keyFlags != 0 || this.elapsedMillis > 26000) {
            enterScene(GameData.STATE_TITLE);
            return;
        }
        this.keyFlags = 0;
        int[] offsets = new int[2];
        int i;
        for (i = 0; i < this.cars.length; i++) {
            this.cars[i].addBonusTick(this.frameDelta);
            this.cars[i].updateTurn(this.track.getDirectionAt(this.cars[i].trackPos));
            boolean forward = moveCar(offsets, i);
            this.cars[i].advance(absValue(offsets[1]), this.track.getTrackLength());
            if (!forward)
                offsets[0] = -offsets[0];
            // The lateral offset is divided by 7 for the player and by 10 for the others, so an
            // offset of 70 moves the player 10 and an opponent 7. It is negated first when moveCar
            // reports the car is not going forward.
            this.cars[i].move((i == 0) ? (offsets[0] / 7) : (offsets[0] / 10), RoadRenderer.getHalfMaxScale());
            this.cars[i].updateEffects(this.frameDelta);
            this.cars[i].accelerate(this.frameDelta);
            // Only car 0 counts the penalty down, clamped at 0. Car 0 is handled first in the
            // loop, so the timer ticks before this frame's collisions are tested. A collision arms
            // 1000 ms only while the timer is 0, so further contacts are ignored until it runs
            // out.
            if (i == 0) {
                if (this.penaltyTimer > 0)
                    this.penaltyTimer -= this.frameDelta;
                if (this.penaltyTimer < 0)
                    this.penaltyTimer = 0;
            } else if (this.penaltyTimer == 0 && this.cars[0].collidesWith(this.cars[i])) {
                this.penaltyTimer = 1000;
            } 
            updateCarSpeed(i);
        } 
        // Scripted opponent actions start at 5, 8, 12 and 15 seconds of race time. An actionQueue
        // slot whose first entry is -1 is empty, and that blocks the step.
        if (this.elapsedMillis > 5000 && this.cars[7].actionQueue[0][0] != -1) {
            updateCarAi(7);
            updateCarAi(5);
            updateCarAi(4);
            updateCarAi(3);
            updateCarAi(1);
            updateCarAi(0);
        } 
        if (this.elapsedMillis > 8000 && this.cars[2].actionQueue[0][0] != -1)
            updateCarAi(2);
        if (this.elapsedMillis > 12000 && this.cars[6].actionQueue[0][0] != -1)
            updateCarAi(6);
        if (this.elapsedMillis > 15000 && this.cars[7].actionQueue[1][0] != -1) {
            updateCarAi(7);
            updateCarAi(5);
            updateCarAi(4);
            updateCarAi(3);
            updateCarAi(6);
        } 
        // After 19 s a full bonus of 100 adds status 4 to the player and resets the combo.
        if (this.elapsedMillis > 19000 && this.cars[0].getBonus() == 100) {
            this.cars[0].addStatus((byte)4);
            this.cars[0].resetCombo();
        } 
        // Ranking runs after every car has moved this frame and before the track advances.
        rankEntries();
        this.track.updateTrack();
        this.track.updatePickups(this.frameDelta);
        this.track.updateEffects();
        // Toggled every update, so blinking text shows on every other frame.
        this.blinkOn = !this.blinkOn;
    }

    private void drawGame() {
        this.track.drawRoad(this.graphics, 180, 360, (this.dirtyFlags & 0x2) != 2);
        // The scene is skipped while dirtyFlags bit 2 is set, or bit 4 is set, except on screen
        // 21.
        if ((this.dirtyFlags & 0x2) != 2 && ((this.dirtyFlags & 0x4) != 4 || this.screenId == 21)) {
            // Rows go from 19 down to 0, so each later row paints over the earlier ones.
            for (int row = 19; row >= 0; row--) {
                int trackIdx = this.track.wrapIndex(row + this.track.trackPosition);
                drawItemShadows(trackIdx, row);
                for (int carIdx = 0; carIdx < this.cars.length; carIdx++) {
                    // Runs once per car for each of the 20 rows.
                    this.cars[carIdx].drawSlots();
                    if (this.cars[carIdx].trackPos == trackIdx) {
                        // The lane is scaled by this row's road width relative to maxScale, so the
                        // same lane sits closer to the centre on narrower rows.
                        int offsetX = this.track.getSegmentWidth(row) * this.cars[carIdx].getLane() / RoadRenderer.maxScale;
                        if (carIdx == 0) {
                            // The player stays at x 180. Opponents are shifted by minus the
                            // player's lane so the view follows the player.
                            this.cars[carIdx].draw(this.graphics, 180, 360 - this.track.roadPoints[row][1] - this.carShiftY - this.carBounce, 0, this.carBodyImages[this.cars[carIdx].kind], this.carWheelImages[this.cars[carIdx].role], this.buttonImage, this.charImage, this.buttonImages[0], this.buttonImages[1], this.pauseIconImage, this.dustImage, this.boxImage, this.carImage, null, this.pitImage);
                        } else {
                            this.cars[carIdx].draw(this.graphics, 180 + this.track.roadPoints[row][0] + offsetX - this.cars[0].getLane(), 360 - this.track.roadPoints[row][1], row, this.carBodyImages[this.cars[carIdx].kind], this.carWheelImages[this.cars[carIdx].role], this.buttonImage, null, null, null, null, null, null, null, this.backIconImage, null);
                        } 
                    } 
                    if (carIdx == this.targetCar) {
                        // The marker moves only when the target drifts more than 7 px on either
                        // axis, which holds it still against small jitter.
                        if (absValue(this.focusPoint[0] - this.cars[carIdx].screenX) > 7 || absValue(this.focusPoint[1] - this.cars[carIdx].screenY) > 7) {
                            this.focusPoint[0] = this.cars[carIdx].screenX;
                            this.focusPoint[1] = this.cars[carIdx].screenY;
                        } 
                        drawRegion(this.graphics, this.carImage, GameData.shadowRects[this.targetMarkFrame][0], GameData.shadowRects[this.targetMarkFrame][1], GameData.shadowRects[this.targetMarkFrame][2], GameData.shadowRects[this.targetMarkFrame][3], this.focusPoint[0] - GameData.shadowRects[this.targetMarkFrame][2] / 2, this.focusPoint[1] - GameData.shadowRects[this.targetMarkFrame][3] / 2);
                    } 
                } 
                this.track.drawMilestoneImages(this.graphics, 180, 360, trackIdx, row, this.arrowImages);
                this.track.drawEffects(this.graphics, 180, 360, this.cars[0].getLap(), trackIdx, row, this.exitImage);
                this.track.drawPickups(this.graphics, 180, 360, trackIdx, row, this.helpImage);
            } 
            this.track.drawFinishGate(this.graphics, 180, 360);
            drawRegion(this.graphics, this.backImage, GameData.roadRects[0][0], GameData.roadRects[0][1], GameData.roadRects[0][2], GameData.roadRects[0][3], 10, 10);
            int cursorX = 10 + GameData.roadRects[0][2];
            byte lapGlyph = this.cars[0].getLap();
            // The lap is clamped to 1..raceLaps. Digit n is roadRects[n + 3], the same offset
            // used for raceLaps and place.
            if (this.cars[0].getLap() == 0)
                lapGlyph = 1;
            if (this.cars[0].getLap() > RoadRenderer.raceLaps)
                lapGlyph = RoadRenderer.raceLaps;
            drawRegion(this.graphics, this.backImage, GameData.roadRects[lapGlyph + 3][0], GameData.roadRects[lapGlyph + 3][1], GameData.roadRects[lapGlyph + 3][2], GameData.roadRects[lapGlyph + 3][3], cursorX, 10);
            cursorX += GameData.roadRects[lapGlyph + 3][2];
            drawRegion(this.graphics, this.backImage, GameData.roadRects[3][0], GameData.roadRects[3][1], GameData.roadRects[3][2], GameData.roadRects[3][3], cursorX, 10);
            cursorX += GameData.roadRects[3][2];
            drawRegion(this.graphics, this.backImage, GameData.roadRects[RoadRenderer.raceLaps + 3][0], GameData.roadRects[RoadRenderer.raceLaps + 3][1], GameData.roadRects[RoadRenderer.raceLaps + 3][2], GameData.roadRects[RoadRenderer.raceLaps + 3][3], cursorX, 10);
            cursorX += GameData.roadRects[RoadRenderer.raceLaps + 3][2];
            drawRegion(this.graphics, this.backImage, GameData.roadRects[1][0], GameData.roadRects[1][1], GameData.roadRects[1][2], GameData.roadRects[1][3], cursorX, 10);
            this.track.drawMinimap(this.graphics, 10, 35);
            for (int k = 1; k < this.cars.length; k++)
                this.track.drawMinimapMarker(this.graphics, 10, 35, this.cars[k].trackPos, false);
            this.track.drawMinimapMarker(this.graphics, 10, 35, this.cars[0].trackPos, true);
            int rightX = 360 - this.scoreImage.getWidth() - 5;
            drawImage(this.graphics, this.scoreImage, rightX, 0);
            drawImage(this.graphics, this.boardImage, rightX + GameData.badgeRects[3][0], 0 + GameData.badgeRects[3][1]);
            drawRegion(this.graphics, this.backImage, GameData.roadRects[0][0], GameData.roadRects[0][1], GameData.roadRects[0][2], GameData.roadRects[0][3], rightX + 10, 15);
            drawRegion(this.graphics, this.backImage, GameData.roadRects[this.cars[0].place + 3][0], GameData.roadRects[this.cars[0].place + 3][1], GameData.roadRects[this.cars[0].place + 3][2], GameData.roadRects[this.cars[0].place + 3][3], rightX + 10 + GameData.roadRects[0][2], 15);
            drawRegion(this.graphics, this.backImage, GameData.roadRects[2][0], GameData.roadRects[2][1], GameData.roadRects[2][2], GameData.roadRects[2][3], rightX + 10 + GameData.roadRects[0][2] + GameData.roadRects[this.cars[0].place + 3][2], 15);
            drawTime(this.graphics, rightX + 10, 30, this.cars[0].getRaceTime());
            int textY = 0 + this.scoreImage.getHeight() + 5;
            drawText(String.valueOf(GameData.totalLabel) + this.score, this.graphics, 16711680, 360 - this.font.stringWidth(String.valueOf(GameData.totalLabel) + this.score), textY);
            int bottomY = 360 - this.bridgeImage.getHeight();
            drawImage(this.graphics, this.bridgeImage, 0, bottomY);
            this.graphics.setColor(16711680);
            // The needle sweeps 160 units at top speed, or 210 in frenzy or boost: speed 50 of 100
            // gives 80 or 105. sin and cos are scaled so >> 16 yields pixels over the badgeRects[6]
            // length.
            int angle = (this.cars[0].isFrenzy() || this.cars[0].boostTimer > 0) ? (this.cars[0].speed * 210 / this.cars[0].getMaxSpeed()) : (this.cars[0].speed * 160 / this.cars[0].getMaxSpeed());
            int sin = RoadRenderer.sin(angle);
            int cos = RoadRenderer.cos(angle);
            int needleDx = (GameData.badgeRects[6][2] - GameData.badgeRects[6][0]) * cos >> 16;
            int needleDy = (GameData.badgeRects[6][2] - GameData.badgeRects[6][0]) * sin >> 16;
            this.graphics.drawLine(0 + GameData.badgeRects[6][0], bottomY + GameData.badgeRects[6][1], needleDx + GameData.badgeRects[6][0], needleDy + bottomY + GameData.badgeRects[6][1]);
            drawNumber(this.graphics, 20 + GameData.badgeRects[2][0], bottomY + GameData.badgeRects[2][1], this.cars[0].speed);
            // The bar is clipped to a width proportional to the bonus out of 100: width 46 at
            // bonus 50 shows 23 px. The clip is reset to the full 360x360 afterwards so later
            // drawing is not cut.
            int fillWidth = this.fuelBarImage.getWidth() * this.cars[0].getBonus() / 100;
            this.graphics.setClip(0 + GameData.badgeRects[1][0], bottomY + GameData.badgeRects[1][1], fillWidth, 12);
            // gaugeFrame picks a row 13 px apart in the strip, each 12 px tall.
            drawRegion(this.graphics, this.fuelBarImage, 0, this.gaugeFrame * 13, 46, 12, 0 + GameData.badgeRects[1][0], bottomY + GameData.badgeRects[1][1]);
            this.graphics.setClip(0, 0, 360, 360);
            int barrierX = 360 - this.barrierImage.getWidth();
            int barrierY = 360 - this.barrierImage.getHeight();
            drawImage(this.graphics, this.barrierImage, barrierX, barrierY);
            // actionQueue[n][0] picks one of the 6 number images and [n][1] picks a 7 px column of
            // blockImage.
            if (this.cars[0].actionQueue[1][0] != -1) {
                drawImage(this.graphics, this.numberImages[this.cars[0].actionQueue[1][0]], barrierX + GameData.badgeRects[4][0], barrierY + GameData.badgeRects[4][1]);
                drawRegion(this.graphics, this.blockImage, this.cars[0].actionQueue[1][1] * 7, 0, 7, 10, barrierX + GameData.badgeRects[4][0] + 18, barrierY + GameData.badgeRects[4][1] + 18);
            } 
            if (this.cars[0].actionQueue[0][0] != -1) {
                drawImage(this.graphics, this.numberImages[this.cars[0].actionQueue[0][0]], barrierX + GameData.badgeRects[5][0], barrierY + GameData.badgeRects[5][1]);
                drawRegion(this.graphics, this.blockImage, this.cars[0].actionQueue[0][1] * 7, 0, 7, 10, barrierX + GameData.badgeRects[5][0] + 15, barrierY + GameData.badgeRects[5][1] + 15);
            } 
            // turnAlertBlink 0 or 1 picks the top or bottom half of alertImage, and 2 hides it. turnAlertSide
            // 2 draws the flipped form. (360 - w) >> 1 centres it: width 100 gives 130.
            if (this.turnAlertTimer != 0 && this.turnAlertBlink != 2 && this.turnAlertSide == 1) {
                drawRegion(this.graphics, this.alertImage, 0, this.turnAlertBlink * (this.alertImage.getHeight() >> 1), this.alertImage.getWidth(), this.alertImage.getHeight() >> 1, 360 - this.alertImage.getWidth() >> 1, 360 - this.alertImage.getHeight() >> 1);
            } else if (this.turnAlertTimer != 0 && this.turnAlertBlink != 2 && this.turnAlertSide == 2) {
                drawRegion(this.graphics, this.alertImage, 0, this.turnAlertBlink * (this.alertImage.getHeight() >> 1), this.alertImage.getWidth(), this.alertImage.getHeight() >> 1, 360 - this.alertImage.getWidth() >> 1, 360 - this.alertImage.getHeight() >> 1, 2);
            } 
            // hintCodes is read as three pairs: entry i is a position and entry i+3 is the
            // arrowImages2 index drawn there. -1 marks an empty pair. Values above 61 draw at x 0,
            // and only on even values, so the arrow blinks. Values of 61 or less slide in from the
            // left: code 41 draws at x -20.
            for (int i = 0; i < this.hintCodes.length / 2; i++) {
                if (this.hintCodes[i] != -1)
                    if (this.hintCodes[i] > 61 && this.hintCodes[i] % 2 == 0) {
                        drawImage(this.graphics, this.arrowImages2[this.hintCodes[i + 3]], 0, 200);
                    } else if (this.hintCodes[i] <= 61) {
                        drawImage(this.graphics, this.arrowImages2[this.hintCodes[i + 3]], this.hintCodes[i] - 61, 200);
                    }  
            } 
            if (this.cars[0].getBonus() == 100 && this.blinkOn)
                drawOutlinedText(GameData.keyMenuOptions[1], 360 - this.font.stringWidth(GameData.keyMenuOptions[1]) >> 1, 340 - lineHeight);
            // shownLap is 1-based into tileRects. Rects 4 and 5 flank the centred badge with a
            // 5 px gap on each side.
            if (this.shownLap != -1) {
                drawRegion(this.graphics, this.badgeImage, GameData.tileRects[4][0], GameData.tileRects[4][1], GameData.tileRects[4][2], GameData.tileRects[4][3], 180 - GameData.tileRects[4][2] - 5 - (GameData.tileRects[this.shownLap - 1][2] >> 1), 360 - GameData.tileRects[4][3] >> 1);
                drawRegion(this.graphics, this.badgeImage, GameData.tileRects[this.shownLap - 1][0], GameData.tileRects[this.shownLap - 1][1], GameData.tileRects[this.shownLap - 1][2], GameData.tileRects[this.shownLap - 1][3], 360 - GameData.tileRects[this.shownLap - 1][2] >> 1, 360 - GameData.tileRects[this.shownLap - 1][3] >> 1);
                drawRegion(this.graphics, this.badgeImage, GameData.tileRects[5][0], GameData.tileRects[5][1], GameData.tileRects[5][2], GameData.tileRects[5][3], 185 + (GameData.tileRects[this.shownLap - 1][2] >> 1), 360 - GameData.tileRects[5][3] >> 1);
            } 
            if (this.cars[0].isBoosting()) {
                this.graphics.setColor(16777215);
                int i;
                // Speed lines are drawn 50 px above the car's screen point, and trail lines at it.
                for (i = 0; i < shuffleSlots(); i++)
                    this.graphics.drawLine(this.cars[0].screenX + GameData.offsetTable[this.controlKeys[i]][0], this.cars[0].screenY + GameData.offsetTable[this.controlKeys[i]][1] - 50, this.cars[0].screenX + GameData.offsetTable[this.controlKeys[i]][2], this.cars[0].screenY + GameData.offsetTable[this.controlKeys[i]][3] - 50);
                this.graphics.setColor(10526880);
                for (i = 0; i < shuffleLanes(); i++)
                    this.graphics.drawLine(this.cars[0].screenX + GameData.lightRects[this.lineEnds[i]][0], this.cars[0].screenY + GameData.lightRects[this.lineEnds[i]][1], this.cars[0].screenX + GameData.lightRects[this.lineEnds[i]][2], this.cars[0].screenY + GameData.lightRects[this.lineEnds[i]][3]);
            } 
            if (this.blinkOn)
                drawOutlinedText(GameData.skipKeyLabel, 360 - this.font.stringWidth(GameData.skipKeyLabel) >> 1, 180);
            return;
        } 
    }

    /**
     * Both title screens differ only in the right soft key text. Anchor 20 is TOP | LEFT.
     */
    private void drawLinkScreen() {
        this.graphics.setColor(0);
        this.graphics.fillRect(0, 0, 360, 360);
        drawImage(this.graphics, this.hudImage, 360 - this.hudImage.getWidth() >> 1, 360 - this.hudImage.getHeight() >> 1);
        this.graphics.setColor(16777215);
        this.graphics.drawString(GameData.confirmLabel, 5, 360 - lineHeight - 5, 20);
        this.graphics.drawString(GameData.backLabel, 360 - this.font.stringWidth(GameData.backLabel) - 5, 360 - lineHeight - 5, 20);
    }

    private void drawExitScreen() {
        this.graphics.setColor(0);
        this.graphics.fillRect(0, 0, 360, 360);
        drawImage(this.graphics, this.hudImage, 360 - this.hudImage.getWidth() >> 1, 360 - this.hudImage.getHeight() >> 1);
        this.graphics.setColor(16777215);
        this.graphics.drawString(GameData.confirmLabel, 5, 360 - lineHeight - 5, 20);
        this.graphics.drawString(GameData.quitLabel, 360 - this.font.stringWidth(GameData.quitLabel) - 5, 360 - lineHeight - 5, 20);
    }

    /**
     * Confirm opens the platform request. A ConnectionNotFoundException is only printed and the
     * screen stays. Cancel sets gameState to STATE_MENU.
     */
    private void handleAction() {
        if (this.leftSoftkey != null)
            this.leftSoftkey = null;
        if (this.rightSoftkey != null)
            this.rightSoftkey = null;
        handlePointerPress();
        if ((this.keyFlags & 0x80) == 128) {
            try {
                this.midlet.platformRequest("http://portal.example/gamecms/go/jpgd?cpId=YOUR_CP_ID&contentID=YOUR_CONTENT_ID");
            } catch (ConnectionNotFoundException ex) {
                ex.printStackTrace();
            } 
        } else if ((this.keyFlags & 0x100) == 256) {
            this.gameState = GameData.STATE_MENU;
        } 
        this.keyFlags = 0;
    }

    private void handleActionAndExit() {
        if (this.leftSoftkey != null)
            this.leftSoftkey = null;
        if (this.rightSoftkey != null)
            this.rightSoftkey = null;
        handlePointerPress();
        if ((this.keyFlags & 0x80) == 128) {
            try {
                this.midlet.platformRequest("http://portal.example/gamecms/go/jpgd?cpId=YOUR_CP_ID&contentID=YOUR_CONTENT_ID");
            } catch (ConnectionNotFoundException ex) {
                ex.printStackTrace();
            } 
            // The request outcome does not matter: the MIDlet exits after it either way.
            this.midlet.exit();
        } else if ((this.keyFlags & 0x100) == 256) {
            this.midlet.exit();
        } 
        this.keyFlags = 0;
    }
    
    /**
     * Switches to a scene by releasing every scene-specific image, requesting collection, and
     * loading only the images the new scene uses, with update() calls interleaved between loads.
     * nextState is -1 from the start until the last line, so the scene being built never reads as
     * current while it is half loaded. Field values not reset in a branch carry over from the
     * previous scene.
     */
    private void enterScene(int scene) {
        stopMusic();
        turnAlertTimer = 0;
        turnAlertSide = 0;

        if (leftSoftkey != null) leftSoftkey = null;
        if (rightSoftkey != null) rightSoftkey = null;

        nextState = -1;
        loadProgress = 0;
        System.gc();
        clearAssets();

        // The softkey images are loaded on the first call only and are never in the release list
        // below, so they persist across every scene.
        if (loadingImages[0] == null) {
            loadingImages[0] = loadImage(BaseCanvas.IMG_LOADING_STRIP);
            loadingImages[1] = loadImage(BaseCanvas.IMG_SOFTKEY_RIGHT);
        }

        gameState = GameData.STATE_LOADING;
        update();
        animFlags = 0;
        dirtyFlags = 0;
        animFlags = 0;
        // The race and demo scenes reset musicTrack to 2, and the main menu and title reset it to 0.
        // Every other scene keeps 1.
        musicTrack = 1;
        // Dropping cars and track before the collection requests lets their objects be reclaimed
        // together with the images.
        cars = null;
        track = null;

        // release the images of the previous scene
        System.gc();
        unloadImage(bridgeImage); bridgeImage = null;
        unloadImage(glyphs); glyphs = null;
        unloadImage(fuelBarImage); fuelBarImage = null;
        unloadImage(barrierImage); barrierImage = null;
        unloadImage(scoreImage); scoreImage = null;
        unloadImage(exitImage); exitImage = null;
        unloadImage(frameImages[0]); frameImages[0] = null;
        unloadImage(frameImages[1]); frameImages[1] = null;
        unloadImage(buildImage); buildImage = null;
        unloadImage(rideImage); rideImage = null;
        unloadImage(ambulanceImage); ambulanceImage = null;
        unloadImage(fireTruckImage); fireTruckImage = null;
        unloadImage(titleImage); titleImage = null;
        hudImage = null;
        backgroundImage = null;
        unloadImage(flagImage); flagImage = null;
        unloadImage(labelImage); labelImage = null;
        unloadImage(footerImage); footerImage = null;
        unloadImage(groundImage); groundImage = null;
        unloadImage(coinImage); coinImage = null;
        unloadImage(barImage); barImage = null;
        unloadImage(cursorImage); cursorImage = null;
        unloadImage(statLabelImage); statLabelImage = null;
        unloadImage(garageBannerImage); garageBannerImage = null;
        unloadImage(garageLabel); garageLabel = null;
        unloadImage(labelImages[0]); labelImages[0] = null;
        unloadImage(labelImages[1]); labelImages[1] = null;
        unloadImage(menuRowImages[0]); menuRowImages[0] = null;
        unloadImage(menuRowImages[1]); menuRowImages[1] = null;
        unloadImage(statMaxImage); statMaxImage = null;
        unloadImage(doorImage); doorImage = null;

        for (int i = 0; i < arrowImages.length; i++) {
            unloadImage(arrowImages[i]);
            arrowImages[i] = null;
        }

        unloadImage(rankTileImage); rankTileImage = null;

        for (int i = 0; i < frameParts.length; i++) {
            unloadImage(frameParts[i]);
            frameParts[i] = null;
        }

        for (int i = 0; i < arrowImages2.length; i++) {
            unloadImage(arrowImages2[i]);
            arrowImages2[i] = null;
        }

        unloadImage(arrowImage3); arrowImage3 = null;
        unloadImage(menuScrollArrow); menuScrollArrow = null;
        unloadImage(alertImage); alertImage = null;
        unloadImage(crashImage); crashImage = null;
        unloadImage(badgeImage); badgeImage = null;
        unloadImage(aboutImage); aboutImage = null;
        unloadImage(fadeImage); fadeImage = null;
        unloadImage(bombImage); bombImage = null;
        unloadImage(backImage); backImage = null;
        unloadImage(borderImage); borderImage = null;
        unloadImage(charImage); charImage = null;
        unloadImage(buttonImages[0]); buttonImages[0] = null;
        unloadImage(buttonImages[1]); buttonImages[1] = null;
        unloadImage(pauseIconImage); pauseIconImage = null;
        unloadImage(dustImage); dustImage = null;
        unloadImage(pitImage); pitImage = null;
        unloadImage(backIconImage); backIconImage = null;
        unloadImage(boxImage); boxImage = null;
        // Collection is requested between batches of releases, so freed images can be reclaimed
        // before the next scene starts loading.
        System.gc();

        for (int i = 0; i < portraitImages.length; i++) {
            unloadImage(portraitImages[i]);
            portraitImages[i] = null;
        }

        for (int i = 0; i < characterImages.length; i++) {
            unloadImage(characterImages[i]);
            characterImages[i] = null;
        }

        System.gc();
        unloadImage(bottomImage); bottomImage = null;

        // carImages is reallocated per scene with a different length (carOrder.length,
        // ownedCarCount or 8). It is nulled here, so it can be null on entry.
        if (carImages != null) {
            for (int i = 0; i < carImages.length; i++) {
                unloadImage(carImages[i]);
                carImages[i] = null;
            }
            carImages = null;
        }

        System.gc();
        unloadImage(boardImage); boardImage = null;
        System.gc();
        unloadImage(fieldImage); fieldImage = null;
        unloadImage(creditsImage); creditsImage = null;
        System.gc();

        for (int i = 0; i < arrowButtonImages.length; i++) {
            unloadImage(arrowButtonImages[i]);
            arrowButtonImages[i] = null;
        }

        unloadImage(overlayImage); overlayImage = null;
        unloadImage(screenImage); screenImage = null;
        unloadImage(trackNameImage);
        System.gc();
        trackNameImage = null;

        for (int i = 0; i < trackPreviewImages.length; i++) {
            unloadImage(trackPreviewImages[i]);
            trackPreviewImages[i] = null;
        }

        unloadImage(bgOverlayImage); bgOverlayImage = null;
        unloadImage(arrowImage); arrowImage = null;
        unloadImage(arrowSmall); arrowSmall = null;
        unloadImage(dotImage); dotImage = null;
        unloadImage(helpImage); helpImage = null;

        for (int i = 0; i < numberImages.length; i++) {
            unloadImage(numberImages[i]);
            numberImages[i] = null;
        }

        unloadImage(blockImage); blockImage = null;
        unloadImage(carImage); carImage = null;

        for (int i = 0; i < carBodyImages.length; i++) {
            unloadImage(carBodyImages[i]);
            carBodyImages[i] = null;
        }

        for (int i = 0; i < carWheelImages.length; i++) {
            unloadImage(carWheelImages[i]);
            carWheelImages[i] = null;
        }

        unloadImage(buttonImage); buttonImage = null;
        unloadImage(bestRowMarker); bestRowMarker = null;
        unloadImage(cloudImage); cloudImage = null;
        unloadImage(bannerImage); bannerImage = null;
        System.gc();
        update();

        if (scene == GameData.STATE_MENU) {
            rankingPage = 0;
            update();
            backgroundImage = loadImage("/menuback0.png");
            update();
            introPlaying = false;
            menuRowImages[0] = loadImage(BaseCanvas.IMG_MENU_ROW);
            update();
            menuRowImages[1] = loadImage(BaseCanvas.IMG_MENU_ROW_SELECTED);
            update();
            labelImages[0] = loadImage(BaseCanvas.IMG_LABEL_LEFT);
            update();
            labelImages[1] = loadImage(BaseCanvas.IMG_LABEL_RIGHT);
            update();
            menuScrollArrow = loadImage(BaseCanvas.IMG_MENU_SCROLL_ARROW);
            update();
            trackNameImage = loadImage(BaseCanvas.IMG_TRACK_NAMES);
            update();
            hudImage = loadImage("/last.png");

            for (int i = 0; i < numberImages.length; i++) {
                numberImages[i] = loadImage(BaseCanvas.IMG_NUMBER_BASE + i);
            }

            update();
            crashImage = loadImage(BaseCanvas.IMG_CRASH);
            update();
            glyphs = loadImage(BaseCanvas.IMG_GLYPHS);
            update();
            menuCodes = new byte[11];

            // Best times are read only on the first entry to the main menu, while bestTimes is
            // still null. A time of -1 with an empty name marks an unused slot.
            if (bestTimes == null) {
                bestTimes = new int[6][5];
                bestNames = new String[6][5];

                for (int i = 0; i < bestTimes.length; i++) {
                    for (int j = 0; j < bestTimes[i].length; j++) {
                        bestTimes[i][j] = -1;
                        bestNames[i][j] = "";
                    }
                }

                // read the saved best times and names
                try {
                    // With the create flag set, the first run gets an empty store and the defaults
                    // above stay.
                    saveStore = RecordStore.openRecordStore(GameData.rankingStoreName, true);

                    if (saveStore.getNumRecords() > 0) {
                        // Record 1 holds 6 rows of 5 entries, row by row, each an int time
                        // followed by a UTF name. If reading fails partway, the entries read so
                        // far are kept and the rest keep their defaults.
                        byte[] record = saveStore.getRecord(1);
                        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(record));

                        for (int i = 0; i < bestTimes.length; i++) {
                            for (int j = 0; j < bestTimes[i].length; j++) {
                                bestTimes[i][j] = stream.readInt();
                                bestNames[i][j] = stream.readUTF();
                            }
                        }
                    }
                } catch (Exception e) {
                } finally {
                    try {
                        saveStore.closeRecordStore();
                    } catch (Exception e) {
                    }
                }
            }

            // menuCodes maps each menu row to a banner text index. It has 11 slots, but only 10
            // rows are in use, and slot 10 stays 0.
            itemCount = 10;
            menuCodes[2] = 1;
            menuCodes[0] = 0;
            menuCodes[3] = 10;
            menuCodes[4] = 2;
            menuCodes[5] = 3;
            menuCodes[6] = 4;
            menuCodes[7] = 5;
            menuCodes[8] = 6;
            menuCodes[1] = 8;
            menuCodes[9] = 7;
            rowSlideX = new short[visibleRows];
            musicTrack = 0;
            // Each menu scene restarts the banner at x 360, y -26, with its own text index: 9
            // shop, 10 upgrades, 11 car select, 12 challenges and garage.
            bannerX = 360;
            bannerY = -26;
            bannerTimer = 30;
            textScrollY = 360;
            exitTimer = 0;
            // cursorRow is not reset here, so the banner shows the text for the row kept from
            // before, which must be below 11.
            setBannerIndex(menuCodes[cursorRow]);
            update();
        } else if (scene == GameData.STATE_CAR_SHOP) {
            backgroundImage = loadImage("/menuback0.png");
            frameParts[0] = loadImage(BaseCanvas.IMG_FRAME_PART_LEFT);
            update();
            frameParts[1] = loadImage(BaseCanvas.IMG_FRAME_PART_MIDDLE);
            update();
            frameParts[2] = loadImage(BaseCanvas.IMG_FRAME_PART_RIGHT);
            update();
            arrowImage3 = loadImage(BaseCanvas.IMG_MENU_ARROW);
            update();
            fadeImage = loadImage(BaseCanvas.IMG_FADE);
            update();
            bombImage = loadImage(BaseCanvas.IMG_BOMB);
            update();
            garageLabel = loadImage(BaseCanvas.IMG_GARAGE_LABEL);
            update();
            // buildUnlockList must run before the car images are sized, because carOrder sets
            // their count and ids. carOrder also needs at least one entry for the stats copy
            // below.
            buildUnlockList();
            carImages = new Image[carOrder.length];

            for (int i = 0; i < carImages.length; i++) {
                carImages[i] = loadImage(BaseCanvas.IMG_CAR_BASE + carOrder[i]);
                update();
            }

            barImage = loadImage(BaseCanvas.IMG_BAR);
            update();
            statLabelImage = loadImage(BaseCanvas.IMG_STAT_LABELS);
            update();
            crashImage = loadImage(BaseCanvas.IMG_CRASH);
            update();
            coinImage = loadImage(BaseCanvas.IMG_COIN);
            cursor = 0;

            for (int i = 0; i < shownStats.length; i++) {
                shownStats[i] = 0;
                // Each car has 4 stats. The bars start from the first listed car's base values.
                targetStats[i] = GameData.carStats[carOrder[0]][i];
            }

            statStep = 0;
            update();
            shopScroll = 0;
            bannerX = 360;
            bannerY = -26;
            bannerTimer = 0;
            bannerTextIndex = 9;
            update();
        } else if (scene == GameData.STATE_UPGRADE) {
            backgroundImage = loadImage("/menuback0.png");
            frameParts[0] = loadImage(BaseCanvas.IMG_FRAME_PART_LEFT);
            update();
            frameParts[1] = loadImage(BaseCanvas.IMG_FRAME_PART_MIDDLE);
            update();
            frameParts[2] = loadImage(BaseCanvas.IMG_FRAME_PART_RIGHT);
            update();
            arrowImage3 = loadImage(BaseCanvas.IMG_MENU_ARROW);
            update();
            borderImage = loadImage(BaseCanvas.IMG_BORDER);
            update();
            // Here ownedCarCount is the number of owned cars to show, so ownedCars must have at
            // least that many entries.
            carImages = new Image[ownedCarCount];

            for (int i = 0; i < carImages.length; i++) {
                carImages[i] = loadImage(BaseCanvas.IMG_CAR_BASE + ownedCars[i]);
                update();
            }

            barImage = loadImage(BaseCanvas.IMG_BAR);
            update();
            statLabelImage = loadImage(BaseCanvas.IMG_STAT_LABELS);
            update();
            garageLabel = loadImage(BaseCanvas.IMG_GARAGE_LABEL);
            update();
            crashImage = loadImage(BaseCanvas.IMG_CRASH);
            update();
            statMaxImage = loadImage(BaseCanvas.IMG_STAT_MAX);
            update();
            doorImage = loadImage(BaseCanvas.IMG_DOOR);
            bannerX = 360;
            bannerY = -26;
            bannerTimer = 0;
            bannerTextIndex = 10;
            carSlot = 0;
            activeSlot = 0;

            // count the leading upgrades that are already bought
            for (int i = 0; i < 4 && GameData.carUpgrades[carSlot][i] == carUpgradeLevels[carSlot][i]; i++) {
                activeSlot++;
            }
        } else if (scene == GameData.STATE_RACE) {
            trackItems = null;
            boardImage = null;
            lastFrameMillis = 0L;
            track = null;
            cursorRow = 0;
            firstVisibleRow = 0;
            musicTrack = 2;
            targetCar = -1;
            update();
            bridgeImage = loadImage(BaseCanvas.IMG_BRIDGE);
            update();
            glyphs = loadImage(BaseCanvas.IMG_GLYPHS);
            update();
            fuelBarImage = loadImage(BaseCanvas.IMG_FUEL_BAR);
            update();
            barrierImage = loadImage(BaseCanvas.IMG_BARRIER);
            update();
            scoreImage = loadImage(BaseCanvas.IMG_SCORE);
            frameImages[0] = loadImage(BaseCanvas.IMG_FRAME_LEFT);
            frameImages[1] = loadImage(BaseCanvas.IMG_FRAME_RIGHT);
            buildImage = loadImage(BaseCanvas.IMG_BUILD);
            rideImage = loadImage(BaseCanvas.IMG_RIDE);
            ambulanceImage = loadImage(BaseCanvas.IMG_AMBULANCE);
            fireTruckImage = loadImage(BaseCanvas.IMG_FIRE_TRUCK);
            exitImage = loadImage(BaseCanvas.IMG_EXIT);
            helpImage = loadImage(BaseCanvas.IMG_HELP);
            carImage = loadImage(BaseCanvas.IMG_CAR);

            // gameMode 1 builds the race from currentLevel, and 2 from the eventScripts row at
            // challengeIndex. Any other value uses trackChoice and opponentCount as left by the race
            // setup scene. The last case does not set raceLaps, so it keeps the lap count chosen in
            // race setup (1 to 3).
            if (gameMode == 1) {
                RoadRenderer.raceLaps = 3;
                // The track index is the level's track entry modulo 6. An entry of 8 gives field
                // and track 2.
                fieldImage = loadImage(BaseCanvas.IMG_FIELD_BASE + GameData.carLevelIndex[currentLevel] % 6);
                // buildStoryRace, buildChallengeRace and buildFreeRace must fill cars, since cars was nulled above
                // and the RoadRenderer constructor receives cars[0].
                buildStoryRace(currentLevel);
                loadRaceImage(GameData.carLevelIndex[currentLevel] % 6);
                track = new RoadRenderer((byte) (GameData.carLevelIndex[currentLevel] % 6), currentLevel, cars[0], fieldImage, creditsImage);
                track.loadTrack();
                track.initPickups(true);
                track.initEffects(true);
                update();
                update();
                update();
                update();
                update();
                charImage = loadImage(BaseCanvas.IMG_CHAR);
                boxImage = loadImage(BaseCanvas.IMG_BOX);
                update();
                pauseIconImage = loadImage(BaseCanvas.IMG_PAUSE_ICON);
                update();
                backIconImage = loadImage(BaseCanvas.IMG_BACK_ICON);
                selectedCharacter = 0;
                phase = 1;
            } else if (gameMode == 2) {
                RoadRenderer.raceLaps = 1;
                // eventScripts columns used here: 0 is the level passed to buildChallengeRace, and 2 is
                // the field and track index. A non-zero 3 overrides car 0's second style with 4
                // and 3. Column 7 must equal 1 to enable pickups, while a non-zero 8 enables
                // effects and a non-zero 9 computes milestones.
                fieldImage = loadImage(BaseCanvas.IMG_FIELD_BASE + GameData.eventScripts[challengeIndex][2]);
                buildChallengeRace(GameData.eventScripts[challengeIndex][0], garageCar, selectedCharacter);
                update();
                loadRaceImage(GameData.eventScripts[challengeIndex][2]);
                track = new RoadRenderer(GameData.eventScripts[challengeIndex][2], GameData.eventScripts[challengeIndex][2], cars[0], fieldImage, creditsImage);
                track.loadTrack();
                update();

                if (GameData.eventScripts[challengeIndex][3] != 0) {
                    cars[0].actionQueue[1][0] = 4;
                    cars[0].actionQueue[1][1] = 3;
                }

                update();

                if (GameData.eventScripts[challengeIndex][7] == 1) {
                    track.initPickups(true);
                } else {
                    track.initPickups(false);
                }

                update();
                update();

                if (GameData.eventScripts[challengeIndex][8] != 0) {
                    track.initEffects(true);
                } else {
                    track.initEffects(false);
                }

                if (GameData.eventScripts[challengeIndex][9] != 0) {
                    track.computeMilestones();
                }

                // Car colours are cleared only for challenge races.
                for (int i = 0; i < challengeCounts.length; i++) {
                    challengeCounts[i] = 0;
                }

                charImage = loadImage(BaseCanvas.IMG_CHAR);
                update();
                boxImage = loadImage(BaseCanvas.IMG_BOX);
                pauseIconImage = loadImage(BaseCanvas.IMG_PAUSE_ICON);
                update();
                backIconImage = loadImage(BaseCanvas.IMG_BACK_ICON);
                // The board image and the build call both read selectedCharacter before it is reset to
                // 0. Keep this order.
                boardImage = loadImage(BaseCanvas.IMG_PORTRAIT_BASE + selectedCharacter);
                selectedCharacter = 0;
                update();
                phase = 1;
            } else {
                fieldImage = loadImage(BaseCanvas.IMG_FIELD_BASE + trackChoice);
                buildFreeRace(opponentCount, garageCar, selectedCharacter);
                loadRaceImage(trackChoice);
                track = new RoadRenderer(trackChoice, trackChoice, cars[0], fieldImage, creditsImage);
                track.loadTrack();
                track.initPickups(true);
                track.initEffects(true);
                update();
                update();
                charImage = loadImage(BaseCanvas.IMG_CHAR);
                update();
                boxImage = loadImage(BaseCanvas.IMG_BOX);
                update();
                pauseIconImage = loadImage(BaseCanvas.IMG_PAUSE_ICON);
                update();
                backIconImage = loadImage(BaseCanvas.IMG_BACK_ICON);
                // As in the challenge branch, selectedCharacter is read for the board image before being
                // reset.
                boardImage = loadImage(BaseCanvas.IMG_PORTRAIT_BASE + selectedCharacter);
                selectedCharacter = 0;
                phase = 1;
            }

            // Race timing starts from zero on every race entry.
            startTime = 0L;
            lapShownMillis = 0L;
            shownLap = -1;

            for (int i = 0; i < arrowImages.length; i++) {
                arrowImages[i] = loadImage(BaseCanvas.IMG_ARROWS_BASE + i);
            }

            buttonImage = loadImage(BaseCanvas.IMG_BUTTON);
            dustImage = loadImage(BaseCanvas.IMG_DUST);
            pitImage = loadImage(BaseCanvas.IMG_PIT);
            blockImage = loadImage(BaseCanvas.IMG_BLOCK);
            buttonImages[0] = loadImage(BaseCanvas.IMG_BUTTON_LEFT);
            trackNameImage = loadImage(BaseCanvas.IMG_TRACK_NAMES);
            buttonImages[1] = loadImage(BaseCanvas.IMG_BUTTON_RIGHT);
            backImage = loadImage(BaseCanvas.IMG_BACK);
            badgeImage = loadImage(BaseCanvas.IMG_BADGE);
            update();
            bestRowMarker = loadImage(BaseCanvas.IMG_BEST_ROW_MARKER);
            crashImage = loadImage(BaseCanvas.IMG_CRASH);
            update();
            alertImage = loadImage(BaseCanvas.IMG_ALERT);
            rankTileImage = loadImage(BaseCanvas.IMG_RANK_TILES);

            for (int i = 0; i < arrowImages2.length; i++) {
                arrowImages2[i] = loadImage(BaseCanvas.IMG_ARROW_SET_BASE + i);
            }

            // A hint code of -1 marks an empty slot.
            for (int i = 0; i < hintCodes.length; i++) {
                hintCodes[i] = -1;
            }

            update();

            for (int i = 0; i < numberImages.length; i++) {
                numberImages[i] = loadImage(BaseCanvas.IMG_NUMBER_BASE + i);
            }

            update();

            // Upgrades are applied to every car, last to first, before layoutCars positions them.
            if (cars != null) {
                for (int i = cars.length - 1; i >= 0; i--) {
                    cars[i].applyUpgrades();
                }

                layoutCars();
            }

            update();
            // One high score slot per raceLaps: 3 for levels and free races, 1 for challenges.
            lapTimes = new int[RoadRenderer.raceLaps];
        } else if (scene == GameData.STATE_CHARACTER_SELECT) {
            backgroundImage = loadImage("/menuback0.png");
            update();
            update();
            bannerImage = loadImage(BaseCanvas.IMG_BANNER);
            update();
            cloudImage = loadImage(BaseCanvas.IMG_CLOUD);

            // The bound 8 matches the lengths of characterImages and portraitImages.
            for (int i = 0; i < 8; i++) {
                characterImages[i] = loadImage(BaseCanvas.IMG_CHARACTER_BASE + i);
                portraitImages[i] = loadImage(BaseCanvas.IMG_PORTRAIT_BASE + i);
                update();
            }

            update();
            bottomImage = loadImage(BaseCanvas.IMG_BOTTOM);
            update();
            frameParts[0] = loadImage(BaseCanvas.IMG_FRAME_PART_LEFT);
            update();
            frameParts[1] = loadImage(BaseCanvas.IMG_FRAME_PART_MIDDLE);
            update();
            frameParts[2] = loadImage(BaseCanvas.IMG_FRAME_PART_RIGHT);
            update();
            arrowImage3 = loadImage(BaseCanvas.IMG_MENU_ARROW);
            update();
            bannerX = 360;
            bannerY = -26;
            bannerTimer = 0;
            bannerTextIndex = 11;
            lastFrameMillis = 0L;
            skillTextY = 30;
            skillTextHeight = measureTextHeight(GameData.skillDescriptions[0], GameData.panelRects[2][2]);
            selectedCharacter = 0;
            blinkOn = false;
            update();
        } else if (scene == GameData.STATE_FREE_RACE_SETUP) {
            update();
            backgroundImage = loadImage("/menuback0.png");
            update();

            for (int i = 0; i < trackPreviewImages.length; i++) {
                trackPreviewImages[i] = loadImage(BaseCanvas.IMG_TRACK_PREVIEW_BASE + i);
            }

            update();
            trackNameImage = loadImage(BaseCanvas.IMG_TRACK_NAMES);
            update();
            bgOverlayImage = loadImage(BaseCanvas.IMG_BG_OVERLAY);
            update();
            dotImage = loadImage(BaseCanvas.IMG_DOT);
            update();
            arrowImage = loadImage(BaseCanvas.IMG_ARROW);
            update();
            arrowSmall = loadImage(BaseCanvas.IMG_ARROW_SMALL);
            update();
            setupRow = 0;
            glyphs = loadImage(BaseCanvas.IMG_GLYPHS);
            cursorImage = loadImage(BaseCanvas.IMG_CURSOR);
            frameParts[0] = loadImage(BaseCanvas.IMG_FRAME_PART_LEFT);
            update();
            frameParts[1] = loadImage(BaseCanvas.IMG_FRAME_PART_MIDDLE);
            update();
            frameParts[2] = loadImage(BaseCanvas.IMG_FRAME_PART_RIGHT);
            update();
            arrowImage3 = loadImage(BaseCanvas.IMG_MENU_ARROW);
            // These values feed the race scene's default branch. trackChoice picks the field and
            // track, opponentCount is the number of opponents for buildFreeRace and raceLaps the laps.
            RoadRenderer.raceLaps = 3;
            trackChoice = 0;
            opponentCount = 5;
            blinkOn = false;
        } else if (scene == GameData.STATE_STORY_INTRO) {
            cars = null;
            track = null;
            System.gc();
            update();
            introPlaying = true;
            arrowButtonImages[0] = loadImage(BaseCanvas.IMG_ARROW_BUTTON_LEFT);
            arrowButtonImages[1] = loadImage(BaseCanvas.IMG_ARROW_BUTTON_RIGHT);
            update();
            overlayImage = loadImage(BaseCanvas.IMG_OVERLAY);
            update();
            update();

            // scroll the map so that the previous level stays in view
            if (GameData.mapPoints[currentLevel][0] < 360) {
                mapScrollX = 0;
            } else {
                mapScrollX = (short) (-GameData.mapPoints[currentLevel - 1][0] - 20);
            }

            // The scroll offset is kept within -360..0 whichever branch produced it.
            if (mapScrollX > 0) {
                mapScrollX = 0;
            } else if (mapScrollX < -360) {
                mapScrollX = -360;
            }
        } else if (scene == GameData.STATE_CHALLENGE_LIST) {
            backgroundImage = loadImage("/menuback0.png");
            update();
            aboutImage = loadImage(BaseCanvas.IMG_ABOUT);
            update();
            frameParts[0] = loadImage(BaseCanvas.IMG_FRAME_PART_LEFT);
            update();
            frameParts[1] = loadImage(BaseCanvas.IMG_FRAME_PART_MIDDLE);
            update();
            frameParts[2] = loadImage(BaseCanvas.IMG_FRAME_PART_RIGHT);
            update();
            arrowImage3 = loadImage(BaseCanvas.IMG_MENU_ARROW);
            update();
            flagImage = loadImage(BaseCanvas.IMG_FLAG);
            labelImage = loadImage(BaseCanvas.IMG_LABEL);
            descScrollX = 0;
            update();
            glyphs = loadImage(BaseCanvas.IMG_GLYPHS);
            update();
            crashImage = loadImage(BaseCanvas.IMG_CRASH);
            update();
            bannerX = 360;
            bannerY = -26;
            bannerTimer = 0;
            bannerTextIndex = 12;
            challengeIndex = 0;
            levelScroll = 0;

            // start at the first challenge that is not cleared yet
            for (int i = 0; i < 30; i++) {
                if (!clearFlags[i]) {
                    challengeIndex = levelScroll = (byte) i;

                    if (levelScroll > 26) {
                        levelScroll = 26;
                    }

                    break;
                }
            }

            update();
        } else if (scene == GameData.STATE_TITLE) {
            cars = null;
            track = null;
            System.gc();
            update();
            musicTrack = 0;
            String allText = "";
            dialogBorderImage = loadImage(BaseCanvas.IMG_DIALOG_BORDER);
            update();
            pointerArrowImage = loadImage(BaseCanvas.IMG_POINTER_ARROWS);
            update();

            // The item texts are joined without a separator before splitting into lines.
            for (int i = 0; i < GameData.itemTexts.length; i++) {
                allText = allText + GameData.itemTexts[i];
            }

            // Page 2 always ends up holding the joined item texts. controlGuideTexts may have at
            // most 3 entries, and a third would be overwritten.
            pageLines = new String[3][];

            for (int i = 0; i < GameData.controlGuideTexts.length; i++) {
                pageLines[i] = splitLines(GameData.controlGuideTexts[i]);
            }

            update();
            pageLines[2] = splitLines(allText);
            softkeyImage = loadImage(BaseCanvas.IMG_SOFTKEYS);
            // Both flag arrays are sized from the game data before loadState fills them, so their
            // lengths follow carStats and challengeDescriptions.
            carOwned = new boolean[GameData.carStats.length];
            clearFlags = new boolean[GameData.challengeDescriptions.length];
            loadState();
            update();
            titleImage = loadImage("/title.png");
            footerImage = loadImage(BaseCanvas.IMG_FOOTER);
            update();
        } else if (scene == GameData.STATE_CAR_SELECT) {
            backgroundImage = loadImage("/menuback0.png");
            update();
            frameParts[0] = loadImage(BaseCanvas.IMG_FRAME_PART_LEFT);
            update();
            frameParts[1] = loadImage(BaseCanvas.IMG_FRAME_PART_MIDDLE);
            update();
            frameParts[2] = loadImage(BaseCanvas.IMG_FRAME_PART_RIGHT);
            update();
            arrowImage3 = loadImage(BaseCanvas.IMG_MENU_ARROW);
            update();
            groundImage = loadImage(BaseCanvas.IMG_GROUND);
            update();
            barImage = loadImage(BaseCanvas.IMG_BAR);
            update();
            statLabelImage = loadImage(BaseCanvas.IMG_STAT_LABELS);
            update();
            garageLabel = loadImage(BaseCanvas.IMG_GARAGE_LABEL);
            update();
            garageBannerImage = loadImage(BaseCanvas.IMG_GARAGE_BANNER);
            update();
            // Garage slots match car ids 0..7. Unowned cars leave a null image, and carOwned needs
            // at least 8 entries.
            carImages = new Image[8];

            for (int i = 0; i < 8; i++) {
                if (carOwned[i]) {
                    carImages[i] = loadImage(BaseCanvas.IMG_CAR_BASE + i);
                }
            }

            update();
            bannerX = 360;
            bannerY = -26;
            bannerTimer = 0;
            bannerTextIndex = 12;
            garageCar = 0;
            update();
            statStep = 0;
            update();

            for (int i = 0; i < shownStats.length; i++) {
                shownStats[i] = 0;
                // Each upgrade step adds 5 to the base stat. A base of 10 with 2 steps shows 20.
                targetStats[i] = GameData.carStats[0][i] + 5 * carUpgradeLevels[0][i];
            }

            update();
        } else if (scene == GameData.STATE_DEMO_RACE) {
            trackItems = null;
            boardImage = null;
            lastFrameMillis = 0L;
            track = null;
            cursorRow = 0;
            firstVisibleRow = 0;
            musicTrack = 2;
            targetCar = -1;
            lapTimes = null;
            update();
            bridgeImage = loadImage(BaseCanvas.IMG_BRIDGE);
            update();
            glyphs = loadImage(BaseCanvas.IMG_GLYPHS);
            update();
            fuelBarImage = loadImage(BaseCanvas.IMG_FUEL_BAR);
            update();
            barrierImage = loadImage(BaseCanvas.IMG_BARRIER);
            update();
            scoreImage = loadImage(BaseCanvas.IMG_SCORE);
            frameImages[0] = loadImage(BaseCanvas.IMG_FRAME_LEFT);
            frameImages[1] = loadImage(BaseCanvas.IMG_FRAME_RIGHT);
            buildImage = loadImage(BaseCanvas.IMG_BUILD);
            rideImage = loadImage(BaseCanvas.IMG_RIDE);
            ambulanceImage = loadImage(BaseCanvas.IMG_AMBULANCE);
            fireTruckImage = loadImage(BaseCanvas.IMG_FIRE_TRUCK);
            exitImage = loadImage(BaseCanvas.IMG_EXIT);
            helpImage = loadImage(BaseCanvas.IMG_HELP);
            carImage = loadImage(BaseCanvas.IMG_CAR);
            charImage = loadImage(BaseCanvas.IMG_CHAR);
            boxImage = loadImage(BaseCanvas.IMG_BOX);
            pauseIconImage = loadImage(BaseCanvas.IMG_PAUSE_ICON);
            backIconImage = loadImage(BaseCanvas.IMG_BACK_ICON);
            boardImage = loadImage(BaseCanvas.IMG_PORTRAIT_BASE + selectedCharacter);

            for (int i = 0; i < arrowImages.length; i++) {
                arrowImages[i] = loadImage(BaseCanvas.IMG_ARROWS_BASE + i);
            }

            buttonImage = loadImage(BaseCanvas.IMG_BUTTON);
            dustImage = loadImage(BaseCanvas.IMG_DUST);
            pitImage = loadImage(BaseCanvas.IMG_PIT);
            blockImage = loadImage(BaseCanvas.IMG_BLOCK);
            buttonImages[0] = loadImage(BaseCanvas.IMG_BUTTON_LEFT);
            trackNameImage = loadImage(BaseCanvas.IMG_TRACK_NAMES);
            buttonImages[1] = loadImage(BaseCanvas.IMG_BUTTON_RIGHT);
            backImage = loadImage(BaseCanvas.IMG_BACK);
            badgeImage = loadImage(BaseCanvas.IMG_BADGE);
            update();
            bestRowMarker = loadImage(BaseCanvas.IMG_BEST_ROW_MARKER);
            crashImage = loadImage(BaseCanvas.IMG_CRASH);
            update();
            alertImage = loadImage(BaseCanvas.IMG_ALERT);
            rankTileImage = loadImage(BaseCanvas.IMG_RANK_TILES);
            helpImage = loadImage(BaseCanvas.IMG_HELP);
            carImage = loadImage(BaseCanvas.IMG_CAR);
            blockImage = loadImage(BaseCanvas.IMG_BLOCK);

            for (int i = 0; i < arrowImages2.length; i++) {
                arrowImages2[i] = loadImage(BaseCanvas.IMG_ARROW_SET_BASE + i);
            }

            for (int i = 0; i < hintCodes.length; i++) {
                hintCodes[i] = -1;
            }

            update();

            for (int i = 0; i < numberImages.length; i++) {
                numberImages[i] = loadImage(BaseCanvas.IMG_NUMBER_BASE + i);
            }

            // demo race: the player's car and seven computer cars
            RoadRenderer.raceLaps = 3;
            // The demo always runs 8 cars: index 0 is the player's car, and 1..7 are computer
            // cars.
            cars = new Racer[8];
            byte[] zeroes = {0, 0, 0, 0};
            cars[0] = new Racer((byte) 0, true, zeroes, (byte) 0, this);
            loadCarBodyImage(0);
            loadCarWheelImage(0);

            for (int i = 1; i < cars.length; i++) {
                cars[i] = new Racer((byte) i, false, zeroes, (byte) i, this);
                loadCarBodyImage(i);
                loadCarWheelImage(i);
            }

            int startPos = 150;

            for (int i = 1; i < cars.length; i++) {
                if (i < 5) {
                    cars[i].place = (byte) i;
                    cars[i].trackPos = startPos;
                } else {
                    cars[i].place = (byte) (i + 1);
                    cars[i].trackPos = startPos - 4;
                }

                // All computer cars start the demo at the same speed.
                cars[i].speed = 200;
                startPos -= 4;
            }

            cars[0].lane = 0;
            cars[1].lane = -120;
            cars[2].lane = -20;
            cars[3].lane = -80;
            cars[4].lane = 30;
            cars[5].lane = 0;
            cars[6].lane = -20;
            cars[7].lane = 120;
            cars[0].place = 5;
            cars[0].trackPos = 134;
            cars[1].actionQueue[0][0] = 5;
            cars[1].actionQueue[0][1] = 1;
            cars[1].actionQueue[1][0] = 5;
            cars[1].actionQueue[1][1] = 1;
            cars[0].actionQueue[0][0] = 3;
            cars[0].actionQueue[0][1] = 1;
            cars[0].actionQueue[1][0] = 2;
            cars[0].actionQueue[1][1] = 1;
            cars[2].actionQueue[0][0] = 1;
            cars[2].actionQueue[0][1] = 0;
            cars[2].actionQueue[1][0] = 1;
            cars[2].actionQueue[1][1] = 1;
            cars[3].actionQueue[0][0] = 0;
            cars[3].actionQueue[0][1] = 1;
            cars[3].actionQueue[1][0] = 0;
            cars[3].actionQueue[1][1] = 1;
            cars[4].actionQueue[0][0] = 0;
            cars[4].actionQueue[0][1] = 1;
            cars[4].actionQueue[1][0] = 0;
            cars[4].actionQueue[1][1] = 1;
            cars[5].actionQueue[0][0] = 0;
            cars[5].actionQueue[0][1] = 1;
            cars[5].actionQueue[1][0] = 0;
            cars[5].actionQueue[1][1] = 1;
            cars[6].actionQueue[0][0] = 4;
            cars[6].actionQueue[0][1] = 1;
            cars[6].actionQueue[1][0] = 4;
            cars[6].actionQueue[1][1] = 1;
            cars[7].actionQueue[0][0] = 2;
            cars[7].actionQueue[0][1] = 1;
            cars[7].actionQueue[1][0] = 2;
            cars[7].actionQueue[1][1] = 1;
            fieldImage = loadImage(BaseCanvas.IMG_DEMO_FIELD);
            loadRaceImage(2);
            // The demo always uses track and field 2, with pickups and effects on.
            track = new RoadRenderer((byte) 2, (byte) 2, cars[0], fieldImage, creditsImage);
            track.loadTrack();
            track.initPickups(true);
            track.initEffects(true);
            elapsedMillis = 0;
            lastFrameMillis = 0L;
            cars[0].addBonusTick(100000);
        } else if (scene == GameData.STATE_UNLOCK) {
            // The unlocked car's picture is picked by its id in unlockedCar added to IMG_CAR_BASE.
            screenImage = loadImage(IMG_CAR_BASE + unlockedCar);
            update();
            update();
            garageLabel = loadImage(BaseCanvas.IMG_GARAGE_LABEL);
            update();
        } else if (scene == GameData.STATE_ENDING) {
            textScrollY = 360;
            exitTimer = 0;
        }

        // nextState is published only after every image and object is in place. keyFlags is
        // cleared afterwards, so any bits set during loading are discarded.
        refresh();
        nextState = scene;
        keyFlags = 0;
    }

    public final void run() {
        long frameTime;
        long frameStart = 0;
        while (true) {
            frameStart = System.currentTimeMillis();
            update();
            // A collection is forced once the used heap passes 700000 bytes.
            if (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory() > 700000) {
                System.gc();
            }
            // The frame is capped at 100 ms, about 10 updates per second. A 30 ms update sleeps 70
            // ms, and a 100 ms or longer update does not sleep at all. An interrupt only cuts that
            // sleep short, and the loop never exits.
            frameTime = System.currentTimeMillis() - frameStart;
            try {
                if (frameTime < 100) {
                    Thread.sleep(100 - frameTime);
                }
            } catch (InterruptedException e) {
            }
        }
    }

    private void update() {
        if (!this.running) {
            // While paused, every key except 0x80 is dropped, and 0x80 resumes the game.
            if ((this.keyFlags & 0x80) == 128) {
                this.running = true;
                if (this.gameState == GameData.STATE_RACE && this.phase == 3) {
                    // Clearing the frame clock makes the first racing frame after a resume measure
                    // a delta of 0, not the whole length of the pause.
                    this.lastFrameMillis = 0L;
                }
                resumeMusic();
            }
            this.keyFlags = 0;
        } else if (this.gameState == 0) {
            // Input here is accepted only after the intro timer passes 20. The 0x80 choice starts
            // with level 3, the value later passed to setVolume. The 0x100 choice starts with 0.
            if (IntroScreen.askPhase && IntroScreen.timer > 20) {
                if (this.touchEnabled && this.touchPending) {
                    // A tap inside the first rectangle becomes the 0x80 key bit and a tap inside
                    // the second becomes 0x100, so touch and keys share one path. The pending tap
                    // is consumed in either case.
                    if (pointInRect(this.pointerPos[0], this.pointerPos[1], 0, 332, 24, 28)) {
                        this.keyFlags |= 0x80;
                    } else if (pointInRect(this.pointerPos[0], this.pointerPos[1], 336, 332, 24, 28)) {
                        this.keyFlags |= 0x100;
                    }
                    this.touchPending = false;
                }
                if ((this.keyFlags & 0x80) == 128) {
                    this.musicVolume = 3;
                    IntroScreen.askPhase = false;
                    this.musicTrack = 3;
                    playMusic(false);
                } else if ((this.keyFlags & 0x100) == 256) {
                    this.musicVolume = 0;
                    IntroScreen.askPhase = false;
                }
            }
            this.keyFlags = 0;
            if (this.introDone) {
                enterScene(GameData.STATE_DEMO_RACE);
            }
        } else if (this.dirtyFlags != 0) {
            // Dialog box: the bar slides in first, then the keys act on the current dialog.
            dialogInput:
            if ((this.dirtyFlags & 4) == 4) {
                if (this.screenId == 7) {
                    if ((this.keyFlags & 0x80) == 128) {
                        this.dirtyFlags ^= 4;
                        this.gameState = GameData.STATE_EXIT;
                    } else if ((this.keyFlags & 0x100) == 256) {
                        this.dirtyFlags ^= 4;
                        this.screenId = 0;
                    }
                    this.keyFlags = 0;
                } else {
                    this.barProgress = (byte) (this.barProgress + 4);
                    // The bar grows 4 units per frame and is scaled into display units. For
                    // example, barTotal 40 and barFull 200 give barDisplay 60 after three frames.
                    // barTotal must not be 0. It must also stay at most 124, because a byte
                    // barProgress that passes 127 wraps negative and never reaches the total.
                    this.barDisplay = (byte) (this.barProgress * this.barFull / this.barTotal);
                    if (this.barProgress >= this.barTotal) {
                        this.barProgress = this.barTotal;
                        this.barDisplay = this.barFull;
                    }
                    // Every key press is dropped until the bar has fully slid in, so a dialog
                    // cannot be answered while it is still opening.
                    if (this.barProgress != this.barTotal) {
                        this.keyFlags = 0;
                    } else {
                        int length = this.labels == null ? 0 : this.labels.length;
                        if (this.barTotal != this.barProgress) {
                            this.keyFlags = 0;
                            this.leftSoftkey = null;
                            this.rightSoftkey = null;
                        } else {
                            if (this.screenId == 16 && this.animStep == -1) {
                                startAnimation((short) 16);
                            }
                            // rightSoftkey and leftSoftkey are compared by reference against the
                            // GameData label constants. They double as flags: a null leftSoftkey
                            // makes confirm do nothing, and a null rightSoftkey makes back do nothing.
                            // Assign only the constants themselves or null.
                            if (this.rightSoftkey != GameData.backLabel) {
                                if (this.screenId == 20 || this.screenId == 16 || this.screenId == 8 || this.screenId == 5 || this.screenId == 25 || this.screenId == 24) {
                                    this.rightSoftkey = null;
                                } else {
                                    this.rightSoftkey = GameData.backLabel;
                                }
                            }
                            if (this.leftSoftkey != GameData.confirmLabel) {
                                if (this.screenId == 7 || this.screenId == 4 || this.screenId == 10 || this.screenId == 20 || this.screenId == 21 || this.screenId == 28 || this.screenId == 16 || this.screenId == 22 || this.screenId == 12 || this.screenId == 29 || this.screenId == 27 || this.screenId == 24 || this.screenId == 8 || this.screenId == 5 || this.screenId == 25 || this.screenId == 17) {
                                    this.leftSoftkey = GameData.confirmLabel;
                                } else {
                                    this.leftSoftkey = null;
                                }
                            }
                            if (this.screenId == 26) {
                                this.barProgress = this.barTotal;
                                this.barDisplay = this.barFull;
                                // While menuStartMillis is nonzero, this dialog swallows keys for
                                // 1000 ms after that time, then clears the stamp so keys work
                                // again.
                                if (this.menuStartMillis != 0L) {
                                    this.keyFlags = 0;
                                    if (System.currentTimeMillis() - this.menuStartMillis > 1000L) {
                                        this.menuStartMillis = 0L;
                                    }
                                }
                            }
                            // The reward counts down by rewardStep each frame and is added to the
                            // score as it goes. Keys are swallowed until rewardLeft reaches 0, so
                            // the dialog cannot be closed mid-count. For example, rewardLeft 300 and
                            // rewardStep 100 give three frames of +100, and confirm works only
                            // from the third.
                            if (this.barTotal == this.barProgress && this.screenId == 20 && this.rewardLeft != 0) {
                                if (this.rewardLeft - this.rewardStep >= 0) {
                                    addScore(this.rewardStep);
                                } else {
                                    addScore(this.rewardLeft);
                                }
                                this.rewardLeft -= this.rewardStep;
                                if (this.rewardLeft < 0) {
                                    this.rewardLeft = 0;
                                }
                                if (this.rewardLeft != 0) {
                                    this.keyFlags = 0;
                                }
                            }
                            // Confirm is the 0x80 bit or the 0x10 bit. XOR with 4 clears the
                            // dialog bit, which is known to be set inside this branch. Screen 26
                            // is the one dialog that stays open on confirm.
                            if ((this.keyFlags & 0x80) == 128 || (this.keyFlags & 0x10) == 16) {
                                if (this.leftSoftkey == null) {
                                    this.keyFlags = 0;
                                    break dialogInput;
                                }
                                if (this.screenId != 26) {
                                    this.dirtyFlags ^= 4;
                                }
                                // During a race, confirming screen 2, screen 3, or screen 28 with
                                // a nonzero choice returns to dialog 21, the in-race menu that the
                                // 0x80 key opens.
                                if (this.gameState == GameData.STATE_RACE && (this.screenId == 2 || this.screenId == 3 || (this.screenId == 28 && this.listIndex != 0))) {
                                    showDialog(21, null);
                                }
                                if (this.screenId == 7) {
                                    if (this.listIndex == 0) {
                                        enterScene(GameData.STATE_MORE_GAMES);
                                    }
                                } else if (this.screenId == 4) {
                                    switch (this.listIndex) {
                                        case 0:
                                            enterScene(GameData.STATE_CAR_SHOP);
                                            break;
                                        case 1:
                                            enterScene(GameData.STATE_UPGRADE);
                                            break;
                                        default:
                                            break;
                                    }
                                } else if (this.screenId == 10) {
                                    switch (this.listIndex) {
                                        case 0:
                                            enterScene(GameData.STATE_RACE);
                                            break;
                                        case 1:
                                            this.midlet.quit();
                                            break;
                                        default:
                                            break;
                                    }
                                } else if (this.screenId == 20) {
                                    if (this.gameMode == 1) {
                                        saveState();
                                        if (this.currentLevel == 8) {
                                            enterScene(GameData.STATE_ENDING);
                                        } else {
                                            enterScene(GameData.STATE_STORY_INTRO);
                                        }
                                    } else if (this.gameMode == 2) {
                                        // The driver's clear flag is saved only the first time
                                        // that event is won. When every flag is set and car 6 is
                                        // not yet owned, the flow detours through the unlock scene
                                        // with car 6 selected.
                                        if (!this.clearFlags[this.challengeIndex]) {
                                            this.clearFlags[this.challengeIndex] = true;
                                            saveState();
                                        }
                                        boolean allCleared = true;
                                        for (int i = 0; i < this.clearFlags.length; i++) {
                                            if (!this.clearFlags[i]) {
                                                allCleared = false;
                                            }
                                        }
                                        if (allCleared && !this.carOwned[6]) {
                                            this.unlockedCar = 6;
                                            enterScene(GameData.STATE_UNLOCK);
                                        } else {
                                            enterScene(GameData.STATE_CHALLENGE_LIST);
                                        }
                                    } else {
                                        saveState();
                                        showDialog(24, null);
                                    }
                                } else if (this.screenId == 21) {
                                    if (this.listIndex == 1) {
                                        showDialog(3, null);
                                    } else if (this.listIndex == 2) {
                                        showDialog(2, null);
                                    } else if (this.listIndex == 3) {
                                        showDialog(28, null);
                                    }
                                } else if (this.screenId == 22) {
                                    if (this.listIndex == 0) {
                                        // The price is taken and the car marked as owned in the
                                        // same confirm, and the result is saved before the success
                                        // message appears.
                                        addScore(-GameData.carPrices[this.carOrder[this.cursor]]);
                                        addOwnedCar(this.carOrder[this.cursor]);
                                        this.carOwned[this.carOrder[this.cursor]] = true;
                                        saveState();
                                        showDialog(15, GameData.purchaseSuccessText);
                                    }
                                } else if (this.screenId == 24) {
                                    switch (this.listIndex) {
                                        case 0:
                                            resetRace();
                                            break;
                                        case 1:
                                            enterScene(GameData.STATE_CHARACTER_SELECT);
                                            break;
                                        case 2:
                                            showDialog(17, GameData.exitMatchPrompt);
                                            break;
                                        default:
                                            break;
                                    }
                                } else if (this.screenId == 25) {
                                    if (this.listIndex == 0) {
                                        resetRace();
                                    } else {
                                        enterScene(GameData.STATE_MENU);
                                    }
                                } else if (this.screenId == 5) {
                                    if (this.gameState == GameData.STATE_RACE) {
                                        prepareUpgrade();
                                    } else {
                                        this.dirtyFlags = 0;
                                    }
                                } else if (this.screenId == 27) {
                                    if (this.listIndex == 0) {
                                        enterScene(GameData.STATE_MENU);
                                    }
                                } else if (this.screenId == 28) {
                                    if (this.listIndex == 0) {
                                        if (this.gameMode == 0) {
                                            enterScene(GameData.STATE_MENU);
                                        } else if (this.gameMode == 1) {
                                            enterScene(GameData.STATE_MENU);
                                        } else {
                                            enterScene(GameData.STATE_CHALLENGE_LIST);
                                        }
                                    }
                                } else if (this.screenId == 29) {
                                    // Progress is wiped and saved. gameState is then set
                                    // directly rather than through enterScene, so the prologue
                                    // starts on the next frame.
                                    if (this.listIndex == 0) {
                                        this.currentLevel = 0;
                                        this.playerCharacter = 0;
                                        this.playerCar = 0;
                                        saveState();
                                        this.dirtyFlags = 0;
                                        this.gameState = GameData.STATE_PROLOGUE;
                                    }
                                } else if (this.screenId == 16) {
                                    if (this.gameOver) {
                                        int raceTime = this.lapTimes[this.bestIndex];
                                        if (this.form == null) {
                                            this.form = new Form(GameData.rankingLabel);
                                            this.nameField = new TextField("", "", 100, 0);
                                            this.form.setCommandListener(this);
                                            this.okCommand = new Command(GameData.confirmLabel, 4, 0);
                                        } else {
                                            // The form is built once and reused. Items are deleted
                                            // from the last index down, so the indices still to be
                                            // deleted stay valid while the form shrinks.
                                            for (int i = this.form.size() - 1; i >= 0; i--) {
                                                this.form.delete(i);
                                            }
                                        }
                                        this.nameField.setString("");
                                        this.form.append("所用时间:");
                                        // Time is kept in hundredths of a second: mm:ss:hh.
                                        String timeText = new StringBuffer().append("").append(raceTime / 6000 / 10).append(raceTime / 6000 % 10).append(":").append(raceTime % 6000 / 100 / 10).append(raceTime % 6000 / 100 % 10).append(":").append(raceTime % 100 / 10).append(raceTime % 10).toString();
                                        this.form.append(timeText);
                                        this.form.append("姓名:(不超过2个字)");
                                        this.form.append(this.nameField);
                                        this.form.addCommand(this.okCommand);
                                        this.display.setCurrent(this.form);
                                        repaint();
                                    } else {
                                        prepareUpgrade();
                                    }
                                } else if (this.screenId != 2) {
                                    if (this.screenId == 12) {
                                        if (this.listIndex == 0) {
                                            // storyStarted stays false until the first start from this
                                            // dialog, which sets it, saves it, and plays the
                                            // prologue. Later starts go to character select at
                                            // level 0, or to the story intro otherwise.
                                            if (this.storyStarted && this.currentLevel == 0) {
                                                enterScene(GameData.STATE_CHARACTER_SELECT);
                                            } else if (!this.storyStarted) {
                                                this.storyStarted = true;
                                                saveState();
                                                this.gameState = GameData.STATE_PROLOGUE;
                                            } else {
                                                enterScene(GameData.STATE_STORY_INTRO);
                                            }
                                        } else {
                                            showDialog(29, null);
                                        }
                                    } else if (this.screenId == 8) {
                                        // currentLap is currentLevel+1, as set on the story intro
                                        // screen, and only values 1 to 8 start a race.
                                        if (this.currentLap > 0 && this.currentLap < 9) {
                                            enterScene(GameData.STATE_RACE);
                                        }
                                    } else if (this.screenId == 17) {
                                        if (this.listIndex == 0) {
                                            enterScene(GameData.STATE_MENU);
                                        } else {
                                            showDialog(24, null);
                                        }
                                    }
                                }
                            } else if ((this.keyFlags & 0x100) == 256) {
                                if (this.rightSoftkey == null) {
                                    this.keyFlags = 0;
                                    break dialogInput;
                                }
                                this.dirtyFlags ^= 4;
                                if (this.screenId == 2) {
                                    // Closing this dialog with musicVolume at 0 stops, closes and
                                    // drops the player, so a level of 0 leaves nothing playing.
                                    if (this.musicVolume == 0) {
                                        if (this.musicPlayer != null) {
                                            this.musicPlayer.stop();
                                            this.musicPlayer.close();
                                        }
                                        this.musicPlayer = null;
                                    }
                                } else if (this.screenId == 17) {
                                    showDialog(24, null);
                                }
                            } else if ((this.keyFlags & 4) == 4) {
                                if (this.screenId == 3) {
                                    // pageLines must hold at least 3 pages, because currentPage
                                    // cycles 0 to 2 and indexes pageLines when scrolling.
                                    this.currentPage = (byte) (this.currentPage - 1);
                                    if (this.currentPage < 0) {
                                        this.currentPage = 2;
                                    }
                                    this.itemScroll = 0;
                                } else if (this.screenId == 5) {
                                    // rankingPage cycles through 6 pages, 0 to 5, in both directions.
                                    this.rankingPage = (byte) (this.rankingPage - 1);
                                    if (this.rankingPage < 0) {
                                        this.rankingPage = 5;
                                    }
                                } else if (this.screenId == 2) {
                                    // musicVolume is the level passed to setVolume and is kept
                                    // within 0 to 9. At 0 the player's volume is left unchanged
                                    // here.
                                    this.musicVolume = (byte) (this.musicVolume - 1);
                                    if (this.musicVolume < 0) {
                                        this.musicVolume = 0;
                                    }
                                    if (this.musicVolume != 0 && this.musicPlayer != null) {
                                        this.musicPlayer.setVolume(this.musicVolume);
                                    }
                                }
                            } else if ((this.keyFlags & 1) == 1) {
                                // The list wraps at both ends. With no labels, listIndex is left
                                // alone.
                                if (length != 0) {
                                    this.listIndex--;
                                    if (this.listIndex < 0) {
                                        this.listIndex = length - 1;
                                    }
                                }
                                if (this.screenId == 3) {
                                    this.itemScroll = (byte) (this.itemScroll - 1);
                                    if (this.itemScroll < 0) {
                                        this.itemScroll = 0;
                                    }
                                }
                            } else if ((this.keyFlags & 8) == 8) {
                                if (this.screenId == 3) {
                                    this.currentPage = (byte) (this.currentPage + 1);
                                    if (this.currentPage > 2) {
                                        this.currentPage = 0;
                                    }
                                    this.itemScroll = 0;
                                } else if (this.screenId == 5) {
                                    this.rankingPage = (byte) (this.rankingPage + 1);
                                    if (this.rankingPage > 5) {
                                        this.rankingPage = 0;
                                    }
                                } else if (this.screenId == 2) {
                                    this.musicVolume = (byte) (this.musicVolume + 1);
                                    if (this.musicVolume > 9) {
                                        this.musicVolume = 9;
                                    }
                                    // Raising the level from 0 creates the player through
                                    // playMusic(true) before the level is applied.
                                    if (this.musicPlayer == null) {
                                        playMusic(true);
                                    }
                                    this.musicPlayer.setVolume(this.musicVolume);
                                }
                            } else if ((this.keyFlags & 2) == 2) {
                                if (length != 0) {
                                    this.listIndex++;
                                    if (this.listIndex >= length) {
                                        this.listIndex = 0;
                                    }
                                }
                                if (this.screenId == 3) {
                                    // This gives the number of text rows that fit in 210 pixels.
                                    // Scrolling is clamped so the last page stays full. For
                                    // example, lineHeight 20 fits 10 rows, so 25 lines allow
                                    // itemScroll of at most 15, and a page shorter than 10 rows
                                    // stays at 0.
                                    int visibleLines = 210 / (lineHeight + 1);
                                    this.itemScroll = (byte) (this.itemScroll + 1);
                                    if (this.itemScroll + visibleLines >= this.pageLines[this.currentPage].length) {
                                        this.itemScroll = (byte) (this.pageLines[this.currentPage].length - visibleLines);
                                        if (this.itemScroll < 0) {
                                            this.itemScroll = 0;
                                        }
                                    }
                                }
                            }
                            this.cursorPhase = (byte) (this.cursorPhase + 1);
                            if (this.cursorPhase > 3) {
                                this.cursorPhase = 0;
                            }
                            this.blinkFrame = (byte) (this.blinkFrame + 1);
                            this.blinkFrame = (byte) (this.blinkFrame % 4);
                            this.keyFlags = 0;
                        }
                    }
                }
            }
            // This test is not an else of the dialog block, so a dialog and the transition
            // animations can both run in the same frame. Each animation below is driven by its own
            // animFlags bit and clears that bit with XOR when it finishes. Keys are discarded for
            // the whole transition.
            if ((this.dirtyFlags & 1) == 1) {
                if (this.leftSoftkey != null) {
                    this.leftSoftkey = null;
                }
                if (this.rightSoftkey != null) {
                    this.rightSoftkey = null;
                }
                if ((this.animFlags & 1) == 1) {
                    // introStep rests at -1 between runs, so the first frame after the bit is set
                    // lands on step 0. It runs steps 0 to introSteps-1 and then returns to -1.
                    // Step 4 has no case, so the values from step 3 hold for one extra frame.
                    this.introStep = (byte) (this.introStep + 1);
                    if (this.introStep >= this.introSteps) {
                        this.introStep = -1;
                        this.animFlags ^= 1;
                    } else {
                        switch (this.introStep) {
                            case 0:
                                this.effectValues[0] = 200;
                                this.effectValues[1] = 200;
                                this.effectValues[2] = 100;
                                this.effectValues[3] = 100;
                                break;
                            case 1:
                                this.effectValues[3] = 5;
                                break;
                            case 2:
                                this.effectValues[3] = 0;
                                break;
                            case 3:
                                this.effectValues[0] = 110;
                                this.effectValues[1] = 130;
                                this.effectValues[2] = 70;
                                this.effectValues[3] = 5;
                                break;
                            case 5:
                                this.effectValues[0] = 90;
                                this.effectValues[1] = 30;
                                this.effectValues[2] = 50;
                                this.effectValues[3] = 0;
                                break;
                            case 6:
                                this.effectValues[0] = 70;
                                this.effectValues[1] = 20;
                                this.effectValues[2] = 30;
                                break;
                            case 7:
                                this.effectValues[0] = 50;
                                this.effectValues[1] = 10;
                                this.effectValues[2] = 20;
                                break;
                            case 8:
                                this.effectValues[0] = 10;
                                this.effectValues[1] = 5;
                                this.effectValues[2] = 5;
                                break;
                            case 9:
                                this.effectValues[0] = 0;
                                this.effectValues[1] = 0;
                                this.effectValues[2] = 0;
                                break;
                            case 10:
                                this.effectValues[0] = 10;
                                this.effectValues[1] = 5;
                                this.effectValues[2] = 5;
                                this.effectMode = 0;
                                break;
                            case 11:
                                this.effectValues[0] = 0;
                                this.effectValues[1] = 0;
                                this.effectValues[2] = 0;
                                this.effectMode = 1;
                                break;
                            case 12:
                                this.effectMode = 2;
                                break;
                            case 13:
                                this.effectMode = 3;
                                break;
                            case 14:
                                this.effectMode = -1;
                                break;
                            default:
                                break;
                        }
                    }
                }
                if ((this.animFlags & 4) == 4) {
                    // Bars grow 35 per step and are capped at 180, with one more bar joining on
                    // each of the first four steps. Bar 0 reads 35, 70, 105, 140, 175, then 180 at
                    // step 6, and step 7 forces every bar to 180. rowSlideX needs at least 4
                    // entries and at least menuCodes.length entries.
                    this.menuSlideStep = (byte) (this.menuSlideStep + 1);
                    if (this.menuSlideStep >= this.menuSlideSteps) {
                        this.menuSlideStep = -1;
                        this.animFlags ^= 4;
                    } else {
                        this.visibleRows = 4;
                        switch (this.menuSlideStep) {
                            case 0:
                                for (int i = 0; i < this.menuCodes.length; i++) {
                                    this.rowSlideX[i] = 0;
                                }
                                break;
                            case 1:
                                this.rowSlideX[0] += 35;
                                break;
                            case 2:
                                for (int i = 0; i < 2; i++) {
                                    this.rowSlideX[i] += 35;
                                    if (this.rowSlideX[i] >= 180) {
                                        this.rowSlideX[i] = 180;
                                    }
                                }
                                break;
                            case 3:
                                for (int i = 0; i < 3; i++) {
                                    this.rowSlideX[i] += 35;
                                    if (this.rowSlideX[i] >= 180) {
                                        this.rowSlideX[i] = 180;
                                    }
                                }
                                break;
                            case 4:
                                for (int i = 0; i < 4; i++) {
                                    this.rowSlideX[i] += 35;
                                    if (this.rowSlideX[i] >= 180) {
                                        this.rowSlideX[i] = 180;
                                    }
                                }
                                break;
                            case 5:
                                for (int i = 0; i < 4; i++) {
                                    this.rowSlideX[i] += 35;
                                    if (this.rowSlideX[i] >= 180) {
                                        this.rowSlideX[i] = 180;
                                    }
                                }
                                break;
                            case 6:
                                for (int i = 0; i < 4; i++) {
                                    this.rowSlideX[i] += 35;
                                    if (this.rowSlideX[i] >= 180) {
                                        this.rowSlideX[i] = 180;
                                    }
                                }
                                break;
                            case 7:
                                for (int i = 0; i < 4; i++) {
                                    this.rowSlideX[i] = 180;
                                }
                                break;
                            case 8:
                                // On the last step, a selected menu entry with code 3 opens dialog
                                // 4 automatically.
                                if (this.menuCodes[this.cursorRow] == 3) {
                                    showDialog(4, null);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
                if ((this.animFlags & 8) == 8) {
                    this.barProgress = (byte) (this.barProgress + 4);
                    this.barDisplay = (byte) (this.barProgress * this.barFull / this.barTotal);
                    boolean filled = false;
                    if (this.barProgress >= this.barTotal) {
                        this.barProgress = this.barTotal;
                        this.barDisplay = this.barFull;
                        filled = true;
                    }
                    if (filled) {
                        this.animFlags ^= 8;
                    }
                }
                if ((this.animFlags & 16) == 16) {
                    // animStep rests at 0, not -1, so case 0 is never reached by this increment.
                    // The run covers steps 1 to animSteps-1, and frames advance every second step.
                    this.animStep = (byte) (this.animStep + 1);
                    if (this.animStep >= this.animSteps) {
                        this.animStep = 0;
                        this.animFlags ^= 16;
                    } else {
                        switch (this.animStep) {
                            case 0:
                                this.shownRows = 0;
                                break;
                            case 1:
                                this.shownRows = 0;
                                break;
                            case 2:
                                this.shownRows = 1;
                                break;
                            case 3:
                                this.shownRows = 1;
                                break;
                            case 4:
                                this.shownRows = 2;
                                break;
                            case 5:
                                this.shownRows = 2;
                                break;
                            case 6:
                                this.shownRows = 3;
                                break;
                            case 7:
                                this.shownRows = 3;
                                break;
                            case 8:
                                this.effectMode = 1;
                                break;
                            case 9:
                                this.shownRows = 4;
                                this.effectMode = -1;
                                break;
                            default:
                                break;
                        }
                    }
                }
                if ((this.animFlags & 2) == 2) {
                    // This step sequence sets the same first three effect values as the introStep
                    // sequence. The difference is that effectValues[3] falls by 10 per step here,
                    // from 100 down to 0, rather than dropping straight to 5 and then 0.
                    this.effectStep = (byte) (this.effectStep + 1);
                    if (this.effectStep >= this.effectSteps) {
                        this.effectStep = -1;
                        this.animFlags ^= 2;
                    } else {
                        switch (this.effectStep) {
                            case 0:
                                this.effectValues[0] = 200;
                                this.effectValues[1] = 200;
                                this.effectValues[2] = 100;
                                this.effectValues[3] = 100;
                                break;
                            case 1:
                                this.effectValues[3] = 90;
                                break;
                            case 2:
                                this.effectValues[3] = 80;
                                break;
                            case 3:
                                this.effectValues[0] = 110;
                                this.effectValues[1] = 130;
                                this.effectValues[2] = 70;
                                this.effectValues[3] = 70;
                                break;
                            case 5:
                                this.effectValues[0] = 90;
                                this.effectValues[1] = 30;
                                this.effectValues[2] = 50;
                                this.effectValues[3] = 60;
                                break;
                            case 6:
                                this.effectValues[0] = 70;
                                this.effectValues[1] = 20;
                                this.effectValues[2] = 30;
                                this.effectValues[3] = 50;
                                break;
                            case 7:
                                this.effectValues[0] = 50;
                                this.effectValues[1] = 10;
                                this.effectValues[2] = 20;
                                this.effectValues[3] = 40;
                                break;
                            case 8:
                                this.effectValues[0] = 10;
                                this.effectValues[1] = 5;
                                this.effectValues[2] = 5;
                                this.effectValues[3] = 30;
                                break;
                            case 9:
                                this.effectValues[0] = 0;
                                this.effectValues[1] = 0;
                                this.effectValues[2] = 0;
                                this.effectValues[3] = 20;
                                break;
                            case 10:
                                this.effectValues[0] = 10;
                                this.effectValues[1] = 5;
                                this.effectValues[2] = 5;
                                this.effectValues[3] = 0;
                                this.effectMode = 0;
                                break;
                            case 11:
                                this.effectValues[0] = 0;
                                this.effectValues[1] = 0;
                                this.effectValues[2] = 0;
                                this.effectMode = 1;
                                break;
                            case 12:
                                this.effectMode = 2;
                                break;
                            case 13:
                                this.effectMode = 3;
                                break;
                            case 14:
                                this.effectMode = -1;
                                break;
                            default:
                                break;
                        }
                    }
                }
                // The transition bit in dirtyFlags is cleared only once every animation bit is
                // off, so the longest running animation sets the length of the transition.
                if (this.animFlags == 0) {
                    this.dirtyFlags ^= 1;
                }
                this.keyFlags = 0;
            } else if ((this.dirtyFlags & 2) == 2) {
                if (this.leftSoftkey != null) {
                    this.leftSoftkey = null;
                }
                if (this.rightSoftkey != GameData.skipLabel) {
                    this.rightSoftkey = GameData.skipLabel;
                }
                // On skip-only transitions, every key is discarded whatever was pressed.
                if ((this.keyFlags & 0x80) != 128 && (this.keyFlags & 0x10) != 16 && (this.keyFlags & 0x100) == 256) {
                    this.keyFlags = 0;
                }
                this.keyFlags = 0;
            }
        } else if (this.gameState == GameData.STATE_LOADING) {
            // The bar fills 5 per frame, so it takes 20 frames, about 2 seconds, to reach 100.
            // loadingFrame cycles 0 to 7 as an animation index. The switch happens only once
            // nextState is not -1; until then the bar waits at 100.
            this.loadProgress = (byte) (this.loadProgress + 5);
            this.loadingFrame = (byte) (this.loadingFrame + 1);
            this.loadingFrame = (byte) (this.loadingFrame % 8);
            if (this.loadProgress >= 100 && this.nextState != -1) {
                this.gameState = this.nextState;
                if (this.gameState == GameData.STATE_MENU) {
                    startAnimation((short) 4);
                } else if (this.gameState != GameData.STATE_CAR_SHOP && this.gameState != GameData.STATE_UPGRADE) {
                    if (this.gameState == GameData.STATE_CHARACTER_SELECT) {
                        startAnimation((short) 1);
                    } else if (this.gameState != GameData.STATE_CHALLENGE_LIST && this.gameState == GameData.STATE_CAR_SELECT) {
                        startAnimation((short) 2);
                    }
                }
                // The more-games state is the only target that skips playMusic.
                if (this.gameState != GameData.STATE_MORE_GAMES) {
                    playMusic(true);
                }
            }
            if (this.loadProgress >= 100) {
                this.loadProgress = 100;
            }
        } else if (this.gameState == GameData.STATE_MENU) {
            if (this.leftSoftkey != null) {
                this.leftSoftkey = null;
            }
            if (this.rightSoftkey != null) {
                this.rightSoftkey = null;
            }
            if ((this.keyFlags & 0x80) == 128 || (this.keyFlags & 0x10) == 16) {
                this.keyFlags = 0;
                // menuCodes maps each row to an action. Code 9 and any unlisted code do nothing on
                // confirm.
                switch (this.menuCodes[this.cursorRow]) {
                    case 0:
                        this.gameMode = 0;
                        enterScene(GameData.STATE_CHARACTER_SELECT);
                        break;
                    case 1:
                        this.gameMode = 1;
                        showDialog(12, null);
                        break;
                    case 2:
                        this.rankingPage = 0;
                        this.highlightIndex = -1;
                        showDialog(5, null);
                        break;
                    case 3:
                        showDialog(4, null);
                        break;
                    case 4:
                        showDialog(2, null);
                        break;
                    case 5:
                        showDialog(3, null);
                        break;
                    case 6:
                        showDialog(6, null);
                        break;
                    case 7:
                        showDialog(7, null);
                        break;
                    case 8:
                        this.gameState = GameData.STATE_MORE_GAMES;
                        break;
                    case 10:
                        this.gameMode = 2;
                        enterScene(GameData.STATE_CHARACTER_SELECT);
                        break;
                    default:
                        break;
                }
            } else if ((this.keyFlags & 1) == 1) {
                // The cursor clamps to 0 to itemCount-1 rather than wrapping. firstVisibleRow is the
                // first visible row and moves by one to keep the cursor among visibleRows rows.
                // For example, with 4 visible rows, moving from row 3 to row 4 moves the top row
                // from 0 to 1.
                byte previousRow = this.cursorRow;
                this.cursorRow = (byte) (this.cursorRow - 1);
                if (this.cursorRow < 0) {
                    this.cursorRow = 0;
                }
                if (this.cursorRow - this.firstVisibleRow < 0) {
                    this.firstVisibleRow = (byte) (this.firstVisibleRow - 1);
                }
                // The banner restarts from x 360 only when the row actually changed, so pressing
                // against either end does not restart it.
                if (previousRow != this.cursorRow) {
                    this.bannerX = 360;
                }
                setBannerIndex(this.menuCodes[this.cursorRow]);
            } else if ((this.keyFlags & 2) == 2) {
                byte previousRow = this.cursorRow;
                this.cursorRow = (byte) (this.cursorRow + 1);
                if (this.cursorRow >= this.itemCount) {
                    this.cursorRow = (byte) (this.itemCount - 1);
                }
                if (this.cursorRow - this.firstVisibleRow >= this.visibleRows) {
                    this.firstVisibleRow = (byte) (this.firstVisibleRow + 1);
                }
                if (previousRow != this.cursorRow) {
                    this.bannerX = 360;
                }
                setBannerIndex(this.menuCodes[this.cursorRow]);
            }
            this.blinkPhase = (byte) (this.blinkPhase + 1);
            if (this.blinkPhase > 3) {
                this.blinkPhase = 0;
            }
            updateBanner();
            this.keyFlags = 0;
        } else if (this.gameState == GameData.STATE_CAR_SHOP) {
            handleInput();
        } else if (this.gameState == GameData.STATE_UPGRADE) {
            if (this.leftSoftkey != GameData.confirmLabel) {
                this.leftSoftkey = GameData.confirmLabel;
            }
            if (this.rightSoftkey != GameData.backLabel) {
                this.rightSoftkey = GameData.backLabel;
            }
            handlePointerPress();
            if ((this.keyFlags & 0x80) == 128 || (this.keyFlags & 0x10) == 16) {
                // Only slots 0 to 3 can be upgraded, and only while below the car's maximum for
                // that slot. When addScore refuses the price, nothing is raised and the
                // not-enough-coins dialog shows. carUpgradeLevels is indexed by slot, while the price and
                // limit tables are indexed by the car id from ownedCars.
                if (this.activeSlot < 4 && this.carUpgradeLevels[this.carSlot][this.activeSlot] < GameData.carUpgrades[this.ownedCars[this.carSlot]][this.activeSlot]) {
                    if (addScore(-GameData.carPriceTable[this.ownedCars[this.carSlot]])) {
                        this.carUpgradeLevels[this.carSlot][this.activeSlot] = (byte) (this.carUpgradeLevels[this.carSlot][this.activeSlot] + 1);
                        saveState();
                    } else {
                        showDialog(15, GameData.notEnoughCoinsText);
                    }
                }
            } else if ((this.keyFlags & 0x100) == 256) {
                enterScene(GameData.STATE_MENU);
            } else if ((this.keyFlags & 4) == 4) {
                // carSlot wraps over ownedCarCount entries, while activeSlot is clamped to 0 to 3
                // without wrapping.
                this.carSlot = (byte) (this.carSlot - 1);
                if (this.carSlot < 0) {
                    this.carSlot = (byte) (this.ownedCarCount - 1);
                }
            } else if ((this.keyFlags & 8) == 8) {
                this.carSlot = (byte) (this.carSlot + 1);
                if (this.carSlot == this.ownedCarCount) {
                    this.carSlot = 0;
                }
            } else if ((this.keyFlags & 1) == 1) {
                this.activeSlot = (byte) (this.activeSlot - 1);
                if (this.activeSlot < 0) {
                    this.activeSlot = 0;
                }
            } else if ((this.keyFlags & 2) == 2) {
                this.activeSlot = (byte) (this.activeSlot + 1);
                if (this.activeSlot > 3) {
                    this.activeSlot = 3;
                }
            }
            this.blinkPhase = (byte) (this.blinkPhase + 1);
            if (this.blinkPhase > 3) {
                this.blinkPhase = 0;
            }
            updateBanner();
            this.keyFlags = 0;
        } else if (this.gameState == GameData.STATE_RACE) {
            this.leftSoftkey = null;
            this.rightSoftkey = null;
            raceSwitch:
            switch (this.phase) {
                case 1:
                    // Countdown before the start.
                    this.penaltyTimer = 0;
                    // A zero startTime means the countdown has not begun. The first frame stamps
                    // it, and after 4000 ms every car is reset and upgraded, placed on the grid,
                    // and the race clock cleared before phase 3 begins.
                    if (this.startTime == 0L) {
                        this.startTime = System.currentTimeMillis();
                        this.cars[0].tailFrame = 0;
                    } else if (System.currentTimeMillis() - this.startTime >= 4000L) {
                        for (int i = this.cars.length - 1; i >= 0; i--) {
                            this.cars[i].reset();
                            this.cars[i].applyUpgrades();
                        }
                        layoutCars();
                        this.startTime = 0L;
                        this.lastFrameMillis = 0L;
                        // In event mode, a script flag preloads the player's second action slot
                        // before the start.
                        if (this.gameMode == 2 && GameData.eventScripts[this.challengeIndex][3] != 0) {
                            this.cars[0].actionQueue[1][0] = 4;
                            this.cars[0].actionQueue[1][1] = 3;
                        }
                        this.phase = 3;
                    } else {
                        this.cars[0].advanceTail();
                    }
                    this.targetMarkFrame = (byte) (this.targetMarkFrame + 1);
                    this.targetMarkFrame = (byte) (this.targetMarkFrame % 4);
                    break;
                case 3:
                    if (this.leftSoftkey != GameData.menuLabel) {
                        this.leftSoftkey = GameData.menuLabel;
                    }
                    if (this.rightSoftkey != GameData.pauseLabel) {
                        this.rightSoftkey = GameData.pauseLabel;
                    }
                    handlePointerPress();
                    // A zero clock means the race has just started or resumed, and that frame gets
                    // a delta of 0. After that, frameDelta is the real milliseconds since the last
                    // race frame, and the clock is moved forward by exactly that amount.
                    if (this.lastFrameMillis == 0L) {
                        this.lastFrameMillis = System.currentTimeMillis();
                        this.frameDelta = 0;
                    } else {
                        this.frameDelta = (int) (System.currentTimeMillis() - this.lastFrameMillis);
                        this.lastFrameMillis += this.frameDelta;
                    }
                    // shownLap is static and stays set for 3000 ms from the first frame it is
                    // seen here, then it is cleared.
                    if (shownLap != -1) {
                        if (this.lapShownMillis == 0L) {
                            this.lapShownMillis = System.currentTimeMillis();
                        } else if (System.currentTimeMillis() - this.lapShownMillis > 3000L) {
                            shownLap = -1;
                            this.lapShownMillis = 0L;
                        }
                    }
                    if ((this.keyFlags & 0x80) == 128) {
                        showDialog(21, null);
                        this.keyFlags = 0;
                        break;
                    }
                    if ((this.keyFlags & 0x100) == 256) {
                        showDialog(15, GameData.pauseLabel);
                        this.keyFlags = 0;
                        break;
                    }
                    // Pressing left and right together cancels both, so neither steers.
                    if ((this.keyFlags & 4) == 4 && (this.keyFlags & 8) == 8) {
                        this.keyFlags ^= 4;
                        this.keyFlags ^= 8;
                    }
                    if ((this.keyFlags & 0x20) == 32) {
                        this.keyFlags ^= 0x20;
                        this.cars[0].swapOrders();
                    } else if ((this.keyFlags & 0x40) == 64) {
                        this.keyFlags ^= 0x40;
                        this.cars[0].swapOrders();
                    } else if ((this.keyFlags & 0x10) == 16) {
                        this.cars[0].executeOrder(this.targetCar == -1 ? null : this.cars[this.targetCar]);
                        this.keyFlags ^= 0x10;
                    }
                    // The 0x1 bit triggers only when the bonus is exactly 100. It is consumed
                    // whether or not it fires, while the 0x2 bit stays held from frame to frame.
                    if ((this.keyFlags & 1) == 1) {
                        if (this.cars[0].getBonus() == 100) {
                            this.cars[0].addStatus((byte) 4);
                            this.cars[0].resetCombo();
                        }
                        this.keyFlags ^= 1;
                    }
                    if ((this.keyFlags & 2) == 2) {
                        this.cars[0].applyControl((byte) 8);
                    } else {
                        this.cars[0].clearBrake((byte) 8);
                    }
                    if ((this.keyFlags & 4) == 4) {
                        this.cars[0].applyControl((byte) 2);
                    } else if ((this.keyFlags & 8) == 8) {
                        this.cars[0].applyControl((byte) 4);
                    } else {
                        this.cars[0].applyControl((byte) 1);
                    }
                    // A turn in the 15 cells starting 10 ahead of the player sets a 2000 ms timer.
                    // turnAlertSide is 2 for direction 2 and 1 for any other nonzero direction. The timer
                    // then counts down by real frame time and stops at 0.
                    int turnDirection = this.track.getTurnDirection(this.cars[0].trackPos + 10, 15);
                    if (turnDirection != 0) {
                        this.turnAlertTimer = 2000;
                        this.turnAlertSide = 1;
                        if (turnDirection == 2) {
                            this.turnAlertSide = 2;
                        }
                    }
                    if (this.turnAlertTimer > 0) {
                        this.turnAlertTimer = (short) (this.turnAlertTimer - this.frameDelta);
                        if (this.turnAlertTimer <= 0) {
                            this.turnAlertTimer = 0;
                        }
                    }
                    // These counters only cycle for animation: turnAlertBlink 0 to 2, gaugeFrame 0 to 3
                    // only while the bonus is full, lapCount 0 to 5, and targetMarkFrame 0 to 3.
                    this.turnAlertBlink = (byte) (this.turnAlertBlink + 1);
                    this.turnAlertBlink = (byte) (this.turnAlertBlink % 3);
                    if (this.cars[0].getBonus() == 100) {
                        this.gaugeFrame = (byte) (this.gaugeFrame + 1);
                        this.gaugeFrame = (byte) (this.gaugeFrame % 4);
                    } else {
                        this.gaugeFrame = 0;
                    }
                    this.lapCount++;
                    if (this.lapCount > 5) {
                        this.lapCount = 0;
                    }
                    this.targetMarkFrame = (byte) (this.targetMarkFrame + 1);
                    this.targetMarkFrame = (byte) (this.targetMarkFrame % 4);
                    // actionQueue[1][0] indexes achieved, so it must be -1 or 0 to 7. Each entry
                    // is saved and announced only once, because the flag is set before the dialog
                    // opens.
                    if (this.cars[0].actionQueue[1][0] != -1 && !this.achieved[this.cars[0].actionQueue[1][0]]) {
                        this.achieved[this.cars[0].actionQueue[1][0]] = true;
                        saveState();
                        showDialog(26, new StringBuffer().append(GameData.itemTexts[this.cars[0].actionQueue[1][0]]).append(GameData.keyMenuOptions[0]).toString());
                    } else if (this.cars[0].actionQueue[0][0] != -1) {
                        showHint((byte) 3);
                    }
                    int[] motion = new int[2];
                    // The offset rises 2 per frame up to 10 under frenzy or boost and falls 1 per
                    // frame down to -5 while braking. Otherwise it returns toward 0, by 2 from
                    // above and by 1 from below. From 10 it reaches 0 in 5 frames.
                    if (this.cars[0].isFrenzy() || this.cars[0].boostTimer > 0) {
                        this.carShiftY = (byte) (this.carShiftY + 2);
                        if (this.carShiftY >= 10) {
                            this.carShiftY = 10;
                        }
                    } else if (this.cars[0].isBraking()) {
                        this.carShiftY = (byte) (this.carShiftY - 1);
                        if (this.carShiftY <= -5) {
                            this.carShiftY = -5;
                        }
                    } else if (this.carShiftY > 0) {
                        this.carShiftY = (byte) (this.carShiftY - 2);
                    } else if (this.carShiftY < 0) {
                        this.carShiftY = (byte) (this.carShiftY + 1);
                    }
                    for (int i = 0; i < this.cars.length; i++) {
                        this.cars[i].addBonusTick(this.frameDelta);
                        if (i == 0 && this.cars[i].getBonus() == 100) {
                            showHint((byte) 1);
                        }
                        this.cars[i].updateTurn(this.track.getDirectionAt(this.cars[i].trackPos));
                        boolean directionAboveHeading = moveCar(motion, i);
                        this.cars[i].advance(absValue(motion[1]), this.track.getTrackLength());
                        // When moveCar returns false, the sideways amount is reversed after the
                        // forward move has been applied.
                        if (!directionAboveHeading) {
                            motion[0] = -motion[0];
                        }
                        // The player's sideways amount is divided by 7 and the rivals' by 10, so
                        // the same value steers the player harder. For example, 70 gives 10 for
                        // the player and 7 for a rival.
                        int sideways = i == 0 ? motion[0] / 7 : motion[0] / 10;
                        this.cars[i].move(sideways, RoadRenderer.getHalfMaxScale());
                        this.cars[i].updateEffects(this.frameDelta);
                        this.cars[i].accelerate(this.frameDelta);
                        // The player is index 0, so the penalty timer counts down before any rival
                        // is checked in the same frame. A new collision sets 1000 ms only while
                        // the timer is at 0.
                        if (i == 0) {
                            if (this.penaltyTimer > 0) {
                                this.penaltyTimer -= this.frameDelta;
                            }
                            if (this.penaltyTimer < 0) {
                                this.penaltyTimer = 0;
                            }
                        } else {
                            if (this.penaltyTimer == 0 && this.cars[0].collidesWith(this.cars[i])) {
                                this.penaltyTimer = 1000;
                            }
                            updateCarSpeed(i);
                            updateCarAi(i);
                        }
                    }
                    this.blinkOn = !this.blinkOn;
                    // Only the first half of hintCodes is advanced. Each active code rises 5 per
                    // frame and is retired to -1 once it passes 80, which takes 17 frames from 0.
                    for (int i = 0; i < this.hintCodes.length / 2; i++) {
                        if (this.hintCodes[i] != -1) {
                            this.hintCodes[i] = (byte) (this.hintCodes[i] + 5);
                            if (this.hintCodes[i] > 80) {
                                this.hintCodes[i] = -1;
                            }
                        }
                    }
                    rankEntries();
                    this.track.updatePickups(this.frameDelta);
                    this.track.updateEffects();
                    if (this.cars[0].speed > 0) {
                        this.carBounce = (byte) ((this.carBounce + 1) % 2);
                    } else {
                        this.carBounce = 0;
                    }
                    // Look ahead along the track for the nearest rival in front of the player.
                    if (this.cars[0].actionQueue[1][0] == 2) {
                        // Offsets are scanned from 19 downward, so the first match is the rival
                        // furthest ahead inside the window, not the closest one. The scan stops
                        // when it reaches the player's own cell, and offsets below 3 never match.
                        // A match breaks out of the whole switch, which skips the reset of
                        // targetCar to -1 below; with no match, targetCar is cleared every
                        // frame.
                        for (int offset = 19; offset > 0 && this.cars[0].trackPos != this.track.wrapIndex(this.track.trackPosition + offset); offset--) {
                            if (offset >= 3) {
                                for (int rival = 1; rival < this.cars.length; rival++) {
                                    if (this.cars[rival].trackPos == this.track.wrapIndex(this.track.trackPosition + offset)) {
                                        this.targetCar = (byte) rival;
                                        break raceSwitch;
                                    }
                                }
                            }
                        }
                    }
                    this.targetCar = -1;
                    break;
                default:
                    break;
            }
            if (this.track != null) {
                this.track.updateTrack();
            }
        } else if (this.gameState == GameData.STATE_STORY_INTRO) {
            // Both branches show introTexts[currentLevel+1], and only the second also drops the
            // frame's keys.
            if (this.currentLevel == 0) {
                showDialog(8, GameData.introTexts[1]);
                this.currentLap = (byte) (this.currentLevel + 1);
            } else {
                this.currentLap = (byte) (this.currentLevel + 1);
                showDialog(8, GameData.introTexts[this.currentLevel + 1]);
                this.keyFlags = 0;
            }
        } else if (this.gameState == GameData.STATE_CHARACTER_SELECT) {
            updateCharacterSelect();
        } else if (this.gameState == GameData.STATE_FREE_RACE_SETUP) {
            updateFreeRaceSetup();
        } else if (this.gameState == GameData.STATE_CHALLENGE_LIST) {
            updateChallengeList();
        } else if (this.gameState == GameData.STATE_TITLE) {
            // Any key at all leaves the title screen.
            if (this.keyFlags != 0) {
                this.keyFlags = 0;
                enterScene(GameData.STATE_MENU);
            }
        } else if (this.gameState == GameData.STATE_CAR_SELECT) {
            updateControls();
        } else if (this.gameState == GameData.STATE_MUSIC_PROMPT) {
            handleTouch();
        } else if (this.gameState == GameData.STATE_DEMO_RACE) {
            updateGame();
        } else if (this.gameState == GameData.STATE_PROLOGUE) {
            if (this.leftSoftkey != null) {
                this.leftSoftkey = null;
            }
            if (this.rightSoftkey != null) {
                this.rightSoftkey = null;
            }
            if ((this.keyFlags & 0x100) == 256) {
                enterScene(GameData.STATE_CHARACTER_SELECT);
            } else {
                // The text scrolls up 3 per frame until it stops at 20. After that, 31 more
                // frames, about 3 seconds, pass before moving on to character select. The 0x100
                // key skips straight there.
                this.textScrollY = (short) (this.textScrollY - 3);
                if (this.textScrollY < 20) {
                    this.textScrollY = 20;
                    this.exitTimer = (byte) (this.exitTimer + 1);
                    if (this.exitTimer > 30) {
                        enterScene(GameData.STATE_CHARACTER_SELECT);
                    }
                }
            }
        } else if (this.gameState == GameData.STATE_ENDING) {
            handleBackKey();
        } else if (this.gameState == GameData.STATE_UNLOCK) {
            updateMenuInput();
        } else if (this.gameState == GameData.STATE_MORE_GAMES) {
            handleAction();
        } else if (this.gameState == GameData.STATE_EXIT) {
            handleActionAndExit();
        }
        // serviceRepaints waits until the paint has finished, so drawing counts toward the 100 ms
        // frame time measured in run.
        repaint();
        serviceRepaints();
    }

    protected final void paint(Graphics screen) {
        byte shakeOffset = 0;
        // Every frame starts from white with a full clip. This way a clip left over from a bar
        // draw in the last frame cannot cut off this one.
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, 360, 360);
        graphics.setClip(0, 0, 360, 360);
        // A portrait screen gets only the warning. The method returns before the blit, so nothing
        // else reaches the display.
        if (getWidth() < getHeight()) {
            screen.setColor(0);
            screen.fillRect(0, 0, getWidth(), getHeight());
            screen.setColor(16711680);
            // Anchor 20 is TOP | LEFT. Subtracting the string width and halving centres the text.
            screen.drawString("游戏不支持竖屏!", (getWidth() - font.stringWidth("游戏不支持竖屏!")) >> 1, getHeight() >> 1, 20);
            return;
        }
        // While running is false, a black screen asks for the left soft key and no scene is
        // drawn.
        if (!running) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 360, 360);
            graphics.setColor(16777215);
            graphics.drawString("按左软键继续", (360 - font.stringWidth("按左软键继续")) >> 1, 180, 20);
        } else if (gameState == 0) {
            // Phase 0 hands drawing to IntroScreen, and its return value sets introDone.
            introDone = IntroScreen.drawFrame(graphics);
        } else {
            if (gameState == GameData.STATE_LOADING) {
                graphics.setColor(0);
                this.graphics.fillRect(0, 0, 360, 360);
                for (int i = 0; i < 7; ++i) {
                    // Seven frames are laid out 25 px apart from x = 92. The selected one is
                    // raised 10 px.
                    drawRegion(this.graphics, this.loadingImages[0], GameData.ribbonRects[i][0], GameData.ribbonRects[i][1], GameData.ribbonRects[i][2], GameData.ribbonRects[i][3], 92 + i * 25, 280 - (this.loadingFrame == i ? 10 : 0));
                }
            } else if (gameState == GameData.STATE_MENU) {
                drawImage(graphics, this.backgroundImage, 0, 0);
                int top = 10 + this.menuScrollArrow.getHeight();
                // The top margin is mirrored at the bottom. Example: a 30 px arrow gives top = 40,
                // and with 4 visible rows each row is (360 − 80) / 4 = 70 px.
                int rowHeight = (360 - (top << 1)) / this.visibleRows;
                int firstRowY = top + (rowHeight >> 1) - (this.menuRowImages[0].getHeight() >> 1);
                // firstVisibleRow is the index of the first visible item. The up arrow appears only
                // when scrolled, and the down arrow only when items remain below the window.
                // blinkPhase moves each arrow 2 px per step, outward.
                if (this.firstVisibleRow > 0) {
                    drawImage(this.graphics, this.menuScrollArrow, (360 - this.menuScrollArrow.getWidth()) >> 1, 10 - (this.blinkPhase << 1), 1);
                }

                if (this.firstVisibleRow + this.visibleRows < this.itemCount) {
                    drawImage(this.graphics, this.menuScrollArrow, (360 - this.menuScrollArrow.getWidth()) >> 1, 350 - this.menuScrollArrow.getHeight() + (this.blinkPhase << 1));
                }

                for (int row = 0; row < this.visibleRows; ++row) {
                    drawImage(this.graphics, this.menuRowImages[0], this.rowSlideX[row] - 1 - (this.menuRowImages[0].getWidth() >> 1), firstRowY + row * rowHeight);
                    // Item labels are drawn only while menuSlideStep is −1.
                    if (this.menuSlideStep == -1) {
                        // The highlighted row is the cursor position minus the scroll offset.
                        // menuLabelOrder is read at row + firstVisibleRow, so every visible row needs an
                        // entry there.
                        if (row == this.cursorRow - this.firstVisibleRow) {
                            drawImage(this.graphics, this.menuRowImages[1], (360 - this.menuRowImages[1].getWidth()) >> 1, firstRowY + row * rowHeight);
                        }

                        if (row == this.cursorRow - this.firstVisibleRow) {
                            // Item 9 is plain text, red when selected and black otherwise. Item 3
                            // always uses one fixed rectangle. Other items take a 21 px strip at
                            // id × 21, so id 2 starts at source y 42.
                            if (GameData.menuLabelOrder[row + this.firstVisibleRow] == 9) {
                                this.graphics.setColor(16711680);
                                this.graphics.drawString(GameData.moreGamesLabel, (360 - this.font.stringWidth(GameData.moreGamesLabel)) >> 1, firstRowY + row * rowHeight + 5, 20);
                            } else if (GameData.menuLabelOrder[row + this.firstVisibleRow] == 3) {
                                drawRegion(this.graphics, this.labelImages[0], 40, 64, 40, 19, 160, firstRowY + row * rowHeight + 5);
                            } else {
                                drawRegion(this.graphics, this.labelImages[0], 0, GameData.menuLabelOrder[row + this.firstVisibleRow] * 21, this.labelImages[0].getWidth(), 21, (360 - this.labelImages[0].getWidth()) >> 1, firstRowY + row * rowHeight + 5);
                            }
                        } else if (GameData.menuLabelOrder[row + this.firstVisibleRow] == 9) {
                            this.graphics.setColor(0);
                            this.graphics.drawString(GameData.moreGamesLabel, (360 - this.font.stringWidth(GameData.moreGamesLabel)) >> 1, firstRowY + row * rowHeight + 5, 20);
                        } else if (GameData.menuLabelOrder[row + this.firstVisibleRow] == 3) {
                            drawRegion(this.graphics, this.labelImages[0], 40, 64, 40, 19, 160, firstRowY + row * rowHeight + 5);
                        } else {
                            drawRegion(this.graphics, this.labelImages[1], 0, GameData.menuLabelOrder[row + this.firstVisibleRow] * 21, this.labelImages[0].getWidth(), 21, (360 - this.labelImages[0].getWidth()) >> 1, firstRowY + row * rowHeight + 5);
                        }
                    }
                }

                this.drawBanner(this.graphics);
            } else if (gameState == GameData.STATE_CAR_SHOP) {
                drawImage(graphics, this.backgroundImage, 0, 0);
                this.drawPanel((360 - this.frameParts[0].getWidth()) >> 1, 0, 180, this.fadeImage, this.frameParts[1], this.frameParts[2], 0);
                drawImage(this.graphics, this.arrowImage3, 0, 360 - this.arrowImage3.getHeight());
                int rowY = this.frameParts[0].getHeight() + 5;
                drawRegion(this.graphics, this.bombImage, GameData.signRects[0][0], GameData.signRects[0][1], GameData.signRects[0][2], GameData.signRects[0][3], 130 - (GameData.signRects[0][2] >> 1), rowY);
                drawRegion(this.graphics, this.bombImage, GameData.signRects[1][0], GameData.signRects[1][1], GameData.signRects[1][2], GameData.signRects[1][3], 220 - (GameData.signRects[1][2] >> 1), rowY);
                rowY += 35;
                if (this.shopScroll != 0) {
                    drawRegion(this.graphics, this.pointerArrowImage, GameData.finishRects[0][0], GameData.finishRects[0][1], GameData.finishRects[0][2], GameData.finishRects[0][3], 180, rowY - 10);
                }

                // shopScroll is the scroll offset into carOrder, and maxSlots rows show from it
                // onward, 23 px apart. carOrder needs at least shopScroll + maxSlots entries.
                for (int slot = this.shopScroll; slot < this.shopScroll + this.maxSlots; ++slot) {
                    drawRegion(this.graphics, this.garageLabel, GameData.trackRects[this.carOrder[slot]][0], GameData.trackRects[this.carOrder[slot]][1], GameData.trackRects[this.carOrder[slot]][2], GameData.trackRects[this.carOrder[slot]][3], 130 - (GameData.trackRects[this.carOrder[slot]][2] >> 1), rowY);
                    // An owned car shows a sign where an unowned one shows its price.
                    if (this.carOwned[this.carOrder[slot]]) {
                        drawRegion(this.graphics, this.bombImage, GameData.signRects[2][0], GameData.signRects[2][1], GameData.signRects[2][2], GameData.signRects[2][3], 220 - (GameData.signRects[2][2] >> 1), rowY);
                    } else {
                        this.drawScore(this.graphics, 250, rowY, GameData.carPrices[this.carOrder[slot]]);
                    }

                    if (this.cursor == slot) {
                        drawImage(this.graphics, this.coinImage, 130 - (this.coinImage.getWidth() >> 1), rowY - 5);
                    }

                    rowY += 23;
                }

                if (this.shopScroll + this.maxSlots != this.carOrder.length) {
                    drawRegion(this.graphics, this.pointerArrowImage, GameData.finishRects[0][0], GameData.finishRects[0][1], GameData.finishRects[0][2], GameData.finishRects[0][3], 180, rowY, 1);
                }

                int barY = 200;
                // The preview picture and the row highlight use cursor directly as an index into
                // carImages, not through carOrder.
                drawImage(this.graphics, this.carImages[this.cursor], 73, 200);

                for (int stat = 0; stat < 4; ++stat) {
                    drawRegion(this.graphics, this.barImage, GameData.hudRects[0][0], GameData.hudRects[0][1], GameData.hudRects[0][2], GameData.hudRects[0][3], 73 + this.carImages[this.cursor].getWidth() + 3, barY + 13);
                    drawRegion(this.graphics, this.statLabelImage, GameData.digitRects[stat][0], GameData.digitRects[stat][1], GameData.digitRects[stat][2], GameData.digitRects[stat][3], 73 + this.carImages[this.cursor].getWidth() + 3, barY);
                    // The clip width scales shownStats against a full bar of 350 units. Example: a
                    // 100 px bar with a value of 175 shows 50 px. The clip must be reset before
                    // the next stat, or later draws would be cut off.
                    this.graphics.setClip(73 + this.carImages[this.cursor].getWidth() + 3 + 8, barY + 13 + 2, this.shownStats[stat] * GameData.hudRects[1][2] / 350, GameData.hudRects[1][3]);
                    drawRegion(this.graphics, this.barImage, GameData.hudRects[1][0], GameData.hudRects[1][1], GameData.hudRects[1][2], GameData.hudRects[1][3], 73 + this.carImages[this.cursor].getWidth() + 3 + 8, barY + 13 + 2);
                    this.graphics.setClip(0, 0, 360, 360);
                    barY += 24;
                }

                this.drawScore(this.graphics, 180, 330, this.score);
                this.drawBanner(this.graphics);
            } else if (gameState == GameData.STATE_UPGRADE) {
                drawImage(graphics, this.backgroundImage, 0, 0);
                this.drawPanel((360 - this.frameParts[0].getWidth()) >> 1, 0, 180, this.borderImage, this.frameParts[1], this.frameParts[2], 0);
                drawImage(this.graphics, this.arrowImage3, 0, 360 - this.arrowImage3.getHeight());
                int carY = this.frameParts[0].getHeight() + 10;
                drawImage(this.graphics, this.carImages[this.carSlot], (360 - this.carImages[this.carSlot].getWidth()) >> 1, carY);
                drawRegion(this.graphics, this.garageLabel, GameData.trackRects[this.ownedCars[this.carSlot]][0], GameData.trackRects[this.ownedCars[this.carSlot]][1], GameData.trackRects[this.ownedCars[this.carSlot]][2], GameData.trackRects[this.ownedCars[this.carSlot]][3], (360 - GameData.trackRects[this.ownedCars[this.carSlot]][2]) >> 1, carY + 60);
                // The left and right arrows appear only when more than one stage exists. They
                // drift outward by blinkPhase.
                if (this.ownedCarCount > 1) {
                    drawRegion(this.graphics, this.pointerArrowImage, GameData.finishRects[1][0], GameData.finishRects[1][1], GameData.finishRects[1][2], GameData.finishRects[1][3], 50 - GameData.finishRects[1][2] - this.blinkPhase, carY + 30, 2);
                    drawRegion(this.graphics, this.pointerArrowImage, GameData.finishRects[1][0], GameData.finishRects[1][1], GameData.finishRects[1][2], GameData.finishRects[1][3], 310 + this.blinkPhase, carY + 30);
                }

                int barY = 200;

                for (int stat = 0; stat < 4; ++stat) {
                    drawRegion(this.graphics, this.barImage, GameData.hudRects[0][0], GameData.hudRects[0][1], GameData.hudRects[0][2], GameData.hudRects[0][3], 73, barY + 13);
                    drawRegion(this.graphics, this.statLabelImage, GameData.digitRects[stat][0], GameData.digitRects[stat][1], GameData.digitRects[stat][2], GameData.digitRects[stat][3], 73, barY);
                    if (this.carUpgradeLevels[this.carSlot][stat] != GameData.carUpgrades[this.ownedCars[this.carSlot]][stat]) {
                        // preview of the next upgrade level
                        this.graphics.setClip(81, barY + 13 + 2, (GameData.carStats[this.ownedCars[this.carSlot]][stat] + 5 * (this.carUpgradeLevels[this.carSlot][stat] + 1)) * GameData.hudRects[1][2] / 350, GameData.hudRects[1][3]);
                        drawRegion(this.graphics, this.barImage, GameData.hudRects[2][0], GameData.hudRects[2][1], GameData.hudRects[2][2], GameData.hudRects[2][3], 81, barY + 13 + 2);
                    }

                    // Each upgrade level adds 5 units to the base stat, and 350 units fill the
                    // whole bar. The clip, not the source rectangle, sets the bar's length. That
                    // is why the clip is reset right after the draw.
                    this.graphics.setClip(81, barY + 13 + 2, (GameData.carStats[this.ownedCars[this.carSlot]][stat] + 5 * this.carUpgradeLevels[this.carSlot][stat]) * GameData.hudRects[1][2] / 350, GameData.hudRects[1][3]);
                    drawRegion(this.graphics, this.barImage, GameData.hudRects[1][0], GameData.hudRects[1][1], GameData.hudRects[1][2], GameData.hudRects[1][3], 81, barY + 13 + 2);
                    this.graphics.setClip(0, 0, 360, 360);

                    // Pips below the owned level are filled, and the rest are empty. On the active
                    // stat, the price and marker sit on the first pip not yet bought. A stat at
                    // its maximum shows statMaxImage instead.
                    for (int pip = 0; pip < GameData.carUpgrades[this.ownedCars[this.carSlot]][stat]; ++pip) {
                        if (pip < this.carUpgradeLevels[this.carSlot][stat]) {
                            drawRegion(this.graphics, this.doorImage, GameData.fontRects[1][0], GameData.fontRects[1][1], GameData.fontRects[1][2], GameData.fontRects[1][3], 73 + GameData.hudRects[0][2] + 2 + pip * GameData.fontRects[1][2], barY + 13);
                        } else {
                            drawRegion(this.graphics, this.doorImage, GameData.fontRects[2][0], GameData.fontRects[2][1], GameData.fontRects[2][2], GameData.fontRects[2][3], 73 + GameData.hudRects[0][2] + 2 + pip * GameData.fontRects[1][2], barY + 13);
                        }

                        if (pip == this.carUpgradeLevels[this.carSlot][stat] && this.activeSlot == stat) {
                            this.drawScore(this.graphics, 73 + GameData.hudRects[0][2] + 15 + pip * 13, barY, GameData.carPriceTable[this.ownedCars[this.carSlot]]);
                            drawRegion(this.graphics, this.doorImage, GameData.fontRects[0][0], GameData.fontRects[0][1], GameData.fontRects[0][2], GameData.fontRects[0][3], 73 + GameData.hudRects[0][2] + pip * GameData.fontRects[1][2], barY + 11);
                        }
                    }

                    if (stat == this.activeSlot && this.carUpgradeLevels[this.carSlot][this.activeSlot] == GameData.carUpgrades[this.ownedCars[this.carSlot]][this.activeSlot]) {
                        drawImage(this.graphics, this.statMaxImage, 93, barY + 2);
                    }

                    barY += 24;
                }

                this.drawScore(this.graphics, 180, 330, this.score);
                this.drawBanner(this.graphics);
            } else if (gameState == GameData.STATE_RACE) {
                if (track != null) {
                    this.track.drawRoad(this.graphics, 180, 360, (this.dirtyFlags & 2) != 2);
                    // The road scene is skipped while bit 2 is set. It is also skipped under the
                    // bit-4 overlay, unless screenId is 21.
                    if ((this.dirtyFlags & 2) != 2 && ((this.dirtyFlags & 4) != 4 || this.screenId == 21)) {
                        // road segments are drawn back to front
                        for (int segment = 19; segment >= 0; --segment) {
                            // The loop index counts screen segments, while wrapIndex turns it into
                            // a track index. Cars, pickups and effects match on the track index
                            // but are placed with the screen segment.
                            int segmentIndex = this.track.wrapIndex(segment + this.track.trackPosition);
                            this.drawItemShadows(segmentIndex, segment);

                            for (int carIndex = 0; carIndex < this.cars.length; ++carIndex) {
                                if (this.cars[carIndex].trackPos == segmentIndex) {
                                    // The lane is scaled by this segment's width over maxScale. A
                                    // rival's lateral offset therefore narrows with distance. It
                                    // is also taken relative to the player's lane, so the player
                                    // stays at x = 180.
                                    int laneOffset = this.track.getSegmentWidth(segment) * this.cars[carIndex].getLane() / RoadRenderer.maxScale;
                                    if (carIndex == 0) {
                                        // The player car alone gets the full set of effect images.
                                        // It is drawn at a fixed x of 180, lifted by carShiftY
                                        // and carBounce.
                                        this.cars[carIndex].draw(this.graphics, 180, 360 - this.track.roadPoints[segment][1] - this.carShiftY - this.carBounce, 0, this.carBodyImages[this.cars[carIndex].kind], this.carWheelImages[this.cars[carIndex].role], this.buttonImage, this.charImage, this.buttonImages[0], this.buttonImages[1], this.pauseIconImage, this.dustImage, this.boxImage, this.carImage, null, this.pitImage);
                                    } else {
                                        this.cars[carIndex].draw(this.graphics, 180 + this.track.roadPoints[segment][0] + laneOffset - this.cars[0].getLane(), 360 - this.track.roadPoints[segment][1], segment, this.carBodyImages[this.cars[carIndex].kind], this.carWheelImages[this.cars[carIndex].role], this.buttonImage, null, null, null, null, null, null, null, this.backIconImage, null);
                                    }
                                }

                                if (carIndex == this.targetCar) {
                                    if (absValue(this.focusPoint[0] - this.cars[carIndex].screenX) > 7 || absValue(this.focusPoint[1] - this.cars[carIndex].screenY) > 7) {
                                        this.focusPoint[0] = this.cars[carIndex].screenX;
                                        this.focusPoint[1] = this.cars[carIndex].screenY;
                                    }

                                    drawRegion(this.graphics, this.carImage, GameData.shadowRects[this.targetMarkFrame][0], GameData.shadowRects[this.targetMarkFrame][1], GameData.shadowRects[this.targetMarkFrame][2], GameData.shadowRects[this.targetMarkFrame][3], this.focusPoint[0] - GameData.shadowRects[this.targetMarkFrame][2] / 2, this.focusPoint[1] - GameData.shadowRects[this.targetMarkFrame][3] / 2);
                                }
                            }

                            this.track.drawPickups(this.graphics, 180, 360, segmentIndex, segment, this.helpImage);
                            this.track.drawEffects(this.graphics, 180, 360, this.cars[0].getLap(), segmentIndex, segment, this.exitImage);
                            this.track.drawMilestoneImages(this.graphics, 180, 360, segmentIndex, segment, this.arrowImages);
                        }

                        // Shells are drawn only after every segment has been drawn, so it happens
                        // once per frame, after the cars are placed.
                        for (int carIndex = 0; carIndex < this.cars.length; ++carIndex) {
                            this.cars[carIndex].drawSlots();
                        }

                        this.track.drawFinishGate(this.graphics, 180, 360);
                        drawRegion(this.graphics, this.backImage, GameData.roadRects[0][0], GameData.roadRects[0][1], GameData.roadRects[0][2], GameData.roadRects[0][3], 10, 10);
                        int hudX = 10 + GameData.roadRects[0][2];
                        byte lap = this.cars[0].getLap();
                        // Lap 0 is shown as 1, and laps past raceLaps are held at raceLaps. This
                        // keeps the roadRects glyph index within lap + 3. The row then reads
                        // current lap, roadRects[3], and then the total.
                        if (this.cars[0].getLap() == 0) {
                            lap = 1;
                        }

                        if (this.cars[0].getLap() > RoadRenderer.raceLaps) {
                            lap = RoadRenderer.raceLaps;
                        }

                        drawRegion(this.graphics, this.backImage, GameData.roadRects[lap + 3][0], GameData.roadRects[lap + 3][1], GameData.roadRects[lap + 3][2], GameData.roadRects[lap + 3][3], hudX, 10);
                        hudX += GameData.roadRects[lap + 3][2];
                        drawRegion(this.graphics, this.backImage, GameData.roadRects[3][0], GameData.roadRects[3][1], GameData.roadRects[3][2], GameData.roadRects[3][3], hudX, 10);
                        hudX += GameData.roadRects[3][2];
                        drawRegion(this.graphics, this.backImage, GameData.roadRects[RoadRenderer.raceLaps + 3][0], GameData.roadRects[RoadRenderer.raceLaps + 3][1], GameData.roadRects[RoadRenderer.raceLaps + 3][2], GameData.roadRects[RoadRenderer.raceLaps + 3][3], hudX, 10);
                        hudX += GameData.roadRects[RoadRenderer.raceLaps + 3][2];
                        drawRegion(this.graphics, this.backImage, GameData.roadRects[1][0], GameData.roadRects[1][1], GameData.roadRects[1][2], GameData.roadRects[1][3], hudX, 10);
                        this.track.drawMinimap(this.graphics, 10, 35);

                        for (int carIndex = 1; carIndex < this.cars.length; ++carIndex) {
                            this.track.drawMinimapMarker(this.graphics, 10, 35, this.cars[carIndex].trackPos, false);
                        }

                        this.track.drawMinimapMarker(this.graphics, 10, 35, this.cars[0].trackPos, true);
                        int panelX = 360 - this.scoreImage.getWidth() - 5;
                        drawImage(this.graphics, this.scoreImage, panelX, 0);
                        drawImage(this.graphics, this.boardImage, panelX + GameData.badgeRects[3][0], 0 + GameData.badgeRects[3][1]);
                        drawRegion(this.graphics, this.backImage, GameData.roadRects[0][0], GameData.roadRects[0][1], GameData.roadRects[0][2], GameData.roadRects[0][3], panelX + 10, 15);
                        drawRegion(this.graphics, this.backImage, GameData.roadRects[this.cars[0].place + 3][0], GameData.roadRects[this.cars[0].place + 3][1], GameData.roadRects[this.cars[0].place + 3][2], GameData.roadRects[this.cars[0].place + 3][3], panelX + 10 + GameData.roadRects[0][2], 15);
                        drawRegion(this.graphics, this.backImage, GameData.roadRects[2][0], GameData.roadRects[2][1], GameData.roadRects[2][2], GameData.roadRects[2][3], panelX + 10 + GameData.roadRects[0][2] + GameData.roadRects[this.cars[0].place + 3][2], 15);
                        // The lap time comes from the player car's getRaceTime, and the running total
                        // is drawn right-aligned below the panel.
                        this.drawTime(this.graphics, panelX + 10, 30, this.cars[0].getRaceTime());
                        int totalY = 0 + (this.scoreImage.getHeight() + 5);
                        drawText(new StringBuffer().append(GameData.totalLabel).append(this.score).toString(), this.graphics, 16711680, 360 - this.font.stringWidth(new StringBuffer().append(GameData.totalLabel).append(this.score).toString()), totalY);
                        int gaugeY = 360 - this.bridgeImage.getHeight();
                        drawImage(this.graphics, this.bridgeImage, 0, gaugeY);
                        this.graphics.setColor(16711680);
                        int needleAngle;
                        if (!this.cars[0].isFrenzy() && this.cars[0].boostTimer <= 0) {
                            // The needle sweeps up to 160 units at top speed. It may sweep up to
                            // 210 while frenzy or a boost timer is active, so it can pass the
                            // normal maximum.
                            needleAngle = this.cars[0].speed * 160 / this.cars[0].getMaxSpeed();
                        } else {
                            needleAngle = this.cars[0].speed * 210 / this.cars[0].getMaxSpeed();
                        }

                        int sinValue = RoadRenderer.sin(needleAngle);
                        int cosValue = RoadRenderer.cos(needleAngle);
                        // sin and cos come back scaled by 65536, and the shift by 16 undoes that.
                        // Example: a length of 40 with cos equal to 65536 gives needleX = 40.
                        int needleX = (GameData.badgeRects[6][2] - GameData.badgeRects[6][0]) * cosValue >> 16;
                        int needleY = (GameData.badgeRects[6][2] - GameData.badgeRects[6][0]) * sinValue >> 16;
                        this.graphics.drawLine(0 + GameData.badgeRects[6][0], gaugeY + GameData.badgeRects[6][1], needleX + GameData.badgeRects[6][0], needleY + gaugeY + GameData.badgeRects[6][1]);
                        this.drawNumber(this.graphics, GameData.badgeRects[2][0] + 20, gaugeY + GameData.badgeRects[2][1], this.cars[0].speed);
                        // getBonus is read as a percentage: the clip shows bonus/100 of the bar
                        // width. Source rows in fuelBarImage are 13 px apart and 12 px tall,
                        // selected by gaugeFrame.
                        int fuelWidth = this.fuelBarImage.getWidth() * this.cars[0].getBonus() / 100;
                        this.graphics.setClip(0 + GameData.badgeRects[1][0], gaugeY + GameData.badgeRects[1][1], fuelWidth, 12);
                        drawRegion(this.graphics, this.fuelBarImage, 0, this.gaugeFrame * 13, 46, 12, 0 + GameData.badgeRects[1][0], gaugeY + GameData.badgeRects[1][1]);
                        this.graphics.setClip(0, 0, 360, 360);
                        int itemX = 360 - this.barrierImage.getWidth();
                        int itemY = 360 - this.barrierImage.getHeight();
                        drawImage(this.graphics, this.barrierImage, itemX, itemY);
                        // An action queue entry of −1 is empty. Otherwise index 0 picks the icon
                        // and index 1 picks a 7 px wide count glyph from blockImage.
                        if (this.cars[0].actionQueue[1][0] != -1) {
                            drawImage(this.graphics, this.numberImages[this.cars[0].actionQueue[1][0]], itemX + GameData.badgeRects[4][0], itemY + GameData.badgeRects[4][1]);
                            drawRegion(this.graphics, this.blockImage, this.cars[0].actionQueue[1][1] * 7, 0, 7, 10, itemX + GameData.badgeRects[4][0] + 18, itemY + GameData.badgeRects[4][1] + 18);
                        }

                        if (this.cars[0].actionQueue[0][0] != -1) {
                            drawImage(this.graphics, this.numberImages[this.cars[0].actionQueue[0][0]], itemX + GameData.badgeRects[5][0], itemY + GameData.badgeRects[5][1]);
                            drawRegion(this.graphics, this.blockImage, this.cars[0].actionQueue[0][1] * 7, 0, 7, 10, itemX + GameData.badgeRects[5][0] + 15, itemY + GameData.badgeRects[5][1] + 15);
                        }

                        if (this.turnAlertTimer != 0 && this.turnAlertBlink != 2 && this.turnAlertSide == 1) {
                            // In `360 - w >> 1` the subtraction binds tighter than the shift, so
                            // this centres the image. turnAlertBlink picks the upper or lower half of
                            // alertImage, and a turnAlertBlink of 2 shows nothing.
                            drawRegion(this.graphics, this.alertImage, 0, this.turnAlertBlink * (this.alertImage.getHeight() >> 1), this.alertImage.getWidth(), this.alertImage.getHeight() >> 1, 360 - this.alertImage.getWidth() >> 1, 360 - this.alertImage.getHeight() >> 1);
                        } else if (this.turnAlertTimer != 0 && this.turnAlertBlink != 2 && this.turnAlertSide == 2) {
                            drawRegion(this.graphics, this.alertImage, 0, this.turnAlertBlink * (this.alertImage.getHeight() >> 1), this.alertImage.getWidth(), this.alertImage.getHeight() >> 1, 360 - this.alertImage.getWidth() >> 1, 360 - this.alertImage.getHeight() >> 1, 2);
                        }

                        for (int popup = 0; popup < this.hintCodes.length / 2; ++popup) {
                            if (this.hintCodes[popup] != -1) {
                                // A popup past 61 is drawn at x = 0 only on even values, so it
                                // flashes. At 61 or below it slides in from the left at x = value
                                // − 61. A value of −1 marks a free popup slot.
                                if (this.hintCodes[popup] > 61 && this.hintCodes[popup] % 2 == 0) {
                                    drawImage(this.graphics, this.arrowImages2[this.hintCodes[popup + 3]], 0, 200);
                                } else if (this.hintCodes[popup] <= 61) {
                                    drawImage(this.graphics, this.arrowImages2[this.hintCodes[popup + 3]], this.hintCodes[popup] - 61, 200);
                                }
                            }
                        }

                        // The boost hint shows only with a full bonus and blinkOn set.
                        if (this.cars[0].getBonus() == 100 && this.blinkOn) {
                            this.drawOutlinedText(GameData.keyMenuOptions[1], 360 - this.font.stringWidth(GameData.keyMenuOptions[1]) >> 1, 340 - lineHeight);
                        }

                        if (this.gameMode == 2) {
                            int lineY = 80;
                            // Each challenge line is shown only when its eventScripts column is
                            // set. Column 4 uses −1 for unset, and the others use 0. Lines stack
                            // by lineHeight + 2 and turn red above difficulty 1. challengeIndex
                            // must index a valid row whenever gameMode is 2.
                            if (GameData.eventScripts[this.challengeIndex][1] != 0) {
                                int textX = 360 - this.font.stringWidth(new StringBuffer().append(GameData.challengeRules[0]).append(GameData.eventScripts[this.challengeIndex][1]).append(GameData.challengeRules[1]).toString());
                                drawText(new StringBuffer().append(GameData.challengeRules[0]).append(GameData.eventScripts[this.challengeIndex][1]).append(GameData.challengeRules[1]).toString(), this.graphics, this.targetMarkFrame > 1 ? 16711680 : 16777215, textX, 80);
                                lineY = 80 + (lineHeight + 2);
                            }

                            if (GameData.eventScripts[this.challengeIndex][4] != -1) {
                                int textX = 360 - this.font.stringWidth(new StringBuffer().append(GameData.challengeRules[2]).append(GameData.eventScripts[this.challengeIndex][4]).append(GameData.challengeRules[3]).toString());
                                drawText(new StringBuffer().append(GameData.challengeRules[2]).append(GameData.eventScripts[this.challengeIndex][4]).append(GameData.challengeRules[3]).toString(), this.graphics, this.targetMarkFrame > 1 ? 16711680 : 16777215, textX, lineY);
                                lineY += lineHeight + 2;
                            }

                            if (GameData.eventScripts[this.challengeIndex][5] != 0) {
                                int textX = 360 - this.font.stringWidth(new StringBuffer().append(GameData.challengeRules[4]).append(this.challengeCounts[2]).append(GameData.challengeRules[7]).append(GameData.eventScripts[this.challengeIndex][5]).append(GameData.challengeRules[3]).toString());
                                drawText(new StringBuffer().append(GameData.challengeRules[4]).append(this.challengeCounts[2]).append(GameData.challengeRules[7]).append(GameData.eventScripts[this.challengeIndex][5]).append(GameData.challengeRules[3]).toString(), this.graphics, this.targetMarkFrame > 1 ? 16711680 : 16777215, textX, lineY);
                                lineY += lineHeight + 2;
                            }

                            if (GameData.eventScripts[this.challengeIndex][6] != 0) {
                                // A value of 1 in column 6 uses a fixed message. Any other value
                                // is inserted into a sentence.
                                if (GameData.eventScripts[this.challengeIndex][6] == 1) {
                                    int textX = 360 - this.font.stringWidth(GameData.challengeRules[5]);
                                    drawText(GameData.challengeRules[5], this.graphics, this.targetMarkFrame > 1 ? 16711680 : 16777215, textX, lineY);
                                } else {
                                    int textX = 360 - this.font.stringWidth(new StringBuffer().append(GameData.challengeRules[8]).append(GameData.eventScripts[this.challengeIndex][6]).append(GameData.challengeRules[9]).toString());
                                    drawText(new StringBuffer().append(GameData.challengeRules[8]).append(GameData.eventScripts[this.challengeIndex][6]).append(GameData.challengeRules[9]).toString(), this.graphics, this.targetMarkFrame > 1 ? 16711680 : 16777215, textX, lineY);
                                }

                                lineY += lineHeight + 2;
                            }

                            if (GameData.eventScripts[this.challengeIndex][8] != 0) {
                                int textX = 360 - this.font.stringWidth(new StringBuffer().append(GameData.challengeRules[6]).append(this.challengeCounts[1]).append(GameData.challengeRules[7]).append(GameData.eventScripts[this.challengeIndex][8]).toString());
                                drawText(new StringBuffer().append(GameData.challengeRules[6]).append(this.challengeCounts[1]).append(GameData.challengeRules[7]).append(GameData.eventScripts[this.challengeIndex][8]).toString(), this.graphics, this.targetMarkFrame > 1 ? 16711680 : 16777215, textX, lineY);
                            }
                        }

                        if (this.phase == 1 && this.startTime != 0L) {
                            // start countdown: 2, 1, 0, then the "go" frame
                            int countdown = 2 - (int) ((System.currentTimeMillis() - this.startTime) / 1000L);
                            if (countdown < -1) {
                                countdown = -1;
                            }

                            if (countdown == -1) {
                                drawRegion(this.graphics, this.badgeImage, GameData.tileRects[3][0], GameData.tileRects[3][1], GameData.tileRects[3][2], GameData.tileRects[3][3], 360 - GameData.tileRects[3][2] >> 1, 360 - GameData.tileRects[3][3] >> 1);
                            } else {
                                drawRegion(this.graphics, this.badgeImage, GameData.tileRects[countdown][0], GameData.tileRects[countdown][1], GameData.tileRects[countdown][2], GameData.tileRects[countdown][3], 360 - GameData.tileRects[countdown][2] >> 1, 360 - GameData.tileRects[countdown][3] >> 1);
                            }
                        }

                        if (shownLap != -1) {
                            // shownLap counts from 1, so tile shownLap − 1 is centred.
                            // tileRects[4] and tileRects[5] sit 5 px to either side of it.
                            drawRegion(this.graphics, this.badgeImage, GameData.tileRects[4][0], GameData.tileRects[4][1], GameData.tileRects[4][2], GameData.tileRects[4][3], 180 - GameData.tileRects[4][2] - 5 - (GameData.tileRects[shownLap - 1][2] >> 1), 360 - GameData.tileRects[4][3] >> 1);
                            drawRegion(this.graphics, this.badgeImage, GameData.tileRects[shownLap - 1][0], GameData.tileRects[shownLap - 1][1], GameData.tileRects[shownLap - 1][2], GameData.tileRects[shownLap - 1][3], 360 - GameData.tileRects[shownLap - 1][2] >> 1, 360 - GameData.tileRects[shownLap - 1][3] >> 1);
                            drawRegion(this.graphics, this.badgeImage, GameData.tileRects[5][0], GameData.tileRects[5][1], GameData.tileRects[5][2], GameData.tileRects[5][3], 185 + (GameData.tileRects[shownLap - 1][2] >> 1), 360 - GameData.tileRects[5][3] >> 1);
                        }

                        if (this.cars[0].isBoosting() && this.phase == 3) {
                            this.graphics.setColor(16777215);

                            // The loop bound calls shuffleSlots on every pass, not once.
                            // controlKeys holds 12 entries and lineEnds holds 4, which caps
                            // what these loops may read.
                            for (int line = 0; line < this.shuffleSlots(); ++line) {
                                this.graphics.drawLine(this.cars[0].screenX + GameData.offsetTable[this.controlKeys[line]][0], this.cars[0].screenY + GameData.offsetTable[this.controlKeys[line]][1] - 50, this.cars[0].screenX + GameData.offsetTable[this.controlKeys[line]][2], this.cars[0].screenY + GameData.offsetTable[this.controlKeys[line]][3] - 50);
                            }

                            this.graphics.setColor(10526880);

                            for (int line = 0; line < this.shuffleLanes(); ++line) {
                                this.graphics.drawLine(this.cars[0].screenX + GameData.lightRects[this.lineEnds[line]][0], this.cars[0].screenY + GameData.lightRects[this.lineEnds[line]][1], this.cars[0].screenX + GameData.lightRects[this.lineEnds[line]][2], this.cars[0].screenY + GameData.lightRects[this.lineEnds[line]][3]);
                            }
                        }
                    }
                }
            } else if (gameState == GameData.STATE_STORY_INTRO) {
                graphics.setColor(742588);
                this.graphics.fillRect(0, 0, 360, 360);
            } else if (gameState == GameData.STATE_CHARACTER_SELECT) {
                drawCarList();
            } else if (gameState == GameData.STATE_FREE_RACE_SETUP) {
                drawOptionsMenu();
            } else if (gameState == GameData.STATE_CHALLENGE_LIST) {
                drawLevelList();
            } else if (gameState == GameData.STATE_TITLE) {
                if (titleImage != null) {
                    drawImage(this.graphics, this.titleImage, (360 - this.titleImage.getWidth()) >> 1, (360 - this.titleImage.getHeight()) >> 1);
                }

                drawImage(this.graphics, this.footerImage, (360 - this.footerImage.getWidth()) >> 1, 340 - this.footerImage.getHeight());
            } else if (gameState == GameData.STATE_CAR_SELECT) {
                drawCarSelect();
            } else if (gameState == GameData.STATE_MUSIC_PROMPT) {
                graphics.setColor(0);
                this.graphics.fillRect(0, 0, 360, 360);
                drawText(GameData.musicOptions[0], this.graphics, GameData.bgColorOne, (360 - this.font.stringWidth(GameData.musicOptions[0])) >> 1, 180);
                // Each string is drawn twice, 1 px apart, in two colours to give a shadow. The
                // prompt line is red while blinkFrame / 2 is 0.
                drawText(GameData.musicOptions[0], this.graphics, GameData.bgColorTwo, ((360 - this.font.stringWidth(GameData.musicOptions[0])) >> 1) + 1, 181);
                if (this.blinkFrame / 2 == 0) {
                    drawText(GameData.musicOptions[1], this.graphics, 16711680, (360 - this.font.stringWidth(GameData.musicOptions[1])) >> 1, 210);
                } else {
                    drawText(GameData.musicOptions[1], this.graphics, 16777215, (360 - this.font.stringWidth(GameData.musicOptions[1])) >> 1, 210);
                }

                drawText(GameData.yesLabel, this.graphics, GameData.bgColorOne, 2, 358 - lineHeight);
                drawText(GameData.yesLabel, this.graphics, GameData.bgColorTwo, 3, 359 - lineHeight);
                drawText(GameData.noLabel, this.graphics, GameData.bgColorOne, 358 - charWidth, 358 - lineHeight);
                drawText(GameData.noLabel, this.graphics, GameData.bgColorTwo, 359 - charWidth, 359 - lineHeight);
            } else if (gameState == GameData.STATE_DEMO_RACE) {
                drawGame();
            } else if (gameState == GameData.STATE_PROLOGUE) {
                drawPrologueText();
            } else if (gameState == GameData.STATE_ENDING) {
                drawEndingText();
            } else if (gameState == GameData.STATE_UNLOCK) {
                drawUnlockScreen();
            } else if (gameState == GameData.STATE_MORE_GAMES) {
                drawLinkScreen();
            } else if (gameState == GameData.STATE_EXIT) {
                drawExitScreen();
            }

            // The overlay from paintScreen is drawn over whatever scene was drawn above. Screen 7
            // then blanks it into the exit confirmation and clears leftSoftkey and rightSoftkey.
            // paintFrame draws last, on top of everything.
            if ((dirtyFlags & 4) == 4) {
                paintScreen();
                if (screenId == 7) {
                    leftSoftkey = null;
                    rightSoftkey = null;
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 360, 360);
                    graphics.setColor(16777215);
                    graphics.drawString("确定退出", (360 - font.stringWidth("确定退出")) >> 1, (360 - charWidth) >> 1, 20);
                    graphics.drawString(GameData.yesLabel, 2, 360 - lineHeight, 20);
                    graphics.drawString(GameData.noLabel, 358 - charWidth, 360 - lineHeight, 20);
                }
            }

            drawSoftkeys();
            if ((dirtyFlags & 2) == 2) {
                paintFrame();
            }
        }

        // updateShake must run before effectMode is read, so the offset matches this frame.
        // swayOffsets alternates ±5 px vertically, and −1 means no shake.
        if (running) {
            updateShake();
            if (effectMode != -1) {
                shakeOffset = swayOffsets[effectMode];
            }

            // The 360 × 360 scene is blitted at x = 140 on the real screen. It is shaken only
            // while running is true.
            drawImage(screen, backBuffer, 140, shakeOffset + 0);
        } else {
            drawImage(screen, backBuffer, 140, 0);
        }

        screen.drawImage(cornerImages[0], 0, 0, 20);
        screen.drawImage(cornerImages[1], 500, 0, 20);
    }

    private void playMusic(boolean loopForever) {
        if (musicVolume == 0) {
            return;
        }

        if (musicPlayer == null) {
            musicPlayer = new MidiPlayer();
        }

        // The same musicTrack value is passed for both arguments. If the load fails, trackIndex is
        // reset to -1 and the load is tried once more before playing anyway.
        if (musicPlayer.loadTrack(musicTrack, musicTrack)) {
            musicPlayer.setVolume(musicVolume);
            musicPlayer.start(loopForever ? -1 : 1);
        } else {
            // Reset the track and load it again before starting
            musicPlayer.trackIndex = -1;
            musicPlayer.loadTrack(musicTrack, musicTrack);
            musicPlayer.setVolume(musicVolume);
            musicPlayer.start(loopForever ? -1 : 1);
        }

    }

    private void stopMusic() {
        if(musicPlayer != null)
            musicPlayer.stop();
    }

    protected final void keyPressed(int keyCode) {
        if (keyCode == -6) {
            keyFlags |= 0x80;
        } else if (keyCode == -7) {
            keyFlags |= 0x100;
        } else if (keyCode == 50 || keyCode == -1) {
            keyFlags |= 1;
        } else if (keyCode == 56 || keyCode == -2) {
            keyFlags |= 2;
        } else if (keyCode == 52 || keyCode == -3) {
            keyFlags |= 4;
        } else if (keyCode == 54 || keyCode == -4) {
            keyFlags |= 8;
        } else if (keyCode == 49) {
            keyFlags |= 0x20;
        } else if (keyCode == 51) {
            keyFlags |= 0x40;
        } else if (keyCode == 53 || keyCode == -5) {
            keyFlags |= 0x10;
        } else {
            // A key not listed above replaces every held bit with 983040 (0xF0000, bits 16 to 19)
            // instead of adding a bit. The touch codes 48 and 55 also land here.
            keyFlags = 983040;
        }
    }

    protected final void pointerPressed(int x, int y) {
        touchPending = true;

        /*
         * Find the touched area
         */
        boolean touched = false;
        int index = -1;
        // The first rectangle that contains the point wins, so the order of layoutRects decides
        // overlaps.
        for (int i = 0; i < GameData.layoutRects.length; i++) {
            touched = pointInRect(x, y, GameData.layoutRects[i][0], GameData.layoutRects[i][1], GameData.layoutRects[i][2], GameData.layoutRects[i][3]);
            if (touched) {
                index = i;
                break;
            }
        }

        if (index != -1) {
            /*
             * Map the touched area to a virtual key
             */
            touchPending = false;

            switch (index) {
                case 0:
                    keyPressed(-6);
                    break;
                case 1:
                    keyPressed(-7);
                    break;
                case 2:
                    keyPressed(-1);
                    break;
                case 3:
                    keyPressed(-2);
                    break;
                case 4:
                    keyPressed(-3);
                    break;
                case 5:
                    keyPressed(-4);
                    break;
                case 6:
                    keyPressed(49);
                    break;
                case 7:
                    keyPressed(51);
                    break;
                case 8:
                    keyPressed(-5);
                    break;
                case 9:
                    keyPressed(48);
                    break;
                default:
                    keyPressed(55);
            }

        } else {
            /*
             * Remember the touched point
             */
            pointerPos[0] = (short) (x - 140);
            pointerPos[1] = (short) y;
        }
    }

    protected final void pointerReleased(int x, int y) {
        touchPending = false;
        // Lifting the finger clears every flag, including those held by physical keys.
        keyFlags = 0;
    }

    protected final void keyReleased(int keyCode) {
        if (keyFlags == 0) {
            return;
        }

        /* clear the flag of the released key */
        if (keyCode == -6 && (keyFlags & 0x80) == 0x80) {
            keyFlags ^= 0x80;
        } else if (keyCode == -7 && (keyFlags & 0x100) == 0x100) {
            keyFlags ^= 0x100;
        } else if ((keyCode == 50 || keyCode == -1) && (keyFlags & 1) == 1) {
            keyFlags ^= 1;
        } else if ((keyCode == 56 || keyCode == -2) && (keyFlags & 2) == 2) {
            keyFlags ^= 2;
        } else if ((keyCode == 52 || keyCode == -3) && (keyFlags & 4) == 4) {
            keyFlags ^= 4;
        } else if ((keyCode == 54 || keyCode == -4) && (keyFlags & 8) == 8) {
            keyFlags ^= 8;
        } else if (keyCode == 49 && (keyFlags & 0x20) == 0x20) {
            keyFlags ^= 0x20;
        } else if (keyCode == 51 && (keyFlags & 0x40) == 0x40) {
            keyFlags ^= 0x40;
        } else if ((keyCode == 53 || keyCode == -5) && (keyFlags & 0x10) == 0x10) {
            keyFlags ^= 0x10;
        }
    }

    /**
     * Best times and names go to a separate store keyed by GameData.rankingStoreName, as one record
     * written row by row. Any failure is dropped silently.
     */
    private void saveScores() {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream dataOut = new DataOutputStream(buffer);
        try {
            for (int i = 0; i < bestTimes.length; i++) {
                for (int j = 0; j < bestTimes[i].length; j++) {
                    dataOut.writeInt(bestTimes[i][j]);
                    dataOut.writeUTF(bestNames[i][j]);
                }
            }
            dataOut.close();
            byte[] bytes = buffer.toByteArray();
            saveStore = RecordStore.openRecordStore(GameData.rankingStoreName, true);
            if (saveStore.getNumRecords() > 0) { // update the stored set
                saveStore.setRecord(1, bytes, 0, bytes.length);
            } else {
                saveStore.addRecord(bytes, 0, bytes.length);
            }
        } catch (Exception e) {
        } finally {
            try {
                saveStore.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Reads the layout saveState writes, field for field and in the same order; any change to one
     * method must be made in the other. Returns true only when a saved record was read; both a
     * fresh default state and an exception give false.
     */
    private boolean loadState() {
        try {
            saveStore = RecordStore.openRecordStore(GameData.productIdentifier, true);
            if (saveStore.getNumRecords() > 0) {
                byte[] bytes = saveStore.getRecord(1);
                DataInputStream dataIn = new DataInputStream(new ByteArrayInputStream(bytes));
                storyStarted = dataIn.readBoolean();
                for (int i = 0; i < carOwned.length; i++) {
                    carOwned[i] = dataIn.readBoolean();
                }
                for (int i = 0; i < clearFlags.length; i++) {
                    clearFlags[i] = dataIn.readBoolean();
                }
                finished = dataIn.readBoolean();
                currentLevel = dataIn.readByte();
                playerCar = dataIn.readByte();
                playerCharacter = dataIn.readByte();
                ownedCarCount = dataIn.readInt();
                carUpgradeLevels = new byte[ownedCarCount][4];
                ownedCars = new byte[ownedCarCount];
                for (int i = 0; i < ownedCarCount; i++) {
                    for (int j = 0; j < 4; j++) {
                        carUpgradeLevels[i][j] = dataIn.readByte();
                    }
                }
                for (int i = 0; i < ownedCarCount; i++) {
                    ownedCars[i] = dataIn.readByte();
                }
                score = dataIn.readInt();
                for (int i = 0; i < 8; i++) {
                    achieved[i] = dataIn.readBoolean();
                }
                for (int i = 0; i < bonusFlags.length; i++) {
                    bonusFlags[i] = dataIn.readBoolean();
                }
                return true;
            }
            // No record yet: only car 0 is owned, and one stage exists, mapping to car 0 with all
            // four carUpgradeLevels bytes zero.
            storyStarted = false;
            for (int i = 1; i < carOwned.length; i++) {
                carOwned[i] = false;
            }
            carOwned[0] = true;
            for (int i = 0; i < clearFlags.length; i++) {
                clearFlags[i] = false;
            }
            ownedCarCount = 1;
            ownedCars = new byte[ownedCarCount];
            ownedCars[0] = 0;
            carUpgradeLevels = new byte[ownedCarCount][4];
            for (int j = 0; j < 4; j++) {
                for (int i = 0; i < ownedCarCount; i++) {
                    carUpgradeLevels[i][j] = 0;
                }
            }
            currentLevel = 0;
            finished = false;
            score = 0;
            for (int i = 0; i < 8; i++) {
                achieved[i] = false;
            }
            for (int i = 0; i < bonusFlags.length; i++) {
                bonusFlags[i] = false;
            }
        } catch (RecordStoreNotOpenException ex) {
            ex.printStackTrace();
        } catch (InvalidRecordIDException ex) {
            ex.printStackTrace();
        } catch (RecordStoreException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            try {
                saveStore.closeRecordStore();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Stores everything as the single record 1 of the productIdentifier store, so later saves
     * overwrite it. carOwned, clearFlags and bonusFlags are written at their current lengths, so
     * loadState must have arrays of the same lengths ready before it reads.
     */
    private void saveState() {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream dataOut = new DataOutputStream(buffer);
        try {
            dataOut.writeBoolean(storyStarted);
            for (int i = 0; i < carOwned.length; i++) {
                dataOut.writeBoolean(carOwned[i]);
            }
            for (int i = 0; i < clearFlags.length; i++) {
                dataOut.writeBoolean(clearFlags[i]);
            }
            dataOut.writeBoolean(finished);
            dataOut.writeByte(currentLevel);
            dataOut.writeByte(playerCar);
            dataOut.writeByte(playerCharacter);
            dataOut.writeInt(ownedCarCount);
            for (int i = 0; i < ownedCarCount; i++) {
                for (int j = 0; j < 4; j++) {
                    dataOut.writeByte(carUpgradeLevels[i][j]);
                }
            }
            for (int i = 0; i < ownedCarCount; i++) {
                dataOut.writeByte(ownedCars[i]);
            }
            dataOut.writeInt(score);
            for (int i = 0; i < 8; i++) {
                dataOut.writeBoolean(achieved[i]);
            }
            for (int i = 0; i < bonusFlags.length; i++) {
                dataOut.writeBoolean(bonusFlags[i]);
            }
            dataOut.close();
            byte[] bytes = buffer.toByteArray();
            saveStore = RecordStore.openRecordStore(GameData.productIdentifier, true);
            if (saveStore.getNumRecords() > 0) { // update the stored set
                saveStore.setRecord(1, bytes, 0, bytes.length);
            } else {
                saveStore.addRecord(bytes, 0, bytes.length);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        } catch (RecordStoreFullException ex) {
            ex.printStackTrace();
        } catch (RecordStoreNotFoundException ex) {
            ex.printStackTrace();
        } catch (RecordStoreException ex) {
            ex.printStackTrace();
        } finally {
            try {
                saveStore.closeRecordStore();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    private static void drawWrappedText(String text, Graphics graphics, int color, int x, int y, int width) {
        int left = x;

        graphics.setColor(color);
        for (int i = 0; i < text.length(); i++) {
            // A newline breaks the line only when something has been drawn on it.
            if (text.charAt(i) == '\n' && left != x) {
                left = x;
                y += lineHeight + 1;
            } else if (text.charAt(i) == '@') {
                graphics.setColor(0xFF0000);
            } else {
                drawChars(text, graphics, i, 1, left, y);
                left += charWidth;
                // Wraps as soon as the next character would pass x + width.
                if (left + charWidth > width + x) {
                    left = x;
                    y += lineHeight + 1;
                }
            }
        }
    }

    /**
     * Estimates from length alone and ignores newlines. Example: 50 chars, width 120, charWidth 6
     * gives 20 per line, 50 / 20 + 1 = 3 lines. width must be at least charWidth, or the division
     * by zero throws.
     */
    private static short measureTextHeight(String text, int width) {
        int length = text.length() / (width / charWidth) + 1;
        return (short) (length * (lineHeight + 1));
    }

    /**
     * Right-aligned: x is where the last digit goes, and each earlier digit is drawn 11 pixels
     * further left. number must not be negative, because '-' gives a negative table index.
     */
    private void drawNumber(Graphics graphics, int x, int y, int number) {
        String value = "" + number;
        char[] data = value.toCharArray();
        for (int i = data.length - 1; i >= 0; i--) {
            drawRegion(graphics, glyphs, GameData.numberRects[data[i] - '0'][0], GameData.numberRects[data[i] - '0'][1],
                    GameData.numberRects[data[i] - '0'][2], GameData.numberRects[data[i] - '0'][3], x, y);
            x -= 11;
        }
    }

    /**
     * Same right alignment with a 7-pixel step; coinRects[10] is drawn one step left of the first
     * digit.
     */
    private void drawScore(Graphics graphics, int x, int y, int number) {
        String value = "" + number;
        char[] data = value.toCharArray();
        for (int i = data.length - 1; i >= 0; i--) {
            drawRegion(graphics, crashImage, GameData.coinRects[data[i] - '0'][0], GameData.coinRects[data[i] - '0'][1],
                    GameData.coinRects[data[i] - '0'][2], GameData.coinRects[data[i] - '0'][3], x, y);
            x -= 7;
        }
        drawRegion(graphics, crashImage, GameData.coinRects[10][0], GameData.coinRects[10][1],
                GameData.coinRects[10][2], GameData.coinRects[10][3], x, y);
    }

    private void drawTime(Graphics graphics, int x, int y, int runTime) {
        if (glyphs == null) {
            System.err.println("time number is null");
            return;
        }

        // runTime counts hundredths of a second (6000 per minute). Example: 12345 is drawn as 02,
        // entry 10, 03, entry 10, 45. runTime must stay below 600000, or this first index goes
        // past 9.
        int index = runTime / 60000;
        drawRegion(graphics, glyphs, GameData.numberRects[index][0], GameData.numberRects[index][1],
                GameData.numberRects[index][2], GameData.numberRects[index][3], x, y);
        x += GameData.numberRects[index][2];

        index = (runTime / 6000) % 10;
        drawRegion(graphics, glyphs, GameData.numberRects[index][0], GameData.numberRects[index][1],
                GameData.numberRects[index][2], GameData.numberRects[index][3], x, y);
        x += GameData.numberRects[index][2];

        drawRegion(graphics, glyphs, GameData.numberRects[10][0], GameData.numberRects[10][1],
                GameData.numberRects[10][2], GameData.numberRects[10][3], x, y);
        x += GameData.numberRects[10][2];

        // seconds
        index = ((runTime % 6000) / 100) / 10;
        drawRegion(graphics, glyphs, GameData.numberRects[index][0], GameData.numberRects[index][1],
                GameData.numberRects[index][2], GameData.numberRects[index][3], x, y);
        x += GameData.numberRects[index][2];

        index = ((runTime % 6000) / 100) % 10;
        drawRegion(graphics, glyphs, GameData.numberRects[index][0], GameData.numberRects[index][1],
                GameData.numberRects[index][2], GameData.numberRects[index][3], x, y);
        x += GameData.numberRects[index][2];

        drawRegion(graphics, glyphs, GameData.numberRects[10][0], GameData.numberRects[10][1],
                GameData.numberRects[10][2], GameData.numberRects[10][3], x, y);
        x += GameData.numberRects[10][2];

        // fractions
        index = (runTime % 100) / 10;
        drawRegion(graphics, glyphs, GameData.numberRects[index][0], GameData.numberRects[index][1],
                GameData.numberRects[index][2], GameData.numberRects[index][3], x, y);
        x += GameData.numberRects[index][2];

        index = (runTime % 100) % 10;
        drawRegion(graphics, glyphs, GameData.numberRects[index][0], GameData.numberRects[index][1],
                GameData.numberRects[index][2], GameData.numberRects[index][3], x, y);
    }

    /**
     * Ranks by lap, then trackPos, larger first, and stores each car's 1-based place in its place field.
     */
    private void rankEntries() {
        byte[] indices = new byte[cars.length];
        for (int i = 0; i < cars.length; i++) {
            indices[i] = (byte) i;
        }
        byte swap;
        for (int row = 0; row < cars.length; row++) {
            for (int col = row + 1; col < cars.length; col++) {
                if (cars[col].lap > cars[indices[row]].lap
                        || (cars[col].lap == cars[indices[row]].lap && cars[col].trackPos > cars[indices[row]].trackPos)) {
                    swap = indices[row];
                    indices[row] = indices[col];
                    indices[col] = swap;
                }
            }
        }
        for (int i = 0; i < cars.length; i++) {
            cars[indices[i]].place = (byte) (i + 1);
        }
    }

    /**
     * Refuses any change that would take score below zero and leaves it untouched. Example: score
     * 50, delta -80 gives false. The result is capped at 99999999, eight digits.
     */
    public final boolean addScore(int delta) {
        if (score < -delta) {
            return false;
        }
        score += delta;
        if (score > 99999999) {
            score = 99999999;
        }
        return true;
    }

    /**
     * First pass counts the cars with a positive price and the second fills carOrder with their
     * indices in ascending order.
     */
    private void buildUnlockList() {
        int count = 0;
        for (int j = 0; j < GameData.carPrices.length; j++) {
            if (GameData.carPrices[j] > 0) {
                count++;
            }
        }
        carOrder = new byte[count];
        int next = 0;
        for (int k = 0; k < GameData.carPrices.length; k++) {
            if (GameData.carPrices[k] > 0) {
                carOrder[next] = (byte) k;
                next++;
            }
        }
    }

    /**
     * level must be at least 1 (stageIndexes[level - 1]), and playerRole must be 0..7 because of
     * the roles swap. challengeIndex must be set from its initial -1 before this runs. If no stage
     * maps to player, cars[0] stays null.
     */
    private void buildChallengeRace(int level, int player, int playerRole) {
        cars = null;
        cars = new Racer[level + 1];
        byte[] roles = new byte[8];
        // {0,1,2,3,4,5,6,7}
        for (int i = 0; i < roles.length; i++) {
            roles[i] = (byte) i;
        }
        // swap roles 0 and playerRole, so the player gets playerRole
        roles[0] = (byte) playerRole;
        roles[playerRole] = 0;

        byte[] upgrades = new byte[4];

        for (int i = 0; i < ownedCarCount; i++) {
            if (ownedCars[i] == player) {
                cars[0] = new Racer((byte) player, true, this.carUpgradeLevels[i], (byte) playerRole, this);
                loadCarBodyImage(player);
                loadCarWheelImage(playerRole);
                break;
            }
        }
        for (int i = 1; i < cars.length; i++) {
            for (int j = 0; j < upgrades.length; j++) {
                // Each opponent stat is the smaller of the driver cap and that car's upgrade
                // value.
                upgrades[j] = GameData.eventScripts[challengeIndex][11] <= GameData.carUpgrades[GameData.stageIndexes[level - 1][i - 1]][j]
                        ? GameData.eventScripts[challengeIndex][11]
                        : GameData.carUpgrades[GameData.stageIndexes[level - 1][i - 1]][j];
            }

            cars[i] = new Racer(GameData.stageIndexes[level - 1][i - 1], false, upgrades, roles[i], this);

            loadCarBodyImage(GameData.stageIndexes[level - 1][i - 1]);
            loadCarWheelImage(roles[i]);
        }
    }

    /**
     * Opponents are random car indices from randomInt(0, rewardTable[level - 1][0]). Each stat is
     * capped at rewardTable[level - 1][1], and every blinkPattern entry gets rewardTable[level -
     * 1][2].
     */
    private void buildFreeRace(int level, byte player, byte playerRole) {

        byte[] roles = new byte[8];
        // {0,1,2,3,4,5,6,7}
        for (int i = 0; i < roles.length; i++) {
            roles[i] = (byte) i;
        }
        // swap roles 0 and playerRole, so the player gets playerRole
        roles[0] = playerRole;
        roles[playerRole] = 0;
        cars = null;
        cars = new Racer[level + 1];

        byte[] opponentCars = new byte[level]; // Car indices, player excluded, randomized
        for (int i = 0; i < opponentCars.length; i++) {
            opponentCars[i] = (byte) randomInt(0, GameData.rewardTable[level - 1][0]);
        }

        byte[][] opponentUpgrades = new byte[level][4];
        blinkPattern = new byte[level];
        for (int i = 0; i < opponentUpgrades.length; i++) {
            for (int j = 0; j < opponentUpgrades[i].length; j++) {
                opponentUpgrades[i][j] = GameData.rewardTable[level - 1][1] <= GameData.carUpgrades[opponentCars[i]][j]
                        ? GameData.rewardTable[level - 1][1]
                        : GameData.carUpgrades[opponentCars[i]][j];
            }
            blinkPattern[i] = GameData.rewardTable[level - 1][2];
        }

        // Prepare loading images
        loadCarBodyImage(player);
        loadCarWheelImage(playerRole);
        for (int i = 1; i < cars.length; i++) {
            loadCarBodyImage(opponentCars[i - 1]);
            loadCarWheelImage(roles[i]);
        }

        // Stays null when no stage maps to player.
        byte[] playerUpgrades = null;
        for (int i = 0; i < ownedCarCount; i++) {
            if (ownedCars[i] == player) {
                playerUpgrades = carUpgradeLevels[i];
                break;
            }
        }
        cars[0] = new Racer(player, true, playerUpgrades, playerRole, this);
        for (int i = 1; i < cars.length; i++) {
            cars[i] = new Racer(opponentCars[i - 1], false, opponentUpgrades[i - 1], roles[i], this);
        }
    }

    /**
     * Always a full grid of eight. trackSegments[roadIdx][0..6] are the opponent cars and entry 7
     * is their stat cap. playerCar is the player's car and playerCharacter its label slot, so playerCharacter must be
     * 0..7.
     */
    private void buildStoryRace(byte roadIdx) {
        cars = null;
        cars = new Racer[8];
        byte[] roles = new byte[8];
        // Array: {0,1,2,3,4,5,6,7}
        for (int i = 0; i < roles.length; i++) {
            roles[i] = (byte) i;
        }
        // swap roles 0 and playerCharacter, so the player gets playerCharacter
        roles[0] = playerCharacter;
        roles[playerCharacter] = 0;
        // load the corresponding skin
        boardImage = loadImage(IMG_PORTRAIT_BASE + playerCharacter);
        for (int i = 0; i < roles.length; i++) {
            loadCarWheelImage(i);
        }
        byte[] gridCars = new byte[8];
        gridCars[0] = playerCar; // prepare player's car index
        for (int i = 0; i < 7; i++) {
            gridCars[i + 1] = GameData.trackSegments[roadIdx][i]; // the opponents' cars for this road
        }

        byte[] playerUpgrades = null;
        // Retrieve the player's upgrade levels
        for (int i = 0; i < ownedCarCount; i++) {
            if (ownedCars[i] == playerCar) {
                playerUpgrades = carUpgradeLevels[i];
                break;
            }
        }
        cars[0] = new Racer(playerCar, true, playerUpgrades, playerCharacter, this);
        // Prepare loading images
        loadCarBodyImage(playerCar);

        byte[][] opponentUpgrades = new byte[7][4];
        for (int i = 1; i < gridCars.length; i++) {
            for (int j = 0; j < opponentUpgrades[i - 1].length; j++) {
                opponentUpgrades[i - 1][j] = GameData.trackSegments[roadIdx][7] <= GameData.carUpgrades[gridCars[i]][j]
                        ? GameData.trackSegments[roadIdx][7]
                        : GameData.carUpgrades[gridCars[i]][j];
            }
        }

        for (int i = 1; i < cars.length; i++) {
            cars[i] = new Racer(gridCars[i], false, opponentUpgrades[i - 1], roles[i], this);
            loadCarBodyImage(gridCars[i]);
        }
    }

    /**
     * Anchored at bottom centre. Example: a 20 x 30 frame at (100, 200) is drawn from (90, 170).
     */
    public final void drawFrame(int x, int y, int idx, int dir) {
        drawRegion(graphics, frameImages[idx], GameData.animFrames[idx][dir][0], GameData.animFrames[idx][dir][1],
                GameData.animFrames[idx][dir][2], GameData.animFrames[idx][dir][3],
                x - (GameData.animFrames[idx][dir][2] >> 1),
                y - GameData.animFrames[idx][dir][3]);
    }

    /**
     * Anchored at the centre of the icon rectangle.
     */
    public final void drawIcon(int x, int y, int type) {
        drawRegion(graphics, buildImage, GameData.obstacleRects[type][0], GameData.obstacleRects[type][1],
                GameData.obstacleRects[type][2], GameData.obstacleRects[type][3],
                x - (GameData.obstacleRects[type][2] >> 1),
                y - (GameData.obstacleRects[type][3] >> 1));
    }

  public final void drawTrack(int frame) {
    // Subtraction binds before the shift, so this centres the sprite. A 100-pixel-wide rect is
    // drawn at x 130 on the 360-wide screen.
    drawRegion(graphics, rideImage, GameData.playerRects[frame][0], GameData.playerRects[frame][1], GameData.playerRects[frame][2], GameData.playerRects[frame][3], 360 - GameData.playerRects[frame][2] >> 1, 400 - GameData.playerRects[frame][3] >> 1);
  }

  public final void drawArrow(int cx, int cy, int frame) {
    // The arrow is anchored at its bottom centre on (cx, cy).
    drawImage(graphics, arrowImages[frame], cx - (arrowImages[frame].getWidth() >> 1), cy - arrowImages[frame].getHeight());
  }

  private void drawItemShadows(int itemId, int row) {
    if (trackItems == null) {
      return;
    }
    int smoke = getFrameIndex(row);
    graphics.setColor(4473924);

    for (int i = 0; i < trackItems.length; ++i) {
      if (trackItems[i][0] == itemId) {
        int offset = track.getSegmentWidth(row) * trackItems[i][1] / RoadRenderer.maxScale;
        graphics.fillRoundRect(180 + track.roadPoints[row][0] + offset - cars[0].getLane() - (GameData.smokeRects[smoke][2] >> 1), 360 - track.roadPoints[row][1] - GameData.smokeRects[smoke][3] + (GameData.smokeRects[smoke][3] << 1) / 3, GameData.smokeRects[smoke][2], GameData.smokeRects[smoke][3] / 2, GameData.smokeRects[smoke][2], GameData.smokeRects[smoke][3] / 2);
        drawRegion(graphics, fireTruckImage, GameData.smokeRects[smoke][0], GameData.smokeRects[smoke][1], GameData.smokeRects[smoke][2], GameData.smokeRects[smoke][3], 180 + track.roadPoints[row][0] + offset - cars[0].getLane() - (GameData.smokeRects[smoke][2] >> 1), 360 - track.roadPoints[row][1] - GameData.smokeRects[smoke][3]);
      }
    }
  }

  //Para outros carros
  public final void stopOtherCars(Racer racer) {
    for (int i = 0; i < cars.length; ++i) {
      if (cars[i] != racer) {
        cars[i].animFlags |= 4;
        cars[i].setEffectTimer(1);
      }
    }
  }

  public final void wakeFollowingCars(int place, boolean includeSecond, boolean hard, int position, short strength) {
    int placeAhead = place - 1;
    boolean farBehind = false;
    // Places (the place field) run from 1 to cars.length, so the place before 1 wraps around to
    // the last one.
    if (placeAhead == 0) {
      placeAhead = cars.length;
    }

    int distance;
    for (int i = 0; i < cars.length; ++i) {
      if (cars[i].place == placeAhead && cars[i].place != place) {
        // This is the distance measured forward from position to the car, adding the track length
        // when the car's trackPos is not ahead of position.
        distance = cars[i].trackPos > position ? cars[i].trackPos - position : position + track.getTrackLength() - cars[i].trackPos;
        if (distance > 40 && hard) {
          farBehind = true;
        }

        cars[i].animFrames[4] = 0;
        cars[i].animFlags |= 8;
        cars[i].addSlot(hard, (short) (cars[i].trackPos > position ? cars[i].trackPos - position : position + track.getTrackLength() - cars[i].trackPos), strength, farBehind);
      }
    }

    if (includeSecond) {
      int secondPlaceAhead = placeAhead - 1;
      if (secondPlaceAhead == 0) {
        secondPlaceAhead = cars.length;
      }

      for (int i = 0; i < cars.length; ++i) {
        if (cars[i].place == secondPlaceAhead && cars[i].place != place && secondPlaceAhead != placeAhead) {
          distance = cars[i].trackPos > position ? cars[i].trackPos - position : position + track.getTrackLength() - cars[i].trackPos;
          if (distance > 40 && hard) {
            farBehind = true;
          }

          cars[i].animFrames[4] = 0;
          cars[i].animFlags |= 8;
          cars[i].addSlot(hard, (short) (cars[i].trackPos > position ? cars[i].trackPos - position : position + track.getTrackLength() - cars[i].trackPos), strength, farBehind);
        }
      }
    }

  }

  //Adiciona o item na caixa 
  public final void addSlotItem(int item) {
    // Slots in the first half hold -1 when empty. When every slot is taken, the item is dropped.
    for (int i = 0; i < hintCodes.length / 2; ++i) {
      if (hintCodes[i] == -1) {
        hintCodes[i] = 0;
        hintCodes[i + hintCodes.length / 2] = (byte) item;
        break;
      }
    }

  }

  public final void drawSignal(int segment, int spriteIdx, int lateral) {
    // Rows are drawn from far to near, so nearer sprites end up on top. The lateral offset is
    // scaled by that row's segment width over maxScale.
    for (int row = 19; row >= 0; --row) {
      if (segment == track.wrapIndex(row + track.trackPosition)) {
        int offset = track.getSegmentWidth(row) * lateral / RoadRenderer.maxScale;
        int x = 180 + track.roadPoints[row][0] - cars[0].getLane() + offset;
        int y = 360 - track.roadPoints[row][1];
        drawRegion(graphics, ambulanceImage, GameData.opponentRects[spriteIdx][0], GameData.opponentRects[spriteIdx][1], GameData.opponentRects[spriteIdx][2], GameData.opponentRects[spriteIdx][3], x - (GameData.opponentRects[spriteIdx][2] >> 1), y);
      }
    }

  }

  private void updateCarSpeed(int carIdx) {
    // There is a dead zone of ±20 around the centre. Outside it the car is steered back toward the
    // middle.
    if (cars[carIdx].getLane() < -20) {
      cars[carIdx].applyControl((byte) 4);
    } else if (cars[carIdx].getLane() > 20) {
      cars[carIdx].applyControl((byte) 2);
    } else {
      cars[carIdx].applyControl((byte) 1);
    }

    for (int i = 1; i < cars.length; ++i) {
      // Laps are counted in, so a car one lap up at segment 10, with the player at 190 on a
      // 200-segment track, has a gap of 20.
      int gap = (cars[i].getLap() - cars[0].getLap()) * track.getTrackLength() + cars[i].trackPos - cars[0].trackPos;
      // Only cars whose place is within 2 of the player's get the gap as a bonus. All others are
      // reset to 0.
      if (absValue(cars[i].place - cars[0].place) < 3) {
        cars[i].setSpeedPenalty(gap);
      } else {
        cars[i].setSpeedPenalty(0);
      }
    }

  }

  private void updateCarAi(int carIdx) {
    if (cars[carIdx].getBonus() == 100 && gameState == GameData.STATE_RACE) {
      cars[carIdx].addStatus((byte) 4);
      cars[carIdx].resetCombo();
    } else {
      if (cars[carIdx].actionQueue[1][0] != -1 && cars[carIdx].cooldown == 0) {
        // The cooldown keeps a queued order from running again for the next 10 ticks.
        cars[carIdx].cooldown = 10;
        switch (cars[carIdx].actionQueue[1][0]) {
          case 0:
          case 1:
          case 3:
          case 4:
          case 5:
            cars[carIdx].executeOrder(null);
            break;
          case 2:
            // Rows 19 down to 3 ahead are searched, so any car on one of those rows gets the
            // order.
            for (int ahead = 19; ahead > 2; --ahead) {
              for (int other = 0; other < cars.length; ++other) {
                if (cars[other].trackPos == track.wrapIndex(ahead + cars[carIdx].trackPos)) {
                  cars[carIdx].executeOrder(cars[other]);
                }
              }
            }
        }
      }

    }
  }

  private void loadCarBodyImage(int index) {
    // Images load on first use and are kept for later calls.
    if (carBodyImages[index] == null) {
      carBodyImages[index] = loadImage(BaseCanvas.CAR_BODY_IMAGE + index);
    }

  }

  private void loadCarWheelImage(int index) {
    if (carWheelImages[index] == null) {
      carWheelImages[index] = loadImage(BaseCanvas.CAR_WHEEL_IMAGE + index);
    }

  }

  private void resetRace() {
    int i;
    for (i = cars.length - 1; i >= 0; --i) {
      cars[i].reset();
      cars[i].applyUpgrades();
    }

    // -1 marks every power-up slot as empty, which addSlotItem relies on.
    for (i = 0; i < hintCodes.length; ++i) {
      hintCodes[i] = -1;
    }

    layoutCars();
    gameState = GameData.STATE_RACE;
    dirtyFlags = 0;
    phase = 1;
    shownLap = -1;
    lapShownMillis = 0L;
    track.clearEffects();
    if (gameMode == 2 && GameData.eventScripts[challengeIndex][3] != 0) {
      cars[0].actionQueue[1][0] = 4;
      cars[0].actionQueue[1][1] = 3;
    }
    if (gameMode == 2) {
      for (i = 0; i < challengeCounts.length; ++i) {
        challengeCounts[i] = 0;
      }
    }

    targetCar = -1;
    turnAlertTimer = 0;
    turnAlertSide = 0;
    trackItems = null;
    resumeMusic();
  }

  private void layoutCars() {
    int lane = RoadRenderer.maxScale >> 2;
    int spacing = cars.length - 1;
    // The last car starts 3 segments before the line with place 1. Each earlier car is placed
    // spacing segments behind the next one.
    cars[cars.length - 1].trackPos = track.getTrackLength() - 3;
    cars[cars.length - 1].place = 1;
    cars[cars.length - 1].lane = lane;
    lane -= RoadRenderer.maxScale >> 1;

    for (int i = cars.length - 2; i >= 0; --i) {
      switch (track.theme) {
        case 0:
          cars[i].heading = 307;
          break;
        case 1:
          cars[i].heading = 339;
          break;
        case 2:
          cars[i].heading = 90;
          break;
        case 3:
          cars[i].heading = 90;
          break;
        case 4:
          cars[i].heading = 90;
          break;
        case 5:
          cars[i].heading = 307;
      }

      cars[i].trackPos = cars[i + 1].trackPos - spacing;
      cars[i].lane = lane;
      cars[i].place = (byte) (cars.length - i);
      // Car 0 is always placed in lane 0 and returns early. The lines after the loop run only when
      // there is a single car.
      if (i == 0) {
        cars[i].lane = 0;
        cars[i].trackPos = cars[i + 1].trackPos - spacing;
        track.updateTrack();
        return;
      }

      lane -= RoadRenderer.maxScale >> 1;
      // Unary minus binds before the shift. Once the lane passes minus a quarter of maxScale, it
      // wraps to plus a quarter, and the gap between rows shrinks by half the car count, but never
      // below 1.
      if (lane < -RoadRenderer.maxScale >> 2) {
        lane = RoadRenderer.maxScale >> 2;
        spacing -= cars.length / 2;
        if (spacing < 1) {
          spacing = 1;
        }
      }
    }

    track.updateTrack();
    track.currentAngle = track.getTargetAngle();
  }

  // Grava o nome digitado no quadro de recordes
  public final void commandAction(Command command, Displayable displayable) {
    if (command == okCommand) {
      String name;
      // The limit counts bytes in the platform's default encoding, not characters, so a single
      // multi-byte character can already use up the two-byte budget.
      if ((name = nameField.getString()).getBytes().length > 2) {
        if (alert == null) {
          alert = new Alert("\u63d0\u793a", "\u4e0d\u80fd\u8d85\u8fc72\u4e2a\u5b57", null, AlertType.WARNING);
        }
        alert.setTimeout(1000);
        display.setCurrent(alert, form);
        return;
      }
      // The new time goes into the first free slot (-1), or else overwrites the last slot, which
      // the sort below keeps as the slowest entry.
      for (int i = 0; i < bestTimes[rankingPage].length; i++) {
        if (bestTimes[rankingPage][i] == -1 || i == bestTimes[rankingPage].length - 1) {
          bestTimes[rankingPage][i] = lapTimes[bestIndex];
          bestNames[rankingPage][i] = name;
          highlightIndex = (byte) i;
          break;
        }
      }
      // Ordenação por seleção, acompanhando a linha destacada
      for (int i = 0; i < bestTimes[rankingPage].length - 1; i++) {
        int min = i;
        for (int j = i + 1; j < bestTimes[rankingPage].length; j++) {
          if (bestTimes[rankingPage][j] != -1 && bestTimes[rankingPage][min] > bestTimes[rankingPage][j]) {
            min = j;
          }
        }
        if (min != i) {
          if (highlightIndex == min) {
            highlightIndex = (byte) i;
          }
          int time = bestTimes[rankingPage][min];
          bestTimes[rankingPage][min] = bestTimes[rankingPage][i];
          bestTimes[rankingPage][i] = time;
          String swapName = bestNames[rankingPage][min];
          bestNames[rankingPage][min] = bestNames[rankingPage][i];
          bestNames[rankingPage][i] = swapName;
        }
      }
      saveScores();
      showDialog(5, null);
      display.setCurrent(this);
      running = true;
      resumeMusic();
      return;
    }
  }

  private byte shuffleSlots() {
    int i;
    for (i = 0; i < controlKeys.length; ++i) {
      controlKeys[i] = (byte) i;
    }

    for (i = 0; i < controlKeys.length; ++i) {
      int swapIdx = randomInt(i, GameData.offsetTable.length);
      byte tmp = controlKeys[i];
      controlKeys[i] = controlKeys[swapIdx];
      controlKeys[swapIdx] = tmp;
    }

    return (byte) randomInt(3, GameData.offsetTable.length);
  }

  private byte shuffleLanes() {
    int i;
    for (i = 0; i < lineEnds.length; ++i) {
      lineEnds[i] = (byte) i;
    }

    for (i = 0; i < lineEnds.length; ++i) {
      int swapIdx = randomInt(i, lineEnds.length);
      byte tmp = lineEnds[i];
      lineEnds[i] = lineEnds[swapIdx];
      lineEnds[swapIdx] = tmp;
    }

    return (byte) randomInt(0, lineEnds.length);
  }

  public final void drawLapCounter(int x, int y) {
    // Only 1 or 10 is shown. The units tile is centred on x, and for 10 a "1" tile is placed to
    // its left, one digit-width over.
    int laps = gameMode == 2 ? 1 : 10;
    drawRegion(graphics, rankTileImage, GameData.trackTileRects[laps % 10][0], GameData.trackTileRects[laps % 10][1], GameData.trackTileRects[laps % 10][2], GameData.trackTileRects[laps % 10][3], x - (GameData.trackTileRects[laps % 10][2] >> 1), y);
    if (laps >= 10) {
      drawRegion(graphics, rankTileImage, GameData.trackTileRects[1][0], GameData.trackTileRects[1][1], GameData.trackTileRects[1][2], GameData.trackTileRects[1][3], x - (GameData.trackTileRects[1][2] >> 1) - GameData.trackTileRects[0][2], y);
    }
  }

  /**
   * 比分
   */
  public final void drawScore(int x, int y, int rank) {
    int width = 0;
    // Rank 100 shows the reward text in red instead of tiles.
    if (rank == 100) {
      drawText(GameData.rewardTimeText, graphics, 16711680, x - (font.stringWidth(GameData.rewardTimeText) >> 1), y);
    } else {
      if (rank < 6) {
        width = GameData.trackTileRects[10][2] + GameData.trackTileRects[rank + 11][2];
        drawRegion(graphics, rankTileImage, GameData.trackTileRects[10][0], GameData.trackTileRects[10][1], GameData.trackTileRects[10][2], GameData.trackTileRects[10][3], x - (width >> 1), y);
        drawRegion(graphics, rankTileImage, GameData.trackTileRects[rank + 11][0], GameData.trackTileRects[rank + 11][1], GameData.trackTileRects[rank + 11][2], GameData.trackTileRects[rank + 11][3], x - (width >> 1) + GameData.trackTileRects[10][2], y);
      } else {
        // Shift binds after subtraction, so ranks from 6 up use a pair of tiles each. For example,
        // rank 7 uses tiles 19 and 20.
        width = GameData.trackTileRects[17 + (rank - 6 << 1)][2] + GameData.trackTileRects[18 + (rank - 6 << 1)][2];
        drawRegion(graphics, rankTileImage, GameData.trackTileRects[17 + (rank - 6 << 1)][0], GameData.trackTileRects[17 + (rank - 6 << 1)][1], GameData.trackTileRects[17 + (rank - 6 << 1)][2], GameData.trackTileRects[17 + (rank - 6 << 1)][3], x - (width >> 1), y);
        drawRegion(graphics, rankTileImage, GameData.trackTileRects[18 + (rank - 6 << 1)][0], GameData.trackTileRects[18 + (rank - 6 << 1)][1], GameData.trackTileRects[18 + (rank - 6 << 1)][2], GameData.trackTileRects[18 + (rank - 6 << 1)][3], x - (width >> 1) + GameData.trackTileRects[17 + (rank - 6 << 1)][2], y);
      }
    }

  }

  /**
   *   这个函数主要是在一些字符串周围先画一圈描边，在正中间画另外一个颜色的字符串
   */
  private void drawOutlinedText(String text, int x, int y) {
    // The text is drawn at four diagonal one-pixel offsets first to form the outline, and then
    // once more in the centre.
    drawText(text, graphics, GameData.bgColorTwo, x - 1, y - 1);
    drawText(text, graphics, GameData.bgColorTwo, x + 1, y - 1);
    drawText(text, graphics, GameData.bgColorTwo, x - 1, y + 1);
    drawText(text, graphics, GameData.bgColorTwo, x + 1, y + 1);
    drawText(text, graphics, GameData.bgColorOne, x, y);
  }

  private void loadRaceImage(int theme) {
    switch (theme) {
      case 0:
        creditsImage = loadImage(BaseCanvas.RACE_IMAGE_THEME_0);
        break;
      case 1:
        creditsImage = null;
        break;
      case 2:
        creditsImage = null;
        break;
      case 3:
        creditsImage = loadImage(BaseCanvas.RACE_IMAGE_THEME_3);
        break;
      case 4:
        creditsImage = loadImage(BaseCanvas.RACE_IMAGE_THEME_4);
        break;
      case 5:
        creditsImage = loadImage(BaseCanvas.RACE_IMAGE_THEME_5);
    }

  }

  private void showHint(byte hint) {
    // Each hint is shown only once, and the flag is saved so it stays shown across sessions.
    if (!bonusFlags[hint]) {
      showDialog(26, GameData.keyMenuOptions[hint]);
      bonusFlags[hint] = true;
      saveState();
    }

  }

  private void resumeMusic() {
    if (musicVolume != 0) {
      playMusic(true);
    }

  }

  protected final void hideNotify() {
    this.stopMusic();
    // This is cleared on hide and set again once a name has been saved.
    running = false;
  }

  protected final void showNotify() {
  }

  public final boolean removePowerUp(short itemId, int lateral, int range) {
    if (trackItems == null) {
      return false;
    }
    for (int i = 0; i < trackItems.length; ++i) {
      // Only the first matching item is removed. The hit window is half of range plus hitMargin,
      // so a range of 20 allows a lateral distance of 30.
      if (trackItems[i][0] == itemId && BaseCanvas.absValue(lateral - trackItems[i][1]) <= (range + hitMargin) >> 1) {
        // Removing the last item sets the map back to null, which is the state every reader checks
        // for.
        if (trackItems.length == 1) {
          trackItems = null;
        } else {
          short[][] shrunk = new short[trackItems.length - 1][3];

          for (int j = 0; j < i; ++j) {
            shrunk[j][0] = trackItems[j][0];
            shrunk[j][1] = trackItems[j][1];
            shrunk[j][2] = trackItems[j][2];
          }

          for (int j = i + 1; j < trackItems.length; ++j) {
            shrunk[j - 1][0] = trackItems[j][0];
            shrunk[j - 1][1] = trackItems[j][1];
            shrunk[j - 1][2] = trackItems[j][2];
          }

          trackItems = shrunk;
        }
        return true;
      }
    }
    return false;
  }

  public final void addPowerUp(short itemId, short lateral, short unused) {
    if (trackItems == null) {
      trackItems = new short[1][3];
      trackItems[0][0] = itemId;
      trackItems[0][1] = lateral;
      trackItems[0][2] = 0;
    } else {
      short[][] grown = new short[trackItems.length + 1][3];

      for (int i = 0; i < trackItems.length; ++i) {
        grown[i][0] = trackItems[i][0];
        grown[i][1] = trackItems[i][1];
        grown[i][2] = trackItems[i][2];
      }

      grown[trackItems.length][0] = itemId;
      grown[trackItems.length][1] = lateral;
      grown[trackItems.length][2] = 0;
      trackItems = grown;
    }
  }

  public final void recordLapTime(int time, int lap) {
    lapTimes[lap] = time;
    int i;
    if (lap != 0) {
      // Earlier entries already hold split times, so subtracting them turns the cumulative time
      // into this lap's split. For example, 30000 then 65000 gives 30000 and 35000. Laps must be
      // recorded in order from 0.
      for (i = 0; i < lap; ++i) {
        lapTimes[lap] -= lapTimes[i];
      }
    } 

    if (gameMode == 2) {
      gameOver = false;
    } else if (lap == lapTimes.length - 1) {
      bestIndex = 0;      
      for (i = 1; i < lapTimes.length; ++i) {
        if (lapTimes[i] < lapTimes[bestIndex]) {
          bestIndex = (byte) i;
        }
      }
 
      for (i = 0; i < bestTimes[track.theme].length; ++i) {
        if (bestTimes[track.theme][i] == -1 || bestTimes[track.theme][i] > lapTimes[bestIndex]) {
          rankingPage = track.theme;
          gameOver = true;
          return;
        }
      }
 
      gameOver = false;
    }

  }

  public final short getTrackValue(int ahead) {
    // Each step ahead covers two segments, wrapped onto the track.
    return (short) track.wrapIndex(cars[0].trackPos + (ahead << 1));
  }
}
