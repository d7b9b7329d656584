/*
 * Drives the whole app for a fixed time window under Robolectric and logs what a user would see.
 * start reuses a server if one answers at the configured URL; otherwise it starts TaximaServer
 * in-process on that port. It then builds a fresh global, grants permissions, optionally sets a
 * fix and launches MainActivity through Host. The loop advances Host in 300 ms steps and reports
 * each new current activity, each newly showing dialog and each external intent once. show prints
 * the visible texts gathered by collect and writes a PNG.
 */
package ir.cyratro.mob.taxima;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.Socket;
import java.net.URI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import stubserver.TaximaServer;

/**
 * The start: does the launcher's part on Robolectric, the app's host here, and prints each screen
 * and dialog that opens with its visible texts, saving a PNG of each under target/screens.
 * Run by the README: mvn -q test -Dtest=AppStart [-Dtaxima.model=taxi] [-Dtaxima.location=none]
 * [-Dtaxima.site_url=http://127.0.0.1:8080] [-Dtaxima.seconds=15]. The plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AppStart {
    int shots = 0;

    @Test
    public void start() throws Exception {
        String url = System.getProperty("taxima.site_url", "http://127.0.0.1:8080");
        URI uri = URI.create(url);
        // A plain TCP connect decides whether something already listens; on success the socket is
        // simply closed. The URL needs an explicit port, since that port is also used to start the
        // local server.
        try (Socket probe = new Socket(uri.getHost(), uri.getPort())) {
            System.out.println("[start] server at " + url);
        } catch (Exception none) {
            TaximaServer.start(uri.getPort());
            System.out.println("[start] server stand-in started in-process at " + url);
        }
        Host.freshGlobal(System.getProperty("taxima.model", "passenger"), url);
        Host.grantPermissions();
        String location = System.getProperty("taxima.location", "35.6997,51.3380");
        // A value such as 35.6997,51.3380 is split on the comma into latitude and longitude; none
        // leaves the device without a fix.
        if (!location.equals("none"))
            Host.fix(Double.parseDouble(location.split(",")[0]), Double.parseDouble(location.split(",")[1]));
        Host host = new Host();
        host.start(MainActivity.class);
        Activity shownActivity = null;
        Dialog shownDialog = null;
        int externals = 0;
        // With the default of 15, the loop runs for 15000 ms of wall time.
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("taxima.seconds", 15);
        while (System.currentTimeMillis() < end) {
            host.run(300);
            // Compared by reference, so each activity instance is printed once; start already set
            // current, so the first pass prints MainActivity.
            if (host.current != shownActivity) {
                shownActivity = host.current;
                show("screen " + shownActivity.getClass().getSimpleName(), shownActivity.getWindow().getDecorView());
            }
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Only the latest dialog is checked, so of two dialogs opened within one 300 ms step
            // only the newer one is printed.
            if (dialog != null && dialog != shownDialog && dialog.isShowing()) {
                shownDialog = dialog;
                show("dialog " + dialog.getClass().getSimpleName(), dialog.getWindow().getDecorView());
            }
            // externals counts the intents already printed, so each one is printed once, in
            // arrival order.
            for (; externals < host.external.size(); externals++) {
                Intent intent = host.external.get(externals);
                System.out.println("[start] intent to another app: " + intent.getAction() + " " + intent.getData());
            }
        }
        host.close();
    }

    void show(String what, View root) throws Exception {
        StringBuilder texts = new StringBuilder();
        collect(root, texts);
        System.out.println("[start] " + what + ":" + texts);
        // A view that has not been laid out cannot back a bitmap of zero size, so only its texts
        // are printed.
        if (root.getWidth() == 0 || root.getHeight() == 0)
            return;
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The white fill keeps transparent areas of the window from coming out as transparent
        // pixels in the PNG.
        canvas.drawColor(Color.WHITE);
        root.draw(canvas);
        // shots numbers the files in order, e.g. the first capture, screen MainActivity, becomes
        // 1-screen-MainActivity.png.
        File file = new File("target/screens/" + (++shots) + "-" + what.replace(' ', '-') + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    static void collect(View view, StringBuilder texts) {
        // Hidden subtrees are skipped whole, so their texts never reach the listing.
        if (!view.isShown())
            return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // An empty EditText reports its hint in brackets instead, so empty fields still show
            // up in the listing.
            if (text.length() == 0 && view instanceof EditText && ((EditText) view).getHint() != null)
                text = "[" + ((EditText) view).getHint() + "]";
            if (text.length() > 0)
                texts.append("\n    ").append(text);
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), texts);
    }
}
