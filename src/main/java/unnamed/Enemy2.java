/*
 * Drives an enemy sprite with two action states, standing (0) and moving (1). initWithSprites
 * loads the shared sprite data and per-enemy params. changeState picks the state, direction and
 * step values. selectAnimation turns state plus direction into an actionIndex and a facing through
 * setX. updateState advances the position each tick only while moving. drawShadow shifts the
 * position by the tile offsets and restoreOffset calls update and shifts it back, so they must be
 * called in that order; startAnimation and animate play a short effect over ten ticks.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class Enemy2 extends AnimatedSprite {
	// Variables
	public byte startFrame;
	public byte endFrame;
	/**
	 * Direction codes set by changeState: 0 for dy -1, 1 for dy 1, 2 for dx -1, 3 for dx 1.
	 */
	public byte direction;
	public short offsetX;
	public short offsetY;
	public byte stepFrames;
	public byte stepAnim;
	public byte ready;

	public byte animDelay;
	public byte animLoops;
	public byte routeStep;

	// Animation support
	public byte countdown;
	public byte animId;
	public byte animFrame;
	public byte frameTick;
	public short drawX;
	public short drawY;

	public Enemy2(MainCanvas mc) {
		super(mc);
	}

	public final void initWithSprites(byte type, byte name, int id, Image[] images,
			short[] frameRects, short[] attackBoxes, short[] bodyBoxes,
			short[][] frameSequences, byte[][] actionTable, byte[] params,
			byte newStepFrames, byte newStepAnim) {
		setup(type, name, id, images, frameRects, attackBoxes, bodyBoxes, frameSequences, actionTable, null, null);
		stepFrames = newStepFrames;
		stepAnim = newStepAnim;
		// params needs at least ten entries, since indices 3 to 9 are read.
		startFrame = params[3];
		endFrame = params[4];
		direction = params[5];
		changeState((byte) 0, (byte) 0, (byte) 0);
		// Set after changeState, so this value replaces the standing animation that
		// selectAnimation just chose.
		actionIndex = params[6];
		spareP = params[7];
		animDelay = params[8];
		animLoops = params[9];
		routeStep = 0;
		ready = 1;
	}

	public final void changeState(byte newState, byte dx, byte dy) {
		switch (newState) {
		default:
			break;

		case 0: // standing
			actionState = 0;
			setAnchor(dx, dy);
			selectAnimation();
			break;

		case 1: // moving
			setAnchor(dx, dy);
			actionState = 1;
			// dx is tested before dy, so a diagonal such as dx 1, dy -1 gives direction 3; dx and
			// dy both 0 keep the old direction.
			if (dx == -1) {
				direction = 2;
			} else if (dx == 1) {
				direction = 3;
			} else if (dy == -1) {
				direction = 0;
			} else if (dy == 1) {
				direction = 1;
			}
			selectAnimation();
			setBounds(stepFrames, (byte) 0, (byte) 0, (byte) 0, stepAnim, (byte) 0);
			break;
		}
		frameIndex = 0;
		frameTimer = 0;
		finished = false;
	}

	public final void selectAnimation() {
		switch (actionState) {
		default:
			break;

		case 0: // standing
			switch (direction) {
				case 0:
					actionIndex = 0;
					setX((byte) -1);
					break;

				case 1:
					actionIndex = 1;
					setX((byte) -1);
					break;

				case 2:
					actionIndex = 2;
					setX((byte) -1);
					break;

				// Direction 3 reuses action 2 and flips the facing with setX(1).
				case 3:
					actionIndex = 2;
					setX((byte) 1);
					break;
			}
			break;

		case 1: // moving
			switch (direction) {
				case 0:
					actionIndex = 3;
					setX((byte) -1);
					break;

				case 1:
					actionIndex = 4;
					setX((byte) -1);
					break;

				case 2:
					actionIndex = 5;
					setX((byte) -1);
					break;

				case 3:
					actionIndex = 5;
					setX((byte) 1);
					break;
			}
			break;
		}
	}

	public final void resetTo(byte newDirection, byte newAnimation) {
		actionState = 0;
		direction = newDirection;
		selectAnimation();
		actionIndex = newAnimation;
		frameIndex = 0;
		frameTimer = 0;
		finished = false;
	}

	// -------------------------------------------------------------------------

	public final void updateState() {
		switch (actionState) {
		default:
			break;

		case 0: // standing
			break;

		case 1: // moving
			moveStep();
			break;
		}
	}

	/**
	 * Each tick moves by anchor times the current step, then grows that step: a step of 2 with
	 * boundY 1 gives x moves of 2, 3, 4. Depth advances the same way with boundWidth and
	 * boundHeight.
	 */
	private void moveStep() {
		posX += anchorX * boundX;
		boundX += boundY;

		posY += anchorY * boundLeft;
		boundLeft += boundRight;

		depthOffset += boundWidth;
		boundWidth += boundHeight;
	}

	// -------------------------------------------------------------------------

	public final void drawShadow() {
		posX += renderer.worldScreen.tileInset;
		posY += renderer.worldScreen.tileSize;
		renderer.fillArcColor(4013373, (posX - 12), (posY - 20), 24, 16, 0, 360);
	}

	public final void restoreOffset() {
		update();
		posX -= renderer.worldScreen.tileInset;
		posY -= renderer.worldScreen.tileSize;
	}

	public final void setMoveDirection(byte x, byte y) {
		offsetX = (short) x;
		offsetY = (short) y;
	}

	public final short[] getPosition() {
		return new short[] { posX, posY, offsetX, offsetY };
	}

	public final void startAnimation(byte newAnim) {
		animFrame = 0;
		animId = newAnim;
		frameTick = 0;
		countdown = 10;
		drawX = (short) (posX + renderer.worldScreen.tileInset);
		// Direction 2 uses an effect id 8 higher and places it one tile left of the inset x; any
		// other direction places it one tile right.
		if (direction == 2) {
			animId += 8;
			drawX -= renderer.worldScreen.tileSize;
		} else {
			drawX += renderer.worldScreen.tileSize;
		}
		drawY = (short) (posY - renderer.worldScreen.tileSize);
	}

	public final void animate() {
		if (countdown <= 0) {
			return;
		}
		renderer.battleScreen.drawEffect(animId, animFrame, drawX, drawY);
		++frameTick;
		// effBytes[animId] holds two bytes per frame, and the second is that frame's tick count.
		// When animFrame steps past the last pair it steps back, so the last frame repeats until
		// countdown runs out.
		if (frameTick == renderer.effBytes[(animId)][(animFrame * 2) + 1]) {
			frameTick = 0;
			++animFrame;
			if ((animFrame * 2) == renderer.effBytes[(animId)].length) {
				--animFrame;
			}
		}
		--countdown;
	}

}
