/*
 * Number entry step of setup: the selected country and the number typed so far both live in
 * SetupActivity and are shown here. Tapping the country returns to the country list. Next, with a
 * non-empty number, shows a non-cancelable progress dialog and runs Register with the country code
 * followed by the digits. Register posts them as "Identity" to the register URL, and on a
 * three-line reply starting with OK it passes the second and third lines to displayWizardConfirm;
 * any other result shows an error dialog.
 */
package co.nortevo.setup;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import co.nortevo.DialPlan;
import co.nortevo.R;
import co.nortevo.Zing;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class EnterNumberFragment extends Fragment implements View.OnClickListener {
	private EditText number;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.setup_enter_number, container,
				false);

		DialPlan country = SetupActivity.instance().getSelectedCountry();
		TextView countryButton = (TextView) view.findViewById(R.id.setup_country);
		countryButton.setText(country.getCountry() + " (+" + country.getCCC() + ")");
		countryButton.setOnClickListener(this);

		number = (EditText) view.findViewById(R.id.setup_number);
		number.setText(SetupActivity.instance().getMyNumber());

		view.findViewById(R.id.setup_next).setOnClickListener(this);
		return view;
	}

	@Override
	public void onClick(View v) {
		SetupActivity setup = SetupActivity.instance();
		// Digits are saved whichever view was tapped, so the number survives the trip to the
		// country list; for example "(555) 010-0009" is stored as "5550100009".
		setup.setMyNumber(number.getText().toString().replaceAll("[^0-9]", ""));
		if (v.getId() == R.id.setup_country) {
			setup.displayCountryCodes();
		} else if (v.getId() == R.id.setup_next && setup.getMyNumber().length() > 0) {
			ProgressDialog progress = new ProgressDialog(setup);
			progress.setCancelable(false);
			progress.setMessage("Connecting...");
			progress.show();
			// With code 1 and number 5550100009 the identity sent is "15550100009", with no plus
			// sign.
			new Register(progress).execute(setup.getSelectedCountry().getCCC()
					+ setup.getMyNumber());
		}
	}

	/* HTTPS task to register the number: the reply is "OK", the SMS code and the password */
	private static class Register extends AsyncTask<String, Void, String> {
		/**
		 * Kept so that onPostExecute can dismiss the dialog whatever the outcome, before it checks
		 * for an activity.
		 */
		private final ProgressDialog progress;

		Register(ProgressDialog progress) {
			this.progress = progress;
		}

		@Override
		protected String doInBackground(String... params) {
			SetupActivity ctx = SetupActivity.instance();
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			nvps.add(new BasicNameValuePair("Identity", params[0]));

			// Runs off the main thread; any exception is printed and turns into a null result.
			try {
				if (ctx != null)
					return Zing.httpsRequest(ctx, ctx.getResources().getString(
							R.string.register_url), nvps);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			SetupActivity ctx = SetupActivity.instance();
			progress.dismiss();
			if (ctx == null)
				return;

			// A null result (the request threw, or there was no activity) gives the connection
			// error; a reply of any other shape gives the invalid-reply error.
			String[] reply = result == null ? null : result.split("\n");
			if (reply != null && reply.length == 3 && reply[0].equals("OK")) {
				ctx.displayWizardConfirm(reply[1], reply[2]);
			} else {
				new AlertDialog.Builder(ctx)
						.setMessage(result == null ? "Error: Unable to connect to the server, please check your network connection"
								: "Error: Invalid reply from server, please check your network connection")
						.setPositiveButton(R.string.OK, null).show();
			}
		}
	}
}
