/*
 * Shows a live map screen for a trip in progress: the driver's own position, the passenger, and
 * the trip's origin and destination as markers, with the passenger's name, fare and phone number
 * in text views. A Timer started in onCreate/onResume and stopped in onPause calls json_parser
 * every 5 seconds on the UI thread. json_parser reads the latest JSON held by the shared global
 * instance, updates that instance's passenger coordinates and redraws the markers. It hands each
 * entry of "msg_group" to the message parser classes, and switches to TaxiWaitGoogleActivity once
 * the passenger id comes back as 0. A right-side drawer menu opens other screens, shares the app
 * or dials the center.
 */
package ir.cyratro.mob.taxima;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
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

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaxiHavePassengerGoogleActivity extends AppCompatActivity {
    global globalVar = global.getInstance();
    /**
     * Set by the first back press and cleared by a Handler 2 seconds later; onBackPressed only
     * exits while it is still true.
     */
    boolean doubleBackToExitPressedOnce = false;
    Context context;
    private GoogleMap mMap; // Might be null if Google Play services APK is not available.
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    String dokme_txt = "";
    private String[] mDrawerTitles;
    /**
     * Replaced, not reused, each time polling restarts, because a cancelled Timer cannot schedule
     * new tasks.
     */
    Timer t = new Timer();
    /**
     * Guards timer() so that repeated start calls (onCreate followed by onResume) schedule only
     * one polling task.
     */
    boolean timer_started = false;
    /**
     * Filled by json_parser from the passenger's "mob" field; empty until the first successful
     * parse, so an early call dials just "tel:0".
     */
    String passenger_tel = "";
    float passenger_charge = 0.0f;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        global.overrideFont(getApplicationContext(), "SERIF", "Yekan.ttf");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_taxi_have_passenger_google);

        //keep screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // getMapAsync delivers the map later on the main thread, so on first creation mMap is
        // still null. The go_to_my_location and map_marker_update calls below therefore do nothing
        // the first time, and markers first appear when json_parser runs.
        setUpMapIfNeeded();
        context = this;
        go_to_my_location();
        map_marker_update();

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        ImageView IMGDrawer = (ImageView) findViewById(R.id.img_btn_drawer);
        IMGDrawer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The drawer is anchored on the right, so every open, close and state check here
                // and in onBackPressed uses Gravity.RIGHT.
                if (mDrawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                    mDrawerLayout.closeDrawer(Gravity.RIGHT);
                } else {
                    mDrawerLayout.openDrawer(Gravity.RIGHT);
                }
            }
        });

        // initializing
        mDrawerTitles = getResources().getStringArray(R.array.dokmeha);
        String[] drawerImages = getResources().getStringArray(R.array.dokmeha_img);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.left_drawer);
        // Set adapter to the list view
        ArrayAdapter<String> adapter = new MyAdapter(this, R.layout.drawer_list_item, R.id.textView_caption, mDrawerTitles, drawerImages);
        mDrawerList.setAdapter(adapter);
        // set list's click listener
        mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int post,
                                    long id) {
                // Stored only for reference; the switch below dispatches on the position, so the
                // order of the dokmeha array must match these cases.
                dokme_txt = getResources().getStringArray(R.array.dokmeha)[post];

                switch (post) {
                    case 0:
                        startActivity(new Intent(TaxiHavePassengerGoogleActivity.this, SettingsActivity.class));
                        break;
                    case 1:
                        startActivity(new Intent(TaxiHavePassengerGoogleActivity.this, PassengerChargeActivity.class));
                        break;
                    case 2:
                        startActivity(new Intent(TaxiHavePassengerGoogleActivity.this, ContactActivity.class));
                        break;
                    case 3:
                        share_app(context);
                        break;
                    case 4:
                        startActivity(new Intent(TaxiHavePassengerGoogleActivity.this, TravelArchiveActivity.class));
                        break;
                    case 5:
                        // A leading 0 is put in front of center_tel, so the stored number is
                        // expected without it, e.g. "21..." becomes "tel:021...". ACTION_DIAL only
                        // opens the dialer and places no call.
                        Uri uri = Uri.parse("tel:0" + globalVar.center_tel);
                        Intent i = new Intent(Intent.ACTION_DIAL, uri);
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(i);
                        break;
                }
            }
        });

        timer(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        setUpMapIfNeeded();
        go_to_my_location();
        timer(true);
    }

    /**
     * Requests the map from the {@link SupportMapFragment} if {@link #mMap} has not been set yet.
     * Once the map is ready, the camera moves to the current location, the my-location layer is
     * enabled and traffic is turned on whenever the camera changes.
     * <p>
     * Called from {@link #onResume()} as well, since {@link #onCreate(Bundle)} may not be called
     * again when the activity returns to the foreground.
     */
    private void setUpMapIfNeeded() {
        // Do a null check to confirm that we have not already instantiated the map.
        if (mMap == null) {
            // Try to obtain the map from the SupportMapFragment.
            SupportMapFragment fragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
            // The camera is animated with the callback's own map before mMap is assigned, so it
            // moves to the current location even though mMap was null until now.
            fragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(final GoogleMap googleMap) {
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(globalVar.my_latitude, globalVar.my_longitude), 15));
                    mMap = googleMap;
                    mMap.setMyLocationEnabled(true);
                    // Traffic is switched on inside the camera-change listener, so it is reapplied
                    // every time the user pans or zooms.
                    mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                        @Override
                        public void onCameraChange(CameraPosition cameraPosition) {
                            mMap.setTrafficEnabled(true);
                        }
                    });
                }

            });

        }
    }

    public void map_marker_update() {
        Log.i("mhk", "map_marker_update runed");
        if (mMap != null) {
            // All markers are cleared and rebuilt on each call, so each update shows only the
            // current positions, with no duplicate markers.
            mMap.clear();
            // A latitude of exactly 0 counts as "not set", so that marker is skipped; only index 0
            // is checked, not the longitude.
            if (globalVar.origins_latlang[0] != 0) {
                BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(R.drawable.pointer_origins);
                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.position(new LatLng(globalVar.origins_latlang[0], globalVar.origins_latlang[1])).icon(icon);
                mMap.addMarker(markerOptions);
            }
            if (globalVar.destination_latlang[0] != 0) {
                BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(R.drawable.pointer_destinations);
                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.position(new LatLng(globalVar.destination_latlang[0], globalVar.destination_latlang[1])).icon(icon);
                mMap.addMarker(markerOptions);
            }
            // The passenger marker likewise depends only on passenger_latitude being non-zero.
            if (globalVar.passenger_latitude != 0) {
                BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(R.drawable.me);
                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.position(new LatLng(globalVar.passenger_latitude, globalVar.passenger_longitude)).icon(icon);
                mMap.addMarker(markerOptions);
            }

            // The driver's own taxi marker is always added, even when my_latitude and my_longitude
            // are still 0.
            BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(R.drawable.taxi_black);
            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.position(new LatLng(globalVar.my_latitude, globalVar.my_longitude)).icon(icon);
            mMap.addMarker(markerOptions);

        }
    }


    public void timer(boolean run) {
        Log.i("mhk", run + ":run, " + timer_started + ":timer_started");
        // Starting only when not already started keeps a second call from adding a parallel task.
        // Stopping only when started makes a repeated timer(false) harmless.
        if (run == true && timer_started == false) {
            timer_started = true;
            t.cancel(); // ends the thread of the Timer this one replaces
            t = new Timer();
            // The first run comes 5000 ms after scheduling, then one every 5000 ms. After any
            // restart the screen waits 5 seconds before its first refresh.
            t.scheduleAtFixedRate(new TimerTask() {

                               @Override
                               public void run() {
                                   // TimerTask runs on the Timer's own background thread, while
                                   // json_parser touches views and the map, so the work is posted
                                   // to the UI thread.
                                   runOnUiThread(new Runnable() {

                                      @Override
                                      public void run() {
                                          globalVar.CheckLoggedIn(context, "");
                                          Log.i("mhk", "run timer");
                                          json_parser();
                                      }
                                   });
                               }
                            }
                    , 5000, 5000);
        } else if (run == false && timer_started == true) {
            // Resetting the flag lets the next onResume start a fresh Timer.
            timer_started = false;
            t.cancel();
        }
    }


    public void json_parser() {
        Log.i("mhk", "json_parser runed");
        try {
            // The parser index is captured on entry so the loop can tell whether it changed while
            // the data was empty.
            int json_parser_index = globalVar.jsonData_parser_index;
            String jsonData = "";
            // wait for data unless the parser index is unchanged and there is nothing to parse
            do {
                jsonData = globalVar.jsonData_get();
                // It returns at once when the index is unchanged and there is no data. It keeps
                // re-reading only while the data is empty and the index differs from the value on
                // entry.
                if (json_parser_index == globalVar.jsonData_parser_index && (jsonData == null || jsonData.equals(""))) {
                    return;
                }
            } while (jsonData == null || jsonData.equals(""));

            if (jsonData != null && jsonData.equals("") == false) {
                JSONObject object = new JSONObject(jsonData);
                //get passenger_info object
                JSONObject passenger_info = object.getJSONObject("passenger");
                // A user_id of 0 means the response carries no passenger. Polling is stopped
                // before the wait screen starts, so this activity no longer parses data in the
                // background.
                if (passenger_info.getInt("user_id") == 0) {
                    timer(false);
                    Intent look_for_taxi = new Intent(this, TaxiWaitGoogleActivity.class);
                    startActivity(look_for_taxi);
                    return;
                } else {
                    // These globals feed map_marker_update below, so the passenger marker moves
                    // with each parse.
                    globalVar.passenger_uid = passenger_info.getInt("user_id");
                    globalVar.passenger_latitude = passenger_info.getDouble("latitude");
                    globalVar.passenger_longitude = passenger_info.getDouble("longitude");
                    TextView passenger_name = (TextView) findViewById(R.id.passenger_name);
                    passenger_name.setText("نام مسافر:" + passenger_info.getString("first_name") + " " + passenger_info.getString("last_name"));
                    passenger_info.getString("rent");
                    TextView txt_rent = (TextView) findViewById(R.id.txt_rent);
                    txt_rent.setText("کرایه:" + passenger_info.getString("rent"));
                    passenger_tel = passenger_info.getString("mob");
                    // The origin and destination are written into the shared arrays that
                    // map_marker_update reads, so they must be set before the redraw just below.
                    globalVar.origins_latlang[0] = passenger_info.getDouble("origins_latitude");
                    globalVar.origins_latlang[1] = passenger_info.getDouble("origins_longitude");
                    globalVar.destination_latlang[0] = passenger_info.getDouble("destination_latitude");
                    globalVar.destination_latlang[1] = passenger_info.getDouble("destination_longitude");
                    map_marker_update();
                }

                // "msg_group" is required: a missing key throws and is caught below. By then the
                // passenger fields and markers above are already updated.
                JSONArray msg_group = object.getJSONArray("msg_group");
                Log.i("mhk", "msgGroup.length:" + msg_group.length());
                //loop array
                for (int msg_group_index = 0; msg_group_index < msg_group.length(); msg_group_index++) {
                    // Fresh parser instances are created for each message; nothing is carried
                    // between messages through them.
                    msg_parser_taxi msg_parser_taxi_class = new msg_parser_taxi();
                    msg_parser_passenger msg_parser_passenger_class = new msg_parser_passenger();
                    JSONObject msg_group_item = msg_group.getJSONObject(msg_group_index);
                    int msg_id = msg_group_item.getInt("id");
                    String date_expire = msg_group_item.getString("date_expire");
                    // The value is discarded, but getString still throws JSONException when the
                    // key is missing, which stops processing of this and all later messages.
                    msg_group_item.getString("date_submit");
                    String msg_text = msg_group_item.getString("msg");
                    Log.i("mhk", "msg date_expire :" + date_expire);
                    Log.i("mhk", "msg_text:" + msg_text);
                    JSONObject msg = msg_group_item.getJSONObject("msg");
                    String module = msg.getString("module");
                    Log.i("mhk", "msg module:" + module);
                    String info_text = msg.getString("info");
                    Log.i("mhk", "info_text:" + info_text);

                    // Messages whose module matches none of these cases are silently skipped.
                    switch (module) {
                        case "get-taxi":
                            // The nested "distance" and "duration" objects must each contain
                            // "text" and "value". Only the texts are passed on, together with the
                            // two addresses.
                            JSONObject distance_obj = msg.getJSONObject("info").getJSONObject("distance");
                            String distance_text = distance_obj.getString("text");
                            distance_obj.getString("value");
                            JSONObject duration_obj = msg.getJSONObject("info").getJSONObject("duration");
                            String duration_text = duration_obj.getString("text");
                            duration_obj.getString("value");

                            String origins_address = msg.getJSONObject("info").getString("origins_address");
                            String destination_addresses = msg.getJSONObject("info").getString("destination_addresses");
                            Log.i("mhk", "origins_address:" + origins_address + "  --- destination_addresses:" + destination_addresses);
                            msg_parser_taxi_class.get_taxi(TaxiHavePassengerGoogleActivity.this, msg_id, origins_address, destination_addresses, distance_text, duration_text);
                            break;
                        case "get-taxi-response-two":
                            String response_two_text = msg.getJSONObject("info").getString("text");
                            Log.i("mhk", "get-taxi-response-two text:" + response_two_text);
                            msg_parser_passenger_class.get_taxi_response_two(TaxiHavePassengerGoogleActivity.this, response_two_text);
                            break;
                        case "get-taxi-response-not-available":
                            String response_not_available_text = msg.getJSONObject("info").getString("text");
                            msg_parser_taxi_class.not_available_passenger(TaxiHavePassengerGoogleActivity.this, response_not_available_text);
                            break;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void go_to_my_location() {
        Log.i("mhk", "go to my location:" + globalVar.my_latitude + ", " + globalVar.my_longitude);
        // Does nothing until the map has been delivered; setUpMapIfNeeded's callback performs the
        // same camera move once it arrives.
        if (mMap != null) {
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(globalVar.my_latitude, globalVar.my_longitude), 15));
        }
    }

    /**
     * Takes a View so it can be used as a layout click handler; the view is ignored.
     */
    public void go_to_my_location_view(View v) {
        go_to_my_location();
    }

    /**
     * Shares the installed APK itself: its path comes from publicSourceDir and is sent as a file
     * Uri through a chooser. Any exception is logged and the share is abandoned.
     */
    public void share_app(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), 0);
            File srcFile = new File(ai.publicSourceDir);
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.setType("application/vnd.android.package-archive");
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(srcFile));
            context.startActivity(Intent.createChooser(intent, "ارسال برنامه تاکسی ما"));
        } catch (Exception e) {
            Log.e("ShareApp", e.getMessage());
        }
    }

    public void call_to_passenger(View v) {
        Log.i("mhk", "call_to_passenger runed");
        // The same leading 0 is used as for the center number, so the stored "mob" value is
        // expected without it.
        Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:0" + passenger_tel));
        callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(callIntent);
    }

    public void achieve_rent_cash(View v) {
        Log.i("mhk", "achieve_rent_cash runed");
        // The request goes through globalVar.engine with the driver's mobile number and unique_id,
        // status "achieve" and rent_model "cash". Its result is not read here; the screen shows
        // only a waiting message.
        globalVar.engine(this, "taxima-get-taxi", "mob=" + globalVar.mobile_number + "&unique_id=" + globalVar.unique_id + "&status=achieve&rent_model=cash", "");
        Toast.makeText(this, "لطفا کمی صبر کنید", Toast.LENGTH_LONG).show();
        Button Bgive_rent_cash = (Button) findViewById(R.id.Bgive_rent_cash);
        // The button text changes to the same waiting message, but the button stays enabled.
        Bgive_rent_cash.setText("لطفا کمی صبر کنید");
    }

    @Override
    protected void onPause() {
        super.onPause();

        Log.i("mhk", "onPause runed");
        // Stopping the timer here means no parsing or view updates happen while the activity is
        // not in the foreground.
        timer(false);
    }


    @Override
    public void onBackPressed() {
        // Second press within 2 seconds: finish this activity, then bring MainActivity back with
        // CLEAR_TOP and an "exit_app" extra that MainActivity is expected to act on.
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed();
            Intent i = new Intent(this, MainActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.putExtra("exit_app", true);
            startActivity(i);
            return;
        }

        this.doubleBackToExitPressedOnce = true;
        Toast.makeText(this, "لطفا برای خروج دکمه برگشت  را دوبار کلیک کنید", Toast.LENGTH_SHORT).show();

        // The first press also closes the drawer if it is open, so one press both closes the menu
        // and arms the exit.
        if (mDrawerLayout.isDrawerOpen(Gravity.RIGHT)) {
            mDrawerLayout.closeDrawer(Gravity.RIGHT);
        }
        // Posted on the main thread's Handler; after 2000 ms the flag is cleared, and a later
        // single press only shows the toast again.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                doubleBackToExitPressedOnce = false;
            }
        }, 2000);
    }

    // Custom ArrayAdapter class
    private class MyAdapter extends ArrayAdapter<String> {
        /**
         * Parallel arrays: img[i] names the drawable for titles[i], so img must have at least as
         * many entries as titles or getView throws ArrayIndexOutOfBoundsException.
         */
        String[] img, titles;

        public MyAdapter(Context context, int resource, int textViewResourceId, String[] objects, String[] img) {
            super(context, resource, textViewResourceId, objects);
            titles = objects;
            this.img = img;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflate your custom row layout as usual
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A new row is inflated on every call and convertView is not reused.
            View row = inflater.inflate(R.layout.drawer_list_item, parent, false);

            Log.i("mhk", row + ":row");
            // The icon is looked up by its resource name in the drawable folder; getIdentifier
            // returns 0 when no drawable has that name.
            int img_res_id = getResources().getIdentifier(img[position], "drawable", getPackageName());
            ImageView drawer_item_icon = (ImageView) row.findViewById(R.id.drawer_item_icon);
            drawer_item_icon.setImageResource(img_res_id);
            TextView caption_txt = (TextView) row.findViewById(R.id.textView_caption);
            caption_txt.setText(titles[position]);
            return row;
        }
    }//End Class
}//end main class
