package app.subtitle;

/**
 * Decodes subtitle input buffers into output buffers: dequeueInput, fill it, queueInput; then
 * dequeueOutput, read it, release it.
 */
public interface SubtitleDecoder {

  /** Outputs are handed out for inputs up to this time. */
  void setStreamOffset(long streamOffsetUs);

  /** Inputs before this time are dropped undecoded. */
  void setMinimumTimeUs(long timeUs);

  SubtitleInputBuffer dequeueInput();

  void queueInput(SubtitleInputBuffer buffer);

  SubtitleOutputBuffer dequeueOutput();

  void flush();

  void release();
}
