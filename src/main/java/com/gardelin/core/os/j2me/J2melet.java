package com.gardelin.core.os.j2me;

import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * The MIDlet base of the game. It re-declares the life-cycle hooks so that J2mePlatform, in this
 * package, can call destroyApp(false) when the game quits.
 */
public abstract class J2melet extends MIDlet {
    protected abstract void startApp() throws MIDletStateChangeException;

    protected abstract void pauseApp();

    protected abstract void destroyApp(boolean unconditional) throws MIDletStateChangeException;
}
