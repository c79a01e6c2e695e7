/*
 * Runs a prinodex sensor through an exam as a single shared module, with three asynchronous tasks
 * that each connect by device id from the exam metadata. onStarting makes sure the exam's
 * prinodex.bin exists and runs StartTask, which sends the flag command with a 16-byte payload.
 * onCancelling runs CancelTask, which ends any running sync and sends the flag command off.
 * onPeriodicEvent and onFinishing run SyncTask, which checks the device status, reads the logged
 * 16-byte packets not yet stored and rewrites the BIN file. At most one SyncTask is tracked in
 * activeSync; each task reports a failure through onRetryable with a retry that builds a new task
 * for the current exam.
 */
package app.belt;

import android.content.pm.ServiceInfo;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import app.exam.session.ExamListener;
import app.exam.session.ExamModule;
import app.exam.session.ExamRecord;
import app.exam.session.ExamResult;
import app.exam.session.ReadListener;

import com.sollavia.appexamlib.exam.ExamManager;

import app.task.AsyncTask;

import org.json.JSONException;

import app.oximeter.TransmitModule;

import app.result.Result;

import prinodex.PrinodexListener;
import prinodex.PrinodexModule;
import prinodex.StatusQuery;

import app.packet.PacketCodec;

import app.log.Logger;

public class PrinodexDevice implements ExamModule {
  /**
   * The sync in progress, or null; onFinishing and onPeriodicEvent replace it, and a finishing
   * task clears it only if it is still the one stored here.
   */
  private SyncTask activeSync;

  private PrinodexDevice() {
  }

  /**
   * Holder idiom: INSTANCE is built once, when getInstance first touches InstanceHolder, relying
   * on class initialization.
   */
  private static class InstanceHolder {
    public static PrinodexDevice INSTANCE = new PrinodexDevice();
  }

  public static PrinodexDevice getInstance() {
    return InstanceHolder.INSTANCE;
  }

  /**
   * StartTask and SyncTask share this per-exam path, so every sync of one exam appends to the same
   * file.
   */
  private static File prinodexFile(ExamRecord cycle) {
    return new File(cycle.examDir, "prinodex.bin");
  }

  @Override
  public ExamResult getResult() {
    return null;
  }

  @Override
  public void start() {
  }

  @Override
  public int getForegroundServiceType() {
    // Connected device on Android 10 and later, none below.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE : 0;
  }

  @Override
  public String getName() {
    return "prinodex";
  }

  @Override
  public void onCancelling(ExamListener listener) {
    var cycle = ExamManager.getInstance().getCurrentExam();

    new CancelTask(cycle, listener).execute();
  }

  @Override
  public void onFinishing(ExamListener listener) {
    // A finishing sync is always started fresh, even for the same exam, so the last pass carries
    // the ExamListener that must get onSuccess or onRetryable.
    if (activeSync != null) {
      activeSync.cancel();
    }

    var cycle = ExamManager.getInstance().getCurrentExam();

    // A non-null ExamListener makes the sync select group 0 before reading, which periodic syncs
    // skip.
    activeSync = new SyncTask(cycle, null, listener);
    activeSync.execute();
  }

  @Override
  public void onStarting(ExamListener listener) {
    var cycle = ExamManager.getInstance().getCurrentExam();

    // Create BIN file if missing
    try {
      // createNewFile leaves an existing file untouched, so packets saved by earlier syncs survive
      // a restart.
      prinodexFile(cycle).createNewFile();
    } catch (IOException e) {
      e.printStackTrace();
      // The start task is not run; this error goes to the listener without a retry.
      listener.onError("storageWrite");
      return;
    }

    new StartTask(cycle, listener).execute();
  }

  @Override
  public void onPeriodicEvent(ReadListener listener) {
    var cycle = ExamManager.getInstance().getCurrentExam();

    if (activeSync != null) {
      // sessionId is the exam key captured when the task was built; swapping only the listener
      // keeps the running read and its buffer.
      if (activeSync.sessionId.equals(cycle.examKey)) {
        // If already working for the same cycle, just change listener
        activeSync.stateListener = listener;

        return;
      }

      // If already working for another cycle, stop first
      activeSync.cancel();
    }

    activeSync = new SyncTask(cycle, listener, null);
    activeSync.execute();
  }

  /**
   * Connects, sends the flag command off with no payload, then finishes; it is an inner class
   * because it ends the shared activeSync.
   */
  private class CancelTask extends AsyncTask<String> {
    private final Logger log = new Logger(ExamManager.getInstance().fileLogger, "prinodexCancel");
    private final ExamListener callback;
    private String deviceId;

    private final PrinodexListener connection = new PrinodexListener(log.child("prinodex")) {
      @Override
      public void onConnected() {
        if (isFinished()) return;

        sendCancelCommand();
      }

      @Override
      public void onConnectionFailed(Result<Void> result) {
        // A successful close ends the task without error even before the command reply; a failed
        // close becomes a retryable sensorConnect failure.
        if (!result.isSuccess) {
          logger.error("Device closed: " + result.error);
          fail("sensorConnect");
          return;
        }

        finish();
      }
    };

    public CancelTask(ExamRecord record, ExamListener callback) {
      this.callback = callback;

      try {
        // If metadata lacks prinodex.deviceId, deviceId stays null and onExecute fails with
        // sensorConnect.
        deviceId = record.metadata.getJSONObject("prinodex").getString("deviceId");
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }

    /**
     * The retry is built from the exam current at retry time, not from the record this task was
     * given.
     */
    private void retry() {
      callback.onProgress();

      new CancelTask(ExamManager.getInstance().getCurrentExam(), callback).execute();
    }

    private void onCancelSet(Result<TransmitModule.CommandResponse> result) {
      if (isFinished()) return;

      if (!result.isSuccess) {
        log.error("setLog failed: " + result.error);
        fail("sensorConnect");
        return;
      }

      finish();
    }

    private void sendCancelCommand() {
      connection.getSession().statusQuery.sendFlagCommand(false, null, this::onCancelSet);
    }

    @Override
    protected void onExecute() {
      if (deviceId == null) {
        log.error("Error parsing metadata");
        fail("sensorConnect");
        return;
      }

      // The running sync is ended before connecting; its onFinished clears activeSync and reports
      // to its own listeners.
      if (activeSync != null) {
        activeSync.cancel();
      }

      prinodex.PrinodexDevice.register(deviceId, connection);
    }

    @Override
    protected void onFinished(String failure) {
      // Detaching first keeps later connection callbacks from reaching a task that has already
      // reported.
      connection.detach();

      if (failure != null) {
        callback.onRetryable(failure, this::retry);
      } else {
        callback.onSuccess();
      }
    }
  }

  private static class StartTask extends AsyncTask<String> {
    private final Logger log = new Logger(ExamManager.getInstance().fileLogger, "prinodexStart");
    private final ExamListener callback;
    private String deviceId;
    /**
     * Parsed as hex into a long, then cast to int, so values up to 32 bits fit: "FFFFFFFF" gives
     * 4294967295 and becomes -1.
     */
    private int dataHeader;

    private final PrinodexListener connection = new PrinodexListener(log.child("prinodex")) {
      @Override
      public void onConnected() {
        if (isFinished()) return;

        sendStartCommand();
      }

      @Override
      public void onConnectionFailed(Result<Void> result) {
        if (!result.isSuccess) {
          logger.error("Device closed: " + result.error);
          fail("sensorConnect");
        } else {
          finish();
        }
      }
    };

    public StartTask(ExamRecord cycle, ExamListener callback) {
      this.callback = callback;

      try {
        deviceId = cycle.metadata.getJSONObject("prinodex").getString("deviceId");
        // SyncTask later compares this same value with the uptime field of the status reply.
        dataHeader = (int) Long.parseLong(cycle.metadata.getJSONObject("prinodex").getString("dataHeader"), 16);
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }

    private void retry() {
      callback.onProgress();

      new StartTask(ExamManager.getInstance().getCurrentExam(), callback).execute();
    }

    private void onStartSet(Result<TransmitModule.CommandResponse> result) {
      if (isFinished()) return;

      if (!result.isSuccess) {
        log.error("setLog failed: " + result.error);
        fail("sensorConnect");
        return;
      }

      finish();
    }

    private void sendStartCommand() {
      // Little-endian, 16 bytes: a fixed constant at offset 0, dataHeader at offset 4, and the
      // last 8 bytes left zero by allocate.
      var data = ByteBuffer.allocate(16)
          .order(ByteOrder.LITTLE_ENDIAN)
          .putInt(0, -1674386052)
          .putInt(4, dataHeader)
          .array();
      connection.getSession().statusQuery.sendFlagCommand(true, data, this::onStartSet);
    }

    @Override
    protected void onExecute() {
      if (deviceId == null) {
        log.error("Error parsing metadata");
        fail("sensorConnect");
        return;
      }

      prinodex.PrinodexDevice.register(deviceId, connection);
    }

    @Override
    protected void onFinished(String failure) {
      connection.detach();

      if (failure != null) {
        callback.onRetryable(failure, this::retry);
      } else {
        callback.onSuccess();
      }
    }
  }

  /**
   * Flow: onExecute registers, then onConnected, requestStatus, onStateRead, optionally
   * selectGroup and onModeSet, then readStoredPackets, one readNextPass per range, and
   * writeBinFile.
   */
  private class SyncTask extends AsyncTask<String> {
    private final Logger log = new Logger(ExamManager.getInstance().fileLogger, "prinodexSync");

    private final PrinodexListener connection = new PrinodexListener(log.child("prinodex")) {
      @Override
      public void onConnected() {
        if (isFinished()) return;

        SyncTask.this.onConnected();
      }

      @Override
      public void onConnectionFailed(Result<Void> result) {
        // Any close, successful or not, fails the sync with sensorConnect.
        logger.info("Device closed: " + result);
        fail("sensorConnect");
      }
    };

    /**
     * One range, or two when the read crosses the end of the 0x8000-packet ring.
     */
    private PacketRange[] ranges;
    /**
     * Total packets the device reports, derived in onStateRead.
     */
    private int packetCount;
    private int passIndex;
    /**
     * Holds the file's existing packets, then zero placeholders, then newly read packets; written
     * whole at the end.
     */
    private ByteArrayOutputStream buffer;
    private String deviceId;
    private int dataHeader;

    public final String sessionId;
    /**
     * Public and mutable so onPeriodicEvent can redirect a running sync to a new listener.
     */
    public ReadListener stateListener;
    public ExamListener callback;
    public final File binFile;


    public SyncTask(ExamRecord cycle, ReadListener stateListener, ExamListener callback) {
      sessionId = cycle.examKey;
      this.stateListener = stateListener;
      this.callback = callback;
      binFile = prinodexFile(cycle);
      try {
        deviceId = cycle.metadata.getJSONObject("prinodex").getString("deviceId");
        dataHeader = (int) Long.parseLong(cycle.metadata.getJSONObject("prinodex").getString("dataHeader"), 16);
      } catch (JSONException e) {
        log.error("Could not parse metadata");
      }

      // Only a finishing sync reports its stages to the ExamListener.
      if (callback != null) {
        callback.onProgress("sensorConnect");
      }
    }

    /**
     * Rebuilt with both current listeners and stored in activeSync so later periodic events find
     * it.
     */
    private void restart() {
      // Start new task with the current UI callbacks
      activeSync = new SyncTask(ExamManager.getInstance().getCurrentExam(), stateListener, callback);
      activeSync.execute();
    }

    private void onStateRead(Result<StatusQuery.StatusResponse> result) {
      if (isFinished()) return;

      if (!result.isSuccess) {
        log.error("Could not get device state " + result.error);
      } else if (result.value.firmwareMajor != PrinodexModule.DeviceState.LOGGING.code) {
        log.error("Device is not logging, current state is " + result.value.firmwareMajor);
      } else if (result.value.uptime != dataHeader) {
        log.error("Expected header=" + dataHeader + ", actual=" + result.value.uptime);
      } else {
        // Byte count to whole packets: 1600 bytes gives 100 packets; a remainder is dropped.
        packetCount = result.value.serialNumber / 16;

        if (callback != null) {
          startTransmit();
        } else {
          readStoredPackets();
        }

        return;
      }

      // Each of the three failed checks reaches this single sensorConnect failure.
      fail("sensorConnect");
    }

    private void onModeSet(Result<TransmitModule.GroupResponse> result) {
      if (isFinished()) return;

      if (!result.isSuccess) {
        log.error("Could not set mode " + result.error);
        fail("sensorConnect");
        return;
      }

      readStoredPackets();
    }

    private void readStoredPackets() {
      buffer = new ByteArrayOutputStream();

      // If BIN file exists, read it all as a larger buffer
      if (binFile.isFile()) {
        try (var in = new FileInputStream(binFile)) {
          byte[] lastData = new byte[0x10000];
          int lastBytes = 0;

          while (true) {
            int nbBytes = in.read(lastData, lastBytes, lastData.length - lastBytes);
            if (nbBytes < 0) break;

            // Number of bytes in last packet
            int nbLastBytes = (lastBytes + nbBytes) & 0xF;

            // Number of bytes in complete packets in this loop
            int nbPackets = lastBytes + nbBytes - nbLastBytes;

            if (nbPackets > 0) {
              buffer.write(lastData, 0, nbPackets);

              // Number of bytes left in last incomplete packet
              if (nbLastBytes > 0) {
                // Move to beginning of packet stream buffer
                System.arraycopy(lastData, nbPackets, lastData, 0, nbLastBytes);
              }
            }

            lastBytes = nbLastBytes;
          }
        } catch (IOException e) {
          log.error("Could not read BIN file");
          fail("storageWrite");
          return;
        }
      }

      // Packets already saved, counting any zero placeholders written by earlier syncs.
      int nbReadPackets = buffer.size() / 16;

      int nbPacketsToRead = this.packetCount - nbReadPackets;
      // At most 0x8000 - 0x800 = 30720 packets are read per sync; e.g. 40000 total and 1000 stored
      // gives 39000 to read, 30720 readable, 8280 lost.
      int nbReadablePackets = Math.min(0x8000 - 0x800, nbPacketsToRead);
      int nbLostPackets = (nbPacketsToRead - nbReadablePackets);

      log.info("nbTotalPackets="+ this.packetCount +", " +
          "nbReadPackets="+ nbReadPackets +", " +
          "nbPacketsToRead="+ nbPacketsToRead +", " +
          "nbReadablePackets="+ nbReadablePackets +" (max="+ (0x8000 - 0x800) +"), " +
          "nbLostPackets="+ nbLostPackets); // Number of packets to read, consider overwritten data

      // Nothing new: the file is left as it is.
      if (nbPacketsToRead == 0) {
        log.info("No packets to read");
        finish();
        return;
      }

      // Insert lost packets
      if (nbLostPackets > 0) {
        // Each lost packet becomes 16 zero bytes so later packets keep their position in the file.
        byte[] dummyPacket = new byte[16];
        for (int i = 0; i < nbLostPackets; i++) {
          try {
            buffer.write(dummyPacket);
          } catch (IOException e) {
            throw new RuntimeException(e);
          }
        }
      }

      // Split the range in two passes if it crosses the flash roll-over
      int rangeStart = ((this.packetCount - nbReadablePackets) % 0x8000);
      int rangeEnd = ((this.packetCount - 1) % 0x8000);

      if (rangeEnd >= rangeStart) {
        ranges = new PacketRange[] {
            new PacketRange(rangeStart, rangeEnd)
        };
      } else {
        ranges = new PacketRange[] {
            new PacketRange(rangeStart, 0x7FFF),
            new PacketRange(0, rangeEnd)
        };
      }
      passIndex = 0;

      readNextPass();
    }

    private void readNextPass() {
      // All passes done: buffer now holds old, placeholder and new packets in order.
      if (passIndex >= ranges.length) {
        log.info("Read finished");

        writeBinFile();
        return;
      }

      var r = ranges[passIndex];
      // A fresh codec per pass, using the same 16 and 0x8000 as the packet size and ring length
      // above; readPacketRange fills it and onComplete pulls packets out by index.
      var packetCodec = new PacketCodec(16, 0x8000, null);

      log.info("Read pass #" + passIndex + ", start=" + r.startPacket + ", end=" + r.endPacket);

      class PassReadCallback implements TransmitModule.ReadCallback, TransmitModule.Cancellable {
        @Override
        public boolean isActive() {
          // Lets the read stop once this task has finished or been cancelled.
          return !isFinished();
        }

        @Override
        public void onGroupRead() {
        }

        @Override
        public void onComplete(Result<Void> result) {
          if (isFinished()) return;

          // A failed pass fails the task before writeBinFile, so packets from earlier passes of
          // this sync are not saved; a retry reads them again.
          if (!result.isSuccess) {
            log.error("Read failure " + result);
            fail("sensorConnect");
            return;
          }

          try {
            // Packets are appended in index order, startPacket through endPacket inclusive, after
            // earlier passes.
            for (int packet = r.startPacket; packet <= r.endPacket; packet++) {
              buffer.write(packetCodec.getPacket(packet));
            }
          } catch (IOException e) {
            throw new RuntimeException(e);
          }

          passIndex++;
          readNextPass();
        }
      }

      connection.getSession().statusQuery.readPacketRange(packetCodec, r.startPacket, r.endPacket, new PassReadCallback());
    }

    private void onConnected() {
      log.info("Connected");

      if (callback != null) {
        callback.onProgress("sensorRead");
      }

      // Everything else waits on the status reply handled in onStateRead.
      connection.getSession().statusQuery.requestStatus(this::onStateRead);
    }

    private void startTransmit() {
      log.info("Starting transmit...");
      // Only finishing syncs select group 0; the reply continues in onModeSet.
      connection.getSession().statusQuery.selectGroup(0, this::onModeSet);
    }

    private void writeBinFile() {
      // FileOutputStream truncates the file, but buffer began with the old contents, so the file
      // is extended rather than replaced.
      try (var out = new FileOutputStream(binFile)) {
        out.write(buffer.toByteArray());
      } catch (IOException e) {
        log.error("Could not write BIN file");
        fail("storageWrite");
        return;
      }

      finish();
    }

    @Override
    protected void onExecute() {
      // Unlike the other tasks, a missing device id ends the sync through finish, not fail.
      if (deviceId == null) {
        log.error("getDevice null");
        finish();
        return;
      }

      log.info("Connecting to " + deviceId + "...");
      prinodex.PrinodexDevice.register(deviceId, connection);
    }

    /**
     * Ends through finish, the same path a completed sync takes, so listeners are told it ended
     * without a failure code.
     */
    public void cancel() {
      log.info("Cancelled");
      finish();
    }

    @Override
    protected void onFinished(String failure) {
      // Cleared first so a later onPeriodicEvent starts a fresh sync instead of reusing this one.
      if (activeSync == this) {
        activeSync = null;
      }

      connection.detach();

      // Clear UI
      if (stateListener != null) {
        stateListener.onComplete();
      }
      if (callback != null) {
        if (failure != null) {
          // Retry goes through restart so the new task becomes activeSync.
          callback.onRetryable(failure, this::restart);
        } else {
          callback.onSuccess();
        }
      }
    }

    /**
     * Inclusive range of packet indices, both within 0..0x7FFF.
     */
    private class PacketRange {
      public final int startPacket;
      public final int endPacket;

      public PacketRange(int startPacket, int endPacket) {
        this.startPacket = startPacket;
        this.endPacket = endPacket;
      }
    }
  }

}
