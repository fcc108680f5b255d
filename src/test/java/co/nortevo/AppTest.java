/*
 * Every subclass shares one server, started once per test class. Each test gets the contacts
 * provider registered before it runs, and afterwards the manager is destroyed and the signed-in
 * number cleared, so no core or account carries into the next test. saveAccount must run before
 * any screen that expects a configured account, and startMain runs it first.
 */
package co.nortevo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.ContactsContract;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import co.nortevo.contacts.PlatformContactsProvider;
import co.nortevo.core.LinphoneAddress;
import co.nortevo.core.LinphoneCore;
import co.nortevo.server.ZingServer;

/**
 * Base of the app's tests: the Zing application with its GappManager on the engine stand-in, the
 * contacts stand-in registered, the server stand-in running. Helpers drive the main looper.
 * Conscrypt is off (robolectric.properties): as the first provider it breaks the server stand-in's TLS.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestZing.class)
public abstract class AppTest {
    protected static final String ME = "15550100009";

    @BeforeClass
    public static void startServer() throws Exception {
        ZingServer.start();
    }

    @Before
    public void registerContacts() {
        Robolectric.setupContentProvider(PlatformContactsProvider.class, ContactsContract.AUTHORITY);
    }

    @After
    public void destroyManager() {
        GappManager.destroy();
        MainActivity.me = null;
    }

    /** An account for ME, as the setup saves it. */
    protected static void saveAccount() throws Exception {
        new GappPreferences.AccountBuilder(GappManager.getLc()).setUsername(ME).setDomain("server.example")
                .setProxy("server.example").setTransport(LinphoneAddress.TransportType.LinphoneTransportTls)
                .setPassword("pw").saveNewAccount();
        GappPreferences.instance().firstLaunchSuccessful();
        // MainActivity.me and cc are static fields set directly here, and destroyManager resets me
        // after each test.
        MainActivity.me = ME;
        MainActivity.cc = "1";
    }

    protected static MainActivity startMain() throws Exception {
        saveAccount();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return c.get();
    }

    /** Puts a proxy in front of the manager's core that shows each call to seen first. */
    protected static void watchCore(BiConsumer<Method, Object[]> seen) throws Exception {
        // Reflection replaces the private mLc field, so code that reaches the core through that
        // field talks to the proxy, while the saved core still does the work.
        Field f = GappManager.class.getDeclaredField("mLc");
        f.setAccessible(true);
        LinphoneCore lc = GappManager.getLc();
        f.set(GappManager.getInstance(), Proxy.newProxyInstance(LinphoneCore.class.getClassLoader(), new Class<?>[]{LinphoneCore.class}, (p, m, a) -> {
            seen.accept(m, a);
            try {
                // Unwrapping InvocationTargetException lets callers see the core's own exception
                // type.
                return m.invoke(lc, a);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }));
    }

    /**
     * Lets the manager's 20 ms timer (real time) post a few iterate() calls and runs what is posted
     * to the main looper.
     */
    protected static void idle() throws InterruptedException {
        // Each round sleeps 30 ms of real time so the real timer can fire, then runs 100 ms of
        // looper time to handle what it posted.
        for (int i = 0; i < 4; i++) {
            Thread.sleep(30);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        }
    }

    /** Runs the looper until the condition holds (a server reply or a background task has landed). */
    protected static void until(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 60 rounds, about 60 x 4 x 30 ms = 7.2 s of real sleep, and then fails
        // through the assertion.
        for (int i = 0; i < 60 && !condition.getAsBoolean(); i++) idle();
        assertTrue(condition.getAsBoolean());
    }
}
