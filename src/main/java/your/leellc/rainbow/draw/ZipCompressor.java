/*
 * Packs every file named in filePaths into one zip archive at zipPath. compressFiles opens the
 * archive and copies each input into its own entry in 2048-byte chunks. It closes the archive
 * after the last file, so the archive is complete only once the call returns normally.
 */
package your.leellc.rainbow.draw;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipCompressor {
    private String[] filePaths;
    private String zipPath;

    public ZipCompressor(String[] filePaths, String zipPath) {
        this.filePaths = filePaths;
        this.zipPath = zipPath;
    }

    public void compressFiles() throws IOException {
        try {
            // Streams are closed only on success; an exception leaves the current input and the
            // archive open, and is passed on to the caller.
            FileOutputStream dest = new FileOutputStream(zipPath);
            ZipOutputStream zipOut = new ZipOutputStream(new BufferedOutputStream(dest));
            int BUFFER = 2048;
            byte data[] = new byte[BUFFER];

            for (int i = 0; i < filePaths.length; i++) {
                Log.v("Compress", "Adding: " + filePaths[i]);
                FileInputStream fi = new FileInputStream(filePaths[i]);
                BufferedInputStream origin = new BufferedInputStream(fi, BUFFER);

                // Entries are named by the text after the last '/', so directories are dropped,
                // and two inputs with the same file name give a duplicate entry that
                // ZipOutputStream rejects with a ZipException.
                ZipEntry entry = new ZipEntry(filePaths[i].substring(filePaths[i].lastIndexOf("/") + 1));
                // putNextEntry closes the previous entry first, so the loop never closes entries
                // itself.
                zipOut.putNextEntry(entry);
                int count;

                while ((count = origin.read(data, 0, BUFFER)) != -1) {
                    zipOut.write(data, 0, count);
                }
                origin.close();
            }

            zipOut.close();
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }
}
