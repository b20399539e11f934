package unnamed;

import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import src.GameMidlet;

/** Starts GameMidlet in MicroEmulator's headless host and drives it through MainCanvas.keyPressed. */
public final class Game {
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSK = -6, RSK = -7;
	public static MainCanvas canvas;

	public static MainCanvas start() {
		System.setProperty("java.awt.headless", "true");
		if (canvas != null) {
			canvas.stopGame();
			sleep(500);
			canvas = null;
		}
		KeyState.resetPending();
		KeyState.clearLatched();
		Headless.main(new String[]{"--resizableDevice", "240", "320", "--appclassloader", "system", "src.GameMidlet"});
		waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof GameMidlet, 10000);
		canvas = ((GameMidlet) MIDletBridge.getCurrentMIDlet()).canvas;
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
		waitFor(() -> c.screenState == 3 && !c.effectActive, 15000);
		return c;
	}

	/** Waits until a side-view screen takes input again after a transition. */
	public static void settle(int screen) {
		waitFor(() -> canvas.screenState == screen && !canvas.effectActive, 20000);
		frames(1);
	}

	/** Holds a key for n frames. */
	public static void hold(int keyCode, int n) {
		canvas.keyPressed(keyCode);
		frames(n);
		canvas.keyReleased(keyCode);
		frames(1);
	}

	/** Holds a key until the condition holds. */
	public static void holdUntil(int keyCode, BooleanSupplier condition, long millis) {
		canvas.keyPressed(keyCode);
		try {
			waitFor(condition, millis);
		} finally {
			canvas.keyReleased(keyCode);
		}
		frames(1);
	}

	/** Moves the title cursor to the entry with this item id and confirms it. */
	public static void choose(int item) {
		MenuScreen t = canvas.titleScreen;
		while (t.menuItems[t.selectedIndex] != item) {
			press(DOWN);
		}
		press(FIRE);
	}

	public static void waitFor(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			sleep(20);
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
		int tick = canvas.tickCount;
		canvas.keyPressed(keyCode);
		canvas.keyReleased(keyCode);
		waitFor(() -> canvas.tickCount > tick + 1 || !canvas.running, 2000);
	}

	public static void frames(int n) {
		int tick = canvas.tickCount;
		waitFor(() -> canvas.tickCount >= tick + n, 200L * n + 2000);
	}
}
