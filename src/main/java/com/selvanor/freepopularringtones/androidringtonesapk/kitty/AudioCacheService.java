/*
 * Android service that keeps a record for each song URI (status, file path, saved flag) and drives
 * three helper services: one downloads song files, one writes the whole cache to a file, and one
 * reads it back. Clients either bind, getting this service through a ServiceBinder, or start it
 * with action intents that onStartCommand dispatches. Results come back as broadcasts to three
 * inner receivers registered in onCreate, which update the cache and send AudioCache.* broadcasts
 * of their own. Switching cache files is sequenced through loadedFile, pendingFile, savingFile and
 * loadingFile: the current cache is saved first, and the saver receiver then starts the pending
 * load. Every status change the backend reports is broadcast as STATUS_CHANGE and passed on to the
 * optional listener.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.kitty;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements AudioCacheBackend {
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Outside observer of status changes. It lives on the service rather than on the backend, so
     * it survives when a loaded map replaces cache: each backend's own listener forwards to this
     * field.
     */
    private AudioCacheBackend.CacheListener listener;
    /**
     * Set true when a save starts. It is cleared when the saver reports back, and again in
     * onCreate and onDestroy.
     */
    private boolean saving;
    /**
     * Set true when a load starts. It is cleared when the loader reports back, and again in
     * onCreate and onDestroy.
     */
    private boolean loading;
    /**
     * Name of the file being saved, or "" when idle. It matches saver results to the request and
     * blocks a second save of the same file.
     */
    private String savingFile;
    /**
     * Name of the file being loaded. It is null until onCreate sets it to "". Loader results whose
     * filename differs from it are ignored.
     */
    private String loadingFile;
    /**
     * File the current cache was loaded from. "" means nothing has been loaded, so queueLoad loads
     * at once. onDestroy saves the cache back to this file, and startSave ignores the empty value.
     */
    private String loadedFile = "";
    /**
     * File to load once the current save finishes. "" means none.
     */
    private String pendingFile = "";

    /**
     * Active backend. It is swapped wholesale for the map a loader returns and set to null in
     * onDestroy. That is why every forwarding method below checks it for null.
     */
    private AudioCacheBackend cache = new AudioCacheMap();

    private final Handler handler = new Handler();

    public AudioCacheService() {
    }

    /**
     * Each backend method from here to setItemSaved forwards to cache. When cache is null it
     * returns a neutral value instead: false, NONE, "" or CacheItem.empty(), or, for the setters,
     * does nothing.
     */
    @Override
    public final boolean isCached(String songURI) {
        return this.cache != null && this.cache.isCached(songURI);
    }


    @Override
    public final CacheItem.CacheStatus getStatus(final String songURI) {
        return this.cache != null ? this.cache.getStatus(songURI) : CacheItem.CacheStatus.NONE;
    }

    @Override
    public final String getFilePath(String songURI) {
        return this.cache != null ? this.cache.getFilePath(songURI) : "";
    }

    @Override
    public final String getFileName(String songURI) {
        return this.cache != null ? this.cache.getFileName(songURI) : "";
    }

    @Override
    public final String getDirectory() {
        return this.cache != null ? this.cache.getDirectory() : "";
    }

    @Override
    public final String generatePath(String songURI) {
        return this.cache != null ? this.cache.generatePath(songURI) : "";
    }

    @Override
    public final boolean contains(String songURI) {
        return this.cache != null && this.cache.contains(songURI);
    }

    /**
     * Only stores the outside observer. The backend's own listener, set in onCreate and after each
     * load, broadcasts the change and then calls this one.
     */
    @Override
    public final void setListener(AudioCacheBackend.CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public final CacheItem getItem(String songURI) {
        return this.cache != null ? this.cache.getItem(songURI) : CacheItem.empty();
    }

    @Override
    public final void setItemProgress(String songURI, int progress) {
        if (this.cache != null) {
            this.cache.setItemProgress(songURI, progress);
        }
    }

    @Override
    public final void setItemStatusProgress(String songURI, int progress, CacheItem.CacheStatus status) {
        if (this.cache != null) {
            this.cache.setItemStatusProgress(songURI, progress, status);
        }
    }

    @Override
    public final void setItemStatus(String songURI, CacheItem.CacheStatus status) {
        if (this.cache != null) {
            this.cache.setItemStatus(songURI, status);
        }
    }

    @Override
    public final void setItemPath(String songURI, String filePath) {
        if (this.cache != null) {
            this.cache.setItemPath(songURI, filePath);
        }
    }

    @Override
    public final void setItemSaved(String songURI, boolean saved) {
        if (this.cache != null) {
            this.cache.setItemSaved(songURI, saved);
        }
    }

    /**
     * Returns true when the file is already present (ALREADY_IN_CACHE is broadcast) or when the
     * downloader was started. Returns false for a null cache, a null or empty URI, or storage that
     * cannot be written. The result only says that a request was made; the outcome arrives later
     * through FileDownloaderReceiver.
     */
    public final boolean download(final String fromUri, boolean overwrite, final boolean autoPlay) {
        if (this.cache != null && fromUri != null && fromUri.length() > 0) {
            // The shortcut applies only when the entry is cached and its file still exists on
            // disk. A cached entry whose file has gone falls through and is downloaded again.
            if (!overwrite && cache.isCached(fromUri)) {
                String toPath = cache.getFilePath(fromUri);
                if (new File(toPath).exists()) {
                    // Status returns to READY so listeners see the item as usable without a
                    // download. TO_PATH carries the existing file, and AUTOPLAY is passed through
                    // for the receiver of the broadcast.
                    this.cache.setItemStatus(fromUri, CacheItem.CacheStatus.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.selvanor.freepopularringtones.androidringtonesapk.kitty.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.extra.FROM_URI", fromUri);
                    intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.extra.TO_PATH", toPath);
                    intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.extra.AUTOPLAY", autoPlay);
                    sendBroadcast(intent);
                    return true;
                }
            }

            // Without writable storage nothing is queued and the method returns false, leaving the
            // status untouched.
            if (CachePreferences.isStorageWritable()) {
                this.cache.setItemStatus(fromUri, CacheItem.CacheStatus.QUEUED);
                File dir = new File(this.cache.getDirectory());
                // The result of mkdirs is not checked. A directory that already exists is fine.
                dir.mkdirs();
                // The generated path is stored in the cache before the intent is built. TO_PATH is
                // then read back from the cache, so the downloader writes exactly where later
                // lookups will look.
                String toPath = this.cache.generatePath(fromUri);
                this.cache.setItemPath(fromUri, toPath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.extra.FROM_URI", fromUri);
                intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.extra.TO_PATH", this.cache.getFilePath(fromUri));
                intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.extra.AUTOPLAY", autoPlay);
                // The downloader always gets OVERWRITE false. The overwrite argument only decides
                // whether the cached-file shortcut above is skipped.
                intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(intent);
                return true;
            }
        }

        return false;
    }

    /**
     * Generic failure broadcast with an empty FILE and no ERROR_MESSAGE. It is used for loader and
     * saver errors, and for downloader errors that carry no message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.selvanor.freepopularringtones.androidringtonesapk.kitty.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.extra.FILE", "");
        sendBroadcast(intent);
    }

    /**
     * The status travels as its enum name, so a receiver needs CacheStatus.valueOf to turn it back
     * into a value.
     */
    final void broadcastStatus(final String songURI, final CacheItem.CacheStatus status) {
        Intent intent = new Intent();
        intent.setAction("com.selvanor.freepopularringtones.androidringtonesapk.kitty.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.extra.STATUS", status.name());
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.extra.FILE", songURI);
        sendBroadcast(intent);
    }

    /**
     * Hands the whole cache to AudioCacheSaver to be written to the file filename. A second
     * request for the file already being saved is skipped until a saver result clears savingFile.
     * The cast requires the backend to be an AudioCacheMap, since that is what gets parceled.
     */
    private void startSave(String filename) {
        if (filename != null && filename.length() > 0 && this.cache != null && !filename.equals(this.savingFile)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.extra.AUDIO_CACHE", (AudioCacheMap) this.cache);
            intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.extra.FILENAME", filename);
            this.saving = true;
            this.savingFile = filename;
            this.startService(intent);
        }
    }

    /**
     * Asks AudioCacheLoader for filename. A repeat request for the file already loading is skipped
     * until a loader result clears loadingFile. If pendingFile names this file it is cleared, so a
     * later save result does not start the same load again.
     */
    final void startLoad(String filename) {
        if (filename != null && filename.length() > 0 && this.cache != null && !filename.equals(this.loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.extra.FILENAME", filename);
            this.loading = true;
            this.loadingFile = filename;
            this.startService(intent);
            if (filename.equals(this.pendingFile)) {
                this.pendingFile = "";
            }
        }
    }

    /**
     * Switches the active cache to filename. With nothing loaded yet it loads at once. Otherwise
     * the loaded cache is saved first, and filename waits in pendingFile until the saver reports
     * back. Asking for the file already loaded only clears pendingFile. filename must not be null,
     * and an empty one is ignored.
     */
    public final void queueLoad(String filename) {
        if (filename.length() > 0) {
            if (this.loadedFile != null && this.loadedFile.length() != 0) {
                // Save the current cache first; the pending file is loaded once saving ends
                if (!filename.equals(this.loadedFile)) {
                    // For example, with loadedFile "a.dat", queueLoad("b.dat") sets pendingFile to
                    // "b.dat" and saves "a.dat". When the saver reports on "a.dat",
                    // AudioCacheSaverReceiver calls startLoad("b.dat").
                    this.pendingFile = filename;
                    this.startSave(this.loadedFile);
                } else {
                    this.pendingFile = "";
                }
            } else {
                // Nothing is loaded yet, so there is no cache to preserve and the load starts
                // directly.
                this.startLoad(filename);
            }

        }
    }

    /**
     * Only an item whose status is DOWNLOADING gets a cancel request; QUEUED and every other
     * status lead to no action. The outcome arrives as the downloader's CANCELLED broadcast, which
     * FileDownloaderReceiver turns into CacheStatus.CANCELLED.
     */
    public final void cancelDownload(final String fromUri) {
        if (this.cache != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheStatus status = this.cache.getStatus(fromUri);
            if (status != CacheItem.CacheStatus.QUEUED) {
                if (status == CacheItem.CacheStatus.DOWNLOADING) {
                    // The intent names both the CANCEL action and the FileDownloader class, so it
                    // reaches that service rather than starting a new download.
                    Intent intent = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.kitty.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
                    intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.extra.FROM_URI", fromUri);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Returns true whenever storage is writable and the URI is cached, even if the path is empty
     * or the delete later fails. The real outcome is reported by the DELETED or ERROR broadcast
     * from the callback.
     */
    public final boolean deleteCachedFile(final String fromUri) {
        if (this.cache != null && fromUri != null && fromUri.length() > 0) {
            if (CachePreferences.isStorageWritable() && this.cache.isCached(fromUri)) {
                final String toPath = this.cache.getFilePath(fromUri);
                if (toPath != null && toPath.length() > 0) {
                    if ((new File(toPath)).exists()) {
                        // The callback goes through the service's own setters, which check cache
                        // for null. A callback that arrives after onDestroy has nulled cache
                        // therefore leaves it alone.
                        final DeleteFileTask deleteFileTask = new DeleteFileTask(new DeleteFileTask.DeleteFileCallback() {
                            @Override
                            public void onComplete(boolean success) {
                                if (success) {
                                    // After a successful delete the item stays in the cache, but
                                    // as not saved and READY, so a later download can fetch it
                                    // again.
                                    AudioCacheService.this.setItemSaved(fromUri, false);
                                    AudioCacheService.this.setItemStatus(fromUri, CacheItem.CacheStatus.READY);
                                    Intent intent = new Intent();
                                    intent.setAction("com.selvanor.freepopularringtones.androidringtonesapk.kitty.AudioCache.broadcast.DELETED");
                                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                                    intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.extra.FROM_URI", fromUri);
                                    intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.extra.TO_PATH", toPath);
                                    AudioCacheService.this.sendBroadcast(intent);
                                } else {
                                    // The error text comes from a string resource with the path
                                    // filled in. It is sent with the song URI as FILE, the same
                                    // shape FileDownloaderReceiver uses for download errors.
                                    String message = AudioCacheService.this.getString(R.string.unable_to_delete_file, toPath);
                                    Intent intent = new Intent();
                                    intent.setAction("com.selvanor.freepopularringtones.androidringtonesapk.kitty.AudioCache.broadcast.ERROR");
                                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                                    intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.extra.ERROR_MESSAGE", message);
                                    intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.extra.FILE", fromUri);
                                    AudioCacheService.this.sendBroadcast(intent);
                                }

                            }
                        });
                        deleteFileTask.execute(toPath);
                    } else {
                        // The file is already gone, so the item is reset in place at once, with no
                        // DeleteFileTask and no DELETED broadcast.
                        this.cache.setItemSaved(fromUri, false);
                        this.cache.setItemStatus(fromUri, CacheItem.CacheStatus.READY);
                    }
                }

                return true;
            }

        }

        return false;
    }

    /**
     * Shared by the loader and saver receivers. The filename is the cache file, not a song URI.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.selvanor.freepopularringtones.androidringtonesapk.kitty.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // ServiceBinder wraps this instance, so bound clients call the public methods here
        // directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the platform call onRebind, instead of onBind, when clients bind
        // again.
        return true;
    }

    @Override
    public void onCreate() {
        // The initial AudioCacheMap is kept unless cache is null or is AudioCacheMap.defaultCache;
        // in those cases a fresh map is made.
        if (this.cache == null || this.cache == AudioCacheMap.defaultCache) {
            this.cache = new AudioCacheMap();
        }

        // Bridges backend status changes to a STATUS_CHANGE broadcast, then to the outside
        // listener. The same bridge is installed on every map that AudioCacheLoaderReceiver loads.
        this.cache.setListener(new AudioCacheBackend.CacheListener() {
            @Override
            public void onStatusChanged(String songURI, CacheItem.CacheStatus status) {
                AudioCacheService.this.broadcastStatus(songURI, status);
                if (AudioCacheService.this.listener != null) {
                    AudioCacheService.this.listener.onStatusChanged(songURI, status);
                }

            }
        });
        // Receivers are registered only if not already present, so each one is registered once per
        // creation. onDestroy unregisters them and sets them back to null.
        if (this.downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selvanor.freepopularringtones.androidringtonesapk.kitty.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.kitty.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.kitty.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.kitty.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.registerLocalReceiver(this.downloaderReceiver, filter);
            }
        }

        if (this.saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selvanor.freepopularringtones.androidringtonesapk.kitty.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.kitty.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.kitty.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.registerLocalReceiver(this.saverReceiver, filter);
                // The save state is reset when the receiver is registered, so a savingFile left
                // from earlier cannot block the first save.
                this.saving = false;
                this.savingFile = "";
            }
        }

        if (this.loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selvanor.freepopularringtones.androidringtonesapk.kitty.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.kitty.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.selvanor.freepopularringtones.androidringtonesapk.kitty.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.registerLocalReceiver(this.loaderReceiver, filter);
                this.loading = false;
                this.loadingFile = "";
            }
        }

    }

    /**
     * From TIRAMISU on, RECEIVER_NOT_EXPORTED keeps these receivers closed to broadcasts from
     * other apps. Earlier versions use the overload that has no flags parameter.
     */
    private void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * intent and its action must be non-null, since getAction().equals is called straight away.
     * START and SET_ITEM do nothing beyond making sure the service is running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String uri;
        String action = intent.getAction();
        if (action.equals("com.selvanor.freepopularringtones.androidringtonesapk.kitty.AudioCache.action.START")) {
        } else if (action.equals("com.selvanor.freepopularringtones.androidringtonesapk.kitty.AudioCache.action.SAVE_CACHE")) {
            uri = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.extra.FILENAME");
            // A missing or empty FILENAME falls back to the fixed default cache file name.
            // SAVE_CACHE and LOAD_CACHE use the same fallback, so they read and write the same
            // file.
            this.startSave(uri == null || uri.length() == 0 ? "com.selvanor.freepopularringtones.androidringtonesapk.kitty_cache.dat" : uri);
        } else if (action.equals("com.selvanor.freepopularringtones.androidringtonesapk.kitty.AudioCache.action.LOAD_CACHE")) {
            uri = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.extra.FILENAME");
            this.startLoad(uri == null || uri.length() == 0 ? "com.selvanor.freepopularringtones.androidringtonesapk.kitty_cache.dat" : uri);
        } else if (action.equals("com.selvanor.freepopularringtones.androidringtonesapk.kitty.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.selvanor.freepopularringtones.androidringtonesapk.kitty.AudioCache.action.DOWNLOAD")) {
            uri = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.extra.AUTOPLAY", false);
            this.download(uri, overwrite, autoPlay);
        } else if (action.equals("com.selvanor.freepopularringtones.androidringtonesapk.kitty.AudioCache.action.DELETE")) {
            uri = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.extra.FROM_URI");
            this.deleteCachedFile(uri);
        }

        // START_NOT_STICKY means the system does not restart the service after killing it, so
        // onStartCommand never sees a redelivered null intent from a restart.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Each receiver is unregistered before cache is set to null below, because the receivers
        // read cache without a null check.
        if (this.downloaderReceiver != null) {
            unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }

        if (this.saverReceiver != null) {
            unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.saving = false;
            this.savingFile = "";
        }

        if (this.loaderReceiver != null) {
            unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loading = false;
            this.loadingFile = "";
        }

        // The save must start before cache is nulled, since startSave needs a non-null cache to
        // parcel. savingFile was just reset, so an earlier save in flight does not block it. The
        // saver's reply is not handled, because its receiver is already unregistered.
        this.startSave(this.loadedFile);
        if (this.cache != null) {
            // Detaching the bridge stops the old map from sending broadcasts or calling the
            // outside listener after the service is gone.
            this.cache.setListener(null);
        }

        this.cache = null;
    }

    /**
     * Turns FileDownloader broadcasts into cache statuses and AudioCache.* broadcasts. Results for
     * URIs no longer in the cache are dropped, for example after a load has replaced the map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.selvanor.freepopularringtones.androidringtonesapk.kitty.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && AudioCacheService.this.cache.contains(uri)) {
                    String path = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.extra.TO_PATH");
                    // The status is set before DOWNLOADING is broadcast, so STATUS_CHANGE is sent
                    // ahead of the AudioCache DOWNLOADING broadcast.
                    AudioCacheService.this.cache.setItemStatus(uri, CacheItem.CacheStatus.DOWNLOADING);
                    Intent outIntent = new Intent();
                    outIntent.setAction("com.selvanor.freepopularringtones.androidringtonesapk.kitty.AudioCache.broadcast.DOWNLOADING");
                    outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    outIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.extra.FROM_URI", uri);
                    outIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.extra.TO_PATH", path);
                    AudioCacheService.this.sendBroadcast(outIntent);
                }
            }

            if ("com.selvanor.freepopularringtones.androidringtonesapk.kitty.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && AudioCacheService.this.cache.contains(uri)) {
                    String path = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.extra.TO_PATH");
                    // The saved flag is set before the status moves to DOWNLOADED, so anything
                    // reacting to that status finds the item already marked saved. AUTOPLAY comes
                    // back from the downloader unchanged from the download request.
                    AudioCacheService.this.cache.setItemSaved(uri, true);
                    AudioCacheService.this.cache.setItemStatus(uri, CacheItem.CacheStatus.DOWNLOADED);
                    boolean autoPlay = intent.getBooleanExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.extra.AUTOPLAY", false);
                    Intent outIntent = new Intent();
                    outIntent.setAction("com.selvanor.freepopularringtones.androidringtonesapk.kitty.AudioCache.broadcast.DOWNLOADED");
                    outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    outIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.extra.FROM_URI", uri);
                    outIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.extra.TO_PATH", path);
                    outIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.extra.AUTOPLAY", autoPlay);
                    AudioCacheService.this.sendBroadcast(outIntent);
                }
            } else if ("com.selvanor.freepopularringtones.androidringtonesapk.kitty.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && AudioCacheService.this.cache.contains(uri)) {
                    // A cancel changes only the status. No AudioCache.* broadcast of its own is
                    // sent for it.
                    AudioCacheService.this.cache.setItemStatus(uri, CacheItem.CacheStatus.CANCELLED);
                }
            } else if ("com.selvanor.freepopularringtones.androidringtonesapk.kitty.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && AudioCacheService.this.cache.contains(uri)) {
                    AudioCacheService.this.cache.setItemStatus(uri, CacheItem.CacheStatus.ERROR);
                    String error = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.extra.ERROR_MESSAGE");
                    // A non-empty downloader message is forwarded with the song URI as FILE.
                    // Otherwise the generic broadcastError is sent, with an empty FILE.
                    if (error != null && error.length() > 0) {
                        Intent outIntent = new Intent();
                        outIntent.setAction("com.selvanor.freepopularringtones.androidringtonesapk.kitty.AudioCache.broadcast.ERROR");
                        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        outIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.extra.ERROR_MESSAGE", error);
                        outIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.extra.FILE", uri);
                        AudioCacheService.this.sendBroadcast(outIntent);
                    } else {
                        AudioCacheService.this.broadcastError();
                    }
                }
            }

        }
    }

    /**
     * Accepts loader results only for the file in loadingFile. Results for any other file are
     * ignored and leave the loading state set.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public AudioCacheLoaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.selvanor.freepopularringtones.androidringtonesapk.kitty.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.loadingFile)) {
                    // The parceled map replaces the whole backend. The previous map and its
                    // records are dropped rather than merged, and loadedFile now names the file
                    // that a later save will write back to.
                    AudioCacheService.this.loadedFile = filename;
                    Parcelable parcelable = intent.getParcelableExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.extra.AUDIO_CACHE");
                    AudioCacheService.this.cache = (AudioCacheMap) parcelable;
                    // Clears a pendingFile that named this file, so the saver receiver will not
                    // load it a second time.
                    if (filename.equals(AudioCacheService.this.pendingFile)) {
                        AudioCacheService.this.pendingFile = "";
                    }

                    // The new map needs the same status bridge that onCreate installs, or its
                    // changes would reach neither broadcasts nor the outside listener.
                    AudioCacheService.this.cache.setListener(new AudioCacheBackend.CacheListener() {
                        @Override
                        public void onStatusChanged(String songURI, CacheItem.CacheStatus status) {
                            AudioCacheService.this.broadcastStatus(songURI, status);
                            if (AudioCacheService.this.listener != null) {
                                AudioCacheService.this.listener.onStatusChanged(songURI, status);
                            }

                        }
                    });
                    Intent outIntent = new Intent();
                    outIntent.setAction("com.selvanor.freepopularringtones.androidringtonesapk.kitty.AudioCache.broadcast.LOADED");
                    outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    outIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.extra.FILENAME", filename);
                    AudioCacheService.this.sendBroadcast(outIntent);
                    // loadingFile is cleared only after LOADED is sent, so the same file can be
                    // loaded again.
                    AudioCacheService.this.loading = false;
                    AudioCacheService.this.loadingFile = "";
                }
            } else if ("com.selvanor.freepopularringtones.androidringtonesapk.kitty.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.loadingFile)) {
                    // On cancel or error the current cache and loadedFile stay as they were. Only
                    // the loading state is cleared.
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.loading = false;
                    AudioCacheService.this.loadingFile = "";
                }
            } else if ("com.selvanor.freepopularringtones.androidringtonesapk.kitty.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.loadingFile)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loading = false;
                    AudioCacheService.this.loadingFile = "";
                }
            }

        }
    }

    /**
     * Handles saver results for the file in savingFile. SAVED, CANCELLED and ERROR all clear the
     * save state and then start any pending load, so a switch requested through queueLoad goes
     * ahead even when the save failed.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public AudioCacheSaverReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.selvanor.freepopularringtones.androidringtonesapk.kitty.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFile)) {
                    Intent outIntent = new Intent();
                    outIntent.setAction("com.selvanor.freepopularringtones.androidringtonesapk.kitty.AudioCache.broadcast.SAVED");
                    outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    outIntent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.extra.FILENAME", filename);
                    AudioCacheService.this.sendBroadcast(outIntent);
                    AudioCacheService.this.saving = false;
                    AudioCacheService.this.savingFile = "";
                    if (AudioCacheService.this.pendingFile != null && AudioCacheService.this.pendingFile.length() > 0) {
                        // startLoad clears pendingFile itself when it matches. The next line also
                        // clears it unconditionally.
                        AudioCacheService.this.startLoad(AudioCacheService.this.pendingFile);
                        AudioCacheService.this.pendingFile = "";
                    }
                }
            } else if ("com.selvanor.freepopularringtones.androidringtonesapk.kitty.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFile)) {
                    // A cancelled save is reported with the cache file name through
                    // broadcastCancelled before the pending load starts.
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.saving = false;
                    AudioCacheService.this.savingFile = "";
                    if (AudioCacheService.this.pendingFile != null && AudioCacheService.this.pendingFile.length() > 0) {
                        AudioCacheService.this.startLoad(AudioCacheService.this.pendingFile);
                        AudioCacheService.this.pendingFile = "";
                    }
                }
            } else if ("com.selvanor.freepopularringtones.androidringtonesapk.kitty.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFile)) {
                    // A failed save sends only the generic error, with no message, before the
                    // pending load starts.
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.saving = false;
                    AudioCacheService.this.savingFile = "";
                    if (AudioCacheService.this.pendingFile != null && AudioCacheService.this.pendingFile.length() > 0) {
                        AudioCacheService.this.startLoad(AudioCacheService.this.pendingFile);
                        AudioCacheService.this.pendingFile = "";
                    }
                }
            }

        }
    }
}
