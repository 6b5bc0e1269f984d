/*
 * One piece of a closed track ring. points holds the left and right edge points (x, z pairs) at
 * the segment start, and prev and next link the ring. link derives the directions, headings and
 * lengths of both edges and marks sharp turns as corners. updateSteering then places a racing line
 * (linePoints) and steerHeading from the shape of the corner. The side tests compare, in the XZ
 * plane, the direction from a point of the next or this segment to a position with this segment's
 * headings. All instances share the static curve and the temp scratch array, which each test
 * overwrites.
 */
package unnamed;

public final class TrackSegment {
	/**
	 * Unit direction along the right edge toward the next segment. Only entries 0 (x) and 2 (z)
	 * are set.
	 */
	private float[] rightDir;
	private float[] dir;
	private float[] acrossDir;
	private boolean[] sideFlags;
	/**
	 * Right-edge length, kept from normalizeXZ before the vector became unit length.
	 */
	private float rightLength;
	public float length;
	private float rightAlignment;
	private float alignment;
	/**
	 * Set by link on this segment and on the two before it when the heading turns past the allowed
	 * range.
	 */
	public boolean corner;
	public int heading;
	public int rightHeading;
	/**
	 * Angle of the vector from the left point to the right point.
	 */
	private int acrossHeading;
	public int steerHeading;
	public int index;
	/**
	 * Static: the last constructed segment's curve wins. indexDelta uses its segment count.
	 */
	public static ClosedCurve curve;
	/**
	 * Stored as leftX, leftZ, rightX, rightZ.
	 */
	public float[] points;
	private float[] widePoints;
	private float[] linePoints;
	public TrackSegment next;
	public TrackSegment prev;
	public float distance;
	/**
	 * Added to a kart's race distance when item agents are culled against this segment; nothing
	 * sets it, so it stays 0.
	 */
	public float distanceOffset;
	private static float[] temp;
	public boolean longCorner;

	public TrackSegment(final ClosedCurve curve, final int index) {
		super();
		this.rightDir = new float[4];
		this.dir = new float[4];
		this.acrossDir = new float[4];
		this.sideFlags = new boolean[4];
		this.points = new float[4];
		this.widePoints = new float[4];
		this.linePoints = new float[4];
		this.index = index;
		TrackSegment.curve = curve;
	}

	public final void updateAlignment(final TrackSegment nextSegment) {
		this.rightAlignment = VectorMath.dotXZ(this.rightDir, nextSegment.rightDir);
		this.alignment = VectorMath.dotXZ(this.dir, nextSegment.dir);
		// Dot products of unit directions come out near 1 when both edges keep going straight.
		if (this.rightAlignment > 0.9993f && this.alignment > 0.9993f) {
			return;
		}
	}

	public final void insetPoints() {
		final float leftX = this.points[0];
		final float leftZ = this.points[1];
		final float rightX = this.points[2];
		final float rightZ = this.points[3];
		final float midX = (leftX + rightX) / 2.0f;
		final float midZ = (leftZ + rightZ) / 2.0f;
		this.points[0] = (leftX - midX) * 0.854f + midX;
		this.points[1] = (leftZ - midZ) * 0.854f + midZ;
		this.points[2] = (rightX - midX) * 0.854f + midX;
		this.points[3] = (rightZ - midZ) * 0.854f + midZ;
		this.widePoints[0] = (leftX - midX) * 1.0706f + midX;
		this.widePoints[1] = (leftZ - midZ) * 1.0706f + midZ;
		this.widePoints[2] = (rightX - midX) * 1.0706f + midX;
		this.widePoints[3] = (rightZ - midZ) * 1.0706f + midZ;
		this.linePoints[0] = (leftX - midX) * 0.5f + midX;
		this.linePoints[1] = (leftZ - midZ) * 0.5f + midZ;
		this.linePoints[2] = (rightX - midX) * 0.5f + midX;
		this.linePoints[3] = (rightZ - midZ) * 0.5f + midZ;
	}

	public final boolean isFree(final float[] position) {
		this.checkSides(position, this.sideFlags);
		// True only when none of the four tests in checkSides hits.
		return !this.sideFlags[0] && !this.sideFlags[1] && !this.sideFlags[2] && !this.sideFlags[3];
	}

	public final boolean isOutsideLeft(final float[] position) {
		// Uses the next segment's left racing-line point, so next must be linked and linePoints
		// set.
		TrackSegment.temp[0] = this.next.linePoints[0];
		TrackSegment.temp[2] = this.next.linePoints[1];
		VectorMath.subtractXZ(position, TrackSegment.temp, TrackSegment.temp);
		return VectorMath.angleDiff(VectorMath.angleFromVector(TrackSegment.temp), this.heading) < 0.0f;
	}

	public final boolean isOutsideRight(final float[] position) {
		TrackSegment.temp[0] = this.next.linePoints[2];
		TrackSegment.temp[2] = this.next.linePoints[3];
		VectorMath.subtractXZ(position, TrackSegment.temp, TrackSegment.temp);
		return VectorMath.angleDiff(this.rightHeading, VectorMath.angleFromVector(TrackSegment.temp)) < 0.0f;
	}

	public final boolean isLeftBlocked(final float[] position) {
		TrackSegment.temp[0] = this.next.points[0];
		TrackSegment.temp[2] = this.next.points[1];
		VectorMath.subtractXZ(position, TrackSegment.temp, TrackSegment.temp);
		// Reference point is the next segment's left edge point. The angle is compared with that
		// segment's across heading.
		return VectorMath.angleDiff(VectorMath.angleFromVector(TrackSegment.temp), this.next.acrossHeading) < 0.0f;
	}

	public final boolean isBlockedInside(final float[] position) {
		TrackSegment.temp[0] = this.points[0];
		TrackSegment.temp[2] = this.points[1];
		VectorMath.subtractXZ(position, TrackSegment.temp, TrackSegment.temp);
		return VectorMath.angleDiff(this.acrossHeading, VectorMath.angleFromVector(TrackSegment.temp)) < 0.0f;
	}

	public final boolean isRightBlocked(final float[] position) {
		// Uses the next segment's left edge point against this segment's heading.
		TrackSegment.temp[0] = this.next.points[0];
		TrackSegment.temp[2] = this.next.points[1];
		VectorMath.subtractXZ(position, TrackSegment.temp, TrackSegment.temp);
		return VectorMath.angleDiff(VectorMath.angleFromVector(TrackSegment.temp), this.heading) < 0.0f;
	}

	public final boolean isBlockedOuter(final float[] position) {
		TrackSegment.temp[0] = this.next.points[2];
		TrackSegment.temp[2] = this.next.points[3];
		VectorMath.subtractXZ(position, TrackSegment.temp, TrackSegment.temp);
		return VectorMath.angleDiff(this.rightHeading, VectorMath.angleFromVector(TrackSegment.temp)) < 0.0f;
	}

	public final float distanceAlong(final float[] position) {
		TrackSegment.temp[0] = this.next.points[0];
		TrackSegment.temp[2] = this.next.points[1];
		VectorMath.subtractXZ(position, TrackSegment.temp, TrackSegment.temp);
		final int angle = VectorMath.angleFromVector(TrackSegment.temp);
		// The sine of the angle between the offset and the next segment's across heading, scaled
		// by the offset's largest absolute component, gives a signed distance from the line
		// through next's start edge.
		return VectorMath2.maxAbs(TrackSegment.temp) * VectorMath.sinDeg(VectorMath.angleDiff(angle, this.next.acrossHeading));
	}

	/**
	 * sides needs at least four entries. The second test of each pair runs only when the first is
	 * false, so at most one of 0/1 and one of 2/3 is true.
	 */
	public final void checkSides(final float[] position, final boolean[] sides) {
		sides[0] = this.isLeftBlocked(position);
		if (sides[0]) {
			sides[1] = false;
		} else {
			sides[1] = this.isBlockedInside(position);
		}
		sides[2] = this.isRightBlocked(position);
		if (sides[2]) {
			sides[3] = false;
			return;
		}
		sides[3] = this.isBlockedOuter(position);
	}

	/**
	 * Walks forward summing lengths and returns the first segment at which the total passes 100,
	 * or the segment reached after 20 steps. With lengths of 30 the totals run 30, 60, 90, 120, so
	 * the third segment after this one is returned.
	 */
	public final TrackSegment findAhead(final float distance, final int maxSteps) {
		float total = 0.0f;
		TrackSegment next = this;
		for (int i = 0; i < 20; ++i) {
			total += next.length;
			if (total > 100.0f) {
				return next;
			}
			next = next.next;
		}
		return next;
	}

	public final void link(final TrackSegment prev, final TrackSegment next) {
		this.prev = prev;
		this.next = next;
		// next.points must already be set, since the directions run from this segment's points to
		// the next one's.
		this.rightDir[0] = next.points[2] - this.points[2];
		this.rightDir[2] = next.points[3] - this.points[3];
		this.dir[0] = next.points[0] - this.points[0];
		this.dir[2] = next.points[1] - this.points[1];
		this.heading = VectorMath.angleFromVector(this.dir);
		this.rightHeading = VectorMath.angleFromVector(this.rightDir);
		this.acrossDir[0] = this.points[2] - this.points[0];
		this.acrossDir[2] = this.points[3] - this.points[1];
		this.acrossHeading = VectorMath.angleFromVector(this.acrossDir);
		this.rightLength = VectorMath.normalizeXZ(this.rightDir);
		this.length = VectorMath.normalizeXZ(this.dir);
		VectorMath.normalizeXZ(this.acrossDir);
		this.steerHeading = this.heading;
		// Uses prev.steerHeading, which is still the int default 0 unless prev was linked or
		// steered before.
		final float angleDiff = VectorMath.angleDiff(this.steerHeading, this.prev.steerHeading);
		// The allowed turn is the larger of 10 and 2.5 times the shorter edge. Lengths 8 and 6
		// give 15, and lengths of 3 give 7.5, raised to 10.
		final float shorterLength = (this.length > this.rightLength) ? this.rightLength : this.length;
		final float scaledTurn = 2.5f * shorterLength;
		float allowedTurn;
		if (scaledTurn > 10.0f) {
			allowedTurn = scaledTurn;
		} else {
			allowedTurn = 10.0f;
		}
		// a heading change beyond the allowed range marks this and the two previous segments as a corner
		if (!VectorMath.inRange(angleDiff, -allowedTurn, allowedTurn)) {
			// prev is required here, but prev.prev may be null.
			if (this.prev.prev != null) {
				this.prev.prev.corner = true;
			}
			this.prev.corner = true;
			this.corner = true;
		}
	}

	public final void clearRefs() {
		this.rightDir = null;
		this.widePoints = null;
		this.dir = null;
		// curve is static, so clearing any one segment clears it for all, and indexDelta fails
		// after that.
		TrackSegment.curve = null;
		this.points = null;
		this.next = null;
		this.prev = null;
		this.acrossDir = null;
		this.sideFlags = null;
	}

	public static int indexDelta(final TrackSegment from, final TrackSegment to) {
		// The difference is wrapped to the shorter way around the ring. With 20 segments, 18 to 2
		// gives −16, then +20 = 4, and 2 to 18 gives 16, then −20 = −4. A difference of exactly
		// ±10 is kept.
		int delta = to.index - from.index;
		if (delta > TrackSegment.curve.segments.length / 2) {
			delta -= TrackSegment.curve.segments.length;
		} else if (delta < -TrackSegment.curve.segments.length / 2) {
			delta += TrackSegment.curve.segments.length;
		}
		return delta;
	}

	public final void updateSteering() {
		if (this.corner) {
			final TrackSegment target = this.findSteerTarget();
			TrackSegment.temp[0] = target.points[0] - this.points[0];
			TrackSegment.temp[2] = target.points[1] - this.points[1];
			int steps = 0;
			TrackSegment s;
			// Counts next hops to the target, which findSteerTarget reached through next links, so
			// the walk ends.
			for (s = this; s != target; s = s.next, ++steps) {}
			this.longCorner = (steps > 3);
			// The inner edge of a turn is the shorter one, so the racing-line band moves toward
			// the side whose edge at the target is shorter.
			if (target.length < target.rightLength) {
				this.scalePoints(0.8f, 0.2f);
			} else {
				this.scalePoints(0.2f, 0.8f);
			}
		} else {
			TrackSegment t;
			int i;
			// Scans this and following segments for a corner. When none is found, the scan stops
			// 11 segments ahead and uses that segment anyway.
			for (t = this, i = 0; !t.corner; t = t.next, ++i) {
				if (i > 10) {
					break;
				}
			}
			if (t.length < t.rightLength) {
				this.scalePoints(0.6f, 0.2f);
				// steerHeading is offset by 3 from heading toward the side chosen for the band.
				this.steerHeading = (int)VectorMath.wrapAngle(this.heading, -3.0f);
			} else {
				this.scalePoints(0.2f, 0.6f);
				this.steerHeading = (int)VectorMath.wrapAngle(this.heading, 3.0f);
			}
		}
	}

	/**
	 * Changes only linePoints. leftScale scales the first edge's offset from the midpoint and rightScale the
	 * second. A factor of 1 keeps the edge and 0 collapses to the midpoint.
	 */
	private void scalePoints(final float leftScale, final float rightScale) {
		final float leftX = this.points[0];
		final float leftZ = this.points[1];
		final float rightX = this.points[2];
		final float rightZ = this.points[3];
		final float midX = (leftX + rightX) / 2.0f;
		final float midZ = (leftZ + rightZ) / 2.0f;
		this.linePoints[0] = (leftX - midX) * leftScale + midX;
		this.linePoints[1] = (leftZ - midZ) * leftScale + midZ;
		this.linePoints[2] = (rightX - midX) * rightScale + midX;
		this.linePoints[3] = (rightZ - midZ) * rightScale + midZ;
	}

	public final TrackSegment findSteerTarget() {
		int steps = 0;
		TrackSegment s = this;
		// The sign of this turn is the reference. A later turn whose product with it is negative
		// bends the other way.
		final float angleDiff = VectorMath.angleDiff(this.heading, this.next.heading);
		while (s.corner) {
			// Advances first and then tests, so the returned segment is the first non-corner one,
			// the first that turns the opposite way, or the one 11 steps ahead. A straight step
			// (product 0) does not stop the walk, and a non-corner start returns this.
			if (angleDiff * VectorMath.angleDiff((s = s.next).heading, s.next.heading) < 0.0f) {
				break;
			}
			if (++steps > 10) {
				break;
			}
		}
		return s;
	}

	static {
		// Only entries 0 (x) and 2 (z) are used as a scratch vector.
		TrackSegment.temp = new float[4];
	}
}
