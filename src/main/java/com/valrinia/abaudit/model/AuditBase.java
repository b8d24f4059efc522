/*
 * Core of a closeout audit record: date, manager, money totals and a colon-separated denomination
 * string, with over/short computed once in the constructor. Subclasses supply register, cashier,
 * details text and the ordering, since Comparable is not implemented here.
 */
package com.valrinia.abaudit.model;

/**
 * base class for closeout audit
 */
public abstract class AuditBase implements Comparable<AuditBase> {

    private final String mId, mAbsId, mHwId;
    private final Long mDate;
    private int mFlags;
    private String mNote = "";
    private final String mManager, mDenomValue;
    private final double mOtherMedia, mActual, mExpected, mTotal, mOvershort;

    public AuditBase(long date, String manager, String denomValue, double other, double expected, double actual, double total) {
        mId = mAbsId = mHwId = "";

        mDate = date;
        mManager = manager;
        mDenomValue = denomValue;
        mOtherMedia = other;
        mExpected = expected;
        mActual = actual;
        mTotal = total;
        // Over/short is total minus expected, e.g. total 200 with expected 190 gives 10; an
        // expected of zero or less yields NaN.
        mOvershort = mExpected > 0 ? (mTotal - mExpected) : Double.NaN;
    }

    // abstract
    abstract public String getDetails();

    abstract public String getRegister();

    abstract public String getCashier();

    // common
    public String getDenMap() {
        var vMap = new StringBuilder();
        // Reads the string as denomination, count, value triples; e.g. "20:3:60:5:2:10" yields the
        // lines "  20 x   3 = $60" and "   5 x   2 = $10".
        var vDens = mDenomValue.split("[:]");
        for (int i = 0; i < vDens.length - 1; ) {
            vMap.append(String.format("%4s x %3s = $%s", vDens[i++], vDens[i++], vDens[i++])).append("\n");
        }
        return vMap.toString();
    }

    public Long getDate() {
        return mDate;
    }

    public String getManager() {
        return mManager;
    }

    public double getOtherMedia() {
        return mOtherMedia;
    }

    public double getActual() {
        return mActual;
    }

    public double getExpected() {
        return mExpected;
    }

    public double getTotal() {
        return mTotal;
    }

    public double getOvershort() {
        return mOvershort;
    }

    public String getDenomValue() {
        return mDenomValue;
    }
}
