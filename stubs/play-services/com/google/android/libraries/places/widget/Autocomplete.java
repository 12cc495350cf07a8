// Stand-in for Google Places' Autocomplete: place search runs on Google's servers, which can't be reached here. Starts the stand-in AutocompleteActivity and reads back the place it answers.
package com.google.android.libraries.places.widget;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;

import java.util.List;

public final class Autocomplete {

    static final String EXTRA_COUNTRY = "country";
    static final String EXTRA_PLACE_NAME = "placeName";
    static final String EXTRA_PLACE_LAT_LNG = "placeLatLng";

    private Autocomplete() {
    }

    public static Place getPlaceFromIntent(Intent intent) {
        return new Place(intent.getStringExtra(EXTRA_PLACE_NAME), (LatLng) intent.getParcelableExtra(EXTRA_PLACE_LAT_LNG));
    }

    /**
     * The stand-in always answers a name and a position, whichever fields are asked for.
     */
    public static final class IntentBuilder {

        private String country;

        public IntentBuilder(AutocompleteActivityMode mode, List<Place.Field> fields) {
        }

        public IntentBuilder setCountry(String country) {
            this.country = country;
            return this;
        }

        public Intent build(Context context) {
            Intent intent = new Intent(context, AutocompleteActivity.class);
            intent.putExtra(EXTRA_COUNTRY, country);
            return intent;
        }
    }
}
