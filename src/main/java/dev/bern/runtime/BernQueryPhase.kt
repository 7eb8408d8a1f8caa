/*
 * Phases of a query result: Ready and Refreshing carry data, and Failed keeps optional previous
 * data with code and message.
 */
package dev.bern.runtime

sealed class BernQueryPhase<out T> {
    data object Idle : BernQueryPhase<Nothing>()
    data object Loading : BernQueryPhase<Nothing>()
    data class Ready<out T>(val data: T) : BernQueryPhase<T>()
    data class Refreshing<out T>(val data: T) : BernQueryPhase<T>()
    data class Failed<out T>(val previous: T?, val code: String, val message: String) : BernQueryPhase<T>()
}
