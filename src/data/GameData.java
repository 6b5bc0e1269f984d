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
    // int value (node id), int flags, then only the ints whose flag bit is set, in this order.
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

    /** SizedEntry: [B] + child, int width2 (the action id), int height2 (highlight Spawn id). */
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

    /** ItemList: ContainerNode fields + int count (row spacing) + int (ignored). */
    static byte[] itemList(String name, Box box, int spacing, List<byte[]> kids) {
        return new Bytes().utf("ItemList").raw(nodeBase(name, box, NO_RECORD)).list(kids)
                .i32(spacing).i32(0).bytes();
    }

    /** Container body: ContainerNode fields + boolean hasBg [+ int colour] + int d, d definitions. */
    static byte[] containerBody(String name, Box box, byte[] child, List<byte[]> kids, List<byte[]> defs) {
        final boolean hasBg = false;   // Container.drawExtra only sets colour and clip; backgrounds are images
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
    };
    static final int LAPS = 3;
    static final boolean CURVE_CLOSED = true;    // ClosedCurve: each section stored right point, left point
    static final boolean CURVE_LOOPED = false;   // ClosedCurve: links run i -> i+1
    /** Minimap world rectangle (minX, minZ, maxX, maxZ); must bound the curve in the track file. */
    static final float MAP_MIN_X = -6f, MAP_MIN_Z = -46f, MAP_MAX_X = 86f, MAP_MAX_Z = 46f;
    static final int SKY_W = 256, SKY_H = 64;          // the sky strip must be at least the screen's width
    static final int MINIMAP_SIZE = 48;
    static final int PREVIEW_W = 120, PREVIEW_H = 80, TRACK_ICON_SIZE = 32;

    static void writeGameConfig() {
        Bytes b = new Bytes();
        // --- GameApp.readConfig: UTF title, short entryCount, RenderEntry per mode -------------
        b.utf(CONFIG_TITLE);
        b.i16(MODES.length);
        for (String mode : MODES) {
            b.i32(mode.hashCode());                           // RenderEntry.x = modeHash
            boolean story = mode.equals("champion");
            int records = story ? STORY_STAGES : 1;
            b.i16(records);
            for (int r = 0; r < records; r++) {
                b.i32(story ? ("story_stage" + r).hashCode() : LEVEL_FREE.hashCode());   // Record.count = level id
                b.utf(LEVEL_FILE);                            // Record.label = level file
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
        b.utf(t.previewImage());      // name: map-select preview picture
        b.utf(t.iconImage());         // type: map-select icon
        b.i32(LAPS);                  // count: laps
        b.utf(t.skyImage());          // material: sky strip
        b.utf(t.curveFile());         // group: track curve (ClosedCurve)
        b.bool(CURVE_CLOSED);         // visible
        b.bool(CURVE_LOOPED);         // enabled
        b.i32(t.groundColour);        // level: colour of the band below the sky
        b.f32(MAP_MIN_X);             // offsetX
        b.f32(MAP_MIN_Z);             // offsetY
        b.f32(MAP_MAX_X);             // offsetZ
        b.f32(MAP_MAX_Z);             // radius
        b.utf(t.minimapImage());      // label: minimap
        flatImage(t.previewImage(), PREVIEW_W, PREVIEW_H, t.colour);
        flatImage(t.iconImage(), TRACK_ICON_SIZE, TRACK_ICON_SIZE, t.colour);
        bandImage(t.skyImage(), SKY_W, SKY_H / 2, 0xFF70B0F0, 0xFFA0D0F8);
        flatImage(t.minimapImage(), MINIMAP_SIZE, MINIMAP_SIZE, 0x80FFFFFF);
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
    // "buttonlist" of SizedEntry buttons (width2 = action, height2 = highlight Spawn). A button's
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
        // Start positions of the drifting clouds (MenuScreen reads the root's direct children).
        windows.add(node2("smallCloudWidget", at(20, 6), NO_RECORD));
        windows.add(node2("largerCloudWidget", at(110, 16), NO_RECORD));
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
                hintText(f, "mapSelectHint", "UP/DOWN track FIRE race RSK back"));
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
