/*
 * Shows a grid album of saved drawings. Each cell decodes an image blob from the AppUID table,
 * newest row first, and a tap stores the chosen position under "Alum_Sel_Pos" before opening
 * GuessActivity. State is shared through statics: DrawGlobals.cursor holds the open query,
 * DrawGlobals.albumLoaded marks whether the first load has run, and the DrawSettings sizes and
 * directories are set here for other screens. The first query runs on the first focus gain, once
 * the banner's height is known; later onStart calls re-query.
 */
package your.leellc.rainbow.draw;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;

public class AlbumActivity extends Activity {

    private String doodleDirectory;
    ThumbnailAdapter adapter = null;
    GridView gridView;
    ImageButton closeButton;
    Intent guessIntent;
    /**
     * Row count captured when the cursor is opened. The adapter returns it from getCount, so it
     * must be refreshed with every new query.
     */
    int rowCount;
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    
    private AdView adView;

    private OnItemClickListener itemClickListener = new OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        	// commit writes synchronously, so the selection is stored before the next activity
        	// starts.
        	prefsEditor.putInt("Alum_Sel_Pos", position);
    		prefsEditor.commit();
        	startActivity( guessIntent );
        }
    };
    
    private OnClickListener closeClickListener = new OnClickListener() {
        public void onClick(View v) {
        	finish();
        }
    };

    @SuppressLint("CommitPrefEdits")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.album);

        createStorageDirectories();
        
        /* Init. Admob */
        adView = new AdView(this);
        adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        adView.setAdSize(AdSize.BANNER);
        LinearLayout linearLayout = (LinearLayout)findViewById(R.id.linearLayoutAdvc);
        linearLayout.addView(adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        
        // Cleared so that the next focus gain runs the first query and onStart skips it.
        DrawGlobals.albumLoaded = false;
        
        DisplayMetrics displayMetrics = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
	    
	    // Full display size. canvasHeight is reduced by the banner layout's height on first focus,
	    // and both values set the thumbnail cell size.
	    DrawSettings.canvasWidth = displayMetrics.widthPixels;
		DrawSettings.canvasHeight = displayMetrics.heightPixels;
        
        prefs = getSharedPreferences("Config", MODE_PRIVATE);
        prefsEditor = prefs.edit();
        
        gridView = (GridView) findViewById(R.id.gridView1);
        adapter = new ThumbnailAdapter(this);
        gridView.setOnItemClickListener(itemClickListener);
        
        closeButton = (ImageButton) findViewById(R.id.imgbtnClose);
        closeButton.setOnClickListener(closeClickListener);
        
        guessIntent = new Intent(this, GuessActivity.class);
    }
    
    @Override
	protected void onDestroy() {
    	// Closes the shared cursor, when focus or start ever opened it.
    	adView.destroy();
    	if (DrawGlobals.cursor != null)
    		DrawGlobals.cursor.close();
		super.onDestroy();
	}

	@Override
    public void onPause() {
        adView.pause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        adView.resume();
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        
        // Skipped on the first start, because albumLoaded stays false until focus. When the user
        // comes back, the old cursor is closed before a fresh query replaces it, and setAdapter
        // rebuilds the grid with the new rowCount.
        if( DrawGlobals.albumLoaded ) {
        
	        if( DrawGlobals.cursor!= null )
	    		DrawGlobals.cursor.close();
	        
	    	DrawGlobals.cursor = AlbumDatabaseHelper.sharedDatabase.rawQuery("SELECT * FROM AppUID ORDER BY _id DESC", null);
	    	rowCount = DrawGlobals.cursor.getCount();
	    	
	        gridView.setAdapter(adapter);
        }
    }
    
    @Override
    public void onWindowFocusChanged (boolean hasFocus) {
    	
    	LinearLayout linearLayout = (LinearLayout)findViewById(R.id.linearLayoutAdvc);
    	super.onWindowFocusChanged(hasFocus);
    	
    	if (!DrawGlobals.albumLoaded) {
    		// Layout heights are zero before the first layout pass, so this subtraction waits for
    		// focus. The flag makes it run only once, although this callback fires on every gain
    		// and loss of focus. Example: a 1920 px display with a 150 px banner gives a
    		// canvasHeight of 1770.
    		DrawSettings.canvasHeight -= linearLayout.getHeight();
    		
    		if( DrawGlobals.cursor!= null )
	    		DrawGlobals.cursor.close();
	        
	    	DrawGlobals.cursor = AlbumDatabaseHelper.sharedDatabase.rawQuery("SELECT * FROM AppUID ORDER BY _id DESC", null);
	    	rowCount = DrawGlobals.cursor.getCount();
	    	
	        gridView.setAdapter(adapter);
    		
    		DrawGlobals.albumLoaded = true;
    	}
    }
    
    // Handle the permission
    boolean hasStoragePermissions() {
    	// Runtime permissions exist only from API 23 (M); on older versions they are granted at
    	// install. Both read and write must be granted.
    	return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)==PackageManager.PERMISSION_GRANTED);
    }
    
    private void createStorageDirectories() {

        File newDirectory;
        // Uses the app's private files directory when the card is not mounted or a permission is
        // missing. The paths can therefore change between runs.
        boolean isSDPresent = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    	if( isSDPresent && hasStoragePermissions()){
    	
	    	// check have SD or not
	    	DrawSettings.dataDir = Environment.getExternalStorageDirectory()+"/FingerRainbow";
			doodleDirectory = Environment.getExternalStorageDirectory() + "/RainbowDoodle";
    	}
    	else {
    		DrawSettings.dataDir = getFilesDir().toString()+"/FingerRainbow";
			doodleDirectory = getFilesDir().toString() + "/RainbowDoodle";
    	}
    	
		DrawSettings.backgroundDir = DrawSettings.dataDir + "/background";
		// mkdir creates only one level, so dataDir must exist before backgroundDir, which lies
		// inside it.
		newDirectory = new File(DrawSettings.dataDir);
		if (!newDirectory.exists()) {
			newDirectory.mkdir();
		}
		newDirectory = new File(DrawSettings.backgroundDir);
		if (!newDirectory.exists()) {
			newDirectory.mkdir();
		}
		newDirectory = new File(doodleDirectory);
		if (!newDirectory.exists()) {
			newDirectory.mkdir();
		}
	}

    
    public class ThumbnailAdapter extends BaseAdapter {
    	private Context context;

        public ThumbnailAdapter(Context context) {
            this.context = context;
        }

        public int getCount() {
            return rowCount;
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }
        
        public View getView(int position, View convertView, ViewGroup parent) {
        	ImageView imageView;
        	
            if (convertView == null) {
                imageView = new ImageView(context);
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                // New cells get a third of the canvas, with 6 px less width: 1080 x 1770 gives 354
                // x 590 px. A recycled view keeps its earlier size.
                imageView.setLayoutParams(new GridView.LayoutParams(((DrawSettings.canvasWidth/3)-6), (DrawSettings.canvasHeight/3)));
            } else {
                imageView = (ImageView) convertView;
            }
        			// Grid position maps directly to cursor row, so position 0 is the highest _id.
        			// The blob is decoded again every time a cell is bound.
        			DrawGlobals.cursor.moveToPosition( position );

        			byte[] buf = DrawGlobals.cursor.getBlob(2); // LocalName, byte[]
        	    	
        	    	InputStream bis = new ByteArrayInputStream(buf);
        	    	imageView.setImageBitmap( BitmapFactory.decodeStream(bis) );
        	
            return imageView;
        }
    }

}
