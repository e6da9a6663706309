/*
 * Checks the app's lower-level pieces without going through screens. These are a zip round trip
 * through ZipCompressor and ZipExtractor, how ShakeDetector numbers shakes over time, and ARGB
 * splitting and parsing in three classes. The last check is when AlbumDatabaseHelper copies its
 * database. The write helper creates missing parent folders before writing UTF-8 text.
 */
package your.leellc.rainbow.draw;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The rules under the jobs: archives, shakes, colour packing and the album database. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private final Context app = RuntimeEnvironment.getApplication();

    private File write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        return file;
    }

    @Test
    public void zipRoundTripAndEntriesOutsideTheTargetAreSkipped() throws Exception {
        File dir = app.getCacheDir();
        // The log goes in as one file and comes back under out with the same name and the same
        // bytes.
        File log = write(new File(dir, "in/ICEdrawfile.db"), "V 3000\nS 1 2\nT\n");
        new ZipCompressor(new String[]{log.getPath()}, dir + "/try.zip").compressFiles();
        new ZipExtractor(dir + "/try.zip", dir + "/out/").unzip();
        assertEquals("V 3000\nS 1 2\nT\n", new String(Files.readAllBytes(new File(dir, "out/ICEdrawfile.db").toPath()), "UTF-8"));

        // This archive holds a ../ entry and a normal nested entry. Extracting into safe must not
        // create the escaping file in the cache folder above it, while the nested entry lands with
        // its subfolder.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, "evil.zip")))) {
            zip.putNextEntry(new ZipEntry("../escaped.txt"));
            zip.write(1);
            zip.putNextEntry(new ZipEntry("sub/kept.txt"));
            zip.write(2);
        }
        new ZipExtractor(dir + "/evil.zip", dir + "/safe/").unzip();
        assertFalse(new File(dir, "escaped.txt").exists());
        assertTrue(new File(dir, "safe/sub/kept.txt").exists());
    }

    private static SensorEvent reading(float[] values) {
        return SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
                .setValues(values).build();
    }

    @Test
    public void shakeCountsStrongReadingsOnceAndRestartsAfterAPause() throws Exception {
        List<Integer> shakes = new ArrayList<>();
        // The listener records each count the detector reports, so the list shows the order and
        // numbering of shakes.
        ShakeDetector detector = new ShakeDetector();
        detector.setListener(shakes::add);
        float g = SensorManager.GRAVITY_EARTH;

        detector.onSensorChanged(reading(new float[]{2.6f * g, 0, 0}));
        assertTrue("under 2.7 g is no shake", shakes.isEmpty());
        detector.onSensorChanged(reading(new float[]{2f * g, 2f * g, 0}));
        Thread.sleep(100);
        detector.onSensorChanged(reading(new float[]{3f * g, 0, 0}));
        Thread.sleep(600);
        detector.onSensorChanged(reading(new float[]{0, 3f * g, 0}));
        Thread.sleep(3100);
        detector.onSensorChanged(reading(new float[]{0, 0, 3f * g}));
        // Trace: 2.6 g reports nothing. (2g, 2g, 0), about 2.83 g, reports 1, and 3 g 100 ms later
        // reports 2. The reading 600 ms after that reports nothing, and after a 3.1 s pause the
        // count starts again at 1.
        assertEquals("[1, 2, 1]", shakes.toString());
    }

    @Test
    public void coloursSplitAndPackBothWays() {
        // 0x80FF4000 splits into alpha 128, red 255, green 64 and blue 0. The log line C 128 255
        // 64 0 parses back to the same int in both parsers, and an f line of all 255 gives opaque
        // white.
        int colour = 0x80FF4000;
        assertArrayEquals(new int[]{128, 255, 64, 0}, FingerDrawActivity.splitArgb(colour));
        assertArrayEquals(new int[]{128, 255, 64, 0}, DrawMyView.splitColor(colour));
        String[] line = "C 128 255 64 0".split(" ");
        assertEquals(colour, DrawMyView.parseColor(line));
        assertEquals(colour, GuessActivity.parseColor(line));
        assertEquals(0xFFFFFFFF, GuessActivity.parseColor("f 255 255 255 255".split(" ")));
    }

    @Test
    public void albumDatabaseIsCopiedOnlyWhenMissingOrUnreadable() throws Exception {
        File path = app.getDatabasePath("Album");
        // The first prepare creates the file. A row is then written through a separate connection
        // so the effect of the next prepare on it can be seen.
        new AlbumDatabaseHelper(app).prepareDatabase();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(path.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL("INSERT INTO AppUID (Filename, Comment) VALUES (?, ?)", new Object[]{"pic1", "false"});
        db.close();

        new AlbumDatabaseHelper(app).prepareDatabase();
        db = SQLiteDatabase.openDatabase(path.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = db.rawQuery("SELECT * FROM AppUID", null)) {
            assertEquals("an existing album stays", 1, c.getCount());
        }
        db.close();

        // Junk text replaces the file, and the next prepare puts a real database back, whose first
        // 15 bytes are the SQLite header text.
        write(path, "not a database at all, not a database at all, not a database at all");
        new AlbumDatabaseHelper(app).prepareDatabase();
        byte[] head = new byte[15];
        try (FileInputStream in = new FileInputStream(path)) {
            in.read(head);
        }
        assertEquals("SQLite format 3", new String(head, "US-ASCII"));
    }
}
