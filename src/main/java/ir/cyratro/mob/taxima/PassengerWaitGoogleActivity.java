/*
 * Shows the waiting screen with a Google map centred on the user's stored coordinates, and on
 * cancel or back starts PassengerGoogleActivity. The map arrives asynchronously through
 * getMapAsync, and mMap is only set inside onMapReady. So go_to_my_location, called straight after
 * setup in onCreate, finds mMap still null on a first run and does nothing; the first centring
 * comes from onMapReady itself.
 */
package ir.cyratro.mob.taxima;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public class PassengerWaitGoogleActivity extends AppCompatActivity {
    global globalVar = global.getInstance();
    /**
     * Null until onMapReady runs; each use checks it first.
     */
    private GoogleMap mMap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        global.overrideFont(getApplicationContext(), "SERIF", "Yekan.ttf");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_passenger_wait_google);
        setUpMapIfNeeded();
        go_to_my_location();
        TextView txt_waiting_title = (TextView)findViewById(R.id.txt_waiting_title);
        txt_waiting_title.setText(globalVar.waiting_title);
    }

    private void setUpMapIfNeeded() {
        // Once the map is stored, this guard stops a second getMapAsync request.
        if (mMap == null) {
            ((SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    // The coordinates are read when the callback fires, not when setup began; zoom
                    // 15 matches go_to_my_location.
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(globalVar.my_latitude, globalVar.my_longitude), 15));
                    mMap = googleMap;
                    // The listener's body is empty, so registering it changes nothing else on this
                    // screen.
                    mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener()
                    {
                        @Override
                        public void onCameraChange(CameraPosition cameraPosition)
                        {
                        }
                    });
                }
            });

        }
    }

    /**
     * The null check makes this a no-op when called before the map is ready, instead of throwing.
     */
    public void go_to_my_location()
    {
        if (mMap!=null) {
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(globalVar.my_latitude, globalVar.my_longitude), 15));
        }
    }

    /**
     * Starts PassengerGoogleActivity without finishing this screen; back does the same.
     */
    public void cancel(View v)
    {
        Intent intent = new Intent(this, PassengerGoogleActivity.class);
        this.startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, PassengerGoogleActivity.class);
        this.startActivity(intent);
    }
}
