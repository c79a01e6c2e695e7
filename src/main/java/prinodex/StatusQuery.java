/*
 * Requests a device status record and decodes the reply into StatusResponse, whose FACTORY
 * constructor reference is the parser handed to enqueueWithParser.
 */
package prinodex;

import app.oximeter.CommandChannel;

import app.oximeter.TransmitModule;

import app.result.ResultCallback;

public class StatusQuery extends TransmitModule
{
	public static class StatusResponse extends CommandChannel.Response
	{
		public static final CommandChannel.ResponseParser<StatusResponse> FACTORY = StatusResponse::new;

		public final int firmwareMajor;
		public final int firmwareMinor;
		public final boolean charging;
		public final int serialNumber;
		public final int uptime;
		public final int batteryLevel;

		/**
		 * Fields are read from fixed offsets 2 to 13, so the buffer must hold at least 14 bytes or
		 * an ArrayIndexOutOfBoundsException is thrown.
		 */
		public StatusResponse(byte[] buffer)
		{
			super(buffer);

			firmwareMajor = buffer[2] & 0xFF;
			firmwareMinor = buffer[3] & 0xFF;
			charging = buffer[4] != 0;
			// Serial number and uptime are little-endian 32-bit values; if byte 8 (or byte 12) has
			// its top bit set, for example 0x80, the int comes out negative.
			serialNumber = buffer[5] & 0xFF
					| ((buffer[6] & 0xFF) << 8)
					| ((buffer[7] & 0xFF) << 16)
					| ((buffer[8] & 0xFF) << 24);
			uptime = buffer[9] & 0xFF
					| ((buffer[10] & 0xFF) << 8)
					| ((buffer[11] & 0xFF) << 16)
					| ((buffer[12] & 0xFF) << 24);
			batteryLevel = buffer[13] & 0xFF;
		}
	}

	public void requestStatus(ResultCallback<StatusResponse> callback)
	{
		// The request is a 20-byte frame whose only nonzero byte is the first. The values 0x05 and
		// 1000 and the parser are passed with it to enqueueWithParser, and the decoded response
		// arrives through callback.
		enqueueWithParser(
				new byte[] { 0x08, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
						0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 },
				0x05, 1000, StatusResponse.FACTORY, callback);
	}
}
