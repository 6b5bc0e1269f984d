package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Track loaded as a ring of segments. length is the sum of every segment's length.
 */
public final class ClosedCurve {
    private int pointCount;
    public TrackSegment[] points;
    public float length;
    private boolean closed;
    private boolean looped;
    private TrackSegment current;

    public final void load(String resource, boolean closed, boolean looped) {
        this.closed = closed;
        this.looped = looped;
        DataInputStream inputStream = GameContext.audio.openStream(resource);
        try {
            pointCount = inputStream.readInt();
            // The count in the file is of points, and each segment takes two points (four floats).
            // A count of 10 gives 5 segments; an odd count drops the last point.
            int pairCount = pointCount / 2;
            points = new TrackSegment[pairCount];
            for (int i = 0; i < pairCount; i++) {
                TrackSegment point = new TrackSegment(this, i);
                // The flag only selects which point of each pair comes first in the file.
                if (closed) {
                    point.points[0] = inputStream.readFloat();
                    point.points[1] = inputStream.readFloat();
                    point.points[2] = inputStream.readFloat();
                    point.points[3] = inputStream.readFloat();
                } else {
                    point.points[2] = inputStream.readFloat();
                    point.points[3] = inputStream.readFloat();
                    point.points[0] = inputStream.readFloat();
                    point.points[1] = inputStream.readFloat();
                }
                point.insetPoints();
                points[i] = point;
            }
            // Segments are always linked into a ring, first to last; looped only swaps the order
            // of the link arguments. At least two segments are required.
            if (!looped) {
                points[0].link(points[pairCount - 1], points[1]);
                for (int i = 1; i < pairCount - 1; i++) {
                    points[i].link(points[i - 1], points[i + 1]);
                }
                points[pairCount - 1].link(points[pairCount - 2], points[0]);
            } else {
                points[0].link(points[1], points[pairCount - 1]);
                for (int i = 1; i < pairCount - 1; i++) {
                    points[i].link(points[i + 1], points[i - 1]);
                }
                points[pairCount - 1].link(points[0], points[pairCount - 2]);
            }
            // Alignment is updated only between consecutive segments, not from the last back to
            // the first.
            for (int i = 0; i < pairCount - 1; i++) {
                points[i].updateAlignment(points[i + 1]);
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
        for (int i = 0; i < points.length; i++) {
            sum += points[i].length;
        }
        length = sum;
        for (int i = 0; i < points.length; i++) {
            points[i].updateSteering();
        }
    }

    public final TrackSegment pick(float[] coordinates) {
        for (int i = 0; i < points.length; i++) {
            TrackSegment point = points[i];
            if (point.isFree(coordinates)) {
                return point;
            }
        }
        return null;
    }

    public final void dispose() {
        for (int i = 0; i < points.length; i++) {
            points[i].clearRefs();
            points[i] = null;
        }
        points = null;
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
