/*
 * Drives a radio playlist screen: it builds or loads a list of tracks, shows it in a RecyclerView,
 * and sends play, pause, stop, skip and mode changes to a bound AudioService as started-service
 * intents. onStart binds the audio service and registers three local broadcast receivers: one for
 * playback state, one for ringtone results and one for playlist-manager events. onStop saves an
 * expandable playlist, unbinds the service and unregisters the receivers. A separate
 * playlist-manager service loads or expands expandable playlists; its broadcasts replace the
 * activity's playlist, hand it to the audio service and refresh the adapter. Track info is fetched
 * by background tasks behind progress dialog 3, which then opens info dialog 2, and ringtone-type
 * actions pass through settings and storage permission checks first.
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

public class Radio111185 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;

    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the parent
     * screen can be reached under the "material" key.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    /**
     * Last text given to setTrackTitle. It is saved as StatusText and restored in onCreate, and
     * the Stopped and now-playing handlers compare it with the no_track string to decide whether
     * to blank the title.
     */
    private String statusText;

    /**
     * Set from the binder in playConnection and cleared in onDestroy. Most controls check it for
     * null and do nothing, or fall back to moving the local playlist, until the service has
     * connected.
     */
    private AudioService audioService;
    /**
     * Non-null only between onStart and onStop; the null check in onStart keeps a second
     * registration from happening if onStart runs again before onStop.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * Set by cacheConnection once the cache service connects. While it is null, the download,
     * delete and progress actions either send intents to AudioCacheService or skip the work,
     * depending on the action.
     */
    private AudioCacheService audioCacheService;
    /**
     * Registered in onStart and unregistered and nulled in onStop, the same lifecycle as the other
     * two receivers.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Obtained in onCreate, which the lifecycle runs before onStart, so the receiver registration
     * and unregistration always find a manager.
     */
    private LocalBroadcastManager localBroadcastManager;


    /**
     * Cancelled and cleared in onStop so a background sync cannot report into a stopped screen.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated when dialog 2 is created. onPrepareDialog fills its text views, and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog's ScrollView. It is saved and restored across
     * recreation, and reset to 0 by showShoutcastInfo and updateTrackInfoState so that a new
     * lookup opens at the top.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are what dialog 2 displays. For artist, album, year, stream status and
     * description, a null or empty value hides that field's heading, divider and text; an empty
     * title shows the track_has_no_title string instead.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched. It is set before showDialog(3) and cleared when a
     * lookup finishes, fails or is cancelled. onSaveInstanceState stores it as GettingTrackInfo,
     * so a recreated activity knows a lookup was under way.
     */
    AudioItem trackInfoItem;
    /**
     * The running info lookup. It is cancelled and dropped when the progress dialog is cancelled
     * or the activity is destroyed.
     */
    TrackInfoTask infoTask;
    /**
     * Compared against a live stream's URI by isDifferentFromLastBad; when they match, no stream
     * lookup is started and empty stats are shown instead. Saved and restored under the key
     * LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resource arrays must be turned into a playlist by the playlist manager.
     * It decides whether onStop saves the playlist and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from a notification. The first
     * refreshPlaylistAdapter or service connection that sees a playlist plays track 0 when the
     * service is idle, then clears this flag.
     */
    private boolean autoPlayPending;

    private boolean configChanging;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item. It is non-null only when needRefreshAction was set as the menu was
     * built; start and stopRefreshAnimation expand and collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh animation requested before the menu existed. onCreateOptionsMenu starts
     * the animation once the item is found, and the value is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item. It is set for expandable playlists and
     * saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while info dialog 2 should show content. The dialog's OK and cancel handlers clear it,
     * and onPrepareDialog fills the views only while it is set.
     */
    boolean showingTrackInfo;


    /**
     * Background color for the music controls, set from the toolbar swatch when that is not -1.
     */
    private int toolbarColor;
    /**
     * -1 marks a color not yet resolved; onCreate replaces it with AppInfo.getAccentColor, and the
     * share fallback passes it to AppInfo.getAppName.
     */
    int accentColor = -1;

    /**
     * Together these hold a ringtone-type request across permission prompts and the settings
     * screen. The code is 1, 2 or 3 for ringtone, notification or alarm, the type is the track
     * index, and -1 means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestType = -1;

    private Playlist playlist;

    private PlaybackMode playerType = PlaybackMode.STREAM;


    /**
     * Created once by showToast and reused, so a new message replaces the text of the same toast
     * instead of creating another one.
     */
    private Toast toast = null;

    private CacheBinding infoLoader;

    // Theme colors
    private int textColor = -536870913;
    /**
     * Both colors start at the same default and are recomputed in applyThemeColors; textColor
     * tints the play, pause and stop icons and the title and time text.
     */
    private int secondaryColor = -536870913;

    /**
     * Looked up lazily by the Stopped handler and nulled in onStop; progressUpdater chooses which
     * view to reschedule on by whether this is null.
     */
    private SeekBar seekBar;
    /**
     * These view references are filled lazily by findViewById in the methods that use them, so
     * they stay null if the layout lacks the view.
     */
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    // Media player connection
    private boolean audioServiceBound = false;
    /**
     * Set when bindService is called, before the connection arrives, so onStart does not bind a
     * second time. onStop unbinds when either this flag or audioServiceBound is set.
     */
    private boolean bindRequested = false;


    /**
     * These flags gate both the context-menu entries and the matching actions. With these values
     * the ringtone, notification and alarm entries are never added, while share is offered in both
     * menus.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;

    /**
     * Whether the next blink tick shows the time view; progressBlinker flips it on each tick.
     */
    private boolean progressBlinkOn = false;

    /**
     * Created with the activity, so it posts to the thread that constructs the activity; the info
     * callbacks use it to get back onto that thread before touching dialogs and views.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;

    /**
     * Track index from the AutoPlayTrack intent extra, read only on first creation. -1 means none;
     * it is consumed once by playConnection or refreshPlaylistAdapter.
     */
    private int autoPlayTrack = -1;

    /**
     * Builds the share and now-playing text. Title "Song", album "Hits", artist "Band", year
     * "1999" gives "Song (Hits, Band, 1999)". With no album it gives "Song (Band, 1999)", and the
     * parentheses are dropped when all three are empty. A remote track adds a space and its URI.
     * An empty title falls back to the URI alone. A non-empty result is passed through
     * listening_to.
     */
    private String buildNowPlayingText(AudioItem track) {
        String description = "";
        if (track != null) {
            String trackTitle = track.title;
            if ( (trackTitle != null) && (trackTitle.length() > 0) ) {
                String album = track.album;
                String artist = track.artist;
                String year = track.year;
                boolean hasAlbum = ( (album != null) && (album.length() > 0) );
                boolean hasArtist = ( (artist != null) && (artist.length() > 0) );
                boolean hasYear = ( (year != null) && (year.length() > 0) );
                if (hasAlbum || hasArtist || hasYear) {
                    trackTitle += " (";
                    if (hasAlbum) {
                        trackTitle += album;
                        if (hasArtist) {
                            trackTitle += ", " + artist;
                        }
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasArtist) {
                        trackTitle += artist;
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasYear) {
                        trackTitle += year;
                    }
                    trackTitle += ")";
                }
                if (track.isDownloadable()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    description = trackTitle + track.uri;
                } else {
                    description = trackTitle;
                }
            } else if ( (track.uri != null) && (track.uri.length() > 0) ) {
                description = track.uri;
            }
        }
        if (description.length() == 0) {
            return description;
        }
        // The description is formatted into the listening_to string. An empty result comes back as
        // an empty string so that callers can substitute the app name.
        return getString(R.string.listening_to, description);
    }

    /**
     * Runs a ringtone-type action once external storage write permission is held: requestCode 1, 2
     * or 3 selects ringtone, notification or alarm, and the type argument carries the track index.
     * Without the permission, the request stays in the pending fields and a system prompt is shown
     * with requestCode, preceded by a rationale dialog when Android asks for one, so
     * onRequestPermissionsResult can finish the job. Declining or cancelling the rationale clears
     * the pending fields.
     */
    private void startRingtoneAction(int requestCode, int type) {

        // Stored first because the dialog callbacks and onRequestPermissionsResult read these
        // fields later, after this method has returned.
        pendingRequestCode = requestCode;
        pendingRequestType = type;


            // Check for WRITE_EXTERNAL_STORAGE permission

            int permissionResult = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permissionResult != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    // Provide custom justification to user

                    String message = getString(R.string.file_save_permission_request);

                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Positive button
                                    ActivityCompat.requestPermissions(Radio111185.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    // Negative button
                                    pendingRequestCode = -1;
                                    pendingRequestType = -1;
                                    break;
                                default:
                                    // No button -- dialog canceled
                                    pendingRequestCode = -1;
                                    pendingRequestType = -1;
                                    break;
                            }
                        }
                    };

                    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingRequestType = -1;
                        }
                    };

                    showPermissionDialog(message, listener, cancelListener);

                } else {

                    ActivityCompat.requestPermissions(Radio111185.this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            pendingRequestCode);

                }
                // The pending fields stay set here; the permission result or the rationale
                // dialog's buttons clear them.
                return;

            }

        // We already have permission, go ahead and perform operation

        switch (requestCode) {
            case 0x01:
                setRingtone(type, RingtoneManager.TYPE_RINGTONE);
                break;
            case 0x02:
                setRingtone(type, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 0x03:
                setRingtone(type, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        // Clearing the pending fields keeps onActivityResult from repeating a request that has
        // already run.
        pendingRequestCode = -1;
        pendingRequestType = -1;

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches control-bar taps by view id. Play, pause and stop become intents to the audio
     * service using the service's own action strings, and do nothing before it connects. Previous
     * and next go to the service only when it is playing this same playlist; otherwise they move
     * the local playlist's index and redraw the list, or show a toast when there is no playlist.
     * The shuffle and repeat indicators cycle their modes with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The playlist is handed over before the play intent so that the service plays
                    // this list. The index extra falls back to 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent startIntent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    // Example: with the playlist's current index at 4, the service is asked to
                    // play track 4; with no playlist, it is asked to play track 0.
                    int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    startIntent.putExtra("com.fenvanix.washingtonusa.extra.TRACK_INDEX", trackIndex);
                    startIntent.putExtra("com.fenvanix.washingtonusa.extra.PLAYER_TYPE", 3);
                    startService(startIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent controlIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(controlIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent controlIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(controlIntent);
                }
            } else if (id == R.id.prev) {
                // isCurrentPlaylistLoaded returns true only when audioService is non-null, so the
                // service calls in this branch cannot hit a null reference.
                if (isCurrentPlaylistLoaded()) {
                    Intent controlIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(controlIntent);
                } else if (playlist != null) {
                    // When the service is playing another list or none, previous and next only
                    // move the highlighted track locally, and the redraw shows the new position.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistLoaded()) {
                    Intent controlIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(controlIntent);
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
                // Shuffle toggles between SEQUENTIAL and SHUFFLE. Any mode other than SEQUENTIAL
                // switches back to SEQUENTIAL, and the mode is read through the preference
                // fallback chain in getPlaylistShuffleMode.
                Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    String message = getString(R.string.audio_shuffle_is_on);
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, message);
                } else {
                    String message = getString(R.string.audio_shuffle_is_off);
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, message);
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF. A missing playlist
                // or mode counts as OFF, so the first tap gives ONE_TRACK.
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Handles a track context-menu choice. The item id is the track position and the group id the
     * action: 1 to 3 set a ringtone type, 4 shares, 6 shows info, 11 downloads then plays, 12
     * downloads, 13 cancels a download, 14 and 15 play, 16 pauses, 17 stops, 18 resets progress
     * and 19 deletes the cached file. Unknown groups go to the superclass, while a disallowed
     * ringtone-type or share choice ends at the final return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // Track menu items use the track position as their id, so -1 marks an item that did not
        // come from a track menu and is passed to the superclass.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        AudioItem track;

        switch (item.getGroupId()) {

            case 1:
                // Ringtone
                if (ringtoneAllowed) {
                    // Setting a ringtone-type sound needs the write-settings grant first. Without
                    // it, requestWriteSettingsPermission sends the user to the system screen, and
                    // onActivityResult with code 50 calls startRingtoneAction afterwards with the
                    // stored code and track index.
                    if (canWriteSettings()) {
                        startRingtoneAction(0x01, trackIndex);
                    } else {
                        requestWriteSettingsPermission(0x01, trackIndex);
                    }
                    return true;
                }
                break;
            case 2:
                // Notification sound
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        startRingtoneAction(0x02, trackIndex);
                    } else {
                        requestWriteSettingsPermission(0x02, trackIndex);
                    }
                    return true;
                }
                break;
            case 3:
                // Alarm sound
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        startRingtoneAction(0x03, trackIndex);
                    } else {
                        requestWriteSettingsPermission(0x03, trackIndex);
                    }
                    return true;
                }
                break;
            case 4:
                // Share
                if (shareAllowed) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        track = playlist.getItem(trackIndex);
                        if (track != null) {
                            // A track with no title and no URI gives an empty description, which
                            // is replaced by the listening_to text built around the app name, so
                            // the share intent always carries some text.
                            String description = buildNowPlayingText(track);
                            if (description.length() == 0) {
                                description = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                            }
                            sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, description);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                        return true;
                    }
                }
                break;
            case 6:
                // Track info
                if (playlist != null) {
                    track = playlist.getItem(trackIndex);
                    if (track != null) {
                        track.type.isLiveStream();
                        trackInfoItem = track;
                        // Dialog 3 is the progress dialog; its onPrepareDialog branch starts the
                        // info lookup for trackInfoItem, so the item must be set before this call.
                        showDialog(3);
                    }
                }
                return true;
            case 11:
                // Download and play
                if (playlist != null) {
                    track = playlist.getItem(trackIndex);
                    // Only downloadable, non-live tracks can be downloaded; anything else ends the
                    // case with no action.
                    if ((track != null) && track.isDownloadable() && (!track.type.isLiveStream()) ) {

                        // With flags 0, PendingIntent.getService returns an existing
                        // PendingIntent, with its old extras, when the intent and request code
                        // match one already held. Separate request codes for the play and load
                        // operations keep them apart from each other and from earlier ones.
                        int requestCode = RequestCodes.next();

                        Playlist aPlaylist = playlist;

                        String description = track.title;

                        // The play intent is wrapped in a PendingIntent and handed to the cache
                        // service to start once the track is cached. It carries the track index,
                        // player type 3, the playlist id, the manager's action prefix, the title
                        // when present, and a PendingIntent that loads the saved playlist file.
                        Intent playIntent = new Intent("com.fenvanix.washingtonusa.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.fenvanix.washingtonusa.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.fenvanix.washingtonusa.extra.PLAYER_TYPE", 3);
                        if (aPlaylist != null) {
                            playIntent.putExtra("com.fenvanix.washingtonusa.extra.PLAYLIST_ID", aPlaylist.id);
                        }
                        playIntent.putExtra("com.fenvanix.washingtonusa.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio111185_PlaylistManager.getActionPrefix());
                        if ( (description != null) && (!description.isEmpty()) ) {
                            playIntent.putExtra("com.fenvanix.washingtonusa.extra.TITLE",
                                    description);
                        }

                        Intent loadIntent = Radio111185_PlaylistManager.createLoadIntent(this,
                                "Radio111185_playlist.json");

                        PendingIntent loadOperation = PendingIntent
                                .getService(this, RequestCodes.next(), loadIntent, 0);

                        playIntent.putExtra("com.fenvanix.washingtonusa.extra.PLAYLIST_LOAD_INTENT", loadOperation);

                        PendingIntent playOperation = PendingIntent
                                .getService(this, requestCode, playIntent, 0);

                        if (playOperation != null) {
                            // With the cache service bound, the download is requested directly.
                            // Otherwise a DOWNLOAD intent with AUTOPLAY set to true and the play
                            // PendingIntent asks the service to start playback after the download.
                            if (audioCacheService != null) {
                                audioCacheService.download(track.uri, false,
                                    true, playOperation);
                            } else {
                                Intent cacheIntent = new Intent("com.fenvanix.washingtonusa.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.fenvanix.washingtonusa.extra.FROM_URI",
                                        track.uri);
                                cacheIntent.putExtra("com.fenvanix.washingtonusa.extra.AUTOPLAY",
                                        true);
                                cacheIntent.putExtra("com.fenvanix.washingtonusa.extra.AUTOPLAY_INTENT",
                                        playOperation);
                                startService(cacheIntent);
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();

                    }
                }
                return true;
            case 19:
                // Delete
                if (playlist != null) {
                    track = playlist.getItem(trackIndex);
                    if (track != null) {
                        // Deletion goes straight to the bound cache service, or through a DELETE
                        // intent naming the track's URI when the service is not bound.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(track.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.fenvanix.washingtonusa.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.fenvanix.washingtonusa.extra.FROM_URI",
                                    track.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                return true;

            case 12:
                // Download
                if (playlist != null) {
                    track = playlist.getItem(trackIndex);
                    if ((track != null) && track.isDownloadable() && (!track.type.isLiveStream()) ) {
                        // A plain download takes the same direct-or-intent route as
                        // download-and-play, but with AUTOPLAY set to false and no play intent.
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(track.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.fenvanix.washingtonusa.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.fenvanix.washingtonusa.extra.FROM_URI",
                                    track.uri);
                            cacheIntent.putExtra("com.fenvanix.washingtonusa.extra.AUTOPLAY",
                                    false);
                            startService(cacheIntent);
                        }
                    }
                }
                return true;

            case 13:
                // Cancel Download
                if (playlist != null) {
                    track = playlist.getItem(trackIndex);
                    if (track != null) {
                        // Cancelling has no intent fallback, so nothing happens while the cache
                        // service is unbound.
                        if (audioCacheService != null) {
                            audioCacheService.cancelDownload(track.uri);
                        }
                    }
                }
                return true;

            // Both play groups share the click path used by onItemClick.
            case 14:
            case 15:
                // Play track
                playTrack(trackIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16:
                // Pause
                if (audioService != null) {
                    // Pause and stop act only when the row is the current track of the playlist
                    // the service is playing. setAutoStart(false) is set before the control
                    // intent, as it is in the other playback paths here.
                    if (playlist != null) {
                        Playlist playingPlaylist = audioService.getPlaylist();
                        boolean isSamePlaylist = playlist.isSamePlaylist(playingPlaylist);
                        boolean isSameTrack = isSamePlaylist && playlist.isCurrentIndex(trackIndex);
                        if (isSamePlaylist && isSameTrack) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            Intent controlIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(controlIntent);
                        }
                    }
                }
                return true;
            case 17:
                // Stop
                if (audioService != null) {
                    if (playlist != null) {
                        Playlist playingPlaylist = audioService.getPlaylist();
                        boolean isSamePlaylist = playlist.isSamePlaylist(playingPlaylist);
                        boolean isSameTrack = isSamePlaylist && playlist.isCurrentIndex(trackIndex);
                        if (isSamePlaylist && isSameTrack) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            Intent controlIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(controlIntent);
                        }
                    }
                }
                return true;
            case 18:
                // Reset progress
                if (audioService != null) {
                    // For the current track, playback is stopped and the stored progress set to 0.
                    // For any other track only the progress is cleared, which needs the cache
                    // service, and the list is redrawn only when a reset happened.
                    if (playlist != null) {
                        Playlist playingPlaylist = audioService.getPlaylist();
                        boolean reset = false;
                        boolean isSamePlaylist = playlist.isSamePlaylist(playingPlaylist);
                        boolean isSameTrack = isSamePlaylist && playlist.isCurrentIndex(trackIndex);
                        if (isSamePlaylist && isSameTrack) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.getUri(trackIndex), 0);
                            }
                            reset = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(trackIndex), 0);
                            reset = true;
                        }
                        if (reset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }

        // Reached only by a ringtone-type or share choice whose flag is off, or a share that
        // produced no intent; the menu event is still reported as consumed.
        return true;

    }

    /**
     * Builds the screen: music controls, list, restored dialog and refresh state, then the
     * playlist. When the playlist manager is idle, an expandable list is requested from it and a
     * fixed list is built straight from the resource arrays. When the manager is busy, the result
     * is left to arrive by broadcast. The method finishes with volume routing, the content ad, the
     * display rotation and theme colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio111185_activity_title);

        // Music controls

        {
            // The control bar is a ViewStub filled with radio_controls. An inflated id of -1
            // (View.NO_ID) leaves the inflated root's own id in place, and a failed inflate hides
            // the stub.
            ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
            if (stub != null) {
                stub.setLayoutResource(R.layout.radio_controls);
                stub.setInflatedId(-1);
                if (stub.inflate() == null) {
                    stub.setVisibility(View.GONE);
                }
            }
        }

        // The null checks let fields that are already filled be kept; updatePlayControls repeats
        // the same lazy lookup.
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

        // Add recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppInfo.getAccentColor(this);
        }

        boolean haveTrackInfo = false;

        // haveTrackInfo becomes true when the info dialog was showing or a lookup was in progress,
        // and that chooses a reload with a maximum age of 0 below instead of the one-day limit.
        if (savedInstanceState != null) {
            haveTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = haveTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                haveTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The restored status text is shown at once, before the service reconnects and sends
            // fresh now-playing text.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // The extra is read only on a fresh launch, so a rotation does not start the same
            // track again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Autoplay first track if this is the first launch (ie, this is NOT a state change
        // and the launch did NOT originate from a notification)
        autoPlayPending = ( (savedInstanceState == null) && (!fromNotification) );

        // When the manager is idle, the resource arrays decide whether the list is expandable. The
        // normal load limit is 24 × 60 × 60 × 1000 = 86,400,000 ms, which is one day; 0 is passed
        // instead when track info is being restored.
        if (!Radio111185_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio111185_track_types,
                    R.array.Radio111185_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                if (!showingTrackInfo && !haveTrackInfo) {
                    requestPlaylistLoad(24L * 60L * 60L * 1000L);
                } else {
                    requestPlaylistLoad(0L);
                }
            } else {
                // A non-expandable list is built locally from the files, titles, descriptions and
                // types arrays, with the stored shuffle mode and repeat OFF. Its id is the
                // activity's class name, the same id expandPlaylist gives its expander.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio111185/radio_playlist_482854_504518_111185";
                Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Radio111185_track_files,
                        R.array.Radio111185_track_titles,
                        R.array.Radio111185_track_descriptions,
                        R.array.Radio111185_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getPlaylistShuffleMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.id = Radio111185.this.getClass().getName();
                playlist = tracks.build();
                refreshPlaylistAdapter();
            }
        } else {
            // While the manager is busy, only a fresh creation recomputes the expandable flag. The
            // refresh animation is started when expanding; if the menu is not built yet,
            // startRefreshAnimation records it for onCreateOptionsMenu.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio111185_track_types,
                        R.array.Radio111185_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio111185_PlaylistManager.isExpanding(this)) {
                // Start animation
                startRefreshAnimation();
            }
        }

        // Allow volume keys to set play volume only

        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load and configure adView
        LinearLayout childLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, childLayout);

        // Get display rotation
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the text color from the toolbar theme.
        applyThemeColors(-1);

    }

    /**
     * Creates dialog 2, which shows track info and clears showingTrackInfo on OK or cancel, and
     * dialog 3, an indeterminate progress dialog. Cancelling dialog 3 cancels the running lookup,
     * forgets the track and calls removeDialog, so the next showDialog(3) builds a fresh dialog
     * and runs onPrepareDialog again. That cancel handler acts only while a lookup task is set.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // Track info
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case 3:
                // Getting track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                break;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Inflates the options menu. Share is shown as an always-visible action with its icon, or
     * removed when not visible. The refresh item is kept only when needRefreshAction is set;
     * keeping it also stores it for the refresh animation and starts an animation that was
     * requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);

    }

    /**
     * After a delayed ad load, the content ad is loaded again into the same layout that onCreate
     * used.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout childLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, childLayout);
    }

    /**
     * Cancels any info lookup and stops the blinker so neither touches views after destruction,
     * then drops the service reference.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        if (progressBlinker != null) {
            progressBlinker.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    /**
     * The repeat items act only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;


            Playlist.ShuffleMode shuffleMode;
            Playlist.RepeatMode repeatMode;
            switch (item.getItemId()) {
                case R.id.shuffle_mode_on:
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    setPlaylistMode(shuffleMode, null);
                    handled = true;
                    break;
                case R.id.shuffle_mode_off:
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setPlaylistMode(shuffleMode, null);
                    handled = true;
                    break;
                case R.id.repeat_mode_off:
                    if (playlist != null) {
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, null);
                        handled = true;
                    }
                    break;
                case R.id.repeat_mode_single:
                    if (playlist != null) {
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, null);
                        handled = true;
                    }
                    break;
                case R.id.repeat_mode_all:
                    if (playlist != null) {
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, null);
                        handled = true;
                    }
                    break;
                // Share prefers the service's now-playing text unless it is empty or equals
                // no_track, then appends the URI of a downloadable current item. Example:
                // now-playing "Song" with a downloadable item at URI U gives the listening_to text
                // around "Song", then a space and U. Without a service track, the local current
                // item is described instead, and the app name is the last fallback.
                case R.id.share:
                    String description = "";
                    if ( (audioService != null) && (audioService.hasCurrentTrack()) ) {
                        String trackTitle = audioService.getNowPlayingText();
                        if ( (trackTitle != null) && (trackTitle.length() > 0)
                                && (!trackTitle.equals(getString(R.string.no_track))) ) {
                            description = getString(R.string.listening_to, trackTitle);
                        }
                        AudioItem audioItem = audioService.getCurrentItem();
                        if ( (audioItem != null) && (audioItem.isDownloadable()) ) {
                            if (description.length() > 0) {
                                description += " ";
                            }
                            description += audioItem.uri;
                        }
                    } else if ( (playlist != null) && (playlist.getCurrentIndex() != -1) ) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        description = buildNowPlayingText(currentItem);
                    }
                    if (description.length() == 0) {
                        description = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                    }
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, description);
                    startActivity(sendIntent);
                    handled = true;
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent controlIntent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(controlIntent);
                    }
                    handled = true;
                    break;
                // Handled here only with a no_current_track toast, so the superclass never sees
                // this item.
                case R.id.goto_current_track:
                    handled = true;
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                            .show();
                    break;
                case R.id.refresh:
                    // The list position is saved before the manager is asked to expand the
                    // playlist again.
                    savePlaybackPosition();
                    expandPlaylist();
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                default:
                    break;
            }


        // Items not handled above go to the superclass, and its answer is returned.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }

        return true;
    }

    /**
     * Saves the first visible list row and the playlist state every time the activity leaves the
     * foreground.
     */
    @Override
    protected void onPause() {

        super.onPause();

        // Remember position in this list
        savePlaybackPosition();

        configChanging = false;

    }

    /**
     * Fills a dialog just before it shows. For dialog 2 each field is shown or hidden by whether
     * its text is empty, and the saved scroll position is restored. For dialog 3 the matching
     * lookup is started: stream statistics for a live stream, an asset lookup for a bundled file
     * or a remote lookup otherwise, each answering on the handler thread.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: {
                // The views are filled only while info is meant to be shown, so a dialog recreated
                // after its OK or cancel shows its last content unchanged.
                if (showingTrackInfo && (trackInfoView != null)) {

                    TextView tv = null;

                    tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        // A null or empty title shows the track_has_no_title string instead.
                        String text = trackInfoTitle;
                        if ( (text != null) && (text.length() > 0) ) {
                        } else {
                            text = getString(R.string.track_has_no_title);
                        }
                        tv.setText(text);
                    }

                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    CharSequence textCS = trackInfoArtist;
                    if ( (textCS != null) && (textCS.length() > 0) ) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(textCS);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);

                    textCS = trackInfoAlbum;
                    if ( (textCS != null) && (textCS.length() > 0) ) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(textCS);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);

                    textCS = trackInfoYear;
                    if ( (textCS != null) && (textCS.length() > 0) ) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(textCS);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    textCS = trackInfoShoutcast;
                    if ( (textCS != null) && (textCS.length() > 0) ) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(textCS);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);

                    textCS = trackInfoDescription;
                    if ( (textCS != null) && (textCS.length() > 0) ) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(textCS);
                            tv.setVisibility(View.VISIBLE);
                            // The scroll is posted so that it runs after the new description has
                            // been laid out; an immediate scrollTo could be limited by the old
                            // content height.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case 3: {
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    // A live stream with a URI different from lastBadHtml gets a StreamInfoTask on
                    // that URI. A matching URI skips the network and shows the dialog with empty
                    // stats.
                    if (item.type.isLiveStream()) { // Shoutcast (live) stream
                        if (isDifferentFromLastBad(item.uri)) {
                            trackInfoItem = item;
                            StreamInfoTask.Listener receiver = new StreamInfoTask.Listener() {
                                @Override public void onError(String url, int errorCode) {}
                                public void onResult(ShoutcastStats stats) {
                                    showShoutcastInfo(item, stats);
                                }
                            };
                            StreamInfoTask siTask = new StreamInfoTask(new Radio111185$15(this, item));
                            infoTask = siTask;
                            siTask.execute(item.uri);
                        } else {
                            showShoutcastInfo(item, ShoutcastStats.empty());
                        }
                    } else {
                        trackInfoItem = item;
                        TrackInfoCallback receiver = new TrackInfoCallback() {
                            @Override public void onTrackInfo(TrackInfo info) {}
                            public void onTrackInfo(final CharSequence html) {
                                infoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            // An empty answer only closes the progress dialog.
                                            // Otherwise all fields except the description are
                                            // blanked and the answer text becomes the description,
                                            // then the progress dialog is removed and dialog 2 is
                                            // shown.
                                            if (html.length() == 0) {
                                                removeDialog(3);
                                            } else {
                                                final String simpleEmptyString = "";
                                                trackInfoTitle = simpleEmptyString;
                                                trackInfoAlbum = simpleEmptyString;
                                                trackInfoArtist = simpleEmptyString;
                                                trackInfoYear = simpleEmptyString;
                                                trackInfoShoutcast = simpleEmptyString;
                                                trackInfoDescription = html.toString();
                                                showingTrackInfo = true;
                                                removeDialog(3);
                                                showDialog(2);

                                            }
                                        }
                                    });
                                }
                            }
                        };
                        // Assets are read through a file descriptor opened on the main thread;
                        // only the reading runs in the task.
                        if (item.isAsset()) { // Stored in the app's assets
                            AssetInfoTask aiTask = new AssetInfoTask(new Radio111185$16(this, item));
                            infoTask = aiTask;
                            try {
                                String path = item.uri;
                                // Example: folder "music" and uri "a.mp3" give the path
                                // "music/a.mp3". The built-in folder is used when there is no
                                // playlist, and an empty folder leaves the uri alone.
                                String assetLocation = (playlist != null) ? playlist.folder
                                        : "Radio111185/radio_playlist_482854_504518_111185";
                                if ( (assetLocation != null) && (!"".equals(assetLocation)) ) {
                                    path = assetLocation + "/" + path;
                                }
                                AssetFileDescriptor descrip = getAssets().openFd(path);
                                aiTask.execute(descrip);

                            } catch (IOException exc) {
                                exc.printStackTrace();
                                infoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Tracks that are neither live nor bundled assets are looked up by
                            // URI.
                            RemoteInfoTask riTask = new RemoteInfoTask(new Radio111185$16(this, item));
                            infoTask = riTask;
                            riTask.execute(item.uri);
                        }
                    }
                } else {
                    // With no track to look up, the progress dialog is removed in a posted step,
                    // after showDialog has finished showing it.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            }
            default:
                break;
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes a storage permission request started by startRingtoneAction. A grant for code 1, 2
     * or 3 sets the stored track index as ringtone, notification or alarm sound, and a denial does
     * nothing. Other codes go to the superclass, and the pending fields are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 0x01:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 0x02:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 0x03:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingRequestType = -1;

    }

    /**
     * On return to an expandable list, the manager's stored status is checked. EXPANDED triggers a
     * fresh expansion and SAVED a reload with the one-day age limit; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Radio111185_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Reload playlist.
                requestPlaylistLoad(24L * 60L * 60L * 1000L);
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

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored; any other tap plays
     * that row.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's context menu with the track position as every item id, and group ids that
     * match onContextItemSelected. An invalid index adds nothing, and the info entry and track
     * title appear only when the track exists. A ringtone entry also needs isNotGsmPhone to return
     * true.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem track = playlist.getItem(position);
                if (track != null) {
                    menu.setHeaderTitle(track.title);
                    menu.add(6, position, 0,
                            R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneAllowed && isNotGsmPhone()) {
                    menu.add(1, position, 0,
                            R.string.audio_context_menu_ringtone);
                }
                if (notificationAllowed) {
                    menu.add(2, position, 0,
                            R.string.audio_context_menu_notification_sound);
                }
                if (alarmAllowed) {
                    menu.add(3, position, 0,
                            R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed) {
                    menu.add(4, position, 0,
                            R.string.audio_context_menu_share);
                }

            }
        }
    }

    /**
     * Saves the dialog, refresh and title state under the same keys onCreate reads. The info
     * dialog's scroll offset is captured from its ScrollView only while the dialog is showing;
     * otherwise the last stored offset is saved. The in-progress track is written only when set,
     * which is how onCreate knows a lookup was running.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Reads the playback mode preference, binds the audio service once with a START intent of
     * player type 3, and registers the three receivers for the actions they handle. It then
     * refreshes the playback UI, which does nothing until the service has connected.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlaybackMode(this);

        // Both flags are checked because a bind can be in flight with audioServiceBound still
        // false; this prevents a second bindService.
        if ( (!audioServiceBound) && (!bindRequested) ) {
            bindRequested = true;
            Intent bindIntent = new Intent("com.fenvanix.washingtonusa.audio.action.START", null, this,
                    AudioService.class);
            bindIntent.putExtra("com.fenvanix.washingtonusa.extra.PLAYER_TYPE", 3);
            bindService(bindIntent, playConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvanix.washingtonusa.broadcast.STATE_CHANGED");
            filter.addAction("com.fenvanix.washingtonusa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fenvanix.washingtonusa.broadcast.POSITION_CHANGED");
            filter.addAction("com.fenvanix.washingtonusa.broadcast.TRACK_CHANGED");
            filter.addAction("com.fenvanix.washingtonusa.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvanix.washingtonusa.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fenvanix.washingtonusa.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvanix.washingtonusa.Radio111185.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fenvanix.washingtonusa.Radio111185.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenvanix.washingtonusa.Radio111185.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenvanix.washingtonusa.Radio111185.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenvanix.washingtonusa.Radio111185.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updatePlaybackUi();

    }

    @Override
    protected void onStop() {

        super.onStop();

        // A save is skipped while the manager is loading or expanding, so the playlist that is
        // still on its way is not overwritten.
        if ( (playlistExpandable) && (!Radio111185_PlaylistManager.isLoadingOrExpanding(this)) ) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding when only a request was made also releases a connection that never arrived;
        // both flags are reset so onStart binds again.
        if (audioServiceBound || bindRequested) {
            unbindService(playConnection);
            audioServiceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Nulling the title view makes the next updatePlaybackUi fetch the now-playing text from
        // the service again.
        trackTitleView = null;
        // progressUpdater may be queued on either the time view or the seek bar, so it is removed
        // from both before the seek bar reference is dropped.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
        seekBar = null;

        stopRefreshAnimation();

    }

    /**
     * Applies the toolbar swatch. A color other than -1 becomes the music controls' background,
     * and the accent color then recolors the icons and text.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int accentColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The playlist reaches the manager through its static setLoadedPlaylist rather than through
     * the intent, which only names the file, so the playlist must be set before the service is
     * started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.fenvanix.washingtonusa.Radio111185.PlaylistManager.action.SAVE", null,
                this, Radio111185_PlaylistManager.class);
        intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME", "Radio111185_playlist.json");
        Radio111185_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to load the saved playlist file with the given maximum age; the result
     * arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.fenvanix.washingtonusa.Radio111185.PlaylistManager.action.LOAD", null,
                this, Radio111185_PlaylistManager.class);
        intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME", "Radio111185_playlist.json");
        intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio111185_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared helper with the "material" key.
        return (parentChecker.isReachable(this, "material"));
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Example: "Radio".toLowerCase() is "radio", so the name is always "radio_event".
     */
    private static String getAnalyticsEventName() {
        final String EVENT_NAME = "Radio".toLowerCase() + "_event";
        return EVENT_NAME;
    }

    /**
     * With -1, the text color comes from the toolbar theme's text color; if the theme attribute
     * resolves to 0, textColor keeps its earlier value. The secondary color is derived from the
     * theme when there is one. The play, pause and stop icons are tinted with SRC_IN, and the
     * title and time text are colored.
     */
    private void applyThemeColors(int accentColor) {

        int
                accentColorId = R.attr.toolbar_theme;
        int accentTheme = ThemeUtils.getThemeResId(this, accentColorId);

        if (accentColor == -1) {
            if (accentTheme != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, accentTheme));
                textColor = accentColor;
            }
        } else {
            textColor = accentColor;
        }

        secondaryColor = textColor;

        if (accentTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, accentTheme), textColor);
        }

        final ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(textColor);
        }
        final ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

    }


    /**
     * Makes trackIndex current, then asks the service to play it, but only when the adapter has an
     * item at that index and the service is connected. The title view is dropped so the next UI
     * update fetches fresh text. If the service is not bound yet, the same start intent is used to
     * bind; otherwise the UI is refreshed at once.
     */
    private void playTrack(final int trackIndex) {

        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // Just start service again.  If we're already playing, this is a no-op.

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(trackIndex);
        }

        if ( (item != null) && (audioService != null) ) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startIntent.putExtra("com.fenvanix.washingtonusa.extra.TRACK_INDEX", trackIndex);
            startService(startIntent);
            trackTitleView = null;

            if (!audioServiceBound) {
                bindRequested = true;
                bindService(startIntent, playConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Refreshes the title, time and buttons only while the service is playing this activity's
     * playlist. The title is fetched from the service only when the title view is null. A position
     * of -1 shows "0:00". While playing, progressUpdater is removed and reposted one second out,
     * so at most one update stays queued on the time view.
     */
    private void updatePlaybackUi() {

        if (audioService != null) {
            if (isCurrentPlaylistLoaded()) {

                if (audioService.hasCurrentTrack()) {

                    if (trackTitleView == null) {
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }

                    int currentPosition = audioService.getPosition();
                    String timeStr = "0:00";
                    if (currentPosition != -1) {
                        timeStr = TimeFormatter.format(currentPosition);
                    }
                    setTimeText(timeStr);

                    if (audioService.isPlaying()) {
                        if (currentTimeView != null) {
                            currentTimeView.removeCallbacks(progressUpdater);
                            currentTimeView.postDelayed(progressUpdater, 1000);
                        }
                    }

                } else {
                    setTimeText("0:00");
                }

                updatePlayControls(audioService.isPlaying());

            }
        }

    }

    /**
     * Looks the time view up on first use; a layout without it simply shows no time.
     */
    private void setTimeText(String timeStr) {

        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeStr);
        }

    }

    /**
     * statusText is kept even when the title view is missing, so it can still be saved and
     * compared.
     */
    private void setTrackTitle(String title) {
        // Update statusText
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * The pause button is shown only while playing this activity's playlist, and the play button
     * in every other case, so exactly one of them is visible when both exist.
     */
    private void updatePlayControls(final boolean isPlaying) {

        boolean playlistLoaded = (isPlaying && isCurrentPlaylistLoaded());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (!playlistLoaded) {
                playButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.GONE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playlistLoaded) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Null or empty messages are ignored. The shared toast is created with empty text on first use
     * and then updated and shown again.
     */
    private void showToast(String text) {
        if ( (text != null) && (text.length() > 0) ) {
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
     * Asks the manager to rebuild the playlist from the resource arrays. An expander with no
     * tracks, carrying the folder, stored shuffle mode, repeat OFF and the class-name id, is
     * placed in the manager's static slot first. The intent names the four arrays and the file,
     * and asks for a save after expanding. The refresh animation runs until PLAYLIST_EXPANDED or
     * ERROR_EXPANDING arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.fenvanix.washingtonusa.Radio111185.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio111185_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio111185/radio_playlist_482854_504518_111185";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = Radio111185.this.getClass().getName();
        Radio111185_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio111185_track_files);
        intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio111185_track_titles);
        intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio111185_track_descriptions);
        intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio111185_track_types);
        intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME", "Radio111185_playlist.json");
        intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Named preferences shared under this key hold the shuffle and repeat modes. The list position
     * instead goes to the activity-private getPreferences store.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.fenvanix.washingtonusa.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Installs the playlist in the adapter, creating the adapter on first use, and scrolls to the
     * saved list row. It then settles auto-play: an AutoPlayTrack index wins over the first-launch
     * play of track 0. Either plays only when the service is stopped, or paused on another
     * playlist. Until the service connects nothing is consumed, so playConnection can act on the
     * same flags later.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist,
                    R.layout.audio_list_row_radio111185));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (autoPlayPending) {
                    boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                        playTrack(0);
                    }
                } else {
                    // With no pending auto-play there is nothing to clear.
                    return;
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, together with the
     * playlist's player state name and current index. commit writes synchronously, so the values
     * are on disk before the activity stops.
     */
    private void savePlaybackPosition() {

        if (layoutManager != null) {
            int listIndex = 0;

            int visiblePosition = layoutManager
                    .findFirstCompletelyVisibleItemPosition();

            if (visiblePosition != RecyclerView.NO_POSITION) {
                listIndex = visiblePosition;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        prefsEditor.putString("playerState",
                                playlist.playerState.name());
                        prefsEditor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }

    }

    /**
     * The stored PLAYLIST_MODE name wins. Without it, the mode comes from the local playlist, then
     * from the service, and SEQUENTIAL is the last fallback.
     */
    private Playlist.ShuffleMode getPlaylistShuffleMode() {
        String storedMode = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode shuffleMode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * The new mode is written to the local playlist and the service's playlist, which may be
     * different objects, then persisted by name. A toast is shown only when a message is given;
     * the options menu passes null.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist loadedPlaylist = null;
        if (audioService != null) {
            loadedPlaylist = audioService.getPlaylist();
        }
        if (loadedPlaylist != null) {
            loadedPlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                String text = shuffleMode.name();
                prefsEditor.putString("PLAYLIST_MODE",
                        text);
                prefsEditor.commit();
            }
        }

        if ( (message != null) && (message.length() > 0) ) {
            showToast(message);
        }

    }

    /**
     * The service, the local playlist and the stored REPEAT_MODE preference all get the same mode;
     * loaded and expanded playlists read the preference back later.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE",
                        repeatMode.name());
                prefsEditor.commit();
            }
        }

        if ( (message != null) && (message.length() > 0) ) {
            showToast(message);
        }

    }

    /**
     * True only when the service is connected and playing the same playlist as this activity; most
     * service-driven UI updates depend on it.
     */
    private boolean isCurrentPlaylistLoaded() {
        return (audioService != null) && (playlist != null)
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Checks run in order: storage mounted, playlist present, valid track, not a live stream, and
     * for a ringtone, isNotGsmPhone. When all pass, SetRingtoneService is started with the track,
     * the playlist folder and the RingtoneManager type. Each failed check shows its own toast, and
     * the live-stream and no-storage toasts name the sound type. An unknown type throws
     * IllegalArgumentException only on those two paths.
     */
    private void setRingtone(int trackIndex, int type) {

        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {

            if (playlist != null) {
                AudioItem track = null;
                if (playlist.isValidIndex(trackIndex)) {
                    track = playlist.getItem(trackIndex);
                }
                if (track != null) {
                    if (!track.type.isLiveStream()) {
                        if ( (isNotGsmPhone()) || (type != RingtoneManager.TYPE_RINGTONE) ) {
                            Intent serviceIntent = new Intent(this,
                                    SetRingtoneService.class);
                            serviceIntent.putExtra(
                                    "com.fenvanix.washingtonusa.SetRingtoneService.AUDIO_ITEM", track);
                            serviceIntent.putExtra(
                                    "com.fenvanix.washingtonusa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            serviceIntent.putExtra(
                                    "com.fenvanix.washingtonusa.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(serviceIntent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        String name;
                        switch (type) {
                            case RingtoneManager.TYPE_RINGTONE:
                                name = getString(R.string.ringtone);
                                break;
                            case RingtoneManager.TYPE_NOTIFICATION:
                                name = getString(R.string.notification_sound);
                                break;
                            case RingtoneManager.TYPE_ALARM:
                                name = getString(R.string.alarm_sound);
                                break;
                            default:
                                throw new IllegalArgumentException("Invalid type: " + type);
                        }
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, name),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else {
            String name;
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    name = getString(R.string.ringtone);
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    name = getString(R.string.notification_sound);
                    break;
                case RingtoneManager.TYPE_ALARM:
                    name = getString(R.string.alarm_sound);
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, name), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Shows stream statistics in dialog 2. The lookup state is cleared at once so a cancel finds
     * nothing to stop, and the dialog work is posted to the handler's thread. Example: title
     * "Station" and song "Tune" give "Station", a blank line, then "Tune". A stream status of 0
     * reads offline, and any other status reads online. The listener counts and bitrate follow on
     * separate lines.
     */
    void showShoutcastInfo(final AudioItem track, final ShoutcastStats stats) {

        infoTask = null;
        trackInfoItem = null;

        if (handler != null) {

            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);

                    // The empty-stats check compares by reference with ShoutcastStats.empty(), so
                    // only that exact object skips the statistics.
                    if ( (stats != null) && (stats != ShoutcastStats.empty()) ) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (stats.getSongTitle().length() > 0) {
                            trackInfoTitle = track.title + lineSeparator + lineSeparator
                                + stats.getSongTitle();
                        } else {
                            trackInfoTitle = track.title;
                        }
                        int idResBroadcast = R.string.metadata_status_online;
                        if (stats.status == 0) {
                            idResBroadcast = R.string.metadata_status_offline;
                        }
                        String streamStatus = getString(idResBroadcast) + lineSeparator
                            + getString(R.string.metadata_current_listeners,
                                stats.currentListeners, stats.uniqueListeners)
                            + lineSeparator
                            + getString(R.string.metadata_peak_listeners, stats.peakListeners)
                            + lineSeparator
                            + getString(R.string.metadata_max_listeners, stats.maxListeners)
                            + lineSeparator
                            + getString(R.string.metadata_bitrate, stats.bitrate);
                        trackInfoShoutcast = streamStatus;
                    } else {
                        trackInfoTitle = track.title;
                        trackInfoShoutcast = "";
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(2);

                    isDifferentFromLastBad(track.uri);

                }

            });

        }

    }

    /**
     * Called by the track info callbacks once the lookup has answered, so that a later cancel of
     * the progress dialog finds no task.
     */
    void dismissProgressDialog() {
        infoTask = null;
        trackInfoItem = null;
    }

    /**
     * Called by the track info callbacks before the dialog shows, so that it opens at the top.
     */
    void updateTrackInfoState() {
        trackInfoScrollY = 0;
    }

    /**
     * Returns false for a null URI or one equal to lastBadHtml. Example: with lastBadHtml null,
     * any non-null URI returns true.
     */
    private boolean isDifferentFromLastBad(String html) {
        boolean isDifferent = (html != null && !html.equals(lastBadHtml));
        return isDifferent;
    }

    // Hands the given playlist to the audio service, keeping the service's current track selected
    private void radioSetAudioPlaylist(Playlist newPlaylist) {
        // When the service has no playlist, the new one is handed over unchanged. When the
        // service's playlist is a different object from this.playlist and not the same playlist as
        // newPlaylist, the method returns without handing anything over.
        if ( (audioService != null) && (newPlaylist != null) ) {
            Playlist loadedPlaylist = audioService.getPlaylist();
            if (loadedPlaylist != null) {
                Playlist.ensureInitialized();
                if (!loadedPlaylist.equals(playlist)) {
                    if (!loadedPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's current index is kept when it still points at the item the
                    // service is playing. Otherwise the playing item is searched for in the new
                    // list, first as an item and then by URI, and -1 remains when it is not found.
                    // Invalid indexes leave the new list's index unchanged.
                    int trackIndex = loadedPlaylist.getCurrentIndex();
                    if ( (trackIndex == -1)
                            || !AudioItem.areSame(loadedPlaylist.getItem(trackIndex), audioService.getCurrentItem()) ) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // Copies the service's playback state so the new list reflects what is playing.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    // True if the cache service has the named file on disk
    private boolean cachedFileExists(String fileName) {
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * Returns true when there is no TelephonyManager or the phone type is anything other than
     * PHONE_TYPE_NONE. It is false only on devices that report no phone radio, where the ringtone
     * entry is hidden and setRingtone shows the unable_to_set_ringtone_on_wifi toast.
     */
    private boolean isNotGsmPhone() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Android 6.0 (API 23) and later need Settings.System.canWrite; earlier versions have no
     * runtime grant for this, so they count as allowed.
     */
    private boolean canWriteSettings() {

        boolean hasPermission = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasPermission = Settings.System.canWrite(this);
        } else {
            hasPermission = true;
        }

        return hasPermission;

    }

    /**
     * Stores the request, then explains the need in a dialog. OK opens the system write-settings
     * screen for this package with request code 50, which onActivityResult handles. Cancel or
     * dismissal clears the stored request.
     */
    private void requestWriteSettingsPermission(int requestCode, int type) {

        pendingRequestCode = requestCode;
        pendingRequestType = type;

        String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Positive button
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.fenvanix.washingtonusa"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        // Negative button
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                        break;
                    default:
                        // No button -- dialog canceled
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        };

        showPermissionDialog(message, listener, cancelListener);

    }

    /**
     * Only code 50 is handled here. If the grant was given and a request is pending,
     * startRingtoneAction runs it, which can still stop for the storage permission; otherwise the
     * request is dropped. The superclass is called for every code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case 50:
                // Returned from the write settings screen
                if (canWriteSettings()) {
                    if ( (pendingRequestCode != -1) && (pendingRequestType != -1) ) {
                        startRingtoneAction(pendingRequestCode, pendingRequestType);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingRequestType = -1;
                }
                break;
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; dismissal goes
     * to the separate cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Expands the refresh item's action view, or records the request when the menu is not built
     * yet so onCreateOptionsMenu can start it.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the refresh action if it exists and drops any recorded request, so a later menu
     * build does not start the animation again.
     */
    private void stopRefreshAnimation() {

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;

    }

    /**
     * On connect, the service reference comes from the binder, the UI is refreshed and a paused
     * player on this list starts the time blinking. The service's non-empty playlist is adopted
     * when it is the same playlist as ours. An empty or missing one is replaced with ours, and a
     * different non-empty one is left alone. Auto-play is then settled as in
     * refreshPlaylistAdapter.
     */
    private ServiceConnection playConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            audioServiceBound = true;

            updatePlaybackUi();

            if ( (audioService != null) && isCurrentPlaylistLoaded() &&
                    (audioService.getState() == AudioService.PlaybackState.Paused) ) {
                if (progressBlinker != null) {
                    progressBlinker.start();
                }
            }

            if (playlist != null) {
                if (audioService != null) {
                    Playlist loadedPlaylist = audioService.getPlaylist();
                    if ( (loadedPlaylist != null) && (loadedPlaylist.size() != 0) ) {
                        // Service playlist is loaded
                        boolean isSamePlaylist = playlist.isSamePlaylist(loadedPlaylist);
                        if (isSamePlaylist) {
                            // The service's own object is adopted so that index and state changes
                            // made by the service show up in the list.
                            playlist = loadedPlaylist;
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(loadedPlaylist);
                            }
                        }
                    } else {
                        // Service playlist not loaded
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                    }
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        // The first-launch play of track 0 happens only when the service is
                        // stopped, or paused on another playlist; the flag is cleared either way.
                        if (audioService.isStopped() || (audioService.isPaused()
                                && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                            playTrack(0);
                        }
                        autoPlayPending = false;
                    }
                }
            }

        }

        // Only the bound flag is cleared here; audioService keeps its reference until onDestroy.
        public void onServiceDisconnected(ComponentName name) {
            audioServiceBound = false;
        }

    };

    /**
     * On connect, the cache service is told which cache data file to use, then asked to load this
     * screen's cache file, in that order; disconnect clears the bound flag and infoLoader.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.changeFile("audio_cache.dat");
            audioCacheService.loadIfNotMissing("Radio111185_cache.dat");
        }
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            infoLoader = null;
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reacts to audio service broadcasts only while the service is playing this activity's
     * playlist; everything else is ignored. STATE_CHANGED updates the title, buttons, time and
     * blinking, and then redraws the list. POSITION_CHANGED moves the seek bar and time.
     * NOW_PLAYING_TEXT_CHANGED and ERROR set the title text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (!isCurrentPlaylistLoaded()) {
                return;
            }

            if ("com.fenvanix.washingtonusa.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.fenvanix.washingtonusa.extra.STATE");
                intent.getIntExtra("com.fenvanix.washingtonusa.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(stateStr)) {
                    // Preparing shows the new title and the pause button, stops blinking, and
                    // resets the seek bar and time to zero.
                    case Preparing:
                        if (audioService != null) {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }
                        updatePlayControls(true);
                        if ((progressBlinker != null) &&
                                (currentTimeView != null)) {
                            progressBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayControls(true);
                        if ((progressBlinker != null) &&
                                (currentTimeView != null)) {
                            progressBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused shows the play button and starts blinking the time until the next
                    // state change stops it.
                    case Paused:
                        updatePlayControls(false);
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                        break;
                    // Stopped resets progress and stops blinking. The title is blanked unless it
                    // already shows the no_track text.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayControls(false);
                        if ((progressBlinker != null) &&
                                (currentTimeView != null)) {
                            progressBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if ( (statusText != null) && !statusText.equals(getString(R.string.no_track)) ) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    default:
                        break;
                }

                // Every state change redraws the list, so the rows can reflect the new player
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.fenvanix.washingtonusa.broadcast.POSITION_CHANGED".equals(action)) {
                // The time text follows the broadcast position even when the seek bar is missing;
                // a missing extra counts as 0.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.fenvanix.washingtonusa.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.fenvanix.washingtonusa.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.fenvanix.washingtonusa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String description = intent.getStringExtra(
                        "com.fenvanix.washingtonusa.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. Example: with the player stopped and the title not
                // showing no_track, incoming text is replaced by an empty title, so a stopped
                // player shows no stale track name.
                if ( (description == null) || (description.length() == 0) ) {
                    description = getString(R.string.no_track);
                } else if (audioService != null) {
                    if ( (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                            (statusText != null) && !statusText.equals(getString(R.string.no_track)) ) {
                        description = "";
                    }
                }
                setTrackTitle(description);
            } else if ("com.fenvanix.washingtonusa.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.fenvanix.washingtonusa.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.fenvanix.washingtonusa.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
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
     * Applies playlist-manager results. PLAYLIST_LOADED and PLAYLIST_EXPANDED take the manager's
     * static playlist, apply the stored repeat and shuffle modes, hand it to the service and
     * refresh the list; only the loaded case saves the list again and refreshes the playback UI.
     * PLAYLIST_NOT_LOADED starts an expansion. An expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.fenvanix.washingtonusa.Radio111185.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether to push the result to the service is decided against the old playlist,
                // before it is replaced: the push happens only when the service has no playlist or
                // is playing this screen's list.
                boolean updateServicePlaylist = false;
                if (audioService != null) {
                    Playlist loadedPlaylist = audioService.getPlaylist();
                    if ( (loadedPlaylist == null) || loadedPlaylist.isSamePlaylist(playlist) ) {
                        updateServicePlaylist = true;
                    }
                }
                // Loaded and expanded playlists get the stored repeat mode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(
                        getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();

                Playlist parcelPlaylist = Radio111185_PlaylistManager.getLoadedPlaylist();

                if (parcelPlaylist != null) {
                    playlist = parcelPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    radioSetAudioPlaylist(playlist);
                    refreshPlaylistAdapter();
                    // The loaded list, now carrying the stored modes and the service's state, is
                    // written back through the manager.
                    savePlaylist();
                    if (updateServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if ( (audioService != null) && isCurrentPlaylistLoaded() &&
                            (audioService.getState() == AudioService.PlaybackState.Paused) ) {
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                    }
                }
            } else if ("com.fenvanix.washingtonusa.Radio111185.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to building the playlist again from the resources.
                expandPlaylist();
            } else if ("com.fenvanix.washingtonusa.Radio111185.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateServicePlaylist = false;
                if (audioService != null) {
                    Playlist loadedPlaylist = audioService.getPlaylist();
                    if ( (loadedPlaylist == null) || loadedPlaylist.isSamePlaylist(playlist) ) {
                        updateServicePlaylist = true;
                    }
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(
                        getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();

                Playlist parcelPlaylist = Radio111185_PlaylistManager.getLoadedPlaylist();

                if (parcelPlaylist != null) {
                    playlist = parcelPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    radioSetAudioPlaylist(playlist);
                    refreshPlaylistAdapter();
                    if (updateServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The refresh animation stops whether or not a playlist came back.
                stopRefreshAnimation();
            } else if ("com.fenvanix.washingtonusa.Radio111185.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.fenvanix.washingtonusa.Radio111185.PlaylistManager.broadcast.ERROR".equals(action)) {

                final String statusString = intent.getStringExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The status extra names a PlaylistStatus constant; only an expansion error
                    // changes the UI.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }

                }

            }

        }
    }

    /**
     * Brings the cache service's records into line with the disk and with the player, for each
     * track of the owner's playlist, off the main thread. onPostExecute redraws the list only when
     * a record changed.
     */
    final class CacheSyncTask extends AsyncTask <Void, Integer, Boolean> {

        /**
         * Must be set before execute; doInBackground reads the playlist and both services through
         * it.
         */
        Radio111185 owner;

        @Override
        protected void onCancelled() {

        }

        @Override
        protected Boolean doInBackground (Void... nothing) {

            boolean changed = false;

            // Nothing is checked without both a playlist and a bound cache service, and the result
            // is then false.
            if ( (owner.playlist != null) && (owner.audioCacheService != null) ) {
                boolean storageAvailable = NetworkUtils.isCacheAvailable();
                boolean networkAvailable = NetworkUtils.isDownloadAllowed();

                if (owner.audioService != null) {
                    boolean audioPlaylistMatchesActivityPlaylist = (
                            owner.playlist.isSamePlaylist(owner.audioService.getPlaylist()) );
                    // When the service plays another list, the empty item stands in for the
                    // current track, so no row counts as the one playing.
                    AudioItem playItem = null;
                    if (audioPlaylistMatchesActivityPlaylist) {
                        // Get current track from service
                        playItem = owner.audioService.getCurrentItem();
                    } else {
                        playItem = AudioItem.empty();
                    }
                    int playlistSize = owner.playlist.size();
                    for (int trackIndex = 0; trackIndex < playlistSize; trackIndex++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = owner.playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String fromUri = audioItem.uri;
                            boolean isCurrentPlayItem = audioItem.isSameAs(playItem);
                            if (owner.audioCacheService.isTracked(fromUri)) {
                                CacheItem audioCacheItem = owner.audioCacheService.getCacheItem(fromUri);
                                // A record marked downloaded whose file is gone, or whose storage
                                // is unavailable, loses the mark. A record in the DOWNLOADED state
                                // without the mark gets the mark when the file exists, or is reset
                                // to NONE when it does not.
                                if (audioCacheItem.downloaded) {
                                    // Clear the flag when the downloaded file is gone
                                    if (!(storageAvailable && owner.cachedFileExists(audioCacheItem.fileName))) {
                                        owner.audioCacheService.setDownloaded(fromUri,
                                                false);
                                        changed = true;
                                    }
                                } else if (audioCacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && owner.cachedFileExists(audioCacheItem.fileName)) {
                                        owner.audioCacheService.setDownloaded(fromUri,
                                                true);
                                    } else {
                                        owner.audioCacheService.setStatus(fromUri,
                                                CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState itemStatus = audioCacheItem.state;
                                // A queued download is started again only when downloads are
                                // allowed now, and only for downloadable, non-live tracks.
                                if (networkAvailable && (itemStatus == CacheItem.CacheState.QUEUED)) {
                                    // Restart the queued download
                                    if (audioItem.isDownloadable() && (!audioItem.type.isLiveStream())) {
                                        owner.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                } else if ( ( (itemStatus == CacheItem.CacheState.PLAYING) ||
                                        (itemStatus == CacheItem.CacheState.STREAMING) ) &&
                                        ( (!audioPlaylistMatchesActivityPlaylist) ||
                                                (!isCurrentPlayItem) ) ) {
                                    // Set playing file to stopped
                                    owner.audioCacheService.setStatus(fromUri,
                                            CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's record follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and unchanged when stopped.
                            if ( audioPlaylistMatchesActivityPlaylist &&
                                    isCurrentPlayItem ) {

                                // Set the current track's cache status from the player's state

                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setStatus(fromUri,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.audioCacheService.setStatus(fromUri,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setStatus(fromUri,
                                            CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }

                            }
                        }
                    }
                } else {
                    // Without the audio service only the file checks run; no playing states are
                    // touched.
                    int playlistSize = owner.playlist.size();
                    for (int trackIndex = 0; trackIndex < playlistSize; trackIndex++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = owner.playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String fromUri = audioItem.uri;
                            if (owner.audioCacheService.isTracked(fromUri)) {
                                CacheItem audioCacheItem = owner.audioCacheService.getCacheItem(fromUri);
                                if (audioCacheItem.downloaded) {
                                    if (!(storageAvailable && owner.cachedFileExists(audioCacheItem.fileName))) {
                                        owner.audioCacheService.setDownloaded(fromUri,
                                                false);
                                        changed = true;
                                    }
                                } else if (audioCacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && owner.cachedFileExists(audioCacheItem.fileName)) {
                                        owner.audioCacheService.setDownloaded(fromUri,
                                                true);
                                    } else {
                                        owner.audioCacheService.setStatus(fromUri,
                                                CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {

            }

            Boolean result = new Boolean(changed);

            return result;

        }

        @Override
        protected void onPostExecute (Boolean changed) {
            // A cancelled task leaves the list alone even if records changed.
            if (isCancelled()) {
                return;
            }
            if ( (changed) && (owner.recyclerView != null) ) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * Each tick shows or hides the time view alternately. Example: with progressBlinkOn false, the
     * first tick hides the view and sets the flag, and the next tick shows it again. The blinker
     * is started when playback pauses and stopped on other states.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                boolean visible = progressBlinkOn;
                int newVisibility = View.INVISIBLE;
                if (visible) {
                    newVisibility = View.VISIBLE;
                }
                currentTimeView.setVisibility(newVisibility);
                visible = !visible;
                progressBlinkOn = visible;
            }
        }
    });

    /**
     * Once a second while the service plays, copies its position to the seek bar and time text. A
     * position of -1 shows "0:00". The next run is queued on whichever view the current run used,
     * so onStop removes it from both.
     */
    private Runnable progressUpdater = new Runnable() {

        public void run() {

            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        String timeStr = TimeFormatter.format(currentPosition);
                        setTimeText(timeStr);
                    } else {
                        seekBar.setProgress(currentPosition);
                        setTimeText("0:00");
                    }

                    // If track is playing, schedule the next timer update

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }

                } else {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        String timeStr = TimeFormatter.format(currentPosition);
                        setTimeText(timeStr);
                    } else {
                        setTimeText("0:00");
                    }

                    // If track is playing, schedule the next timer update

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }

                }
            }

        }

    };

}
