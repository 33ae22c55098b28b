/*
 * Values come in loading, expanding and saving phases, each with in-progress, result and error
 * values, plus UNKNOWN.
 */
package com.bravenix.kenangan.indonesia.ngono;

/**
 * What a playlist manager last did with its playlist, persisted by the manager so that any
 * component can read it.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
