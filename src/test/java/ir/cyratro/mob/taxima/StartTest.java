package ir.cyratro.mob.taxima;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 1: start, permissions, location, phone number. */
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
        host.run(200);
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText number = dialog.findViewById(R.id.ETNumber);
        number.setText("09abc");
        dialog.findViewById(R.id.dialog_btn_yes).performClick();
        assertEquals("لطفا شماره صحیح وارد نمایید", ShadowToast.getTextOfLatestToast());
        number.setText("09121110001");
        dialog.findViewById(R.id.dialog_btn_yes).performClick();
        assertTrue(host.waitFor(() -> host.current instanceof LoginActivity, 5000));
        assertEquals("09121110001", new sharedPref().getValue(Host.app(), "app", "mobile_number"));
    }
}
