/*
 * Each command's ordinal is the code BernMedia.command sends, so their order matters.
 */
package dev.bern.runtime

enum class BernMediaCommand {
    Players,
    State,
    Open,
    Play,
    Pause,
    Seek,
    SetVolume,
    SetMuted,
}
