/*
 * Replays a saved album drawing as an animation and offers skip, speed, delete, edit and
 * image-share actions for it. onCreate reads the selected row of the AppUID table. loadDrawing
 * then unpacks that row's zipped blob on a worker thread into an array of one-line text commands,
 * which playbackRunnable draws onto the MyView canvas from the main-thread handler. The paused,
 * finished and stopRequested flags carry the playback state: the canvas touch listener, the
 * buttons, requestStop and startPlayback set them, and the runnable reads them between commands.
 * Sizes measured in onWindowFocusChanged scale the stored coordinates and brush widths, and the
 * same bottom offset crops the image captured for sharing.
 */
package your.leellc.rainbow.draw;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

@SuppressLint("FloatMath")
public class GuessActivity extends Activity {
    /**
     * Shown by loadDrawing while the drawing unpacks, and dismissed through uiHandler when the
     * loader thread ends.
     */
    private ProgressDialog loadingDialog;
    /**
     * Ad banner built in onCreate; its pause, resume and destroy calls follow the activity's
     * lifecycle.
     */
    private AdView adView;

    /**
     * Same folder as DrawSettings.dataDir; the zipped drawing is written here as try.zip and
     * unpacked into it.
     */
    private String storageDir;
    /**
     * Folder for the exported JPEG named after the drawing; saveBitmap writes it, and shareImage
     * and the delete action use the same path.
     */
    private String drawDir;

    /**
     * Previous pen point in view pixels; an M command uses it as the control point of its curve.
     */
    private float lastX;
    private float lastY;
    /**
     * Zipped drawing from column 3 of the selected row; loadDrawing writes it to disk before
     * unpacking.
     */
    byte[] zipData;

    /**
     * Kept in steps of 3 from 3 to 18 by the Fast and Slow buttons, and stored under the "speed"
     * key.
     */
    int speed;
    /**
     * Set to 19 - speed whenever speed is set, so 16 at the slowest and 1 at the fastest;
     * playbackRunnable multiplies it by 3, 18 or 30 to get the wait in milliseconds.
     */
    int frameDelay;

    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;

    /**
     * Canvas the commands draw onto; it is assigned only when onCreate finds the selected row.
     */
    MyView drawView;
    /**
     * Opens FingerDrawActivity when the edit dialog is confirmed.
     */
    Intent editIntent;

    /**
     * Overlay that shows the pause picture while paused and the replay picture after the end;
     * startPlayback hides it.
     */
    ImageView replayImage;

    int commandIndex;    // 0 - index of current command line
    ImageButton toolButton;
    LinearLayout controlLayout;
    /**
     * Height of the replay control bar plus 3 pixels, measured in onWindowFocusChanged; it is
     * taken off canvasHeight and cropped off captured images.
     */
    int bottomOffset;
    /**
     * Row position stored under Alum_Sel_Pos, counted in the newest-first order of the album
     * query; -1 when nothing is stored.
     */
    int selectedPos;

    /**
     * Created while the activity is constructed, so runs posted to it execute on the main thread,
     * even when posted from the loader thread.
     */
    private Handler handler = new Handler();

    boolean paused = false;    // playback is paused
    boolean finished = false;    //  replay end
    boolean stopRequested = false;    // has requested to skip to the end
    boolean sharing = false;        // is sharing?

    String[] commands = new String[0];    // playback commands, one per line
    // Dismisses the loading dialog once loading has finished.
    @SuppressLint("HandlerLeak")
    Handler uiHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Any message dismisses the dialog. The loader sends one from its finally block, so
            // this happens after success and after failure alike.
            loadingDialog.dismiss();
        }
    };

    /**
     * While a skip to the end is running, touches are ignored. Otherwise a touch after the end
     * restarts playback from the first command, and a touch while paused resumes at commandIndex.
     * A touch during play sets paused and shows the pause picture, and the running chain then
     * stops after its current command. Returning false leaves the event to the view's own
     * handling.
     */
    private View.OnTouchListener canvasTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (!stopRequested) {
                if (finished || paused) {
                    startPlayback();
                } else {
                    paused = true;
                    replayImage.setBackgroundResource(R.drawable.guesspause);
                    replayImage.setVisibility(View.VISIBLE);
                }
            }
            return false;
        }
    };

    /**
     * Returning true consumes each touch on the control layout.
     */
    private View.OnTouchListener blockTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return true;
        }
    };

    /**
     * Quick replay, delete and edit call requestStop first, so the drawing jumps to its finished
     * state before the action.
     */
    private View.OnClickListener buttonClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btnQuickReplay1:
                    requestStop();
                    break;
                case R.id.btnDelete1:
                    requestStop();
                    confirmDelete();
                    break;
                case R.id.btnReDraw1:
                    requestStop();
                    confirmModify();
                    break;
                case R.id.btnShare1:
                    sharing = true;
                    // When the replay has already finished, the canvas is complete and is captured
                    // as it is. Otherwise the skip runs now, before the capture.
                    if (!finished) {
                        requestStop();
                        // The run is called directly on this thread rather than posted, so the
                        // whole skip completes before the dialog captures the canvas. A run still
                        // queued on handler later finds commandIndex at the end and only repeats
                        // the end branch.
                        playbackRunnable.run();
                    }
                    showRotateDialog();

                    break;
                case R.id.btnFast:
                    // Example: from 15 a press gives 18 and frameDelay 1, and further presses keep
                    // 18; the toast shows speed / 3, from 1 to 6.
                    if (speed < 18)
                        speed += 3;
                    frameDelay = 19 - speed;
                    prefsEditor.putInt("speed", speed);
                    // commit writes the value at once, so the next onCreate reads it back.
                    prefsEditor.commit();
                    Toast.makeText(GuessActivity.this, "Speed = " + (speed / 3), Toast.LENGTH_LONG).show();
                    break;
                case R.id.btnSlow:
                    // Example: from 6 a press gives 3 and frameDelay 16, and at 3 it stays there.
                    if (speed > 3)
                        speed -= 3;
                    frameDelay = 19 - speed;
                    prefsEditor.putInt("speed", speed);
                    prefsEditor.commit();
                    Toast.makeText(GuessActivity.this, "Speed = " + (speed / 3), Toast.LENGTH_LONG).show();
                    break;
                case R.id.btnPlay:
                    // Restarts from the first command, or resumes at commandIndex when paused; the
                    // case then falls into the empty default.
                    startPlayback();
                default:
            }
        }
    };

    /**
     * Preview dialog for sharing. It shows a capture of the canvas and lets the preview turn in
     * 90-degree steps. On share it saves a freshly captured copy turned by the same angle before
     * sending it.
     */
    class ImageRotateDialog extends Dialog implements View.OnClickListener {
        ImageView imageView;
        Button button;
        /**
         * Current angle in degrees, always one of 0, 270, 180 or 90.
         */
        int rotation = 0;

        public ImageRotateDialog(Context context) {

            super(context);

            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.rotateimglayout);

            imageView = (ImageView) findViewById(R.id.imageView);
            // The preview is captured once, when the dialog is built.
            imageView.setImageBitmap(captureDrawing());

            button = (Button) findViewById(R.id.btnRotate);
            button.setOnClickListener(this);

            button = (Button) findViewById(R.id.btnImageShare);
            button.setOnClickListener(this);

            button = (Button) findViewById(R.id.btnCancel);
            button.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btnRotate:
                    // Adding 270 and wrapping at 360 steps through 0, 270, 180, 90 and back to 0.
                    // setRotation turns the view clockwise by that many degrees, so each press
                    // looks like a quarter turn counterclockwise.
                    rotation += 270;
                    rotation %= 360;
                    // Pivot at the view's center so the preview turns in place.
                    imageView.setPivotX(imageView.getWidth() / 2);
                    imageView.setPivotY(imageView.getHeight() / 2);

                    imageView.setRotation(rotation);
                    break;
                case R.id.btnImageShare:
                    // The bitmap is turned by the same angle as the preview, so the saved JPEG
                    // looks as the dialog shows it.
                    Bitmap bm = rotateBitmap(captureDrawing(), rotation);
                    // The image is shared only if the file opened; with no break, either way the
                    // case falls through to btnCancel and the dialog closes.
                    if (saveBitmap(bm))
                        shareImage();
                case R.id.btnCancel:
                    dismiss();
                default:
            }
        }
    }

    /**
     * Returns the current canvas minus its bottom bottomOffset rows. Example: a 1080 x 1700 cache
     * with bottomOffset 153 gives a 1080 x 1547 bitmap. Before onWindowFocusChanged has measured,
     * bottomOffset is 0 and the full height is kept.
     */
    Bitmap captureDrawing() {
        // Disabling and destroying the cache first drops any earlier cache, so enabling it again
        // makes getDrawingCache build one from the canvas as it is now.
        drawView.setDrawingCacheEnabled(false);
        drawView.destroyDrawingCache();
        drawView.setDrawingCacheEnabled(true);

        Bitmap bm = Bitmap.createBitmap(drawView.getDrawingCache());

        // bitmap' bottom = image's height - buttonBox's height
        bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight() - bottomOffset);

        drawView.setDrawingCacheEnabled(false);

        return bm;
    }

    /**
     * Turns bm by rotation degrees with filtering; the result is sized to hold the turned image,
     * so 90 or 270 swaps width and height.
     */
    Bitmap rotateBitmap(Bitmap bm, float rotation) {
        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);
        return Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
    }

    /**
     * In normal play each run handles one command and reposts itself. While stopRequested is set,
     * the do-while instead handles the remaining commands back to back, skipping per-command
     * redraws. That continues until the end branch marks finished, clears stopRequested and
     * redraws once. A pause set between runs makes the next run return after its one command
     * without reposting.
     */
    private final Runnable playbackRunnable = new Runnable() {
        @Override
        public void run() {
            String[] splitCommand;
            // commandIndex advances as each line is taken, so after a pause the next run continues
            // with the following line rather than repeating one. Lines split on single spaces and
            // the first token selects the command; a line matching no letter draws nothing.
            do {
                // Reached the end.
                if (commandIndex >= commands.length) {
                    if (sharing)
                        sharing = false;

                    finished = true;
                    // Clearing stopRequested lets the next touch on the canvas start a fresh
                    // replay.
                    stopRequested = false;
                    replayImage.setBackgroundResource(R.drawable.guessreplay);
                    replayImage.setVisibility(View.VISIBLE);

                    // Redraw the finished image
                    drawView.invalidate();
                    // Returning without reposting ends the chain of runs.
                    return;
                } else {
                    // Parse and draw the next command
                    splitCommand = commands[commandIndex++].split(" ");

                    // V = coordinate scale
                    if (splitCommand[0].equals("V")) {
                        // V changes how many stored units span the canvas width and height, and
                        // affects only points parsed after it.
                        DrawGlobals.replayPenSpace = Float.parseFloat(splitCommand[1]);
                        // f = background color
                    } else if (splitCommand[0].equals("f")) {
                        // f and C carry four numbers after the letter; parseColor packs them into
                        // one color int.
                        int backgroundColor = parseColor(splitCommand);
                        drawView.backgroundColor = backgroundColor;
                        drawView.updateBackground();
                        // C = color
                    } else if (splitCommand[0].equals("C")) {
                        int penColor = parseColor(splitCommand);
                        drawView.penPaint.setColor(penColor);
                        // W = brush size
                    } else if (splitCommand[0].equals("W")) {
                        // The width is scaled by replaySizeScale; for example W 4 with a scale of
                        // 3.28 gives a 13.12-pixel stroke.
                        int width = Integer.valueOf(splitCommand[1]);
                        drawView.penPaint.setStrokeWidth(width * DrawGlobals.replaySizeScale);
                        // B = pen style
                    } else if (splitCommand[0].equals("B")) {
                        int shape = Integer.valueOf(splitCommand[1]);
                        // The B value selects the branch an M command takes. 0 erases, 1 draws
                        // multi-color segments, and 2 to 9, 12 and 13 draw shapes. Other values
                        // extend one path that is handled at T.
                        drawView.styleIndex = shape;
                        // S = start - x,y
                    } else if (splitCommand[0].equals("S")) {
                        // A new stroke restarts the multi-color sequence at the first color and
                        // empties the path.
                        drawView.colorIndex = 0;
                        drawView.path.reset();

                        // Stored coordinates are in units of replayPenSpace and are scaled to the
                        // view. For example, with replayPenSpace 1000, a screen width of 1080 and a
                        // stored x of 500, x = 500 * 1080 / 1000 = 540. The y value is scaled by
                        // canvasHeight in the same way and then shifted by replayOffsetY.
                        float x = (Integer.valueOf(splitCommand[1]) * DrawSettings.canvasWidth) / DrawGlobals.replayPenSpace;
                        float y = (Integer.valueOf(splitCommand[2]) * DrawSettings.canvasHeight) / DrawGlobals.replayPenSpace + DrawGlobals.replayOffsetY;

                        // The stroke starts at the scaled point, which also becomes the first
                        // control point.
                        drawView.path.moveTo(x, y);

                        lastX = x;
                        lastY = y;

                        if (!stopRequested) {
                            drawView.invalidate();
                        }
                        // M = move (x, y)
                    } else if (splitCommand[0].equals("M")) {
                        float x = (Integer.valueOf(splitCommand[1]) * DrawSettings.canvasWidth) / DrawGlobals.replayPenSpace;
                        float y = (Integer.valueOf(splitCommand[2]) * DrawSettings.canvasHeight) / DrawGlobals.replayPenSpace + DrawGlobals.replayOffsetY;

                        // The curve uses the previous point as control and ends halfway to the new
                        // one, which smooths the line. Example: previous (100, 200) and new (140,
                        // 260) give a curve ending at (120, 230).
                        drawView.path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);

                        // Draw the segment onto the background bitmap
                        // Eraser: clear along the path
                        if (drawView.styleIndex == 0) {
                            // Eraser: the path is drawn at the pen width, with no blur mask and in
                            // CLEAR mode, which removes the bitmap's pixels under it instead of
                            // painting.
                            drawView.strokePaint.setMaskFilter(null);
                            drawView.strokePaint.setStrokeWidth(drawView.penPaint.getStrokeWidth());
                            drawView.strokePaint.setColor(Color.TRANSPARENT);
                            drawView.strokePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

                            drawView.bitmapCanvas.drawPath(drawView.path, drawView.strokePaint);

                            // Each segment is drawn as soon as it is made, so the path restarts at
                            // the midpoint and lastX, lastY move there for the next curve.
                            lastX = (x + lastX) / 2;
                            lastY = (y + lastY) / 2;

                            drawView.path.close();

                            drawView.path = new Path();
                            drawView.path.reset();
                            drawView.path.moveTo(lastX, lastY);
                            // Resetting the mode keeps later strokes in other styles from erasing.
                            drawView.strokePaint.setXfermode(null);
                            // Multi-color line
                        } else if (drawView.styleIndex == 1) {
                            // Same per-segment drawing as the eraser, but in the current entry of
                            // DrawSettings.colors.
                            drawView.strokePaint.setStrokeWidth(drawView.penPaint.getStrokeWidth());
                            // Each segment takes the next color in DrawSettings.colors. colorIndex
                            // wraps with modulo, so it always stays a valid index.
                            drawView.strokePaint.setColor(DrawSettings.colors[drawView.colorIndex]);
                            drawView.bitmapCanvas.drawPath(drawView.path, drawView.strokePaint);

                            drawView.colorIndex = (drawView.colorIndex + 1) % DrawSettings.colors.length;
                            lastX = (x + lastX) / 2;
                            lastY = (y + lastY) / 2;

                            drawView.path.close();

                            drawView.path = new Path();
                            drawView.path.reset();
                            drawView.path.moveTo(lastX, lastY);
                            // Shape pens: styles 2 to 9, 12 and 13
                        } else if (drawView.styleIndex > 1 && drawView.styleIndex < 10
                                || (drawView.styleIndex == 12 || drawView.styleIndex == 13)) {
                            // Shape pens get the new point and the current color index, which then
                            // advances with wrap-around; lastX and lastY are left as they were.
                            drawView.drawStrokeShape(drawView.styleIndex, x, y, drawView.penPaint, drawView.strokePaint, drawView.colorIndex);
                            drawView.colorIndex = (drawView.colorIndex + 1) % DrawSettings.colors.length;
                        } else {
                            lastX = x;
                            lastY = y;
                        }

                        if (!stopRequested) {
                            drawView.invalidate();
                        }
                        // T = terminate stroke
                    } else if (splitCommand[0].equals("T")) {
                        // At the end of a stroke a non-empty path goes to drawPathMarker with the
                        // bitmap canvas, the style, the pen and the background color, then is
                        // reset for the next stroke.
                        if (!drawView.path.isEmpty()) {
                            drawView.drawPathMarker(drawView.bitmapCanvas,
                                    drawView.path, drawView.styleIndex, drawView.penPaint, drawView.backgroundColor);
                            //reset path object
                            drawView.path.reset();

                            if (!stopRequested)
                                drawView.invalidate();
                        }
                        // P = touch or stamp - x, y
                    } else if (splitCommand[0].equals("P")) {
                        // A tap or stamp sets lastX and lastY from the scaled point and calls
                        // drawMarker there with the current style; no path is involved, so the
                        // path is just emptied.
                        lastX = (Integer.valueOf(splitCommand[1]) * DrawSettings.canvasWidth) / DrawGlobals.replayPenSpace;
                        lastY = (Integer.valueOf(splitCommand[2]) * DrawSettings.canvasHeight) / DrawGlobals.replayPenSpace + DrawGlobals.replayOffsetY;

                        drawView.drawMarker(drawView.bitmapCanvas, lastX, lastY,
                                drawView.styleIndex, drawView.penPaint, drawView.backgroundColor);

                        //reset path object
                        drawView.path.reset();

                        if (!stopRequested)
                            drawView.invalidate();
                    }
                }
                // Paused: stop here until playback is resumed
                if (paused)
                    return;
            } while (stopRequested);

            // call this Runnable again
            if (splitCommand[0].equals("T"))
                handler.postDelayed(playbackRunnable, frameDelay * 30);
            else
                //set the delayed after "Touch" and "Stamp" function
                if (splitCommand[0].equals("P") || splitCommand[0].equals("I"))
                    handler.postDelayed(playbackRunnable, frameDelay * 18);
                else
                    handler.postDelayed(playbackRunnable, frameDelay * 3);
        }
    };

    /**
     * Packs the four numbers after the command letter into one ARGB int: token 1 is alpha, 2 red,
     * 3 green and 4 blue. Example: "C 255 255 0 0" gives 0xFFFF0000, opaque red.
     */
    public static int parseColor(String[] splitCom) {
        int color = Integer.valueOf(splitCom[4]);
        color |= Integer.valueOf(splitCom[3]) << 8;
        color |= Integer.valueOf(splitCom[2]) << 16;
        color |= Integer.valueOf(splitCom[1]) << 24;
        return color;
    }

    // Save Bitmap; false when the file can't be opened.
    private boolean saveBitmap(Bitmap bitmap) {
        // The path matches the one shareImage reads, so the saved file is the one that gets
        // shared.
        File jpegFile = new File(drawDir + "/" + DrawSettings.drawingName + ".jpg");
        FileOutputStream jpegFileStream = null;
        try {
            jpegFileStream = new FileOutputStream(jpegFile);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        }
        // JPEG at quality 90 out of 100.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpegFileStream);

        try {
            jpegFileStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return true;
    }

    private void showRotateDialog() {
        new ImageRotateDialog(GuessActivity.this).show();
    }

    /**
     * Unless paused, the background is redrawn and commandIndex returns to 0, so the replay starts
     * over; when paused it resumes at commandIndex. Both cases clear the flags, hide the overlay
     * and post the next run after 100 ms.
     */
    private void startPlayback() {
        if (!paused) {
            // Redraw the background
            drawView.updateBackground();
            // Start from beginning
            commandIndex = 0;
        }

        paused = false;
        finished = false;
        replayImage.setVisibility(View.GONE);

        // Dropping any queued run first keeps a single chain of runs going.
        handler.removeCallbacks(playbackRunnable);
        handler.postDelayed(playbackRunnable, 100);
    }

    /**
     * Shows a loading dialog, then on a worker thread writes zipData to storageDir/try.zip, unzips
     * it into storageDir and reads ICEdrawfile.db into commands. The first playback run is posted
     * 1500 ms later through handler, so it runs on the main thread. An exception before that post
     * skips it; the dialog is dismissed through uiHandler either way.
     */
    private void loadDrawing() {

        loadingDialog = ProgressDialog.show(this, "", this.getResources().getString(R.string.str_loading));

        Thread loader = new Thread() {
            @Override
            public void run() {

                try {
                    saveBytes(zipData, storageDir + "/try.zip");

                    ZipExtractor zipExtractor = new ZipExtractor(storageDir + "/try.zip", storageDir + "/");
                    zipExtractor.unzip();

                    readTextFile(storageDir + "/ICEdrawfile.db");
                    // Splitting on newlines gives one command per line. A missing file leaves the
                    // buffer empty, and the single empty line that results matches no command.
                    commands = DrawSettings.textBuffer.toString().split("\n");
                    commandIndex = 0;
                    // replayPenSpace starts at 1000 until a V command in the file changes it.
                    DrawGlobals.replayPenSpace = 1000;

                    handler.removeCallbacks(playbackRunnable);

                    // Both branches wait 1500 ms before the first run.
                    if (DrawGlobals.replayMode == 3) {
                        handler.postDelayed(playbackRunnable, 1500);
                    } else
                        handler.postDelayed(playbackRunnable, 1500);

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    uiHandler.sendEmptyMessage(0);
                }
            }
        };
        loader.start();
    }

    @Override
    public void onDestroy() {
        // Playback runs still queued are removed below, so none reaches the views after
        // destruction.
        adView.destroy();
        // cancel
        handler.removeCallbacks(playbackRunnable);

        // keepBackgroundForEdit is set just before the editor opens, and the background bitmap is
        // kept for it in that case. Otherwise the bitmap is recycled here.
        if (!DrawSettings.keepBackgroundForEdit) {
            DrawSettings.hasBackgroundImage = false;
            if (DrawSettings.bitmap != null) {
                DrawSettings.bitmap.recycle();
                DrawSettings.bitmap = null;
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.guess);

        // Sets storageDir, drawDir and the shared folders used by everything below.
        initStorageDirs();
        // Screen size
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        DrawGlobals.replayMeasured = false;
        // The full display width is the canvas width; the height is known only after layout.
        DrawSettings.canvasWidth = displaymetrics.widthPixels;

        // Playspeed
        prefs = getSharedPreferences("Config", MODE_PRIVATE);
        prefsEditor = prefs.edit();

        // Getting saved playback speed
        speed = prefs.getInt("speed", 3);
        // The default speed 3 gives frameDelay 16.
        frameDelay = 19 - speed;

        // Create an ad
        adView = new AdView(this);
        adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        adView.setAdSize(AdSize.BANNER);

        // Add the AdView to the view hierarchy
        LinearLayout layout = (LinearLayout) findViewById(R.id.linearLayoutAdva);
        layout.addView(adView);

        // Initiate a generic request to load it with an ad
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        editIntent = new Intent(this, FingerDrawActivity.class);

        // No vertical shift on this screen, so y values map straight onto the canvas.
        DrawGlobals.replayOffsetY = 0.0f;

        toolButton = (ImageButton) findViewById(R.id.btnQuickReplay1);
        toolButton.setOnClickListener(buttonClickListener);

        toolButton = (ImageButton) findViewById(R.id.btnDelete1);
        toolButton.setOnClickListener(buttonClickListener);

        toolButton = (ImageButton) findViewById(R.id.btnReDraw1);
        toolButton.setOnClickListener(buttonClickListener);

        toolButton = (ImageButton) findViewById(R.id.btnShare1);
        toolButton.setOnClickListener(buttonClickListener);

        toolButton = (ImageButton) findViewById(R.id.btnFast);
        toolButton.setOnClickListener(buttonClickListener);

        toolButton = (ImageButton) findViewById(R.id.btnSlow);
        toolButton.setOnClickListener(buttonClickListener);

        toolButton = (ImageButton) findViewById(R.id.btnPlay);
        toolButton.setOnClickListener(buttonClickListener);

        controlLayout = (LinearLayout) findViewById(R.id.layGuess);
        controlLayout.setOnTouchListener(blockTouchListener);

        // replay message Image
        replayImage = (ImageView) findViewById(R.id.imgReplay);

        // The cursor is kept in DrawGlobals, so one left by an earlier launch is closed before
        // being replaced.
        if (DrawGlobals.cursor != null) {
            DrawGlobals.cursor.close();
        }

        // Query to get list of all the images
        DrawGlobals.cursor = AlbumDatabaseHelper.sharedDatabase.rawQuery("SELECT * FROM AppUID ORDER BY _id DESC", null);
        // get the selected item's position
        selectedPos = prefs.getInt("Alum_Sel_Pos", -1);

        // Column positions in AppUID rows: 0 is _id, 1 the drawing name, 3 the zipped drawing and
        // 4 the background flag.
        final int COL_FILENAME = 1;
        final int COL_ID = 0;
        final int COL_DRAWING = 3;
        final int COL_BG = 4;

        // Rows come newest first. selectedPos counts from the top of that order, and -1 is the
        // default when nothing is stored. With no row there, the screen closes.
        if (selectedPos >= 0 && DrawGlobals.cursor.getCount() > selectedPos) {
            // Move to the selected row cursor
            DrawGlobals.cursor.moveToPosition(selectedPos);

            // Get the text of the image from cursor
            DrawSettings.drawingName = DrawGlobals.cursor.getString(COL_FILENAME);
            // Get the _id of the image from cursor
            DrawSettings.selectedRowId = DrawGlobals.cursor.getInt(COL_ID);

            zipData = DrawGlobals.cursor.getBlob(COL_DRAWING);

            String bgString = DrawGlobals.cursor.getString(COL_BG);
            File imgFile;
            // A background bitmap is loaded only when the row's flag reads "true" and its .alm
            // file exists in backgroundDir; in any other case hasBackgroundImage is cleared.
            if (bgString.equals("true") &&
                    (imgFile = new File(DrawSettings.backgroundDir + "/" + DrawSettings.drawingName + ".alm")).exists()) {
                DrawSettings.bitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                DrawSettings.hasBackgroundImage = true;
            } else {
                DrawSettings.hasBackgroundImage = false;
            }

            // 1 with a background image and 0 without, saved under globalC_bgmode.
            DrawSettings.backgroundMode = (DrawSettings.hasBackgroundImage) ? 1 : 0;

            prefsEditor.putInt("globalC_bgmode", DrawSettings.backgroundMode);
            prefsEditor.commit();

            // Mode 2 shows the layReplay1 controls, and mode 3 hides layGuess and the arrow
            // layout; other modes leave the layout as inflated.
            if (DrawGlobals.replayMode == 2) {
                controlLayout = (LinearLayout) findViewById(R.id.layReplay1);
                controlLayout.setVisibility(View.VISIBLE);
            } else if (DrawGlobals.replayMode == 3) {
                controlLayout = (LinearLayout) findViewById(R.id.layGuess);
                controlLayout.setVisibility(View.GONE);
                ((RelativeLayout) findViewById(R.id.rlayArrow)).setVisibility(View.GONE);
            }

            // Getting the DrawView object
            drawView = (MyView) findViewById(R.id.myView1);
            // Touches on the canvas pause, resume and restart playback.
            drawView.setOnTouchListener(canvasTouchListener);

            DrawSettings.textBuffer = new StringBuffer();
            // The loader posts its first run to the main thread, which can't run it before
            // onCreate returns. stopRequested is set just below, so that first run skips straight
            // to the finished picture, and a later touch replays it with animation.
            loadDrawing();
            // Replay straight to the end of the drawing
            stopRequested = true;
        } else {
            // With no row at the stored position, the activity closes before any view setup.
            finish();
        }
    }

    // Read the drawing file.
    public void readTextFile(String filePath) {
        // The shared buffer is emptied first, so a missing file leaves it empty. Each byte read
        // becomes one char, which keeps single-byte text as written.
        DrawSettings.textBuffer.delete(0, DrawSettings.textBuffer.length());
        File file = new File(filePath);
        if (!file.exists()) {
            System.out.println("[FILE READ ERROR] FILE NOT EXIST");
            return;
        }
        FileInputStream fileInputStream = null;
        try {
            fileInputStream = new FileInputStream(file);

            int readInt;
            while ((readInt = fileInputStream.read()) != -1) {
                char readCh = (char) readInt;
                DrawSettings.textBuffer.append(readCh);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            System.out.println(e.getMessage());
        } catch (IOException e) {
            e.printStackTrace();
            System.out.println(e.getMessage());
        } finally {
            try {
                fileInputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    // Write the bytes to the given file.
    public void saveBytes(byte[] bytes, String filePath) throws IOException {
        // An open failure is logged and rethrown, and write errors pass up through the throws
        // clause, so loadDrawing stops before unpacking.
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(filePath);
            fileOutputStream.write(bytes);
            fileOutputStream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            throw e;
        }
    }

    // Share the drawing as image.
    void shareImage() {
        File imgFile = new File(drawDir + "/" + DrawSettings.drawingName + ".jpg");

        Uri uri = null;
        // On Android N and later the file is shared through a content Uri from FileProvider under
        // the authority package name plus ".fileProvider"; older versions use a plain file Uri.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            uri = FileProvider.getUriForFile(GuessActivity.this,// Authority needs to be consistent with manifest XML
                    getPackageName() + ".fileProvider", imgFile);
        else
            uri = Uri.fromFile(imgFile);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_STREAM, uri);

        // Lets the receiving app read the content Uri.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        startActivity(Intent.createChooser(intent, "Share image using"));
    }

    /**
     * Asks before deleting, with a dialog that only its buttons can close. OK deletes the AppUID
     * row whose _id is selectedRowId, then the drawing's background .alm file and exported .jpg
     * where present, and closes this screen.
     */
    void confirmDelete() {
        AlertDialog.Builder alb = new AlertDialog.Builder(
                new ContextThemeWrapper(GuessActivity.this, android.R.style.Theme_DeviceDefault_Light_Dialog));
        alb.setCancelable(false);
        alb.setTitle(null);
        alb.setMessage(this.getResources().getString(R.string.str_drawdelete));
        alb.setNegativeButton(this.getResources().getString(R.string.str_cancel),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        alb.setPositiveButton(this.getResources().getString(R.string.str_OK),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        AlbumDatabaseHelper.sharedDatabase.delete("AppUID", "_id=" + DrawSettings.selectedRowId, null);
                        File imgFile = new File(DrawSettings.backgroundDir + "/" + DrawSettings.drawingName + ".alm");
                        if (imgFile.exists()) imgFile.delete();
                        imgFile = new File(drawDir + "/" + DrawSettings.drawingName + ".jpg");
                        if (imgFile.exists()) imgFile.delete();
                        dialog.dismiss();
                        GuessActivity.this.finish();
                    }
                });
        alb.show();
    }

    // Create storge directories of app
    private void initStorageDirs() {
        final boolean hasExternalStorage = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);

        // External storage is used only when it is mounted and access is granted; otherwise both
        // folders go under the app's private files directory.
        if (hasExternalStorage && hasStoragePermission()) {
            DrawSettings.dataDir = Environment.getExternalStorageDirectory() + "/FingerRainbow";
            storageDir = DrawSettings.dataDir;
            drawDir = Environment.getExternalStorageDirectory() + "/RainbowDoodle";
        } else {
            DrawSettings.dataDir = this.getFilesDir().toString() + "/FingerRainbow";
            storageDir = DrawSettings.dataDir;
            drawDir = this.getFilesDir().toString() + "/RainbowDoodle";
        }
        DrawSettings.backgroundDir = DrawSettings.dataDir + "/background";

        // mkdir makes one level only, so dataDir is created before its background subfolder.
        File exdir = new File(DrawSettings.dataDir);
        if (!exdir.exists()) exdir.mkdir();
        File exdirB = new File(DrawSettings.backgroundDir);
        if (!exdirB.exists()) exdirB.mkdir();
        File exdirC = new File(drawDir);
        if (!exdirC.exists()) exdirC.mkdir();
    }

    /**
     * Below Android M (API 23) storage permissions come with installation, so the check passes.
     * From M on, both read and write must be granted at runtime.
     */
    boolean hasStoragePermission() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * OK sets keepBackgroundForEdit, opens the editor through editIntent and finishes this screen;
     * onDestroy then sees the flag and leaves DrawSettings.bitmap in place.
     */
    void confirmModify() {
        AlertDialog.Builder alb = new AlertDialog.Builder(
                new ContextThemeWrapper(GuessActivity.this, android.R.style.Theme_DeviceDefault_Light_Dialog));
        alb.setCancelable(false);
        alb.setTitle(null);
        alb.setMessage(this.getResources().getString(R.string.str_drawmodify));
        alb.setNegativeButton(this.getResources().getString(R.string.str_cancel),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        alb.setPositiveButton(this.getResources().getString(R.string.str_OK),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        DrawSettings.keepBackgroundForEdit = true;
                        startActivity(editIntent);
                        finish();

                    }
                });
        alb.show();
    }

    // Skip the replay to its end
    void requestStop() {
        // If the replay has ended or a stop is already requested, do nothing
        if (finished || stopRequested)
            return;

        // A running replay sees the flag at its next scheduled run, then loops through the
        // remaining commands at once.
        stopRequested = true;

        // If the replay is paused, resume it so it runs to the end
        if (paused) {
            paused = false;
            // Pausing stops the reposting, so a run is posted here; removing callbacks first keeps
            // only one queued.
            handler.removeCallbacks(playbackRunnable);
            handler.postDelayed(playbackRunnable, 100);
        }

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // replayMeasured is cleared in onCreate, so the sizes are measured once per launch after
        // layout, when the views have real heights.
        if (!DrawGlobals.replayMeasured) {
            // Example: a 1700-pixel view with a 150-pixel control bar gives bottomOffset 153 and
            // canvasHeight 1547.
            DrawSettings.canvasHeight = drawView.getHeight();

            controlLayout = (LinearLayout) findViewById(R.id.layReplay1);
            bottomOffset = controlLayout.getHeight() + 3;

            DrawSettings.canvasHeight -= bottomOffset;
            // screen diagonal  at Hypotenuser(direct line)
            DrawGlobals.replaySizeScale = (float) Math.sqrt(DrawSettings.canvasWidth * DrawSettings.canvasWidth +
                    DrawSettings.canvasHeight * DrawSettings.canvasHeight) / 576;

            // For a 1080 by 1547 canvas the diagonal is about 1887 pixels, so replaySizeScale is
            // about 3.28.
            DrawGlobals.replayMeasured = true;
        }
    }

    /**
     * Keys get the default activity handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared on every resume, so onDestroy keeps the background bitmap when the flag was set
        // after this resume, as confirmModify does.
        DrawSettings.keepBackgroundForEdit = false;
        adView.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        adView.pause();
    }

}
