package com.dev.downloader.utils;

import com.dev.downloader.model.GlobalOptions;

/**
 * Logs the options the library starts with.
 */
public class ReportInitialization {

    public static void doInitially() {
        // The options are logged as they stand when this is called.
        GlobalOptions.print();
    }
}
