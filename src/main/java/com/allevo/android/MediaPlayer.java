/*
 * Receives assembled H.264 frames and stereo Opus packets and plays them: each stream has its own
 * queue and its own decoder thread, started by the constructor and stopped by close. The video
 * thread feeds a DecodeQueue into a MediaCodec that renders to the given Surface, and it opens
 * that decoder only on a key frame. The audio thread checks a fixed 48-byte header on each packet,
 * decodes the payload and writes PCM to a low-latency AudioTrack. Counters shared between the
 * threads and the main-looper render callback are volatile, and the diagnostics text reads them.
 */
package com.allevo.android;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import com.allevo.core.DecodeQueue;
import com.allevo.core.VideoAssembler;
import com.allevo.core.Wire;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

/** 비디오와 오디오를 분리해 각각의 기기 전용 디코더로 처리합니다. */
final class MediaPlayer implements AutoCloseable {
    /**
     * Callbacks raised from the decoder threads: recover when video must restart from a key frame,
     * audioUnavailable when the audio loop fails (video keeps running), and error when the video
     * loop fails while the player is still open.
     */
    interface Events { void recover(); void audioUnavailable(String message); void error(String message); }

    private final Surface surface; private final Events events;
    private final DecodeQueue video = new DecodeQueue();
    private final ArrayBlockingQueue<byte[]> audio = new ArrayBlockingQueue<>(16);
    private final Thread videoThread; private final Thread audioThread;
    /**
     * Set only by close; both loops and the render callback check it to stop work and to suppress
     * error reports during shutdown.
     */
    private volatile boolean closed;
    /**
     * Counts output buffers released to the Surface, while displayed counts frame-rendered
     * callbacks, so the two can differ.
     */
    private volatile long rendered;
    private volatile long displayed;
    private volatile long maxDisplayGapMs;
    private volatile long lastDisplayedNs;
    private volatile long flushes;
    /**
     * Holds initial placeholder text until openVideoDecoder starts a codec and stores that codec's
     * name.
     */
    private volatile String decoder = "초기화 중";

    MediaPlayer(Surface surface, Events events) {
        this.surface = surface; this.events = events;
        videoThread = new Thread(this::videoLoop, "pcr-video-decoder");
        audioThread = new Thread(this::audioLoop, "pcr-audio-decoder");
        videoThread.start(); audioThread.start();
    }
    String decoder() { return decoder; }
    int queueDepth() { return video.size(); }
    /**
     * Reports the displayed count, not the rendered field.
     */
    long rendered() { return displayed; }
    String diagnostics() {
        return "출력 전달 " + rendered + " · 표시 확인 " + displayed + " · 표시 공백 최대 " + maxDisplayGapMs
                + " ms\n대기열 복구 " + video.resets() + " · 디코더 재시작 " + flushes;
    }

    void video(VideoAssembler.Frame frame) { if (!closed) video.offer(frame); }
    /**
     * When all 16 slots are full, the whole backlog is dropped so the newest packet still gets in
     * and audio stays current.
     */
    void audio(byte[] packet) { if (!closed && !audio.offer(packet)) { audio.clear(); audio.offer(packet); } }

    private void videoLoop() {
        MediaCodec codec = null; int width = 0; int height = 0; boolean primed = false;
        VideoAssembler.Frame pending = null; long pendingSince = 0;
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        try {
            while (!closed) {
                if (codec != null) {
                    int previous = -1;
                    // Drains every ready output but keeps only the newest index, releasing older
                    // ones without rendering, so at most one frame per pass reaches the Surface.
                    for (;;) {
                        int outputIndex = codec.dequeueOutputBuffer(info, 0);
                        if (outputIndex >= 0) {
                            if (previous >= 0) codec.releaseOutputBuffer(previous, false);
                            previous = outputIndex;
                        } else break;
                    }
                    if (previous >= 0) { codec.releaseOutputBuffer(previous, true); ++rendered; }
                }
                // After a queue recovery the held frame is discarded and priming is cleared, so
                // decoding resumes only at the next key frame.
                if (video.recovery()) { pending = null; primed = false; events.recover(); }
                if (pending == null) { pending = video.poll(); pendingSince = System.nanoTime(); }
                if (pending == null) { Thread.sleep(2); continue; }
                // A size change also needs a fresh decoder, because the format is fixed when
                // openVideoDecoder configures it.
                if (codec == null || width != pending.width || height != pending.height) {
                    // A new or recovered decoder cannot skip to an arbitrary P-frame.
                    if (!pending.key) { events.recover(); pending = null; continue; }
                    if (codec != null) { codec.stop(); codec.release(); codec = null; }
                    codec = openVideoDecoder(pending.width, pending.height);
                    width = pending.width; height = pending.height; primed = false;
                }
                // Until a key frame has been queued, non-key frames are discarded.
                if (!primed && !pending.key) { pending = null; continue; }
                int input = codec.dequeueInputBuffer(0);
                if (input >= 0) {
                    ByteBuffer buffer = codec.getInputBuffer(input);
                    // Frames larger than the input buffer end the loop through the catch below,
                    // which reports an error.
                    if (buffer == null || buffer.capacity() < pending.data.length) throw new IllegalStateException("영상 프레임이 디코더 용량을 초과했습니다.");
                    buffer.clear(); buffer.put(pending.data);
                    codec.queueInputBuffer(input, 0, pending.data.length, pending.timestampUs, 0);
                    primed = true; pending = null;
                } else if (System.nanoTime() - pendingSince > 500_000_000L) {
                    // 디코더가 입력을 1/2초 동안 수용하지 못하면 가능한 신선도를 우선해 오래된 대기열을 폐기합니다.
                    video.reset(); codec.flush(); ++flushes; pending = null; primed = false;
                } else Thread.sleep(1);
            }
        } catch (InterruptedException ignored) {
        } catch (Exception e) { if (!closed) events.error("영상 디코더: " + e.toString()); }
        finally { if (codec != null) try { codec.stop(); codec.release(); } catch (Exception ignored) {} }
    }

    /**
     * Collects every AVC decoder. On API 29 and later it sorts hardware-accelerated ones first;
     * the sort is stable, so the list order holds otherwise. It then tries each in turn and
     * returns the first that supports the size, configures and starts. A failing candidate is
     * released and its exception kept as the cause of the final error.
     */
    private MediaCodec openVideoDecoder(int width, int height) throws Exception {
        List<MediaCodecInfo> candidates = new ArrayList<>();
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (info.isEncoder()) continue;
            for (String type : info.getSupportedTypes()) if (type.equalsIgnoreCase(MediaFormat.MIMETYPE_VIDEO_AVC)) { candidates.add(info); break; }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            candidates.sort((a, b) -> Boolean.compare(b.isHardwareAccelerated(), a.isHardwareAccelerated()));
        Exception last = null;
        for (MediaCodecInfo info : candidates) {
            MediaCodec codec = null;
            try {
                MediaCodecInfo.CodecCapabilities caps = info.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC);
                // Decoders that cannot handle this width and height are skipped without being
                // recorded as the last failure.
                if (!caps.getVideoCapabilities().isSizeSupported(width, height)) continue;
                MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
                format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 8 * 1024 * 1024);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && caps.isFeatureSupported(MediaCodecInfo.CodecCapabilities.FEATURE_LowLatency)) format.setInteger(MediaFormat.KEY_LOW_LATENCY, 1);
                format.setInteger(MediaFormat.KEY_PRIORITY, 0);
                codec = MediaCodec.createByCodecName(info.getName());
                codec.configure(format, surface, null, 0);
                // Runs on the main looper. For example, render times of 1,000,000,000 ns and then
                // 1,050,000,000 ns record a 50 ms gap, and the maximum is kept.
                codec.setOnFrameRenderedListener((mediaCodec, presentationTimeUs, renderedNs) -> {
                    if (!closed) { ++displayed; if (lastDisplayedNs > 0)
                        maxDisplayGapMs = Math.max(maxDisplayGapMs, (renderedNs - lastDisplayedNs) / 1_000_000L);
                        lastDisplayedNs = renderedNs; }
                }, new Handler(Looper.getMainLooper()));
                codec.start(); decoder = info.getName(); return codec;
            } catch (Exception e) { last = e; if (codec != null) try { codec.release(); } catch (Exception ignored) {} }
        }
        throw new IllegalStateException("이 기기에서 " + width + "×" + height + " H.264 영상을 재생할 수 없습니다.", last);
    }

    /**
     * Creates the Opus decoder and AudioTrack lazily on the first valid packet, so an idle stream
     * holds no audio resources. Any exception ends the loop and releases both.
     */
    private void audioLoop() {
        MediaCodec codec = null; AudioTrack track = null; long epoch = 0; int lastSequence = -1; long pts = 0;
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        try {
            while (!closed) {
                byte[] packet = audio.poll(10, TimeUnit.MILLISECONDS);
                if (packet != null) {
                    ByteBuffer b = Wire.wrap(packet);
                    // Packets shorter than the fixed 48-byte header, or with header fields that
                    // differ from the expected constants, are dropped silently.
                    if (packet.length < 48 || b.getInt(0) != 0x41524350 || b.getShort(4) != 2
                            || b.getShort(6) != 2 || b.getShort(8) != 48) continue;
                    int opus = Short.toUnsignedInt(b.getShort(10)); int sequence = b.getInt(20);
                    long packetEpoch = b.getLong(12);
                    // 길이와 형식 값을 검증해 ByteBuffer 인덱스가 패킷 범위를 벗어나지 않게 합니다.
                    if (opus < 1 || opus > 1400 || packet.length != 48 + opus
                            || b.getInt(24) != 48_000 || b.getShort(28) != 240
                            || packet[30] != 2) continue;
                    if (codec == null) {
                        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_OPUS, 48_000, 2);
                        // Builds a 19-byte OpusHead identification header for two channels at
                        // 48,000 Hz, passed as codec-specific data.
                        format.setByteBuffer("csd-0", ByteBuffer.wrap(Wire.buffer(19).put(Wire.ascii("OpusHead")).put((byte) 1).put((byte) 2).putShort((short) 0).putInt(48_000).putShort((short) 0).put((byte) 0).array()));
                        format.setByteBuffer("csd-1", ByteBuffer.wrap(new byte[8]));
                        format.setByteBuffer("csd-2", ByteBuffer.wrap(Wire.buffer(8).putLong(80_000_000L).array()));
                        codec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_AUDIO_OPUS); codec.configure(format, null, null, 0); codec.start();
                        int min = AudioTrack.getMinBufferSize(48_000, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
                        // The buffer is at least 960 * 8 = 7,680 bytes, which is 1,920 stereo
                        // 16-bit frames, or 40 ms at 48 kHz.
                        track = new AudioTrack.Builder().setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build()).setAudioFormat(new AudioFormat.Builder().setSampleRate(48_000).setChannelMask(AudioFormat.CHANNEL_OUT_STEREO).setEncoding(AudioFormat.ENCODING_PCM_16BIT).build()).setTransferMode(AudioTrack.MODE_STREAM).setBufferSizeInBytes(Math.max(min, 960 * 8)).setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY).build();
                        track.play();
                    }
                    // A new epoch restarts the stream: decoder and track are flushed and the
                    // sequence and timestamp counters reset, so a new stream's numbering is not
                    // compared with the old one.
                    if (epoch != packetEpoch) { codec.flush(); track.pause(); track.flush(); track.play(); epoch = packetEpoch; lastSequence = -1; pts = 0; }
                    // Int subtraction keeps ordering across wraparound: a last sequence of
                    // Integer.MAX_VALUE followed by Integer.MIN_VALUE gives a difference of 1, so
                    // the packet is accepted. Repeats and older packets give zero or less and are
                    // dropped.
                    if (lastSequence != -1 && sequence - lastSequence <= 0) continue;
                    int input = codec.dequeueInputBuffer(0);
                    if (input >= 0) {
                        ByteBuffer buffer = codec.getInputBuffer(input); buffer.clear();
                        buffer.put(packet, 48, opus);
                        // Timestamps advance 240 samples per packet. For example, after three
                        // packets pts is 720, giving 720 * 1,000,000 / 48,000 = 15,000 µs.
                        codec.queueInputBuffer(input, 0, opus, pts * 1_000_000L / 48_000L, 0);
                        pts += 240; lastSequence = sequence;
                    } else lastSequence = sequence;
                }
                while (codec != null) {
                    int index = codec.dequeueOutputBuffer(info, 0);
                    if (index < 0) break;
                    ByteBuffer output = codec.getOutputBuffer(index);
                    if (output != null && info.size > 0) {
                        output.position(info.offset);
                        output.limit(info.offset + info.size);
                        // The non-blocking write is not retried, so PCM the track cannot take now
                        // is lost rather than delaying the loop.
                        track.write(output, info.size, AudioTrack.WRITE_NON_BLOCKING);
                    }
                    codec.releaseOutputBuffer(index, false);
                }
            }
        } catch (InterruptedException ignored) {
        } catch (Exception e) { if (!closed) events.audioUnavailable("이 기기에서 소리를 재생할 수 없습니다. 화면 제어는 계속됩니다. (" + e.toString() + ")"); }
        finally {
            if (codec != null) try { codec.stop(); codec.release(); } catch (Exception ignored) {}
            if (track != null) { track.pause(); track.flush(); track.release(); }
        }
    }

    @Override public void close() {
        // Interrupting wakes threads blocked in sleep or poll, and their finally blocks release
        // the codecs and track. close does not wait for them to finish.
        closed = true; video.reset(); audio.clear();
        videoThread.interrupt(); audioThread.interrupt();
    }
}
