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

/**
 * Handles the LOAD, EXPAND and SAVE actions one at a time on the IntentService worker thread. It
 * reports results through local broadcasts and a status that is persisted for other components to
 * read.
 */
public class Audioplayer_1595761440_955f853521_PlaylistManager extends IntentService {
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistStore store;
    
    public Audioplayer_1595761440_955f853521_PlaylistManager() {
        super("Audioplayer_1595761440_955f853521_PlaylistManager");
    }
    
    /**
     * Always carries the current status so receivers can tell which step failed. The filename and
     * id extras are added only when non-null.
     */
    private void broadcastError(final String s, final String s2) {
        final Intent intent = new Intent();
        intent.setAction("com.brameto.laguslamterbaikoffline.Audioplayer_1595761440_955f853521.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.brameto.laguslamterbaikoffline.PlaylistManager.extra.STATUS", this.status.name());
        if (s != null) {
            intent.putExtra("com.brameto.laguslamterbaikoffline.PlaylistManager.extra.FILENAME", s);
        }
        if (s2 != null) {
            intent.putExtra("com.brameto.laguslamterbaikoffline.PlaylistManager.extra.PLAYLIST_ID", s2);
        }
        this.broadcastManager.sendBroadcast(intent);
    }
    
    private void broadcastSaved(final String s) {
        final Intent intent = new Intent();
        intent.setAction("com.brameto.laguslamterbaikoffline.Audioplayer_1595761440_955f853521.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.brameto.laguslamterbaikoffline.PlaylistManager.extra.FILENAME", s);
        this.broadcastManager.sendBroadcast(intent);
    }
    
    private Playlist loadPlaylist(final String s, final long n) {
        Playlist playlist = null;
        this.store = new Playlist.PlaylistStore();
        if (this.store != null) {
            try {
                final long currentTimeMillis = System.currentTimeMillis();
                this.store.read(this, s);
                // A cancelled read returns null without changing the status, a failed one gives
                // ERROR_LOADING. The caller's cancellation check then decides which broadcast is sent.
                if (this.store.isFailed()) this.setStatus(PlaylistStatus.ERROR_LOADING);
                if (this.store.isCancelled() || this.store.isFailed()) {
                    return playlist;
                }
                // For example, a one-day limit is 86,400,000 ms. A file stamped two hours ago
                // gives n2 = 7,200,000, which loads as FRESH. A timestamp ahead of the clock gives
                // a negative n2, which is STALE.
                final long n2 = currentTimeMillis - this.store.timestamp;
                // A positive maximum age rejects files that are too old or dated in the future
                if (n <= 0L || (n2 >= 0L && n2 <= n)) {
                    final Playlist playlist2 = playlist = this.store.toPlaylist(this);
                    this.setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist2);
                    return playlist;
                }
                this.setStatus(PlaylistStatus.STALE);
                return playlist;
            }
            catch (FileNotFoundException ex) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
                return playlist;
            }
            catch (IOException ex2) {
                ex2.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }
        }
        return playlist;
    }
    
    private void savePlaylist(final Playlist playlist, final String s) {
        // A null playlist, or a null or empty filename, writes nothing and reports ERROR_SAVING.
        if (playlist != null && s != null && !"".equals(s)) {
            this.setStatus(PlaylistStatus.SAVING);
            this.store = new Playlist.PlaylistStore(playlist);
            if (this.store == null) {
                return;
            }
            try {
                this.store.write(this, s);
                this.setStatus(PlaylistStatus.SAVED);
                this.broadcastSaved(s);
            }
            catch (IOException ex) {
                ex.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_SAVING);
                this.broadcastError(s, null);
            }
            return;
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(s, null);
    }
    
    private void saveStatus(final String s, final PlaylistStatus playlistStatus) {
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.brameto.laguslamterbaikoffline.Audioplayer_1595761440_955f853521.PlaylistManager", 0);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString(s, playlistStatus.name());
                // commit writes synchronously, so the static readers on other threads see the new
                // status once setStatus returns.
                edit.commit();
            }
        }
    }
    
    /**
     * Every status change is also written to shared preferences under "STATUS".
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        this.saveStatus("STATUS", status);
    }
    
    static Playlist getCurrentPlaylist() {
        return Audioplayer_1595761440_955f853521_PlaylistManager.currentPlaylist;
    }
    
    /**
     * Reads the persisted value, not the instance field, so it works without a running service.
     * Gives UNKNOWN if nothing was stored. An unrecognised stored name makes valueOf throw.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus valueOf = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.brameto.laguslamterbaikoffline.Audioplayer_1595761440_955f853521.PlaylistManager", 0);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            valueOf = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return valueOf;
    }
    
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoading(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        // EXPANDING counts as both loading and saving.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSaving(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    static Intent loadIntent(final Context context, final String s) {
        final Intent intent = new Intent("com.brameto.laguslamterbaikoffline.Audioplayer_1595761440_955f853521.PlaylistManager.action.LOAD", null, context, Audioplayer_1595761440_955f853521_PlaylistManager.class);
        intent.putExtra("com.brameto.laguslamterbaikoffline.PlaylistManager.extra.FILENAME", s);
        // A maximum age of 0 disables the age check, so intents built here always accept the
        // stored file whatever its timestamp.
        intent.putExtra("com.brameto.laguslamterbaikoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    
    public static String packageName() {
        // Ends with a dot, ready for action or extra names to be appended.
        return "com.brameto.laguslamterbaikoffline.Audioplayer_1595761440_955f853521.PlaylistManager.";
    }
    
    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Audioplayer_1595761440_955f853521_PlaylistManager.currentPlaylist = currentPlaylist;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // A store that is writing during SAVING is left alone, so destroying the service does not
        // mark an in-progress save as cancelled.
        if (this.status != PlaylistStatus.SAVING && this.store != null && (this.store.isReading() || this.store.isWriting())) {
            this.store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
        }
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
                this.setStatus(PlaylistStatus.LOADING);
                final String stringExtra = intent.getStringExtra("com.brameto.laguslamterbaikoffline.PlaylistManager.extra.FILENAME");
                // The 24-hour default applies only when the extra is absent.
                final long longExtra = intent.getLongExtra("com.brameto.laguslamterbaikoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (stringExtra == null || "".equals(stringExtra)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(stringExtra, null);
                    return;
                }
                final Playlist playlist = this.loadPlaylist(stringExtra, longExtra);
                // A null playlist can mean an error or a cancellation. Cancellation is checked
                // first so it is reported as CANCELLED_LOADING and not as PLAYLIST_NOT_LOADED.
                if (!this.cancelled && (this.store == null || !this.store.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
                    if (playlist != null) {
                        if (playlist != null) {
                            final Intent intent2 = new Intent();
                            intent2.setAction("com.brameto.laguslamterbaikoffline.Audioplayer_1595761440_955f853521.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            intent2.addCategory("android.intent.category.DEFAULT");
                            // The static is replaced before sending, so receivers calling
                            // getCurrentPlaylist see the new playlist.
                            Audioplayer_1595761440_955f853521_PlaylistManager.currentPlaylist = playlist;
                            intent2.putExtra("com.brameto.laguslamterbaikoffline.PlaylistManager.extra.FILENAME", stringExtra);
                            intent2.putExtra("com.brameto.laguslamterbaikoffline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            this.broadcastManager.sendBroadcast(intent2);
                        }
                    }
                    else {
                        final Intent intent3 = new Intent();
                        intent3.setAction("com.brameto.laguslamterbaikoffline.Audioplayer_1595761440_955f853521.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        intent3.addCategory("android.intent.category.DEFAULT");
                        intent3.putExtra("com.brameto.laguslamterbaikoffline.PlaylistManager.extra.STATUS", this.status.name());
                        intent3.putExtra("com.brameto.laguslamterbaikoffline.PlaylistManager.extra.FILENAME", stringExtra);
                        this.broadcastManager.sendBroadcast(intent3);
                    }
                }
                else {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(stringExtra, null);
                }
            }
            else if ("com.brameto.laguslamterbaikoffline.Audioplayer_1595761440_955f853521.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local, so the id and fields used below all come from the same
                // playlist.
                final Playlist currentPlaylist = Audioplayer_1595761440_955f853521_PlaylistManager.currentPlaylist;
                if (currentPlaylist == null) {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                    return;
                }
                Playlist playlist2 = null;
                final String playlistId = currentPlaylist.id;
                // A missing extra yields resource id 0, and getStringArray throws
                // Resources.NotFoundException for it.
                final int intExtra = intent.getIntExtra("com.brameto.laguslamterbaikoffline.PlaylistManager.extra.FILES_RES_ID", 0);
                final int intExtra2 = intent.getIntExtra("com.brameto.laguslamterbaikoffline.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int intExtra3 = intent.getIntExtra("com.brameto.laguslamterbaikoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int intExtra4 = intent.getIntExtra("com.brameto.laguslamterbaikoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String stringExtra2 = intent.getStringExtra("com.brameto.laguslamterbaikoffline.PlaylistManager.extra.FILENAME");
                boolean booleanExtra = false;
                // An empty filename skips the save flag. A null filename still reads it, and
                // savePlaylist then reports ERROR_SAVING.
                if (!"".equals(stringExtra2)) {
                    booleanExtra = intent.getBooleanExtra("com.brameto.laguslamterbaikoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                }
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
                            final String[] files = resources.getStringArray(intExtra);
                            final String[] titles = resources.getStringArray(intExtra2);
                            final String[] descriptions = resources.getStringArray(intExtra3);
                            final String[] trackTypes = resources.getStringArray(intExtra4);
                            final Playlist.PlaylistExpander expander = this.expander;
                            expander.title = currentPlaylist.title;
                            expander.author = currentPlaylist.author;
                            expander.description = currentPlaylist.description;
                            expander.artwork = currentPlaylist.artwork;
                            playlist2 = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A CANCEL arriving mid-expansion discards any result, even a complete one.
                if (this.expander != null && this.expander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlistId);
                    return;
                }
                if (playlist2 != null) {
                    this.setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist2);
                    if (playlist2 != null) {
                        final Intent intent4 = new Intent();
                        intent4.setAction("com.brameto.laguslamterbaikoffline.Audioplayer_1595761440_955f853521.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        intent4.addCategory("android.intent.category.DEFAULT");
                        // The static is replaced before the broadcast.
                        Audioplayer_1595761440_955f853521_PlaylistManager.currentPlaylist = playlist2;
                        intent4.putExtra("com.brameto.laguslamterbaikoffline.PlaylistManager.extra.PLAYLIST_ID", playlist2.id);
                        this.broadcastManager.sendBroadcast(intent4);
                    }
                    if (booleanExtra) {
                        this.savePlaylist(playlist2, stringExtra2);
                    }
                }
                else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, playlistId);
                }
            }
            else if ("com.brameto.laguslamterbaikoffline.Audioplayer_1595761440_955f853521.PlaylistManager.action.SAVE".equals(action)) {
                // SAVING is set before the write starts, so onDestroy will not cancel the store.
                this.setStatus(PlaylistStatus.SAVING);
                this.savePlaylist(Audioplayer_1595761440_955f853521_PlaylistManager.currentPlaylist, intent.getStringExtra("com.brameto.laguslamterbaikoffline.PlaylistManager.extra.FILENAME"));
            }
            else {
                "com.brameto.laguslamterbaikoffline.Audioplayer_1595761440_955f853521.PlaylistManager.action.CANCEL".equals(action);
            }
        }
    }
    
    @Override
    public int onStartCommand(final Intent intent, final int n, final int n2) {
        // This runs on the main thread before the intent is queued, so CANCEL reaches the store
        // and expander while onHandleIntent is still busy with earlier work. The intent is still
        // passed to super and queued, where onHandleIntent does nothing with it.
        if (intent != null && "com.brameto.laguslamterbaikoffline.Audioplayer_1595761440_955f853521.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            // Only ever set to true here. Once set, every later LOAD or EXPAND delivered to this
            // instance ends as cancelled.
            this.cancelled = true;
            if (this.store != null) {
                this.store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            this.stopSelf();
        }
        return super.onStartCommand(intent, n, n2);
    }
}
