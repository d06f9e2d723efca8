/*
 * Gson type adapter that stores java.sql.Time as an hh:mm:ss string and reads it back, mapping a
 * null Time to JSON null in both directions.
 */
package com.company.product.utils.serialization;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.sql.Time;

/**
 * java.sql.Time as HH:mm:ss
 */
public class TimeTypeAdapter extends TypeAdapter<Time> {
    @Override
    public void write(JsonWriter out, Time value) throws IOException {
        // A null Time is written as an explicit JSON null rather than as a string.
        if (value == null) {
            out.nullValue();
        } else {
            // toString drops milliseconds, so 09:05:30.250 is written as 09:05:30.
            out.value(value.toString());
        }
    }

    @Override
    public Time read(JsonReader in) throws IOException {
        // The null token has to be consumed with nextNull, or the reader would not move past it.
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }
        // valueOf accepts only hh:mm:ss text and throws IllegalArgumentException for anything
        // else.
        return Time.valueOf(in.nextString());
    }
}
