package app.meeting.recurrence

class RecurrenceSetting {
	val option: EndType
	val endMillis: Long?

	constructor(option: EndType, endUtcMillis: Long?) {
		this.option = option
		endMillis = endUtcMillis
	}

	/**
	 * Default setting: the repeats never end, so no end time is kept.
	 */
	constructor() {
		option = EndType.NEVER
		endMillis = null
	}
}
