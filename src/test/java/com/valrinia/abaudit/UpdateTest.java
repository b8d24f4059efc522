/*
 * Runs the update check against the HTTPS server that AppFixture starts, steering the outcome
 * through the status and body that server serves. It also clicks the update label and help links
 * and compares the addresses written to the log file named by XDG_OPEN_LOG with those expected.
 */
package com.valrinia.abaudit;

import com.valrinia.abaudit.task.UpdateCheckTask;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javafx.scene.Node;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.valrinia.abaudit.AppFixture.click;
import static com.valrinia.abaudit.AppFixture.node;
import static com.valrinia.abaudit.AppFixture.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Update notice, update launch and help links, against the update server that
 * AppFixture plays and the browser stand-in stubs/xdg-open, which the pom puts first on PATH.
 */
class UpdateTest {

    @BeforeAll
    static void start() throws Exception {
        AppFixture.start();
    }

    /**
     * Serves a manifest with the given version plus ".0" under the given status, runs the check on
     * this thread and returns its answer. Afterwards the status goes back to 200 even if the check
     * throws; the body stays as last set.
     */
    static boolean check(int status, String version) throws Exception {
        AppFixture.sUpdateStatus = status;
        AppFixture.sUpdateBody = "<AppInstaller\n    Version=\"" + version + ".0\"\n    >\n</AppInstaller>\n";
        try {
            UpdateCheckTask task = new UpdateCheckTask();
            task.run();
            return task.get();
        } finally {
            AppFixture.sUpdateStatus = 200;
        }
    }

    @Test
    void updateIsReportedWhenTheServedVersionDiffers() throws Exception {
        Node update = node("m_update");
        // The update label must be enabled before the server is steered.
        waitFor(() -> !update.isDisable());
        String version = System.getProperty("app.version");
        // 999.000.000 differs from the running version, so an update is reported. The running
        // version itself is not reported, and neither is a 404, even when its version differs.
        assertTrue(check(200, "999.000.000"));
        assertFalse(check(200, version));
        assertFalse(check(404, "999.000.000"));
    }

    @Test
    void updateLabelAndHelpLinksOpenTheirAddresses() throws Exception {
        Path opened = Path.of(System.getenv("XDG_OPEN_LOG"));
        // Deleting the log first means only the openings of this test are counted.
        Files.deleteIfExists(opened);
        Node update = node("m_update");
        waitFor(() -> !update.isDisable());
        click("m_update");
        click("m_help");
        click("link_guide");
        click("link_support");
        // Returns to the count view, which later tests expect to find shown.
        click("m_cout");
        List<String> expected = List.of("ms-appinstaller:?source=https://updates.example/suite/app.appinstaller",
                "https://docs.example/uguide/", "https://www.support.example/pages/customer-service");
        // Polls up to about 5 s for three logged lines, since the openings finish outside this
        // thread.
        for (int i = 0; i < 50 && (!Files.exists(opened) || Files.readAllLines(opened).size() < 3); i++)
            Thread.sleep(100);
        // Sorting both lists compares them regardless of the order in which the openings were
        // logged.
        assertEquals(expected.stream().sorted().toList(), Files.readAllLines(opened).stream().sorted().toList());
    }
}
