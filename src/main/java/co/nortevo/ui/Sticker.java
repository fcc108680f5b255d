/*
 * Holds a sticker's group and number, which StickerAdapter parses from the resource name, and the
 * drawable id that is shown and sent.
 */
package co.nortevo.ui;

/** A bundled sticker: drawable sticker_<group>_<number>. */
public class Sticker {
    private final String group;
    private final String number;
    final int drawableId;

    Sticker(String group, String number, int drawableId) {
        this.group = group;
        this.number = number;
        this.drawableId = drawableId;
    }

    public String getGroup() {
        return group;
    }

    public String getNumber() {
        return number;
    }
}
