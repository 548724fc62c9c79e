/*
 * Shows one playlist of tracks or radio streams and drives playback through a bound AudioService,
 * with AudioCacheService used for downloads. onCreate builds the controls and either builds the
 * playlist from resource arrays or asks Radio111179_PlaylistManager to load or expand it. The
 * manager answers with local broadcasts. These replace the playlist field, hand the list to the
 * service when the service plays the same list, and redraw the RecyclerView. onStart binds the
 * player and registers three receivers; onStop saves the list, unbinds and unregisters them.
 * Context menu items set sounds after permission prompts, share text, manage downloads and open a
 * track info dialog filled by async tasks.
 */
package com.fenvanix.washingtonusa;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as click listener for the control buttons and as the adapter's item-click and context-menu
 * listener; refreshPlaylistView passes this instance to PlaylistAdapter for all three roles.
 */
public class Radio111179
extends AndromoActivity
implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Static, so every instance shares one helper; isParentReachable asks it whether the
     * "material" parent can be reached.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
    /**
     * Set by onToolbarSwatchReady only when a swatch colour arrives, and used as the background of
     * the music controls.
     */
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle, kept even when no title view exists. It is saved under
     * "StatusText" and restored in onCreate, and is compared with the no_track string to decide
     * whether a stop should blank the title.
     */
    private String statusText;
    /**
     * Null until onServiceConnected and again after onDestroy, so every use is guarded by a null
     * check or by isCurrentPlaylist.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    /**
     * When this is null, download and delete requests fall back to startService intents for
     * AudioCacheService; cancel and progress reset need it connected.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and dropped in onStop so no reconciliation runs while the screen is stopped.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated by onCreateDialog(2); onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll position.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the description inside the info dialog. It is saved while the dialog shows
     * so a recreated dialog scrolls back to the same place, and reset to 0 for each new item.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by the info dialog, each saved in and restored from the bundle; a null or empty
     * value hides that row in onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. Non-null marks a pending lookup; it is saved under
     * "GettingTrackInfo" so that a restored progress dialog's onPrepareDialog can start the fetch
     * again.
     */
    AudioItem gettingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last stream whose stats came back null or empty. hasNewHtml returns false for it,
     * so that stream is not queried again and the dialog opens with empty stats. volatile makes a
     * write from one thread visible to reads on another.
     */
    volatile String lastBad7Html;
    /**
     * True when the track resources must go through the playlist manager; this gates loading in
     * onCreate, saving in onStop and re-syncing in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from the notification; cleared after its first
     * use so auto-play happens at most once.
     */
    private boolean autoPlayFirst;
    private boolean retained;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu finds the refresh item; start and stop of the refresh
     * animation act on it only when present.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh animation requested before the menu existed. onCreateOptionsMenu replays
     * it, and it survives recreation through the bundle.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the menu keeps the refresh item; set for expandable playlists and saved in the
     * bundle.
     */
    private boolean refreshActionNeeded;
    /**
     * True while the info dialog is meant to be open; onPrepareDialog only fills the view when it
     * is set, and OK or cancel clears it.
     */
    boolean showingTrackInfo;
    /**
     * This screen's playlist. It is replaced by the service's instance when both describe the same
     * list, and by the manager's instance after a load or expand.
     */
    private Playlist playlist;
    private CacheBinding pendingCacheTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 marks unset; onCreate replaces it with the accent colour, and it is passed to
     * AppInfo.getAppName when building fallback share text.
     */
    int fallbackColor = -1;
    /**
     * Pending sound request across permission prompts and the settings screen, -1 meaning none.
     * The type is 1, 2 or 3 and doubles as the permission request code; the index is the playlist
     * position.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    private PlaybackMode playbackMode = PlaybackMode.STREAM;
    /**
     * Created once and reused, so a new message replaces the text of the same toast instead of
     * stacking another one.
     */
    private Toast toast = null;
    private int textColor;
    private int tintColor;
    /**
     * Together with serviceBindRequested, this stops onStart from binding twice and tells onStop
     * whether there is a binding to release.
     */
    private boolean serviceConnected = false;
    private boolean serviceBindRequested = false;
    /**
     * Gate the ringtone, notification and alarm entries both when the context menu is built and
     * when a choice is handled.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled;
    private boolean shareActionVisible;
    /**
     * Phase of the blinking time display; flipped on each blinker run.
     */
    private boolean titleBlinkVisible;
    private final Handler handler;
    private int displayRotation;
    /**
     * Track index from the "AutoPlayTrack" launch extra, -1 for none; it takes priority over
     * autoPlayFirst and is reset after use.
     */
    private int autoPlayTrack;
    /**
     * Connection for AudioService. The same object is passed to bindService in onStart and
     * playTrack and to unbindService in onStop, so the serviceConnected and serviceBindRequested
     * flags must stay in step with it.
     */
    private ServiceConnection playerConnection = new ServiceConnection(){

        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder is cast to ServiceBinder; if its reference yields null, the null checks
            // below skip the playlist work.
            Radio111179.this.audioService = (AudioService)((ServiceBinder)iBinder).serviceReference.get();
            Radio111179.this.serviceConnected = true;
            // Controls are refreshed before any playlist work, but updateNowPlaying itself acts
            // only when the service already plays this list.
            Radio111179.this.updateNowPlaying();
            // Reconnecting to this list while it is paused restarts the blinking time, the same as
            // a Paused broadcast would.
            if (Radio111179.this.audioService != null && Radio111179.this.isCurrentPlaylist() && Radio111179.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                if (Radio111179.this.blinker != null) {
                    Radio111179.this.blinker.start();
                }
            }
            if (Radio111179.this.playlist != null && Radio111179.this.audioService != null) {
                Playlist playlist = Radio111179.this.audioService.getPlaylist();
                // A service with no playlist, or an empty one, is given ours without starting
                // playback; setAutoStart(false) leaves starting to playTrack or the play button.
                if (playlist == null || playlist.size() == 0) {
                    Radio111179.this.audioService.setPlaylist(Radio111179.this.playlist);
                    Radio111179.this.audioService.playerType = 3;
                    Radio111179.this.audioService.setAutoStart(false);
                } else if (Radio111179.this.playlist.isSamePlaylist(playlist)) {
                    Radio111179.this.playlist = playlist;
                    Radio111179.this.audioService.playerType = 3;
                    Radio111179.this.audioService.setAutoStart(false);
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter)Radio111179.this.recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(playlist);
                    }
                }
                // An explicit AutoPlayTrack index wins over autoPlayFirst. Both are cleared after
                // use, so a later reconnect does not start playback again. Like refreshPlaylistView,
                // autoPlayFirst plays only while the service is stopped or paused on another list.
                if (Radio111179.this.autoPlayTrack >= 0) {
                    Radio111179.this.playTrack(Radio111179.this.autoPlayTrack);
                    Radio111179.this.autoPlayTrack = -1;
                    Radio111179.this.autoPlayFirst = false;
                } else if (Radio111179.this.autoPlayFirst) {
                    // Example: with the service paused on this same list, nothing plays, so a
                    // track the user paused is not replaced by index 0.
                    if (Radio111179.this.audioService.isStopped() || Radio111179.this.audioService.isPaused() && !Radio111179.this.playlist.isSamePlaylist(Radio111179.this.audioService.getPlaylist())) {
                        Radio111179.this.playTrack(0);
                    }
                    Radio111179.this.autoPlayFirst = false;
                }
            }
        }

        // Only the flag is cleared; audioService keeps its last reference until onDestroy sets it
        // to null.
        public final void onServiceDisconnected(ComponentName componentName) {
            Radio111179.this.serviceConnected = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection(){

        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Casts the binder the same way as the player connection and marks the cache as bound.
            Radio111179.this.cacheService = (AudioCacheService)((ServiceBinder)iBinder).serviceReference.get();
            Radio111179.this.cacheBound = true;
            // changeFile runs before loadIfNotMissing, and the second call names this screen's own
            // cache file.
            Radio111179.this.cacheService.changeFile("audio_cache.dat");
            Radio111179.this.cacheService.loadIfNotMissing("Radio111179_cache.dat");
        }

        public final void onServiceDisconnected(ComponentName componentName) {
            Radio111179.this.cacheBound = false;
            // A disconnect also drops pendingCacheTask along with the bound flag.
            Radio111179.this.pendingCacheTask = null;
        }
    };
    /**
     * Each run toggles the time view between VISIBLE (0) and INVISIBLE (4). INVISIBLE keeps the
     * view's space, so the controls do not shift while the paused time flashes. The Paused
     * broadcast starts it; Preparing, Stopped and Playing stop it and force the view back to
     * VISIBLE.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        public final void run() {
            if (Radio111179.this.currentTimeView != null) {
                if (Radio111179.this.titleBlinkVisible) {
                    Radio111179.this.currentTimeView.setVisibility(0);
                } else {
                    Radio111179.this.currentTimeView.setVisibility(4);
                }
                // The flag flips after it is applied, so the first run after a start with the flag
                // false hides the view.
                Radio111179.this.titleBlinkVisible = !Radio111179.this.titleBlinkVisible;
            }
        }
    });
    /**
     * Polls the service position once a second while it plays, reposting itself on the view it
     * updated. It stops rescheduling as soon as isPlaying is false. updateNowPlaying removes any
     * queued copy before posting, so only one chain runs.
     */
    private Runnable progressUpdater = new Runnable(){

        public final void run() {
            if (Radio111179.this.audioService != null) {
                if (Radio111179.this.seekBar != null) {
                    int n = Radio111179.this.audioService.getPosition();
                    // A position of -1 means the service has none, and the time reads 0:00.
                    if (n != -1) {
                        Radio111179.this.seekBar.setProgress(n);
                        Radio111179.this.setCurrentTime(TimeFormatter.format(n));
                    } else {
                        Radio111179.this.seekBar.setProgress(n);
                        Radio111179.this.setCurrentTime("0:00");
                    }
                    if (Radio111179.this.audioService.isPlaying()) {
                        Radio111179.this.seekBar.postDelayed(Radio111179.this.progressUpdater, 1000L);
                    }
                } else {
                    // Without a seek bar the repost goes through currentTimeView, which
                    // setCurrentTime looks up just before.
                    int n = Radio111179.this.audioService.getPosition();
                    if (n != -1) {
                        Radio111179.this.setCurrentTime(TimeFormatter.format(n));
                    } else {
                        Radio111179.this.setCurrentTime("0:00");
                    }
                    if (Radio111179.this.audioService.isPlaying()) {
                        Radio111179.this.currentTimeView.postDelayed(Radio111179.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    public Radio111179() {
        // Both colours start equal until applyThemeColor replaces them; displayRotation and
        // autoPlayTrack use -1 for none.
        this.textColor = -536870913;
        this.tintColor = -536870913;
        this.shareMenuEnabled = true;
        this.shareActionVisible = true;
        this.titleBlinkVisible = false;
        this.handler = new Handler();
        this.displayRotation = -1;
        this.autoPlayTrack = -1;
    }

    /**
     * Builds the "listening to" text for an item. Example: title "Song", artist "A", no album,
     * year "1999" gives "Song (A, 1999)". A web link adds a space and its uri. With no title, the
     * uri alone is used. A null item, or one with neither title nor uri, yields "".
     */
    private String describeTrack(AudioItem item) {
        String string = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Present parts are joined in artist, album, year order with ", ". Example: artist
                // "A", album "B" and no year give "Song (A, B)".
                if (hasArtist || hasAlbum || hasYear) {
                    string = title + " (";
                    if (hasArtist) {
                        string = string + artist;
                        if (hasAlbum) {
                            string = string + ", " + album;
                        }
                        if (hasYear) {
                            string = string + ", " + year;
                        }
                    } else if (hasAlbum) {
                        string = string + album;
                        if (hasYear) {
                            string = string + ", " + year;
                        }
                    } else if (hasYear) {
                        string = string + year;
                    }
                    title = string + ")";
                }
                string = title;
                // A shareable uri is appended after a space. Example: "Song (A, B)" with uri "u"
                // becomes "Song (A, B) u".
                if (item.hasShareableUri()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    string = title + item.uri;
                }
            } else {
                String feedTitle = item.uri;
                if (feedTitle != null && feedTitle.length() > 0) {
                    string = item.uri;
                }
            }
        }
        // Non-empty text is wrapped in the listening_to format; callers test for "" to fall back
        // to the app name.
        return string.length() > 0 ? this.getString(R.string.listening_to, new Object[]{string}) : "";
    }

    /**
     * Sets a ringtone (1), notification sound (2) or alarm sound (3) for playlist index n2 once
     * WRITE_EXTERNAL_STORAGE is granted. Type n is stored with the index and used as the
     * permission request code, so onRequestPermissionsResult knows which sound was asked for. Menu
     * type 3 becomes sound type 4, which getSoundTypeName calls the alarm sound.
     */
    private void setSoundWithPermission(int n, int n2) {
        this.pendingRingtoneType = n;
        this.pendingTrackIndex = n2;
        // 0 is PackageManager.PERMISSION_GRANTED, so any other result needs a request first.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // After an earlier refusal the platform advises a rationale; the dialog explains it,
            // and only its OK button sends the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener(){

                    public final void onClick(DialogInterface dialogInterface, int n) {
                        switch (n) {
                            // -1 is the positive button. The request uses the stored type as
                            // request code and keeps the pending fields for the result callback.
                            case -1: {
                                ActivityCompat.requestPermissions(Radio111179.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio111179.this.pendingRingtoneType);
                                return;
                            }
                            // -2 is the negative button; it drops the pending request.
                            case -2: {
                                Radio111179.this.pendingRingtoneType = -1;
                                Radio111179.this.pendingTrackIndex = -1;
                                return;
                            }
                        }
                        // Any other button also drops the pending request.
                        Radio111179.this.pendingRingtoneType = -1;
                        Radio111179.this.pendingTrackIndex = -1;
                    }
                }, new DialogInterface.OnCancelListener(){

                    public final void onCancel(DialogInterface dialogInterface) {
                        Radio111179.this.pendingRingtoneType = -1;
                        Radio111179.this.pendingTrackIndex = -1;
                    }
                });
                // Both request paths return here with the pending fields still set, since the
                // answer comes later in onRequestPermissionsResult.
                return;
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, n);
                return;
            }
        } else {
            // Already granted, so the sound is set at once; a type outside 1 to 3 does nothing.
            switch (n) {
                case 1: {
                    this.setRingtone(n2, 1);
                    break;
                }
                case 2: {
                    this.setRingtone(n2, 2);
                    break;
                }
                case 3: {
                    this.setRingtone(n2, 4);
                    break;
                }
            }
        }
        // Cleared after acting so a later activity result cannot repeat the request.
        this.pendingRingtoneType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks the manager service to load the saved JSON playlist, passing maxAgeMillis as
     * MAX_AGE_MILLISECS. onCreate and onRestart pass 86400000 ms (24 hours); onCreate passes 0
     * while track info is showing or pending. The answer comes as PLAYLIST_LOADED, or as
     * PLAYLIST_NOT_LOADED, which makes the receiver expand from resources.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.fenvanix.washingtonusa.Radio111179.PlaylistManager.action.LOAD", null, this, Radio111179_PlaylistManager.class);
        intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME", "Radio111179_playlist.json");
        intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * The task and item are cleared first, so the progress dialog's cancel handler and
     * onSaveInstanceState no longer treat a fetch as pending. The rest runs on the handler, which
     * was created on the thread that constructed the activity.
     */
    // The track info callbacks clear the pending lookup, reset the scroll and drop the old dialog.
    void resetTrackInfo() { this.trackInfoTask = null; this.gettingTrackInfoItem = null; }
    void refreshTrackInfo() { this.trackInfoScrollY = 0; }
    void clearTrackInfoDialog() { this.removeDialog(2); }

    void showTrackInfoDialog(final AudioItem audioItem, final ShoutcastStats shoutcastStats) {
        this.trackInfoTask = null;
        this.gettingTrackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable(){

                public final void run() {
                    // The progress dialog (id 3) is removed rather than dismissed, so
                    // onCreateDialog builds it anew for the next lookup.
                    Radio111179.this.removeDialog(3);
                    String shoutcastString;
                    // Stats count only when present and not the shared empty instance. Then the
                    // title gets the stream's current song after a blank line, for example
                    // "Station", two separators, then "Song". The stats text lists online state,
                    // listeners, peak, maximum and bitrate, one per line.
                    if (shoutcastStats != null && shoutcastStats != ShoutcastStats.empty()) {
                        String separator = System.getProperty("line.separator");
                        Radio111179.this.trackInfoTitle = shoutcastStats.getSongTitle().length() > 0 ? audioItem.title + separator + separator + shoutcastStats.getSongTitle() : audioItem.title;
                        shoutcastString = Radio111179.this.getString(shoutcastStats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator
                                + Radio111179.this.getString(R.string.metadata_current_listeners, new Object[]{shoutcastStats.currentListeners, shoutcastStats.uniqueListeners}) + separator
                                + Radio111179.this.getString(R.string.metadata_peak_listeners, new Object[]{shoutcastStats.peakListeners}) + separator
                                + Radio111179.this.getString(R.string.metadata_max_listeners, new Object[]{shoutcastStats.maxListeners}) + separator
                                + Radio111179.this.getString(R.string.metadata_bitrate, new Object[]{shoutcastStats.bitrate});
                    } else {
                        Radio111179.this.trackInfoTitle = audioItem.title;
                        shoutcastString = "";
                    }
                    Radio111179.this.trackInfoShoutcast = shoutcastString;
                    // Artist, album and year are blanked, so onPrepareDialog hides those rows for
                    // this item.
                    Radio111179.this.trackInfoArtist = "";
                    Radio111179.this.trackInfoAlbum = "";
                    Radio111179.this.trackInfoYear = "";
                    Radio111179.this.trackInfoDescription = audioItem.description;
                    Radio111179.this.trackInfoScrollY = 0;
                    // showingTrackInfo must be set before showDialog(2), because onPrepareDialog
                    // fills the view only when it is true.
                    Radio111179.this.showingTrackInfo = true;
                    Radio111179.this.showDialog(2);
                    Radio111179.this.hasNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Applies the shuffle mode to our playlist and to the service's playlist, which can be
     * separate objects. It then stores the mode's name under PLAYLIST_MODE in the shared
     * AudioActivity preferences, where getPlaybackOrder reads it for the next build or load.
     * commit writes synchronously. A null or empty message skips the toast, as the options menu
     * calls do.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String string) {
        SharedPreferences sharedPreferences;
        SharedPreferences.Editor editor;
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }
        Playlist playlist = null;
        if (this.audioService != null) {
            playlist = this.audioService.getPlaylist();
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        if ((sharedPreferences = this.getAppPreferences()) != null && (editor = sharedPreferences.edit()) != null) {
            editor.putString("PLAYLIST_MODE", shuffleMode.name());
            editor.commit();
        }
        if (string != null && string.length() > 0) {
            this.showToast(string);
        }
    }

    /**
     * Repeat mode reaches the service through its setter, then our playlist, then REPEAT_MODE,
     * which getRepeatMode applies to each playlist the manager delivers.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String string) {
        SharedPreferences sharedPreferences;
        SharedPreferences.Editor editor;
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        if ((sharedPreferences = this.getAppPreferences()) != null && (editor = sharedPreferences.edit()) != null) {
            editor.putString("REPEAT_MODE", repeatMode.name());
            editor.commit();
        }
        if (string != null && string.length() > 0) {
            this.showToast(string);
        }
    }

    /**
     * Both buttons share one listener that tells them apart by the button value. Back or an
     * outside tap reaches the cancel listener, so every way out of the dialog ends in a handler
     * that acts on or clears the pending request.
     */
    private void showPermissionDialog(String string, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(string).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only when the service is playing this activity's own list. Example: the
        // service playing another screen's list leaves the play button visible here.
        int playingThisList = playing && this.isCurrentPlaylist() ? 1 : 0;
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (playingThisList != 0) {
                // 8 is GONE and 0 is VISIBLE, so of the two buttons found, one takes the slot and
                // the other is hidden.
                this.playButton.setVisibility(8);
            } else {
                this.playButton.setVisibility(0);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (playingThisList != 0) {
                this.pauseButton.setVisibility(0);
            } else {
                this.pauseButton.setVisibility(8);
            }
        }
    }

    /**
     * True for any non-null uri other than lastBad7Html; false for null or for the last stream
     * whose stats came back empty.
     */
    private boolean hasNewHtml(String string) {
        if (string != null && !string.equals(this.lastBad7Html)) {
            return true;
        }
        return false;
    }

    /**
     * Used when Settings.System.canWrite is false. OK opens the system write-settings screen for
     * this package with request code 50; onActivityResult then checks again and continues with
     * setSoundWithPermission. The negative button, any other button and cancel drop the pending
     * request.
     */
    private void requestSettingsPermission(int n, int n2) {
        this.pendingRingtoneType = n;
        this.pendingTrackIndex = n2;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener(){

            public final void onClick(DialogInterface dialogInterface, int n) {
                switch (n) {
                    case -1: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.fenvanix.washingtonusa"));
                        Radio111179.this.startActivityForResult(intent, 50);
                        return;
                    }
                    case -2: {
                        Radio111179.this.pendingRingtoneType = -1;
                        Radio111179.this.pendingTrackIndex = -1;
                        return;
                    }
                }
                Radio111179.this.pendingRingtoneType = -1;
                Radio111179.this.pendingTrackIndex = -1;
            }
        }, new DialogInterface.OnCancelListener(){

            public final void onCancel(DialogInterface dialogInterface) {
                Radio111179.this.pendingRingtoneType = -1;
                Radio111179.this.pendingTrackIndex = -1;
            }
        });
    }

    private void showToast(String string) {
        // Null and empty text are ignored. The toast is made once with empty text, and each call
        // replaces its text before showing.
        if (string != null && string.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(string);
                this.toast.show();
            }
        }
    }

    /**
     * n == -1 means no swatch colour was given. The text colour then comes from the toolbar theme,
     * or keeps its previous value if the theme attribute is missing. The tint is the theme's
     * secondary colour for that text colour, or equals it without a theme. Play, pause and stop
     * icons are recoloured with SRC_IN, which keeps each icon's shape; the title and time get the
     * same colour as text.
     */
    private void applyThemeColor(int n) {
        if (n == -1) {
            int n3 = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (n3 != 0) {
                n = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, n3));
                this.textColor = n;
            }
        } else {
            this.textColor = n;
        }
        this.tintColor = this.textColor;
        int n2 = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (n2 != 0) {
            this.tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, n2), this.textColor);
        }
        ImageView playView = (ImageView)this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView)this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView)this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.textColor);
        }
        TextView timeView = (TextView)this.findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.textColor);
        }
        ImageView stopView = (ImageView)this.findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * n is a playlist index and n2 a sound type of 1, 2 or 4; getSoundTypeName throws for other
     * types. Checks run in order: storage mounted, a playlist, a valid item, not a live stream,
     * and a phone radio for ringtones. Each failure shows a long toast and stops. On success
     * SetRingtoneService receives the item, the playlist folder and the type, and its RINGTONE_SET
     * or ERROR broadcast reaches SetRingtoneReceiver.
     */
    private void setRingtone(int n, int n2) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem audioItem = null;
                if (this.playlist.isValidIndex(n)) {
                    audioItem = this.playlist.getItem(n);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getSoundTypeName(n2)}), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!this.hasPhoneService() && n2 == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.fenvanix.washingtonusa.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.fenvanix.washingtonusa.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.fenvanix.washingtonusa.SetRingtoneService.RINGTONE_TYPE", n2);
                    this.startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getSoundTypeName(n2)}), Toast.LENGTH_LONG).show();
    }

    private void setCurrentTime(String string) {
        // The view is looked up once and cached; onStop does not clear this cache, unlike the
        // title view.
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(string);
        }
    }

    /**
     * Marks n as current in our playlist, then acts only if the adapter has an item at n and the
     * service exists. It hands the playlist to the service and sends the play action with
     * TRACK_INDEX n through startService, which delivers the intent while bound as well. Clearing
     * trackTitleView makes updateNowPlaying fetch fresh now-playing text. Without a connection it
     * binds again, and onServiceConnected refreshes the controls; otherwise they refresh now.
     */
    private void playTrack(int n) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(n);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        if ((playlistAdapter != null ? (AudioItem)playlistAdapter.getItem(n) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoStart(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.fenvanix.washingtonusa.extra.TRACK_INDEX", n);
            this.startService(intent);
            this.trackTitleView = null;
            if (!this.serviceConnected) {
                this.serviceBindRequested = true;
                this.bindService(intent, this.playerConnection, 1);
                return;
            }
            this.updateNowPlaying();
        }
    }

    private void setTrackTitle(String string) {
        // statusText is updated before the view lookup, so it holds the text even when the layout
        // has no title view.
        this.statusText = string;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(string);
        }
    }

    /**
     * Names sound types 1, 2 and 4 for toasts; any other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int n) {
        switch (n) {
            case 1: {
                return this.getString(R.string.ringtone);
            }
            case 2: {
                return this.getString(R.string.notification_sound);
            }
            case 4: {
                return this.getString(R.string.alarm_sound);
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + n);
            }
        }
    }

    private static String getEventName() {
        // Returns "radio_event": "Radio" lowercased plus "_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the manager to rebuild the playlist from the four resource arrays. A playlist built
     * from an expander with no tracks (folder, automatic source, stored order, repeat off, class
     * name as id) is set as the manager's current playlist before the intent goes out.
     * SAVE_AFTER_EXPANDING is set to true. The refresh animation starts now and stops on
     * PLAYLIST_EXPANDED or ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.fenvanix.washingtonusa.Radio111179.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio111179_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.folder = "Radio111179/radio_playlist_482854_504518_111179";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = this.getPlaybackOrder();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.id = this.getClass().getName();
        Radio111179_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILES_RES_ID", R.array.Radio111179_track_files);
        intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio111179_track_titles);
        intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio111179_track_descriptions);
        intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio111179_track_types);
        intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME", "Radio111179_playlist.json");
        intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call or swaps the playlist into the existing one, scrolls
     * to the row saved by saveListState, then runs any pending auto-play. Example: AutoPlayTrack 2
     * with the service stopped plays index 2. With the service paused on this same list nothing
     * plays, yet autoPlayTrack is still reset to -1.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio111179));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        // getPreferences(0) is this activity's private file, separate from the shared
        // AudioActivity file that holds the modes.
        SharedPreferences sharedPreferences = this.getPreferences(0);
        if (sharedPreferences != null) {
            int n = sharedPreferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(n);
            }
        }
        // Without a service both auto-play flags stay set, so onServiceConnected handles them
        // later.
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean isCurrent = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !isCurrent) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                // With no AutoPlayTrack and no first-track request there is nothing to start.
                if (!this.autoPlayFirst) {
                    return;
                }
                boolean isCurrent = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !isCurrent) {
                    this.playTrack(0);
                }
            }
            this.autoPlayFirst = false;
        }
    }

    private SharedPreferences getAppPreferences() {
        // Private preferences file named for AudioActivity; the shuffle and repeat modes are
        // stored here.
        return this.getSharedPreferences("com.fenvanix.washingtonusa.AudioActivity", 0);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Stored name, else OFF. valueOf throws IllegalArgumentException for a name that is not a
        // RepeatMode constant.
        String storedMode = this.getAppPreferences().getString("REPEAT_MODE", null);
        return storedMode != null ? Playlist.RepeatMode.valueOf(storedMode) : Playlist.RepeatMode.OFF;
    }

    /**
     * Precedence: the stored PLAYLIST_MODE, then our playlist's mode, then the service's mode,
     * then SEQUENTIAL. Example: nothing stored, no playlist and a bound service in SHUFFLE gives
     * SHUFFLE.
     */
    private Playlist.ShuffleMode getPlaybackOrder() {
        String storedMode = this.getAppPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode shuffleMode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;
        if (shuffleMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Saves the first fully visible row (0 when the layout reports -1 for none), plus the
     * playlist's player state and current index. It runs in onPause and before a refresh, so
     * refreshPlaylistView scrolls back to the same row.
     */
    private void saveListState() {
        if (this.layoutManager != null) {
            int n2 = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (n2 == -1) {
                n2 = 0;
            }
            SharedPreferences sharedPreferences = this.getPreferences(0);
            SharedPreferences.Editor editor;
            if (sharedPreferences != null && (editor = sharedPreferences.edit()) != null) {
                editor.putInt("listIndex", n2);
                if (this.playlist != null) {
                    editor.putString("playerState", this.playlist.playerState.name());
                    editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    private boolean isCurrentPlaylist() {
        // True only when the service and playlist both exist and isSamePlaylist matches; most
        // controls and broadcasts are ignored otherwise.
        if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist())) {
            return true;
        }
        return false;
    }

    private boolean canWriteSettings() {
        // Settings.System.canWrite exists from API 23; on earlier versions this returns true
        // without a check.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        // 0 is TelephonyManager.PHONE_TYPE_NONE. A missing TelephonyManager counts as having a
        // phone, so only a device reporting no phone radio is refused ringtones.
        if (telephonyManager == null || telephonyManager.getPhoneType() != 0) {
            return true;
        }
        return false;
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise it records the
     * request for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the action view if present and drops any request that has not been replayed.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Acts only when the service plays this list. The title is set only when trackTitleView is
     * null, so text from broadcasts stays in place; playTrack and onStop null the view to force a
     * refresh. While playing, the queued progress update is removed and one new chain is started.
     */
    private void updateNowPlaying() {
        if (this.audioService != null && this.isCurrentPlaylist()) {
            if (this.audioService.hasCurrentTrack()) {
                if (this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }
                int n = this.audioService.getPosition();
                String string = n != -1 ? TimeFormatter.format(n) : "0:00";
                this.setCurrentTime(string);
                if (this.audioService.isPlaying() && this.currentTimeView != null) {
                    this.currentTimeView.removeCallbacks(this.progressUpdater);
                    this.currentTimeView.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.setCurrentTime("0:00");
            }
            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.fenvanix.washingtonusa.Radio111179.PlaylistManager.action.SAVE", null, this, Radio111179_PlaylistManager.class);
        intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME", "Radio111179_playlist.json");
        // The manager reads the playlist from its static current slot, so the slot is set before
        // the SAVE intent is sent.
        Radio111179_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    // Keeps the service's current track selected when a reloaded playlist replaces the one it plays.
    private void restorePlaybackPosition(Playlist playlist) {
        if (this.audioService != null && playlist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // When the service already plays this exact playlist there is nothing to realign;
                // only its state is copied below.
                if (!servicePlaylist.equals(this.playlist)) {
                    // A different list altogether leaves the service untouched.
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    int n = servicePlaylist.getCurrentIndex();
                    // If the service's index no longer points at its current item, the item is
                    // looked up in the new list, first by indexOf and then by its uri. Example:
                    // the service's current item sits at 3 in the reloaded list, so 3 becomes
                    // current.
                    if (n == -1 || !AudioItem.areSame(servicePlaylist.getItem(n), this.audioService.getCurrentItem())) {
                        AudioItem audioItem = this.audioService.getCurrentItem();
                        if (audioItem != null) {
                            n = playlist.indexOf(audioItem);
                            if (n == -1) {
                                n = playlist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            n = -1;
                        }
                    }
                    if (playlist.isValidIndex(n)) {
                        playlist.setCurrentIndex(n);
                    }
                }
                // The new playlist takes the service's playback state.
                playlist.playerState = this.audioService.getState();
            }
            // The service plays the new instance from here on, including when it had no playlist
            // before.
            this.audioService.setPlaylist(playlist);
            this.audioService.playerType = 3;
        }
    }

    @Override
    public final void onItemClick(int n) {
        // A negative position, such as -1 for no position, is ignored.
        if (n < 0) {
            return;
        }
        this.playTrack(n);
        Radio111179.getEventName();
        this.getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int n) {
        if (this.playlist != null) {
            if (!this.playlist.isValidIndex(n)) {
                return;
            }
            AudioItem audioItem = this.playlist.getItem(n);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, n, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneMenuEnabled && this.hasPhoneService()) {
                contextMenu.add(1, n, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                contextMenu.add(2, n, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                contextMenu.add(3, n, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                contextMenu.add(4, n, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio111179_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared static helper whether the "material" parent can be reached.
        return Radio111179.parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int n, int n2, Intent intent) {
        if (n == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRingtoneType != -1 && this.pendingTrackIndex != -1) {
                    this.setSoundWithPermission(this.pendingRingtoneType, this.pendingTrackIndex);
                }
            } else {
                this.pendingRingtoneType = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(n, n2, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int n = view.getId();
            if (n == R.id.play) {
                if (this.audioService == null) return;
                {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    n = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.fenvanix.washingtonusa.extra.TRACK_INDEX", n);
                    intent.putExtra("com.fenvanix.washingtonusa.extra.PLAYER_TYPE", 3);
                    this.startService(intent);
                    Radio111179.getEventName();
                    this.getActivityTitleForAnalytics();
                    return;
                }
            }
            if (n == R.id.pause) {
                if (this.audioService == null) return;
                {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    return;
                }
            }
            if (n == R.id.stop) {
                if (this.audioService == null) return;
                {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    return;
                }
            }
            // Prev and next go to the service only when it plays this list; otherwise they move
            // our playlist's cursor and redraw the rows, without playing.
            if (n == R.id.prev) {
                if (this.isCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                    return;
                }
                if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter == null) return;
                    adapter.notifyDataSetChanged();
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            if (n == R.id.next) {
                if (this.isCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                    return;
                }
                if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter == null) return;
                    adapter.notifyDataSetChanged();
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            // Shuffle toggles on the stored order: SEQUENTIAL becomes SHUFFLE, and any other value
            // becomes SEQUENTIAL.
            if (n == R.id.indicator_shuffle) {
                if (this.getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                    return;
                }
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                return;
            }
            if (n == R.id.indicator_repeat) {
                // A null playlist or mode counts as OFF, so the cycle runs OFF, ONE_TRACK,
                // ALL_TRACKS and back to OFF.
                switch (this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        return;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        return;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        return;
                    }
                }
                return;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(itemId);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    // The item must be set before showDialog(3), because onPrepareDialog reads it
                    // to choose and start the fetch.
                    this.gettingTrackInfoItem = audioItem;
                    this.showDialog(3);
                }
            }
            return true;
        }
        Intent intent = null;
        int n = 0;
        switch (groupId) {
            case 1: {
                if (this.ringtoneMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.setSoundWithPermission(1, itemId);
                        return true;
                    }
                    this.requestSettingsPermission(1, itemId);
                    return true;
                }
                break;
            }
            case 2: {
                if (this.notificationMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.setSoundWithPermission(2, itemId);
                        return true;
                    }
                    this.requestSettingsPermission(2, itemId);
                    return true;
                }
                break;
            }
            case 3: {
                if (this.alarmMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.setSoundWithPermission(3, itemId);
                        return true;
                    }
                    this.requestSettingsPermission(3, itemId);
                    return true;
                }
                break;
            }
            case 4: {
                if (this.shareMenuEnabled) {
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            String string = this.describeTrack(audioItem);
                            // Text that describeTrack cannot build falls back to listening_to with
                            // the app name.
                            String text = string.length() == 0 ? this.getString(R.string.listening_to, new Object[]{AppInfo.getAppName(this, this.fallbackColor)}) : string;
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                        return true;
                    }
                }
                break;
            }
            default: {
                switch (groupId) {
                    // Downloads the item and plays it when done. A PendingIntent wraps a PLAY
                    // intent for the service carrying the index, playlist id, manager action
                    // prefix, title and a second PendingIntent that reloads the JSON playlist.
                    // Each PendingIntent gets its own RequestCodes.next() code, because
                    // PendingIntents differing only in extras would otherwise match one another.
                    case 11: {
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(itemId);
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                int requestCode = RequestCodes.next();
                                Playlist currentPlaylist = this.playlist;
                                String title = audioItem.title;
                                Intent playIntent = new Intent("com.fenvanix.washingtonusa.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.fenvanix.washingtonusa.extra.TRACK_INDEX", itemId);
                                playIntent.putExtra("com.fenvanix.washingtonusa.extra.PLAYER_TYPE", 3);
                                if (currentPlaylist != null) {
                                    playIntent.putExtra("com.fenvanix.washingtonusa.extra.PLAYLIST_ID", currentPlaylist.id);
                                }
                                playIntent.putExtra("com.fenvanix.washingtonusa.extra.PLAYLIST_MANAGER_PREFIX", Radio111179_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.fenvanix.washingtonusa.extra.TITLE", title);
                                }
                                Intent loadIntent = Radio111179_PlaylistManager.createLoadIntent(this, "Radio111179_playlist.json");
                                playIntent.putExtra("com.fenvanix.washingtonusa.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                if (pendingIntent != null) {
                                    // A connected cache service downloads directly; otherwise a
                                    // DOWNLOAD intent with AUTOPLAY and the PendingIntent starts
                                    // AudioCacheService.
                                    if (this.cacheService != null) {
                                        this.cacheService.download(audioItem.uri, false, true, pendingIntent);
                                        break;
                                    }
                                    Intent downloadIntent = new Intent("com.fenvanix.washingtonusa.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.fenvanix.washingtonusa.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.fenvanix.washingtonusa.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.fenvanix.washingtonusa.extra.AUTOPLAY_INTENT", pendingIntent);
                                    this.startService(downloadIntent);
                                    break;
                                }
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                        return true;
                    }
                    // Plain download with AUTOPLAY false; live streams and items that are not
                    // downloadable are skipped.
                    case 12: {
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(itemId);
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                if (this.cacheService != null) {
                                    this.cacheService.downloadFile(audioItem.uri);
                                    return true;
                                }
                                intent = new Intent("com.fenvanix.washingtonusa.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.fenvanix.washingtonusa.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.fenvanix.washingtonusa.extra.AUTOPLAY", false);
                                this.startService(intent);
                                return true;
                            }
                        }
                        return true;
                    }
                    // Cancelling needs a connected cache service; without one nothing happens.
                    case 13: {
                        if (this.playlist != null && this.cacheService != null) {
                            AudioItem audioItem = this.playlist.getItem(itemId);
                            if (audioItem != null) {
                                this.cacheService.cancelDownload(audioItem.uri);
                                return true;
                            }
                        }
                        return true;
                    }
                    case 14:
                    case 15: {
                        this.playTrack(itemId);
                        break;
                    }
                    // Pause and stop act only when the chosen row is the current track of the list
                    // the service plays.
                    case 16: {
                        if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoStart(false);
                            intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                            this.startService(intent);
                            return true;
                        }
                        return true;
                    }
                    case 17: {
                        if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoStart(false);
                            intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                            this.startService(intent);
                            return true;
                        }
                        return true;
                    }
                    // Resets the item's stored progress to 0, stopping playback first when it is
                    // the playing track. n records whether anything changed, and only then are the
                    // rows redrawn.
                    case 18: {
                        if (this.audioService != null && this.playlist != null) {
                            if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                this.audioService.playerType = 3;
                                this.audioService.setAutoStart(false);
                                this.audioService.stopPlayback();
                                if (this.cacheService != null) {
                                    this.cacheService.setProgress2(this.playlist.getUri(itemId), 0);
                                }
                                n = 1;
                            } else if (this.cacheService != null) {
                                this.cacheService.setProgress2(this.playlist.getUri(itemId), 0);
                                n = 1;
                            }
                            if (n != 0) {
                                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                    return true;
                                }
                            }
                        }
                        return true;
                    }
                    // Deletes the cached file, directly through a connected service or with a
                    // DELETE intent otherwise.
                    case 19: {
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(itemId);
                            if (audioItem != null) {
                                if (this.cacheService != null) {
                                    this.cacheService.deleteCachedFile(audioItem.uri);
                                    return true;
                                }
                                intent = new Intent("com.fenvanix.washingtonusa.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.fenvanix.washingtonusa.extra.FROM_URI", audioItem.uri);
                                this.startService(intent);
                                return true;
                            }
                        }
                        return true;
                    }
                    default: {
                        return super.onContextItemSelected(menuItem);
                    }
                }
                Radio111179.getEventName();
                this.getActivityTitleForAnalytics();
                return true;
            }
        }
        return true;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio111179_activity_title);
        // The stub inflates radio_controls. setInflatedId(-1) is View.NO_ID, so the inflated root
        // keeps its own id; a null result hides the stub.
        ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(8);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton)this.findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        // Row changes do not alter the RecyclerView's own size, so it can skip a relayout of
        // itself.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.fallbackColor == -1) {
            this.fallbackColor = AppInfo.getAccentColor(this);
        }
        boolean fromNotification = false;
        boolean trackInfoPending;
        // A restored bundle brings back the dialog and refresh state; a pending lookup counts as
        // track info showing when choosing the load age below.
        if (bundle != null) {
            trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            this.lastBad7Html = bundle.getString("LastBad7Html");
            this.gettingTrackInfoItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            if (this.gettingTrackInfoItem != null) {
                trackInfoPending = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.refreshActionNeeded = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = this.getIntent();
        // Launch extras are read only on a fresh start, so recreating the activity does not repeat
        // auto-play.
        if (intent != null && bundle == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Example: a launch from the notification leaves autoPlayFirst false, so reopening the
        // screen does not start the first track.
        this.autoPlayFirst = bundle == null && !fromNotification;
        // While the manager is loading, no new load is sent and its broadcast updates the list. An
        // expand in progress also shows the refresh animation.
        if (Radio111179_PlaylistManager.isLoading(this)) {
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio111179_track_types, R.array.Radio111179_track_files);
                this.refreshActionNeeded = this.playlistExpandable;
            }
            if (Radio111179_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        } else {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio111179_track_types, R.array.Radio111179_track_files);
            if (this.playlistExpandable) {
                this.refreshActionNeeded = true;
                // Sends 86400000 ms (24 hours), or 0 while track info is showing or pending.
                this.loadPlaylist(!this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // Lists that need no expanding are built directly from the resource arrays and
                // shown at once, with no round trip through the manager.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.folder = "Radio111179/radio_playlist_482854_504518_111179";
                playlistExpander = playlistExpander.addTracks(this, R.array.Radio111179_track_files, R.array.Radio111179_track_titles, R.array.Radio111179_track_descriptions, R.array.Radio111179_track_types);
                playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistExpander.shuffleMode = this.getPlaybackOrder();
                playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
                playlistExpander.id = this.getClass().getName();
                this.playlist = playlistExpander.build();
                this.refreshPlaylistView();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume on this screen.
        this.setVolumeControlStream(3);
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        // Display rotation is recorded once at creation.
        Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // -1 takes the text colour from the toolbar theme until a swatch arrives in
        // onToolbarSwatchReady.
        this.applyThemeColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int n) {
        switch (n) {
            default: {
                return super.onCreateDialog(n);
            }
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){

                    public final void onClick(DialogInterface dialogInterface, int n) {
                        Radio111179.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener(){

                    public final void onCancel(DialogInterface dialogInterface) {
                        Radio111179.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops a running fetch with cancel(true) and forgets the item and the
                // dialog; with no task running, nothing is cleared.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){

                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Radio111179.this.trackInfoTask != null) {
                            Radio111179.this.trackInfoTask.cancel(true);
                            Radio111179.this.trackInfoTask = null;
                            Radio111179.this.gettingTrackInfoItem = null;
                            Radio111179.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, so the share item sits in the toolbar with its
        // icon; otherwise it is removed.
        if (this.shareActionVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item stays only for expandable lists. A request made before the menu existed
        // is replayed now that the item can be found.
        if (this.refreshActionNeeded) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Retries the content ad in the same container that onCreate used.
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancelling the fetch keeps its completion from acting on this destroyed activity;
        // audioService is nulled so late callbacks see no service.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.gettingTrackInfoItem = null;
        this.audioService = null;
        if (this.blinker != null) {
            this.blinker.stop();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean bl;
        switch (menuItem.getItemId()) {
            // The current-track item only shows a no_current_track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                bl = true;
                break;
            }
            case R.id.refresh: {
                this.saveListState();
                this.expandPlaylist();
                Radio111179.getEventName();
                this.getActivityTitleForAnalytics();
                bl = true;
                break;
            }
            // Repeat items need a playlist; without one they fall through to the superclass.
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    bl = true;
                    break;
                }
                bl = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    bl = true;
                    break;
                }
                bl = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    bl = true;
                    break;
                }
                bl = false;
                break;
            }
            case R.id.share: {
                // Prefers the service's now-playing text, unless it is the no_track placeholder,
                // plus a shareable uri. It then tries our playlist's current item through
                // describeTrack, then the app name. Example: now playing "X" with uri "u" shares
                // the listening_to text for "X", a space, then "u".
                String shareText = "";
                if (this.audioService != null && this.audioService.hasCurrentTrack()) {
                    String string = this.audioService.getNowPlayingText();
                    if (string != null && string.length() > 0 && !string.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, new Object[]{string});
                    }
                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + audioItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = this.describeTrack(this.playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = this.getString(R.string.listening_to, new Object[]{AppInfo.getAppName(this, this.fallbackColor)});
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                bl = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                bl = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                bl = true;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                bl = true;
                break;
            }
            default: {
                bl = false;
                break;
            }
        }
        // Unhandled items go to the superclass, and false is returned only when it also declines.
        if (!bl) {
            bl = super.onOptionsItemSelected(menuItem);
            if (!bl) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving here keeps the scroll row and player state even if the process ends after the
        // pause; retained is cleared so that only a later retain call sets it.
        this.saveListState();
        this.retained = false;
    }

    @Override
    protected void onPrepareDialog(int n, Dialog dialog) {
        super.onPrepareDialog(n, dialog);
        if (n == 2) {
            if (!this.showingTrackInfo || this.trackInfoView == null) {
                return;
            }
            TextView titleView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
            if (titleView != null) {
                titleView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
            }
            View heading = this.trackInfoView.findViewById(R.id.artist_heading);
            View view = this.trackInfoView.findViewById(R.id.artist_line);
            TextView textView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(0);
                }
                if (view != null) {
                    view.setVisibility(0);
                }
                if (textView != null) {
                    textView.setText(this.trackInfoArtist);
                    textView.setVisibility(0);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(8);
                }
                if (view != null) {
                    view.setVisibility(8);
                }
                if (textView != null) {
                    textView.setVisibility(8);
                }
            }
            heading = this.trackInfoView.findViewById(R.id.album_heading);
            view = this.trackInfoView.findViewById(R.id.album_line);
            textView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(0);
                }
                if (view != null) {
                    view.setVisibility(0);
                }
                if (textView != null) {
                    textView.setText(this.trackInfoAlbum);
                    textView.setVisibility(0);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(8);
                }
                if (view != null) {
                    view.setVisibility(8);
                }
                if (textView != null) {
                    textView.setVisibility(8);
                }
            }
            heading = this.trackInfoView.findViewById(R.id.year_heading);
            view = this.trackInfoView.findViewById(R.id.year_line);
            textView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(0);
                }
                if (view != null) {
                    view.setVisibility(0);
                }
                if (textView != null) {
                    textView.setText(this.trackInfoYear);
                    textView.setVisibility(0);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(8);
                }
                if (view != null) {
                    view.setVisibility(8);
                }
                if (textView != null) {
                    textView.setVisibility(8);
                }
            }
            heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            view = this.trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(0);
                }
                if (view != null) {
                    view.setVisibility(0);
                }
                if (textView != null) {
                    textView.setText(this.trackInfoShoutcast);
                    textView.setVisibility(0);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(8);
                }
                if (view != null) {
                    view.setVisibility(8);
                }
                if (textView != null) {
                    textView.setVisibility(8);
                }
            }
            heading = this.trackInfoView.findViewById(R.id.description_heading);
            view = this.trackInfoView.findViewById(R.id.description_line);
            textView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(0);
                }
                if (view != null) {
                    view.setVisibility(0);
                }
                if (textView != null) {
                    textView.setText(this.trackInfoDescription);
                    textView.setVisibility(0);
                    // The scroll is posted so it runs after the dialog lays out the new text;
                    // scrolling before layout would have no content height to scroll into.
                    final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable(){

                            public final void run() {
                                scrollView.scrollTo(0, Radio111179.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(8);
                }
                if (view != null) {
                    view.setVisibility(8);
                }
                if (textView != null) {
                    textView.setVisibility(8);
                }
            }
        } else {
            if (n != 3) return;
            // Dialog 3 starts the fetch for the stored item. Live streams query stream stats
            // unless hasNewHtml rejects the uri, in which case the dialog opens at once with empty
            // stats. Assets go through AssetInfoTask and other items through RemoteInfoTask.
            final AudioItem audioItem = this.gettingTrackInfoItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    if (this.hasNewHtml(audioItem.uri)) {
                        this.gettingTrackInfoItem = audioItem;
                        StreamInfoTask.Listener streamListener = new StreamInfoTask.Listener(){

                            public void onError(String url, int errorCode) {}
                            public void onResult(ShoutcastStats shoutcastStats) {
                                if (shoutcastStats == null || shoutcastStats == ShoutcastStats.empty()) {
                                    Radio111179.this.lastBad7Html = audioItem.uri;
                                }
                                Radio111179.this.showTrackInfoDialog(audioItem, shoutcastStats);
                            }
                        };
                        StreamInfoTask streamInfoTask = new StreamInfoTask(new Radio111179$15(this, audioItem));
                        this.trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    this.showTrackInfoDialog(audioItem, ShoutcastStats.empty());
                    return;
                }
                this.gettingTrackInfoItem = audioItem;
                TrackInfoCallback infoListener = new Radio111179$16(this, audioItem);
                StreamInfoTask.Listener statsListener = new StreamInfoTask.Listener(){

                    public void onError(String url, int errorCode) {}
                    public void onResult(ShoutcastStats shoutcastStats) {
                        Radio111179.this.showTrackInfoDialog(audioItem, null);
                    }
                };
                if (audioItem.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(infoListener);
                    this.trackInfoTask = assetInfoTask;
                    try {
                        String uri = audioItem.uri;
                        String folder = this.playlist != null ? this.playlist.folder
                                : "Radio111179/radio_playlist_482854_504518_111179";
                        // Example: folder "F" and uri "a.mp3" open "F/a.mp3"; a null or empty
                        // folder opens the uri alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetInfoTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException iOException) {
                        // When the asset cannot be opened, the lookup is cleared and the dialog
                        // opens with the item's own title and description, posted to run after
                        // this prepare call.
                        iOException.printStackTrace();
                        this.trackInfoTask = null;
                        this.gettingTrackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable(){

                                public final void run() {
                                    Radio111179.this.showTrackInfoDialog(audioItem, null);
                                }
                            });
                        }
                        return;
                    }
                }
                RemoteInfoTask remoteInfoTask = new RemoteInfoTask(infoListener);
                this.trackInfoTask = remoteInfoTask;
                remoteInfoTask.execute(new String[]{audioItem.uri});
                return;
            }
            // With no item to fetch, the progress dialog is removed in a post that runs after the
            // current showDialog call returns.
            if (this.handler != null) {
                this.handler.post(new Runnable(){

                    public final void run() {
                        Radio111179.this.removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int n, String[] arrstring, int[] arrn) {
        switch (n) {
            case 1: {
                if (arrn.length > 0 && arrn[0] == 0) {
                    this.setRingtone(this.pendingTrackIndex, 1);
                }
                break;
            }
            case 2: {
                if (arrn.length > 0 && arrn[0] == 0) {
                    this.setRingtone(this.pendingTrackIndex, 2);
                }
                break;
            }
            case 3: {
                if (arrn.length > 0 && arrn[0] == 0) {
                    this.setRingtone(this.pendingTrackIndex, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(n, arrstring, arrn);
                break;
            }
        }
        this.pendingRingtoneType = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        // Only expandable lists re-sync. An EXPANDED status expands again, a SAVED status reloads
        // with a 24-hour limit, and other statuses leave the list as it is; AdManager.resume also
        // runs only on this path.
        super.onRestart();
        if (!this.playlistExpandable) {
            return;
        }
        AdManager.resume();
        PlaylistStatus playlistStatus = Radio111179_PlaylistManager.readStatus(this);
        if (playlistStatus == PlaylistStatus.EXPANDED) {
            this.expandPlaylist();
        } else if (playlistStatus == PlaylistStatus.SAVED) {
            this.loadPlaylist(86400000L);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        View scrollView;
        super.onSaveInstanceState(bundle);
        if (this.gettingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.gettingTrackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastBad7Html);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null && (scrollView = this.trackInfoView.findViewById(R.id.scrollview)) != null) {
            this.trackInfoScrollY = scrollView.getScrollY();
            bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.refreshActionNeeded);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Playback mode is re-read on each start, so a change made elsewhere applies when the
        // screen returns.
        this.playbackMode = PodcastPreferences.getPlaybackMode(this);
        // Binds with the START action and PLAYER_TYPE 3; flag 1 is Context.BIND_AUTO_CREATE, so
        // binding creates the service if it is not running.
        if (!this.serviceConnected && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            Intent intent = new Intent("com.fenvanix.washingtonusa.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.fenvanix.washingtonusa.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.playerConnection, 1);
        }
        // Each receiver is registered only when null, and onStop nulls it after unregistering, so
        // registrations and unregistrations pair up.
        if (this.audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fenvanix.washingtonusa.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.fenvanix.washingtonusa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.fenvanix.washingtonusa.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.fenvanix.washingtonusa.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.fenvanix.washingtonusa.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fenvanix.washingtonusa.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.fenvanix.washingtonusa.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fenvanix.washingtonusa.Radio111179.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.fenvanix.washingtonusa.Radio111179.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.fenvanix.washingtonusa.Radio111179.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.fenvanix.washingtonusa.Radio111179.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.fenvanix.washingtonusa.Radio111179.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
            }
        }
        // Refreshes from a service that is already bound; a new bind refreshes in
        // onServiceConnected instead.
        this.updateNowPlaying();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The list is saved only when the manager is not loading or expanding, so a save never
        // overwrites the file a load is reading.
        if (this.playlistExpandable && !Radio111179_PlaylistManager.isLoading(this)) {
            this.savePlaylist();
        }
        // A running reconciliation is cancelled so its loop stops at the next item.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // The binding is released whether it has connected or is still pending. Both flags are
        // then reset so the next onStart binds again.
        if (this.serviceConnected || this.serviceBindRequested) {
            this.unbindService(this.playerConnection);
            this.serviceConnected = false;
            this.serviceBindRequested = false;
        }
        if (this.audioReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Cached views are dropped and the progress chain removed, so nothing reposts while
        // stopped; later calls look the views up again.
        this.trackTitleView = null;
        if (this.currentTimeView != null) {
            this.currentTimeView.removeCallbacks(this.progressUpdater);
        }
        this.seekBar = null;
        // The refresh animation is collapsed; a manager job still running does not restart it, but
        // onRestart may start a new expand.
        this.stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int n, int n2) {
        if (n != -1) {
            this.toolbarColor = n;
            LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColor(n2);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // audio_main supplies the recycler, controls stub and ad container that onCreate looks up
        // by id.
        this.setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the service's local broadcasts, registered in onStart. Every broadcast is ignored
     * unless the service plays this activity's list, so another screen's playback never changes
     * these controls.
     */
    public class AudioServiceReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String string2 = intent.getAction();
            if (!Radio111179.this.isCurrentPlaylist()) {
                return;
            }
            if ("com.fenvanix.washingtonusa.broadcast.STATE_CHANGED".equals(string2)) {
                // The STATE extra must name a PlaybackState, since valueOf throws for anything
                // else.
                String state = intent.getStringExtra("com.fenvanix.washingtonusa.extra.STATE");
                intent.getIntExtra("com.fenvanix.washingtonusa.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows pause early and resets the time to 0:00. The blink stops
                    // with the view forced VISIBLE, because a stop mid-cycle could leave it
                    // INVISIBLE.
                    case Preparing: {
                        if (Radio111179.this.audioService != null) {
                            Radio111179.this.setTrackTitle(Radio111179.this.audioService.getNowPlayingText());
                        }
                        Radio111179.this.updatePlayPauseButtons(true);
                        if (Radio111179.this.blinker != null && Radio111179.this.currentTimeView != null) {
                            Radio111179.this.blinker.stop();
                            Radio111179.this.currentTimeView.setVisibility(0);
                        }
                        if (Radio111179.this.seekBar != null) {
                            Radio111179.this.seekBar.setProgress(0);
                        }
                        Radio111179.this.setCurrentTime("0:00");
                        break;
                    }
                    case Stopped: {
                        if (Radio111179.this.seekBar == null) {
                            Radio111179.this.seekBar = (SeekBar)Radio111179.this.findViewById(R.id.seekbar);
                        }
                        if (Radio111179.this.seekBar != null) {
                            Radio111179.this.seekBar.setProgress(0);
                        }
                        Radio111179.this.setCurrentTime("0:00");
                        Radio111179.this.updatePlayPauseButtons(false);
                        if (Radio111179.this.blinker != null && Radio111179.this.currentTimeView != null) {
                            Radio111179.this.blinker.stop();
                            Radio111179.this.currentTimeView.setVisibility(0);
                        }
                        // The title is blanked on stop unless it already shows the no_track
                        // placeholder.
                        if (Radio111179.this.statusText != null && !Radio111179.this.statusText.equals(Radio111179.this.getString(R.string.no_track))) {
                            Radio111179.this.setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        Radio111179.this.updateNowPlaying();
                        Radio111179.this.updatePlayPauseButtons(true);
                        if (Radio111179.this.blinker != null && Radio111179.this.currentTimeView != null) {
                            Radio111179.this.blinker.stop();
                            Radio111179.this.currentTimeView.setVisibility(0);
                        }
                        break;
                    }
                    case Paused: {
                        Radio111179.this.updatePlayPauseButtons(false);
                        if (Radio111179.this.blinker != null) {
                            Radio111179.this.blinker.start();
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // The rows redraw after any state change so their indicators follow playback.
                RecyclerView.Adapter adapter = Radio111179.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.fenvanix.washingtonusa.broadcast.POSITION_CHANGED".equals(string2)) {
                if (Radio111179.this.seekBar != null) {
                    // SEEK_POSITION defaults to 0 when the extra is missing.
                    int n = intent.getIntExtra("com.fenvanix.washingtonusa.extra.SEEK_POSITION", 0);
                    Radio111179.this.seekBar.setProgress(n);
                    Radio111179.this.setCurrentTime(TimeFormatter.format(n));
                    return;
                }
                int n = intent.getIntExtra("com.fenvanix.washingtonusa.extra.SEEK_POSITION", 0);
                Radio111179.this.setCurrentTime(TimeFormatter.format(n));
                return;
            }
            if ("com.fenvanix.washingtonusa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(string2)) {
                String text = intent.getStringExtra("com.fenvanix.washingtonusa.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes no_track. New text that arrives while stopped
                // blanks the title, unless the title already shows no_track.
                if (text != null && text.length() != 0) {
                    if (Radio111179.this.audioService != null && Radio111179.this.audioService.getState() == AudioService.PlaybackState.Stopped && Radio111179.this.statusText != null && !Radio111179.this.statusText.equals(Radio111179.this.getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = Radio111179.this.getString(R.string.no_track);
                }
                Radio111179.this.setTrackTitle(text);
                return;
            }
            if ("com.fenvanix.washingtonusa.broadcast.TRACK_CHANGED".equals(string2)) {
                return;
            }
            String string;
            // An error message, when present, replaces the track title.
            if ("com.fenvanix.washingtonusa.broadcast.ERROR".equals(string2) && (string = intent.getStringExtra("com.fenvanix.washingtonusa.extra.ERROR_MESSAGE")) != null) {
                Radio111179.this.setTrackTitle(string);
            }
        }
    }

    final class CacheSyncTask
    extends AsyncTask {
        Radio111179 activity;

        @Override
        protected final Object doInBackground(Object ... objects) {
            Playlist playlist = this.activity.playlist;
            boolean bl2 = false;
            if (playlist != null && this.activity.cacheService != null) {
                boolean storageAvailable = NetworkUtils.isCacheAvailable();
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
                if (this.activity.audioService != null) {
                    // bl says whether the service plays this list; only then is the service's
                    // current item matched against rows.
                    boolean bl = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    AudioItem currentItem = bl ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int n = this.activity.playlist.size();
                    bl2 = false;
                    for (int i = 0; i < n && !this.isCancelled(); ++i) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem == null) continue;
                        String string = audioItem.uri;
                        boolean bl5 = audioItem.isSameAs(currentItem);
                        if (this.activity.cacheService.isTracked(string)) {
                            CacheItem cacheItem = this.activity.cacheService.getCacheItem(string);
                            // A record marked downloaded whose file is missing, or whose storage
                            // is unavailable, is unmarked.
                            if (cacheItem.downloaded) {
                                boolean exists = storageAvailable && this.activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(this.activity.cacheService.getCachePath(cacheItem.fileName)).exists();
                                if (!exists) {
                                    this.activity.cacheService.setDownloaded(string, false);
                                    bl2 = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean exists = storageAvailable && this.activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(this.activity.cacheService.getCachePath(cacheItem.fileName)).exists();
                                if (exists) {
                                    this.activity.cacheService.setDownloaded(string, true);
                                } else {
                                    this.activity.cacheService.setStatus(string, CacheItem.CacheState.NONE);
                                }
                                bl2 = true;
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued items resume downloading when downloads are allowed. Rows
                            // left in PLAYING or STREAMING that are not the service's current
                            // track of this list become STOPPED.
                            if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    this.activity.cacheService.downloadFile(audioItem.uri);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!bl || !bl5)) {
                                this.activity.cacheService.setStatus(string, CacheItem.CacheState.STOPPED);
                                bl2 = true;
                            }
                        }
                        // The current track of this list takes STREAMING, PLAYING or PAUSED from
                        // the service; a stopped service changes nothing here.
                        if (!bl || !bl5) continue;
                        if (this.activity.audioService.isPlaying()) {
                            if (this.activity.audioService.isStreaming()) {
                                this.activity.cacheService.setStatus(string, CacheItem.CacheState.STREAMING);
                            } else {
                                this.activity.cacheService.setStatus(string, CacheItem.CacheState.PLAYING);
                            }
                            bl2 = true;
                            continue;
                        }
                        if (!this.activity.audioService.isPaused()) continue;
                        this.activity.cacheService.setStatus(string, CacheItem.CacheState.PAUSED);
                        bl2 = true;
                    }
                } else {
                    // Without a service only file presence is reconciled, using the same rules as
                    // above.
                    int n = this.activity.playlist.size();
                    bl2 = false;
                    for (int i = 0; i < n && !this.isCancelled(); ++i) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem == null) continue;
                        String string = audioItem.uri;
                        if (!this.activity.cacheService.isTracked(string)) continue;
                        CacheItem cacheItem = this.activity.cacheService.getCacheItem(string);
                        if (cacheItem.downloaded) {
                            boolean exists = storageAvailable && this.activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(this.activity.cacheService.getCachePath(cacheItem.fileName)).exists();
                            if (exists) continue;
                            this.activity.cacheService.setDownloaded(string, false);
                        } else {
                            if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) continue;
                            boolean exists = storageAvailable && this.activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(this.activity.cacheService.getCachePath(cacheItem.fileName)).exists();
                            if (exists) {
                                this.activity.cacheService.setDownloaded(string, true);
                            } else {
                                this.activity.cacheService.setStatus(string, CacheItem.CacheState.NONE);
                            }
                        }
                        bl2 = true;
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService audioCacheService = this.activity.cacheService;
            }
            return new Boolean(bl2);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object object) {
            Boolean result = (Boolean)object;
            // A cancelled run or one with no change leaves the list as drawn.
            if (!this.isCancelled() && result && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class PlaylistManagerReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String string = intent.getAction();
            if ("com.fenvanix.washingtonusa.Radio111179.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(string)) {
                // Decided before the field changes: the service takes the new list only if it had
                // none or was playing the old one.
                boolean bl = Radio111179.this.audioService != null && (Radio111179.this.audioService.getPlaylist() == null || Radio111179.this.audioService.getPlaylist().isSamePlaylist(Radio111179.this.playlist));
                Playlist.RepeatMode repeatMode = Radio111179.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Radio111179.this.getPlaybackOrder();
                Playlist playlist = Radio111179_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Radio111179.this.playlist = playlist;
                    // Every load or expand takes the stored repeat mode and the order from
                    // getPlaybackOrder, whatever the saved file held.
                    Radio111179.this.playlist.repeatMode = repeatMode;
                    Radio111179.this.playlist.shuffleMode = shuffleMode;
                    Radio111179.this.restorePlaybackPosition(Radio111179.this.playlist);
                    Radio111179.this.refreshPlaylistView();
                    // Only a loaded list is written back through savePlaylist; an expanded one
                    // relies on SAVE_AFTER_EXPANDING.
                    Radio111179.this.savePlaylist();
                    if (bl) {
                        Radio111179.this.audioService.setPlaylist(Radio111179.this.playlist);
                        Radio111179.this.audioService.playerType = 3;
                    }
                    Radio111179.this.updateNowPlaying();
                    // A reload while the service is paused on this list restarts the blinking time
                    // that the new views would otherwise lack.
                    if (Radio111179.this.audioService != null && Radio111179.this.isCurrentPlaylist() && Radio111179.this.audioService.getState() == AudioService.PlaybackState.Paused && Radio111179.this.blinker != null) {
                        Radio111179.this.blinker.start();
                    }
                }
                return;
            }
            if ("com.fenvanix.washingtonusa.Radio111179.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(string)) {
                Radio111179.this.expandPlaylist();
                return;
            }
            if ("com.fenvanix.washingtonusa.Radio111179.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(string)) {
                boolean bl = Radio111179.this.audioService != null && (Radio111179.this.audioService.getPlaylist() == null || Radio111179.this.audioService.getPlaylist().isSamePlaylist(Radio111179.this.playlist));
                Playlist.RepeatMode repeatMode = Radio111179.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Radio111179.this.getPlaybackOrder();
                Playlist playlist = Radio111179_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Radio111179.this.playlist = playlist;
                    Radio111179.this.playlist.repeatMode = repeatMode;
                    Radio111179.this.playlist.shuffleMode = shuffleMode;
                    Radio111179.this.restorePlaybackPosition(Radio111179.this.playlist);
                    Radio111179.this.refreshPlaylistView();
                    if (bl) {
                        Radio111179.this.audioService.setPlaylist(Radio111179.this.playlist);
                        Radio111179.this.audioService.playerType = 3;
                    }
                }
                // The refresh animation stops even when the manager delivered no playlist.
                Radio111179.this.stopRefreshAnimation();
                return;
            }
            // Only ERROR_EXPANDING needs action, stopping the refresh animation; save and load
            // errors change nothing. valueOf throws for a status name that is not a PlaylistStatus
            // constant.
            if (!"com.fenvanix.washingtonusa.Radio111179.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(string) && "com.fenvanix.washingtonusa.Radio111179.PlaylistManager.broadcast.ERROR".equals(string)) {
                String status = intent.getStringExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            Radio111179.this.stopRefreshAnimation();
                            return;
                        }
                        default: {
                            return;
                        }
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String string = intent.getAction();
            if ("com.fenvanix.washingtonusa.SetRingtoneService.RINGTONE_SET".equals(string)) return;
            if ("com.fenvanix.washingtonusa.SetRingtoneService.ERROR".equals(string)) return;
        }
    }

}
