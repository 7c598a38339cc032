/*
 * Declares the meeting data source in four parts. Five flows emit receipt, media, message,
 * meeting-deletion and chat entities. Lookups and mutations follow the Kotlin suspend convention,
 * taking a Continuation and returning Object. Plain getters expose session values such as device
 * id, display name, token and server URL. The nested MeetingRepositoryDefaults handles default
 * arguments for getListOfMeetings: it turns a bit mask into nulls and then calls the interface
 * method, so implementations only ever see the full parameter list.
 */
package meeting;

import androidx.fragment.app.Fragment;

import analytics.AnalyticsRepository;

import app.chat.Extension;
import app.meeting.RequestParticipant;
import app.meeting.list.ListType;
import app.meeting.model.ActionResponse;
import app.meeting.model.CalendarUriResult;
import app.meeting.model.CommandResponse;
import app.meeting.model.EndMeetingResult;
import app.meeting.model.JoinLinkResult;
import app.meeting.model.MeetingList;
import app.meeting.model.Did;
import app.meeting.model.MeetingWithParticipants;
import app.meeting.model.StartMeetingResult;
import app.model.ChatEntity;
import app.model.MediaEntity;
import app.model.MeetingDeletedEvent;
import app.model.MessageEntity;
import app.model.ReceiptEntity;
import app.util.Outcome;

import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

import com.google.gson.JsonObject;

public interface MeetingRepository2 {
    Flow<ReceiptEntity> getCallHistory();

    Flow<MediaEntity> getPresenceUpdates();

    Flow<MessageEntity> getRecentItems();

    Flow<MeetingDeletedEvent> getFavorites();

    Flow<ChatEntity> getEventStream();

    /**
     * Under the suspend convention the return value is either the result or the
     * coroutine-suspended marker; in the second case the JoinLinkResult arrives later through the
     * continuation.
     */
    Object lookupContact(String id, String value, Continuation<? super JoinLinkResult> continuation);

    /**
     * Callers wanting default (null) values for any of the five strings go through
     * MeetingRepositoryDefaults, which fills them before calling here.
     */
    Object getListOfMeetings(ListType type, String first,
                             String second, String third, String fourth, String fifth,
                             Continuation<? super MeetingList> continuation);

    Extension getRoomHandle(String id);

    Object getMeetingsList(String id, Continuation<? super List<Did>> continuation);

    Object fetchMeeting(String id, Continuation<? super MeetingList> continuation);

    Object getConferenceStatus(String id, Continuation<? super StartMeetingResult> continuation);

    Object getMeetingInfo(String id, Continuation<? super EndMeetingResult> continuation);

    Object loadAccount(Continuation<? super CalendarUriResult> continuation);

    com.zenvavan.glocomgo.utils.TimeUtils getPreferencesStore();

    AnalyticsRepository getSessionCache();

    boolean isLoggedIn();

    String getDeviceId();

    String getDisplayName();

    String getUserToken();

    String getServerUrl();

    void logEvent(String event);

    void attachFragment(Fragment fragment);

    Object isRegistered(String id, Continuation<? super Boolean> continuation);

    /**
     * Resumes with a Flow of Outcome values rather than a single result, so callers must collect
     * it to see updates.
     */
    Object observeMeeting(String id,
                          Continuation<? super Flow<? extends Outcome<MeetingWithParticipants>>> continuation);

    /**
     * number and count are boxed Integers and may be null, whereas flags and mode are primitive
     * ints and always carry a value.
     */
    Object scheduleMeeting(String name, Integer number, String first, String second,
                           String third, String fourth, int flags, Integer count,
                           List<RequestParticipant> participants, String text, int mode,
                           String extra, String other, Continuation<? super ActionResponse> continuation);

    Object createMeeting(String id, String first, String second, Continuation<? super Unit> continuation);

    Object inviteParticipants(String id, List<RequestParticipant> participants, Continuation<? super Unit> continuation);

    Object updateSettings(String id, JsonObject settings, Continuation<? super CommandResponse> continuation);

    /**
     * Static bridge standing in for default arguments, which a Java interface method cannot
     * declare.
     */
    final class MeetingRepositoryDefaults {
        // Bits of mask mark the arguments left to their default value (null)
        public static Object getListOfMeetings(MeetingRepository2 repository,
                                               ListType type, String first, String second, String third, String fourth, String fifth,
                                               Continuation continuation, int mask, Object handler) {
            // A non-null handler signals a super call with defaults; this helper rejects that
            // instead of delegating.
            if (handler != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: getListOfMeetings");
            } else {
                // No bit is checked for type, which always passes through, so checks start at 2.
                // Example: mask = 6 nulls first and second and leaves third to fifth as given.
                if ((mask & 2) != 0) {
                    first = null;
                }

                if ((mask & 4) != 0) {
                    second = null;
                }

                if ((mask & 8) != 0) {
                    third = null;
                }

                if ((mask & 16) != 0) {
                    fourth = null;
                }

                if ((mask & 32) != 0) {
                    fifth = null;
                }

                // Delegates to the interface method, so the implementation decides what a null
                // string means there.
                return repository.getListOfMeetings(type, first, second, third, fourth, fifth, continuation);
            }
        }
    }
}
