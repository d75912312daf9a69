import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Free races started through the real menus with the shortest settings (track 4, one rival, one
 * lap), driven through the canvas keys. The tests run in name order on one phone: the first quits
 * its race from the in-race menu, the others share the next race and the last drives it home.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceTest {
    static Racer[] cars;

    @Test
    public void a_inRaceMenuQuitGoesBackToTheMainMenu() throws Exception {
        startRace();
        Racer me = cars[0];
        GameDriver.tap(GameDriver.LEFT_SOFT);
        GameDriver.waitDialog(21, 5000);
        // the open menu freezes the race
        int time = me.getRaceTime();
        int pos = me.trackPos;
        Thread.sleep(1000);
        assertEquals(time, me.getRaceTime());
        assertEquals(pos, me.trackPos);
        for (int i = 0; i < 3; i++) {
            GameDriver.tap(GameDriver.DOWN);
        }
        GameDriver.tap(GameDriver.LEFT_SOFT);
        GameDriver.waitDialog(28, 5000);
        GameDriver.tap(GameDriver.LEFT_SOFT);
        GameDriver.waitState(GameData.STATE_MENU, 20000);
    }

    @Test
    public void b_fireUsesTheItemFromABox() throws Exception {
        startRace();
        final Racer me = cars[0];
        final Racer rival = cars[1];
        final boolean[] seen = (boolean[]) GameDriver.get("achieved");
        final boolean[] hinted = (boolean[]) GameDriver.get("bonusFlags");
        // An item held for the first time has shown its tip (dialog 26) by then, and so has the swap
        // tip once two are held. A pig bomb with no rival marked ahead is only fired off.
        while (true) {
            drive(new GameDriver.Check() {
                public boolean ok() {
                    return me.actionQueue[1][0] != -1 && seen[me.actionQueue[1][0]] && (me.actionQueue[0][0] == -1 || hinted[3]);
                }
            }, 60000);
            if (me.actionQueue[1][0] != 2 || GameDriver.num("targetCar") != -1) {
                break;
            }
            GameDriver.press(GameDriver.FIRE);
        }
        final int item = me.actionQueue[1][0];
        final int count = me.actionQueue[1][1];
        final int waiting = me.actionQueue[0][0];
        final int gauge = me.getBonus();
        final int from = me.trackPos;
        GameDriver.canvas.keyPressed(GameDriver.FIRE);
        GameDriver.waitFor("the item to be used", new GameDriver.Check() {
            public boolean ok() {
                return me.actionQueue[1][0] != item || me.actionQueue[1][1] != count || me.actionQueue[0][0] != waiting;
            }
        }, 5000);
        GameDriver.canvas.keyReleased(GameDriver.FIRE);
        // one use is taken off the count; the last one brings the waiting item forward
        if (count > 1) {
            assertEquals(item, me.actionQueue[1][0]);
            assertEquals(count - 1, me.actionQueue[1][1]);
        } else {
            assertEquals(waiting, me.actionQueue[1][0]);
            assertEquals(-1, me.actionQueue[0][0]);
        }
        GameDriver.waitFor("item " + item + " to work", new GameDriver.Check() {
            public boolean ok() throws Exception {
                switch (item) {
                    case 0:
                        // shield up
                        return (((Byte) GameDriver.fieldOf(me, "hitFlags")).byteValue() & 1) == 1;
                    case 1:
                        // the nitro bottle fills the gauge
                        return me.getBonus() > gauge || gauge == 100;
                    case 3:
                        // the hourglass slows the rival
                        return (rival.animFlags & 4) == 4;
                    case 5:
                        // a mine lies where it was dropped, unless the rival has already hit it
                        short[][] mines = (short[][]) GameDriver.get("trackItems");
                        for (int i = 0; mines != null && i < mines.length; i++) {
                            if (mines[i][0] >= from && mines[i][0] <= me.trackPos) {
                                return true;
                            }
                        }
                        return (rival.animFlags & 1) == 1;
                    default:
                        // the pig bomb strikes the marked rival; the shell flies at the rival
                        return (rival.animFlags & (item == 2 ? 16 : 8)) != 0 || (rival.animFlags & 1) == 1;
                }
            }
        }, 10000);
    }

    @Test
    public void c_fullNitroGaugeGivesASpeedBurst() throws Exception {
        startRace();
        final Racer me = cars[0];
        final boolean[] hinted = (boolean[]) GameDriver.get("bonusFlags");
        drive(new GameDriver.Check() {
            public boolean ok() {
                return me.getBonus() == 100 && hinted[1];
            }
        }, 60000);
        GameDriver.canvas.keyPressed(GameDriver.UP);
        GameDriver.waitFor("the burst", new GameDriver.Check() {
            public boolean ok() {
                return me.isFrenzy();
            }
        }, 3000);
        GameDriver.canvas.keyReleased(GameDriver.UP);
        int start = me.getRaceTime();
        // the gauge is spent and the top speed raised by half, for 5 s of race time
        assertTrue(me.getBonus() < 10);
        assertEquals(GameData.carStats[me.kind][0] * 3 / 2, me.getMaxSpeed());
        drive(new GameDriver.Check() {
            public boolean ok() {
                return !me.isFrenzy();
            }
        }, 30000);
        int burst = me.getRaceTime() - start;
        assertTrue("burst " + burst, burst > 450 && burst < 700);
    }

    @Test
    public void d_theRaceEndsAfterTheLastLapWithThePlaceRanked() throws Exception {
        startRace();
        final Racer me = cars[0];
        drive(new GameDriver.Check() {
            public boolean ok() throws Exception {
                if (me.getBonus() == 100) {
                    GameDriver.press(GameDriver.UP);
                }
                return GameDriver.num("phase") == 2;
            }
        }, 120000);
        GameDriver.steer(0);
        assertEquals(RoadRenderer.raceLaps + 1, me.lap);
        assertTrue(((int[]) GameDriver.get("lapTimes"))[0] > 0);
        Racer rival = cars[1];
        int place = rival.lap > me.lap || rival.lap == me.lap && rival.trackPos > me.trackPos ? 2 : 1;
        assertEquals(place, me.place);
        GameDriver.waitDialog(16, 10000);
    }

    /** From the main menu (or the race already running) to a racing free race. */
    static void startRace() throws Exception {
        if (cars != null && GameDriver.num("gameState") == GameData.STATE_RACE) {
            return;
        }
        if (GameDriver.canvas == null) {
            GameDriver.startToMenu();
        }
        while (GameDriver.num("cursorRow") != 0) {
            pressIdle(GameDriver.UP);
        }
        pressIdle(GameDriver.FIRE);
        GameDriver.waitState(GameData.STATE_CHARACTER_SELECT, 20000);
        pressIdle(GameDriver.LEFT_SOFT);
        GameDriver.waitState(GameData.STATE_CAR_SELECT, 20000);
        pressIdle(GameDriver.LEFT_SOFT);
        GameDriver.waitState(GameData.STATE_FREE_RACE_SETUP, 20000);
        // track 0 -> 5 -> 4, rivals 5 -> 1, laps 3 -> 1
        pressIdle(GameDriver.LEFT);
        pressIdle(GameDriver.LEFT);
        pressIdle(GameDriver.DOWN);
        for (int i = 0; i < 4; i++) {
            pressIdle(GameDriver.LEFT);
        }
        pressIdle(GameDriver.DOWN);
        pressIdle(GameDriver.RIGHT);
        assertEquals(4, GameDriver.num("trackChoice"));
        assertEquals(1, GameDriver.num("opponentCount"));
        assertEquals(1, RoadRenderer.raceLaps);
        pressIdle(GameDriver.LEFT_SOFT);
        GameDriver.waitState(GameData.STATE_RACE, 60000);
        cars = (Racer[]) GameDriver.get("cars");
        assertEquals(2, cars.length);
        // countdown 3-2-1-GO, then the race
        GameDriver.waitRaceStart(10000);
    }

    static void pressIdle(int key) throws Exception {
        GameDriver.waitIdle(20000);
        GameDriver.tap(key);
    }

    /**
     * Drives until done: steers back toward the middle of the road like a player and closes the
     * one-time tips (dialog 26), which hold keys for a second.
     */
    static void drive(GameDriver.Check done, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        Racer me = cars[0];
        while (true) {
            assertTrue("still driving", System.currentTimeMillis() < end);
            if ((GameDriver.num("dirtyFlags") & 4) != 0 && GameDriver.num("screenId") == 26) {
                GameDriver.steer(0);
                Thread.sleep(1300);
                GameDriver.tap(GameDriver.RIGHT_SOFT);
                continue;
            }
            if (done.ok()) {
                return;
            }
            GameDriver.steer(me.lane < -30 ? GameDriver.RIGHT : me.lane > 30 ? GameDriver.LEFT : 0);
            Thread.sleep(50);
        }
    }
}
