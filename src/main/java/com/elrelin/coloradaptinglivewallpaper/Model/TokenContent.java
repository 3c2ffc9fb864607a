/*
 * Records one token use: where it was used, the amount used, the balance, and the use and expiry
 * dates in GMT kept as text. All values come from the constructor or the setters.
 */
package com.elrelin.coloradaptinglivewallpaper.Model;

public class TokenContent {
    private String whereUseCode;
    private int    useValue;
    /**
     * Stored as given; it is never derived from useValue, and neither value is checked for sign or
     * range.
     */
    private int    tokenBalances;
    private String useDateGMT;
    private String expiryDateGMT;

    /**
     * Three Strings and two ints in a fixed order. Swapping useValue and tokenBalances, or the two
     * date strings, compiles silently.
     */
    public TokenContent(String whereUseCode, int useValue, int tokenBalances, String useDateGMT, String expiryDateGMT) {
        this.whereUseCode = whereUseCode;
        this.useValue = useValue;
        this.tokenBalances = tokenBalances;
        this.useDateGMT = useDateGMT;
        this.expiryDateGMT = expiryDateGMT;
    }

    public String getExpiryDateGMT() {
        return expiryDateGMT;
    }

    public int getTokenBalances() {
        return tokenBalances;
    }

    public String getUseDateGMT() {
        return useDateGMT;
    }

    public int getUseValue() {
        return useValue;
    }

    public String getWhereUseCode() {
        return whereUseCode;
    }

    /**
     * The date strings are never parsed, so no check is made that expiry comes after use.
     */
    public void setExpiryDateGMT(String expiryDateGMT) {
        this.expiryDateGMT = expiryDateGMT;
    }

    public void setTokenBalances(int tokenBalances) {
        this.tokenBalances = tokenBalances;
    }

    public void setUseDateGMT(String useDateGMT) {
        this.useDateGMT = useDateGMT;
    }

    public void setUseValue(int useValue) {
        this.useValue = useValue;
    }

    public void setWhereUseCode(String whereUseCode) {
        this.whereUseCode = whereUseCode;
    }

    @Override
    public String toString() {
        // Prints the fields in a different order from their declaration, starting with
        // expiryDateGMT.
        return "TokenContent{" +
                "expiryDateGMT='" + expiryDateGMT + '\'' +
                ", whereUseCode='" + whereUseCode + '\'' +
                ", useValue=" + useValue +
                ", tokenBalances=" + tokenBalances +
                ", useDateGMT='" + useDateGMT + '\'' +
                '}';
    }
}
