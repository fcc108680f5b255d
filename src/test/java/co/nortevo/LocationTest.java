/*
 * Checks that the contact map and location sharing still behave on a device with no Play services.
 * The first test gives a contact a position through presence. It then opens the map from the chat
 * header, sees the map screen report the missing services and finish, and still draws exactly one
 * marker when handed a map. The second test toggles sharing in a location tracker chat, feeds one
 * fused location fix to LocationUpdateService and reads it back from the presence model. Both
 * tests reach the chat through openFirstChat and read alert texts through dialog.
 */
package co.nortevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.location.LocationResult;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Proxy;
import java.util.Collections;

import co.nortevo.core.RemoteSide;

/** The contact map and location sharing, without Play services (as here). */
public class LocationTest extends AppTest {
    @Test
    public void mapOpensFromTheChatHeader() throws Exception {
        MainActivity main = startMain();
        RemoteSide.message("15550100001", "Here I am");
        // The 37.98 given here is the value the map intent carries as its latitude extra below.
        RemoteSide.presence("15550100001", "150", "750", "37.98", "23.72", null);
        ListView messages = openFirstChat(main);

        main.findViewById(R.id.location).performClick();
        // The click only records the started intent, so the map activity is built from that intent
        // by hand.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals("37.98", intent.getStringExtra("latitude"));
        MapActivity map = Robolectric.buildActivity(MapActivity.class, intent).create().get();
        assertEquals("15550100001", ((TextView) map.findViewById(R.id.contactName)).getText().toString());
        // With no Play services, the map screen shows their error dialog and is already finishing
        // right after create().
        assertTrue(dialog().contains("Google Play services"));
        assertTrue(map.isFinishing());
        // Delivered, the map shows one marker for the contact however often its position is set.
        int[] markers = {0};
        // A dynamic proxy implements IGoogleMapDelegate and returns null for every call. A called
        // method with a primitive return type would make the proxy throw NullPointerException, so
        // this works only while onMapReady calls none.
        map.onMapReady(new GoogleMap((IGoogleMapDelegate) Proxy.newProxyInstance(IGoogleMapDelegate.class.getClassLoader(),
                new Class<?>[]{IGoogleMapDelegate.class}, (p, m, a) -> {
                    // A clear call resets the count and each addMarker adds one, so clear,
                    // addMarker, addMarker, clear, addMarker leaves 1.
                    markers[0] = m.getName().equals("clear") ? 0 : markers[0] + (m.getName().equals("addMarker") ? 1 : 0);
                    return null;
                })));
        assertEquals(1, markers[0]);

        // The chat opened before the map still updates: its list holds the first message and this
        // one, 2 rows.
        RemoteSide.message("15550100001", "Still here");
        idle();
        assertEquals(2, messages.getAdapter().getCount());
    }

    @Test
    public void locationSharingTurnsOnAndOffInABuddyLocationChat() throws Exception {
        MainActivity main = startMain();
        RemoteSide.message("BUDDLOCTRACKER", "Location%20Tracker", null, "Share your location", 0, null);
        idle();
        assertEquals("Please activate location tracking", dialog());
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        openFirstChat(main);
        // In this chat the header's call button is the sharing toggle, and getCreatedFromResId
        // names the resource its icon was made from.
        ImageButton button = main.findViewById(R.id.call);
        assertEquals(R.drawable.location_disabled, shadowOf(button.getDrawable()).getCreatedFromResId());

        button.performClick();
        idle();
        assertTrue(GappPreferences.instance().isLocationTrackingEnabled());
        assertEquals(R.drawable.location_default, shadowOf(button.getDrawable()).getCreatedFromResId());
        assertTrue(dialog().contains("Google Play services"));
        assertTrue(ShadowLog.getLogsForTag("Zing").stream().anyMatch(l -> l.msg.equals("Google play services not available!")));

        // A position from the fused location updates goes out with presence.
        Location here = new Location("fused");
        here.setLatitude(37.98);
        here.setLongitude(23.72);
        // Calling create() and then startCommand(0, 1) runs onStartCommand once, with flags 0 and
        // start id 1, on an intent carrying this single fix.
        Robolectric.buildService(LocationUpdateService.class, new Intent().putExtra(
                "com.google.android.gms.location.EXTRA_LOCATION_RESULT", LocationResult.create(Collections.singletonList(here))))
                .create().startCommand(0, 1);
        assertEquals("37.98", GappManager.getLc().getPresenceModel().getLatitude());

        button.performClick();
        idle();
        assertFalse(GappPreferences.instance().isLocationTrackingEnabled());
        assertEquals(R.drawable.location_disabled, shadowOf(button.getDrawable()).getCreatedFromResId());
    }

    private static ListView openFirstChat(MainActivity main) throws Exception {
        idle();
        ListView list = main.findViewById(R.id.main_chat_list);
        // The row view comes from the adapter rather than from the screen, and position 0 is the
        // first chat in the list.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        idle();
        return main.findViewById(R.id.chatMessageList);
    }

    private static String dialog() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }
}
