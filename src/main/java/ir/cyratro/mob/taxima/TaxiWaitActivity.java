/*
 * Shows the driver's position on an osmdroid map, offers a right-side drawer of menu actions, and
 * polls for server messages every 5 seconds while the screen is in the foreground. Position, the
 * center phone number, passenger id and incoming JSON all live in the shared `global` singleton.
 * Each timer tick runs on the UI thread, checks login and calls `json_parser`, which redraws the
 * marker. It opens the passenger screen when a passenger id is set and hands each message to
 * `msg_parser_taxi` or `msg_parser_passenger` by its module name. `onResume` and `onPause` start
 * and stop the polling, and Back must be pressed twice within 2 seconds to exit through
 * `MainActivity`.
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
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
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

public class TaxiWaitActivity extends AppCompatActivity {
	global globalVar = global.getInstance();
	boolean doubleBackToExitPressedOnce = false;
	Context context;
	String dokme_txt = "";
	/**
	 * Polling starts with a new Timer each time, because a cancelled `java.util.Timer` rejects any
	 * further scheduling.
	 */
	Timer t = new Timer();
	private MapView osm;
	private MapController mc;
	private DrawerLayout mDrawerLayout;
	private String[] mDrawerTitles;
	private ListView mDrawerList;
	/**
	 * Guards against double scheduling: on first launch both `onCreate` and `onResume` call
	 * `timer(true)`, and this flag turns the second call into a no-op.
	 */
	boolean timer_started = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		global.overrideFont(getApplicationContext(), "SERIF","Yekan.ttf");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_taxi_wait);
		context = this;
		osm = (MapView) findViewById(R.id.mapView);
		osm.setTileSource(TileSourceFactory.MAPNIK);
		osm.setBuiltInZoomControls(true);
		osm.setMultiTouchControls(true);
		mc = (MapController) osm.getController();
		mc.setZoom(15); // set initial zoom-level
		// Centres on the coordinates already stored in the singleton and draws the marker there;
		// nothing here waits for a location fix.
		go_to_my_location();
		map_marker_update();
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		ImageView  IMGDrawer = (ImageView) findViewById(R.id.img_btn_drawer);
		IMGDrawer.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// The drawer is anchored on the right, so `onBackPressed` also checks and closes
				// `Gravity.RIGHT`.
				if (mDrawerLayout.isDrawerOpen(Gravity.RIGHT)) {
					mDrawerLayout.closeDrawer(Gravity.RIGHT);
				} else {
					mDrawerLayout.openDrawer(Gravity.RIGHT);
				}
			}
		});
		// The entries' order must match the case numbers 0 to 5 below and the icon names in
		// `dokmeha_img`, which are paired by position.
		mDrawerTitles = getResources().getStringArray(R.array.dokmeha);
		final String[] drawerImages = getResources().getStringArray(R.array.dokmeha_img);
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerList = (ListView) findViewById(R.id.left_drawer);

		final ArrayAdapter<String> adapter = new MyAdapter(this, R.layout.drawer_list_item, R.id.textView_caption,
				mDrawerTitles, drawerImages);

		// Set the adapter for the list view
		mDrawerList.setAdapter(adapter);
		mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int post, long id) {
				dokme_txt = getResources().getStringArray(R.array.dokmeha)[post];
				switch (post) {
					case 0:
						startActivity(new Intent(TaxiWaitActivity.this, SettingsActivity.class));
						break;
					case 1:
						startActivity(new Intent(TaxiWaitActivity.this, PassengerChargeActivity.class));
						break;
					case 2:
						startActivity(new Intent(TaxiWaitActivity.this, ContactActivity.class));
						break;
					case 3:
						share_app(context);
						break;
					case 4:
						startActivity(new Intent(TaxiWaitActivity.this, TravelArchiveActivity.class));
						break;
					case 5:
						// `ACTION_DIAL` only opens the dialer with the number filled in; the user
						// still places the call. A leading "0" is prepended to the stored number.
						Uri call = Uri.parse("tel:0" + globalVar.center_tel);
						Intent callIntent = new Intent(Intent.ACTION_DIAL, call);
						callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(callIntent);
						break;
				}
			}
		});
		timer(true);
	}
	/**
	 * Clearing every overlay first leaves exactly one marker on the map; the bottom-centre anchor
	 * puts the icon's lower edge on the point.
	 */
	public void map_marker_update() {
		Log.i("mhk", "map_marker_update runed");
		osm.getOverlays().clear();
		Marker startMarker = new Marker(osm);
		GeoPoint startPoint = new GeoPoint(globalVar.my_latitude, globalVar.my_longitude);
		startMarker.setPosition(startPoint);
		startMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
		startMarker.setIcon(getResources().getDrawable(R.drawable.taxi_black));
		osm.getOverlays().add(startMarker);
		osm.invalidate();
	}
	/**
	 * A two-state switch: `true` starts polling only when it is stopped, and `false` stops it only
	 * when it is running; the other two combinations do nothing.
	 */
	public void timer(boolean run) {
		Log.i("mhk", run + ":run, " + timer_started + ":timer_started");
		if (run && !timer_started) {
			timer_started = true;
			t.cancel(); // ends the thread of the Timer this one replaces
			t = new Timer();
			t.scheduleAtFixedRate(new TimerTask() {
				public void run() {
					// TimerTask runs on the Timer's background thread, so the work is posted to
					// the UI thread because it touches views and starts activities.
					runOnUiThread(new Runnable() {
						public void run() {
							globalVar.CheckLoggedIn(context,"");
							Log.i("mhk", "run timer");
							json_parser();
						}
					});
				}
			}, 5000, 5000);
		} else if (!run && timer_started) {
			timer_started = false;
			t.cancel();
		}
	}
	public void json_parser() {
		Log.i("mhk", "json_parser runed");
		try {
			// The index is snapshotted before reading. If it is still unchanged and the read is
			// null or empty, the method returns without touching the map.
			int jsonData_parser_index = globalVar.jsonData_parser_index;
			String json;
			// keep reading while the parser index has moved, until non-empty data arrives
			while (true) {
				json = globalVar.jsonData_get();
				if (jsonData_parser_index != globalVar.jsonData_parser_index || ((json != null) && !json.equals(""))) {
					if (json != null && !json.equals("")) {
						break;
					}
				} else {
					return;
				}
			}
			// Any missing key or wrong type below throws `JSONException`, which is caught at the
			// end. The rest of that payload, including later messages, is then skipped.
			JSONObject parentObject = new JSONObject(json);
			osm.getOverlays().clear();
			JSONObject passengerGroup = parentObject.getJSONObject("passenger");
			globalVar.passenger_uid = passengerGroup.getInt("user_id");
			// The passenger screen is started, but this method keeps going, so the marker and the
			// messages are still processed in this tick.
			if (globalVar.passenger_uid > 0) {
				startActivity(new Intent(getApplicationContext(), TaxiHavePassengerGoogleActivity.class));
			}
			map_marker_update();
			JSONArray msgGroup = parentObject.getJSONArray("msg_group");
			int msg_id;
			String date_expire, date_submit, msg_text, msg_module, origins_address, destination_addresses, msg_mod_info_text;
			String distance_text, distance_value, duration_text, duration_value, response_two_text, response_not_available_text;
			Log.i("mhk", "msgGroup.length:" + msgGroup.length());
			for (int i = 0; i < msgGroup.length(); i++) {
				msg_parser_taxi msgParserTaxi = new msg_parser_taxi();
				msg_parser_passenger msgParserPassenger = new msg_parser_passenger();
				JSONObject msgGroup_item = msgGroup.getJSONObject(i);
				msg_id = msgGroup_item.getInt("id");
				date_expire = msgGroup_item.getString("date_expire");
				date_submit = msgGroup_item.getString("date_submit");
				// "msg" is read here only for logging; the same key is read as an object just
				// below for the real work.
				msg_text = msgGroup_item.getString("msg");
				Log.i("mhk", "msg date_expire :" + date_expire);
				Log.i("mhk", "msg_text:" + msg_text);
				JSONObject msg = msgGroup_item.getJSONObject("msg");
				msg_module = msg.getString("module");
				Log.i("mhk", "msg module:" + msg_module);
				// `info` is also read as text only for logging; each case below reads it again as
				// an object.
				msg_mod_info_text = msg.getString("info");
				Log.i("mhk", "info_text:" + msg_mod_info_text);
				// A module name not listed here is ignored, and the loop continues with the next
				// message.
				switch (msg_module) {
					case "get-taxi":
						distance_text = msg.getJSONObject("info").getJSONObject("distance").getString("text");
						distance_value = msg.getJSONObject("info").getJSONObject("distance").getString("value");
						duration_text = msg.getJSONObject("info").getJSONObject("duration").getString("text");
						duration_value = msg.getJSONObject("info").getJSONObject("duration").getString("value");
						origins_address = msg.getJSONObject("info").getString("origins_address");
						destination_addresses = msg.getJSONObject("info").getString("destination_addresses");
						Log.i("mhk", "origins_address:"+origins_address+"  --- destination_addresses:"+destination_addresses);
						// Only the display texts for distance and duration are passed on, together
						// with the message id and both addresses.
						msgParserTaxi.get_taxi(this,msg_id, origins_address, destination_addresses, distance_text, duration_text);

						break;
					case "get-taxi-response-two":
						response_two_text = msg.getJSONObject("info").getString("text");
						Log.i("mhk","get-taxi-response-two text:"+response_two_text);
						msgParserPassenger.get_taxi_response_two(this,response_two_text);
						break;
					case "get-taxi-response-not-available":
						response_not_available_text = msg.getJSONObject("info").getString("text");
						msgParserTaxi.not_available_passenger(this,response_not_available_text );
						break;
				}
			}
		} catch (JSONException e) {

			e.printStackTrace();
		}

	}

	/**
	 * `animateTo` scrolls the map smoothly to the point, keeping the current zoom.
	 */
	public void go_to_my_location() {
		GeoPoint center_point = new GeoPoint(globalVar.my_latitude, globalVar.my_longitude);
		mc.animateTo(center_point);
	}
	/**
	 * Takes a `View` so it can serve as a click handler; the view itself is not used.
	 */
	public void go_to_my_location_view(View view) {
		go_to_my_location();
	}
	/**
	 * Sends the installed package file itself through a system chooser. Any failure, such as the
	 * package lookup, is caught and logged instead of crashing.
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
	@Override
	protected void onPause() {
		super.onPause();
		Log.i("mhk", "onPause runed");
		// Stops polling while the screen is not visible, so no ticks run in the background.
		timer(false);
	}
	@Override
	protected void onResume() {
		super.onResume();
		go_to_my_location();
		// Recentres on the stored position and restarts polling; the flag keeps this from creating
		// a second Timer.
		timer(true);
	}
	@Override
	public void onBackPressed() {
		// A second press within the 2-second window finishes this screen. It then opens
		// `MainActivity` with `CLEAR_TOP` and an `exit_app` extra.
		if (doubleBackToExitPressedOnce) {
			super.onBackPressed();
			Intent i = new Intent(this, MainActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.putExtra("exit_app", true);
			startActivity(i);
		} else {
			doubleBackToExitPressedOnce = true;
			Toast.makeText(this, "لطفا برای خروج دکمه برگشت  را دوبار کلیک کنید", Toast.LENGTH_SHORT).show();
			if (mDrawerLayout.isDrawerOpen(Gravity.RIGHT)) {
				mDrawerLayout.closeDrawer(Gravity.RIGHT);
			}
			// Re-arms the first-press state after 2000 ms, so a second press later than that
			// counts as a new first press.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					doubleBackToExitPressedOnce = false;
				}
			}, 2000);
		}
	}
	/**
	 * Pairs each drawer title with a drawable looked up by name from the parallel image array;
	 * both arrays must have the same length.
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
			View row;
			// A fresh row is inflated for every call; convertView is never reused.
			row = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
					R.layout.drawer_list_item, parent, false);
			Log.i("mhk", row + ":row");
			// `getIdentifier` returns 0 when no drawable has that name, and the icon then stays
			// empty instead of throwing.
			int resId = getResources().getIdentifier(img[position], "drawable", getPackageName());
			ImageView drawer_item_icon = (ImageView) row.findViewById(R.id.drawer_item_icon);
			drawer_item_icon.setImageResource(resId);
			TextView caption_txt = (TextView) row.findViewById(R.id.textView_caption);
			caption_txt.setText(titles[position]);
			return row;
		}
	}
}
