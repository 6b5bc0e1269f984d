package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The SMS purchase gate, through the running MIDlet in a fresh (unpaid) install: MicroEmulator keeps
 * RMS in memory, so each run of this class starts unpaid. This host has no SMS service, so a send
 * fails; the second test brings up the test-only service of {@link org.microemu.cldc.sms.Connection}.
 * The tests run in name order: the first race leaves the trial used up, so the second race is
 * stopped as soon as it starts (run alone, it waits for the 60 s of race time instead).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SmsGateTest {
    private static final long TRIAL_MILLIS = 60000;
    /** Loading, the start lights and the 60 s of race time, with room to spare. */
    private static final long TRIAL_WAIT = TRIAL_MILLIS + 60000;

    @BeforeClass
    public static void startThePhone() throws Exception {
        Phone.start();
        Phone.boot(Phone.RSK);   // sound off
    }

    @Test
    public void a_anUnpaidRaceStopsAfter60sAndAFailedSendLeavesItUnpaid() throws Exception {
        final RaceHud hud = startRace();
        final SmsPurchaseScreen dialog = hud.smsPurchaseScreen;
        waitForDialog(dialog, TRIAL_WAIT);
        assertTrue("the dialog opened after 60 s of race time", hud.getTime() > TRIAL_MILLIS);
        long stoppedAt = hud.getTime();
        Thread.sleep(500);
        assertEquals("the race is frozen", stoppedAt, hud.getTime());
        final String messages = label(dialog, "buyNum2");
        assertTrue("at least one message to send", Integer.parseInt(messages) >= 1);
        assertEquals("none sent", "0", label(dialog, "smSendNum"));
        assertEquals("all remaining", messages, label(dialog, "smRemainNum"));
        assertTrue("the buttons show", dialog.findChildById("sendText".hashCode()).visible
                && dialog.findChildById("backText".hashCode()).visible);

        Phone.press(Phone.LSK);
        Phone.waitFor("the failure text", 5000, () -> body(dialog).startsWith(label(dialog, "fail")));
        Phone.waitFor("the OK button", 2000, () -> dialog.findChildById("okText".hashCode()).visible);
        DataInputStream trade = savedTrade();
        assertTrue("the trial is saved as used", trade.readBoolean());
        assertEquals("no message counted as sent", Integer.parseInt(messages), trade.readInt());
        assertFalse("not paid", trade.readBoolean());

        Phone.press(Phone.LSK);
        Phone.waitFor("the pay view again", 2000, () -> !body(dialog).startsWith(label(dialog, "fail"))
                && dialog.findChildById("sendText".hashCode()).visible);

        Phone.press(Phone.RSK);
        Phone.waitFor("the main menu", 10000, () -> app().screen == null && registered(MenuScreen.class)
                && !registered(GameScreen.class) && !registered(SmsPurchaseScreen.class));
        assertFalse("still unpaid", ((RaceSaveState) app()).completed);
    }

    @Test
    public void b_withAnSmsServiceSendingEveryMessageCompletesThePurchase() throws Exception {
        org.microemu.cldc.sms.Connection.serviceUp();
        final RaceHud hud = startRace();
        final SmsPurchaseScreen dialog = hud.smsPurchaseScreen;
        waitForDialog(dialog, TRIAL_WAIT);
        final int messages = Integer.parseInt(label(dialog, "buyNum2"));
        for (int i = 1; i <= messages; i++) {
            final String sent = String.valueOf(i);
            Phone.press(Phone.LSK);
            Phone.waitFor("message " + i + " sent", 5000, () -> sent.equals(label(dialog, "smSendNum")));
        }
        assertEquals("0", label(dialog, "smRemainNum"));
        assertEquals("each message went to the fee number with the fee text", messages,
                org.microemu.cldc.sms.Connection.sent.size());
        for (String message : org.microemu.cldc.sms.Connection.sent) {
            assertEquals("sms://" + dialog.feeSmsNum + " " + dialog.feeSmsContent, message);
        }
        Phone.waitFor("the thank-you text", 2000, () -> body(dialog).startsWith(label(dialog, "succeed")));

        Phone.press(Phone.LSK);
        Phone.waitFor("the purchase saved", 5000, () -> {
            DataInputStream trade = savedTrade();
            trade.readBoolean();
            return trade.readInt() == 0 && trade.readBoolean();
        });
        Phone.waitFor("the dialog closed", 2000, () -> !dialogShown(dialog));
        final long resumedAt = hud.getTime();
        Phone.waitFor("the race going on", 10000, () -> hud.getTime() > resumedAt + 500);
    }

    // ---------------------------------------------------------------------------------------------

    private static GameApp app() {
        return (GameApp) ObjectRegistry.instance;
    }

    private static boolean registered(Class<?> type) {
        for (int i = ScreenManager.updatables.size() - 1; i >= 0; i--) {
            if (type.isInstance(ScreenManager.updatables.elementAt(i))) {
                return true;
            }
        }
        return false;
    }

    /** From the main menu: quick race, "train first?" no, to the race. */
    private static RaceHud startRace() throws Exception {
        final MenuScreen menu = Phone.menu();
        Phone.waitFor("the quick race's training question", 10000, () -> {
            if (menu.menuState == 115) {
                return true;
            }
            if (menu.menuState == 1) {
                Phone.press(Phone.FIRE);   // startGame, the first button
            }
            return false;
        });
        Phone.waitFor("the race", 10000, () -> {
            if (app().screen instanceof RaceHud) {
                return true;
            }
            Phone.press(Phone.RSK);   // no training
            return false;
        });
        final RaceHud hud = (RaceHud) app().screen;
        Phone.waitFor("the race loaded with its purchase dialog", 30000, () -> hud.smsPurchaseScreen != null);
        return hud;
    }

    /** The inner fill of a BorderedPanel (the dialog's text panel) as drawn on the screen. */
    private static final int PANEL_FILL = 0xC4EFFF;

    /** The dialog is drawn over the stopped race: its text panel's fill shows below the text. */
    private static boolean dialogShown(SmsPurchaseScreen dialog) {
        SceneNode panel = dialog.findChildById("buyInfoDrawWidget".hashCode());
        return Phone.pixel(panel.x + panel.width / 2, panel.y + panel.height - 8) == PANEL_FILL;
    }

    private static void waitForDialog(final SmsPurchaseScreen dialog, long millis) throws Exception {
        Phone.waitFor("the purchase dialog", millis, () -> dialogShown(dialog));
    }

    private static String label(SmsPurchaseScreen dialog, String name) {
        return ((LabelHeader) dialog.getEntry(name.hashCode())).label;
    }

    private static String body(SmsPurchaseScreen dialog) {
        return ((BorderedPanel) dialog.findChildById("buyInfoDrawWidget".hashCode())).text;
    }

    /** The RMS record kartrace/trade: boolean trial used, int messages left, boolean paid. */
    private static DataInputStream savedTrade() {
        return GameContext.platform.openExistingStore("kartrace").getRecord("trade").openStream();
    }
}
