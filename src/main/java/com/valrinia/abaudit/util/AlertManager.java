package com.valrinia.abaudit.util;

import com.valrinia.abaudit.Main;
import com.valrinia.abaudit.contract.Constants;

import java.io.File;
import java.io.IOException;
import java.util.Optional;
import java.util.logging.Level;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.stage.FileChooser;

/**
 * WRAPPER for all dialogs and choosers.
 *
 */
public class AlertManager {

    /**
     * display custom {@link Alert} <br>
     * Ensure run in a thread-safe manner. With {@link Platform#runLater(java.lang.Runnable) }.
     *
     * @param title for the message
     * @param content text for the message
     * @param type of the message
     */
    public static void showAlert(String title, String content, Alert.AlertType type) {
        // From a background thread the alert is reposted to the FX thread, and this call returns
        // at once without waiting for it.
        if (Platform.isFxApplicationThread()) {
            Alert alert = new Alert(type);
            alert.initOwner(Main.STAGE);
            alert.setTitle(title);
            alert.setHeaderText(content);
            alert.setGraphic(null);
            alert.showAndWait();
        } else {
            Platform.runLater(() -> {
                showAlert(title, content, type);
            });
        }
    }

    /**
     * display custom confirmation {@link Alert}.
     *
     * @param title for the message
     * @param content text for the message
     * @return {@literal true} if user accept
     */
    public static boolean showConfAlert(String title, String content) {
        // Must run on the FX thread. Closing the dialog or pressing any button other than OK
        // returns false.
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle(title);
        alert.setHeaderText(content);
        alert.initOwner(Main.STAGE);
        Optional<ButtonType> of = alert.showAndWait();
        return of.isPresent() && of.get() == ButtonType.OK;
    }

    /**
     * display custom {@link FileChooser} in SAVE mode. Also remembers the directory
     * selected which will be used as default directory for next save.
     *
     * @param title the dialog title
     * @param extension the desire extension
     * @return the save location
     */
    public static File saveFileDialog(String title, String extension) {
        FileChooser chooser = new FileChooser();
        chooser.setTitle(title);
        // The suggested name is the current epoch milliseconds plus the extension, e.g.
        // 1234567890123.csv.
        chooser.setInitialFileName(System.currentTimeMillis() + extension);
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(title, "*" + extension));
        // aba.chooser holds the last used folder and is saved at exit with the other aba
        // properties. A folder that no longer exists falls back to the chooser's default.
        File lastlocation = new File(System.getProperty(Constants.PROP_CHOOSER, System.getProperty("user.home")));
        if (lastlocation.exists()) {
            chooser.setInitialDirectory(lastlocation);
        }
        File result = chooser.showSaveDialog(Main.STAGE);
        if (result != null) {
            // Cancelling returns null and leaves the remembered folder unchanged.
            System.setProperty(Constants.PROP_CHOOSER, result.getParentFile().getAbsolutePath());
        }
        return result;
    }

    /**
     * display custom {@link FileChooser} in OPEN mode. Also remembers the directory
     * selected which will be used as default directory for next time.
     *
     * @param title the dialog title
     * @param extension the desire extension
     * @return the file to open
     */
    public static File selectFileDialog(String title, String extension) {
        FileChooser chooser = new FileChooser();
        chooser.setTitle(title);
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(title, "*" + extension));
        File lastlocation = new File(System.getProperty(Constants.PROP_CHOOSER, System.getProperty("user.home")));
        if (lastlocation.exists()) {
            chooser.setInitialDirectory(lastlocation);
        }
        File result = chooser.showOpenDialog(Main.STAGE);
        // Cancelling returns null and leaves the remembered folder unchanged.
        if (result != null) {
            System.setProperty(Constants.PROP_CHOOSER, result.getParentFile().getAbsolutePath());
        }
        return result;
    }

    /**
     * show connection dialog to connect/switch DB
     */
    public static void showConnDialog() {
        Alert alert = new Alert(Alert.AlertType.NONE);
        alert.initOwner(Main.STAGE);
        alert.setTitle("Connect");
        try {
            // The FXML root must be a DialogPane. If loading fails, the error is logged and no
            // dialog is shown.
            alert.setDialogPane(FXMLLoader.load(AlertManager.class
                    .getResource("/com/valrinia/absuite/DialogConn.fxml")));

            alert.showAndWait();
        } catch (IOException e) {
            AppLogger.getInstance().log("loading dialog conn", AlertManager.class.getName(), Level.SEVERE);
        }
    }
}
