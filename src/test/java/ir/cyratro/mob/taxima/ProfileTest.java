/*
 * Checks the settings, travel archive and contact screens through Host, which starts activities,
 * waits on conditions and calls server pages by name with a query string. Each test builds a fresh
 * global for one app model, signs users up on the server, drives a screen, then compares its views
 * or what the server now holds. The helper as supplies the device id and number that later queries
 * must repeat, and ride plays a finished trip so the archive has rows.
 */
package ir.cyratro.mob.taxima;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Profile, travel archive, contact us. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    Host host = new Host();

    /**
     * JUnit runs this after every test, passed or failed, so each test's Host is closed before the
     * next test makes its own.
     */
    @After
    public void close() {
        host.close();
    }

    /** A fresh global of model logged in as mob; the device's unique id. */
    private static String as(String model, String mob) throws Exception {
        global g = Host.freshGlobal(model);
        g.mobile_number = mob;
        // The chained assignment stores the id on the global and returns the same value, so
        // queries the caller builds match the device.
        return g.unique_id = g.get_unique_id(Host.app());
    }

    @Test
    public void profileLoadsAndSavesPlateOnlyForDrivers() throws Exception {
        String mob = "09121000031", uid = as("passenger", mob);
        Host.signUp(mob, uid, "passenger");
        SettingsActivity settings = host.start(SettingsActivity.class);
        // Sign-up gives the first name F plus the number and the last name L; the wait covers the
        // screen loading them from the server.
        assertTrue(host.waitFor(() -> Host.text(settings, R.id.ETFirstName).equals("F" + mob), 5000));
        assertEquals("L", Host.text(settings, R.id.ETLastName));
        // A passenger has no plate, so its field is hidden; the last lines check that the taxi
        // model shows it.
        assertEquals(View.GONE, settings.findViewById(R.id.ETPelak).getVisibility());
        ((EditText) settings.findViewById(R.id.ETAddress)).setText("خیابان آزادی & ۱۲");
        ((EditText) settings.findViewById(R.id.ETTel)).setText("0211234");
        Host.tap(settings, "ذخیره");
        assertTrue(host.waitFor(() -> host.current instanceof MainActivity, 2000));
        String query = "mob=" + mob + "&unique_id=" + uid + "&app_model=passenger";
        // The value must come back whole, so the screen has to encode it: a bare & in the query
        // would end the parameter there.
        assertTrue(host.waitFor(() -> settingsOf(query).optString("address").equals("خیابان آزادی & ۱۲"), 3000));
        assertEquals("0211234", settingsOf(query).optString("tel"));
        assertEquals("F" + mob, settingsOf(query).optString("first_name"));
        // Replaces the global with one for the taxi model; the returned id is not needed.
        as("taxi", "09121000032");
        assertEquals(View.VISIBLE, host.start(SettingsActivity.class).findViewById(R.id.ETPelak).getVisibility());
    }

    @Test
    public void archiveShowsOneRowPerEndedTrip() throws Exception {
        // A fresh server, so the archive holds only the two trips made below.
        Host.freshServer();
        String p = "09121000041", d = "09121000042", uid = as("passenger", p);
        Host.signUp(p, uid, "passenger");
        Host.signUp(d, uid, "taxi");
        ride(p, d, uid, 15000);
        ride(p, d, uid, 20000);
        TravelArchiveActivity left = host.start(TravelArchiveActivity.class);
        // Recreating before the server answers checks that left.t is stopped and that the new
        // screen still gets the list.
        TravelArchiveActivity archive = (TravelArchiveActivity) host.recreate(); // before the answer came
        assertTrue(Host.stopped(left.t));
        ListView list = archive.findViewById(R.id.archive_list);
        assertTrue(host.waitFor(() -> list.getAdapter() != null, 5000));
        assertEquals(2, list.getAdapter().getCount());
        // Row 1 is the second trip, the 20000 one, so rows follow the order the trips ended.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("راننده:F" + d + " L", ((TextView) row.findViewById(R.id.txt_taxi_name)).getText().toString());
        assertEquals("مسافر:F" + p + " L", ((TextView) row.findViewById(R.id.txt_passenger_name)).getText().toString());
        assertEquals("قیمت:20000", ((TextView) row.findViewById(R.id.txt_rent)).getText().toString());
        // Only the shape is checked: four-digit year, two-digit month and day, a space, then
        // anything.
        assertTrue(((TextView) row.findViewById(R.id.txt_date)).getText().toString().matches("\\d{4}-\\d\\d-\\d\\d .*"));
        assertEquals(View.GONE, archive.findViewById(R.id.RLLoading).getVisibility());
    }

    @Test
    public void contactMessageReachesTheServer() throws Exception {
        Host.freshGlobal("passenger");
        ContactActivity contact = host.start(ContactActivity.class);
        ((EditText) contact.findViewById(R.id.name)).setText("مریم");
        ((EditText) contact.findViewById(R.id.Number1)).setText("09121000051");
        ((EditText) contact.findViewById(R.id.email)).setText("m@example.com");
        ((EditText) contact.findViewById(R.id.content_text)).setText("سلام & ممنون");
        Host.tap(contact, "ارسال");
        // The toast is read right after the tap, before the server has the message; the last lines
        // wait for that.
        assertEquals("باتشکر به زودی به پیام شما رسیدگی می شود", ShadowToast.getTextOfLatestToast());
        assertTrue(host.waitFor(() -> host.current instanceof MainActivity, 2000));
        // The server keeps name, number, email and text in one line, and the & in the text must
        // arrive unbroken.
        String sent = "Contact from مریم (number: 09121000051, email: m@example.com): سلام & ممنون";
        assertTrue(host.waitFor(() -> Host.server().contactMessages().contains(sent), 3000));
    }

    /**
     * Wraps the checked exceptions of the call and parse in an unchecked one so it can run inside
     * waitFor lambdas.
     */
    private static JSONObject settingsOf(String query) {
        try {
            return new JSONObject(Host.call("taxima-get-settings", query)).getJSONObject("settings");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A trip of passenger p with driver d that ends with rent paid cash, as their two phones would. */
    private static void ride(String p, String d, String uid, int rent) throws Exception {
        Host.assign(p, d, uid);
        String dq = "mob=" + d + "&unique_id=" + uid + "&app_model=taxi";
        // Ends the assigned trip from the driver's side: status achieve, cash, and the given rent.
        Host.call("taxima-get-taxi", dq + "&status=achieve&rent_model=cash&rent=" + rent);
    }
}
