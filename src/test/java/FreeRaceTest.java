import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Free race (menu row 0) on one phone, in name order: the first test walks character select,
 * garage and setup and finds the choices in the race; the second drives that race (1 lap on the
 * shortest circuit) to the finish, takes the reward and the after-race choices. The save owns car 7,
 * the fastest, so the kart reaches a paid place.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FreeRaceTest {
    static Racer[] cars;

    static int[] stats() throws Exception {
        return (int[]) GameDriver.get("targetStats");
    }

    @Test
    public void a_characterGarageAndSetupChoicesReachTheRace() throws Exception {
        // a save owning cars 0 and 7, car 0 with two power upgrades, every one-time tip seen
        GameDriver.startToDemo();
        GameDriver.ownCars0And7(new byte[] {2, 0, 0, 0});
        GameDriver.saveAndRestartToMenu();
        GameDriver.waitState(GameData.STATE_MENU, 20000);
        GameDriver.tapSettled(GameDriver.FIRE);
        GameDriver.waitState(GameData.STATE_CHARACTER_SELECT, 20000);
        assertEquals(0, GameDriver.num("gameMode"));

        // character select: left from 0 wraps to 7, down jumps four rows to 3
        GameDriver.tapSettled(GameDriver.LEFT);
        assertEquals(7, GameDriver.num("selectedCharacter"));
        GameDriver.tapSettled(GameDriver.DOWN);
        assertEquals(3, GameDriver.num("selectedCharacter"));
        GameDriver.tapSettled(GameDriver.LEFT_SOFT);
        GameDriver.waitState(GameData.STATE_CAR_SELECT, 20000);

        // garage: car 0 shows base + 5 per upgrade; down (car 4) is not owned, right skips to car 7
        assertEquals(GameData.carStats[0][0] + 10, stats()[0]);
        assertEquals(GameData.carStats[0][1], stats()[1]);
        GameDriver.tapSettled(GameDriver.DOWN);
        assertEquals(0, GameDriver.num("garageCar"));
        GameDriver.tapSettled(GameDriver.RIGHT);
        assertEquals(7, GameDriver.num("garageCar"));
        assertEquals(GameData.carStats[7][0], stats()[0]);
        GameDriver.tapSettled(GameDriver.LEFT_SOFT);
        GameDriver.waitState(GameData.STATE_FREE_RACE_SETUP, 20000);

        // setup: track 0 -> 5 -> 4 (the shortest), opponents 5 -> 7, laps 3 -> 1, each wrapping
        GameDriver.tapSettled(GameDriver.LEFT);
        GameDriver.tapSettled(GameDriver.LEFT);
        GameDriver.tapSettled(GameDriver.DOWN);
        GameDriver.tapSettled(GameDriver.RIGHT);
        GameDriver.tapSettled(GameDriver.RIGHT);
        GameDriver.tapSettled(GameDriver.DOWN);
        GameDriver.tapSettled(GameDriver.RIGHT);
        GameDriver.tapSettled(GameDriver.LEFT_SOFT);
        GameDriver.waitState(GameData.STATE_RACE, 30000);
        cars = (Racer[]) GameDriver.get("cars");
        assertEquals(4, ((RoadRenderer) GameDriver.get("track")).theme);
        assertEquals(8, cars.length);
        assertEquals(1, RoadRenderer.raceLaps);
        assertEquals(1, ((int[]) GameDriver.get("lapTimes")).length);
        assertEquals(7, cars[0].kind);
        assertEquals(3, cars[0].role);
    }

    @Test
    public void b_theFinishPaysThePlaceRewardAndRetryRestartsTheRace() throws Exception {
        final Racer me = cars[0];
        RoadRenderer track = (RoadRenderer) GameDriver.get("track");
        long end = System.currentTimeMillis() + 90000;
        while (GameDriver.num("phase") != 2) {
            assertTrue("race did not end", System.currentTimeMillis() < end);
            // turn the kart along the road (left turns the heading up), and a little back toward the middle
            int off = track.getDirectionAt(me.trackPos) - me.heading + (me.lane > 30 ? 8 : me.lane < -30 ? -8 : 0);
            off = (off + 540) % 360 - 180;
            int want = off > 2 ? GameDriver.LEFT : off < -2 ? GameDriver.RIGHT : 0;
            GameDriver.steer(want);
            // fire any item at once, nitro when the gauge is full
            if (me.actionQueue[1][0] != -1) {
                GameDriver.canvas.keyPressed(GameDriver.FIRE);
                Thread.sleep(150);
                GameDriver.canvas.keyReleased(GameDriver.FIRE);
            }
            if (me.getBonus() == 100) {
                GameDriver.press(GameDriver.UP);
            }
            Thread.sleep(50);
        }
        GameDriver.steer(0);
        // result board: the one lap time is the total time
        GameDriver.waitDialog(16, 10000);
        int place = me.place;
        assertTrue("place " + place, place >= 1 && place <= 3);
        assertEquals(me.getRaceTime(), ((int[]) GameDriver.get("lapTimes"))[0]);
        // coins picked up on the road are already in the wallet
        int wallet = GameDriver.num("score");
        GameDriver.tapSettled(GameDriver.LEFT_SOFT);

        // a first best lap on this circuit asks for a name, then shows the rankings
        GameDriver.waitFor("the name form", new GameDriver.Check() {
            public boolean ok() {
                return Display.getDisplay(GameDriver.midlet).getCurrent() instanceof Form;
            }
        }, 10000);
        GameDriver.canvas.commandAction((Command) GameDriver.get("okCommand"), Display.getDisplay(GameDriver.midlet).getCurrent());
        GameDriver.waitDialog(5, 10000);
        GameDriver.tapSettled(GameDriver.LEFT_SOFT);

        // the reward for the place among 8 karts counts into the wallet and is saved
        int reward = GameData.priceTable[cars.length - 2][(place - 1) * 2 + 1];
        GameDriver.waitDialog(20, 10000);
        GameDriver.waitRewardCounted();
        assertEquals(wallet + reward, GameDriver.num("score"));
        GameDriver.tapSettled(GameDriver.LEFT_SOFT);
        GameDriver.waitDialog(24, 10000);
        GameDriver.set("score", new Integer(0));
        GameDriver.call("loadState");
        assertEquals(wallet + reward, GameDriver.num("score"));

        // 返回主菜单 asks first (dialog 17); back returns to the choices
        GameDriver.tapSettled(GameDriver.DOWN);
        GameDriver.tapSettled(GameDriver.DOWN);
        GameDriver.tapSettled(GameDriver.LEFT_SOFT);
        GameDriver.waitDialog(17, 10000);
        GameDriver.tapSettled(GameDriver.RIGHT_SOFT);
        GameDriver.waitDialog(24, 10000);

        // 再战一次: the same karts on the same circuit line up for a new countdown
        GameDriver.tapSettled(GameDriver.LEFT_SOFT);
        GameDriver.waitIdle(10000);
        assertEquals(GameData.STATE_RACE, GameDriver.num("gameState"));
        assertEquals(1, GameDriver.num("phase"));
        assertSame(cars, GameDriver.get("cars"));
        assertEquals(0, me.lap);
        assertEquals(0, me.getRaceTime());
        assertEquals(cars.length, me.place);
    }
}
