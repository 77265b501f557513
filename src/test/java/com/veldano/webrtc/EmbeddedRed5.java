package com.veldano.webrtc;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import com.veldano.webrtc.websocket.listener.JSONDataListener;
import com.veldano.webrtc.websocket.listener.ListenerBehindGate;

import org.apache.commons.io.FileUtils;
import org.red5.net.websocket.WebSocketPlugin;
import org.red5.net.websocket.WebSocketScope;
import org.red5.net.websocket.listener.IWebSocketDataListener;
import org.red5.server.api.scope.IScope;
import org.red5.server.plugin.PluginRegistry;
import org.red5.server.plugin.Red5Plugin;

/**
 * One Red5 server per test JVM, started with the project's server config (server/conf and server/webapps) and
 * this plug-in, as red5.sh starts it; the plug-in classes come from the test class path, so plugins/ holds only
 * manifest jars naming the plug-in classes.
 */
public final class EmbeddedRed5 {

    private static IScope live;

    private EmbeddedRed5() {
    }

    /** Starts the server once and returns the "live" application scope, with its services in place. */
    public static synchronized IScope start() throws Exception {
        if (live == null) {
            Path home = Path.of("target", "red5-test").toAbsolutePath();
            FileUtils.deleteDirectory(home.toFile());
            FileUtils.copyDirectory(new File("server/webapps"), home.resolve("webapps").toFile());
            // the user's application class: the test's own adapter
            Path web = home.resolve("webapps/live/WEB-INF/red5-web.xml");
            Files.writeString(web, Files.readString(web).replace("org.red5.server.adapter.MultiThreadedApplicationAdapter", TestApplication.class.getName()));
            Files.createDirectories(home.resolve("plugins"));
            pluginJar(home.resolve("plugins/websocket.jar"), "org.red5.net.websocket.WebSocketPlugin");
            pluginJar(home.resolve("plugins/webrtc.jar"), "com.veldano.webrtc.plugin.WebRTCPlugin");
            System.setProperty("red5.root", home.toString());
            System.setProperty("red5.config_root", new File("server/conf").getAbsolutePath());
            // as org.red5.server.Bootstrap (red5.sh) sets it: otherwise each application context loads red5.xml again
            System.setProperty("red5.deployment.type", "bootstrap");
            new org.red5.server.Launcher().launch();
            Red5Plugin plugin = (Red5Plugin) PluginRegistry.getPlugin("VeldaNo-Web-RTC");
            WebSocketPlugin ws = (WebSocketPlugin) PluginRegistry.getPlugin("WebSocketPlugin");
            long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
            // the application's services and websockets are set up when the plug-in sees its scope
            while (live == null || live.getServiceHandler("service.session") == null || ws.getManager(live) == null
                    || ws.getManager(live).getScope("/live") == null) {
                if (System.nanoTime() > end) {
                    throw new IllegalStateException("The live application did not get its services");
                }
                Thread.sleep(50);
                live = plugin.getServer().getGlobal("default").getScope("live");
            }
        }
        return live;
    }

    /** The websocket scope of the "live" application. */
    public static WebSocketScope webSocketScope() {
        return ((WebSocketPlugin) PluginRegistry.getPlugin("WebSocketPlugin")).getManager(live).getScope("/live");
    }

    /**
     * Puts the JSON listener behind the licence gate (true), or the real one at the gate (false), on /live.
     */
    public static synchronized void behindGate(boolean behind) throws Exception {
        WebSocketScope wsScope = webSocketScope();
        for (IWebSocketDataListener listener : wsScope.getListeners()) {
            wsScope.removeListener(listener);
        }
        wsScope.addListener(behind ? new ListenerBehindGate(live.getContext().getApplicationContext()) : new JSONDataListener());
        if (!behind) {
            JSONDataListener real = (JSONDataListener) wsScope.getListeners().iterator().next();
            real.setApplicationContext(live.getContext().getApplicationContext());
            real.afterPropertiesSet();
        }
    }

    private static void pluginJar(Path jar, String mainClass) throws Exception {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().putValue("Red5-Plugin-Main-Class", mainClass);
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar.toFile()), manifest)) {
            out.flush();
        }
    }
}
