/*
 * Paper sizes offered for printing, each mapped to a JavaFX Paper and a display label with
 * millimetre dimensions.
 */
package com.valrinia.abaudit.contract;

import javafx.print.Paper;

/**
 * types of paper that printing can use
 */
public enum TypePaper {

    A4, LETTER;

    /**
     * The initial value only matters for a constant missing from the switch.
     */
    public Paper getPaper() {
        var vPaper = Paper.NA_LETTER;
        switch (this) {
            case A4 -> vPaper = Paper.A4;
            case LETTER -> vPaper = Paper.NA_LETTER;
        }
        return vPaper;
    }

    @Override
    public String toString() {
        var vPaper = "LETTER (216 x 279 mm)";
        switch (this) {
            case A4 -> vPaper = "A4 (210 x 297 mm)";
            case LETTER -> vPaper = "LETTER (216 x 279 mm)";
        }
        return vPaper;
    }
}
