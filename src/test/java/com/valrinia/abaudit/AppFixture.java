/*
 * Starts the application once per JVM and then drives it from test threads. An HTTPS server on
 * loopback port 443 answers the update-manifest path with the status and body held in the static
 * fields. Main.main then runs on its own thread until its window shows. Helpers queue work on the
 * JavaFX application thread and block for the result. start must run first, because node and click
 * dereference Main.STAGE, which start waits to see set. execute and put write rows straight into
 * the couts table over JDBC, outside the UI.
 */
package com.valrinia.abaudit;

import com.valrinia.abaudit.contract.Constants;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Window;

import static org.junit.jupiter.api.Assertions.fail;

/**
 * Starts the program once per test JVM through Main.main, and drives it on the FX thread.
 */
public final class AppFixture {
    /**
     * Read and written only inside the synchronized start, so each later call from another test
     * class returns at once. The server is therefore bound and Main launched only once, and a
     * second bind to port 443 would throw.
     */
    private static boolean sStarted;
    /** What the update server answers, from before the program starts: status and body. */
    public static volatile int sUpdateStatus = 200;
    /**
     * Both fields are volatile because the server's handler thread reads them while test threads
     * write them. UpdateTest.check writes both and puts the status back to 200 afterwards.
     */
    public static volatile String sUpdateBody = "Version=\"002.000.000.0\"";

    /** Plays updates.example on 127.0.0.1:443 with the stand-in's certificate, the JVM's trust store. */
    static void serveUpdates() throws Exception {
        // The trust store named by javax.net.ssl.trustStore also serves as the server's key store,
        // opened with the same password. If either property is unset, getProperty returns null and
        // this line throws a NullPointerException.
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(KeyStore.getInstance(new File(System.getProperty("javax.net.ssl.trustStore")), password), password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        // Only key managers are passed; the null trust managers and null random source select the
        // JDK defaults.
        ssl.init(keys.getKeyManagers(), null, null);
        // Binds to loopback only, on port 443; a backlog of 0 lets the system choose the queue
        // length.
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        // Only this path has a handler, so any other path gets the server's default 404. The
        // fields are read on each request, so a change takes effect on the next request.
        server.createContext("/absuite/abaudit.appinstaller", exchange -> {
            // getBytes uses the platform charset, and the byte count, not the character count, is
            // sent as the content length so that it matches what is written.
            byte[] body = sUpdateBody.getBytes();
            exchange.sendResponseHeaders(sUpdateStatus, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    /**
     * Synchronized, so that test classes starting in parallel still launch the program only once.
     */
    public static synchronized void start() throws Exception {
        if (sStarted) return;
        // The server is up before Main runs, so any update check the program makes at start-up
        // finds it.
        serveUpdates();
        new Thread(() -> Main.main(new String[0])).start();
        // Polls up to 300 times at 100 ms, about 30 s, for STAGE to be set. If it is still null,
        // the isShowing call below throws inside fx, and the failure comes back as an
        // ExecutionException.
        for (int i = 0; i < 300 && Main.STAGE == null; i++) Thread.sleep(100);
        waitFor(() -> Main.STAGE.isShowing());
        // Set only after the window shows, so a start that failed is not recorded as done.
        sStarted = true;
    }

    /**
     * Queues the job on the FX thread and blocks the caller for up to 20 s. A job's exception
     * comes back wrapped in an ExecutionException, and a timeout throws a TimeoutException. Called
     * from the FX thread itself, the queued task cannot run until this call has timed out.
     */
    public static <T> T fx(Callable<T> job) throws Exception {
        FutureTask<T> task = new FutureTask<>(job);
        Platform.runLater(task);
        return task.get(20, TimeUnit.SECONDS);
    }

    /**
     * Evaluates the condition on the FX thread up to 100 times with 100 ms pauses, about 10 s plus
     * the checks themselves, and then fails the test. An exception thrown by the condition is not
     * caught and ends the wait at once.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100; i++) {
            if (fx(condition)) return;
            Thread.sleep(100);
        }
        fail("condition not met within 10 s");
    }

    /**
     * lookup takes a CSS id selector and returns null when no node has that id. The cast is
     * unchecked, so a wrong type shows up as a ClassCastException where the caller assigns the
     * result.
     */
    public static <T extends Node> T node(String id) throws Exception {
        //noinspection unchecked
        return fx(() -> (T) Main.STAGE.getScene().lookup("#" + id));
    }

    /** Fires a primary click on the node with that id in the window. */
    public static void click(String id) throws Exception {
        Node node = node(id);
        fx(() -> {
            // Fires only MOUSE_CLICKED, at 0,0, with click count 1, the primary button down and
            // the event marked synthesized. No press or release comes before it, so only handlers
            // on clicks see it.
            Event.fireEvent(node, new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                    false, false, false, false, true, false, false, true, false, false, null));
            return null;
        });
    }

    /** Waits for a dialog, presses the given button and returns the dialog's header. */
    public static String answer(ButtonType button) throws Exception {
        // A one-element array carries the header out of the lambda, because a captured local must
        // be effectively final.
        String[] header = new String[1];
        waitFor(() -> {
            // Every window is scanned because a dialog opens as its own window; the first showing
            // window whose root is a DialogPane is taken.
            for (Window w : Window.getWindows())
                if (w.isShowing() && w.getScene().getRoot() instanceof DialogPane pane) {
                    // The header is read before the button fires, since firing can close the
                    // dialog. If the dialog lacks that button type, lookupButton gives null and
                    // fire throws inside fx.
                    header[0] = pane.getHeaderText();
                    ((Button) pane.lookupButton(button)).fire();
                    return true;
                }
            return false;
        });
        return header[0];
    }

    /**
     * Opens a new connection to Constants.URL_COUTS for each call and binds the values to the
     * placeholders by position, starting at 1. JDBC connections commit automatically by default,
     * so the program sees the change at once.
     */
    public static void execute(String sql, Object... values) throws Exception {
        try (Connection conn = DriverManager.getConnection(Constants.URL_COUTS);
             PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) ps.setObject(i + 1, values[i]);
            ps.executeUpdate();
        }
    }

    /** Puts one closeout in the store: take 300, bank 200, the given pickup and expected. */
    public static void put(long date, String manager, String cashier, String register, double expected,
                           double pickup, String denom) throws Exception {
        // An INSERT without a column list depends on couts having exactly these 16 columns in this
        // order. The seven placeholders take date, manager, cashier, register, expected, pickup
        // and denom, in that order.
        execute("INSERT INTO couts VALUES('', ?, '', '', 0, '', ?, ?, ?, 0, ?, 200, ?, 300, 5, ?)",
                date, manager, cashier, register, expected, pickup, denom);
    }
}
