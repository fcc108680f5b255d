package co.nortevo.sync;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Bundle;

import co.nortevo.GappManager;

/**
 * Has no UI. It creates the account, enables contact sync and finishes within onCreate.
 */
public class AuthenticatorActivity extends AccountAuthenticatorActivity {
    private AccountManager mAccountManager;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        String number = "";
        Intent intent = new Intent();
        // Without a core, a default proxy config or an auth info, the account name stays empty and
        // no account is made: the activity finishes with no result, which cancels the request.
        // Otherwise the name is the username of the first auth info.
        if (GappManager.getLcIfManagerNotDestroyedOrNull() == null || GappManager.getLc().getDefaultProxyConfig() == null
                || GappManager.getLc().getAuthInfosList().length == 0){
            number = "";
        } else {
            number = GappManager.getLc().getAuthInfosList()[0].getUsername();
        }
        if (number.isEmpty()) {
            finish();
            return;
        }
        intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, number);
        intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, "co.nortevo.gapp.account");
        intent.putExtra(AccountManager.KEY_AUTHTOKEN, "24111355");
        final Account account = new Account(number,"co.nortevo.gapp.account");

        mAccountManager = AccountManager.get(this);
        mAccountManager.addAccountExplicitly(account, null, null);
        // Turns on automatic sync of the contacts authority for the new account.
        ContentResolver.setSyncAutomatically(account, "com.android.contacts", true);

        // The same extras go to the authenticator response and to the activity result before
        // finishing.
        this.setAccountAuthenticatorResult(intent.getExtras());
        this.setResult(RESULT_OK, intent);
        this.finish();
    }
}
