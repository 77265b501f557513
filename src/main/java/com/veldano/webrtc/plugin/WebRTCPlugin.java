/*
 * Configures WebRTC support when Red5 starts the plug-in and keeps the resulting settings in
 * static fields that other classes read through the static getters. doStart reads a properties
 * file from the classpath, starts LibJitsi, optionally probes a STUN server, registers a
 * side-stream transform factory and adds a scope listener built over this plug-in. For each
 * application or room scope, registerSessionService attaches one started session service. For
 * application scopes, addApplicationServices also hands the scope to the websocket plug-in's
 * manager. Until doStart runs, the getters return the defaults written at the field declarations.
 */
package com.veldano.webrtc.plugin;

import com.veldano.media.rtp.RTPCodecEnum;
import com.veldano.override.internal.SideStreamFactory;
import com.veldano.webrtc.service.IRTCSessionService;
import com.veldano.webrtc.service.RTCSessionService;
import com.veldano.webrtc.stream.RTCStream;
import com.veldano.webrtc.stream.SideTransformFactory;
import com.veldano.webrtc.websocket.listener.JSONDataListener;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.EnumSet;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;

import org.ice4j.Transport;
import org.ice4j.TransportAddress;
import org.ice4j.message.MessageFactory;
import org.ice4j.message.Response;
import org.ice4j.socket.IceUdpSocketWrapper;
import org.ice4j.stack.StunStack;
import org.jitsi.impl.neomedia.MediaServiceImpl;
import org.jitsi.service.libjitsi.LibJitsi;
import org.red5.net.websocket.WebSocketPlugin;
import org.red5.net.websocket.WebSocketScopeManager;
import org.red5.server.adapter.MultiThreadedApplicationAdapter;
import org.red5.server.api.scope.IGlobalScope;
import org.red5.server.api.scope.IScope;
import org.red5.server.plugin.PluginRegistry;
import org.red5.server.plugin.Red5Plugin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The plug-in Red5 starts from plugins/: it reads the plug-in's settings, hooks the WebRTC services into
 * application and room scopes as they are created, and enables websockets for each application.
 */
public class WebRTCPlugin extends Red5Plugin {

    static final Logger log = LoggerFactory.getLogger(WebRTCPlugin.class);

    public static final String NAME = "VeldaNo-Web-RTC";

    /**
     * Characters stripped from stream names: anything but letters, digits, '_', '-' and '.'.
     */
    public static String safeStreamRegEx = "[^\\w\\-.]";

    /**
     * A cached pool, shared by every caller of submit: it adds a thread for each task that finds
     * no idle thread and reuses idle ones.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * Two threads run every periodic task passed to schedule, including the process-info task.
     */
    private static final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(2);

    /**
     * The static settings are written only in doStart, so before it runs they hold these defaults.
     */
    private static int pliInterval = 3000;

    private static Transport defaultTransport = Transport.UDP;

    private static boolean iceProtocolFallback;

    private static boolean ignoreRemoteHostCandidates;

    /**
     * Stays null when webrtc.stun.address is empty, and harvest then stays false.
     */
    private static TransportAddress stunTransportAddress;

    /**
     * True only when the STUN server answered the binding request in checkStun.
     */
    private static boolean harvest;

    private final Properties properties = new Properties();

    /** Global scope: application scopes are looked up in it by name. */
    IGlobalScope globalScope;

    /**
     * The listener holds this plug-in; it is added to the server in doStart and removed in doStop.
     */
    private final WebRTCScopeListener scopeListener = new WebRTCScopeListener(this);

    /**
     * Added to the manager of each application in getWebSocketManager.
     */
    private final WebSocketScopeListener webSocketScopeListener = new WebSocketScopeListener(this);

    /**
     * Stays null unless webrtc.processInfo.seconds is positive.
     */
    private Future<?> processInfoFuture;

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public void doStart() throws Exception {
        super.doStart();
        // the media service of the stream classes; the streams bring their own devices, the server's are not looked up
        System.setProperty(MediaServiceImpl.DISABLE_AUDIO_SUPPORT_PNAME, "true");
        System.setProperty(MediaServiceImpl.DISABLE_VIDEO_SUPPORT_PNAME, "true");
        // The media-service properties are set before LibJitsi.start so that the service it
        // creates sees them.
        LibJitsi.start();
        // Without the resource, the properties stay empty and each getProperty below falls back to
        // its default; try-with-resources closes the stream.
        try (InputStream in = WebRTCPlugin.class.getResourceAsStream("/webrtc-plugin.properties")) {
            if (in != null) {
                properties.load(in);
            }
        }
        // A value that is not a number throws NumberFormatException and aborts doStart.
        pliInterval = Integer.parseInt(properties.getProperty("webrtc.pli.interval", "3000"));
        defaultTransport = Transport.parse(properties.getProperty("webrtc.transport", "udp"));
        iceProtocolFallback = Boolean.parseBoolean(properties.getProperty("webrtc.ice.fallback", "false"));
        ignoreRemoteHostCandidates = Boolean.parseBoolean(properties.getProperty("webrtc.ice.ignoreRemoteHost", "false"));
        // audio codecs the side streams encode for players, e.g. opus,pcmu
        EnumSet<RTPCodecEnum> audioCodecs = EnumSet.noneOf(RTPCodecEnum.class);
        // "opus,pcmu" gives two names; they are not trimmed, so "opus, pcmu" passes " pcmu".
        for (String codec : properties.getProperty("webrtc.audio.codecs", "opus").split(",")) {
            audioCodecs.add(RTPCodecEnum.getByEncodingName(codec));
        }
        // NONE is dropped so it never reaches RTCStream.
        audioCodecs.remove(RTPCodecEnum.NONE);
        RTCStream.setAvailableAudioCodecs(audioCodecs);
        JSONDataListener.setAggressiveConnectionCleanup(Boolean.parseBoolean(properties.getProperty("webrtc.aggressiveCleanup", "false")));
        // The value must be host:port; empty disables the STUN check.
        String stun = properties.getProperty("webrtc.stun.address", "").trim();
        if (!stun.isEmpty()) {
            // The split is at the last colon, so "host:3478" gives host "host" and port 3478.
            int colon = stun.lastIndexOf(':');
            stunTransportAddress = new TransportAddress(stun.substring(0, colon), Integer.parseInt(stun.substring(colon + 1)), Transport.UDP);
            // The check blocks doStart for up to three seconds.
            harvest = checkStun(stunTransportAddress);
        }
        SideStreamFactory.register(new SideTransformFactory());
        globalScope = server.getGlobal("default");
        server.addListener(scopeListener);
        // Zero or a negative value disables the task; a positive one is both the delay and the
        // period, so 60 runs first after 60 s and then every 60 s.
        long processInfoSeconds = Long.parseLong(properties.getProperty("webrtc.processInfo.seconds", "0"));
        if (processInfoSeconds > 0) {
            processInfoFuture = schedule(new ProcessInfoTask(this), processInfoSeconds, processInfoSeconds);
        }
        log.info("{} started, transport: {} STUN: {} harvest: {}", NAME, defaultTransport, stunTransportAddress, harvest);
    }

    @Override
    public void doStop() throws Exception {
        if (processInfoFuture != null) {
            // cancel(true) also interrupts the task if it is running.
            processInfoFuture.cancel(true);
        }
        // Scopes created after this get no services; services already registered stay on their
        // scopes.
        server.removeListener(scopeListener);
        super.doStop();
    }

    /**
     * Sends one STUN binding request to the configured server and waits for the answer; harvesting of
     * server reflexive candidates is only done when the server answers.
     */
    private boolean checkStun(TransportAddress stunAddress) {
        // A new stack for each check, shut down in finally whether or not an answer came.
        StunStack stunStack = new StunStack();
        // Port 0 binds an ephemeral port; the socket is closed when the try block ends.
        try (DatagramSocket socket = new DatagramSocket(new InetSocketAddress(0))) {
            IceUdpSocketWrapper wrapper = new IceUdpSocketWrapper(socket);
            TransportAddress local = new TransportAddress(socket.getLocalAddress(), socket.getLocalPort(), Transport.UDP);
            stunStack.addSocket(wrapper);
            // poll returns null when nothing is handed over within three seconds, which counts as
            // no answer.
            SynchronousQueue<Response> queue = new SynchronousQueue<>();
            stunStack.sendRequest(MessageFactory.createBindingRequest(), stunAddress, local, new WebRTCResponseCollector(this, queue));
            Response response = queue.poll(3, TimeUnit.SECONDS);
            log.info("STUN check of {}: {}", stunAddress, response != null ? "answered" : "no answer");
            return response != null;
        } catch (Exception e) {
            log.warn("STUN check of {} failed", stunAddress, e);
            return false;
        } finally {
            stunStack.shutDown();
        }
    }

    /**
     * Registers the session service on an application scope and enables websockets for the application.
     */
    void addApplicationServices(IScope scope) {
        // Websockets are added only when the service was newly registered, so a repeated call for
        // the same scope does not add it to the manager again.
        if (registerSessionService(scope)) {
            WebSocketScopeManager manager = getWebSocketManager(scope);
            if (manager != null) {
                manager.addScope(scope);
            }
        }
    }

    /**
     * Registers the session service on a room scope: streams look it up on their connection's scope.
     */
    void addRoomServices(IScope scope) {
        registerSessionService(scope);
    }

    private boolean registerSessionService(IScope scope) {
        // A null scope, or one that already has the handler, gets no second service.
        if (scope == null || scope.getServiceHandler(IRTCSessionService.SERVICE_NAME) != null) {
            return false;
        }
        // The service is started before registration, so a lookup of the handler never finds an
        // unstarted service.
        RTCSessionService service = new RTCSessionService();
        service.setApplicationScope(scope);
        service.start();
        scope.registerServiceHandler(IRTCSessionService.SERVICE_NAME, service);
        log.info("Session service registered on: {}", scope.getContextPath());
        return true;
    }

    /**
     * The websocket plug-in may start after this one, so it is looked up when an application appears.
     */
    private WebSocketScopeManager getWebSocketManager(IScope appScope) {
        WebSocketPlugin wsPlugin = (WebSocketPlugin) PluginRegistry.getPlugin("WebSocketPlugin");
        // Websockets need both the plug-in registered under "WebSocketPlugin" and a
        // MultiThreadedApplicationAdapter as the scope's handler.
        if (wsPlugin == null || !(appScope.getHandler() instanceof MultiThreadedApplicationAdapter)) {
            log.warn("Websockets are not available for: {}", appScope.getName());
            return null;
        }
        wsPlugin.setApplication((MultiThreadedApplicationAdapter) appScope.getHandler());
        WebSocketScopeManager manager = wsPlugin.getManager(appScope);
        // The same listener instance is added to each application's manager.
        manager.addListener(webSocketScopeListener);
        return manager;
    }

    public Properties getProperties() {
        return properties;
    }

    public static Future<?> submit(Runnable task) {
        return executor.submit(task);
    }

    /**
     * The rate is fixed and both times are in seconds.
     */
    public static ScheduledFuture<?> schedule(Runnable task, long initialDelaySeconds, long periodSeconds) {
        return scheduler.scheduleAtFixedRate(task, initialDelaySeconds, periodSeconds, TimeUnit.SECONDS);
    }

    public static int getPliInterval() {
        return pliInterval;
    }

    public static Transport getDefaultTransport() {
        return defaultTransport;
    }

    public static boolean isIceProtocolFallback() {
        return iceProtocolFallback;
    }

    public static boolean ignoreRemoteHostCandidates() {
        return ignoreRemoteHostCandidates;
    }

    public static TransportAddress getStunTransportAddress() {
        return stunTransportAddress;
    }

    public static boolean doHarvest() {
        return harvest;
    }

}
