import java.lang.reflect.Method;
import java.util.Vector;
import java.util.function.BooleanSupplier;
import java.util.function.IntPredicate;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

import static org.junit.Assert.fail;

/**
 * Starts GameMidlet once per test JVM in MicroEmulator's headless mode and drives it as the host
 * does: key codes into the canvas, one tick or more per key.
 */
class Host {
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static MainCanvas canvas;

    static synchronized MainCanvas start() {
        if (canvas == null) {
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GameMidlet"});
            waitFor("the title menu", () -> current() instanceof MainCanvas && !((MainCanvas) current()).loading);
            canvas = (MainCanvas) current();
        }
        return canvas;
    }

    static Displayable current() {
        return GameMidlet.instance == null ? null : Display.getDisplay(GameMidlet.instance).getCurrent();
    }

    static int key(int gameAction) {
        return canvas.getKeyCode(gameAction);
    }

    static void hold(int keyCode, long millis) {
        canvas.keyPressed(keyCode);
        sleep(millis);
        canvas.keyReleased(keyCode);
        sleep(60);
    }

    static void press(int keyCode) {
        hold(keyCode, 100);
    }

    static void pressAction(int gameAction) {
        press(key(gameAction));
    }

    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            sleep(20);
        }
    }

    static void waitForState(int state) {
        waitFor("state " + state, () -> canvas.state == state);
    }

    /** Presses up until the title menu is on the entry. */
    static void select(int entry) {
        while (canvas.menuIndex != entry) {
            pressAction(Canvas.UP);
        }
    }

    /** From the title menu: stage select, then the race on stage 0 until the clock runs. */
    static void startRace() {
        select(0);
        pressAction(Canvas.FIRE);
        waitForState(MainCanvas.STATE_STAGE_SELECT);
        pressAction(Canvas.FIRE);
        waitForState(MainCanvas.STATE_PLAY);
    }

    /** From a race: pause, then give it up. */
    static void giveUp() {
        press(SOFT_RIGHT);
        waitForState(MainCanvas.STATE_PAUSED);
        press(SOFT_RIGHT);
        waitForState(MainCanvas.STATE_TITLE);
    }

    /** Moves the car to the start of a tile, to skip the drive there. */
    static void jumpTo(int tile) {
        int distance = tile << 7;
        waitFor("the jump to tile " + tile, () -> {
            canvas.distance = distance;
            sleep(30);
            return canvas.distance >= distance && canvas.distance < distance + 1024;
        });
    }

    /** Holds a key until the condition holds. */
    static void holdUntil(int keyCode, String what, BooleanSupplier condition) {
        canvas.keyPressed(keyCode);
        try {
            waitFor(what, condition);
        } finally {
            canvas.keyReleased(keyCode);
        }
    }

    /** The first tile at or after from whose marker in the lane satisfies the test. */
    static int findMarker(int from, int lane, IntPredicate test) {
        for (int tile = from; tile < MainCanvas.MAX_DIST; tile++) {
            if (test.test(canvas.markerData[tile * 5 + lane])) {
                return tile;
            }
        }
        throw new AssertionError("no such marker after tile " + from);
    }

    /** The first tile of the given type in the loaded track. */
    static int findTile(int type) {
        int tile = 0;
        while (canvas.readTile(tile) != type) {
            tile++;
        }
        return tile;
    }

    /** Paints the current screen into an offscreen image, as the host would; fails if painting throws. */
    static void render() {
        canvas.paint(Image.createImage(MainCanvas.SCREEN_W, MainCanvas.SCREEN_H).getGraphics());
    }

    /** Picks the screen's first command through its listener, as the host does for the user. */
    static void pick(Displayable screen) throws Exception {
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        commands.setAccessible(true);
        listener.setAccessible(true);
        Command command = (Command) ((Vector<?>) commands.invoke(screen)).elementAt(0);
        ((CommandListener) listener.invoke(screen)).commandAction(command, screen);
    }

    static byte[] record(String store) throws Exception {
        RecordStore recordStore = RecordStore.openRecordStore(store, false);
        try {
            return recordStore.enumerateRecords(null, null, false).nextRecord();
        } finally {
            recordStore.closeRecordStore();
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
