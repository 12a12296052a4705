/*
 * Manages an app-private archive of mp4 clips: it lists them newest first, copies one into the
 * cache under a timestamped export name, and recovers interrupted .part recordings while expiring
 * old exports. It also toggles a keep- prefix that protects a clip from deletion, and frees room
 * before a new recording. toggleProtection and makeRoom are synchronized on the class, so their
 * renames and deletions don't interleave with each other.
 */
package local.geely.atlasheat;

import android.content.Context;
import android.media.MediaMetadataRetriever;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

final class Clips {
    /**
     * 24 MiB, which is 25,165,824 bytes.
     */
    static final long FILE_LIMIT = 24 * 1024 * 1024;
    static final int MAX_CLIPS = 20;
    /**
     * 72 MiB, which is 75,497,472 bytes, that makeRoom requires to stay free.
     */
    private static final long FREE_TARGET = 72 * 1024 * 1024;
    /**
     * Seven days is 604,800,000 ms; the L suffix makes the product long arithmetic.
     */
    private static final long STALE_PIN_MS = 7L * 24 * 3600 * 1000;

    private Clips() {}

    static File folder(Context context) {
        return new File(context.getFilesDir(), "clips");
    }

    /**
     * listFiles gives null when the folder is missing or unreadable, which is returned as an empty
     * list. Newest first means the last index holds the oldest clip.
     */
    static List<File> saved(Context context) {
        File[] files = folder(context).listFiles(file ->
            file.isFile() && file.getName().endsWith(".mp4"));
        if (files == null) {
            return Collections.emptyList();
        }

        Arrays.sort(files, (left, right) ->
            Long.compare(right.lastModified(), left.lastModified()));
        return Arrays.asList(files);
    }

    /**
     * Returns only the file name, and the copy lives in the cache directory. On an I/O error the
     * partial copy is deleted before the exception is rethrown.
     */
    static String pin(Context context, File source) throws IOException {
        // Время в имени позволяет удалить устаревшие копии,
        // UUID делает имя уникальным.
        File target = new File(context.getCacheDir(), "export-"
            + System.currentTimeMillis() + "-"
            + UUID.randomUUID() + ".mp4");
        try (InputStream input = new FileInputStream(source);
             OutputStream output = new FileOutputStream(target)) {
            byte[] buffer = new byte[64 * 1024];
            for (int size; (size = input.read(buffer)) != -1; ) {
                output.write(buffer, 0, size);
            }
        } catch (IOException error) {
            target.delete();
            throw error;
        }
        return target.getName();
    }

    /**
     * A .part file is renamed to .mp4 when it reports a video track and a positive duration, and
     * deleted otherwise. A missing duration makes parseLong throw, so it counts as unplayable.
     */
    static void recover(Context context) {
        File[] parts = folder(context).listFiles((directory, name) ->
            name.endsWith(".part"));
        if (parts != null) for (File part : parts) {
            boolean playable;
            MediaMetadataRetriever reader = new MediaMetadataRetriever();
            try {
                reader.setDataSource(part.getAbsolutePath());
                playable = "yes".equals(reader.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO))
                    && Long.parseLong(reader.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_DURATION)) > 0;
            } catch (RuntimeException error) {
                playable = false;
            } finally {
                try {
                    // Release errors are ignored so that one bad file does not stop the loop.
                    reader.release();
                } catch (Exception ignored) {}
            }

            if (playable) {
                // The rename result is not checked; a .part that fails to rename stays and is
                // checked again on the next call.
                part.renameTo(new File(part.getParentFile(),
                    part.getName().replace(".part", ".mp4")));
            } else {
                part.delete();
            }
        }

        File[] pins = context.getCacheDir()
            .listFiles(Clips::expiredPin);
        if (pins != null) for (File pin : pins) {
            pin.delete();
        }
    }

    private static boolean expiredPin(File exported) {
        // The split keeps at most three pieces: "export-123-ab-cd.mp4" gives "export", "123" and
        // "ab-cd.mp4", so dashes inside the UUID stay in the last piece.
        String[] name = exported.getName().split("-", 3);
        if (name.length != 3 || !name[0].equals("export")
            || !exported.getName().endsWith(".mp4")) {
            return false;
        }

        long now = System.currentTimeMillis();
        try {
            long created = Long.parseLong(name[1]);
            return created < now - STALE_PIN_MS;
        } catch (NumberFormatException error) {
            // A timestamp that is not a number falls back to the file's modification time.
            return exported.lastModified() < now - STALE_PIN_MS;
        }
    }

    static boolean protectedClip(File clip) {
        return clip.getName().startsWith("keep-");
    }

    /**
     * Adds or removes the keep- prefix, so "a.mp4" becomes "keep-a.mp4" and back again. It returns
     * false and changes nothing if the clip is not a file or the target name already exists.
     */
    static synchronized boolean toggleProtection(File clip) {
        String name = clip.getName();
        String next = protectedClip(clip)
            ? name.substring("keep-".length())
            : "keep-" + name;
        File target = new File(clip.getParentFile(), next);
        return clip.isFile() && !target.exists() && clip.renameTo(target);
    }

    static synchronized void makeRoom(Context context) throws IOException {
        // Удаляет самые старые незащищённые клипы, пока архив
        // переполнен или не хватает свободного места.
        File folder = folder(context);
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("Не удалось открыть архив");
        }

        List<File> archive = saved(context);
        int count = archive.size();
        // The loop walks from the oldest clip while more than one remains and either the count is
        // at least 20 or free space is under 72 MiB. With 20 unprotected clips and enough space,
        // one deletion brings the count to 19 and ends the loop.
        for (int index = archive.size() - 1; index >= 0
            && count > 1
            && (count >= MAX_CLIPS
            || folder.getUsableSpace() < FREE_TARGET); index--) {
            File clip = archive.get(index);
            if (protectedClip(clip)) {
                continue;
            }
            // Any failed delete stops the loop with an error instead of silently skipping the
            // clip.
            if (!clip.delete()) {
                throw new IOException("Не удалось освободить место");
            }
            count--;
        }

        // Still at the limit after the loop means protected clips blocked every deletion.
        if (count >= MAX_CLIPS) {
            throw new IOException("Весь архив защищён. Снимите защиту хотя бы с одного клипа.");
        }
        if (folder.getUsableSpace() < FREE_TARGET) {
            throw new IOException("Недостаточно места для видео");
        }
    }
}
