/*
 * Sends fixed 20-byte command frames through the CommandChannel queue and decodes the replies.
 * Packets are addressed by index in groups of 128, with the group number little-endian in bytes
 * 2–3 and a 128-bit packet mask LSB-first in bytes 4–19. findUnknownGroup binary-searches groups
 * 0..255 with queryGroup to find how many leading packets the device holds. readPacketRange fills
 * a PacketCodec one group at a time, rescanning after each reply, and eraseAndWrite waits out an
 * erase and then writes, verifies and rewrites each group. Each of these three operations has its
 * own busy flag, set at the start and cleared on each completion path, so a second call while one
 * runs gets BusyException.
 */
package app.oximeter;

import app.result.Result;
import app.result.ResultCallback;
import util.HexUtils;
import app.runtime.Runtime;
import app.runtime.RuntimeRegistry;
import app.packet.PacketCodec;

import java.util.Arrays;

public class TransmitModule extends CommandChannel {
    /**
     * Reported by findUnknownGroup, readPacketRange and eraseAndWrite when their own operation is
     * already running; the call then returns without sending anything.
     */
    public static class BusyException extends CommandChannel.CommandException { }

    public TransmitModule() {
        super("TransmitModule");
    }

    public static class QueryStatusResponse extends Response {
        public static final ResponseParser<QueryStatusResponse> FACTORY = QueryStatusResponse::new;
        public final int firstUnknownGroupIndex;

        public QueryStatusResponse(byte[] data) {
            super(data);
            // The & 0xff makes the byte unsigned, so raw values above 127 come out as 128..255
            // instead of negative numbers.
            firstUnknownGroupIndex = data[2] & 0xff;
        }
    }

    /**
     * Opcode 4 with all other bytes zero; eraseAndWrite only checks that this call succeeds before
     * starting its wait.
     */
    public void queryStatus(ResultCallback<QueryStatusResponse> callback) {
        byte[] data = new byte[20];
        data[0] = 4;
        enqueueWithParser(data, 5, 4000, QueryStatusResponse.FACTORY, callback);
    }

    /**
     * Guards findUnknownGroup; cleared by every terminal branch of searchGroup and
     * onGroupResponse, including the cancel and error branches.
     */
    private boolean scanActive;

    public static class UnexpectedResponseException extends CommandChannel.CommandException { }
    public class CancelledException extends CommandChannel.CommandException { }
    /**
     * Scan and read callbacks may also implement this; once isActive returns false, the next step
     * fails with CancelledException instead of sending a request.
     */
    public interface Cancellable {
        boolean isActive();
    }

    // Binary search step: queries the middle group of the range that is still unknown
    private void searchGroup(final int firstUnknownGroupIndex, final int lastUnknownGroupIndex, final ResultCallback<Integer> callback) {
        // Checked before each query, so cancelling takes effect between round trips. A null
        // callback fails instanceof and is never treated as cancelled.
        if (callback instanceof Cancellable && !((Cancellable) callback).isActive()) {
            logger.info("Command cancelled");
            scanActive = false;
            callback.onComplete(Result.failure(new CancelledException()));
            return;
        }
        logger.info("firstUnknownGroupIndex=" + firstUnknownGroupIndex + " lastUnknownGroupIndex=" + lastUnknownGroupIndex);

        // Midpoint rounded down; the first call, with 0..255, queries group 127.
        final int groupIndex = (firstUnknownGroupIndex + lastUnknownGroupIndex) / 2;
        queryGroup(groupIndex, result -> onGroupResponse(groupIndex, callback, firstUnknownGroupIndex, lastUnknownGroupIndex, result));
    }

    /**
     * Narrows the range from the group's mask: empty group goes left, full group goes right,
     * partly full group ends the search. Neither recursive call is made with an empty range,
     * because each is guarded by a comparison with the bound it would pass.
     */
    private void onGroupResponse(int groupIndex, ResultCallback<Integer> callback, int firstUnknownGroupIndex, int lastUnknownGroupIndex, Result<PacketMaskResponse> result) {
        if (!result.isSuccess) {
            scanActive = false;
            if (callback == null) return;
            callback.onComplete(Result.failure(result.error));
            return;
        }
        // The reply's index field is compared with the group that was asked for, so a reply to
        // some other request is not taken as this group's state.
        if (result.value.packetIndex != groupIndex) {
            scanActive = false;
            if (callback == null) return;
            callback.onComplete(Result.failure(new UnexpectedResponseException()));
            return;
        }
        int relPacketCount = 0;
        // Counts only the leading run of set bits. A mask with bits 0..39 set and bit 40 clear
        // gives 40, and any set bits after the first gap are ignored.
        for (int i = 0; i < 128; ++i) {
            if (!result.value.mask[i]) break;
            relPacketCount++;
        }
        logger.info("relPacketCount = " + relPacketCount);
        // With an empty group, the end lies in or before it. When the group is the first unknown
        // one, the result is its first packet index, e.g. group 3 gives 384.
        if (relPacketCount == 0) {
            if (groupIndex != firstUnknownGroupIndex) {
                searchGroup(firstUnknownGroupIndex, groupIndex - 1, callback);
                return;
            }
            scanActive = false;
            logger.info("Finished because group " + groupIndex + " is empty");
            if (callback == null) return;
            callback.onComplete(Result.success(groupIndex * 128));
            return;
        }
        // Partly full group: the end is inside it, e.g. group 5 with 40 leading packets gives
        // 5*128+40 = 680.
        if (relPacketCount != 128) {
            scanActive = false;
            logger.info("Finished because group " + groupIndex + " is partly full");
            if (callback == null) return;
            callback.onComplete(Result.success(groupIndex * 128 + relPacketCount));
            return;
        }
        // Full group: the end lies after it. If it is also the last unknown group, the result is
        // the next group's first index, e.g. a full group 255 gives 32768.
        if (groupIndex != lastUnknownGroupIndex) {
            searchGroup(groupIndex + 1, lastUnknownGroupIndex, callback);
            return;
        }
        scanActive = false;
        logger.info("Finished because group " + groupIndex + " is full");
        if (callback == null) return;
        callback.onComplete(Result.success((groupIndex + 1) * 128));
    }

    /**
     * Delivers the index just past the device's leading run of stored packets. The 256-group range
     * needs at most nine queries, since it halves down to one group.
     */
    public void findUnknownGroup(ResultCallback<Integer> callback) {
        if (scanActive) {
            if (callback != null) callback.onComplete(Result.failure(new BusyException()));
            return;
        }
        scanActive = true;
        searchGroup(0, 255, callback);
    }

    /**
     * Opcode 5 asks for one group's mask. findUnknownGroup and GroupWriter treat the reply's set
     * bits as packets the device already holds.
     */
    public void queryGroup(int groupIndex, ResultCallback<PacketMaskResponse> callback) {
        byte[] data = new byte[20];
        data[0] = 5;
        data[2] = (byte) (groupIndex & 0xff);
        data[3] = (byte) ((groupIndex >> 8) & 0xff);
        enqueueWithParser(data, 5, 1000, PacketMaskResponse.FACTORY, callback);
    }

    public static class PacketMaskResponse extends Response {
        public static final ResponseParser<PacketMaskResponse> FACTORY = PacketMaskResponse::new;
        public final int packetIndex;
        public final boolean[] mask;

        public PacketMaskResponse(byte[] data) {
            super(data);
            // Little-endian 16-bit index; for a queryGroup reply this carries the group number,
            // which onGroupResponse compares against.
            packetIndex = (data[2] & 0xff) | ((data[3] & 0xff) << 8);
            mask = new boolean[128];
            for (int i = 0; i < 128; ++i) {
                // Bit i lives in byte 4 + i/8 at bit i%8, LSB first; e.g. i = 10 is byte 5, bit 2.
                int byteIndex = 4 + (i >> 3);
                int bitIndex = i & 7;
                if ((data[byteIndex] & (1 << bitIndex)) != 0) mask[i] = true;
            }
        }
    }

    /**
     * Guards readPacketRange; cleared on cancel, on a non-retryable error and when nothing is left
     * to read.
     */
    private boolean readActive;
    /**
     * Scans from the first group of the range and requests only the first group with packets the
     * codec lacks. Each finished request restarts the scan from the start, so the codec's contents
     * are the sole record of progress.
     */
    private void readPackets(final PacketCodec codec, final int packetIndexStart, final int packetIndexEnd, final ReadCallback callback) {
        int packetPos;
        for (packetPos = packetIndexStart / 128; packetPos <= packetIndexEnd / 128; ++packetPos) {
            boolean[] mask = new boolean[128];
            int missingPackets = 0;
            for (int i = 0; i < 128; ++i) {
                int packetIndex = packetPos * 128 + i;
                // Both ends are inclusive. With start 100 and end 300, groups 0..2 are scanned,
                // and only i >= 100 counts in group 0 and i <= 44 in group 2.
                if (packetIndex < packetIndexStart || packetIndex > packetIndexEnd) continue;
                if (codec.getPacket(packetIndex) != null) continue;

                mask[i] = true;
                missingPackets++;
            }
            if (missingPackets > 0) {
                if (callback instanceof Cancellable && !((Cancellable) callback).isActive()) {
                    logger.info("Command cancelled");
                    readActive = false;
                    callback.onComplete(Result.failure(new CancelledException()));
                    return;
                }

                logger.info("Reading " + missingPackets + " packets from group " + packetPos);
                final int expectedPackets = missingPackets;
                // Only one group request is outstanding at a time; the callback below drives the
                // next one.
                readGroupPackets(packetPos, mask, new ResultCallback<PacketResponse>() {
                    private int received;
                    @Override
                    public void onComplete(Result<PacketResponse> result) {
                        if (result.isSuccess) {
                            // Stored under the index the reply carries, so the next rescan no
                            // longer marks that packet as missing.
                            codec.setPacket(result.value.packetIndex, result.value.data);
                            if (callback != null) callback.onGroupRead();
                            received++;
                            // Successes before the last expected one only count; the rescan waits
                            // until all packets asked for have arrived.
                            if (received != expectedPackets) return;
                        } else {
                            // A RemainingResponsesException ends this group request but still
                            // leads to a rescan, so the packets that did not arrive are asked for
                            // again; any other error ends the whole read.
                            if (!(result.error instanceof RemainingResponsesException)) {
                                readActive = false;
                                if (callback != null) callback.onComplete(Result.failure(result.error));
                                return;
                            }
                            logger.info("  " + ((RemainingResponsesException) result.error).remaining + " packets were lost");
                        }
                        readPackets(codec, packetIndexStart, packetIndexEnd, callback);
                    }
                });
                return;
            }
        }
        // Reached when no group in range lacks a packet, which is also the immediate outcome when
        // start is greater than end.
        readActive = false;
        if (callback != null)
            callback.onComplete(Result.emptySuccess());
    }

    public interface ReadCallback extends ResultCallback<Void> {
        /**
         * Called once for each packet stored, not once per group.
         */
        void onGroupRead();
    }

    public void readPacketRange(final PacketCodec codec, final int packetIndexStart, final int packetIndexEnd, final ReadCallback callback) {
        if (readActive) {
            if (callback != null) callback.onComplete(Result.failure(new BusyException()));
            return;
        }
        readActive = true;
        readPackets(codec, packetIndexStart, packetIndexEnd, callback);
    }

    /**
     * Opcode 3 requests every packet whose mask bit is set. packetCount is the number of set bits,
     * e.g. 3 for a mask with three bits, and is passed to enqueue with the frame.
     */
    public void readGroupPackets(int groupIndex, boolean[] mask, ResultCallback<PacketResponse> callback) {
        byte[] data = new byte[20];
        data[0] = 3;
        data[2] = (byte) (groupIndex & 0xff);
        data[3] = (byte) ((groupIndex >> 8) & 0xff);
        int packetCount = 0;
        for (int i = 0; i < 128; ++i) {
            if (mask[i]) {
                int byteIndex = 4 + (i >> 3);
                int bitIndex = i & 7;
                data[byteIndex] |= (1 << bitIndex);
                packetCount++;
            }
        }
        enqueue(data, 5, packetCount, 1000, 2000, PacketResponse.FACTORY, callback);
    }

    /**
     * Opcode 13 with the index split into low and high bytes; the (byte) casts keep only the low 8
     * bits of each.
     */
    public void getGroupInfo(int firstPacketIndex, ResultCallback<BlockDataResponse> callback) {
        byte[] data = new byte[20];
        data[0] = 13;
        data[2] = (byte) firstPacketIndex;
        data[3] = (byte) (firstPacketIndex >> 8);
        enqueueWithParser(data, 5, 1000, BlockDataResponse.FACTORY, callback);
    }

    public static class BlockDataResponse extends Response {
        public static final ResponseParser<BlockDataResponse> FACTORY = BlockDataResponse::new;
        public final int index;
        public final byte[] bitmap;

        public BlockDataResponse(byte[] data) {
            super(data);
            // Only byte 2 is read, so just an 8-bit index is exposed while bytes 4–19 are copied
            // whole into bitmap.
            index = data[2] & 0xff;
            bitmap = Arrays.copyOfRange(data, 4, 20);
        }
    }

    /**
     * Splits the index into group and bit, e.g. 300 goes to group 2, bit 44, and sends a one-bit
     * mask.
     */
    public void readPacket(int packetIndex, ResultCallback<PacketResponse> callback) {
        boolean[] mask = new boolean[128];
        mask[packetIndex % 128] = true;
        readGroupPackets(packetIndex / 128, mask, callback);
    }

    public static class PacketResponse extends Response {
        public static final ResponseParser<PacketResponse> FACTORY = PacketResponse::new;
        public final int packetIndex;
        public final byte[] data;

        public PacketResponse(byte[] data) {
            super(data);
            packetIndex = (data[2] & 0xff) | ((data[3] & 0xff) << 8);
            // The 16-byte payload is copied out, so it does not share the reply's frame array.
            this.data = Arrays.copyOfRange(data, 4, 20);
        }

        @Override
        public String toString() {
            return super.toString() + ": packetIndex=" + packetIndex + " data=[" + HexUtils.toHex(data) + "]";
        }
    }

    /**
     * Opcode 1 with byte 2 set to 1 for enabled and 2 otherwise. A non-null data array must hold
     * at least 16 bytes, or arraycopy throws.
     */
    public void sendFlagCommand(boolean enabled, byte[] data, ResultCallback<CommandResponse> callback) {
        byte[] packet = new byte[20];
        packet[0] = 1;
        packet[2] = enabled ? (byte) 1 : (byte) 2;
        if (data != null) System.arraycopy(data, 0, packet, 4, 16);
        enqueueWithParser(packet, 5, 4000, CommandResponse.FACTORY, callback);
    }

    public static class CommandResponse extends Response {
        public static final ResponseParser<CommandResponse> FACTORY = CommandResponse::new;
        public final int value;
        public CommandResponse(byte[] data) {
            super(data);
            value = data[2] & 0xff;
        }
    }

    /**
     * Only the low byte of groupIndex is sent, so 256 goes out as 0.
     */
    public void selectGroup(int groupIndex, ResultCallback<GroupResponse> callback) {
        byte[] data = new byte[20];
        data[0] = 9;
        data[2] = (byte) groupIndex;
        enqueueWithParser(data, 5, 1000, GroupResponse.FACTORY, callback);
    }

    public static class GroupResponse extends Response {
        public static final ResponseParser<GroupResponse> FACTORY = GroupResponse::new;
        public final int index;

        public GroupResponse(byte[] data) {
            super(data);
            index = data[2] & 0xff;
        }
    }

    public interface WriteCallback extends ResultCallback<Void> {
        /**
         * Called once per packet sent on a group's first pass; rewrites after a failed check do
         * not call it again.
         */
        void onProgress();
    }

    /**
     * Opcode 2 followed by the 16 data bytes; data must be non-null and at least 16 long. The
     * reply is handed over unparsed through enqueueRaw.
     */
    public void writePacket(int packetIndex, byte[] data, ResultCallback<Response> callback) {
        byte[] packet = new byte[20];
        packet[0] = 2;
        packet[2] = (byte) (packetIndex & 0xff);
        packet[3] = (byte) ((packetIndex >> 8) & 0xff);
        System.arraycopy(data, 0, packet, 4, 16);
        enqueueRaw(packet, 5, 1000, callback);
    }

    /**
     * Guards eraseAndWrite; cleared on a failed status query, on a failed group and once no group
     * needs writing.
     */
    private boolean writeActive;
    public void eraseAndWrite(final PacketCodec codec, final WriteCallback callback) {
        if (writeActive) {
            if (callback != null) callback.onComplete(Result.failure(new BusyException()));
            return;
        }
        writeActive = true;
        // Only the success of the status query matters; its content is not read before the wait.
        queryStatus(result -> onEraseResult(codec, callback, result));
    }

    private void onEraseResult(final PacketCodec codec, final WriteCallback callback, Result<QueryStatusResponse> result) {
        if (!result.isSuccess) {
            writeActive = false;
            if (callback != null) callback.onComplete(Result.failure(result.error));
            return;
        }
        logger.info("Waiting for FLASH erase...");
        // Writing starts 10 000 ms later on the runtime's delayed queue rather than at once.
        RuntimeRegistry.getInstance().getRuntime().postDelayed(() -> resumeWrite(codec, callback), 10000);
    }

    private void resumeWrite(final PacketCodec codec, final WriteCallback callback) {
        logger.info("Finished waiting");
        writePackets(codec, callback, 0);
    }

    // Writes the next group that has packets to be written, then continues with the following group
    private void writePackets(final PacketCodec codec, final WriteCallback callback, int packetPos) {
        // Reused for every group scanned; each entry is overwritten by the assignment below, so no
        // bits from an earlier group remain.
        boolean[] mask = new boolean[128];
        int missingPackets = 0;
        for (; packetPos < 256; ++packetPos) {
            missingPackets = 0;
            for (int i = 0; i < 128; ++i) {
                int packetIndex = packetPos * 128 + i;
                // The assignment stores needsWrite in the mask and tests the same value.
                if (mask[i] = codec.needsWrite(packetIndex)) {
                    missingPackets++;
                }
            }
            if (missingPackets > 0) break;
        }
        // 256 means no group from packetPos up to 255 needs writes, so packets from index 32768
        // upward are never considered.
        if (packetPos == 256) {
            writeActive = false;
            if (callback != null) callback.onComplete(Result.emptySuccess());
            return;
        }
        logger.info("Must write " + missingPackets + " packets from group " + packetPos);
        final int currentPacketPos = packetPos;
        writeGroup(packetPos, mask, new GroupWriteCallback() {
            @Override
            public byte[] getPacketData(int packetIndex) {
                return codec.getPacket(packetIndex);
            }

            @Override
            public void onPacketWritten() {
                if (callback != null) callback.onProgress();
            }

            @Override
            public void onComplete(Result<Void> result) {
                if (result.isSuccess) {
                    // The next scan starts after this group, so groups already written are not
                    // rechecked.
                    writePackets(codec, callback, currentPacketPos + 1);
                } else {
                    writeActive = false;
                    if (callback != null) callback.onComplete(result);
                }
            }
        });
    }

    private interface GroupWriteCallback extends ResultCallback<Void> {
        void onPacketWritten();
        byte[] getPacketData(int packetIndex);
    }

    private void writeGroup(int groupIndex, boolean[] mask, GroupWriteCallback callback) {
        new GroupWriter(groupIndex, mask, callback).run();
    }

    // Writes the marked packets of one group, then verifies them and rewrites the ones still missing
    private class GroupWriter implements Runnable {
        private GroupWriteCallback callback;
        private int group;
        private int position;
        /**
         * The mask array from writePackets itself. Entries still true are packets not yet
         * confirmed; verification clears the ones the device reports.
         */
        private boolean[] written;
        private boolean firstPass;
        private Runtime handler;

        public GroupWriter(int group, boolean[] written, GroupWriteCallback callback) {
            this.group = group;
            this.callback = callback;
            this.position = 0;
            this.written = written;
            this.firstPass = true;
            this.handler = RuntimeRegistry.getInstance().getRuntime();
        }

        private void onVerified(Result<PacketMaskResponse> result) {
            if (result.isSuccess) {
                int unwritten = 0;
                for (int i = 0; i < 128; ++i) {
                    // Packets the device reports as present stop being marked, and unwritten
                    // counts those still marked.
                    if (result.value.mask[i]) written[i] = false;
                    if (written[i]) ++unwritten;
                }
                if (unwritten == 0) {
                    logger.info("All written!");
                    callback.onComplete(Result.emptySuccess());
                } else {
                    logger.info(unwritten + " not written, retrying...");
                    // The retry resends only the packets still marked. firstPass turns false so
                    // progress is not reported twice for the same packet.
                    firstPass = false;
                    position = 0;
                    run();
                }
            } else {
                callback.onComplete(Result.failure(result.error));
            }
        }

        private void onPacketSent(Result<Response> result) {
            if (result.isSuccess) {
                if (firstPass) callback.onPacketWritten();
                ++position;
                // The next packet is sent 20 ms later through the runtime, not by calling run
                // directly.
                handler.postDelayed(this, 20);
            } else {
                callback.onComplete(Result.failure(result.error));
            }
        }

        @Override
        public void run() {
            while (position < written.length && !written[position]) ++position;
            if (position == written.length) {
                logger.info("Finished group write, checking...");
                queryGroup(group, result -> onVerified(result));
            } else {
                final int packetIndex = group * 128 + position;
                // The data comes from the codec through the callback, and writePacket needs at
                // least 16 bytes of it.
                byte[] data = callback.getPacketData(packetIndex);
                writePacket(packetIndex, data, result -> onPacketSent(result));
            }
        }
    }
}
