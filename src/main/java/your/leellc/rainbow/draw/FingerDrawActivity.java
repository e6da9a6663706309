/*
 * Runs the finger-drawing screen. It wires a grid of image buttons to a DrawMyView canvas and
 * records each colour, width and tool change as a line of a text command log kept in the shared
 * DrawSettings.textBuffer. onCreate writes the log's header with appendDrawingHeader before any
 * drawing, and onWindowFocusChanged later supplies the canvas height, which only exists after
 * layout. Undo trims lines off the end of the log and asks the view to replay it. Saving writes
 * the log to a file, zips it, captures the view as a thumbnail and a full JPEG, and inserts an
 * album database row before the activity finishes. Static DrawSettings and DrawGlobals fields
 * carry the bitmap, log, sizes and modes shared with the view, and onDestroy resets some of them.
 */
package your.leellc.rainbow.draw;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.content.pm.PackageManager;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableRow;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FingerDrawActivity extends Activity {

    /**
     * Banner created in onCreate and paused, resumed and destroyed along with the activity.
     */
    private AdView adView;
    /**
     * Canvas view, also published through DrawGlobals.drawView; replayLog rebuilds its picture
     * from the command log.
     */
    DrawMyView drawView;
    /**
     * Holds all 50 toolbar buttons: slots 0-13 are fixed pen colours and the rest are addressed as
     * paletteBase plus an offset (see onCreate). The click handler finds a button's slot by
     * matching view ids, so this slot layout is the only link between a button and its action.
     */
    ImageButton[] buttons = new ImageButton[50];
    ScrollView brushScroll;
    /**
     * Scratch reference that each listener reassigns to whichever panel it is hiding or showing,
     * so its value between calls carries no meaning.
     */
    LinearLayout toolPanel;
    TableRow toolRow;
    /**
     * Also a scratch reference, used only while attaching the listener to the undo and stamp
     * delete buttons.
     */
    ImageButton actionButton;

    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;

    /**
     * Slot of the finish button, 14. Every later slot is written as paletteBase plus an offset,
     * and the slots below it are colour buttons indexed the same as the colour table in
     * toolClickListener.
     */
    int paletteBase;
    /**
     * Field used only as a loop counter in onCreate.
     */
    int loopIndex;
    private Uri pickedImageUri;
    private String rootDir;
    private String drawDir;
    /**
     * Album table that saveToDatabase queries and inserts into, and from which saveDrawing deletes
     * the old row in edit mode.
     */
    private static String tableName = "AppUID";

    private SensorManager sensorManager;
    private Sensor accelSensor;
    private ShakeDetector shakeDetector;

    /**
     * Set true only by the background button and reset in onResume. Because onActivityResult runs
     * before onResume, the flag tells the result handler whether the pick came from that button;
     * in that case the existing log is replayed instead of restarted.
     */
    private boolean pendingPick;

    /**
     * Height in pixels of the bottom toolbar row, measured once in onWindowFocusChanged. It is
     * cropped off the bottom of captured images and subtracted from the canvas height.
     */
    float bottomOffset;

    /**
     * Plain icons for the seven width buttons, in the same order as strokeWidthValues in
     * toolClickListener; the stroke row and the eraser row share this table.
     */
    int[] strokeIconIds = {
            R.drawable.point0,
            R.drawable.point0_5,
            R.drawable.point1,
            R.drawable.point3,
            R.drawable.point4,
            R.drawable.point5,
            R.drawable.point6
    };

    /**
     * Highlighted icons, index for index with strokeIconIds. A row shows exactly one of these
     * because it first resets all its buttons to the plain icons.
     */
    int[] selectedStrokeIconIds = {
            R.drawable.point0_sel,
            R.drawable.point0_5_sel,
            R.drawable.point1_sel,
            R.drawable.point3_sel,
            R.drawable.point4_sel,
            R.drawable.point5_sel,
            R.drawable.point6_sel
    };

    /**
     * Thirteen brush-type icons; tool value n (1 to 13) uses index n - 1.
     */
    int[] brushIconIds = {
            R.drawable.xrainbowa,
            R.drawable.xrainbowb,
            R.drawable.xrainbowc,
            R.drawable.xrainbowd,
            R.drawable.xrainbowe,
            R.drawable.xrainbowf,
            R.drawable.xrainbowg,
            R.drawable.xrainbowh,
            R.drawable.xrainbowi,
            R.drawable.xrainbowj,
            R.drawable.xrainbowk,
            R.drawable.xrainbowl,
            R.drawable.xrainbowm
    };

    /**
     * Selected versions of brushIconIds, with the same indexing.
     */
    int[] selectedBrushIconIds = {
            R.drawable.xrainbow00a,
            R.drawable.xrainbow00b,
            R.drawable.xrainbow00c,
            R.drawable.xrainbow00d,
            R.drawable.xrainbow00e,
            R.drawable.xrainbow00f,
            R.drawable.xrainbow00g,
            R.drawable.xrainbow00h,
            R.drawable.xrainbow00i,
            R.drawable.xrainbow00j,
            R.drawable.xrainbow00k,
            R.drawable.xrainbow00l,
            R.drawable.xrainbow00m
    };

    /**
     * Each undo pushes the text removed from the command log here. Only the last 500 entries are
     * kept; the index wraps around.
     */
    String[] undoHistory = new String[500];
    /**
     * Starts at -1 so the first undo stores into slot 0; the 501st undo steps from 499 back to 0
     * and overwrites the oldest entry.
     */
    int undoIndex = -1;
    /**
     * Copies until read returns -1, writing at most 35000 bytes per pass, and returns the sum of
     * all passes. Both streams are left open for the caller.
     */
    public static long copyStream(InputStream input, OutputStream output)
            throws IOException {
        byte[] buffer = new byte[35000];
        int bytesRead;
        long totalRead = 0;
        while ((bytesRead = input.read(buffer)) != -1) {
            output.write(buffer, 0, bytesRead);
            totalRead += bytesRead;
        }
        return totalRead;
    }

    /**
     * Shake handler: a count of one or more throws away the whole log without asking, writes a
     * fresh header and calls updateBackground, so a shake discards every recorded command.
     */
    private void onShakeDetected(int count) {
        if (count >= 1) {
            DrawSettings.textBuffer = new StringBuffer("");
            appendDrawingHeader();
            drawView.updateBackground();
        }
    }

    /**
     * Drains the stream into memory through copyStream; saveDrawing uses it to read the whole zip
     * file into the blob stored in the database.
     */
    public static byte[] readAllBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        copyStream(inputStream, baos);
        return baos.toByteArray();
    }

    /**
     * 背景画面を保存する
     *
     * @param filename  String 保存ファイル名
     */
    private void saveBackgroundImage(String filename) {
        // Writes the shared background bitmap as a quality-90 JPEG into backgroundDir.
        // saveToDatabase calls it with names like pic8.alm, so the extension does not reflect the
        // format. A failure is only logged, and saveToDatabase still marks the row as having a
        // background.
        try {
            OutputStream fOutputStream = new FileOutputStream(DrawSettings.backgroundDir + "/" + filename);
            DrawSettings.bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fOutputStream);
            fOutputStream.close();

        } catch (IOException e) {
            Log.e("combineImages", "problem combining images", e);
        }
    }
    /**
     * Unpacks a packed colour into alpha, red, green and blue. The 0xFF mask after each shift
     * keeps alpha positive, so 0xFF00FF00 gives [255, 0, 255, 0] rather than a negative alpha.
     */
    public static int[] splitArgb(int color) {
        int alpha = color >> 24 & 0xFF;
        int red = color >> 16 & 0xFF;
        int green = color >> 8 & 0xFF;
        int blue = color & 0xFF;
        return new int[] { alpha, red, green, blue };
    }
    /**
     * Logs a C line only when the colour actually changes, so tapping the current colour again
     * adds nothing to the log. For example, pure red is recorded as C 255 255 0 0.
     */
    private void setPenColor(int color) {
        if (drawView.defaultPaint.getColor() != color) {
            drawView.defaultPaint.setColor(color);
            int[] argb = splitArgb(drawView.defaultPaint.getColor());
            DrawSettings.textBuffer.append("C " + argb[0] + " " + argb[1] + " " + argb[2] + " " + argb[3] + "\n");
        }
    }
    /**
     * Captures the canvas view as a JPEG in drawDir under the caller's file name, then asks the
     * media scanner to index it and shows the path in a toast.
     */
    private void saveImageFile(String filename) {
        File backupFile = new File(drawDir + "/" + filename);
        FileOutputStream fOutputStream = null;
        try {
            fOutputStream = new FileOutputStream(backupFile);
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        }

        // Disabling, destroying and re-enabling the drawing cache forces getDrawingCache to render
        // the current picture instead of handing back an older cached one.
        drawView.setDrawingCacheEnabled(false);
        drawView.destroyDrawingCache();
        drawView.setDrawingCacheEnabled(true);
        Bitmap retBitmap = Bitmap.createBitmap(drawView.getDrawingCache());
        drawView.setDrawingCacheEnabled(false);

        // Drops the bottom bottomOffset pixels so the toolbar row is not saved. A 1280-pixel-tall
        // view with a 160-pixel toolbar gives a 1120-pixel-tall JPEG.
        Bitmap croppedBitmap = Bitmap.createBitmap(retBitmap, 0, 0, retBitmap.getWidth(), (int) (retBitmap.getHeight() - bottomOffset));
        croppedBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fOutputStream);

        try {
            fOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Broadcasts the new file to the media scanner so gallery apps can list it.
        scanMediaFile(drawDir + "/" + filename);

        Toast toast = Toast.makeText(getApplicationContext(), "Save to " + drawDir + "/" + filename, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.BOTTOM | Gravity.CENTER, 0, 90);
        toast.show();
    }
    /**
     * Same change-only logging as setPenColor, written as a W line. The float width is cast to
     * int, so a width of 12 is logged as W 12.
     */
    private void setStrokeWidthValue(int value) {
        if (drawView.defaultPaint.getStrokeWidth() != value) {
            drawView.defaultPaint.setStrokeWidth(value);
            DrawSettings.textBuffer.append("W " + (int)drawView.defaultPaint.getStrokeWidth() + "\n");
        }
    }

    private void scanMediaFile(String filename) {
        Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri imgfileUri = Uri.fromFile(new File(filename));
        scanIntent.setData(imgfileUri);
        sendBroadcast(scanIntent);
    }
    /**
     * If the eraser is active (tool 0), this restores the brush that was saved in strokeMode when
     * the eraser was chosen and logs it as a B line. When a brush is already active it does
     * nothing.
     */
    private void ensureBrushSelected() {
        if (drawView.tool == 0) {
            drawView.tool = drawView.strokeMode;
            DrawSettings.textBuffer.append("B " + drawView.tool + "\n");
        }
    }
    // When Drawing Completed and File-Save also done
    private void saveDrawing()
    {
        // Runs the whole save in order: dump the log to ICEdrawfile.db, zip it into try.zip, build
        // a thumbnail, read the zip back, remove the old row and files in edit mode, then insert
        // the new row. A caught failure returns early and leaves the activity open; only full
        // success resets the log and finishes.
        FileOutputStream fOutputStream = null;
        try {
            fOutputStream = new FileOutputStream(rootDir +"/ICEdrawfile.db");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

		/* Create buffered output stream */
        BufferedOutputStream bos = new BufferedOutputStream(fOutputStream);
        DataOutputStream dos = new DataOutputStream(bos);

		/* Write Data */
        try {
            // writeBytes keeps only the low byte of each char. loadDrawingFile reads the file back
            // one byte per char, so the log round-trips only while it holds single-byte
            // characters.
            dos.writeBytes(DrawSettings.textBuffer.toString());
            dos.close();
            String[] strArray = new String[1];
            strArray[0] =rootDir + "/ICEdrawfile.db";
            // ZipCompressor gets the single log path and the target try.zip. The zip's bytes, not
            // the plain log, are what goes into the database.
            ZipCompressor zc = new ZipCompressor(strArray,rootDir+ "/try.zip");
            zc.compressFiles();
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        try {
            drawView.setDrawingCacheEnabled(false);
            drawView.destroyDrawingCache();
            drawView.setDrawingCacheEnabled(true);
            Bitmap retBitmap = Bitmap.createBitmap(drawView.getDrawingCache());
            drawView.setDrawingCacheEnabled(false);
            Bitmap mybitmap = Bitmap.createBitmap(retBitmap, 0, 0, retBitmap.getWidth(), (int) (retBitmap.getHeight() - bottomOffset));
            // Thumbnail size is a third of the canvas, made 6 pixels narrower: a 720 by 1100
            // canvas gives 234 by 366.
            Bitmap scaleBitmap = Bitmap.createScaledBitmap(mybitmap, DrawSettings.canvasWidth / 3 - 6, DrawSettings.canvasHeight / 3, true);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            scaleBitmap.compress(Bitmap.CompressFormat.JPEG, 90, baos);
            byte[] imageData = baos.toByteArray();

            FileInputStream fileInputStream = new FileInputStream(rootDir + "/try.zip");
            BufferedInputStream bis = new BufferedInputStream(fileInputStream);
            DataInputStream in = new DataInputStream(bis);
            // The whole zip file as bytes, used for the DrawingFile column.
            byte[] buffer = readAllBytes(in);
            in.close();

            // Editing replaces rather than updates. The old row is deleted by selectedRowId and
            // its .alm background and .jpg picture are removed, then a new row with a fresh name
            // is inserted.
            if (DrawSettings.editMode == 1) {
                AlbumDatabaseHelper.sharedDatabase.delete(tableName, "_id=" + DrawSettings.selectedRowId, null);
                File backupFile = new File(DrawSettings.backgroundDir + "/" + DrawSettings.drawingName + ".alm");
                if (backupFile.exists()) {
                    backupFile.delete();
                }
                File backupFileJpg = new File(drawDir + "/" + DrawSettings.drawingName + ".jpg");
                if (backupFileJpg.exists()) {
                    backupFileJpg.delete();
                }
            }
            saveToDatabase(imageData, buffer);

        } catch (Exception e) {
            return;
        }

        // Reached only after a successful insert: a fresh header is written and the background
        // redrawn before the activity closes.
        appendDrawingHeader();
        drawView.updateBackground();
        this.finish();
    }
    /**
     * Re-reads the modes from preferences. Mode 0 opens the colour picker dialog; mode 1 launches
     * an image chooser whose result arrives in onActivityResult. Any other mode value does
     * nothing.
     */
    private void chooseBackground() {
        loadModeSettings();

        switch (DrawSettings.backgroundMode) {
            case 0:
                // Solid color
                new ColorPickerDialog(FingerDrawActivity.this).show();
                break;

            case 1:
                // Image
                if (DrawSettings.hasBackgroundImage && !pendingPick) {
                    return; // already has bg, no need to open picker
                }
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                // Request code 2 is the only code for which onActivityResult decodes an image.
                startActivityForResult(Intent.createChooser(intent, "Select Picture"), 2);
                break;
        }
    }
    /**
     * Both modes come from the Config preferences and default to 0, which is a new drawing on a
     * colour background.
     */
    private void loadModeSettings() {
        DrawSettings.editMode = prefs.getInt("globalC_Mode", 0); // 0: new, 1: edit
        DrawSettings.backgroundMode = prefs.getInt("globalC_bgmode", 0); // 0: color, 1: image
    }
    /**
     * Hides the clear, stroke and eraser panels as INVISIBLE, so they still take layout space, and
     * removes the brush scroller from layout as GONE.
     */
    private void hideToolPanels() {
        // Hide clear panel
        toolPanel = (LinearLayout)findViewById(R.id.layClear);
        toolPanel.setVisibility(View.INVISIBLE);

        // Hide stroke panel
        toolPanel = (LinearLayout)findViewById(R.id.LayoutStroke);
        toolPanel.setVisibility(View.INVISIBLE);

        // Hide eraser panel
        toolPanel = (LinearLayout)findViewById(R.id.layEraser);
        toolPanel.setVisibility(View.INVISIBLE);

        // Hide brush panel
        brushScroll.setVisibility(View.GONE);
    }
    /**
     * Uses external storage when it is mounted and both storage permissions are held, otherwise
     * app-private storage, and sets the data root, its background subfolder and the picture
     * folder. mkdir creates one level only, so the data root must be made before the background
     * folder inside it; mkdir failures are not checked.
     */
    private void initDirectories() {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) && hasStoragePermission()) {
            DrawSettings.dataDir = Environment.getExternalStorageDirectory() + "/FingerRainbow";
            rootDir = DrawSettings.dataDir;
            drawDir = Environment.getExternalStorageDirectory() + "/RainbowDoodle";
        } else {
            DrawSettings.dataDir = getFilesDir().toString() + "/FingerRainbow";
            rootDir = DrawSettings.dataDir;
            drawDir = getFilesDir().toString() + "/RainbowDoodle";
        }
        DrawSettings.backgroundDir = DrawSettings.dataDir + "/background";

        File dataFolder = new File(DrawSettings.dataDir);
        if (!dataFolder.exists()) {
            dataFolder.mkdir();
        }

        File backgroundFolder = new File(DrawSettings.backgroundDir);
        if (!backgroundFolder.exists()) {
            backgroundFolder.mkdir();
        }

        File drawFolder = new File(drawDir);
        if (!drawFolder.exists()) {
            drawFolder.mkdir();
        }
    }

    /**
     * Rotates with filtering enabled; a 90 degree turn of a 1600 by 1200 bitmap yields 1200 by
     * 1600.
     */
    public Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);

        Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
        return rotatedBitmap;
    }

    /**
     * Shrinks but never enlarges, fitting inside maxWidth by maxHeight while keeping the aspect
     * ratio; the axis with the larger overflow ratio is pinned to its limit. For example, 1440 by
     * 960 into 720 by 1280 gives ratios 2.0 and 0.75, so the width becomes 720 and the height 960
     * / 2.0 = 480. A bitmap that already fits is returned unchanged.
     */
    public Bitmap scaleBitmapToFit(Bitmap bitmap, int maxWidth, int maxHeight) {
        int originalWidth = bitmap.getWidth();
        int originalHeight = bitmap.getHeight();

        // Flag to scale or not for the image by its original size
        boolean needsScaleDown = false;

        if ((originalWidth > maxWidth) || (originalHeight > maxHeight)) {
            needsScaleDown = true;
        }

        // If the image fits no need to do any scaling
        if (!needsScaleDown) {
            return bitmap;
        }

        // Get the ratios by which scaling is done
        float widthRatio = (float) originalWidth / maxWidth;
        float heightRatio = (float) originalHeight / maxHeight;

        int newOriginalWidth = originalWidth;
        int newOriginalHeight = originalHeight;

        // Check the ratio and scale by value in Ratio
        if (widthRatio > heightRatio) {
            newOriginalHeight = (int) Math.floor((float) newOriginalHeight / widthRatio);
            newOriginalWidth = maxWidth;
        } else {
            newOriginalWidth = (int) Math.floor((float) newOriginalWidth / heightRatio);
            newOriginalHeight = maxHeight;
        }

        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, newOriginalWidth, newOriginalHeight, true);
        return scaledBitmap;
    }

    /**
     * 描画終了して良いか Dialog
     */
    void showSaveDialog() {
        // Not cancelable, so the back key and outside taps cannot dismiss it. A null title means
        // no title is shown, the message depends on edit mode, and OK shows a toast and then runs
        // saveDrawing on the UI thread.
        String str_Title = null, str_Message;

        // Dialog構築
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault_Light_Dialog));
        builder.setCancelable(false);
        builder.setTitle(str_Title);

        if (DrawSettings.editMode == 0) {
            str_Message = getResources().getString(R.string.str_drawfinish);
        } else {
            str_Message = getResources().getString(R.string.str_modifyfinish);
        }
        builder.setMessage(str_Message);

        // Cancel button
        builder.setNegativeButton(getResources().getString(R.string.str_return), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // OK button
        builder.setPositiveButton(getResources().getString(R.string.str_OK), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                Toast toast = Toast.makeText(getApplicationContext(),"Prepare to save file !!!", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.BOTTOM |  Gravity.CENTER , 0, 90);
                toast.show();
                saveDrawing();
            }
        });

        builder.show();
    }
    /**
     * load Drawing-File
     *
     * @param filename String File名
     */
    public void loadDrawingFile(String filename) {
        // Clears the log first, so a missing file leaves it empty and appendDrawingHeader then
        // writes a new-drawing header. Each byte read becomes one char, the inverse of writeBytes
        // in saveDrawing. A read error is printed and keeps whatever was read up to that point.
        DrawSettings.textBuffer.delete(0, DrawSettings.textBuffer.length());

        // Load file
        int ch;
        FileInputStream fis = null;
        File dfn = new File(filename);
        if (!dfn.exists()) {
            System.out.println("[FILE READ ERROR] FILE NOT EXIST");
            return;
        }

        /* Read File */
        try {
            fis = new FileInputStream(dfn);
            while ((ch = fis.read()) != -1) {
                DrawSettings.textBuffer.append((char) ch);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            System.out.println(e.getMessage());
        } catch (IOException e) {
            e.printStackTrace();
            System.out.println(e.getMessage());
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    /**
     * Names the row pic plus one more than the _id of the last row the query returns, or pic1 for
     * an empty table: a last _id of 7 gives pic8. The same name is reused for the background
     * (.alm) and picture (.jpg) files, and the Comment column holds the text true or false for
     * whether a background image was saved.
     */
    public void saveToDatabase( byte[] imageData, byte[] linedata){

        String filename;
        String Flag;
        String insertSQL = "INSERT INTO " + tableName
                + " (Filename ,Photo, DrawingFile,Comment) values (?,?,?,?);";
        Cursor mcursor = AlbumDatabaseHelper.sharedDatabase.rawQuery("SELECT _id FROM " + tableName , null);

        int rowCount;
        rowCount = mcursor.getCount();
        if (rowCount == 0) {
            filename = "pic1";
        } else {
            mcursor.moveToLast();
            rowCount = mcursor.getInt(0);
            rowCount++;
            filename = "pic" + rowCount;
        }
        mcursor.close();
        Flag = "false";

        if (DrawSettings.hasBackgroundImage) {
            saveBackgroundImage(filename + ".alm");
            Flag = "true";
        }
        // Process the input and set to database
        Object[] objects = new Object[]{filename,imageData,linedata,Flag};
        try {
            // A failed insert is passed on, so saveDrawing stops before the JPEG is written and the
            // drawing stays open.
            AlbumDatabaseHelper.sharedDatabase.execSQL(insertSQL, objects);
        } catch (SQLException e) {
            throw e;
        }
        // Reached only after the insert succeeds.
        saveImageFile(filename + ".jpg");
    }
    /**
     * 描画中止して良いか Dialog
     */
    void showExitDialog() {
        // Same non-cancelable confirmation as showSaveDialog, with wording that depends on edit
        // mode. OK finishes without saving, so the log is discarded in onDestroy.
        String str_Title = null, str_Message, button1, button2;

        if (DrawSettings.editMode == 0) {
            str_Message = getResources().getString(R.string.str_drawnotfinish);
        } else {
            str_Message = getResources().getString(R.string.str_modifynotfinish);
        }
        button1 = getResources().getString(R.string.str_cancel);
        button2 = getResources().getString(R.string.str_OK);

        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault_Light_Dialog));
        builder.setCancelable(false);
        builder.setTitle(str_Title);
        builder.setMessage(str_Message);

        // Cancel Button
        builder.setNegativeButton(button1, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // Go out button
        builder.setPositiveButton(button2, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                finish();
            }
        });

        builder.show();
    }
    /**
     * Below API 23 permissions are granted at install.
     */
    boolean hasStoragePermission() {
        // From API 23 both the write and the read permission must be granted. With only one
        // granted it returns false, and initDirectories falls back to internal storage.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // SDK Lessthan 23 SDK  permission -> true
            return true;
        }
        int stateWrite = this.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int stateRead = this.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
        return stateWrite == PackageManager.PERMISSION_GRANTED && stateRead == PackageManager.PERMISSION_GRANTED;
    }
    /**
     * Makes the log start with a V version line and appends the current pen state. A new drawing
     * or an empty log gets V 3000 at the front plus an f line with the background ARGB. An edited
     * log keeps its own V value, or gets V 1000 inserted when its first line is not a V line. The
     * current colour, width and tool are then appended as C, W and B lines.
     */
    public void appendDrawingHeader() {

        float start_unit = 1;
        int[] backgroundArgb = splitArgb(drawView.backgroundColor);
        int[] penArgb = splitArgb(drawView.defaultPaint.getColor());

        if (DrawSettings.editMode == 0 || DrawSettings.textBuffer.length() == 0) {
            DrawSettings.textBuffer.insert(0, "V 3000" + "\n");
            start_unit = 3000;
            DrawSettings.textBuffer.append("f " + backgroundArgb[0] + " " + backgroundArgb[1] + " " + backgroundArgb[2] + " " + backgroundArgb[3] + "\n");
        } else { // edit mode
            // Only the first line is examined: a log that begins with V 3000 and a newline splits
            // into V and 3000, so start_unit becomes 3000.
            int rowend = DrawSettings.textBuffer.indexOf("\n", 0);

            String letter = DrawSettings.textBuffer.substring(0, rowend);
            String[] words = letter.split(" ");

            if (words[0].equals("V")) {
                start_unit = Float.parseFloat(words[1]);
            } else {
                DrawSettings.textBuffer.insert(0, "V 1000" + "\n");
                start_unit = 1000;
            }
        }

        // The log version is stored in DrawGlobals.drawPenSpace; 3000 for new logs, the file value
        // for older ones.
        DrawGlobals.drawPenSpace = start_unit;

        DrawSettings.textBuffer.append("C " + penArgb[0] + " " + penArgb[1] + " " + penArgb[2] + " " + penArgb[3] + "\n");
        DrawSettings.textBuffer.append("W " + (int)drawView.defaultPaint.getStrokeWidth() + "\n");
        DrawSettings.textBuffer.append("B " + drawView.tool + "\n");
    }

    /**
     * 描画消去して良いか Dialog
     */
    void showClearDialog() {
        // On OK the log is emptied, a fresh header is written and the background is redrawn. The
        // undo ring keeps its entries, and the cleared lines are not added to it.
        String str_Title = null, str_Message, button1, button2;

        str_Message = getResources().getString(R.string.str_drawclear);
        button1 = getResources().getString(R.string.str_cancel);
        button2 = getResources().getString(R.string.str_OK);

        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault_Light_Dialog));
        builder.setCancelable(false);
        builder.setTitle(str_Title);
        builder.setMessage(str_Message);

        // Cancel Button
        builder.setNegativeButton(button1, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // OK Button
        builder.setPositiveButton(button2, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                // clear draw-data
                DrawSettings.textBuffer.delete(0, DrawSettings.textBuffer.length());
                appendDrawingHeader();
                drawView.updateBackground();
            }
        });

        builder.show();
    }
    /**
     * Any OK result discards the current background bitmap first. A request code other than 2
     * leaves the bitmap null and takes the error branch, which turns the background image off.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != RESULT_OK) return;

        // Recycle existing bitmap before getting a new one
        if (DrawSettings.bitmap != null) {
            DrawSettings.bitmap.recycle();
            DrawSettings.bitmap = null;
        }

        boolean error = false;
        if (requestCode == 2) {
            pickedImageUri = data.getData();
            try {
                DrawSettings.bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), pickedImageUri);
            } catch (FileNotFoundException e1) {
                e1.printStackTrace();
                error = true;
            } catch (IOException e2) {
                e2.printStackTrace();
                error = true;
            }
        }

        if (error || DrawSettings.bitmap == null) {
            String pictureLoadErr = getResources().getString(R.string.str_PictureGetErr);
            Toast toast = Toast.makeText(getApplicationContext(), pictureLoadErr, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.TOP | Gravity.CENTER, 0, 90);
            toast.show();
            // The old picture was recycled above, so the canvas falls back to its colour.
            DrawSettings.hasBackgroundImage = false;
        } else {
            // Bitmap loaded successfully
            if (DrawSettings.bitmap.getWidth() > DrawSettings.bitmap.getHeight() &&
                    (DrawSettings.bitmap.getWidth() > DrawSettings.canvasWidth || DrawSettings.bitmap.getHeight() > DrawSettings.canvasHeight)) {
                // Only pictures that are wider than tall and also exceed the canvas in width or
                // height are turned 90 degrees. For example, 1600 by 1200 on a 720 by 1100 canvas
                // becomes 1200 by 1600 and is then scaled to about 720 by 960.
                DrawSettings.bitmap = rotateBitmap(DrawSettings.bitmap, 90);
            }
            DrawSettings.bitmap = scaleBitmapToFit(DrawSettings.bitmap, DrawSettings.canvasWidth, DrawSettings.canvasHeight);
            DrawSettings.hasBackgroundImage = true;
        }

        drawView.updateBackground();
        // pendingPick is still true here when the pick started from the background button, because
        // onResume has not run yet, so the drawing is replayed over the new background. Otherwise
        // the log starts over with a fresh header.
        if (pendingPick) {
            drawView.replayLog();
        } else {
            DrawSettings.textBuffer = new StringBuffer("");
            appendDrawingHeader();
        }
    }

    @SuppressLint("FloatMath")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView, which follows.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.main);
        // Directories must be set before the edit-mode log is read from rootDir further down.
        initDirectories();

        DrawSettings.flagM = false;
        // Cleared so that onWindowFocusChanged measures the canvas again for this activity
        // instance.
        DrawGlobals.layoutMeasured = false;
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Only the width is known at this point; the canvas height waits for layout in
        // onWindowFocusChanged.
        DrawSettings.canvasWidth = metrics.widthPixels;

        DrawGlobals.context = this;

        // Banner AdMob
        adView = new AdView(this);
        adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        adView.setAdSize(AdSize.BANNER);

        LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.linearLayoutAdv1);
        linearLayout.addView(adView);

        // 広告読み込み
        AdRequest adreq = new AdRequest.Builder().build();
        adView.loadAd(adreq);

        ImageView imvbackcolor = (ImageView)findViewById(R.id.imgBackColor);
        // Pen color buttons
        buttons[0] = (ImageButton)findViewById(R.id. ImageButtonP0);
        buttons[1] = (ImageButton)findViewById(R.id. ImageButtonP1);
        buttons[2] = (ImageButton)findViewById(R.id. ImageButtonP2);
        buttons[3] = (ImageButton)findViewById(R.id. ImageButtonP3);
        buttons[4] = (ImageButton)findViewById(R.id. ImageButtonP4);
        buttons[5] = (ImageButton)findViewById(R.id. ImageButtonP5);
        buttons[6] = (ImageButton)findViewById(R.id. ImageButtonP6);
        buttons[7] = (ImageButton)findViewById(R.id. ImageButtonP7);
        buttons[8] = (ImageButton)findViewById(R.id. ImageButtonP8);
        buttons[9] = (ImageButton)findViewById(R.id. ImageButtonP9);
        buttons[10] = (ImageButton)findViewById(R.id.ImageButtonP10);
        buttons[11] = (ImageButton)findViewById(R.id.ImageButtonP11);
        buttons[12] = (ImageButton)findViewById(R.id.ImageButtonP12);
        buttons[13] = (ImageButton)findViewById(R.id.ImageButtonP13);
        // Slot map from here: +0 finish, +1 to +7 stroke widths, +8 stroke button, +9 eraser
        // button, +11 clear, +12 to +18 eraser widths, +19 brush button, +20 to +32 brush types,
        // +33 eraser, +34 background, +35 trash. paletteBase+35 is 49, the last of the 50 slots.
        paletteBase = 14; // Following indices are relative to this base
        buttons[paletteBase+0] = (ImageButton)findViewById(R.id. imageButton8);   // Finish drawing
        // Stroke width buttons
        buttons[paletteBase+1] = (ImageButton)findViewById(R.id. imageButton9);
        buttons[paletteBase+2] = (ImageButton)findViewById(R.id.ImageButton08);
        buttons[paletteBase+3] = (ImageButton)findViewById(R.id.imageButton10);
        buttons[paletteBase+4] = (ImageButton)findViewById(R.id.imageButton11);
        buttons[paletteBase+5] = (ImageButton)findViewById(R.id.imageButton12);
        buttons[paletteBase+6] = (ImageButton)findViewById(R.id.imageButton13);
        buttons[paletteBase+7] = (ImageButton)findViewById(R.id.imageButton34);
        for (int i = paletteBase+1; i <= paletteBase+7; i++) {
            buttons[i].setBackgroundResource(strokeIconIds[i - paletteBase - 1]);
        }
        // Marks the fourth stroke width button, value 12 in strokeWidthValues, as selected at
        // start.
        buttons[paletteBase+4].setBackgroundResource(selectedStrokeIconIds[3]);
        buttons[paletteBase+8] = (ImageButton)findViewById(R.id.imageButton14);
        buttons[paletteBase+9] = (ImageButton)findViewById(R.id.imageButton15);
        buttons[paletteBase+10] = (ImageButton)findViewById(R.id.imageButton16);
        buttons[paletteBase+11] = (ImageButton)findViewById(R.id.imageButton18);
        buttons[paletteBase+12] = (ImageButton)findViewById(R.id.ImageButton05);
        buttons[paletteBase+13] = (ImageButton)findViewById(R.id.ImageButton04);
        buttons[paletteBase+14] = (ImageButton)findViewById(R.id. ImageButton03);
        buttons[paletteBase+15] = (ImageButton)findViewById(R.id.ImageButton02);
        buttons[paletteBase+16] = (ImageButton)findViewById(R.id.ImageButton01);
        buttons[paletteBase+17] = (ImageButton)findViewById(R.id.ImageButton17);
        buttons[paletteBase+18] = (ImageButton)findViewById(R.id.ImageButton06);
        // Eraser width buttons 12-18 (relative to paletteBase)
        for (int i = paletteBase+12; i <= paletteBase+18; i++) {
            buttons[i].setBackgroundResource(strokeIconIds[i - paletteBase - 12]);
        }
        // Same starting highlight for the eraser row: slot +15 is its fourth button, width 12.
        buttons[paletteBase+15].setBackgroundResource(selectedStrokeIconIds[3]);
        buttons[paletteBase+19] = (ImageButton)findViewById(R.id.imageButton19);
        buttons[paletteBase+20] = (ImageButton)findViewById(R.id.imgBrush1);
        buttons[paletteBase+21] = (ImageButton)findViewById(R.id.imgBrush2);
        buttons[paletteBase+22] = (ImageButton)findViewById(R.id.imgBrush3);
        buttons[paletteBase+23] = (ImageButton)findViewById(R.id.imgBrush4);
        buttons[paletteBase+24] = (ImageButton)findViewById(R.id.imgBrush5);
        buttons[paletteBase+25] = (ImageButton)findViewById(R.id.imgBrush6);
        buttons[paletteBase+26] = (ImageButton)findViewById(R.id.imgBrush7);
        buttons[paletteBase+27] = (ImageButton)findViewById(R.id.imgBrush8);
        buttons[paletteBase+28] = (ImageButton)findViewById(R.id.imgBrush9);
        buttons[paletteBase+29] = (ImageButton)findViewById(R.id.imgBrush10);
        buttons[paletteBase+30] = (ImageButton)findViewById(R.id.imgBrush11);
        buttons[paletteBase+31] = (ImageButton)findViewById(R.id.imgBrush12);
        buttons[paletteBase+32] = (ImageButton)findViewById(R.id.imgBrush13);
        buttons[paletteBase+33] = (ImageButton)findViewById(R.id.imgbtnEraser1);
        buttons[paletteBase+34] = (ImageButton)findViewById(R.id.ImageButton07);
        buttons[paletteBase+35] = (ImageButton)findViewById(R.id.imgbtnTrash1);

        // Undo and stamp delete use actionClickListener rather than the slot-based
        // toolClickListener.
        actionButton = (ImageButton)findViewById(R.id.imgbtnUndo1);
        actionButton.setOnClickListener(actionClickListener);

        actionButton = (ImageButton)findViewById(R.id.imgbtnStampDel);
        actionButton.setOnClickListener(actionClickListener);

        // 非透明な領域に触れた場合、drawnableViewにtouchイベントを渡さないように設定する
        this.toolPanel = (LinearLayout)this.findViewById(R.id.LayoutStroke);
        this.toolPanel.setOnTouchListener(noTouchListener);
        this.toolPanel = (LinearLayout)this.findViewById(R.id.layEraser);
        this.toolPanel.setOnTouchListener(noTouchListener);
        this.toolPanel = (LinearLayout)this.findViewById(R.id.layBrush);
        this.toolPanel.setOnTouchListener(noTouchListener);
        this.toolPanel = (LinearLayout)this.findViewById(R.id.layPen);
        this.toolPanel.setOnTouchListener(noTouchListener);
        this.toolRow = (TableRow)this.findViewById(R.id.tableRow5);
        this.toolRow.setOnTouchListener(noTouchListener);


        // Every one of the 50 slots is filled above, and each one gets toolClickListener; an empty
        // slot would throw a NullPointerException here.
        for (loopIndex = 0; loopIndex < buttons.length; loopIndex++) {
            buttons[loopIndex].setOnClickListener(toolClickListener);
        }
        brushScroll = (ScrollView) findViewById(R.id.svBrush);

        drawView = (DrawMyView)findViewById(R.id.drawMyView1);

        DrawGlobals.drawView = drawView;

        // Touching the canvas closes any open option panel.
        this.drawView.setOnTouchListener(panelHideListener);

        // 設定の読み込み
        prefs  = getSharedPreferences("Config", MODE_PRIVATE);
        // The same editor is also stored in DrawGlobals, so it is reachable from there.
        prefsEditor = prefs.edit();
        DrawGlobals.prefsEditor = prefsEditor;

        DrawSettings.textBuffer = new StringBuffer("");
        // The saved background colour, pen colour and brush default to opaque black, opaque green
        // and brush 1.
        drawView.backgroundColor = prefs.getInt("bgcolor", 0xFF000000);
        int penColor = prefs.getInt("pencolor", 0xFF00FF00);
        drawView.defaultPaint.setColor(penColor);
        drawView.tool = prefs.getInt("brushcolor", 1);


        loadModeSettings();
        for (loopIndex = paletteBase+20; loopIndex <= paletteBase+32; loopIndex++) {
            buttons[loopIndex].setBackgroundResource(brushIconIds[loopIndex-paletteBase-20]);
        }
        // Highlights the saved brush: tool n maps to slot paletteBase+19+n and icon n - 1, so the
        // stored tool must be between 1 and 13 here.
        buttons[paletteBase+20+drawView.tool-1].setBackgroundResource(selectedBrushIconIds[drawView.tool-1]);
        if (DrawSettings.backgroundMode == 0) {
            buttons[paletteBase+34].setBackgroundResource(R.drawable.brush);
        } else if (DrawSettings.backgroundMode == 1) {
            buttons[paletteBase+34].setBackgroundResource(R.drawable.image_pngs);
        }

        // Edit mode loads the saved log before the header step, so appendDrawingHeader finds the
        // log's V line.
        if (DrawSettings.editMode == 1) {
            loadDrawingFile(rootDir + "/ICEdrawfile.db");
        }
        appendDrawingHeader();
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        accelSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        shakeDetector = new ShakeDetector();
        // The detector receives readings only between onResume and onPause, where it is registered
        // and unregistered.
        shakeDetector.setListener(new ShakeDetector.ShakeListener() {
            @Override
            public void onShake(int count) {
                onShakeDetected(count);
            }
        });
    }

    @Override
    protected void onDestroy()
    {
        // DrawSettings fields are static and outlive this activity, so the log, the background
        // flag and the bitmap are reset here for the next drawing.
        adView.destroy();
        // remove data
        DrawSettings.textBuffer.delete(0, DrawSettings.textBuffer.length());
        DrawSettings.hasBackgroundImage = false;
        if (DrawSettings.bitmap != null) {
            DrawSettings.bitmap.recycle();
            DrawSettings.bitmap = null;
        }

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back asks for confirmation instead of closing; returning true stops the default
        // handling.
        if ( keyCode == KeyEvent.KEYCODE_BACK )
        {
            // 確認ダイアログ表示
            showExitDialog();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        // The ad pause and the sensor unregistering here pair with the resume and registering in
        // onResume.
        adView.pause();
        sensorManager.unregisterListener(shakeDetector); // Unregister sensor listener
        super.onPause();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared on every resume; a picker result arrives before this runs, so onActivityResult
        // has already read the flag.
        pendingPick = false;
        sensorManager.registerListener(shakeDetector, accelSensor, SensorManager.SENSOR_DELAY_UI); // Register sensor listener
        adView.resume();
    }

    @SuppressLint("FloatMath")
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // 一度だけ処理
        if (DrawGlobals.layoutMeasured == false) {

            // Runs once per activity instance, because view heights are valid only after layout,
            // which has happened by the time focus arrives.
            DrawSettings.canvasHeight = drawView.getHeight();
            DrawGlobals.drawOffsetY = 0;

            TableRow tlay = (TableRow)findViewById(R.id.tableRow5);
            bottomOffset = tlay.getHeight();
            // The usable canvas excludes the toolbar row. drawOffsetY is set to 0 just above.
            DrawSettings.canvasHeight = (int) (DrawSettings.canvasHeight -  (bottomOffset + DrawGlobals.drawOffsetY));

            // Scale is the canvas diagonal divided by 576: a 720 by 1100 canvas has a diagonal of
            // about 1314.7, giving a scale of about 2.28.
            DrawGlobals.drawSizeScale = (float) Math.sqrt(DrawSettings.canvasWidth * DrawSettings.canvasWidth + DrawSettings.canvasHeight * DrawSettings.canvasHeight) / 576;
            DrawGlobals.layoutMeasured = true;

            // 背景選択
            if (DrawSettings.backgroundMode != 0) {
                // In image mode this can open the chooser right away, unless a background image
                // already exists.
                chooseBackground();
            }

            // Rewriting mode , read drawingdata
            if (DrawSettings.editMode == 1) {
                // Edited drawings are redrawn from the log loaded in onCreate, once the canvas
                // size is known.
                drawView.replayLog();
            }
        }
    }

    // widget処理一括登録
    private View.OnTouchListener noTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Consuming every event keeps touches on the panels from reaching the canvas below.
            return true;
        }
    };
    /**
     * Hides the panels on any canvas touch and returns false, so the event still reaches the
     * canvas's own handling.
     */
    private View.OnTouchListener panelHideListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            //hide option Icon
            toolPanel = (LinearLayout) findViewById(R.id.LayoutStroke);
            toolPanel.setVisibility(View.INVISIBLE);
            toolPanel = (LinearLayout) findViewById(R.id.layEraser);
            toolPanel.setVisibility(View.INVISIBLE);
            toolPanel = (LinearLayout) findViewById(R.id.layClear);
            toolPanel.setVisibility(View.INVISIBLE);
            brushScroll.setVisibility(View.GONE);

            return false;
        }
    };


    private View.OnClickListener actionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Both actions start with dirty cleared; only stamp delete sets it back to true.
            drawView.dirty = false;
            hideToolPanels();

            switch(v.getId()) {

                case R.id.imgbtnStampDel:
                    drawView.dirty = true;
                    toolPanel =(LinearLayout)findViewById (R.id.layClear);
                    toolPanel.setVisibility(View.INVISIBLE);
                    break;

                case R.id.imgbtnUndo1:
                    int drawCommandsRemoved = 0;
                    int tagEndPos = 0; // Default value
                    String undoLogLine = "";
                    int commandStartPos = 0; // Default value - initialize it to 0
                    while (true) {
                        int lineEndPos;
                        tagEndPos = DrawSettings.textBuffer.length() - 1;
                        lineEndPos = DrawSettings.textBuffer.lastIndexOf("\n", tagEndPos);
                        // commandStartPos is the newline before the last line, so the last line
                        // spans commandStartPos + 1 to tagEndPos.
                        commandStartPos = DrawSettings.textBuffer.lastIndexOf("\n", lineEndPos - 1);
                        int previousLine = DrawSettings.textBuffer.lastIndexOf("\n", commandStartPos -1);
                        int lineCounter = 0;
                        // Counts back up to five earlier line breaks. A count under four means the
                        // log is down to its opening lines, so undo stops and the header survives.
                        while ((previousLine > 0) && (lineCounter < 5)) {
                            previousLine = DrawSettings.textBuffer.lastIndexOf("\n", --previousLine);
                            lineCounter++;
                        }
                        if (lineCounter < 4) { break; } // Break out of while(1) if reached start of file
                        String ch = DrawSettings.textBuffer.substring(commandStartPos + 1, commandStartPos + 2);
                        if (ch.equals("T")) {
                            // A T line belongs to a stroke opened by an S line, so the cut point
                            // moves to the character before that S and the whole S to T run goes
                            // at once. For a tail of an S line followed by two T lines, all three
                            // lines are removed in one pass.
                            commandStartPos = DrawSettings.textBuffer.lastIndexOf("S", commandStartPos - 1) - 1; // Skip back to the preceding "S" command
                        }
                        if (
                                        ch.equals("T") ||
                                        ch.equals("P") ||
                                        ch.equals("I") ||
                                        ch.equals("E")) {
                            // A second drawing command has been reached; it belongs to the
                            // previous step and is kept.
                            if (drawCommandsRemoved != 0) {
                                break;
                            }

                            drawCommandsRemoved++;
                        }
                        // Removed text is collected newest line first, not in log order.
                        undoLogLine += DrawSettings.textBuffer.substring(commandStartPos + 1, tagEndPos + 1);
                        DrawSettings.textBuffer.delete(commandStartPos + 1, tagEndPos + 1); // Delete last line
                    }
                    undoIndex = (undoIndex + 1) % undoHistory.length;
                    undoHistory[undoIndex] = undoLogLine; // Save the undo entry
                    drawView.replayLog(); // Reconstruct the picture without this entry
                    break;
            }
        }
    };

    private View.OnClickListener toolClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Widths in the order of the seven width buttons and of strokeIconIds.
            int[] strokeWidthValues = {1, 4, 8, 12, 16, 20, 24};
            // Colours for slots 0 to 13, in button order.
            int[] fixedColorPalette = {0xFF000000, 0xFFFF0000, 0xFFFAFF09, 0xFF0000FF,
                    0xFF00FF00, 0xFF9900CC, 0xFFFF6600, 0xFF009933, 0xFF996633,
                    0xFF00FFFF, 0xFFFF00FF, 0xFFAAAAAA, 0xFFFFFFFF, 0xFFFFCC99};

            int i;

            //hide clear option Icon
            drawView.dirty = false;

            toolPanel =(LinearLayout)findViewById (R.id.layClear);
            toolPanel.setVisibility(View.INVISIBLE);

            // Each panel's visibility is read before it is hidden, so pressing the button of a
            // panel that is already open closes it instead of reopening it.
            boolean strokePanelWasVisible;
            // the stroke option panel
            toolPanel = (LinearLayout)findViewById(R.id.LayoutStroke);
            strokePanelWasVisible = toolPanel.getVisibility() == View.VISIBLE;
            toolPanel.setVisibility(View.INVISIBLE);

            boolean eraserPanelWasVisible;
            //the eracer  option panel
            toolPanel = (LinearLayout)findViewById(R.id.layEraser);
            eraserPanelWasVisible = toolPanel.getVisibility() == View.VISIBLE;
            toolPanel.setVisibility(View.INVISIBLE);

            boolean brushPanelWasVisible;
            // option panel of brush
            brushPanelWasVisible = brushScroll.getVisibility() == View.VISIBLE;
            brushScroll.setVisibility(View.GONE);

            // Finds the tapped button's slot. i ends at 50 when no slot matches, and then no
            // branch below applies.
            for (i = 0; i < buttons.length; i++) {
                if (buttons[i].getId() == v.getId())
                    break;
            }

            // Slot paletteBase itself is the finish button, so the test is <=. This branch clears
            // the background of slots 0 to 13 before acting.
            if (i <= paletteBase) { // Pen color buttons
                for (int idx = 0; idx < paletteBase; idx++) {
                    buttons[idx].setBackgroundColor(Color.TRANSPARENT);
                }
                if (i == paletteBase) {		// Finish button
                    showSaveDialog();
                } else {				// Fixed Color buttons
                    setPenColor(fixedColorPalette[i]);
                    // Persisted so onCreate restores this colour next time.
                    prefsEditor.putInt("pencolor", fixedColorPalette[i]);
                    prefsEditor.commit();
                }
            } else if (i == paletteBase+8) {	// Stroke button

                // Turn on default stroke type if none selected
                ensureBrushSelected();
                // The stroke button reapplies the last pen width stored in
                // DrawGlobals.penWidth.
                setStrokeWidthValue(DrawGlobals.penWidth);

                // the stroke option panel
                toolPanel = (LinearLayout)findViewById(R.id.LayoutStroke);
                // Opened only if it was closed before this tap, so a second tap leaves it hidden.
                if(strokePanelWasVisible == false){
                    toolPanel.setVisibility(View.VISIBLE);
                }

            } else if ((i > paletteBase) && (i < paletteBase+8)) {	// Stroke width buttons
                for (int idx = paletteBase+1; idx <= paletteBase+7; idx++) {
                    buttons[idx].setBackgroundResource(strokeIconIds[idx-paletteBase-1]);
                }
                // The slot minus paletteBase+1 indexes the widths: slot paletteBase+3 selects 8.
                setStrokeWidthValue(strokeWidthValues[i-(paletteBase+1)]);
                // Remembered so the stroke and brush buttons can restore the pen width after the
                // eraser has been used.
                DrawGlobals.penWidth = strokeWidthValues[i-(paletteBase+1)];
                buttons[i].setBackgroundResource(selectedStrokeIconIds[i-(paletteBase+1)]);
            } else if ((i >= paletteBase+12) && (i <= paletteBase+18)) {	// Eraser width buttons
                for (int idx = paletteBase+12; idx <= paletteBase+18; idx++) {
                    buttons[idx].setBackgroundResource(strokeIconIds[idx-(paletteBase+12)]);
                }
                // Slot paletteBase+15 selects index 3, width 12; the eraser width is logged like
                // any other width.
                setStrokeWidthValue(strokeWidthValues[i-(paletteBase+12)]);
                // The eraser width is kept separately in DrawGlobals.eraserWidth, so switching
                // tools restores each tool's own width.
                DrawGlobals.eraserWidth = strokeWidthValues[i-(paletteBase+12)];
                buttons[i].setBackgroundResource(selectedStrokeIconIds[i-(paletteBase+12)]);
            } else if (i == paletteBase+19) {	// Brush button
                // Like the stroke button, this leaves eraser mode and restores the pen width, then
                // toggles the brush scroller.
                ensureBrushSelected();
                setStrokeWidthValue(DrawGlobals.penWidth);

                if (brushPanelWasVisible == false) {
                    brushScroll.setVisibility(View.VISIBLE);
                }
            } else if ((i >= paletteBase+20) && (i <= paletteBase+32)) {	// Brush type buttons
                // Slot paletteBase+22 gives tool 3, which is logged as B 3 and saved as the
                // default brush.
                drawView.tool = (i-(paletteBase+20)) + 1;
                DrawSettings.textBuffer.append("B " + drawView.tool + "\n");

                prefsEditor.putInt("brushcolor", drawView.tool);
                prefsEditor.commit();

                for (int idx = paletteBase+20; idx <= paletteBase+32; idx++) {
                    buttons[idx].setBackgroundResource(brushIconIds[idx-(paletteBase+20)]);
                }


                buttons[i].setBackgroundResource(selectedBrushIconIds[i-(paletteBase+20)]);




            } else if ((i == paletteBase+33)) {	//Eraser


            } else if ((i == paletteBase+34)) {	// background change

                // open the picker even when a background image is already set
                pendingPick = true;
                // Because pendingPick is true, onActivityResult will replay the current log over
                // the new picture rather than restart it.
                chooseBackground();
            } else if ((i == paletteBase+35)) {	// Trash button

            } else if (i == paletteBase+9) {	// Eraser button
                // Switching to the eraser stores the current brush in strokeMode for
                // ensureBrushSelected and logs B 0; tapping it while already erasing logs nothing.
                if (drawView.tool != 0) {
                    drawView.strokeMode = drawView.tool;
                    drawView.tool = 0;
                    DrawSettings.textBuffer.append("B " + drawView.tool + "\n");
                }
                // Restores the eraser's own width; setStrokeWidthValue logs a W line only if it
                // differs from the current width.
                setStrokeWidthValue(DrawGlobals.eraserWidth);

                // the eraser option panel
                toolPanel =(LinearLayout)findViewById (R.id.layEraser);

                if(eraserPanelWasVisible == false){
                    toolPanel.setVisibility(View.VISIBLE);
                }
            } else if (i == paletteBase+11) {	// Clear button
                // Clearing waits for the confirmation dialog.
                showClearDialog();
            }
        }
    };






}
