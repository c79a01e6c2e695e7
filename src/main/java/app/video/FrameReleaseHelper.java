package app.video;

import android.content.Context;
import android.view.Surface;

/**
 * Adjusts frame release times for {@link FrameReleaseController}. Plainest form: nothing is known
 * of the display's refresh timing, so release times pass unadjusted and the hooks that would feed
 * such timing do nothing.
 */
final class FrameReleaseHelper {

  FrameReleaseHelper(Context context) {}

  /** Returns the time at which to release a frame due at releaseTimeNs. */
  long adjustReleaseTime(long releaseTimeNs) {
    return releaseTimeNs;
  }

  void onNextFrame(long framePresentationTimeUs) {}

  void onStarted() {}

  void onStopped() {}

  void onPositionReset() {}

  void onSurfaceChanged(Surface surface) {}

  void setFrameRateStrategy(int frameRateStrategy) {}

  void setPlaybackSpeed(float playbackSpeed) {}

  void setPlaybackRate(float playbackRate) {}
}
