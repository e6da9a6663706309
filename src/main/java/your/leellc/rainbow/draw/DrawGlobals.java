/*
 * Holds app-wide state as static fields, so every class reads and writes the same context, view,
 * flags, widths, scales and offsets; nothing here sets them, so they start as null, false or zero.
 */
package your.leellc.rainbow.draw;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

public class DrawGlobals {
	public static Context context;
	public static DrawMyView drawView;
	
	public static boolean interstitialShown;
	static boolean replayMeasured, flagP;
	static boolean albumLoaded, layoutMeasured;
	public static int replayMode, penWidth, eraserWidth;
	public static float replaySizeScale, drawSizeScale;
	public static float replayOffsetY, drawOffsetY;
	public static float drawPenSpace, replayPenSpace;
	
	
	public static SharedPreferences.Editor prefsEditor;
	public static Cursor cursor;
    
}
