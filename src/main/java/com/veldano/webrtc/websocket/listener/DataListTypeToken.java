/*
 * A Gson type token for a List of unknown element type, holding its listener.
 */
package com.veldano.webrtc.websocket.listener;

import com.google.gson.reflect.TypeToken;

import java.util.List;

class DataListTypeToken extends TypeToken<List<?>> {

    final JSONDataListener dataListener;

    DataListTypeToken(JSONDataListener dataListener) {
        this.dataListener = dataListener;
    }
}
