/*
 * Decodes an audio file into 16-bit PCM held in memory and writes any stretch of it back out as
 * WAV. create checks the path, then decode picks the first audio track, runs it through a
 * MediaCodec decoder and gathers the output in a growing byte buffer that finally becomes the
 * sample buffer. The rate and channel count come from the track and are replaced when the decoder
 * reports its output format. The WAV writers only read these fields, so they need a finished
 * create.
 */
package com.drarilin.pianofnafherato.xabimra.soundfile;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import com.drarilin.pianofnafherato.xabimra.callback.ProgressListener;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

/**
 * A song decoded to 16-bit PCM in memory (interleaved when it has several channels).
 */
public class SoundFile {
    /**
     * How long, in microseconds, each dequeue call waits for a free input or filled output buffer
     * before the loop goes round again.
     */
    private static final long TIMEOUT_US = 10000;

    private int sampleRate;
    private int channels;
    private int numFrames;
    private ShortBuffer samples;

    private SoundFile() {
    }

    public static SoundFile create(String path, ProgressListener listener) throws IOException {
        File file = new File(path);
        if (!file.isFile()) {
            throw new FileNotFoundException(path);
        }
        SoundFile soundFile = new SoundFile();
        soundFile.decode(path, file.length(), listener);
        return soundFile;
    }

    public ShortBuffer getSamples() {
        return samples;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getChannels() {
        return channels;
    }

    /** Number of frames (one sample per channel each). */
    public int getNumSamples() {
        return numFrames;
    }

    public int getDurationMs() {
        // Computed in long so the multiplication cannot overflow; 441000 frames at 44100 Hz give
        // 10000 ms.
        return (int) (numFrames * 1000L / sampleRate);
    }

    private void decode(String path, long fileSize, ProgressListener listener) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        MediaCodec codec = null;
        try {
            extractor.setDataSource(path);
            MediaFormat format = null;
            for (int i = 0; i < extractor.getTrackCount() && format == null; i++) {
                MediaFormat track = extractor.getTrackFormat(i);
                String mime = track.getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("audio/")) {
                    format = track;
                    extractor.selectTrack(i);
                }
            }
            if (format == null) {
                throw new IOException("No audio track in " + path);
            }
            sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            // Starts the output buffer at 1 MiB, or at the size the track duration predicts plus
            // 64 KiB of headroom, capped at Integer.MAX_VALUE / 2; the buffer still grows later if
            // the decoder yields more.
            int estimate = 1 << 20;
            if (format.containsKey(MediaFormat.KEY_DURATION)) {
                // Duration is in microseconds: 180 s at 44100 Hz stereo gives 180000000 * 44100 /
                // 1000000 = 7938000 frames, times 2 channels times 2 bytes = 31752000 bytes.
                long bytes = format.getLong(MediaFormat.KEY_DURATION) * sampleRate / 1000000L * channels * 2;
                estimate = (int) Math.min(Integer.MAX_VALUE / 2, Math.max(estimate, bytes + 65536));
            }
            ByteBuffer pcm = ByteBuffer.allocate(estimate);

            codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            codec.configure(format, null, null, 0);
            codec.start();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean inputDone = false;
            long bytesRead = 0;
            int lastPercent = -1;
            while (true) {
                // Each pass feeds at most one extractor sample until end of stream is queued, and
                // also drains at most one output buffer; the loop ends only when the decoder hands
                // back the end-of-stream flag.
                if (!inputDone) {
                    int inIndex = codec.dequeueInputBuffer(TIMEOUT_US);
                    if (inIndex >= 0) {
                        ByteBuffer in = codec.getInputBuffer(inIndex);
                        int size = extractor.readSampleData(in, 0);
                        // readSampleData returns a negative size once the track is exhausted; an
                        // empty buffer carrying the end-of-stream flag tells the decoder to flush.
                        if (size < 0) {
                            codec.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            codec.queueInputBuffer(inIndex, 0, size, extractor.getSampleTime(), 0);
                            extractor.advance();
                            bytesRead += size;
                            // Progress is compressed bytes read over the file size, reported only
                            // when the whole percent changes; 3 MB read of a 6 MB file reports 50.
                            int percent = fileSize > 0 ? (int) Math.min(100, bytesRead * 100 / fileSize) : 0;
                            if (listener != null && percent != lastPercent) {
                                lastPercent = percent;
                                listener.onProgress(percent);
                            }
                        }
                    }
                }
                int outIndex = codec.dequeueOutputBuffer(info, TIMEOUT_US);
                // The decoder's real output can differ from the track's declared rate or channel
                // count, and these values decide how the samples are read.
                if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat out = codec.getOutputFormat();
                    if (out.containsKey(MediaFormat.KEY_SAMPLE_RATE)) {
                        sampleRate = out.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    }
                    if (out.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) {
                        channels = out.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                    }
                } else if (outIndex >= 0) {
                    ByteBuffer out = codec.getOutputBuffer(outIndex);
                    if (info.size > 0 && out != null) {
                        // Grows to double the capacity or to exactly enough for this chunk,
                        // whichever is larger, copying over what was written so far.
                        if (pcm.remaining() < info.size) {
                            ByteBuffer bigger = ByteBuffer.allocate(Math.max(pcm.capacity() * 2, pcm.position() + info.size));
                            pcm.flip();
                            bigger.put(pcm);
                            pcm = bigger;
                        }
                        // Restricts the codec buffer to its valid region, so only info.size bytes
                        // starting at info.offset are copied.
                        out.limit(info.offset + info.size).position(info.offset);
                        pcm.put(out);
                    }
                    codec.releaseOutputBuffer(outIndex, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        break;
                    }
                }
            }
            pcm.flip();
            // Reads the bytes as little-endian 16-bit values; a ByteBuffer is big-endian by
            // default.
            pcm.order(ByteOrder.LITTLE_ENDIAN);
            samples = pcm.asShortBuffer();
            numFrames = samples.limit() / channels;
        } finally {
            if (codec != null) {
                codec.release();
            }
            extractor.release();
        }
    }

    public void writeWAVFile(File outFile, int startFrame, int frames) throws IOException {
        OutputStream out = new FileOutputStream(outFile);
        try {
            writeWAV(out, startFrame, frames);
        } finally {
            out.close();
        }
    }

    public void writeWAV(OutputStream stream, int startFrame, int frames) throws IOException {
        // Clamps the range to the decoded audio: with 1000 frames, start 900 and length 500 become
        // start 900 and length 100; a negative length writes only the header.
        startFrame = Math.max(0, Math.min(startFrame, numFrames));
        frames = Math.max(0, Math.min(frames, numFrames - startFrame));
        int dataBytes = frames * channels * 2;
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        // A 44-byte PCM header: the RIFF size counts everything after its own field, which is 36
        // header bytes plus the data; the byte rate is rate * channels * 2 and the block align is
        // channels * 2.
        header.put("RIFF".getBytes("US-ASCII")).putInt(36 + dataBytes).put("WAVE".getBytes("US-ASCII"));
        header.put("fmt ".getBytes("US-ASCII")).putInt(16).putShort((short) 1).putShort((short) channels);
        header.putInt(sampleRate).putInt(sampleRate * channels * 2).putShort((short) (channels * 2)).putShort((short) 16);
        header.put("data".getBytes("US-ASCII")).putInt(dataBytes);

        // A duplicate has its own position, so reading here leaves the shared buffer's position
        // where it was.
        ShortBuffer source = samples.duplicate();
        source.position(startFrame * channels);
        short[] chunk = new short[4096];
        ByteBuffer bytes = ByteBuffer.allocate(chunk.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        OutputStream out = new BufferedOutputStream(stream);
        out.write(header.array());
        int left = frames * channels;
        while (left > 0) {
            int n = Math.min(left, chunk.length);
            source.get(chunk, 0, n);
            bytes.clear();
            bytes.asShortBuffer().put(chunk, 0, n);
            out.write(bytes.array(), 0, n * 2);
            left -= n;
        }
        // Flushes the buffering wrapper but leaves the stream open for the caller; writeWAVFile
        // closes its own file stream.
        out.flush();
    }
}
