/*
 * Runs one side of a two-player backgammon game: 24 points, pieces on the bar ("out") and borne
 * off ("stored"), two dice and a turn state, all mirrored into one JSON object. onClick rolls,
 * enters, moves or bears off pieces. It uses the show methods to paint legal moves, and
 * sendMovesIfNoPlay or handlePullOut to end the turn. saveAndSend stores that JSON and sends it
 * over chat; newMoveReceived loads the opponent's copy and maps their state onto ours. showGame
 * must bind the views before setBoardSize draws, and toJSON must follow board edits because
 * refreshBoard draws points from the JSON.
 */
package co.nortevo.games;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.MarginLayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.nortevo.ChatFragment;
import co.nortevo.GappManager;
import co.nortevo.GappUtils;
import co.nortevo.GappUtils.BGState;
import co.nortevo.MainActivity;
import co.nortevo.R;
import co.nortevo.core.LinphoneCore;

import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Backgammon implements OnClickListener {

	/**
	 * Size of the board artwork in pixels; every layout value below is in artwork pixels and is
	 * scaled by boardWidth/bgWidth or boardHeight/bgHeight in refreshBoard.
	 */
	final private int bgWidth = 1920;
	final private int bgHeight = 1280;
	private int boardWidth;
	private int boardHeight;

	final private int bgTopPad = 48;
	final private int bgLeftPad = 165;
	final private int bgRightPad = 42;
	final private int bgBottomPad = 48;
	final private int bgMidPad = 131;
	final private int bgQWidth = 792;
	final private int bgQHeight = 592;
	final private int bgPieceOutWidth = 122;
	final private int bgPieceOutLeftPad = 22;
	/**
	 * Stays 0 until setBoardSize runs; refreshBoard returns at once while it is 0, so nothing is
	 * drawn before the board has a size.
	 */
	private int pieceSize = 0;
	private boolean isDouble;
	private int dice1Value;
	private int dice2Value;
	/**
	 * Moves made in the current turn; reset to 0 whenever the turn is handed over. With doubles,
	 * the 2nd move spends dice2 and the 4th spends dice1.
	 */
	private int movesInTurn;
	private String gameId;
	/**
	 * Incremented by saveAndSend before each outgoing message and overwritten by the number in
	 * each received message.
	 */
	private int lastmsgnum;
	private BGState state;
	private PieceColor myColor;

	private ImageView pieceoutwhite;
	private ImageView pieceoutblack;
	private ImageView whiteStore;
	private ImageView blackStore;
	private TextView dice1;
	private TextView dice2;
	private TextView rollDice;
	private View gameView;
	private ChatFragment chatFragment;

	/**
	 * Index 0 is unused; points are 1..24. White moves toward higher numbers and enters on 1..6
	 * with home 19..24; Black moves toward lower numbers, enters on 19..24 and has home 1..6. A
	 * count of 0 means the point is empty and its color carries no meaning.
	 */
	private Piece[] board;
	/**
	 * Pieces on the bar, indexed by PieceColor ordinal: 0 for White, 1 for Black. While the local
	 * player's entry is positive, only entering moves are accepted.
	 */
	private int[] PiecesOut;
	/**
	 * Borne-off pieces by the same index; reaching 15 for the local color wins the game in
	 * handlePullOut.
	 */
	private int[] PiecesStored;
	/**
	 * Set by tapping one's own bar stack; an entering move is taken only while it is true.
	 */
	private boolean outSelected;
	/**
	 * Point chosen as the source of the next move; 0 means no point is selected.
	 */
	private int selectedCol;
	/**
	 * Serialized snapshot of the game; it is rewritten in place by toJSON and is what save,
	 * saveAndSend and refreshBoard's point drawing read.
	 */
	private JSONObject mainJSON;
	/**
	 * Opponent's dice from the last received message; during the opening roll decideWhoStarts
	 * compares them with the local die.
	 */
	private int receivedDice1Value;
	private int receivedDice2Value;

	/**
	 * Starts a new game for the local color and registers its JSON with the core under the game
	 * id.
	 */
	public Backgammon(LinphoneCore lc, String id, PieceColor color) {
		gameId = id;
		myColor = color;
		board = new Piece[25];
		PiecesOut = new int[2];
		PiecesStored = new int[2];
		state = BGState.NewGame;
		dice1Value = 0;
		dice2Value = 0;
		PiecesOut[0] = 0;
		PiecesOut[1] = 0;
		PiecesStored[0] = 0;
		PiecesStored[1] = 0;
		// Standard starting position with 15 pieces per side: White has 2 on 1, 5 on 12, 3 on 17
		// and 5 on 19, and Black mirrors it on 24, 13, 8 and 6. Empty points still get a Piece
		// with count 0, so board[1..24] is never null here.
		board[1] = new Piece(PieceColor.White, 2);
		board[2] = new Piece(PieceColor.White, 0);
		board[3] = new Piece(PieceColor.White, 0);
		board[4] = new Piece(PieceColor.White, 0);
		board[5] = new Piece(PieceColor.White, 0);
		board[6] = new Piece(PieceColor.Black, 5);
		board[7] = new Piece(PieceColor.Black, 0);
		board[8] = new Piece(PieceColor.Black, 3);
		board[9] = new Piece(PieceColor.Black, 0);
		board[10] = new Piece(PieceColor.Black, 0);
		board[11] = new Piece(PieceColor.Black, 0);
		board[12] = new Piece(PieceColor.White, 5);
		board[13] = new Piece(PieceColor.Black, 5);
		board[14] = new Piece(PieceColor.Black, 0);
		board[15] = new Piece(PieceColor.Black, 0);
		board[16] = new Piece(PieceColor.Black, 0);
		board[17] = new Piece(PieceColor.White, 3);
		board[18] = new Piece(PieceColor.White, 0);
		board[19] = new Piece(PieceColor.White, 5);
		board[20] = new Piece(PieceColor.White, 0);
		board[21] = new Piece(PieceColor.White, 0);
		board[22] = new Piece(PieceColor.White, 0);
		board[23] = new Piece(PieceColor.White, 0);
		board[24] = new Piece(PieceColor.Black, 2);
		mainJSON = new JSONObject();
		lastmsgnum = 0;
		// Fills mainJSON from the fields just set, so gameAdd receives the full position rather
		// than an empty object.
		toJSON();
		lc.gameAdd(id, mainJSON.toString());
	}

	/**
	 * Restores a game from stored JSON; a null string instead records a surrender.
	 */
	public Backgammon(LinphoneCore lc, String id, String json) {
		gameId = id;
		board = new Piece[25];
		PiecesOut = new int[2];
		PiecesStored = new int[2];

		if (json == null) {
			// The surrender record holds only gameid, state and message, and myColor and the board
			// are left unset. refreshBoard stops before the board loop in this state.
			state = BGState.ISurrender;
			mainJSON = new JSONObject();
			try {
				mainJSON.put("gameid", id);
				mainJSON.put("state", state.ordinal());
				mainJSON.put("message", "#" + MainActivity.me + "# surrendered");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			lc.gameAdd(id, mainJSON.toString());
		} else {
			gameFromString(json);
		}
	}

	/**
	 * Reads every field back from the keys toJSON writes. An ISurrender record returns after the
	 * state, because it has no other keys. Any JSON error is printed and leaves the remaining
	 * fields as they were.
	 */
	private void gameFromString(String json) {
		try {
			mainJSON = new JSONObject(json);
			state = BGState.values()[mainJSON.getInt("state")];
			if (state == BGState.ISurrender) {
				return;
			}
			lastmsgnum = mainJSON.getInt("msgnum");
			myColor = PieceColor.values()[mainJSON.getInt("color")];
			dice1Value = mainJSON.getInt("dice1");
			dice2Value = mainJSON.getInt("dice2");
			// Recomputed from the dice because isDouble is not part of the JSON.
			isDouble = (dice1Value == dice2Value) ? true : false;
			PiecesOut[0] = mainJSON.getInt("piecewhiteout");
			PiecesOut[1] = mainJSON.getInt("pieceblackout");
			PiecesStored[0] = mainJSON.getInt("piecewhitestored");
			PiecesStored[1] = mainJSON.getInt("pieceblackstored");
			receivedDice1Value = mainJSON.getInt("receiveddice1");
			receivedDice2Value = mainJSON.getInt("receiveddice2");

			// toJSON puts columns at indexes 1..24, so index 0 of the array is JSON null and is
			// skipped here too.
			JSONArray jsonCols = (JSONArray) mainJSON.get("Cols");
			for(int i=1;i<25;i++) {
				JSONObject column = (JSONObject) jsonCols.get(i);
				board[i] = new Piece(column);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the snapshot as of the last toJSON call, which may lag behind edits made since.
	 */
	public String toString() {
		return mainJSON.toString();
	}

	/**
	 * Overwrites each key in mainJSON in place. Keys that are not written here, such as "message",
	 * stay from earlier contents. The key names must match gameFromString and newMoveReceived.
	 */
	private void toJSON() {
		JSONArray jsonCols = new JSONArray();
		try {
			mainJSON.put("gameid", gameId);
			mainJSON.put("state", state.ordinal());
			mainJSON.put("dice1", dice1Value);
			mainJSON.put("dice2", dice2Value);
			mainJSON.put("piecewhiteout", PiecesOut[0]);
			mainJSON.put("pieceblackout", PiecesOut[1]);
			mainJSON.put("piecewhitestored", PiecesStored[0]);
			mainJSON.put("pieceblackstored", PiecesStored[1]);
			mainJSON.put("color", myColor.ordinal());
			mainJSON.put("receiveddice1", receivedDice1Value);
			mainJSON.put("receiveddice2", receivedDice2Value);
			mainJSON.put("msgnum", lastmsgnum);
			for(int i=1;i<25;i++) {
				jsonCols.put(i, board[i].toJSON());
			}
			mainJSON.put("Cols", jsonCols);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stores mainJSON as it stands without calling toJSON, so callers rebuild it first. It does
	 * nothing when the manager hands back no core.
	 */
	public void save() {
		LinphoneCore lc = GappManager.getLcIfManagerNotDestroyedOrNull();
		if (lc != null) lc.gameUpdate(gameId, mainJSON.toString());
	}

	public enum PieceColor {
		White, Black
	}

	/**
	 * The stack on one point: owner color and piece count.
	 */
	class Piece {
		PieceColor color;
		int number;

		/**
		 * Reads the ordinal under "color" and the count under "num"; on a JSON error the fields
		 * keep their defaults.
		 */
		public Piece(JSONObject column) {
			try {
				color = PieceColor.values()[column.getInt("color")];
				number = column.getInt("num");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		public void set(PieceColor color, int number) {
			this.color = color;
			this.number = number;
		}

		public void plusOne() {
			this.number = this.number + 1;
		}

		public void minusOne() {
			this.number = this.number - 1;
		}

		public Piece(PieceColor color, int number) {
			this.color = color;
			this.number = number;
		}

		public PieceColor getColor() {
			return color;
		}

		public int getNumber() {
			return number;
		}

		/**
		 * Writes the same two keys the JSON constructor and newMoveReceived read.
		 */
		public JSONObject toJSON() {
			JSONObject column = new JSONObject();
			try {
				column.put("color", color.ordinal());
				column.put("num", number);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return column;
		}
	}

	/**
	 * Draws a stack of up to five pieces, pieceSize apart from top to bottom. Above five, the
	 * count is printed on one piece in the opposite color: on the top piece for points 1..12 and
	 * on the fifth piece for col > 12. With imageViewSetPieces anchoring, the label lands on the
	 * piece nearest the board's middle. E.g. 7 pieces give a 5*pieceSize tall bitmap with "7" on
	 * it.
	 */
	public Bitmap getStackedBitmap(Resources res, int col, PieceColor color, int number) {
		Bitmap pic;
		Bitmap ret;

		if (color == PieceColor.White) {
			Bitmap toScale = BitmapFactory.decodeResource(res, R.drawable.piece_white);
			pic = Bitmap.createScaledBitmap(toScale, pieceSize, pieceSize, true);
		} else {
			Bitmap toScale = BitmapFactory.decodeResource(res, R.drawable.piece_black);
			pic = Bitmap.createScaledBitmap(toScale, pieceSize, pieceSize, true);
		}

		if (number == 1) {
			ret = pic;
		} else {
			int h = pieceSize * ((number > 5) ? 5 : number);
			ret = Bitmap.createBitmap(pieceSize, h, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(ret);
			canvas.drawBitmap(pic, 0, 0, null);
			for(int i=1;i<((number > 5) ? 5 : number);i++) {
				canvas.drawBitmap(pic, 0, pieceSize * i, null);
			}
			if (number > 5) {
				Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
				if (color == PieceColor.White) {
					paint.setColor(Color.BLACK);
				} else {
					paint.setColor(Color.WHITE);
				}
				paint.setTextSize(pieceSize * 2 / 3);
				paint.setStyle(Style.FILL);
				String sum = String.valueOf(number);
				Rect bounds = new Rect();
				paint.getTextBounds(sum, 0, sum.length(), bounds);
				int topy =  (col > 12) ? (4 * pieceSize) : 0;
				// Two-digit counts start further left (pieceSize/5 rather than pieceSize/3), so
				// the wider text stays roughly centered.
				canvas.drawText(sum, (number > 9) ? pieceSize / 5 : pieceSize / 3, topy + pieceSize / 6 + bounds.height(), paint);
			}
		}
		return ret;
	}

	/**
	 * Centers the stack horizontally with equal side padding, using the view's current width.
	 * Points below 13 anchor the bitmap to the bottom edge of the view and others to the top,
	 * which matches a board whose lower row is 1..12.
	 */
	private void imageViewSetPieces(Resources res, int col, PieceColor color, int number, ImageView iv) {
		Bitmap bmp = getStackedBitmap(res, col, color, number);
		int padding = (iv.getWidth() - pieceSize) / 2;
		int topy;
		if (col < 13) {
			topy = iv.getHeight() - bmp.getHeight();
		} else {
			topy = 0;
		}

		iv.setPadding(padding, 0, padding, 0);
		iv.setImageBitmap(bmp);
		iv.getImageMatrix().setTranslate(0, topy);
	}

	@Override
	public void onClick(View v) {
		Activity act = MainActivity.instance();
		int vid = v.getId();

		if (vid == R.id.rollDice) {
			switch(state) {
			case NewGame:
				startGame();
				break;
			case WaitForPlayerDice:
				// Rolls two dice and moves to WaitForPlayerMove, then sends the roll before
				// checking whether any move exists.
				rollDice.setVisibility(View.INVISIBLE);
				dice1Value = getDice();
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
				}
				dice2Value = getDice();
				isDouble = (dice1Value == dice2Value) ? true : false;
				setDices(dice1Value, dice2Value);
				selectedCol = 0;
				state = BGState.WaitForPlayerMove;
				saveAndSend();
				// With pieces on the bar only entering counts. If nothing can enter, or no move
				// exists at all, the dialog's OK hands the turn to the opponent; otherwise the
				// player goes on tapping.
				if (PiecesOut[myColor.ordinal()] > 0) {
					if (PiecesOutThatSit() > 0) {
					} else {
						AlertDialog.Builder alertNoMoves = new AlertDialog.Builder(MainActivity.instance());
						alertNoMoves.setMessage("No moves to sit!").setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
								// This runs only when OK is pressed, after the save below has
								// already stored WaitForPlayerMove.
								state = BGState.WaitForOpponentDice;
								saveAndSend();
							}
						}).show();

					}
				} else {
					if (showValidMoves() > 0) {
					} else {
						AlertDialog.Builder alertNoMoves = new AlertDialog.Builder(MainActivity.instance());
						alertNoMoves.setMessage("You have no moves!").setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
								state = BGState.WaitForOpponentDice;
								saveAndSend();
							}
						}).show();
					}
				}
				break;
			}
			save();
		} else if (vid == R.id.pieceoutwhite && myColor == PieceColor.White && PiecesOut[myColor.ordinal()] > 0) {
			if (outSelected) {
				pieceoutwhite.setBackgroundColor(Color.TRANSPARENT);
				outSelected = false;
			} else {
				pieceoutwhite.setBackgroundColor(Color.LTGRAY);
				outSelected = true;
			}
		} else if (vid == R.id.pieceoutblack && myColor == PieceColor.Black && PiecesOut[myColor.ordinal()] > 0) {
			if (outSelected) {
				pieceoutblack.setBackgroundColor(Color.TRANSPARENT);
				outSelected = false;
			} else {
				pieceoutblack.setBackgroundColor(Color.LTGRAY);
				outSelected = true;
			}
		} else if (vid == R.id.whiteStore && myColor == PieceColor.White) {
			handlePullOut();
		} else if (vid == R.id.blackStore && myColor == PieceColor.Black) {
			handlePullOut();
		} else {
			String name = act.getResources().getResourceEntryName(vid);
			if (name != null && name.startsWith("col")) {
				try {
					// The point number is parsed from the resource name, e.g. "col17" gives 17.
					// Any exception in this block, such as a name with no number, is printed and
					// the tap is ignored.
					int clickedCol = Integer.valueOf(name.substring(3));
					if (state == BGState.WaitForPlayerMove) {
						// Distance of the entry point from the bar: White enters on point d and
						// Black on 25 - d. E.g. a 3 puts White on point 3 and Black on point 22.
						if (PiecesOut[myColor.ordinal()] > 0) {
							int distance;
							if (myColor == PieceColor.Black) {
								distance = 25 - clickedCol;
							} else {
								distance = clickedCol;
							}
							// The entry point must be open: empty, own, or a lone opposing piece.
							if (outSelected && (distance == dice1Value || distance == dice2Value) && (board[clickedCol].getNumber() < 2 || board[clickedCol].getColor() == myColor)) {
								PiecesOut[myColor.ordinal()]--;
								// Three outcomes: an empty point becomes a single own piece, an
								// own point gains one, or a lone opposing piece is hit and sent to
								// its owner's bar.
								if (board[clickedCol].getNumber() == 0) {
									board[clickedCol].set(myColor, 1);
								} else if (board[clickedCol].getColor() == myColor) {
									board[clickedCol] = new Piece(myColor, board[clickedCol].getNumber() + 1);
								} else if (board[clickedCol].getNumber() == 1) {
									PiecesOut[board[clickedCol].getColor().ordinal()]++;
									board[clickedCol].set(myColor, 1);
								}

								// Deselect the out pieces
								movesInTurn++;
								pieceoutwhite.setBackgroundColor(Color.TRANSPARENT);
								pieceoutblack.setBackgroundColor(Color.TRANSPARENT);
								// Spends a die. Doubles clear dice2 after the 2nd move and dice1
								// after the 4th, so the shared value stays playable for moves 1 to
								// 3. Otherwise the die equal to the distance is cleared, e.g.
								// entering 3 with a 5-3 clears dice2.
								if (isDouble) {
									if(movesInTurn == 2) {
										dice2Value = 0;
									}
									if(movesInTurn == 4) {
										dice1Value = 0;
									}
								} else {
									if(distance == dice1Value) {
										dice1Value = 0;
									} else {
										dice2Value = 0;
									}
								}
								outSelected = false;
								// sendMovesIfNoPlay rebuilds the JSON, either directly or through
								// saveAndSend, before refreshBoard draws from it; reversing these
								// two calls would draw the position before the move.
								cleanColBases();
								sendMovesIfNoPlay();
								refreshBoard();
							}
						} else {
							if (selectedCol != 0) {
								// Tapping the selected point again cancels the selection and
								// repaints which points can move.
								if (selectedCol == clickedCol) {
									selectedCol = 0;
									showValidMoves();
									cleanColBases();
								} else {
									int distance;
									// Forward is upward for White and downward for Black, so a
									// backward tap gives a negative distance that no die matches.
									// Equal points were handled above, so a spent die (0) cannot
									// match either.
									if (myColor == PieceColor.White) {
										distance = clickedCol - selectedCol;
									} else {
										distance = selectedCol - clickedCol;
									}
									if (distance == dice1Value || distance == dice2Value) {
										// The target is open when it is empty, already own, or
										// holds one opposing piece; two or more opposing pieces
										// block it.
										if (board[clickedCol].getNumber() == 0 || board[clickedCol].getColor() == myColor || board[clickedCol].getNumber() == 1) {
											board[selectedCol].minusOne();
											if (board[clickedCol].getNumber() == 0) {
												board[clickedCol].set(myColor, 1);
											} else if (board[clickedCol].getColor() == myColor) {
												board[clickedCol].plusOne();
											} else if (board[clickedCol].getNumber() == 1) {
												PiecesOut[board[clickedCol].getColor().ordinal()]++;
												board[clickedCol].set(myColor, 1);
											}

											movesInTurn++;
											if (isDouble) {
												if(movesInTurn == 2) {
													dice2Value = 0;
												}
												if(movesInTurn == 4) {
													dice1Value = 0;
												}
											} else {
												if(distance == dice1Value) {
													dice1Value = 0;
												} else {
													dice2Value = 0;
												}
											}
											selectedCol = 0;
											cleanColBases();
											sendMovesIfNoPlay();
											refreshBoard();
										}
									}
								}
							} else {
								// First tap on an own stack: candidate targets are painted green
								// and the point turns red once it is selected.
								if (board[clickedCol].getNumber() > 0 && board[clickedCol].getColor() == myColor) {
									cleanColBases();
									// At game end a point with no on-board move can still be
									// selected if it may bear off. When neither holds, the else
									// branch runs the highlight again, which only repaints the
									// same targets.
									if (isAtGameEnd() && (showToColValidMoves(clickedCol, myColor) > 0 || colSelectableAtGameEnd(clickedCol))) {
										selectedCol = clickedCol;
										setColSelected(clickedCol);
									} else {
										if (showToColValidMoves(clickedCol, myColor) > 0) {
											selectedCol = clickedCol;
											setColSelected(clickedCol);
										}
									}

								}
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Counts how many bar pieces can enter with the current dice. The loop runs once, or twice for
	 * doubles, adding one per nonzero die whose entry point is open. The result is capped at the
	 * bar count and at 2, or 4 for doubles. E.g. 4-4 with 3 on the bar and point 4 open gives r =
	 * 4, then min(4, min(4, 3)) = 3. Callers only test it against zero.
	 */
	private int PiecesOutThatSit() {
		int r = 0;
		if (myColor == PieceColor.White) {
			for(int i=0;i<Math.min((isDouble) ? 2 : 1, PiecesOut[myColor.ordinal()]) ;i++) {
				if (dice1Value > 0 && (board[dice1Value].getNumber() == 0 || board[dice1Value].getColor() == myColor || board[dice1Value].getNumber() == 1)) {
					r++;
				}
				if (dice2Value > 0 && (board[dice2Value].getNumber() == 0 || board[dice2Value].getColor() == myColor || board[dice2Value].getNumber() == 1)) {
					r++;
				}
			}
			return Math.min((isDouble ? 2 : 1) * 2 , Math.min(r, PiecesOut[myColor.ordinal()]));
		} else {
			for(int i=0;i<Math.min((isDouble) ? 2 : 1, PiecesOut[myColor.ordinal()]) ;i++) {
				if (dice1Value > 0 && (board[25 - dice1Value].getNumber() == 0 || board[25 - dice1Value].getColor() == myColor || board[25 - dice1Value].getNumber() == 1)) {
					r++;
				}
				if (dice2Value > 0 && (board[25 - dice2Value].getNumber() == 0 || board[25 - dice2Value].getColor() == myColor || board[25 - dice2Value].getNumber() == 1)) {
					r++;
				}
			}
			return Math.min((isDouble ? 2 : 1) * 2, Math.min(r, PiecesOut[myColor.ordinal()]));
		}
	}

	/**
	 * True when the bar holds no own piece and every own piece on the board is in the home points,
	 * 19..24 for White or 1..6 for Black; borne-off pieces do not matter.
	 */
	private boolean isAtGameEnd() {
		if (myColor == PieceColor.White) {
			if (PiecesOut[myColor.ordinal()] > 0) return false;
			for(int i=1;i<19;i++) {
				if (board[i].getNumber() > 0 && board[i].getColor() == myColor) {
					return false;
				}
			}
			return true;
		} else {
			if (PiecesOut[myColor.ordinal()] > 0) return false;
			for(int i=7;i<25;i++) {
				if (board[i].getNumber() > 0 && board[i].getColor() == myColor) {
					return false;
				}
			}
			return true;
		}
	}

	/**
	 * Point bases are found by the name "colbase" + number and painted red to mark the selected
	 * source.
	 */
	private void setColSelected(int col) {
		Activity act = MainActivity.instance();
		int colBaseId = act.getResources().getIdentifier("colbase"+col, "id", act.getPackageName());
		ImageView colBase = (ImageView) gameView.findViewById(colBaseId);
		colBase.setBackgroundColor(Color.RED);
	}

	/**
	 * Highlights playable points and returns a count that callers only test for zero. With a point
	 * selected, only that point counts. Otherwise the best single point counts, plus one per home
	 * point holding an own piece that can bear off at game end. Doubles double the result.
	 */
	private int showValidMoves() {
		int ret = 0;
		if (selectedCol != 0) {
			ret += showColValidMoves(selectedCol, myColor);
		} else {
			for(int i=1;i<25;i++) {
				if (board[i].getNumber() > 0  && board[i].getColor() == myColor) {
					// Math.max keeps the best single point. Each call also paints its point gray,
					// so after the loop every movable point is highlighted.
					ret = Math.max(ret, showColValidMoves(i, myColor));
				}
			}
			if (isAtGameEnd()) {
				if (myColor == PieceColor.White) {
					for(int i=19;i<25;i++) {
						if (board[i].getNumber() > 0 && board[i].getColor() == myColor && colSelectableAtGameEnd(i)) ret++;
					}
				} else {
					for(int i=1;i<7;i++) {
						if (board[i].getNumber() > 0 && board[i].getColor() == myColor && colSelectableAtGameEnd(i)) ret++;
					}
				}
			}
		}
		return ret * ((isDouble) ? 2 : 1);
	}

	/**
	 * Clears all 24 base highlights, both red and green, so a new selection starts from a blank
	 * board. The bar highlight is not touched here.
	 */
	private void cleanColBases() {
		for(int i=1;i<25;i++) {
			Activity act = MainActivity.instance();
			int colBaseId = act.getResources().getIdentifier("colbase"+i, "id", act.getPackageName());
			ImageView colBase = (ImageView) gameView.findViewById(colBaseId);
			colBase.setBackgroundColor(Color.TRANSPARENT);
		}
	}

	/**
	 * Counts the dice, 0 to 2, that can move a piece from col to an open point on the board, and
	 * paints col gray when one can. When own pieces are on the bar and a die's entry point is
	 * open, the bar is highlighted instead and that die is not counted. E.g. White on 20 with 6-2:
	 * 26 is off the board, so only the 2 counts, if 22 is open.
	 */
	private int showColValidMoves(int col, PieceColor color) {
		int ret = 0;
		if (color == PieceColor.White) {
			if (PiecesOut[color.ordinal()] > 0 && dice1Value > 0 && (board[dice1Value].getNumber() == 0 || board[dice1Value].getColor() == myColor || board[dice1Value].getNumber() == 1)) {
				pieceoutwhite.setBackgroundColor(Color.LTGRAY);
			} else {
				if (dice1Value > 0 && dice1Value + col < 25 
						&& (board[dice1Value + col].getNumber() == 0 || board[dice1Value + col].getColor() == myColor || board[dice1Value + col]
								.getNumber() == 1)) {
					setColumnValidMove(col);
					ret++;
				}
			}
			if (PiecesOut[color.ordinal()] > 0 && dice2Value > 0 && (board[dice2Value].getNumber() == 0 || board[dice2Value].getColor() == myColor || board[dice2Value].getNumber() == 1)) {
				pieceoutwhite.setBackgroundColor(Color.LTGRAY);
			} else {
				if (dice2Value > 0 && dice2Value + col < 25 
						&& (board[dice2Value + col].getNumber() == 0 || board[dice2Value + col].getColor() == myColor || board[dice2Value + col].getNumber() == 1)) {
					setColumnValidMove(col);
					ret++;
				}
			}
		} else {
			if (PiecesOut[color.ordinal()] > 0 && dice1Value > 0 && (board[25 - dice1Value].getNumber() == 0 || board[25 - dice1Value].getColor() == myColor || board[25 - dice1Value].getNumber() == 1)) {
				pieceoutblack.setBackgroundColor(Color.LTGRAY);
			} else {
				if (dice1Value > 0 && col - dice1Value > 0 
						&& (board[col - dice1Value].getNumber() == 0 || board[col - dice1Value].getColor() == myColor || board[col - dice1Value].getNumber() == 1)) {
					setColumnValidMove(col);
					ret++;
				}
			}
			if (PiecesOut[color.ordinal()] > 0 && dice2Value > 0 && (board[25 - dice2Value].getNumber() == 0 || board[25 - dice2Value].getColor() == myColor || board[25 - dice2Value].getNumber() == 1)) {
				pieceoutblack.setBackgroundColor(Color.LTGRAY);
			} else {
				if (dice2Value > 0 && col - dice2Value > 0 && 
						(board[col - dice2Value].getNumber() == 0 || board[col - dice2Value].getColor() == myColor || board[col - dice2Value].getNumber() == 1)) {
					setColumnValidMove(col);
					ret++;
				}
			}
		}

		return ret;
	}

	/**
	 * Decides whether the selected home point may bear off with either die. White's distance to
	 * the edge is 25 - col and Black's is col. For each die, a walk starts at the die's distance
	 * and steps down toward col's distance, stopping at the first own piece. Reaching col's
	 * distance means the die equals it or no own piece sits farther out within the die's reach.
	 * E.g. White on 22 (distance 3) with a 5 checks points 20 and 21 and returns true if neither
	 * holds White. A die smaller than the distance, or a spent die, never reaches it.
	 */
	private boolean colSelectableAtGameEnd(int col) {
		if (myColor == PieceColor.White) {
			if (dice1Value > 0 && 25 - col == dice1Value && board[dice1Value].getNumber() > 0 && board[dice1Value].getColor() == myColor) {
				return true;
			}
			if (dice2Value > 0 && 25 - col == dice2Value && board[dice2Value].getNumber() > 0 && board[dice2Value].getColor() == myColor) {
				return true;
			}
			int walk1 = dice1Value;
			while(walk1 > 25 - col) {
				if (board[25-walk1].getNumber() > 0 && board[25-walk1].getColor() == myColor) {
					break;
				}
				walk1--;
			}
			if (walk1 == 25 - col) {
				return true;
			}
			int walk2 = dice2Value;
			while(walk2 > 25 - col) {
				if (board[25-walk2].getNumber() > 0 && board[25-walk2].getColor() == myColor) {
					break;
				}
				walk2--;
			}
			if (walk2 == 25 - col) {
				return true;
			}
		} else {
			if (dice1Value > 0 && col == dice1Value && board[dice1Value].getNumber() > 0 && board[dice1Value].getColor() == myColor) {
				return true;
			}
			if (dice2Value > 0 && col == dice2Value && board[dice2Value].getNumber() > 0 && board[dice2Value].getColor() == myColor) {
				return true;
			}
			int walk1 = dice1Value;
			while(walk1 > col) {
				if (board[walk1].getNumber() > 0 && board[walk1].getColor() == myColor) {
					break;
				}
				walk1--;
			}
			if (walk1 == col) {
				return true;
			}
			int walk2 = dice2Value;
			while(walk2 > col) {
				if (board[walk2].getNumber() > 0 && board[walk2].getColor() == myColor) {
					break;
				}
				walk2--;
			}
			if (walk2 == col) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Like showColValidMoves, but it paints the target points green and never touches the bar. Its
	 * only callers run with the own bar empty, so the first test of each pair is false and each
	 * die goes straight to the target check.
	 */
	private int showToColValidMoves(int col, PieceColor color) {
		int ret = 0;
		if (color == PieceColor.White) {
			if (PiecesOut[color.ordinal()] > 0 && (board[dice1Value].getNumber() == 0 || board[dice1Value].getColor() == myColor || board[dice1Value].getNumber() == 1)) {
			} else {
				if (dice1Value > 0 && dice1Value + col < 25 
						&& (board[dice1Value + col].getNumber() == 0 || board[dice1Value + col].getColor() == myColor || board[dice1Value + col]
								.getNumber() == 1)) {
					setToColumnValidMove(dice1Value + col);
					ret++;
				}
			}
			if (PiecesOut[color.ordinal()] > 0 && (board[dice2Value].getNumber() == 0 || board[dice2Value].getColor() == myColor || board[dice2Value].getNumber() == 1)) {
			} else {
				if (dice2Value > 0 && dice2Value + col < 25 
						&& (board[dice2Value + col].getNumber() == 0 || board[dice2Value + col].getColor() == myColor || board[dice2Value + col].getNumber() == 1)) {
					setToColumnValidMove(dice2Value + col);
					ret++;
				}
			}
		} else {
			if (PiecesOut[color.ordinal()] > 0 && (board[25 - dice1Value].getNumber() == 0 || board[25 - dice1Value].getColor() == myColor || board[25 - dice1Value].getNumber() == 1)) {
			} else {
				if (dice1Value > 0 && col - dice1Value > 0 
						&& (board[col - dice1Value].getNumber() == 0 || board[col - dice1Value].getColor() == myColor || board[col - dice1Value].getNumber() == 1)) {
					setToColumnValidMove(col - dice1Value);
					ret++;
				}
			}
			if (PiecesOut[color.ordinal()] > 0 && (board[25 - dice2Value].getNumber() == 0 || board[25 - dice2Value].getColor() == myColor || board[25 - dice2Value].getNumber() == 1)) {
			} else {
				if (dice2Value > 0 && col - dice2Value > 0 
						&& (board[col - dice2Value].getNumber() == 0 || board[col - dice2Value].getColor() == myColor || board[col - dice2Value].getNumber() == 1)) {
					setToColumnValidMove(col - dice2Value);
					ret++;
				}
			}
		}

		return ret;
	}

	/**
	 * Gray marks a point that has at least one legal move.
	 */
	private void setColumnValidMove(int col) {
		Activity act = MainActivity.instance();
		int colBaseId = act.getResources().getIdentifier("colbase"+col, "id", act.getPackageName());
		ImageView colBase = (ImageView) gameView.findViewById(colBaseId);
		colBase.setBackgroundColor(Color.LTGRAY);
	}

	/**
	 * Green marks a point the selected stack can move to.
	 */
	private void setToColumnValidMove(int col) {
		Activity act = MainActivity.instance();
		int colBaseId = act.getResources().getIdentifier("colbase"+col, "id", act.getPackageName());
		ImageView colBase = (ImageView) gameView.findViewById(colBaseId);
		colBase.setBackgroundColor(Color.GREEN);
	}

	/**
	 * Binds the views and makes this object their click listener; the point views get theirs in
	 * refreshBoard. It must run before refreshBoard or saveAndSend, which use these fields. The
	 * indicator shows which color is local.
	 */
	public void showGame(View gView, ChatFragment cf){
		gameView = gView;
		chatFragment = cf;
		dice1 = (TextView) gView.findViewById(R.id.dice1);
		dice2 = (TextView) gView.findViewById(R.id.dice2);
		rollDice = (TextView) gView.findViewById(R.id.rollDice);
		pieceoutwhite = (ImageView) gView.findViewById(R.id.pieceoutwhite);
		pieceoutblack = (ImageView) gView.findViewById(R.id.pieceoutblack);
		whiteStore = (ImageView) gView.findViewById(R.id.whiteStore);
		blackStore = (ImageView) gView.findViewById(R.id.blackStore);

		rollDice.setOnClickListener(this);
		pieceoutwhite.setOnClickListener(this);
		pieceoutblack.setOnClickListener(this);
		whiteStore.setOnClickListener(this);
		blackStore.setOnClickListener(this);
		if (myColor == PieceColor.White) {
			gView.findViewById(R.id.whiteIndicator).setVisibility(View.VISIBLE);
		} else {
			gView.findViewById(R.id.blackIndicator).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * First lays out the board regions by scaling artwork coordinates, then draws the stacks and
	 * sets the roll button for the current state.
	 */
	private void refreshBoard() {
		if (pieceSize == 0) return;

		LinearLayout llr;
		RelativeLayout rlr;
		MarginLayoutParams params;

		params = (MarginLayoutParams) rollDice.getLayoutParams();
		int h = (int) GappUtils.DP2PX(gameView.getContext(), 72);
		// Centers the 72dp button over the left half. E.g. a 960 px board gives 960 * 561 / 1920 =
		// 280 (integer division), minus half the button width.
		params.leftMargin = boardWidth * (bgLeftPad + bgQWidth / 2) / bgWidth - h / 2;

		llr = (LinearLayout) gameView.findViewById(R.id.boardMiddleView);
		params = (MarginLayoutParams) llr.getLayoutParams();
		// Integer scaling, e.g. at 960 px the middle bar starts at 960 * 957 / 1920 = 478 and the
		// left half at 960 * 165 / 1920 = 82.
		params.leftMargin = boardWidth * (bgLeftPad + bgQWidth) / bgWidth;
		params.width = boardWidth * bgMidPad / bgWidth;

		rlr = (RelativeLayout) gameView.findViewById(R.id.leftHalf);
		params = (MarginLayoutParams) rlr.getLayoutParams();
		params.leftMargin = boardWidth * bgLeftPad / bgWidth;
		params.width = boardWidth * bgQWidth / bgWidth;

		rlr = (RelativeLayout) gameView.findViewById(R.id.rightHalf);
		params = (MarginLayoutParams) rlr.getLayoutParams();
		params.leftMargin = boardWidth * (bgLeftPad + bgQWidth + bgMidPad) / bgWidth;
		params.width = boardWidth * bgQWidth / bgWidth;

		llr = (LinearLayout) gameView.findViewById(R.id.Q1Bases);
		params = (MarginLayoutParams) llr.getLayoutParams();
		params.height = boardHeight * bgBottomPad / bgHeight;

		llr = (LinearLayout) gameView.findViewById(R.id.Q2Bases);
		params = (MarginLayoutParams) llr.getLayoutParams();
		params.height = boardHeight * bgTopPad / bgHeight;

		llr = (LinearLayout) gameView.findViewById(R.id.Q3Bases);
		params = (MarginLayoutParams) llr.getLayoutParams();
		params.height = boardHeight * bgTopPad / bgHeight;

		llr = (LinearLayout) gameView.findViewById(R.id.Q4Bases);
		params = (MarginLayoutParams) llr.getLayoutParams();
		params.height = boardHeight * bgBottomPad / bgHeight;

		llr = (LinearLayout) gameView.findViewById(R.id.Q2);
		params = (MarginLayoutParams) llr.getLayoutParams();
		params.height = boardHeight * bgQHeight / bgHeight;

		llr = (LinearLayout) gameView.findViewById(R.id.Q3);
		params = (MarginLayoutParams) llr.getLayoutParams();
		params.height = boardHeight * bgQHeight / bgHeight;

		params = (MarginLayoutParams) whiteStore.getLayoutParams();
		params.topMargin = boardHeight * bgTopPad / bgHeight;
		params.leftMargin = boardWidth * bgPieceOutLeftPad / bgWidth;
		params.width = boardWidth * bgPieceOutWidth / bgWidth;
		params.height = boardHeight * 572 / bgHeight;

		params = (MarginLayoutParams) blackStore.getLayoutParams();
		params.bottomMargin = boardHeight * bgBottomPad / bgHeight;
		params.leftMargin = boardWidth * bgPieceOutLeftPad / bgWidth;
		params.width = boardWidth * bgPieceOutWidth / bgWidth;
		params.height = boardHeight * 572 / bgHeight;


		// A surrendered game stops after the layout, before the chat listener calls and before any
		// pieces are drawn.
		if (state == BGState.ISurrender) {
			rollDice.setVisibility(View.VISIBLE);
			rollDice.setText(R.string.game_bg_surrendered);
			rollDice.setEnabled(false);
			return;
		}
		// The chat fragment's keyboard listener is detached while the board is redrawn and
		// reattached at the end.
		chatFragment.removeVirtualKeyboardVisiblityListener();
		setDices(dice1Value, dice2Value);
		Activity act = MainActivity.instance();
		Resources res = act.getResources();

		for(int i=1;i<25;i++) {
			int iid = res.getIdentifier("col"+i, "id", act.getPackageName());
			ImageView iv = (ImageView) gameView.findViewById(iid);
			iv.setOnClickListener(this);
			try {
				// Stacks are drawn from mainJSON rather than from board, so the screen shows the
				// last toJSON snapshot. Listeners are set again on every redraw.
				JSONObject column = mainJSON.getJSONArray("Cols").getJSONObject(i);
				int num = column.getInt("num");
				if (num > 0) {
					PieceColor pc = PieceColor.values()[column.getInt("color")];
					imageViewSetPieces(res, i, pc, num, iv);
				} else {
					iv.setImageBitmap(null);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		if (PiecesOut[0] > 0) {
			// The bar and store views use 25 for White, anchored at the top, and 0 for Black,
			// anchored at the bottom; the same values decide where a count label goes.
			imageViewSetPieces(res, 25, PieceColor.White, PiecesOut[0], pieceoutwhite);
		} else {
			pieceoutwhite.setImageBitmap(null);
		}

		if (PiecesOut[1] > 0) {
			imageViewSetPieces(res, 0, PieceColor.Black, PiecesOut[1], pieceoutblack);
		} else {
			pieceoutblack.setImageBitmap(null);
		}

		if (PiecesStored[0] > 0) {
			imageViewSetPieces(res, 25, PieceColor.White, PiecesStored[0], whiteStore);
		} else {
			whiteStore.setImageBitmap(null);
		}

		if (PiecesStored[1] > 0) {
			imageViewSetPieces(res, 0, PieceColor.Black, PiecesStored[1], blackStore);
		} else {
			blackStore.setImageBitmap(null);
		}

		switch (state) {
		case NewGame:
			rollDice.setVisibility(View.VISIBLE);
			rollDice.setText(R.string.game_bg_start);
			rollDice.setEnabled(true);
			break;
		case NewGameMyDice:
			rollDice.setEnabled(false);
			// decideWhoStarts may set a new state and call refreshBoard again. That state is never
			// NewGameMyDice, so the nesting stops after one level.
			decideWhoStarts(false);
			break;
		case WaitForOpponentDice:
			rollDice.setVisibility(View.VISIBLE);
			rollDice.setText(R.string.game_bg_waiting);
			break;
		case WaitForOpponentMove:
			rollDice.setVisibility(View.VISIBLE);
			rollDice.setText(R.string.game_bg_waiting);
			break;
		case WaitForPlayerDice:
			rollDice.setVisibility(View.VISIBLE);
			rollDice.setText(R.string.game_bg_roll_dice);
			rollDice.setEnabled(true);
			break;
		case WaitForPlayerMove:
			rollDice.setVisibility(View.INVISIBLE);
			showValidMoves();
			break;
		case ILost:
			rollDice.setVisibility(View.VISIBLE);
			rollDice.setText(R.string.game_bg_lost);
			rollDice.setEnabled(false);
			break;
		case IWon:
			rollDice.setVisibility(View.VISIBLE);
			rollDice.setText(R.string.game_bg_won);
			rollDice.setEnabled(false);
			break;	
		case None:
			rollDice.setVisibility(View.VISIBLE);
			rollDice.setText(R.string.game_bg_start);
			rollDice.setEnabled(true);
			break;
		case ISurrender:
			rollDice.setVisibility(View.VISIBLE);
			rollDice.setText(R.string.game_bg_surrendered);
			rollDice.setEnabled(false);
			break;
		}
		chatFragment.addVirtualKeyboardVisiblityListener();
	}

	/**
	 * Fits 11 pieces in the playing height and 13 across the playing width and takes the smaller
	 * size. E.g. at 1920x1280: ph = 1184 / 11 = 107 and pw = 1582 / 13 = 121, so pieceSize is 107.
	 * It then draws right away.
	 */
	public void setBoardSize(int w, int h) {
		boardWidth = w;
		boardHeight = h;
		int ph = (boardHeight * (bgHeight - bgTopPad - bgBottomPad) / bgHeight) / 11;
		int pw = (boardWidth * (bgWidth - bgLeftPad - bgRightPad - bgMidPad) / bgWidth) / 13;
		pieceSize = (ph > pw) ? pw : ph;
		refreshBoard();
	}

	private int getDice() {
		return new Random().nextInt(6) + 1; // in range [1,6]
	}

	/**
	 * A value of 0 marks a spent or unrolled die and hides its view.
	 */
	private void setDices(int d1, int d2) {
		if (d1 > 0) {
			dice1.setVisibility(View.VISIBLE);
			dice1.setText(String.valueOf(d1));
		} else {
			dice1.setVisibility(View.INVISIBLE);
		}
		if (d2 > 0) {
			dice2.setVisibility(View.VISIBLE);
			dice2.setText(String.valueOf(d2));
		} else {
			dice2.setVisibility(View.INVISIBLE);
		}

	}

	/**
	 * Changes only the field; nothing is saved, sent or redrawn.
	 */
	public void setState(BGState s) {
		state = s;
	}

	/**
	 * Applies the opponent's message. Every value is first parsed into locals and range-checked,
	 * and fields are changed only after all of them parsed, so a malformed message leaves the game
	 * unchanged. The opponent's state is then mapped onto the local one.
	 */
	public void newMoveReceived(String json) {
		if (state == BGState.ISurrender) {
			return;
		}
		JSONObject column;
		int opponentDice1 = 0, opponentDice2 = 0;
		BGState newstate = BGState.None;

		try {
			JSONObject j = new JSONObject(json);
			// Read first so the catch below still knows the state when a surrender record lacks
			// the other keys.
			newstate = BGState.values()[ordinalFrom(j, "state", BGState.values().length)];
			int msgnum = j.getInt("msgnum");
			opponentDice1 = j.getInt("dice1");
			opponentDice2 = j.getInt("dice2");
			int whiteOut = countFrom(j, "piecewhiteout");
			int blackOut = countFrom(j, "pieceblackout");
			int whiteStored = countFrom(j, "piecewhitestored");
			int blackStored = countFrom(j, "pieceblackstored");

			JSONArray jsonCols = j.getJSONArray("Cols");
			Piece[] cols = new Piece[25];
			for(int i=1;i<25;i++) {
				column = jsonCols.getJSONObject(i);
				PieceColor pc = PieceColor.values()[ordinalFrom(column, "color", PieceColor.values().length)];
				cols[i] = new Piece(pc, countFrom(column, "num"));
			}

			// Commit step, reached only when every key above parsed.
			lastmsgnum = msgnum;
			receivedDice1Value = opponentDice1;
			receivedDice2Value = opponentDice2;
			PiecesOut[0] = whiteOut;
			PiecesOut[1] = blackOut;
			PiecesStored[0] = whiteStored;
			PiecesStored[1] = blackStored;
			for(int i=1;i<25;i++) {
				board[i] = cols[i];
			}
			toJSON();
		} catch (JSONException e) {
			// A surrender record holds only gameid, state and message, so it has no board to read.
			if (newstate != BGState.ISurrender) {
				e.printStackTrace();
				return;
			}
		}

		if (newstate == BGState.ISurrender) {
			AlertDialog.Builder alertNoMoves = new AlertDialog.Builder(MainActivity.instance());
			alertNoMoves.setMessage("Your opponent surrendered").setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			}).show();
			state = BGState.IWon;
			toJSON();
			save();
			refreshBoard();
			return;
		} else if (newstate == BGState.NewGame) {
			dice1Value = 0;
			dice2Value = 0;
			state = BGState.NewGame;
			refreshBoard();
		} else if (newstate == BGState.NewGameMyDice) {
			// The opponent's opening die is shown; if the local die is also rolled, the winner is
			// decided now.
			setDices(receivedDice1Value, receivedDice2Value);
			if (state == BGState.NewGameMyDice) {
				decideWhoStarts(false);
			}
		} else if (newstate == BGState.WaitForOpponentDice) {
			// The opponent already found that the local player won the opening roll, so the local
			// side follows without comparing.
			if (state == BGState.NewGameMyDice) {
				dice1Value = 0;
				dice2Value = 0;
				state = BGState.WaitForPlayerDice;
				toJSON();
				refreshBoard();
				AlertDialog.Builder alertNoMoves = new AlertDialog.Builder(MainActivity.instance());
				alertNoMoves.setMessage("You won the dice roll and will make the first move").setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				}).show();
			} else {
				// The opponent finished their turn, so it is the local player's turn to roll.
				state = BGState.WaitForPlayerDice;
				toJSON();
				refreshBoard();
			}
		} else if (newstate == BGState.WaitForPlayerDice) {
			if (state == BGState.NewGameMyDice) {
				dice1Value = 0;
				dice2Value = 0;
				state = BGState.WaitForOpponentDice;
				rollDice.setVisibility(View.INVISIBLE);
				toJSON();
				refreshBoard();
				AlertDialog.Builder alertNoMoves = new AlertDialog.Builder(MainActivity.instance());
				alertNoMoves.setMessage("Your opponent won the dice roll and will make the first move").setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				}).show();
			}
		} else if (newstate == BGState.WaitForPlayerMove) {
			// The opponent has rolled; only their dice are shown and the state stays.
			rollDice.setVisibility(View.INVISIBLE);
			setDices(receivedDice1Value, receivedDice2Value);
		} else if (newstate == BGState.IWon) {
			AlertDialog.Builder alertNoMoves = new AlertDialog.Builder(MainActivity.instance());
			alertNoMoves.setMessage("Your opponent won the game").setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			}).show();
			// The opponent's IWon becomes ILost here.
			state = BGState.ILost;
			toJSON();
			refreshBoard();
		} else {
			// Any other state, e.g. WaitForOpponentMove, is redrawn and then set to
			// WaitForPlayerDice; the toJSON below records that state.
			toJSON();
			refreshBoard();
			state = BGState.WaitForPlayerDice;
		}
		// Each path except surrender ends here, storing the merged game locally; nothing is sent
		// back.
		toJSON();
		save();
	}

	/**
	 * Rejects values outside 0..count-1, so values()[v] cannot go out of bounds. E.g. 2 for
	 * PieceColor is refused, and the error takes the same catch path as a missing key.
	 */
	private static int ordinalFrom(JSONObject o, String key, int count) throws JSONException {
		int v = o.getInt(key);
		if (v < 0 || v >= count) {
			throw new JSONException("Value out of range for " + key + ": " + v);
		}
		return v;
	}

	/**
	 * Rejects negative counts with the same exception type.
	 */
	private static int countFrom(JSONObject o, String key) throws JSONException {
		int v = o.getInt(key);
		if (v < 0) {
			throw new JSONException("Negative value for " + key + ": " + v);
		}
		return v;
	}

	/**
	 * Opening roll: each side rolls one die, White into dice1 and Black into dice2, so the two
	 * reports fill opposite slots for decideWhoStarts to compare.
	 */
	private void startGame() {
		if (myColor == PieceColor.White) {
			dice1Value = getDice();
			dice2Value = 0;
			setDices(dice1Value, dice2Value);
		} else {
			dice1Value = 0;
			dice2Value = getDice();
			setDices(dice1Value, dice2Value);
		}
		state = BGState.NewGameMyDice;
		saveAndSend();
		rollDice.setVisibility(View.VISIBLE);
		rollDice.setText(R.string.game_bg_waiting);
		rollDice.setEnabled(false);
		decideWhoStarts(true);
	}

	/**
	 * Compares the local opening die with the opponent's die from the other slot. When both
	 * received dice are 0 the opponent has not rolled yet, and nothing happens. E.g. White rolls 4
	 * and the received dice2 is 6, so result 2 sends White to WaitForOpponentDice. A tie returns
	 * to NewGame and clears the received dice for a new roll. With send false the new state is
	 * neither sent nor saved here.
	 */
	private void decideWhoStarts(boolean send) {
		String message = "";
		if (receivedDice1Value != 0 || receivedDice2Value != 0) {
			int result = 0; // 0 = we roll again, 1 = we start, 2 = they start
			if (myColor == PieceColor.White) {
				if (dice1Value != receivedDice2Value) {
					if (dice1Value > receivedDice2Value) {
						result = 1;
					} else {
						result = 2;
					}
				}
			} else {
				if (dice2Value != receivedDice1Value) {
					if (dice2Value > receivedDice1Value) {
						result = 1;
					} else {
						result = 2;
					}
				}
			}
			dice1Value = 0;
			dice2Value = 0;
			if (result == 1) {
				state = BGState.WaitForPlayerDice;
				rollDice.setVisibility(View.VISIBLE);
				message = "You won the dice roll and will make the first move";
			} else if (result == 2) {
				state = BGState.WaitForOpponentDice;
				rollDice.setVisibility(View.INVISIBLE);
				message = "Your opponent won the dice roll and will make the first move";
			} else {
				receivedDice1Value = 0;
				receivedDice2Value = 0;
				state = BGState.NewGame;
				rollDice.setVisibility(View.VISIBLE);
				message = "Same rolls! try again";
			}
			if (send) saveAndSend();
			refreshBoard();
			AlertDialog.Builder alertNoMoves = new AlertDialog.Builder(MainActivity.instance());
			alertNoMoves.setMessage(message).setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			}).show();
		}
	}

	/**
	 * Decides after a move whether the turn goes on. With own pieces on the bar it ends only when
	 * none can enter. Otherwise a plain roll ends after 2 moves, doubles after 4, and either ends
	 * early when showValidMoves finds nothing; that call also repaints highlights. A continuing
	 * turn only rebuilds the JSON, while an ending one resets the count and sends.
	 */
	private void sendMovesIfNoPlay() {
		if (PiecesOut[myColor.ordinal()] > 0) {
			if(PiecesOutThatSit() == 0) {
				movesInTurn = 0;
				state = BGState.WaitForOpponentDice;
				saveAndSend();
			} else {
				toJSON();
			}
		} else if ((isDouble || movesInTurn != 2) && movesInTurn != 4 && showValidMoves() > 0) {
			toJSON();
		} else {
			movesInTurn = 0;
			state = BGState.WaitForOpponentDice;
			saveAndSend();
		}
	}

	/**
	 * Bears off from the selected point when the rules allow it. It uses the die equal to the
	 * distance, otherwise the larger die, or the smaller one when an own piece farther out blocks
	 * the larger. E.g. White on 23 (distance 2) uses the 2 from a 5 and a 2, and the 5 from a 5
	 * and a 4, or the 4 when White still has a piece on 20. Fifteen stored pieces win the game.
	 */
	private void handlePullOut() {
		// Nothing happens without a selected point, and legality is checked again before any piece
		// leaves.
		if (selectedCol != 0) {
			if (isAtGameEnd() && colSelectableAtGameEnd(selectedCol)) {
				board[selectedCol].minusOne();
				PiecesStored[myColor.ordinal()]++;
				movesInTurn++;
				if (isDouble) {
					if(movesInTurn == 2) {
						dice2Value = 0;
					}
					if(movesInTurn == 4) {
						dice1Value = 0;
					}
				} else {
					// Distance to the edge: the point number for Black and 25 minus it for White,
					// e.g. 3 for White on 22.
					int distance = selectedCol;
					if (myColor == PieceColor.White) {
						distance = 25 - selectedCol;
					}
					if(distance == dice1Value) {
						dice1Value = 0;
					} else if (distance == dice2Value) {
						dice2Value = 0;
					} else {
						// The larger die is used if, tried alone, its walk reaches the point; an own
						// piece farther out may block it, and then the smaller die is used.
						int smaller = Math.min(dice1Value, dice2Value);
						if (dice1Value > dice2Value) {
							dice2Value = 0;
							if (colSelectableAtGameEnd(selectedCol)) {
								dice1Value = 0;
								dice2Value = smaller;
							}
						} else {
							dice1Value = 0;
							if (colSelectableAtGameEnd(selectedCol)) {
								dice2Value = 0;
								dice1Value = smaller;
							}
						}
					}
				}
				selectedCol = 0;
				cleanColBases();
				// Fifteen stored pieces means all of them are off; IWon sends the result and the
				// turn-end check is skipped.
				if (PiecesStored[myColor.ordinal()] == 15) {
					IWon();
				} else { 
					// Same turn-end rule as sendMovesIfNoPlay without its bar branch, because at
					// game end the bar is empty.
					if ((isDouble || movesInTurn != 2) && movesInTurn != 4 && showValidMoves() > 0) {
						toJSON();
					} else {
						movesInTurn = 0;
						state = BGState.WaitForOpponentDice;
						saveAndSend();
					}
				}
				refreshBoard();
			}
		}
	}

	/**
	 * Sets the winning state and sends it; the opponent's newMoveReceived turns it into ILost.
	 */
	private void IWon() {
		state = BGState.IWon;
		saveAndSend();
	}

	public int getBoardHeight() {
		return boardHeight;
	}

	public int getBoardWidth() {
		return boardWidth;
	}

	/**
	 * The order matters: the counter is bumped before toJSON so the stored and sent copy carry it,
	 * and the same string is saved and then sent over chat. chatFragment must already be set by
	 * showGame.
	 */
	private void saveAndSend() {
		lastmsgnum++;
		toJSON();
		save();
		chatFragment.sendGameMoves(mainJSON.toString());
	}
}
