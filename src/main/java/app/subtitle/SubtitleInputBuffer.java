package app.subtitle;

import app.decoder.Buffer;

/** Encoded subtitle data at a time. */
public class SubtitleInputBuffer extends Buffer {

  public long timeUs;

  @Override
  public void clear() {
    super.clear();
    timeUs = 0;
  }
}
