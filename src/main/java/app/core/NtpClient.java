/*
 * Sends one SNTP client request over UDP port 123 and computes how far the local clock is from the
 * server's. requestTime writes the local send time into the transmit field of a 48-byte packet,
 * receives the reply into the same buffer, and reads the originate, receive and transmit
 * timestamps back from it. getOffset returns the last computed offset in milliseconds, or 0 before
 * any request succeeds.
 */
package app.core;

import android.os.SystemClock;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class NtpClient {
    private long offset;

    /**
     * Reads four bytes as an unsigned big-endian 32-bit value; each byte is turned into 0..255,
     * e.g. 0xF0, read as -16, becomes 0x70 + 0x80 = 240.
     */
    private long readTimestamp(byte[] data, int offset) {
        int b0 = data[offset];
        int b1 = data[offset + 1];
        int b2 = data[offset + 2];
        int b3 = data[offset + 3];
        
        // Handle signedness
        if ((b0 & 0x80) == 0x80) b0 = (0x000000FF & ((b0 & 0x7F) + 0x80));
        if ((b1 & 0x80) == 0x80) b1 = (0x000000FF & ((b1 & 0x7F) + 0x80));
        if ((b2 & 0x80) == 0x80) b2 = (0x000000FF & ((b2 & 0x7F) + 0x80));
        if ((b3 & 0x80) == 0x80) b3 = (0x000000FF & ((b3 & 0x7F) + 0x80));

        return ((long)b0 << 24) + ((long)b1 << 16) + ((long)b2 << 8) + (long)b3;
    }

    private long readTimeMillis(byte[] data, int offset) {
        long seconds = readTimestamp(data, offset) - 2208988800L; // NTP epoch to Unix epoch
        // The 32-bit fraction counts parts of a second, so e.g. 0x80000000 gives 500 ms.
        long milliseconds = (readTimestamp(data, offset + 4) * 1000L) / 0x100000000L;
        return seconds * 1000L + milliseconds;
    }

    private void writeTimeMillis(byte[] data, int offset, long time) {
        long seconds = time / 1000L;
        long milliseconds = time - seconds * 1000L;
        
        seconds += 2208988800L; // Unix epoch to NTP epoch
        
        data[offset] = (byte) (seconds >> 24);
        data[offset + 1] = (byte) (seconds >> 16);
        data[offset + 2] = (byte) (seconds >> 8);
        data[offset + 3] = (byte) (seconds);
        
        // Scales milliseconds to a fraction of 2^32, e.g. 500 ms gives 0x80000000; only the top
        // three bytes are written from it.
        long fraction = milliseconds * 0x100000000L / 1000L;
        data[offset + 4] = (byte) (fraction >> 24);
        data[offset + 5] = (byte) (fraction >> 16);
        data[offset + 6] = (byte) (fraction >> 8);
        // Lowest fraction byte is filled with a random value
        data[offset + 7] = (byte) (Math.random() * 255.0);
    }

    public long getOffset() {
        return offset;
    }

    /**
     * Returns false on any failure, such as an unknown host, a send error, or no reply within
     * timeout milliseconds; offset is then left as it was.
     */
    public boolean requestTime(String host, int timeout) {
        DatagramSocket socket = null;
        try {
            socket = new DatagramSocket();
            socket.setSoTimeout(timeout);
            InetAddress address = InetAddress.getByName(host);
            byte[] buffer = new byte[48];
            
            DatagramPacket request = new DatagramPacket(buffer, buffer.length, address, 123);
            
            // NTP Request Header (byte 0: LI=0, VN=3, Mode=3 (client))
            // 0x1B = 0001 1011 -> LI=0 (no warning), VN=3 (version 3), Mode=3 (client)
            buffer[0] = 0x1B;
            
            // Set Transmit Timestamp (echoed back as Originate Timestamp)
            long requestTicks = System.currentTimeMillis();
            long requestTime = SystemClock.elapsedRealtime();
            writeTimeMillis(buffer, 40, requestTicks);
            
            socket.send(request);
            
            DatagramPacket response = new DatagramPacket(buffer, buffer.length);
            socket.receive(response);
            
            // Client receive time, derived from the send time plus the elapsed monotonic time
            long responseTicks = requestTicks + (SystemClock.elapsedRealtime() - requestTime);
            
            // 24: Originate Timestamp, 32: Receive Timestamp, 40: Transmit Timestamp
            long originateTime = readTimeMillis(buffer, 24);
            long receiveTime = readTimeMillis(buffer, 32);
            long transmitTime = readTimeMillis(buffer, 40);
            
            // Averages the two one-way differences so symmetric network delay cancels. For
            // example, originate 1000, receive 1510, transmit 1520 and local receive 1030 give
            // (510 + 490) / 2 = 500.
            offset = ((receiveTime - originateTime) + (transmitTime - responseTicks)) / 2;
            
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            if (socket != null) {
                socket.close();
            }
        }
    }
}
