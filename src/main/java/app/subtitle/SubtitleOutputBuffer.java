package app.subtitle;

import app.decoder.OutputBuffer;

/** A decoded {@link Subtitle} and the time of its input. */
public abstract class SubtitleOutputBuffer extends OutputBuffer {

  public long timeUs;
  public Subtitle subtitle;
  public long subsampleOffsetUs;

  public void setContent(long timeUs, Subtitle subtitle, long subsampleOffsetUs) {
    this.timeUs = timeUs;
    this.subtitle = subtitle;
    this.subsampleOffsetUs = subsampleOffsetUs;
  }

  @Override
  public void clear() {
    super.clear();
    subtitle = null;
  }
}
