/*
 * Plays a fixed radio playlist through a bound AudioService and keeps the on-screen controls in
 * step with it. The playlist is either built directly from array resources, or loaded or expanded
 * by the Radio111164_PlaylistManager service, whose replies come back as local broadcasts to
 * PlaylistManagerReceiver. onStart binds the service through playbackConnection and registers the
 * broadcast receivers, and onStop undoes both, so every service-driven update happens only between
 * those two calls. Playback commands go to the service as started intents; its STATE_CHANGED,
 * POSITION_CHANGED and NOW_PLAYING_TEXT_CHANGED broadcasts then drive the title, the elapsed time,
 * the play/pause buttons and the list rows. Per-row context actions (sharing, track info,
 * ringtone-style sounds, cache control) route through onContextItemSelected. The
 * pendingPermissionType and pendingItemIndex fields carry a sound request across the permission
 * dialogs, the system settings screen and their result callbacks.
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
import java.util.concurrent.TimeUnit;

/**
 * Implements the click listener for the control buttons and the item-click and context-menu
 * listeners of PlaylistAdapter. The adapter created in updateAdapter receives this activity for
 * those roles, so row taps land in onItemClick and row long-presses land in
 * onCreateItemContextMenu.
 */
public class Radio111164
                extends AndromoActivity
                implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * The value -1 means the accent colour has not been fetched yet. onCreate fills it from
     * AppInfo only while it is still -1, and the share fallbacks later pass it to
     * AppInfo.getAppName.
     */
    int accentColor = -1;
    /**
     * Holds which sound type is waiting for permission: 1 for ringtone, 2 for notification, 3 for
     * alarm, or -1 for none. The value doubles as the runtime-permission request code, so
     * onRequestPermissionsResult can switch on it directly.
     */
    private int pendingPermissionType = -1;
    /**
     * Holds the playlist position whose sound request is waiting for permission, or -1. Every path
     * that finishes, declines or cancels a request resets both pending fields to -1.
     * onActivityResult resumes a request only when neither field is -1.
     */
    private int pendingItemIndex = -1;
    private static boolean defaultFlag = true;
    private PlaybackMode playbackMode = PlaybackMode.STREAM;

    /**
     * A single Toast is created lazily and then reused by showToast, so a rapid series of shuffle
     * or repeat messages updates one toast instead of queueing several.
     */
    private Toast toast = null;
    private int themeColor = 0xdfffffff;
    private int toolbarColor = 0xdfffffff;
    /**
     * Background colour of the music-control strip, taken from the toolbar palette in
     * onToolbarSwatchReady.
     */
    private int swatchColor;
    /**
     * A static helper shared by every instance of this activity; isParentReachable delegates to
     * it.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    /**
     * Together with the next three flags, this gates the matching context-menu entries.
     * onContextItemSelected checks the flag again, so an entry that is not enabled does nothing
     * even if it is selected.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the share action is pinned to the toolbar or removed
     * from the menu.
     */
    private boolean shareMenuVisible = true;

    /**
     * Request code for the system write-settings screen. onActivityResult matches on it to
     * continue a pending sound request.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;
    /**
     * Stored into audioService.playerType and sent as the PLAYER_TYPE extra with the play and
     * start requests made from this activity.
     */
    private static final int RADIO_PLAYER_TYPE = 3;

    /**
     * Resolves the colour for the controls. An argument of -1 asks for the text colour of the
     * toolbar theme; any other value is used as given. When the argument is -1 and no toolbar
     * theme attribute is set, themeColor keeps its previous value. The play, pause and stop icons
     * are tinted with SRC_IN, which keeps each icon's shape and replaces its colour. The title and
     * elapsed-time text take the same colour.
     */
    private void applyThemeColors(int primaryColor) {
        if (primaryColor == -1) {
            int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                Context style = ThemeUtils.getThemedContext(this, toolbarThemeId);
                primaryColor = ThemeUtils.getTextColor(style);
                themeColor = primaryColor;
            }
        } else {
            themeColor = primaryColor;
        }
        // toolbarColor falls back to themeColor. The toolbar-theme lookup below replaces it
        // whenever a toolbar theme exists.
        toolbarColor = themeColor;

        // The theme is looked up again because the first lookup runs only in the -1 branch. This
        // step must also run when an explicit colour was passed in.
        int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            Context style = ThemeUtils.getThemedContext(this, toolbarThemeId);
            toolbarColor = ThemeUtils.getSecondaryColor(style, themeColor);
        }
        
        // apply color to the music controls

        ImageView play = (ImageView) findViewById(R.id.play);
        // Each control is null-checked because these views exist only if the radio_controls layout
        // was inflated into the view stub in onCreate.
        if (play != null) {
            play.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(themeColor);
        }
        TextView trackCurrent = (TextView) findViewById(R.id.time_current);
        if (trackCurrent != null) {
            trackCurrent.setTextColor(themeColor);
        }
        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int toolbarColor) {
        // A primary colour of -1 means the palette had none, so the strip keeps the background
        // from its layout. Either way, the toolbar colour is then passed on to tint the controls,
        // and a -1 there makes applyThemeColors derive the colour from the theme.
        if (primaryColor != -1) {
            // set color of the music controls background
            swatchColor = primaryColor;
            LinearLayout llcontrols = (LinearLayout) findViewById(R.id.music_controls);
            if (llcontrols != null) {
                llcontrols.setBackgroundColor(swatchColor);
            }
        }

        applyThemeColors(toolbarColor);
    }

    // does not call the superclass implementation
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Builds the "listening to" share text for one playlist item. The title is followed, in
     * parentheses, by whichever of album, artist and year are non-empty, in that order and
     * comma-separated. For example, title "Song", album "A", no artist and year "1999" give "Song
     * (A, 1999)". A downloadable item then gets a space and its URI. An item with no title uses
     * its URI alone. A null item, or one with neither title nor URI, gives an empty string.
     */
    private String describeItem(AudioItem item) {
        String desc = "";
        if ((item != null)) {
            String name = item.title;
            if (name != null && name.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parentheses are added only when at least one detail exists, so a bare title
                // such as "Song" stays as it is with no empty "()".
                if (hasAlbum || hasArtist || hasYear) {
                    String text = name + " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) text += ", " + artist;
                        if (hasYear) text += ", " + year;
                    } else if (hasArtist) {
                        text += artist;
                        if (hasYear) text += ", " + year;
                    } else if (hasYear) {
                        text += year;
                    }
                    name = text + ")";
                }
                // For downloadable items the URI is appended after a space. Because this branch
                // requires a non-empty title, the length test always takes the branch that adds
                // the space.
                desc = item.isDownloadable() ? ((name.length() > 0) ? name + " " : name) + item.uri : name;

            } else {
                String source = item.uri;
                if (source != null && source.length() > 0) {
                    desc = item.uri;
                }
            }
        }
        // An empty description returns "" rather than a formatted string. This lets SHARE_MENU and
        // the share option detect the case and substitute the app-name message.
        return (desc.length() > 0) ? getString(R.string.listening_to, desc) : "";
    }

    /**
     * Runs the storage-permission step for a sound request. It records the type and position
     * first. If WRITE_EXTERNAL_STORAGE is already granted, it performs the request at once and
     * clears the pending state. If the system advises a rationale, it asks through a confirm
     * dialog before requesting. Otherwise it requests directly. In both request paths the request
     * code is the sound type, so onRequestPermissionsResult completes the job using the stored
     * pendingItemIndex.
     */
    private void handleStoragePermission(int permissionId, int itemIndex) {
        pendingPermissionType = permissionId;
        pendingItemIndex = itemIndex;
        int result = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (result == PackageManager.PERMISSION_GRANTED) {
            // Types 1, 2 and 3 map to ringtone, notification and alarm. Any other value falls
            // through and only clears the pending state.
            switch (permissionId) {
                case 1:
                    setItemAsRingtoneOrSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setItemAsRingtoneOrSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setItemAsRingtoneOrSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingItemIndex = -1;
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showConfirmDialog(getString(R.string.file_save_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is pendingPermissionType, which was set to
                                // permissionId when this dialog opened. The eventual result
                                // therefore arrives with the sound type as its code.
                                ActivityCompat.requestPermissions(Radio111164.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // A press on Cancel, or on any button other than OK, abandons the
                                // request. The position and type must be cleared here because no
                                // permission result will follow.
                                pendingPermissionType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }},
                 new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Dismissing the dialog with back or an outside tap never fires the click
                        // listener, so the cancel listener must clear the pending state as well.
                        pendingPermissionType = -1;
                        pendingItemIndex = -1;
                    }});
        } else {
            // Requests the permission without explanation. Because the request code equals
            // permissionId (1 to 3), the matching case in onRequestPermissionsResult runs.
            ActivityCompat.requestPermissions(this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionId);
        }
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves both buttons. Callers tell OK from Cancel by the `which`
        // argument, BUTTON_POSITIVE or BUTTON_NEGATIVE.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * From API 23 on, changing system sounds needs the special write-settings grant, which
     * Settings.System.canWrite reports. Earlier versions grant it at install time, so the method
     * returns true there.
     */
    private boolean canWriteSettings() {
        boolean result = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Asks for the write-settings grant before any sound can be set. The type and position are
     * stored first and survive the trip to the system settings screen. That screen returns through
     * onActivityResult with WRITE_SETTINGS_REQUEST, which then moves on to the storage-permission
     * step.
     */
    private void requestWriteSettingsPermission(int permissionId, int itemIndex) {
        pendingPermissionType = permissionId;
        pendingItemIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The "package:" URI opens the write-settings page for this
                                // application's own entry rather than a list of all applications.
                                intent.setData(Uri.parse("package:com.fenvanix.washingtonusa"));
                                startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }},
                 new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingItemIndex = -1;
                    }});
    }

    @Override
    public void onRequestPermissionsResult(int permissionId, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 come from handleStoragePermission. The work runs only if the first grant
        // result is PERMISSION_GRANTED. A denied permission, or an empty result array when the
        // user dismisses the request, leaves nothing done.
        switch (permissionId) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted, do the job
                    setItemAsRingtoneOrSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted, do the job
                    setItemAsRingtoneOrSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted, do the job
                    setItemAsRingtoneOrSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                // Codes other than 1 to 3 belong to requests made by the base activity, so they
                // are passed on unchanged.
                super.onRequestPermissionsResult(permissionId, permissions, grantResults);
        }
        // Cleared after every code, including codes passed to super, so a finished or refused
        // request can never be resumed later by onActivityResult.
        pendingPermissionType = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the write-settings round trip is handled here; everything else goes straight to
        // super. The user may have turned the grant on or left it off, so canWriteSettings is
        // checked again rather than relying on resultCode.
        if (requestCode == WRITE_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                // settings may be written now, do what was requested
                if (pendingPermissionType != -1 && pendingItemIndex != -1) {
                    // Write-settings always comes first and storage second. Resuming here runs the
                    // storage step with the saved type and position, which may raise another
                    // permission request.
                    handleStoragePermission(pendingPermissionType, pendingItemIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected boolean isParentReachable() {
        // The check is delegated to the shared static helper with the fixed key "material".
        return activityHelper.isReachable(this, "material");
    }

    private void setItemAsRingtoneOrSound(int itemIndex, int ringtoneType) {
        // Runs a chain of preconditions, each with its own long toast on failure. External storage
        // must be mounted, a playlist must be loaded, the index must be valid and the item must
        // not be a live stream. Only after all of these does the method start SetRingtoneService
        // with the item, the playlist folder and the RingtoneManager type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        // A ringtone needs a telephony-capable device. Notification and alarm
                        // sounds are also allowed on devices whose phone type is NONE.
                        if (hasPhoneService() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            // AudioItem travels as a parcelable extra, the same way onCreate
                            // restores it with getParcelable. These extra keys have to match the
                            // ones SetRingtoneService reads.
                            intent.putExtra("com.fenvanix.washingtonusa.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.fenvanix.washingtonusa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.fenvanix.washingtonusa.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // Live streams have no fixed file to install, so they are refused. The
                        // toast names the chosen sound type through getRingtoneTypeName.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void showToast(String text) {
        // Null or empty text is ignored. Otherwise the one shared toast gets the new text and is
        // shown again.
        if (text != null && text.length() > 0) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private String getRingtoneTypeName(int ringtoneType) {
        int resourceId;
        // Only the three RingtoneManager constants are accepted; any other value throws
        // IllegalArgumentException. All callers here pass TYPE_RINGTONE, TYPE_NOTIFICATION or
        // TYPE_ALARM.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resourceId);
    }

    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries the service in serviceReference. Every later step in this
            // callback null-checks audioService before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // Once connected, the elapsed time and the buttons are refreshed. A paused service
            // that is on this activity's playlist starts the blinking time display.
            showsElapsedTime();
            updateMusicControls();
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                // Reconciles the two playlists. If the service holds a non-empty playlist that is
                // the same as this one, the activity adopts the service's instance, which carries
                // the service's current index and state, and hands it to the adapter. A different
                // playlist on the service is left alone.
                if ((audioPlaylist != null) && (audioPlaylist.size() != 0)) {
                    if (playlist.isSamePlaylist(audioPlaylist)) {
                        // After this assignment the activity and the service share one Playlist
                        // object, so index changes the service makes show up in the list without
                        // copying.
                        playlist = audioPlaylist;
                        audioService.playerType = RADIO_PLAYER_TYPE;
                        // usesAudioCache always returns false, so auto-start is always switched
                        // off here.
                        audioService.setAutoStart(usesAudioCache());
                        usesAudioCache();

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(audioPlaylist);
                    }
                } else {
                    // the service doesn't have a playlist, give it this activity's playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = RADIO_PLAYER_TYPE;
                    audioService.setAutoStart(usesAudioCache());
                }
                usesAudioCache();
                // An explicit track from the launching intent takes priority over plain autoplay.
                // Both flags are cleared so that a later reconnect does not start the track again.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayOnStart = false;
                    return;
                }
                if (autoPlayOnStart) {
                    // Plain autoplay starts from track 0 only if the service is idle, or is paused
                    // on some other playlist. For example, a fresh launch while the service is
                    // paused on this playlist leaves it paused.
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the audioService reference stays until onDestroy, so later
            // null checks still pass for it.
            serviceBound = false;
        }
    };
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Runs when the cache service binds. It stores the service, marks the connection bound
            // and then points the service at its data files.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // The data file is switched to "audio_cache.dat" first, and this activity's own cache
            // file is loaded only after that.
            audioCacheService.changeFile("audio_cache.dat");
            audioCacheService.loadIfNotMissing("Radio111164_cache.dat");
            usesAudioCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Losing the connection also drops any pending cache binding.
            pendingCache = null;
            usesAudioCache();
        }
    };
    private boolean cacheBound = false;
    private CacheBinding pendingCache;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    // refreshes the seek bar and elapsed time once a second while playing
    private Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            // Without a service there is nothing to read, and the updater ends without
            // rescheduling.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none, so the text falls back to
                    // "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // The updater reposts itself only while the service is playing, which
                        // gives a one-second loop. A pause or stop ends the loop until
                        // updateMusicControls posts it again.
                        seekBar.postDelayed(positionUpdater, 1000L);
                    }
                    return;
                }
                // With no seek bar, only the time text is updated. The runnable is then posted on
                // currentTimeView, the view whose callbacks onStop removes.
                showsElapsedTime();
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(formatTime(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(positionUpdater, 1000L);
                }
            }
        }
    };

    private static String getEventName() {
        // Lower-cases the label and appends a suffix, giving "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    private static boolean showsSeekBar() {
        // These four fixed switches set this player's features: no seek bar, elapsed time shown,
        // now-playing text shown, and no audio cache.
        return false;
    }

    private static boolean showsElapsedTime() {
        return true;
    }

    private static boolean showsNowPlayingText() {
        return true;
    }

    private static boolean usesAudioCache() {
        return false;
    }

    private Playlist.RepeatMode getDefaultRepeatMode() {
        // Reads the stored repeat mode and defaults to OFF when none is saved. Enum.valueOf throws
        // if the stored string is not one of the RepeatMode names.
        return Playlist.RepeatMode.valueOf(getPlayerPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    private static String formatTime(int position) {
        // Formats a millisecond playback position for the time label.
        return TimeFormatter.format(position);
    }

    private boolean cacheFileExists(String fileName) {
        // Returns false unless the cache service is bound and the name is non-empty. Otherwise it
        // tests whether the file exists at the path the cache service gives for that name.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    private boolean isPlayingCurrentPlaylist() {
        // This is the gate for most service-driven UI. It is true only when the service exists and
        // its playlist is the same playlist as this activity's.
        return (audioService != null)
                && (playlist != null)
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Starts playing the track at the given position in the local playlist.
     *
     * @param position The position of the selected track.
     */
    private void playTrack(int position) {
        // The local index moves even when no service is bound, so a later press on the play button
        // starts from this row.
        if (playlist != null) playlist.setCurrentIndex(position);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            // The playlist is pushed to the service before the play intent, so TRACK_INDEX refers
            // to this activity's list. Auto-start is turned off because the play action starts the
            // track itself.
            audioService.setPlaylist(playlist);
            audioService.playerType = RADIO_PLAYER_TYPE;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.fenvanix.washingtonusa.extra.TRACK_INDEX", position);
            startService(intent);

            // Clearing the cached title view makes the next updateMusicControls call setTitleText,
            // because it writes the title only while titleView is null.
            titleView = null;
            // If the connection is not marked bound, the service is bound again with the same
            // intent so that state callbacks resume. Otherwise the controls are refreshed at once.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playbackConnection, BIND_AUTO_CREATE);
            } else {
                updateMusicControls();
            }
        }
    }

// recycler view listener
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

// common methods for click listeners

    @Override
    public void onClick(View view) {
        if (view == null) return;

        final int id = view.getId();
        if (id == R.id.play) {
            // Play needs the service. The track index is the playlist's current index, or 0 if
            // there is no playlist, and a press with no service does nothing.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = RADIO_PLAYER_TYPE;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.fenvanix.washingtonusa.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.fenvanix.washingtonusa.extra.PLAYER_TYPE", RADIO_PLAYER_TYPE);
                startService(intent);
            } else {
                return;
            }
            getEventName();
            getActivityTitleForAnalytics();
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service is playing this playlist, previous and next go to the service.
            // Otherwise only this list's selection moves, by playlist.previous or advance, and the
            // rows are redrawn without touching playback.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between two modes. SEQUENTIAL turns into SHUFFLE, and any other stored mode
            // turns back into SEQUENTIAL.
            Playlist.ShuffleMode mode = getPlaylistOrder();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // The cycle starts from the stored preference, not from playlist.repeatMode. It runs
            // OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF; for example, a stored
            // ONE_TRACK becomes ALL_TRACKS and the toast reports repeating all songs.
            Playlist.RepeatMode mode = getDefaultRepeatMode();
            switch (mode) {
                case OFF:
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

// context menu listener

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // An invalid position leaves the menu empty. Each entry's item id is the playlist position
        // and its group id names the action, and onContextItemSelected reads both.
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                // we have to give the menu a title because we are handling it like a dialog
                menu.setHeaderTitle(item.title);
                menu.add(PLAYLIST_ITEM_MENU, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires a telephony-capable device, matching the check in
            // setItemAsRingtoneOrSound.
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(RINGTONE_MENU, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(NOTIFICATION_MENU, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(ALARM_MENU, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(SHARE_MENU, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the row position. An id of -1 means the entry was not created by
        // onCreateItemContextMenu, so the base class handles it.
        int position = item.getItemId();
        if (position == -1) return super.onContextItemSelected(item);
        switch (item.getGroupId()) {
            case PLAYLIST_ITEM_MENU:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // The item is stored before the dialog is shown. onPrepareDialog for
                        // GETTING_TRACK_INFO reads pendingTrackItem to decide which lookup task to
                        // start.
                        pendingTrackItem = audioItem;
                        showDialog(ProgressId.GETTING_TRACK_INFO);
                    }
                }
                break;
            case RINGTONE_MENU:
                if (ringtoneEnabled) {
                    // The write-settings grant is checked before storage. If it is missing, the
                    // settings screen round trip ends in onActivityResult, which continues into
                    // handleStoragePermission. The literals 1, 2 and 3 are both the sound types
                    // and the values of these menu group constants.
                    if (canWriteSettings()) {
                        handleStoragePermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case NOTIFICATION_MENU:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case ALARM_MENU:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            case SHARE_MENU: {
                Intent intent = null;
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String message = describeItem(audioItem);
                            // An item with neither title nor URI yields no description, so the
                            // share text uses the application name instead.
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, accentColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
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
                break;
            }
            // Plays a downloadable, non-live item only after it is cached. A play intent for
            // AudioService is built with position, player type, playlist id, manager prefix and
            // optional title, plus a PendingIntent that reloads the saved playlist. This is
            // wrapped in a PendingIntent that the cache service fires after the download.
            case PLAY_ITEM_FROM_CACHE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from RequestCodes. With
                        // flags 0, a PendingIntent matching an earlier one would otherwise come
                        // back with the earlier extras.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.fenvanix.washingtonusa.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.fenvanix.washingtonusa.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.fenvanix.washingtonusa.extra.PLAYER_TYPE", RADIO_PLAYER_TYPE);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.fenvanix.washingtonusa.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.fenvanix.washingtonusa.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio111164_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.fenvanix.washingtonusa.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio111164_PlaylistManager.createLoadIntent(this, "Radio111164_playlist.json");
                        playIntent.putExtra("com.fenvanix.washingtonusa.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        if (audioCacheService != null) {
                            // A bound cache service receives the download request and the autoplay
                            // PendingIntent directly. Without one, a DOWNLOAD intent with AUTOPLAY
                            // set to true starts the service to do the same.
                            audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
                        } else {
                            Intent intent = new Intent("com.fenvanix.washingtonusa.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.fenvanix.washingtonusa.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.fenvanix.washingtonusa.extra.AUTOPLAY", true);
                            intent.putExtra("com.fenvanix.washingtonusa.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case CACHE_ITEM:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    // Caching without playback skips live streams and items that cannot be
                    // downloaded. The fallback intent sets AUTOPLAY to false.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.fenvanix.washingtonusa.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.fenvanix.washingtonusa.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.fenvanix.washingtonusa.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case UNCACHE_ITEM:
                // Cancelling a download needs a bound cache service; without one, the selection
                // does nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case PLAY_ITEM:
            case PLAY_ITEM_BY_KEY:
                // Both play variants take the same path as a row tap.
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case PAUSE_ITEM:
                // Pause and stop act only when the service is on this playlist and the chosen row
                // is its current track. On any other row they do nothing.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = RADIO_PLAYER_TYPE;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case STOP_ITEM:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = RADIO_PLAYER_TYPE;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case AUTOCACHE_ITEM:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // If the chosen row is the one playing, playback stops before the cache
                    // progress for its URI is set to 0. Any other row only has its progress reset,
                    // and only when the cache service is bound.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        // stop playing the selected item first
                        audioService.playerType = RADIO_PLAYER_TYPE;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(position), 0);
                        changed = true;
                    }
                    // The list is redrawn only when something actually changed.
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                break;
            case DELETE_ITEM:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Deleting the cached file works even without a bound cache service, by
                        // starting it with a DELETE action for the URI.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            // start the cache service in order to remove the item from the cache
                            Intent intent = new Intent("com.fenvanix.washingtonusa.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.fenvanix.washingtonusa.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                // Groups not handled here go to the base class. Every handled group returns true,
                // including those whose guards did nothing.
                return super.onContextItemSelected(item);
        }
        return true;
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // Broadcasts are ignored unless the service is on this activity's playlist, so another
            // playlist's playback never changes these controls.
            if (!isPlayingCurrentPlaylist()) return;

            if ("com.fenvanix.washingtonusa.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.fenvanix.washingtonusa.extra.STATE");
                intent.getIntExtra("com.fenvanix.washingtonusa.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws for a null or unknown state name, so the STATE extra must
                // hold a PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Preparing:
                        // Preparing shows the now-playing text and the pause button and resets the
                        // position to zero. Stopped resets progress and shows play. Playing
                        // restarts the position updates, and Paused shows play and blinks the
                        // time.
                        if (audioService != null) setTitleText(audioService.getNowPlayingText());
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayButtons(false);
                        stopBlinking();
                        // Stopping clears the title unless it already shows the no-track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    case Playing:
                        showsSeekBar();
                        showsElapsedTime();
                        updateMusicControls();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Row states depend on the playback state, so the list is redrawn after every
                // state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.fenvanix.washingtonusa.broadcast.POSITION_CHANGED".equals(action)) {
                // The SEEK_POSITION extra defaults to 0 if absent. It goes to the seek bar when
                // one exists and always to the time text.
                if (seekBar != null) {
                    int msec = intent.getIntExtra("com.fenvanix.washingtonusa.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(msec);
                    setTimeText(formatTime(msec));
                } else {
                    showsElapsedTime();
                    int msec = intent.getIntExtra("com.fenvanix.washingtonusa.extra.SEEK_POSITION", 0);
                    setTimeText(formatTime(msec));
                }
            } else if ("com.fenvanix.washingtonusa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                showsNowPlayingText();
                String nowPlaying = intent.getStringExtra("com.fenvanix.washingtonusa.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text shows the no-track string. A real text is blanked if
                // the service is already stopped and the title isn't the no-track text. For
                // example, a late text arriving after Stopped leaves the title empty.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTitleText(nowPlaying);
            } else if ("com.fenvanix.washingtonusa.broadcast.TRACK_CHANGED".equals(action)) {
                // do nothing
            } else if ("com.fenvanix.washingtonusa.broadcast.ERROR".equals(action)) {
                // A non-null error message replaces the title text.
                String message = intent.getStringExtra("com.fenvanix.washingtonusa.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTitleText(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            usesAudioCache();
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

    private boolean hasPhoneService() {
        // A missing TelephonyManager is treated as phone-capable. Only PHONE_TYPE_NONE, such as on
        // a Wi-Fi-only tablet, reports no phone service.
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void savePlaylist() {
        // save the playlist to its file
        Intent playlistIntent = new Intent("com.fenvanix.washingtonusa.Radio111164.PlaylistManager.action.SAVE", null,
                this, Radio111164_PlaylistManager.class);
        playlistIntent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME", "Radio111164_playlist.json");
        // The playlist is handed over through a static setter before the SAVE intent starts.
        // startService is asynchronous, so the playlist is already in place when the manager
        // handles the action.
        Radio111164_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistIntent);
    }

    // ==== attributes ===========================================================================================

    private String statusText;

    /**
     * The content view of the track-info dialog. onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll position.
     */
    private View trackInfoView;
    /**
     * This field and the six below hold the dialog contents. They are written to the saved bundle
     * so the dialog can be shown again after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * isNewBadHtml compares a stream URI against this value. It is only written here when restored
     * from the saved bundle.
     */
    volatile String lastBadHtml;
    /**
     * True while the track-info dialog is open. Its OK button and its cancel listener set it back
     * to false.
     */
    boolean showingTrackInfo;
    /**
     * The item whose information is being fetched. It is parcelled on save, and a non-null value
     * on recreation marks a lookup that was in progress.
     */
    AudioItem pendingTrackItem;
    /**
     * The running lookup task. It is cancelled on destroy and when the progress dialog is
     * cancelled.
     */
    TrackInfoTask trackTask;

    /**
     * Group ids for context-menu entries. The item id of each entry carries the row position.
     */
    private static final int RINGTONE_MENU = 1;
    private static final int NOTIFICATION_MENU = 2;
    private static final int ALARM_MENU = 3;
    private static final int SHARE_MENU = 4;
    private static final int PLAYLIST_ITEM_MENU = 6;
    private static final int PLAY_ITEM_FROM_CACHE = 11;
    private static final int CACHE_ITEM = 12;
    private static final int UNCACHE_ITEM = 13;
    private static final int PLAY_ITEM = 14;
    private static final int PLAY_ITEM_BY_KEY = 15;
    private static final int PAUSE_ITEM = 16;
    private static final int STOP_ITEM = 17;
    private static final int AUTOCACHE_ITEM = 18;
    private static final int DELETE_ITEM = 19;

    /**
     * True when Playlist.isExpandable reports the playlist as expandable. In that case the
     * playlist is loaded or expanded through the manager service and saved on stop; otherwise
     * onCreate builds it directly from the array resources.
     */
    private boolean playlistExpandable;
    /**
     * Set on a fresh creation that did not come from a notification. It is consumed once, by
     * whichever of the service connection or updateAdapter sees both playlist and service.
     */
    private boolean autoPlayOnStart;
    private boolean retainingInstance;
    /**
     * Records that the refresh spinner was requested before the options menu existed, so
     * onCreateOptionsMenu can start it later.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu.
     */
    private boolean needRefreshAction;

    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private LocalBroadcastManager broadcastManager;
    private MenuItem refreshMenuItem;
    private CacheSyncTask refreshTask;

    /**
     * Track requested by the launching intent, or -1 for none.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * The control views below are looked up lazily. onStop nulls titleView and seekBar so they are
     * looked up again after a restart.
     */
    private SeekBar seekBar;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView currentTimeView;

    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    /**
     * Each tick of the timer flips the time label between visible and invisible, which makes a
     * paused track's time blink.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // ==== task classes ===========================================================================================

    final class CacheSyncTask extends AsyncTask {

        /**
         * The activity whose playlist and services are read. It must be set before execute,
         * because doInBackground uses it from a worker thread.
         */
        Radio111164 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentList = activity.playlist;
            boolean cacheChanged = false;
            // Without a playlist and a bound cache service there is nothing to reconcile, and the
            // task reports no change.
            if (currentList != null && activity.audioCacheService != null) {
                boolean storageAvailable = NetworkUtils.isCacheAvailable();
                boolean autoDownloadAllowed = NetworkUtils.isDownloadAllowed();
                if (activity.audioService != null) {
                    // activeItem is the service's current track only when the service is on this
                    // playlist; otherwise it is the AudioItem.empty() placeholder.
                    boolean currentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem activeItem = (currentPlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    // update the cache state of each item in the activity's playlist
                    int n = activity.playlist.size();
                    for (int i = 0; (i < n) && !isCancelled(); i++) {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem == null) continue;
                        String uri = playlistItem.uri;
                        boolean isActiveItem = playlistItem.isSameAs(activeItem);
                        if (activity.audioCacheService.isTracked(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            // An item marked downloaded whose file is gone, or whose storage is
                            // unavailable, loses its downloaded flag.
                            if (cacheItem.downloaded) {
                                if (!(storageAvailable && activity.cacheFileExists(cacheItem.fileName))) {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    cacheChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // A DOWNLOADED state without the flag is repaired. The flag is set
                                // when the file exists, and otherwise the state is reset to NONE.
                                if (storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setDownloaded(uri, true);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                cacheChanged = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued items are downloaded when auto-download is allowed, but never
                            // live streams or items that cannot be downloaded.
                            if (autoDownloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                                    activity.audioCacheService.downloadFile(playlistItem.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!currentPlaylist || !isActiveItem)) {
                                // A PLAYING or STREAMING mark left on an item that is no longer
                                // the active track is changed to STOPPED.
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                cacheChanged = true;
                            }
                        }
                        // Only the active track continues. It gets STREAMING or PLAYING while the
                        // service plays, and PAUSED while it is paused.
                        if (!currentPlaylist || !isActiveItem) continue;
                        if (activity.audioService.isPlaying()) {
                            activity.audioCacheService.setStatus(uri, (activity.audioService.isStreaming())
                                    ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                            cacheChanged = true;
                        } else if (activity.audioService.isPaused()) {
                            activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                            cacheChanged = true;
                        }
                    }
                } else {
                    // no audio service, only check the stored files
                    int n = activity.playlist.size();
                    // Without the audio service, only the downloaded flag and the DOWNLOADED state
                    // are checked against the files on disk.
                    for (int i = 0; (i < n) && !isCancelled(); i++) {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem == null) continue;
                        String uri = playlistItem.uri;
                        if (activity.audioCacheService.isTracked(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            if (cacheItem.downloaded) {
                                if (storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setDownloaded(uri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setDownloaded(uri, true);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            cacheChanged = true;
                        }
                    }
                }
            }
            // The Boolean tells onPostExecute whether any cache record changed.
            return new Boolean(cacheChanged);
        }

        @Override
        protected final void onPostExecute(Object result) {
             // A cancelled task never touches the list. onStop cancels refreshTask, so no redraw
             // happens after the activity stops.
             if (!isCancelled() && ((Boolean) result).booleanValue()
                     && activity.recyclerView != null) {
                 RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                 if (adapter != null) adapter.notifyDataSetChanged();
             }
        }
    }

    // ==== methods =================================================================================================

    @Override
    protected boolean isToolbarEnabled() {
        // This screen always shows a toolbar.
        return true;
    }

    @Override
    protected void setContentView() {
        // Uses the shared audio_main layout. The radio-specific controls are inflated into its
        // view stub afterwards, in onCreate.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio111164_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The names of this screen's parent activities come from an array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    // --- activity life cycle overrides ------------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Order matters here. The control stub is inflated before the buttons are looked up,
        // because the buttons live in the inflated radio_controls layout.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio111164_activity_title);

        // inflate the music controls
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // An inflated id of -1, which is View.NO_ID, makes the inflated view keep the id set
            // in its own layout.
            viewStub.setInflatedId(-1);
            View view = viewStub.inflate();
            // If inflation yields nothing, the stub is hidden.
            if (view == null) viewStub.setVisibility(View.GONE);
        }

        // set the button click listeners
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(this);

        // set up the recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) accentColor = AppInfo.getAccentColor(this);

        // retrieve various playlist variables from saved instance
        boolean trackInfoWasShown = false;
        // Restores the track-info dialog state, the title text and the menu flags saved by
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            // Records whether a track-info lookup or dialog was active before recreation; this
            // selects the max age used when loading the playlist below.
            trackInfoWasShown = (pendingTrackItem != null) || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) setTitleText(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }
        // check the intent for a track to play automatically
        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            // Autoplay of a specific track happens only on a fresh creation and never after
            // recreation.
            autoPlayTrackIndex = (savedInstanceState == null) ? intent.getIntExtra(AUTO_PLAY_TRACK, -1) : -1;
            fromNotification = intent.getBooleanExtra(FROM_NOTIFICATION, false);
        } else {
            fromNotification = false;
        }
        // Launches from the notification never autoplay, and neither does recreation.
        autoPlayOnStart = (savedInstanceState == null) && !fromNotification;

        // If the manager is not busy loading, the playlist source is decided now. Otherwise the
        // manager's broadcast will deliver the playlist.
        if (!Radio111164_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio111164_track_types, R.array.Radio111164_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // load the saved playlist
                long maxAge = (!showingTrackInfo && !trackInfoWasShown) ?
                        TimeUnit.DAYS.toMillis(1) : 0L;
                // Normally a saved playlist up to one day old (86,400,000 ms) is accepted; with
                // track info active the max age passed is 0.
                loadPlaylist(maxAge);
            } else {
                // build the playlist from the track resources
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // The non-expandable path builds the playlist synchronously from the four parallel
                // array resources and shows it at once.
                builder.folder = "Radio111164/radio_playlist_482854_504518_111164";
                Playlist.PlaylistExpander tracks = builder.addTracks(this,
                        R.array.Radio111164_track_files,
                        R.array.Radio111164_track_titles,
                        R.array.Radio111164_track_descriptions,
                        R.array.Radio111164_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                // The stored shuffle mode is applied, while repeat starts as OFF.
                tracks.shuffleMode = getPlaylistOrder();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.id = getClass().getName();
                playlist = tracks.build();

                // set up the adapter that will create each item's view
                updateAdapter();
            }
        } else {
            // While the manager is loading, a fresh creation recomputes the expandable and refresh
            // flags. A running expansion gets the spinner, which is deferred until the menu
            // exists.
            if (savedInstanceState == null) {
                // save status of playlist expandable
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio111164_track_types, R.array.Radio111164_track_files);
            }
            if (Radio111164_PlaylistManager.isExpanding(this)) {
                showRefreshProgress(); // start refresh after refresh item is in menu
            }
        }

        // connect the hardware volume controls to the media stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Hardware volume keys are connected to the music stream just before this line.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // update rotation
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) rotation = display.getRotation();

        // -1 makes applyThemeColors take the colour from the toolbar theme.
        applyThemeColors(-1);
    }

    private void updateAdapter() {
        // Creates the adapter on first use and later only swaps its playlist. The list then
        // scrolls to the first fully visible row saved by savePlaybackState.
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio111164));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }

        // set up the list so it's showing what was there when the activity last lost focus
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt(LISTVIEW_INDEX, 0);
            if (layoutManager != null) layoutManager.scrollToPosition(index);
        }

        // The same autoplay logic lives in onServiceConnected. Whichever event comes second,
        // playlist arrival or service connection, performs it, and the flags are cleared so it
        // runs once.
        if (playlist != null && audioService != null) {

            if (autoPlayTrackIndex >= 0) {
                // start playing the selected track if it's not already playing
                boolean isSameActivity = playlist.isSamePlaylist(audioService.getPlaylist());
                // A specific track starts only if the service is stopped, or paused on another
                // playlist; this keeps an ongoing pause on this playlist intact.
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isSameActivity)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                autoPlayOnStart = false;
            } else if (autoPlayOnStart) {
                boolean isSameActivity = playlist.isSamePlaylist(audioService.getPlaylist());
                // if we aren't playing anything, start playing from the beginning
                if (audioService.isStopped() || (audioService.isPaused() && !isSameActivity)) {
                    playTrack(0);
                }
                autoPlayOnStart = false;
            }
        }
    }

    /**
     * Bundle keys for the state saved in onSaveInstanceState and read in onCreate.
     */
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String LAST_BAD_HTML = "LastBad7Html";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATUS_TEXT = "StatusText";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is saved only when one exists, so a missing key on restore means no
        // lookup was in progress.
        if (pendingTrackItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingTrackItem);
        }
        outState.putString(LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The dialog's current scroll offset is saved only while it is open, so the description
        // reopens at the same place.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View view = trackInfoView.findViewById(R.id.scrollview);
                if (view != null) {
                    trackInfoScrollY = view.getScrollY();
                    outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
                }
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable playlist is refreshed after a restart. An EXPANDED status triggers a
        // new expansion, and SAVED reloads the file with a one-day max age.
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Radio111164_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(TimeUnit.DAYS.toMillis(1));
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Reads the playback mode preference each time the activity starts.
        playbackMode = PodcastPreferences.getPlaybackMode(this);

        // bind to the audio service
        if (!serviceBound && !bindRequested) {
            // bindRequested guards against a second bind while a first one is still connecting.
            // The START action carries the player type.
            bindRequested = true;
            Intent intent = new Intent("com.fenvanix.washingtonusa.audio.action.START", null,
                            this, AudioService.class);
            intent.putExtra("com.fenvanix.washingtonusa.extra.PLAYER_TYPE", RADIO_PLAYER_TYPE);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // start receiving broadcasts from the audio service
        if (audioServiceReceiver == null) {
            // Each receiver is registered once, guarded by its null field. onStop unregisters it
            // and nulls the field, which keeps registrations paired.
            IntentFilter filter = new IntentFilter("com.fenvanix.washingtonusa.broadcast.STATE_CHANGED");
            filter.addAction("com.fenvanix.washingtonusa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fenvanix.washingtonusa.broadcast.POSITION_CHANGED");
            filter.addAction("com.fenvanix.washingtonusa.broadcast.TRACK_CHANGED");
            filter.addAction("com.fenvanix.washingtonusa.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // and from the ringtone service
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvanix.washingtonusa.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fenvanix.washingtonusa.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // and from the playlist manager
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvanix.washingtonusa.Radio111164.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fenvanix.washingtonusa.Radio111164.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenvanix.washingtonusa.Radio111164.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenvanix.washingtonusa.Radio111164.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenvanix.washingtonusa.Radio111164.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // set up music control UI
        updateMusicControls();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position and player state are saved each time the activity leaves the
        // foreground.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onStop() {
        super.onStop();

        // save the playlist state in case it wasn't saved yet
        if (playlistExpandable
                && !Radio111164_PlaylistManager.isLoading(this)) {
            // An expandable playlist is saved on stop, unless the manager is still loading and the
            // playlist may not be final yet.
            savePlaylist();
        }

        // Cancelling the sync task keeps it from redrawing the list after stop.
        if (refreshTask != null) {
            refreshTask.cancel(true);
            refreshTask = null;
        }

        // bindRequested is checked too, so a bind that has not connected yet is still undone.
        if (serviceBound || bindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // stop receiving broadcasts from SetRingtoneService
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // stop receiving broadcasts from the playlist manager
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Stops the one-second position loop posted on the time view.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(positionUpdater);
        }

        // Cached views are dropped here, and the spinner is hidden so it doesn't carry over when
        // the activity restarts.
        titleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onDestroy() {
        // Cancels a running lookup before teardown, stops the blink timer and drops the service
        // reference.
        if (trackTask != null) {
            trackTask.cancel(true);
            trackTask = null;
        }
        pendingTrackItem = null;
        if (blinkTask != null) {
            blinkTask.stop();
        }
        audioService = null;

        super.onDestroy();
    }

    // --- methods for playlist ------------------------------------------------------------------------------------

    private SharedPreferences getPlayerPrefs() {
        // Shuffle and repeat preferences live in this fixed private preferences file, so they
        // persist across launches.
        return getSharedPreferences("com.fenvanix.washingtonusa.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaylistOrder() {

        // A stored mode wins. Otherwise the mode comes from the playlist, then from the service,
        // then SEQUENTIAL. Enum.valueOf throws on a stored name that isn't a ShuffleMode.
        String storedMode = getPlayerPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode settings = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;
        if (settings == null) {
            // get setting from the playlist or the running service
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            settings = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return settings;
    }

    private static final String LISTVIEW_INDEX = "listIndex";

    private void savePlaybackState() {
        if (layoutManager != null) {
            // save the currently selected position within this playlist
            // so that when it reloads, it can set it back to this position
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // No fully visible row gives -1, which is stored as 0.
            if (listIndex == -1) listIndex = 0;

            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt(LISTVIEW_INDEX, listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    private void mergeWith(Playlist newPlaylist) {
        // Carries the service's current track over into a newly loaded playlist, then hands that
        // playlist to the service. If the service holds a different playlist entirely, nothing
        // changes.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // The index repair runs only when the service's playlist is a different object
                // from this activity's.
                if (!servicePlaylist.equals((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // keep the track the service is currently on
                    int index = servicePlaylist.getCurrentIndex();
                    // If the service playlist's index does not point at the service's current
                    // item, that item is searched in the new playlist, first as an item and then
                    // by URI. For example, a track at index 4 of the old list and index 2 of the
                    // new one becomes current index 2.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                    // An index not found in the new playlist leaves its current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's playback state before the service receives
                // it.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = RADIO_PLAYER_TYPE;
        }
    }

// === methods =================================================================================================

    private void loadPlaylist(long maxAge) {
        // ask the playlist manager to load the saved playlist
        Intent playlistIntent = new Intent("com.fenvanix.washingtonusa.Radio111164.PlaylistManager.action.LOAD", null,
                            this, Radio111164_PlaylistManager.class);
        // The manager replies with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, which
        // PlaylistManagerReceiver handles.
        playlistIntent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME", "Radio111164_playlist.json");
        playlistIntent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(playlistIntent);
    }

    private void expandPlaylist() {
        // expand the playlist from the track resources and save it
        Intent playlistIntent = new Intent("com.fenvanix.washingtonusa.Radio111164.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio111164_PlaylistManager.class);
        // The builder adds no tracks here. It carries the folder, modes and id through the static
        // hand-off, while the track arrays travel as resource ids in the intent.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.folder = "Radio111164/radio_playlist_482854_504518_111164";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio111164_PlaylistManager.setCurrentPlaylist(builder.build());
        playlistIntent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILES_RES_ID", R.array.Radio111164_track_files);
        playlistIntent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio111164_track_titles);
        playlistIntent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio111164_track_descriptions);
        playlistIntent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio111164_track_types);
        playlistIntent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME", "Radio111164_playlist.json");
        // The manager saves the expanded playlist itself, which is why the EXPANDED branch of the
        // receiver does not call savePlaylist.
        playlistIntent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistIntent);
        // The spinner stays until PLAYLIST_EXPANDED, or an ERROR broadcast with ERROR_EXPANDING,
        // hides it.
        showRefreshProgress();
    }

    private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";
    private static final String FROM_NOTIFICATION = "fromNotification";

    private int rotation = -1;

    private void setPlaylistMode(Playlist.ShuffleMode mode, String msg) {
        // The new shuffle mode goes onto both the local and the service playlist and is then
        // persisted. The toast appears only with a non-empty message, and the menu passes null.
        if (playlist != null) playlist.shuffleMode = mode;

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) servicePlaylist.shuffleMode = mode;

        SharedPreferences preferences = getPlayerPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) showToast(msg);
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String repeat) {
        // Repeat mode is set through the service's method but written directly into the local
        // playlist, then persisted.
        if (audioService != null) audioService.setRepeatMode(mode);
        if (playlist != null) playlist.repeatMode = mode;

        SharedPreferences preferences = getPlayerPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (repeat != null && repeat.length() > 0) showToast(repeat);
    }

    // --- methods for the music controls --------------------------------------------------------------------------

    private void updateMusicControls() {
        // Acts only when the service is on this playlist. The title is written only if the title
        // view is not cached yet.
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (titleView == null) {
                    setTitleText(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    // Removing before posting keeps at most one pending updater on the time view.
                    currentTimeView.removeCallbacks(positionUpdater);
                    currentTimeView.postDelayed(positionUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    private void updatePlayButtons(boolean playing) {
        // Pause is shown only while this playlist is playing, and play is shown in every other
        // case.
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    private void setTimeText(String text) {
        // Looks the view up lazily, since it may not exist until the controls are inflated.
        if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(text);
    }

    private void setTitleText(String text) {
        // statusText is stored even when no view exists, so the saved state and later comparisons
        // still see the text.
        statusText = text;
        if (titleView == null) titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) titleView.setText(text);
    }

    private void resetProgress() {
        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
        // Progress resets to zero and the time to "0:00".
        if (seekBar != null) seekBar.setProgress(0);
        setTimeText("0:00");
    }

    private void startBlinking() {
        if (blinkTask != null) blinkTask.start();
    }

    private void stopBlinking() {
        // Blinking stops only when the time view exists, and the label is left visible, never
        // hidden mid-blink.
        if (blinkTask != null && currentTimeView != null) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // --- methods for playlist management -------------------------------------------------------------------------

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.fenvanix.washingtonusa.Radio111164.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // save the shuffle & repeat modes before the playlist is replaced by the loaded one
                boolean updateAudioService = (audioService != null)
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // getPlaylistOrder can fall back to the current playlist's mode, so both modes are
                // read before the playlist is replaced. updateAudioService is decided against the
                // old playlist too.
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistOrder();

                Playlist loadedPlaylist = Radio111164_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service's current track is carried into the loaded playlist before the
                    // adapter and the service see it.
                    mergeWith(playlist);

                    updateAdapter();
                    // The loaded playlist is saved back, now carrying the stored repeat and
                    // shuffle modes.
                    savePlaylist();

                    // The service is switched only if it had no playlist or held this activity's
                    // previous one.
                    if (updateAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = RADIO_PLAYER_TYPE;
                    }

                    // initialize music control UI
                    showsSeekBar();
                    showsElapsedTime();
                    updateMusicControls();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                    usesAudioCache();
                }
            } else if ("com.fenvanix.washingtonusa.Radio111164.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // expand from resources if loading the saved playlist failed
                expandPlaylist();
            } else if ("com.fenvanix.washingtonusa.Radio111164.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // save the shuffle & repeat modes before the playlist is replaced by the expanded one
                boolean updateAudioService = (audioService != null)
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistOrder();

                Playlist loadedPlaylist = Radio111164_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeWith(playlist);

                    // set up the adapter that will create each item's view
                    updateAdapter();

                    if (updateAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = RADIO_PLAYER_TYPE;
                    }
                    usesAudioCache();
                }
                // The spinner is hidden even if no playlist came back.
                hideRefreshProgress();
            } else if ("com.fenvanix.washingtonusa.Radio111164.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // do nothing
            } else if ("com.fenvanix.washingtonusa.Radio111164.PlaylistManager.broadcast.ERROR".equals(action)) {
                // STATUS must name a PlaylistStatus, or valueOf throws. Only ERROR_EXPANDING has
                // an effect, hiding the spinner.
                String statusText = intent.getStringExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    private void showRefreshProgress() {
        boolean pending;
        // If the menu item exists, its action view expands now. Otherwise the request is
        // remembered and started from onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        startProgressWhenReady = pending;
    }

    private void hideRefreshProgress() {
        // Collapses the spinner and clears any deferred request.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Dialog ids shared by showDialog, onCreateDialog and onPrepareDialog.
     */
    static final class ProgressId {
        static final int TRACK_INFO = 2;
        static final int GETTING_TRACK_INFO = 3;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean itemSelected = false;
        // Handled items set itemSelected; anything else goes to the base class.
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                itemSelected = true;
                break;
            case R.id.refresh: {
                savePlaybackState();
                // Refresh saves the list position and rebuilds the playlist from resources.
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                itemSelected = true;
                break;
            }
            case R.id.share: {
                String message = "";
                // The share text comes first from the service's now-playing text, unless that text
                // is empty or equals the no-track text. A downloadable current item adds a space
                // and its URI, and without a service the playlist's current item is described
                // instead.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null
                            && trackName.length() > 0
                            && !trackName.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, trackName);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isDownloadable()) {
                        if (message.length() > 0) message += " ";
                        message += item1.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    message = describeItem(playlist.getCurrentItem());
                }
                // The application name is the last fallback, so the share text is never empty.
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);

                itemSelected = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
                itemSelected = true;
                break;
            // manage the playlist playback order
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                itemSelected = true;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                itemSelected = true;
                break;

            // manage how often the playlist repeats
            case R.id.repeat_mode_single:
                // The repeat entries need a loaded playlist. Without one, the item is passed to
                // the base class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    itemSelected = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    itemSelected = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    itemSelected = true;
                }
                break;
            default:
                break;
        }
        if (itemSelected) {
            return true;
        } else {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Creates the track info dialog and the progress dialog shown while getting track info.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            // The inflated view is kept in trackInfoView because onPrepareDialog fills it and
            // onSaveInstanceState reads its scroll. OK and cancel clear showingTrackInfo.
            case ProgressId.TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case ProgressId.GETTING_TRACK_INFO: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the lookup task and clears the pending
                // item.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackTask != null) {
                            trackTask.cancel(true);
                            trackTask = null;
                            pendingTrackItem = null;
                            // removeDialog discards the managed dialog, so the next showDialog
                            // builds a new one through onCreateDialog.
                            Radio111164.this.removeDialog(ProgressId.GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
            }
        }
        return dialog;
    }

    /**
     * Creates the options menu that containing commands that apply to the activity.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // When enabled, share is pinned to the toolbar with its own icon; otherwise it is removed.
        if (shareMenuVisible) {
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
        // keep the refresh item only if the playlist can be refreshed
        if (needRefreshAction) {
            // The refresh item is kept for later spinner control, and a spinner deferred before
            // the menu existed starts now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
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
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // This runs on every showDialog, so it refreshes the contents and starts lookups each
        // time.
        switch (id) {
            case ProgressId.TRACK_INFO: {
                // Artist, album, year, stream stats and description are each shown only when
                // non-empty. Heading, divider and text are toggled together, and an empty title
                // falls back to the no-title string.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView view = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (view != null) {
                            String titleText = (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                    trackInfoTitle : getString(R.string.track_has_no_title);
                            view.setText(titleText);
                        }

                        View heading = trackInfoView.findViewById(R.id.artist_heading);
                        View line = trackInfoView.findViewById(R.id.artist_line);
                        view = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (heading != null) heading.setVisibility(View.VISIBLE);
                            if (line != null) line.setVisibility(View.VISIBLE);
                            if (view != null) {
                                view.setText(trackInfoArtist);
                                view.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) heading.setVisibility(View.GONE);
                            if (line != null) line.setVisibility(View.GONE);
                            if (view != null) view.setVisibility(View.GONE);
                        }

                        heading = trackInfoView.findViewById(R.id.album_heading);
                        line = trackInfoView.findViewById(R.id.album_line);
                        view = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (heading != null) heading.setVisibility(View.VISIBLE);
                            if (line != null) line.setVisibility(View.VISIBLE);
                            if (view != null) {
                                view.setText(trackInfoAlbum);
                                view.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) heading.setVisibility(View.GONE);
                            if (line != null) line.setVisibility(View.GONE);
                            if (view != null) view.setVisibility(View.GONE);
                        }

                        heading = trackInfoView.findViewById(R.id.year_heading);
                        line = trackInfoView.findViewById(R.id.year_line);
                        view = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (heading != null) heading.setVisibility(View.VISIBLE);
                            if (line != null) line.setVisibility(View.VISIBLE);
                            if (view != null) {
                                view.setText(trackInfoYear);
                                view.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) heading.setVisibility(View.GONE);
                            if (line != null) line.setVisibility(View.GONE);
                            if (view != null) view.setVisibility(View.GONE);
                        }

                        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        line = trackInfoView.findViewById(R.id.shoutcast_line);
                        view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (heading != null) heading.setVisibility(View.VISIBLE);
                            if (line != null) line.setVisibility(View.VISIBLE);
                            if (view != null) {
                                view.setText(trackInfoShoutcast);
                                view.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) heading.setVisibility(View.GONE);
                            if (line != null) line.setVisibility(View.GONE);
                            if (view != null) view.setVisibility(View.GONE);
                        }

                        heading = trackInfoView.findViewById(R.id.description_heading);
                        line = trackInfoView.findViewById(R.id.description_line);
                        view = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (heading != null) heading.setVisibility(View.VISIBLE);
                            if (line != null) line.setVisibility(View.VISIBLE);
                            if (view != null) {
                                view.setText(trackInfoDescription);
                                view.setVisibility(View.VISIBLE);
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // The scroll is posted so that it runs after the dialog's
                                    // layout pass, when the description has a measured height to
                                    // scroll within.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (heading != null) heading.setVisibility(View.GONE);
                            if (line != null) line.setVisibility(View.GONE);
                            if (view != null) view.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case ProgressId.GETTING_TRACK_INFO: {
                // Starts the lookup for the pending item. Live streams use StreamInfoTask, asset
                // files use AssetInfoTask, and other items use RemoteInfoTask; with no pending
                // item, a no-track message is posted.
                AudioItem item = pendingTrackItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A stream URI that is null or equal to lastBadHtml skips the network
                        // request, and the dialog opens with empty stats.
                        if (isNewBadHtml(item.uri)) {
                            pendingTrackItem = item;
                            StreamInfoTask streamTask = new StreamInfoTask(new Radio111164$15(this, item));
                            trackTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, ShoutcastStats.empty());
                        }
                    } else {
                        pendingTrackItem = item;
                        TrackInfoListener listener = new TrackInfoListener(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            trackTask = assetTask;
                            try {
                                String fileName = item.uri;
                                // Asset paths are prefixed with the playlist folder when one is
                                // set. For example, folder "F" and item "a.mp3" open "F/a.mp3".
                                String folder = (playlist != null) ? playlist.folder : "Radio111164/radio_playlist_482854_504518_111164";
                                if ((folder != null) && !"".equals(folder)) {
                                    fileName = folder + "/" + fileName;
                                }
                                AssetFileDescriptor descriptor = getAssets().openFd(fileName);
                                assetTask.execute(new AssetFileDescriptor[]{descriptor});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    // If the asset can't be opened, the task and pending item are
                                    // cleared. The error is posted so the progress dialog is
                                    // removed after this prepare call returns.
                                    handler.post(new TrackInfoErrorRunnable(this, item));
                                }
                            }
                        } else {
                            RemoteInfoTask infoTask = new RemoteInfoTask(listener);
                            trackTask = infoTask;
                            infoTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new NoTrackRunnable(this));
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /** The track-info callbacks' steps: the lookup is over, the dialog opens at the top, a dialog left from an earlier track is dropped. */
    void clearTrackInfo() { trackTask = null; pendingTrackItem = null; }
    void refreshTrackInfoViews() { trackInfoScrollY = 0; }
    void prepareTrackInfoDialog() { removeDialog(ProgressId.TRACK_INFO); }

    void showTrackInfo(final AudioItem item, final ShoutcastStats info) {
        // The task fields are cleared at once. The dialog changes are posted to the main thread,
        // because this can be called from a task callback.
        trackTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(ProgressId.GETTING_TRACK_INFO);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(ProgressId.TRACK_INFO);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    private void setTrackInfo(AudioItem audioItem, ShoutcastStats audioInfo) {
        String shoutcastText;
        // The stats are used unless they are null or the very object returned by
        // ShoutcastStats.empty(), a reference comparison.
        if (audioInfo != null && audioInfo != ShoutcastStats.empty()) {
            // separate song title and track name, if possible
            String separator = System.getProperty("line.separator");
            // A non-empty song title goes below the item title after a blank line. For example,
            // "Station" and "Tune" give "Station", an empty line, then "Tune".
            trackInfoTitle = (audioInfo.getSongTitle().length() > 0)
                    ? audioItem.title + separator + separator + audioInfo.getSongTitle()
                    : audioItem.title;

            // The stats text has five lines: online or offline status, current and unique
            // listeners, peak, maximum and bitrate.
            shoutcastText =
                    getString((audioInfo.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
                            getString(R.string.metadata_current_listeners, audioInfo.currentListeners, audioInfo.uniqueListeners) + separator +
                            getString(R.string.metadata_peak_listeners, audioInfo.peakListeners) + separator +
                            getString(R.string.metadata_max_listeners, audioInfo.maxListeners) + separator +
                            getString(R.string.metadata_bitrate, audioInfo.bitrate);
        } else {
            trackInfoTitle = audioItem.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are cleared because stream stats don't supply them.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    final static class TrackInfoListener implements TrackInfoCallback {

        TrackInfoListener(Radio111164 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo result) {
            // Clears the task state and the progress dialog first. A non-null result fills the
            // dialog fields from TrackInfo and shows the dialog from the top; null shows an error
            // toast.
            activity.trackTask = null;
            activity.pendingTrackItem = null;
            activity.removeDialog(ProgressId.GETTING_TRACK_INFO);
            TrackInfo audioInfo = result;
            if (audioInfo != null) {
                activity.trackInfoTitle = item.title;
                activity.trackInfoArtist = audioInfo.artist;
                activity.trackInfoAlbum = audioInfo.album;
                activity.trackInfoYear = audioInfo.year;
                activity.trackInfoShoutcast = "";
                activity.trackInfoDescription = item.description;
                activity.trackInfoScrollY = 0;
                activity.showingTrackInfo = true;
                activity.showDialog(ProgressId.TRACK_INFO);
            } else {
                Toast.makeText(activity, R.string.error_unable_to_get_track_info, Toast.LENGTH_LONG).show();
            }
        }

        /**
         * A cancelled lookup only clears its state and the progress dialog.
         */
        public final void onCancelled(TrackInfo result) {
            activity.removeDialog(ProgressId.GETTING_TRACK_INFO);
            activity.trackTask = null;
            activity.pendingTrackItem = null;
        }

        private final Radio111164 activity;
        private final AudioItem item;
    }

    final static class TrackInfoErrorRunnable implements Runnable {
        TrackInfoErrorRunnable(Radio111164 activity, AudioItem pendingItem) {
            this.activity = activity;
        }

        @Override
        public void run() {
            // Replaces the progress dialog with an error toast.
            activity.removeDialog(ProgressId.GETTING_TRACK_INFO);
            Toast.makeText(activity, R.string.error_unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

        private final Radio111164 activity;
    }

    final static class MetadataListener implements StreamInfoTask.Listener {

        MetadataListener(Radio111164 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onResult(ShoutcastStats result) {
            // Forwards the stream stats to showTrackInfo, which opens the dialog.
            activity.showTrackInfo(item, result);
        }

        @Override
        public final void onError(String url, int errorCode) {}

        public final void onCancelled(ShoutcastStats result) {
            // A cancelled stream lookup clears its state and the progress dialog.
            activity.removeDialog(ProgressId.GETTING_TRACK_INFO);
            activity.trackTask = null;
            activity.pendingTrackItem = null;
        }

        private final Radio111164 activity;
        private final AudioItem item;
    }

    final static class NoTrackRunnable implements Runnable {
        NoTrackRunnable(Radio111164 activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            // Replaces the progress dialog with a no-track toast.
            activity.removeDialog(ProgressId.GETTING_TRACK_INFO);
            Toast.makeText(activity, R.string.error_no_track, Toast.LENGTH_LONG).show();
        }

        private final Radio111164 activity;
    }

    private boolean isNewBadHtml(String html) {
        // True only for a non-null URI that differs from lastBadHtml; null gives false.
        boolean newHtml = (html != null && !html.equals(lastBadHtml));
        return newHtml;
    }
}
