package com.ixtavan.storm.sun.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileUtil {
    private static final Logger log = LoggerFactory.getLogger(FileUtil.class);

    /**
     * The number of bytes the URL's file holds, read in full. A file that cannot be read counts as
     * empty (0).
     */
    public static long originFileLength(String url) {
        long length = 0;
        try (InputStream in = new URL(url).openStream()) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                length += n;
            }
        } catch (IOException e) {
            log.warn("cannot read file at {}", url, e);
            return 0;
        }
        return length;
    }
}
