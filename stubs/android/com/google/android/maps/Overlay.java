/* Stand-in for the Google Maps v1 Overlay, which no package registry serves: something drawn on a MapView. */
package com.google.android.maps;

public abstract class Overlay {
}
