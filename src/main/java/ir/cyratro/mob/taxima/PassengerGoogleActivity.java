/*
 * Runs the passenger map screen. On start it sends a version check and offers an update when the
 * server's result is not "ok". It then waits for the map to become ready, and from then on each
 * camera move reverse-geocodes the map centre into the origin or destination text, whichever panel
 * is visible, and asks the server for taxis near that centre. travel_details_obj holds the chosen
 * origin and destination points, and map_marker_update redraws them together with the taxis each
 * time they change. Once both points are set, get_taxi copies them into the shared global object,
 * sends the fare request through its engine and opens the waiting screen. A drawer menu, favourite
 * places saved in shared preferences and a map-type picker hang off the same map.
 */
package ir.cyratro.mob.taxima;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlaceAutocomplete;
import com.google.android.gms.location.places.ui.PlaceSelectionListener;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rebus.bottomdialog.BottomDialog;

/**
 * As a PlaceSelectionListener, a picked place goes to onPlaceSelected, which does the same work as
 * the RESULT_OK branch of onActivityResult.
 */
public class PassengerGoogleActivity extends AppCompatActivity
        implements PlaceSelectionListener {
    /**
     * Null until onMapReady runs, so the methods that check it for null do nothing before then.
     */
    private GoogleMap mMap;
    /**
     * Shared singleton that holds the server address, the user's mobile number and id, the current
     * location and the trip fields that get_taxi fills in.
     */
    global globalVar = global.getInstance();
    /**
     * Set by the first back press and cleared by a runnable posted 2000 ms later; a second press
     * while it is true leaves the app.
     */
    boolean doubleBackToExitPressedOnce = false;
    /**
     * Holds the title of the drawer row tapped last.
     */
    String dokme_txt = "";
    /**
     * Holds the origin and destination as [latitude, longitude] arrays, where a latitude of 0
     * means the point is not set yet; it also gets the map and the pointer and panel views.
     */
    travel_details travel_details_obj = new travel_details();
    /**
     * The last "onlines" array from the taxi lookup, or null before the first reply; each element
     * must carry "latitude" and "longitude".
     */
    JSONArray online_taxi = null;
    /**
     * Pixel offsets of the centre pointers, worked out once from the layout size; a y of 0 means
     * they have not been measured yet.
     */
    int pointer_x = 0;
    int pointer_origins_y = 0;
    int pointer_destination_y = 0;

    /**
     * Matched in onActivityResult to pick out the autocomplete result.
     */
    int PLACE_AUTOCOMPLETE_REQUEST_CODE = 1;
    get_geocoding_address getGeocodingAddress;
    /**
     * The camera listener and the place-search paths write into this view or into ETDestination,
     * depending on whether RL_origins is visible.
     */
    TextView ETOrigins_address;
    TextView ETDestination;
    Context context;
    /**
     * While this origin panel is visible, map moves and searches edit the origin; otherwise they
     * edit the destination.
     */
    RelativeLayout RL_origins;
    ImageButton MyLocationButton;
    ImageButton DrawerButton;
    /**
     * A new dialog is built on each call to buttom_dialog.
     */
    BottomDialog bottomDialog;
    String[] passenger_info_arr;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private String[] mDrawerTitles;
    ImageView star_img;
    ImageView star_img_d;
    ImageView favorite;
    /**
     * In-memory copy of the favourites as "name/lat/lng" strings, stored comma-joined under the
     * preference key "mylist".
     */
    private List<String> favlist = new ArrayList<>();
    /**
     * The "result" string of the version check; any value other than "ok" opens update_dialog.
     */
    String app_state;
    /** The screen's one Volley queue: the version check and every taxi lookup share it. */
    RequestQueue requestQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The font override runs before super.onCreate and setContentView, so it is in place
        // before the layout is inflated.
        global.overrideFont(getApplicationContext(), "SERIF", "Yekan.ttf");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_passenger_google);
        context = this;
        getGeocodingAddress = new get_geocoding_address();
        // getMapAsync returns at once, so mMap is still null for the rest of onCreate.
        setUpMapIfNeeded();
        // Reads this package's own version code, which is stored in global.version and sent as
        // app_version.
        PackageManager pm = this.getPackageManager();
        PackageInfo info = null;
        try {
            info = pm.getPackageInfo("ir.cyratro.mob.taxima", PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        global.version = info.versionCode;
        requestQueue = Volley.newRequestQueue(context);
        // The query is built by plain concatenation, e.g. site_url +
        // "/taxima-version-check/?mob=...&unique_id=...&latitude=...&longitude=...&app_version=N&app_model=passenger";
        // none of the values are URL-encoded.
        String http_query = globalVar.site_url + "/taxima-version-check/?";
        http_query += "mob=" + globalVar.mobile_number;
        http_query += "&unique_id=" + globalVar.unique_id;
        http_query += "&latitude=" + globalVar.my_latitude;
        http_query += "&longitude=" + globalVar.my_longitude;
        http_query += "&app_version=" + info.versionCode;
        http_query += "&app_model=passenger";
        Log.i("mhk", "http_query:" + http_query);
        // With only a URL and the two listeners, Volley sends this as a GET with no body.
        JsonObjectRequest request = new JsonObjectRequest(http_query, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    Log.i("mhk", "response:" + response);
                    app_state = response.getString("result");
                    System.out.println(app_state);
                    // A result such as "update" opens the dialog; a reply without "result" throws
                    // JSONException, which is logged, and no dialog appears.
                    if (!app_state.contentEquals("ok")) {
                        update_dialog();
                    }


                } catch (JSONException e) {
                    Log.i("mhk", "error in online_taxi ");
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network failure is only logged, so the screen keeps working without the
                // version prompt.
                Log.i("mhk", "error in online_taxi onErrorResponse: " + error);
            }
        });
        requestQueue.add(request);
        // With mMap still null, these two calls only reset the origin star icon; onMapReady moves
        // the camera itself.
        go_to_my_location();
        map_marker_update();



        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        
        
        ImageView IMGDrawer = (ImageView) findViewById(R.id.img_btn_drawer);
        IMGDrawer.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The drawer slides in from the right edge, so the button toggles
                        // Gravity.RIGHT.
                        if (mDrawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                            mDrawerLayout.closeDrawer(Gravity.RIGHT);
                        } else {
                            mDrawerLayout.openDrawer(Gravity.RIGHT);
                        }

                    }
                }
        );
        // The titles and the drawable names are parallel arrays: MyAdapter reads img[position] for
        // each title, so the image array must be at least as long.
        mDrawerTitles = getResources().getStringArray(R.array.dokmeha);
        String[] drawerImages = getResources().getStringArray(R.array.dokmeha_img);
        
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        
        mDrawerList = (ListView) findViewById(R.id.left_drawer);

        ArrayAdapter<String> adapter = new MyAdapter(this, R.layout.drawer_list_item, R.id.textView_caption, mDrawerTitles, drawerImages);

        mDrawerList.setAdapter(adapter);
        mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int post, long id) {
                dokme_txt = getResources().getStringArray(R.array.dokmeha)[post];
                // Positions follow the order of the dokmeha array; any position past 6 does
                // nothing.
                switch (post) {
                    case 0://تنظیمات
                        startActivity(new Intent(PassengerGoogleActivity.this,SettingsActivity.class));
                        break;
                    case 1://افزایش موجودی
                        startActivity(new Intent(PassengerGoogleActivity.this,PassengerChargeActivity.class));
                        break;
                    case 2://تماس با ما
                        startActivity(new Intent(PassengerGoogleActivity.this,ContactActivity.class));
                        break;
                    case 3://معرفی به دیگران
                        share_app(context);
                        break;
                    case 4://تاریخچه
                        startActivity(new Intent(PassengerGoogleActivity.this,TravelArchiveActivity.class));
                        break;
                    case 5://تماس با آژانس
                        // A leading "0" is put in front of the stored centre number. ACTION_DIAL
                        // only opens the dialer with the number filled in and does not place the
                        // call.
                        Uri call = Uri.parse("tel:0" + globalVar.center_tel);
                        Intent callIntent = new Intent(Intent.ACTION_DIAL, call);
                        callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(callIntent);
                        break;
                    case 6://حالت نقشه
                        buttom_dialog();
                        break;
                    default:
                        break;
                }


            }
        });

        // mMap may still be null here; onMapReady assigns it to travel_details_obj again once the
        // map exists.
        travel_details_obj.mMap = mMap;
        travel_details_obj.pointer_origins = (ImageView) findViewById(R.id.pointer_origins);
        travel_details_obj.pointer_destination = (ImageView) findViewById(R.id.pointer_destination);
        travel_details_obj.RL_origins = (RelativeLayout) findViewById(R.id.RL_origins);
        travel_details_obj.RL_destination = (RelativeLayout) findViewById(R.id.RL_destination);
        RL_origins = (RelativeLayout) findViewById(R.id.RL_origins);
        ETOrigins_address = (TextView) findViewById(R.id.ETOrigins_address);
        ETDestination = (TextView) findViewById(R.id.ETDestination);
    }


    /**
     * Returns without doing anything once a map is held. The callback runs later on the main
     * thread, moves the camera to the stored location at zoom 15 and stores the map both here and
     * in travel_details_obj. The camera listener is only installed when fine or coarse location is
     * granted, so without either permission the address text and the taxi markers never update.
     */
    private void setUpMapIfNeeded() {
        if (mMap == null) {
            star_img = (ImageView) findViewById(R.id.star_origins);
            Resources res = getResources();
            int resId = res.getIdentifier("ic_star_border", "drawable", getPackageName());

            // A resource id that getIdentifier finds nowhere would be 0.
            star_img.setImageResource(resId);

            ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map))
                    .getMapAsync(new OnMapReadyCallback() {
                        @Override
                        public void onMapReady(GoogleMap googleMap) {
                            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(globalVar.my_latitude, globalVar.my_longitude), 15));

                            mMap = googleMap;
                            travel_details_obj.mMap = mMap;
                            if (ActivityCompat.checkSelfPermission(PassengerGoogleActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(PassengerGoogleActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                                mMap.setMyLocationEnabled(true);
                                mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {

                                    @Override
                                    public void onCameraChange(CameraPosition cameraPosition) {
                                        // Each camera stop rewrites the address of the point being
                                        // edited from the new centre and starts a fresh taxi
                                        // lookup around it.
                                        if (RL_origins.getVisibility() == View.VISIBLE) {
                                            getGeocodingAddress.get_address_components(context, ETOrigins_address, cameraPosition.target.latitude, cameraPosition.target.longitude);
                                        } else {
                                            getGeocodingAddress.get_address_components(context, ETDestination, cameraPosition.target.latitude, cameraPosition.target.longitude);
                                        }
                                        show_online_taxi(cameraPosition.target.latitude, cameraPosition.target.longitude);
                                    }
                                });
                            }
                        }
                    });

        }

    }

    /**
     * Sends both the user's own location and the camera centre (pointer_latitude and
     * pointer_longitude). On success it replaces online_taxi and redraws every marker.
     */
    public void show_online_taxi(final Double lat, final Double lng) {
        String http_query = globalVar.site_url + "/taxima-online-taxi/?";
        http_query += "mob=" + globalVar.mobile_number;
        http_query += "&unique_id=" + globalVar.unique_id;
        http_query += "&latitude=" + globalVar.my_latitude;
        http_query += "&longitude=" + globalVar.my_longitude;
        http_query += "&pointer_latitude=" + lat;
        http_query += "&pointer_longitude=" + lng;
        http_query += "&app_model=" + globalVar.app_model;
        Log.i("mhk", "http_query:" + http_query);
        JsonObjectRequest request = new JsonObjectRequest(http_query, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    Log.i("mhk", "response:" + response);
                    // A reply without "onlines" throws, so online_taxi keeps its old array and no
                    // redraw happens.
                    online_taxi = response.getJSONArray("onlines");
                    Log.i("mhk", "online_taxi :" + online_taxi);
                    map_marker_update();
                } catch (JSONException e) {
                    Log.i("mhk", "error in online_taxi ");
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("mhk", "error in online_taxi onErrorResponse: " + error);
            }
        });
        // Each lookup times out after 5000 ms and is never retried (0 retries).
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(request);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        pointer_set_location();
    }

    /**
     * While either y is 0, x is half the content width and each y is half the height minus that
     * pointer's height, which puts the pointer's bottom-left corner at the centre; e.g. 1080x1600
     * content with a 120 px pointer gives x 540 and y 680. Origin and destination markers use
     * anchor (0, 1) to match that corner. If the views are not measured yet the y values stay 0
     * and are worked out on the next call.
     */
    public void pointer_set_location() {
        RelativeLayout normal_content = (RelativeLayout) findViewById(R.id.normal_content);
        ImageView pointer_origins = (ImageView) findViewById(R.id.pointer_origins);
        ImageView pointer_destination = (ImageView) findViewById(R.id.pointer_destination);
        if (pointer_origins_y == 0 || pointer_destination_y == 0) {
            pointer_x = normal_content.getWidth() / 2;
            pointer_origins_y = (normal_content.getHeight() / 2) - pointer_origins.getHeight();
            pointer_destination_y = (normal_content.getHeight() / 2) - pointer_destination.getHeight();
        }

        // Fresh params carry only these margins, so each call replaces the pointer's earlier
        // layout params.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(pointer_x, pointer_origins_y, 0, 0);
        pointer_origins.setLayoutParams(params);

        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(pointer_x, pointer_destination_y, 0, 0);
        pointer_destination.setLayoutParams(params);
    }

    /**
     * Every call resets the origin star to its outline icon. Once the map exists it clears all
     * markers and then adds back the origin, the destination and one marker per online taxi,
     * finishing by placing the pointers again.
     */
    public  void map_marker_update(){

        star_img = (ImageView) findViewById(R.id.star_origins);
        Resources res = getResources();
        int resId = res.getIdentifier("ic_star_border", "drawable", getPackageName());

        star_img.setImageResource(resId);
        Log.i("mhk", "map_marker_update runed");
        // One MarkerOptions is reused for all markers; each addMarker call takes the position and
        // icon set just before it.
        if (mMap != null) {
            mMap.clear();
            MarkerOptions markerOptions = new MarkerOptions();
            // A latitude of 0 means "not set", so unset points get no marker.
            if (travel_details_obj.origins_latlang[0] != 0) {
                BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(R.drawable.pointer_setorigins);
                markerOptions.position(new LatLng(travel_details_obj.origins_latlang[0], travel_details_obj.origins_latlang[1]))
                        .icon(icon)
                        .anchor(0.0f, 1);
                mMap.addMarker(markerOptions);
            }

            if (travel_details_obj.destination_latlang[0] != 0) {
                BitmapDescriptor  icon = BitmapDescriptorFactory.fromResource(R.drawable.pointer_setdestinations);
                markerOptions.position(new LatLng(travel_details_obj.destination_latlang[0], travel_details_obj.destination_latlang[1]))
                        .icon(icon)
                        .anchor(0.0f, 1);
                mMap.addMarker(markerOptions);
            }
            Log.i("mhk", "online_taxi!=null:" + (online_taxi != null));
            if (online_taxi != null) {
                BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(R.drawable.taxi_y);
                Log.i("mhk", "map_marker_update: ");
                double latitude = 0;
                double longitude = 0;
                for (int i = 0; i < online_taxi.length(); i++) {
                    try {
                        JSONObject o = online_taxi.getJSONObject(i);
                        latitude = o.getDouble("latitude");
                        longitude = o.getDouble("longitude");

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Taxi icons are anchored at bottom-centre (0.5, 1), unlike the bottom-left
                    // anchor of the trip markers.
                    markerOptions.position(new LatLng(latitude, longitude))
                            .icon(icon)
                            .anchor(0.5f, 1);
                    mMap.addMarker(markerOptions);
                }

            }
            pointer_set_location();
        }



    }

    @Override
    public void onPlaceSelected(Place place) {
        Log.i("mhk", "Place Selected: " + place.getName());
        LatLng location = place.getLatLng();

        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.latitude, location.longitude), 15));
        RelativeLayout searchLayout = (RelativeLayout) findViewById(R.id.RL_autocomplate);
        DrawerButton = (ImageButton) findViewById(R.id.img_btn_drawer);
        MyLocationButton = (ImageButton) findViewById(R.id.my_location);
        searchLayout.setVisibility(View.GONE);
        DrawerButton.setVisibility(View.VISIBLE);
        MyLocationButton.setVisibility(View.VISIBLE);
        if (RL_origins.getVisibility() == View.VISIBLE) {
            ETOrigins_address.setText(place.getName());

        } else {
            ETDestination.setText(place.getName());

        }

    }

    @Override
    public void onError(Status status) {
        Log.e("mhk", "onError: Status = " + status.toString());
        Toast.makeText(this, "Place selection failed: " + status.getStatusMessage(),
                Toast.LENGTH_SHORT).show();
    }

    /**
     * Does nothing but warn, with a toast asking for both points, until the origin and destination
     * latitudes are both non-zero. It then encodes both address texts, builds a form-style query
     * without the site address, stores the raw texts and coordinates in globalVar, hands the query
     * to globalVar.engine under "taxima-get-rent" and opens the waiting screen. The view argument
     * is not read, so save_pointer_destination passes null.
     */
    public void get_taxi(View view) {
        Log.i("mhk", "get_taxi runed");
        if (travel_details_obj.origins_latlang[0] == 0 || travel_details_obj.destination_latlang[0] == 0) {
            Toast.makeText(this, "لطفا مبدا و مقصد را ممشخص کنید", Toast.LENGTH_LONG).show();
        } else {
            TextView ETDestination = (TextView) findViewById(R.id.ETDestination);
            String destination = ETDestination.getText().toString();
            TextView ETOrigins_address = (TextView) findViewById(R.id.ETOrigins_address);
            String origins_address = ETOrigins_address.getText().toString();
            try {
                // UTF-8 form encoding turns a space into "+" and each non-ASCII byte into "%XX",
                // so Persian addresses can go into the query string.
                origins_address = URLEncoder.encode(origins_address, "utf-8");
                destination = URLEncoder.encode(destination, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            String http_query = "mob=" + globalVar.mobile_number + "&unique_id=" + globalVar.unique_id;
            http_query += "&destination_address=" + destination;
            // Coordinates are sent as "lat,lng", e.g. "35.7,51.4" for a destination at [35.7,
            // 51.4].
            http_query += "&destination_gps=" + travel_details_obj.destination_latlang[0] + "," + travel_details_obj.destination_latlang[1];
            http_query += "&origins_address=" + origins_address;
            http_query += "&origins_gps=" + travel_details_obj.origins_latlang[0] + "," + travel_details_obj.origins_latlang[1];
            http_query += "&latitude=" + globalVar.my_latitude + "&longitude=" + globalVar.my_longitude;
            // globalVar keeps the address text shown on screen; each request encodes it once.
            globalVar.origins_address = ETOrigins_address.getText().toString();
            globalVar.origins_latlang[0] = travel_details_obj.origins_latlang[0];
            globalVar.origins_latlang[1] = travel_details_obj.origins_latlang[1];
            globalVar.destination_address = ETDestination.getText().toString();
            globalVar.destination_latlang[0] = travel_details_obj.destination_latlang[0];
            globalVar.destination_latlang[1] = travel_details_obj.destination_latlang[1];
            // The globals are filled in before engine is called and before the waiting screen
            // starts.
            globalVar.waiting_title = "دریافت کرایه سفر";
            globalVar.engine(this, "taxima-get-rent", http_query, "");
            Intent intent = new Intent(getApplicationContext(), PassengerWaitGoogleActivity.class);
            startActivity(intent);
        }
    }

    public void show_pointer_origins(View view) {
        // The marker redraw lets the new pointer state show on the map at once.
        travel_details_obj.show_pointer_origins();
        map_marker_update();
    }

    public void save_pointer_origins(View view) {
        // The redraw after saving makes the new origin marker appear.
        travel_details_obj.save_pointer_origins();
        map_marker_update();
    }

    public void show_pointer_destination(View view) {
        // Only toggles the destination pointer; no markers are redrawn here.
        travel_details_obj.show_pointer_destination();

    }

    public void save_pointer_destination(View view) {
        // The fare request goes out at once, but only when travel_details_obj reports that the
        // destination was saved.
        if (travel_details_obj.save_pointer_destination(this)) {
            map_marker_update();
            get_taxi(null);
        }
    }


    /**
     * Before the map is ready this does nothing; afterwards it resets the origin star and animates
     * to the stored location at zoom 15.
     */
    public void go_to_my_location() {
        if (mMap != null) {
            star_img = (ImageView) findViewById(R.id.star_origins);
            Resources res = getResources();
            int resId = res.getIdentifier("ic_star_border", "drawable", getPackageName());

            star_img.setImageResource(resId);
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(globalVar.my_latitude, globalVar.my_longitude), 15));
        }
    }

    public void go_to_my_location_view(View view) {
        go_to_my_location();
    }

    /**
     * Sends the installed APK file of this app through ACTION_SEND with the package-archive MIME
     * type, behind a chooser. Any failure, such as a missing package, is caught and logged under
     * the "ShareApp" tag.
     */
    public void share_app(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), 0);
            File srcFile = new File(ai.publicSourceDir);
            Intent share = new Intent();
            share.setAction(Intent.ACTION_SEND);
            share.setType("application/vnd.android.package-archive");
            share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(srcFile));
            context.startActivity(Intent.createChooser(share, "ارسال برنامه تاکسی ما"));
        } catch (Exception e) {
            Log.e("ShareApp", e.getMessage());
        }
    }

    /**
     * Every press first goes back to origin mode, redraws and recentres. Presses at 0 s and 1.5 s
     * leave the app; presses at 0 s and 2.5 s are each handled as a first press.
     */
    @Override
    public void onBackPressed() {
        travel_details_obj.show_pointer_origins();
        map_marker_update();
        go_to_my_location();

        if (doubleBackToExitPressedOnce) {
            // Leaving starts MainActivity with CLEAR_TOP and exit_app set to true, so that screen
            // is brought to the top with the exit flag.
            super.onBackPressed();
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("exit_app", true);
            startActivity(intent);
            return;
        }
        this.doubleBackToExitPressedOnce = true;
        Toast.makeText(this, "لطفا برای خروج دکمه برگشت  را دوبار کلیک کنید", Toast.LENGTH_SHORT).show();
        // A first press also closes the right-hand drawer if it is open.
        if (mDrawerLayout.isDrawerOpen(Gravity.RIGHT)) {
            mDrawerLayout.closeDrawer(Gravity.RIGHT);
        }

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                doubleBackToExitPressedOnce = false;
            }
        }, 2000);
    }


    /**
     * Drawer adapter that pairs each title with the drawable whose name sits at the same index in
     * img.
     */
    private class MyAdapter extends ArrayAdapter<String> {
        String[] titles;
        String[] img;


        public MyAdapter(Context context, int resource, int textViewResourceId,
                         String[] strings, String[] img) {

            super(context, resource, textViewResourceId,strings);
            titles = strings;
            this.img = img;
        }


        @Override

        public View getView(int position, View convertView, ViewGroup parent) {

            LayoutInflater inflater =


                    (LayoutInflater) PassengerGoogleActivity.this.getSystemService(

                            Context.LAYOUT_INFLATER_SERVICE);
            View row;


            // A new row is inflated on every call and convertView is never reused.
            row = inflater.inflate(R.layout.drawer_list_item, parent, false);

            Log.i("mhk",row+":row");
            // The image is looked up by resource name; getIdentifier gives 0 for a name it cannot
            // find.
            int resId = getResources().getIdentifier(img[position], "drawable", getPackageName());
            ImageView drawer_item_icon = (ImageView)row.findViewById(R.id.drawer_item_icon);
            drawer_item_icon.setImageResource(resId);
            TextView caption_txt = (TextView)row.findViewById(R.id.textView_caption);
            caption_txt.setText(titles[position]);


            return row;

        }

    }

    /**
     * Shows the search overlay and starts the autocomplete overlay activity; the picked place
     * comes back through onActivityResult under PLACE_AUTOCOMPLETE_REQUEST_CODE.
     */
    public void search(View view) {
        RelativeLayout searchLayout = (RelativeLayout) findViewById(R.id.RL_autocomplate);
        DrawerButton = (ImageButton) findViewById(R.id.img_btn_drawer);
        MyLocationButton = (ImageButton) findViewById(R.id.my_location);

        Log.i("mhk", "search visible");
        searchLayout.setVisibility(View.VISIBLE);
        try {
            Intent intent =
                    new PlaceAutocomplete.IntentBuilder(PlaceAutocomplete.MODE_OVERLAY)
                            .build(this);
            startActivityForResult(intent, PLACE_AUTOCOMPLETE_REQUEST_CODE);
        } catch (GooglePlayServicesRepairableException |
                GooglePlayServicesNotAvailableException e) {
            // Autocomplete is unavailable; the search overlay closes again.
            searchLayout.setVisibility(View.GONE);
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PLACE_AUTOCOMPLETE_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                Place place = PlaceAutocomplete.getPlace(this, data);
                Log.i("mhk", "Place: " + place.getName());
                LatLng location = place.getLatLng();

                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.latitude, location.longitude), 15));
                RelativeLayout searchLayout = (RelativeLayout) findViewById(R.id.RL_autocomplate);
                DrawerButton = (ImageButton) findViewById(R.id.img_btn_drawer);
                MyLocationButton = (ImageButton) findViewById(R.id.my_location);
                searchLayout.setVisibility(View.GONE);
                DrawerButton.setVisibility(View.VISIBLE);
                MyLocationButton.setVisibility(View.VISIBLE);
                if (RL_origins.getVisibility() == View.VISIBLE) {
                    ETOrigins_address.setText(place.getName());

                } else {
                    ETDestination.setText(place.getName());

                }

            } else {
                // An error or a cancel closes the search overlay as well.
                findViewById(R.id.RL_autocomplate).setVisibility(View.GONE);
                // A cancel just closes the overlay, while RESULT_ERROR also logs the status
                // message.
                if (resultCode == PlaceAutocomplete.RESULT_ERROR) {
                    Status status = PlaceAutocomplete.getStatus(this, data);
                    Log.i("mhk", "Place error: " + status.getStatusMessage());
                }
            }
        }
    }

    /**
     * The dialog shows the current camera centre. Saving turns both star icons into filled stars,
     * and only names longer than 2 characters are stored, each as "name/lat/lng" followed by a
     * comma, e.g. "Home/35.7/51.4,". The dialog closes whether or not the name was saved.
     */
    public void add_to_fav_list (View view){

        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.add_to_favlist_dialogbox);
        dialog.setTitle("ثبت مکان های مورد علاقه");

        final EditText fav_name = (EditText) dialog.findViewById(R.id.get_favname);



        TextView lat_number = (TextView) dialog.findViewById(R.id.lat_address);
        TextView long_number = (TextView) dialog.findViewById(R.id.long_address);
        lat_number.setText("" + mMap.getCameraPosition().target.latitude);
        long_number.setText("" + mMap.getCameraPosition().target.longitude);

        Button dialogButton = (Button) dialog.findViewById(R.id.add_to_favlist);
        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {



                star_img = (ImageView) findViewById(R.id.star_origins);
                star_img_d = (ImageView) findViewById(R.id.star_destination);
                Resources res = getResources();
                int resId = res.getIdentifier("ic_star", "drawable", getPackageName());

                star_img.setImageResource(resId);
                star_img_d.setImageResource(resId);





                String favorite_name = String.valueOf(fav_name.getText());



                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PassengerGoogleActivity.this);
                // A null value means nothing has been stored under "mylist" yet.
                String locations = prefs.getString("mylist", null);

                if (locations==null){
                    if( favorite_name.length()>2){
                        // fav_list splits on "," and "/", so a name holding either character would
                        // shift the parts of its entry.
                        favlist.add(favorite_name + "/" + mMap.getCameraPosition().target.latitude + "/" + mMap.getCameraPosition().target.longitude);

                        StringBuilder csvList = new StringBuilder();
                        for (String s : favlist) {
                            csvList.append(s);
                            csvList.append(",");

                        }


                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("mylist", csvList.toString());
                        // apply() writes the preferences in the background, without waiting.
                        editor.apply();
                        Toast.makeText(getApplicationContext(),"مکان مورد نظر به لیست علاقه مندی ها اضافه شد",Toast.LENGTH_SHORT).show();

                    }

                }

                else {
                    if( favorite_name.length()>2){
                        // The stored list already holds this visit's favourites too, so the new one
                        // is added to it.
                        favlist = new ArrayList<>(Arrays.asList(locations.split(",")));
                        favlist.add(favorite_name + "/" + mMap.getCameraPosition().target.latitude + "/" + mMap.getCameraPosition().target.longitude);

                        StringBuilder csvList = new StringBuilder();
                        for (String s : favlist) {
                            csvList.append(s);
                            csvList.append(",");

                        }


                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("mylist", csvList.toString());
                        editor.apply();
                        Toast.makeText(getApplicationContext(),"مکان مورد نظر به لیست علاقه مندی ها اضافه شد",Toast.LENGTH_SHORT).show();

                    }

                }





                dialog.dismiss();
            }
        });


        dialog.show();

    }

    /**
     * Opens a full-screen light dialog that lists the saved names. A tap closes it and moves the
     * camera to that entry at zoom 15. With nothing stored, the list stays empty.
     */
    public void fav_list (View view){

        // These two lists run in step, so row i of the name list belongs to stored entry i.
        final List<String> favlist = new ArrayList<>();
        final List<String> favlist_name = new ArrayList<>();

        final Dialog dialog = new Dialog(context,android.R.style.Theme_Light);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.favlist_dialog);
        dialog.show();

        final ListView listView =(ListView) dialog.findViewById(R.id.list_of_favorite_location);

        SharedPreferences  pref = PreferenceManager.getDefaultSharedPreferences(PassengerGoogleActivity.this);
        String csvList = pref.getString("mylist", null);





        if(csvList!=null) {
            String[] array = csvList.split(",");

            for (int i=0;i<array.length;i++){

                // "Home/35.7/51.4" gives the name "Home" here, and its full string is kept in
                // favlist.
                favlist_name.add(array[i].split("/")[0]);
                favlist.add(array[i]);


            }

            final ArrayAdapter<String> adapter = new ArrayAdapter<String>(PassengerGoogleActivity.this,R.layout.favlist_item,R.id.my_favorite,favlist_name);
            // The adapter and click listener are attached in a posted runnable, so they run after
            // the dialog's views have been laid out.
            listView.post(new Runnable() {

                @Override

                public void run() {

                    listView.setAdapter(adapter);
                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {



                            String location_name = listView.getItemAtPosition(position).toString();

                            System.out.println(location_name);
                            // The tapped row's own stored entry; parts 1 and 2 are its latitude
                            // and longitude.
                            String[] favoriteLocation_position = favlist.get(position).split("/");



                            dialog.dismiss();
                            // For "Home/35.7/51.4", parts 1 and 2 move the camera to 35.7, 51.4.
                            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Double.parseDouble(favoriteLocation_position[1]),Double.parseDouble(favoriteLocation_position[2])), 15));



                        }
                    });

                }

            });



            
           



        }







    }

    /**
     * Offers three map types: normal, satellite, and normal with the traffic layer on. Returning
     * true marks the menu id as handled, and unknown ids return false.
     */
    public void buttom_dialog(){

        bottomDialog = new BottomDialog(PassengerGoogleActivity.this);
        bottomDialog.title("نوع نقشه را انتخاب کنید");
        bottomDialog.canceledOnTouchOutside(true);
        bottomDialog.cancelable(true);

        bottomDialog.inflateMenu(R.menu.menu_main);
        bottomDialog.setOnItemSelectedListener(new BottomDialog.OnItemSelectedListener() {
            @Override
            public boolean onItemSelected(int id) {
                switch (id) {
                    case R.id.noramal_map:
                        mMap.setTrafficEnabled(false);
                        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                        return true;
                    case R.id.satellite_map:
                        mMap.setTrafficEnabled(false);
                        mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                        return true;
                    case R.id.traffic_map:
                        mMap.setTrafficEnabled(true);
                        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                        return true;


                    default: return false;
                }
            }
        });
        bottomDialog.show();
    }

    /**
     * Asks the user to update. The positive button opens the store page, and the negative button
     * closes the screen and ends the process.
     */
    private void update_dialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setMessage("برای استفاده از امکانات لطفا به روز رسانی کنید");

        alertDialogBuilder.setPositiveButton("یه روز رسانی",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The store link opens only where an app handles the market scheme.
                        boolean isAppInstalled = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=ir.cyratro.mob.taxima"))
                                .resolveActivity(getPackageManager()) != null;

                        if(isAppInstalled) {

                            Intent goToMarket = new Intent(Intent.ACTION_VIEW)
                                    .setData(Uri.parse("market://details?id=ir.cyratro.mob.taxima"));
                            startActivity(goToMarket);

                        }

                        else {
                            // Without a market handler, the same app page opens in a browser
                            // instead.
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://cafebazaar.ir/app/ir.cyratro.mob.taxima/?l=fa"));
                            startActivity(browserIntent);
                        }

                    }
                });

        alertDialogBuilder.setNegativeButton("خروج",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // System.exit(0) ends the whole process, not just this activity.
                        finish();
                        System.exit(0);
                    }
                });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /** The screen's request queue stops with it, so its dispatcher threads end. */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        requestQueue.stop();
    }

    /**
     * Reports whether a package with the given name is installed, using the NameNotFoundException
     * from getPackageInfo to mean "not installed".
     */
    private boolean appInstalledOrNot(String uri) {
        PackageManager packageManager = getPackageManager();
        boolean app_installed = false;
        try {
            packageManager.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        }
        catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }
    






}
