/*
 * Sets up a pickup sprite with its facing and starting action taken from params. It runs states 0,
 * 6 and 7. States 6 and 7 wait for the current animation to finish, then call setMode(0) or return
 * to state 0.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class Pickup extends AnimatedSprite {
	// Variables
	public short offsetY;

	public Pickup(MainCanvas mc) {
		super(mc);
	}

	public final void initWithSprites(byte type, byte name, int id, Image[] images,
			short[] frameRects, short[] attackBoxes, short[] bodyBoxes,
			short[][] frameSequences, byte[][] actionTable,
			byte[][][] actionSets, byte[][][] spriteTables, short[] params) {
		setup(type, name, id, images, frameRects, attackBoxes, bodyBoxes, frameSequences, actionTable, actionSets, spriteTables);
		// Reads entry actionTable[0][0] * 4 + 1 of bodyBoxes. A value of 30 gives offsetY -20.
		offsetY = (short) (-bodyBoxes[actionTable[0][0] * 4 + 1] + 10);
		// params[5] values 0 to 2 face with setX(-1) and 3 with setX(1); other values leave the
		// facing unchanged.
		switch (params[5]) {
			default:
				break;

			case 0:
			case 1:
			case 2:
				setX((byte) -1);
				break;

			case 3:
				setX((byte) 1);
				break;
		}
		actionIndex = (byte) params[6];
		spareP = (byte) params[7];
	}

	public final void updateState() {
		switch (actionState) {
			case 6:
				if (finished) {
					setMode(0);
				}
				break;

			case 7:
				if (finished) {
					changeState((byte) 0, (byte) 0, (byte) 0);
				}
				break;
		}
		// finished is cleared on every call, so states 6 and 7 react only to a finish flagged
		// since the previous call.
		finished = false;
	}

	public final void drawShadow() {
		final short[] frameRect = getFrameRect((byte) 1);
		// Draws an ellipse 10 pixels tall centred on posY, spanning the x and width of frame rect
		// 1.
		renderer.fillArcColor(4013373, frameRect[0], posY - 5, frameRect[2], 10, 0, 360);
	}

	public final void drawFrame() {
		update();
	}

	public final void changeState(byte newState, byte dx, byte dy) {
		switch (newState) {
			default:
				break;

			case 0:
				actionState = 0;
				actionIndex = 0;
				setAnchor(dx, dy);
				flagB = 0;
				break;

			case 6:
				actionState = 6;
				actionIndex = 1;
				break;

			case 7:
				actionState = 7;
				actionIndex = 1;
				break;
		}
		frameIndex = 0;
		frameTimer = 0;
		finished = false;
	}
}
