package com.valrinia.abaudit.util;

import com.valrinia.abaudit.contract.Constants;

import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * WRAPPER for {@link Logger}
 *
 */
public class AppLogger {

    private final static Logger LOGGER = Logger.getLogger(AppLogger.class.getName());
    private final static AppLogger LOGGER_INSTANCE = new AppLogger();

    public static AppLogger getInstance() {
        return LOGGER_INSTANCE;
    }

    private AppLogger() {
        try {
            // On first occurrence, NEVER overwrite, log size 4 MB, using 8 files
            // %g becomes the generation number 0 to 7, and append mode keeps earlier entries
            // across runs.
            FileHandler fh = new FileHandler(Constants.DIR_LOG + "/err%g.log", 4194304, 8, true);
            fh.setFormatter(new SimpleFormatter());
            LOGGER.addHandler(fh);
            // With LOGGER set, records also reach the console at the default level. Otherwise only
            // WARNING and above are written, to the files only.
            if (System.getenv("LOGGER") != null) {
                System.out.println("@dev: logger set for development");
            } else {
                LOGGER.setUseParentHandlers(false);
                LOGGER.setLevel(Level.WARNING);
            }
        } catch (SecurityException | IOException ex) {
            // If the file handler fails, this logger keeps only its parent console handler.
            Logger.getLogger(AppLogger.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Records an event when thrown with its calling class name
     *
     * @param message normally an {@link Exception} instance
     * @param idfmethod usually the calling class name
     * @param level default WARNING
     */
    public void log(String message, String idfmethod, Level level) {
        LOGGER.logp(level, idfmethod, "", message);
    }

}
