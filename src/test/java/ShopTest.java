import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The shop (menu row 5, dialog 4): buying a car and upgrading a stat, with their guards. The
 * tests share one phone and run in name order: the car bought in the first is the one the later
 * ones find owned, upgrade and drive.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopTest {
    private static final int SHOP_ROW = 5;

    @BeforeClass
    public static void toMenu() throws Exception {
        GameDriver.startToMenu();
        enter(GameData.STATE_MENU);
        taps(GameDriver.DOWN, SHOP_ROW);
    }

    /** Waits until a state's slide-in (dirtyFlags bits 1 and 2) has ended, so keys count. */
    private static void enter(int state) throws Exception {
        GameDriver.waitState(state, 20000);
        GameDriver.waitFor("the screen to settle", new GameDriver.Check() {
            public boolean ok() throws Exception {
                return (GameDriver.num("dirtyFlags") & 3) == 0;
            }
        }, 20000);
    }

    private static void taps(int key, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            GameDriver.tap(key);
        }
    }

    /** Sets the wallet through the game's own addScore. */
    private static void wallet(int coins) throws Exception {
        GameDriver.canvas.addScore(-GameDriver.num("score"));
        GameDriver.canvas.addScore(coins);
    }

    /** From the menu (cursor on the shop row) through dialog 4 to choice 0 (buy) or 1 (upgrade). */
    private static void open(int choice, int state) throws Exception {
        if (GameDriver.num("screenId") != 4 || (GameDriver.num("dirtyFlags") & 4) != 4) {
            GameDriver.tap(GameDriver.FIRE);
        }
        GameDriver.waitDialog(4, 5000);
        taps(GameDriver.DOWN, choice);
        GameDriver.tap(GameDriver.FIRE);
        enter(state);
    }

    /** Back to the menu, where dialog 4 reopens on the shop row. */
    private static void leave() throws Exception {
        GameDriver.tap(GameDriver.RIGHT_SOFT);
        enter(GameData.STATE_MENU);
        GameDriver.waitDialog(4, 5000);
    }

    private static void assertMessage(String text) throws Exception {
        GameDriver.waitDialog(15, 5000);
        assertEquals(text, GameDriver.get("messageText"));
        GameDriver.tap(GameDriver.RIGHT_SOFT);
    }

    private static boolean owned(int car) throws Exception {
        return ((boolean[]) GameDriver.get("carOwned"))[car];
    }

    private static int level(int slot, int stat) throws Exception {
        return ((byte[][]) GameDriver.get("carUpgradeLevels"))[slot][stat];
    }

    /** Forgets the wallet, the cars and the upgrades, then reads them back as a restart does. */
    private static void restart() throws Exception {
        GameDriver.canvas.addScore(-GameDriver.num("score"));
        GameDriver.set("carOwned", new boolean[8]);
        GameDriver.set("carUpgradeLevels", new byte[((byte[][]) GameDriver.get("carUpgradeLevels")).length][4]);
        assertTrue(((Boolean) GameDriver.call("loadState")).booleanValue());
    }

    @Test
    public void a_buyingACarTakesItsPriceAndIsSaved() throws Exception {
        wallet(25000);
        open(0, GameData.STATE_CAR_SHOP);
        // the first row is car 1 for 20000
        GameDriver.tap(GameDriver.FIRE);
        GameDriver.waitDialog(22, 5000);
        assertEquals(25000, GameDriver.num("score"));
        GameDriver.tap(GameDriver.LEFT_SOFT);
        assertMessage(GameData.purchaseSuccessText);
        assertEquals(5000, GameDriver.num("score"));
        assertTrue(owned(1));

        restart();
        assertTrue(owned(1));
        assertEquals(5000, GameDriver.num("score"));
        assertEquals(1, ((byte[]) GameDriver.get("ownedCars"))[1]);
        leave();
    }

    @Test
    public void b_aCarNeedsEnoughCoinsAndIsBoughtOnce() throws Exception {
        wallet(19999);
        open(0, GameData.STATE_CAR_SHOP);
        GameDriver.tap(GameDriver.FIRE);
        assertMessage(GameData.alreadyPurchasedText);
        // car 2, also 20000
        GameDriver.tap(GameDriver.DOWN);
        GameDriver.tap(GameDriver.FIRE);
        assertMessage(GameData.notEnoughCoinsText);
        assertEquals(19999, GameDriver.num("score"));
        assertFalse(owned(2));
        leave();
    }

    @Test
    public void c_upgradingAStatTakesTheCarsPriceAndIsSaved() throws Exception {
        wallet(500);
        open(1, GameData.STATE_UPGRADE);
        // the bought car 1 is the second owned slot; stat 0, one level for 500
        GameDriver.tap(GameDriver.RIGHT);
        GameDriver.tap(GameDriver.FIRE);
        assertEquals(1, level(1, 0));
        assertEquals(0, GameDriver.num("score"));

        restart();
        assertEquals(1, level(1, 0));
        leave();
    }

    @Test
    public void d_aStatStopsAtItsLastLevelAndNeedsEnoughCoins() throws Exception {
        // car 0 has 5 levels of stat 3 at 300 each; 1600 coins buy them with 100 left
        wallet(1600);
        open(1, GameData.STATE_UPGRADE);
        taps(GameDriver.DOWN, 3);
        taps(GameDriver.FIRE, 6);
        assertEquals(5, level(0, 3));
        assertEquals(100, GameDriver.num("score"));
        assertEquals(0, GameDriver.num("dirtyFlags") & 4);

        GameDriver.tap(GameDriver.UP);
        GameDriver.tap(GameDriver.FIRE);
        assertMessage(GameData.notEnoughCoinsText);
        assertEquals(0, level(0, 2));
        assertEquals(100, GameDriver.num("score"));
        leave();
    }

    @Test
    public void e_theBoughtUpgradedCarIsChosenInTheGarageAndRaces() throws Exception {
        GameDriver.tap(GameDriver.RIGHT_SOFT);
        taps(GameDriver.UP, SHOP_ROW);
        GameDriver.tap(GameDriver.FIRE);
        enter(GameData.STATE_CHARACTER_SELECT);
        GameDriver.tap(GameDriver.FIRE);
        enter(GameData.STATE_CAR_SELECT);
        GameDriver.tap(GameDriver.RIGHT);
        assertEquals(1, GameDriver.num("garageCar"));
        GameDriver.tap(GameDriver.FIRE);
        enter(GameData.STATE_FREE_RACE_SETUP);
        GameDriver.tap(GameDriver.FIRE);
        GameDriver.waitState(GameData.STATE_RACE, 20000);
        GameDriver.waitRaceStart(20000);
        Racer player = GameDriver.canvas.cars[0];
        assertEquals(1, player.kind);
        // one level of stat 0: 235 + 5
        assertEquals(240, ((short[]) GameDriver.fieldOf(player, "baseStats"))[0]);
    }
}
