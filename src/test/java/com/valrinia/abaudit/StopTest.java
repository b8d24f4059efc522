/*
 * Checks that the paper size picked in the settings view is written when the program exits and is
 * read back by a fresh FileIO.loadProperties. It calls Platform.exit, so no later test could use
 * the FX thread.
 */
package com.valrinia.abaudit;

import com.valrinia.abaudit.contract.TypePaper;
import com.valrinia.abaudit.persistence.FileIO;

import javafx.application.Platform;
import javafx.scene.control.ComboBox;

import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The paper chosen in the settings view is kept when the window closes. Runs last. */
@Order(Integer.MAX_VALUE)
class StopTest {

    @Test
    void paperIsWrittenOnStopAndReadBack() throws Exception {
        AppFixture.start();
        AppFixture.click("m_setting");
        ComboBox<TypePaper> box = AppFixture.node("vBoxPaper");
        AppFixture.fx(() -> {
            // Selecting LETTER first makes the move to A4 a real change, so a change listener
            // fires even if A4 was already chosen.
            box.getSelectionModel().select(TypePaper.LETTER);
            box.getSelectionModel().select(TypePaper.A4);
            return null;
        });
        assertEquals("A4", System.getProperty("aba.paper"));
        Platform.exit();
        // Polls up to about 10 s for the executor to be shut down, which the test treats as the
        // sign that the stop path has run.
        for (int i = 0; i < 100 && !Main.EXECUTOR_SERVICE.isShutdown(); i++) Thread.sleep(100);
        assertTrue(Main.EXECUTOR_SERVICE.isShutdown());
        System.clearProperty("aba.paper");
        FileIO.loadProperties();
        assertEquals("A4", System.getProperty("aba.paper"));
    }
}
