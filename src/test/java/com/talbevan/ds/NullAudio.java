/*
 * Gives the JDK's Java Sound a mixer built from dynamic proxies, so the MIDI synthesizer can open
 * a SourceDataLine although no audio hardware is present. The mixer answers a few queries by name
 * and returns a new line proxy for each getLine; other calls on it fall through to empty(). Each
 * line keeps its own format, open flag, buffer size and frame count. Its write sleeps for as long
 * as the bytes would take to play, so the synthesizer runs at real time and tunes last as long as
 * they would on a device.
 */
package com.talbevan.ds;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Stand-in for a sound device, for the tests only: a mixer whose one kind of line takes the synthesizer's
 * audio at its real rate and drops it, so that the game's MIDI tunes open and play in MicroEmulator on a
 * machine with no sound card. Registered in META-INF/services of the test resources.
 */
public class NullAudio extends MixerProvider {
    /**
     * Anonymous subclass because the constructor of Mixer.Info is protected.
     */
    private static final Mixer.Info INFO = new Mixer.Info("NullAudio", "tests", "drops the sound", "1") {
    };
    /**
     * A null format means the one line kind accepts any audio format.
     */
    private static final Line.Info LINE = new DataLine.Info(SourceDataLine.class, null);

    private final Mixer mixer = proxy(Mixer.class, (proxy, m, a) -> {
        switch (m.getName()) {
        case "getMixerInfo":
            return INFO;
        case "getLineInfo":
            return new Line.Info(Mixer.class);
        case "getSourceLineInfo":
            return new Line.Info[] {LINE};
        case "isLineSupported":
            // Only source data lines are reported as supported, so requests for ports or capture
            // lines are turned down.
            return ((Line.Info) a[0]).getLineClass() == SourceDataLine.class;
        case "getLine":
            // A new handler for each call, so two openers never share format, buffer or position.
            return proxy(SourceDataLine.class, new Output());
        case "getMaxLines":
            // NOT_SPECIFIED tells callers there is no limit on the number of lines.
            return AudioSystem.NOT_SPECIFIED;
        default:
            return empty(proxy, m, a);
        }
    });

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {INFO};
    }

    public Mixer getMixer(Mixer.Info info) {
        // The single mixer is returned whatever info is asked for.
        return mixer;
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        // Uses this class's loader so the proxy can see the interface passed in.
        return (T) Proxy.newProxyInstance(NullAudio.class.getClassLoader(), new Class<?>[] {type}, handler);
    }

    /** What a method that does nothing here answers: no lines, no controls, false, 0. */
    private static Object empty(Object proxy, Method m, Object[] a) {
        Class<?> r = m.getReturnType();
        // Identity equality and hash keep the proxies usable as keys in the collections Java Sound
        // uses.
        if (m.getName().equals("equals"))
            return proxy == a[0];
        if (m.getName().equals("hashCode"))
            return System.identityHashCode(proxy);
        if (r.isArray())
            return java.lang.reflect.Array.newInstance(r.getComponentType(), 0);
        if (r == boolean.class)
            return false;
        // getLevel answers NOT_SPECIFIED as a float (-1.0); every other int, long or float method
        // answers 0, 0L or 0f of its own type.
        if (r == int.class || r == long.class || r == float.class)
            return m.getName().equals("getLevel") ? (Object) (float) AudioSystem.NOT_SPECIFIED : r == int.class ? (Object) 0 : r == long.class ? (Object) 0L : (Object) 0f;
        // Line.getControl throws IllegalArgumentException for a control it lacks, so callers that
        // catch it go on without volume or gain controls.
        if (m.getName().equals("getControl"))
            throw new IllegalArgumentException("no controls");
        // Any other method with a reference return gives null; methods returning void also come
        // here.
        return m.getName().equals("toString") ? "NullAudio" : null;
    }

    /** The line: open, running, and as slow as a real one. */
    private static final class Output implements InvocationHandler {
        /**
         * The default 44.1 kHz, 16-bit, stereo, signed, little-endian format holds until open is
         * given a format.
         */
        private AudioFormat format = new AudioFormat(44100, 16, 2, true, false);
        private int bufferSize;
        private boolean open;
        private long frames;

        public Object invoke(Object proxy, Method m, Object[] a) throws Exception {
            switch (m.getName()) {
            case "open":
                if (a != null && a.length > 0)
                    format = (AudioFormat) a[0];
                // With no size given the buffer holds 4410 frames, which is 0.1 s at 44100 Hz;
                // with the default 4-byte frames that is 17640 bytes.
                bufferSize = a != null && a.length > 1 ? (Integer) a[1] : format.getFrameSize() * 4410;
                open = true;
                return null;
            case "close":
                open = false;
                return null;
            case "isOpen": case "isRunning": case "isActive":
                return open;
            case "getFormat":
                return format;
            // available reports the whole buffer as free, so a writer never waits for space; the
            // pacing comes only from the sleep in write.
            case "getBufferSize": case "available":
                return bufferSize;
            case "getLineInfo":
                return new DataLine.Info(SourceDataLine.class, format);
            case "write":
                // The length argument of write(byte[], int, int); the bytes themselves are
                // dropped.
                int bytes = (Integer) a[2];
                frames += bytes / format.getFrameSize();
                // Sleeps for the playing time of the bytes: 17640 bytes / 4 = 4410 frames, / 44100
                // Hz = 0.1 s, so 100 ms. Integer division drops any part frame.
                Thread.sleep((long) (1000L * bytes / format.getFrameSize() / format.getFrameRate()));
                return bytes;
            case "getFramePosition":
                return (int) frames;
            case "getLongFramePosition":
                return frames;
            case "getMicrosecondPosition":
                // Frames to microseconds: 44100 frames at 44100 Hz give 1,000,000.
                return (long) (frames * 1000000L / format.getFrameRate());
            default:
                return empty(proxy, m, a);
            }
        }
    }
}
