// Stand-in for the Google Places API for Android (play-services-places), which no registry here serves.
// The picker is another app's screen: IntentBuilder names it with ACTION_PICK_PLACE (mode in EXTRA_MODE),
// and getPlace/getStatus read its result intent back. A run or a test builds that result with the keys below.
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;

public class PlaceAutocomplete {
    public static final int MODE_OVERLAY = 2;
    public static final int RESULT_ERROR = 2;

    /** Action of the intent that starts the picker. */
    public static final String ACTION_PICK_PLACE = "com.google.android.gms.location.places.ui.PICK_PLACE";
    /** int: the picker's mode (MODE_OVERLAY). */
    public static final String EXTRA_MODE = "mode";
    /** Result, String: the picked place's name. */
    public static final String EXTRA_PLACE_NAME = "place_name";
    /** Result, double: the picked place's latitude (0 if absent). */
    public static final String EXTRA_PLACE_LATITUDE = "place_latitude";
    /** Result, double: the picked place's longitude (0 if absent). */
    public static final String EXTRA_PLACE_LONGITUDE = "place_longitude";
    /** Result, int: the status code (CommonStatusCodes.ERROR if absent). */
    public static final String EXTRA_STATUS_CODE = "status_code";
    /** Result, String: the status message. */
    public static final String EXTRA_STATUS_MESSAGE = "status_message";

    public static class IntentBuilder {
        private final int mode;

        public IntentBuilder(int mode) { this.mode = mode; }

        public Intent build(Activity activity)
                throws GooglePlayServicesRepairableException, GooglePlayServicesNotAvailableException {
            return new Intent(ACTION_PICK_PLACE).putExtra(EXTRA_MODE, mode);
        }
    }

    public static Place getPlace(Context context, Intent intent) {
        final CharSequence name = intent.getStringExtra(EXTRA_PLACE_NAME);
        final LatLng latLng = new LatLng(intent.getDoubleExtra(EXTRA_PLACE_LATITUDE, 0),
                intent.getDoubleExtra(EXTRA_PLACE_LONGITUDE, 0));
        return new Place() {
            public CharSequence getName() { return name; }
            public LatLng getLatLng() { return latLng; }
        };
    }

    public static Status getStatus(Context context, Intent intent) {
        return new Status(intent.getIntExtra(EXTRA_STATUS_CODE, CommonStatusCodes.ERROR), intent.getStringExtra(EXTRA_STATUS_MESSAGE));
    }
}
