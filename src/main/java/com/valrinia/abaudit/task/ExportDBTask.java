package com.valrinia.abaudit.task;

import com.valrinia.abaudit.persistence.DataIO;

import java.io.File;

import javafx.concurrent.Task;

/**
 * delegate the backup task
 *
 */
public class ExportDBTask extends Task<Void> {

    private final File TARGET;

    /**
     *
     * @param target where to save the export file
     */
    public ExportDBTask(File target) {
        TARGET = target;
    }

    /**
     * Runs off the FX thread; any exception from the backup becomes the task's failure.
     */
    @Override
    protected Void call() throws Exception {
        DataIO.backupDB(TARGET);
        return null;

    }

}
