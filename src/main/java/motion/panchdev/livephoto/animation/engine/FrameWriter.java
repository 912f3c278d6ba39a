package motion.panchdev.livephoto.animation.engine;

import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Encodes bitmaps as H.264 into an MP4 file with the platform encoder. Each addFrame is one frame
 * at the given fps; finish must be called to close the file.
 */
public class FrameWriter {
    private static final String MIME_TYPE = "video/avc";
    private static final int I_FRAME_INTERVAL = 1;
    private static final long TIMEOUT_US = 10000;

    private final int width;
    private final int height;
    private final float fps;

    private MediaCodec encoder;
    private MediaMuxer muxer;
    private MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    private int trackIndex = -1;
    private int frameIndex = 0;

    private int[] pixels;
    private byte[] yuv;

    public FrameWriter(File file, int width, int height, float fps, int durationMs) throws IOException {
        this.width = width;
        this.height = height;
        this.fps = fps;
        pixels = new int[width * height];
        yuv = new byte[width * height * 3 / 2];

        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        format.setInteger(MediaFormat.KEY_BIT_RATE, width * height * 5);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, Math.round(fps));
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, I_FRAME_INTERVAL);

        encoder = MediaCodec.createEncoderByType(MIME_TYPE);
        encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        encoder.start();

        muxer = new MediaMuxer(file.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
    }

    /**
     * The bitmap must have the video's size. Its content at this call is what gets encoded.
     */
    public void addFrame(Bitmap frame) {
        frame.getPixels(pixels, 0, width, 0, 0, width, height);
        toNv12(pixels, yuv);

        int index = dequeueInput();
        ByteBuffer input = encoder.getInputBuffer(index);
        input.clear();
        input.put(yuv);
        encoder.queueInputBuffer(index, 0, yuv.length, presentationTimeUs(frameIndex), 0);
        frameIndex++;

        drain(false);
    }

    /**
     * Signals the end of the stream, writes what is left and closes the file.
     */
    public void finish() {
        int index = dequeueInput();
        encoder.queueInputBuffer(index, 0, 0, presentationTimeUs(frameIndex), MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        drain(true);

        encoder.stop();
        encoder.release();
        muxer.stop();
        muxer.release();
    }

    /**
     * Frees the encoder and the muxer when the export fails before finish.
     */
    public void release() {
        encoder.release();
        muxer.release();
    }

    /**
     * Waits for a free input buffer, taking the encoder's output meanwhile so it is never blocked.
     */
    private int dequeueInput() {
        int index;
        while ((index = encoder.dequeueInputBuffer(TIMEOUT_US)) < 0) {
            drain(false);
        }
        return index;
    }

    private long presentationTimeUs(int index) {
        return (long) (index * 1000000L / fps);
    }

    /**
     * Moves the encoded output into the muxer. Without endOfStream it returns as soon as the
     * encoder has nothing ready; with it, it waits for the end-of-stream buffer.
     */
    private void drain(boolean endOfStream) {
        while (true) {
            int index = encoder.dequeueOutputBuffer(bufferInfo, TIMEOUT_US);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!endOfStream) return;
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                trackIndex = muxer.addTrack(encoder.getOutputFormat());
                muxer.start();
            } else if (index >= 0) {
                ByteBuffer output = encoder.getOutputBuffer(index);
                // The codec-specific data already went to the muxer with the output format.
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) bufferInfo.size = 0;
                if (bufferInfo.size != 0) {
                    output.position(bufferInfo.offset);
                    output.limit(bufferInfo.offset + bufferInfo.size);
                    muxer.writeSampleData(trackIndex, output, bufferInfo);
                }
                encoder.releaseOutputBuffer(index, false);
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) return;
            }
        }
    }

    /**
     * ARGB to NV12: the full Y plane, then U and V interleaved at half resolution, each taken from
     * the top-left pixel of its 2x2 block. BT.601 integer formulas.
     */
    private void toNv12(int[] argb, byte[] out) {
        int uvIndex = width * height;
        int i = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++, i++) {
                int r = (argb[i] >> 16) & 0xff;
                int g = (argb[i] >> 8) & 0xff;
                int b = argb[i] & 0xff;
                out[i] = (byte) clamp(((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if (y % 2 == 0 && x % 2 == 0) {
                    out[uvIndex++] = (byte) clamp(((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                    out[uvIndex++] = (byte) clamp(((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                }
            }
        }
    }

    private static int clamp(int value) {
        return value < 0 ? 0 : (value > 255 ? 255 : value);
    }
}
