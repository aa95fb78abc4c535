package capture;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.welmerio.webcam.LocalService;

import java.nio.ByteBuffer;

/**
 * The encoder's output: each buffer, the codec config (SPS/PPS) first, goes to the connected
 * computer as a video packet. Input comes through the encoder's surface.
 */
public final class EncoderCallback extends MediaCodec.Callback {
    public final LocalService service;

    public EncoderCallback(LocalService service) {
        this.service = service;
    }

    @Override
    public void onInputBufferAvailable(MediaCodec codec, int index) {
    }

    @Override
    public void onOutputBufferAvailable(MediaCodec codec, int index, MediaCodec.BufferInfo info) {
        byte[] data;
        try {
            ByteBuffer buffer = codec.getOutputBuffer(index);
            // Copied out, because the buffer goes back to the codec for reuse.
            data = new byte[info.size];
            // Starts at the buffer's offset; get then fills exactly info.size bytes.
            buffer.position(info.offset);
            buffer.get(data);
            // Released without rendering, since the output goes to the socket and not to a
            // surface.
            codec.releaseOutputBuffer(index, false);
        } catch (IllegalStateException e) {
            // The worker released the encoder meanwhile
            return;
        }
        // Zero-size buffers carry no data and are not sent.
        if (data.length > 0) {
            // Type 0 marks a video packet; send queues it on the send thread.
            service.send(0, data);
        }
    }

    @Override
    public void onError(MediaCodec codec, MediaCodec.CodecException e) {
        // Only reported; nothing here stops the stream.
        LocalService.reportError("S2013-" + e.getErrorCode());
    }

    @Override
    public void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {
    }
}
