/*
 * Exercises SetRingtoneService and the Audio93389 screen's ringtone menu under Robolectric, with a
 * fake provider for the "media" authority, mounted external storage and the write-storage
 * permission granted. `runService` starts the service with a track, a folder and a ringtone type,
 * and returns the first RINGTONE_SET or ERROR broadcast. The screen tests open the activity, pick
 * context-menu entries by group and row through `select`, then check the provider's rows, the
 * system default sound, toasts, dialogs and permission or settings requests.
 */
package com.garvevik.caralarm;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.media.RingtoneManager.*;
import static android.os.Environment.*;
import static android.provider.MediaStore.Audio.AudioColumns.*;
import static com.garvevik.caralarm.SetRingtoneService.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.*;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.garvevik.caralarm.AudioItem.Type;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.*;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest
{
    AndroidHost host;
    /**
     * Shared with the provider registration, so its rows show what was inserted.
     */
    final Media media = new Media();
    final String[] storage = { WRITE_EXTERNAL_STORAGE };
    final AudioItem horn = new AudioItem("horn.wav", "Car Horn", "", Type.ASSET);

    @Before
    public void setUp()
    {
        host = new AndroidHost();
        // Media store inserts made by the code under test land in `media.rows`.
        ShadowContentResolver.registerProviderInternal("media", media);
        ShadowEnvironment.setExternalStorageState(MEDIA_MOUNTED);
        // Granted by default; the permission test denies it again.
        shadowOf(host.app).grantPermissions(storage);
    }

    @Test
    public void serviceCopiesRegistersAndSetsTheDefault()
    {
        // An alarm type copies the file into the public Alarms directory.
        Intent result = runService(horn, TYPE_ALARM);
        assertEquals(BROADCAST_ACTION_RINGTONE_SET, result.getAction());
        assertEquals(TYPE_ALARM, result.getIntExtra(EXTRA_TYPE, -1));
        assertEquals("Car Horn", result.getStringExtra(EXTRA_TITLE));
        File copy = new File(getExternalStoragePublicDirectory(DIRECTORY_ALARMS), "horn.wav");
        assertEquals(4044, copy.length());
        ContentValues row = media.rows.get(0);
        assertEquals(copy.getPath(), row.getAsString(DATA));
        assertEquals("audio/x-wav", row.getAsString(MIME_TYPE));
        // Only the alarm flag is set for TYPE_ALARM.
        assertTrue(row.getAsBoolean(IS_ALARM));
        assertFalse(row.getAsBoolean(IS_RINGTONE) || row.getAsBoolean(IS_NOTIFICATION));
        // The default is the copy's content URI with id 1, the id Media.insert returns for the
        // first row.
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.getContentUriForPath(copy.getPath()), 1), getActualDefaultRingtoneUri(host.app, TYPE_ALARM));
    }

    @Test
    public void remoteTrackComesFromTheCacheElseOverHttp() throws Exception
    {
        // Port 0 picks a free port; the handler answers every path with the three bytes "net".
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x ->
        {
            x.sendResponseHeaders(200, 3);
            x.getResponseBody().write("net".getBytes());
            x.close();
        });
        server.start();
        try
        {
            AudioItem track = new AudioItem("http://127.0.0.1:" + server.getAddress().getPort() + "/beep.mp3", "Beep", "", Type.REMOTE);
            File copy = new File(getExternalStoragePublicDirectory(DIRECTORY_NOTIFICATIONS), "beep.mp3");
            // With no cache registered, the track is downloaded over HTTP.
            runService(track, TYPE_NOTIFICATION);
            assertEquals("net", new String(Files.readAllBytes(copy.toPath())));
            assertEquals("audio/mpeg", media.rows.get(0).getAsString(MIME_TYPE));
            // Marks the URL as cached and puts different bytes at its cache path, so the copy's
            // content shows which source was used.
            AudioCacheMap cache = new AudioCacheMap(4, null);
            cache.setFlag(track.url, true);
            File cached = new File(cache.getFilePath(track.url));
            cached.getParentFile().mkdirs();
            Files.write(cached.toPath(), "cache".getBytes());
            AudioCacheService.registerCacheMap("audio_cache.dat", cache);
            runService(track, TYPE_NOTIFICATION);
            // The cached bytes win over the network.
            assertEquals("cache", new String(Files.readAllBytes(copy.toPath())));
        }
        finally
        {
            // Unregistered even on failure so later tests do not find this cache.
            AudioCacheService.registerCacheMap("audio_cache.dat", null);
            server.stop(0);
        }
    }

    @Test
    public void serviceFailuresBroadcastError()
    {
        // A missing asset ends in ERROR with a message naming the file.
        Intent result = runService(new AudioItem("missing.wav", "Missing", "", Type.ASSET), TYPE_RINGTONE);
        assertEquals(BROADCAST_ACTION_ERROR, result.getAction());
        assertTrue(result.getStringExtra(EXTRA_ERROR_MESSAGE).contains("missing.wav"));
        // The provider now returns null from insert, which the service reports as ERROR.
        media.refuse = true;
        result = runService(horn, TYPE_RINGTONE);
        assertEquals(BROADCAST_ACTION_ERROR, result.getAction());
    }

    @Test
    public void chosenSoundBecomesTheDefault()
    {
        Audio93389 screen = open();
        // Group ids pick the sound type: 1 ringtone, 2 notification, 3 alarm, as the later tests
        // show; the position picks the row.
        assertEquals(1, firstOffer(screen));
        select(screen, 1, 0);
        host.runUntil(() -> null != getActualDefaultRingtoneUri(host.app, TYPE_RINGTONE));
        // Row 0 is siren.wav, copied under Ringtones.
        assertTrue(media.rows.get(0).getAsString(DATA).endsWith("/Ringtones/siren.wav"));
    }

    @Test
    public void refusalsShowToastsAndSetNothing()
    {
        // Without a phone, the ringtone entry is left out and the first offer is group 2.
        shadowOf(host.app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        Audio93389 screen = open();
        assertEquals(2, firstOffer(screen));
        assertToast(screen, 1, 0, "This device has no phone, so it can't set a ringtone.");
        // Row 5 is a live stream.
        assertToast(screen, 2, 5, "A live stream can't be set as notification sound.");
        // Position 99 has no row.
        assertToast(screen, 3, 99, "Could not get the selected item.");
        ShadowEnvironment.setExternalStorageState(MEDIA_UNMOUNTED);
        assertToast(screen, 3, 0, "No external storage: unable to set alarm sound.");
        host.settle();
        // No refusal inserted anything.
        assertTrue(media.rows.isEmpty());
    }

    @Test
    public void withoutWriteSettingsTheSystemScreenComesFirst()
    {
        // Write-settings is denied through app ops.
        allowWriteSettings(false);
        Audio93389 screen = open();
        ShadowActivity.IntentForResult settings = confirmWriteSettings(screen);
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:com.garvevik.caralarm", settings.intent.getDataString());
        // Returning from settings still denied sets nothing.
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        host.settle();
        assertTrue(media.rows.isEmpty());
        settings = confirmWriteSettings(screen);
        // Granting while the settings screen is open makes the screen go on despite
        // RESULT_CANCELED, so it checks the permission itself.
        allowWriteSettings(true);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        host.runUntil(() -> null != getActualDefaultRingtoneUri(host.app, TYPE_NOTIFICATION));
    }

    @Test
    public void storagePermissionIsAskedWithRationaleWhenDue()
    {
        // Denied, so choosing a sound must ask for storage first.
        shadowOf(host.app).denyPermissions(storage);
        Audio93389 screen = open();
        select(screen, 3, 2);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        // The request code equals the chosen group, here 3 for alarm.
        assertEquals(3, request.requestCode);
        assertArrayEquals(storage, request.requestedPermissions);
        answer(screen, 3, PackageManager.PERMISSION_DENIED);
        // With a rationale due, the screen shows a dialog before asking.
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        select(screen, 1, 2);
        clickLatestDialog(AlertDialog.BUTTON_NEGATIVE);
        // Declining the dialog makes no new request.
        assertSame(request, shadowOf(screen).getLastRequestedPermission());
        select(screen, 1, 2);
        clickLatestDialog(AlertDialog.BUTTON_POSITIVE);
        // Accepting asks again with the ringtone group's code.
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(host.app).grantPermissions(storage);
        answer(screen, 1, PackageManager.PERMISSION_GRANTED);
        host.runUntil(() -> null != getActualDefaultRingtoneUri(host.app, TYPE_RINGTONE));
        assertTrue(media.rows.get(0).getAsBoolean(IS_RINGTONE));
    }

    private Intent runService(AudioItem track, int type)
    {
        // Subscribed before starting so the answer cannot be missed.
        List<Intent> got = host.receive(BROADCAST_ACTION_ERROR, BROADCAST_ACTION_RINGTONE_SET);
        host.app.startService(new Intent(host.app, SetRingtoneService.class).putExtra(EXTRA_AUDIO_ITEM, track)
            .putExtra(EXTRA_AUDIO_FOLDER, "Audio93389/playlist_0").putExtra(EXTRA_TYPE, type));
        host.runUntil(() -> !got.isEmpty());
        return got.get(0);
    }

    private Audio93389 open()
    {
        Audio93389 screen = Robolectric.buildActivity(Audio93389.class).setup().get();
        RecyclerView list = (RecyclerView)screen.findViewById(R.id.recycler);
        // More than 5 rows, since the tests use positions up to 5.
        host.runUntil(() -> null != list.getAdapter() && list.getAdapter().getItemCount() > 5);
        return screen;
    }

    private static int firstOffer(Audio93389 screen)
    {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // Fills the menu for row 0; the first item's group is the first sound type offered.
        screen.onShowDetailPopup(menu, 0);
        return menu.getItem(0).getGroupId();
    }

    private static void select(Audio93389 screen, int group, int position)
    {
        // The position travels as the item id.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
    }

    private void assertToast(Audio93389 screen, int group, int position, String text)
    {
        select(screen, group, position);
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    private void clickLatestDialog(int button)
    {
        ((AlertDialog)ShadowDialog.getLatestDialog()).getButton(button).performClick();
        host.settle();
    }

    private ShadowActivity.IntentForResult confirmWriteSettings(Audio93389 screen)
    {
        select(screen, 2, 1);
        clickLatestDialog(AlertDialog.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        // 50 is the code the screen uses for the write-settings screen.
        assertEquals(50, settings.requestCode);
        return settings;
    }

    /** The permission screen's answer, handed back as Android does. */
    private void answer(Audio93389 screen, int requestCode, int result)
    {
        Intent data = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, storage)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] { result });
        // Dispatches the result as a permission request returns it, reaching the activity's
        // onRequestPermissionsResult.
        shadowOf(screen).internalCallDispatchActivityResult("@android:requestPermissions:", requestCode, Activity.RESULT_OK, data);
    }

    private void allowWriteSettings(boolean allowed)
    {
        // MODE_ERRORED stands for denied write-settings.
        shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
            host.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** The media store as an app targeting SDK 28 has it: rows registered by file path. */
    static class Media extends ContentProvider
    {
        /**
         * Inserted values in order; the Nth row gets id N.
         */
        final List<ContentValues> rows = new ArrayList<ContentValues>();
        /**
         * When set, inserts fail.
         */
        boolean refuse;

        public boolean onCreate() { return true; }
        /**
         * The code under test only inserts, so these do nothing.
         */
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public String getType(Uri u) { return null; }

        public Uri insert(Uri uri, ContentValues values)
        {
            // When refused, returns null and records nothing; otherwise appends and returns the
            // URI with the new row count as id.
            return refuse || !rows.add(values) ? null : ContentUris.withAppendedId(uri, rows.size());
        }
    }
}
