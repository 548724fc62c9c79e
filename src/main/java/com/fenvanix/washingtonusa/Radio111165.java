/*
 * Shows a radio playlist of tracks and live streams in a RecyclerView, with play, pause and stop
 * controls, and drives playback by sending Intents to a bound AudioService. The playlist is either
 * built on the spot from resource arrays or, when it can be expanded, loaded, expanded and saved
 * as Radio111165_playlist.json by Radio111165_PlaylistManager, which reports back through local
 * broadcasts to PlaylistManagerReceiver. onStart binds the audio service and registers three
 * receivers, and onStop saves, cancels, unbinds and unregisters them, so the service, receiver and
 * view references are live only between those two calls. Per-track context menus lead to a track
 * info dialog, sharing, downloads through AudioCacheService, and setting a track as ringtone,
 * notification or alarm sound after the needed permissions are granted.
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

/**
 * Activity for one radio playlist. onClick handles the control-bar buttons, onItemClick and
 * onCreateItemContextMenu come from PlaylistAdapter rows, and onContextItemSelected carries out
 * the chosen row action. The track index travels as the menu item id and the action as the group
 * id.
 */
public class Radio111165 extends AndromoActivity implements View.OnClickListener,  
    PlaylistAdapter.ItemClickListener,   PlaylistAdapter.ContextMenuListener {    
    
    /**
     * Holds the PlaylistAdapter installed by updateAdapter. Several methods cast its adapter back
     * to PlaylistAdapter, and playTrack reads the row item from it.
     */
    protected RecyclerView recyclerView;
    /**
     * Used to save the first fully visible row under "listIndex" in savePlaybackState, and to
     * scroll back to that row in updateAdapter.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Every receiver in this class is registered and unregistered through this manager, so they
     * only get broadcasts sent within the app process.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Created once by showToast and then reused, so a new message replaces the text of the one on
     * screen instead of queuing another toast.
     */
    private Toast toast = null;
    /**
     * Looked up lazily by setCurrentTimeText. It also hosts the one-second progress tick and the
     * pause blink.
     */
    private TextView currentTimeView;
    /**
     * Looked up lazily by setTrackTitle. playTrack and onStop set it to null so the next
     * updatePlaybackUi writes a fresh now-playing title.
     */
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    
    /**
     * When false, onCreateOptionsMenu removes the refresh item. It is set for expandable playlists
     * and survives recreation as "NeedRefreshAction".
     */
    private boolean refreshNeeded;
    /**
     * Null until the menu is built with a refresh item, or whenever refresh is not needed.
     * showRefreshAction then defers its work through startProgressWhenActionReady.
     */
    private MenuItem refreshItem;
    
    /**
     * Replaced in applyThemeColors by either the supplied color or the toolbar theme's text color.
     * That color tints the control icons and texts.
     */
    private int textColor = (int) 0xdfffffff;
    /**
     * Derived from textColor in applyThemeColors, using the theme's secondary color when a toolbar
     * theme resolves.
     */
    private int accentColor = (int) 0xdfffffff;
    
    /**
     * Gates the per-row share entry (context menu group 4) and its handling.
     */
    private boolean shareEnabled = true;
    /**
     * When true, the toolbar share item is pinned as an always-visible action. When false, it is
     * removed from the menu.
     */
    private boolean shareActionEnabled = true;
    
    /**
     * The list shown on screen. onServiceConnected and syncPlaylist can swap in, or hand over, the
     * same object the service uses, so row state and service state stay together.
     */
    private Playlist playlist;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * True when the track arrays hold entries that need expanding, as decided by
     * Playlist.isExpandable. It selects the load, expand and save path in onCreate, onRestart and
     * onStop.
     */
    private boolean playlistExpandable;

    /**
     * True only on a fresh launch that did not come from a notification and had no pending
     * track-info lookup. The first auto-play check that has both a playlist and a service clears
     * it.
     */
    private boolean autoPlayPending;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read on first creation only.
     * -1 means none. Once both service and playlist exist, it wins over the plain auto-play of
     * track 0.
     */
    private int autoPlayTrack = -1;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;
    
    /**
     * Display rotation captured in onCreate. It stays -1 if no display is returned.
     */
    private int initialRotation = -1;
    
    /**
     * Stays -1 until onCreate fills it. It is passed to AppInfo.getAppName to build the fallback
     * share text.
     */
    int appId = -1;
    
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlaybackMode playerMode = PlaybackMode.STREAM;
    
    /**
     * Asks the playlist manager service to load the saved JSON playlist, with maxAge passed
     * through as MAX_AGE_MILLISECS. onCreate passes 0 when track info was showing or pending, and
     * otherwise 86400000 ms (24 hours), as onRestart does. The answer comes later as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.fenvanix.washingtonusa.Radio111165.PlaylistManager.action.LOAD", 
            null, Radio111165.this,
            Radio111165_PlaylistManager.class);
        intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME", "Radio111165_playlist.json");
        intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }
    
    /**
     * The intent carries only the file name, so the playlist itself goes through the manager's
     * static setCurrentPlaylist slot, which must be filled before the service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.fenvanix.washingtonusa.Radio111165.PlaylistManager.action.SAVE", 
            null, Radio111165.this,
            Radio111165_PlaylistManager.class);
        intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME", "Radio111165_playlist.json");
        Radio111165_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    
    /**
     * Starts an expansion of the resource-defined tracks in the manager service. A seed playlist
     * with folder, stored shuffle mode, repeat OFF and this class's name as id goes through the
     * static slot. The intent carries the resource ids of four parallel arrays: files, titles,
     * descriptions and types. With SAVE_AFTER_EXPANDING set, the result is also written to the
     * JSON file. The refresh action stays expanded until PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * broadcast calls hideRefreshAction.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
            "com.fenvanix.washingtonusa.Radio111165.PlaylistManager.action.EXPAND", null,
            getApplicationContext(),
            Radio111165_PlaylistManager.class);        
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio111165/radio_playlist_482854_504518_111165";        

        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = currentPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        // The same id as the in-memory playlist that onCreate builds, so both ways of producing
        // the list give playlists keyed by this activity's class name.
        expander.id = getClass().getName();
        Playlist p = expander.build();
        Radio111165_PlaylistManager.setCurrentPlaylist(p);        
        intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILES_RES_ID",
            R.array.Radio111165_track_files);
        intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Radio111165_track_titles);
        intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio111165_track_descriptions);
        intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Radio111165_track_types);
        intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME", 
            "Radio111165_playlist.json");
        intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }
    
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    volatile String lastBadHtml;
    int trackInfoScrollY;
    
    /**
     * Builds the "listening to" share text. A title with extras gives, for example, "Song (Artist,
     * Album, 1999)"; with only a year it gives "Song (1999)". A shareable URI is appended after a
     * space. With no title the URI alone is used and no parentheses are added. A null item, or one
     * with neither title nor URI, gives an empty string.
     */
    private String describeItem(AudioItem item) {
        String msg = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                msg = item.title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean useArtist = artist != null && artist.length() > 0;
                boolean useAlbum = album != null && album.length() > 0;
                boolean useYear = year != null && year.length() > 0;
                // Parentheses are added only when at least one of artist, album and year is
                // non-empty. The separators are placed so no list starts or ends with a comma.
                if (useArtist || useAlbum || useYear) {
                    msg += " (";
                    if (useArtist) {
                        msg += artist;
                        if (useAlbum) {
                            msg += ", " + album;
                        }
                        if (useYear) {
                            msg += ", " + year;
                        }
                    } else {
                        if (useAlbum) {
                            msg += album;
                            if (useYear) {
                                msg += ", " + year;
                            }
                        } else if (useYear) {
                            msg += year;
                        }
                    }
                    msg += ")";
                }
                // The URI is appended only when the item says it is shareable. A title with no
                // extras, such as "Song", becomes "Song " followed by the uri.
                if (item.hasShareableUri()) {
                    if (msg.length() > 0) {
                        msg += " ";
                    }
                    msg += item.uri;
                }
            } else {
                if (item.uri != null && item.uri.length() > 0) {
                    msg = item.uri;
                }
            }
        }
        // The listening_to wrapper is applied only when text was built. Callers test for an empty
        // result and then fall back to the app name.
        return (msg.length() > 0) ? getString(R.string.listening_to, msg) : msg;
    }
    
    /**
     * Records a request to show refresh progress made before the options menu existed.
     * onCreateOptionsMenu replays it, and it is saved as "StartProgressWhenActionReady" so a
     * request made just before recreation is not lost.
     */
    boolean startProgressWhenActionReady;
    
    /**
     * Expands the refresh item's action view if the menu is already built. Otherwise it only
     * records the request, and onCreateOptionsMenu acts on it once refreshItem is found.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenActionReady = false;
        } else {
            startProgressWhenActionReady = true;
        }
    }
    
    /**
     * Always clears the deferred flag, so a menu created later does not expand the action for a
     * refresh that has already ended.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenActionReady = false;
    }
    
    /**
     * Builds the toolbar menu. The share item is pinned with its icon or removed, depending on
     * shareActionEnabled. The refresh item is kept only when refreshNeeded.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareActionEnabled) {
            final MenuItem item = menu.findItem(R.id.share);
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
        // Keeping refreshItem here lets showRefreshAction and hideRefreshAction reach the item
        // later. A request deferred before the menu existed is carried out now.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady) {
                startProgressWhenActionReady = false;
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Passes the inflater and menu to AndromoActivity's three-argument overload, which decides
        // the final return value.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
       return super.onPrepareOptionsMenu(menu);
   }
    
    /**
     * Every case that sets handled returns true. Unhandled ids, including repeat items picked
     * while no playlist exists, fall through to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
        // The scroll position and player state are saved first, so the list can be restored after
        // the expansion replaces the playlist.
        case R.id.refresh:
            savePlaybackState();
            expandPlaylist();
            buildEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        // This item always answers with the no_current_track toast, whatever is playing.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                .show();
            handled = true;
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        // Shuffle items are handled even without a playlist, because setPlaylistMode also stores
        // the mode in preferences for later playlists.
        case R.id.shuffle_mode_off:
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = true;
            break;
        case R.id.shuffle_mode_on:
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = true;
            break;
            
        // Asks the bound service to stop through its own stop action. Without a service the item
        // is still reported as handled.
        case R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, 
                    Radio111165.this,
                    audioService.getClass());
                startService(intent);
            }
            handled = true;
            break;
        // Share text priority: first the service's now-playing text, unless it is empty or equals
        // the no_track string, followed by the current item's uri if shareable. Without a current
        // service track, the playlist's current item goes through describeItem. If both are empty,
        // the app name is used. For example, now-playing "Morning Show" on a shareable item gives
        // the listening_to text for "Morning Show", then a space and the uri.
        case R.id.share:
            String msg = "";
            if (audioService != null && audioService.hasCurrentTrack()) {
                String newTitle = audioService.getNowPlayingText();
                if (newTitle != null && newTitle.length() > 0 && !newTitle.equals(getString(R.string.no_track))) {
                    msg += getString(R.string.listening_to, newTitle);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.hasShareableUri()) {
                    if (msg.length() > 0) {
                        msg += " ";
                    }
                    msg += audioItem.uri;
                }
            } else {
                 // -1 is the playlist's "no current track" index, and it leaves msg empty.
                 if (playlist != null && playlist.getCurrentIndex() != -1) {
                     AudioItem item1 = playlist.getCurrentItem();
                     String desc = describeItem(item1);
                     msg += desc;
                 }
            }
            if (msg.length() == 0) {
                msg = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
            }
            
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
            Radio111165.this.startActivity(sendIntent);
            handled = true;
            break;
        }
        // Handled ids return true at once. Others get the base class's answer, and false if the
        // base class also declines.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        } else {
        	return true;
        }
        return false;
    }
    
    /**
     * The menu item id is the track index (onCreateItemContextMenu passes position as the id), and
     * the group id selects the action. Every group listed here returns true, even when a feature
     * flag stopped it from doing anything.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        // -1 is the id of items not built by this class's row menus, and those go to the base
        // class.
        if (id == -1) {
            return super.onContextItemSelected(item);
        }

        int group = item.getGroupId();
        
        switch (group) {
        // Groups 1, 2 and 3 equal PERMISSION_REQUEST_TYPE_RINGTONE, _NOTIFICATION and _ALARM, and
        // are passed on as the request code. If the app may already write system settings, the
        // storage permission is checked next. Otherwise the user is first sent to the
        // write-settings screen, which comes back through onActivityResult.
        case 1:
        	if (ringtoneEnabled) {
	            if (canWriteSettings()) {
	                requestStorageThenSetRingtone(1, id);
	            } else {
	                requestWriteSettingsThenSetRingtone(1, id);
	            }
	            return true;
        	}
        	break;
        case 2:
        	if (notificationEnabled) {
	            if (canWriteSettings()) {
	                requestStorageThenSetRingtone(2, id);
	            } else {
	                requestWriteSettingsThenSetRingtone(2, id);
	            }
	            return true;
        	}
        	break;
        case 3:
        	if (alarmEnabled) {
	            if (canWriteSettings()) {
	                requestStorageThenSetRingtone(3, id);
	            } else {
	                requestWriteSettingsThenSetRingtone(3, id);
	            }
	            return true;
        	}
        	break;
        // Shares one row. describeItem builds the text, and an empty result falls back to the app
        // name. A missing playlist or row gives an error toast instead of a share sheet.
        case 4:
        	if (shareEnabled) {
	            Intent intent = null;
	            String msg = "";
	            if (playlist != null) {
	                AudioItem item1 = playlist.getItem(id);
	                if (item1 != null) {
	                    msg = describeItem(item1);
	                    if (msg.length() == 0) {
	                        msg = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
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
        	break;
        // Track info: the row is stored in pendingItem and progress dialog 3 is opened. Its
        // onPrepareDialog starts the lookup for that pending item.
        case 6:
            if (playlist != null) {
                AudioItem item1 = this.playlist.getItem(id);
                if (item1 != null) {
                    item1.type.isLiveStream();
                    pendingItem = item1;
                    showDialog(3);
                }
            }
            break;
        // Download-then-play, only for downloadable items that are not live streams. A PLAY intent
        // for AudioService, carrying the track index, playlist id, manager prefix, title and a
        // PendingIntent that reloads the JSON playlist, is wrapped in a PendingIntent and given to
        // the cache service. When the cache service is not bound, a DOWNLOAD service intent with
        // AUTOPLAY true is used instead.
        case 11:
            if (playlist != null) {
                AudioItem item1 = playlist.getItem(id);
                if (item1 != null) {
                    if (item1.isDownloadable()) {
                        if (!item1.type.isLiveStream()) {
                        	// Two separate RequestCodes.next() calls supply the request codes of
                        	// the two PendingIntents. The platform treats PendingIntents that
                        	// differ only in extras as the same one unless their request codes
                        	// differ.
                        	int alarmRequestCode = RequestCodes.next();
                            Playlist p = playlist;
                            String title = item1.title;
                            Intent intent = new Intent(
                                "com.fenvanix.washingtonusa.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.fenvanix.washingtonusa.extra.TRACK_INDEX", id);
                            intent.putExtra("com.fenvanix.washingtonusa.extra.PLAYER_TYPE", 3);
                            if (p != null) {
                                intent.putExtra("com.fenvanix.washingtonusa.extra.PLAYLIST_ID", p.id);
                            }
                            String playlistManagerPrefix = Radio111165_PlaylistManager.actionPrefix();
                            intent.putExtra("com.fenvanix.washingtonusa.extra.PLAYLIST_MANAGER_PREFIX", 
                                playlistManagerPrefix);
                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.fenvanix.washingtonusa.extra.TITLE", title);
                            }
                            Intent loadIntent = Radio111165_PlaylistManager.createLoadIntent(this,
                                "Radio111165_playlist.json");
                            intent.putExtra("com.fenvanix.washingtonusa.extra.PLAYLIST_LOAD_INTENT", 
                                PendingIntent.getService(this, RequestCodes.next(),
                                loadIntent, 0));
                            
                            PendingIntent alarmPendingIntent = PendingIntent.getService(this,
                                alarmRequestCode, intent, 0);
                            if (alarmPendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(item1.uri, false, true, alarmPendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent(
                                        "com.fenvanix.washingtonusa.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                        AudioCacheService.class);
                                    downloadIntent.putExtra("com.fenvanix.washingtonusa.extra.FROM_URI", item1.uri);
                                    downloadIntent.putExtra("com.fenvanix.washingtonusa.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.fenvanix.washingtonusa.extra.AUTOPLAY_INTENT", 
                                        alarmPendingIntent);
                                    startService(downloadIntent);
                                }
                                buildEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
            }
            break;
        // Plain download with no autoplay, under the same downloadable and not-live checks. It
        // uses the bound cache service, or a DOWNLOAD service intent with AUTOPLAY false.
        case 12:
            if (playlist != null) {
                AudioItem item1 = playlist.getItem(id);
                if (item1 != null) {
                    if (item1.isDownloadable()) {
                        if (!item1.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(item1.uri);
                            } else {
                                Intent downloadIntent = new Intent(
                                    "com.fenvanix.washingtonusa.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                    AudioCacheService.class);
                                downloadIntent.putExtra("com.fenvanix.washingtonusa.extra.FROM_URI", item1.uri);
                                downloadIntent.putExtra("com.fenvanix.washingtonusa.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                }
            }
            break;
        // Cancelling needs a bound cache service. Unlike download and delete, it has no
        // service-intent fallback.
        case 13:
            if (playlist != null && audioCacheService != null) {
                AudioItem item1 = playlist.getItem(id);
                if (item1 != null) {
                    audioCacheService.cancelDownload(item1.uri);
                }
            }
            break;
        // Stop and pause (group 16) act only when this row is the current index of the same
        // playlist the service holds. They also turn off auto-start and set playerType to 3 before
        // sending the service its own action.
        case 17:
        	if (audioService != null && playlist != null) {
        		boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && 
        			playlist.isCurrentIndex(id);
        		if (isCurrent) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);                    
                    Intent intent = new Intent(audioService.getStopAction(), 
                        null, this, 
                        audioService.getClass());
                    startService(intent);
        		}
        	}
        	break;
        case 16:
            if (audioService != null && playlist != null) { 
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && 
                    playlist.isCurrentIndex(id);
                if (isCurrent) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
            }
            break;
        // Resets the row's saved progress to 0 through setProgress2, first stopping playback when
        // the row is the current one. The list is redrawn only when something changed, which needs
        // the cache service unless the row was current.
        case 18:
        	if (audioService != null && playlist != null) {
                boolean handled = false;
        		boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && 
        			playlist.isCurrentIndex(id);
        		if (isCurrent) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    audioService.stopPlayback();
                    if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(id), 0);
                    }
                    handled = true;
        		} else {
        			if (audioCacheService != null) {
		                audioCacheService.setProgress2(playlist.getUri(id), 0);
		                handled = true;
        			}
        		}
        		if (handled) {
		            RecyclerView.Adapter adapter = recyclerView.getAdapter();
		            if (adapter != null) {
		                adapter.notifyDataSetChanged();
		            }
        		}
        	}
        	break;
        // Deletes the cached file through the bound cache service, or with a DELETE service intent
        // when it is not bound.
        case 19:
            if (playlist != null) {
                AudioItem item1 = playlist.getItem(id);
                if (item1 != null) {
                    if (audioCacheService != null) {
                        audioCacheService.deleteFile(item1.uri);
                    } else {
                        Intent downloadIntent = new Intent(
                            "com.fenvanix.washingtonusa.AudioCache.action.DELETE", null, getApplicationContext(),
                            AudioCacheService.class);
                        downloadIntent.putExtra("com.fenvanix.washingtonusa.extra.FROM_URI", item1.uri);
                        startService(downloadIntent);
                    }
                }
            }
            break;
        // Both groups play the row's track.
        case 14:
        case 15:
            playTrack(id);
            buildEventName();
            getActivityTitleForAnalytics();
            break;
        default:
            return super.onContextItemSelected(item);
        }
        return true;
    }
    
    /**
     * Managed dialogs: id 2 is the track info view and id 3 the "getting track info" progress
     * dialog. The platform creates each one once here and then calls onPrepareDialog before every
     * show, so the track info fields must be filled before showDialog(2).
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        case 2:
            AlertDialog.Builder trackInfoBuilder = new AlertDialog.Builder(this);            
            // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read its
            // scroll offset.
            trackInfoView = LayoutInflater.from(this).inflate(
                R.layout.audio_track_info, null);        
            trackInfoBuilder
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)                    
                .setPositiveButton(android.R.string.ok, 
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // Closing the dialog clears showingTrackInfo, so a later onCreate does
                            // not treat track info as open and force a reload.
                            showingTrackInfo = false;
                        }
                    })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                    
                });
            dialog = trackInfoBuilder.create();            
            break;
        case 3:
            final ProgressDialog pd = new ProgressDialog(this);
            pd.setMessage(getString(R.string.getting_track_info));
            pd.setIndeterminate(true);
            // Cancelling the spinner cancels the running lookup and clears the pending state.
            // removeDialog forces a fresh dialog next time. Nothing happens if no task was
            // started.
            pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    if (pendingTask != null) {
                        pendingTask.cancel(true);
                        pendingTask = null;
                        pendingItem = null;
                        removeDialog(3);
                    }
                }
                
            });
            dialog = pd;
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }
    
    View trackInfoView;
    
    /**
     * Case 2 fills the track info view from the trackInfo fields. Case 3 starts the background
     * lookup whose callbacks later close dialog 3 and open dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case 2:
            // The view is filled only while showingTrackInfo is set, as it is by showTrackInfo,
            // the asset or remote callbacks, or a restored state.
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    final View fTrackInfoView = trackInfoView;
                    
                    TextView text = (TextView) fTrackInfoView.findViewById(R.id.title_text);
                    if (text != null) {
                        // An empty or missing title shows the track_has_no_title text.
                        text.setText(
                            trackInfoTitle != null && trackInfoTitle.length() > 0 ?                          
                            trackInfoTitle :
                            getString(R.string.track_has_no_title)
                            );
                    }
                    final View artistHeading = 
                        fTrackInfoView.findViewById(R.id.artist_heading);
                    final View artistLine = 
                        fTrackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) fTrackInfoView.
                        findViewById(R.id.artist_text);
                    // Each optional field (artist, album, year, stream stats, description) shows
                    // its heading, line and text only when non-empty. Otherwise all three are set
                    // to GONE, so no blank row remains.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistText != null)
                            artistText.setVisibility(View.GONE);
                    }
                    
                    final View albumHeading = 
                        fTrackInfoView.findViewById(R.id.album_heading);
                    final View albumLine = 
                        fTrackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) fTrackInfoView.
                        findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumText != null)
                            albumText.setVisibility(View.GONE);
                    }
                    
                    final View yearHeading = 
                        fTrackInfoView.findViewById(R.id.year_heading);
                    final View yearLine = 
                        fTrackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) fTrackInfoView.
                        findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearText != null)
                            yearText.setVisibility(View.GONE);
                    }         
                    
                    final View shoutcastHeading = 
                        fTrackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLine = 
                        fTrackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) fTrackInfoView.
                        findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null)
                            shoutcastText.setVisibility(View.GONE);
                    }                                   
                    
                    final View descriptionHeading = 
                        fTrackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLine = 
                        fTrackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) fTrackInfoView.
                        findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The scroll is posted because scrolling before the view is laid out
                            // has no effect. trackInfoScrollY is 0 for newly fetched info and the
                            // saved offset after recreation.
                            final ScrollView scroller = (ScrollView) 
                                fTrackInfoView.findViewById(R.id.scrollview);
                            if (scroller != null) {
                                scroller.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroller.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null)
                            descriptionText.setVisibility(View.GONE);
                    }                                       
                }
            }
            break;            
        // Live streams are asked for stream stats by StreamInfoTask, unless hasNewHtml rejects the
        // url, in which case info is shown at once with empty stats. Other items read tag data
        // with AssetInfoTask for bundled assets or RemoteInfoTask for URLs. Each task is kept in
        // pendingTask so the spinner's cancel and onDestroy can stop it.
        case 3:
            final AudioItem item = pendingItem;
            if (item != null) {
                String url = item.uri;
                boolean isRemote = item.type.isLiveStream();
                if (isRemote) {
                    if (hasNewHtml(url)) {
                        pendingItem = item;
                        StreamInfoTask.Listener handler = new 
                            StreamInfoTask.Listener() {
                            @Override
                            public void onResult(ShoutcastStats stats) {
                                    showTrackInfo(item, stats);
                                }

                            @Override
                            public void onError(String url, int errorCode) {}
                        };
                        // The Radio111165$15 listener receives the result for this item.
                        StreamInfoTask task = new StreamInfoTask(new Radio111165$15(Radio111165.this, item));						
                        pendingTask = task;
                        task.execute(item.uri);		
                    } else {
                        showTrackInfo(item, ShoutcastStats.empty());
                    }
                } else {
                    pendingItem = item;
                    // The Radio111165$16 callback is the one handed to both the asset and the
                    // remote task.
                    TrackInfoCallback infoCallback = new Radio111165$16(Radio111165.this, item);
                    TrackInfoCallback taskHandler = 
                        new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(final TrackInfo trackStats) {
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(3);
                                        if (trackStats != null) {
                                            trackInfoTitle = trackStats.title;
                                            trackInfoAlbum = trackStats.album;
                                            trackInfoArtist = trackStats.artist;
                                            trackInfoYear = "";
                                            trackInfoDescription = item.description;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    }
                                });
                            }
                        }
                    };
                    boolean isAsset = item.isAsset();
                    if (isAsset) {
                        AssetInfoTask assetTask = 
                            new AssetInfoTask(infoCallback);
                        pendingTask = assetTask;
                        try {
                            String path = item.uri;
                            // Asset paths are relative to the playlist folder. For example, folder
                            // "Radio111165/radio_playlist_482854_504518_111165" and uri "song.mp3"
                            // open "Radio111165/radio_playlist_482854_504518_111165/song.mp3". An
                            // empty folder leaves the uri unchanged.
                            String subDir = playlist != null ? playlist.folder : "Radio111165/radio_playlist_482854_504518_111165";
                            if (subDir != null && !"".equals(subDir)) {
                                path = subDir + "/" + path;
                            }
                            AssetFileDescriptor assetFd = 
                                getAssets().openFd(path);
                            assetTask.execute(assetFd);
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask asyncTask = 
                            new RemoteInfoTask(infoCallback);
                        pendingTask = asyncTask;
                        asyncTask.execute(url);
                    }
                }
            } else {
                // With no pending item (for example a spinner left over with nothing to look up),
                // the spinner is just removed. The removal is posted so it runs after this prepare
                // call returns.
                if (handler != null) {
                    handler.post(new Runnable() {
                       public void run() {
                           Radio111165.this.removeDialog(3);
                       }
                    });
                }
            }
            break;
        }
    }
    
    /**
     * Stores the first fully visible row and, when a playlist exists, its player state name and
     * current index in this activity's private preferences. -1, given when no row is fully
     * visible, is saved as row 0. commit writes synchronously, so the values are on disk before
     * onPause returns.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex  = 0;
            }
            SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor ed = pref.edit();
                if (ed != null) {
                    ed.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        AudioService.PlaybackState state = playlist.playerState;
                        ed.putString("playerState", state.name());
                        int currentTrack = playlist.getCurrentIndex();
                        ed.putInt("currentTrack", currentTrack);
                    }
                    ed.commit();
                }
            }
        }
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio111165_activity_title);
    }
    
    /**
     * The order matters: controls are inflated and buttons wired first, then the list is set up,
     * saved dialog and title state are restored, auto-play is decided from the intent, and only
     * then is the playlist loaded, expanded or built. updateAdapter and the load broadcasts rely
     * on the recycler, layout manager and auto-play flags already being set.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = 
            LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio111165_activity_title);
        ViewStub controlsStub = (ViewStub) 
            findViewById(R.id.music_controls);
        if (controlsStub != null) {
            // NO_ID (-1) as the inflated id lets the inflated controls keep the id from their own
            // layout. If nothing is inflated, the stub is hidden.
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(-1);
            View controlsView = controlsStub.inflate();
            if (controlsView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        // Buttons may be absent from the controls layout, so listeners are attached only to those
        // found.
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
                
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        if (appId == -1) {
            appId = AppInfo.getAccentColor(this);
        }
        
        // True only on first creation. It limits the intent's auto-play extras to the first
        // launch, so a rotation does not start playback again.
        boolean initialActivity = savedInstanceState == null;

        boolean loadedState = false;
        
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending lookup counts as loaded state. It cancels auto-play and makes the
            // playlist load with max age 0.
            if (pendingItem != null) {
                loadedState = true;
            }
            
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Restores the last title text, such as an error message or no_track, into the title
            // view.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenActionReady = 
                savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = 
                savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = 
                savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = initialActivity ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Example: a first launch from a notification gives false, and so does a recreated
        // activity. Only a first, non-notification launch with no pending lookup gives true.
        autoPlayPending = !loadedState && !fromNotification && initialActivity;

        // While the manager is already loading or expanding, no second request is sent. The
        // expandable flags are computed only on a fresh start, since recreation restored them, and
        // the refresh spinner is shown if an expansion is running.
        if (Radio111165_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, 
                    R.array.Radio111165_track_types,
                    R.array.Radio111165_track_files);
            }
            if (Radio111165_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }            
        } else {
            playlistExpandable = Playlist.isExpandable(this, 
                R.array.Radio111165_track_types,
                R.array.Radio111165_track_files);
            // Expandable lists go through the manager and arrive later by broadcast. Plain lists
            // are built here from the four resource arrays and shown at once.
            if (playlistExpandable) {
                refreshNeeded = true;
                boolean reload = showingTrackInfo || loadedState;
                // 0 when track info was showing or pending, otherwise 86400000 ms (24 hours),
                // passed to the manager as the maximum age.
                loadPlaylist(reload ? 0L : 86400000L);
            } else {
            
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio111165/radio_playlist_482854_504518_111165";
                expander = expander.addTracks(this, R.array.Radio111165_track_files, R.array.Radio111165_track_titles,
                R.array.Radio111165_track_descriptions, R.array.Radio111165_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = currentPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();
                playlist = expander.build();
                updateAdapter();
            }
        }
        
        // The hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adHolderLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adHolderLayout);     
        WindowManager topWindow = (WindowManager) 
                getSystemService(Context.WINDOW_SERVICE);
        Display display = topWindow.getDefaultDisplay();
        if (display != null) {
            initialRotation = display.getRotation();
        }
        // -1 is the same int as 0xffffffff, so this call takes the theme-lookup branch of
        // applyThemeColors.
        applyThemeColors(-1);
    }
    
    /**
     * True for a non-null uri that differs from lastBadHtml, which survives recreation as
     * "LastBad7Html". For example, with lastBadHtml equal to a stream's uri, that stream's info is
     * shown without a network lookup.
     */
    boolean hasNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }
    
    /** The track-info callbacks' steps: the lookup is over, the dialog opens at the top, a dialog left from an earlier track is dropped. */
    void stopSpinning() { pendingTask = null; pendingItem = null; }
    void showOrHideNotification() { trackInfoScrollY = 0; }
    void hideOptionsIfShowing() { removeDialog(2); }

    /**
     * Clears the pending lookup, then does all dialog work in a Runnable on handler. handler is
     * created with the activity on the main thread, so the UI is touched there whichever thread
     * calls this. The spinner is closed, the fields are filled and dialog 2 is opened.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastStats stats) {

        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);
                    String shoutcastInfo = "";
                    // With stats, the title becomes the item title, a blank line, then the current
                    // song title when that is non-empty. The stats text is the online or offline
                    // status followed by current and unique listeners, peak, max and bitrate, one
                    // per line. Example: item "Jazz FM" and song "Blue Train" give "Jazz FM", two
                    // line separators, then "Blue Train".
                    if (stats != null && stats != ShoutcastStats.empty()) {
                        String breakStr = System.getProperty("line.separator");
                        String breakStr2 = breakStr + breakStr;
                        trackInfoTitle = stats.getSongTitle().length() > 0 ? item.title + breakStr2 + stats.getSongTitle() : item.title;
                        String statusStr = getString((stats.status != 0)
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline);
                        shoutcastInfo = statusStr + breakStr + getString(R.string.metadata_current_listeners, stats.currentListeners,
                                                                         stats.uniqueListeners) + breakStr +
                                        getString(R.string.metadata_peak_listeners, stats.peakListeners) + breakStr +
                                        getString(R.string.metadata_max_listeners, stats.maxListeners) + breakStr +
                                        getString(R.string.metadata_bitrate, stats.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    // Stream info has no artist, album or year, so these are cleared and
                    // onPrepareDialog hides those rows. The scroll is reset so new info opens at
                    // the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(item.uri);
                }
            });
        }
        
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    /**
     * Coming back from the stopped state, an expandable playlist is refreshed by the manager's
     * last status: EXPANDED leads to another expansion, and SAVED to a load with a one-day maximum
     * age. Other statuses, and plain playlists, trigger nothing here.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Radio111165_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }
    
    /**
     * Reloads the content ad into the same holder layout that onCreate used.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
    
    /**
     * Saving on every pause lets updateAdapter scroll back to the same row after the activity
     * returns or is recreated.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }
    
    /**
     * Stores the dialog and title state that onCreate reads back under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A lookup still in progress is saved so the recreated activity can tell it apart, since
        // onCreate then skips auto-play and forces a reload.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }   
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View view = trackInfoView.findViewById(R.id.scrollview);
                if (view != null) {
                    // The scroll offset is captured only while the info dialog is showing.
                    // Otherwise the field's last value is not written.
                    trackInfoScrollY = view.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", 
            startProgressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    
    @Override
    protected void onUserLeaveHint() {
    }
    
    /**
     * Marks that a configuration change is keeping the instance. onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    /**
     * Set when the playback connection comes up, and cleared in onDestroy. Nearly every playback
     * action checks it for null first.
     */
    AudioService audioService;
    /**
     * serviceBound becomes true once connected, and bindRequested as soon as bindService is
     * called. Together they stop onStart and playTrack from binding twice, and they tell onStop to
     * unbind.
     */
    boolean serviceBound = false;
    boolean bindRequested = false;
    /**
     * On connect, the UI is refreshed and the paused blink starts when this list is the one
     * paused. The service and the activity then agree on one playlist object, and the pending
     * auto-play is carried out.
     */
    ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
            IBinder binder) {
            ServiceBinder _binder = 
                (ServiceBinder) binder;
            audioService = (AudioService) 
                _binder.serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == 
                    AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }
            // If the service already holds a non-empty copy of this same playlist, that instance
            // is adopted and given to the adapter, so rows show the service's current track. If
            // the service has no list or an empty one, ours is handed over. A different non-empty
            // list in the service is left alone.
            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                if (p != null && p.size() != 0) {
                    if (playlist.isSamePlaylist(p)) {
                        playlist = p;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = 
                            (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(p);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                // An explicit track from the intent is always played. Plain auto-play starts track
                // 0 only when the service is stopped, or paused on another playlist. Example: the
                // service is paused on this list, so auto-play just clears its flag.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        // Only the bound flag is reset. audioService keeps its reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };
    
    protected AudioCacheService audioCacheService;
    boolean cacheServiceBound;
    /**
     * On connect, the cache service first switches to the "audio_cache.dat" file and then loads
     * "Radio111165_cache.dat" through loadIfNotMissing. Those two calls run in that order.
     */
    ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
            IBinder binder) {
            ServiceBinder _binder = 
                (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) 
                _binder.serviceReference.get();
            cacheServiceBound = true;
           
            String fileName = "audio_cache.dat";
            audioCacheService.changeFile(fileName);
            String cacheFileName = "Radio111165_cache.dat";
            audioCacheService.loadIfNotMissing(cacheFileName);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // The loadingDialogRef reference is dropped together with the connection.
            loadingDialogRef = null;
        }
    };
    
    /**
     * Background pass that brings the cache records of each playlist row in line with the files on
     * disk and with what the service is playing. It returns true when a record changed, and
     * onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
    	Radio111165 activity; 
    	
        @Override
        protected Boolean doInBackground(Void... params) {
            Playlist p = activity.playlist;
            boolean screenWillRefresh = false;
            if (p != null && activity.audioCacheService != null) {
                boolean storageAvailable = NetworkUtils.isCacheAvailable();
                final boolean allowDownloads = NetworkUtils.isDownloadAllowed();
                AudioItem current;
                if (activity.audioService != null) {
                    final boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() fills in for the
                    // current item. isCurrent is only acted on together with playingThisPlaylist.
                    current = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty(); 
                    int trackCount = activity.playlist.size();
                    // The loop checks isCancelled on each row, so the cancel(true) in onStop ends
                    // the pass early.
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) { 
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(current);
                            // Only rows the cache service tracks are checked. A record marked
                            // downloaded whose file is gone is reset. A DOWNLOADED state without
                            // the flag is confirmed if the file exists, or cleared to NONE if it
                            // does not.
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = 
                                    activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    // A file counts as present only when storage is available, the
                                    // record names a non-empty file, and that file exists under
                                    // the cache path.
                                    boolean hasFile = storageAvailable && 
                                            activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();

                                    if (!hasFile) {
                                        activity.audioCacheService.setDownloaded(uri,  false);
                                        screenWillRefresh = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean hasFile = storageAvailable && 
                                            activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();
                                        if (hasFile) {
                                            activity.audioCacheService.setDownloaded(uri, true);
                                        } else {
                                            activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        screenWillRefresh = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued rows start downloading when downloads are allowed and the
                                // item is downloadable and not live. PLAYING or STREAMING marks on
                                // any row other than the service's current one are set to STOPPED.
                                if (allowDownloads && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable()) {
                                         if (!item.type.isLiveStream()) {
                                             activity.audioCacheService.downloadFile(item.uri);
                                         }
                                     }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!playingThisPlaylist || !isCurrent) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        screenWillRefresh = true;
                                    }
                                }
                            }
                            // The current row gets STREAMING, PLAYING or PAUSED from the live
                            // service state. A stopped current row keeps its record state.
                            if (playingThisPlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    screenWillRefresh = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    screenWillRefresh = true;
                                }
                            }
                        }
                    }                                        		
                } else {
                    // Without a playback service only the file checks run, and no play-state marks
                    // are touched.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = 
                                    activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean hasFile = storageAvailable && 
                                        activity.audioCacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();
                                    if (!hasFile) {
                                        activity.audioCacheService.setDownloaded(uri,  false);
                                        screenWillRefresh = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean hasFile = storageAvailable && 
                                            activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();
                                        if (hasFile) {
                                            activity.audioCacheService.setDownloaded(uri, true);
                                        } else {
                                            activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        screenWillRefresh = true;
                                    }
                                }
                           }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }
            return screenWillRefresh;
        }
        
        @Override
        protected void onPostExecute(Boolean screenWillRefresh) {
            // A cancelled task never touches the list, because onStop has already dropped it.
            if (!isCancelled() && screenWillRefresh) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
        
        @Override
        protected void onCancelled() {
        }
        
    }
    
    /**
     * Cancelled and cleared in onStop.
     */
    CacheSyncTask cacheSyncTask;
    
    /**
     * Dropped when the cache connection goes down.
     */
    CacheBinding loadingDialogRef;

    /**
     * Updates the seek bar, when present, and the time text from the service position. It reposts
     * itself every 1000 ms only while the service is playing, so the tick stops on pause or stop
     * until updatePlaybackUi posts it again. A position of -1 shows "0:00".
     */
    Runnable progressRunnable = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 
                            1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                         currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };
    
    /**
     * Each tick flips the time text between visible and invisible. It runs while playback is
     * paused, and the Preparing, Stopped and Playing states stop it and leave the text visible.
     */
    BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : 
                    View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    
    private SeekBar seekBar;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    
    /**
     * As initialised, the ringtone, notification and alarm entries are left out of the row menus,
     * and groups 1 to 3 do nothing in onContextItemSelected.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean blinkVisible;
    
    /**
     * Created on the main thread with the activity. Lookup callbacks post UI work through it.
     */
    final Handler handler = new Handler();
    
    /**
     * Play hands this playlist to the service and starts its current index, or 0 with no playlist.
     * Pause and stop forward the service's own actions. Previous and next go through the service
     * when it is playing this list, and otherwise only move the local cursor and redraw the rows.
     * Shuffle toggles between SEQUENTIAL and SHUFFLE, and repeat cycles OFF, ONE_TRACK,
     * ALL_TRACKS, then back to OFF, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            Intent intent;
            switch (view.getId()) {
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    intent = new Intent(audioService.getPlayAction(), 
                    		null, Radio111165.this, 
                    		audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.fenvanix.washingtonusa.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.fenvanix.washingtonusa.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    buildEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(),
                        null, Radio111165.this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), 
                        null, Radio111165.this,
                        audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.prev:
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(),
                        null, Radio111165.this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Radio111165.this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), 
                        null, Radio111165.this,
                        audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Radio111165.this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }        
                break;
            case R.id.indicator_shuffle:
                Playlist.ShuffleMode shuffleMode = currentPlaylistMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, 
                        getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, 
                        getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                Playlist.RepeatMode currentMode = playlist != null && playlist.repeatMode != null ?
                    playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (currentMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, 
                        getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, 
                        getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, 
                        getString(R.string.repeat_is_off));
                    break;
                }
                break;
            }
        }
    }
    
    /**
     * Binds to AudioService once per start, unless a bind is already bound or pending, and
     * registers each receiver only when its field is null. onStop unregisters them and sets the
     * fields to null, so each start registers them again.
     */
    @Override
    protected void onStart() {
        super.onStart();        
        playerMode = PodcastPreferences.getPlaybackMode(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent(
                "com.fenvanix.washingtonusa.audio.action.START", null, Radio111165.this,
                AudioService.class);
            intent.putExtra("com.fenvanix.washingtonusa.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection,
                Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.fenvanix.washingtonusa.broadcast.STATE_CHANGED");
            filter.addAction("com.fenvanix.washingtonusa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fenvanix.washingtonusa.broadcast.POSITION_CHANGED");
            filter.addAction("com.fenvanix.washingtonusa.broadcast.TRACK_CHANGED");
            filter.addAction("com.fenvanix.washingtonusa.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
               localBroadcastManager.registerReceiver(audioServiceReceiver, 
                   filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.fenvanix.washingtonusa.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fenvanix.washingtonusa.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
               localBroadcastManager.registerReceiver(setRingtoneReceiver, 
                   filter);
            }            
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.fenvanix.washingtonusa.Radio111165.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fenvanix.washingtonusa.Radio111165.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenvanix.washingtonusa.Radio111165.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenvanix.washingtonusa.Radio111165.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenvanix.washingtonusa.Radio111165.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Refreshes the controls right away in case the service connection is already up.
        // Otherwise onServiceConnected does it.
        updatePlaybackUi();
    }
    
    /**
     * False when either the service or the playlist is missing. Otherwise it is the playlist's
     * isSamePlaylist check against the service's list.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null ?                
            playlist.isSamePlaylist(audioService.getPlaylist()) :
            false;
    }
   
    /**
     * Reacts to the manager's results. Loaded and expanded playlists replace the shown list, take
     * the stored shuffle and repeat modes, and are synced with the service. A list that cannot be
     * loaded triggers an expansion. An expansion error closes the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fenvanix.washingtonusa.Radio111165.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced. It is true when the service has no list
                // yet or holds the same playlist as the old one, and only then does the new list
                // go to the service.
                boolean isPlayingThisPlaylist = audioService != null && 
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Stored under REPEAT_MODE by setRepeatMode. valueOf throws
                // IllegalArgumentException if the stored text is not a RepeatMode name.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = currentPlaylistMode();
                Playlist p = Radio111165_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    // The stored repeat mode and shuffle mode are reapplied on every load. Then
                    // the order is sync with the service, rebuild the list, and save the result
                    // back.
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    updateAdapter();
                    savePlaylist();
                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == 
                            AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.fenvanix.washingtonusa.Radio111165.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Not loadable; need to expand it
                expandPlaylist();
            } else if ("com.fenvanix.washingtonusa.Radio111165.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a load, except for the save: an expansion was already started with
                // SAVE_AFTER_EXPANDING. The refresh spinner is closed here, even if no playlist
                // came back.
                boolean isPlayingThisPlaylist = audioService != null && 
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = currentPlaylistMode();
                Playlist p = Radio111165_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    updateAdapter();
                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
            } else if ("com.fenvanix.washingtonusa.Radio111165.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.fenvanix.washingtonusa.Radio111165.PlaylistManager.broadcast.ERROR".equals(action)) {
                // A status that is not a PlaylistStatus name makes valueOf throw. Only
                // ERROR_EXPANDING changes the screen.
                final String statusStr = intent.getStringExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.STATUS"); 
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                    case ERROR_LOADING:
                    case ERROR_SAVING:
                        break;
                    case ERROR_EXPANDING:
                        hideRefreshAction();
                        break;
                    }
                }
            }
        }        
    }
    
    /**
     * Gives p to the service while keeping the service's place. If the service holds a different
     * object for the same playlist, its current item is located in p: by the service's own index
     * when that index still points at the current item, else by identity through indexOf, and then
     * by uri. Example: the service list has index 3 holding its current item, so p's index becomes
     * 3 if 3 is valid in p. If the service holds a different playlist, nothing is handed over.
     */
    void syncPlaylist(Playlist p) {
        if (audioService != null && p != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.ensureInitialized();
                if (serviceList != p) {
                    if (!serviceList.isSamePlaylist(p)) {
                        return;
                    }
                    int currentIndex = serviceList.getCurrentIndex();
                    boolean hasValidIndex = currentIndex != -1 && 
                        AudioItem.areSame(serviceList.getItem(currentIndex), 
                            audioService.getCurrentItem());
                    if (!hasValidIndex) {
                        currentIndex = -1;
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            currentIndex = p.indexOf(item);
                            if (currentIndex == -1) {
                                currentIndex = p.indexOfUri(item.uri);
                            }
                        }
                    }
                    if (p.isValidIndex(currentIndex)) {
                        p.setCurrentIndex(currentIndex);
                    }
                }
                // The service's playback state is copied into p so savePlaybackState and the rows
                // show it.
                p.playerState = audioService.getState();
            }
            audioService.setPlaylist(p);
            audioService.playerType = 3;
        }
    }
    
    /**
     * Installs the adapter the first time and afterwards only swaps its playlist, then scrolls to
     * the saved row. Both this method and onServiceConnected run the auto-play check, because
     * whichever of playlist and service arrives last is the first moment both exist. The flags are
     * cleared after that check so it acts only once.
     */
    void updateAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {                
                recyclerView.setAdapter(new PlaylistAdapter(this, Radio111165.this, 
                    Radio111165.this, playlist, R.layout.audio_list_row_radio111165));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) 
                    recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
            if (pref != null) {
                int listIndex = pref.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }                
            }
            if (playlist != null && audioService != null) {
                // An explicit track plays when the service is stopped, or paused on another
                // playlist. A paused service on this same list is left alone, and the request is
                // dropped.
                if (autoPlayTrack >= 0) {
                    boolean isPlayingRightTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped()) {
                       playTrack(autoPlayTrack);
                    } else if (audioService.isPaused()) {
                        if (!isPlayingRightTrack) {
                            playTrack(autoPlayTrack);
                        }
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    boolean isPlayingRightTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                     if (audioService.isStopped()) {
                        playTrack(0);
                     } else if (audioService.isPaused()) {
                         if (!isPlayingRightTrack) {
                             playTrack(0);
                         }
                     }
                    autoPlayPending = false;
                }
            }
        }
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }    
    
    /**
     * Saves an expandable playlist only while the manager is idle, then cancels the cache pass,
     * unbinds, unregisters all three receivers and stops the progress tick. The view references
     * are cleared so they are looked up again after the next start.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Radio111165_PlaylistManager.isLoadingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
	    // Unbinding also covers a bind that was requested but not yet connected. Both flags are
	    // reset so onStart binds afresh.
	    if (serviceBound || bindRequested) {
	        unbindService(playbackConnection);
	        serviceBound = false;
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
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressRunnable);
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }   
    
    /**
     * The same click listener is attached to both buttons and tells them apart by its which
     * argument. Dismissing the dialog runs cancelListener.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
            .setPositiveButton(android.R.string.ok, okListener)
            .setNegativeButton(android.R.string.cancel, okListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }
    
    /**
     * Request codes 1 to 3 come from requestStorageThenSetRingtone through the rationale or a
     * direct request. On a grant, the track stored in pendingPermissionArg is set for the matching
     * type. Any result, granted or not, clears the pending request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, 
        String[] permissions, int[] grantResults) {

        switch (requestCode) {
        case PERMISSION_REQUEST_TYPE_RINGTONE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingPermissionArg, RingtoneManager.TYPE_RINGTONE);            
            }
            break;
        case PERMISSION_REQUEST_TYPE_NOTIFICATION:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingPermissionArg, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case PERMISSION_REQUEST_TYPE_ALARM:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingPermissionArg, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionArg = -1;
    }
    
    /**
     * These values equal the context menu group ids 1 to 3, which onContextItemSelected passes
     * straight through as request codes.
     */
    static final int PERMISSION_REQUEST_TYPE_RINGTONE = 1;
    static final int PERMISSION_REQUEST_TYPE_NOTIFICATION = 2;
    static final int PERMISSION_REQUEST_TYPE_ALARM = 3;
    
    /**
     * Records the request so later callbacks know which track and type to set. Without storage
     * permission, it shows a rationale whose OK starts the request, or requests at once, and
     * onRequestPermissionsResult finishes the job. With the permission granted, it sets the sound
     * now and clears the pending values.
     */
    private void requestStorageThenSetRingtone(int requestCode, int trackIndex) {
        pendingPermissionRequest = requestCode;
        pendingPermissionArg = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener okListener =
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio111165.this,
                                    new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionArg = -1;
                                break;
                            }
                        }
                };
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    pendingPermissionRequest = -1;
                                    pendingPermissionArg = -1;
                                }
                        };
                    
                    showPermissionRationale(message, okListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            switch (requestCode) {
            case (PERMISSION_REQUEST_TYPE_RINGTONE):
                setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case (PERMISSION_REQUEST_TYPE_NOTIFICATION):
                setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case (PERMISSION_REQUEST_TYPE_ALARM):
                setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionArg = -1;
        }
    }
    
    /**
     * Request code 50 is the return from the system write-settings screen opened by
     * requestWriteSettingsThenSetRingtone. If the permission is now granted and a request is still
     * pending, the flow continues to the storage check. Otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case 50:
            boolean canWriteSettings = canWriteSettings();
            if (canWriteSettings) {
                if (pendingPermissionRequest != -1 && pendingPermissionArg != -1) {
                    requestStorageThenSetRingtone(pendingPermissionRequest, pendingPermissionArg);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionArg = -1;
            }
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    private int pendingPermissionRequest = -1;
    private int pendingPermissionArg = -1;
    
    /**
     * Records the pending request and explains why write-settings access is needed. OK opens the
     * system MANAGE_WRITE_SETTINGS screen for this package with request code 50. Cancel, the
     * negative button or dismissing the dialog clears the pending request.
     */
    private void requestWriteSettingsThenSetRingtone(int requestCode, int trackIndex) {
        pendingPermissionRequest = requestCode;
        pendingPermissionArg = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener okListener =
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = 
                            new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.fenvanix.washingtonusa"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionArg = -1;
                        break;
                    }
                }
        };
        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionArg = -1;
                    }
            };
        showPermissionRationale(message, okListener, cancelListener);
    }

    /**
     * Before API 23 (M) there is no runtime check for writing system settings, so the answer is
     * true.
     */
    boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * Needs mounted external storage, a playlist and a valid track index, with a toast for each
     * failure. Live streams are refused, and a phone ringtone is refused on devices without
     * telephony. Otherwise the item, folder and type are sent to SetRingtoneService, which reports
     * through the RINGTONE_SET or ERROR broadcast.
     */
    private void setRingtone(int trackIndex, int ringtone) {
        Playlist p;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if ((p = playlist) != null) {
                AudioItem selectedItem = p.isValidIndex(trackIndex) ? p.getItem(trackIndex) : 
                    null;
                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {   
                        Toast.makeText(Radio111165.this, 
                            getString(R.string.unable_to_set_live_stream, 
                                ringtoneTypeName(ringtone)), Toast.LENGTH_LONG).show();
                    } else if (!isCellularPhone() && ringtone == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Radio111165.this, R.string.unable_to_set_ringtone_on_wifi, 
                            Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(Radio111165.this, 
                            SetRingtoneService.class);
                        intent.putExtra("com.fenvanix.washingtonusa.SetRingtoneService.AUDIO_ITEM", 
                            selectedItem);
                        intent.putExtra("com.fenvanix.washingtonusa.SetRingtoneService.AUDIO_FOLDER", 
                            playlist.folder);
                        intent.putExtra("com.fenvanix.washingtonusa.SetRingtoneService.RINGTONE_TYPE", 
                            ringtone);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(Radio111165.this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Radio111165.this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Radio111165.this, getString(R.string.unable_to_set_no_external_storage,
                ringtoneTypeName(ringtone)), Toast.LENGTH_LONG).show();
        }        
    }
    
    /**
     * PHONE_TYPE_NONE means no telephony, giving false. If no TelephonyManager is returned at all,
     * the device is treated as a phone.
     */
    private boolean isCellularPhone() {
        boolean isPhone = false;
        TelephonyManager telephonyManager = (TelephonyManager) 
            getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            isPhone = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        } else {
            isPhone = true;
        }
        return isPhone;
    }
    
    /**
     * Maps the three RingtoneManager types to display strings for toasts. Any other type throws
     * IllegalArgumentException, and every caller here passes one of the three.
     */
    private String ringtoneTypeName(int type) {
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
    
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    /**
     * Stops any running info lookup and the blink timer and drops the service reference. Unbinding
     * has already happened in onStop.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        audioService = null;
        super.onDestroy();
    }
    
    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.fenvanix.washingtonusa.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.fenvanix.washingtonusa.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    
    /**
     * Null or empty messages are ignored. Later messages reuse the same Toast and replace its
     * text.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Radio111165.this, "", 
                    Toast.LENGTH_SHORT);
            }
            if (toast != null) {       
                toast.setText(msg);   
                toast.show();     
            }
        }        	
    }
    
    /**
     * Holds PLAYLIST_MODE and REPEAT_MODE, which the mode setters write and currentPlaylistMode
     * and PlaylistManagerReceiver read.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.fenvanix.washingtonusa.AudioActivity", Context.MODE_PRIVATE);
    }
    
    /**
     * Applies the mode to the shown playlist and to the service's playlist, which may be the same
     * object, and stores it for later playlists. Menu items pass a null message and get no toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences pref = getAudioPreferences();
        if (pref != null) {
            SharedPreferences.Editor ed = pref.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
    
    /**
     * The service gets the mode through its own setter, while the shown playlist gets the field
     * directly. The stored value is what PlaylistManagerReceiver applies to each newly loaded or
     * expanded list.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences pref = getAudioPreferences();
        if (pref != null) {
            SharedPreferences.Editor ed = pref.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
    
    /**
     * Builds the event name used for analytics: the lower-cased activity type
     * followed by "_event".
     *
     * @return A class-specific event name
     */
    private static String buildEventName() {
        return "Radio".toLowerCase() + "_event";
    }
    
    /**
     * Every service broadcast is ignored unless the service is playing this activity's playlist,
     * so another playlist's playback never changes these controls.
     */
    public class AudioServiceReceiver extends 
        BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isPlayingThisPlaylist = isPlayingThisPlaylist();
            if (!isPlayingThisPlaylist) {
                return;
            }
            if ("com.fenvanix.washingtonusa.broadcast.STATE_CHANGED"
                .equals(action)) {
                String stateText = intent.getStringExtra("com.fenvanix.washingtonusa.extra.STATE");
                intent.getIntExtra("com.fenvanix.washingtonusa.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException for a missing or unknown state name.
                // Preparing and Playing show the pause button, while Stopped and Paused show play.
                // Every state except Paused stops the blink and leaves the time visible, and
                // Preparing and Stopped also reset the time to 0:00.
                switch (AudioService.PlaybackState.valueOf(stateText)) {
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    if (blinkTimer != null) {
                        if (currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;
                case Stopped:
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    updatePlayPauseButtons(false);
                    if (blinkTimer != null) {
                        if (currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                    }
                    // On Stopped, the title is cleared unless it is empty or already the no_track
                    // text, which is then kept.
                    if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                        
                    } else {
                        setTrackTitle("");
                    }
                    break;
                case Playing:
                    updatePlaybackUi();
                    updatePlayPauseButtons(true);
                    if (blinkTimer != null) {
                        if (currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                    }
                    break;
                case Paused:
                    updatePlayPauseButtons(false);
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                    break;
                }
                // Any state change redraws the rows so each one shows the new play state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }                
            } else if ("com.fenvanix.washingtonusa.broadcast.POSITION_CHANGED"
                .equals(action)) {
                // The position extra defaults to 0. The seek bar is moved only if it has already
                // been found.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.fenvanix.washingtonusa.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.fenvanix.washingtonusa.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.fenvanix.washingtonusa.broadcast.NOW_PLAYING_TEXT_CHANGED"
                .equals(action)) {
                String text = intent.getStringExtra(
                    "com.fenvanix.washingtonusa.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. While the service is stopped, incoming text is
                // blanked unless the current title is null or no_track. For example, with the
                // title "Song A" and a stopped service, a new "Song B" gives an empty title.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                            
                        } else {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.fenvanix.washingtonusa.broadcast.TRACK_CHANGED"
                .equals(action)) {
            } else if ("com.fenvanix.washingtonusa.broadcast.ERROR".equals(action)) {
                // A service error message replaces the title, so it is also saved as statusText.
                final String message =
                        intent.getStringExtra("com.fenvanix.washingtonusa.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
        
    } 
    
    /**
     * The last text given to setTrackTitle. It is saved as "StatusText", restored in onCreate, and
     * compared with no_track by the receiver.
     */
    String statusText;
    
    /**
     * Looks up the time view on first use, and does nothing if the layout has no such view.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }        
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }
    
    /**
     * Acts only when the service is playing this playlist. The title is written only while
     * trackTitleView is null, which happens after playTrack or onStop. The progress tick is
     * removed before being posted, so at most one copy is queued, and it is posted only while
     * playing.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                String posText = position != -1 ?
                    TimeFormatter.format(position) : "0:00";
                setCurrentTimeText(posText);
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.removeCallbacks(progressRunnable);
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }
        
    /**
     * Play and pause are exclusive. Pause is shown only when asked for and the service is playing
     * this list, so any other case shows play.
     */
    private void updatePlayPauseButtons(final boolean showPause) {
        final boolean showPause2 = showPause && 
            isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause2 ? View.GONE : 
                View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause2 ? View.VISIBLE : 
                View.GONE);
        }
    }
    
    /**
     * statusText is stored even when the title view is missing, so saved state still has the text.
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
    
    /**
     * Moves the local cursor to id, then sends PLAY with that index only when the adapter has an
     * item there and the service is bound. The title view is cleared so updatePlaybackUi writes
     * the new title. If the connection is not up yet, the same intent is also used to bind.
     */
    private void playTrack(final int id) {                       
        if (playlist != null) { 
            playlist.setCurrentIndex(id);
        }
        PlaylistAdapter adapter = 
            (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(id);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(
                audioService.getPlayAction(), 
                null, Radio111165.this,
                audioService.getClass());
            intent.putExtra("com.fenvanix.washingtonusa.extra.TRACK_INDEX", id);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playbackConnection,
                    Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1) for a row being removed, are
     * ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        buildEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses the row position as its item id and an action code as its group id (6 info,
     * 1 ringtone, 2 notification, 3 alarm, 4 share), which onContextItemSelected reads back. The
     * ringtone entry also requires a telephony device.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isCellularPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }
        
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }
    
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
    /**
     * -1 means no toolbar color was found, so the controls background stays as it is. The text
     * color is always applied.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout controlsLayout = (LinearLayout) 
                findViewById(R.id.music_controls);
            if (controlsLayout != null) {                
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }
    
    /**
     * 0xffffffff, which is the same int as -1, asks for the toolbar theme's text color when the
     * theme attribute resolves. Any other value is used as given. The chosen color tints the play,
     * pause and stop icons and colors the title and time texts. Example: onCreate passes -1, so
     * the theme branch runs.
     */
    private void applyThemeColors(int textColor) {
        if (textColor ==
             (int) 0xffffffff) {
            int themeId = ThemeUtils.getThemeResId(this,
               R.attr.toolbar_theme);
            if (themeId != 0) {
                this.textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            this.textColor = textColor;
        }
        accentColor = this.textColor;
        int themeId = ThemeUtils.getThemeResId(this,
            R.attr.toolbar_theme);
        if (themeId != 0 ) {
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), this.textColor);
        }
        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textViewText = (TextView) findViewById(R.id.track_title);
        if (textViewText != null) {
            textViewText.setTextColor(this.textColor);
        }
        textViewText = (TextView) findViewById(R.id.time_current);
        if (textViewText != null) {
            textViewText.setTextColor(this.textColor);
        }
        view = (ImageView) findViewById(R.id.stop);
        if (view != null) {
            view.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }
    
    int toolbarColor;
    
    /**
     * Checks through the shared helper whether a parent activity can be reached, using the
     * "material" suffix.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, PARENT_THEME_SUFFIX);
    }

    /**
     * The candidate parent activities are read from the activity_000_classes array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    /**
     * The stored PLAYLIST_MODE wins. Without one, the shown playlist's mode is used, then the
     * service's, then SEQUENTIAL. valueOf throws IllegalArgumentException if the stored text is
     * not a ShuffleMode name.
     */
    private Playlist.ShuffleMode currentPlaylistMode() {
        String storedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;
        if (mode == null) {
            if (playlist != null) {
                // active playlist
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                // audio service
                mode = audioService.getShuffleMode();
            } else {
                // default
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }
    
    /**
     * Supplies the audio_main layout, whose views onCreate looks up, such as the recycler, the
     * controls stub and the ad holder.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    
    public static final String PARENT_THEME_SUFFIX = "material";
    
    /**
     * One static helper shared by all instances of this activity.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
    
}
