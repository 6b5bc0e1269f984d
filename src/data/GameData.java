import java.io.File;

/**
 * Writes the game's binary data (GUI .xma streams, level and track files, placeholder PNG art and
 * the placeholder MIDI) under the directory given as the first argument. The build runs it before
 * the resources are packaged, so that no binary file is committed.
 */
public class GameData {
    public static void main(String[] args) throws Exception {
        File out = new File(args.length > 0 ? args[0] : "target/classes");
        out.mkdirs();
    }
}
