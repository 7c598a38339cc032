/*
 * Shows a meeting's title, location, date, time, duration and recurrence, and writes picker
 * results back into the view model's pastSelectedParticipants object, updating the matching text
 * field each time. onViewCreated must call initViewModel and read the disableRecurring argument
 * before bindViews, because bindViews reads both. The view model comes from the host activity's
 * store, so any fragment that asks that store for MeetingViewModel gets this same instance and
 * sees these edits. getTitle and getLocation read the text fields directly and so need the view to
 * exist.
 */
package meeting

import android.annotation.SuppressLint
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.res.ColorStateList
import android.os.Build
import android.os.Bundle
import android.text.InputFilter
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.NumberPicker
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.binding.ScheduleMeetingBinding
import com.zenvavan.glocomgo.App
import com.snetconnect.mobile6.R
import app.meeting.recurring.RecurringDialogFragment
import app.util.Logger
import java.util.Calendar

class CreateMeetingScheduleFragment : Fragment() {
    private var binding: ScheduleMeetingBinding? = null
    /**
     * Throws if used before onCreateView or after onDestroyView, since binding is null then.
     */
    private val getBinding get() = binding!!
    private lateinit var meetingViewModelFactory: MeetingViewModelFactory
    private lateinit var viewModel: MeetingViewModel
    /**
     * Set from the arguments in onViewCreated; stays false when there are no arguments.
     */
    private var disableRecurring = false

    @SuppressLint("DiscouragedPrivateApi")
    private fun disableNumberPickerInput(picker: NumberPicker) {
        try {
            val selectedTextField = NumberPicker::class.java.getDeclaredField("mInputText")
            selectedTextField.isAccessible = true
            val editText = selectedTextField.get(picker) as EditText

            // Clears the input filters of the picker's internal text field
            editText.filters = arrayOfNulls<InputFilter?>(0)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun initViewModel() {
        // The container is ensured before getMeetingContainer reads it, so keep this order.
        App.getInstance().pjsipManager.ensureMeetingContainer(requireActivity())
        val comp = App.getInstance().pjsipManager.getMeetingContainer(requireActivity())
        meetingViewModelFactory = MeetingViewModelFactory(comp)
        // Throws ClassCastException if the fragment is hosted by any other activity type.
        val hostActivity = requireActivity() as HostActivity
        viewModel = ViewModelProvider(hostActivity.viewModelStore, meetingViewModelFactory)[MeetingViewModel::class.java]
    }

    private fun bindViews() {
        with(getBinding) {
            titleInput.setText(viewModel.pastSelectedParticipants.title)
            locationInput.setText(viewModel.pastSelectedParticipants.description)
            dateText.setText(viewModel.pastSelectedParticipants.formattedDay)
            timeText.setText(viewModel.pastSelectedParticipants.getFormattedTime(requireContext()))
            durationText.setText(viewModel.pastSelectedParticipants.formattedDuration)
            // Refreshes the recurrence text on every repeatType change, from any source, for as
            // long as the view lifecycle lasts.
            viewModel.pastSelectedParticipants.repeatRule.repeatType.observe(viewLifecycleOwner) {
                recurrenceText.text =
                    viewModel.pastSelectedParticipants.repeatRule.describe(requireContext())
            }

            dateField.setOnClickListener {
                showDatePicker(it)
            }
            timeField.setOnClickListener {
                showTimePicker(it)
            }
            durationField.setOnClickListener {
                showDurationPicker()
            }
            // When disabled, the field gets no click listener and is greyed out. The drawable tint
            // is set only on API 23 and later, where compoundDrawableTintList exists.
            if (disableRecurring) {
                recurringField.isEnabled = false
                val disabledColor =
                    ContextCompat.getColor(requireContext(), R.color.disabledColor)
                recurringLabel.setTextColor(disabledColor)
                recurrenceText.setTextColor(disabledColor)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    recurrenceText.compoundDrawableTintList =
                        ColorStateList.valueOf(disabledColor)
                }
            } else {
                recurringField.setOnClickListener {
                    showRecurringDialog()
                }
            }
        }
    }

    private fun showDatePicker(view: View) {
        val year =
            viewModel.pastSelectedParticipants.startTime.get(Calendar.YEAR)
        val month =
            viewModel.pastSelectedParticipants.startTime.get(Calendar.MONTH)
        val day =
            viewModel.pastSelectedParticipants.startTime.get(Calendar.DAY_OF_MONTH)
        val datePickerDialog =
            DatePickerDialog(
                view.context,
                { _, mYear, mMonth, mDay ->
                    Logger.log("CreateMeetingScheduleFr", "onDateClick: year($mYear), month($mMonth), day($mDay)")
                    // This overload of Calendar.set changes only the year, month and day, keeping
                    // the hour and minute. The month is 0-based, as the picker supplies it.
                    viewModel.pastSelectedParticipants.startTime.set(mYear, mMonth, mDay)
                    binding!!.dateText.text = viewModel.pastSelectedParticipants.formattedDay
                },
                year,
                month,
                day
            )
        val c = Calendar.getInstance()
        // Sets the minimum date to now, so earlier dates can't be picked while today stays
        // selectable.
        datePickerDialog.datePicker.minDate = c.timeInMillis
        datePickerDialog.show()
    }

    private fun showDurationPicker() {
        // View
        val durationView = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_duration_picker, null)
        val hourPicker = durationView.findViewById<NumberPicker>(R.id.hourNumberPicker)!!
        val minutesPicker = durationView.findViewById<NumberPicker>(R.id.minutesNumberPicker)!!
        // The picker holds an index from 0 to 11 and shows index times 5, so index 3 displays
        // "15".
        minutesPicker.setFormatter { "${it * 5}" }
        disableNumberPickerInput(minutesPicker)

        // Values
        val hourPickerValue = viewModel.pastSelectedParticipants.durationMinutes / 60 // index = hour
        val minutesPickerValue =
            (viewModel.pastSelectedParticipants.durationMinutes % 60) / 5 // index = minute / 5 (Displayed value = minutes picker value * 5)
        Logger.log("CreateMeetingScheduleFr", "hourPickerValue: $hourPickerValue" )
        Logger.log("CreateMeetingScheduleFr", "minutesPickerValue: $minutesPickerValue" )
        hourPicker.maxValue = 23
        hourPicker.minValue = 0
        hourPicker.wrapSelectorWheel = true
        hourPicker.value = hourPickerValue
        minutesPicker.maxValue = 11
        minutesPicker.minValue = 0
        minutesPicker.wrapSelectorWheel = true
        minutesPicker.value = minutesPickerValue

        // Alert Dialog
        AlertDialog.Builder(requireContext(), R.style.AlertDialog)
            .setTitle(R.string.duration)
            .setView(durationView)
            .setPositiveButton(R.string.ok) { _, _ ->
                val hour = hourPicker.value
                // Converts back from the index, so hour 1 and index 7 give 1 * 60 + 35 = 95
                // minutes.
                val minute = minutesPicker.value * 5
                val duration = hour * 60 + minute
                viewModel.pastSelectedParticipants.durationMinutes = duration
                binding!!.durationText.text = viewModel.pastSelectedParticipants.formattedDuration
            }
            .setNegativeButton(R.string.cancel) { _, _ -> }
            .create()
            .show()
    }

    private fun showRecurringDialog() {
        RecurringDialogFragment.newInstance().show(parentFragmentManager, "RecurringDialogFragment")
    }

    private fun showTimePicker(view: View) {
        // This is the same Calendar object as startTime, so changing it updates the view model
        // directly.
        val meetingCalendar = viewModel.pastSelectedParticipants.startTime
        val hour = meetingCalendar.get(Calendar.HOUR_OF_DAY)
        val minute = meetingCalendar.get(Calendar.MINUTE)
        val timePickerDialog = TimePickerDialog(context,
            { view, hour, minute ->
                Logger.log("CreateMeetingScheduleFr", "p0: $view, hour: $hour, minute: $minute")
                // Writes the 12-hour fields AM_PM and HOUR instead of HOUR_OF_DAY. For 14:30 this
                // sets PM, HOUR 2 and MINUTE 30; the date is not touched.
                if (hour >= 12) {
                    meetingCalendar.set(Calendar.AM_PM, Calendar.PM)
                } else {
                    meetingCalendar.set(Calendar.AM_PM, Calendar.AM)
                }
                meetingCalendar.set(Calendar.HOUR, hour % 12)
                meetingCalendar.set(Calendar.MINUTE, minute)
                val formattedTime = viewModel.pastSelectedParticipants.getFormattedTime(requireContext())
                Logger.log("CreateMeetingScheduleFr", "formattedTime: $formattedTime")
                binding!!.timeText.text = formattedTime
            },
            hour,
            minute,
            DateFormat.is24HourFormat(context)
        )
        timePickerDialog.show()
    }

    fun getLocation(): String {
        return getBinding.locationInput.text.toString()
    }

    fun getTitle(): String {
        // An empty title only gets an error shown on the field. The empty string is still
        // returned, so callers must check it themselves.
        if (getBinding.titleInput.text.toString().isEmpty()) {
            getBinding.titleInput.error = getString(R.string.label_field_neccessary)
        }
        return getBinding.titleInput.text.toString()
    }


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = ScheduleMeetingBinding.inflate(inflater, container, false)
        return getBinding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the view references once the view is gone; any later getBinding call throws.
        binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViewModel()
        arguments?.getBoolean("BUNDLE_IS_EDIT")
        // Must be read before bindViews runs, because bindViews decides from it whether the
        // recurring field is enabled.
        disableRecurring = arguments?.getBoolean("BUNDLE_DISABLE_RECURRING") ?: false
        bindViews()
    }

    companion object {
        /**
         * Both flags are stored in the arguments Bundle, which the system keeps when it recreates
         * the fragment. The keys must match the ones read in onViewCreated.
         */
        fun newInstance(isEdit: Boolean, disableRecurring: Boolean): CreateMeetingScheduleFragment {
            val fragment = CreateMeetingScheduleFragment()
            val args = Bundle()
            args.putBoolean("BUNDLE_IS_EDIT", isEdit)
            args.putBoolean("BUNDLE_DISABLE_RECURRING", disableRecurring)
            fragment.arguments = args
            return fragment
        }
    }
}
