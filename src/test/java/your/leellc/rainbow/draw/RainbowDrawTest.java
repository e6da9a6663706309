/*
 * Drives each job of the app under Robolectric with native graphics and checks its effects: the
 * shared drawing log, the Config preferences, rows of the album database, written files and
 * painted pixels. startApp shows the menu before every test, and most tests click onward from it.
 * The helpers set the path: show brings an activity to resumed with window focus, and follow picks
 * up the intent the previous screen started and opens that screen with it. click, confirm and
 * stroke act on a screen, and the clicking helpers then run the main looper. Tests share the app's
 * static DrawSettings and its open database handle.
 */
package your.leellc.rainbow.draw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Each job of the app, driven from the menu through its own screens. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RainbowDrawTest {
    private Context app;
    /**
     * The menu screen shown by startApp; newDrawing and openAlbum start from it, so every screen a
     * test reaches is launched by a real intent.
     */
    private Menu1Activity menu;

    @Before
    public void startApp() {
        // App statics outlive a test in Robolectric; a new process starts with them clear.
        DrawSettings.hasBackgroundImage = false;
        DrawSettings.keepBackgroundForEdit = false;
        DrawSettings.bitmap = null;
        app = RuntimeEnvironment.getApplication();
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // An accelerometer is added before the menu starts. Without it, getDefaultSensor in
        // clearAndShakeStartAFreshLog would find no sensor to send the shake reading from.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        menu = show(Robolectric.buildActivity(Menu1Activity.class));
    }

    // ---- helpers -------------------------------------------------------------------------

    static void idle() {
        // Runs the tasks already due on the main looper without moving its clock, so work posted
        // by a click or a lifecycle step is done before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Window focus is granted separately after setup, and the looper is idled after each step, so
     * anything either posts has run before the activity is returned.
     */
    static <T extends Activity> T show(ActivityController<T> controller) {
        controller.setup();
        idle();
        controller.windowFocusChanged(true);
        idle();
        return controller.get();
    }

    /**
     * Takes the next intent that from started, checks it names screen, and launches screen with
     * that same intent so its extras and data arrive. If nothing was started, the intent is null
     * and this throws.
     */
    static <T extends Activity> T follow(Activity from, Class<T> screen) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return show(Robolectric.buildActivity(screen, next));
    }

    /**
     * Idles after the click so anything the click handler posted has run before the caller checks
     * the result.
     */
    static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        idle();
    }

    static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        idle();
    }

    /**
     * Presses the positive button of the newest AlertDialog. Tests call it right after an action
     * that asks for confirmation.
     */
    static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Each event has down and event time zero and no meta state, and goes through
     * dispatchTouchEvent, so the view's own touch handling receives it.
     */
    static void touch(View view, int action, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /**
     * One down, a move to the midpoint, a move to the end and an up give one S, two M and one T
     * line in the log, as strokesAndTapsAreLoggedInPenSpaceAndDrawn checks.
     */
    static void stroke(View view, float x0, float y0, float x1, float y1) {
        touch(view, MotionEvent.ACTION_DOWN, x0, y0);
        touch(view, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2);
        touch(view, MotionEvent.ACTION_MOVE, x1, y1);
        touch(view, MotionEvent.ACTION_UP, x1, y1);
    }

    /**
     * The drawing log is the app's static text buffer. Tests compare snapshots of it taken before
     * and after actions.
     */
    String log() {
        return DrawSettings.textBuffer.toString();
    }

    /**
     * This is the Config file where the app keeps pen colour, brush, background colour, replay
     * speed, the selected album position and the permission flags these tests read.
     */
    SharedPreferences prefs() {
        return app.getSharedPreferences("Config", Context.MODE_PRIVATE);
    }

    /**
     * button selects which kind of new drawing the menu starts; both buttons used here lead to
     * FingerDrawActivity.
     */
    FingerDrawActivity newDrawing(int button) {
        click(menu, button);
        return follow(menu, FingerDrawActivity.class);
    }

    /** A photo doodle whose picked picture is a PNG file. */
    FingerDrawActivity photoDoodle() throws Exception {
        FingerDrawActivity draw = newDrawing(R.id.btnPhotoDoodle);
        // The picker is read back as the activity started for result, and receiveResult answers
        // that same intent so the result reaches the drawing screen's result handler.
        Intent chooser = shadowOf(draw).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        File picture = new File(app.getCacheDir(), "photo.png");
        // A 200 by 120 all-blue PNG in the cache directory is returned as the picked photo,
        // through a file Uri.
        Bitmap blue = Bitmap.createBitmap(200, 120, Bitmap.Config.ARGB_8888);
        blue.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            blue.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(draw).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        idle();
        return draw;
    }

    void save(FingerDrawActivity draw) {
        // imageButton8 asks for confirmation first. A save that succeeds finishes the screen,
        // while saveStoresTheRowTheLogAndTheJpeg shows that a failed insert keeps it open.
        click(draw, R.id.imageButton8);
        confirm();
        assertTrue(draw.isFinishing());
    }

    void drawAndSave(float y) {
        FingerDrawActivity draw = newDrawing(R.id.btnCanvasDraw);
        // The stroke runs from x 60 to 200 at height y, so later checks at x 80 and that y show
        // which saved drawing a replay painted.
        stroke(draw.drawView, 60, y, 200, y);
        save(draw);
    }

    AlbumActivity openAlbum() {
        click(menu, R.id.btnAlumBrowse);
        return follow(menu, AlbumActivity.class);
    }

    GuessActivity open(int position) {
        AlbumActivity album = openAlbum();
        GridView grid = album.findViewById(R.id.gridView1);
        // The click passes through the grid's own adapter view for position. The album stores that
        // position as Alum_Sel_Pos and starts GuessActivity.
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
        return follow(album, GuessActivity.class);
    }

    GuessActivity replay(int position) throws Exception {
        GuessActivity guess = open(position);
        waitForEnd(guess);
        return guess;
    }

    static void waitForEnd(GuessActivity guess) throws Exception {
        // Each round sleeps 10 ms of real time and runs 100 ms of main-looper time, so timed
        // callbacks and work on other threads can both advance. After 200 rounds (2 s real, 20 s
        // looper time) the assertion fails.
        for (int i = 0; i < 200 && !guess.finished; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue("replay reached its end", guess.finished);
    }

    int rows() {
        // Each saved drawing is one AppUID row, counted through the app's shared database handle.
        try (Cursor c = AlbumDatabaseHelper.sharedDatabase.rawQuery("SELECT _id FROM AppUID", null)) {
            return c.getCount();
        }
    }

    static boolean painted(Bitmap bitmap, int x, int y) {
        // Only alpha is read, so a pixel of any colour counts as painted, and a pixel counts as
        // unpainted only when it is fully transparent.
        return Color.alpha(bitmap.getPixel(x, y)) != 0;
    }

    // ---- jobs ------------------------------------------------------------------------------

    @Test
    public void startCopiesTheAlbumAndShowsTheMenu() {
        assertTrue(app.getDatabasePath("Album").exists());
        try (Cursor c = AlbumDatabaseHelper.sharedDatabase.rawQuery("SELECT * FROM IconPOS", null)) {
            assertEquals(9, c.getColumnCount());
        }
        assertEquals(0, rows());
        assertEquals(View.VISIBLE, menu.findViewById(R.id.btnMoreGame).getVisibility());
        // The permission request was made with request code 1, which is the code the calls below
        // pass back.
        assertEquals(1, shadowOf(menu).getLastRequestedPermission().requestCode);

        // a cancelled request hands in empty arrays
        menu.onRequestPermissionsResult(1, new String[0], new int[0]);
        assertFalse(prefs().contains("WRITE_EXTERNAL_STORAGE_GRANTED"));
        menu.onRequestPermissionsResult(1, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(prefs().getBoolean("WRITE_EXTERNAL_STORAGE_GRANTED", false));
        menu.onRequestPermissionsResult(1, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                new int[]{PackageManager.PERMISSION_DENIED});
        // Both flags are read here with a default of true, so the false results prove the app
        // wrote false after the denial rather than leaving the keys unset.
        assertFalse(prefs().getBoolean("WRITE_EXTERNAL_STORAGE_GRANTED", true));
        assertFalse(prefs().getBoolean("NeverAskAgain", true));
    }

    @Test
    public void strokesAndTapsAreLoggedInPenSpaceAndDrawn() {
        FingerDrawActivity draw = newDrawing(R.id.btnCanvasDraw);
        // This is the header a blank canvas writes. V 3000 gives the pen space, f is the
        // background and C the pen colour, each as alpha red green blue, and W and B are the lines
        // the tool buttons change in toolsLogTheirLinesAndKeepTheirPrefs.
        assertEquals("V 3000\nf 255 0 0 0\nC 255 0 255 0\nW 12\nB 1\n", log());

        stroke(draw.drawView, 60, 150, 200, 150);
        touch(draw.drawView, MotionEvent.ACTION_DOWN, 250, 300);
        touch(draw.drawView, MotionEvent.ACTION_UP, 250, 300);

        // Header lines occupy indices 0 to 4, so the stroke's S is at 5, its moves at 6 and 7 and
        // its T at 8, and the tap follows with a P line at 9.
        String[] lines = log().split("\n");
        assertEquals("S", lines[5].split(" ")[0]);
        assertEquals("M", lines[6].split(" ")[0]);
        assertEquals("M", lines[7].split(" ")[0]);
        assertEquals("T", lines[8]);
        String[] start = lines[5].split(" ");
        String[] point = lines[9].split(" ");
        assertEquals("P", point[0]);
        // pen space is 3000 wide and 3000 high, whatever the canvas measures
        assertEquals(60, Integer.parseInt(start[1]) * DrawSettings.canvasWidth / 3000f, 0.5f);
        assertEquals(150, Integer.parseInt(start[2]) * DrawSettings.canvasHeight / 3000f, 0.5f);
        assertEquals(250, Integer.parseInt(point[1]) * DrawSettings.canvasWidth / 3000f, 0.5f);
        assertEquals(300, Integer.parseInt(point[2]) * DrawSettings.canvasHeight / 3000f, 0.5f);

        // 80,150 lies on the stroke and 250,300 is the tap, while 150,250 is on neither, so the
        // test also shows that paint stays where it was put.
        assertTrue(painted(draw.drawView.cacheBitmap, 80, 150));
        assertTrue(painted(draw.drawView.cacheBitmap, 250, 300));
        assertFalse(painted(draw.drawView.cacheBitmap, 150, 250));
    }

    @Test
    public void toolsLogTheirLinesAndKeepTheirPrefs() {
        FingerDrawActivity draw = newDrawing(R.id.btnCanvasDraw);
        // Only text after the header is compared, so this test does not depend on the header's
        // contents.
        int header = log().length();

        click(draw, R.id.ImageButtonP1);
        // 0xFFFF0000 is opaque red, which appears in the log below as C 255 255 0 0.
        assertEquals(0xFFFF0000, prefs().getInt("pencolor", 0));
        click(draw, R.id.imageButton14);
        assertEquals(View.VISIBLE, draw.findViewById(R.id.LayoutStroke).getVisibility());
        click(draw, R.id.imageButton12);
        click(draw, R.id.imageButton19);
        assertEquals(View.VISIBLE, draw.findViewById(R.id.svBrush).getVisibility());
        click(draw, R.id.imgBrush3);
        assertEquals(3, prefs().getInt("brushcolor", 0));
        click(draw, R.id.imageButton15);
        assertEquals(View.VISIBLE, draw.findViewById(R.id.layEraser).getVisibility());

        // Trace: P1 logs the pen colour, imageButton12 logs W 16 and imgBrush3 logs B 3, while the
        // eraser button writes B 0 and W 12. The buttons that only open a panel (imageButton14,
        // imageButton19) log nothing.
        assertEquals("C 255 255 0 0\nW 16\nB 3\nB 0\nW 12\n", log().substring(header));
        assertEquals(0, draw.drawView.tool);
    }

    @Test
    public void undoRemovesTheLastStrokeAndStopsAtTheHeader() {
        FingerDrawActivity draw = newDrawing(R.id.btnCanvasDraw);
        String header = log();
        stroke(draw.drawView, 60, 100, 200, 100);
        String first = log();
        stroke(draw.drawView, 60, 300, 200, 300);

        // Undo removes the last stroke's lines from the log and from the bitmap, so the pixel at y
        // 300 clears while the first stroke at y 100 stays.
        click(draw, R.id.imgbtnUndo1);
        assertEquals(first, log());
        assertTrue(painted(draw.drawView.cacheBitmap, 80, 100));
        assertFalse(painted(draw.drawView.cacheBitmap, 80, 300));

        click(draw, R.id.imgbtnUndo1);
        assertEquals(header, log());
        // The 500 extra undos leave the header untouched, so pressing undo on an empty drawing
        // does not eat into it.
        for (int i = 0; i < 500; i++) {
            click(draw, R.id.imgbtnUndo1);
        }
        assertEquals(header, log());
    }

    @Test
    public void clearAndShakeStartAFreshLog() {
        FingerDrawActivity draw = newDrawing(R.id.btnCanvasDraw);
        String header = log();
        stroke(draw.drawView, 60, 100, 200, 100);
        // imageButton18 asks for confirmation. Confirming resets the log to the header alone and
        // clears the painted pixels.
        click(draw, R.id.imageButton18);
        confirm();
        assertEquals(header, log());
        assertFalse(painted(draw.drawView.cacheBitmap, 80, 100));

        stroke(draw.drawView, 60, 100, 200, 100);
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // The reading's magnitude is sqrt(30² + 9.8²) ≈ 31.6 m/s², about 3.2 g. That is above the
        // 2.6 g RulesTest shows being ignored, and it resets the log the same way the clear button
        // does.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
                .setValues(new float[]{30f, 9.8f, 0f}).build());
        assertEquals(header, log());

        // an erase line in a log clears what was drawn before it
        stroke(draw.drawView, 60, 100, 200, 100);
        // The E line is appended to the buffer directly and replayLog is called by hand, so erase
        // handling is tested on its own.
        DrawSettings.textBuffer.append("E\n");
        draw.drawView.replayLog();
        assertFalse(painted(draw.drawView.cacheBitmap, 80, 100));
    }

    @Test
    public void backgroundColourSetsTheViewTheLogAndThePref() {
        FingerDrawActivity draw = newDrawing(R.id.btnCanvasDraw);
        stroke(draw.drawView, 60, 100, 200, 100);
        click(draw, R.id.ImageButton07);
        Dialog picker = ShadowDialog.getLatestDialog();
        assertTrue(picker instanceof ColorPickerDialog);
        GridView grid = picker.findViewById(R.id.gridViewColors);
        assertEquals(54, grid.getAdapter().getCount());
        // Position 14 of the 54-colour grid is 0xFFF2C960.
        grid.performItemClick(grid.getAdapter().getView(14, null, grid), 14, 14);

        assertEquals(0xFFF2C960, draw.drawView.backgroundColor);
        assertEquals(0xFFF2C960, prefs().getInt("bgcolor", 0));
        assertEquals("f 255 242 201 96", log().split("\n")[1]);
        assertTrue("the stroke is redrawn", painted(draw.drawView.cacheBitmap, 80, 100));
    }

    @Test
    public void photoDoodleKeepsThePictureAsBackground() throws Exception {
        FingerDrawActivity draw = photoDoodle();
        // The picked picture is held in the static DrawSettings fields and shown as the drawing
        // view's background drawable.
        assertTrue(DrawSettings.hasBackgroundImage);
        assertNotNull(DrawSettings.bitmap);
        assertTrue(draw.drawView.getBackground() instanceof BitmapDrawable);
        save(draw);

        try (Cursor c = AlbumDatabaseHelper.sharedDatabase.rawQuery("SELECT Filename, Comment FROM AppUID", null)) {
            assertTrue(c.moveToFirst());
            // The first saved drawing is named pic1. Comment is the string true when a background
            // picture belongs to it, whereas a plain canvas stores false. The picture itself is
            // kept as pic1.alm in the background folder.
            assertEquals("pic1", c.getString(0));
            assertEquals("true", c.getString(1));
        }
        assertTrue(new File(DrawSettings.backgroundDir, "pic1.alm").exists());
    }

    @Test
    public void saveStoresTheRowTheLogAndTheJpeg() throws Exception {
        FingerDrawActivity draw = newDrawing(R.id.btnCanvasDraw);
        stroke(draw.drawView, 60, 150, 200, 150);
        String saved = log();
        // a failed insert keeps the drawing open, and it can be saved again
        AlbumDatabaseHelper.sharedDatabase.execSQL("CREATE TRIGGER full BEFORE INSERT ON AppUID BEGIN SELECT RAISE(ABORT, 'full'); END");
        click(draw, R.id.imageButton8);
        confirm();
        // The screen stays open and the log is unchanged, so the drawing survives the failed
        // insert and the later save stores the same text.
        assertFalse(draw.isFinishing());
        assertEquals(saved, log());
        AlbumDatabaseHelper.sharedDatabase.execSQL("DROP TRIGGER full");
        save(draw);

        try (Cursor c = AlbumDatabaseHelper.sharedDatabase.rawQuery("SELECT * FROM AppUID", null)) {
            assertTrue(c.moveToFirst());
            // By column index, 1 is the file name, 2 the encoded thumbnail, 3 the zipped log and 4
            // the Comment flag.
            assertEquals("pic1", c.getString(1));
            Bitmap thumb = BitmapFactory.decodeByteArray(c.getBlob(2), 0, c.getBlob(2).length);
            // The thumbnail is a third of the canvas, with 6 pixels taken off its width. For
            // example, a 480 by 800 canvas gives 160 - 6 = 154 by 266.
            assertEquals(DrawSettings.canvasWidth / 3 - 6, thumb.getWidth());
            assertEquals(DrawSettings.canvasHeight / 3, thumb.getHeight());
            ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(c.getBlob(3)));
            ZipEntry entry = zip.getNextEntry();
            // The log is stored as one zip entry named ICEdrawfile.db. Decoding it as ISO-8859-1,
            // one byte per char, must give back exactly the text that was saved.
            assertEquals("ICEdrawfile.db", entry.getName());
            assertEquals(saved, new String(FingerDrawActivity.readAllBytes(zip), "ISO-8859-1"));
            assertEquals("false", c.getString(4));
        }
        // The full-size JPEG is written under files/RainbowDoodle with the drawing's name, at the
        // canvas width.
        File jpeg = new File(app.getFilesDir(), "RainbowDoodle/pic1.jpg");
        Bitmap picture = BitmapFactory.decodeFile(jpeg.getPath());
        assertEquals(DrawSettings.canvasWidth, picture.getWidth());
    }

    @Test
    public void backOnTheCanvasLeavesWithoutSaving() {
        FingerDrawActivity draw = newDrawing(R.id.btnCanvasDraw);
        stroke(draw.drawView, 60, 150, 200, 150);
        // onKeyDown must report that it handled the back key. Confirming then leaves the screen
        // without adding a row.
        assertTrue(draw.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        confirm();
        assertTrue(draw.isFinishing());
        assertEquals(0, rows());
    }

    @Test
    public void albumShowsNewestFirstAndOpensTheTappedRow() throws Exception {
        // pic1 has a stroke at y 100 and pic2 one at y 300. Position 0 turns out to be pic2, so
        // the album lists the newest drawing first.
        drawAndSave(100);
        drawAndSave(300);
        AlbumActivity album = openAlbum();
        GridView grid = album.findViewById(R.id.gridView1);
        assertEquals(2, grid.getAdapter().getCount());
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        assertEquals(0, prefs().getInt("Alum_Sel_Pos", -1));
        GuessActivity guess = follow(album, GuessActivity.class);
        assertEquals("pic2", DrawSettings.drawingName);
        waitForEnd(guess);
        // The replayed bitmap shows only pic2's stroke, confirming that the tapped row, not the
        // other saved drawing, was loaded.
        assertTrue(painted(guess.drawView.bitmap, 80, 300));
        assertFalse(painted(guess.drawView.bitmap, 80, 100));

        click(album, R.id.imgbtnClose);
        assertTrue(album.isFinishing());

        // no row at the stored position, or none stored: the replay screen closes
        for (int stale : new int[]{2, -1}) {
            prefs().edit().putInt("Alum_Sel_Pos", stale).commit();
            // create alone is enough here: finish is called while the activity is being created.
            assertTrue(Robolectric.buildActivity(GuessActivity.class).create().get().isFinishing());
        }
    }

    @Test
    public void replayPlaysPausesAndChangesSpeed() throws Exception {
        drawAndSave(150);
        GuessActivity guess = replay(0);
        // When the replay ends, commandIndex has passed every command and equals commands.length.
        assertEquals(guess.commands.length, guess.commandIndex);
        assertTrue(painted(guess.drawView.bitmap, 80, 150));

        // Play restarts from command 0 on a cleared bitmap. A touch after 150 ms of looper time
        // pauses it, and 2 s more leaves the index where it stopped, until a second touch resumes
        // it.
        click(guess, R.id.btnPlay);
        assertEquals(0, guess.commandIndex);
        assertFalse(painted(guess.drawView.bitmap, 80, 150));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        touch(guess.drawView, MotionEvent.ACTION_DOWN, 10, 10);
        assertTrue(guess.paused);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        int stopped = guess.commandIndex;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(stopped, guess.commandIndex);
        touch(guess.drawView, MotionEvent.ACTION_DOWN, 10, 10);
        waitForEnd(guess);
        assertTrue(painted(guess.drawView.bitmap, 80, 150));

        for (int i = 0; i < 7; i++) {
            click(guess, R.id.btnFast);
        }
        // Speed changes are written to the speed pref as the buttons are pressed, so the value
        // after each run of seven presses can be read straight away.
        assertEquals(18, prefs().getInt("speed", 0));
        for (int i = 0; i < 7; i++) {
            click(guess, R.id.btnSlow);
        }
        assertEquals(3, prefs().getInt("speed", 0));

        // the drawing can't be written out: nothing, not the last one, is replayed
        File zip = new File(DrawSettings.dataDir, "try.zip");
        // Replacing the archive file in the data folder with a directory makes writing it fail
        // through the file system. If the file was never there, delete fails and the assertion
        // stops the test.
        assertTrue(zip.delete() && zip.mkdir());
        GuessActivity failed = open(0);
        // Waits up to 200 rounds of 10 ms for the newest dialog to close before pressing play.
        for (int i = 0; i < 200 && ShadowDialog.getLatestDialog().isShowing(); i++) {
            Thread.sleep(10);
            idle();
        }
        click(failed, R.id.btnPlay);
        waitForEnd(failed);
        assertFalse(painted(failed.drawView.bitmap, 80, 150));
    }

    @Test
    public void deleteRemovesTheRowAndItsFiles() throws Exception {
        drawAndSave(150);
        File jpeg = new File(app.getFilesDir(), "RainbowDoodle/pic1.jpg");
        assertTrue(jpeg.exists());
        GuessActivity guess = replay(0);
        // Confirming the delete removes the AppUID row together with its JPEG and closes the
        // replay screen.
        click(guess, R.id.btnDelete1);
        confirm();
        assertEquals(0, rows());
        assertFalse(jpeg.exists());
        assertTrue(guess.isFinishing());
    }

    @Test
    public void modifyReplacesTheRowAndKeepsTheBackground() throws Exception {
        // Saving a photo doodle first gives the modify path a background picture to carry over.
        save(photoDoodle());
        GuessActivity guess = replay(0);
        String saved = log();
        // Modify closes the replay screen and opens a drawing whose log starts with the saved one,
        // so new strokes are added after the old lines.
        click(guess, R.id.btnReDraw1);
        confirm();
        assertTrue(guess.isFinishing());
        FingerDrawActivity draw = follow(guess, FingerDrawActivity.class);
        assertTrue(log().startsWith(saved));
        assertTrue(DrawSettings.hasBackgroundImage);
        stroke(draw.drawView, 60, 200, 200, 200);
        save(draw);

        // One row remains, so the edited drawing replaces the old row rather than adding another.
        // Its log is the old text plus the new stroke, and its .alm picture exists under the row's
        // current name.
        try (Cursor c = AlbumDatabaseHelper.sharedDatabase.rawQuery("SELECT Filename, DrawingFile, Comment FROM AppUID", null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(c.getBlob(1)));
            zip.getNextEntry();
            String stored = new String(FingerDrawActivity.readAllBytes(zip), "ISO-8859-1");
            assertTrue(stored.startsWith(saved) && stored.length() > saved.length());
            assertEquals("true", c.getString(2));
            assertTrue(new File(DrawSettings.backgroundDir, c.getString(0) + ".alm").exists());
        }
    }

    @Test
    public void shareSendsTheRotatedJpegThroughTheFileProvider() throws Exception {
        drawAndSave(150);
        GuessActivity guess = replay(0);
        // the JPEG can't be written: nothing is shared
        File jpeg = new File(app.getFilesDir(), "RainbowDoodle/pic1.jpg");
        // A directory where the JPEG should go makes the share fail, and no activity may start.
        // Deleting that directory lets the second share write the file.
        assertTrue(jpeg.delete() && jpeg.mkdir());
        // Earlier started activities are dropped so the null check below sees only what this share
        // started.
        shadowOf(guess).clearNextStartedActivities();
        click(guess, R.id.btnShare1);
        click(ShadowDialog.getLatestDialog(), R.id.btnImageShare);
        assertNull(shadowOf(guess).getNextStartedActivity());
        assertTrue(jpeg.delete());

        click(guess, R.id.btnShare1);
        Dialog rotate = ShadowDialog.getLatestDialog();
        // The drawing is captured before rotating so its size can be compared with the picture
        // that is sent.
        Bitmap shown = guess.captureDrawing();
        click(rotate, R.id.btnRotate);
        click(rotate, R.id.btnImageShare);

        Intent chooser = shadowOf(guess).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        // The Uri uses the app's FileProvider authority, so it can be read back through the
        // content resolver below.
        assertEquals("your.leellc.rainbow.draw.fileProvider", uri.getAuthority());
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            Bitmap sent = BitmapFactory.decodeStream(in);
            // Width and height have swapped, as a quarter turn gives.
            assertEquals(shown.getHeight(), sent.getWidth());
            assertEquals(shown.getWidth(), sent.getHeight());
        }
    }

    @Test
    public void aboutMoreGamesAndBackOnTheMenu() {
        click(menu, R.id.btnAbout);
        Dialog about = ShadowDialog.getLatestDialog();
        click(about, R.id.btnRate);
        // Rating opens the market page of the listed package and closes the about dialog.
        assertEquals("market://details?id=com.example.rainbow.draw",
                shadowOf(menu).getNextStartedActivity().getDataString());
        assertFalse(about.isShowing());

        click(menu, R.id.btnMoreGame);
        assertEquals("market://search?q=pub:Sample Developer",
                shadowOf(menu).getNextStartedActivity().getDataString());

        // The first back shows an exit dialog and hides the ad view. After 900 ms, the dialog's
        // btnRotate button dismisses it, shows the ad again and keeps the menu running.
        menu.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        assertEquals(View.INVISIBLE, menu.findViewById(R.id.adView).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        click(exit, R.id.btnRotate);
        assertFalse(exit.isShowing());
        assertEquals(View.VISIBLE, menu.findViewById(R.id.adView).getVisibility());
        assertFalse(menu.isFinishing());

        // By 900 ms after the second back press, btnImageShare in the exit dialog is visible, and
        // pressing it finishes the menu.
        menu.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertEquals(View.VISIBLE, exit.findViewById(R.id.btnImageShare).getVisibility());
        click(exit, R.id.btnImageShare);
        assertTrue(menu.isFinishing());
    }

    @Test
    public void otherAppsListsTenAndOpensTheTappedListing() {
        Intent intent = new Intent(app, AdvActivity.class);
        // resolveActivity proves AdvActivity is declared in the manifest; it is started directly
        // here rather than from the menu.
        assertNotNull(app.getPackageManager().resolveActivity(intent, 0));
        AdvActivity adv = show(Robolectric.buildActivity(AdvActivity.class, intent));
        ListView list = adv.findViewById(R.id.listView1);
        assertEquals(10, list.getAdapter().getCount());
        View row = list.getAdapter().getView(3, null, list);
        assertNotEquals(0, ((android.widget.TextView) row.findViewById(R.id.txtName)).getText().length());
        // Position 3 has a non-empty name, and tapping it opens that listing's market page.
        list.performItemClick(row, 3, 3);
        assertEquals("market://details?id=org.example.fortunename",
                shadowOf(adv).getNextStartedActivity().getDataString());
    }
}
