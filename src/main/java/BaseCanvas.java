import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Superclass of CarCanvas: image ids and loading, and the static drawing, text and maths helpers
 * that CarCanvas, Racer and RoadRenderer share. It extends Canvas rather than GameCanvas because
 * CarCanvas declares paint protected, and GameCanvas's paint is public.
 */
public abstract class BaseCanvas extends Canvas {

    // Image ids. loadImage(int) loads id n from "/n.png". A _BASE id starts a range of
    // consecutive ids that the callers index by adding a number to it.
    public static final int IMG_LOADING_STRIP = 0;
    public static final int IMG_SOFTKEY_RIGHT = 1;
    public static final int IMG_MENU_ROW = 2;
    public static final int IMG_MENU_ROW_SELECTED = 3;
    public static final int IMG_LABEL_LEFT = 4;
    public static final int IMG_LABEL_RIGHT = 5;
    public static final int IMG_MENU_SCROLL_ARROW = 6;
    public static final int IMG_TRACK_NAMES = 7;
    public static final int IMG_NUMBER_BASE = 8;       // 6 ids, 8..13
    public static final int IMG_CRASH = 14;
    public static final int IMG_GLYPHS = 15;
    public static final int IMG_FRAME_PART_LEFT = 16;
    public static final int IMG_FRAME_PART_MIDDLE = 17;
    public static final int IMG_FRAME_PART_RIGHT = 18;
    public static final int IMG_MENU_ARROW = 19;
    public static final int IMG_FADE = 20;
    public static final int IMG_BOMB = 21;
    public static final int IMG_GARAGE_LABEL = 22;
    public static final int IMG_CAR_BASE = 23;         // 8 ids, 23..30: the car pictures
    public static final int IMG_BAR = 31;
    public static final int IMG_STAT_LABELS = 32;
    public static final int IMG_COIN = 33;
    public static final int IMG_BORDER = 34;
    public static final int IMG_STAT_MAX = 35;
    public static final int IMG_DOOR = 36;
    public static final int IMG_BRIDGE = 37;
    public static final int IMG_FUEL_BAR = 38;
    public static final int IMG_BARRIER = 39;
    public static final int IMG_SCORE = 40;
    public static final int IMG_FRAME_LEFT = 41;
    public static final int IMG_FRAME_RIGHT = 42;
    public static final int IMG_BUILD = 43;
    public static final int IMG_RIDE = 44;
    public static final int IMG_AMBULANCE = 45;
    public static final int IMG_FIRE_TRUCK = 46;
    public static final int IMG_EXIT = 47;
    public static final int IMG_HELP = 48;
    public static final int IMG_CAR = 49;
    public static final int IMG_FIELD_BASE = 50;       // 6 ids, 50..55: the horizon tiles
    // The demo always uses field 2.
    public static final int IMG_DEMO_FIELD = IMG_FIELD_BASE + 2;
    public static final int IMG_CHAR = 56;
    public static final int IMG_BOX = 57;
    public static final int IMG_PAUSE_ICON = 58;
    public static final int IMG_BACK_ICON = 59;
    public static final int IMG_PORTRAIT_BASE = 60;    // 8 ids, 60..67: the character portraits
    public static final int IMG_ARROWS_BASE = 68;      // 4 ids, 68..71: index 3 is the largest
    public static final int IMG_BUTTON = 72;
    public static final int IMG_DUST = 73;
    public static final int IMG_PIT = 74;
    public static final int IMG_BLOCK = 75;
    public static final int IMG_BUTTON_LEFT = 76;
    public static final int IMG_BUTTON_RIGHT = 77;
    public static final int IMG_BACK = 78;
    public static final int IMG_BADGE = 79;
    public static final int IMG_BEST_ROW_MARKER = 80;
    public static final int IMG_ALERT = 81;
    public static final int IMG_RANK_TILES = 82;
    public static final int IMG_ARROW_SET_BASE = 83;   // 3 ids, 83..85
    public static final int IMG_BANNER = 86;
    public static final int IMG_CLOUD = 87;
    public static final int IMG_CHARACTER_BASE = 88;   // 8 ids, 88..95
    public static final int IMG_BOTTOM = 96;
    public static final int IMG_TRACK_PREVIEW_BASE = 97; // 6 ids, 97..102
    public static final int IMG_BG_OVERLAY = 103;
    public static final int IMG_DOT = 104;
    public static final int IMG_ARROW = 105;
    public static final int IMG_ARROW_SMALL = 106;
    public static final int IMG_CURSOR = 107;
    public static final int IMG_ARROW_BUTTON_LEFT = 108;
    public static final int IMG_ARROW_BUTTON_RIGHT = 109;
    public static final int IMG_OVERLAY = 110;
    public static final int IMG_ABOUT = 111;
    public static final int IMG_FLAG = 112;
    public static final int IMG_LABEL = 113;
    public static final int IMG_DIALOG_BORDER = 114;
    public static final int IMG_POINTER_ARROWS = 115;
    public static final int IMG_SOFTKEYS = 116;
    public static final int IMG_FOOTER = 117;
    public static final int IMG_GROUND = 118;
    public static final int IMG_GARAGE_BANNER = 119;
    public static final int CAR_BODY_IMAGE = 120;      // 8 ids, 120..127, one per car kind
    public static final int CAR_WHEEL_IMAGE = 128;     // 8 ids, 128..135, one per driver role
    public static final int RACE_IMAGE_THEME_0 = 136;  // themes 1 and 2 have no sprite sheet
    public static final int RACE_IMAGE_THEME_3 = 137;
    public static final int RACE_IMAGE_THEME_4 = 138;
    public static final int RACE_IMAGE_THEME_5 = 139;
    public static final int IMG_MINIMAP_BASE = 140;    // 8 ids, 140..147: the minimap of each map

    // Font line height and the width of one fixed text cell (one CJK glyph). CarCanvas's
    // constructor sets both from its font.
    protected static int lineHeight;
    protected static int charWidth;

    private static final Random random = new Random();

    public BaseCanvas() {
    }

    /**
     * Loads an image resource by path, e.g. "/title.png". Returns null if it cannot be read.
     */
    public static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (IOException e) {
            System.out.println(new StringBuffer().append("cannot load ").append(path).toString());
            return null;
        }
    }

    /**
     * Loads the image with the given id from "/" + id + ".png".
     */
    public static Image loadImage(int id) {
        return loadImage(new StringBuffer().append("/").append(id).append(".png").toString());
    }

    /**
     * Releases an image. The caller clears its own reference, which is all the garbage collector
     * needs, so nothing is done here. img may be null.
     */
    public static void unloadImage(Image img) {
    }

    /**
     * Draws the whole image with its top left corner at (x, y).
     */
    public static void drawImage(Graphics g, Image img, int x, int y) {
        g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the whole image with a Sprite transform (2 mirrors it, 1 flips it upside down) and
     * the top left corner of the result at (x, y).
     */
    public static void drawImage(Graphics g, Image img, int x, int y, int transform) {
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the w x h region at (sx, sy) of img with its top left corner at (x, y).
     */
    public static void drawRegion(Graphics g, Image img, int sx, int sy, int w, int h, int x, int y) {
        g.drawRegion(img, sx, sy, w, h, 0, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the w x h region at (sx, sy) of img with a Sprite transform and the top left corner of
     * the result at (x, y).
     */
    public static void drawRegion(Graphics g, Image img, int sx, int sy, int w, int h, int x, int y, int transform) {
        g.drawRegion(img, sx, sy, w, h, transform, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws s in the given colour with its top left corner at (x, y).
     */
    public static void drawText(String s, Graphics g, int color, int x, int y) {
        g.setColor(color);
        g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws len characters of s from offset at (x, y) in the current colour, which the callers
     * set (and change in the middle of a string).
     */
    public static void drawChars(String s, Graphics g, int offset, int len, int x, int y) {
        g.drawSubstring(s, offset, len, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Fills the triangle with the given corners in the given colour.
     */
    public static void fillTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3, int rgb) {
        g.setColor(rgb);
        g.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    public static int absValue(int v) {
        return v < 0 ? -v : v;
    }

    /**
     * Returns a random value from min up to but not including max.
     */
    public static int randomInt(int min, int max) {
        return min + random.nextInt(max - min);
    }

    /**
     * Maps a road row (0 at the car, 19 the farthest) to the size of the sprite drawn on it: 0 is
     * the largest for rows 0..4, then one size smaller every 5 rows, down to 3 for rows 15..19.
     * Sprite sizes 4:3:2:1 follow the scenery, which is drawn at a size of 20 - row.
     */
    public static int getFrameIndex(int row) {
        return row / 5;
    }

    /**
     * Moves current towards target by step / steps of the distance, and returns target once step
     * reaches steps.
     */
    public static int approach(int current, int target, int steps, int step) {
        return step >= steps ? target : current + (target - current) * step / steps;
    }

    /**
     * Tells whether (px, py) lies inside the w x h rectangle at (x, y).
     */
    public static boolean pointInRect(int px, int py, int x, int y, int w, int h) {
        return px >= x && px < x + w && py >= y && py < y + h;
    }
}
