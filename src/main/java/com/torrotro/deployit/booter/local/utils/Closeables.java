package com.torrotro.deployit.booter.local.utils;

import java.io.Closeable;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Closeables {

    private static final Logger logger = LoggerFactory.getLogger(Closeables.class);

    private Closeables() {}

    /**
     * Closes the given resource, if any, and only logs a failure to close it.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            logger.debug("Could not close {}", closeable, e);
        }
    }
}
