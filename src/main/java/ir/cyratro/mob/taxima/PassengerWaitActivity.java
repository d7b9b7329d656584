/*
 * Shows a waiting screen titled from the shared global instance, and on cancel or back starts
 * PassengerActivity.
 */
package ir.cyratro.mob.taxima;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

public class PassengerWaitActivity extends AppCompatActivity {
    /**
     * Shared singleton; only waiting_title is read from it, once, in onCreate.
     */
    global globalVar = global.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        global.overrideFont(getApplicationContext(), "SERIF", "Yekan.ttf");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_passenger_wait);
        TextView txt_waiting_title = (TextView)findViewById(R.id.txt_waiting_title);
        txt_waiting_title.setText(globalVar.waiting_title);
    }

    /**
     * Bound from the layout by its View argument; starts PassengerActivity without finishing this
     * screen.
     */
    public void cancel(View v)
    {
        Intent intent = new Intent(this, PassengerActivity.class);
        this.startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, PassengerActivity.class);
        this.startActivity(intent);
    }
}
