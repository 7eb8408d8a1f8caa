/*
 * Serializes one close outcome field by field into a BernWriter, in declaration order. Each
 * nullable string is written as a presence byte, 1 then the text, or 0 alone, so a null and an
 * empty string stay distinct on the wire.
 */
package dev.bern.runtime

/** Outcome of submitting one close decision. */
class BernCloseResult(
    val outcome: Int,
    val window: String,
    val confirmation: String? = null,
    val draftRevision: Long = 0,
    val decisions: List<Int> = emptyList(),
    val message: String? = null,
    val reason: String? = null,
) {
    fun encode(writer: BernWriter) {
        writer.u32(outcome)
        writer.text(window)
        confirmation?.let {
            writer.u8(1)
            writer.text(it)
        } ?: writer.u8(0)
        writer.i64(draftRevision)
        // The count precedes the elements, so an empty list writes only a zero.
        writer.u32(decisions.size)
        decisions.forEach(writer::u32)
        message?.let {
            writer.u8(1)
            writer.text(it)
        } ?: writer.u8(0)
        reason?.let {
            writer.u8(1)
            writer.text(it)
        } ?: writer.u8(0)
    }

    companion object {
        const val CLOSED = 0
        const val REJECTED = 1
        const val CONFIRMATION_REQUIRED = 2
    }
}
