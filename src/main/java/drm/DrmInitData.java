package drm;

/** DRM initialisation data that a {@link media.Format} carries for its track; passed along as given. */
public final class DrmInitData {
}
