/*
 * Tests SetRingtoneService by sending it the intent that Podcast39813.setAsRingtone sends and
 * reading the local broadcast it replies with. setAsRingtone registers a receiver for both reply
 * actions, runs the service's handler on the test thread and flushes the main looper so the reply
 * is recorded. A successful track must end up as the system default, stored in MediaStore with the
 * ringtone flag and byte-identical to the asset. An unreadable file must give an ERROR reply and
 * leave the default unset.
 */
package com.mivorio.dev413647.app1067694;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * Every action and extra key starts with this prefix, so the strings must match what the
     * service reads and sends.
     */
    private static final String PREFIX = "com.mivorio.dev413647.app1067694.SetRingtoneService.";

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * JUnit makes a new instance for each test, so the list starts empty and get(0) is this test's
     * first reply.
     */
    private final List<String> replies = new ArrayList<>();

    /**
     * Sends the intent Podcast39813.setAsRingtone sends and returns the service's reply.
     */
    private String setAsRingtone(AudioItem item, int type) {
        final IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        // Registered before the service runs, so a reply sent during handleIntent is not missed.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                replies.add(intent.getAction());
            }
        }, filter);
        final Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", item);
        intent.putExtra(PREFIX + "AUDIO_FOLDER", "Podcast39813");
        intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
        // handleIntent runs the service's work synchronously on the test thread.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        // Local broadcasts are delivered through the main looper, so idling it runs the receiver
        // before replies is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Throws IndexOutOfBoundsException if the service sent neither action.
        return replies.get(0);
    }

    /**
     * Copies one byte at a time until -1 and closes the stream even when a read fails.
     */
    private static byte[] read(InputStream in) throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            for (int b = in.read(); b != -1; b = in.read()) {
                bytes.write(b);
            }
        }
        finally {
            in.close();
        }
        return bytes.toByteArray();
    }

    @Test
    public void aTrackSetAsRingtoneIsTheDefaultAfterwards() throws Exception {
        // An ASSET track names a file inside the AUDIO_FOLDER, here the asset
        // Podcast39813/welcome.wav.
        final AudioItem welcome = new AudioItem(AudioItem.TrackType.ASSET, "welcome.wav", "Welcome to Morning Notes", "");
        assertEquals(PREFIX + "RINGTONE_SET", setAsRingtone(welcome, RingtoneManager.TYPE_RINGTONE));

        final Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);
        // The default URI points at a MediaStore row flagged as a ringtone and stored under the
        // Ringtones directory.
        try (Cursor entry = context.getContentResolver().query(ringtone, null, null, null, null)) {
            entry.moveToFirst();
            assertEquals(1, entry.getInt(entry.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.IS_RINGTONE)));
            assertTrue(entry.getString(entry.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH)).startsWith(Environment.DIRECTORY_RINGTONES));
        }
        // The stored ringtone must match the asset byte for byte.
        assertArrayEquals(read(context.getAssets().open("Podcast39813/welcome.wav")), read(context.getContentResolver().openInputStream(ringtone)));
    }

    @Test
    public void aTrackThatCannotBeReadIsAnErrorAndChangesNoDefault() {
        // The file is never created in the cache directory, so reading it fails.
        assertEquals(PREFIX + "ERROR", setAsRingtone(new AudioItem(AudioItem.TrackType.LOCAL_FILE, new File(context.getCacheDir(), "missing.wav").getPath(), "Missing", ""), RingtoneManager.TYPE_ALARM));
        // The failed request leaves the alarm default unset, so it reads back as null.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
    }
}
