/*
 * Shows a passenger's current trip on an osmdroid map and keeps it refreshed. onCreate sets up the
 * map, a right-side drawer menu and the trip views, parses the latest shared JSON once, then
 * starts a 5-second timer whose ticks repeat the login check and the parse on the UI thread.
 * json_parser reads user_info and the taxi object, fills the name, pelak and price views, and
 * writes the taxi, origin and destination coordinates into the shared global instance. It then
 * redraws every marker through map_marker_update. The timer is stopped in onPause, online_pay, the
 * double-back exit and the case where the taxi's user_id is 0, and it is restarted in onResume.
 */
package ir.cyratro.mob.taxima;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.bonuspack.overlays.Marker;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapController;
import org.osmdroid.views.MapView;

public class PassengerShowTaxiActivity extends AppCompatActivity {
    /**
     * The object returned by global.getInstance() holds the location fields that this activity
     * reads and that json_parser writes, so the map always draws from that shared state.
     */
    global globalVar = global.getInstance();
    Context context;
    /**
     * Overwritten from the user_info object on each parse that gets that far.
     */
    int user_id=0,user_busy=0;
    String user_model="";
    private MapController mc;
    private MapView osm;
    /**
     * A cancelled Timer cannot be scheduled again, so timer(true) swaps in a fresh instance;
     * timer_started records whether one is currently running.
     */
    Timer t = new Timer();
    /**
     * doubleBackToExitPressedOnce stays true for 2000 ms after a first back press.
     */
    boolean timer_started=false, doubleBackToExitPressedOnce=false;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    String dokme_txt="";
    /**
     * Stays empty until a parse with an assigned taxi succeeds; call_to_taxi dials it with a
     * leading 0 added.
     */
    String taxi_tel="";
    private String[] mDrawerTitles;

    travel_details travel_details_obj=new travel_details();
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Called before the layout is inflated by setContentView.
        global.overrideFont(getApplicationContext(), "SERIF", "Yekan.ttf");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_passenger_show_taxi);
        context=this;
        osm = (MapView) findViewById(R.id.mapView);
        osm.setTileSource(TileSourceFactory.MAPNIK);
        osm.setBuiltInZoomControls(true);
        osm.setMultiTouchControls(true);
        // mc must be set before go_to_my_location runs, since that method animates through it.
        mc = (MapController) osm.getController();
        mc.setZoom(15);
        go_to_my_location();


        //menu drawer open
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        ImageView IMGDrawer = (ImageView) findViewById(R.id.img_btn_drawer);
        // Toggles the drawer on the right edge, the same gravity that onBackPressed checks.
        IMGDrawer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mDrawerLayout.isDrawerOpen(Gravity.RIGHT)){
                    mDrawerLayout.closeDrawer(Gravity.RIGHT);
                }else{
                    mDrawerLayout.openDrawer(Gravity.RIGHT);
                }
            }
        });

        // Titles and image names are paired by index in MyAdapter, so both arrays must keep the
        // same order, and the image array needs at least as many entries as the titles.
        mDrawerTitles = getResources().getStringArray(R.array.dokmeha);
        String[] drawerImages = getResources().getStringArray(R.array.dokmeha_img);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.left_drawer);

        // Set the adapter for the list view
        ArrayAdapter<String> adapter = new MyAdapter(this,R.layout.drawer_list_item, R.id.textView_caption, mDrawerTitles, drawerImages);
        mDrawerList.setAdapter(adapter);
        // Set the list's click listener
        mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The actions below are chosen by row position alone, so reordering
                // R.array.dokmeha changes which row triggers which screen.
                dokme_txt = getResources().getStringArray(R.array.dokmeha)[position];

                switch (position) {
                    case 0:
                        //Config
                        startActivity(new Intent(PassengerShowTaxiActivity.this,SettingsActivity.class));
                        break;
                    case 1:
                        //charge
                        startActivity(new Intent(PassengerShowTaxiActivity.this,PassengerChargeActivity.class));
                        break;
                    case 2:
                        //Contact(button)
                        startActivity(new Intent(PassengerShowTaxiActivity.this,ContactActivity.class));
                        break;
                    case 3:
                        //Share app
                        share_app(context);
                        break;
                    case 4:
                        //Travel Archive
                        startActivity(new Intent(PassengerShowTaxiActivity.this,TravelArchiveActivity.class));
                        break;
                    case 5:
                        //Taxima cntact
                        Uri uri = Uri.parse("tel:0"+"9000000000");
                        Intent callIntent = new Intent(Intent.ACTION_DIAL, uri);
                        callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(callIntent);
                        break;
                    default:
                        break;
                }
            }
        });

        // Hands the two pointer views and the map to travel_details_obj.
        travel_details_obj.pointer_origins= (ImageView) findViewById(R.id.pointer_origins);
        travel_details_obj.pointer_destination= (ImageView) findViewById(R.id.pointer_destination);

        travel_details_obj.osm=osm;

        go_to_my_location();

        // The empty second argument is the same one the timer passes on every tick.
        globalVar.CheckLoggedIn(context,"");

        // Parses once right away so the screen is filled without waiting for the timer's initial
        // 5-second delay.
        json_parser();
        //Start timer
        timer(true);


    }

    /**
     * Starts only when not already running and cancels only when running. For example, onCreate
     * starts it, the following onResume is ignored, onPause cancels it, and the next onResume
     * creates and schedules a new Timer.
     */
    public void timer(boolean run){
        Log.i("mhk-timer passeShowTax",run+":run, "+timer_started+":timer_started");
        if(run && !timer_started) {
            timer_started = true;
            t.cancel(); // ends the thread of the Timer this one replaces
            t = new Timer();
            // The first run comes 5000 ms after scheduling and then every 5000 ms; because the
            // rate is fixed, runs that fall behind are executed in quick succession to catch up.
            t.scheduleAtFixedRate(new TimerTask() {
                                      @Override
                                      public void run() {
                                          // TimerTask runs on the Timer's own thread, while
                                          // json_parser touches views, so the work is posted to
                                          // the UI thread.
                                          runOnUiThread(new Runnable() {
                                              @Override
                                              public void run() {
                                                  globalVar.CheckLoggedIn(context, "");
                                                  Log.i("mhk-timer passeShowTax", "run timer");
                                                  json_parser();
                                              }
                                          });
                                      }
                                  }
                    , 5000, 5000);
        }else if(!run && timer_started){
            timer_started=false;
            t.cancel();
        }
    }

    /**
     * Rebuilds the map from globalVar: origin, destination and taxi markers are each drawn only
     * when their latitude is nonzero, and the me marker is always added last, so it is drawn above
     * the others. For example, an origin of (0, 51.4) is skipped even though its longitude is set.
     */
    public void map_marker_update(){
        Log.i("mhk-map_marker_update","map_marker_update runed in passengerShowTaxi");
        // Clearing first keeps markers from piling up across the 5-second refreshes.
        osm.getOverlays().clear();
        //origin marker
        if(globalVar.origins_latlang[0]!=0) {
            Marker origin_marker = new Marker(osm);
            GeoPoint point = new GeoPoint(globalVar.origins_latlang[0], globalVar.origins_latlang[1]);
            origin_marker.setPosition(point);
            origin_marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
            origin_marker.setIcon(getResources().getDrawable(R.drawable.pointer_origins));
            osm.getOverlays().add(origin_marker);
            osm.invalidate();
        }

        //destination marker
        if(globalVar.destination_latlang[0]!=0) {
            Marker destination_marker = new Marker(osm);
            GeoPoint point = new GeoPoint(globalVar.destination_latlang[0], globalVar.destination_latlang[1]);
            destination_marker.setPosition(point);
            destination_marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
            destination_marker.setIcon(getResources().getDrawable(R.drawable.pointer_destinations));
            osm.getOverlays().add(destination_marker);
            osm.invalidate();
        }

        if(globalVar.taxi_latitude!=0) {
            Marker taxi_marker = new Marker(osm);
            GeoPoint point = new GeoPoint(globalVar.taxi_latitude, globalVar.taxi_longitude);
            taxi_marker.setPosition(point);
            taxi_marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
            taxi_marker.setIcon(getResources().getDrawable(R.drawable.taxi_y));
            osm.getOverlays().add(taxi_marker);
            osm.invalidate();
        }
        Marker me_marker = new Marker(osm);
        GeoPoint point = new GeoPoint(globalVar.my_latitude, globalVar.my_longitude);
        me_marker.setPosition(point);
        me_marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
        me_marker.setIcon(getResources().getDrawable(R.drawable.me));
        osm.getOverlays().add(me_marker);
        osm.invalidate();
    }

    //PARSE JSON DATA
    public void json_parser(){
        // Captures jsonData_parser_index, then calls jsonData_get until it gets a non-empty
        // string. If the result is empty while the index still equals the captured value, it
        // returns without changing anything; if the index has moved, it keeps calling
        // jsonData_get.
        Log.i("mhk-json_parser", "json_parser runed in passengerShowTaxi");
        String json = null;
        try {
            int jsonData_parser_index = globalVar.jsonData_parser_index;
            do {
                json = globalVar.jsonData_get();
                Log.i("mhk-json_parser", "json in json_parser:" + json);
                if(jsonData_parser_index==globalVar.jsonData_parser_index && (json==null || json.equals(""))){
                    return;
                }

            }while(json==null || json.equals(""));
            // Malformed text, or any missing key further down, throws JSONException, which is
            // caught below; fields assigned before the failing key keep their new values, and the
            // markers are not redrawn on that tick.
            JSONObject parentObject = new JSONObject(json);

            //Get user info
            JSONObject user_info = parentObject.getJSONObject("user_info");
            user_id = user_info.getInt("id");
            user_model = user_info.getString("model");
            user_busy = user_info.getInt("busy");

            JSONObject taxi_for_passenger = parentObject.getJSONObject("taxi");
            // A user_id of 0 means no taxi is assigned: polling stops and PassengerActivity opens,
            // yet map_marker_update below still runs with whatever coordinates globalVar already
            // held.
            if (taxi_for_passenger.getInt("user_id")==0){
                //STOP TIMER
                timer(false);
                //user_id=0 => passenger is not travel
                Intent intent = new Intent(PassengerShowTaxiActivity.this, PassengerActivity.class);
                startActivity(intent);
            }else{
                //user_id!=0 => passenger is travel
                TextView taxi_name = (TextView) findViewById(R.id.taxi_name);
                taxi_name.setText(taxi_for_passenger.getString("first_name") + " " + taxi_for_passenger.getString("last_name"));

                taxi_tel=taxi_for_passenger.getString("mob");

                TextView taxi_pelak = (TextView) findViewById(R.id.taxi_pelak);
                taxi_pelak.setText("شماره پلاک: " + taxi_for_passenger.getString("pelak"));

                //PAYED
                if(taxi_for_passenger.getInt("payed")==1){
                    findViewById(R.id.RL_rent_data).setVisibility(View.GONE);
                }else{
                    TextView txt_rent_price= (TextView) findViewById(R.id.txt_rent_price);
                    txt_rent_price.setText(taxi_for_passenger.getString("rent_price")+" تومان");
                }

                // These values must be written before map_marker_update reads them; a 0 latitude
                // from the server hides the matching marker.
                globalVar.taxi_latitude = taxi_for_passenger.getDouble("latitude");
                globalVar.taxi_longitude = taxi_for_passenger.getDouble("longitude");
                globalVar.origins_latlang[0] = taxi_for_passenger.getDouble("origins_latitude");
                globalVar.origins_latlang[1] = taxi_for_passenger.getDouble("origins_longitude");
                globalVar.destination_latlang[0] = taxi_for_passenger.getDouble("destination_latitude");
                globalVar.destination_latlang[1] = taxi_for_passenger.getDouble("destination_longitude");
            }




            map_marker_update();

        }catch (JSONException e) {
            e.printStackTrace();
        }



    }

    //Go to my location
    public void go_to_my_location_view(View view){
        go_to_my_location();
    }

    public void go_to_my_location(){
        GeoPoint geo=new GeoPoint(globalVar.my_latitude,globalVar.my_longitude);
        mc.animateTo(geo);
    }


    //Share Application function
    public void share_app(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo( context.getPackageName(), 0);
            File srcFile = new File(ai.publicSourceDir);
            Intent share = new Intent();
            share.setAction(Intent.ACTION_SEND);
            share.setType("application/vnd.android.package-archive");
            share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(srcFile));
            context.startActivity(Intent.createChooser(share, "ارسال برنامه تاکسی ما"));
        } catch (Exception e) {
            Log.e("ShareApp", e.getMessage());
        }
    }

    public void call_to_taxi(View view){
        Log.i("mhk call_to_taxi","Call_to_taxi runed");
        // If no trip has been parsed yet, taxi_tel is empty and the dialer receives just 0.
        Intent callIntent = new Intent(Intent.ACTION_DIAL,Uri.parse("tel:0"+taxi_tel));
        callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(callIntent);
    }


    public void rating(View view){
        RatingBar ratingBar = (RatingBar) findViewById(R.id.ratingBar);
        Log.i("mhk rating", "rating:"+ratingBar.getRating());
        // Builds the query by plain concatenation; getRating returns a float, so four stars gives
        // rate=4.0.
        globalVar.engine(this, "taxima-rating", "mob=" + globalVar.mobile_number + "&unique_id=" + globalVar.unique_id + "&rate=" + ratingBar.getRating(), "");
    }


    public void online_pay(View view){
        //STOP TIMER
        timer(false);
        Intent intent = new Intent(PassengerShowTaxiActivity.this, PayActivity.class);
        startActivity(intent);
    }

    //Timer Handler
    @Override
    protected void onPause() {
        super.onPause();
        Log.i("mhk", "onPause runed");
        // Polling stops whenever the activity leaves the foreground; onResume starts it again.
        timer(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        timer(true);
    }


    /**
     * Inflates a new row for each getView call and resolves each row's icon from a drawable name
     * rather than a resource id.
     */
    private class MyAdapter extends ArrayAdapter<String> {
        String[] titles;
        String[] img;
        public MyAdapter(Context context, int resource, int textViewResourceId, String[] objects, String[] imageResourceId) {
            super(context, resource, textViewResourceId, objects);
            this.titles=objects;
            this.img=imageResourceId;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.drawer_list_item,parent,false);
            Log.i("mhk",row+":row");

            // getIdentifier returns 0 when no drawable has that name.
            int resId = getResources().getIdentifier(img[position], "drawable", getPackageName());
            final ImageView drawer_item_icon= (ImageView) row.findViewById(R.id.drawer_item_icon);
            drawer_item_icon.setImageResource(resId);


            TextView caption_txt=(TextView)row.findViewById(R.id.textView_caption);
            caption_txt.setText(titles[position]);
            return row;
        }
    }


    //**************Double back click to close activity
    @Override
    public void onBackPressed() {
        // A second press within 2 s finishes this activity, stops polling and starts MainActivity
        // with CLEAR_TOP and the exit_app extra set.
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed();
            timer(false);
            Intent intent= new Intent(PassengerShowTaxiActivity.this,MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("exit_app", true);
            startActivity(intent);
            return;
        }
        // A first press only arms the flag, shows the toast and closes an open drawer. A press 1.5
        // s later exits, while one after 2.5 s counts as a first press again, because the posted
        // runnable has reset the flag.
        this.doubleBackToExitPressedOnce = true;
        Toast.makeText(this, "لطفا برای خروج دکمه برگشت  را دوبار کلیک کنید", Toast.LENGTH_SHORT).show();
        if (mDrawerLayout.isDrawerOpen(Gravity.RIGHT)){
            mDrawerLayout.closeDrawer(Gravity.RIGHT);
        }
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                doubleBackToExitPressedOnce=false;
            }
        }, 2000);
    }    //**************



}
