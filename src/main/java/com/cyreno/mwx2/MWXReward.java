// A reward granted by a rewarded ad: currency type and amount.
package com.cyreno.mwx2;

/**
 * Both values are fixed at construction and kept as strings, so the amount reaches listeners
 * exactly as given, unparsed.
 */
public class MWXReward {
    private final String type;
    private final String amount;

    public MWXReward(String type, String amount) {
        this.type = type;
        this.amount = amount;
    }

    public String getType() {
        return type;
    }

    public String getAmount() {
        return amount;
    }
}
