package dev.bern.runtime

/** Something that exposes a Bern label. */
public interface BernLabeled {
    /**
     * Implementations may compute this on each read.
     */
    public val bernLabel: String
}
