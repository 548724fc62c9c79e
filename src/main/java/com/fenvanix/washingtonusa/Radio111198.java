/*
 * Shows a radio playlist in a list with play, pause and stop controls, and drives playback by
 * sending action intents to a bound AudioService. The playlist is either built at once from
 * string-array resources or, when those resources are expandable, loaded and expanded in the
 * background by Radio111198_PlaylistManager. The manager answers through local broadcasts that
 * PlaylistManagerReceiver handles. onStart binds the service and registers three receivers, and
 * onStop saves the playlist, unbinds and unregisters them, so the two calls work as a pair.
 * Instance state and two preference files keep the track info dialog, refresh action, list
 * position and shuffle and repeat modes across recreation.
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
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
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

public class Radio111198 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Playlist shown in the list. It is replaced when the manager broadcasts a loaded or expanded
     * playlist. On connect it is also replaced by the service's own instance when both are the
     * same playlist, so the two then share one current index.
     */
    private Playlist playlist;
    /**
     * Primary swatch color from onToolbarSwatchReady, painted behind the control bar.
     */
    private int toolbarColor;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * Playback mode read from PodcastPreferences on each onStart.
     */
    private PlaybackMode streamType = PlaybackMode.STREAM;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. Binding is asynchronous,
     * so most playback paths check it for null before use.
     */
    private AudioService audioService;
    /**
     * Single Toast reused by showToast, so quick mode changes replace the text instead of queueing
     * several toasts.
     */
    private Toast toast = null;
    /**
     * Tint for the play, pause and stop icons and the two text views. applyToolbarColors
     * overwrites it when a color is passed or a toolbar theme resolves.
     */
    private int themeColor = -536870913;
    /**
     * Starts equal to themeColor in applyToolbarColors and becomes the toolbar theme's secondary
     * color when a theme exists.
     */
    private int themeColorDark = -536870913;
    /**
     * Set once bindService has been called. Together with serviceBound it stops onStart from
     * binding twice, and it tells onStop to unbind even if the connection has not arrived yet.
     */
    private boolean bindRequested = false;
    /**
     * The ringtone, notification and alarm flags gate both the context menu entries for groups 1
     * to 3 and the handlers for those groups in onContextItemSelected.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * Gates the share entry in the context menu and its handler.
     */
    private boolean shareAllowed = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item is shown as an icon action or removed.
     */
    private boolean shareMenuVisible = true;
    /**
     * Toggled on each blinkTask run, so the time view alternates between visible and invisible
     * while playback is paused.
     */
    private boolean blinkVisible = false;
    private static boolean enabled = true;
    /**
     * Created during construction on the main thread. Task callbacks post dialog changes through
     * it so the dialogs are touched on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Track index from the AutoPlayTrack intent extra. A value of -1 means none. It is reset to -1
     * after it is used, or when the launch is not a fresh one.
     */
    private int autoPlayTrack = -1;
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Refresh menu item, kept only while needRefreshAction keeps it in the menu. It stays null
     * until the options menu is built.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when the refresh action should be expanded but the menu item does not exist yet.
     * onCreateOptionsMenu applies it and updateRefreshAction clears it.
     */
    private boolean refreshInProgress;
    /**
     * Keeps the refresh item in the menu. It is set for expandable playlists and saved in the
     * bundle.
     */
    private boolean needRefreshAction;
    /**
     * True when the track resources need expansion by the manager service. onRestart and onStop
     * use it to decide whether to reload or save the playlist.
     */
    private boolean playlistExpandable;

    /**
     * Local broadcast manager obtained in onCreate and used for every register and unregister call
     * here.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver field is non-null only between onStart and onStop. That lets onStart register
     * a receiver only once and lets onStop unregister only what was registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Background cache reconcile pass. onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * True only for a fresh launch that did not come from a notification. Whichever of the service
     * connection and refreshPlaylistView sees both a playlist and a service first consumes it.
     */
    private boolean autoPlayOnStart;
    /**
     * Set when the activity is retained across a configuration change and cleared in onPause.
     */
    private boolean configChanging;
    /**
     * True between onServiceConnected and onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    /**
     * Accent color fetched in onCreate while still -1. It is passed to AppInfo.getAppName when
     * share text falls back to the app name.
     */
    int defaultColor = -1;

    /**
     * Ringtone request code (1 ringtone, 2 notification, 3 alarm) kept across the permission
     * dialogs and the system settings screen. A value of -1 means nothing is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Track index of the pending ringtone request, reset to -1 together with pendingRequestCode.
     */
    private int pendingTrackIndex = -1;

    /**
     * Static helper shared by every instance and used by isParentReachable.
     */
    private static AndromoActivity.ActivityHelper sParentHelper = new ActivityHelper();

    /**
     * @inheritDoc
     */
    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a resource array, so they can change without code
        // edits.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * @inheritDoc
     */
    @Override
    protected boolean isParentReachable() {
        // Reachability is checked through the shared helper with the material key.
        return sParentHelper.isReachable(this, "material");
    }

    /**
     * Indicates whether the current Activity is what the Android documentation
     * calls a "detail" Activity.
     *
     * @return True if the current Activity should be considered a "detail" Activity.
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * @inheritDoc
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio111198_activity_title);
    }

    /**
     * @inheritDoc
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * @inheritDoc
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves track info dialog state, the refresh action flags and the title text so that
        // onCreate can rebuild them after recreation.
        super.onSaveInstanceState(outState);

        // Saving the item still being looked up lets onCreate see an unfinished lookup. It then
        // loads the playlist with a zero max age.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        // lastHtml is the URL that hasHtmlChanged compares against. It is stored under the key
        // LastBad7Html and read back in onCreate.
        outState.putString("LastBad7Html", lastHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is written only while the info dialog is showing and its view exists.
        // onCreate reads it with a default of 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        // refreshInProgress goes under StartProgressWhenActionReady, so a refresh action that was
        // waiting for the menu is still waiting after recreation.
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // The title text is restored through setTrackTitle before the service reconnects, so the
        // control bar does not start blank.
        outState.putString("StatusText", statusText);
    }

    /**
     * @inheritDoc
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int darkColor) {
        // -1 means the swatch gave no primary color, and the control bar keeps its current
        // background.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            // The control bar may be absent, so a null lookup only skips the background paint.
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        // darkColor decides the tint. A value of -1 makes applyToolbarColors take the toolbar
        // theme's text color instead.
        applyToolbarColors(darkColor);
    }

    /**
     * Tints the playback controls; -1 takes the color from the toolbar theme.
     */
    private void applyToolbarColors(int defaultColour) {
        // With -1, the toolbar theme's text color is used when the theme attribute resolves. If it
        // does not resolve, themeColor keeps its earlier value.
        if (defaultColour == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                defaultColour = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                themeColor = defaultColour;
            }
        } else {
            themeColor = defaultColour;
        }
        // The dark variant defaults to themeColor and is replaced by the theme's secondary color
        // only when a toolbar theme attribute exists.
        themeColorDark = themeColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            themeColorDark = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), themeColor);
        }

        // Each view is looked up and tinted only if it is present, because the controls come from
        // a ViewStub that may not have inflated. SRC_IN keeps each icon's shape and replaces its
        // color.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * @inheritDoc
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * @inheritDoc
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * @inheritDoc
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * @inheritDoc
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // broadcastManager must exist before onStart registers receivers, which is why it is
        // fetched first here.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio111198_activity_title);

        // The music_controls stub is replaced by the radio_controls layout. If inflation returns
        // nothing, the stub is hidden so it takes no space.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(-1);
            View inflatedView = viewStub.inflate();
            if (inflatedView == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up at most once and gets this activity as listener. onClick then
        // routes by view id.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // setHasFixedSize tells RecyclerView that adapter changes do not change its own size, so
        // frequent notifyDataSetChanged calls skip a parent relayout.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The accent color is fetched once per instance, only while defaultColor still holds -1.
        if (defaultColor == -1) {
            defaultColor = AppInfo.getAccentColor(this);
        }

        // Becomes true when the bundle holds a track that was being looked up. It then forces the
        // playlist load below to ignore the saved file's age.
        boolean showingInfo = false;
        // Restores what onSaveInstanceState wrote. A null bundle means a fresh launch, and every
        // field keeps its default.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                showingInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A null statusText leaves the title view as inflated, so an empty saved title and a
            // missing one behave differently.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // fromNotification and AutoPlayTrack come from the launching intent. Either may be
        // missing, which keeps the defaults false and -1.
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play applies only to a fresh launch not opened from a notification. For example,
        // after a rotation the bundle is non-null, so autoPlayOnStart is false and any
        // AutoPlayTrack index is dropped.
        autoPlayOnStart = (savedInstanceState == null) && (!fromNotification);
        if (!autoPlayOnStart) {
            autoPlayTrack = -1;
        }

        // When the manager is idle, expandable resources go to the manager service, which replies
        // through PlaylistManagerReceiver. Otherwise the playlist is built here at once from the
        // four resource arrays.
        if (!Radio111198_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio111198_track_types, R.array.Radio111198_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The max age goes to the manager as MAX_AGE_MILLISECS. 86400000 ms is 24 hours,
                // and 0 is used while a track info dialog is showing or being prepared.
                loadPlaylist((showingTrackInfo || showingInfo)? 0L: 86400000L);
            } else {
                // The folder and the id set from the class name match those in expandPlaylist, so
                // both paths build playlists with the same identity.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio111198/radio_playlist_482854_504518_111198";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Radio111198_track_files,
                                       R.array.Radio111198_track_titles,
                                       R.array.Radio111198_track_descriptions,
                                       R.array.Radio111198_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                // Shuffle comes from the stored preference through getPlaylistMode. Repeat starts
                // OFF here, because only manager-loaded playlists get the stored REPEAT_MODE in
                // PlaylistManagerReceiver.
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        } else {
            // A manager job is already running, for example after a rotation during a load. The
            // flags are recomputed only on a fresh start, because a restored bundle already
            // carries them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio111198_track_types, R.array.Radio111198_track_files);
                needRefreshAction = playlistExpandable;
            }
            // The refresh action is expanded only for an expansion, not for a plain load.
            if (Radio111198_PlaylistManager.isExpanding(this)) {
                updateRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));


        // The current rotation is recorded for later comparison.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Passing -1 makes the controls take the toolbar theme's text color until a swatch
        // arrives.
        applyToolbarColors(-1);
    }

    /**
     * @inheritDoc
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The content ad is reloaded into the same layout used in onCreate.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    private boolean canWriteSettings() {
        // Before API 23 no runtime grant is needed to write system settings, so the check passes
        // at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * @inheritDoc
     */
    @Override
    protected Dialog onCreateDialog(
                        int id)  {
        Dialog dialog;

        switch (id) {
            // Dialog 2 shows track info. Its view is kept in trackInfoView so onPrepareDialog can
            // fill it and onSaveInstanceState can read its scroll position.
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                                   .setTitle(R.string.track_info_dialog_title)
                                   .setView(trackInfoView)
                                   .setPositiveButton(android.R.string.ok,
                                           new DialogInterface.OnClickListener(){
                                                  @Override
                                                  public void onClick(DialogInterface dialog, int which) {
                                                      // OK and cancel both clear showingTrackInfo, so a
                                                      // later save records the dialog as closed.
                                                      showingTrackInfo = false;
                                                  }
                                               })
                                   .setOnCancelListener(new DialogInterface.OnCancelListener(){
                                               @Override
                                               public void onCancel(DialogInterface dialog) {
                                                   showingTrackInfo = false;
                                               }
                                           })
                                   .create();
                break;
            case 3:
                // Dialog 3 is an indeterminate progress dialog shown while a lookup runs.
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener(){
                                            @Override
                                            public void onCancel(DialogInterface dialog) {
                                                // Cancelling stops the running lookup with
                                                // interruption and removes the dialog, so the next
                                                // showDialog(3) builds it again. With no task
                                                // pending, cancel only dismisses it.
                                                if (pendingTask != null) {
                                                    pendingTask.cancel(true);
                                                    pendingTask = null;
                                                    pendingTrackItem = null;
                                                    removeDialog(3);
                                                }
                                            }
                                        });
                dialog = (Dialog) pd;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Lookup task running behind dialog 3. It is cleared by showTrackInfo, cancelPreloading, the
     * progress dialog's cancel and onDestroy.
     */
    TrackInfoTask pendingTask;
    /**
     * Item whose info is requested. It is set before showDialog(3) and restored across recreation.
     */
    AudioItem pendingTrackItem;
    /**
     * URL that hasHtmlChanged compares against. It is volatile so a write made in one thread is
     * visible to reads in another.
     */
    volatile String lastHtml;
    /**
     * Inflated once per dialog 2 creation in onCreateDialog. Null until then.
     */
    private View trackInfoView;

    /**
     * @inheritDoc
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // For dialog 2, each optional field has a heading, a divider line and a text view. All
        // three show when the field is non-empty and all three hide otherwise, so a dialog reused
        // from an earlier track shows no stale rows.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                View heading;
                View view;
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty or null title shows the track_has_no_title string instead of a
                    // blank line.
                    textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                heading = trackInfoView.findViewById(R.id.artist_heading);
                view = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                view = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                view = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                view = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                view = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The saved offset is applied in a posted runnable because the ScrollView
                        // has no laid-out content during onPrepareDialog, and a scroll made
                        // earlier would have no effect.
                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // For dialog 3, the item set in onContextItemSelected or restored from the bundle
            // decides which lookup runs.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // Live streams only query the server again when the URL differs from the last one
                    if (hasHtmlChanged(item.uri)) {
                        // The task below reports through Radio111198$15, built with this activity
                        // and the item. pendingTask lets the progress dialog's cancel listener
                        // stop it.
                        pendingTrackItem = item;
                        StreamInfoTask.Listener callback = new StreamInfoTask.Listener() {
                            @Override
                            public void onResult(final ShoutcastStats stats) {
                                showTrackInfo(item, stats);
                            }
                            @Override public void onError(String url, int errorCode) {}
                        };
                        StreamInfoTask task = new StreamInfoTask(new Radio111198$15(this, item));
                        pendingTask = task;
                        // The stream URI is the task's only argument.
                        task.execute(item.uri);
                    } else {
                        // An unchanged URL skips the server query, and the dialog opens with empty
                        // stats, showing only title and description.
                        showTrackInfo(item, ShoutcastStats.empty());
                    }
                } else {
                    // Files go either through an asset lookup or through a remote lookup by URI.
                    pendingTrackItem = item;
                    final TrackInfoCallback trackInfoCallback = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(final TrackInfo trackInfo) {
                            showTrackInfo(item, ShoutcastStats.empty());
                        }
                    };

                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(new Radio111198$16(this, item));
                        pendingTask = task;
                        try {
                            String path;
                            String assetName = item.uri;
                            // The asset path is the playlist folder joined with the item's URI.
                            // For example, folder Radio111198/radio_playlist_482854_504518_111198
                            // and URI a.mp3 give the folder followed by /a.mp3. A null or empty
                            // folder uses the URI alone.
                            String assetFolder = playlist != null ? playlist.folder : "Radio111198/radio_playlist_482854_504518_111198";
                            if (assetFolder == null || "".equals(assetFolder)) {
                                path = assetName;
                            } else {
                                path = assetFolder + "/" + assetName;
                            }
                            // The file descriptor is handed to the task, which reads the asset's
                            // metadata in the background.
                            AssetFileDescriptor afd = getAssets().openFd(path);
                            task.execute(afd);
                        } catch (IOException ioe) {
                            // If the asset cannot be opened, the lookup is dropped. A posted
                            // runnable then closes the progress dialog and shows the info dialog
                            // with empty stats.
                            ioe.printStackTrace();
                            pendingTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        showTrackInfo(item, ShoutcastStats.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        // Non-asset tracks pass their URI to the remote lookup, which reports
                        // through the same callback type as assets.
                        RemoteInfoTask remoteTask = new RemoteInfoTask(new Radio111198$16(this, item));
                        pendingTask = remoteTask;
                        remoteTask.execute(item.uri);
                    }
                }
            } else {
                // No item to look up. The progress dialog is removed by a posted runnable, so the
                // removal runs after showDialog has returned.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Builds the share text. The title comes first, then artist, album and year in brackets,
     * comma-separated, with empty ones skipped. For example, title "Song", artist "Band" and year
     * "1999" give "Song (Band, 1999)". Streams append their URL after a space. With no title the
     * URL alone is used; with neither, an empty string is returned.
     */
    private String describeItem(AudioItem item) {
        String result = "";
        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean useArtist = (artist != null && artist.length() > 0);
                boolean useAlbum = (album != null && album.length() > 0);
                boolean useYear = (year != null && year.length() > 0);

                if (useArtist || useAlbum || useYear) {
                    title += " (";
                    if (useArtist) {
                        title += artist;
                        if (useAlbum) {
                            title += ", " + album;
                        }
                        if (useYear) {
                            title += ", " + year;
                        }
                    } else if (useAlbum) {
                        title += album;
                        if (useYear) {
                            title += ", " + year;
                        }
                    } else if (useYear) {
                        title += year;
                    }
                    title += ")";
                }
                // For live streams the URI is added after a space. For example, title Song with no
                // other fields gives Song followed by a space and the URI.
                if (item.type.isLiveStream()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                result = title;
            } else {
                String url = item.uri;

                if (url != null && url.length() > 0) {
                    result = item.uri;
                }
            }
        }
        // The text goes into the listening_to format string. An empty result stays empty so
        // callers can substitute the app name.
        return (result.length() > 0) ? getString(R.string.listening_to, result) : "";
    }

    /**
     * Maps setAudioAs type codes 1, 2 and 4 to display names. Any other code throws, so alarm
     * request code 3 must be translated to 4 before it reaches here.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int stringId;

        switch (ringtoneType) {
            case 1:
                stringId = R.string.ringtone;
                break;
            case 2:
                stringId = R.string.notification_sound;
                break;
            case 4:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(stringId);
    }

    private static String getEventName() {
        // Builds the analytics event name radio_event from the activity type.
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * @inheritDoc
     */
    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent data) {
        // Request code 50 comes back from the system write-settings screen opened by
        // requestWriteSettingsPermission. The grant is checked with canWriteSettings, not with the
        // result code.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Once granted, the pending ringtone request moves on to the storage permission
                // step. Without a grant it is dropped.
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        // Every result, including code 50, is still forwarded to the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * @inheritDoc
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // On return from the stopped state, an expandable playlist is refreshed from the manager's
        // last status. EXPANDED runs expansion again, and SAVED reloads the saved file with a
        // 24-hour max age.
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Radio111198_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * @inheritDoc
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The playback mode is read again on each start, so a preference change made elsewhere
        // applies after returning.
        streamType = PodcastPreferences.getPlaybackMode(this);

        // The service is bound at most once per start. The START intent carries player type 3, the
        // same type every playback intent here uses. bindRequested is set before the asynchronous
        // connect, so a second onStart before it arrives does not bind again.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.fenvanix.washingtonusa.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.fenvanix.washingtonusa.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null. onStop nulls the
        // fields after unregistering, so each start and stop pair registers every receiver once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvanix.washingtonusa.broadcast.STATE_CHANGED");
            filter.addAction("com.fenvanix.washingtonusa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fenvanix.washingtonusa.broadcast.POSITION_CHANGED");
            filter.addAction("com.fenvanix.washingtonusa.broadcast.TRACK_CHANGED");
            filter.addAction("com.fenvanix.washingtonusa.broadcast.ERROR");
            // The default category is added to every filter here.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvanix.washingtonusa.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fenvanix.washingtonusa.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvanix.washingtonusa.Radio111198.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fenvanix.washingtonusa.Radio111198.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenvanix.washingtonusa.Radio111198.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenvanix.washingtonusa.Radio111198.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenvanix.washingtonusa.Radio111198.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // With audioService still set from before onStop, the controls show the current state at
        // once. Before the first connection this does nothing.
        refreshPlaybackUi();
    }

    /**
     * @inheritDoc
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * @inheritDoc
     */
    @Override
    protected void onPause() {
		super.onPause();

        // Saves list scroll position, player state and current index to activity preferences.
        // refreshPlaylistView reads listIndex back.
        savePlaybackState();

		// Clears the configuration-change marker set in onRetainCustomNonConfigurationInstance.
		configChanging = false;
	}

    /**
     * @inheritDoc
     */
    @Override
    protected void onStop() {
		super.onStop();

        if (playlistExpandable) {
            // The playlist is saved on stop unless the manager is loading or expanding it.
            if (!Radio111198_PlaylistManager.isLoadingOrExpanding(this)) {
                savePlaylist();
            }
        }
        // The cache reconcile pass checks isCancelled for each track, so cancelling here ends it
        // early.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // unbindService runs when either flag is set, which covers a bind still in flight. Both
        // flags are then cleared so the next onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // Receivers are unregistered and nulled so onStart registers fresh ones.
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The progress runnable can be queued on either view, so it is removed from both to stop
        // the one-second updates while the activity is hidden.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }

        // Dropping the title reference makes refreshPlaybackUi write the now-playing text again
        // after restart. The seek bar is looked up again in resetProgress.
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh action and clears refreshInProgress, so a later
        // onCreateOptionsMenu does not expand it again.
        hideRefreshAction();
    }

    /**
     * @inheritDoc
     */
    @Override
    protected void onDestroy() {
        // A lookup still running is cancelled so its callback does not show a dialog on a
        // destroyed activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;

        // Stops the pause blinking before the service reference is dropped.
        blinkTask.stop();
		audioService = null;
        super.onDestroy();
    }

    /**
     * Called to retrieve per-instance state from an activity before being killed
     * so that the state can be restored in onCreate(Bundle) or onRestoreInstanceState(Bundle).
     *
     * @return An Object typically containing a snapshot of the View hierarchy's state as well as
     *         any state held by the Activity itself.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress before the superclass returns the retained
        // object.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * @inheritDoc
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * @inheritDoc
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // Share is shown as a toolbar icon when enabled and removed from the menu otherwise.
        if (shareMenuVisible) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable playlists. A refresh action requested before
        // the menu existed is applied here.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                updateRefreshAction();
            }
        } else {
            // Clearing refreshMenuItem makes updateRefreshAction defer again instead of touching a
            // removed item.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * @inheritDoc
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;

        switch (item.getItemId()) {
            // Each case sets processed only when it acted, so unhandled ids fall through to the
            // superclass.
            case R.id.goto_current_track: {
                // This item only reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                }
                break;
            // Repeat items need a playlist. Without one they are left to the superclass.
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                }
                break;
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                }
                break;
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                }
                break;
            // Shuffle items need no playlist, because setPlaylistMode stores the preference either
            // way.
            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                processed = true;
                }
                break;
            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                processed = true;
                }
                break;
            // Stop sends the service's stop action. Without a bound service it is still marked
            // handled.
            case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				processed = true;
                }
                break;
            // Refresh saves list position and current track, then asks the manager to expand
            // again. The action stays expanded until PLAYLIST_EXPANDED or an ERROR_EXPANDING
            // status hides it.
            case R.id.refresh: {
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                processed = true;
                }
                break;
            // Share text prefers the service's now-playing text unless it is the no_track string,
            // and adds a live stream's URI. Without a service track, the playlist's current item
            // is described instead, and an empty result falls back to the app name.
            case R.id.share: {
                String shareText = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.type.isLiveStream()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = describeItem(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, defaultColor));
                }

                // A plain text ACTION_SEND is started directly, without a chooser.
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                processed = true;
                }
                break;
        }

        // Unprocessed items also go to the superclass.
        if (!processed) {
    		if (super.onOptionsItemSelected(item)) {
    			return true;
    		} else {
        		return false;
    		}
        } else {
            return true;
        }
    }

    /**
     * Applies the mode to the service and the shown playlist, then stores it under REPEAT_MODE.
     * PlaylistManagerReceiver reads it back for each loaded or expanded playlist. commit writes
     * synchronously, and a toast shows only for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences settings = getAppPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the shuffle mode on the shown playlist and on the service's playlist, which can be a
     * different object. It then stores the mode under PLAYLIST_MODE for getPlaylistMode.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        if (audioService != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                audioServicePlaylist.shuffleMode = mode;
            }
        }
        SharedPreferences settings = getAppPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Empty or null messages are ignored. Otherwise the shared toast's text is replaced and shown
     * again.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A missing TelephonyManager counts as available. Only a device reporting PHONE_TYPE_NONE has
     * no phone, which hides the ringtone entry and blocks ringtone setting in setAudioAs.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        boolean available = ((manager == null) || (TelephonyManager.PHONE_TYPE_NONE != manager.getPhoneType()));
        return available;
    }

    /**
     * Expands the refresh item's action view. When the menu is not built yet, refreshInProgress
     * defers this to onCreateOptionsMenu.
     */
    private void updateRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshInProgress = false;
        } else {
            // Applied once the options menu has been created
            refreshInProgress = true;
        }
    }

    /**
     * Collapses the action view if the item exists. The flag is cleared either way, so a deferred
     * expansion is dropped too.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }

    /**
     * Ends a lookup by clearing the pending task and item at once. On the main thread it then
     * closes the progress dialog, fills the trackInfo fields and shows dialog 2.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastStats stats) {
        pendingTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    String title;
                    removeDialog(3);
                    String shoutcast;
                    // Stats are compared by reference with ShoutcastStats.empty(). Empty stats
                    // give just the item title and no status block.
                    if (stats == null || stats == ShoutcastStats.empty()) {
                        title = item.title;
                        shoutcast = "";
                    } else {
                        // With stats, the song title follows the item title after a blank line. A
                        // status block then lists online state, listeners, peak, max and bitrate,
                        // one per line, without a trailing separator.
                        String lineSep = System.getProperty("line.separator");
                        if (stats.getSongTitle().length() > 0) {
                            title = item.title + lineSep + lineSep + stats.getSongTitle();
                        } else {
                            title = item.title;
                        }
                        // A non-zero status selects the online label and zero selects the offline
                        // label.
                        String statusLabel = getString((stats.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        String currentListenersLabel = getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners);
                        String peakListenersLabel = getString(R.string.metadata_peak_listeners, stats.peakListeners);
                        String maxListenersLabel = getString(R.string.metadata_max_listeners, stats.maxListeners);
                        String bitrateLabel = getString(R.string.metadata_bitrate, stats.bitrate);
                        shoutcast = statusLabel + lineSep;
                        shoutcast += currentListenersLabel + lineSep;
                        shoutcast += peakListenersLabel + lineSep;
                        shoutcast += maxListenersLabel + lineSep;
                        shoutcast += bitrateLabel;
                    }
                    trackInfoTitle = title;
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are blanked so onPrepareDialog hides their rows. The
                    // description comes from the item, and the scroll offset restarts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    hasHtmlChanged(item.uri);
                }
            });
        }
    }

    /**
     * Called by the track info callbacks once the lookup has answered, so that a later cancel of
     * the progress dialog finds no task.
     */
    void cancelPreloading() {
        pendingTask = null;
        pendingTrackItem = null;
    }

    /**
     * Called by the track info callbacks before the dialog shows, so that it opens at the top.
     */
    void preloadTrackInfo() {
        trackInfoScrollY = 0;
    }

    /**
     * OK and Cancel share one listener, which tells them apart by its which argument. Back or a
     * touch outside goes to cancelListener.
     */
    private void showConfirmDialog(String title,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
               .setMessage(title)
               .setPositiveButton(android.R.string.ok, listener)
               .setNegativeButton(android.R.string.cancel, listener)
               .setOnCancelListener(cancelListener)
               .create()
               .show();
    }

    /**
     * Pause shows only while playing and the service holds this activity's playlist. Otherwise
     * play shows. For example, a service playing another playlist gives playing true but
     * isPlaylistPlaying false, so play stays visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlayed = playing && isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
    		if (isPlayed) {
   				playButton.setVisibility(View.GONE);
    		} else {
   				playButton.setVisibility(View.VISIBLE);
    		}
    	}

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
    		if (isPlayed) {
   				pauseButton.setVisibility(View.VISIBLE);
    		} else {
    			pauseButton.setVisibility(View.GONE);
    		}
    	}
    }

    /**
     * Reports whether url differs from lastHtml. A null url counts as unchanged. The method
     * compares without updating lastHtml.
     */
    private boolean hasHtmlChanged(String url) {
        boolean changed = false;
        if (url != null && !url.equals(lastHtml)) {
            changed = true;
        }

        return changed;
    }

    /**
     * Set a track as ringtone.
     */
    private void setRingtoneWithPermission(int ringtoneType, int index) {
        // The request is recorded first so permission callbacks and the settings screen can resume
        // it. The ringtone code also serves as the runtime permission request code, which
        // onRequestPermissionsResult maps back.
        pendingRequestCode = ringtoneType;
        pendingTrackIndex = index;

        int hasPermission2 = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (hasPermission2 != PackageManager.PERMISSION_GRANTED) {
            // If the user declined before, a rationale dialog asks first. OK requests the
            // permission with the stored code, while Cancel or Back drop the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which){
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Radio111198.this,
                                            new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener(){
                        @Override
                        public void onCancel(DialogInterface dialog){
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                );

                return;
            } else {
                // Without a rationale, the permission is requested directly. The pending values
                // stay set until onRequestPermissionsResult resets them.
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        } else {
            // With storage permission held, request codes 1, 2 and 3 become setAudioAs types 1, 2
            // and 4. For example, an alarm request (3) for track 5 calls setAudioAs(5, 4).
            switch (ringtoneType) {
                case 1:
                    setAudioAs(pendingTrackIndex, 1);
                    break;
                case 2:
                    setAudioAs(pendingTrackIndex, 2);
                    break;
                case 3:
                    setAudioAs(pendingTrackIndex, 4);
                    break;
            }
            // The pending values are cleared after an immediate set, so a later settings result
            // does not repeat it.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * @inheritDoc
     */
    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored. Other positions select and play the track through the
        // service.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * @inheritDoc
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)  {
        // Menu item ids carry the track position and group ids carry the action.
        // onContextItemSelected switches on them: 6 info, 1 to 3 ringtone types, 4 share.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            // With no item at the position, a generic header is shown and the info entry is left
            // out.
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry needs both its flag and a phone. Notification and alarm entries need
        // only their flags.
        if (ringtoneAllowed && isPhoneAvailable()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareAllowed) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * @inheritDoc
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track position given when the menu was built. An id of -1 goes
        // straight to the superclass.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // The item is stored as pendingTrackItem before showDialog(3), because onPrepareDialog
            // reads it to choose the lookup.
            case 6: {
                if (playlist != null) {
                    AudioItem trackInfoItem = playlist.getItem(index);
                    if (trackInfoItem != null) {
                        trackInfoItem.type.isLiveStream();
                        pendingTrackItem = trackInfoItem;
                        showDialog(3);
                    }
                }
		        break;
            }

            // Groups 14 and 15 both play the chosen track.
            case 14:
            case 15:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                return true;

	        // Pause acts only when the service holds this playlist and the chosen index is its
	        // current track. Otherwise the switch breaks and the method still returns true.
	        case 16:
	    		if (audioService != null && playlist != null) {
		    		if (playlist.isSamePlaylist(audioService.getPlaylist())) {
						if (playlist.isCurrentIndex(index)) {
							audioService.playerType = 3;
							audioService.setAutoStart(false);
    						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
    						startService(intent);
    						return true;
	            	    }
	                }
	            }
	            break;

	        // Stop follows the same rule as pause but sends the stop action.
	        case 17:
	    		if (audioService != null && playlist != null) {
		    		if (playlist.isSamePlaylist(audioService.getPlaylist())) {
						if (playlist.isCurrentIndex(index)) {
							audioService.playerType = 3;
							audioService.setAutoStart(false);
    						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
    						startService(intent);
    						return true;
	            	    }
	                }
	            }
	            break;

	        // For the current track of the same playlist, playback is stopped and its cached
	        // progress reset to 0. For other tracks only the progress is reset, and that needs a
	        // bound cache service. The list is redrawn after either.
	        case 18:
	    		if (audioService != null && playlist != null) {
	    		    boolean updated = false;
		    		if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
    					audioService.stopPlayback();
    					if (audioCacheService != null) {
    					    audioCacheService.setProgress2(playlist.getUri(index), 0);
    					}
    					updated = true;
					} else if (audioCacheService != null) {
					    audioCacheService.setProgress2(playlist.getUri(index), 0);
					    updated = true;
	                }
	                if (updated) {
					    RecyclerView.Adapter adapter = recyclerView.getAdapter();
					    if (adapter != null) {
				            adapter.notifyDataSetChanged();
				            return true;
					    }
	                }
				}
	            break;

            // Without write-settings permission, the system settings screen is offered first. Both
            // paths keep the request code and index pending.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                    return true;
                }
                break;

            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                    return true;
                }
                break;

            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                    return true;
                }
                break;

            // Sharing describes the chosen item, falling back to the app name. Missing items or
            // playlist toast an error instead.
            case 4:
                if (shareAllowed) {
                    Intent intent;
                    int errorStringId = 0;

                    if (playlist != null) {
                        AudioItem shareItem = playlist.getItem(index);
                        if (shareItem != null) {
                            String shareText = describeItem(shareItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppInfo.getAppName(Radio111198.this, defaultColor));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            errorStringId = R.string.error_could_not_get_selected_item;
                            intent = null;
                        }
                    } else {
                        errorStringId = R.string.error_no_playlist;
                        intent = null;
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    } else if (errorStringId != 0) {
                        Toast.makeText(this, errorStringId, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            // Download and play applies only to downloadable, non-stream items. The play intent is
            // wrapped in a PendingIntent that the cache service gets to fire after download. It
            // carries track index, player type 3, playlist id, manager prefix and a second
            // PendingIntent for the manager's load of the saved playlist file.
            case 11: {
                if (playlist != null) {
                    AudioItem downloadItem = playlist.getItem(index);

                    if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist p = playlist;
                        String title = downloadItem.title;
                        Intent playIntent = new Intent("com.fenvanix.washingtonusa.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.fenvanix.washingtonusa.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.fenvanix.washingtonusa.extra.PLAYER_TYPE", 3);
                        if (p != null) {
                            playIntent.putExtra("com.fenvanix.washingtonusa.extra.PLAYLIST_ID", p.id);
                        }
                        playIntent.putExtra("com.fenvanix.washingtonusa.extra.PLAYLIST_MANAGER_PREFIX", Radio111198_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.fenvanix.washingtonusa.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio111198_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE_NAME);
                        // Each PendingIntent takes a new code from RequestCodes.next. Intents that
                        // differ only in extras therefore stay distinct and do not overwrite each
                        // other.
                        playIntent.putExtra("com.fenvanix.washingtonusa.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // A bound cache service downloads directly. Otherwise a DOWNLOAD
                            // intent with the autoplay extras starts it.
                            if (audioCacheService != null) {
                                audioCacheService.download(downloadItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.fenvanix.washingtonusa.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.fenvanix.washingtonusa.extra.FROM_URI", downloadItem.uri);
                                downloadIntent.putExtra("com.fenvanix.washingtonusa.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.fenvanix.washingtonusa.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }
                break;
            }

            // Caches the file without playing, through the bound service or a DOWNLOAD intent with
            // AUTOPLAY false.
            case 12: {
                if (playlist != null) {
                    AudioItem cacheItem = playlist.getItem(index);

                    if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(cacheItem.uri);
                        } else {
                            Intent intent = new Intent("com.fenvanix.washingtonusa.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.fenvanix.washingtonusa.extra.FROM_URI", cacheItem.uri);
                            intent.putExtra("com.fenvanix.washingtonusa.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;
            }

            // Cancelling a download needs a bound cache service. There is no intent path here.
            case 13: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem cancelItem = playlist.getItem(index);
                    if (cancelItem != null) {
                        audioCacheService.cancelDownload(cancelItem.uri);
                        return true;
                    }
                }
                break;
            }

            // Deletes the cached file, through the bound service or a DELETE intent.
            case 19: {
                if (playlist != null) {
                    AudioItem deleteItem = playlist.getItem(index);
                    if (deleteItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(deleteItem.uri);
                        } else {
                            Intent intent = new Intent("com.fenvanix.washingtonusa.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.fenvanix.washingtonusa.extra.FROM_URI", deleteItem.uri);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }

        // Groups that matched but did not act still report the selection as handled.
        return true;
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        // Play hands this playlist to the service and starts at the playlist's current index, or
        // at 0 with no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.fenvanix.washingtonusa.extra.TRACK_INDEX", ((playlist != null)? playlist.getCurrentIndex() : 0));
                intent.putExtra("com.fenvanix.washingtonusa.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles from the stored or current mode: SEQUENTIAL becomes SHUFFLE, and anything
            // else becomes SEQUENTIAL, each with a toast.
            Playlist.ShuffleMode mode = getPlaylistMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming each
            // step. A null playlist or mode counts as OFF.
            Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and for type 1 that a phone exists. Each failure shows a toast,
     * using the type name from getRingtoneTypeName where relevant.
     */
    private void setAudioAs(int trackIndex, int type) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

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

                // Notification and alarm sounds can still be set on devices without telephony.
                if (!isPhoneAvailable()) {
                    if (type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                }

                // SetRingtoneService gets the item, the playlist folder and the type, and reports
                // back through the SetRingtoneReceiver actions.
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
    }

    /**
     * Selects the index in the playlist, then reads the item from the adapter. With no adapter
     * item or no service nothing plays.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(trackIndex);
        }

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);
                // The PLAY intent starts the service at the index. If the service is not bound,
                // the same intent also binds it. If it is bound, the controls refresh at once.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.fenvanix.washingtonusa.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                // Dropping the title reference makes refreshPlaybackUi write the new track's
                // now-playing text.
                trackTitleView = null;
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Stores the pending request. On OK it opens the system write-settings screen for this package
     * with request code 50, which onActivityResult resumes, while Cancel or Back drop the request.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(which){
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.fenvanix.washingtonusa"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        },
        new DialogInterface.OnCancelListener(){
            @Override
            public void onCancel(DialogInterface dialog){
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * @inheritDoc
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 are those set in setRingtoneWithPermission, and a grant calls setAudioAs
        // with type 1, 2 or 4. A denial or empty result does nothing.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingTrackIndex, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingTrackIndex, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingTrackIndex, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending values are reset for every code, including ones passed to the superclass.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Background pass that reconciles each playlist track's cache entry with the files on disk and
     * the service's playback state, then redraws the list if anything changed. owner must be set
     * before execute, since every step reads through it.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio111198 owner;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The redraw is skipped for a cancelled task or when the recycler view is gone.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed.booleanValue() && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean changed = false;
            // The pass needs both a playlist and a bound cache service. The loops check
            // isCancelled on each track, so a cancel from onStop ends them early.
            if (owner.playlist != null && owner.audioCacheService != null) {
                boolean storageAvailable = NetworkUtils.isCacheAvailable();
                boolean autoDown = NetworkUtils.isDownloadAllowed();
                if (owner.audioService != null) {
                    // When the service plays another playlist, currentItem is AudioItem.empty(),
                    // so no track matches it below.
                    boolean currentPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    AudioItem currentItem = currentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int totalTracks = owner.playlist.size();
                    for (int position = 0; position < totalTracks && !isCancelled(); position++) {
                        AudioItem item = owner.playlist.getItem(position);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean itemMatchesCurrent = item.isSameAs(currentItem);
                            if (owner.audioCacheService.isTracked(fromUri)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(fromUri);
                                if (cacheItem.downloaded) {
                                    // A cached entry stays cached only while the cache folder is usable and while
                                    // its file exists. Otherwise it is marked as not downloaded.
                                    if (!(storageAvailable && owner.cachedFileExists(cacheItem.fileName))) {
                                        owner.audioCacheService.setDownloaded(fromUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && owner.cachedFileExists(cacheItem.fileName)) {
                                        owner.audioCacheService.setDownloaded(fromUri, true);
                                    } else {
                                        owner.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // QUEUED entries start downloading when automatic download is
                                // allowed, for downloadable non-stream items. PLAYING or STREAMING
                                // entries that are not the service's current track become STOPPED.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (autoDown && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!currentPlaylist || !itemMatchesCurrent)) {
                                    owner.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track gets STREAMING, PLAYING or PAUSED from the service
                            // state, whether or not it was tracked before. A playing track
                            // therefore marks the pass as changed each time.
                            if (currentPlaylist && itemMatchesCurrent) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the cached and DOWNLOADED flags are reconciled,
                    // using the same cache folder and file rules as above.
                    int totalTracks2 = owner.playlist.size();
                    for (int position2 = 0; position2 < totalTracks2 && !isCancelled(); position2++) {
                        AudioItem item2 = owner.playlist.getItem(position2);
                        if (item2 != null) {
                            String fromUri2 = item2.uri;
                            if (owner.audioCacheService.isTracked(fromUri2)) {
                                CacheItem cacheItem2 = owner.audioCacheService.getCacheItem(fromUri2);
                                if (cacheItem2.downloaded) {
                                    if (storageAvailable && owner.cachedFileExists(cacheItem2.fileName)) {
                                        // Entries whose file is still present need no update, so
                                        // they skip the change flag.
                                        continue;
                                    }
                                    owner.audioCacheService.setDownloaded(fromUri2, false);
                                } else {
                                    if (cacheItem2.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && owner.cachedFileExists(cacheItem2.fileName)) {
                                        owner.audioCacheService.setDownloaded(fromUri2, true);
                                    } else {
                                        owner.audioCacheService.setStatus(fromUri2, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService audioCacheService = owner.audioCacheService;
            }

            return new Boolean(changed);
        }
    }

    /**
     * Returns false for a null or empty name or without a cache service. Otherwise the name is
     * resolved by the service's getCachePath and checked on disk.
     */
    private boolean cachedFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getCachePath(path)).exists();
    }

    /**
     * Acts only when the service holds this playlist. It sets the title if the view reference was
     * dropped, and shows the position, or 0:00 when getPosition returns -1.
     */
    private void refreshPlaybackUi() {
        if (audioService != null) {
            if (isPlaylistPlaying()) {
                if (audioService.hasCurrentTrack()) {
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getPosition();
                    String currentTime = (currentPosition != -1)? formatTimeSafe(currentPosition) : "0:00";
                    setCurrentTimeText(currentTime);
                    if (audioService.isPlaying()) {
                        // While playing, any queued progressUpdater is removed before one is
                        // posted 1000 ms later, so only one update chain runs.
                        TextView cpv = currentTimeView;
                        if (cpv != null) {
                            cpv.removeCallbacks(progressUpdater);
                            cpv.postDelayed(progressUpdater, 1000);
                        }
                    }
                } else {
                    setCurrentTimeText("0:00");
                }
                boolean isPlaying = audioService.isPlaying();
                updatePlayPauseButtons(isPlaying);
            }
        }
    }

    /**
     * Creates the adapter on first use and hands later playlists to the same adapter. It then
     * scrolls to the row saved under listIndex by savePlaybackState.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio111198);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            int i = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(i);
            }
        }

        // Auto-play needs both a playlist and a service, so whichever of this method and
        // onServiceConnected sees both first runs it. An explicit AutoPlayTrack index wins,
        // otherwise track 0 plays on a fresh start.
        if (playlist != null && audioService != null) {
            boolean isSamePlaylist;

            if (autoPlayTrack >= 0) {
                isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Play starts only if the service is stopped, or paused on another playlist, so
                // audio already running continues untouched.
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayOnStart) {
                isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
            } else {
                return;
            }

            autoPlayOnStart = false;
        }
    }

    /**
     * Shared file holding REPEAT_MODE and PLAYLIST_MODE. It is separate from getPreferences, which
     * holds listIndex, playerState and currentTrack.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.fenvanix.washingtonusa.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * A stored PLAYLIST_MODE wins. Without one, the playlist's mode is used, then the service's,
     * then SEQUENTIAL. valueOf throws if the stored name is not a ShuffleMode constant.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = getAppPreferences().contains("PLAYLIST_MODE") ? Playlist.ShuffleMode.valueOf(getAppPreferences().getString("PLAYLIST_MODE", null)) : null;
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Builds a playlist without tracks, with the same folder, id and modes as onCreate, and hands
     * it to the manager through setLoadedPlaylist. It then asks the manager to fill it from the
     * four resource arrays and save it to PLAYLIST_FILE_NAME.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.fenvanix.washingtonusa.Radio111198.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio111198_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio111198/radio_playlist_482854_504518_111198";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();

        Radio111198_PlaylistManager.setLoadedPlaylist(expander.build());

        intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILES_RES_ID", R.array.Radio111198_track_files);
        intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio111198_track_titles);
        intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio111198_track_descriptions);
        intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio111198_track_types);
        intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The refresh action stays expanded until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
        updateRefreshAction();
    }

    /**
     * The playlist is placed in the manager through setLoadedPlaylist before the SAVE intent
     * starts the service.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.fenvanix.washingtonusa.Radio111198.PlaylistManager.action.SAVE", null, this, Radio111198_PlaylistManager.class);
        intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        Radio111198_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * The manager replies with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which triggers
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.fenvanix.washingtonusa.Radio111198.PlaylistManager.action.LOAD", null, this, Radio111198_PlaylistManager.class);
        intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Stores the first fully visible row, or 0 when none is, with the player state name and
     * current index. These are written only when a playlist exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int i = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (i == RecyclerView.NO_POSITION) {
                i = 0;
            }
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", i);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Hands a freshly loaded playlist to the audio service, keeping the current
     * track selected when the service already plays the same playlist.
     */
    private void applyLoadedPlaylist(Playlist loaded) {
        if (audioService != null && loaded != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.ensureInitialized();
                // When the service holds an object other than this activity's playlist, the
                // current track is carried over only if it is the same playlist. The service's
                // index is kept while it still points at the playing item. Otherwise the item is
                // searched in the loaded list, first as an item and then by URI. For example, a
                // track that moved from position 3 to 5 after expansion is found at 5.
                if (!current.equals((Object) playlist)) {
                    if (!current.isSamePlaylist(loaded)) {
                        // A different playlist in the service leaves the service untouched.
                        return;
                    }
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = loaded.indexOf(currentItem);
                            if (index == -1) {
                                index = loaded.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }
                // The loaded playlist takes the service's playback state before it replaces the
                // service's playlist.
                loaded.playerState = audioService.getState();
            }
            audioService.setPlaylist(loaded);
            audioService.playerType = 3;
        }
    }

    /**
     * Last text passed to setTrackTitle. It is saved in the bundle and compared with no_track by
     * the receivers.
     */
    private String statusText;

    /**
     * The title view is found once and cached. onStop and playTrack null it to force a new lookup
     * and a title refresh.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * True when the service holds the same playlist as shown, in any playback state. A paused or
     * stopped service with the same playlist also gives true.
     */
    private boolean isPlaylistPlaying() {
        boolean isPlaying =
                   (audioService != null &&
                    playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()));
        return isPlaying;
    }

    private static String formatTimeSafe(int t) {
        return TimeFormatter.format(t);
    }

    /**
     * Handles playback broadcasts. All of them are ignored while the service holds another
     * playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.fenvanix.washingtonusa.broadcast.STATE_CHANGED".equals(action)) {
                String rcState = intent.getStringExtra("com.fenvanix.washingtonusa.extra.STATE");
                intent.getIntExtra("com.fenvanix.washingtonusa.extra.PLAYER_TYPE", 0);

                // valueOf throws when the STATE extra is missing or unknown.
                switch (AudioService.PlaybackState.valueOf(rcState)) {
                    // Preparing shows pause, stops blinking and resets progress to 0:00 before
                    // playback starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped resets progress and shows play. The title is cleared unless it
                    // already reads no_track.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows play and starts flashing the time view until another state
                    // stops it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // The list is redrawn after every state change so rows reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.fenvanix.washingtonusa.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The same SEEK_POSITION value drives both the seek bar, when present, and the
                    // time text.
                    int bufferedToPosition = intent.getIntExtra("com.fenvanix.washingtonusa.extra.SEEK_POSITION", 0);
                    // update time
                    seekBar.setProgress(bufferedToPosition);
                    // update display
                    setCurrentTimeText(formatTimeSafe(bufferedToPosition));
                } else {
                    int bufferedToPosition = intent.getIntExtra("com.fenvanix.washingtonusa.extra.SEEK_POSITION", 0);
                    // update display
                    setCurrentTimeText(formatTimeSafe(bufferedToPosition));
                }
            } else if ("com.fenvanix.washingtonusa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newText = intent.getStringExtra("com.fenvanix.washingtonusa.extra.NOW_PLAYING_TEXT");

                // Empty text becomes no_track. Non-empty text is blanked while the service is
                // stopped and the title is not no_track.
                if (newText != null && newText.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        newText = "";
                    }
                } else {
                    newText = getString(R.string.no_track);
                }

                setTrackTitle(newText);
            } else if ("com.fenvanix.washingtonusa.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.fenvanix.washingtonusa.broadcast.ERROR".equals(action)) {
                // A received error message replaces the track title.
                String errorMessage = intent.getStringExtra("com.fenvanix.washingtonusa.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Registered for the ringtone result broadcasts. Both branches take no action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();
            if ("com.fenvanix.washingtonusa.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.fenvanix.washingtonusa.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();
            if ("com.fenvanix.washingtonusa.Radio111198.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // isSamePlaylist is computed before playlist is replaced. It is true when the
                // service has no playlist or holds the one shown so far, and then the service gets
                // the new playlist too.
                boolean isSamePlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                // valueOf throws if the stored REPEAT_MODE is not a RepeatMode constant.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAppPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist p = Radio111198_PlaylistManager.getLoadedPlaylist();

                if (p != null) {
                    // The stored repeat and shuffle modes are applied to each newly loaded
                    // playlist.
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyLoadedPlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylist();
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                    // A paused service on this playlist restarts the flashing, because the
                    // controls were just refreshed.
                    if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.fenvanix.washingtonusa.Radio111198.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so expansion from the resource arrays starts instead.
                expandPlaylist();
            } else if ("com.fenvanix.washingtonusa.Radio111198.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The expanded playlist is handled like a loaded one, except that it is not saved
                // again, since the expand request asked the manager to save.
                boolean isSamePlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAppPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist p = Radio111198_PlaylistManager.getLoadedPlaylist();

                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyLoadedPlaylist(playlist);
                    refreshPlaylistView();
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The refresh action closes whether or not a playlist arrived.
                hideRefreshAction();
            } else if ("com.fenvanix.washingtonusa.Radio111198.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.fenvanix.washingtonusa.Radio111198.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING has an effect, closing the refresh action. Other statuses
                // are ignored, and valueOf throws on an unknown name.
                String statusString = intent.getStringExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        case ERROR_LOADING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
        }
    }

    /**
     * On connect, the binder's service reference becomes audioService and the controls refresh.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            refreshPlaybackUi();
            if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // If the service already has a non-empty copy of this playlist, that instance replaces
            // the local one, so both share the current index. Otherwise the local playlist is
            // handed to the service.
            if (playlist != null && audioService != null) {
                Playlist trackPlaylist;
                trackPlaylist = audioService.getPlaylist();
                if (trackPlaylist != null && trackPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(trackPlaylist)) {
                        playlist = trackPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(trackPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                // Pending auto-play runs here as in refreshPlaylistView, and both auto-play
                // markers are cleared.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            // Only the bound flag is cleared. audioService keeps its last reference.
            serviceBound = false;
        }
    };

    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    /**
     * On connect the cache service reference is stored, then the two file calls run in this order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            audioCacheService.changeFile("audio_cache.dat");
            audioCacheService.loadIfNotMissing("Radio111198_cache.dat");
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            // Disconnect clears the bound flag and the cache handle but keeps audioCacheService.
            cacheBound = false;
            cacheHandle = null;
        }
    };

    /**
     * Each run flips the time view's visibility, so repeated runs make the paused time flash. Runs
     * do nothing while the view is null.
     */
    private BlinkTimer blinkTask = new BlinkTimer(
                                           new Runnable() {
                                               @Override
                                               public void run() {
                                                   if (currentTimeView != null) {
                                                       if (blinkVisible) {
                                                           currentTimeView.setVisibility(View.VISIBLE);
                                                       } else {
                                                           currentTimeView.setVisibility(View.INVISIBLE);
                                                       }
                                                       blinkVisible = !blinkVisible;
                                                   }
                                               }
                                           });

    /**
     * Starts the flashing used for the paused state.
     */
    private void startBlinking() {
        if (blinkTask != null) {
            blinkTask.start();
        }
    }

    /**
     * Stops only when the time view exists, and leaves it visible, so a stop during the invisible
     * phase does not hide the time.
     */
    private void stopBlinking() {
        if (blinkTask != null && currentTimeView != null) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Finds the seek bar again if onStop dropped it, then sets progress and time to zero.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private CacheBinding cacheHandle;

    /**
     * Updates the seek bar and time once, then reposts itself after 1000 ms while the service
     * plays. onStop and refreshPlaybackUi remove queued copies.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    // A position of -1 from getPosition shows 0:00 instead of a formatted time.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(formatTimeSafe(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                } else {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        setCurrentTimeText(formatTimeSafe(currentPosition));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Text for dialog 2, filled by showTrackInfo and saved in the bundle so onPrepareDialog can
     * refill the dialog after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * True while dialog 2 is open. The dialog buttons clear it, and it selects a zero max age for
     * the playlist load in onCreate.
     */
    boolean showingTrackInfo;

    /**
     * File name used by the manager's load, save and expand intents and by the download-and-play
     * load intent.
     */
    private static final String PLAYLIST_FILE_NAME = "Radio111198_playlist.json";

    /**
     * Scroll offset of the info dialog. It is saved while the dialog shows, applied in
     * onPrepareDialog, and reset to 0 for each new track.
     */
    int trackInfoScrollY;

}
