/*
 * Shows incoming taxi requests and "passenger not available" notices as untitled dialogs with
 * transparent backgrounds. get_taxi fills a dialog with the request's origin, destination and
 * distance. Its yes and no buttons each pass globalVar.engine one query with the mobile number,
 * unique id and msg_id, ending in response=y or response=n, and then close the dialog. get_taxi
 * also posts a notification with sound and vibration that opens TaxiWaitGoogleActivity.
 * not_available_passenger only shows the given text with a button that closes it.
 */
package ir.cyratro.mob.taxima;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RemoteViews;
import android.widget.TextView;

public class msg_parser_taxi {


    /**
     * Taken once for each instance, but mobile_number and unique_id are read from it when a button
     * is clicked, not when the dialog is built.
     */
    global globalVar = global.getInstance();


    public void get_taxi(final Context context, final int msg_id, String origins, String destination, String distance, String duration){
        Log.i("mhk", "get_taxi runeddd");

        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_accpet_get_taxi);
        TextView TVOrgins = (TextView) dialog.findViewById(R.id.TVOrgins);
        TVOrgins.setText(origins);
        TextView TVDestination = (TextView) dialog.findViewById(R.id.TVDestination);
        TVDestination.setText(destination);
        TextView TVMsg = (TextView) dialog.findViewById(R.id.TVMsg);
        // The distance string goes unchanged between two fixed phrases, so "2 km" gives the first
        // phrase, then 2 km, then a newline and the closing question.
        TVMsg.setText(" " + "با شما " + distance + " فاصله دارد" + " \n "+"آیا با درخواست او موافقت می کنید؟");
        Button dialogButton_yes = (Button) dialog.findViewById(R.id.dialog_btn_yes);
        dialogButton_yes.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // msg_id is captured from the final parameter, so the reply refers to the request
                // this dialog showed. The last argument is "sent_yes" here and empty in the no
                // branch.
                globalVar.engine(context,"taxima-get-taxi","mob="+ globalVar.mobile_number + "&unique_id=" + globalVar.unique_id+"&msg_id="+msg_id+"&response=y", "sent_yes");
                dialog.dismiss();
            }
        });
        Button dialogButton_no = (Button) dialog.findViewById(R.id.dialog_btn_no);
        dialogButton_no.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                globalVar.engine(context,"taxima-get-taxi","mob="+ globalVar.mobile_number + "&unique_id=" + globalVar.unique_id+"&msg_id="+msg_id+"&response=n", "");
                dialog.dismiss();
            }
        });

        // Without a transparent window background, the default dialog frame would show around the
        // layout.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();



        Log.i("mhk", "notif with sound in class");
        // The notification body is a custom RemoteViews layout. FLAG_AUTO_CANCEL removes the
        // notification once it is tapped.
        Notification notification = new Notification(R.mipmap.ic_launcher, "درخواست تاکسی", System.currentTimeMillis());
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.notification_ekhtar);
        contentView.setTextViewText(R.id.text, "درخواست تاکسی جدید ثبت شده");
        notification.contentView = contentView;
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.defaults |= Notification.DEFAULT_VIBRATE;
        Intent notificationIntent = new Intent(context, TaxiWaitGoogleActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
        notification.contentIntent = contentIntent;
        // A fixed id of 1 means a newer request's notification replaces the earlier one instead of
        // stacking.
        mNotificationManager.notify(1, notification);

    }


    /**
     * Unlike get_taxi, this sends no reply and posts no notification.
     */
    public void not_available_passenger(final Context context, String text){
        Log.i("mhk", "not_available_passenger runeddd");

        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_not_available_passenger);

        TextView TVMsg = (TextView) dialog.findViewById(R.id.TVMsg);
        TVMsg.setText(text);
        Button dialogButton_yes = (Button) dialog.findViewById(R.id.dialog_btn_yes);
        dialogButton_yes.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

    }




}
