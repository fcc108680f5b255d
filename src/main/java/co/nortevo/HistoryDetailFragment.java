/*
 * Shows one call-history entry with its name, address, direction, time and date, plus call-back,
 * chat and add-to-contacts actions. onCreateView reads the entry from the fragment arguments,
 * wires the views and calls displayHistory. changeDisplayedHistory reuses the same views to show
 * another entry without recreating the fragment. The sipUri and displayName fields are shared by
 * displayHistory and onClick, and each path sets them before drawing.
 */
package co.nortevo;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import co.nortevo.core.LinphoneAddress;
import co.nortevo.core.LinphoneCoreException;
import co.nortevo.core.LinphoneCoreFactory;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class HistoryDetailFragment extends Fragment implements View.OnClickListener {
    private ImageView dialBack, chat, addToContacts;
    private TextView contactName, contactAddress, callDirection, time, date;
    private View view;
    private String sipUri;
    private String displayName;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The arguments must be present: displayHistory calls equals on CallStatus and
        // Long.parseLong on CallDate, so both keys need values.
        sipUri = getArguments().getString("SipUri");
        displayName = getArguments().getString("DisplayName");
        String callStatus = getArguments().getString("CallStatus");
        String callTime = getArguments().getString("CallTime");
        String callDate = getArguments().getString("CallDate");

        view = inflater.inflate(R.layout.history_detail, container, false);

        dialBack = (ImageView) view.findViewById(R.id.dialBack);
        dialBack.setOnClickListener(this);

        chat = (ImageView) view.findViewById(R.id.chat);
        chat.setOnClickListener(this);
        // With disable_chat set, the whole chat row is hidden, not only the icon.
        if (getResources().getBoolean(R.bool.disable_chat))
            view.findViewById(R.id.chatRow).setVisibility(View.GONE);

        addToContacts = (ImageView) view.findViewById(R.id.addToContacts);
        addToContacts.setOnClickListener(this);

        contactName = (TextView) view.findViewById(R.id.contactName);
        contactAddress = (TextView) view.findViewById(R.id.contactAddress);
        // When no display name was passed and the flag is on, a SIP address is shown by its
        // user-name part instead of the full URI.
        if (displayName == null && getResources().getBoolean(R.bool.only_display_username_if_unknown) && GappUtils.isSipAddress(sipUri))
            displayName = GappUtils.getUsernameFromAddress(sipUri);

        callDirection = (TextView) view.findViewById(R.id.callDirection);
        time = (TextView) view.findViewById(R.id.time);
        date = (TextView) view.findViewById(R.id.date);

        displayHistory(callStatus, callTime, callDate);
        return view;
    }

    private void displayHistory(String callStatus, String callTime, String callDate) {
        // The name falls back to the raw URI when no display name is known.
        contactName.setText(displayName != null ? displayName : sipUri);
        if(getResources().getBoolean(R.bool.never_display_sip_addresses))
            contactAddress.setText(GappUtils.getUsernameFromAddress(sipUri));
        else
            contactAddress.setText(sipUri);

        // The three known status keys map to localized labels; any other value is shown exactly as
        // passed.
        if (callStatus.equals("Missed"))
            callDirection.setText(getString(R.string.call_state_missed));
        else if (callStatus.equals("Incoming"))
            callDirection.setText(getString(R.string.call_state_incoming));
        else if (callStatus.equals("Outgoing"))
            callDirection.setText(getString(R.string.call_state_outgoing));
        else
            callDirection.setText(callStatus);

        // A null call time shows as empty text.
        time.setText(callTime == null ? "" : callTime);
        date.setText(timestampToHumanDate(callDate));

        try {
            // The lookup fills in the display name from a matching contact, and a found name hides
            // the add-contact row. A URI that fails to parse only prints the stack trace and
            // leaves the row as it was.
            LinphoneAddress currentAddress = LinphoneCoreFactory.instance().createLinphoneAddress(sipUri);
            GappUtils.findUriPictureOfContactAndSetDisplayName(currentAddress, view.getContext().getContentResolver());
            if (currentAddress.getDisplayName() != null) {
                view.findViewById(R.id.addContactRow).setVisibility(View.GONE);
            }
        } catch (LinphoneCoreException lce) {
            lce.printStackTrace();
        }
    }

    /**
     * Applies the same user-name fallback as onCreateView before storing the new entry, then
     * redraws. The views must already exist, so onCreateView has to have run.
     */
    public void changeDisplayedHistory(String sipUri, String displayName, String callStatus, String callTime, String callDate) {
        if (displayName == null && getResources().getBoolean(R.bool.only_display_username_if_unknown) && GappUtils.isSipAddress(sipUri))
            displayName = GappUtils.getUsernameFromAddress(sipUri);

        this.sipUri = sipUri;
        this.displayName = displayName;

        displayHistory(callStatus, callTime, callDate);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Marks the history-detail menu as selected and, when configured, hides the status bar.
        if (MainActivity.instance() != null) {
            MainActivity.instance().selectMenu(FragmentsAvailable.HISTORY_DETAIL);
            if (getResources().getBoolean(R.bool.show_statusbar_only_on_dialer)) {
                MainActivity.instance().hideStatusBar();
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.dialBack) {
            // Call-back dials only the user-name part of the stored address, and passes 30 and
            // false to newOutgoingCall unchanged.
            GappManager.getInstance().newOutgoingCall(GappUtils.getUsernameFromAddress(sipUri), displayName, 30, false);
        } else if (id == R.id.chat) {
            MainActivity.instance().displayChat(sipUri);
        } else if (id == R.id.addToContacts) {
            // The contact editor gets the user name instead of the full URI when SIP addresses
            // must never be shown.
            String displayAddress = sipUri;
            if(getResources().getBoolean(R.bool.never_display_sip_addresses))
                displayAddress = GappUtils.getUsernameFromAddress(sipUri);
            MainActivity.instance().displayContactsForEdition(displayAddress);
        }
    }

    /**
     * The value is read as milliseconds since the epoch and formatted with the
     * history_detail_date_format pattern in the default locale and time zone. A null or
     * non-numeric string makes parseLong throw NumberFormatException.
     */
    private String timestampToHumanDate(String timestamp) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(Long.parseLong(timestamp));
        SimpleDateFormat formater = new SimpleDateFormat(getResources().getString(R.string.history_detail_date_format));
        return formater.format(calendar.getTime());
    }
}
