package com.valrinia.abaudit.task;

import com.valrinia.abaudit.persistence.DataIO;

import java.io.File;

import javafx.concurrent.Task;

/**
 * delegate import button.
 *
 */
public class ImportDBTask extends Task<Void> {

    private final File TARGET;

    /**
     *
     * @param target where to read the import file from
     */
    public ImportDBTask(File target) {
        TARGET = target;
    }

    /**
     * Runs off the FX thread; any exception from the import becomes the task's failure.
     */
    @Override
    protected Void call() throws Exception {
        DataIO.importDB(TARGET);
        return null;

    }

}
