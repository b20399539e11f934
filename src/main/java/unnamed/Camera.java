/*
 * Tracks a scrolling view over a bounded world and turns it into a draw origin. The scroll
 * position can be driven by following the Hero target, by snapping or centring on it, by a Hero2's
 * step after a collision, or by direct nudges. After each move, updateShake adds a transient
 * offset and computeDrawPos folds it into drawX/drawY, which overlaps then uses for visibility
 * tests. setBounds must run before any movement, because every clamp reads the view and world
 * sizes.
 */
package unnamed;

public final class Camera {

    public MainCanvas owner;
    public Hero target;
    public short scrollX;
    public short scrollY;
    public short viewWidth;
    public short viewHeight;
    public short worldWidth;
    public short worldHeight;
    public boolean shaking;
    public short shakeX;
    public short shakeY;
    public byte shakeAmpX;
    public byte shakeAmpY;
    public byte shakeMode;
    public byte shakeTime;
    public short remainderX;
    public short remainderY;
    public int drawX;
    public int drawY;
    /**
     * Extra horizontal speed for one followTarget call; it is reset to 0 at the end of that call.
     */
    public short speedOverride;

    public Camera(MainCanvas canvas) {
        owner = canvas;
    }

    public final void setBounds(int scrollX, int scrollY, int viewWidth, int viewHeight, int worldWidth, int worldHeight) {
        this.scrollX = (short) scrollX;
        this.scrollY = (short) scrollY;
        this.viewWidth = (short) viewWidth;
        this.viewHeight = (short) viewHeight;
        this.worldWidth = (short) worldWidth;
        this.worldHeight = (short) worldHeight;
    }

    public final void startShake(int ampX, int ampY, int time, int mode) {
        shakeAmpX = (byte) ampX;
        shakeAmpY = (byte) ampY;
        shakeTime = (byte) time;
        shakeMode = (byte) mode;
        shaking = true;
    }

    public final void stopShake() {
        shaking = false;
    }

    /**
     * Offsets are zeroed first, so a stopped shake leaves no residue in the next draw position.
     */
    private void updateShake() {
        shakeX = 0;
        shakeY = 0;

        if (!shaking) return;

        switch (shakeMode) {
            case 1:
                // Mode 1 bobs vertically: full ampY on even ticks and 0 on odd ones. Modes other
                // than 0 and 1 give no offset but still count down.
                if (owner.tickCount % 2 == 0) {
                    shakeY = (short) shakeAmpY;
                }
                break;
            case 0:
                if (shakeAmpX > 0) {
                    shakeX = (short) GameUtil.randomSpread(shakeAmpX);
                }
                if (shakeAmpY > 0) {
                    shakeY = (short) GameUtil.randomSpread(shakeAmpY);
                }
                break;
        }

        // A shakeTime of 0 never counts down, so the shake lasts until stopShake. With a time of
        // 3, the third update brings it to 0 and ends the shake.
        if (shakeTime > 0 && --shakeTime == 0) {
            shaking = false;
        }
    }

    /**
     * Eases the view so the target sits 90 units from the left edge when flipMode is 1, or from
     * the right edge when it is -1, stepping 20 + speedOverride per call. Example: scrollX=100 and
     * posX=195 gives 195>190, so the view moves to 120; then 195<210, so it snaps back to 105 to
     * avoid overshooting.
     */
    public final void followTarget() {
        if (target.flipMode == 1) {
            if (target.posX > scrollX + 90) {
                moveClamped((byte) 1, (short) (20 + speedOverride));
                if (target.posX < scrollX + 90) {
                    scrollX = (short) (target.posX - 90);
                }
            } else if (target.posX < scrollX + 90) {
                moveClamped((byte) -1, (short) (20 + speedOverride));
                if (target.posX > scrollX + 90) {
                    scrollX = (short) (target.posX - 90);
                }
            } else {
                // When the target is already at the anchor, the view moves only by speedOverride,
                // which is normally 0.
                moveClamped((byte) 1, speedOverride);
                if (target.posX < scrollX + 90) {
                    scrollX = (short) (target.posX - 90);
                }
            }
        } else if (target.flipMode == -1) {
            if (target.posX < scrollX + viewWidth - 90) {
                moveClamped((byte) -1, (short) (20 + speedOverride));
                if (target.posX > scrollX + viewWidth - 90) {
                    scrollX = (short) (target.posX - (viewWidth - 90));
                }
            } else if (target.posX > scrollX + viewWidth - 90) {
                moveClamped((byte) 1, (short) (20 + speedOverride));
                if (target.posX < scrollX + viewWidth - 90) {
                    scrollX = (short) (target.posX - (viewWidth - 90));
                }
            } else {
                moveClamped((byte) -1, speedOverride);
                if (target.posX > scrollX + viewWidth - 90) {
                    scrollX = (short) (target.posX - (viewWidth - 90));
                }
            }
        }

        // Vertically there is no easing: the target is placed 260 units below the top, then
        // clamped to [0, worldHeight - viewHeight].
        scrollY = (short) (target.posY - 260);

        scrollY = (short) (scrollY < 0 ? 0 : scrollY);
        scrollY = (short) (scrollY > worldHeight - viewHeight ? (worldHeight - viewHeight) : scrollY);

        // Shake must be updated before computeDrawPos so that this frame's offset is included.
        updateShake();
        computeDrawPos();
        speedOverride = 0;
    }

    /**
     * dir is ±1. The lower clamp runs before the upper one, so when the world is narrower than the
     * view, the result is worldWidth - viewWidth.
     */
    private void moveClamped(byte dir, short amount) {
        scrollX += dir * amount;
        scrollX = (short) (scrollX < 0 ? 0 : scrollX);
        scrollX = (short) (scrollX > worldWidth - viewWidth ? (worldWidth - viewWidth) : scrollX);
    }

    /**
     * Only the lower bound is clamped, so a shake can push the draw origin past the far edge but
     * never below 0.
     */
    public final void computeDrawPos() {
        drawX = scrollX + shakeX;
        drawX = drawX < 0 ? 0 : drawX;
        drawY = scrollY + shakeY;
        drawY = drawY < 0 ? 0 : drawY;
    }

    /**
     * Accepts the speed only when the hero matches the target by spriteType and spriteId; other
     * heroes are ignored.
     */
    public final void setSpeedOverride(Hero hero, short speed) {
        if (hero.spriteType == target.spriteType && hero.spriteId == target.spriteId) {
            speedOverride = speed;
        }
    }

    /**
     * Centre-distance box test against the shaken view. Example: a 240-wide view at drawX 0 has
     * its centre at 120, and an object at x 300 with width 20 has its centre at 310; dx 190 >
     * (240+20)>>1 = 130, so the result is false.
     */
    public final boolean overlaps(int posX, int posY, int width, int height) {
        int dx = Math.abs(drawX + (viewWidth >> 1) - (posX + (width >> 1)));
        int dy = Math.abs(drawY + (viewHeight >> 1) - (posY + (height >> 1)));
        return dx <= (viewWidth + width) >> 1 && dy <= (viewHeight + height) >> 1;
    }

    /**
     * Follows the hero's last step only once the hero, shifted by mapOffset, has crossed the view
     * centre in the direction of travel. Directions 0 and 2 decrease scrollY and scrollX; 1 and 3
     * increase them. Each case clamps on the side it moves toward.
     */
    public final void onCollision(Hero2 hero) {
        switch (hero.direction) {
            case 0:
                if (hero.posY + owner.worldScreen.mapOffset < scrollY + (viewHeight >> 1)) {
                    scrollY -= hero.lastStepY;
                    if (scrollY < 0) {
                        scrollY = 0;
                    }
                }
                break;
            case 2:
                if (hero.posX + owner.worldScreen.mapOffset < scrollX + (viewWidth >> 1)) {
                    scrollX -= hero.lastStepX;
                    if (scrollX < 0) {
                        scrollX = 0;
                    }
                }
                break;
            case 1:
                if (hero.posY + owner.worldScreen.mapOffset > scrollY + (viewHeight >> 1)) {
                    scrollY += hero.lastStepY;
                    if (scrollY + viewHeight > worldHeight) {
                        scrollY = (short) (worldHeight - viewHeight);
                    }
                }
                break;
            case 3:
                if (hero.posX + owner.worldScreen.mapOffset > scrollX + (viewWidth >> 1)) {
                    scrollX += hero.lastStepX;
                    if (scrollX + viewWidth > worldWidth) {
                        scrollX = (short) (worldWidth - viewWidth);
                    }
                }
                break;
        }

        updateShake();
        computeDrawPos();
        // Step deltas are consumed here, so repeated calls do not apply the same step twice.
        hero.lastStepX = 0;
        hero.lastStepY = 0;
        applyRemainder();
    }

    private void applyRemainder() {
        remainderX -= scrollX;
        remainderY -= scrollY;
    }


    /**
     * Jumps straight to the followTarget anchors without easing and cancels any shake.
     */
    public final void snapToTarget() {
        if (target.flipMode == 1) {
            scrollX = (short) (target.posX - 90);
            scrollX = (short) (scrollX < 0 ? 0 : scrollX);
        } else if (target.flipMode == -1) {
            scrollX = (short) (target.posX - (viewWidth - 90));
            scrollX = (short) (scrollX > worldWidth - viewWidth ? (worldWidth - viewWidth) : scrollX);
        }

        scrollY = (short) (target.posY - 260);
        scrollY = (short) (scrollY < 0 ? 0 : scrollY);
        scrollY = (short) (scrollY > worldHeight - viewHeight ? (worldHeight - viewHeight) : scrollY);

        computeDrawPos();
        stopShake();
    }

    /**
     * The upper clamp runs before the lower one, so a world smaller than the view yields 0.
     */
    public final void centerOn(Hero2 hero) {
        scrollX = (short) (hero.posX - (viewWidth >> 1));
        if (scrollX > worldWidth - viewWidth) scrollX = (short) (worldWidth - viewWidth);
        if (scrollX < 0) scrollX = 0;

        scrollY = (short) (hero.posY - (viewHeight >> 1));
        if (scrollY > worldHeight - viewHeight) scrollY = (short) (worldHeight - viewHeight);
        if (scrollY < 0) scrollY = 0;

        computeDrawPos();
        stopShake();
    }

    public final void updateIfActive() {
        if (owner.worldScreen.followEnabled) {
            followTarget();
        }
    }

    /**
     * Uses the same direction codes as onCollision, and ignores any other codes. It neither clamps
     * nor recomputes drawX/drawY, so computeDrawPos must be called afterwards for the change to
     * show.
     */
    public final void nudge(byte dirX, short deltaX, byte dirY, short deltaY) {
        switch (dirX) {
            case 3: scrollX += deltaX; break;
            case 2: scrollX -= deltaX; break;
        }
        switch (dirY) {
            case 0: scrollY -= deltaY; break;
            case 1: scrollY += deltaY; break;
        }
    }
}
