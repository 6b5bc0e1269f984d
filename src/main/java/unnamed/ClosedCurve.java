package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Track loaded as a ring of segments. length is the sum of every segment's length.
 */
public final class ClosedCurve {
    private int pointCount;
    public TrackSegment[] segments;
    public float length;
    private boolean leftFirst;
    private boolean reversed;
    private TrackSegment current;

    public final void load(String resource, boolean leftFirst, boolean reversed) {
        this.leftFirst = leftFirst;
        this.reversed = reversed;
        DataInputStream inputStream = GameContext.platform.openStream(resource);
        try {
            pointCount = inputStream.readInt();
            // The count in the file is of points, and each segment takes two points (four floats).
            // A count of 10 gives 5 segments; an odd count drops the last point.
            int pairCount = pointCount / 2;
            segments = new TrackSegment[pairCount];
            for (int i = 0; i < pairCount; i++) {
                TrackSegment segment = new TrackSegment(this, i);
                // The flag only selects which point of each pair comes first in the file.
                if (leftFirst) {
                    segment.points[0] = inputStream.readFloat();
                    segment.points[1] = inputStream.readFloat();
                    segment.points[2] = inputStream.readFloat();
                    segment.points[3] = inputStream.readFloat();
                } else {
                    segment.points[2] = inputStream.readFloat();
                    segment.points[3] = inputStream.readFloat();
                    segment.points[0] = inputStream.readFloat();
                    segment.points[1] = inputStream.readFloat();
                }
                segment.insetPoints();
                segments[i] = segment;
            }
            // Segments are always linked into a ring, first to last; reversed only swaps the order
            // of the link arguments. At least two segments are required.
            if (!reversed) {
                segments[0].link(segments[pairCount - 1], segments[1]);
                for (int i = 1; i < pairCount - 1; i++) {
                    segments[i].link(segments[i - 1], segments[i + 1]);
                }
                segments[pairCount - 1].link(segments[pairCount - 2], segments[0]);
            } else {
                segments[0].link(segments[1], segments[pairCount - 1]);
                for (int i = 1; i < pairCount - 1; i++) {
                    segments[i].link(segments[i + 1], segments[i - 1]);
                }
                segments[pairCount - 1].link(segments[0], segments[pairCount - 2]);
            }
            // Alignment is updated only between consecutive segments, not from the last back to
            // the first.
            for (int i = 0; i < pairCount - 1; i++) {
                segments[i].updateAlignment(segments[i + 1]);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            try {
                inputStream.close();
            } catch (IOException ex) {
            }
        }
        float sum = 0;
        for (int i = 0; i < segments.length; i++) {
            sum += segments[i].length;
        }
        length = sum;
        for (int i = 0; i < segments.length; i++) {
            segments[i].updateSteering();
        }
    }

    public final TrackSegment pick(float[] coordinates) {
        for (int i = 0; i < segments.length; i++) {
            TrackSegment segment = segments[i];
            if (segment.isFree(coordinates)) {
                return segment;
            }
        }
        return null;
    }

    public final void dispose() {
        for (int i = 0; i < segments.length; i++) {
            segments[i].clearRefs();
            segments[i] = null;
        }
        segments = null;
        current = null;
    }

    /**
     * The coordinates must lie on some segment. distance becomes the distance left to the end of the
     * current segment, plus whole segments walking back through prev. With four segments of length
     * 10 and a position 3 into the current one, the distances are 7, 17, 27, 37.
     */
    public final void update(float[] coordinates) {
        current = pick(coordinates);
        current.distance = current.length - current.distanceAlong(coordinates);
        for (TrackSegment segment = current.prev; segment != current; segment = segment.prev) {
            segment.distance = segment.length + segment.next.distance;
        }
    }
}
