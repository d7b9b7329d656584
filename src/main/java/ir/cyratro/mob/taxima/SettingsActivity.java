/*
 * Loads the user's profile settings into an edit form and sends edited values back. onCreate
 * clears globalVar.jsonUserSettings, asks globalVar.engine for "taxima-get-settings", and starts a
 * Timer that runs json_parser on the UI thread. json_parser waits for that shared string to become
 * non-empty, then stops the timer, fills the fields and swaps the loading panel for the form.
 * doSave reads the fields back, URL-encodes them into a save request to the same endpoint and
 * moves on to MainActivity.
 */
package ir.cyratro.mob.taxima;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsActivity extends AppCompatActivity {
    /**
     * Form fields. ETPelak is hidden for passengers but is still read and sent by doSave.
     */
    EditText
            ETFirstName,
            ETLastName,
            ETAddress,
            ETCodeMeli,
            ETTel,
            ETPelak;
    RelativeLayout
            RLLoading,
            RLSettings;
    /**
     * jsonUserSettings on this instance is the hand-off point between the engine request and
     * json_parser.
     */
    global globalVar = global.getInstance();
    /**
     * A java.util.Timer takes no new tasks once cancelled, so each instance of this screen polls
     * through a single run of it.
     */
    Timer t = new Timer();
    /**
     * Working copies of the settings, set first from the JSON and then from the form on save;
     * avatar is read from the JSON but shown in no field.
     */
    String
            first_name = "",
            last_name = "",
            address = "",
            code_meli = "",
            tel = "",
            avatar = "",
            pelak = "";
    /**
     * Set by the first back press and cleared by a Runnable posted for 2000 ms later.
     */
    boolean doubleBackToExitPressedOnce = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        global.overrideFont(getApplicationContext(), "SERIF", "Yekan.ttf");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        RLLoading = (RelativeLayout)findViewById(R.id.RLLoading);
        // The loading panel shows and the form stays hidden until json_parser has data.
        RLLoading.setVisibility(View.VISIBLE);

        RLSettings = (RelativeLayout)findViewById(R.id.RLSettings);
        RLSettings.setVisibility(View.GONE);
        // Cleared before the request, so an answer left over from an earlier visit cannot pass the
        // non-empty check in json_parser.
        globalVar.jsonUserSettings = "";
        globalVar.engine(SettingsActivity.this, "taxima-get-settings", "unique_id=" + globalVar.unique_id + "&mob=" + globalVar.mobile_number, "");
        ETFirstName = (EditText)findViewById(R.id.ETFirstName);
        ETLastName = (EditText)findViewById(R.id.ETLastName);
        ETAddress = (EditText)findViewById(R.id.ETAddress);
        ETCodeMeli = (EditText)findViewById(R.id.ETCodeMeli);
        ETTel = (EditText)findViewById(R.id.ETTel);
        ETPelak = (EditText)findViewById(R.id.ETPelak);
        // The plate field only applies when app_model is not "passenger".
        if (globalVar.app_model.equals("passenger")) {
            ETPelak.setVisibility(View.GONE);
        }
        // Poll every 3 seconds until the engine has filled in the settings response
        t.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the Timer's own background thread, and json_parser touches
                // views, so it is moved onto the UI thread. The first check comes 3000 ms after
                // start, so data appears no sooner than that.
                SettingsActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        json_parser();
                    }
                });
            }
        }, 3000, 3000);
    }

    /**
     * Returns at once while the shared string is empty. The timer is cancelled before parsing, so
     * an answer is parsed only once. All seven keys under "settings" are read with getString, so a
     * missing key throws JSONException, which is only printed, and the form stays hidden.
     */
    public void json_parser() {
        if (!globalVar.jsonUserSettings.equals("")) {
            t.cancel();
            try {
                JSONObject jsonObjFull = new JSONObject(globalVar.jsonUserSettings);
                JSONObject jsonObjSettings = jsonObjFull.getJSONObject("settings");
                first_name = jsonObjSettings.getString("first_name");
                last_name = jsonObjSettings.getString("last_name");
                address = jsonObjSettings.getString("address");
                code_meli = jsonObjSettings.getString("code_meli");
                tel = jsonObjSettings.getString("tel");
                avatar = jsonObjSettings.getString("avatar");
                pelak = jsonObjSettings.getString("pelak");
                ETFirstName.setText(first_name);
                ETLastName.setText(last_name);
                ETAddress.setText(address);
                ETCodeMeli.setText(code_meli);
                ETTel.setText(tel);
                ETPelak.setText(pelak);
                RLLoading.setVisibility(View.GONE);
                RLSettings.setVisibility(View.VISIBLE);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Each form value is URL-encoded as UTF-8, so spaces and non-ASCII letters survive in the
     * query; "a b" becomes "a+b". unique_id and mob are appended unencoded. action=save marks this
     * as a save, since loading uses the same endpoint without it.
     */
    public void doSave(View v) throws UnsupportedEncodingException {
        first_name = ETFirstName.getText().toString();
        last_name = ETLastName.getText().toString();
        address = ETAddress.getText().toString();
        code_meli = ETCodeMeli.getText().toString();
        tel = ETTel.getText().toString();
        pelak = ETPelak.getText().toString();
        String param = "unique_id=" + globalVar.unique_id + "&mob=" + globalVar.mobile_number
                + "&first_name=" + URLEncoder.encode(first_name,"UTF-8")
                + "&last_name=" + URLEncoder.encode(last_name,"UTF-8")
                + "&address=" + URLEncoder.encode(address,"UTF-8")
                + "&code_meli=" + URLEncoder.encode(code_meli,"UTF-8")
                + "&tel=" + URLEncoder.encode(tel,"UTF-8")
                + "&pelak=" + URLEncoder.encode(pelak,"UTF-8")
                + "&action=save";
        globalVar.engine(SettingsActivity.this, "taxima-get-settings", param, "");
        // MainActivity is started right after the engine call, without waiting for any answer.
        Intent intent = new Intent(SettingsActivity.this, MainActivity.class);
        this.startActivity(intent);
    }

    /** Polling ends with the screen, whether or not the answer came. */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Timer.cancel has no effect on a second call, so this is harmless after json_parser has
        // already cancelled.
        t.cancel();
    }

    @Override
    public void onBackPressed() {
        // A second press within 2000 ms finishes this screen through super and starts
        // MainActivity; the first press only shows the toast and sets the flag.
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed();
            Intent intent = new Intent(SettingsActivity.this, MainActivity.class);
            this.startActivity(intent);
        }
        else {
            this.doubleBackToExitPressedOnce = true;
            final Toast toast = Toast.makeText(this, "\u0644\u0637\u0641\u0627 \u0628\u0631\u0627\u06cc \u062e\u0631\u0648\u062c \u062f\u06a9\u0645\u0647 \u0628\u0631\u06af\u0634\u062a  \u0631\u0627 \u062f\u0648\u0628\u0627\u0631 \u06a9\u0644\u06cc\u06a9 \u06a9\u0646\u06cc\u062f", Toast.LENGTH_SHORT);
            toast.show();
            // The Handler posts to the main thread's looper, so the flag is reset on the same
            // thread that reads it.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    doubleBackToExitPressedOnce = false;
                }
            }, 2000);
        }
    }
}
