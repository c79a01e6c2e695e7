package app.video;

import android.content.Context;
import android.view.Surface;

import app.util.Clock;
import app.util.Util;

/** Decides when and how video frames are released to the output surface. */
public final class FrameReleaseController {

  /**
   * Sentinel for "no time", one above Long.MIN_VALUE. Fields are reset to it rather than to zero,
   * because zero is a real position.
   */
  private static final long TIME_UNSET = -9223372036854775807L;

  /** Decides what happens to frames that are not released immediately. */
  public interface FrameReleaseListener {

    /**
     * Consulted only after the frame was not released immediately, playback has started and the
     * position has moved past the first one seen. A true result wins over dropping.
     */
    boolean shouldIgnoreFrame(
        long releaseTimeUs,
        long positionUs,
        long elapsedRealtimeUs,
        boolean isLastFrame,
        boolean treatDropAsSkip);

    /**
     * Consulted only when shouldIgnoreFrame returned false. When a join deadline is set and not
     * pending, a true result becomes RELEASE_FRAME_DROP_TO_KEYFRAME instead of RELEASE_FRAME_DROP.
     */
    boolean shouldDropFrame(long releaseTimeUs, long elapsedRealtimeUs, boolean isLastFrame);

    /**
     * Consulted only in RELEASE_STATE_STARTED while started. elapsedSinceStartUs counts from the
     * latest onStarted or onRendered call, and a true result releases the frame immediately.
     */
    boolean shouldForceReleaseFrame(long releaseTimeUs, long elapsedSinceStartUs);
  }

  /** A helper class that tells how to release a frame. */
  public static class FrameReleaseInfo {
    private long releaseTimeUs = TIME_UNSET;
    private long releaseTimeNs = TIME_UNSET;

    /**
     * Runs at the start of every releaseFrame so no value carries over from the previous frame.
     * releaseTimeNs stays TIME_UNSET when releaseFrame returns before the nanosecond step.
     */
    private void resetForNextFrame() {
      releaseTimeUs = TIME_UNSET;
      releaseTimeNs = TIME_UNSET;
    }

    /** Returns the release time for this frame, in microseconds. */
    public long getReleaseTimeUs() {
      return releaseTimeUs;
    }

    /** Returns the release time for this frame, in nanoseconds. */
    public long getReleaseTimeNs() {
      return releaseTimeNs;
    }
  }

  private final FrameReleaseListener listener;
  private final FrameReleaseHelper frameReleaseHelper;

  private final long allowedJoiningTimeMs;
  /**
   * Holds one of RELEASE_STATE_*. Their numeric order matters because limitReleaseState keeps the
   * lower of two states.
   */
  private int releaseState;
  private boolean joiningPending;
  private long joiningDeadlineMs;
  private long startPositionUs;
  private long lastReleaseTimeUs;
  private long earliestTimeUs;
  private float playbackRate;
  private boolean started;
  private Clock clock;

  public FrameReleaseController(
      Context context, FrameReleaseListener listener, long allowedJoiningTimeMs) {
    this.listener = listener;
    this.allowedJoiningTimeMs = allowedJoiningTimeMs;
    this.frameReleaseHelper = new FrameReleaseHelper(context);
    releaseState = RELEASE_STATE_NOT_STARTED;
    earliestTimeUs = TIME_UNSET;
    lastReleaseTimeUs = TIME_UNSET;
    joiningDeadlineMs = TIME_UNSET;
    playbackRate = 1.0f;
    clock = Clock.DEFAULT;
  }

  public void allowReleaseFirstFrameBeforeStarted() {
    if (releaseState == RELEASE_STATE_NOT_STARTED) {
      releaseState = RELEASE_STATE_INITIALIZED;
    }
  }

  /**
   * Returns the {@code RELEASE_FRAME_*} action for the frame and fills in {@code
   * frameReleaseInfo}.
   */
  public int releaseFrame(
      long framePresentationTimeUs,
      long positionUs,
      long elapsedRealtimeUs,
      long outputStreamStartPositionUs,
      boolean isLastFrame,
      FrameReleaseInfo frameReleaseInfo) {

    frameReleaseInfo.resetForNextFrame();

    // The first position seen after construction or onReset. While the position still equals it,
    // frames are held back as RELEASE_FRAME_NOT_DONE.
    if (earliestTimeUs == TIME_UNSET) {
      earliestTimeUs = positionUs;
    }
    // A frame retried after RELEASE_FRAME_NOT_DONE has the same time, so the timing helper
    // advances only once per frame.
    if (lastReleaseTimeUs != framePresentationTimeUs) {
      frameReleaseHelper.onNextFrame(framePresentationTimeUs);
      lastReleaseTimeUs = framePresentationTimeUs;
    }

    // At this point the value is how early the frame is relative to now, not an absolute time.
    frameReleaseInfo.releaseTimeUs =
        adjustReleaseTime(positionUs, elapsedRealtimeUs, framePresentationTimeUs);

    if (shouldReleaseImmediately(
        positionUs, frameReleaseInfo.releaseTimeUs, outputStreamStartPositionUs)) {
      return RELEASE_FRAME_IMMEDIATELY;
    }

    if (!started || positionUs == earliestTimeUs) {
      return RELEASE_FRAME_NOT_DONE;
    }

    // Compute the buffer's desired release time in nanoseconds.
    long systemTimeNs = clock.nanoTime();
    // Turns the early offset into an absolute nanosecond time for the helper, then derives the
    // offset back from the adjusted result. Example: 10,000 us early at nanoTime 5,000,000,000
    // gives 5,010,000,000 ns before adjustment.
    frameReleaseInfo.releaseTimeNs =
        frameReleaseHelper.adjustReleaseTime(frameReleaseInfo.releaseTimeUs * 1000 + systemTimeNs);
    frameReleaseInfo.releaseTimeUs = (frameReleaseInfo.releaseTimeNs - systemTimeNs) / 1000;

    // Same condition that makes shouldReleaseImmediately return false: a join deadline is set and
    // the join is not pending.
    boolean treatDropAsSkip = joiningDeadlineMs != TIME_UNSET && !joiningPending;

    boolean shouldIgnoreFrame =
        listener.shouldIgnoreFrame(
            frameReleaseInfo.releaseTimeUs,
            positionUs,
            elapsedRealtimeUs,
            isLastFrame,
            treatDropAsSkip);
    if (shouldIgnoreFrame) {
      return RELEASE_FRAME_IGNORE;
    }

    boolean shouldDropFrame =
        listener.shouldDropFrame(frameReleaseInfo.releaseTimeUs, elapsedRealtimeUs, isLastFrame);
    if (shouldDropFrame) {
      return treatDropAsSkip ? RELEASE_FRAME_DROP_TO_KEYFRAME : RELEASE_FRAME_DROP;
    }

    // Frames more than 50,000 us (50 ms) early are left for a later call. Nearer ones are
    // scheduled at releaseTimeNs.
    return (frameReleaseInfo.releaseTimeUs > 50_000)
        ? RELEASE_FRAME_NOT_DONE
        : RELEASE_FRAME_SCHEDULE;
  }

  /**
   * Ready once the state is STARTED and the caller reports ready, which also clears any join
   * deadline. Otherwise ready only until the join deadline passes, and the deadline is then
   * cleared.
   */
  public boolean isReadyToRelease(boolean isReadyToRendererRelease) {
    if (isReadyToRendererRelease && releaseState == RELEASE_STATE_STARTED) {
      joiningDeadlineMs = TIME_UNSET;
      return true;
    }

    if (joiningDeadlineMs == TIME_UNSET) {
      return false;
    }
    if (clock.elapsedRealtime() < joiningDeadlineMs) {
      return true;
    }
    joiningDeadlineMs = TIME_UNSET;
    return false;
  }

  /**
   * A zero or negative allowedJoiningTimeMs sets no deadline, so readiness then rests only on the
   * release state.
   */
  public void setJoiningDeadline(boolean isJoining) {
    joiningPending = isJoining;
    joiningDeadlineMs =
        allowedJoiningTimeMs > 0 ? (clock.elapsedRealtime() + allowedJoiningTimeMs) : TIME_UNSET;
  }

  public void onFlushed() {
    limitReleaseState(RELEASE_STATE_NOT_STARTED);
  }

  /**
   * Unlike limitReleaseState, this overwrites the state and can raise it from NOT_STARTED.
   */
  public void setReleaseEnabled(boolean releaseEnabled) {
    releaseState = releaseEnabled ? RELEASE_STATE_INITIALIZED : RELEASE_STATE_NOT_STARTED;
  }

  /** Marks a frame as rendered and returns whether it is the first one since the state was lowered. */
  public boolean onRendered() {
    // True for the first frame rendered after the state was lowered. It also restarts the time
    // measured for shouldForceReleaseFrame.
    boolean shouldNotifyRendered = releaseState != RELEASE_STATE_STARTED;
    releaseState = RELEASE_STATE_STARTED;
    startPositionUs = Util.msToUs(clock.elapsedRealtime());
    return shouldNotifyRendered;
  }

  public void onJoining() {
    limitReleaseState(RELEASE_STATE_JOINING);
  }

  public void onStarted() {
    started = true;
    startPositionUs = Util.msToUs(clock.elapsedRealtime());
    frameReleaseHelper.onStarted();
  }

  public void onStopped() {
    started = false;
    joiningDeadlineMs = TIME_UNSET;
    frameReleaseHelper.onStopped();
  }

  public void onReset() {
    frameReleaseHelper.onPositionReset();
    lastReleaseTimeUs = TIME_UNSET;
    earliestTimeUs = TIME_UNSET;
    limitReleaseState(RELEASE_STATE_INITIALIZED);
    joiningDeadlineMs = TIME_UNSET;
  }

  public void setFrameLimit(int frameLimit) {
    frameReleaseHelper.setFrameRateStrategy(frameLimit);
  }

  public void setClock(Clock clock) {
    this.clock = clock;
  }

  public void setPlaybackSpeed(float speed) {
    frameReleaseHelper.setPlaybackSpeed(speed);
  }

  public void setOutputSurface(Surface outputSurface) {
    frameReleaseHelper.onSurfaceChanged(outputSurface);
    limitReleaseState(RELEASE_STATE_INITIALIZED);
  }

  public void setPlaybackRate(float playbackRate) {
    // Exact float comparison; an equal rate skips the helper call.
    if (playbackRate == this.playbackRate) {
      return;
    }
    this.playbackRate = playbackRate;
    frameReleaseHelper.setPlaybackRate(playbackRate);
  }

  /**
   * Only ever lowers the state; raising it takes allowReleaseFirstFrameBeforeStarted, onRendered or
   * setReleaseEnabled.
   */
  private void limitReleaseState(int maxAllowedReleaseState) {
    releaseState = Math.min(releaseState, maxAllowedReleaseState);
  }

  private long adjustReleaseTime(
      long positionUs, long elapsedRealtimeUs, long framePresentationTimeUs) {
    // Scaled by the playback rate: a frame 100,000 us ahead at rate 2.0 is 50,000 us of wall time
    // away.
    long earlyUs = (long) ((framePresentationTimeUs - positionUs) / ((double) playbackRate));

    // Subtracts the wall time that passed since elapsedRealtimeUs was sampled, so a frame handled
    // late in the loop appears less early.
    if (started) {
      earlyUs -= Util.msToUs(clock.elapsedRealtime()) - elapsedRealtimeUs;
    }

    return earlyUs;
  }

  private boolean shouldReleaseImmediately(
      long positionUs, long releaseTimeUs, long outputStreamStartPositionUs) {
    if (joiningDeadlineMs != TIME_UNSET && !joiningPending) {
      return false;
    }
    // NOT_STARTED releases at once only after onStarted, INITIALIZED always does, and JOINING does
    // once the position reaches the stream start.
    switch (releaseState) {
      case RELEASE_STATE_NOT_STARTED:
        return started;
      case RELEASE_STATE_INITIALIZED:
        return true;
      case RELEASE_STATE_JOINING:
        return positionUs >= outputStreamStartPositionUs;
      case RELEASE_STATE_STARTED:
        long elapsedSinceStartOfPlayoutUs =
            Util.msToUs(clock.elapsedRealtime()) - startPositionUs;
        return started && listener.shouldForceReleaseFrame(releaseTimeUs, elapsedSinceStartOfPlayoutUs);
      default:
        throw new IllegalStateException();
    }
  }

  /**
   * Ordered low to high; limitReleaseState relies on this order.
   */
  private static final int RELEASE_STATE_NOT_STARTED = 0;
  private static final int RELEASE_STATE_INITIALIZED = 1;
  private static final int RELEASE_STATE_JOINING = 2;
  private static final int RELEASE_STATE_STARTED = 3;

  /** The frame should be released to its surface immediately. */
  public static final int RELEASE_FRAME_IMMEDIATELY = 0;

  /** The frame should be released to its surface at its release time. */
  public static final int RELEASE_FRAME_SCHEDULE = 1;

  /** The frame should be skipped because a join is in progress. */
  public static final int RELEASE_FRAME_DROP_TO_KEYFRAME = 3;

  /** The frame should be dropped. */
  public static final int RELEASE_FRAME_DROP = 2;

  /** Returned when {@link FrameReleaseListener#shouldIgnoreFrame} is true. */
  public static final int RELEASE_FRAME_IGNORE = 4;

  /** The frame cannot be handled yet and should be tried again later. */
  public static final int RELEASE_FRAME_NOT_DONE = 5;
}
