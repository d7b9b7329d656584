/*
 * Waits for a taxi to accept the passenger's request. A Timer polls every 5 seconds on the UI
 * thread. Each tick checks login and parses the latest server JSON taken from the shared global
 * instance. A non-zero taxi user_id or a "get-taxi-response-two" message stops polling and opens
 * PassengerShowTaxiGoogleActivity, while "get-taxi-response-one" updates a status line. Polling is
 * stopped through timer(false) on cancel, on back, when a taxi is found and in onDestroy.
 */
package ir.cyratro.mob.taxima;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PassengerFindTaxiGoogleActivity extends AppCompatActivity {
    /**
     * Set to this activity in onCreate; the timer tick passes it to CheckLoggedIn.
     */
    Context context;
    /**
     * Null until onMapReady runs, so map calls made before then are skipped.
     */
    private GoogleMap mMap;

    global globalVar = global.getInstance();
    /**
     * These three are overwritten from user_info on each parse that gets past that key.
     */
    int user_id = 0;
    int user_busy = 0;
    String user_model = "";

    /**
     * Replaced by a new Timer each time polling starts, because a cancelled Timer accepts no new
     * tasks; timer_started records whether t has a task scheduled.
     */
    Timer t = new Timer();
    boolean timer_started = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        global.overrideFont(getApplicationContext(), "SERIF", "Yekan.ttf");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_passenger_find_taxi_google);
        context = this;
        setUpMapIfNeeded();
        // Usually has no effect here, since the map arrives asynchronously and mMap is still null;
        // onMapReady centres the camera itself.
        go_to_my_location();

        // The first tick comes 5 seconds after creation.
        timer(true);
    }
    /** Polling ends with the screen, as on a rotation, whatever else stopped it or not. */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        timer(false);
    }

    /**
     * Starts or stops polling. The timer_started guard turns a repeated call with the same
     * argument into a no-op, so polling can be stopped more than once, for example by
     * onBackPressed and then onDestroy.
     */
    public void timer(boolean run) {
        Log.i("mhk", "time:"+run+":run, "+timer_started+":timer_started passegerFindTaxi");
        if (run && !timer_started) {
            timer_started = true;
            t.cancel(); // ends the thread of the Timer this one replaces
            t = new Timer();
            t.scheduleAtFixedRate(
                    new TimerTask() {
                        public void run() {
                            // A TimerTask runs on the Timer's own thread, but json_parser touches
                            // views and starts activities, so each tick is posted to the UI
                            // thread.
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    globalVar.CheckLoggedIn(context, "");
                                    Log.i("mhk","run timer in passengerFindTaxiActivity");
                                    json_parser();
                                }
                            });
                        }
                    },
                    5000, // begin after 5 sec.
                    5000   // called every 5 sec.
            );
        }else if (!run && timer_started) {
            timer_started = false;
            // This stops future ticks, but a tick already posted to the UI thread still runs
            // json_parser.
            t.cancel();
        }

    }
    private void setUpMapIfNeeded() {
        if (mMap == null) {
            SupportMapFragment mapFragment = ((SupportMapFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.map));
            // The callback moves the camera to the stored position at zoom 15 and only then stores
            // the map in mMap.
            mapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(globalVar.my_latitude, globalVar.my_longitude),15));
                    mMap = googleMap;
                    mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                        @Override
                        public void onCameraChange(CameraPosition cameraPosition) {
                        }
                    });
                }
            });
        }
    }

    public void go_to_my_location() {
        if (mMap != null) {
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(globalVar.my_latitude, globalVar.my_longitude), 15));
        }
    }

    /**
     * Reads one JSON reply per tick. A missing key or a wrong type throws JSONException, which is
     * logged and ends this tick, leaving later messages unprocessed; the timer keeps running, so
     * the next tick tries again.
     */
    public void json_parser(){
        Log.i("mhk-json_parser", "json_parser: runed passengerFindTaxiGoogleActivity");
        try {
            // Snapshot of the shared index taken at entry. If jsonData_get returns nothing and the
            // index still equals the snapshot, there is nothing new and the tick ends. If the
            // index has moved since entry, the loop keeps calling jsonData_get until it returns a
            // non-empty string.
            int jsonData_parser_index = globalVar.jsonData_parser_index;
            String json;
            do {
                json = globalVar.jsonData_get();
                if(jsonData_parser_index == globalVar.jsonData_parser_index)
                    if(json==null || json.equals(""))
                        return;
            } while (json==null || json.equals(""));
            Log.i("mhk-json_parser","mhk_parser: "+json);

            JSONObject parentObject = new JSONObject(json);
            JSONObject user_info = parentObject.getJSONObject("user_info");
            JSONObject taxi_for_passenger;

            user_id = user_info.getInt("id");
            user_model = user_info.getString("model");
            user_busy = user_info.getInt("busy");

            taxi_for_passenger = parentObject.getJSONObject("taxi");
            // Non-zero means a taxi is assigned. timer(false) runs first and clears timer_started,
            // so the response-two branch below won't open the screen a second time in this tick.
            // Parsing goes on after startActivity.
            if(taxi_for_passenger.getInt("user_id") != 0 ) {
                timer(false);
                Intent i = new Intent(PassengerFindTaxiGoogleActivity.this, PassengerShowTaxiGoogleActivity.class);
                startActivity(i);
            }
            JSONArray msgGroup = parentObject.getJSONArray("msg_group");

            Log.i("mhk-json_parser", "msgGroup.length:"+msgGroup.length()+" in passengerFindTaxiGoogleActivity");
            for(int i=0; i<msgGroup.length(); i++){
                // A new parser object is made for each item and is given this activity as its
                // context.
                msg_parser_passenger msgParserPassenger = new msg_parser_passenger();
                JSONObject msgGroup_item = msgGroup.getJSONObject(i);

                int id = msgGroup_item.getInt("id");
                String date_expire = msgGroup_item.getString("date_expire");
                String date_submit = msgGroup_item.getString("date_submit");
                // org.json getString turns the nested "msg" object into its JSON text, which is
                // used only for logging; the object itself is read again below.
                String msg_text = msgGroup_item.getString("msg");

                Log.i("mhk-json_parser", "msg date_expire :"+date_expire);
                Log.i("mhk-json_parser", "msg_text:"+msg_text);

                JSONObject msg = msgGroup_item.getJSONObject("msg");
                String module = msg.getString("module");
                Log.i("mhk-json_parser", "msg module:"+module);
                String info_text = msg.getString("info");
                Log.i("mhk-json_parser", "info_text:"+info_text);
                // Any module other than the two below is ignored.
                switch(module){
                    case "get-taxi-response-one":
                        // Each response-one item overwrites txt_text1, so when several arrive in
                        // one reply, the last one is shown.
                        int count = msg.getJSONObject("info").getInt("count");
                        int status = msg.getJSONObject("info").getInt("status");
                        String txt = msgParserPassenger.get_taxi_response_one(this, status, count);
                        TextView txt_text1 = (TextView)findViewById(R.id.txt_text1);
                        txt_text1.setText(txt);
                        break;
                    case "get-taxi-response-two":
                        String response_two_text = msg.getJSONObject("info").getString("text");
                        Log.i("mhk-json_parser", "get-taxi-response-two text:"+response_two_text);
                        msgParserPassenger.get_taxi_response_two(this, response_two_text);

                        // Same exit as a non-zero taxi user_id: stop polling, then open the
                        // show-taxi screen, unless this tick has already opened it.
                        if (timer_started) {
                            timer(false);
                            Intent intent = new Intent(PassengerFindTaxiGoogleActivity.this, PassengerShowTaxiGoogleActivity.class);
                            startActivity(intent);
                        }
                        break;

                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Bound from the layout. Polling stops before the cancel request, so no new tick is scheduled
     * after it. The request sends status=cancel_by_passenger with the current position, and then
     * PassengerGoogleActivity opens.
     */
    public void cancel_taxi_by_passenger(View view) {
        Log.i("mhk", "cancel_taxi_passenger: runed");
        timer(false);

        globalVar.engine(this,"taxima-get-taxi","mob="+globalVar.mobile_number+"&unique_id="+globalVar.unique_id+
                "&latitude="+globalVar.my_latitude+"&longitude="+globalVar.my_longitude+
                "&status=cancel_by_passenger","");

        Intent i = new Intent(this,PassengerGoogleActivity.class);
        startActivity(i);

    }
    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so back does not finish this screen; it stops polling
        // and opens PassengerGoogleActivity instead.
        timer(false);
        Intent i = new Intent(this,PassengerGoogleActivity.class);
        startActivity(i);
    }
}
