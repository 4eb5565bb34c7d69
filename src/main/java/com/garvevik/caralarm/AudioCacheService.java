/*
 * Runs the app's audio download cache as an Android service. An AudioCacheMap keyed by URI holds
 * each item's state and file path, and the service starts FileDownloader, AudioCacheSaver,
 * AudioCacheLoader and AudioCacheUpdater. Four inner receivers, registered in onCreate and
 * unregistered in onDestroy, react to the local broadcasts those services send back. A download
 * marks the item QUEUED, raises a foreground notification and records the URI as pending;
 * downloader broadcasts then move it to DOWNLOADING and on to DOWNLOADED, CANCELLED or ERROR. When
 * the count of active downloads falls to zero, the map is saved if it changed and the foreground
 * state is dropped.
 */
package com.garvevik.caralarm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Acts as the observer of its current map: status changes from that map reach mapStatusListener,
 * and deletions the map performs reach deleteListener.
 */
public class AudioCacheService extends Service implements AudioCacheObserver {
    /**
     * Set in onCreate; every broadcast this service sends or receives goes through this
     * process-local manager, so none of them leave the app.
     */
    LocalBroadcastManager broadcastManager;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Name of the cache file whose map is held in cacheMap, or "" when none is open. Downloader
     * broadcasts tagged with this name count as belonging to the current map.
     */
    String currentFile = "";
    /**
     * Static registry from cache filename to map, created on first registration. Savers and
     * loaders run as separate services and find a map here by its name.
     */
    private static Map<String,AudioCacheMap> cacheMaps;

    /**
     * URIs whose downloads this service is waiting on. The set is replaced by null whenever it
     * empties, so every use checks for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Raised by one in each showForeground call and lowered when a pending download ends. It is
     * clamped at zero, and reaching zero saves the map and leaves the foreground state.
     */
    private int activeDownloads;
    /**
     * Stamped with System.currentTimeMillis on each status change of the current map and after
     * each load; compared with lastSaveTime to detect unsaved changes.
     */
    private long lastActivityTime;
    /**
     * Copied from saveStartTime only when AudioCacheSaverReceiver acknowledges the save that is
     * pending.
     */
    private long lastSaveTime;
    private long saveStartTime;
    /**
     * File a save is running for, "" when none. It stops a second save of the same file from
     * starting, and only saver broadcasts naming this file are acted on.
     */
    private String pendingSaveFile;
    private String queuedLoadFile="";
    /**
     * File a load is running for, "" when none. It plays the same guard and filter role for loads
     * that pendingSaveFile plays for saves.
     */
    private String pendingLoadFile;
    /**
     * Outside listener that mapStatusListener forwards each status change to, when it is not null.
     */
    private AudioCacheObserver.StatusListener statusListener;

    /**
     * Each call counts one more active download before the notification is posted. Each call must
     * be matched by one decrement in a receiver, or activeDownloads never reaches zero and
     * stopForeground is never called.
     */
    private void showForeground(Notification notification) {
        activeDownloads += 1;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * A null map removes the entry for filename, and a null or empty filename is ignored. For
     * example, registerCacheMap("a.dat", null) drops "a.dat" from the registry.
     */
    public static void registerCacheMap(String filename, AudioCacheMap map) {
        if ((filename != null) && (filename.length() > 0)) {
            if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                }
                else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Capacity passed to every new map this class creates.
     */
    static int getDefaultCapacity() {
        return 1024;
    }
    /**
     * Reads the "notfound_" + file flag from the service's private preferences; an empty name
     * yields false. The flag is written by markNotFound after a merge-and-delete load.
     */
    static boolean isNotFound(Context context, String file) {
        boolean result = false;
        if (file.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (preferences != null) {
                result = preferences.getBoolean("notfound_" + file, false);
            }
        }
        return result;
    }

    /**
     * Sets the flag that isNotFound reads. apply() commits the change to memory at once and writes
     * it to disk in the background.
     */
    private static void markNotFound(Context context, String file) {
        if ((file != null) && (file.length() > 0)) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + file, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Does nothing when filename is already the pending save, so repeated requests for one file
     * coalesce. The map is registered first so AudioCacheSaver can fetch it by name, and
     * saveStartTime marks the moment that later becomes lastSaveTime.
     */
    private void startSaving(String filename, AudioCacheMap map) {
        if ((filename != null) && (filename.length() > 0) && (map !=null)
                && (!filename.equals(pendingSaveFile))) {
            Intent i = new Intent(this, AudioCacheSaver.class);
            registerCacheMap(filename, map);
            i.putExtra("com.garvevik.caralarm.extra.FILENAME", filename);
            pendingSaveFile = filename;
            saveStartTime = System.currentTimeMillis();
            // ContextCompat calls startForegroundService on Android O and later and startService
            // before it, so the saver can start while the app is in the background.
            ContextCompat.startForegroundService(this, i);
        }
    }

    /**
     * Ignored when filename is already the pending load. The outcome arrives as an
     * AudioCacheLoader broadcast handled by AudioCacheLoaderReceiver.
     */
    void startLoading(String filename) {
        if ((filename != null) && (filename.length() > 0)
                && (!filename.equals(pendingLoadFile))) {
            Intent i = new Intent(this, AudioCacheLoader.class);
            i.putExtra("com.garvevik.caralarm.extra.FILENAME", filename);
            pendingLoadFile = filename;
            startService(i);
            if (filename.equals(queuedLoadFile)) queuedLoadFile = "";
        }
    }

    // Saves the current cache map if it changed since the last save.
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            // After closeCache, currentFile is "" and cacheMap is null, so startSaving ignores
            // this call.
            startSaving(currentFile, cacheMap);
        }
    }

    /**
     * Returns null for a null or empty name, or before any map has been registered.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap result = null;
        if ((filename != null) && (filename.length() > 0) && (cacheMaps != null)){
            result = cacheMaps.get(filename);
        }
        return result;
    }

    /**
     * Path of the shared cache's file for uri, or null when the shared cache does not hold it.
     */
    static String getCachedFilePath(String uri) {
        // Found only when a map has been registered under this fixed name; any other map the
        // service uses is not consulted.
        AudioCacheMap map = getCacheMap("audio_cache.dat");
        return ((map != null) && map.isCached(uri)) ? map.getFilePath(uri) : null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind creates a new LocalBinder that wraps this service instance.
        return(new LocalBinder<AudioCacheService>(this));
    }

    /**
     * Built once and then reused. setContentText and setProgress change this shared builder, so
     * each later notification carries whatever values were set last unless they are set again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // The "audio_cache" channel id must match the channel that onCreate creates on Android
            // O and later, or the notification has no channel there.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Backed by a set, so adding a URI that is already pending changes nothing.
     */
    private void addPendingDownload(String uri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(uri);
    }

    private boolean hasUnsavedChanges() {
        // Both times come from System.currentTimeMillis. Activity in the same millisecond as a
        // save counts as saved. lastSaveTime is the time the acknowledged save started, so changes
        // made while a save is running still count as unsaved.
        return (lastActivityTime > lastSaveTime);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O; before that the builder's channel id is
        // ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The field initializer has already built a map when the service object was constructed.
        // That map is replaced here only if it is null or the EMPTY sentinel, and it is then wired
        // to mapStatusListener so its status changes are broadcast.
        if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY)) {
            cacheMap = new AudioCacheMap(getDefaultCapacity(), deleteListener);
        }
        cacheMap.statusListener = mapStatusListener;
        // Each receiver is registered only when its field is null, and onDestroy nulls the field
        // again, so a receiver is never registered twice.
        if (downloaderReceiver == null) {
            IntentFilter f = new IntentFilter("com.garvevik.caralarm.FileDownloader.broadcast.DOWNLOADED");
            f.addAction("com.garvevik.caralarm.FileDownloader.broadcast.DOWNLOADING");
            f.addAction("com.garvevik.caralarm.FileDownloader.broadcast.PROGRESS");
            f.addAction("com.garvevik.caralarm.FileDownloader.broadcast.CANCELLED");
            f.addAction("com.garvevik.caralarm.FileDownloader.broadcast.ERROR");
            f.addCategory("android.intent.category.DEFAULT");
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, f);
            }
        }
        if (saverReceiver == null) {
            IntentFilter f = new IntentFilter("com.garvevik.caralarm.AudioCacheSaver.broadcast.SAVED");
            f.addAction("com.garvevik.caralarm.AudioCacheSaver.broadcast.CANCELLED");
            f.addAction("com.garvevik.caralarm.AudioCacheSaver.broadcast.ERROR");
            f.addCategory("android.intent.category.DEFAULT");
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, f);
                // Puts the save guard into a known empty state once its receiver is listening.
                pendingSaveFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter f = new IntentFilter("com.garvevik.caralarm.AudioCacheLoader.broadcast.LOADED");
            f.addAction("com.garvevik.caralarm.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            f.addAction("com.garvevik.caralarm.AudioCacheLoader.broadcast.CANCELLED");
            f.addAction("com.garvevik.caralarm.AudioCacheLoader.broadcast.ERROR");
            f.addCategory("android.intent.category.DEFAULT");
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, f);
                pendingLoadFile = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter f = new IntentFilter("com.garvevik.caralarm.AudioCacheUpdater.broadcast.SAVED");
            f.addAction("com.garvevik.caralarm.AudioCacheUpdater.broadcast.CANCELLED");
            f.addAction("com.garvevik.caralarm.AudioCacheUpdater.broadcast.ERROR");
            f.addCategory("android.intent.category.DEFAULT");
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, f);
            }
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START and SET_ITEM do nothing beyond bringing the service up.
        String action = intent.getAction();
        if (action.equals("com.garvevik.caralarm.AudioCache.action.START")) {
            ;
        }
        else if (action.equals("com.garvevik.caralarm.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.garvevik.caralarm.extra.FILENAME");
            // An empty or missing FILENAME falls back to currentFile. When both are empty,
            // startSaving ignores the request.
            if (((filename == null) || (filename.length() == 0))
                    && (currentFile != null) && (currentFile.length() > 0)) {
                filename = currentFile;
            }
            final boolean onlyIfChanged = intent.getBooleanExtra(
                    "com.garvevik.caralarm.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save is skipped when nothing has changed since the
            // last acknowledged save.
            if (!onlyIfChanged || hasUnsavedChanges()) saveCache(filename);
        }
        else if (action.equals("com.garvevik.caralarm.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.garvevik.caralarm.extra.FILENAME");
            if (((filename == null) || (filename.length() == 0))
                    && (currentFile != null) && (currentFile.length() > 0)) {
                filename = currentFile;
            }
            startLoading(filename);
        }
        else if (action.equals("com.garvevik.caralarm.AudioCache.action.SET_ITEM")){
            ;
        }
        else if (action.equals("com.garvevik.caralarm.AudioCache.action.DOWNLOAD")){
            final boolean overwrite = intent.getBooleanExtra("com.garvevik.caralarm.extra.OVERWRITE",
                    false);
            final boolean autoplay = intent.getBooleanExtra("com.garvevik.caralarm.extra.AUTOPLAY",
                    false);
            final String uri = intent.getStringExtra("com.garvevik.caralarm.extra.FROM_URI");
            final PendingIntent autoplayIntent = intent.
                    getParcelableExtra("com.garvevik.caralarm.extra.AUTOPLAY_INTENT");
            // The boolean that download returns is not passed back to the caller of the intent.
            download(uri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.garvevik.caralarm.AudioCache.action.DELETE")) {
            final String uri = intent.getStringExtra("com.garvevik.caralarm.extra.FROM_URI");
            deleteCachedFile(uri);
        }
        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // start intents are still waiting to be delivered.
        return(START_NOT_STICKY);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered before the final save. SAVED from that save is therefore not
        // handled here, and lastSaveTime keeps its old value.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            pendingSaveFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            pendingLoadFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        // The map can stay in the static registry after the service is gone, so its listeners are
        // detached to stop it calling into this destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes Android call onRebind for later binds instead of onBind.
        return(true);
    }

    /**
     * Saves the current map under whatever name is given. A name other than currentFile also
     * registers cacheMap under that name.
     */
    void saveCache(String filename) {
        startSaving(filename, cacheMap);
    }

    /**
     * Detaches the map of this file from the service. The map stays registered, so a save already
     * started still finds it.
     */
    void closeCache(String filename) {
        // Acts only when the name matches the open file. Any other name leaves the service
        // unchanged.
        if ((filename != null) && filename.equals(currentFile)) {
            if (cacheMap != null) {
                cacheMap.statusListener = null;
                cacheMap.deleteListener = null;
            }
            cacheMap = null;
            currentFile = "";
        }
    }

    /**
     * This setter and the two below do nothing when no map is open.
     */
    public void setProgress(String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    public void setProgressWithState(String key, int progress, CacheItem.State state) {
        if (cacheMap != null) {
            cacheMap.setProgressWithState(key, progress, state);
        }
    }

    public void setState(String key, CacheItem.State state) {
        if (cacheMap != null) {
            cacheMap.setState(key, state);
        }
    }

    void broadcastDownloaded(String fromUri, String toPath) {
        Intent i = new Intent();
        i.setAction("com.garvevik.caralarm.AudioCache.broadcast.DOWNLOADED");
        i.addCategory("android.intent.category.DEFAULT");
        i.putExtra("com.garvevik.caralarm.extra.FROM_URI", fromUri);
        i.putExtra("com.garvevik.caralarm.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Called by the map for deletions it performs itself. Success sends DELETED; failure sends
     * ERROR carrying a message that names the path.
     */
    private AudioCacheMap.DeleteListener deleteListener =
            new AudioCacheMap.DeleteListener() {
                @Override
                public final void onDeleteResult(String uri, String path, boolean success) {
                    if (success) {
                        broadcastDeleted(uri, path);
                    }
                    else {
                        broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                    }
                }
            };

    /**
     * Java runs field initializers in the order they are written, so deleteListener above is
     * already set when this map is built. Declared above deleteListener instead, the map would
     * receive null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCapacity(), deleteListener);

    /**
     * Each status change of the current map stamps lastActivityTime, which makes hasUnsavedChanges
     * true. It then broadcasts STATUS_CHANGE with the state's name and the key, and forwards the
     * change to statusListener.
     */
    private AudioCacheObserver.StatusListener mapStatusListener =
            new AudioCacheObserver.StatusListener() {
                @Override
                public final void onStatusChanged(String key, CacheItem.State state) {
                    lastActivityTime = System.currentTimeMillis();
                    Intent i = new Intent();
                    i.setAction("com.garvevik.caralarm.AudioCache.broadcast.STATUS_CHANGE");
                    i.addCategory("android.intent.category.DEFAULT");
                    i.putExtra("com.garvevik.caralarm.extra.STATUS", state.name());
                    i.putExtra("com.garvevik.caralarm.extra.FILE", key);
                    broadcastManager.sendBroadcast(i);
                    if (statusListener != null) {
                        statusListener.onStatusChanged(key, state);
                    }
                }
            };

    /**
     * With no map registered under file, an empty map is created, registered and a load started.
     * The LOADED result then calls this again with load true, now finds the loaded map, merges the
     * in-memory entries into it and makes it current.
     */
    void setCurrentFile(String file, boolean load) {
        AudioCacheMap map = getCacheMap(file);
        if (map == null) {
            cacheMap = new AudioCacheMap(getDefaultCapacity(), deleteListener);
            cacheMap.statusListener = mapStatusListener;
            registerCacheMap(file, cacheMap);
            startLoading(file);
        }
        else {
            map.deleteListener = deleteListener;
            map.statusListener = mapStatusListener;
            if ((load) && (cacheMap != null) && (map != cacheMap)) {
                map.mergeFrom(cacheMap);
            }
            cacheMap = map;
        }
        currentFile = file;
    }

    /**
     * Returns true when the URI is already pending, is cached with its file on disk, or a download
     * was started. Returns false when no map is open, the URI is null or empty, or no network is
     * available.
     */
    public boolean download(String uri, boolean overwrite, boolean autoplay,
                            PendingIntent autoplayIntent) {
        // A pending URI is not queued again, so showForeground is not counted a second time.
        if (isPendingDownload(uri)) return(true);
        if ((cacheMap != null) && (uri != null) && (uri.length() > 0)) {
            // A cached entry whose file has gone from disk falls through to a fresh download, as
            // does any entry when overwrite is true.
            if(!overwrite && cacheMap.isCached(uri)) {
                final String path = cacheMap.getFilePath(uri);
                if ((new File(path)).exists()) {
                    cacheMap.setState(uri, CacheItem.State.READY);
                    broadcastAlreadyInCache(uri, path);
                    return(true);
                }
            }
            if (NetworkUtils.isNetworkAvailable()) {
                cacheMap.setState(uri, CacheItem.State.QUEUED);
                // Creates the cache directory before the downloader writes into it.
                final File cacheDirectory = new File(cacheMap.getDirectory());
                cacheDirectory.mkdirs();
                // The map chooses the temporary path and stores it on the item; the downloader is
                // given the final path as TO_PATH.
                final String tempPath = cacheMap.allocateTempPath(uri);
                cacheMap.setTempPath(uri, tempPath);
                final Intent i = new Intent(this, FileDownloader.class);
                i.putExtra("com.garvevik.caralarm.extra.FROM_URI", uri);
                i.putExtra("com.garvevik.caralarm.extra.TO_PATH", cacheMap.getFilePath(uri));
                i.putExtra("com.garvevik.caralarm.extra.ACCEPT_HEADER", "audio/*");
                i.putExtra("com.garvevik.caralarm.extra.AUTOPLAY", autoplay);
                // Tags the request with the current cache file, so its broadcasts can be matched
                // to this map even if the open file changes in the meantime.
                i.putExtra("com.garvevik.caralarm.extra.AUDIO_CACHE_FILENAME", currentFile);
                i.putExtra("com.garvevik.caralarm.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    i.putExtra("com.garvevik.caralarm.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                i.putExtra("com.garvevik.caralarm.extra.OVERWRITE", overwrite);
                final ArrayList<String> denyList = new ArrayList<String>();
                denyList.add("text/html");
                i.putStringArrayListExtra("com.garvevik.caralarm.extra.UNACCEPTABLE_MIME_TYPES",
                        denyList);
                // Counts this download and puts up the notification with empty text before the
                // downloader starts.
                showForeground(getNotificationBuilder().setContentText("").build());
                startService(i);
                addPendingDownload(uri);
                return (true);
            }
        }
        return(false);
    }

    boolean isPendingDownload(String uri) {
        return((pendingDownloads != null) && (uri != null) && (pendingDownloads.contains(uri)));
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent i = new Intent();
        i.setAction("com.garvevik.caralarm.AudioCache.broadcast.ALREADY_IN_CACHE");
        i.addCategory("android.intent.category.DEFAULT");
        i.putExtra("com.garvevik.caralarm.extra.FROM_URI", fromUri);
        i.putExtra("com.garvevik.caralarm.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Sends ERROR with an empty FILE and no message.
     */
    void broadcastError() {
        Intent i = new Intent();
        i.setAction("com.garvevik.caralarm.AudioCache.broadcast.ERROR");
        i.addCategory("android.intent.category.DEFAULT");
        i.putExtra("com.garvevik.caralarm.extra.FILE", "");
        broadcastManager.sendBroadcast(i);
    }

    void broadcastErrorMessage(String file, String message) {
        Intent i = new Intent();
        i.setAction("com.garvevik.caralarm.AudioCache.broadcast.ERROR");
        i.addCategory("android.intent.category.DEFAULT");
        i.putExtra("com.garvevik.caralarm.extra.ERROR_MESSAGE", message);
        i.putExtra("com.garvevik.caralarm.extra.FILE", file);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Same as download without overwrite or autoplay.
     */
    public boolean enqueueDownload(String uri) {
        return(download(uri, false, false, null));
    }

    /**
     * Returns true once an accepted request has been handed off, before an asynchronous delete
     * finishes. Returns false without acting when no map is open, the URI is empty, the network is
     * unavailable, or the URI is not cached.
     */
    public boolean deleteCachedFile(final String uri) {
        boolean result = false;
        if ((cacheMap != null) && (uri != null) && (uri.length() > 0) && NetworkUtils.isNetworkAvailable()
                && cacheMap.isCached(uri)) {
            final String path = cacheMap.getFilePath(uri);
            if ((path != null) && (path.length() > 0)) {
                if ((new File(path)).exists()) {
                    final FileDeleteTask.DeleteCallback callback =
                            new FileDeleteTask.DeleteCallback() {
                                @Override
                                public final void onDeleteFinished(boolean success) {
                                    if (success) {
                                        // Clears the flag that a DOWNLOADED broadcast sets and
                                        // returns the item to READY.
                                        cacheMap.setFlag(uri, false);
                                        cacheMap.setState(uri, CacheItem.State.READY);
                                        broadcastDeleted(uri, path);
                                    } else {
                                        broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            };
                    // FileDeleteTask deletes the file in the background and then calls the
                    // callback.
                    new FileDeleteTask(callback).execute(path);
                } else {
                    // When the file is already gone, the item is reset directly and no DELETED
                    // broadcast is sent.
                    cacheMap.setFlag(uri, false);
                    cacheMap.setState(uri, CacheItem.State.READY);
                }
            }
            result = true;
        }
        return result;
    }

    void broadcastDeleted(String fromUri, String toPath) {
        Intent i = new Intent();
        i.setAction("com.garvevik.caralarm.AudioCache.broadcast.DELETED");
        i.addCategory("android.intent.category.DEFAULT");
        i.putExtra("com.garvevik.caralarm.extra.FROM_URI", fromUri);
        i.putExtra("com.garvevik.caralarm.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Returns CacheItem.empty() when no map is open.
     */
    public CacheItem getItem(String key) {
        CacheItem result;
        if (cacheMap != null) {
            result = cacheMap.getItem(key);
        }
        else {
            result = CacheItem.empty();
        }
        return result;
    }

    public boolean isItemTracked(String key) {
        boolean result;
        if (cacheMap != null) {
            result = cacheMap.isTracked(key);
        }
        else {
            result = false;
        }
        return result;
    }

    public boolean hasCachedEntry(String key) {
        boolean result;
        if (cacheMap != null) {
            result = cacheMap.isCached(key);
        }
        else {
            result = false;
        }
        return result;
    }

    /**
     * This getter and the two below return "" when no map is open.
     */
    public String getDirectory() {
        String result = "";
        if (cacheMap != null) {
            result = cacheMap.getDirectory();
        }
        return result;
    }

    public String getFilePath(String key) {
        String result = "";
        if (cacheMap != null) {
            result = cacheMap.getFilePath(key);
        }
        return result;
    }

    public String getTempPath(String uri) {
        String result = "";
        if (cacheMap != null) {
            result = cacheMap.getTempPath(uri);
        }
        return result;
    }

    void broadcastLoaded(String filename) {
        Intent i = new Intent();
        i.setAction("com.garvevik.caralarm.AudioCache.broadcast.LOADED");
        i.addCategory("android.intent.category.DEFAULT");
        i.putExtra("com.garvevik.caralarm.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(i);
    }

    public void setItemFlag(String uri, boolean flag) {
        if (cacheMap != null) {
            cacheMap.setFlag(uri, flag);
        }
    }

    /**
     * Used for both cancelled saves and cancelled loads; only the filename tells them apart.
     */
    void broadcastCancelled(String filename) {
        Intent i = new Intent();
        i.setAction("com.garvevik.caralarm.AudioCache.broadcast.CANCELLED");
        i.addCategory("android.intent.category.DEFAULT");
        i.putExtra("com.garvevik.caralarm.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Handles the five downloader actions. A broadcast counts for the current map when its
     * AUDIO_CACHE_FILENAME equals currentFile or the current map already tracks the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String whichFile = intent.getStringExtra("com.garvevik.caralarm.extra.AUDIO_CACHE_FILENAME");
            final boolean audioCacheMatch = (whichFile != null) && whichFile.equals(currentFile);
            if ("com.garvevik.caralarm.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String uri = intent.getStringExtra("com.garvevik.caralarm.extra.FROM_URI");
                // The URI is added to the pending set here without showForeground, so a download
                // started elsewhere is still matched when it ends.
                if ((uri != null) && (uri.length() > 0) && (audioCacheMatch || cacheMap.isTracked(uri))) {
                    final String path = intent.getStringExtra("com.garvevik.caralarm.extra.TO_PATH");
                    cacheMap.setState(uri, CacheItem.State.DOWNLOADING);
                    addPendingDownload(uri);
                    Intent i = new Intent();
                    i.setAction("com.garvevik.caralarm.AudioCache.broadcast.DOWNLOADING");
                    i.addCategory("android.intent.category.DEFAULT");
                    i.putExtra("com.garvevik.caralarm.extra.FROM_URI", uri);
                    i.putExtra("com.garvevik.caralarm.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(i);
                }
            }
            if ("com.garvevik.caralarm.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String uri = intent.getStringExtra("com.garvevik.caralarm.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0)) {
                    // Read before the pending entry is removed below, so the later count decrement
                    // still sees it.
                    boolean wasPending = audioCacheMatch || isPendingDownload(uri);
                    if (audioCacheMatch || cacheMap.isTracked(uri)) {
                        final String path = intent.getStringExtra("com.garvevik.caralarm.extra.TO_PATH");
                        cacheMap.setFlag(uri, true);
                        cacheMap.setState(uri, CacheItem.State.DOWNLOADED);
                        if (intent.getBooleanExtra("com.garvevik.caralarm.extra.AUTOPLAY", false)) {
                            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.garvevik.caralarm.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException cex) {}
                            }
                        }
                        if (wasPending) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(uri);
                                if (pendingDownloads.isEmpty()) pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(uri, path);
                        // Example: two downloads raise the count to 2. The first DOWNLOADED brings
                        // it to 1 and the notification stays; the second brings it to 0, saves if
                        // the map changed and removes the notification.
                        if (wasPending) {
                            activeDownloads -= 1;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    if (!audioCacheMatch) {
                        // The download belongs to another cache file; let the updater record it there.
                        final String path = intent.getStringExtra("com.garvevik.caralarm.extra.TO_PATH");
                        if ((whichFile != null) && (whichFile.length() > 0) && (uri != null) && (uri.length() > 0)
                                && (path != null) && (path.length() > 0)) {
                            final Intent i = new Intent("com.garvevik.caralarm.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All of the downloader's extras are copied, including AUTOPLAY
                                // and AUTOPLAY_INTENT. The updater's SAVED broadcast, handled in
                                // AudioCacheUpdaterReceiver, reads those same extras back to fire
                                // autoplay, unless the current map's branch above already did.
                                i.putExtras(intent.getExtras());
                                // Reaching this point with the URI tracked means the current-map
                                // branch above has already handled autoplay.
                                if (cacheMap.isTracked(uri)) {
                                    i.putExtra("com.garvevik.caralarm.extra.AUTOPLAY", false);
                                }
                            }
                            i.putExtra("com.garvevik.caralarm.extra.AUDIO_CACHE_FILENAME", whichFile);
                            i.putExtra("com.garvevik.caralarm.extra.KEY", uri);
                            i.putExtra("com.garvevik.caralarm.extra.PATH", path);
                            // The updater runs as a foreground service, started the same way as
                            // the saver.
                            ContextCompat.startForegroundService(AudioCacheService.this, i);
                        }
                    }
                }
            }
            // Strips the directory from TO_PATH, trying '/' and then '\\'; "/data/cache/song.mp3"
            // gives "song.mp3". The byte counts are cast to int for setProgress.
            if ("com.garvevik.caralarm.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String uri = intent.getStringExtra("com.garvevik.caralarm.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0)
                        && (audioCacheMatch || cacheMap.isTracked(uri))) {
                    final long progress = intent.getLongExtra(
                            "com.garvevik.caralarm.extra.PROGRESS_BYTES", 0);
                    final long total = intent.getLongExtra(
                            "com.garvevik.caralarm.extra.TOTAL_BYTES", 0);
                    String filenameOnly = "";
                    final String path = intent.getStringExtra("com.garvevik.caralarm.extra.TO_PATH");
                    if (path != null) {
                        filenameOnly = path;
                        int slashIndex = path.lastIndexOf('/');
                        if (slashIndex < 0) slashIndex = path.lastIndexOf('\\');
                        if (slashIndex >= 0) {
                            filenameOnly = filenameOnly.substring(slashIndex + 1);
                        }
                    }
                    final Notification notification =
                            getNotificationBuilder()
                                    .setContentText(filenameOnly)
                                    .setProgress((int) total, (int) progress, false)
                                    .build();
                    // Posting under the id given to startForeground updates the foreground
                    // notification in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            // Sets the item to CANCELLED, then settles the pending set and the count the same way
            // as DOWNLOADED.
            if ("com.garvevik.caralarm.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String uri = intent.getStringExtra("com.garvevik.caralarm.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0)
                        && (audioCacheMatch || cacheMap.isTracked(uri))) {
                    cacheMap.setState(uri, CacheItem.State.CANCELLED);
                    if (audioCacheMatch || isPendingDownload(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            // The downloader's message is sent in the FILE extra of the outgoing ERROR broadcast.
            // Without a message, broadcastError sends an empty FILE.
            if ("com.garvevik.caralarm.FileDownloader.broadcast.ERROR".equals(action)) {
                final String uri = intent.getStringExtra("com.garvevik.caralarm.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0)
                        && (audioCacheMatch || cacheMap.isTracked(uri))) {
                    cacheMap.setState(uri, CacheItem.State.ERROR);
                    final String message = intent.getStringExtra("com.garvevik.caralarm.extra.ERROR_MESSAGE");
                    if ((message != null) && (message.length() > 0)) {
                        Intent i = new Intent();
                        i.setAction("com.garvevik.caralarm.AudioCache.broadcast.ERROR");
                        i.addCategory("android.intent.category.DEFAULT");
                        i.putExtra("com.garvevik.caralarm.extra.FILE", message);
                        broadcastManager.sendBroadcast(i);
                    }
                    else {
                        broadcastError();
                    }
                    if (audioCacheMatch || isPendingDownload(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Acts only on broadcasts naming pendingSaveFile, so results of a save that a later request
     * replaced are ignored. Clearing pendingSaveFile lets the same file be saved again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.garvevik.caralarm.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra(
                        "com.garvevik.caralarm.extra.FILENAME");
                if ((filename != null) && filename.equals(pendingSaveFile)) {
                    // The start time is used rather than now, so status changes made while the
                    // save ran stay unsaved.
                    lastSaveTime = saveStartTime;
                    Intent i = new Intent();
                    i.setAction("com.garvevik.caralarm.AudioCache.broadcast.SAVED");
                    i.addCategory("android.intent.category.DEFAULT");
                    i.putExtra("com.garvevik.caralarm.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(i);
                    pendingSaveFile = "";
                    if ((queuedLoadFile != null) && (queuedLoadFile.length() > 0)) {
                        startLoading(queuedLoadFile);
                        queuedLoadFile = "";
                    }
                }
            }
            else if ("com.garvevik.caralarm.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra(
                        "com.garvevik.caralarm.extra.FILENAME");
                if ((filename != null) && filename.equals(pendingSaveFile)) {
                    broadcastCancelled(filename);
                    pendingSaveFile = "";
                    if ((queuedLoadFile != null) && (queuedLoadFile.length() > 0)) {
                        startLoading(queuedLoadFile);
                        queuedLoadFile = "";
                    }
                }
            }
            else if ("com.garvevik.caralarm.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra(
                        "com.garvevik.caralarm.extra.FILENAME");
                if ((filename != null) && filename.equals(pendingSaveFile)) {
                    broadcastError();
                    pendingSaveFile = "";
                    if ((queuedLoadFile != null) && (queuedLoadFile.length() > 0)) {
                        startLoading(queuedLoadFile);
                        queuedLoadFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results. Merge-and-delete results replace the current map; plain results are
     * used only when they are for currentFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.garvevik.caralarm.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra(
                        "com.garvevik.caralarm.extra.FILENAME");
                if ((filename != null) && (filename.length() > 0)) {
                    if (intent.getBooleanExtra("com.garvevik.caralarm.extra.MERGE_AND_DELETE", false)) {
                        // Merge the loaded map into the current one, then delete its file.
                        final AudioCacheMap map = getCacheMap(filename);
                        boolean markNotFound = false;
                        // Needs a registered map for a file other than the current one. The loaded
                        // map takes in the current map's entries, becomes the current map and is
                        // registered under currentFile.
                        if ((filename.length() > 0) && !filename.equals(currentFile) && (map != null)) {
                            if (map != null) {
                                map.deleteListener = deleteListener;
                                map.statusListener = mapStatusListener;
                                if ((map != cacheMap) && (cacheMap != null)) {
                                    map.mergeFrom(cacheMap);
                                }
                                cacheMap = map;
                                registerCacheMap(currentFile, cacheMap);
                            }
                            // getFileStreamPath resolves the name inside the app's private files
                            // directory. The file is deleted in the background and the outcome is
                            // ignored.
                            final File f = getFileStreamPath(filename);
                            final String path = f.getAbsolutePath();
                            if (f.exists()) {
                                final FileDeleteTask.DeleteCallback callback =
                                        new FileDeleteTask.DeleteCallback() {
                                            @Override
                                            public final void onDeleteFinished(boolean success) {
                                            }
                                        };
                                new FileDeleteTask(callback).execute(path);
                            }
                            // The old file is marked not found and removed from the registry, so
                            // isNotFound reports it from now on.
                            markNotFound(AudioCacheService.this, filename);
                            if ((filename != null) && (filename.length() > 0) && (cacheMaps != null)) {
                                cacheMaps.remove(filename);
                            }
                            markNotFound = true;
                        }
                        // Stamps lastActivityTime so the merged map counts as unsaved, then
                        // reports the old filename as loaded. When the condition above fails,
                        // nothing is broadcast.
                        if (markNotFound) {
                            lastActivityTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFile)) {
                        // Passing true merges the entries the service already held into the loaded
                        // map, so items tracked before the load stays available.
                        setCurrentFile(filename, true);
                        if (filename.equals(queuedLoadFile)) {
                            queuedLoadFile = "";
                        }
                        lastActivityTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        pendingLoadFile = "";
                    } else if (filename.equals(pendingLoadFile)) {
                        pendingLoadFile = "";
                    }
                }
            }
            else if ("com.garvevik.caralarm.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra(
                        "com.garvevik.caralarm.extra.FILENAME");
                if ((filename != null) && filename.equals(pendingLoadFile)) {
                    broadcastCancelled(filename);
                    pendingLoadFile = "";
                }
            }
            else if ("com.garvevik.caralarm.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra(
                        "com.garvevik.caralarm.extra.FILENAME");
                // With MERGE_AND_DELETE, a missing file is only recorded as not found and nothing
                // is broadcast.
                if (intent.getBooleanExtra("com.garvevik.caralarm.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else if ((filename != null) && filename.equals(pendingLoadFile)) {
                    broadcastError();
                    pendingLoadFile = "";
                }
            }
            else if ("com.garvevik.caralarm.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra(
                        "com.garvevik.caralarm.extra.FILENAME");
                // Errors in a merge-and-delete load send nothing and leave pendingLoadFile
                // unchanged.
                if (intent.getBooleanExtra("com.garvevik.caralarm.extra.MERGE_AND_DELETE", false)) {
                    ;
                }
                else if ((filename != null) && filename.equals(pendingLoadFile)) {
                    broadcastError();
                    pendingLoadFile = "";
                }
            }
        }
    }

    /**
     * Handles results of SET_DOWNLOADED requests that FileDownloaderReceiver sent for other cache
     * files, firing autoplay from the extras copied into that request.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.garvevik.caralarm.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra(
                        "com.garvevik.caralarm.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    final String path = intent.getStringExtra(
                            "com.garvevik.caralarm.extra.PATH");
                    if (intent.getBooleanExtra("com.garvevik.caralarm.extra.AUTOPLAY", false)) {
                        final PendingIntent autoplayIntent = intent.getParcelableExtra("com.garvevik.caralarm.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException cex) { }
                        }
                    }
                    // For a pending key this settles the pending set and the count as the
                    // downloader receiver does; otherwise it only broadcasts DOWNLOADED.
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if ("com.garvevik.caralarm.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra(
                        "com.garvevik.caralarm.extra.KEY");
                // Cancelled and failed updates only settle the pending set and the count; they
                // broadcast nothing.
                if ((key != null) && (key.length() > 0) && isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    activeDownloads -= 1;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            else if ("com.garvevik.caralarm.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra(
                        "com.garvevik.caralarm.extra.KEY");
                if ((key != null) && (key.length() > 0) && isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    activeDownloads -= 1;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }
}
