/*
 * Collects key events into pending bit masks and copies them once per frame into the masks that
 * game code reads. pressKey and releaseKey turn a key code into one bit via keyToBit and OR it
 * into the pending masks. latchState copies them and clears the pending pressed and released bits,
 * while held bits carry over to the next frame. Reads between latches therefore see a stable
 * snapshot, and a single press shows up in lastPressed for one latch only.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

//------------------------------------------------------------------------------
//-- 按键状态管理工具,每帧请注意latchState()方法的调用
//------------------------------------------------------------------------------
public final class KeyState {
	public static int pendingHeld = 0;//本帧内保持按着的键
	public static int pendingPressed = 0;//本帧内刚刚按下的键
	public static int pendingReleased = 0;//本帧内刚刚松开的键
	public static int pressedBits = 0;//锁存后的按着的键
	public static int lastPressed = 0;//锁存后的刚刚按下的键
	public static int lastReleased = 0;//锁存后的刚刚松开的键
	public static boolean keysEnabled = true;
	/**
	 * Counts repeatFired calls since the last press, release or flush.
	 */
	public static int repeatCounter = 0;

	//把按键码转换为位标记
	private static final int keyToBit(int key) {
		// Several codes share one bit; codes not listed return 0, so they change no mask.
		switch (key) {
			case -22:
			case -7:
			case 22:
				return 131072;

			case -21:
			case -6:
			case 21:
				return 65536;

			case -20:
			case -5:
			case 20:
				return 262144;

			case -4:
			case 5:
				return 32768;

			case -3:
			case 2:
				return 16384;

			case -2:
			case 6:
				return 8192;

			case -1:
			case 1:
				return 4096;

			case Canvas.KEY_POUND:
				return 1024;

			case Canvas.KEY_STAR:
				return 2048;

			case Canvas.KEY_NUM0:
				return 1;

			case Canvas.KEY_NUM1:
				return 2;

			case Canvas.KEY_NUM2:
				return 4;

			case Canvas.KEY_NUM3:
				return 8;

			case Canvas.KEY_NUM4:
				return 16;

			case Canvas.KEY_NUM5:
				return 32;

			case Canvas.KEY_NUM6:
				return 64;

			case Canvas.KEY_NUM7:
				return 128;

			case Canvas.KEY_NUM8:
				return 256;

			case Canvas.KEY_NUM9:
				return 512;
		}
		return 0;
	}

	public static final void resetPending() {
		pendingHeld = 0;
		pendingPressed = 0;
		pendingReleased = 0;
	}

	/**
	 * Call once per frame before reading keys; without it nothing reaches isPressed, isReleased or
	 * isTapped.
	 */
	public static final void latchState() {
		lastPressed = pendingPressed;
		pressedBits = pendingHeld;
		lastReleased = pendingReleased;
		pendingPressed = 0;
		pendingReleased = 0;
	}

	public static final void clearLatched() {
		lastPressed = 0;
		pressedBits = 0;
		lastReleased = 0;
	}

	public static final boolean isPressed(int key) {
		if ((lastPressed & key) != 0) return true;else return false;
	}

	public static final boolean isReleased(int key) {
		if ((lastReleased & key) != 0) return true;else return false;
	}

	/**
	 * Tests the held mask, so it stays true for every latch during which the key is down.
	 */
	public static final boolean isTapped(int key) {
		if ((pressedBits & key) != 0) return true;else return false;
	}

	public static final boolean repeatFired(int key, int rate) {
		// Example with rate 3: the first three calls after a press return false, then the counter
		// is clamped at 3 and every later call returns true while the key is held.
		if (++repeatCounter > rate) {
			repeatCounter = rate;
			if ((pressedBits & key) != 0) return true;
		}
		return false;
	}

	//按下某个按键
	public static final void pressKey(int keyCode) {
		// While disabled, any event clears all pending masks instead of being recorded.
		if (!keysEnabled) {
			resetPending();
			return;
		}
		int bit = keyToBit(keyCode);
		pendingPressed |= bit;
		pendingHeld |= bit;
		repeatCounter = 0;
	}

	//松开某个按键
	public static final void releaseKey(int keyCode) {
		if (!keysEnabled) {
			resetPending();
			return;
		}
		int bit = keyToBit(keyCode);
		pendingReleased |= bit;
		pendingHeld &= ~bit;
		repeatCounter = 0;
	}

	public static final void flushHeld() {
		pendingReleased |= pendingHeld;
		// Moves every held key to released, so the next latch reports them as let go and none as
		// held.
		pendingHeld &= ~pendingHeld;
		repeatCounter = 0;
	}
}
