package com.valrinia.abaudit.task;

import com.valrinia.abaudit.contract.Constants;
import com.valrinia.abaudit.contract.TypePaper;
import com.valrinia.abaudit.util.AlertManager;

import java.util.List;

import javafx.concurrent.Task;
import javafx.print.PageLayout;
import javafx.print.PageOrientation;
import javafx.print.Paper;
import javafx.print.Printer;
import javafx.print.PrinterJob;
import javafx.scene.control.Alert;
import javafx.scene.layout.Pane;

/**
 * delegate to print.
 *
 */
public class PrintTask extends Task<Void> {

    private final Paper mPaper;
    private final boolean mIsToFile;
    private final List<Pane> mPrintablePane;

    /**
     * initialize {@link Task} for printing job.
     *
     * @param pages created by {@link PageableItemsTask}
     * @param toFile if {@literal true} using a PDF {@link Printer} to
     * print to PDF file
     */
    public PrintTask(List<Pane> pages, boolean toFile) {
        mPrintablePane = pages;
        // aba.paper must name a TypePaper constant, or valueOf throws.
        mPaper = TypePaper.valueOf(System.getProperty(Constants.PROP_PAPER, "LETTER")).getPaper();
        mIsToFile = toFile;
    }

    @Override
    protected Void call() throws Exception {
        Printer printer = Printer.getDefaultPrinter();
        PrinterJob job = PrinterJob.createPrinterJob();
        if (mIsToFile) {
            // The first printer whose name contains "pdf" wins. If none matches, the default is
            // checked again and the task fails.
            for (Printer availP : Printer.getAllPrinters()) {
                if (availP.getName().toLowerCase().contains("pdf")) {
                    printer = availP;
                    break;
                }
            }
            if (!printer.getName().toLowerCase().contains("pdf")) {
                throw new Exception("PDF printer not found");
            }
            job.setPrinter(printer);
        }
        // The layout comes from the printer that prints, the PDF printer when one was picked.
        PageLayout pageLayout = printer.createPageLayout(mPaper,
                PageOrientation.PORTRAIT,
                Printer.MarginType.HARDWARE_MINIMUM);
        job.getJobSettings().setPageLayout(pageLayout);
        job.getJobSettings().setJobName("ABAudit Printing");
        boolean success = true;
        for (Pane page : mPrintablePane) {
            // Short-circuits: after the first failed page no more pages are sent and the job is
            // cancelled below.
            success = success && job.printPage(page);
        }
        if (!success || !job.endJob()) {
            job.cancelJob();
            throw new Exception("Printing failed\n" + printer.getName());
        }
        // This runs in the background, so AlertManager posts the alert to the FX thread.
        if (!mIsToFile) {
            AlertManager.showAlert("Printing",
                    "Job sent to the default printer\n" + printer.getName(),
                    Alert.AlertType.INFORMATION);
        }
        return null;
    }

}
