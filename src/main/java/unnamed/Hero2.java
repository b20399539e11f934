/*
 * Controls the player sprite on the world map in states standing (0), walking (1) and 6. While
 * walking, updateState calls moveOrStop, which keeps stepping when the world is frozen or while
 * the KeyState check passes and an anchor is nonzero, and otherwise returns to standing.
 * stepMovement hands each nonzero anchor axis to a steer method. That method probes tiles with
 * isBlocked around the hero's 22-pixel box and either steps straight or, when canTurn is set,
 * slides one step sideways around a corner. moveBy applies each step and undoes it if the battle
 * screen checks fail.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class Hero2 extends AnimatedSprite {
	// Variables
	public short lastStepX;
	/**
	 * Vertical distance of the last step that moveBy kept; lastStepX above holds the horizontal
	 * one.
	 */
	public short lastStepY;

	public byte direction;

	public short moveX;
	public short moveY;

	public byte stepFrames;
	public byte stepAnim;

	/**
	 * When false, the steer methods skip every sideways corner slide and can only step straight.
	 */
	public boolean canTurn;

	public byte countdown;
	public byte animId;
	public byte animFrame;
	public byte frameTick;
	public short drawX;
	public short drawY;

	public Hero2(MainCanvas mc) {
		super(mc);
	}

	public final void initWithSprites(byte type, byte name, int id, Image[] images,
			short[] frameRects, short[] attackBoxes, short[] bodyBoxes,
			short[][] frameSequences, byte[][] actionTable, byte newStepFrames, byte newStepAnim) {
		setup(type, name, id, images, frameRects, attackBoxes, bodyBoxes, frameSequences, actionTable, null, null);
		stepFrames = newStepFrames;
		stepAnim = newStepAnim;
		spareP = 0;
		canTurn = true;
	}

	public final void changeState(byte newState, byte dx, byte dy) {
		switch (newState) {
		default:
			break;

		case 0: // standing
			actionState = 0;
			setAnchor(dx, dy);
			selectAnimation();
			// Only the standing case registers this sprite with battleScreen, and each return to
			// standing calls it again.
			renderer.battleScreen.register(this);
			break;

		case 1: // walking
			setAnchor(dx, dy);
			actionState = 1;
			if (dx == -1)
				direction = 2;
			else if (dx == 1)
				direction = 3;
			else if (dy == -1)
				direction = 0;
			else if (dy == 1)
				direction = 1;
			selectAnimation();
			setBounds(stepFrames, (byte) 0, (byte) 0, (byte) 0, stepAnim, (byte) 0);
			break;

		// State 6 has no case in selectAnimation or updateState, so the current actionIndex stays
		// and nothing moves per tick.
		case 6:
			setAnchor(dx, dy);
			actionState = 6;
			selectAnimation();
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

			case 3:
				actionIndex = 2;
				setX((byte) 1);
				break;
			}
			break;

		case 1: // walking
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
		// selectAnimation has already set the facing with setX; newAnimation then replaces the
		// actionIndex it picked.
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

		case 1: // walking
			moveOrStop();
			break;
		}
	}

	private void moveOrStop() {
		// While frozen, the walk continues without any key check.
		if (renderer.worldScreen.frozen) {
			stepMovement();
			return;
		}
		if (KeyState.isTapped(61780) && (anchorX != 0 || anchorY != 0)) {
			stepMovement();
			return;
		}
		// With no key held or a zero anchor, the hero drops back to standing, which also resets
		// the frame counters.
		changeState((byte) 0, (byte) 0, (byte) 0);
	}

	private void stepMovement() {
		// Horizontal steering runs before vertical, so with both anchors set both steer calls run
		// in the same tick.
		switch (anchorX) {
		default:
			break;

		case -1:
			steerLeft(boundX);
			break;

		case 1:
			steerRight(boundX);
			break;
		}
		switch (anchorY) {
		default:
			break;

		case -1:
			steerUp(boundLeft);
			break;

		case 1:
			steerDown(boundLeft);
			break;
		}
		// Depth advances by boundWidth, and that step grows by boundHeight each tick, whatever the
		// steering did.
		depthOffset += boundWidth;
		boundWidth += boundHeight;
	}

	// ------------------------------------------------------------------------

	private void steerLeft(short newBoundX) {
		// Probes use a box from +1 to +22 past posX and posY; the candidate x is posX minus the
		// step, and nextX is its left edge.
		final short newX = (short) (posX - newBoundX);
		final short newY = posY;
		final int nextX = newX + 1;
		final int topY = newY + 1;
		final int bottomY = newY + 22;
		final short tileSize = renderer.worldScreen.tileSize;
		setX((byte) -1);
		selectAnimation();
		// True when the box's rows at +1 and +22 fall in one tile row: with tileSize 24, posY 0
		// gives 1 and 22, both row 0, while posY 10 gives 11 and 32, rows 0 and 1.
		if (topY / tileSize == bottomY / tileSize) {
			// A true isBlocked result with flag 8 at the leading edge is what lets the hero step
			// left here.
			if (renderer.worldScreen.isBlocked(nextX, topY, (byte) 8)) {
				moveBy((byte) -1, (byte) 0);
				return;
			}
			// postX is the box's left edge before the move, posX + 1, used to probe the tile a row
			// below or above and the tile left of it.
			final int postX = (short) (newX + newBoundX) + 1;
			if (canTurn) {
				// Slides down when the tile one row below returns true for flag 1 and the tile
				// left of it for flag 8; this is tried before the upward slide.
				if (renderer.worldScreen.isBlocked(postX, bottomY + tileSize,
						(byte) 1)
						&& renderer.worldScreen.isBlocked(postX - tileSize, bottomY
								+ tileSize, (byte) 8)) {
					moveBy((byte) 0, (byte) 1);
					return;
				}
				if (renderer.worldScreen.isBlocked(postX, topY - tileSize, (byte) 2)
						&& renderer.worldScreen.isBlocked(postX - tileSize, topY - tileSize,
								(byte) 8)) {
					moveBy((byte) 0, (byte) -1);
					return;
				}
			}
		} else if (!renderer.worldScreen.isBlocked(nextX, topY, (byte) 8)) {
			// Reached when the box straddles two rows and the top probe with flag 8 is false, so
			// only a downward slide is tried. The next branch runs when the top passes but the
			// bottom fails and tries an upward slide. Only when both pass does the hero step left,
			// and a failed probe with no slide leaves the hero in place.
			final int postX2 = (short) (newX + newBoundX) + 1;
			if (canTurn
					&& renderer.worldScreen.isBlocked(postX2, topY + tileSize,
							(byte) 1)
					&& renderer.worldScreen.isBlocked(postX2 - tileSize, topY + tileSize,
							(byte) 8)) {
				moveBy((byte) 0, (byte) 1);
				return;
			}
		} else if (!renderer.worldScreen.isBlocked(nextX, bottomY, (byte) 8)) {
			final int postX2 = (short) (newX + newBoundX) + 1;
			if (canTurn
					&& renderer.worldScreen.isBlocked(postX2, bottomY - tileSize,
							(byte) 2)
					&& renderer.worldScreen.isBlocked(postX2 - tileSize, bottomY - tileSize,
							(byte) 8)) {
				moveBy((byte) 0, (byte) -1);
				return;
			}
		} else {
			moveBy((byte) -1, (byte) 0);
		}
	}

	/**
	 * Mirror of steerLeft using flag 4. nextX is the right edge, at +22 of the candidate x, and
	 * the upward slide is tried before the downward one.
	 */
	private void steerRight(short newBoundX) {
		final short newX = (short) (posX + newBoundX);
		final short newY = posY;
		final int nextX = newX + 22;
		final int topY = newY + 1;
		final int bottomY = newY + 22;
		final short tileSize = renderer.worldScreen.tileSize;
		setX((byte) 1);
		selectAnimation();
		if (topY / tileSize == bottomY / tileSize) {
			if (renderer.worldScreen.isBlocked(nextX, topY, (byte) 4)) {
				moveBy((byte) 1, (byte) 0);
				return;
			}
			// postX is the right edge plus one before the move, posX + 23.
			final int postX = (short) (newX - newBoundX) + 22 + 1;
			if (canTurn) {
				if (renderer.worldScreen.isBlocked(postX, topY - tileSize, (byte) 2)
						&& renderer.worldScreen.isBlocked(postX + tileSize, topY - tileSize,
								(byte) 4)) {
					moveBy((byte) 0, (byte) -1);
					return;
				}
				if (renderer.worldScreen.isBlocked(postX, bottomY + tileSize,
						(byte) 1)
						&& renderer.worldScreen.isBlocked(postX + tileSize, bottomY
								+ tileSize, (byte) 4)) {
					moveBy((byte) 0, (byte) 1);
					return;
				}
			}
		} else if (!renderer.worldScreen.isBlocked(nextX, topY, (byte) 4)) {
			final int postX2 = (short) (newX - newBoundX) + 22 + 1;
			if (canTurn
					&& renderer.worldScreen.isBlocked(postX2, topY + tileSize,
							(byte) 1)
					&& renderer.worldScreen.isBlocked(postX2 + tileSize, topY + tileSize,
							(byte) 4)) {
				moveBy((byte) 0, (byte) 1);
				return;
			}
		} else if (!renderer.worldScreen.isBlocked(nextX, bottomY, (byte) 4)) {
			final int postX2 = (short) (newX - newBoundX) + 22 + 1;
			if (canTurn
					&& renderer.worldScreen.isBlocked(postX2, bottomY - tileSize,
							(byte) 2)
					&& renderer.worldScreen.isBlocked(postX2 + tileSize, bottomY - tileSize,
							(byte) 4)) {
				moveBy((byte) 0, (byte) -1);
				return;
			}
		} else {
			moveBy((byte) 1, (byte) 0);
		}
	}

	// ------------------------------------------------------------------------

	private void steerUp(short newBoundLeft) {
		// Vertical counterpart using flag 2: leftX and rightX bound the box columns and nextY is
		// the top edge of the candidate y. The aligned case probes rightX, and a left slide is
		// tried before a right slide.
		final short newX = posX;
		final short newY = (short) (posY - newBoundLeft);
		final int leftX = newX + 1;
		final int rightX = newX + 22;
		final int nextY = newY + 1;
		final short tileSize = renderer.worldScreen.tileSize;
		setX((byte) -1);
		selectAnimation();
		// Same alignment test on columns: the box's columns at +1 and +22 lie within one tile
		// column.
		if (leftX / tileSize == rightX / tileSize) {
			if (renderer.worldScreen.isBlocked(rightX, nextY, (byte) 2)) {
				moveBy((byte) 0, (byte) -1);
				return;
			}
			final int postY = (short) (newY + newBoundLeft) + 1;
			if (canTurn) {
				if (renderer.worldScreen.isBlocked(leftX - tileSize, postY, (byte) 8)
						&& renderer.worldScreen.isBlocked(leftX - tileSize, postY - tileSize,
								(byte) 2)) {
					moveBy((byte) -1, (byte) 0);
					return;
				}
				if (renderer.worldScreen.isBlocked(leftX + tileSize, postY,
						(byte) 4)
						&& renderer.worldScreen.isBlocked(leftX + tileSize, postY
								- tileSize, (byte) 2)) {
					moveBy((byte) 1, (byte) 0);
					return;
				}
			}
		} else if (!renderer.worldScreen.isBlocked(leftX, nextY, (byte) 2)) {
			final int postY2 = (short) (newY + newBoundLeft) + 1;
			if (canTurn
					&& renderer.worldScreen.isBlocked(leftX + tileSize, postY2,
							(byte) 4)
					&& renderer.worldScreen.isBlocked(leftX + tileSize, postY2 - tileSize,
							(byte) 2)) {
				moveBy((byte) 1, (byte) 0);
				return;
			}
		} else if (!renderer.worldScreen.isBlocked(rightX, nextY, (byte) 2)) {
			final int postY2 = (short) (newY + newBoundLeft) + 1;
			if (canTurn
					&& renderer.worldScreen.isBlocked(rightX - tileSize, postY2,
							(byte) 8)
					&& renderer.worldScreen.isBlocked(rightX - tileSize, postY2 - tileSize,
							(byte) 2)) {
				moveBy((byte) -1, (byte) 0);
				return;
			}
		} else {
			moveBy((byte) 0, (byte) -1);
		}
	}

	/**
	 * Same pattern downward with flag 1 at bottomY, the +22 edge; in the aligned case the right
	 * slide is tried before the left.
	 */
	private void steerDown(short newBoundY) {
		final short newX = posX;
		final short newY = (short) (posY + newBoundY);
		final int leftX = newX + 1;
		final int rightX = newX + 22;
		final int bottomY = newY + 22;
		final short tileSize = renderer.worldScreen.tileSize;
		setX((byte) 1);
		selectAnimation();
		if (leftX / tileSize == rightX / tileSize) {
			if (renderer.worldScreen.isBlocked(rightX, bottomY, (byte) 1)) {
				moveBy((byte) 0, (byte) 1);
				return;
			}
			// postY is the bottom edge plus one before the move, posY + 23.
			final int postY = (short) (newY - newBoundY) + 22 + 1;
			if (canTurn) {
				if (renderer.worldScreen.isBlocked(leftX + tileSize, postY, (byte) 4)
						&& renderer.worldScreen.isBlocked(leftX + tileSize, postY
								+ tileSize, (byte) 1)) {
					moveBy((byte) 1, (byte) 0);
					return;
				}
				if (renderer.worldScreen.isBlocked(leftX - tileSize, postY, (byte) 8)
						&& renderer.worldScreen.isBlocked(leftX - tileSize, postY
								+ tileSize, (byte) 1)) {
					moveBy((byte) -1, (byte) 0);
					return;
				}
			}
		} else if (!renderer.worldScreen.isBlocked(leftX, bottomY, (byte) 1)) {
			final int postY2 = (short) (newY - newBoundY) + 22 + 1;
			if (canTurn
					&& renderer.worldScreen.isBlocked(leftX + tileSize, postY2,
							(byte) 4)
					&& renderer.worldScreen.isBlocked(leftX + tileSize, postY2 + tileSize,
							(byte) 1)) {
				moveBy((byte) 1, (byte) 0);
				return;
			}
		} else if (!renderer.worldScreen.isBlocked(rightX, bottomY, (byte) 1)) {
			final int postY2 = (short) (newY - newBoundY) + 22 + 1;
			if (canTurn
					&& renderer.worldScreen.isBlocked(rightX - tileSize, postY2,
							(byte) 8)
					&& renderer.worldScreen.isBlocked(rightX - tileSize, postY2 + tileSize,
							(byte) 1)) {
				moveBy((byte) -1, (byte) 0);
				return;
			}
		} else {
			moveBy((byte) 0, (byte) 1);
		}
	}

	// -------------------------------------------------------------------------

	private void moveBy(byte x, byte y) {
		// Each axis step is applied first and undone if canMove or isClear returns false. On
		// success the step size goes to lastStepX and then grows by boundY, so a step of 3 with
		// boundY 1 moves 3 now and 4 next time. Direction and animation follow the move.
		switch (x) {
		default:
			break;

		case -1:
			posX -= boundX;
			if (renderer.battleScreen.canMove() && renderer.battleScreen.isClear()) {
				lastStepX = boundX;
				boundX += boundY;
				setX(x);
				direction = 2;
				selectAnimation();
				break;
			}
			posX += boundX;
			break;

		case 1:
			posX += boundX;
			if (renderer.battleScreen.canMove() && renderer.battleScreen.isClear()) {
				lastStepX = boundX;
				boundX += boundY;
				setX(x);
				direction = 3;
				selectAnimation();
				break;
			}
			posX -= boundX;
			break;
		}
		// The vertical step is tested on its own, so a horizontal success does not depend on it.
		switch (y) {
		default:
			return;

		case -1:
			posY -= boundLeft;
			if (renderer.battleScreen.canMove() && renderer.battleScreen.isClear()) {
				lastStepY = boundLeft;
				boundLeft += boundRight;
				direction = 0;
				selectAnimation();
				return;
			}
			posY += boundLeft;
			return;

		case 1:
			posY += boundLeft;
			if (renderer.battleScreen.canMove() && renderer.battleScreen.isClear()) {
				lastStepY = boundLeft;
				boundLeft += boundRight;
				direction = 1;
				selectAnimation();
				return;
			}
			posY -= boundLeft;
			break;
		}
	}

	// -------------------------------------------------------------------------

	public final void drawShadow() {
		// Leaves posX and posY shifted by tileInset and tileSize; restoreOffset must follow to
		// call update at that spot and undo the shift.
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
		moveX = (short) x;
		moveY = (short) y;
	}

	/**
	 * Allocates a new array on each call: the position first, then the values stored by
	 * setMoveDirection.
	 */
	public final short[] getPosition() {
		return new short[] { posX, posY, moveX, moveY };
	}

	/**
	 * Direction 2 adds 8 to animId and places the effect one tile left of the inset x, otherwise
	 * one tile right; drawY is one tile above posY.
	 */
	public final void startAnimation(byte newAnim) {
		animFrame = 0;
		animId = newAnim;
		frameTick = 0;
		countdown = 10;
		drawX = (short) (posX + renderer.worldScreen.tileInset);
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
		// The second byte of each frame pair is its tick count. After the last pair, animFrame
		// steps back so that frame repeats until the ten-tick countdown ends.
		if (frameTick == renderer.effBytes[animId][(animFrame * 2) + 1]) {
			frameTick = 0;
			++animFrame;
			if ((animFrame * 2) == renderer.effBytes[animId].length) {
				--animFrame;
			}
		}
		--countdown;
	}
}
