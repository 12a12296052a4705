/*
 * Read-only content provider that exposes exactly one URI, backed by incoming.apk in the app's
 * files directory. LoaderActivity passes that URI to the system installer with a temporary read
 * grant. openFile and query answer only for that URI, and every write operation throws.
 */
package local.geely.loader;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public final class UpdateFile extends ContentProvider {
	static final Uri URI = Uri.parse("content://local.geely.loader.update/Geely-Custom.apk");


@Override public boolean onCreate() { return true; }
@Override public String getType(Uri uri) { return "application/vnd.android.package-archive"; }

@Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
	// Any other URI, or any mode except plain "r", is refused with FileNotFoundException.
	if (!URI.equals(uri) || !"r".equals(mode)) throw new FileNotFoundException();
	return ParcelFileDescriptor.open(new File(getContext().getFilesDir(), "incoming.apk"),
		ParcelFileDescriptor.MODE_READ_ONLY);
}

@Override public Cursor query(Uri uri, String[] wanted, String where, String[] args, String order) {
	if (!URI.equals(uri)) throw new IllegalArgumentException();
	// A null projection yields the display name and size columns. Requested columns that are not
	// recognised get null values.
	String[] columns = wanted == null ? new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE} : wanted;
	MatrixCursor result = new MatrixCursor(columns);
	MatrixCursor.RowBuilder row = result.newRow();
	for (String column : columns) {
		if (OpenableColumns.DISPLAY_NAME.equals(column)) row.add("Geely-Custom.apk");
		else if (OpenableColumns.SIZE.equals(column))
			row.add(new File(getContext().getFilesDir(), "incoming.apk").length());
		else row.add(null);
	}
	return result;
}

@Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
@Override public int update(Uri uri, ContentValues values, String where, String[] args) { throw new UnsupportedOperationException(); }
@Override public int delete(Uri uri, String where, String[] args) { throw new UnsupportedOperationException(); }
}
