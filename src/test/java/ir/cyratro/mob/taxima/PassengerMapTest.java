/*
 * Tests PassengerGoogleActivity's Google map and the order in which a trip's points may be set.
 * The screen's geocoder is replaced by Geo, so each address shown is the point's latitude to three
 * places, such as "35.690" for the starting position 35.69. The covered flows are origin and
 * destination with the driver's marker, the fare request, the version check against a small local
 * HTTP server, favourites stored in shared preferences, the place search result, map types and the
 * drawer rows. setUp gives the passenger a fresh global, a sign-up and permissions; each test then
 * starts the screen through host.
 */
package ir.cyratro.mob.taxima;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.location.places.ui.PlaceAutocomplete;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.android.volley.NetworkDispatcher;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Choosing the trip, fare, version check, favourites, search, map type and drawer on PassengerGoogleActivity, and travel_details' order rules. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PassengerMapTest.Geo.class)
public class PassengerMapTest {
    /**
     * MOB is the app's passenger. DRIVER is signed up on the server only in the test that needs a
     * taxi nearby.
     */
    static final String MOB = "09122000001", DRIVER = "09122000002";
    Host host = new Host();
    global g;

    /** The device's geocoder: the address of a point is its latitude to 3 places. */
    @Implements(Geocoder.class)
    public static class Geo {
        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) {
            Address a = new Address(Locale.ROOT);
            a.setAddressLine(0, String.format(Locale.ROOT, "%.3f", lat));
            return List.of(a);
        }
    }

    @Before
    public void setUp() throws Exception {
        g = Host.freshGlobal("passenger");
        g.unique_id = g.get_unique_id(Host.app());
        g.mobile_number = MOB;
        // The starting position that the screen geocodes first, so the origin field opens as
        // "35.690".
        g.my_latitude = 35.69;
        g.my_longitude = 51.39;
        Host.signUp(MOB, g.unique_id, "passenger");
        Host.grantPermissions();
    }

    @After
    public void close() {
        host.close();
    }

    static void move(GoogleMap map, double lat, double lng) {
        // Moves at zoom 15 without animation, so the camera target is exact at once for the
        // position checks.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), 15));
    }

    static boolean marker(GoogleMap map, int icon, double lat, double lng) {
        // A marker counts only if both its icon resource and its position match within 1e-6
        // degrees.
        for (Marker m : map.getMarkers())
            if (m.getIcon().getResourceId() == icon && Math.abs(m.getPosition().latitude - lat) < 1e-6
                    && Math.abs(m.getPosition().longitude - lng) < 1e-6)
                return true;
        return false;
    }

    /** Volley's live network threads, four for each request queue. */
    static long dispatchers() {
        // Counts live NetworkDispatcher threads across the whole JVM. A rise shows that a new
        // request queue was made.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher && t.isAlive()).count();
    }

    @Test
    public void pickOriginAndDestinationGetFare() throws Exception {
        Host.signUp(DRIVER, "drv-tB", "taxi");
        // The driver reports a position near the origin, so its taxi_y marker can appear once the
        // camera moves there.
        Host.call("taxima-api-json", "mob=" + DRIVER + "&unique_id=drv-tB&app_model=taxi&latitude=35.7013&longitude=51.4013");
        PassengerGoogleActivity a = host.start(PassengerGoogleActivity.class);
        GoogleMap map = Host.map(a);
        // The thread count taken after the screen starts is the baseline for the check after the
        // camera moves.
        long threads = dispatchers();
        Host.tap(a, "ثبت مقصد");
        assertEquals("لطفا اول مبدا را مشخص کنید", ShadowToast.getTextOfLatestToast());
        assertTrue(host.waitFor(() -> Host.text(a, R.id.ETOrigins_address).equals("35.690"), 5000));
        move(map, 35.70, 51.40);
        assertTrue(host.waitFor(() -> Host.text(a, R.id.ETOrigins_address).equals("35.700")
                && marker(map, R.drawable.taxi_y, 35.7013, 51.4013), 5000));
        ((TextView) a.findViewById(R.id.ETOrigins_address)).setText("میدان آزادی"); // typed over
        Host.tap(a, "ثبت مبدا");
        assertTrue(marker(map, R.drawable.pointer_setorigins, 35.70, 51.40));
        // After the origin is set, the destination field is filled by geocoding the camera's
        // current position.
        assertTrue(host.waitFor(() -> Host.text(a, R.id.ETDestination).equals("35.703"), 5000));
        move(map, 35.72, 51.42);
        assertTrue(host.waitFor(() -> Host.text(a, R.id.ETDestination).equals("35.720"), 5000));
        ((TextView) a.findViewById(R.id.ETDestination)).setText("فرودگاه مهرآباد");
        Host.tap(a, "ثبت مقصد");
        assertTrue(marker(map, R.drawable.pointer_setdestinations, 35.72, 51.42));
        assertTrue(dispatchers() <= threads); // the camera moves shared the screen's one queue
        // the fare is in before the host opens the two screens started: the wait screen, then the fare
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end && !PassengerShowRentGoogleActivity
                .class.getName().equals(shadowOf(Host.app()).peekNextStartedActivity().getComponent().getClassName()); )
            Thread.sleep(20);
        assertTrue(host.waitFor(() -> host.current instanceof PassengerShowRentGoogleActivity, 5000));
        // 12200 written in Persian digits, followed by the currency word.
        assertEquals("۱۲۲۰۰ تومان", Host.text(host.current, R.id.txt_rent_price));
        Host.tap(host.current, "درخواست تاکسی - پرداخت نقدی");
        assertTrue(host.waitFor(() -> host.current instanceof PassengerFindTaxiGoogleActivity, 5000));
        JSONObject offer = new JSONObject(Host.call("taxima-api-json", "mob=" + DRIVER + "&unique_id=drv-tB&app_model=taxi"))
                .getJSONArray("msg_group").getJSONObject(0).getJSONObject("msg").getJSONObject("info");
        assertEquals("میدان آزادی", offer.getString("origins_address")); // what the driver's offer dialog shows
        assertEquals("فرودگاه مهرآباد", offer.getString("destination_addresses"));
    }

    @Test
    public void orderRulesAndTripOutOfServiceArea() {
        PassengerGoogleActivity a = host.start(PassengerGoogleActivity.class);
        GoogleMap map = Host.map(a);
        // Tapping the destination tab before an origin is set leaves the origin panel shown and
        // the destination panel hidden.
        Host.tap(a, "مقصد"); // no destination before an origin
        assertEquals(View.VISIBLE, a.findViewById(R.id.RL_origins).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.RL_destination).getVisibility());
        move(map, 35.70, 51.40);
        Host.tap(a, "ثبت مبدا");
        assertEquals(View.VISIBLE, a.findViewById(R.id.RL_destination).getVisibility());
        // 0.6 degrees of latitude is about 66.7 km, which puts the destination outside the area
        // the server serves.
        move(map, 36.30, 51.40); // 67 km
        Host.tap(a, "ثبت مقصد");
        assertTrue(marker(map, R.drawable.pointer_setdestinations, 36.30, 51.40));
        assertTrue(host.waitFor(() -> host.current instanceof PassengerWaitGoogleActivity && Host.text(host.current,
                R.id.txt_waiting_title).equals("متاسفانه در مبدا و مقصد انتخابی شما امکان ارائه ی خدمات وجود ندارد"), 5000));
        Host.tap(a, "مبدا"); // a new origin clears both points
        // Only taxi markers may remain; noneMatch also holds when there are no markers at all.
        assertTrue(map.getMarkers().stream().noneMatch(m -> m.getIcon().getResourceId() != R.drawable.taxi_y));
        Host.tap(a, "درخواست تاکسی");
        assertEquals("لطفا مبدا و مقصد را ممشخص کنید", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void versionCheckAsksForUpdate() throws Exception {
        AtomicInteger hits = new AtomicInteger();
        String[] answer = {"ok"};
        // Port 0 lets the system pick a free port, which is then put into g.site_url. The answer
        // is kept in an array so the handler reads the value the test changes later.
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/taxima-version-check/", ex -> {
            byte[] b = ("{\"result\":\"" + answer[0] + "\"}").getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
            // The hit is counted after the reply is sent, so waiting for hits also waits for the
            // answer to go out.
            hits.incrementAndGet();
        });
        s.start();
        try {
            g.site_url = "http://127.0.0.1:" + s.getAddress().getPort();
            host.start(PassengerGoogleActivity.class);
            assertTrue(host.waitFor(() -> hits.get() == 1, 5000));
            // "ok" must open no dialog; the short run gives a late one time to appear before the
            // check.
            host.run(300);
            assertNull(ShadowDialog.getLatestDialog());
            answer[0] = "update";
            host.start(PassengerGoogleActivity.class);
            assertTrue(host.waitFor(() -> ShadowDialog.getLatestDialog() != null, 5000));
            AlertDialog update = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals("برای استفاده از امکانات لطفا به روز رسانی کنید",
                    ((TextView) update.findViewById(android.R.id.message)).getText().toString());
            // With nothing able to open a market: link, the button opens an https page. The intent
            // is read from the last entry of host.external.
            update.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // no store app: the store's page
            host.run(50);
            assertEquals("https", host.external.get(host.external.size() - 1).getData().getScheme());
            ResolveInfo store = new ResolveInfo();
            store.activityInfo = new ActivityInfo();
            store.activityInfo.packageName = "store.app";
            store.activityInfo.name = "store.app.Details";
            Intent details = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=ir.cyratro.mob.taxima"));
            // Once a resolver is registered for the market: details intent, the same button opens
            // that intent instead.
            shadowOf(Host.app().getPackageManager()).addResolveInfoForIntent(details, store);
            update.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            host.run(50);
            assertEquals(details.getData(), host.external.get(host.external.size() - 1).getData());
        } finally {
            // The server is stopped in finally, so a failed assertion does not leave it running.
            s.stop(0);
        }
    }

    void addFavourite(PassengerGoogleActivity a, String name) {
        Host.tap(a, "ثبت مکان");
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.get_favname)).setText(name);
        d.findViewById(R.id.add_to_favlist).performClick();
    }

    String favourites() {
        // Reads the raw saved list, or null when nothing has been saved yet.
        return PreferenceManager.getDefaultSharedPreferences(Host.app()).getString("mylist", null);
    }

    /** Opens the list and taps the row name; returns the names listed. */
    List<String> tapFavourite(PassengerGoogleActivity a, String name) {
        Host.tap(a, "علاقه مندی ها");
        host.run(100);
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.list_of_favorite_location);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++)
            names.add((String) list.getItemAtPosition(i));
        // The row is found by its place in the names listed, and the click goes through the
        // adapter's view for that position.
        int row = names.indexOf(name);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        return names;
    }

    @Test
    public void favouritePlaces() {
        PassengerGoogleActivity a = host.start(PassengerGoogleActivity.class);
        GoogleMap map = Host.map(a);
        move(map, 35.71, 51.41);
        addFavourite(a, "ab");
        // Saving "ab" leaves the list unset.
        assertNull(favourites());
        addFavourite(a, "دانشگاه");
        PassengerGoogleActivity again = host.start(PassengerGoogleActivity.class); // a later visit
        map = Host.map(again);
        move(map, 35.72, 51.42);
        addFavourite(again, "خانه مادر");
        move(map, 35.73, 51.43);
        addFavourite(again, "خانه");
        // Each entry is name/latitude/longitude, ends in a comma and is added in order. The
        // entries saved on the first screen survive a new start.
        assertEquals("دانشگاه/35.71/51.41,خانه مادر/35.72/51.42,خانه/35.73/51.43,", favourites());
        move(map, 35.0, 51.0);
        assertEquals(List.of("دانشگاه", "خانه مادر", "خانه"), tapFavourite(again, "خانه"));
        // Tapping a favourite moves the camera exactly to the saved point, away from 35.0,51.0.
        assertEquals(35.73, map.getCameraPosition().target.latitude, 0);
        assertEquals(51.43, map.getCameraPosition().target.longitude, 0);
    }

    @Test
    public void searchMovesToThePlace() {
        PassengerGoogleActivity a = host.start(PassengerGoogleActivity.class);
        GoogleMap map = Host.map(a);
        assertTrue(host.waitFor(() -> Host.text(a, R.id.ETOrigins_address).equals("35.690"), 5000));
        Host.tap(a, "جستجو"); // the picker is another app: its answer comes back as a result
        // The picker is taken as a for-result start, and its answer is fed back with
        // receiveResult.
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(PlaceAutocomplete.ACTION_PICK_PLACE, pick.intent.getAction());
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PlaceAutocomplete.EXTRA_PLACE_NAME, "Azadi Square")
                .putExtra(PlaceAutocomplete.EXTRA_PLACE_LATITUDE, 35.6997)
                .putExtra(PlaceAutocomplete.EXTRA_PLACE_LONGITUDE, 51.338));
        assertEquals(35.6997, map.getCameraPosition().target.latitude, 0);
        assertEquals(51.338, map.getCameraPosition().target.longitude, 0);
        assertEquals("Azadi Square", Host.text(a, R.id.ETOrigins_address));
        // Both an error result and a cancel must hide the search overlay that the tap shows.
        for (int result : new int[] {PlaceAutocomplete.RESULT_ERROR, Activity.RESULT_CANCELED}) { // the overlay closes
            Host.tap(a, "جستجو");
            assertEquals(View.VISIBLE, a.findViewById(R.id.RL_autocomplate).getVisibility());
            shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, result, new Intent());
            assertEquals(View.GONE, a.findViewById(R.id.RL_autocomplate).getVisibility());
        }
    }

    @Test
    public void mapTypeFromBottomDialog() {
        PassengerGoogleActivity a = host.start(PassengerGoogleActivity.class);
        GoogleMap map = Host.map(a);
        // Drawer row 6 opens the map-type dialog. The traffic item keeps the normal type and turns
        // traffic on; the normal item then turns traffic off again, so the order of the three
        // clicks matters.
        int[] items = {R.id.satellite_map, R.id.traffic_map, R.id.noramal_map};
        int[] types = {GoogleMap.MAP_TYPE_SATELLITE, GoogleMap.MAP_TYPE_NORMAL, GoogleMap.MAP_TYPE_NORMAL};
        boolean[] traffic = {false, true, false};
        for (int i = 0; i < 3; i++) {
            Host.drawer(a, 6);
            ShadowDialog.getLatestDialog().findViewById(items[i]).performClick();
            assertEquals(types[i], map.getMapType());
            assertEquals(traffic[i], map.isTrafficEnabled());
        }
    }

    @Test
    public void drawerRowsAndCentreNumber() {
        PassengerGoogleActivity a = host.start(PassengerGoogleActivity.class);
        Class<?>[] screens = {SettingsActivity.class, PassengerChargeActivity.class, ContactActivity.class};
        for (int i = 0; i < 3; i++) {
            // Rows 0 to 2 open the settings, charge and contact screens in that order.
            Host.drawer(a, i);
            Class<?> screen = screens[i];
            assertTrue(screen.getSimpleName(), host.waitFor(() -> screen.isInstance(host.current), 3000));
        }
        Host.drawer(a, 3);
        host.run(50);
        assertEquals(1, host.external.size());
        Intent chooser = host.external.get(0);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Row 3 sends a share chooser that wraps an ACTION_SEND intent.
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        Host.drawer(a, 4);
        assertTrue(host.waitFor(() -> host.current instanceof TravelArchiveActivity, 3000));
        // The failing screens are collected, so one assertion names all of them at once. On each
        // screen host.external is cleared first, so exactly one dial intent must appear.
        List<String> wrong = new ArrayList<>(); // row 5 on the screens that dial the centre's number
        for (Class<? extends Activity> screen : List.of(PassengerGoogleActivity.class, TaxiHavePassengerGoogleActivity.class,
                TaxiWaitActivity.class, PassengerActivity.class)) {
            host.external.clear();
            Host.drawer(screen == PassengerGoogleActivity.class ? a : host.start(screen), 5);
            host.run(50);
            if (host.external.size() != 1 || !Intent.ACTION_DIAL.equals(host.external.get(0).getAction())
                    || !"tel:09100000000".equals(host.external.get(0).getDataString()))
                wrong.add(screen.getSimpleName());
        }
        assertEquals(List.of(), wrong);
    }
}
