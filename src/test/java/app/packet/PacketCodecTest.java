package app.packet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PacketCodecTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void packetsReadIntoAFlashFileAreThereForTheNextCodecAndWrittenInOrder() throws Exception {
        File flash = new File(folder.getRoot(), "flash.bin");
        PacketCodec codec = new PacketCodec(4, 8, flash);
        codec.setPacket(0, new byte[]{1, 2, 3, 4});
        codec.setPacket(2, new byte[]{5, 6, 7, 8});
        codec.prepare();

        PacketCodec again = new PacketCodec(4, 8, flash);
        assertEquals(2, again.getCount());
        assertNull(again.getPacket(1));
        assertFalse(again.needsWrite(0));
        assertEquals(3, again.encodedLength());
        ByteArrayOutputStream filled = new ByteArrayOutputStream();
        again.write(filled, true);
        assertArrayEquals(new byte[]{1, 2, 3, 4, -1, -1, -1, -1, 5, 6, 7, 8}, filled.toByteArray());
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        again.write(packed, false);
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5, 6, 7, 8}, packed.toByteArray());

        again.put(5, new byte[]{9});
        assertTrue(again.needsWrite(5));
        assertArrayEquals(Arrays.copyOf(new byte[]{9}, 4), again.getPacket(5));
        assertEquals(8, again.packetCount());
    }
}
