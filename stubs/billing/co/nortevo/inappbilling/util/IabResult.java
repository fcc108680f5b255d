// Stand-in for the store's in-app billing helper library (the store's billing service is not available
// here): the result of a billing operation, with the store's response code.
package co.nortevo.inappbilling.util;

public class IabResult {
    private final int mResponse;
    private final String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public boolean isSuccess() {
        return mResponse == IabHelper.RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        // Gives the bare response number, where the library names the response.
        return "IabResult: " + mMessage + " (response: " + mResponse + ")";
    }
}
