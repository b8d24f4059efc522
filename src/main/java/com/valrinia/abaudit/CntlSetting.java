/*
 * Settings view controller for the paper type and for database export and import. The paper choice
 * is kept in the PROP_PAPER system property, which the combo box reads at startup and rewrites on
 * every change. Export and import each ask for a file, run a background task and disable their
 * link while the task runs. The busy indicator is raised with runningUp and lowered on success or
 * failure, and a dialog reports the result.
 */
package com.valrinia.abaudit;

import com.valrinia.abaudit.contract.Constants;
import com.valrinia.abaudit.contract.TypePaper;
import com.valrinia.abaudit.task.ExportDBTask;
import com.valrinia.abaudit.task.ImportDBTask;
import com.valrinia.abaudit.util.AlertManager;

import java.io.File;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.input.MouseEvent;

/**
 * FXML controller for the settings view
 */
public class CntlSetting implements Initializable {
    @FXML
    private ComboBox<TypePaper> vBoxPaper;
    @FXML
    private Hyperlink vLinkExport, vLinkImport;

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        vBoxPaper.getItems().addAll(TypePaper.values());
        // The stored property must be the name of a TypePaper constant, since valueOf accepts
        // nothing else; when the property is unset, LETTER is used.
        vBoxPaper.getSelectionModel().select(TypePaper.valueOf(System.getProperty(Constants.PROP_PAPER, "LETTER")));
        // Stores the enum name, the same form that valueOf reads back above.
        vBoxPaper.getSelectionModel().selectedItemProperty().addListener(observable -> System.setProperty(
                Constants.PROP_PAPER, vBoxPaper.getSelectionModel().getSelectedItem().name()));
    }

    @FXML
    private void itemPressed(MouseEvent event) {
        event.consume();
        // Dispatches on the fx:id of the clicked link; other ids are ignored.
        switch (((Node) event.getSource()).getId()) {
            case "link_export":
                exportDB();
                break;
            case "link_import":
                importDB();
                break;
        }
    }

    private void exportDB() {
        File file = AlertManager.saveFileDialog("Export SQLite", ".db");
        // A cancelled dialog returns null, and nothing is started.
        if (file == null) return;

        ExportDBTask task = new ExportDBTask(file);
        // Both handlers unbind the link's disable state, lower the indicator and report the
        // outcome, so they must stay in step with the binding and runningUp below.
        task.setOnSucceeded(event -> {
            vLinkExport.disableProperty().unbind();
            MainCntl.runningDown();
            AlertManager.showAlert("Success", "Database successfuly exported", Alert.AlertType.INFORMATION);
        });
        task.setOnFailed(event -> {
            vLinkExport.disableProperty().unbind();
            MainCntl.runningDown();
            AlertManager.showAlert("Error", task.getException().getMessage(), Alert.AlertType.ERROR);
        });
        vLinkExport.disableProperty().bind(task.runningProperty());
        // Show indicator
        MainCntl.runningUp();
        Main.EXECUTOR_SERVICE.submit(task);

    }

    private void importDB() {
        // Uses an open dialog for an existing file instead of the save dialog used for export;
        // cancel returns null and nothing is started.
        File file = AlertManager.selectFileDialog("Import SQLite", ".db");
        if (file == null) return;

        ImportDBTask task = new ImportDBTask(file);
        task.setOnSucceeded(event -> {
            vLinkImport.disableProperty().unbind();
            MainCntl.runningDown();
            AlertManager.showAlert("Success", "Database successfuly imported", Alert.AlertType.INFORMATION);
        });
        task.setOnFailed(event -> {
            vLinkImport.disableProperty().unbind();
            MainCntl.runningDown();
            AlertManager.showAlert("Error", task.getException().getMessage(), Alert.AlertType.ERROR);
        });
        Main.EXECUTOR_SERVICE.submit(task);
        // Binds after the task is submitted; the handlers above still unbind the link and lower
        // the indicator when the task ends.
        vLinkImport.disableProperty().bind(task.runningProperty());
        // Show indicator
        MainCntl.runningUp();
    }
}
