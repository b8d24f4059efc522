/*
 * Displays closeout records in a table, filters them by date range and search text, and shows
 * over, short and total sums as labels and a three-bar chart. Rows come from DataIO at startup and
 * whenever DataIO.sTriggerRefresh fires; a search replaces them with the result of a background
 * SearchTask. Every reload goes through updateViews, which redraws the chart and selects the first
 * row, and the selection listener fills the preview area with that row's details. Print, PDF and
 * CSV export act on the rows currently in the table, and delete removes the selected rows locally
 * before a background TaskDelete runs.
 */
package com.valrinia.abaudit;

import com.valrinia.abaudit.contract.Constants;
import com.valrinia.abaudit.model.AuditBase;
import com.valrinia.abaudit.model.Closeout;
import com.valrinia.abaudit.persistence.DataIO;
import com.valrinia.abaudit.persistence.FileIO;
import com.valrinia.abaudit.task.PageableItemsTask;
import com.valrinia.abaudit.task.PrintTask;
import com.valrinia.abaudit.task.SearchTask;
import com.valrinia.abaudit.task.TaskDelete;
import com.valrinia.abaudit.util.AlertManager;
import com.valrinia.abaudit.util.AppLogger;
import com.valrinia.abaudit.util.QueryBuilder;
import com.valrinia.abaudit.util.SoundBox;
import com.valrinia.abaudit.util.Strings;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Alert;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;

/**
 * Closeout view controller
 */
public class CntlCout implements Initializable {
    /**
     * Search date bounds; a null value leaves that end of the range open (0 or Long.MAX_VALUE in
     * searchPressed).
     */
    @FXML
    private DatePicker vPickerFrom, vPickerTo;

    @FXML
    private TextField vFieldSearch;
    /**
     * vLabelItems is bound to the row count, vLabelSearch is disabled while a search runs, and the
     * over, short and total labels are rewritten by updateCharts.
     */
    @FXML
    private Label vLabelItems, //
            vLabelSearch, //
            vLabelOver, //
            vLabelShort, //
            vLabelTotal;

    /**
     * Bar chart drawn by updateCharts in a fixed 224 by 162 area.
     */
    @FXML
    private Canvas vCanvasBar;

    /**
     * Shows getDetails of the row reported by the selection model, or nothing when no row is
     * selected.
     */
    @FXML
    private TextArea vAreaPreview;

    @FXML
    private TableView<Closeout> vTableCout;

    @FXML
    private TableColumn<Closeout, Long> vColDate;
    @FXML
    private TableColumn<Closeout, String> vColMngr, vColCashier, vColReg;
    @FXML
    private TableColumn<Closeout, Double> vColExpected, vColTotal, vColOverShort;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        vPickerFrom.setConverter(Strings.DATE_CONVERTER);
        vPickerTo.setConverter(Strings.DATE_CONVERTER);

        // The binding keeps the label in step with every add, clear or removal on the items list,
        // so no other method sets this text.
        vLabelItems.textProperty().bind(Bindings.size(vTableCout.getItems()).asString("Items: %d"));

        initTable();

        // Table refresh signal
        DataIO.sTriggerRefresh.addListener(observable -> Platform.runLater(() -> {
            // Runs through Platform.runLater so the table is changed on the JavaFX thread whatever
            // thread fires the trigger; a null query reloads the same rows as initTable.
            vTableCout.getItems().clear();
            vTableCout.getItems().addAll(DataIO.getCloseouts(null));
            updateViews();
        }));
    }

    @FXML
    private void itemPressed(MouseEvent event) {
        event.consume();
        // Dispatches on the fx:id of the clicked node; ids other than the two below are ignored.
        switch (((Node) event.getSource()).getId()) {
            case "l_search":
                searchPressed();
                break;
            case "l_clear":
                clearPressed();
                break;
        }
    }

    @FXML
    private void menuPressed(ActionEvent event) {
        event.consume();

        // Print, PDF and CSV all need rows, so an empty table stops here with a notice before any
        // dialog or task starts.
        if (vTableCout.getItems().isEmpty()) {
            AlertManager.showAlert("EMPTY", "Table is empty", Alert.AlertType.INFORMATION);
            return;
        }

        switch (((MenuItem) event.getSource()).getId()) {
            case "m_print":
                printPressed(false);
                break;
            case "m_pdf":
                printPressed(true);
                break;
            case "m_csv":
                exportCSVPressed();
                break;
        }
    }

    /**
     * Open save dialog and export table to a CSV
     */
    private void exportCSVPressed() {
        if (vTableCout.getItems().isEmpty()) return; // skip if empty list

        File file = AlertManager.saveFileDialog("CSV", ".csv");
        if (file == null) return; // Skip on cancel

        StringBuilder builder = new StringBuilder();
        builder.append("date,manager,cashier,register,expected,total,over-short\n");
        // Manager, cashier and register are wrapped in double quotes so commas inside them stay in
        // one field; the date is written as the raw long value, not the formatted text shown in
        // the table.
        vTableCout.getItems().forEach(c -> builder //
                .append(c.getDate()).append(",") //
                .append("\"").append(c.getManager()).append("\",") //
                .append("\"").append(c.getCashier()).append("\",") //
                .append("\"").append(c.getRegister()).append("\",") //
                .append(c.getExpected()).append(",") //
                .append(c.getTotal()).append(",") //
                .append(c.getOvershort()).append("\n")); //

        FileIO.writeTextFile(builder.toString(), file);
    }

    /**
     * Reached from the context menu item and from releasing the Delete key.
     */
    private void deletePressed() {
        if (vTableCout.getItems().size() > 0) {
            // Copied first because removing rows from the table also changes the live
            // selected-items list.
            List<AuditBase> selected = new ArrayList<>(vTableCout.getSelectionModel().getSelectedItems());
            if (AlertManager.showConfAlert("", "Delete selected counts ? [" + selected.size() + "]")) {
                // Rows leave the table before the background delete runs, and only the chart is
                // redrawn here, not the preview or the selection.
                vTableCout.getItems().removeAll(selected);
                updateCharts();

                TaskDelete task = new TaskDelete(selected);
                task.setOnSucceeded(event -> SoundBox.playSound(SoundBox.Sound.DELETE));
                Main.EXECUTOR_SERVICE.execute(task);
            }
        }
    }

    /**
     * Only resets the filter inputs; the table keeps its rows until the next search.
     */
    private void clearPressed() {
        vPickerFrom.setValue(null);
        vPickerTo.setValue(null);
        vFieldSearch.clear();
    }

    private void searchPressed() {
        // Milliseconds since the epoch at the start of the From day in Constants.OFFSET; no From
        // date gives 0.
        long from = vPickerFrom.getValue() == null ? 0 : (vPickerFrom.getValue().atTime(0, 0).toEpochSecond(Constants.OFFSET) * 1000);
        // Uses the start of the day after To, so the whole To day is inside the range; no To date
        // gives Long.MAX_VALUE.
        long to = vPickerTo.getValue() == null ? Long.MAX_VALUE : (vPickerTo.getValue().atTime(0, 0).plusDays(1) //
                .toEpochSecond(Constants.OFFSET) * 1000);

        QueryBuilder builder = new QueryBuilder();
        builder.from(from);
        builder.to(to);
        // Trimmed so that text made only of spaces searches as empty.
        builder.search(vFieldSearch.getText().trim());

        SearchTask task = new SearchTask(builder.build());
        task.setOnSucceeded(event -> {
            // The binding is dropped on both success and failure so the label is left free once
            // the task has finished.
            vLabelSearch.disableProperty().unbind();
            vTableCout.getItems().clear();
            try {
                // The task has already succeeded, so get returns at once; an exception is only
                // logged and the table stays empty.
                vTableCout.getItems().addAll(task.get());
            } catch (InterruptedException | ExecutionException e) {
                AppLogger.getInstance().log(e.getMessage(), getClass().getName(), Level.SEVERE);
            }
            updateViews();
        });
        task.setOnFailed(event -> vLabelSearch.disableProperty().unbind());
        // Disables the search label while the task runs so a second search cannot be started by
        // clicking it.
        vLabelSearch.disableProperty().bind(task.runningProperty());
        Main.EXECUTOR_SERVICE.submit(task);
    }

    private void printPressed(boolean draft) {
        // Pages are built in the background from the rows now in the table and the search text.
        PageableItemsTask task = new PageableItemsTask(vTableCout.getItems(), vFieldSearch.getText());
        task.setOnFailed(event -> {
            AlertManager.showAlert("Error", task.getException().getMessage(), Alert.AlertType.INFORMATION);
            MainCntl.runningDown();
            MainCntl.searchFeedback("");
        });
        // The indicator raised below is lowered in both handlers; on success a PrintTask is
        // chained with draft true for the PDF menu item and false for print.
        task.setOnSucceeded(event -> {
            MainCntl.runningDown();
            MainCntl.searchFeedback("");
            try {
                PrintTask printTask = new PrintTask(task.get(), draft);
                printTask.setOnFailed(failed -> AlertManager.showAlert("Error",
                        printTask.getException().getMessage(), Alert.AlertType.INFORMATION));
                Main.EXECUTOR_SERVICE.execute(printTask);
            } catch (InterruptedException | ExecutionException e) {
                AppLogger.getInstance().log(e.getMessage(), getClass().getName(), Level.SEVERE);
            }
        });
        // Show indicator
        MainCntl.runningUp();
        MainCntl.searchFeedback("creating pdf");
        Main.EXECUTOR_SERVICE.execute(task);
    }

    /**
     * Sets up cell value factories, which read each Closeout property by name, and cell factories
     * that format the numbers with grouping and two decimals.
     */
    private void initTable() {
        vColDate.setCellValueFactory(new PropertyValueFactory<>("date"));
        vColDate.setCellFactory(column -> new TableCell<>() {
            @Override
            protected void updateItem(Long item, boolean empty) {
                super.updateItem(item, empty);
                // Empty rows show no text; otherwise the long date is formatted by
                // Strings.formatYMD.
                setText(empty ? null : Strings.formatYMD(item));
            }
        });
        vColMngr.setCellValueFactory(new PropertyValueFactory<>("manager"));
        vColCashier.setCellValueFactory(new PropertyValueFactory<>("cashier"));
        vColReg.setCellValueFactory(new PropertyValueFactory<>("register"));
        vColExpected.setCellValueFactory(new PropertyValueFactory<>("expected"));
        vColExpected.setCellFactory(column -> new TableCell<>() {
            @Override
            protected void updateItem(Double item, boolean empty) {
                super.updateItem(item, empty);
                // An expected amount of exactly 0 is shown as "--", so 0.0 and 1234.5 appear as
                // "--" and "1,234.50".
                setText(empty ? null : (item == 0 ? "--" : String.format("%,.2f", item)));
            }
        });
        vColTotal.setCellValueFactory(new PropertyValueFactory<>("total"));
        vColTotal.setCellFactory(column -> new TableCell<>() {
            @Override
            protected void updateItem(Double item, boolean empty) {
                super.updateItem(item, empty);
                setText(empty ? null : String.format("%,.2f", item));
            }
        });
        vColOverShort.setCellValueFactory(new PropertyValueFactory<>("overshort"));
        vColOverShort.setCellFactory(column -> new TableCell<>() {
            @Override
            protected void updateItem(Double item, boolean empty) {
                super.updateItem(item, empty);
                // An over-short of NaN is shown as "--" instead of "NaN".
                setText(empty ? null : (item.isNaN() ? "--" : String.format("%,.2f", item)));
            }
        });

        // Table selection confg
        vTableCout.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        // With multiple selection the preview follows the single item reported by getSelectedItem,
        // not the whole selection.
        vTableCout.getSelectionModel().selectedItemProperty().addListener(
                observable -> setSelectedItem(vTableCout.getSelectionModel().getSelectedItem()));

        // The context menu and the Delete key both lead to deletePressed.
        MenuItem delete = new MenuItem("delete");
        delete.setOnAction(event -> deletePressed());
        ContextMenu menu = new ContextMenu(delete);
        vTableCout.setContextMenu(menu);
        vTableCout.setOnKeyReleased(event -> {
            if (event.getCode() == KeyCode.DELETE) deletePressed();
        });

        // Load items from db
        vTableCout.getItems().addAll(DataIO.getCloseouts(null));
        // Redraws the chart and selects the first loaded row, which fills the preview through the
        // selection listener.
        updateViews();
    }

    /**
     * Cout over, short, and total bar charts
     */
    private void updateCharts() {
        // Shortages are added as positive amounts, so over-shorts of 5, -3 and 0 give over 5 and
        // short 3; total sums getTotal of every row.
        double over = 0, total = 0, shrt = 0;
        for (AuditBase cout : vTableCout.getItems()) {
            total += cout.getTotal();
            if (cout.getOvershort() > 0)
                over += cout.getOvershort();
            else if (cout.getOvershort() < 0)
                shrt -= cout.getOvershort();
        }
        vLabelOver.setText(String.format("$%,.2f [over]", over));
        vLabelShort.setText(String.format("$%,.2f [short]", shrt));
        vLabelTotal.setText(String.format("$%,.2f [total]", total));

        // Draw the charts
        final double CW = 224, CH = 162; // canvas_width, height
        // Three 72-wide bars with gaps of 72/18 = 4 and 72/9 = 8 put the bars at x 0, 76 and 152,
        // so the last one ends at 224, the chart width.
        double BW = 72, BH;              // bar_width, height

        GraphicsContext context = vCanvasBar.getGraphicsContext2D();
        // Clears the old bars before redrawing, since fills add to what is already on the canvas.
        context.clearRect(0, 0, CW, vCanvasBar.getHeight());

        // Scale to highest value or 1
        double scale = 1;
        // Bars are scaled down only when the largest of the three sums is above 162, the chart
        // height; for example total 810, over 40.5 and short 20 give scale 0.2 and bar heights
        // 162, 8 and 4.
        double max = Math.max(Math.max(over, total), shrt);
        if (CH < max)
            scale = CH / max;

        // Over bar
        context.setFill(Color.web("0x198038"));
        BH = Math.round(over * scale);
        // Bars grow up from y = 162, so each starts at 162 minus its rounded height.
        context.fillRect(0, CH - BH, BW, BH);
        // Short bar
        context.setFill(Color.web("0xfa4d56"));
        BH = Math.round(shrt * scale);
        context.fillRect(BW + (BW / 18), CH - BH, BW, BH);
        // Total bar
        context.setFill(Color.web("0x1192e8"));
        BH = Math.round(total * scale);
        context.fillRect((BW * 2) + (BW / 9), CH - BH, BW, BH);

        context.closePath();
    }

    /**
     * Called after every reload; it redraws the chart, blanks the preview and selects the first
     * row only when nothing is selected.
     */
    private void updateViews() {
        updateCharts();
        vAreaPreview.setText("");
        // Select first item
        if (vTableCout.getItems().size() > 0 && vTableCout.getSelectionModel().isEmpty())
            vTableCout.getSelectionModel().clearAndSelect(0);
    }

    /**
     * A null row clears the preview, which happens when the selection becomes empty.
     */
    private void setSelectedItem(AuditBase closeout) {
        if (closeout == null)
            vAreaPreview.clear();
        else
            vAreaPreview.setText(closeout.getDetails());
    }

}
