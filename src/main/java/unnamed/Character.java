/*
 * Specialises AnimatedSprite into a placed actor with a 16-bit flag set. It takes its position,
 * variant and facing from a placement record when loaded. setState switches between an idle action
 * (0) and a hit action (4), and updateState returns to mode 0 once the hit animation finishes.
 * startHit enters the hit action, registers the hit with the battle screen and starts an effect
 * chosen by the attacker's spareK.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class Character extends AnimatedSprite {

    public short flags;
    public byte  variant;
    public byte  facing;

    public Character(MainCanvas canvas) {
        super(canvas);
    }

    public final void load(byte type, byte name, int id, Image[] images, short[] frameRects, short[] attackBoxes, short[] bodyBoxes, short[][] frameSequences, byte[][] actionTable, byte[][][] actionSets, byte[][][] spriteTables, short[] placement) {
        setup(type, name, id, images, frameRects, attackBoxes, bodyBoxes, frameSequences, actionTable, actionSets, spriteTables);
        // Uses placement entries 1 and 2 as the first and third coordinates, with the middle one
        // fixed at 0; entries 3 and 4 become variant and facing.
        setPosition(placement[1], 0, placement[2]);
        variant = (byte) placement[3];
        facing  = (byte) placement[4];
    }

    public final void setState(byte action, byte anchorH, byte anchorV) {
        switch (action) {
            // The hit action uses action index 7 and reports status 0 for this spriteId to the
            // world screen.
            case 4:
                setAnchor(anchorH, anchorV);
                actionState = 4;
                actionIndex = 7;
                renderer.worldScreen.setActorStatus(spriteId, (byte) 0);
                break;
            case 0:
                actionState = 0;
                actionIndex = 0;
                setAnchor(anchorH, anchorV);
                flagB = 0;
                break;
        }
        // Both cases restart the animation from frame 0 with the finished flag cleared. An unknown
        // action still resets the frame but keeps the current action.
        frameIndex = 0;
        frameTimer = 0;
        finished = false;
    }

    public final void updateState() {
        switch (actionState) {
            case 4:
                if (finished) {
                    setMode(0);
                }
                break;
        }
        // finished is cleared on every call, so it only counts if it was set since the previous
        // update.
        finished = false;
    }

    public final void startHit(AnimatedSprite attacker, int[] hitFrame) {
        byte elemType = attacker.spareK;
        setState((byte) 4, (byte) 0, (byte) 0);
        renderer.battleScreen.registerHit(this);

        // spareK values 0–3 pick a random effect from GameUtil.random(4), and 4 always uses effect
        // 4. Other values start no effect, but the hit is still registered.
        switch (elemType) {
            case 0:
            case 1:
            case 2:
            case 3:
                renderer.battleScreen.startEffect(GameUtil.random(4), attacker.flipMode, hitFrame[0], hitFrame[1], hitFrame[2]);
                break;
            case 4:
                renderer.battleScreen.startEffect(4, attacker.flipMode, hitFrame[0], hitFrame[1], hitFrame[2]);
                break;
        }
    }

    public final boolean isFlagClear(byte bit) {
        // bit selects a mask of 1 << bit; for example, bit 3 tests 8.
        return (flags & (1 << bit)) == 0;
    }

    public final void setFlag(byte bit) {
        flags = (short) (flags | (1 << bit));
    }

    public final void drawShadow() {
        short[] bounds = getFrameRect((byte) 1);
        // Fills a full 360-degree arc 10 units tall, starting 5 above posY, with its x and width
        // taken from frame rect 1.
        renderer.fillArcColor(0, bounds[0], posY - 5, bounds[2], 10, 0, 360);
    }

    public final void drawFrame() {
        update();
    }
}
