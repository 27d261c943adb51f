package net.mivorio.dev710560.app831901;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one playlist through MediaPlayer: asset tracks from the app's assets under
 * the playlist's folder, the others from their URL. Screens bind to it, hand it their playlist and
 * send it PLAY (with a track index), PAUSE, STOP, NEXT and PREVIOUS; it reports what it does with
 * local broadcasts and shows a notification while it plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String P = "net.mivorio.dev710560.app831901.";
    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 1;

    /** The running service, reached by the playlist managers' hooks; null when none runs. */
    private static volatile AudioService running;

    /** Offset in milliseconds at which the next PLAY begins its track. */
    public int startPosition;
    /** A PLAY of the paused current track resumes it instead of starting it again. */
    private boolean autoResume = true;
    private Playlist playlist;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private boolean prepared;
    private boolean streaming;
    private String nowPlayingText = "";
    /** Id of a playlist that a PLAY waits for, and the track to play once it is loaded. */
    private String pendingPlaylistId;
    private int pendingTrackIndex;
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate() {
        super.onCreate();
        // Cleared in onDestroy only if it still holds this instance, so a newer instance is not
        // wiped out.
        running = this;
        // Notification channels exist only from Android 8.0; on older systems the builder's
        // channel id is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(
                    CHANNEL_ID, getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent can be null; then no action matches and nothing is done.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            int index = intent.getIntExtra(P + "extra.TRACK_INDEX", 0);
            String playlistId = intent.getStringExtra(P + "extra.PLAYLIST_ID");
            // A PLAY without a playlist id plays from the held playlist; one naming another
            // playlist waits for it to load.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                waitForPlaylist(intent, playlistId, index);
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            skip(true);
        } else if (getPreviousAction().equals(action)) {
            skip(false);
        }
        // After the system kills the service, it is not started again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (running == this) {
            running = null;
        }
        super.onDestroy();
    }

    /**
     * Called by a playlist manager on its worker thread with the playlist it loaded; a PLAY that
     * waits for that playlist now plays.
     */
    public static void onPlaylistLoaded(final Playlist playlist) {
        final AudioService service = running;
        if (service != null && playlist != null) {
            // Posted to the main thread, where onStartCommand and the player callbacks also run,
            // so the playlist and player are touched on one thread only.
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.playLoadedPlaylist(playlist);
                }
            });
        }
    }

    /**
     * Told by a playlist manager of the playlist from before expanding. The service needs nothing
     * from it: a screen that shows the playlist the service plays hands the expanded one over
     * through setPlaylist.
     */
    public static void onPlaylistExpanded(Playlist original) {
    }

    private void playLoadedPlaylist(Playlist loaded) {
        // A playlist loaded for another reason, or after the wait was given up, is ignored.
        if (pendingPlaylistId != null && pendingPlaylistId.equals(loaded.id)) {
            pendingPlaylistId = null;
            setPlaylist(loaded);
            play(pendingTrackIndex);
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** The playlist to play; the service keeps its current index and state on it. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            // The new playlist takes on the current state so its playerState matches the service.
            playlist.playerState = state;
        }
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public PlaybackState getState() {
        return state;
    }

    public AudioItem getCurrentItem() {
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    /** Play position in milliseconds, -1 while no track is loaded. */
    public int getCurrentPosition() {
        // player is set whenever prepared is true, since releasePlayer clears both together.
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** Length of the track in milliseconds, -1 while no track is loaded. */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** True once a track is loaded, so its duration and position are known. */
    public boolean isPrepared() {
        return prepared;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** True while the track comes from the network rather than from a file. */
    public boolean isStreaming() {
        return streaming;
    }

    public void seekTo(int millis) {
        if (prepared) {
            // Seeking is only valid on a prepared MediaPlayer.
            player.seekTo(millis);
            broadcast(new Intent(P + "broadcast.POSITION_CHANGED").putExtra(P + "extra.SEEK_POSITION", millis));
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return P + "audio.action.PLAY";
    }

    public String getPauseAction() {
        return P + "audio.action.PAUSE";
    }

    public String getStopAction() {
        return P + "audio.action.STOP";
    }

    public String getNextAction() {
        return P + "audio.action.NEXT";
    }

    public String getPreviousAction() {
        return P + "audio.action.PREVIOUS";
    }

    /**
     * Plays track `index` of the playlist from the start offset; the paused current track resumes
     * instead, unless auto-resume was switched off for this play.
     */
    private void play(int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        // Paused is only reached from Playing, and every release of the player sets another state,
        // so player is set here.
        if (autoResume && state == PlaybackState.Paused && playlist.isCurrentIndex(index)) {
            player.start();
            setState(PlaybackState.Playing);
        } else {
            playlist.setCurrentIndex(index);
            // startPosition stays as it was, so later PLAYs use it again until a skip or
            // completion resets it to 0.
            prepareCurrent(startPosition);
        }
        // Reset here, so setAutoResume(false) holds only for the next PLAY that reaches a valid
        // track.
        autoResume = true;
    }

    /**
     * The PLAY came for a playlist the service does not hold (from a finished download, maybe
     * with no screen left): its manager is asked to load it, and onPlaylistLoaded plays it.
     */
    private void waitForPlaylist(Intent intent, String playlistId, int index) {
        // A newer PLAY replaces an earlier wait; only the latest playlist is played.
        pendingPlaylistId = playlistId;
        pendingTrackIndex = index;
        String title = intent.getStringExtra(P + "extra.TITLE");
        if (title != null) {
            setNowPlayingText(title);
        }
        PendingIntent load = intent.getParcelableExtra(P + "extra.PLAYLIST_LOAD_INTENT");
        if (load != null) {
            try {
                // The wait stays pending until onPlaylistLoaded brings that playlist.
                load.send();
                return;
            } catch (PendingIntent.CanceledException e) {
                // Reported below, as a missing load intent is.
            }
        }
        // Cleared so that a later load of this playlist does not start playing.
        pendingPlaylistId = null;
        fail("Unable to load the playlist " + playlistId);
    }

    private void prepareCurrent(int offset) {
        // Only one MediaPlayer exists at a time; the old one is freed first.
        releasePlayer();
        AudioItem item = playlist.getCurrentItem();
        startPosition = offset;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // E.g. folder "songs" and uri "a.mp3" open "songs/a.mp3". The descriptor may be
                // closed once setDataSource returns.
                try (AssetFileDescriptor fd = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri)) {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
            } else {
                // A web file kept in the audio cache plays from its local copy.
                AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
                String path = cache != null && cache.isInCache(item.uri) ? cache.getPath(item.uri) : "";
                // E.g. a track marked cached whose file is still there plays from the path; one
                // whose file is gone streams from its uri.
                streaming = !(path.length() > 0 && new File(path).exists());
                player.setDataSource(streaming ? item.uri : path);
            }
        } catch (IOException e) {
            // The exception message can be null; then the uri is reported.
            fail(e.getMessage() != null ? e.getMessage() : item.uri);
            return;
        }
        setNowPlayingText(item.title);
        broadcast(new Intent(P + "broadcast.TRACK_CHANGED"));
        setState(PlaybackState.Preparing);
        // onPrepared follows later; until then position and duration read -1.
        player.prepareAsync();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        if (startPosition > 0) {
            // Seeking before start makes the track begin at the offset.
            mp.seekTo(startPosition);
        }
        mp.start();
        setState(PlaybackState.Playing);
    }

    /**
     * Next track under the repeat mode: ONE_TRACK plays the same again, ALL_TRACKS goes on and
     * round to the first, OFF goes on and stops after the last.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        boolean again = playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK;
        if (!again) {
            int finished = playlist.getCurrentIndex();
            playlist.next(Playlist.AdvanceReason.MANUAL);
            // If next left the index where it was, OFF stops instead of playing the same track
            // again.
            again = playlist.repeatMode == Playlist.RepeatMode.ALL_TRACKS || !playlist.isCurrentIndex(finished);
        }
        if (again) {
            prepareCurrent(0);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail("Playback error " + what + "/" + extra);
        // True marks the error as handled, so MediaPlayer does not call onCompletion as well.
        return true;
    }

    private void pause() {
        // A PAUSE while preparing or stopped does nothing.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        // stopSelf ends the started service; bound screens keep it alive until they unbind.
        stopSelf();
    }

    /** NEXT and PREVIOUS: move along the playlist and play the track reached. */
    private void skip(boolean forward) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (forward) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
        } else {
            playlist.previous();
        }
        // A skipped-to track starts at 0, which also resets startPosition.
        prepareCurrent(0);
    }

    private void fail(String message) {
        // Unlike stop, a failure leaves the service running.
        releasePlayer();
        setState(PlaybackState.Stopped);
        broadcast(new Intent(P + "broadcast.ERROR").putExtra(P + "extra.ERROR_MESSAGE", message));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
        streaming = false;
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text != null ? text : "";
        broadcast(new Intent(P + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(P + "extra.NOW_PLAYING_TEXT", nowPlayingText));
    }

    /** Records the state on the playlist, shows or drops the notification and broadcasts it. */
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        if (newState == PlaybackState.Playing) {
            // Playing keeps the service in the foreground with an ongoing notification. The
            // playlist id is used as the class name of the activity opened from it, and
            // FLAG_IMMUTABLE is required on newer systems.
            startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_play_arrow_black_24dp)
                    .setContentTitle(nowPlayingText)
                    .setOngoing(true)
                    .setContentIntent(PendingIntent.getActivity(this, IdGenerator.next(), new Intent()
                            .setClassName(this, playlist.id)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                            .putExtra("AutoPlayTrack", playlist.getCurrentIndex())
                            .putExtra("fromNotification", true), PendingIntent.FLAG_IMMUTABLE))
                    .build());
        } else {
            // Removes the notification as well.
            stopForeground(true);
        }
        broadcast(new Intent(P + "broadcast.STATE_CHANGED").putExtra(P + "extra.STATE", newState.name())
                .putExtra(P + "extra.PLAYER_TYPE", 0));
    }

    private void broadcast(Intent intent) {
        // An intent's categories must all appear in a receiver's filter, so every receiver must
        // list CATEGORY_DEFAULT.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }
}
