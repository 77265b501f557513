/*
 * Presents an RTCConnection to the stream API as a subscriber by capturing its client creation
 * time, scope and a ProStream's publish name and current timestamp when built. Getters return
 * those values; the playback, state and scheduling methods have empty bodies or return fixed
 * values.
 */
package com.veldano.webrtc;

import com.veldano.override.ProStream;

import java.io.IOException;

import org.red5.codec.IStreamCodecInfo;
import org.red5.server.api.scheduling.IScheduledJob;
import org.red5.server.api.scope.IScope;
import org.red5.server.api.stream.IStreamCapableConnection;
import org.red5.server.api.stream.ISubscriberStream;
import org.red5.server.api.stream.OperationNotSupportedException;
import org.red5.server.api.stream.StreamState;

public class RTCSubscriberStream implements ISubscriberStream {

    private final RTCConnection connection;

    private final long clientCreationTime;

    private final IScope scope;

    private final long startTime;

    private String publishName;

    public RTCSubscriberStream(RTCConnection connection, ProStream stream) {
        this.connection = connection;
        // Stream creation time is taken from the connection's client, not from when this object is
        // made.
        this.clientCreationTime = connection.getClient().getCreationTime();
        this.scope = connection.getScope();
        this.publishName = stream.getBroadcastStreamPublishName();
        // Snapshot of the source stream's timestamp at construction; later progress of that stream
        // is not reflected.
        this.startTime = stream.getCurrentTimestamp();
    }

    @Override
    public Number getStreamId() {
        // Always 1, whatever the connection or stream.
        return 1;
    }

    @Override
    public IStreamCapableConnection getConnection() {
        return connection;
    }

    @Override
    public void setClientBufferDuration(int duration) {
        // ignore
    }

    @Override
    public int getClientBufferDuration() {
        return 0;
    }

    @Override
    public void setBroadcastStreamPublishName(String name) {
        // Replaces the name copied from the ProStream at construction.
        this.publishName = name;
    }

    @Override
    public String getBroadcastStreamPublishName() {
        return publishName;
    }

    @Override
    public String getName() {
        // The stream has no name of its own; only the publish name is kept.
        return null;
    }

    @Override
    public IStreamCodecInfo getCodecInfo() {
        return null;
    }

    @Override
    public IScope getScope() {
        return scope;
    }

    @Override
    public void start() {

    }

    @Override
    public void close() {

    }

    @Override
    public long getCreationTime() {
        // Returns the client creation time captured in the constructor.
        return clientCreationTime;
    }

    @Override
    public long getStartTime() {
        return startTime;
    }


    @Override
    public void play() throws IOException {
    }

    @Override
    public void pause(int position) {
    }

    @Override
    public void resume(int position) {
    }

    @Override
    public void stop() {
    }

    @Override
    public void seek(int position) throws OperationNotSupportedException {
    }

    @Override
    public boolean isPaused() {
        return false;
    }

    @Override
    public void receiveVideo(boolean receive) {
    }

    @Override
    public void receiveAudio(boolean receive) {
    }

    @Override
    public StreamState getState() {
        // No state is tracked, and setState discards what it is given.
        return null;
    }

    @Override
    public void setState(StreamState state) {
    }


    @Override
    public void onChange(StreamState state, Object... changed) {
    }


    @Override
    public String scheduleOnceJob(IScheduledJob job) {
        // No job is scheduled, so callers get null instead of a job name, and cancelJob has
        // nothing to cancel.
        return null;
    }

    @Override
    public String scheduleWithFixedDelay(IScheduledJob job, int delay) {
        return null;
    }

    @Override
    public void cancelJob(String jobName) {
    }

}
