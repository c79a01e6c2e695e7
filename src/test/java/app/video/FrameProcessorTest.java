/*
 * Tests FrameProcessor and FrameReleaseController together, with the test class itself acting as
 * the clock, the frame release listener and the renderer callbacks. nowMs drives both clock
 * readings, and the ignore, drop and force fields choose the listener's answers, so each case is
 * set up by assigning fields before a call. Renderer callbacks append strings to events, letting
 * tests assert the exact order of format changes, rendered frames and drops. A rendered frame is
 * logged as release time in nanoseconds, frame time, offset and whether it is the first of a join.
 */
package app.video;

import static app.video.FrameReleaseController.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.media.VideoFormat;
import app.util.Clock;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

public class FrameProcessorTest implements FrameReleaseListener, Clock, FrameProcessor.RendererCallbacks {

    private long nowMs;
    private boolean ignore;
    private boolean drop;
    private boolean force;
    private final List<String> events = new ArrayList<>();
    /**
     * Reused output of releaseFrame; after a scheduled release it holds the chosen release time.
     */
    private final FrameReleaseInfo info = new FrameReleaseInfo();

    @Override public boolean shouldIgnoreFrame(long us, long positionUs, long elapsedUs, boolean last, boolean skip) {
        return ignore;
    }

    @Override public boolean shouldDropFrame(long releaseTimeUs, long elapsedRealtimeUs, boolean isLastFrame) {
        return drop;
    }

    @Override public boolean shouldForceReleaseFrame(long releaseTimeUs, long elapsedSinceStartUs) {
        return force;
    }

    /**
     * Both readings come from nowMs, so they always describe the same instant: nowMs 10 gives
     * 10_000_000 ns and 10 ms.
     */
    @Override public long nanoTime() {
        return nowMs * 1_000_000;
    }

    @Override public long elapsedRealtime() {
        return nowMs;
    }

    @Override public void onFrameRendered(long releaseTimeNs, long timeUs, long offsetUs, boolean first) {
        events.add(releaseTimeNs + " " + timeUs + " " + offsetUs + " " + first);
    }

    @Override public void onFrameDropped() {
        events.add("reset");
    }

    @Override public void onFormatChanged(VideoFormat format) {
        events.add(format.width + "x" + format.height);
    }

    /**
     * setClock makes nowMs the controller's only time source, so time moves only when a test
     * assigns it.
     */
    private FrameReleaseController controller(long allowedJoiningTimeMs) {
        FrameReleaseController controller = new FrameReleaseController(null, this, allowedJoiningTimeMs);
        controller.setClock(this);
        return controller;
    }

    @Test
    public void pendingFramesAreReleasedScheduledHeldAndDropped() {
        FrameReleaseController controller = controller(0);
        FrameProcessor processor = new FrameProcessor(this, controller);
        // Before onStarted the first frame is held: render releases nothing and the processor is
        // not ready.
        processor.onFrameAvailable(0);
        processor.render(0, 0);
        assertTrue(events.isEmpty());
        assertFalse(processor.isReady());

        controller.onStarted();
        // Once started, the first frame is released at once, logged with release time -1 and the
        // first flag set.
        processor.render(0, 0);
        assertEquals(List.of("-1 0 0 true"), events);
        assertTrue(processor.isReady());

        processor.onFrameAvailable(40_000);
        processor.onFrameAvailable(200_000);
        processor.onFrameAvailable(210_000);
        // At position 10_000 µs and nowMs 0 the 40_000 µs frame is scheduled 30_000 µs ahead,
        // logged as 30000000 ns, while the 200_000 and 210_000 µs frames stay pending.
        processor.render(10_000, 0);
        assertEquals(List.of("-1 0 0 true", "30000000 40000 0 false"), events);
        assertTrue(processor.hasReleasedFrame(40_000));

        drop = true;
        // With drop set, both pending frames are dropped in a single render, each reported through
        // onFrameDropped.
        processor.render(10_000, 0);
        assertEquals(List.of("reset", "reset"), events.subList(2, 4));

        // A new offset makes the next frame the first of a join.
        drop = false;
        processor.queueOffset(300_000, 1_000_000);
        processor.onFrameAvailable(300_000);
        // At position 290_000 µs the 300_000 µs frame is due 10 ms ahead, logged as 10000000 ns
        // with the queued offset 1_000_000.
        processor.render(290_000, 0);
        assertEquals("10000000 300000 1000000 true", events.get(4));
    }

    @Test
    public void formatsAreReportedBeforeTheirFrames() {
        FrameReleaseController controller = controller(0);
        controller.onStarted();
        FrameProcessor processor = new FrameProcessor(this, controller);
        // Each format is reported just before the frame queued at its time, so formats and frames
        // interleave in the log.
        processor.queueFormat(0, new VideoFormat(640, 480));
        processor.onFrameAvailable(0);
        processor.render(0, 0);
        processor.queueFormat(40_000, new VideoFormat(1280, 720));
        processor.onFrameAvailable(40_000);
        processor.render(10_000, 0);
        // The frame the next format was queued for is dropped by a reset.
        processor.queueFormat(200_000, new VideoFormat(1920, 1080));
        processor.onFrameAvailable(200_000);
        // Although reset discards the 200_000 µs frame, its 1920x1080 format is still reported
        // before the next frame, which is scheduled 10 ms ahead of position 200_000.
        processor.reset();
        processor.onFrameAvailable(210_000);
        processor.render(200_000, 0);
        assertEquals(List.of("640x480", "-1 0 0 true", "1280x720", "30000000 40000 0 false",
                "1920x1080", "10000000 210000 0 false"), events);
    }

    /** Decides a frame at frameUs for the given position, with elapsedRealtime sampled now. */
    private int decide(FrameReleaseController c, long frameUs, long positionUs, long streamStartUs) {
        return c.releaseFrame(frameUs, positionUs, nowMs * 1000, streamStartUs, false, info);
    }

    @Test
    public void controllerDecidesEachFrame() {
        FrameReleaseController c = controller(100);
        // Before onStarted every frame is not done; after start and a first render, a frame 10 µs
        // ahead at nowMs 0 is still not done.
        assertEquals(RELEASE_FRAME_NOT_DONE, decide(c, 0, 0, 0));
        c.onStarted();
        c.onRendered();
        assertEquals(RELEASE_FRAME_NOT_DONE, decide(c, 10, 0, 0));
        c.setPlaybackRate(2f);
        nowMs = 10;
        // At rate 2 the 60_000 µs between frame and position take 30_000 µs; with elapsedRealtime
        // sampled at 0 and the clock at 10 ms, the reported 20_000 matches 30_000 minus the 10_000
        // already passed.
        assertEquals(RELEASE_FRAME_SCHEDULE, c.releaseFrame(70_000, 10_000, 0, 0, false, info));
        assertEquals(20_000, info.getReleaseTimeUs());

        // The listener's answers are checked in turn: force gives an immediate release, drop a
        // drop, and ignore outranks drop, which is still set.
        force = true;
        assertEquals(RELEASE_FRAME_IMMEDIATELY, decide(c, 70_000, 10_000, 0));
        force = false;
        drop = true;
        assertEquals(RELEASE_FRAME_DROP, decide(c, 70_000, 10_000, 0));
        ignore = true;
        assertEquals(RELEASE_FRAME_IGNORE, decide(c, 70_000, 10_000, 0));
        ignore = false;

        // drop is still set here; once setJoiningDeadline(false) is called the same frame asks to
        // drop up to the keyframe instead of a single drop.
        c.setJoiningDeadline(false);
        assertEquals(RELEASE_FRAME_DROP_TO_KEYFRAME, decide(c, 70_000, 10_000, 0));
        assertTrue(c.isReadyToRelease(true));

        // After onJoining with a stream start of 20_000 µs, a frame is dropped while the position
        // is before that start and released immediately once the position reaches it, although
        // drop is still set.
        c.onJoining();
        assertEquals(RELEASE_FRAME_DROP, decide(c, 70_000, 10_000, 20_000));
        assertEquals(RELEASE_FRAME_IMMEDIATELY, decide(c, 70_000, 20_000, 20_000));
    }
}
