/*
 * Protects an RTP packet and an RTCP sender report with one SRTPTransformer and unprotects them
 * with a second that holds the matching keys in reverse. For each, the check is that the length
 * grows by the expected overhead, the bytes after the header change, a packet with one flipped bit
 * is refused, and the untouched packet comes back equal to the plain one.
 */
package com.veldano.io.rtp.transform.srtp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;

import org.jitsi.service.neomedia.RawPacket;
import org.jitsi.srtp.SrtpContextFactory;
import org.jitsi.srtp.SrtpPolicy;
import org.jitsi.utils.logging2.LoggerImpl;
import org.junit.jupiter.api.Test;

class SRTPTransformerTest {

    /**
     * AES counter-mode encryption with 16-byte keys, HMAC-SHA1 authentication with 20-byte keys, a
     * 10-byte tag and 14-byte salts; the same policy serves RTP and RTCP.
     */
    private static final SrtpPolicy POLICY = new SrtpPolicy(SrtpPolicy.AESCM_ENCRYPTION, 16, SrtpPolicy.HMACSHA1_AUTHENTICATION, 20, 10, 14);

    @Test
    void protectsAndUnprotectsRtpAndRtcpAndRejectsTampering() {
        byte[] key1 = filled(16, 1), salt1 = filled(14, 40), key2 = filled(16, 80), salt2 = filled(14, 120);
        SRTPTransformer sender = new SRTPTransformer(factory(true, key1, salt1), factory(false, key2, salt2));
        // The keys cross over: the sender's outgoing context uses key1/salt1, and so does the
        // receiver's incoming one, and key2/salt2 pair the same way in the other direction.
        SRTPTransformer receiver = new SRTPTransformer(factory(true, key2, salt2), factory(false, key1, salt1));

        byte[] rtp = filled(40, 7);
        rtp[0] = (byte) 0x80;
        rtp[1] = 111;
        // RTP: authentication tag of 10 bytes, payload after the 12-byte header encrypted
        roundTrip(sender, receiver, rtp, 12, 10);

        byte[] sr = filled(28, 9);
        sr[0] = (byte) 0x80;
        sr[1] = (byte) 200;
        sr[2] = 0;
        // The RTCP length field counts 32-bit words minus one, so 6 gives (6 + 1) * 4 = 28 bytes,
        // the size of sr.
        sr[3] = 6;
        // SRTCP: 4-byte index and 10-byte tag, everything after the sender SSRC encrypted
        roundTrip(sender, receiver, sr, 8, 14);
    }

    private static void roundTrip(SRTPTransformer sender, SRTPTransformer receiver, byte[] plain, int headerLength, int overhead) {
        // A clone is protected, so plain stays as it was for the comparisons below.
        byte[] protectedBytes = bytes(sender.transform(new RawPacket(plain.clone(), 0, plain.length)));
        assertEquals(plain.length + overhead, protectedBytes.length);
        // Only the span from the header to the original end is compared; the appended index and
        // tag are left out.
        assertFalse(Arrays.equals(Arrays.copyOfRange(plain, headerLength, plain.length), Arrays.copyOfRange(protectedBytes, headerLength, plain.length)));

        byte[] tampered = protectedBytes.clone();
        // Flips the lowest bit of the last original byte, inside the encrypted part, so
        // authentication must fail.
        tampered[plain.length - 1] ^= 1;
        assertNull(receiver.reverseTransform(new RawPacket(tampered, 0, tampered.length)));
        // tampered was a clone, so protectedBytes is still intact and must unprotect to plain.
        assertArrayEquals(plain, bytes(receiver.reverseTransform(new RawPacket(protectedBytes, 0, protectedBytes.length))));
    }

    private static SrtpContextFactory factory(boolean sender, byte[] key, byte[] salt) {
        return new SrtpContextFactory(sender, key, salt, POLICY, POLICY, new LoggerImpl(SRTPTransformerTest.class.getName()));
    }

    private static byte[] filled(int length, int first) {
        byte[] b = new byte[length];
        for (int i = 0; i < length; i++) {
            // Bytes run first, first + 1, and so on, wrapping through the byte cast.
            b[i] = (byte) (first + i);
        }
        return b;
    }

    private static byte[] bytes(RawPacket pkt) {
        return Arrays.copyOfRange(pkt.getBuffer(), pkt.getOffset(), pkt.getOffset() + pkt.getLength());
    }

}
