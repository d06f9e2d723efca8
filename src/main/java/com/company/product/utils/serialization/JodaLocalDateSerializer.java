/*
 * Gson serializer that writes a Joda LocalDate as its ISO yyyy-MM-dd string, which
 * JodaLocalDateDeserializer parses back.
 */
package com.company.product.utils.serialization;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import org.joda.time.LocalDate;

public class JodaLocalDateSerializer implements JsonSerializer<LocalDate> {
    @Override
    public JsonElement serialize(LocalDate src, Type typeOfSrc, JsonSerializationContext context) {
        // toString carries no time or zone, so the date round-trips unchanged.
        return new JsonPrimitive(src.toString());
    }
}
