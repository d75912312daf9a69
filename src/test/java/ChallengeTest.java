import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import javax.microedition.rms.RecordStore;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Challenge mode (menu row 3) on one phone, in name order. The save owns car 7, the fastest, and
 * has seen every one-time tip, so a one-lap task race takes well under a minute. The kart is kept
 * near the middle of the road with left and right, like the rivals steer, and never fires an item.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChallengeTest {

    /** From the main menu through character select and the garage (car 7) to the challenge list. */
    static void openList() throws Exception {
        GameDriver.waitState(GameData.STATE_MENU, 20000);
        while (GameDriver.num("cursorRow") < 3) {
            GameDriver.tapSettled(GameDriver.DOWN);
        }
        GameDriver.tapSettled(GameDriver.FIRE);
        GameDriver.waitState(GameData.STATE_CHARACTER_SELECT, 20000);
        assertEquals(2, GameDriver.num("gameMode"));
        GameDriver.tapSettled(GameDriver.LEFT_SOFT);
        GameDriver.waitState(GameData.STATE_CAR_SELECT, 20000);
        GameDriver.tapSettled(GameDriver.RIGHT);
        assertEquals(7, GameDriver.num("garageCar"));
        GameDriver.tapSettled(GameDriver.LEFT_SOFT);
        GameDriver.waitState(GameData.STATE_CHALLENGE_LIST, 20000);
    }

    /** Starts the selected task, drives its one lap and confirms the result board. */
    static void race() throws Exception {
        GameDriver.tapSettled(GameDriver.FIRE);
        GameDriver.waitState(GameData.STATE_RACE, 30000);
        assertEquals(1, RoadRenderer.raceLaps);
        Racer me = ((Racer[]) GameDriver.get("cars"))[0];
        long end = System.currentTimeMillis() + 90000;
        while (GameDriver.num("phase") != 2) {
            assertTrue("race did not end", System.currentTimeMillis() < end);
            int want = me.lane > 25 ? GameDriver.LEFT : me.lane < -25 ? GameDriver.RIGHT : 0;
            GameDriver.steer(want);
            Thread.sleep(50);
        }
        GameDriver.steer(0);
        GameDriver.waitDialog(16, 10000);
        GameDriver.tapSettled(GameDriver.LEFT_SOFT);
    }

    /** The game's save record: {clear flag of task, coins}. */
    static int[] saved(int task) throws Exception {
        RecordStore store = RecordStore.openRecordStore(GameData.productIdentifier, false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        in.skipBytes(1 + GameData.carStats.length + task);
        int clear = in.readBoolean() ? 1 : 0;
        in.skipBytes(GameData.challengeDescriptions.length - task - 1 + 4);
        int cars = in.readInt();
        in.skipBytes(cars * 5);
        return new int[] {clear, in.readInt()};
    }

    @Test
    public void a_aFailedConditionOffersARetryAndPaysNothing() throws Exception {
        // a save owning cars 0 and 7 with every one-time tip seen
        GameDriver.startToDemo();
        GameDriver.ownCars0And7(new byte[] {0, 0, 0, 0});
        GameDriver.saveAndRestartToMenu();
        openList();
        int wallet = GameDriver.num("score");

        // task 4 (index 3): hit a rival at least once, with three shells loaded; none is fired
        assertEquals(0, GameDriver.num("challengeIndex"));
        GameDriver.tapSettled(GameDriver.DOWN);
        GameDriver.tapSettled(GameDriver.DOWN);
        GameDriver.tapSettled(GameDriver.DOWN);
        assertEquals(3, GameDriver.num("challengeIndex"));
        race();
        GameDriver.waitDialog(25, 10000);
        assertEquals(0, ((byte[]) GameDriver.get("challengeCounts"))[2]);
        assertEquals(wallet, GameDriver.num("score"));
        assertFalse(((boolean[]) GameDriver.get("clearFlags"))[3]);
        assertEquals(0, saved(3)[0]);

        // the second choice leaves for the main menu
        GameDriver.tapSettled(GameDriver.DOWN);
        GameDriver.tapSettled(GameDriver.LEFT_SOFT);
        GameDriver.waitState(GameData.STATE_MENU, 20000);
    }

    @Test
    public void b_aPassedTaskPaysOnceAndIsSavedAsCleared() throws Exception {
        // task 1: finish within 90 s
        openList();
        int wallet = GameDriver.num("score");
        assertEquals(0, GameDriver.num("challengeIndex"));
        race();
        GameDriver.waitDialog(20, 10000);
        GameDriver.waitRewardCounted();
        assertEquals(wallet + GameData.scoreThresholds[0][1], GameDriver.num("score"));
        GameDriver.tapSettled(GameDriver.LEFT_SOFT);
        GameDriver.waitState(GameData.STATE_CHALLENGE_LIST, 20000);
        assertTrue(((boolean[]) GameDriver.get("clearFlags"))[0]);
        assertEquals(1, saved(0)[0]);
        assertEquals(wallet + GameData.scoreThresholds[0][1], saved(0)[1]);
        // the list now opens on task 2, the first one not cleared
        assertEquals(1, GameDriver.num("challengeIndex"));

        // cleared before: the finish leads straight back to the list, with no reward
        GameDriver.tapSettled(GameDriver.UP);
        race();
        GameDriver.waitState(GameData.STATE_CHALLENGE_LIST, 20000);
        assertEquals(wallet + GameData.scoreThresholds[0][1], GameDriver.num("score"));
    }
}
