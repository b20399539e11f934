package unnamed;

import javax.microedition.lcdui.Image;

/**
 * One map object that is drawn as a straight line of repeated tiles.
 */
public final class Walker extends AnimatedSprite {

	public byte orientation;

	public byte mode2;

	public byte steps;

	public byte direction;

	public Walker(final MainCanvas renderer) {
		super(renderer);
	}

	public final void load(final byte type, final byte action, final int index,
			final Image[] images, final short[] frameRects,
			final short[] attackBoxes, final short[] bodyBoxes,
			final short[][] frameSequences, final byte[][] actionTable,
			final byte[] header) {
		setup(type, action, index, images, frameRects, attackBoxes, bodyBoxes,
				frameSequences, actionTable, null, null);
		// header[1] and header[2] are tile coordinates, and they are converted to pixels with
		// tileSize.
		setPosition(header[1]
				* renderer.worldScreen.tileSize, 0, header[2]
				* renderer.worldScreen.tileSize);
		orientation = header[3];
		mode2 = header[4];
		// direction must be set before resetState, because applyDirection reads it to choose the
		// animation.
		direction = header[5];
		resetState((byte) 0);
		steps = header[6];
		setMode(1);
	}

	private void resetState(final byte state) {
		switch (state) {
		case 0:
			actionState = 0;
			applyDirection();
			break;
		}
		frameIndex = 0;
		frameTimer = 0;
		finished = false;
	}

	private void applyDirection() {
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
		// Direction 3 reuses animation 2, mirrored by setX(1).
		case 3:
			actionIndex = 2;
			setX((byte) 1);
			break;
		}
	}

	/**
	 * Draws steps copies one tile apart, starting at an offset of tileInset and tileSize. The line
	 * runs horizontally for directions 0 and 1 and vertically for 2 and 3. The animation advances
	 * once, and the saved position is then restored, so drawing never moves the object.
	 */
	public final void tick() {
		final short posX = this.posX;
		final short posY = this.posY;
		this.posX += renderer.worldScreen.tileInset;
		this.posY += renderer.worldScreen.tileSize;
		for (int i = 0; i < steps; ++i) {
			switch (direction) {
			case 0:
			case 1:
				draw();
				this.posX += renderer.worldScreen.tileSize;
				break;
			case 2:
			case 3:
				draw();
				this.posY += renderer.worldScreen.tileSize;
				break;
			}
		}
		advanceFrame();
		this.posX = posX;
		this.posY = posY;
	}
}
