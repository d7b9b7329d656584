/*
 * Registers the user. On creation it asks the server, through globalVar.engine and "taxima-login",
 * to send an activation code, and records in the sharedPref flag "sent_activation_code" that the
 * request went out so that later calls skip it. A one-second Timer then counts down on screen and
 * polls globalVar.activation_sms_code, which BroadCastSmsReceiver fills, copying any received code
 * into ETCode. doActive checks the code, the names, the number and the rules checkbox, then posts
 * them under "taxima-active".
 */
package ir.cyratro.mob.taxima;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Timer;
import java.util.TimerTask;

public class LoginActivity extends AppCompatActivity {
    global globalVar = global.getInstance();
    final sharedPref shared_pred = new sharedPref();

    EditText ETNumber;
    EditText ETCode;

    EditText ETFirst_name;
    EditText ETLast_name;
    EditText ETMarketer;
    TextView TVTimer;


    boolean doubleBackToExitPressedOnce = false;
    /**
     * Countdown length in seconds, shown as minutes and seconds; when the count runs out it starts
     * again from this value.
     */
    int timerValueDefault = 240;
    /**
     * Starts at 0, so the first tick takes it to -1 and resets it to 240; DoLogin never resets it,
     * so a new Timer continues from the current count.
     */
    int timerValue = 0;
    /** The countdown's one timer: each DoLogin replaces it, and leaving the screen stops it. */
    Timer t = new Timer();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set Custom Font
        global.overrideFont(getApplicationContext(), "SERIF", "Yekan.ttf");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        ETNumber = (EditText)findViewById(R.id.ETNumber);
        ETCode = (EditText)findViewById(R.id.ETCode);

        ETFirst_name =  (EditText)findViewById(R.id.ETFirst_name);
        ETLast_name = (EditText)findViewById(R.id.ETLast_name);
        ETMarketer =  (EditText)findViewById(R.id.ETMarketer);
        TVTimer = (TextView)findViewById(R.id.TVTimer);


        // This only prefills the field; the requests below send globalVar.mobile_number, not the
        // text of this field.
        if(!globalVar.mobile_number.equals("")){
            ETNumber.setText(globalVar.mobile_number);
        }
        // Sends the request and starts the countdown right away, without waiting for a button
        // press.
        DoLogin(ETNumber);
    }
    public void send_again_code(View view) {
        // Setting the flag back to "0" lets DoLogin's check pass, so the code request is sent
        // again.
        shared_pred.saveValue(this, "0", "app", "sent_activation_code");

        DoLogin(view);
    }


    public void DoLogin(View v){

        Toast.makeText(this,"لطفا کمی صبر کنید" , Toast.LENGTH_LONG).show();

        final String sent_activation_code = shared_pred.getValue(this,"app","sent_activation_code");
        Log.i("mhk","sent_activation_code:"+sent_activation_code);
        // A missing flag (null) or any value other than "1" means no request has been recorded
        // yet.
        if(sent_activation_code == null || !sent_activation_code.equals("1")) {
            globalVar.engine(this, "taxima-login", "unique_id=" + globalVar.unique_id + "&mob=" + globalVar.mobile_number, "");
            // The flag is saved right after the request so that repeated DoLogin calls, for
            // example when the activity is recreated, do not ask for another code until
            // send_again_code clears it.
            shared_pred.saveValue(this,"1","app","sent_activation_code");
        }

        // Every DoLogin call stops the previous Timer and starts its own, which cancels itself
        // when a code arrives.
        t.cancel();
        t = new Timer();
        t.scheduleAtFixedRate(
                new TimerTask() {
                    public void run() {
                        // A TimerTask runs on the Timer's own background thread, so the view
                        // updates are posted to the UI thread.
                        runOnUiThread(new Runnable() {
                            public void run() {

                                timerValue-=1;
                                if(timerValue>0){
                                    int min = timerValue/60;
                                    // min*60 never exceeds timerValue, so this equals timerValue
                                    // mod 60: 239 gives min 3 and second 59, shown as "3:59".
                                    int second = Math.abs((min*60) - timerValue);
                                    TVTimer.setText(min+":"+second);
                                }else {
                                    timerValue = timerValueDefault;
                                    TVTimer.setText(String.valueOf(timerValue));
                                }
                                // This relies on activation_sms_code being non-null. A received
                                // code is trimmed, which drops the space and trailing newline left
                                // by the receiver, then cleared so it is applied once, and the
                                // countdown stops.
                                if(!globalVar.activation_sms_code.equals("")){
                                    ETCode.setText(globalVar.activation_sms_code.trim());
                                    globalVar.activation_sms_code = "";
                                    t.cancel();
                                }
                            }
                        });
                    }
                },
                1000, 1000);

    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the ticks so they no longer touch this activity's views once it is destroyed.
        t.cancel();
    }
    public void doActive(View v) throws UnsupportedEncodingException {
        Log.i("mhk","doActive runed");

        String ErrorMsg = "";
        int count = 0;

        String code = ETCode.getText().toString();
        String first_name = ETFirst_name.getText().toString();
        String last_name = ETLast_name.getText().toString();
        String marketer_id = ETMarketer.getText().toString();
        String number = ETNumber.getText().toString();
        CheckBox check_rules = (CheckBox)findViewById(R.id.check_rules);
        Log.i("mhk","code:"+code);

        // The code must be exactly five characters long; anything else gets this toast and nothing
        // is sent.
        if(code.equals("") || code.length()!=5 || code.equals("first_name")|| code.equals("last_name")){
            Log.i("mhk","not accept code");
            Toast.makeText(this,"لطفا نام ، نام خانوادگی و کد فعال سازی را صحیح وارد کنید" ,  Toast.LENGTH_SHORT).show();

        } else if(code.length()==0 ||first_name.length()==0 || last_name.length()==0 || number.length()==0 || !check_rules.isChecked()) {

            if(code.length()==0)
            {
                ErrorMsg += "کد فعال سازی, ";
                count++;
            }
            if(first_name.length()==0)
            {
                ErrorMsg += "نام, ";
                count++;
            }
            if(last_name.length()==0)
            {
                ErrorMsg += "نام خانوادگی, ";
                count++;
            }
            if(number.length()==0)
            {
                ErrorMsg += "شماره همراه, ";
                count++;
            }
            // count is the number of empty fields, so zero here means all of them are filled and
            // only the rules box is unchecked.
            if(count == 0){
                ErrorMsg = "لطفا اول با قوانین موافقت فرمایید";
                Toast.makeText(this,ErrorMsg , Toast.LENGTH_LONG).show();
            }else if(count > 0){
                ErrorMsg = "لطفا " + ErrorMsg + "را وارد نمایید.";
                // Removes the last comma, and with two or more fields turns the comma that is now
                // last into " و ". For example, with both name fields empty, "نام, نام خانوادگی, "
                // loses its trailing comma and the remaining one becomes " و ". ErrorMsg is
                // refreshed from b before each lastIndexOf so the index matches b's text.
                StringBuilder b = new StringBuilder(ErrorMsg);
                b.replace(ErrorMsg.lastIndexOf(","), ErrorMsg.lastIndexOf(",") + 1, "");
                ErrorMsg = b.toString();
                if(count >= 2) {
                    b.replace(ErrorMsg.lastIndexOf(","), ErrorMsg.lastIndexOf(",") + 1, " و ");
                    ErrorMsg = b.toString();
                }
                Toast.makeText(this,ErrorMsg , Toast.LENGTH_LONG).show();
            }

        }else {
            // ETNumber is only checked for being empty; the request uses globalVar.mobile_number
            // and unique_id, and only the marketer id and the names are URL-encoded.
            String http_query =
                    "unique_id=" + globalVar.unique_id +
                    "&mob=" + globalVar.mobile_number +
                    "&code=" + code;

            http_query +=
                    "&marketer_id=" + URLEncoder.encode(marketer_id,"UTF-8")+
                    "&first_name="+URLEncoder.encode(first_name,"UTF-8")  +
                    "&last_name="+URLEncoder.encode(last_name,"UTF-8") ;

            globalVar.engine(this, "taxima-active", http_query,"");

            Toast.makeText(this,"لطفا کمی صبر کنید" , Toast.LENGTH_LONG).show();
        }
    }
    public void show_rules(View view){
        Intent goToNextActivity = new Intent(getApplicationContext(), ShowRulesActivity.class);
        startActivity(goToNextActivity);
    }
    public void check_rules(View view){
        CheckBox check_rules = (CheckBox)findViewById(R.id.check_rules);
        Log.i("mhk", "check_rules:" + check_rules.isChecked());
        Button ok_btn = (Button)findViewById(R.id.ok_btn);

        if(check_rules.isChecked()) {
            // Both branches enable the button and only its label changes, while doActive itself
            // rejects an unchecked box.
            ok_btn.setEnabled(true);
            ok_btn.setText("ورود");
        }else{
            ok_btn.setEnabled(true);
            ok_btn.setText("لطفا اول با قوانین موافقت فرمایید");
        }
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

        // Same two-press exit as ErrorActivity: a second press within 2000 ms relaunches
        // MainActivity with CLEAR_TOP and exit_app.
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
