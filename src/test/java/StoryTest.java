import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Story mode (menu row 2) on one phone, in name order. The save the title screen loads has the
 * story at station 5 (index 4, the shortest circuit, a place in the first two wins) with car 7,
 * the fastest, and character 2, owns cars 0 and 7, and has seen every one-time tip. A station race
 * is always three laps, so the lost race is retried and then won: about 140 s and 70 s.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest {
    /** The coins when the race ended. */
    static int wallet;

    /** The game's save record: {story started, station, car, character, cars owned, coins}. */
    static int[] saved() throws Exception {
        RecordStore store = RecordStore.openRecordStore(GameData.productIdentifier, false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        int active = in.readBoolean() ? 1 : 0;
        in.skipBytes(GameData.carStats.length + GameData.challengeDescriptions.length + 1);
        int station = in.readByte();
        int car = in.readByte();
        int role = in.readByte();
        int cars = in.readInt();
        in.skipBytes(cars * 5);
        return new int[] {active, station, car, role, cars, in.readInt()};
    }

    /** From the main menu to the continue / new game choice (dialog 12). */
    static void openStory() throws Exception {
        GameDriver.waitState(GameData.STATE_MENU, 20000);
        while (GameDriver.num("cursorRow") < 2) {
            GameDriver.tapSettled(GameDriver.DOWN);
        }
        GameDriver.tapSettled(GameDriver.FIRE);
        GameDriver.waitDialog(12, 10000);
        assertEquals(1, GameDriver.num("gameMode"));
    }

    /** Confirms the station text and checks the race: the saved car and character, the station's rivals. */
    static void startRace(int station) throws Exception {
        GameDriver.waitDialog(8, 10000);
        assertEquals(GameData.introTexts[station + 1], GameDriver.get("messageText"));
        GameDriver.tapSettled(GameDriver.LEFT_SOFT);
        GameDriver.waitState(GameData.STATE_RACE, 30000);
        Racer[] cars = (Racer[]) GameDriver.get("cars");
        assertEquals(8, cars.length);
        assertEquals(7, cars[0].kind);
        assertEquals(2, cars[0].role);
        for (int i = 1; i < 8; i++) {
            assertEquals(GameData.trackSegments[station][i - 1], cars[i].kind);
        }
        assertEquals(3, RoadRenderer.raceLaps);
    }

    /**
     * Drives the three laps and fires the nitro whenever full. The kart turns to follow the road
     * and is kept off the walls, as a careful player does; with stall it first waits on the brake
     * until two rivals are two laps ahead. Then the result board, the name form of a new best lap
     * and the rankings are confirmed. Returns the place.
     */
    static int drive(boolean stall) throws Exception {
        Racer[] cars = (Racer[]) GameDriver.get("cars");
        Racer me = cars[0];
        RoadRenderer track = (RoadRenderer) GameDriver.get("track");
        long end = System.currentTimeMillis() + 240000;
        int lapped = stall ? 0 : 2;
        while (GameDriver.num("phase") != 2) {
            assertTrue("race did not end", System.currentTimeMillis() < end);
            if (lapped < 2) {
                GameDriver.canvas.keyPressed(GameDriver.DOWN);
                Thread.sleep(40);
                lapped = 0;
                for (int i = 1; i < cars.length; i++) {
                    lapped += cars[i].lap >= 3 ? 1 : 0;
                }
                if (lapped >= 2) {
                    GameDriver.canvas.keyReleased(GameDriver.DOWN);
                }
                continue;
            }
            int turn = (track.getDirectionAt(me.trackPos + 3) - me.getHeading() + 540) % 360 - 180 + me.lane * 3 / 10;
            int want = turn > 3 ? GameDriver.LEFT : turn < -3 ? GameDriver.RIGHT : 0;
            GameDriver.steer(want);
            if (me.getBonus() == 100) {
                GameDriver.canvas.keyPressed(GameDriver.UP);
                Thread.sleep(150);
                GameDriver.canvas.keyReleased(GameDriver.UP);
            }
            Thread.sleep(40);
        }
        wallet = GameDriver.num("score");
        GameDriver.steer(0);
        GameDriver.waitDialog(16, 10000);
        GameDriver.tapSettled(GameDriver.LEFT_SOFT);
        final Display display = Display.getDisplay(GameDriver.midlet);
        GameDriver.waitFor("the name form or the next dialog", new GameDriver.Check() {
            public boolean ok() throws Exception {
                return display.getCurrent() instanceof Form || GameDriver.num("screenId") != 16;
            }
        }, 10000);
        if (display.getCurrent() instanceof Form) {
            GameDriver.canvas.commandAction((Command) GameDriver.get("okCommand"), display.getCurrent());
            GameDriver.waitDialog(5, 10000);
            GameDriver.tapSettled(GameDriver.LEFT_SOFT);
        }
        return me.place;
    }

    @Test
    public void a_aLostStationOffersTheRetry() throws Exception {
        GameDriver.startToDemo();
        GameDriver.ownCars0And7(new byte[] {0, 0, 0, 0});
        GameDriver.set("storyStarted", Boolean.TRUE);
        GameDriver.set("currentLevel", new Byte((byte) 4));
        GameDriver.set("playerCar", new Byte((byte) 7));
        GameDriver.set("playerCharacter", new Byte((byte) 2));
        GameDriver.saveAndRestartToMenu();

        // 继续游戏 resumes at the saved station with the saved car and character
        openStory();
        GameDriver.tapSettled(GameDriver.LEFT_SOFT);
        startRace(4);
        // held back two laps, the kart ends behind the first two
        int place = drive(true);
        assertTrue("place " + place, place > GameData.trackSegments[4][9]);
        GameDriver.waitDialog(25, 10000);
        assertEquals(GameData.yesLabel, ((String[]) GameDriver.get("labels"))[0]);
        GameDriver.tapSettled(GameDriver.LEFT_SOFT);
        // 是 runs the same station again from the countdown; the story stays where it was
        GameDriver.waitFor("the countdown", new GameDriver.Check() {
            public boolean ok() throws Exception {
                return GameDriver.num("phase") == 1 && (GameDriver.num("dirtyFlags") & 4) == 0;
            }
        }, 10000);
        assertEquals(0, ((Racer[]) GameDriver.get("cars"))[0].lap);
        assertEquals(4, GameDriver.num("currentLevel"));
        assertEquals(4, saved()[1]);
    }

    @Test
    public void b_aWonStationPaysAndSavesTheNextStation() throws Exception {
        // the retried race, driven from the start
        int place = drive(false);
        assertTrue("place " + place, place <= GameData.trackSegments[4][9]);
        GameDriver.waitDialog(20, 10000);
        assertEquals(GameData.stageRewardText + GameData.stageRewards[4][1] + GameData.coinText, GameDriver.get("messageText"));
        GameDriver.waitRewardCounted();
        assertEquals(wallet + GameData.stageRewards[4][1], GameDriver.num("score"));
        GameDriver.tapSettled(GameDriver.LEFT_SOFT);

        // the next station's text, and the story saved there with the coins
        GameDriver.waitState(GameData.STATE_STORY_INTRO, 20000);
        GameDriver.waitDialog(8, 10000);
        assertEquals(GameData.introTexts[6], GameDriver.get("messageText"));
        int[] save = saved();
        assertEquals(5, save[1]);
        assertEquals(7, save[2]);
        assertEquals(2, save[3]);
        assertEquals(GameDriver.num("score"), save[5]);
    }

    @Test
    public void c_newGameClearsTheStoryAndKeepsCoinsAndCars() throws Exception {
        // the station text only starts its race; the in-race menu leaves for the main menu
        GameDriver.tapSettled(GameDriver.LEFT_SOFT);
        GameDriver.waitState(GameData.STATE_RACE, 30000);
        GameDriver.waitRaceStart(10000);
        GameDriver.tapSettled(GameDriver.LEFT_SOFT);
        GameDriver.waitDialog(21, 5000);
        for (int i = 0; i < 3; i++) {
            GameDriver.tapSettled(GameDriver.DOWN);
        }
        GameDriver.tapSettled(GameDriver.LEFT_SOFT);
        GameDriver.waitDialog(28, 5000);
        GameDriver.tapSettled(GameDriver.LEFT_SOFT);
        int coins = GameDriver.num("score");
        assertEquals(5, saved()[1]);
        openStory();
        GameDriver.tapSettled(GameDriver.DOWN);
        GameDriver.tapSettled(GameDriver.LEFT_SOFT);
        GameDriver.waitDialog(29, 10000);
        GameDriver.tapSettled(GameDriver.LEFT_SOFT);
        GameDriver.waitFor("the prologue", new GameDriver.Check() {
            public boolean ok() throws Exception {
                return GameDriver.num("gameState") == GameData.STATE_PROLOGUE;
            }
        }, 10000);
        int[] save = saved();
        assertEquals(1, save[0]);
        assertEquals(0, save[1]);
        assertEquals(0, save[2]);
        assertEquals(0, save[3]);
        assertEquals(2, save[4]);
        assertEquals(coins, save[5]);
    }
}
