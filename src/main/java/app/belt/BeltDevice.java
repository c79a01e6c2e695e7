/*
 * Singleton exam module that drives a belt sensor through three async tasks: a start task that
 * connects and switches the device into logging with the exam's data header, a cancel task that
 * switches logging off, and a sync task that reads logged packets into the exam's BIN file. Device
 * id and header come from the "belt" object in the exam metadata. The syncTask field is shared:
 * periodic events reuse a running sync for the same exam key, while finishing, cancelling or a new
 * exam key end it first. The ExamListener-driven tasks report errors through onRetryable with a
 * retry action.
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
import app.log.Logger;
import app.oximeter.TransmitModule;
import app.packet.PacketCodec;
import app.result.Result;
import app.task.AsyncTask;

import prinodex.PrinodexDevice;
import prinodex.PrinodexListener;
import prinodex.PrinodexModule;
import prinodex.StatusQuery;

import com.sollavia.appexamlib.exam.ExamManager;

import org.json.JSONException;

public class BeltDevice implements ExamModule {
  /**
   * The nested holder class is only initialised on first use, so the single instance is created on
   * the first call here.
   */
  public static BeltDevice getInstance() {
    return InstanceHolder.instance;
  }

  /**
   * The one sync task in flight, or null; onFinished clears it only while it still points at that
   * task.
   */
  private BeltSyncTask syncTask;

  @Override
  public int getForegroundServiceType() {
    // Connected device from Android 10 (API level 29), none before.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE : 0;
  }

  @Override
  public String getName() {
    return "belt";
  }

  private BeltDevice() {
  }

  /**
   * One BIN file per exam directory, created empty by onStarting and rewritten by each sync.
   */
  private static File getBeltFile(ExamRecord exam) {
    return new File(exam.examDir, "belt.bin");
  }

  @Override
  public void start() {
  }

  @Override
  public void onCancelling(ExamListener listener) {
    // The cancel task itself ends any running sync in onExecute before connecting.
    new BeltCancelTask(ExamManager.getInstance().getCurrentExam(), listener).execute();
  }

  @Override
  public void onFinishing(ExamListener listener) {
    // Any periodic sync is ended so the final sync can start from scratch with a callback; a
    // non-null callback makes the sync select group 0 before reading.
    if(syncTask != null) {
      syncTask.cancel();
    }
    syncTask = new BeltSyncTask(ExamManager.getInstance().getCurrentExam(), null, listener);
    syncTask.execute();
  }

  @Override
  public ExamResult getResult() {
    return null;
  }

  @Override
  public void onStarting(ExamListener callback) {
    ExamRecord exam = ExamManager.getInstance().getCurrentExam();
    try {
      // createNewFile leaves an existing file as it is; only an IOException stops the start task
      // from running.
      getBeltFile(exam).createNewFile();
    } catch(IOException ex) {
      ex.printStackTrace();
      callback.onError("storageWrite");
      return;
    }

    new BeltStartTask(exam, callback).execute();
  }

  @Override
  public void onPeriodicEvent(ReadListener callback) {
    ExamRecord exam = ExamManager.getInstance().getCurrentExam();
    if(syncTask != null) {
      // A sync for another exam is cancelled and replaced; one for the same exam is kept and only
      // gets the new listener, which is told onComplete when that sync ends.
      if(!syncTask.key.equals(exam.examKey)) {
        syncTask.cancel();
      } else {
        syncTask.listener = callback;
        return;
      }
    }

    syncTask = new BeltSyncTask(exam, callback, null);
    syncTask.execute();
  }

  /**
   * Connects to the belt and sends the flag command with false and no payload, then reports to the
   * callback.
   */
  private class BeltCancelTask extends AsyncTask<String> {
    private final Logger logger = new Logger(ExamManager.getInstance().fileLogger, "beltCancel");

    private final ExamListener callback;

    private String deviceId;

    /**
     * onConnectionFailed with a successful result counts as a clean close and ends the task
     * without error.
     */
    private final PrinodexListener connectionListener = new PrinodexListener(logger.child("belt")) {
      @Override
      public void onConnected() {
        // Events arriving after the task has ended are ignored.
        if(isFinished()) return;
        setLogMode();
      }

      @Override
      public void onConnectionFailed(Result<Void> result) {
        if(!result.isSuccess) {
          BeltCancelTask.this.logger.error("Device closed: " + result.error);
          fail("sensorConnect");
        } else {
          finish();
        }
      }
    };

    public BeltCancelTask(ExamRecord exam, ExamListener callback) {
      this.callback = callback;

      try {
        // If "belt" or "deviceId" is missing, deviceId stays null and onExecute fails with
        // "sensorConnect".
        deviceId = exam.metadata.getJSONObject("belt").getString("deviceId");
      } catch(JSONException ex) {
        ex.printStackTrace();
      }
    }

    private void onLogSet(Result<TransmitModule.CommandResponse> result) {
      if(isFinished()) return;

      if(!result.isSuccess) {
        logger.error("setLog failed: " + result.error);
        fail("sensorConnect");
        return;
      }
      finish();
    }

    private void setLogMode() {
      connectionListener.getSession().statusQuery.sendFlagCommand(
              false, null, this::onLogSet);
    }

    /**
     * onProgress is called before a new attempt is built from the current exam.
     */
    private void retry() {
      callback.onProgress();
      // The new task rereads the metadata from whichever exam is current at retry time.
      new BeltCancelTask(ExamManager.getInstance().getCurrentExam(), callback).execute();
    }

    @Override
    protected void onExecute() {
      if(deviceId == null) {
        logger.error("Error parsing metadata");
        fail("sensorConnect");
        return;
      }

      // cancel() ends the sync through finish(), and its onFinished detaches its own connection
      // listener.
      if(syncTask != null) {
        syncTask.cancel();
      }

      PrinodexDevice.register(deviceId, connectionListener);
    }

    @Override
    protected void onFinished(String error) {
      // Detached on every outcome, before the callback runs, so this listener stops receiving
      // device events before any retry registers a new one.
      connectionListener.detach();

      if(error == null) {
        callback.onSuccess();
      } else {
        callback.onRetryable(error, this::retry);
      }
    }
  }

  /**
   * Static, so it never touches syncTask; it only switches logging on.
   */
  private static class BeltStartTask extends AsyncTask<String> {
    private final Logger logger = new Logger(ExamManager.getInstance().fileLogger, "beltStart");

    private final ExamListener callback;

    private int dataHeader;
    private String deviceId;

    private final PrinodexListener connectionListener = new PrinodexListener(logger.child("belt")) {
      @Override
      public void onConnected() {
        if(isFinished()) return;
        setLogMode();
      }

      @Override
      public void onConnectionFailed(Result<Void> result) {
        if(!result.isSuccess) {
          BeltStartTask.this.logger.error("Device closed: " + result.error);
          fail("sensorConnect");
        } else {
          finish();
        }
      }
    };

    public BeltStartTask(ExamRecord exam, ExamListener callback) {
      this.callback = callback;

      try {
        deviceId = exam.metadata.getJSONObject("belt").getString("deviceId");
        // The header is hex text parsed as a long and cast, so the full unsigned range fits:
        // "ffffffff" gives 4294967295L, which becomes -1. If only dataHeader is missing, deviceId
        // is already set and dataHeader stays 0.
        dataHeader = (int) Long.parseLong(
                exam.metadata.getJSONObject("belt").getString("dataHeader"), 16);
      } catch(JSONException ex) {
        ex.printStackTrace();
      }
    }

    private void onLogSet(Result<TransmitModule.CommandResponse> result) {
      if(isFinished()) return;

      if(!result.isSuccess) {
        logger.error("setLog failed: " + result.error);
        fail("sensorConnect");
        return;
      }
      finish();
    }

    private void retry() {
      callback.onProgress();
      new BeltStartTask(ExamManager.getInstance().getCurrentExam(), callback).execute();
    }

    /**
     * The 16-byte payload is little-endian: bytes 0–3 hold the marker, bytes 4–7 the header, bytes
     * 8–15 stay zero. The sync later compares the device's reported header against this same
     * value.
     */
    private void setLogMode() {
      // Magic marker followed by the exam's data header
      connectionListener.getSession().statusQuery.sendFlagCommand(true,
              ByteBuffer.allocate(16)
                      .order(ByteOrder.LITTLE_ENDIAN)
                      .putInt(0, -1674386052)
                      .putInt(4, dataHeader)
                      .array(), this::onLogSet);
    }

    @Override
    protected void onExecute() {
      if(deviceId == null) {
        logger.error("Error parsing metadata");
        fail("sensorConnect");
        return;
      }

      PrinodexDevice.register(deviceId, connectionListener);
    }

    @Override
    protected void onFinished(String error) {
      connectionListener.detach();

      if(error == null) {
        callback.onSuccess();
      } else {
        callback.onRetryable(error, this::retry);
      }
    }
  }

  /**
   * Checks that the device is logging under this exam's header, then reads the packets still
   * missing from the BIN file and rewrites the file with old and new packets together.
   */
  private class BeltSyncTask extends AsyncTask<String> {
    private final Logger logger = new Logger(ExamManager.getInstance().fileLogger, "beltSync");

    /**
     * Exam key compared by onPeriodicEvent to decide whether this task can be reused.
     */
    public final String key;
    /**
     * Not final because onPeriodicEvent swaps it when it reuses a running task.
     */
    public ReadListener listener;
    /**
     * Non-null only for the finishing sync; it selects the transmit path and receives progress
     * reports.
     */
    public ExamListener callback;

    /**
     * One range, or two when the read wraps around the end of the ring.
     */
    private PassRange[] passes;

    // BIN file the packets are read from and stored to.
    public final File binFile;

    private int dataHeader;
    private String deviceId;

    private final PrinodexListener connectionListener = new PrinodexListener(logger.child("belt")) {
      @Override
      public void onConnected() {
        if(isFinished()) return;
        BeltSyncTask.this.onConnected();
      }

      @Override
      public void onConnectionFailed(Result<Void> result) {
        // Here any disconnect, even a clean one, is a failure. A finished sync ends through
        // finish() before closing.
        BeltSyncTask.this.logger.info("Device closed: " + result);
        fail("sensorConnect");
      }
    };

    private int passIndex;
    private int totalPackets;

    /**
     * Holds aligned old file contents, then zero fill for lost packets, then newly read packets;
     * it is written out whole.
     */
    private ByteArrayOutputStream readBuffer;

    private class PassRange {
      public final int start;
      public final int end; // Inclusive

      public PassRange(int start, int end) {
        this.start = start;
        this.end = end;
      }
    };

    public BeltSyncTask(ExamRecord exam, ReadListener listener, ExamListener callback) {
      this.key = exam.examKey;
      this.listener = listener;
      this.callback = callback;

      binFile = getBeltFile(exam);

      try {
        deviceId = exam.metadata.getJSONObject("belt").getString("deviceId");
        dataHeader = (int) Long.parseLong(
                exam.metadata.getJSONObject("belt").getString("dataHeader"), 16);
      } catch(JSONException ex) {
        logger.error("Could not parse metadata");
      }

      // Progress is reported at construction, before execute() runs.
      if(callback != null) {
        callback.onProgress("sensorConnect");
      }
    }

    private void restart() {
      // Keeps the same listener and callback but rereads the current exam, and stores the new task
      // in syncTask.
      syncTask = new BeltSyncTask(ExamManager.getInstance().getCurrentExam(), listener, callback);
      syncTask.execute();
    }

    private String formatHeaderMismatch(int currentHeader) {
      // %08x prints the int as unsigned hex, so -1 shows as ffffffff, the same form as the
      // metadata.
      return String.format("Expected header=%08x, actual=%08x", dataHeader, currentHeader);
    }

    /**
     * firmwareMajor is checked as the device state, uptime as the data header, and serialNumber
     * divided by 16 as the packet count.
     */
    private void onDeviceState(Result<StatusQuery.StatusResponse> result) {
      if(isFinished()) return;

      if(!result.isSuccess) {
        logger.error("Could not get device state " + result.error);
      } else if(result.value.firmwareMajor != PrinodexModule.DeviceState.LOGGING.code) {
        logger.error("Device is not logging, current state is " + result.value.firmwareMajor);
      } else if(result.value.uptime != dataHeader) {
        int currentHeader = result.value.uptime;
        // The header is copied to a local so the lambda can capture it; the message is only built
        // through the supplier.
        logger.error(() -> formatHeaderMismatch(currentHeader));
      } else {
        // Integer division drops a partial packet, e.g. 4800 gives 300 packets and 4810 also gives
        // 300.
        totalPackets = result.value.serialNumber / 16;

        if(callback != null) {
          startTransmit();
        } else {
          readBinFile();
        }

        return;
      }

      // Every rejected state fails the task, so a caller's callback is offered a retry.
      fail("sensorConnect");
    }

    private void onModeSet(Result<TransmitModule.GroupResponse> result) {
      if(isFinished()) return;

      if(!result.isSuccess) {
        logger.error("Could not set mode " + result.error);
        fail("sensorConnect");
        return;
      }

      readBinFile();
    }

    /**
     * Reads the BIN file in 64 KiB chunks, keeping only whole 16-byte packets.
     */
    private void readBinFile() {
      readBuffer = new ByteArrayOutputStream();
      if(binFile.isFile()) {
        try(FileInputStream stream = new FileInputStream(binFile)) {
          int bufferSize = 0x1_0000;

          // Read the BIN files packet aligned, it's okay to truncate the buffer.
          byte[] buffer = new byte[bufferSize];
          int offset = 0;
          while(true) {
            int read = stream.read(buffer, offset, buffer.length - offset);
            if(read < 0) break;

            // Example: a first read of 100 bytes gives remaining 4 and flush 96; 96 bytes are
            // stored, the last 4 move to the front and the next read starts at offset 4. Bytes
            // left over at end of file are dropped.
            int remaining = (offset + read) & 0xf;
            int flush = offset + read - remaining;

            offset = remaining;

            if(flush > 0) {
              readBuffer.write(buffer, 0, flush);
              if(remaining > 0) {
                System.arraycopy(buffer, flush, buffer, 0, remaining);
              }
            }
          }
        } catch(IOException ex) {
          logger.error("Could not read BIN file");
          fail("storageWrite");
          return;
        }
      }

      // Exact, since only whole packets were stored.
      int nbReadPackets = (int) (readBuffer.size() / 16);
      int nbPacketsToRead = totalPackets - nbReadPackets;

      // Only the latest 30720 packets can still be read from the device,
      // older unread packets are lost and get filled with zeros.
      int nbReadablePackets = Math.min(30720, nbPacketsToRead);
      int nbLostPackets = nbPacketsToRead - nbReadablePackets;

      logger.info("nbTotalPackets=" + totalPackets +
              ", nbReadPackets=" + nbReadPackets +
              ", nbPacketsToRead=" + nbPacketsToRead +
              ", nbReadablePackets=" + nbReadablePackets +
              " (max=30720)" +
              ", nbLostPackets=" + nbLostPackets);

      // Nothing is written, so the BIN file stays as it is.
      if(nbPacketsToRead == 0) {
        logger.info("No packets to read");
        finish();
        return;
      }

      // Zero packets keep every packet at byte offset 16 × index in the file.
      if(nbLostPackets > 0) {
        byte[] buffer = new byte[16];
        for(int i = 0; i < nbLostPackets; ++i) {
          try {
            readBuffer.write(buffer);
          } catch(IOException ex) {
            throw new RuntimeException(ex);
          }
        }
      }

      // The device stores packets in a ring buffer of 32768 entries
      int readStart = (totalPackets - nbReadablePackets) % 32768;
      int readEnd = (totalPackets - 1) % 32768;

      if(readEnd >= readStart) {
        passes = new PassRange[]{
                new PassRange(readStart, readEnd)
        };
      } else {
        passes = new PassRange[]{
                new PassRange(readStart, 32767),
                new PassRange(0, readEnd)
        };
      }

      // Passes run one after another; each pass starts the next from its onComplete.
      passIndex = 0;
      readNextPass();
    }

    private void readNextPass() {
      // Reached only after every pass has completed successfully.
      if(passIndex >= passes.length) {
        logger.info("Read finished");
        writeBinFile();
        return;
      }

      PassRange range = passes[passIndex];

      // A fresh codec per pass collects that pass's packets, which onComplete takes out by ring
      // index.
      PacketCodec codec = new PacketCodec(16, 32768, null);

      logger.info("Read pass #" + passIndex + ", start=" + range.start + ", end=" + range.end);

      class PassReadCallback implements TransmitModule.ReadCallback, TransmitModule.Cancellable {
        @Override
        public boolean isActive() {
          // Reports the read as inactive once the task has ended, e.g. after cancel().
          return !isFinished();
        }

        @Override
        public void onGroupRead() {
        }

        @Override
        public void onComplete(Result<Void> result) {
          if(isFinished()) return;

          // On failure the task fails without writing, so the BIN file keeps its previous
          // contents.
          if(!result.isSuccess) {
            logger.error("Read failure " + result);
            fail("sensorConnect");
            return;
          }

          try {
            // Appended in ring order, so the pass from readStart to 32767 comes before the pass
            // from 0, keeping packets in time order.
            for(int i = range.start; i <= range.end; ++i) {
              byte[] packet = codec.getPacket(i);
              readBuffer.write(packet);
            }
          } catch(IOException ex) {
            // ByteArrayOutputStream declares IOException through OutputStream, so it is wrapped
            // here.
            throw new RuntimeException(ex);
          }

          passIndex++;
          readNextPass();
        }
      }

      connectionListener.getSession().statusQuery.readPacketRange(codec, range.start, range.end,
              new PassReadCallback());
    }

    private void onConnected() {
      logger.info("Connected");

      // Progress is reported only for the finishing sync.
      if(callback != null) {
        callback.onProgress("sensorRead");
      }
      connectionListener.getSession().statusQuery.requestStatus(this::onDeviceState);
    }

    private void startTransmit() {
      logger.info("Starting transmit...");
      // Group 0 is selected before the finishing sync reads; onModeSet then goes on to
      // readBinFile.
      connectionListener.getSession().statusQuery.selectGroup(0, this::onModeSet);
    }

    private void writeBinFile() {
      // FileOutputStream truncates the file, and the whole buffer, old packets included, is
      // written again.
      try(FileOutputStream stream = new FileOutputStream(binFile)) {
        stream.write(readBuffer.toByteArray());
      } catch(IOException ex) {
        logger.error("Could not write BIN file");
        fail("storageWrite");
        return;
      }

      finish();
    }

    @Override
    protected void onExecute() {
      // Unlike the start and cancel tasks, missing metadata ends through finish() rather than
      // fail(), so no retry is offered.
      if(deviceId == null) {
        logger.error("getDevice null");
        finish();
        return;
      }

      logger.info("Connecting to " + deviceId + "...");

      PrinodexDevice.register(deviceId, connectionListener);
    }

    /**
     * Ends through finish(), the same path a completed sync takes, so the listener and callback
     * are still notified.
     */
    public void cancel() {
      logger.info("Cancelled");
      finish();
    }

    @Override
    protected void onFinished(String error) {
      // Clearing the outer reference lets the next onPeriodicEvent start a new task.
      if(BeltDevice.this.syncTask == this) {
        BeltDevice.this.syncTask = null;
      }

      connectionListener.detach();

      // The listener is told on every ending, whether or not there was an error.
      if(listener != null) {
        listener.onComplete();
      }

      if(callback != null) {
        if(error != null) {
          // The retry action builds a new sync from the current exam.
          callback.onRetryable(error, this::restart);
        } else {
          callback.onSuccess();
        }
      }
    }
  }

  /**
   * Holds the single instance for getInstance.
   */
  private static class InstanceHolder {
    public static BeltDevice instance = new BeltDevice();
  }
}
