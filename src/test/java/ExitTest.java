import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import static org.junit.Assert.*;

/** Job 10 in a test JVM of its own, since exit ends the MIDlet. */
public class ExitTest {
    @Test
    public void exitSavesTheSettingsAndEndsTheMidlet() throws Exception {
        MainCanvas canvas = Host.start();
        RecordStore.deleteRecordStore("s");
        Host.pressAction(Canvas.DOWN);
        assertEquals(4, canvas.menuIndex);
        Host.pressAction(Canvas.FIRE);
        Host.waitFor("the end of the MIDlet", () -> GameMidlet.instance == null);
        assertArrayEquals(SoundManager.settings, Host.record("s"));
    }
}
