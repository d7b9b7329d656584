/*
 * Walks a passenger through a trip: the rent screen, waiting, the search for a taxi, the taxi
 * shown on the map, cancelling, the end of the trip with a rating, and online payment and balance.
 * The passenger's global is set up on this device, while each driver exists only as a server query
 * string; the static helpers play that driver's phone by calling server pages directly. Most tests
 * first sign both sides up, then the passenger asks and the driver accepts, and only then is the
 * screen under test started, so the state it loads already exists. Screen helpers find views by
 * their text and convert digits for comparing Persian output.
 */
package ir.cyratro.mob.taxima;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Request, wait, ride, pay online, balance, and the Persian digits of the fare. */
@RunWith(RobolectricTestRunner.class)
public class RideTest {
    /**
     * Origin and destination of every request here; the markers and the rent query below use the
     * same points.
     */
    static final String LL = "&origins_latlng=35.7,51.4&destination_latlng=35.72,51.43";
    Host host = new Host();
    /**
     * Set by passenger; pq reads its number and id, and tests fill its trip fields before starting
     * screens.
     */
    global g;

    @After
    public void close() {
        host.close();
    }

    /** The passenger app, signed up as mob, its device at 35.69,51.39. */
    void passenger(String mob) throws Exception {
        g = Host.freshGlobal("passenger");
        Host.grantPermissions();
        // This device fix becomes the fourth map marker in the ride test.
        Host.fix(35.69, 51.39);
        g.unique_id = g.get_unique_id(Host.app());
        g.mobile_number = mob;
        Host.signUp(mob, g.unique_id, "passenger");
    }

    /**
     * The passenger's query carries no app_model, unlike the driver's.
     */
    String pq() {
        return "mob=" + g.mobile_number + "&unique_id=" + g.unique_id;
    }

    /** Another phone: a driver signed up as mob, online at 35.701,51.401; its query. */
    static String driver(String mob) throws Exception {
        // The driver's unique id is u plus the number, so it never clashes with the passenger
        // device's id.
        Host.signUp(mob, "u" + mob, "taxi");
        String q = "mob=" + mob + "&unique_id=u" + mob + "&app_model=taxi";
        // This position call is what puts the driver online there; the first test shows a request
        // made before any driver exists finds no taxi.
        call("taxima-api-json", q + "&latitude=35.701&longitude=51.401");
        return q;
    }

    /** The passenger q asks a taxi from 35.7,51.4 (address o) to 35.72,51.43 (address d). */
    static void ask(String q, String o, String d) {
        // Origin and destination addresses are placed in the query unencoded, so callers pass
        // plain ones such as O and D.
        call("taxima-get-taxi", q + LL + "&origins_address=" + o + "&destination_address=" + d);
    }

    /** The id of the driver q's first queued message (its get-taxi offer). */
    static int offer(String q) throws Exception {
        // Throws JSONException if the driver has nothing queued, so call it only after ask.
        return new JSONObject(call("taxima-api-json", q)).getJSONArray("msg_group").getJSONObject(0).getInt("id");
    }

    static String accept(String q) throws Exception {
        // Answers yes to the pending offer; the cancel test shows the server replies 0 once the
        // trip is gone.
        return call("taxima-get-taxi", q + "&msg_id=" + offer(q) + "&response=y");
    }

    static String rent(String q) throws Exception {
        // The server's fare for the LL trip, from user_info.rent; the ride test compares it with
        // the screen after fa.
        return new JSONObject(call("taxima-get-rent", q + "&origins_gps=35.7,51.4&destination_gps=35.72,51.43"))
                .getJSONObject("user_info").getString("rent");
    }

    /**
     * Wraps checked exceptions so the call can run inside waitFor lambdas.
     */
    static String call(String page, String q) {
        try {
            return Host.call(page, q);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static View root(Object screen) {
        // Anything that is neither an Activity nor a Dialog fails with ClassCastException.
        return screen instanceof Activity a ? a.getWindow().getDecorView() : ((Dialog) screen).getWindow().getDecorView();
    }

    /** Taps the first shown view whose text holds text. */
    static View tap(Object screen, String text) {
        ArrayList<View> found = new ArrayList<>();
        // Matching is by substring and ignores case, so a label only needs to contain text.
        root(screen).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // If nothing matches, get(0) throws and the test fails there.
        found.get(0).performClick();
        return found.get(0);
    }

    static String text(Object screen, int id) {
        return ((TextView) root(screen).findViewById(id)).getText().toString();
    }

    static List<String> marks(FragmentActivity a) {
        List<String> list = new ArrayList<>();
        // Positions as latitude,longitude strings, in the order the map returns its markers.
        for (Marker m : Host.map(a).getMarkers())
            list.add(m.getPosition().latitude + "," + m.getPosition().longitude);
        return list;
    }

    static String fa(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray())
            b.append(c >= '0' && c <= '9' ? (char) (c - '0' + '۰') : c);
        return b.toString();
    }

    @Test
    public void requestTaxiNoDriverThenWithDriver() throws Exception {
        // A fresh server, so no driver is online yet and the first request finds none.
        Host.freshServer();
        passenger("09123000121");
        // The rent screen reads the trip from the global, so the fare and both points are set
        // before it starts.
        g.travel_rent = "8700";
        g.origins_latlang = new double[] {35.7, 51.4};
        g.destination_latlang = new double[] {35.72, 51.43};
        g.origins_address = "O";
        g.destination_address = "D";
        Activity rent = host.start(PassengerShowRentGoogleActivity.class);
        tap(rent, "پرداخت آنلاین");
        assertEquals("در حال حاضر امکان پرداخت آنلاین فعال نیست", ShadowToast.getTextOfLatestToast());
        // The cash button is disabled by its own tap, so a second tap cannot send the request
        // twice.
        assertFalse(tap(rent, "پرداخت نقدی").isEnabled());
        assertTrue(host.waitFor(() -> host.current instanceof PassengerWaitGoogleActivity, 5000));
        assertEquals("در حال حاضر تاکسی خالی وجود ندارد ، لطفا مجددا امتحان فرمایید",
                text(host.current, R.id.txt_waiting_title));
        // With a driver now online, the same request leads to the search screen instead of
        // waiting.
        driver("09123000122");
        tap(host.start(PassengerShowRentGoogleActivity.class), "پرداخت نقدی");
        assertTrue(host.waitFor(() -> host.current instanceof PassengerFindTaxiGoogleActivity, 5000));
    }

    @Test
    public void waitShowsRequestSentThenTaxiFound() throws Exception {
        Host.freshServer();
        passenger("09123000131");
        String d = driver("09123000132");
        // The request is already on the server before the search screen starts.
        ask(pq(), "O", "D");
        PassengerFindTaxiGoogleActivity turned = host.start(PassengerFindTaxiGoogleActivity.class);
        Activity find = host.recreate(); // a rotation: the old screen's polling ends with it
        assertTrue(Host.stopped(turned.t));
        // The count in the message is the number of drivers the request went to, here the single
        // one online.
        assertTrue(host.waitFor(() -> text(find, R.id.txt_text1).equals("درخواست شما برای 1 تاکسی ارسال شد! لطفا صبرکنید"), 12000));
        accept(d);
        assertTrue(host.waitFor(() -> host.current instanceof PassengerShowTaxiGoogleActivity, 12000));
    }

    @Test
    public void cancelWhileWaitingFreesTheTrip() throws Exception {
        passenger("09123000133");
        String d = driver("09123000134");
        ask(pq(), "O", "D");
        // The offer id is read before the cancel, because the cancel removes the trip it belongs
        // to.
        int id = offer(d);
        tap(host.start(PassengerFindTaxiGoogleActivity.class), "لغو درخواست");
        assertTrue(host.waitFor(() -> host.current instanceof PassengerGoogleActivity, 3000));
        // the driver's yes comes too late
        assertTrue(host.waitFor(() -> call("taxima-get-taxi", d + "&msg_id=" + id + "&response=y").equals("0"), 3000));
    }

    @Test
    public void rideShowsTaxiThenEndsWithRating() throws Exception {
        passenger("09123000141");
        String d = driver("09123000142");
        // The plate is percent-encoded and the + in the address decodes to a space, which the
        // screen shows as white Pride.
        call("taxima-get-settings", d + "&action=save&first_name=Ali&last_name=Rad&address=white+Pride&pelak=12%D8%A834567890");
        ask(pq(), "O", "D");
        accept(d);
        Activity show = host.start(PassengerShowTaxiGoogleActivity.class);
        assertTrue(host.waitFor(() -> text(show, R.id.taxi_name).equals("Ali Rad"), 8000));
        // The plate's ASCII digits are shown in Persian digits and its letter is kept.
        assertEquals("۱۲ب۳۴۵۶۷۸۹۰", text(show, R.id.taxi_pelak));
        assertEquals("white Pride", text(show, R.id.taxi_desc));
        assertEquals(fa(rent(pq())) + " تومان", text(show, R.id.txt_rent_price));
        // Marker order: origin, destination, the driver's position, then this device's fix.
        assertEquals(List.of("35.7,51.4", "35.72,51.43", "35.701,51.401", "35.69,51.39"), marks((FragmentActivity) show));
        tap(show, "تماس با راننده");
        assertTrue(host.waitFor(() -> host.external.size() == 1, 2000));
        assertEquals(Intent.ACTION_DIAL, host.external.get(0).getAction());
        assertEquals("tel:09123000142", host.external.get(0).getData().toString());
        show.findViewById(R.id.cash_pay).performClick();
        // Choosing cash hides the rent panel at once, before the driver ends the trip.
        assertEquals(View.GONE, show.findViewById(R.id.RL_rent_data).getVisibility());
        // The driver ending the trip with cash makes the server return 1, and the passenger screen
        // then opens the rating dialog.
        assertEquals("1", call("taxima-get-taxi", d + "&status=achieve&rent_model=cash"));
        assertTrue(host.waitFor(() -> ShadowDialog.getLatestDialog() != null, 12000));
        Dialog rank = ShadowDialog.getLatestDialog();
        assertEquals("Ali Rad", text(rank, R.id.rank_dialog_text1));
        // Submitting the rating untouched records 5.0 for this passenger and returns to the map.
        tap(rank, "ثبت امتیاز");
        assertTrue(host.waitFor(() -> host.current instanceof PassengerGoogleActivity
                && "5.0".equals(Host.server().lastRating("09123000141")), 3000));
    }

    @Test
    public void rideCancelAsksFirst() throws Exception {
        passenger("09123000143");
        String d = driver("09123000144");
        ask(pq(), "O", "D");
        accept(d);
        Activity show = host.start(PassengerShowTaxiGoogleActivity.class);
        tap(show, "لغو درخواست");
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        // The negative button closes the dialog and keeps the ride, so the driver stays busy.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(host.waitFor(() -> !ask.isShowing(), 1000));
        assertTrue(host.current == show && call("taxima-api-json", d).contains("\"busy\":1"));
        tap(show, "لغو درخواست");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(host.waitFor(() -> host.current instanceof PassengerGoogleActivity
                && call("taxima-api-json", d).contains("\"busy\":0"), 3000));
    }

    @Test
    public void payOnlineOpensTheUnpaidBillingPage() throws Exception {
        passenger("09123000151");
        // The billing URL carries user_id, so it is read from the server's user_info before the
        // screen starts.
        g.user_id = new JSONObject(call("taxima-api-json", pq())).getJSONObject("user_info").getInt("id");
        tap(host.start(PassengerChargeActivity.class), "پرداخت آنلاین");
        assertTrue(host.waitFor(() -> host.external.size() == 1, 3000));
        Intent browser = host.external.get(0);
        String url = g.site_url + "/taxima-online-pay/?uid=" + g.user_id + "&app_model=passenger";
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // With no amount chosen, the charge screen asks for 10000.
        assertEquals(url + "&price=10000", browser.getData().toString());
        // Opening the billing page without paying reports a failed payment and leaves the charge
        // at 0.
        assertTrue(call("taxima-online-pay", browser.getData().getQuery()).contains("پرداخت انجام نشد"));
        assertTrue(call("taxima-api-json", pq()).contains("\"charge\":\"0\""));
        host.start(PassengerShowTaxiGoogleActivity.class).findViewById(R.id.Bonline_pay).performClick();
        assertTrue(host.waitFor(() -> host.external.size() == 2, 3000));
        // The pay button on the taxi screen opens the same page with no price.
        assertEquals(url, host.external.get(1).getData().toString());
    }

    @Test
    public void balanceAndTopUpAmounts() throws Exception {
        passenger("09123000161");
        String d = driver("09123000162");
        ask(pq(), "O", "D");
        accept(d);
        // Paying with charge moves the rent off the passenger's balance, which goes to -12345.
        call("taxima-get-taxi", d + "&status=achieve&rent_model=charge&rent=12345");
        Activity charge = host.start(PassengerChargeActivity.class);
        // The first opening shows 0 because the global holds no answer from the server yet.
        assertEquals("0 تومان", text(charge, R.id.now_user_charge));
        // the screen's own poll brings the balance, shown when the screen opens again
        assertTrue(host.waitFor(() -> g.jsonData[0] != null, 3000));
        Activity again = host.start(PassengerChargeActivity.class);
        assertEquals("-12345 تومان", text(again, R.id.now_user_charge));
        // Each sent price is ten times the shown amount: 10,000 shown, 100000 sent.
        String[] shown = {"۱۰،۰۰۰", "۲۰،۰۰۰", "۵۰،۰۰۰"}, sent = {"100000", "200000", "500000"};
        for (int i = 0; i < 3; i++) {
            // A copy of i, since the waitFor lambda needs a value that does not change.
            int n = i + 1;
            tap(again, shown[i] + " تومان");
            assertEquals(shown[i], text(again, R.id.price));
            tap(again, "پرداخت آنلاین");
            assertTrue(host.waitFor(() -> host.external.size() == n, 3000));
            assertTrue(host.external.get(i).getData().toString().endsWith("&app_model=passenger&price=" + sent[i]));
        }
    }

    /** Rule: the fare in Persian digits, every digit (the plate's: rideShowsTaxiThenEndsWithRating). */
    @Test
    public void fareInPersianDigits() throws Exception {
        Host.freshGlobal("passenger").travel_rent = "1234567890";
        // The fare covers all ten digits, so each one must come out in Persian.
        assertEquals("۱۲۳۴۵۶۷۸۹۰ تومان", text(host.start(PassengerShowRentGoogleActivity.class), R.id.txt_rent_price));
    }
}
