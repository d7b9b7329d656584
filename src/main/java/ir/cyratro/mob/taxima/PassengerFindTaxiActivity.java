/*
 * Waiting screen shown while a passenger's taxi request is being matched. A Timer fires every 5
 * seconds, moves to the UI thread, checks the login and parses the latest server JSON held by the
 * global singleton. Once the "taxi" object names a user id, polling stops and
 * PassengerShowTaxiActivity opens. Entries in msg_group update the status text or are handed to
 * msg_parser_passenger. Cancel and back both stop polling and return to PassengerActivity; cancel
 * also tells the server.
 */
package ir.cyratro.mob.taxima;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PassengerFindTaxiActivity extends AppCompatActivity {
    global globalVar = global.getInstance();
    Context context;
    ImageView imageView;
    /**
     * These three fields are overwritten from user_info on each successful parse.
     */
    int user_id = 0;
    int user_busy = 0;
    String user_model = "";
    Timer t = new Timer();
    /**
     * Guards against scheduling a second task: timer(true) only acts when this is false, and
     * timer(false) only when it is true.
     */
    boolean timer_started = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        global.overrideFont(getApplicationContext(), "SERIF", "Yekan.ttf");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_passenger_find_taxi);
        context = this;
        timer(true);
    }


    /** Polling ends with the screen, as on a rotation, whatever else stopped it or not. */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        timer(false);
    }

    /**
     * Calls that do not change the state do nothing, for example timer(true) while already
     * running.
     */
    public void timer(boolean run) {
        Log.i("mhk", "time:" + run + ":run, " + timer_started + ":timer_started passegerFindTaxi");
        if (run == true && timer_started == false) {
            timer_started = true;
            t.cancel(); // ends the thread of the Timer this one replaces
            t = new Timer();
            // First tick after 5000 ms, then every 5000 ms at a fixed rate.
            t.scheduleAtFixedRate(new TimerTask() {

                @Override
                public void run() {

                    // TimerTask runs on the Timer's own thread, while json_parser touches views
                    // and starts activities, so it runs on the UI thread.
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // check login state, then parse the latest data
                            globalVar.CheckLoggedIn(context, "");
                            Log.i("mhk", "run timer in passengerFindTaxiActivity");
                            json_parser();
                        }


                    });

                }

            }, 5000, 5000);


        } else if (run != true && timer_started == true) {
            timer_started = false;
            t.cancel();
        }
    }


    public void json_parser() {
        Log.i("mhk-json_parser", "json_parser: runed passengerFindTaxiActivity");


        try {

            String jsonData;

            // Same retry rule as in PassengerChargeActivity: it only keeps polling for data when
            // the index has moved since entry.
            int jsonData_parser_index = globalVar.jsonData_parser_index;
            do {

                jsonData = globalVar.jsonData_get();

                if (jsonData_parser_index == globalVar.jsonData_parser_index && (jsonData == null || jsonData.equals("")))
                    return;
            } while (jsonData == null || jsonData.equals(""));

            JSONObject parentObject = new JSONObject(jsonData); // Create parent JSONObject from JSON String

            JSONObject user_info = parentObject.getJSONObject("user_info");

            user_id = user_info.getInt("id");
            user_model = user_info.getString("model");
            user_busy = user_info.getInt("busy");

            JSONObject taxi_for_passenger = parentObject.getJSONObject("taxi");
            int taxi_passenger_id = taxi_for_passenger.getInt("user_id");
            // A non-zero user_id means a driver has been assigned. Polling stops before the next
            // screen opens so later ticks cannot start it again, but this parse still goes on to
            // the messages below.
            if (taxi_passenger_id != 0) {
                timer(false);
                Intent intent = new Intent(this, PassengerShowTaxiActivity.class);
                startActivity(intent);
            }

            // If "user_info", "taxi" or "msg_group" is missing, a JSONException skips everything
            // after it, including the message handling.
            JSONArray msgGroup = parentObject.getJSONArray("msg_group");

            Log.i("mhk-json_parser", "msgGroup.length:" + msgGroup.length() + " in passengerFindTaxiActivity");
            for (int i = 0; i < msgGroup.length(); i++) {

                msg_parser_passenger msgParserPassenger = new msg_parser_passenger();
                JSONObject msgGroup_item = msgGroup.getJSONObject(i);

                // The results of this line and the date_submit read are discarded. Because getInt
                // and getString throw when the key is absent, they still abort the parse if either
                // is missing.
                msgGroup_item.getInt("id");
                String date_expire = msgGroup_item.getString("date_expire");
                msgGroup_item.getString("date_submit");
                // "msg" is read twice: here as text for the log, then below as an object for the
                // module and info.
                String msg_text = msgGroup_item.getString("msg");
                Log.i("mhk-json_parser", "msg date_expire :" + date_expire);
                Log.i("mhk-json_parser", "msg_text:" + msg_text);
                JSONObject msg = msgGroup_item.getJSONObject("msg");

                String module = msg.getString("module");
                Log.i("mhk-json_parser", "msg module:" + module);
                String info_text = msg.getString("info");
                Log.i("mhk-json_parser", "info_text:" + info_text);
                String txt = "";
                TextView txt_text1;
                int status = 0;
                int count = 0;

                // Only these two module names are handled; any other module is skipped.
                switch (module) {

                    case "get-taxi-response-one":

                        count = msg.getJSONObject("info").getInt("count");
                        status = msg.getJSONObject("info").getInt("status");
                        // status and count from info are turned into the text shown in txt_text1.
                        txt = msgParserPassenger.get_taxi_response_one(this, status, count);
                        txt_text1 = (TextView) findViewById(R.id.txt_text1);
                        txt_text1.setText(txt);

                        break;

                    case "get-taxi-response-two":

                        String response_two_text = msg.getJSONObject("info").getString("text");
                        Log.i("mhk-json_parser", "get-taxi-response-two text:" + response_two_text);

                        msgParserPassenger.get_taxi_response_two(this, response_two_text);
                        break;

                }

            }


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops polling first so no tick can parse or navigate while leaving. It then sends
     * status=cancel_by_passenger with the current position and opens PassengerActivity. This
     * screen is not finished here.
     */
    public void cancel_taxi_by_passenger(View view) {

        Log.i("mhk", "cancel_taxi_passenger: runed");


        timer(false);
        globalVar.engine(this, "taxima-get-taxi",
                "mob=" + globalVar.mobile_number +
                        "&unique_id=" + globalVar.unique_id +
                        "&latitude=" + globalVar.my_latitude +
                        "&longitude=" + globalVar.my_longitude +
                        "&status=cancel_by_passenger",
                "");
        Intent intent = new Intent(this, PassengerActivity.class);
        startActivity(intent);
    }

    /**
     * super.onBackPressed is not called, so back never simply pops this screen; it stops polling
     * and starts PassengerActivity instead.
     */
    public void onBackPressed() {
        timer(false);
        Intent intent = new Intent(this, PassengerActivity.class);
        startActivity(intent);
    }
}
