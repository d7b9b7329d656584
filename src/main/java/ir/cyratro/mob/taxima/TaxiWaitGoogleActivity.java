/*
 * Shows a map centred on the location held in the shared `global` instance, with one taxi marker
 * there, and a right-side drawer menu that opens other screens. While the screen is in front, a
 * `Timer` fires every 5 seconds on the UI thread: it checks login and then runs `json_parser`,
 * which reads the latest shared JSON. `json_parser` opens `TaxiHavePassengerGoogleActivity` when a
 * passenger id above zero arrives, and passes each `msg_group` item to a message parser chosen by
 * its module. `onCreate` and `onResume` start the timer, `onPause` stops it, and the
 * `timer_started` flag keeps a second `timer(true)` call from scheduling a second task. Pressing
 * back twice within 2 seconds leaves through `MainActivity` with an `exit_app` extra.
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

public class TaxiWaitGoogleActivity extends AppCompatActivity {

    private GoogleMap mMap; // Might be null if Google Play services APK is not available.
    global globalVar = global.getInstance();
    Context context;
    boolean doubleBackToExitPressedOnce = false;
    /**
     * Set to the title of the drawer item the user last tapped.
     */
    String dokme_txt = "";

    Timer t = new Timer();
    /**
     * True while a polling task is scheduled on `t`; `timer()` reads it so that calls repeating
     * the current state do nothing.
     */
    boolean timer_started = false;

    private String[] mDrawerTitles;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        global.overrideFont(getApplicationContext(), "SERIF", "Yekan.ttf");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_taxi_wait_google);

        // Keeps the display awake for as long as this window is showing.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
//-- set up map
        setUpMapIfNeeded();
        context = this;
        go_to_my_location();
        map_marker_update();
//-- left drawer
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        ImageView IMGDrawer = (ImageView) findViewById(R.id.img_btn_drawer);
        IMGDrawer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mDrawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                    mDrawerLayout.closeDrawer(Gravity.RIGHT);
                } else {
                    mDrawerLayout.openDrawer(Gravity.RIGHT);
                }
            }
        });
        // The titles and the drawable names in `dokmeha_img` are paired by index, and `MyAdapter`
        // uses the same position to read both.
        mDrawerTitles = getResources().getStringArray(R.array.dokmeha);
        String[] drawerImages = getResources().getStringArray(R.array.dokmeha_img);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.left_drawer);
        ArrayAdapter<String> adapter = new MyAdapter(this, R.layout.travel_archive_list_item, R.id.textView_caption, mDrawerTitles, drawerImages);
        mDrawerList.setAdapter(adapter);
        mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions follow the order of `R.array.dokmeha`, so reordering that array
                // changes which screen each case opens; a position above 5 only records the title.
                dokme_txt = getResources().getStringArray(R.array.dokmeha)[position];
                switch (position) {
                    case 0:
                        startActivity(new Intent(TaxiWaitGoogleActivity.this, SettingsActivity.class));
                        break;
                    case 1:
                        startActivity(new Intent(TaxiWaitGoogleActivity.this, PassengerChargeActivity.class));
                        break;
                    case 2:
                        startActivity(new Intent(TaxiWaitGoogleActivity.this, ContactActivity.class));
                        break;
                    case 3:
                        share_app(context);
                        break;
                    case 4:
                        startActivity(new Intent(TaxiWaitGoogleActivity.this, TravelArchiveActivity.class));
                        break;
                    case 5:
                        // `ACTION_DIAL` opens the dialer with the number filled in and leaves
                        // placing the call to the user.
                        Uri uri = Uri.parse("tel:0" + "9000000000");
                        Intent i = new Intent(Intent.ACTION_DIAL, uri);
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(i);
                        break;
                }
            }
        });
        // `onResume` runs right after this and calls `timer(true)` again, but `timer_started` is
        // already true, so only one task is scheduled.
        timer(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This re-arms what `onPause` stopped: the timer, and the camera jump to the current
        // stored location.
        setUpMapIfNeeded();
        go_to_my_location();
        timer(true);
    }

    /**
     * Requests the map asynchronously if it has not been obtained yet; once ready, the camera
     * moves to the current location, the my-location layer is enabled and traffic is shown
     * after the first camera change.
     */
    private void setUpMapIfNeeded() {
        // Do a null check to confirm that we have not already instantiated the map.
        if (mMap == null) {
            ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map))
                    .getMapAsync(new OnMapReadyCallback() {
                        @Override
                        public void onMapReady(GoogleMap googleMap) {
                            // The camera is animated on the callback's map before it is stored in
                            // `mMap`, at zoom 15, the same level `go_to_my_location` uses.
                            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
                                    new LatLng(globalVar.my_latitude, globalVar.my_longitude), 15));
                            mMap = googleMap;
                            mMap.setMyLocationEnabled(true);
                            mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                                @Override
                                public void onCameraChange(CameraPosition cameraPosition) {
                                    // This runs on every camera change, not just the first, so
                                    // traffic stays on even if something else turns it off.
                                    mMap.setTrafficEnabled(true);
                                }
                            });
                        }
                    });
        }
    }

    /**
     * `clear()` removes every marker and overlay from the map before the taxi icon is added again
     * at the stored position, so after a call the map holds one marker. Before the map is ready
     * the call does nothing.
     */
    public void map_marker_update() {
        Log.i("mhk", "map_marker_update runed");
        if (mMap != null) {
            mMap.clear();
            BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(R.drawable.taxi_black);
            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions
                    .position(new LatLng(globalVar.my_latitude, globalVar.my_longitude))
                    .icon(icon);
            mMap.addMarker(markerOptions);
        }
    }

    /**
     * With `run` true and no task running, it replaces the timer and schedules a poll every 5000
     * ms, the first one 5 seconds from now. With `run` false and a task running, it cancels that
     * task. The two other combinations change nothing.
     */
    public void timer(boolean run) {
        Log.i("mhk", run + ":run, " + timer_started + ":timer_started");
        if (run == true && timer_started == false) {
            timer_started = true;
            t.cancel(); // ends the thread of the Timer this one replaces
            // A `Timer` that has been cancelled cannot take new tasks, so a fresh one is needed
            // before scheduling.
            t = new Timer();
            t.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    // `TimerTask.run` executes on the timer's own thread, and the map and activity
                    // calls in `json_parser` must run on the main thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            globalVar.CheckLoggedIn(context, "");
                            Log.i("mhk", "run timer");
                            json_parser();
                        }
                    });
                }
            }, 5000, 5000);
        } else if (run == false && timer_started == true) {
            timer_started = false;
            t.cancel();
        }
    }

    public void json_parser() {
        Log.i("mhk", "json_parser runed");
        try {
            // Snapshot of the shared index, compared inside the loop to tell "no new data" apart
            // from "index advanced but data not there yet".
            int jsonData_parser_index_local = globalVar.jsonData_parser_index;
            String jsonData;
            // Stop when there is no data; keep reading while the index has moved on but no data came yet.
            do {
                jsonData = globalVar.jsonData_get();
                if (jsonData_parser_index_local == globalVar.jsonData_parser_index && (jsonData == null || jsonData.equals(""))) {
                    return;
                }
            } while (jsonData == null || jsonData.equals(""));

            // A `JSONException` anywhere below ends the whole tick through the catch, so later
            // fields and messages are not handled until the next poll.
            JSONObject parentObject = new JSONObject(jsonData);

            map_marker_update();

            // `getInt` throws if `passenger` or `user_id` is missing, which skips the `msg_group`
            // handling for this payload as well.
            JSONObject passengerGroup = parentObject.getJSONObject("passenger");
            globalVar.passenger_uid = passengerGroup.getInt("user_id");
            // A value of 0 or below means no passenger yet. The next screen is started, and the
            // loop below still handles this payload's messages.
            if (globalVar.passenger_uid > 0) {
                Intent goToNextActivity = new Intent(getApplicationContext(), TaxiHavePassengerGoogleActivity.class);
                startActivity(goToNextActivity);
            }
            map_marker_update();

            JSONArray msgGroup = parentObject.getJSONArray("msg_group");
            Log.i("mhk", "msgGroup.length:" + msgGroup.length());
            for (int i = 0; i < msgGroup.length(); i++) {
                // A fresh taxi parser and passenger parser are built for each message item; only
                // the one for its module is used.
                msg_parser_taxi msgParserTaxi = new msg_parser_taxi();
                msg_parser_passenger msgParserPassenger = new msg_parser_passenger();

                JSONObject msgGroup_item = msgGroup.getJSONObject(i);
                int msg_id = msgGroup_item.getInt("id");
                String date_expire = msgGroup_item.getString("date_expire");
                String date_submit = msgGroup_item.getString("date_submit");
                String msg_text = msgGroup_item.getString("msg");
                Log.i("mhk", "msg date_expire :" + date_expire);
                Log.i("mhk", "msg_text:" + msg_text);

                // `msg` is read twice, once as text for logging and once as an object whose
                // `module` field picks the branch below.
                JSONObject msg = msgGroup_item.getJSONObject("msg");
                String module = msg.getString("module");
                Log.i("mhk", "msg module:" + module);
                String info_text = msg.getString("info");
                Log.i("mhk", "info_text:" + info_text);

                // A module that matches none of the three cases is ignored without any error.
                switch (module) {
                    case "get-taxi-response-two":
                        String response_two_text = msg.getJSONObject("info").getString("text");
                        Log.i("mhk", "get-taxi-response-two text:" + response_two_text);
                        msgParserPassenger.get_taxi_response_two(this, response_two_text);
                        break;
                    case "get-taxi":
                        String distance_text = msg.getJSONObject("info").getJSONObject("distance").getString("text");
                        String distance_value = msg.getJSONObject("info").getJSONObject("distance").getString("value");
                        String duration_text = msg.getJSONObject("info").getJSONObject("duration").getString("text");
                        String duration_value = msg.getJSONObject("info").getJSONObject("duration").getString("value");
                        String origins_address = msg.getJSONObject("info").getString("origins_address");
                        String destination_addresses = msg.getJSONObject("info").getString("destination_addresses");
                        Log.i("mhk", "origins_address:" + origins_address + "  --- destination_addresses:" + destination_addresses);
                        // Only the message id, the two addresses and the two human-readable texts
                        // are passed on.
                        msgParserTaxi.get_taxi(this, msg_id, origins_address, destination_addresses, distance_text, duration_text);
                        break;
                    case "get-taxi-response-not-available":
                        String response_not_available_text = msg.getJSONObject("info").getString("text");
                        msgParserTaxi.not_available_passenger(this, response_not_available_text);
                        break;
                }
            }
            return;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing until the map callback has set `mMap`.
     */
    public void go_to_my_location() {
        if (mMap != null) {
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(globalVar.my_latitude, globalVar.my_longitude), 15));
        }
    }

    /**
     * Takes a `View` only so its signature fits a click handler; the view is ignored.
     */
    public void go_to_my_location_view(View view) {
        go_to_my_location();
    }

    /**
     * Sends the installed APK file at `publicSourceDir` through an `ACTION_SEND` chooser with the
     * Android package MIME type. A failure to look up the package or start the chooser is only
     * logged.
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
     * Stops polling while the screen is hidden, so no new activity is started from the background;
     * `onResume` starts it again.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Log.i("mhk", "onPause runed");
        timer(false);
    }


    /**
     * The first press only arms the exit and closes the drawer. A second press within 2 seconds
     * finishes this screen and brings `MainActivity` to the top with `exit_app` set. Example:
     * presses at 0 s and 1.5 s exit, while presses at 0 s and 2.5 s count as two first presses.
     */
    @Override
    public void onBackPressed() {
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed();
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("exit_app", true);
            startActivity(intent);
            return;
        }

        this.doubleBackToExitPressedOnce = true;
        Toast.makeText(this, "لطفا برای خروج دکمه برگشت  را دوباره کلیک کنید", Toast.LENGTH_SHORT).show();
        if (mDrawerLayout.isDrawerOpen(Gravity.RIGHT)) {
            mDrawerLayout.closeDrawer(Gravity.RIGHT);
        }

        // Disarms the exit 2000 ms after the first press.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                doubleBackToExitPressedOnce = false;
            }
        }, 2000);
    }

    //MyAdapter
    private class MyAdapter extends ArrayAdapter<String> {
        String[] titles;
        String[] img;

        public MyAdapter(Context context, int resource, int textViewResourceId, String[] objects, String[] img) {
            super(context, resource, textViewResourceId, objects);
            titles = objects;
            this.img = img;
        }

        /**
         * Inflates a new row on each call and looks up `img[position]` at runtime as a drawable
         * name in this package, then shows it beside the title at the same index.
         */
        public View getView(int position, View convertView, ViewGroup parent) {

            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View row = inflater.inflate(R.layout.drawer_list_item, parent, false);
            Log.i("mhk", row + ":row");
            int resId = getResources().getIdentifier(img[position], "drawable", getPackageName());
            ImageView drawer_item_icon = (ImageView) row.findViewById(R.id.drawer_item_icon);
            drawer_item_icon.setImageResource(resId);
            TextView caption_txt = (TextView) row.findViewById(R.id.textView_caption);
            caption_txt.setText(titles[position]);

            return row;
        }
    }
}
