/*
 * Stores a code point as its Java string, which is two UTF-16 chars for code points above U+FFFF.
 */
package co.nortevo.ui.emoji;

/** One emoji of the popup grid, as its Unicode text. */
public class Emojicon {
    private final String emoji;

    public Emojicon(int codePoint) {
        emoji = new String(Character.toChars(codePoint));
    }

    public String getEmoji() {
        return emoji;
    }
}
