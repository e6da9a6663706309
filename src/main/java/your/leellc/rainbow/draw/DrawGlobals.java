package your.leellc.rainbow.draw;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

/**
 * Static, app-wide state; context and drawView hold references for the process lifetime until
 * cleared.
 */
public class DrawGlobals {
	public static Context context;
	public static DrawMyView drawView;
	
	public static boolean enabled;
	static boolean flagO, flagP;
	static boolean albumLoaded, layoutMeasured;
	public static int brushSize, screenWidth, screenHeight;
	public static float scaleX, scaleY;
	public static float offsetX, offsetY;
	public static float penX, penY;
	
	
	public static SharedPreferences.Editor prefsEditor;
	public static Cursor cursor;
    
}
