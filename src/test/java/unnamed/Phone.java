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

    static MIDlet start() throws Exception {
        Headless.main(new String[] {"--appclassloader", "system", "unnamed.IGRaceMidlet"});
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
