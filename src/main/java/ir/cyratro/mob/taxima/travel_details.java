/*
 * Runs a two-step pick of trip endpoints from the map centre. save_pointer_origins stores the
 * centre as the origin, moves the camera and switches to the destination pointer.
 * save_pointer_destination then stores the destination. A latitude of 0 in origins_latlang marks
 * the origin as not chosen, so every show and save step falls back to the origin step while it is
 * zero. The center helper lets each step work with either map type.
 */
package ir.cyratro.mob.taxima;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

/**
 * Picks the origin and then the destination from the map centre. mMap (or, on the OpenStreetMap
 * screens, osm) and the pointer and panel views must be assigned before any method runs.
 */
public class travel_details {


    public GoogleMap mMap;
    public MapView osm;

    ImageView pointer_origins, pointer_destination;
    TextView ETOrigins_address, ETDestination;
    RelativeLayout RL_origins, RL_destination;

    /**
     * Index 0 holds latitude and index 1 holds longitude. Both arrays start at 0, and the other
     * methods read 0 as unset.
     */
    public double[] origins_latlang = new double[2];
    public double[] destination_latlang = new double[2];

    /**
     * Zeroing both points here means returning to the origin step always discards an earlier
     * destination too.
     */
    public void show_pointer_origins(){
        origins_latlang[0] = 0;
        origins_latlang[1] = 0;
        destination_latlang[0] = 0;
        destination_latlang[1] = 0;

        pointer_origins.setVisibility(View.VISIBLE);
        RL_origins.setVisibility(View.VISIBLE);
        pointer_destination.setVisibility(View.GONE);
        RL_destination.setVisibility(View.GONE);



    }

    public void save_pointer_origins(){

        // If the origin pointer was hidden, both points are zeroed before the centre is read.
        if (pointer_origins.getVisibility() != View.VISIBLE)
            show_pointer_origins();

        origins_latlang[0] = center().latitude;
        origins_latlang[1] = center().longitude;

        pointer_origins.setVisibility(View.GONE);
        RL_origins.setVisibility(View.GONE);

            // Shifts the view 0.003 degrees of latitude north, about 330 m, so the destination
            // pointer does not open on the spot just saved. The Google branch also sets zoom 15,
            // while the osmdroid branch keeps the current zoom.
            if (mMap != null)
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(mMap.getCameraPosition().target.latitude + 0.003,
                    mMap.getCameraPosition().target.longitude), 15));
            else
                osm.getController().animateTo(new GeoPoint(center().latitude + 0.003, center().longitude));

        // A saved centre at exactly latitude 0 counts as unset, so this call would send the user
        // back to the origin step.
        show_pointer_destination();

    }

    public void show_pointer_destination(){

        if (origins_latlang[0] == 0)
            show_pointer_origins();
        else {
            pointer_destination.setVisibility(View.VISIBLE);
            RL_destination.setVisibility(View.VISIBLE);
        }


    }

    /**
     * Returns true only when a destination was stored. False means no origin was set yet; in that
     * case the screen has gone back to the origin step and a long toast was shown.
     */
    public boolean save_pointer_destination(Context context){

        boolean res = false;

        if (origins_latlang[0] == 0) {
            show_pointer_origins();
            Toast.makeText(context, "لطفا اول مبدا را مشخص کنید", Toast.LENGTH_LONG).show();
        }
        else {
            if (pointer_destination.getVisibility() != View.VISIBLE)
                show_pointer_destination();

            destination_latlang[0] = center().latitude;
            destination_latlang[1] = center().longitude;

            pointer_destination.setVisibility(View.GONE);
            RL_destination.setVisibility(View.GONE);

            res = true;
        }

        return res;
    }

    /**
     * The map centre: the Google camera target, or the osmdroid map's centre where there is no
     * GoogleMap.
     */
    private LatLng center() {
        if (mMap != null)
            return mMap.getCameraPosition().target;
        IGeoPoint c = osm.getMapCenter();
        return new LatLng(c.getLatitude(), c.getLongitude());
    }

}
