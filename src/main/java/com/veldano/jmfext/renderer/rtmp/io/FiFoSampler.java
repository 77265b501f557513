/*
 * Cuts a stream of timestamped PCM chunks into fixed-size frames and gives each frame a start
 * time. put queues whole chunks and tracks when the next chunk should arrive; a gap or overlap
 * resets all state. get fills the caller's array from the carry and then the queue, keeping any
 * surplus as the next carry. The frame time is headTime plus the play time of all bytes handed out
 * since the last reset.
 */
package com.veldano.jmfext.renderer.rtmp.io;

import java.nio.ByteOrder;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.mina.core.buffer.IoBuffer;
import org.jitsi.impl.neomedia.BundleMediaStreamImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FiFoSampler {
    private static Logger log = LoggerFactory.getLogger(BundleMediaStreamImpl.class);
    private ConcurrentLinkedQueue<byte[]> queue = new ConcurrentLinkedQueue<byte[]>();
    /**
     * Bytes left over from the last chunk used by get; they lead the next frame.
     */
    private byte[] carry = null;
    /**
     * Time of the first chunk after a reset, or -1 when nothing has been put since one.
     */
    private long headTime = -1;
    private double sampleRate;
    private long bytesPerSample;
    private long bytesSent = 0;
    private long lastPutLength=0;
    private long expectedNextTime=-1;
    
    public FiFoSampler(double sampleRate,long channels) {
        this.sampleRate = sampleRate;
        this.bytesPerSample = 2 * channels;
    }

    /**
     * calculate the current total buffered bytes
     * @return total number of bytes in the queue
     */
    private int bufferedBytes(){
        int total = 0;
        for (byte[] chunk : queue){
            total += chunk.length;
        }
        if (carry!=null) {
            total += carry.length;
        }
        return total;
    }
    
    //clear the queue and the carry
    public void discontinuity() {
        bytesSent = 0;
        headTime = -1;
        clear();
        carry = null;
    }
    
    public void put(byte[]data,long time){
        lastPutLength = data.length;
        // The first division is between longs and truncates; 3840 bytes of 48000 Hz stereo gives
        // 3840 / 4 = 960 samples, 960 / 48000 * 1000 = 20 ms.
        long duration = (long) ((lastPutLength / bytesPerSample / sampleRate) * 1000);
        
        /*
         * Reset if there is a discontinuity
         */
        if (headTime == -1) {
            headTime = time;
            expectedNextTime = (time + duration);
        } else if (Math.abs(time - expectedNextTime) > 25) {
            log.debug("discontinuity {} ",time - expectedNextTime );
            discontinuity();
            headTime = time;
            expectedNextTime = time + duration;
        } else {
            expectedNextTime = (time + duration);
        }
        
        queue.add(data);
    }

    public long get(byte[] target) {
        
        // Nothing is consumed when too few bytes are buffered.
        if (bufferedBytes() < target.length)
            return -1;

        // staging buffer
        IoBuffer staging = IoBuffer.allocate(target.length);
        staging.order(ByteOrder.LITTLE_ENDIAN);
        // Auto-expand is needed because whole chunks are copied and the last one can run past
        // target.length.
        staging.setAutoExpand(true);
        staging.position(0);

        // transfer carry to staging buffer
        if (carry != null) {
            staging.put(carry);
            carry = null;
        }

        // transfer bytes to staging buffer
        while (staging.position() < target.length && queue.size() > 0) {
            staging.put(queue.poll());
        }
        staging.flip();    
        // transfer to target and carry
        staging.get(target);
        if (staging.remaining() > 0) {
            // The surplus is kept in order and copied first on the next call.
            carry = new byte[staging.remaining()];
            staging.get(carry);
        }

        staging.clear();
        staging = null;
        // Computed before bytesSent grows, so the first frame after a reset returns headTime
        // itself; with 3840 bytes already sent at 48000 Hz stereo it returns headTime + 20.
        long startTime = (long)(((bytesSent / bytesPerSample) / sampleRate) * 1000);
        bytesSent+=target.length;
        return startTime + headTime;
    }

    public void clear() {
        queue.clear();
    }

    public long getHeadTime() {
        return headTime;
    }
}
