/*
 * Reads device details from the oximeter as command responses and turns them into typed values.
 * DeviceInfo decodes a fixed layout of little-endian fields from the response payload.
 * readSerialNumber and readBatteryLevel reuse the read requests and forward any failure's error
 * unchanged to their own callback.
 */
package app.oximeter;

import app.result.Result;
import app.result.ResultCallback;
import app.util.BitmapUtil;

public class DeviceInfoModule extends TransmitModule
{
    public static class DeviceInfo extends CommandChannel.Response
    {
        /**
         * Shared, stateless parser, so one instance serves every readInfo call.
         */
        public static final CommandChannel.ResponseParser<DeviceInfo> PARSER =
            new CommandChannel.ResponseParser<DeviceInfo>()
        {
            @Override
            public DeviceInfo parse(byte[] value)
            {
                return new DeviceInfo(value);
            }
        };

        public final int versionMajor;
        public final int versionMinor;
        public final boolean active;
        public final int serial;
        public final int uptime;
        public final int mode;

        /**
         * Needs at least 14 bytes, since byte 13 is read last; bytes 0 and 1 are not decoded here.
         * Multi-byte fields are little-endian, e.g. bytes 5..8 of 0x01,0x02,0x00,0x00 give serial
         * 513, and a high bit set in byte 8 makes serial or uptime negative.
         */
        public DeviceInfo(byte[] payload)
        {
            super(payload);

            this.versionMajor = payload[2] & 0xFF;
            this.versionMinor = payload[3] & 0xFF;
            this.active = payload[4] != 0;
            this.serial = (payload[5] & 0xFF) |
                          ((payload[6] & 0xFF) << 8) |
                          ((payload[7] & 0xFF) << 16) |
                          ((payload[8] & 0xFF) << 24);
            this.uptime = (payload[9] & 0xFF) |
                        ((payload[10] & 0xFF) << 8) |
                        ((payload[11] & 0xFF) << 16) |
                        ((payload[12] & 0xFF) << 24);
            this.mode = payload[13] & 0xFF;
        }
    }

    public void readInfo(ResultCallback<DeviceInfo> callback)
    {
        // A new array is built on each call, so nothing is shared between requests.
        byte[] request = {
            0x08, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00
        };

        this.enqueueWithParser(request, 5, 1000, DeviceInfo.PARSER, callback);
    }

    public void readSerialNumber(ResultCallback<String> callback)
    {
        // On success the value comes from getDevice().getSerialNumber(), not from the decoded
        // DeviceInfo.
        this.readInfo(result -> callback.onComplete(
            result.isSuccess ? Result.success(getDevice().getSerialNumber()) : Result.failure(result.error)));
    }

    private static void deliverBatteryLevel(ResultCallback<Integer> callback,
                                            Result<BlockDataResponse> result)
    {
        if (result.isSuccess) {
            // The level is whatever BitmapUtil.countSet reports for the response bitmap.
            int level = BitmapUtil.countSet(result.value.bitmap);
            callback.onComplete(Result.success(level));
        } else {
            callback.onComplete(Result.failure(result.error));
        }
    }

    public void readBatteryLevel(ResultCallback<Integer> callback)
    {
        this.getGroupInfo(49, result -> deliverBatteryLevel(callback, result));
    }
}
