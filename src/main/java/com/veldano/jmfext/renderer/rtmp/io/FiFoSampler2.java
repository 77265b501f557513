package com.veldano.jmfext.renderer.rtmp.io;

import java.nio.ByteOrder;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.media.Buffer;
import javax.media.format.AudioFormat;

import org.apache.mina.core.buffer.IoBuffer;
import org.jitsi.impl.neomedia.BundleMediaStreamImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Like FiFoSampler, but each frame's time comes from the queued Buffers' own timestamps instead of
 * a byte count.
 */
public class FiFoSampler2 {
    private static Logger log = LoggerFactory.getLogger(BundleMediaStreamImpl.class);
    private ConcurrentLinkedQueue<Buffer> queue = new ConcurrentLinkedQueue<Buffer>();
    private byte[] carry = null;
    private long clockDivisor;// per ms
    private long bytesPerSample;
    private long headTime=Long.MIN_VALUE;
    
    public FiFoSampler2(long clockRate,long channels) {
        // Samples per ms: 48000 gives 48. This is integer division, so 44100 gives 44.
        this.clockDivisor = clockRate / 1000;
        this.bytesPerSample = 2 * channels;
    }

    /**
     * calculate the current total buffered bytes
     * @return total number of bytes in the queue
     */
    private int bufferedBytes(){
        int total = 0;
        for (Buffer chunk : queue){
            total += chunk.getLength();
        }
        if (carry!=null) {
            total += carry.length;
        }
        return total;
    }
    
    //clear the queue, the carry and the head time
    public synchronized void discontinuity() {
        clear();
        carry = null;
        headTime = Long.MIN_VALUE;
    }
    
    public void put(Buffer buffer){
        queue.add(buffer);
    }

    public synchronized Buffer get(byte[] target) {
        // Returns null and consumes nothing until a full frame is buffered.
        if (bufferedBytes() < target.length) return null;

        long bufferedTime = Long.MIN_VALUE;
        Buffer frame = new Buffer();
        IoBuffer staging = IoBuffer.allocate(target.length); // staging buffer

        // staging buffer
        staging.order(ByteOrder.LITTLE_ENDIAN);
        staging.setAutoExpand(true);
        staging.position(0);

        // transfer carry to staging buffer
        if (carry != null) {
            staging.put(carry);
            carry = null;
            // A frame that starts with carried bytes takes headTime, which was left pointing at
            // the start of the carry. headTime then moves to the end of the carry, or below to the
            // end of the last queued buffer used.
            bufferedTime = headTime;
            headTime += staging.position() / bytesPerSample / clockDivisor;
        }

        // transfer bytes to staging buffer
        if (staging.position() < target.length && queue.size() > 0) {
            if (bufferedTime == Long.MIN_VALUE)
                bufferedTime = queue.peek().getTimeStamp() / 1000000L;
            
            while (staging.position() < target.length && queue.size() > 0) {
                Buffer buff = queue.poll();
                staging.put((byte[]) buff.getData());
                // headTime becomes the end of the last buffer used, e.g. 1920 stereo bytes at 1000
                // ms with a 48 kHz clock is 480/48 = 10, so 1010.
                if (staging.position() >= target.length)
                    headTime = (buff.getLength() / bytesPerSample / clockDivisor) + buff.getTimeStamp() / 1000000L;
            }
        }
        staging.flip();
                
        // transfer to target and carry
        staging.get(target);
        if (staging.remaining() > 0) {
            carry = new byte[staging.remaining()];
            staging.get(carry);
        }

        staging.clear();
        staging = null;
        
        long carryTime = carry==null?0:carry.length/bytesPerSample;
        carryTime /= clockDivisor;
        // Step headTime back to the start of the carry, e.g. 960 carried bytes is 240 samples, or
        // 5 ms, so 1010 becomes 1005.
        headTime -= carryTime;
        
        frame.setTimeStamp(bufferedTime * 1000000L);
        frame.setFormat(new AudioFormat(AudioFormat.LINEAR, clockDivisor * 1000, 16, (int) (bytesPerSample / 2)));
        // The returned Buffer wraps the caller's target array itself.
        frame.setData(target);
        frame.setLength(target.length);
        return frame;
    }

    public void clear() {
        queue.clear();
    }

    public long getHeadTime() {
        return headTime;
    }
}
