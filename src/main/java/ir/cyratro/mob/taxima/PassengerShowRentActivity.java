/*
 * Shows the fare for the chosen trip and lets the passenger request a taxi. The price comes from
 * globalVar.travel_rent. The cash button builds a query from the stored origin, destination and
 * current position and hands it to globalVar.engine under "taxima-get-taxi". The charge button
 * only shows a toast and sends no request.
 */
package ir.cyratro.mob.taxima;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class PassengerShowRentActivity extends AppCompatActivity {
    global globalVar = global.getInstance();
    boolean doubleBackToExitPressedOnce = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        global.overrideFont(getApplicationContext(), "SERIF", "Yekan.ttf");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_passenger_show_rent);
        TextView txt_rent_price = (TextView)findViewById(R.id.txt_rent_price);
        // The fare string is shown as stored, followed by the currency label.
        txt_rent_price.setText(globalVar.travel_rent+" تومان");
    }

    public void goto_passenger_activity(View view) {
        Intent i = new Intent(this, PassengerActivity.class);
        startActivity(i);
    }

    public void get_taxi_with_cash(View v) {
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
            // Addresses are URL-encoded as UTF-8 so that spaces and non-ASCII text survive the
            // query string; for example, "Azadi Sq" becomes "Azadi+Sq". If encoding throws, the
            // empty defaults are sent.
            origins_address = URLEncoder.encode(globalVar.origins_address, "utf-8");
            destination_address = URLEncoder.encode(globalVar.destination_address, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Coordinates are joined as "lat,lng" with a literal comma; for example, a
        // destination_latlang of 35.7 and 51.4 gives "&destination_latlng=35.7,51.4". Only the two
        // address values are encoded.
        String http_query =     "mob="+globalVar.mobile_number+"&unique_id="+globalVar.unique_id+
                "&destination_latlng=" + globalVar.destination_latlang[0] + "," + globalVar.destination_latlang[1] +
                "&origins_latlng=" + globalVar.origins_latlang[0] + "," + globalVar.origins_latlang[1] +
                "&latitude="+globalVar.my_latitude+"&longitude="+globalVar.my_longitude+
                "&destination_address=" + destination_address + "&origins_address=" + origins_address;

        globalVar.engine(this,"taxima-get-taxi",http_query,"");

    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so back opens PassengerActivity instead of finishing
        // this screen.
        Intent i = new Intent(this,PassengerActivity.class);
        startActivity(i);
    }
}
