/*
 * Gson deserializer that turns a JSON string into a Joda DateTime by ISO-8601 parsing.
 */
package com.company.product.utils.serialization;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;

import org.joda.time.DateTime;

public class JodaDateTimeDeserializer implements JsonDeserializer<DateTime> {
    @Override
    public DateTime deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        // The offset written in the text is kept, and unparseable text throws
        // IllegalArgumentException.
        return DateTime.parse(json.getAsString());
    }
}
