/*
 * Outgoing part that sends a file by streaming it through a buffer of BLOCK_SIZE_FILE bytes, and
 * can delete the file when it is closed. The stream is opened lazily on the first getStream call
 * and reused after that; close releases it.
 */
package com.company.product.socket.sending.dto.outgoing;

import com.company.product.socket.utils.MessagePartBlockUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class OutgoingFile implements OutgoingPart {
    private final File file;

    private final boolean deleteOnClose;

    private BufferedInputStream fileStream;

    public OutgoingFile(File file, boolean deleteOnClose) {
        this.file = file;
        this.deleteOnClose = deleteOnClose;
    }

    public File getFile() {
        return file;
    }

    /**
     * Synchronized so that concurrent first calls open only one stream; later calls return that
     * same stream at its current read position.
     */
    public synchronized InputStream getStream() throws FileNotFoundException {
        if (fileStream == null) {
            fileStream = new BufferedInputStream(new FileInputStream(this.file), MessagePartBlockUtils.BLOCK_SIZE_FILE);
        }

        return fileStream;
    }

    /**
     * If getStream was never called, fileStream is null and closeQuietly ignores it, but the file
     * is still deleted when deleteOnClose is set.
     */
    public synchronized void close() {
        IOUtils.closeQuietly(fileStream);

        if (deleteOnClose) {
            FileUtils.deleteQuietly(file);
        }
    }
}
