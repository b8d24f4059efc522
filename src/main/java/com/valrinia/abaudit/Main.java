package com.valrinia.abaudit;

import com.valrinia.abaudit.contract.Constants;
import com.valrinia.abaudit.net.MulticastListener;
import com.valrinia.abaudit.persistence.DataIO;
import com.valrinia.abaudit.persistence.FileIO;
import com.valrinia.abaudit.util.AppLogger;

import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;

import javafx.application.Application;
import javafx.application.HostServices;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import javax.swing.JOptionPane;

/**
 * Main class. Entry of app
 */
public class Main extends Application {
    // Reusable Services
    public static final ExecutorService EXECUTOR_SERVICE = Executors.newCachedThreadPool();
    /**
     * STAGE is set in start. It is null before the window exists.
     */
    public static Stage STAGE;
    public static HostServices HOST_SERVICES;

    private static BorderPane APP_ROOT;

    /**
     * Views are loaded once and kept, so switching back to a view keeps its controller and state.
     */
    private static final Map<String, Parent> VIEWS = new HashMap<>();

    private MulticastListener mMulticastListener;

    // App components
    @Override
    public void init() throws Exception {
        super.init();
        HOST_SERVICES = getHostServices();

        // The listener runs on the shared pool for the whole session and is closed in stop.
        mMulticastListener = new MulticastListener();
        EXECUTOR_SERVICE.execute(mMulticastListener);

        // Properties are loaded in init, before start builds any view, so settings like aba.paper
        // are in place when controllers initialize.
        FileIO.loadProperties();
    }

    @Override
    public void start(Stage stage) throws IOException {
        STAGE = stage;

        // Parent points to the BorderPane set as root of Main scene
        APP_ROOT = FXMLLoader.load(getClass().getResource("/com/valrinia/abaudit/Main.fxml"));
        Scene scene = new Scene(APP_ROOT);
        // Set the default view
        setView(Constants.VIEW_COUT);
        // Get application stylesheets
        scene.getStylesheets().add(getClass().getResource("/style/style.css").toExternalForm());

        stage.setScene(scene);
        stage.setMinWidth(1100);
        stage.setMinHeight(700);
        stage.getIcons().addAll( //
                new Image(Main.class.getResourceAsStream("/img/ab256.png")), //
                new Image(Main.class.getResourceAsStream("/img/ab48.png")), //
                new Image(Main.class.getResourceAsStream("/img/ab32.png")), //
                new Image(Main.class.getResourceAsStream("/img/ab16.png")));
        refreshTitle();
        stage.show();
    }

    @Override
    public void stop() throws Exception {
        // Save app properties
        FileIO.storeProperties();

        try {
            // The listener is closed before shutdown, because shutdown does not stop tasks that
            // are still running.
            mMulticastListener.close();
        } catch (IOException e) {
            AppLogger.getInstance().log(e.getMessage(), getClass().getName(), Level.SEVERE);
        }
        EXECUTOR_SERVICE.shutdown();
        super.stop();
    }

    private void refreshTitle() {
        STAGE.setTitle("ABAudit " + System.getProperty(Constants.PROP_VERSION, "0.0.0"));
    }


    public static void main(String[] args) {
        // Keep temp files (sqlite journals etc) in the app's tmp dir
        System.setProperty("java.io.tmpdir", Constants.DIR_TMP);
        // Both temp-dir properties must be set before touchDB, the first SQLite use.
        System.setProperty("org.sqlite.tmpdir", Constants.DIR_TMP);

        try {
            // Directories are created before the database. Any failure exits with status 1 before
            // JavaFX starts, which is why a Swing dialog is used here.
            FileIO.touchDirs();
            DataIO.touchDB();
        } catch (IOException | SQLException e) {
            // Report to stdout just in case
            System.out.println(">" + e.getMessage());
            JOptionPane.showMessageDialog(null, "Unable to initilize App files", "App Initialization Error", JOptionPane.ERROR_MESSAGE);
            System.exit(1);
        }

        launch();
    }

    /**
     * Sets the center of the root BorderPane to the given view, loading and
     * caching it on first use. If the view cannot be loaded a Label is shown
     * instead.
     *
     * @param viewFileName View to be loaded. Should provide file name only
     */
    public static void setView(String viewFileName) {
        Parent view = VIEWS.get(viewFileName);
        if (view == null) { // View not cached
            try {
                // Add view to VIEWS
                view = FXMLLoader.load(Main.class.getResource("/com/valrinia/abaudit/" + viewFileName));
                VIEWS.put(viewFileName, view);
            } catch (IOException | NullPointerException e) {
                view = new Label("Unable to load view: " + viewFileName);
            }
        }

        // APP_ROOT is assigned in start, so calling this earlier fails.
        APP_ROOT.setCenter(view);
    }
}
