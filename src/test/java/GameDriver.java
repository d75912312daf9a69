import java.lang.reflect.Field;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the real CarMidlet in MicroEmulator's headless mode (a 640x360 device, record
 * stores in memory) and drives its CarCanvas the way the phone does, through keyPressed and
 * keyReleased. Surefire runs each test class in a fresh JVM, so every class starts a new phone.
 */
public class GameDriver {
    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    public static CarMidlet midlet;
    public static CarCanvas canvas;

    public static synchronized CarCanvas start() throws Exception {
        if (canvas != null) {
            return canvas;
        }
        Thread phone = new Thread() {
            public void run() {
                Headless.main(new String[] {"--resizableDevice", "640", "360", "--rms", "memory", "--appclassloader", "system", "CarMidlet"});
            }
        };
        phone.setDaemon(true);
        phone.start();
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            MIDlet m = MIDletBridge.getCurrentMIDlet();
            // Display.getDisplay makes a Display when the MIDlet has none yet (not thread-safe): asked
            // while CarCanvas is built, it could give the canvas a second Display that is never shown
            // (its name form would never appear). So ask only once the MIDlet's own Display exists.
            if (m instanceof CarMidlet && MIDletBridge.getMIDletAccess(m) != null && MIDletBridge.getMIDletAccess(m).getDisplayAccess() != null
                    && Display.getDisplay(m).getCurrent() instanceof CarCanvas) {
                midlet = (CarMidlet) m;
                canvas = (CarCanvas) Display.getDisplay(m).getCurrent();
                return canvas;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("CarMidlet did not show its canvas");
    }

    /** Starts the phone and answers the music question with no, then waits for the demo race. */
    public static CarCanvas startToDemo() throws Exception {
        return startToDemo(RIGHT_SOFT);
    }

    /** As startToDemo(), answering the music question with the key given: LEFT_SOFT yes, RIGHT_SOFT no. */
    public static CarCanvas startToDemo(int answer) throws Exception {
        start();
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end && !IntroScreen.askPhase) {
            Thread.sleep(50);
        }
        waitFor("IntroScreen.timer > 20", new Check() {
            public boolean ok() {
                return IntroScreen.timer > 20;
            }
        }, 20000);
        // A key pressed between a frame's read of keyFlags and its clearing is lost, so the answer
        // is pressed again until the question is gone.
        do {
            press(answer);
        } while (IntroScreen.askPhase && System.currentTimeMillis() < end);
        waitState(GameData.STATE_DEMO_RACE, 30000);
        return canvas;
    }

    /** From a fresh start through the demo race and the title screen to the main menu. */
    public static CarCanvas startToMenu() throws Exception {
        startToDemo();
        press(FIRE);
        waitState(GameData.STATE_TITLE, 20000);
        press(FIRE);
        waitState(GameData.STATE_MENU, 20000);
        return canvas;
    }

    public static void press(int keyCode) throws InterruptedException {
        canvas.keyPressed(keyCode);
        Thread.sleep(250);
        canvas.keyReleased(keyCode);
        Thread.sleep(250);
    }

    /**
     * Waits until the game thread sleeps between two frames. A frame that loads music can take
     * longer than a press lasts, so call this after reaching a screen and before the key for it.
     */
    public static void waitFrame() throws Exception {
        final Thread game = (Thread) get("gameThread");
        waitFor("the game thread to finish its frame", new Check() {
            public boolean ok() {
                return game.getState() == Thread.State.TIMED_WAITING;
            }
        }, 20000);
    }

    /**
     * Like press, but holds the key until a frame has taken it (the menu screens and dialogs clear
     * keyFlags in each frame that reads keys), at most 3 s, so a slow frame on a busy machine
     * cannot miss it.
     */
    public static void tap(int keyCode) throws Exception {
        canvas.keyPressed(keyCode);
        long end = System.currentTimeMillis() + 3000;
        do {
            Thread.sleep(50);
        } while (num("keyFlags") != 0 && System.currentTimeMillis() < end);
        canvas.keyReleased(keyCode);
        Thread.sleep(150);
    }

    /** The steering key held in a race, 0 for none. */
    static int held;

    /** Holds the steering key given (0 for none), releasing the one held before when it changes. */
    public static void steer(int keyCode) {
        if (keyCode != held) {
            if (held != 0) {
                canvas.keyReleased(held);
            }
            if (keyCode != 0) {
                canvas.keyPressed(keyCode);
            }
            held = keyCode;
        }
    }

    public static void presses(int keyCode, int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            press(keyCode);
        }
    }

    public interface Check {
        boolean ok() throws Exception;
    }

    public static void waitFor(String what, Check check, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (check.ok()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out waiting for " + what + " (state " + get("gameState") + ", next " + get("nextState") + ", dialog " + get("screenId") + ")");
    }

    /** Waits until the game shows the state and its scene has finished loading. */
    public static void waitState(final int state, long millis) throws Exception {
        waitFor("state " + state, new Check() {
            public boolean ok() throws Exception {
                return num("gameState") == state && (num("nextState") == state || num("nextState") == -1 && state >= GameData.STATE_MORE_GAMES);
            }
        }, millis);
    }

    /** Waits until no slide-in transition or dialog runs (dirtyFlags 0), so keys reach the screen. */
    public static void waitIdle(long millis) throws Exception {
        waitFor("no transition", new Check() {
            public boolean ok() throws Exception {
                return num("dirtyFlags") == 0;
            }
        }, millis);
    }

    /** Waits until dialog id is open (dirtyFlags bit 4) and has slid in. */
    public static void waitDialog(final int id, long millis) throws Exception {
        waitFor("dialog " + id, new Check() {
            public boolean ok() throws Exception {
                return (num("dirtyFlags") & 4) == 4 && num("screenId") == id && num("barProgress") == num("barTotal");
            }
        }, millis);
    }

    public static Object get(String name) throws Exception {
        Field f = field(name);
        return f.get(canvas);
    }

    public static int num(String name) throws Exception {
        Object v = get(name);
        if (v instanceof Boolean) {
            return ((Boolean) v).booleanValue() ? 1 : 0;
        }
        if (v instanceof Character) {
            return ((Character) v).charValue();
        }
        return ((Number) v).intValue();
    }

    public static void set(String name, Object value) throws Exception {
        field(name).set(canvas, value);
    }

    /** Runs a no-argument method of the canvas, e.g. loadState as the title screen does on a restart. */
    public static Object call(String method) throws Exception {
        java.lang.reflect.Method m = CarCanvas.class.getDeclaredMethod(method, new Class[0]);
        m.setAccessible(true);
        return m.invoke(canvas, new Object[0]);
    }

    /** Reads a field of another game object, e.g. a Racer of the race. */
    public static Object fieldOf(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    private static Field field(String name) throws Exception {
        Field f = CarCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** A key once no slide-in animation runs (they drop keys); a dialog may be open. */
    public static void tapSettled(int keyCode) throws Exception {
        waitFor("no transition", new Check() {
            public boolean ok() throws Exception {
                return (num("dirtyFlags") & 3) == 0;
            }
        }, 20000);
        tap(keyCode);
    }

    /** Waits until the countdown 3-2-1-GO is over and the race runs (phase 3). */
    public static void waitRaceStart(long millis) throws Exception {
        waitFor("the start", new Check() {
            public boolean ok() throws Exception {
                return num("phase") == 3;
            }
        }, millis);
    }

    /** Waits until the reward dialog (20) has counted its coins into the wallet. */
    public static void waitRewardCounted() throws Exception {
        waitFor("the reward counted in", new Check() {
            public boolean ok() throws Exception {
                return num("rewardLeft") == 0;
            }
        }, 10000);
    }

    /** Saves the game as set, then skips the demo to the title, which loads the save, and goes on to the menu. */
    public static void saveAndRestartToMenu() throws Exception {
        call("saveState");
        waitFrame();
        press(FIRE);
        waitState(GameData.STATE_TITLE, 20000);
        waitFrame();
        press(FIRE);
    }

    /** Sets a save in memory owning cars 0 (with these upgrades) and 7, no task cleared, every tip seen. */
    public static void ownCars0And7(byte[] car0Upgrades) throws Exception {
        boolean[] owned = new boolean[8];
        owned[0] = true;
        owned[7] = true;
        set("carOwned", owned);
        set("clearFlags", new boolean[GameData.challengeDescriptions.length]);
        set("ownedCarCount", new Integer(2));
        set("carUpgradeLevels", new byte[][] {car0Upgrades, {0, 0, 0, 0}});
        set("ownedCars", new byte[] {0, 7});
        set("achieved", new boolean[] {true, true, true, true, true, true, true, true});
        set("bonusFlags", new boolean[] {true, true, true, true});
    }

}
