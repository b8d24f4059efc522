/*
 * Tests search, delete, export and import against the store, with three known rows reset before
 * each test. Each task is executed on the test thread by calling run() and then get(), so results
 * and failures come straight back from get().
 */
package com.valrinia.abaudit;

import com.valrinia.abaudit.contract.Constants;
import com.valrinia.abaudit.model.AuditBase;
import com.valrinia.abaudit.model.Closeout;
import com.valrinia.abaudit.persistence.DataIO;
import com.valrinia.abaudit.task.ExportDBTask;
import com.valrinia.abaudit.task.ImportDBTask;
import com.valrinia.abaudit.task.SearchTask;
import com.valrinia.abaudit.task.TaskDelete;
import com.valrinia.abaudit.util.QueryBuilder;

import java.io.File;
import java.time.LocalDate;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Search, delete, export and import of the store. */
class StoreTest {
    static final LocalDate DAY = LocalDate.of(2026, 3, 10);

    /**
     * Epoch milliseconds of that day at that hour, in Constants.OFFSET. For example, hour 0 of the
     * day after the to date gives the exclusive upper bound that search uses.
     */
    static long at(LocalDate day, int hour) {
        return day.atTime(hour, 0).toEpochSecond(Constants.OFFSET) * 1000;
    }

    @BeforeAll
    static void start() throws Exception {
        AppFixture.start();
    }

    @BeforeEach
    void rows() throws Exception {
        // Every row is removed first, so each test sees exactly these three rows whatever earlier
        // tests or the scale left. The O'Neil name puts a quote character in the data.
        AppFixture.execute("DELETE FROM couts");
        AppFixture.put(at(DAY, 9), "Ann", "Bob", "R1", 500, 0, "");
        AppFixture.put(at(DAY.plusDays(1), 9), "O'Neil", "Dina", "R2", 500, 0, "");
        AppFixture.put(at(DAY.plusDays(1), 23), "Eve", "Fay", "Front7", 500, 0, "");
    }

    /** Fills a QueryBuilder as CntlCout.searchPressed does and runs it through SearchTask. */
    static List<Long> search(LocalDate from, LocalDate to, String text) throws Exception {
        QueryBuilder builder = new QueryBuilder();
        // A null bound means open: 0 for from and Long.MAX_VALUE for to. The upper bound is
        // midnight after the to day, so with to = DAY + 1 the row at 23:00 on that day is still
        // inside.
        builder.from(from == null ? 0 : at(from, 0));
        builder.to(to == null ? Long.MAX_VALUE : at(to.plusDays(1), 0));
        builder.search(text.trim());
        SearchTask task = new SearchTask(builder.build());
        // run() executes the task on this thread, so get() returns at once with its result or
        // throws its failure.
        task.run();
        return task.get().stream().map(AuditBase::getDate).toList();
    }

    @Test
    void searchByDateRangeTextOrNothing() throws Exception {
        long first = at(DAY, 9), second = at(DAY.plusDays(1), 9), third = at(DAY.plusDays(1), 23);
        // Results come newest first, so the 23:00 row precedes the 09:00 row.
        assertEquals(List.of(third, second), search(DAY.plusDays(1), DAY.plusDays(1), ""));
        assertEquals(List.of(first), search(null, DAY, ""));
        // The text is trimmed and matched regardless of case: " ann " finds Ann, "front" finds
        // Front7, and "o'neil" matches a value that contains a quote.
        assertEquals(List.of(first), search(null, null, " ann "));
        assertEquals(List.of(second), search(null, null, "dina"));
        assertEquals(List.of(third), search(null, null, "front"));
        assertEquals(List.of(second), search(null, null, "o'neil"));
        // The range and the text combine: Eve's row lies outside DAY, so the result is empty.
        assertEquals(List.of(), search(DAY, DAY, "eve"));
        assertEquals(List.of(third, second, first), search(null, null, ""));
    }

    @Test
    void deleteRemovesExactlyTheGivenCloseouts() throws Exception {
        List<Closeout> all = DataIO.getCloseouts(null);
        // Deletes the first and last closeouts in the order the store returns them, so only the
        // middle one may remain.
        new TaskDelete(List.of(all.get(0), all.get(2))).run();
        assertEquals(List.of(all.get(1).getDate()), search(null, null, ""));
    }

    @Test
    void exportThenImportMergesWithoutDuplicates() throws Exception {
        // The nanoTime suffix gives each run a new file name.
        File file = new File(Constants.DIR_TMP, "export-" + System.nanoTime() + ".db");
        ExportDBTask export = new ExportDBTask(file);
        export.run();
        export.get();
        AppFixture.execute("DELETE FROM couts");
        // Importing the same file twice still leaves three rows, so an import merges into the
        // store rather than adding copies.
        for (int i = 0; i < 2; i++) {
            ImportDBTask task = new ImportDBTask(file);
            task.run();
            task.get();
            assertEquals(3, DataIO.getCloseouts(null).size());
        }
        // Exporting onto an existing file is expected to fail, with the failure coming out of
        // get() as an ExecutionException.
        ExportDBTask again = new ExportDBTask(file);
        again.run();
        assertThrows(ExecutionException.class, again::get);
        assertTrue(file.delete());
    }
}
