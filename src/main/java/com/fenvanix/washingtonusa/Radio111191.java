/*
 * Runs a radio playlist screen. It lists tracks in a RecyclerView, binds to AudioService to play,
 * pause and stop them, and keeps the play and pause buttons, title text and elapsed time in step
 * with the service's local broadcasts. The playlist is built straight from resource arrays, or,
 * when those arrays make it expandable, it is loaded, expanded and saved by
 * Radio111191_PlaylistManager, which hands results back through its static loaded-playlist slot
 * plus a broadcast. onStart binds the player and registers three receivers, and onStop unbinds and
 * unregisters them, so service-driven updates arrive only between those two calls. Long-press
 * entries set sounds after permission round trips, share a track, start downloads or open a track
 * info dialog filled by background lookups.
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

public class Radio111191 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean featureEnabled = true;

    /**
     * "Radio".toLowerCase() yields "radio", so the returned name is "radio_event".
     */
    private static String getEventName() { return "Radio".toLowerCase() + "_event"; }

    /**
     * The three receiver fields are non-null only between onStart and onStop: onStart creates and
     * registers a receiver only when its field is null, and onStop unregisters it and nulls the
     * field, so a repeated onStart never registers a second copy.
     */
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Obtained in onCreate before any receiver exists; every receiver is registered on this
     * app-local bus, so it hears only broadcasts sent through LocalBroadcastManager inside this
     * process, not system-wide ones.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Set in playerConnection.onServiceConnected from the binder's serviceReference and cleared in
     * onDestroy; nearly every caller null-checks it because clicks and broadcasts can arrive
     * before the binding completes.
     */
    private AudioService audioService;
    /**
     * serviceBound becomes true when the connection arrives, while bindRequested becomes true as
     * soon as bindService is called; onStop unbinds when either is set, so a bind still in flight
     * is released too, and onStart checks both to avoid binding twice.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Filled by cacheConnection once the cache service connects; while it is null, download and
     * delete requests fall back to explicit intents sent to AudioCacheService, and cancelling a
     * download is skipped.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private CacheBinding cacheHelper;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private TextView timeCurrentView;
    private TextView trackTitleView;
    private String statusText;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Both colours are overwritten by applyColorTheme, which onCreate calls with -1 and
     * onToolbarSwatchReady calls with the swatch's accent colour.
     */
    private int iconColor = -536870913;
    private int accentColor = -536870913;

    /**
     * Cancelled with interruption and cleared in onStop so a background reconcile never outlives
     * the visible screen.
     */
    private CacheSyncTask cacheTask;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted here by
     * the track info callbacks run on the UI thread, where showDialog and removeDialog are called.
     */
    private final Handler handler = new Handler();
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingForConfigChange;

    // Dynamically changeable menu items
    private MenuItem refreshMenuItem;
    /**
     * startProgressWhenReady records that the refresh spinner was requested before the refresh
     * menu item existed; onCreateOptionsMenu shows the spinner when it finds the flag set, and the
     * flag is saved in instance state so the spinner survives a rotation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; onCreate sets it to true for an
     * expandable playlist, and it is saved and restored with the instance state.
     */
    private boolean needRefreshAction;

    /**
     * onServiceConnected swaps in the service's own object when isSamePlaylist matches, and the
     * playlist manager broadcasts replace it with the freshly loaded or expanded one.
     */
    private Playlist playlist;  // This is the Activity's playlist, which may or may not be the Service playlist

    /**
     * autoPlayTrack is a list position to start once the service is bound, with -1 meaning none;
     * refreshAdapter or onServiceConnected consumes it once and resets it to -1, and either path
     * also clears autoPlayOnStart afterwards.
     */
    private boolean playlistExpandable;
    private boolean autoPlayOnStart;
    private int autoPlayTrack = -1;

    /**
     * Carry the requested sound type (1 ringtone, 2 notification, 3 alarm) and list position
     * across the permission dialog, the system permission prompt and the WRITE_SETTINGS screen; -1
     * in either means nothing is pending, and each outcome path resets both.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * -1 means not yet set; onCreate fills it from AppInfo.getAccentColor, and it is passed to
     * AppInfo.getAppName when a share text needs the app-name fallback.
     */
    int fallbackColor = -1;
    /**
     * Created once by showToast and reused, so a new shuffle or repeat message replaces the text
     * of the toast on screen instead of queueing another toast.
     */
    private Toast toast = null;
    private int initialRotation = -1;

    /**
     * Each tick toggles the elapsed-time text: timeBlinkOn starts false, so the first tick makes
     * the view INVISIBLE and flips the flag, the next tick makes it VISIBLE, and so on;
     * startBlinking runs it on Paused and stopBlinking ends it with the view left visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });
    private boolean timeBlinkOn = false;

    /**
     * State of the track info dialog (id 2); onPrepareDialog refills the dialog from these fields
     * each time it is shown, and onSaveInstanceState writes them out so the dialog comes back with
     * the same text and scroll offset after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * trackInfoTask is the running lookup and trackInfoItem the item being looked up; a non-null
     * trackInfoItem saved in the instance state tells onCreate that a lookup was in flight.
     */
    TrackInfoTask trackInfoTask;
    AudioItem trackInfoItem;
    /**
     * A stream URI equal to this value makes isDifferentFromLast return false, so the track info
     * dialog opens with empty stats instead of starting a network lookup; it is saved under the
     * key "LastBad7Html".
     */
    volatile String lastBadHtml;
    boolean showingTrackInfo;

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlaybackMode playerMode = PlaybackMode.STREAM;

    /**
     * These flags gate the long-press entries; with the values set here, an item's menu holds the
     * track info and share entries, and the three sound entries stay hidden.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;

    /**
     * Static, so one helper is shared by every instance of this screen; isParentReachable asks it
     * with the "material" key.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity class names come from the activity_000_classes string-array
        // resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() { return "Radio"; }

    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Radio111191_activity_title); }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Order matters here: the controls are inflated and wired first, then the list is set up, then
     * saved track-info and menu state are restored, because the playlist branch below reads
     * showingTrackInfo and restoringTrackInfo to choose the reload age.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);  // AndromoActivity

        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio111191_activity_title);

        // The music_controls stub is replaced by the radio_controls layout; -1 is View.NO_ID, so
        // the inflated root keeps whatever id its own layout gives it, and a failed inflate hides
        // the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Each button is looked up only if not already cached, and clicks on all three go to
        // onClick in this class.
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

        // The layout must contain R.id.recycler, since setHasFixedSize is called without a null
        // check; fixed size lets the RecyclerView skip a full relayout when adapter contents
        // change.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (fallbackColor == -1) {
            fallbackColor = AppInfo.getAccentColor(this);
        }

        // restoringTrackInfo becomes true if the dialog was open at save time or a lookup was
        // still running, which is what forces the immediate reload below.
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The last title or error text is shown right away, before the service reconnects, so
            // the control bar does not flash empty after a rotation.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        // Intent extras are read only on first creation; a recreated activity would otherwise
        // replay the same auto-play request.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play is on for a fresh start that did not come from the playback notification; a
        // recreation or a notification tap leaves the current playback alone.
        autoPlayOnStart = (savedInstanceState == null) && !fromNotification;  // Don't autoplay for config change

        // When the playlist manager is not mid-load, the playlist is either requested from the
        // saved file or built synchronously from resources; when it is mid-load, the result will
        // arrive through PlaylistManagerReceiver and only the menu state is set here.
        if (!Radio111191_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio111191_track_types, R.array.Radio111191_track_files);
            if (playlistExpandable) {
                // Reload at once while the track info dialog is being restored, else only if the cached copy is a day old
                needRefreshAction = true;
                // 1000 * 60 * 60 * 24 is 86,400,000 ms, sent as the MAX_AGE_MILLISECS extra of the
                // LOAD request; the answer comes back as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED,
                // which triggers expandPlaylist.
                loadPlaylistFromFile(!showingTrackInfo && !restoringTrackInfo ? 1000L * 60L * 60L * 24L : 0L);
            } else {
                // For a fixed playlist, tracks are added from the file, title, description and
                // type arrays under the asset folder, shuffle comes from the stored preference and
                // repeat starts OFF.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio111191/radio_playlist_482854_504518_111191";
                Playlist.PlaylistExpander loaded = expander.addTracks(this, R.array.Radio111191_track_files, R.array.Radio111191_track_titles, R.array.Radio111191_track_descriptions, R.array.Radio111191_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getPlaylistMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                // The id is this class's fully qualified name, the same id expandPlaylist gives
                // its playlist, so both paths produce playlists with the same id.
                loaded.id = getClass().getName();
                playlist = loaded.build();
                refreshAdapter();  // Sets adapter if null
            }
        } else {
            if (savedInstanceState == null) {
                // The chained assignment sets needRefreshAction and playlistExpandable to the same
                // result of Playlist.isExpandable.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio111191_track_types, R.array.Radio111191_track_files);
            }
            // If an expansion is already running, the spinner is requested now; since the menu
            // does not exist yet, showRefreshSpinner only marks it pending.
            if (Radio111191_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Volume keys on this screen adjust the music stream rather than the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            initialRotation = display.getRotation();
        }

        // -1 tells applyColorTheme to derive the icon colour from the toolbar theme instead of
        // from a palette swatch.
        applyColorTheme(-1);
    }

    /**
     * Managed dialogs: id 2 is the track info dialog and id 3 the progress dialog shown while a
     * lookup runs; the framework caches each created dialog, so onPrepareDialog runs on every show
     * and removeDialog(3) discards the cached progress dialog so the next showDialog(3) builds a
     * fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in a field so onPrepareDialog can fill its text views
                // and onSaveInstanceState can read its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                // Both OK and cancel clear showingTrackInfo, so a later instance save does not
                // reopen the dialog after recreation.
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                // Transient - cancellable
                String msg = getString(R.string.getting_track_info);
                ProgressDialog pdialog = new ProgressDialog(this);
                pdialog.setMessage(msg);
                pdialog.setIndeterminate(true);

                // Cancelling the progress dialog stops the lookup with interruption and clears
                // trackInfoItem so a saved state does not restart it; the dialog is also removed
                // so the next showDialog(3) creates it anew and onPrepareDialog starts a fresh
                // lookup.
                pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });

                dialog = pdialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * The group id encodes the action (6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share)
     * and the item id carries the list position, which onContextItemSelected reads back; nothing
     * is added for an invalid position.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony support, as checked by hasPhone.
            if (ringtoneAllowed && hasPhone()) {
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
    }

    /**
     * Builds the share text. For title "Song", no album, artist "Band" and year "1999" it gives
     * "Song (Band, 1999)". A stream also gets " " plus its URI. Without a title the URI alone is
     * used. A non-empty result passes through the listening_to format; an empty one is returned
     * as is.
     */
    private String describeTrack(AudioItem item) {
        String result = "";

        // A null item leaves result empty, so the method returns "".
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                // Empty strings count as missing: with album "", artist "Band" and year "" the
                // text becomes "Song (Band)".
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasAlbum || hasArtist || hasYear) {
                    result = title + " (";
                    if (hasAlbum) {
                        result += album;
                        if (hasArtist) result += ", " + artist;
                        if (hasYear) result += ", " + year;
                    } else if (hasArtist) {
                        result += artist;
                        if (hasYear) result += ", " + year;
                    } else if (hasYear) {
                        result += year;
                    }

                    result += ")";
                } else {
                    result = title;
                }

                if (item.type.isLiveStream()) {
                    if (result.length() > 0) result += " ";
                    result += item.uri;
                }
            } else {
                // Without a title the URI is used alone and no live-stream check is made.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    result = item.uri;
                }
            }
        }

        return result.length() == 0 ? "" : getString(R.string.listening_to, result);
    }

    /**
     * A null URI returns false, so a stream with no URI goes straight to the empty-stats dialog.
     */
    private boolean isDifferentFromLast(String sURI) {
        return sURI != null && !sURI.equals(lastBadHtml);
    }

    /**
     * The stored file name is mapped to a path by cacheService.getCachePath and then checked on
     * disk; it returns false without a cache service or for a null or empty name, and
     * CacheSyncTask calls it on its background thread because it touches the file system.
     */
    private boolean isCachedFileOnDisk(String path) {
        return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getCachePath(path)).exists();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Playback commands are sent as startService intents to the bound service's own class, so the
     * service is also started and keeps running after this screen unbinds in onStop.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The service is handed this screen's playlist before the play intent, so the
                    // TRACK_INDEX extra refers to this list; with no playlist, index 0 is sent.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.fenvanix.washingtonusa.extra.TRACK_INDEX", index);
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
                // Previous and next move the service when it is playing this list; otherwise only
                // the local cursor moves and the list redraws so the highlighted row follows.
                if (isPlayingThisPlaylist()) {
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
                if (isPlayingThisPlaylist()) {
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
                // Shuffle toggles between SEQUENTIAL and SHUFFLE from the stored mode and shows a
                // toast naming the new state.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist
                // or repeat mode counts as OFF, so the first tap selects ONE_TRACK.
                switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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
    }

    /**
     * The menu item id is the list position; -1 goes to the superclass. Cases that return true
     * skip the two trailing calls, while cases that break (a started download and the play entries
     * 14 and 15) reach them and then return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();

        if (position != -1) {
            switch (item.getGroupId()) {
                // Each sound type first checks WRITE_SETTINGS, which the sound service needs; only
                // once that is granted does requestSetSound go on to the storage permission.
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestSetSound(1, position);
                        } else {
                            requestWriteSettings(1, position);
                        }
                    }
                    return true;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestSetSound(2, position);
                        } else {
                            requestWriteSettings(2, position);
                        }
                    }
                    return true;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestSetSound(3, position);
                        } else {
                            requestWriteSettings(3, position);
                        }
                    }
                    return true;
                case 4:
                    if (shareAllowed) {
                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String msg = describeTrack(audioItem);
                                // An item that yields no text is shared as "listening to" the app
                                // name instead.
                                if (msg.length() == 0) {
                                    msg = getString(R.string.listening_to, AppInfo.getAppName(this, fallbackColor));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, msg);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    return true;
                // Only the item is stored here; showDialog(3) then reaches onPrepareDialog, which
                // starts the matching lookup for trackInfoItem.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    return true;
                // Download, then autoplay. Each PendingIntent gets its own request code from
                // RequestCodes.next(). PendingIntents that differ only in extras would
                // otherwise resolve to the same one and overwrite each other.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Sending autoplayPendingIntent starts AudioService with the PLAY
                            // action for this position, player type 3, the playlist id, the
                            // manager prefix and the title, plus a nested pending intent that
                            // starts the manager's load request for the saved playlist file.
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = this.playlist;
                            String titleForNotification = audioItem.title;
                            Intent autoplayIntent = new Intent("com.fenvanix.washingtonusa.audio.action.PLAY", null, this, AudioService.class);
                            autoplayIntent.putExtra("com.fenvanix.washingtonusa.extra.TRACK_INDEX", position);
                            autoplayIntent.putExtra("com.fenvanix.washingtonusa.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                autoplayIntent.putExtra("com.fenvanix.washingtonusa.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            autoplayIntent.putExtra("com.fenvanix.washingtonusa.extra.PLAYLIST_MANAGER_PREFIX", Radio111191_PlaylistManager.getPrefix());
                            if (titleForNotification != null && !titleForNotification.isEmpty()) {
                                autoplayIntent.putExtra("com.fenvanix.washingtonusa.extra.TITLE", titleForNotification);
                            }
                            Intent loadIntent = Radio111191_PlaylistManager.createLoadIntent(this, "Radio111191_playlist.json");
                            autoplayIntent.putExtra("com.fenvanix.washingtonusa.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent autoplayPendingIntent = PendingIntent.getService(this, requestCode, autoplayIntent, 0);
                            // On success the break leaves the switch to the trailing calls and
                            // return true; if getService returned null the toast is shown and the
                            // case returns true.
                            if (autoplayPendingIntent != null) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true, autoplayPendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.fenvanix.washingtonusa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.fenvanix.washingtonusa.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.fenvanix.washingtonusa.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.fenvanix.washingtonusa.extra.AUTOPLAY_INTENT", autoplayPendingIntent);
                                    startService(downloadIntent);
                                }
                                break;
                            }
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                    return true;
                // Plain download with AUTOPLAY false; live streams and items that are not
                // downloadable are ignored.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadFile(audioItem.uri);
                            } else {
                                Intent downloadIntent = new Intent("com.fenvanix.washingtonusa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.fenvanix.washingtonusa.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.fenvanix.washingtonusa.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    return true;
                // Cancel needs the bound cache service; unlike download and delete, there is no
                // intent fallback, so the request is dropped while the service is unbound.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    return true;
                case 14:
                case 15:
                    playTrack(position);
                    break;
                // Pause and stop act only when the long-pressed row is the current track of the
                // playlist the service is playing, so the menu cannot pause a different track.
                case 16:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    return true;
                case 17:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    return true;
                // Resets the stored progress of this row to 0; for the track now playing from this
                // list, playback is stopped first, and for any other row the reset needs the cache
                // service. The list redraws only if something was changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.stopPlayback();
                            if (cacheService != null) {
                                cacheService.setProgress2(playlist.getUri(position), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(position), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                // Only the cached copy of the file is removed; the playlist entry
                                // stays.
                                cacheService.deleteCachedFile(audioItem.uri);  // Remove cache file, not item
                            } else {
                                Intent deleteIntent = new Intent("com.fenvanix.washingtonusa.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.fenvanix.washingtonusa.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    return true;
                default:
                    return super.onContextItemSelected(item);
            }

            getEventName();
            getActivityTitleForAnalytics();

            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Cancels any lookup and stops the blinker and the progress loop on the time view so no posted
     * runnable touches this activity after destruction; nulling audioService makes late callbacks
     * see no service.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        if (blinker != null) {
            blinker.stop();
        }
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Share is promoted to a toolbar action with its icon, or removed when hidden.
        if (shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists; a spinner that was requested
        // before the menu existed, or before a rotation, is shown now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // Screen rotation requires recreating the menu
            if (startProgressWhenReady) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;

            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Items handled here return true; unhandled items and the repeat options when no playlist
     * exists fall through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.refresh:
                // The list scroll position and player state are saved first, then the playlist is
                // rebuilt from resources by the manager.
                savePlaybackState();

                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.goto_current_track:
                // This item only shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.share:
                String msg = "";

                // Sharing prefers the service's now-playing text unless it equals the no_track
                // string; a live stream appends a space and its URI. With no current service track
                // it describes this list's current item, and an empty result falls back to the app
                // name.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.type.isLiveStream()) {
                        if (msg.length() > 0) msg += " ";
                        msg += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    msg = describeTrack(playlist.getCurrentItem());
                }

                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to, AppInfo.getAppName(this, fallbackColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(intent);
                break;

            default:
                handled = false;
                break;
        }

        if (handled) {
            return true;
        } else {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Maps the three RingtoneManager types to their display names; any other value throws
     * IllegalArgumentException, and the callers here pass one of the three constants.
     */
    private String getRingtoneTypeName(int type) {
        int stringId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(stringId);
    }

    /**
     * The same listener receives both OK and Cancel, so it must tell them apart by the which
     * argument; back or an outside tap goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pending type and position are stored first so the permission callbacks know what to
     * apply. Without WRITE_EXTERNAL_STORAGE it either explains and asks, or asks directly with the
     * sound type (1, 2 or 3) as the request code, then returns; with the permission it applies the
     * sound and clears the pending values.
     */
    private void requestSetSound(int ringtoneType, int position) {
        permissionRequestCode = ringtoneType;
        pendingTrackIndex = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            permissionRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Radio111191.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
                            break;
                        default:
                            permissionRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, ringtoneType);
            }
            return;
        }

        switch (ringtoneType) {
        case 1:
            setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
            break;
        case 2:
            setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case 3:
            setAsRingtone(position, RingtoneManager.TYPE_ALARM);
            break;
        default:
            break;
        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Request codes 1 to 3 match the sound types passed by requestSetSound; the pending values are
     * cleared on every path, including denial and codes handled by the superclass, and a denial
     * shows nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Needs mounted external storage, a playlist and a valid position; live streams are refused,
     * and so is a ringtone on a device without telephony. Otherwise the item, the playlist's asset
     * folder and the type go to SetRingtoneService.
     */
    private void setAsRingtone(int position, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        boolean external = Environment.MEDIA_MOUNTED.equals(state);

        if (external) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String msg = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    } else if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent setToneIntent = new Intent(this, SetRingtoneService.class);
                        setToneIntent.putExtra("com.fenvanix.washingtonusa.SetRingtoneService.AUDIO_ITEM", audioItem);
                        setToneIntent.putExtra("com.fenvanix.washingtonusa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setToneIntent.putExtra("com.fenvanix.washingtonusa.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(setToneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String msg = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The pending values are stored before the dialog opens, so onActivityResult can resume the
     * same request after the settings screen returns; declining or cancelling clears them.
     */
    private void requestWriteSettings(int ringtoneType, int position) {
        permissionRequestCode = ringtoneType;
        pendingTrackIndex = position;

        // On Android 6.0+ the user grants WRITE_SETTINGS on a system settings screen
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_NEGATIVE:
                    permissionRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;
                case DialogInterface.BUTTON_POSITIVE:
                    // android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    // The package: URI points the system screen at this app's own entry, and
                    // request code 50 is the value onActivityResult checks for.
                    intent.setData(Uri.parse("package:com.fenvanix.washingtonusa"));
                    startActivityForResult(intent, 50);
                    break;
                default:
                    permissionRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return, if writing settings is now allowed and a request is still pending,
        // requestSetSound runs again to move on to the storage permission; otherwise the pending
        // request is dropped.
        if (requestCode == 50) {  // Returning from the WRITE_SETTINGS screen
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                    requestSetSound(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:  // Track info
                // Each optional section (artist, album, year, stream stats, description) has a
                // heading, a divider line and a text view, all made VISIBLE when its field is
                // non-empty and GONE otherwise; an empty title shows the track_has_no_title text.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (artistView != null) artistView.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (albumView != null) albumView.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (yearView != null) yearView.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastView != null) shoutcastView.setVisibility(View.GONE);
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the dialog has been laid
                                // out; called earlier, scrollTo has no content height to move into
                                // and the saved offset would be lost.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (descriptionView != null) descriptionView.setVisibility(View.GONE);
                    }
                }
                break;
            // Starts the lookup for trackInfoItem while the progress dialog is shown: live streams
            // fetch stream stats unless the URI equals lastBadHtml, assets are read from the APK,
            // and other items are read remotely. With no item, the progress dialog is removed.
            case 3:  // Getting track info
                final AudioItem infoItem = trackInfoItem;
                if (infoItem != null) {
                    if (infoItem.type.isLiveStream()) {
                        if (isDifferentFromLast(infoItem.uri)) {
                            trackInfoItem = infoItem;
                            StreamInfoTask.Listener metadataListener = new StreamInfoTask.Listener() {
                                @Override
                                public void onResult(ShoutcastStats result) {
                                    showTrackInfo(infoItem, result);
                                }
                                @Override public void onError(String url, int errorCode) {}
                            };
                            StreamInfoTask metadataTask = new StreamInfoTask(new Radio111191$15(this, infoItem));
                            trackInfoTask = metadataTask;
                            metadataTask.execute(new String[] { infoItem.uri });
                            return;
                        }
                        // A stream URI matching lastBadHtml opens the dialog at once with empty
                        // stats and no network request.
                        showTrackInfo(infoItem, ShoutcastStats.empty());
                        return;
                    }

                    trackInfoItem = infoItem;
                    TrackInfoCallback listener = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            final String title = info != null ? info.title : "", album = info != null ? info.album : "", artist = info != null ? info.artist : "", year = info != null ? info.year : "";
                            trackInfoTask = null;
                            trackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        trackInfoTitle = title != null && title.length() > 0 ? title : infoItem.title;
                                        trackInfoAlbum = album;
                                        trackInfoArtist = artist;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = infoItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };
                    if (infoItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(new Radio111191$16(this, infoItem));
                        trackInfoTask = assetTask;
                        try {
                            String uri = infoItem.uri;
                            // With folder "F" and uri "track.mp3" the asset path is "F/track.mp3";
                            // a null or empty folder uses the uri as is. Without a playlist the
                            // fixed asset folder is used.
                            String folder = playlist != null ? playlist.folder : "Radio111191/radio_playlist_482854_504518_111191";
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        fillTrackInfo(infoItem, null);
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                        return;
                    }
                    RemoteInfoTask uriTask = new RemoteInfoTask(new Radio111191$16(this, infoItem));
                    trackInfoTask = uriTask;
                    uriTask.execute(new String[] { infoItem.uri });
                    return;
                }
                // Removal is posted rather than done inline, so it happens after the current
                // showDialog call has finished.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                break;
            default:
                break;
        }
    }

    /**
     * Each time the screen leaves the foreground the scroll position and player state are written,
     * so refreshAdapter can scroll back to the same row later.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        this.retainingForConfigChange = false;
    }

    /**
     * Creates the adapter once, with this activity as click and context-menu listener, and
     * afterwards only swaps its playlist; it then scrolls to the saved row, default 0.
     */
    private void refreshAdapter() {
        if (this.recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio111191));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences playbackState = getPreferences(Context.MODE_PRIVATE);
        if (playbackState != null) {
            int listIndex = playbackState.getInt("listIndex", 0);
            if (this.layoutManager != null) this.layoutManager.scrollToPosition(listIndex);
        }

        // && binds tighter than ||, so auto-play runs when the service is stopped, or paused on
        // another playlist; paused on this same list, it keeps the pause. autoPlayTrack is reset
        // either way, and autoPlayOnStart is cleared after either branch.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameService = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameService) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayOnStart) {
                boolean sameService = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameService) {
                    playTrack(0);
                }
            } else {
                return;
            }

            autoPlayOnStart = false;
        }
    }

    private void savePlaybackState() {
        if (this.layoutManager != null) {
            // The first fully visible row is stored; -1, meaning no row is fully visible, is
            // stored as 0.
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) index = 0;

            SharedPreferences playbackState = getPreferences(Context.MODE_PRIVATE);
            if (playbackState != null) {
                SharedPreferences.Editor editor = playbackState.edit();

                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before the activity
                    // can be stopped.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Only for expandable playlists: if the manager reports EXPANDED the list is re-expanded, and
     * if it reports SAVED the file is reloaded with the same 86,400,000 ms maximum age onCreate
     * uses.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Radio111191_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFromFile(1000L * 60L * 60L * 24L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys here must match those read in onCreate, including "LastBad7Html". The scroll offset
     * is read from the live view only while the dialog is showing; otherwise no offset is written
     * and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The stored playback mode is re-read on every start, so a change made while this screen
        // was stopped takes effect.
        playerMode = PodcastPreferences.getPlaybackMode(this);

        // Binding uses the START action with player type 3; BIND_AUTO_CREATE creates the service
        // if it is not running, and the connection arrives later in playerConnection.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.fenvanix.washingtonusa.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.fenvanix.washingtonusa.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            // Filters list every action the receiver's onReceive compares against, plus
            // CATEGORY_DEFAULT.
            IntentFilter filter = new IntentFilter("com.fenvanix.washingtonusa.broadcast.STATE_CHANGED");
            filter.addAction("com.fenvanix.washingtonusa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fenvanix.washingtonusa.broadcast.POSITION_CHANGED");
            filter.addAction("com.fenvanix.washingtonusa.broadcast.TRACK_CHANGED");
            filter.addAction("com.fenvanix.washingtonusa.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                this.localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvanix.washingtonusa.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fenvanix.washingtonusa.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvanix.washingtonusa.Radio111191.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fenvanix.washingtonusa.Radio111191.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenvanix.washingtonusa.Radio111191.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenvanix.washingtonusa.Radio111191.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenvanix.washingtonusa.Radio111191.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Updates the controls at once if audioService is still set from an earlier binding;
        // otherwise onServiceConnected does it when the binding arrives.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Skipped while a load or expansion is running, so its playlist is not overwritten.
        if (playlistExpandable && !Radio111191_PlaylistManager.isLoading(this)) {
            savePlaylist();
        }

        // The cache reconcile is cancelled and the player unbound, and all three receivers are
        // unregistered so no broadcast reaches a stopped screen.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cached title view and seek bar are dropped, so later calls look them up again;
        // updatePlaybackUi rewrites the title only when trackTitleView is null.
        trackTitleView = null;
        seekBar = null;

        hideRefreshSpinner();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * -1 for the background means no swatch colour; otherwise the control bar is painted with it
     * before the icons are recoloured.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int accentColor) {
        if (bgColor != -1) {
            this.toolbarColor = bgColor;
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        applyColorTheme(accentColor);
    }

    private int toolbarColor;

    /**
     * -1 takes the icon colour from the toolbar theme's text colour; if the theme id is 0,
     * iconColor keeps its previous value. accentColor starts as the icon colour and is replaced by
     * the theme's secondary colour. The colour tints play, pause, stop, the title and the time.
     */
    private void applyColorTheme(int themeAccentColor) {
        if (themeAccentColor == -1) {
            int themeIdentifier = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeIdentifier != 0) {
                int color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeIdentifier));
                iconColor = color;
            }
        } else {
            iconColor = themeAccentColor;
        }

        this.accentColor = this.iconColor;

        int themeIdentifier = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeIdentifier != 0) {
            this.accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeIdentifier), iconColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(iconColor);
        }

        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(iconColor);
        }

        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The time view is looked up lazily and kept; the blinker and progress loop also use this
     * cached field.
     */
    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void setTrackTitle(String text) {
        // statusText is recorded even when no view exists yet, so it can be saved and shown again
        // after recreation.
        this.statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Pause shows only while playing this screen's playlist; in every other case play shows, and
     * the two buttons are never both visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPauseButton = false;
        if (playing && isPlayingThisPlaylist()) {
            showPauseButton = true;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }

            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Acts only while the service plays this list; a position of -1 shows "0:00". Pending progress
     * ticks are removed before one is posted 1000 ms ahead, so repeated calls never run two loops
     * at once.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    // Time text blinks while paused
    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopBlinking() {
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Expanding the refresh item's action view shows the spinner in place of the refresh icon.
     */
    private void showRefreshSpinner() {
        boolean pending;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            // Menu not created yet; show it once it is
            pending = true;
        }
        startProgressWhenReady = pending;
    }

    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * From API 23 writing system settings needs a per-app grant checked with
     * Settings.System.canWrite; below that the method returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having a phone; PHONE_TYPE_NONE returns false, which
     * hides the ringtone entry and refuses ringtones.
     */
    private boolean hasPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Seeds the manager's slot with a playlist built without tracks but with the folder, source,
     * modes and id, then asks the manager to add tracks from the four resource arrays and save the
     * result; PLAYLIST_EXPANDED or ERROR ends the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.fenvanix.washingtonusa.Radio111191.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio111191_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio111191/radio_playlist_482854_504518_111191";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio111191_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILES_RES_ID", R.array.Radio111191_track_files);
        intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio111191_track_titles);
        intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio111191_track_descriptions);
        intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio111191_track_types);
        intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME", "Radio111191_playlist.json");
        intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshSpinner();
    }

    /**
     * The playlist is put into the manager's static slot before startService, so it is in place
     * when the SAVE command runs.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.fenvanix.washingtonusa.Radio111191.PlaylistManager.action.SAVE", null, this, Radio111191_PlaylistManager.class);
        intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME", "Radio111191_playlist.json");
        Radio111191_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * maxAge goes in the MAX_AGE_MILLISECS extra; the reply arrives as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistFromFile(long maxAge) {
        Intent intent = new Intent("com.fenvanix.washingtonusa.Radio111191.PlaylistManager.action.LOAD", null, this, Radio111191_PlaylistManager.class);
        intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME", "Radio111191_playlist.json");
        intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * With stats, a song title is put under the station title after a blank line, so "Station" and
     * "Tune" give "Station", an empty line, then "Tune". The stats text has five lines: online or
     * offline, current and unique listeners, peak, maximum and bitrate. Stats are compared by
     * reference with ShoutcastStats.empty(); artist, album and year are blanked.
     */
    private void fillTrackInfo(AudioItem audioItem, ShoutcastStats result) {
        String shoutcastText;
        if (result != null && result != ShoutcastStats.empty()) {
            String newline = System.getProperty("line.separator");
            if (result.getSongTitle().length() > 0) {
                trackInfoTitle = audioItem.title + newline + newline + result.getSongTitle();
            } else {
                trackInfoTitle = audioItem.title;
            }
            shoutcastText = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline
                    + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newline
                    + getString(R.string.metadata_peak_listeners, result.peakListeners) + newline
                    + getString(R.string.metadata_max_listeners, result.maxListeners) + newline
                    + getString(R.string.metadata_bitrate, result.bitrate);
        } else {
            trackInfoTitle = audioItem.title;
            shoutcastText = "";
        }

        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Task and item are cleared at once so a cancel no longer finds them; the dialog swap is
     * posted to the UI thread: close progress dialog 3, fill the fields, scroll to the top and
     * show dialog 2.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastStats result) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(audioItem, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);

                    isDifferentFromLast(audioItem.uri);
                }
            });
        }
    }

    /**
     * Called by the track info callbacks once the lookup has answered, so that a later cancel of
     * the progress dialog finds no task.
     */
    void clearTrackInfo() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /**
     * Called by the track info callbacks before the dialog shows, so that it opens at the top.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * If the service holds a different object that is the same playlist as loaded, its current
     * track is carried over: the service index is trusted when its item matches the service's
     * current item, otherwise the current item is searched in loaded, first as an item and then by
     * URI. A service playing another playlist keeps it, as the method returns early.
     */
    private void syncWithServicePlaylist(Playlist loaded) {
        if (audioService != null && loaded != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loaded)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = loaded.indexOf(current);
                            if (index == -1) {
                                index = loaded.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }
                // The player state is copied so the new list shows the same playing or paused
                // state; then loaded is handed to the service.
                loaded.playerState = audioService.getState();
            }
            audioService.setPlaylist(loaded);
            audioService.playerType = 3;
        }
    }

    /**
     * The mode is applied to both this list and the service's list, then stored as PLAYLIST_MODE
     * in the prefs from getPrefs, where getPlaylistMode reads it back.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String prompt) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = mode;
        }

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (prompt != null && prompt.length() > 0) {
            showToast(prompt);
        }
    }

    /**
     * The service is told first, then this list; the mode is stored as REPEAT_MODE, which the
     * playlist manager broadcasts read back when a playlist arrives.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String prompt) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (prompt != null && prompt.length() > 0) {
            showToast(prompt);
        }
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.fenvanix.washingtonusa.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * A stored name is parsed with valueOf, which throws for a name that is not a ShuffleMode
     * constant. Without a stored mode it falls back to this list's mode, then the service's, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        String storedMode = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;

        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Reschedules itself every 1000 ms while the service plays, posting on the seek bar when one
     * is cached and on the time view otherwise; a position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPos = audioService.getPosition();
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText(TimeFormatter.format(seekPos));
                    } else {
                        seekBar.setProgress(seekPos);  // -1
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    int seekPos = audioService.getPosition();
                    if (seekPos != -1) {
                        setCurrentTimeText(TimeFormatter.format(seekPos));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * The local cursor moves first, so the playlist handed to the service already points at the
     * chosen track. Nothing is sent without a service or an adapter item at that position.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.fenvanix.washingtonusa.extra.TRACK_INDEX", position);
            startService(intent);

            // Clearing the cached title view makes updatePlaybackUi write the new track's title.
            trackTitleView = null;

            // If not yet bound, the same play intent is used to bind, and onServiceConnected will
            // refresh the controls.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * On connect the controls are refreshed and the blinker starts if this list is paused. A
     * service with an empty or missing playlist gets this one; a non-empty service list that is
     * the same playlist replaces this one. An explicit auto-play track wins over autoPlayOnStart,
     * and both are consumed here.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            updatePlaybackUi();

            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                if (audioPlaylist != null && audioPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(audioPlaylist)) {
                        // Keep the Service's copy so the current index is preserved
                        playlist = audioPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                    return;
                }
                if (autoPlayOnStart) {
                    boolean sameService = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !sameService) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        // Only serviceBound is cleared; audioService keeps its reference and bindRequested stays
        // true, so onStart does not bind again while onStop still unbinds.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * On connect the cache service is pointed at "audio_cache.dat" and then asked to load
     * "Radio111191_cache.dat"; on disconnect cacheService keeps its reference.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.changeFile("audio_cache.dat");
            cacheService.loadIfNotMissing("Radio111191_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheHelper = null;
        }
    };

    /**
     * Reconciles the cache records of this playlist with the files on disk and the player's state,
     * off the UI thread. The activity field must be set before execute. It returns whether any
     * record changed, and onPostExecute redraws the list on the UI thread unless the task was
     * cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio111191 activity;

        @Override
        protected final void onCancelled() { }

        @Override
        protected final Object doInBackground(Object[] data) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;

            if (currentPlaylist != null && activity.cacheService != null) {
                boolean cachingEnabled = NetworkUtils.isCacheAvailable();
                boolean autoDownload = NetworkUtils.isDownloadAllowed();

                if (activity.audioService != null) {  // Player is bound
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // For another playlist, isSameAs is checked against AudioItem.empty() rather
                    // than the service's track.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;

                        String uri = item.uri;
                        boolean isCurrentTrack = item.isSameAs(currentItem);
                        if (activity.cacheService.isTracked(uri)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                            // A record flagged downloaded whose file is gone, or with caching
                            // unavailable, is unflagged; a DOWNLOADED state without the flag is
                            // flagged when the file exists and reset to NONE otherwise.
                            if (cacheItem.downloaded) {
                                if (!(cachingEnabled && activity.isCachedFileOnDisk(cacheItem.fileName))) {
                                    activity.cacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cachingEnabled && activity.isCachedFileOnDisk(cacheItem.fileName)) {
                                    activity.cacheService.setDownloaded(uri, true);
                                } else {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued items start downloading when auto-download is allowed; a row
                            // still marked PLAYING or STREAMING that is not the service's current
                            // track is marked STOPPED.
                            if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.cacheService.downloadFile(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrentTrack)) {
                                activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The service's current track in this list is marked STREAMING, PLAYING or
                        // PAUSED to match the player, so the row shows the live state.
                        if (samePlaylist && isCurrentTrack) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Player is not bound, so only the cached files are checked
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;

                        String uri = item.uri;
                        if (activity.cacheService.isTracked(uri)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                            if (cacheItem.downloaded) {
                                if (cachingEnabled && activity.isCachedFileOnDisk(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.cacheService.setDownloaded(uri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (cachingEnabled && activity.isCachedFileOnDisk(cacheItem.fileName)) {
                                    activity.cacheService.setDownloaded(uri, true);
                                } else {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.fenvanix.washingtonusa.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.fenvanix.washingtonusa.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Every broadcast is ignored unless the service is playing this screen's playlist, so another
     * list's events do not change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.fenvanix.washingtonusa.broadcast.STATE_CHANGED".equals(action)) {
                String s = intent.getStringExtra("com.fenvanix.washingtonusa.extra.STATE");
                intent.getIntExtra("com.fenvanix.washingtonusa.extra.PLAYER_TYPE", 0);
                // valueOf needs the STATE extra to name a PlaybackState constant; a missing extra
                // or unknown name throws. After any state change the list redraws so row states
                // follow.
                switch (AudioService.PlaybackState.valueOf(s)) {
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
                case Stopped:
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                    // On Stopped the title is cleared unless it already shows the no_track text.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                case Playing:
                    updatePlaybackUi();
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
            } else if ("com.fenvanix.washingtonusa.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra reads as 0, which shows "0:00".
                    int position = intent.getIntExtra("com.fenvanix.washingtonusa.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.fenvanix.washingtonusa.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.fenvanix.washingtonusa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle = intent.getStringExtra("com.fenvanix.washingtonusa.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows no_track; while the service is stopped, a
                // non-empty text is blanked unless the status already shows no_track.
                if (trackTitle != null && trackTitle.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        trackTitle = "";
                    }
                } else {
                    trackTitle = getString(R.string.no_track);
                }
                setTrackTitle(trackTitle);
            } else if ("com.fenvanix.washingtonusa.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.fenvanix.washingtonusa.broadcast.ERROR".equals(action)) {
                String errorMsg = intent.getStringExtra("com.fenvanix.washingtonusa.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    setTrackTitle(errorMsg);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * sameService is computed before playlist is replaced, so it compares the service's list with
     * the old local one, and is true when the service has no playlist. A LOADED result is synced,
     * shown, saved back and handed to the service. NOT_LOADED rebuilds from resources, EXPANDED
     * does the same without the save and hides the spinner, and an error hides the spinner only
     * for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.fenvanix.washingtonusa.Radio111191.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean sameService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                // getPlaylistMode runs before the assignment, so without a stored mode it takes
                // the outgoing playlist's shuffle mode.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loaded = Radio111191_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshAdapter();
                    savePlaylist();
                    if (sameService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();

                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.fenvanix.washingtonusa.Radio111191.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.fenvanix.washingtonusa.Radio111191.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean sameService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loaded = Radio111191_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshAdapter();
                    if (sameService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshSpinner();
            } else if ("com.fenvanix.washingtonusa.Radio111191.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.fenvanix.washingtonusa.Radio111191.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorStatus = intent.getStringExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.STATUS");
                if (errorStatus != null) {
                    // valueOf requires the STATUS extra to name a PlaylistStatus constant; an
                    // unknown name throws.
                    PlaylistStatus status = PlaylistStatus.valueOf(errorStatus);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                        default:
                            break;
                    }
                }
            }
        }
    }
}
