/*
 * Plays the driver and passenger apps on the OpenStreetMap screens end to end against the
 * TaximaServer that Host.server() returns. Each test signs up the app's own user through app() and
 * signs up the other side only on the server. It then acts as that other side with raw Host.call
 * requests: poll brings a phone online and reads its messages, offer finds a get-taxi message id,
 * and accept answers yes. The screen under test is started with host.start, and host.waitFor keeps
 * running it until a view or server condition holds or the timeout ends. The per-test Host is
 * closed after every test.
 */
package ir.cyratro.mob.taxima;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.TaximaServer;

/** The OpenStreetMap screens, TaxiWaitActivity and MapsActivity in both app models. */
@RunWith(RobolectricTestRunner.class)
public class OsmDriverTest {
    /**
     * JUnit makes a new instance for each test, so every test gets its own Host, and close()
     * releases it afterwards.
     */
    Host host = new Host();

    @After
    public void close() {
        host.close();
    }

    /**
     * The values go in unencoded, so a number, id or model must not hold '&', '=' or spaces, or
     * the server would read other parameters.
     */
    static String q(String mob, String uid, String model) {
        return "mob=" + mob + "&unique_id=" + uid + "&app_model=" + model;
    }

    /** A fresh app of that model on a phone at 35.7,51.4, its user signed up; returns its query. */
    static String app(String model, String mob) throws Exception {
        // Order matters here: the global, the permissions and the location must be set before any
        // screen starts. get_unique_id's value is stored in the global and also sent at sign-up,
        // so the app and the server name the same user.
        global g = Host.freshGlobal(model);
        Host.grantPermissions();
        Host.fix(35.7, 51.4);
        g.unique_id = g.get_unique_id(Host.app());
        g.mobile_number = mob;
        Host.signUp(mob, g.unique_id, model);
        return q(mob, g.unique_id, model);
    }

    /** Polls as that phone (5 s at most) until its answer holds s; returns the answer. */
    static String poll(String q, String s) throws Exception {
        // The sleep is the loop's update step, so the first request goes out at once and later
        // ones every 100 ms, about 50 tries in all. Past the deadline the last answer comes back
        // even without s, so callers still check it. Every string contains "", so poll(q, "")
        // returns after a single request.
        for (long end = System.currentTimeMillis() + 5000; ; Thread.sleep(100)) {
            // Every poll reports the phone at 35.7,51.4, the same point app() gives the device.
            String a = Host.call("taxima-api-json", q + "&latitude=35.7&longitude=51.4");
            if (a.contains(s) || System.currentTimeMillis() > end)
                return a;
        }
    }

    /** The driver q's next get-taxi offer: its message id. */
    static int offer(String q) throws Exception {
        // The index has no upper bound: if no get-taxi message is present, i runs past the array
        // and org.json throws, which fails the test.
        JSONArray msgs = new JSONObject(poll(q, "get-taxi")).getJSONArray("msg_group");
        for (int i = 0; ; i++)
            if (msgs.getJSONObject(i).getJSONObject("msg").getString("module").equals("get-taxi"))
                return msgs.getJSONObject(i).getInt("id");
    }

    static String accept(String q, int msgId) throws Exception {
        return Host.call("taxima-get-taxi", q + "&msg_id=" + msgId + "&response=y");
    }

    /** A button without an id: child i of the column in panel id. */
    static View button(Activity a, int panel, int i) {
        // The panel's first child is a vertical column, and buttons are picked by their place in
        // it; reordering the layout changes which button is clicked.
        return ((ViewGroup) ((ViewGroup) a.findViewById(panel)).getChildAt(0)).getChildAt(i);
    }

    static int shown(Activity a, int id) {
        return a.findViewById(id).getVisibility();
    }

    @Test
    public void driverWaitsOnOsmMapAndAcceptsARequest() throws Exception {
        // d is the app's own driver. The passenger exists only on the server and is played by its
        // query string p.
        String d = app("taxi", "09124000001"), p = q("09124000002", "tD-p1", "passenger");
        Host.signUp("09124000002", "tD-p1", "passenger");
        // The request comes after this poll, so the driver is online when the server looks for a
        // taxi.
        poll(d, ""); // the driver is online
        Host.call("taxima-get-taxi", p + "&origins_latlng=35.701,51.401&destination_latlng=35.75,51.42"
                + "&origins_address=Azadi&destination_address=Vanak");
        // The screen finds the offer through its own polling, so the dialog can take several poll
        // rounds to appear; hence the 12 s wait.
        TaxiWaitActivity w = host.start(TaxiWaitActivity.class);
        assertTrue(host.waitFor(() -> ShadowDialog.getLatestDialog() != null, 12000));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Azadi", ((TextView) dialog.findViewById(R.id.TVOrgins)).getText().toString());
        MapView map = w.findViewById(R.id.mapView);
        assertEquals(1, map.getOverlays().size()); // the driver's own marker, at its fix
        assertEquals(35.7, ((Marker) map.getOverlays().get(0)).getPosition().getLatitude(), 1e-9);
        // Accepting should move the app to the Google have-passenger screen. Its name text is the
        // label, then the passenger's first and last names as the server returns them.
        dialog.findViewById(R.id.dialog_btn_yes).performClick();
        assertTrue(host.waitFor(() -> host.current instanceof TaxiHavePassengerGoogleActivity
                && Host.text(host.current, R.id.passenger_name).equals("نام مسافر:F09124000002 L"), 15000));
    }

    @Test
    public void passengerRequestsCancelsRidesAndRates() throws Exception {
        // Here the app is the passenger and the driver is server-only. The plate saved next comes
        // back later in taxi_pelak.
        String p = app("passenger", "09124000010"), d = q("09124000011", "tD-d2", "taxi");
        Host.signUp("09124000011", "tD-d2", "taxi");
        Host.call("taxima-get-settings", d + "&action=save&pelak=12B345");
        poll(d, "");
        MapsActivity a = host.start(MapsActivity.class);
        ((EditText) a.findViewById(R.id.ETOrigins_address)).setText("Azadi");
        ((EditText) a.findViewById(R.id.ETDestination)).setText("Vanak");
        ((ViewGroup) a.findViewById(R.id.RLGetTaxi)).getChildAt(0).performClick(); // get_taxi
        assertEquals(View.GONE, shown(a, R.id.RLGetTaxi));
        assertEquals(View.VISIBLE, shown(a, R.id.RLWaitingPassenger));
        // The driver takes the request right away, so the passenger's cancel below comes after the
        // driver has accepted.
        assertTrue(accept(d, offer(d)).contains("user_id")); // the request reached the driver
        // the answer opens the find-taxi screen; back here the passenger cancels (the driver took it meanwhile)
        for (long end = System.currentTimeMillis() + 5000; shadowOf(Host.app()).peekNextStartedActivity() == null
                && System.currentTimeMillis() < end; )
            Thread.sleep(50);
        assertEquals(PassengerFindTaxiGoogleActivity.class.getName(),
                shadowOf(Host.app()).getNextStartedActivity().getComponent().getClassName());
        // Child 1 of the waiting column is the cancel button; the get-taxi panel comes back at
        // once.
        button(a, R.id.RLWaitingPassenger, 1).performClick();
        assertEquals(View.VISIBLE, shown(a, R.id.RLGetTaxi));
        // The driver's answer is polled until its passenger entry has user_id 0, which shows the
        // server dropped the cancelled trip on the driver's side.
        assertTrue(poll(d, "\"passenger\":{\"user_id\":0,").contains("\"passenger\":{\"user_id\":0,"));
        // a new request, taken: the screen shows the driver on its next poll
        Host.call("taxima-get-taxi", p + "&latitude=35.7&longitude=51.4");
        accept(d, offer(d));
        // A new MapsActivity finds the accepted trip on its own first polls and shows the taxi
        // panel.
        MapsActivity b = host.start(MapsActivity.class);
        assertTrue(host.waitFor(() -> shown(b, R.id.RLTaxi_info) == View.VISIBLE, 12000));
        assertEquals("نام راننده: F09124000011 L", ((TextView) b.findViewById(R.id.taxi_name)).getText().toString());
        assertEquals("شماره پلاک: 12B345", ((TextView) b.findViewById(R.id.taxi_pelak)).getText().toString());
        // Child 3 of the taxi panel dials the driver. The call intent is read from host.external,
        // not started.
        button(b, R.id.RLTaxi_info, 3).performClick();
        assertTrue(host.waitFor(() -> !host.external.isEmpty(), 2000));
        Intent call = host.external.get(0);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:09124000011", call.getDataString());
        Host.call("taxima-get-taxi", d + "&status=achieve&rent_model=cash"); // the trip ends
        ((RatingBar) b.findViewById(R.id.ratingBar)).setRating(4);
        // Child 5 sends the rating from the RatingBar. setRating(4) reaches the server as "4.0".
        button(b, R.id.RLTaxi_info, 5).performClick();
        assertTrue(host.waitFor(() -> "4.0".equals(Host.server().lastRating("09124000010")), 3000));
    }

    /** The billing stand-in never adds charge: a passenger's charge is set here, among the tests alone. */
    static void charge(String mob, long amount) throws Exception {
        // Reaches into TaximaServer's private users map by reflection, because the server's own
        // requests never raise a charge. Every user whose mob equals the given number is updated.
        // If no user matches, nothing changes and nothing fails. A renamed field makes
        // getDeclaredField throw.
        Field users = TaximaServer.class.getDeclaredField("users");
        users.setAccessible(true);
        for (Object u : ((Map<?, ?>) users.get(Host.server())).values()) {
            Field m = u.getClass().getDeclaredField("mob"), c = u.getClass().getDeclaredField("charge");
            m.setAccessible(true);
            c.setAccessible(true);
            if (m.get(u).equals(mob))
                c.setLong(u, amount);
        }
    }

    @Test
    public void driverEndsTheTripOnMapsActivity() throws Exception {
        String d = app("taxi", "09124000020"), p = q("09124000021", "tD-p3", "passenger");
        Host.signUp("09124000021", "tD-p3", "passenger");
        // A charge of 5000 sets the limit for the pay-from-charge button checked below.
        charge("09124000021", 5000);
        poll(d, "");
        Host.call("taxima-get-taxi", p + "&origins_latlng=35.71,51.41&origins_address=Tajrish");
        accept(d, offer(d));
        MapsActivity m = host.start(MapsActivity.class);
        assertTrue(host.waitFor(() -> shown(m, R.id.RLAchieve) == View.VISIBLE, 12000));
        assertEquals("نام مسافر:F09124000021 L", ((TextView) m.findViewById(R.id.passenger_name)).getText().toString());
        // Child 4 of the achieve column opens the rent settings panel.
        button(m, R.id.RLAchieve, 4).performClick();
        assertEquals(View.VISIBLE, shown(m, R.id.RLAchive_settings));
        EditText rent = m.findViewById(R.id.rent);
        View cash = m.findViewById(R.id.Bgive_rent_cash), fromCharge = m.findViewById(R.id.Bgive_rent_of_charge);
        // The buttons react to each text change: 8000 is above 5000, so only cash is enabled. An
        // empty text enables neither. 3000 fits the charge, so both are enabled.
        rent.setText("8000"); // more than the charge 5000: cash only
        assertTrue(cash.isEnabled() && !fromCharge.isEnabled());
        rent.setText(""); // an empty rent: no pay button
        assertFalse(cash.isEnabled() || fromCharge.isEnabled());
        rent.setText("3000");
        assertTrue(cash.isEnabled() && fromCharge.isEnabled());
        fromCharge.performClick();
        assertEquals("لطفا کمی صبر کنید", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, shown(m, R.id.RLAchieve));
        // The archive is written on the server after the click, so the test waits for the driver's
        // archive count to reach 1.
        assertTrue(host.waitFor(() -> Host.server().archiveCount("09124000020") == 1, 3000));
        String archive = Host.call("taxima-get-travel-archive", d);
        assertTrue(archive, archive.contains("\"rent\":\"3000\""));
        // The passenger's poll shows the charge after this trip: 5000 - 3000 = 2000.
        assertTrue(poll(p, "").contains("\"charge\":\"2000\"")); // the rent taken off the charge
        // a second trip, paid in cash: the charge is kept
        Host.call("taxima-get-taxi", p + "&origins_latlng=35.71,51.41&origins_address=Tajrish");
        accept(d, offer(d));
        // The same screen m is still polling, so the second accepted trip brings its achieve panel
        // back without a restart.
        assertTrue(host.waitFor(() -> shown(m, R.id.RLAchieve) == View.VISIBLE, 12000));
        button(m, R.id.RLAchieve, 4).performClick();
        rent.setText("3000");
        cash.performClick();
        assertTrue(host.waitFor(() -> Host.server().archiveCount("09124000020") == 2, 3000));
        // A cash payment leaves the charge at 2000, while the archive count still rises to 2.
        assertTrue(poll(p, "").contains("\"charge\":\"2000\""));
    }
}
