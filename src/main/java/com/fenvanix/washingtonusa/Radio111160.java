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
import android.text.format.DateUtils;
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
 * Radio screen: shows the station playlist and drives AudioService through intents. It keeps
 * playlist, cache and track-info state across restarts, while the bound service and local
 * broadcasts from the service and playlist manager update the UI.
 */
public class Radio111160 extends AndromoActivity
implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/*
	 * Constants
	 */
	
	private static final int REQUEST_CHECK_SETTINGS = 50;
	
	// dialog ids
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_TRACK_INFO_SEARCH = 3;
	
	// context menu groups
	private static final int CONTEXT_MENU_RINGTONE = 1;
	private static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
	private static final int CONTEXT_MENU_ALARM_SOUND = 3;
	private static final int CONTEXT_MENU_SHARE = 4;
	private static final int CONTEXT_MENU_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_STREAM_AND_DOWNLOAD = 11;
	private static final int CONTEXT_MENU_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_PLAY = 14;
	private static final int CONTEXT_MENU_PLAY_NOW = 15;
	private static final int CONTEXT_MENU_PAUSE_CURRENT_TRACK = 16;
	private static final int CONTEXT_MENU_STOP_CURRENT_TRACK = 17;
	private static final int CONTEXT_MENU_CACHE_FILE = 18;
	private static final int CONTEXT_MENU_DELETE = 19;
	
	// player type passed to the audio service
	private static final int PLAYER_TYPE_STREAM = 3;
	
	/**
	 * Starting value of accentColor and themeColor. accentColor keeps it when the toolbar theme
	 * cannot be resolved.
	 */
	private static final int DEFAULT_ACCENT_COLOR = -536870913;
	
	private static final String SHARED_PREFS_FILE = "com.fenvanix.washingtonusa.AudioActivity";
	/**
	 * Launch extra holding a track index to play. A value of -1, or no extra, means none.
	 */
	private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";
	
	private static final String PLAYLIST_FILENAME = "Radio111160_playlist.json";
	private static final String EXPANDED_PLAYLIST_BASE_FILENAME = "Radio111160/radio_playlist_482854_504518_111160";	// base name for default playlist
	
	// icicle keys
	private static final String ICICLE_STATUS_TEXT = "StatusText";
	private static final String ICICLE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
	private static final String ICICLE_BAD7_INFO = "LastBad7Html";
	private static final String ICICLE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String ICICLE_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String ICICLE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String ICICLE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String ICICLE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String ICICLE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String ICICLE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String ICICLE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String ICICLE_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
	private static final String ICICLE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String ICICLE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	
	// preference keys
	private static final String ICICLE_LIST_INDEX = "listIndex";
	private static final String ICICLE_PLAYER_STATE = "playerState";
	private static final String ICICLE_CURRENT_TRACK = "currentTrack";
	
	/*
	 * Private variables
	 */
	
	private static boolean enabledByDefault = true;
	
	private static AndromoActivity.ActivityHelper themeChecker = new AndromoActivity.ActivityHelper();
	
	// track info and state
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	AudioItem gettingTrackInfo;
	TrackInfoTask trackInfoTask;
	/**
	 * volatile so a write on one thread is seen on others. isDifferentFromLast compares a stream
	 * URL against it, and it is saved under ICICLE_BAD7_INFO.
	 */
	volatile String lastHtml;
	private String statusText;	// current status text
	private View trackInfoView;
	
	// personality specific
	private int swatchColor;
			
	// playlist state
	private boolean playlistExpandable;
	private boolean autoPlayPending;	// whether or not to auto-play the first track
	
	// state fields
	private boolean retainingInstance;

	// playlist UI
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	 
	private MenuItem refreshMenuItem;	// refresh playlist menu item 
	/**
	 * True when a refresh animation was requested before the menu item existed.
	 */
	private boolean progressStarted;
	/**
	 * Whether the options menu keeps the refresh item; it is set for expandable playlists.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	private Playlist playlist;
	
	int fallbackNameRes = -1;
	
	// for when a selected item comes back from a permission check
	private int pendingType = -1;
	/**
	 * -1 when nothing is pending. It is set and cleared together with pendingType.
	 */
	private int pendingIndex = -1;
	
	// mode
	private PlaybackMode playerMode = PlaybackMode.STREAM;
	
	/*
	 * UI elements
	 */
	private TextView trackTitleView;
	private TextView currentTimeView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	
	private Toast toast = null;
	
	private int accentColor = DEFAULT_ACCENT_COLOR;
	private int themeColor = DEFAULT_ACCENT_COLOR;
	
	// Services
	private AudioService audioService;
	private boolean serviceBound = false;
	/**
	 * Set once bindService is called, before onServiceConnected sets serviceBound.
	 */
	private boolean bindRequested = false;
	
	// Receivers
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	
	// Broadcast managers
	private LocalBroadcastManager localBroadcastManager;
	
	// File cache
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private CacheBinding pendingCacheLoader;
	private CacheSyncTask cacheSyncTask;	
	
	// market availability
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;	// show the overflow action share item
	
	// blinker
	private boolean timeVisible = false;
	
	/**
	 * Created with the activity on the main thread, so runnables posted to it run there.
	 */
	private final Handler handler = new Handler();
	
	// rotation handling
	private int displayRotation = -1;
	
	// auto play a track
	private int autoPlayTrack = -1;
	
	/*
	 * Activity life cycle
	 */
	
	@Override
	public void onCreate( Bundle icicle )
	{
		super.onCreate( icicle );
		
		// initialize broadcast managers
		localBroadcastManager = LocalBroadcastManager.getInstance( this );
		
		setToolbarTitle( R.string.Radio111160_activity_title );
		
		// inflate the player control bar
		final ViewStub vs = (ViewStub)findViewById( R.id.music_controls );
		if ( vs != null )
		{
			vs.setLayoutResource( R.layout.radio_controls );
			// -1 is View.NO_ID, so the inflated root keeps the id set in radio_controls instead of
			// taking the stub's.
			vs.setInflatedId( -1 );
			// inflate the view stub
			if ( vs.inflate() == null ) {
				vs.setVisibility( View.GONE );
			}			
		}		

		// get UI button references and set listeners
		if ( playButton == null )
		{
			// Looked up after the stub is inflated, because the buttons are inside radio_controls.
			playButton = (ImageButton)findViewById( R.id.play );
		}
		
		if ( playButton != null )
		{
			playButton.setOnClickListener( this );
		}
		
		if ( pauseButton == null )
		{
			pauseButton = (ImageButton)findViewById( R.id.pause );
		}
		
		if ( pauseButton != null )
		{
			pauseButton.setOnClickListener( this );
		}
		
		if ( stopButton == null )
		{
			stopButton = (ImageButton)findViewById( R.id.stop );
		}
		
		if ( stopButton != null )
		{
			stopButton.setOnClickListener( this );
		}
		
		// initialize view properties
		recyclerView = (RecyclerView)findViewById( R.id.recycler );
		// Tells RecyclerView that adapter changes do not change its own size, so it skips relayout
		// of itself.
		recyclerView.setHasFixedSize( true );
		layoutManager = new LinearLayoutManager( this );
		recyclerView.setLayoutManager( layoutManager );
		
		// -1 means unset. The app name resource is the last fallback for share text.
		if ( fallbackNameRes == -1 )
		{
			fallbackNameRes = AppInfo.getAccentColor(this);
		}

		// whether track info was being shown or fetched before a restart
		boolean trackInfoPending;
		
		// restore persistent information
		if ( icicle != null )
		{
			// reattach track info task
			trackInfoPending = icicle.getBoolean( ICICLE_SHOWING_TRACK_INFO );
			// trackInfoPending covers both a shown dialog and a running fetch. It only decides the
			// playlist age limit below.
			showingTrackInfo = trackInfoPending;
			lastHtml = icicle.getString( ICICLE_BAD7_INFO );
			gettingTrackInfo = (AudioItem)icicle.getParcelable( ICICLE_GETTING_TRACK_INFO );
			if ( gettingTrackInfo != null )
			{
				trackInfoPending = true;
			}
			trackInfoTitle = icicle.getString( ICICLE_TRACK_INFO_TITLE );
			trackInfoAlbum = icicle.getString( ICICLE_TRACK_INFO_ALBUM );
			trackInfoArtist = icicle.getString( ICICLE_TRACK_INFO_ARTIST );
			trackInfoYear = icicle.getString( ICICLE_TRACK_INFO_YEAR );
			trackInfoShoutcast = icicle.getString( ICICLE_TRACK_INFO_SHOUTCAST );
			trackInfoDescription = icicle.getString( ICICLE_TRACK_INFO_DESCRIPTION );
			trackInfoScrollY = icicle.getInt( ICICLE_TRACK_INFO_SCROLLY, 0 );

			// status text
			statusText = icicle.getString( ICICLE_STATUS_TEXT );
			// Restores the title last set by the receivers, including error text.
			if ( statusText != null )
				setTrackTitle( statusText );

			// refresh action
			progressStarted = icicle.getBoolean( ICICLE_START_PROGRESS_WHEN_ACTION_READY );
			needRefreshAction = icicle.getBoolean( ICICLE_NEED_REFRESH_ACTION );
			playlistExpandable = icicle.getBoolean( ICICLE_PLAYLIST_EXPANDABLE );

		}
		else
		{
			trackInfoPending = false;
		}
		
		// see if we were started with parameters
		boolean startedFromNotification = false;
		Intent initialIntent = getIntent();
		if ( initialIntent != null && icicle == null )
		{
			autoPlayTrack = initialIntent.getIntExtra( EXTRA_AUTOPLAY_TRACK, -1 );
			startedFromNotification = initialIntent.getBooleanExtra( "fromNotification", false );
		}
		
		// need to auto-play track 0 on first creation, but not after rotation or if started from notification
		autoPlayPending = icicle == null && !startedFromNotification;
		
		// see if the playlist manager has a playlist
		if ( !Radio111160_PlaylistManager.isLoadingOrExpanding( this ) )
		{
			// An expandable playlist is loaded asynchronously by the playlist manager, and the
			// result arrives through PlaylistManagerReceiver.
			playlistExpandable = Playlist.isExpandable( this,
				R.array.Radio111160_track_types,
				R.array.Radio111160_track_files );
			
			if ( playlistExpandable )
			{
				// make sure we show the refresh action
				needRefreshAction = true;
				// only reload a playlist older than a day unless track info is pending
				final long maxAge = !showingTrackInfo && !trackInfoPending ? 86400000L : 0L;
				// 86400000 ms is 24 × 60 × 60 × 1000, one day. The limit is 0 while track info is
				// shown or pending.
				loadPlaylist( maxAge );
			}		
			else
			{
				// expand the playlist
				final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
				expander.folder = EXPANDED_PLAYLIST_BASE_FILENAME;
				final Playlist.PlaylistExpander resourceExpander = expander.addTracks( this,
					R.array.Radio111160_track_files,
					R.array.Radio111160_track_titles,
					R.array.Radio111160_track_descriptions,
					R.array.Radio111160_track_types );
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = currentPlaylistMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.id = getClass().getName();
				// A playlist that is not expandable is built synchronously from the resource
				// arrays and shown at once.
				playlist = resourceExpander.build();
				
				refreshTrackList();
			}
		}
		else
		{
			// set playlist expandable
			if ( icicle == null ) // don't do this on restart from rotation, etc.
			{
				// see if playlist is expandable
				needRefreshAction = playlistExpandable = Playlist.isExpandable( this,
					R.array.Radio111160_track_types,
					R.array.Radio111160_track_files );
			}
			
			// check if playlist manager is doing something
			if ( Radio111160_PlaylistManager.isLoadingOrExpanding( this ) )
			{
				// show action in progress
				startRefreshAnimation();
			}
		}
		
		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream( AudioManager.STREAM_MUSIC );
		
		// set up the content ads layout
		AdManager.loadContentAd( this, (LinearLayout)findViewById( R.id.contentAdLayout ) );
		
		// get display and save rotation
		final Display disp = ((WindowManager)getSystemService( WINDOW_SERVICE )).getDefaultDisplay();
		if ( disp != null )
		{
			displayRotation = disp.getRotation();
		}
		
		// finally, set all the theme colors
		applyThemeColor( -1 );
	}
	
	@Override	
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		
		AdManager.loadContentAd( this, (LinearLayout)findViewById( R.id.contentAdLayout ) );
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString( R.string.Radio111160_activity_title );
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray( R.array.activity_000_classes );
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return themeChecker.isReachable(this, "material" );
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data ) {

		// check request code passed to startActivityForResult()
		switch ( requestCode ) {
			// Started by requestSettingsPermission. resultCode is ignored because the grant is
			// read directly through canWriteSettings.
			case REQUEST_CHECK_SETTINGS:
				// see whether we got permission to write settings
				if ( canWriteSettings() )
				{
					// get pending type and index values and request the setting
					if ( pendingType != -1 && pendingIndex != -1 )
					{
						// Back from the settings screen with the grant, this continues with the
						// storage check for the stored choice.
						requestSoundPermissionAndSet( pendingType, pendingIndex );
					}
				}
				else
				{
					// cancel the settings operation
					pendingType = -1;
					pendingIndex = -1;
				}
				break;
				
			default:
				break;
		}
		
		super.onActivityResult( requestCode, resultCode, data );
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	@Override
	public void onClick( View v ) {
		if ( v == null )
			return;
		
		switch ( v.getId() )
		{
		
			case R.id.play:
				if ( audioService != null )
				{
					audioService.setPlaylist( playlist );
					audioService.playerType = PLAYER_TYPE_STREAM;
					final Intent i = new Intent( audioService.getPlayAction(), null, Radio111160.this, audioService.getClass() );
					// Resumes at the playlist's current index, or track 0 without a playlist. The
					// playlist is handed over first so TRACK_INDEX refers to it.
					int resumeTrack = 0;
					if ( playlist != null )
						resumeTrack = playlist.getCurrentIndex();
					i.putExtra( "com.fenvanix.washingtonusa.extra.TRACK_INDEX", resumeTrack );
					i.putExtra( "com.fenvanix.washingtonusa.extra.PLAYER_TYPE", PLAYER_TYPE_STREAM );

					startService( i );	
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}                            
				break;
				
			case R.id.pause:
										
				// check for null service player
				if ( audioService != null )
				{
					// start the service with pause intent
					final Intent i = new Intent( audioService.getPauseAction(), null, Radio111160.this, audioService.getClass() );
					startService( i );
				}
				break;
				
			case R.id.stop:
				// check for null service player
				if ( audioService != null )
				{
					// start the service with stop intent
					final Intent i = new Intent( audioService.getStopAction(), null, Radio111160.this, audioService.getClass() );
					startService( i );
				}
				break;
				
			case R.id.prev:
				// check for a service playing the playlist yet
				if ( isPlaylistPlaying() )
				{
					// isPlaylistPlaying is only true with a non-null audioService.
					final Intent i = new Intent( audioService.getPreviousAction(), null, Radio111160.this, audioService.getClass() );
					startService( i );
				}
				else if ( playlist != null )
				{
					// wait until the player is playing, but still move to the previous track
					playlist.previous();
					
					// notify track changed
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if ( adapter != null )
					{
						// Redraws the rows so the list reflects the moved index even before
						// playback starts.
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					// nothing to do
					Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
				}
				break;
				
			case R.id.next:
				// see if the playlist is playing yet
				if ( isPlaylistPlaying() )
				{
					final Intent i = new Intent( audioService.getNextAction(), null, Radio111160.this, audioService.getClass() );
					startService( i );
				}
				else if ( playlist != null )
				{
					// wait until the player is playing, but still move to the next track
					playlist.advance( Playlist.AdvanceReason.MANUAL );
					
					// notify track changed
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if ( adapter != null )
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					// nothing to do
					Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
				}

				break;
				
			case R.id.indicator_shuffle:
				if ( currentPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL )
				{
					setPlaylistMode( Playlist.ShuffleMode.SHUFFLE, getString( R.string.audio_shuffle_is_on ) );
				}
				else
				{
					setPlaylistMode( Playlist.ShuffleMode.SEQUENTIAL, getString( R.string.audio_shuffle_is_off ) );
				}
				break;
				
			case R.id.indicator_repeat:

				// get current repeat mode
				final Playlist.RepeatMode mode = currentPlaylistRepeatMode();
				switch ( mode )
				{
					case OFF:
						setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ) );
						break;
						
					case ONE_TRACK:
						setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ) );
						break;
						
					case ALL_TRACKS:
						setRepeatMode( Playlist.RepeatMode.OFF, getString( R.string.repeat_is_off ) );
						break;
						
					default:
						return;
				}
				break;
				
			default:
				break;
		} // end switch
		
	}
	
	@Override
	public boolean onContextItemSelected( MenuItem item ) {
		
		// Entries are added with the track index as item id and the action as group (see
		// onCreateTrackContextMenu), so the group picks the action.
		final int index = item.getItemId();
		if ( index != -1 )
		{
			final int groupId = item.getGroupId();
			
			switch ( groupId )
			{
				case CONTEXT_MENU_TRACK_INFO:
					if ( playlist != null )
					{
						// make sure index is valid
						final AudioItem selItem = playlist.getItem( index );
						if ( selItem != null )
						{
							selItem.type.isLiveStream();
							// get track info
							gettingTrackInfo = selItem;
							// onPrepareDialog for this id starts the fetch for gettingTrackInfo,
							// so it has to be set first.
							showDialog( DIALOG_TRACK_INFO_SEARCH );
						}
					}
					return true;
					
				case CONTEXT_MENU_RINGTONE:
					if ( ringtoneEnabled )
					{
						// Setting a sound needs two grants: first write settings through the
						// system screen, then storage in requestSoundPermissionAndSet.
						if ( canWriteSettings() )
						{
							// permission is already granted
							requestSoundPermissionAndSet( CONTEXT_MENU_RINGTONE, index );
						}
						else
						{
							// request the missing permission
							requestSettingsPermission( CONTEXT_MENU_RINGTONE, index );
						}
					}
					return true;
					
				case CONTEXT_MENU_NOTIFICATION_SOUND:
					if ( notificationSoundEnabled )
					{
						if ( canWriteSettings() )
						{
							// permission is already granted
							requestSoundPermissionAndSet( CONTEXT_MENU_NOTIFICATION_SOUND, index );
						}
						else
						{
							// request the missing permission
							requestSettingsPermission( CONTEXT_MENU_NOTIFICATION_SOUND, index );
						}
					}
					return true;
					
				case CONTEXT_MENU_ALARM_SOUND:
					if ( alarmSoundEnabled )
					{
						if ( canWriteSettings() )
						{
							// permission is already granted
							requestSoundPermissionAndSet( CONTEXT_MENU_ALARM_SOUND, index );
						}
						else
						{
							// request the missing permission
							requestSettingsPermission( CONTEXT_MENU_ALARM_SOUND, index );
						}
					}
					return true;
					
				case CONTEXT_MENU_SHARE:
					if ( shareEnabled )
					{	// make sure we can share
						Intent i = null;
						if ( playlist != null )
						{
							// make sure index is valid
							final AudioItem selItem = playlist.getItem( index );
							if ( selItem != null )
							{
								// create message
								final String description = describeTrack( selItem );
								final String msg = description.length() == 0
									? getString( R.string.listening_to, AppInfo.getAppName( this, fallbackNameRes ) )
									: description;
								
								// create intent
								i = new Intent( android.content.Intent.ACTION_SEND );
								i.setType( "text/plain" );
								i.putExtra( android.content.Intent.EXTRA_TEXT, msg );
							}
							else
							{
								Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
							}
						}
						else
						{
							Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
						}
						
						if ( i != null )
						{
							startActivity( i );
						}
					}
					return true;
					
				case CONTEXT_MENU_STREAM_AND_DOWNLOAD:
				{
					if ( playlist != null )
					{
						// make sure index is valid
						final AudioItem selItem = playlist.getItem( index );
						// Only remote files that are not streams can be downloaded. Any other item
						// falls through and is consumed without action.
						if ( selItem != null && selItem.isDownloadable() && !selItem.type.isLiveStream() )
						{
							// download and play track
							final int requestCode = RequestCodes.next();	// used to store next request code
							
							// set up intent to start the service
							final Playlist _playlist = playlist;
							final String _title = selItem.title;
							// This play intent is not started here. It is wrapped in a
							// PendingIntent and handed to the download request below.
							final Intent i = new Intent( "com.fenvanix.washingtonusa.audio.action.PLAY", null, this, AudioService.class );
							i.putExtra( "com.fenvanix.washingtonusa.extra.TRACK_INDEX", index );
							i.putExtra( "com.fenvanix.washingtonusa.extra.PLAYER_TYPE", PLAYER_TYPE_STREAM );
							if ( _playlist != null )
							{
								i.putExtra( "com.fenvanix.washingtonusa.extra.PLAYLIST_ID", _playlist.id );
							}
							i.putExtra( "com.fenvanix.washingtonusa.extra.PLAYLIST_MANAGER_PREFIX", Radio111160_PlaylistManager.getActionPrefix() );
							if ( _title != null && !_title.isEmpty() )
							{
								i.putExtra( "com.fenvanix.washingtonusa.extra.TITLE", _title );
							}
							// set up playlist load Pending Intent
							final Intent loadIntent = Radio111160_PlaylistManager.buildLoadIntent( this, PLAYLIST_FILENAME );
							// Each PendingIntent gets its own RequestCodes.next() value. With
							// flags 0, an equal intent under the same code would return the
							// existing PendingIntent instead of a new one.
							final PendingIntent pendingLoadIntent = PendingIntent.getService( this, RequestCodes.next(), loadIntent, 0 );
							i.putExtra( "com.fenvanix.washingtonusa.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent );
														
							// now we can set up the pending intent
							final PendingIntent pi = PendingIntent.getService( this, requestCode, i, 0 );
							
							// see if we could build the pending intent
							if ( pi != null )
							{
								// try to use the cache service to play the item
								if ( audioCacheService != null )
								{
									// A bound cache service gets the PendingIntent directly.
									// Otherwise the same request is sent by intent with AUTOPLAY
									// set.
									audioCacheService.download( selItem.uri, false, true, pi );
								}
								else
								{
									// no cache service is connected, so start autoplay intent
									final Intent downloadIntent = new Intent( "com.fenvanix.washingtonusa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
									downloadIntent.putExtra( "com.fenvanix.washingtonusa.extra.FROM_URI", selItem.uri );
									downloadIntent.putExtra( "com.fenvanix.washingtonusa.extra.AUTOPLAY", true );
									downloadIntent.putExtra( "com.fenvanix.washingtonusa.extra.AUTOPLAY_INTENT", pi );
									startService( downloadIntent );
								}
								
								getAnalyticsEventName();
								getActivityTitleForAnalytics();
								return true;
							}
							
							// notify user
							Toast.makeText( this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG ).show();
							// getService returned null. The toast is the only sign of the failure,
							// and the item is still consumed.
							return true;
						}
					}
					return true;
				}
				
				case CONTEXT_MENU_DOWNLOAD:
				{
					// download the audio track to local storage
					if ( playlist != null )
					{
						// make sure index is valid
						final AudioItem selItem = playlist.getItem( index );
						if ( selItem != null && selItem.isDownloadable() && !selItem.type.isLiveStream() )
						{
							// see if we have a cache service
							if ( audioCacheService != null )
							{
								audioCacheService.downloadFile( selItem.uri );
								return true;
							}
							
							// no cache service is connected, so try starting a download intent
							final Intent i = new Intent( "com.fenvanix.washingtonusa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
							i.putExtra( "com.fenvanix.washingtonusa.extra.FROM_URI", selItem.uri );
							i.putExtra( "com.fenvanix.washingtonusa.extra.AUTOPLAY", false );	// don't autoplay
							startService( i );
							return true;
						}
					}
					return true;
				}
				
				case CONTEXT_MENU_CANCEL_DOWNLOAD:
				{
					if ( playlist != null && audioCacheService != null )
					{
						final AudioItem selItem = playlist.getItem( index );
						if ( selItem != null )
						{
							audioCacheService.cancelDownload( selItem.uri );
							return true;
						}
					}
					return true;
				}
				
				case CONTEXT_MENU_PLAY:
				case CONTEXT_MENU_PLAY_NOW:
				{
					playTrack( index );
					
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					return true;
				}
				
				case CONTEXT_MENU_PAUSE_CURRENT_TRACK:
				{
					// Pause and stop act only when the service is on this playlist and the chosen
					// row is its current track; other rows are ignored.
					if ( audioService != null
							&& playlist != null
							&& playlist.isSamePlaylist( audioService.getPlaylist() )
							&& playlist.isCurrentIndex( index ) )
					{
						audioService.playerType = PLAYER_TYPE_STREAM;
						audioService.setAutoStart( false );
						final Intent i = new Intent( audioService.getPauseAction(), null, Radio111160.this, audioService.getClass() );
						startService( i );
					}
					return true;
				}
				
				case CONTEXT_MENU_STOP_CURRENT_TRACK:
				{
					if ( audioService != null
							&& playlist != null
							&& playlist.isSamePlaylist( audioService.getPlaylist() )
							&& playlist.isCurrentIndex( index ) )
					{
						audioService.playerType = PLAYER_TYPE_STREAM;
						audioService.setAutoStart( false );
						final Intent i = new Intent( audioService.getStopAction(), null, Radio111160.this, audioService.getClass() );
						startService( i );
					}
					return true;
				}
				
				case CONTEXT_MENU_CACHE_FILE:	// manually cache unplayed file
				{
					if ( audioService != null && playlist != null )
					{
						boolean refreshDisplay = false;
						// The current track is stopped before its cache state is reset. A row that
						// is not playing only has its state reset, and only with a bound cache
						// service.
						if ( playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( index ) )
						{
							// stop the track being played before caching it
							audioService.playerType = PLAYER_TYPE_STREAM;
							audioService.setAutoStart( false );
							audioService.stopPlayback();
							if ( audioCacheService != null )
							{
								audioCacheService.setProgress2( playlist.getUri( index ), 0 );
							}
							
							// send request to refresh display
							refreshDisplay = true;
						}
						else if ( audioCacheService != null )
						{
							audioCacheService.setProgress2( playlist.getUri( index ), 0 );
							
							// send request to refresh display
							refreshDisplay = true;
						}
						
						if ( refreshDisplay )
						{
							final RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if ( adapter != null )
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					return true;
				}
				
				case CONTEXT_MENU_DELETE:
				{
					// delete the audio track from local storage
					if ( playlist != null )
					{
						// make sure index is valid
						final AudioItem selItem = playlist.getItem( index );
						if ( selItem != null )
						{
							if ( audioCacheService != null )
							{
								audioCacheService.deleteCachedFile( selItem.uri );
								return true;
							}
							
							// attempt to do remove through an intent
							final Intent i = new Intent( "com.fenvanix.washingtonusa.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class );
							i.putExtra( "com.fenvanix.washingtonusa.extra.FROM_URI", selItem.uri );
							startService( i );
							return true;
						}
					}
					return true;
				}

				default:
					return super.onContextItemSelected( item );

			} // end group switch statement
		}

		// valid item not selected
		return super.onContextItemSelected( item );
	}

	@Override
	protected Dialog onCreateDialog( int id )
	{
		switch ( id )
		{
			case DIALOG_TRACK_INFO:
				// Kept in trackInfoView so onPrepareDialog can refill it every time the dialog is
				// shown.
				trackInfoView = LayoutInflater.from( this ).inflate( R.layout.audio_track_info, null );
				return new AlertDialog.Builder( this )
					.setTitle( R.string.track_info_dialog_title )
					.setView( trackInfoView )
					.setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick( DialogInterface dialog, int whichButton )
						{
							// Cleared on OK or cancel so the saved state does not reopen the
							// dialog after a restart.
							showingTrackInfo = false;
						}
					} )
					.setOnCancelListener( new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel( DialogInterface dialog )
						{
							showingTrackInfo = false;
						}
					} )
					.create();
				
			case DIALOG_TRACK_INFO_SEARCH:
			{
				final ProgressDialog dialog = new ProgressDialog( this );
				dialog.setMessage( getString( R.string.getting_track_info ) );
				dialog.setIndeterminate( true );
				dialog.setOnCancelListener( new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel( DialogInterface dialogInterface )
					{
						// stop a running search
						if ( trackInfoTask != null )
						{
							trackInfoTask.cancel( true );
							trackInfoTask = null;
							gettingTrackInfo = null;
							// removeDialog drops the cached dialog, so the next showDialog builds
							// and prepares a fresh one, which starts a new search.
							removeDialog( DIALOG_TRACK_INFO_SEARCH );
						}
					}
				} );
				return dialog;
			}
			
			default:
				return super.onCreateDialog( id );
		}
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		final MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate( R.menu.radio_list_options_menu, menu );
		
		if ( showShareAction )
		{
			// configure the Share action
			final MenuItem shareItem = menu.findItem( R.id.share );
			
			if ( shareItem != null )
			{
				shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
				
				if ( shareItem != null )
				{
					shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
					shareItem.setIcon( R.drawable.ic_share_black_24dp );
				}
			}
		}
		else
		{
			// remove Share action
			menu.removeItem( R.id.share );
		}
		
		if ( needRefreshAction )
		{
			// enable playlist refreshing
			refreshMenuItem = menu.findItem( R.id.refresh );
			// Replays a refresh animation that was requested before the menu existed (see
			// startRefreshAnimation).
			if ( progressStarted )
			{
				// restore refresh progress
				startRefreshAnimation();
			}
		}
		else
		{
			// remove refresh action item
			refreshMenuItem = null;
			// refreshMenuItem must be null once the item is removed, so start/stopRefreshAnimation
			// then only track the flag.
			menu.removeItem( R.id.refresh );
		}
		
		return super.onCreateOptionsMenu( menuInflater, menu, false );
	}	

	@Override
	protected void onDestroy()
	{
		// if the task is currently running, cancel it
		if ( trackInfoTask != null )
		{
			// cancel(true) also interrupts the worker thread if it is running.
			trackInfoTask.cancel( true );
			trackInfoTask = null;
		}
		
		// discard gettingTrackInfo
		gettingTrackInfo = null;
		
		stopBlinker();
		
		// clear the audio service reference
		audioService = null;		

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		// assume we'll handle it
		boolean handled = true;
		
		// handle item selection
		switch ( item.getItemId() )
		{
		
		case R.id.goto_current_track:
			// notify the user we can't do anything
			Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
			break;

			
		case R.id.refresh:
		{
			// save current view index for restoring after playlist changes
			savePlaybackState();

			expandPlaylist();
			
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			break;
		}
		
		
		case R.id.repeat_mode_off:
		{
			if ( playlist != null )
			{
				setRepeatMode( Playlist.RepeatMode.OFF, null );
			}
			else
			{
				handled = false;
			}
			break;
		}

		case R.id.repeat_mode_single:
		{
			if ( playlist != null )
			{
				setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
			}
			else
			{
				handled = false;
			}
			break;
		}
	
		case R.id.repeat_mode_all:
		{
			if ( playlist != null )
			{
				setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
			}
			else
			{
				handled = false;
			}
			break;
		}
		
		case R.id.shuffle_mode_off:
		{
			setPlaylistMode( Playlist.ShuffleMode.SEQUENTIAL, null );
			handled = true;
			break;
		}

		case R.id.shuffle_mode_on:
		{
			setPlaylistMode( Playlist.ShuffleMode.SHUFFLE, null );
			handled = true;
			break;
		}
				
		case R.id.share:
		{
			// create message
			String msg = ""; // default message
			if ( audioService != null && audioService.hasCurrentTrack() )
			{
				// get the now playing information if the track name is not the default
				final String nowPlaying = audioService.getNowPlayingText();
				// The no_track text is skipped like an empty one, so it is never shared.
				if ( nowPlaying != null
						&& nowPlaying.length() > 0
						&& !nowPlaying.equals( getString( R.string.no_track ) ) )
				{
					msg = getString( R.string.listening_to, nowPlaying );
				}
				
				// add the item address if it should be shared
				final AudioItem currentItem = audioService.getCurrentItem();
				// The file address is added only when the item allows sharing its URL, after a
				// space if text comes before it.
				if ( currentItem != null && currentItem.hasShareableUri() )
				{
					if ( msg.length() > 0 )
					{
						msg = msg + " ";
					}
					msg = msg + currentItem.uri;
				}
			}
			else if ( playlist != null
					&& playlist.getCurrentIndex() != -1 )
			{
				// hasn't started playing yet; generate message
				msg = describeTrack( playlist.getCurrentItem() );
			}
			
			// fall back to the app name
			final String text = msg.length() == 0
				? getString( R.string.listening_to, AppInfo.getAppName( this, fallbackNameRes ) )
				: msg;
			
			// create intent
			Intent i = new Intent( android.content.Intent.ACTION_SEND );
			i.setType( "text/plain" );
			i.putExtra( android.content.Intent.EXTRA_TEXT, text );
			
			startActivity( i );
			break;
		}
		
		case R.id.stop:
			// check for null service player
			if ( audioService != null )
			{
				// start the service with stop intent
				final Intent i = new Intent( audioService.getStopAction(), null, Radio111160.this, audioService.getClass() );
				startService( i );
			}
			break;
			
		default:
			handled = false;
			break;
		}
		
		if ( handled )
		{
			return true;
		}
		
		return super.onOptionsItemSelected( item );
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		
		// save state
		savePlaybackState();
		
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog( int id, Dialog dialog )
	{
		super.onPrepareDialog( id, dialog );
		
		switch ( id )
		{
		case DIALOG_TRACK_INFO:
			// The fields come from setTrackInfo or from the saved state. An empty field hides its
			// heading, divider and text.
			if ( showingTrackInfo )
			{
				if ( trackInfoView != null )
				{
					TextView tv = null;
					
					// Title
					tv = (TextView)trackInfoView.findViewById( R.id.title_text );
					if ( tv != null )
						tv.setText( (trackInfoTitle != null && trackInfoTitle.length() > 0)
							? trackInfoTitle
							: getString( R.string.track_has_no_title ) );
					
					// Artist
					final View artistHeading = trackInfoView.findViewById( R.id.artist_heading );
					final View artistLine = trackInfoView.findViewById( R.id.artist_line );
					tv = (TextView)trackInfoView.findViewById( R.id.artist_text );
					if ( trackInfoArtist != null && trackInfoArtist.length() > 0 )
					{
						if ( artistHeading != null )
							artistHeading.setVisibility( View.VISIBLE );
						if ( artistLine != null )
							artistLine.setVisibility( View.VISIBLE );
						if ( tv != null )
						{
							tv.setText( trackInfoArtist );
							tv.setVisibility( View.VISIBLE );
						}
					}
					else
					{
						if ( artistHeading != null )
							artistHeading.setVisibility( View.GONE );
						if ( artistLine != null )
							artistLine.setVisibility( View.GONE );
						if ( tv != null )
							tv.setVisibility( View.GONE );
					}

					// Album
					final View albumHeading = trackInfoView.findViewById( R.id.album_heading );
					final View albumLine = trackInfoView.findViewById( R.id.album_line );
					tv = (TextView)trackInfoView.findViewById( R.id.album_text );
					if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 )
					{
						if ( albumHeading != null )
							albumHeading.setVisibility( View.VISIBLE );
						if ( albumLine != null )
							albumLine.setVisibility( View.VISIBLE );
						if ( tv != null )
						{
							tv.setText( trackInfoAlbum );
							tv.setVisibility( View.VISIBLE );
						}
					}
					else
					{
						if ( albumHeading != null )
							albumHeading.setVisibility( View.GONE );
						if ( albumLine != null )
							albumLine.setVisibility( View.GONE );
						if ( tv != null )
							tv.setVisibility( View.GONE );
					}
										
					// Year
					final View yearHeading = trackInfoView.findViewById( R.id.year_heading );
					final View yearLine = trackInfoView.findViewById( R.id.year_line );
					tv = (TextView)trackInfoView.findViewById( R.id.year_text );
					if ( trackInfoYear != null && trackInfoYear.length() > 0 )
					{
						if ( yearHeading != null )
							yearHeading.setVisibility( View.VISIBLE );
						if ( yearLine != null )
							yearLine.setVisibility( View.VISIBLE );
						if ( tv != null )
						{
							tv.setText( trackInfoYear );
							tv.setVisibility( View.VISIBLE );
						}
					}
					else
					{
						if ( yearHeading != null )
							yearHeading.setVisibility( View.GONE );
						if ( yearLine != null )
							yearLine.setVisibility( View.GONE );
						if ( tv != null )
							tv.setVisibility( View.GONE );
					}
					

					// Shoutcast Data
					final View shoutcastHeading = trackInfoView.findViewById( R.id.shoutcast_heading );
					final View shoutcastLine = trackInfoView.findViewById( R.id.shoutcast_line );
					tv = (TextView)trackInfoView.findViewById( R.id.shoutcast_text );
					if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 )
					{
						if ( shoutcastHeading != null )
							shoutcastHeading.setVisibility( View.VISIBLE );
						if ( shoutcastLine != null )
							shoutcastLine.setVisibility( View.VISIBLE );
						if ( tv != null )
						{
							tv.setText( trackInfoShoutcast );
							tv.setVisibility( View.VISIBLE );
						}
					}
					else
					{
						if ( shoutcastHeading != null )
							shoutcastHeading.setVisibility( View.GONE );
						if ( shoutcastLine != null )
							shoutcastLine.setVisibility( View.GONE );
						if ( tv != null )
							tv.setVisibility( View.GONE );
					}

					// Description
					final View descriptionHeading = trackInfoView.findViewById( R.id.description_heading );
					final View descriptionLine = trackInfoView.findViewById( R.id.description_line );
					tv = (TextView)trackInfoView.findViewById( R.id.description_text );
					if ( trackInfoDescription != null && trackInfoDescription.length() > 0 )
					{
						if ( descriptionHeading != null )
							descriptionHeading.setVisibility( View.VISIBLE );
						if ( descriptionLine != null )
							descriptionLine.setVisibility( View.VISIBLE );
						if ( tv != null )
						{
							tv.setText( trackInfoDescription );
							tv.setVisibility( View.VISIBLE );
							
							// set scroll position of whole dialog
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById( R.id.scrollview );
							// The scroll is posted because the new text has not been laid out yet.
							// trackInfoScrollY is 0 for new info and comes from the saved state
							// after a restart.
							if ( scrollView != null )
							{
								// post runnable to set scroll after text is set
								scrollView.post( new Runnable()
								{
									@Override
									public void run()
									{
										// set scroll position of whole dialog
										scrollView.scrollTo( 0, trackInfoScrollY );
									}
								} );
							}
						}
					}
					else
					{
						if ( descriptionHeading != null )
							descriptionHeading.setVisibility( View.GONE );
						if ( descriptionLine != null )
							descriptionLine.setVisibility( View.GONE );
						if ( tv != null )
							tv.setVisibility( View.GONE );
					}
				}
			}
			break;
			
		case DIALOG_TRACK_INFO_SEARCH:
		{
			// Preparing this dialog is what starts the search, and gettingTrackInfo names the
			// track to look up.
			final AudioItem track = gettingTrackInfo;
			
			if ( track != null )
			{
				// see if this is a stream or a file
				if ( track.type.isLiveStream() )
				{
					// A stream is fetched only when its URL differs from lastHtml; otherwise the
					// dialog opens with empty stats.
					if ( isDifferentFromLast( track.uri ) )
					{
						gettingTrackInfo = track;
						final StreamInfoTask.Listener statsHandler = new StreamInfoTask.Listener()
						{
							@Override
							public void onResult( ShoutcastStats stats )
							{
								showTrackInfo( track, stats );								
							}
							@Override public void onError( String url, int errorCode ) {}
						};
						final StreamInfoTask task = new StreamInfoTask( new Radio111160$15( this, track ) );
						
						trackInfoTask = task;
						
						task.execute( new String[] { track.uri } );
						return;
					}
					
					showTrackInfo( track, ShoutcastStats.empty() );
					return;
				}
				
				gettingTrackInfo = track;
				final TrackInfoCallback inlineInfoHandler = new TrackInfoCallback()
				{
					@Override
					public void onTrackInfo( TrackInfo info )
					{
						showTrackInfo( track, ShoutcastStats.empty() );
					}
				};
				final TrackInfoCallback infoHandler = new Radio111160$16( this, track );
				
				// AAC tracks are read from the app's assets. Other tracks that are not streams are
				// read remotely.
				if ( track.isAsset() )
				{
					final AssetInfoTask task = new AssetInfoTask( infoHandler );
					trackInfoTask = task;
					try
					{
						// get the asset path from the playlist folder and the filename
						final String filename = track.uri;
						final String folder = playlist != null ? playlist.folder : EXPANDED_PLAYLIST_BASE_FILENAME;
						// A null or empty folder means the file is at the asset root. Example:
						// folder "music" and file "a.aac" give "music/a.aac".
						final String assetPath = ( folder != null && !"".equals( folder ) )
							? folder + "/" + filename
							: filename;
						task.execute( new AssetFileDescriptor[] { getAssets().openFd( assetPath ) } );
						return;
					}
					catch ( IOException e )
					{
						e.printStackTrace();
						trackInfoTask = null;
						gettingTrackInfo = null;
						// The removal is posted so it runs after onPrepareDialog returns, not
						// while this dialog is being shown.
						if ( handler != null )
						{
							handler.post( new Runnable()
							{
								@Override
								public void run()
								{
									// remove Getting Track Info dialog
									removeDialog( DIALOG_TRACK_INFO_SEARCH );	
								}
							} );
						}
						return;
					}
				}
				
				// read the info from the remote file
				final RemoteInfoTask task = new RemoteInfoTask( infoHandler );
				trackInfoTask = task;
				task.execute( new String[] { track.uri } );
				return;
			}
			
			// No track is pending, so the progress dialog is removed at once.
			if ( handler != null )
			{
				handler.post( new Runnable()
				{
					@Override
					public void run()
					{
						// remove Getting Track Info dialog
						removeDialog( DIALOG_TRACK_INFO_SEARCH );	
					}
				} );
			}
			break;
		}
			
		default:
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu( Menu menu )
	{
		return super.onPrepareOptionsMenu( menu );
	}
	
	@Override
	public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults ) {
		
		switch ( requestCode )
		{
			// The request code is the context-menu group that requestSoundPermissionAndSet passed,
			// so groups 1 to 3 must not collide with request codes the superclass handles. The
			// track index comes from pendingIndex, stored before asking.
			case CONTEXT_MENU_RINGTONE:
				if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
				{
					setSoundFromPlaylist( pendingIndex, RingtoneManager.TYPE_RINGTONE );
				}
				break;
				
			case CONTEXT_MENU_NOTIFICATION_SOUND:
				if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
				{
					setSoundFromPlaylist( pendingIndex, RingtoneManager.TYPE_NOTIFICATION );
				}
				break;
				
			case CONTEXT_MENU_ALARM_SOUND:
				if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
				{
					setSoundFromPlaylist( pendingIndex, RingtoneManager.TYPE_ALARM );
				}
				break;
				
			default:
				// let the superclass handle it
				super.onRequestPermissionsResult( requestCode, permissions, grantResults );
				break;
		} // end switch statement
		
		// clear pending type and index
		pendingType = -1;
		// Cleared after any result, including codes passed to the superclass, so a stale index is
		// never reused.
		pendingIndex = -1;
		
	}	

	@Override
	protected void onRestart() {
		super.onRestart();
		
		// check for playlist status
		if ( playlistExpandable )
		{
			AdManager.resume();
			
			final PlaylistStatus status = Radio111160_PlaylistManager.getStatus( this );
			// The manager's status decides: EXPANDED starts a new expansion, SAVED reloads the
			// file with the one-day limit, and any other status does nothing.
			if ( status == PlaylistStatus.EXPANDED )
			{
				expandPlaylist();
			}
			else if ( status == PlaylistStatus.SAVED )
			{
				// 24 × 60 minutes × 60000 ms = 86400000 ms, the same one-day limit as in onCreate.
				loadPlaylist( 24 * 60 * DateUtils.MINUTE_IN_MILLIS );
			}
		}
	}

	@Override
	protected void onRestoreInstanceState( Bundle savedInstanceState ) {
		super.onRestoreInstanceState( savedInstanceState );
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}	
	
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// track that we're retaining the instance
		retainingInstance = true;
		
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState( Bundle outState )
	{
		// save persistent information
		super.onSaveInstanceState( outState );
		
		// Saved only while a fetch is running; onCreate treats its presence as track info pending.
		if ( gettingTrackInfo != null )
		{
			outState.putParcelable( ICICLE_GETTING_TRACK_INFO, gettingTrackInfo );
		}
		outState.putString( ICICLE_BAD7_INFO, lastHtml );
		outState.putBoolean( ICICLE_SHOWING_TRACK_INFO, showingTrackInfo );
		// The scroll position is read from the live view only while the dialog is up. Otherwise
		// none is saved, and onCreate restores 0.
		if ( showingTrackInfo && trackInfoView != null )
		{
			// save position of description scroll view
			View v = trackInfoView.findViewById( R.id.scrollview );
			if ( v != null )
			{
				trackInfoScrollY = v.getScrollY();
				outState.putInt( ICICLE_TRACK_INFO_SCROLLY, trackInfoScrollY );
			}
		}
		outState.putString(  ICICLE_TRACK_INFO_TITLE, trackInfoTitle );
		outState.putString(  ICICLE_TRACK_INFO_ALBUM, trackInfoAlbum );
		outState.putString(  ICICLE_TRACK_INFO_ARTIST, trackInfoArtist );
		outState.putString(  ICICLE_TRACK_INFO_YEAR, trackInfoYear );
		outState.putString(  ICICLE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast );
		outState.putString(  ICICLE_TRACK_INFO_DESCRIPTION, trackInfoDescription );

		// save refresh progress
		outState.putBoolean( ICICLE_START_PROGRESS_WHEN_ACTION_READY, progressStarted );
		outState.putBoolean( ICICLE_NEED_REFRESH_ACTION, needRefreshAction );
		outState.putBoolean( ICICLE_PLAYLIST_EXPANDABLE, playlistExpandable );
		
		// save status text
		outState.putString( ICICLE_STATUS_TEXT, statusText );
	}	
	
	@Override
	protected void onStart()
	{
		super.onStart();
		
		// bind audio service
		playerMode = PodcastPreferences.getPlaybackMode( this );
		// bindRequested prevents a second bind while the first is still pending. Both flags are
		// reset in onStop after unbinding.
		if ( !serviceBound && !bindRequested )
		{	// service not running, start it

			bindRequested = true;
			// Bind Service Intent
			final Intent bindIntent = new Intent( "com.fenvanix.washingtonusa.audio.action.START", null, this, AudioService.class );
			bindIntent.putExtra( "com.fenvanix.washingtonusa.extra.PLAYER_TYPE", PLAYER_TYPE_STREAM );
			bindService( bindIntent, audioServiceConnection, BIND_AUTO_CREATE );
		}

		// initialize audio service broadcast receiver
		if ( audioServiceReceiver == null )
		{
			// Each receiver is registered only while null and is unregistered and nulled in
			// onStop, so each start registers it once. LocalBroadcastManager delivers only within
			// this app's process.
			IntentFilter filter = new IntentFilter( "com.fenvanix.washingtonusa.broadcast.STATE_CHANGED" );
			filter.addAction( "com.fenvanix.washingtonusa.broadcast.NOW_PLAYING_TEXT_CHANGED" );
			filter.addAction( "com.fenvanix.washingtonusa.broadcast.POSITION_CHANGED" );
			filter.addAction( "com.fenvanix.washingtonusa.broadcast.TRACK_CHANGED" );
			filter.addAction( "com.fenvanix.washingtonusa.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			audioServiceReceiver = new AudioServiceReceiver();
			if ( audioServiceReceiver != null )
			{
				localBroadcastManager.registerReceiver( audioServiceReceiver, filter );
			}
		}	
		
		// initialize set ringtone broadcast receiver
		if ( setRingtoneReceiver == null )
		{
			IntentFilter filter = new IntentFilter( "com.fenvanix.washingtonusa.SetRingtoneService.RINGTONE_SET" );
			filter.addAction( "com.fenvanix.washingtonusa.SetRingtoneService.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );			
			setRingtoneReceiver = new SetRingtoneReceiver();
			if ( setRingtoneReceiver != null )
			{
				localBroadcastManager.registerReceiver( setRingtoneReceiver, filter );
			}
		}
		
		// initialize playlist manager broadcast receiver
		if ( playlistManagerReceiver == null )
		{
			IntentFilter filter = new IntentFilter( "com.fenvanix.washingtonusa.Radio111160.PlaylistManager.broadcast.PLAYLIST_LOADED" );
			filter.addAction( "com.fenvanix.washingtonusa.Radio111160.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
			filter.addAction( "com.fenvanix.washingtonusa.Radio111160.PlaylistManager.broadcast.PLAYLIST_SAVED" );
			filter.addAction( "com.fenvanix.washingtonusa.Radio111160.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
			filter.addAction( "com.fenvanix.washingtonusa.Radio111160.PlaylistManager.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if ( playlistManagerReceiver != null )
			{
				localBroadcastManager.registerReceiver( playlistManagerReceiver, filter );
			}
		}

		
		// Does nothing unless audioService is set and holds this activity's playlist.
		refreshPlaybackUi();
	}	
	
	@Override
	protected void onStop() {
		super.onStop();
		
		// save the playlist unless the playlist manager is loading or expanding it
		if ( playlistExpandable && !Radio111160_PlaylistManager.isLoadingOrExpanding( this ) )
		{
			// Saved here, so loadPlaylist can find a copy later.
			savePlaylist();
		}
		
		// stop the cache syncing task if it is running
		if ( cacheSyncTask != null )
		{	// is running, so stop it
			cacheSyncTask.cancel( true );
			cacheSyncTask = null;	// release reference
		}
		
		// unbind and free services
		if ( serviceBound || bindRequested )
		{
			unbindService( audioServiceConnection );
			serviceBound = false;
			bindRequested = false;
		}

		// disable receivers for activity no longer in foreground
		if ( audioServiceReceiver != null )
		{
			localBroadcastManager.unregisterReceiver( audioServiceReceiver );
			audioServiceReceiver = null;
		}
		
		// disable set ringtone receiver
		if ( setRingtoneReceiver != null )
		{
			localBroadcastManager.unregisterReceiver( setRingtoneReceiver );
			setRingtoneReceiver = null;
		}			
		
		// disable playlist manager receiver
		if ( playlistManagerReceiver != null )
		{
			localBroadcastManager.unregisterReceiver( playlistManagerReceiver );
			playlistManagerReceiver = null;
		}
		
		if ( currentTimeView != null )
		{
			currentTimeView.removeCallbacks( progressUpdater );
		}
		
		// Cleared so the views are looked up again after a restart. A null trackTitleView also
		// makes refreshPlaybackUi reload the now-playing text.
		trackTitleView = null;
		seekBar = null;
		
		// stop refreshing progress if running
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady( int swatch, int textColor )
	{
		// -1 means no swatch. The bar background is then left alone, but the theme color is still
		// applied.
		if ( swatch != -1 )
		{
			swatchColor = swatch;
			
			final LinearLayout mediaPlayerControl = (LinearLayout)findViewById( R.id.music_controls );
			if ( mediaPlayerControl != null )
			{
				mediaPlayerControl.setBackgroundColor( swatchColor );
			}
		}
		
		// set the color of the player buttons and status text
		applyThemeColor( textColor );
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView( R.layout.audio_main );
	}
	
	@Override // ContextMenuListener
	public final void onCreateItemContextMenu(final ContextMenu menu, final int trackIndex )
	{
		// Built only for valid indexes. Each entry's item id is the track index, which
		// onContextItemSelected reads back.
		if ( playlist != null
				&& playlist.isValidIndex( trackIndex ) )
		{
			final AudioItem currentItem = playlist.getItem( trackIndex );
			if ( currentItem != null )
			{
				menu.setHeaderTitle( currentItem.title );
				
				// show track info
				menu.add( CONTEXT_MENU_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info );
			}
			else
			{	// no item for this track yet
				menu.setHeaderTitle( R.string.audio_context_menu_title );
			}
			
			// set ringtone (if supported)
			if ( ringtoneEnabled && hasTelephony() )
			{
				// Only the ringtone entry needs telephony; notification and alarm sounds are
				// offered without it.
				menu.add( CONTEXT_MENU_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone );
			}
			
			if ( notificationSoundEnabled )
			{
				menu.add( CONTEXT_MENU_NOTIFICATION_SOUND, trackIndex, 0, R.string.audio_context_menu_notification_sound );
			}
			
			if ( alarmSoundEnabled )
			{
				menu.add( CONTEXT_MENU_ALARM_SOUND, trackIndex, 0, R.string.audio_context_menu_alarm_sound );
			}
						
			// show share menu (if supported)
			if ( shareEnabled )
			{
				menu.add( CONTEXT_MENU_SHARE, trackIndex, 0, R.string.audio_context_menu_share );
			}
			
		}
	}
	
	/**
	 * A tap on a row plays it; negative indexes are ignored.
	 */
	@Override	// ItemClickListener
	public final void onItemClick(final int trackIndex )
	{
		// make sure index is valid
		if ( trackIndex < 0 )
			return;
		
		playTrack( trackIndex );
		
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}
	
	/*
	 * BroadcastReceiver classes
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive( Context context, Intent intent )
		{
			final String action = intent.getAction();
			if ( "com.fenvanix.washingtonusa.SetRingtoneService.RINGTONE_SET".equals( action ) )
			{	// success
			}
			else if ( "com.fenvanix.washingtonusa.SetRingtoneService.ERROR".equals( action ) )
			{	// error
			}
		}
		
	}	

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( final Context context, final Intent intent )
		{

			final String action = intent.getAction();
			if ( "com.fenvanix.washingtonusa.Radio111160.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) )
			{
				// see if audioService is currently playing the current playlist
 				boolean playListAlreadyLoaded = false;
 				// The service counts as on this playlist when it has none yet or holds the same
 				// one. Then the loaded copy is also set on it explicitly below.
 				if ( audioService != null )
				{
 					if ( audioService.getPlaylist() == null
							|| audioService.getPlaylist().isSamePlaylist( playlist ) )
					{
						playListAlreadyLoaded = true;
					}
				}
				
				// remember last playlist mode
				final Playlist.RepeatMode repeatMode = currentPlaylistRepeatMode();
				final Playlist.ShuffleMode shuffleMode = currentPlaylistMode();					
					
				final Playlist loadedPlaylist = Radio111160_PlaylistManager.getCurrentPlaylist();
				if ( loadedPlaylist != null )
				{
					playlist = loadedPlaylist;
					// The repeat and shuffle modes from before the load are carried over onto the
					// loaded list.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					// bring the service's playlist in line with the loaded one
					syncServicePlaylist( playlist );
					
					refreshTrackList();
					
					// save the playlist to file
					savePlaylist();
					
					if ( playListAlreadyLoaded )
					{
						audioService.setPlaylist( playlist );
						audioService.playerType = PLAYER_TYPE_STREAM;
					}
					
					isMetadataEnabled();
					isProgressEnabled();
					
					// refresh playback UI
					refreshPlaybackUi();
	
					// stop blinking if paused
					if ( audioService != null
							&& isPlaylistPlaying()
							&& audioService.getState() == AudioService.PlaybackState.Paused )
					{
						stopBlinker();
					}
					
					refreshCache();
				}
			}
			else if ( "com.fenvanix.washingtonusa.Radio111160.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) )
			{	// need to expand the playlist
				// No saved playlist could be loaded, so it is rebuilt from the resource arrays.
				expandPlaylist();				
			}
			else if ( "com.fenvanix.washingtonusa.Radio111160.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) )
			{
				// see if audioService is currently playing the current playlist
 				boolean playListAlreadyLoaded = false;
 				if ( audioService != null )
				{
 					if ( audioService.getPlaylist() == null
							|| audioService.getPlaylist().isSamePlaylist( playlist ) )
					{
						playListAlreadyLoaded = true;
					}
				}
				
				// remember last playlist mode
				final Playlist.RepeatMode repeatMode = currentPlaylistRepeatMode();
				final Playlist.ShuffleMode shuffleMode = currentPlaylistMode();					
					
				final Playlist expandedPlaylist = Radio111160_PlaylistManager.getCurrentPlaylist();
				if ( expandedPlaylist != null )
				{
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					// bring the service's playlist in line with the expanded one
					syncServicePlaylist( playlist );
					
					// No savePlaylist here, because expandPlaylist asks the manager to save after
					// expanding.
					refreshTrackList();
					
					if ( playListAlreadyLoaded )
					{
						audioService.setPlaylist( playlist );
						audioService.playerType = PLAYER_TYPE_STREAM;
					}
					
					refreshCache();
				}
				
				// show action no longer in progress
				stopRefreshAnimation();
			}
			else if ( "com.fenvanix.washingtonusa.Radio111160.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) )
			{
			}
			else if ( "com.fenvanix.washingtonusa.Radio111160.PlaylistManager.broadcast.ERROR".equals( action ) )
			{	// get error status
				final String statusStr = intent.getStringExtra( "com.fenvanix.washingtonusa.PlaylistManager.extra.STATUS" );
				if ( statusStr != null )
				{
					// valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus constant, so the manager must send a constant's name.
					final PlaylistStatus status = PlaylistStatus.valueOf( statusStr );
					switch ( status )
					{
						case ERROR_EXPANDING:
						{
							// show action no longer in progress
							stopRefreshAnimation();
							break;
						}
						
						case ERROR_LOADING:
							break;
						
						case ERROR_SAVING:
							break;
							
						default:
							break;
								
					} // end switch status
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			refreshCache();
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			final String action = intent.getAction();
			
			// disregard unless our service is playing
			if ( !isPlaylistPlaying() )
				return;
			
			if ( "com.fenvanix.washingtonusa.broadcast.STATE_CHANGED".equals( action ) )
			{
				// extract current state
				final String stateStr = intent.getStringExtra( "com.fenvanix.washingtonusa.extra.STATE" );
				intent.getIntExtra( "com.fenvanix.washingtonusa.extra.PLAYER_TYPE", 0 );
				
				// set start/stop button state from state
				final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf( stateStr );
				// The state extra must hold a PlaybackState name; valueOf throws on a null or
				// unknown one.
				switch ( state )
				{
					case Preparing:
						// reassert the buffering text
						if ( audioService != null )
						{
							setTrackTitle( audioService.getNowPlayingText() );
						}

						// show pause button and hide play
						updatePlayPauseButtons( true );							
						
						// restart the blinker
						restartBlinker();
						
						// reset the seek position
						if ( seekBar != null )
						{
							seekBar.setProgress( 0 );
						}
						
						// reset current time
						setCurrentTime( "0:00" );
						
						break;
						
					case Stopped:
						resetSeekBar();
						
						// make sure correct button state is set
						updatePlayPauseButtons( false );
						
						// start blinking
						restartBlinker();
						
						// clear a "playing" title that is still hanging around
						if ( statusText != null && !statusText.equals( getString( R.string.no_track ) ) )
						{
							// The no_track text stays. Any other title left from the stopped track
							// is blanked.
							setTrackTitle( "" );
						}
						
						break;
						
					case Playing:
						{
							isMetadataEnabled();
							isProgressEnabled();
							
							refreshPlaybackUi();
	
							// make sure the buttons are correct
							updatePlayPauseButtons( true );
							
							// restart the blinker
							restartBlinker();
						}
						break;	
	
					case Paused:
						// make sure correct button state is set
						updatePlayPauseButtons( false );
						
						// stop blinking
						stopBlinker();
						
						break;
						
					default:
						// ignore all other states
						break;
				}
				
				// notify track changed
				final RecyclerView.Adapter rvAdapter = recyclerView.getAdapter();
				if ( rvAdapter != null )
				{
					rvAdapter.notifyDataSetChanged();
				}
			}
			else if ( "com.fenvanix.washingtonusa.broadcast.POSITION_CHANGED".equals( action ) )
			{
				// update SeekBar
				if ( seekBar != null )
				{
					final int seekPosition = intent.getIntExtra( "com.fenvanix.washingtonusa.extra.SEEK_POSITION", 0 );
					seekBar.setProgress( seekPosition );
					
					// update time
					setCurrentTime( TimeFormatter.format( seekPosition ) );
				}
				else
				{	// just update time
					isProgressEnabled();
					final int seekPosition = intent.getIntExtra( "com.fenvanix.washingtonusa.extra.SEEK_POSITION", 0 );
					setCurrentTime( TimeFormatter.format( seekPosition ) );
				}
			}
			else if ( "com.fenvanix.washingtonusa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) )
			{
				isNowPlayingEnabled();
				
				String nowPlayingText = intent.getStringExtra( "com.fenvanix.washingtonusa.extra.NOW_PLAYING_TEXT" );
				// Empty text shows no_track. While stopped, a title other than no_track is blanked
				// instead of showing stale now-playing text.
				if ( nowPlayingText == null || nowPlayingText.length() == 0 )
				{
					nowPlayingText = getString( R.string.no_track );
				}
				else if ( audioService != null
						&& audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null
						&& !statusText.equals( getString( R.string.no_track ) ) )
				{
					// replace with empty string		
					nowPlayingText = "";
				}
				
				setTrackTitle( nowPlayingText );
			}
			else if ( "com.fenvanix.washingtonusa.broadcast.TRACK_CHANGED".equals( action ) )
			{
			}
			else if ( "com.fenvanix.washingtonusa.broadcast.ERROR".equals( action ) )
			{
				// show the error message as the track title
				final String errorText = intent.getStringExtra( "com.fenvanix.washingtonusa.extra.ERROR_MESSAGE" );
				if ( errorText != null )
				{
					setTrackTitle( errorText );
				}
			}
		}
	}	

	/*
	 * Internal methods
	 */
	
	private static boolean isMetadataEnabled()
	{
		return false;
	}
	
	private static boolean isProgressEnabled()
	{
		return true;
	}
	
	private static boolean isNowPlayingEnabled()
	{
		return true;
	}
	
	private static boolean refreshCache()
	{
		return false;
	}
	
	private Playlist.RepeatMode currentPlaylistRepeatMode()
	{
		return Playlist.RepeatMode.valueOf( getSavedPreferences().getString( "REPEAT_MODE", Playlist.RepeatMode.OFF.name() ) );
	}
	
	private static String getAnalyticsEventName()
	{
		// Yields "radio_event".
		return "Radio".toLowerCase() + "_event";
	}
	
	private void setTrackTitle( String title )
	{
		// statusText is kept even when the view is missing, so onSaveInstanceState still saves it.
		statusText = title;
		
		if ( trackTitleView == null )
		{
			trackTitleView = (TextView)findViewById( R.id.track_title );
		}
		
		if ( trackTitleView != null )
		{
			trackTitleView.setText( title );
		}
	}
	
	private void requestSoundPermissionAndSet( final int type, final int index )
	{
		// Stored before asking because the answer arrives later in onRequestPermissionsResult,
		// which reads pendingIndex. The type also serves as the permission request code.
		pendingType = type;
		pendingIndex = index;
		
		// Only storage is checked here. The write-settings grant was checked by the caller or in
		// onActivityResult.
		if ( ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED )
		{	// we need to ask for permission
			// Should we show an explanation?
			if ( ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) )
			{
				// Show an explanation to the user
				showPermissionDialog( getString( R.string.file_save_permission_request ),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick( DialogInterface arg0, int whichButton )
						{
							switch ( whichButton )
							{
								case DialogInterface.BUTTON_NEGATIVE:
									// clear the pending values
									pendingType = -1;
									pendingIndex = -1;
									return;
									
								case DialogInterface.BUTTON_POSITIVE:
									// After the user sees the explanation, try again to request the permission.
									ActivityCompat.requestPermissions( Radio111160.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingType );
									return;
								
								default:
									pendingType = -1;
									pendingIndex = -1;
									return;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel( DialogInterface arg0 )
						{
							// not allowed
							pendingType = -1;
							pendingIndex = -1;									
						}
					} );
				return;
			}
			
			// No explanation needed, we can request the permission.
			ActivityCompat.requestPermissions( this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type );
			return;
		}
		
		// permission granted, so set the sound type
		switch ( type )
		{
			case CONTEXT_MENU_RINGTONE:
				setSoundFromPlaylist( index, RingtoneManager.TYPE_RINGTONE );
				break;
				
			case CONTEXT_MENU_NOTIFICATION_SOUND:
				setSoundFromPlaylist( index, RingtoneManager.TYPE_NOTIFICATION );
				break;
				
			case CONTEXT_MENU_ALARM_SOUND:
				setSoundFromPlaylist( index, RingtoneManager.TYPE_ALARM );
				break;
				
			default:
				break;
				
		} // end switch
	
		// clear the pending values
		pendingType = -1;
		pendingIndex = -1;			
	}
	
	/**
	 * Asynchronous: the manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which
	 * leads to expandPlaylist.
	 */
	private void loadPlaylist( final long maxAgeMillis )
	{
		// attempt to load the playlist
		final Intent loadIntent = new Intent( "com.fenvanix.washingtonusa.Radio111160.PlaylistManager.action.LOAD", null, this, Radio111160_PlaylistManager.class );
		loadIntent.putExtra( "com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME );
		loadIntent.putExtra( "com.fenvanix.washingtonusa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis );	// only reload if playlist is old
		startService( loadIntent );
	}        
    
	/**
	 * Called by the track info callbacks once the lookup has answered, so that a later cancel of
	 * the progress dialog finds no task.
	 */
	void resetTrackInfo()
	{
		trackInfoTask = null;
		gettingTrackInfo = null;
	}

	/**
	 * Called by the track info callbacks once the fields are set, so that the description opens
	 * scrolled to the top.
	 */
	void updateTrackInfoViews()
	{
		trackInfoScrollY = 0;
	}

	/**
	 * Called by the track info callbacks before the dialog shows: a dialog left from an earlier
	 * track is dropped, so it is built again from the new fields.
	 */
	void saveTrackInfoState()
	{
		removeDialog( DIALOG_TRACK_INFO );
	}

	/**
	 * This may run off the main thread, so all UI work is posted to handler, which runs on the
	 * main thread.
	 */
	void showTrackInfo( final AudioItem item, final ShoutcastStats stats )
	{
		// Cleared at once so onSaveInstanceState no longer records a pending fetch.
		trackInfoTask = null;	// release reference since we're done
		gettingTrackInfo = null;
        
		if ( handler != null )
		{
			handler.post( new Runnable()
			{
				@Override
				public void run()
				{
					// remove download-in-progress dialog
					removeDialog( DIALOG_TRACK_INFO_SEARCH );
					
					setTrackInfo( item, stats );
					// New info always opens scrolled to the top.
					trackInfoScrollY = 0;
					
					// show the track info
					showingTrackInfo = true;
					showDialog( DIALOG_TRACK_INFO );
					
					isDifferentFromLast( item.uri );
				}
			} );
		}
	}	
	
	private void setTrackInfo( final AudioItem item, final ShoutcastStats stats )
	{
		String metadata;
		// A result identical to ShoutcastStats.empty(), as passed for a repeated stream, counts as
		// no data.
		if ( stats != null
				&& stats != ShoutcastStats.empty() )
		{
			final String lineDelimiter = System.getProperty( "line.separator" );
			// With a current stream title, the title becomes item title, blank line, stream title,
			// e.g. "Station\n\nSong".
			trackInfoTitle = stats.getSongTitle().length() > 0
				? item.title + lineDelimiter + lineDelimiter + stats.getSongTitle()
				: item.title;
			
			// convert metadata to displayable info
			metadata = new StringBuilder()
				.append( getString( (stats.status != 0)
					? R.string.metadata_status_online
					: R.string.metadata_status_offline ) ).append( lineDelimiter )
				.append( getString( R.string.metadata_current_listeners,
					Integer.valueOf( stats.currentListeners ), Integer.valueOf( stats.uniqueListeners ) ) ).append( lineDelimiter )
				.append( getString( R.string.metadata_peak_listeners, Integer.valueOf( stats.peakListeners ) ) ).append( lineDelimiter )
				.append( getString( R.string.metadata_max_listeners, Integer.valueOf( stats.maxListeners ) ) ).append( lineDelimiter )
				.append( getString( R.string.metadata_bitrate, Integer.valueOf( stats.bitrate ) ) ).toString();
		}
		else
		{
			// no metadata, so just use the title
			trackInfoTitle = item.title;
			metadata = "";
		}
		
		// Artist, album and year are always blank here, so their sections stay hidden in the
		// dialog.
		trackInfoShoutcast = metadata;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}
	
	/**
	 * One listener serves both buttons and tells them apart by whichButton.
	 */
	private void showPermissionDialog( final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener )
	{
		new AlertDialog.Builder( this )
			.setMessage( message )
			.setPositiveButton( android.R.string.ok, listener )
			.setNegativeButton( android.R.string.cancel, listener )
			.setOnCancelListener( cancelListener )
			.create().show();
	}
	
	/**
	 * Asks the user whether to grant this app the permission to write the system
	 * settings.  If they proceed, the system settings screen is opened and
	 * onActivityResult is called with REQUEST_CHECK_SETTINGS on return.
	 * @param type context menu group of the requested sound
	 * @param index for the audio item to set
	 */
	private void requestSettingsPermission( final int type, final int index )
	{
		// track the variables so we can service the request when returning from the intent
		pendingType = type;
		// Kept across the trip to the settings screen and read back in onActivityResult.
		pendingIndex = index;
		
		// ask the user if they want to proceed
		showPermissionDialog( getString( R.string.write_settings_permission_request ),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick( DialogInterface dlgInterface, int whichButton )
				{
					switch ( whichButton )
					{
						case DialogInterface.BUTTON_NEGATIVE:
							// clear the pending values
							pendingType = -1;
							pendingIndex = -1;
							return;
							
						case DialogInterface.BUTTON_POSITIVE:
						{
							// open the system settings screen
							final Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
							// The package: URI opens this app's own entry on the write-settings
							// screen.
							intent.setData( Uri.parse( "package:com.fenvanix.washingtonusa" ) );
							startActivityForResult( intent, REQUEST_CHECK_SETTINGS );
							return;
						}
						
						default:
							pendingType = -1;
							pendingIndex = -1;
							return;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel( DialogInterface arg0 )
				{
					// not allowed
					pendingType = -1;
					pendingIndex = -1;									
				}
			} );
	}
	
	/**
	 * Show a toast; only one toast is shown at a time.
	 *
	 * @param text message to show
	 */
	private void showToast( final String text )
	{
		// make sure there is something to show
		if ( text == null
				|| text.length() <= 0 )
			return;
		
		// One Toast is reused, so a new message replaces the one on screen instead of queuing
		// after it.
		if ( toast == null )
		{	// make a new toast
			toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
		}
		
		// modify and show the toast
		if ( toast != null )
		{   
			toast.setText( text );
			toast.show();
		}
		
	}	
	
	/**
	 * Applies the theme color to the player buttons and text.  A color of -1
	 * means the accent color of the toolbar theme is used.
	 * 
	 * @param color to use for theme
	 */
	private void applyThemeColor( int color )
	{
		// -1 asks for the toolbar theme's accent. When the theme cannot be resolved, accentColor
		// keeps its last value, DEFAULT_ACCENT_COLOR at first.
		if ( color == -1 )
		{	// default color
			final int themeId = ThemeUtils.getThemeResId( this, R.attr.toolbar_theme );
			if ( themeId != 0 )
			{
				color = ThemeUtils.getTextColor( ThemeUtils.getThemedContext( this, themeId ) );
				accentColor = color;
			}
		}
		else
		{	// color was specified
			accentColor = color;
		}
		
		// themeColor starts as the accent and is replaced by the theme's text color when the theme
		// resolves.
		themeColor = accentColor;
		
		// read the toolbar theme to get the foreground color
		final int themeId = ThemeUtils.getThemeResId( this, R.attr.toolbar_theme );
		if ( themeId != 0 )
		{
			themeColor = ThemeUtils.getSecondaryColor( ThemeUtils.getThemedContext( this, themeId ), accentColor );
		}
		
		// set play button colors
		ImageView button = (ImageView)findViewById( R.id.play );
		// Buttons and texts use accentColor. SRC_IN tints each button image in that color while
		// keeping its shape.
		if ( button != null )
		{
			button.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
		}
		button = (ImageView)findViewById( R.id.pause );
		if ( button != null )
		{
			button.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
		}
		// main activity text view
		final TextView tv = (TextView)findViewById( R.id.track_title );
		if ( tv != null )
		{
			tv.setTextColor( accentColor );
		}
		
		// set current time colors
		final TextView time = (TextView)findViewById( R.id.time_current );
		if ( time != null )
		{
			time.setTextColor( accentColor );
		}
		button = (ImageView)findViewById( R.id.stop );
		if ( button != null )
		{
			button.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
		}
	}
	
	/**
	 * False without a bound cache service or for a null or empty path, so the cache sync then
	 * never sees a file as present.
	 */
	private boolean isCachedFilePresent( final String localPath )
	{
		return audioCacheService != null
				&& localPath != null
				&& localPath.length() > 0
				&& new File( audioCacheService.getCachePath( localPath ) ).exists();
	}
	
	/**
	 * Hands the given playlist to the audio service, keeping the current track
	 * of the service's playlist if it is the same list.
	 */
	private void syncServicePlaylist( final Playlist newPlaylist )
	{
		if ( audioService != null && newPlaylist != null )
		{
			final Playlist servicePlaylist = audioService.getPlaylist();
			if ( servicePlaylist != null )
			{
				Playlist.ensureInitialized();
				// isSameAs and isSamePlaylist are different checks. Both callers have already set
				// playlist to newPlaylist, so this compares the service's copy with the new list;
				// the current index is only recomputed when the object check fails and the
				// playlist check passes.
				if ( !servicePlaylist.equals( (Object)playlist ) )
				{
					// The service is playing a different playlist, so returning here leaves it
					// alone and the new list is not handed over.
					if ( !servicePlaylist.isSamePlaylist( newPlaylist ) )
					{
						return;
					}
					
					int index = servicePlaylist.getCurrentIndex();
					// The service's own index is trusted only while its item is the one the
					// service reports as current. Otherwise that item is searched for in the new
					// list, first as an item, then by file name. Example: playing file X at index
					// 3 of the old copy, with X at index 5 of the new list, makes 5 current.
					if ( index == -1 || !AudioItem.areSame( servicePlaylist.getItem( index ), audioService.getCurrentItem() ) )
					{
						// find the service's current item in the new playlist
						final AudioItem currentItem = audioService.getCurrentItem();
						if ( currentItem != null )
						{
							index = newPlaylist.indexOf( currentItem );
							if ( index == -1 )
							{
								index = newPlaylist.indexOfUri( currentItem.uri );
							}
						}
						else
						{
							index = -1;
						}
					}
					
					// An index of -1, or one past the end of the new list, leaves the new list's
					// current index as it was.
					if ( newPlaylist.isValidIndex( index ) )
					{
						newPlaylist.setCurrentIndex( index );
					}
				}
				// Also reached when the service's copy is the very same list, so the player state
				// is copied before every hand-over.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist( newPlaylist );
			audioService.playerType = PLAYER_TYPE_STREAM;
		}
	}
	
	private void restartBlinker()
	{
		// Restarted only once the time view has been found. The view is made visible so each blink
		// cycle starts from a shown state.
		if ( blinker != null && currentTimeView != null )
		{
			blinker.start();
			currentTimeView.setVisibility( View.VISIBLE );
		}
	}
	
	private void resetSeekBar()
	{
		if ( seekBar == null )
		{
			// get a reference to the seek bar
			seekBar = (SeekBar)findViewById( R.id.seekbar );							
		}
		
		if ( seekBar != null )
		{		
			seekBar.setProgress( 0 );
		}	
		
		// reset current time
		setCurrentTime( "0:00" );
	}
	
	private void stopBlinker()
	{
		if ( blinker != null )
		{
			blinker.stop();
		}
	}
	
	/**
	 * The manager receives the playlist through setPlaylist, because the intent carries only the
	 * file name. It is set before the service is started.
	 */
	private void savePlaylist()
	{
		// save playlist
		final Intent saveIntent = new Intent( "com.fenvanix.washingtonusa.Radio111160.PlaylistManager.action.SAVE", null, this, Radio111160_PlaylistManager.class );
		saveIntent.putExtra(
				"com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME );
		Radio111160_PlaylistManager.setCurrentPlaylist( playlist );	// store the playlist for the manager
		startService( saveIntent );
	}	
	
	/**
	 * Checked in order: external storage mounted, a playlist, a valid index, not a stream, and
	 * telephony for ringtones. Each failure shows a toast and sets nothing.
	 */
	private void setSoundFromPlaylist( final int index, final int ringtoneType )
	{
		// load sound from playlist item
		final String sdCardState = Environment.getExternalStorageState();
		if ( Environment.MEDIA_MOUNTED.equals( sdCardState ) )
		{	// we have an sdcard
			if ( playlist != null )
			{
				AudioItem item = null;
				// get the item
				if ( playlist.isValidIndex( index ) )
				{	// valid index, so try to get the item
					item = playlist.getItem( index );
				}
				else
				{	// index is invalid
					item = null;
				}
				
				if ( item != null )
				{
					// streams cannot be used as a sound
					if ( item.type.isLiveStream() )
					{
						final String ringtoneStr = getSoundTypeName( ringtoneType );
						Toast.makeText( this, getString( R.string.unable_to_set_live_stream, ringtoneStr ), Toast.LENGTH_LONG ).show();
						return;
					}
					
					// ringtones need a phone
					if ( !hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE )
					{
						Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
						return;
					}
					
					// set the ringtone
					Intent i = new Intent( this, SetRingtoneService.class );
					i.putExtra( "com.fenvanix.washingtonusa.SetRingtoneService.AUDIO_ITEM", item );
					i.putExtra( "com.fenvanix.washingtonusa.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
					i.putExtra( "com.fenvanix.washingtonusa.SetRingtoneService.RINGTONE_TYPE", ringtoneType );
					startService( i );
				}
				else
				{
					Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
				}
			}
			else
			{	// no playlist
				Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
			}
		}
		else
		{	// no external storage available
			final String ringtoneStr = getSoundTypeName( ringtoneType );
			Toast.makeText( this, getString( R.string.unable_to_set_no_external_storage, ringtoneStr ), Toast.LENGTH_LONG ).show();
			return;
		}		
	}

	private String getSoundTypeName( int type )
	{
		int soundTypeResId = R.string.ringtone;
		switch ( type )
		{
			case RingtoneManager.TYPE_RINGTONE:
				soundTypeResId = R.string.ringtone;
				break;
				
			case RingtoneManager.TYPE_ALARM:
				soundTypeResId = R.string.alarm_sound;
				break;
				
			case RingtoneManager.TYPE_NOTIFICATION:
				soundTypeResId = R.string.notification_sound;
				break;
				
			default:
				// Only the three RingtoneManager types are valid, and the callers here pass
				// nothing else.
				throw new IllegalArgumentException( "Invalid type: " + type );
		}
		return getString( soundTypeResId );
	}	
	
	private void setCurrentTime( final String currentTime )
	{
		if ( currentTimeView == null )
		{
			currentTimeView = (TextView)findViewById( R.id.time_current );
		}
		
		if ( currentTimeView != null )
		{
			currentTimeView.setText( currentTime );
		}		
	}
	
	/**
	 * Makes the given track current and starts the audio service playing it.
	 */
	private void playTrack( final int trackIndex )
	{
		if ( playlist != null )
		{
			playlist.setCurrentIndex( trackIndex );
		}
		
		// get the item from the list adapter
		final PlaylistAdapter rvAdapter = (PlaylistAdapter)recyclerView.getAdapter();
		// The item is read from the adapter, not the playlist. Without an adapter item or a bound
		// service, only the playlist's current index moves.
		final AudioItem item = rvAdapter != null ? (AudioItem)rvAdapter.getItem( trackIndex ) : null;
		
		if ( item != null
				&& audioService != null )
		{
			audioService.setPlaylist( playlist );
			audioService.playerType = PLAYER_TYPE_STREAM;
			audioService.setAutoStart( false );
			final Intent i = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
			i.putExtra( "com.fenvanix.washingtonusa.extra.TRACK_INDEX", trackIndex );
										
			// start service
			startService( i );

			// clear current title text
			trackTitleView = null;
			
			// When not bound yet, the play intent itself is used to bind, and onServiceConnected
			// refreshes the UI instead.
			if ( !serviceBound ) 
			{
				bindRequested = true;
				bindService( i, audioServiceConnection, BIND_AUTO_CREATE );
				return;
			}
			
			// trackTitleView was cleared above, so this shows the service's now-playing text for
			// the new track.
			refreshPlaybackUi();
		}
		
	}	
	
	/**
	 * Expands the playlist from resources in an asynchronous call to the playlist manager.
	 */
	private void expandPlaylist()
	{
		// The manager gets a playlist built without loadResources but carrying the base filename
		// and modes, plus the resource ids to expand from.
		final Intent expandIntent = new Intent( "com.fenvanix.washingtonusa.Radio111160.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio111160_PlaylistManager.class );
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
		expander.folder = EXPANDED_PLAYLIST_BASE_FILENAME;
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = currentPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		Radio111160_PlaylistManager.setCurrentPlaylist( expander.build() );
		expandIntent.putExtra( "com.fenvanix.washingtonusa.PlaylistManager.extra.FILES_RES_ID", R.array.Radio111160_track_files );
		expandIntent.putExtra( "com.fenvanix.washingtonusa.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio111160_track_titles );
		expandIntent.putExtra( "com.fenvanix.washingtonusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio111160_track_descriptions );
		expandIntent.putExtra( "com.fenvanix.washingtonusa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio111160_track_types );
		expandIntent.putExtra( "com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME );
		expandIntent.putExtra( "com.fenvanix.washingtonusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );	// save after expanding
		startService( expandIntent );
		
		// show action in progress
		startRefreshAnimation();
	}
	
	/**
	 * Fills the playlist's view
	 */
	private void refreshTrackList()
	{
		// set adapter on list if it doesn't exist yet
		if ( recyclerView == null )
			return;
		
		// The adapter is created once. Later calls only swap its playlist, which keeps the list's
		// scroll state.
		if ( recyclerView.getAdapter() == null )
		{
			recyclerView.setAdapter( new PlaylistAdapter( this, this, this, playlist, R.layout.audio_list_row_radio111160 ) );
		}
		else
		{	// update playlist
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if ( adapter != null )
			{
				adapter.setPlaylist( playlist );
			}
		}
		
		// scroll to last saved view position, if available
		final SharedPreferences sp = getPreferences( 0 );
		if ( sp != null )
		{
			// Restores the first fully visible row saved by savePlaybackState, or 0 when none was
			// saved.
			final int index = sp.getInt( ICICLE_LIST_INDEX, 0 );
			if ( layoutManager != null )
			{
				layoutManager.scrollToPosition( index );
			}
		}
		
		// see if we have a track to start
		if ( playlist != null && audioService != null  )
		{
			// An index from the launching intent wins over the default first-track autoplay.
			// Without a bound service the whole block is skipped, both stay pending, and
			// onServiceConnected plays them.
			if ( autoPlayTrack >= 0 )
			{
				final boolean samePlaylist = playlist.isSamePlaylist( audioService.getPlaylist() );
				// && binds tighter than ||, so this plays when the service is stopped, or paused
				// on a different playlist. A pause on this playlist is left for the user to
				// resume.
				if ( audioService.isStopped() || audioService.isPaused() && !samePlaylist )
				{	// user didn't have an item playing yet
					playTrack( autoPlayTrack );
				}
				autoPlayTrack = -1;
			}
			else
			{
				if ( !autoPlayPending )
					return;
				
				final boolean samePlaylist = playlist.isSamePlaylist( audioService.getPlaylist() );
				if ( audioService.isStopped() || audioService.isPaused() && !samePlaylist )
				{	// user didn't have an item playing yet
					playTrack( 0 );
				}
			}
			// Cleared only once a service was available, so the first-track autoplay is considered
			// at most once per creation.
			autoPlayPending = false;
		}
	}
	
	private SharedPreferences getSavedPreferences()
	{
		// Separate from getPreferences(0), which holds the list position. This file holds
		// PLAYLIST_MODE and REPEAT_MODE.
		SharedPreferences sp = getSharedPreferences( SHARED_PREFS_FILE, Context.MODE_PRIVATE );
		return sp;
	}
	
	private Playlist.ShuffleMode currentPlaylistMode()
	{
		String storedMode = getSavedPreferences().getString( "PLAYLIST_MODE", null );
		Playlist.ShuffleMode result = storedMode != null ? Playlist.ShuffleMode.valueOf( storedMode ) : null;
		
		// get current mode
		if ( result == null )
		{
			if ( playlist != null )
			{
				return playlist.shuffleMode;
			}
			if ( audioService != null )
			{
				return audioService.getShuffleMode();
			}
			
			// use default mode
			result = Playlist.ShuffleMode.SEQUENTIAL;
		}
		
		return result;
	}
	
	private void setPlaylistMode( Playlist.ShuffleMode mode, String message )
	{
		// set shuffle mode of playlist
		if ( playlist != null )
		{
			playlist.shuffleMode = mode;
		}
		
		// set shuffle mode of the service's playlist
		final Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if ( servicePlaylist != null )
		{
			servicePlaylist.shuffleMode = mode;
		}
		
		// remember mode in shared preferences
		final SharedPreferences sp = getSavedPreferences();
		if ( sp != null )
		{
			final SharedPreferences.Editor editor = sp.edit();
			if ( editor != null )
			{
				editor.putString( "PLAYLIST_MODE", mode.name() );
				// Stored by enum constant name. commit writes synchronously on this thread.
				editor.commit();
			}
		}
		
		// notify the user if they passed in a message
		if ( message != null && message.length() > 0 )
		{
			showToast( message );
		}
	}
	
	private void setRepeatMode( Playlist.RepeatMode mode, String message )
	{
		// set repeat mode in audio service
		if ( audioService != null )
		{
			audioService.setRepeatMode( mode );
		}
		
		// set repeat mode of playlist
		if ( playlist != null )
		{
			playlist.repeatMode = mode;
		}
		
		// remember mode in shared preferences
		final SharedPreferences sp = getSavedPreferences();
		if ( sp != null )
		{
			final SharedPreferences.Editor editor = sp.edit();
			if ( editor != null )
			{
				editor.putString( "REPEAT_MODE", mode.name() );
				editor.commit();
			}
		}
		
		// notify the user if they passed in a message
		if ( message != null && message.length() > 0 )
		{
			showToast( message );
		}
	}	
	
	private void savePlaybackState()
	{

		if ( layoutManager != null )
		{
			// save list index
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, e.g. an empty list, so 0 is saved instead.
			if ( index == -1 )
			{
				index = 0;
			}
			// getPreferences(0) is this activity's private preference file, which refreshTrackList
			// reads back.
			final SharedPreferences sp = getPreferences( 0 );
			if ( sp != null )
			{
				final SharedPreferences.Editor editor = sp.edit();
				if ( editor != null )
				{
					editor.putInt( ICICLE_LIST_INDEX, index );
					
					// see if we have a playlist
					if ( playlist != null )
					{
						// playerState must be non-null here, because name() is called on it.
						editor.putString( ICICLE_PLAYER_STATE, playlist.playerState.name() );
						editor.putInt( ICICLE_CURRENT_TRACK, playlist.getCurrentIndex() );	
					}

					editor.commit();
				}			
			}
		}
	}
	
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager)getSystemService( TELEPHONY_SERVICE );
		// A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE returns false.
		if ( tm == null
				|| tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE )
		{
			return true;
		}
		return false;
	}
	
	/**
	 * True only when the service holds the same playlist as this activity. Callers rely on it also
	 * meaning audioService is non-null.
	 */
	private boolean isPlaylistPlaying() {
		boolean result = false;
		
		if ( audioService != null
				&& playlist != null )
		{
			final Playlist tempPl = audioService.getPlaylist();
			result = playlist.isSamePlaylist( tempPl );
		}
		
		return result;
	}
	
	private boolean canWriteSettings()
	{
		boolean ok = true;
		
		// Below API 23 (M), WRITE_SETTINGS needs no user grant, so writing is always allowed
		// there.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
		{
			ok = Settings.System.canWrite( this );
		}
		
		return ok;
	}
	
	private void startRefreshAnimation()
	{
		// Before the menu exists the request is only remembered. onCreateOptionsMenu starts it
		// later, and the flag is saved across restarts.
		if ( refreshMenuItem != null )
		{	// show action in progress
			MenuItemCompat.expandActionView( refreshMenuItem );
			progressStarted = false;
		}
		else
		{	// start progress when menu is created
			progressStarted = true;
		}
	}
	
	private void stopRefreshAnimation()
	{
		if ( refreshMenuItem != null )
		{
			// notify user action is finished
			MenuItemCompat.collapseActionView( refreshMenuItem );
		}
		
		// Cleared even without a menu item so a pending start is not replayed.
		progressStarted = false;
	} 

	/**
	 * Makes the playback UI show the current state of the audio service, if it
	 * is playing this playlist.
	 */
	private void refreshPlaybackUi()
	{
		if ( audioService != null && isPlaylistPlaying() )
		{
			if ( audioService.hasCurrentTrack() )
			{
				// The title is pulled from the service only after trackTitleView was cleared by
				// playTrack or onStop, so an error or status text shown meanwhile is not
				// overwritten on every refresh.
				if ( trackTitleView == null )
				{
					// get now playing text from service and display here
					setTrackTitle( audioService.getNowPlayingText() );
				}
				
				final int seekPos = audioService.getPosition();
				setCurrentTime( seekPos != -1 ? TimeFormatter.format( seekPos ) : "0:00" );
				
				if ( audioService.isPlaying()
						&& currentTimeView != null )
				{
					// Starts progressUpdater one second later; it keeps rescheduling itself while
					// the service plays.
					currentTimeView.removeCallbacks( progressUpdater );
					currentTimeView.postDelayed( progressUpdater, DateUtils.SECOND_IN_MILLIS );
				}
			}
			else
			{	// still waiting for the first track to load
				setCurrentTime( "0:00" );
			}
			
			// update play/pause buttons state
			updatePlayPauseButtons( audioService.isPlaying() );
		}
	}
	
	/**
	 * Shows the pause button while the service is playing this playlist, and
	 * the play button otherwise.
	 * @param playing true if buttons should show playing mode and false for paused
	 */
	private void updatePlayPauseButtons( final boolean playing )
	{
		
		// see service is playing our playlist
		final boolean playerPlaying = playing && isPlaylistPlaying();
				
		// get references to the buttons if necessary
		if ( playButton == null )
		{
			playButton = (ImageButton)findViewById( R.id.play );
		}
		if ( playButton != null )
		{	// show if player is not playing
			playButton.setVisibility( playerPlaying
					? View.GONE
					: View.VISIBLE );
		}			
		if ( pauseButton == null )
		{
			pauseButton = (ImageButton)findViewById( R.id.pause );
		}
		if ( pauseButton != null )
		{	// show if player is playing
			pauseButton.setVisibility( playerPlaying
					? View.VISIBLE
					: View.GONE );
		}
	}
	
	private boolean isDifferentFromLast( final String url )
	{
		// A null URL never counts as different.
		return url != null
				&& !url.equals( lastHtml );
	}	
	
	/**
	 * A non-empty result is wrapped in listening_to; otherwise it is "". Example: title "Show",
	 * author "Host", genre "Jazz" gives "Show (Host, Jazz)"; with only website "w" it is "Show (w)".
	 */
	private String describeTrack( AudioItem item )
	{
		String metadata = "";
		if ( item != null )
		{
			String name = item.title;
			if ( name != null && name.length() > 0 )
			{
				final String author = item.album;
				final String website = item.artist;
				final String genre = item.year;
				final boolean validAuthor = author != null && author.length() > 0;
				final boolean validWebsite = website != null && website.length() > 0;
				final boolean validGenre = genre != null && genre.length() > 0;
				
				// The bracketed details appear only when at least one of author, website or genre
				// is non-empty. They are joined with ", " in that order.
				if ( validAuthor
						|| validWebsite
						|| validGenre )
				{
					String details = name + " (";
					if ( validAuthor )
					{
						details = details + author;
						if ( validWebsite )
						{
							details = details + ", " + website;
						}
						if ( validGenre )
						{
							details = details + ", " + genre;
						}
					}
					else if ( !validWebsite )
					{
						if ( validGenre )
						{
							details = details + genre;
						}
					}
					else
					{
						details = details + website;
						if ( validGenre )
						{
							details = details + ", " + genre;
						}
					}
					name = details + ")";
				}
				
				// add the item address if it should be shared
				metadata = item.hasShareableUri()
					? ( name.length() > 0 ? name + " " : name ) + item.uri
					: name;
			}
			else
			{
				// Without a title the file name is used, and nothing when that is empty too.
				final String fileName = item.uri;
				if ( fileName != null && fileName.length() > 0 )
				{
					metadata = item.uri;
				}
			}
		} // end if item not null
		
		// add listening to string and return
		return metadata.length() > 0 ? getString( R.string.listening_to, metadata ) : "";
	}

	/*
	 * Blinks the current time view
	 */
	private BlinkTimer blinker = new BlinkTimer( new Runnable()
	{
		@Override
		public void run()
		{
			// toggle visibility of time view
			if ( currentTimeView != null )
			{
				// Each tick applies the flag and then flips it, so the time view alternates
				// between shown and hidden.
				currentTimeView.setVisibility( timeVisible ? View.VISIBLE : View.INVISIBLE );
				timeVisible = !timeVisible;
			}
		}
	} );
	
	/*
	 * Updates the seek bar and time while playing
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if ( audioService != null )
			{
				if ( seekBar != null )
				{
					final int position = audioService.getPosition();
					// -1 from getPosition means no position, and the time then reads 0:00.
					if ( position != -1 )
					{
						seekBar.setProgress( position );
						setCurrentTime( TimeFormatter.format( position ) );
					}
					else
					{
						seekBar.setProgress( position );
						setCurrentTime( "0:00" );
					}
					// Reschedules itself every 1000 ms only while playing, so pausing or stopping
					// ends the loop.
					if ( audioService.isPlaying() )
					{
						seekBar.postDelayed( Radio111160.this.progressUpdater, 1000L );
					}
					return;
				}
				
				isProgressEnabled();
				final int position = audioService.getPosition();
				if ( position != -1 )
				{
					setCurrentTime( TimeFormatter.format( position ) );
				}
				else
				{
					setCurrentTime( "0:00" );
				}
				if ( audioService.isPlaying() )
				{
					currentTimeView.postDelayed( Radio111160.this.progressUpdater, 1000L );
				}
			}
		}
	};
		
	/*
	 * AudioServiceConnection class
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected( ComponentName className, IBinder service )
		{
			// bind to service
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			serviceBound = true;
			
			isProgressEnabled();
			refreshPlaybackUi();
			
			// stop blinking if paused
			if ( audioService != null
					&& isPlaylistPlaying()
					&& audioService.getState() == AudioService.PlaybackState.Paused )
			{
				stopBlinker();
			}
			
			// make sure the playlist copy matches the audio service's copy
			if ( playlist != null
					&& audioService != null )
			{
				final Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no playlist, or an empty one, is given this activity's list.
				if ( servicePlaylist != null && servicePlaylist.size() != 0 )
				{
					// Adopting the service's object makes both refer to one playlist, so index
					// changes made by the service show up in the list. A different playlist on the
					// service is left in place.
					if ( playlist.isSamePlaylist( servicePlaylist ) )
					{
						// use the service's copy
						playlist = servicePlaylist;
						audioService.playerType = PLAYER_TYPE_STREAM;
						audioService.setAutoStart( refreshCache() );
						refreshCache();
						
						final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if ( adapter != null )
						{
							adapter.setPlaylist( servicePlaylist );
						}
					}
				}
				else
				{	// give the service our playlist
					audioService.setPlaylist( playlist );
					audioService.playerType = PLAYER_TYPE_STREAM;
					audioService.setAutoStart( refreshCache() );
				}
				refreshCache();
				
				// start a track that was waiting for the service
				if ( autoPlayTrack >= 0 )
				{
					// Autoplay waits for the service: an index from the launching intent first,
					// otherwise track 0 on a fresh start.
					playTrack( autoPlayTrack );
					autoPlayTrack = -1;
					autoPlayPending = false;
					return;
				}
				
				if ( autoPlayPending )
				{
					final boolean samePlaylist = playlist.isSamePlaylist( audioService.getPlaylist() );
					if ( audioService.isStopped() || audioService.isPaused() && !samePlaylist )
					{
						playTrack( 0 );
					}
					autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected( ComponentName arg0 )
		{
			serviceBound = false;
		}
	};	
	
	/*
	 * CacheServiceConnection class
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected( ComponentName className, IBinder service )
		{
			// bind to service
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			cacheBound = true;
			
			// set filename and load the cache
			audioCacheService.changeFile( "audio_cache.dat" );
			audioCacheService.loadIfNotMissing( "Radio111160_cache.dat" );
			refreshCache();
		}

		@Override
		public final void onServiceDisconnected( ComponentName arg0 )
		{
			cacheBound = false;
			pendingCacheLoader = null;
			refreshCache();
		}
	};	
	
	/*
	 * Brings the cache states of the playlist items up to date
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Must be set before execute. doInBackground reads the activity's fields from the worker
		 * thread.
		 */
		Radio111160 activity;
		
		@Override
		protected final Object doInBackground( Object[] params )
		{
			final Playlist currentPlaylist = activity.playlist;
			boolean modified = false;
			
			if ( currentPlaylist != null && activity.audioCacheService != null )
			{
				// Read once per run, so a changed setting takes effect on the next sync.
				final boolean fileCacheEnabled = NetworkUtils.isCacheAvailable();
				final boolean fileQueueEnabled = NetworkUtils.isDownloadAllowed();
				
				if ( activity.audioService != null )
				{
					final boolean samePlaylist = activity.playlist.isSamePlaylist( activity.audioService.getPlaylist() );
					// With another playlist loaded, isCurrentTrack only matters together with
					// samePlaylist, which is false.
					final AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					final int len = activity.playlist.size();
					modified = false;
					// Checked on every row so the cancel(true) in onStop ends the loop early.
					for ( int i = 0; i < len && !isCancelled(); i++ )
					{
						final AudioItem item = activity.playlist.getItem( i );
						if ( item == null )
							continue;
						
						final String filename = item.uri;
						final boolean isCurrentTrack = item.isSameAs( currentItem );
						
						if ( activity.audioCacheService.isTracked( filename ) )
						{
							final CacheItem cacheItem = activity.audioCacheService.getCacheItem( filename );
							if ( cacheItem.downloaded )
							{
								// The downloaded flag stays only while file caching is on and the
								// cached file still exists.
								if ( !( fileCacheEnabled && activity.isCachedFilePresent( cacheItem.fileName ) ) )
								{	// file is no longer valid
									activity.audioCacheService.setDownloaded( filename, false );
									modified = true;
								}
							}
							else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED )
							{
								// State DOWNLOADED without the flag is reconciled: the flag is set
								// if the file is there, otherwise the state goes back to NONE.
								if ( fileCacheEnabled && activity.isCachedFilePresent( cacheItem.fileName ) )
								{
									activity.audioCacheService.setDownloaded( filename, true );
								}
								else
								{
									activity.audioCacheService.setStatus( filename, CacheItem.CacheState.NONE );
								}
								modified = true;
							}
							
							final CacheItem.CacheState state = cacheItem.state;
							// Queued downloads start here only when queuing is enabled and the
							// item is a remote file that is not a stream.
							if ( fileQueueEnabled && state == CacheItem.CacheState.QUEUED )
							{
								// queued, so start the download
								if ( item.isDownloadable() && !item.type.isLiveStream() )
								{
									activity.audioCacheService.downloadFile( item.uri );
								}
							}
							else if ( ( state == CacheItem.CacheState.PLAYING
									|| state == CacheItem.CacheState.STREAMING )
									&& ( !samePlaylist || !isCurrentTrack ) )
							{
								// A PLAYING or STREAMING mark on any row other than the service's
								// current track becomes STOPPED.
								activity.audioCacheService.setStatus( filename, CacheItem.CacheState.STOPPED );
								modified = true;
							}
						}
						
						// The current track mirrors the player: STREAMING or PLAYING while
						// playing, PAUSED when paused. A stopped player leaves its row untouched.
						if ( samePlaylist && isCurrentTrack )
						{
							// show the player status of the current track
							CacheItem.CacheState status;
							if ( activity.audioService.isPlaying() )
							{
								status = activity.audioService.isStreaming()
									? CacheItem.CacheState.STREAMING
									: CacheItem.CacheState.PLAYING;
							}
							else
							{
								if ( !activity.audioService.isPaused() )
									continue;
								status = CacheItem.CacheState.PAUSED;
							}
							activity.audioCacheService.setStatus( filename, status );
							modified = true;
						}
					}
				}
				else
				{	// audio service is not connected
					final int len = activity.playlist.size();
					modified = false;
					// Without the audio service only the downloaded flags and states are checked.
					// Playing marks are left as they are.
					for ( int i = 0; i < len && !isCancelled(); i++ )
					{
						final AudioItem item = activity.playlist.getItem( i );
						if ( item == null )
							continue;
						
						final String filename = item.uri;
						if ( activity.audioCacheService.isTracked( filename ) )
						{
							final CacheItem cacheItem = activity.audioCacheService.getCacheItem( filename );
							if ( cacheItem.downloaded )
							{
								if ( fileCacheEnabled && activity.isCachedFilePresent( cacheItem.fileName ) )
									continue;
								activity.audioCacheService.setDownloaded( filename, false );
							}
							else
							{
								if ( cacheItem.state != CacheItem.CacheState.DOWNLOADED )
									continue;
								if ( fileCacheEnabled && activity.isCachedFilePresent( cacheItem.fileName ) )
								{
									activity.audioCacheService.setDownloaded( filename, true );
								}
								else
								{
									activity.audioCacheService.setStatus( filename, CacheItem.CacheState.NONE );
								}
							}
							modified = true;
						}
					}
				}
			}
			else if ( activity.playlist != null )
			{
				AudioCacheService service = activity.audioCacheService;
			}
			
			return new Boolean( modified );
		}
		
		@Override
		protected final void onCancelled()
		{
		}
		
		@Override
		protected final void onPostExecute( Object result )
		{
			final Boolean modified = (Boolean)result;
			
			// The list is redrawn only when a row changed and the task was not cancelled.
			if ( !isCancelled()
					&& modified
					&& activity.recyclerView != null )
			{
				final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if ( adapter != null )
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
		
	} // end AsyncTask
}
