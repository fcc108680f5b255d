/*
 * Builds the contact screen from the fragment arguments "Contact", "ChatAddressOnly" and
 * "GameOnly". The contact is refreshed first, its photo is looked up with a fallback, and one row
 * is inflated per number. Each row's target address is decided once. Its chat, call and game
 * listeners capture that address and hand it to MainActivity or GappManager.
 */
package co.nortevo;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.List;

/**
 * One contact: name, photo and numbers. A number opens its chat or its call; in game mode only the
 * app users' numbers are shown and open a new game. Numbers that are not app users go to the
 * paid "OUT" chat and call.
 */
public class ContactFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The arguments must carry a Contact under "Contact"; without them getArguments or the
        // cast fails before any view is built.
        final Contact contact = (Contact) getArguments().getSerializable("Contact");
        boolean chatOnly = getArguments().getBoolean("ChatAddressOnly");
        boolean gameOnly = getArguments().getBoolean("GameOnly");
        contact.refresh(inflater.getContext());

        View view = inflater.inflate(R.layout.contact, container, false);
        ((TextView) view.findViewById(R.id.contactDisplayName)).setText(contact.getName());
        Bitmap photo = GappUtils.getContactPhotoByContact(inflater.getContext(), contact);
        // From the "All" list the raw contact is the address book's: the app's one holds the picture.
        if (photo == null) photo = GappUtils.getContactPhotoByContactId(inflater.getContext(), contact.getId());
        ImageView photoView = (ImageView) view.findViewById(R.id.contactPhoto);
        if (photo != null)
            photoView.setImageBitmap(photo);
        else
            photoView.setImageResource(R.drawable.unknown_small);

        LinearLayout numbers = (LinearLayout) view.findViewById(R.id.contactNumbers);
        List<String> appNumbers = contact.getAppNumbers();
        // In game mode the loop runs over the app numbers themselves, so every row there belongs
        // to an app user.
        for (String number : gameOnly ? appNumbers : contact.getNumbers()) {
            String normalized = MainActivity.normalizeWithDialPlan(number);
            // App numbers are compared in normalized form. Example: with cc "39" and a plan whose
            // icp is "00", a row "0333 123" normalizes to "39333123". The target is "39333123"
            // when that is an app number, else "OUT39333123".
            final String target = appNumbers.contains(normalized) ? normalized : "OUT" + normalized;

            View row = inflater.inflate(R.layout.contact_number, numbers, false);
            ((TextView) row.findViewById(R.id.contactNumber)).setText(number);
            View chat = row.findViewById(R.id.contactChat);
            View call = row.findViewById(R.id.contactCall);
            View game = row.findViewById(R.id.contactGame);
            chat.setVisibility(gameOnly ? View.GONE : View.VISIBLE);
            // Per mode: game mode shows only the game button, chat-only mode shows only chat, and
            // otherwise both chat and call are shown.
            call.setVisibility(gameOnly || chatOnly ? View.GONE : View.VISIBLE);
            game.setVisibility(gameOnly ? View.VISIBLE : View.GONE);
            chat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MainActivity.instance().displayChat(target);
                }
            });
            call.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Calls started here always use quality 10 and count as a call to a person.
                    GappManager.getInstance().newOutgoingCall(target, contact.getName(), 10, true);
                }
            });
            game.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MainActivity.instance().createNewGame(target);
                }
            });
            numbers.addView(row);
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The activity may be gone while the fragment resumes, so the menu is selected only when
        // it exists.
        if (MainActivity.instance() != null) {
            MainActivity.instance().selectMenu(FragmentsAvailable.CONTACT);
        }
    }
}
