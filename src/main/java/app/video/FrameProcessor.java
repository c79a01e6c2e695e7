package app.video;

import static app.util.Assertions.checkArgument;
import static app.util.Assertions.checkNotNull;
import static app.util.Assertions.checkStateNotNull;

import app.media.VideoFormat;
import app.util.LongArrayQueue;
import app.util.TimedValueQueue;

/** Processes and renders output frames with a {@link FrameReleaseController}. */
final class FrameProcessor {

  /** Callbacks from the {@link FrameProcessor}. */
  interface RendererCallbacks {

    /**
     * Called when the output frame is to be rendered to the output surface.
     *
     * @param releaseTimeNs The release time of the frame, in nanoseconds, or -1 to render it
     *     immediately.
     * @param presentationTimeUs The presentation time of the frame, in microseconds.
     * @param frameOffsetUs The frame offset setting to render with.
     * @param isFirstFrame Whether this is the first rendered frame.
     */
    void onFrameRendered(long releaseTimeNs, long presentationTimeUs, long frameOffsetUs, boolean isFirstFrame);

    /** Called when a frame is removed without being rendered. */
    void onFrameDropped();

    /**
     * Called before a frame is rendered with an updated format.
     *
     * @param format The format to render frames with.
     */
    void onFormatChanged(VideoFormat format);
  }

  /**
   * Sentinel for "no time", one above Long.MIN_VALUE.
   */
  private static final long TIME_UNSET = -9223372036854775807L;

  private final FrameReleaseController controller;
  private final TimedValueQueue<VideoFormat> formatQueue;
  private final TimedValueQueue<Long> offsetQueue;
  private final FrameReleaseController.FrameReleaseInfo timing;
  private final RendererCallbacks renderer;
  /**
   * Presentation times of pending frames, oldest first. render only ever handles the head entry.
   */
  private final LongArrayQueue presentationTimestampsUs;

  private VideoFormat outputFormat;
  private VideoFormat pendingFormat;
  private long lastFrameOffsetUs;
  private long lastRenderTimeUs;

  public FrameProcessor(RendererCallbacks renderer, FrameReleaseController controller) {
    this.renderer = renderer;
    this.controller = controller;
    timing = new FrameReleaseController.FrameReleaseInfo();
    formatQueue = new TimedValueQueue<>();
    offsetQueue = new TimedValueQueue<>();
    presentationTimestampsUs = new LongArrayQueue();
    outputFormat = VideoFormat.UNKNOWN;
    lastRenderTimeUs = TIME_UNSET;
  }

  /**
   * Removes the head frame without rendering it and reports it through onFrameDropped. Used for
   * drop and ignore results.
   */
  private void dropFrame() {
    checkStateNotNull(presentationTimestampsUs.remove());
    renderer.onFrameDropped();
  }

  /**
   * Empties the queue and returns its newest entry. The queue must not be empty.
   */
  private static <T> T takeLast(TimedValueQueue<T> queue) {
    checkArgument(queue.size() > 0);
    while (queue.size() > 1) {
      queue.pollFirst();
    }
    return checkNotNull(queue.pollFirst());
  }

  private boolean updateOffset(long presentationTimeUs) {
    Long offset = offsetQueue.pollFloor(presentationTimeUs);
    // The Long is unboxed here, so values are compared, not references. Only a different offset
    // counts as a change.
    if (offset != null && offset != lastFrameOffsetUs) {
      lastFrameOffsetUs = offset;
      return true;
    }
    return false;
  }

  private boolean updateFormat(long presentationTimeUs) {
    VideoFormat format = formatQueue.pollFloor(presentationTimeUs);
    // UNKNOWN and a repeat of the current format never count as a change.
    if (format == null || format.equals(VideoFormat.UNKNOWN) || format.equals(outputFormat)) {
      return false;
    }

    outputFormat = format;
    return true;
  }

  private void renderFrame(boolean renderImmediately) {
    long presentationTimeUs = checkStateNotNull(presentationTimestampsUs.remove());
    boolean formatChanged = updateFormat(presentationTimeUs);
    if (formatChanged) {
      renderer.onFormatChanged(outputFormat);
    }
    // An immediate release arrives here with renderImmediately true, since releaseTimeNs is still
    // TIME_UNSET for that result. -1 tells the renderer to show the frame at once.
    long releaseTimeNs = renderImmediately ? -1L : timing.getReleaseTimeNs();
    renderer.onFrameRendered(
        releaseTimeNs, presentationTimeUs, lastFrameOffsetUs, controller.onRendered());
  }

  /** Resets the processor to a state with no pending frames and keeps only the last queued values. */
  public void reset() {
    // Keeps only the newest offset, re-queued at time 0 so it applies to every later frame. A
    // pending format takes priority, and the format queue is then discarded.
    presentationTimestampsUs.clear();
    lastRenderTimeUs = TIME_UNSET;
    if (offsetQueue.size() > 0) {
      long lastOffset = takeLast(offsetQueue);
      offsetQueue.add(0L, lastOffset);
    }
    if (pendingFormat == null) {
      if (formatQueue.size() > 0) {
        pendingFormat = takeLast(formatQueue);
      }
    } else {
      formatQueue.clear();
    }
  }

  /**
   * Compares against the last frame rendered or discarded. False when no frame has been handled
   * since the last reset.
   */
  public boolean hasReleasedFrame(long presentationTimeUs) {
    return (lastRenderTimeUs != TIME_UNSET && lastRenderTimeUs >= presentationTimeUs);
  }

  /** Returns whether the controller is ready to release frames. */
  public boolean isReady() {
    return controller.isReadyToRelease(true);
  }

  /**
   * Queues a decoded frame for {@link #render}.
   *
   * @param presentationTimeUs The presentation time of the frame, in microseconds.
   */
  public void onFrameAvailable(long presentationTimeUs) {
    if (pendingFormat != null) {
      formatQueue.add(presentationTimeUs, pendingFormat);
      pendingFormat = null;
    }
    presentationTimestampsUs.add(presentationTimeUs);
  }

  /**
   * Queues the output {@code format} to render frames with from the given time.
   *
   * @param presentationTimeUs The presentation time of the first frame with the format, in
   *     microseconds.
   * @param format The format to render frames with.
   */
  public void queueFormat(long presentationTimeUs, VideoFormat format) {
    formatQueue.add(presentationTimeUs, format);
  }

  /**
   * Queues the {@code offset} to apply for frames in the given window.
   *
   * @param windowStartUs The window start time in microseconds (inclusive).
   * @param offsetUs The offset to apply to frames between {@code windowStartUs} and the next
   *     queued start time.
   */
  public void queueOffset(long windowStartUs, long offsetUs) {
    offsetQueue.add(windowStartUs, offsetUs);
  }

  /**
   * Renders to the current output surface, dropping and/or skipping frames as required.
   *
   * @param positionUs The current player position.
   * @param elapsedRealtimeUs {@code SystemClock.elapsedRealtime()} in microseconds, measured at the
   *     start of the current iteration of the rendering loop.
   */
  public void render(long positionUs, long elapsedRealtimeUs) {
    // Handles frames in order until the controller answers RELEASE_FRAME_NOT_DONE. Every other
    // result removes the head frame.
    while (!presentationTimestampsUs.isEmpty()) {
      long frameTimeUs = presentationTimestampsUs.element();
      // A new offset lowers the controller to joining, so frames wait until the position reaches
      // lastFrameOffsetUs.
      if (updateOffset(frameTimeUs)) {
        controller.onJoining();
      }

      int result =
        controller.releaseFrame(
          frameTimeUs,
          positionUs,
          elapsedRealtimeUs,
          lastFrameOffsetUs,
          /* isLastFrame= */ false,
          timing);
      switch (result) {
        case FrameReleaseController.RELEASE_FRAME_NOT_DONE -> {
          return;
        }
        case FrameReleaseController.RELEASE_FRAME_IMMEDIATELY,
          FrameReleaseController.RELEASE_FRAME_SCHEDULE -> {
          lastRenderTimeUs = frameTimeUs;
          renderFrame(result == FrameReleaseController.RELEASE_FRAME_IMMEDIATELY);
        }
        case FrameReleaseController.RELEASE_FRAME_DROP,
          FrameReleaseController.RELEASE_FRAME_DROP_TO_KEYFRAME,
          FrameReleaseController.RELEASE_FRAME_IGNORE -> {

          lastRenderTimeUs = frameTimeUs;
          dropFrame();
        }
        default -> {
          throw new IllegalStateException(String.valueOf(result));
        }
      }
    }
  }

  /**
   * Sets the playback rate.
   *
   * @param speed The factor by which playback is sped up.
   */
  public void setPlaybackRate(float speed) {
    // The rate must be positive because adjustReleaseTime divides by it.
    checkArgument(speed > 0f);
    controller.setPlaybackRate(speed);
  }
}
