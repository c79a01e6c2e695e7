/*
 * Models a tree of atoms keyed by 32-bit four-character type codes: container atoms hold ordered
 * lists of leaf atoms and child container atoms, and leaf atoms hold a data buffer. Static helpers
 * turn a type code into its four characters and split a 32-bit header word into its top byte and
 * lower 24 bits.
 */
package media.container;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import util.DataBuffer;

/**
 * An atom identified by a four-character type code. Container atoms hold leaf atoms and nested
 * container atoms, forming a hierarchy.
 */
abstract class Atom {

    public final int type;

    public Atom(int type) {
        this.type = type;
    }

    public static String fourccToString(int type) {
        // Unpacks the int big-endian, most significant byte first, one char per byte; 0x41424344
        // becomes "ABCD".
        StringBuilder sb = new StringBuilder(4);
        sb.append((char)((type >> 24) & 0xff));
        sb.append((char)((type >> 16) & 0xff));
        sb.append((char)((type >> 8) & 0xff));
        sb.append((char)(type & 0xff));
        return sb.toString();
    }

    public static int getLower24Bits(int fullAtom) {
        return fullAtom & 0x00FFFFFF;
    }

    public static int getHighByte(int fullAtom) {
        // The mask drops sign-extended bits, so 0x81000002 yields 129, not -127; getLower24Bits of
        // that word yields 2.
        return (fullAtom >> 24) & 0xFF;
    }

    @Override
    public String toString() {
        return fourccToString(type);
    }

    static final class ContainerAtom extends Atom {

        public final long timestamp;
        /**
         * Child lists are mutable and keep insertion order, which the first-match lookups below
         * depend on.
         */
        public final List<LeafAtom> leaves;
        public final List<ContainerAtom> containers;

        public ContainerAtom(int type, long timestamp) {
            super(type);
            this.timestamp = timestamp;
            this.leaves = new ArrayList<>();
            this.containers = new ArrayList<>();
        }

        public void addContainer(ContainerAtom container) {
            containers.add(container);
        }

        public void addLeaf(LeafAtom leaf) {
            leaves.add(leaf);
        }

        /**
         * Linear search returning the first child with the type in insertion order, or null if
         * none; getLeaf works the same way over the leaves.
         */
        public ContainerAtom getContainer(int type) {
            for (int i = 0, count = containers.size(); i < count; i++) {
                ContainerAtom atom = containers.get(i);
                if (atom.type == type) {
                    return atom;
                }
            }
            return null;
        }

        public LeafAtom getLeaf(int type) {
            for (int i = 0, count = leaves.size(); i < count; i++) {
                LeafAtom atom = leaves.get(i);
                if (atom.type == type) {
                    return atom;
                }
            }
            return null;
        }

        @Override
        public String toString() {
            String typeString = fourccToString(type);
            String leavesString = Arrays.toString(leaves.toArray());
            String containersString = Arrays.toString(containers.toArray());
            // 22 covers the fixed text " leaves: " (9 chars) plus " containers: " (13 chars).
            return new StringBuilder(22 + typeString.length() + leavesString.length() + containersString.length())
                    .append(typeString)
                    .append(" leaves: ").append(leavesString)
                    .append(" containers: ").append(containersString)
                    .toString();
        }
    }

    static final class LeafAtom extends Atom {

        /**
         * Raw content of the leaf, kept as the reference passed in.
         */
        public final DataBuffer payload;

        public LeafAtom(int type, DataBuffer payload) {
            super(type);
            this.payload = payload;
        }
    }
}
