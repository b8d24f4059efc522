/*
 * OS kinds, each mapped to the base folder for app data.
 */
package com.valrinia.abaudit.contract;

/**
 * possible types of OS
 */
public enum TypeOS {

    Windows, MacOS, Linux, Unknown;

    /**
     * Windows uses LOCALAPPDATA, MacOS its Application Support folder, any other kind the working
     * directory.
     */
    public String getDirRoot() {
        var vDir = ".";
        switch (this) {
            case Windows -> vDir = System.getenv("LOCALAPPDATA");
            case MacOS -> vDir = System.getenv("HOME") + "/Library/Application Support";
        }
        return vDir;
    }

}
