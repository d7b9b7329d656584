package ir.cyratro.mob.taxima;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import stubserver.TaximaServer;

/**
 * Does the launcher's part under Robolectric for the tests and the start: the server stand-in,
 * a fresh global pointed at it, the device's permissions and fix, and every activity of the app
 * that is started is created and resumed, the one before it paused, as the system would.
 */
final class Host {
    static TaximaServer server;
    final List<ActivityController<? extends Activity>> controllers = new ArrayList<>();
    /** Intents the app sent to other apps (dialer, browser, chooser, settings, picker). */
    final List<Intent> external = new ArrayList<>();
    Activity current;

    static TaximaServer server() {
        if (server == null)
            server = TaximaServer.start(0);
        return server;
    }

    /** A new global singleton, as on a fresh start of the app, pointed at siteUrl. */
    static global freshGlobal(String appModel, String siteUrl) throws Exception {
        Field instance = global.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        global g = global.getInstance();
        g.app_model = appModel;
        g.site_url = siteUrl;
        return g;
    }

    /** A new, empty server stand-in, for a test that counts drivers or trips. */
    static TaximaServer freshServer() {
        if (server != null)
            server.stop();
        server = null;
        return server();
    }

    /** One call to the server stand-in, as another phone would make it; returns the body. */
    static String call(String page, String query) throws Exception {
        URL url = new URL("http://127.0.0.1:" + server().port() + "/" + page + "/?" + query);
        try (InputStream in = url.openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
        }
    }

    /** Registers mob/uid as a user of that app model, through the activation calls. */
    static void signUp(String mob, String uid, String model) throws Exception {
        call("taxima-login", "mob=" + mob + "&unique_id=" + uid + "&app_model=" + model);
        call("taxima-active", "mob=" + mob + "&unique_id=" + uid + "&app_model=" + model + "&first_name=F" + mob
                + "&last_name=L&code=" + server().lastCode(mob));
    }

    /** Driver d takes passenger p's request, as their two phones would (both signed up with uid). */
    static void assign(String p, String d, String uid) throws Exception {
        String dq = "mob=" + d + "&unique_id=" + uid + "&app_model=taxi";
        call("taxima-api-json", dq + "&latitude=35.7&longitude=51.4");
        call("taxima-get-taxi", "mob=" + p + "&unique_id=" + uid
                + "&app_model=passenger&origins_latlng=35.7,51.4&destination_latlng=35.72,51.42");
        JSONArray msgs = new JSONObject(call("taxima-api-json", dq)).getJSONArray("msg_group");
        call("taxima-get-taxi", dq + "&response=y&msg_id=" + msgs.getJSONObject(msgs.length() - 1).getInt("id"));
    }

    static global freshGlobal(String appModel) throws Exception {
        return freshGlobal(appModel, "http://127.0.0.1:" + server().port());
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void grantPermissions() {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECEIVE_SMS);
    }

    /** Gives the device a GPS fix through Robolectric's LocationManager. */
    static void fix(double latitude, double longitude) {
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).simulateLocation(location);
    }

    <T extends Activity> T start(Class<T> cls) {
        return cls.cast(launch(new Intent(app(), cls)));
    }

    Activity launch(Intent intent) {
        if (current != null && !current.isFinishing())
            controllerOf(current).pause().stop();
        ActivityController<? extends Activity> c;
        try {
            c = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        controllers.add(c);
        current = c.setup().get();
        return current;
    }

    /** The back key: the current screen ends and the one under it comes back. */
    void back() {
        int top = controllers.indexOf(controllerOf(current));
        controllers.get(top).pause().stop();
        current.finish();
        current = controllers.get(top - 1).restart().resume().get();
    }

    /** The current screen destroyed and made anew, as on a rotation; the new one. */
    Activity recreate() {
        return current = controllerOf(current).recreate().get();
    }

    /** Whether a screen's Timer was cancelled: a cancelled Timer takes no more tasks. */
    static boolean stopped(Timer t) {
        try {
            t.schedule(new TimerTask() {
                public void run() {
                }
            }, 60000);
            t.cancel();
            return false;
        } catch (IllegalStateException e) {
            return true;
        }
    }

    ActivityController<? extends Activity> controllerOf(Activity a) {
        for (ActivityController<? extends Activity> c : controllers)
            if (c.get() == a)
                return c;
        throw new IllegalStateException("not hosted: " + a);
    }

    /** Runs the main looper for ms of simulated and real time, following started activities. */
    void run(long ms) {
        waitFor(() -> false, ms);
    }

    /** Runs until cond holds or ms pass (real time, the clock moving with it); false on time-out. */
    boolean waitFor(BooleanSupplier cond, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            List<Intent> started;
            do { // in the order the app started them (getNextStartedActivity hands back the newest first)
                started = new ArrayList<>();
                for (Intent next; (next = shadowOf(app()).getNextStartedActivity()) != null; )
                    started.add(0, next);
                for (Intent next : started) {
                    if (next.getComponent() != null && app().getPackageName().equals(next.getComponent().getPackageName()))
                        launch(next);
                    else
                        external.add(next);
                    shadowOf(Looper.getMainLooper()).idle();
                }
            } while (!started.isEmpty());
            if (cond.getAsBoolean())
                return true;
            if (System.currentTimeMillis() > end)
                return false;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** The map stand-in of a Google-map screen, as its fragment hands it over. */
    static GoogleMap map(FragmentActivity activity) {
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    /** Taps row n of a screen's drawer list. */
    static void drawer(Activity activity, int row) {
        ListView list = activity.findViewById(R.id.left_drawer);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Clicks the view whose text is label (buttons without an id); fails when there is none. */
    static void tap(Activity activity, String label) {
        assertTrue(label, tap(activity.getWindow().getDecorView(), label));
    }

    private static boolean tap(View view, String label) {
        if (view instanceof TextView t && label.contentEquals(t.getText()))
            return view.performClick();
        if (view instanceof ViewGroup group)
            for (int i = 0; i < group.getChildCount(); i++)
                if (tap(group.getChildAt(i), label))
                    return true;
        return false;
    }

    /** Stops the polling timers of every hosted activity and destroys them. */
    void close() {
        for (ActivityController<? extends Activity> c : controllers) {
            for (Class<?> k = c.get().getClass(); k != Activity.class; k = k.getSuperclass())
                for (Field f : k.getDeclaredFields())
                    if (f.getType() == Timer.class)
                        try {
                            f.setAccessible(true);
                            ((Timer) f.get(c.get())).cancel();
                        } catch (IllegalAccessException e) {
                            throw new IllegalStateException(e);
                        }
            try {
                if (!c.get().isDestroyed())
                    c.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // an activity in a state Robolectric cannot step back from is left as it is
            }
        }
        controllers.clear();
    }
}
