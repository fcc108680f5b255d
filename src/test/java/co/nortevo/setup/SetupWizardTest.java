/*
 * Walks the setup wizard from the launcher through number, country and SMS code to MainActivity.
 * It then checks what a finished setup leaves behind: the CA file, the stored account, the SIP
 * auth info and the platform sync account. The other two tests start from a later launch, one with
 * a saved account whose registration is off and one with no account, and check where the launcher
 * goes. Robolectric runs no started activity, so each test builds the next one from the recorded
 * intent.
 */
package co.nortevo.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.file.Files;
import java.nio.file.Paths;

import co.nortevo.AppTest;
import co.nortevo.GappLauncherActivity;
import co.nortevo.GappManager;
import co.nortevo.GappPreferences;
import co.nortevo.MainActivity;
import co.nortevo.R;
import co.nortevo.Zing;
import co.nortevo.core.LinphoneProxyConfig;

/** The setup wizard from the launcher to MainActivity, and the activation on a later launch. */
public class SetupWizardTest extends AppTest {
	/**
	 * Ten digits without the country code; with United States (+1) the account becomes
	 * 15550100123.
	 */
	private static final String NUMBER = "5550100123";

	@Test
	public void wizardFromLauncherToMain() throws Exception {
		Activity launcher = Robolectric.buildActivity(GappLauncherActivity.class).setup().get();
		// The launcher starts the wizard for a result, which the test later hands back through
		// receiveResult.
		ShadowActivity.IntentForResult toSetup = shadowOf(launcher).getNextStartedActivityForResult();
		assertEquals(SetupActivity.class.getName(), toSetup.intent.getComponent().getClassName());
		SetupActivity setup = Robolectric.buildActivity(SetupActivity.class, toSetup.intent).setup().get();
		idle();

		// the number, and the country from the list (the current one is marked)
		((EditText) setup.findViewById(R.id.setup_number)).setText(NUMBER);
		setup.findViewById(R.id.setup_country).performClick();
		idle();
		ListView countries = setup.findViewById(R.id.setup_countries);
		// The checked row is the current country, which the next assert expects to be the United
		// States in this environment.
		int us = countries.getCheckedItemPosition();
		assertEquals("United States (+1)", countries.getItemAtPosition(us));
		countries.performItemClick(null, us, us);
		idle();
		// Picking a country leaves the typed number as it was.
		assertEquals(NUMBER, ((EditText) setup.findViewById(R.id.setup_number)).getText().toString());
		setup.findViewById(R.id.setup_next).performClick();
		until(() -> current(setup) instanceof WizardConfirmFragment);

		// a wrong code is refused, the code of the SMS is taken
		EditText code = setup.findViewById(R.id.verification_code);
		code.setText("wrong");
		setup.findViewById(R.id.setup_apply).performClick();
		AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(refused.isShowing());
		assertEquals("Incorrect Code", shadowOf(refused).getTitle());
		refused.dismiss();
		// Dismissing the refusal leaves the wizard on the confirm step, so the code can be tried
		// again.
		assertTrue(current(setup) instanceof WizardConfirmFragment);
		// The fragment's SMSCode argument holds the code the wizard accepts.
		code.setText(current(setup).getArguments().getString("SMSCode"));
		setup.findViewById(R.id.setup_apply).performClick();
		until(setup::isFinishing);

		String me = "1" + NUMBER;
		assertTrue(new String(Files.readAllBytes(Paths.get(Zing.mGappClientCaFile))).startsWith("-----BEGIN CERTIFICATE-----"));
		assertEquals(1, GappPreferences.instance().getAccountCount());
		assertEquals(me, GappManager.getLc().getAuthInfosList()[0].getUsername());
		Account account = new Account(me, setup.getString(R.string.ACCOUNT_TYPE));
		assertEquals(account, AccountManager.get(setup).getAccountsByType(account.type)[0]);
		// A value of 1 marks the account syncable for the app's provider authority, where 0 would
		// mean not syncable and a negative value unknown.
		assertEquals(1, ContentResolver.getIsSyncable(account, setup.getString(R.string.provider_authority)));
		assertEquals(Activity.RESULT_OK, shadowOf(setup).getResultCode());

		// the launcher goes on to MainActivity
		shadowOf(launcher).receiveResult(toSetup.intent, Activity.RESULT_OK, null);
		assertMainStarted(launcher);
		assertEquals(me, MainActivity.me);
	}

	@Test
	public void laterLaunchActivatesTheAccount() throws Exception {
		// After saveAccount, registration on the default proxy is switched off between edit() and
		// done(), so the launcher finds an account that is not active.
		saveAccount();
		LinphoneProxyConfig proxy = GappManager.getLc().getDefaultProxyConfig();
		proxy.edit();
		proxy.enableRegister(false);
		proxy.done();

		Activity launcher = Robolectric.buildActivity(GappLauncherActivity.class).setup().get();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Activation", shadowOf(ask).getTitle());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Confirming the activation turns registration back on, and a welcome dialog then replaces
		// the activation dialog.
		until(proxy::registerEnabled);
		idle();
		AlertDialog welcome = ShadowAlertDialog.getLatestAlertDialog();
		assertFalse(welcome == ask);
		welcome.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertMainStarted(launcher);
	}

	@Test
	public void laterLaunchWithoutAccountGoesToTheWizard() throws Exception {
		// With the first launch marked done but no account saved, the launcher still starts the
		// wizard.
		GappPreferences.instance().firstLaunchSuccessful();
		Activity launcher = Robolectric.buildActivity(GappLauncherActivity.class).setup().get();
		ShadowActivity.IntentForResult toSetup = shadowOf(launcher).getNextStartedActivityForResult();
		assertEquals(SetupActivity.class.getName(), toSetup.intent.getComponent().getClassName());
	}

	private static Fragment current(SetupActivity setup) {
		return setup.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
	}

	private static void assertMainStarted(Activity launcher) throws Exception {
		// Idling first lets the launcher start MainActivity; building it with setup() sets the
		// instance that the last assert reads.
		idle();
		Intent next = shadowOf(launcher).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		Robolectric.buildActivity(MainActivity.class, next).setup();
		idle();
		assertNotNull(MainActivity.instance());
	}
}
