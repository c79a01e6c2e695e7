/*
 * Turns notifications from two characteristics of one GATT service into decoded callbacks: calc
 * notifications become samples and view notifications become frames. onConnected resolves the
 * service and both characteristics. Then, for each enabled stream, it writes the client
 * configuration descriptor and attaches the matching callback. A missing attribute or a failed
 * descriptor write closes the device with a failure. sampleCallback and frameCallback decode each
 * byte array and forward it to the single SampleListener or FrameListener set through the setters,
 * while frameCallback keeps lastSequence across notifications to count gaps in the frame numbers.
 */
package prinodex;

import java.util.UUID;

import app.runtime.error.MissingAttributeException;

import app.exception.WrappedException;

import app.runtime.Characteristic;

import app.runtime.RuntimeHandle;

import app.runtime.Descriptor;

import app.runtime.Service;

import app.runtime.StandardDescriptors;

import app.runtime.factory.BlePluginBase;

import app.util.FloatReader;

import app.result.Result;

/**
 * <p>Handles the Prinodex GATT service.</p>
 *
 * <p>{@link #onClosed()} adds the notification callbacks to the {@link #getConnector() RuntimeHandle}.
 * {@link #onConnected()} looks up the service and its characteristics, enables notifications on the
 * calc and view characteristics as configured and reports missing attributes by calling
 * {@link #closeDevice(Result) closeDevice(Result.failure(error))}.</p>
 *
 * <p>See {@link #onCalcCcfgWritten} for handling of the asynchronous descriptor writes.</p>
 */
public class PrinodexModule extends BlePluginBase
{
	private static final UUID dataServiceUuid = UUID.fromString("7a3c0001-52e4-4d8a-9b1f-6c2d8e4f1a70");
	private static final UUID calcCharacteristicUuid = UUID.fromString("7a3c0002-52e4-4d8a-9b1f-6c2d8e4f1a70");
	private static final UUID viewCharacteristicUuid = UUID.fromString("7a3c0003-52e4-4d8a-9b1f-6c2d8e4f1a70");

	//Get the service and the characteristic in a field.
	private Service service;
	private Characteristic calcCharacteristic;
	private Characteristic viewCharacteristic;

	/**
	 * Fixed at construction; onConnected uses them to decide which of the two streams gets
	 * notifications.
	 */
	private final boolean calcEnabled;
	private final boolean viewEnabled;


	public interface SampleListener {
		void onSample(byte[] rawData, int pctDy, int pctSpo2, double temp, int modCnt, int qLvl, int ldMtrHlth);
	}
	private SampleListener sampleListener;

	public interface FrameListener {
		void onFrame(byte[] rawData, int offset, float[] red, float[] ir, float accelX, float accelY, float accelZ);
	}
	FrameListener frameListener;


	private final RuntimeHandle.NotificationListener sampleCallback = new RuntimeHandle.NotificationListener()
	{
		@Override
		public void onNotification(Characteristic characteristic, byte[] value)
		{
			// Shorter payloads are dropped silently because bytes 2 to 8 are read below; bytes 0
			// and 1 are not decoded here.
			if (value.length < 9)
			{
				return;
			}

			int pctSpo2 = value[4] & 0xFF;
			int pctDy = value[3] & 0xFF;
			// Temperature is a little-endian unsigned 16-bit value in hundredths: bytes 0x2C, 0x0E
			// give 0x0E2C = 3628, which becomes 36.28.
			double temp = ((value[5] & 0xFF) | ((value[6] & 0xFF) << 8)) * 0.01;
			int modCnt = value[2] & 0xFF;
			int qLvl = value[7] & 0xFF;
			// Unlike the other fields this byte is not masked, so it arrives signed, in the range
			// -128 to 127.
			int ldMtrHlth = value[8];

			if (sampleListener != null)
			{
				sampleListener.onSample(value, pctDy, pctSpo2, temp, modCnt, qLvl, ldMtrHlth);
			}
		}
	};

	/**
	 * Last frame sequence seen; -1 means no frame yet, so the first frame always reports zero
	 * dropped frames.
	 */
	private int lastSequence = -1;

	private final RuntimeHandle.NotificationListener frameCallback = new RuntimeHandle.NotificationListener()
	{
		@Override
		public void onNotification(Characteristic characteristic, byte[] value)
		{
			// Frames shorter than 16 bytes are dropped; bytes 16 to 18 are read only when present,
			// otherwise all three axes stay 0.
			if (value.length < 16)
			{
				return;
			}

			// The sequence is a little-endian unsigned 16-bit counter taken from bytes 0 and 1.
			int sequence = (value[0] & 0xFF) | ((value[1] & 0xFF) << 8);
			float[] red = new float[5];
			float[] ir = new float[5];
			FloatReader.read(value, 2, red);
			FloatReader.read(value, 9, ir);

			int droppedFrames = 0;
			// Gaps are counted only after the first frame and only when the number grows; a repeat
			// or a smaller value, including a wrap past 65535, gives 0. Example: last 10, now 13
			// gives 13 - 10 - 1 = 2 dropped.
			if (lastSequence != -1 && sequence > lastSequence)
			{
				droppedFrames = sequence - lastSequence - 1;
			}
			lastSequence = sequence;

			// Raw accelerometer counts scaled to m/s²
			float accelX = 0, accelY = 0, accelZ = 0;
			if (value.length >= 19)
			{
				// Each byte is a signed Java byte, so an axis can come out negative.
				accelX = value[16] * 0.01563f * 9.81f;
				accelY = value[17] * 0.01563f * 9.81f;
				accelZ = value[18] * 0.01563f * 9.81f;
			}

			if (frameListener != null)
			{
				// The offset passed on is dropped frames times five, the length of each red and ir
				// array; the 2 dropped frames above give 10.
				frameListener.onFrame(value, droppedFrames * 5, red, ir, accelX, accelY, accelZ);
			}
		}
	};

	public PrinodexModule(boolean calcEnabled, boolean viewEnabled)
	{
		super("PrinodexModule");
		this.calcEnabled = calcEnabled;
		this.viewEnabled = viewEnabled;
	}

	private void onCalcCcfgWritten(Result<Void> result)
	{
		// Descriptor writes complete asynchronously. A failed write closes the device with the
		// error wrapped, and a success needs no further action.
		if (result.isSuccess == false)
		{
			closeDevice(Result.failure(new WrappedException(result.getError())));
		}
	}
	private void onViewCcfgWritten(Result<Void> result)
	{
		if (result.isSuccess == false)
		{
			closeDevice(Result.failure(new WrappedException(result.getError())));
		}
	}


	@Override
	protected void onClosed()
	{
		getConnector().registerListener(sampleCallback);
		getConnector().registerListener(frameCallback);
	}

	@Override
	protected void onConnected()
	{
		// Each failed lookup returns right after closeDevice, so later lookups and all
		// notification setup are skipped once one attribute is missing.
		service = getConnector().getService(dataServiceUuid);
		if(service == null) { closeDevice(Result.failure(new MissingAttributeException(dataServiceUuid, "Data")));  return;}

		calcCharacteristic = service.getCharacteristic(calcCharacteristicUuid);
		if(calcCharacteristic == null) { closeDevice(Result.failure(new MissingAttributeException(calcCharacteristicUuid, "Calc")));  return;}

		viewCharacteristic = service.getCharacteristic(viewCharacteristicUuid);
		if(viewCharacteristic == null) { closeDevice(Result.failure(new MissingAttributeException(viewCharacteristicUuid, "View")));  return;}

		if (calcEnabled)
		{
			Descriptor calcDescriptor = calcCharacteristic.getDescriptor(StandardDescriptors.CLIENT_CHARACTERISTIC_CONFIG);
			if (calcDescriptor == null) {
				closeDevice(Result.failure(new MissingAttributeException(calcCharacteristicUuid, "Calc CCFG descriptor")));
				return;
			}
			// The bytes 0x01, 0x00 are the standard client configuration value that enables
			// notifications. The callback is attached right after the write is issued, without
			// waiting for its result.
			getConnector().writeDescriptor(calcDescriptor, new byte[] { 0x01, 0x00 }, (result) -> onCalcCcfgWritten(result));
			getConnector().enableNotification(calcCharacteristic, sampleCallback);
		}

		if (viewEnabled) {
			Descriptor viewDescriptor = viewCharacteristic.getDescriptor(StandardDescriptors.CLIENT_CHARACTERISTIC_CONFIG);
			if (viewDescriptor == null) {
				// Calc setup has already been issued by this point, so a missing view descriptor
				// closes the device even though calc notifications were requested.
				closeDevice(Result.failure(new MissingAttributeException(viewCharacteristicUuid, "View CCFG descriptor")));
				return;
			}
			getConnector().writeDescriptor(viewDescriptor, new byte[] { 0x01, 0x00 }, (result) -> onViewCcfgWritten(result));
			getConnector().enableNotification(viewCharacteristic, frameCallback);
		}
	}


	public void setSampleListener(SampleListener listener)
	{
		this.sampleListener = listener;
	}

	public void setFrameListener(FrameListener listener)
	{
		this.frameListener = listener;
	}


	public enum DeviceState
	{
		/**
		 * Code 6 has no constant in this enum.
		 */
		STANDBY(0),
		LIVE(1),
		CHARGING(2),
		TRANSMIT(3),
		LOGGING(4),
		TEST(5),
		NO_FINGER(7);

		public final int code;

		DeviceState(int code)
		{
			this.code = code;
		}
	}
}
