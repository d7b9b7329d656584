/*
 * Runs the main map screen for a user whose server-side model is either "passenger" or "taxi": an
 * osmdroid map centred on the device position, a right-side drawer menu, and panels shown or
 * hidden by role and trip state. A repeating timer, started from onCreate and onResume and stopped
 * in onPause, calls globalVar.CheckLoggedIn and then json_parser every ten seconds on the UI
 * thread. json_parser takes the latest JSON text from the shared global object, clears and redraws
 * every marker, sets the panels, and passes each message in msg_group to msg_parser_taxi or
 * msg_parser_passenger. The public handlers taking a View send requests through globalVar.engine
 * and switch panels at once; the next parsed poll sets the panels again from server state.
 */
package ir.cyratro.mob.taxima;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.bonuspack.overlays.Marker;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapController;
import org.osmdroid.views.MapView;

public class MapsActivity  extends AppCompatActivity  {

    private MapView osm;
    private MapController mc;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private String[] mDrawerTitles;
    private Toolbar toolbar;
    /**
     * Shared object from global.getInstance(); this class reads the device position,
     * mobile_number, unique_id and the incoming JSON buffer from it, and writes the assigned
     * passenger's id and position into it.
     */
    global globalVar = global.getInstance();
    /**
     * user_id, user_busy and user_model are overwritten from "user_info" on every parsed poll;
     * user_model picks which branch of json_parser runs, and busy 0 means the passenger has no
     * open request.
     */
    int user_id = 0 ;
    int user_busy = 0;
    String user_model = "";
    /**
     * timer(true) replaces this Timer rather than reusing it, because a cancelled java.util.Timer
     * cannot schedule again; timer_started keeps repeated start or stop calls from acting twice.
     */
    Timer t = new Timer();
    boolean timer_started = false ;
    /**
     * Set by the first back press and cleared by a Handler 2000 ms later; onBackPressed exits only
     * while it is true.
     */
    boolean doubleBackToExitPressedOnce = false;
    RelativeLayout destination_layout ;
    RelativeLayout RLGetTaxi ;
    RelativeLayout RLWaitingPassenger ;
    RelativeLayout RLTaxi_info ;
    RelativeLayout RLAchieve ;
    EditText rent;
    Context context ;
    Button Bgive_rent_of_charge,Bgive_rent_cash ;
    String dokme_txt = "";

    /**
     * Phone numbers from the last parsed poll, used by call_to_taxi and call_to_passenger; they
     * stay empty until a poll supplies them.
     */
    String taxi_tel = "";
    String passenger_tel = "";

    /**
     * Parsed from the passenger's "charge" in the taxi branch of json_parser; the rent watcher
     * compares the typed rent against it to decide whether paying from charge is allowed.
     */
    float passenger_charge = 0 ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        global.overrideFont(getApplicationContext(), "SERIF", "Yekan.ttf");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);

        destination_layout = (RelativeLayout) findViewById(R.id.destination_layout);
        RLGetTaxi = (RelativeLayout) findViewById(R.id.RLGetTaxi);
        RLWaitingPassenger = (RelativeLayout) findViewById(R.id.RLWaitingPassenger);
        RLTaxi_info = (RelativeLayout) findViewById(R.id.RLTaxi_info);
        RLAchieve = (RelativeLayout) findViewById(R.id.RLAchieve);
        // Kept so the anonymous listeners and the timer task can pass the activity to
        // CheckLoggedIn and share_app.
        context = this ;

        /*************************** keep screen on *******************************************/
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        /**************************  map ***************************/
        osm = (MapView) findViewById(R.id.mapView);
        // Uses the MAPNIK tile source, with built-in zoom buttons and pinch zoom enabled.
        osm.setTileSource(TileSourceFactory.MAPNIK);
        osm.setBuiltInZoomControls(true);// zoomcontrol
        osm.setMultiTouchControls(true);// bazkoni moltitouch
        mc = (MapController) osm.getController(); // dastresi be controll
        // Initial zoom only; go_to_my_location pans with animateTo and leaves the zoom as the user
        // set it.
        mc.setZoom(15); // tanzim zom avalie
        /**************************  end map ***************************/


        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        ImageView IMGDrawer = (ImageView) findViewById( R.id.IMGDrawer);

        // The drawer is toggled at the right edge, the same gravity that onBackPressed checks and
        // closes.
        IMGDrawer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mDrawerLayout.isDrawerOpen(Gravity.RIGHT))
                    mDrawerLayout.closeDrawer(Gravity.RIGHT);
                else
                    mDrawerLayout.openDrawer(Gravity.RIGHT);
            }
        });

        ImageView my_location = (ImageView) findViewById( R.id.my_location);
        my_location.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                go_to_my_location();
            }
        });


        //*********************** write dokmeha to drawer ********************************************/
        //-------------------- read text from string --------------------
        mDrawerTitles = getResources().getStringArray(R.array.dokmeha);
        // The image names are handed to MyAdapter along with the titles; both arrays come from
        // resources.
        String[] drawerImages = getResources().getStringArray(R.array.dokmeha_img);
        //-------------------- add dokmeha to drawer --------------------
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.left_drawer);
        // Set the adapter for the list view


        ArrayAdapter<String> adapter = new MyAdapter(this, R.layout.drawer_list_item, R.id.textView_caption, mDrawerTitles,drawerImages);
        mDrawerList.setAdapter(adapter);
        // Position 0 opens settings, 1 opens contact and 2 shares the APK; any other position only
        // stores its title in dokme_txt. The title is read from the same array the adapter shows,
        // so positions line up.
        mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int post, long id) {
                dokme_txt = getResources().getStringArray(R.array.dokmeha)[post];
                switch (post){
                    case 0:
                        startActivity(new Intent(MapsActivity.this, SettingsActivity.class));
                        break;
                    case 1:
                        startActivity(new Intent(MapsActivity.this, ContactActivity.class));
                        break;
                    case 2:
                        share_app(context);
                        break;
                }

            }
        });
        //---------------------- end write text to drawer -------------------------------------------

        go_to_my_location();
        globalVar.CheckLoggedIn(context,"");
        json_parser();

        Bgive_rent_cash = (Button) findViewById(R.id.Bgive_rent_cash);
        Bgive_rent_of_charge = (Button) findViewById(R.id.Bgive_rent_of_charge) ;
        rent = (EditText) findViewById(R.id.rent) ;
        // The watcher refers to both rent buttons, so it is attached only after they are looked
        // up.
        rent_change_text();

        // onResume runs right after onCreate and calls timer(true) again; timer_started makes that
        // second call do nothing.
        timer(true);
    }

    private void rent_change_text(){

        // Enables the pay buttons from the typed rent. Empty or non-numeric text fails to parse,
        // leaves rent_val at 0, and disables both. With passenger_charge 50, a rent of 30 enables
        // both buttons, while 80 enables only cash. passenger_charge is read only on a text
        // change, so a new charge from a later poll takes effect at the next edit.
        rent.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {}

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                float rent_val = 0 ;
                try {

                    rent_val = Float.parseFloat( s.toString()) ;
                }
                catch (Exception e){

                }

                if(rent_val <= 0 ){
                    Bgive_rent_of_charge.setEnabled(false);
                    Bgive_rent_cash.setEnabled(false);
                }
                else{
                    if(passenger_charge >= rent_val ){
                        Bgive_rent_of_charge.setEnabled(true);
                        Bgive_rent_cash.setEnabled(true);
                    }
                    else{
                        Bgive_rent_of_charge.setEnabled(false);
                        Bgive_rent_cash.setEnabled(true);
                    }
                }
            }
        });

    }

    /**
     * Sends the star value, which may be fractional such as 3.5, with mob and unique_id to the
     * "taxima-rating" endpoint.
     */
    public void rating(View view) {

        RatingBar ratingBar = (RatingBar) findViewById(R.id.ratingBar);
        Log.i("mhk" , "rating:"+ratingBar.getRating());
        globalVar.engine(this,"taxima-rating" ,"mob="+globalVar.mobile_number
                +"&unique_id="+globalVar.unique_id
                +"&rate="+ratingBar.getRating(),"");

    }

    /**
     * Offers the installed APK itself through an ACTION_SEND chooser, using a file URI to the
     * package's publicSourceDir; any exception on the way is logged under "ShareApp" instead of
     * being thrown.
     */
    public void share_app(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), 0);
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

    /******************************** map *************************/
    public  void go_to_my_location() {

     // Pans to whatever position the shared object last stored; it does not request a new location
     // fix.
     GeoPoint center = new GeoPoint( globalVar.my_latitude ,  globalVar.my_longitude);
     mc.animateTo(center);

    }

    /**
     * Adds one taxi_y marker anchored at its bottom centre, so the icon's tip sits on the point;
     * invalidate makes the map redraw with it.
     */
    public void addMarker( GeoPoint center) {

        Marker startMarker = new Marker(osm);
        startMarker.setPosition(center);
        startMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);

        Drawable newMarker =  getResources().getDrawable(R.drawable.taxi_y);
        startMarker.setIcon(newMarker);

        osm.getOverlays().add(startMarker);
        osm.invalidate();

    }
    /******************************** end map *************************/

    /******************************* start timer **********************/
    public void timer(boolean run){

        // Acts only on a state change: run while stopped schedules polling, stop while running
        // cancels it, and any other pair does nothing.
        Log.i("mhk","" +run+":run, "+timer_started+":timer_started");

        if(run && !timer_started) {
            timer_started = true;
            // Cancels the old Timer before creating the new one, so only one timer thread keeps
            // polling.
            t.cancel(); // ends the thread of the Timer this one replaces
            t = new Timer();

            t.scheduleAtFixedRate(
                    new TimerTask() {
                        public void run() {
                            // The TimerTask runs on the Timer's own thread, and json_parser
                            // touches views, so the work is posted to the UI thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    globalVar.CheckLoggedIn(context,"");
                                    Log.i("mhk" , "run timer");
                                    json_parser();
                                }

                            });
                        }
                    },
                    10000, 10000);
        }else if(!run && timer_started){
            timer_started = false;
            t.cancel();
        }


    }
    /******************************* end timer **********************/

    /****************************** start activity ************************/
    @Override
    protected void onPause() {
        super.onPause();
        Log.i("mhk","onPause runed");
        // Polling stops while the screen is not in the foreground; onResume recentres the map and
        // starts it again.
        timer(false);
    }
    @Override
    protected void onResume() {
        super.onResume();
        go_to_my_location();
        timer(true);
    }

    /****************************** end activity ***************************/

        /************************custom adapter for drawer list**********************/
    private class MyAdapter extends ArrayAdapter<String> {

        /**
         * Holds the titles for getView and the image names passed in by onCreate.
         */
        String[] titles;
        String[] img;

        public MyAdapter(Context c, int resource, int textViewResourceId, String[] objects,String[] img) {
            super(c, resource, textViewResourceId, objects);
            titles = objects;
            this.img = img;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call and convertView is not reused; only the caption
            // is set from titles.
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View row = inflater.inflate(R.layout.drawer_list_item, parent, false);

            Log.i("mhk",""+row+":row");

            TextView caption_txt = (TextView) row.findViewById(R.id.textView_caption);
            caption_txt.setText(titles[position]);

            return row;
        }
    }
    /************************end of custom adapter for drawer list*******************/

    /*****************************json parser******************************/

    public void jsonUpdateMap(int uid,double latitude,double longitude,String icon_name){
        Log.i("mhk","jsonUpdateMap runed" +"\nuid:"+ uid+" --- icon_name:"+icon_name);
        // Maps the name to a drawable: "taxi" uses taxi_y, while "passenger" and "me" both use the
        // me drawable.
        int icon = 0 ;
        switch (icon_name){
            case "taxi":
                icon = R.drawable.taxi_y ;
                break;
            case "passenger":
                icon = R.drawable.me ;
                break;
            case "me":
                icon = R.drawable.me ;
                break;
        }

        Marker startMarker = new Marker(osm);

        GeoPoint pos =  new GeoPoint( latitude ,  longitude );
        startMarker.setPosition(pos);
        startMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
        startMarker.setIcon(getResources().getDrawable(icon));
        // The marker title is a fixed prefix followed by the uid. Every call adds a new marker;
        // json_parser clears the overlays before redrawing, so markers do not pile up across
        // polls.
        startMarker.setTitle("شماره:"+uid);
        osm.getOverlays().add(startMarker);
        osm.invalidate();


    }

    public void json_parser(){

        Log.i("mhk", "json_parser runed");

        try {
            // Snapshot of the parser index taken before the first read. With a snapshot of 4,
            // index 4 and empty data, the method returns; if the index has moved to 5 and data is
            // still empty, it reads again.
            int jsonData_parser_index = globalVar.jsonData_parser_index ;
            String json = "";
            // keep reading while the parser index changed but no data arrived yet
            do{
                json = globalVar.jsonData_get();
                // This returns only when the index still equals the snapshot taken above and
                // nothing was read, so a quiet poll leaves the map, the panels and the messages
                // exactly as the previous pass left them.
                if(jsonData_parser_index == globalVar.jsonData_parser_index && ( json == null || json.equals("")))
                    return;
            }while (json == null || json.equals(""));
            // A missing key or wrong type anywhere below throws JSONException, which ends this
            // pass and is only printed by the catch at the end. Markers drawn and panels set
            // before the failing key stay as they are until the next poll.
            JSONObject parentObject = new JSONObject(json);
            // "user_info" with id, model and busy is required for every role; overlays are cleared
            // only after these three reads succeed.
            JSONObject user_info = parentObject.getJSONObject("user_info");
            user_id = user_info.getInt("id");
            user_model = user_info.getString("model");
            user_busy = user_info.getInt("busy");

            Log.i("mhk", "user_info --- id:"+user_id+" _ model:"+user_model+" _ busy:"+user_busy);
            //--------------------- clear map ---------------------------------
            osm.getOverlays().clear();
            //--------------------- if i am passenger --------------------------
            if( user_model.equals("passenger") ){
                // The passenger's own marker uses the device position from the shared object, not
                // a position from the server.
                destination_layout.setVisibility(View.VISIBLE);
                //--------------------- show me ---------------------------
                jsonUpdateMap(user_id, globalVar.my_latitude ,  globalVar.my_longitude  , "me") ;

                //--------------------- show vaziat-taxi ---------------------------
                if(user_busy == 0){
                    // busy 0 means no request is open, so only the request panel shows.
                    RLGetTaxi.setVisibility(View.VISIBLE);
                    RLWaitingPassenger.setVisibility(View.GONE);
                    RLTaxi_info.setVisibility(View.GONE);
                }else{
                    // Non-zero busy requires a "taxi" object. A taxi user_id of 0 means the
                    // request is still waiting; otherwise the driver's marker, name, number and
                    // plate are shown, and the number is kept for call_to_taxi.
                    RLGetTaxi.setVisibility(View.GONE);
                    //-------------------- waiting passenger / show taxi icon-----------------------
                    JSONObject taxi_for_passenger = parentObject.getJSONObject("taxi");
                        if(taxi_for_passenger.getInt("user_id") == 0){
                            RLWaitingPassenger.setVisibility(View.VISIBLE);
                            RLTaxi_info.setVisibility(View.GONE);
                        }else{
                            RLWaitingPassenger.setVisibility(View.GONE);
                            RLTaxi_info.setVisibility(View.VISIBLE);
                            jsonUpdateMap(taxi_for_passenger.getInt("user_id") , taxi_for_passenger.getDouble("latitude") , taxi_for_passenger.getDouble("longitude")  ,"taxi") ;

                            TextView taxi_name = (TextView) findViewById(R.id.taxi_name);
                            taxi_name.setText("نام راننده: "+taxi_for_passenger.getString("first_name") +" "+taxi_for_passenger.getString("last_name"));

                            TextView taxi_mob = (TextView) findViewById(R.id.taxi_mob);
                            taxi_mob.setText("موبایل: "+taxi_for_passenger.getString("mob"));
                            taxi_tel =   taxi_for_passenger.getString("mob");


                            TextView taxi_pelak = (TextView) findViewById(R.id.taxi_pelak);
                            taxi_pelak.setText("شماره پلاک: "+taxi_for_passenger.getString("pelak"));

                        }


                }
                //--------------------- show online ---------------------------
                JSONArray onlines = parentObject.getJSONArray("onlines");
                // "onlines" is required in the passenger branch, and every entry is drawn with the
                // taxi icon, whatever its model field says.
                Log.i("mhk" , "onlines.length:"+onlines.length());
                for (int onlineIndex = 0; onlineIndex < onlines.length(); onlineIndex++) {
                    JSONObject details = onlines.getJSONObject(onlineIndex);

                    int uid = details.getInt("id");
                    String model = details.getString("model");
                    double latitude = details.getDouble("latitude");
                    double longitude = details.getDouble("longitude");
                    Log.i("mhk", "uid:"+uid+" _ model:"+model+" _ latitude:"+latitude+" _ longitude:"+longitude);

                    //--------------------- build online ---------------------------
                    jsonUpdateMap(uid , latitude ,  longitude , "taxi") ;

                }


            }
            //--------------------- if i am taxi --------------------------
            if(user_model.equals("taxi")){
                // The taxi's own marker uses the device position and the taxi icon, and the
                // destination panel is hidden.
                destination_layout.setVisibility(View.GONE);
                //--------------------- show me ---------------------------
                jsonUpdateMap(user_id, globalVar.my_latitude ,  globalVar.my_longitude  , "taxi") ;
                //--------------------- build me passenger---------------------------
                JSONObject passengerGroup = parentObject.getJSONObject("passenger");

                // The "passenger" object and all the keys read from it up to origins_address are
                // required even when no passenger is assigned, because they are read before the uid
                // check below.
                globalVar.passenger_uid = passengerGroup.getInt("user_id");
                globalVar.passenger_latitude = passengerGroup.getDouble("latitude");
                globalVar.passenger_longitude = passengerGroup.getDouble("longitude");

                TextView passenger_name = (TextView) findViewById(R.id.passenger_name);
                passenger_name.setText("نام مسافر:"+passengerGroup.getString("first_name")+" "+passengerGroup.getString("last_name"));

                TextView passenger_mob = (TextView) findViewById(R.id.passenger_mob);
                passenger_mob.setText("موبایل: "+passengerGroup.getString("mob"));
                passenger_tel = passengerGroup.getString("mob");
                // The charge arrives as a string and is parsed to a float for the rent watcher's
                // comparison.
                passenger_charge = Float.parseFloat(passengerGroup.getString("charge"));

                TextView passenger_position= (TextView) findViewById(R.id.passenger_position);
                passenger_position.setText("ممکان فعلی:"+passengerGroup.getString("origins_address"));

                // A uid above 0 means a passenger is assigned: the arrival panel and the passenger
                // marker are shown. A uid of 0 hides the panel and draws no passenger.
                if(globalVar.passenger_uid > 0) {
                    RLAchieve.setVisibility(View.VISIBLE);
                    jsonUpdateMap(globalVar.passenger_uid, globalVar.passenger_latitude, globalVar.passenger_longitude, "passenger");
                }else{
                    RLAchieve.setVisibility(View.GONE);
                }
            }
            //--------------------- build msg ---------------------------
            JSONArray msgGroup = parentObject.getJSONArray("msg_group");
            // "msg_group" is required for both roles; a user_model other than passenger or taxi
            // draws no markers but still has its messages handled here.
            Log.i("mhk" , "msgGroup.length:"+msgGroup.length());

            for (int msgIndex = 0; msgIndex < msgGroup.length(); msgIndex++) {

                // Fresh parser objects are created for each message before it is dispatched.
                msg_parser_taxi msgParserTaxi = new msg_parser_taxi();
                msg_parser_passenger msgParserPassenger = new msg_parser_passenger();

                JSONObject msgGroup_item = msgGroup.getJSONObject(msgIndex);
                // date_expire and msg_text are only logged; the handlers receive values read from
                // the nested "msg" object.
                int msg_id = msgGroup_item.getInt("id");
                String date_expire = msgGroup_item.getString("date_expire");
                // The value is discarded, but getString still throws if "date_submit" is absent,
                // so the key is required. The same holds for the two "value" reads under get-taxi below.
                msgGroup_item.getString("date_submit");
                String msg_text = msgGroup_item.getString("msg");
                Log.i("mhk" , "msg date_expire :"+date_expire);
                Log.i("mhk" , "msg_text:"+msg_text);

                    // "msg" is read twice: org.json's getString above returns the nested object
                    // as JSON text, and here it is read as an object. "info" just below works the
                    // same way.
                    JSONObject msg = msgGroup_item.getJSONObject("msg");
                    String module = msg.getString("module");
                    Log.i("mhk" , "msg module:"+module);
                    String info_text = msg.getString("info");
                    Log.i("mhk" , "info_text:"+info_text);

                     // Four module names are handled; any other module is skipped without error.
                     switch (module){
                        case "get-taxi" :
                                        // Only the text forms of distance and duration are passed
                                        // on, together with both addresses and the message id.
                                        String distance_text = msg.getJSONObject("info").getJSONObject("distance").getString("text");
                                        msg.getJSONObject("info").getJSONObject("distance").getString("value");

                                        String duration_text = msg.getJSONObject("info").getJSONObject("duration").getString("text");
                                        msg.getJSONObject("info").getJSONObject("duration").getString("value");

                                        String origins_address = msg.getJSONObject("info").getString("origins_address");
                                        String destination_addresses = msg.getJSONObject("info").getString("destination_addresses");
                                        Log.i("mhk" , "origins_address:"+origins_address+"  --- destination_addresses:"+destination_addresses);
                                        /***************************** handel msg *********************/
                                        msgParserTaxi.get_taxi(this,msg_id,origins_address,destination_addresses,distance_text,duration_text);
                                        break;
                        case "get-taxi-response-one" :
                                        // Status 0 puts the passenger back on the request panel
                                        // before the handler runs; count and status are both
                                        // passed to it.
                                        int count = msg.getJSONObject("info").getInt("count");
                                        int status = msg.getJSONObject("info").getInt("status");
                                        if(status == 0){
                                            RLGetTaxi.setVisibility(View.VISIBLE);
                                            RLWaitingPassenger.setVisibility(View.GONE);
                                        }
                                        /***************************** handel msg *********************/
                                        msgParserPassenger.get_taxi_response_one(this,status,count);
                                        break;

                        case "get-taxi-response-two" :
                                        String response_two_text = msg.getJSONObject("info").getString("text");
                                        Log.i("mhk" , "get-taxi-response-two text:"+response_two_text);
                                        // A second response ends the waiting state by hiding its
                                        // panel before the text is handed over.
                                        RLWaitingPassenger.setVisibility(View.GONE);
                                        /***************************** handel msg *********************/
                                        msgParserPassenger.get_taxi_response_two(this,response_two_text);
                                        break;

                        case "get-taxi-response-not-available" :
                                        String response_not_available_text = msg.getJSONObject("info").getString("text");
                                        /***************************** handel msg *********************/
                                        msgParserTaxi.not_available_passenger(this,response_not_available_text);
                                        break;

                    }

            }
        } catch (JSONException e) {
            // Only JSONException is caught; everything already changed during this pass stays as
            // it is.
            e.printStackTrace();
        }



    }



    /**************************** end  json parser**************************/

    /*************************** dokmeha **********************************/

    public void call_to_taxi(View v){
       // Places the call directly with ACTION_CALL, which needs the CALL_PHONE permission. A "0"
       // is prepended, so a stored mob of "123" dials "tel:0123".
       Log.i("mhk","Call_to_taxi runed");
        Intent callIntent = new Intent(Intent.ACTION_CALL);
        callIntent.setData(Uri.parse("tel:0"+taxi_tel));
        startActivity(callIntent);
    }
    public void call_to_passenger(View v){
        Log.i("mhk","call_to_passenger runed");
        // ACTION_DIAL only opens the dialer with the number filled in, so no call permission is
        // involved. As in call_to_taxi, a "0" is prepended.
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:0"+passenger_tel));
        // NEW_TASK lets the dialer start in its own task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Reads both addresses and URL-encodes them as UTF-8 so spaces and non-ASCII text survive in
     * the query string, for example "a b" becomes "a+b". It sends them with the device position,
     * then switches to the waiting panel right away.
     */
    public void get_taxi(View v){
        Log.i("mhk","get_taxi runed");
        EditText ETDestination = (EditText) findViewById(R.id.ETDestination);
        String destination = ETDestination.getText().toString();
        EditText ETOrigins_address = (EditText) findViewById(R.id.ETOrigins_address);
        String origins_address = ETOrigins_address.getText().toString();

        try {
            origins_address = URLEncoder.encode(origins_address,"utf-8");
            destination = URLEncoder.encode(destination,"utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        globalVar.engine(this,"taxima-get-taxi" ,"mob="+globalVar.mobile_number
                +"&unique_id="+globalVar.unique_id
                +"&destination="+destination
                +"&origins_address="+origins_address
                +"&latitude="+globalVar.my_latitude
                +"&longitude="+globalVar.my_longitude,"");

        RLGetTaxi.setVisibility(View.GONE);
        RLWaitingPassenger.setVisibility(View.VISIBLE);
    }

    public void cancel_taxi_by_passenger(View v){
        Log.i("mhk","cancel_taxi_passenger runed");

              // The same endpoint as the request in get_taxi is used; only status=cancel_by_passenger
              // marks this as a cancellation.
              globalVar.engine(this,"taxima-get-taxi" ,"mob="+globalVar.mobile_number
                +"&unique_id="+globalVar.unique_id
                +"&latitude="+globalVar.my_latitude
                +"&longitude="+globalVar.my_longitude
                +"&status=cancel_by_passenger","");
        // The panels switch back at once, without waiting for a reply; the next poll sets them
        // from server state.
        RLWaitingPassenger.setVisibility(View.GONE);
        RLGetTaxi.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the arrival settings panel and sends rent_model=cash. The watcher enables this button
     * only when the rent parses to a value above 0. The float is formatted into the query, so "30"
     * is sent as "rent=30.0".
     */
    public void achieve_rent_cash(View v){
        Log.i("mhk","achieve_rent_cash runed");
        RelativeLayout RLAchive_settings = (RelativeLayout) findViewById(R.id.RLAchive_settings);
        RLAchive_settings.setVisibility(View.GONE);

        float rent_val = Float.parseFloat(rent.getText().toString()) ;

        globalVar.engine(this,"taxima-get-taxi" ,"mob="+globalVar.mobile_number
                +"&unique_id="+globalVar.unique_id
                +"&status=achieve&rent_model=cash&rent="+rent_val,"");

        // The arrival panel is hidden until a later poll shows it again for an assigned passenger,
        // and a waiting message is shown.
        RLAchieve.setVisibility(View.GONE);
        Toast.makeText(this,"لطفا کمی صبر کنید",Toast.LENGTH_LONG).show();

    }

    /**
     * Same request as achieve_rent_cash but with rent_model=charge; the watcher enables this
     * button only while the passenger's charge is at least the rent.
     */
    public void achieve_give_rent_of_charge(View v){

        Log.i("mhk","achieve_give_rent_of_charge runed");
        RelativeLayout RLAchive_settings = (RelativeLayout) findViewById(R.id.RLAchive_settings);
        RLAchive_settings.setVisibility(View.GONE);

        float rent_val = Float.parseFloat(rent.getText().toString()) ;

        globalVar.engine(this,"taxima-get-taxi" ,"mob="+globalVar.mobile_number
                +"&unique_id="+globalVar.unique_id
                +"&status=achieve&rent_model=charge&rent="+rent_val,"");

        RLAchieve.setVisibility(View.GONE);
        Toast.makeText(this,"لطفا کمی صبر کنید",Toast.LENGTH_LONG).show();
    }

    public void show_achieve_layout(View v){
    // Shows the panel holding the rent field and the two pay buttons.
    RelativeLayout RLAchive_settings = (RelativeLayout) findViewById(R.id.RLAchive_settings);
        RLAchive_settings.setVisibility(View.VISIBLE);
    }

    /*************************** end dokmeha **********************************/

    /*************************** on back pressed **********************************/

    @Override
    public void onBackPressed() {
        // A second press within 2000 ms finishes this activity and starts MainActivity with
        // CLEAR_TOP and exit_app set to true.
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed();
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("exit_app",true);
            startActivity(intent);

            return;
        }

        // The first press only arms the flag, shows a hint and closes the drawer if it is open; it
        // does not leave the screen.
        this.doubleBackToExitPressedOnce = true;
        Toast.makeText(this, "لطفا برای خروج دکمه برگشت  را دوباره کلیک کنید", Toast.LENGTH_SHORT).show();
        if(mDrawerLayout.isDrawerOpen(Gravity.RIGHT)){
            mDrawerLayout.closeDrawer(Gravity.RIGHT);
        }

        // The Handler is created on the UI thread, so the reset runs there 2000 ms later and a
        // slower second press counts as a first one again.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                doubleBackToExitPressedOnce=false;
            }
        }, 2000);
    }
    /*************************** end on back pressed **********************************/
}
