/*
 * Creates a plain-text entry in the shared Documents collection through the MediaStore, writes a
 * fixed line of text into it and reports the outcome with a short toast.
 */
package it.garnotix.self_db.backup_on_file;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

public class MediaStoreFile {

    private static final String LOG_TAG = "MediaStoreFile";

    /**
     * Crea il file nella directory del mediaStore
     * @param context Contesto dell'activity da cui si chiama il metodo
     */
    public void createAndWriteFile(Context context) {

        File newDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).toString());
        // Any exception from creating the public Documents directory is only logged, so the
        // MediaStore insert below still runs.
        try {
            newDir.mkdirs();
        }catch (Exception e){
            Log.e(LOG_TAG, "Errore: newDir.mkdirs fallito - " + e.getMessage());
        }

        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, "menuCategory");
            contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "text/plain");
            // RELATIVE_PATH places the new entry under Documents in the shared external volume.
            contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOCUMENTS);

            ContentResolver resolver = context.getContentResolver();
            Uri uri = resolver.insert(MediaStore.Files.getContentUri("external"), contentValues);
            // A null Uri is turned into an IOException, so it reaches the failure toast instead of
            // being passed to openOutputStream.
            if (uri == null) {
                throw new IOException("MediaStore insert returned null");
            }

            OutputStream outputStream = resolver.openOutputStream(uri);
            // getBytes() with no argument encodes with the platform default charset.
            outputStream.write("This is menu category data.".getBytes());
            outputStream.close();

            Toast.makeText(context, "File created successfully", Toast.LENGTH_SHORT).show();

        } catch (IOException e) {
            Toast.makeText(context, "Fail to create file", Toast.LENGTH_SHORT).show();
        }
    }


}
