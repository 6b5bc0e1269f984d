/*
 * Drives one mesh from a table of key frames. setKeyData supplies the frames, setMaterial loads
 * the model, and setAnimation and setAnimatedChannels choose which channels follow the frames and
 * which parts of the owner's state are used. updatePose fills the non-animated channels from frame
 * 0, pushes the full pose to the mesh and starts playback at time 0. Each advance then moves the
 * clock, picks the surrounding pair of frames and interpolates the animated channels into the
 * fields. render pushes those fields to the mesh as M3G transforms and draws it.
 */
package unnamed;

import javax.microedition.m3g.Transformable;

public final class BoneAnimator {

  private int duration;
  private int time;
  /**
   * Key frame at or before the current time; the interpolation reads frames index and index + 1.
   */
  private int index;
  private int frameCount;
  public boolean looping;
  private boolean animatePosition;
  private boolean animateRotation;
  private boolean animateScale;
  private boolean animateAlpha;
  private boolean useTransform;
  private boolean useOffset;
  private boolean useScale;
  private int alpha;
  public static float globalScale;
  private ParticleModel model;
  private int[] position;
  private int[] transformedPosition;
  /**
   * Set by the constructor, reset() and the end of a non-looping run; advance and render return at
   * once while it is set.
   */
  private boolean stopped;
  private int[] scale;
  private int[] rotation;
  private int color;
  public AnimatedModel owner;
  private int[] offsetScale;
  private int[] offsetRotation;

  /**
   * Key frames packed as 11 ints each: key time, x/y/z translation,
   * x/y/z quaternion components, x/y/z scale and alpha.
   */
  private int[] keyData;
  private Matrix4 transformMatrix;
  /**
   * One scratch matrix shared by every instance; each render overwrites it, so its contents hold
   * only until the next render.
   */
  public static Matrix4 compositeTransform;
  private int textureHash;
  private int pathHash;
  private int blendFactor;
  /**
   * Only incremented in the shown code; release does not lower it.
   */
  private static int instanceCount = 0;

  public BoneAnimator() {
    stopped = true;
    useTransform = true; // these can be set in setAnimation()
    useOffset = true;
    useScale = true;
    textureHash = -1;
    pathHash = -1;
    color = 16777215; // alpha-less white

    position = new int[]{0, 0, 0, MathUtil.ONE};
    transformedPosition = new int[]{0, 0, 0, MathUtil.ONE};
    scale = new int[]{MathUtil.ONE, MathUtil.ONE, MathUtil.ONE, MathUtil.ONE};
    rotation = new int[4];
    offsetScale = new int[]{MathUtil.ONE, MathUtil.ONE, MathUtil.ONE, MathUtil.ONE};
    offsetRotation = new int[4];
    transformMatrix = new Matrix();
    model = null;

    ++instanceCount;
  }

  public final void setMaterial(String path, String texture) {
    if (model == null) {
      model = new ParticleModel();
    }

    int hash;
    if (pathHash != (hash = path.hashCode())) {
      pathHash = hash;
      model.load(path);
    }

    if ((hash = texture.hashCode()) != textureHash) {
      textureHash = hash;
      model.setTexture(texture);
      model.setBlending(0);
      model.setRenderState(14);
    }
  }

  /**
   * With alpha not animated, the colour is fixed now using frame 0's alpha, so keyData and model
   * must already be set; otherwise render recolours on every draw.
   */
  public final void setColor(int color, boolean alphaAnimated) {
    this.color = color;
    animateAlpha = alphaAnimated;
    if (!alphaAnimated) {
      alpha = keyData[10];
      int argb = color | alpha << 24;
      model.setColor(argb);
    }
  }

  /**
   * Nothing reaches the mesh here; this only updates the fields that render later applies.
   */
  public final void advance(int delta) {
    if (stopped) {
      return;
    }

    time += delta;
    advanceTime:
    {
      // On a non-looping run the break skips the frame search, but the owner copies and channel
      // lerps below still run once more with the old index and blendFactor.
      if (time >= duration) {
        if (!looping) {
          stopped = true;
          break advanceTime;
        }

        // Example: with duration 1000, time 1050 becomes 50 and the search restarts from frame 0.
        time %= duration;
        index = 0;
      }

      // Steps at most one frame per call. With frames at 0, 500 and 1000 and time 600, index goes
      // from 0 to 1 and blendFactor = ratio(100, 500). Reading frame index + 1 needs at least two
      // key frames.
      if (time > keyData[11 * (index + 1)]) {
        ++index;
      }

      int startT = keyData[11 * index];
      int endT = keyData[11 * (index + 1)];
      blendFactor = MathUtil.ratio(time - startT, endT - startT);
    }

    // These read the owner's transform, rotation and scale on every tick, so owner must be set by
    // setAnimation before playback.
    if (useTransform) {
      transformMatrix.copyFrom(owner.transform);
    }

    if (useOffset) {
      MathUtil.expand(owner.rotation, offsetRotation);
    }

    if (useScale) {
      MathUtil.expand(owner.scale, offsetScale);
    }

    // Each channel lerps between the same offsets in the two frames: +1 to +3 position, +4 to +6
    // rotation, +7 to +9 scale, +10 alpha.
    if (animatePosition) {
      int startA = keyData[11 * index + 1];
      int endA = keyData[11 * (index + 1) + 1];
      position[0] = MathUtil.lerp(startA, endA, blendFactor);
      int startB = keyData[11 * index + 2];
      int endB = keyData[11 * (index + 1) + 2];
      position[1] = MathUtil.lerp(startB, endB, blendFactor);
      int startC = keyData[11 * index + 3];
      int endC = keyData[11 * (index + 1) + 3];
      position[2] = MathUtil.lerp(startC, endC, blendFactor);
    }

    if (animateRotation) {
      int startA = keyData[11 * index + 4];
      int endA = keyData[11 * (index + 1) + 4];
      rotation[0] = MathUtil.lerp(startA, endA, blendFactor);
      int startB = keyData[11 * index + 5];
      int endB = keyData[11 * (index + 1) + 5];
      rotation[1] = MathUtil.lerp(startB, endB, blendFactor);
      int startC = keyData[11 * index + 6];
      int endC = keyData[11 * (index + 1) + 6];
      rotation[2] = MathUtil.lerp(startC, endC, blendFactor);
      // The fourth rotation value is not interpolated; computeW derives it from the three lerped
      // components.
      rotation[3] = MathUtil.computeW(rotation);
    }

    if (animateScale) {
      int startA = keyData[11 * index + 7];
      int endA = keyData[11 * (index + 1) + 7];
      scale[0] = MathUtil.lerp(startA, endA, blendFactor);
      int startB = keyData[11 * index + 8];
      int endB = keyData[11 * (index + 1) + 8];
      scale[1] = MathUtil.lerp(startB, endB, blendFactor);
      int startC = keyData[11 * index + 9];
      int endC = keyData[11 * (index + 1) + 9];
      scale[2] = MathUtil.lerp(startC, endC, blendFactor);
    }

    if (animateAlpha) {
      alpha = MathUtil.lerp(keyData[11 * index + 10], keyData[11 * (index + 1) + 10], blendFactor);
    }
  }

  /**
   * Channels that are not animated take frame 0's values. This restarts playback and applies the
   * full transform, so keyData, owner and model must be set first.
   */
  public final void updatePose() {
    if (!animatePosition) {
      position[0] = keyData[1];
      position[1] = keyData[2];
      position[2] = keyData[3];
    }

    if (!animateRotation) {
      rotation[0] = keyData[4];
      rotation[1] = keyData[5];
      rotation[2] = keyData[6];
      rotation[3] = MathUtil.computeW(rotation);
    }

    if (!animateScale) {
      scale[0] = keyData[7];
      scale[1] = keyData[8];
      scale[2] = keyData[9];
    }

    transformMatrix.copyFrom(owner.transform);
    if (!useOffset) {
      MathUtil.expand(owner.rotation, offsetRotation);
    }

    if (!useScale) {
      MathUtil.expand(owner.scale, offsetScale);
    }

    stopped = false;
    time = 0;
    index = 0;
    transformMatrix.transformInts(position, transformedPosition);
    applyTranslation(transformedPosition[0], transformedPosition[1], transformedPosition[2]);
    // setOrientation replaces the orientation with the owner's rotation, and postRotate then
    // composes the bone's own rotation on top; the reverse order would discard the owner part.
    applyOrientation(offsetRotation[3], offsetRotation[0], offsetRotation[1], offsetRotation[2]);
    applyRotation(rotation[3], rotation[0], rotation[1], rotation[2]);
    applyScale(MathUtil.multiply(scale[0], offsetScale[0]), MathUtil.multiply(scale[1], offsetScale[1]), MathUtil.multiply(scale[2], offsetScale[2]));
  }

  /**
   * Any remainder past a whole 11-int frame is dropped: 33 ints give 3 frames and duration =
   * data[22]. The array is kept by reference.
   */
  public final void setKeyData(int[] data) {
    frameCount = data.length / 11;
    duration = data[11 * (frameCount - 1)];
    this.keyData = data;
  }

  /**
   * Only stops; time, index and pose are left for the next updatePose.
   */
  public final void reset() {
    stopped = true;
  }

  public final void render(Renderer renderer) {
    if (stopped) {
      return;
    }

    int argb;
    if (animateAlpha) {
      // Alpha fills the top byte above the 24-bit colour: alpha 128 over 16777215 gives
      // 0x80FFFFFF.
      argb = alpha << 24;
      argb |= color;
      model.setColor(argb);
    }

    // With useOffset the owner rotation is set first and the bone rotation post-multiplied;
    // without it the bone rotation alone replaces the orientation, and only when rotation is
    // animated.
    if (useOffset) {
      applyOrientation(offsetRotation[3], offsetRotation[0], offsetRotation[1], offsetRotation[2]);
      applyRotation(rotation[3], rotation[0], rotation[1], rotation[2]);
    } else if (animateRotation) {
      applyOrientation(rotation[3], rotation[0], rotation[1], rotation[2]);
    }

    if (animatePosition | useTransform) {
      transformMatrix.transformInts(position, transformedPosition);
      applyTranslation(transformedPosition[0], transformedPosition[1], transformedPosition[2]);
    }

    if (animateScale | useScale) {
      applyScale(MathUtil.multiply(scale[0], offsetScale[0]), MathUtil.multiply(scale[1], offsetScale[1]), MathUtil.multiply(scale[2], offsetScale[2]));
    }

    // renderer must be a Renderer3D. The composite transform is written into the shared static
    // compositeTransform, which must be a Matrix.
    Renderer3D renderer3d = (Renderer3D) renderer;
    ((Transformable) model.mesh).getCompositeTransform((Matrix) compositeTransform);
    renderer3d.graphics.render(model.mesh, (Matrix) compositeTransform);
  }

  /**
   * The four apply helpers turn fixed-point ints into floats by dividing by globalScale, so it
   * must be set before they run; at its default 0 they yield infinite or NaN floats.
   */
  private void applyScale(int x, int y, int z) {
    ((Transformable) model.mesh).setScale(x / globalScale, y / globalScale, z / globalScale);
  }

  /**
   * postRotate multiplies onto the current orientation, so it must follow setOrientation.
   */
  private void applyRotation(int angle, int ax, int ay, int az) {
    ((Transformable) model.mesh).postRotate(angle / globalScale, ax / globalScale, ay / globalScale, az / globalScale);
  }

  private void applyOrientation(int angle, int ax, int ay, int az) {
    ((Transformable) model.mesh).setOrientation(angle / globalScale, ax / globalScale, ay / globalScale, az / globalScale);
  }

  private void applyTranslation(int x, int y, int z) {
    ((Transformable) model.mesh).setTranslation(x / globalScale, y / globalScale, z / globalScale);
  }

  /**
   * Bits of boneFlags: 4 sets useTransform, 2 useOffset, 1 useScale; 5 enables transform and scale
   * but not offset.
   */
  public final void setAnimation(int boneFlags, AnimatedModel animation) {
    owner = animation;
    useTransform = (boneFlags & 4) != 0;
    useOffset = (boneFlags & 2) != 0;
    useScale = (boneFlags & 1) != 0;
  }

  /**
   * Bits: 4 position, 2 rotation, 1 scale; 6 animates position and rotation while scale keeps
   * frame 0's values from updatePose.
   */
  public final void setAnimatedChannels(int channelFlags) {
    animatePosition = (channelFlags & 4) != 0;
    animateRotation = (channelFlags & 2) != 0;
    animateScale = (channelFlags & 1) != 0;
  }

  /**
   * Afterwards the vector arrays are null, so advance, updatePose and render must not be called
   * again. The model released here is the same object any copy holds.
   */
  public final void release() {
    if (model != null) {
      model.release();
      model = null;
    }

    position = null;
    transformedPosition = null;
    rotation = null;
    offsetRotation = null;
    scale = null;
    offsetScale = null;
    if (transformMatrix != null) {
      transformMatrix = null;
    }

    owner = null;
  }

  /**
   * Only the model is shared. keyData, owner and flags start fresh and the hashes are -1, so
   * setMaterial on the copy reloads into the shared model.
   */
  public final BoneAnimator copy() {
    BoneAnimator copy;
    (copy = new BoneAnimator()).model = this.model;
    return copy;
  }
}
