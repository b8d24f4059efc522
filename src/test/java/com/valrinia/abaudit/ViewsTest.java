/*
 * Drives the main window as a user would: switching views, browsing the closeout table, searching,
 * deleting after confirmation, printing an empty table and toggling the bell. Rows go straight
 * into the store, and reload then flips DataIO.sTriggerRefresh and waits for the table to show
 * them. The start-up test carries @Order(1), so it runs first, while the window is in its initial
 * state.
 */
package com.valrinia.abaudit;

import com.valrinia.abaudit.model.AuditBase;
import com.valrinia.abaudit.model.Closeout;
import com.valrinia.abaudit.persistence.DataIO;

import java.util.List;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.shape.SVGPath;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static com.valrinia.abaudit.AppFixture.click;
import static com.valrinia.abaudit.AppFixture.fx;
import static com.valrinia.abaudit.AppFixture.node;
import static com.valrinia.abaudit.AppFixture.put;
import static com.valrinia.abaudit.AppFixture.waitFor;
import static com.valrinia.abaudit.StoreTest.DAY;
import static com.valrinia.abaudit.StoreTest.at;
import static com.valrinia.abaudit.contract.Constants.BELL;
import static com.valrinia.abaudit.contract.Constants.BELL_OFF;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The window and its views, driven as a user does. */
@Order(1)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ViewsTest {
    /**
     * Assigned only in reload. JUnit makes a new instance for each test method by default, so only
     * a test that calls reload first may use it.
     */
    TableView<Closeout> mTable;

    @BeforeAll
    static void start() throws Exception {
        AppFixture.start();
    }

    static Node center() throws Exception {
        // The scene root is cast to BorderPane; its center is the node of the current view, which
        // tests compare by identity.
        return fx(() -> ((BorderPane) Main.STAGE.getScene().getRoot()).getCenter());
    }

    /** Empties the store, puts the rows and fires the store's reload signal, as an import does. */
    void reload(int rows) throws Exception {
        AppFixture.execute("DELETE FROM couts");
        // rows 1, 2 and 3 add Ann, Carl and Carla on successive days. Carla has expected 0, a
        // pickup of 100 and a denomination string.
        if (rows > 0) put(at(DAY, 9), "Ann", "Bob", "R1", 480, 0, "");
        if (rows > 1) put(at(DAY.plusDays(1), 9), "Carl", "Dina", "R2", 520, 0, "");
        if (rows > 2) put(at(DAY.plusDays(2), 9), "Carla", "Fay", "R3", 0, 100, "$20:5:100.00:c25:4:1.00");
        mTable = node("vTableCout");
        fx(() -> {
            // Negating the value always changes it, so listeners fire whatever it held. The flip
            // goes through fx, so the listeners run on the FX thread.
            DataIO.sTriggerRefresh.set(!DataIO.sTriggerRefresh.get());
            return null;
        });
        // Waits until the table shows exactly the number of rows just written.
        waitFor(() -> mTable.getItems().size() == rows);
    }

    static String text(String id) throws Exception {
        // The id must name a Label, or the assignment throws a ClassCastException.
        Label label = node(id);
        return fx(label::getText);
    }

    @Test
    @Order(1)
    void startShowsTitleAndCloseouts() throws Exception {
        assertEquals("ABAudit " + System.getProperty("app.version"), fx(() -> Main.STAGE.getTitle()));
        assertNotNull(System.getProperty("app.version"));
        // The table's parent being the center shows the count view comes up first.
        assertSame(node("vTableCout").getParent(), center());
        assertEquals("Scale-ON", text("vConnStatus"));
    }

    @Test
    void viewsSwitchAndComeBackTheSame() throws Exception {
        // Views are kept once built: returning to count or settings gives the very same node,
        // checked with assertSame.
        Node cout = center();
        click("m_setting");
        Node setting = center();
        assertNotNull(node("vBoxPaper"));
        click("m_help");
        assertNotNull(node("link_guide"));
        click("m_cout");
        assertSame(cout, center());
        click("m_setting");
        assertSame(setting, center());
        // Ends on the count view, so later tests find vTableCout in the scene.
        click("m_cout");
    }

    @Test
    void browseShowsNewestFirstWithDetailsAndSums() throws Exception {
        reload(3);
        // After a reload the first row, the newest, is selected.
        waitFor(() -> mTable.getSelectionModel().getSelectedIndex() == 0);
        assertEquals(List.of(at(DAY.plusDays(2), 9), at(DAY.plusDays(1), 9), at(DAY, 9)),
                fx(() -> mTable.getItems().stream().map(AuditBase::getDate).toList()));
        TextArea area = node("vAreaPreview");
        String preview = fx(area::getText);
        // The preview shows the details of the selected row, Carla's, with each denomination on
        // its own line.
        assertEquals(fx(() -> mTable.getItems().get(0).getDetails()), preview);
        assertTrue(preview.contains("pickup: $100.00"), preview);
        assertTrue(preview.contains(" $20 x   5 = $100.00\n c25 x   4 = $1.00\n"), preview);
        // The sums fit each row counting take 300 + bank 200 + pickup: Ann's 500 against 480 is
        // $20 over, Carl's 500 against 520 is $20 short, and 500 + 500 + 600 gives the $1,600
        // total. Carla's row, with expected 0, adds to neither over nor short.
        assertEquals("$20.00 [over]", text("vLabelOver"));
        assertEquals("$20.00 [short]", text("vLabelShort"));
        assertEquals("$1,600.00 [total]", text("vLabelTotal"));
        assertEquals("Items: 3", text("vLabelItems"));
    }

    @Test
    void searchAndClearThroughTheView() throws Exception {
        reload(3);
        DatePicker from = node("vPickerFrom"), to = node("vPickerTo");
        TextField field = node("vFieldSearch");
        fx(() -> {
            from.setValue(DAY.plusDays(1));
            to.setValue(DAY.plusDays(1));
            field.setText(" car ");
            return null;
        });
        click("l_search");
        // Both pickers on DAY + 1 and the text " car " leave only Carl; Carla also matches the
        // text but lies on the next day.
        waitFor(() -> mTable.getItems().size() == 1 && mTable.getItems().get(0).getManager().equals("Carl"));
        click("l_clear");
        // Clear empties both pickers and the search field.
        assertNull(fx(from::getValue));
        assertNull(fx(to::getValue));
        assertEquals("", fx(field::getText));
    }

    void pressDelete() {
        // The key event is fired without waiting for its handler, so the test thread stays free to
        // answer the dialog that the key opens.
        Platform.runLater(() -> Event.fireEvent(mTable,
                new KeyEvent(KeyEvent.KEY_RELEASED, "", "", KeyCode.DELETE, false, false, false, false)));
    }

    @Test
    void deleteAfterConfirmationOnly() throws Exception {
        reload(3);
        fx(() -> {
            // selectRange excludes its end, so indices 0 and 1 are selected. These are the two
            // newest rows, hence [2] in the header and Ann as the row left after deleting.
            mTable.getSelectionModel().selectRange(0, 2);
            return null;
        });
        pressDelete();
        assertEquals("Delete selected counts ? [2]", AppFixture.answer(ButtonType.CANCEL));
        // Cancelling leaves all three rows.
        assertEquals(3, (int) fx(() -> mTable.getItems().size()));
        pressDelete();
        AppFixture.answer(ButtonType.OK);
        waitFor(() -> mTable.getItems().size() == 1 && DataIO.getCloseouts(null).size() == 1);
        assertEquals("Ann", DataIO.getCloseouts(null).get(0).getManager());
    }

    @Test
    void printOfAnEmptyTableSaysSo() throws Exception {
        reload(0);
        // The print item is the first item of the first .menu-button in the scene; its id is
        // checked to confirm the right item was found.
        MenuItem print = fx(() -> ((MenuButton) mTable.getScene().lookup(".menu-button")).getItems().get(0));
        assertEquals("m_print", print.getId());
        // Fired without waiting, because it opens a dialog that the test answers next.
        Platform.runLater(print::fire);
        assertEquals("Table is empty", AppFixture.answer(ButtonType.OK));
    }

    @Test
    void bellTurnsOffAndOnAndSwapsTheIcon() throws Exception {
        SVGPath bell = node("m_bell");
        // The bell counts as on when the property is unset. Because of the two clicks, the test
        // works from either state and leaves the setting as it found it.
        boolean on = System.getProperty("aba.bell", "on").equals("on");
        assertEquals(on ? BELL : BELL_OFF, fx(bell::getContent));
        click("m_bell");
        assertEquals(on ? "off" : "on", System.getProperty("aba.bell"));
        assertEquals(on ? BELL_OFF : BELL, fx(bell::getContent));
        click("m_bell");
        assertEquals(on ? "on" : "off", System.getProperty("aba.bell"));
        assertEquals(on ? BELL : BELL_OFF, fx(bell::getContent));
    }
}
