/*
 * Main menu that sets up shared state and leads to the drawing, album, about and store screens.
 * onCreate initialises the ad SDK, loads a banner and an interstitial, and prepares and opens the
 * album database. It publishes the writable handle in AlbumDatabaseHelper.sharedDatabase, then
 * asks for storage permissions on API 23 and above. Drawing and album buttons set the DrawSettings
 * modes, save them to preferences and start the target for a result, so returning can show one
 * interstitial per creation. The exit dialog is built on first focus and shown on Back.
 */
package your.leellc.rainbow.draw;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.SQLException;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.io.IOException;

public class Menu1Activity extends Activity {
	
	private AdView adView;
	InterstitialAd interstitialAd;
	boolean interstitialLoaded;
	AdRequest adRequest;
	
	boolean firstFocus = true;

	Button button;
	Intent drawIntent, albumIntent;
	ExitDialog exitDialog = null;
    private AlbumDatabaseHelper dbHelper;
    
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
	
	/**
	 * Every click first deletes IconPOS rows whose Filename is 'tmp', even the About and store
	 * clicks. sharedDatabase must therefore already be open, and onCreate sets it before any click
	 * can arrive.
	 */
	private OnClickListener buttonClickListener = new OnClickListener() {
        public void onClick(View v) {
        	AlbumDatabaseHelper.sharedDatabase.execSQL("DELETE FROM IconPOS WHERE Filename = 'tmp'");
        	
    		switch ( v.getId() ) {
    	
        	// 畫一張圖
            case R.id.btnCanvasDraw:
        		// Mode pairs as (editMode, backgroundMode): canvas draw is (0, 0), album browse
        		// (1, 0) and photo doodle (0, 1). Each pair is also committed to "globalC_Mode"
        		// and "globalC_bgmode".
        		DrawSettings.editMode = 0;
        		DrawSettings.backgroundMode = 0;
        		
        		prefsEditor.putInt("globalC_Mode", 0);
        		prefsEditor.putInt("globalC_bgmode", 0);
        		prefsEditor.commit();
            	
            	// Request code 0 is never checked. The activity is started for a result so that
            	// onActivityResult runs on return and can show the interstitial.
            	startActivityForResult( drawIntent, 0 ); 
                break;
            case R.id.btnAlumBrowse:
            	DrawSettings.editMode = 1;
        		DrawSettings.backgroundMode = 0;
            	
            	prefsEditor.putInt("globalC_Mode", 1);
            	prefsEditor.putInt("globalC_bgmode", 0);
	    		prefsEditor.commit();
            	
            	startActivityForResult( albumIntent, 0 );  
                break;
            case R.id.btnPhotoDoodle:
            	DrawSettings.editMode = 0;
        		DrawSettings.backgroundMode = 1;
        		
        		prefsEditor.putInt("globalC_Mode", 0);
        		prefsEditor.putInt("globalC_bgmode", 1);
	    		prefsEditor.commit();
        		
            	startActivityForResult( drawIntent, 0 ); 
                break;
            case R.id.btnAbout:
            	Dialog dialog;
            	dialog = new AboutDialog(Menu1Activity.this);
				dialog.setTitle(getResources().getString(R.string.str_aboutsoftware));
				dialog.show();
                break;
            case R.id.btnMoreGame:
            	Intent intBrowser = new Intent(Intent.ACTION_VIEW,Uri.parse("market://search?q=pub:Sample Developer"));
        	        	
            	startActivity(intBrowser);
            }

    	}
    };
    
    /**
     * Only builds the dialog; onKeyDown shows it. It is called once, from the first focus gain.
     */
    public void showExitDialog( )
    {
    	exitDialog = new ExitDialog(Menu1Activity.this);
	    exitDialog.setTitle(getResources().getString(R.string.str_confirmexit));
  
    }
    
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    	switch (requestCode) {
	    	case 1 :{
	    		// An empty grantResults array means the request was cancelled; nothing is stored.
	    		if(grantResults.length == 0) break;
	    		if(grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	    			prefsEditor.putBoolean("WRITE_EXTERNAL_STORAGE_GRANTED", true);
	    		} else {
	    			prefsEditor.putBoolean("NeverAskAgain",shouldShowRequestPermissionRationale(permissions[0]));
	    			prefsEditor.putBoolean("WRITE_EXTERNAL_STORAGE_GRANTED", false);
	    		}
	    		prefsEditor.commit();
	    	} break;
    	}
    }
    
    /**
     * Checks isLoaded() here, not the interstitialLoaded field. Setting interstitialShown limits
     * the ad to one display until onCreate clears the flag, and any exception is printed and
     * swallowed.
     */
    public void showInterstitial() {
	  	 // Show the ad if it's ready.
      try{
      if (interstitialAd.isLoaded()) {
    	  	interstitialAd.show();
    	 DrawGlobals.interstitialShown = true;
          } 
      }
      catch(Exception e){
      	e.printStackTrace();
      } 
    }
    

    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	if (!DrawGlobals.interstitialShown) {
    	 showInterstitial();
    	}
    }    


    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    	
		// The SDK is initialised before any ad loads.
		MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
		
		DrawSettings.flagM = false;
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main_menu);
		
		DrawGlobals.interstitialShown = false;
		
		/* Init. Admob */
		adView = (AdView) findViewById(R.id.adView);
        adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        // A banner that fails to load is set to GONE, so it takes no layout space.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int error) {                
            	adView.setVisibility(View.GONE);
            }
        });
		
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/1111111111");

                // Create ad request.
        AdRequest adRequest = new AdRequest.Builder().build();

                // Begin loading your interstitial.
        interstitialAd.loadAd(adRequest);
        
        interstitialAd.setAdListener((new AdListener() {
        	  @Override
        	  public void onAdFailedToLoad(int errorCode) {
        	    interstitialLoaded = false;
        	  }

        	  @Override
        	  public void onAdLoaded() {
        	    interstitialLoaded = true;
        	  }
        	}));
        
        dbHelper = new AlbumDatabaseHelper(this);
        // An IOException becomes an Error and ends the app. An SQLException from opening is
        // rethrown unchanged.
        try {
			dbHelper.prepareDatabase();
		} catch (IOException e) {
			throw new Error("Unable to create database");
		}
        
        try {
			dbHelper.openDatabase();
		}catch(SQLException sqle){
			throw sqle;
		}
        // Static handle read by AlbumActivity and the click listener; onDestroy closes it.
        AlbumDatabaseHelper.sharedDatabase = dbHelper.getWritableDatabase();
        
        DrawSettings.textBuffer = new StringBuffer();
        
        drawIntent = new Intent(this, FingerDrawActivity.class);
        albumIntent = new Intent(this, AlbumActivity.class);
        Intent advIntent = new Intent(this, AdvActivity.class);
        
        button = (Button) findViewById(R.id.btnCanvasDraw);
        button.setOnClickListener(buttonClickListener);
        
        button = (Button) findViewById(R.id.btnPhotoDoodle);
        button.setOnClickListener(buttonClickListener);
        
        button = (Button) findViewById(R.id.btnAlumBrowse);
        button.setOnClickListener(buttonClickListener);

        button = (Button) findViewById(R.id.btnAbout);
        button.setOnClickListener(buttonClickListener);
        
        button = (Button) findViewById(R.id.btnMoreGame);
        button.setOnClickListener(buttonClickListener);
        
        prefs = getSharedPreferences("Config",MODE_PRIVATE);
        prefsEditor = prefs.edit();
        
		firstFocus = true;
        
        // A request is made only when NeverAskAgain is true or absent (the default is true) and
        // either storage permission is missing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        	  if (prefs.getBoolean("NeverAskAgain", true)) {
        		if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        	            != PackageManager.PERMISSION_GRANTED ||
        	            checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
        	            	!= PackageManager.PERMISSION_GRANTED
        				) {
        	    	requestPermissions(
        	            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE
        	            		,Manifest.permission.READ_EXTERNAL_STORAGE},
        	            1);
        	} }
        } 
	}
    
    
   
    
	@Override
	protected void onDestroy() {
		
		if( adView!= null)
			adView.destroy();
		AlbumDatabaseHelper.sharedDatabase.close(); // need DB close
		if( DrawSettings.bitmap!=null) {
			DrawSettings.bitmap.recycle();
			DrawSettings.bitmap = null;
		}
		super.onDestroy();
	}
	
	
	@Override  
	public boolean onKeyDown(int keyCode, KeyEvent event)  
	{  
	    // Back is consumed. The banner is hidden while the exit dialog, which has its own ad, is
	    // showing, and the stay button makes the banner visible again.
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
        	adView.setVisibility(View.INVISIBLE);
        	exitDialog.show();
            return true;
	    }  
	    return super.onKeyDown(keyCode, event);  
	}

	@Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }
	
	@Override
    protected void onRestart() {
        super.onRestart();
    }

	@Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }
	@Override 
	public void onWindowFocusChanged (boolean hasFocus) {
	    super.onWindowFocusChanged(hasFocus);
	
	// firstFocus stops the dialog from being rebuilt on later focus changes; onCreate sets it back
	// to true.
	if (firstFocus) {
	firstFocus = false;
	showExitDialog();
	} 
	}

	/**
	 * Both buttons dismiss the dialog. The rate button first opens this app's store page.
	 */
	class AboutDialog extends Dialog
						implements android.view.View.OnClickListener  {

			Button	button;
			/**
             * Constructor for about verison
			 * @param context
			 */
			public AboutDialog(Context context) {
			super(context);
	        setContentView(R.layout.dialog);
			button = (Button) findViewById(R.id.btnRate);
	        button.setOnClickListener(this);

		    button = (Button) findViewById(R.id.btnClose);
		    button.setOnClickListener(this);
			}

	        @Override
	        public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btnClose:
			
				break;
			case R.id.btnRate:
            	Intent intBrowser = new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id=com.example.rainbow.draw"));
            	        	
            	startActivity(intBrowser);
				break;
			}
	        dismiss();
	        }

	}

	
	/**
	 * The stay button (btnRotate) dismisses the dialog and restores the menu banner. Any other
	 * click, meaning the btnImageShare button, also finishes the menu activity.
	 */
	class ExitDialog extends Dialog implements android.view.View.OnClickListener {
		Button stayButton;
		Button exitButton;
		
		public ExitDialog(Context context) {
			super(context);
			setContentView(R.layout.advdialoglayout);
			AdView adView1 = (AdView) findViewById(R.id.adView1);
			
			AdRequest adRequest = new AdRequest.Builder().build();
		    // Loads a separate banner inside the dialog. Its failure callback does nothing.
		    adView1.loadAd(adRequest);
			
		    adView1.setAdListener(new AdListener() {
	            @Override
	            public void onAdFailedToLoad(int error) {
	            }
	        });
		    
		    stayButton = (Button)findViewById(R.id.btnRotate);
		    exitButton = (Button)findViewById(R.id.btnImageShare);
		    
		    stayButton.setOnClickListener(this);
		    exitButton.setOnClickListener(this);
		}
		
		@Override
        public void onClick(View v) {
            if (v.getId() == R.id.btnRotate) {
            	dismiss();
    	    	adView.setVisibility(View.VISIBLE);
            }
            else {
            	dismiss();
            	finish();
            }
    	}
		
		public void show(){
		    super.show();
		    
		    // Both buttons are set visible 850 ms after each show, posted on a Handler for the
		    // calling thread's looper.
		    new Handler().postDelayed(new Runnable() {
		            @Override
		            public void run() {
		            	stayButton.setVisibility(View.VISIBLE);
		                exitButton.setVisibility(View.VISIBLE);
		            }
		        }, 850);
		}
		
	}
}
