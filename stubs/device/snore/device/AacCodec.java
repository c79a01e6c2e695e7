// Stand-in for the AAC encoder: Robolectric's MediaCodec encoder hook (not real AAC).
package snore.device;

import android.media.MediaFormat;

import java.nio.ByteBuffer;

import org.robolectric.shadows.ShadowMediaCodec;

/**
 * Stand-in for the AAC encoder: Robolectric's MediaCodec encoder hook. It does not make AAC: each
 * 16-bit little-endian sample becomes its high byte.
 */
public class AacCodec implements ShadowMediaCodec.CodecConfig.Codec {
    public static void install() {
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC,
                new ShadowMediaCodec.CodecConfig(8192, 4096, new AacCodec()));
    }

    @Override
    public void process(ByteBuffer in, ByteBuffer out) {
        while (in.remaining() >= 2) {
            in.get();
            out.put(in.get());
        }
    }
}
