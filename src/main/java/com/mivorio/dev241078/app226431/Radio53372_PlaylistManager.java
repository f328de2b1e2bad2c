/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Each step writes a PlaylistStatus both to a
 * volatile field and to private SharedPreferences, so the static readStatus helpers let other
 * components query progress without binding to the service. A loaded or expanded playlist is kept
 * in the static currentPlaylist, and broadcasts carry only its id, so receivers fetch the object
 * with getCurrentPlaylist. Expanding and saving act on whatever currentPlaylist holds, so a load
 * or setCurrentPlaylist must come first. A cancel intent is handled in onStartCommand on the main
 * thread by flagging the running loader or expander, and the worker checks those flags after
 * loading and after expanding.
 */
package com.mivorio.dev241078.app226431;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

import unnamed.PlaylistStatus;

public class Radio53372_PlaylistManager extends IntentService {
	
	public Radio53372_PlaylistManager()
	{
		super("Radio53372_PlaylistManager");
	}
	
	/**
	 * Shared prefix of the action strings; only ACTION_CANCEL_PLAYLIST is built from it, while the
	 * other action constants spell out the same text literally.
	 */
	public static String getActionPrefix()
	{
		return "com.mivorio.dev241078.app226431.Radio53372.PlaylistManager.";
	}
	
	/**
	 * Private preferences file that holds the last status under KEY_PLAYLIST_STATUS, stored as the
	 * enum constant's name.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev241078.app226431.Radio53372.PlaylistManager";
	private static final String KEY_PLAYLIST_STATUS = "STATUS";
	
    public static final String ACTION_SAVE_PLAYLIST = "com.mivorio.dev241078.app226431.Radio53372.PlaylistManager.action.SAVE";
    public static final String ACTION_LOAD_PLAYLIST = "com.mivorio.dev241078.app226431.Radio53372.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND_PLAYLIST = "com.mivorio.dev241078.app226431.Radio53372.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL_PLAYLIST = getActionPrefix() + "action.CANCEL";

    private static final String EXTRA_FILENAME = "com.mivorio.dev241078.app226431.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev241078.app226431.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev241078.app226431.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev241078.app226431.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev241078.app226431.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev241078.app226431.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLIS = "com.mivorio.dev241078.app226431.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Outcome broadcasts; most failures of any action share BROADCAST_PLAYLIST_ERROR and are told
     * apart by the EXTRA_STATUS value.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev241078.app226431.Radio53372.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev241078.app226431.Radio53372.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev241078.app226431.Radio53372.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev241078.app226431.Radio53372.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_ERROR = "com.mivorio.dev241078.app226431.Radio53372.PlaylistManager.broadcast.ERROR";
    
    private static final String EXTRA_STATUS = "com.mivorio.dev241078.app226431.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev241078.app226431.PlaylistManager.extra.PLAYLIST_ID";
    
    /**
     * Created in onCreate; every broadcast goes through it, so the intents stay inside this app's
     * process.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Written on the worker thread and read from onStartCommand and onDestroy on the main thread,
     * hence volatile, so a cancel reaches the loader or expander that is running now.
     */
    private volatile Playlist.PlaylistLoader fileHandler;
    private volatile Playlist.PlaylistExpander expander;
    
    private static Playlist currentPlaylist;   // using static field as proxy for broadcast intent
    
    /**
     * Mirror of the persisted status; broadcastError and the not-loaded broadcast read it to
     * report why an action ended.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Once set it stays true for this service instance, so any load or expand handled afterwards
     * by the same instance ends as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Builds a load request with max age 0, which loadPlaylist treats as no age limit, so a stored
     * playlist is accepted whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Radio53372_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLIS, 0l);
        return intent;
    }
    
    /**
     * Reads the persisted status, so the answer reflects the last setStatus call even after the
     * service has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
    
    static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	final PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;		
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; a stored string that names no
	 * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if(prefs != null && prefs.contains(KEY_PLAYLIST_STATUS))
			result = PlaylistStatus.valueOf(prefs.getString(KEY_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
		return result;
    }

    /**
     * commit writes synchronously, so the new value is stored before any broadcast that follows,
     * and a receiver calling readStatus sees it.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(KEY_PLAYLIST_STATUS, status.name());
				editor.commit();				
			}
		}
    }

    @Override
	public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread as soon as the intent arrives, ahead of the queued work, so a cancel
     * can interrupt the intent the worker is handling now; the cancel intent is still passed to
     * super and later reaches onHandleIntent, which does nothing with it.
     */
    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null && ACTION_CANCEL_PLAYLIST.equals(intent.getAction()))
        {
        	cancelled = true;
        	if(fileHandler != null)
        	    fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	    if(expander != null)
    	        expander.cancel();
        	stopSelf();
        }
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// All writes must complete before exiting
		if(status != PlaylistStatus.SAVING && fileHandler != null && (fileHandler.isPending() || fileHandler.isRunning()))
			fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		// Expansion writes nothing, so it is cancelled whenever it is still pending or running.
		if(expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

    /**
     * Handles one intent at a time on the worker thread; IntentService queues the rest until this
     * returns.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            Intent broadcastIntent = null;
            
            // Load: a null or empty filename fails at once with ERROR_LOADING; otherwise the
            // status left by loadPlaylist decides the outcome.
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing max age defaults to one day in milliseconds; a file stamped two days
                // ago then ends as STALE with a PLAYLIST_NOT_LOADED broadcast.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLIS, 86400000L);
                Playlist p2 = null;
                if(filename != null && !"".equals(filename))
                {
                	p2 = loadPlaylist(filename, maxAgeMillis);
                	// Cancellation is checked after the blocking load, so a cancel that arrived
                	// during it becomes CANCELLED_LOADING instead of a result.
                	if(cancelled || (fileHandler != null && fileHandler.isCancelled()) || (expander != null && expander.isCancelled()))
                	{
                		setStatus(PlaylistStatus.CANCELLED_LOADING);
                		broadcastError(filename, null);
                		return;
                	}
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                
                if(p2 != null)
                {
                    if(p2 != null)
                    {
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before sending, so a receiver that calls getCurrentPlaylist on
                        // this broadcast gets the new playlist.
                        currentPlaylist = p2;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p2.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }                    
                }
                else
                {
                    // Carries the status loadPlaylist left behind, such as STALE, NOT_FOUND or
                    // ERROR_LOADING, so receivers can tell why nothing loaded.
                    broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) { 
                setStatus(PlaylistStatus.EXPANDING);
                Playlist p1 = currentPlaylist;
            	String id = null;
                    if(p1 != null)
                    {
                    	id = p1.id;
                    	// Each id defaults to 0, which names no resource, so getStringArray throws
                    	// Resources.NotFoundException unless the caller supplies all four.
                    	final int resIdFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                        final int resIdTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                        final int resIdDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                        final int resIdTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                        final String filename = intent.getStringExtra(EXTRA_FILENAME);
                        boolean saveAfterExpand = false;
                        // Saving after expansion is only requested when the filename is not empty;
                        // a null filename still gets here, and savePlaylist then ends it with
                        // ERROR_SAVING.
                        if(!"".equals(filename))
                            saveAfterExpand = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                        Playlist p2 = null;
                        if(cancelled)
                        {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, p1.id);
                            return;
                        }
                        else if(p1 != null)
                        {
	                    	final Resources res = getResources();
	                    	if(res != null)
	                    	{
	                    		// Assigned to the field before expanding, so onStartCommand and
	                    		// onDestroy can cancel it while expand runs.
	                    		expander = new Playlist.PlaylistExpander(p1.id, p1.title);
	                    		if(expander != null)
		                    	{
		                    		String[] files = res.getStringArray(resIdFiles);
		                    		String[] titles = res.getStringArray(resIdTitles);
		                    		String[] descriptions = res.getStringArray(resIdDescriptions);
		                    		String[] trackTypes = res.getStringArray(resIdTrackTypes);
		                    		Playlist.PlaylistExpander currentExpander = expander;
		                    		currentExpander.description = p1.description;
		                    		currentExpander.imageUrl = p1.imageUrl;
		                    		currentExpander.author = p1.author;
		                    		currentExpander.link = p1.link;
		                    		p2 = currentExpander.expand(files, titles, descriptions, trackTypes).build();
		                    		
		                    	}
	                    	}
                        }
                        // Checked after expand returns, so a cancel during expansion discards p2
                        // even if one was built.
                        if(expander != null && expander.isCancelled())
                        {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, id);
                            return;
                        }
                        if(p2 != null)
                        {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(p2);
                            if(p2 != null)
                            {
                                broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = p2;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p2.id);
                                broadcaster.sendBroadcast(broadcastIntent);
                            }
	                        // Saving runs on the same worker thread after the EXPANDED broadcast,
	                        // moving the status on to SAVING and then to SAVED or ERROR_SAVING.
	                        if(saveAfterExpand)
	                        {
                            savePlaylist(p2, filename);
	                        }
                        }
                        else
                        {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, id);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, null);
                    }
            } else if (ACTION_SAVE_PLAYLIST.equals(action))  {
                // Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL_PLAYLIST.equals(action))  {
            	// onStartCommand calls stopSelf to tell the service to wind down and exit
            }
        }
    }

    /**
     * Saves only with a non-null playlist and a non-empty filename; any other input, or an
     * IOException from save, ends in ERROR_SAVING and an error broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        Intent broadcastIntent;
        if(playlist != null && filename != null && !"".equals(filename))
        {
    		setStatus(PlaylistStatus.SAVING);
    		// Kept in the field while saving, so onDestroy, seeing status SAVING, leaves the write
    		// running to completion.
    		fileHandler = new Playlist.PlaylistLoader(playlist);
            if(fileHandler == null)
                return;
            try
            {
                fileHandler.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(broadcastIntent);
                return;
            }
            catch(IOException ex2)
            {
                ex2.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Most failures end here; EXTRA_STATUS holds the current status name so receivers can tell
     * cancellation from errors, and filename and id are added only when known.
     */
    private void broadcastError(String filename, String id) {
    	Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if(id != null)
        	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, id);
        broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
     * Parse the input filename into a Playlist object, and return it or null if nothing is returned
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	PlaylistStatus result;

    	Playlist playlist = null;
    	fileHandler = new Playlist.PlaylistLoader();
    	if(fileHandler != null)
    	{
    		try {
    			// Captured before loading, so the age is measured against the moment the load
    			// began.
    			final long nowMillis = System.currentTimeMillis();
    			fileHandler.load(this, filename);
    			if(fileHandler.isCancelled() || fileHandler.isFailed())
    			{
    				// Returns null; a failure is recorded as ERROR_LOADING, while a cancellation
    				// leaves LOADING for the caller to detect itself.
    				if(fileHandler.isFailed())
    					setStatus(PlaylistStatus.ERROR_LOADING);
    				return playlist;
    			}
    			// With maxAgeMillis 86400000 and a timestamp 3600000 ms before now, the offset is
    			// 3600000 and the playlist is accepted; a timestamp in the future gives a negative
    			// offset and STALE, and a max age of 0 or less skips the check.
    			final long offsetMillis = nowMillis - fileHandler.timestamp;
    			final boolean valid = maxAgeMillis <= 0 || (offsetMillis >= 0 && offsetMillis <= maxAgeMillis);
    			if(!valid)
    			{
    				setStatus(PlaylistStatus.STALE);
    				return null;
    			}
    			
    			// Actually load the playlist
    			playlist = fileHandler.getPlaylist(this);
    			// Only this path notifies AudioService; stale, failed or cancelled loads return
    			// without it.
    			setStatus(PlaylistStatus.FRESH);
    			AudioService.onPlaylistLoaded(playlist);
    			return playlist;
    		} catch (FileNotFoundException ex1) {
    			result = PlaylistStatus.NOT_FOUND;           
    		} catch (IOException ex2) {
    			ex2.printStackTrace();
    			result = PlaylistStatus.ERROR_LOADING;
    		}        	
    		
    		setStatus(result);
    	}
        
        return playlist;
    }
    
    /**
     * Static, so the playlist is shared by every service instance and any caller in the process;
     * the broadcasts carry only its id.
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }
    
    /**
     * Lets a caller supply the playlist that a later expand or save intent works on.
     */
    static void setCurrentPlaylist(Playlist p)
    {
        currentPlaylist = p;
    }
}
