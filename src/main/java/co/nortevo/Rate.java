/*
 * Holds one immutable destination name and price pair; the price stays the server's text and is
 * never parsed into a number here.
 */
package co.nortevo;

/** One line of a rates table: a destination name and its price as the server writes it. */
public class Rate {
    private final String name;
    private final String rate;

    public Rate(String name, String rate) {
        this.name = name;
        this.rate = rate;
    }

    public String getName() {
        return name;
    }

    public String getRate() {
        return rate;
    }
}
