/*
 * Shows the passenger's current credit and lets them pick a top-up amount. On each resume it reads
 * the latest server JSON from the global singleton, shows user_info.charge, and checks the login.
 * The three amount buttons set the price and its on-screen label, and goto_online_pay hands the
 * price to PayActivity as an extra.
 */
package ir.cyratro.mob.taxima;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

public class PassengerChargeActivity extends AppCompatActivity {
    global globalVar = global.getInstance();
    Context context;
    TextView price_txt;
    /**
     * Sent unchanged if the user pays without tapping any amount button.
     */
    String price = "10000";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        global.overrideFont(getApplicationContext(), "SERIF", "Yekan.ttf");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_passenger_charge);
        price_txt = (TextView) findViewById(R.id.price);
        context = this;

    }

    @Override
    protected void onResume() {
        super.onResume();

        json_parser();
        globalVar.CheckLoggedIn(context, "");

    }

    public void json_parser() {
        Log.i("mhk-json_parser", "json_parser: runed passengerChargeActivity");

        TextView now_user_charge = (TextView) findViewById(R.id.now_user_charge);
        // Starts at 0 so the label stays at zero when no data is available or parsing fails.
        now_user_charge.setText("0" + " تومان");
        try {

            String jsonData;
            // Snapshots the index first. The loop returns when data is empty and the index has not
            // moved. If the index has changed, it keeps calling jsonData_get until it gets a
            // non-empty string.
            int jsonData_parser_index = globalVar.jsonData_parser_index;
            do {

                jsonData = globalVar.jsonData_get();
                if (jsonData_parser_index == globalVar.jsonData_parser_index && (jsonData == null || jsonData.equals(""))) {
                    return;
                }
            } while (jsonData == null || jsonData.equals(""));

            JSONObject parentObject = new JSONObject(jsonData); // Create parent JSONObject from JSON String
            JSONObject user_info_obj = parentObject.getJSONObject("user_info");
            // getJSONObject and getString throw JSONException if the key is missing, which leaves
            // the 0 shown.
            String charge = user_info_obj.getString("charge");
            now_user_charge.setText(charge + " تومان");


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void online_charge_1(View view) {
        // The amount passed on is ten times the figure shown in the label.
        price = "100000";
        price_txt.setText("۱۰،۰۰۰");
    }

    public void online_charge_2(View view) {
        price = "200000";
        price_txt.setText("۲۰،۰۰۰");
    }

    public void online_charge_3(View view) {
        price = "500000";
        price_txt.setText("۵۰،۰۰۰");
    }

    public void goto_online_pay(View view) {
        Intent intent = new Intent(this, PayActivity.class);
        // Passes the chosen price to PayActivity as a string under "price".
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("price", price);
        startActivity(intent);
    }
}
