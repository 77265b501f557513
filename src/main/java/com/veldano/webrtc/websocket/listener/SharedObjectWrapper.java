/*
 * Binds one RTCConnection to one named shared object in that connection's scope, and asks every
 * security handler of the application adapter before creating, connecting, sending or writing. The
 * constructor registers the wrapper with the connection. getSharedObject creates the object;
 * connect acquires it and subscribes both this wrapper and the connection as listeners. send and
 * setProperty act on the object only after connect has stored it, and close undoes the
 * subscription and the acquire. Of the listener callbacks only onSharedObjectConnect acts, pushing
 * the object's state to the connection as JSON.
 */
package com.veldano.webrtc.websocket.listener;

import com.veldano.util.JSONConverter;
import com.veldano.webrtc.RTCConnection;

import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minidev.json.JSONObject;

import org.red5.logging.Red5LoggerFactory;
import org.red5.server.adapter.MultiThreadedApplicationAdapter;
import org.red5.server.api.IAttributeStore;
import org.red5.server.api.event.IEvent;
import org.red5.server.api.event.IEventListener;
import org.red5.server.api.scope.IScope;
import org.red5.server.api.so.ISharedObject;
import org.red5.server.api.so.ISharedObjectBase;
import org.red5.server.api.so.ISharedObjectListener;
import org.red5.server.api.so.ISharedObjectSecurity;
import org.slf4j.Logger;

public class SharedObjectWrapper implements IEventListener, ISharedObjectListener {

    private static Logger log = Red5LoggerFactory.getLogger(SharedObjectWrapper.class);

    private RTCConnection rtcConnection;

    private MultiThreadedApplicationAdapter appAdapter;

    private String name;

    private ISharedObject sharedObject;

    public SharedObjectWrapper(RTCConnection rtcConnection, MultiThreadedApplicationAdapter appAdapter, String name) {
        this.rtcConnection = rtcConnection;
        this.name = name;
        this.appAdapter = appAdapter;
        // store the shared object
        this.rtcConnection.addSharedObjectWrapper(this);
    }

    /**
     * Returns false as soon as any handler refuses creation, otherwise the adapter's result. Both
     * calls ask for a non-persistent object.
     */
    public boolean getSharedObject() {
        log.debug("get shared object name:{} ", name);
        final IScope scope = rtcConnection.getScope();
        if (scope != null) {
            Set<ISharedObjectSecurity> handlers = appAdapter.getSharedObjectSecurity();
            for (ISharedObjectSecurity security : handlers) {
                if (!security.isCreationAllowed(scope, name, false)) {
                    return false;
                }
            }
        }

        return appAdapter.createSharedObject(scope, name, false);
    }

    /**
     * Returns null if any handler refuses, leaving the stored object unchanged. With a null scope
     * or name it returns whatever was stored before, which may be null.
     */
    public ISharedObject connect() {
        log.debug("connect");
        IScope scope = rtcConnection.getScope();
        if (scope != null && name != null) {
            log.debug("check security");
            // the handlers judge the shared object that is asked for
            ISharedObject so = appAdapter.getSharedObject(scope, name);
            // check security
            Set<ISharedObjectSecurity> handlers = appAdapter.getSharedObjectSecurity();
            for (ISharedObjectSecurity security : handlers) {
                if (!security.isConnectionAllowed(so)) {
                    return null;
                }
            }
            log.debug("get it");
            sharedObject = so;
            // The acquire holds the object while this wrapper uses it; close balances it with
            // release.
            sharedObject.acquire();
            sharedObject.addSharedObjectListener(this);
            // The connection subscribes too, so shared object events reach it directly as well as
            // through this wrapper's callbacks.
            sharedObject.addEventListener(rtcConnection);
            sharedObject.setDirty(true);
        }
        log.debug("return {}", String.valueOf(sharedObject));
        return sharedObject;
    }

    public void send(JSONObject msg) {
        Set<ISharedObjectSecurity> handlers = appAdapter.getSharedObjectSecurity();
        // The message must carry a "method" name and a "params" list, because arguments.size() is
        // read below.
        List<?> arguments = (List<?>) msg.get("params");
        String messageName = msg.getAsString("method");
        log.debug("send {}  params {} ", messageName, arguments);
        for (ISharedObjectSecurity security : handlers) {
            // One refusing handler drops the message with only a warning; the caller gets no
            // result.
            if (!security.isSendAllowed(sharedObject, messageName, arguments)) {
                // reject sending message
                log.warn("cant send so message ");
                return;
            }
        }
        log.debug("send {}, params count {}", messageName, arguments.size());

        // Without a connected object the message is dropped after the checks pass.
        if (sharedObject != null) {
            sharedObject.sendMessage(messageName, arguments);
        }
    }

    /**
     * For a shared object, sets or updates an attribute (aka property) of the shared object.
     * 
     * @param property
     * @return false when not connected or a handler refuses the write
     */
    public boolean setProperty(JSONObject property) {
        log.debug("setProperty");
        if (sharedObject == null) {
            return false;
        }
        // The JSON must carry a "key"; the value may be any JSON value and is passed to the
        // handlers as it stands.
        String name = property.get("key").toString();
        // the property value
        Object value = property.get("value");
        Set<ISharedObjectSecurity> handlers = appAdapter.getSharedObjectSecurity();
        for (ISharedObjectSecurity security : handlers) {
            if (!security.isWriteAllowed(sharedObject, name, value)) {
                // reject overwriting existing value
                log.warn("cant write to so ");
                return false;
            }
        }
        // set attribute
        sharedObject.beginUpdate();
        sharedObject.setAttribute(name, value);
        sharedObject.endUpdate();
        return true;
    }

    public void close() {
        log.debug("release");
        // perform cleanup on shared objects
        if (sharedObject != null) {
            // Exceptions from removing the listener or from releasing are swallowed, so the
            // remaining steps and the null reset still run.
            try {
                sharedObject.removeEventListener(rtcConnection);
            } catch (Exception e) {
            }
            sharedObject.removeSharedObjectListener(this);
            try {
                sharedObject.release();
            } catch (Exception e) {
            }
            // After this, setProperty returns false and send drops messages until connect runs
            // again; a second close does nothing.
            sharedObject = null;
        }
    }

    /**
     * This and the clear, delete, disconnect, send and update callbacks only log; nothing is
     * forwarded to the connection.
     */
    @Override
    public void onSharedObjectClear(ISharedObjectBase so) {
        log.debug("onSharedObjectClear");

    }

    @Override
    public void onSharedObjectConnect(ISharedObjectBase so) {
        log.debug("onSharedObjectConnect");
        // write back to rtc connection
        String message = JSONConverter.toJson(name, sharedObject.getVersion(),
                sharedObject.isPersistent(), so.getAttributes());
        rtcConnection.writeMessage(message);
    }

    @Override
    public void onSharedObjectDelete(ISharedObjectBase so, String key) {
        log.debug("onSharedObjectDelete");

    }

    @Override
    public void onSharedObjectDisconnect(ISharedObjectBase so) {
        log.debug("onSharedObjectDisconnect");

    }

    @Override
    public void onSharedObjectSend(ISharedObjectBase so, String method,
            List<?> params) {
        log.debug("onSharedObjectSend");

    }

    @Override
    public void onSharedObjectUpdate(ISharedObjectBase so,
            IAttributeStore values) {
        log.debug("onSharedObjectUpdate");

    }

    @Override
    public void onSharedObjectUpdate(ISharedObjectBase so,
            Map<String, Object> values) {
        log.debug("onSharedObjectUpdate");

    }

    @Override
    public void onSharedObjectUpdate(ISharedObjectBase so, String key,
            Object value) {
        log.debug("onSharedObjectUpdate");

    }

    public String getName() {
        return name;
    }

    /**
     * Events reaching the wrapper are only logged.
     */
    @Override
    public void notifyEvent(IEvent event) {
        log.debug("notifyEvent");

    }

}
