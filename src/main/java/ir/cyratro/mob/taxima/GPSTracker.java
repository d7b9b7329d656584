/*
 * Takes a one-time reading of the device's last known position when constructed and caches it as a
 * Location plus latitude and longitude fields. getLocation asks the GPS provider first and the
 * network provider only when GPS gave no fix. It then passes the result through onLocationChanged,
 * the single place the cached fields change. canGetLocation records whether either provider was on
 * at the last call, and getLatitude and getLongitude return the cached values. showSettingsAlert
 * builds a dialog whose positive button opens the system location settings.
 */
package ir.cyratro.mob.taxima;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;

/**
 * Reads the device's fix from the platform LocationManager, from the GPS provider or else the
 * network provider. canGetLocation is false when both providers are off.
 */
public class GPSTracker implements LocationListener {
    private final Context context;
    /**
     * Recomputed on each getLocation call, and also set false when the provider queries throw
     * SecurityException.
     */
    boolean canGetLocation = false;
    Location location;
    /**
     * Both read 0 until a non-null fix has been seen.
     */
    double latitude = 0, longitude = 0;

    public GPSTracker(Context context) {
        this.context = context;
        getLocation();
    }

    public Location getLocation() {
        try {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            canGetLocation = isGPSEnabled || isNetworkEnabled;
            // Cleared first, so a Location from an earlier call is not returned when neither
            // provider yields one now; the latitude and longitude fields are not cleared.
            location = null;
            if (isGPSEnabled)
                location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location == null && isNetworkEnabled)
                location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            // Routing through the listener method keeps all field updates in one place, and a null
            // fix is ignored there.
            onLocationChanged(location);
        } catch (SecurityException e) {
            // Reached when location permission is missing; location keeps whatever was assigned
            // before the throw.
            canGetLocation = false;
        }
        return location;
    }

    public boolean canGetLocation() {
        return canGetLocation;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /**
     * Offers the location settings screen.
     */
    public void showSettingsAlert() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog.setTitle("تنظیمات GPS");
        alertDialog.setMessage("GPS فعال نیست. آیا می خواهید به تنظیمات بروید؟");
        alertDialog.setPositiveButton("تنظیمات", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        });
        alertDialog.setNegativeButton("انصراف", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        alertDialog.show();
    }

    /**
     * A null location (no fix) leaves the last coordinates as they are.
     */
    @Override
    public void onLocationChanged(Location location) {
        if (location != null) {
            this.location = location;
            latitude = location.getLatitude();
            longitude = location.getLongitude();
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
