/*
 * Shows a passenger the taxi assigned to their trip on a Google map and keeps that view current by
 * polling. While the activity is in the foreground, a Timer fires every five seconds, switches to
 * the UI thread, checks the login through the shared global object and runs json_parser.
 * json_parser takes the latest server reply from that object, fills the driver, plate, avatar and
 * fare views, copies the taxi, origin and destination coordinates back into the global object, and
 * redraws the markers from those values. When a reply reports no taxi user, polling stops and
 * either a rating dialog or the passenger map screen follows, depending on whether the passenger
 * cancelled. A right-side drawer and a bottom menu provide navigation, sharing, dialling and
 * map-type choices.
 */
package ir.cyratro.mob.taxima;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import rebus.bottomdialog.BottomDialog;

public class PassengerShowTaxiGoogleActivity extends AppCompatActivity {

    /**
     * Shared singleton that supplies the passenger location and the queued server replies, and
     * receives the trip coordinates that map_marker_update reads back.
     */
    global globalVar = global.getInstance();

    /**
     * user_id, user_busy and user_model are overwritten from the "user_info" object of each parsed
     * reply.
     */
    int user_id = 0;
    int user_busy = 0;
    String user_model = "";


    private GoogleMap mMap;
    /**
     * The initial Timer is only ever cancelled; timer(true) replaces it, because a cancelled
     * java.util.Timer cannot accept new tasks.
     */
    Timer t = new Timer();
    boolean timer_started = false;
    Context context;
    /**
     * Set by the first back press and cleared by a delayed Handler task two seconds later; a
     * second press inside that window exits.
     */
    boolean doubleBackToExitPressedOnce = false;
    /**
     * Holds the title of the last tapped drawer item, read from the same array the drawer shows.
     */
    String dokme_txt = "";
    private String[] mDrawerTitles;
    private ListView mDrawerList;
    private DrawerLayout mDrawerLayout;

    /**
     * Filled from the reply's "mob" field and dialled by call_to_taxi.
     */
    String taxi_tel = "";
    /**
     * URL of the avatar last handed to Glide; json_parser compares against it so the image is
     * loaded only when the URL changes.
     */
    String taxi_avatar = "";

    travel_details travel_details_obj = new travel_details();
    /**
     * Stays null until the trip ends; rating_dialog assigns it together with ratingBar, which
     * rating() reads.
     */
    Dialog rankDialog;
    RatingBar ratingBar;
    /**
     * Decides the outcome when a poll reports no taxi: false shows the rating dialog, true goes
     * straight to PassengerGoogleActivity.
     */
    Boolean travel_canceled_by_passenger = false;

    BottomDialog bottomDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        global.overrideFont(getApplicationContext(), "SERIF", "Yekan.ttf");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_passenger_show_taxi_google);

        this.context = this;


        // getMapAsync delivers the map later through onMapReady, so the two calls below do nothing
        // while mMap is still null; onMapReady centres the camera itself, and markers appear on
        // the next poll.
        setUpMapIfNeeded();
        go_to_my_location();
        map_marker_update();

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        ImageView IMGDrawer = (ImageView)findViewById(R.id.img_btn_drawer);
        IMGDrawer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The drawer is attached to the right edge, so the image button toggles it open or
                // closed from that side.
                if (mDrawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                    mDrawerLayout.closeDrawer(Gravity.RIGHT);
                } else {
                    mDrawerLayout.openDrawer(Gravity.RIGHT);
                }
            }
        });

        // Titles and icon names are parallel arrays, read by the same position in MyAdapter, so
        // they must stay the same length and order.
        mDrawerTitles = getResources().getStringArray(R.array.dokmeha);
        String []drawerImages = getResources().getStringArray(R.array.dokmeha_img);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.left_drawer);

        ArrayAdapter<String> adapter = new MyAdapter(this,R.layout.drawer_list_item, R.id.textView_caption, mDrawerTitles, drawerImages);
        mDrawerList.setAdapter(adapter);
        mDrawerList.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int post, long id) {
                dokme_txt=getResources().getStringArray(R.array.dokmeha)[post];
                // Each list position maps to a fixed action; any other position only records its
                // title in dokme_txt.
                switch (post){
                    case 0:
                        startActivity(new Intent(PassengerShowTaxiGoogleActivity.this, SettingsActivity.class));
                        break;
                    case 1:
                        startActivity(new Intent(PassengerShowTaxiGoogleActivity.this, PassengerChargeActivity.class));
                        break;
                    case 2:
                        startActivity(new Intent(PassengerShowTaxiGoogleActivity.this, ContactActivity.class));
                        break;
                    case 3:
                        share_app(context);
                        break;
                    case 4:
                        startActivity(new Intent(PassengerShowTaxiGoogleActivity.this, TravelArchiveActivity.class));

                        break;


                    case 5:
                        // ACTION_DIAL opens the dialer with the number filled in rather than
                        // placing the call.
                        Uri uri =Uri.parse("tel:0"+"9000000000");
                        Intent i = new Intent(Intent.ACTION_DIAL, uri);
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(i);
                        break;
                    case 6:
                        // Opens the bottom sheet for choosing the map type.
                        buttom_dialog();
                        break;
                }
            }
        });



        // One check and parse run immediately, so the screen is filled before the timer's first
        // five-second delay runs out.
        globalVar.CheckLoggedIn(context, "");
        json_parser();
        timer(true);

    }

    @Override
    protected void onResume() {
        super.onResume();
        timer(true);
    }


    private void setUpMapIfNeeded() {
        if (mMap == null) {
            ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    // Zoom 15 centred on the passenger's stored location, the same view
                    // go_to_my_location restores.
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(globalVar.my_latitude, globalVar.my_longitude), 15));
                    mMap=googleMap;
                    mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                        @Override
                        public void onCameraChange(CameraPosition cameraPosition) {
                            // Runs on every camera move, so the traffic layer that the bottom
                            // menu's traffic option turns on stays only until the map is next
                            // panned or zoomed.
                            mMap.setTrafficEnabled(false);
                        }
                    });


                }
            });

        }
    }

    public void timer(boolean run){
        Log.i("mhk-timer passeShowTax", run+":run, "+timer_started+":timer_started");
        // timer_started guards against double scheduling. onCreate and onResume both request a
        // start, and a second request must not add another task. Once the rating dialog has been
        // shown the trip is over and polling does not start again.
        if(run&&(!timer_started)&&rankDialog==null) {
            this.timer_started = true;
            this.t.cancel(); // ends the thread of the Timer this one replaces
            this.t = new Timer();
            // TimerTask runs on the Timer's background thread; runOnUiThread moves the work to the
            // main thread because json_parser updates views and the map. The first run comes after
            // 5000 ms, then every 5000 ms.
            this.t.scheduleAtFixedRate(new TimerTask() {
                                           @Override
                                           public void run() {
                                               runOnUiThread(new Runnable() {
                                                   @Override
                                                   public void run() {
                                                       globalVar.CheckLoggedIn(context, "");
                                                       Log.i("mhk-timer passeShowTax", "run timer");
                                                       json_parser();
                                                   }
                                               });
                                           }
                                       }, 5 * 1000,
                    5 * 1000);
        }else if(!run&&(timer_started)){
            // Stopping acts only when a timer was started, so repeated stop calls from onPause,
            // online_pay and the end of the trip are harmless.
            this.timer_started = false;
            this.t.cancel();
        }
    }

    public void map_marker_update(){
        Log.i("mhk-map_marker_update", "map_marker_update runed in passengerShowTaxi");
        if(mMap!=null){
            // Clearing removes every marker first, so each call redraws from the current global
            // values without leaving duplicates behind.
            mMap.clear();

//////// Origins Marker
            if (globalVar.origins_latlang[0] != 0) {
                // A zero first element (latitude) is treated as "not set", so no origin marker is
                // drawn until a reply supplies one.
                BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(R.drawable.pointer_origins);
                MarkerOptions markerOptions = new MarkerOptions();
                // Anchor (0, 1) pins the icon's bottom-left corner to the point, whereas the taxi
                // and passenger markers use (0.5, 1), their bottom centre.
                markerOptions
                        .position(new LatLng(globalVar.origins_latlang[0], globalVar.origins_latlang[1]))
                        .anchor(0, 1.0f).icon(icon);
                mMap.addMarker(markerOptions);
            }

//////// Destination Marker
            if(globalVar.destination_latlang[0]!=0) {
                BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(R.drawable.pointer_destinations);
                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions
                        .position(new LatLng(globalVar.destination_latlang[0], globalVar.destination_latlang[1]))
                        .anchor(0, 1.0f).icon(icon);
                mMap.addMarker(markerOptions);
            }
//////// Taxi Marker
            if(globalVar.taxi_latitude!=0) {
                // The taxi marker is skipped while the stored taxi latitude is zero, for example
                // before the first reply.
                BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(R.drawable.taxi_black);
                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions
                        .position(new LatLng(globalVar.taxi_latitude, globalVar.taxi_longitude))
                        .anchor(0.5f, 1.0f).icon(icon);
                mMap.addMarker(markerOptions);

            }
//////// Passenger me Marker
            BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(R.drawable.me);
            // The passenger marker is drawn unconditionally from the stored own location.
            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions
                    .position(new LatLng(globalVar.my_latitude, globalVar.my_longitude))
                    .anchor(0.5f, 1.0f).icon(icon);
            mMap.addMarker(markerOptions);
        }
    }

    public void json_parser(){
        Log.i("mhk-json_parser", "json_parser runed in passengerShowTaxi");
        try{
            String json;
            // Snapshot of the reply index on entry; the loop below compares against it to tell
            // "nothing new" from "empty reply after progress".
            int jsonData_parser_index_temp=globalVar.jsonData_parser_index;
            while (true) {
                json = globalVar.jsonData_get();
                Log.i("mhk-json_parser", "json in json_parser:"+json);
                // nothing new to parse
                if(jsonData_parser_index_temp==globalVar.jsonData_parser_index&&(json==null||json.equals("")))
                    return;
                // An empty reply seen after the index has moved is skipped, and the next one is
                // fetched.
                if(json==null||json.equals(""))
                    continue;
                else{
                    // Expected shape: an object with "user_info" and "taxi" objects; a missing key
                    // or wrong type throws JSONException, which ends the parse, skips the map
                    // redraw and keeps any views already updated.
                    JSONObject parentObject = new JSONObject(json);
                    JSONObject user_info = parentObject.getJSONObject("user_info");
                    user_id = user_info.getInt("id");
                    user_model = user_info.getString("model");
                    user_busy = user_info.getInt("busy");
                    JSONObject taxi_for_passenger =parentObject.getJSONObject("taxi");


                    // A taxi "user_id" of 0 means no driver is attached any more, which ends the
                    // trip on this screen.
                    if (taxi_for_passenger.getInt("user_id")==0){
                        // Polling stops first; once rating_dialog sets rankDialog, timer(true)
                        // from onResume no longer restarts it.
                        timer(false);
                        if(!travel_canceled_by_passenger)
                        rating_dialog();
                        else {
                            Intent intent = new Intent(this, PassengerGoogleActivity.class);
                            startActivity(intent);
                        }

                    }

                    else {


                        TextView taxi_name = (TextView) findViewById(R.id.taxi_name);
                        taxi_name.setText(taxi_for_passenger.getString("first_name") + " " + taxi_for_passenger.getString("last_name"));
                        // Kept in the global object so rating_dialog can show the driver's name
                        // after the trip ends.
                        globalVar.taxi_name_family_name=taxi_for_passenger.getString("first_name") + " " + taxi_for_passenger.getString("last_name");

                        TextView taxi_pelak = (TextView) findViewById(R.id.taxi_pelak);
                        // Each ASCII digit is replaced with its Persian digit and other characters
                        // are kept, e.g. "12" becomes "۱۲".
                        taxi_pelak.setText(taxi_for_passenger.getString("pelak").replaceAll("1", "۱").replaceAll("2", "۲").replaceAll("3", "۳").replaceAll("4", "۴").replaceAll("5", "۵").replaceAll("6", "۶").replaceAll("7", "۷").replaceAll("8", "۸").replaceAll("9", "۹").replaceAll("0", "۰"));

                        TextView taxi_desc = (TextView) findViewById(R.id.taxi_desc);
                        taxi_desc.setText(taxi_for_passenger.getString("desc"));

                        taxi_tel = taxi_for_passenger.getString("mob");

                        // Comparing with the previous URL avoids starting a new Glide load on
                        // every five-second poll.
                        if(!taxi_avatar.equals(taxi_for_passenger.getString("avatar"))) {
                            taxi_avatar = taxi_for_passenger.getString("avatar");
                            ImageView img_avatar = (ImageView) findViewById(R.id.img_avatar);
                            Glide.with(this).load(taxi_avatar).placeholder(R.drawable.person).dontAnimate().into(img_avatar);
                        }
                        // A "payed" value of 1 hides both payment buttons and shows a completion
                        // message in large text; any other value shows the fare.
                        if (taxi_for_passenger.getInt("payed")==1){
                            Button Bonline_pay = (Button)findViewById(R.id.Bonline_pay);Bonline_pay.setVisibility(View.GONE);
                            Button cash_pay = (Button)findViewById(R.id.cash_pay);cash_pay.setVisibility(View.GONE);
                            TextView  txt_offline_pay_desc = (TextView)findViewById(R.id.txt_offline_pay_desc); txt_offline_pay_desc.setText("پرداخت آنلاین انجام شد");
                            txt_offline_pay_desc.setTextSize(25);
                        }else{
                            TextView  txt_rent_price = (TextView)findViewById(R.id.txt_rent_price);
                            // The fare gets the same digit conversion as the plate, followed by a
                            // currency word.
                            txt_rent_price.setText( taxi_for_passenger.getString("rent_price").replaceAll("1", "۱").replaceAll("2", "۲").replaceAll("3", "۳").replaceAll("4", "۴").replaceAll("5", "۵").replaceAll("6", "۶").replaceAll("7", "۷").replaceAll("8", "۸").replaceAll("9", "۹").replaceAll("0", "۰")+" تومان");
                        }

                        // Taxi, origin and destination coordinates go back into the global object,
                        // where map_marker_update reads them.
                        globalVar.taxi_latitude = taxi_for_passenger.getDouble("latitude");
                        globalVar.taxi_longitude = taxi_for_passenger.getDouble("longitude");

                        globalVar.origins_latlang[0] = taxi_for_passenger.getDouble("origins_latitude");
                        globalVar.origins_latlang[1] = taxi_for_passenger.getDouble("origins_longitude");

                        globalVar.destination_latlang[0] = taxi_for_passenger.getDouble("destination_latitude");
                        globalVar.destination_latlang[1] = taxi_for_passenger.getDouble("destination_longitude");

                    }
                }
                // Only one non-empty reply is handled per call; the loop repeats only for skipped
                // empty replies.
                break;
            }
            // The redraw runs after both the trip-ended branch and the update branch, using
            // whatever coordinates are stored.
            map_marker_update();
        }catch (JSONException e){
            e.printStackTrace();
        }

    }

    /**
     * Takes a View so it can serve as a layout click handler; it only forwards the call.
     */
    public void go_to_my_location_view(View view){
        go_to_my_location();
    }


    public void go_to_my_location(){
        if (mMap != null) {
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(globalVar.my_latitude, globalVar.my_longitude), 15));
        }
    }

    public void share_app(Context context){
        try {
            PackageManager pm = context.getPackageManager();
            // publicSourceDir is the path of the installed APK, which is shared as a stream with
            // the package-archive MIME type.
            ApplicationInfo ai = pm.getApplicationInfo( context.getPackageName(), 0);
            File srcFile = new File(ai.publicSourceDir);
            Intent share = new Intent();
            share.setAction(Intent.ACTION_SEND);
            share.setType("application/vnd.android.package-archive");
            share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(srcFile));
            context.startActivity(Intent.createChooser(share, "ارسال برنامه تاکسی ما"));
        } catch (Exception e) {
            // Any failure, such as a missing package entry or no handler for the chooser, is only
            // logged.
            Log.e("ShareApp", e.getMessage());
        }
    }

    public void call_to_taxi(View view){
        Log.i("mhk call_to_taxi", "Call_to_taxi runed" );
        // The stored number is prefixed with 0; before the first reply taxi_tel is empty, so the
        // dialer receives just "0".
        Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:0"+taxi_tel));
        callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(callIntent);
    }

    public void rating(View view){
        // Sends the rating as a float, e.g. "rate=5.0"; this needs rating_dialog to have run
        // first, since that is where ratingBar is assigned.
        globalVar.engine(this,"taxima-rating","mob="+globalVar.mobile_number+"&unique_id="+globalVar.unique_id+"&rate="+ratingBar.getRating(), "");

        Intent intent = new Intent(this, PassengerGoogleActivity.class);
        startActivity(intent);
    }

    public void online_pay(View view){
        // Polling stops before leaving for payment; onPause would also stop it, but this makes the
        // stop explicit before the new activity starts.
        timer(false);
        Intent intent = new Intent(this, PayActivity.class);
        startActivity(intent);
    }

    public void cancel_taxi_by_passenger(View view) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage("آیا تمایل به لغو درخواست خود دارید؟ ");
        alertDialogBuilder.setPositiveButton("بله", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                Log.i("mhk", "cancel_taxi_passenger runed" );
                // The flag is set before the request, so a later poll reporting no taxi navigates
                // instead of showing the rating dialog.
                travel_canceled_by_passenger=true;
                // Reports the cancellation together with the passenger's current coordinates,
                // using the same endpoint name as a taxi request.
                globalVar.engine(PassengerShowTaxiGoogleActivity.this, "taxima-get-taxi","mob="+globalVar.mobile_number+"&unique_id="+globalVar.unique_id+"&latitude="+globalVar.my_latitude+"&longitude="+globalVar.my_longitude+"&status=cancel_by_passenger", "");
                // The button text becomes a waiting message while the request and the navigation
                // proceed.
                Button BCancelGetTaxiPassenger = (Button)findViewById(R.id.BCancelGetTaxiPassenger); BCancelGetTaxiPassenger.setText("لطفا کمی صبر کنید...");
                timer(false);
                Intent intent = new Intent(context, PassengerGoogleActivity.class);
                startActivity(intent);

            }
        });

        alertDialogBuilder.setNegativeButton("خیر", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.i("mhk", "onPause runed" );
        timer(false);
    }

    @Override
    public void onBackPressed() {
        // A second press within two seconds finishes this activity, stops polling and starts
        // MainActivity with CLEAR_TOP and an "exit_app" extra set to true.
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed();
            timer(false);
            Intent intent = new Intent( this,  MainActivity.class );
            intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
            intent.putExtra(  "exit_app" , true );
            startActivity( intent );

            return;
        }
        this.doubleBackToExitPressedOnce = true;
        Toast.makeText(this, "لطفا برای خروج دکمه برگشت  را دوبار کلیک کنید", Toast.LENGTH_SHORT).show();
        // The first press also closes the drawer if it is open, so one press both shows the hint
        // and dismisses the drawer.
        if (mDrawerLayout.isDrawerOpen(Gravity.RIGHT)) {
            mDrawerLayout.closeDrawer(Gravity.RIGHT);
        }
        // Clears the flag after 2000 ms, so two presses spread further apart each count as a first
        // press.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                doubleBackToExitPressedOnce=false;
            }
        }, 2000);


    }

    /**
     * Drawer row adapter that shows each title with an icon whose drawable is looked up by name
     * from the parallel image array.
     */
    private class MyAdapter extends ArrayAdapter<String> {
        String[] titles;
        String[] img;

        public MyAdapter(Context context, int resource, int textViewResourceId, String[] strings,String[] drawerImages) {
            super(context, resource, textViewResourceId, strings);
            titles = strings;
            this.img=drawerImages;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A new row is inflated on every call; convertView is not reused.
            View row = inflater.inflate(R.layout.drawer_list_item, parent, false);
            Log.i("mhk", row + ":row");
            // getIdentifier returns 0 when no drawable has that name, and setImageResource(0)
            // leaves the icon empty.
            int resId = getResources().getIdentifier(img[position], "drawable", getPackageName());
            ImageView drawer_item_icon = (ImageView)row.findViewById(R.id.drawer_item_icon);
            drawer_item_icon.setImageResource(resId);

            TextView caption_txt = (TextView)row.findViewById(R.id.textView_caption);
            caption_txt.setText(titles[position]);
            return row;
        }
    }


    public void rating_dialog(){
        // The light theme without a title gives a full-screen dialog rather than a small floating
        // box.
        rankDialog = new Dialog(this, android.R.style.Theme_Light);
        rankDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        rankDialog.setContentView(R.layout.rank_dialog);
        // Cancelable, so the back key dismisses it and leaves the activity open with polling
        // stopped for good, because rankDialog is no longer null.
        rankDialog.setCancelable(true);
        ratingBar = (RatingBar)rankDialog.findViewById(R.id.dialog_ratingbar);
        // The rating starts at five stars, so submitting without touching the bar sends 5.0.
        int userRankValue = 5;
        ratingBar.setRating(userRankValue);
        Log.i("mhk rating", "rating:"+ratingBar.getRating());

            TextView ratebar_taxi_name = (TextView) rankDialog.findViewById(R.id.rank_dialog_text1);
            ratebar_taxi_name.setText(globalVar.taxi_name_family_name);
            ImageView taxiRider_Img = (ImageView) rankDialog.findViewById(R.id.img_avatar);


            // Uses the avatar URL from the last successful parse, with the person drawable as
            // placeholder.
            Glide.with(this).load(taxi_avatar).placeholder(R.drawable.person).into(taxiRider_Img);


        rankDialog.show();

    }





    /**
     * Paying in cash only hides the fare panel locally; nothing is sent to the server here.
     */
    public void cash_pay(View view){

        RelativeLayout RL_rent_data = (RelativeLayout)findViewById(R.id.RL_rent_data);
        RL_rent_data .setVisibility(View.GONE);

    }



    public void buttom_dialog(){


        bottomDialog = new BottomDialog(this);
        bottomDialog.title("نوع نقشه را انتخاب کنید");
        bottomDialog.canceledOnTouchOutside(true);
        bottomDialog.cancelable(true);
        bottomDialog.inflateMenu(R.menu.menu_main);
        bottomDialog.setOnItemSelectedListener(new BottomDialog.OnItemSelectedListener() {
            @Override
            public boolean onItemSelected(final int id) {
                boolean handled = false;
                // Normal and satellite turn traffic off; the traffic option sets the normal type
                // and turns traffic on. Any other id returns false, so the selection is reported
                // as unhandled.
                switch (id) {
                    case R.id.noramal_map:
                        mMap.setTrafficEnabled(false);
                        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

                        handled = true;
                        break;
                    case R.id.satellite_map:
                        mMap.setTrafficEnabled(false);
                        mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);

                        handled = true;
                        break;
                    case R.id.traffic_map:
                        mMap.setTrafficEnabled(true);

                        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                        handled = true;
                        break;
                }
                return handled;
            }
        });
        bottomDialog.show();
    }

}
