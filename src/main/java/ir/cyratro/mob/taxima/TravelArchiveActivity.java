/*
 * Asks the shared `engine` for this user's travel archive, then checks every 3 seconds on the UI
 * thread until `jsonTravelArchive` holds an answer. On the first non-empty answer it stops the
 * timer, hides the loading panel and fills the list from the `archive` array, showing four
 * labelled fields for each entry. `onDestroy` cancels the timer as well, and pressing back twice
 * within 2 seconds opens `MainActivity`.
 */
package ir.cyratro.mob.taxima;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TravelArchiveActivity extends AppCompatActivity {

    RelativeLayout RLLoading;
    global globalVar = global.getInstance();
    Timer t = new Timer();
    private ListView archive_list;
    boolean doubleBackToExitPressedOnce = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        global.overrideFont(getApplicationContext(), "SERIF", "Yekan.ttf");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_travel_archive);
        RLLoading = (RelativeLayout) findViewById(R.id.RLLoading);
//        -- get travel archive
        globalVar.jsonTravelArchive = "";
        globalVar.engine(this, "taxima-get-travel-archive"
                , "unique_id=" + globalVar.unique_id + "&mob=" + globalVar.mobile_number, "");
        archive_list = (ListView) findViewById(R.id.archive_list);

        // First check 3 seconds after start, then every 3 seconds until `json_parser` cancels the
        // timer.
        t.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        json_parser();
                    }
                });
            }
        }, 3000, 3000);
    }

    public void json_parser() {
        if (!globalVar.jsonTravelArchive.equals("")) {
            // The timer is cancelled and the loading panel hidden before parsing, so a malformed
            // answer leaves an empty list instead of polling again.
            t.cancel();
            Log.i("mhk-json_parser", "json_parser");
            RLLoading.setVisibility(View.GONE);

            try {
                JSONObject parentObject = new JSONObject(globalVar.jsonTravelArchive);
                JSONArray archive = parentObject.getJSONArray("archive");
                Log.i("mhk-trave-json_parser", "archive.length:" + archive.length());

                // `list_item` stays all nulls and only gives the adapter its row count; for
                // example, 3 archive entries give 3 rows, whose text comes from `list_item_info`.
                String[] list_item = new String[archive.length()];
                String[][] list_item_info = new String[archive.length()][4];

                for (int i = 0; i < archive.length(); i++) {
                    JSONObject archive_item = archive.getJSONObject(i);
                    list_item_info[i][0] = archive_item.getString("taxi_name");
                    list_item_info[i][1] = archive_item.getString("passenger_name");
                    list_item_info[i][2] = archive_item.getString("rent");
                    list_item_info[i][3] = archive_item.getString("date");
                }
                ArrayAdapter<String> adapter = new MyAdapter(this, R.layout.drawer_list_item, R.id.textView_caption, list_item, list_item_info);
                archive_list.setAdapter(adapter);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /** Polling ends with the screen, whether or not the answer came. */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        t.cancel();
    }

    @Override
    public void onBackPressed() {
        // A second press within 2 seconds finishes this screen and starts `MainActivity` with no
        // flags or extras. Otherwise the first press shows a toast and arms the exit for 2000 ms.
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed();
            startActivity(new Intent(TravelArchiveActivity.this,MainActivity.class));
            return;
        }

        this.doubleBackToExitPressedOnce = true;
        Toast.makeText(this, "لطفا برای خروج دکمه برگشت  را دوباره کلیک کنید", Toast.LENGTH_SHORT).show();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                doubleBackToExitPressedOnce = false;
            }
        }, 2000);
    }

//Adapter in class
    private class MyAdapter extends ArrayAdapter<String> {
        /**
         * One row per archive entry, holding the taxi name, passenger name, rent and date in that
         * order, as filled in `json_parser`.
         */
        String[][] list_item_info;

        public MyAdapter(Context context, int resource, int textViewResourceId, String[] objects, String[][] list_item_info) {
            super(context, resource, textViewResourceId, objects);
            this.list_item_info = list_item_info;
        }

        /**
         * Each row is inflated fresh. The first three fields get fixed Persian labels in front,
         * and the date is shown as it came.
         */
        public View getView(int position, View convertView, ViewGroup parent) {

            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View row = inflater.inflate(R.layout.travel_archive_list_item, parent, false);

            TextView txt_taxi_name = (TextView) row.findViewById(R.id.txt_taxi_name);
            txt_taxi_name.setText("راننده:"+list_item_info[position][0]);
            TextView txt_passenger_name = (TextView) row.findViewById(R.id.txt_passenger_name);
            txt_passenger_name.setText("مسافر:"+list_item_info[position][1]);
            TextView txt_rent = (TextView) row.findViewById(R.id.txt_rent);
            txt_rent.setText("قیمت:"+list_item_info[position][2]);
            TextView txt_date = (TextView) row.findViewById(R.id.txt_date);
            txt_date.setText(list_item_info[position][3]);

            return row;
        }
    }
}
