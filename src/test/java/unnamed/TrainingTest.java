/*
 * Runs one training race through three tests that must run in name order, each starting where the
 * previous one left the overlay. Setup boots the phone, answers yes to training before a quick
 * race and waits for the train menu. Test a runs the first drift task to success and then to a
 * timeout, test b pages through the item guide, and test c leaves training and checks that the
 * race chosen beforehand starts. The static hud and overlay carry the shared state, and the
 * helpers look parts up by the hashCode of their names.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * "Train first? yes" before a quick race: the training race ("trainComposite" in
 * /gui/game/pause.xma), then the race chosen. The tests run in name order on one training race.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TrainingTest {
    private static RaceHud hud;
    private static TrainScreen overlay;

    @BeforeClass
    public static void startATrainingRace() throws Exception {
        Phone.start();
        Phone.boot(Phone.RSK);
        hud = Phone.quickRace(Phone.FIRE);   // train first? yes
        assertEquals(RaceSaveState.TRAIN_MODE_HASH, app().modeHash);
        assertEquals("the chosen race waits", RaceSaveState.FREE_MODE_HASH, RaceSaveState.savedGameMode);
        // The tests wait for overlay state 4 here, and again after each task ends, together with
        // the expected part or page.
        Phone.waitFor("the train menu", 30000, () -> Phone.overlay(hud) != null && Phone.overlay(hud).visible
                && part("trainMenu").visible && Phone.overlay(hud).state == 4);
        overlay = Phone.overlay(hud);
        // The training race holds only the player's kart, unlike the chosen race checked in test
        // c.
        assertEquals("one kart", 1, level().karts.length);
    }

    @Test
    public void a_theFirstDriftTaskSucceedsWithABrakingDriftAndTimesOutWithout() throws Exception {
        Phone.press(Phone.FIRE);   // draftTrain
        Phone.waitFor("the first task's page", 2000, () -> board().equals(text("driftTrainText1")));
        Phone.press(Phone.LSK);    // start the task
        // The test presses '1' only once the player's speed passes 70, and gives up after 15 s.
        Phone.waitFor("speed", 15000, () -> level().player.speed > 70);
        Phone.press('1');          // the braking drift the page asks for
        Phone.waitFor("success", 15000, () -> board().equals(text("driftTrainText5")) && overlay.state == 4);

        Phone.press(Phone.LSK);    // the task again, now without the keys
        Phone.waitFor("the first task's page", 2000, () -> board().equals(text("driftTrainText1")));
        Phone.press(Phone.LSK);
        // No key is pressed after the start, so the task runs out. The check allows 1 s below the
        // 15 s named in the message, and the 20 s wait bounds it from above.
        long started = System.currentTimeMillis();
        Phone.waitFor("the timeout", 20000, () -> board().equals(text("driftTrainText4")) && overlay.state == 4);
        assertTrue("after 15 s", System.currentTimeMillis() - started > 14000);
    }

    @Test
    public void b_theItemGuidePagesThroughTheEightItems() throws Exception {
        // Test a ended on the timeout page. LSK returns to the first task's page, then three RSK
        // presses step through the second and third pages back to the menu.
        Phone.press(Phone.LSK);    // the page again
        Phone.press(Phone.RSK);    // second task's page
        Phone.press(Phone.RSK);    // third
        Phone.press(Phone.RSK);    // back to the train menu
        Phone.waitFor("the train menu", 2000, () -> part("trainMenu").visible);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);   // itemTrainIntr
        final PagedTextBox guide = (PagedTextBox) ((ContainerNode) part("trainBoardComposite"))
                .findChildById("itemTextBoard".hashCode());
        Phone.waitFor("the first item", 2000, () -> text("itemTrainText1").equals(guide.text));
        // assertSame needs the very sprite object held in hud.itemIcons, not just an equal one.
        assertSame("with its icon", hud.itemIcons[0], icon(guide));
        Phone.press(Phone.DOWN);
        assertEquals(text("itemTrainText2"), guide.text);
        assertSame(hud.itemIcons[1], icon(guide));
        // From item 2, the first UP returns to item 1 and the second wraps to item 8.
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        assertEquals("UP on the first wraps to the last", text("itemTrainText8"), guide.text);
        Phone.press(Phone.RSK);
        Phone.waitFor("the train menu", 2000, () -> part("trainMenu").visible);
    }

    @Test
    public void c_exitTrainStartsTheRaceChosenBeforeTraining() throws Exception {
        Phone.press(Phone.DOWN);   // the guide left the highlight on itemTrainIntr
        Phone.press(Phone.FIRE);   // exitTrain
        // The hud captured in setup is expected to keep counting in the chosen race, so getTime()
        // > 0 shows that race running.
        Phone.waitFor("the chosen race", 30000, () -> app().modeHash == RaceSaveState.FREE_MODE_HASH
                && level() != null && level().player != null && hud.getTime() > 0);
        // The kart type and level mapId are compared with what RaceSaveState kept before training,
        // and the kart count with its racerCount.
        assertEquals("its kart", RaceSaveState.savedPlayerCar, level().player.kartDef.typeId);
        assertEquals("its track", RaceSaveState.savedOpponentCar, level().mapId);
        assertEquals(((RaceSaveState) app()).racerCount, level().karts.length);
    }

    private static GameApp app() {
        return (GameApp) ObjectRegistry.instance;
    }

    private static LevelState level() {
        return (LevelState) app().graph;
    }

    /**
     * The overlay is fetched again on each call, and the part is found by name hash inside its
     * trainComposite container.
     */
    private static SceneNode part(String name) {
        return ((ContainerNode) Phone.overlay(hud).findChildById("trainComposite".hashCode())).findChildById(name.hashCode());
    }

    private static String board() {
        // String.valueOf turns a null text into "null", so callers can call equals on the result
        // before the board has any text.
        String shown = ((PagedTextBox) ((ContainerNode) part("trainBoardComposite")).findChildById("driftTextBoard".hashCode())).text;
        return String.valueOf(shown);
    }

    /**
     * Page texts are read from the overlay's entries, keyed by the hash of their name.
     */
    private static String text(String name) {
        return ((LabelHeader) overlay.getEntry(name.hashCode())).label;
    }

    /**
     * The guide's icon is the sprite of the third child, at index 2, of its child group.
     */
    private static Spawn icon(PagedTextBox guide) {
        return ((RenderableSprite) ((ChildGroup) guide.child).children[2]).sprite;
    }
}
