/*
 * Lets the dashboard adapter obtain its tile utilities on demand.
 */
package com.bravenix.kenangan.indonesia.ngono;

/**
 * Hands the dashboard adapter the utilities that make and fill its tiles.
 */
public interface ItemBindingProvider {
    ItemBindingUtils getItemBindingUtils();
}
