package unnamed;

import java.awt.image.BufferedImage;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Test helper: starts IGRaceMidlet inside MicroEmulator (headless, in this JVM) and drives it with
 * key events as a player does. Each test class runs in its own JVM (see the surefire settings).
 */
final class Phone {
    static final int LSK = -6, RSK = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    interface Check {
        boolean ok() throws Exception;
    }

    private Phone() {
    }

    /** Starts the MIDlet; options are MicroEmulator's, e.g. "--rms", "file" (stores under user.home). */
    static MIDlet start(String... options) throws Exception {
        java.util.List<String> args = new java.util.ArrayList<String>(java.util.Arrays.asList(options));
        args.addAll(java.util.Arrays.asList("--appclassloader", "system", "unnamed.IGRaceMidlet"));
        Headless.main(args.toArray(new String[0]));
        waitFor("the MIDlet started", 10000, new Check() {
            public boolean ok() {
                return MIDletBridge.getCurrentMIDlet() != null && GameApp.running;
            }
        });
        return MIDletBridge.getCurrentMIDlet();
    }

    /** The number of different colours on the phone's screen. */
    static int colours() {
        J2SEMutableImage display = (J2SEMutableImage) ((J2SEDeviceDisplay) DeviceFactory.getDevice()
                .getDeviceDisplay()).getDisplayImage();
        if (display == null) {
            return 0;
        }
        java.awt.Image image = display.getImage();
        BufferedImage shot = new BufferedImage(image.getWidth(null), image.getHeight(null),
                BufferedImage.TYPE_INT_RGB);
        shot.getGraphics().drawImage(image, 0, 0, null);
        java.util.HashSet<Integer> seen = new java.util.HashSet<Integer>();
        for (int y = 0; y < shot.getHeight(); y++) {
            for (int x = 0; x < shot.getWidth(); x++) {
                seen.add(shot.getRGB(x, y));
            }
        }
        return seen.size();
    }

    /** The colour (0xRRGGBB) of one point of the phone's screen, or -1 before the first paint. */
    static int pixel(int x, int y) {
        J2SEMutableImage display = (J2SEMutableImage) ((J2SEDeviceDisplay) DeviceFactory.getDevice()
                .getDeviceDisplay()).getDisplayImage();
        if (display == null) {
            return -1;
        }
        BufferedImage shot = new BufferedImage(x + 1, y + 1, BufferedImage.TYPE_INT_RGB);
        shot.getGraphics().drawImage(display.getImage(), 0, 0, null);
        return shot.getRGB(x, y) & 0xFFFFFF;
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Presses and releases a key, long enough for the 40 ms game loop to see it. */
    static void press(int keyCode) throws InterruptedException {
        display().keyPressed(keyCode);
        Thread.sleep(120);
        display().keyReleased(keyCode);
        Thread.sleep(120);
    }

    static void hold(int keyCode, long millis) throws InterruptedException {
        display().keyPressed(keyCode);
        Thread.sleep(millis);
        display().keyReleased(keyCode);
    }

    /** The registered main menu, or null. */
    static MenuScreen menu() {
        for (int i = ScreenManager.updatables.size() - 1; i >= 0; i--) {
            if (ScreenManager.updatables.elementAt(i) instanceof MenuScreen) {
                return (MenuScreen) ScreenManager.updatables.elementAt(i);
            }
        }
        return null;
    }

    /**
     * Plays the boot as a player: answers the sound prompt with answerKey, presses FIRE on the splash
     * and waits for the main menu's input state. When the main menu is already up, the boot is first
     * started again as GameApp.start starts it (between two frames, on the event thread).
     */
    static MenuScreen boot(int answerKey) throws Exception {
        final MenuScreen old = menu();
        if (old != null) {
            onGameThread(new Runnable() {
                public void run() {
                    old.unregister();
                    ((BootScreen) GameContext.createInstance("logo")).register();
                }
            });
        }
        final BootScreen[] boot = new BootScreen[1];
        waitFor("the sound prompt", 10000, new Check() {
            public boolean ok() {
                Object first = ScreenManager.updatables.size() == 0 ? null : ScreenManager.updatables.elementAt(0);
                boot[0] = first instanceof BootScreen ? (BootScreen) first : null;
                return boot[0] != null && boot[0].phase == 3;
            }
        });
        press(answerKey);
        waitFor("the splash waiting for a key", 5000, new Check() {
            public boolean ok() {
                return boot[0].phase == 4 && boot[0].phaseTimer.elapsed > 0;
            }
        });
        press(FIRE);
        waitFor("the main menu", 5000, new Check() {
            public boolean ok() {
                return menu() != null && menu().menuState == 1;
            }
        });
        return menu();
    }

    /** The indexes of the highlighted buttons in a menu window's button list, e.g. "2". */
    static String highlighted(String window) {
        ContainerNode list = (ContainerNode) menu().getChild(window.hashCode()).findChildById("buttonlist".hashCode());
        String shown = "";
        for (int i = 0; i < list.children.size(); i++) {
            ChildGroup icons = (ChildGroup) ((SceneNode) list.children.elementAt(i)).child;
            if (((RenderableSprite) icons.children[0]).sprite.headerId == "btnSelected".hashCode()) {
                shown += i;
            }
        }
        return shown;
    }

    /**
     * From the main menu: the quick race (startGame, the first button), answering "train first?"
     * with alertKey (FIRE: yes, a training race first; RSK: no), until the race screen is up.
     */
    static RaceHud quickRace(final int alertKey) throws Exception {
        final MenuScreen menu = menu();
        waitFor("the quick race's training question", 10000, new Check() {
            public boolean ok() throws Exception {
                if (menu.menuState == 1) {
                    press(FIRE);
                }
                return menu.menuState == 115;
            }
        });
        waitFor("the race", 10000, new Check() {
            public boolean ok() throws Exception {
                if (!(((GameApp) ObjectRegistry.instance).screen instanceof RaceHud)) {
                    press(alertKey);
                }
                return ((GameApp) ObjectRegistry.instance).screen instanceof RaceHud;
            }
        });
        return (RaceHud) ((GameApp) ObjectRegistry.instance).screen;
    }

    /** The race's pause / results / training overlay (TrainScreen, from /gui/game/pause.xma). */
    static TrainScreen overlay(RaceHud hud) {
        return (TrainScreen) hud.pauseMenu;
    }

    /** Runs the code between two frames, on the thread that runs the game, and waits for it. */
    static void onGameThread(final Runnable code) throws Exception {
        final Throwable[] failed = new Throwable[1];
        final boolean[] done = new boolean[1];
        javax.microedition.lcdui.Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(new Runnable() {
            public void run() {
                try {
                    code.run();
                } catch (Throwable e) {
                    failed[0] = e;
                }
                done[0] = true;
            }
        });
        waitFor("the game thread", 5000, new Check() {
            public boolean ok() {
                return done[0];
            }
        });
        if (failed[0] != null) {
            throw new AssertionError(failed[0]);
        }
    }

    /**
     * Holds LEFT or RIGHT, as a player does: by default towards the road three segments ahead.
     * Subclasses choose other points by overriding key().
     */
    static class Steering implements Runnable {
        final Kart kart;
        private volatile boolean on = true;
        private int held;
        private Thread thread;

        Steering(Kart kart) {
            this.kart = kart;
        }

        void start() {
            thread = new Thread(this);
            thread.start();
        }

        void stop() throws InterruptedException {
            on = false;
            thread.join();
        }

        /** The key to hold now: 0, LEFT or RIGHT. */
        int key() {
            return towards(roadAhead(), 8);
        }

        /** The turn, in degrees, from the kart's heading to the middle of the road ahead. */
        float roadAhead() {
            TrackSegment ahead = kart.wheelSegment.next.next.next;
            return turnTo((ahead.points[0] + ahead.points[2]) / 2, (ahead.points[1] + ahead.points[3]) / 2);
        }

        float turnTo(float x, float z) {
            float[] to = {x - kart.position[0], 0, z - kart.position[2], 0};
            return VectorMath.angleDiff(VectorMath.angleFromVector(to), kart.heading);
        }

        static int towards(float turn, float slack) {
            return turn > slack ? RIGHT : turn < -slack ? LEFT : 0;
        }

        public void run() {
            while (on) {
                hold(key());
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    break;
                }
            }
            hold(0);
        }

        private void hold(int key) {
            if (key != held) {
                if (held != 0) {
                    display().keyReleased(held);
                }
                if (key != 0) {
                    display().keyPressed(key);
                }
                held = key;
            }
        }
    }

    static void waitFor(String what, long millis, Check check) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(40);
        }
    }
}
