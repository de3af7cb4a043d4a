/*
 * Each test drives one user-facing job of GameMidlet through the emulator, pressing keys through
 * Host and then asserting on the static state of MainCanvas, HighScoreStore and SoundManager. The
 * MIDlet starts once per JVM and every test shares it, so each test begins on the title screen
 * through the @Before hook and must return there. State carries over between tests: the stage lock
 * in job03 holds only because no score exists yet, and job12 first turns sound back on because
 * job08 leaves it off.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import com.nokia.mid.ui.DeviceControl;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

/**
 * One test a job of ../shared/jobs.md (exit aside, see ExitTest), each driving GameMidlet in the
 * headless emulator from the title menu and back to it. They run in the order of their names,
 * since later ones read what earlier ones saved.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest {
    /**
     * Set again before each test; job11 replaces it with the canvas of a fresh start.
     */
    MainCanvas canvas;

    @Before
    public void onTitle() {
        // Host.start launches the MIDlet only on its first call, so every later test gets the same
        // canvas.
        canvas = Host.start();
        // If the previous test ended mid-race or on another screen, this wait times out after
        // Host's 20 seconds.
        Host.waitForState(MainCanvas.STATE_TITLE);
    }

    @Test
    public void job01StartShowsTheTitleWithMusic() {
        assertSame(canvas, Host.current());
        assertEquals("Play", canvas.strings[MainCanvas.STR_PLAY]);
        assertEquals(21, canvas.strings.length);
        assertNotNull(canvas.logoImage2);
        assertNotNull(canvas.tileImages[4][8]);
        assertNull("the splash is released", canvas.backgroundImage);
        assertEquals(0, canvas.menuIndex);
        // Sound 5 is the title music, which must already be playing once the menu is up.
        assertEquals(5, SoundManager.currentSound);
        assertTrue(SoundManager.sounds[5].playing);
        // Painting the title into an offscreen image must not throw.
        Host.render();
    }

    @Test
    public void job02TitleMenuCyclesAndPicks() {
        // The menu has five entries and wraps: down from 0 gives 4, and up from 4 gives 0.
        Host.pressAction(Canvas.DOWN);
        assertEquals(4, canvas.menuIndex);
        Host.pressAction(Canvas.UP);
        assertEquals(0, canvas.menuIndex);
        // Right steps forward like up and left steps back like down: 0, 1, 2, then back to 1.
        Host.pressAction(Canvas.RIGHT);
        Host.pressAction(Canvas.RIGHT);
        assertEquals(2, canvas.menuIndex);
        Host.pressAction(Canvas.LEFT);
        assertEquals(1, canvas.menuIndex);
        // The left soft key picks the highlighted entry, here 1 (the options), and the right soft
        // key leaves it.
        Host.press(Host.SOFT_LEFT);
        Host.waitForState(MainCanvas.STATE_OPTIONS);
        Host.press(Host.SOFT_RIGHT);
        Host.waitForState(MainCanvas.STATE_TITLE);
    }

    @Test
    public void job03StageSelectKeepsLockedStagesShut() {
        Host.select(0);
        Host.pressAction(Canvas.FIRE);
        Host.waitForState(MainCanvas.STATE_STAGE_SELECT);
        // Stage select wraps over four stages: left from 0 gives 3, and up from 3 gives 0.
        assertEquals(0, canvas.stage);
        Host.pressAction(Canvas.LEFT);
        assertEquals(3, canvas.stage);
        Host.pressAction(Canvas.UP);
        assertEquals(0, canvas.stage);
        Host.pressAction(Canvas.RIGHT);
        assertEquals(1, canvas.stage);
        // Stage 1 needs a stage-0 best of 8000, and no score has been stored before job06.
        assertTrue(HighScoreStore.isLocked(1));
        Host.pressAction(Canvas.FIRE);
        // The pause gives the canvas time to handle fire, so an unchanged state means the press
        // was ignored rather than still pending.
        Host.sleep(300);
        assertEquals("fire does nothing on a locked stage", MainCanvas.STATE_STAGE_SELECT, canvas.state);
        Host.render();
        Host.pressAction(Canvas.DOWN);
        assertEquals(0, canvas.stage);
        Host.pressAction(Canvas.FIRE);
        Host.waitForState(MainCanvas.STATE_LEVEL_INTRO);
        Host.render();
        Host.waitForState(MainCanvas.STATE_PLAY);
        Host.giveUp();
    }

    @Test
    public void job04RaceScoresCrashesAndRunsOutOfTime() {
        Host.startRace();
        // Integer division truncates the milliseconds, so any remaining time from 75000 to 75999
        // ms passes.
        assertEquals(75, (canvas.deadline - System.currentTimeMillis()) / 1000);
        Host.holdUntil(Host.key(Canvas.UP), "top speed", () -> canvas.speed == 68);
        Host.sleep(100);
        assertEquals(68, canvas.speed);

        // an icon in the middle lane, right or wrong
        int icon = Host.findMarker((canvas.distance >> 7) + 20, 2, marker -> marker >= 1 && marker <= 5);
        // The icon worth the higher score is iconOrder[iconIndex], and the score is read before
        // the jump so that any change marks the pickup.
        int expected = canvas.iconOrder[canvas.iconIndex];
        int score = canvas.score;
        // Landing six tiles (6 × 128 distance units) before the icon leaves the car room to drive
        // into it.
        Host.jumpTo(icon - 6);
        Host.waitFor("the icon", () -> canvas.score != score);
        // Markers 1 to 5 are icons numbered from 0. Marker 3 against an expected icon of 2 adds
        // 50, and any other icon adds 25.
        assertEquals(canvas.markerData[icon * 5 + 2] - 1 == expected ? 50 : 25, canvas.score - score);

        // an obstacle at the left edge
        int obstacle = Host.findMarker((canvas.distance >> 7) + 20, 0, marker -> marker >= 6);
        // Lateral 142 puts the car at the left edge, which lines it up with lane 0.
        Host.holdUntil(Host.key(Canvas.LEFT), "the left edge", () -> canvas.lateral == 142);
        Host.jumpTo(obstacle - 6);
        Host.waitFor("the crash", () -> canvas.crashTimer > 0);
        Host.waitFor("the car to brake", () -> canvas.speed < 68);
        // Steering right back to the centre lets the later jumps run in the middle again.
        Host.holdUntil(Host.key(Canvas.RIGHT), "the middle", () -> canvas.lateral <= 0);

        // the checkpoint at tile 500
        Host.holdUntil(Host.key(Canvas.UP), "speed", () -> canvas.speed >= 40);
        // The bonus is 100 per whole second left. The clock may cross a second before the
        // checkpoint, so with 61400 ms left either +6100 or +6000 passes.
        long left = canvas.deadline - System.currentTimeMillis();
        Host.jumpTo(MainCanvas.LEG_LENGTH - 3);
        Host.waitFor("the checkpoint", () -> canvas.checkpoint == 2);
        String bonus = canvas.message;
        assertTrue(bonus, bonus.equals("+" + left / 1000 * 100) || bonus.equals("+" + (left / 1000 - 1) * 100));
        // The checkpoint extends the deadline by MAX_TIME, with 2000 ms allowed for the time spent
        // reaching it.
        assertTrue("more time", canvas.deadline - System.currentTimeMillis() > left + MainCanvas.MAX_TIME - 2000);

        // A deadline 200 ms away makes the clock run out without waiting the full time.
        canvas.deadline = System.currentTimeMillis() + 200;
        Host.waitForState(MainCanvas.STATE_TIME_UP);
        Host.render();
        Host.waitFor("the car to coast", () -> canvas.speed == 0);
        Host.waitForState(MainCanvas.STATE_TITLE);
    }

    @Test
    public void job05PauseKeepsTheTimeLeft() throws Exception {
        Host.startRace();
        long left = canvas.deadline - System.currentTimeMillis();
        Host.press(Host.SOFT_LEFT);
        Host.waitForState(MainCanvas.STATE_PAUSED);
        // The race stays paused for 1.5 s, which the 600 ms tolerance below would catch if the
        // clock kept running.
        Host.sleep(1500);
        // Fire in the pause menu toggles sound off and then on again, so later tests still find it
        // on.
        Host.pressAction(Canvas.FIRE);
        assertEquals(0, SoundManager.settings[0]);
        Host.pressAction(Canvas.FIRE);
        assertEquals(1, SoundManager.settings[0]);
        Host.press(Host.SOFT_LEFT);
        Host.waitForState(MainCanvas.STATE_PLAY);
        assertEquals("the clock stopped", left, canvas.deadline - System.currentTimeMillis(), 600);

        Display display = Display.getDisplay(GameMidlet.instance);
        // Any other screen shown over the canvas must pause the race.
        display.setCurrent(new Form("another"));
        Host.waitForState(MainCanvas.STATE_PAUSED);
        display.setCurrent(canvas);
        Host.waitFor("the canvas", () -> Host.current() == canvas);
        // Deleting the record first means finding it again proves that giving up writes the
        // settings.
        RecordStore.deleteRecordStore("s");
        Host.press(Host.SOFT_RIGHT);
        Host.waitForState(MainCanvas.STATE_TITLE);
        assertArrayEquals(SoundManager.settings, Host.record("s"));
    }

    @Test
    public void job06NameEntryStoresAFinishedLap() throws Exception {
        Host.startRace();
        Host.holdUntil(Host.key(Canvas.UP), "speed", () -> canvas.speed >= 40);
        // The car is moving before it is placed three tiles before the end of the lap.
        Host.jumpTo(MainCanvas.MAX_DIST - 3);
        Host.waitForState(MainCanvas.STATE_FINISHED);
        Host.render();
        Host.waitFor("the name form", () -> Host.current() instanceof Form);
        Form form = (Form) Host.current();
        assertEquals(MainCanvas.STATE_NAME_ENTRY, canvas.state);
        int score = canvas.score;

        // Picking the form's command with an empty field must raise the empty-name alert, and
        // picking the alert's command returns to the same form.
        Host.pick(form);
        Host.waitFor("the alert", () -> Host.current() instanceof Alert);
        Alert alert = (Alert) Host.current();
        assertEquals(canvas.strings[MainCanvas.STR_EMPTY_NAME], alert.getString());
        Host.pick(alert);
        Host.waitFor("the form again", () -> Host.current() == form);

        ((TextField) form.get(0)).setString("ACE");
        Host.pick(form);
        Host.waitFor("the canvas", () -> Host.current() == canvas);
        assertEquals(MainCanvas.STATE_SCORES, canvas.state);
        assertEquals(0, canvas.stage);
        assertEquals(5, SoundManager.currentSound);
        // Reloading from the record store shows the score was saved, not only held in memory.
        HighScoreStore.loadScores();
        assertEquals("ACE", HighScoreStore.names[0][0]);
        assertEquals(score, HighScoreStore.scores[0][0]);
        Host.press(Host.SOFT_RIGHT);
    }

    @Test
    public void job07HighScoresCycleTheStages() {
        Host.select(2);
        Host.pressAction(Canvas.FIRE);
        Host.waitForState(MainCanvas.STATE_SCORES);
        assertEquals(0, canvas.stage);
        Host.render();
        // On the scores screen the left soft key, up and right each advance the stage, while left
        // and down go back, wrapping over four stages: 1, 3, 0, 3, 2.
        Host.press(Host.SOFT_LEFT);
        assertEquals(1, canvas.stage);
        Host.pressAction(Canvas.UP);
        Host.pressAction(Canvas.RIGHT);
        assertEquals(3, canvas.stage);
        Host.pressAction(Canvas.RIGHT);
        assertEquals(0, canvas.stage);
        Host.pressAction(Canvas.LEFT);
        assertEquals(3, canvas.stage);
        Host.pressAction(Canvas.DOWN);
        assertEquals(2, canvas.stage);
        Host.press(Host.SOFT_RIGHT);
        Host.waitForState(MainCanvas.STATE_TITLE);
    }

    @Test
    public void job08OptionsToggleSoundAndSave() throws Exception {
        Host.select(1);
        Host.pressAction(Canvas.FIRE);
        Host.waitForState(MainCanvas.STATE_OPTIONS);
        Host.render();
        // The three presses turn sound off, on, then off, so the saved byte ends at 0.
        Host.pressAction(Canvas.FIRE);
        assertEquals(0, SoundManager.settings[0]);
        assertFalse("the music stops", SoundManager.sounds[5].playing);
        Host.pressAction(Canvas.FIRE);
        assertTrue("the music starts", SoundManager.sounds[5].playing);
        Host.pressAction(Canvas.FIRE);
        Host.press(Host.SOFT_RIGHT);
        Host.waitForState(MainCanvas.STATE_TITLE);
        // Leaving the options keeps the title menu on the options entry.
        assertEquals(1, canvas.menuIndex);
        assertEquals(0, Host.record("s")[0]);
    }

    @Test
    public void job09InstructionsFormAndBack() throws Exception {
        Host.select(3);
        Host.pressAction(Canvas.FIRE);
        Host.waitFor("the instructions", () -> Host.current() instanceof Form);
        Form form = (Form) Host.current();
        assertEquals(canvas.strings[MainCanvas.STR_HELP], form.getTitle());
        // The form's first item is the first string of the resource /zz, read through the canvas's
        // own loader.
        assertEquals(canvas.loadStrings("/zz")[0], ((StringItem) form.get(0)).getText());
        Host.pick(form);
        Host.waitFor("the canvas", () -> Host.current() == canvas);
        assertEquals(MainCanvas.STATE_TITLE, canvas.state);
    }

    @Test
    public void job11PersistenceAcrossAStart() {
        // job08 saved sound off and job06 a score past 12000; the next start forgets memory.
        short score = HighScoreStore.scores[0][0];
        // Anything from 12000 up clears the stage-1 threshold of 8000, so stage 1 must open after
        // the restart.
        assertTrue(score >= 12000);
        // Overwriting the in-memory settings and tables means the asserted values can only come
        // from the records that startApp reads.
        SoundManager.settings = new byte[] {1, 1};
        HighScoreStore.scores = new short[4][5];
        HighScoreStore.names = new String[4][5];
        GameMidlet.instance.startApp();
        Host.waitFor("a new canvas", () -> Host.current() != canvas && !((MainCanvas) Host.current()).loading);
        // Host.canvas must change as well, since every Host helper acts on that field.
        canvas = Host.canvas = (MainCanvas) Host.current();
        assertEquals(0, SoundManager.settings[0]);
        assertEquals(score, HighScoreStore.scores[0][0]);
        assertEquals("ACE", HighScoreStore.names[0][0]);

        Host.select(0);
        Host.pressAction(Canvas.FIRE);
        Host.waitForState(MainCanvas.STATE_STAGE_SELECT);
        Host.pressAction(Canvas.RIGHT);
        Host.pressAction(Canvas.FIRE);
        Host.waitForState(MainCanvas.STATE_PLAY);
        assertEquals("stage 1 is open", 1, canvas.stage);
        Host.giveUp();
    }

    @Test
    public void job12CrashSoundVibrates() {
        Host.select(1);
        Host.pressAction(Canvas.FIRE);
        Host.waitForState(MainCanvas.STATE_OPTIONS);
        // Sound is turned on here so that the race sounds can be checked.
        if (SoundManager.settings[0] == 0) {
            Host.pressAction(Canvas.FIRE);
        }
        Host.press(Host.SOFT_RIGHT);
        Host.waitForState(MainCanvas.STATE_TITLE);
        Host.startRace();
        assertTrue("the countdown's sound", SoundManager.sounds[3].playing);
        Host.holdUntil(Host.key(Canvas.UP), "speed", () -> canvas.speed >= 40);
        // The value is zeroed first, so a positive value afterwards can only come from this fall.
        DeviceControl.vibraEnd = 0;
        Host.jumpTo(Host.findTile(MainCanvas.TILE_SPLIT) - 4);
        Host.waitFor("the fall", () -> canvas.roadEvent == 3);
        // The fall plays sound 2, which stops the countdown sound, since only one sound plays at a
        // time.
        assertEquals(2, SoundManager.currentSound);
        assertFalse("one sound at a time", SoundManager.sounds[3].playing);
        assertTrue(SoundManager.sounds[2].playing);
        assertTrue(DeviceControl.vibraEnd > 0);
        Host.waitFor("the car back on the road", () -> canvas.roadEvent == 0);
        Host.giveUp();
    }
}
