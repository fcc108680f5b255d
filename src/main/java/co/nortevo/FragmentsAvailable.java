/*
 * Lists the screens the app can show and encodes their layout rules. These cover which screen sits
 * beside which parent, which screens join the back stack, and how screens order from left to
 * right. isRightOf walks a chain of anchors recursively, so a screen counts as right of every
 * screen earlier in its chain.
 */
package co.nortevo;

public enum FragmentsAvailable {
    UNKNOW,
    DIALER,
    HISTORY,
    HISTORY_DETAIL,
    CONTACTS,
    CONTACT,
    EDIT_CONTACT,
    ABOUT,
    ACCOUNT_SETTINGS,
    SETTINGS,
    CHATLIST,
    CHAT,
    CONFCONTACTS,
    MULTICONTACTS,
    GAPPOUT,
    GAMEBKGAMMON,
    CHANSEARCH;

    /**
     * True only when the previous screen is this screen's direct parent; EDIT_CONTACT accepts
     * either the single contact or the list.
     */
    public boolean shouldAddItselfToTheRightOf(FragmentsAvailable previous) {
        switch (this) {
            case HISTORY_DETAIL:
                return previous == HISTORY;
            case CONTACT:
                return previous == CONTACTS;
            case EDIT_CONTACT:
                return previous == CONTACT || previous == CONTACTS;
            case CHAT:
            case GAMEBKGAMMON:
            case CONFCONTACTS:
            case MULTICONTACTS:
            case CHANSEARCH:
                return previous == CHATLIST;
            case GAPPOUT:
                return previous == SETTINGS;
            default:
                return false;
        }
    }

    /**
     * False for UNKNOW, HISTORY, CONTACTS, SETTINGS and CHATLIST.
     */
    public boolean shouldAddToBackStack() {
        switch (this) {
            case DIALER:
            case HISTORY_DETAIL:
            case CONTACT:
            case EDIT_CONTACT:
            case CHAT:
            case GAMEBKGAMMON:
            case ABOUT:
            case ACCOUNT_SETTINGS:
            case CONFCONTACTS:
            case MULTICONTACTS:
            case GAPPOUT:
            case CHANSEARCH:
                return true;
            default:
                return false;
        }
    }

    // each fragment is right of its anchor and of everything the anchor is right of
    public boolean isRightOf(FragmentsAvailable previous) {
        // The chain runs HISTORY, HISTORY_DETAIL, CONTACTS, CONTACT, EDIT_CONTACT, DIALER,
        // CHATLIST, then the screens anchored on CHATLIST, then those on SETTINGS.
        // CHAT.isRightOf(CONTACTS) walks CHATLIST, DIALER and EDIT_CONTACT, and returns true at
        // CONTACT. Recursion always stops at HISTORY, and MULTICONTACTS and UNKNOW are right of
        // nothing.
        switch (this) {
            case DIALER:
                return previous == EDIT_CONTACT || EDIT_CONTACT.isRightOf(previous);
            case HISTORY:
                return previous == UNKNOW;
            case HISTORY_DETAIL:
                return previous == HISTORY || HISTORY.isRightOf(previous);
            case CONTACTS:
                return previous == HISTORY_DETAIL || HISTORY_DETAIL.isRightOf(previous);
            case CONTACT:
                return previous == CONTACTS || CONTACTS.isRightOf(previous);
            case EDIT_CONTACT:
                return previous == CONTACT || CONTACT.isRightOf(previous);
            case CHATLIST:
                return previous == DIALER || DIALER.isRightOf(previous);
            case SETTINGS:
            case CHAT:
            case GAMEBKGAMMON:
            case CONFCONTACTS:
            case CHANSEARCH:
                return previous == CHATLIST || CHATLIST.isRightOf(previous);
            case ABOUT:
            case ACCOUNT_SETTINGS:
            case GAPPOUT:
                return previous == SETTINGS || SETTINGS.isRightOf(previous);
            default:
                return false;
        }
    }

    public boolean shouldAnimate() {
        return true;
    }
}
