/*
 * Turns each JSON date string into a Date with a fresh SimpleDateFormat per call, and rethrows any
 * ParseException as Gson's JsonParseException, keeping it as the cause.
 */
package at.melrito.bk.api;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Reads the service's dates, written as "yyyy-MM-dd HH:mm:ss".
 */
public class DateDeserializer implements JsonDeserializer<Date> {

    @Override
    public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        try {
            // SimpleDateFormat keeps mutable parse state, so each call builds its own formatter.
            // Parsing uses the device's default time zone.
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(json.getAsString());
        } catch (ParseException e) {
            throw new JsonParseException(e);
        }
    }
}
