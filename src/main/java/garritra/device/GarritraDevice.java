/*
 * Runs a logging oximeter through an exam as an ExamModule. Starting turns the device's logging
 * off, then on again with a token and the exam's data header. Finishing and periodic syncing check
 * that header, read the logged packets into the exam's flash file and convert them into its bin
 * file. Cancelling turns the logging flag off. Each phase is its own AsyncTask: it registers a
 * DeviceListener, chains device requests through result callbacks, and ends through finish or
 * fail, after which onFinished detaches the listener and reports to the caller. The singleton
 * keeps the running SyncTask in a shared field, which finishing and cancelling end before they
 * connect.
 */
package garritra.device;

import android.content.pm.ServiceInfo;
import android.os.Build;

import app.exam.session.ExamListener;
import app.exam.session.ExamModule;
import app.exam.session.ExamRecord;
import app.exam.session.ExamResult;
import app.exam.session.ReadListener;
import app.oximeter.DeviceInfoModule;
import app.oximeter.DeviceListener;
import app.oximeter.OximeterDevice;
import app.oximeter.OximeterModule;
import app.oximeter.OximeterSensorModule;
import app.oximeter.TransmitModule;
import app.result.Result;
import app.result.ResultCallback;

import com.sollavia.appexamlib.exam.ExamManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import app.task.AsyncTask;

import org.json.JSONException;

import app.packet.PacketCodec;

import app.log.Logger;

/**
 * Start, finish and cancel report failures through onRetryable, and each retry builds a fresh task
 * for the exam current at that moment.
 */
public class GarritraDevice implements ExamModule {

    /**
     * Set by onPeriodicEvent and cleared by SyncTask.onFinished, so it is null whenever no sync is
     * running. FinishTask and CancelTask read it to end a running sync before they connect.
     */
    private SyncTask syncTask;

    private GarritraDevice() {}

    /**
     * The bin file receives the converted packet data, written by FinishTask and SyncTask after a
     * range read.
     */
    private static File getBinFile(ExamRecord record) {
        return new File(record.examDir, "garritra.bin");
    }

    /**
     * The flash file is the store handed to PacketCodec; packets already held there are counted as
     * read by later tasks.
     */
    private static File getFlashFile(ExamRecord record) {
        return new File(record.examDir, "garritra.flash");
    }

    // singleton

    private static class InstanceHolder {
        /**
         * The holder class is loaded on the first getInstance call, so the instance is created
         * once, on demand, without locking.
         */
        public static GarritraDevice instance = new GarritraDevice();
    }

    public static GarritraDevice getInstance() {
        return InstanceHolder.instance;
    }

    // ExamModule

    @Override
    public int getForegroundServiceType() {
        // Connected device on Android 10 (API level 29) and later, none before that.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE : 0;
    }

    @Override
    public String getName() {
        return "garritra";
    }

    @Override
    public ExamResult getResult() {
        // No result object is built; the collected data stays in the exam directory files.
        return null;
    }

    /**
     * Device work happens only in the onStarting, onFinishing, onCancelling and onPeriodicEvent
     * tasks.
     */
    @Override
    public void start() {}

    @Override
    public void onCancelling(ExamListener callback) {
        // The record is the exam current when cancelling begins; the task reads its deviceId from
        // the record's metadata right away.
        new CancelTask(ExamManager.getInstance().getCurrentExam(), callback).execute();
    }

    @Override
    public void onFinishing(ExamListener callback) {
        // Only the device id and data header are read from the record, in the constructor.
        new FinishTask(ExamManager.getInstance().getCurrentExam(), callback).execute();
    }

    @Override
    public void onStarting(ExamListener callback) {
        ExamRecord record = ExamManager.getInstance().getCurrentExam();
        try {
            // this will fail if the dir does not exist
            getFlashFile(record).createNewFile();
            // createNewFile returns false without error when a file already exists, so files from
            // an earlier attempt are kept rather than emptied.
            getBinFile(record).createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
            // Neither task starts when either file cannot be created; the storage error goes to
            // the listener without a retry action.
            callback.onError("storageWrite");
            return;
        }

        new StartTask(record, callback).execute();
    }

    @Override
    public void onPeriodicEvent(ReadListener callback) {
        ExamRecord record = ExamManager.getInstance().getCurrentExam();
        if (syncTask != null) {
            // A second caller for the same exam takes over the running task's listener, so only
            // the latest ReadListener receives onComplete.
            if (syncTask.examId.equals(record.examKey)) {
                // connect to existing task
                syncTask.listener = callback;
                return;
            } else {
                // exam changed, start new task, cancel existing one
                syncTask.cancel();
            }
        }
        // Reached on the first call, after a different exam's task was cancelled, or once the
        // previous task cleared the field.
        syncTask = new SyncTask(record, callback);
        syncTask.execute();
    }

    // START

    private static class StartTask extends AsyncTask<String> {
        private final Logger log;
        private final ExamListener callback;

        /**
         * Its onConnected step turns logging off, then setLog turns it on. A close with a
         * successful result finishes the task; any other close fails it with sensorConnect.
         */
        private final DeviceListener deviceListener;

        /**
         * Stays null when the metadata lacks the garritra object or its deviceId, and onExecute
         * then fails before connecting.
         */
        private String deviceId;
        private int dataHeader;

        public StartTask(ExamRecord record, ExamListener callback) {
            log = new Logger(ExamManager.getInstance().fileLogger, "garritraStart");
            deviceListener = new DeviceListener(log.child("garritra")) {
                @Override
                public void onConnectionFailed(Result<Void> result) {
                    if (result.isSuccess) {
                        finish();
                    } else {
                        logger.error("Device closed: " + result.error);
                        fail("sensorConnect");
                    }
                }

                @Override
                public void onConnected() {
                    // Callbacks that arrive after the task has ended are ignored. Every later step
                    // checks isFinished for the same reason.
                    if (isFinished()) return;
                    requestStop();
                }
            };

            this.callback = callback;
            try {
                deviceId = record.metadata.getJSONObject("garritra").getString("deviceId");
                // Parsed as hex through long then narrowed, so all eight hex digits are accepted:
                // "ffffffff" becomes 4294967295 and then the int -1.
                dataHeader = (int) Long.parseLong(record.metadata.getJSONObject("garritra")
                        .getString("dataHeader"), 16);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        private void requestStop() {
            // Sends the flag command with false and no payload, so logging is stopped before
            // setLog starts it again; onStopLog continues the chain.
            OximeterDevice device = deviceListener.getDeviceWrapper();
            device.infoModule.sendFlagCommand(false, null,
                    result -> onStopLog(result));
        }

        private void onStopLog(Result result) {
            if (isFinished()) return;

            // A failed stop ends the task; the set step only runs after a successful stop.
            if (!result.isSuccess) {
                log.error("cancelLog failed: " + result.error);
                fail("sensorConnect");
                return;
            }

            setLog();
        }

        /**
         * Static class, so it reads the current exam again instead of reusing this task's record.
         */
        private void restart() {
            // The listener receives onProgress before the new attempt starts.
            callback.onProgress();
            new StartTask(ExamManager.getInstance().getCurrentExam(), callback).execute();
        }

        /**
         * Success needs a successful transport result and a response value of zero. A response of
         * 3, for example, logs "setLog returned error: 3" and fails like a transport error.
         */
        private void onSetLog(Result result) {
            if (isFinished()) return;

            if (!result.isSuccess) {
                log.error("setLog failed: " + result.error);
            } else if (((TransmitModule.CommandResponse) result.value).value == 0) {
                finish();
                return;
            } else log.error("setLog returned error: " +
                    ((TransmitModule.CommandResponse) result.value).value);

            fail("sensorConnect");
        }

        private void setLog() {
            OximeterDevice device = deviceListener.getDeviceWrapper();
            // Absolute puts fill 16 little-endian bytes: the token at offset 0, the data header at
            // offset 4, and zeros after. FinishTask and SyncTask read packet 0 and compare its
            // first two ints with these values.
            ByteBuffer data = ByteBuffer.allocate(16)
                    .order(ByteOrder.LITTLE_ENDIAN)
                    .putInt(0, 981659072)
                    .putInt(4, dataHeader);
            device.infoModule.sendFlagCommand(true, data.array(),
                    result -> onSetLog(result));
        }

        // AsyncTask

        @Override
        protected void onExecute() {
            // Covers metadata parse failures, since the constructor only logs them.
            if (deviceId == null) {
                log.error("Error parsing metadata");
                fail("sensorConnect");
                return;
            }

            // connect to device
            OximeterModule.register(deviceId, deviceListener);
        }

        @Override
        protected void onFinished(String error) {
            deviceListener.detach();
            // A null error means success; otherwise the listener gets the error together with a
            // retry action.
            if (error != null) callback.onRetryable(error, () -> restart());
            else callback.onSuccess();
        }
    }

    // FINISH

    private class FinishTask extends AsyncTask<String> {
        private final Logger log;
        public final String examId;
        public final File flashFile;
        public final File binFile;
        private final ExamListener callback;

        private final DeviceListener deviceListener;

        private String deviceId;
        private int dataHeader;
        private PacketCodec dataBuffer;
        /**
         * totalPackets is the number of packets to read, starting at index 0. packetTotal is how
         * many of them the flash file still lacks and is used only for progress. readCount and
         * lastPercent let onProgress fire only when the whole percent changes.
         */
        private int totalPackets;
        private int packetTotal;
        private int readCount;
        private int lastPercent;

        public FinishTask(ExamRecord record, ExamListener callback) {
            log = new Logger(ExamManager.getInstance().fileLogger, "garritraFinish");

            // A clean close passes a null error to fail and any other close passes sensorConnect.
            deviceListener = new DeviceListener(log.child("garritra")) {
                @Override
                public void onConnectionFailed(Result<Void> result) {
                    logger.info("Device closed: " + result);
                    fail(result.isSuccess ? null : "sensorConnect");
                }

                @Override
                public void onConnected() {
                    if (isFinished()) return;
                    // The chain is readInfo, then selectGroup(0), then readPacket(0) with its
                    // header check, then an optional flash-size probe, then the range read and bin
                    // conversion.
                    requestState();
                }
            };

            examId = record.examKey;
            flashFile = getFlashFile(record);
            binFile = getBinFile(record);
            this.callback = callback;
            try {
                deviceId = record.metadata.getJSONObject("garritra").getString("deviceId");
                dataHeader = (int) Long.parseLong(record.metadata.getJSONObject("garritra")
                        .getString("dataHeader"), 16);
            } catch (JSONException e) {
                log.error("Could not parse metadata");
            }
        }

        /**
         * Packet 0 must start with the token and the data header that setLog wrote; a mismatch in
         * either means the stored data does not match this exam, and the finish fails.
         */
        private void onHeaderRead(Result result) {
            if (isFinished()) return;

            if (!result.isSuccess) {
                log.error("Could not read exam header " + result.error);
                fail("sensorConnect");
                return;
            }

            ByteBuffer header = ByteBuffer.wrap(((TransmitModule.PacketResponse) result.value)
                    .data).order(ByteOrder.LITTLE_ENDIAN);
            int token = header.getInt();
            int deviceDataHeader = header.getInt();
            if (token != 981659072) {
                log.error("Expected token 981659072, found " + token);
            } else if (deviceDataHeader != dataHeader) {
                log.error("Expected data header " + dataHeader + ", found " + deviceDataHeader);
            } else {
                // A count taken from the state read is used directly; a zero count makes
                // fetchFlashSize probe the size first.
                if (totalPackets > 0) {
                    readPackets();
                } else {
                    fetchFlashSize();
                }
                return;
            }

            fail("sensorConnect");
        }

        private void onStateRead(Result result) {
            if (isFinished()) return;

            if (!result.isSuccess) {
                log.error("Could not get device state " + result.error);
                fail("sensorConnect");
                return;
            }

            // When the device reports the LOGGING state, serial is capped at 345616 and divided by
            // 16. Serial 1600 gives 100 packets, 1610 also gives 100, and any value at or above
            // the cap gives 21601.
            if (((DeviceInfoModule.DeviceInfo) result.value).versionMajor ==
                    OximeterSensorModule.ModuleState.LOGGING.code) {
                log.info("Device is still logging");
                totalPackets = Math.min(((DeviceInfoModule.DeviceInfo) result.value).serial,
                        345616) / 16;
            } else {
                log.info("Device is not logging, current state is " +
                        ((DeviceInfoModule.DeviceInfo) result.value).versionMajor);
                // Zero defers the count to fetchFlashSize, which runs after the header check.
                totalPackets = 0;
            }
            // Transmit mode is selected in both branches, so the header is read either way.
            startTransmit();
        }

        private void onModeSet(Result result) {
            if (isFinished()) return;

            if (!result.isSuccess) {
                log.error("Could not set mode " + result.error);
                fail("sensorConnect");
                return;
            }

            readHeader();
        }

        private void readPackets() {
            // Opened over the existing flash file, so getCount includes packets kept from earlier
            // reads. The range still spans 0 through totalPackets - 1, but progress counts only
            // the missing packets.
            dataBuffer = new PacketCodec(16, 32768, flashFile);

            log.info("Reading data... nb packets " + totalPackets + ", already read " +
                    dataBuffer.getCount());
            packetTotal = totalPackets - dataBuffer.getCount();
            readCount = 0;
            lastPercent = 0;

            callback.onProgress("sensorRead", 0);

            class FinishReadCallback implements TransmitModule.ReadCallback,
                    TransmitModule.Cancellable {
                @Override
                public boolean isActive() {
                    // Reports the task as inactive once it has ended by any path.
                    return !isFinished();
                }

                @Override
                public void onGroupRead() {
                    readCount++;
                    // Integer division: with packetTotal 200, read 1 gives 0 and does not fire,
                    // read 2 gives 1 and fires, read 3 gives 1 again, and read 4 gives 2.
                    int percent = readCount * 100 / packetTotal;
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        callback.onProgress("sensorRead", lastPercent);
                    }
                }

                @Override
                public void onComplete(Result<Void> result) {
                    if (isFinished()) return;

                    if (!result.isSuccess) {
                        log.error("Read failure " + result.error);
                        fail("sensorConnect");
                        return;
                    }

                    log.info("Read successful");

                    // Conversion only runs after a fully successful read. A write error fails the
                    // task so that a retry can produce the bin file again, and try-with-resources
                    // closes the stream on both paths.
                    dataBuffer.prepare();
                    try (OutputStream binStream = new BufferedOutputStream(
                            new FileOutputStream(binFile))) {
                        dataBuffer.write(binStream, true);
                    } catch (IOException e) {
                        e.printStackTrace();
                        fail("sensorConnect");
                        return;
                    }

                    finish();
                }
            }

            deviceListener.getDeviceWrapper().infoModule.readPacketRange(
                    dataBuffer, 0, totalPackets - 1, new FinishReadCallback());
        }

        /**
         * Unlike StartTask and CancelTask, no onProgress call comes before the new attempt.
         */
        private void restart() {
            new FinishTask(ExamManager.getInstance().getCurrentExam(), callback).execute();
        }

        // read exam header
        private void readHeader() {
            log.info("Reading header...");

            deviceListener.getDeviceWrapper().infoModule.readPacket(0, result -> onHeaderRead(result));
        }

        // read device state
        private void requestState() {
            log.info("Connected");
            // The listener hears sensorRead as soon as the connection is up, before any data has
            // been read.
            callback.onProgress("sensorRead");

            deviceListener.getDeviceWrapper().infoModule.readInfo(result -> onStateRead(result));
        }

        // set oximeter in transmit mode
        private void startTransmit() {
            log.info("Starting transmit...");

            // readHeader runs only after group 0 is selected.
            deviceListener.getDeviceWrapper().infoModule.selectGroup(0,
                    result -> onModeSet(result));
        }

        // fetch flash size
        private void fetchFlashSize() {
            log.info("Fetching FLASH size...");

            class FlashSizeCallback implements ResultCallback<Integer>, TransmitModule.Cancellable {
                @Override
                public boolean isActive() {
                    return !isFinished();
                }

                @Override
                public void onComplete(Result<Integer> result) {
                    if (isFinished()) return;

                    if (!result.isSuccess) {
                        log.error("Could not fetch FLASH size " + result.error);
                        fail("sensorConnect");
                        return;
                    }

                    // result.value is used directly as a packet count and capped at 21601, the
                    // same ceiling the state path reaches after dividing by 16.
                    totalPackets = Math.min(21601, result.value.intValue());
                    readPackets();
                }
            }

            // The callback's isActive lets the probe see when this task has already ended.
            deviceListener.getDeviceWrapper().infoModule.findUnknownGroup(new FlashSizeCallback());
        }

        // AsyncTask

        @Override
        protected void onExecute() {
            // Progress is reported before the metadata check, so even a parse failure is preceded
            // by sensorConnect.
            callback.onProgress("sensorConnect");

            if (deviceId == null) {
                log.error("getDevice null");
                fail("sensorConnect");
                return;
            }

            // cancel ongoing sync
            if (syncTask != null) syncTask.cancel();

            // connect to device
            log.info("Connecting to " + deviceId + "...");
            // Any running sync is ended just before this, because both tasks would otherwise fill
            // the same flash and bin files.
            OximeterModule.register(deviceId, deviceListener);
        }

        @Override
        protected void onFinished(String error) {
            deviceListener.detach();
            // A retry repeats the whole chain from connecting, reusing the packets the flash file
            // already holds.
            if (error != null) callback.onRetryable(error, () -> restart());
            else {
                callback.onSuccess();
            }
        }
    }

    // SYNC

    private class SyncTask extends AsyncTask<Void> {
        private final Logger log;
        private final String examId;
        /**
         * Public and mutable so that onPeriodicEvent can hand completion to its latest caller;
         * onFinished calls it once.
         */
        public ReadListener listener;
        private final File flashFile;
        private final File binFile;

        private final DeviceListener deviceListener;

        private String deviceId;
        private int dataHeader;
        private PacketCodec dataBuffer;
        private int packetCount;

        public SyncTask(ExamRecord record, ReadListener callback) {
            log = new Logger(ExamManager.getInstance().fileLogger, "garritraSync");
            // Every ending here goes through finish with no error, so the ReadListener only learns
            // that the sync stopped, never why.
            deviceListener = new DeviceListener(log.child("garritra")) {
                @Override
                public void onConnectionFailed(Result<Void> result) {
                    logger.info("Device closed: " + result.error);
                    finish();
                }

                @Override
                public void onConnected() {
                    if (isFinished()) return;

                    requestState();
                }
            };

            examId = record.examKey;
            listener = callback;
            flashFile = getFlashFile(record);
            binFile = getBinFile(record);
            try {
                deviceId = record.metadata.getJSONObject("garritra").getString("deviceId");
                dataHeader = (int) Long.parseLong(record.metadata.getJSONObject("garritra")
                        .getString("dataHeader"), 16);
            } catch (JSONException e) {
                log.error("Could not parse metadata");
            }
        }

        /**
         * Same checks as FinishTask, but a mismatch or read error simply ends the sync.
         */
        private void onHeaderRead(Result result) {
            if (isFinished()) return;

            if (!result.isSuccess) {
                log.error("Could not read exam header " + result.error);
                finish();
                return;
            }

            ByteBuffer header = ByteBuffer.wrap(((TransmitModule.PacketResponse) result.value)
                    .data).order(ByteOrder.LITTLE_ENDIAN);
            int token = header.getInt();
            int deviceDataHeader = header.getInt();
            if (token != 981659072) {
                log.error("Expected token 981659072, found " + token);
            } else if (deviceDataHeader != dataHeader) {
                log.error("Expected data header " + dataHeader + ", found " + deviceDataHeader);
            } else {
                readData();
                return;
            }

            finish();
        }

        private void onStateRead(Result result) {
            if (isFinished()) return;

            if (!result.isSuccess) {
                log.error("Could not get device state " + result.error);
                finish();
                return;
            }

            // A sync only reads while the device is still logging; any other state ends it.
            if (((DeviceInfoModule.DeviceInfo) result.value).versionMajor !=
                    OximeterSensorModule.ModuleState.LOGGING.code) {
                log.error("Device is not logging, current state is " +
                        ((DeviceInfoModule.DeviceInfo) result.value).versionMajor);
                finish();
                return;
            }

            packetCount = Math.min(((DeviceInfoModule.DeviceInfo) result.value).serial,
                    345616) / 16;
            // Serial below 16 divides to zero, which leaves nothing to read.
            if (packetCount == 0) {
                log.error("No packets available");
                finish();
                return;
            }

            requestHeader();
        }

        private void readData() {
            // dataBuffer is always set here, because onExecute creates it before connecting.
            log.info("Reading data... nb packets " + packetCount + ", already read " +
                    dataBuffer.getCount());

            class SyncReadCallback implements TransmitModule.ReadCallback, TransmitModule.Cancellable {
                @Override
                public boolean isActive() {
                    return !isFinished();
                }

                @Override
                public void onGroupRead() {}

                @Override
                public void onComplete(Result<Void> result) {
                    if (isFinished()) return;

                    // The bin file is written even after a failed read, from whatever the buffer
                    // holds. A write error is only logged, so the sync still finishes normally.
                    if (result.isSuccess) log.info("Read successful");
                    else log.error("Read failure " + result);

                    dataBuffer.prepare();
                    try (OutputStream binStream = new BufferedOutputStream(
                            new FileOutputStream(binFile))) {
                        dataBuffer.write(binStream, true);
                    } catch (IOException e) {
                        log.error("Convert to BIN failure " + e);
                    }

                    finish();
                }
            }

            deviceListener.getDeviceWrapper().infoModule.readPacketRange(
                    dataBuffer, 0, packetCount - 1, new SyncReadCallback());
        }

        // read exam header
        private void requestHeader() {
            log.info("Reading header...");

            deviceListener.getDeviceWrapper().infoModule.readPacket(0, result -> onHeaderRead(result));
        }

        // read device state
        private void requestState() {
            log.info("Connected");

            deviceListener.getDeviceWrapper().infoModule.readInfo(result -> onStateRead(result));
        }

        // AsyncTask

        @Override
        protected void onExecute() {
            // The buffer is built before connecting so stored packets can be counted. The scan
            // stops at the first missing index: with packets 0 to 21600 present, i reaches 21601
            // and the sync ends without connecting.
            dataBuffer = new PacketCodec(16, 32768, flashFile);
            // check for max exam time
            int i = 0;
            for (; i < 32768; ++i) {
                if (dataBuffer.getPacket(i) == null) break;
            }
            if (i >= 21601) {
                log.info("Read max exam time, skipping");
                finish();
                return;
            }

            // The max-time check runs first, so a full flash file ends the sync even when the
            // metadata could not be parsed.
            if (deviceId == null) {
                log.error("getDevice null");
                finish();
                return;
            }

            // connect to device
            log.info("Connecting to " + deviceId + "...");
            OximeterModule.register(deviceId, deviceListener);
        }

        /**
         * Cancelling goes through finish(), so onFinished still runs, clears syncTask and notifies
         * the listener.
         */
        public void cancel() {
            log.info("Cancelled");
            finish();
        }

        @Override
        protected void onFinished(Void aVoid) {
            // Clearing the field makes the next onPeriodicEvent start a new task instead of attaching
            // to this ended one.
            syncTask = null;
            // The listener is notified last, after the field is cleared, so an onPeriodicEvent
            // call made from onComplete starts a new task.
            deviceListener.detach();
            if (listener != null) listener.onComplete();
        }
    }

    // CANCEL

    private class CancelTask extends AsyncTask<String> {
        private final Logger log;
        private final ExamListener callback;

        private final DeviceListener deviceListener;

        private String deviceId;

        public CancelTask(ExamRecord record, ExamListener callback) {
            log = new Logger(ExamManager.getInstance().fileLogger, "garritraCancel");
            // As in StartTask, a clean close finishes the task and any other close fails with
            // sensorConnect.
            deviceListener = new DeviceListener(log.child("garritra")) {
                @Override
                public void onConnectionFailed(Result<Void> result) {
                    if (result.isSuccess) {
                        finish();
                    } else {
                        logger.error("Device closed: " + result.error);
                        fail("sensorConnect");
                    }
                }

                @Override
                public void onConnected() {
                    if (isFinished()) return;

                    // Connecting goes straight to stopping the log, with no state read.
                    setLog();
                }
            };

            this.callback = callback;
            try {
                // Only deviceId is parsed; cancelling does not need the data header.
                deviceId = record.metadata.getJSONObject("garritra").getString("deviceId");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        private void restart() {
            // As in StartTask, onProgress precedes the new CancelTask.
            callback.onProgress();
            new CancelTask(ExamManager.getInstance().getCurrentExam(), callback).execute();
        }

        /**
         * Any successful transport result counts; unlike StartTask.onSetLog, the response value is
         * not checked.
         */
        private void onSetLog(Result result) {
            if (isFinished()) return;

            if (!result.isSuccess) {
                log.error("setLog failed: " + result.error);
                fail("sensorConnect");
                return;
            }

            finish();
        }

        private void setLog() {
            // Sends the same false flag command that StartTask uses to stop logging, with no
            // payload.
            deviceListener.getDeviceWrapper().infoModule.sendFlagCommand(false, null,
                    result -> onSetLog(result));
        }

        // AsyncTask

        @Override
        protected void onExecute() {
            // Any running sync is ended after this check and before registering, so both tasks
            // never talk to the device together.
            if (deviceId == null) {
                log.error("Error parsing metadata");
                fail("sensorConnect");
                return;
            }

            // cancel ongoing sync
            if (syncTask != null) syncTask.cancel();

            // connect to device
            OximeterModule.register(deviceId, deviceListener);
        }

        @Override
        protected void onFinished(String error) {
            deviceListener.detach();
            // Failures reach the listener with a retry action that sends onProgress and then
            // builds a fresh CancelTask.
            if (error != null) callback.onRetryable(error, () -> restart());
            else callback.onSuccess();
        }
    }
}
