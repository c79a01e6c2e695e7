package snore.recorder;

import java.io.*;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import snore.device.AacCodec;

@RunWith(RobolectricTestRunner.class)
public class ScratchTest {
    @Test
    public void enc() throws Exception {
        AacCodec.install();
        byte[] pcm = new byte[44100 * 2];
        for (int i = 0; i < pcm.length; i += 2) { pcm[i] = (byte) i; pcm[i + 1] = (byte) (i / 2 % 100); }
        File out = File.createTempFile("aaa", ".m4a"), prev = File.createTempFile("aaa", ".preview");
        new AacEncoder(44100, 1, 32000, 4410).encode(new ByteArrayInputStream(pcm), out, prev);
        System.out.println("m4a " + out.length() + " prev " + prev.length());
        byte[] b = Files.readAllBytes(out.toPath());
        StringBuilder sb = new StringBuilder(); for (int i = 0; i < Math.min(64, b.length); i++) sb.append(b[i]).append(' ');
        System.out.println(sb);
    }
}
