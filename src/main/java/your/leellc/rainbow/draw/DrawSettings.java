/*
 * Holds drawing settings as static fields shared across the app: canvas size, folder paths,
 * drawing name, edit mode, background options and two palettes of int color values.
 */
package your.leellc.rainbow.draw;

import android.graphics.Bitmap;

public class DrawSettings {

	public static boolean flagM, hasBackgroundImage, keepBackgroundForEdit;
	public static int valueC, valueD, canvasWidth, canvasHeight, valueG, valueH, selectedRowId, valueL, backgroundMode;
	// 0 new drawing, 1 edit of a saved one
	public static int editMode;
	public static String dataDir, backgroundDir,  drawingName;
	public static StringBuffer textBuffer;
	public static Bitmap bitmap;
	
	/**
	 * Eleven entries, so valid indexes run from 0 to 10.
	 */
	public static int[] colors = {-65536, -33024, -17664, -256, -5243136, -16711936, -16711681, -16744449, -16776961, -10092289, -65281};
	public static int[] presetColors = {-256, -23296, -16711936, -65536, -16776961};
}
