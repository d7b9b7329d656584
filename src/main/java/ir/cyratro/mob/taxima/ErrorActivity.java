/*
 * Shows the message that MainActivity.start_app left in globalVar.errorTxt, checks the location
 * again on every resume, and offers a retry back to MainActivity or a two-press exit.
 */
package ir.cyratro.mob.taxima;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

public class ErrorActivity extends AppCompatActivity {
    global globalVar = global.getInstance();
    boolean doubleBackToExitPressedOnce = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Set Custom Font
        global.overrideFont(getApplicationContext(), "SERIF", "Yekan.ttf");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_error);

        TextView TVError = (TextView)findViewById(R.id.TVError);
        TVError.setText(globalVar.errorTxt);

    }
    @Override
    protected void onResume() {
        super.onResume();



        // The text is set again on resume because the activity can return to the front after
        // errorTxt has changed.
        TextView TVError = (TextView)findViewById(R.id.TVError);
        TVError.setText(globalVar.errorTxt);

        GPSTracker gps = new GPSTracker(this);

        // check if GPS enabled
        if(gps.canGetLocation()){
            globalVar.my_latitude = gps.getLatitude();
            globalVar.my_longitude = gps.getLongitude();
            // A latitude of exactly 0 counts as no fix, so the settings prompt appears even though
            // a location provider is reported as usable.
            if(globalVar.my_latitude == 0){
                gps.showSettingsAlert();
            }
        }else{
            // can't get location
            // GPS or Network is not enabled
            // Ask user to enable GPS/network in settings
            gps.showSettingsAlert();
        }
    }

    public void tryAgain(View view) {
        // MainActivity's onResume then runs the permission check and start_app again.
        Intent goToNextActivity = new Intent(this,MainActivity.class);
        startActivity(goToNextActivity);
    }

    public void onBackPressed() {
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed();
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("exit_app", true);
            startActivity(intent);
            return;
        }

        // The first press only sets the flag and shows a warning, and the Handler clears the flag
        // after 2000 ms. A second press within that window relaunches MainActivity with CLEAR_TOP
        // and the exit_app extra, and MainActivity's onCreate finishes when it sees that extra.
        this.doubleBackToExitPressedOnce = true;
        Toast.makeText(this,"لطفا برای خروج دکمه بازگشت  را دوباره کلیک کنید" , Toast.LENGTH_SHORT).show();

        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                doubleBackToExitPressedOnce=false;
            }
        }, 2000);
    }


}
