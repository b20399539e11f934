/*
 * Runs one short-lived battle object that moves under per-step velocity and acceleration and
 * removes itself by calling setMode(0). spawn and setFlags prepare it, and placeAt then sets its
 * position. setState picks between a plain animation (state 0) and a scripted sequence read from
 * actionSets (state 5). Each tick, tick moves the object and advances its step, act resolves hits,
 * hooks and the per-step behaviour selected by spareI, and paint draws it. The entries list counts
 * hits per hero, so one step can hit the same hero at most spareM times.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class Enemy extends AnimatedSprite {

	/**
	 * Bit flags for applyVelocity: bit 0 removes the object once it passes 50 pixels beyond the
	 * scrolled view horizontally, and bit 1 removes it once it leaves the world's vertical band.
	 */
	public byte moveLimitX;

	/**
	 * Bit flags for placeAt. The lowest set bit wins: 1 is relative to nextSprite, 2 is random on
	 * screen, 4 is relative to the player.
	 */
	public byte moveModeX;

	public byte moveModeY;

	public byte moveModeZ;

	/**
	 * Holds one byte[3] per hero that was hit: type, id and the hit count so far. It is emptied
	 * whenever a new step loads.
	 */
	public ObjectList entries;

	/**
	 * Used only by sprite type 7: below 30 it blinks the object, and at 0 it removes it.
	 */
	public short lifetime;

	public int index;

	public short deltaX;

	public short deltaY;

	public short deltaZ;

	public short accelX;

	public short accelY;

	public short accelZ;

	public byte signX;

	public byte signY;

	public short trackX;

	public short anchorZ;

	/**
	 * A positive value counts down once per tick and removes the object when it reaches 0. A value
	 * of 0 or less never expires.
	 */
	public byte timer;

	/**
	 * Ticks left while the number above the object shows. It starts at 49 and is decremented in
	 * act.
	 */
	public byte countdown;

	public boolean showing;

	public Enemy(final MainCanvas renderer) {
		super(renderer);
		entries = new ObjectList();
	}

	public final void spawn(final byte type, final byte action, final int index,
			final Image[] images, final short[] frameRects,
			final short[] attackBoxes, final short[] bodyBoxes,
			final short[][] frameSequences, final byte[][] actionTable,
			final byte[][][] actionSets, final byte[][][] spriteTables) {
		setup(type, action, index, images, frameRects, attackBoxes, bodyBoxes,
				frameSequences, actionTable, actionSets, spriteTables);
		setMode(1);
		showing = false;
		extraFrames = 0;
	}

	public final void setFlags(final byte moveLimitX, final byte timer,
			final byte moveModeX, final byte moveModeY, final byte moveModeZ) {
		this.moveLimitX = moveLimitX;
		this.timer = timer;
		this.moveModeX = moveModeX;
		this.moveModeY = moveModeY;
		this.moveModeZ = moveModeZ;
	}

	public final void placeAt(final short[] array) {
		int posX = flipMode * array[0];
		int posY = array[1];
		int posZ = array[2];
		if ((moveModeX & 0x1) != 0x0) {
			posX += nextSprite.posX;
		} else if ((moveModeX & 0x2) != 0x0) {
			posX = GameUtil.randomRange(renderer.gameView.scrollX, renderer.gameView.scrollX + renderer.gameView.viewWidth);
		} else if ((moveModeX & 0x4) != 0x0) {
			posX += renderer.battleScreen.player.posX;
		}
		if ((moveModeY & 0x1) != 0x0) {
			posY += nextSprite.depthOffset;
		} else if ((moveModeY & 0x2) != 0x0) {
			posY = GameUtil.randomRange(50, renderer.gameView.viewHeight);
		} else if ((moveModeY & 0x4) != 0x0) {
			posY += renderer.battleScreen.player.depthOffset;
		}
		if ((moveModeZ & 0x1) != 0x0) {
			posZ += nextSprite.posY;
		} else if ((moveModeZ & 0x2) != 0x0) {
			posZ = GameUtil.randomRange(renderer.worldScreen.bounds[0][1], 
					renderer.worldScreen.bounds[0][1] + renderer.worldScreen.bounds[0][3]);
		} else if ((moveModeZ & 0x4) != 0x0) {
			posZ += renderer.battleScreen.player.posY;
		}
		setPosition(posX, posY, posZ);
	}

	/**
	 * State 0 plays actionIndex frameRow as a plain animation. State 5 loads step 0 of action set
	 * frameRow. Any other state only restarts the frame counters.
	 */
	public final void setState(final byte gameState, final int frameRow) {
		switch (gameState) {
		case 0:
			flagB = 13;
			actionState = 0;
			actionIndex = (byte) frameRow;
			break;
		case 5:
			loadFrame(frameRow, 0);
			break;
		}
		frameIndex = 0;
		frameTimer = 0;
		finished = false;
	}

	public final void tick() {
		// The lifetime check runs before any movement, so an expiring object does no more work on
		// its last tick.
		if (timer > 0) {
			--timer;
			if (timer == 0) {
				setMode(0);
				return;
			}
		}
		switch (actionState) {
		case 0:
			switch (spriteType) {
			case 5:
				if (finished) {
					setMode(0);
					break;
				}
				break;
			case 7:
				// Bounce for type 7: height rises by boundWidth, which itself changes by
				// boundHeight. On the first touchdown (boundX still 0) the second pair, boundLeft
				// and boundRight, takes over. Later touchdowns only clamp to the ground.
				depthOffset += boundWidth;
				boundWidth += boundHeight;
				if (depthOffset < 0) {
					depthOffset = 0;
					if (boundX == 0) {
						boundX = 1;
						boundWidth = boundLeft;
						boundHeight = boundRight;
					}
				}
				if (--lifetime < 30) {
					// Under 30 ticks left, odd values hide the object and even values show it, so
					// it flickers. For example, 29 hides it and 28 shows it.
					if (lifetime % 2 == 1) {
						active = false;
					} else {
						active = true;
					}
					if (lifetime == 0) {
						setMode(0);
					}
				}
				break;
			}
			break;
		case 5:
			if (extraFrames == 0) {
				advanceStep();
				break;
			}
			break;
		}
		// finished only lasts for one tick, so advanceStep reacts to the end of an animation just
		// once.
		finished = false;
	}

	/**
	 * Copies one row of actionSets[set][step]. Column 0 is the hook set, column 1 the animation,
	 * columns 2 to 7 the speeds and accelerations, and columns 8 onward the step's behaviour
	 * values.
	 */
	private void loadFrame(final int set, final int step) {
		flagB = 12;
		actionState = 5;
		spareF = (byte) set;
		spareG = (byte) step;
		actionIndex = actionSets[spareF][spareG][1];
		deltaX = actionSets[spareF][spareG][2];
		deltaY = actionSets[spareF][spareG][3];
		deltaZ = actionSets[spareF][spareG][4];
		accelX = actionSets[spareF][spareG][5];
		accelY = actionSets[spareF][spareG][6];
		accelZ = actionSets[spareF][spareG][7];
		// The horizontal speed is kept as a magnitude, and its direction is flipped by flipMode so
		// that mirrored objects move the other way. accelY is split into a sign and a magnitude in
		// the same way.
		if (deltaX < 0) {
			signX = -1;
			deltaX *= -1;
		} else if (deltaX > 0) {
			signX = 1;
		} else {
			signX = 0;
		}
		signX *= flipMode;
		if (accelY < 0) {
			signY = -1;
			accelY *= -1;
		} else if (accelY > 0) {
			signY = 1;
		} else {
			signY = 0;
		}
		setBounds(deltaX, deltaY, deltaZ, accelX, accelY, accelZ);
		setAnchor(signX, signY);
		spareH = actionSets[spareF][spareG][8];
		spareI = actionSets[spareF][spareG][9];
		spareJ = actionSets[spareF][spareG][10];
		spareK = actionSets[spareF][spareG][11];
		// Damage percent: column 12 is scaled by 10. For example, 12 becomes 120, which
		// chooseTarget treats as 120%.
		spareShortX = (short) (actionSets[spareF][spareG][12] * 10);
		spareL = actionSets[spareF][spareG][13];
		spareM = actionSets[spareF][spareG][15];
		// -1 means no hit this step. act tests for it to end or advance.
		spareN = -1;
		// Clearing the hit list lets each new step hit the same heroes again.
		clearItems();
		switch (spareI) {
		case 16:
			trackX = renderer.battleScreen.party[0].posX;
			anchorZ = renderer.battleScreen.party[0].posY;
			anchorY = 0;
			break;
		}
	}

	private void applyVelocity() {
		// The edge tests run before the move, and setMode(0) does not stop the rest of the method,
		// so the object still moves once on the tick it is removed.
		if ((moveLimitX & 0x1) != 0x0) {
			if (anchorX > 0) {
				if (posX > renderer.gameView.scrollX + renderer.gameView.viewWidth + 50) {
					setMode(0);
				}
			} else if (anchorX < 0) {
				if (posX < renderer.gameView.scrollX - 50) {
					setMode(0);
				}
			}
		}
		if ((moveLimitX & 0x2) != 0x0) {
			if (anchorY > 0) {
				if (posY > renderer.worldScreen.bounds[0][1] + renderer.worldScreen.bounds[0][3]) {
					setMode(0);
				}
			} else if (anchorY < 0) {
				if (posY < renderer.worldScreen.bounds[0][1]) {
					setMode(0);
				}
			}
		}
		if (anchorX != 0) {
			posX += anchorX * boundX;
			// Speed changes by its acceleration after each move.
			boundX += boundY;
		}
		if (anchorY != 0) {
			posY += anchorY * boundLeft;
			boundLeft += boundRight;
		}
		depthOffset += boundWidth;
		// Under a negative acceleration, speed stops at 0 and does not reverse. With boundX 5 and
		// boundY -2, the object moves 5, 3 and 1, then 0 from then on.
		if (boundY < 0) {
			boundX = (short) ((boundX < 0) ? 0 : boundX);
		}
		boundWidth += boundHeight;
		// Landing: once the height is below ground while still falling, height, fall speed and
		// gravity are all zeroed.
		if (boundWidth < 0 && depthOffset < 0) {
			depthOffset = 0;
			boundWidth = 0;
			boundHeight = 0;
		}
	}

	private void advanceStep() {
		if (finished) {
			// At the end of an animation, spareI -1 removes the object, 0 loops through the set's
			// steps and wraps back to step 0, and 1 moves on to the next step.
			switch (spareI) {
			case -1:
				setMode(0);
				break;
			case 0:
				if (spareG < actionSets[spareF].length - 1) {
					++spareG;
				} else {
					spareG = 0;
				}
				setFrame(spareF, spareG);
				break;
			case 1:
				setFrame(spareF, spareG + 1);
				break;
			}
		}
		applyVelocity();
	}

	public final void act() {
		// Only a scripted step (state 5) acts, and not while extraFrames is nonzero.
		if (extraFrames == 0 && actionState == 5) {
			renderer.battleScreen.applyHits(this);
			runHooks(actionSets[spareF][spareG][0]);
			switch (spareI) {
			case 9:
				if (depthOffset == 0 || spareN != -1) {
					setMode(0);
				}
				break;
			case 10:
				if (depthOffset == 0 || spareN != -1) {
					setFrame(spareF, spareG + 1);
				}
				break;
			case 11:
				if (depthOffset == 0) {
					setFrame(spareF, spareG + 1);
					showing = true;
					// Shown as countdown / 10 + 1: 49 to 40 show 5, and 9 to 1 show 1.
					countdown = 49;
				}
				break;
			case 12:
				--countdown;
				if (countdown == 0) {
					showing = false;
					setFrame(spareF, spareG + 1);
				}
				break;
			case 13:
				if (depthOffset == 0) {
					setFrame(spareF, spareG + 1);
				}
				break;
			case 14:
				if (spareN != -1) {
					setMode(0);
				}
				break;
			case 15:
				if (spareN != -1) {
					setMode(0);
					break;
				}
				if (depthOffset == 0) {
					setFrame(spareF, spareG + 1);
					break;
				}
				break;
			case 16:
				// Once timer is below 91, the target is refreshed from the player every 10 ticks,
				// and Effects.track follows it every tick.
				if (timer < 91) {
					if (timer % 10 == 0) {
						trackX = renderer.battleScreen.player.posX;
						anchorZ = renderer.battleScreen.player.posY;
					}
					Effects.track(this);
				}
				if (spareN != -1) {
					setMode(0);
					break;
				}
				break;
			}
		}
	}

	/**
	 * Fires each row of spriteTables[hookSet] whose columns 2 and 3 match the current frameIndex
	 * and frameTimer, so an event fires on an exact animation moment. Column 0 type 0 passes the
	 * whole row to triggerEvent. A negative hookSet means the step has no hooks.
	 */
	private void runHooks(final byte hookSet) {
		if (hookSet > -1) {
			for (byte row = 0; row < spriteTables[hookSet].length; ++row) {
				if (spriteTables[hookSet][row][2] == frameIndex
						&& spriteTables[hookSet][row][3] == frameTimer) {
					switch (spriteTables[hookSet][row][0]) {
					case 0:
						renderer.battleScreen.triggerEvent(this, this, spriteTables[hookSet][row]);
						break;
					}
				}
			}
		}
	}

	public final void paint() {
		update();
		drawBubble();
	}

	public final void drawBubble() {
		if (showing) {
			renderer.drawOutlinedString(String.valueOf(countdown / 10 + 1),
					posX, posY - depthOffset - 20, 33, 16732240, 16777215);
		}
	}

	public final void drawShadow() {
		// The shadow is an 8-pixel-high ellipse centred 4 pixels above posY. Its left edge and
		// width come from column 0 and column 2 of getFrameRect((byte) 1).
		final short[] frameRect = getFrameRect((byte) 1);
		renderer.fillArcColor(4013373, frameRect[0], posY - 4,
				frameRect[2], 8, 0, 360);
	}

	/**
	 * Requires prevSprite to be a Hero. Damage is the hero's two attack values summed, scaled by
	 * spareShortX percent, plus a random spread. For example, 30 + 10 = 40 at 120% gives 48 before
	 * the spread. spareFlag is a critical roll against the sum of the hero's two critical values.
	 */
	public final void chooseTarget() {
		final Hero hero = (Hero) prevSprite;
		spareShortY = (short) (hero.attack[0] + hero.attack[1]);
		spareShortY = (short) (spareShortY * spareShortX / 100);
		spareShortY += GameUtil.randomSpread(6);
		spareR = renderer.battleScreen.lookupHits(spareL);
		if (GameUtil.random(100) < hero.critical[0] + hero.critical[1]) {
			spareFlag = true;
			return;
		}
		spareFlag = false;
	}

	private void setFrame(final int set, final int step) {
		loadFrame(set, step);
		frameIndex = 0;
		frameTimer = 0;
		finished = false;
	}

	/**
	 * Returns whether this hero may take another hit from the current step. The first hit adds an
	 * entry with count 1. Later hits raise the count until it reaches spareM: with spareM 3, calls
	 * one to three return true and the fourth returns false.
	 */
	public final boolean addHit(final Hero hero) {
		final byte[] hit = { hero.spriteType, hero.spriteId, 1 };
		for (int i = 0; i < entries.size; ++i) {
			final byte[] entry = (byte[]) entries.get(i);
			if (hit[0] == entry[0] && hit[1] == entry[1]) {
				if (entry[2] < spareM) {
					++entry[2];
					entries.set(entry, i);
					return true;
				}
				return false;
			}
		}
		entries.add(hit);
		return true;
	}

	private void clearItems() {
		entries.clear();
	}
}
