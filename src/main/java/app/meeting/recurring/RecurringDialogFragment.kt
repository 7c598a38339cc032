/*
 * Edits how a meeting being created repeats: the repeat type, the interval and unit, the weekdays
 * or monthly pattern, and when the series ends. Each control starts from the shared view model's
 * saved values. Each user change goes into the draft values, and the summary text is rebuilt from
 * the draft. Done copies the current state of the controls into the saved values and closes the
 * dialog. The view model is a lateinit field, so initViewModel must run before any method that
 * binds controls.
 */
package app.meeting.recurring

import android.app.DatePickerDialog
import android.graphics.Typeface
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.DatePicker
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import app.binding.RecurringBinding
import app.drawer.DrawerActivity
import app.meeting.recurrence.EndType
import app.meeting.recurrence.RecurrenceSetting
import app.util.Logger
import com.zenvavan.glocomgo.App
import com.snetconnect.mobile6.R
import meeting.CreateMeetingFragment
import meeting.HostActivity
import meeting.MeetingViewModel
import meeting.MeetingViewModelFactory
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class RecurringDialogFragment : DialogFragment() {
    /**
     * Holds the inflated views only between onCreateView and onDestroyView; reading binding
     * outside that window throws.
     */
    private var _binding: RecurringBinding? = null

    private val binding: RecurringBinding
        get() = _binding!!

    override fun getTheme(): Int {
        return R.style.DialogTheme
    }

    /**
     * Order matters: the view model must exist before any control is filled. applyFrequency runs
     * after bindIntervalUnit so the unit sections match the spinner position set from the saved
     * unit.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupToolbar()
        initViewModel()
        val repeatType =
            viewModel.pastSelectedParticipants.saved.repeatType.value ?: 0
        updateIntervalVisibility(repeatType)
        bindRepeatTypeOptions()
        bindIntervalUnit()
        applyFrequency(binding.repeatEvery.repeatSpinner.selectedItemPosition)
        bindEndOptions()
        binding.recurrenceLabel.setTypeface(null, Typeface.BOLD)
        setHasOptionsMenu(true)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the binding releases the dialog's views.
        _binding = null
        // The form that opened this dialog takes its action bar and notification area back.
        (parentFragment as? CreateMeetingFragment)?.setupToolbar()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        _binding = RecurringBinding.inflate(inflater, container, false)
        return binding.root
    }

    private lateinit var meetingViewModelFactory: MeetingViewModelFactory
    private lateinit var viewModel: MeetingViewModel
    /**
     * Holds the end date for the end-by-date option. It starts at the current time until a saved
     * date or a picked date replaces it.
     */
    var calendar: Calendar = Calendar.getInstance()

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // Clears the items the host put in the menu, so only Done shows while the dialog is open.
        menu.clear()
        inflater.inflate(R.menu.menu_done, menu)
        menu.findItem(R.id.menu_item_done)?.setOnMenuItemClickListener(::onDoneClicked)
    }

    /**
     * Saving has to come before dismiss, because saveSettings reads the controls through binding,
     * which is cleared once the view is destroyed.
     */
    private fun onDoneClicked(item: MenuItem): Boolean {
        saveSettings()
        dismiss()
        return true
    }

    /**
     * Makes the dialog's toolbar the activity's action bar. The cast throws if the host is not an
     * AppCompatActivity.
     */
    private fun setupToolbar() {
        val toolbar = binding.recurringToolbar.activityModuleToolbar
        toolbar.setTitle(R.string.recurring)
        toolbar.setSubtitle(null)
        (requireActivity() as AppCompatActivity?)?.setSupportActionBar(toolbar)
        (requireActivity() as AppCompatActivity?)?.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        (requireActivity() as AppCompatActivity?)?.supportActionBar?.setHomeButtonEnabled(true)
        if (requireActivity() is DrawerActivity) (requireActivity() as? DrawerActivity)?.setNotificationArea(
            binding.recurringToolbar.notificationArea
        )
        binding.recurringToolbar.activityModuleToolbar.setNavigationOnClickListener { v: View -> onNavigateUp(v) }
        setHasOptionsMenu(true)
    }

    /**
     * Closes without calling saveSettings, so the saved values stay as they were; only the draft
     * values keep the edits.
     */
    private fun onNavigateUp(view: View) {
        dismiss()
    }

    /**
     * The container is ensured and then fetched. The view model is taken from the HostActivity's
     * store, so other screens using that store share the same instance. The cast throws if the
     * host is a different activity.
     */
    private fun initViewModel() {
        App.getInstance().pjsipManager.ensureMeetingContainer(requireActivity())
        // Initialize ViewModel
        val meetingContainer = App.getInstance().pjsipManager.getMeetingContainer(
            requireActivity()
        )
        meetingViewModelFactory = MeetingViewModelFactory(meetingContainer)
        viewModel = ViewModelProvider(
            (requireActivity() as HostActivity).viewModelStore,
            meetingViewModelFactory
        )[MeetingViewModel::class.java]
    }

    /**
     * Types 0 (never) and 1 (every day) hide the interval section; 2 (custom) or any other value
     * shows it.
     */
    private fun updateIntervalVisibility(repeatType: Int) {
        when (repeatType) {
            0, 1 -> binding.recurringLinearLayout.visibility = View.GONE
            else -> binding.recurringLinearLayout.visibility = View.VISIBLE
        }
    }

    private fun bindRepeatTypeOptions() {
        val ui = binding.recurringSegmentedButtons

        // These are set before the listener is attached, so restoring them does not write the
        // draft. A null saved type leaves all three unchecked.
        ui.neverRadioButton.isChecked = viewModel.pastSelectedParticipants.saved.repeatType.value == 0
        ui.customRadioButton.isChecked = viewModel.pastSelectedParticipants.saved.repeatType.value == 2
        ui.everydayRadioButton.isChecked = viewModel.pastSelectedParticipants.saved.repeatType.value == 1
        ui.radioGroup.setOnCheckedChangeListener { _, checkedId ->
            val newType = repeatTypeForRadio(checkedId)
            viewModel.pastSelectedParticipants.draft.repeatType.value = newType
            updateIntervalVisibility(newType)
        }
    }

    // 0 = never, 1 = every day, 2 = custom
    private fun repeatTypeForRadio(checkedId: Int): Int {
        // Any unknown id, including -1 when nothing is checked, maps to 0.
        return when (checkedId) {
            R.id.everydayRadioButton -> 1
            R.id.customRadioButton -> 2
            else -> 0
        }
    }

    private fun bindIntervalUnit() {
        val ui = binding.repeatEvery

        val unitLabel = ui.repeatLabelTextView
        unitLabel.setTypeface(null, Typeface.BOLD)

        // List positions 0, 1 and 2 are the unit codes that applyFrequency and saveSettings use.
        val items = listOf("Day", "Week", "Month")
        val adapter =
            ArrayAdapter(requireContext(), R.layout.spinner_meeting_item, items)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

        ui.repeatSpinner.setAdapter(adapter)
        ui.repeatSpinner.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                selectedItemView: View?,
                p: Int,
                id: Long
            ) {
                Logger.log(TAG, "onItemSelected: p")
                applyFrequency(p)
                updateRecurrenceSummary()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
                Logger.log(TAG, "onNothingSelected: ")
            }
        })

        // The text watcher is attached only after this, so filling in the saved number does not
        // touch the draft.
        ui.repeatNumberEditText.setText(
            viewModel.pastSelectedParticipants.saved.repeatEvery.value.toString()
        )
        ui.repeatSpinner.setSelection(
            viewModel.pastSelectedParticipants.saved.repeatUnit.value ?: 0
        )
        ui.repeatNumberEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                /* nothing */
            }

            // Empty or non-numeric text stores 1. For example, clearing the field stores 1, and
            // typing "3" stores 3.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                var n: Int
                try {
                    n = s.toString().toInt()
                } catch (e: NumberFormatException) {
                    e.printStackTrace()
                    n = 1
                }
                viewModel.pastSelectedParticipants.draft.repeatEvery.value = n
                updateRecurrenceSummary()
            }

            override fun afterTextChanged(s: Editable) {
                /* nothing */
            }
        })
    }

    /**
     * Shows the section that matches the unit and records the unit in the draft. Positions other
     * than 0–2 change nothing.
     */
    private fun applyFrequency(position: Int) {
        when (position) {
            0 -> { // Days
                binding.weekdaysRepeatOn.rootView.visibility = View.GONE
                binding.monthRepeatOn.monthRepeatOnLayout.visibility = View.GONE
                viewModel.pastSelectedParticipants.draft.repeatUnit.value =
                    0
            }
            1 -> { // Weeks
                binding.weekdaysRepeatOn.rootView.visibility = View.VISIBLE
                binding.monthRepeatOn.monthRepeatOnLayout.visibility = View.GONE
                viewModel.pastSelectedParticipants.draft.repeatUnit.value =
                    1

                // Runs every time Weeks is picked. It only ever turns buttons on, so buttons the
                // user already selected stay selected.
                restoreWeekdaySelection()
            }
            2 -> { // Months
                binding.weekdaysRepeatOn.rootView.visibility = View.GONE
                binding.monthRepeatOn.monthRepeatOnLayout.visibility = View.VISIBLE
                viewModel.pastSelectedParticipants.draft.repeatUnit.value =
                    2

                // Runs every time Months is picked. It resets the three spinners and rebinds them
                // from the saved pattern.
                bindRepeatOnOptions()
            }
        }
    }

    private fun restoreWeekdaySelection() {
        val ui = binding.weekdaysRepeatOn
        ui.daysTitleTextView.setTypeface(null, Typeface.BOLD)

        setupDayButton(ui.mondayButton)
        setupDayButton(ui.tuesdayButton)
        setupDayButton(ui.wednesdayButton)
        setupDayButton(ui.thursdayButton)
        setupDayButton(ui.fridayButton)
        setupDayButton(ui.saturdayButton)
        setupDayButton(ui.sundayButton)

        // Index 0 is Monday through 6 for Sunday. A missing array counts as all false, so no
        // button is turned on.
        val saved =
            viewModel.pastSelectedParticipants.saved.weekdays.value ?: BooleanArray(7)
        if (saved[0]) ui.mondayButton.isSelected = true
        if (saved[1]) ui.tuesdayButton.isSelected = true
        if (saved[2]) ui.wednesdayButton.isSelected = true
        if (saved[3]) ui.thursdayButton.isSelected = true
        if (saved[4]) ui.fridayButton.isSelected = true
        if (saved[5]) ui.saturdayButton.isSelected = true
        if (saved[6]) ui.sundayButton.isSelected = true
    }

    private fun setupDayButton(button: Button) {
        button.setOnClickListener { view -> onDayClicked(view) }
    }

    private fun onDayClicked(view: View) {
        // Toggles the button, then stores the whole seven-day array rather than just this day.
        view.setSelected(!view.isSelected)
        viewModel.pastSelectedParticipants.draft.weekdays.value = collectWeekdays()
        updateRecurrenceSummary()
    }

    private fun collectWeekdays(): BooleanArray {
        val ui = binding.weekdaysRepeatOn
        val selected = booleanArrayOf(
            ui.mondayButton.isSelected,
            ui.tuesdayButton.isSelected,
            ui.wednesdayButton.isSelected,
            ui.thursdayButton.isSelected,
            ui.fridayButton.isSelected,
            ui.saturdayButton.isSelected,
            ui.sundayButton.isSelected
        )
        // An empty choice falls back to Monday in the returned array only; the buttons themselves
        // stay unselected.
        if (!selected[0] && !selected[1] && !selected[2] && !selected[3] && !selected[4] && !selected[5] && !selected[6]) {
            selected[0] = true
        }
        return selected
    }

    private fun bindRepeatOnOptions() {
        val ui = binding.monthRepeatOn
        ui.textView11.setTypeface(null, Typeface.BOLD)

        ui.dayNumberSpinner.setSelection(0)
        ui.occurrenceSpinner.setSelection(0)
        ui.dayNameSpinner.setSelection(0)

        // Records the pattern for whichever radio button is already checked, or null if none is
        // checked.
        viewModel.pastSelectedParticipants.draft.monthlyPattern.value =
            repeatOnValueForRadio(ui.monthRepeatOnRadioGroup.checkedRadioButtonId)
        updateRecurrenceSummary()

        ui.monthRepeatOnRadioGroup.setOnCheckedChangeListener { _, checkedId ->
            val newIndex = repeatOnValueForRadio(checkedId)
            viewModel.pastSelectedParticipants.draft.monthlyPattern.value =
                newIndex
            updateRecurrenceSummary()
        }

        val days =
            java.util.ArrayList<String?>()
        // Spinner position p stands for day p + 1, so position 0 is day 1 and position 30 is day
        // 31.
        for (i in 1..31) days.add(i.toString())
        val dayAdapter =
            ArrayAdapter(requireContext(), R.layout.spinner_meeting_item, days)
        dayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        ui.dayNumberSpinner.setAdapter(dayAdapter)
        ui.dayNumberSpinner.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                selectedItemView: View?,
                position: Int,
                id: Long
            ) {
                // Each spinner recomputes the full pattern from the checked radio button, and does
                // nothing when neither radio button is checked.
                val repeatOn = repeatOnValueForRadio(ui.monthRepeatOnRadioGroup.checkedRadioButtonId)
                if (repeatOn != null) {
                    viewModel.pastSelectedParticipants.draft.monthlyPattern.value =
                        repeatOn
                    updateRecurrenceSummary()
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
                Logger.log(TAG, "onNothingSelected: ")
            }
        })

        val occurrences =
            resources.getStringArray(R.array.occurence)
        val occAdapter = ArrayAdapter(
            requireContext(),
            R.layout.spinner_meeting_item,
            occurrences
        )
        occAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        ui.occurrenceSpinner.setAdapter(occAdapter)
        ui.occurrenceSpinner.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                selectedItemView: View?,
                position: Int,
                id: Long
            ) {
                val repeatOn = repeatOnValueForRadio(ui.monthRepeatOnRadioGroup.checkedRadioButtonId)
                if (repeatOn != null) {
                    viewModel.pastSelectedParticipants.draft.monthlyPattern.value =
                        repeatOn
                    updateRecurrenceSummary()
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
                Logger.log(TAG, "onNothingSelected: ")
            }
        })

        val weekdays =
            resources.getStringArray(R.array.weekdays)
        val wkAdapter =
            ArrayAdapter(requireContext(), R.layout.spinner_meeting_item, weekdays)
        wkAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        ui.dayNameSpinner.setAdapter(wkAdapter)
        ui.dayNameSpinner.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                selectedItemView: View?,
                position: Int,
                id: Long
            ) {
                val repeatOn = repeatOnValueForRadio(ui.monthRepeatOnRadioGroup.checkedRadioButtonId)
                if (repeatOn != null) {
                    viewModel.pastSelectedParticipants.draft.monthlyPattern.value =
                        repeatOn
                    updateRecurrenceSummary()
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
                Logger.log(TAG, "onNothingSelected: ")
            }
        })

        // Runs after the listeners are attached, so checking a radio button here also writes the
        // draft. A saved Int of 15 selects position 14. A Pair whose first value is -1 selects
        // occurrence position 4; otherwise first - 1. Day codes map to positions 0–6. Any other
        // saved value, including null, leaves both radio buttons unchecked.
        val saved =
            viewModel.pastSelectedParticipants.saved.monthlyPattern.value
        when (saved) {
            is Int -> {
                ui.dayNumberSpinner.setSelection(saved - 1)
                ui.monthDayRepeatOnRadioButton.isChecked = true
            }
            is Pair<*, *> -> {
                val first = saved.first
                val second = saved.second
                if (first is Int && second is String) {
                    if (first == -1) {
                        ui.occurrenceSpinner.setSelection(4)
                    } else {
                        ui.occurrenceSpinner.setSelection(first - 1)
                    }
                    val shortDay = second
                    val index = when (shortDay) {
                        "MO" -> 0
                        "TU" -> 1
                        "WE" -> 2
                        "TH" -> 3
                        "FR" -> 4
                        "SA" -> 5
                        "SU" -> 6
                        else -> 0
                    }
                    ui.dayNameSpinner.setSelection(index)
                    ui.occurrenceMonthRepeatOnRadioButton.isChecked = true
                }
            }
        }
    }

    private fun bindEndOptions() {
        val ui = binding.endRecurring
        val label = ui.textView12
        label.setTypeface(null, Typeface.BOLD)

        val end =
            viewModel.pastSelectedParticipants.saved.end.value
        // For the count option, endMillis holds the number of occurrences rather than a time. For
        // example, a saved count of 5 fills the field with "5".
        when (end?.option) {
            EndType.DATE -> {
                val ms = end!!.endMillis
                val instance = if (ms != null) Calendar.getInstance().apply {
                    time = Date(
                        ms
                    )
                } else Calendar.getInstance()
                calendar = instance
                ui.byRadioButton.isChecked = true
            }
            EndType.COUNT -> {
                val countMs = end!!.endMillis
                ui.occurrenceEditText.setText(countMs.toString())
                ui.afterRadioButton.isChecked = true
            }
            else -> {
                ui.neverRadioButton.isChecked = true
            }
        }
        // The date text is always filled, even when another end option is checked.
        ui.byDateTextView.text = formatDate(calendar)
        ui.byDateTextView.setOnClickListener { view: View -> onDateButtonClick(view) }

        // Attached after the restore above, so restoring the end option does not write the draft.
        ui.radioGroup2.setOnCheckedChangeListener { _, checkedId ->
            viewModel.pastSelectedParticipants.draft.end.value =
                endRuleForRadio(checkedId)
            updateRecurrenceSummary()
        }
        ui.occurrenceEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                /* nothing */
            }

            // Rebuilds the end rule from whichever option is checked, so typing here also
            // refreshes a date or never rule.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                viewModel.pastSelectedParticipants.draft.end.value =
                    endRuleForRadio(ui.radioGroup2.checkedRadioButtonId)
                updateRecurrenceSummary()
            }

            override fun afterTextChanged(s: Editable) {
                /* nothing */
            }
        })
    }

    private fun formatDate(cal: Calendar): String {
        // Two-digit day, abbreviated month and four-digit year, in the device's default locale.
        val fmt = SimpleDateFormat("dd MMM yyyy", Locale.getDefault())
        return fmt.format(cal.time)
    }

    private fun onDateButtonClick(view: View) {
        showDatePicker()
    }

    /**
     * Opens on the date currently held in calendar. The minimum date is now, so earlier dates
     * cannot be picked.
     */
    private fun showDatePicker() {
        val y = calendar[Calendar.YEAR]
        val m = calendar[Calendar.MONTH]
        val d = calendar[Calendar.DAY_OF_MONTH]
        val dp = DatePickerDialog(
            requireContext(),
            { view: DatePicker?, year: Int, month: Int, day: Int ->
                onDateSet(
                    view,
                    year,
                    month,
                    day
                )
            },
            y,
            m,
            d
        )
        val minDate = Calendar.getInstance()
        dp.datePicker.minDate = minDate.getTimeInMillis()
        dp.show()
    }

    private fun onDateSet(view: DatePicker?, year: Int, month: Int, day: Int) {
        // Starts from the current time and replaces only the year, month and day, so the time of
        // day is the moment of picking. The month is 0-based in both DatePicker and Calendar.
        calendar = Calendar.getInstance().apply { set(year, month, day) }
        binding.endRecurring.byDateTextView.text = formatDate(calendar)
        // Uses the checked end option, which may not be the by-date option.
        viewModel.pastSelectedParticipants.draft.end.value =
            endRuleForRadio(binding.endRecurring.radioGroup2.checkedRadioButtonId)
        updateRecurrenceSummary()
    }

    // ===== Mapping helpers =====
    private fun endRuleForRadio(checkedId: Int): RecurrenceSetting {
        return when (checkedId) {
            R.id.afterRadioButton -> {
                var count = 1
                try {
                    count =
                        binding.endRecurring.occurrenceEditText.text.toString()
                            .toInt()
                } catch (e: NumberFormatException) {
                    e.printStackTrace()
                }
                RecurrenceSetting(EndType.COUNT, count.toLong())
            }
            R.id.byRadioButton -> RecurrenceSetting(
                EndType.DATE,
                calendar.time.time
            )
            else -> RecurrenceSetting()
        }
    }

    /**
     * Returns a day number from 1 to 31, a Pair of an occurrence and a day code, or null when
     * neither monthly radio button is checked.
     */
    private fun repeatOnValueForRadio(checkedId: Int): Any? {
        return when (checkedId) {
            R.id.monthDayRepeatOnRadioButton -> binding.monthRepeatOn.dayNumberSpinner.selectedItemPosition + 1
            R.id.occurrenceMonthRepeatOnRadioButton -> {
                var occ = binding.monthRepeatOn.occurrenceSpinner.selectedItemPosition
                // Occurrence positions 0–3 become 1–4; any other position becomes -1, which the
                // restore in bindRepeatOnOptions maps back to position 4. For example, position 2
                // with day position 4 gives Pair(3, "FR").
                when (occ) {
                    0 -> occ = 1
                    1 -> occ = 2
                    2 -> occ = 3
                    3 -> occ = 4
                    else -> occ = -1
                }
                val day = when (binding.monthRepeatOn.dayNameSpinner.selectedItemPosition) {
                    0 -> "MO"
                    1 -> "TU"
                    2 -> "WE"
                    3 -> "TH"
                    4 -> "FR"
                    5 -> "SA"
                    6 -> "SU"
                    else -> "MO"
                }
                Pair(
                    occ,
                    day
                )
            }
            else -> null
        }
    }

    /**
     * Saves from the controls rather than the draft values. Weekdays and the monthly pattern are
     * saved whatever unit is picked. postValue delivers the values on the main thread later, so
     * reading saved values right after this call may still return the old ones.
     */
    private fun saveSettings() {
        val repeatUnitPageUnit = binding.repeatEvery.repeatSpinner.selectedItemPosition

        viewModel.pastSelectedParticipants.saved.repeatUnit.postValue(repeatUnitPageUnit)

        // Keeps 1 when the interval text is empty or not a number.
        var repeatNum = 1
        try {
            val countMs = binding.repeatEvery.repeatNumberEditText.text.toString().toInt()
            repeatNum = countMs
        } catch (e: NumberFormatException) {
            e.printStackTrace()
        }
        viewModel.pastSelectedParticipants.saved.repeatEvery.postValue(repeatNum.toInt())

        viewModel.pastSelectedParticipants.saved.end.postValue(
            endRuleForRadio(binding.endRecurring.radioGroup2.checkedRadioButtonId)
        )

        viewModel.pastSelectedParticipants.saved.weekdays.postValue(collectWeekdays())

        viewModel.pastSelectedParticipants.saved.monthlyPattern.postValue(
            repeatOnValueForRadio(binding.monthRepeatOn.monthRepeatOnRadioGroup.checkedRadioButtonId)
        )

        val repeatTypePageRepeatType = binding.recurringSegmentedButtons.radioGroup.checkedRadioButtonId
        viewModel.pastSelectedParticipants.saved.repeatType.postValue(
            repeatTypeForRadio(repeatTypePageRepeatType)
        )
    }

    /**
     * The summary always reflects the draft values, never the saved ones.
     */
    private fun updateRecurrenceSummary() {
        binding.recurrenceTextView.text =
            viewModel.pastSelectedParticipants.draft.describe(requireContext())
    }

    companion object {
        private const val TAG = "RecurringDialogFragment"

        fun newInstance(): RecurringDialogFragment {
            return RecurringDialogFragment()
        }
    }
}
