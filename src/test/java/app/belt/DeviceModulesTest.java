/*
 * Runs the exam modules for three VendorPeripheral devices through the exam method channel, then
 * checks what lands in the exam directory and in the state map. The @Before method enables
 * Bluetooth, starts the devices, builds a Dart (which sets up MainActivity) and points dir at the
 * modules-exam directory. The @After method cancels and clears the exam and destroys the activity.
 * Time passes only through run(), which idles the main looper for a span of looper time. Each
 * channel call is therefore followed by a run long enough for the connects, reads and file writes
 * it starts.
 */
package app.belt;

import static app.activity.host.Dart.EXAM;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.activity.host.Dart;
import app.exam.session.ExamModule;
import com.sollavia.appexamlib.exam.ExamManager;
import peripheral.BlePeripheral;
import peripheral.VendorPeripheral;

/** The Garritra, Prinodex and belt exam modules run through the exam channel against device stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class DeviceModulesTest {
    private final VendorPeripheral garritra = new VendorPeripheral("C0:FF:EE:09:00:01", "Oxi", "SN-1", "1.0");
    /**
     * prinodex and belt use Device, so tests can count their info requests and drop their group
     * reads.
     */
    private final Device prinodex = new Device("C0:FF:EE:09:00:02", "Pri", "SN-2");
    private final Device belt = new Device("C0:FF:EE:09:00:03", "Belt", "SN-3");
    private final ExamManager manager = ExamManager.getInstance();
    private Dart dart;
    private File dir;

    /**
     * These are the start arguments: the exam key names the directory, and each module gets a
     * device address and a data header of eight hex digits. The same numbers appear as ints in the
     * expected payloads below, with "00000007" giving 7.
     */
    private static final String META = "{\"startParams\": {\"examKey\": \"modules-exam\"}"
            + ", \"garritra\": {\"deviceId\": \"C0:FF:EE:09:00:01\", \"dataHeader\": \"1A2B3C4D\"}"
            + ", \"prinodex\": {\"deviceId\": \"C0:FF:EE:09:00:02\", \"dataHeader\": \"F1E2D3C4\"}"
            + ", \"belt\": {\"deviceId\": \"C0:FF:EE:09:00:03\", \"dataHeader\": \"00000007\"}}";

    /** Counts the device info requests and leaves group reads unanswered while readsLost is set. */
    private static class Device extends VendorPeripheral {
        int infoRequests;
        boolean readsLost;

        Device(String address, String name, String serialNumber) {
            super(address, name, serialNumber, "1.0");
        }

        @Override
        public List<byte[]> onCommand(byte[] request) {
            // The low six bits of the first request byte carry the command code, and code 8 counts
            // as an info request.
            if ((request[0] & 0x3F) == 8) infoRequests++;
            // While readsLost is set, a code-3 group read gets an empty reply list, so the module
            // sees no answer. Every other request goes on to VendorPeripheral's handling.
            return readsLost && (request[0] & 0x3F) == 3 ? new ArrayList<>() : super.onCommand(request);
        }
    }

    @Before
    public void devices() {
        BlePeripheral.setBluetoothEnabled(true);
        garritra.start();
        prinodex.start();
        belt.start();
        dart = new Dart();
        dir = new File(manager.getExamDirectory(), "modules-exam");
    }

    @After
    public void endExam() {
        manager.cancel();
        run(60_000);
        manager.clear();
        run(1000);
        dart.activity.pause().stop().destroy();
    }

    /**
     * Advances the main looper's clock by millis and runs every task due in that span, delayed
     * ones included; this is how timeouts and retries get their time.
     */
    private static void run(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private Map<?, ?> state() {
        return (Map<?, ?>) dart.call(EXAM, "getState", null);
    }

    private void startExam() {
        // Start returns true at once. The ten seconds of looper time let the devices connect and
        // start logging before status 2 is expected.
        assertEquals(true, dart.call(EXAM, "start", META));
        run(10_000);
        assertEquals(2, state().get("status"));
    }

    /**
     * Builds 16 bytes in little-endian order: the token in bytes 0 to 3, the header in bytes 4 to
     * 7, then zeros. So logPayload[4]++ raises the header's lowest byte, turning 0xF1E2D3C4 into
     * 0xF1E2D3C5.
     */
    private static byte[] payload(int token, int header) {
        return ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).putInt(token).putInt(header).array();
    }

    /** The log payload, then the packets the device logged from 1 to last. */
    private static byte[] logged(byte[] payload, int last) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(payload);
        // Packets count from 1, so logged(p, 3) is p followed by packets 1, 2 and 3.
        for (int n = 1; n <= last; n++) out.writeBytes(VendorPeripheral.loggedPacket(n));
        return out.toByteArray();
    }

    private byte[] file(String name) throws Exception {
        return Files.readAllBytes(new File(dir, name).toPath());
    }

    /**
     * The header ints match the hex strings in META, and prinodex and belt share a token.
     */
    private static final byte[] GARRITRA = payload(981659072, 0x1A2B3C4D);
    private static final byte[] PRINODEX = payload(-1674386052, 0xF1E2D3C4);
    private static final byte[] BELT = payload(-1674386052, 7);

    @Test
    public void startSetsTheDevicesLoggingWithTheDataHeader() throws Exception {
        startExam();
        assertArrayEquals(GARRITRA, garritra.logPayload);
        assertArrayEquals(PRINODEX, prinodex.logPayload);
        assertArrayEquals(BELT, belt.logPayload);
        assertEquals(true, garritra.logging && prinodex.logging && belt.logging);
        // garritra gets a .flash and a .bin file and the others only a .bin; right after start
        // each of these exists and is empty.
        for (String name : new String[]{"garritra.flash", "garritra.bin", "prinodex.bin", "belt.bin"}) {
            assertEquals(0, file(name).length);
        }
    }

    @Test
    public void periodicEventReadsWhatTheDevicesLoggedSinceTheLastSync() throws Exception {
        // The listener is registered before start, so the sync's periodic event is counted.
        List<Object> periodic = dart.listen(Dart.PERIODIC);
        startExam();
        garritra.log(300);
        prinodex.log(200);
        belt.log(100);
        manager.triggerPeriodicEvent();
        run(60_000);
        assertArrayEquals(logged(GARRITRA, 300), file("garritra.flash"));
        assertArrayEquals(logged(GARRITRA, 300), file("garritra.bin"));
        assertArrayEquals(logged(PRINODEX, 200), file("prinodex.bin"));
        assertArrayEquals(logged(BELT, 100), file("belt.bin"));
        // One triggerPeriodicEvent gives one periodic event, although three devices were read.
        assertEquals(1, periodic.size());

        // a device that stopped logging or logs another exam's header leaves the files as they were
        garritra.log(10);
        // garritra's ten new packets stay out of its files because logging is off.
        garritra.logging = false;
        prinodex.log(10);
        // The header's low byte changes, so it no longer matches this exam's 0xF1E2D3C4.
        prinodex.logPayload[4]++;
        belt.log(28);
        manager.triggerPeriodicEvent();
        run(60_000);
        assertArrayEquals(logged(GARRITRA, 300), file("garritra.bin"));
        assertArrayEquals(logged(PRINODEX, 200), file("prinodex.bin"));
        // Only the 28 new packets are appended, so 100 + 28 gives packets 1 to 128 after the
        // payload.
        assertArrayEquals(logged(BELT, 128), file("belt.bin"));
    }

    @Test
    public void finishReadsEverythingStillOnTheDevicesWithProgress() throws Exception {
        List<Object> events = dart.listen(Dart.STATUS);
        startExam();
        garritra.log(300);
        // the device ended its log: its size comes from the groups that hold packets
        garritra.logging = false;
        prinodex.log(200);
        belt.log(100);
        assertEquals(true, dart.call(EXAM, "finish", null));
        run(60_000);
        // finish returns true at once; status 4 comes after the reads, with every packet in the
        // .bin files.
        assertEquals(4, state().get("status"));
        assertArrayEquals(logged(GARRITRA, 300), file("garritra.bin"));
        assertArrayEquals(logged(PRINODEX, 200), file("prinodex.bin"));
        assertArrayEquals(logged(BELT, 100), file("belt.bin"));
        List<Object> progress = new ArrayList<>();
        for (Object event : events) {
            Map<?, ?> modules = (Map<?, ?>) ((Map<?, ?>) event).get("modules");
            Map<?, ?> report = modules == null ? null : (Map<?, ?>) modules.get("garritra");
            // Keeps, in arrival order, the progress of each status event whose garritra report has
            // one.
            if (report != null && report.containsKey("progress")) progress.add(report.get("progress"));
        }
        // The first value is 0 and at least one lies strictly between 0 and 100, so progress is
        // reported during the read and not only at its ends.
        assertEquals(0, progress.get(0));
        assertTrue(progress.toString(), progress.stream().anyMatch(p -> (int) p > 0 && (int) p < 100));
    }

    @Test
    public void aSecondExamOnTheSameDevicesLogsAndSyncsUnderItsOwnHeader() throws Exception {
        startExam();
        prinodex.log(20);
        belt.log(20);
        assertEquals(true, dart.call(EXAM, "finish", null));
        run(60_000);
        // clear must succeed after finish before a second start with a new key and header.
        assertEquals(true, dart.call(EXAM, "clear", null));
        assertEquals(true, dart.call(EXAM, "start", "{\"startParams\": {\"examKey\": \"second-exam\"}"
                + ", \"prinodex\": {\"deviceId\": \"C0:FF:EE:09:00:02\", \"dataHeader\": \"0BADCAFE\"}"
                + ", \"belt\": {\"deviceId\": \"C0:FF:EE:09:00:03\", \"dataHeader\": \"0BADCAFE\"}}"));
        run(10_000);
        byte[] second = payload(-1674386052, 0x0BADCAFE);
        assertArrayEquals(second, prinodex.logPayload);
        assertArrayEquals(second, belt.logPayload);
        prinodex.log(30);
        belt.log(30);
        manager.triggerPeriodicEvent();
        run(60_000);
        dir = new File(manager.getExamDirectory(), "second-exam");
        // The second exam's files start with the new payload and hold packets 1 to 30, none of the
        // first exam's 20.
        assertArrayEquals(logged(second, 30), file("prinodex.bin"));
        assertArrayEquals(logged(second, 30), file("belt.bin"));
    }

    @Test
    public void aPeriodicReadDuringTheFinishSyncJoinsItInsteadOfStartingAnother() throws Exception {
        startExam();
        prinodex.log(20);
        belt.log(20);
        // Reset after start, so that only the calls below are counted.
        prinodex.infoRequests = belt.infoRequests = 0;
        List<String> done = new ArrayList<>();
        for (ExamModule module : new ExamModule[]{PrinodexDevice.getInstance(), BeltDevice.getInstance()}) {
            // Starts each module's finish sync directly, then asks for a periodic read while that
            // sync runs.
            module.onFinishing(manager.new ModuleCallback(module.getName(), -1));
            module.onPeriodicEvent(() -> done.add(module.getName()));
        }
        run(60_000);
        assertEquals(2, done.size());
        // One info request per device shows that the periodic read joined the finish sync, while
        // both callbacks in done still ran.
        assertEquals(1, prinodex.infoRequests);
        assertEquals(1, belt.infoRequests);
        assertArrayEquals(logged(PRINODEX, 20), file("prinodex.bin"));
        assertArrayEquals(logged(BELT, 20), file("belt.bin"));
    }

    private Object module(String name) {
        return ((Map<?, ?>) state().get("modules")).get(name);
    }

    @Test
    public void aFinishSyncThatFailsOffersARetryUntilItsFileIsWritten() throws Exception {
        startExam();
        prinodex.log(20);
        belt.log(20);
        // the one device stopped logging, the other logs another exam's header
        prinodex.logging = false;
        // The changed low byte makes belt report another exam's header.
        belt.logPayload[4]++;
        assertEquals(true, dart.call(EXAM, "finish", null));
        run(60_000);
        Map<String, Object> error = Map.of("status", "error", "info", "sensorConnect", "canRetry", true);
        assertEquals(error, module("prinodex"));
        assertEquals(error, module("belt"));

        // the reads go unanswered
        prinodex.logging = true;
        belt.logPayload[4]--;
        // The devices match again, but group reads get no reply, so the retry fails with the same
        // error.
        prinodex.readsLost = belt.readsLost = true;
        dart.call(EXAM, "uiFeedback", "retry");
        run(60_000);
        assertEquals(error, module("prinodex"));
        assertEquals(error, module("belt"));

        // the files can't be written
        prinodex.readsLost = belt.readsLost = false;
        File prinodexBin = new File(dir, "prinodex.bin");
        File beltBin = new File(dir, "belt.bin");
        // Each .bin is replaced by a directory, so writing to it fails; this is reported as
        // storageWrite, still retryable.
        assertTrue(prinodexBin.delete() && prinodexBin.mkdir() && beltBin.delete() && beltBin.mkdir());
        dart.call(EXAM, "uiFeedback", "retry");
        run(60_000);
        Map<String, Object> storage = Map.of("status", "error", "info", "storageWrite", "canRetry", true);
        assertEquals(storage, module("prinodex"));
        assertEquals(storage, module("belt"));

        assertTrue(prinodexBin.delete() && beltBin.delete());
        dart.call(EXAM, "uiFeedback", "retry");
        run(60_000);
        // With the directories gone, the third retry ends the finish at status 4 with complete
        // files.
        assertEquals(4, state().get("status"));
        assertArrayEquals(logged(PRINODEX, 20), file("prinodex.bin"));
        assertArrayEquals(logged(BELT, 20), file("belt.bin"));
    }

    @Test
    public void cancelClearsTheLoggingFlags() {
        startExam();
        assertEquals(true, dart.call(EXAM, "cancel", null));
        run(60_000);
        // Cancel ends at status 6 with every device's logging flag cleared.
        assertEquals(6, state().get("status"));
        assertEquals(false, garritra.logging || prinodex.logging || belt.logging);
    }

    @Test
    public void unreachableDevicesGiveRetryableErrorsAndRetryStartsAgain() {
        // With connections refused, start still returns true; the failures show only in each
        // module's report.
        garritra.acceptConnections = prinodex.acceptConnections = belt.acceptConnections = false;
        assertEquals(true, dart.call(EXAM, "start", META));
        run(60_000);
        Map<String, Object> error = Map.of("status", "error", "info", "sensorConnect", "canRetry", true);
        assertEquals(Map.of("garritra", error, "prinodex", error, "belt", error), state().get("modules"));
        garritra.acceptConnections = prinodex.acceptConnections = belt.acceptConnections = true;
        dart.call(EXAM, "uiFeedback", "retry");
        run(60_000);
        assertEquals(2, state().get("status"));
        assertEquals(true, garritra.logging && prinodex.logging && belt.logging);
    }

    @Test
    public void moduleWhoseFilesCantBeCreatedReportsStorageWrite() {
        // the exam directory's path leaves room for metadata.json but not for garritra.flash (Linux takes
        // paths of at most 4095 bytes)
        StringBuilder key = new StringBuilder();
        // left starts as the key length that makes the path examDir/key/garritra.flash 4096 bytes
        // long: the directory path, plus 1 for the slash, plus the key, plus 15 for
        // /garritra.flash. /metadata.json is one byte shorter, so its path is 4095 bytes.
        for (int left = 4096 - "/garritra.flash".length() - manager.getExamDirectory().getAbsolutePath().length() - 1;
             left > 0; left -= 200) {
            // Each full step adds 199 d's and a slash, 200 bytes, and the last step adds what is
            // left. So the key's length equals left's starting value: 4000, for example, gives 19
            // steps of 200 and then 200 d's.
            key.append(left > 200 ? "d".repeat(199) + "/" : "d".repeat(left));
        }
        assertEquals(true, dart.call(EXAM, "start", "{\"startParams\": {\"examKey\": \"" + key
                + "\"}, \"garritra\": {\"deviceId\": \"C0:FF:EE:09:00:01\", \"dataHeader\": \"1\"}}"));
        run(10_000);
        // Unlike the write failure during a finish, this file failure comes with canRetry false.
        assertEquals(Map.of("garritra", Map.of("status", "error", "info", "storageWrite", "canRetry", false)),
                state().get("modules"));
    }

    @Test
    public void syncKeepsTheNewestPacketsOfTheRingAndFillsTheLostOnesWithZeros() throws Exception {
        startExam();
        // 33000 packets: the first 2280 were overwritten, the newest went round the ring's end
        prinodex.log(32999);
        belt.log(32999);
        manager.triggerPeriodicEvent();
        run(600_000);
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        // The payload counts as entry 0, so 33000 entries of 16 bytes were logged. The file keeps
        // the newest 30720 (packets 2280 to 32999) behind 2280 zeroed entries, the payload's slot
        // among them.
        expected.writeBytes(new byte[2280 * 16]);
        for (int n = 2280; n < 33000; n++) expected.writeBytes(VendorPeripheral.loggedPacket(n));
        assertArrayEquals(expected.toByteArray(), file("prinodex.bin"));
        assertArrayEquals(expected.toByteArray(), file("belt.bin"));
    }
}
