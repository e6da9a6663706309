/*
 * Shows a full-screen list of ten other drawing apps, each row with an icon, a name and a
 * description; tapping a row opens that app's store details page. onCreate fills three parallel
 * arrays from resources and then attaches ItemAdapter, which reads them by row position. The click
 * listener maps the same positions to store URIs, so the three arrays and the if-chain must stay
 * in the same order.
 */
package your.leellc.rainbow.draw;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

public class AdvActivity extends Activity {
    int[] appIcons;
	String[] appNames;
	String[] appDescriptions;
	ListView listView;
	ItemAdapter adapter = null;
	 /**
	  * Positions 0 to 8 each have their own package. Every other position falls to the final else,
	  * and with ten rows that is only position 9. A new row needs both an array entry and a branch
	  * before the else, or it opens the last app's page.
	  */
	 private AdapterView.OnItemClickListener itemClickListener =
			 new AdapterView.OnItemClickListener() {
	        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
	        	// download app
	        	Intent intBrowser;
	        	if( position == 0 )
	        		intBrowser = new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id=com.example.rainbow.draw"));
	        	else if( position == 1 )
	        		intBrowser = new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id=com.example.album.draw"));
	        	else if( position == 2 )
	        		intBrowser = new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id=com.example.FingerDraw"));
	        	else if( position == 3 )
	        		intBrowser = new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id=org.example.fortunename"));
	        	else if( position == 4 )
	        		intBrowser = new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id=net.example.draw.paintpad"));
	        	else if( position == 5 )
	        		intBrowser = new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id=net.example.kid.rainbow"));
	        	else if( position == 6 )
	        		intBrowser = new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id=net.example.line.sticker"));
	        	else if( position == 7 )
	        		intBrowser = new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id=net.example.stamp.draw"));
	        	else if( position == 8 )
	        		intBrowser = new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id=net.example.kid.doodle"));
	        	else
	        		intBrowser = new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id=net.example.mydrawuguesseng"));
	        	
	            // Starts the view intent from this activity, so the store page opens on top of the
	            // list.
	            startActivity(intBrowser);
	        }
        };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        // Title removal must be requested before setContentView, because Android rejects feature
        // requests once content is set. The fullscreen flag hides the status bar.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
        		WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		setContentView(R.layout.album_menu);
		
		// The adapter is built before the arrays exist. This works because it reads the outer
		// fields only when the list asks for rows, and setAdapter waits until the end so getCount
		// never sees a null array.
		adapter = new ItemAdapter(this);
		listView = (ListView) findViewById(R.id.listView1);
		listView.setOnItemClickListener(itemClickListener);

		// Ten entries each, matched by index to appNames, appDescriptions and the click listener's
		// positions.
		appIcons = new int[] { R.drawable.launchestamp,
				R.drawable.launcheralbum,R.drawable.launcherguess,
				R.drawable.launchename,R.drawable.launcherpaintpro, R.drawable.launcherkidrainbow, R.drawable.linesticker, R.drawable.launcherstamp2, R.drawable.launcherkidneon, R.drawable.launcherguessword};
		appNames = new String[] { getResources().getString(R.string.str_appa),
				getResources().getString(R.string.str_appb), getResources().getString(R.string.str_appc), getResources().getString(R.string.str_appd), getResources().getString(R.string.str_appe),
				getResources().getString(R.string.str_appf),  getResources().getString(R.string.str_appg),  getResources().getString(R.string.str_apph), getResources().getString(R.string.str_appi), getResources().getString(R.string.str_appj) };
		appDescriptions = new String[] { getResources().getString(R.string.str_appdescripta),
				getResources().getString(R.string.str_appdescriptb), getResources().getString(R.string.str_appdescriptc), getResources().getString(R.string.str_appdescriptd), getResources().getString(R.string.str_appdescripte),
				getResources().getString(R.string.str_appdescriptf),  getResources().getString(R.string.str_appdescriptg),  getResources().getString(R.string.str_appdescripth), getResources().getString(R.string.str_appdescripti), getResources().getString(R.string.str_appdescriptj) };
		
		listView.setAdapter(adapter);
			}
	
	public class ItemAdapter extends BaseAdapter {
		private LayoutInflater myInflater;

		public ItemAdapter(Context context) {
			myInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			// The row count comes from appNames alone. appIcons and appDescriptions therefore need
			// at least as many entries, or getView throws ArrayIndexOutOfBoundsException.
			return appNames.length;
		}

		public Object getItem(int position) {
			return appNames[position];
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			
			// A new row is inflated on each call instead of reusing convertView.
			View v = myInflater.inflate(R.layout.mylayout, null);

			ImageView imgLogo = (ImageView) v.findViewById(R.id.imgLogo);
			TextView txtName = (TextView) v.findViewById(R.id.txtName);
			TextView txtengName = (TextView) v.findViewById(R.id.txtengName);
			ImageView imgCoin = (ImageView) v.findViewById(R.id.imgCoine);
			
			imgLogo.setImageResource( appIcons[position] ); 
			txtName.setText(appNames[position]);
			txtengName.setText(appDescriptions[position]);
			// Every row shows the same download badge.
			imgCoin.setImageResource( R.drawable.download );

			return v;
		}
	}
}
