/*
 * Plays the scale. An SQLite file with an Out table is built, announced by UDP multicast as
 * "prefix:host:port:size", and served once over TCP, so that the listener started in Main.init
 * fetches it and stores the counts. The tests check stored rows and the refresh signal, and the
 * refusal of a wrong prefix, an early repeat, a bad size and a cut transfer. sLastAnnounced lets
 * each announcement wait out the listener's 3 s window after the last one it answered.
 */
package com.valrinia.abaudit.net;

import com.valrinia.abaudit.AppFixture;
import com.valrinia.abaudit.contract.Constants;
import com.valrinia.abaudit.model.Closeout;
import com.valrinia.abaudit.persistence.DataIO;

import java.io.File;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javafx.beans.InvalidationListener;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Counts from the scale, through the listener that Main.init starts. The test plays the scale. */
class ScaleTest {
    /**
     * Epoch milliseconds of the last announcement that a connection answered. It starts at 0, so
     * the first wait is none.
     */
    static long sLastAnnounced;

    @BeforeAll
    static void start() throws Exception {
        AppFixture.start();
    }

    /** An Out file as the scale writes it: date, user, cashier, register, expected, z100, y25. */
    static byte[] outFile(Object[]... records) throws Exception {
        // The file is read into memory and deleted, so only its bytes leave the method.
        File file = new File(Constants.DIR_TMP, "out-" + System.nanoTime() + ".db");
        try (Connection conn = DriverManager.getConnection("jdbc:sqlite:" + file)) {
            // Out has 23 columns, of which only the seven in the INSERT get values; the others
            // stay NULL.
            conn.createStatement().execute("CREATE TABLE Out (create_date INTEGER, user_id TEXT, cas_id TEXT,"
                    + " reg_id TEXT, clear INTEGER, expected REAL, bank REAL, pick_up REAL, take REAL, other_media REAL,"
                    + " z100 REAL, z50 REAL, z20 REAL, z10 REAL, z5 REAL, z2 REAL, z1 REAL,"
                    + " y100 REAL, y50 REAL, y25 REAL, y10 REAL, y5 REAL, y1 REAL)");
            PreparedStatement ps = conn.prepareStatement("INSERT INTO Out (create_date, user_id, cas_id, reg_id,"
                    + " expected, z100, y25) VALUES (?, ?, ?, ?, ?, ?, ?)");
            for (Object[] record : records) {
                for (int i = 0; i < record.length; i++) ps.setObject(i + 1, record[i]);
                ps.executeUpdate();
            }
        }
        // Read after the connection has closed, so the file on disk is complete.
        byte[] bytes = Files.readAllBytes(file.toPath());
        assertTrue(file.delete());
        return bytes;
    }

    /** Serves the first count bytes of data to the one connection that comes, if one comes. */
    static boolean served(ServerSocket server, byte[] data, int count) throws Exception {
        // try (server; ...) closes both the client and the server after one connection, so each
        // server serves at most once. accept waits up to the caller's socket timeout, and a
        // timeout means no one came.
        try (server; Socket client = server.accept()) {
            // Writing only count bytes lets a test send a cut file.
            client.getOutputStream().write(data, 0, count);
            return true;
        } catch (SocketTimeoutException e) {
            return false;
        }
    }

    /** Sends an announcement as the scale does, with TTL 0 so that it stays on this machine. */
    static void announce(String message) throws Exception {
        try (MulticastSocket socket = new MulticastSocket()) {
            socket.setTimeToLive(0);
            byte[] bytes = message.getBytes();
            socket.send(new DatagramPacket(bytes, bytes.length, InetAddress.getByName("224.0.0.28"), 5358));
        }
    }

    /** Waits out the listener's 3 s window, then announces data on a server of its own. */
    static boolean announceAndServe(String prefix, byte[] data, boolean wait) throws Exception {
        // Time left until 3.1 s after the last answered announcement, a little over the 3 s
        // window. For example, last at t and now t + 1000 gives a sleep of 2100 ms.
        long quiet = sLastAnnounced + 3100 - System.currentTimeMillis();
        if (wait && quiet > 0) Thread.sleep(quiet);
        // Port 0 picks a free port, the backlog is 1 and the server binds to loopback; the chosen
        // port goes into the announcement.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        server.setSoTimeout(1500);
        // Taken before announcing, so the window is counted from the announcement, not from the
        // end of serving.
        long now = System.currentTimeMillis();
        announce(prefix + ":127.0.0.1:" + server.getLocalPort() + ":" + data.length);
        // A refused announcement draws no connection, so accept times out after 1.5 s and this
        // returns false.
        boolean served = served(server, data, data.length);
        // Only an answered announcement starts a new window.
        if (served) sLastAnnounced = now;
        return served;
    }

    @Test
    void announcedCountsArriveInTheStoreAndTheTableReloads() throws Exception {
        AppFixture.execute("DELETE FROM couts");
        String longName = "Manager with a name of more than thirty-two letters";
        // The first record has z100 300 and y25 1, stored below as "$100:3:300.00:c25:4:1.00": 3
        // hundreds make 300 and 4 quarters make 1. The second record has zeros and gets an empty
        // string.
        byte[] data = outFile(new Object[]{1_700_000_000_000L, longName, "Cas", "Front1", 600, 300, 1},
                new Object[]{1_700_000_001_000L, "Ann", "Bob", "Back2", 0, 0, 0});
        CountDownLatch refreshed = new CountDownLatch(1);
        InvalidationListener listener = o -> refreshed.countDown();
        // The listener is added before announcing, so the refresh cannot be missed.
        DataIO.sTriggerRefresh.addListener(listener);
        assertTrue(announceAndServe("absuite", data, true));
        assertTrue(refreshed.await(10, TimeUnit.SECONDS));
        DataIO.sTriggerRefresh.removeListener(listener);
        List<Closeout> rows = DataIO.getCloseouts(null);
        assertEquals(2, rows.size());
        // Rows come back newest first, so index 1 is the earlier record, whose manager is cut to
        // its first 32 characters.
        assertEquals(longName.substring(0, 32), rows.get(1).getManager());
        assertEquals("$100:3:300.00:c25:4:1.00", rows.get(1).getDenomValue());
        assertEquals("Back2", rows.get(0).getRegister());
        assertEquals("", rows.get(0).getDenomValue());
    }

    @Test
    void wrongPrefixEarlyRepeatBadSizeAndEarlyCloseAreRefused() throws Exception {
        AppFixture.execute("DELETE FROM couts");
        byte[] data = outFile(new Object[]{1_700_000_000_000L, "Ann", "Bob", "R1", 600, 300, 1});
        // Waiting first keeps the early-repeat rule out of it, so only the wrong prefix is
        // refused. The next call needs no wait, because a refused announcement does not move
        // sLastAnnounced.
        assertFalse(announceAndServe("hello", data, true));
        assertTrue(announceAndServe("absuite", data, false));
        // An immediate repeat, inside the 3 s window, is refused.
        assertFalse(announceAndServe("absuite", data, false));

        for (String size : new String[]{"-1", "many"})
            assertEquals("INPROPER_INPUT", assertThrows(Exception.class,
                    () -> new TCPReceiver("absuite:127.0.0.1:1:" + size)).getMessage());

        byte[] cut = outFile(new Object[]{1_700_000_009_000L, "Cut", "Bob", "R1", 600, 300, 1});
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // Built directly and run on this thread, while another thread serves only half of the
        // file.
        TCPReceiver receiver = new TCPReceiver("absuite:127.0.0.1:" + server.getLocalPort() + ":" + cut.length);
        Thread sender = new Thread(() -> {
            try {
                // This server has no timeout, so accept waits until the receiver connects.
                served(server, cut, cut.length / 2);
            } catch (Exception ignored) {
            }
        });
        sender.start();
        receiver.run();
        // A cut transfer gives false and stores no row.
        assertFalse(receiver.get());
        assertTrue(DataIO.getCloseouts(null).stream().noneMatch(c -> c.getManager().equals("Cut")));
    }
}
