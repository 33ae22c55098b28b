/*
 * Only static fields shared across the package; the private constructor forbids making instances.
 */
package com.bravenix.kenangan.indonesia.ngono;

/**
 * Counts the screens opened since the last dashboard launch; a launch from the dashboard resets it.
 */
final class NavigationState {
    static boolean pending;
    static int count;

    private NavigationState() {
    }
}
