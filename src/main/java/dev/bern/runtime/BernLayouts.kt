package dev.bern.runtime

/** Width breakpoints that map a width to a size class name. */
public class BernLayouts(
    public val compact: Double,
    public val medium: Double?,
    public val expanded: Double?,
) {
    /**
     * Bounds are exclusive: with compact 600, medium null and expanded 840, a width of 700 is
     * expanded and 840 is large.
     */
    public fun sizeOf(width: Double): String = when {
        width < compact -> "compact"
        medium != null && width < medium -> "medium"
        expanded == null || width < expanded -> "expanded"
        else -> "large"
    }
}
