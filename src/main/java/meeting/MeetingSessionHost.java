/*
 * Host-side services for a meeting session: a suspend-style profile fetch by id, an
 * AnalyticsRepository store and an Intent built from a string.
 */
package meeting;

import android.content.Intent;

import analytics.AnalyticsRepository;

import app.meeting.model.JoinLinkResult;

import kotlin.coroutines.Continuation;

public interface MeetingSessionHost {
    Object fetchUserProfile(String id, Continuation<? super JoinLinkResult> continuation);

    AnalyticsRepository getSessionStore();

    Intent createLaunchIntent(String value);
}
