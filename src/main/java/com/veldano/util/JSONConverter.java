package com.veldano.util;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.red5.server.so.ISharedObjectEvent;
import org.red5.server.so.ISharedObjectMessage;

/**
 * Converts between JSON and the plain maps, lists and values that Red5 serializes (AMF) and
 * stores in shared objects.
 */
public final class JSONConverter {

    private static final Gson gson = new Gson();

    private JSONConverter() {
    }

    /**
     * Returns the value of a JSON element as Java data: a Map for an object, a List for an array,
     * a Boolean, Double or String for a primitive, null for JSON null.
     */
    public static Object get(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return null;
        }
        if (element.isJsonObject()) {
            Map<String, Object> map = new HashMap<>();
            for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
                map.put(entry.getKey(), get(entry.getValue()));
            }
            return map;
        }
        if (element.isJsonArray()) {
            List<Object> list = new ArrayList<>();
            for (JsonElement item : element.getAsJsonArray()) {
                list.add(get(item));
            }
            return list;
        }
        JsonPrimitive primitive = element.getAsJsonPrimitive();
        if (primitive.isBoolean()) {
            return primitive.getAsBoolean();
        }
        // AMF numbers are doubles
        return primitive.isNumber() ? (Object) primitive.getAsDouble() : primitive.getAsString();
    }

    /**
     * Returns the whole state of a shared object, as sent to a client when it connects to it.
     */
    public static String toJson(String name, int version, boolean persistent, Map<String, Object> attributes) {
        JsonObject data = sharedObjectData(name, version, persistent);
        data.add("attributes", gson.toJsonTree(attributes));
        return wrap(data);
    }

    /**
     * Returns the events of a shared object message (changes, deletes, clears, sends and status)
     * as JSON; each event carries its Red5 type without the CLIENT_ prefix, its key and its value.
     */
    public static String toJson(ISharedObjectMessage message) {
        JsonObject data = sharedObjectData(message.getName(), message.getVersion(), message.isPersistent());
        JsonArray events = new JsonArray();
        for (ISharedObjectEvent event : message.getEvents()) {
            JsonObject item = new JsonObject();
            item.addProperty("type", event.getType().name().replaceFirst("^CLIENT_", "").toLowerCase());
            item.addProperty("key", event.getKey());
            item.add("value", gson.toJsonTree(event.getValue()));
            events.add(item);
        }
        data.add("events", events);
        return wrap(data);
    }

    private static JsonObject sharedObjectData(String name, int version, boolean persistent) {
        JsonObject data = new JsonObject();
        data.addProperty("type", "sharedObject");
        data.addProperty("name", name);
        data.addProperty("version", version);
        data.addProperty("persistent", persistent);
        return data;
    }

    private static String wrap(JsonObject data) {
        JsonObject message = new JsonObject();
        message.add("data", data);
        return gson.toJson(message);
    }

}
