package unnamed;

import javax.microedition.m3g.Group;

public final class SpinGroup extends Group implements Transformable2 {
	public final void identity() {
	}

	public final void copyTransformTo(final Matrix4 target) {
		getCompositeTransform((Matrix) target);
	}

	public final void clearOrientation(final int angle, final int ax, final int ay, final int az) {
		// All four arguments are ignored. An angle of 0 gives no rotation whatever the axis.
		setOrientation(0.0f, 0.00048828125f, 0.0f, 0.0f);
	}

	/**
	 * qx and qz are unused. The values pass through keyframe 0 and an animate call, and the
	 * orientation read back is applied with postRotate.
	 */
	public final void postRotateQuat(final float qx, final float qy, final float qz, final float qw) {
		Renderer3D.tempVector[0] = 0.0f;
		Renderer3D.tempVector[1] = qy;
		Renderer3D.tempVector[2] = 0.0f;
		Renderer3D.tempVector[3] = qw;
		final float[] tempVector = Renderer3D.tempVector;
		Renderer3D.keyframes.setKeyframe(0, 0, tempVector);
		Renderer3D.rootGroup.animate(40);
		Renderer3D.rootGroup.getOrientation(tempVector);
		postRotate(tempVector[0], tempVector[1], tempVector[2], tempVector[3]);
	}
}
