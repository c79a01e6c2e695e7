/*
 * Wraps a SingleSampleExtractor built for the "image/png" MIME type and exposes it as an
 * Extractor. sniff, init, read and seek pass their arguments and return values straight to that
 * single delegate, so detection and sample output follow its behaviour, while release has an empty
 * body and reaches nothing.
 */
package image.codec;

import java.io.IOException;

import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorInput;
import androidx.media3.extractor.ExtractorOutput;
import androidx.media3.extractor.PositionHolder;
import androidx.media3.extractor.SingleSampleExtractor;

/** Extracts PNG still images. */
public final class PngExtractor implements Extractor {

  private final SingleSampleExtractor delegate;

  public PngExtractor() {
    delegate = new SingleSampleExtractor(35152, 2, "image/png");
  }

  @Override
  public void seek(long position, long timeUs) {
    delegate.seek(position, timeUs);
  }

  @Override
  public void release() {}

  @Override
  public void init(ExtractorOutput output) {
    delegate.init(output);
  }

  @Override
  public int read(ExtractorInput input, PositionHolder seekPosition) throws IOException {
    return delegate.read(input, seekPosition);
  }

  @Override
  public boolean sniff(ExtractorInput input) throws IOException {
    return delegate.sniff(input);
  }
}
