/*
 * Exposes one fixed cue list as a subtitle with a single event at time 0: there are no cues before
 * that time and the whole list from then on.
 */
package app.subtitle.decoder;

import static app.util.Assertions.checkArgument;

import java.util.Collections;
import java.util.List;

import app.subtitle.Subtitle;
import app.text.Cue;

final class SingleSubtitleSet implements Subtitle {
  private final List<Cue> cues;

  public SingleSubtitleSet(List<Cue> cues) {
    this.cues = cues;
  }

  @Override
  public int getNextEventTimeIndex(long timeUs) {
    // Index 0 is the next event only for negative times; from 0 on no later event exists, so the
    // result is -1.
    return timeUs < 0 ? 0 : -1;
  }

  @Override
  public long getEventTime(int index) {
    checkArgument(index == 0);
    return 0;
  }

  @Override
  public List<Cue> getCues(long timeUs) {
    return timeUs >= 0 ? cues : Collections.emptyList();
  }

  @Override
  public int getEventTimeCount() {
    return 1;
  }
}
