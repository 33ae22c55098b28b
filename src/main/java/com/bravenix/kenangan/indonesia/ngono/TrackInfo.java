/*
 * Plain holder of tag strings; any field never set stays null.
 */
package com.bravenix.kenangan.indonesia.ngono;

/**
 * What a track file says of itself.
 */
public class TrackInfo {
    public String title;
    public String artist;
    public String album;
    public String year;
}
