/*
 * A single register closeout that stores cashier, register, bio flag and bank, pickup and take
 * amounts, derives the base totals from them, and sorts by date.
 */
package com.valrinia.abaudit.model;

import com.valrinia.abaudit.util.Strings;

public class Closeout extends AuditBase {

    private final String mRegister;
    private final String mCashier;

    // extended properties
    private final double mBank, mPickup, mTake;
    private final boolean mBio;

    public Closeout(long date, String manager, String cashier, String register,
                    boolean bio, double expected, double bank, double pickup, double take,
                    double other, String denomValue) {
        // Actual is take plus bank and total adds the pickup; e.g. take 80, bank 100, pickup 20
        // and expected 190 give actual 180, total 200, over/short 10.
        super(date, manager, denomValue, other, expected, take + bank, take + bank + pickup);

        mCashier = cashier;
        mRegister = register;
        mBio = bio;
        mBank = bank;
        mPickup = pickup;
        mTake = take;
    }

    @Override
    public String getRegister() {
        return mRegister;
    }

    @Override
    public String getCashier() {
        return mCashier;
    }

    public boolean getBio() {
        return mBio;
    }

    public double getBank() {
        return mBank;
    }

    public double getPickup() {
        return mPickup;
    }

    public double getTake() {
        return mTake;
    }

    @Override
    public String getDetails() {
        var vSb = new StringBuilder();
        // Right-aligns each label in a fixed width so the colons line up, with amounts in two
        // decimals.
        vSb.append(String.format("%8s%s\n%9s%.2f\n%9s%.2f\n%9s%.2f\n%9s%.2f", "time: ",
                Strings.formatFULL(getDate()), "bank: $", getBank(),
                "pickup: $", getPickup(), "take: $", getTake(), "other: $", getOtherMedia()));
        vSb.append("\n\ndenominations: \n").append(getDenMap());

        return vSb.toString();
    }

    @Override
    public int compareTo(AuditBase other) {
        // Orders by date ascending; the date comes from a primitive long, so it is never null.
        return getDate().compareTo(other.getDate());
    }

}
