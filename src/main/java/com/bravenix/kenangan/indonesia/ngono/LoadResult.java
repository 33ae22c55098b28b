/*
 * Holds a stream's parsed statistics as public fields. A single shared instance stands for the
 * absence of statistics, and the description is writable only within the package.
 */
package com.bravenix.kenangan.indonesia.ngono;

/**
 * A live stream's statistics, as its server reports them.
 */
public class LoadResult {
    /**
     * Shared by every caller of emptyStats, so all of them get this same object.
     */
    private static final LoadResult EMPTY_STATS = new LoadResult();

    /** 1 when the stream is on the air, 0 when not. */
    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    /**
     * Starts empty, so getDescription is never null unless set to null.
     */
    private String description = "";

    /**
     * The result that stands for no statistics; callers compare with it by reference.
     */
    public static LoadResult emptyStats() {
        return EMPTY_STATS;
    }

    /**
     * What the stream plays now, or "".
     */
    public String getDescription() {
        return description;
    }

    void setDescription(String description) {
        this.description = description;
    }
}
