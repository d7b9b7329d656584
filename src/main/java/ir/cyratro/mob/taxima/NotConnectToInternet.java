/*
 * Shows the screen used when there is no internet connection. tryAgain opens MainActivity again.
 * Two back presses within 2000 ms close this screen and start MainActivity with CLEAR_TOP and an
 * "exit_app" extra. If this screen is itself started with that extra, it finishes straight away.
 */
package ir.cyratro.mob.taxima;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

public class NotConnectToInternet extends AppCompatActivity {
/**
 * Set by the first back press and cleared by a runnable posted 2000 ms later, so only a second
 * press inside that window counts as exit.
 */
boolean doubleBackToExitPressedOnce = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The font is swapped before super.onCreate, so views inflated afterwards pick up the
        // replacement SERIF face.
        global.overrideFont(getApplicationContext(), "SERIF", "Yekan.ttf");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_not_connect_to_internet);
        // Only the presence of the key is checked; its value is ignored.
        if (getIntent().hasExtra("exit_app")) {
            finish();
        }
    }

    public void tryAgain(View view) {
        startActivity(new Intent(this, MainActivity.class));
    }

    @Override
    public void onBackPressed() {
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed();

            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("exit_app", true);
            startActivity(intent);
        } else {
            this.doubleBackToExitPressedOnce = true;
            Toast.makeText(this, "لطفا برای خروج دکمه برگشت  را دوباره کلیک کنید", Toast.LENGTH_SHORT).show();
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    doubleBackToExitPressedOnce = false;
                }
            }, 2000);
        }
    }
}
