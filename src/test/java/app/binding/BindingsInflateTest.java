/*
 * Inflates every listed binding under Robolectric in one test and reports all failures together
 * instead of stopping at the first. Each entry maps a name to a function that inflates the binding
 * against a shared FrameLayout parent, without attaching it, and returns a view from it. Plain
 * view bindings return their root, and data bindings go through a helper that also runs their
 * pending bindings. The loop records a missing view or any thrown error with its root cause, and
 * one assertion at the end lists them all.
 */
package app.binding;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.snetconnect.mobile6.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/** Each layout of app/binding inflates, in the app theme, through its binding class. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // inflating needs no App
public class BindingsInflateTest {

    @Test
    public void everyBindingInflates() {
        // Wrapping the application context in AppTheme lets layouts resolve the theme attributes
        // they refer to while inflating.
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        LayoutInflater inflater = LayoutInflater.from(context);
        // The parent only supplies layout parameters, since every inflate passes attachToRoot
        // false; nothing is ever added to it.
        ViewGroup parent = new FrameLayout(context);

        // Insertion order is kept, so failures are listed in the order the bindings are registered
        // here.
        Map<String, Function<LayoutInflater, View>> bindings = new LinkedHashMap<>();
        bindings.put("AboutBinding", i -> AboutBinding.inflate(i, parent, false).getRoot());
        bindings.put("ActivityShareBinding", i -> ActivityShareBinding.inflate(i, parent, false).getRoot());
        bindings.put("CallerIdItemBinding", i -> CallerIdItemBinding.inflate(i, parent, false).getRoot());
        bindings.put("CameraImagePreviewBinding", i -> CameraImagePreviewBinding.inflate(i, parent, false).getRoot());
        bindings.put("CameraPermissionsBinding", i -> CameraPermissionsBinding.inflate(i, parent, false).getRoot());
        bindings.put("CameraVideoPreviewBinding", i -> CameraVideoPreviewBinding.inflate(i, parent, false).getRoot());
        bindings.put("ChatCameraBinding", i -> ChatCameraBinding.inflate(i, parent, false).getRoot());
        bindings.put("CopyBySelectingBottomSheetBinding", i -> CopyBySelectingBottomSheetBinding.inflate(i, parent, false).getRoot());
        bindings.put("CreateMeetingFragmentBinding", i -> CreateMeetingFragmentBinding.inflate(i, parent, false).getRoot());
        bindings.put("CreateMeetingParticipantFragmentBinding", i -> CreateMeetingParticipantFragmentBinding.inflate(i, parent, false).getRoot());
        bindings.put("DefaultAppBarBinding", i -> DefaultAppBarBinding.inflate(i, parent, false).getRoot());
        bindings.put("DialerContactsSourcesBinding", i -> DialerContactsSourcesBinding.inflate(i, parent, false).getRoot());
        // This entry returns the call button's parent rather than a getRoot result.
        bindings.put("DialerViewBinding", i -> (View) DialerViewBinding.inflate(i, parent, false).callButton.getParent());
        bindings.put("DialogReorderBinding", i -> DialogReorderBinding.inflate(i, parent, false).getRoot());
        bindings.put("CreateMeetingParticipantItemBinding", i -> CreateMeetingParticipantItemBinding.inflate(i, parent, false).getRoot());
        bindings.put("ItemReorderChatBinding", i -> ItemReorderChatBinding.inflate(i, parent, false).getRoot());
        bindings.put("MeetingItemBinding", i -> MeetingItemBinding.inflate(i, parent, false).getRoot());
        bindings.put("PhoneDialerSearchResultBinding", i -> PhoneDialerSearchResultBinding.inflate(i, parent, false).getRoot());
        bindings.put("VoicemailItemBinding", i -> VoicemailItemBinding.inflate(i, parent, false).getRoot());
        bindings.put("ContactItemBinding", i -> binding.ContactItemBinding.inflate(i, parent, false).getRoot());
        bindings.put("EditParticipantsBinding", i -> EditParticipantsBinding.inflate(i, parent, false).getRoot());
        bindings.put("EditPhoneNumberItemBinding", i -> EditPhoneNumberItemBinding.inflate(i, parent, false).getRoot());
        bindings.put("EditPhoneNumbersBinding", i -> EditPhoneNumbersBinding.inflate(i, parent, false).getRoot());
        bindings.put("FeedbackAttachmentItemBinding", i -> FeedbackAttachmentItemBinding.inflate(i, parent, false).getRoot());
        bindings.put("FeedbackBinding", i -> FeedbackBinding.inflate(i, parent, false).getRoot());
        bindings.put("FragmentCameraBinding", i -> FragmentCameraBinding.inflate(i, parent, false).getRoot());
        bindings.put("FragmentMeetingInfoBinding", i -> FragmentMeetingInfoBinding.inflate(i, parent, false).getRoot());
        bindings.put("FullHistoryInfoItemBinding", i -> FullHistoryInfoItemBinding.inflate(i, parent, false).getRoot());
        bindings.put("GroupChatCreateBinding", i -> GroupChatCreateBinding.inflate(i, parent, false).getRoot());
        bindings.put("ImagePreviewBinding", i -> ImagePreviewBinding.inflate(i, parent, false).getRoot());
        bindings.put("InstantMeetingInfoItemBinding", i -> InstantMeetingInfoItemBinding.inflate(i, parent, false).getRoot());
        bindings.put("JoinMeetingByNumberBinding", i -> JoinMeetingByNumberBinding.inflate(i, parent, false).getRoot());
        bindings.put("MeetingBottomSheetBinding", i -> MeetingBottomSheetBinding.inflate(i, parent, false).getRoot());
        bindings.put("MeetingEditBinding", i -> MeetingEditBinding.inflate(i, parent, false).getRoot());
        bindings.put("MeetingHistoryFragmentBinding", i -> MeetingHistoryFragmentBinding.inflate(i, parent, false).getRoot());
        bindings.put("MeetingsFragmentBinding", i -> MeetingsFragmentBinding.inflate(i, parent, false).getRoot());
        bindings.put("MoreInfoBottomSheetBinding", i -> MoreInfoBottomSheetBinding.inflate(i, parent, false).getRoot());
        bindings.put("PhoneDialerFragmentBinding", i -> PhoneDialerFragmentBinding.inflate(i, parent, false).getRoot());
        // getRootView on a view that was never attached returns that view itself, so here it gives
        // the same view as getRoot.
        bindings.put("PhoneSettingsBinding", i -> PhoneSettingsBinding.inflate(i, parent, false).getRootView());
        bindings.put("PhoneSettingsMainBinding", i -> PhoneSettingsMainBinding.inflate(i, parent, false).getRoot());
        bindings.put("RalvoTorBinding", i -> RalvoTorBinding.inflate(i, parent, false).getRootView());
        bindings.put("RecurringBinding", i -> RecurringBinding.inflate(i, parent, false).getRoot());
        // the five layouts that dialog_fragment_recurring includes, bound by RecurringBinding
        bindings.put("DaysOfWeekBinding", i -> RecurringBinding.inflate(i, parent, false).weekdaysRepeatOn.rootView);
        bindings.put("MonthRepeatOnBinding", i -> RecurringBinding.inflate(i, parent, false).monthRepeatOn.monthRepeatOnLayout);
        // getRootView climbs to the top of the unattached hierarchy, so this entry and the two
        // after it return the RecurringBinding root, not the root of the included layout.
        bindings.put("RecurringEndBinding", i -> RecurringBinding.inflate(i, parent, false).endRecurring.radioGroup2.getRootView());
        bindings.put("RepeatNumberBinding", i -> RecurringBinding.inflate(i, parent, false).repeatEvery.repeatSpinner.getRootView());
        bindings.put("RepeatOptionsBinding", i -> RecurringBinding.inflate(i, parent, false).recurringSegmentedButtons.radioGroup.getRootView());
        bindings.put("ScheduleMeetingBinding", i -> ScheduleMeetingBinding.inflate(i, parent, false).getRoot());
        bindings.put("SendEmailBottomSheetBinding", i -> SendEmailBottomSheetBinding.inflate(i, parent, false).getRoot());
        bindings.put("SmsActivityBinding", i -> SmsActivityBinding.inflate(i, parent, false).getRoot());
        bindings.put("SmsListBinding", i -> SmsListBinding.inflate(i, parent, false).getRoot());
        bindings.put("VideoPreviewBinding", i -> VideoPreviewBinding.inflate(i, parent, false).getRoot());
        bindings.put("ActivityMediaPreviewBinding", i -> databinding.ActivityMediaPreviewBinding.inflate(i, parent, false).getRoot());
        // data bindings, through the app's mapper
        bindings.put("FragmentContainerBinding", i -> dataBinding(i, R.layout.activity_licences, parent, FragmentContainerBinding.class));
        bindings.put("FragmentLicenceDetailBinding", i -> dataBinding(i, R.layout.fragment_licence_detail, parent, FragmentLicenceDetailBinding.class));
        bindings.put("RecyclerBinding", i -> dataBinding(i, R.layout.fragment_licences, parent, RecyclerBinding.class));
        bindings.put("ViewDefaultAppBarBinding", i -> dataBinding(i, R.layout.view_default_app_bar, parent, ViewDefaultAppBarBinding.class));
        bindings.put("ItemMeetingInfoBinding", i -> dataBinding(i, R.layout.view_item_licence, parent, ItemMeetingInfoBinding.class));

        List<String> failures = new ArrayList<>();
        // Every function gets the same inflater, and the view it returns is used only to test for
        // null.
        for (Map.Entry<String, Function<LayoutInflater, View>> binding : bindings.entrySet()) {
            try {
                // A function that returns null counts as a failure, as well as one that throws.
                if (binding.getValue().apply(inflater) == null) {
                    failures.add(binding.getKey() + ": no root");
                }
            } catch (Throwable e) {
                Throwable cause = e;
                // Inflation errors are often wrapped, so the chain is followed down to its
                // innermost cause for the report.
                while (cause.getCause() != null) {
                    cause = cause.getCause();
                }
                // Each line reads name, outer error, then "<-" and the innermost cause; the arrow
                // part is left out when the error has no cause.
                failures.add(binding.getKey() + ": " + e + (cause != e ? " <- " + cause : ""));
            }
        }
        // The message is the failure lines joined by newlines, so one run shows every broken
        // binding.
        assertTrue(String.join("\n", failures), failures.isEmpty());
    }

    /**
     * Inflates through DataBindingUtil, which finds the generated binding for the layout id, and
     * then checks its class.
     */
    private static View dataBinding(LayoutInflater inflater, int layout, ViewGroup parent, Class<? extends ViewDataBinding> type) {
        ViewDataBinding binding = DataBindingUtil.inflate(inflater, layout, parent, false);
        // Running the pending bindings now makes the binding expressions evaluate inside the test,
        // where an error in them is caught by the loop.
        binding.executePendingBindings();
        // type.cast throws ClassCastException when the layout's generated binding is not of the
        // expected class, and the loop records that as a failure.
        return type.cast(binding).getRoot();
    }
}
