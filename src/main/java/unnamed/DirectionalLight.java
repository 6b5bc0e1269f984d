package unnamed;

// Node facing a direction in the XZ plane, with a per-frame offset vector
public class DirectionalLight extends ModelNode {
	public float[] pendingStep;
	public float[] direction;
	public float[] frameStep;
	private int facing; // facing code as used by applyOrientation, 32 after a free direction is set
	private static float[] tmpVector = new float[4];
	
	public DirectionalLight() {
		this.direction = new float[4];
		this.facing = 8;
		applyOrientation(this.matrix, this.direction, 8);
		this.pendingStep = new float[4];
		this.frameStep = new float[4];
	}
	
	/**
	 * A copy is normalized so the caller's array is untouched. Facing 32 matches no facing code, so
	 * any later setFacing reapplies.
	 */
	public final void setDirection(final float[] dir) {
		this.facing = 32;
		VectorMath.copyXYZ(dir, tmpVector);
		VectorMath.normalize(tmpVector);
		this.turnTo(tmpVector);
	}
	
	public final void turnTo(final float[] targetDir) {
		// The clamp keeps both sqrt arguments non-negative despite float rounding.
		final float cos = VectorMath.clamp(VectorMath.dot(this.direction, targetDir), -1.0F, 1.0F);
		// Nearly the same direction: no rotation is set, and only the stored direction is updated.
		if(!VectorMath.isNearZero(1.0F - cos)) {
			VectorMath.cross(this.direction, targetDir, ModelNode.tempPosition);
			// Half-angle terms of a quaternion about Y: cos 0 (90 degrees) gives sinHalf = cosHalf
			// = 0.7071. The sign of the cross product's Y picks the turn direction.
			float sinHalf = VectorMath.sqrt((1.0F - cos) * 0.5);
			final float cosHalf = VectorMath.sqrt((cos + 1.0F) * 0.5);
			if(ModelNode.tempPosition[1] < 0.0F) {
				sinHalf = -sinHalf;
			}
			this.matrix.postRotateQuat(0.0F, sinHalf, 0.0F, cosHalf);
		}

		VectorMath.copyXYZ(targetDir, this.direction);
	}

	public final void setFacing(final int facing) {
		// The transform is rewritten only when the code changes.
		if (this.facing != facing) {
			this.facing = facing;
			applyOrientation(this.matrix, this.direction, facing);
		}
	}
	
	public void collide(final Graphics2 collision) {}
	public void updateStep(final int delta) {
		// The offset gathered in pendingStep moves to frameStep and is cleared; initOnce, which runs
		// after prepare, then translates by it once.
		VectorMath.copyXYZ(this.pendingStep, this.frameStep);
		VectorMath.zeroXYZ(this.pendingStep);
	}
	
	public final void prepare(final int delta) {
		super.prepare(delta);
		this.updateStep(delta);
	}
	
	public void initOnce() {
		final EntityManager entityManager = (EntityManager) ObjectRegistry.instance.graph.world;
		this.collide(entityManager.collision);
		this.translateBy(this.frameStep);
		super.initOnce();
	}
	
	/**
	 * Faces -Z with code 4 but leaves the transform as it was; delta is not used.
	 */
	public final void reset(final int delta) {
		this.facing = 4;
		this.direction[0] = 0.0F;
		this.direction[2] = -1.0F;
		this.direction[1] = 0.0F;
	}
	
	/**
	 * The angle is in degrees about +Y. Codes 3, 7 and unknown codes leave X and Z of dir as they
	 * were, but still set the angle to 0.
	 */
	private static void applyOrientation(final Transformable2 transform, final float[] dir, final int facing) {
		float angle = 0.0F;
		switch(facing) {
		case 1:
			dir[0] = 1.0F;
			dir[2] = 0.0F;
			angle = 90.0F;
			break;
		case 2:
			dir[0] = -1.0F;
			dir[2] = 0.0F;
			angle = 270.0F;
			break;
		case 3:
		case 7:
		default:
			break;
		case 4:
			dir[0] = 0.0F;
			dir[2] = -1.0F;
			angle = 180.0F;
			break;
		case 5:
			dir[0] = 0.70710677F;
			dir[2] = -0.70710677F;
			angle = 135.0F;
			break;
		case 6:
			dir[0] = -0.70710677F;
			dir[2] = -0.70710677F;
			angle = 225.0F;
			break;
		case 8:
			dir[0] = 0.0F;
			dir[2] = 1.0F;
			angle = 0.0F;
			break;
		case 9:
			dir[0] = 0.70710677F;
			dir[2] = 0.70710677F;
			angle = 45.0F;
			break;
		case 10:
			dir[0] = -0.70710677F;
			dir[2] = 0.70710677F;
			angle = 315.0F;
		}

		dir[1] = 0.0F;
		transform.setOrientation(angle, 0.0F, 1.0F, 0.0F);
	}
	
	public void dispose() {
		super.dispose();
		this.direction = null;
		this.pendingStep = null;
		this.frameStep = null;
	}
}
