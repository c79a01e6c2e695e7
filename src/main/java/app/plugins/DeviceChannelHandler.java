/*
 * Connects Flutter platform channels to the device layer. The method channel sends each named call
 * through handleCall, which starts scans, checks or requests permissions, toggles keep-screen-on,
 * and reads the serial number or firmware version of a connected oximeter. One event channel
 * starts a MemoryWriter upload on each listen and streams its progress messages. Another event
 * channel registers a SensorListener for a device id; the listener pushes "state" messages that
 * carry the last valid readings, and "view" messages for motion data.
 */
package app.plugins;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.List;
import java.util.Map;

import app.core.ErrorMapper;

import app.ble.ScanError;

import app.result.Result;

import app.activity.host.MainActivity;

import app.oximeter.DeviceListener;
import app.oximeter.OximeterModule;

import app.runtime.factory.BleConnection;
import app.runtime.factory.ConnectionManager;

import lifecycle.AppLifecycleHelper;

public class DeviceChannelHandler {
  /**
   * Carries readings over from one onSpO2 call to the next, so each state message holds the latest
   * accepted value of every reading, not just the fields of the newest sample.
   */
  private static class SensorListener extends DeviceListener {
    private final EventChannel.EventSink reply;
    private Integer signalStatus;
    private Integer spO2;
    private Integer heartRate;
    private Integer battPercentage;
    private Double pulseIndex;
    private Integer movement;

    public SensorListener(EventChannel.EventSink reply) {
      this.reply = reply;
    }

    /**
     * The connection's last failed open as text; null while no open has failed.
     */
    private static String describeError(Result<Void> result) {
      return result == null || result.isSuccess ? null : String.valueOf(result.error);
    }

    /**
     * The result argument is not used; send() reads the open result from the connection itself.
     */
    @Override
    public void onConnectionFailed(Result<Void> result) {
      send();
    }

    @Override
    public void onConnected() {
      send();
    }

    /**
     * Only droppedSamples and the infrared signal are forwarded; the red signal and the IMU values
     * are not sent.
     */
    @Override
    public void onEMG(byte[] data, int droppedSamples, float[] signalRed, float[] signalIR, float imuX, float imuY, float imuZ) {
      // Motion events go out as a separate "view" message.
      reply.success(new ViewMessage(droppedSamples, signalIR).serialize());
    }

    @Override
    public void onSpO2(byte[] data, int _spO2, int _heartRate, double _pulseIndex, int _signalStatus, int _movement, int battery) {
      // Signal status and movement are overwritten on every sample, while the other readings keep
      // their old value when the new one is marked missing.
      signalStatus = _signalStatus;
      // 255 marks a missing reading
      if (_spO2 != 255) spO2 = _spO2;
      if (_heartRate != 255) heartRate = _heartRate;
      if (battery != 255) battPercentage = battery;
      // A pulse index above 100 counts as invalid and the previous value stays; for example 150
      // leaves it unchanged, while 2.5 replaces it.
      if (_pulseIndex <= 100) pulseIndex = _pulseIndex;
      movement = _movement;
      send();
    }

    @Override
    public void attach(BleConnection dev) {
      super.attach(dev);
      // Sends a state message as soon as the listener is attached, so the subscriber learns the
      // connection status before any reading arrives.
      send();
    }

    public void send() {
      BleConnection connection = getConnection();
      // Callbacks that arrive before a connection is attached are dropped instead of being
      // reported.
      if (connection == null) return;
      String error = describeError(connection.getOpenResult());
      boolean connected = connection.isOpen();
      ConnectionStateMessage state = new ConnectionStateMessage(connected, error, signalStatus, spO2, heartRate, battPercentage, movement, pulseIndex);
      reply.success(state.serialize());
    }
  }

  /**
   * The device list is sent even when the scan failed. Failures are reduced to two codes, and
   * error stays null on success.
   */
  private static void sendScanResult(MethodChannel.Result reply, List devices, Result scan) {
    ScanResultMessage message = new ScanResultMessage();

    message.devices = devices;

    if (!scan.isSuccess) {
      Object error = scan.error;
      // Only a ScanError whose message is "MissingPermissions" maps to "missingPermissions";
      // ScanError("NoBluetoothAdapter") and AdapterUnavailableException both become "other".
      message.error = (error instanceof ScanError && ((ScanError) error).message.equals("MissingPermissions")) ? "missingPermissions" : "other";
    }
    reply.success(message.serialize());
  }

  private static void sendSerialNumber(MethodChannel.Result reply, Result result) {
    if (result.isSuccess) {
      reply.success(result.value);
    } else {
      // The error details are the failure run through ErrorMapper, with Object::toString as its
      // second argument.
      Object failure = ErrorMapper.map(result.error, Object::toString);
      reply.error("deviceOperation", "Error fetching serial number", failure);
    }
  }

  /**
   * Each case must reply and return. A break falls through to the shared "Sensor not found" error,
   * which is used when the id does not resolve to an OximeterModule.
   */
  private static void handleCall(MethodCall call, MethodChannel.Result reply) {
    BleConnection connection;

    switch (call.method) {
      case "startScan":
        // The reply is sent later, from the scan task's completion callback, not before this
        // method returns.
        DeviceScanner.scan(MainActivity.getInstance().getDelegate(), (devices, result) -> {
          sendScanResult(reply, devices, result);
        });
        return;

      case "hasPermissions":
        MainActivity.getInstance().getDelegate().checkPermissions(new PermissionCallback(reply));
        return;

      case "requestPermissions":
        MainActivity.getInstance().getDelegate().requestPermissions(new PermissionCallback(reply));
        return;

      case "keepScreenOn":
        // The argument must be a Boolean; any other type throws ClassCastException before a reply
        // is sent.
        AppLifecycleHelper.getInstance().setKeepScreenOn("FlutterDeviceManager", (Boolean) call.arguments);
        reply.success(null);
        return;

      case "garritraGetSerialNumber":
        // The argument is the device id used to look up the connection.
        connection = ConnectionManager.getInstance().getConnection((String) call.arguments);
        if (connection instanceof OximeterModule) {
          ((OximeterModule) connection).getDevice().infoModule.readSerialNumber((result) -> {
            sendSerialNumber(reply, result);
          });
          return;
        }
        break;

      case "garritraGetFwVersion":
        connection = ConnectionManager.getInstance().getConnection((String) call.arguments);
        if (connection instanceof OximeterModule) {
          // The firmware version is answered at once, while the serial number is read from the
          // device through a callback.
          reply.success(((OximeterModule) connection).getDevice().getFirmwareVersion());
          return;
        }
        break;

      default:
        reply.notImplemented();
        return;
    }

    reply.error("deviceOperation", "Sensor not found", null);
  }

  private final MethodChannel.MethodCallHandler methodHandler = (call, reply) -> {
    handleCall(call, reply);
  };

  public DeviceChannelHandler(BinaryMessenger msg) {
    new MethodChannel(msg, "baselib.sollavia.com.br/device/methods").setMethodCallHandler(methodHandler);

    // Each listen starts a MemoryWriter upload whose progress messages go to this stream's sink.
    EventChannel senderChannel = new EventChannel(msg, "baselib.sollavia.com.br/device/garritra/send-to-memory");
    senderChannel.setStreamHandler(new EventChannel.StreamHandler() {
      // Kept so onCancel can reach the workflow that MemoryWriter attached to this reply.
      private MemoryWriter.WriteReply writeReply;

      @Override
      public void onCancel(Object arguments) {
        writeReply.cancel();
        writeReply = null;
      }

      @Override
      public void onListen(Object arguments, EventChannel.EventSink events) {
        writeReply = new MemoryWriter.WriteReply() {
          @Override
          public void onProgress(MemoryWriter.ProgressMessage message) {
            events.success(message.serialize());
          }
        };
        // The arguments must be a map with "deviceId" as a String and "data" as a byte array.
        Map map = (Map) arguments;
        MemoryWriter.send((String) map.get("deviceId"), (byte[]) map.get("data"), writeReply);
      }
    });

    EventChannel channel = new EventChannel(msg, "baselib.sollavia.com.br/device/garritra/connection");
    channel.setStreamHandler(new EventChannel.StreamHandler() {
      private SensorListener listener;

      @Override
      public void onCancel(Object arguments) {
        // The listener is detached before the reference is dropped, so no more sensor events are
        // handled for this subscription.
        listener.detach();
        listener = null;
      }

      @Override
      public void onListen(Object arguments, EventChannel.EventSink events) {
        listener = new SensorListener(events);
        // The stream argument is the device id, converted with toString.
        OximeterModule.register(arguments.toString(), listener);
      }
    });
  }
}
