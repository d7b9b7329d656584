/*
 * Covers the start of the app: asking the phone number on first run, the runtime permissions,
 * location checks, routing known users to their screen, the error screen and the offline screen.
 * Each test builds a fresh global, sets the device through Robolectric shadows and Host
 * (permissions, a location fix, providers, network), starts MainActivity or the screen under test,
 * then follows host.current as the app moves on. Tests that need a fresh launch per user go
 * through open, which replaces the Host before each start.
 */
package ir.cyratro.mob.taxima;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.widget.EditText;

import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** Start, permissions, location, phone number; the error screen; the offline screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    Host host = new Host();

    @After
    public void close() {
        host.close();
    }

    @Test
    public void firstRunAsksTheNumberThenSignUp() throws Exception {
        Host.freshGlobal("passenger");
        Host.grantPermissions();
        Host.fix(35.7, 51.4);
        host.start(MainActivity.class);
        // Gives the start time to run before the number dialog is read.
        host.run(200);
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText number = dialog.findViewById(R.id.ETNumber);
        // A number with letters is refused with a toast and the dialog stays open.
        number.setText("09abc");
        dialog.findViewById(R.id.dialog_btn_yes).performClick();
        assertEquals("لطفا شماره صحیح وارد نمایید", ShadowToast.getTextOfLatestToast());
        number.setText("09121000001");
        dialog.findViewById(R.id.dialog_btn_yes).performClick();
        assertTrue(host.waitFor(() -> host.current instanceof LoginActivity, 5000));
        // The accepted number is saved in the app preferences under mobile_number.
        assertEquals("09121000001", new sharedPref().getValue(Host.app(), "app", "mobile_number"));
    }

    @Test
    public void withoutPermissionsAllFourAreAskedAndNothingElse() throws Exception {
        Host.freshGlobal("passenger");
        Host.fix(35.7, 51.4);
        MainActivity main = host.start(MainActivity.class);
        host.run(200);
        PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        // The four permissions are compared as a set, so the order of the request does not matter.
        assertEquals(Set.of(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECEIVE_SMS), Set.of(asked.requestedPermissions));
        // Without permissions the start stops: no screen change and no dialog.
        assertSame(main, host.current);
        assertNull(ShadowDialog.getLatestDialog());
        // one denied: still nothing; all granted: the start goes on (first run: the number dialog),
        // once, though the system's dialog paused the screen and its answer is followed by a resume
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {0, 0, -1, 0});
        assertNull(ShadowDialog.getLatestDialog());
        Host.grantPermissions();
        host.controllerOf(main).pause();
        // new int[4] is all zeros, every permission granted; the pause and resume around it stand
        // for the system's permission dialog.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[4]);
        host.controllerOf(main).resume();
        host.run(100);
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.ETNumber));
        // Only one dialog was shown, so the resume did not start the sequence a second time.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void locationOffOrNoFixOpensTheErrorScreen() throws Exception {
        global g = Host.freshGlobal("passenger");
        Host.grantPermissions();
        LocationManager lm = (LocationManager) Host.app().getSystemService(Context.LOCATION_SERVICE);
        // Both providers off leaves the app no way to get a location.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        host.start(MainActivity.class);
        assertTrue(host.waitFor(() -> host.current instanceof ErrorActivity, 2000));
        Activity off = host.current;
        assertTrue(g.errorTxt.contains("GPS"));
        assertEquals(g.errorTxt, Host.text(off, R.id.TVError));
        // GPS on but no fix yet (latitude 0): the error screen again
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Cleared so the check below proves a new message was written.
        g.errorTxt = "";
        Host.tap(off, "تلاش مجدد");
        // A new error screen is required, not the old one still showing.
        assertTrue(host.waitFor(() -> host.current instanceof ErrorActivity && host.current != off, 2000));
        assertEquals(g.errorTxt, Host.text(host.current, R.id.TVError));
        assertFalse(g.errorTxt.isEmpty());
    }

    @Test
    public void knownUsersOpenTheirMapBusyOnesTheirRide() throws Exception {
        Host.grantPermissions();
        Host.fix(35.7, 51.4);
        // Both users share this device's id, which the app's own queries send.
        String p = "09121000011", d = "09121000012", uid = Host.freshGlobal("passenger").get_unique_id(Host.app());
        Host.signUp(p, uid, "passenger");
        Host.signUp(d, uid, "taxi");
        assertSame(PassengerGoogleActivity.class, open("passenger", p));
        assertSame(TaxiWaitGoogleActivity.class, open("taxi", d));
        // Once assigned, both users are busy and open their ride screens.
        Host.assign(p, d, uid);
        assertSame(PassengerShowTaxiGoogleActivity.class, open("passenger", p));
        assertSame(TaxiHavePassengerGoogleActivity.class, open("taxi", d));
    }

    @Test
    public void errorScreenAlertTryAgainAndDoubleBack() throws Exception {
        Host.freshGlobal("passenger").errorTxt = "خطای آزمایشی";
        ErrorActivity error = host.start(ErrorActivity.class);
        assertEquals("خطای آزمایشی", Host.text(error, R.id.TVError));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        // The alert's positive button opens the system location settings.
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.run(50);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, host.external.get(0).getAction());
        Host.tap(error, "تلاش مجدد");
        assertTrue(host.waitFor(() -> host.current instanceof MainActivity, 2000));
        // Trying again returns to the start without the exit_app extra.
        assertFalse(host.current.getIntent().hasExtra("exit_app"));
        ErrorActivity again = host.start(ErrorActivity.class);
        // The first back press only warns with a toast and stays on the screen.
        again.onBackPressed();
        host.run(50);
        assertSame(again, host.current);
        assertEquals("لطفا برای خروج دکمه بازگشت  را دوباره کلیک کنید", ShadowToast.getTextOfLatestToast());
        again.onBackPressed();
        assertTrue(host.waitFor(() -> host.current instanceof MainActivity, 2000));
        // The second press sends exit_app to MainActivity, which then finishes.
        assertTrue(host.current.getIntent().hasExtra("exit_app"));
        assertTrue(host.current.isFinishing());
    }

    @Test
    public void connectivityLossOpensTheOfflineScreen() throws Exception {
        Host.freshGlobal("passenger");
        ConnectivityManager cm = (ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        // A broadcast while online starts no screen.
        Host.app().sendBroadcast(change);
        host.run(100);
        assertNull(host.current);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        Host.app().sendBroadcast(change);
        assertTrue(host.waitFor(() -> host.current instanceof NotConnectToInternet, 2000));
        // The network is restored before trying again, so the start does not go back to the
        // offline screen.
        shadowOf(cm).setActiveNetworkInfo(online);
        Host.tap(host.current, "تلاش مجدد");
        assertTrue(host.waitFor(() -> host.current instanceof MainActivity, 2000));
    }

    /** Starts the app of model with mob saved; the screen it opens. */
    private Class<?> open(String model, String mob) throws Exception {
        // A new Host for each launch, so screens of the previous one play no part.
        host.close();
        host = new Host();
        Host.freshGlobal(model);
        // With the number saved, the start skips the number dialog and goes to this user's screen.
        new sharedPref().saveValue(Host.app(), mob, "app", "mobile_number");
        host.start(MainActivity.class);
        // Waits until the start leaves MainActivity; that screen is the answer.
        assertTrue(host.waitFor(() -> !(host.current instanceof MainActivity), 5000));
        return host.current.getClass();
    }
}
