/*
 * Shows the results of passenger requests as long toasts on the given context.
 */
package ir.cyratro.mob.taxima;

import android.content.Context;
import android.widget.Toast;

public class msg_parser_passenger {

    global globalVar =global.getInstance();
    /**
     * Status 1 shows a message that includes count, and any other status shows a fixed message;
     * the text shown is also returned.
     */
    public String get_taxi_response_one(Context context ,int status ,int count){
        String msg="";
        if(status==1){
            msg="درخواست شما برای "+count+" تاکسی ارسال شد! لطفا صبرکنید";
            Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
        }
        else{
            msg="تاکسی خالی فعلا موجود نیست لطفا کمی بعد، مجددا سعی کینید!";
            Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
        }
        return msg;
    }
    public void get_taxi_response_two(Context context ,String msg ){
            Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    }
}
