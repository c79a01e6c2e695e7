/*
 * Holds one track's description in final fields. Builder collects the values: each setter stores
 * one value and returns the builder for chaining, and build copies all seven values into a new
 * Format. Numbers that are never set stay -1 and references stay null.
 */
package media;

import drm.DrmInitData;

/** Describes a media track: its id, sample type, bitrate, audio layout, DRM data and language. */
public final class Format {

  public final String id;
  public final String sampleMimeType;
  public final int bitrate;
  public final int channelCount;
  public final int sampleRate;
  public final DrmInitData drmInitData;
  public final String language;

  /**
   * Private, so Builder.build is the only way to make a Format. Values are copied, so a builder
   * changed afterwards leaves a built Format as it was; the DrmInitData object itself is shared.
   */
  private Format(Builder builder) {
    id = builder.id;
    sampleMimeType = builder.sampleMimeType;
    bitrate = builder.bitrate;
    channelCount = builder.channelCount;
    sampleRate = builder.sampleRate;
    drmInitData = builder.drmInitData;
    language = builder.language;
  }

  /** Collects the values of a {@link Format}; numbers not set stay -1. */
  public static final class Builder {
    private String id;
    private String sampleMimeType;
    private int bitrate = -1;
    private int channelCount = -1;
    private int sampleRate = -1;
    private DrmInitData drmInitData;
    private String language;

    public Builder setId(String id) {
      this.id = id;
      return this;
    }

    public Builder setSampleMimeType(String sampleMimeType) {
      this.sampleMimeType = sampleMimeType;
      return this;
    }

    public Builder setBitrate(int bitrate) {
      this.bitrate = bitrate;
      return this;
    }

    public Builder setChannelCount(int channelCount) {
      this.channelCount = channelCount;
      return this;
    }

    public Builder setSampleRate(int sampleRate) {
      this.sampleRate = sampleRate;
      return this;
    }

    public Builder setDrmInitData(DrmInitData drmInitData) {
      this.drmInitData = drmInitData;
      return this;
    }

    public Builder setLanguage(String language) {
      this.language = language;
      return this;
    }

    /**
     * Each call makes a new Format from the current values, so one builder can produce several
     * Formats that differ in a single setter.
     */
    public Format build() {
      return new Format(this);
    }
  }
}
