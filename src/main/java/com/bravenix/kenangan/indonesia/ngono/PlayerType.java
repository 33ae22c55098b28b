/*
 * A single-constant enum, read by PodcastPreferences from a stored name.
 */
package com.bravenix.kenangan.indonesia.ngono;

/**
 * How the player plays tracks: STREAM plays them as they arrive.
 */
public enum PlayerType {
    STREAM
}
