/*
 * Steps through an animation of frame ids, holding each frame for its own number of ticks, with a
 * per-frame offset pair. advance counts the current frame's ticks down and moves on when they
 * reach zero; it wraps to frame 0 only when looping. isFinished reports the last frame with no
 * ticks left. The null-id constructor builds one frame 0 with zero delay, which is finished at
 * once. copy shares the arrays, and release clears only that instance's references.
 */
package unnamed;

public final class FrameSequence {
    private byte[] frameIds;
    private int[] frameDelays;
    private int[][] frameOffsets;

    private boolean loops;

    
    public int frameIndex = 0;
    private int frameTicks = 0;

    public FrameSequence(byte[] ids, boolean loops, int[] delays, int[][] offsets) {
        if (ids == null) {
            this.frameIds = new byte[1];
            this.loops = false;
            this.frameDelays = new int[1];
            this.frameOffsets = new int[1][2];
        } else {
            this.frameIds = ids;
            this.loops = loops;
            this.frameDelays = delays;
            if (offsets == null) {
                // Without offsets, every frame gets a zero pair.
                this.frameOffsets = new int[ids.length][2];
            } else {
                this.frameOffsets = offsets;
            }
        }
        this.reset();
    }

    public FrameSequence() {
        this(null, false, null, null);
    }

    public final int currentFrame() {
        return frameIds[frameIndex];
    }

    public final int[] currentOffset() {
        return frameOffsets[frameIndex];
    }

    public final boolean isFinished() {
        if (frameTicks <= 0 && frameIndex >= frameIds.length - 1) {
            return true;
        }
        return false;
    }

    public final void advance() {
        // A frame whose delay is 0 stops advance here, because the tick test fails from then on.
        if (frameTicks > 0) {
            frameTicks--;
            // Example with delays {2,3}, not looping: two advance calls move to frame 1 with 3
            // ticks. After three more, the index stays on the last frame and isFinished turns
            // true.
            if (frameTicks == 0 && (frameIndex < frameIds.length - 1 || loops)) {
                frameIndex = (frameIndex + 1) % frameIds.length;
                frameTicks = frameDelays[frameIndex];
            }
        }
    }

    public final void reset() {
        frameIndex = 0;
        frameTicks = frameDelays[frameIndex];
    }

    public final void release() {
        frameIds = null;
        frameDelays = null;
        frameOffsets = null;
    }

    public static final void releaseAll(FrameSequence[] sequences) {
        for (int i = 0; i < sequences.length; i++) {
            if (sequences[i] != null) {
                sequences[i].release();
                sequences[i] = null;
            }
        }
    }

    public final FrameSequence copy() {
        return new FrameSequence(this.frameIds, this.loops, this.frameDelays, this.frameOffsets);
    }
}
