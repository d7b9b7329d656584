/*
 * Keeps the app-wide state that the screens share in one lazily created object, and runs the login
 * and server-request flow. CheckLoggedIn takes the stored mobile number, or asks for it in a
 * dialog, gets a GPS fix, and then calls engine. engine fetches a URL on a new thread, strips byte
 * order marks from the reply and passes it to engine_parser on that same thread. engine_parser
 * branches on the page name, the stepTwo value and the reply. It fills shared fields or a
 * seven-slot ring buffer and starts the next activity by its class name. Most methods reach state
 * through the static instance, so getInstance must run before them.
 */
package ir.cyratro.mob.taxima;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class global extends Application {
    /**
     * Set only by getInstance; the methods below read and write shared state through it rather
     * than through this.
     */
    private static global instance;
    //engine variable ###########################################
    public String unique_id = "";
    public String mobile_number = "";
    /**
     * engine_parser reads this to choose between the passenger and taxi screens, and engine sends
     * it as app_model on every request.
     */
    public String app_model="passenger"; // passenger / taxi
    public GPSTracker gps;
    /**
     * The my_ values come from GPSTracker in CheckLoggedIn; the passenger_ values are filled from
     * a taxima-get-taxi reply whose stepTwo is "sent_yes".
     */
    public double my_latitude=0 ,my_longitude=0 ,passenger_latitude ,passenger_longitude;
    public double taxi_latitude=0 ,taxi_longitude=0  ;
    /**
     * user_id comes from user_info.id in a taxima-api-json or taxima-get-rent reply, and
     * passenger_uid from passenger.user_id.
     */
    public int user_id ,passenger_uid;
    public String activation_sms_code="";
    /**
     * Ring buffer of seven reply bodies: jsonData_set writes at jsonData_index, and jsonData_get
     * reads and clears the slot at jsonData_parser_index; both indexes wrap from 6 back to 0.
     */
    public String[] jsonData = new String[7];
    public int jsonData_index=0,jsonData_parser_index=0;
    /**
     * engine sets this when a request fails, just before ErrorActivity opens.
     */
    public String errorTxt="";
    /**
     * Both are kept as the raw strings from taxima-get-rent; only a rent of exactly "0" sends the
     * user to the waiting screen.
     */
    public String user_charge ,travel_rent;
    final String center_tel= "9100000000";
    final String tag="mhk-global";
    /**
     * engine_parser sets this just before it opens PassengerWaitGoogleActivity, and the text
     * depends on which case sent the user there.
     */
    public String waiting_title="";
    /**
     * Raw bodies of the taxima-get-settings and taxima-get-travel-archive replies, stored without
     * parsing.
     */
    public String jsonUserSettings,jsonTravelArchive;
    public String taxi_name_family_name;
    public double[] origins_latlang = new double[2];
    public double[] destination_latlang= new double[2];
    public String origins_address,destination_address;
    public static int version=1;
    /**
     * Base of every engine URL; engine appends the page name as a path segment.
     */
    public String site_url="https://app.cab-service.example";

    private global() {
    }

    /**
     * Loads a font from assets and uses reflection to write it into the static Typeface field
     * named by defaultFontNameToOverride, so text drawn with that default face uses the custom
     * font. Any failure, such as a missing asset or an unknown field name, is only logged and the
     * default font stays.
     */
    public static void overrideFont(Context context, String defaultFontNameToOverride, String customFontFileNameInAssets) {
        try {
            final Typeface customFontTypeface = Typeface.createFromAsset(context.getAssets(), customFontFileNameInAssets);

            final Field defaultFontTypefaceField = Typeface.class.getDeclaredField(defaultFontNameToOverride);
            defaultFontTypefaceField.setAccessible(true);
            // The target is null because the field is static.
            defaultFontTypefaceField.set(null, customFontTypeface);
        } catch (Exception e) {
            Log.i("mhk TypefaceUtil" ,"e:"+e);
            Log.e("TypefaceUtil", "Can not set custom font " + customFontFileNameInAssets + " instead of " + defaultFontNameToOverride);
        }
    }

    /**
     * Removes every U+FEFF character, not only a leading one, so that JSONObject can parse a body
     * that the server prefixed with a byte order mark.
     */
    private String removeUTF8BOM(String s) { // json hendler
        s= s.replace("\uFEFF","");
        return s;
    }
    /**
     * With no network, isNetworkAvailable has already opened NotConnectToInternet, and a toast is
     * shown as well. Otherwise the request and the parsing both run on a new thread, so engine
     * returns before any result exists.
     */
    public void engine(final Context context ,final String page ,final String param ,final String stepTwo){
        Log.i("mhk-global", "engine: runed, stepTwo:"+stepTwo+" -- page:"+page);
        if(!instance.isNetworkAvailable(context)) {
            Toast.makeText(context, "لطفا اینترنت خود را وصل کنید", Toast.LENGTH_LONG).show();
        } else{
            new Thread(new Runnable(){
                public void run() {
                    HttpURLConnection urlConnection = null;
                    BufferedReader reader = null;
                    String outPut ="";
                    try {
                        // Create URL
                        Random randomGenerator = new Random();
                        // A value from 0 to 9999 is sent as rand, so repeated calls with the same
                        // param give different URLs.
                        int randomInt = randomGenerator.nextInt(10000);
                        // param is pasted in as is, so it must already be query text. Example:
                        // page "p", param "a=1", app_model passenger and rand 42 give site_url +
                        // "/p/?a=1&app_model=passenger&rand=42".
                        String my_url = instance.site_url+"/"+page+"/?"+param+"&app_model="+instance.app_model+"&rand="+randomInt;
                        Log.i("mhk-global" ,"engine url:"+my_url);
                        URL url=new URL(my_url);
                        urlConnection = (HttpURLConnection) url.openConnection();
                        urlConnection.connect();
                        InputStream inputStream = urlConnection.getInputStream();
                        reader = new BufferedReader(new InputStreamReader(inputStream));
                        StringBuffer buffer = new StringBuffer();
                        String line = "";
                        // readLine drops the line breaks, so the lines of a multi-line body are
                        // joined with no separator; a JSON body still parses.
                        while ((line = reader.readLine()) != null)
                        {
                            buffer.append(line );
                        }
                        outPut= buffer.toString();
                    } catch (Exception e) {
                        Log.i("mhk-global" ,"engine: error");
                        instance.errorTxt="متاسفیم! سرور ها در حال تعمیر و بروز رسانی هستند .\nلطفا ساعتی دیگر دوباره امتحان کنید";
                        e.printStackTrace();
                        Intent intent =new Intent();
                        intent.setClassName(context.getPackageName(),context.getPackageName()+ ".ErrorActivity");
                        // NEW_TASK is required because context may be the application rather than
                        // an activity, and a non-activity context can only start an activity with
                        // this flag.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                        return;
                    } finally {
                        if (urlConnection != null ) {
                            urlConnection.disconnect();
                        }
                        if (reader != null) {
                            try {
                                reader.close();
                            } catch (final IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // reached only when the whole answer was read; after an error ErrorActivity is open
                    outPut = instance.removeUTF8BOM(outPut);
                    instance.engine_parser(context, page, outPut, stepTwo);
                }
            }
            ).start();
        }
    }

    /**
     * Runs on engine's worker thread. stepTwo tells which follow-up the caller wants, and a page
     * name that no case matches is ignored.
     */
    public void engine_parser(Context context ,String page ,String result ,String stepTwo){
        Log.i("mhk-global" ,"engine_parser: runed, stepTwo:"+stepTwo+" ---page:"+page);
        switch (page) {
            case "taxima-api-json":
                // A reply of exactly "no" after trimming opens LoginActivity, an empty reply opens
                // ErrorActivity, and any other reply is treated as JSON.
                if (result.trim().equals("no")) {
                    Log.i("mhk-global" ,"engine_parser:goto LoginActivity");
                    Intent intent =new Intent();
                    intent.setClassName(context.getPackageName(), context.getPackageName()+ ".LoginActivity");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                } else if (result.trim().equals("")) {
                    Log.i("mhk-global" ,"engine_parser:goto ErrorActivity");
                    Intent intent =new Intent();
                    intent.setClassName(context.getPackageName(),context.getPackageName()+ ".ErrorActivity");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                } else {
                    // A screen is chosen only when stepTwo is "new activity", which is what
                    // get_mobile_number and the dialog pass to CheckLoggedIn; for other stepTwo
                    // values the reply is only queued. The body is queued before parsing, so
                    // jsonData_get still returns it if parsing fails.
                    if (stepTwo.equals("new activity") && instance.app_model.equals("passenger")) {
                        instance.jsonData_set(result);
                        try {
                            // Expects {"user_info":{"id":..,"busy":..}}. A missing key throws
                            // JSONException, which is only printed, so no activity starts and
                            // user_id may keep its old value.
                            JSONObject user_info = new JSONObject(result.trim()).getJSONObject("user_info");
                            instance.user_id = user_info.getInt("id");
                            if (user_info.getInt("busy") == 1) {
                                Log.i("mhk-global", "engine_parser:goto PassengerShowTaxiGoogleActivity");
                                Intent intent =new Intent();
                                intent.setClassName(context.getPackageName(), context.getPackageName()+ ".PassengerShowTaxiGoogleActivity");
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(intent);
                            } else {
                                Log.i("mhk-global", "engine_parser:goto PassengerGoogleActivity");
                                Intent intent =new Intent();
                                intent.setClassName(context.getPackageName(), context.getPackageName()+ ".PassengerGoogleActivity");
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(intent);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else if (stepTwo.equals("new activity") && instance.app_model.equals("taxi")) {
                        Log.i("mhk-global", "engine_parser:goto Taxi check busy");
                        instance.jsonData_set(result);
                        try {
                            JSONObject user_info = new JSONObject(result.trim()).getJSONObject("user_info");
                            instance.user_id = user_info.getInt("id");
                            if (user_info.getInt("busy") == 1) {
                                Log.i("mhk-global", "engine_parser:goto TaxiHavePassengerGoogleActivity");
                                Intent intent =new Intent();
                                intent.setClassName(context.getPackageName(),context.getPackageName()+ ".TaxiHavePassengerGoogleActivity");
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(intent);
                            } else {
                                Log.i("mhk-global", "engine_parser:goto TaxiWaitGoogleActivity");
                                Intent intent =new Intent();
                                intent.setClassName(context.getPackageName(), context.getPackageName()+ ".TaxiWaitGoogleActivity");
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(intent);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        instance.jsonData_set(result);
                    }
                }
                break;
            case "taxima-active":
                Log.i("mhk-global" ,"engine_parser:case taxima-active:'"+result+"'");
                // Only a trimmed "1" is accepted. That body is queued into jsonData even though it
                // is not JSON. If app_model is neither value, nothing happens.
                if (result.trim().equals("1")) {
                    if (instance.app_model.equals("passenger")) {
                        Log.i("mhk-global" ,"engine_parser:goto PassengerGoogleActivity");
                        Log.i("mhk-global" ,"engine_parser:changed jsonData,jsonData lenght:"+result.length());
                        instance.jsonData_set(result);
                        Intent intent =new Intent();
                        intent.setClassName(context.getPackageName(), context.getPackageName()+ ".PassengerGoogleActivity");
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    } else if (instance.app_model.equals("taxi")) {
                        Log.i("mhk-global" ,"engine_parser:goto MapsActivity");
                        Log.i("mhk-global" ,"engine_parser:changed jsonData,jsonData lenght:"+result.length());
                        instance.jsonData_set(result);
                        Intent intent =new Intent();
                        intent.setClassName(context.getPackageName(), context.getPackageName()+ ".TaxiWaitGoogleActivity");
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    }
                } else {
                    Log.i("mhk-global" ,"engine_parser:Activation code not correct , result not 1:"+result);
                }
                break;
            case "taxima-get-taxi":
                // With "sent_yes" and a reply other than "0", this reads the passenger's id and
                // coordinates. With "sent_yes" and a reply of "0", neither branch runs and nothing
                // changes.
                if ("sent_yes".equals(stepTwo) && !(result.trim().equals("0"))) {
                    try {
                        JSONObject user_info = new JSONObject(result.trim());
                        instance.passenger_uid = user_info.getJSONObject("passenger").getInt("user_id");
                        instance.passenger_latitude=user_info.getJSONObject("passenger").getDouble("latitude");
                        instance.passenger_longitude=user_info.getJSONObject("passenger").getDouble("longitude");
                        Log.i("mhk-global" ,"engine_parser:instance.passenger_uid:"+passenger_uid+" -- passenger_latitude:"+instance.passenger_latitude+" -- instance.passenger_longitude:"+instance.passenger_longitude);

                        } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                else if (stepTwo.equals("")){
                    // With an empty stepTwo, the reply's status picks the screen: 0 sets
                    // waiting_title and opens the waiting screen, and any other number opens
                    // PassengerFindTaxiGoogleActivity.
                    try {
                        JSONObject taxi_status = new JSONObject(result.trim());
                        int status_response=taxi_status.getInt("status");
                        if(status_response==0){
                            instance.waiting_title="در حال حاضر تاکسی خالی وجود ندارد ، لطفا مجددا امتحان فرمایید";
                            Intent intent =new Intent();
                            intent.setClassName(context.getPackageName(), context.getPackageName()+ ".PassengerWaitGoogleActivity");
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                        }
                        else{
                            Intent intent =new Intent();
                            intent.setClassName(context.getPackageName(), context.getPackageName()+ ".PassengerFindTaxiGoogleActivity");
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

                break;
            case "taxima-get-rent":
                try {
                    // Charge and rent are read as strings, so only the exact text "0" counts as no
                    // service; for example "0.0" goes to PassengerShowRentGoogleActivity.
                    JSONObject user_info = new JSONObject(result.trim()).getJSONObject("user_info");
                    user_id = user_info.getInt("id");
                    user_charge = user_info.getString("charge");
                    travel_rent = user_info.getString("rent");
                    Intent intent=new Intent();
                    if(travel_rent.equals("0")){
                        instance.waiting_title="متاسفانه در مبدا و مقصد انتخابی شما امکان ارائه ی خدمات وجود ندارد";
                        intent.setClassName(context.getPackageName(), context.getPackageName()+ ".PassengerWaitGoogleActivity");
                    }
                    else{
                        intent.setClassName(context.getPackageName(), context.getPackageName()+ ".PassengerShowRentGoogleActivity");
                    }
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case "taxima-get-settings":
                // No activity starts here; callers read the field after the request finishes.
                instance.jsonUserSettings = result;
                break;
            case "taxima-get-travel-archive":
                instance.jsonTravelArchive = result;
                break;

        }

    }
    /**
     * Overwrites the next slot even if it was never read, so after seven writes with no read the
     * oldest body is lost. Example: with the index at 6, the write goes to slot 6 and the index
     * becomes 0. It is synchronized so that engine threads and jsonData_get do not interleave
     * their index updates.
     */
    public synchronized void jsonData_set(String json){
        jsonData[instance.jsonData_index]=json;
        if(instance.jsonData_index==6)
            instance.jsonData_index=0;
        else
            instance.jsonData_index++ ;
    }
    /**
     * Returns null for an empty slot, but the read index still moves on. The two indexes stay in
     * step only if reads never outrun writes.
     */
    public synchronized String jsonData_get(){
        String returnJson=jsonData[instance.jsonData_parser_index];
        jsonData[instance.jsonData_parser_index]=null;
        if(instance.jsonData_parser_index==6)
            instance.jsonData_parser_index=0;
        else
            instance.jsonData_parser_index++;
        return returnJson;
    }

    /**
     * Returns at once when offline, after isNetworkAvailable has opened its screen. unique_id is
     * not filled here and must be set before this call for the request branch to run. If a field
     * is missing, get_mobile_number later calls back into this method with "new activity", not
     * with the given stepTwo.
     */
    public void CheckLoggedIn(Context context ,String stepTwo){
        if(!isNetworkAvailable(context)){
            return;
        }
        Log.i("mhk-global" ,"CheckLoggedIn runed");
        if(instance.unique_id.equals("") || instance.mobile_number.equals("")){
           instance.get_mobile_number(context);
        }
        else{
            // Each call replaces gps with a new tracker. If no location can be read, only the
            // tracker's settings alert is shown and no request is sent.
            gps =new GPSTracker(context);
            if(gps.canGetLocation()){
                instance.my_latitude =gps.getLatitude();
                instance.my_longitude =gps.getLongitude();
                Log.i("mhk" ,"Your Location is - \nLat: "+instance.my_latitude+ "\nLong: "+ instance.my_longitude);
                // stepTwo passes through to engine_parser, where "new activity" makes it choose a
                // screen from the user_info.busy flag.
                instance.engine(context ,"taxima-api-json" ,"mob="+ instance.mobile_number +"&unique_id="+ instance.unique_id +"&latitude="+ instance.my_latitude +"&longitude="+ instance.my_longitude ,stepTwo);
            }
            else{
                gps.showSettingsAlert();
            }
		}
	}
    /**
     * Besides returning the state, this opens NotConnectToInternet whenever no active network is
     * connected, so every caller that checks it shows that screen when offline.
     */
    public boolean isNetworkAvailable(Context context){
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
        if(!isConnected) {
            Log.i("mhk-global", "isConnected:" + isConnected);
            Intent intent =new Intent();
            intent.setClassName(context.getPackageName(), context.getPackageName()+ ".NotConnectToInternet");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
        return isConnected;
    }
    public String get_unique_id(Context context){
        // ANDROID_ID with a fixed suffix; the value is only returned, and no field is set.
        String unique_id = Settings.Secure.getString(context.getContentResolver(),Settings.Secure.ANDROID_ID)+ "321";
        return unique_id;

    }
	/**
	 * If the stored value is null or empty, this opens the dialog and returns the current field,
	 * which can still be "". The number is set later, when the dialog is accepted. Otherwise it
	 * stores the number and continues the login with "new activity" before returning.
	 */
	public String get_mobile_number(Context context){
        sharedPref shared_pred=new sharedPref();
        String PhoneNumber= shared_pred.getValue(context, "app", "mobile_number");
        Log.i("mhk-global" ,"PhoneNumber :"+PhoneNumber);
        if(PhoneNumber==null || PhoneNumber.equals("")){ // if is first time run app...
            instance.show_dialog_insert_mob_number(context);
        }
        else{
            instance.mobile_number=PhoneNumber;
            instance.CheckLoggedIn(context, "new activity");
        }
	return instance.mobile_number;
	}
    /**
     * Shows a full-screen entry dialog. On accept, the input must be 10 to 14 digits: "123456789"
     * fails on length, and a leading "+" fails the digit check. A valid number is saved, the login
     * resumes, and then the dialog closes.
     */
    public void show_dialog_insert_mob_number(final Context context){
        // custom dialog
        final Dialog dialog = new Dialog(context, android.R.style.Theme_Light);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_insert_mobile_number);
        Button dialogButton_yes = (Button) dialog.findViewById(R.id.dialog_btn_yes);
        dialogButton_yes.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                EditText ETNumber=(EditText) dialog.findViewById(R.id.ETNumber);
                String mobile_number = ETNumber.getText().toString();
                // matches tests the whole string, and "[0-9]+" also rejects an empty entry.
                if(!mobile_number.matches("[0-9]+") || mobile_number.length()<10 || mobile_number.length()>14){
                    Toast.makeText(context, "لطفا شماره صحیح وارد نمایید", Toast.LENGTH_SHORT).show();
                }
                else {
                    instance.mobile_number=mobile_number;
                    sharedPref shared_pred=new sharedPref();
                    shared_pred.saveValue(context, instance.mobile_number,"app", "mobile_number");
                    instance.CheckLoggedIn(context,"new activity");
                    dialog.dismiss();
                }
            }
        });
        // A transparent window background means only the layout's own drawing shows.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
    }
    /**
     * Synchronized, so two threads calling it at the same time cannot create two objects.
     */
    public static synchronized global getInstance() {
		if(instance==null){
            instance=new global();
		}	
		return instance;
	}
}
