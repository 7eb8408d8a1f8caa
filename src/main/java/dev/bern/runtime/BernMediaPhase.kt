/*
 * Player phases. Their names appear in the video's accessibility state text.
 */
package dev.bern.runtime

enum class BernMediaPhase {
    Idle,
    Loading,
    Ready,
    Playing,
    Paused,
    Buffering,
    Ended,
    Failed,
    Unavailable,
}
