package unnamed;

import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import src.GameMidlet;

/** Starts GameMidlet in MicroEmulator's headless host and drives it through MainCanvas.keyPressed. */
public final class Game {
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSK = -6, RSK = -7;
	public static MainCanvas canvas;
	/** The thread that runs MainCanvas.run, the game loop. */
	static Thread gameThread;

	public static MainCanvas start() {
		return start(false);
	}

	/**
	 * Record stores are files under target/home, as on a phone; a start that does not keep them
	 * deletes them first, so each test begins as a new user.
	 */
	public static MainCanvas start(boolean keepStores) {
		System.setProperty("java.awt.headless", "true");
		java.io.File home = new java.io.File("target/home").getAbsoluteFile();
		System.setProperty("user.home", home.getPath());
		java.io.File[] stores = new java.io.File(home, ".microemulator/suite-null").listFiles();
		for (int i = 0; !keepStores && stores != null && i < stores.length; i++) {
			stores[i].delete();
		}
		if (canvas != null) {
			canvas.stopGame();
			try {
				gameThread.join(10000);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			canvas = null;
		}
		KeyState.resetPending();
		KeyState.clearLatched();
		Headless.main(new String[]{"--resizableDevice", "240", "320", "--rms", "file", "--appclassloader", "system", "src.GameMidlet"});
		waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof GameMidlet, 10000);
		canvas = ((GameMidlet) MIDletBridge.getCurrentMIDlet()).canvas;
		waitFor(() -> (gameThread = loopThread()) != null, 10000);
		return canvas;
	}

	/** From a fresh start to the title menu, answering the sound prompt with LSK (yes) or RSK (no). */
	public static MainCanvas title(int soundKey) {
		MainCanvas c = start();
		waitFor(() -> c.screenState == 9, 10000);
		press(soundKey);
		waitFor(() -> c.screenState == 1, 10000);
		press(FIRE);
		waitFor(() -> c.titleScreen.menuState == 0, 2000);
		return c;
	}

	/** From a fresh start through 新游戏 to the town, ready for input. */
	public static MainCanvas newGame() {
		MainCanvas c = title(RSK);
		choose(1);
		settle(3);
		return c;
	}

	/** Waits until a side-view screen takes input again after a transition. */
	public static void settle(int screen) {
		waitFor(() -> canvas.screenState == screen && !canvas.effectActive, 20000);
		frames(2);
	}

	/** Holds a key for n frames. */
	public static void hold(int keyCode, int n) {
		frameStart();
		canvas.keyPressed(keyCode);
		frames(n);
		canvas.keyReleased(keyCode);
		frames(1);
	}

	/** Holds a key until the condition holds or maxFrames pass. */
	public static void holdAtMost(int keyCode, BooleanSupplier condition, int maxFrames) {
		int tick = frameStart();
		canvas.keyPressed(keyCode);
		waitFor(() -> condition.getAsBoolean() || canvas.tickCount >= tick + maxFrames, 200L * maxFrames + 2000);
		canvas.keyReleased(keyCode);
		frames(1);
	}

	/** Holds a key until the condition holds. */
	public static void holdUntil(int keyCode, BooleanSupplier condition, long millis) {
		frameStart();
		canvas.keyPressed(keyCode);
		try {
			waitFor(condition, millis);
		} finally {
			canvas.keyReleased(keyCode);
		}
		frames(1);
	}

	/** A private field's value, for assertions on state no screen shows as a number. */
	public static Object field(Object owner, String name) {
		try {
			java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Opens the in-game menu with the right soft key and confirms entry i of 返回游戏 ... 返回主菜单. */
	public static void menu(int i) {
		press(RSK);
		waitFor(() -> canvas.screenState == 7, 2000);
		for (int k = 0; k < i; k++) {
			press(DOWN);
		}
		press(FIRE);
	}

	/** Confirms a message box: the first 5 shows all its text, the next closes it. */
	public static void confirmBox() {
		while (canvas.hudScreen.hudLocked) {
			press(FIRE);
		}
	}

	/** Moves the title cursor to the entry with this item id and confirms it. */
	public static void choose(int item) {
		MenuScreen t = canvas.titleScreen;
		while (t.menuItems[t.selectedIndex] != item) {
			press(DOWN);
		}
		press(FIRE);
	}

	private static Thread loopThread() {
		for (java.util.Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
			for (StackTraceElement e : t.getValue()) {
				if (t.getKey() != gameThread && e.getClassName().equals("unnamed.MainCanvas") && e.getMethodName().equals("run")) {
					return t.getKey();
				}
			}
		}
		return null;
	}

	/**
	 * A value read while the game loop sleeps between two frames. Sprites move while a frame is
	 * painted, and the map's sprites stand half a tile off until their frame is drawn.
	 */
	public static int between(IntSupplier read) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			int tick = canvas.tickCount;
			if (gameThread.getState() == Thread.State.TIMED_WAITING) {
				int value = read.getAsInt();
				if (gameThread.getState() == Thread.State.TIMED_WAITING && tick == canvas.tickCount) {
					return value;
				}
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			sleep(1);
		}
	}

	/** Where a sprite stands {x, y}, once it stands (action state 0) after a walk. */
	public static int[] standing(AnimatedSprite s) {
		waitFor(() -> between(() -> s.actionState) == 0, 10000);
		return new int[]{between(() -> s.posX), between(() -> s.posY)};
	}

	public static void waitFor(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			sleep(5);
		}
	}

	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** One press: seen by the game for exactly one frame. */
	public static void press(int keyCode) {
		int tick = frameStart();
		canvas.keyPressed(keyCode);
		canvas.keyReleased(keyCode);
		waitFor(() -> canvas.tickCount > tick + 1 || !canvas.running, 2000);
	}

	/**
	 * Waits for the game thread to finish a frame, so a key sent now is not lost in the middle of
	 * KeyState.latchState, which reads and then clears the pending bits.
	 */
	private static int frameStart() {
		int tick = canvas.tickCount;
		long end = System.currentTimeMillis() + 2000;
		while (canvas.tickCount == tick && canvas.running && System.currentTimeMillis() < end) {
			Thread.onSpinWait();
		}
		return canvas.tickCount;
	}

	public static void frames(int n) {
		int tick = canvas.tickCount;
		waitFor(() -> canvas.tickCount >= tick + n, 200L * n + 2000);
	}
}
