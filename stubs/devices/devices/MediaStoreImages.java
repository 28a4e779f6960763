/*
 * Stand-in for the device's media store (authority "media"), images collection only: the backup of
 * access packets keeps its file there from API 30 on. Like the real one, insert files a new image
 * named by its DISPLAY_NAME under the public Pictures directory and returns
 * content://media/external/images/media/<id>; query lists the _id and _display_name of every image;
 * openFile opens the image's file in the mode asked. Register it with
 * Robolectric.setupContentProvider(MediaStoreImages.class, MediaStore.AUTHORITY).
 */
package devices;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

public class MediaStoreImages extends ContentProvider {

    /** Display names of the images; the id of an image is its position plus one. */
    private final List<String> names = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME});
        for (int i = 0; i < names.size(); i++) {
            cursor.addRow(new Object[]{i + 1, names.get(i)});
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        names.add(values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        return ContentUris.withAppendedId(uri, names.size());
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        File image = new File(pictures, names.get((int) ContentUris.parseId(uri) - 1));
        return ParcelFileDescriptor.open(image, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
