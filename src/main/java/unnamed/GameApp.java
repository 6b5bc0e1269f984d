/*
 * Drives the application: start registers the logo screen, resets the frame timer and starts a
 * thread whose run loop asks for a repaint every 40 ms, forever. Each frame, update polls keys and
 * passes the timer's delta to every registered panel, and paint draws the same panels. The static
 * fields are shared state read by other classes. loadConfig reads the level table once, and
 * showMainMenu or returnToMainMenu create and register the main menu.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

// Main application controller -- lifecycle, update/render dispatch
public class GameApp extends ObjectRegistry implements Drawable, Runnable {
	public static ResourceFactory2 audio;
	public static FrameTimer frameState;
	public static Toggle sound;
	public static ScreenManager gameLoop;
	public static int keysPressed;
	public static boolean running;
	private static boolean configRead;
	public String title;
	public GameScreen screen;
	
	public GameApp() {
		gameLoop = new ScreenManager(this);
		audio = GameContext.platform.createSoundFactory();
		sound = GameContext.platform.createToggle();
		frameState = new FrameTimer();
	}
	
	public final void start() {
		((BootScreen)GameContext.createInstance("logo")).register();
		running = true;
		frameState.fps = 0;
		frameState.frames = 0;
		// All timing fields start from one timestamp, so the fps and rate windows measure from the
		// same moment.
		frameState.startTime = GameContext.platform.currentTimeMillis();
		frameState.lastTick = frameState.startTime;
		frameState.windowStart = frameState.startTime;
		frameState.rate = 0;
		frameState.rateFrames = 0;
		frameState.delta = 0;
		frameState.rateWindowStart = frameState.windowStart;
		frameState.rateLastTick = frameState.rateWindowStart;
		new Thread(this).start();
	}
	
	private static MainMenu loadMainScreen() {
		final MainMenu ml;
		(ml = (MainMenu)GameContext.createInstance("main")).register();
		return ml;
	}
	
	public static void clearKeys() {
		keysPressed = 0;
	}
	
	public final void pauseScreen() {
		if(screen != null) {
			screen.openPauseMenu();
		}

	}
	
	public final void update() {
		frameState.getRate();
		gameLoop.canvas.pollKeys();
		keysPressed = ScreenManager.keysPressed;
		final int delta = frameState.delta;
		
		// Walking from the end means a panel that removes itself during onEvent does not shift the
		// panels still to be visited.
		for (int i = ScreenManager.updatables.size() - 1; i >= 0; --i) {
			((LinkedPanel)ScreenManager.updatables.elementAt(i)).onEvent(delta);
		}
	}
	
	public final void paint(final GraphicsWrapper g) {
		frameState.getFps();
		final int size = ScreenManager.updatables.size();
		
		// Panels are painted in list order, first to last, which is the reverse of update; the
		// size is taken once before the loop.
		for (int index = 0; index < size; ++index) {
			((LinkedPanel)ScreenManager.updatables.elementAt(index)).render(g);
		}
		
	}
	
	/**
	 * Layout: UTF title, short entry count, then per entry an int id, a short record count, the
	 * records (int id, UTF path), and an int y only when that count is above 0.
	 */
	public void readConfig(final DataInputStream in) throws IOException {
		int index = 0;
		this.title = in.readUTF();
		
		RenderEntry entry;
		int recordCount;
		for (short remaining = in.readShort(); remaining > 0; --remaining) {
			entry = new RenderEntry();
			entry.id = in.readInt();
			recordCount = in.readShort();

			for(index = 0; index < recordCount; ++index) {
				final Record record = new Record(entry);
				record.maps = GameContext.platform.createObjectList();
				record.id = in.readInt();
				record.path = in.readUTF();
				entry.levels.addElement(record);
			}
			
			if(recordCount > 0) {
				entry.y = in.readInt();
			}
			
			// Entries are appended to the entries list, so a second read would add them again;
			// loadConfig's flag prevents that.
			entries.addElement(entry);
		}
	}
	
	public final void loadConfig() {
		// configRead is set before opening the file, so only the first call ever reads, even when the
		// file is missing.
		if(configRead) {
			return;
		}
		
		configRead = true;
		final DataInputStream in;
		if((in = GameContext.platform.openStream("/config/game.xma")) == null) {
			return;
		}
		
		try {
			this.readConfig(in);
		} catch (final IOException e) {
			e.printStackTrace();
		} finally {
			try { in.close(); } catch (final IOException e) { e.printStackTrace(); }
		}
	}
	
	public void run() {
		for (; ; ) {
			gameLoop.repaintCanvas();
			
			// The sleep is fixed and does not subtract paint time, so repaint requests are at
			// least 40 ms apart; an interruption is printed and the loop goes on.
			try { Thread.sleep(40L); } catch (InterruptedException e) { e.printStackTrace(); }
		}
	}
	public void onShow() {}
	public void onHide() {}

	public final void showMainMenu() {
		GameContext.platform.collectGarbage();
		this.loadConfig();
		loadMainScreen();
	}
	
	public void returnToMainMenu() {
		if(this.screen != null) {
			this.screen.onFinish();
			this.screen = null;
		}
		
		// The graph reference is dropped and the cache cleared before the menu loads; the cache is
		// cleared again afterwards, so nothing the menu load stored there survives.
		this.graph = null;
		GameContext.cache.clear();
		GameContext.platform.collectGarbage();
		loadMainScreen();
		GameContext.cache.clear();
	}
	
	public void onResume() {}
	public static void quit() {
		GameContext.platform.collectGarbage();
		GameContext.platform.exit();
	}
}
