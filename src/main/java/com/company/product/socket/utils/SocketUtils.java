/*
 * Supplies the Gson setup used for socket data, plus small helpers on the receiving handler.
 * createGsonSerializer registers both directions for the Joda date types and an adapter for
 * java.sql.Time. It also writes nulls and leaves HTML characters unescaped. sharedGson is built
 * once from it when the class loads.
 */
package com.company.product.socket.utils;

import com.company.product.socket.handler.ReceivingDataFromSocketHandler;
import com.company.product.utils.serialization.JodaDateTimeDeserializer;
import com.company.product.utils.serialization.JodaDateTimeSerializer;
import com.company.product.utils.serialization.JodaLocalDateDeserializer;
import com.company.product.utils.serialization.JodaLocalDateSerializer;
import com.company.product.utils.serialization.JodaLocalDateTimeDeserializer;
import com.company.product.utils.serialization.JodaLocalDateTimeSerializer;
import com.company.product.utils.serialization.TimeTypeAdapter;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.sql.Time;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;

public class SocketUtils {
    /**
     * Gson instances are thread-safe, so one instance can serve all callers.
     */
    private final static Gson sharedGson = createGsonSerializer().create();

    /**
     * Returns a new builder on each call, so callers can add settings before create(). The date
     * pattern applies to java.util.Date values, which have no registered adapter here.
     */
    public static GsonBuilder createGsonSerializer() {
        return new GsonBuilder()
                .registerTypeAdapter(LocalDate.class, new JodaLocalDateSerializer())
                .registerTypeAdapter(LocalDate.class, new JodaLocalDateDeserializer())
                .registerTypeAdapter(DateTime.class, new JodaDateTimeSerializer())
                .registerTypeAdapter(DateTime.class, new JodaDateTimeDeserializer())
                .registerTypeAdapter(LocalDateTime.class, new JodaLocalDateTimeSerializer())
                .registerTypeAdapter(LocalDateTime.class, new JodaLocalDateTimeDeserializer())
                .registerTypeAdapter(Time.class, new TimeTypeAdapter())
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")
                .serializeNulls()
                .disableHtmlEscaping();
    }

    public static String getPartnerHostAddress(ReceivingDataFromSocketHandler handler) {
        // Returns null when no handler is given rather than failing.
        return handler != null ? handler.getPartnerHostAddress() : null;
    }

    public static boolean isConnected(ReceivingDataFromSocketHandler connectThread) {
        // Requires a non-null handler, and reports connected only while its thread is alive and
        // its own connection check also holds.
        return connectThread.isAlive() && connectThread.isConnected();
    }

    public static Gson getSharedGsonInstance() {
        return sharedGson;
    }
}
