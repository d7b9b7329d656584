/*
 * Exercises the driver (taxi) side of the app against the in-process server kept by Host. The
 * helpers driver and passenger register phones with the server and return the query string that
 * later calls for that phone must carry. driver also resets the server and global and reports the
 * driver online at a fix. The first test queues two requests before opening the waiting screen,
 * then accepts both after one passenger cancels. The second gives the driver an accepted
 * passenger, checks the trip screen, dials and ends the trip.
 */
package ir.cyratro.mob.taxima;

import static ir.cyratro.mob.taxima.RideTest.call;
import static ir.cyratro.mob.taxima.RideTest.marks;
import static ir.cyratro.mob.taxima.RideTest.tap;
import static ir.cyratro.mob.taxima.RideTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The driver app waits for work, then carries a passenger. */
@RunWith(RobolectricTestRunner.class)
public class DriverTest {
    /**
     * JUnit builds a new instance per test, so each test gets its own Host, and close tears down
     * what that test started.
     */
    Host host = new Host();

    @After
    public void close() {
        host.close();
    }

    /** The driver app signed up as mob on a fresh server, online at 35.701,51.401; its query. */
    static String driver(String mob) throws Exception {
        // Resets the server so it holds only this test's users and trips; this must come before
        // freshGlobal, which reads the server's port.
        Host.freshServer();
        global g = Host.freshGlobal("taxi");
        Host.grantPermissions();
        Host.fix(35.701, 51.401);
        // The id is set before signUp so the server registers the same id the app will send.
        g.unique_id = g.get_unique_id(Host.app());
        g.mobile_number = mob;
        Host.signUp(mob, g.unique_id, "taxi");
        String q = "mob=" + mob + "&unique_id=" + g.unique_id + "&app_model=taxi";
        // Sending a position with this call is what puts the driver online at the fix.
        call("taxima-api-json", q + "&latitude=35.701&longitude=51.401");
        return q;
    }

    /** Another phone: a passenger signed up as mob; its query. */
    static String passenger(String mob) throws Exception {
        Host.signUp(mob, "u" + mob, "passenger");
        // The passenger's id is u followed by its number, e.g. u09123000202; callers append any
        // further parameters to the returned query.
        return "mob=" + mob + "&unique_id=u" + mob;
    }

    @Test
    public void waitGetsRequestsAcceptsOneAndHearsTheOtherIsTaken() throws Exception {
        driver("09123000201");
        String p1 = passenger("09123000202"), p2 = passenger("09123000203");
        RideTest.ask(p1, "O1", "D1");
        RideTest.ask(p2, "O2", "D2");
        TaxiWaitGoogleActivity wait = host.start(TaxiWaitGoogleActivity.class);
        // Both requests were queued before the screen opened, so polling must surface two dialogs
        // within 12000 ms.
        assertTrue(host.waitFor(() -> ShadowDialog.getShownDialogs().size() == 2, 12000));
        assertEquals(List.of("35.701,51.401"), marks(wait));
        // Shown dialogs follow request order: the first belongs to p1, the second to p2.
        Dialog late = ShadowDialog.getShownDialogs().get(0), taken = ShadowDialog.getShownDialogs().get(1);
        assertEquals("O1", text(late, R.id.TVOrgins));
        assertEquals("D1", text(late, R.id.TVDestination));
        assertEquals("O2", text(taken, R.id.TVOrgins));
        NotificationManager nm = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> notes = shadowOf(nm).getAllNotifications();
        assertEquals("درخواست تاکسی", notes.get(0).tickerText.toString());
        // The first passenger cancels before the driver answers, so accepting that request must
        // fail.
        call("taxima-get-taxi", p1 + "&status=cancel_by_passenger");
        late.findViewById(R.id.dialog_btn_yes).performClick();
        taken.findViewById(R.id.dialog_btn_yes).performClick();
        // Accepting the second request still reaches the trip screen.
        assertTrue(host.waitFor(() -> host.current instanceof TaxiHavePassengerGoogleActivity, 15000));
        // The newest dialog is the one reporting that the first request is no longer open.
        Dialog gone = ShadowDialog.getLatestDialog();
        assertEquals("این درخواست را راننده‌ی دیگری پذیرفته یا مسافر لغو کرده است", text(gone, R.id.TVMsg));
    }

    @Test
    public void carryPassengerThenEndTripForCash() throws Exception {
        String dm = "09123000211", d = driver(dm), pm = "09123000212", p = passenger(pm);
        // The passenger's own position, expected later as the third marker on the trip screen.
        call("taxima-api-json", p + "&latitude=35.699&longitude=51.399");
        RideTest.ask(p, "O", "D");
        RideTest.accept(d);
        TaxiHavePassengerGoogleActivity have = host.start(TaxiHavePassengerGoogleActivity.class);
        // The name comes from signUp, which registers first name F plus the number and last name
        // L.
        assertTrue(host.waitFor(() -> text(have, R.id.passenger_name).equals("نام مسافر:F" + pm + " L"), 12000));
        assertEquals("کرایه:" + RideTest.rent(p), text(have, R.id.txt_rent));
        // The trip screen's markers in order, ending with the passenger's reported position and
        // then the driver's fix.
        assertEquals(List.of("35.7,51.4", "35.72,51.43", "35.699,51.399", "35.701,51.401"), marks(have));
        tap(have, "تماس با مسافر");
        // Dialing leaves the app, so Host records the intent in external instead of launching it.
        assertTrue(host.waitFor(() -> host.external.size() == 1, 2000));
        assertEquals(Intent.ACTION_DIAL, host.external.get(0).getAction());
        assertEquals("tel:" + pm, host.external.get(0).getData().toString());
        tap(have, "پایان سفر");
        // Ending the trip must leave exactly one archived trip for this driver's number.
        assertTrue(host.waitFor(() -> Host.server().archiveCount(dm) == 1, 3000));
        assertTrue(host.waitFor(() -> host.current instanceof TaxiWaitGoogleActivity, 15000));
    }
}
