/*
 * Loads a binary animation resource of material names, timed sequences and per-mesh key data,
 * builds one BoneAnimator per mesh, and plays the sequences over time. The constructor reads the
 * resource; play rewinds the timeline, then update, called each frame, applies every sequence
 * whose time threshold has passed and advances all meshes; stop resets the meshes. copy shares the
 * loaded arrays but gives the new model its own meshes, each with the copy as owner. release nulls
 * every array, so it has to be the last call. BoneAnimator.globalScale is static, so each load
 * overwrites it for all models, and rotate reads it.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class AnimatedModel implements GraphicsSink {
   /**
    * Only kept, handed to copies and nulled by release.
    */
   private ResourceCache resourceCache;
   /**
    * Next sequence to apply; its three ints start at sequenceData[frameIndex * 3].
    */
   private int frameIndex = 0;
   /**
    * Sum of deltaTime values since play, compared against each sequence's threshold.
    */
   private int frameTime = 0;
   private int[] frameData;
   /**
    * Per mesh, keyCount * 11 ints, passed as-is to that mesh's setKeyData.
    */
   private int[][] keyData;
   private int[] sequenceData;
   public int[] scale;
   public int[] rotation;
   /**
    * Two strings per name entry, at 2n and 2n + 1, used as a mesh's material pair.
    */
   private String[] names;
   /**
    * True before play and after the last sequence or a stop, which blocks sequence work in update.
    */
   private boolean finished;
   private BoneAnimator[] meshes;
   /**
    * Set by stop and cleared by play, so a second stop in a row does nothing.
    */
   private boolean paused;
   public Matrix4 transform;

   public AnimatedModel(ResourceCache cache, String path) {
      // Scale starts at MathUtil.ONE in all four slots and rotation at zero.
      this.scale = new int[]{MathUtil.ONE, MathUtil.ONE, MathUtil.ONE, MathUtil.ONE};
      this.rotation = new int[]{0, 0, 0, 0};
      this.finished = true;
      this.transform = new Matrix();
      this.resourceCache = cache;

      try {
         // A read error is printed and the constructor returns normally with whatever arrays were
         // filled before it.
         this.loadResource(path);
      } catch (IOException e) {
         e.printStackTrace();
      }

   }

   /**
    * Used by copy, which fills in the arrays itself, so no resource is read.
    */
   private AnimatedModel(ResourceCache resourceCache) {
      this.scale = new int[]{MathUtil.ONE, MathUtil.ONE, MathUtil.ONE, MathUtil.ONE};
      this.rotation = new int[]{0, 0, 0, 0};
      this.finished = true;
      this.transform = new Matrix();
      this.resourceCache = resourceCache;
   }

   private void loadResource(String resName) throws IOException {
      // A missing resource returns before any array is created, leaving meshes null.
      InputStream resource = this.getClass().getResourceAsStream(resName);
      if (resource == null) {
         return;
      }

      DataInputStream stream = new DataInputStream(resource);
      // Stream order: global scale, name count and name records, sequence count, mesh count, one
      // ignored int, then each sequence with its meshes.
      BoneAnimator.globalScale = stream.readInt();
      int nameCount = stream.readInt();
      // Each record keeps two strings; the third string and the int after them are read only to
      // stay aligned with the stream.
      this.names = new String[nameCount << 1];

      for(int n = 0; n < nameCount; ++n) {
         this.names[n * 2] = stream.readUTF();
         this.names[n * 2 + 1] = stream.readUTF();
         stream.readUTF();
         stream.readInt();
      }

      int sequenceCount = stream.readInt();
      int meshCount = stream.readInt();
      // Read and ignored.
      stream.readInt();
      // Three ints per sequence: the time threshold checked in update, the first mesh index and
      // the mesh count.
      this.sequenceData = new int[sequenceCount * 3];
      // Eight ints per mesh: name index, color, bone flags, channel flags, then four flags as 0 or 1. A
      // sequence starting at mesh 4 with 3 meshes fills meshes 4 to 6, which is frameData 32 to
      // 55.
      this.frameData = new int[meshCount * 8];
      this.meshes = new BoneAnimator[meshCount];
      this.keyData = new int[meshCount][];

      for(int seq = 0; seq < sequenceCount; ++seq) {
         this.sequenceData[seq * 3] = stream.readInt();
         this.sequenceData[seq * 3 + 1] = stream.readInt();
         this.sequenceData[seq * 3 + 2] = stream.readInt();
         int frames = this.sequenceData[seq * 3 + 2];

         for(int frame = 0; frame < frames; ++frame) {
            // A mesh's slot is the sequence's first-mesh index plus its position, so sequences
            // place their meshes anywhere in the shared arrays; a sequence starting at 4 writes
            // slots 4, 5 and 6.
            int index = this.sequenceData[seq * 3 + 1] + frame;
            this.frameData[index << 3] = stream.readInt();
            int nameIndex = this.frameData[index << 3];
            // nameIndex 3 selects names[6] and names[7].
            String first = this.names[nameIndex << 1];
            String second = this.names[(nameIndex << 1) + 1];
            // resource key; result unused
            new StringBuffer().append(first).append(second).toString().hashCode();
            BoneAnimator mesh = new BoneAnimator();
            mesh.setMaterial(first, second);
            this.meshes[index] = mesh;
            this.frameData[(index << 3) + 1] = stream.readInt();
            this.frameData[(index << 3) + 2] = stream.readInt();
            this.frameData[(index << 3) + 3] = stream.readInt();
            this.frameData[(index << 3) + 4] = stream.readBoolean() ? 1 : 0;
            this.frameData[(index << 3) + 5] = stream.readBoolean() ? 1 : 0;
            this.frameData[(index << 3) + 6] = stream.readBoolean() ? 1 : 0;
            this.frameData[(index << 3) + 7] = stream.readBoolean() ? 1 : 0;
            // Read and ignored.
            stream.readInt();
            int keyCount = stream.readInt();
            // Eleven ints per key: three keys means 33 ints read.
            this.keyData[index] = new int[keyCount * 11];

            for(int key = 0; key < this.keyData[index].length; ++key) {
               this.keyData[index][key] = stream.readInt();
            }
         }
      }

      stream.close();
   }

   /**
    * While playing, each call whose accumulated time passes the current threshold applies that
    * sequence and moves on. After the last one, finished becomes true and playback stops. Time is
    * added after the check, so a threshold of 0 fires on the second call. All meshes advance on
    * every call.
    */
   public final void update(int deltaTime) {
      if (!this.finished) {
         // Strict comparison: with a threshold of 100 and deltas of 40, frameTime goes 0, 40, 80,
         // 120, so the sequence is applied on the fourth call.
         if (this.frameTime > this.sequenceData[this.frameIndex * 3]) {
            int first = this.sequenceData[this.frameIndex * 3 + 1];
            int end = first + this.sequenceData[this.frameIndex * 3 + 2];

            for(int index = first; index < end; ++index) {
               int color = this.frameData[(index << 3) + 1];
               int boneFlags = this.frameData[(index << 3) + 2];
               int channelFlags = this.frameData[(index << 3) + 3];
               // Only offsets 1, 2, 3, 5 and 7 are read here; offset 0 serves only during loading.
               boolean looping = this.frameData[(index << 3) + 5] == 1;
               boolean alphaAnimated = this.frameData[(index << 3) + 7] == 1;
               BoneAnimator mesh;
               (mesh = this.meshes[index]).looping = looping;
               mesh.setKeyData(this.keyData[index]);
               mesh.setAnimation(boneFlags, this);
               mesh.setColor(color, alphaAnimated);
               mesh.setAnimatedChannels(channelFlags);
               mesh.updatePose();
            }

            ++this.frameIndex;
            // With two sequences the array holds 6 ints, so after the second one frameIndex is 2
            // and 6 >= 6 ends playback.
            if (this.frameIndex * 3 >= this.sequenceData.length) {
               this.finished = true;
            }
         }

         this.frameTime += deltaTime;
      }

      // Runs whether or not playback is finished, so meshes keep advancing their own state after
      // the last sequence or a stop.
      for(int index = 0; index < this.meshes.length; ++index) {
         this.meshes[index].advance(deltaTime);
      }

   }

   public final void play() {
      // Calling play while a sequence run is still in progress has no effect; after stop or the
      // end of playback it restarts from the first sequence.
      if (this.finished) {
         this.finished = false;
         this.frameTime = 0;
         this.frameIndex = 0;
         this.paused = false;
      }

   }

   public final void setTransform(Matrix4 matrix) {
      // With Matrix as the transform, copyFrom copies matrix instead of combining it.
      this.transform.copyFrom(matrix);
   }

   public final void stop() {
      // paused blocks repeat stops until play clears it.
      if (!this.paused) {
         this.paused = true;
         this.finished = true;

         // Each mesh is reset so a stopped model shows no leftover pose.
         for(int index = 0; index < this.meshes.length; ++index) {
            this.meshes[index].reset();
         }
      }

   }

   /**
    * Sequence, frame, name and key arrays are shared with the original, while the copy gets fresh
    * scale, rotation and transform values and starts finished.
    */
   public final AnimatedModel copy() {
      AnimatedModel copy = new AnimatedModel(this.resourceCache);
      copy.sequenceData = this.sequenceData;
      copy.frameData = this.frameData;
      copy.names = this.names;
      copy.keyData = this.keyData;
      copy.meshes = new BoneAnimator[this.meshes.length];

      for(int index = 0; index < this.meshes.length; ++index) {
         copy.meshes[index] = this.meshes[index].copy();
         // Rebinding the owner matters because setAnimation in update is given the model that
         // plays the mesh.
         copy.meshes[index].owner = copy;
      }

      return copy;
   }

   public final void rotate(float angle, float ax, float ay, float az) {
      // Only angle is used. With globalScale 2048 and angle 0.5, rotation becomes {0, 2048, 0,
      // 1024}.
      this.rotation[0] = (int)(0.0F * BoneAnimator.globalScale);
      this.rotation[1] = (int)(1.0F * BoneAnimator.globalScale);
      this.rotation[2] = (int)(0.0F * BoneAnimator.globalScale);
      this.rotation[3] = (int)(angle * BoneAnimator.globalScale);
   }

   public final void release() {
      this.resourceCache = null;
      this.keyData = null;
      this.frameData = null;
      this.sequenceData = null;
      this.scale = null;
      this.rotation = null;
      this.transform = null;
      this.names = null;
      // meshes can be null when the resource was missing, so it is checked here, unlike the other
      // methods that loop over it.
      if (this.meshes != null) {
         for(int index = 0; index < this.meshes.length; ++index) {
            if (this.meshes[index] != null) {
               this.meshes[index].release();
               this.meshes[index] = null;
            }
         }
      }

      this.meshes = null;
   }

   /**
    * Meshes render in array order, which is the slot order set by the sequences.
    */
   public final void renderChildren(Renderer renderer) {
      for(int index = 0; index < this.meshes.length; ++index) {
         this.meshes[index].render(renderer);
      }

   }
}
