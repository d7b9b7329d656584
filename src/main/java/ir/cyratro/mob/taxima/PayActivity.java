/*
 * Builds a payment page address from the shared site_url, user_id and app_model, adds an optional
 * price taken from the launching intent, and opens it in a browser as soon as the screen is
 * created. This screen's own layout stays under the browser.
 */
package ir.cyratro.mob.taxima;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

public class PayActivity extends AppCompatActivity {
    global globalVar = global.getInstance();
    final String tag = "mhk-payActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        global.overrideFont(getApplicationContext(), "SERIF", "Yekan.ttf");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay);

        // For example, with a price extra of "5000" the query ends "&app_model=...&price=5000";
        // the price is appended as given, without URL encoding.
        String http_query = globalVar.site_url + "/taxima-online-pay/?uid=" + globalVar.user_id + "&app_model=" + globalVar.app_model;
        // Without the extra, no price parameter is sent.
        if (getIntent().hasExtra("price")) {
            Bundle extras = getIntent().getExtras();
            String price = extras.getString("price");
            http_query = http_query + "&price=" + price;
        }
        // Payment page is opened in the external browser
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(http_query));
        startActivity(intent);
        Log.i(tag, "globalVar.user_id:" + globalVar.user_id);
    }
}
