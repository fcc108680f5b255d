/*
 * Exposes an account authenticator to the Android account framework: onBind hands out the binder
 * of one lazily created AccountAuthenticatorImpl, kept in a static field so later binds reuse it.
 * addAccount does not create an account itself; it returns an intent for AuthenticatorActivity
 * that carries the framework's response, so that activity reports the result. getAuthToken answers
 * with the account name and the configured type, hasFeatures always answers false, and the
 * remaining callbacks return null.
 */
package co.nortevo.sync;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import co.nortevo.R;

public class AccountAuthenticatorService extends Service {
    /**
     * Created on the first authenticator bind and never reset in this class, so it keeps the
     * context of the service instance that created it.
     */
    private static AccountAuthenticatorImpl sAccountAuthenticator = null;

    @Override
    public IBinder onBind(Intent intent){
        IBinder ret = null;
        // Only the authenticator action gets a binder; any other action returns null, so the
        // binding client gets no interface.
        if (intent.getAction().equals(android.accounts.AccountManager.ACTION_AUTHENTICATOR_INTENT)){
            ret = getAuthenticator().getIBinder();
        }
        return ret;
    }

    /**
     * Creates the shared authenticator on first use and returns that same instance on every later
     * call.
     */
    private AccountAuthenticatorImpl getAuthenticator(){
        if (sAccountAuthenticator == null){
            sAccountAuthenticator = new AccountAuthenticatorImpl(this);
        }
        return sAccountAuthenticator;
    }

    /*
     * Implementation of AbstractAccountAuthenticator for Android Accounts
     */
    private static class AccountAuthenticatorImpl extends AbstractAccountAuthenticator {
        private Context mContext;

        public AccountAuthenticatorImpl(Context context){
            super(context);
            mContext = context;
        }

        /**
         * The returned bundle holds only KEY_INTENT, which makes AccountManager start
         * AuthenticatorActivity; the response travels in the intent so that activity can deliver
         * the final result.
         */
        @Override
        public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType, String[] requiredFeatures, Bundle options) throws NetworkErrorException {
            final Intent intent = new Intent(mContext, AuthenticatorActivity.class);
            intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
            final Bundle bundle = new Bundle();
            bundle.putParcelable(AccountManager.KEY_INTENT, intent);
            return bundle;
        }

        /**
         * editProperties, getAuthTokenLabel, confirmCredentials and updateCredentials all return
         * null.
         */
        @Override
        public Bundle editProperties(AccountAuthenticatorResponse r, String s) {
            return null;
        }

        /**
         * No token value is returned: the bundle holds only the account name and the ACCOUNT_TYPE
         * resource string, whatever token type s asks for.
         */
        @Override
        public Bundle getAuthToken(AccountAuthenticatorResponse r, Account account, String s, Bundle bundle) throws NetworkErrorException {
            final Bundle result = new Bundle();
            result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
            result.putString(AccountManager.KEY_ACCOUNT_TYPE, mContext.getResources().getString(R.string.ACCOUNT_TYPE));
            return result;
        }

        @Override
        public String getAuthTokenLabel(String s) {
            return null;
        }

        @Override
        public Bundle confirmCredentials(AccountAuthenticatorResponse r, Account account, Bundle bundle) {
            return null;
        }

        @Override
        public Bundle updateCredentials(AccountAuthenticatorResponse r, Account account, String s, Bundle bundle) {
            return null;
        }

        /**
         * Every requested feature is answered as not supported.
         */
        @Override
        public Bundle hasFeatures(AccountAuthenticatorResponse r, Account account, String[] strings) throws NetworkErrorException {
            final Bundle result = new Bundle();
            result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
            return result;
        }
    }
}
