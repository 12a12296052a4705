/*
 * Serves a one-shot plain-text report at a single content URI. prepare() arms it with text and a
 * deadline 120 seconds ahead on elapsedRealtime. openFile checks the caller, the URI and the mode,
 * then take() consumes the pending text, so a second read fails until prepare() runs again. Every
 * other provider operation throws UnsupportedOperationException.
 */
package local.geely.atlasheat;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public final class ReportProvider extends ContentProvider {

    private static final Uri REPORT = Uri.parse(
            "content://local.geely.atlasheat.report/current");
    /**
     * These static fields are shared with ReportActivity in the same process; both synchronized
     * methods guard them together.
     */
    private static String pending;
    private static long expires;

    static synchronized void prepare(String value) {
        pending = value;
        // elapsedRealtime is unaffected by wall-clock changes. prepare(null) also sets a deadline,
        // but take() rejects null anyway.
        expires = SystemClock.elapsedRealtime() + 120_000;
    }

    /**
     * Clears pending before checking, so even an expired attempt consumes it. For example, prepare
     * at 1000 ms sets expires to 121000, and a read at exactly 121000 fails because the test is
     * >=.
     */
    private static synchronized String take() throws FileNotFoundException {
        String value = pending;
        pending = null;
        if (value == null || SystemClock.elapsedRealtime() >= expires) {
            throw new FileNotFoundException("Report unavailable");
        }
        return value;
    }

    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return "text/plain"; }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode)
            throws FileNotFoundException {
        int caller = Binder.getCallingUid();
        // Only the shell (2000) or root (0) may read the report
        if ((caller != 2000 && caller != 0)
                || !REPORT.equals(uri) || !"r".equals(mode)) {
            throw new FileNotFoundException();
        }
        // take() runs before the pipe exists, so a missing or expired report fails the open with
        // FileNotFoundException instead of giving an empty stream. The writer frames the text
        // between "GC1" and "END-GC1" lines, and it ignores write errors such as the reader
        // closing early.
        return openPipeHelper(uri, "text/plain", null, take(), (out, unused, type, opts, value) -> {
            try (OutputStream stream = new ParcelFileDescriptor.AutoCloseOutputStream(out)) {
                stream.write(("GC1\n" + value + "\nEND-GC1")
                        .getBytes(StandardCharsets.UTF_8));
            } catch (IOException ignored) {
            }
        });
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        throw new UnsupportedOperationException();
    }

    @Override public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
