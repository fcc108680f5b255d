/*
 * Exercises the settings screen and the credit screen reached from it. The switches test clicks
 * each switch, then reads both GappPreferences and the core's network reachability, which follows
 * the wifi-only and doze switches. The credit tests first shape the answers with
 * IabHelper.addPurchase and ZingServer.failNext, then open the screen. They check it through
 * until, using the readers text, count and rate.
 */
package co.nortevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.PowerManager;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import co.nortevo.inappbilling.util.IabHelper;
import co.nortevo.inappbilling.util.Purchase;
import co.nortevo.server.ZingServer;

public class SettingsTest extends AppTest {
    @Test
    public void switchesSetPreferencesAndTheManager() throws Exception {
        MainActivity main = startMain();
        main.findViewById(R.id.main_settings).performClick();
        idle();
        GappPreferences prefs = GappPreferences.instance();
        assertTrue(GappManager.getLc().isNetworkReachable());
        assertTrue(((CompoundButton) main.findViewById(R.id.settingsDeviceRingtone)).isChecked());

        main.findViewById(R.id.settingsVideo).performClick();
        assertFalse(prefs.isVideoEnabled());
        main.findViewById(R.id.settingsWifiOnly).performClick(); // the network is mobile
        assertTrue(prefs.isWifiOnlyEnabled());
        // With wifi-only on and only a mobile network, the core reports the network unreachable;
        // the next click turns wifi-only off and restores it.
        assertFalse(GappManager.getLc().isNetworkReachable());
        main.findViewById(R.id.settingsWifiOnly).performClick();
        assertTrue(GappManager.getLc().isNetworkReachable());

        // The device is put in idle mode first; with that and the doze switch on, the core reports
        // the network unreachable.
        shadowOf(main.getSystemService(PowerManager.class)).setIsDeviceIdleMode(true);
        main.findViewById(R.id.settingsDozeMode).performClick();
        assertTrue(prefs.isDozeModeEnabled());
        assertFalse(GappManager.getLc().isNetworkReachable());

        // Without Play services tracking does not start: their error dialog shows.
        main.findViewById(R.id.settingsLocationTracking).performClick();
        assertTrue(prefs.isLocationTrackingEnabled());
        assertTrue(ShadowAlertDialog.getLatestDialog().isShowing());
    }

    @Test
    public void creditScreenShowsCreditAnswersUnpaidAndConsumesPurchases() throws Exception {
        MainActivity main = startMain();
        openCredit(main);
        until(() -> text(main, R.id.credit).equals("$0.00") && count(main, R.id.listCallRate) == 3);
        assertEquals("$0.01", rate(main, R.id.listCallRate, 2));

        main.findViewById(R.id.buy_credit_button).performClick();
        // Item 2 of the buy dialog reaches IabHelper.launchPurchaseFlow, which always answers item
        // unavailable, so the app shows its purchase error.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Purchase Error"));

        // Purchases the store reports owned are consumed when the screen opens, and posted.
        for (String sku : new String[]{"co.nortevo.credit5", "co.nortevo.credit20"})
            IabHelper.addPurchase(new Purchase(sku, "GPA." + sku, "{\"productId\":\"" + sku + "\"}"));
        // Leaving and reopening the screen makes it query the store again, and this time it finds
        // the two owned items.
        main.findViewById(R.id.back).performClick();
        idle();
        openCredit(main);
        until(() -> text(main, R.id.credit).equals("$24.98"));
    }

    @Test
    public void savedRatesShowAndARefusedSmsRefreshLeavesTheCallRefresh() throws Exception {
        MainActivity main = startMain();
        // Each saved rate file gets a single name=rate entry, for Greece.
        write(Zing.mSmsOut, "Greece=$0.09");
        write(Zing.mCallOut, "Greece=$0.08");
        // Only the SMS rate request is refused, so the call rates still refresh to three rows
        // while the SMS list keeps its one saved row.
        ZingServer.failNext("/sms_rates");
        openCredit(main);
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && count(main, R.id.listCallRate) == 3);
        // This text has no final period, unlike the credit error in the next test, so each assert
        // pins down its own message.
        assertEquals("Error: Invalid reply from server, please check your network connection",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(1, count(main, R.id.listSMSRate));
        assertEquals("$0.09", rate(main, R.id.listSMSRate, 0));
    }

    @Test
    public void aRefusedCreditReplyAfterLeavingTheScreenShowsItsError() throws Exception {
        MainActivity main = startMain();
        ZingServer.failNext("/credit");
        main.findViewById(R.id.main_settings).performClick();
        idle();
        main.findViewById(R.id.settingsCredit).performClick();
        // Only the main looper is idled here, not idle() as in openCredit, so the back click
        // follows at once.
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.back).performClick(); // before the reply lands
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Error: Invalid reply from server, please check your network connection.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    private static void openCredit(MainActivity main) throws Exception {
        main.findViewById(R.id.main_settings).performClick();
        idle();
        main.findViewById(R.id.settingsCredit).performClick();
        idle();
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private static int count(MainActivity main, int id) {
        ListView list = main.findViewById(id);
        // A list with no adapter yet counts as 0, so the conditions passed to until can call this
        // before the screen fills the list.
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount();
    }

    private static String rate(MainActivity main, int id, int row) {
        ListView list = main.findViewById(id);
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.rate)).getText().toString();
    }

    private static void write(String file, String text) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // getBytes() encodes in the platform default charset, and the stream replaces any
            // earlier content of the file.
            out.write(text.getBytes());
        }
    }
}
