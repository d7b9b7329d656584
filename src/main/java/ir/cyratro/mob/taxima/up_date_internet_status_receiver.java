/*
 * Logs, on every broadcast received, whether globalVar.isNetworkAvailable reports a connection for
 * the given context; the result is neither stored nor passed on.
 */
package ir.cyratro.mob.taxima;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class up_date_internet_status_receiver extends BroadcastReceiver {




    public up_date_internet_status_receiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {


        global globalVar = global.getInstance();

        boolean internetConnected = globalVar.isNetworkAvailable(context);

        Log.i("mhk", "changed stat internet and internetconnected:" + internetConnected);
    }
}
