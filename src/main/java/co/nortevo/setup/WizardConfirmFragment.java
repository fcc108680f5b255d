/*
 * Shows the SMS code entry screen and checks the typed code against the code passed in its
 * arguments; a match hands off to SetupActivity.registerStartGapp. Link spans in the "no code"
 * help text are replaced by handlers that show the user's formatted number. From that dialog the
 * user can request a call that reads the code, via CodeCallHttpsConnection, or go back to number
 * entry. All shared state, such as the country and number, is read through
 * SetupActivity.instance().
 */
package co.nortevo.setup;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import co.nortevo.R;
import co.nortevo.Zing;
import co.nortevo.compatibility.Compatibility;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class WizardConfirmFragment extends Fragment implements View.OnClickListener {
	ImageView apply;
	TextView nocode;
	private EditText vcode;
	/**
	 * Taken from the "SMSCode" argument; it stays null when there are no arguments, so no typed
	 * code can match.
	 */
	private String smscode;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.setup_wizard_confirm, container,
				false);

		Bundle args = getArguments();

		if (args != null) {
			smscode = args.getString("SMSCode");
		} else {
			smscode = null;
		}

		vcode = (EditText) view.findViewById(R.id.verification_code);

		apply = (ImageView) view.findViewById(R.id.setup_apply);
		apply.setOnClickListener(this);

		nocode = (TextView) view.findViewById(R.id.setup_nocode);

		CharSequence text = Compatibility.HtmlfromHtml(SetupActivity
				.instance().getResources()
				.getString(R.string.setup_nocode_call));
		SpannableStringBuilder strBuilder = new SpannableStringBuilder(text);
		// Each URL span from the HTML text is swapped for a ClickableSpan over the same range with
		// the same flags. The link styling stays, but a tap opens the dialog instead of a URL.
		URLSpan[] urls = strBuilder.getSpans(0, text.length(), URLSpan.class);
		for (URLSpan span : urls) {
			int start = strBuilder.getSpanStart(span);
			int end = strBuilder.getSpanEnd(span);
			int flags = strBuilder.getSpanFlags(span);
			ClickableSpan clickable = new ClickableSpan() {
				@Override
				public void onClick(View widget) {

					PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
					Phonenumber.PhoneNumber phoneNumber;

					// The calling code and number are joined without a plus, then parsed with the
					// country's ISO code as the default region.
					String number = SetupActivity.instance()
							.getSelectedCountry().getCCC()
							+ SetupActivity.instance().getMyNumber();
					try {
						phoneNumber = phoneUtil.parse(number, SetupActivity
								.instance().getSelectedCountry().getISOCode());
						number = phoneUtil.format(phoneNumber,
								PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
					} catch (NumberParseException nError) {
						// If parsing throws, the raw digits get a leading plus, so "1" +
						// "5551234567" would show as "+15551234567".
						number = "+" + number;
					}

					String message = "If the SMS with the code didn't arrive,"
							+ "\nwe can call you and read the code."
							+ "\nIs this your correct number?"
							+ "\n\n"
							+ number
							+ "\n\n"
							+ "Request the call or press Edit to go back and correct the number";

					new AlertDialog.Builder(SetupActivity.instance())
							.setTitle("SMS not received").setMessage(message)
							.setPositiveButton(R.string.setup_nocode_callme,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											dialog.dismiss();

											// Sends this fragment's SMS code as the passcode; the
											// number is read from the activity inside the task.
											new CodeCallHttpsConnection()
													.execute(smscode);
										}
									})
							.setNegativeButton(R.string.edit,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											dialog.dismiss();

											SetupActivity.instance()
													.displayEnterNumber();
										}
									}).show();
				}
			};
			strBuilder.setSpan(clickable, start, end, flags);
			// Removing the URL span stops the text view from also treating the range as a web
			// link.
			strBuilder.removeSpan(span);
		}
		nocode.setText(strBuilder);
		nocode.setLinksClickable(true);
		nocode.setMovementMethod(LinkMovementMethod.getInstance());
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The keyboard request runs one second later on the main thread, after requestFocus below
		// has already run, so it targets the focused field.
		vcode.postDelayed(new Runnable() {
			@Override
			public void run() {
				InputMethodManager keyboard = (InputMethodManager) SetupActivity
						.instance().getSystemService(
								Context.INPUT_METHOD_SERVICE);
				if (keyboard != null)
					keyboard.showSoftInput(vcode,
							InputMethodManager.SHOW_IMPLICIT);
			}

		}, 1000);

		vcode.requestFocus();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.setup_apply) {
			String confirm = vcode.getText().toString();
			// Plain string equality, so surrounding spaces or a missing code make the check fail
			// and show the retry dialog.
			if (confirm.equals(smscode)) {
				SetupActivity.instance().registerStartGapp();
			} else {
				new AlertDialog.Builder(getActivity())
						.setTitle("Incorrect Code")
						.setMessage(
								"Enter the code you received via SMS in the 'Verification Code' field and try again.")
						.setPositiveButton(R.string.try_again,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int whichButton) {
										dialog.dismiss();
									}
								}).create().show();
			}
		}
	}

	/* HTTPS task to request a call reading the code */
	private static class CodeCallHttpsConnection extends
			AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			String code = params[0];
			// Builds the identity the same way as SetupActivity.autoSMSTry, calling code then
			// number, and sends it with the code.
			SetupActivity ctx = SetupActivity.instance();
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			String identity = ctx.getSelectedCountry().getCCC()
					+ ctx.getMyNumber();
			nvps.add(new BasicNameValuePair("fullnumber", identity));
			nvps.add(new BasicNameValuePair("passcode", code));

			String resp = null;
			try {
				resp = Zing.httpsRequest(ctx, ctx.getResources().getString(
						R.string.nocodecall_url), nvps);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return resp;
		}

		@Override
		protected void onPostExecute(String result) {
			SetupActivity ctx = SetupActivity.instance();
			// Only failures are reported: a null response or one not starting with "OK". Success
			// shows nothing, and nothing is shown if the activity is gone.
			if (ctx != null && (result == null || !result.startsWith("OK")))
				new AlertDialog.Builder(ctx)
						.setMessage("Error: The call could not be requested, please check your network connection")
						.setPositiveButton(R.string.OK, null).show();
		}
	}
}
