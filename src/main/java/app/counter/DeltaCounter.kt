/*
 * Mutable data class whose count is changed by increment, using any signed delta.
 */
package app.counter

data class DeltaCounter(var count: Int = 0) {

    fun increment(delta: Int) {
        count += delta
    }
}
