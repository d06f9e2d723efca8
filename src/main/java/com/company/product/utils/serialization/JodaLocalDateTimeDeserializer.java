/*
 * Gson deserializer that turns a JSON string into a Joda LocalDateTime, parsed as ISO-8601 date
 * with optional time.
 */
package com.company.product.utils.serialization;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;

import org.joda.time.LocalDateTime;

public class JodaLocalDateTimeDeserializer implements JsonDeserializer<LocalDateTime> {
    @Override
    public LocalDateTime deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        // Malformed text throws IllegalArgumentException from Joda.
        return LocalDateTime.parse(json.getAsString());
    }
}
