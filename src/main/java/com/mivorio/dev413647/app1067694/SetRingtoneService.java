package com.mivorio.dev413647.app1067694;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.TypedValue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * Sets a track as the default ringtone, notification sound or alarm. The track is copied into the
 * shared Ringtones, Notifications or Alarms folder with a MediaStore entry flagged for its type,
 * and that entry is made the default through RingtoneManager. Answers with the local
 * broadcast RINGTONE_SET, or ERROR when any step fails.
 * <p>
 * Extras: AUDIO_ITEM (an AudioItem that is not a live stream), AUDIO_FOLDER (the playlist's folder,
 * which an asset's uri is relative to) and RINGTONE_TYPE (RingtoneManager.TYPE_RINGTONE,
 * TYPE_NOTIFICATION or TYPE_ALARM).
 */
public class SetRingtoneService extends IntentService
{
    private static final String PREFIX = "com.mivorio.dev413647.app1067694.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        final int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        final String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        String action = PREFIX + "ERROR";
        try {
            // Opened first, so a track that cannot be read leaves no entry behind.
            final InputStream in = open(item, intent.getStringExtra(PREFIX + "AUDIO_FOLDER"));
            try {
                String name = Uri.parse(item.uri).getLastPathSegment();
                if (item.isResource()) {
                    // The uri of a raw resource has no extension, which the MediaStore needs for
                    // the type: it is taken from the resource's file.
                    final TypedValue file = new TypedValue();
                    getResources().getValue(getResources().getIdentifier(name, "raw", getPackageName()), file, true);
                    name = new File(file.string.toString()).getName();
                }
                final ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.TITLE, item.title);
                values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
                values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
                values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
                values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
                final Uri entry;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // Scoped storage: the MediaStore makes the file in the shared folder, and the
                    // copy is written through the entry.
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                    entry = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                    try {
                        copy(in, getContentResolver().openOutputStream(entry));
                    }
                    catch (IOException | RuntimeException ex) {
                        if (entry != null) {
                            getContentResolver().delete(entry, null, null);
                        }
                        throw ex;
                    }
                }
                else {
                    final File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
                    file.getParentFile().mkdirs();
                    copy(in, new FileOutputStream(file));
                    values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                    entry = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
                }
                if (entry != null) {
                    RingtoneManager.setActualDefaultRingtoneUri(this, type, entry);
                    action = PREFIX + "RINGTONE_SET";
                }
            }
            finally {
                in.close();
            }
        }
        catch (IOException | RuntimeException ex) {
            // RuntimeException covers a refused MediaStore entry and a refused settings write
            // (SecurityException).
            ex.printStackTrace();
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
    }

    private static void copy(final InputStream in, final OutputStream out) throws IOException {
        try {
            final byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }
        finally {
            out.close();
        }
    }

    /**
     * An asset is read from the playlist's folder, a remote file from its host, a local file from
     * its path, and a resource through its android.resource:// uri.
     */
    private InputStream open(final AudioItem item, final String folder) throws IOException {
        if (item.isAsset()) {
            return getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
        }
        if (item.isRemote()) {
            final HttpURLConnection connection = HttpFetcher.openConnection(item.uri, "audio/*", null, 30000, 60000);
            if (connection == null) {
                throw new FileNotFoundException(item.uri);
            }
            return connection.getInputStream();
        }
        if (item.isLocalFile()) {
            return new FileInputStream(item.uri);
        }
        return getContentResolver().openInputStream(Uri.parse(item.uri));
    }
}
