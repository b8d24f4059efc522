/*
 * Turns a list of closeout records into fixed-width report pages for printing or saving. call
 * sorts a copy of the records, then writes a header with the date range and search text, one row
 * per record, and a bold totals footer. Every line goes through addLine, which moves a shared
 * vertical cursor down and starts a new page-sized Pane once the cursor passes the bottom limit.
 * The task returns the page Panes in order. It needs at least one record, because the header reads
 * the first and last entries.
 */
package com.valrinia.abaudit.task;

import com.valrinia.abaudit.contract.Constants;
import com.valrinia.abaudit.contract.TypePaper;
import com.valrinia.abaudit.model.Closeout;
import com.valrinia.abaudit.util.Strings;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.print.Paper;
import javafx.scene.layout.Pane;
import javafx.scene.text.Font;
import javafx.scene.text.Text;

/**
 * construct {@link Text} pages for printing/saving.
 *
 */
public class PageableItemsTask extends Task<List<Pane>> {

    /**
     * Both fonts are loaded once per class at 11 points, and LINE_HEIGHT is derived from the
     * regular font's size.
     */
    private static final Font REGULAR_FONT = Font.
            loadFont(PageableItemsTask.class.
                    getResourceAsStream("/font/IBMPlexMono-Light.ttf"), 11);
    private static final Font BOLD_FONT = Font.
            loadFont(PageableItemsTask.class.
                    getResourceAsStream("/font/IBMPlexMono-SemiBold.ttf"), 11);
    /**
     * Holds the pages built so far and is returned by call; once call has started, mCurrentPane is
     * its last element and mPosition is the baseline of the last line placed on that page.
     */
    private final List<Pane> mPrintablePane;
    private final List<Closeout> mCouts;
    private final String mSearchQuery;
    private Pane mCurrentPane;
    private double mPosition;
    private final Paper mPaper;

    // how many char can fit in line after setting REGULAR_FONT.
    // these three vars are used to do that.
    private static final int LINE_CHAR = 71;
    private static final double LINE_SPACING = 4;
    /**
     * 11 + 4 gives 15 points between baselines.
     */
    private static final double LINE_HEIGHT = REGULAR_FONT.getSize() + LINE_SPACING;

    /**
     *
     * @param couts list of records to print.
     * @param searchQuery original searchQuery, for for printing.
     */
    public PageableItemsTask(List<Closeout> couts, String searchQuery) {
        // Copied so the sort in call does not reorder the caller's list.
        mCouts = new ArrayList<>(couts);
        mPrintablePane = new ArrayList<>();
        // An unset paper property falls back to LETTER, and a name TypePaper does not define makes
        // valueOf throw IllegalArgumentException.
        mPaper = TypePaper.valueOf(System.getProperty(Constants.PROP_PAPER, "LETTER")).getPaper();
        // A query longer than 50 characters keeps its first 50 plus "...", so the Search header
        // line stays short.
        mSearchQuery = searchQuery.length() > 50
                ? searchQuery.substring(0, 50) + "..."
                : searchQuery;
    }

    @Override
    protected List<Pane> call() throws Exception {
        DateFormat dtInstance = new SimpleDateFormat("yyyy-MM-dd");
        mCurrentPane = getPane();
        mPrintablePane.add(mCurrentPane);
        addLine("", false);
        addLine("", false);
        addLine("  AccuBANKER Audit", false);
        addLine("  " + Strings.getFullDate(), false);
        addLine("", false);
        // The From and To lines read the first and last entries after sorting by Closeout's own
        // ordering; an empty list throws IndexOutOfBoundsException at get(0).
        Collections.sort(mCouts);
        addLine("    From: " + Strings.formatFULL(mCouts.get(0).getDate()), false);
        addLine("      To: " + Strings.formatFULL(mCouts.get(mCouts.size() - 1).getDate()), false);
        addLine("  Search: " + mSearchQuery, false);
        addLine("", false);
        // Seven right-aligned 12-character columns make each row 84 characters wide.
        addLine(String.format("%12s%12s%12s%12s%12s%12s%12s", "Date", "Manager", "Cashier",
                "Register", "Expected", "Total", "Over|Short"), false);
        double exp = 0.0, total = 0.0, over = 0.0, short_ = 0.0;
        for (Closeout cout : mCouts) {
            // A record with no positive expected amount adds nothing to the expected, over or
            // short sums but still counts toward total; an over/short of exactly zero goes into
            // short_.
            if (cout.getExpected() > 0) {
                exp += cout.getExpected();
                if (cout.getOvershort() > 0) {
                    over += cout.getOvershort();
                } else {
                    short_ += cout.getOvershort();
                }
            }
            total += cout.getTotal();
            addLine(String.format("%12s%12s%12s%12s%12.2f%12.2f%12.2f",
                    dtInstance.format(cout.getDate()),
                    clip(cout.getManager()),
                    clip(cout.getCashier()),
                    clip(cout.getRegister()),
                    cout.getExpected(),
                    cout.getTotal(),
                    cout.getOvershort()), false);
        }
        // The 48 spaces skip the first four columns, so the rule and the three sums sit under
        // Expected, Total and Over|Short; short_ gets 72 spaces and lines up under Over|Short on
        // its own row.
        addLine(String.format("%48s%s", "", " -----------------------------------"), true);
        addLine(String.format("%48s%12.2f%12.2f%12.2f", "", exp, total, over), true);
        addLine(String.format("%72s%12.2f", "", short_), true);
        return mPrintablePane;
    }

    /**
     *
     * @return {@link Pane} in the type of {@link Paper}
     */
    private Pane getPane() {
        final Pane pane = new Pane();
        // The width leaves 1.5 inches, which is 108 points at 72 per inch, for margins.
        pane.setPrefWidth(mPaper.getWidth() - (72.0 * 1.5));
        pane.setMaxWidth(mPaper.getWidth() - (72.0 * 1.5));
        pane.setPadding(new Insets(0));
        return pane;
    }

    /**
     * separate {@link String} into multiple lines
     *
     * @param line want to printed
     * @param bold true formatted with {@link #BOLD_FONT}
     */
    private void addLines(String line, boolean bold) {
        final StringBuilder sb = new StringBuilder();
        final String[] split = line.split("\\s+");
        // A line made only of whitespace splits into an empty array and adds nothing.
        if (split.length < 1) {
            return;
        }
        // currIndex counts the characters of the line being built, and each later word adds its
        // length plus one space. When a word would push past LINE_CHAR, the built line is flushed
        // and the word starts the next one; words of 40 and 35 characters give 40 + 36 = 76 > 71,
        // so they go on two lines.
        int currIndex = split[0].length();
        sb.append(split[0]).append(" ");
        for (int idx = 1; idx < split.length; idx++) {
            currIndex += split[idx].length() + 1;
            if (currIndex > LINE_CHAR) {
                currIndex = split[idx].length();
                addLine(sb.toString(), bold);
                sb.setLength(0);
            }
            sb.append(split[idx]).append(" ");
        }
        if (sb.length() > 0) {
            addLine(sb.toString(), bold);
        }
    }

    /**
     * add Text Pane node on its parent Pane, spaced based on line height.
     *
     * @param line want to printed
     * @param bold true formatted with {@link #BOLD_FONT}
     */
    private void addLine(String line, boolean bold) {
        // Every call moves the cursor down one LINE_HEIGHT, blank or not, so blank lines act as
        // vertical spacing.
        mPosition += (LINE_HEIGHT);

        // The bottom limit is the paper height less 108 points. On a 792-point-high sheet the
        // limit is 684, so 45 lines of 15 points fit (675), and the 46th, at 690, opens a new page
        // with its baseline at 15.
        if (mPosition > (mPaper.getHeight() - (72.0 * 1.5))) {
            mPosition = LINE_HEIGHT;
            mCurrentPane = getPane();
            mPrintablePane.add(mCurrentPane);
        }
        // Blank lines create no Text node, and setY places the text baseline at the cursor.
        if (!line.isBlank()) {
            Text text = new Text(line);
            text.setX(0);
            text.setY(mPosition);
            text.setFont(bold ? BOLD_FONT : REGULAR_FONT);
            mCurrentPane.getChildren().add(text);
        }
    }

    /**
     *
     * @param input the {@link String} needed to be clipped
     * @return {@link String} safe for printing
     */
    private String clip(String input) {
        // A value of 12 or more characters becomes its first 9 plus "..", 11 characters in all, so
        // the %12s column still keeps a leading space; "ABCDEFGHIJKL" becomes "ABCDEFGHI..". A
        // null value throws NullPointerException.
        return input.length() < 12
                ? input
                : input.substring(0, 9) + "..";
    }

}
