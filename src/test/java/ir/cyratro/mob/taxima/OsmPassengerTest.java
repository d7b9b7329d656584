/*
 * Tests the passenger's OpenStreetMap screens: choosing the trip on the map, getting the fare,
 * sending a request, cancelling it, seeing the driver and keeping the ride going. setUp starts
 * from a fresh server and global, signs up the passenger and a server-only driver, sets the device
 * location and brings the driver online. The driver is then played only through DRV queries with
 * offer and answer. request sends the passenger's trip straight to the server, bypassing the
 * screens.
 */
package ir.cyratro.mob.taxima;

import static org.junit.Assert.*;

import android.widget.EditText;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.robolectric.RobolectricTestRunner;

/** The OpenStreetMap passenger screens. */
@RunWith(RobolectricTestRunner.class)
public class OsmPassengerTest {
    /**
     * MOB is the app's passenger. DRV is the full query of the driver, who is only signed up on
     * the server.
     */
    static final String MOB = "09122000011", DRV = "mob=09122000012&unique_id=drv-tB&app_model=taxi";
    Host host = new Host();
    global g;

    @Before
    public void setUp() throws Exception {
        // The server is reset first, so message ids and earlier requests from other tests do not
        // leak into offer().
        Host.freshServer();
        g = Host.freshGlobal("passenger");
        g.unique_id = g.get_unique_id(Host.app());
        g.mobile_number = MOB;
        Host.signUp(MOB, g.unique_id, "passenger");
        Host.signUp("09122000012", "drv-tB", "taxi");
        Host.grantPermissions();
        Host.fix(35.70, 51.40);
        // The global's own position is set to the device location as well, so screens that read it
        // see the same point.
        g.my_latitude = 35.70;
        g.my_longitude = 51.40;
        offer(); // the driver is online
    }

    @After
    public void close() {
        host.close();
    }

    /** The driver's poll; the id of its last message. */
    static int offer() throws Exception {
        JSONArray msgs = new JSONObject(Host.call("taxima-api-json", DRV + "&latitude=35.701&longitude=51.401"))
                .getJSONArray("msg_group");
        return msgs.length() == 0 ? 0 : msgs.getJSONObject(msgs.length() - 1).getInt("id");
    }

    static String answer(int msg) throws Exception {
        return Host.call("taxima-get-taxi", DRV + "&response=y&msg_id=" + msg);
    }

    /**
     * Uses g.unique_id, so it only works after setUp has filled it in.
     */
    void request() throws Exception {
        Host.call("taxima-get-taxi", "mob=" + MOB + "&unique_id=" + g.unique_id
                + "&app_model=passenger&origins_latlng=35.70,51.40&destination_latlng=35.72,51.42");
    }

    static boolean marker(MapView map, double lat, double lng) {
        // Positions within 10 m count as a match, so a marker placed from the map centre still
        // matches the coordinates asked for.
        return map.getOverlays().stream().anyMatch(o -> o instanceof Marker && ((Marker) o).getPosition()
                .distanceToAsDouble(new GeoPoint(lat, lng)) < 10);
    }

    @Test
    public void pickPointsGetFareRequestTaxi() throws Exception {
        PassengerActivity p = host.start(PassengerActivity.class);
        MapView map = p.findViewById(R.id.mapView);
        // The origin is taken from the map centre when the button is tapped, so the camera is
        // moved before each tap.
        map.getController().setCenter(new GeoPoint(35.70, 51.40));
        ((EditText) p.findViewById(R.id.ETOrigins_address)).setText("میدان آزادی");
        Host.tap(p, "ثبت مبدا");
        map.getController().setCenter(new GeoPoint(35.72, 51.42));
        ((EditText) p.findViewById(R.id.ETDestination)).setText("فرودگاه مهرآباد");
        Host.tap(p, "ثبت مقصد");
        assertTrue(marker(map, 35.70, 51.40) && marker(map, 35.72, 51.42));
        assertTrue(host.waitFor(() -> host.current instanceof PassengerShowRentGoogleActivity
                || host.current instanceof PassengerShowRentActivity, 5000));
        // The fare may be written in Latin or Persian digits, so either form is accepted.
        assertTrue(Host.text(host.current, R.id.txt_rent_price).matches("(12200|۱۲۲۰۰) تومان"));
        PassengerShowRentActivity r = host.start(PassengerShowRentActivity.class);
        Host.tap(r, "درخواست تاکسی - پرداخت نقدی");
        assertTrue(host.waitFor(() -> host.current instanceof PassengerFindTaxiGoogleActivity
                || host.current instanceof PassengerFindTaxiActivity, 5000));
        // A poll without coordinates; the first message is the offer made for this trip.
        JSONObject offer = new JSONObject(Host.call("taxima-api-json", DRV)).getJSONArray("msg_group").getJSONObject(0);
        JSONObject info = offer.getJSONObject("msg").getJSONObject("info"); // what the driver's offer dialog shows
        assertEquals("میدان آزادی", info.getString("origins_address"));
        assertEquals("فرودگاه مهرآباد", info.getString("destination_addresses"));
        assertTrue(answer(offer.getInt("id")).contains("passenger")); // the driver was offered this trip
    }

    @Test
    public void waitForTaxiCancelOrShowDriver() throws Exception {
        Host.call("taxima-get-settings", DRV + "&pelak=22-333&action=save");
        request();
        int first = offer();
        // Cancelling on the find-taxi screen returns to PassengerActivity. The short run
        // afterwards lets the cancel reach the server before the driver answers.
        Host.tap(host.start(PassengerFindTaxiActivity.class), "لغو درخواست");
        assertTrue(host.waitFor(() -> host.current instanceof PassengerActivity, 3000));
        host.run(500);
        // A reply of "0" to the first offer shows that the request was withdrawn.
        assertEquals("0", answer(first)); // cancelled
        request();
        assertTrue(answer(offer()).contains("passenger"));
        // Both calls must finish, counted by jsonData_index reaching 2, before the next screen
        // starts. Otherwise their late answers would mix with its polling.
        g.CheckLoggedIn(Host.app(), ""); // the last polls of the screens before
        g.CheckLoggedIn(Host.app(), "");
        assertTrue(host.waitFor(() -> g.jsonData_index == 2, 3000));
        PassengerFindTaxiActivity turned = host.start(PassengerFindTaxiActivity.class);
        // After the rotation, only the new instance should still poll. Its poll then opens
        // PassengerShowTaxiActivity with the driver's name and the plate saved above.
        host.recreate(); // a rotation: the old screen's polling ends with it
        assertTrue(Host.stopped(turned.t));
        assertTrue(host.waitFor(() -> host.current instanceof PassengerShowTaxiActivity
                && Host.text(host.current, R.id.taxi_name).equals("F09122000012 L"), 8000));
        assertEquals("شماره پلاک: 22-333", Host.text(host.current, R.id.taxi_pelak));
    }

    @Test
    public void rideGoesOnPollingAfterThePayPage() throws Exception {
        request();
        answer(offer());
        PassengerShowTaxiActivity show = host.start(PassengerShowTaxiActivity.class);
        assertTrue(host.waitFor(() -> Host.text(show, R.id.taxi_name).equals("F09122000012 L"), 8000));
        // The online pay screen is opened on top of show. Going back must return to that same
        // instance, not to a new one.
        Host.tap(show, "پرداخت آنلاین");
        assertTrue(host.waitFor(() -> host.current instanceof PayActivity, 3000));
        host.back();
        assertSame(show, host.current);
        Host.call("taxima-get-taxi", DRV + "&status=achieve&rent_model=cash"); // the driver ends the trip
        // show is still polling after the return, so the driver's achieve status brings the app
        // back to PassengerActivity.
        assertTrue(host.waitFor(() -> host.current instanceof PassengerActivity, 12000));
    }
}
