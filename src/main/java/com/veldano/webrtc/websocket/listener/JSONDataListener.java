package com.veldano.webrtc.websocket.listener;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.veldano.media.rtp.RTPCodecEnum;
import com.veldano.media.sdp.SDPFactory;
import com.veldano.media.sdp.SessionDescription;
import com.veldano.override.ProStream;
import com.veldano.server.stream.VeldaNoConnManager;
import com.veldano.server.stream.VeldaNoIO;
import com.veldano.util.JSONConverter;
import com.veldano.webrtc.RTCConnection;
import com.veldano.webrtc.plugin.WebRTCPlugin;
import com.veldano.webrtc.service.IRTCSessionService;
import com.veldano.webrtc.session.RTCStreamSession;
import com.veldano.webrtc.stream.IRTCStream;
import com.veldano.webrtc.stream.RTCBroadcastStream;
import com.veldano.webrtc.stream.RTCSourceStream;
import com.veldano.webrtc.stream.RTCStream;
import com.veldano.webrtc.util.CandidateParser;
import com.veldano.webrtc.util.WebSocketUtils;

import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;
import net.minidev.json.parser.JSONParser;
import net.minidev.json.parser.ParseException;

import org.apache.commons.lang3.StringUtils;
import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.service.IoServiceListener;
import org.ice4j.Transport;
import org.red5.io.amf.Output;
import org.red5.net.websocket.WebSocketConnection;
import org.red5.net.websocket.listener.WebSocketDataListener;
import org.red5.net.websocket.model.MessageType;
import org.red5.net.websocket.model.WSMessage;
import org.red5.server.adapter.MultiThreadedApplicationAdapter;
import org.red5.server.api.IConnection;
import org.red5.server.api.IConnection.Encoding;
import org.red5.server.api.Red5;
import org.red5.server.api.scope.IScope;
import org.red5.server.api.scope.IScopeHandler;
import org.red5.server.api.scope.ScopeType;
import org.red5.server.api.service.IStreamSecurityService;
import org.red5.server.api.stream.IStreamPlaybackSecurity;
import org.red5.server.exception.ClientRejectedException;
import org.red5.server.net.rtmp.event.Notify;
import org.red5.server.net.rtmp.message.Header;
import org.red5.server.scope.GlobalScope;
import org.red5.server.scope.Scope;
import org.red5.server.scope.WebScope;
import org.red5.server.stream.ClientBroadcastStream;
import org.red5.server.util.ScopeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * JSON data listener for web sockets clients.
 */
public class JSONDataListener extends WebSocketDataListener implements InitializingBean, ApplicationContextAware {

	/**
	 * Logger
	 */
	static Logger log = LoggerFactory.getLogger(JSONDataListener.class);

	/**
	 * True to close connections hard on ws.close, false otherwise. False by default. Setting to false requires an alternative cleanup method,
	 * or connections will linger and leaks may occur for streams.
	 */
	static boolean aggressiveCleanup;

	/**
	 * Spring application context ref.
	 */
	private ApplicationContext applicationContext;

	/**
	 * Scope
	 */
	private IScope scope;

	/**
	 * Application instance
	 */
	private MultiThreadedApplicationAdapter adapter;

	/**
	 * Stream service / session manager ref.
	 */
	private IRTCSessionService sessionService;

	/**
	 * The service listener for ws disconnect
	 */
	private IoServiceListener serviceListener;

	/**
	 * Construct, setting the json protocol.
	 */
	public JSONDataListener() {
		super();
		setProtocol("json");
	}

	/**
	 * Linkage to the Red5 application context.
	 * 
	 * @throws Exception
	 */
	public void afterPropertiesSet() throws Exception {
		// the scope must exist prior to module init.
		if (applicationContext.containsBean("web.scope")) {
			scope = (WebScope) applicationContext.getBean("web.scope");
			log.debug("Linked to app scope: {}", scope);
			adapter = (MultiThreadedApplicationAdapter) applicationContext.getBean("web.handler");
			log.debug("Linked to app: {}", adapter);
		} else {
			// no web scope, so build an application scope under the global scope
			GlobalScope global = (GlobalScope) applicationContext.getBean("global.scope");
			if (global == null) {
				global = new GlobalScope();
			}
			scope = (new Scope.Builder(global, ScopeType.APPLICATION, "webrtc", false)).build();
			log.debug("Built app scope {}", scope);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void onWSConnect(WebSocketConnection conn) {
		log.debug("Connect: {}", conn);
		if (serviceListener == null) {
			serviceListener = new SessionEventListener(JSONDataListener.this);
			conn.getSession().getService().addListener(serviceListener);
		}
		Map<String, Object> headers = conn.getHeaders();
		log.debug("Headers: {}", headers);
		if (sessionService == null) {
			sessionService = (IRTCSessionService) scope.getServiceHandler("service.session");
			log.debug("Stream session service: {}", sessionService);
		}
		if (headers.containsKey("Sec-WebSocket-Protocol")) {
			int opt = ((String) headers.get("Sec-WebSocket-Protocol")).indexOf("json");
			if (opt != -1) {
				log.debug("JSON enabled");
			} else {
				log.debug("JSON is not in the connections protocol list");
			}
		}
		// look up the scope for this ws
		String path = conn.getPath();
		IScope appScope = ScopeUtils.resolveScope(scope, path);
		//check for the scope
		if (appScope == null) {
			// strip context path
			if (path.indexOf('/' + scope.getName()) == 0) {
				path = path.substring(scope.getName().length() + 2);
			}
			if (scope.createChildScope(path)) {
				log.debug("Scope created for {}", path);
				appScope = scope.getScope(path);
			} else {
				log.debug("Scope creation failed");
			}
		}
		log.debug("App scope: {} Scope: {}", scope, appScope);
		Map<String, Object> params = conn.getQuerystringParameters();
		log.debug("Query Str params: {}", params);
		// parameters passed with the connection
		Object[] args = new Object[0];
		String peerId = Long.toHexString(conn.getId());
		// check for peer id in query string
		if (params != null && !params.isEmpty()) {
			int i = 0;
			// allocate for query string params
			args = new Object[params.size()];
			for (Map.Entry<String, Object> entry : params.entrySet()) {
				String key = entry.getKey();
				char prefix = key.charAt(0);
				if (prefix == '?' || prefix == '&') {
					key = key.substring(1);
				}
				if ("id".equals(key)) {
					peerId = peerId.concat("-").concat((String) entry.getValue());
					log.debug("Id: {}", peerId);
				}
				args[i] = key + '=' + entry.getValue();
				i++;
			}
		}
		RTCConnection rconn = (RTCConnection) VeldaNoConnManager.createProConnection(RTCConnection.class);
		if (rconn != null) {
			log.info("created {}   {}", peerId, rconn.getSessionId());
			Red5.setConnectionLocal(rconn);
			// add the signaling peer id as an attribute
			rconn.setAttribute(RTCConnection.ConnectionAttributeKey.PEER_ID, peerId);
			if (headers.containsKey("User-Agent")) {
				rconn.setUserAgent(headers.get("User-Agent").toString());
			} else {
				log.info("User-Agent header was not found in {}", headers.keySet());
			}
			InetSocketAddress remoteAddress = ((InetSocketAddress) conn.getSession().getRemoteAddress());
			rconn.setHost(conn.getHost());
			rconn.setPath(path);
			rconn.setRemoteAddress(remoteAddress.getAddress().getHostAddress());
			rconn.setRemotePort(remoteAddress.getPort());
			// set the signaling ws channel
			rconn.setSignalChannel(conn);
			if (headers != null) {
				// add query string parameters to headers
				if (params != null) {
					headers.putAll(params);
				}
				// set the encoding
				headers.put("objectEncoding", Encoding.WEBSOCKET);
				// setup the connection handlers
				rconn.setup(conn.getHost(), path, headers);
			}
			// initialize the connection with the peer id, scope and parameters
			rconn.doInit(peerId, appScope, args);
			// map the ws to the rtc connection
			conn.getSession().setAttribute(RTCConnection.ConnectionAttributeKey.CONNECTION_TAG, rconn);
			if (adapter != null) {
				// notify handler
				try {
					if (rconn.connect()) {
						log.debug("Connected to app adapter");
						// build status for connect success
						rconn.writeMessage("{\"data\":{\"type\":\"status\",\"code\":\"NetConnection.Connect.Success\"}}");
					} else {
						log.warn("Connection to app adapter failed");
						// build status for connect failure
						rconn.writeMessage("{\"data\":{\"type\":\"error\",\"code\":\"NetConnection.Connect.Failed\"}}");
						rconn.close("App adapter connection failed");
					}
				} catch (ClientRejectedException e) {
					log.warn("Connection to app adapter rejected: {} cause: {}", e.getReason(), e.getCause());
					// build status for connection rejection
					rconn.writeMessage("{\"data\":{\"type\":\"error\",\"code\":\"NetConnection.Connect.Rejected\"}}");
					rconn.close("App adapter connection rejected");
				}
			}
			log.info("Connect: {}", rconn);
			// clear connection context
			Red5.setConnectionLocal(null);
		} else {
			log.debug("Server license limit has been reached, connection rejected");
			// reject the connection
			WebRTCPlugin.submit(new RejectConnectionTask(this, conn));
		}
	}

	/** {@inheritDoc} */
	@Override
	public void onWSDisconnect(WebSocketConnection conn) {
		log.debug("Disconnect: {}", conn);
		// retrieve to cleanup references
		RTCConnection rconn = (RTCConnection) conn.getSession().getAttribute(RTCConnection.ConnectionAttributeKey.CONNECTION_TAG);
		if (rconn != null) {
			if (aggressiveCleanup) {
				try {
					// check p2p
					if (rconn.hasAttribute(RTCConnection.ConnectionAttributeKey.P2P_SESSION)) {
						// retrieve the pair
						ConnectionPair pair = (ConnectionPair) rconn.getAttribute(RTCConnection.ConnectionAttributeKey.P2P_SESSION);
						if (pair != null) {
							// clear pair connections
							pair.clearConnections();
						}
						rconn.removeAttribute(RTCConnection.ConnectionAttributeKey.P2P_SESSION);
					}
					Red5.setConnectionLocal(rconn);
					// don't try to disconnect already closed connections
					if (adapter != null && !rconn.isClosed()) {
						// alert the app adapter of disconnect
						adapter.appDisconnect(rconn);
					}
					rconn.close("WebSocket closed");
					rconn.close();
					log.debug("Closed connection");
				} finally {
					Red5.setConnectionLocal(null);
				}
			} else {
				log.info("Aggressive cleanup is disabled, ws.close will not close the active connection: {}", rconn);
			}
		} else {
			log.warn("RTCConnection was not found in the session");
		}
	}

	public void send(RTCConnection conn, JSONObject data) {
		JsonElement json = new JsonParser().parse(data.getAsString("send"));
		JsonObject item = json.getAsJsonObject();
		if(conn.getSession() != null) {
			if (item != null) {
				if (item.has("data") && item.has("method")) {
					String method = item.get("method").getAsString();
					Object toProxy = JSONConverter.get(json.getAsJsonObject().get("data"));
					if(toProxy instanceof Map) {
						ClientBroadcastStream cbs = conn.getSession().getFlashStream();
						if(cbs != null) {
							IoBuffer mb = IoBuffer.allocate(56);
							mb.setAutoExpand(true);
							Output o = new Output(mb);
							o.writeString(method);
							o.writeMap((Map)toProxy);
							o.buf().flip();
							Notify n = new Notify(o.buf());
							n.setHeader(new Header());
							n.setAction(method);
							n.getHeader().setStreamId(1);

							if(method.equals("onMetaData")){
								n.getHeader().setDataType(Notify.TYPE_STREAM_METADATA);
							}else {
								n.getHeader().setDataType(Notify.TYPE_STREAM_METADATA);
							}
							n.setTimestamp(cbs.getCurrentTimestamp());
							cbs.dispatchEvent(n);
						}
					}
				}
			}
		}
	}

	public void callAdapter(RTCConnection conn, JSONObject data) {
		log.info("callAdapter()");
		JsonElement json = new JsonParser().parse(data.getAsString("callAdapter"));
		String id = (String)data.get("id");
		JsonObject item = json.getAsJsonObject();
		if(conn.getSession() != null) {
			if (item != null) {
				if (item.has("method")) {
					String method = item.get("method").getAsString();
					JsonArray arguments = item.get("arguments").getAsJsonArray();
					log.info("callAdapter:" + method +  "->");
					if (adapter != null) {
						try {
							List<Method> listOfMethods = Arrays.asList(adapter.getClass().getDeclaredMethods());
							boolean methodCalled = false;
							for (Method m : listOfMethods) {
								String mName = m.getName();
								// the first method of the name that takes as many arguments as are given
								if (method.equals(mName) && !methodCalled && m.getParameterCount() == arguments.size()){
									if (m.getParameterTypes().length > 0 && arguments.size() > 0) {
										Gson incomingJson = new Gson();
										Gson outgoingJson = new Gson();
										List<Object> targs = incomingJson.fromJson(arguments, new DataListTypeToken(this).getType());
										log.info("callAdapter:" + method + " with args...");
										System.out.println(arguments);
										System.out.println(targs);
										Object rtn = m.invoke(adapter, targs.toArray());
										if (rtn != null){
											conn.writeMessage(String.format("{\"id\":\"%s\", \"async\":true, \"data\": %s}", id, outgoingJson.toJson(rtn)));
										}else {
											conn.writeMessage(String.format("{\"id\":\"%s\", \"async\":true, \"data\": %s}", id, outgoingJson.toJson(new Object())));
										}
										methodCalled = true;
									} else {
										log.info("callAdapter:" + method + " without args.");
										Gson outgoingJson = new Gson();
										Object rtn = m.invoke(adapter);
										if (rtn != null){
											conn.writeMessage(String.format("{\"id\":\"%s\", \"async\":true, \"data\": %s}", id, outgoingJson.toJson(rtn)));
										}else {
											conn.writeMessage(String.format("{\"id\":\"%s\", \"async\":true, \"data\": %s}", id, outgoingJson.toJson(new Object())));
										}
										methodCalled = true;
									}
								}
							}
							if (methodCalled == false){
								String mess = String.format("Method %s not found.", method);
								conn.writeMessage(String.format("{\"id\":\"%s\", \"async\":true, \"error\":\"%s\"}", id, mess ));
							}
						} catch (Exception e) {
							log.warn("callAdapter() => Exception: {}", e.getMessage());
							conn.writeMessage(String.format("{\"id\":\"%s\", \"async\":true, \"error\":\"%s\"}", id, JSONValue.escape(e.getMessage()) ));
						}
					}
				}
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public void onWSMessage(WSMessage message) {
		try {
			// get the IOSession / IConnection for this message
			RTCConnection conn = (RTCConnection) message.getConnection().getSession().getAttribute(RTCConnection.ConnectionAttributeKey.CONNECTION_TAG);
			Red5.setConnectionLocal(conn);
			// pull out the message
			MessageType messageType = message.getMessageType();
			switch (messageType) {
				case PING:
					log.trace("Ping received from: {} {}", conn.getId(), conn.getDuty());
					conn.pong(message);
					break;
				case PONG:
					log.trace("Pong received from: {} {}", conn.getId(), conn.getDuty());
					conn.pingReceived(null);
					break;
				case CLOSE:
					log.trace("Close received, closing websocket connection: {} {}", conn.getId(), conn.getDuty());
					conn.closeSignalChannel();
					break;
				default:
					// convert message to string
					String request = new String(message.getPayload().array()).trim();
					if (log.isDebugEnabled()) {
						log.debug("onWSMessage: {}\nConnection: {}", request, conn);
					}
					// the request may have a json object within the request payload so we check for that next
					if (request.indexOf('{') != -1 && request.indexOf(':') != -1) {
						Object data = null;
						JSONParser jsonParser = new JSONParser(JSONParser.DEFAULT_PERMISSIVE_MODE);
						try {
							data = jsonParser.parse(request);
							JSONObject incoming = (JSONObject) data;
							// check for mute/unmute
							if (incoming.containsKey("mute")) {
								mute(conn, incoming);
							} else {
								// look for a matching method to invoke for the message
								// get all declared methods
								List<Method> listOfMethods = Arrays.asList(JSONDataListener.class.getDeclaredMethods());
								// iterate over the method names and compare to the incoming
								Set<String> incomingKeys = incoming.keySet();

								Iterator<String> it = incomingKeys.iterator();
								outer: while (it.hasNext()) {
									String metodo = it.next();
									for (Method m : listOfMethods) {
										String mName = m.getName();
										if (metodo.equals(mName)){
											//call the url / stream handler
											log.trace("Found match for {}", metodo);
											try {
												// ensure that we can access the method
												if (!m.isAccessible()) {
													m.setAccessible(true);
												}
												log.trace("Invoking: {} params: {} {}", metodo, conn, incoming);
												// pass in the rtc connection and the original object
												m.invoke(this, conn, incoming);
											} catch (Throwable t) {
												log.warn("WebSocket method invocation exception", t);
												conn.close();
											} finally {
												Red5.setConnectionLocal(null);
											}
											// stop after the first matched method
											break outer;
										}
									}
								}
							}
						} catch (ParseException e) {
							log.warn("Exception parsing JSON", e);
						}
					} else {
						// likely a ping or other text message
						log.debug("Message doesnt seem to contain JSON content, skipping");
					}
			}
		} catch (Exception e) {
			log.error("Exception in onWSMessage", e);
		} finally {
			// clear connection context
			Red5.setConnectionLocal(null);
		}
	}

	/**
	 * Response is {isAvailable: true/false}
	 */
	@SuppressWarnings("unused")
	protected void isAvailable(RTCConnection conn, JSONObject incoming) {
		String msg = "{\"isAvailable\":false,\"data\":{\"type\":\"error\",\"message\":\"isAvailable failed\"}}";
		try {
			String streamName = (String) incoming.get("isAvailable");
			final String style = (String) incoming.getOrDefault("style", "webrtc1.0");
			conn.setAttribute(RTCConnection.ConnectionAttributeKey.RTC_STYLE, style);
			// check user agent for empty value
			if ("undefined".equals(conn.getUserAgent()) && "ortc".equals(style)) {
				// set the user agent to a compatible string to ensure connections are allowed to proceed
				conn.setUserAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/64.0.3282.140 Safari/537.36 Edge/17.17134");
			}
			IScope appScope = conn.getScope();
			if (appScope != null) {
				log.debug("Is {} available at {}?", streamName, appScope.getPath());
		       	// check for local (flash) streams
				ProStream rcvStream = sessionService.getFlashStream(streamName, appScope, null);
				boolean isAvailable = (rcvStream != null);
				msg = String.format("{\"isAvailable\":%s,\"streamName\":\"%s\"}", isAvailable, streamName);
			} else {
				log.debug("Connection not yet connected or is disconnected: {}", conn);
			}
		} catch (Exception e) {
			log.warn("Exception encoding string", e);
		} finally {
			conn.writeMessage(msg);
		}
	}

	/**
	 * Handles {publish: streamName, mode?: record/append, keyFramerate?: interval }
	 */
	@SuppressWarnings("unused")
	protected void publish(RTCConnection conn, JSONObject incoming) {
		// strip characters not allowed in stream names
		String streamName = (String) incoming.get("publish");
		if (!StringUtils.isEmpty(streamName)) {
			streamName = streamName.replaceAll(WebRTCPlugin.safeStreamRegEx, "").trim();
			if (!StringUtils.isEmpty(streamName)) {
				// record media?
				String mode = (String) incoming.get("mode");
				if ("record".equals(mode)) {
					conn.setAttribute(RTCConnection.ConnectionAttributeKey.RECORDING_TYPE, "record");
				} else if ("append".equals(mode)) {
					conn.setAttribute(RTCConnection.ConnectionAttributeKey.RECORDING_TYPE, "append");
				}
				log.debug("Record: {} mode: {}", conn.isRecord(), mode);
				// check for a session registered
				RTCStreamSession session = conn.getSession();
				if (session != null) {
					try {
						if (session.isFlashToRTC()) {
							log.debug("Publish flash source to rtc");
							// not allowing flash to rtc via this API
							conn.writeMessage(String.format("{\"data\":{\"type\":\"error\",\"message\":\"Publish flash stream disallowed: %s\"}}", streamName));
						} else {
							log.debug("Publish rtc source to flash");
							// publish rtc source to flash
							RTCSourceStream rtcStream = (RTCSourceStream) session.getRtcStream();
							// set the pli interval, defaulting to the plugin setting
							rtcStream.setPliInterval(Integer.valueOf(incoming.getOrDefault("keyFramerate", WebRTCPlugin.getPliInterval()).toString()));
							if (rtcStream.start()) {
								conn.writeMessage(String.format("{\"data\":{\"type\":\"status\",\"context\":\"%s\",\"message\":\"%s starting\"}}", conn.getScope().getContextPath(), streamName));
							} else {
								conn.writeMessage(String.format("{\"data\":{\"type\":\"error\",\"message\":\"Session start failed for %s\"}}", streamName));
							}
						}
					} catch (Exception e) {
						log.warn("Exception starting stream: {}", streamName, e);
						conn.writeMessage(String.format("{\"data\":{\"type\":\"error\",\"message\":\"An exception occured starting %s\",\"detail\":\"%s\"}}", streamName, JSONValue.escape(e.getMessage())));
					}
				} else {
					conn.writeMessage(String.format("{\"data\":{\"type\":\"error\",\"message\":\"Session for %s was not found\"}}", streamName));
				}
			} else {
				conn.writeMessage(String.format("{\"data\":{\"type\":\"error\",\"message\":\"Invalid stream name\"}}", streamName));
			}
		} else {
			conn.writeMessage(String.format("{\"data\":{\"type\":\"error\",\"message\":\"Invalid stream name\"}}", streamName));
		}
	}

	/**
	 * Handles {unpublish: streamName }
	 */
	@SuppressWarnings("unused")
	protected void unpublish(RTCConnection conn, JSONObject incoming) {
		// if this has a valid stream name get associated session
		String streamName = (String) incoming.get("unpublish");
		RTCStreamSession session = conn.getSession();
		if (session != null) {
			conn.writeMessage(String.format("{\"data\":{\"type\":\"status\",\"message\":\"%s stopping\"}}", streamName));
			conn.notifyUnpublished(true);
			session.stop();
		} else {
			conn.writeMessage(String.format("{\"data\":{\"type\":\"error\",\"message\":\"Session for %s was not found\"}}", streamName));
		}
	}

	/**
	 * Handles {subscribe: streamName, requestId: id }
	 */
	@SuppressWarnings("unused")
	protected void subscribe(RTCConnection conn, JSONObject incoming) {
		String streamName = (String) incoming.get("subscribe");
		RTCStreamSession session = conn.getSession();
		if (session != null) {
			try {
				IScope appScope = conn.getScope();
				if (appScope == null) {
					throw new Exception("Cannot subscribe to null scope");
				}
				if (log.isDebugEnabled()) {
					log.debug("Subscribe on scope: {}", appScope);
				}
				if (session.isFlashToRTC()) {
					String requestId = (String) incoming.get("requestId");
					log.debug("Subscribe to flash source request id: {}  {}", requestId, session.getRtcStream());
					// subscribe rtc to a flash source stream
					IRTCStream rtcStream = session.getRtcStream();
					if (rtcStream.start()) {
						conn.writeMessage(String.format("{\"data\":{\"type\":\"status\",\"message\":\"%s starting\"}}", streamName));
						try {
							ClientBroadcastStream bc = sessionService.getFlashStream(streamName, appScope, null);
							// send any stream meta data to the clients
							Notify meta = bc.getMetaData();
							if (meta != null) {
								Map metaData = VeldaNoIO.parseMetaData(meta);
								JsonObject data = new JsonObject();
								// create the data element
								JsonObject mdata = new JsonObject();
								WebSocketUtils.serializeMap(mdata, metaData);
								// add the data element
								data.add("data", mdata);
								// identify as metadata
								data.addProperty("type", "metadata");
								// add the action
								data.addProperty("method", meta.getAction());
								// send metadata json
								conn.writeMessage(data.toString());
							}
						} catch (Exception e) {
							log.warn("Exception handling metadata", e);
						}
					} else {
						conn.writeMessage(String.format("{\"data\":{\"type\":\"error\",\"message\":\"Session start failed for %s\"}}", streamName));
					}
				} else {
					conn.writeMessage(String.format("{\"data\":{\"type\":\"error\",\"message\":\"Subscribe to RTC stream disallowed: %s\"}}", streamName));
				}
			} catch (Exception e) {
				log.warn("Exception starting stream subscribe: {}", streamName, e);
				conn.writeMessage(String.format("{\"data\":{\"type\":\"error\",\"message\":\"An exception occured starting %s\",\"detail\":\"%s\"}}", streamName, JSONValue.escape(e.getMessage())));
			}
		} else {
			conn.writeMessage(String.format("{\"data\":{\"type\":\"error\",\"message\":\"Session for %s was not found\"}}", streamName));
		}
	}

	/**
	 * Handles {unsubscribe: streamName, requestId: id }
	 */
	@SuppressWarnings("unused")
	protected void unsubscribe(RTCConnection conn, JSONObject incoming) {
		// if this has a valid stream name get associated session
		String streamName = (String) incoming.get("unsubscribe");
		RTCStreamSession session = conn.getSession();
		if (session != null) {
			try {
				String requestId = (String) incoming.get("requestId");
				log.debug("Unsubscribe from: {} for: {}", requestId, streamName);
				// get the stream
				IRTCStream rtcStream = session.getRtcStream();
				if (rtcStream != null) {
					rtcStream.stop();
					conn.writeMessage(String.format("{\"data\":{\"type\":\"status\",\"message\":\"%s stopping\"}}", streamName));
					// clean up the service managed session
					sessionService.cleanupStreamSession(session);
				}
			} catch (Exception e) {
				log.warn("Exception stopping stream: {}", streamName, e);
				conn.writeMessage(String.format("{\"data\":{\"type\":\"error\",\"message\":\"An exception occured stopping %s\",\"detail\":\"%s\"}}", streamName, JSONValue.escape(e.getMessage())));
			}
		} else {
			conn.writeMessage(String.format("{\"data\":{\"type\":\"error\",\"message\":\"Session for %s was not found\"}}", streamName));
		}
	}

	/**
	 * Handles {handleOffer: streamName, transport?: protocol, data: { sdp: { sdp: offer } } }; sets up an rtc publisher and answers.
	 */
	@SuppressWarnings("unused")
	protected void handleOffer(RTCConnection conn, JSONObject incoming) {
		String streamName = (String) incoming.get("handleOffer");
		String transport = (String) incoming.getOrDefault("transport", WebRTCPlugin.getDefaultTransport().toString());
		conn.setTransport(Transport.parse(transport));
		RTCSourceStream rtcStream = null;
		try {
			String sdpString = (String) ((JSONObject) ((JSONObject) incoming.get("data")).get("sdp")).get("sdp");
			SessionDescription offer = SDPFactory.createSessionDescription(sdpString);
			if (log.isTraceEnabled()) {
				log.trace("Offer: {}", offer.toString());
			}
			// setup the requested stream
			sessionService.setupRTCPublisher(conn, streamName, offer);
			// check for a session and pull out the stream
			RTCStreamSession session = conn.getSession();
			if (session != null) {
				rtcStream = (RTCSourceStream) session.getRtcStream();
				String answerSdp = rtcStream.getLocalSdp();
				if (log.isTraceEnabled()) {
					log.trace("Answer: {}", answerSdp.toString());
				}
				conn.writeMessage(String.format("{\"data\":{\"sdp\":{\"type\":\"answer\", \"sdp\":\"%s\"}}}", answerSdp));
				// send local candidates
				sendCandidates(conn, rtcStream);
			}
		} catch (Exception e) {
			log.warn("Exception handling offer", e);
			conn.writeMessage(String.format("{\"data\":{\"type\":\"error\",\"message\":\"%s\"}}", JSONValue.escape(e.toString())));
			if (rtcStream != null) {
				rtcStream.stop();
			}
		}
	}

	/**
	 * Handles {handleAnswer: streamName, requestId: id, data: { sdp: { sdp: answer } } }
	 */
	@SuppressWarnings("unused")
	protected void handleAnswer(RTCConnection conn, JSONObject incoming) {
		String streamName = (String) incoming.get("handleAnswer");
		String requestId = (String) incoming.get("requestId");
		if (log.isDebugEnabled()) {
			log.debug("Handle answer from: {} for: {}", requestId, streamName);
		}
		// check for a session and pull out the stream
		RTCStreamSession session = conn.getSession();
		try {
			RTCBroadcastStream rtcStream = (RTCBroadcastStream) session.getRtcStream();
			String sdpString = (String) ((JSONObject) ((JSONObject) incoming.get("data")).get("sdp")).get("sdp");
			SessionDescription answer = SDPFactory.createSessionDescription(sdpString);
			if (log.isTraceEnabled()) {
				log.trace("Answer: {}", answer.toString());
			}
			rtcStream.setAnswer(answer);
		} catch (Exception e) {
			log.warn("Exception handling answer", e);
			conn.writeMessage(String.format("{\"data\":{\"type\":\"error\",\"message\":\"%s\"}}", JSONValue.escape(e.getMessage())));
		}
	}

	/**
	 * Handles {handleCandidate: streamName, data: { candidate: candidate data } }
	 */
	@SuppressWarnings("unused")
	protected void handleCandidate(RTCConnection conn, JSONObject incoming) {
		String streamName = (String) incoming.get("handleCandidate");
		// check for a session and pull out the stream
		RTCStreamSession session = conn.getSession();
		if (session != null) {
			try {
				IRTCStream rtcStream = session.getRtcStream();
				JSONObject data = (JSONObject) ((JSONObject) incoming.get("data")).get("candidate");
				log.debug("handleCandidate: {}", data);
				if (data != null) {
					String dataString = data.toJSONString().toLowerCase();
					// check default protocol
					if (!WebRTCPlugin.isIceProtocolFallback()) {
						// check protocol
						Transport tp = WebRTCPlugin.getDefaultTransport();
						switch (tp) {
							case TCP:
								if (dataString.contains("udp")) {
									// skip the UDP remote candidate
									log.debug("Skipping UDP remote candidate: {}", dataString);
									return;
								}
								break;
							case UDP:
								if (dataString.contains("tcp")) {
									// skip the TCP remote candidate
									log.debug("Skipping TCP remote candidate: {}", dataString);
									return;
								}
								break;
						}
					}
					// get the candidate string
					String candidateString = (String) data.get("candidate");
					int mlineindex = 0;
					if (data != null) {
						if (data.containsKey("sdpMLineIndex")) {
							mlineindex = data.getAsNumber("sdpMLineIndex").intValue();
						}
					}
					// prepare remote candidate
					if (WebRTCPlugin.ignoreRemoteHostCandidates() && dataString.contains("host")) {
						log.debug("Ignore remote host candidate: {}", dataString);
						if (conn.isEdge()) {
							// rewrite the host candidate as a server reflexive one using the signaling channel's remote host
							String[] candArray = candidateString.substring(candidateString.indexOf(':')).split(" ");
							String remoteHost = ((InetSocketAddress) conn.getSignalChannel().getSession().getRemoteAddress()).getHostString();
							int port = Integer.valueOf(candArray[5]);
							rtcStream.setRemoteCandidates(mlineindex, String.format("candidate:1 1 %s 2130706431 %s %d typ srflx raddr %s rport %d", candArray[2], remoteHost, port, candArray[4], port));
						}
					} else {
						// parse for setting as remote candidate from json
						if (candidateString == null && data.containsKey("priority")) {
							rtcStream.setRemoteCandidates(mlineindex, CandidateParser.parseRemoteCandidate(data));
						} else {
							if (StringUtils.isNotBlank(candidateString)) {
								rtcStream.setRemoteCandidates(mlineindex, candidateString);
							} else {
								log.debug("Trickle complete for {}", streamName);
								conn.setAttribute(RTCConnection.ConnectionAttributeKey.TRICKLE_COMPLETE, Boolean.valueOf(true));
								// ^all complete, send callback to client
								conn.writeMessage("{\"data\":{\"type\":\"status\",\"code\":\"NetConnection.ICE.TrickleCompleted\"}}");
							}
						}
					}
				}
			} catch (Exception e) {
				log.warn("Exception handling candidate: {}", incoming.toJSONString(), e);
			}
		} else {
			log.debug("No session found for {}", streamName);
		}
	}

	/**
	 * Handles {handleOfferParams: streamName, transport?: protocol, data: caps }
	 * 
	 * Handle WebRTC caps object.
	 */
	@SuppressWarnings("unused")
	protected void handleOfferParams(RTCConnection conn, JSONObject incoming) {
		String streamName = (String) incoming.get("handleOfferParams");
		log.info("streamName: {}", streamName);
		String transport = (String) incoming.getOrDefault("transport", WebRTCPlugin.getDefaultTransport().toString());
		conn.setTransport(Transport.parse(transport));
		RTCSourceStream rtcStream = null;
		try {
			SessionDescription offer = SDPFactory.senderCapabilitiesToSdp((JSONObject) incoming.get("data"));
			if (log.isDebugEnabled()) {
				log.info("Offer: {}", offer.toString());
			}
			// setup the requested stream
			sessionService.setupRTCPublisher(conn, streamName, offer);
			// check for a session and pull out the stream
			RTCStreamSession session = conn.getSession();
			if (session != null) {
				rtcStream = (RTCSourceStream) session.getRtcStream();
				// convert the answer into its caps equivalent
				String answerParams = SDPFactory.receiverCapabilitiesFromSdp(rtcStream.getAnswerSdp());
				if (log.isDebugEnabled()) {
					log.info("Answer params: {}", answerParams.toString());
				}
				conn.writeMessage(String.format("{\"onAnswerParams\":\"%s\",\"data\":{\"type\":\"answer\",\"params\":%s}}", streamName, answerParams));
				// send the local candidates
				sendCandidates(conn, rtcStream);
			}
		} catch (Exception e) {
			log.warn("Exception handling offer", e);
			conn.writeMessage(String.format("{\"data\":{\"type\":\"error\",\"message\":\"%s\"}}", JSONValue.escape(e.toString())));
			if (rtcStream != null) {
				rtcStream.stop();
			}
		}
	}

	/**
	 * Handles {requestOffer: streamName, requestId: id, transport?, bundle?, audioEncoding?, videoEncoding?, doNotSwitch? }
	 */
	@SuppressWarnings("unused")
	protected void requestOffer(RTCConnection conn, JSONObject incoming) throws Exception {
		if (log.isDebugEnabled()) {
			log.debug("requestOffer {}", incoming);
		}
		String streamName = (String) incoming.get("requestOffer");
		String transport = (String) incoming.getOrDefault("transport", WebRTCPlugin.getDefaultTransport().toString());
		conn.setTransport(Transport.parse(transport));
		// destination / output encoding
		boolean bundle = (boolean)incoming.getOrDefault("bundle", Boolean.TRUE);
		String audioSourceString = (incoming.containsKey("audioEncoding") ? incoming.getAsString("audioEncoding") : sessionService.getRtcOutAudioCodec().getEncodingName());
		RTPCodecEnum audioCodec = RTPCodecEnum.getByEncodingName(audioSourceString);
		log.debug("Requested audio encoding - {} {}", audioSourceString, audioCodec.getDescription());
		String videoSourceString = (incoming.containsKey("videoEncoding") ? incoming.getAsString("videoEncoding") : sessionService.getRtcOutVideoCodec().getEncodingName());
		RTPCodecEnum videoCodec = RTPCodecEnum.getByEncodingName(videoSourceString);
		log.debug("Requested video encoding - {} {}", videoSourceString, videoCodec.getDescription());
		// user request id
		String requestId =  (incoming.containsKey("requestId") ? (String) incoming.get("requestId") : null);
		log.debug("Request id: {}", requestId);
		// attempt to get the scope from the connection
		if (log.isTraceEnabled()) {
			IScope appScope = conn.getScope();
			log.trace("Request for offer on scope: {}", appScope.getName());
		}
		// get the connections scope
		IScope appScope = conn.getScope();
		// check the playback security handlers; any refusal rejects the request
		IStreamSecurityService security = (IStreamSecurityService) ScopeUtils.getScopeService(appScope, IStreamSecurityService.class);
		if (security != null) {
			Set<IStreamPlaybackSecurity> securityHandlers = security.getStreamPlaybackSecurity();
			for (IStreamPlaybackSecurity handler : securityHandlers) {
				if (!handler.isPlaybackAllowed(appScope, streamName, 0, 0, true)) {
					conn.writeMessage(String.format("{\"data\":{\"type\":\"error\",\"message\":\"Session playback disallowed for %s\"}}", streamName));
					throw new Exception("Playback is not allowed by handler for " + streamName);
				}
			}
		}
		// check for a stream by this name
		if (sessionService.getFlashStream(streamName, appScope, null) != null) {
			// check for a session registered
			RTCStreamSession session = conn.getSession();
			log.debug("Stream session: {}", session);
			// make sure we have a request id
			if (requestId != null) {
				// if there is no session try setting one up
				if (session == null) {
					// stream exists so create a session
					ProStream stream = sessionService.getFlashStream(streamName, appScope, null);
					boolean skipSwitch = (Boolean)incoming.getOrDefault("doNotSwitch", false);
					// register and setup streams for playback
					sessionService.setupRTCSubscriber(conn, stream, requestId, bundle, audioCodec, videoCodec, skipSwitch);
					conn.writeMessage(String.format("{\"requestId\":\"%s\", \"data\":{\"type\":\"status\",\"message\":\"Stream is registered\"}}", requestId));
					//make sure session was created
					session = conn.getSession();
					if (session == null) {
						conn.writeMessage("{\"data\":{\"type\":\"error\",\"message\":\"Stream creation failed\"}}");
						// no point in continuing
						return;
					}
				}
				try {
					RTCBroadcastStream rtcStream = (RTCBroadcastStream) session.getRtcStream();
					String sdp = null;
					if (rtcStream != null && (sdp = rtcStream.getLocalSdp()) != null) {
						//get the SDP descriptor for a local endpoint					
						if (log.isDebugEnabled()) {
							log.info("Offer: {}", sdp);
						}
						conn.writeMessage(String.format("{\"data\":{\"sdp\":{\"type\":\"offer\", \"sdp\":\"%s\"}}}", sdp));
						sendCandidates(conn, rtcStream);
					} else {
						if (log.isDebugEnabled()) {
							log.info("Offer not available yet for {}", requestId);
						}
						conn.writeMessage("{\"data\":{\"type\":\"error\",\"message\":\"Offer is not available, try again later\"}}");
					}
				} catch (Exception e) {
					log.warn("Exception in requestOffer. Session null? {}", (session == null), e);
					conn.writeMessage(String.format("{\"data\":{\"type\":\"error\",\"message\":\"%s\"}}", JSONValue.escape(e.getMessage())));
				}
			} else {
				log.debug("Invalid request {} for {}", requestId, streamName);
				conn.writeMessage("{\"data\":{\"type\":\"error\",\"message\":\"Bad request\"}}");
			}
		} else {
			log.debug("No stream or registration found for {}", streamName);
			conn.writeMessage("{\"data\":{\"type\":\"error\",\"message\":\"No stream or registration\"}}");
		}
	}

	/**
	 * Sends the local candidates to the client. Each candidate is sent to the client as: {"data":{"candidate":{"sdpMid":"0","sdpMLineIndex":0,"candidate":"1 1 udp 2130706431 192.168.0.25 57299 typ host"}}}
	 * 
	 * Edge clients using the ortc style get the candidate converted to its json form instead.
	 * 
	 * @param conn
	 * @param stream
	 */
	@SuppressWarnings("unused")
	private void sendCandidates(RTCConnection conn, RTCStream stream) {
		log.debug("sendCandidates to {}", conn.getUserAgent());
		List<String> candidates = stream.getLocalCandidates();
		if (log.isTraceEnabled()) {
			log.trace("Local candidates: {}", candidates);
		}
		// if we have any candidates
		if (!candidates.isEmpty()) {
			String mid;
			int mlineindex;
			String candidate = "";
			for (String sub : candidates) {
				//comes back like: 0-1@udp 10.50.12.34 57299 typ host
				String[] candidateArray = sub.split("@");
				// get the media line index
				mlineindex = Integer.valueOf(candidateArray[0].substring(candidateArray[0].indexOf('-') + 1));
				// get the media identifier for this line (audio, video, application)
				mid = stream.getMediaId(mlineindex);
				log.trace("Media id: {}", mid);
				if (mid != null) {
					if (conn.isEdge() && "ortc".equals(conn.getStringAttribute(RTCConnection.ConnectionAttributeKey.RTC_STYLE))) {
						conn.writeMessage(String.format("{\"data\":{\"type\":\"candidate\",\"candidate\":%s}}", CandidateParser.toJson(candidateArray[1])));
					} else {
						//normal send format
						conn.writeMessage(String.format("{\"data\":{\"type\":\"candidate\",\"candidate\":{\"sdpMid\":\"%s\",\"sdpMLineIndex\":%d,\"candidate\":\"%s\"}}}", mid, mlineindex, candidateArray[1]));
					}
				}
			}
			log.debug("Local candidates sent: {}", candidates.size());
			// send notification that ice-complete if this stream is the ice controller
			if (stream.isIceController()) {
				conn.writeMessage("{\"data\":{\"type\":\"candidate\",\"candidate\":{}}}");
			} else if (conn.isEdge()) {
				// send an empty candidate object to IE / Edge cients
				conn.writeMessage("{\"data\":{\"type\":\"candidate\",\"candidate\":{}}}");
			}
		}
	}

	/**
	 * Handles {sendBroadcast: streamName, ts: timestamp, data: json contents }
	 */
	@SuppressWarnings("unused")
	protected void sendBroadcast(RTCConnection conn, JSONObject incoming) {
		String streamName = (String) incoming.get("sendBroadcast");
		long ts = ((Number) incoming.get("ts")).longValue();
		String data = ((JSONObject) incoming.get("data")).toJSONString();
		if (log.isDebugEnabled()) {
			log.debug("Send broadcast received from {} at {}", streamName, ts);
			log.debug("Broadcast data: {}", data);
		}
		WebRTCPlugin.submit(new BroadcastTask(this, conn, data, ts));
	}

	/**
	 * Handles {handleP2P: peer, to?: peerId, from?: peerId, data: { sdp: { sdp: description } } }
	 */
	@SuppressWarnings("unused")
	protected void handleP2P(RTCConnection conn, JSONObject incoming) {
		try {
			ConnectionPair pair = (ConnectionPair) conn.getAttribute(RTCConnection.ConnectionAttributeKey.P2P_SESSION);
			// parse for message
			JSONObject data = (JSONObject) incoming.get("data");
			String message = data.toJSONString();
			// check for sdp in the msg
			SessionDescription sdp = SDPFactory.createSessionDescription((String) ((JSONObject) data.get("sdp")).get("sdp"));
			if (log.isDebugEnabled()) {
				log.debug("SDP: {}\nChrome: {} Firefox: {} Edge: {}", sdp.toString(), sdp.isChrome(), sdp.isFirefox(), sdp.isEdge());
			}
			String peer = (String) incoming.get("handleP2P");
			// if we have an offer, we'll need to reply to the original sender
			if (incoming.containsKey("to")) {
				// store offer sdp
				conn.setAttribute(RTCConnection.ConnectionAttributeKey.OFFER, sdp);
				// offer type signaling
				String peerId = (String) incoming.get("to");
				log.debug("Handle offer from: {} to: {}", peer, peerId);
				// get the clients for the ws scope
				Set<IConnection> pool = conn.getScope().getClientConnections();
				RTCConnection to = null;
				// find the peer we want to send this to
				for (IConnection item : pool) {
					if (conn.equals(item)) {
						continue;
					}
					if (item instanceof RTCConnection) {
						RTCConnection offerPeerConn = (RTCConnection) item;
						// get their peer id
						if (offerPeerConn.hasAttribute(RTCConnection.ConnectionAttributeKey.PEER_ID)) {
							String subscriberPeerId = offerPeerConn.getStringAttribute(RTCConnection.ConnectionAttributeKey.PEER_ID);
							if (subscriberPeerId.equals(peerId)) {
								to = offerPeerConn;
								break;
							}
						}
					}
				}
				if (pair == null || pair.getConnection(peerId) == null) {
					// create connection pair
					pair = new ConnectionPair(this, peer, conn, peerId, to);
				} else {
					// replace the "to" connection
					pair.replaceConnection(peerId, to);
				}
				// store the pair in the conn attributes
				conn.setAttribute(RTCConnection.ConnectionAttributeKey.P2P_SESSION, pair);
				if (to != null) {
					// store the pair reference in both to/from
					to.setAttribute(RTCConnection.ConnectionAttributeKey.P2P_SESSION, pair);
				}
				pair.sendMessage(peerId, message);
			} else {
				// stored attribute
				String peerId = conn.getStringAttribute(RTCConnection.ConnectionAttributeKey.PEER_ID);
				if (peerId == null) {
					// supplied by client
					peerId = (String) incoming.get("from");
					conn.setAttribute(RTCConnection.ConnectionAttributeKey.PEER_ID, peerId);
				}
				log.debug("Handle answer from: {} for: {}", peerId, peer);
				pair.sendMessage(peer, message);
			}
		} catch (Exception e) {
			log.warn("Exception handling p2p", e);
			conn.writeMessage(String.format("{\"data\":{\"type\":\"error\",\"message\":\"%s\"}}", JSONValue.escape(e.toString())));
		}
	}

	/**
	 * Handles {handleP2PCandidate: peerId, data: json contents }
	 */
	@SuppressWarnings("unused")
	protected void handleP2PCandidate(RTCConnection conn, JSONObject incoming) {
		String peerId = (String) incoming.get("handleP2PCandidate");
		String subscribeId = conn.getStringAttribute(RTCConnection.ConnectionAttributeKey.PEER_ID);
		String data = ((JSONObject) incoming.get("data")).toJSONString();
		if (log.isDebugEnabled()) {
			log.debug("Send P2P candidate received from {} to {}", subscribeId, peerId);
		}
		ConnectionPair pair = (ConnectionPair) conn.getAttribute(RTCConnection.ConnectionAttributeKey.P2P_SESSION);
		if (pair != null) {
			pair.sendMessage(peerId, data);
		}
	}

	/**
	 * Handles {mute: mute settings }
	 */
	public void mute(RTCConnection conn, JSONObject incoming) {
		if (log.isDebugEnabled()) {
			log.debug("mute {}", incoming.get("mute"));
		}
		if (conn != null) {
			conn.mute((JSONObject) incoming.get("mute"));
		}
	}

	/*
	 * Handles {sharedObjectGetRemote: {name: string}} 
	 */
	@SuppressWarnings("unused")
	protected void sharedObjectGetRemote(RTCConnection conn, JSONObject incoming) {
		JSONObject sharedObject = (JSONObject) incoming.get("sharedObjectGetRemote");
		// get the shared object name
		String name = sharedObject.getAsString("name");
		if (conn.getSharedObjectWrapper(name) != null) {
			// already aquired
			conn.sharedObjectStatus(name, "GetRemote", "Aquired");
		} else {
			// ensure connected to scope before we create the wrapper
			if (conn.getScope() == null || !conn.isConnected()) {
				conn.sharedObjectStatus(name, "GetRemote", "Fail");
			} else {
				IScopeHandler handler = scope.getHandler();
				if (handler instanceof MultiThreadedApplicationAdapter) {
					// wrap the shared object
					SharedObjectWrapper sharedObjectWrapper = new SharedObjectWrapper(conn, (MultiThreadedApplicationAdapter) handler, name);
					if (sharedObjectWrapper.getSharedObject()) {
						conn.sharedObjectStatus(name, "GetRemote", "Success");
					} else {
						conn.removeSharedObject(name);
						conn.sharedObjectStatus(name, "GetRemote", "Fail");
					}
				} else {
					conn.sharedObjectStatus(name, "GetRemote", "Fail");
				}
			}
		}
	}

	/**
	 * Handles {sharedObjectConnect: {name: string}} 
	 */
	@SuppressWarnings("unused")
	protected void sharedObjectConnect(RTCConnection conn, JSONObject incoming) {
		log.debug("sharedObjectConnect");
		JSONObject sharedObject = (JSONObject) incoming.get("sharedObjectConnect");
		// get the shared object name
		String name = sharedObject.getAsString("name");
		SharedObjectWrapper sharedObjectWrapper = null;
		// find look up the wrapper
		if ((sharedObjectWrapper = conn.getSharedObjectWrapper(name)) != null) {
			// attempt to connect
			if (sharedObjectWrapper.connect() != null) {
				conn.sharedObjectStatus(name, "Connect", "Success");
			} else {
				conn.sharedObjectStatus(name, "Connect", "Fail");
			}
		} else {
			conn.sharedObjectStatus(name, "Connect", "Fail");
		}
	}

	/**
	 * Handles {sharedObjectSend: {name: string, method: string, params?: [Object, ...]}} 
	 */
	@SuppressWarnings("unused")
	protected void sharedObjectSend(RTCConnection conn, JSONObject incoming) {
		JSONObject sharedObject = (JSONObject) incoming.get("sharedObjectSend");
		// get the shared object name
		String name = sharedObject.getAsString("name");
		SharedObjectWrapper sharedObjectWrapper = null;
		// find look up the wrapper
		if ((sharedObjectWrapper = conn.getSharedObjectWrapper(name)) != null) {
			sharedObjectWrapper.send(sharedObject);
		} else {
			conn.sharedObjectStatus(name, "Send", "Fail");
		}
	}

	/**
	 * Handles {sharedObjectSetProperty: {name: string, key: string, value: Object}} 
	 */
	@SuppressWarnings("unused")
	protected void sharedObjectSetProperty(RTCConnection conn, JSONObject incoming) {
		JSONObject sharedObject = (JSONObject) incoming.get("sharedObjectSetProperty");
		// get the shared object name
		String name = sharedObject.getAsString("name");
		SharedObjectWrapper sharedObjectWrapper = null;
		// find look up the wrapper
		if ((sharedObjectWrapper = conn.getSharedObjectWrapper(name)) != null && sharedObjectWrapper.setProperty(sharedObject)) {
			conn.sharedObjectStatus(name, "SetProperty", "Success");
		} else {
			conn.sharedObjectStatus(name, "SetProperty", "Fail");
		}
	}

	/**
	 * Handles {sharedObjectClose: {name: string}} 
	 */
	@SuppressWarnings("unused")
	protected void sharedObjectClose(RTCConnection conn, JSONObject incoming) {
		JSONObject sharedObject = (JSONObject) incoming.get("sharedObjectClose");
		// get the shared object name
		String name = sharedObject.getAsString("name");
		SharedObjectWrapper sharedObjectWrapper = null;
		// find look up the wrapper
		if ((sharedObjectWrapper = conn.removeSharedObject(name)) != null) {
			// close the wrapper
			sharedObjectWrapper.close();
			// success
			conn.sharedObjectStatus(name, "Close", "Success");
		} else {
			// fail
			conn.sharedObjectStatus(name, "Close", "Fail");
		}
	}

	/** {@inheritDoc} */
	public void setApplicationContext(ApplicationContext ctx) throws BeansException {
		this.applicationContext = ctx;
	}

	/**
	 * Sets whether ws.close closes the active connection.
	 */
	public static void setAggressiveConnectionCleanup(boolean aggressiveCleanup) {
		JSONDataListener.aggressiveCleanup = aggressiveCleanup;
	}

	public void stop() {
		log.debug("stop");
	}

}
