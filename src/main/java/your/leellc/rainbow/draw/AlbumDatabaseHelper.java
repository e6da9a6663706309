package your.leellc.rainbow.draw;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AlbumDatabaseHelper extends SQLiteOpenHelper {
//db stuff
	private static String databasePath = "";
	private static String databaseName = "Album";
	private SQLiteDatabase db;
	private final Context context;
	static SQLiteDatabase sharedDatabase;
	
//constructor takes the context to allow the database to be opened
	public AlbumDatabaseHelper(Context context) {
		// Version is fixed at 1 and onUpgrade is empty, so a changed asset database is never
		// recopied over an existing file.
		super(context, databaseName, null, 1);
		this.context = context;
		// Stored in a static field, so the last constructed helper sets the path every instance
		// uses.
		databasePath = context.getDatabasePath(databaseName).getPath();
	}
	
//check to see if the database exists
	private boolean isDatabaseExists() {
		SQLiteDatabase checkDB = null;
		try {
			checkDB = SQLiteDatabase.openDatabase(databasePath, null,
					SQLiteDatabase.OPEN_READWRITE);
		} catch (SQLiteException e) {
		}
		if (checkDB != null)
			checkDB.close();
		// Any SQLiteException while opening counts as "missing", so a corrupt file also gets
		// overwritten by the asset copy.
		return checkDB != null;
	}

//copy databse from assets folder
	private void copyDatabaseFromAssets() throws IOException {
		InputStream assetsDB = context.getAssets().open(databaseName);
		OutputStream dbOut = new FileOutputStream(databasePath);
		try {
			byte[] buffer = new byte[1024];
			int length;
			while ((length = assetsDB.read(buffer)) > 0)
				dbOut.write(buffer, 0, length);
			dbOut.flush();
		} finally {
			dbOut.close();
			assetsDB.close();
		}
	}


	/**
	 * Opening and closing through the helper first makes Android create the databases folder, so
	 * the FileOutputStream in the copy has somewhere to write.
	 */
	public void prepareDatabase() throws IOException {
		if (!isDatabaseExists()) {
			this.getReadableDatabase();
			this.close();
			try {
				copyDatabaseFromAssets();
			} catch (IOException ex) {
				// A partial copy is removed, so the next start copies again.
				new File(databasePath).delete();
				// Surfaces as an Error, not an Exception, so ordinary catch (Exception) blocks
				// will not stop it.
				throw new Error("Error copying database");
			}
		}
	}
	
	/**
	 * Call prepareDatabase first; otherwise a missing file makes this throw SQLiteException.
	 */
	public void openDatabase() {
		db = SQLiteDatabase.openDatabase(databasePath, null,
				SQLiteDatabase.OPEN_READWRITE);
	}

	
	
	
	
	@Override
	public synchronized void close() {
		// Closes the handle from openDatabase as well as any the helper itself opened.
		if (db != null)
			db.close();
		super.close();
	}

//  for this task we dont need any of these methods


	@Override
	public void onCreate(SQLiteDatabase database) {
		
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		
	}



	
	
}
