package ir.cyratro.mob.taxima;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

/**
 * Writes the address of a point into a TextView. The platform Geocoder runs off the UI thread;
 * the text is set on the UI thread. When no address is found the field keeps its text.
 */
public class get_geocoding_address {

    public void get_address_components(final Context context, final TextView textView, final double latitude, final double longitude) {
        new Thread(new Runnable() {
            public void run() {
                String text = "";
                try {
                    List<Address> addresses = new Geocoder(context, new Locale("fa")).getFromLocation(latitude, longitude, 1);
                    if (addresses != null && !addresses.isEmpty()) {
                        Address address = addresses.get(0);
                        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++)
                            text += (i > 0 ? "، " : "") + address.getAddressLine(i);
                        if (text.equals("") && address.getFeatureName() != null)
                            text = address.getFeatureName();
                    }
                } catch (Exception e) {
                    Log.i("mhk", "geocoder: " + e);
                }
                final String address_text = text;
                if (!address_text.equals("")) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        public void run() {
                            textView.setText(address_text);
                        }
                    });
                }
            }
        }).start();
    }
}
