import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;
import org.junit.Test;

public class StartupTest {
    @Test
    public void startUpWithMusicLoadsTheSavedGameOnTheTitleAndReachesTheMenu() throws Exception {
        // "yes" to the music question, then the logo animation and the demo race
        GameDriver.startToDemo(GameDriver.LEFT_SOFT);
        assertEquals(3, GameDriver.num("musicVolume"));
        final Object music = GameDriver.get("musicPlayer");
        GameDriver.waitFor("the demo music", new GameDriver.Check() {
            public boolean ok() throws Exception {
                return ((Integer) GameDriver.fieldOf(music, "trackIndex")).intValue() == 2 && GameDriver.fieldOf(music, "player") != null;
            }
        }, 20000);
        final Player demoPlayer = (Player) GameDriver.fieldOf(music, "player");
        // the demo's scripted items: car 6 fires its first at 12 s, before the 15 s volley
        GameDriver.waitFor("car 6's first item", new GameDriver.Check() {
            public boolean ok() throws Exception {
                return ((Racer[]) GameDriver.get("cars"))[6].actionQueue[0][0] == -1;
            }
        }, 30000);
        int fired = GameDriver.num("elapsedMillis");
        assertTrue(fired > 12000 && fired < 15000);
        // a game saved in an earlier session: 4321 coins and car 2 bought
        boolean[] owned = new boolean[GameData.carStats.length];
        owned[0] = true;
        owned[2] = true;
        GameDriver.set("carOwned", owned);
        GameDriver.set("clearFlags", new boolean[GameData.challengeDescriptions.length]);
        GameDriver.set("ownedCarCount", new Integer(2));
        GameDriver.set("carUpgradeLevels", new byte[2][4]);
        GameDriver.set("ownedCars", new byte[] {0, 2});
        GameDriver.set("score", new Integer(4321));
        GameDriver.call("saveState");
        GameDriver.set("score", new Integer(0));
        GameDriver.set("carOwned", null);

        // any key skips the demo to the title, which loads the save; a key leads on to the menu
        GameDriver.waitFrame();
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitState(GameData.STATE_TITLE, 20000);
        assertEquals(4321, GameDriver.num("score"));
        assertTrue(((boolean[]) GameDriver.get("carOwned"))[2]);
        GameDriver.waitFrame();
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitState(GameData.STATE_MENU, 20000);
        // the menu music plays at the level chosen by "yes"
        assertNotNull(GameDriver.get("musicPlayer"));
        assertEquals(3, GameDriver.num("musicVolume"));
        // the demo's track was closed when the next track replaced it
        GameDriver.waitFor("the demo's player closed", new GameDriver.Check() {
            public boolean ok() {
                return demoPlayer.getState() == Player.CLOSED;
            }
        }, 10000);
    }
}
