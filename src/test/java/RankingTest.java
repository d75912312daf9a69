import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A 1-lap free race ends with a best lap that fills an empty slot, so confirming the result board
 * opens the name form. The tests run in name order on that one form: first a name that is too
 * long, then a name that is stored.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RankingTest {
    private static Form form;

    private static Display display() {
        return Display.getDisplay(GameDriver.midlet);
    }

    private static void taps(int keyCode, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            GameDriver.tap(keyCode);
        }
    }

    /** Menu row 0, character, car, setup with the shortest circuit and 1 lap, the race, then confirm on the result board. */
    private static Form raceToNameForm() throws Exception {
        if (form != null) {
            return form;
        }
        GameDriver.startToMenu();
        GameDriver.waitIdle(20000);
        GameDriver.tap(GameDriver.FIRE);
        GameDriver.waitState(GameData.STATE_CHARACTER_SELECT, 20000);
        GameDriver.waitIdle(20000);
        GameDriver.tap(GameDriver.FIRE);
        GameDriver.waitState(GameData.STATE_CAR_SELECT, 20000);
        GameDriver.waitIdle(20000);
        GameDriver.tap(GameDriver.FIRE);
        GameDriver.waitState(GameData.STATE_FREE_RACE_SETUP, 20000);
        GameDriver.waitIdle(20000);
        // the shortest circuit (4) and 1 lap
        taps(GameDriver.LEFT, 2);
        taps(GameDriver.DOWN, 2);
        taps(GameDriver.LEFT, 2);
        assertEquals(1, RoadRenderer.raceLaps);
        GameDriver.tap(GameDriver.FIRE);
        GameDriver.waitState(GameData.STATE_RACE, 20000);
        // drive: hold the key that brings the kart back toward the middle of the road, nitro when full
        long end = System.currentTimeMillis() + 150000;
        while (!((GameDriver.num("dirtyFlags") & 4) == 4 && GameDriver.num("screenId") == 16)) {
            assertTrue("race did not end", System.currentTimeMillis() < end);
            if ((GameDriver.num("dirtyFlags") & 4) == 4 && GameDriver.num("screenId") == 26) {
                // a first-time tip: close it with back once its key guard has passed
                GameDriver.waitDialog(26, 5000);
                Thread.sleep(1000);
                GameDriver.tap(GameDriver.RIGHT_SOFT);
                continue;
            }
            Racer kart = GameDriver.canvas.cars[0];
            int want = kart.lane > 20 ? GameDriver.LEFT : kart.lane < -20 ? GameDriver.RIGHT : 0;
            GameDriver.steer(want);
            if (kart.getBonus() == 100) {
                GameDriver.canvas.keyPressed(GameDriver.UP);
                Thread.sleep(150);
                GameDriver.canvas.keyReleased(GameDriver.UP);
            }
            Thread.sleep(100);
        }
        GameDriver.steer(0);
        GameDriver.waitDialog(16, 10000);
        Thread.sleep(3000);
        GameDriver.tap(GameDriver.LEFT_SOFT);
        GameDriver.waitFor("the name form", new GameDriver.Check() {
            public boolean ok() {
                return display().getCurrent() instanceof Form;
            }
        }, 10000);
        form = (Form) display().getCurrent();
        return form;
    }

    private static void enterName(String name) throws Exception {
        TextField field = null;
        for (int i = 0; i < form.size(); i++) {
            if (form.get(i) instanceof TextField) {
                field = (TextField) form.get(i);
            }
        }
        field.setString(name);
        GameDriver.canvas.commandAction((Command) GameDriver.get("okCommand"), form);
    }

    @Test
    public void aNameOfMoreThanTwoBytesShowsTheAlertAndKeepsTheForm() throws Exception {
        raceToNameForm();
        enterName("ABC");
        Displayable shown = display().getCurrent();
        assertTrue("alert expected, got " + shown, shown instanceof javax.microedition.lcdui.Alert);
        GameDriver.waitFor("the form again", new GameDriver.Check() {
            public boolean ok() {
                return display().getCurrent() == form;
            }
        }, 5000);
        int theme = GameDriver.num("rankingPage");
        assertEquals(-1, ((int[][]) GameDriver.get("bestTimes"))[theme][0]);
    }

    @Test
    public void bRecordEnteredThroughTheFormIsInTheRankingsAfterTheStoreIsRead() throws Exception {
        raceToNameForm();
        final int time = ((int[]) GameDriver.get("lapTimes"))[GameDriver.num("bestIndex")];
        final int theme = GameDriver.num("rankingPage");
        enterName("AB");
        GameDriver.waitFor("the canvas again", new GameDriver.Check() {
            public boolean ok() {
                return display().getCurrent() == GameDriver.canvas;
            }
        }, 5000);
        GameDriver.waitDialog(5, 10000);
        assertEquals(0, GameDriver.num("highlightIndex"));
        // the board's next steps lead back to the main menu
        GameDriver.tap(GameDriver.LEFT_SOFT);
        GameDriver.waitFor("the reward or the choice after the race", new GameDriver.Check() {
            public boolean ok() throws Exception {
                int id = GameDriver.num("screenId");
                return (GameDriver.num("dirtyFlags") & 4) == 4 && (id == 20 || id == 24);
            }
        }, 10000);
        // as after a restart: the tables are gone from memory and are read from the store again
        GameDriver.set("bestTimes", null);
        GameDriver.set("bestNames", null);
        if (GameDriver.num("screenId") == 20) {
            GameDriver.waitDialog(20, 10000);
            Thread.sleep(2000);
            GameDriver.tap(GameDriver.LEFT_SOFT);
        }
        GameDriver.waitDialog(24, 10000);
        taps(GameDriver.DOWN, 2);
        GameDriver.tap(GameDriver.LEFT_SOFT);
        GameDriver.waitDialog(17, 10000);
        GameDriver.tap(GameDriver.LEFT_SOFT);
        GameDriver.waitState(GameData.STATE_MENU, 20000);
        GameDriver.waitIdle(20000);
        // menu row 4: the rankings, turned to the page of the raced track theme
        taps(GameDriver.DOWN, 4);
        GameDriver.tap(GameDriver.FIRE);
        GameDriver.waitDialog(5, 10000);
        taps(GameDriver.RIGHT, theme);
        assertEquals(theme, GameDriver.num("rankingPage"));
        int[][] times = (int[][]) GameDriver.get("bestTimes");
        String[][] names = (String[][]) GameDriver.get("bestNames");
        assertEquals(time, times[theme][0]);
        assertEquals("AB", names[theme][0]);
        assertEquals(-1, times[theme][1]);
    }
}
