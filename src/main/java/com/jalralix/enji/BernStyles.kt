/*
 * Defines the app's shared visual styles as one object whose properties are each built by a
 * private factory. Every style pairs a base look with an optional corner radius, hover, pressed
 * and selected looks, and a settle motion. Colours mostly come from named theme roles, and a few
 * use fixed values. Interactive styles repeat the same hover and pressed motion pairs, so changing
 * a pair means editing each factory that repeats it.
 */
package com.jalralix.enji

import dev.bern.runtime.BernColor
import dev.bern.runtime.BernLook
import dev.bern.runtime.BernMotion
import dev.bern.runtime.BernStyle

object BernStyles {
    /**
     * Kotlin initialises these properties once, with the object, so every use of a style shares a
     * single instance instead of rebuilding it.
     */
    val sidebarItem: BernStyle = makeSidebarItem()
    val stackQuiet: BernStyle = makeStackQuiet()
    val iconButton: BernStyle = makeIconButton()
    val stackQr: BernStyle = makeStackQr()
    val stackCard: BernStyle = makeStackCard()
    val buttonRow: BernStyle = makeButtonRow()
    val stackTint: BernStyle = makeStackTint()
    val stackTag: BernStyle = makeStackTag()
    val buttonCard: BernStyle = makeButtonCard()
    val stackPlaceholder: BernStyle = makeStackPlaceholder()
    val buttonBare: BernStyle = makeButtonBare()
    val rowCloseNow: BernStyle = makeRowCloseNow()
    val buttonLyric: BernStyle = makeButtonLyric()
    val iconButtonRound: BernStyle = makeIconButtonRound()

    /**
     * Scale is 1.03 on hover and 0.94 when pressed, equal on both axes so the aspect ratio holds;
     * the accent border applies only to the selected state.
     */
    private fun makeSidebarItem(): BernStyle {
        return BernStyle(
            base = BernLook(),
            corner = 8.0,
            hover = BernLook(scaleX = 1.03f, scaleY = 1.03f, motion = BernMotion(0.22, 0.85)),
            pressed = BernLook(scaleX = 0.94f, scaleY = 0.94f, motion = BernMotion(0.12, 1.0)),
            selected = BernLook(border = BernColor.Role("accent")),
            settle = BernMotion(0.42, 0.42),
        )
    }

    private fun makeStackQuiet(): BernStyle {
        return BernStyle(
            base = BernLook(foreground = BernColor.Role("text.secondary")),
        )
    }

    private fun makeIconButton(): BernStyle {
        return BernStyle(
            base = BernLook(),
            hover = BernLook(scaleX = 1.08f, scaleY = 1.08f, motion = BernMotion(0.22, 0.85)),
            pressed = BernLook(scaleX = 0.84f, scaleY = 0.84f, motion = BernMotion(0.12, 1.0)),
            settle = BernMotion(0.42, 0.42),
        )
    }

    /**
     * Uses a fixed colour rather than a theme role, so this background does not follow the role
     * colours that the other stacks use.
     */
    private fun makeStackQr(): BernStyle {
        return BernStyle(
            base = BernLook(background = BernColor.Fixed(0xFFFFFF, 0xFFFFFF), glow = 18.0, glowSpread = 6.0, glowStrength = 0.14),
            corner = 22.0,
        )
    }

    private fun makeStackCard(): BernStyle {
        return BernStyle(
            base = BernLook(background = BernColor.Role("fill.subtle")),
            corner = 14.0,
        )
    }

    /**
     * Hover swaps the background instead of scaling, and the press scale of 0.99 is the closest to
     * 1 in this object; settle reuses the hover motion pair rather than the 0.42 pair that most
     * styles use.
     */
    private fun makeButtonRow(): BernStyle {
        return BernStyle(
            base = BernLook(),
            corner = 8.0,
            hover = BernLook(background = BernColor.Role("fill.subtle")),
            pressed = BernLook(scaleX = 0.99f, scaleY = 0.99f, motion = BernMotion(0.12, 1.0)),
            settle = BernMotion(0.22, 0.85),
        )
    }

    private fun makeStackTint(): BernStyle {
        return BernStyle(
            base = BernLook(foreground = BernColor.Role("accent")),
        )
    }

    /**
     * Shares its background role with the card and placeholder stacks; the three differ only in
     * corner radius, 16 here against 14 and 8.
     */
    private fun makeStackTag(): BernStyle {
        return BernStyle(
            base = BernLook(background = BernColor.Role("fill.subtle")),
            corner = 16.0,
        )
    }

    /**
     * Only this style and the two with fixed colours set glow values; here the glow appears on
     * hover alone, together with a 1.03 scale.
     */
    private fun makeButtonCard(): BernStyle {
        return BernStyle(
            base = BernLook(),
            corner = 12.0,
            hover = BernLook(
                scaleX = 1.03f,
                scaleY = 1.03f,
                glow = 14.0,
                glowSpread = 6.0,
                glowStrength = 0.18,
                motion = BernMotion(0.22, 0.85),
            ),
            pressed = BernLook(scaleX = 0.97f, scaleY = 0.97f, motion = BernMotion(0.12, 1.0)),
            settle = BernMotion(0.42, 0.42),
        )
    }

    private fun makeStackPlaceholder(): BernStyle {
        return BernStyle(
            base = BernLook(background = BernColor.Role("fill.subtle")),
            corner = 8.0,
        )
    }

    private fun makeButtonBare(): BernStyle {
        return BernStyle(
            base = BernLook(),
            pressed = BernLook(scaleX = 0.97f, scaleY = 0.97f, motion = BernMotion(0.12, 1.0)),
            settle = BernMotion(0.22, 0.85),
        )
    }

    private fun makeRowCloseNow(): BernStyle {
        return BernStyle(
            base = BernLook(),
        )
    }

    private fun makeButtonLyric(): BernStyle {
        return BernStyle(
            base = BernLook(),
            corner = 12.0,
            hover = BernLook(background = BernColor.Role("fill.subtle")),
            pressed = BernLook(scaleX = 0.98f, scaleY = 0.98f, motion = BernMotion(0.12, 1.0)),
            settle = BernMotion(0.42, 0.42),
        )
    }

    /**
     * Has the same hover, pressed and settle values as iconButton, plus a fixed background, a
     * smaller glow than stackQr and a corner of 22.
     */
    private fun makeIconButtonRound(): BernStyle {
        return BernStyle(
            base = BernLook(background = BernColor.Fixed(0xFFFFFF, 0x2B2930), glow = 10.0, glowSpread = 3.0, glowStrength = 0.14),
            corner = 22.0,
            hover = BernLook(scaleX = 1.08f, scaleY = 1.08f, motion = BernMotion(0.22, 0.85)),
            pressed = BernLook(scaleX = 0.84f, scaleY = 0.84f, motion = BernMotion(0.12, 1.0)),
            settle = BernMotion(0.42, 0.42),
        )
    }
}
