/*
 * Receives the result of a participant fetch through one of two methods; onFailure carries no
 * detail about what went wrong.
 */
package util;

import com.zenvavan.glocomgo.ui.chat.FetchParticipantsResponse;

import java.util.List;

/**
 * The answer to PwService.fetchChatParticipants: the session's participants, or a failed request.
 */
public interface ParticipantsCallback {
    void onFailure();

    /** The list is the server's answer as given; it may be null. */
    void onSuccess(List<FetchParticipantsResponse.Participant> participants);
}
