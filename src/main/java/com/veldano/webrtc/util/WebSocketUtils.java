package com.veldano.webrtc.util;

import com.google.gson.JsonObject;

import java.util.Map;

import org.red5.net.websocket.WebSocketScope;

/**
 * WebSocket utilities for various common tasks.
 */
public class WebSocketUtils {

    /**
     * Returns a string with a webapp name removed from a websocket path.
     * 
     * @param scope the WebSocketScope
     * @return a path without the application name
     */
    public static String removeAppName(WebSocketScope scope) {
        // A null scope yields an empty string, not null. Example: "/live/room1/cam" gives
        // "room1/cam".
        String roomPath = "";
        if (scope != null) {
            String path = scope.getPath();
            // remove the / on the path
            if (path.startsWith("/")) {
                // A lone "/" is kept as is, so splitting it yields no segments and the result
                // stays empty.
                if (path.length() > 1) {
                    path = path.substring(1);
                }
            }
            String[] parts = path.split("/");
            // start at index 1 to skip app name
            for (int i = 1; i < parts.length; i++) {
                // Empty segments from doubled or trailing slashes are dropped, so "/live/a//b/"
                // gives "a/b".
                if (parts[i].length() > 0) {
                    if (roomPath.length() > 0) {
                        roomPath += "/";
                    }
                    roomPath += parts[i];
                }
            }
        }
        return roomPath;
    }

    /**
     * Determine if the path points to a room.
     * 
     * @param scope the WebSocketScope
     * @return true if a room path, false otherwise
     */
    public static boolean isRoomPath(WebSocketScope scope) {
        String roomId = null;
        if (scope != null) {
            String path = scope.getPath();
            // remove the / on the path
            if (path.startsWith("/")) {
                if (path.length() > 1) {
                    path = path.substring(1);
                }
            }
            String[] parts = path.split("/");
            // True only when a non-empty second segment exists: "/live/room1" is a room path,
            // "/live" and "/live/" are not.
            if (parts.length > 1 && parts[1].length() > 0) {
                roomId = parts[1];
            }
        }
        return (roomId != null);
    }

    /**
     * Returns the application name for the scope by parsing the path.
     * 
     * @param scope the WebSocketScope
     * @return application name
     */
    public static String getAppName(WebSocketScope scope) {
        // A null scope yields null. A path with or without a leading slash gives its first
        // segment, e.g. "/live/room1" gives "live"; a lone "/" gives "".
        String name = null;
        if (scope != null) {
            String path = scope.getPath();
            // remove the / on the path
            if (path.startsWith("/")) {
                if (path.length() > 1) {
                    path = path.substring(1);
                }
            }
            String[] parts = path.split("/");
            name = parts.length > 0 ? parts[0] : "";
        }
        return name;
    }

    /**
     * Determines if the user agent is a Firefox variant.
     * 
     * @param ua user-agent request header value
     * @return true if Firefox UA, false otherwise
     */
    public static boolean isFirefoxCompatibleUA(String ua) {
        // The match is a case-sensitive substring test on each name. ua must not be null.
        String[] uaNames = new String[] { "Firefox", "Fennec", "FxiOS", "SeaMonkey" };
        for (String name : uaNames) {
            if (ua.indexOf(name) != -1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the string, number and boolean entries of a map into a JSON object.
     * 
     * @param jsonRes JSON object to write values to
     * @param event map to read entries from
     */
    public static void serializeMap(JsonObject jsonRes, Map<Object, Object> event) {
        // Only String, Number and Boolean values are written. Values of any other type, and null
        // values, are skipped without notice. Keys that share the same toString overwrite each
        // other, and the last one iterated wins.
        for (Map.Entry<Object, Object> entry : event.entrySet()) {
            if (entry.getValue() instanceof String) {
                jsonRes.addProperty(entry.getKey().toString(), (String) entry.getValue());
            } else if (entry.getValue() instanceof Number) {
                jsonRes.addProperty(entry.getKey().toString(), (Number) entry.getValue());
            } else if (entry.getValue() instanceof Boolean) {
                jsonRes.addProperty(entry.getKey().toString(), (Boolean) entry.getValue());
            }
        }
    }
}
