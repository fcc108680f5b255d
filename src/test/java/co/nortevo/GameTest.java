/*
 * Robolectric tests that play backgammon through the game screen. remote() delivers the opponent's
 * JSON as an incoming GAME message, msg() builds such a message with every counter zeroed, and
 * cols() turns a signed board array into its Cols list. view() and text() find widgets by their id
 * name. sent() reads the JSON of the last outgoing message to check what this side answered. Each
 * test either creates its own game from the contacts list or opens an opponent's game from the
 * chat list.
 */
package co.nortevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import co.nortevo.core.LinphoneChatMessage;
import co.nortevo.core.RemoteSide;

/**
 * Backgammon in GAME chats against the remote side, which plays the other colour by sending what
 * its app would send. Boards: points 1..24, White counts positive, Black negative.
 */
public class GameTest extends AppTest {
    /**
     * Index 0 is unused. Each side has 15 pieces: White 2+5+3+5 and Black 5+3+5+2.
     */
    private static final int[] START = {0, 2, 0, 0, 0, 0, -5, 0, -3, 0, 0, 0, 5, -5, 0, 0, 0, 3, 0, 5, 0, 0, 0, 0, -2};
    /**
     * main and gameId are set by each test's setup and read by every helper. gameId names the chat
     * room that game messages go to and come from.
     */
    private MainActivity main;
    private String gameId;

    @Test
    public void newGameFromContactsIsPlayedToTheWin() throws Exception {
        main = ContactsTest.startWithContacts();
        touchMode();
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        ContactsTest.runSync();
        main.findViewById(R.id.main_new_game).performClick();
        idle();
        // Tapping row 0, Alice, opens a game chat whose user name is GAME followed by her number.
        ContactsTest.tap((ListView) main.findViewById(R.id.contactsList), 0);
        gameId = GappUtils.getUsernameFromAddress(((ChatFragment) main.getSupportFragmentManager()
                .findFragmentById(R.id.fragmentContainer)).getSipUri());
        assertTrue(gameId.startsWith("GAME15550100001"));
        assertEquals("Start", text("rollDice"));
        assertTrue(drawn("col1"));

        // Black's opening die is 1: White starts unless it rolls 1 too.
        do {
            // The opening message is sent again on every attempt, so each reroll starts from the
            // same position.
            remote(msg(5, START).put("dice2", 1));
            view("rollDice").performClick();
            idle();
        } while (text("rollDice").equals("Start"));
        assertEquals("You won the dice roll and will make the first move", dialog());
        playTurn();
        // After the turn, this side sends state 4 with a board that differs from the start.
        assertEquals(4, sent().getInt("state"));
        assertTrue(!sent().getJSONArray("Cols").toString().equals(cols(START).toString()));

        // Black hit a White piece; White enters onto a Black blot, hitting it.
        remote(msg(4, new int[]{0, -1, -1, -1, -1, -1, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 14}).put("piecewhiteout", 1));
        assertTrue(drawn("pieceoutwhite"));
        playTurn();
        assertEquals(0, sent().getInt("piecewhiteout"));
        assertTrue(sent().getInt("pieceblackout") > 0);

        // Bearing off the last piece wins.
        remote(msg(4, new int[]{0, -2, -2, -2, -2, -2, -2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1}).put("piecewhitestored", 14));
        view("rollDice").performClick();
        view("col24").performClick();
        view("whiteStore").performClick();
        idle();
        assertEquals("You won", text("rollDice"));
        assertEquals(6, sent().getInt("state"));
    }

    @Test
    @Config(qualifiers = "land")
    public void opponentsGameIsShownInLandscapeAndLost() throws Exception {
        openOpponentsGame();
        assertTrue(drawn("col24"));
        view("switchBoard").performClick();
        assertEquals(View.GONE, view("gameBoard").getVisibility());
        view("switchBoard").performClick();
        assertEquals(View.VISIBLE, view("gameBoard").getVisibility());
        assertEquals("6", text("dice1"));
        // A state 6 message from the remote side, with color 0, is shown as this side's loss.
        remote(msg(6, START).put("color", 0));
        assertEquals("Your opponent won the game", dialog());
        assertEquals("You lost", text("rollDice"));
    }

    @Test
    public void opponentsSurrenderIsApplied() throws Exception {
        openOpponentsGame();
        remote(new JSONObject().put("gameid", gameId).put("state", 8).put("message", "#15550100001# surrendered"));
        assertEquals("Your opponent surrendered", dialog());
        assertEquals("You won", text("rollDice"));
        // After the opponent surrenders, the last stored game message has state 6.
        assertEquals(6, new JSONObject(GappManager.getLc().gameGetLastMessage(gameId)).getInt("state"));
    }

    @Test
    public void unknownGameIsSurrendered() throws Exception {
        start();
        // No game with this id was ever opened here. Opening its chat makes this side answer with
        // a surrender.
        gameId = "GAME" + ME + "1700000000001";
        remote(msg(5, START).put("color", 0).put("dice1", 3));
        clickFirst(R.id.main_chat_list);
        assertEquals("Surrendered", text("rollDice"));
        assertEquals(8, sent().getInt("state"));
        assertEquals("#" + ME + "# surrendered", sent().getString("message"));
    }

    @Test
    public void barPieceCannotEnterABlockedPoint() throws Exception {
        openOpponentsGame();
        // Black has 14 on point 6 and 1 on the bar. White holds 19..23 with two each and 24 with
        // three. Black enters on 25 minus the die, that is 24..19 for dice 1..6, all of them
        // blocked, so clicking changes nothing and the die stays shown.
        remote(msg(4, new int[]{0, 0, 0, 0, 0, 0, -14, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 2, 2, 2, 2, 2, 3}).put("color", 0).put("pieceblackout", 1));
        view("rollDice").performClick();
        idle();
        assertEquals("No moves to sit!", dialog());
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        view("pieceoutblack").performClick();
        view("col" + (25 - Integer.parseInt(text("dice2")))).performClick();
        idle();
        assertTrue(drawn("pieceoutblack"));
        assertEquals(View.VISIBLE, view("dice2").getVisibility());
    }

    @Test
    public void bearingOffCountsOnlyOwnPiecesAndKeepsTheLargerDieFree() throws Exception {
        openOpponentsGame();
        // Black's last piece on 6 faces White's points 1..5: without a 6 there is no move, and White's points do not count.
        rollWhile(new int[]{0, 2, 2, 2, 2, 2, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 5}, 14,
                () -> text("dice1").equals("6") || text("dice2").equals("6"));
        assertEquals("You have no moves!", dialog());
        ShadowAlertDialog.getLatestAlertDialog().cancel();

        // With a 6 and a 2..5, the piece on 6 blocks the 6's walk from 1: the smaller die bears off from 1.
        rollWhile(new int[]{0, -1, 0, 0, 0, 0, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 15}, 13,
                () -> text("dice1").equals("6") == text("dice2").equals("6") || text("dice1").equals("1") || text("dice2").equals("1"));
        view("col1").performClick();
        view("blackStore").performClick();
        assertEquals("6", text(view("dice1").getVisibility() == View.VISIBLE ? "dice1" : "dice2"));

        // A move saved while the manager is gone does not crash.
        GappManager.destroy();
        view("col6").performClick();
        view("blackStore").performClick();
        assertEquals("You won", text("rollDice"));
    }

    /** Sets the board (Black to roll, with stored pieces) and rolls until the dice no longer match. */
    private void rollWhile(int[] board, int blackStored, BooleanSupplier again) throws Exception {
        do {
            // Each attempt sends the board again, so a failed roll never leaves a changed
            // position.
            remote(msg(4, board).put("color", 0).put("pieceblackstored", blackStored));
            view("rollDice").performClick();
            idle();
        } while (again.getAsBoolean());
    }

    private void start() throws Exception {
        main = startMain();
        touchMode();
    }

    private void touchMode() {
        // A device's window is in touch mode: the message list keeps its place as rows come in.
        ReflectionHelpers.callInstanceMethod(main.getWindow().getDecorView().getViewRootImpl(), "ensureTouchMode",
                ReflectionHelpers.ClassParameter.from(boolean.class, true));
    }

    /** Ann starts a game (White, her opening die 6); it is opened from the chat list. */
    private void openOpponentsGame() throws Exception {
        start();
        gameId = "GAME" + ME + "1700000000000";
        // The game arrives as an incoming message carrying an opening message of state 5 with the
        // opponent's die set to 6.
        RemoteSide.message(gameId, "Ann%27s%20game", null, msg(5, START).put("color", 0).put("dice1", 6).toString(), 0x29, null);
        idle();
        clickFirst(R.id.main_chat_list);
        assertEquals("Start", text("rollDice"));
    }

    /** Rolls and plays the highlighted moves (the bar first) until the turn passes. */
    private void playTurn() throws Exception {
        view("rollDice").performClick();
        idle();
        // At most four moves are made, as with doubles. The loop stops once the roll button shows
        // again.
        for (int n = 0; n < 4 && view("rollDice").getVisibility() != View.VISIBLE; n++) {
            if (drawn("pieceoutwhite")) {
                view("pieceoutwhite").performClick();
                // A White piece enters on the point whose number equals a die that is still shown.
                view("col" + text(view("dice1").getVisibility() == View.VISIBLE ? "dice1" : "dice2")).performClick();
            } else {
                // Moves from the point marked light gray to the point marked green.
                view("col" + marked(Color.LTGRAY)).performClick();
                view("col" + marked(Color.GREEN)).performClick();
            }
            idle();
        }
    }

    /** A message of the remote side's app (Black unless changed). */
    private JSONObject msg(int state, int[] board) throws Exception {
        // msgnum is always 9. Every die and piece counter starts at 0, so a test sets only the
        // fields it needs.
        JSONObject j = new JSONObject().put("gameid", gameId).put("state", state).put("color", 1).put("msgnum", 9);
        for (String k : "dice1 dice2 piecewhiteout pieceblackout piecewhitestored pieceblackstored receiveddice1 receiveddice2".split(" "))
            j.put(k, 0);
        return j.put("Cols", cols(board));
    }

    private static JSONArray cols(int[] board) throws Exception {
        // Slot 0 is a plain 0, followed by 24 point objects. For example, -5 becomes color 1 with
        // num 5.
        JSONArray a = new JSONArray().put(0);
        for (int i = 1; i < 25; i++) a.put(new JSONObject().put("color", board[i] < 0 ? 1 : 0).put("num", Math.abs(board[i])));
        return a;
    }

    private void remote(JSONObject move) throws Exception {
        RemoteSide.message(gameId, null, null, move.toString(), RemoteSide.GAME, null);
        idle();
    }

    /** The last game message, sent by this side. */
    private JSONObject sent() throws Exception {
        // The newest message must be outgoing. If the remote side's message came last, the
        // assertion fails instead of returning the wrong JSON.
        LinphoneChatMessage m = GappManager.getLc().getOrCreateChatRoom(gameId).getHistory(1)[0];
        assertTrue(m.isOutgoing());
        return new JSONObject(m.getText());
    }

    private boolean drawn(String name) {
        Drawable d = ((ImageView) view(name)).getDrawable();
        // A point counts as drawn only when it shows a bitmap, not another drawable and not an
        // empty one.
        return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() != null;
    }

    private int marked(int color) {
        // Returns the first point whose base background is exactly that colour, and fails if no
        // point has it.
        for (int i = 1; i < 25; i++) {
            Drawable bg = view("colbase" + i).getBackground();
            if (bg instanceof ColorDrawable && ((ColorDrawable) bg).getColor() == color) return i;
        }
        throw new AssertionError("no point marked");
    }

    private <T extends View> T view(String name) {
        // The id is looked up by its name at runtime.
        return main.findViewById(main.getResources().getIdentifier(name, "id", main.getPackageName()));
    }

    private String text(String name) {
        return ((TextView) view(name)).getText().toString();
    }

    private void clickFirst(int list) throws Exception {
        ListView l = main.findViewById(list);
        // A fresh row view and id 0 are enough for the click handler to open the first chat.
        l.performItemClick(l.getAdapter().getView(0, null, l), 0, 0);
        idle();
    }

    private static String dialog() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }
}
