/*
 * Runs a closeout search as a background task: it passes the stored query string to
 * DataIO.getCloseouts and returns that list as the task's value.
 */
package com.valrinia.abaudit.task;

import com.valrinia.abaudit.model.Closeout;
import com.valrinia.abaudit.persistence.DataIO;

import java.util.List;

import javafx.concurrent.Task;

/**
 * delegate search button.
 *
 */
public class SearchTask extends Task<List<Closeout>> {

    private final String QUERY;

    /**
     * initialize search task.
     *
     * @param query
     */
    public SearchTask(String query) {
        QUERY = query;
    }

    @Override
    protected List<Closeout> call() {
        return DataIO.getCloseouts(QUERY);
    }

}
