/*
 * Runs a radio playlist screen that builds its track list from resource arrays, or has
 * Radio111194_PlaylistManager load, expand and save it, and shows it in a RecyclerView. Playback
 * is handed to a bound AudioService through start-service intents and direct calls. Local
 * broadcasts from the service and the manager feed inner receivers, which update the title, time
 * text, seek bar, play/pause buttons and the blinking time field. Context menu items for sounds go
 * through write-settings and storage permission steps before setSound. Track info lookups run as
 * background tasks whose callbacks fill the trackInfo fields and open dialog 2. onStart binds and
 * registers, and onStop unbinds and unregisters.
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

public class Radio111194 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/*
	 * Used in onSaveInstanceState().
	 */
	private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
	/**
	 * Each key pairs one field written in onSaveInstanceState with the read in onCreate, so a new
	 * saved field needs a put and a get under the same key.
	 */
	private static final String LAST_BAD_7_HTML_KEY = "LastBad7Html";
	private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
	private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
	private static final String START_PROGRESS_KEY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
	private static final String STATUS_TEXT_KEY = "StatusText";
	
	/**
	 * The nested runnables and callbacks at the end of the class use the literal values 2 and 3
	 * with showDialog and removeDialog, so these ids must stay equal to those literals.
	 */
	private static final int TRACK_INFO_DIALOG_ID = 2;
	private static final int GET_TRACK_INFO_DIALOG_ID = 3;

	/**
	 * -1 means the accent color has not been read yet; onCreate fills it from AppInfo only while
	 * it is still -1. The share fallbacks then pass it to AppInfo.getAppName.
	 */
	int accentColor = -1;
	
	/**
	 * Request type and track index waiting for a permission to be granted.
	 */
	private int pendingPermissionType = -1;
	/**
	 * The type is 1 for ringtone, 2 for notification and 3 for alarm, the same numbers as the
	 * context menu group ids. The track is the playlist index. Both are -1 when nothing is
	 * waiting, and the handlers reset them to -1 when a request completes, is refused or is
	 * cancelled.
	 */
	private int pendingPermissionTrack = -1;
	
	/**
	 * Read again from PodcastPreferences on every onStart.
	 */
	private PlaybackMode playerMode = PlaybackMode.STREAM;
	/**
	 * These flags gate both the context menu entries and their handlers. With these initial values
	 * only track info (group 6) and share (group 4) are offered, and the ringtone entry also needs
	 * telephony.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean showShareAction = true;
	
	/**
	 * Decides the playlist's source. When true, the list goes through the manager's load, expand
	 * and save services and the refresh action. When false, onCreate builds it directly from the
	 * resource arrays. It is saved across recreation.
	 */
	private boolean playlistIsExpandable;
	
	/**
	 * showToast creates this once and reuses it, so a new message replaces the text on screen
	 * instead of queueing another toast.
	 */
	private Toast toast = null;
	
	private int toolbarColor;
	/**
	 * These are ARGB values with alpha 0xDF. They are used until setToolbarColor replaces them
	 * with colors from the toolbar theme or the palette swatch.
	 */
	private int textColor = 0xDFFFFFFF;
	private int secondaryColor = 0xDFFFFFFF;
	
	/**
	 * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
	 */
	private boolean retainingInstance;
	private static boolean enabled = true;
	
	private boolean autoPlayFirstTrack;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, or -1. It takes precedence over
	 * autoPlayFirstTrack. Whichever of onServiceConnected or updatePlaylistView first runs with
	 * both a playlist and a service consumes these flags.
	 */
	private int autoPlayTrack = -1;
	
	/**
	 * Display rotation captured in onCreate.
	 */
	private int lastRotation = -1;
	
	/**
	 * App plays tracks using AudioService.
	 */
	private AudioService audioService;
	/**
	 * serviceBindRequested stops onStart from binding again while a bind is pending. onStop
	 * unbinds if either flag is set and then clears both. playTrack also sets the request flag
	 * when it binds.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	
	/**
	 * Filled in by cacheConnection. CacheSyncTask and the download, cancel and delete context
	 * actions use it directly when it is set, and otherwise fall back to intents.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private static final String listIndexKey = "listIndex";
	
	private Playlist playlist;
	/**
	 * Static, so one helper is shared by every instance of this screen. isParentReachable uses it.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
	
	private CacheBinding connectionState;
    

    String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	
	/**
	 * Compared against by isNewTrackHtml().
	 */
	volatile String lastBad7Html;
	
    /**
     * The item whose info dialog is being prepared. It is non-null from the track-info menu choice
     * until the lookup finishes or is cancelled. It is saved as a Parcelable so that a recreated
     * screen treats track info as on screen.
     */
    AudioItem pendingTrackItem;
	/**
	 * The running lookup. It is cancelled when the progress dialog is cancelled and in onDestroy,
	 * and cleared by showTrackInfo and resetTrackInfo.
	 */
	TrackInfoTask trackInfoTask;
	
	/**
	 * Keys in the activity's own preferences (getPreferences(0)), written by savePlaybackPosition
	 * together with listIndexKey.
	 */
	private static final String playerStateKey = "playerState";
	private static final String currentTrackKey = "currentTrack";
	
	private MenuItem refreshItem;
	/**
	 * True when a refresh animation was asked for before the refresh menu item existed.
	 * onCreateOptionsMenu starts the animation once refreshItem is found.
	 */
	private boolean progressPending;
	/**
	 * Whether the options menu keeps the refresh item. It is true only for expandable playlists
	 * and is kept across recreation.
	 */
	private boolean needRefreshAction;
	
	/**
	 * True while dialog 2 is meant to be visible. onPrepareDialog fills the view only when it is
	 * set, and the dialog's OK and cancel handlers clear it.
	 */
	boolean showingTrackInfo;
	/**
	 * Vertical scroll of the description in dialog 2. It is saved while the dialog shows, restored
	 * after layout, and reset to 0 for each new lookup.
	 */
	int trackInfoScrollY;

	View trackInfoView;

	/**
	 * The last text passed to setTitleText, even when no title view exists. It is saved and
	 * restored, and the Stopped and now-playing handlers compare it with the no-track string.
	 */
	private String statusText;
    
    /*
     * UI items that need manual management.	
     */
    
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
	
	/**
	 * Timer that blinks the current time field while paused.
	 */
	
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() 
	{
		@Override
		public final void run() 
		{
			// Each tick sets the field's visibility from blinkOn and then flips the flag, so the
			// time alternates between shown and hidden while paused. stopBlinking forces it back
			// to VISIBLE.
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
		    	blinkOn = !blinkOn;
			}
		}
	});


	/**
	 * Starts false, so the first tick hides the time field.
	 */
	private boolean blinkOn = false;
    
    /**
     * Used to display the current track time.
     */
    
    private TextView currentTimeView;
    
	private SeekBar seekBar;
    private TextView trackTitleView;
    
    /**
     * UI update handling.
     */

    private final Handler handler = new Handler();
	
	/**
	 * Bind callback for AudioService. On connect it refreshes the now-playing UI, makes both sides
	 * share one playlist, and then consumes any pending autoplay request.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
    {
    	@Override
    	public final void onServiceConnected(ComponentName className, IBinder service) 
    	{
    		// The binder only carries a reference to the service. The later null checks on
    		// audioService cover a null result from get().
    		audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
    		serviceBound = true;
    		hasTimeDisplay();
    		updateNowPlayingUi();
            // A paused service on this playlist starts the blinking time field at once, since no
            // STATE_CHANGED broadcast is guaranteed after binding.
            if (audioService != null && isPlayingCurrentPlaylist())
            {
            	if (audioService.getState() == AudioService.PlaybackState.Paused)
            	{
            		startBlinking();
            	}
            }
            
            if ((playlist != null) && (audioService != null))
            {
            	Playlist servicePlaylist = audioService.getPlaylist();
            	
            	/**
            	 * Transfer this activity's playlist to the service if the service
            	 * has no tracks. If the service has the same playlist, use the
            	 * service's copy.
            	 */
            	
            	if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
            	{
            		audioService.setPlaylist(playlist);
            		audioService.playerType = 3;
                    audioService.setAutoStart(isCacheSupported());
            	}
            	else
            	{
                	if (playlist.isSamePlaylist(servicePlaylist))
                	{
                		// The service's object is adopted so that both sides share one Playlist,
                		// keeping the service's current index and state. The adapter is switched
                		// to the same object so that list highlights follow the service.
                		playlist = servicePlaylist;
                		
                		audioService.playerType = 3;
                        audioService.setAutoStart(isCacheSupported());
                        isCacheSupported();
            			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            			if (adapter != null)
            			{
            				adapter.setPlaylist(servicePlaylist);
            			}
                	}
            	}
            	
            	isCacheSupported();
            	// An explicit track from the intent always plays here. First-track autoplay starts
            	// only when the service is stopped, or paused on another playlist, so a paused
            	// track of this playlist is not restarted.
            	if (autoPlayTrack >= 0)
                {
    				playTrack(autoPlayTrack);
    				autoPlayTrack = -1;
    	            autoPlayFirstTrack = false;
                }
                else if (autoPlayFirstTrack)
                {
	            	boolean servicePlaylistIsMine = playlist.isSamePlaylist(audioService.getPlaylist());
	            	if (audioService.isStopped()
	            			|| (audioService.isPaused() && !servicePlaylistIsMine))
	            	{
	    				playTrack(0);
	            	}
    	            autoPlayFirstTrack = false;
                }
            }
        }

        @Override
		public final void onServiceDisconnected(ComponentName componentName)
        {
        	// Only the flag is cleared; audioService still holds its last reference.
        	serviceBound = false;
        }
    };
    
    /**
     * Bind callback for AudioCacheService. It sets the cache data file and then loads this
     * screen's cache file through the service. The calls are made in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
    	@Override
    	public final void onServiceConnected(ComponentName className, IBinder service) 
    	{
    		audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
    		cacheBound = true;
            
            audioCacheService.changeFile("audio_cache.dat");
            audioCacheService.loadIfNotMissing("Radio111194_cache.dat");
            isCacheSupported();
        }

        @Override
		public final void onServiceDisconnected(ComponentName componentName)
        {
        	cacheBound = false;
        	// The cache binding state goes with the connection.
        	connectionState = null;
        	isCacheSupported();
        }
    };
	
	 @Override
	 protected void onActivityResult(int requestCode, int resultCode, Intent data)
	 {
	 	// Request code 50 is the one requestWriteSettings uses for the system write-settings
	 	// screen. The result code is ignored and canWriteSettings is asked again. If access is now
	 	// granted and a sound request is still pending, the flow continues with the storage
	 	// permission step; otherwise the pending pair is cleared.
	 	if (requestCode == 50)
	 	{
	 		if (canWriteSettings())
	 		{
	 			if ((pendingPermissionType != -1) && (pendingPermissionTrack != -1))
	 			{
	 				requestStoragePermission(pendingPermissionType, pendingPermissionTrack);
	 			}
	 		}
	 		else
	 		{
	 			pendingPermissionType = -1;
	 			pendingPermissionTrack = -1;
	 		}
	 	}
	 	
	 	super.onActivityResult(requestCode, resultCode, data);
	 }
	 
	 @Override
	 public void onBackPressed()
	 {
		 super.onBackPressed();
	 }

	@Override
	public void onClick(View v) 
	{
		if (v != null)
        {
            // Dispatches the control bar and indicator buttons by view id. Each transport action
            // goes to the service as a start-service intent, with the action string supplied by
            // the service itself.
            int i = v.getId();
            if (i == R.id.play)
            {
                // Play first gives the service this screen's playlist, so that the TRACK_INDEX
                // extra refers to an index in that list. With no playlist, index 0 is sent.
                if (audioService != null)
                {
    				audioService.setPlaylist(playlist);
    	            audioService.playerType = 3;
    				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
    				intent.putExtra("com.fenvanix.washingtonusa.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
    				intent.putExtra("com.fenvanix.washingtonusa.extra.PLAYER_TYPE", 3);
    				startService(intent);
                    
    				getEventName();
    				getActivityTitleForAnalytics();
                }
            }
            else if (i == R.id.pause)
            {
                if (audioService != null)
                {
    				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
    				startService(intent);
                }
            }
            else if (i == R.id.stop)
            {
                if (audioService != null)
                {
    				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
    				startService(intent);
                }
            }
            else if (i == R.id.prev)
            {
                /**
                 * If the activity is playing, then use the service to go back.
                 * Otherwise, use the playlist.
                 */
                
                if (isPlayingCurrentPlaylist())
                {
    				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
    				startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                    	// When the service is on another playlist, previous only moves this
                    	// screen's selection and refreshes the rows; nothing plays until play is
                    	// pressed.
                    	playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (i == R.id.next)
            {
                /**
                 * If the activity is playing, then use the service to advance.
                 * Otherwise, use the playlist.
                 */
                
                if (isPlayingCurrentPlaylist())
                {
    				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
    				startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                    	// Same as previous: only the local selection advances, marked as a manual
                    	// advance.
                    	playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (i == R.id.indicator_shuffle)
            {
    			// Toggles between the two shuffle modes. Any mode other than SEQUENTIAL counts as
    			// on, so the next tap turns it off and shows the matching toast.
    			Playlist.ShuffleMode shuffleMode = getShuffleMode();
    			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
    			{
    				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
    			}
    			else
    			{
    				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
    			}
            }
            else if (i == R.id.indicator_repeat)
            {
    			// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. With no playlist
    			// or no repeat mode the cycle starts from OFF, so the first tap gives ONE_TRACK.
    			Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    			switch (repeatMode)
    			{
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
	
	@Override
	public final void onItemClick(int position)
    {
    	// Negative positions are ignored. Any other position goes to playTrack, which still needs
    	// an adapter item at that position.
    	if (position < 0)
    	{
    		return;
    	}
    	playTrack(position);
    	
		getEventName();
		getActivityTitleForAnalytics();
    }
    
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
		// Each entry carries the track position as its item id and the action as its group id: 6
		// info, 1 ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected reads both
		// back. No entries are added for an invalid index.
		if ((playlist != null) && playlist.isValidIndex(position))
		{
	        AudioItem audioItem = playlist.getItem(position);
        	if (audioItem != null)
        	{
        		menu.setHeaderTitle(audioItem.title);
        		// The info entry is offered only when the item exists; a null item just gets the
        		// generic header.
        		menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        	}
        	else
        	{
        		menu.setHeaderTitle(R.string.audio_context_menu_title);
        	}
        	// The ringtone entry needs telephony as well; see hasTelephony for how a missing
        	// TelephonyManager counts.
        	if (ringtoneAllowed && hasTelephony())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            	
        	if (notificationAllowed) 
        	{
        		menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        	}
        	
        	if (alarmAllowed) 
        	{
        		menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        	}
        	
        	if (shareAllowed) 
        	{
        		menu.add(4, position, 0, R.string.audio_context_menu_share);
        	}
		}
    }
	
    @Override
	public boolean onContextItemSelected(MenuItem item) 
    {
    	int index = item.getItemId();
    	// Item id -1 carries no track position, so the item is left to the superclass.
    	if (index == -1)
    	{
    		return super.onContextItemSelected(item);
    	}
    	
		int groupId = item.getGroupId();
		// Group 6 only records the item and shows the progress dialog. The lookup itself starts in
		// onPrepareDialog when dialog 3 is prepared.
		if (groupId == 6)
		{
			// Track info.
        	if (playlist != null)
        	{
    			AudioItem audioItem = playlist.getItem(index);
            	if (audioItem != null)
            	{
            		audioItem.type.isLiveStream();
            		// A stored pendingTrackItem is what onPrepareDialog reads to choose the
            		// stream, asset or remote lookup.
            		pendingTrackItem = audioItem;
            		showDialog(GET_TRACK_INFO_DIALOG_ID);
            	}
        	}
        	return true;
		}
		
   		Intent intent = null;
   		switch (groupId)
		{			     

    		// Ringtone, notification and alarm share one flow. With write-settings access the flow
    		// goes straight to the storage permission step; otherwise write settings is requested
    		// first, and the type number is carried through to setSound.
    		case 1:
    	    	if (ringtoneAllowed)
    	    	{
    		    	if (canWriteSettings())
    		    	{
                		requestStoragePermission(1, index);
    		    	}
    		    	else
    		    	{
    		    		requestWriteSettings(1, index);
    		    	}
    		    	return true;
    	    	}
    	    	break;
    	    	
    		case 2:
    	    	if (notificationAllowed)
    	    	{
    		    	if (canWriteSettings())
    		    	{
            			requestStoragePermission(2, index);
    		    	}
    		    	else
    		    	{
    		    		requestWriteSettings(2, index);
    		    	}
    		    	return true;
    	    	}
    	    	break;
    	    	
    		case 3:
    	    	if (alarmAllowed)
    	    	{
    		    	if (canWriteSettings())
    		    	{
            			requestStoragePermission(3, index);
    		    	}
    		    	else
    		    	{
    		    		requestWriteSettings(3, index);
    		    	}
    		    	return true;
    	    	}
    	    	break;
    	    	
    		// Shares the item's now-playing text as plain text. Errors only toast and fall through
    		// to the final return true.
    		case 4:
    	    	if (shareAllowed)
    	    	{
    	    		if (playlist != null)
    	    		{
	        			AudioItem audioItem = playlist.getItem(index);    			
	                	if (audioItem != null)
	                	{
	                		String description = getNowPlayingText(audioItem);
	                		// getNowPlayingText returns empty text for an item with neither title
	                		// nor URI, so the generic line naming the app is used.
	                		if (description.length() == 0)
	                		{
	            				description = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
	                		}
	            			intent = new Intent(Intent.ACTION_SEND);
	            		    intent.setType("text/plain");
	            		    intent.putExtra(Intent.EXTRA_TEXT, description);
	                	}
	                	else
	                	{
	                		Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	                	}
    	    		}
    	    		else
    	    		{
                		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    	    		}
    	    		
            		if (intent != null)
            		{
            			startActivity(intent);
            			return true;
            		}
    	    	}
    			break;
    			
			// Download-then-play for one track. Live streams and non-downloadable items fall
			// through and do nothing.
			case 11:
            	if (playlist != null)
            	{
        			AudioItem audioItem = playlist.getItem(index);    			
                	if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                	{
                        // A fresh request code per call keeps the autoplay intents of different
                        // tracks apart, because PendingIntent matching ignores extras.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
    					Intent playIntent = new Intent("com.fenvanix.washingtonusa.audio.action.PLAY", null, this, AudioService.class);
    					playIntent.putExtra("com.fenvanix.washingtonusa.extra.TRACK_INDEX", index);
    					playIntent.putExtra("com.fenvanix.washingtonusa.extra.PLAYER_TYPE", 3);
						if (currentPlaylist != null)
						{
							playIntent.putExtra("com.fenvanix.washingtonusa.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.fenvanix.washingtonusa.extra.PLAYLIST_MANAGER_PREFIX",
								Radio111194_PlaylistManager.getPackagePrefix());
						if ((title != null) && (!title.isEmpty()))
						{
							playIntent.putExtra("com.fenvanix.washingtonusa.extra.TITLE", title);
						}

						// The nested PendingIntent lets the service reload this screen's saved
						// playlist file before playing the track index.
						Intent loadIntent = Radio111194_PlaylistManager.createLoadIntent(this, "Radio111194_playlist.json");
                        playIntent.putExtra("com.fenvanix.washingtonusa.extra.PLAYLIST_LOAD_INTENT",
                        		PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						
                        // This is passed with the download request as its autoplay intent
                        // (AUTOPLAY true). If it is null, a toast is shown and the download is not
                        // started.
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);	                        	                		
        				if (autoplayIntent == null)
                		{
                    		Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    		return true;
                		}
                        
        				// With a bound cache service the request is a direct call. Otherwise the
        				// same data goes out as a DOWNLOAD intent, which starts the service if it
        				// is not running.
        				if (audioCacheService != null)
        				{
        					audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
        				}
        				else
        				{
        					Intent downloadIntent = new Intent("com.fenvanix.washingtonusa.AudioCache.action.DOWNLOAD",
        							null, getApplicationContext(), AudioCacheService.class);
        					downloadIntent.putExtra("com.fenvanix.washingtonusa.extra.FROM_URI", audioItem.uri);
        					downloadIntent.putExtra("com.fenvanix.washingtonusa.extra.AUTOPLAY", true);
        					downloadIntent.putExtra("com.fenvanix.washingtonusa.extra.AUTOPLAY_INTENT", autoplayIntent);
        					startService(downloadIntent);
        				}
            		
                		getEventName();
                		getActivityTitleForAnalytics();
                		return true;
                	}
            	}
            	break;

    		// Download only: the same path as group 11, but with AUTOPLAY false and no autoplay
    		// intent.
    		case 12:
    	    	if (playlist != null)
    	    	{
	    			AudioItem audioItem = playlist.getItem(index);    			
	            	if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
	            	{
            			if (audioCacheService != null)
                        {
            				audioCacheService.downloadFile(audioItem.uri);
            				return true;
                        }
            			
            			Intent downloadIntent = new Intent("com.fenvanix.washingtonusa.AudioCache.action.DOWNLOAD",
            					null, getApplicationContext(), AudioCacheService.class);
            			downloadIntent.putExtra("com.fenvanix.washingtonusa.extra.FROM_URI", audioItem.uri);
            			downloadIntent.putExtra("com.fenvanix.washingtonusa.extra.AUTOPLAY", false);
            			startService(downloadIntent);
                		return true;
	            	}
    	    	}
            	break;

        	// Cancel needs a bound cache service; there is no intent fallback, so without one it
        	// falls through.
        	case 13:
            	if ((playlist != null) && (audioCacheService != null))
            	{
        			AudioItem audioItem = playlist.getItem(index);
        			if (audioItem != null)
        			{
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
        			}
            	}
            	break;
            	
        	// Both groups simply play the track at that position.
        	case 14:
        	case 15:
        		playTrack(index);
           		
        		getEventName();
        		getActivityTitleForAnalytics();
        		return true;
				
			// Pause and stop act only when the service plays this playlist and the item is its
			// current track. In every other case the method falls through to return true without
			// doing anything.
			case 16:
				if (audioService != null
						&& playlist != null)
				{
					if ((playlist.isSamePlaylist(audioService.getPlaylist())))
					{
		    	    	if (playlist.isCurrentIndex(index))
		    	    	{
		    	    		audioService.playerType = 3;
		    	            audioService.setAutoStart(false);
		    	    	   	intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
		    	    		startService(intent);
				    		return true;
		    	    	}
					}
				}
				break;
				
			case 17:
				if (audioService != null
						&& playlist != null)
				{
					if ((playlist.isSamePlaylist(audioService.getPlaylist())))
					{
		    	    	if (playlist.isCurrentIndex(index))
		    	    	{
		    	    		audioService.playerType = 3;
		    	            audioService.setAutoStart(false);
		    	    	   	intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
		    	    		startService(intent);
				    		return true;
		    	    	}
					}
				}
				break;
            	
			// Resets the item's saved playback progress to 0. For the current track of this
			// playlist playback is stopped first. Other tracks need the cache service. The rows
			// are refreshed only when something changed and an adapter exists.
			case 18:
				{
					boolean needRefresh = false;
					if ((audioService != null) && (playlist != null))
					{
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
						{
		    	    		audioService.playerType = 3;
		    	            audioService.setAutoStart(false);
		    	            // Stopping directly on the service is a method call rather than an
		    	            // intent.
		    	            audioService.stopPlayback();
		    	            if (audioCacheService != null)
			    	    	{
		    	            	audioCacheService.setProgress2(playlist.getUri(index),
		    	            				0);
			    	    	}

							needRefresh = true;
						}
						else if (audioCacheService != null)
				    	{
							audioCacheService.setProgress2(playlist.getUri(index),
				    				0);
							needRefresh = true;
				    	}
						
						if (needRefresh)
						{
					        RecyclerView.Adapter adapter = recyclerView.getAdapter();
					        if (adapter != null)
					        {
		                        adapter.notifyDataSetChanged();
							    return true;
					        }
						}
					}
				}
				break;
				
			// Deletes the item's cached file, directly when the cache service is bound and
			// otherwise through a DELETE intent.
			case 19:
            	if (playlist != null)
            	{
        			AudioItem audioItem = playlist.getItem(index);
        			if (audioItem != null)
        			{
        				if (audioCacheService != null)
                        {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                            return true;
                        }
        				
        				Intent deleteIntent = new Intent("com.fenvanix.washingtonusa.AudioCache.action.DELETE",
        						null, getApplicationContext(), AudioCacheService.class);
        				deleteIntent.putExtra("com.fenvanix.washingtonusa.extra.FROM_URI", audioItem.uri);
        				startService(deleteIntent);
                		return true;
        			}
            	}
            	break;

			default:
				return super.onContextItemSelected(item);
        }
    	
		// A recognised group that reaches this point has done nothing but still reports the item
		// as handled.
		return true;
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) 
    {
        // Views are set up before the playlist is built or loaded, because updatePlaylistView
        // needs recyclerView and layoutManager.
        super.onCreate(savedInstanceState);
        
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio111194_activity_title);

        // The control bar is inflated from radio_controls into the music_controls stub. With
        // setInflatedId(View.NO_ID), the inflated root keeps its own id.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
	        stub.setLayoutResource(R.layout.radio_controls);
	        stub.setInflatedId(View.NO_ID);
	        View audioControls = stub.inflate();
	    	if (audioControls == null)
	    	{
	        	stub.setVisibility(View.GONE);
	    	}
        }

        // The buttons are looked up once and kept in fields. setPlayControlsVisible reuses the
        // same fields and looks them up again only while they are null.
        if (playButton == null)
        {
        	playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
        	playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
        	pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
        	pauseButton.setOnClickListener(this);
        }
        if (stopButton == null)
        {
        	stopButton = (ImageButton)findViewById(R.id.stop);
        }

        if (stopButton != null)
        {
        	stopButton.setOnClickListener(this);
        }
        
        // This is assumed present: the next line dereferences it without a check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);
		
        layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
        // On a fresh instance the field is still -1 here, so the theme accent color is read.
        if (accentColor == -1)
		{
			accentColor = AppInfo.getAccentColor(this);
		}
		
        boolean showingTrackInfoWasOn = false;
		
        // Restores the track info state, status text and menu flags saved in onSaveInstanceState.
        if (savedInstanceState != null)
        {
            showingTrackInfoWasOn = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            showingTrackInfo = showingTrackInfoWasOn;
        	lastBad7Html = savedInstanceState.getString(LAST_BAD_7_HTML_KEY);
        	
        	// A pending lookup counts as track info being on screen, which selects a maximum age
        	// of 0 for loadPlaylist below.
        	pendingTrackItem = (AudioItem)savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
        	if (pendingTrackItem != null)
        	{
        		showingTrackInfoWasOn = true;
        	}
        	
        	trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
        	trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
        	trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
        	trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
        	trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
        	trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
        	trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
        	statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
        	
        	if (statusText != null)
        	{
        		setTitleText(statusText);
        	}
        	
        	progressPending= savedInstanceState.getBoolean(START_PROGRESS_KEY);
        	needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
        	playlistIsExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        }
		 
        boolean fromNotification = false;
        Intent intent = getIntent();
        
        // Autoplay extras are read only on a fresh start. After recreation nothing autoplays.
        // Opening from a notification also turns off first-track autoplay.
        if ((intent != null) && (savedInstanceState == null))
        {
        	autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        	fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirstTrack = (savedInstanceState == null) && !fromNotification;

		// Only when the manager is idle does this screen start a load or build. Otherwise it waits
		// for the manager's broadcast and only restores the refresh state.
		if (!Radio111194_PlaylistManager.isLoading(this))
		{
	        playlistIsExpandable = Playlist.isExpandable(this,
	                R.array.Radio111194_track_types,
	                R.array.Radio111194_track_files);

	        if (playlistIsExpandable)
	        {
	        	needRefreshAction = true;
	        	
	        	// Asks for the saved playlist with a maximum age of 86,400,000 ms (24 hours). The
	        	// maximum age is 0 when track info was on screen.
	        	loadPlaylist((showingTrackInfo || showingTrackInfoWasOn) ? 0L : 86400000L);
	        }
	        else
	        {
	            // Builds a fixed playlist in place. refreshPlaylist sets the same name, source,
	            // shuffle mode, repeat OFF and class-name id, so both paths describe the playlist
	            // alike.
	            Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
	            playlistBuilder.name = "Radio111194/radio_playlist_482854_504518_111194";
	            playlistBuilder = playlistBuilder.addTracks(this,
	                    R.array.Radio111194_track_files,
	                    R.array.Radio111194_track_titles,
	                    R.array.Radio111194_track_descriptions,
						R.array.Radio111194_track_types);
	            playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
	            playlistBuilder.shuffleMode = getShuffleMode();
	            playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
		        playlistBuilder.id = getClass().getName();
	            playlist = playlistBuilder.build();
	            updatePlaylistView();
	        }
		}
        else
        {
        	// After recreation the restored flags are kept; only a fresh start recomputes them.
        	if (savedInstanceState == null)
        	{
	        	playlistIsExpandable = Playlist.isExpandable(this,
	                    R.array.Radio111194_track_types,
	                    R.array.Radio111194_track_files);
	        	
	        	needRefreshAction = playlistIsExpandable;
        	}
            
            // An expansion already running shows the refresh animation. If the menu does not exist
            // yet, progressPending defers it.
            if (Radio111194_PlaylistManager.isExpanding(this))
            {
            	startRefreshAnimation();
            }
        }
		
	   /**
	    * Control the stream volume.
	    */

	    setVolumeControlStream(AudioManager.STREAM_MUSIC);
	    
	    AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	    
        // Records the current rotation.
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
        	lastRotation = display.getRotation();
        }
        
        // -1 tells setToolbarColor to take the text color from the toolbar theme.
        setToolbarColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) 
    {
    	// Dialog 2 shows the info and dialog 3 the progress spinner. Any other id goes to the
    	// superclass.
    	Dialog d = null;
        switch (id) 
        {
            case TRACK_INFO_DIALOG_ID:
            	// The view is kept so that onPrepareDialog can fill it each time dialog 2 is
            	// shown; both buttons clear showingTrackInfo.
            	trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            	d = new android.support.v7.app.AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() 
                	{
                	@Override
                	public final void onClick(DialogInterface dialog, int whichButton) 
                	{
                		showingTrackInfo = false;
                	}
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() 
                	{
                		@Override
						public final void onCancel(DialogInterface dialog) 
                		{
							showingTrackInfo = false;
                		}
                		
                })
                .create();
            	break;
            	
            case GET_TRACK_INFO_DIALOG_ID: 
                ProgressDialog pd = new ProgressDialog(this); 
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling the spinner stops the running lookup and forgets the item. It also
                // removes the dialog, so the next request creates a new one and goes through
                // onPrepareDialog again. With no task, cancelling does nothing more.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() 
            	{
                	@Override
					public final void onCancel(DialogInterface dialog) 
            		{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(GET_TRACK_INFO_DIALOG_ID);
						}
            		}
                
            	});
            	d = pd;
            	break;
        }
        
        if (d != null)
        	return d;
        else
        	return super.onCreateDialog(id);
    }

	@Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {    	
    	MenuInflater inflater = getMenuInflater();
    	inflater.inflate(R.menu.radio_list_options_menu, menu);
    	
    	boolean result = false;
    	
        // The share action is always shown on the toolbar with its icon when enabled, and is
        // removed from the menu when disabled.
        if (showShareAction)
        {
        	MenuItem shareItem = menu.findItem(R.id.share);
        	if (shareItem != null)
        	{
	        	shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	        	
	        	if (shareItem != null)
	        	{
	        		shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		        	shareItem.setIcon(R.drawable.ic_share_black_24dp);
	        	}
        	}
        }
        else
        {
        	menu.removeItem(R.id.share);
        }
        
        // Refresh is kept only for expandable playlists. When a refresh started before the menu
        // existed, progressPending starts the animation now that refreshItem is set.
        if (needRefreshAction)
        {
        	refreshItem = menu.findItem(R.id.refresh);
        	if (progressPending)
        	{
        		startRefreshAnimation();
        	}
        }
        else
        {
        	refreshItem = null;
        	menu.removeItem(R.id.refresh);
        }
        
        // The menu is handed to the superclass's three-argument variant with the already-inflated
        // inflater and false.
        result = super.onCreateOptionsMenu(inflater, menu, false);
    	return result;
    }
    
    @Override
    public void onDelayedAdLoad()
    {
    	// Reloads the content ad into the same layout as onCreate.
    	super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }
    
    @Override
    protected void onDestroy()
    {
    	// Stops work that would otherwise touch this activity after it is gone: the lookup task,
    	// the blink timer and the progress updater posted on the time view.
    	if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		if (blinkTimer != null)
		{
			blinkTimer.stop();
		}
		if (currentTimeView != null)
		{
			currentTimeView.removeCallbacks(progressUpdater);
		}
    	audioService = null;
    	super.onDestroy();
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        boolean result = false;
        
        switch (item.getItemId()) 
        {
        	case R.id.refresh:
        	{
        		// The list position and player state are saved before asking the manager to expand
        		// the playlist again.
        		savePlaybackPosition();
    	    	refreshPlaylist();
					
        		getEventName();
        		getActivityTitleForAnalytics();

				result = true;
				break;
        	}

    	    case R.id.goto_current_track:
    	    {
    	    	// This entry only shows a toast.
    	    	Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

    	    	result = true;
				break;
    	    }
        	
	    	case R.id.stop:
	            if (audioService != null)
	            {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
	            }
	            result = true;
    			break;

    	    case R.id.repeat_mode_all:
    	    {
	        	if (playlist != null)
	        	{
		    		setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
		    		result = true;
	        	}
    	    	break;
    	    }
        	
	        case R.id.shuffle_mode_on:
	        {
	    		setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
	    		result = true;
	    		break;
	        }
	        	
	        case R.id.shuffle_mode_off:
	        {
	    		setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
	    		result = true;
	    		break;
	        }
	        	
	        case R.id.repeat_mode_off:
	        {
	        	if (playlist != null)
	        	{
		    		setRepeatMode(Playlist.RepeatMode.OFF, null);
		    		result = true;
	        	}
	    		break;
	        }
	        	
	        case R.id.repeat_mode_single:
	        {
	        	if (playlist != null)
	        	{
		    		setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
		    		result = true;
	        	}
	    		break;
	        }
	        	
	        case R.id.share:
	        {
            	// Builds the share text. The service's now-playing text is preferred, and the
            	// current item's URI is added when it is shareable. Without a service track, the
            	// playlist's current item is used. An empty result becomes the generic app line.
            	String description = "";
            	
            	if ((audioService != null) && audioService.hasCurrentTrack())
            	{
            		String nowPlayingText = audioService.getNowPlayingText();
            		
            		if ((nowPlayingText != null) && (nowPlayingText.length() > 0)
        					&& (!nowPlayingText.equals(getString(R.string.no_track))))
            		{
                		description = getString(R.string.listening_to, nowPlayingText);
            		}
            		
        			AudioItem audioItem = audioService.getCurrentItem();
        			if (audioItem != null)
        			{
        				// The URI follows the text after one space. For example, "Listening to X"
        				// and a URI u give "Listening to X u"; with no text the URI is the whole
        				// description.
        				if (audioItem.hasShareableUri())
        				{
            				if (description.length() > 0)
                    		{
            					description += " ";
                    		}
            				description += audioItem.uri;
        				}
        			}
            	}
            	else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
            	{
                	// getNowPlayingText already wraps the text in listening_to, so it is not
                	// wrapped again here.
                	description = getNowPlayingText(playlist.getCurrentItem());
            	}
            	
        		// This fallback also catches the case where the service's text was empty or equal
        		// to the no-track string and the item had no shareable URI.
        		if (description.length() == 0)
        		{
    				description = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
        		}
        		
            	result = true;

        		Intent intent = new Intent(Intent.ACTION_SEND);
        	    intent.setType("text/plain");
        	    intent.putExtra(Intent.EXTRA_TEXT, description);
        	    startActivity(intent);
	    		
        		break;
	        }
        }
        
        if (!result)
        {
	        if (!super.onOptionsItemSelected(item))
	        {
		        return false;
	        }
        }
        
        return true;
    }
	
	@Override
    protected void onPause()
    {
        super.onPause();

        // Every pause saves the list position and player state, so updatePlaylistView can scroll
        // back later.
        savePlaybackPosition();
        retainingInstance = false;
    }
	    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) 
    {
    	super.onPrepareDialog(id, dialog);
    	switch (id) 
        {
            case TRACK_INFO_DIALOG_ID:
            {
            	// Called each time a managed dialog is shown. For dialog 2, each optional field
            	// shows its heading, divider line and text only when the value is non-empty;
            	// otherwise all three are GONE. The title falls back to track_has_no_title.
            	if (showingTrackInfo && (trackInfoView != null))
            	{
                	TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
            		if (titleTextView != null)
            		{
                    	titleTextView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle
                    		: getString(R.string.track_has_no_title));
            		}

                	View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                	View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                	TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                	// Artist, album and year are empty strings after a stream lookup, so those
                	// sections stay hidden for live streams.
                	if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                	{
                		if (artistHeadingView != null)
                		{
                			artistHeadingView.setVisibility(View.VISIBLE);
                		}
                		if (artistLineView != null)
                		{
                			artistLineView.setVisibility(View.VISIBLE);
                		}
                		if (artistTextView != null)
                		{
                			artistTextView.setText(trackInfoArtist);
                    		artistTextView.setVisibility(View.VISIBLE);
                		}
                	}
                	else
                	{
                		if (artistHeadingView != null)
                		{
                			artistHeadingView.setVisibility(View.GONE);
                		}
                		if (artistLineView != null)
                		{
                			artistLineView.setVisibility(View.GONE);
                		}
                		if (artistTextView != null)
                		{
                    		artistTextView.setVisibility(View.GONE);
                		}
                	}
                	
                	View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                	View albumLineView = trackInfoView.findViewById(R.id.album_line);
                	TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                	if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                	{
                		if (albumHeadingView != null)
                		{
                			albumHeadingView.setVisibility(View.VISIBLE);
                		}
                		if (albumLineView != null)
                		{
                			albumLineView.setVisibility(View.VISIBLE);
                		}
                		if (albumTextView != null)
                		{
                			albumTextView.setText(trackInfoAlbum);
                			albumTextView.setVisibility(View.VISIBLE);
                		}
                	}
                	else
                	{
                		if (albumHeadingView != null)
                		{
                			albumHeadingView.setVisibility(View.GONE);
                		}
                		if (albumLineView != null)
                		{
                			albumLineView.setVisibility(View.GONE);
                		}
                		if (albumTextView != null)
                		{
                        	albumTextView.setVisibility(View.GONE);
                		}
                	}
                	
                	View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                	View yearLineView = trackInfoView.findViewById(R.id.year_line);
                	TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                	if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                	{
                		if (yearHeadingView != null)
                		{
                			yearHeadingView.setVisibility(View.VISIBLE);
                		}
                		if (yearLineView != null)
                		{
                			yearLineView.setVisibility(View.VISIBLE);
                		}
                		if (yearTextView != null)
                		{
                			yearTextView.setText(trackInfoYear);
                			yearTextView.setVisibility(View.VISIBLE);
                		}
                	}
                	else
                	{
                		if (yearHeadingView != null)
                		{
                			yearHeadingView.setVisibility(View.GONE);
                		}
                		if (yearLineView != null)
                		{
                			yearLineView.setVisibility(View.GONE);
                		}
                		if (yearTextView != null)
                		{
                        	yearTextView.setVisibility(View.GONE);
                		}
                	}
                	
                	View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                	View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                	TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                	if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                	{
                		if (shoutcastHeadingView != null)
                		{
                			shoutcastHeadingView.setVisibility(View.VISIBLE);
                		}
                		if (shoutcastLineView != null)
                		{
                			shoutcastLineView.setVisibility(View.VISIBLE);
                		}
                		if (shoutcastTextView != null)
                		{
                			shoutcastTextView.setText(trackInfoShoutcast);
                			shoutcastTextView.setVisibility(View.VISIBLE);
                		}
                	}
                	else
                	{
                		if (shoutcastHeadingView != null)
                		{
                			shoutcastHeadingView.setVisibility(View.GONE);
                		}
                		if (shoutcastLineView != null)
                		{
                			shoutcastLineView.setVisibility(View.GONE);
                		}
                		if (shoutcastTextView != null)
                		{
                        	shoutcastTextView.setVisibility(View.GONE);
                		}
                	}
                	
                	View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                	View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                	TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                	if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                	{
                		if (descriptionHeadingView != null)
                		{
                			descriptionHeadingView.setVisibility(View.VISIBLE);
                		}
                		if (descriptionLineView != null)
                		{
                			descriptionLineView.setVisibility(View.VISIBLE);
                		}
                		if (descriptionTextView != null)
                		{
                			descriptionTextView.setText(trackInfoDescription);
                			descriptionTextView.setVisibility(View.VISIBLE);

                			// The scroll is posted so that it runs after layout, when the
                			// ScrollView has measured its content. trackInfoScrollY is 0 for a new
                			// lookup and the saved value after recreation.
                			final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview); 
                			if (scrollView != null)
                			{
                			    scrollView.post(new Runnable() 
                			    {
                			        @Override
									public final void run() 
                			        { 
                			            scrollView.scrollTo(0, trackInfoScrollY);
                			        } 
                			    });
                			}
                		}
                	}
                	else
                	{
                		if (descriptionHeadingView != null)
                		{
                			descriptionHeadingView.setVisibility(View.GONE);
                		}
                		if (descriptionLineView != null)
                		{
                			descriptionLineView.setVisibility(View.GONE);
                		}
                		if (descriptionTextView != null)
                		{
                			descriptionTextView.setVisibility(View.GONE);
                		}
                	}
            	}
            }
            break;
            
            case GET_TRACK_INFO_DIALOG_ID:
            {
            	// Preparing dialog 3 starts the lookup for the pending item. A null item means
            	// there is nothing to fetch.
            	final AudioItem audioItem = pendingTrackItem;
            	if (audioItem != null)
            	{
                    // Live streams query stream statistics. If the URI equals the last one stored
                    // by an error, the stream is not queried and only the item's own info is
                    // shown.
                    if (audioItem.type.isLiveStream())
            		{
            			// For example, after a -1 error recorded for URI u, a second info request
            			// for u goes straight to the else branch.
            			if (isNewTrackHtml(audioItem.uri))
            			{
                        	pendingTrackItem = audioItem;
                        	StreamInfoTask.Listener listener = new StreamInfoTask.Listener()
                        	{
                        		@Override
                        		public void onResult(ShoutcastStats trackResult)
                        		{
                        			showTrackInfo(audioItem, trackResult);
                        		}

                        		@Override
                        		public void onError(String url, int errorCode) {}
                        	};
                        	// Results reach TrackMetadataCallback, which opens the info dialog on
                        	// success and records the string on errors -1 and -3.
                        	StreamInfoTask metadataTask = new StreamInfoTask(new TrackMetadataCallback(this, audioItem));
            				trackInfoTask = metadataTask;
            				metadataTask.execute(new String[]{audioItem.uri});
            			}
	            		else
	            		{
	            			showTrackInfo(audioItem, ShoutcastStats.empty());
	            		}
            		}
            		else
            		{
                    	pendingTrackItem = audioItem;
                        StreamInfoTask.Listener infoListener = new StreamInfoTask.Listener()
                        {
                        	@Override
                        	public void onResult(ShoutcastStats trackResult)
                        	{
                        		showTrackInfo(audioItem, trackResult);
                        	}

                        	@Override
                        	public void onError(String url, int errorCode) {}
                        };
                        TrackInfoLoadCallback listener = new TrackInfoLoadCallback(this, audioItem);
            			// Bundled assets are read through an AssetFileDescriptor. Any other item
            			// goes to RemoteInfoTask with its URI. Both report to
            			// TrackInfoLoadCallback.
            			if (audioItem.isAsset())
                    	{
        	                AssetInfoTask progressTask = new AssetInfoTask(listener);
        	                trackInfoTask = progressTask;
        	    			try
        					{
            					// Assets of a playlist with a folder live under that folder. For
            					// example, "a.mp3" in folder "radio" opens "radio/a.mp3". A null
            					// or empty folder leaves the name unchanged.
            					String assetFileName = audioItem.uri;
            					String assetFolder = (playlist != null) ? playlist.folder : null;
            					if (assetFolder != null && !"".equals(assetFolder))
            					{
            						assetFileName = assetFolder + "/" + assetFileName;
            					}

            	                progressTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFileName)});
        					}
        					catch (IOException e)
        					{
        						// If the asset cannot be opened, the lookup is dropped and the
        						// item's own info is shown instead. showTrackInfo is posted so
        						// that it runs after this prepare call.
        						e.printStackTrace();
			            		trackInfoTask = null;
			            		pendingTrackItem = null;
			            		if (handler != null)
			            		{
			            		 	handler.post(new Runnable() 
			            		 	{
			            		 		@Override
										public void run() 
			            		 		{
			            		 			showTrackInfo(audioItem, ShoutcastStats.empty());
			            		 		}
			                		});
			            		}
        					}
                    	}
                    	else
                    	{
                            RemoteInfoTask itemTask = new RemoteInfoTask(listener);
	            			trackInfoTask = itemTask;
	            			itemTask.execute(new String[]{audioItem.uri});
                    	}
            		}
            	}
            	else if (handler != null)
            	{
					// With no pending item, the spinner is removed on the next pass of the main
					// loop, after this prepare call returns.
					handler.post(new Runnable() 
        			{
						@Override
						public void run() 
						{
							removeDialog(GET_TRACK_INFO_DIALOG_ID);
        				}
            		});
            	}
            }
            break;
        }
    }

	@Override
    public boolean onPrepareOptionsMenu(Menu menu) 
    {
    	boolean result = false;
        result = super.onPrepareOptionsMenu(menu);
    	return result;
    }
    
    @Override  
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {  
		// The request code is the sound type that requestStoragePermission passed (1, 2 or 3). A
		// grant resumes setSound for the stored track; a denial, which includes an empty result
		// array after cancellation, does nothing.
		switch (requestCode) 
		{
			case 1:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) 
				{  
	        		setSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				}
				
		    	break;
			}
			
			case 2:
			{
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) 
				{  
	        		setSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				
				break;
			}
			
			case 3:
			{
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) 
				{  
					setSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				}
				
				break;
			}
			
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		
		// Reached for every request code, including the superclass ones, so any pending sound
		// request ends here.
		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
    }

	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		// When returning from the background, an expandable playlist is synced with the manager's
		// status. EXPANDED starts a new expansion and SAVED a load accepting data up to 24 hours
		// old; other statuses do nothing.
		if (playlistIsExpandable)
		{
			AdManager.resume();
			PlaylistStatus playlistStatus = Radio111194_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED)
			{
				refreshPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED)
	        {
	        	loadPlaylist(86400000L);
	        }
		}
	}
	
	@Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
    	super.onRestoreInstanceState(savedInstanceState); 
    }
	
	@Override
    protected void onResume()
    {
		super.onResume();
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() 
    {
    	// Marks that a retained instance is being handed over; onPause clears the mark.
    	retainingInstance = true;
    	return super.onRetainCustomNonConfigurationInstance();
    }
	
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        
    	// The item is saved only while a lookup is pending, so its presence on restore means track
    	// info was on screen.
    	if (pendingTrackItem != null)
    	{
    		savedInstanceState.putParcelable(GETTING_TRACK_INFO_KEY, pendingTrackItem);
    	}
    	savedInstanceState.putString(LAST_BAD_7_HTML_KEY, lastBad7Html);
    		
        savedInstanceState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        // The scroll offset is read only while the info dialog is visible. Otherwise the key is
        // absent and onCreate restores 0.
        if (showingTrackInfo && (trackInfoView != null))
        {
        	View scrollView = trackInfoView.findViewById(R.id.scrollview);
        	if (scrollView != null)
        	{
        		trackInfoScrollY = scrollView.getScrollY();
        		savedInstanceState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
        	}
        }
    	savedInstanceState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
    	savedInstanceState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
    	savedInstanceState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
    	savedInstanceState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
    	savedInstanceState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
    	savedInstanceState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);

		savedInstanceState.putBoolean(START_PROGRESS_KEY, progressPending);
		savedInstanceState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
		savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistIsExpandable);
	    savedInstanceState.putString(STATUS_TEXT_KEY, statusText);
    }
    
	@Override
    protected void onStart()
    {
        super.onStart();
    	
    	// The playback mode is read again on every start.
    	this.playerMode = PodcastPreferences.getPlaybackMode(this);
    
        // Binds with a START intent for player type 3. BIND_AUTO_CREATE creates the service if
        // needed, and playerConnection runs once it is up.
        if (!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;
            Intent serviceIntent = new Intent("com.fenvanix.washingtonusa.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.fenvanix.washingtonusa.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        
        // Each receiver is created and registered only while its field is null. onStop unregisters
        // it and clears the field, so start and stop stay paired.
        if (audioServiceReceiver == null)
        {
            // Register the broadcast receiver.
            IntentFilter intentFilter = new IntentFilter("com.fenvanix.washingtonusa.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.fenvanix.washingtonusa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.fenvanix.washingtonusa.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.fenvanix.washingtonusa.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.fenvanix.washingtonusa.broadcast.ERROR");
    		intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = this.new AudioServiceReceiver();
            if (audioServiceReceiver != null)
        	{
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        	}
        }

        if (setRingtoneReceiver == null)
        {
            // Register the broadcast receiver.
            IntentFilter intentFilter = new IntentFilter("com.fenvanix.washingtonusa.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.fenvanix.washingtonusa.SetRingtoneService.ERROR");
    		intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = this.new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
        	{
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        	}
        }
        
        
        if (playlistManagerReceiver == null)
        {
            // Register the broadcast receiver.
            IntentFilter intentFilter = new IntentFilter("com.fenvanix.washingtonusa.Radio111194.PlaylistManager.broadcast.PLAYLIST_LOADED");
    		intentFilter.addAction("com.fenvanix.washingtonusa.Radio111194.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
    		intentFilter.addAction("com.fenvanix.washingtonusa.Radio111194.PlaylistManager.broadcast.PLAYLIST_SAVED");
    		intentFilter.addAction("com.fenvanix.washingtonusa.Radio111194.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
    		intentFilter.addAction("com.fenvanix.washingtonusa.Radio111194.PlaylistManager.broadcast.ERROR");
    		intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = this.new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
        	{
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        	}
        }
        
        updateNowPlayingUi();
    }
	
	@Override
    protected void onStop()
    {
		super.onStop();
		
		// No save is sent while the manager is loading or expanding. An expansion from
		// refreshPlaylist() saves its own result.
		if (playlistIsExpandable && !Radio111194_PlaylistManager.isLoading(this))
		{
			savePlaylist(); 
		}
		
		// A running cache sync is cancelled; its loops check isCancelled between tracks.
		if (cacheSyncTask != null)
        {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
        }
		
		// Unbinds even when the bind was only requested, since bindService has already registered
		// playerConnection in that case.
		if (serviceBound || serviceBindRequested)
		{
            unbindService(playerConnection);
		    serviceBound = false;
		    serviceBindRequested = false;
		}
		if (audioServiceReceiver != null)
    	{
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
    		audioServiceReceiver = null;
    	}
		if (setRingtoneReceiver != null)
    	{
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
    		setRingtoneReceiver = null;
    	}
		if (playlistManagerReceiver != null)
    	{
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
    		playlistManagerReceiver = null;
    	}
		
		// The cached views are dropped so that setTitleText, resetProgress and updateNowPlayingUi
		// look them up again after the next start.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
    }
	 
    @Override
	protected void onToolbarSwatchReady(int backgroundColor, int titleColor)
    {
    	// -1 means the swatch gave no background color, and the control bar keeps its color.
    	if (backgroundColor != -1)
    	{
        	toolbarColor = backgroundColor;
    		LinearLayout controlLayout = (LinearLayout)findViewById(R.id.music_controls);
    		if (controlLayout != null)
    		{
    			controlLayout.setBackgroundColor(toolbarColor);
    		}
    	}
    	
    	// The title color goes to setToolbarColor, which treats -1 as "read from theme".
    	setToolbarColor(titleColor);
	}
	    
	@Override
    protected void onUserLeaveHint()
    {
    }

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
	   @Override
	   public void onReceive(Context context, Intent intent)
	   {
		   // Any broadcast to this receiver calls isCacheSupported.
		   isCacheSupported();
	   }
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
	   @Override
	   public void onReceive(Context context, Intent intent)
	   {
		   String action = intent.getAction();
		   
		   /**
		    * Ignore broadcasts that are not for the current playlist.
		    */
		   
		   if (!isPlayingCurrentPlaylist())
		   {
			   return;
		   }
		   
		   // Only broadcasts that arrive while the service plays this screen's playlist are
		   // handled (see the check above).
		   if ("com.fenvanix.washingtonusa.broadcast.STATE_CHANGED".equals(action))
		   {
			   String state = intent.getStringExtra("com.fenvanix.washingtonusa.extra.STATE");
			   
			   intent.getIntExtra("com.fenvanix.washingtonusa.extra.PLAYER_TYPE", 0);
			   			   
			   // The STATE extra must be the name of a PlaybackState; a missing or unknown value
			   // makes valueOf throw.
			   switch (AudioService.PlaybackState.valueOf(state))
			   {
			   	   case Preparing:
					   // Preparing shows the service's now-playing text, shows the pause button,
					   // stops blinking and resets the time to 0:00.
					   if (audioService != null)
					   {
			            	setTitleText(audioService.getNowPlayingText());
					   }
	
					   setPlayControlsVisible(true);
			           stopBlinking();
			            
					   if (seekBar != null)
					   {
						   seekBar.setProgress(0);					   
					   }
					   setTimeText("0:00");
				   	   break;

			   	   // On stop the progress is reset and play is shown. The title is cleared unless
			   	   // it already shows the no-track text.
			   	   case Stopped:
			   		   resetProgress();
					   setPlayControlsVisible(false);
					   stopBlinking();
		            
			           if (statusText != null) 
			           {
			            	if (!statusText.equals(getString(R.string.no_track)))
			            	{
			            		setTitleText("");
			            	}
			           }
			           break;
				   
			   	   // Playing refreshes the now-playing UI, which also restarts the once-a-second
			   	   // progress updater.
			   	   case Playing:
			   		   isVideoPlayer();
			   		   hasTimeDisplay();
			   		   updateNowPlayingUi();
				   	   setPlayControlsVisible(true);
				   	   stopBlinking();
				   	   break;
				   
			   	   // Paused shows play and starts the blinking time field.
			   	   case Paused:
			   		   setPlayControlsVisible(false);
			   		   startBlinking();
				   	   break;

			   	   default:
			   		   break;
			   }
			   
	            // Every state change redraws the rows so that their per-track state follows the
	            // service.
	            RecyclerView.Adapter adapter = recyclerView.getAdapter();
	            if (adapter != null)
	            {
	                adapter.notifyDataSetChanged();
	            }
			}
		   else if ("com.fenvanix.washingtonusa.broadcast.POSITION_CHANGED".equals(action))
		   {
			   // SEEK_POSITION is in seconds, the unit formatTime expects. It defaults to 0 when
			   // the extra is missing.
			   if (seekBar != null)
			   {
				   int seekPosition = intent.getIntExtra("com.fenvanix.washingtonusa.extra.SEEK_POSITION", 0);
				   seekBar.setProgress(seekPosition);
				   setTimeText(formatTime(seekPosition));
			   }
			   else
			   {
				   hasTimeDisplay();
				   int seekPosition = intent.getIntExtra("com.fenvanix.washingtonusa.extra.SEEK_POSITION", 0);
				   setTimeText(formatTime(seekPosition));
			   }
		   }
		   else if ("com.fenvanix.washingtonusa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
		   {
			   hasNowPlayingText();
			   String nowPlayingText = intent.getStringExtra("com.fenvanix.washingtonusa.extra.NOW_PLAYING_TEXT");
			   // Empty text becomes the no-track string. A real text is blanked while the service
			   // is stopped and the title already shows something other than no-track.
			   if ((nowPlayingText == null)
					   || (nowPlayingText.length() == 0))
			   {
				   nowPlayingText = getString(R.string.no_track);
			   }
			   else
			   {
				   if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped))
				   {
					   if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
					   {
					   		nowPlayingText = "";
					   }
				   }
			   }
			   setTitleText(nowPlayingText);
		   }
		   else if ("com.fenvanix.washingtonusa.broadcast.TRACK_CHANGED".equals(action))
		   {
		   }
		   else if ("com.fenvanix.washingtonusa.broadcast.ERROR".equals(action))
		   {
			   // Errors replace the title with the service's message. A missing message leaves the
			   // title as it is.
			   String errorMessage = intent.getStringExtra("com.fenvanix.washingtonusa.extra.ERROR_MESSAGE");
			   if (errorMessage != null)
			   {
		    	   	setTitleText(errorMessage);
			   }
		   }
	   }
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
	   @Override
	   public void onReceive(Context context, Intent intent)
	   {
		   String action = intent.getAction();
		   // Both actions are received but lead to no change here.
		   if ("com.fenvanix.washingtonusa.SetRingtoneService.RINGTONE_SET".equals(action))
		   {
		   }
		   else if ("com.fenvanix.washingtonusa.SetRingtoneService.ERROR".equals(action))
		   {
		   }
	   }
	}
	
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			// Runs every 1000 ms, and reschedules itself only while the service reports playing,
			// so the chain ends by itself after a pause or stop. updateNowPlayingUi starts it
			// again.
			if (audioService != null)
			{
				if (seekBar != null)
				{
					// getPosition returns seconds, or -1 when there is no position, which is shown
					// as 0:00.
					int seconds = audioService.getPosition();
					if (seconds != -1)
					{
						seekBar.setProgress(seconds);
						setTimeText(formatTime(seconds));
					}
					else
					{
						seekBar.setProgress(seconds);
						setTimeText("0:00");
					}
					// The next run is posted on the seek bar when there is one, and on
					// currentTimeView otherwise. onDestroy removes callbacks only from
					// currentTimeView.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					hasTimeDisplay();
					int seconds = audioService.getPosition();
					if (seconds != -1)
					{
						setTimeText(formatTime(seconds));
					}
					else
					{
						setTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
	   @Override
	   public void onReceive(Context context, Intent intent)
	   {
		   String action = intent.getAction();
		   if ("com.fenvanix.washingtonusa.Radio111194.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
		   {
			   // Computed before the field is replaced, so it compares the service's list with the
			   // old playlist. It is true when the service has no playlist or plays the old one.
			   boolean serviceWasAtEnd = (audioService != null)
					   && ((audioService.getPlaylist() == null) ||
							   (audioService.getPlaylist().isSamePlaylist(playlist)));
			   
			   // Both modes are read from the stored preferences (with getShuffleMode's fallbacks)
			   // before the new playlist arrives.
			   Playlist.RepeatMode defaultRepeatMode = getDefaultRepeatMode();
			   Playlist.ShuffleMode defaultShuffleMode = getShuffleMode();

				/*
				 * Set new playlist as current.
				 */
				
				Playlist newPlaylist = Radio111194_PlaylistManager.getLastPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					// The loaded playlist may carry other modes, so repeat is set to the stored mode
					// and shuffle to getShuffleMode() before it is shown or shared.
					playlist.repeatMode = defaultRepeatMode;
					playlist.shuffleMode = defaultShuffleMode;
					
					// Hands the new list to the service, carrying over the service's current track
					// when it plays the same playlist.
					syncServicePlaylist(playlist);
		            
					updatePlaylistView();
					// A loaded list is saved again, so the saved file reflects the modes just
					// applied.
					savePlaylist();
					
	                // In the serviceWasAtEnd case, the service is given the playlist once more
	                // together with player type 3, after syncServicePlaylist.
	                if (serviceWasAtEnd)
	                {
	                	audioService.setPlaylist(playlist);
                		audioService.playerType = 3;
	                }
					
	                isVideoPlayer();
	                hasTimeDisplay();
			        updateNowPlayingUi(); 
			        
		            if (audioService != null && isPlayingCurrentPlaylist())
		            {
		            	if (audioService.getState() == AudioService.PlaybackState.Paused)
		            	{
		            		startBlinking();
		            	}
		            }
		            isCacheSupported();
				}
		   }
		   else if ("com.fenvanix.washingtonusa.Radio111194.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
		   {
			   // No usable saved playlist, so the resource arrays are expanded instead.
			   refreshPlaylist();
		   }
		   else if ("com.fenvanix.washingtonusa.Radio111194.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
		   {
			   boolean serviceWasAtEnd = (audioService != null)
					   && ((audioService.getPlaylist() == null) ||
							   (audioService.getPlaylist().isSamePlaylist(playlist)));
			   
			   Playlist.RepeatMode defaultRepeatMode = getDefaultRepeatMode();
			   Playlist.ShuffleMode defaultShuffleMode = getShuffleMode();

				/*
				 * Set new playlist as current.
				 */
				
				Playlist newPlaylist = Radio111194_PlaylistManager.getLastPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = defaultRepeatMode;
					playlist.shuffleMode = defaultShuffleMode;
					
					syncServicePlaylist(playlist);
							            
					// There is no savePlaylist here, because refreshPlaylist asked the manager to
					// save after expanding.
					updatePlaylistView();
					
	                if (serviceWasAtEnd)
	                {
	                	audioService.setPlaylist(playlist);
                		audioService.playerType = 3;
	                }
	                isCacheSupported();
				}
	            
	            // The animation stops even when the manager returns no playlist.
	            stopRefreshAnimation();
			}
		   else if ("com.fenvanix.washingtonusa.Radio111194.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
		   {
		   }
		   else if ("com.fenvanix.washingtonusa.Radio111194.PlaylistManager.broadcast.ERROR".equals(action))
		   {
			   String statusString = intent.getStringExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.STATUS");
			   if (statusString != null)
			   {
				   // The STATUS extra must be a PlaylistStatus name. Only ERROR_EXPANDING changes
				   // anything: it stops the refresh animation.
				   PlaylistStatus status = PlaylistStatus.valueOf(statusString);
				   switch (status)
				   {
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
     * Shows a message with OK and Cancel buttons.
     */
    
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
    		DialogInterface.OnCancelListener cancelListener)
    {
    	// Both buttons use the same listener, which tells them apart by the which argument. A back
    	// press or outside tap goes to cancelListener instead.
    	new android.support.v7.app.AlertDialog.Builder(this)
    		.setMessage(message)
	    	.setPositiveButton(android.R.string.ok, clickListener)
	    	.setNegativeButton(android.R.string.cancel, clickListener)
	    	.setOnCancelListener(cancelListener)
	    	.create()
	    	.show();
    }


    private void requestStoragePermission(int ringtoneType, int index)
    {
    	// The request is recorded first, so that a later permission result or dialog callback
    	// knows the type and track.
    	pendingPermissionType = ringtoneType;
    	pendingPermissionTrack = index;
        // WRITE_EXTERNAL_STORAGE is requested with the sound type as request code, so
        // onRequestPermissionsResult can map it back. When the system asks for a rationale, a
        // confirm dialog is shown first. The method returns while the request is open.
        if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED)
		{
        	// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String message = getString(R.string.file_save_permission_request);
	        	
				showConfirmDialog(message,
				  		new DialogInterface.OnClickListener() {
							
							@Override
							public final void onClick(DialogInterface dialog, int which) 
							{
				            	switch (which)
				            	{
				            		// The positive button reads pendingPermissionType at click
				            		// time as the request code, so the value stored above must
				            		// still be set.
				            		case DialogInterface.BUTTON_POSITIVE:
				            		{
                                    	// Show the write permission UI.
				                        ActivityCompat.requestPermissions(Radio111194.this,
				                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
				                                pendingPermissionType);
					            		break;
				            		}
				            		
				            		case DialogInterface.BUTTON_NEGATIVE:
				            		{
                                		pendingPermissionType = -1;
                                		pendingPermissionTrack = -1;
					            		break;
				            		}
				            		
				            		default:
				            		{
                                		pendingPermissionType = -1;
                                		pendingPermissionTrack = -1;
					            		break;
				            		}
				            	}
							}
				  		},
				  		new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(DialogInterface dialog) 
							{
				        		pendingPermissionType = -1;
				        		pendingPermissionTrack = -1;
							}
				  		});
			}
			else
			{
		        // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
			}
			return;
		}
        
        // The permission is already held, so the sound is set at once and the pending pair is
        // cleared. Types other than 1 to 3 do nothing.
        switch (ringtoneType)
        {
    		case 1:
	    		setSound(index, RingtoneManager.TYPE_RINGTONE);
                break;
                	
    		case 2:
	    		setSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
                
    		case 3:
	    		setSound(index, RingtoneManager.TYPE_ALARM);
                break;

    		default:
    			break;
        }
		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
    }

    private void requestWriteSettings(int ringtoneType, int index)
    {
    	// The request is recorded before the dialog, so that onActivityResult can continue with
    	// the same type and track.
    	pendingPermissionType = ringtoneType;
    	pendingPermissionTrack = index;
    	showConfirmDialog(getString(R.string.write_settings_permission_request),
		  		new DialogInterface.OnClickListener() {
					
					@Override
					public final void onClick(DialogInterface dialog, int which) 
					{
		            	switch (which)
		            	{
		            		case DialogInterface.BUTTON_POSITIVE:
		            		{
		            			// Opens the system screen for modifying system settings for this
		            			// package, with request code 50; onActivityResult continues from
		            			// there.
		            			Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
		            			intent.setData(Uri.parse("package:com.fenvanix.washingtonusa"));
		            			startActivityForResult(intent, 50);
			            		break;
		            		}
		            		
		            		case DialogInterface.BUTTON_NEGATIVE:
		            		{
                        		pendingPermissionType = -1;
                        		pendingPermissionTrack = -1;
			            		break;
		            		}
		            		
		            		default:
		            		{
                        		pendingPermissionType = -1;
                        		pendingPermissionTrack = -1;
			            		break;
		            		}
		            	}
					}
		  		},
		  		new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog) 
					{
		        		pendingPermissionType = -1;
		        		pendingPermissionTrack = -1;
					}
		  		});
    }
    
    private boolean canWriteSettings()
    {
    	// Before API 23 writing system settings needs no runtime grant, so the method returns
    	// true.
    	if (Build.VERSION.SDK_INT >= 23)
    	{
    		return Settings.System.canWrite(this);
    	}
    	return true;
    }
    
    private boolean hasTelephony()
    {
    	TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    	// A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE means no phone.
    	return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }
    
    /**
     * Asks the playlist manager to load the saved playlist.
     */
    
    private void loadPlaylist(long maxAgeMilliSecs)
    {
        // The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
        // PlaylistManagerReceiver. The maximum age is passed on unchanged.
        Intent intent = new Intent("com.fenvanix.washingtonusa.Radio111194.PlaylistManager.action.LOAD", null, this,
        		Radio111194_PlaylistManager.class);
        intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME", "Radio111194_playlist.json");
        intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }
    
    
    private void showTrackInfo(final AudioItem audioItem, final ShoutcastStats trackResult)
	{
		// The task state is cleared immediately, so a cancel of the spinner that arrives in
		// between finds no task.
		trackInfoTask = null;
        pendingTrackItem = null;
        
    	if (handler != null)
	 	{
    	 	handler.post(new Runnable()
    	 	{
    	 		@Override
				public final void run()
    	 		{
    	        	// Close the "Getting Track Info" dialog.
            		removeDialog(GET_TRACK_INFO_DIALOG_ID);
            		
            		// The UI work is posted to handler, which was created on the main thread with
            		// the activity. Task callbacks may therefore call this method from another
            		// thread.
            		setTrackInfo(audioItem, trackResult);
            		trackInfoScrollY = 0;
            		
            		showingTrackInfo = true;
            		
            		showDialog(TRACK_INFO_DIALOG_ID);
            		
            		isNewTrackHtml(audioItem.uri);
    	        }
        	});
    	}
	}

    /**
     * Called by the track info callbacks once the lookup has answered, so that a later cancel of
     * the progress dialog finds no task.
     */
    void resetTrackInfo() {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    /**
     * Called by the track info callbacks before the dialog shows, so that it opens at the top.
     */
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }
    
    private void setTrackInfo(AudioItem audioItem, ShoutcastStats trackResult)
    {
    	String description;
    	// The comparison with ShoutcastStats.empty() is by reference. Such a result, or null, gives
    	// only the title and no listener block.
    	if ((trackResult != null) && (trackResult != ShoutcastStats.empty()))
    	{
    		// For a stats result, the stream's song title follows the item title after an empty
    		// line. For example, "Station A" and song "Song B" give "Station A", two line
    		// separators, then "Song B". An empty song title leaves just the item title.
    		String sep = System.getProperty("line.separator");
    		trackInfoTitle = (trackResult.getSongTitle().length() > 0)
    				? (audioItem.title + sep + sep + trackResult.getSongTitle())
    				: audioItem.title;
    		// The stats text has five lines: online or offline from status (0 is offline), current
    		// and unique listeners, peak, maximum and bitrate.
    		description = getString(trackResult.status != 0
    						? R.string.metadata_status_online
    						: R.string.metadata_status_offline)
    				+ sep
    				+ getString(R.string.metadata_current_listeners,
    						trackResult.currentListeners, trackResult.uniqueListeners)
    				+ sep
    				+ getString(R.string.metadata_peak_listeners,
    						trackResult.peakListeners)
    				+ sep
    				+ getString(R.string.metadata_max_listeners,
    						trackResult.maxListeners)
    				+ sep
    			    + getString(R.string.metadata_bitrate,
    			    		trackResult.bitrate);
    	}
    	else
    	{
    		// A null result, or the very object ShoutcastStats.empty() returns, gives just the
    		// title and no stats text.
    		trackInfoTitle = audioItem.title;
    		description = "";
    	}
    	// The stats go into the shoutcast field. Artist, album and year are always cleared, so
    	// only title, stats and description show.
    	trackInfoShoutcast = description;
    	trackInfoArtist = "";
    	trackInfoAlbum = "";
    	trackInfoYear = "";
    	trackInfoDescription = audioItem.description;
    }

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String messageIfChanged)
	{
		if (playlist != null)
		{
			// The mode is applied to both this screen's playlist and the service's playlist, which
			// may be the same object.
			playlist.shuffleMode = shuffleMode;
		}
		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
		}

		// Stored under PLAYLIST_MODE in the shared file, where getShuffleMode and the playlist
		// builders read it back. commit writes the change synchronously.
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		
		// The menu paths pass null and change the mode without a toast.
		if ((messageIfChanged != null) && (messageIfChanged.length() > 0))
		{
			showToast(messageIfChanged);
		}
	}
	
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String messageIfChanged)
	{
		// The service gets the mode through its own method, and the screen's playlist field is set
		// directly.
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				// Stored under REPEAT_MODE, which getDefaultRepeatMode reads when a loaded
				// playlist arrives.
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		
		if ((messageIfChanged != null) && (messageIfChanged.length() > 0))
		{
			showToast(messageIfChanged);
		}
	}
	
	private void showToast(String message) 
    {
        if ((message != null) && (message.length() > 0)) 
        {
            // The toast is created once with empty text and reused; empty or null messages are
            // ignored.
            if (toast == null) 
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }
	
    private void setToolbarColor(int textColor)
    {
    	// -1 means the text color is taken from the toolbar theme. Without a theme, the previous
    	// textColor stays. Because -1 is also opaque white (0xFFFFFFFF), a swatch title color of
    	// pure white is handled the same way.
    	if (textColor == -1)
    	{
    		int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    		if (toolbarThemeResId != 0)
    		{
    			textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
    			this.textColor = textColor;
    		}
    	}
    	else
    	{
    		this.textColor = textColor;
    	}
		// The secondary color defaults to the text color and is replaced by the theme's secondary
		// color when a toolbar theme exists.
		secondaryColor = this.textColor;
		
   		int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarThemeResId != 0)
		{
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), this.textColor);
		}

        // Tints the play, pause and stop icons with SRC_IN and colors the title and time text.
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
        {
        	imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
        {
        	imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
        {
        	textView.setTextColor(this.textColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
        {
        	textView.setTextColor(this.textColor);
        }
        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null)
        {
        	imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }
	
    private String getSoundName(int ringtoneType)
    {
    	int stringId;
    	// Maps a RingtoneManager type to its display name for toasts. Any other type throws
    	// IllegalArgumentException.
    	switch (ringtoneType)
    	{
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
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    	}
    	
    	return getString(stringId);
    }
    
	private void setSound(int index, int ringtoneType)
	{
		// Checks are made in order: external storage mounted, a playlist, a valid item, not a live
		// stream, and telephony for ringtones. Each failure shows its own toast and stops.
		if ("mounted".equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (audioItem != null)
				{
					// Live streams cannot be set as a sound, and the toast names the sound type.
					if (audioItem.type.isLiveStream())
					{
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getSoundName(ringtoneType)),
								Toast.LENGTH_LONG).show();
						return;
					}
					
					// Devices without telephony can still set notification and alarm sounds, but
					// not ringtones.
					if (!hasTelephony()
							&& (ringtoneType == RingtoneManager.TYPE_RINGTONE))
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						return;
					}
					
					// SetRingtoneService gets the item, the playlist folder and the type. Its
					// result arrives as RINGTONE_SET or ERROR broadcasts.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.fenvanix.washingtonusa.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.fenvanix.washingtonusa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.fenvanix.washingtonusa.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getSoundName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}
	
    private boolean isNewTrackHtml(String html)
    {
    	// True for any non-null string that differs from lastBad7Html. While lastBad7Html is null,
    	// every non-null string counts as new.
    	boolean result = (html != null)
    			&& !html.equals(lastBad7Html);
    	return result;
    }

    private void setTitleText(String text)
    {
    	// statusText is set even when no title view is found, so the text is still saved and
    	// restored.
    	statusText = text;
    	if (trackTitleView == null)
    	{
    		trackTitleView = (TextView)findViewById(R.id.track_title);
    	}
    	if (trackTitleView != null)
    	{
    		trackTitleView.setText(text);
    	}
    }

    /**
     * Saves the list position, player state and current track.
     */
    
    private void savePlaybackPosition()
    {
        // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
        // example on an empty list, and that is stored as 0. Nothing is saved without a layout
        // manager.
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1)
			{
				listIndex = 0;
			}
			
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null)
        	{
        		SharedPreferences.Editor editor = prefs.edit();
        		if (editor != null)
        		{
        			editor.putInt(listIndexKey, listIndex);
        			
    				if (playlist != null)
    				{
    					// The player state and current index go with the list position into the
    					// activity's own preferences.
    					editor.putString(playerStateKey, playlist.playerState.name());
    					editor.putInt(currentTrackKey, playlist.getCurrentIndex());
    				}
    				
        			editor.commit();
        		}
        	}
        }
    }

        
    private String getNowPlayingText(final AudioItem audioItem)
    {
    	// Builds "title (artist, album, year)" from the parts present, separated by commas, then
    	// adds the URI when it is shareable, and wraps everything in listening_to. For example,
    	// title "Song", artist "A", no album and year "1999" give "Song (A, 1999)".
    	String text = "";
    	if (audioItem != null)
    	{
        	String title = audioItem.title;
        	// The parenthesis appears only when the title is non-empty and at least one of artist,
        	// album or year is present.
        	if ((title != null) && (title.length() > 0))
        	{
            	String artist = audioItem.artist;
            	String album = audioItem.album;
            	String year = audioItem.year;
            	boolean hasArtist = (artist != null) && (artist.length() > 0);
            	boolean hasAlbum = (album != null) && (album.length() > 0);
            	boolean hasYear = (year != null) && (year.length() > 0);
            	
            	if (hasArtist || hasAlbum || hasYear)
            	{
	            	title += " (";
	            	if (hasArtist)
	            	{
	            		title += artist;
	                	if (hasAlbum)
	                	{
	                		title += ", " + album;
	    	            	if (hasYear)
	    	            	{
	    	            		title += ", " + year;
	    	            	}
	                	}
	                	else
	                	{
	    					if (hasYear)
	    	            	{
	    						title += ", " + year;
	    	            	}
	                	}
	            	}
	        		else
	        		{
	                	if (hasAlbum)
	                	{
	                		title += album;
	    	            	if (hasYear)
	    	            	{
	    	            		title += ", " + year;
	    	            	}
	                	}
	                	else
	                	{
	    					if (hasYear)
	    	            	{
	    						title += year;
	    	            	}
	                	}
	        		}
	            
	            	title += ")";
            	}
           	
            	// The shareable URI follows after a space. The title is non-empty here, so the
            	// space is always added.
            	if (audioItem.hasShareableUri())
            	{
                	if (title.length() > 0)
                	{
                		title = title + " ";
                	}
                	title += audioItem.uri;
            	}
             		
            	text = title;
        	}
        	else
        	{
        		// With no title the bare URI is used; with neither title nor URI the text stays
        		// empty.
        		if ((audioItem.uri != null) && (audioItem.uri.length() > 0))
        		{
        			text = audioItem.uri;
        		}
        	}
    	}
    	
    	// Empty text is returned as it is, without the listening_to wrapper, so callers can test
    	// its length.
    	if (text.length() > 0)
    	{
    		text = getString(R.string.listening_to, text);
    	}
    	return text;
    }

     
	@Override
	protected String getActivityTitleForAnalytics() 
	{
		// Analytics name and type for this screen.
		String result = getString(R.string.Radio111194_activity_title);
		return result;
	}

	@Override
	protected String getActivityTypeForAnalytics() 
	{
		String result = "Radio";
		return result;
	}

	@Override
	protected boolean getHandleCustomWindowColor() 
	{
		boolean result = false;
		return result;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// Possible parent screens come from a string array resource.
		String[] result = getResources().getStringArray(R.array.activity_000_classes);
        return result;
	}

	@Override
	protected boolean isDetailActivity() 
	{
		boolean result = false;
		return result;
	}

	@Override
	protected boolean isParentReachable() 
	{
		// Parent reachability is asked of the shared helper with "material".
		boolean result = activityHelper.isReachable(this, "material");
		return result;
	}

	@Override
	protected boolean isToolbarEnabled() 
	{
		return true;
	}
	
    private SharedPreferences getPrefs()
    {
        // This shared file holds the shuffle and repeat modes. It is separate from
        // getPreferences(0), which holds the list position.
        return getSharedPreferences("com.fenvanix.washingtonusa.AudioActivity", Context.MODE_PRIVATE);
    }
	
    private Playlist.ShuffleMode getShuffleMode()
    {
        // A stored PLAYLIST_MODE wins. valueOf throws if the stored string is not a ShuffleMode
        // name.
        Playlist.ShuffleMode result = getPrefs().contains("PLAYLIST_MODE") ? Playlist.ShuffleMode.valueOf(getPrefs().getString("PLAYLIST_MODE", null)) : null;
        
        // Without a stored mode, the playlist's mode is used, then the service's mode, then
        // SEQUENTIAL.
        if (result == null)
        {
        	if (playlist != null)
        	{
        		result = playlist.shuffleMode;
        	}
        	else if (audioService != null)
        	{
        		result = audioService.getShuffleMode();
        	}
        	else
        	{
        		result = Playlist.ShuffleMode.SEQUENTIAL;
        	}
        }

        return result;
    }
    
    private Playlist.RepeatMode getDefaultRepeatMode()
    {
    	// OFF when nothing is stored; a stored name that is not a RepeatMode makes valueOf throw.
    	return Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }
    
    private static String getEventName()
    {
    	// Always "radio_event".
    	return "Radio".toLowerCase() + "_event";
    }
    
    /*
     * Fixed settings of this player screen.
     */
    
    private static boolean isCacheSupported()
    {
    	return false;
    }
    
    private static boolean isVideoPlayer()
    {
    	return false;
    }
    
    private static boolean hasTimeDisplay()
    {
    	return true;
    }
    
    private static boolean hasNowPlayingText()
    {
    	return true;
    }
    
    private static String formatTime(int seconds)
    {
    	// Takes whole seconds, as the callers' getPosition and SEEK_POSITION values are.
    	return TimeFormatter.format(seconds);
    }
	
	@Override
	protected void setContentView()
	{
		this.setContentView(R.layout.audio_main);
	}
	
	private void savePlaylist()
	{
	    // Sends SAVE for this screen's playlist file to the manager service.
	    Intent saveIntent = new Intent("com.fenvanix.washingtonusa.Radio111194.PlaylistManager.action.SAVE", null, this,
	    		Radio111194_PlaylistManager.class);
	    saveIntent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME", "Radio111194_playlist.json");
	    // The playlist is handed over through the manager's static last-playlist slot before the
	    // intent is sent, so the service saves the object set here.
	    Radio111194_PlaylistManager.setLastPlaylist(playlist);
	    startService(saveIntent);
	}
	
	/**
	 * Hands a newly loaded playlist to the service, keeping the service's
	 * current track if the service plays the same playlist.
	 */
	
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Nothing happens without a service or a new list. A service with no playlist simply
		// receives the new one.
		if ((audioService != null) && (newPlaylist != null))
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.ensureInitialized();
				// The comparison is with the field playlist, which callers have already set to
				// newPlaylist. The index carry-over therefore runs only when the service holds a
				// different object.
				if (!servicePlaylist.equals((Object)playlist))
				{
					// A service playing another playlist keeps it untouched.
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}
					
					// The service's index is kept only if its item matches the service's current
					// item. Otherwise the current item is looked up in the new list, first with
					// indexOf and then by URI. For example, if the playing URI now sits at
					// position 3, the index becomes 3.
					int index = servicePlaylist.getCurrentIndex();
					if ((index == -1)
							|| !AudioItem.areSame(servicePlaylist.getItem(index),
							audioService.getCurrentItem()))
					{
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null)
						{
							index = newPlaylist.indexOf(audioItem);
							if (index == -1)
							{
								index = newPlaylist.indexOfUri(audioItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					
					// An index that is not found (-1) or is out of range leaves the new list's own
					// current index.
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}

        		// The new list takes over the service's playback state, for the same-object case
        		// as well.
        		newPlaylist.playerState = audioService.getState();
			}
			
			// The service is switched to the new list with player type 3 in every case except the
			// return above.
			audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
		}
	}
	
	private void setTimeText(String text)
	{
    	// The time view is looked up lazily and cached; text is ignored while it is missing.
    	if (currentTimeView == null)
    	{
    		currentTimeView = (TextView)findViewById(R.id.time_current);
    	}
    	if (currentTimeView != null)
    	{
    		currentTimeView.setText(text);
    	}
	}
	
	private void resetProgress()
	{
		// The seek bar is looked up here when it is not cached; other code only uses it once it is
		// set.
		if (seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}
	
	private void startBlinking()
	{
		// Starts the blink ticks; see the timer's runnable for the alternation.
		if (blinkTimer != null)
		{
			blinkTimer.start();
		}
	}
	
	private void stopBlinking()
	{
		// VISIBLE is restored so that the field does not stay hidden after an off tick. Both the
		// timer and the time view are needed.
		if ((blinkTimer != null) && (currentTimeView != null))
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	private boolean cacheFileExists(String path)
	{
		// Needs a bound cache service and a non-empty path, and then checks the file at the path
		// the service maps it to.
		return (audioCacheService != null) && (path != null) && (path.length() > 0)
				&& new File(audioCacheService.getCachePath(path)).exists();
	}
	
	private void updateNowPlayingUi()
	{
        // Acts only while the service plays this screen's playlist; otherwise the UI is left
        // unchanged.
        if (audioService != null && isPlayingCurrentPlaylist())
        {
            if (audioService.hasCurrentTrack())
            {
            	// The title is set only when no title view is cached yet. playTrack and onStop
            	// clear the cache to force this refresh.
            	if (trackTitleView == null)
		    	{
        			setTitleText(audioService.getNowPlayingText());
		    	}
		    	int seconds = audioService.getPosition();
		        setTimeText((seconds != -1) ? TimeFormatter.format(seconds) : "0:00");
		    	
	            // Removing before posting keeps a single updater chain running instead of stacking
	            // a second one.
	            if (audioService.isPlaying() && (currentTimeView != null))
	            {
            		currentTimeView.removeCallbacks(progressUpdater);
            		currentTimeView.postDelayed(progressUpdater, 1000);
	            }
            }
            else
            {
            	setTimeText("0:00");
            }
		    
		    // The pause button shows while the service plays, and the play button otherwise.
		    setPlayControlsVisible(audioService.isPlaying());
        }
	}
    
    private void playTrack(int position)
	{
		// The index is set on the playlist before the service gets it, so both agree on the
		// current track.
		if (playlist != null)
		{
			playlist.setCurrentIndex(position);
		}
		
		// The item comes from the adapter at the same position. Without an item or a service
		// nothing plays, although the playlist index has already moved.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem audioItem = (adapter != null) ? (AudioItem)adapter.getItem(position) : null;
		if ((audioItem != null) && (audioService != null))
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);
            
            Intent playIntent = new Intent(audioService.getPlayAction(), null,
	    				this, audioService.getClass());
            playIntent.putExtra("com.fenvanix.washingtonusa.extra.TRACK_INDEX", position);
			startService(playIntent);

			trackTitleView = null;
			
			// When the service is not bound yet, the play intent is also used to bind.
			// onServiceConnected then refreshes the UI, so this method returns early.
			if (!serviceBound)
			{
				serviceBindRequested = true;
				bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			
			updateNowPlayingUi();
		}
	}

    private void setPlayControlsVisible(boolean visible)
    {
    	// Visible means playing. It becomes false when the service is not on this playlist, so
    	// play is shown in that case.
    	if (visible)
    	{
    		visible = isPlayingCurrentPlaylist();
    	}
    	
    	if (playButton == null)
    	{
    		playButton = (ImageButton)findViewById(R.id.play);
    	}
    	if (playButton != null)
    	{
    		// The two buttons are always opposite: exactly one of them is visible.
    		playButton.setVisibility(visible ?  View.GONE : View.VISIBLE);
    	}
    	if (pauseButton == null)
    	{
    		pauseButton = (ImageButton)findViewById(R.id.pause);
    	}
    	if (pauseButton != null)
    	{
    		pauseButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    	}
    }

    
   /**
    * Return true if the audio service is present and is using this
    * activity's playlist. 
    */
    
    private boolean isPlayingCurrentPlaylist()
    {
    	// Both sides must be present. isSamePlaylist decides whether the service is playing this
    	// screen's list.
    	boolean result = audioService != null 
    			 && playlist != null
   				 && playlist.isSamePlaylist(audioService.getPlaylist());
    	return result;
    }
	
	private void updatePlaylistView()
	{
	    if (recyclerView != null)
	    {
			// The adapter is created once with this activity as its click and context listeners.
			// Later calls only swap its playlist.
			if (recyclerView.getAdapter() == null)
			{
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio111194));
			}
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.setPlaylist(playlist);
				}
			}
	        
	    	// Scrolls to the list position that savePlaybackPosition stored, or to 0.
	    	SharedPreferences prefs = getPreferences(0);
	        if (prefs != null)
	    	{
	    		int listIndex = prefs.getInt(listIndexKey, 0);
	    		if (layoutManager != null)
	    		{
	    			layoutManager.scrollToPosition(listIndex);
	    		}
	    	}
	    	
	        // Autoplay is consumed only when both a playlist and a service exist. Here an explicit
	        // track plays only when the service is stopped, or paused on another list, and it is
	        // cleared in either case.
	        if ((playlist != null) && (audioService != null))
	        {
	        	if (autoPlayTrack >= 0)
	            {
	            	boolean servicePlaylistIsMine = playlist.isSamePlaylist(audioService.getPlaylist());
	            	if (audioService.isStopped()
	            			|| (audioService.isPaused() && !servicePlaylistIsMine))
	            	{
	    				playTrack(autoPlayTrack);
	            	}
	    			autoPlayTrack = -1;
	            }
	            else if (autoPlayFirstTrack)
	            {
	            	boolean servicePlaylistIsMine = playlist.isSamePlaylist(audioService.getPlaylist());
	            	if (audioService.isStopped()
	            			|| (audioService.isPaused() && !servicePlaylistIsMine))
	            	{
	    				playTrack(0);
	            	}
	            }
        		
	            autoPlayFirstTrack = false;
	        }
	    }
	}
	
	private void startRefreshAnimation()
	{
		// Without the menu item, progressPending records the request for onCreateOptionsMenu. With
		// the item, its action view is expanded and the flag is cleared.
		progressPending = (refreshItem == null) ? true : false;
		if (refreshItem != null)
        {
        	android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
	}
	
	private void stopRefreshAnimation()
	{
        // Collapses the action view when the menu item exists, and always clears any deferred
        // request.
        if (refreshItem != null)
        {
        	android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
	}
	
	private void refreshPlaylist()
	{
	    Intent intent = new Intent("com.fenvanix.washingtonusa.Radio111194.PlaylistManager.action.EXPAND", null,
	    		getApplicationContext(), Radio111194_PlaylistManager.class);
	    
	    // The manager's last playlist slot is seeded with a playlist that has this screen's name,
	    // id and modes and no tracks added here. The manager expands the resource arrays named in
	    // the extras into it.
	    Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
	    playlistBuilder.name = "Radio111194/radio_playlist_482854_504518_111194";
		playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistBuilder.shuffleMode = getShuffleMode();
		playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.id = getClass().getName();
        Radio111194_PlaylistManager.setLastPlaylist(playlistBuilder.build());

		intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio111194_track_files);
		intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio111194_track_titles);
		intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio111194_track_descriptions);
		intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio111194_track_types);
        intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME", "Radio111194_playlist.json");
        // The manager saves the expanded list itself. The result arrives as PLAYLIST_EXPANDED or
        // ERROR, and both stop the animation.
        intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The animation starts after the intent is sent, and is deferred if the menu is not built
        // yet.
        startRefreshAnimation();
	}
	
	/**
	 * Brings the cache state of the playlist's tracks in line with the cached
	 * files and the player's state.
	 */
	
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * This field must be set before execute; doInBackground reads it and the activity's fields
		 * from the worker thread.
		 */
		Radio111194 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			// Nothing is checked unless both a playlist and a bound cache service are present, and
			// the result is then false.
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if ((currentPlaylist != null) && (activity.audioCacheService != null))
			{
				boolean storageAvailable = NetworkUtils.isCacheAvailable();
				boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
				// With a service bound, each tracked entry is checked. A downloaded flag whose
				// file is gone is cleared. A DOWNLOADED state gets its flag set if the file
				// exists, or goes back to NONE. QUEUED entries are downloaded when allowed.
				// PLAYING or STREAMING entries that are not the current item become STOPPED.
				if (activity.audioService != null)
				{
					boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int numTracks = activity.playlist.size();
					changed = false;
					for (int i = 0; (i < numTracks) && !isCancelled(); i++)
					{
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null)
						{
							String uri = audioItem.uri;
							boolean isCurrentItem = audioItem.isSameAs(currentItem);
							if (activity.audioCacheService.isTracked(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								// The download checks require both storage to be available and the
								// cached file to exist.
								if (cacheItem.downloaded)
								{
									if (!(storageAvailable && activity.cacheFileExists(cacheItem.fileName)))
									{
										activity.audioCacheService.setDownloaded(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (storageAvailable && activity.cacheFileExists(cacheItem.fileName))
									{
										activity.audioCacheService.setDownloaded(uri, true);
									}
									else
									{
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								
								// This is the state read before the updates above. For example, an
								// entry just set to NONE is still tested here with its old state.
								CacheItem.CacheState status = cacheItem.state;
								if (downloadAllowed && (status == CacheItem.CacheState.QUEUED))
								{
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
									{
										activity.audioCacheService.downloadFile(audioItem.uri);
									}
								}
								else if (((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING))
										&& (!isCurrentPlaylist || !isCurrentItem))
								{
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							
							// The current item then takes STREAMING or PLAYING from the service,
							// or PAUSED. It is left alone when the service is neither playing nor
							// paused.
							if (isCurrentPlaylist && isCurrentItem)
							{
								CacheItem.CacheState newStatus;
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										newStatus = CacheItem.CacheState.STREAMING;
									}
									else
									{
										newStatus = CacheItem.CacheState.PLAYING;
									}
								}
								else
								{
									if (!activity.audioService.isPaused())
									{
										continue;
									}
									newStatus = CacheItem.CacheState.PAUSED;
								}
								activity.audioCacheService.setStatus(uri, newStatus);
								changed = true;
							}
						}
					}
				}
				else
				{
					// Without a service only the file checks run. No download is queued and no
					// play state is set.
					int numTracks = activity.playlist.size();
					changed = false;
					for (int i = 0; (i < numTracks) && !isCancelled(); i++)
					{
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null)
						{
							String uri = audioItem.uri;
							if (activity.audioCacheService.isTracked(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								// A downloaded entry whose file is still present is skipped; a
								// missing file clears the flag.
								if (cacheItem.downloaded)
								{
									if (storageAvailable && activity.cacheFileExists(cacheItem.fileName))
									{
										continue;
									}
									activity.audioCacheService.setDownloaded(uri, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}
									if (storageAvailable && activity.cacheFileExists(cacheItem.fileName))
									{
										activity.audioCacheService.setDownloaded(uri, true);
									}
									else
									{
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService cacheService = activity.audioCacheService;
			}
			// Reports whether any entry changed, so onPostExecute refreshes the rows only when
			// needed.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean)result;
			// The rows are redrawn only for an uncancelled run that changed something, and only
			// while the list exists.
			if (!isCancelled() && changed && (activity.recyclerView != null))
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

    /**
     * Error path of a lookup: it removes the spinner (dialog 3) and shows a toast.
     */
    static final class TrackInfoErrorRunnable implements Runnable 
    {
    	final Radio111194 radio;

    	TrackInfoErrorRunnable(Radio111194 radio)
    	{
    		this.radio = radio;
    	}

    	@Override
    	public void run()
    	{
    		// The literal 3 must match GET_TRACK_INFO_DIALOG_ID.
    		radio.removeDialog(3);
    		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    	}
    }

    /**
     * Fallback path: it removes the spinner and opens dialog 2 with the item's own title and
     * description and no stats.
     */
    static final class TrackInfoFallbackRunnable implements Runnable 
    {
    	final Radio111194 radio;
    	final AudioItem item;

    	TrackInfoFallbackRunnable(Radio111194 radio, AudioItem item)
    	{
    		this.radio = radio;
    		this.item = item;
    	}

    	@Override
    	public void run()
    	{
    		// If the track info service fails for some reason,
    		// show the track info that we have anyway.
    		radio.removeDialog(3);
    		// The task state is cleared and the scroll reset before the fields are filled, so the
    		// dialog opens at the top.
    		radio.resetTrackInfo();
    		radio.updateTrackInfoViews();
    		radio.trackInfoTitle = item.title;
    		radio.trackInfoArtist = "";
    		radio.trackInfoAlbum = "";
    		radio.trackInfoYear = "";
    		radio.trackInfoShoutcast = "";
    		radio.trackInfoDescription = item.description;
    		radio.updateTrackInfoViews();
    		radio.showingTrackInfo = true;
    		radio.showDialog(2);
    	}
    }

    /**
     * Fills the info from an asset or remote lookup. Artist, album and year come from the result.
     * Title and description always come from the item, and the stats field is empty.
     */
    static final class TrackInfoLoadCallback implements TrackInfoCallback 
    {
    	final AudioItem item;
    	final Radio111194 radio;

    	TrackInfoLoadCallback(Radio111194 radio, AudioItem item)
    	{
    		this.radio = radio;
    		this.item = item;
    	}

    	@Override
    	public void onTrackInfo(TrackInfo trackInfo) 
    	{
    		radio.removeDialog(3);
    		radio.resetTrackInfo();		
    		radio.trackInfoTitle = item.title;
    		// A null result blanks artist, album and year, so onPrepareDialog hides those
    		// sections.
    		if (trackInfo != null)
    		{
    			radio.trackInfoArtist = trackInfo.artist;
    			radio.trackInfoAlbum = trackInfo.album;
    			radio.trackInfoYear = trackInfo.year;
    		}
    		else
    		{
    			radio.trackInfoArtist = "";
    			radio.trackInfoAlbum = "";
    			radio.trackInfoYear = "";
    		}
    		radio.trackInfoShoutcast = "";
    		radio.trackInfoDescription = item.description;
    		radio.updateTrackInfoViews();
    		radio.showingTrackInfo = true;
    		radio.updateTrackInfoViews();
    		radio.showDialog(2);			
    	}
    }

    /**
     * Stream lookup listener. A result opens the info dialog through showTrackInfo, and some
     * errors record the string for isNewTrackHtml.
     */
    static final class TrackMetadataCallback implements StreamInfoTask.Listener 
    {
    	final Radio111194 radio;
    	final AudioItem item;

        TrackMetadataCallback(Radio111194 radio, AudioItem item)
        { 
        	this.radio = radio;
        	this.item = item;
        }

    	@Override
    	public void onResult(ShoutcastStats trackResult) 
    	{
    		// showTrackInfo posts the UI work to the main thread, so this may run on any thread.
    		radio.showTrackInfo(item, trackResult);
    	}

    	@Override
    	public void onError(String html, int errCode) 
    	{
    		// The response is kept only for the error codes -3 and -1.
    		if ((errCode == -3) 
    				|| (errCode == -1))
    		{
    			// The next info request for a stream compares its URI with this value and skips
    			// the query when they match.
    			radio.lastBad7Html = html;
    		}
    	}
    }
}
