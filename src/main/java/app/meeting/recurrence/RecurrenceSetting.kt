/*
 * Pairs an end option with optional end millis; the empty constructor gives NEVER and null.
 */
package app.meeting.recurrence

class RecurrenceSetting {
	val option: EndType
	val endMillis: Long?

	constructor(option: EndType, endMillis: Long?) {
		this.option = option
		this.endMillis = endMillis
	}

	constructor() {
		option = EndType.NEVER
		endMillis = null
	}
}
