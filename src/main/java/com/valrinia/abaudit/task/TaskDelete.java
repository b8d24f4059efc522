package com.valrinia.abaudit.task;

import com.valrinia.abaudit.model.AuditBase;
import com.valrinia.abaudit.persistence.DataIO;

import java.util.List;

import javafx.concurrent.Task;

/**
 * delegate delete button.
 *
 */
public class TaskDelete extends Task<Void> {

    private final List<AuditBase> COUTS;

    /**
     * initialize delete task.
     *
     * @param couts want to delete from DB
     */
    public TaskDelete(List<AuditBase> couts) {
        COUTS = couts;
    }

    @Override
    protected Void call() throws Exception {
        DataIO.deleteCloseouts(COUTS);
        return null;
    }

}
