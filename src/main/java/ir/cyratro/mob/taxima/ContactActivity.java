/*
 * Contact form screen: send_contact URL-encodes the four fields as UTF-8 into a name, number,
 * email, desc and action=save query, passes it to globalVar.engine under "taxima-get-contact",
 * then shows a thank-you toast and returns to MainActivity.
 */
package ir.cyratro.mob.taxima;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class ContactActivity extends AppCompatActivity {
    global globalVar = global.getInstance();
    Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Set Custom Font
        global.overrideFont(getApplicationContext(), "SERIF", "Yekan.ttf");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact);
        context = this;
    }

    public void send_contact(View v) throws UnsupportedEncodingException {
        EditText name = (EditText)findViewById(R.id.name);
        EditText Number1 = (EditText)findViewById(R.id.Number1);
        EditText email = (EditText)findViewById(R.id.email);
        EditText content_text = (EditText)findViewById(R.id.content_text);

        // Each value goes through URLEncoder, so spaces, "&" and "=" typed by the user cannot
        // break the field boundaries of the query; for example, "a&b" is sent as "a%26b".
        String http_query =
                "name="+ URLEncoder.encode(name.getText().toString(),"UTF-8")+
                "&number="+URLEncoder.encode(Number1.getText().toString(),"UTF-8")+
                "&email="+URLEncoder.encode(email.getText().toString(),"UTF-8")+
                "&desc="+URLEncoder.encode(content_text.getText().toString(),"UTF-8")+
                "&action=save";
        globalVar.engine(this, "taxima-get-contact", http_query,"");

        // The toast and the switch to MainActivity come straight after the engine call returns,
        // and no result of that call is checked here.
        Toast.makeText(this,"باتشکر به زودی به پیام شما رسیدگی می شود" , Toast.LENGTH_LONG).show();


        Intent goToNextActivity = new Intent(this, MainActivity.class);
        startActivity(goToNextActivity);
    }
}
