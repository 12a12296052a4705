/*
 * Serves the bundled loader.apk asset at one fixed content URI so that the system installer can
 * read it. openFile copies the asset to a temporary file in the cache, renames it to
 * bundled-loader.apk and returns a read-only descriptor, and it does this on every open. query
 * reports the display name and size the installer asks for through OpenableColumns. Insert, update
 * and delete are refused.
 */
package local.geely.atlasheat.setup;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * @brief Разворачивает встроенный загрузчик в приватный cache для системного установщика.
 */
public final class LoaderAsset extends ContentProvider {
    /**
     * Every method checks against this exact URI, and FirstOpenActivity passes it to the
     * installer.
     */
    static final Uri URI = Uri.parse(
            "content://local.geely.atlasheat.loader/loader.apk");

    @Override
    public boolean onCreate() {
        // Nothing is prepared here; the copy is made when openFile is called.
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return "application/vnd.android.package-archive";
    }

    @Override
    public synchronized ParcelFileDescriptor openFile(Uri uri, String mode)
            throws FileNotFoundException {
        // Only read mode "r" on this URI is served; anything else is reported as not found.
        if (!URI.equals(uri) || !"r".equals(mode)) {
            throw new FileNotFoundException();
        }

        File destination = new File(getContext().getCacheDir(), "bundled-loader.apk");

        try {
            // Copying into a uniquely named temporary file means a partial copy never appears
            // under the destination name.
            File temporary = File.createTempFile("loader-", ".tmp", getContext().getCacheDir());

            try (InputStream source = getContext().getAssets().open("loader.apk");
                 FileOutputStream output = new FileOutputStream(temporary)) {
                byte[] buffer = new byte[16 * 1024];
                int count;

                while ((count = source.read(buffer)) != -1) {
                    output.write(buffer, 0, count);
                }
            } catch (Throwable writeError) {
                // A failed copy deletes the partial file before the error is rethrown.
                temporary.delete();
                throw writeError;
            }

            // If the rename fails, the temporary file is removed and the failure comes out as
            // FileNotFoundException below.
            if (!temporary.renameTo(destination)) {
                temporary.delete();
                throw new IOException("rename");
            }

            return ParcelFileDescriptor.open(destination, ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (IOException failure) {
            // openFile may only declare FileNotFoundException, so other IO errors are wrapped in
            // one.
            throw new FileNotFoundException(failure.toString());
        }
    }

    @Override
    public Cursor query(Uri uri, String[] project, String select, String[] args, String sort) {
        if (!URI.equals(uri)) {
            throw new IllegalArgumentException();
        }

        // A null projection returns the default name and size columns.
        String[] names = project != null ? project : new String[] {
                OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        MatrixCursor result = new MatrixCursor(names);
        MatrixCursor.RowBuilder row = result.newRow();

        for (String name : names) {
            if (OpenableColumns.DISPLAY_NAME.equals(name)) {
                row.add("Geely-Custom-WiFi-Loader.apk");
            } else if (OpenableColumns.SIZE.equals(name)) {
                // openFd fails for compressed assets, in which case the size column is null.
                try (AssetFileDescriptor asset = getContext().getAssets().openFd("loader.apk")) {
                    row.add(asset.getLength());
                } catch (IOException missing) {
                    row.add(null);
                }
            } else {
                // Unknown columns get null so the row width matches the projection.
                row.add(null);
            }
        }

        return result;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String select, String[] args) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String select, String[] args) {
        throw new UnsupportedOperationException();
    }
}
