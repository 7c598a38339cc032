/*
 * Data access for the single stored draft: getFeedback returns it or null, saveFeedback replaces
 * by id, and the delete methods clear it.
 */
package app.attachment;

import feedback.FeedbackEntity;

/**
 * The advance_feedback table: the one draft of the advanced feedback form, kept until the upload
 * worker has sent it.
 */
public interface SettingsDao {

    /**
     * The stored draft, or null when there is none.
     */
    FeedbackEntity getFeedback();

    /**
     * Stores the draft, replacing the one with the same id.
     */
    void saveFeedback(FeedbackEntity feedback);

    void deleteFeedback();

    void deleteAll();
}
