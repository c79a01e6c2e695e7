package app.text;

/** A piece of subtitle text. */
public final class Cue {

  public final CharSequence text;

  public Cue(CharSequence text) {
    this.text = text;
  }
}
