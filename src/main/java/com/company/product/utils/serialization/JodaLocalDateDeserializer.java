/*
 * Gson deserializer that reads a JSON string as a Joda LocalDate in the ISO yyyy-MM-dd form that
 * JodaLocalDateSerializer writes.
 */
package com.company.product.utils.serialization;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;

import org.joda.time.LocalDate;

public class JodaLocalDateDeserializer implements JsonDeserializer<LocalDate> {
    @Override
    public LocalDate deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        // Malformed text throws Joda's IllegalArgumentException, not a Gson parse error.
        return LocalDate.parse(json.getAsString());
    }
}
