/*
 * Drives LoginActivity against the in-process server through Host, for sign-up by SMS code. The
 * login helper resets global with a model and phone number, opens the screen and waits until the
 * server records a code for that number. Each test then works from that screen. The tests cover
 * the countdown and resending the code, a code arriving as a broadcast PDU built by deliverPdu,
 * and the validation toasts. They also cover activation into the passenger or driver screen, the
 * countdown timer stopping on recreation, and the rules screen matching the server's rules.
 */
package ir.cyratro.mob.taxima;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.provider.Telephony;
import android.text.Html;
import android.view.View;

import java.io.ByteArrayOutputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Sign up / activation by SMS code, the rules screen. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    Host host = new Host();

    @After
    public void close() {
        host.close();
    }

    /** LoginActivity for mob on a fresh global of model, once its code is sent. */
    private LoginActivity login(String model, String mob) throws Exception {
        global g = Host.freshGlobal(model);
        g.mobile_number = mob;
        // The id must be set before the screen starts, because the screen's code request carries
        // it.
        g.unique_id = g.get_unique_id(Host.app());
        LoginActivity login = host.start(LoginActivity.class);
        // The server's last code for the number turning non-null is how the test knows the request
        // went out.
        assertTrue(host.waitFor(() -> Host.server().lastCode(mob) != null, 3000));
        return login;
    }

    @Test
    public void smsCodeSignsUpThePassenger() throws Exception {
        String mob = "09121000021";
        LoginActivity login = login("passenger", mob);
        String first = Host.server().lastCode(mob);
        // Matches 3: followed by seconds, for example 3:59 down to 3:0.
        assertTrue(host.waitFor(() -> Host.text(login, R.id.TVTimer).matches("3:[0-5]?\\d"), 3000));   // 240 s, min:sec
        login.findViewById(R.id.ok_btn).performClick();
        // Pressing OK with every field empty must give the validation toast and keep the screen.
        assertEquals("لطفا نام ، نام خانوادگی و کد فعال سازی را صحیح وارد کنید", ShadowToast.getTextOfLatestToast());
        // asked once: the get-code button sends nothing more; send again does
        Host.tap(login, "دریافت کد فعال سازی");
        host.run(300);
        // An unchanged code shows that no second request reached the server.
        assertEquals(first, Host.server().lastCode(mob));
        // The screen stores 1 under sent_activation_code in the app preferences once a code has
        // been asked for.
        assertEquals("1", new sharedPref().getValue(Host.app(), "app", "sent_activation_code"));
        Host.tap(login, "ارسال مجدد کد");
        assertTrue(host.waitFor(() -> !first.equals(Host.server().lastCode(mob)), 3000));
        // the countdown goes on at one second a second: the first timer stopped
        long start = System.currentTimeMillis();
        int before = seconds(Host.text(login, R.id.TVTimer));
        host.run(3000);
        int ran = before - seconds(Host.text(login, R.id.TVTimer));
        // ran is the number of seconds the display dropped; bounding it by elapsed wall seconds
        // plus one catches two timers counting at once, e.g. 3 s of real time allows at most 4.
        assertTrue(ran + " s down", ran >= 1 && ran <= (System.currentTimeMillis() - start) / 1000 + 1);
        String code = Host.server().lastCode(mob);
        Intent sms = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", new Object[] {deliverPdu("985000", "Taxima Code: " + code)}).putExtra("format", "3gpp");
        new BroadCastSmsReceiver().onReceive(Host.app(), sms);   // a new instance per broadcast, as the system does
        // The receiver must write the code from the message body into ETCode.
        assertTrue(host.waitFor(() -> Host.text(login, R.id.ETCode).equals(code), 3000));
        login.ETFirst_name.setText("علی");
        login.ETLast_name.setText("رضایی");
        login.findViewById(R.id.check_rules).performClick();
        login.findViewById(R.id.ok_btn).performClick();
        assertTrue(host.waitFor(() -> host.current instanceof PassengerGoogleActivity, 5000));
    }

    @Test
    public void doActiveNamesWhatIsMissingThenTheDriverActivates() throws Exception {
        String mob = "09121000022";
        LoginActivity login = login("taxi", mob);
        String code = Host.server().lastCode(mob);
        View ok = login.findViewById(R.id.ok_btn);
        login.ETCode.setText(code);
        login.ETFirst_name.setText("F");
        login.ETLast_name.setText("L");
        ok.performClick();
        // With every field filled but the rules box unchecked, the rules check is the one that
        // fires.
        assertEquals("لطفا اول با قوانین موافقت فرمایید", ShadowToast.getTextOfLatestToast());
        login.findViewById(R.id.check_rules).performClick();
        login.ETFirst_name.setText("");
        ok.performClick();
        assertEquals("لطفا نام را وارد نمایید.", ShadowToast.getTextOfLatestToast());
        login.ETLast_name.setText("");
        login.ETNumber.setText("");
        ok.performClick();
        assertEquals("لطفا نام, نام خانوادگی و شماره همراه را وارد نمایید.",
                ShadowToast.getTextOfLatestToast().replaceAll(" +", " "));
        login.ETFirst_name.setText("F");
        login.ETLast_name.setText("L");
        login.ETNumber.setText(mob);
        // The wrong code always differs from the real one: when the real code is 12345, 54321 is
        // used.
        login.ETCode.setText(code.equals("12345") ? "54321" : "12345");   // a wrong code opens nothing
        ok.performClick();
        host.run(500);
        // A rejected code must leave this same LoginActivity instance current.
        assertSame(login, host.current);
        login.ETCode.setText(code);
        ok.performClick();
        assertTrue(host.waitFor(() -> host.current instanceof TaxiWaitGoogleActivity, 5000));
    }

    @Test
    public void leavingTheScreenStopsTheCountdown() throws Exception {
        LoginActivity login = login("passenger", "09121000024");
        // recreate destroys the first instance, whose Timer t must then refuse new tasks.
        host.recreate();
        assertTrue(Host.stopped(login.t));
    }

    @Test
    public void rulesScreenShowsTheServersRules() throws Exception {
        LoginActivity login = login("passenger", "09121000023");
        Host.tap(login, "قوانین");
        assertTrue(host.waitFor(() -> host.current instanceof ShowRulesActivity && !Host.text(host.current, R.id.txt_rules).isEmpty(), 5000));
        String rules = new JSONObject(Host.call("taxima-rules", "app_model=passenger")).getString("rules");
        // Html.fromHtml gives the same plain text the screen renders from the server's HTML rules.
        assertEquals(Html.fromHtml(rules).toString(), Host.text(host.current, R.id.txt_rules));
        assertEquals(View.GONE, host.current.findViewById(R.id.RLLoading).getVisibility());
    }

    /** The countdown's seconds, shown as "m:s" or, at its start, as plain seconds. */
    private static int seconds(String shown) {
        String[] ms = shown.split(":");
        // For example 3:05 gives 185 and a plain 240 gives 240.
        return ms.length == 1 ? Integer.parseInt(ms[0]) : Integer.parseInt(ms[0]) * 60 + Integer.parseInt(ms[1]);
    }

    /** A GSM SMS-DELIVER PDU (no SMSC, 7-bit default alphabet) from a number, as the modem hands it over. */
    private static byte[] deliverPdu(String from, String body) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(0);                 // no SMSC address
        b.write(0x04);              // SMS-DELIVER, no more messages
        // The address length counts digits, not bytes.
        b.write(from.length());
        b.write(0x81);              // national number
        // Digits go in swapped pairs, with an odd count padded by F; e.g. 985000 gives the bytes
        // 0x89, 0x05, 0x00.
        String f = from.length() % 2 == 0 ? from : from + "F";
        for (int i = 0; i < f.length(); i += 2)
            b.write(Character.digit(f.charAt(i + 1), 16) << 4 | Character.digit(f.charAt(i), 16));
        b.write(0);                 // protocol id
        b.write(0);                 // GSM 7-bit default alphabet
        b.writeBytes(new byte[] {0x52, 0x10, 0x10, 0x21, 0x43, 0x65, 0});   // time stamp
        b.write(body.length());     // septets; these characters are the same in GSM 7-bit as in ASCII
        // One byte per 8 bits, rounded up, e.g. 10 characters take 70 bits and so (70 + 7) / 8 = 9
        // bytes.
        byte[] ud = new byte[(body.length() * 7 + 7) / 8];
        for (int i = 0; i < body.length(); i++) {
            int bit = i * 7, c = body.charAt(i);
            // The character's low bits go in at its bit offset within the current byte.
            ud[bit / 8] |= c << bit % 8;
            // From offset 2 upward, the 7 bits overrun the byte, so the high bits carry into the
            // next one; e.g. at offset 7, one bit stays and six move on.
            if (bit % 8 > 1)
                ud[bit / 8 + 1] |= c >> (8 - bit % 8);
        }
        b.writeBytes(ud);
        return b.toByteArray();
    }
}
