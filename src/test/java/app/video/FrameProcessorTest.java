package app.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.media.VideoFormat;
import app.util.Clock;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

public class FrameProcessorTest {

    private long nowMs;
    private boolean force;
    private boolean drop;
    private boolean ignore;
    private final List<String> events = new ArrayList<>();

    private FrameReleaseController controller(long allowedJoiningTimeMs) {
        FrameReleaseController controller = new FrameReleaseController(null,
                new FrameReleaseController.FrameReleaseListener() {
                    @Override
                    public boolean shouldForceRelease(long releaseTimeUs, long positionUs,
                            long elapsedRealtimeUs, boolean isLastFrame, boolean treatDropAsSkip) {
                        return force;
                    }

                    @Override
                    public boolean shouldDropFrame(long releaseTimeUs, long elapsedRealtimeUs,
                            boolean isLastFrame) {
                        return drop;
                    }

                    @Override
                    public boolean shouldIgnoreFrame(long releaseTimeUs, long elapsedSinceStartUs) {
                        return ignore;
                    }
                }, allowedJoiningTimeMs);
        controller.setClock(new Clock() {
            @Override
            public long nanoTime() {
                return nowMs * 1_000_000;
            }

            @Override
            public long elapsedRealtime() {
                return nowMs;
            }
        });
        return controller;
    }

    private FrameProcessor processor(FrameReleaseController controller) {
        return new FrameProcessor(new FrameProcessor.RendererCallbacks() {
            @Override
            public void onFrameRendered(long releaseTimeNs, long presentationTimeUs,
                    long frameOffsetUs, boolean isFirstFrame) {
                events.add(releaseTimeNs + " " + presentationTimeUs + " " + frameOffsetUs + " " + isFirstFrame);
            }

            @Override
            public void onRendererReset() {
                events.add("reset");
            }

            @Override
            public void onFormatChanged(VideoFormat format) {
                events.add("format");
            }
        }, controller);
    }

    @Test
    public void pendingFramesAreReleasedScheduledHeldAndDropped() {
        FrameReleaseController controller = controller(0);
        FrameProcessor processor = processor(controller);
        processor.onFrameAvailable(0);
        processor.render(0, 0);
        assertTrue(events.isEmpty());
        assertFalse(processor.isReady());

        controller.onEnabled();
        processor.render(0, 0);
        assertEquals(List.of("-1 0 0 true"), events);
        assertTrue(processor.isReady());

        processor.onFrameAvailable(40_000);
        processor.onFrameAvailable(200_000);
        processor.onFrameAvailable(210_000);
        processor.render(10_000, 0);
        assertEquals("30000000 40000 0 false", events.get(1));
        assertEquals(2, events.size());
        assertTrue(processor.isLastFrameBefore(40_000));

        drop = true;
        processor.render(10_000, 0);
        assertEquals(List.of("reset", "reset"), events.subList(2, 4));

        // A new offset makes the next frame the first of a join.
        drop = false;
        processor.queueOffset(300_000, 1_000_000);
        processor.onFrameAvailable(300_000);
        processor.render(290_000, 0);
        assertEquals("10000000 300000 1000000 true", events.get(4));
    }

    @Test
    public void resetKeepsOnlyTheNewestOffset() {
        FrameReleaseController controller = controller(0);
        controller.setReleaseEnabled(true);
        FrameProcessor processor = processor(controller);
        processor.queueOffset(0, 5);
        processor.queueOffset(100, 7);
        processor.onFrameAvailable(30);
        processor.reset();
        assertFalse(processor.isLastFrameBefore(0));
        processor.render(0, 0);
        assertTrue(events.isEmpty());
        processor.onFrameAvailable(50);
        processor.render(0, 0);
        assertEquals(List.of("-1 50 7 true"), events);
    }

    @Test
    public void controllerDecidesEachFrame() {
        FrameReleaseController controller = controller(100);
        FrameReleaseController.FrameReleaseInfo info = new FrameReleaseController.FrameReleaseInfo();
        assertEquals(FrameReleaseController.RELEASE_FRAME_NOT_DONE, controller.releaseFrame(0, 0, 0, 0, false, info));
        controller.onEnabled();
        controller.onRendered();
        assertEquals(FrameReleaseController.RELEASE_FRAME_NOT_DONE, controller.releaseFrame(10, 0, 0, 0, false, info));

        assertEquals(FrameReleaseController.RELEASE_FRAME_SCHEDULE, controller.releaseFrame(50_000, 10_000, 0, 0, false, info));
        assertEquals(40_000, info.getReleaseTimeUs());
        assertEquals(40_000_000, info.getReleaseTimeNs());
        assertEquals(FrameReleaseController.RELEASE_FRAME_NOT_DONE, controller.releaseFrame(70_000, 10_000, 0, 0, false, info));
        controller.setPlaybackRate(2f);
        assertEquals(FrameReleaseController.RELEASE_FRAME_SCHEDULE, controller.releaseFrame(70_000, 10_000, 0, 0, false, info));
        assertEquals(30_000, info.getReleaseTimeUs());
        nowMs = 10;
        assertEquals(FrameReleaseController.RELEASE_FRAME_SCHEDULE, controller.releaseFrame(70_000, 10_000, 0, 0, false, info));
        assertEquals(20_000, info.getReleaseTimeUs());

        ignore = true;
        assertEquals(FrameReleaseController.RELEASE_FRAME_IMMEDIATELY, controller.releaseFrame(70_000, 10_000, 0, 0, false, info));
        ignore = false;
        drop = true;
        assertEquals(FrameReleaseController.RELEASE_FRAME_DROP, controller.releaseFrame(70_000, 10_000, 0, 0, false, info));
        force = true;
        assertEquals(FrameReleaseController.RELEASE_FRAME_FORCE, controller.releaseFrame(70_000, 10_000, 0, 0, false, info));
        force = false;

        controller.setJoiningDeadline(false);
        assertEquals(FrameReleaseController.RELEASE_FRAME_DROP_TO_KEYFRAME, controller.releaseFrame(70_000, 10_000, 0, 0, false, info));
        assertTrue(controller.isReadyToRelease(false));
        nowMs = 110;
        assertFalse(controller.isReadyToRelease(false));
        assertTrue(controller.isReadyToRelease(true));

        controller.onJoining();
        assertEquals(FrameReleaseController.RELEASE_FRAME_DROP, controller.releaseFrame(70_000, 10_000, 100_000, 20_000, false, info));
        assertEquals(FrameReleaseController.RELEASE_FRAME_IMMEDIATELY, controller.releaseFrame(70_000, 20_000, 100_000, 20_000, false, info));
        controller.onDisabled();
        controller.onFlushed();
        assertEquals(FrameReleaseController.RELEASE_FRAME_NOT_DONE, controller.releaseFrame(70_000, 30_000, 100_000, 0, false, info));
    }
}
