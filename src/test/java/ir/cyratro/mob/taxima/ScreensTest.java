/*
 * Starts every activity of the app one after another and checks that each one is created, catching
 * a screen whose layout, resources or theme fail to load.
 */
package ir.cyratro.mob.taxima;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Every screen opens with its layout, resources and theme. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    Host host = new Host();

    @After
    public void close() {
        host.close();
    }

    @Test
    public void everyActivityOpens() throws Exception {
        Class<?>[] screens = {MainActivity.class, ErrorActivity.class, NotConnectToInternet.class,
                LoginActivity.class, ShowRulesActivity.class, ContactActivity.class, SettingsActivity.class,
                TravelArchiveActivity.class, PayActivity.class, PassengerChargeActivity.class,
                PassengerGoogleActivity.class, PassengerWaitGoogleActivity.class,
                PassengerShowRentGoogleActivity.class, PassengerFindTaxiGoogleActivity.class,
                PassengerShowTaxiGoogleActivity.class, TaxiWaitGoogleActivity.class,
                TaxiHavePassengerGoogleActivity.class, PassengerActivity.class, PassengerWaitActivity.class,
                PassengerShowRentActivity.class, PassengerFindTaxiActivity.class, PassengerShowTaxiActivity.class,
                TaxiWaitActivity.class, MapsActivity.class};
        // The rent screen shows travel_rent as its fare, so it is set once before the loop.
        Host.freshGlobal("passenger").travel_rent = "12300";
        for (Class<?> screen : screens)
            assertNotNull(screen.getSimpleName(), host.start(screen.asSubclass(Activity.class)));
    }
}
