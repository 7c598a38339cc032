/*
 * Holds the per-screen helpers. The recorder and the thumbnail binder are created on first request
 * and the same instance is returned afterwards, while the analytics repository comes in through
 * the constructor.
 */
package containers

import analytics.AnalyticsRepository
import app.chat.actions.ReplyThumbnailBinder
import app.chat.actions.ReplyThumbnailBinding
import app.voice.VoiceMessageRecorder
import app.voice.VoiceRecorder

/**
 * What a chat screen holds for as long as its activity lives: the voice message recorder, the
 * reply thumbnail loader and the analytics tracker. ServiceContainer keeps one per activity.
 */
class ChatActivityContainer(private val analyticsRepository: AnalyticsRepository) {

    /**
     * by lazy is synchronized by default, so concurrent first calls still get a single recorder.
     */
    private val recorder: VoiceRecorder by lazy { VoiceMessageRecorder() }

    private val thumbnailLoader: ReplyThumbnailBinding by lazy { ReplyThumbnailBinder() }

    fun getVoiceRecorder(): VoiceRecorder = recorder

    fun getImageLoader(): ReplyThumbnailBinding = thumbnailLoader

    fun getAnalyticsRepository(): AnalyticsRepository = analyticsRepository
}
