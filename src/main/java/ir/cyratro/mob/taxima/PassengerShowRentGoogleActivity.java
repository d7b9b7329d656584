/*
 * Map-based fare screen. It shows the fare with Persian digits and places origin and destination
 * markers on a Google map centred on the passenger. When the cash button is tapped, it sends the
 * same "taxima-get-taxi" request as PassengerShowRentActivity. All of its state lives in the
 * shared global instance, which this activity only reads. Back, retrun_back and
 * goto_passenger_activity all lead to PassengerGoogleActivity.
 */
package ir.cyratro.mob.taxima;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class PassengerShowRentGoogleActivity extends AppCompatActivity {
    global globalVar = global.getInstance();
    boolean doubleBackToExitPressedOnce = false;
    /**
     * Null until onMapReady, so the go_to_my_location call in onCreate usually has no effect; the
     * callback centres the camera itself.
     */
    private GoogleMap mMap;
    BitmapDescriptor origins_icon;
    BitmapDescriptor destination_icon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        global.overrideFont(getApplicationContext(), "SERIF", "Yekan.ttf");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_passenger_show_rent_google);

        // Both icons are built before the map is requested, because the onMapReady callback uses
        // them when it adds the markers.
        origins_icon = BitmapDescriptorFactory.fromResource(R.drawable.pointer_setorigins);
        destination_icon = BitmapDescriptorFactory.fromResource(R.drawable.pointer_setdestinations);

        setUpMapIfNeeded();
        go_to_my_location();

        TextView txt_rent_price = (TextView)findViewById(R.id.txt_rent_price);
        // show the price with Persian digits
        String rent_price =  globalVar.travel_rent.replaceAll("1","۱");
        rent_price =  rent_price.replaceAll("2","۲");
        rent_price =  rent_price.replaceAll("3","۳");
        rent_price =  rent_price.replaceAll("4","۴");
        rent_price =  rent_price.replaceAll("5","۵");
        rent_price =  rent_price.replaceAll("6","۶");
        rent_price =  rent_price.replaceAll("7","۷");
        rent_price =  rent_price.replaceAll("8","۸");
        rent_price =  rent_price.replaceAll("9","۹");
        rent_price =  rent_price.replaceAll("0","۰");
        txt_rent_price.setText(rent_price + " تومان");
    }

    private void setUpMapIfNeeded() {
        if (mMap == null) {

            SupportMapFragment mapFragment = ((SupportMapFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.map));
            mapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    // The camera is centred on the passenger at zoom 15. The markers then read
                    // origins_latlang and destination_latlang at the moment the map becomes ready.
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(globalVar.my_latitude, globalVar.my_longitude),15));
                    mMap = googleMap;
                    mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                        @Override
                        public void onCameraChange(CameraPosition cameraPosition) {
                        }

                    });

                    mMap.addMarker(new MarkerOptions()
                            .position(new LatLng(globalVar.origins_latlang[0],globalVar.origins_latlang[1]))
                            .icon(origins_icon));
                    mMap.addMarker(new MarkerOptions()
                            .position(new LatLng(globalVar.destination_latlang[0],globalVar.destination_latlang[1]))
                            .icon(destination_icon));

                }
            });
        }
    }
    public void go_to_my_location() {
        if (mMap != null) {
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(globalVar.my_latitude, globalVar.my_longitude), 15));
        }
    }
    public void goto_passenger_activity(View view) {
        Intent i = new Intent(this, PassengerGoogleActivity.class);
        startActivity(i);
    }

    public void get_taxi_with_cash(View v) {
        // The button is disabled before the request so that a second tap can't send a duplicate;
        // nothing on this screen enables it again.
        v.setEnabled(false);

        Toast.makeText(this, "لطفا کمی صبر کنید", Toast.LENGTH_LONG).show();
        get_taxi("cash");
    }

    public void get_taxi_with_charge(View v) {
        Toast.makeText(this, "در حال حاضر امکان پرداخت آنلاین فعال نیست", Toast.LENGTH_LONG).show();
    }
    public void get_taxi(String pay_model) {
        Log.i("mhk","get_taxi in passengerShowRentActivity runed");
        String origins_address = "";
        String destination_address = "";
        try {
            // Encoded the same way as in PassengerShowRentActivity: UTF-8, with spaces turned into
            // "+". Empty strings are sent if encoding throws.
            origins_address = URLEncoder.encode(globalVar.origins_address, "utf-8");
            destination_address = URLEncoder.encode(globalVar.destination_address, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Same field order and "lat,lng" form as PassengerShowRentActivity; for example,
        // "&origins_latlng=35.7,51.4".
        String http_query =     "mob="+globalVar.mobile_number+"&unique_id="+globalVar.unique_id+
                "&destination_latlng=" + globalVar.destination_latlang[0] + "," + globalVar.destination_latlang[1] +
                "&origins_latlng=" + globalVar.origins_latlang[0] + "," + globalVar.origins_latlang[1] +
                "&latitude="+globalVar.my_latitude+"&longitude="+globalVar.my_longitude+
                "&destination_address=" + destination_address + "&origins_address=" + origins_address;

        globalVar.engine(this,"taxima-get-taxi",http_query,"");

    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so back opens PassengerGoogleActivity instead of
        // finishing this screen, the same target as retrun_back.
        Intent i = new Intent(this,PassengerGoogleActivity.class);
        startActivity(i);
    }


    public void retrun_back(View view) {
        Intent i = new Intent(this,PassengerGoogleActivity.class);
        startActivity(i);
    }
}
