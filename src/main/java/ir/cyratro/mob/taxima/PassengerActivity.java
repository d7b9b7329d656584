/*
 * Main map screen for the passenger. It shows an osmdroid map centred on the position held in the
 * shared global singleton, with markers for the chosen origin, the chosen destination and the
 * passenger. Point buttons hand off to travel_details, which records the chosen coordinates, and
 * then redraw the markers through map_marker_update. Saving a destination submits a fare request
 * through globalVar.engine and opens PassengerWaitActivity. A right-side drawer opens settings,
 * top-up, contact, share, archive and a call to the centre. Back uses the same two-press exit as
 * the offline screen.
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.osmdroid.bonuspack.overlays.Marker;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapController;
import org.osmdroid.views.MapView;

public class PassengerActivity extends AppCompatActivity {
    /**
     * Shared singleton that supplies the phone number, unique id, current latitude and longitude,
     * and centre phone, and receives the chosen trip data in get_taxi.
     */
    global globalVar = global.getInstance();
    boolean doubleBackToExitPressedOnce = false;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private String[] mDrawerTitles;
    private MapView osm;
    private MapController mc;
    JSONArray online_taxi;
    String[] passenger_info_arr;
    Context context;
    /**
     * Holds the title of the drawer row last tapped.
     */
    String dokme_txt = "";
    /**
     * Holds the chosen origin and destination. A latitude of 0 in either array means that point
     * has not been chosen yet. Its view and map fields are filled at the end of onCreate.
     */
    travel_details travel_details_obj = new travel_details();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        global.overrideFont(getApplicationContext(), "SERIF", "Yekan.ttf");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_passenger);
        context = this;
        osm = (MapView) findViewById(R.id.mapView);
        osm.setTileSource(TileSourceFactory.MAPNIK);
        osm.setBuiltInZoomControls(true);
        osm.setMultiTouchControls(true);

        // Kept in mc so go_to_my_location can animate the map later.
        mc = (MapController) osm.getController();
        mc.setZoom(15);

        // Centres on whatever coordinates globalVar holds right now, so they must already be set
        // when this screen opens.
        go_to_my_location();
        // Runs before travel_details_obj has its views. It only reads the coordinate arrays, so on
        // a fresh object it usually draws just the "me" marker.
        map_marker_update();


        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        ImageView IMGDrawer = (ImageView) findViewById(R.id.img_btn_drawer);
        IMGDrawer.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // The drawer sits on the right edge, so toggling and closing use Gravity.RIGHT
                // everywhere in this class.
                if (mDrawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                    mDrawerLayout.closeDrawer(Gravity.RIGHT);
                } else {
                    mDrawerLayout.openDrawer(Gravity.RIGHT);
                }
            }
        });


        // These are parallel arrays: MyAdapter reads drawerImages at the same index as the title,
        // so dokmeha_img needs at least as many entries as dokmeha.
        mDrawerTitles = getResources().getStringArray(R.array.dokmeha);
        String[] drawerImages = getResources().getStringArray(R.array.dokmeha_img);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.left_drawer);

        ArrayAdapter<String> adapter = new MyAdapter(this, R.layout.drawer_list_item, R.id.textView_caption, mDrawerTitles, drawerImages);


        mDrawerList.setAdapter(adapter);


        mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int post, long id) {
                // The case numbers are row positions, so reordering R.array.dokmeha changes which
                // action each row starts.
                dokme_txt = getResources().getStringArray(R.array.dokmeha)[post];
                switch (post) {
                    case 0:
                        startActivity(new Intent(PassengerActivity.this, SettingsActivity.class));
                        break;
                    case 1:
                        startActivity(new Intent(PassengerActivity.this, PassengerChargeActivity.class));
                        break;
                    case 2:
                        startActivity(new Intent(PassengerActivity.this, ContactActivity.class));
                        break;
                    case 3:
                        share_app(context);
                        break;
                    case 4:
                        startActivity(new Intent(PassengerActivity.this, TravelArchiveActivity.class));
                        break;
                    case 5:
                        // A "0" is put in front of the stored number. For example, a center_tel of
                        // 123 dials tel:0123. ACTION_DIAL only opens the dialer and does not place
                        // the call.
                        Uri uri = Uri.parse("tel:0" + globalVar.center_tel);
                        Intent i = new Intent(Intent.ACTION_DIAL, uri);
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(i);
                        break;
                    default:

                }
            }
        });


        // These views and the map are passed in so that travel_details' show and save methods,
        // called from the button handlers below, can act on them.
        travel_details_obj.pointer_origins = (ImageView) findViewById(R.id.pointer_origins);
        travel_details_obj.pointer_destination = (ImageView) findViewById(R.id.pointer_destination);
        travel_details_obj.RL_origins = (RelativeLayout) findViewById(R.id.RL_origins);
        travel_details_obj.RL_destination = (RelativeLayout) findViewById(R.id.RL_destination);
        travel_details_obj.osm = osm;


    }

    /**
     * Rebuilds every overlay from scratch. Clearing first keeps repeated calls from stacking
     * duplicate markers. The origin and destination markers are added only when their latitude is
     * not 0, so a point lying exactly on latitude 0 is never drawn. The "me" marker is always
     * added last, after them.
     */
    public void map_marker_update() {
        Log.i("mhk", "map_marker_update runed");
        osm.getOverlays().clear();

        if (travel_details_obj.origins_latlang[0] != 0) {
            Marker marker = new Marker(osm);
            GeoPoint pos = new GeoPoint(travel_details_obj.origins_latlang[0], travel_details_obj.origins_latlang[1]);
            marker.setPosition(pos);
            // The bottom-centre anchor puts the tip of the pin image on the coordinate rather than
            // the middle of the icon.
            marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
            marker.setIcon(getResources().getDrawable(R.drawable.pointer_origins));
            osm.getOverlays().add(marker);
            osm.invalidate();

        }

        if (travel_details_obj.destination_latlang[0] != 0) {
            Marker marker = new Marker(osm);
            GeoPoint pos = new GeoPoint(travel_details_obj.destination_latlang[0], travel_details_obj.destination_latlang[1]);
            marker.setPosition(pos);
            marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
            marker.setIcon(getResources().getDrawable(R.drawable.pointer_destinations));
            osm.getOverlays().add(marker);
            osm.invalidate();
        }


        // Added unconditionally from globalVar, so it tracks whatever position was last stored
        // there.
        Marker marker = new Marker(osm);
        GeoPoint pos = new GeoPoint(globalVar.my_latitude, globalVar.my_longitude);
        marker.setPosition(pos);
        marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
        marker.setIcon(getResources().getDrawable(R.drawable.me));
        osm.getOverlays().add(marker);
        osm.invalidate();
    }

    /**
     * Needs both latitudes to be non-zero; otherwise it only shows a toast. The view argument is
     * never read, which is why save_pointer_destination can pass null. Typed addresses are
     * URL-encoded, but GPS values are appended raw as "lat,lng". For example, destination 35.7 and
     * 51.4 become "&destination_gps=35.7,51.4".
     */
    public void get_taxi(View view) {
        Log.i("mhk", "get_taxi runed");
        if (travel_details_obj.origins_latlang[0] != 0 && travel_details_obj.destination_latlang[0] != 0) {
            EditText ETDestination = (EditText) findViewById(R.id.ETDestination);
            String destination = ETDestination.getText().toString();

            EditText ETOrigins_address = (EditText) findViewById(R.id.ETOrigins_address);
            String origins_address = ETOrigins_address.getText().toString();
            // Java platforms must support UTF-8, so this catch does not fire in practice; if it
            // did, the raw unencoded text would be sent.
            try {
                origins_address = URLEncoder.encode(origins_address, "utf-8");
                destination = URLEncoder.encode(destination, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }


            // The identity pair goes first, and every later field is joined with "&".
            String http_query = "mob=" + globalVar.mobile_number + "&unique_id=" + globalVar.unique_id;
            http_query += "&destination_address=" + destination;
            http_query += "&destination_gps=" + travel_details_obj.destination_latlang[0] + "," + travel_details_obj.destination_latlang[1];
            http_query += "&origins_address=" + origins_address;
            http_query += "&origins_gps=" + travel_details_obj.origins_latlang[0] + "," + travel_details_obj.origins_latlang[1];
            http_query += "&latitude=" + globalVar.my_latitude + "&longitude=" + globalVar.my_longitude;

// keep origin and destination data in global state, the addresses as shown on screen
            globalVar.origins_address = ETOrigins_address.getText().toString();
            // The coordinates are copied element by element into globalVar's own arrays, not
            // shared by reference.
            globalVar.origins_latlang[0] = travel_details_obj.origins_latlang[0];
            globalVar.origins_latlang[1] = travel_details_obj.origins_latlang[1];

            globalVar.destination_address = ETDestination.getText().toString();
            globalVar.destination_latlang[0] = travel_details_obj.destination_latlang[0];
            globalVar.destination_latlang[1] = travel_details_obj.destination_latlang[1];

            globalVar.waiting_title="دریافت کرایه سفر";
            // The waiting title is set just before the call. PassengerWaitActivity is started as
            // soon as engine returns.
            globalVar.engine(this, "taxima-get-rent", http_query, "");


            Intent intent = new Intent(getApplicationContext(), PassengerWaitActivity.class);
            startActivity(intent);


        } else {
            Toast.makeText(this, "لطفا مبدا و مقصد را ممشخص کنید", Toast.LENGTH_LONG).show();
        }

    }


    /**
     * Redraws after delegating, so any newly stored origin appears on the map.
     */
    public void show_pointer_origins(View view) {
        travel_details_obj.show_pointer_origins();
        map_marker_update();
    }

    public void save_pointer_origins(View view) {

        travel_details_obj.save_pointer_origins();
        map_marker_update();
    }

    /**
     * Unlike the origin version, this does not redraw the map.
     */
    public void show_pointer_destination(View view) {
        travel_details_obj.show_pointer_destination();
    }

    /**
     * The save method returns false when nothing was stored. Only on true are the markers redrawn
     * and the fare request sent, so confirming a destination also submits the trip.
     */
    public void save_pointer_destination(View view) {

        if (travel_details_obj.save_pointer_destination(this)) {
            map_marker_update();
            get_taxi(null);
        }
    }


    /**
     * Reads globalVar at call time, so the button recentres on the most recently stored position.
     */
    public void go_to_my_location() {
        GeoPoint center_point = new GeoPoint(globalVar.my_latitude, globalVar.my_longitude);
        mc.animateTo(center_point);
    }

    public void go_to_my_location_view(View view) {
        go_to_my_location();

    }


    /**
     * Inflates a new row on every call instead of reusing convertView. It resolves each icon by
     * drawable name from img at the same position as the title.
     */
    private class MyAdapter extends ArrayAdapter<String> {
        String[] titles;
        String[] img;

        public MyAdapter(Context context, int resource, int textViewResourceId, String[] objects, String[] img) {
            super(context, resource, textViewResourceId, objects);
            titles = objects;
            this.img = img;

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View row = inflater.inflate(R.layout.drawer_list_item, parent, false);
            Log.i("mhk", row + ":row");
            // getIdentifier returns 0 when no drawable has that name in this package.
            int resId = getResources().getIdentifier(img[position], "drawable", getPackageName());
            ImageView drawer_item_icon = (ImageView) row.findViewById(R.id.drawer_item_icon);

            drawer_item_icon.setImageResource(resId);

            TextView caption_txt = (TextView) row.findViewById(R.id.textView_caption);
            caption_txt.setText(titles[position]);


            return row;
        }
    }

    /**
     * Shares the installed APK: publicSourceDir is the path of the package file, which is attached
     * as a file URI with the Android package MIME type. Any exception is caught and logged by
     * message only.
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

    /**
     * Same two-press exit as NotConnectToInternet. The first press also closes the drawer if it is
     * open.
     */
    @Override
    public void onBackPressed() {
        if (doubleBackToExitPressedOnce) {
            // super.onBackPressed finishes this screen before MainActivity is started with
            // CLEAR_TOP and "exit_app".
            super.onBackPressed();

            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("exit_app", true);
            startActivity(intent);
        } else {
            this.doubleBackToExitPressedOnce = true;
            Toast.makeText(this, "لطفا برای خروج دکمه برگشت  را دوباره کلیک کنید", Toast.LENGTH_SHORT).show();
            if (mDrawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                mDrawerLayout.closeDrawer(Gravity.RIGHT);
            }


            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    doubleBackToExitPressedOnce = false;
                }
            }, 2000);
        }
    }
}
