/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts whose actions start with getActionPrefix().
 * Every status change is written by setStatus to a private SharedPreferences file, so the static
 * getStatus, isLoading, isSaving and isExpanding checks can read it from any context. The result
 * of a load or expand is kept in the static loadedPlaylist. EXPAND and SAVE work on that playlist,
 * so they need an earlier LOAD or setLoadedPlaylist. CANCEL is caught in onStartCommand on the
 * main thread, where it sets flags that the worker checks.
 */
package com.fenvanix.washingtonusa;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio111168_PlaylistManager extends IntentService {

    /**
     * Also names the status preferences file, with the trailing dot removed.
     */
    public static String getActionPrefix() {
        return "com.fenvanix.washingtonusa.Radio111168.PlaylistManager.";
    }

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL in onStartCommand. Once true, later LOAD and EXPAND handling in this
     * instance reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Holds the current load or save operation so the main thread can mark it CANCELLED.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so it outlives a single service instance; EXPAND and SAVE read it.
     */
    private static Playlist loadedPlaylist;
    private LocalBroadcastManager broadcastManager;

    /**
     * The STATUS extra carries the current status name. The filename and playlist id are added
     * only when non-null, so receivers can tell which operation failed.
     */
    private void broadcastError(String filename, String expandedPlaylistId) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME", filename);
        if (expandedPlaylistId != null)
            intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING) ? true : false;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so callers see an expansion as
     * busy either way.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus stat = getStatus(context);
        return ((stat == PlaylistStatus.LOADING) || (stat == PlaylistStatus.EXPANDING)) ?
                true : false;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus stat = getStatus(context);
        return ((stat == PlaylistStatus.SAVING) || (stat == PlaylistStatus.EXPANDING)) ?
                true : false;
    }

    /**
     * Returns null on cancel, failure, staleness, a missing file or an IO error. A cancelled open
     * leaves the status at LOADING. A maxAgeMilliseconds of zero or less skips the age check.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null)
            return result;
        try {
            // start is taken before the load, so age compares the file's timestamp with when
            // loading began. For example, with the daily limit of 86,400,000 ms, a timestamp
            // 90,000,000 ms before start gives STALE. A negative age, a timestamp in the future,
            // is stale too.
            long start = System.currentTimeMillis();
            loader.load(this, filename);
            if (loader.isCancelled())
                return result;
            if (loader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                return result;
            }
            long age = start - loader.timestamp;
            if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) {
                setStatus(PlaylistStatus.STALE);
                return result;
            }
            // The playlist is built only after the cancel, failure and age checks pass.
            // AudioService is told before onHandleIntent sends its broadcast.
            result = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(result);
            return result;
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
            return result;
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            return result;
        }
    }

    /**
     * Reads STATUS from the file that setStatus writes and gives UNKNOWN when the key is absent.
     * valueOf throws IllegalArgumentException if the stored text is not a constant name, but
     * setStatus only stores name().
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = context.getSharedPreferences(getActionPrefix()
                .substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            if (sharedPrefs.contains("STATUS"))
                status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS",
                        PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public Radio111168_PlaylistManager() {
        super("Radio111168_PlaylistManager");
    }

    static void setLoadedPlaylist(Playlist loadedPlaylist) {
        Radio111168_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING plus an ERROR broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename))
            savePlaylistError(filename, null);
        else {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the field so onDestroy sees it. While the status is SAVING, onDestroy
            // leaves it running.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(intent);
            } catch (IOException ex) {
                ex.printStackTrace();
                savePlaylistError(filename, null);
            }
        }
    }

    private void savePlaylistError(String filename, String expandedPlaylistId) {
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, expandedPlaylistId);
    }

    /**
     * commit writes synchronously, so a getStatus called from another component right after sees
     * the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPrefs = getSharedPreferences(getActionPrefix()
                .substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", status.name());
                prefsEditor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not cancelled on destroy, so the file write can finish. Other
        // pending or running loads are marked CANCELLED.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning()))
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.fenvanix.washingtonusa.Radio111168.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is set before the filename is checked, so even an invalid request passes
                // through it.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME");
                // The default is one day, 24*60*60*1000 = 86,400,000 ms. createLoadIntent passes
                // 0, which turns the age check off.
                long maxAgeMilliseconds = intent.getLongExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000); // daily
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
                    // Checked after the load returns. A CANCEL flag, a cancelled loader or a
                    // cancelled expander replaces whatever status loadPlaylist left with
                    // CANCELLED_LOADING.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before the broadcast, so receivers can call getLoadedPlaylist
                            // straight away.
                            loadedPlaylist = playlist;
                            broadcastIntent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME", filename);
                            broadcastIntent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status is the one loadPlaylist left (NOT_FOUND, STALE or
                        // ERROR_LOADING), which lets receivers tell why nothing loaded.
                        broadcastIntent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if ("com.fenvanix.washingtonusa.Radio111168.PlaylistManager.action.EXPAND".equals(action)) {
                Playlist result = null;
                setStatus(PlaylistStatus.EXPANDING);
                // Reads the static playlist once, so the rest of the expansion uses the same base
                // even if it is replaced.
                Playlist basePlaylist = loadedPlaylist;
                if (basePlaylist != null) {
                    String basePlaylistId = basePlaylist.id;
                    int filesResId = intent.getIntExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test. savePlaylist then rejects it with
                    // ERROR_SAVING.
                    boolean saveExpandedPlaylist = !"".equals(filename) &&
                            intent.getBooleanExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // The do-while(false) lets each break skip straight to the checks below.
                    // result stays null, which leads to ERROR_EXPANDING.
                    do {
                        if (cancelled) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, basePlaylist.id);
                            return;
                        }
                        if (basePlaylist == null)
                            break;
                        Resources res = getResources();
                        if (res == null)
                            break;
                        expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
                        if (expander == null)
                            break;
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypesString = res.getStringArray(trackTypesResId);
                        // The expander starts from the base playlist's arrays before expand is
                        // called with the resource arrays.
                        expander.titles = basePlaylist.titles;
                        expander.trackTypes = basePlaylist.trackTypes;
                        expander.descriptions = basePlaylist.descriptions;
                        expander.files = basePlaylist.files;
                        result = expander
                                .expand(files, titles, descriptions, trackTypesString)
                                .build();
                    } while (false);
                    // Catches a cancellation made through expander.cancel() while expand was
                    // running.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylistId);
                        return;
                    }
                    if (result != null) {
                        // EXPANDED is set and AudioService is told before the broadcast.
                        // loadedPlaylist is then replaced by the expanded result.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(result);
                        if (result != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = result;
                            broadcastIntent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.PLAYLIST_ID", result.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // savePlaylist moves the status on to SAVED or ERROR_SAVING, so EXPANDED
                        // is not the final status when saving is requested.
                        if (saveExpandedPlaylist)
                            savePlaylist(result, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.fenvanix.washingtonusa.Radio111168.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME");
                // If nothing has been loaded, this passes null and savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(Radio111168_PlaylistManager.getLoadedPlaylist(), filename);
            } else if ("com.fenvanix.washingtonusa.Radio111168.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.fenvanix.washingtonusa.Radio111168.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The max age of 0 turns off the staleness check, so a saved playlist loads whatever its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.fenvanix.washingtonusa.Radio111168.PlaylistManager.action.LOAD", null, context, Radio111168_PlaylistManager.class);
        intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

}
