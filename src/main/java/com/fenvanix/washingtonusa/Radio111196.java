/*
 * Runs a radio playlist screen that lists tracks, controls playback and shows per-track details.
 * onCreate either builds the playlist from resource arrays or asks Radio111196_PlaylistManager to
 * load or expand a saved one. The answer comes back as a local broadcast to
 * PlaylistManagerReceiver. onStart binds AudioService and registers three broadcast receivers, and
 * onStop undoes both. Playback commands are intents started on the service, and
 * AudioServiceReceiver plus the progress and blink runnables keep the controls in step with it.
 * The autoPlayTrack and autoPlayPending flags are used up by whichever of onServiceConnected or
 * refreshPlaylistAdapter first has both a playlist and a service. The permissionRequestCode and
 * permissionRequestIndex fields carry a ringtone request across the permission dialogs and the
 * system settings screen.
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
import android.view.Gravity;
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
 * Listens for clicks on the play, pause, stop, previous, next, shuffle and repeat controls, and
 * for row clicks and row context menus through PlaylistAdapter; refreshPlaylistAdapter passes this
 * activity to the adapter for all three listener roles. Context menu entries carry an action in
 * the group id and the track position in the item id, and onContextItemSelected decodes both.
 */
public class Radio111196 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Constants
	 */

	// Dialog ids
	final static int TRACK_INFO_DIALOG = 2;
	final static int LOADING_TRACK_INFO_DIALOG = 3;

	// Maximum age of a saved playlist (1 day)
	final static long MAX_TRACK_INFO_AGE = (24 * 60 * 60 * 1000);

	// The default values of the playlist modes
	private final static PlaybackMode DEFAULT_PLAYBACK_MODE = PlaybackMode.STREAM; // default is stream
	private final static Playlist.ShuffleMode DEFAULT_SHUFFLE_MODE = Playlist.ShuffleMode.SEQUENTIAL; // default is sequential
	private final static Playlist.RepeatMode DEFAULT_REPEAT_MODE = Playlist.RepeatMode.OFF; // default is repeat off

	/**
	 * Static, so every instance of this activity shares it; isParentReachable asks it with the
	 * "material" key.
	 */
	private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

	/**
	 * -1 marks the color as not yet read; onCreate fills it from AppInfo, and the share fallback
	 * text passes it to AppInfo.getAppName.
	 */
	int accentColor = -1;

	/**
	 * Set from the palette swatch in onToolbarSwatchReady and painted onto the music_controls
	 * background.
	 */
	private int toolbarColor;
	/**
	 * Mirrors the last text given to setTrackTitle, even when the title view is missing. It is
	 * saved and restored with the instance state, and the Stopped and now-playing handlers compare
	 * it with the no_track string to decide whether to blank the title.
	 */
	private String statusText;
	// Permission request codes
	private int permissionRequestCode = -1;
	private int permissionRequestIndex = -1;

	private PlaybackMode playbackMode = DEFAULT_PLAYBACK_MODE;

	private Toast toast = null;
	/**
	 * Both start at the same value and are replaced by applyToolbarColors, which onCreate calls
	 * before the screen is shown. toolbarBaseColor tints the control icons and texts, and
	 * toolbarColorResolved holds the secondary color derived from it.
	 */
	private int toolbarBaseColor = -536870913;
	private int toolbarColorResolved = -536870913;
	/**
	 * audioService is set by playerConnection when the bind completes and nulled only in
	 * onDestroy. serviceBinding is set when bindService is called, and serviceBound once the
	 * connection arrives. onStart binds only when neither flag is set, and onStop unbinds when
	 * either is set, so each bind is matched by one unbind.
	 */
	private AudioService audioService;
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Each receiver reference is non-null only between its registration in onStart and its
	 * unregistration in onStop; the null checks keep a receiver from being registered twice.
	 */
	private AudioServiceReceiver audioReceiver;
	/**
	 * Filled by cacheConnection. When audioCacheService is null, the download and delete actions
	 * fall back to starting AudioCacheService with an intent instead of calling it directly.
	 */
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Cancelled and dropped in onStop so a running sync stops touching the playlist once the
	 * screen is hidden.
	 */
	private Radio111196.CacheSyncTask cacheSyncTask;
	/**
	 * These flags decide both which entries onCreateItemContextMenu adds and whether
	 * onContextItemSelected acts on them. The ringtone entry also needs a telephony radio.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuShown = true;
	/**
	 * Flipped by each blinker tick; it selects whether the next tick shows or hides the
	 * current-time text.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created without a Looper argument, so it posts to the thread that constructed the activity,
	 * which is the main thread; the track info code uses it to touch dialogs from task callbacks.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation read in onCreate; -1 until then.
	 */
	private int rotation = -1;
	/**
	 * Track index to play once both the playlist and the service exist; -1 means none. It is read
	 * from the "AutoPlayTrack" intent extra only on a fresh start, so recreation does not replay
	 * it.
	 */
	private int autoPlayTrack = -1;

	private Playlist playlist;
	/**
	 * Non-null only when onCreateOptionsMenu kept the refresh item, which it does when
	 * refreshNeeded is set.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records that the refresh progress should be shown but the menu item did not exist yet;
	 * onCreateOptionsMenu applies it when the menu is built, and it is saved across recreation.
	 */
	private boolean progressStartPending;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/* (non-Javadoc)
     * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
     */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 50 is the one requestWriteSettings passes when it opens the system
		// write-settings screen. The result code is not read; canWriteSettings() is asked again
		// instead. If the grant now holds and a ringtone request is still remembered,
		// handleRingtoneRequest resumes it, and that may still ask for the storage permission.
		// Otherwise the remembered request is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				// OK to proceed
				if (permissionRequestCode != -1 && permissionRequestIndex != -1) {
					handleRingtoneRequest(permissionRequestCode, permissionRequestIndex);
				}
			} else {
				// not OK to proceed - clear the request values
				permissionRequestCode = -1;
				permissionRequestIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/* (non-Javadoc)
     * @see android.app.Activity#onBackPressed()
     */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * getEventName - used with Analytics
	 * @return The event name.
	 */
	private static String getEventName() {
		// Always yields "radio_event".
		return ("Radio".toLowerCase() + "_event");
	}
	/**
	 * Values shown by the track info dialog. The track info callbacks fill them, onPrepareDialog
	 * reads them, and onSaveInstanceState and onCreate carry them across recreation so a reopened
	 * dialog shows the same text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Plays the clicked track.
	 * @param position The index of the clicked track.
	 */
	@Override
	public final void onItemClick(int position) {
		// A negative position, such as -1 for a row no longer bound to an item, is ignored before
		// playTrack would move the playlist cursor.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Fills the context menu for a track.
	 * @param menu The context menu.
	 * @param position The index of the track.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Nothing is added for an invalid position, so the menu stays empty. A null track gets the
		// generic header and no track info entry, but can still get the ringtone, notification,
		// alarm and share entries. The item id of every entry is the track position, which
		// onContextItemSelected reads back.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem track = playlist.getItem(position);
			if (track != null) {
				menu.setHeaderTitle(track.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && isTelephonyAvailable()) {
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

	/* (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
	@Override
	public void onClick(View v) {
		// Each button branch returns after acting. Play, pause and stop do nothing at all when the
		// service is not yet connected, because their branch falls out of the if-chain.
		if (v == null) {
			return;
		}
		int id = v.getId();
		Intent serviceIntent = null;

		// The playlist is handed to the service before the play intent, so TRACK_INDEX refers to
		// this list. Without a playlist the index defaults to 0.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
				serviceIntent.putExtra("com.fenvanix.washingtonusa.extra.TRACK_INDEX", trackIndex);
				serviceIntent.putExtra("com.fenvanix.washingtonusa.extra.PLAYER_TYPE", 3);
				startService(serviceIntent);
				getEventName();
				getActivityTitleForAnalytics();
				return;
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(serviceIntent);
				return;
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(serviceIntent);
				return;
			}
		} else if (id == R.id.prev) {
			// While the service is playing this playlist, the step is delegated to the service.
			// Otherwise only the local cursor moves and the list is redrawn so the highlighted row
			// follows, without starting playback.
			if (isPlayingPlaylist()) {
				serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(serviceIntent);
				return;
			}

			if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			return;
		} else if (id == R.id.next) {
			if (isPlayingPlaylist()) {
				serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(serviceIntent);
				return;
			}

			if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			return;
		} else if (id == R.id.indicator_shuffle) {
			// The current mode comes from getDefaultPlaylistMode, which prefers the saved
			// PLAYLIST_MODE preference. setShuffleMode writes the new mode back to that
			// preference, so the next tap flips it again.
			Playlist.ShuffleMode shuffleMode = getDefaultPlaylistMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
			}
			return;
		} else if (id == R.id.indicator_repeat) {
			// The repeat mode cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. It is
			// read from the playlist, so with no playlist the start is always DEFAULT_REPEAT_MODE
			// and each tap picks ONE_TRACK.
			Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : DEFAULT_REPEAT_MODE;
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
			}
			return;
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the track position set in onCreateItemContextMenu, and -1 marks an
		// entry that did not come from a track row. The group id selects the action.
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		Intent intent = null;

		switch (groupId) {
			// Only the pending track is recorded here. Showing the loading dialog triggers
			// onPrepareDialog, which starts the lookup for pendingTrack.
			case 6: { // Track info
				if (playlist != null) {
					AudioItem track = playlist.getItem(position);
					if (track != null) {
						track.type.isLiveStream();
						pendingTrack = track;
						showDialog(LOADING_TRACK_INFO_DIALOG);
					}
				}
				break;
			}

			// Groups 1, 2 and 3 share one flow. With write-settings access already granted,
			// handleRingtoneRequest continues, and it may still ask for storage permission.
			// Otherwise requestWriteSettings explains the need and opens the system screen, and
			// onActivityResult resumes the request. The event counts as handled even while the
			// grant is pending.
			case 1: // Set Ringtone
				if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        handleRingtoneRequest(1, position);
                    } else {
                        requestWriteSettings(1, position);
                    }
                    return true;
                }
				break;

			case 2: // Set Notification Sound
				if (notificationAllowed) {
                    if (canWriteSettings()) {
                        handleRingtoneRequest(2, position);
                    } else {
                        requestWriteSettings(2, position);
                    }
                    return true;
                }
				break;

			case 3: // Set Alarm Sound
				if (alarmAllowed) {
                    if (canWriteSettings()) {
                        handleRingtoneRequest(3, position);
                    } else {
                        requestWriteSettings(3, position);
                    }
                    return true;
                }
				break;

			// The share text comes from buildNowPlayingText. When that is empty because the track
			// has neither title nor URI, the app name is used instead.
			case 4: // Share
				if (shareAllowed) {
					if (playlist != null) {
						AudioItem sharedItem = playlist.getItem(position);
						if (sharedItem != null) {
							String listeningTo = buildNowPlayingText(sharedItem);
							if (listeningTo.length() == 0) {
								listeningTo = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

					if (intent != null) {
						startActivity(intent);
						return true;
					}
				}
				break;

			// Skipped for live streams and for tracks not marked downloadable. The play request
			// carries the track index, playlist id, manager prefix and title, plus a nested
			// PendingIntent that reloads the saved playlist file. It is wrapped as a PendingIntent
			// and given to the cache service with the download request, directly when bound or as
			// the AUTOPLAY_INTENT extra otherwise.
			case 11: { // Download and play
				if (playlist != null) {
					AudioItem track = playlist.getItem(position);
					if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = playlist;

						String title = track.title;
						Intent autoplayIntent = new Intent("com.fenvanix.washingtonusa.audio.action.PLAY", null, this, AudioService.class);
						autoplayIntent.putExtra("com.fenvanix.washingtonusa.extra.TRACK_INDEX", position);
						autoplayIntent.putExtra("com.fenvanix.washingtonusa.extra.PLAYER_TYPE", 3);
						if (currentPlaylist != null) {
							autoplayIntent.putExtra("com.fenvanix.washingtonusa.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						autoplayIntent.putExtra("com.fenvanix.washingtonusa.extra.PLAYLIST_MANAGER_PREFIX", Radio111196_PlaylistManager.getPreferencesName());
						if (title != null && !title.isEmpty()) {
							autoplayIntent.putExtra("com.fenvanix.washingtonusa.extra.TITLE", title);
						}

						Intent playlistLoadIntent = Radio111196_PlaylistManager.createLoadIntent(this, "Radio111196_playlist.json");
						// With flags 0, PendingIntent.getService returns an existing matching
						// PendingIntent (same intent and request code) with its old extras, so the
						// request code decides whether a new one is made.
						PendingIntent pendingLoadPlaylist = PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0);
						autoplayIntent.putExtra("com.fenvanix.washingtonusa.extra.PLAYLIST_LOAD_INTENT", pendingLoadPlaylist);
						
						PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, autoplayIntent, 0);
						// A null PendingIntent means nothing can be started, so the user is told
						// and the menu event is consumed without a download.
						if (pendingPlay != null) {
							if (audioCacheService != null) {
								audioCacheService.download(track.uri, false, true, pendingPlay);
							} else {
								intent = new Intent("com.fenvanix.washingtonusa.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra("com.fenvanix.washingtonusa.extra.FROM_URI", track.uri);
								intent.putExtra("com.fenvanix.washingtonusa.extra.AUTOPLAY", true);
								intent.putExtra("com.fenvanix.washingtonusa.extra.AUTOPLAY_INTENT", pendingPlay);
								startService(intent);
							}
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
				}
				break;
			}

			// Same eligibility rules as group 11, but no autoplay request is attached; the
			// fallback intent sets AUTOPLAY to false.
			case 12: { // Download
				if (playlist != null) {
					AudioItem track = playlist.getItem(position);
					if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.downloadFile(track.uri);
						} else {
							intent = new Intent("com.fenvanix.washingtonusa.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.fenvanix.washingtonusa.extra.FROM_URI", track.uri);
							intent.putExtra("com.fenvanix.washingtonusa.extra.AUTOPLAY", false);
							startService(intent);
						}
                    }
				}
				break;
			}

			// Cancelling needs the bound cache service; without it the entry does nothing.
			case 13: { // Cancel download
				if (playlist != null && audioCacheService != null) {
					AudioItem track = playlist.getItem(position);
					if (track != null) {
						audioCacheService.cancelDownload(track.uri);
					}
				}
				break;
			}

			case 14:
			case 15: // Play
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;

			// Pause and stop apply only when this playlist is the service's playlist and the
			// position is its current track. setAutoStart(false) is set first, so the command is
			// not undone by an automatic start.
			case 16: // Pause
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);

					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;

			case 17: // Stop
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);

					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;

			// When the row is the service's current track, playback is stopped and its saved
			// progress reset to 0; any other row only has its progress reset. Either reset needs
			// the bound cache service, except for the stop itself. The list is redrawn only when
			// something was done.
			case 18: // Restart
				if (audioService != null && playlist != null) {
					boolean refreshAdapter = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						audioService.stopPlayback();
						if (audioCacheService != null) {
							audioCacheService.setProgress2(playlist.getUri(position), 0);
						}
						refreshAdapter = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress2(playlist.getUri(position), 0);
						refreshAdapter = true;
					}

					if (refreshAdapter) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			case 19: { // Delete cached download
				if (playlist != null) {
					AudioItem track = playlist.getItem(position);
					if (track != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(track.uri);
						} else {
							intent = new Intent("com.fenvanix.washingtonusa.AudioCache.action.DELETE", null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.fenvanix.washingtonusa.extra.FROM_URI", track.uri);
							startService(intent);
						}
					}
				}
				break;
			}

			default:
				return super.onContextItemSelected(item);
		}

		// Every group handled above consumes the event, even when its guard let nothing happen.
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Becomes true when a track info dialog was showing or a lookup was in progress, so the
		// playlist is then loaded with a maximum age of 0 instead of a day.
		boolean wantsTrackInfo = false;

		super.onCreate(savedInstanceState);

		// Connect to the broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);

		//==============================================
		// Set up the toolbar
		//==============================================

		setToolbarTitle(R.string.Radio111196_activity_title);

		//==============================================
		// Set up the player buttons
		//==============================================

		// Instantiate the player
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// The control layout is swapped into the stub and inflated. setInflatedId(View.NO_ID)
		// leaves the inflated root with its own layout id, and the stub is hidden if inflation
		// yields nothing.
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View inflatedView = stub.inflate();
			if (inflatedView == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// The buttons live inside the inflated controls, so they can only be found after the stub
		// is inflated; each one is optional.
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

        //==============================================
        // Set up the layout manager
        //==============================================

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The adapter is attached later by refreshPlaylistAdapter. Until then playTrack finds no
        // adapter and returns after moving the cursor.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppInfo.getAccentColor(this);
        }

		//==============================================
		// Restore the saved instance
		//==============================================

		if (savedInstanceState != null) {
			// A saved pendingTrack means a lookup was interrupted by recreation, so wantsTrackInfo
			// is forced true as well.
			wantsTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = wantsTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrack != null) {
				wantsTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Restoring the status text also puts it back into the title view.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		//==============================================
		// Get any parameters from the intent
		//==============================================

		boolean startedFromNotification = false;
		Intent intent = getIntent();
		// Intent extras are read only on a fresh start; after recreation the saved state already
		// reflects them.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			startedFromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// Don't resume the playlist if starting from a notification panel button.
		autoPlayPending = (savedInstanceState == null && !startedFromNotification);

		//==============================================
		// If the playlist is already expanding or saving...
        //==============================================

		if (Radio111196_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio111196_track_types,
						R.array.Radio111196_track_files);
				refreshNeeded = playlistExpandable;
			}
			if (Radio111196_PlaylistManager.isExpanding(this)) {
				updateRefreshAction();
			}
		} else {

			// For an expandable playlist a saved copy is requested. The manager answers with
			// PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes PlaylistManagerReceiver
			// expand it.
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio111196_track_types, R.array.Radio111196_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				long maxAgeMillis = (wantsTrackInfo ? 0 : MAX_TRACK_INFO_AGE); // Don't use the playlist if tracks might
																			   // need updating
				loadPlaylistIfStale(maxAgeMillis);
			} else {

				// The playlist manager is not expanding or saving playlists
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.folder = "Radio111196/radio_playlist_482854_504518_111196";
				expander = expander.addTracks(this, R.array.Radio111196_track_files,
                        R.array.Radio111196_track_titles,
                        R.array.Radio111196_track_descriptions,
                        R.array.Radio111196_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				Playlist.ShuffleMode shuffleMode = getDefaultPlaylistMode();
				expander.shuffleMode = shuffleMode;
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.id = (getClass().getName());

				playlist = expander.build();

				// No playlist file.
				refreshPlaylistAdapter();
			}
		}

		// Get the volume control stream, so it can be controlled with volume keys
		// even after the player is paused.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Show the ad if it has loaded
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// WindowManager.getDefaultDisplay supplies the rotation, recorded only when a display is
		// returned.
		Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// -1 makes applyToolbarColors take its color from the toolbar theme, until
		// onToolbarSwatchReady supplies one.
		applyToolbarColors(-1);
	}

	/* (non-Javadoc)
     * @see android.app.Activity#onCreateDialog(int)
     */
	@Override
	protected Dialog onCreateDialog(int id) {
		// The info dialog's view is kept in trackInfoView so onPrepareDialog can fill it and
		// onSaveInstanceState can read its scroll position. Both OK and cancel clear
		// showingTrackInfo, so a recreated activity does not mark it as showing.
		switch (id) {
			case TRACK_INFO_DIALOG:
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}

				}).setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();

			// Cancelling the progress dialog stops the running lookup and removes the dialog, so
			// the next showDialog builds a fresh one and onPrepareDialog starts a new lookup. If
			// no task is recorded, the cancel only dismisses it.
			case LOADING_TRACK_INFO_DIALOG:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrack = null;
							removeDialog(LOADING_TRACK_INFO_DIALOG);
						}
					}
				});
				return progressDialog;
		}

		return super.onCreateDialog(id);
	}

	/* (non-Javadoc)
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// The share item is either pinned to the toolbar with its icon or removed, depending on
		// shareMenuShown.
		if (shareMenuShown) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item exists only for expandable playlists. If progress was requested before
		// the menu existed, it is shown now that the item can be found.
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressStartPending) {
				updateRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		// Show the ad if it has loaded
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/* (non-Javadoc)
     * @see android.app.Activity#onDestroy()
     */
	@Override
	protected void onDestroy() {
		// Cleanup order: stop the lookup, forget the pending track, stop the blinker and remove
		// the scheduled progress update, so none of them fires after destruction.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrack = null;
		if (blinker != null) {
			blinker.stop();
		}
		if (timeCurrentView != null) {
			timeCurrentView.removeCallbacks(progressUpdater);
		}
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Keep track of an audio track to get track info on.
	 */
	AudioItem pendingTrack;
	/**
	 * Task to get the track info.
	 */
	TrackInfoTask trackInfoTask;

	volatile String lastBadHtml;

	/* (non-Javadoc)
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean rc = false;

		switch (item.getItemId()) {

			// Always answers with the no_current_track toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				rc = true;
				break;

			case R.id.stop: // Stop
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
				rc = true;
				break;

			// A null message makes setShuffleMode and setRepeatMode change the mode without a
			// toast. The repeat items count as handled only when a playlist exists; otherwise they
			// fall through to the superclass.
			case R.id.shuffle_mode_on:
				Playlist.ShuffleMode toggleToShuffled = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(toggleToShuffled, null);
				rc = true;
				break;

			case R.id.shuffle_mode_off:
				Playlist.ShuffleMode toggleToSequential = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(toggleToSequential, null);
				rc = true;
				break;

			case R.id.repeat_mode_off:
				if (playlist != null ) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					rc = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					rc = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null ) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					rc = true;
				}
				break;

			// The scroll position and playback state are saved before the playlist is rebuilt by
			// expandPlaylist.
			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				rc = true;
				break;

			// Preference goes to the service's current track: its now-playing text, unless empty
			// or equal to no_track, plus a space and the URI for a live stream. Example: text
			// "Song" on a stream gives listening_to("Song") + " " + uri. Otherwise the local
			// playlist's current item is used, and the app name comes last.
			case R.id.share: // Share
				String listeningTo = "";
				if (audioService != null && audioService.hasCurrentTrack()) {
					String nowPlayingText = audioService.getNowPlayingText();
					if (nowPlayingText != null  && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
						listeningTo = getString(R.string.listening_to, nowPlayingText);
					}
					AudioItem track = audioService.getCurrentItem();
					if (track != null && track.type.isLiveStream()) {
						if (listeningTo.length() > 0) {
							listeningTo = listeningTo + " ";
						}
						listeningTo = listeningTo + track.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {

					listeningTo = buildNowPlayingText(playlist.getCurrentItem());
				}

				if (listeningTo.length() == 0) {
					listeningTo = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
				startActivity(intent);
				rc = true;
				break;
		}
		// Items not handled here are offered to the superclass, and its answer becomes the result.
		if (!rc) {
			if (super.onOptionsItemSelected(item)) {
				rc = true;
			} else {
				rc = false;
			}
		}
		return rc;
	}

	/**
	 * Handle the pause event by saving the list position and playback state.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		// The list position and playback state are saved on every pause, so refreshPlaylistAdapter
		// can scroll back to them.
		savePlaybackState();

		retained = false;
	}

	/* (non-Javadoc)
     * @see android.app.Activity#onPrepareDialog(int, android.app.Dialog)
     */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case TRACK_INFO_DIALOG:
				// Each of the five sections shows its heading, underline and text only when its
				// value is non-empty; otherwise all three are hidden. An empty title falls back to
				// track_has_no_title.
				if (this.showingTrackInfo && trackInfoView != null) {
					TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						String title = trackInfoTitle;
						if (title == null || title.length() <= 0) {
							title = getString(R.string.track_has_no_title);
						}
						textView.setText(title);
					}
					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View underline = trackInfoView.findViewById(R.id.artist_line);
					TextView textValue = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (underline != null) underline.setVisibility(View.VISIBLE);
						if (textValue != null) {
							textValue.setText(trackInfoArtist);
							textValue.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (underline != null) underline.setVisibility(View.GONE);
						if (textValue != null) textValue.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					underline = trackInfoView.findViewById(R.id.album_line);
					textValue = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (underline != null) underline.setVisibility(View.VISIBLE);
						if (textValue != null) {
							textValue.setText(trackInfoAlbum);
							textValue.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (underline != null) underline.setVisibility(View.GONE);
						if (textValue != null) textValue.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					underline = trackInfoView.findViewById(R.id.year_line);
					textValue = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (underline != null) underline.setVisibility(View.VISIBLE);
						if (textValue != null) {
							textValue.setText(trackInfoYear);
							textValue.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (underline != null) underline.setVisibility(View.GONE);
						if (textValue != null) textValue.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					underline = trackInfoView.findViewById(R.id.shoutcast_line);
					textValue = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (underline != null) underline.setVisibility(View.VISIBLE);
						if (textValue != null) {
							textValue.setText(trackInfoShoutcast);
							textValue.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (underline != null) underline.setVisibility(View.GONE);
						if (textValue != null) textValue.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					underline = trackInfoView.findViewById(R.id.description_line);
					textValue = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (underline != null) underline.setVisibility(View.VISIBLE);
						if (textValue != null) {
							textValue.setText(trackInfoDescription);
							textValue.setVisibility(View.VISIBLE);

							// Scroll to the same place as the text last was
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            // The scroll is posted so it runs after the new text has been laid
                            // out; ScrollView clamps scrollTo to the current content height.
                            if (scrollView != null) {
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
						if (underline != null) underline.setVisibility(View.GONE);
						if (textValue != null) textValue.setVisibility(View.GONE);
					}
				}
				break;

			case LOADING_TRACK_INFO_DIALOG:
				// Track details come from one of three paths. Live streams use StreamInfoTask,
				// assets use AssetInfoTask on an asset file descriptor, and other files use
				// RemoteInfoTask on the URI. The results arrive through TrackMetadataCallback or
				// TrackInfoLoadedCallback, and the running task is kept in trackInfoTask so the
				// progress dialog can cancel it.
				final AudioItem track = pendingTrack;
				if (track != null) {

					if (track.type.isLiveStream()) {
						final String liveTrackUrl = track.uri;
						// Stream stats are fetched only when isDifferentFromLastBad says the URL
						// differs from lastBadHtml. Otherwise the dialog opens at once with
						// ShoutcastStats.empty(), showing only the title and description.
						if (isDifferentFromLastBad(liveTrackUrl)) {
							pendingTrack = track;
							StreamInfoTask.Listener shoutcastListener = new StreamInfoTask.Listener() {
								@Override
								public void onResult(ShoutcastStats shoutcastStats) {
									showTrackInfo(track, shoutcastStats);
								}
								@Override public void onError(String url, int errorCode) {}
							};
							StreamInfoTask streamInfoTask = new StreamInfoTask(new TrackMetadataCallback(this, track));
							trackInfoTask = streamInfoTask;
							streamInfoTask.execute(new String[]{liveTrackUrl});
						} else {
							showTrackInfo(track, ShoutcastStats.empty());
						}
					} else {
						pendingTrack = track;
						final TrackInfoCallback trackListener = new TrackInfoCallback() {
							@Override
							public void onTrackInfo(final TrackInfo audioStats) {
								pendingTrack = null;
								trackInfoTask = null;
								if (handler != null) {
									handler.post(new Runnable() {
										public void run() {
											removeDialog(LOADING_TRACK_INFO_DIALOG);

											trackInfoTitle = (audioStats == null || audioStats.title == null) ? "" : (audioStats.title + "");
											if (trackInfoTitle.length() == 0) {
												trackInfoTitle = track.title;
											}

											trackInfoArtist = (audioStats == null || audioStats.artist == null) ? "" : (audioStats.artist + "");
											trackInfoAlbum = (audioStats == null || audioStats.album == null) ? "" : (audioStats.album + "");
											trackInfoYear = (audioStats == null || audioStats.year == null) ? "" : (audioStats.year + "");
											trackInfoShoutcast = "";
											trackInfoDescription = track.description;
											trackInfoScrollY = 0;

											showingTrackInfo = true;
											showDialog(TRACK_INFO_DIALOG);

											isDifferentFromLastBad(track.uri);
										}
									});
								}
							}
						};

						// Asset paths are relative to the playlist folder. Example: folder "F" and
						// uri "a.mp3" open "F/a.mp3". Without a playlist the fixed folder string
						// is used, and an empty folder leaves the uri unchanged.
						if (track.isAsset()) {
							AssetInfoTask assetInfoTask = new AssetInfoTask(new TrackInfoLoadedCallback(this, track));
							trackInfoTask = assetInfoTask;
							try {
								String fileName = track.uri;
								String folder = playlist != null ? playlist.folder : "Radio111196/radio_playlist_482854_504518_111196";
								if (folder != null && !"".equals(folder)) {
									fileName = folder + "/" + fileName;
								}

								AssetFileDescriptor fileDesc = getAssets().openFd(fileName);
								assetInfoTask.execute(new AssetFileDescriptor[]{fileDesc});
							} catch (IOException e) {
								// Opening the asset failed, so the task and pending track are
								// cleared and the user is told. The dialog removal is posted so it
								// happens after showDialog has finished.
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrack = null;
								if (handler != null) handler.post(new Runnable() {
									public void run() {
										removeDialog(LOADING_TRACK_INFO_DIALOG);

										Toast toast = Toast.makeText(Radio111196.this, getString(R.string.unable_to_get_track_info, track.title), Toast.LENGTH_SHORT);
										toast.setGravity(Gravity.CENTER, 0, 0);
										toast.show();
									}
								});
							}

						} else {
							RemoteInfoTask remoteInfoTask = new RemoteInfoTask(new TrackInfoLoadedCallback(this, track));
							trackInfoTask = remoteInfoTask;
							remoteInfoTask.execute(new String[]{track.uri});
						}
					}
				} else {
					// No track was recorded, for example after cancellation, so the progress
					// dialog is taken down and could_not_find_track is shown.
					if (handler != null) handler.post(new Runnable() {
						public void run() {
							removeDialog(LOADING_TRACK_INFO_DIALOG);

							Toast toast2 = Toast.makeText(Radio111196.this, R.string.could_not_find_track, Toast.LENGTH_SHORT);
							toast2.setGravity(Gravity.CENTER, 0, 0);
							toast2.show();
						}
					});
				}
				break;
		}
	}

	/* (non-Javadoc)
     * @see android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
     */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/* (non-Javadoc)
     * @see android.support.v4.app.ActivityCompat.OnRequestPermissionsResultCallback#onRequestPermissionsResult(int, java.lang.String[], int[])
     */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The request code is the method number that handleRingtoneRequest passed to
		// requestPermissions. When granted, the remembered index is set as the matching ringtone
		// type. An empty result array means the request was cancelled.
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(permissionRequestIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case 2: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(permissionRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case 3: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(permissionRequestIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Clear the permission request values
		permissionRequestCode = -1;
		permissionRequestIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Runs when the screen comes back from being stopped, and only for expandable playlists.
		// EXPANDED status leads to a new expansion, and SAVED to reloading the file if it is more
		// than a day old.
		if (playlistExpandable) {
			AdManager.resume();
			PlaylistStatus playlistStatus = Radio111196_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylistIfStale(MAX_TRACK_INFO_AGE);
			}
		}
	}

	/* (non-Javadoc)
     * @see android.app.Activity#onRestoreInstanceState(android.os.Bundle)
     */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/* (non-Javadoc)
     * @see android.app.Activity#onResume()
     */
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being kept for a configuration change; onPause resets the
		// flag.
		retained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The view used for the track info dialog.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll of the track info text. It is saved with the instance state and applied when
	 * the dialog is prepared, and each new lookup resets it to 0 so the text opens at the top.
	 */
	int trackInfoScrollY;
	/**
	 * Keep track of whether the track info dialog is showing.
	 */
	boolean showingTrackInfo;

	/**
	 * Whether the activity is being retained for a configuration change.
	 */
	private boolean retained;

	/**
	 * Whether the playlist needs expanding
	 */
	private boolean playlistExpandable;

	/**
	 * Set when autoplay is pending and the service is about to connect
	 */
	private boolean autoPlayPending;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/* (non-Javadoc)
     * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
     */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// pendingTrack is saved only while a lookup runs; onCreate treats its presence as a lookup
		// to resume.
		if (null != pendingTrack) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
		}

		savedInstanceState.putString("LastBad7Html", lastBadHtml);

		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read from the live view only while the dialog is showing. Otherwise
		// the last stored value is not written to the bundle, and restore defaults it to 0.
		if (showingTrackInfo && trackInfoView != null) {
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

		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressStartPending);
		savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
	}

	/* (non-Javadoc)
     * @see android.app.Activity#onStart()
     */
	@Override
	protected void onStart() {
		super.onStart();

		// Read the state from preferences...
		playbackMode = PodcastPreferences.getPlaybackMode(this);

		// The bind uses the START action with BIND_AUTO_CREATE, so the service is created if
		// needed. serviceBinding is set before the asynchronous connection arrives, which keeps a
		// second onStart from binding again.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent serviceIntent = new Intent("com.fenvanix.washingtonusa.audio.action.START", null, this, AudioService.class);

			serviceIntent.putExtra("com.fenvanix.washingtonusa.extra.PLAYER_TYPE", 3);
			bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Receivers are registered with LocalBroadcastManager, so they only receive broadcasts
		// sent inside this app.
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
			IntentFilter filter = new IntentFilter("com.fenvanix.washingtonusa.Radio111196.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.fenvanix.washingtonusa.Radio111196.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.fenvanix.washingtonusa.Radio111196.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.fenvanix.washingtonusa.Radio111196.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.fenvanix.washingtonusa.Radio111196.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Does nothing until audioService refers to a service that holds this playlist.
		syncPlaybackUi();
	}

	/* (non-Javadoc)
     * @see android.app.Activity#onStop()
     */
	@Override
	protected void onStop() {
		super.onStop();

		// Saves only when the manager is not loading or expanding, so a playlist still arriving
		// is not overwritten.
		if (playlistExpandable && !Radio111196_PlaylistManager.isLoadingOrExpanding(this)) {
			savePlaylist();
		}

		// Any running cache sync is cancelled; its loop checks isCancelled on every track.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding happens whether the bind completed or is still pending, since bindService was
		// called in either case. audioService itself stays set until onDestroy.
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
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

		// Dropping the cached views makes setTrackTitle and the state handlers look them up again.
		// With trackTitleView null, syncPlaybackUi will reset the title from the service.
		trackTitleView = null;

		seekBar = null;
		hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int colorPrimary) {
		// -1 means no swatch color was found; the controls keep their background, but the icon and
		// text colors are still applied.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(colorPrimary);
	}

	/* (non-Javadoc)
     * @see android.app.Activity#onUserLeaveHint()
     */
	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Set the content view
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio111196_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	/**
	 * Gets whether this activity handles its own custom toolbar color.
	 * @return Whether this activity handles its own custom toolbar color
	 */
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Gets the list of parent classes.
	 * @return The list of parent classes.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Gets whether this activity is a detail activity.
	 * @return Whether this is a detail activity.
	 */
	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Checks whether a parent activity can be used
	 * @return Whether a parent activity can be used
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * @return Whether the toolbar is enabled.
	 */
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	private boolean refreshNeeded;

	/**
	 * The SetRingtoneService landing zone.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService.
			if ("com.fenvanix.washingtonusa.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
		}
	}

	/**
	 * The activity's connection to the audio service.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			//get service
			ServiceBinder b = (ServiceBinder)binder;
			// The service object comes out of the binder's serviceReference.
			audioService = (AudioService)b.serviceReference.get();
			serviceBound = true;

			syncPlaybackUi();
			// A service already paused on this playlist makes the time text start blinking at
			// once.
			if (audioService != null && isPlayingPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}

			// Reconciles the two playlist copies. If the service has none or an empty one, the
			// activity's list is handed over. If the service holds the same playlist, its copy is
			// adopted, since it carries the current track and state, and the adapter is pointed at
			// it.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					// Copy the playlist for caching
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				} else {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// Reassign the playlist since activity recreation may nullify it
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}

				// An explicit autoplay track is played whatever the service is doing. Pending
				// autoplay starts track 0 only when the service is stopped, or paused on a
				// different playlist. Both flags are cleared, so refreshPlaylistAdapter does not
				// repeat the start.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {

					boolean isDifferentPlaylist = !playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && isDifferentPlaylist)) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the bound flag is cleared; audioService keeps its reference, and the null
			// checks elsewhere do not catch a lost connection.
			serviceBound = false;
		}
	};

	/**
	 * The activity's connection to the audio cache service.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			ServiceBinder b = (ServiceBinder) binder;
			// Once connected, the service is pointed at audio_cache.dat and then asked to load
			// Radio111196_cache.dat.
			audioCacheService = (AudioCacheService) b.serviceReference.get();
			cacheServiceBound = true;
			audioCacheService.changeFile("audio_cache.dat");
			audioCacheService.loadIfNotMissing("Radio111196_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			// pendingTask is cleared with the connection.
			pendingTask = null;
		}
	};

	/**
	 * Shows playlist title in the user interface.
	 */
	private TextView trackTitleView;

	/**
	 * Shows the current playback time in the user interface.
	 */
	private TextView timeCurrentView;

	/**
	 * Shows playback progress in the user interface.
	 */
	private SeekBar seekBar;

	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheBinding pendingTask;

	/**
	 * Blinks the current time while playback is paused.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		// Each tick flips the current-time text between visible and invisible. It runs while
		// playback is paused, and the Playing, Stopped and Preparing handlers stop it and force
		// the text visible so it is not left hidden.
		@Override
		public void run() {
			if (timeCurrentView != null) {
				if (blinkVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingPlaylist()) {
				return;
			}
			if ("com.fenvanix.washingtonusa.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.fenvanix.washingtonusa.extra.STATE");
				intent.getIntExtra("com.fenvanix.washingtonusa.extra.PLAYER_TYPE", 0);

				// The STATE extra must be the name of a PlaybackState constant; Enum.valueOf
				// throws for a null or unknown name.
				AudioService.PlaybackState audioState = AudioService.PlaybackState.valueOf(stateString);
				switch (audioState) {
					case Playing:
						syncPlaybackUi();
						updatePlayPauseButtons(true);
						if (blinker != null && timeCurrentView != null) {
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;

					// Stopping resets the seek bar and time to zero, shows the play button and
					// blanks the title unless it already shows no_track.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinker != null && timeCurrentView != null) {
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;

					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinker != null && timeCurrentView != null) {
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
				}

				// Every state change redraws the list so row indicators follow the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}

			// The seek position goes to the seek bar when one is cached and always to the time
			// text through TimeFormatter.
			if ("com.fenvanix.washingtonusa.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.fenvanix.washingtonusa.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("com.fenvanix.washingtonusa.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
				return;
			}

			// A missing or empty text shows no_track. When the service is stopped, any title other
			// than no_track is blanked instead.
			if ("com.fenvanix.washingtonusa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.fenvanix.washingtonusa.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText != null && nowPlayingText.length() != 0) {
					if (audioService != null) {
						if (audioService.getState() == AudioService.PlaybackState.Stopped) {
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
							}
						}
					}
				} else {
                    nowPlayingText = getString(R.string.no_track);
				}
				setTrackTitle(nowPlayingText);
				return;
			}

			if ("com.fenvanix.washingtonusa.broadcast.TRACK_CHANGED".equals(action)) {
				return;
			}
			// Playback errors replace the title text; a missing message leaves the title as it is.
			if ("com.fenvanix.washingtonusa.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.fenvanix.washingtonusa.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
				return;
			}
		}
	}

	/**
	 * Updates the Play and Pause buttons.
	 * @param isPlaying Whether the state is Playing
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		// Exactly one of play and pause is visible. The playing state counts only when the service
		// holds this playlist, so a service playing another list shows the play button here.
		boolean playing = (isPlaying && isPlayingPlaylist());
		
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Builds the "listening to" text for a track.
	 * @param item The track
	 * @return The text to share
	 */
	private String buildNowPlayingText(AudioItem item) {
		// Examples: title Song, artist A and year 1999 give "Song (A, 1999)". Album B alone gives
		// "Song (B)", and no details give "Song". A stream appends a space and its URL. With no
		// title the URL alone is used, and with neither the text is empty. A non-empty result is
		// wrapped in the listening_to string.
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (!hasAlbum) {
						if (hasYear) {
							details = details + year;
						}
					} else {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
					}
					title = details + ")";
				}
				text = item.type.isLiveStream() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					text = item.uri;
				}
			}
		}
		return text.length() == 0 ? "" : getString(R.string.listening_to, text);
	}

	/**
	 * Prepares to set a ringtone.
	 * @param whichMethod    The method used
	 * @param requestIndex   The index to the playlist
	 */
	private void handleRingtoneRequest(int whichMethod, int requestIndex) {

		// Remember the request to handle it later
		permissionRequestCode = whichMethod;
		// The request is remembered first so that the permission callbacks can finish it.
		permissionRequestIndex = requestIndex;

		// Check if we have write permission
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When the platform wants a rationale, the explanation dialog asks first and requests
			// the permission only on OK, using the remembered method as request code. Otherwise
			// the request goes out directly. Either way onRequestPermissionsResult finishes the
			// job, and this method returns at once.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

					/* (non-Javadoc)
					 * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
					 */
					@Override
					public void onClick(DialogInterface dialog, int which) {

						switch (which) {

							case DialogInterface.BUTTON_POSITIVE: {
								final String[] permissionList = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
								ActivityCompat.requestPermissions(Radio111196.this, permissionList, permissionRequestCode);
								break;
							}

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// clear the request values
                                permissionRequestCode = -1;
                                permissionRequestIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {

					/* (non-Javadoc)
					 * @see android.content.DialogInterface.OnCancelListener#onCancel(android.content.DialogInterface)
					 */
					@Override
					public void onCancel(DialogInterface dialog) {
						// clear the request values
                        permissionRequestCode = -1;
                        permissionRequestIndex = -1;
					}
				});
			} else {
				final String[] permissionList = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
				ActivityCompat.requestPermissions(this, permissionList, whichMethod);
			}
			return;
		}

		// Set the ringtone by the specified method
		int type;
		// The method number maps to a RingtoneManager type: 1 to ringtone, 2 to notification, 3 to
		// alarm. Any other value sets nothing.
		switch(whichMethod) {
			case 1:
				type = RingtoneManager.TYPE_RINGTONE;
				setRingtone(requestIndex, type);
				break;

			case 2:
				type = RingtoneManager.TYPE_NOTIFICATION;
				setRingtone(requestIndex, type);
				break;

			case 3:
				type = RingtoneManager.TYPE_ALARM;
				setRingtone(requestIndex, type);
				break;

			default:
				break;
		}

		// clear the request values
        permissionRequestCode = -1;
        permissionRequestIndex = -1;
	}

	private void loadPlaylistIfStale(long maxAgeMillis) {
		// Asks the playlist manager to load Radio111196_playlist.json, rejecting a file older than
		// maxAgeMillis. The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
		// PlaylistManagerReceiver.
		Intent pmIntent = new Intent("com.fenvanix.washingtonusa.Radio111196.PlaylistManager.action.LOAD", null, this,
				Radio111196_PlaylistManager.class);
		pmIntent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME", "Radio111196_playlist.json");
		pmIntent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(pmIntent);
	}

	/**
	 * Handles the track info in the UI thread.
	 * @param track The AudioItem.
	 * @param shoutcastStats The ShoutcastStats.
	 */
	void showTrackInfo(final AudioItem track, final ShoutcastStats shoutcastStats) {
		// The task and pending track are cleared at once, so a cancel of the progress dialog finds
		// nothing to stop. The dialog work is posted to the main-thread handler.
		trackInfoTask = null;
		pendingTrack = null;
		if (handler != null) {
			handler.post(new Runnable() {

                public void run() {
                    removeDialog(LOADING_TRACK_INFO_DIALOG);

                    // Stats are compared by reference with ShoutcastStats.empty(). With a song
                    // title the dialog title becomes the station title, two line separators and
                    // the song. The status line reads online for any non-zero status, followed by
                    // listeners, peak, maximum and bitrate lines.
                    if (shoutcastStats != null && shoutcastStats != ShoutcastStats.empty()) {
                        String lineSep = System.getProperty("line.separator");
                        if (shoutcastStats.getSongTitle().length() > 0) {
                            trackInfoTitle = track.title + lineSep + lineSep + shoutcastStats.getSongTitle();
                        } else {
                            trackInfoTitle = track.title;
                        }

                        String streamStats = getString(shoutcastStats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + lineSep + getString(R.string.metadata_current_listeners, shoutcastStats.currentListeners, shoutcastStats.uniqueListeners)
                                + lineSep + getString(R.string.metadata_peak_listeners, shoutcastStats.peakListeners)
                                + lineSep + getString(R.string.metadata_max_listeners, shoutcastStats.maxListeners)
                                + lineSep + getString(R.string.metadata_bitrate, shoutcastStats.bitrate);

                        trackInfoShoutcast = streamStats;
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
                    showDialog(TRACK_INFO_DIALOG);
                    isDifferentFromLastBad(track.uri);
                }
            });
		}
	}

    /**
     * Called by the track info callbacks once the lookup has answered, so that a later cancel of
     * the progress dialog finds no task.
     */
    void stopTrackInfoLoading() {
        trackInfoTask = null;
        pendingTrack = null;
    }

    /**
     * Called by the track info callbacks before the dialog shows, so that it opens at the top.
     */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

	/**
	 * Example: with lastBadHtml "x", the url "y" gives true and "x" gives false. A null url always
	 * gives false.
	 */
	private boolean isDifferentFromLastBad(String url) {
		boolean result;

		if (url == null) {
			result = false;
		} else {
			result = !url.equals(lastBadHtml);
		}

		return result;
	}

	/**
	 * Show an AlertDialog with an OK and a Cancel button.
	 * 
	 * @param message The message to display in the dialog.
	 * @param clickListener The OnClickListener to handle choices.
	 * @param cancelListener The OnCancelListener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		// One click listener serves both OK and Cancel, so it must switch on the button value it
		// receives.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Carries the service's current track and playback state over to a newly loaded
	 * playlist, then hands the playlist to the service.
	 * @param newPlaylist The newly loaded playlist
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Runs when a new playlist object arrives. If the service's playlist is a different object
		// and not the same playlist, the method returns and the service keeps its own. For the
		// same playlist, the service's index is kept when its item matches the current item.
		// Otherwise the current item is searched by item, then by URI. Example: service index 4
		// matching its current item sets the new list's index to 4.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureInitialized();

				if (!servicePlaylist.equals(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int newIndex = servicePlaylist.getCurrentIndex();
					if (newIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(newIndex), audioService.getCurrentItem())) {
						// The playlist index is not valid, so try and find the current item
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							newIndex = newPlaylist.indexOf(item);
							if (newIndex == -1) {
								newIndex = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							newIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(newIndex)) {
						newPlaylist.setCurrentIndex(newIndex);
					}
				}
				// The service's playback state is copied so the new list's rows show the right
				// state.
				newPlaylist.playerState = audioService.getState();
			}

			// Set the playlist for caching
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Listen for changes to the playlist management.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.fenvanix.washingtonusa.Radio111196.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// updateService is worked out before the field is replaced, so it compares the
				// service's list with the old playlist. The saved repeat and shuffle preferences
				// override the modes stored in the file.
				boolean updateService = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", DEFAULT_REPEAT_MODE.name()));
				Playlist.ShuffleMode shuffleMode = getDefaultPlaylistMode();
				Playlist newPlaylist = Radio111196_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					
					// Use the activity's repeat and shuffle mode.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Order matters: the service state is copied onto the new list before the
					// adapter shows it. The list is then saved again and the controls
					// resynchronised.
					syncServicePlaylist(playlist);

					refreshPlaylistAdapter();

					savePlaylist();

					if (updateService) {
						// Copy the playlist for caching
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					syncPlaybackUi();

					if (audioService != null && isPlayingPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
				return;
			}

			if ("com.fenvanix.washingtonusa.Radio111196.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Expand the playlist
				expandPlaylist();
				return;
			}

			if ("com.fenvanix.washingtonusa.Radio111196.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same as a load except the playlist is not saved again, and the refresh progress
				// is hidden even when no playlist came back.
				boolean updateService = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", DEFAULT_REPEAT_MODE.name()));
				Playlist.ShuffleMode shuffleMode = getDefaultPlaylistMode();
				Playlist newPlaylist = Radio111196_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					// Use the activity's repeat and shuffle mode.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistAdapter();

					if (updateService) {
						// Copy the playlist for caching
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				hideRefreshAction();
				return;
			}

			if ("com.fenvanix.washingtonusa.Radio111196.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				return;
			}

			if ("com.fenvanix.washingtonusa.Radio111196.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING has a
				// visible effect: it hides the refresh progress.
				String statusName = intent.getStringExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_LOADING: // fall through...
						case ERROR_SAVING:
							return;

						case ERROR_EXPANDING:
							hideRefreshAction();
							return;

						default:
							return;
					}
				}
				return;
			}
		}
	}

	/**
	 * The mode is written to both playlist copies and to the PLAYLIST_MODE preference. commit()
	 * writes synchronously, so getDefaultPlaylistMode reads the new value at once.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}

		Playlist audioServicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (audioServicePlaylist != null) {
			audioServicePlaylist.shuffleMode = mode;
		}

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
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
	 * Sets the repeat mode on everything.
	 * @param mode The repeat mode.
	 * @param message The message to display
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		// The service, the local playlist and the REPEAT_MODE preference all get the mode.
		// PlaylistManagerReceiver reads that preference when a new playlist arrives.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Shows a toast.
	 * @param message The message to show.
	 */
	private void showToast(String message) {
		// A single Toast is reused, so quick repeated messages replace its text instead of
		// queueing several toasts.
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		/* (non-Javadoc)
		 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Applies the toolbar colors to the player controls.
	 *
	 * @param colorPrimary	The color to use, or -1 to take it from the toolbar theme.
	 */
	private void applyToolbarColors(int colorPrimary) {
		// With -1, the text color of the toolbar theme is used when the theme attribute resolves;
		// otherwise the previous base color stays. A secondary color is derived from the base, and
		// the base tints the three icons with SRC_IN and colors the title and time texts.
		if (colorPrimary == -1) {
			// Get the default colorPrimary
			int themeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeAttr != 0) {
				Context themeColor = ThemeUtils.getThemedContext(this, themeAttr);
				int color = ThemeUtils.getTextColor(themeColor);
				toolbarBaseColor = color;
			}
		} else {
			toolbarBaseColor = colorPrimary;
		}

		toolbarColorResolved = toolbarBaseColor;
		int themeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeAttr != 0) {
			toolbarColorResolved = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeAttr), toolbarBaseColor);
		}

		ImageView icon = (ImageView) findViewById(R.id.play);
		if (icon != null) {
			icon.setColorFilter(toolbarBaseColor, PorterDuff.Mode.SRC_IN);
		}

		icon = (ImageView) findViewById(R.id.pause);
		if (icon != null) {
			icon.setColorFilter(toolbarBaseColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(toolbarBaseColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(toolbarBaseColor);
		}

		icon = (ImageView) findViewById(R.id.stop);
		if (icon != null) {
			icon.setColorFilter(toolbarBaseColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Sets an item as the ringtone.
	 * @param index The index of the track in the playlist
	 * @param ringtoneType The type of ringtone
	 */
	private void setRingtone(int index, int ringtoneType) {
		// Setting a sound requires mounted external storage and a valid track that is not a live
		// stream. A ringtone also needs a telephony radio. The work is handed to
		// SetRingtoneService with the item, the playlist folder and the type, and its result comes
		// back to SetRingtoneReceiver.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			AudioItem item = null;
			if (null != playlist) {
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if (null != item) {
					if (item.type.isLiveStream()) {
						// Tell the user it isn't possible to set the live stream
						String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
						String message = getString(R.string.unable_to_set_live_stream, ringtoneTypeName);
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
						return;
					} else if (!isTelephonyAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						// Tell the user it isn't possible to set the ringtone on a wifi only device
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.fenvanix.washingtonusa.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.fenvanix.washingtonusa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.fenvanix.washingtonusa.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
			String message = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Sets the track title
	 * @param text The audio title
	 */
	private void setTrackTitle(String text) {
		// statusText is updated even when no title view exists, so the text is still saved with
		// the instance state.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Play a specific track.
	 *
	 * @param trackIndex The zero-based track index to start playing
	 */
	private void playTrack(final int trackIndex) {
		// The cursor moves before the adapter check, so a list without an adapter still gets the
		// new index but nothing plays. No service also means nothing plays.
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem selectedItem = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;
		if (selectedItem == null) {
			return;
		}

		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);
			Intent serviceEvent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			serviceEvent.putExtra("com.fenvanix.washingtonusa.extra.TRACK_INDEX", trackIndex);
			startService(serviceEvent);
			// Clearing the cached title view makes syncPlaybackUi take the title from the
			// service's now-playing text.
			trackTitleView = null;

			// If the bind has not completed, the play intent is reused to bind, and
			// onServiceConnected syncs the controls. Otherwise they are synced now.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(serviceEvent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				syncPlaybackUi();
			}
		}
	}

	/**
	 * Gets a user-friendly ringtone name.
	 * @param ringtoneType The ringtone type
	 * @return The ringtone name
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int nameId = 0;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				nameId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				nameId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				nameId = R.string.alarm_sound;
				break;

			default:
				// Only the three RingtoneManager types used here are accepted; any other type
				// throws.
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		String name = getString(nameId);
		return name;
	}

	/**
	 * Expands the active playlist immediately.
	 */
	private void expandPlaylist() {
		// Hands the manager a playlist shell (folder, modes, source and id, with no tracks added
		// here) through setCurrentPlaylist. It then asks it to expand from the four resource
		// arrays and save the result to the json file. The result arrives as PLAYLIST_EXPANDED,
		// and the refresh progress shows meanwhile.
		Intent intent = new Intent("com.fenvanix.washingtonusa.Radio111196.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Radio111196_PlaylistManager.class);
		Context context = this;

		String path = "Radio111196/radio_playlist_482854_504518_111196";
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
		expander.folder = path;
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		Playlist.ShuffleMode shuffleMode = getDefaultPlaylistMode();
		expander.shuffleMode = shuffleMode;
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = (getClass().getName());
		Radio111196_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILES_RES_ID", R.array.Radio111196_track_files);
		intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio111196_track_titles);
		intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio111196_track_descriptions);
		intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio111196_track_types);
		intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME", "Radio111196_playlist.json");
		intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		updateRefreshAction();
	}

	/**
	 * Reads the default shuffle mode preference.
	 * @return The default shuffle mode preference.
	 */
	private Playlist.ShuffleMode getDefaultPlaylistMode() {
		// Preference order: the saved PLAYLIST_MODE, then the local playlist's mode, then the
		// service's, then DEFAULT_SHUFFLE_MODE. A stored name that is not a ShuffleMode constant
		// makes valueOf throw.
		Playlist.ShuffleMode prefShuffleMode = getPrefs().contains("PLAYLIST_MODE") ? Playlist.ShuffleMode.valueOf(getPrefs().getString("PLAYLIST_MODE", null)) : null;
		if (null == prefShuffleMode) {
			if (playlist != null) {
				prefShuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				prefShuffleMode = audioService.getShuffleMode();
			} else {
				prefShuffleMode = DEFAULT_SHUFFLE_MODE;
			}
		}

		return prefShuffleMode;
	}

	/**
	 * Refresh the playlist adapter. Metadata may have been updated.
	 * Note: assumes that the playlist is already set.
	 */
	private void refreshPlaylistAdapter() {
		if (null == recyclerView) {
			return;
		}
		// The adapter is created once; later calls only give it the new playlist.
		if (null == recyclerView.getAdapter()) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio111196);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		int itemIndex;
		// Scrolls back to the row saved by savePlaybackState under "listIndex" in the activity's
		// own preferences.
		SharedPreferences prefs = getPreferences(0);
		if (prefs != null) {
			itemIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(itemIndex);
			}
		}

		// Autoplay only fires with both playlist and service present; otherwise the flags wait for
		// onServiceConnected. Unlike the connection path, an explicit track plays here only when
		// the service is stopped, or paused on another playlist. With neither flag set the method
		// returns without touching autoPlayPending.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isDifferentPlaylist = !playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && isDifferentPlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				boolean isDifferentPlaylist = !playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && isDifferentPlaylist)) {
					playTrack(0);
				}
			} else {
				return;
			}
			autoPlayPending = false;
		}
	}

	private SharedPreferences getPrefs() {
		// A shared file holding PLAYLIST_MODE and REPEAT_MODE, separate from the getPreferences(0)
		// file that holds the list index and playback state.
		return getSharedPreferences("com.fenvanix.washingtonusa.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Shows the refresh progress, or remembers to do so once the menu item exists.
	 */
	private void updateRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressStartPending = false;
		} else {
			progressStartPending = true;
		}
	}

	/**
	 * Hides the refresh progress.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressStartPending = false;
	}

	private boolean isPlayingPlaylist() {
		// True only when the service is connected and holds the same playlist as this activity.
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	private boolean canWriteSettings() {
		// Before API 23 (M) writing system settings needs no runtime grant, so access is assumed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return (Settings.System.canWrite(this));
		} else {
			return true;
		}
	}

	/**
	 * Checks whether the device can make phone calls.
	 * @return Whether a telephony radio is available
	 */
	private boolean isTelephonyAvailable() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as available; only PHONE_TYPE_NONE reports no radio.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Request WRITE_SETTINGS permissions. Requires Activity.startActivityForResult().
	 *
	 * @param whichMethod The method used
	 * @param requestIndex The index to the playlist
	 */
	private void requestWriteSettings(int whichMethod, int requestIndex) {

		// Remember the request to handle it later
		permissionRequestCode = whichMethod;
		permissionRequestIndex = requestIndex;

		// Show an alert dialog explaining what is being asked
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

			/* (non-Javadoc)
			 * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
			 */
			@Override
			public void onClick(DialogInterface dialog, int which) {

				switch (which) {

					case DialogInterface.BUTTON_POSITIVE: {
						// ask for permission to write settings...
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.fenvanix.washingtonusa"));
						startActivityForResult(intent, 50);
						break;
					}

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						// clear the request values
                        permissionRequestCode = -1;
                        permissionRequestIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {

			/* (non-Javadoc)
			 * @see android.content.DialogInterface.OnCancelListener#onCancel(android.content.DialogInterface)
			 */
			@Override
			public void onCancel(DialogInterface dialog) {
				// clear the request values
                permissionRequestCode = -1;
                permissionRequestIndex = -1;
			}
		});
	}

	/**
	 * Saves the list position and the playlist's playback state.
	 */
	private void savePlaybackState() {
        if (null == layoutManager) {
            return;
        }
        // The first completely visible row is saved, or 0 when none is fully visible. The
        // playlist's state name and current index go into the same file, and commit() writes
        // synchronously.
        int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstVisible == -1) firstVisible = 0;

        SharedPreferences preferences = getPreferences(0);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putInt("listIndex", firstVisible);
				if (playlist != null) {
					String stateText = playlist.playerState.name();
					editor.putString("playerState", stateText);
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * Brings the player controls in line with the audio service.
	 */
	private void syncPlaybackUi() {

        // Acts only while the service holds this playlist.
        if (audioService == null || !isPlayingPlaylist()) return;

        if (audioService.hasCurrentTrack()) {
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            // A position of -1 shows "0:00". While playing, the progress updater is removed and
            // then scheduled once after 1000 ms, so repeated calls never queue two updaters.
            int position = audioService.getPosition();
            setTimeText((position != -1) ? TimeFormatter.format(position) : "0:00");

            if (audioService.isPlaying() && timeCurrentView != null) {
                timeCurrentView.removeCallbacks(progressUpdater);
                timeCurrentView.postDelayed(progressUpdater, 1000);
            }
        } else {
            setTimeText("0:00");
        }
        updatePlayPauseButtons(audioService.isPlaying());
	}

	/**
	 * Saves the playlist.
	 */
	private void savePlaylist() {
		// The playlist is set on the manager before the SAVE intent is sent, since only the file
		// name travels in the intent.
		Intent intent = new Intent("com.fenvanix.washingtonusa.Radio111196.PlaylistManager.action.SAVE", null, this,
                Radio111196_PlaylistManager.class);
		intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME", "Radio111196_playlist.json");
		Radio111196_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

    private void setTimeText(String timeString) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeString);
        }
    }

    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (null != audioService) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * The activity field must be set before execute. The background pass reconciles the cache
     * service's records for each playlist track with the files on disk and with the current
     * playback state. The Boolean it returns tells onPostExecute whether to redraw the list.
     */
    final class CacheSyncTask extends AsyncTask {
		Radio111196 activity;

		@Override
		final protected Object doInBackground(Object[] params) {
			boolean changed = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean storageAvailable = NetworkUtils.isCacheAvailable();
				boolean isDownloadAllowed = NetworkUtils.isDownloadAllowed();

				if (activity.audioService != null) {
					boolean isPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentTrack = (isPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
					// Update the download manager
					int n = activity.playlist.size();
					// isCancelled is checked on every track so a cancel from onStop ends the pass
					// early.
					for (int i = 0; (i < n) && !isCancelled(); i++) {
						AudioItem track = activity.playlist.getItem(i);
						if (track != null) {
							String url = track.uri;
							boolean isCurrentTrack = track.isSameAs(currentTrack);
							// Only URLs the cache service already tracks are checked. A saved
							// entry is marked not downloaded when downloadOK is false. downloadOK
							// combines a usable cache folder, a non-empty path and the file
							// existing under the cache path.
							if (activity.audioCacheService.isTracked(url)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
								if (cacheItem.downloaded) {
									boolean downloadOK = (storageAvailable && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0
											&& (new File(activity.audioCacheService.getCachePath(cacheItem.fileName))).exists());
									// Example: a record flagged downloaded whose file is missing
									// under the cache path is marked not downloaded, and the pass
									// reports a change.
									if (!downloadOK) {
										activity.audioCacheService.setDownloaded(url, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean downloadOK = (storageAvailable && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0
											&& (new File(activity.audioCacheService.getCachePath(cacheItem.fileName))).exists());
									if (downloadOK) {
										activity.audioCacheService.setDownloaded(url, true);
									} else {
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued tracks start downloading when downloads are allowed.
								// Records still marked playing or streaming are set to STOPPED
								// once the track is no longer the service's current one.
								if (isDownloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
									if (track.isDownloadable() && !track.type.isLiveStream()) {
										activity.audioCacheService.downloadFile(track.uri);
									}
								} else if (cacheState == CacheItem.CacheState.PLAYING
										|| cacheState == CacheItem.CacheState.STREAMING) {
									if (!isPlaylist || !isCurrentTrack) {
										// Not playing the track any more
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// The service's current track is marked STREAMING or PLAYING while
							// playing, and PAUSED while paused.
							if (isPlaylist && isCurrentTrack) {
								// Check to see if it is playing or streaming
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Update the download manager
					int count = activity.playlist.size();
					for (int index = 0; (index < count) && !isCancelled(); index++) {
						AudioItem audioItem = activity.playlist.getItem(index);
						if (audioItem != null) {
							String url = audioItem.uri;
							if (activity.audioCacheService.isTracked(url)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
								if (cacheItem.downloaded) {
									boolean downloadOK = (storageAvailable && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0
											&& (new File(activity.audioCacheService.getCachePath(cacheItem.fileName))).exists());
									if (!downloadOK) {
										activity.audioCacheService.setDownloaded(url, false);
									} else {
										continue;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean downloadOK = (storageAvailable && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0
											&& (new File(activity.audioCacheService.getCachePath(cacheItem.fileName))).exists());
									if (downloadOK) {
										activity.audioCacheService.setDownloaded(url, true);
									} else {
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
								} else {
									continue;
								}
								changed = true;
							}
						}
					}
				}
			}
			return new Boolean(changed);
		}

		@Override
		final protected void onCancelled() {
		}

		@Override
		final protected void onPostExecute(Object result) {

			// The list is redrawn only when the pass changed something and was not cancelled.
			boolean changed = ((Boolean) result).booleanValue();
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

    /**
     * Finishes a non-stream lookup. It removes the loading dialog, clears the task, and fills the
     * dialog fields from the TrackInfo, using empty strings when it is null. It keeps the item's
     * own title and description and then shows the info dialog.
     */
    static final class TrackInfoLoadedCallback implements TrackInfoCallback {
        final Radio111196 radio;
        final AudioItem item;

        TrackInfoLoadedCallback(Radio111196 radio, AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            radio.removeDialog(3);

            radio.stopTrackInfoLoading();
            radio.trackInfoTitle = item.title;

            if(trackInfo != null) {
                radio.trackInfoArtist = trackInfo.artist;
                radio.trackInfoAlbum = trackInfo.album;
                radio.trackInfoYear = trackInfo.year;
            }
            else {
                radio.trackInfoArtist = "";
                radio.trackInfoAlbum = "";
                radio.trackInfoYear = "";
            }

            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.description;
            radio.resetTrackInfoScroll();
            radio.showingTrackInfo = true;
            radio.resetTrackInfoScroll();
            radio.showDialog(2);
        }
    }

    /**
     * Routes a stream lookup result to showTrackInfo, which posts the dialog work to the main
     * thread.
     */
    static final class TrackMetadataCallback implements StreamInfoTask.Listener {
        final Radio111196 radio;
        final AudioItem item;

        TrackMetadataCallback(Radio111196 radio, AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public final void onResult(ShoutcastStats result) {

            radio.showTrackInfo(item, result);
        }

        @Override
        public final void onError(String html, int responseCode) {
            // only these two error codes keep the response text
            if(responseCode == -3 || responseCode == -1)
                radio.lastBadHtml = html;
        }
    }
}
