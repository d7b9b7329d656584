/*
 * Joins the text of an incoming SMS broadcast and, if it contains "Taxima Code:", stores what
 * follows in globalVar.activation_sms_code, where LoginActivity's countdown timer picks it up and
 * writes it into the code field.
 */
package ir.cyratro.mob.taxima;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.util.Log;

public class BroadCastSmsReceiver extends BroadcastReceiver
{
    global globalVar = global.getInstance();

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Log.i("mhk", "onReceive");

        // Get the SMS message.
        Bundle myBundle = intent.getExtras();
        SmsMessage[] messages = null;
        String strMessage = "";

        if ( myBundle != null )
        {
            // Retrieve the SMS Messages received.
            Object[] pdus = (Object[]) myBundle.get("pdus");

            // Check that it is not null
            assert pdus != null;

            // One SmsMessage per PDU; the parts of a multipart text arrive as separate PDUs and
            // are joined below with a newline after each.
            messages = new SmsMessage[pdus.length];

            // For every SMS message received,
            for (int i=0; i < messages.length;i++) {
                // Convert Object array
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // The two-argument createFromPdu, available from API 23, needs the PDU format
                    // (3GPP or 3GPP2) that the broadcast supplies under "format".
                    String format = myBundle.getString("format");
                    messages[i] = SmsMessage.createFromPdu((byte[]) pdus[i], format);
                } else {
                    messages[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
                }

                // Fetch the text message
                strMessage+=messages[i].getMessageBody();


                // Newline
                strMessage += "\n";
            }
            String search_key = "Taxima Code:";
            if(strMessage.contains(search_key)) {
                // Keeps everything after the first marker, including the trailing newline:
                // "Hi\nTaxima Code: 12345\n" gives " 12345\n", which LoginActivity trims to
                // "12345".
                globalVar.activation_sms_code = strMessage.substring(strMessage.indexOf(search_key)+search_key.length());
            }
        }
    }
}
