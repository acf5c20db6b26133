/*
 * Stand-in for Android's MediaStore provider (authority "media"), which Robolectric does not have.
 * It lists the real files of one folder as video, audio and image media, in an in-memory SQLite
 * database that the app's queries run against as they come. Naming rule: an image file NAME.thumb.png
 * (or .jpg) beside a media file NAME.EXT is that file's thumbnail, or its album art for audio, and
 * is no media of its own. Each audio file is its own album, named after the folder.
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

public class MediaStoreProvider extends ContentProvider {

    /**
     * The folder whose files are listed. Set it before the provider is created.
     */
    public static File folder;

    private static final Map<String, String> MIME_TYPES = new HashMap<>();

    static {
        String[] types = {"mp4", "video/mp4", "mkv", "video/x-matroska", "webm", "video/webm", "3gp", "video/3gpp",
                "avi", "video/x-msvideo", "mp3", "audio/mpeg", "wav", "audio/x-wav", "ogg", "audio/ogg",
                "m4a", "audio/mp4", "flac", "audio/flac", "jpg", "image/jpeg", "jpeg", "image/jpeg",
                "png", "image/png", "gif", "image/gif", "bmp", "image/bmp", "webp", "image/webp"};
        for (int i = 0; i < types.length; i += 2) MIME_TYPES.put(types[i], types[i + 1]);
    }

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        for (String kind : new String[]{"video", "audio", "images"}) {
            db.execSQL("CREATE TABLE " + kind + "_media (_id INTEGER PRIMARY KEY, title TEXT, _data TEXT,"
                    + " mime_type TEXT, _size INTEGER, duration INTEGER, artist TEXT, album TEXT,"
                    + " album_id INTEGER, resolution TEXT)");
        }
        db.execSQL("CREATE TABLE video_thumbnails (_id INTEGER PRIMARY KEY, _data TEXT, video_id INTEGER)");
        db.execSQL("CREATE TABLE images_thumbnails (_id INTEGER PRIMARY KEY, _data TEXT, image_id INTEGER)");
        db.execSQL("CREATE TABLE audio_albums (_id INTEGER PRIMARY KEY, album TEXT, album_art TEXT)");

        File[] files = folder == null ? null : folder.listFiles();
        if (files == null) return true;
        Arrays.sort(files);
        long id = 0;
        for (File file : files) {
            String name = file.getName();
            int dot = name.lastIndexOf('.');
            String mimeType = dot < 0 ? null : MIME_TYPES.get(name.substring(dot + 1).toLowerCase());
            if (!file.isFile() || mimeType == null || name.contains(".thumb.")) continue;
            String title = name.substring(0, dot);
            String kind = mimeType.startsWith("image") ? "images" : mimeType.substring(0, mimeType.indexOf('/'));
            String thumbnail = thumbnailOf(title);
            id++;
            ContentValues values = new ContentValues();
            values.put("_id", id);
            values.put("title", title);
            values.put("_data", file.getAbsolutePath());
            values.put("mime_type", mimeType);
            values.put("_size", file.length());
            values.put("duration", durationOf(file));
            // Every row gets the artist "<unknown>" whatever the file's tags say, where Android's
            // MediaStore fills the artist from the file's own metadata.
            values.put("artist", "<unknown>");
            values.put("album", folder.getName());
            values.put("album_id", id);
            db.insert(kind + "_media", null, values);
            if (thumbnail == null) continue;
            ContentValues thumbValues = new ContentValues();
            thumbValues.put("_id", id);
            if (kind.equals("audio")) {
                thumbValues.put("album", folder.getName());
                thumbValues.put("album_art", thumbnail);
                db.insert("audio_albums", null, thumbValues);
            } else {
                thumbValues.put("_data", thumbnail);
                thumbValues.put(kind.equals("video") ? "video_id" : "image_id", id);
                db.insert(kind + "_thumbnails", null, thumbValues);
            }
        }
        return true;
    }

    private static String thumbnailOf(String title) {
        for (String extension : new String[]{".thumb.png", ".thumb.jpg"}) {
            File thumbnail = new File(folder, title + extension);
            if (thumbnail.isFile()) return thumbnail.getAbsolutePath();
        }
        return null;
    }

    /**
     * The length in milliseconds where the JDK can read it (WAV, AIFF, AU), else 0.
     */
    private static long durationOf(File file) {
        try {
            AudioFileFormat format = AudioSystem.getAudioFileFormat(file);
            return (long) (format.getFrameLength() * 1000L / format.getFormat().getFrameRate());
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * content://media/external/KIND/media, KIND/thumbnails and audio/albums/ID.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> segments = uri.getPathSegments();
        String table = segments.get(1) + "_" + segments.get(2);
        if (segments.size() > 3) {
            return db.query(table, projection, "_id=?", new String[]{segments.get(3)}, null, null, sortOrder);
        }
        return db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public void shutdown() {
        db.close();
    }

    @Override
    public String getType(Uri uri) {
        // Gives null for every URI, unlike Android's MediaStore, which answers with the MIME type
        // of the item or the kind of directory asked for.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Inserts always throw here, where Android's MediaStore lets apps add media rows.
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Deletes always throw here, where Android's MediaStore removes the matching media rows.
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Updates always throw here, where Android's MediaStore changes the matching media rows.
        throw new UnsupportedOperationException("read-only");
    }
}
