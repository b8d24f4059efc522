/*
 * Main window controller that mirrors app-wide state into its widgets and routes menu clicks. On
 * initialize it picks the bell icon from the bell system property and binds the progress bar and
 * two labels to static properties. It also starts an update check on the shared executor, which
 * enables the updates label when the check returns true. Other code drives those properties
 * through the static methods at the bottom, so values set before initialize still show once bound.
 */
package com.valrinia.abaudit;

import com.valrinia.abaudit.task.UpdateCheckTask;
import com.valrinia.abaudit.util.AppLogger;
import com.valrinia.abaudit.util.SoundBox;

import java.net.URL;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;

import javafx.application.Platform;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.input.MouseEvent;
import javafx.scene.shape.SVGPath;

import static com.valrinia.abaudit.contract.Constants.BELL;
import static com.valrinia.abaudit.contract.Constants.BELL_OFF;
import static com.valrinia.abaudit.contract.Constants.PROP_BELL;
import static com.valrinia.abaudit.contract.Constants.URL_UPDATE_FILE;
import static com.valrinia.abaudit.contract.Constants.VIEW_COUT;
import static com.valrinia.abaudit.contract.Constants.VIEW_HELP;
import static com.valrinia.abaudit.contract.Constants.VIEW_SETTING;

public class MainCntl implements Initializable {

    @FXML
    private SVGPath vPathBell;
    @FXML
    private Label vLabelUpdates;
    @FXML
    private Label vConnStatus;
    @FXML
    private Label vLabelFeedback;
    @FXML
    private ProgressBar vBarProgress;

    /**
     * Count of jobs in progress; the bar stays visible while it is above zero, so each runningUp
     * needs a matching runningDown.
     */
    private static final IntegerProperty PROP_RUNNING = new SimpleIntegerProperty(0);
    private static final StringProperty PROP_SEARCH_FEEDBACK = new SimpleStringProperty("");
    private static final StringProperty PROP_CONN_STATUS = new SimpleStringProperty("");

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // An unset property counts as on, so the bell starts enabled.
        vPathBell.setContent(System.getProperty(PROP_BELL, "on").equals("on") ? BELL : BELL_OFF);

        // set binding
        vBarProgress.visibleProperty().bind(PROP_RUNNING.greaterThan(0));
        vLabelFeedback.textProperty().bind(PROP_SEARCH_FEEDBACK);
        vConnStatus.textProperty().bind(PROP_CONN_STATUS);

        // run check update
        var vTask = new UpdateCheckTask();
        // get() returns at once here because the task has already succeeded; the catch only logs,
        // leaving the label disabled.
        vTask.setOnSucceeded(e -> {
            try {
                if (vTask.get())
                    vLabelUpdates.setDisable(false);
            } catch (InterruptedException | ExecutionException ex) {
                AppLogger.getInstance().log(ex.getMessage(), MainCntl.class.getName(), Level.SEVERE);
            }
        });
        Main.EXECUTOR_SERVICE.execute(vTask);
    }

    @FXML
    private void itemPressed(MouseEvent me) {
        me.consume();
        // Dispatches on the fx:id of the clicked node; ids not listed do nothing.
        switch (((Node) me.getSource()).getId()) {
            case "m_help" ->
            {
                Main.setView(VIEW_HELP);
                vPathBell.requestFocus();
            }
            case "m_bell" ->
            {
                // Toggles the stored setting and the icon together; the sound plays only when
                // turning the bell back on.
                if (System.getProperty(PROP_BELL, "on").equals("on")) {
                    System.setProperty(PROP_BELL, "off");
                    vPathBell.setContent(BELL_OFF);
                } else {
                    System.setProperty(PROP_BELL, "on");
                    vPathBell.setContent(BELL);

                    // play sound as feedback
                    SoundBox.playSound(SoundBox.Sound.MONEY_BELL);
                }
            }
            case "m_cout" ->
                Main.setView(VIEW_COUT);
            case "m_setting" ->
            {
                Main.setView(VIEW_SETTING);
                vPathBell.requestFocus();
            }
            // Passes the update file location to the system as an ms-appinstaller URI.
            case "m_update" ->
                Main.HOST_SERVICES.showDocument("ms-appinstaller:?source=" + URL_UPDATE_FILE);
        }
    }

    /**
     * Changes the counter on the calling thread, unlike the two methods below, which move their
     * writes to the FX thread when needed.
     */
    public static void runningUp() {
        PROP_RUNNING.setValue(PROP_RUNNING.get() + 1);
    }

    public static void runningDown() {
        PROP_RUNNING.setValue(PROP_RUNNING.get() - 1);
    }

    /**
     * Writes directly when already on the FX application thread, otherwise queues the write with
     * runLater, because the bound label must change on that thread.
     */
    public static void searchFeedback(String message) {
        if (Platform.isFxApplicationThread())
            PROP_SEARCH_FEEDBACK.setValue(message);
        else
            Platform.runLater(() -> PROP_SEARCH_FEEDBACK.setValue(message));
    }

    /**
     * Same thread handling as searchFeedback, for the connection status label.
     */
    public static void connStatus(String status) {
        if (Platform.isFxApplicationThread())
            PROP_CONN_STATUS.setValue(status);
        else
            Platform.runLater(() -> PROP_CONN_STATUS.setValue(status));
    }

}
