package com.caltenia.util;

import java.io.File;

/**
 * A file with the space queries of its file system.
 */
public class FileJDK6 extends File {

    /**
     * File is Serializable; a fixed serialVersionUID keeps the serial form stable.
     */
    static final long serialVersionUID = 1L;

    public FileJDK6(String pathname) {
        super(pathname);
    }
}
