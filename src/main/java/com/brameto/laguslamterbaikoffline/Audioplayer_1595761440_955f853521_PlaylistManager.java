/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time: LOAD reads a
 * stored playlist and checks its age, EXPAND builds a larger playlist from the current one plus
 * four string-array resources, and SAVE writes the current playlist to a file. Each step records a
 * PlaylistStatus in two places: a volatile field that feeds the STATUS extra of broadcasts, and
 * private SharedPreferences that getStatus and the is* helpers read from other components. Results
 * go out as local broadcasts. The loaded or expanded playlist is kept in a static field that
 * EXPAND and SAVE later read, so both fail unless an earlier LOAD, EXPAND or setCurrentPlaylist
 * filled it. CANCEL is acted on in onStartCommand on the main thread, which flags the store and
 * expander the worker may be using.
 */
package com.brameto.laguslamterbaikoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1595761440_955f853521_PlaylistManager extends IntentService {
    /**
     * Shared by every instance and by callers through getCurrentPlaylist and setCurrentPlaylist; a
     * successful LOAD or EXPAND sets it, and EXPAND and SAVE read it as their input.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set on the main thread by a CANCEL in onStartCommand and read on the worker thread, hence
     * volatile; nothing in this class clears it, so it stays set for the rest of this instance's
     * life.
     */
    private volatile boolean cancelled;
    /**
     * Kept in a field rather than a local so onStartCommand and onDestroy can cancel an expansion
     * the worker is running; it stays set after EXPAND ends, and the LOAD branch's cancellation
     * check also reads it.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced on every load and save; onStartCommand and onDestroy mark it CANCELLED to stop a
     * read or write in progress.
     */
    private volatile Playlist.PlaylistStore store;
    
    /**
     * The name given to super names the IntentService worker thread.
     */
    public Audioplayer_1595761440_955f853521_PlaylistManager() {
        super("Audioplayer_1595761440_955f853521_PlaylistManager");
    }
    
    /**
     * The STATUS extra carries the current status field, so callers set the failure status before
     * calling this. Filename and id are added only when non-null, so receivers must allow either
     * to be missing.
     */
    private void broadcastError(final String playlistFilename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.brameto.laguslamterbaikoffline.Audioplayer_1595761440_955f853521.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brameto.laguslamterbaikoffline.PlaylistManager.extra.STATUS", this.status.name());
        if (playlistFilename != null) {
            intent.putExtra("com.brameto.laguslamterbaikoffline.PlaylistManager.extra.FILENAME", playlistFilename);
        }
        if (playlistId != null) {
            intent.putExtra("com.brameto.laguslamterbaikoffline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }
    
    private void broadcastSaved(final String playlistFilename) {
        final Intent intent = new Intent();
        intent.setAction("com.brameto.laguslamterbaikoffline.Audioplayer_1595761440_955f853521.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brameto.laguslamterbaikoffline.PlaylistManager.extra.FILENAME", playlistFilename);
        this.broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * Returns the playlist only when the read succeeds and passes the age test, and null
     * otherwise. In that case the status is left as NOT_FOUND, ERROR_LOADING or STALE, or is
     * unchanged after a cancelled read. A maxAgeMillis of zero or less turns the age test off.
     */
    private Playlist loadPlaylist(final String playlistFilename, final long maxAgeMillis) {
        Playlist playlist = null;
        this.store = new Playlist.PlaylistStore();
        if (this.store != null) {
            try {
                final long currentTimeMillis = System.currentTimeMillis();
                // The clock is read before the file, so the time spent reading does not count
                // toward the age.
                this.store.read(this, playlistFilename);
                // A cancelled read returns null without changing the status, a failed one gives
                // ERROR_LOADING. The caller's cancellation check then decides which broadcast is sent.
                if (this.store.isFailed()) this.setStatus(PlaylistStatus.ERROR_LOADING);
                if (this.store.isCancelled() || this.store.isFailed()) {
                    return playlist;
                }
                // For example, a one-day limit is 86,400,000 ms. A file stamped two hours ago
                // gives ageMillis = 7,200,000, which loads as FRESH. A timestamp ahead of the clock
                // gives a negative ageMillis, which is STALE.
                final long ageMillis = currentTimeMillis - this.store.timestamp;
                // A positive maximum age rejects files that are too old or dated in the future
                if (maxAgeMillis <= 0L || (ageMillis >= 0L && ageMillis <= maxAgeMillis)) {
                    playlist = this.store.toPlaylist(this);
                    this.setStatus(PlaylistStatus.FRESH);
                    // AudioService is told here, before the caller's cancellation check, so it may
                    // receive a playlist that the caller then reports as cancelled.
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
                this.setStatus(PlaylistStatus.STALE);
                return playlist;
            }
            catch (FileNotFoundException e) {
                // A missing file gets its own status, so the NOT_LOADED broadcast lets receivers
                // tell it apart from a read error.
                this.setStatus(PlaylistStatus.NOT_FOUND);
                return playlist;
            }
            catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }
        }
        return playlist;
    }
    
    /**
     * Refuses a null playlist or a null or empty filename with ERROR_SAVING and an error
     * broadcast; otherwise writes through a new store and reports SAVED or ERROR_SAVING. The
     * status is SAVING during the write, which keeps onDestroy from cancelling it.
     */
    private void savePlaylist(final Playlist playlist, final String playlistFilename) {
        if (playlist != null && playlistFilename != null && !"".equals(playlistFilename)) {
            this.setStatus(PlaylistStatus.SAVING);
            this.store = new Playlist.PlaylistStore(playlist);
            if (this.store == null) {
                return;
            }
            try {
                this.store.write(this, playlistFilename);
                this.setStatus(PlaylistStatus.SAVED);
                this.broadcastSaved(playlistFilename);
            }
            catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_SAVING);
                this.broadcastError(playlistFilename, null);
            }
            return;
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(playlistFilename, null);
    }
    
    /**
     * Uses commit, which writes synchronously on this worker thread, so the value is stored before
     * the next step runs and components calling getStatus see statuses in order; the boolean
     * result is ignored.
     */
    private void saveStatus(final String key, final PlaylistStatus playlistStatus) {
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.brameto.laguslamterbaikoffline.Audioplayer_1595761440_955f853521.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, playlistStatus.name());
                editor.commit();
            }
        }
    }
    
    /**
     * The field feeds the STATUS extra of this instance's broadcasts; the preference copy is what
     * the static helpers read, even from code that holds no reference to the service.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        this.saveStatus("STATUS", status);
    }
    
    static Playlist getCurrentPlaylist() {
        return Audioplayer_1595761440_955f853521_PlaylistManager.currentPlaylist;
    }
    
    /**
     * Returns UNKNOWN when nothing has been stored yet. Only setStatus writes this key, always
     * with an enum name, so valueOf finds a match.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.brameto.laguslamterbaikoffline.Audioplayer_1595761440_955f853521.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * EXPANDING counts as loading here and as saving in isSaving, so both report true during an
     * expansion.
     */
    static boolean isLoading(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSaving(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Builds an explicit LOAD intent for this service; its max age of 0 turns off the age test in
     * loadPlaylist.
     */
    static Intent loadIntent(final Context context, final String playlistFilename) {
        final Intent intent = new Intent("com.brameto.laguslamterbaikoffline.Audioplayer_1595761440_955f853521.PlaylistManager.action.LOAD", null, context, Audioplayer_1595761440_955f853521_PlaylistManager.class);
        intent.putExtra("com.brameto.laguslamterbaikoffline.PlaylistManager.extra.FILENAME", playlistFilename);
        intent.putExtra("com.brameto.laguslamterbaikoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    
    /**
     * The action and broadcast strings start with this prefix; the extra keys use a different
     * prefix that lacks the class-specific part.
     */
    public static String getActionPrefix() {
        return "com.brameto.laguslamterbaikoffline.Audioplayer_1595761440_955f853521.PlaylistManager.";
    }
    
    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Audioplayer_1595761440_955f853521_PlaylistManager.currentPlaylist = currentPlaylist;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, so it must be set before onHandleIntent runs,
        // which the service lifecycle ensures by calling onCreate first.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // A store in use is marked cancelled unless a save is under way, so a write reached
        // through savePlaylist is left to finish; a CANCEL in onStartCommand marks the store
        // whatever the status.
        if (this.status != PlaylistStatus.SAVING && this.store != null && (this.store.isReading() || this.store.isWriting())) {
            this.store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
        }
        // A pending or running expander is cancelled whatever the status.
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.brameto.laguslamterbaikoffline.Audioplayer_1595761440_955f853521.PlaylistManager.action.LOAD".equals(action)) {
                // Set first so getStatus and isLoading report the work even before the filename is
                // checked.
                this.setStatus(PlaylistStatus.LOADING);
                final String playlistFilename = intent.getStringExtra("com.brameto.laguslamterbaikoffline.PlaylistManager.extra.FILENAME");
                // When the extra is missing the limit is 86,400,000 ms, one day.
                final long maxAgeMillis = intent.getLongExtra("com.brameto.laguslamterbaikoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (playlistFilename == null || "".equals(playlistFilename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(playlistFilename, null);
                    return;
                }
                final Playlist playlist = this.loadPlaylist(playlistFilename, maxAgeMillis);
                // The load counts as cancelled if CANCEL set the flag, the store was marked
                // CANCELLED, or an expander left by an earlier EXPAND on this instance was
                // cancelled. Only when none of these holds is the outcome broadcast as loaded or
                // not loaded.
                if (!this.cancelled && (this.store == null || !this.store.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
                    if (playlist != null) {
                        if (playlist != null) {
                            final Intent statusIntent = new Intent();
                            statusIntent.setAction("com.brameto.laguslamterbaikoffline.Audioplayer_1595761440_955f853521.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast so a receiver calling getCurrentPlaylist
                            // sees the new playlist.
                            Audioplayer_1595761440_955f853521_PlaylistManager.currentPlaylist = playlist;
                            statusIntent.putExtra("com.brameto.laguslamterbaikoffline.PlaylistManager.extra.FILENAME", playlistFilename);
                            statusIntent.putExtra("com.brameto.laguslamterbaikoffline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            this.broadcastManager.sendBroadcast(statusIntent);
                        }
                    }
                    else {
                        // Reached for STALE, NOT_FOUND or ERROR_LOADING; the STATUS extra tells
                        // receivers which one.
                        final Intent statusIntent = new Intent();
                        statusIntent.setAction("com.brameto.laguslamterbaikoffline.Audioplayer_1595761440_955f853521.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        statusIntent.putExtra("com.brameto.laguslamterbaikoffline.PlaylistManager.extra.STATUS", this.status.name());
                        statusIntent.putExtra("com.brameto.laguslamterbaikoffline.PlaylistManager.extra.FILENAME", playlistFilename);
                        this.broadcastManager.sendBroadcast(statusIntent);
                    }
                }
                else {
                    // This overwrites whatever status loadPlaylist left, including FRESH, and for
                    // a cancelled load the static playlist and the LOADED broadcast are skipped.
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(playlistFilename, null);
                }
            }
            else if ("com.brameto.laguslamterbaikoffline.Audioplayer_1595761440_955f853521.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on the playlist left by an earlier LOAD, EXPAND or
                // setCurrentPlaylist and fails without one.
                final Playlist currentPlaylist = Audioplayer_1595761440_955f853521_PlaylistManager.currentPlaylist;
                if (currentPlaylist == null) {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                    return;
                }
                Playlist expandedPlaylist = null;
                // The id is captured now so the cancellation and error broadcasts below still name
                // the source playlist.
                final String playlistId = currentPlaylist.id;
                // Each of the four ids falls back to 0 when its extra is missing; they are passed
                // straight to getStringArray.
                final int filesResId = intent.getIntExtra("com.brameto.laguslamterbaikoffline.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.brameto.laguslamterbaikoffline.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra("com.brameto.laguslamterbaikoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra("com.brameto.laguslamterbaikoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String playlistFilename = intent.getStringExtra("com.brameto.laguslamterbaikoffline.PlaylistManager.extra.FILENAME");
                boolean saveAfterExpanding = false;
                // Saving is only considered for a non-empty name. A null filename passes this test
                // and is then refused by savePlaylist with ERROR_SAVING.
                if (!"".equals(playlistFilename)) {
                    saveAfterExpanding = intent.getBooleanExtra("com.brameto.laguslamterbaikoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                }
                // A CANCEL that arrived before this point stops the expansion before any resources
                // are read.
                if (this.cancelled) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, currentPlaylist.id);
                    return;
                }
                else {
                    final Resources resources = this.getResources();
                    if (resources != null) {
                        this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                        if (this.expander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            this.expander.title = currentPlaylist.title;
                            this.expander.author = currentPlaylist.author;
                            this.expander.description = currentPlaylist.description;
                            this.expander.artwork = currentPlaylist.artwork;
                            expandedPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Checked after build because onStartCommand or onDestroy may cancel the expander
                // while addTracks or build runs; a cancelled expansion is reported as cancelled
                // even if a playlist was built.
                if (this.expander != null && this.expander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlistId);
                    return;
                }
                if (expandedPlaylist != null) {
                    // The status becomes EXPANDED and AudioService is told before the broadcast; a
                    // following save then moves the status on to SAVING and then to SAVED or
                    // ERROR_SAVING.
                    this.setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        final Intent statusIntent = new Intent();
                        statusIntent.setAction("com.brameto.laguslamterbaikoffline.Audioplayer_1595761440_955f853521.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static is replaced before the broadcast.
                        Audioplayer_1595761440_955f853521_PlaylistManager.currentPlaylist = expandedPlaylist;
                        statusIntent.putExtra("com.brameto.laguslamterbaikoffline.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        this.broadcastManager.sendBroadcast(statusIntent);
                    }
                    if (saveAfterExpanding) {
                        this.savePlaylist(expandedPlaylist, playlistFilename);
                    }
                }
                else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, playlistId);
                }
            }
            else if ("com.brameto.laguslamterbaikoffline.Audioplayer_1595761440_955f853521.PlaylistManager.action.SAVE".equals(action)) {
                // SAVING is set here and again inside savePlaylist; with no current playlist,
                // savePlaylist reports ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);
                this.savePlaylist(Audioplayer_1595761440_955f853521_PlaylistManager.currentPlaylist, intent.getStringExtra("com.brameto.laguslamterbaikoffline.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.brameto.laguslamterbaikoffline.Audioplayer_1595761440_955f853521.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }
    
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // onStartCommand runs on the main thread as each intent arrives, while onHandleIntent runs
        // queued intents one by one on the worker; handling CANCEL here lets it reach a load or
        // expansion already running instead of waiting behind it.
        if (intent != null && "com.brameto.laguslamterbaikoffline.Audioplayer_1595761440_955f853521.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.store != null) {
                this.store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // Stopping the service leads to onDestroy, which cancels a store or expander that is
            // still busy.
            this.stopSelf();
        }
        // The CANCEL intent is still passed to the superclass, which queues it like any other; its
        // onHandleIntent branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
