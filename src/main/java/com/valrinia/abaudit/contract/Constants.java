/*
 * App-wide constants: detects the OS once at class load and builds the data, log, temp, properties
 * and database locations under an OS-specific root. It also holds property keys, view file names
 * and bell icon path data. Static initializers run in declaration order, so TYPE_OS is set before
 * DIR_ROOT reads it.
 */
package com.valrinia.abaudit.contract;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;

/**
 * app constants
 */
public class Constants {

    /**
     * Lowercases os.name and matches by prefix; for example "Windows 11" gives Windows and "Mac OS
     * X" gives MacOS. Linux is never returned here, so Linux and an absent name both fall to
     * Unknown.
     */
    private static TypeOS getTypeOS() {
        String vNameOS = System.getProperty("os.name", "").toLowerCase();
        if (vNameOS.startsWith("win"))
            return TypeOS.Windows;
        else if (vNameOS.startsWith("mac") || vNameOS.startsWith("os x"))
            return TypeOS.MacOS;
        else
            return TypeOS.Unknown;
    }

    private static final String NAME_DIR = "/ABAudit_nbfkk1qjcwx9g";
    public static final TypeOS TYPE_OS = getTypeOS();

    // environment
    public static ZoneOffset OFFSET = ZoneId.systemDefault().getRules().getOffset(Instant.now());

    // constants
    public static final String DIR_ROOT = TYPE_OS.getDirRoot() + NAME_DIR;
    public static final String DIR_LOG = DIR_ROOT + "/logs";
    public static final String DIR_TMP = DIR_ROOT + "/tmp";
    public static final String FILE_PROP = DIR_ROOT + "/aba.properties";
    /**
     * JDBC URL for a SQLite file in the root folder.
     */
    public static final String URL_COUTS = "jdbc:sqlite:" + DIR_ROOT + "/couts.db";
    public static final String URL_UPDATE_FILE = "https://updates.example/suite/app.appinstaller";

    // property entry
    public static final String PROP_VERSION = "app.version";
    public static final String PROP_LOGGER = "app.logger";
    /**
     * Read with a default of "on" by MainCntl, which writes back "on" or "off".
     */
    public static final String PROP_BELL = "aba.bell";
    public static final String PROP_CHOOSER = "aba.chooser";
    public static final String PROP_PAPER = "aba.paper";

    // views
    public static final String VIEW_COUT = "Cout.fxml";
    public static final String VIEW_SETTING = "Setting.fxml";
    public static final String VIEW_HELP = "Help.fxml";

    // SVG path
    public static final String BELL = "M21,19V20H3V19L5,17V11C5,7.9 7.03,5.17 10,4.29C10,4.19 10,4.1 10,4A2,2 0 0,1 12,2A2,2 0 0,1 14,4C14,4.1 14,4.19 14,4.29C16.97,5.17 19,7.9 19,11V17L21,19M14,21A2,2 0 0,1 12,23A2,2 0 0,1 10,21";
    /**
     * Muted bell path data, swapped in for BELL when the bell setting is off.
     */
    public static final String BELL_OFF = "M20.84,22.73L18.11,20H3V19L5,17V11C5,9.86 5.29,8.73 5.83,7.72L1.11,3L2.39,1.73L22.11,21.46L20.84,22.73M19,15.8V11C19,7.9 16.97,5.17 14,4.29C14,4.19 14,4.1 14,4A2,2 0 0,0 12,2A2,2 0 0,0 10,4C10,4.1 10,4.19 10,4.29C9.39,4.47 8.8,4.74 8.26,5.09L19,15.8M12,23A2,2 0 0,0 14,21H10A2,2 0 0,0 12,23Z";

}
