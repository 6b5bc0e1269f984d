/*
 * Holds the race setup read from config and persists three records in the "kartrace" store.
 * readConfig loads karts and tracks, moves the saved selection to slot 0 and, once per return to
 * the main menu, reads the story record and applies its unlock count to the leading karts and
 * tracks. loadKarts and saveKarts move per-kart state through the "actor" record, writeStory and
 * saveStory keep "story" in step with the fields, and saveTrade and loadTrade handle "trade". Each
 * record is written and read in a fixed field order, so writer and reader must change together.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Keeps the kart and track lists read from config plus the story, kart and trade records stored
 * under "kartrace". Record lookups use getRecord and fall back to getOrCreateRecord, except in
 * loadTrade.
 */
public final class RaceSaveState extends GameApp {

  // Game mode hashes
  public static final int FREE_MODE_HASH = "free".hashCode();
  public static final int TRAIN_MODE_HASH = "train".hashCode();
  public static final int CHAMPION_MODE_HASH = "champion".hashCode();
  public static final int CHALLENGE_MODE_HASH = "challenge".hashCode();
  /**
   * Filled by readConfig; loadKarts and saveKarts index it directly, so readConfig must have run
   * with a positive kart count first.
   */
  public ObjectDef[] karts;
  public ModelDescriptor[] tracks;
  private int selectedKartId;
  private int selectedTrackId;
  public static boolean storyReset;
  private int storyScore = -1; // -1 and 1: the "no story record" values, also before the store exists
  /**
   * How many leading karts and tracks readConfig clears visible or active on, clamped to each
   * array's length.
   */
  public byte unlockCount = 1;
  private byte storyFlags;
  private int savedKartId;
  private int savedTrackId;
  public TileTransition transition;
  public static int windLevel = 0;
  /**
   * Created once by onShow and reused; stays null without bgm or audio.
   */
  private ObjectHandle bgmPlayer;
  public static boolean hasBgm = false;
  public static boolean mx6Mode = false;
  public static boolean n7370Mode = false;
  private boolean restored = false;
  public int racerCount;
  public static boolean disabled;
  public static int savedGameMode;
  public static int savedPlayerCar;
  public static int savedOpponentCar;
  public static boolean trainFlag;
  public static int resumeCount;
  public static boolean keepState;
  public static boolean useAltOpponent;
  public boolean buyConfirmed = false;
  public int remainingSms;
  public boolean completed = false;

  public RaceSaveState() {
    modeHash = FREE_MODE_HASH;
    levelHash = "level_free".hashCode();
    mapHash = "map_s1".hashCode();
    transition = new TileTransition();
  }

  /**
   * Creates the looping background track only on the first show, and only when config enabled it
   * and audio exists.
   */
  public final void onShow() {
    if (hasBgm && bgmPlayer == null && audio != null) {
      bgmPlayer = audio.create("/audio/bg.mid", true);
    }
  }

  /**
   * Plays only while sound is on; onHide stops it.
   */
  public final void onResume() {
    if (sound.isSoundOn() && bgmPlayer != null) {
      bgmPlayer.start();
    }
  }

  public final void onHide() {
    if (bgmPlayer != null) {
      bgmPlayer.stop();
    }
  }

  public final void setGameMode(int modeHash) {
    this.modeHash = modeHash;
  }

  public final int getGameMode() {
    return modeHash;
  }

  public final void returnToMainMenu() {
    super.returnToMainMenu();
    restored = false;
  }

  /**
   * Linear search by typeId that skips null slots; -1 when karts is null or nothing matches.
   */
  public final int indexOfKart(int id) {
    if (karts != null) {
      for (int i = 0, n = karts.length; i < n; ++i) {
        if (karts[i] != null && id == karts[i].typeId) {
          return i;
        }
      }
    }
    return -1;
  }

  private int findTrackIndex(int id) {
    if (tracks != null) {
      for (int i = 0, n = tracks.length; i < n; ++i) {
        if (tracks[i] != null && id == tracks[i].id) {
          return i;
        }
      }
    }
    return -1;
  }

  /**
   * Reads in a fixed order that must match the writer: base config, bgm flag, kart count and
   * karts, track count and tracks, saved kart id, saved track id, racerCount, then the disabled
   * flag. A count of zero or less leaves the previous array in place.
   */
  public final void readConfig(DataInputStream stream) throws IOException {
    super.readConfig(stream);
    hasBgm = stream.readBoolean();
    ObjectDef.initThresholds();

    int count;
    if ((count = stream.readInt()) > 0) {
      karts = new ObjectDef[count];
      for (int i = 0; i < count; ++i) {
        karts[i] = new ObjectDef();
        karts[i].readFrom(stream);
      }
    }

    if ((count = stream.readInt()) > 0) {
      tracks = new ModelDescriptor[count];
      for (int i = 0; i < count; ++i) {
        tracks[i] = new ModelDescriptor();
        tracks[i].readFrom(stream);
      }
    }

    savedKartId = stream.readInt();
    savedTrackId = stream.readInt();
    selectedKartId = savedKartId;
    selectedTrackId = savedTrackId;
    int source;
    int dest;
    ObjectDef kart;
    // Moves the saved kart to slot 0 by swapping: if it sits at index 3, karts[0] and karts[3]
    // trade places. Its visible flag is cleared whether or not it moves.
    if ((dest = indexOfKart(selectedKartId)) != -1) {
      karts[dest].visible = false;
      if (dest != 0) {
        source = dest;
        dest = 0;
        kart = karts[dest];
        karts[dest] = karts[source];
        karts[source] = kart;
      }
    }
    // Tracks get the same swap, clearing active instead of visible.
    if ((dest = findTrackIndex(selectedTrackId)) != -1) {
      tracks[dest].active = false;
      if (dest != 0) {
        int sourceId = dest;
        dest = 0;
        ModelDescriptor track = tracks[dest];
        tracks[dest] = tracks[sourceId];
        tracks[sourceId] = track;
      }
    }

    racerCount = stream.readInt();
    disabled = stream.readBoolean();

    // On later reads the story record is not read again; unlockCount becomes the track count.
    if (restored) {
      if (tracks != null) {
        unlockCount = (byte) tracks.length;
      }
    } else {
      ResourceLoader res;
      RecordEntry entry;
      // Without an existing store, the story fields keep their current values.
      if ((res = GameContext.platform.openExistingStore("kartrace")) != null) {
        if ((entry = res.getRecord("story")) == null) {
          storyScore = -1;
          unlockCount = 1;
          storyFlags = 0;
          storyReset = true;
        } else {
          DataInputStream ts = entry.openStream();
          try {
            // Layout is int score, byte unlock count, byte flags, matching writeStory and
            // saveStory. A read error keeps the fields read so far and still clears storyReset.
            storyScore = ts.readInt();
            unlockCount = ts.readByte();
            storyFlags = ts.readByte();
            ts.close();
          } catch (IOException e) {
            e.printStackTrace();
          }

          storyReset = false;
        }
      }

      // Example: unlockCount 5 with 3 karts clears visible on karts 0 to 2 only.
      int limit = unlockCount;
      if (karts != null) {
        if (limit > (count = karts.length)) {
          limit = count;
        }

        for (int i = 0; i < limit; ++i) {
          if (karts[i] != null && karts[i].visible) {
            karts[i].visible = false;
          }
        }
      }

      limit = unlockCount;
      if (tracks != null) {
        if (limit > (count = tracks.length)) {
          limit = count;
        }

        for (int i = 0; i < limit; ++i) {
          if (tracks[i] != null && tracks[i].active) {
            tracks[i].active = false;
          }
        }
      }

      // restored is set only after the story pass, so that pass runs once until returnToMainMenu.
      restored = true;
    }

    // Variant flags depend on the title
    if (title.equals("mx6")) {
      mx6Mode = true;
      n7370Mode = false;
    } else if (title.equals("n7370")) {
      n7370Mode = true;
      mx6Mode = false;
    } else {
      mx6Mode = false;
      n7370Mode = false;
    }
  }

  public final int getStoryScore() {
    return storyScore;
  }

  public final byte getUnlockCount() {
    return unlockCount;
  }

  public final byte getStoryFlags() {
    return storyFlags;
  }

  public final void setStoryFlags(byte b) {
    storyFlags = b;
  }

  /**
   * Reads one 10-byte entry per kart from "actor": byte frame, int elapsed, then six bytes. A
   * missing record is created with all-zero entries and every kart set to frame 0. Returns early
   * when disabled or when no store can be opened or created.
   */
  public final void loadKarts() {
    if (disabled) {
      return;
    }

    ResourceLoader res;
    if ((res = GameContext.platform.openExistingStore("kartrace")) == null) {
      res = GameContext.platform.openStore("kartrace");
    }

    if (res == null) {
      return;
    }

    // A record holding fewer entries than karts ends in an IOException that is printed, leaving
    // the later karts unchanged.
    int kartCount = karts.length;
    RecordEntry entry;
    if ((entry = res.getRecord("actor")) != null) {
      DataInputStream stream = entry.openStream();
      try {
        for (int i = 0; i < kartCount; ++i) {
          byte frame = stream.readByte();
          int time = stream.readInt();
          byte accumulated = stream.readByte();
          byte padLeft = stream.readByte();
          byte padTop = stream.readByte();
          byte padBottom = stream.readByte();
          byte padRight = stream.readByte();
          byte padOrigin = stream.readByte();
          karts[i].frameIndex = frame;
          karts[i].elapsed = time;
          karts[i].accumulated = accumulated;
          karts[i].padLeft = padLeft;
          karts[i].padTop = padTop;
          karts[i].padBottom = padBottom;
          karts[i].padRight = padRight;
          karts[i].padOrigin = padOrigin;
          karts[i].setFrame(frame);
          karts[i].scaleBounds(frame);
        }
      } catch (IOException e) {
        e.printStackTrace();
      } finally {
        try {
          stream.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    } else if ((entry = res.getOrCreateRecord("actor")) != null) {
      DataOutputStream os = entry.openOutputStream();
      try {
        for (int i = 0; i < kartCount; ++i) {
          os.writeByte(0);
          os.writeInt(0);
          os.writeByte(0);
          os.writeByte(0);
          os.writeByte(0);
          os.writeByte(0);
          os.writeByte(0);
          os.writeByte(0);
          karts[i].setFrame(0);
          karts[i].scaleBounds(0);
        }

        os.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Writes the same 10-byte layout that loadKarts reads. When the record is missing, the new one
   * gets zero entries rather than the current kart values.
   */
  public final void saveKarts() {
    if (disabled) {
      return;
    }

    ResourceLoader res;
    if ((res = GameContext.platform.openExistingStore("kartrace")) == null) {
      res = GameContext.platform.openStore("kartrace");
    }

    if (res == null) {
      return;
    }

    int kartCount = karts.length;
    RecordEntry entry;
    if ((entry = res.getRecord("actor")) != null) {
      DataOutputStream os = entry.openOutputStream();
      try {
        for (int i = 0; i < kartCount; ++i) {
          os.writeByte(karts[i].frameIndex);
          os.writeInt(karts[i].elapsed);
          os.writeByte(karts[i].accumulated);
          os.writeByte(karts[i].padLeft);
          os.writeByte(karts[i].padTop);
          os.writeByte(karts[i].padBottom);
          os.writeByte(karts[i].padRight);
          os.writeByte(karts[i].padOrigin);
          karts[i].setFrame(karts[i].frameIndex);
          karts[i].scaleBounds(karts[i].frameIndex);
        }

        os.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    } else if ((entry = res.getOrCreateRecord("actor")) != null) {
      DataOutputStream os = entry.openOutputStream();
      try {
        for (int i = 0; i < kartCount; ++i) {
          os.writeByte(0);
          os.writeInt(0);
          os.writeByte(0);
          os.writeByte(0);
          os.writeByte(0);
          os.writeByte(0);
          os.writeByte(0);
          os.writeByte(0);
        }

        os.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Writes the given values to the story record, reusing or creating it, then copies them into the
   * fields and clears storyReset. The fields change even if writing throws, but not when no store
   * or record can be had.
   */
  public final void writeStory(int score, byte unlocked, byte flags) {
    ResourceLoader res;
    if ((res = GameContext.platform.openExistingStore("kartrace")) == null) {
      res = GameContext.platform.openStore("kartrace");
    }

    if (res == null) {
      return;
    }

    RecordEntry entry;
    if ((entry = res.getRecord("story")) == null) {
      entry = res.getOrCreateRecord("story");
    }

    if (entry == null) {
      return;
    }

    DataOutputStream stream = entry.openOutputStream();
    try {
      stream.writeInt(score);
      stream.writeByte(unlocked);
      stream.writeByte(flags);
      stream.close();
    } catch (IOException e) {
      e.printStackTrace();
    }

    storyScore = score;
    unlockCount = unlocked;
    storyFlags = flags;
    storyReset = false;
  }

  /**
   * Unlike writeStory, this sets the fields and storyReset = true before touching the store, keeps
   * the current unlockCount, and deletes the old record before making a new one. The fields change
   * even if no store opens.
   */
  public final void saveStory(int score, byte flags) {
    storyScore = score;
    storyFlags = flags;
    storyReset = true;
    ResourceLoader res;
    if ((res = GameContext.platform.openExistingStore("kartrace")) == null) {
      res = GameContext.platform.openStore("kartrace");
    }

    if (res == null) {
      return;
    }

    res.deleteRecord("story");
    RecordEntry entry;
    if ((entry = res.getOrCreateRecord("story")) != null) {
      DataOutputStream stream = entry.openOutputStream();
      try {
        stream.writeInt(storyScore);
        stream.writeByte(unlockCount);
        stream.writeByte(storyFlags);
        stream.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Returns the first kart whose typeId matches, or null.
   */
  public final ObjectDef findKart(int id) {
    if (karts == null) {
      return null;
    } else {
      for (int i = 0; i < karts.length; ++i) {
        ObjectDef entry;
        if ((entry = karts[i]).typeId == id) {
          return entry;
        }
      }

      return null;
    }
  }

  public final ModelDescriptor findTrack(int id) {
    if (tracks == null) {
      return null;
    } else {
      for (int i = 0; i < tracks.length; ++i) {
        ModelDescriptor entry;
        if ((entry = tracks[i]).id == id) {
          return entry;
        }
      }

      return null;
    }
  }

  public final ObjectDef getSelectedKart() {
    return findKart(selectedKartId);
  }

  /**
   * mapHash takes the track id itself.
   */
  public final void selectTrack(int kartId, int trackId) {
    selectedKartId = kartId;
    selectedTrackId = trackId;
    mapHash = selectedTrackId;
  }

  /**
   * Layout: boolean buyConfirmed, int remainingSms, boolean completed; loadTrade reads them in
   * this order.
   */
  public final void saveTrade() {
    ResourceLoader res;
    if ((res = GameContext.platform.openExistingStore("kartrace")) == null) {
      res = GameContext.platform.openStore("kartrace");
    }

    if (res == null) {
      return;
    }

    RecordEntry entry;
    if ((entry = res.getRecord("trade")) == null) {
      entry = res.getOrCreateRecord("trade");
    }

    if (entry == null) {
      return;
    }

    DataOutputStream os = entry.openOutputStream();
    try {
      os.writeBoolean(buyConfirmed);
      os.writeInt(remainingSms);
      os.writeBoolean(completed);
      os.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * This never falls back to openStore on the platform. With no store or record, the fields
   * stay unchanged.
   */
  public final void loadTrade() {
    ResourceLoader res;
    if ((res = GameContext.platform.openExistingStore("kartrace")) == null) {
      return;
    }

    RecordEntry entry;
    if ((entry = res.getRecord("trade")) == null) {
      return;
    }

    DataInputStream stream = entry.openStream();
    try {
      buyConfirmed = stream.readBoolean();
      remainingSms = stream.readInt();
      completed = stream.readBoolean();
      stream.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }
}
