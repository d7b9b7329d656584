/*
 * Checks, without a server, the rules the screens rely on: the seven-slot ring of answers in
 * global, with separate write and parser indexes, that engine_parser routes each server answer to
 * a screen by page, answer, step and model, and the rent watcher on the MapsActivity screen.
 * Answers are fed in directly and the started activity is read back from Robolectric's queue of
 * started intents, so each check sees exactly what one call did.
 */
package ir.cyratro.mob.taxima;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Rules the screens rest on: global's ring of answers, engine_parser's routing, MapsActivity's rent watcher. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    Host host = new Host();

    @After
    public void close() {
        host.close();
    }

    /** Class name of the next activity the app started, or null. */
    private static String next() {
        Intent i = shadowOf(Host.app()).getNextStartedActivity();
        // Reading takes the intent off Robolectric's queue, so each call sees only what was
        // started since the last one.
        return i == null ? null : i.getComponent().getClassName();
    }

    /**
     * The parser runs synchronously and this reports the activity it started, or null when it only
     * stored the answer or did nothing.
     */
    private static String route(global g, String page, String result, String stepTwo) {
        g.engine_parser(Host.app(), page, result, stepTwo);
        return next();
    }

    /**
     * A taxima-api-json answer with user id 7 and the given busy flag and model.
     */
    private static String api(int busy, String model) {
        return "{\"user_info\":{\"id\":7,\"busy\":" + busy + ",\"model\":\"" + model + "\",\"charge\":\"0\"}}";
    }

    @Test
    public void ringWrapsAtSevenAndParsersReadOnToTheNextAnswer() throws Exception {
        global g = Host.freshGlobal("taxi");
        MapsActivity m = host.start(MapsActivity.class); // no ids: asks the number, no poll
        // Seven slots, so the write index runs 0 to 6 and wraps: the eighth write leaves it at 1.
        for (int i = 0; i < 8; i++)
            g.jsonData_set("s" + i);
        assertEquals("s7", g.jsonData[0]); // the 8th overwrote slot 0
        assertEquals(1, g.jsonData_index);
        // Reading starts at the parser index, still 0, so the newest answer comes out first.
        assertEquals("s7", g.jsonData_get());
        assertNull(g.jsonData[0]);
        // Then slots 1 to 6 in order, after which the parser index has wrapped back to 0.
        for (int i = 1; i < 7; i++)
            assertEquals("s" + i, g.jsonData_get());
        assertEquals(0, g.jsonData_parser_index);
        assertNull(g.jsonData_get()); // read slots are cleared
        // two empty slots before the answer: the parser reads on to it
        g.jsonData[3] = "{\"user_info\":{\"id\":5,\"busy\":1,\"model\":\"taxi\"},\"passenger\":{\"user_id\":9,"
                + "\"first_name\":\"Ali\",\"last_name\":\"Rad\",\"mob\":\"0912\",\"charge\":\"0\",\"origins_address\":\"X\","
                + "\"latitude\":35.7,\"longitude\":51.4},\"msg_group\":[]}";
        // The parser skips the empty slots ahead of slot 3, fills the screen from the answer and
        // leaves its index at 4, the slot after it.
        m.json_parser();
        TextView name = m.findViewById(R.id.passenger_name);
        assertEquals("نام مسافر:Ali Rad", name.getText().toString());
        assertEquals(View.VISIBLE, m.findViewById(R.id.RLAchieve).getVisibility());
        assertEquals(4, g.jsonData_parser_index);
        // an empty ring: returns, index and screen unchanged
        m.json_parser();
        assertEquals(4, g.jsonData_parser_index);
        assertEquals(View.VISIBLE, m.findViewById(R.id.RLAchieve).getVisibility());
    }

    @Test
    public void apiJsonRoutesByAnswerStepAndModel() throws Exception {
        global g = Host.freshGlobal("passenger");
        String api = "taxima-api-json", na = "new activity";
        // A no answer opens login and an empty one the error screen; neither is stored.
        assertEquals(LoginActivity.class.getName(), route(g, api, "no", na));
        assertEquals(ErrorActivity.class.getName(), route(g, api, "", na));
        assertEquals(0, g.jsonData_index); // neither stored
        // A free passenger opens the map, and user_id is taken from user_info.id.
        assertEquals(PassengerGoogleActivity.class.getName(), route(g, api, api(0, "passenger"), na));
        assertEquals(7, g.user_id);
        assertEquals(PassengerShowTaxiGoogleActivity.class.getName(), route(g, api, api(1, "passenger"), na));
        // With an empty step the answer is stored but no screen starts; three answers are stored
        // by now.
        assertNull(route(g, api, api(1, "passenger"), "")); // only stored
        assertEquals(3, g.jsonData_index);
        g.app_model = "taxi";
        assertEquals(TaxiWaitGoogleActivity.class.getName(), route(g, api, api(0, "taxi"), na));
        assertEquals(4, g.jsonData_index); // stored once, as for a passenger
        assertEquals(TaxiHavePassengerGoogleActivity.class.getName(), route(g, api, api(1, "taxi"), na));
    }

    @Test
    public void activeGetTaxiAndRentRoutes() throws Exception {
        global g = Host.freshGlobal("passenger");
        // taxima-active answering 1 opens the model's home screen; 0 starts nothing.
        assertEquals(PassengerGoogleActivity.class.getName(), route(g, "taxima-active", "1", ""));
        g.app_model = "taxi";
        assertEquals(TaxiWaitGoogleActivity.class.getName(), route(g, "taxima-active", "1", ""));
        assertNull(route(g, "taxima-active", "0", ""));
        // a driver's yes: the passenger's place kept; a 0 answer keeps it
        assertNull(route(g, "taxima-get-taxi", "{\"passenger\":{\"user_id\":12,\"latitude\":35.1,\"longitude\":51.2}}", "sent_yes"));
        assertNull(route(g, "taxima-get-taxi", "0", "sent_yes"));
        // The values are those from the yes, so the later 0 did not reset them.
        assertEquals(12, g.passenger_uid);
        assertEquals(35.1, g.passenger_latitude, 1e-9);
        assertEquals(51.2, g.passenger_longitude, 1e-9);
        g.app_model = "passenger";
        // Status 0 opens the wait screen with its title set; status 3 opens the search screen.
        assertEquals(PassengerWaitGoogleActivity.class.getName(), route(g, "taxima-get-taxi", "{\"status\":0}", ""));
        assertEquals("در حال حاضر تاکسی خالی وجود ندارد ، لطفا مجددا امتحان فرمایید", g.waiting_title);
        assertEquals(PassengerFindTaxiGoogleActivity.class.getName(), route(g, "taxima-get-taxi", "{\"status\":3}", ""));
        String rent = "{\"user_info\":{\"id\":3,\"charge\":\"500\",\"rent\":\"%s\"}}";
        // A rent of 0 opens the wait screen with its own title instead of the rent screen.
        assertEquals(PassengerWaitGoogleActivity.class.getName(), route(g, "taxima-get-rent", String.format(rent, "0"), ""));
        assertEquals("متاسفانه در مبدا و مقصد انتخابی شما امکان ارائه ی خدمات وجود ندارد", g.waiting_title);
        // A real rent opens the rent screen and keeps the rent and the charge as strings.
        assertEquals(PassengerShowRentGoogleActivity.class.getName(), route(g, "taxima-get-rent", String.format(rent, "12300"), ""));
        assertEquals("12300", g.travel_rent);
        assertEquals("500", g.user_charge);
        assertNull(route(g, "taxima-get-settings", "{\"settings\":{}}", ""));
        assertNull(route(g, "taxima-get-travel-archive", "{\"archive\":[]}", ""));
        // Both answers are kept as received, whole JSON strings.
        assertEquals("{\"settings\":{}}", g.jsonUserSettings);
        assertEquals("{\"archive\":[]}", g.jsonTravelArchive);
    }

    @Test
    public void rentWatcherEnablesThePayButtons() throws Exception {
        Host.freshGlobal("taxi");
        MapsActivity m = host.start(MapsActivity.class);
        m.passenger_charge = 5000; // the passenger's charge (the screen reads it from no answer)
        // Each setText fires the field's watcher at once, so the checks need no waiting.
        EditText rent = m.findViewById(R.id.rent);
        View cash = m.findViewById(R.id.Bgive_rent_cash), charge = m.findViewById(R.id.Bgive_rent_of_charge);
        rent.setText("8000"); // above the charge: cash only
        assertTrue(cash.isEnabled());
        assertFalse(charge.isEnabled());
        rent.setText("5000"); // at the charge: both
        assertTrue(cash.isEnabled());
        assertTrue(charge.isEnabled());
        // A zero rent disables both buttons, though it is below the charge.
        rent.setText("0");
        assertFalse(cash.isEnabled());
        assertFalse(charge.isEnabled());
    }
}
