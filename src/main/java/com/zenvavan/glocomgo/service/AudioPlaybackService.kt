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

import ab.c_2

import bb.d_2

import ge.t_2

import image.ImageUtils

import model.AudioTrack

import sc.b2_2

import sd.e0_2

import app.util.AppUtils

class AudioPlaybackService : MediaBrowserServiceCompat() {
    private var player: sc.p? = null
    private lateinit var playerNotificationManager: fe.e_2
    private lateinit var mediaSession: MediaSessionCompat
    private lateinit var mediaSessionConnector: xc.a_2
    private var currentTrack: AudioTrack? = null
    private val emptyRootId = "empty_root"
    private val userAgent = "Audio Playback Service Player"
    private val sessionTag = "AudioPlaybackService"

    private fun createNotificationManager() {
        playerNotificationManager = fe.e_2
            .c_2(
                baseContext,
                888,
                "com.snetconnect.mobile6CH_MEDIA_PLAYBACK")
            .d(NotificationDescriptionAdapter())
            .e(NotificationStateListener())
            .c(com.snetconnect.mobile6.R.string.media_playback)
            .b(com.snetconnect.mobile6.R.string.media_playback_notifications).a().apply {
                this.y(true)
                this.x(true)
                this.w(AppUtils.getNotificationSmallIcon())
            }
    }


    override fun onDestroy() {
        mediaSession.release()
        mediaSessionConnector.J(null)
        player?.a()
        // The reference is cleared so that later safe calls on player skip the released instance.
        player = null
        super.onDestroy()
    }

    override fun onCreate() {
        super.onCreate()
        this.player = sc.p.b_2(this).f().apply {
            F(true)
            C(PlayerEventListener())
        }

        createNotificationManager()
        playerNotificationManager.v(player)

        val baseContext = this.baseContext
        mediaSession = MediaSessionCompat(baseContext, sessionTag).apply {
            // The same session token is published to browser clients and given to the
            // notification, so both control the same session.
            setSessionToken(this.sessionToken)
            playerNotificationManager.u(this.sessionToken)
            this.isActive = true
        }

        mediaSessionConnector = xc.a_2(mediaSession).apply {
            J(player)
            K(SessionQueueNavigator(mediaSession))
            I(MediaSessionCallback())
        }
    }

    companion object {
       private const val trackExtraKey = "audio_track"

       /**
        * Callers must store the AudioTrack under this key in the play-from-URI extras, or the
        * request is ignored.
        */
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
            MediaBrowserServiceCompat.BrowserRoot(emptyRootId, null)
        }
    }

    override fun onLoadChildren(
        parentId: String,
        result: MediaBrowserServiceCompat.Result<MutableList<MediaBrowserCompat.MediaItem>>,
    ) {
        // This service exposes no browsable items. Playback is driven only through the session's
        // play-from-URI callback.
        result.sendResult(null)
    }

    inner class PlayerEventListener : b2_2.e_2 {
        override fun M(playWhenReady: Boolean, playbackState: Int) {
            // Player is idle or has ended
            if (playbackState == 1 || playbackState == 4) {
                stopForeground(true)
            }
        }
    }

    inner class SessionQueueNavigator(
        mediaSession: MediaSessionCompat,
    ) : xc.c_2(mediaSession) {
        /**
         * windowIndex is ignored. Every queue entry is described by the current track's title.
         */
        override fun u(player: b2_2, windowIndex: Int): MediaDescriptionCompat {
            return MediaDescriptionCompat.Builder()
                .setTitle(currentTrack?.trackTitle)
                .build()
        }
    }

    inner class NotificationDescriptionAdapter : fe.e_2.e_3 {

        override fun a(player: b2_2): PendingIntent? {
            return null;
        }

        override fun b(player: b2_2): CharSequence {
            // The "unknown" string is shown until a track has been set.
            return currentTrack?.trackSubtitle ?: applicationContext.getString(com.snetconnect.mobile6.R.string.unknown)
        }

        override fun d(player: b2_2, callback: fe.e_2.b_2): Bitmap? {
            // Cached artwork wins over the URL, so a track with a bitmap never triggers a network
            // load.
            if (currentTrack?.trackArtwork != null) {
                return currentTrack?.trackArtwork
            }

            if (currentTrack?.trackArtworkUrl.isNullOrEmpty()) {
                return null
            }
            // Artwork is loaded asynchronously and handed to the callback when ready
            Glide.with(this@AudioPlaybackService)
                .asBitmap()
                .load(ImageUtils.getImageSource(currentTrack!!.trackArtworkUrl))
                .e()
                .into(ArtworkTarget(this@AudioPlaybackService, callback))
            // The notification is first shown without artwork. The callback fills the artwork in
            // later.
            return null
        }

        override fun e(player: b2_2): CharSequence {
           return currentTrack?.trackTitle ?: applicationContext.getString(com.snetconnect.mobile6.R.string.unknown)
        }


        inner class ArtworkTarget(private val service: AudioPlaybackService, private val callback: fe.e_2.b_2?) : c_2<Bitmap>() {

            override fun a(resource: Bitmap, transition: d_2<in Bitmap>?) {
                // The loaded bitmap is kept on the track, so the next request returns it at once
                // instead of loading it again.
                service.currentTrack?.trackArtwork = resource
                callback?.a(resource)
            }
            override fun m(drawable: Drawable?) {}
        }
    }

    inner class NotificationStateListener : fe.e_2.g_2  {



        override fun a(notificationId: Int, notification: Notification, ongoing: Boolean) {
            super.a(notificationId, notification, ongoing);
            // Starting the service keeps it running after browser clients unbind, so playback can
            // outlive them. It stays running until stopSelf() is called when the notification goes
            // away.
            this@AudioPlaybackService.startService(createIntent(this@AudioPlaybackService))
            startForeground(notificationId, notification);
        }

        override fun b(notificationId: Int, dismissedByUser: Boolean) {
            super.b(notificationId, dismissedByUser);
            // Ends the started state begun in the posting callback above. Without this, the
            // service would keep running with no notification.
            stopSelf()
        }
    }


    inner class MediaSessionCallback : xc.a_2.i_2 {
        override fun n(
            player: b2_2,
            command: String,
            extras: Bundle?,
            cb: ResultReceiver?,
        ): Boolean {
            TODO("Not yet implemented")
        }

        override fun h(playWhenReady: Boolean) {

        }

        override fun o(mediaId: String, playWhenReady: Boolean, extras: Bundle?) {
        }

        override fun p(uri: Uri, playWhenReady: Boolean, extras: Bundle?) {
            val audioTrack = extras?.getParcelable<AudioTrack>(getTrackKey())
            // A new source is built only for a present track whose id differs from the current
            // one. Resending the same track id is ignored even if the URI changed, and missing
            // extras do nothing.
            if (audioTrack?.trackId != currentTrack?.trackId && audioTrack != null) {
                currentTrack = audioTrack
                val dataSourceFactory = t_2(this@AudioPlaybackService, userAgent)
                val audioSource = e0_2.b_2(dataSourceFactory).b(uri)
                player?.let {
                    it.R(audioSource)
                    it.x(true)
                }
            }
        }

        override fun c(query: String, playWhenReady: Boolean, extras: Bundle?) {
        }

        // Only playing from a URI is supported
        override fun j(): Long {
           return 8192L
        }
    }
}
