/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and drives playback
 * by binding to AudioService and sending it play, pause, stop, previous and next intents. The
 * playlist is either built at once from four resource arrays or, when Playlist.isExpandable says
 * so, loaded or expanded by the Radio111173_PlaylistManager service, which hands the result back
 * through its static getLoadedPlaylist and announces it by local broadcast. Binding and the three
 * broadcast receivers are set up in onStart and torn down in onStop, so the screen only follows
 * the service while it is visible. Track details use two managed dialogs: id 3 shows progress
 * while a background task reads the stream or file, then showTrackInfo swaps it for id 2. A long
 * press on a row opens a context menu whose group id picks the action and whose item id carries
 * the track index, leading to sharing, track info, ringtone setting behind the write-settings and
 * storage permissions, or cache downloads.
 */
package com.fenvanix.washingtonusa;

import android.Manifest;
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
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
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
 * Passes itself to the PlaylistAdapter as context, item-click listener and context-menu listener,
 * and is the click listener for its own control buttons, so row taps, long presses and control
 * taps all come back to methods of this class.
 */
public class Radio111173 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Obtained in onCreate; every receiver registers on it in onStart and unregisters in onStop,
     * so these broadcasts stay inside the app and are only handled between those two calls.
     */
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, so after onStop it
     * still points at the last bound service until a new connection replaces it.
     */
    private AudioService audioService;
    /**
     * True between onServiceConnected and either onServiceDisconnected or onStop; playTrack checks
     * it to choose between refreshing the controls and binding again.
     */
    private boolean serviceBound = false;
    /**
     * Set when bindService is called and cleared in onStop; it stops onStart from binding twice
     * while a connection is still pending, and lets onStop unbind even if onServiceConnected never
     * arrived.
     */
    private boolean bindRequested = false;
    
    /**
     * Receives the AudioService binding requested in onStart and playTrack; on connect it syncs
     * the controls and decides which playlist the service should hold.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is this app's ServiceBinder, so the service is read from its
            // serviceReference field rather than through a bound interface; the null checks that
            // follow cover an empty result.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // The controls are refreshed before the playlist logic below, since the service may
            // already be playing when the screen appears.
            updatePlayerControls();
            // A paused service on this playlist makes the time blink at once, matching what the
            // Paused broadcast does when the pause happens while the screen is open.
            if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                startBlinking();
            }
            // Three outcomes: the service holds a non-empty playlist that is the same as ours, so
            // its instance replaces ours and the adapter shows its current index and state; it
            // holds none or an empty one, so ours is handed over; or it holds a different
            // non-empty playlist, which is left untouched so that other playback isn't disturbed.
            if ((playlist != null) && (audioService != null)) {
                Playlist playingPlaylist = audioService.getPlaylist();
                if ((playingPlaylist != null) && (playingPlaylist.size() != 0)) {
                    if (playlist.isSamePlaylist(playingPlaylist)) {
                        playlist = playingPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playingPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                // A track index from the launching intent is played once here and then cleared
                // together with autoPlayPending, so refreshPlaylistView won't start it a second
                // time; unlike there, the service state isn't checked first.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                // Set only on a fresh launch not coming from the notification. Track 0 starts when
                // the service is stopped or paused on another playlist; if it is playing or paused
                // on this one, nothing starts. Either way the flag is cleared, so it fires at most
                // once.
                if (autoPlayPending) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its old reference, so code that checks
            // audioService != null still sees a service after an unexpected disconnect.
            serviceBound = false;
        }
    };
    
    /**
     * On connect the cache service gets changeFile with audio_cache.dat before loadIfNotMissing
     * with Radio111173_cache.dat. While cacheService is null, the context-menu cache actions start
     * AudioCacheService with an intent instead of calling it.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            cacheService.changeFile("audio_cache.dat");
            cacheService.loadIfNotMissing("Radio111173_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Disconnect clears cacheListener as well as the flag; cacheService itself keeps its
            // last value.
            cacheBound = false;
            cacheListener = null;
        }
    };
    
    /**
     * Reschedules itself every 1000 ms only while the service reports isPlaying, so the chain ends
     * by itself on pause or stop and updatePlayerControls must restart it. It posts to the seek
     * bar when one exists and otherwise to the time view, which is why onStop removes it from
     * both.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means none is known: the text reads 0:00 and the -1 goes to
                    // the bar unchanged, where ProgressBar clamps it to its range.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                // Without a seek bar only the time text is updated, and the next run is posted on
                // currentTimeView instead.
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };
    
    /**
     * Before API 23 there is no runtime write-settings permission, so true is returned; from API
     * 23 on, Settings.System.canWrite decides. The context menu uses the result to choose between
     * setRingtoneWithPermission and requestWriteSettings.
     */
    private boolean canWriteSettings() {
        boolean result = true;
    
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        
        return result;
    }
    
    /**
     * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE; a missing
     * manager counts as having telephony. A false result hides the ringtone menu entry and makes
     * setRingtoneFromTrack refuse TYPE_RINGTONE.
     */
    private boolean hasTelephony() {
        boolean result = true;
        
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }
        
        return result;
    }

    /**
     * Toolbar swatch applied as the music controls background; it keeps its default of 0 until
     * onToolbarSwatchReady delivers a value other than 0xFFFFFFFF.
     */
    private int swatchColor;
    /**
     * Colour for the control icons and the title and time text; applyToolbarColor replaces this
     * default with the supplied primary colour or the toolbar theme's text colour.
     */
    private int textColor = 0xDFFFFFFF;
    /**
     * Derived from textColor through the toolbar theme's secondary colour in applyToolbarColor.
     */
    private int tintColor = 0xDFFFFFFF;
    /**
     * Found lazily by id in onCreate and updatePlayPauseButtons; when both exist, exactly one of
     * play and pause is visible after updatePlayPauseButtons runs.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    
    
    /**
     * 0xFFFFFFFF is treated as no value: the controls background changes only for any other
     * swatch, and applyToolbarColor falls back to the theme text colour when primary is
     * 0xFFFFFFFF.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int primary) {
        if (swatch != 0xFFFFFFFF) {
            swatchColor = swatch;
            LinearLayout ll = (LinearLayout)findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(swatchColor);
            }
        }

        applyToolbarColor(primary);
    }
    
    /**
     * Chooses textColor from primary, or from the toolbar theme when primary is 0xFFFFFFFF; if the
     * theme attribute resolves to 0 the previous textColor stays. It then tints the play, pause
     * and stop icons with SRC_IN, which keeps each icon's shape and replaces its colour, and
     * colours the title and time text. Example: onCreate passes 0xFFFFFFFF, so the theme colour is
     * used until onToolbarSwatchReady passes a real primary.
     */
    private void applyToolbarColor(int primary) {
        if (primary != 0xFFFFFFFF) {
            textColor = primary;
        } else {
            int textStyle = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (textStyle != 0) {
                primary = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, textStyle));
                textColor = primary;
            }
        }

        // tintColor starts as textColor and is replaced only when a toolbar theme is set, by a
        // secondary colour derived from it.
        tintColor = textColor;

        int toolbarStyle = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarStyle != 0) {
            tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarStyle), textColor);
        }

        ImageView iv = (ImageView)findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView)findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        
        TextView tv = (TextView)findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(textColor);
        }
        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(textColor);
        }

        iv = (ImageView)findViewById(R.id.stop);
        if (iv != null) {
            iv.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }
    
    /**
     * Inflates audio_main, the layout in which onCreate looks up the music_controls stub, the
     * recycler and contentAdLayout.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    
    /**
     * Asks the shared static ActivityHelper whether the parent screen is reachable, keyed by the
     * string material.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }
    
    /**
     * Parent class names come from the activity_000_classes string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        Resources r = getResources();
        return r.getStringArray(R.array.activity_000_classes);
    }
    
    /**
     * Static, so one helper is shared by every instance of this activity.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
    private static boolean flagEnabled = true;
    
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
    /**
     * Overridden with an empty body and no super call, so the base class's handling of this hint
     * is skipped.
     */
    @Override
    protected void onUserLeaveHint() {
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    /**
     * -1 marks the accent colour as not read yet; onCreate reads it once from AppInfo, and it is
     * passed to getAppName when the app name forms share text.
     */
    int accentColor = -1;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before onStart, which registers the receivers on this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio111173_activity_title);
        
        // Replaces the stub's layout with radio_controls before inflating. With the inflated id
        // set to View.NO_ID, inflate assigns no id, so the new view keeps the id given in
        // radio_controls.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Only play, pause and stop get this activity as click listener here.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        
        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        
        // There is no null check here, so audio_main must contain R.id.recycler for the calls
        // below to work.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        if (accentColor == -1) {
            accentColor = AppInfo.getAccentColor(this);
        }

        boolean haveTrack = false;
        // Restores what onSaveInstanceState wrote, key for key, including the LastBad7Html key. A
        // non-null GettingTrackInfo item means a track lookup was in progress, which haveTrack
        // carries to the playlist load below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                haveTrack = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // A saved status text goes straight back into the title view, so it survives
            // recreation before the service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // progressWhenReady and needRefresh let a refresh animation that was running before
            // recreation restart once onCreateOptionsMenu builds the menu.
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        Intent intent = getIntent();

        boolean autoPlay = false;
        if (intent != null) {
            // The AutoPlayTrack extra is honoured only on a fresh start, so recreating the screen
            // doesn't replay a track. Example: launched fresh from the notification gives
            // autoPlayTrack from the extra and autoPlayPending false; launched fresh otherwise
            // gives autoPlayPending true; recreated gives -1 and false.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            autoPlay = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = (((savedInstanceState == null) && !autoPlay));

        // When the playlist manager is already loading, its broadcast will deliver the playlist,
        // so no second load or build is started here.
        if (!Radio111173_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(
                            this,
                            R.array.Radio111173_track_types,
                            R.array.Radio111173_track_files);
            // An expandable playlist is loaded asynchronously by Radio111173_PlaylistManager. The
            // result arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers
            // expandPlaylist.
            if (playlistExpandable) {
                // Keeps the refresh item in the options menu; onCreateOptionsMenu removes it when
                // needRefresh is false.
                needRefresh = true;
                long ttl = 86400000; //24 hrs * 3600 secs/hr * 1000 milliseconds/sec
                // While a track info dialog or lookup is being restored, a max age of 0 is passed
                // instead of 24 hours.
                if (showingTrackInfo || haveTrack) {
                    ttl = 0;
                }
                loadPlaylist(ttl);
            } else {
                // A non-expandable playlist is built here in one step from the files, titles,
                // descriptions and types arrays. getPlaylistMode runs before the service is bound
                // and while playlist is still null, so without a stored PLAYLIST_MODE it yields
                // SEQUENTIAL. The id is the class name, the same id expandPlaylist gives, so both
                // builds carry one id.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio111173/radio_playlist_482854_504518_111173";
                Playlist.PlaylistExpander tracks = expander.addTracks(this,
                                R.array.Radio111173_track_files,
                                R.array.Radio111173_track_titles,
                                R.array.Radio111173_track_descriptions,
                                R.array.Radio111173_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getPlaylistMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.id = this.getClass().getName();
                playlist = tracks.build();
                refreshPlaylistView();
            }
        } else {
            // On recreation playlistExpandable was restored from the bundle, so it is only
            // recomputed on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                                this,
                                R.array.Radio111173_track_types,
                                R.array.Radio111173_track_files);
                needRefresh = playlistExpandable;
            }
            // The menu doesn't exist yet during onCreate, so startRefreshAnimation only sets
            // progressWhenReady, and onCreateOptionsMenu starts the animation later.
            if (Radio111173_PlaylistManager.isLoading(this)) {
                startRefreshAnimation();
            }
        }


        // Volume keys adjust the music stream while this activity is in the foreground.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The content ad is requested now and again in onDelayedAdLoad.
        LinearLayout adMobLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adMobLayout);
        
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if(display != null) {
            initialRotation = display.getRotation();
        }
        
        // update text colors
        applyToolbarColor(0xFFFFFFFF);
    }
    
    /**
     * Repeats the content ad request into the same contentAdLayout after the base class's
     * delayed-load handling.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        
        LinearLayout adMobLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adMobLayout);
    }
    
    /**
     * The analytics title is the same string resource used for the toolbar title.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio111173_activity_title);
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }
    
    // for showing track info
    @Override
    protected Dialog onCreateDialog(int id) {
        // Builds managed dialogs: id 2 is the track info dialog and id 3 the progress dialog shown
        // while a lookup runs; other ids go to the base class. Contents are filled in
        // onPrepareDialog, which Activity calls on every showDialog.
        Dialog result = null;
        DialogInterface.OnClickListener ocl;
        
        switch (id) {
            case 2: {
                LayoutInflater li = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = li.inflate(R.layout.audio_track_info, null);

                // OK and cancel both clear showingTrackInfo, so a closed dialog isn't restored
                // after recreation and onPrepareDialog won't refill it.
                ocl = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                };

                AlertDialog.Builder adb = new AlertDialog.Builder(this);
                adb.setTitle(R.string.track_info_dialog_title);
                adb.setView(trackInfoView);
                adb.setPositiveButton(android.R.string.ok, ocl);
                adb.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                result = adb.create();
                break;
            }
            
            case 3: {
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running task, drops the pending item
                // so onSaveInstanceState won't store it, and removes dialog 3 so the next
                // showDialog(3) creates a fresh one. Nothing happens when no task is running.
                pd.setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public final void onCancel(DialogInterface dialog) {
                                        if (trackInfoTask != null) {
                                            trackInfoTask.cancel(true);
                                            trackInfoTask = null;
                                            trackInfoItem = null;
                                            removeDialog(3);
                                        }
                                    }
                                });
                result = pd;
                break;
            }
                
            default:
                result = super.onCreateDialog(id);
                break;
        }

        return result;
    }

    /**
     * Called each time showDialog runs. For id 2 it copies the trackInfo fields into the dialog;
     * for id 3 it starts the lookup whose result later reaches showTrackInfo, so showing the
     * progress dialog is what triggers the work.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        
        switch (id) {
            case 2: {
                // Filling is skipped when the flag is off or the view hasn't been inflated.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                        if (tv != null) {
                            String title = trackInfoTitle;
                            // A null or empty title shows the track_has_no_title text instead.
                            if ((title == null) || (title.length() <= 0)) {
                                title = getString(R.string.track_has_no_title);
                            }
                            tv.setText(title);
                        }

                        // Each optional section below (artist, album, year, stream status,
                        // description) hides its heading, divider line and text together when the
                        // value is null or empty, and shows all three otherwise. showTrackInfo
                        // sets artist, album and year to empty strings, so those three stay hidden
                        // on that path.
                        View heading = trackInfoView.findViewById(R.id.artist_heading);
                        View line = trackInfoView.findViewById(R.id.artist_line);
                        tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                        if ((trackInfoArtist == null) || (trackInfoArtist.length() <= 0)) {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (tv != null) {
                                tv.setText(trackInfoArtist);
                                tv.setVisibility(View.VISIBLE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.album_heading);
                        line = trackInfoView.findViewById(R.id.album_line);
                        tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                        if ((trackInfoAlbum == null) || (trackInfoAlbum.length() <= 0)) {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (tv != null) {
                                tv.setText(trackInfoAlbum);
                                tv.setVisibility(View.VISIBLE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.year_heading);
                        line = trackInfoView.findViewById(R.id.year_line);
                        tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                        if ((trackInfoYear == null) || (trackInfoYear.length() <= 0)) {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (tv != null) {
                                tv.setText(trackInfoYear);
                                tv.setVisibility(View.VISIBLE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        line = trackInfoView.findViewById(R.id.shoutcast_line);
                        tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                        if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() <= 0)) {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (tv != null) {
                                tv.setText(trackInfoShoutcast);
                                tv.setVisibility(View.VISIBLE);
                            }
                        }
                        
                        heading = trackInfoView.findViewById(R.id.description_heading);
                        line = trackInfoView.findViewById(R.id.description_line);
                        tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                        if ((trackInfoDescription == null) || (trackInfoDescription.length() <= 0)) {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (tv != null) {
                                tv.setText(trackInfoDescription);
                                tv.setVisibility(View.VISIBLE);
                                
                                // The scroll is posted so it runs after the dialog lays out its
                                // text; before layout the content has no height, and ScrollView
                                // would keep the position at 0. trackInfoScrollY comes from the
                                // saved state or is 0.
                                final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    scrollView.post(new Runnable() {

                                        @Override
                                        public final void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                        
                                    });
                                }
                            }
                        }
                    }
                }
                break;
            }
                    
            case 3: {
                // Copied to a final local so the listeners and runnables below can capture it even
                // after trackInfoItem is cleared.
                final AudioItem finalItem = trackInfoItem;
                // With no item to look up, removal of the progress dialog is posted to the
                // handler, so it runs after the current showDialog call has finished.
                if (finalItem == null) {
                    if (uiHandler != null) {
                        uiHandler.post(
                                new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                    }
                                });
                    }
                } else {
                    // live stream
                    if (finalItem.type.isLiveStream()) {
                        // A live stream whose URI equals lastBadHtml skips the network request and
                        // shows an empty stats result at once; any other stream URI starts a
                        // StreamInfoTask built with Radio111173$15 for this item.
                        if (isNewHtml(finalItem.uri)) {
                            trackInfoItem = finalItem;
                            final StreamInfoTask.Listener psl = new StreamInfoTask.Listener() {
                                public void onError(String url, int errorCode) {}
                                @Override
                                public void onResult(ShoutcastStats stats) {
                                    if (stats == null) {
                                        lastBadHtml = finalItem.uri;
                                        stats = ShoutcastStats.empty();
                                    }
                                    showTrackInfo(finalItem, stats);
                                }
                            };
            
                            StreamInfoTask streamInfoTask = new StreamInfoTask(new Radio111173$15(this, finalItem));
                            // The task is stored so cancelling the progress dialog or onDestroy
                            // can cancel it.
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[] {finalItem.uri});
                        } else {
                            ShoutcastStats stats = ShoutcastStats.empty();
                            showTrackInfo(finalItem, stats);
                        }
                    } else { // not streaming
                        // Items that aren't live streams are looked up by AssetInfoTask for
                        // packaged assets and by RemoteInfoTask otherwise, both reporting through
                        // the Radio111173$16 callback built here.
                        trackInfoItem = finalItem;
                        TrackInfoCallback audioInfoListener = new Radio111173$16(this, finalItem);
                        StreamInfoTask.Listener statsListener = new StreamInfoTask.Listener() {
                            public void onError(String url, int errorCode) {}
                            @Override
                            public void onResult(ShoutcastStats stats) {
                                showTrackInfo(finalItem, stats);
                            }
                        };
                        if (finalItem.isAsset()) {
                            // asset file
                            AssetInfoTask assetInfoTask = new AssetInfoTask(audioInfoListener);
                            trackInfoTask = assetInfoTask;
                            try {
                                // Asset paths are relative to the playlist folder, falling back to
                                // the constant folder when there is no playlist; a null or empty
                                // folder leaves the URI as it is. Example: folder "a/b" and URI
                                // "x.mp3" open "a/b/x.mp3".
                                String file = finalItem.uri;
                                String folder = (playlist != null) ? playlist.folder : "Radio111173/radio_playlist_482854_504518_111173";
                                if ((folder != null) && !"".equals(folder)) {
                                    file = folder + "/" + file;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(file);
                                assetInfoTask.execute(new AssetFileDescriptor[] {afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (uiHandler != null) {
                                    Runnable r = new Runnable() {
                                        @Override
                                        public final void run() {
                                            ShoutcastStats stats = ShoutcastStats.empty();
                                            showTrackInfo(finalItem, stats);
                                        }
                                    };
                                    uiHandler.post(r);
                                }
                            }
                        } else {
                            // remote file
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(audioInfoListener);
                            trackInfoTask = remoteInfoTask;
                            remoteInfoTask.execute(new String[] {finalItem.uri});
                        }
                    }
                }
                
                break;
            } // end of case 3
        } // end of switch
    }
    
    /**
     * Text shown in the track info dialog; kept in fields so onSaveInstanceState can store it and
     * onCreate restore it across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Last text passed to setTrackTitle; saved with the instance state and compared with no_track
     * when playback stops.
     */
    private String statusText;
    private View trackInfoView;
    /**
     * True from showTrackInfo until the info dialog is closed; it decides whether onPrepareDialog
     * fills the dialog and whether its scroll position is saved.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the description in the info dialog, reapplied after the dialog lays out.
     */
    int trackInfoScrollY;
    /**
     * Item whose details are being fetched; non-null at save time marks a lookup in progress.
     */
    AudioItem trackInfoItem;
    /**
     * Running lookup task, kept so it can be cancelled; showTrackInfo clears it when the result
     * arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI compared in isNewHtml to skip a stats request. Declared volatile, so a write made on any
     * thread is visible to the next read.
     */
    volatile String lastBadHtml;

    /**
     * Created when the activity is constructed, so it posts to the main thread's looper;
     * background results reach the UI through it.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Clears the in-progress markers at once. It then builds the dialog text on the main thread
     * and swaps the progress dialog for the info dialog.
     */
    // The track info callbacks clear the pending lookup and reset the scroll.
    void resetTrackInfoFields() { trackInfoTask = null; trackInfoItem = null; }
    void refreshTrackInfoViews() { trackInfoScrollY = 0; }

    /**
     * Called when a lookup ends. The pending task and item are cleared at once, so a save in
     * between doesn't record a finished lookup; the dialog work is posted to uiHandler so it runs
     * on the main thread even when the caller isn't on it.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastStats info) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (uiHandler != null) {
            Runnable r = new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    String statusText = "";
                    // Stats are used only when non-null and not the same object as
                    // ShoutcastStats.empty(); the comparison is by reference, not equals.
                    if ((info != null) && (info != ShoutcastStats.empty())) {
                        String lineSeparator = System.getProperty("line.separator");

                        // With a song title, the dialog title becomes the item title, two line
                        // separators, then the song. Example: item "Station" and song "Tune" give
                        // Station, a blank line, then Tune.
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Builds five lines: online or offline from status being non-zero, then
                        // current and unique listeners, peak, maximum and bitrate, each formatted
                        // by its string resource.
                        statusText += 
                                getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + lineSeparator + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                                + lineSeparator + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + lineSeparator + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + lineSeparator + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    // The stats text, possibly empty, goes to the stream section; artist, album
                    // and year are cleared so onPrepareDialog hides those sections; the
                    // description comes from the item.
                    trackInfoShoutcast = statusText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) calls onPrepareDialog, which fills the view from the fields
                    // set just above, so they must be set first.
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            };

            uiHandler.post(r);
        }
    }

    /**
     * Returns false for a null URI or one equal to lastBadHtml, and true otherwise. Example: with
     * lastBadHtml equal to u, isNewHtml(u) is false, so onPrepareDialog shows empty stats for u
     * without a request.
     */
    private boolean isNewHtml(String s) {
        boolean result = (s != null) && !(s.equals(lastBadHtml));
        return result;
    }
    
    private Toast toast = null;
    
    /**
     * Reuses one Toast, created on first use, so repeated shuffle or repeat toggles replace the
     * message on screen instead of queueing new toasts. Null or empty text shows nothing.
     */
    private void showToast(String s) {
        if ( (s != null) && (s.length() > 0) ) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(s);
                toast.show();
            }
        }
    }
    
    /**
     * Maps the three RingtoneManager types to their labels for error toasts; any other type throws
     * IllegalArgumentException, so callers must pass one of those three.
     */
    private String getRingtoneTypeName(int type) {
        String result;
        
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        
        return result;
    }

    /**
     * Hold the requested action and track while a permission dialog or the settings screen is
     * open; -1 means nothing is pending. Declines, cancels and results reset both.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Stores the pending action first, since a storage permission request answers later in
     * onRequestPermissionsResult. The action code itself is used as the permission request code,
     * so that method can switch on it. With the permission already held, the code is mapped to a
     * RingtoneManager type; the mapping matters because the values differ, for example
     * ACTION_SET_ALARM_SOUND is 3 while RingtoneManager.TYPE_ALARM is 4.
     */
    private void setRingtoneWithPermission(int ringtoneType, int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says an explanation should be shown, the request waits for the user
            // to confirm; declining or cancelling clears the pending values.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener ocl = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio111173.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                break;
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(message, ocl, onCancelListener);
            } else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        } else {
            // Permission has already been granted
            switch (ringtoneType) {
                case ACTION_SET_NOTIFICATION_SOUND:
                    setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ACTION_SET_ALARM_SOUND:
                    setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                case ACTION_SET_RINGTONE_SOUND:
                    setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
            }
            
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }
    
    /**
     * OK and Cancel share one click listener, which tells them apart by its which argument;
     * cancelling with back or an outside touch goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder.setPositiveButton(android.R.string.ok, onClickListener);
        alertDialogBuilder.setNegativeButton(android.R.string.cancel, onClickListener);
        alertDialogBuilder.setOnCancelListener(onCancelListener);
        
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Used when canWriteSettings is false. After confirmation it opens the system write-settings
     * screen for this package, and onActivityResult picks up the pending values when the user
     * returns. Declining clears them.
     */
    private void requestWriteSettings(int ringtoneType, int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;
        
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.fenvanix.washingtonusa"));
                        startActivityForResult(intent, ACTION_MANAGE_WRITE_SETTINGS_REQUEST_CODE);
                        break;
                    }
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        };
        
        showConfirmDialog(message, onClickListener, onCancelListener);
    }
    
    /**
     * The result code is ignored: the outcome of the write-settings screen is judged by re-reading
     * canWriteSettings. If access was granted and both pending values are set, the request resumes
     * through setRingtoneWithPermission, which may still ask for storage access; otherwise the
     * pending values are dropped. Every request code then reaches the base class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case ACTION_MANAGE_WRITE_SETTINGS_REQUEST_CODE: {
                if (canWriteSettings()) {
                    if ((pendingRingtoneType != -1) && (pendingTrackIndex != -1)) {
                        setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
                    }
                } else {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Gives "radio_event": the lowercased type name followed by "_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }
    
    /**
     * Creates the adapter on the first call, passing this activity as context and as both
     * listeners, and only swaps the playlist afterwards. It then scrolls to the listIndex that
     * savePreferences stored, and consumes any pending autoplay once both playlist and service
     * exist; onServiceConnected does the same, so whichever runs first with both present starts
     * the track.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio111173));
        } else {
            PlaylistAdapter pa = (PlaylistAdapter)recyclerView.getAdapter();
            if (pa != null) {
                pa.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int playingPosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(playingPosition);
            }
        }

        if ((playlist != null) && (audioService != null)) {
            // A requested track starts only when the service is stopped or paused on another
            // playlist. Example: the service is already playing this playlist and autoPlayTrack is
            // 2; nothing plays, but both autoplay markers are still cleared.
            if (autoPlayTrack >= 0) {
                boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if ( 
                        audioService.isStopped()
                        ||
                        (audioService.isPaused() && !isPlayingThisPlaylist)
                        ) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if ( audioService.isStopped()
                        ||
                        (audioService.isPaused() && !isPlayingThisPlaylist)
                        ) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Named preferences file holding REPEAT_MODE and PLAYLIST_MODE, apart from the activity's own
     * getPreferences file that stores list position and player state.
     */
    private SharedPreferences getAppPrefs() {
        return this.getSharedPreferences("com.fenvanix.washingtonusa.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * -1 means no track to autoplay; otherwise it is the index from the AutoPlayTrack extra,
     * waiting for both the playlist and the bound service.
     */
    private int autoPlayTrack = -1;
    /**
     * True on a fresh launch not from the notification; cleared once the first-track autoplay has
     * been decided.
     */
    private boolean autoPlayPending;
    /**
     * Set true when the activity retains a non-configuration instance and reset in onPause.
     */
    private boolean configChanging;

    /**
     * A stored name goes through valueOf, which throws IllegalArgumentException for a name that
     * isn't a RepeatMode constant; nothing stored gives OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        String storedMode = getAppPrefs().getString("REPEAT_MODE", null);
        return (storedMode != null) ? Playlist.RepeatMode.valueOf(storedMode) : Playlist.RepeatMode.OFF;
    }

    /**
     * Returns the stored PLAYLIST_MODE; the branches below run only when none is stored.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        String storedMode = getAppPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode result = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;
        
        // Fallback order: the shown playlist's mode, then the service's, then SEQUENTIAL. A stored
        // name that isn't a ShuffleMode constant makes valueOf above throw
        // IllegalArgumentException.
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        
        return result;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
    
    /**
     * Whether the playlist comes through the playlist manager; it decides whether onStop saves the
     * playlist and onRestart reloads or expands it, and it is kept across recreation.
     */
    private boolean playlistExpandable;
    
    // Use onSaveInstanceState() and onRestoreInstanceState() to save your dialog's state.
    // Use onPrepareDialog() to restore your dialog's state.
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes the keys onCreate reads back. GettingTrackInfo is written only while a lookup is
        // pending, and the scroll position is read from the live dialog only while it shows;
        // otherwise that key is absent and onCreate restores 0.
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if ((showingTrackInfo) && (trackInfoView != null)) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Non-null only while the options menu contains the refresh item; the animation helpers expand
     * or collapse it as an action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to animate made before the menu existed; onCreateOptionsMenu replays it.
     */
    private boolean progressWhenReady;
    /**
     * Keeps the refresh item in the menu; set for an expandable playlist and kept across
     * recreation.
     */
    private boolean needRefresh;

    /**
     * Example: called from onCreate before the menu exists, refreshMenuItem is null, so only
     * progressWhenReady stays true; once onCreateOptionsMenu finds the item it calls this again,
     * the action view expands and the flag is cleared.
     */
    private void startRefreshAnimation() {
        progressWhenReady = true;
        if (refreshMenuItem != null) {
            progressWhenReady = false;
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }
    
    /**
     * Collapses the spinner when the menu exists, and in every case drops a request that was
     * waiting for the menu.
     */
    void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }
    
    /**
     * Keeps the share item as an always-shown action when shareMenuVisible, removing it otherwise.
     * The refresh item stays only when needRefresh, and its reference is kept so a waiting refresh
     * animation can start now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        
        if (shareMenuVisible) {
            MenuItem mi = menu.findItem(R.id.share);
            if (mi != null) {
                mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (mi != null) {
                    mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    mi.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        boolean result = super.onCreateOptionsMenu(inflater, menu, false);

        return result;
    }
    

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled = false;
        // Repeat items are handled only when a playlist exists and otherwise go to the base class;
        // shuffle and repeat changes from this menu pass null text, so they show no toast, unlike
        // the indicator taps in onClick.
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This item only shows the no_current_track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
                
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode sm = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(sm, null);
                handled = true;
                break;
            }
                
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode sm = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(sm, null);
                handled = true;
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode rm = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(rm, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode rm = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(rm, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    Playlist.RepeatMode rm = Playlist.RepeatMode.OFF;
                    setRepeatMode(rm, null);
                    handled = true;
                }
                break;
            }
                
            case R.id.share: {
                // Share text comes from the service's now-playing text and shareable URI when it
                // has a current track, ignoring a now-playing text equal to no_track; otherwise
                // from the current playlist item through buildNowPlayingText. Example: now-playing
                // text T and shareable URI u give the listening_to text for T, a space, then u.
                String text = "";
                if ((audioService != null) && audioService.hasCurrentTrack()) {
                    String ct = audioService.getNowPlayingText();
                    if ((ct != null) && (ct.length() > 0) && !ct.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, ct);
                    }
                    AudioItem ai = audioService.getCurrentItem();
                    if ((ai != null) && ai.hasShareableUri()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += ai.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    text = buildNowPlayingText(currentItem);
                }
                
                // With nothing else to share, the app name is used.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }
                
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                sendIntent.setType("text/plain");
                startActivity(sendIntent);
                handled = true;
                
                break;
            }
                
            case R.id.refresh:
                // Refresh saves the list position first, then rebuilds the playlist from the
                // resource arrays through the manager; the result comes back as PLAYLIST_EXPANDED.
                savePreferences();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
                
            case R.id.stop:
                // Stops through the service's own stop action sent with startService, so the
                // service handles it as a started command.
                if (audioService != null) {
                    Intent nowPlayingIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(nowPlayingIntent);
                }
                handled = true;
                break;
        }
        
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }
    
    /**
     * Checks in order: external storage mounted, playlist present, index valid and item found, not
     * a live stream, and telephony when setting a ringtone; each failure shows a toast. On success
     * SetRingtoneService gets the item, the playlist folder and the RingtoneManager type, and
     * reports back with RINGTONE_SET or ERROR broadcasts.
     */
    private void setRingtoneFromTrack(int trackIndex, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.fenvanix.washingtonusa.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.fenvanix.washingtonusa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.fenvanix.washingtonusa.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * The playlist travels through the static Radio111173_PlaylistManager.setPlaylist rather than
     * the intent, so it must be set before the service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent(RADIO_EVENT_PLAYLIST_SAVE, null, this, Radio111173_PlaylistManager.class);
        // RADIO_PLAYLIST_FILENAME is also given to the load and expand requests, so all three
        // manager actions work on one stored file.
        intent.putExtra(RADIO_PLAYLIST_EXTRA_FILENAME, RADIO_PLAYLIST_FILENAME);
        Playlist playlist = this.playlist;
        Radio111173_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager for the stored playlist file together with the allowed age in milliseconds;
     * the reply arrives at PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(RADIO_EVENT_PLAYLIST_LOAD, null, this, Radio111173_PlaylistManager.class);
        intent.putExtra(RADIO_PLAYLIST_EXTRA_FILENAME, RADIO_PLAYLIST_FILENAME);
        intent.putExtra(RADIO_PLAYLIST_EXTRA_MAX_AGE_IN_MILLISECS, maxAgeMillis);
        startService(intent);
    }

    /**
     * Hands the manager a playlist with the same folder, source, modes and id as the direct build
     * in onCreate but without adding tracks, plus the four resource array ids to fill it from, and
     * asks for a save afterwards. The intent uses the application context. The refresh spinner
     * runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(RADIO_EVENT_PLAYLIST_EXPAND, null, getApplicationContext(), Radio111173_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio111173/radio_playlist_482854_504518_111173";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Playlist playlist = expander.build();
        Radio111173_PlaylistManager.setLoadedPlaylist(playlist);
        
        intent.putExtra(RADIO_PLAYLIST_EXTRA_FILES_RESID, R.array.Radio111173_track_files);
        intent.putExtra(RADIO_PLAYLIST_EXTRA_TITLES_RESID, R.array.Radio111173_track_titles);
        intent.putExtra(RADIO_PLAYLIST_EXTRA_DESCRIPTIONS_RESID, R.array.Radio111173_track_descriptions);
        intent.putExtra(RADIO_PLAYLIST_EXTRA_TRACK_TYPES_RESID, R.array.Radio111173_track_types);
        intent.putExtra(RADIO_PLAYLIST_EXTRA_FILENAME, RADIO_PLAYLIST_FILENAME);
        intent.putExtra(RADIO_PLAYLIST_EXTRA_SAVE_AFTER_EXPANDING, true);

        startService(intent);
        
        startRefreshAnimation();
    }

    /**
     * Stores the first fully visible row as listIndex, using 0 when no row is fully visible or the
     * list is empty, plus the player state name and current index when a playlist exists. commit
     * writes synchronously, so the values are stored before onPause returns.
     */
    private void savePreferences() {
        if (layoutManager != null) {
            int listItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listItem == RecyclerView.NO_POSITION) {
                listItem = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", listItem);
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playerState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }
    
    /**
     * Saves the list position each time the screen leaves the foreground, so refreshPlaylistView
     * can scroll back to it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePreferences();
        configChanging = false;
    }
    
    /**
     * Only for an expandable playlist: after the screen was stopped, an EXPANDED status expands
     * again and a SAVED status reloads with a 24-hour age limit; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Radio111173_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long ttl = 86400000; //24 hrs * 3600 secs/hr * 1000 milliseconds/sec
                loadPlaylist(ttl);
            }
        }
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        // The playback mode is read again on every start.
        playbackSource = PodcastPreferences.getPlaybackMode(this);
        // Binds once per start; BIND_AUTO_CREATE creates the service if needed, and the bind
        // intent carries the START action and a PLAYER_TYPE extra of 3.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.fenvanix.washingtonusa.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.fenvanix.washingtonusa.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only while its field is null, and onStop unregisters and
        // nulls it, so start and stop pairs never register a receiver twice.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvanix.washingtonusa.broadcast.STATE_CHANGED");
            filter.addAction("com.fenvanix.washingtonusa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fenvanix.washingtonusa.broadcast.POSITION_CHANGED");
            filter.addAction("com.fenvanix.washingtonusa.broadcast.TRACK_CHANGED");
            filter.addAction("com.fenvanix.washingtonusa.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvanix.washingtonusa.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fenvanix.washingtonusa.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvanix.washingtonusa.Radio111173.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fenvanix.washingtonusa.Radio111173.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenvanix.washingtonusa.Radio111173.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenvanix.washingtonusa.Radio111173.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenvanix.washingtonusa.Radio111173.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // audioService isn't cleared in onStop, so on a restart this call can use the service from
        // the previous binding until onServiceConnected runs again.
        updatePlayerControls();
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is written out when the screen leaves view, unless the manager
        // is loading or expanding.
        if (playlistExpandable && !Radio111173_PlaylistManager.isLoading(this)) {
            savePlaylist();
        }
        // A running cache sync is cancelled and dropped here.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds even when only a request is pending, since bindService already registered the
        // connection; both flags are reset so onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The progress updates stop here; updatePlayerControls starts them again in onStart.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
        // Nulling audioTitleView makes updatePlayerControls write the title again on the next
        // start, since it only writes it while that field is null; seekBar is looked up again by
        // resetProgress.
        audioTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }
    
    @Override
    protected void onDestroy() {
        // Cancels any running lookup, stops the blink timer and drops the service reference before
        // the base class tears the activity down.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        audioService = null;
        super.onDestroy();
    }
    
    /**
     * Marks that the activity is being recreated for a configuration change, then returns the base
     * class's retained object.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = true;
        
        result = super.onPrepareOptionsMenu(menu);
        
        return result;
    }

    /**
     * False whenever the service or the playlist is absent; otherwise Playlist.isSamePlaylist
     * decides. AudioServiceReceiver uses it to ignore broadcasts about other playlists.
     */
    private boolean isPlayingThisPlaylist() {
        boolean result = (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
        return result;
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // onCreateItemContextMenu gives each entry the track index as its id and the action as its
        // group, so both are read back here; an id of -1 goes to the base class.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        int group = item.getGroupId();
        switch (group) {
            // Track info stores the item and shows the progress dialog; onPrepareDialog for id 3
            // then starts the lookup.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        trackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            case 4:
                // Share builds the text from this row's item, not the playing one, and falls back
                // to the app name when the item gives no text.
                if (shareMenuEnabled) {
                    Intent i = null;
                    String text = null;
                    int messageResId = 0;
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(trackIndex);
                        if (item2 != null) {
                            text = buildNowPlayingText(item2);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                            }
                            i = new Intent(Intent.ACTION_SEND);
                            i.setType("text/plain");
                            i.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            messageResId = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, messageResId, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        messageResId = R.string.error_no_playlist;
                        Toast.makeText(this, messageResId, Toast.LENGTH_LONG).show();
                    }
                    if (i != null) {
                        startActivity(i);
                    }
                }
                break;
                
            case 3:
                // Groups 3, 2 and 1 carry the same values as ACTION_SET_ALARM_SOUND,
                // ACTION_SET_NOTIFICATION_SOUND and ACTION_SET_RINGTONE_SOUND. Without
                // write-settings access the user is sent to that screen first; with it, the
                // storage permission is checked next.
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(ACTION_SET_ALARM_SOUND, trackIndex);
                    } else {
                        requestWriteSettings(ACTION_SET_ALARM_SOUND, trackIndex);
                    }
                }
                break;
                
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(ACTION_SET_NOTIFICATION_SOUND, trackIndex);
                    } else {
                        requestWriteSettings(ACTION_SET_NOTIFICATION_SOUND, trackIndex);
                    }
                }
                break;
                
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(ACTION_SET_RINGTONE_SOUND, trackIndex);
                    } else {
                        requestWriteSettings(ACTION_SET_RINGTONE_SOUND, trackIndex);
                    }
                }
                break;

            case 11: {
                // Download then play, only for downloadable items that aren't live streams. A PLAY
                // intent for this track is wrapped in a PendingIntent with a fresh request code
                // from RequestCodes.next, so each download gets its own PendingIntent instead of
                // matching an earlier one; a second PendingIntent for the manager's load intent,
                // with its own code, travels inside it.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();

                        Playlist playlist = this.playlist;
                        String followingTitle = audioItem.title;
                        Intent intent = new Intent("com.fenvanix.washingtonusa.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.fenvanix.washingtonusa.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.fenvanix.washingtonusa.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            intent.putExtra("com.fenvanix.washingtonusa.extra.PLAYLIST_ID", playlist.id);
                        }
                        intent.putExtra("com.fenvanix.washingtonusa.extra.PLAYLIST_MANAGER_PREFIX", Radio111173_PlaylistManager.getActionPrefix());

                        if ((followingTitle != null) && !followingTitle.isEmpty()) {
                            intent.putExtra("com.fenvanix.washingtonusa.extra.TITLE", followingTitle);
                        }

                        Intent onLoadIntent = Radio111173_PlaylistManager.createLoadIntent(this, RADIO_PLAYLIST_FILENAME);
                        intent.putExtra("com.fenvanix.washingtonusa.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), onLoadIntent, 0));
                        
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, intent, 0);

                        if (autoPlayIntent != null) {
                            // With the cache service bound it is called directly; otherwise
                            // AudioCacheService is started with a DOWNLOAD intent carrying the
                            // URI, the autoplay flag and the PendingIntent.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, autoPlayIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.fenvanix.washingtonusa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.fenvanix.washingtonusa.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.fenvanix.washingtonusa.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.fenvanix.washingtonusa.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(cacheIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                
                break;
            }
                
            case 12: {
                // Download only: the same checks as group 11 but without the autoplay intent.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.fenvanix.washingtonusa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.fenvanix.washingtonusa.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.fenvanix.washingtonusa.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                
                break;
            }
                
            case 13: {
                // Cancelling needs the bound cache service; without it nothing happens.
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
                
            case 14:
            // Both groups play the chosen track through playTrack.
            case 15: {
                playTrack(trackIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case 16: { // pause
                // Pause and stop act only when the row is the current track of the playlist the
                // service is playing; otherwise nothing happens.
                if ( (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex) ) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            case 17: { // stop
                if ( (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex) ) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            case 18: {
                // Resets the row: the current playing track is stopped directly and its saved
                // progress set to 0; any other row only has its progress set to 0, and only when
                // the cache service is bound. The list is redrawn when something changed.
                if ((audioService != null) && (playlist != null)) {
                    boolean needsNotify = false;
                    if ( playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex) ) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(trackIndex), 0);
                        }
                        needsNotify = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress2(playlist.getUri(trackIndex), 0);
                        needsNotify = true;
                    }
                    if (needsNotify) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            
            case 19: {
                // Deletes the cached file, directly through the bound cache service or with a
                // DELETE intent.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteFile(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.fenvanix.washingtonusa.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.fenvanix.washingtonusa.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }

        // Every group handled above returns true, even when its checks stopped it from doing
        // anything.
        return true;
    }
    
    /**
     * Marks the track as current even when nothing can start. The item comes from the adapter, so
     * when the adapter returns none for the index nothing plays; without a service reference
     * nothing plays either. On success the playlist goes to the service, PLAY is sent with
     * startService so playback outlives the binding, and the title view is reset so
     * updatePlayerControls rewrites the title.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem(trackIndex) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);
                Intent nextIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                nextIntent.putExtra("com.fenvanix.washingtonusa.extra.TRACK_INDEX", trackIndex);
                startService(nextIntent);
                audioTitleView = null;
                // If the connection was lost, the same intent is used to bind again and
                // onServiceConnected refreshes the controls; otherwise they are refreshed now.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(nextIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlayerControls();
                }
            }
        }
    }

    /**
     * Found lazily by setTimeText; it is also the view progressUpdater posts to without a seek bar
     * and the one the blink timer hides and shows.
     */
    private TextView currentTimeView;
    /**
     * Visibility phase for the next blink tick; flipped on each tick.
     */
    private boolean timeBlinkOn;
    /**
     * Looked up lazily by resetProgress and cleared in onStop; while null, progress updates only
     * change the time text.
     */
    private SeekBar seekBar;

    /**
     * sync carries whether the service is playing; the pause button shows only when that is true
     * and the service is on this playlist, otherwise the play button does. Example: a paused
     * service passes false, so play appears.
     */
    private void updatePlayPauseButtons(boolean sync) {
        boolean isPlaying = sync && isPlayingThisPlaylist();
        
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Example: title "Song", artist "Band", year "1999" gives "Song (Band, 1999)", followed by a
     * space and the URI when the item is shareable. With no title only the URI is used. The
     * result is wrapped in listening_to, or is "" when there is neither title nor URI.
     */
    private String buildNowPlayingText(AudioItem item) {
        String textAlbum = "";
        if (item != null) {
            String textTitle = item.title;
            if ((textTitle != null) && (textTitle.length() > 0)) {
                textAlbum = textTitle;
                String stringArtist = item.artist;
                String stringSeries = item.album;
                String stringYear = item.year;
                boolean haveArtist = (stringArtist != null) && (stringArtist.length() > 0);
                boolean haveSeries = (stringSeries != null) && (stringSeries.length() > 0);
                boolean haveYear = (stringYear != null) && (stringYear.length() > 0);
                // The parenthesised part joins whichever of artist, album and year are non-empty
                // with ", ". Example: only album "Live" and year "1999" give "Song (Live, 1999)".
                if (haveArtist || haveSeries || haveYear) {
                    textAlbum += " (";
                    if (haveArtist) {
                        textAlbum += stringArtist;
                        if (haveSeries) {
                            textAlbum += ", " + stringSeries;
                        }
                        if (haveYear) {
                            textAlbum += ", " + stringYear;
                        }
                    } else if (haveSeries) {
                        textAlbum += stringSeries;
                        if (haveYear) {
                            textAlbum += ", " + stringYear;
                        }
                    } else if (haveYear) {
                        textAlbum += stringYear;
                    }
                    textAlbum += ")";
                }
                if ( item.hasShareableUri() ) {
                    if (textAlbum.length() > 0) {
                        textAlbum = textAlbum + " " + item.uri;
                    } else {
                        textAlbum = textAlbum + item.uri;
                    }
                }
            } else {
                // Without a title the URI alone is used, whether or not it is shareable.
                String urlPath = item.uri;
                if ((urlPath != null) && (urlPath.length() > 0)) {
                    textAlbum = item.uri;
                }
            }
        }
        
        // A null item, or one with neither title nor URI, gives "", which both share paths replace
        // with the app name.
        String result = (textAlbum.length() > 0) ? getString(R.string.listening_to, textAlbum) : "";
        return result;
    }

    /**
     * requestCode is the action code passed by setRingtoneWithPermission. An empty grantResults
     * array, which the platform gives when the request is interrupted, does nothing. The pending
     * values are cleared after every result, including codes handed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case ACTION_SET_NOTIFICATION_SOUND: {
                if ( (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED) ) {
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case ACTION_SET_ALARM_SOUND: {
                if ( (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED) ) {
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            case ACTION_SET_RINGTONE_SOUND: {
                if ( (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED) ) {
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Cached title view; null makes the next updatePlayerControls rewrite the title.
     */
    private TextView audioTitleView;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Playlist shown in the list; replaced by the service's instance in onServiceConnected or by
     * the manager's result in PlaylistManagerReceiver.
     */
    private Playlist playlist;

    /**
     * Read in onCreateOptionsMenu to keep or remove the share item.
     */
    private boolean shareMenuVisible = true;

    /**
     * These extra and action strings are shared with Radio111173_PlaylistManager and must match
     * the names it reads and broadcasts.
     */
    private static final String RADIO_PLAYLIST_FILENAME = "Radio111173_playlist.json";
    private static final String RADIO_PLAYLIST_EXTRA_FILENAME = "com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME";
    private static final String RADIO_PLAYLIST_EXTRA_FILES_RESID = "com.fenvanix.washingtonusa.PlaylistManager.extra.FILES_RES_ID";
    private static final String RADIO_PLAYLIST_EXTRA_TITLES_RESID = "com.fenvanix.washingtonusa.PlaylistManager.extra.TITLES_RES_ID";
    private static final String RADIO_PLAYLIST_EXTRA_DESCRIPTIONS_RESID = "com.fenvanix.washingtonusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String RADIO_PLAYLIST_EXTRA_TRACK_TYPES_RESID = "com.fenvanix.washingtonusa.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String RADIO_PLAYLIST_EXTRA_SAVE_AFTER_EXPANDING = "com.fenvanix.washingtonusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String RADIO_PLAYLIST_EXTRA_MAX_AGE_IN_MILLISECS = "com.fenvanix.washingtonusa.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String RADIO_EVENT_PLAYLIST_EXPAND = "com.fenvanix.washingtonusa.Radio111173.PlaylistManager.action.EXPAND";
    private static final String RADIO_EVENT_PLAYLIST_SAVE = "com.fenvanix.washingtonusa.Radio111173.PlaylistManager.action.SAVE";
    private static final String RADIO_EVENT_PLAYLIST_LOAD = "com.fenvanix.washingtonusa.Radio111173.PlaylistManager.action.LOAD";

    /**
     * These values serve as the permission request codes and match context-menu groups 1 to 3;
     * onRequestPermissionsResult switches on them.
     */
    protected static final int ACTION_SET_RINGTONE_SOUND = 1;
    protected static final int ACTION_SET_NOTIFICATION_SOUND = 2;
    protected static final int ACTION_SET_ALARM_SOUND = 3;
    /**
     * Request code for the write-settings screen, matched in onActivityResult.
     */
    protected static final int ACTION_MANAGE_WRITE_SETTINGS_REQUEST_CODE = 50;
    
    /**
     * These gate the ringtone, notification and alarm entries both when the context menu is built
     * and when an entry is chosen; share has its own flag.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;

    private int initialRotation = -1;
    
    // Required implementation of View.OnClickListener
    
    @Override
    public void onClick(View v) {
        // Null views are ignored; each branch returns after handling its id.
        if (v == null) {
            return;
        }

        int id = v.getId();
        if (id == R.id.play) {
            if (audioService == null) {
                return;
            }
            // Play hands this screen's playlist to the service and plays its current index, or 0
            // without a playlist, replacing whatever the service held.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            Intent nowPlayingIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            nowPlayingIntent.putExtra("com.fenvanix.washingtonusa.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
            nowPlayingIntent.putExtra("com.fenvanix.washingtonusa.extra.PLAYER_TYPE", 3);
            startService(nowPlayingIntent);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            return;
        }
        
        if (id == R.id.pause) {
            if (audioService == null) {
                return;
            }
            // Pause goes to the service whatever playlist it is on; stop below does the same.
            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(pauseIntent);
            return;
        }
        
        if (id == R.id.stop) {
            if (audioService == null) {
                return;
            }
            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(stopIntent);
            return;
        }
        
        if (id == R.id.prev) {
            // When the service is on this playlist it moves tracks; otherwise only the local
            // cursor moves and the list is redrawn to show the new current row, without starting
            // playback.
            if (isPlayingThisPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevIntent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            
            return;
        }
        
        if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
        }
        
        if (id == R.id.indicator_shuffle) {
            // The indicator toggles between SEQUENTIAL and SHUFFLE based on the mode
            // getPlaylistMode returns, and shows a toast with the new state.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            return;
        }
        
        if (id == R.id.indicator_repeat) {
            // The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, treating
            // a missing playlist or mode as OFF. Example: from ONE_TRACK a tap sets ALL_TRACKS and
            // shows repeating_all_songs.
            Playlist.RepeatMode rm = ((playlist != null) && (playlist.repeatMode != null)) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (rm) {
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
            }
        }
    }

    
    /**
     * Applies the mode to the service and the shown playlist, stores its name as REPEAT_MODE for
     * getRepeatMode, and shows the text when given; commit writes before returning.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String text) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        
        SharedPreferences appPrefs = getAppPrefs();
        if (appPrefs != null) {
            SharedPreferences.Editor prefsEditor = appPrefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }
        
        if ((text != null) && (text.length() > 0)) {
            showToast(text);
        }
    }
    
    /**
     * Sets the mode on the shown playlist and on the service's playlist object rather than through
     * a service setter, then stores PLAYLIST_MODE so getPlaylistMode returns it for later builds.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String text) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        
        Playlist playingPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (playingPlaylist != null) {
            playingPlaylist.shuffleMode = mode;
        }
        
        SharedPreferences appPrefs = getAppPrefs();
        if (appPrefs != null) {
            SharedPreferences.Editor prefsEditor = appPrefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                prefsEditor.commit();
            }
        }
        
        if ((text != null) && (text.length() > 0)) {
            showToast(text);
        }
    }

    private PlaybackMode playbackSource = PlaybackMode.STREAM;
    private AudioServiceReceiver audioReceiver;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Set by cacheServiceConnection; while null, the context-menu cache actions send intents
     * instead.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheBinding cacheListener;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Each tick flips the time text between VISIBLE and INVISIBLE; INVISIBLE keeps its space in
     * the layout, so the controls don't shift while it blinks.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (timeBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

    /**
     * Acts only when the service is on this playlist. The title is written only while
     * audioTitleView is null, which onStop and playTrack arrange. While playing, progressUpdater
     * is removed before being posted again, so repeated calls keep a single update chain instead
     * of one per call.
     */
    private void updatePlayerControls() {
        if ((audioService != null) && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (audioTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText((position != -1) ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && (currentTimeView != null)) {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    // keeps the current time visible and stops it from blinking
    private void stopBlinking() {
        // The time view is made visible after stopping, so a stop during the invisible phase
        // doesn't leave it hidden.
        if ((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called when the service pauses this playlist, from the Paused broadcast and after connecting
     * or loading.
     */
    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Zeroes the seek bar, looking it up first, and the time text; used when playback stops.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    // brings the given playlist in line with the one the audio service is playing
    private void syncWithPlayingPlaylist(Playlist newPlaylist) {
        // A different playlist makes the method return without handing anything to the service; a
        // service with no playlist simply receives the new one. Example: the service's current
        // item has URI u; if newPlaylist.indexOf finds no matching item, indexOfUri looks up u,
        // and a valid result becomes the new list's current index.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist playingPlaylist = audioService.getPlaylist();
            if (playingPlaylist != null) {
                Playlist.ensureInitialized();
                if (!playingPlaylist.equals((Object) playlist)) {
                    if (!playingPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service playlist's current index is kept when its item there is the item
                    // the service is playing; otherwise it is searched for in the new list, first
                    // by item, then by URI, and no current item gives -1, which leaves the new
                    // list's index unchanged.
                    int index = playingPlaylist.getCurrentIndex();
                    if ((index == -1) || !AudioItem.areSame(playingPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's current playback state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    // Required implementation of ItemClickListener
    @Override
    public final void onItemClick(int trackIndex) {
        // Negative indexes, such as a row without a position, are ignored.
        if (trackIndex < 0) {
            return;
        }

        playTrack(trackIndex);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }
    
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        // An invalid index gives an empty menu without a header. The info entry needs a non-null
        // item, and the ringtone entry also needs telephony.
        if ((playlist != null) && playlist.isValidIndex(trackIndex)) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, trackIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(2, trackIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(3, trackIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(4, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }
    
    /**
     * Handles AudioService broadcasts only while the service is on this playlist; anything about
     * another playlist is dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            
            if ("com.fenvanix.washingtonusa.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.fenvanix.washingtonusa.extra.STATE");
                intent.getIntExtra("com.fenvanix.washingtonusa.extra.PLAYER_TYPE", 0);
                
                // The state name goes through valueOf, which throws for a null or unknown name.
                // Preparing and Playing show the pause button and stop blinking; Stopped resets
                // progress and shows play; Paused shows play and starts the blink. Every state
                // change then redraws the list.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // On stop the title is cleared unless it already shows no_track.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updatePlayerControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                        
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            
            if ("com.fenvanix.washingtonusa.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra reads as 0.
                    int trackPosition = intent.getIntExtra("com.fenvanix.washingtonusa.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(trackPosition);
                    setTimeText(TimeFormatter.format(trackPosition));
                    return;
                }
                int trackPosition = intent.getIntExtra("com.fenvanix.washingtonusa.extra.SEEK_POSITION", 0);
                setTimeText(TimeFormatter.format(trackPosition));
                return;
            }
            
            if ("com.fenvanix.washingtonusa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String currentTrack = intent.getStringExtra("com.fenvanix.washingtonusa.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Non-empty text arriving while the service is
                // stopped becomes an empty string unless the title already shows no_track, so a
                // stopped player shows a blank title.
                if ((currentTrack != null) && (currentTrack.length() != 0)) {
                    if ( (audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)
                            && (statusText != null) && !statusText.equals(getString(R.string.no_track)) ) {
                        currentTrack = "";
                    }
                } else {
                    currentTrack = getString(R.string.no_track);
                }

                setTrackTitle(currentTrack);
                return;
            }
            
            if (!"com.fenvanix.washingtonusa.broadcast.TRACK_CHANGED".equals(action)
                    && "com.fenvanix.washingtonusa.broadcast.ERROR".equals(action)) {
                // An error message, when present, replaces the title.
                String errorMessage = intent.getStringExtra("com.fenvanix.washingtonusa.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * statusText is updated even when the view can't be found, so the value is still saved with
     * the instance state and used by the stop checks.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (audioTitleView == null) {
            audioTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (audioTitleView != null) {
            audioTitleView.setText(trackTitle);
        }
    }
    
    /**
     * Finds the time view on first use; later calls reuse it.
     */
    private void setTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    
    /**
     * Receives the playlist manager's results; the playlist itself is read from the static
     * getLoadedPlaylist, not from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fenvanix.washingtonusa.Radio111173.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service with the old
                // playlist; a service without a playlist also counts as a match.
                boolean isPlayingThisPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loaded = Radio111173_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    // Loaded and expanded playlists always get the stored repeat mode and the mode
                    // from getPlaylistMode, whatever was stored with them.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithPlayingPlaylist(playlist);

                    refreshPlaylistView();

                    // The loaded playlist is written back at once with the modes just applied; the
                    // PLAYLIST_SAVED reply isn't acted on.
                    savePlaylist();
                    // syncWithPlayingPlaylist skips handing over a different playlist; this gives
                    // the service the new object when it was on the old one.
                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlayerControls();
                    if ((audioService != null) && isPlayingThisPlaylist()
                            && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }
                }
                return;
            }
            
            if ("com.fenvanix.washingtonusa.Radio111173.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            
            // Same steps as PLAYLIST_LOADED except the save, which the expand request already
            // asked for with SAVE_AFTER_EXPANDING; the spinner stops even when no playlist came
            // back.
            if ("com.fenvanix.washingtonusa.Radio111173.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlayingThisPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist expanded = Radio111173_PlaylistManager.getLoadedPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithPlayingPlaylist(playlist);

                    refreshPlaylistView();
                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshAnimation();
                return;
            }
            
            if (!"com.fenvanix.washingtonusa.Radio111173.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.fenvanix.washingtonusa.Radio111173.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // PlaylistStatus.valueOf throws on an unknown name. Only ERROR_EXPANDING
                    // stops the refresh spinner.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.fenvanix.washingtonusa.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.fenvanix.washingtonusa.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Runs in the background to bring the cache service's records in line with the files on disk
     * and with what the audio service is playing, then redraws the list on the main thread when
     * anything changed. owner must be set before execute, since it is read without a check.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Radio111173 owner;
        
        @Override
        protected final Boolean doInBackground(Void... voids) {
            boolean audioItemsChanged = false;
            
            Playlist playlist = owner.playlist;
            if ((playlist != null) && (owner.cacheService != null)) {
                // When the cache is unavailable, every tracked downloaded item counts as missing
                // its file.
                boolean cacheEnabled = NetworkUtils.isCacheAvailable();
                boolean downloadEnabled = NetworkUtils.isDownloadAllowed();

                if (owner.audioService != null) {
                    boolean playingCurrentPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // When the service is on another playlist, AudioItem.empty() is compared
                    // instead of the service's current item.
                    AudioItem ci = playingCurrentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();
                    // The loop checks isCancelled each round, so cancelling the task ends it
                    // early.
                    for (int x = 0; (x < count) && !isCancelled(); x++) {
                        AudioItem audioItem = owner.playlist.getItem(x);
                        if (audioItem != null) {
                            String key = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(ci);

                            if (owner.cacheService.isTracked(key)) {
                                CacheItem cacheItem = owner.cacheService.getCacheItem(key);
                                // A downloaded record whose file is gone, or can't be checked, is
                                // marked not downloaded. A record not marked downloaded but in
                                // state DOWNLOADED is marked downloaded when the file exists and
                                // reset to NONE otherwise.
                                if (cacheItem.downloaded) {
                                    boolean hasFile = false;
                                    if ( cacheEnabled && (owner.cacheService != null)
                                            && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) ) {
                                        String path = owner.cacheService.getCachePath(cacheItem.fileName);
                                        File f = new File(path);
                                        hasFile = f.exists();
                                    }
                                    if (hasFile == false) {
                                        owner.cacheService.setDownloaded(key, false);
                                        audioItemsChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean hasFile = false;
                                    if ( cacheEnabled && (owner.cacheService != null)
                                            && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) ) {
                                        String path = owner.cacheService.getCachePath(cacheItem.fileName);
                                        File f = new File(path);
                                        hasFile = f.exists();
                                    }
                                    if (hasFile) {
                                        owner.cacheService.setDownloaded(key, true);
                                    } else {
                                        owner.cacheService.setStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    audioItemsChanged = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items are downloaded now when downloading is allowed; a
                                // PLAYING or STREAMING mark left on an item that isn't the
                                // service's current one becomes STOPPED.
                                if ( downloadEnabled && (state == CacheItem.CacheState.QUEUED) ) {
                                    if ( audioItem.isDownloadable() && !audioItem.type.isLiveStream() ) {
                                        owner.cacheService.downloadFile(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                    if ( !playingCurrentPlaylist || !isCurrentItem ) {
                                        owner.cacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                                        audioItemsChanged = true;
                                    }
                                }
                            }
                            // The current item gets STREAMING or PLAYING while playing and PAUSED
                            // while paused, even when the cache isn't tracking it.
                            if ( playingCurrentPlaylist && isCurrentItem ) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setStatus(key, CacheItem.CacheState.STREAMING);
                                        audioItemsChanged = true;
                                    } else {
                                        owner.cacheService.setStatus(key, CacheItem.CacheState.PLAYING);
                                        audioItemsChanged = true;
                                    }
                                } else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setStatus(key, CacheItem.CacheState.PAUSED);
                                    audioItemsChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file checks run; play marks are left
                    // alone.
                    int count = owner.playlist.size();
                    for (int x = 0; (x < count) && !isCancelled(); x++) {
                        AudioItem audioItem = owner.playlist.getItem(x);
                        if (audioItem != null) {
                            String key = audioItem.uri;
                            if (owner.cacheService.isTracked(key)) {
                                CacheItem cacheItem = owner.cacheService.getCacheItem(key);
                                if (cacheItem.downloaded) {
                                    boolean hasFile = false;
                                    if ( cacheEnabled && (owner.cacheService != null)
                                            && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) ) {
                                        String path = owner.cacheService.getCachePath(cacheItem.fileName);
                                        File f = new File(path);
                                        hasFile = f.exists();
                                    }
                                    if (hasFile == false) {
                                        owner.cacheService.setDownloaded(key, false);
                                        audioItemsChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean hasFile = false;
                                    if ( cacheEnabled && (owner.cacheService != null)
                                            && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) ) {
                                        String path = owner.cacheService.getCachePath(cacheItem.fileName);
                                        File f = new File(path);
                                        hasFile = f.exists();
                                    }
                                    if (hasFile) {
                                        owner.cacheService.setDownloaded(key, true);
                                    } else {
                                        owner.cacheService.setStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    audioItemsChanged = true;
                                }
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService cacheService = owner.cacheService;
            }

            return new Boolean(audioItemsChanged);
        }

        @Override
        protected final void onPostExecute(Boolean audioItemsChanged) {
            // Runs on the main thread; the list is redrawn only when a record changed and the task
            // wasn't cancelled.
            if (audioItemsChanged && !isCancelled()) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
    
}
