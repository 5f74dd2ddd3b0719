/*
 * Writes nested Maps as JSON objects and Iterables as JSON arrays through a Gson JsonWriter,
 * recursing into each nested value. Map keys go through String.valueOf, so a null key becomes the
 * name "null". Every other non-null value is written as a string from toString, so the number 5
 * becomes "5". The caller owns the writer and must flush and close it.
 */
package com.evdavex.smugchat.info.parse;

import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.Map;

public class StreamJsonWriter {

    public static void serializeToJson(JsonWriter writer, Map<?, ?> mapToSerialize) throws IOException {
        writer.beginObject();
        for (Object entry : mapToSerialize.entrySet()) {
            writer.name(String.valueOf(((Map.Entry)entry).getKey()));
            Object item = ((Map.Entry)entry).getValue();
            // A value that is both Iterable and Map is written as an array here.
            if (item instanceof Iterable) {
                serializeToJson(writer, (Iterable)item);
            } else if (item instanceof Map) {
                serializeToJson(writer, (Map)item);
            } else if (item != null) {
                writer.value(item.toString());
            } else {
                writer.nullValue();
            }
        }
        writer.endObject();
    }

    public static void serializeToJson(JsonWriter writer, Iterable iterableToSerialize) throws IOException {
        writer.beginArray();
        for (Object item : iterableToSerialize) {
            // Here Map is tested first, so a value that is both is written as an object, unlike in
            // the map method.
            if (item instanceof Map) {
                serializeToJson(writer, (Map)item);
            } else if (item instanceof Iterable) {
                serializeToJson(writer, (Iterable)item);
            } else if (item != null) {
                writer.value(item.toString());
            } else {
                writer.nullValue();
            }
        }
        writer.endArray();
    }
}
