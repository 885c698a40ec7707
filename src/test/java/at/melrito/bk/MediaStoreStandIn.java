/*
 * Registered in tests under MediaStore's authority. It keeps each inserted media entry as a
 * temporary file in the public files map, so a test can read what the app wrote. insert hands out
 * the entry URIs, and openFile opens the matching file for reading and writing. update and delete
 * only report whether the entry exists, while query and getType answer null.
 */
package at.melrito.bk;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the phone's MediaStore provider, which Robolectric lacks: each inserted entry is a
 * file, opened for writing without truncation as MediaStore does for "w".
 */
public class MediaStoreStandIn extends ContentProvider {

    public final Map<Uri, File> files = new HashMap<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        try {
            // Ids count from one: an empty map gives id 1, and two entries give id 3.
            Uri entry = ContentUris.withAppendedId(uri, files.size() + 1);
            files.put(entry, File.createTempFile("media", ".bin"));
            return entry;
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
        // MODE_READ_WRITE without truncation is used whatever mode string is passed, so existing
        // bytes stay until overwritten.
        return ParcelFileDescriptor.open(files.get(uri), ParcelFileDescriptor.MODE_READ_WRITE);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Values are ignored; the count only says whether the entry is known.
        return files.containsKey(uri) ? 1 : 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return files.remove(uri) != null ? 1 : 0;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
