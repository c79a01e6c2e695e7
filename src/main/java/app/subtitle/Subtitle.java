package app.subtitle;

import java.util.List;

import app.text.Cue;

/** Cues that change at a sorted list of event times. */
public interface Subtitle {

  /** Index of the first event after timeUs, or -1 when there is none. */
  int getNextEventTimeIndex(long timeUs);

  int getEventTimeCount();

  long getEventTime(int index);

  /** The cues shown at timeUs. */
  List<Cue> getCues(long timeUs);
}
