package unnamed;

/**
 * Holds the item models, loaded one per call by loadNextModel, and the flat agents array that
 * buildAgents fills once per race. dispose releases both.
 */
public final class EffectManager
{
  public Widget2[] models;
  public Widget2 boxModel;
  public Widget2 breakModel;
  private CreatureAgent[] boxes;
  private CreatureAgent[] bufferedEffects;
  private CreatureAgent[] extras;
  private CreatureAgent[] cachedEffects;
  public CreatureAgent[] agents;
  private static int counter = 0;
  private LevelState level;
  private int totalCount = 0;
  public static boolean enabled;
  private int loadStep = 0;

  public EffectManager(LevelState level) {
    this.level = level;
  }

  public final void dispose() {
    if (this.models != null)
    {
      for (int i = 0; i < this.models.length; i++) {
        if (this.models[i] != null) {
          this.models[i].release();
          this.models[i] = null;
        }
      }
      this.models = null;
    }
    if (this.boxModel != null) {
      this.boxModel.release();
      this.boxModel = null;
    }
    if (this.breakModel != null) {
      this.breakModel.release();
      this.breakModel = null;
    }
    if (this.agents != null)
    {
      for (int i = 0; i < this.agents.length; i++) {
        if (this.agents[i] != null) {
          this.agents[i].dispose();
          this.agents[i] = null;
        }
      }
      this.agents = null;
    }
    if (this.boxes != null)
    {
      for (int i = 0; i < this.boxes.length; i++) {
        this.boxes[i].dispose();
        this.boxes[i] = null;
      }
      this.boxes = null;
    }
    this.level = null;
  }

  /**
   * Only runs while the static enabled flag is set. buildAgents clears that flag, so
   * setEnabled(true) must come after each build.
   */
  public final void updateAgents(int delta) {
    if (!enabled)
      return;
    if (this.agents != null) {
      for (int i = 0; i < this.agents.length; i++)
        this.agents[i].updateTree(delta);
    }
  }

  public final void renderAgents(Renderer renderer)
  {
    if (!enabled)
      return;
    if (this.agents != null) {
      for (int i = 0; i < this.agents.length; i++)
        this.agents[i].renderChildren(renderer);
    }
  }

  /**
   * Builds agents only while agents is null and the level is won or in free mode. Later calls
   * just reset the existing agents, if any. A suspended level only zeroes totalCount and keeps the current
   * array.
   */
  public final void buildAgents()
  {
    if (this.level.isChallengeMode()) {
      this.totalCount = 0;
      return;
    }
    LevelState ctx;
    if (((ctx = this.level).isChampionMode() || (ctx.view.modeHash == RaceSaveState.FREE_MODE_HASH)) && (this.agents == null))
    {
      this.totalCount = 0;

      if (!this.level.hud.itemsMissing) {
        TrackSegment seg;
        if ((seg = this.level.curve.pick(this.level.player.position)) != null) {
          // One row per 100 track units, truncated. For example length 2350 gives n 23, so 92
          // agents.
          int n = (int)(this.level.curve.length / 100.0F);
          // Four agents per row. Row i uses slots (i << 2) to (i << 2) + 3.
          this.boxes = new CreatureAgent[n << 2];
          for (int i = 0; i < n; i++) {
            seg = seg.findAhead(100.0F, 20);
            // Each bound is the midpoint between this segment's point and the next segment's
            // point.
            float leftX = (seg.points[0] + seg.next.points[0]) * 0.5F;
            float rightX = (seg.points[2] + seg.next.points[2]) * 0.5F;
            float leftZ = (seg.points[1] + seg.next.points[1]) * 0.5F;
            float rightZ = (seg.points[3] + seg.next.points[3]) * 0.5F;
            for (int j = 0; j < 4; j++) {
              this.boxes[((i << 2) + j)] = new CreatureAgent(seg);
              // t = 0.2 + j * 0.2 gives 0.2, 0.4, 0.6 and 0.8. This spreads the four agents across
              // the span and keeps 20% clear at each end.
              this.boxes[((i << 2) + j)].spawnPos[0] = VectorMath.lerp(leftX, rightX, 0.2F + j * 0.6F / 3.0F);
              this.boxes[((i << 2) + j)].spawnPos[1] = VectorMath.lerp(leftZ, rightZ, 0.2F + j * 0.6F / 3.0F);
              this.boxes[((i << 2) + j)].respawn();
            }
          }
          this.totalCount += this.boxes.length;

          // Zero length, so nothing is constructed and totalCount gains nothing.
          this.extras = new CreatureAgent[0];
          for (int i = 0; i < this.extras.length; i++) {
            this.extras[i] = new CreatureAgent(9);
          }
          this.totalCount += this.extras.length;
        }
      }

      // The boxes are copied first and the extras after them. totalCount must equal both
      // lengths together, or arraycopy overruns.
      this.agents = new CreatureAgent[this.totalCount];
      int i = 0;
      if (this.boxes != null) {
        System.arraycopy(this.boxes, 0, this.agents, 0, this.boxes.length);
        i += this.boxes.length;
      }
      if (this.extras != null) {
        System.arraycopy(this.extras, 0, this.agents, i, this.extras.length);
      }
      // The staging arrays are dropped once copied. From here only agents refers to the agents,
      // so dispose frees them through agents.
      this.cachedEffects = null;
      this.bufferedEffects = null;
      this.boxes = null;
      this.extras = null;
    }
    if (this.agents != null) {
      for (int i = 0; i < this.agents.length; i++)
        this.agents[i].restart();
    }
    enabled = false;
  }

  /**
   * Each call loads one step. It returns false while steps remain, and true once past step 8, when
   * input has ended, or when isTrainingMode reports true.
   */
  public final boolean loadNextModel() {
    if (this.level.hud.itemsMissing)
      return true;
    if (this.level.isTrainingMode())
      return true;
    Renderer r = RenderScreen.renderer;
    this.loadStep += 1;
    switch (this.loadStep)
    {
    // Step 1 allocates models, and every later step indexes into it, so step 1 must run first.
    // Slots 5 and 7 to 12 stay null, which dispose tolerates.
    case 1:
      this.models = new Widget2[14];
      this.models[1] = r.loadModel("/models/daoju/sheild.xma");
      this.models[1].setRenderFlags(14);

      return false;
    case 2:
      this.models[0] = r.loadModel("/models/daoju/banana.xma");
      return false;
    case 3:
      this.models[3] = r.loadModel("/models/daoju/arrow.xma");
      return false;
    case 4:
      this.models[4] = r.loadModel("/models/daoju/miaozhun.xma");
      this.models[4].setRenderFlags(14);
      this.models[4].setBlendMode(4);
      this.models[4].setTextureBlendMode(0);
      return false;
    case 5:
      this.models[13] = r.loadModel("/models/daoju/daodan.xma");
      this.models[13].setRenderFlags(14);
      this.models[13].setBlendMode(4);
      this.models[13].setTextureBlendMode(0);

      return false;
    case 6:
      this.models[6] = r.loadModel("/models/light2.xma");
      this.models[6].setRenderFlags(14);
      this.models[6].setBlendMode(3);
      this.models[6].setTextureBlendMode(0);

      return false;
    case 7:
      this.models[2] = r.loadModel("/models/daoju/star.xma");
      this.models[2].setRenderFlags(14);

      return false;
    case 8:
      // The box model path comes from the level marquee. The other paths are fixed.
      this.boxModel = r.loadModel(this.level.marquee.boxModelPath);
      this.breakModel = r.loadModel("/models/box_break.xma");
      this.breakModel.setRenderFlags(14);
      this.breakModel.setBlendMode(4);
      this.breakModel.setTextureBlendMode(0);
      return false;
    }

    return true;
  }

  public static void setEnabled(boolean enabled) {
    EffectManager.enabled = enabled;
  }

  public final void rebuild() {
    buildAgents();
  }
}
