import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartupTest {
    @Test
    public void startUpLeadsThroughTheDemoAndTitleToTheMenu() throws Exception {
        GameDriver.startToMenu();
        // answered "no": the music stays off
        assertEquals(0, GameDriver.num("arrowFlag"));
        assertEquals(GameData.STATE_MENU, GameDriver.num("frameCounter"));
    }
}
