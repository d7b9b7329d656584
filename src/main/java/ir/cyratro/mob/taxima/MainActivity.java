/*
 * Entry screen that holds the app back until it has location, storage and SMS-receive permissions
 * and a GPS fix. From API 23, each resume checks all four permissions and requests any missing
 * ones with request code 1. Once they are granted, start_app reads the position into globalVar and
 * either sends the user to ErrorActivity with an error text or fetches the unique id and the
 * mobile number. When started with the exit_app extra it finishes at once, which ErrorActivity and
 * LoginActivity use to leave the app.
 */
package ir.cyratro.mob.taxima;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

public class MainActivity extends AppCompatActivity {
    global globalVar = global.getInstance();
    boolean doubleBackToExitPressedOnce = false;
    String app_state;
    boolean permissions_just_granted = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Set Custom Font
        global.overrideFont(getApplicationContext(), "SERIF", "Yekan.ttf");

        super.onCreate(savedInstanceState);

        // An exit_app launch finishes before any layout is set.
        if (getIntent().hasExtra("exit_app"))
            finish();
        else
            setContentView(R.layout.activity_main);
    }
    @Override
    protected void onResume(){
        super.onResume();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_COARSE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED &&

                    ContextCompat.checkSelfPermission(this,
                            Manifest.permission.ACCESS_FINE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED &&

                    ContextCompat.checkSelfPermission(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            == PackageManager.PERMISSION_GRANTED &&

                    ContextCompat.checkSelfPermission(this,
                            Manifest.permission.RECEIVE_SMS)
                            == PackageManager.PERMISSION_GRANTED
                ) {
                // This runs on every resume, so start_app repeats whenever the user returns here,
                // for example from ErrorActivity. The resume that follows the permission dialog
                // skips it, since onRequestPermissionsResult has just run it.
                if (permissions_just_granted)
                    permissions_just_granted = false;
                else
                    start_app();

            } else {

                // If the user denies, nothing in onRequestPermissionsResult starts the app, and
                // the next resume asks again.
                ActivityCompat.requestPermissions(this,
                        new String[]{
                                Manifest.permission.ACCESS_COARSE_LOCATION,
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.RECEIVE_SMS
                        }, 1);
            }
        }else{
            // Below API 23 these permissions are granted at install, so no runtime check is
            // needed.
            start_app();
        }

    }
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1: {
                // The results follow the order of the array passed to requestPermissions, and the
                // length check covers an interrupted request, which delivers empty arrays.
                if (grantResults.length >= 4 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && grantResults[1] == PackageManager.PERMISSION_GRANTED
                        && grantResults[2] == PackageManager.PERMISSION_GRANTED
                        && grantResults[3] == PackageManager.PERMISSION_GRANTED
                        ) {
                    permissions_just_granted = true;
                    start_app();
                }

                break;
            }
        }

    }
    public void start_app() {
        // create class object
        GPSTracker gps = new GPSTracker(this);
        // check if GPS enabled
        gps.getLocation();
        if(gps.canGetLocation()){
            globalVar.my_latitude = gps.getLatitude();
            globalVar.my_longitude = gps.getLongitude();
            // A latitude of exactly 0 counts as no fix and leads to ErrorActivity with the GPS
            // message.
            if(globalVar.my_latitude == 0){
                gps.onLocationChanged(gps.location);
                // errorTxt must be set before ErrorActivity starts, because it reads the text in
                // both onCreate and onResume.
                globalVar.errorTxt = "متاسفانه GPS دستگاه شما فعال نیست و نمی توانیم موقعیت دقیق شما را بیابیم ، لطفا GPS را فعال نمایید";
                Intent goToNextActivity = new Intent(getApplicationContext(), ErrorActivity.class);
                startActivity(goToNextActivity);
            }else {
                gps.onLocationChanged(gps.location);

                // The unique id is stored and the mobile number lookup started only after a
                // non-zero latitude has been read.
                globalVar.unique_id = globalVar.get_unique_id(this);
                Log.i("mhk-start_app","globalVar.unique_id:"+globalVar.unique_id);
                globalVar.get_mobile_number(this);
            }
        }else{
            // can't get location
            // GPS or Network is not enabled
            // Ask user to enable GPS/network in settings
            globalVar.errorTxt = "متاسفانه GPS دستگاه شما فعال نیست و نمی توانیم موقعیت دقیق شما را بیابیم ، لطفا GPS را فعال نمایید";
            Intent goToNextActivity = new Intent(getApplicationContext(), ErrorActivity.class);
            startActivity(goToNextActivity);
        }

    }
    public void onBackPressed() {
        // A second press within 2000 ms of the first leaves the app; the first press only shows a
        // warning and sets the flag, which the Handler clears afterwards.
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed();
            finish();
            return;
        }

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
