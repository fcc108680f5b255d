/*
 * First screen at launch. It sends the user to setup when no usable account exists; otherwise it
 * checks that the default account has registration enabled and offers to activate it over HTTPS if
 * not. MainActivity opens once storage permission is granted. Setup returns through
 * onActivityResult, which repeats the same check. Activation runs in an AsyncTask that holds the
 * activity only weakly, and the permission answer for code 9 either starts MainActivity or closes
 * the app.
 */
package co.nortevo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;

import co.nortevo.compatibility.Compatibility;
import co.nortevo.core.LinphoneCore;
import co.nortevo.core.LinphoneCoreFactory;
import co.nortevo.core.LinphoneProxyConfig;
import co.nortevo.setup.SetupActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class GappLauncherActivity extends Activity
{
    /**
     * Request code for SetupActivity, matched in onActivityResult.
     */
    final static int SETUP_ACTIVITY = 500;

    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Logging stays on unless the disable_every_log resource is true.
        LinphoneCoreFactory.instance().setDebugMode(!getResources().getBoolean(R.bool.disable_every_log), getString(R.string.app_name));

        Compatibility.setRequestedOrientation(this);
        setContentView(R.layout.launcher);

        startActivity();
    }

    void startActivity()
    {
        // && binds tighter than ||, so setup opens on a first launch with no accounts, or whenever
        // the core has no default proxy config, whatever the launch state.
        if ( GappPreferences.instance().isFirstLaunch() && GappPreferences.instance().getAccountCount() < 1 || GappManager.getLc().getDefaultProxyConfig() == null )
        {
            /*check if there is account created, if not, proceed to set up wizard*/
            Intent intent = new Intent().setClass(this, SetupActivity.class);
            // Forwards the launch intent's data to setup.
            intent.setData(getIntent().getData());
            startActivityForResult(intent, SETUP_ACTIVITY);
        }
        else          /*otherwise check that the account is active*/
            checkActive();
    }
    static public void startMainActivity(Context context)
    {
        // MainActivity starts at once only when the call returns true. Code 9 is the one
        // onRequestPermissionsResult matches to start it later.
        if (Compatibility.requestExternalStoragePermission(context, 9))    //check reading SD card access rights
            doStartMainActivity(context);
    }
    void checkActive()
    {
        // Relies on startActivity having confirmed that a default proxy config exists.
        if(!GappManager.getLc().getDefaultProxyConfig().registerEnabled())
        {
            new AlertDialog.Builder(this)
                    .setTitle("Activation")
                    .setMessage("Your account is not active. Do you want to activate your account now?")
                    .setPositiveButton(R.string.activate, new DialogInterface.OnClickListener()
                    {
                        @Override public void onClick(DialogInterface dialog, int which)
                        {
                            activateaAndStart();
                        }
                    })
                    .setNegativeButton(R.string.CancelButtonText, new DialogInterface.OnClickListener()
                    {
                        @Override public void onClick(DialogInterface dialog, int which)
                        {
                            // Declining closes the launcher without opening the main screen.
                            finish();
                        }
                    })
                    .show();

        }
        else
        {
            startMainActivity(this);
        }
    }
    /**
     * Returns without any dialog when the core is gone or has no default proxy or auth info.
     * Otherwise it sends the first auth info's user name to the activation URL from resources.
     */
    void activateaAndStart()
    {
        LinphoneCore lc = GappManager.getLcIfManagerNotDestroyedOrNull();
        if (lc == null || lc.getDefaultProxyConfig() == null || !(GappManager.getLc().getAuthInfosList().length > 0))
            return;
        String accountName = lc.getAuthInfosList()[0].getUsername();
        String activationAddr = getResources().getString(R.string.activation_url);
        new serverActivate().execute(accountName, activationAddr, this);
    }

    /**
     * Static, so the task holds no implicit reference to the activity. The context arrives as the
     * third execute argument and is kept only through a WeakReference.
     */
    private static class serverActivate extends AsyncTask<Object, Void, String> {
        private WeakReference<Context> contextWeakReference;

        /**
         * Runs off the main thread. It posts Identity set to the user name and returns the reply
         * text, or null when the request throws.
         */
        @Override protected String doInBackground(Object... param) {
            ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>();
            String accountName = (String)param[0];
            String activationAddr = (String)param[1];
            Context context = (Context)param[2];
            contextWeakReference = new WeakReference<>(context);

            nvps.add(new BasicNameValuePair("Identity", accountName));

            String response = null;
            try {
                response = Zing.httpsRequest(context, activationAddr, nvps);
            } catch (Exception e) {
                e.printStackTrace();
                response = null;
            }
            return response;
        }

        @Override protected void onPostExecute(String response)
        {
            // A collected context means the activity is gone, so no dialog is shown.
            final Context context = contextWeakReference.get();
            if ( context == null )
                return;

            if (response == null)
            {
                new AlertDialog.Builder(context)
                        .setMessage("Error: Unable to connect to the server, please check your network connection. Your account is not activated!")
                        .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener()
                        {
                            @Override public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.dismiss();
                            }
                        })
                        .create()
                        .show();
            }
            else if (response.startsWith("OK"))
            {
                // Any reply starting with OK counts as success. Registration is enabled on the
                // default proxy between edit and done, and MainActivity starts only after the user
                // confirms.
                LinphoneProxyConfig opc = GappManager.getLc().getDefaultProxyConfig();
                opc.edit();
                opc.enableRegister(true);
                opc.done();

                new AlertDialog.Builder(context)
                        .setMessage("Your account is active. Welcome back!")
                        .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener()
                        {
                            @Override public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.dismiss();
                                startMainActivity(context);
                            }
                        })
                        .create()
                        .show();
            }
            else
            {
                // Any other reply leaves registration off and keeps the user on the launcher.
                new AlertDialog.Builder(context)
                        .setMessage("Error: Invalid reply from server, please check your network connection. Your account is not activated!")
                        .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener()
                        {
                            @Override public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.dismiss();
                            }
                        })
                        .create()
                        .show();
            }
        }
    }

    /**
     * From an Activity it forwards the launch data and finishes the launcher so Back does not
     * return to it. Any other context needs FLAG_ACTIVITY_NEW_TASK to start an activity.
     */
    static void  doStartMainActivity(Context context) {
        if (context instanceof Activity)
        {
            Intent intent = new Intent().setClass(context, MainActivity.class);
            Activity activity = (Activity) context;
            context.startActivity(intent.setData(activity.getIntent().getData()));
            activity.finish();
        }
        else
            context.startActivity(new Intent().setClass(context, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
    @Override public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // An empty result, as after an interrupted request, does nothing; otherwise each entry is
        // handled on its own.
        if ( grantResults.length > 0 )
        {
            for ( int grantResult : grantResults )
            {
                if ( grantResult == PackageManager.PERMISSION_GRANTED )                    //permission granted!
                    switch (requestCode)
                    {
                        case 9:
                            doStartMainActivity(this);
                            break;
                    }
                else                     //permission not granted
                {
                    switch (requestCode)
                    {
                        case 9:
                            // On denial a dialog is shown whose OK finishes the launcher.
                            new AlertDialog.Builder(this).setMessage("Access to SD card storage is required to store media files, please go to settings and activate it. Zing will close now.").setPositiveButton(R.string.OK, new DialogInterface.OnClickListener()
                            {
                                @Override public void onClick(DialogInterface dialog, int which)
                                {
                                    dialog.dismiss();
                                    finish();       //close app if permission not given
                                }
                            }).create().show();
                            break;
                    }
                }
            }
        }
    }
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Rechecks from the top whatever the result code, so leaving setup without an account
        // brings setup back.
        if (requestCode == SETUP_ACTIVITY)
            startActivity();
    }
}
