/*
 * Runs audio playback as a media browser service: one ExoPlayer instance is shared by a media
 * session, its connector and a player notification, all wired together in onCreate and torn down
 * in onDestroy. Clients start playback through the session's prepare-from-URI path, which stores
 * the passed AudioTrack in currentTrack. The notification adapter and queue navigator then read
 * the title, subtitle and artwork from that field. Notification callbacks move the service into
 * and out of the foreground, and the player listener drops foreground once playback stops.
 * Browsing is limited to the app's own package and yields no media items.
 */
package com.zenvavan.glocomgo.service

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.os.ResultReceiver
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.session.MediaSessionCompat

import androidx.media.MediaBrowserServiceCompat

import com.bumptech.glide.Glide

import com.bumptech.glide.request.target.CustomTarget

import com.bumptech.glide.request.transition.Transition

import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory

import com.zenvavan.glocomgo.utils.ImageUtils

import model.AudioTrack

import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector
import com.google.android.exoplayer2.ext.mediasession.TimelineQueueNavigator
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.ui.PlayerNotificationManager

import app.notification.NotificationHelper

class AudioPlaybackService : MediaBrowserServiceCompat() {
    private var player: SimpleExoPlayer? = null
    private lateinit var playerNotificationManager: PlayerNotificationManager
    private lateinit var mediaSession: MediaSessionCompat
    private lateinit var mediaSessionConnector: MediaSessionConnector
    /**
     * The track being played is set only by onPrepareFromUri and read by the notification adapter
     * and queue navigator. Until the first prepare it stays null, and the notification texts fall
     * back to the "unknown" string.
     */
    private var currentTrack: AudioTrack? = null
    private val emptyRootId = "empty_root"
    private val userAgent = "Audio Playback Service Player"
    private val sessionTag = "AudioPlaybackService"

    /**
     * Builds the manager with the description adapter and state listener defined below. This must
     * run before onCreate calls setPlayer and setMediaSessionToken on it, because the property is
     * lateinit.
     */
    private fun createNotificationManager() {
        playerNotificationManager = PlayerNotificationManager
            .Builder(
                baseContext,
                888,
                "com.snetconnect.mobile6CH_MEDIA_PLAYBACK")
            .setMediaDescriptionAdapter(NotificationDescriptionAdapter())
            .setNotificationListener(NotificationStateListener())
            .setChannelNameResourceId(com.snetconnect.mobile6.R.string.media_playback)
            .setChannelDescriptionResourceId(com.snetconnect.mobile6.R.string.media_playback_notifications).build().apply {
                this.setUseStopAction(true)
                this.setUseChronometer(true)
                this.setSmallIcon(NotificationHelper.getSmallIcon())
            }
    }


    /**
     * The session is released first and the connector is then detached so it stops forwarding
     * commands. Last, the player is released and cleared, so any later listener or adapter call
     * sees null.
     */
    override fun onDestroy() {
        mediaSession.release()
        mediaSessionConnector.setPlayer(null)
        player?.release()
        player = null
        super.onDestroy()
    }

    override fun onCreate() {
        super.onCreate()
        // The player is built first because the notification manager and the session connector
        // both attach to it below.
        this.player = SimpleExoPlayer.Builder(this).build().apply {
            setHandleAudioBecomingNoisy(true)
            addListener(PlayerEventListener())
        }

        createNotificationManager()
        playerNotificationManager.setPlayer(player)

        val baseContext = this.baseContext
        mediaSession = MediaSessionCompat(baseContext, sessionTag).apply {
            // Inside this apply block, setSessionToken resolves to the service's own method, which
            // publishes the session token to browser clients; the same token links the
            // notification to the session.
            setSessionToken(this.sessionToken)
            playerNotificationManager.setMediaSessionToken(this.sessionToken)
            this.isActive = true
        }

        // The connector turns session commands into player calls, and play-from-URI requests reach
        // MediaSessionCallback.onPrepareFromUri.
        mediaSessionConnector = MediaSessionConnector(mediaSession).apply {
            setPlayer(player)
            setQueueNavigator(SessionQueueNavigator(mediaSession))
            setPlaybackPreparer(MediaSessionCallback())
        }
    }

    companion object {
       /**
        * Callers must put the AudioTrack parcelable in the prepare extras under this key; without
        * it, onPrepareFromUri does nothing.
        */
       private const val trackExtraKey = "audio_track"

       fun getTrackKey() = trackExtraKey
       fun createIntent(context: Context) : Intent  {
           return Intent(context, AudioPlaybackService::class.java)
       }
    }

    // Only this app's own package may browse the service
    override fun onGetRoot(
        clientPackageName: String,
        clientUid: Int,
        rootHints: Bundle?,
    ): MediaBrowserServiceCompat.BrowserRoot? {
        return if (clientPackageName != this.applicationContext.packageName) {
            null
        } else {
            // A non-null root accepts the connection, but this root has no children.
            MediaBrowserServiceCompat.BrowserRoot(emptyRootId, null)
        }
    }

    override fun onLoadChildren(
        parentId: String,
        result: MediaBrowserServiceCompat.Result<MutableList<MediaBrowserCompat.MediaItem>>,
    ) {
        // Sending null gives the client no items for any parentId.
        result.sendResult(null)
    }

    inner class PlayerEventListener : Player.Listener {
        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
            // Player is idle or has ended
            if (playbackState == 1 || playbackState == 4) {
                // Passing true to stopForeground also removes the notification.
                stopForeground(true)
            }
        }
    }

    inner class SessionQueueNavigator(
        mediaSession: MediaSessionCompat,
    ) : TimelineQueueNavigator(mediaSession) {
        /**
         * The item is always described by currentTrack's title, whatever the windowIndex, since
         * each prepare loads a single source.
         */
        override fun getMediaDescription(player: Player, windowIndex: Int): MediaDescriptionCompat {
            return MediaDescriptionCompat.Builder()
                .setTitle(currentTrack?.trackTitle)
                .build()
        }
    }

    inner class NotificationDescriptionAdapter : PlayerNotificationManager.MediaDescriptionAdapter {

        override fun createCurrentContentIntent(player: Player): PendingIntent? {
            // Returning null means tapping the notification opens nothing.
            return null;
        }

        override fun getCurrentContentText(player: Player): CharSequence {
            return currentTrack?.trackSubtitle ?: applicationContext.getString(com.snetconnect.mobile6.R.string.unknown)
        }

        override fun getCurrentLargeIcon(player: Player, callback: PlayerNotificationManager.BitmapCallback): Bitmap? {
            // For example, the first call for a track that has only a URL returns null and starts
            // a Glide load. When the load finishes, ArtworkTarget stores the bitmap in
            // trackArtwork, so later calls return it here at once.
            if (currentTrack?.trackArtwork != null) {
                return currentTrack?.trackArtwork
            }

            // This check also covers a null currentTrack, because the safe call yields null; that
            // is why the !! below cannot throw.
            if (currentTrack?.trackArtworkUrl.isNullOrEmpty()) {
                return null
            }
            // Artwork is loaded asynchronously and handed to the callback when ready
            Glide.with(this@AudioPlaybackService)
                .asBitmap()
                .load(ImageUtils.getImageSource(currentTrack!!.trackArtworkUrl))
                .centerCrop()
                .into(ArtworkTarget(this@AudioPlaybackService, callback))
            return null
        }

        override fun getCurrentContentTitle(player: Player): CharSequence {
           return currentTrack?.trackTitle ?: applicationContext.getString(com.snetconnect.mobile6.R.string.unknown)
        }


        inner class ArtworkTarget(private val service: AudioPlaybackService, private val callback: PlayerNotificationManager.BitmapCallback?) : CustomTarget<Bitmap>() {

            override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                // The bitmap is stored on the track so later getCurrentLargeIcon calls return it
                // without loading again, and the callback then refreshes the posted notification.
                service.currentTrack?.trackArtwork = resource
                callback?.onBitmap(resource)
            }
            override fun onLoadCleared(drawable: Drawable?) {}
        }
    }

    inner class NotificationStateListener : PlayerNotificationManager.NotificationListener  {



        override fun onNotificationPosted(notificationId: Int, notification: Notification, ongoing: Boolean) {
            super.onNotificationPosted(notificationId, notification, ongoing);
            // Starting the service explicitly keeps it running after browser clients unbind;
            // startForeground then ties it to the posted notification.
            this@AudioPlaybackService.startService(createIntent(this@AudioPlaybackService))
            startForeground(notificationId, notification);
        }

        override fun onNotificationCancelled(notificationId: Int, dismissedByUser: Boolean) {
            super.onNotificationCancelled(notificationId, dismissedByUser);
            // Once the notification is cancelled, the service stops itself.
            stopSelf()
        }
    }


    inner class MediaSessionCallback : MediaSessionConnector.PlaybackPreparer {
        override fun onCommand(
            player: Player,
            command: String,
            extras: Bundle?,
            cb: ResultReceiver?,
        ): Boolean {
            TODO("Not yet implemented")
        }

        override fun onPrepare(playWhenReady: Boolean) {

        }

        override fun onPrepareFromMediaId(mediaId: String, playWhenReady: Boolean, extras: Bundle?) {
        }

        override fun onPrepareFromUri(uri: Uri, playWhenReady: Boolean, extras: Bundle?) {
            val audioTrack = extras?.getParcelable<AudioTrack>(getTrackKey())
            // A request with no track does nothing. A request for the trackId already loaded is
            // also ignored, so a repeated play call does not restart the track.
            if (audioTrack?.trackId != currentTrack?.trackId && audioTrack != null) {
                currentTrack = audioTrack
                val dataSourceFactory = DefaultDataSourceFactory(this@AudioPlaybackService, userAgent)
                // The progressive source reads the URI as a single media file through the default
                // data source factory.
                val audioSource = ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(MediaItem.fromUri(uri))
                player?.let {
                    it.prepare(audioSource)
                    // Playback starts as soon as the source is ready.
                    it.setPlayWhenReady(true)
                }
            }
        }

        override fun onPrepareFromSearch(query: String, playWhenReady: Boolean, extras: Bundle?) {
        }

        // Only playing from a URI is supported
        override fun getSupportedPrepareActions(): Long {
           // The bitmask tells the connector which prepare actions to forward here; the other
           // prepare methods have empty bodies.
           return 8192L
        }
    }
}
