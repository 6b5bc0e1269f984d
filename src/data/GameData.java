import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import javax.imageio.ImageIO;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

/**
 * Writes the game's binary data (GUI .xma streams, level and track files, placeholder PNG art and
 * the placeholder MIDI) under the directory given as the first argument. The build runs it before
 * the resources are packaged, so that no binary file is committed.
 *
 * Every .xma stream is read by the game with java.io.DataInputStream, so each one is written here
 * with DataOutputStream in exactly the order the game's readers read it (the reader is named at
 * each writer). Class names inside the streams are the aliases of /config/class.def
 * (src/main/resources/config/class.def). Ids are String.hashCode() of the names the code looks up.
 *
 * Layout: small writer helpers first (Bytes, the GUI record/definition/node builders, images),
 * then one method per data file or group of files. Add new files as new methods called from main.
 */
public class GameData {

    // ---------------------------------------------------------------------------------------------
    // Screen. The GUI is laid out for MicroEmulator's default device, whose full-screen canvas is
    // 176x220 (org/microemu/device/default/device.xml). No /config/screen.xma is written, so the
    // game uses the canvas size itself.
    static final int SCREEN_W = 176;
    static final int SCREEN_H = 220;

    /** Output root (the classpath root of the game's resources). */
    static File out;

    public static void main(String[] args) throws Exception {
        out = new File(args.length > 0 ? args[0] : "target/classes");
        out.mkdirs();
        writeGameConfig();
        writeLogoWindow();
        writeMainWindow();
        writeMusic();
        writePauseWindow();
        writeRace();
        writeItems();
        writeSmsDialog();
    }

    // =============================================================================================
    // Byte writer
    // =============================================================================================

    /** Big-endian byte builder over a DataOutputStream (the mirror of DataInputStream's reads). */
    static final class Bytes {
        private final ByteArrayOutputStream buf = new ByteArrayOutputStream();
        private final DataOutputStream data = new DataOutputStream(buf);

        Bytes utf(String s) { try { data.writeUTF(s); } catch (IOException e) { throw new UncheckedIOException(e); } return this; }
        Bytes i32(int v) { try { data.writeInt(v); } catch (IOException e) { throw new UncheckedIOException(e); } return this; }
        Bytes i16(int v) { try { data.writeShort(v); } catch (IOException e) { throw new UncheckedIOException(e); } return this; }
        Bytes i8(int v) { try { data.writeByte(v); } catch (IOException e) { throw new UncheckedIOException(e); } return this; }
        Bytes bool(boolean v) { try { data.writeBoolean(v); } catch (IOException e) { throw new UncheckedIOException(e); } return this; }
        Bytes f32(float v) { try { data.writeFloat(v); } catch (IOException e) { throw new UncheckedIOException(e); } return this; }

        Bytes raw(byte[]... parts) {
            for (byte[] p : parts) {
                buf.write(p, 0, p.length);
            }
            return this;
        }

        /** An int count followed by the items. */
        Bytes list(List<byte[]> items) {
            i32(items.size());
            for (byte[] item : items) {
                raw(item);
            }
            return this;
        }

        byte[] bytes() { return buf.toByteArray(); }
    }

    /** The id the game compares: String.hashCode() of a name; no name means 0 ("none"). */
    static int id(String name) {
        return name == null ? 0 : name.hashCode();
    }

    static void writeFile(String path, byte[] content) {
        File f = new File(out, path);
        f.getParentFile().mkdirs();
        try (FileOutputStream o = new FileOutputStream(f)) {
            o.write(content);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static List<byte[]> items(byte[]... parts) {
        List<byte[]> l = new ArrayList<>();
        for (byte[] p : parts) {
            l.add(p);
        }
        return l;
    }

    /** PagedTextBox text: each line is drawn when its closing '|' is reached, so end every line with one. */
    static String lines(String... text) {
        StringBuilder sb = new StringBuilder();
        for (String line : text) {
            sb.append(line).append('|');
        }
        return sb.toString();
    }

    // =============================================================================================
    // Placeholder images (javax.imageio) and music (javax.sound.midi)
    // =============================================================================================

    /** Writes a PNG of the given size, painted by the painter over a transparent background. */
    static void image(String path, int w, int h, Consumer<Graphics2D> painter) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        painter.accept(g);
        g.dispose();
        File f = new File(out, path);
        f.getParentFile().mkdirs();
        try {
            ImageIO.write(img, "png", f);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A flat-colour placeholder (argb; 0xFF...... is opaque). */
    static void flatImage(String path, int w, int h, int argb) {
        image(path, w, h, g -> {
            g.setColor(new Color(argb, true));
            g.fillRect(0, 0, w, h);
        });
    }

    /** Equal horizontal bands, one per colour, top to bottom (sprite sheets cut by region). */
    static void bandImage(String path, int w, int bandH, int... argb) {
        image(path, w, bandH * argb.length, g -> {
            for (int i = 0; i < argb.length; i++) {
                g.setColor(new Color(argb[i], true));
                g.fillRect(0, i * bandH, w, bandH);
            }
        });
    }

    /** Two arrow heads side by side in one sheet: up at x 0, down at x w. */
    static void arrowSheet(String path, int w, int h, int argb) {
        image(path, w * 2, h, g -> {
            g.setColor(new Color(argb, true));
            g.fillPolygon(new int[] {0, w / 2, w}, new int[] {h, 0, h}, 3);
            g.fillPolygon(new int[] {w, w + w / 2, 2 * w}, new int[] {0, h, 0}, 3);
        });
    }

    // =============================================================================================
    // GUI stream builders. Readers: SceneNode.readNode / GameContext.readRecord /
    // GameContext.readDefinition and each class's readFields / load / readFrom.
    // =============================================================================================

    // --- node bounds: OptionalDataRecord.readOptional -------------------------------------------
    // int nodeId (node id), int flags, then only the ints whose flag bit is set, in this order.
    static final int HAS_X = 1;       // -> x      (screen x of the node; a child's base is parent.x + node.x)
    static final int HAS_Y = 2;       // -> y
    static final int HAS_WIDTH = 4;   // -> width
    static final int HAS_HEIGHT = 8;  // -> height

    /** Node bounds; a null field is not written and keeps the reader's default (0). */
    static final class Box {
        final Integer x, y, w, h;
        Box(Integer x, Integer y, Integer w, Integer h) { this.x = x; this.y = y; this.w = w; this.h = h; }
        int left() { return x == null ? 0 : x; }
        int top() { return y == null ? 0 : y; }
    }

    static final Box NO_BOX = new Box(null, null, null, null);

    static Box at(int x, int y) { return new Box(x, y, null, null); }

    static Box rect(int x, int y, int w, int h) { return new Box(x, y, w, h); }

    /** [B] of the survey: OptionalDataRecord.readOptional, then SceneNode's child record. */
    static byte[] nodeBase(String name, Box box, byte[] child) {
        Bytes b = new Bytes().i32(id(name));
        int flags = (box.x != null ? HAS_X : 0) | (box.y != null ? HAS_Y : 0)
                | (box.w != null ? HAS_WIDTH : 0) | (box.h != null ? HAS_HEIGHT : 0);
        b.i32(flags);
        if (box.x != null) b.i32(box.x);
        if (box.y != null) b.i32(box.y);
        if (box.w != null) b.i32(box.w);
        if (box.h != null) b.i32(box.h);
        return b.raw(child == null ? NO_RECORD : child).bytes();
    }

    // --- records (OffsetWidget family): UTF alias, "" = none ------------------------------------
    static final byte[] NO_RECORD = new Bytes().utf("").bytes();

    /**
     * RenderableSprite (OffsetWidget.load: int key, int offsetX, int offsetY). key = the Spawn
     * definition it draws, resolved at layout; drawn at the owner node's base + offset.
     */
    static byte[] sprite(String spawn, int offsetX, int offsetY) {
        return new Bytes().utf("RenderableSprite").i32(id(spawn)).i32(offsetX).i32(offsetY).bytes();
    }

    /** A sprite placed at an absolute screen point, for a node whose child base is owner's x/y. */
    static byte[] spriteAt(String spawn, int screenX, int screenY, Box owner) {
        return sprite(spawn, screenX - owner.left(), screenY - owner.top());
    }

    /** ChildGroup: OffsetWidget.load (key unused: 0, offsets), then int n and n records. */
    static byte[] group(int offsetX, int offsetY, byte[]... records) {
        return new Bytes().utf("ChildGroup").i32(0).i32(offsetX).i32(offsetY).list(items(records)).bytes();
    }

    // --- definitions (HeaderBase family): UTF alias, int headerId, body ---------------------------
    /** Spawn: UTF image path ("" then int refId, 0 = none), short x, y, w, h, transform, boolean whole. */
    static byte[] spawn(String name, String path, int x, int y, int w, int h, boolean whole) {
        Bytes b = new Bytes().utf("Spawn").i32(id(name)).utf(path);
        if (path.isEmpty()) {
            b.i32(0);                    // no ResourceRef: the code sets the image later
        }
        final int transformNone = 0;     // Sprite.TRANS_NONE
        return b.i16(x).i16(y).i16(w).i16(h).i16(transformNone).bool(whole).bytes();
    }

    /** LabelHeader: UTF text. */
    static byte[] labelDef(String name, String text) {
        return new Bytes().utf("LabelHeader").i32(id(name)).utf(text).bytes();
    }

    /** FontLoader: ints hash(face), hash(style), hash(size) of the MIDP Font constant names. */
    static byte[] fontDef(String name, String face, String style, String size) {
        return new Bytes().utf("FontLoader").i32(id(name)).i32(face.hashCode()).i32(style.hashCode())
                .i32(size.hashCode()).bytes();
    }

    // --- nodes (SceneNode family): UTF alias + readFields -----------------------------------------
    /** Node2 / Sprite / SceneNode: just [B] + child record. */
    static byte[] node2(String name, Box box, byte[] child) {
        return new Bytes().utf("Node2").raw(nodeBase(name, box, child)).bytes();
    }

    /** SizedEntry: [B] + child, int actionId (the action id), int altIconId (highlight Spawn id). */
    static byte[] sizedEntry(String name, String action, String highlightSpawn, Box box, byte[] child) {
        return new Bytes().utf("SizedEntry").raw(nodeBase(name, box, child))
                .i32(id(action)).i32(id(highlightSpawn)).bytes();
    }

    static final int TEXT_HAS_FONT = 1;    // PagedTextBox flags: a font id follows
    static final int TEXT_HAS_COLOUR = 4;  // a colour follows (set before the text is drawn)

    /**
     * PagedTextBox / BorderedPanel: [B] + child, int flags, [int fontId], [int colour], int textId
     * (LabelHeader), boolean plainMode (false: draw the text). The text is drawn inside the node's
     * x/y/width/height inset by 5 px.
     */
    static byte[] textBox(String cls, String name, Box box, String font, int colour, String textId, byte[] child) {
        return new Bytes().utf(cls).raw(nodeBase(name, box, child))
                .i32(TEXT_HAS_FONT | TEXT_HAS_COLOUR).i32(id(font)).i32(colour)
                .i32(id(textId)).bool(false).bytes();
    }

    /** ContainerNode: [B] + child, int n, n nodes. */
    static byte[] containerNode(String name, Box box, byte[] child, List<byte[]> kids) {
        return new Bytes().utf("ContainerNode").raw(nodeBase(name, box, child)).list(kids).bytes();
    }

    /** ItemList: ContainerNode fields + int spacing (row spacing) + int (ignored). */
    static byte[] itemList(String name, Box box, int spacing, List<byte[]> kids) {
        return new Bytes().utf("ItemList").raw(nodeBase(name, box, NO_RECORD)).list(kids)
                .i32(spacing).i32(0).bytes();
    }

    /** Container body: ContainerNode fields + boolean hasBg [+ int colour] + int d, d definitions. */
    static byte[] containerBody(String name, Box box, byte[] child, List<byte[]> kids, List<byte[]> defs) {
        final boolean hasBg = false;   // Container.applyColorAndClip only sets colour and clip; backgrounds are images
        return new Bytes().raw(nodeBase(name, box, child)).list(kids).bool(hasBg).list(defs).bytes();
    }

    /** A switchable window: a Container (hidden until the screen selects and resumes it). */
    static byte[] window(String name, byte[] child, List<byte[]> kids) {
        return new Bytes().utf("Container").raw(containerBody(name, NO_BOX, child, kids, new ArrayList<>())).bytes();
    }

    /**
     * One GUI file whose root is a LinkedPanel (SceneNode.load: UTF skipped, then readFields):
     * Container body + int selectedId. Every definition goes into the root's list, where every
     * lookup (Container.getEntry climbs to the root) finds it.
     */
    static final class GuiFile {
        final List<byte[]> defs = new ArrayList<>();
        private final Set<Integer> defIds = new HashSet<>();

        void def(String name, byte[] def) {
            if (id(name) == 0 || !defIds.add(id(name))) {
                throw new IllegalStateException("definition id 0 or used twice: " + name);
            }
            defs.add(def);
        }

        /** Adds a LabelHeader unless one of that name is already there (text shared by nodes). */
        void labelOnce(String name, String text) {
            if (!defIds.contains(id(name))) {
                def(name, labelDef(name, text));
            }
        }

        void font(String name, String face, String style, String size) {
            def(name, fontDef(name, face, style, size));
        }

        /** Adds an image Spawn drawn whole, and writes its placeholder. */
        void wholeImage(String name, String path, int w, int h, int argb) {
            flatImage(path, w, h, argb);
            def(name, spawn(name, path, 0, 0, w, h, true));
        }

        /** Adds a Spawn with no image of its own; the code sets its image (car/track pictures). */
        void emptySpawn(String name) {
            def(name, spawn(name, "", 0, 0, 0, 0, true));
        }

        /** Adds the text as a LabelHeader and returns a text node showing it. */
        byte[] text(String name, Box box, String font, int colour, String text) {
            return text(name, box, font, colour, text, NO_RECORD);
        }

        byte[] text(String name, Box box, String font, int colour, String text, byte[] child) {
            return textNode("PagedTextBox", name, box, font, colour, text, child);
        }

        byte[] textNode(String cls, String name, Box box, String font, int colour, String text, byte[] child) {
            String textId = name + "_text";
            def(textId, labelDef(textId, text));
            return textBox(cls, name, box, font, colour, textId, child);
        }

        void write(String path, String rootClass, String rootName, String selectedWindow, List<byte[]> windows) {
            writeFile(path, new Bytes().utf(rootClass)
                    .raw(containerBody(rootName, NO_BOX, NO_RECORD, windows, defs))
                    .i32(id(selectedWindow)).bytes());
        }
    }

    // --- fonts and colours shared by the GUI files ------------------------------------------------
    static final String FONT_TITLE = "fontTitle";     // SansSerif bold 13 on MicroEmulator: 17 px high
    static final String FONT_BUTTON = "fontButton";   // bold 11: 14 px
    static final String FONT_TEXT = "fontText";       // plain 9: 12 px
    /** Text box height = text line + 2 * 5 px inset + a little room. */
    static final int TITLE_BOX_H = 30;
    static final int BUTTON_BOX_H = 26;
    static final int TEXT_BOX_H = 24;
    /** Rough average glyph widths, only used to centre short texts. */
    static final int TITLE_CHAR_W = 9;
    static final int BUTTON_CHAR_W = 7;
    static final int TEXT_CHAR_W = 5;

    static final int WHITE = 0xFFFFFF;
    static final int YELLOW = 0xFFE040;
    static final int LIGHT_GREY = 0xC0C0C0;
    static final int RED = 0xFF4040;

    static void addFonts(GuiFile f) {
        f.font(FONT_TITLE, "FACE_PROPORTIONAL", "STYLE_BOLD", "SIZE_LARGE");
        f.font(FONT_BUTTON, "FACE_SYSTEM", "STYLE_BOLD", "SIZE_MEDIUM");
        f.font(FONT_TEXT, "FACE_SYSTEM", "STYLE_PLAIN", "SIZE_SMALL");
    }

    /** Box of a one-line text roughly centred on the screen; y is the top of the drawn text. */
    static Box centred(String text, int charW, int boxH, int textTop) {
        int textW = text.length() * charW;
        int x = Math.max(0, (SCREEN_W - textW) / 2);
        return rect(x - 5, textTop - 5, SCREEN_W - x + 5, boxH);
    }

    static byte[] centredText(GuiFile f, String name, String font, int charW, int boxH, int colour, int top, String text) {
        return f.text(name, centred(text, charW, boxH, top), font, colour, lines(text));
    }

    // =============================================================================================
    // /config/game.xma: GameApp.readConfig, then RaceSaveState.readConfig (ObjectDef.readFrom per
    // kart, ModelDescriptor.readFrom per track)
    // =============================================================================================

    static final String CONFIG_TITLE = "kartrace";       // "mx6"/"n7370" would switch device variants
    static final boolean HAS_BGM = true;                 // RaceSaveState plays /audio/bg.mid
    static final int RACER_COUNT = 5;                    // karts per race; must be <= the kart count
    static final boolean SAVES_DISABLED = false;         // false: karts are saved in RMS kartrace/actor

    /** Level (scene) file of every mode; it lists, per track id, the map (group) file. */
    static final String LEVEL_FILE = "/level/level_free.lvl";
    static final String LEVEL_FREE = "level_free";       // RaceSaveState.levelHash
    static final String[] MODES = {"free", "train", "challenge", "champion"};   // modeHash names
    /** Champion mode takes the Record at index unlockCount as its level; one per story stage. */
    static final int STORY_STAGES = 6;

    /** A kart: ObjectDef. Stats are 0..100 (menu bars scale them against 120). */
    static final class KartDef {
        final int typeId; final String name; final int colour;
        final int accel, boost, turn, grip, topSpeed, growth;
        KartDef(int typeId, String name, int colour, int accel, int boost, int turn, int grip, int topSpeed, int growth) {
            this.typeId = typeId; this.name = name; this.colour = colour;
            this.accel = accel; this.boost = boost; this.turn = turn; this.grip = grip;
            this.topSpeed = topSpeed; this.growth = growth;
        }
        String headImage() { return "/gui/car/head_" + typeId + ".png"; }   // story HUD head
        String iconImage() { return "/gui/car/kart_" + typeId + ".png"; }   // car-select picture
    }

    static final KartDef[] KARTS = {
        //          id  name       colour      accel boost turn grip speed growth
        new KartDef(1, "Blaze",   0xFFD03030, 60, 55, 55, 50, 60, 10),
        new KartDef(2, "Comet",   0xFF3060D0, 50, 60, 50, 55, 65, 10),
        new KartDef(3, "Fern",    0xFF30A040, 70, 45, 65, 60, 45, 10),
        new KartDef(4, "Nugget",  0xFFE0B020, 45, 70, 45, 65, 60, 10),
        new KartDef(5, "Shadow",  0xFF8040B0, 55, 50, 70, 45, 70, 10),
    };
    static final int KART_ICON_W = 80, KART_ICON_H = 60, KART_HEAD_SIZE = 24;
    /** Kart 3D files (SceneGroup descriptors and the drift effect); written by the race data. */
    static final String KART_MODEL = "/models/kart.xma";
    static final String KART_FAR_MODEL = "/models/kart_far.xma";
    static final String KART_EFFECT = "/models/kart_fx.xma";

    /** A track: ModelDescriptor. Its id is the mapHash the map (group) entry is found by. */
    static final class TrackDef {
        final String key; final String name; final int colour; final int groundColour;
        TrackDef(String key, String name, int colour, int groundColour) {
            this.key = key; this.name = name; this.colour = colour; this.groundColour = groundColour;
        }
        int id() { return key.hashCode(); }
        String previewImage() { return "/gui/map/preview_" + key + ".png"; }
        String iconImage() { return "/gui/map/icon_" + key + ".png"; }
        String skyImage() { return "/gui/sky/sky_" + key + ".png"; }
        String minimapImage() { return "/gui/map/minimap_" + key + ".png"; }
        String curveFile() { return "/track/" + key + ".trk"; }
        String mapFile() { return "/level/" + key + ".map"; }   // named by LEVEL_FILE, written with it
    }

    static final TrackDef[] TRACKS = {
        new TrackDef("map_s1", "Meadow", 0xFF40A040, 0x3C8C3C),   // "map_s1" is RaceSaveState's default mapHash
        new TrackDef("map_s2", "Desert", 0xFFD0A050, 0xC8A050),
        new TrackDef("map_s3", "Snow",   0xFFE0E8F0, 0xE0E8F0),
        // Story: the opponent index (up to KARTS.length - 1) also picks the track, and progress
        // unlocks karts and tracks one by one up to TRACKS.length, so there are as many tracks as karts.
        new TrackDef("map_s4", "Canyon", 0xFFB06040, 0xA05838),
        new TrackDef("map_s5", "Night",  0xFF304060, 0x283850),
    };
    static final int LAPS = 3;
    static final boolean CURVE_CLOSED = true;    // ClosedCurve: each section stored right point, left point
    static final boolean CURVE_LOOPED = false;   // ClosedCurve: links run i -> i+1
    static final int SKY_W = 256, SKY_H = 64;          // the sky strip must be at least the screen's width
    static final int MINIMAP_SIZE = 48;
    static final int PREVIEW_W = 120, PREVIEW_H = 80, TRACK_ICON_SIZE = 32;

    static void writeGameConfig() {
        Bytes b = new Bytes();
        // --- GameApp.readConfig: UTF title, short entryCount, RenderEntry per mode ---------------
        b.utf(CONFIG_TITLE);
        b.i16(MODES.length);
        for (String mode : MODES) {
            b.i32(mode.hashCode());                           // RenderEntry.id = modeHash
            boolean story = mode.equals("champion");
            int records = story ? STORY_STAGES : 1;
            b.i16(records);
            for (int r = 0; r < records; r++) {
                b.i32(story ? ("story_stage" + r).hashCode() : LEVEL_FREE.hashCode());   // Record.id = level id
                b.utf(LEVEL_FILE);                            // Record.path = level file
            }
            b.i32(0);                                         // RenderEntry.y (read when records > 0, unused)
        }
        // --- RaceSaveState.readConfig ------------------------------------------------------------
        b.bool(HAS_BGM);
        b.i32(KARTS.length);
        for (KartDef k : KARTS) {
            writeKart(b, k);
        }
        b.i32(TRACKS.length);
        for (TrackDef t : TRACKS) {
            writeTrack(b, t);
        }
        b.i32(KARTS[0].typeId);                               // savedKartId: unlocked, moved to slot 0
        b.i32(TRACKS[0].id());                                // savedTrackId: unlocked, moved to slot 0
        b.i32(RACER_COUNT);
        b.bool(SAVES_DISABLED);
        writeFile("/config/game.xma", b.bytes());
    }

    /** ObjectDef.readFrom. */
    static void writeKart(Bytes b, KartDef k) {
        b.i32(k.typeId);
        b.i32(0);                     // ignored
        b.utf("");                    // ignored
        b.utf(k.headImage());         // imagePath
        b.utf(k.name);                // title
        b.utf("");                    // ignored
        b.utf(k.iconImage());         // iconPath (car select)
        b.utf(KART_MODEL);            // soundPath  \
        b.utf(KART_FAR_MODEL);        // scriptPath  > the kart's body, far body and drift effect files
        b.utf(KART_EFFECT);           // tag        /
        b.i32(k.accel);               // leftEdge   -> curLeft   (menu: accel)
        b.i32(k.boost);               // topEdge    -> curTop    (menu: boost)
        b.i32(k.turn);                // rightEdge  -> curRight  (menu: turn)
        b.i32(k.grip);                // bottomEdge -> curBottom (menu: grip)
        b.i32(k.topSpeed);            // originEdge -> curOrigin (menu: top speed)
        b.i32(k.growth);              // scale: stat growth per level
        flatImage(k.iconImage(), KART_ICON_W, KART_ICON_H, k.colour);
        flatImage(k.headImage(), KART_HEAD_SIZE, KART_HEAD_SIZE, k.colour);
    }

    /** ModelDescriptor.readFrom. */
    static void writeTrack(Bytes b, TrackDef t) {
        b.i32(t.id());
        b.i32(0);                     // ignored
        b.i32(0);                     // ignored
        b.utf(t.previewImage());      // previewImage: map-select preview picture
        b.utf(t.iconImage());         // iconImage: map-select icon
        b.i32(LAPS);                  // laps
        b.utf(t.skyImage());          // skyImage: sky strip
        b.utf(t.curveFile());         // curveFile: track curve (ClosedCurve)
        b.bool(CURVE_CLOSED);         // closed
        b.bool(CURVE_LOOPED);         // looped
        b.i32(t.groundColour);        // color: colour of the band below the sky
        float[] mapRect = trackRect(t.key);   // the track curve's bounds, written by writeRace
        b.f32(mapRect[0]);            // rectLeft: minimap rectangle minX
        b.f32(mapRect[1]);            // rectTop: minZ
        b.f32(mapRect[2]);            // rectRight: maxX
        b.f32(mapRect[3]);            // rectBottom: maxZ
        b.utf(t.minimapImage());      // minimapImage: minimap
        flatImage(t.previewImage(), PREVIEW_W, PREVIEW_H, t.colour);
        flatImage(t.iconImage(), TRACK_ICON_SIZE, TRACK_ICON_SIZE, t.colour);
        bandImage(t.skyImage(), SKY_W, SKY_H / 2, 0xFF70B0F0, 0xFFA0D0F8);
        minimapImage(t.minimapImage(), t.key);
    }

    // =============================================================================================
    // /gui/logo/window.xma: root TitleScreen (the "logo" class). BootScreen selects the windows
    // publisher -> gardelin -> audio -> splash by their names; TitleScreen looks up firstWidget,
    // secondWidget (publisher) and anyKey (splash) among the window's direct children.
    // =============================================================================================

    static void writeLogoWindow() {
        GuiFile f = new GuiFile();
        addFonts(f);
        f.wholeImage("logoBg", "/gui/logo/bg.png", SCREEN_W, SCREEN_H, 0xFF000000);
        f.wholeImage("splashBg", "/gui/logo/splash.png", SCREEN_W, SCREEN_H, 0xFF183868);
        f.wholeImage("publisherLogo", "/gui/logo/publisher.png", 64, 64, 0xFFE0E0E0);
        f.wholeImage("gardelinLogo", "/gui/logo/gardelin.png", 64, 64, 0xFFE08020);
        f.wholeImage("titleArt", "/gui/logo/title.png", 140, 50, 0xFFD03030);

        final int logoX = (SCREEN_W - 64) / 2, logoY = 50;
        Box first = centred("Publisher", TITLE_CHAR_W, TITLE_BOX_H, 125);
        byte[] publisher = window("publisher", sprite("logoBg", 0, 0), items(
                f.text("firstWidget", first, FONT_TITLE, WHITE, lines("Publisher"),
                        spriteAt("publisherLogo", logoX, logoY, first)),
                centredText(f, "secondWidget", FONT_TITLE, TITLE_CHAR_W, TITLE_BOX_H, WHITE, 100, "presents")));

        Box dev = centred("Gardelin", TITLE_CHAR_W, TITLE_BOX_H, 125);
        byte[] gardelin = window("gardelin", sprite("logoBg", 0, 0), items(
                f.text("gardelinText", dev, FONT_TITLE, WHITE, lines("Gardelin"),
                        spriteAt("gardelinLogo", logoX, logoY, dev))));

        byte[] audio = window("audio", sprite("logoBg", 0, 0), items(
                centredText(f, "audioQuestion", FONT_TITLE, TITLE_CHAR_W, TITLE_BOX_H, WHITE, 80, "Sound on?"),
                centredText(f, "audioYes", FONT_BUTTON, BUTTON_CHAR_W, BUTTON_BOX_H, YELLOW, 115, "LSK / FIRE: Yes"),
                centredText(f, "audioNo", FONT_BUTTON, BUTTON_CHAR_W, BUTTON_BOX_H, YELLOW, 135, "RSK: No")));

        byte[] splash = window("splash", sprite("splashBg", 0, 0), items(
                node2("titleWidget", NO_BOX, sprite("titleArt", (SCREEN_W - 140) / 2, 40)),
                centredText(f, "titleText", FONT_TITLE, TITLE_CHAR_W, TITLE_BOX_H, WHITE, 56, "KART RACE"),
                centredText(f, "anyKey", FONT_BUTTON, BUTTON_CHAR_W, BUTTON_BOX_H, YELLOW, 170, "Press any key")));

        // publisher first: TitleScreen's intro runs only when the boot starts there.
        f.write("/gui/logo/window.xma", "TitleScreen", "logo", "publisher",
                items(publisher, gardelin, audio, splash));
    }

    // =============================================================================================
    // /gui/main/window.xma: root MenuScreen (the "main" class). Each menu window is a direct child
    // Container named as MenuScreen finds it (getChild); list windows hold a ContainerNode
    // "buttonlist" of SizedEntry buttons (actionId = action, altIconId = highlight Spawn). A button's
    // child is a ChildGroup whose first record is the RenderableSprite swapped on highlight.
    // Button labels are text nodes beside the list (the list may hold SizedEntry items only).
    // =============================================================================================

    static final int BUTTON_W = 120, BUTTON_H = 20;
    static final int BUTTON_X = (SCREEN_W - BUTTON_W) / 2;
    static final int BUTTON_TOP = 36, BUTTON_STEP = 25;
    static final int HINT_TOP = 202;                    // one line of key hints at the bottom

    /** One menu button: its action name (also its node name) and label. */
    static final class Button {
        final String action, label;
        Button(String action, String label) { this.action = action; this.label = label; }
    }

    static final Button[] MAIN_BUTTONS = {
        new Button("startGame", "Quick Race"),      // random unlocked kart and track
        new Button("quickGame", "Game Modes"),      // -> modeSelect
        new Button("helpAbout", "Help / About"),
        new Button("settingGame", "Sound"),
        new Button("moreGame", "More Games"),       // does nothing in the code
        new Button("quitGame", "Quit"),
    };
    static final Button[] MODE_BUTTONS = {
        new Button("freeMode", "Free Race"),
        new Button("aloneMode", "Time Trial"),
        new Button("storyMode", "Story"),
        new Button("practiceMode", "Practice"),
    };
    static final Button[] STORY_BUTTONS = {
        new Button("newGame", "New Story"),
        new Button("continueGame", "Continue"),
    };
    static final Button[] HELP_BUTTONS = {
        new Button("gameHelp", "Help"),
        new Button("gameAbout", "About"),
    };

    static final String HELP_TEXT = lines(
            "HOW TO PLAY",
            "",
            "LEFT/RIGHT or 4/6: steer",
            "1/3 or 7/9: start a drift",
            "Drifting charges boost.",
            "UP, 2 or 8: fire boost",
            "FIRE or 5: use an item",
            "RSK: pause",
            "",
            "Drive through item boxes",
            "to get an item. Finish",
            "the laps first to win.",
            "Story wins unlock new",
            "karts and tracks.",
            "",
            "Menus: UP/DOWN choose,",
            "FIRE selects, RSK back.");
    static final String ABOUT_TEXT = lines(
            "KART RACE",
            "",
            "A 3D kart racing game",
            "for MIDP 2.0 phones.",
            "",
            "Art and texts here are",
            "placeholders.",
            "",
            "UP/DOWN scroll, RSK back.");

    static void writeMainWindow() {
        GuiFile f = new GuiFile();
        addFonts(f);
        // MenuScreen draws "bg" whole at (0,0) every frame, then the clouds from one sheet.
        f.wholeImage("bg", "/gui/main/bg.png", SCREEN_W, SCREEN_H, 0xFF204878);
        bandImage("/gui/main/cloud.png", 64, 16, 0xC0FFFFFF, 0xA0FFFFFF);
        f.def("smallcloud", spawn("smallcloud", "/gui/main/cloud.png", 0, 0, 40, 16, false));
        f.def("largecloud", spawn("largecloud", "/gui/main/cloud.png", 0, 16, 64, 16, false));
        // Button sheet: normal on top, highlight below.
        bandImage("/gui/main/button.png", BUTTON_W, BUTTON_H, 0xFF203080, 0xFFE08020);
        f.def("btnNormal", spawn("btnNormal", "/gui/main/button.png", 0, 0, BUTTON_W, BUTTON_H, false));
        f.def("btnSelected", spawn("btnSelected", "/gui/main/button.png", 0, BUTTON_H, BUTTON_W, BUTTON_H, false));

        List<byte[]> windows = new ArrayList<>();
        windows.add(menuWindow(f, "mainMenu", "KART RACE", MAIN_BUTTONS, "UP/DOWN move  FIRE: OK"));
        windows.add(menuWindow(f, "modeSelect", "GAME MODES", MODE_BUTTONS, "FIRE: OK    RSK: Back"));
        windows.add(menuWindow(f, "storyMode", "STORY", STORY_BUTTONS, "FIRE: OK    RSK: Back"));
        windows.add(carSelectWindow(f));
        windows.add(mapSelectWindow(f));
        windows.add(helpAboutWindow(f));
        windows.add(settingWindow(f));
        windows.add(trainAlertWindow(f));
        // Start positions of the drifting clouds (MenuScreen reads the root's direct children);
        // they drift between the last button and the key hints.
        windows.add(node2("smallCloudWidget", at(20, 184), NO_RECORD));
        windows.add(node2("largerCloudWidget", at(110, 182), NO_RECORD));
        f.write("/gui/main/window.xma", "MenuScreen", "main", "mainMenu", windows);
    }

    static byte[] titleText(GuiFile f, String name, String title) {
        return centredText(f, name, FONT_TITLE, TITLE_CHAR_W, TITLE_BOX_H, YELLOW, 8, title);
    }

    static byte[] hintText(GuiFile f, String name, String hint) {
        return f.text(name, rect(0, HINT_TOP - 5, SCREEN_W, TEXT_BOX_H), FONT_TEXT, LIGHT_GREY, lines(" " + hint));
    }

    /** The buttonlist of a list window: SizedEntry per button, highlight = btnSelected. */
    static byte[] buttonList(Button[] buttons) {
        List<byte[]> entries = new ArrayList<>();
        for (int i = 0; i < buttons.length; i++) {
            Box box = rect(BUTTON_X, BUTTON_TOP + i * BUTTON_STEP, BUTTON_W, BUTTON_H);
            entries.add(sizedEntry(buttons[i].action, buttons[i].action, "btnSelected", box,
                    group(0, 0, sprite("btnNormal", 0, 0))));
        }
        return containerNode("buttonlist", NO_BOX, NO_RECORD, entries);
    }

    /** Label text nodes drawn over the buttons (text starts 10 px into the button, 3 px down). */
    static List<byte[]> buttonLabels(GuiFile f, String window, Button[] buttons) {
        List<byte[]> labels = new ArrayList<>();
        for (int i = 0; i < buttons.length; i++) {
            int top = BUTTON_TOP + i * BUTTON_STEP;
            Box box = rect(BUTTON_X + 5, top + 3 - 5, BUTTON_W - 10, BUTTON_BOX_H);
            labels.add(f.text(window + "_" + buttons[i].action, box, FONT_BUTTON, WHITE, lines(buttons[i].label)));
        }
        return labels;
    }

    static byte[] menuWindow(GuiFile f, String name, String title, Button[] buttons, String hint) {
        List<byte[]> kids = items(titleText(f, name + "Title", title), buttonList(buttons));
        kids.addAll(buttonLabels(f, name, buttons));
        kids.add(hintText(f, name + "Hint", hint));
        return window(name, NO_RECORD, kids);
    }

    // --- carSelect: kart picture (carWidget), lock, bobbing arrows, five stat bars ----------------
    static final int PICTURE_TOP = 44;
    static final int STAT_X = 64, STAT_TOP = 124, STAT_STEP = 14;   // carProperty: first bar and row spacing
    static final int BAR_W = 100, BAR_H = 8;                         // powerTile: full bar = stat 120
    static final int ARROW_W = 12, ARROW_H = 8;

    static byte[] carSelectWindow(GuiFile f) {
        f.emptySpawn("carPicture");                                  // image = the kart's icon
        bandImage("/gui/main/powerbar.png", BAR_W, BAR_H, 0xFF40E040);
        f.def("powerTile", spawn("powerTile", "/gui/main/powerbar.png", 0, 0, BAR_W, BAR_H, false));
        f.wholeImage("lockIcon", "/gui/main/lock.png", 16, 16, 0xFF808080);
        arrowSheet("/gui/main/arrows.png", ARROW_W, ARROW_H, 0xFFFFE040);
        f.def("arrowUp", spawn("arrowUp", "/gui/main/arrows.png", 0, 0, ARROW_W, ARROW_H, false));
        f.def("arrowDown", spawn("arrowDown", "/gui/main/arrows.png", ARROW_W, 0, ARROW_W, ARROW_H, false));

        int picX = (SCREEN_W - KART_ICON_W) / 2;
        String[] stats = {"Accel", "Boost", "Grip", "Turn", "Speed"};   // MenuScreen's bar order
        List<byte[]> kids = items(
                titleText(f, "carSelectTitle", "SELECT KART"),
                node2("carWidget", NO_BOX, sprite("carPicture", picX, PICTURE_TOP)),
                arrows("carSelectArrow", picX + (KART_ICON_W - ARROW_W) / 2, PICTURE_TOP - 12, PICTURE_TOP + KART_ICON_H + 4),
                lockWidget(f, picX, PICTURE_TOP + KART_ICON_H / 2 - 8),
                itemList("carProperty", at(STAT_X, STAT_TOP), STAT_STEP, new ArrayList<>()));
        for (int i = 0; i < stats.length; i++) {
            int top = STAT_TOP + i * STAT_STEP - 3;
            kids.add(f.text("stat" + stats[i], rect(8 - 5, top - 5, 60, TEXT_BOX_H), FONT_TEXT, WHITE, lines(stats[i])));
        }
        kids.add(hintText(f, "carSelectHint", "UP/DOWN kart FIRE OK RSK back"));
        return window("carSelect", NO_RECORD, kids);
    }

    /** Two arrows above and below a picture; MenuScreen bobs their offsetY. */
    static byte[] arrows(String name, int x, int upY, int downY) {
        return node2(name, NO_BOX, group(0, 0, sprite("arrowUp", x, upY), sprite("arrowDown", x, downY)));
    }

    /** "lockWidget": shown by MenuScreen over a locked kart or track (one per window, one shared text). */
    static byte[] lockWidget(GuiFile f, int left, int top) {
        f.labelOnce("lockText", lines("LOCKED"));
        Box box = rect(left + 20 - 5, top + 2 - 5, 80, BUTTON_BOX_H);
        return textBox("PagedTextBox", "lockWidget", box, FONT_BUTTON, RED, "lockText",
                spriteAt("lockIcon", left + 2, top, box));
    }

    // --- mapSelect: preview (mapWidget), icon (mapIconWidget), lock, arrows -----------------------
    static byte[] mapSelectWindow(GuiFile f) {
        f.emptySpawn("mapPicture");                                  // image = the track's preview
        f.emptySpawn("mapIcon");                                     // image = the track's icon
        int picX = (SCREEN_W - PREVIEW_W) / 2;
        List<byte[]> kids = items(
                titleText(f, "mapSelectTitle", "SELECT TRACK"),
                node2("mapWidget", NO_BOX, sprite("mapPicture", picX, PICTURE_TOP)),
                node2("mapIconWidget", NO_BOX, sprite("mapIcon", (SCREEN_W - TRACK_ICON_SIZE) / 2, PICTURE_TOP + PREVIEW_H + 18)),
                arrows("mapSelectArrow", picX + (PREVIEW_W - ARROW_W) / 2, PICTURE_TOP - 12, PICTURE_TOP + PREVIEW_H + 4),
                lockWidget(f, picX + (PREVIEW_W - KART_ICON_W) / 2, PICTURE_TOP + PREVIEW_H / 2 - 8),
                hintText(f, "mapSelectHint", "UP/DOWN track FIRE OK RSK back"));
        return window("mapSelect", NO_RECORD, kids);
    }

    // --- helpAbout: list (gameHelp, gameAbout); helpText/aboutText panels over the tiled bgTile ---
    static final int PANEL_X = 8, PANEL_Y = 34, PANEL_W = SCREEN_W - 16, PANEL_H = 160;

    static byte[] helpAboutWindow(GuiFile f) {
        bandImage("/gui/main/tile.png", 32, 32, 0xFF2A5A8A);
        f.def("bgTile", spawn("bgTile", "/gui/main/tile.png", 0, 0, 32, 32, false));
        // ganziWidget is hidden while a text shows, so the labels and hint of the list live in it.
        List<byte[]> listDecor = buttonLabels(f, "helpAbout", HELP_BUTTONS);
        listDecor.add(hintText(f, "helpAboutHint", "FIRE: OK    RSK: Back"));
        Box panel = rect(PANEL_X, PANEL_Y, PANEL_W, PANEL_H);
        List<byte[]> kids = items(
                titleText(f, "helpAboutTitle", "HELP / ABOUT"),
                buttonList(HELP_BUTTONS),
                containerNode("ganziWidget", NO_BOX, NO_RECORD, listDecor),
                f.textNode("BorderedPanel", "helpText", panel, FONT_TEXT, WHITE, HELP_TEXT, NO_RECORD),
                f.textNode("BorderedPanel", "aboutText", panel, FONT_TEXT, WHITE, ABOUT_TEXT, NO_RECORD));
        return window("helpAbout", NO_RECORD, kids);
    }

    // --- settingGame: the sound icon (window child: ChildGroup, record 0 = the icon) --------------
    static final int SOUND_ICON = 32;

    static byte[] settingWindow(GuiFile f) {
        f.wholeImage("soundOpen", "/gui/main/sound_on.png", SOUND_ICON, SOUND_ICON, 0xFF40D040);
        f.wholeImage("soundClose", "/gui/main/sound_off.png", SOUND_ICON, SOUND_ICON, 0xFFD04040);
        int iconX = (SCREEN_W - SOUND_ICON) / 2, iconY = 70;
        List<byte[]> kids = items(
                titleText(f, "settingTitle", "SOUND"),
                centredText(f, "settingOn", FONT_TEXT, TEXT_CHAR_W, TEXT_BOX_H, WHITE, 120, "green: sound on"),
                centredText(f, "settingOff", FONT_TEXT, TEXT_CHAR_W, TEXT_BOX_H, WHITE, 136, "red: sound off"),
                hintText(f, "settingHint", "LEFT/RIGHT switch  RSK: Back"));
        return window("settingGame", group(0, 0, sprite("soundOpen", iconX, iconY)), kids);
    }

    // --- openTrainAlert: "train first?" before a race (LSK/FIRE yes, RSK no) ---------------------
    static byte[] trainAlertWindow(GuiFile f) {
        List<byte[]> kids = items(
                titleText(f, "trainAlertTitle", "PRACTICE"),
                centredText(f, "trainAlertQuestion", FONT_BUTTON, BUTTON_CHAR_W, BUTTON_BOX_H, WHITE, 80, "Train first?"),
                centredText(f, "trainAlertYes", FONT_BUTTON, BUTTON_CHAR_W, BUTTON_BOX_H, YELLOW, 115, "LSK / FIRE: Yes"),
                centredText(f, "trainAlertNo", FONT_BUTTON, BUTTON_CHAR_W, BUTTON_BOX_H, YELLOW, 135, "RSK: No"));
        return window("openTrainAlert", NO_RECORD, kids);
    }

    // --- Story dialogue in the race window (RaceHud.bindWidgets, startStory, startDialogue): the
    // ContainerNode "storyComposite" among the overlay's children, holding the PagedTextBoxes
    // storyIntroduction, otherPlayerTalk and playerTalk, and the Spawns playerHeadTile and
    // otherPlayerHeadTile (their image is set to the karts' head pictures). RaceHud types the
    // texts itself (150 ms a character, on a grid of one wide glyph), so the boxes are in plain
    // mode and draw only their child (the speaker's head). '＠'/'＆' would stand for the first two
    // letters of the player's kart name.
    static byte[] storyDialog(GuiFile f) {
        f.emptySpawn("playerHeadTile");
        f.emptySpawn("otherPlayerHeadTile");
        f.wholeImage("storyPanel", "/gui/game/storypanel.png", SCREEN_W - 4, 92, 0xC0102040);
        final int top = 124, head = KART_HEAD_SIZE;
        Box intro = rect(4, top, SCREEN_W - 8, 90);
        Box other = rect(8 + head, top, SCREEN_W - 14 - head, 90);
        Box player = rect(4, top, SCREEN_W - 14 - head, 90);
        return containerNode("storyComposite", NO_BOX, sprite("storyPanel", 2, top - 2), items(
                storyText(f, "storyIntroduction", intro, YELLOW, NO_RECORD,
                        "Win the kart cup! Each win unlocks a kart and a track."),
                storyText(f, "otherPlayerTalk", other, WHITE, spriteAt("otherPlayerHeadTile", 6, top + 4, other),
                        "Catch me if you can!"),
                storyText(f, "playerTalk", player, WHITE, spriteAt("playerHeadTile", SCREEN_W - 6 - head, top + 4, player),
                        "See you at the finish!")));
    }

    static byte[] storyText(GuiFile f, String name, Box box, int colour, byte[] child, String text) {
        f.def(name + "_text", labelDef(name + "_text", text));
        final boolean plainMode = true;
        return new Bytes().utf("PagedTextBox").raw(nodeBase(name, box, child))
                .i32(TEXT_HAS_FONT | TEXT_HAS_COLOUR).i32(id(FONT_TEXT)).i32(colour)
                .i32(id(name + "_text")).bool(plainMode).bytes();
    }

    // =============================================================================================
    // /sp_sms/chargeSms.xma: the SMS purchase dialog (SceneNode.readNodeFrom from RaceHud.bindWidgets).
    // Root SmsPurchaseScreen (a LinkedPanel, no window selected), then its pack data, read by
    // SmsPurchaseScreen.readFields and handed to the billing SDK (SMSPackInfoReader). The code looks
    // up the labels buyNum1, buyNum2, smSendNum, smRemainNum, spInfo, succeed, fail, freeInfo with
    // getEntry (so they sit in the root's list) and the nodes buyInfoText, buyInfoDrawWidget,
    // sendText, backText, okText with findChildById (so they are direct children of the root).
    // The dialog draws the body text itself inside buyInfoDrawWidget; the counts and the pack title
    // are ItemNodes, which draw their label's current text each frame in the owner box's font.
    // =============================================================================================

    static final String SMS_PACK_NAME = "Kart Race";   // -> the fee title (spInfo)
    static final String SMS_PACK_CODE = "00000";       // -> the fee number (a placeholder, no real service)
    static final String SMS_CHANNEL = "demo";
    static final String SMS_OPERATOR = "any";
    static final int SMS_PRICE = 0;                     // read and dropped by the game
    static final int SMS_COUNT = 2;                     // messages to send; at least 1, or a free unlock

    /** ItemNode: OffsetWidget.load (int label key, offsets); draws the LabelHeader's text. */
    static byte[] labelItem(String label, int offsetX, int offsetY) {
        return new Bytes().utf("ItemNode").i32(id(label)).i32(offsetX).i32(offsetY).bytes();
    }

    /** BorderedPanel in plain mode (draws its panel and child, not a text): text id 0. */
    static byte[] plainPanel(String name, Box box, String font, int colour, byte[] child) {
        return new Bytes().utf("BorderedPanel").raw(nodeBase(name, box, child))
                .i32(TEXT_HAS_FONT | TEXT_HAS_COLOUR).i32(id(font)).i32(colour)
                .i32(0).bool(true).bytes();
    }

    static void writeSmsDialog() {
        GuiFile f = new GuiFile();
        addFonts(f);
        // Filled in by SmsPurchaseScreen.refreshTexts; buyNum1 (unit price) is not shown.
        f.def("buyNum1", labelDef("buyNum1", ""));
        f.def("buyNum2", labelDef("buyNum2", ""));
        f.def("smSendNum", labelDef("smSendNum", ""));
        f.def("smRemainNum", labelDef("smRemainNum", ""));
        f.def("spInfo", labelDef("spInfo", ""));
        // Body texts: the pay view joins the items of buyInfoText; each ends its lines with '|'.
        // The dialog also breaks a line after 17 characters (its width in wide glyphs, less one).
        f.def("succeed", labelDef("succeed", lines("All sent.", "Thank you! The", "game is now", "unlocked.", "", "LSK: race on")));
        f.def("fail", labelDef("fail", lines("Sending failed.", "No message was", "sent; nothing", "was charged.", "", "LSK: back")));
        f.def("freeInfo", labelDef("freeInfo", lines("The first SMS", "is free.")));
        String[] buyText = {"Trial is over.", "Buy the game by", "SMS to race on.", "",
                "LSK: send 1 SMS", "RSK: main menu"};
        byte[][] buyItems = new byte[buyText.length][];
        for (int i = 0; i < buyText.length; i++) {
            f.def("buyText" + i, labelDef("buyText" + i, lines(buyText[i])));
            buyItems[i] = labelItem("buyText" + i, 0, 0);
        }
        f.wholeImage("smsBg", "/sp_sms/bg.png", SCREEN_W, SCREEN_H, 0xFF102848);

        final int panelTop = 32, panelH = 118, statusTop = 152;
        List<byte[]> kids = items(
                node2("smsBackground", NO_BOX, sprite("smsBg", 0, 0)),
                f.text("smsTitle", rect(0, 2, SCREEN_W, TITLE_BOX_H), FONT_TITLE, YELLOW, lines(" BUY GAME"),
                        group(0, 0, labelItem("spInfo", 100, 7))),
                plainPanel("buyInfoDrawWidget", rect(4, panelTop, SCREEN_W - 8, panelH), FONT_TEXT, 0x000000, NO_RECORD),
                plainPanel("buyInfoText", NO_BOX, FONT_TEXT, 0x000000, group(0, 0, buyItems)),
                f.text("smsStatus", rect(8, statusTop, SCREEN_W - 16, 44), FONT_TEXT, WHITE,
                        lines("Messages:", "Sent:", "Remaining:"),
                        group(0, 0, labelItem("buyNum2", 80, 5), labelItem("smSendNum", 80, 17),
                                labelItem("smRemainNum", 80, 29))),
                f.text("sendText", rect(0, SCREEN_H - BUTTON_BOX_H, 80, BUTTON_BOX_H), FONT_BUTTON, YELLOW, lines("Send")),
                f.text("backText", rect(SCREEN_W - 60, SCREEN_H - BUTTON_BOX_H, 60, BUTTON_BOX_H), FONT_BUTTON, YELLOW, lines("Back")),
                f.text("okText", rect(0, SCREEN_H - BUTTON_BOX_H, 80, BUTTON_BOX_H), FONT_BUTTON, YELLOW, lines("OK")));

        final int noWindowSelected = 0;
        writeFile("/sp_sms/chargeSms.xma", new Bytes().utf("SmsPurchaseScreen")
                .raw(containerBody("chargeSms", NO_BOX, NO_RECORD, kids, f.defs)).i32(noWindowSelected)
                // SmsPurchaseScreen.readFields: int, UTF, UTF (dropped), pack name, code, channel,
                // operator, int price (dropped), int message count, UTF (dropped).
                .i32(0).utf("").utf("")
                .utf(SMS_PACK_NAME).utf(SMS_PACK_CODE).utf(SMS_CHANNEL).utf(SMS_OPERATOR)
                .i32(SMS_PRICE).i32(SMS_COUNT).utf("").bytes());
    }

    // =============================================================================================
    // The race: /gui/game/window.xma (RaceHud), the level, map and partition files, the track
    // curves, the 3D model descriptors with their M3G placeholders, and the particle effects.
    // =============================================================================================

    static void writeRace() {
        writeGameWindow();
        writeLevels();
        writeRaceModels();
        writeParticles();
    }

    // --- /gui/game/window.xma: root RaceHud (the "hud" class, id "hud"). Its children are the
    // loading screen "progress" (selected first) and the ScriptedNode "overlay" holding the 3D
    // "canvas", the minimap position "mapPos" and the HUD container "hud". GameScreen and RaceHud
    // look each of them up by name among the direct children. -------------------------------------

    static final int TIME_DIGIT_W = 8, TIME_DIGIT_H = 12;      // time and speed digits (timeNumZero)
    static final int RANK_DIGIT_W = 16, RANK_DIGIT_H = 22;     // rank digit (rankingNumZero)
    static final int POWER_W = 8, POWER_H = 60;                // power bar, grows up from powerWidget
    static final int LAMP = 18, LAMP_STEP = 22;                // start lights
    static final int MAP_X = SCREEN_W - MINIMAP_SIZE - 4, MAP_Y = 128;   // minimap (LevelState.onKey)
    static final int LOAD_BAR_X = 18, LOAD_BAR_Y = 120, LOAD_BAR_W = 140, LOAD_BAR_H = 20;

    /** A strip of the ten digits 0..9, each w x h, for drawImageRegion at zero + n * w. */
    static void digitStrip(String path, int w, int h, int argb) {
        image(path, w * 10, h, g -> {
            g.setColor(new Color(argb, true));
            g.setFont(new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.BOLD, h));
            java.awt.FontMetrics m = g.getFontMetrics();
            for (int d = 0; d < 10; d++) {
                String s = String.valueOf(d);
                g.drawString(s, d * w + (w - m.stringWidth(s)) / 2, (h + m.getAscent() - m.getDescent()) / 2);
            }
        });
    }

    /** ResourceRef: UTF image path; the ref registers itself under its id for Spawns to use. */
    static byte[] resourceRef(String name, String path) {
        return new Bytes().utf("ResourceRef").i32(id(name)).utf(path).bytes();
    }

    /** Spawn cut from a ResourceRef's image (empty path, then the ref's id). */
    static byte[] refSpawn(String name, String ref, int x, int y, int w, int h) {
        return new Bytes().utf("Spawn").i32(id(name)).utf("").i32(id(ref))
                .i16(x).i16(y).i16(w).i16(h).i16(0).bool(false).bytes();
    }

    /** A node drawing its record, hidden until the code shows it (a Container starts hidden). */
    static byte[] hiddenNode(String name, byte[] child) {
        return new Bytes().utf("Container").raw(containerBody(name, NO_BOX, child, new ArrayList<>(), new ArrayList<>())).bytes();
    }

    static void writeGameWindow() {
        GuiFile f = new GuiFile();
        addFonts(f);
        // Digits: RaceHud draws time (MM SS cc) and speed from timenum_pic, the rank from
        // rankingnum_pic; the zero Spawns give the glyph rectangles.
        digitStrip("/gui/game/timenum.png", TIME_DIGIT_W, TIME_DIGIT_H, 0xFFFFFFFF);
        digitStrip("/gui/game/ranknum.png", RANK_DIGIT_W, RANK_DIGIT_H, 0xFFFFE040);
        f.def("timenum_pic", resourceRef("timenum_pic", "/gui/game/timenum.png"));
        f.def("timeNumZero", refSpawn("timeNumZero", "timenum_pic", 0, 0, TIME_DIGIT_W, TIME_DIGIT_H));
        f.def("rankingnum_pic", resourceRef("rankingnum_pic", "/gui/game/ranknum.png"));
        f.def("rankingNumZero", refSpawn("rankingNumZero", "rankingnum_pic", 0, 0, RANK_DIGIT_W, RANK_DIGIT_H));
        flatImage("/gui/game/powerbar.png", POWER_W, POWER_H, 0xFFFF8020);
        f.def("powerbar", spawn("powerbar", "/gui/game/powerbar.png", 0, 0, POWER_W, POWER_H, false));
        // Panels behind the numbers: the time panel has the ':' and '.' in digit slots 2 and 5.
        image("/gui/game/timebg.png", TIME_DIGIT_W * 8 + 4, TIME_DIGIT_H + 4, g -> {
            g.setColor(new Color(0x80000000, true));
            g.fillRect(0, 0, TIME_DIGIT_W * 8 + 4, TIME_DIGIT_H + 4);
            g.setColor(Color.WHITE);
            g.fillRect(2 + TIME_DIGIT_W * 2 + 3, 2 + 3, 2, 2);
            g.fillRect(2 + TIME_DIGIT_W * 2 + 3, 2 + TIME_DIGIT_H - 4, 2, 2);
            g.fillRect(2 + TIME_DIGIT_W * 5 + 3, 2 + TIME_DIGIT_H - 3, 2, 2);
        });
        f.def("timeBg", spawn("timeBg", "/gui/game/timebg.png", 0, 0, TIME_DIGIT_W * 8 + 4, TIME_DIGIT_H + 4, true));
        f.wholeImage("rankBg", "/gui/game/rankbg.png", RANK_DIGIT_W + 4, RANK_DIGIT_H + 4, 0x80000000);
        f.wholeImage("speedBg", "/gui/game/speedbg.png", 70, TIME_DIGIT_H + 8, 0x80000000);
        image("/gui/game/powerframe.png", POWER_W + 2, POWER_H + 2, g -> {
            g.setColor(Color.WHITE);
            g.drawRect(0, 0, POWER_W + 1, POWER_H + 1);
        });
        f.def("powerFrame", spawn("powerFrame", "/gui/game/powerframe.png", 0, 0, POWER_W + 2, POWER_H + 2, true));
        // Speed steps: five bars of rising height, lit one per 50 of speed.
        for (int i = 1; i <= 5; i++) {
            f.wholeImage("speedStepTile" + i, "/gui/game/speedstep" + i + ".png", 5, 2 + 2 * i, 0xFF40E040);
        }
        // Start lights: three red lamps, then a green one, on a dark plate.
        f.wholeImage("lightPlate", "/gui/game/lightplate.png", 4 * LAMP_STEP, LAMP + 8, 0xC0202020);
        image("/gui/game/lamp_red.png", LAMP, LAMP, g -> { g.setColor(new Color(0xFFE02020)); g.fillOval(0, 0, LAMP, LAMP); });
        image("/gui/game/lamp_green.png", LAMP, LAMP, g -> { g.setColor(new Color(0xFF20E020)); g.fillOval(0, 0, LAMP, LAMP); });
        f.def("lampRed", spawn("lampRed", "/gui/game/lamp_red.png", 0, 0, LAMP, LAMP, true));
        f.def("lampGreen", spawn("lampGreen", "/gui/game/lamp_green.png", 0, 0, LAMP, LAMP, true));
        // Loading screen.
        f.wholeImage("loadBg", "/gui/game/loadbg.png", SCREEN_W, SCREEN_H, 0xFF183050);
        f.wholeImage("loadCar", "/gui/game/loadcar.png", 12, 8, 0xFFE04040);

        List<byte[]> progressKids = items(
                centredText(f, "loadText", FONT_TITLE, TITLE_CHAR_W, TITLE_BOX_H, WHITE, 80, "LOADING"),
                node2("loadRectWidget", rect(LOAD_BAR_X, LOAD_BAR_Y, LOAD_BAR_W, LOAD_BAR_H), NO_RECORD),
                // ProgressBar moves this node's x along the bar; its sprite sits just above it.
                node2("loadCarWidget", at(LOAD_BAR_X, LOAD_BAR_Y - 10), sprite("loadCar", 0, 0)));
        byte[] progress = new Bytes().utf("ProgressBar")
                .raw(containerBody("progress", NO_BOX, sprite("loadBg", 0, 0), progressKids, new ArrayList<>())).bytes();

        // HUD widgets (direct children of "hud"; RaceHud shows and hides them).
        final int timeX = 4, timeY = 4;
        final int rankX = SCREEN_W - RANK_DIGIT_W - 6, rankY = 4;
        final int speedPanelX = SCREEN_W - 74, speedPanelY = SCREEN_H - TIME_DIGIT_H - 12;
        final int powerX = 6, powerY = SCREEN_H - 8;
        final int lightsX = (SCREEN_W - 4 * LAMP_STEP) / 2, lightsY = 70;
        // Speed steps and lamps are Containers, which start hidden (RaceHud.onStart, which would
        // hide the lamps, runs before the HUD is bound): the race lights them as it goes.
        List<byte[]> stepNodes = new ArrayList<>();
        for (int i = 1; i <= 5; i++) {
            stepNodes.add(hiddenNode("speedStep" + i,
                    sprite("speedStepTile" + i, 4 + (i - 1) * 7, TIME_DIGIT_H + 4 - (2 + 2 * i))));
        }
        List<byte[]> lamps = new ArrayList<>();
        for (int i = 1; i <= 4; i++) {
            lamps.add(hiddenNode("startLight" + i + "Widget",
                    sprite(i < 4 ? "lampRed" : "lampGreen", lightsX + 2 + (i - 1) * LAMP_STEP, lightsY + 4)));
        }
        List<byte[]> hudKids = items(
                // the time panel; the digits go at its first record's offset (2 px inside)
                node2("timeWidget", NO_BOX, group(0, 0, sprite(null, timeX + 2, timeY + 2), sprite("timeBg", timeX, timeY))),
                // rank: the digit at the first record's offset, "POS" beside it
                f.text("rankLabel", rect(rankX - 34, rankY + 1, 34, TEXT_BOX_H), FONT_TEXT, WHITE, lines("POS")),
                node2("rankingWidget", NO_BOX, group(0, 0, sprite(null, rankX + 2, rankY + 2), sprite("rankBg", rankX, rankY))),
                // speed: the digits go at the indicator's x/y plus its second record's offset
                containerNode("speedIndicator", at(speedPanelX, speedPanelY),
                        group(0, 0, sprite("speedBg", 0, 0), sprite(null, 40, 4)), stepNodes),
                node2("powerWidget", at(powerX, powerY), sprite("powerFrame", -1, -POWER_H - 1)),
                containerNode("startLight", NO_BOX, sprite("lightPlate", lightsX, lightsY), lamps),
                centredText(f, "secondLapWidget", FONT_TITLE, TITLE_CHAR_W, TITLE_BOX_H, YELLOW, 100, "2ND LAP"),
                centredText(f, "lastLapWidget", FONT_TITLE, TITLE_CHAR_W, TITLE_BOX_H, YELLOW, 100, "LAST LAP"),
                centredText(f, "replayLapWidget", FONT_TITLE, TITLE_CHAR_W, TITLE_BOX_H, YELLOW, 100, "FINISH"));
        hudKids.add(trainAlertWidget(f));   // training: the task number (writePauseWindow's part)
        hudKids.addAll(itemHud(f));         // items: the held item and the "item get" tips (writeItems' part)

        List<byte[]> overlayKids = items(
                new Bytes().utf("Sprite").raw(nodeBase("canvas", NO_BOX, NO_RECORD)).bytes(),
                node2("mapPos", at(MAP_X, MAP_Y), NO_RECORD),
                containerNode("hud", NO_BOX, NO_RECORD, hudKids));
        overlayKids.add(storyDialog(f));   // story races: intro and the rivals' lines (the menus' part)
        final String noScript = "";
        final boolean loadScriptNow = false;
        byte[] overlay = new Bytes().utf("ScriptedNode")
                .raw(containerBody("overlay", NO_BOX, NO_RECORD, overlayKids, new ArrayList<>()))
                .utf(noScript).bool(loadScriptNow).bytes();

        f.write("/gui/game/window.xma", "RaceHud", "hud", "progress", items(progress, overlay));
    }

    // --- Track curves (ClosedCurve.load): the centre line is built from straights and arcs that
    // start at the origin heading -Z (compass 0; 90 = +X). Each section is stored as its right-
    // hand edge point, then its left-hand one (CURVE_CLOSED). Section 0 lies half a step before
    // the origin, so the karts' start places (x = 0, +-2, +-4 on z = 0) are inside segment 0.
    // Laps are short, about 12 s of driving, so that LAPS laps end well before the 60 s of race
    // time after which an unpaid install is stopped; the turns stay wide enough for a kart's turn
    // rate. ---------------------------------------------------------------------------------------

    static final double ROAD_HALF_WIDTH = 6.0;
    static final double SECTION_STEP = 6.0;

    /** A piece of centre line: a straight (radius 0) or an arc turning right (+deg) or left (-deg). */
    static final class Piece {
        final double length, radius, degrees;
        Piece(double length, double radius, double degrees) { this.length = length; this.radius = radius; this.degrees = degrees; }
    }

    static Piece straight(double length) { return new Piece(length, 0, 0); }

    static Piece arc(double radius, double degrees) {
        return new Piece(radius * Math.toRadians(Math.abs(degrees)), radius, degrees);
    }

    /** A chicane: left, right, right, left by the same angle; ends on the same line. */
    static Piece[] bump(double radius, double degrees) {
        return new Piece[] {arc(radius, -degrees), arc(radius, degrees), arc(radius, degrees), arc(radius, -degrees)};
    }

    static Piece[] pieces(Object... parts) {
        List<Piece> l = new ArrayList<>();
        for (Object p : parts) {
            if (p instanceof Piece) l.add((Piece) p); else for (Piece q : (Piece[]) p) l.add(q);
        }
        return l.toArray(new Piece[0]);
    }

    /** The centre lines, by track key; each closes on itself (checked when written). */
    static Piece[] trackShape(String key) {
        switch (key) {
            case "map_s1":   // oval
                return pieces(straight(12), arc(16, 180), straight(24), arc(16, 180), straight(12));
            case "map_s2":   // rounded rectangle
                return pieces(straight(15), arc(11, 90), straight(10), arc(11, 90), straight(30),
                        arc(11, 90), straight(10), arc(11, 90), straight(15));
            default:         // oval with a chicane on each straight (the legs are equally long)
                return pieces(straight(4), bump(10, 25), straight(4), arc(13, 180), straight(4),
                        bump(10, 25), straight(8), arc(13, 180), straight(4));
        }
    }

    /** Centre point and compass heading (degrees) at distance s along the centre line. */
    static double[] centreAt(Piece[] shape, double s) {
        double x = 0, z = 0, heading = 0;
        for (Piece p : shape) {
            double d = Math.min(s, p.length);
            double h = Math.toRadians(heading);
            if (p.radius == 0) {
                x += Math.sin(h) * d;
                z -= Math.cos(h) * d;
            } else {
                double side = Math.signum(p.degrees);       // +1: the centre is on the right
                double cx = x + side * p.radius * Math.cos(h), cz = z + side * p.radius * Math.sin(h);
                double h2 = h + side * d / p.radius;
                x = cx - side * p.radius * Math.cos(h2);
                z = cz - side * p.radius * Math.sin(h2);
                heading += Math.toDegrees(side * d / p.radius);
            }
            s -= d;
            if (s <= 0) break;
        }
        return new double[] {x, z, heading};
    }

    static double trackLength(Piece[] shape) {
        double sum = 0;
        for (Piece p : shape) sum += p.length;
        return sum;
    }

    /** Section edge points {rightX, rightZ, leftX, leftZ} per section. */
    static double[][] trackSections(String key) {
        Piece[] shape = trackShape(key);
        double length = trackLength(shape);
        double[] end = centreAt(shape, length);
        if (Math.hypot(end[0], end[1]) > 1e-6 || Math.abs(end[2] - 360) > 1e-6) {
            throw new IllegalStateException("track " + key + " does not close: " + java.util.Arrays.toString(end));
        }
        int n = (int) Math.round(length / SECTION_STEP);
        double step = length / n;
        double[][] sections = new double[n][];
        for (int i = 0; i < n; i++) {
            double s = (i - 0.5) * step;
            double[] c = centreAt(shape, s < 0 ? s + length : s);
            double h = Math.toRadians(c[2]);
            double rx = Math.cos(h) * ROAD_HALF_WIDTH, rz = Math.sin(h) * ROAD_HALF_WIDTH;   // right normal
            sections[i] = new double[] {c[0] + rx, c[1] + rz, c[0] - rx, c[1] - rz};
        }
        return sections;
    }

    /** Minimap world rectangle {minX, minZ, maxX, maxZ}: a square around the track. */
    static float[] trackRect(String key) {
        double minX = 1e9, minZ = 1e9, maxX = -1e9, maxZ = -1e9;
        for (double[] s : trackSections(key)) {
            for (int i = 0; i < 4; i += 2) {
                minX = Math.min(minX, s[i]); maxX = Math.max(maxX, s[i]);
                minZ = Math.min(minZ, s[i + 1]); maxZ = Math.max(maxZ, s[i + 1]);
            }
        }
        double half = Math.max(maxX - minX, maxZ - minZ) / 2 + 2, cx = (minX + maxX) / 2, cz = (minZ + maxZ) / 2;
        return new float[] {(float) (cx - half), (float) (cz - half), (float) (cx + half), (float) (cz + half)};
    }

    /** The minimap: the road drawn over a faint square, the start line in white. */
    static void minimapImage(String path, String key) {
        double[][] sec = trackSections(key);
        float[] r = trackRect(key);
        double scale = MINIMAP_SIZE / (r[2] - r[0]);
        image(path, MINIMAP_SIZE, MINIMAP_SIZE, g -> {
            g.setColor(new Color(0x40FFFFFF, true));
            g.fillRect(0, 0, MINIMAP_SIZE, MINIMAP_SIZE);
            g.setColor(new Color(0xC0505050, true));
            for (int i = 0; i < sec.length; i++) {
                double[] a = sec[i], b = sec[(i + 1) % sec.length];
                int[] xs = new int[4], ys = new int[4];
                double[][] q = {{a[0], a[1]}, {b[0], b[1]}, {b[2], b[3]}, {a[2], a[3]}};
                for (int k = 0; k < 4; k++) {
                    xs[k] = (int) Math.round((q[k][0] - r[0]) * scale);
                    ys[k] = (int) Math.round((q[k][1] - r[1]) * scale);
                }
                g.fillPolygon(xs, ys, 4);
            }
            g.setColor(Color.WHITE);
            g.drawLine((int) ((-ROAD_HALF_WIDTH - r[0]) * scale), (int) (-r[1] * scale),
                    (int) ((ROAD_HALF_WIDTH - r[0]) * scale), (int) (-r[1] * scale));
        });
    }

    static void writeCurve(TrackDef t) {
        double[][] sections = trackSections(t.key);
        Bytes b = new Bytes().i32(sections.length * 2);          // the count is of edge points
        for (double[] s : sections) {
            for (double v : s) b.f32((float) v);
        }
        writeFile(t.curveFile(), b.bytes());
    }

    // --- Level (LEVEL_FILE: GameScreen2.loadLevel), map (loadMap) and partition files
    // (Partition.load). The level lists every track's map file by track id; each map has one
    // partition with the track's scenery as "entity" (ModelNode) entries. -------------------------

    static String partitionFile(TrackDef t) { return "/level/" + t.key + "_p0.par"; }

    static void writeLevels() {
        Bytes level = new Bytes().i32(0).i16(TRACKS.length);
        for (TrackDef t : TRACKS) {
            level.i32(t.id()).utf(t.mapFile());                 // GroupEntry: id = track id, map file
            writeFile(t.mapFile(), new Bytes().i32(t.id()).i16(1).utf(partitionFile(t)).bytes());
            writePartition(t);
            writeCurve(t);
        }
        level.i32(0);                                            // trailer, read when a group exists
        writeFile(LEVEL_FILE, level.bytes());
    }

    static final int DRAW = 0x03;                // ModelNode flags: drawn by the Painter
    static final int RENDER_STATE = 12;          // renderFlags: back-face culling, depth test and write

    /** An "entity" entry: ModelNode.readData with a model path and a translation. */
    static byte[] sceneryEntity(int entityId, String model, double x, double z) {
        final int hasModel = 1, hasTransform = 2, hasTranslation = 1;
        return new Bytes().utf("entity").i32(0).i32(entityId).i32(DRAW).i32(RENDER_STATE)
                .i8(hasModel | hasTransform).utf(model)
                .i8(hasTranslation).f32((float) x).f32(0f).f32((float) z).bytes();
    }

    static void writePartition(TrackDef t) {
        // The track's own model at the origin, and three trees down the middle of the infield.
        double[][] sec = trackSections(t.key);
        double cx = 0, cz = 0;
        for (double[] s : sec) { cx += s[0] + s[2]; cz += s[1] + s[3]; }
        cx /= 2 * sec.length;
        cz /= 2 * sec.length;
        List<byte[]> entries = items(sceneryEntity(1, "/models/" + t.key + ".xma", 0, 0),
                sceneryEntity(2, "/models/tree.xma", cx, cz - 12),
                sceneryEntity(3, "/models/tree.xma", cx, cz),
                sceneryEntity(4, "/models/tree.xma", cx, cz + 12));
        Bytes b = new Bytes().i16(entries.size());
        for (byte[] e : entries) b.raw(e);
        writeFile(partitionFile(t), b.bytes());
    }

    // --- 3D models: SceneGroup descriptors (SceneGroup.loadFromResource) with one inline
    // AnimationSet of format 0; each clip has its own keyframe file (AnimationPlayer source 0),
    // whose first sequence's duration is the clip's length. The M3G files are text placeholders
    // for the M3G stand-in's Loader (see stubs/javax/microedition/m3g/Loader.java). ---------------

    /** A clip: id (what Mover.play looks for), looping, length in ms. */
    static final class Clip {
        final int id; final boolean loop; final int ms; final String keyframes;
        Clip(int id, boolean loop, int ms, String keyframes) { this.id = id; this.loop = loop; this.ms = ms; this.keyframes = keyframes; }
    }

    static final int MODEL_GROUP = 0x200, MODEL_MESH = 0x400;    // user ids, multiples of 0x200
    static final int ORIENTATION = 268;                           // AnimationTrack.ORIENTATION

    static Clip clip(int id, boolean loop, int ms) {
        String path = "/models/anim/hold_" + ms + ".m3g";
        // A sequence whose target id finds nothing in the model: it only gives the clip its length.
        writeText(path, "keyframes 0x7FFFFF0C 4 step " + ms + "\nkey 0 0 0 0 1\n");
        return new Clip(id, loop, ms, path);
    }

    /** A clip turning the model's mesh once round the Y axis (a spin-out). */
    static Clip spinClip(int id, int ms) {
        String path = "/models/anim/spin_" + ms + ".m3g";
        double s = Math.sqrt(0.5);
        writeText(path, "keyframes 0x" + Integer.toHexString(MODEL_MESH | ORIENTATION) + " 4 slerp " + ms + "\n"
                + "key 0 0 0 0 1\n"
                + "key " + ms / 4 + " 0 " + s + " 0 " + s + "\n"
                + "key " + ms / 2 + " 0 1 0 0\n"
                + "key " + 3 * ms / 4 + " 0 " + s + " 0 " + (-s) + "\n"
                + "key " + ms + " 0 0 0 -1\n");
        return new Clip(id, false, ms, path);
    }

    static void writeText(String path, String text) {
        writeFile(path, text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    /** A model placeholder: one group with one mesh (no texture). */
    static String modelM3g(String name) {
        String path = "/models/m3g/" + name + ".m3g";
        writeText(path, "group 0x" + Integer.toHexString(MODEL_GROUP) + "\nmesh 0x" + Integer.toHexString(MODEL_MESH) + " 0\nappearance\n");
        return path;
    }

    /** SceneGroup descriptor: the model placeholder and one inline set of clips, starting on startClip. */
    static void sceneGroup(String path, String name, int startClip, Clip... clips) {
        final int inlineSets = 1, namedSets = 0;
        Bytes b = new Bytes().i32(0).i32(0).i32(inlineSets).i32(0).i32(0)
                .utf(modelM3g(name)).utf("").utf("").i16(namedSets);
        final int ownKeyframes = 0, keyframeSource = 0;
        b.i32(0).i32(0).i8(ownKeyframes).i32(clips.length);
        for (Clip c : clips) {
            b.i32(0).i32(c.id).i32(0).i32(0).i8(c.loop ? 1 : 0).i8(0).i8(keyframeSource).utf(c.keyframes);
        }
        b.i32(startClip).i32(startClip);
        writeFile(path, b.bytes());
    }

    static void writeRaceModels() {
        // Kart clips (Kart.playClip): 0 drive, 1 stopped by a bigger kart, 2/3 bumped left/right,
        // 4 spin-out, 5 crash, 6 (shadow 2), 7 braking drift, 8 shrink, 9 end of race.
        Clip[] kartClips = {clip(0, true, 1000), clip(1, false, 1000), clip(2, false, 500), clip(3, false, 500),
                spinClip(4, 1000), clip(5, false, 800), clip(6, false, 500), clip(7, false, 500),
                clip(8, false, 600), clip(9, false, 1000)};
        sceneGroup(KART_MODEL, "kart", 0, kartClips);
        sceneGroup(KART_FAR_MODEL, "kart_far", 0, kartClips);
        sceneGroup("/models/shadow.xma", "shadow", 0,
                clip(0, true, 1000), clip(1, false, 800), clip(2, false, 500), clip(3, false, 1000));
        // Effects on each kart: crash flash, n2o flame, item light, wheel smoke.
        sceneGroup("/models/pengzhuang.xma", "pengzhuang", 0, clip(0, false, 400));
        sceneGroup("/models/daoju/n2o.xma", "n2o", 0, clip(0, true, 500));
        sceneGroup("/models/light.xma", "light", 0, clip(0, false, 500), clip(1, true, 500));
        sceneGroup("/models/luntai.xma", "luntai", 0, clip(0, true, 500));
        // The podium (shown after the race) and its prize.
        sceneGroup("/models/caizhi.xma", "caizhi", 0, clip(0, true, 1000));
        sceneGroup("/models/lingjiang.xma", "lingjiang", 0, clip(0, true, 1000));
        // Item box (ModelDescriptor.modelPath) and its break; a box is handed over once the
        // non-looping break clip ends.
        sceneGroup("/models/box_s1.xma", "box_s1", 0, clip(0, true, 1000), clip(1, false, 300), clip(2, false, 300));
        sceneGroup("/models/box_break.xma", "box_break", 0, clip(0, false, 300));
        // Scenery.
        for (TrackDef t : TRACKS) {
            sceneGroup("/models/" + t.key + ".xma", t.key, 0, clip(0, true, 1000));
        }
        sceneGroup("/models/tree.xma", "tree", 0, clip(0, true, 1000));
    }

    // --- Particle effects (AnimatedModel): the kart's boost flame (ObjectDef tag) and the
    // player's wind trail. One sequence of one mesh; the mesh is the M3G placeholder
    // /particle/polygon.xma (the name "" stands for it) with a power-of-two texture. ------------

    static final int FIXED_ONE = 2048;                 // BoneAnimator.globalScale: 1.0

    static void writeParticles() {
        writeText("/particle/polygon.xma", "mesh 0\nappearance\n");
        flatImage("/particle/flame.png", 16, 16, 0xFFFFA020);
        flatImage("/particle/wind.png", 16, 16, 0xFFE0F0FF);
        writeFile(KART_EFFECT, particle("/particle/flame.png", 0xFFA020, 0.0, 0.4, 0.6));
        writeFile("/particle/wind.xma", particle("/particle/wind.png", 0xE0F0FF, 0.3, 0.2, 1.0));
    }

    /** One mesh drifting back from the kart and fading out over 400 ms, looping. */
    static byte[] particle(String texture, int rgb, double y, double back, double size) {
        final int names = 1, sequences = 1, meshes = 1;
        Bytes b = new Bytes().i32(FIXED_ONE).i32(names);
        b.utf("").utf(texture).utf("").i32(0);
        b.i32(sequences).i32(meshes).i32(0);
        b.i32(0).i32(0).i32(meshes);                   // starts at once: mesh 0, one mesh
        final int followTranslation = 4, followRotation = 2;
        final int animatePosition = 4, animateScale = 1;
        b.i32(0).i32(rgb).i32(followTranslation | followRotation).i32(animatePosition | animateScale);
        final boolean loop = true, alphaAnimated = true;
        b.bool(false).bool(loop).bool(false).bool(alphaAnimated);
        b.i32(0).i32(2);                               // two keys
        // BoneAnimator turns the mesh by (w degrees about x, y, z), w rebuilt from x, y, z: the
        // unit Y axis gives w = 0, no turn (a zero axis would be refused).
        final int noTurnAxisY = FIXED_ONE;
        int[][] keys = {
            {0, 0, fx(y), 0, 0, noTurnAxisY, 0, fx(size), fx(size), fx(size), 255},
            {400, 0, fx(y), fx(back), 0, noTurnAxisY, 0, fx(size * 0.3), fx(size * 0.3), fx(size * 0.3), 0},
        };
        for (int[] k : keys) for (int v : k) b.i32(v);
        return b.bytes();
    }

    static int fx(double v) { return (int) Math.round(v * FIXED_ONE); }

    // --- Items (CreatureAgent, EffectManager, RaceHud): the item models EffectManager.loadNextModel
    // opens, and the HUD's held-item icon (itemWidget, RaceHud.itemIcons) and "item get" tips
    // (tipWidget0..2: item_get_word, then the item's word). Kinds in RaceHud.itemIcons order. -------

    static final String[] ITEM_ICONS = {"banana_item", "shield_item", "wall_item", "bomb_item",
            "missile_item", "n2o_item", "small_item", "invincible_item"};
    static final String[] ITEM_WORDS = {"banana_word", "shield_word", "star_word", "bomb_word",
            "missile_word", "n2o_word", "small_word", "wudi_word"};
    static final String[] ITEM_NAMES = {"BANANA", "SHIELD", "STAR", "BOMB", "MISSILE", "N2O", "SMALL", "INVINCIBLE"};
    static final int[] ITEM_COLOURS = {0xFFF0E040, 0xFF40A0F0, 0xFFF0C000, 0xFF404040,
            0xFFD04040, 0xFF40D0F0, 0xFFA060E0, 0xFFF08020};
    static final int ITEM_ICON = 20, ITEM_X = 4, ITEM_Y = 24;
    static final int TIP_H = 14, TIP_CHAR_W = 10, GET_W = 40;
    /** tipWidget0 carries the tips' settings: x = start y, y = end y, width = rise speed (px/s). */
    static final int TIP_START_Y = 150, TIP_END_Y = 96, TIP_SPEED = 40;

    static void writeItems() {
        // Clips: CreatureAgent binds each model's set and plays 0; the shield also plays 1 (it
        // catches an item) and 2 (it wears off), and the light of "small" ends on its clip 0.
        sceneGroup("/models/daoju/sheild.xma", "sheild", 0, clip(0, true, 1000), clip(1, false, 300), clip(2, false, 300));
        sceneGroup("/models/daoju/banana.xma", "banana", 0, clip(0, true, 1000));
        sceneGroup("/models/daoju/arrow.xma", "arrow", 0, clip(0, true, 1000));
        sceneGroup("/models/daoju/miaozhun.xma", "miaozhun", 0, clip(0, true, 1000));
        sceneGroup("/models/daoju/daodan.xma", "daodan", 0, clip(0, true, 1000));
        sceneGroup("/models/light2.xma", "light2", 0, clip(0, false, 600));
        sceneGroup("/models/daoju/star.xma", "star", 0, clip(0, true, 1000));
    }

    /** The HUD's item nodes, with their pictures added to the game window's definitions. */
    static List<byte[]> itemHud(GuiFile f) {
        for (int i = 0; i < ITEM_ICONS.length; i++) {
            final int colour = ITEM_COLOURS[i];
            final String letter = ITEM_NAMES[i].substring(0, 1);
            String path = "/gui/game/item_" + i + ".png";
            image(path, ITEM_ICON, ITEM_ICON, g -> {
                g.setColor(new Color(colour, true));
                g.fillOval(1, 1, ITEM_ICON - 2, ITEM_ICON - 2);
                g.setColor(Color.WHITE);
                g.setFont(new java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.BOLD, 12));
                java.awt.FontMetrics m = g.getFontMetrics();
                g.drawString(letter, (ITEM_ICON - m.stringWidth(letter)) / 2, (ITEM_ICON + m.getAscent() - m.getDescent()) / 2);
            });
            f.def(ITEM_ICONS[i], spawn(ITEM_ICONS[i], path, 0, 0, ITEM_ICON, ITEM_ICON, true));
            textSpawn(f, ITEM_WORDS[i], "/gui/game/" + ITEM_WORDS[i] + ".png",
                    ITEM_NAMES[i].length() * TIP_CHAR_W, TIP_H, 0xFFFFE040, 12, ITEM_NAMES[i]);
        }
        textSpawn(f, "item_get_word", "/gui/game/item_get_word.png", GET_W, TIP_H, 0xFFFFFFFF, 12, "GOT");
        f.wholeImage("itemFrame", "/gui/game/itemframe.png", ITEM_ICON + 4, ITEM_ICON + 4, 0x80000000);
        List<byte[]> nodes = items(
                node2("itemFrameWidget", NO_BOX, sprite("itemFrame", ITEM_X, ITEM_Y)),
                // RaceHud.setItemIcon sets this sprite to the held item's icon (none: no picture)
                node2("itemWidget", NO_BOX, sprite(null, ITEM_X + 2, ITEM_Y + 2)));
        for (int i = 0; i < 3; i++) {
            // RaceHud.showItemTip: [0] "GOT", [1] the item's word after it, [2] unused
            byte[] tip = group(0, 0, sprite(null, 0, 0), sprite(null, GET_W, 0), sprite(null, 0, 0));
            nodes.add(node2("tipWidget" + i, i == 0 ? rect(TIP_START_Y, TIP_END_Y, TIP_SPEED, TIP_H) : NO_BOX, tip));
        }
        return nodes;
    }

    // =============================================================================================
    // /gui/game/pause.xma: root TrainScreen (GameScreen.tickPhase reads it with
    // SceneNode.readNodeFrom, so the root's alias comes first). TrainScreen finds its three overlays
    // among the root's direct children: "pauseGame" (pause list), "overGame" (results) and
    // "trainComposite" (training), and every definition in the root's list (getEntry). The lists
    // are shown and hidden as a whole, so their button labels are pictures inside the buttons.
    // =============================================================================================

    static final int PAUSE_BUTTON_W = 120, PAUSE_BUTTON_H = 20;
    static final int PAUSE_BUTTON_X = (SCREEN_W - PAUSE_BUTTON_W) / 2;
    static final int PAUSE_TOP = 44, PAUSE_STEP = 26;
    static final int RESULT_DIGIT_W = 8, RESULT_DIGIT_H = 12;  // yellowZeroNumTile
    static final int SOUND_MARK = 14;                          // the sound on/off mark in the button
    static final int DARK_TEXT = 0x103050;

    static final Button[] PAUSE_BUTTONS = {
        new Button("continue", "Continue"),        // GameScreen.onBack: the race goes on
        new Button("restart", "Restart"),          // GameScreen.restartRace: the same race from the start
        new Button("audio", "Sound"),              // flips the sound; the mark follows
        new Button("goMainMenu", "Main Menu"),
        new Button("quitGame", "Quit"),
    };
    static final Button[] TRAIN_BUTTONS = {
        new Button("draftTrain", "Drift Training"),
        new Button("itemTrainIntr", "Item Guide"),
        new Button("exitTrain", "Exit Training"),
    };
    /** StateMachine: 15 s per task; 1 and 3 start a braking drift, UP/2/8 fire the boost. */
    static final String[] DRIFT_TRAIN_TEXTS = {
        lines("TASK 1: BRAKE DRIFT", "At speed, press 1 or 3", "and hold LEFT or RIGHT", "until the drift ends."),
        lines("TASK 2: STEER IN A DRIFT", "Start a drift with 1 or 3,", "then steer LEFT/RIGHT", "while you slide."),
        lines("TASK 3: BOOST", "Drifting fills the bar.", "When it is full enough,", "press UP to boost."),
        lines("Time is up!", "Read the task and", "try again."),
        lines("Well done!", "Try it again or go on", "to the next task."),
        lines("All drift tasks done!", "Now try a real race."),
    };
    /** One page per item kind, in RaceHud.itemIcons order. */
    static final String[] ITEM_TRAIN_TEXTS = {
        lines("BANANA", "Thrown ahead; it stays", "on the road and spins", "the first kart to hit it."),
        lines("SHIELD", "Guards you from the next", "hit."),
        lines("STAR", "For 3 s you knock out", "karts close to you."),
        lines("BOMB", "Runs ahead along the", "track and hits a kart."),
        lines("MISSILE", "Homes in on a kart ahead.", "Not in 1st place."),
        lines("N2O", "A 3 s speed boost."),
        lines("SMALL", "Other karts shrink and", "slow down for 5 s."),
        lines("INVINCIBLE", "Nothing can hurt you", "for a while."),
    };

    /** A transparent picture with one line of text centred in it (button labels, titles). */
    static void textImage(String path, int w, int h, int argb, int size, String text) {
        image(path, w, h, g -> {
            g.setRenderingHint(java.awt.RenderingHints.KEY_TEXT_ANTIALIASING,
                    java.awt.RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
            g.setColor(new Color(argb, true));
            g.setFont(new java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.BOLD, size));
            java.awt.FontMetrics m = g.getFontMetrics();
            g.drawString(text, (w - m.stringWidth(text)) / 2, (h + m.getAscent() - m.getDescent()) / 2);
        });
    }

    /** A Spawn drawing the whole of a text picture. */
    static void textSpawn(GuiFile f, String name, String path, int w, int h, int argb, int size, String text) {
        textImage(path, w, h, argb, size, text);
        f.def(name, spawn(name, path, 0, 0, w, h, true));
    }

    /**
     * A list button (SizedEntry, actionId = its action, altIconId = 0: no icon swap). Its ChildGroup:
     * [0] the background TrainScreen swaps between buttonbg and buttonbgSelected, [1] the label
     * picture, then any extra records (the audio button's [2] is the sound mark).
     */
    static byte[] listButton(GuiFile f, String list, String node, Button b, int top, byte[]... extra) {
        String label = list + "_" + b.action;
        textSpawn(f, label, "/gui/game/" + label + ".png", PAUSE_BUTTON_W, PAUSE_BUTTON_H, 0xFFFFFFFF, 12, b.label);
        byte[][] records = new byte[2 + extra.length][];
        records[0] = sprite("buttonbg", 0, 0);
        records[1] = sprite(label, 0, 0);
        System.arraycopy(extra, 0, records, 2, extra.length);
        return sizedEntry(node, b.action, null, at(PAUSE_BUTTON_X, top), group(0, 0, records));
    }

    /** BorderedPanel / PagedTextBox with plainMode: draws its frame (BorderedPanel) and child, no text. */
    static byte[] plainPanel(String cls, String name, Box box, byte[] child) {
        return new Bytes().utf(cls).raw(nodeBase(name, box, child))
                .i32(0).i32(0).bool(true).bytes();       // no font or colour, no text, plainMode
    }

    static void writePauseWindow() {
        GuiFile f = new GuiFile();
        addFonts(f);
        // --- shared pictures -----------------------------------------------------------------
        bandImage("/gui/game/pausebutton.png", PAUSE_BUTTON_W, PAUSE_BUTTON_H, 0xFF203080, 0xFFE08020);
        f.def("buttonbg", spawn("buttonbg", "/gui/game/pausebutton.png", 0, 0, PAUSE_BUTTON_W, PAUSE_BUTTON_H, false));
        f.def("buttonbgSelected", spawn("buttonbgSelected", "/gui/game/pausebutton.png", 0, PAUSE_BUTTON_H, PAUSE_BUTTON_W, PAUSE_BUTTON_H, false));
        // pausebg is tiled over the screen behind the pause list and the train menu (w, h != 0)
        f.wholeImage("pausebg", "/gui/game/pausebg.png", 16, 16, 0xA0000000);
        f.wholeImage("onChar", "/gui/game/sound_on.png", SOUND_MARK, SOUND_MARK, 0xFF40C040);
        f.wholeImage("offChar", "/gui/game/sound_off.png", SOUND_MARK, SOUND_MARK, 0xFFC04040);
        f.wholeImage("onSelectedChar", "/gui/game/sound_on_sel.png", SOUND_MARK, SOUND_MARK, 0xFF80FF80);
        f.wholeImage("offSelectedChar", "/gui/game/sound_off_sel.png", SOUND_MARK, SOUND_MARK, 0xFFFF8080);

        // --- pauseGame: the pause list -----------------------------------------------------------
        List<byte[]> pauseEntries = new ArrayList<>();
        for (int i = 0; i < PAUSE_BUTTONS.length; i++) {
            Button b = PAUSE_BUTTONS[i];
            int top = PAUSE_TOP + i * PAUSE_STEP;
            if (b.action.equals("audio")) {
                // TrainScreen finds the audio button as "audioControl" and sets its mark ([2]).
                pauseEntries.add(listButton(f, "pause", "audioControl", b, top,
                        sprite("onChar", PAUSE_BUTTON_W - SOUND_MARK - 4, (PAUSE_BUTTON_H - SOUND_MARK) / 2)));
            } else {
                pauseEntries.add(listButton(f, "pause", b.action, b, top));
            }
        }
        byte[] pauseGame = containerNode("pauseGame", NO_BOX, NO_RECORD, items(
                centredText(f, "pauseTitle", FONT_TITLE, TITLE_CHAR_W, TITLE_BOX_H, YELLOW, 12, "PAUSED"),
                itemList("pauseButtonList", NO_BOX, PAUSE_STEP, pauseEntries),
                hintText(f, "pauseHint", "UP/DOWN move  FIRE: OK")));

        // --- overGame: results (banner, count-up, level, stat points) ---------------------------
        digitStrip("/gui/game/yellownum.png", RESULT_DIGIT_W, RESULT_DIGIT_H, 0xFFFFE040);
        f.def("yellowZeroNumTile", spawn("yellowZeroNumTile", "/gui/game/yellownum.png", 0, 0, RESULT_DIGIT_W, RESULT_DIGIT_H, false));
        bandImage("/gui/game/statbar.png", BAR_W, BAR_H, 0xFF40E040);
        f.def("powerTile", spawn("powerTile", "/gui/game/statbar.png", 0, 0, BAR_W, BAR_H, false));
        final int bannerW = 140, bannerH = 16, bannerY = 24;
        textSpawn(f, "overWinChar", "/gui/game/over_win.png", bannerW, bannerH, 0xFFFFE040, 14, "YOU WIN!");
        textSpawn(f, "overLoseChar", "/gui/game/over_lose.png", bannerW, bannerH, 0xFFFF6060, 14, "YOU LOSE");
        textSpawn(f, "overFinishChar", "/gui/game/over_finish.png", bannerW, bannerH, 0xFF80FF80, 14, "STORY COMPLETE!");
        image("/gui/game/statarrow.png", 8, 8, g -> {
            g.setColor(new Color(0xFFFFE040, true));
            g.fillPolygon(new int[] {0, 8, 0}, new int[] {0, 4, 8}, 3);
        });
        f.def("statArrow", spawn("statArrow", "/gui/game/statarrow.png", 0, 0, 8, 8, true));

        // count-up (subState 0): labels live in alertWidget, which shows only then
        final int countLabelX = 30, countX = 112, countTop = 52, countStep = 20;
        String[] countNames = {"rankingWidget", "draftCountWidget", "itemCountWidget", "expWidget"};
        String[] countLabels = {"Rank", "Drifts", "Items", "Exp"};
        List<byte[]> countLabelNodes = new ArrayList<>();
        // the race stays drawn below: dim it, all but the banner (overGame's own record, drawn first)
        final int bannerX = (SCREEN_W - bannerW) / 2;
        image("/gui/game/overbg.png", SCREEN_W, SCREEN_H, g -> {
            g.setColor(new Color(0xC0000000, true));
            g.fillRect(0, 0, SCREEN_W, SCREEN_H);
            g.setComposite(java.awt.AlphaComposite.Clear);
            g.fillRect(bannerX, bannerY, bannerW, bannerH);
            g.setComposite(java.awt.AlphaComposite.SrcOver);
            g.setColor(new Color(0xFFFFE040, true));
            g.drawRect(bannerX - 1, bannerY - 1, bannerW + 1, bannerH + 1);
        });
        f.def("overBg", spawn("overBg", "/gui/game/overbg.png", 0, 0, SCREEN_W, SCREEN_H, true));
        List<byte[]> overKids = items(
                node2("overBgWidget", NO_BOX, sprite("overBg", 0, 0)),
                centredText(f, "overTitle", FONT_TITLE, TITLE_CHAR_W, TITLE_BOX_H, WHITE, 4, "RESULTS"));
        for (int i = 0; i < countNames.length; i++) {
            int top = countTop + i * countStep;
            countLabelNodes.add(f.text("count_" + countLabels[i], rect(countLabelX - 5, top - 5, 80, TEXT_BOX_H), FONT_TEXT, WHITE, lines(countLabels[i])));
            overKids.add(node2(countNames[i], at(countX, top), NO_RECORD));   // digits drawn at x/y
        }
        overKids.add(containerNode("alertWidget", NO_BOX, NO_RECORD, countLabelNodes));

        // stat points (subState 1): level, points, experience / next level, five stat rows
        final int levelTop = 44, expTop = 62, rowTop = 84, rowStep = 18, barX = 66;
        overKids.add(node2("levelWidget", at(30, levelTop), NO_RECORD));
        overKids.add(node2("proPointWidget", at(150, levelTop), NO_RECORD));
        overKids.add(node2("totalExpWidget", at(30, expTop), NO_RECORD));   // the next level's exp at centre + 20
        String[] stats = {"Accel", "Boost", "Grip", "Turn", "Speed"};     // adjustStat rows 0..4
        List<byte[]> rows = new ArrayList<>();
        for (int i = 0; i < stats.length; i++) {
            // WidgetGroup moves row i down by i * rowStep; the row's record marks where the arrow goes
            rows.add(f.text("statRow" + stats[i], rect(18 - 5, rowTop - 5, 50, TEXT_BOX_H), FONT_TEXT, WHITE,
                    lines(stats[i]), sprite(null, 0, 5)));
        }
        overKids.add(new Bytes().utf("WidgetGroup").raw(nodeBase("carProPanel", NO_BOX, NO_RECORD))
                .list(rows).i32(rowStep).i32(0).bytes());
        overKids.add(node2("proViewWidget", at(barX, rowTop + (RESULT_DIGIT_H - BAR_H) / 2), NO_RECORD));
        overKids.add(node2("arrowWidget", new Box(4, null, null, null), sprite("statArrow", 0, 2)));
        final int buttonTop = 198;
        overKids.add(f.text("continueButton", rect(6 - 5, buttonTop - 5, 90, TEXT_BOX_H), FONT_TEXT, YELLOW, lines("FIRE: Next")));
        overKids.add(f.text("restartButton", rect(6 - 5, buttonTop - 5, 90, TEXT_BOX_H), FONT_TEXT, YELLOW, lines("FIRE: Again")));
        // backMenuButton shows with the stat points, so their labels live in it too
        overKids.add(containerNode("backMenuButton", NO_BOX, NO_RECORD, items(
                f.text("backMenuText", rect(110 - 5, buttonTop - 5, 66, TEXT_BOX_H), FONT_TEXT, YELLOW, lines("RSK: Menu")),
                f.text("levelLabel", rect(6 - 5, levelTop - 5, 30, TEXT_BOX_H), FONT_TEXT, WHITE, lines("Lv")),
                f.text("pointsLabel", rect(100 - 5, levelTop - 5, 50, TEXT_BOX_H), FONT_TEXT, WHITE, lines("Points")),
                f.text("expLabel", rect(6 - 5, expTop - 5, 30, TEXT_BOX_H), FONT_TEXT, WHITE, lines("Exp")),
                f.text("expSlash", rect(94 - 5, expTop - 5, 20, TEXT_BOX_H), FONT_TEXT, WHITE, lines("/")),
                f.text("statHint", rect(0, 176 - 5, SCREEN_W, TEXT_BOX_H), FONT_TEXT, LIGHT_GREY, lines(" UP/DOWN stat  LEFT/RIGHT -/+")))));
        byte[] overGame = containerNode("overGame", NO_BOX, sprite(null, bannerX, bannerY), overKids);

        // --- trainComposite: train menu and the board over the running race ---------------------
        for (int i = 0; i < DRIFT_TRAIN_TEXTS.length; i++) {
            f.def("driftTrainText" + (i + 1), labelDef("driftTrainText" + (i + 1), DRIFT_TRAIN_TEXTS[i]));
        }
        for (int i = 0; i < ITEM_TRAIN_TEXTS.length; i++) {
            f.def("itemTrainText" + (i + 1), labelDef("itemTrainText" + (i + 1), ITEM_TRAIN_TEXTS[i]));
        }
        // The menu's title and hint ride in its first and last buttons, so they hide with it.
        textSpawn(f, "trainTitle", "/gui/game/train_title.png", PAUSE_BUTTON_W, 18, 0xFFFFE040, 14, "TRAINING");
        textSpawn(f, "trainHint", "/gui/game/train_hint.png", SCREEN_W, 14, 0xFFC0C0C0, 10, "UP/DOWN move  FIRE: OK");
        List<byte[]> trainEntries = new ArrayList<>();
        for (int i = 0; i < TRAIN_BUTTONS.length; i++) {
            int top = PAUSE_TOP + i * PAUSE_STEP;
            byte[] extra = i == 0 ? sprite("trainTitle", 0, 12 - top)
                    : i == TRAIN_BUTTONS.length - 1 ? sprite("trainHint", -PAUSE_BUTTON_X, HINT_TOP - top) : null;
            trainEntries.add(extra == null ? listButton(f, "train", TRAIN_BUTTONS[i].action, TRAIN_BUTTONS[i], top)
                    : listButton(f, "train", TRAIN_BUTTONS[i].action, TRAIN_BUTTONS[i], top, extra));
        }
        // The board lies over the lower part of the screen; the race shows above it.
        final int boardTop = 108, textTop = 110, controlTop = 172, keysTop = 197;
        arrowSheet("/gui/game/guidearrows.png", ARROW_W, ARROW_H, 0xFF2050A0);
        f.def("guideUp", spawn("guideUp", "/gui/game/guidearrows.png", 0, 0, ARROW_W, ARROW_H, false));
        f.def("guideDown", spawn("guideDown", "/gui/game/guidearrows.png", ARROW_W, 0, ARROW_W, ARROW_H, false));
        f.wholeImage("boardCover", "/gui/game/boardcover.png", 164, controlTop - textTop, 0xFF86E6E4);
        // trainControlBoard: one child per page (drift tasks 0..2, task done, item guide)
        String[] controls = {"Keys: 1/3 + LEFT/RIGHT", "Keys: 1/3, LEFT/RIGHT", "Keys: 1/3, then UP",
                "Task complete!", null};
        List<byte[]> controlNodes = new ArrayList<>();
        for (int i = 0; i < controls.length; i++) {
            controlNodes.add(controls[i] != null
                    ? f.text("trainControl" + i, rect(6, controlTop - 5, 164, TEXT_BOX_H), FONT_TEXT, RED, lines(controls[i]))
                    // the item guide's child hides the drift text left on the board
                    : node2("trainControl" + i, NO_BOX, sprite("boardCover", 6, textTop)));
        }
        // trainButtons: the soft key hints, two shown at a time
        String[] keys = {"LSK: Go", "RSK: Next", "RSK: Menu", "LSK: Again", "LSK: OK"};
        List<byte[]> keyNodes = new ArrayList<>();
        for (int i = 0; i < keys.length; i++) {
            boolean left = keys[i].startsWith("LSK");
            keyNodes.add(f.text("trainKey" + i, rect(left ? 8 : 100, keysTop - 5, 70, TEXT_BOX_H), FONT_TEXT, DARK_TEXT, lines(keys[i])));
        }
        Box guideBox = rect(6, textTop, 140, controlTop - textTop);   // its records sit relative to it
        byte[] board = containerNode("trainBoardComposite", NO_BOX, NO_RECORD, items(
                plainPanel("BorderedPanel", "backGround", rect(2, boardTop, SCREEN_W - 4, SCREEN_H - boardTop - 2), NO_RECORD),
                textBox("BorderedPanel", "driftTextBoard", rect(6, textTop, 164, controlTop - textTop), FONT_TEXT, DARK_TEXT, null, NO_RECORD),
                containerNode("trainControlBoard", NO_BOX, NO_RECORD, controlNodes),
                // item guide: [0]/[1] bob, [2] is the item's HUD icon
                textBox("PagedTextBox", "itemTextBoard", guideBox, FONT_TEXT, DARK_TEXT, null,
                        group(0, 0, spriteAt("guideUp", 152, textTop + 6, guideBox), spriteAt("guideDown", 152, textTop + 48, guideBox),
                                spriteAt(null, 146, textTop + 22, guideBox))),
                containerNode("trainButtons", NO_BOX, NO_RECORD, keyNodes)));
        byte[] trainComposite = containerNode("trainComposite", NO_BOX, NO_RECORD, items(
                itemList("trainMenu", NO_BOX, PAUSE_STEP, trainEntries), board));

        f.write("/gui/game/pause.xma", "TrainScreen", "pause", null, items(pauseGame, overGame, trainComposite));
    }

    /**
     * "trainAlert" in the game window's hud: which drift task runs (RaceHud.showAlert puts
     * alertOneChar..alertThreeChar into the ChildGroup's second record).
     */
    static byte[] trainAlertWidget(GuiFile f) {
        final int labelW = 44, digitW = 12, h = 16, top = 26;
        final int left = (SCREEN_W - labelW - digitW) / 2;
        textSpawn(f, "alertTaskLabel", "/gui/game/alert_task.png", labelW, h, 0xFFFFE040, 13, "TASK");
        String[] digits = {"alertOneChar", "alertTwoChar", "alertThreeChar"};
        for (int i = 0; i < digits.length; i++) {
            textSpawn(f, digits[i], "/gui/game/alert_" + (i + 1) + ".png", digitW, h, 0xFFFFE040, 13, String.valueOf(i + 1));
        }
        return node2("trainAlert", NO_BOX, group(0, 0, sprite("alertTaskLabel", left, top), sprite(null, left + labelW, top)));
    }

    // =============================================================================================
    // /audio/bg.mid: the placeholder music, one bar with a single soft note (RaceSaveState loops it)
    // =============================================================================================

    static void writeMusic() throws Exception {
        final int ticksPerBeat = 24;
        Sequence seq = new Sequence(Sequence.PPQ, ticksPerBeat);
        Track track = seq.createTrack();
        final int channel = 0, program = 0, note = 60, velocity = 40;
        track.add(new MidiEvent(new ShortMessage(ShortMessage.PROGRAM_CHANGE, channel, program, 0), 0));
        track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, channel, note, velocity), 0));
        track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, channel, note, 0), 2 * ticksPerBeat));
        File f = new File(out, "/audio/bg.mid");
        f.getParentFile().mkdirs();
        MidiSystem.write(seq, 0, f);
    }
}
