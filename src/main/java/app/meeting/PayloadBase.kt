package app.meeting

/**
 * Base of the objects sent whole as a request's payload.
 */
abstract class PayloadBase
