/*
 * Handles one intent at a time on the IntentService worker thread. copy picks the public folder
 * for the sound type and streams the track there from an asset, the cache or the network.
 * onHandleIntent then inserts the copy into the media store with flags that match the type, and
 * sets the returned uri as that type's system default. An exception anywhere in that path sends
 * the ERROR broadcast instead of RINGTONE_SET.
 */
package com.garvevik.caralarm;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track's sound into the shared storage folder of a sound type, registers it with the
 * media store and makes it the system default of that type. The result is broadcast locally as
 * RINGTONE_SET (type and title) or ERROR (a message).
 */
public class SetRingtoneService extends IntentService
{
    /**
     * Every extra and action name below is built on this prefix.
     */
    private static final String PREFIX = "com.garvevik.caralarm.SetRingtoneService.";
    static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    static final String EXTRA_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String EXTRA_TITLE = PREFIX + "TITLE";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";
    /**
     * Results go out under one of these two actions, and both carry CATEGORY_DEFAULT.
     */
    static final String BROADCAST_ACTION_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String BROADCAST_ACTION_ERROR = PREFIX + "ERROR";

    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        // A missing type falls back to TYPE_RINGTONE, which also makes copy choose the ringtones
        // folder.
        int type = intent.getIntExtra(EXTRA_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try
        {
            File file = copy(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER), type);
            String path = file.getAbsolutePath();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, path);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // The MIME type comes from the copy's file extension, and a name without a known
            // extension gives null here.
            values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(file.getName())));
            // For each of the three known types exactly one flag is true; any other type leaves
            // all three false, and copy then uses the ringtones folder.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            // getContentUriForPath chooses the internal or external audio table from the path. A
            // null uri from insert becomes an IOException, so it ends in the ERROR broadcast.
            Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
            Uri uri = getContentResolver().insert(table, values);
            if(null == uri)
            {
                throw new IOException("Could not register " + path);
            }
            // The default changes only after a successful insert, so a failed registration leaves
            // the previous default in place.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = new Intent(BROADCAST_ACTION_RINGTONE_SET);
            result.putExtra(EXTRA_TYPE, type);
            result.putExtra(EXTRA_TITLE, item.title);
        }
        catch(Exception e)
        {
            result = new Intent(BROADCAST_ACTION_ERROR);
            // String.valueOf turns a null message into the text "null", so the extra is never
            // absent.
            result.putExtra(EXTRA_ERROR_MESSAGE, String.valueOf(e.getMessage()));
        }
        // Only receivers whose filter also lists CATEGORY_DEFAULT match these results, as the test
        // host's receive does.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Copies the asset (folder + "/" + url), the cached file or the download of a remote track into
     * the public folder of the type and returns the copy.
     */
    private File copy(AudioItem item, String folder, int type) throws IOException
    {
        // Ringtones is the default folder; notification and alarm types switch to their own
        // folders.
        String directory = Environment.DIRECTORY_RINGTONES;
        if(type == RingtoneManager.TYPE_NOTIFICATION)
        {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
        }
        else if(type == RingtoneManager.TYPE_ALARM)
        {
            directory = Environment.DIRECTORY_ALARMS;
        }
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // mkdirs runs only when the folder is missing, and a failure aborts before any input
        // stream is opened.
        if(!dir.isDirectory() && !dir.mkdirs())
        {
            throw new IOException("Could not create " + dir);
        }
        InputStream in;
        if(item.isAsset())
        {
            in = getAssets().open(item.getAssetPath(folder));
        }
        else
        {
            // A non-asset track is read from its cached file when the cache reports a path, and
            // otherwise is fetched straight from its url.
            String cachedPath = AudioCacheService.getCachedFilePath(item.url);
            in = null != cachedPath ? new FileInputStream(cachedPath) : new URL(item.url).openStream();
        }
        // The copy is named after the url's last path segment, so copying another track with the
        // same name overwrites the earlier file.
        File file = new File(dir, Uri.parse(item.url).getLastPathSegment());
        try
        {
            OutputStream out = new FileOutputStream(file);
            try
            {
                byte[] buffer = new byte[8192];
                // Copies in 8192-byte chunks until read returns -1 at end of stream. The output
                // closes before the input, each in its own finally, so both close even if the copy
                // fails.
                for(int count; (count = in.read(buffer)) > 0; )
                {
                    out.write(buffer, 0, count);
                }
            }
            finally
            {
                out.close();
            }
        }
        finally
        {
            in.close();
        }
        return file;
    }
}
