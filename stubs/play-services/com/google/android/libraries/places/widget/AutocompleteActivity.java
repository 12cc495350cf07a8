// Stand-in for Google Places' AutocompleteActivity: place search runs on Google's servers, which can't be reached here. A search box whose text Android's Geocoder resolves to a place.
package com.google.android.libraries.places.widget;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * The text box has id android.R.id.edit and the search button android.R.id.button1. The first
 * address found in the requested country (any country when none was set) is answered with RESULT_OK,
 * named by its feature name or else by the typed text; when none is found the answer is RESULT_ERROR.
 */
public class AutocompleteActivity extends Activity {

    public static final int RESULT_ERROR = 2;

    /** The platform geocoder that turns the typed text into addresses; made in onCreate. */
    public Geocoder geocoder;

    private EditText queryEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        geocoder = new Geocoder(this, Locale.getDefault());

        queryEditText = new EditText(this);
        queryEditText.setId(android.R.id.edit);
        queryEditText.setSingleLine(true);
        queryEditText.setHint("Search");

        Button searchButton = new Button(this);
        searchButton.setId(android.R.id.button1);
        searchButton.setText("Search");
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                search(queryEditText.getText().toString().trim());
            }
        });

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(queryEditText);
        layout.addView(searchButton);
        setContentView(layout);
    }

    private void search(final String query) {
        if (query.isEmpty()) {
            answer(query, null);
        } else if (Build.VERSION.SDK_INT >= 33) {
            geocoder.getFromLocationName(query, 5, new Geocoder.GeocodeListener() {
                @Override
                public void onGeocode(final List<Address> addresses) {
                    runOnUiThread(() -> answer(query, addresses));
                }

                @Override
                public void onError(String errorMessage) {
                    runOnUiThread(() -> answer(query, null));
                }
            });
        } else {
            List<Address> addresses;
            try {
                addresses = geocoder.getFromLocationName(query, 5);
            } catch (IOException e) {
                addresses = null;
            }
            answer(query, addresses);
        }
    }

    private void answer(String query, List<Address> addresses) {
        String country = getIntent().getStringExtra(Autocomplete.EXTRA_COUNTRY);
        Address found = null;
        if (addresses != null) {
            for (Address address : addresses) {
                if (address.hasLatitude() && address.hasLongitude()
                        && (country == null || country.equalsIgnoreCase(address.getCountryCode()))) {
                    found = address;
                    break;
                }
            }
        }

        if (found == null) {
            setResult(RESULT_ERROR);
        } else {
            String name = found.getFeatureName() != null ? found.getFeatureName() : query;
            Intent result = new Intent();
            result.putExtra(Autocomplete.EXTRA_PLACE_NAME, name);
            result.putExtra(Autocomplete.EXTRA_PLACE_LAT_LNG, new LatLng(found.getLatitude(), found.getLongitude()));
            setResult(RESULT_OK, result);
        }
        finish();
    }
}
