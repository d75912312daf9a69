import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/**
 * The main menu and the screens its rows open, on one phone started with the music answered "no".
 * The tests run in name order, and the exit test, which ends the MIDlet, runs last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    /** What the phone was asked to do with platformRequest: MicroEmulator reports it as a message. */
    static final Vector hostMessages = new Vector();

    @BeforeClass
    public static void toMenu() throws Exception {
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                hostMessages.addElement(text);
            }
        });
        GameDriver.startToMenu();
    }

    /** Moves the menu cursor to row and confirms it with the fire key. */
    static void open(int row) throws Exception {
        GameDriver.waitIdle(10000);
        GameDriver.waitFrame();
        for (int i = 0; i < 10 && GameDriver.num("cursorRow") != row; i++) {
            GameDriver.tap(GameDriver.num("cursorRow") < row ? GameDriver.DOWN : GameDriver.UP);
        }
        assertEquals(row, GameDriver.num("cursorRow"));
        GameDriver.tap(GameDriver.FIRE);
    }

    static void taps(int keyCode, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            GameDriver.tap(keyCode);
        }
    }

    static void backToMenu() throws Exception {
        GameDriver.tap(GameDriver.RIGHT_SOFT);
        assertEquals(0, GameDriver.num("dirtyFlags") & 4);
        assertEquals(GameData.STATE_MENU, GameDriver.num("gameState"));
    }

    @Test
    public void a_menuScrollsTenRowsFourAtATimeWithTheRowsHint() throws Exception {
        GameDriver.waitIdle(10000);
        GameDriver.waitFrame();
        GameDriver.tap(GameDriver.UP);
        assertEquals(0, GameDriver.num("cursorRow"));
        taps(GameDriver.DOWN, 10);
        // the last of ten rows, shown as the bottom of rows 6 to 9
        assertEquals(9, GameDriver.num("cursorRow"));
        assertEquals(6, GameDriver.num("firstVisibleRow"));
        // the hint banner has slid in and scrolls the exit row's text
        assertEquals(8, GameDriver.num("bannerTextIndex"));
        assertEquals(0, GameDriver.num("bannerY"));
        assertTrue(GameDriver.num("bannerX") < 360);
    }

    @Test
    public void b_aboutShowsTheCopyrightUntilBack() throws Exception {
        open(8);
        GameDriver.waitDialog(6, 5000);
        // the page has no confirm: a held left soft key does nothing and leaves back working
        GameDriver.canvas.keyPressed(GameDriver.LEFT_SOFT);
        Thread.sleep(300);
        backToMenu();
        GameDriver.canvas.keyReleased(GameDriver.LEFT_SOFT);
    }

    @Test
    public void c_helpTurnsThreePagesAndScrollsTheItemPage() throws Exception {
        open(7);
        GameDriver.waitDialog(3, 5000);
        assertEquals(0, GameDriver.num("currentPage"));
        // the first page fits the window, so no scroll-down arrow shows at its foot
        assertFalse(downArrowShown());
        GameDriver.tap(GameDriver.LEFT);
        // the pages wrap: left from the first page is the item page, with a picture line per item
        assertEquals(2, GameDriver.num("currentPage"));
        String[] lines = ((String[][]) GameDriver.get("pageLines"))[2];
        assertEquals("@0", lines[0]);
        assertTrue(downArrowShown());
        taps(GameDriver.DOWN, 2);
        assertEquals(2, GameDriver.num("itemScroll"));
        GameDriver.tap(GameDriver.RIGHT);
        assertEquals(0, GameDriver.num("currentPage"));
        assertEquals(0, GameDriver.num("itemScroll"));
        backToMenu();
    }

    @Test
    public void d_musicVolumeRunsFromOffToNine() throws Exception {
        // the music was answered "no": level 0 and no player
        assertEquals(0, GameDriver.num("musicVolume"));
        open(6);
        GameDriver.waitDialog(2, 5000);
        GameDriver.tap(GameDriver.LEFT);
        assertEquals(0, GameDriver.num("musicVolume"));
        GameDriver.tap(GameDriver.RIGHT);
        assertEquals(1, GameDriver.num("musicVolume"));
        final Object music = GameDriver.get("musicPlayer");
        assertNotNull(music);
        GameDriver.waitFor("the menu music", new GameDriver.Check() {
            public boolean ok() throws Exception {
                return GameDriver.fieldOf(music, "player") != null;
            }
        }, 5000);
        Player player = (Player) GameDriver.fieldOf(music, "player");
        GameDriver.tap(GameDriver.LEFT);
        // closing at 0 stops the music, closes the player and drops it
        backToMenu();
        assertNull(GameDriver.get("musicPlayer"));
        assertEquals(Player.CLOSED, player.getState());
        open(6);
        GameDriver.waitDialog(2, 5000);
        taps(GameDriver.RIGHT, 10);
        assertEquals(9, GameDriver.num("musicVolume"));
        // closing above 0 keeps the music playing at that level
        backToMenu();
        assertNotNull(GameDriver.get("musicPlayer"));
    }

    @Test
    public void e_moreGamesAsksThePhoneToOpenTheLink() throws Exception {
        open(1);
        // the menu row switches to the page at once, without loading a scene
        assertEquals(GameData.STATE_MORE_GAMES, GameDriver.num("gameState"));
        GameDriver.tap(GameDriver.LEFT_SOFT);
        GameDriver.waitFor("the link request", new GameDriver.Check() {
            public boolean ok() {
                return hostMessages.size() > 0;
            }
        }, 5000);
        GameDriver.tap(GameDriver.LEFT_SOFT);
        Thread.sleep(500);
        // one request for each press
        assertEquals(2, hostMessages.size());
        assertTrue(((String) hostMessages.elementAt(0)).indexOf("http://") > 0);
        assertEquals(GameData.STATE_MORE_GAMES, GameDriver.num("gameState"));
        backToMenu();
    }

    @Test
    public void f_hiddenCanvasWaitsForTheLeftSoftKey() throws Exception {
        final Display display = Display.getDisplay(GameDriver.midlet);
        // an incoming call covers the game, and the game comes back
        display.setCurrent(new Form("call"));
        GameDriver.waitFor("the pause", new GameDriver.Check() {
            public boolean ok() throws Exception {
                return GameDriver.num("running") == 0;
            }
        }, 5000);
        display.setCurrent(GameDriver.canvas);
        GameDriver.waitFor("the canvas", new GameDriver.Check() {
            public boolean ok() {
                return display.getCurrent() == GameDriver.canvas && GameDriver.canvas.isShown();
            }
        }, 5000);
        GameDriver.tap(GameDriver.FIRE);
        GameDriver.tap(GameDriver.RIGHT_SOFT);
        assertEquals(0, GameDriver.num("running"));
        GameDriver.tap(GameDriver.LEFT_SOFT);
        assertEquals(1, GameDriver.num("running"));
        assertEquals(GameData.STATE_MENU, GameDriver.num("gameState"));
    }

    @Test
    public void z_exitAsksThenEndsTheMidletThroughTheExitPage() throws Exception {
        open(9);
        GameDriver.waitDialog(7, 5000);
        // 否 returns to the menu
        backToMenu();
        open(9);
        GameDriver.waitDialog(7, 5000);
        GameDriver.tap(GameDriver.LEFT_SOFT);
        assertEquals(GameData.STATE_EXIT, GameDriver.num("gameState"));
        assertFalse(destroyed());
        GameDriver.tap(GameDriver.RIGHT_SOFT);
        assertTrue(destroyed());
    }

    /** Whether the help page's scroll-down arrow is drawn: its spot differs from the frame beside it. */
    static boolean downArrowShown() throws Exception {
        GameDriver.waitFrame();
        int x = (360 - GameData.finishRects[0][2]) >> 1;
        int[] px = new int[2];
        Image buffer = (Image) GameDriver.get("backBuffer");
        buffer.getRGB(px, 0, 1, x + (GameData.finishRects[0][2] >> 1), 345, 1, 1);
        buffer.getRGB(px, 1, 1, x - 10, 345, 1, 1);
        return px[0] != px[1];
    }

    static boolean destroyed() throws Exception {
        Field f = MIDlet.class.getDeclaredField("destroyed");
        f.setAccessible(true);
        return f.getBoolean(GameDriver.midlet);
    }
}
