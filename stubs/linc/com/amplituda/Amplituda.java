// Stand-in for linc.com.amplituda.Amplituda (the Amplituda library, published only outside Maven
// Central; the real one decodes audio natively with FFmpeg). This one reads the file itself: a WAV
// file's 16-bit PCM samples, or else the raw bytes, and gives one amplitude (0..100) per slice,
// PER_SECOND slices for each second of PCM audio or one slice per 4 KiB of other data.
package linc.com.amplituda;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import linc.com.amplituda.exceptions.AmplitudaException;

public class Amplituda {

    private static final int PER_SECOND = 20;
    private static final int RAW_SLICE = 4096;

    public Amplituda(Context context) {
    }

    public AmplitudaProcessingOutput<String> processAudio(String path) {
        return process(path, path == null ? null : new File(path));
    }

    public AmplitudaProcessingOutput<File> processAudio(File file) {
        return process(file, file);
    }

    private <T> AmplitudaProcessingOutput<T> process(T source, File file) {
        try {
            if (file == null || !file.isFile()) {
                throw new IOException("No audio file: " + file);
            }
            byte[] data = readAll(file);
            // Anything that is not WAV is measured on its encoded bytes, so an MP3's amplitudes
            // follow the compressed data, not the sound. The library decodes every format it reads
            // before it measures.
            List<Integer> amplitudes = isWav(data) ? pcmAmplitudes(data) : rawAmplitudes(data);
            return new AmplitudaProcessingOutput<>(new AmplitudaResult<>(source, amplitudes), null);
        } catch (IOException e) {
            return new AmplitudaProcessingOutput<>(null, new AmplitudaException(e.getMessage(), e));
        }
    }

    private static byte[] readAll(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            byte[] data = new byte[(int) file.length()];
            int read = 0;
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                if (n < 0) break;
                read += n;
            }
            return data;
        }
    }

    private static boolean isWav(byte[] d) {
        return d.length > 44 && d[0] == 'R' && d[1] == 'I' && d[2] == 'F' && d[3] == 'F'
                && d[8] == 'W' && d[9] == 'A' && d[10] == 'V' && d[11] == 'E';
    }

    private static int le16(byte[] d, int i) {
        return (short) ((d[i] & 0xff) | (d[i + 1] << 8));
    }

    private static int le32(byte[] d, int i) {
        return (d[i] & 0xff) | (d[i + 1] & 0xff) << 8 | (d[i + 2] & 0xff) << 16 | (d[i + 3] & 0xff) << 24;
    }

    private static List<Integer> pcmAmplitudes(byte[] d) {
        int channels = Math.max(1, le16(d, 22));
        int sampleRate = Math.max(1, le32(d, 24));
        int pos = 12;
        int dataStart = 44;
        int dataLength = d.length - 44;
        while (pos + 8 <= d.length) {
            int size = le32(d, pos + 4);
            if (d[pos] == 'd' && d[pos + 1] == 'a' && d[pos + 2] == 't' && d[pos + 3] == 'a') {
                dataStart = pos + 8;
                dataLength = Math.min(size, d.length - dataStart);
                break;
            }
            pos += 8 + Math.max(0, size);
        }
        int frameBytes = 2 * channels;
        int framesPerSlice = Math.max(1, sampleRate / PER_SECOND);
        List<Integer> out = new ArrayList<>();
        int frames = dataLength / frameBytes;
        for (int start = 0; start < frames; start += framesPerSlice) {
            long sum = 0;
            int count = 0;
            for (int f = start; f < Math.min(frames, start + framesPerSlice); f++) {
                sum += Math.abs(le16(d, dataStart + f * frameBytes));
                count++;
            }
            out.add((int) (sum * 100 / (32768L * Math.max(1, count))));
        }
        return out;
    }

    private static List<Integer> rawAmplitudes(byte[] d) {
        List<Integer> out = new ArrayList<>();
        for (int start = 0; start < d.length; start += RAW_SLICE) {
            long sum = 0;
            int end = Math.min(d.length, start + RAW_SLICE);
            for (int i = start; i < end; i++) {
                sum += Math.abs((int) d[i]);
            }
            out.add((int) (sum * 100 / (128L * (end - start))));
        }
        return out;
    }
}
