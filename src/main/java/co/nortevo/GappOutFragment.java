/*
 * Shows the user's credit balance and the SMS and call rate tables, and lets the user buy more
 * credit through in-app billing. On view creation two background tasks start: one asks the server
 * for the current balance, and the other reads the rate files saved on the device, shows them,
 * then starts a server download that replaces a list only when its text changed. Billing is a
 * chain of callbacks on the shared static mHelper: setup, then an inventory query, then a consume
 * of each owned credit SKU, then a post of the order id and receipt to the server, whose reply
 * carries the new balance. The buy button stays disabled until billing setup succeeds, and
 * onDestroy disposes the helper.
 */
package co.nortevo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import co.nortevo.inappbilling.util.IabHelper;
import co.nortevo.inappbilling.util.IabResult;
import co.nortevo.inappbilling.util.Inventory;
import co.nortevo.inappbilling.util.Purchase;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class GappOutFragment extends Fragment implements View.OnClickListener
{
    /**
     * Menu entry reported to MainActivity in onResume; it is replaced by the serializable
     * "GappOut" argument when one is supplied.
     */
    private FragmentsAvailable gappout = FragmentsAvailable.GAPPOUT;
    /**
     * Consumed from inventory like the credit SKUs, but the consume switch has no case for it, so
     * consuming it adds nothing to purchased.
     */
    static final String ITEM_SKU  = "android.test.purchased";
    static final String ITEM_SKU2 = "co.nortevo.credit2";			// note: SKUs must start with co.nortevo.credit to be valid
    static final String ITEM_SKU5 = "co.nortevo.credit5";
    static final String ITEM_SKU10 = "co.nortevo.credit10";
    static final String ITEM_SKU20 = "co.nortevo.credit20";

    /**
     * Request code handed to launchPurchaseFlow to tag this screen's purchase result.
     */
    static final int GAPPOUT = 1355;

    TextView creditText;
    RelativeLayout creditBuy;
    ProgressBar progressLoadCredit;

    /**
     * Static, so one helper is shared by every instance; each onCreateView replaces it, onDestroy
     * disposes and clears it, and every billing callback reaches it through this field.
     */
    public static IabHelper mHelper;

    /**
     * Balance last parsed from a server reply; it is 0 when the reply carried no parsable number.
     */
    double credit = 0;
    /**
     * Dollar value of consumed purchases not yet confirmed by the server; it grows in
     * onConsumeFinished and is set back to 0 only after a purchase post gets an OK reply.
     */
    double purchased = 0;

    /**
     * Raw text read from the saved rate files, kept so AsyncLoadRatesFromServer can skip
     * rebuilding a list when the download is identical; stays null if the file could not be
     * opened.
     */
    StringBuilder smsRates;
    StringBuilder callRates;

    ArrayList<Rate> smsRateArr;
    ArrayList<Rate> callRateArr;

    /**
     * Set by AsyncLoadRatesFromServer only when a download differs from the saved text; null means
     * the list already shown is kept.
     */
    ArrayList<Rate> callNewRateArr;
    ArrayList<Rate> smsNewRateArr;

    /**
     * Both are assigned only after billing setup succeeds; the purchase listener calls the
     * inventory listener, so both must exist before a purchase can complete.
     */
    IabHelper.QueryInventoryFinishedListener mReceivedInventoryListener;
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener;

    ListView SMSRatesList;
    ListView CallRatesList;

    /**
     * Written from background threads by downloadRates and AsyncHttpsConnectionGetRates; holds the
     * raw reply including its status prefix.
     */
    String downloadRateResponse;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Lets the caller choose which menu entry this screen marks as selected; without the
        // argument the GAPPOUT default stays.
        if( (getArguments() != null) && (getArguments().getSerializable("GappOut") != null) )
        {
            gappout = (FragmentsAvailable) getArguments().getSerializable("GappOut");
        }
        View rootView = inflater.inflate(R.layout.settings_gappout, container, false);

        TextView back = (TextView) rootView.findViewById(R.id.back);
        back.setOnClickListener(this);

        creditText = (TextView) rootView.findViewById(R.id.credit);

        creditBuy = (RelativeLayout) rootView.findViewById(R.id.buy_credit_button);
        creditBuy.setOnClickListener(this);
        // Enabled only at the end of the successful setup callback, so taps before mHelper and its
        // listeners are ready are ignored in onClick.
        creditBuy.setEnabled(false);

        progressLoadCredit = (ProgressBar) rootView.findViewById(R.id.progressLoadCredit);

        SMSRatesList = (ListView) rootView.findViewById(R.id.listSMSRate);
        CallRatesList = (ListView) rootView.findViewById(R.id.listCallRate);

        new AsyncGetCredit().execute();			// contact Zing server, check how much credit from purchases is available
        new AsyncLoadRatesFromRaw().execute();	// if this view is loading, load the saved rates (GappManager first copies them from res/raw)

        mHelper = new IabHelper(rootView.getContext(), "BASE64_PUBLIC_KEY_PLACEHOLDER");
        // The setup callback builds the rest of the billing chain; if setup fails none of the
        // listeners are created and the buy button stays disabled.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener()
        {
            public void onIabSetupFinished(IabResult result)
            {
                // A failed setup only shows the error; no inventory query runs.
                if ( !result.isSuccess() )
                {
                    // Oh noes, there was a problem.
                    new AlertDialog.Builder(getActivity())
                    .setMessage("Error: your android does not support In-App billing [" + result + "]")
                    .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener(){

                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                        }})
                    .create()
                    .show();
                }
                else
                {
                    // A successful purchase is not consumed here directly; the inventory is
                    // queried again so the inventory listener consumes every owned credit SKU,
                    // including ones left from an earlier session.
                    mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener()
                    {
                        @Override
                        public void onIabPurchaseFinished(IabResult result, Purchase purchase)
                        {
                            // A failed or cancelled purchase flow only shows the result text;
                            // purchased and credit are unchanged.
                            if ( result.isFailure() ) { new AlertDialog.Builder(getActivity())
                                .setMessage("Purchase Error [" + result + "]")
                                .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener(){

                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        dialog.dismiss();
                                    }})
                                .create()
                                .show();
                            }
                            else if ( purchase.getSku().startsWith("co.nortevo.credit") )
                            {
                                mHelper.queryInventoryAsync(mReceivedInventoryListener);
                            }
                            else { new AlertDialog.Builder(getActivity())
                                .setMessage("Invalid SKU! [" + purchase.getSku() + "]")
                                .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener(){

                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        dialog.dismiss();
                                    }})
                                .create()
                                .show();
                            }
                        }
                    };

                    // Declared locally before the inventory listener because that listener
                    // captures it to pass to every consumeAsync call.
                    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener()
                    {
                        @Override
                        public void onConsumeFinished(Purchase purchase, IabResult result)
                        {
                            // Each successful consume adds its SKU's dollar value to purchased,
                            // e.g. starting from 0, consuming co.nortevo.credit5 gives 4.99, and
                            // that total is sent with this purchase's receipt.
                            if (result.isSuccess())
                            {
                                switch (purchase.getSku())
                                {
                                    case ITEM_SKU2:
                                        purchased += 1.99;
                                        break;
                                    case ITEM_SKU5:
                                        purchased += 4.99;
                                        break;
                                    case ITEM_SKU10:
                                        purchased += 9.99;
                                        break;
                                    case ITEM_SKU20:
                                        purchased += 19.99;
                                        break;
                                }

                                // The order id and the raw purchase JSON become the TId and
                                // Receipt fields of the post in AsyncHttpsConnectionSetCredit.
                                String Json = purchase.getOriginalJson();
                                String TId = purchase.getOrderId();

                                new AsyncHttpsConnectionSetCredit().execute(TId, Json);		// to post receipt to Zing server
                            }
                            else
                            {
                                // A failed consume sends nothing to the server and leaves
                                // purchased unchanged; the purchase stays in inventory for the
                                // next query.
                                new AlertDialog.Builder(getActivity())
                                .setMessage("There was an error consuming the purchase [" + result + "]")
                                .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener(){

                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        dialog.dismiss();
                                    }})
                                .create()
                                .show();
                            }
                        }
                    };

                    // Serves both the query at setup and the query after each purchase; every
                    // credit SKU found in the inventory is consumed, and each consume lands in the
                    // listener above.
                    mReceivedInventoryListener = new IabHelper.QueryInventoryFinishedListener()
                    {
                        @Override
                        public void onQueryInventoryFinished(IabResult result, Inventory inventory)
                        {
                            if ( result.isFailure() )
                            {
                                // Handle failure
                                new AlertDialog.Builder(getActivity())
                                .setMessage("There was an error in the purchase inventory [" + result + "]")
                                .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener(){

                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        dialog.dismiss();
                                    }})
                                .create()
                                .show();
                            } else {
                                // The billing helper throws IllegalStateException when another
                                // async operation is still running; the catch shows a dialog, and
                                // any SKUs after the call that threw are left for a later query.
                                try {
                                    // consume everything we know about..

                                    if (inventory.getPurchase(ITEM_SKU) != null)
                                    {
                                        mHelper.consumeAsync(inventory.getPurchase(ITEM_SKU), mConsumeFinishedListener);
                                    }
                                    if (inventory.getPurchase(ITEM_SKU2) != null)
                                    {
                                        mHelper.consumeAsync(inventory.getPurchase(ITEM_SKU2), mConsumeFinishedListener);
                                    }
                                    if (inventory.getPurchase(ITEM_SKU5) != null)
                                    {
                                        mHelper.consumeAsync(inventory.getPurchase(ITEM_SKU5), mConsumeFinishedListener);
                                    }
                                    if (inventory.getPurchase(ITEM_SKU10) != null)
                                    {
                                        mHelper.consumeAsync(inventory.getPurchase(ITEM_SKU10), mConsumeFinishedListener);
                                    }
                                    if (inventory.getPurchase(ITEM_SKU20) != null)
                                    {
                                        mHelper.consumeAsync(inventory.getPurchase(ITEM_SKU20), mConsumeFinishedListener);
                                    }
                                } catch (IllegalStateException e)
                                {
                                    new AlertDialog.Builder(getActivity())
                                    .setMessage("Error: another purchase in progress. please close that purchase, or restart the app.")
                                    .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener(){

                                        @Override
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                            dialog.dismiss();
                                        }})
                                    .create()
                                    .show();
                                }
                            }
                        }
                    }
                    ;
                    // This first query picks up credit purchases left unconsumed by an earlier
                    // session, so their value still reaches the server.
                    mHelper.queryInventoryAsync(mReceivedInventoryListener);
                    // Enabled last, after mPurchaseFinishedListener exists, because launching a
                    // purchase needs that listener.
                    creditBuy.setEnabled(true);
                }
            }
        });
        return rootView;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // MainActivity.instance() may be null here, in which case the menu highlight is skipped.
        if (MainActivity.instance() != null) { MainActivity.instance().selectMenu(gappout); }

    }

    @Override
    public void onClick(View v)
    {
        if (v.getId() == R.id.buy_credit_button)
        {
            // Ignores taps that arrive before billing setup has finished.
            if (!creditBuy.isEnabled())
                return;
            AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
            builder.setIcon(R.drawable.icon_57x57);
            builder.setTitle("Purchase amount:");
            // Row order must match the index-to-SKU mapping in the click handler: index 0 is $1.99
            // for ITEM_SKU2, through index 3, $19.99 for ITEM_SKU20.
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(v.getContext(), android.R.layout.select_dialog_singlechoice);
            adapter.add("$1.99");
            adapter.add("$4.99");
            adapter.add("$9.99");
            adapter.add("$19.99");

            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                }
            });
            builder.setAdapter(adapter, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                    // For example, tapping the third row gives which = 2 and sku = ITEM_SKU10; the
                    // list offers only indexes 0 to 3.
                    String sku = null;
                    if (which == 0)
                        sku = ITEM_SKU2;
                    else if (which == 1)
                        sku = ITEM_SKU5;
                    else if (which == 2)
                        sku = ITEM_SKU10;
                    else if (which == 3)
                        sku = ITEM_SKU20;

                    try
                    {
                        // The result arrives in mPurchaseFinishedListener; MainActivity.me, the
                        // same value sent as Identity to the server, goes along as the purchase's
                        // extra data.
                        mHelper.launchPurchaseFlow(getActivity(), sku, GAPPOUT,
                                                   mPurchaseFinishedListener, MainActivity.me);
                    }
                    catch (IllegalStateException e)
                    {
                        // A purchase already in progress makes the helper throw; this only logs,
                        // so the tap has no visible effect.
                        Log.w("Zing",  "Another purchase already in progress...");
                    }
                }
            });

            builder.create().show();
        }
        else if (v.getId() == R.id.back)
        {
            MainActivity.instance().displaySettings();
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Dispose ends the billing connection, and clearing the static field lets later null
        // checks see that no helper is available.
        if (mHelper != null) { mHelper.dispose(); }
        mHelper = null;
    }

    // ----------------------------------------------------------------------------------------

    private String downloadRates(String ratesUrl, String fileName)
    {
        // downloads the rates from ratesUrl and saves them to fileName
        downloadRateResponse = null;

        // No request parameters are sent; the URL alone selects the rate table.
        ArrayList<NameValuePair> params = new ArrayList<>();

        try
        {
            // An exception leaves downloadRateResponse null, which skips straight to return null
            // without any dialog.
            downloadRateResponse = Zing.httpsRequest(MainActivity.instance(), ratesUrl, params);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        if (downloadRateResponse != null)
        {
            // A reply is a two-letter status, one separator character, then the payload; e.g. "OK
            // a=1" (length 6) yields "a=1", which is saved to fileName and returned. A shorter
            // reply or one without the OK prefix shows the dialog and returns null.
            if ((downloadRateResponse.length() >= 4)
                && (downloadRateResponse.substring(0, 2).equals("OK")))
            {
                writeFile(downloadRateResponse.substring(3), fileName);
                return downloadRateResponse.substring(3);
            }
            getActivity().runOnUiThread(new Runnable() { public void run() {	// called on the background thread
            new AlertDialog.Builder(getActivity())
            .setMessage("Error: Invalid reply from server, please check your network connection")
            .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                }
            })
            .create()
            .show();
            }});
        }

        return null;
    }

    /**
     * Parses name=rate pairs joined by '&'; e.g. "US=0.02&CA=0.01" becomes [CA 0.01, US 0.02]
     * after sorting by name. A pair without '=' is skipped, text after a second '=' in a pair is
     * dropped, and empty input gives an empty list.
     */
    private ArrayList<Rate> loadRates(String fileContent)
    {
        ArrayList<Rate> ratesArr = new ArrayList<Rate>();

        String[] pairs = fileContent.split("&");
        for (String pair : pairs)
        {
            String[] nameAndRate = pair.split("=");
            if (nameAndRate.length >= 2)
                ratesArr.add(new Rate(nameAndRate[0], nameAndRate[1]));
        }
        Collections.sort(ratesArr, new RateComparator());
        return ratesArr;
    }

    private void writeFile(String contents, String filename)
    {
        FileOutputStream outputStream;
        try
        {
            // fileName is used as a file path and its previous contents are replaced; if it cannot
            // be opened nothing is written and the error is only printed.
            outputStream = new FileOutputStream(filename);
        }
        catch (FileNotFoundException e1)
        {
            e1.printStackTrace();
            return;
        }
        try
        {
            // Encoded with the platform default charset, the same default the InputStreamReader in
            // AsyncLoadRatesFromRaw decodes with.
            outputStream.write(contents.getBytes());
            outputStream.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedState)
    {
        // Only the default state is kept; the balance and rate lists are fetched and read again by
        // onCreateView.
        super.onSaveInstanceState(savedState);
    }

    /**
     * Orders rates by name with String.compareTo, which is case-sensitive, so names starting with
     * uppercase letters come before those starting with lowercase letters.
     */
    public class RateComparator implements Comparator<Rate>
    {
        @Override
        public int compare(Rate lhs, Rate rhs)
        {
            return (lhs.getName().compareTo(rhs.getName()));
        }
    }

    /**
     * Posts one consumed purchase to the server and retries every 10 seconds until a reply
     * starting with OK arrives; params are the order id followed by the receipt JSON.
     */
    class AsyncHttpsConnectionSetCredit extends AsyncTask<String, Void, Void>
    {
        String httpsReply = "";

        @Override
        protected Void doInBackground(String... params)
        {
            ArrayList<NameValuePair> nameValuePairs = new ArrayList<>();
            nameValuePairs.add(new BasicNameValuePair("Identity", MainActivity.me));
            // purchased is read once when this list is built, so every retry sends the total
            // consumed up to the moment the task started.
            nameValuePairs.add(new BasicNameValuePair("Purchase", String.valueOf(purchased)));

            nameValuePairs.add(new BasicNameValuePair("Store", "google"));
            nameValuePairs.add(new BasicNameValuePair("TId", params[0]));
            nameValuePairs.add(new BasicNameValuePair("Receipt", params[1]));

            boolean complete = false;

            do
            {
                try
                {
                    httpsReply = Zing.httpsRequest(MainActivity.instance(),
                            MainActivity.instance().getResources().getString(R.string.purchase_url), nameValuePairs);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

                // A null reply, any reply without the OK prefix, or an exception thrown on the
                // first attempt all lead to the 10-second wait before the next attempt.
                if ((httpsReply != null) && (httpsReply.startsWith("OK")))
                {
                    // Cleared only once the server has confirmed the post.
                    purchased = 0;
                    complete = true;
                }
                else
                {
                    try
                    {
                        Thread.sleep(10000); // wait a bit
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                }
            } while (!complete);
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);
            try
            {
                // The loop exits only on an OK reply, so the text after the prefix is the new
                // balance, e.g. "OK 7.98" gives 7.98; a missing or unparsable tail gives 0.
                credit = Double.parseDouble(httpsReply.substring(3));
            }
            catch (Exception e)
            {
                credit = 0.0;
            }

            // Zero is shown as "$0.00"; other values use Double's default text, so 5.0 shows
            // "$5.0" and 4.99 shows "$4.99".
            if (credit == 0.0)
                creditText.setText("$0.00");
            else
                creditText.setText("$" + String.valueOf(credit));
        }
    }

    /**
     * Fetches the balance once for MainActivity.me, with no retry; the result only updates the
     * credit text or shows an error.
     */
    class AsyncGetCredit extends AsyncTask<String, Void, Void>
    {
        /**
         * Starts empty rather than null, so an exception from httpsRequest leads to the
         * invalid-reply branch; the unable-to-connect branch runs only when httpsRequest itself
         * returns null.
         */
        String httpsReply = "";

        @Override
        protected Void doInBackground(String... params)
        {
            ArrayList<NameValuePair> nameValuePairs = new ArrayList<>();
            nameValuePairs.add(new BasicNameValuePair("Identity", MainActivity.me));

            try
            {
                httpsReply = Zing.httpsRequest(MainActivity.instance(),
                        MainActivity.instance().getResources().getString(R.string.get_credit_url),
                        nameValuePairs);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            if (MainActivity.instance() == null) return;		// if already closed the activity

            // The spinner is hidden whatever the outcome.
            progressLoadCredit.setVisibility(View.GONE);

            if (httpsReply != null)
            {
                if (httpsReply.startsWith("OK"))
                {
                    try
                    {
                        // For example, "OK 12.5" gives credit 12.5, shown as "$12.5"; a bare "OK"
                        // makes substring(3) throw, which gives 0.
                        credit = Double.parseDouble(httpsReply.substring(3));
                    }
                    catch (Exception e)
                    {
                        credit = 0.0;
                    }

                    if (credit == 0.0)
                        creditText.setText("$0.00");
                    else
                        creditText.setText("$" + String.valueOf(credit));
                }
                else
                {
                    new AlertDialog.Builder(MainActivity.instance())
                    .setMessage("Error: Invalid reply from server, please check your network connection.")
                    .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                        }
                    })
                    .create()
                    .show();

                    // "n/a" marks a balance that could not be fetched, distinct from a real
                    // "$0.00".
                    creditText.setText("n/a");
                }
            }
            else
            {
                new AlertDialog.Builder(MainActivity.instance())
                .setMessage("Error: Unable to connect to the server, please check your network connection.")
                .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                })
                .create()
                .show();

                creditText.setText("n/a");
            }
        }
    }

    /**
     * Fills a rates_cell row from the Rate at each position, showing its name and its rate; it
     * reads the same list it hands to the superclass.
     */
    class RateAdapter extends ArrayAdapter<Rate>
    {
        private final Context context;
        private final ArrayList<Rate> itemsArrayList;

        RateAdapter(Context context, ArrayList<Rate> itemsArrayList)
        {
            super(context, R.layout.rates_cell, itemsArrayList);
            this.context = context;
            this.itemsArrayList = itemsArrayList;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View rowView = convertView;
            // A recycled row is reused, and a new one is inflated only when none is given.
            if (rowView == null) { rowView = inflater.inflate(R.layout.rates_cell, parent, false); }

            TextView textName = (TextView) rowView.findViewById(R.id.name);
            TextView textRate = (TextView) rowView.findViewById(R.id.rate);

            textName.setText(itemsArrayList.get(position).getName());
            textRate.setText(itemsArrayList.get(position).getRate());

            return rowView;
        }
    }

    /**
     * Fetches the URL given in params[0] into downloadRateResponse; unlike downloadRates it does
     * not check the OK prefix or write a file, and an exception stores an empty string.
     */
    class AsyncHttpsConnectionGetRates extends AsyncTask<String, Void, Void>
    {
        @Override
        protected Void doInBackground(String... params)
        {
            ArrayList<NameValuePair> nameValuePairs = new ArrayList<>();
            String httpsReply = "";

            try
            {
                httpsReply = Zing.httpsRequest(MainActivity.instance(), params[0], nameValuePairs);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            downloadRateResponse = httpsReply;
            return null;
        }
    }

    /**
     * Downloads both rate tables, saving each over its local file through downloadRates, and
     * rebuilds a list only when the downloaded text differs from what was read from disk.
     */
    class AsyncLoadRatesFromServer extends AsyncTask<Void, Void, Void>
    {
        @Override
        protected Void doInBackground (Void ... params)
        {
            String response;

            // Cleared first so onPostExecute leaves a list alone unless this run produced a fresh
            // one.
            smsNewRateArr = null;
            callNewRateArr = null;

            try
            {
                response = downloadRates(MainActivity.instance().getResources().getString(
                                             R.string.get_sms_rates_url), Zing.mSmsOut);
                // A fresh SMS list is built only if the saved file was read; e.g. saved text "A=1"
                // and a download of "A=1&B=2" differ, so the list is rebuilt, while identical text
                // keeps the current adapter.
                if ((response != null) && (smsRates != null)
                    && (!smsRates.toString().equals(response)))
                {
                    smsNewRateArr = loadRates(response);
                }
                response = downloadRates(MainActivity.instance().getResources().getString(
                                             R.string.get_call_rates_url), Zing.mCallOut);
                if ((response != null) && (callRates != null)
                    && (!callRates.toString().equals(response)))
                {
                    callNewRateArr = loadRates(response);
                }
            }
            catch (Exception e)
            {
                // One exception stops the remaining download, but anything already assigned is
                // still shown by onPostExecute.
                e.printStackTrace();
            }
            return null;
        }

        protected void onPostExecute(Void result)
        {
            if (smsNewRateArr != null)
            {
                SMSRatesList.setAdapter(new RateAdapter(SMSRatesList.getContext(), smsNewRateArr));
            }
            if (callNewRateArr != null)
            {
                CallRatesList.setAdapter(new RateAdapter(CallRatesList.getContext(), callNewRateArr));
            }
        }
    }

    /**
     * Reads each saved rate file into its StringBuilder and parses it into a Rate list; a file
     * that cannot be opened leaves that StringBuilder null, which later makes
     * AsyncLoadRatesFromServer skip showing that table's download.
     */
    class AsyncLoadRatesFromRaw extends AsyncTask<Void, Void, Void>
    {
        @Override
        protected Void doInBackground(Void... params)
        {
            // asynchronously load the rates last saved from the server

            InputStream inputStreamSMSOut = null;
            InputStream inputStreamCallOut = null;

            // Skipped when MainActivity.instance() is null, which leaves smsRates and smsRateArr
            // unchanged.
            if (MainActivity.instance() != null)
            {
                BufferedReader reader;
                String line;

                try
                {
                    inputStreamSMSOut = new FileInputStream(Zing.mSmsOut);
                    reader = new BufferedReader(new InputStreamReader(inputStreamSMSOut));
                    smsRates = new StringBuilder();
                    // Lines are joined without separators, so the pairs only split correctly when
                    // the file holds one '&'-joined line, as downloadRates writes it.
                    while ((line = reader.readLine()) != null)
                    {
                        smsRates.append(line);
                    }
                    smsRateArr = loadRates(smsRates.toString());
                }
                catch (IOException e)
                {
                }
            }

            // Same steps as above for the call rate file.
            if (MainActivity.instance() != null)
            {
                BufferedReader reader2;
                String line2;

                try
                {
                    inputStreamCallOut = new FileInputStream(Zing.mCallOut);
                    reader2 = new BufferedReader(new InputStreamReader(inputStreamCallOut));
                    callRates = new StringBuilder();
                    while ((line2 = reader2.readLine()) != null)
                    {
                        callRates.append(line2);
                    }
                    callRateArr = loadRates(callRates.toString());
                }
                catch (IOException e)
                {
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            // onPostExecute runs on the UI thread, where ListView adapters can be set; both lists
            // get their adapters before the server check starts.
            SMSRatesList.setAdapter(new RateAdapter(SMSRatesList.getContext(), smsRateArr));
            CallRatesList.setAdapter(new RateAdapter(CallRatesList.getContext(), callRateArr));

            // Now the local rates have been loaded (could be older), check the server for new / updated rates.
            new AsyncLoadRatesFromServer().execute();
        }
    }

}
