/*
 * Turns incoming and outgoing messages into log entries, and uses reflection to link File-typed
 * fields of message objects to file parts. The two toLogEntry overloads walk the parts in order.
 * They add each file's size and each object part's decoded bytes to a length, and join the object
 * texts with " | ". addFileParts appends one outgoing file part for each non-null File field.
 * loadFileParts walks the same kind of fields to rename matching incoming parts and store their
 * files back, so both rely on field order lining up with part order.
 */
package com.company.product.socket.utils;

import com.company.product.services.i18n.Lang;
import com.company.product.socket.sending.dto.incoming.IncomingFile;
import com.company.product.socket.sending.dto.incoming.IncomingMessage;
import com.company.product.socket.sending.dto.incoming.IncomingObject;
import com.company.product.socket.sending.dto.incoming.IncomingPart;
import com.company.product.socket.sending.dto.outgoing.OutgoingFile;
import com.company.product.socket.sending.dto.outgoing.OutgoingMessage;
import com.company.product.socket.sending.dto.outgoing.OutgoingObject;
import com.company.product.socket.sending.dto.outgoing.OutgoingPart;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.List;

public class MessageUtils {
    /**
     * Immutable pair holding the text logged for a message and the total byte count of its parts.
     */
    public static class LogEntry {
        private String text;

        private int dataLength;

        public String getText() {
            return text;
        }

        public int getDataLength() {
            return dataLength;
        }

        public LogEntry(String text, int dataLength) {
            this.text = text;
            this.dataLength = dataLength;
        }
    }

    /**
     * Only object parts add text, while both files and objects add to the length; for example, a
     * 10-byte file and a 4-byte object "ping" give text "ping" and length 14.
     */
    public static LogEntry toLogEntry(IncomingMessage message) {
        int length = 0;

        String result = "";

        List<IncomingPart> parts = message.getParts();

        if (parts != null && !parts.isEmpty()) {

            for (IncomingPart part : parts) {
                if (part instanceof IncomingFile) {
                    File file = ((IncomingFile)part).getFile();

                    if (file != null) {
                        try {
                            // The long size is narrowed to int, and a file that does not exist
                            // adds 0.
                            length += (int) file.length();
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                    }

                } else if (part instanceof IncomingObject) {
                    IncomingObject objectPart = (IncomingObject) part;

                    try {
                        List<byte[]> data = objectPart.getData();

                        if (data != null) {
                            byte[] bytes = MessagePartBlockUtils.fromBlocks(data);

                            length += bytes.length;

                            // The separator is added only after the first text, so objects "a"
                            // then "b" give "a | b".
                            result += (result.isEmpty() ? "" : " | ") + new String(bytes, StandardCharsets.UTF_8);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    result += "unsupported part type";
                }
            }
        }

        // With no parts, or only file parts, the text falls back to the localized empty label.
        if (result.isEmpty()) {
            result = Lang.get("common.empty");
        }

        return new LogEntry(result, length);
    }

    /**
     * Mirrors the incoming overload, except that outgoing object data arrives as an array of
     * blocks rather than a list.
     */
    public static LogEntry toLogEntry(OutgoingMessage message) {
        int length = 0;

        String result = "";

        List<OutgoingPart> parts = message.getParts();

        if (parts != null && !parts.isEmpty()) {

            for (OutgoingPart part : parts) {
                if (part instanceof OutgoingFile) {
                    File file = ((OutgoingFile) part).getFile();

                    if (file != null) {
                        try {
                            length += (int) file.length();
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                    }

                } else if (part instanceof OutgoingObject) {
                    OutgoingObject objectPart = (OutgoingObject) part;

                    try {
                        byte[][] data = objectPart.getData();

                        if (data != null) {
                            byte[] bytes = MessagePartBlockUtils.fromBlocks(data);

                            length += bytes.length;

                            result += (result.isEmpty() ? "" : " | ") + new String(bytes, StandardCharsets.UTF_8);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    result += "unsupported part type";
                }
            }
        }

        if (result.isEmpty()) {
            result = Lang.get("common.empty");
        }

        return new LogEntry(result, length);
    }

    /**
     * @see MessageUtils#loadFileParts(Object, List)
     */
    public static void addFileParts(Object response, boolean deleteFile, List<OutgoingPart> parts)
            throws IllegalAccessException {
        // getDeclaredFields covers only the response's own class, so File fields inherited from a
        // superclass are not added.
        Field[] fields = response.getClass().getDeclaredFields();

        for (Field field : fields) {
            Class fieldType = field.getType();

            // Matches fields typed as File or as a supertype of it such as Object, and adds parts
            // in declared-field order.
            if (fieldType.isAssignableFrom(File.class)) {
                field.setAccessible(true);

                File file = (File)field.get(response);

                if (file != null) {
                    parts.add(new OutgoingFile(file, deleteFile));
                }
            }
        }
    }

    /**
     * Loads file parts and set file fields accordingly
     */
    public static void loadFileParts(Object messageObject, List<IncomingPart> parts)
            throws IllegalAccessException {
        Field[] fields = messageObject.getClass().getDeclaredFields();

        //Skip parts[0]
        int filePartIndex = 1;

        // File parts are matched to non-null File fields in declared order starting at index 1, so
        // two such fields use parts 1 and 2.
        for (Field field : fields) {
            Class fieldType = field.getType();

            if (fieldType.isAssignableFrom(File.class)) {
                field.setAccessible(true);

                File currentFile = (File)field.get(messageObject);

                // A null field consumes no part, so the index advances only for fields that held a
                // file.
                if (currentFile != null) {
                    // If the part at this index is not an IncomingFile, this throws
                    // ClassCastException, and if there are too few parts it throws
                    // IndexOutOfBoundsException.
                    IncomingFile filePart = (IncomingFile) parts.get(filePartIndex);

                    //Applies the original file extension
                    filePart.renameTo(currentFile.getName());

                    //Set new file to response object
                    field.set(messageObject, filePart.getFile());

                    //Next file part
                    filePartIndex++;
                }
            }
        }
    }

    /**
     * Creates an empty file with a fixed prefix in the default temp directory;
     * IncomingFile.renameTo can later swap its .tmp suffix for a real extension.
     */
    public static File createTemporaryFileForFilePart() throws IOException {
        return File.createTempFile("upload_tenant_", ".tmp");
    }
}
