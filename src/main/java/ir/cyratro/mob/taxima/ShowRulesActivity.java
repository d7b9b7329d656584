/*
 * Fetches the rules for the current app_model from the site as JSON through Volley and shows its
 * "rules" field as formatted HTML. When the answer arrives, the loading panel is hidden and the
 * scroll view with the text is shown. The request queue belongs to this screen and is stopped in
 * onDestroy. Back needs two presses within 2000 ms and then opens LoginActivity.
 */
package ir.cyratro.mob.taxima;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONException;
import org.json.JSONObject;

public class ShowRulesActivity extends AppCompatActivity {
    global globalVar = global.getInstance();
    boolean doubleBackToExitPressedOnce = false;
    /**
     * A new queue is created for each instance of this screen in onCreate.
     */
    RequestQueue requestQueue;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        global.overrideFont(getApplicationContext(), "SERIF", "Yekan.ttf");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_rules);
        requestQueue = Volley.newRequestQueue(this);
        String http_query = globalVar.site_url + "/taxima-rules/?app_model=" + globalVar.app_model;
        // Built with a URL and no request body, so Volley sends it as a GET.
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(
                http_query, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    RelativeLayout RLLoading = (RelativeLayout)findViewById(R.id.RLLoading);
                    RLLoading.setVisibility(View.GONE);
                    NestedScrollView scroll_rules = (NestedScrollView)findViewById(R.id.scroll_rules);
                    scroll_rules.setVisibility(View.VISIBLE);
                    String rules = response.getString("rules");
                    TextView txt_rules = (TextView) findViewById(R.id.txt_rules);
                    // Html.fromHtml turns tags such as <b> or <br> into styled text instead of
                    // showing them as literal markup.
                    txt_rules.setText(Html.fromHtml(rules));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
        requestQueue.add(jsObjRequest);
    }

    /** The screen's request queue stops with it, so its dispatcher threads end. */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        requestQueue.stop();
    }

    @Override
    public void onBackPressed() {
        // A second press within 2000 ms finishes this screen through super and starts
        // LoginActivity; the first press only shows the toast and sets the flag.
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed();
            Intent intent = new Intent(ShowRulesActivity.this, LoginActivity.class);
            this.startActivity(intent);
        }
        else {
            this.doubleBackToExitPressedOnce = true;
            final Toast toast = Toast.makeText(this, "\u0644\u0637\u0641\u0627 \u0628\u0631\u0627\u06cc \u062e\u0631\u0648\u062c \u062f\u06a9\u0645\u0647 \u0628\u0631\u06af\u0634\u062a  \u0631\u0627 \u062f\u0648\u0628\u0627\u0631 \u06a9\u0644\u06cc\u06a9 \u06a9\u0646\u06cc\u062f", Toast.LENGTH_SHORT);
            toast.show();
            // Resets the flag on the main thread after 2000 ms, so presses further apart than that
            // each count as a first press.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    doubleBackToExitPressedOnce = false;
                }
            }, 2000);
        }
    }
}
