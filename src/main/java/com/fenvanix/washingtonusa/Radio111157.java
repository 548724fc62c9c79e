/*
 * Shows one station's playlist in a RecyclerView and drives its playback through a bound
 * AudioService. On create the playlist is either built straight from four resource arrays or, when
 * expandable, loaded from a JSON file by the Radio111157_PlaylistManager service, which answers
 * with local broadcasts that PlaylistManagerReceiver turns into a new playlist, an expansion
 * request or a hidden refresh spinner. Buttons, the options menu and the per-track context menu
 * send play, pause, stop, skip, download and ringtone requests as Intents to the services.
 * AudioServiceReceiver and a one-second progressUpdater pull state back into the title, time text,
 * seek bar and play/pause buttons. Receivers and the audio service binding are set up in onStart
 * and released in onStop, so broadcasts reach this activity only between those two calls.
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
 * Acts as click listener for its own control buttons and as item-click and context-menu listener
 * for the PlaylistAdapter it creates in refreshAdapter.
 */
public class Radio111157 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Static, so every instance shares it; here it only answers isParentReachable with the
	 * "material" argument.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
	
	/**
	 * Background pass over the playlist that reconciles each tracked cache record with the file on
	 * disk and with what the audio service is playing, then redraws the list if any record
	 * changed. The activity field has to be set before execute, because doInBackground
	 * dereferences it without a check.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Owning activity; doInBackground reads its playlist and service fields from the worker
		 * thread while the UI thread may still reassign them.
		 */
		Radio111157 activity;
		
		@Override
		protected final Object doInBackground( Object[] params ) {
			Playlist currentPlaylist = activity.playlist;
			boolean hadChanges = false;
			
			// Without a playlist or a cache service reference nothing is reconciled and the pass
			// returns false.
			if ( currentPlaylist != null && activity.audioCacheService != null ) {
				// Storage and download permission are sampled once before the loop, so a change
				// during the pass is only seen by the next run.
				boolean storageAvailable = NetworkUtils.isCacheAvailable();
				boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
				if ( activity.audioService != null ) {
					// playing is true only when the service holds this same playlist; otherwise
					// the service item is AudioItem.empty(), which the per-entry isSameAs
					// comparison is made against.
					boolean playing = activity.playlist.isSamePlaylist( activity.audioService.getPlaylist() );
					AudioItem serviceItem = playing ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int playlistSize = activity.playlist.size();
					// The size is read once; the loop ends early when the task is cancelled, for
					// example from onStop, and a null item from getItem is skipped.
					for ( int i = 0; i < playlistSize && ! isCancelled(); i++ ) {
						AudioItem audioItem = activity.playlist.getItem( i );
						if ( audioItem != null ) {
							String uri = audioItem.uri;
							boolean isServiceItem = audioItem.isSameAs( serviceItem );
							// Only records the cache service already tracks are checked; untracked
							// entries still get the live-state update below when they are the
							// service's item.
							if ( activity.audioCacheService.isTracked( uri ) ) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem( uri );
								// A record flagged downloaded loses the flag when storage is
								// unavailable, its file name is null or empty, or no file exists
								// at the cache path for that name.
								if ( cacheItem.downloaded ) {
									if ( ! ( storageAvailable && activity.audioCacheService != null && cacheItem.fileName != null
										&& cacheItem.fileName.length() > 0
										&& new File( activity.audioCacheService.getCachePath( cacheItem.fileName ) ).exists() ) ) {
										activity.audioCacheService.setDownloaded( uri, false );
										hadChanges = true;
									}
								} else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED ) {
									if ( storageAvailable && activity.audioCacheService != null && cacheItem.fileName != null
										&& cacheItem.fileName.length() > 0
										&& new File( activity.audioCacheService.getCachePath( cacheItem.fileName ) ).exists() ) {
										activity.audioCacheService.setDownloaded( uri, true );
									} else {
										activity.audioCacheService.setStatus( uri, CacheItem.CacheState.NONE );
									}
									hadChanges = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued entries are handed to the downloader again only when
								// downloads are allowed. Live streams and entries that can't be
								// cached are never queued.
								if ( downloadAllowed && cacheState == CacheItem.CacheState.QUEUED ) {
									if ( audioItem.isDownloadable() && ! audioItem.type.isLiveStream() ) {
										activity.audioCacheService.downloadFile( audioItem.uri );
									}
								} else if ( cacheState == CacheItem.CacheState.PLAYING
									|| cacheState == CacheItem.CacheState.STREAMING ) {
									if ( ! playing || ! isServiceItem ) {
										activity.audioCacheService.setStatus( uri, CacheItem.CacheState.STOPPED );
										hadChanges = true;
									}
								}
							}
							// The service's current entry gets its live state: STREAMING or
							// PLAYING while playing, PAUSED while paused; in any other service
							// state the record is left as it is and no redraw is requested for it.
							if ( playing && isServiceItem ) {
								CacheItem.CacheState state = null;
								if ( activity.audioService.isPlaying() ) {
									state = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING
										: CacheItem.CacheState.PLAYING;
								} else if ( activity.audioService.isPaused() ) {
									state = CacheItem.CacheState.PAUSED;
								}
								if ( state != null ) {
									activity.audioCacheService.setStatus( uri, state );
									hadChanges = true;
								}
							}
						}
					}
				} else {
					// Without the audio service only the file checks run, so play states recorded
					// earlier stay untouched until a later pass with the service bound.
					int playlistSize = activity.playlist.size();
					for ( int i = 0; i < playlistSize && ! isCancelled(); i++ ) {
						AudioItem audioItem = activity.playlist.getItem( i );
						if ( audioItem != null ) {
							String uri = audioItem.uri;
							if ( activity.audioCacheService.isTracked( uri ) ) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem( uri );
								if ( cacheItem.downloaded ) {
									if ( ! ( storageAvailable && activity.audioCacheService != null && cacheItem.fileName != null
										&& cacheItem.fileName.length() > 0
										&& new File( activity.audioCacheService.getCachePath( cacheItem.fileName ) ).exists() ) ) {
										activity.audioCacheService.setDownloaded( uri, false );
										hadChanges = true;
									}
								} else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED ) {
									if ( storageAvailable && activity.audioCacheService != null && cacheItem.fileName != null
										&& cacheItem.fileName.length() > 0
										&& new File( activity.audioCacheService.getCachePath( cacheItem.fileName ) ).exists() ) {
										activity.audioCacheService.setDownloaded( uri, true );
									} else {
										activity.audioCacheService.setStatus( uri, CacheItem.CacheState.NONE );
									}
									hadChanges = true;
								}
							}
						}
					}
				}
			} else if ( activity.playlist != null ) {
				AudioCacheService cacheService = activity.audioCacheService;
			}
			
			// The boxed flag is what onPostExecute unboxes to decide whether the list needs
			// redrawing.
			return new Boolean( hadChanges );
		}
		
		@Override
		protected final void onCancelled() {
		}
		
		@Override
		protected final void onPostExecute( Object result ) {
			Boolean hadChanges = ( Boolean )result;
			if ( ! isCancelled() && hadChanges && activity.recyclerView != null ) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if ( adapter != null ) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	/**
	 * Builds the share text. For example, title "Song" with album "A" and year "1999" gives "Song
	 * (A, 1999)", and a shareable URI is appended after a space. Without a title the URI is used.
	 * A null item, or one with neither title nor URI, gives "".
	 */
	private String getNowPlayingText( AudioItem item ) {
		String nowPlaying = "";
		if ( item != null ) {
			String title = item.title;
			if ( title != null && title.length() > 0 ) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Only the parts present are joined with ", " inside parentheses. Example: title
				// "Song" with artist "B" and no album or year gives "Song (B)"; album "A" plus
				// artist "B" gives "Song (A, B)".
				if ( hasAlbum || hasArtist || hasYear ) {
					title = title + " (";
					if ( hasAlbum ) {
						title = title + album;
						if ( hasArtist ) {
							title = title + ", " + artist;
						}
						if ( hasYear ) {
							title = title + ", " + year;
						}
					} else if ( hasArtist ) {
						title = title + artist;
						if ( hasYear ) {
							title = title + ", " + year;
						}
					} else if ( hasYear ) {
						title = title + year;
					}
					title += ")";
				}
				
				// The URI is added only when the item reports it shareable; the title is non-empty
				// on this branch, so a separating space always precedes it.
				if ( item.hasShareableUri() ) {
					if ( title.length() > 0 ) {
						title += " ";
					}
					title += item.uri;
				}
				nowPlaying = title;
			} else {
				String fileName = item.uri;
				if ( fileName != null && fileName.length() > 0 ) {
					nowPlaying = item.uri;
				}
			}
		}
		// The text is wrapped in the listening_to string resource; callers test for "" to choose
		// their own fallback, such as the app name.
		return nowPlaying.length() > 0 ? getString( R.string.listening_to, nowPlaying ) : "";
	}
	
	/**
	 * ringtoneRequestType is 1, 2 or 3, chosen by the context menu group, and the second argument
	 * carries the track position that setRingtone later uses as trackIndex. Both are kept in the
	 * pending fields so onRequestPermissionsResult and onActivityResult can resume the request
	 * after a system prompt.
	 */
	private void requestRingtonePermission( final int ringtoneRequestType, int ringtoneType ) {
		pendingRequestCode = ringtoneRequestType;
		pendingRingtoneType = ringtoneType;
		
		// Without storage write permission the system prompt is shown, preceded by a rationale
		// dialog when the system asks for one; the permission request code is the ringtone request
		// type, which onRequestPermissionsResult maps back to a RingtoneManager type.
		if ( ContextCompat.checkSelfPermission( this,
			android.Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED ) {
			
			if ( ActivityCompat.shouldShowRequestPermissionRationale( this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE ) ) {
				
				showPermissionDialog( getString( R.string.file_save_permission_request ),
					new DialogInterface.OnClickListener() {
						@Override
						public final void onClick( DialogInterface dialog, int which ) {
							switch ( which ) {
								// Only OK goes on to the system prompt; Cancel, any other button
								// and dismissing the dialog drop the pending request.
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions( Radio111157.this,
										new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
										pendingRequestCode );
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingRequestCode = -1;
									pendingRingtoneType = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel( DialogInterface dialog ) {
							pendingRequestCode = -1;
							pendingRingtoneType = -1;
						}
					} );
			} else {
				ActivityCompat.requestPermissions( this,
					new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
					ringtoneRequestType );
			}
		} else {
			// With permission already held the request type picks the RingtoneManager type and the
			// tone is set at once; a value other than 1, 2 or 3 only clears the pending fields.
			int ringtoneTypeRequested = 0;
			switch ( ringtoneRequestType ) {
				case 1:
					ringtoneTypeRequested = RingtoneManager.TYPE_RINGTONE;
					setRingtone( ringtoneType, ringtoneTypeRequested );
					break;
				case 2:
					ringtoneTypeRequested = RingtoneManager.TYPE_NOTIFICATION;
					setRingtone( ringtoneType, ringtoneTypeRequested );
					break;
				case 3:
					ringtoneTypeRequested = RingtoneManager.TYPE_ALARM;
					setRingtone( ringtoneType, ringtoneTypeRequested );
					break;
			}
			pendingRequestCode = -1;
			pendingRingtoneType = -1;
		}
	}
	
	/**
	 * Asks the playlist manager service to load the station's saved JSON file, passing
	 * maxAgeMillis along as its age limit. The outcome arrives later as a PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver.
	 */
	private void loadPlaylist( long maxAgeMillis ) {
		Intent intent = new Intent( "com.fenvanix.washingtonusa.Radio111157.PlaylistManager.action.LOAD", null, this, Radio111157_PlaylistManager.class );
		intent.putExtra( "com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME", "Radio111157_playlist.json" );
		intent.putExtra( "com.fenvanix.washingtonusa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis );
		startService( intent );
	}
	
	/**
	 * On connect the cache service is taken from the binder's reference, switched to the
	 * audio_cache.dat file, and then asked through loadIfNotMissing to load this station's own
	 * cache file.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected( ComponentName name, IBinder service ) {
			audioCacheService = ( AudioCacheService )( ( ServiceBinder )service ).serviceReference.get();
			cacheServiceBound = true;
			audioCacheService.changeFile( "audio_cache.dat" );
			audioCacheService.loadIfNotMissing( "Radio111157_cache.dat" );
		}
		
		@Override
		public final void onServiceDisconnected( ComponentName name ) {
			cacheServiceBound = false;
			cacheBinding = null;
		}
	};
	
	/**
	 * serviceBinding is set before bindService and serviceBound once connected; onStart binds only
	 * when both are false and onStop unbinds when either is true, so a second bind is not made
	 * while one is pending.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * These three gate the ringtone, notification and alarm entries both when the context menu is
	 * built and again when a choice is handled.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationSoundAllowed = false;
	private boolean alarmSoundAllowed = false;
	/**
	 * shareAllowed gates the context-menu share entry; shareMenuVisible decides in
	 * onCreateOptionsMenu whether the toolbar share action is pinned or removed.
	 */
	private boolean shareAllowed = true;
	private boolean shareMenuVisible = true;
	private SetRingtoneReceiver setRingtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private View trackInfoView;
	/**
	 * Contents of track info dialog 2: showTrackInfo fills them, onPrepareDialog copies them into
	 * the view, and onSaveInstanceState and onCreate carry them across recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * Item whose info is being fetched; set while progress dialog 3 is up, saved with the instance
	 * state, and its presence after recreation means the dialog was in progress.
	 */
	AudioItem gettingTrackInfoItem;
	/**
	 * Lookup in flight; cancelling dialog 3 and onDestroy both cancel it, and showTrackInfo clears
	 * it when a result arrives.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * True from showTrackInfo until dialog 2 is confirmed or cancelled; onPrepareDialog fills the
	 * view only while it is set.
	 */
	boolean showingTrackInfo;
	/**
	 * URI of the last stream whose info lookup failed, so hasNewHtml can skip a repeat network
	 * call for it; volatile makes a write on one thread visible to reads on another.
	 */
	volatile String lastBadPageHtml;
	/**
	 * Set when a spinner is requested before the refresh menu item exists, and read by
	 * onCreateOptionsMenu to start it then; saved across recreation.
	 */
	private boolean refreshInProgress;
	/**
	 * Whether the options menu keeps the refresh item; it follows playlistIsExpandable when set in
	 * onCreate.
	 */
	private boolean needsRefresh;
	private CacheSyncTask cacheSyncTask;
	private MenuItem refreshMenuItem;
	/**
	 * Track index from the launching Intent's AutoPlayTrack extra, or -1. autoPlayPending asks for
	 * track 0 instead on a fresh launch not opened from a notification. Whichever of
	 * refreshAdapter or onServiceConnected first has both a playlist and the service consumes
	 * them.
	 */
	private int autoPlayTrack = -1;
	private boolean autoPlayPending;
	/**
	 * Whether the track resources need expansion; decides in onCreate between loading through the
	 * manager and building the playlist directly, and gates saving in onStop and reloading in
	 * onRestart.
	 */
	private boolean playlistIsExpandable;
	/**
	 * Set by onRetainCustomNonConfigurationInstance and cleared by the next onPause.
	 */
	private boolean configChanging;
	
	/**
	 * Seeds the manager's shared playlist with the folder, the current shuffle mode, repeat OFF
	 * and this class's name as id, then asks the manager to expand the four track resource arrays
	 * and save the result under the same JSON file name that loadPlaylist reads.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent( "com.fenvanix.washingtonusa.Radio111157.PlaylistManager.action.EXPAND", null, getApplicationContext(),
			Radio111157_PlaylistManager.class );
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander( this );
		playlistExpander.folder = "Radio111157/radio_playlist_482854_504518_111157";
		playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistExpander.shuffleMode = getPlaylistMode();
		playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
		// onCreate gives a directly built playlist the same id, so playlists from either path
		// carry one id.
		playlistExpander.id = getClass().getName();
		Radio111157_PlaylistManager.setSharedPlaylist( playlistExpander.build() );
		intent.putExtra( "com.fenvanix.washingtonusa.PlaylistManager.extra.FILES_RES_ID", R.array.Radio111157_track_files );
		intent.putExtra( "com.fenvanix.washingtonusa.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio111157_track_titles );
		intent.putExtra( "com.fenvanix.washingtonusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio111157_track_descriptions );
		intent.putExtra( "com.fenvanix.washingtonusa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio111157_track_types );
		intent.putExtra( "com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME", "Radio111157_playlist.json" );
		intent.putExtra( "com.fenvanix.washingtonusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
		startService( intent );
		// The spinner stays up until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast hides it, or
		// onStop does.
		showRefreshProgress();
	}
	
	/**
	 * Attaches a PlaylistAdapter on the first call and afterwards swaps its playlist, restores the
	 * saved scroll position, then settles any pending auto-play. Does nothing before onCreate has
	 * found the RecyclerView.
	 */
	private void refreshAdapter() {
		if ( recyclerView == null ) {
			return;
		}
		if ( recyclerView.getAdapter() == null ) {
			PlaylistAdapter mediaAdapter = new PlaylistAdapter( this, this, this, playlist, R.layout.audio_list_row_radio111157 );
			recyclerView.setAdapter( mediaAdapter );
		} else {
			PlaylistAdapter adapter = ( PlaylistAdapter )recyclerView.getAdapter();
			if ( adapter != null ) {
				adapter.setPlaylist( playlist );
			}
		}
		
		// getPreferences(int) is the activity's own file, not the shared one of the no-argument
		// getPreferences(); savePlaylistState writes listIndex here, and 0 is used when none is
		// saved.
		SharedPreferences preferences = getPreferences( MODE_PRIVATE );
		if ( preferences != null ) {
			int listIndex = preferences.getInt( "listIndex", 0 );
			if ( layoutManager != null ) {
				layoutManager.scrollToPosition( listIndex );
			}
		}
		if ( playlist != null && audioService != null ) {
			if ( autoPlayTrack >= 0 ) {
				boolean playingThisPlaylist = playlist.isSamePlaylist( audioService.getPlaylist() );
				// && binds tighter than ||, so a track starts when the service is stopped, or when
				// it is paused on another playlist. Example: a service paused on this playlist is
				// not restarted.
				if ( audioService.isStopped() || audioService.isPaused() && ! playingThisPlaylist ) {
					playTrack( autoPlayTrack );
				}
				// Cleared whether or not a track started, so each auto-play request acts at most
				// once.
				autoPlayTrack = -1;
				autoPlayPending = false;
			} else if ( autoPlayPending ) {
				boolean playingThisPlaylist = playlist.isSamePlaylist( audioService.getPlaylist() );
				if ( audioService.isStopped() || audioService.isPaused() && ! playingThisPlaylist ) {
					playTrack( 0 );
				}
				autoPlayPending = false;
			}
		}
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString( R.string.Radio111157_activity_title );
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
		return getResources().getStringArray( R.array.activity_000_classes );
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material" );
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive( Context context, Intent intent ) {
		}
	}
	
	/**
	 * Named preferences file holding PLAYLIST_MODE and REPEAT_MODE; any activity that opens the
	 * same name reads and writes the same values.
	 */
	private SharedPreferences getPreferences() {
		return getSharedPreferences( "com.fenvanix.washingtonusa.AudioActivity", MODE_PRIVATE );
	}
	
	/**
	 * Falls back in order: the stored mode, the local playlist's mode, the service's mode, then
	 * SEQUENTIAL. Enum.valueOf throws IllegalArgumentException when the stored name matches no
	 * constant.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		String storedMode = getPreferences().getString( "PLAYLIST_MODE", null );
		Playlist.ShuffleMode mode = storedMode != null ? Playlist.ShuffleMode.valueOf( storedMode ) : null;
		if ( mode == null ) {
			if ( playlist != null ) {
				return playlist.shuffleMode;
			}
			if ( audioService != null ) {
				return audioService.getShuffleMode();
			}
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		
		return mode;
	}
	
	/**
	 * OFF when nothing is stored; as with the shuffle mode, a stored name matching no constant
	 * makes valueOf throw.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		String storedMode = getPreferences().getString( "REPEAT_MODE", null );
		return storedMode != null ? Playlist.RepeatMode.valueOf( storedMode ) : Playlist.RepeatMode.OFF;
	}
	
	/**
	 * Saves the first fully visible row, or 0 when no row is fully visible, plus the playlist's
	 * player state name and current index. Nothing is saved while layoutManager is null, and
	 * commit() writes synchronously before returning.
	 */
	private void savePlaylistState() {
		if ( layoutManager != null ) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if ( listIndex == RecyclerView.NO_POSITION ) {
				listIndex = 0;
			}
			SharedPreferences preferences = getPreferences( MODE_PRIVATE );
			if ( preferences != null ) {
				SharedPreferences.Editor editor = preferences.edit();
				if ( editor != null ) {
					editor.putInt( "listIndex", listIndex );
					if ( playlist != null ) {
						editor.putString( "playerState", playlist.playerState.name() );
						editor.putInt( "currentTrack", playlist.getCurrentIndex() );
					}
					editor.commit();
				}
			}
		}
	}
	
	/**
	 * Request code 50 is the write-settings screen opened by requestSettingsPermission. If the
	 * grant is now held and a request is pending, it resumes through requestRingtonePermission;
	 * otherwise the pending pair is dropped.
	 */
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent resultData ) {
		switch ( requestCode ) {
			case 50:
				if ( canWriteSettings() ) {
					if ( pendingRequestCode != -1 && pendingRingtoneType != -1 ) {
						requestRingtonePermission( pendingRequestCode, pendingRingtoneType );
					}
				} else {
					pendingRequestCode = -1;
					pendingRingtoneType = -1;
				}
				break;
		}
		super.onActivityResult( requestCode, resultCode, resultData );
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public void onClick( View view ) {
		if ( view != null ) {
			int id = view.getId();
			// Play hands the whole playlist to the service and starts at its current index, or 0
			// when there is no playlist; nothing happens before the service is bound.
			if ( id == R.id.play ) {
				if ( audioService != null ) {
					audioService.setPlaylist( playlist );
					audioService.playerType = 3;
					Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
					intent.putExtra( "com.fenvanix.washingtonusa.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0 );
					intent.putExtra( "com.fenvanix.washingtonusa.extra.PLAYER_TYPE", 3 );
					startService( intent );
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if ( id == R.id.pause ) {
				if ( audioService != null ) {
					Intent intent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
					startService( intent );
				}
			} else if ( id == R.id.stop ) {
				if ( audioService != null ) {
					Intent intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
					startService( intent );
				}
			} else if ( id == R.id.prev ) {
				// Previous and next go through the service only when it holds this playlist;
				// otherwise they just move the local current index and redraw, and without a
				// playlist a toast is shown.
				if ( isPlayingThisPlaylist() ) {
					Intent intent = new Intent( audioService.getPreviousAction(), null, this, audioService.getClass() );
					startService( intent );
				} else if ( playlist != null ) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if ( adapter != null ) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
				}
			} else if ( id == R.id.next ) {
				if ( isPlayingThisPlaylist() ) {
					Intent intent = new Intent( audioService.getNextAction(), null, this, audioService.getClass() );
					startService( intent );
				} else if ( playlist != null ) {
					playlist.advance( Playlist.AdvanceReason.MANUAL );
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if ( adapter != null ) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
				}
			} else if ( id == R.id.indicator_shuffle ) {
				if ( getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL ) {
					setPlaylistMode( Playlist.ShuffleMode.SHUFFLE, getString( R.string.audio_shuffle_is_on ) );
				} else {
					setPlaylistMode( Playlist.ShuffleMode.SEQUENTIAL, getString( R.string.audio_shuffle_is_off ) );
				}
			} else if ( id == R.id.indicator_repeat ) {
				Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch ( repeatMode ) {
					case OFF:
						setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ) );
						break;
					case ONE_TRACK:
						setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ) );
						break;
					case ALL_TRACKS:
						setRepeatMode( Playlist.RepeatMode.OFF, getString( R.string.repeat_is_off ) );
						break;
				}
			}
		}
	}
	
	/**
	 * Applies the mode to the service and the local playlist, then persists its name in the shared
	 * preferences file. A null or empty message, as the options menu passes, shows no toast.
	 */
	private void setRepeatMode( Playlist.RepeatMode repeatMode, String toastMessage ) {
		if ( audioService != null ) {
			audioService.setRepeatMode( repeatMode );
		}
		if ( playlist != null ) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences preferences = getPreferences();
		if ( preferences != null ) {
			SharedPreferences.Editor editor = preferences.edit();
			if ( editor != null ) {
				editor.putString( "REPEAT_MODE", repeatMode.name() );
				editor.commit();
			}
		}
		
		if ( toastMessage != null && toastMessage.length() > 0 ) {
			showToast( toastMessage );
		}
	}
	
	/**
	 * Sets the shuffle mode on the local playlist and on whatever playlist the service holds, even
	 * one from elsewhere, then persists it; a null or empty message shows no toast.
	 */
	private void setPlaylistMode( Playlist.ShuffleMode shuffleMode, String toastMessage ) {
		if ( playlist != null ) {
			playlist.shuffleMode = shuffleMode;
		}
		
		Playlist serviceMediaPlaylist = null;
		if ( audioService != null ) {
			serviceMediaPlaylist = audioService.getPlaylist();
		}
		if ( serviceMediaPlaylist != null ) {
			serviceMediaPlaylist.shuffleMode = shuffleMode;
		}
		
		SharedPreferences preferences = getPreferences();
		if ( preferences != null ) {
			SharedPreferences.Editor editor = preferences.edit();
			if ( editor != null ) {
				editor.putString( "PLAYLIST_MODE", shuffleMode.name() );
				editor.commit();
			}
		}
		
		if ( toastMessage != null && toastMessage.length() > 0 ) {
			showToast( toastMessage );
		}
	}
	
	@Override
	public boolean onContextItemSelected( MenuItem item ) {
		// The item id carries the track position and the group id the action, both set by
		// onCreateItemContextMenu; an id of -1 goes to the superclass.
		int position = item.getItemId();
		if ( position == -1 ) {
			return super.onContextItemSelected( item );
		}
		int groupId = item.getGroupId();
		// Group 6 records the item and opens progress dialog 3; onPrepareDialog then starts the
		// lookup for gettingTrackInfoItem.
		if ( groupId == 6 ) {
			// track info
			if ( playlist != null ) {
				AudioItem audioItem = playlist.getItem( position );
				if ( audioItem != null ) {
					audioItem.type.isLiveStream();
					gettingTrackInfoItem = audioItem;
					showDialog( 3 );
				}
			}
			return true;
		}
		switch ( groupId ) {
			// Groups 1 to 3 set the track as ringtone, notification or alarm sound; with the
			// write-settings grant they go straight to the storage permission step, otherwise to
			// the settings screen first.
			case 1:
				if ( ringtoneAllowed ) {
					if ( canWriteSettings() ) {
						requestRingtonePermission( 1, position );
					} else {
						requestSettingsPermission( 1, position );
					}
					return true;
				}
				break;
			case 2:
				if ( notificationSoundAllowed ) {
					if ( canWriteSettings() ) {
						requestRingtonePermission( 2, position );
					} else {
						requestSettingsPermission( 2, position );
					}
					return true;
				}
				break;
			case 3:
				if ( alarmSoundAllowed ) {
					if ( canWriteSettings() ) {
						requestRingtonePermission( 3, position );
					} else {
						requestSettingsPermission( 3, position );
					}
					return true;
				}
				break;
			// Shares the item's text from getNowPlayingText, or the listening_to text with the app
			// name when that is empty; without a playlist or item only a toast is shown.
			case 4:
				if ( shareAllowed ) {
					Intent shareIntent = null;
					if ( playlist != null ) {
						AudioItem item2 = playlist.getItem( position );
						if ( item2 != null ) {
							String streamUrl = getNowPlayingText( item2 );
							if ( streamUrl.length() == 0 ) {
								streamUrl = getString( R.string.listening_to, AppInfo.getAppName( this, accentColor ) );
							}
							shareIntent = new Intent( "android.intent.action.SEND" );
							shareIntent.setType( "text/plain" );
							shareIntent.putExtra( "android.intent.extra.TEXT", streamUrl );
						} else {
							Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
						}
					} else {
						Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
					}
					
					if ( shareIntent != null ) {
						startActivity( shareIntent );
						return true;
					}
				}
				break;
			case 11:
				// download, then play when ready
				if ( playlist != null ) {
					AudioItem audioItem = playlist.getItem( position );
					if ( audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLiveStream() ) {
						// Each PendingIntent gets its own request code from RequestCodes.next();
						// with flags 0 an existing PendingIntent that matches intent and code is
						// returned with its old extras, so a shared code could replay an earlier
						// track.
						int requestCode = RequestCodes.next();
						Playlist parentPlaylist = playlist;
						String title = audioItem.title;
						Intent serviceIntent = new Intent( "com.fenvanix.washingtonusa.audio.action.PLAY", null, this, AudioService.class );
						serviceIntent.putExtra( "com.fenvanix.washingtonusa.extra.TRACK_INDEX", position );
						serviceIntent.putExtra( "com.fenvanix.washingtonusa.extra.PLAYER_TYPE", 3 );
						if ( parentPlaylist != null ) {
							serviceIntent.putExtra( "com.fenvanix.washingtonusa.extra.PLAYLIST_ID", parentPlaylist.id );
						}
						serviceIntent.putExtra( "com.fenvanix.washingtonusa.extra.PLAYLIST_MANAGER_PREFIX",
							Radio111157_PlaylistManager.getPrefix() );
						if ( title != null && ! title.isEmpty() ) {
							serviceIntent.putExtra( "com.fenvanix.washingtonusa.extra.TITLE", title );
						}
						// The play Intent also carries a PendingIntent that loads this station's
						// playlist file through the manager.
						Intent loadPlaylistIntent = Radio111157_PlaylistManager.createLoadIntent( this, "Radio111157_playlist.json" );
						serviceIntent.putExtra( "com.fenvanix.washingtonusa.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService( this,
							RequestCodes.next(), loadPlaylistIntent, 0 ) );
						PendingIntent autoPlayIntent = PendingIntent.getService( this, requestCode, serviceIntent, 0 );
						if ( autoPlayIntent != null ) {
							// With a cache service reference the download is requested directly;
							// otherwise an AudioCache DOWNLOAD Intent carries the same URI,
							// autoplay flag and play PendingIntent to the service.
							if ( audioCacheService != null ) {
								audioCacheService.download( audioItem.uri, false, true, autoPlayIntent );
							} else {
								Intent serviceIntent1 = new Intent( "com.fenvanix.washingtonusa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
								serviceIntent1.putExtra( "com.fenvanix.washingtonusa.extra.FROM_URI", audioItem.uri );
								serviceIntent1.putExtra( "com.fenvanix.washingtonusa.extra.AUTOPLAY", true );
								serviceIntent1.putExtra( "com.fenvanix.washingtonusa.extra.AUTOPLAY_INTENT", autoPlayIntent );
								startService( serviceIntent1 );
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
							return true;
						} else {
							Toast.makeText( this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG ).show();
							return true;
						}
					}
				}
				break;
			case 12:
				// download only
				if ( playlist != null ) {
					AudioItem audioItem = playlist.getItem( position );
					if ( audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLiveStream() ) {
						if ( audioCacheService != null ) {
							audioCacheService.downloadFile( audioItem.uri );
						} else {
							Intent intent = new Intent( "com.fenvanix.washingtonusa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
							intent.putExtra( "com.fenvanix.washingtonusa.extra.FROM_URI", audioItem.uri );
							intent.putExtra( "com.fenvanix.washingtonusa.extra.AUTOPLAY", false );
							startService( intent );
						}
						return true;
					}
				}
				break;
			// Cancelling a download needs the cache service reference; there is no Intent path for
			// it.
			case 13:
				if ( playlist != null && audioCacheService != null ) {
					AudioItem audioItem = playlist.getItem( position );
					if ( audioItem != null ) {
						audioCacheService.cancelDownload( audioItem.uri );
						return true;
					}
				}
				break;
			// Groups 14 and 15 both play the chosen track.
			case 14:
			case 15:
				playTrack( position );
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				return true;
			// Pause and stop act only when the service is on this playlist at this position;
			// otherwise nothing is sent.
			case 16:
				if ( audioService != null && playlist != null
					&& playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( position ) ) {
					audioService.playerType = 3;
					audioService.setAutoStart( false );
					Intent intent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
					startService( intent );
					return true;
				}
				break;
			case 17:
				if ( audioService != null && playlist != null
					&& playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( position ) ) {
					audioService.playerType = 3;
					audioService.setAutoStart( false );
					Intent intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
					startService( intent );
					return true;
				}
				break;
			case 18:
				// clear the saved playback position
				boolean clear = false;
				// On the service's current track playback is stopped first; in both branches the
				// cache progress for the URI is reset to 0 when the cache service is there, and
				// the list redraws.
				if ( audioService != null && playlist != null ) {
					boolean playingPlaylistItem = playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( position );
					if ( playingPlaylistItem ) {
						audioService.playerType = 3;
						audioService.setAutoStart( false );
						audioService.stopPlayback();
						if ( audioCacheService != null ) {
							audioCacheService.setProgress2( playlist.getUri( position ), 0 );
						}
						clear = true;
					} else if ( audioCacheService != null ) {
						audioCacheService.setProgress2( playlist.getUri( position ), 0 );
						clear = true;
					}
				}
				if ( clear ) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if ( adapter != null ) {
						adapter.notifyDataSetChanged();
						return true;
					}
				}
				break;
			// Delete goes to the cache service directly, or as an AudioCache DELETE Intent with
			// the URI when there is no reference.
			case 19:
				if ( playlist != null ) {
					AudioItem audioItem = playlist.getItem( position );
					if ( audioItem != null ) {
						if ( audioCacheService != null ) {
							audioCacheService.deleteCachedFile( audioItem.uri );
							return true;
						} else {
							Intent intent = new Intent( "com.fenvanix.washingtonusa.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class );
							intent.putExtra( "com.fenvanix.washingtonusa.extra.FROM_URI", audioItem.uri );
							startService( intent );
							return true;
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected( item );
		}
		// Every group that breaks out of the switch, including those whose conditions failed,
		// still reports the selection as handled.
		return true;
	}
	
	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		localBroadcastManager = LocalBroadcastManager.getInstance( this );
		setToolbarTitle( R.string.Radio111157_activity_title );
		// Inflates the radio controls into the stub and wires the three buttons, which may already
		// be set by earlier lookups.
		ViewStub stub = ( ViewStub )findViewById( R.id.music_controls );
		if ( stub != null ) {
			stub.setLayoutResource( R.layout.radio_controls );
			stub.setInflatedId( View.NO_ID );
			View button = stub.inflate();
			if ( button == null ) {
				stub.setVisibility( View.GONE );
			}
		}
		if ( playButton == null ) {
			playButton = ( ImageButton )findViewById( R.id.play );
		}
		if ( playButton != null ) {
			playButton.setOnClickListener( this );
		}
		if ( pauseButton == null ) {
			pauseButton = ( ImageButton )findViewById( R.id.pause );
		}
		if ( pauseButton != null ) {
			pauseButton.setOnClickListener( this );
		}
		if ( stopButton == null ) {
			stopButton = ( ImageButton )findViewById( R.id.stop );
		}
		if ( stopButton != null ) {
			stopButton.setOnClickListener( this );
		}

		// recyclerView is used without a null check here and in several later methods, so the
		// audio_main layout must contain R.id.recycler.
		recyclerView = ( RecyclerView )findViewById( R.id.recycler );
		recyclerView.setHasFixedSize( true );
		layoutManager = new LinearLayoutManager( this );
		recyclerView.setLayoutManager( layoutManager );

		if ( accentColor == -1 ) {
			accentColor = AppInfo.getAccentColor(this);
		}
		boolean showInfo = false;
		// Restores the dialog, title and refresh state written by onSaveInstanceState; a saved
		// gettingTrackInfoItem means the info lookup was in progress.
		if ( savedInstanceState != null ) {
			showingTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
			lastBadPageHtml = savedInstanceState.getString( "LastBad7Html" );
			gettingTrackInfoItem = ( AudioItem )savedInstanceState.getParcelable( "GettingTrackInfo" );
			if ( gettingTrackInfoItem != null ) {
				showInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
			trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
			trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
			trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
			trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
			trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
			trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );
			statusText = savedInstanceState.getString( "StatusText" );
			if ( statusText != null ) {
				setTrackTitle( statusText );
			}
			refreshInProgress = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
			needsRefresh = savedInstanceState.getBoolean( "NeedRefreshAction" );
			playlistIsExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
		}
		boolean fromNotification = false;
		Intent intent = getIntent();
		// Launch extras are read only on a fresh start, never after recreation, so a restored
		// activity does not replay its auto-play.
		if ( intent != null && savedInstanceState == null ) {
			autoPlayTrack = intent.getIntExtra( "AutoPlayTrack", -1 );
			fromNotification = intent.getBooleanExtra( "fromNotification", false );
		}
		// Auto-play of track 0 is wanted only on a fresh launch that did not come from a
		// notification.
		autoPlayPending = savedInstanceState == null && ! fromNotification;
		// When the manager is idle an expandable playlist is loaded from its saved file, and any
		// other playlist is built straight from the resource arrays and shown at once.
		if ( ! Radio111157_PlaylistManager.isLoadingOrExpanding( this ) ) {
			playlistIsExpandable = Playlist.isExpandable( this, R.array.Radio111157_track_types, R.array.Radio111157_track_files );
			if ( playlistIsExpandable ) {
				needsRefresh = true;
				boolean expired = false;
				if ( ! ( showingTrackInfo || showInfo ) ) {
					expired = true;
				}
				// Example: a normal start passes 86400000 (24 hours); a recreation while the info
				// dialog was shown or in progress passes 0.
				long maxAgeMillis = expired ? 86400000L : 0L;
				loadPlaylist( maxAgeMillis );
			} else {
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander( this );
				playlistExpander.folder = "Radio111157/radio_playlist_482854_504518_111157";
				Playlist.PlaylistExpander tracksExpander = playlistExpander.addTracks( this, R.array.Radio111157_track_files, R.array.Radio111157_track_titles, R.array.Radio111157_track_descriptions, R.array.Radio111157_track_types );
				tracksExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				tracksExpander.shuffleMode = getPlaylistMode();
				tracksExpander.repeatMode = Playlist.RepeatMode.OFF;
				tracksExpander.id = getClass().getName();
				playlist = tracksExpander.build();
				refreshAdapter();
			}
		} else {
			// A load or expansion is already running, so only the flags are set, on a fresh start,
			// and the spinner is shown if it is an expansion; the running job's broadcast delivers
			// the playlist.
			if ( savedInstanceState == null ) {
				playlistIsExpandable = Playlist.isExpandable( this, R.array.Radio111157_track_types, R.array.Radio111157_track_files );
				needsRefresh = playlistIsExpandable;
			}
			if ( Radio111157_PlaylistManager.isExpanding( this ) ) {
				showRefreshProgress();
			}
		}
		setVolumeControlStream( AudioManager.STREAM_MUSIC );

		AdManager.loadContentAd( this, ( LinearLayout )findViewById( R.id.contentAdLayout ) );

		Display display = ( ( WindowManager )getSystemService( WINDOW_SERVICE ) )
			.getDefaultDisplay();
		if ( display != null ) {
			displayRotation = display.getRotation();
		}
		
		// -1 makes applyToolbarColors take the text color from the toolbar theme.
		applyToolbarColors( -1 );
	}
	
	/**
	 * Dialog 2 is the track info view and dialog 3 the indeterminate progress shown while info is
	 * fetched; onPrepareDialog fills and starts them each time they are shown.
	 */
	@Override
	protected Dialog onCreateDialog( int id ) {
		switch ( id ) {
			case 2:
				LayoutInflater factory = LayoutInflater.from( this );
				trackInfoView = factory.inflate( R.layout.audio_track_info, null );
				AlertDialog.Builder builder = new AlertDialog.Builder( this );
				builder.setTitle( R.string.track_info_dialog_title ).setView(
					trackInfoView ).setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick( DialogInterface dialog, int whichButton ) {
						// Both ways of closing clear showingTrackInfo, so onSaveInstanceState
						// stops carrying the dialog forward.
						showingTrackInfo = false;
					}
				} ).setOnCancelListener( new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel( DialogInterface dialog ) {
						showingTrackInfo = false;
					}
				} );

				return builder.create();
			case 3:
				ProgressDialog dialog = new ProgressDialog( this );
				dialog.setMessage( getString( R.string.getting_track_info ) );
				dialog.setIndeterminate( true );
				dialog.setOnCancelListener( new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel( DialogInterface dialogInterface ) {
						// Cancelling stops the running lookup and removes the dialog so the next
						// showDialog(3) builds a fresh one; with no task in flight nothing is
						// cleared.
						if ( trackInfoTask != null ) {
							trackInfoTask.cancel( true );
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							removeDialog( 3 );
						}
					}
				} );
				return dialog;
		}
		return super.onCreateDialog( id );
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu ) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(
			R.menu.radio_list_options_menu, menu );
		// Share is either pinned as an action with its icon or removed entirely.
		if ( shareMenuVisible ) {
			MenuItem item3 = menu.findItem( R.id.share );
			if ( item3 != null ) {
				item3.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
				if ( item3 != null ) {
					item3.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
					item3.setIcon( R.drawable.ic_share_black_24dp );
				}
			}
		} else {
			menu.removeItem( R.id.share );
		}
		// Only an expandable playlist keeps the refresh item; its reference lets
		// showRefreshProgress expand its action view, and a spinner requested before the menu
		// existed starts now.
		if ( needsRefresh ) {
			refreshMenuItem = menu.findItem( R.id.refresh );
			if ( refreshInProgress ) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem( R.id.refresh );
		}
		// The base class's three-argument overload finishes building the menu.
		return super.onCreateOptionsMenu( inflater, menu, false );
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd( this, ( LinearLayout )findViewById( R.id.contentAdLayout ) );
	}
	
	/**
	 * Cancels any running lookup and drops the service reference; unbinding already happened in
	 * onStop.
	 */
	@Override
	protected void onDestroy() {
		if ( trackInfoTask != null ) {
			trackInfoTask.cancel( true );
			trackInfoTask = null;
		}
		gettingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected( MenuItem item ) {
		boolean handled = false;
		switch ( item.getItemId() ) {
			case R.id.goto_current_track:
				Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
				handled = true;
				break;
			// Saves the scroll position first, then expands the playlist again from the resources,
			// which also shows the spinner.
			case R.id.refresh:
				savePlaylistState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			// Repeat options need a playlist and are otherwise passed to the superclass; the
			// shuffle options work without one.
			case R.id.repeat_mode_all:
				if ( playlist != null ) {
					setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if ( playlist != null ) {
					setRepeatMode( Playlist.RepeatMode.OFF, null );
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if ( playlist != null ) {
					setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
					handled = true;
				}
				break;
			// Share prefers the service's now-playing text, skipping the no_track placeholder,
			// followed by the current URI when shareable; otherwise the local current item's text;
			// last the app name. Example: text "X" with shareable URI u gives listening_to for
			// "X", a space, then u.
			case R.id.share:
				String streamUrl = "";
				if ( audioService != null && audioService.hasCurrentTrack() ) {
					String nowPlaying = audioService.getNowPlayingText();
					boolean hasNowPlaying = nowPlaying != null && nowPlaying.length() > 0
						&& ! nowPlaying.equals( getString( R.string.no_track ) );
					if ( hasNowPlaying ) {
						streamUrl = getString( R.string.listening_to, nowPlaying );
					}
					AudioItem item2 = audioService.getCurrentItem();
					if ( item2 != null && item2.hasShareableUri() ) {
						if ( streamUrl.length() > 0 ) {
							streamUrl = streamUrl + " ";
						}
						streamUrl = streamUrl + item2.uri;
					}
				} else if ( playlist != null && playlist.getCurrentIndex() != -1 ) {
					AudioItem item2 = playlist.getCurrentItem();
					streamUrl = getNowPlayingText( item2 );
				}
				if ( streamUrl.length() == 0 ) {
					streamUrl = getString( R.string.listening_to, AppInfo.getAppName( this, accentColor ) );
				}
				
				Intent shareIntent = new Intent( "android.intent.action.SEND" );
				shareIntent.setType( "text/plain" );
				shareIntent.putExtra( "android.intent.extra.TEXT", streamUrl );
				startActivity( shareIntent );
				handled = true;
				break;
			case R.id.shuffle_mode_off:
				setPlaylistMode( Playlist.ShuffleMode.SEQUENTIAL, null );
				handled = true;
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode( Playlist.ShuffleMode.SHUFFLE, null );
				handled = true;
				break;
			case R.id.stop:
				if ( audioService != null ) {
					Intent intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
					startService( intent );
				}
				handled = true;
				break;
		}
		// Items not handled above go to the superclass.
		if ( ! handled ) {
			if ( super.onOptionsItemSelected( item ) ) {
				return true;
			}
			return false;
		}
		return true;
	}
	
	/**
	 * Saves the list position each time the activity leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaylistState();
		configChanging = false;
	}
	
	@Override
	protected void onPrepareDialog( int id, Dialog dialog ) {
		super.onPrepareDialog( id, dialog );
		// For dialog 3 a lookup starts for gettingTrackInfoItem; for dialog 2 the view is filled,
		// but only while showingTrackInfo is set.
		if ( id != 2 ) {
			if ( id == 3 ) {
				final AudioItem audioItem = gettingTrackInfoItem;
				if ( audioItem != null ) {
					// Live streams get a stream-info lookup unless their URI is the one last
					// recorded as failing, in which case empty stats are shown at once with no
					// network call.
					if ( audioItem.type.isLiveStream() ) {
						if ( hasNewHtml( audioItem.uri ) ) {
							gettingTrackInfoItem = audioItem;
							StreamInfoTask.Listener pageEvents = new StreamInfoTask.Listener() {
								@Override
								public final void onError( String url, int errorCode ) {
									lastBadPageHtml = audioItem.uri;
									showTrackInfo( audioItem, ShoutcastStats.empty() );
								}
								
								@Override
								public final void onResult( ShoutcastStats stats ) {
									lastBadPageHtml = null;
									showTrackInfo( audioItem, stats );
								}
							};

							StreamInfoTask streamInfoTask = new StreamInfoTask( new Radio111157$15( this, audioItem ) );
							trackInfoTask = streamInfoTask;
							streamInfoTask.execute( new String[] { audioItem.uri } );
							return;
						}
						showTrackInfo( audioItem, ShoutcastStats.empty() );
						return;
					}
					gettingTrackInfoItem = audioItem;

					TrackInfoCallback pageEvents = new TrackInfoCallback() {
						public final void onFailure() {
							showTrackInfo( audioItem, null );
						}
						
						@Override
						public final void onTrackInfo( TrackInfo stats ) {
							showTrackInfo( audioItem, null );
						}
					};

					// Asset tracks are read from the app's assets below the playlist folder; for
					// example folder "F" and uri "a.mp3" open "F/a.mp3", and without a playlist
					// the station's fixed folder is used.
					if ( audioItem.isAsset() ) {
						AssetInfoTask assetInfoTask = new AssetInfoTask( new Radio111157$16( this, audioItem ) );
						trackInfoTask = assetInfoTask;
						try {
							String fileName = audioItem.uri;
							String dir = playlist != null ? playlist.folder : "Radio111157/radio_playlist_482854_504518_111157";
							if ( dir != null && ! "".equals( dir ) ) {
								fileName = dir + "/" + fileName;
							}
							AssetFileDescriptor fd = getAssets().openFd( fileName );
							assetInfoTask.execute( new AssetFileDescriptor[] { fd } );
							return;
						} catch ( IOException e ) {
							e.printStackTrace();
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							if ( handler != null ) {
								handler.post( new Runnable() {
									@Override
									public final void run() {
										removeDialog( 3 );
										showToast(
											getString( R.string.error_getting_track_info,
												audioItem.uri ) );
									}
								} );
							}
							return;
						}
					}
					// Any other non-stream track is looked up remotely by its URI.
					RemoteInfoTask remoteInfoTask = new RemoteInfoTask( new Radio111157$16( this, audioItem ) );
					trackInfoTask = remoteInfoTask;
					remoteInfoTask.execute( new String[] { audioItem.uri } );
					return;
				}
				// With no item to look up, only an error toast is posted.
				if ( handler != null ) {
					handler.post( new Runnable() {
						@Override
						public final void run() {
							showToast(
								getString( R.string.error_getting_track_info_unknown ) );
						}
					} );
				}
			}
		} else if ( showingTrackInfo ) {
			if ( trackInfoView != null ) {
				TextView titleText = ( TextView )trackInfoView.findViewById( R.id.title_text );
				if ( titleText != null ) {
					// An empty or missing title shows track_has_no_title.
					String title = getString( R.string.track_has_no_title );
					if ( trackInfoTitle != null && trackInfoTitle.length() > 0 ) {
						title = trackInfoTitle;
					}
					titleText.setText( title );
				}
				// Each section below (artist, album, year, stream stats, description) shows
				// heading, divider and text only when its field is non-empty, and otherwise hides
				// all three.
				View artistHeading = trackInfoView.findViewById( R.id.artist_heading );
				View artistLine = trackInfoView.findViewById( R.id.artist_line );
				TextView artistText = ( TextView )trackInfoView.findViewById( R.id.artist_text );
				boolean hasArtist = trackInfoArtist != null && trackInfoArtist.length() > 0;
				if ( hasArtist ) {
					if ( artistHeading != null ) {
						artistHeading.setVisibility( View.VISIBLE );
					}
					if ( artistLine != null ) {
						artistLine.setVisibility( View.VISIBLE );
					}
					if ( artistText != null ) {
						artistText.setText( trackInfoArtist );
						artistText.setVisibility( View.VISIBLE );
					}
				} else {
					if ( artistHeading != null ) {
						artistHeading.setVisibility( View.GONE );
					}
					if ( artistLine != null ) {
						artistLine.setVisibility( View.GONE );
					}
					if ( artistText != null ) {
						artistText.setVisibility( View.GONE );
					}
				}
				View albumHeading = trackInfoView.findViewById( R.id.album_heading );
				View albumLine = trackInfoView.findViewById( R.id.album_line );
				TextView albumText = ( TextView )trackInfoView.findViewById( R.id.album_text );
				boolean hasAlbum = trackInfoAlbum != null && trackInfoAlbum.length() > 0;
				if ( hasAlbum ) {
					if ( albumHeading != null ) {
						albumHeading.setVisibility( View.VISIBLE );
					}
					if ( albumLine != null ) {
						albumLine.setVisibility( View.VISIBLE );
					}
					if ( albumText != null ) {
						albumText.setText( trackInfoAlbum );
						albumText.setVisibility( View.VISIBLE );
					}
				} else {
					if ( albumHeading != null ) {
						albumHeading.setVisibility( View.GONE );
					}
					if ( albumLine != null ) {
						albumLine.setVisibility( View.GONE );
					}
					if ( albumText != null ) {
						albumText.setVisibility( View.GONE );
					}
				}
				View yearHeading = trackInfoView.findViewById( R.id.year_heading );
				View yearLine = trackInfoView.findViewById( R.id.year_line );
				TextView yearText = ( TextView )trackInfoView.findViewById( R.id.year_text );
				boolean hasYear = trackInfoYear != null && trackInfoYear.length() > 0;
				if ( hasYear ) {
					if ( yearHeading != null ) {
						yearHeading.setVisibility( View.VISIBLE );
					}
					if ( yearLine != null ) {
						yearLine.setVisibility( View.VISIBLE );
					}
					if ( yearText != null ) {
						yearText.setText( trackInfoYear );
						yearText.setVisibility( View.VISIBLE );
					}
				} else {
					if ( yearHeading != null ) {
						yearHeading.setVisibility( View.GONE );
					}
					if ( yearLine != null ) {
						yearLine.setVisibility( View.GONE );
					}
					if ( yearText != null ) {
						yearText.setVisibility( View.GONE );
					}
				}
				
				View scHeading = trackInfoView.findViewById( R.id.shoutcast_heading );
				View scLine = trackInfoView.findViewById( R.id.shoutcast_line );
				TextView scText = ( TextView )trackInfoView.findViewById( R.id.shoutcast_text );
				boolean hasSc = trackInfoShoutcast != null && trackInfoShoutcast.length() > 0;
				if ( hasSc ) {
					if ( scHeading != null ) {
						scHeading.setVisibility( View.VISIBLE );
					}
					if ( scLine != null ) {
						scLine.setVisibility( View.VISIBLE );
					}
					if ( scText != null ) {
						scText.setText( trackInfoShoutcast );
						scText.setVisibility( View.VISIBLE );
					}
				} else {
					if ( scHeading != null ) {
						scHeading.setVisibility( View.GONE );
					}
					if ( scLine != null ) {
						scLine.setVisibility( View.GONE );
					}
					if ( scText != null ) {
						scText.setVisibility( View.GONE );
					}
				}
				View descriptionHeading = trackInfoView.findViewById( R.id.description_heading );
				View descriptionLine = trackInfoView.findViewById( R.id.description_line );
				TextView descriptionText = ( TextView )trackInfoView.findViewById( R.id.description_text );
				boolean hasDescription = trackInfoDescription != null
					&& trackInfoDescription.length() > 0;
				if ( hasDescription ) {
					if ( descriptionHeading != null ) {
						descriptionHeading.setVisibility( View.VISIBLE );
					}
					if ( descriptionLine != null ) {
						descriptionLine.setVisibility( View.VISIBLE );
					}
					if ( descriptionText != null ) {
						descriptionText.setText( trackInfoDescription );
						descriptionText.setVisibility( View.VISIBLE );
						// The restore is posted so it runs after the new description text has been
						// laid out and the scroll range is known.
						final ScrollView scrollView = ( ScrollView )trackInfoView
							.findViewById( R.id.scrollview );
						if ( scrollView != null ) {
							scrollView.post( new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo( 0, trackInfoScrollY );
								}
							} );
							return;
						}
						return;
					}
					return;
				}
				if ( descriptionHeading != null ) {
					descriptionHeading.setVisibility( View.GONE );
				}
				if ( descriptionLine != null ) {
					descriptionLine.setVisibility( View.GONE );
				}
				if ( descriptionText != null ) {
					descriptionText.setVisibility( View.GONE );
				}
			}
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu( Menu menu ) {
		return super.onPrepareOptionsMenu( menu );
	}
	
	/**
	 * Codes 1 to 3 are the ringtone request types from requestRingtonePermission; on a grant
	 * setRingtone gets the track position held in pendingRingtoneType. An empty result or a denial
	 * does nothing, and the pending pair is cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(
		int permissionRequestCode,
		String[] permissions,
		int[] grantResults ) {
		switch ( permissionRequestCode ) {
			case 1:
				if ( grantResults.length > 0 &&
					grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED ) {
					setRingtone( pendingRingtoneType, RingtoneManager.TYPE_RINGTONE );
				}
				break;
			case 2:
				if ( grantResults.length > 0 &&
					grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED ) {
					setRingtone( pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION );
				}
				break;
			case 3:
				if ( grantResults.length > 0 &&
					grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED ) {
					setRingtone( pendingRingtoneType, RingtoneManager.TYPE_ALARM );
				}
				break;
			default:
				super.onRequestPermissionsResult( permissionRequestCode, permissions, grantResults );
				break;
		}
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}
	
	/**
	 * Returning from stopped with an expandable playlist re-reads the manager's stored status:
	 * after EXPANDED the playlist is expanded again, after SAVED it is reloaded with a 24-hour age
	 * limit, and any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if ( playlistIsExpandable ) {
			AdManager.resume();
			PlaylistStatus status = Radio111157_PlaylistManager.readStatus( this );
			if ( status == PlaylistStatus.EXPANDED ) {
				expandPlaylist();
				return;
			}
			if ( status == PlaylistStatus.SAVED ) {
				loadPlaylist( 86400000L );
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState( Bundle savedInstanceState ) {
		super.onRestoreInstanceState( savedInstanceState );
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * The dialog scroll offset is written only while the dialog is shown and its scroll view
	 * exists; otherwise the key is absent and onCreate restores 0.
	 */
	@Override
	public void onSaveInstanceState( Bundle outState ) {
		super.onSaveInstanceState( outState );
		if ( gettingTrackInfoItem != null ) {
			outState.putParcelable( "GettingTrackInfo", gettingTrackInfoItem );
		}
		outState.putString( "LastBad7Html", lastBadPageHtml );
		outState.putBoolean( "ShowingTrackInfo", showingTrackInfo );
		if ( showingTrackInfo && trackInfoView != null ) {
			View scrollView = trackInfoView.findViewById( R.id.scrollview );
			if ( scrollView != null ) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt( "TrackInfoScrollY", trackInfoScrollY );
			}
		}
		outState.putString( "TrackInfoTitle", trackInfoTitle );
		outState.putString( "TrackInfoAlbum", trackInfoAlbum );
		outState.putString( "TrackInfoArtist", trackInfoArtist );
		outState.putString( "TrackInfoYear", trackInfoYear );
		outState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
		outState.putString( "TrackInfoDescription", trackInfoDescription );
		outState.putBoolean( "StartProgressWhenActionReady", refreshInProgress );
		outState.putBoolean( "NeedRefreshAction", needsRefresh );
		outState.putBoolean( "PlaylistIsExpandable", playlistIsExpandable );
		outState.putString( "StatusText", statusText );
	}
	
	/**
	 * Re-reads the playback mode, binds to the audio service with a START Intent, and registers
	 * the three receivers. Each receiver is created only when onStop has cleared it, so repeated
	 * starts don't register twice.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playbackMode = PodcastPreferences.getPlaybackMode( this );
		if ( ! serviceBound && ! serviceBinding ) {
			serviceBinding = true;
			Intent intent = new Intent( "com.fenvanix.washingtonusa.audio.action.START", null, this,
				AudioService.class );
			intent.putExtra( "com.fenvanix.washingtonusa.extra.PLAYER_TYPE", 3 );
			bindService( intent, serviceConnection,
				Context.BIND_AUTO_CREATE );
		}
		if ( audioServiceReceiver == null ) {
			IntentFilter filter = new IntentFilter( "com.fenvanix.washingtonusa.broadcast.STATE_CHANGED" );
			filter.addAction( "com.fenvanix.washingtonusa.broadcast.NOW_PLAYING_TEXT_CHANGED" );
			filter.addAction( "com.fenvanix.washingtonusa.broadcast.POSITION_CHANGED" );
			filter.addAction( "com.fenvanix.washingtonusa.broadcast.TRACK_CHANGED" );
			filter.addAction( "com.fenvanix.washingtonusa.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			audioServiceReceiver = new AudioServiceReceiver();
			if ( audioServiceReceiver != null ) {
				localBroadcastManager.registerReceiver( audioServiceReceiver, filter );
			}
		}
		if ( setRingtoneReceiver == null ) {
			IntentFilter filter = new IntentFilter( "com.fenvanix.washingtonusa.SetRingtoneService.RINGTONE_SET" );
			filter.addAction( "com.fenvanix.washingtonusa.SetRingtoneService.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			setRingtoneReceiver = new SetRingtoneReceiver();
			if ( setRingtoneReceiver != null ) {
				localBroadcastManager.registerReceiver( setRingtoneReceiver, filter );
			}
		}
		if ( playlistManagerReceiver == null ) {
			IntentFilter filter = new IntentFilter( "com.fenvanix.washingtonusa.Radio111157.PlaylistManager.broadcast.PLAYLIST_LOADED" );
			filter.addAction( "com.fenvanix.washingtonusa.Radio111157.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
			filter.addAction( "com.fenvanix.washingtonusa.Radio111157.PlaylistManager.broadcast.PLAYLIST_SAVED" );
			filter.addAction( "com.fenvanix.washingtonusa.Radio111157.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
			filter.addAction( "com.fenvanix.washingtonusa.Radio111157.PlaylistManager.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if ( playlistManagerReceiver != null ) {
				localBroadcastManager.registerReceiver( playlistManagerReceiver, filter );
			}
		}
		// Updates the controls if the service is already bound; otherwise onServiceConnected does
		// it.
		updateNowPlayingUi();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// The playlist is saved only when no load or expansion is running, so one in progress
		// is not overwritten.
		if ( playlistIsExpandable && ! Radio111157_PlaylistManager.isLoadingOrExpanding( this ) ) {
			savePlaylist();
		}
		// A cancelled AsyncTask gets onCancelled instead of onPostExecute, so the cache pass won't
		// touch the list after this.
		if ( cacheSyncTask != null ) {
			cacheSyncTask.cancel( true );
			cacheSyncTask = null;
		}
		// Unbinds even if the connection never completed, and resets both flags so the next
		// onStart binds again.
		if ( serviceBound || serviceBinding ) {
			unbindService( serviceConnection );
			serviceBound = false;
			serviceBinding = false;
		}
		if ( audioServiceReceiver != null ) {
			localBroadcastManager.unregisterReceiver( audioServiceReceiver );
			audioServiceReceiver = null;
		}
		if ( setRingtoneReceiver != null ) {
			localBroadcastManager.unregisterReceiver( setRingtoneReceiver );
			setRingtoneReceiver = null;
		}
		if ( playlistManagerReceiver != null ) {
			localBroadcastManager.unregisterReceiver( playlistManagerReceiver );
			playlistManagerReceiver = null;
		}
		// Removes the one-second progress update posted on the time view.
		if ( timeCurrentView != null ) {
			timeCurrentView.removeCallbacks( progressUpdater );
		}
		stopBlinking();
		// The title view and seek bar are looked up again on next use, since setTrackTitle and
		// resetProgress find them when null.
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
	}
	
	/**
	 * A bgColor of -1 leaves the background as it is; textColor is passed on, where -1 again means
	 * take it from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady( int bgColor, int textColor ) {
		if ( bgColor != -1 ) {
			toolbarColor = bgColor;
			LinearLayout controlsLayout = ( LinearLayout )findViewById( R.id.music_controls );
			if ( controlsLayout != null ) {
				controlsLayout.setBackgroundColor( toolbarColor );
			}
		}
		applyToolbarColors( textColor );
	}
	
	@Override
	protected void onUserLeaveHint() {
	}
	
	/**
	 * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
	 */
	@Override
	public void onItemClick( int position ) {
		if ( position < 0 ) {
			return;
		}
		playTrack( position );
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}
	
	/**
	 * Each entry uses the track position as item id and the action as group id, which
	 * onContextItemSelected reads back. The ringtone entry also needs isCellularPhone(); nothing
	 * is added for an invalid position.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position ) {
		if ( playlist != null && playlist.isValidIndex( position ) ) {
			AudioItem audioItem = playlist.getItem( position );
			if ( audioItem != null ) {
				menu.setHeaderTitle( audioItem.title );
				menu.add( 6, position, 0, R.string.audio_context_menu_track_info );
			} else {
				menu.setHeaderTitle( R.string.audio_context_menu_title );
			}
			if ( ringtoneAllowed && isCellularPhone() ) {
				menu.add( 1, position, 0, R.string.audio_context_menu_ringtone );
			}
			if ( notificationSoundAllowed ) {
				menu.add( 2, position, 0, R.string.audio_context_menu_notification_sound );
			}
			if ( alarmSoundAllowed ) {
				menu.add( 3, position, 0, R.string.audio_context_menu_alarm_sound );
			}
			if ( shareAllowed ) {
				menu.add( 4, position, 0, R.string.audio_context_menu_share );
			}
		}
	}
	
	// Hands the loaded playlist to the audio service, keeping the current track in sync.
	private void setPlaylistState( Playlist newPlaylist ) {
		if ( audioService != null && newPlaylist != null ) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if ( servicePlaylist != null ) {
				Playlist.ensureInitialized();
				// If the service still holds the current local playlist (by equals), the new one
				// is handed over as is. Otherwise it must match by isSamePlaylist, and its current
				// index moves to the service's track: the service playlist's index if it still
				// names that item, else a search by item, then by URI.
				if ( ! servicePlaylist.equals( ( Object )playlist ) ) {
					if ( ! servicePlaylist.isSamePlaylist( newPlaylist ) ) {
						// A service playing a different playlist keeps it; nothing is handed over.
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if ( index == -1 || ! AudioItem.areSame( servicePlaylist.getItem( index ), audioService.getCurrentItem() ) ) {
						AudioItem currentItem = audioService.getCurrentItem();
						if ( currentItem != null ) {
							index = newPlaylist.indexOf( currentItem );
							if ( index == -1 ) {
								index = newPlaylist.indexOfUri( currentItem.uri );
							}
						} else {
							index = -1;
						}
					}
					if ( newPlaylist.isValidIndex( index ) ) {
						newPlaylist.setCurrentIndex( index );
					}
				}
				// The new playlist takes the service's player state before being set on the
				// service.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist( newPlaylist );
			audioService.playerType = 3;
		}
	}
	
	@Override
	protected void setContentView() {
		setContentView( R.layout.audio_main );
	}
	
	/**
	 * Checks run in order: external storage mounted, a playlist, a valid index, not a live stream,
	 * and for TYPE_RINGTONE a phone radio; the first failure shows a toast. Otherwise
	 * SetRingtoneService does the work, given the item, the playlist folder and the type.
	 */
	private void setRingtone( int trackIndex, int type ) {
		String extStorageState = Environment.getExternalStorageState();
		if ( Environment.MEDIA_MOUNTED.equals( extStorageState ) ) {
			if ( playlist != null ) {
				AudioItem audioItem = playlist.isValidIndex( trackIndex ) ? playlist.getItem( trackIndex ) : null;
				if ( audioItem != null ) {
					if ( audioItem.type.isLiveStream() ) {
						Toast.makeText( this,
							getString( R.string.unable_to_set_live_stream,
								getRingtoneTypeName( type ) ), Toast.LENGTH_LONG ).show();
					} else if ( ! isCellularPhone() && type == RingtoneManager.TYPE_RINGTONE ) {
						Toast.makeText( this,
							R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG )
							.show();
					} else {
						Intent serviceIntent = new Intent( this, SetRingtoneService.class );
						serviceIntent.putExtra( "com.fenvanix.washingtonusa.SetRingtoneService.AUDIO_ITEM", audioItem );
						serviceIntent.putExtra( "com.fenvanix.washingtonusa.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
						serviceIntent.putExtra( "com.fenvanix.washingtonusa.SetRingtoneService.RINGTONE_TYPE", type );
						startService( serviceIntent );
					}
				} else {
					Toast.makeText( this,
						R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
				}
			} else {
				Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG )
					.show();
			}
		} else {
			Toast.makeText( this, getString(
				R.string.unable_to_set_no_external_storage,
				getRingtoneTypeName( type ) ), Toast.LENGTH_LONG ).show();
		}
	}
	
	/**
	 * Before API 23 there is no separate write-settings grant, so the check passes.
	 */
	private boolean canWriteSettings() {
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
			return Settings.System.canWrite( this );
		}
		return true;
	}
	
	private int pendingRequestCode = -1;
	private int pendingRingtoneType = -1;
	
	/**
	 * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE means no radio.
	 */
	private boolean isCellularPhone() {
		TelephonyManager telephonyManager = ( TelephonyManager )getSystemService( Context.TELEPHONY_SERVICE );
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	/**
	 * Stores the pending request, then offers to open the system write-settings screen for this
	 * package; the answer returns to onActivityResult with code 50.
	 */
	private void requestSettingsPermission( final int ringtoneRequestType, int ringtoneType ) {
		pendingRequestCode = ringtoneRequestType;
		pendingRingtoneType = ringtoneType;
		
		showPermissionDialog( getString(
			R.string.write_settings_permission_request ),
			new DialogInterface.OnClickListener() {
				@Override
				public final void onClick( DialogInterface dialog, int which ) {
					switch ( which ) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
							intent.setData( Uri.parse( "package:com.fenvanix.washingtonusa" ) );
							startActivityForResult( intent, 50 );
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingRingtoneType = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel( DialogInterface dialog ) {
					pendingRequestCode = -1;
					pendingRingtoneType = -1;
				}
			} );
	}
	
	/**
	 * OK and Cancel share one listener, which tells them apart by the button argument; dismissing
	 * goes to the cancel listener instead.
	 */
	private void showPermissionDialog(
			String message,
			DialogInterface.OnClickListener onClickListener,
			DialogInterface.OnCancelListener onCancelListener ) {
		new AlertDialog.Builder( this )
				.setMessage( message )
				.setPositiveButton( android.R.string.ok, onClickListener )
				.setNegativeButton( android.R.string.cancel, onClickListener )
				.setOnCancelListener( onCancelListener )
				.create().show();
	}
	
	/**
	 * Flipped on each blink tick; the time text is made visible when it was true before the flip.
	 */
	private boolean blinkVisible = false;
	
	/**
	 * The no-argument constructor ties it to the looper of the thread creating the activity, so
	 * runnables posted from lookup callbacks run on the UI thread.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Pause shows only while the service is playing this playlist; in every other case, including
	 * a service playing another playlist, play shows.
	 */
	private void updatePlayPauseButtons( boolean playing ) {
		boolean playingThisPlaylist = playing && isPlayingThisPlaylist();
		
		if ( playButton == null ) {
			playButton = ( ImageButton )findViewById( R.id.play );
		}
		if ( playButton != null ) {
			if ( playingThisPlaylist ) {
				playButton.setVisibility( View.GONE );
			} else {
				playButton.setVisibility( View.VISIBLE );
			}
		}
		if ( pauseButton == null ) {
			pauseButton = ( ImageButton )findViewById( R.id.pause );
		}
		if ( pauseButton != null ) {
			if ( playingThisPlaylist ) {
				pauseButton.setVisibility( View.VISIBLE );
			} else {
				pauseButton.setVisibility( View.GONE );
			}
		}
	}
	
	/**
	 * Expands the refresh item's action view as the spinner.
	 */
	private void showRefreshProgress() {
		boolean startWhenReady;
		if ( refreshMenuItem != null ) {
			android.support.v4.view.MenuItemCompat.expandActionView( refreshMenuItem );
			startWhenReady = false;
		} else {
			// the menu item is not there yet; start once the menu is created
			startWhenReady = true;
		}
		refreshInProgress = startWhenReady;
	}
	
	private void hideRefreshProgress() {
		if ( refreshMenuItem != null ) {
			android.support.v4.view.MenuItemCompat.collapseActionView( refreshMenuItem );
		}
		refreshInProgress = false;
	}

	private static String getAnalyticsEventName() {
		return ( "Radio" ).toLowerCase() + "_event";
	}
	
	/**
	 * False for a null URI or for the URI last recorded as failing.
	 */
	private boolean hasNewHtml( String url ) {
		return url != null && ! url.equals( lastBadPageHtml );
	}
	private String statusText;
	protected RecyclerView recyclerView;
	int accentColor = -1;
	
	private boolean cacheServiceBound;
	private Playlist playlist;
	private int displayRotation = -1;
	
	/**
	 * Maps a RingtoneManager type to its display name; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName( int ringtoneType ) {
		int resId = 0;
		switch ( ringtoneType ) {
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			default:
				throw new IllegalArgumentException( "Invalid type: " + ringtoneType );
		}
		return getString( resId );
	}
	
	/**
	 * Also keeps the text in statusText, which onSaveInstanceState saves and the receivers compare
	 * with no_track.
	 */
	private void setTrackTitle( String title ) {
		statusText = title;
		
		if ( trackTitleView == null ) {
			trackTitleView = ( TextView )findViewById( R.id.track_title );
		}
		if ( trackTitleView != null ) {
			trackTitleView.setText( title );
		}
	}
	
	/**
	 * Moves the local current index, then plays only when the adapter has an item there and the
	 * service reference is set. The adapter is read without a null check. If the binding was lost,
	 * the service is bound again with the play Intent and onServiceConnected refreshes the UI.
	 */
	private void playTrack( int index ) {
		if ( playlist != null ) {
			playlist.setCurrentIndex( index );
		}
		AudioItem audioItem = null;
		PlaylistAdapter adapter = ( PlaylistAdapter )recyclerView.getAdapter();
		if ( adapter != null ) {
			audioItem = ( AudioItem )adapter.getItem( index );
		}
		if ( audioItem != null && audioService != null ) {
			audioService.setPlaylist( playlist );
			audioService.playerType = 3;
			audioService.setAutoStart( false );
			Intent serviceIntent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
			serviceIntent.putExtra( "com.fenvanix.washingtonusa.extra.TRACK_INDEX", index );
			startService( serviceIntent );
			// Cleared so updateNowPlayingUi looks the view up again and sets the new track's
			// title.
			trackTitleView = null;

			if ( ! serviceBound ) {
				serviceBinding = true;
				bindService( serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE );
			} else {
				updateNowPlayingUi();
			}
		}
	}
	
	/**
	 * With -1 the text color comes from the toolbar theme, or stays as it was when there is none;
	 * the secondary color is derived from it. Play, pause and stop icons are tinted with SRC_IN
	 * and the title and time text recolored.
	 */
	private void applyToolbarColors( int titleTextColor ) {
		if ( titleTextColor == -1 ) {
			int themeResId = ThemeUtils.getThemeResId( this, R.attr.toolbar_theme );
			if ( themeResId != 0 ) {
				titleTextColor = ThemeUtils.getTextColor( ThemeUtils.getThemedContext( this, themeResId ) );
				textColor = titleTextColor;
			}
		} else {
			textColor = titleTextColor;
		}
		secondaryTextColor = textColor;
		int themeResId = ThemeUtils.getThemeResId( this, R.attr.toolbar_theme );
		if ( themeResId != 0 ) {
			secondaryTextColor = ThemeUtils.getSecondaryColor( ThemeUtils.getThemedContext( this, themeResId ), textColor );
		}
		
		ImageView imageView = ( ImageView )findViewById( R.id.play );
		if ( imageView != null ) {
			imageView.setColorFilter( textColor, PorterDuff.Mode.SRC_IN );
		}
		imageView = ( ImageView )findViewById( R.id.pause );
		if ( imageView != null ) {
			imageView.setColorFilter( textColor, PorterDuff.Mode.SRC_IN );
		}
		TextView textView = ( TextView )findViewById( R.id.track_title );
		if ( textView != null ) {
			textView.setTextColor( textColor );
		}
		textView = ( TextView )findViewById( R.id.time_current );
		if ( textView != null ) {
			textView.setTextColor( textColor );
		}
		imageView = ( ImageView )findViewById( R.id.stop );
		if ( imageView != null ) {
			imageView.setColorFilter( textColor, PorterDuff.Mode.SRC_IN );
		}
	}
	
	/**
	 * One Toast is reused, so a new message replaces the shown text instead of queuing behind it.
	 */
	private Toast toast = null;
	
	private void showToast( String text ) {
		if ( text != null && text.length() > 0 ) {
			if ( toast == null ) {
				toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
			}
			if ( toast != null ) {
				toast.setText( text );
				toast.show();
			}
		}
	}

	private void setTimeText( String timeText ){
		if(timeCurrentView==null){
			timeCurrentView=(TextView) findViewById(R.id.time_current);
		}
		if(timeCurrentView!=null){
			timeCurrentView.setText(timeText);
		}
	}
	
	private void startBlinking() {
		if ( blinkTask != null ) {
			blinkTask.start();
		}
	}
	
	/**
	 * Stopping also forces the time text visible, since a blink may have left it hidden; it does
	 * nothing while the time view is null.
	 */
	private void stopBlinking() {
		if ( blinkTask != null && timeCurrentView != null ) {
			blinkTask.stop();
			timeCurrentView.setVisibility( View.VISIBLE );
		}
	}
	
	/**
	 * Resets the seek bar to 0 and the time text to 0:00.
	 */
	private void resetProgress() {
		if ( seekBar == null ) {
			seekBar = ( SeekBar )findViewById( R.id.seekbar );
		}
		if ( seekBar != null ) {
			seekBar.setProgress( 0 );
		}
		setTimeText( "0:00" );
	}
	
	/**
	 * Every broadcast is ignored unless the service holds this playlist. STATE_CHANGED updates the
	 * title, buttons and blinking and redraws the list; POSITION_CHANGED moves the seek bar and
	 * time; NOW_PLAYING_TEXT_CHANGED sets the title; ERROR shows its message as the title.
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
				// Enum.valueOf throws when the state name is missing or matches no constant.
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
						// On stop the title is cleared unless it already reads no_track.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						updateNowPlayingUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					// Pausing blinks the time text until playback resumes or stops.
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
			} else if ("com.fenvanix.washingtonusa.broadcast.POSITION_CHANGED".equals(action)) {
				int position;
				if (seekBar != null) {
					// With no seek bar only the time text is updated.
					position = intent.getIntExtra("com.fenvanix.washingtonusa.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
					return;
				}
				position = intent.getIntExtra("com.fenvanix.washingtonusa.extra.SEEK_POSITION", 0);
				setTimeText(TimeFormatter.format(position));
				return;
			} else if ("com.fenvanix.washingtonusa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.fenvanix.washingtonusa.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track; non-empty text is blanked while the service is
				// stopped and the title does not already read no_track.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
					nowPlaying = "";
				}
				setTrackTitle(nowPlaying);
				return;
			} else if ("com.fenvanix.washingtonusa.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.fenvanix.washingtonusa.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("com.fenvanix.washingtonusa.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitle(error);
				}
			}
		}
	}
	/**
	 * True only when the service reference is set, a local playlist exists, and isSamePlaylist
	 * matches the service's playlist.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Acts only for this playlist. The title is set only when the title view is null, that is, not
	 * looked up yet; a position of -1 shows 0:00. While playing, a pending update is removed
	 * before a new one is posted one second ahead, so ticks don't stack.
	 */
	private void updateNowPlayingUi(){
		String currentTime;
		if(audioService!=null&&isPlayingThisPlaylist()){
			if(audioService.hasCurrentTrack()){
				if(trackTitleView==null){
					setTrackTitle(audioService.getNowPlayingText());
				}
				int currentPositionSeconds=audioService.getPosition();
				if(currentPositionSeconds!=-1){
					currentTime=TimeFormatter.format(currentPositionSeconds);
				}else{
					currentTime="0:00";
				}
				setTimeText(currentTime);
				if(audioService.isPlaying()&&timeCurrentView!=null){
					timeCurrentView.removeCallbacks(progressUpdater);
					timeCurrentView.postDelayed(progressUpdater,1000L);
				}
			}else{
				setTimeText("0:00");
			}
			boolean isPlaying=audioService.isPlaying();
			updatePlayPauseButtons(isPlaying);
		}
	}
	private AudioService audioService;
	protected LinearLayoutManager layoutManager;
	/**
	 * The playlist travels through the manager's static shared slot, not the Intent, so it is set
	 * before the service starts; only the file name is an extra.
	 */
	private void savePlaylist(){
		Intent intent=new Intent("com.fenvanix.washingtonusa.Radio111157.PlaylistManager.action.SAVE",null,this,Radio111157_PlaylistManager.class);
		intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME","Radio111157_playlist.json");
		Radio111157_PlaylistManager.setSharedPlaylist(playlist);
		startService(intent);
	}
	private int toolbarColor;
	/**
	 * Each tick shows the service position, or 0:00 for -1, and reposts itself one second later
	 * while the service is playing, so the updates end once playback stops.
	 */
	private Runnable progressUpdater=new Runnable(){
		@Override
		public final void run(){
			if(audioService!=null){
				if(seekBar!=null){
					int currentPosition=audioService.getPosition();
					if(currentPosition!=-1){
						seekBar.setProgress(currentPosition);
						setTimeText(TimeFormatter.format(currentPosition));
					}else{
						seekBar.setProgress(currentPosition);
						setTimeText("0:00");
					}
					if(audioService.isPlaying()){
						seekBar.postDelayed(Radio111157.this.progressUpdater,1000L);
					}
					return;
				}
				int currentPositionSeconds=audioService.getPosition();
				if(currentPositionSeconds!=-1){
					setTimeText(TimeFormatter.format(currentPositionSeconds));
				}else{
					setTimeText("0:00");
				}
				if(audioService.isPlaying()){
					timeCurrentView.postDelayed(Radio111157.this.progressUpdater,1000L);
				}
			}
		}};
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	/**
	 * Ends a lookup: clears the task, then through the handler removes the progress dialog, fills
	 * the fields and shows dialog 2. Null or the empty stats give just the item title; real stats
	 * add the song title and five lines of status, listeners, peak, maximum and bitrate. Artist,
	 * album and year are always blanked.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastStats trackResult) {
		trackInfoTask = null;
		gettingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					String gotShoutcastText = "";
					// The empty case is detected by reference comparison with
					// ShoutcastStats.empty().
					if (trackResult == null || trackResult == ShoutcastStats.empty()) {
						trackInfoTitle = item.title;
					} else {
						String newLine = System.getProperty("line.separator");
						// Example: item title "Station" and song title "Tune" give "Station", two
						// line separators, then "Tune"; an empty song title leaves just "Station".
						trackInfoTitle = trackResult.getSongTitle().length() > 0 ? item.title + newLine + newLine + trackResult.getSongTitle() : item.title;
						// A status of 0 reads as offline, any other value as online.
						gotShoutcastText = getString(trackResult.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine + getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(trackResult.currentListeners), Integer.valueOf(trackResult.uniqueListeners)}) + newLine + getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(trackResult.peakListeners)}) + newLine + getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(trackResult.maxListeners)}) + newLine + getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(trackResult.bitrate)});
					}
					trackInfoShoutcast = gotShoutcastText;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// Reset so the new description opens at the top.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					hasNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Called by the track info callbacks once the lookup has answered, so that a later cancel of
	 * the progress dialog finds no task.
	 */
	void finishObtainingTrackInfo() {
		trackInfoTask = null;
		gettingTrackInfoItem = null;
	}

	/**
	 * Called by the track info callbacks once the fields are set, so that the description opens
	 * scrolled to the top.
	 */
	void scrollTrackInfoDescription() {
		trackInfoScrollY = 0;
	}

	/**
	 * Called by the track info callbacks: the volume keys keep controlling the music stream while
	 * the dialog is up.
	 */
	void updateVolumeControlStream() {
		setVolumeControlStream( AudioManager.STREAM_MUSIC );
	}

	public class  SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive( Context context, Intent intent )  {
			String action = intent.getAction();
			if ( "com.fenvanix.washingtonusa.SetRingtoneService.RINGTONE_SET".equals( action ) )  {
			} else if ( "com.fenvanix.washingtonusa.SetRingtoneService.ERROR".equals( action ) )  {
			}
		}
	}
	/**
	 * Loaded and expanded playlists replace the local one. Repeat comes from getRepeatMode() and
	 * shuffle from getPlaylistMode(). Only a load is saved back, and only an expansion, or an
	 * expansion error, hides the refresh progress.
	 */
	public class PlaylistManagerReceiver  extends BroadcastReceiver  {
		@Override
		public void onReceive( Context context, Intent intent )  {
			String action = intent.getAction();
			if ( "com.fenvanix.washingtonusa.Radio111157.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) )  {
				// Taken before the playlist is replaced: true when the service has no playlist or
				// holds the old local one. Such a service then gets the new playlist even if
				// setPlaylistState declined it.
				boolean playingThisPlaylist = audioService != null &&
						( audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist( playlist ) );
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				// The loaded playlist comes from the manager's static shared slot, not from the
				// broadcast's extras.
				Playlist managerPlaylist = Radio111157_PlaylistManager.getSharedPlaylist();
				if ( managerPlaylist != null )  {
					playlist = managerPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					setPlaylistState( playlist );
					refreshAdapter();
					savePlaylist();
					if ( playingThisPlaylist )  {
						audioService.setPlaylist( playlist );
						audioService.playerType = 3;
					}
					updateNowPlayingUi();
					// A service paused on this playlist resumes blinking the time text.
					if ( audioService != null &&
							isPlayingThisPlaylist() &&
							audioService.getState() == AudioService.PlaybackState.Paused )  {
						startBlinking();
					}
				}
			} else if ( "com.fenvanix.washingtonusa.Radio111157.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) )  {
				// No saved playlist could be loaded, so it is expanded from the resources instead.
				expandPlaylist();
			} else if ( "com.fenvanix.washingtonusa.Radio111157.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) )  {
				boolean playingThisPlaylist = audioService != null &&
						( audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist( playlist ) );
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist managerPlaylist = Radio111157_PlaylistManager.getSharedPlaylist();
				if ( managerPlaylist != null )  {
					playlist = managerPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					setPlaylistState( playlist );
					refreshAdapter();
					if ( playingThisPlaylist )  {
						audioService.setPlaylist( playlist );
						audioService.playerType = 3;
					}
				}
				hideRefreshProgress();
			} else if ( "com.fenvanix.washingtonusa.Radio111157.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) )  {
			} else if ( "com.fenvanix.washingtonusa.Radio111157.PlaylistManager.broadcast.ERROR".equals( action ) )  {
				String status = intent.getStringExtra( "com.fenvanix.washingtonusa.PlaylistManager.extra.STATUS" );
				if ( status != null )  {
					// valueOf throws when the status extra names no PlaylistStatus constant.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf( status );
					switch ( playlistStatus ) {
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
						case ERROR_SAVING:
							break;
					}
				}
			}
		}
	}
	private PlaybackMode playbackMode = PlaybackMode.STREAM;
	private AudioCacheService audioCacheService;
	private int textColor = 0xdfffffff;
	private int secondaryTextColor = 0xdfffffff;
	/**
	 * On connect the UI is refreshed, the service and local playlists are reconciled, and any
	 * pending auto-play is served.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected( ComponentName name, IBinder service ) {
			// The service object is reached through the ServiceBinder's reference.
			audioService = ( AudioService )( ( ServiceBinder )service ).serviceReference.get();
			serviceBound = true;
			updateNowPlayingUi();
			if ( audioService != null &&
					isPlayingThisPlaylist() &&
					audioService.getState() == AudioService.PlaybackState.Paused ) {
				startBlinking();
			}
			// An empty service takes the local playlist; a service already on the same playlist
			// has its copy adopted locally and by the adapter, so both share one object.
			if ( playlist != null && audioService != null ) {
				Playlist managerPlaylist = audioService.getPlaylist();
				if ( managerPlaylist == null || managerPlaylist.size() == 0 ) {
					audioService.setPlaylist( playlist );
					audioService.playerType = 3;
					audioService.setAutoStart( false );
				} else if ( playlist.isSamePlaylist( managerPlaylist ) ) {
					playlist = managerPlaylist;
					audioService.playerType = 3;
					audioService.setAutoStart( false );
					PlaylistAdapter adapter = ( PlaylistAdapter )recyclerView.getAdapter();
					if ( adapter != null ) {
						adapter.setPlaylist( managerPlaylist );
					}
				}
				// An explicit AutoPlayTrack is played as asked. Like refreshAdapter, the first
				// track starts only if the service is stopped, or is paused on a different playlist.
				if ( autoPlayTrack >= 0 ) {
					playTrack( autoPlayTrack );
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if ( autoPlayPending ) {
					boolean playingThisPlaylist = playlist.isSamePlaylist( audioService.getPlaylist() );
					if ( audioService.isStopped() || audioService.isPaused() && ! playingThisPlaylist ) {
						playTrack( 0 );
					}
					autoPlayPending = false;
				}
			}
		}
		@Override
		public final void onServiceDisconnected( ComponentName name ) {
			serviceBound = false;
		}
	};
	private CacheBinding cacheBinding;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * BlinkTimer runs this on each tick, flipping the time text between visible and invisible;
	 * startBlinking and stopBlinking drive it.
	 */
	private BlinkTimer blinkTask = new BlinkTimer( new Runnable() {
		@Override
		public final void run() {
			if ( timeCurrentView != null ) {
				int visibility;
				if ( blinkVisible ) {
					visibility = View.VISIBLE;
				} else {
					visibility = View.INVISIBLE;
				}
				timeCurrentView.setVisibility( visibility );
				blinkVisible = ! blinkVisible;
			}
		}
	} );
}
