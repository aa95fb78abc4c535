// Stand-in for the computer's program that receives the phone's webcam stream.
package client;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * Run: java stubs/client/WebcamClient.java HOST PORT SECONDS OUTPREFIX. Connects to the phone (for
 * USB first `adb forward tcp:PORT tcp:PORT`, then HOST 127.0.0.1), reads packets for SECONDS (type
 * byte, big-endian length, bytes) and writes the video to OUTPREFIX.h264 and the sound (16-bit LE
 * mono PCM, 44100 Hz) to OUTPREFIX.pcm.
 */
public final class WebcamClient {
    public static void main(String[] args) throws IOException {
        long end = System.currentTimeMillis() + Long.parseLong(args[2]) * 1000;
        long[] packets = new long[2];
        long[] bytes = new long[2];
        try (Socket socket = new Socket(args[0], Integer.parseInt(args[1]));
             OutputStream video = new FileOutputStream(args[3] + ".h264");
             OutputStream sound = new FileOutputStream(args[3] + ".pcm")) {
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            try {
                while (true) {
                    long left = end - System.currentTimeMillis();
                    if (left <= 0) {
                        break;
                    }
                    socket.setSoTimeout((int) left);
                    int type = in.readUnsignedByte();
                    byte[] data = new byte[in.readInt()];
                    in.readFully(data);
                    if (type > 1) {
                        throw new IOException("unknown packet type " + type);
                    }
                    (type == 0 ? video : sound).write(data);
                    packets[type]++;
                    bytes[type] += data.length;
                }
            } catch (SocketTimeoutException | EOFException e) {
                // Time is up, or the phone closed the stream
            }
        }
        System.out.println("video: " + packets[0] + " packets, " + bytes[0] + " bytes");
        System.out.println("sound: " + packets[1] + " packets, " + bytes[1] + " bytes");
    }
}
