package ir.cyratro.mob.taxima;

import static ir.cyratro.mob.taxima.PassengerMapTest.opened;
import static org.junit.Assert.*;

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

/** Job 22: the OpenStreetMap passenger screens. */
@RunWith(RobolectricTestRunner.class)
public class OsmPassengerTest {
    static final String MOB = "09122000011", DRV = "mob=09122000012&unique_id=drv-tB&app_model=taxi";
    Host host = new Host();
    global g;

    @Before
    public void setUp() throws Exception {
        Host.freshServer();
        g = Host.freshGlobal("passenger");
        g.unique_id = g.get_unique_id(Host.app());
        g.mobile_number = MOB;
        Host.signUp(MOB, g.unique_id, "passenger");
        Host.signUp("09122000012", "drv-tB", "taxi");
        Host.grantPermissions();
        Host.fix(35.70, 51.40);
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

    void request() throws Exception {
        Host.call("taxima-get-taxi", "mob=" + MOB + "&unique_id=" + g.unique_id
                + "&app_model=passenger&origins_latlng=35.70,51.40&destination_latlng=35.72,51.42");
    }

    static boolean marker(MapView map, double lat, double lng) {
        return map.getOverlays().stream().anyMatch(o -> o instanceof Marker && ((Marker) o).getPosition()
                .distanceToAsDouble(new GeoPoint(lat, lng)) < 10);
    }

    @Test
    public void pickPointsGetFareRequestTaxi() throws Exception {
        PassengerActivity p = host.start(PassengerActivity.class);
        MapView map = p.findViewById(R.id.mapView);
        map.getController().setCenter(new GeoPoint(35.70, 51.40));
        Host.tap(p, "ثبت مبدا");
        map.getController().setCenter(new GeoPoint(35.72, 51.42));
        Host.tap(p, "ثبت مقصد");
        assertTrue(marker(map, 35.70, 51.40) && marker(map, 35.72, 51.42));
        Class<?>[] fare = {PassengerShowRentGoogleActivity.class, PassengerShowRentActivity.class};
        assertTrue(host.waitFor(() -> opened(host, fare) != null, 5000));
        assertTrue(Host.text(opened(host, fare), R.id.txt_rent_price).matches("(12200|۱۲۲۰۰) تومان"));
        PassengerShowRentActivity r = host.start(PassengerShowRentActivity.class);
        Host.tap(r, "درخواست تاکسی - پرداخت نقدی");
        assertTrue(host.waitFor(() -> host.current instanceof PassengerFindTaxiGoogleActivity
                || host.current instanceof PassengerFindTaxiActivity, 5000));
        assertTrue(answer(offer()).contains("passenger")); // the driver was offered this trip
    }

    @Test
    public void waitForTaxiCancelOrShowDriver() throws Exception {
        Host.call("taxima-get-settings", DRV + "&pelak=22-333&action=save");
        request();
        int first = offer();
        Host.tap(host.start(PassengerFindTaxiActivity.class), "لغو درخواست");
        assertTrue(host.waitFor(() -> host.current instanceof PassengerActivity, 3000));
        host.run(500);
        assertEquals("0", answer(first)); // cancelled
        request();
        assertTrue(answer(offer()).contains("passenger"));
        g.CheckLoggedIn(Host.app(), ""); // the last polls of the screens before
        g.CheckLoggedIn(Host.app(), "");
        assertTrue(host.waitFor(() -> g.jsonData_index == 2, 3000));
        host.start(PassengerFindTaxiActivity.class);
        assertTrue(host.waitFor(() -> host.current instanceof PassengerShowTaxiActivity
                && Host.text(host.current, R.id.taxi_name).equals("F09122000012 L"), 8000));
        assertEquals("شماره پلاک: 22-333", Host.text(host.current, R.id.taxi_pelak));
    }
}
