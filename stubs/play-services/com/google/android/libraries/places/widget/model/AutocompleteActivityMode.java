// Stand-in for Google Places' AutocompleteActivityMode: place search runs on Google's servers, which can't be reached here. The stand-in search screen looks the same in every mode.
package com.google.android.libraries.places.widget.model;

public enum AutocompleteActivityMode {
    OVERLAY
}
