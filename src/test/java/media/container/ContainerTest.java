/*
 * Checks three things: lookups in an atom tree built from container and leaf atoms, the
 * four-character-code helpers, and how SampleLayoutBuilder splits chunks into samples. The chunk
 * case traces offsets, sizes, times and flags for three chunks, one of them empty.
 */
package media.container;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import util.DataBuffer;

public class ContainerTest {

    /**
     * Each constant packs four ASCII characters big-endian; fourccToString turns MOOV back into
     * "moov".
     */
    private static final int MOOV = 0x6D6F6F76;
    private static final int TRAK = 0x7472616B;
    private static final int MDIA = 0x6D646961;
    private static final int MVHD = 0x6D766864;

    @Test
    public void atomTreeIsLookedUpByType() {
        Atom.ContainerAtom moov = new Atom.ContainerAtom(MOOV, 0);
        Atom.ContainerAtom trak = new Atom.ContainerAtom(TRAK, 0);
        Atom.LeafAtom mvhd = new Atom.LeafAtom(MVHD, new DataBuffer(new byte[4]));
        trak.addContainer(new Atom.ContainerAtom(MDIA, 0));
        moov.addLeaf(mvhd);
        moov.addContainer(trak);
        assertSame(mvhd, moov.getLeaf(MVHD));
        assertSame(trak, moov.getContainer(TRAK));
        // Lookup covers only direct children: mdia sits under trak, not under moov.
        assertNull(moov.getContainer(MDIA));
        // Leaves and containers are searched apart, so a container's type finds no leaf.
        assertNull(moov.getLeaf(TRAK));
        assertEquals("moov leaves: [mvhd] containers: [trak leaves: [] containers: [mdia leaves: [] containers: []]]",
                moov.toString());
        assertEquals("moov", Atom.fourccToString(MOOV));
        // 0x01000002 keeps only its low 24 bits, which is 2, while the high byte of 0xFF000002
        // reads unsigned as 255.
        assertEquals(2, Atom.getLower24Bits(0x01000002));
        assertEquals(255, Atom.getHighByte(0xFF000002));
    }

    @Test
    public void chunksAreRegroupedIntoSamplesOfAtMost8192Bytes() {
        // The numbers fit 4 bytes and 20 µs per sample. Chunk 0 holds 5000 samples, 20000 bytes at
        // offset 100, split as 8192, 8192 and 3616 at offsets 100, 8292 and 16484. Chunk 1 is
        // empty and produces nothing. Chunk 2 gives 40 bytes at 50000. Its time is 5000 × 20 =
        // 100000, and the total duration is 5010 × 20 = 100200.
        SampleLayoutBuilder.Layout layout = SampleLayoutBuilder.buildChunkTable(
                4, new long[] {100, 90000, 50000}, new int[] {5000, 0, 10}, 20);
        assertArrayEquals(new long[] {100, 8292, 16484, 50000}, layout.offsets);
        assertArrayEquals(new int[] {8192, 8192, 3616, 40}, layout.sizes);
        assertArrayEquals(new long[] {0, 40960, 81920, 100000}, layout.timesUs);
        assertArrayEquals(new int[] {1, 1, 1, 1}, layout.flags);
        assertEquals(8192, layout.maxSize);
        assertEquals(100200, layout.durationUs);
    }
}
