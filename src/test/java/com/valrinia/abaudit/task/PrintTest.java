/*
 * Builds print pages from closeouts with PageableItemsTask and sends them with PrintTask, running
 * both on the test thread. It checks page text (range, search, clipped names, sums) and page
 * counts per paper size. It also checks printing to the PDF folder and to the default printer,
 * including a queue set to reject jobs. The paper size goes through the aba.paper property, which
 * is cleared after each test.
 */
package com.valrinia.abaudit.task;

import com.valrinia.abaudit.AppFixture;
import com.valrinia.abaudit.model.Closeout;
import com.valrinia.abaudit.util.Strings;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutionException;

import javax.print.PrintServiceLookup;

import javafx.scene.control.ButtonType;
import javafx.scene.layout.Pane;
import javafx.scene.text.Text;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Print and PDF, on the path that CntlCout.printPressed takes. Needs stubs/printer.sh. */
class PrintTest {
    static final long DATE = 1_700_000_000_000L;

    @BeforeAll
    static void start() throws Exception {
        AppFixture.start();
    }

    @AfterEach
    void paper() {
        System.clearProperty("aba.paper");
    }

    /** A closeout with take 300, bank 200 and the given pickup. */
    static Closeout cout(long date, String manager, double expected, double pickup) {
        return new Closeout(date, manager, "Cashier", "Reg", false, expected, 200, pickup, 300, 0, "");
    }

    static List<Pane> pages(List<Closeout> couts, String search, String paper) throws Exception {
        // The property is set before the task is built, so it is in place when the task runs.
        System.setProperty("aba.paper", paper);
        PageableItemsTask task = new PageableItemsTask(couts, search);
        task.run();
        return task.get();
    }

    static List<String> lines(List<Pane> pages) {
        List<String> lines = new ArrayList<>();
        // Every child of every page is cast to Text, and its text is collected in page order.
        pages.forEach(p -> p.getChildren().forEach(n -> lines.add(((Text) n).getText())));
        return lines;
    }

    static void print(boolean toFile) throws Exception {
        // One row, for Ann, on LETTER; toFile chooses the file path over the default printer.
        PrintTask task = new PrintTask(pages(List.of(cout(DATE, "Ann", 500, 0)), "", "LETTER"), toFile);
        task.run();
        task.get();
    }

    static boolean written(File folder, long since) {
        // listFiles gives null when the folder is missing, and the empty array then makes the
        // result false.
        File[] files = Objects.requireNonNullElse(folder.listFiles(), new File[0]);
        return Arrays.stream(files).anyMatch(f -> f.getName().endsWith(".pdf") && f.lastModified() >= since);
    }

    @Test
    void pdfLandsInTheCupsPdfFolder() throws Exception {
        File folder = new File(System.getProperty("user.home"), "PDF");
        // One second is taken off so that a PDF whose modification time is rounded down still
        // counts.
        long start = System.currentTimeMillis() - 1000;
        print(true);
        // Waits up to about 10 s for the PDF to appear.
        for (int i = 0; i < 100 && !written(folder, start); i++) Thread.sleep(100);
        assertTrue(written(folder, start));
    }

    @Test
    void printGoesToTheDefaultPrinter() throws Exception {
        print(false);
        // The dialog header names the default queue, PDF.
        assertEquals("Job sent to the default printer\nPDF", AppFixture.answer(ButtonType.OK));

        // A queue that takes no jobs fails the pages: the task fails instead of saying "sent".
        queue("cupsreject");
        try {
            assertEquals("Printing failed\nPDF", assertThrows(ExecutionException.class,
                    () -> print(false)).getCause().getMessage());
        } finally {
            queue("cupsaccept");
        }
    }

    /** Runs cupsaccept or cupsreject on PDF; Java reads the queue's state again on getAttributes. */
    static void queue(String command) throws Exception {
        new ProcessBuilder(command, "PDF").start().waitFor();
        PrintServiceLookup.lookupDefaultPrintService().getAttributes();
    }

    @Test
    void pagesHoldRangeSearchClippedNamesTotalsAndBreakByPaper() throws Exception {
        // The rows are out of date order, and the search text is 51 characters long.
        List<String> lines = lines(pages(List.of(cout(DATE + 1000, "ABCDEFGHIJKL", 500, 20),
                cout(DATE + 2000, "ABCDEFGHIJK", 520, 0), cout(DATE, "Eve", 0, 0)), "x".repeat(51), "LETTER"));
        // From and To are the earliest and latest dates, not the first and last rows of the list.
        assertTrue(lines.contains("    From: " + Strings.formatFULL(DATE)), lines.toString());
        assertTrue(lines.contains("      To: " + Strings.formatFULL(DATE + 2000)));
        // A search over 50 characters is cut to 50 and followed by "...".
        assertTrue(lines.contains("  Search: " + "x".repeat(50) + "..."));
        // A 12-letter name is cut to 9 letters plus "..", while an 11-letter name fits whole.
        assertTrue(lines.stream().anyMatch(l -> l.contains(" ABCDEFGHI..     Cashier")));
        assertTrue(lines.stream().anyMatch(l -> l.contains(" ABCDEFGHIJK     Cashier")));
        // 1020.0 is the sum of expected, 500 + 520 + 0. 1520.0 fits three rows of take plus bank,
        // 1500, plus the 20 pickup. The 20.0 and -20.0 on the next line are the over and the short
        // of the first two rows.
        assertTrue(lines.contains(String.format("%48s%12.2f%12.2f%12.2f", "", 1020.0, 1520.0, 20.0)));
        assertTrue(lines.contains(String.format("%72s%12.2f", "", -20.0)));

        List<Closeout> many = new ArrayList<>();
        for (int i = 0; i < 80; i++) many.add(cout(DATE + i, "Ann", 500, 0));
        // 80 rows need three LETTER pages but two A4 pages, so an A4 page holds more rows.
        assertEquals(3, pages(many, "", "LETTER").size());
        assertEquals(2, pages(many, "", "A4").size());
    }
}
