package your.leellc.rainbow.draw;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipExtractor 
{
	private String zipPath;
	private String targetDir;
//ctor is gonna be used by zip files and the folder i'm putting them in
	public ZipExtractor(String inpath, String outpath)
	{
		this.zipPath = inpath;
		this.targetDir = outpath;
		// Paths are joined by plain concatenation, so targetDir must end with a separator, e.g.
		// "out/" + "a.png".
		this.ensureDirectory("");
	}


	private void ensureDirectory(String folderName)
	{
		File dir = new File(this.targetDir + folderName);
		if(!dir.isDirectory())
		{	
			dir.mkdirs();
		}
	}


	public void unzip()
	{
		ZipInputStream zipInput = null;
		FileOutputStream oFOut = null;
		try
		{
			FileInputStream oInput = new FileInputStream(this.zipPath);
			zipInput = new ZipInputStream(oInput);
			ZipEntry ze = null;
			
			while((ze = zipInput.getNextEntry()) != null)
			{
				Log.v("Decompress","Unzipping " + ze.getName());
				
				if(ze.isDirectory())
				{
					this.ensureDirectory(ze.getName());
				}
				else
				{
					// skip entries that would land outside the target folder
					File outFile = new File(this.targetDir + ze.getName());
					// Compares canonical paths with a trailing separator, so "../x" entries and a
					// sibling like "out2/" are both rejected.
					if(!outFile.getCanonicalPath().startsWith(new File(this.targetDir).getCanonicalPath() + File.separator))
					{
						continue;
					}
					// Archives need not list the folders of their files, so the parent is made here.
					outFile.getParentFile().mkdirs();
					// Copies one byte per read call, which is slow for large entries.
					oFOut = new FileOutputStream(this.targetDir + ze.getName());
					int c;
					while((c = zipInput.read()) != -1)
					{
						oFOut.write(c);
					}
					// Any exception ends the whole extraction and is only logged, so earlier files
					// stay and later ones are lost.
					zipInput.closeEntry();
					oFOut.close();
					oFOut = null;
				}
			}
			zipInput.close();
		}
		catch(Exception e)
		{
			Log.e("Decompress", "unzip", e);
			return;
		}
		finally
		{
			// Closes whatever an exception left open.
			try
			{
				if(oFOut != null) oFOut.close();
				if(zipInput != null) zipInput.close();
			}
			catch(IOException e)
			{
				Log.e("Decompress", "close", e);
			}
		}
	}
}
