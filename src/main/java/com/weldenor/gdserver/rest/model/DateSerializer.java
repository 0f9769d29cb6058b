/*
 * Jackson serializer that writes a date as text in the JVM's default time zone.
 */
package com.weldenor.gdserver.rest.model;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.map.JsonSerializer;
import org.codehaus.jackson.map.SerializerProvider;

/**
 * Writes a date as "yyyy-MM-dd HH:mm:ss.SSS" text.
 */
public class DateSerializer extends JsonSerializer<Date> {

    @Override
    public void serialize(Date value, JsonGenerator generator, SerializerProvider provider) throws IOException {
        // A new formatter is made on each call because one SimpleDateFormat instance cannot be
        // shared across threads.
        generator.writeString(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(value));
    }
}
