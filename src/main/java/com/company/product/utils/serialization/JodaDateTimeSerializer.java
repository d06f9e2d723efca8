/*
 * Gson serializer writing a Joda DateTime as a JSON string of its ISO-8601 toString form, with
 * milliseconds and offset, such as 2026-12-11T10:30:15.123+02:00.
 */
package com.company.product.utils.serialization;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import org.joda.time.DateTime;

public class JodaDateTimeSerializer implements JsonSerializer<DateTime> {
    @Override
    public JsonElement serialize(DateTime src, Type typeOfSrc, JsonSerializationContext context) {
        return new JsonPrimitive(src.toString());
    }
}
