/*
 * Runs the first-launch setup wizard, which moves through the number entry, country picker, SMS
 * confirmation and, optionally, echo calibration screens by swapping fragments in one container.
 * The activity keeps the chosen country, the number and the confirmation password, and fragments
 * reach this state through the static instance(). After the code is confirmed, RegisterCodeCert
 * posts the identity and password over HTTPS and stores the returned certificate as the client CA.
 * It then calls linphoneLogIn, which saves the SIP account and a sync account. The wizard ends in
 * success() directly, or once the registration listener sees RegistrationOk.
 */
package co.nortevo.setup;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import co.nortevo.DialPlan;
import co.nortevo.GappManager;
import co.nortevo.GappPreferences;
import co.nortevo.MainActivity;
import co.nortevo.R;
import co.nortevo.Zing;
import co.nortevo.compatibility.Compatibility;
import co.nortevo.core.LinphoneAddress;
import co.nortevo.core.LinphoneCore;
import co.nortevo.core.LinphoneCoreException;
import co.nortevo.core.LinphoneCoreListenerBase;
import co.nortevo.core.LinphoneProxyConfig;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class SetupActivity extends FragmentActivity implements View.OnClickListener {

	/**
	 * Request code passed to requestPermission and matched again in onRequestPermissionsResult.
	 */
	private static final int PERMISSIONS_REQUEST_GET_ACCOUNTS = 100;

	/**
	 * Set in onCreate and cleared in onDestroy, so instance() returns null whenever no activity is
	 * alive; fragments and the static tasks depend on that.
	 */
	private static SetupActivity instance;
	private Fragment fragment;
	private SetupFragmentsEnum currentFragment;
	private GappPreferences mPrefs;
	private ProgressDialog progress = null;
	/**
	 * Joined after the selected country's calling code to form the identity sent to the server and
	 * used as the account name.
	 */
	private String myNumber = "";

	private DialPlan selectedCountry;
	/**
	 * Stays true once one save succeeds, so saveCreatedAccount runs at most once per activity
	 * object and linphoneLogIn can tell whether the save worked.
	 */
	private boolean accountCreated = false;
	private TextView back;
	/**
	 * Filled by displayWizardConfirm and kept across recreation; autoSMSTry compares incoming text
	 * to it, and RegisterCodeCert sends it.
	 */
	private String password;

	/**
	 * Attached only between onResume and onPause, so registration results are only handled while
	 * the wizard is in the foreground.
	 */
	private LinphoneCoreListenerBase mListener;

	String ACCOUNT_TYPE;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		ACCOUNT_TYPE = getString(R.string.ACCOUNT_TYPE);

		Compatibility.setRequestedOrientation(this);

		setContentView(R.layout.setup);

		// Everything below depends on the layout having the fragment container; without it the
		// state fields keep their defaults.
		if (findViewById(R.id.fragmentContainer) != null) {
			if (savedInstanceState == null) {
				// A fresh start gets a default dial plan so selectedCountry is never null when
				// later steps read getCCC().
				selectedCountry = new DialPlan("United States", "US", "1", 10,
						"");
				displayEnterNumber();
			} else {
				// On recreation the fragment manager restores the shown fragment by itself, so
				// only the fields are read back. The keys must match those written in
				// onSaveInstanceState.
				currentFragment = (SetupFragmentsEnum) savedInstanceState
						.getSerializable("CurrentFragment");
				myNumber = savedInstanceState.getString("MyNumber");
				password = savedInstanceState.getString("MyPassword");
				selectedCountry = (DialPlan) savedInstanceState
						.getParcelable("CurrentCountry");
			}
		}
		mPrefs = GappPreferences.instance();

		back = (TextView) findViewById(R.id.back);
		back.setOnClickListener(this);

		// On RegistrationOk with a default proxy, the wizard either shows echo calibration or
		// finishes. A failed registration only shows a toast and leaves the current screen.
		mListener = new LinphoneCoreListenerBase() {
			@Override
			public void registrationState(LinphoneCore lc,
					LinphoneProxyConfig proxy, LinphoneCore.RegistrationState state,
					String smessage) {
				if (state == LinphoneCore.RegistrationState.RegistrationOk) {
					LinphoneProxyConfig proxycfg = GappManager.getLc()
							.getDefaultProxyConfig();
					if (proxycfg != null) {
						launchEchoCancellerCalibration();
					}
				} else if (state == LinphoneCore.RegistrationState.RegistrationFailed) {
					Toast.makeText(
							SetupActivity.this,
							getString(R.string.first_launch_bad_login_password),
							Toast.LENGTH_LONG).show();
				}
			}
		};
	}

	@Override
	protected void onStart() {
		super.onStart();
		Zing.activityStarted();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Zing.setActivityVisible(SetupActivity.class.getSimpleName());

		// The core may not exist yet or may already be torn down, so the listener is attached only
		// when a core is returned.
		LinphoneCore lc = GappManager.getLcIfManagerNotDestroyedOrNull();
		if (lc != null) {
			lc.addListener(mListener);
		}
	}

	@Override
	protected void onPause() {
		Zing.setActivityVisible(null);
		LinphoneCore lc = GappManager.getLcIfManagerNotDestroyedOrNull();
		if (lc != null) {
			lc.removeListener(mListener);
		}

		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
		Zing.activityStopped();

		// Dropping the reference means a later RegisterCodeCert.onPostExecute skips the dismiss
		// call for a dialog shown before the stop.
		progress = null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		instance = null;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The password is saved too, so autoSMSTry and registerStartGapp still have it after the
		// activity is recreated.
		outState.putSerializable("CurrentFragment", currentFragment);
		outState.putString("MyNumber", myNumber);
		outState.putString("MyPassword", password);
		outState.putParcelable("CurrentCountry", selectedCountry);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Returns null before onCreate and after onDestroy, so callers running after the activity is
	 * gone must check.
	 */
	public static SetupActivity instance() {
		return instance;
	}

	void changeHeading(String h) {
		((TextView) findViewById(R.id.mainHeading)).setText(h);
	}

	/**
	 * Replaces whatever is in the container. commitAllowingStateLoss lets this run from dialog and
	 * network callbacks after state has been saved, where commit() would throw.
	 */
	void changeFragment(Fragment f) {
		FragmentTransaction transaction = SetupActivity.instance()
				.getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.fragmentContainer, f);
		transaction.commitAllowingStateLoss();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.back) {
			onBackPressed();
		}
	}

	/**
	 * Back only returns to number entry from the country list or the confirmation screen. Because
	 * super is never called, the system back key never closes the wizard from any screen.
	 */
	@Override
	public void onBackPressed() {
		if (currentFragment == SetupFragmentsEnum.COUNTRYCODES
				|| currentFragment == SetupFragmentsEnum.ACCOUNT_CONFIRM) {
			displayEnterNumber();
		}
	}

	/**
	 * Calibration is offered only when the core reports that it needs it and this is still the
	 * first launch; otherwise the wizard finishes at once.
	 */
	private void launchEchoCancellerCalibration() {
		if (GappManager.getLc().needsEchoCalibration()
				&& mPrefs.isFirstLaunch()) {
			changeFragment(new EchoCancellerCalibrationFragment());
			currentFragment = SetupFragmentsEnum.ECHO_CANCELLER_CALIBRATION;
			back.setVisibility(View.VISIBLE);
		} else {
			success();
		}
	}

	/**
	 * Hides the keyboard, saves the SIP account, and exports the number and country code to
	 * MainActivity. It then makes sure a sync account of ACCOUNT_TYPE exists and is syncable. It
	 * finishes at once only if a default proxy already exists; otherwise completion is left to the
	 * registration listener.
	 */
	public void linphoneLogIn(String me, String password) {
		InputMethodManager inputManager = (InputMethodManager) SetupActivity.this
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (inputManager != null) {
			if (SetupActivity.this.getCurrentFocus() != null)
				inputManager.hideSoftInputFromWindow(SetupActivity.this
						.getCurrentFocus().getWindowToken(), 0);
		}

		String domainname = getString(R.string.default_domain);
		// The same identity string is used both as the SIP username and as the phone number.
		saveCreatedAccount(me, password, domainname, me);
		// If the save failed, nothing below runs, so no sync account is made for an account that
		// was not stored.
		if (!accountCreated)
			return;

		MainActivity.me = me;
		MainActivity.cc = selectedCountry.getCCC();

		// START SYNC
		Account account = new Account(me, ACCOUNT_TYPE);

		AccountManager accountManager = AccountManager.get(this);

		// A false result also happens when the account already exists, so the error is shown only
		// when no account of this type can be listed.
		if (!accountManager.addAccountExplicitly(account, null, null)) {
			if (getPackageManager().checkPermission(
					Manifest.permission.GET_ACCOUNTS, this.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
				Account[] accounts = accountManager
						.getAccountsByType(ACCOUNT_TYPE);
				if (accounts.length == 0) {
					AlertDialog.Builder bld = new AlertDialog.Builder(this);
					bld.setMessage("Error creating sync account!");
					bld.setPositiveButton(R.string.OK,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
					AlertDialog alert = bld.create();
					alert.show();
				}
			} else {
				// Without GET_ACCOUNTS the listing cannot run here; onRequestPermissionsResult
				// repeats the check once the permission is granted.
				requestPermission(Manifest.permission.GET_ACCOUNTS,
						PERMISSIONS_REQUEST_GET_ACCOUNTS,
						"Permission is required to check synchronization accounts");
			}
		}
		// Runs on every path, including when creation failed or permission is still pending.
		ContentResolver.setIsSyncable(account,
				getString(R.string.provider_authority), 1);
		// END SYNC

		final LinphoneProxyConfig proxycfg = GappManager.getLc()
				.getDefaultProxyConfig();
		// With no default proxy, the wizard stays open until registrationState triggers the next
		// step.
		if (proxycfg != null) {
			success();
		}
	}

	/**
	 * When the platform says a rationale should be shown, the reason dialog comes first and the
	 * system request is made only from its OK button; otherwise the request is made at once.
	 */
	public void requestPermission(final String permission, final int requestCode,
			String reason) {
		if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				permission)) {
			AlertDialog.Builder bld = new AlertDialog.Builder(this);
			bld.setMessage(reason);
			bld.setPositiveButton(R.string.OK,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							ActivityCompat.requestPermissions(instance,
									new String[] { permission }, requestCode);
						}
					});
			AlertDialog alert = bld.create();
			alert.show();
		} else {
			ActivityCompat.requestPermissions(this, new String[] { permission },
					requestCode);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {

		// The result counts as granted if any entry is granted. An empty array, as from a
		// cancelled request, leaves it false and returns.
		boolean granted = false;

		for (int gr : grantResults) {
			// Check if request is granted or not
			if (gr == PackageManager.PERMISSION_GRANTED) {
				granted = true;
				break;
			}
		}

		if (!granted) {
			return;
		}

		switch (requestCode) {
		case PERMISSIONS_REQUEST_GET_ACCOUNTS:
			AccountManager accountManager = AccountManager.get(this);
			Account[] accounts = accountManager
					.getAccountsByType(ACCOUNT_TYPE);
			if (accounts.length == 0) {
				AlertDialog.Builder bld = new AlertDialog.Builder(this);
				bld.setMessage("Error creating sync account!");
				bld.setPositiveButton(R.string.OK,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
				AlertDialog alert = bld.create();
				alert.show();
			}
			break;
		}
	}

	/**
	 * Resets the heading and hides the back control, because this is the first screen and
	 * onBackPressed has nowhere earlier to go.
	 */
	public void displayEnterNumber() {
		changeHeading("Setup");
		findViewById(R.id.back).setVisibility(View.GONE);
		fragment = new EnterNumberFragment();
		changeFragment(fragment);
		currentFragment = SetupFragmentsEnum.ENTER_NUMBER;
	}

	/**
	 * The country list is given the current country's name so it can show the current choice.
	 */
	public void displayCountryCodes() {
		InputMethodManager inputManager = (InputMethodManager) SetupActivity.this
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (inputManager != null) {
			if (SetupActivity.this.getCurrentFocus() != null)
				inputManager.hideSoftInputFromWindow(SetupActivity.this
						.getCurrentFocus().getWindowToken(), 0);
		}
		changeHeading("Choose Country");
		fragment = new CountryCodesFragment();
		Bundle bundle = new Bundle();
		bundle.putString("Country", SetupActivity.instance()
				.getSelectedCountry().getCountry());
		fragment.setArguments(bundle);
		changeFragment(fragment);
		currentFragment = SetupFragmentsEnum.COUNTRYCODES;

		findViewById(R.id.back).setVisibility(View.VISIBLE);
	}

	/**
	 * The password is kept here as well as passed to the fragment, because registerStartGapp and
	 * autoSMSTry read it from this activity.
	 */
	public void displayWizardConfirm(String codeSMS, String passwd) {
		changeHeading("Setup");
		WizardConfirmFragment fragment = new WizardConfirmFragment();
		password = passwd;
		Bundle bundle = new Bundle();
		bundle.putString("SMSCode", codeSMS);
		bundle.putString("Password", passwd);
		fragment.setArguments(bundle);
		changeFragment(fragment);
		currentFragment = SetupFragmentsEnum.ACCOUNT_CONFIRM;

		findViewById(R.id.back).setVisibility(View.VISIBLE);
	}

	/**
	 * Builds a TLS account whose proxy is the domain, with outbound proxy enabled and the country
	 * calling code as dial prefix. A failure leaves accountCreated false and shows a toast, so a
	 * later call can try again.
	 */
	public void saveCreatedAccount(String username, String passwd,
			String domain, String phoneNumber) {
		if (accountCreated) {
			return;
		}

		String prefix = selectedCountry.getCCC();

		GappPreferences.AccountBuilder builder = new GappPreferences.AccountBuilder(GappManager.getLc())
				.setUsername(username).setPhoneNumber(phoneNumber)
				.setDomain(domain).setDialPrefix(prefix).setPassword(passwd);

		builder.setProxy(domain).setTransport(
				LinphoneAddress.TransportType.LinphoneTransportTls);
		builder.setExpires("604800").setOutboundProxyEnabled(true);

		mPrefs.setPushNotificationEnabled(true);
		String regId = mPrefs.getPushNotificationRegistrationID();
		String appId = getString(R.string.push_sender_id);
		// With a registration ID, the contact gets push parameters, for example
		// app-id=X;pn-type=google;pn-tok=Y. Without one, the account is saved without them.
		if (regId != null && mPrefs.isPushNotificationEnabled())
			builder.setContactParameters("app-id=" + appId + ";pn-type=google"
					+ ";pn-tok=" + regId);

		// The STUN server and ICE are set only after saveNewAccount returns without throwing.
		try {
			builder.saveNewAccount();
			mPrefs.setStunServer(getString(R.string.default_stun));
			mPrefs.setIceEnabled(true);

			accountCreated = true;
		} catch (LinphoneCoreException e) {
			e.printStackTrace();
			Toast.makeText(this, "Error: The account could not be saved",
					Toast.LENGTH_LONG).show();
		}
	}

	/*
	 * Action done after echo canceller calibration says success or failed
	 */
	public void echoCalibrationFinished() {
		success();
	}

	/**
	 * Marks the first launch done and returns RESULT_OK to the caller before closing.
	 */
	public void success() {
		mPrefs.firstLaunchSuccessful();
		setResult(RESULT_OK);
		finish();
	}

	public String getMyNumber() {
		return myNumber;
	}

	public void setMyNumber(String number) {
		myNumber = number;
	}

	public DialPlan getSelectedCountry() {
		return selectedCountry;
	}

	public void setSelectedCountry(DialPlan country) {
		selectedCountry = country;
	}

	// HTTPS task to get the client certificate
	private static class RegisterCodeCert extends AsyncTask<String, Void, String> {
		/**
		 * Kept on the task so onPostExecute can pass the same values to linphoneLogIn.
		 */
		String me;
		String password;

		@Override
		protected String doInBackground(String... params) {
			me = params[0];
			password = params[1];

			// The task is static and looks up the activity each time instead of holding it, so a
			// destroyed activity leads to a null response rather than a stale context.
			final SetupActivity ctx = SetupActivity.instance();
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();

			nvps.add(new BasicNameValuePair("Identity", me));
			nvps.add(new BasicNameValuePair("Password", password));

			String resp = null;
			try {
				if (ctx != null)
					resp = Zing.httpsRequest(
							ctx,
							ctx.getResources().getString(
									R.string.register_code_cert_url), nvps);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return resp;
		}

		@Override
		protected void onPostExecute(String result) {
			final SetupActivity ctx = SetupActivity.instance();

			// If the activity is gone, the result is dropped without a dialog.
			if (ctx == null)
				return;
			if (ctx.progress != null) {
				ctx.progress.dismiss();
			}

			if (result != null) {
				// The reply must begin with "OK" and have at least one character after the
				// separator. For example, "OK" alone (length 2) or "ERR:x" shows the error, while
				// "OK:abc" passes.
				if (result.length() < 4 || !result.substring(0, 2).equals("OK")) {
					AlertDialog.Builder bld = new AlertDialog.Builder(ctx);
					bld.setMessage("Error: Invalid reply from server, please check your network connection");
					bld.setPositiveButton(R.string.OK,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
					AlertDialog alert = bld.create();
					alert.show();
				} else {
					// The reply is "OK" followed by a separator and the certificate
					final String filename = Zing.mGappClientCaFile;

					// Skips "OK" and the one separator character, so "OK:abc" writes "abc".
					ctx.writeCertificate(result.substring(3), filename);

					// Login runs only when the manager exists; otherwise the certificate file is
					// written but no account is saved.
					if (GappManager.isInstanciated()) {
						GappManager.getLc().setClientCA(filename);
						SetupActivity.instance().linphoneLogIn(me, password);
					}
				}
			} else {
				AlertDialog.Builder bld = new AlertDialog.Builder(ctx);
				bld.setMessage("Error: Unable to connect to the server, please check your network connection");
				bld.setPositiveButton(R.string.OK,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
				AlertDialog alert = bld.create();
				alert.show();
			}
		}
	}

	/**
	 * Starts registration only when the given text equals the stored password exactly; any other
	 * text is ignored.
	 */
	public void autoSMSTry(String smsText) {
		if (!smsText.equals(password)) {
			return;
		}
		progress = new ProgressDialog(this);
		progress.setCancelable(false);
		progress.setMessage("Connecting...");
		progress.show();
		new RegisterCodeCert().execute(selectedCountry.getCCC() + myNumber,
				password);
	}

	/**
	 * Same request as autoSMSTry without the text check. The non-cancelable progress dialog stays
	 * up until RegisterCodeCert.onPostExecute dismisses it.
	 */
	public void registerStartGapp() {
		progress = new ProgressDialog(this);
		progress.setCancelable(false);
		progress.setMessage("Connecting...");
		progress.show();
		new RegisterCodeCert().execute(selectedCountry.getCCC() + myNumber,
				password);
	}

	/**
	 * Writes the certificate text in the platform default charset, overwriting the file. An open
	 * or write failure shows a dialog and returns, and the caller still goes on to set the client
	 * CA and log in.
	 */
	private void writeCertificate(String certificate, String filename) {
		OutputStream file_stream = null;
		try {
			file_stream = new FileOutputStream(filename);
		} catch (FileNotFoundException e) {
			AlertDialog.Builder bld = new AlertDialog.Builder(this);
			bld.setTitle("Error");
			bld.setMessage("There is a problem writing certificate");
			bld.setPositiveButton(R.string.OK,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			AlertDialog alert = bld.create();
			alert.show();
			e.printStackTrace();
			return;
		}

		try {
			file_stream.write(certificate.getBytes());
			file_stream.close();
		} catch (IOException e) {
			AlertDialog.Builder bld = new AlertDialog.Builder(this);
			bld.setTitle("Error");
			bld.setMessage("There is a problem copying data");
			bld.setPositiveButton(R.string.OK,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			AlertDialog alert = bld.create();
			alert.show();
			e.printStackTrace();
			return;
		}

	}
}
