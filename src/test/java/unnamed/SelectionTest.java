package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Choosing a race, through the running MIDlet. The game keeps its state in statics, so a restart
 * of the MIDlet is a second JVM, as on a phone: a first install (main below, in its own JVM) plays
 * a story race with kart 2 and saves its progress in RMS; then this JVM starts the MIDlet again
 * on the same record store (MicroEmulator's file store under a temporary user.home) and picks a
 * free race. The methods run in name order on the one MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SelectionTest {
    private static File home;

    @BeforeClass
    public static void aFirstInstallPlaysAStoryRaceThenTheMidletStartsAgain() throws Exception {
        home = Files.createTempDirectory("kartrace-home").toFile();
        File log = new File(home, "first-run.log");
        Process first = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Djava.awt.headless=true", "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"),
                SelectionTest.class.getName()).redirectErrorStream(true).redirectOutput(log).start();
        boolean ended = first.waitFor(120, TimeUnit.SECONDS);
        String output = new String(Files.readAllBytes(log.toPath()), "UTF-8");
        if (!ended) {
            first.destroyForcibly();
        }
        assertTrue("the first run ends by itself:\n" + output, ended && first.exitValue() == 0);

        System.setProperty("user.home", home.getPath());
        Phone.start("--rms", "file");
        Phone.boot(Phone.RSK);
    }

    @AfterClass
    public static void removeTheRecordStore() throws Exception {
        Files.walk(home.toPath()).sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
    }

    /** The first install: Story, Continue (nothing saved yet: a new story), kart 2, a won race. */
    public static void main(String[] args) {
        try {
            playAStoryRace();
        } catch (Throwable failure) {
            failure.printStackTrace();
            System.exit(1);
        }
        System.exit(0);
    }

    private static void playAStoryRace() throws Exception {
        Phone.start("--rms", "file");
        Phone.boot(Phone.RSK);
        final RaceSaveState app = app();
        assertEquals("a new install has no story", -1, app.getStoryScore());
        Phone.press(Phone.DOWN);                            // Game Modes
        Phone.press(Phone.FIRE);
        waitForState(2);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);                            // Story
        Phone.press(Phone.FIRE);
        waitForState(10);
        Phone.press(Phone.DOWN);                            // Continue
        Phone.press(Phone.FIRE);
        waitForState(7);
        Phone.press(Phone.DOWN);                            // kart 2: locked, but not in the story
        assertFalse("the story shows no lock", lock("carSelect").visible);
        Phone.press(Phone.FIRE);
        waitForState(115);
        assertEquals("the new story is saved at once", app.karts[1].typeId, app.getStoryScore());
        Phone.press(Phone.RSK);                             // no training
        Phone.waitFor("the story race", 10000, () -> app.screen instanceof RaceHud);
        final RaceHud hud = (RaceHud) app.screen;
        Phone.waitFor("the story race loaded", 30000, () -> hud.progressScreen != null
                && hud.progressScreen.isDone() && ((LevelState) app.graph).player != null);
        final LevelState level = (LevelState) app.graph;
        assertEquals(RaceSaveState.CHAMPION_MODE_HASH, app.modeHash);
        assertSame(app.karts[1], level.player.kartDef);
        // The story's introduction types out to its last character.
        final PagedTextBox intro = (PagedTextBox) ((ContainerNode) hud.overlay.findChildById(
                "storyComposite".hashCode())).findChildById("storyIntroduction".hashCode());
        final StringBuffer typed = new StringBuffer();
        final GraphicsWrapper screen = new GraphicsWrapper() {
            public void drawChar(char c, int x, int y, int anchor) {
                typed.append(c);
            }
        };
        screen.graphics = javax.microedition.lcdui.Image.createImage(176, 220).getGraphics();
        Phone.waitFor("the introduction typed out", 20000, () -> {
            Phone.onGameThread(() -> {
                typed.setLength(0);
                hud.paintSelf(screen);
            });
            return typed.length() == intro.text.length();
        });
        // Driving the laps is RaceTest's; here the race ends with the player second, as the race
        // ends it (RaceHud.finishRace, on the game's thread), and that saves the story's progress.
        Phone.onGameThread(() -> {
            level.player.rank = 2;
            hud.finishRace();
        });
        Phone.waitFor("the progress saved", 5000, () -> app.getUnlockCount() == 2);
    }

    private static RaceSaveState app() {
        return (RaceSaveState) ObjectRegistry.instance;
    }

    private static void waitForState(final int state) throws Exception {
        Phone.waitFor("menu state " + state, 5000, () -> Phone.menu().menuState == state);
    }

    private static SceneNode lock(String window) {
        return Phone.menu().getChild(window.hashCode()).findChildById("lockWidget".hashCode());
    }

    @Test
    public void a_theStoryProgressSurvivesTheRestartAndUnlocksTheNextKartAndTrack() throws Exception {
        RaceSaveState app = app();
        assertEquals("the story kart", app.karts[1].typeId, app.getStoryScore());
        assertEquals("one race won", 2, app.getUnlockCount());
        assertEquals("the next rival", 1, app.getStoryFlags());
        assertFalse("kart 2 unlocked", app.karts[1].visible);
        assertTrue("kart 3 still locked", app.karts[2].visible);
        assertFalse("track 2 unlocked", app.tracks[1].active);
        assertTrue("track 3 still locked", app.tracks[2].active);
    }

    @Test
    public void b_aLockedKartOrTrackCannotBeChosen() throws Exception {
        Phone.press(Phone.DOWN);                            // Game Modes
        Phone.press(Phone.FIRE);
        waitForState(2);
        Phone.press(Phone.FIRE);                            // Free Race
        waitForState(7);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);                            // kart 3
        assertTrue(lock("carSelect").visible);
        Phone.press(Phone.FIRE);
        Thread.sleep(300);
        assertEquals("still choosing a kart", 7, Phone.menu().menuState);
        Phone.press(Phone.UP);                              // kart 2
        assertFalse(lock("carSelect").visible);
        Phone.press(Phone.FIRE);
        waitForState(8);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);                            // track 3
        assertTrue(lock("mapSelect").visible);
        Phone.press(Phone.FIRE);
        Thread.sleep(300);
        assertEquals("still choosing a track", 8, Phone.menu().menuState);
        Phone.press(Phone.RSK);                             // back to the karts
        waitForState(7);
    }

    @Test
    public void c_aFreeRaceStartsWithTheChosenKartAndTrack() throws Exception {
        final RaceSaveState app = app();
        Phone.press(Phone.DOWN);                            // kart 2 (kart select starts at kart 1)
        Phone.press(Phone.FIRE);
        waitForState(8);
        Phone.press(Phone.DOWN);                            // track 2
        Phone.press(Phone.FIRE);
        waitForState(115);
        Phone.press(Phone.RSK);                             // no training
        Phone.waitFor("the race screen", 10000, () -> app.screen instanceof RaceHud);
        assertEquals(RaceSaveState.FREE_MODE_HASH, app.modeHash);
        assertSame(app.karts[1], app.getSelectedKart());
        assertEquals(app.tracks[1].id, app.mapHash);
        final RaceHud hud = (RaceHud) app.screen;
        Phone.waitFor("the race loaded", 30000, () -> hud.progressScreen != null && hud.progressScreen.isDone());
        LevelState level = (LevelState) app.graph;
        assertSame("the player drives the chosen kart", app.karts[1], level.player.kartDef);
        assertEquals("on the chosen track", app.tracks[1].id, level.mapId);
    }
}
