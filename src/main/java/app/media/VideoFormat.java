/*
 * An immutable width and height pair compared by value, so formats of the same size are equal and
 * hash alike.
 */
package app.media;

/** The size of video frames; UNKNOWN before one is known. */
public final class VideoFormat {

  public static final VideoFormat UNKNOWN = new VideoFormat(0, 0);

  public final int width;
  public final int height;

  public VideoFormat(int width, int height) {
    this.width = width;
    this.height = height;
  }

  @Override
  public boolean equals(Object obj) {
    return obj instanceof VideoFormat
        && ((VideoFormat) obj).width == width
        && ((VideoFormat) obj).height == height;
  }

  @Override
  public int hashCode() {
    // For 640 by 480 this gives 31 * 640 + 480 = 20320.
    return 31 * width + height;
  }
}
