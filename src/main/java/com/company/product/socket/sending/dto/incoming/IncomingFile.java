/*
 * Wraps a received file part, pairing a file on disk with the stream that writes into it.
 * closeStream ends writing but keeps the file, while close also deletes it.
 */
package com.company.product.socket.sending.dto.incoming;

import java.io.File;
import java.io.OutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

public class IncomingFile implements IncomingPart {
    private File file;

    private OutputStream fileStream;

    public void closeStream() {
        IOUtils.closeQuietly(fileStream);
    }

    public void close() {
        IOUtils.closeQuietly(fileStream);

        FileUtils.deleteQuietly(this.file);
    }

    public void renameTo(String newFileName) {
        String extension = FilenameUtils.getExtension(newFileName);

        // A name with no extension leaves the file untouched, so a name like "report" changes
        // nothing.
        if (extension == null || extension.isEmpty()) {
            return;
        }

        String filePrefix = FilenameUtils.getBaseName(file.getName());

        // Keeps the current directory and base name and takes only the new extension, so
        // "upload_x.tmp" given "a.pdf" becomes "upload_x.pdf".
        File newFile = new File(file.getParentFile(), filePrefix + "." + extension);

        // The held file changes only when the rename succeeds, so after a failure the old path is
        // kept.
        if (file.renameTo(newFile)) {
            file = newFile;
        }
    }

    public File getFile() {
        return file;
    }

    public OutputStream getFileStream() {
        return fileStream;
    }

    public IncomingFile(File file, OutputStream fileStream) {
        this.file = file;

        this.fileStream = fileStream;
    }
}
