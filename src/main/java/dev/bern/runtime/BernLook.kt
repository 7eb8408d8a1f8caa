package dev.bern.runtime

/**
 * The resolved visual appearance of a node. null = "this look does not change this
 * property; inherit the base."
 */
data class BernLook(
    val background: BernColor? = null,
    val foreground: BernColor? = null,
    val border: BernColor? = null,
    val borderWidth: Double = 1.0,
    val fill: BernColor? = null,
    val indicator: BernColor? = null,
    val indicatorEdge: BernEdge = BernEdge.Leading,
    val indicatorWidth: Double = 3.0,
    /// Transform: scale/offset, opacity and shadow component overrides. shadowY and
    /// shadowOpacity only take effect together with shadowRadius.
    val scaleX: Float? = null,
    val scaleY: Float? = null,
    val offsetX: Float? = null,
    val offsetY: Float? = null,
    val opacity: Float? = null,
    val shadowRadius: Double? = null,
    val shadowY: Double? = null,
    val shadowOpacity: Double? = null,
    /// Glow: a blur radius (dp), how far it spreads (dp) and its strength (alpha); glowSpread and
    /// glowStrength follow glow.
    val glow: Double? = null,
    val glowSpread: Double? = null,
    val glowStrength: Double? = null,
    /// The declared transition.
    val motion: BernMotion? = null,
    /// true = this look changes nothing: covering with it leaves the base untouched.
    val nothing: Boolean = false,
) {
    /// Field-wise overlay: a non-null field of [other] replaces this; null falls through.
    /// Border width follows border, indicator edge/width follow indicator, and
    /// shadowY/shadowOpacity follow shadowRadius.
    fun coveredBy(other: BernLook): BernLook {
        // A look marked nothing is ignored whole, even if some of its fields are non-null, so the
        // result is this look unchanged.
        if (other.nothing) return this
        // Paired fields are taken from the same side as their owner, even when null: other with
        // shadowRadius set and shadowY null clears this shadowY. Base border red width 2.0 under
        // other border null width 5.0 stays red 2.0. The nothing flag is kept from this look, not
        // other.
        return BernLook(
            background = other.background ?: background,
            foreground = other.foreground ?: foreground,
            border = other.border ?: border,
            borderWidth = if (other.border != null) other.borderWidth else borderWidth,
            fill = other.fill ?: fill,
            indicator = other.indicator ?: indicator,
            indicatorEdge = if (other.indicator != null) other.indicatorEdge else indicatorEdge,
            indicatorWidth = if (other.indicator != null) other.indicatorWidth else indicatorWidth,
            scaleX = other.scaleX ?: scaleX,
            scaleY = other.scaleY ?: scaleY,
            offsetX = other.offsetX ?: offsetX,
            offsetY = other.offsetY ?: offsetY,
            opacity = other.opacity ?: opacity,
            shadowRadius = other.shadowRadius ?: shadowRadius,
            shadowY = if (other.shadowRadius != null) other.shadowY else shadowY,
            shadowOpacity = if (other.shadowRadius != null) other.shadowOpacity else shadowOpacity,
            glow = other.glow ?: glow,
            glowSpread = if (other.glow != null) other.glowSpread else glowSpread,
            glowStrength = if (other.glow != null) other.glowStrength else glowStrength,
            motion = other.motion ?: motion,
            nothing = nothing,
        )
    }
}
