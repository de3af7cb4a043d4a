/*
 * These tests check the rules the jobs rest on by calling the members of the running MIDlet's
 * canvas and stores directly: high-score ranks and stage unlocks, the settings and score records,
 * the packed-data readers, tile lookup, the icon shuffle, hit tests, road events and sound. Host
 * starts the MIDlet once for the JVM, and most tests first set the static tables they depend on.
 * The sound test ends by turning both settings back on.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import com.nokia.mid.ui.DeviceControl;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;

/** The rules the jobs rest on, on the canvas and stores of a running GameMidlet. */
public class RulesTest {
    MainCanvas canvas;

    @Before
    public void started() {
        canvas = Host.start();
    }

    /**
     * Every score test runs on stage 1's table, which it fills itself.
     */
    @Test
    public void getRankShiftsLowerEntriesDown() {
        // With 50, 40, 30, 20, 10, a score of 35 gets index 2. Entries 2 and 3 move down to 3 and
        // 4, the 10 drops off, and index 2 keeps the old 30 and c for the caller to overwrite.
        HighScoreStore.scores[1] = new short[] {50, 40, 30, 20, 10};
        HighScoreStore.names[1] = new String[] {"a", "b", "c", "d", "e"};
        assertEquals(2, HighScoreStore.getRank(35, 1));
        assertArrayEquals(new short[] {50, 40, 30, 30, 20}, HighScoreStore.scores[1]);
        assertArrayEquals(new String[] {"a", "b", "c", "c", "d"}, HighScoreStore.names[1]);
        // A tie ranks in front of the equal entry: 40 takes index 1, and the old 40 moves down to
        // 2.
        assertEquals("an equal score ranks above", 1, HighScoreStore.getRank(40, 1));
        assertArrayEquals(new short[] {50, 40, 40, 30, 30}, HighScoreStore.scores[1]);
        // 29 is below every entry of the full table, so it gets -1 and nothing moves.
        assertEquals(-1, HighScoreStore.getRank(29, 1));
        assertArrayEquals(new short[] {50, 40, 40, 30, 30}, HighScoreStore.scores[1]);
    }

    @Test
    public void stagesOpenAtTheThresholds() {
        HighScoreStore.scores = new short[4][5];
        assertFalse(HighScoreStore.isLocked(0));
        int[] thresholds = {8000, 10000, 12000};
        for (int stage = 1; stage < 4; stage++) {
            // Stage n opens once stage n-1's best score reaches its threshold: a best of 7999
            // keeps stage 1 locked, and 8000 opens it.
            HighScoreStore.scores[stage - 1][0] = (short) (thresholds[stage - 1] - 1);
            assertTrue("stage " + stage + " locked", HighScoreStore.isLocked(stage));
            HighScoreStore.scores[stage - 1][0] = (short) thresholds[stage - 1];
            assertFalse("stage " + stage + " open", HighScoreStore.isLocked(stage));
        }
    }

    @Test
    public void recordsKeepScoresAndSettings() throws Exception {
        SoundManager.settings = new byte[] {0, 1};
        HighScoreStore.saveSettings();
        // The second save lets the record count below show that a save replaces the record instead
        // of adding one.
        HighScoreStore.saveSettings();
        SoundManager.settings = new byte[] {1, 1};
        HighScoreStore.loadSettings();
        assertArrayEquals(new byte[] {0, 1}, SoundManager.settings);
        RecordStore settings = RecordStore.openRecordStore("s", false);
        assertEquals("a save replaces the record", 1, settings.getNumRecords());
        settings.closeRecordStore();
        SoundManager.settings = new byte[] {1, 1};

        for (int stage = 0; stage < 4; stage++) {
            for (int rank = 0; rank < 5; rank++) {
                // Each slot gets a distinct value (stage 2, rank 1 holds 27999 and N21), so a slot
                // mixed up on load would show.
                HighScoreStore.scores[stage][rank] = (short) (30000 - stage * 1000 - rank);
                HighScoreStore.names[stage][rank] = "N" + stage + rank;
            }
        }
        // A null name must be saved and come back as the empty string.
        HighScoreStore.names[3][4] = null;
        // The saved table is kept for comparison, because the field is replaced before loading.
        short[][] scores = HighScoreStore.scores;
        HighScoreStore.saveScores();
        HighScoreStore.scores = new short[4][5];
        HighScoreStore.loadScores();
        assertArrayEquals(scores, HighScoreStore.scores);
        assertEquals("N21", HighScoreStore.names[2][1]);
        assertEquals("a missing name is kept empty", "", HighScoreStore.names[3][4]);
    }

    @Test
    public void readCompressedRepeatsAfterCounts() throws Exception {
        byte[] packed = {(byte) 0x83, 5, (byte) 0x81, (byte) 0x82, 7, 3, (byte) 0x80, 9, (byte) 0xff, (byte) 0x82, 1};
        // The reader expects a two-byte big-endian length before the packed bytes, and this length
        // fits in the low byte.
        byte[] data = new byte[packed.length + 2];
        data[1] = (byte) packed.length;
        System.arraycopy(packed, 0, data, 2, packed.length);
        byte[] markers = canvas.readCompressed(new DataInputStream(new ByteArrayInputStream(data)));
        // The output has 7500 bytes whatever the input length, and bytes past the unpacked data
        // stay 0.
        assertEquals(7500, markers.length);
        assertArrayEquals(new byte[] {5, 5, 5, 7, 7, 7, 3, 9}, Arrays.copyOf(markers, 8));
        for (int i = 8; i < 8 + 129; i++) {
            assertEquals(1, markers[i]);
        }
        assertEquals(0, markers[8 + 129]);
    }

    /** A stream that hands out one byte per read, as a resource stream may. */
    static DataInputStream trickle(byte[] data) {
        // Only the bulk read is overridden, returning at most one byte per call, so a reader that
        // expects one call to fill its buffer comes up short.
        return new DataInputStream(new ByteArrayInputStream(data) {
            @Override
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 1));
            }
        });
    }

    @Test
    public void readsFillTheBufferWhenAStreamGivesLess() throws Exception {
        byte[] picture = Files.readAllBytes(Paths.get("src/main/resources/s0"));
        // The picture is read here without a length prefix, and in the second call with the
        // two-byte big-endian length built into sized.
        Image image = HighScoreStore.readImage(trickle(picture), false);
        assertEquals(MainCanvas.SCREEN_W, image.getWidth());
        byte[] sized = new byte[picture.length + 2];
        sized[0] = (byte) (picture.length >> 8);
        sized[1] = (byte) picture.length;
        System.arraycopy(picture, 0, sized, 2, picture.length);
        assertEquals(MainCanvas.SCREEN_W, MainCanvas.readImage(trickle(sized), true).getWidth());
        // A length of 2 followed by two packed bytes must give 4, 4 and then 0.
        byte[] packed = {0, 2, (byte) 0x82, 4};
        assertArrayEquals(new byte[] {4, 4, 0}, Arrays.copyOf(canvas.readCompressed(trickle(packed)), 3));
    }

    @Test
    public void readTileWrapsAroundTheLap() {
        // With a 375-byte track, readTile must wrap indices past MAX_DIST and below 0 onto the
        // ends of the lap.
        byte[] track = new byte[375];
        track[0] = (byte) 0xe4;
        track[1] = 0x0c;
        track[374] = (byte) 0x80;
        canvas.trackData = track;
        assertEquals(MainCanvas.TILE_SPLIT, canvas.readTile(3));
        assertEquals(MainCanvas.TILE_SPLIT, canvas.readTile(5));
        assertEquals(MainCanvas.TILE_TUNNEL, canvas.readTile(MainCanvas.MAX_DIST + 1));
        assertEquals(MainCanvas.TILE_BRIDGE, canvas.readTile(-1));
        assertEquals(MainCanvas.TILE_ROAD, canvas.readTile(-2));
    }

    @Test
    public void shuffleIconsGivesAPermutation() {
        // shuffleIcons is random, so it runs 50 times. Each sorted result must be 0 to 4, and the
        // index must go from 3 back to 0.
        for (int i = 0; i < 50; i++) {
            canvas.iconIndex = 3;
            canvas.shuffleIcons();
            byte[] order = canvas.iconOrder.clone();
            Arrays.sort(order);
            assertArrayEquals(new byte[] {0, 1, 2, 3, 4}, order);
            assertEquals(0, canvas.iconIndex);
        }
    }

    @Test
    public void hitTestOverlapsTheCarSpan() throws Exception {
        // Loading the level fills tileImages, whose icon width sets the horizontal span.
        canvas.loadLevel("/l0");
        int icon = canvas.tileImages[0][0].getWidth();
        // In precise mode the third argument decides: at x 80, 147 misses and 148 hits.
        assertFalse("far rows miss in precise mode", canvas.hitTest(0, 80, 147, true));
        assertTrue(canvas.hitTest(0, 80, 148, true));
        // An item of width w hits when x lies from HIT_LEFT - w to HIT_RIGHT inclusive, and one
        // pixel beyond either end misses.
        assertFalse(canvas.hitTest(0, MainCanvas.HIT_LEFT - 1 - icon, 100, false));
        assertTrue(canvas.hitTest(0, MainCanvas.HIT_LEFT - icon, 100, false));
        assertTrue(canvas.hitTest(0, MainCanvas.HIT_RIGHT, 100, false));
        assertFalse(canvas.hitTest(0, MainCanvas.HIT_RIGHT + 1, 100, false));
        int x = MainCanvas.HIT_RIGHT - 6;
        assertTrue(canvas.hitTest(6, x, 100, false));
        assertFalse("obstacle 5 hits only at its middle", canvas.hitTest(5, x, 100, false));
    }

    @Test
    public void roadEventsHoldTheCarToTheRoad() {
        Host.startRace();
        Host.holdUntil(Host.key(Canvas.UP), "speed", () -> canvas.speed >= 40);
        // Entering the tunnel at lateral 100 must crash (roadEvent 1), and the restart puts the
        // car back at lateral 0.
        int narrow = Host.findTile(MainCanvas.TILE_TUNNEL);
        canvas.lateral = 100;
        Host.jumpTo(narrow - 5);
        Host.waitFor("the crash into the narrow section", () -> canvas.roadEvent == 1);
        Host.waitFor("the restart", () -> canvas.roadEvent == 0);
        assertEquals("back in the middle", 0, canvas.lateral);

        Host.holdUntil(Host.key(Canvas.UP), "speed", () -> canvas.speed >= 40);
        Host.jumpTo(narrow + 2);
        // Inside the tunnel, holding left for 300 ms must stop at lateral 48 without an event.
        Host.hold(Host.key(Canvas.LEFT), 300);
        assertEquals("held inside", 48, canvas.lateral);
        assertEquals(0, canvas.roadEvent);

        canvas.lateral = 0;
        // Steering left off the bridge raises roadEvent 2 and leaves the car at lateral 80.
        Host.jumpTo(Host.findTile(MainCanvas.TILE_BRIDGE) + 2);
        Host.holdUntil(Host.key(Canvas.LEFT), "the car off the bridge", () -> canvas.roadEvent == 2);
        assertEquals("pushed off the road", 80, canvas.lateral);
        Host.waitFor("the restart", () -> canvas.roadEvent == 0);

        Host.holdUntil(Host.key(Canvas.UP), "speed", () -> canvas.speed >= 40);
        int split = Host.findTile(MainCanvas.TILE_SPLIT);
        // At lateral -96 the car must ride a lane of the split road with no event through the 32
        // tiles after the split's first tile.
        canvas.lateral = -96;
        Host.jumpTo(split - 4);
        Host.waitFor("the end of the split road", () -> canvas.roadEvent != 0 || canvas.distance >> 7 > split + 32);
        assertEquals("a lane carries the car", 0, canvas.roadEvent);
        Host.giveUp();
    }

    @Test
    public void soundFollowsTheSettingsAndSoundTwoVibrates() {
        // The first setting controls sound and the second controls vibration. With sound off,
        // playing sound 2 leaves currentSound and the sound unchanged but still vibrates.
        SoundManager.settings = new byte[] {0, 1};
        int current = SoundManager.currentSound;
        SoundManager.play(2, false);
        assertEquals(current, SoundManager.currentSound);
        assertFalse(SoundManager.sounds[2].playing);
        assertTrue("vibrates with sound off", DeviceControl.vibraEnd > 0);

        // With sound on and vibration off, sound 2 plays without vibrating, and playing sound 4
        // stops it.
        SoundManager.settings = new byte[] {1, 0};
        DeviceControl.vibraEnd = 0;
        SoundManager.play(2, false);
        assertEquals(2, SoundManager.currentSound);
        assertTrue(SoundManager.sounds[2].playing);
        assertEquals(0, DeviceControl.vibraEnd);
        SoundManager.play(4, false);
        assertFalse("one sound at a time", SoundManager.sounds[2].playing);
        assertEquals(0, DeviceControl.vibraEnd);
        SoundManager.settings = new byte[] {1, 1};
    }
}
