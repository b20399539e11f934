/*
 * Runs one battle fighter: each tick it counts down timers, moves the fighter and advances its
 * current state, and it also handles incoming hits, damage, buffs, popups and a small projectile
 * effect. While acting (state 5), setAction copies a row of actionSets[spareF][spareG] into the
 * motion and spare fields, and updateHitting and updateAttacking use the row's behaviour code
 * spareI to pick the next row, a target or a return to standing. onHit chooses a reaction from the
 * attacker's spareJ, usually putting the fighter into state 3 with motion from a spawnTable row,
 * then applies damage reduced by defense. Stats are two-slot arrays, and buffs are bits of
 * buffFlags whose timers in buffTimers are counted down by updateBuffs.
 */
package unnamed;

import javax.microedition.lcdui.Image;

/**
 * A fighter in battle. spriteType 0 targets battleScreen.enemies, and other types target
 * battleScreen.player. updateState runs the state machine: 0 stand, 1 walk, 3 hit reaction, 4
 * dying, 5 acting from actionSets, 6 and 7 scripted walks.
 */
public final class Hero extends AnimatedSprite {

    // Damage and text popups
    public NumberDisplay[] popups = new NumberDisplay[5];

    // rpg stats, [0] is the value and [1] a temporary bonus
    public int[] maxHp = new int[2];
    /**
     * damage keeps hp[0] between 0 and maxHp[0], and isDead is true once hp[0] drops below 1.
     */
    public int[] hp = new int[2];
    /**
     * initStats and copyHalfStats also copy the base value into maxSp[1]; buff 8 refills sp[0]
     * from that copy.
     */
    public int[] maxSp = new int[2];
    /**
     * changeSp keeps sp[0] between 0 and maxSp[0].
     */
    public int[] sp = new int[2];
    public int[] baseDefense = new int[2];
    /**
     * onHit subtracts defense[0] + defense[1] from any damage that does not penetrate; buff 6 puts
     * half of defense[0] into defense[1].
     */
    public int[] defense = new int[2];
    public int[] baseAttack = new int[2];
    /**
     * prepareAttack scales attack[0] + attack[1] by the action's power; buff 5 puts half of
     * attack[0] into attack[1].
     */
    public int[] attack = new int[2];
    public int[] baseCritical = new int[2];
    /**
     * prepareAttack compares GameUtil.random(100) with critical[0] + critical[1], so the sum works
     * as a percent chance of a critical.
     */
    public int[] critical = new int[2];
    // Horizontal and vertical walking speed
    public byte[] moveSpeed = new byte[2];

    // Status
    public byte ailment;
    /**
     * Buff 2 sets ailment to 7 and this count to 0, and updateBuffs holds the count at 0 for as
     * long as that buff lasts.
     */
    public byte ailmentCount;
    /**
     * General countdown, lowered by one in each updateState while above 0. States 6 and 7 and some
     * behaviours set it, and a grab or a hit reaction sets 100 on the target.
     */
    public short duration;
    public boolean isSelected;
    /**
     * Vertical distance from the position up to where popups appear; init computes it and
     * projectiles also start from it.
     */
    public short headOffset;
    public byte[][] frameTable;
    public short[][] frameData;
    /**
     * Counted down in updateState while prevSprite holds this fighter; on reaching 0 outside state
     * 5 the fighter goes to state 4 and prevSprite is released.
     */
    public short trappedTime;
    /**
     * Six cooldown counters, each lowered by one per tick and never below 0.
     */
    public short[] cooldowns;
    /**
     * Copied from row entry [14]. When it is not 0 during state 5, most reaction types in onHit
     * skip the reaction, but hitResult stays 0, so damage is still applied.
     */
    public byte armored;
    public byte dirIndex;
    /**
     * Set from aniTables by setDirection. In onHit, 0 picks a standing flinch that keeps the
     * current walking speeds and 1 picks a launch with motion from a spawnTable row.
     */
    public byte turnMode;
    /**
     * While true, checkRecovery releases this fighter from battleScreen on every think call unless
     * the world is frozen. Behaviours 20 and 32 set it and 19 and 24 clear it.
     */
    public boolean autoTarget;
    public byte hitColorCount;
    public boolean isShield;
    public boolean facingLeft;
    // Hit counts per attacker: {spriteType, spriteId, hits}
    public ObjectList hitList;
    /**
     * One bit per effect id, read by isBuffFree and set by setImmune.
     */
    public short immuneFlags;

    // Misc
    public byte gravity;
    public byte hurtCount;
    public byte hurtTime;
    /**
     * Raised by addCombo up to 10. It is cleared when comboTimer runs out, and above 9 it makes a
     * standing flinch turn into a knockdown.
     */
    public byte comboCount;
    public byte comboTimer;
    public byte[] aniTables;
    // Speed
    public short speedLeft;
    public short speedTop;
    public short speedForward;
    public short speedRight;
    public short speedBottom;
    public short speedBack;
    /**
     * The speed fields hold one motion row from setAction or loadState. The horizontal and
     * vertical speeds are stored as non-negative values, and their signs go to directionLeft and
     * directionTop as -1, 0 or 1.
     */
    public byte directionLeft;
    public byte directionTop;
    /**
     * Result of battleScreen.findTarget: -1 for none, otherwise used as the action set index of
     * the next chain.
     */
    public int targetIndex;
    /**
     * Loop count for behaviours 23 and 27, lowered only on ticks when finished is true.
     */
    public byte waitCount;
    /**
     * Damage of the last hit after defense, critical bonus and the floor of 1; a poison tick sets
     * it to 20.
     */
    public int hitDamage;
    /**
     * Result of the last onHit: 0 means damage applied, -1 means no damage, -2 means the damage is
     * stored but not applied, and -3 means the hit landed on a fighter lying down (actionIndex 6)
     * and was ignored.
     */
    public byte hitResult;
    /**
     * Set for hitResult 0 and -2. Behaviour 15 of the grabbing fighter later subtracts this stored
     * amount when it slams the target down.
     */
    public int damageTaken;
    public boolean beCrit;
    /**
     * Countdown lowered each tick. Entering state 3 clears it, reaction -6 sets it to 100, and
     * behaviour 31 treats 0 as ready.
     */
    public short hurtRecover;
    //buff
    public short buffFlags;
    /**
     * Ten timers, one per buff bit: index n belongs to bit 1 << n, so timer 0 goes with bit 1 and
     * timer 8 with bit 256.
     */
    public short[] buffTimers = new short[10];
    //effect
    public byte bulletTicks;
    /**
     * Projectile state: startProjectile fills these fields and updateProjectile draws the effect
     * and counts bulletTicks down to 0.
     */
    public byte bulletType;
    public byte bulletFrame;
    public byte bulletTime;
    public short bulletX;
    public short bulletY;

    /** Constructor */
    public Hero(MainCanvas renderer) {
        super(renderer);

        // All five popups are built once here; showText and showFloatNumber only reuse free slots
        // and never allocate new ones.
        for (byte i = 0; i < popups.length; i++) {

            popups[i] = new NumberDisplay(renderer);
        }

        // Six cooldown slots and an empty hit list; setAction clears the list on every new row.
        cooldowns = new short[6];
        hitList = new ObjectList();
    }

    // Animated sprite
    /** Initialize a animated sprite with frame mapping and settings */
    public final void init(byte spriteType, byte spriteName, int spriteId, Image[] images, short[] frameRects, short[] attackBoxes, short[] bodyBoxes, short[][] frameSequences, byte[][] actionTable, byte[][][] actionSets, byte[][][] spriteTables, byte[] aniTables) {
        // setup receives the shared tables first; then aniTables entries 3 and 4 give walking
        // speed and 6 gives gravity. headOffset comes from the second value of the four-value body
        // box for action 0's first frame: if that value is -60, headOffset is 70.
        setup(spriteType, spriteName, spriteId, images, frameRects, attackBoxes, bodyBoxes, frameSequences, actionTable, actionSets, spriteTables);
        this.aniTables = aniTables;
        moveSpeed[0] = aniTables[3];
        moveSpeed[1] = aniTables[4];
        gravity = aniTables[6];

        //adjust height accurately
        headOffset = (short) (-bodyBoxes[actionTable[0][0] * 4 + 1] + 10);

        setMode(1);
        // Hides any popups left from an earlier use of this fighter, because updatePopups draws
        // every slot whose life is above 0.
        for (byte i = 0; i < popups.length; i++) {
            popups[i].life = 0;
        }
        immuneFlags = 0;
        ailment = 0;
        ailmentCount = 0;
        trappedTime = 0;
        extraFrames = 0;
        autoTarget = false;
        hitColorCount = 0;
        buffFlags = 0;
        isShield = false;
        hurtCount = 0;
        // Resets battle status, buffs and immunities so that a reused fighter starts clean.
        hurtTime = 30;
    }

    /** Set the frame tables */
    public final void setTables(byte[][] frameTable, short[][] frameData) {
        this.frameTable = frameTable;
        this.frameData = frameData;
    }

    /**
     * Called by setDirection, so turning the fighter also clears its ailment.
     */
    public final void resetFlags() {
        ailment = 0;
        ailmentCount = 0;
    }

    /** Running functionality for heroes */
    public final void updateState() {
        // When the combo timer runs out, the combo resets; addCombo sets the timer back to 30 on
        // each hit.
        if (comboTimer > 0) {
            comboTimer--;
            if (comboTimer == 0) {
                comboCount = 0;
            }
        }

        if (hurtRecover > 0) {
            hurtRecover--;
        }

        // Trap countdown: while prevSprite holds this fighter, trappedTime falls by one per tick.
        if (trappedTime > 0) {
            // If the holder's mode has become 0, forcing the value to 1 makes the decrement below
            // end the trap on this same tick.
            if (prevSprite.mode == 0) {
                trappedTime = 1;
            }
            if (--trappedTime == 0) {
                // While acting (state 5), expiry is put off by restoring 1, so the check repeats
                // each tick until the action ends.
                if (actionState != 5) {
                    setState((byte) 4, (byte) 0, (byte) 0, 0);
                    renderer.battleScreen.release(prevSprite);
                } else {
                    trappedTime = 1;
                }
            }
        }

        if (duration > 0) {
            duration--;
        }

        // Cooldowns drop every tick, whatever the state, including during hit stop.
        decayCooldowns();
        // States 0 and 2 have no handler here. States 3 and 5 do nothing while extraFrames is
        // above 0, which freezes reactions and chains during hit stop.
        switch (actionState) {
            case 1:
                updateIdle();
                break;
            case 3:
                if (extraFrames == 0) {
                    updateFlinch();
                }
                break;
            case 4:
                // The dying animation plays to its end, then setMode(0) is called.
                if (finished) {
                    setMode(0);
                }
                break;
            case 5:
                if (extraFrames == 0) {
                    updateHitting();
                }
                break;
            case 6:
                applyMotionSimple();
                break;
            case 7:
                applyMotionSimple();
                // State 7 walks back inside the world bounds and stands once the position on
                // either axis has come back in. Example: with bounds x 0 and width 480, a fighter
                // walking left from x 520 stops once posX is 480 or less.
                switch (anchorX) {
                    case -1:
                        if (posX <= renderer.worldScreen.bounds[0][0] + renderer.worldScreen.bounds[0][2]) {
                            setState((byte) 0, (byte) 0, (byte) 0, 0);
                        }
                        break;
                    case 1:
                        if (posX >= renderer.worldScreen.bounds[0][0]) {
                            setState((byte) 0, (byte) 0, (byte) 0, 0);
                        }
                        break;
                }
                switch (anchorY) {
                    case -1:
                        if (posY <= renderer.worldScreen.bounds[0][1] + renderer.worldScreen.bounds[0][3]) {
                            setState((byte) 0, (byte) 0, (byte) 0, 0);
                        }
                        break;
                    case 1:
                        if (posY >= renderer.worldScreen.bounds[0][1]) {
                            setState((byte) 0, (byte) 0, (byte) 0, 0);
                        }
                        break;
                }
                break;
        }
        // finished is cleared at the end of every tick, so the checks above only see it on the
        // tick right after it was raised.
        finished = false;
    }

    /** Set to an action/state */
    public final void setState(byte state, byte dx, byte dy, int objRef) {
        // Every branch ends at the animation reset at the end of the method, so any call restarts
        // the current animation from frame 0.
        switch (state) {
            case 0:
                actionState = 0;
                actionIndex = 0;
                setAnchor(dx, dy);
                flagB = 0;
                duration = 0;
                // Only spriteType 0 registers with battleScreen when it returns to standing;
                // updateBuffs does the same when the reverse buff ends.
                if (spriteType == 0) {
                    renderer.battleScreen.register(this);
                }
                break;
            case 1:
                actionState = 1;
                actionIndex = 1;
                setAnchor(dx, dy);
                setX(dx);
                // Walking speed comes from moveSpeed each time walking starts, so buff 7's raised
                // values apply to new walks.
                setBounds(moveSpeed[0], 0, 0, 0, moveSpeed[1], 0);
                // slowed
                if ((buffFlags & 2) != 0) {
                    boundX = (short) (boundX * 50 / 100);
                    boundLeft = (short) (boundLeft * 50 / 100);
                }
                flagB = 1;
                break;
            case 3:
                setAnchor(dx, dy);
                // boundWidth is the depth velocity that applyMotion adds to depthOffset; zeroing
                // it cancels any rise still in progress.
                boundWidth = 0;
                actionState = 3;
                actionIndex = 3;
                flagB = 0;
                hurtRecover = 0;
                // Only spriteType 1 and 2 are taken out of battleScreen.dead when they flinch.
                if (spriteType != 1 && spriteType != 2) {
                    break;
                }
                renderer.battleScreen.dead.remove(this);
                break;
            case 4:
                setAnchor(dx, dy);
                actionState = 4;
                // Dying always uses animation index 7, and updateState watches finished to end it.
                actionIndex = 7;
                break;
            case 5:
                spareG = 0;
                // Action set 0 starts with no seal or energy check; any other set can be refused
                // below.
                if (objRef == 0) {
                    setAction(objRef, spareG);
                    break;
                }
                // skills sealed
                if ((buffFlags & 0x10) != 0) {
                    break;
                }
                // When battleScreen reports too little energy, a text popup is shown instead. Like
                // the seal check, this leaves actionState unchanged, but the frame reset below
                // still restarts the current animation.
                if (renderer.battleScreen.lacksEnergy(this)) {
                    showText("内力不足", 10);
                    break;
                }
                setAction(objRef, spareG);
                break;
            case 6:
                actionState = 6;
                actionIndex = 1;
                setAnchor(dx, dy);
                setX(dx);
                setBounds(moveSpeed[0], 0, 0, 0, moveSpeed[1], 0);
                flagB = 1;
                // States 6 and 7 move without clamping to the world bounds. updateState ends state
                // 7 once the hero is back inside.
                duration = 100;
                break;
            case 7:
                actionState = 7;
                actionIndex = 1;
                setAnchor(dx, dy);
                setX(dx);
                setBounds(moveSpeed[0], 0, 0, 0, moveSpeed[1], 0);
                flagB = 1;
                duration = 100;
                break;
        }
        // The animation restarts for every state change; setAction on its own does not do this,
        // which is why startAction exists.
        frameIndex = 0;
        frameTimer = 0;
        finished = false;
    }

    /** Idle update functionality for heroes */
    private void updateIdle() {
        // For spriteType 0, walking ends when KeyState.isTapped(61780) is false or neither
        // direction is set, unless the world is frozen; otherwise the fighter keeps moving.
        if (spriteType == 0 && !renderer.worldScreen.frozen && (!KeyState.isTapped(61780) || anchorX == 0 && anchorY == 0)) {
            setState((byte) 0, (byte) 0, (byte) 0, 0);
            return;
        }
        applyMotion();
    }

    /** Apply movement definitions across current plane */
    private void applyMotion() {
        // Horizontal step: posX moves by anchorX times boundX, then boundY changes the speed for
        // the next tick. Example: anchorX -1, boundX 8, boundY -2 gives steps of 8, 6, 4 and so on
        // to the left.
        if (anchorX != 0) {
            renderer.gameView.setSpeedOverride(this, boundX);
            posX += anchorX * boundX;
            boundX += boundY;
            // Clamp to the world bounds
            posX = (short) (posX > renderer.worldScreen.bounds[0][0] + renderer.worldScreen.bounds[0][2] ? renderer.worldScreen.bounds[0][0] + renderer.worldScreen.bounds[0][2] : posX);
            // After clamping, posX stays between bounds[0][0] and bounds[0][0] + bounds[0][2].
            posX = (short) (posX < renderer.worldScreen.bounds[0][0] ? renderer.worldScreen.bounds[0][0] : posX);
        }
        if (anchorY != 0) {
            // The vertical step works the same way with boundLeft as speed and boundRight as its
            // change, clamped to bounds[0][1] through bounds[0][1] + bounds[0][3].
            posY += anchorY * boundLeft;
            boundLeft += boundRight;
            posY = (short) (posY > renderer.worldScreen.bounds[0][1] + renderer.worldScreen.bounds[0][3] ? renderer.worldScreen.bounds[0][1] + renderer.worldScreen.bounds[0][3] : posY);
            posY = (short) (posY < renderer.worldScreen.bounds[0][1] ? renderer.worldScreen.bounds[0][1] : posY);
        }
        // Height above the ground: depthOffset gains boundWidth, then boundWidth gains
        // boundHeight. Example: boundWidth 6 and boundHeight -2 give heights 6, 10, 12, 12, 10 and
        // so on until it drops below 0.
        depthOffset += boundWidth;
        // With a slowing change, horizontal speed stops at 0 instead of turning negative and
        // pushing the fighter backwards; vertical speed has no such stop.
        if (boundY < 0) {
            boundX = boundX < 0 ? (short) 0 : boundX;
        }
        // Jump
        boundWidth += boundHeight;
        //getting out of jump
        if (depthOffset < 0) {
            // On landing, height and both jump values are reset, so a new jump must set them
            // again.
            depthOffset = 0;
            boundWidth = 0;
            boundHeight = 0;
        }
    }

    /**
     * Same stepping as applyMotion but with no world clamp and no height, so states 6 and 7 can
     * move past the world edges.
     */
    private void applyMotionSimple() {
        if (anchorX != 0) {
            renderer.gameView.setSpeedOverride(this, boundX);
            posX += anchorX * boundX;
            boundX += boundY;
        }
        if (anchorY != 0) {
            posY += anchorY * boundLeft;
            boundLeft += boundRight;
        }
    }

    /**
     * update runs first, then checkRecovery, so release follows this tick's update.
     */
    public final void think() {
        update();
        checkRecovery();
    }

    public final void checkRecovery() {
        // Nothing happens while the world is frozen, even when autoTarget is true.
        if (autoTarget && !renderer.worldScreen.frozen) {
            renderer.battleScreen.release(this);
        }
    }

    /** Paint the damage popups that are still showing */
    public final void updatePopups() {
        // An inactive fighter draws none of its popups.
        if (active) {
            for (int i = 0; i < popups.length; i++) {
                // A popup with life above 0 is showing. setText and setNumber take slots whose
                // life is below 1.
                if (popups[i].life > 0) {
                    popups[i].paint();
                }
            }
        }
    }

    // Action/Behavior
    /** Set an actions details and apply them */
    public final void setAction(int set, int step) {
        // Enters state 5 and stores the action set in spareF and the step in spareG; every later
        // step in the chain reads actionSets[spareF][spareG].
        flagB = 2;
        actionState = 5;
        spareF = (byte) set;
        spareG = (byte) step;
        // Row layout of actionSets[set][step]: [0] hit table, [1] animation, [2..7] motion for
        // setBounds, [8] spareH, [9] behaviour, [10] reaction type read by the target's onHit,
        // [11] hit effect set, [12] power in tens of percent, [13] hit lookup key, [14] armored,
        // [15] max hits per target.
        actionIndex = actionSets[spareF][spareG][1];
        // The six motion values go through the same sign split that loadState uses.
        speedLeft = actionSets[spareF][spareG][2];
        speedTop = actionSets[spareF][spareG][3];
        speedForward = actionSets[spareF][spareG][4];
        speedRight = actionSets[spareF][spareG][5];
        speedBottom = actionSets[spareF][spareG][6];
        speedBack = actionSets[spareF][spareG][7];
        if (speedLeft < 0) {
            directionLeft = -1;
            speedLeft *= -1;
        } else {
            if (speedLeft > 0) {
                directionLeft = 1;
            } else {
                directionLeft = 0;
            }
        }
        // Horizontal direction is multiplied by the facing, so rows are written for facing right.
        // Example: row value -6 with flipMode -1 gives speedLeft 6 and directionLeft 1.
        directionLeft *= flipMode;
        // Vertical direction is not mirrored by facing.
        if (speedBottom < 0) {
            directionTop = -1;
            speedBottom *= -1;
        } else {
            if (speedBottom > 0) {
                directionTop = 1;
            } else {
                directionTop = 0;
            }
        }
        // The new row's motion replaces the current one at once, without waiting for the
        // animation.
        setBounds(speedLeft, speedTop, speedForward, speedRight, speedBottom, speedBack);
        setAnchor(directionLeft, directionTop);
        spareH = actionSets[spareF][spareG][8];
        spareI = actionSets[spareF][spareG][9]; // Action behaviour
        spareJ = actionSets[spareF][spareG][10];
        spareK = actionSets[spareF][spareG][11];
        // The power entry counts tens of percent: 12 becomes 120, which prepareAttack uses as 120
        // percent of attack.
        spareShortX = (short) (actionSets[spareF][spareG][12] * 10); // Attack power percentage
        spareL = actionSets[spareF][spareG][13];
        armored = actionSets[spareF][spareG][14];
        spareM = actionSets[spareF][spareG][15]; // Max hits on one target
        // -1 means no target has been recorded yet; the chains in updateHitting and
        // updateAttacking wait for spareN to change before they branch.
        spareN = -1;

        // Some behaviours need setup when their row starts; the rest are handled per tick in
        // updateHitting and updateAttacking.
        switch (spareI) {
            case -16:
                duration = 1000;
                break;
            case 10:
                duration = 10;
                break;
            case 11:
                duration = 10;
                // The facing is chosen from the player's facing and how close the player is to a
                // world edge (80 px). The fighter is then placed 60 px from the player: with
                // flipMode 1 and the player at x 200, it lands at x 140.
                switch (renderer.battleScreen.player.flipMode) {
                    case -1:
                        if (renderer.battleScreen.player.posX > renderer.worldScreen.worldWidth - 80) {
                            setX((byte) 1);
                        } else {
                            setX((byte) -1);
                        }
                        break;
                    case 1:
                        if (renderer.battleScreen.player.posX < 80) {
                            setX((byte) -1);
                        } else {
                            setX((byte) 1);
                        }
                        break;
                }
                setPosition(renderer.battleScreen.player.posX - flipMode * 60, 0, renderer.battleScreen.player.posY);
                break;
            case 23:
                // counted down in updateHitting
                waitCount = 10;
                break;
            case 27:
                // counted down in updateHitting
                waitCount = 10;
                break;
            case 38:
                // Behaviour 38 starts a screen shake as soon as its row begins.
                renderer.gameView.startShake(0, 5, 5, 1);
                break;
        }

        // Reset hit counts
        clearHitList();
    }

    /** Start the action and reset the animation. */
    public final void startAction(int catIdx, int actIdx) {
        // Use this instead of setAction when the new row's animation must start from its first
        // frame.
        setAction(catIdx, actIdx);
        frameIndex = 0;
        frameTimer = 0;
        finished = false;
    }

    /** Move on through the action chain */
    private void updateHitting() {
        // These behaviours move on as soon as spareN is set, without waiting for the animation to
        // finish. -16 and 3 go to the next row, while 21, 33 and 35 skip one row.
        switch (spareI) {
            case -16:
                if (spareN != -1) {
                    startAction(spareF, spareG + 1);
                }
                break;
            case 3:
                if (spareN != -1) {
                    startAction(spareF, spareG + 1);
                }
                break;
            case 21:
                if (spareN != -1) {
                    startAction(spareF, spareG + 2);
                }
                break;
            case 33:
                if (spareN != -1) {
                    startAction(spareF, spareG + 2);
                }
                break;
            case 35:
                if (spareN != -1) {
                    startAction(spareF, spareG + 2);
                }
                break;
        }
        // The rest run only on the tick the animation finished.
        if (finished) {
            switch (spareI) {
                case -16:
                    setAction(spareF, spareG + 1);
                    break;
                case -15:
                case -14:
                case -10:
                    // Chain into another action set: findTarget returns its index, or -1 to go on
                    // with the next row of this set.
                    targetIndex = renderer.battleScreen.findTarget();
                    if (targetIndex == -1) {
                        setAction(spareF, spareG + 1);
                    } else {
                        spareG = 0;
                        setAction(targetIndex, 0);
                    }
                    break;
                case -13:
                    setAction(spareF, spareG + 1);
                    break;
                case -12:
                case -11:
                    // With no target found these end the chain and stand instead of going on.
                    targetIndex = renderer.battleScreen.findTarget();
                    if (targetIndex == -1) {
                        spareG = 0;
                        setState((byte) 0, (byte) 0, (byte) 0, 0);
                    } else {
                        spareG = 0;
                        setAction(targetIndex, 0);
                    }
                    break;
                case -1:
                    spareG = 0;
                    setState((byte) 0, (byte) 0, (byte) 0, 0);
                    break;
                case 0:
                    // For spriteType 0 with spriteId 0, spareG is raised before standing; other
                    // fighters stand if the action missed and go on if it hit.
                    if (spriteType == 0 && spriteId == 0) {
                        spareG++;
                        setState((byte) 0, (byte) 0, (byte) 0, 0);
                    } else if (spareN == -1) {
                        setState((byte) 0, (byte) 0, (byte) 0, 0);
                    } else {
                        setAction(spareF, spareG + 1);
                    }
                    break;
                case 1:
                    setAction(spareF, spareG + 1);
                    break;
                case 3:
                    setAction(spareF, spareG + 1);
                    break;
                case 5:
                    renderer.gameView.startShake(0, 5, 5, 1);
                    setAction(spareF, spareG + 1);
                    break;
                case 10:
                    setAction(spareF, spareG + 1);
                    break;
                case 11:
                    setAction(spareF, spareG + 1);
                    break;
                case 13:
                    setAction(spareF, spareG + 1);
                    break;
                case 14:
                    // The held fighter in nextSprite is put into its hit reaction with animation
                    // 37.
                    setAction(spareF, spareG + 1);
                    ((Hero) nextSprite).setState((byte) 3, (byte) 0, (byte) 0, 0);
                    nextSprite.actionIndex = 37;
                    break;
                case 16:
                    // The held fighter is launched with spawnTable row 1 and falling reaction 5;
                    // its duration is cleared.
                    setAction(spareF, spareG + 1);
                    ((Hero) nextSprite).setState((byte) 3, (byte) 0, (byte) 0, 0);
                    nextSprite.actionIndex = 5;
                    ((Hero) nextSprite).loadState(1);
                    nextSprite.spareO = 5;
                    ((Hero) nextSprite).duration = 0;
                    break;
                case 17:
                    setAction(spareF, spareG + 1);
                    break;
                case 18:
                    // enter from a random side
                    setX(GameUtil.random(2) == 0 ? (byte) -1 : (byte) 1);
                    // The random side is chosen before the next row begins, so setAction mirrors
                    // that row for it.
                    setAction(spareF, spareG + 1);
                    renderer.battleScreen.onSpawn(this);
                    break;
                case 19:
                    // Places the fighter at the bottom centre of the view and clears autoTarget.
                    setPosition(renderer.gameView.scrollX + (renderer.gameView.viewWidth >> 1), depthOffset, renderer.gameView.scrollY + renderer.gameView.viewHeight);
                    autoTarget = false;
                    setAction(spareF, spareG + 1);
                    break;
                case 20:
                    // place beside the player, on the side with room
                    if (renderer.battleScreen.player.flipMode == -1) {
                        // Places the fighter 80 px beside the player, on whichever side the view
                        // has room. Example: player facing -1 at x 300 with scrollX 0 and
                        // viewWidth 320: 300 is above 240, so the fighter goes to x 220.
                        if (renderer.battleScreen.player.posX <= renderer.gameView.scrollX + renderer.gameView.viewWidth - 80) {
                            setX((byte) -1);
                            setPosition(renderer.battleScreen.player.posX + 80, 0, renderer.battleScreen.player.posY);
                        } else {
                            setX((byte) 1);
                            setPosition(renderer.battleScreen.player.posX - 80, 0, renderer.battleScreen.player.posY);
                        }
                    } else if (renderer.battleScreen.player.flipMode == 1) {
                        if (renderer.battleScreen.player.posX < renderer.gameView.scrollX + 80) {
                            setX((byte) -1);
                            setPosition(renderer.battleScreen.player.posX + 80, 0, renderer.battleScreen.player.posY);
                        } else {
                            setX((byte) 1);
                            setPosition(renderer.battleScreen.player.posX - 80, 0, renderer.battleScreen.player.posY);
                        }
                    }
                    // autoTarget set here makes checkRecovery release this fighter on later ticks.
                    autoTarget = true;
                    setAction(spareF, spareG + 1);
                    break;
                case 21:
                    setAction(spareF, spareG + 1);
                    break;
                case 22:
                    // Turns to the opposite facing before the next row, so that row's motion is
                    // mirrored.
                    setX((byte) -flipMode);
                    setAction(spareF, spareG + 1);
                    break;
                case 23:
                    // The wait counts finished loops of the current animation: with waitCount 10,
                    // the tenth finished tick starts the next row.
                    if (--waitCount == 0) {
                        startAction(spareF, spareG + 1);
                    }
                    break;
                case 24:
                    // If the action hit, the fighter moves to the centre of the view and skips a
                    // row; otherwise it goes on to the next row.
                    if (spareN != -1) {
                        setPosition(renderer.gameView.scrollX + (renderer.gameView.viewWidth >> 1),
                                depthOffset, renderer.gameView.scrollY + (renderer.gameView.viewHeight >> 1));
                        startAction(spareF, spareG + 2);
                        autoTarget = false;
                    } else {
                        setAction(spareF, spareG + 1);
                    }
                    break;
                case 25:
                    // Jumps to the held fighter's position at height 120.
                    setPosition(nextSprite.posX, 120, nextSprite.posY);
                    setAction(spareF, spareG + 1);
                    break;
                case 26:
                    // battleScreen.trigger is called with this fighter, then the chain moves on.
                    renderer.battleScreen.trigger(this);
                    setAction(spareF, spareG + 1);
                    break;
                case 27:
                    if (--waitCount == 0) {
                        startAction(spareF, spareG + 1);
                    }
                    break;
                case 30:
                    spareG = 0;
                    setState((byte) 0, (byte) 0, (byte) 0, 0);
                    break;
                case 32:
                    // Ends the chain standing with autoTarget set, so checkRecovery releases this
                    // fighter next think.
                    autoTarget = true;
                    spareG = 0;
                    setState((byte) 0, (byte) 0, (byte) 0, 0);
                    break;
                case 33:
                    setAction(spareF, spareG + 1);
                    break;
                case 34:
                    setAction(spareF, spareG + 1);
                    ((Hero) nextSprite).duration = 0;
                    break;
                case 35:
                    setAction(spareF, spareG + 1);
                    break;
                case 36:
                    setAction(spareF, spareG + 1);
                    ((Hero) nextSprite).duration = 0;
                    break;
                case 38:
                    spareG = 0;
                    setState((byte) 0, (byte) 0, (byte) 0, 0);
                    break;
                case 39:
                    // Effects.finish runs before the fighter returns to standing.
                    Effects.finish(this);
                    spareG = 0;
                    setState((byte) 0, (byte) 0, (byte) 0, 0);
                    break;
                case 40:
                    spareG = 0;
                    setState((byte) 0, (byte) 0, (byte) 0, 0);
                    break;
            }
        }
        // Motion runs after any row change, so a new row moves the fighter on the same tick it
        // starts.
        applyMotion();
    }

    /** Apply the hits of the current frame and run the action's behaviour */
    public final void updateAttacking() {
        // Skipped during hit stop and outside state 5; updateState does not call this method.
        if (extraFrames == 0 && actionState == 5) {
            renderer.battleScreen.addActive(this);
            // Row entry [0] picks the hit table; triggerHits fires only the entries whose frame
            // and tick match the current animation position.
            triggerHits(actionSets[spareF][spareG][0]);
            switch (spareI) {
                case -15:
                    // After a hit, chains into the set given by findTarget, or goes on to the next
                    // row when none is found.
                    if (spareN != -1) {
                        targetIndex = renderer.battleScreen.findTarget();
                        if (targetIndex == -1) {
                            startAction(spareF, spareG + 1);
                        } else {
                            startAction(targetIndex, 0);
                        }
                    }
                    break;
                case -14:
                case -13:
                    renderer.battleScreen.onEnter(this);
                    break;
                case -12:
                    // Waits for landing before looking for a new chain; the extra applyMotion
                    // moves the fighter with the new row's motion this tick.
                    if (depthOffset == 0) {
                        targetIndex = renderer.battleScreen.findTarget();
                        if (targetIndex == -1) {
                            spareG = 0;
                            setState((byte) 0, (byte) 0, (byte) 0, 0);
                        } else {
                            startAction(targetIndex, 0);
                            applyMotion();
                        }
                    }
                    break;
                // Ends the jump action by standing once height reaches 0.
                case 4:
                    //finish jump
                    if (depthOffset == 0) {
                        spareG = 0;
                        setState((byte) 0, (byte) 0, (byte) 0, 0);
                    }
                    break;
                // Goes on to the next row on landing.
                case 6:
                    //if land, bound
                    if (depthOffset == 0) {
                        startAction(spareF, spareG + 1);
                    }
                    break;
                case 13:
                    // Grab: once a hit has landed, the target comes from enemies[spareN] for
                    // spriteType 0 and is the player otherwise. One row is skipped, and the target
                    // is pinned at this fighter's position and height.
                    if (spareN != -1) {
                        if (spriteType == 0) {
                            nextSprite = renderer.battleScreen.enemies[spareN];
                        } else {
                            nextSprite = renderer.battleScreen.player;
                        }
                        startAction(spareF, spareG + 2);
                        nextSprite.setPosition(posX, depthOffset, posY);
                    }
                    break;
                case 14:
                    break;
                case 15:
                    // carry the target, slam it down on landing
                    nextSprite.setPosition(posX, depthOffset, posY);
                    // On landing, with the target held at this fighter's position each tick, the
                    // target takes the damage stored by a -2 hit, with a popup and death check.
                    if (depthOffset == 0) {
                        startAction(spareF, spareG + 1);
                        renderer.gameView.startShake(0, 5, 5, 1);
                        ((Hero) nextSprite).damage(-((Hero) nextSprite).damageTaken);
                        ((Hero) nextSprite).showFloatNumber(((Hero) nextSprite).damageTaken, ((Hero) nextSprite).beCrit);
                        // The death check goes through battleScreen.onDead.
                        if (((Hero) nextSprite).isDead()) {
                            renderer.battleScreen.onDead((Hero) nextSprite);
                        }
                    }
                    break;
                case 17:
                    // Fires hit table 1 on the held fighter after a hit is recorded.
                    if (spareN != -1) {
                        if (spriteType == 0) {
                            nextSprite = renderer.battleScreen.enemies[spareN];
                        } else {
                            nextSprite = renderer.battleScreen.player;
                        }
                        triggerHits((byte) 1);
                    }
                    break;
                case 20:
                    // Keeps the fighter at the bottom centre of the view on every tick of this
                    // row.
                    setPosition(renderer.gameView.scrollX + (renderer.gameView.viewWidth >> 1),
                            depthOffset, renderer.gameView.scrollY + renderer.gameView.viewHeight);
                    break;
                case 21:
                    if (spareN != -1) {
                        if (spriteType == 0) {
                            nextSprite = renderer.battleScreen.enemies[spareN];
                        } else {
                            nextSprite = renderer.battleScreen.player;
                        }
                        nextSprite.setPosition(posX, depthOffset, posY);
                    }
                    break;
                case 23:
                    // Goes on once Effects.canAct allows it; this can happen before the wait in
                    // updateHitting runs out.
                    if (Effects.canAct(this, renderer.battleScreen.player)) {
                        startAction(spareF, spareG + 1);
                    }
                    break;
                case 24:
                    if (spareN != -1) {
                        if (spriteType == 0) {
                            nextSprite = renderer.battleScreen.enemies[spareN];
                        } else {
                            nextSprite = renderer.battleScreen.player;
                        }
                    }
                    break;
                case 30:
                    // Lifts the player to height 12 at this fighter's position and goes on.
                    if (spareN != -1) {
                        nextSprite = renderer.battleScreen.player;
                        nextSprite.setPosition(posX, 12, posY);
                        startAction(spareF, spareG + 1);
                    }
                    break;
                case 31:
                    // Holds the target's animation on its current frame by resetting its timer
                    // each tick.
                    nextSprite.frameTimer = 0;
                    // Goes on when the target's hurtRecover has run out or Effects.canHit allows
                    // it; a target with reaction 4 is then put back on the ground.
                    if (((Hero) nextSprite).hurtRecover == 0 || Effects.canHit(this, nextSprite, prevSprite)) {
                        startAction(spareF, spareG + 1);
                        // Reaction 4 is a standing flinch, so that target is moved to this
                        // fighter's position at height 0.
                        if (((Hero) nextSprite).spareO == 4) {
                            nextSprite.setPosition(posX, 0, posY);
                        }
                    }
                    break;
                // Grab and link: the target stops moving, battleScreen links the pair, and the
                // target's duration is set to 100.
                case 33:
                    //grab target and continue
                    if (spareN != -1) {
                        if (spriteType == 0) {
                            nextSprite = renderer.battleScreen.enemies[spareN];
                        } else {
                            nextSprite = renderer.battleScreen.player;
                        }
                        nextSprite = nextSprite;
                        nextSprite.setAnchor((byte) 0, (byte) 0);
                        renderer.battleScreen.link(this, nextSprite);
                        ((Hero) nextSprite).duration = 100;
                    }
                    break;
                case 34:
                    // battleScreen.takeFrom works on the held target, whose animation is frozen on
                    // its current frame.
                    nextSprite.frameTimer = 0;
                    renderer.battleScreen.takeFrom(this, nextSprite);
                    break;
                case 35:
                    // Sets the target facing the other way from this fighter and puts it in flinch
                    // animation 3 with reaction 4, so it stands again once that animation ends.
                    if (spareN != -1) {
                        if (spriteType == 0) {
                            nextSprite = renderer.battleScreen.enemies[spareN];
                        } else {
                            nextSprite = renderer.battleScreen.player;
                        }
                        nextSprite = nextSprite;
                        nextSprite.setX((byte) -flipMode);
                        ((Hero) nextSprite).setState((byte) 3, (byte) 0, (byte) 0, 0);
                        nextSprite.actionIndex = 3;
                        nextSprite.setAnchor((byte) 0, (byte) 0);
                        nextSprite.spareO = 4;
                        ((Hero) nextSprite).duration = 100;
                    }
                    break;
                case 36:
                    nextSprite.frameTimer = 0;
                    // battleScreen.grab runs every tick while the target's animation is frozen.
                    renderer.battleScreen.grab(this, nextSprite);
                    break;
                case 37:
                    nextSprite.frameTimer = 0;
                    nextSprite.setX((byte) -flipMode);
                    // The target is turned to face this fighter each tick, and the chain waits
                    // until battleScreen.canGrab allows it.
                    if (renderer.battleScreen.canGrab(this, nextSprite)) {
                        ((Hero) nextSprite).duration = 0;
                        startAction(spareF, spareG + 1);
                    }
                    break;
                case 40:
                    // battleScreen.finish is called on every tick of this row.
                    renderer.battleScreen.finish(this);
                    break;
            }
        }
    }

    /** Take a hit: react, apply damage and start the hit effect */
    public final void onHit(AnimatedSprite attacker, short damage, boolean critical, int[] aniData, boolean penetrate) {
        // The reaction comes from the attacker's spareJ and the hit effect set from its spareK,
        // both copied from the attacker's current row.
        byte type = attacker.spareJ;
        byte set = attacker.spareK;
        // 0 means damage will be applied; the cases below can change it to -1, -2 or -3.
        hitResult = 0;
        switch (type) {
            case -7:
                // Armor skips the reaction only; hitResult stays 0, so the damage below is still
                // taken.
                if (actionState == 5 && armored != 0) {
                    break;
                }
                faceTarget(attacker);
                setState((byte) 3, (byte) 0, (byte) 0, 0);
                // turnMode 0 gives a standing flinch that keeps the current walking speeds;
                // turnMode 1 gives a launch with spawnTable row 7.
                if (turnMode == 0) {
                    loadState(1);
                    spareO = 4;
                    setBounds(boundX, boundY, 0, 0, boundLeft, boundRight);
                } else if (turnMode == 1) {
                    actionIndex = 5;
                    loadState(7);
                    spareO = 5;
                }
                // Hit stop: this hero gets 2 extra frames and the attacker none. updateState and
                // updateAttacking skip the hit logic while extraFrames is not 0.
                setExtraFrames(attacker, 2, 0);
                break;
            case -6:
                // A fighter lying down (animation 6) ignores this reaction and takes no damage.
                if (actionIndex == 6) {
                    hitResult = -3;
                    break;
                }
                faceTarget(attacker);
                setState((byte) 3, (byte) 0, (byte) 0, 0);
                spareO = 4;
                // Flinch with no damage: hurtRecover 100 is the wait that behaviour 31 of the
                // attacker checks.
                hurtRecover = 100;
                hitResult = -1;
                break;
            case -5:
                if (actionIndex == 6) {
                    hitResult = -3;
                    break;
                }
                faceTarget(attacker);
                // On the ground, one of two flinch animations is picked at random; in the air, the
                // fighter is knocked down with spawnTable row 1. No damage is taken.
                if (depthOffset == 0) {
                    setState((byte) 3, (byte) 0, (byte) 0, 0);
                    actionIndex += GameUtil.random(2);
                    spareO = 4;
                } else {
                    setState((byte) 3, (byte) 0, (byte) 0, 0);
                    actionIndex = 5;
                    loadState(1);
                    spareO = 5;
                }
                setExtraFrames(attacker, 0, 0);
                hitResult = -1;
                break;
            case -4:
                if (actionIndex == 6) {
                    hitResult = -3;
                    break;
                }
                // Knockdown with row 1 and 15 frames of hit stop for this fighter only.
                setState((byte) 3, (byte) 0, (byte) 0, 0);
                actionIndex = 5;
                loadState(1);
                spareO = 5;
                setExtraFrames(attacker, 15, 0);
                break;
            case -3:
                if (actionIndex == 6) {
                    hitResult = -3;
                    break;
                }
                // Facing is set opposite to the attacker's facing, with no check of positions as
                // faceTarget does.
                flipMode = attacker.flipMode == 1 ? (byte) -1 : (byte) 1;
                setState((byte) 3, (byte) 0, (byte) 0, 0);
                actionIndex = 5;
                loadState(1);
                spareO = 5;
                setExtraFrames(attacker, 15, 0);
                break;
            case -2:
                if (actionIndex == 6) {
                    hitResult = -3;
                    break;
                }
                // Grab: the damage is stored but not applied, the fighter is held in animation 36
                // with reaction 8, which updateFlinch leaves alone, and duration is set to 100.
                hitResult = -2;
                flipMode = attacker.flipMode == 1 ? (byte) -1 : (byte) 1;
                setState((byte) 3, (byte) 0, (byte) 0, 0);
                actionIndex = 36;
                spareO = 8;
                duration = 100;
                setExtraFrames(attacker, 2, 2);
                break;
            case -1:
                if (actionIndex == 6) {
                    hitResult = -3;
                    break;
                }
                // No reaction and no damage.
                hitResult = -1;
                break;
            case 0:
                if (actionIndex == 6) {
                    hitResult = -3;
                    break;
                }
                // Reaction types 0 to 11 share one pattern: face the attacker, flinch or launch,
                // then set 2 frames of hit stop on both fighters.
                if (actionState == 5 && armored != 0) {
                    break;
                }
                faceTarget(attacker);
                if (depthOffset == 0) {
                    setState((byte) 3, (byte) 0, (byte) 0, 0);
                    actionIndex += GameUtil.random(2);
                    // On the ground, spawnTable row 0 gives the pushback; in the air the fighter
                    // falls with row 1.
                    loadState(0);
                    spareO = 4;
                } else {
                    setState((byte) 3, (byte) 0, (byte) 0, 0);
                    actionIndex = 5;
                    loadState(1);
                    spareO = 5;
                }
                setExtraFrames(attacker, 2, 2);
                break;
            case 1:
                if (actionIndex == 6) {
                    hitResult = -3;
                    break;
                }
                if (actionState == 5 && armored != 0) {
                    break;
                }
                faceTarget(attacker);
                setState((byte) 3, (byte) 0, (byte) 0, 0);
                // From here on, turnMode 1 launches with the spawnTable row equal to the reaction
                // type, while turnMode 0 always uses row 0.
                if (turnMode == 0) {
                    loadState(0);
                    spareO = 4;
                    setBounds(boundX, boundY, 0, 0, boundLeft, boundRight);
                } else if (turnMode == 1) {
                    actionIndex = 5;
                    loadState(1);
                    spareO = 5;
                }
                setExtraFrames(attacker, 2, 2);
                break;
            case 2:
                if (actionIndex == 6) {
                    hitResult = -3;
                    break;
                }
                if (actionState == 5 && armored != 0) {
                    break;
                }
                faceTarget(attacker);
                setState((byte) 3, (byte) 0, (byte) 0, 0);
                if (turnMode == 0) {
                    loadState(0);
                    spareO = 4;
                    setBounds(boundX, boundY, 0, 0, boundLeft, boundRight);
                } else if (turnMode == 1) {
                    actionIndex = 5;
                    loadState(2);
                    spareO = 5;
                }
                setExtraFrames(attacker, 2, 2);
                break;
            case 3:
                if (actionIndex == 6) {
                    hitResult = -3;
                    break;
                }
                if (actionState == 5 && armored != 0) {
                    break;
                }
                faceTarget(attacker);
                setState((byte) 3, (byte) 0, (byte) 0, 0);
                if (turnMode == 0) {
                    loadState(0);
                    spareO = 4;
                    setBounds(boundX, boundY, 0, 0, boundLeft, boundRight);
                } else if (turnMode == 1) {
                    actionIndex = 5;
                    loadState(3);
                    spareO = 5;
                }
                setExtraFrames(attacker, 2, 2);
                break;
            case 4:
                if (actionIndex == 6) {
                    hitResult = -3;
                    break;
                }
                if (actionState == 5 && armored != 0) {
                    break;
                }
                faceTarget(attacker);
                setState((byte) 3, (byte) 0, (byte) 0, 0);
                if (turnMode == 0) {
                    loadState(0);
                    spareO = 4;
                    setBounds(boundX, boundY, 0, 0, boundLeft, boundRight);
                } else if (turnMode == 1) {
                    actionIndex = 5;
                    loadState(4);
                    spareO = 5;
                }

                setExtraFrames(attacker, 2, 2);
                break;
            case 5:
                if (actionIndex == 6) {
                    hitResult = -3;
                    break;
                }
                if (actionState == 5 && armored != 0) {
                    break;
                }
                faceTarget(attacker);
                setState((byte) 3, (byte) 0, (byte) 0, 0);
                if (turnMode == 0) {
                    loadState(0);
                    spareO = 4;
                    setBounds(boundX, boundY, 0, 0, boundLeft, boundRight);
                } else if (turnMode == 1) {
                    actionIndex = 5;
                    loadState(5);
                    spareO = 5;
                }
                setExtraFrames(attacker, 2, 2);
                break;
            case 6:
                // Types 6 and 7 have no lying check, so they can also hit a fighter that is down.
                if (actionState == 5 && armored != 0) {
                    break;
                }
                faceTarget(attacker);
                setState((byte) 3, (byte) 0, (byte) 0, 0);
                if (turnMode == 0) {
                    loadState(0);
                    spareO = 4;
                    setBounds(boundX, boundY, 0, 0, boundLeft, boundRight);
                } else if (turnMode == 1) {
                    actionIndex = 5;
                    loadState(6);
                    spareO = 5;
                }
                setExtraFrames(attacker, 2, 2);
                break;
            case 7:
                if (actionState == 5 && armored != 0) {
                    break;
                }
                faceTarget(attacker);
                setState((byte) 3, (byte) 0, (byte) 0, 0);
                if (turnMode == 0) {
                    loadState(0);
                    spareO = 4;
                    setBounds(boundX, boundY, 0, 0, boundLeft, boundRight);
                } else if (turnMode == 1) {
                    actionIndex = 5;
                    loadState(7);
                    spareO = 5;
                }
                setExtraFrames(attacker, 2, 2);
                break;
            case 8:
                if (actionIndex == 6) {
                    hitResult = -3;
                    break;
                }
                if (actionState == 5 && armored != 0) {
                    break;
                }
                faceTarget(attacker);
                setState((byte) 3, (byte) 0, (byte) 0, 0);
                if (turnMode == 0) {
                    loadState(0);
                    spareO = 4;
                    setBounds(boundX, boundY, 0, 0, boundLeft, boundRight);
                } else if (turnMode == 1) {
                    actionIndex = 5;
                    loadState(8);
                    spareO = 5;
                }
                setExtraFrames(attacker, 2, 2);
                break;
            case 9:
                if (actionIndex == 6) {
                    hitResult = -3;
                    break;
                }
                if (actionState == 5 && armored != 0) {
                    break;
                }
                faceTarget(attacker);
                setState((byte) 3, (byte) 0, (byte) 0, 0);
                if (turnMode == 0) {
                    loadState(0);
                    spareO = 4;
                    setBounds(boundX, boundY, 0, 0, boundLeft, boundRight);
                } else if (turnMode == 1) {
                    actionIndex = 5;
                    loadState(9);
                    spareO = 5;
                }
                setExtraFrames(attacker, 2, 2);
                break;
            case 10:
                if (actionIndex == 6) {
                    hitResult = -3;
                    break;
                }
                if (actionState == 5 && armored != 0) {
                    break;
                }
                faceTarget(attacker);
                if (depthOffset == 0) {
                    setState((byte) 3, (byte) 0, (byte) 0, 0);
                    actionIndex += GameUtil.random(2);
                    loadState(10);
                    spareO = 4;
                } else {
                    setState((byte) 3, (byte) 0, (byte) 0, 0);
                    actionIndex = 5;
                    loadState(1);
                    spareO = 5;
                }
                setExtraFrames(attacker, 2, 2);
                break;
            case 11:
                if (actionIndex == 6) {
                    hitResult = -3;
                    break;
                }
                if (actionState == 5 && armored != 0) {
                    break;
                }
                faceTarget(attacker);
                setState((byte) 3, (byte) 0, (byte) 0, 0);
                if (turnMode == 0) {
                    loadState(0);
                    spareO = 4;
                    setBounds(boundX, boundY, 0, 0, boundLeft, boundRight);
                } else if (turnMode == 1) {
                    actionIndex = 5;
                    loadState(11);
                    spareO = 5;
                }
                setExtraFrames(attacker, 2, 2);
                break;
            default:
                break;
        }

        // Defense reduces the damage unless the hit penetrates
        if (penetrate) {
            hitDamage = damage;
        } else {
            // Defense is subtracted before the critical bonus. Example: damage 50 against defense
            // 10 + 5 gives 35, and a critical raises it to 35 + 17 = 52.
            hitDamage = (short) (damage - (defense[0] + defense[1]));
        }

        // Critical hit, add fifty percent
        if (critical) {
            hitDamage += hitDamage * 50 / 100;
        }
        // At least one point of damage
        if (hitDamage < 1) {
            // Damage below 1, even after defense, is raised to 1.
            hitDamage = 1;
        }

        // -1 and -3 skip both damage and the hit effect.
        switch (hitResult) {
            case 0:
                damageTaken = hitDamage;
                beCrit = critical;
                // In a frozen world the damage is recorded but hp does not change.
                if (!renderer.worldScreen.frozen) {
                    damage(-hitDamage);
                    showFloatNumber(hitDamage, critical);
                }
                // A hit that kills always turns into a knockdown, whatever reaction was picked
                // above; types not listed below keep that reaction. battleScreen.onDead is called
                // afterwards.
                if (isDead()) {
                    faceTarget(attacker);
                    // Rows match those of the turnMode 1 launches, except that types 0, 1, -3, -4
                    // and 10 use row 1, and -7 and 7 use row 7.
                    switch (type) {
                        case -7:
                        case 7:
                            setState((byte) 3, (byte) 0, (byte) 0, 0);
                            actionIndex = 5;
                            loadState(7);
                            spareO = 5;
                            break;
                        case -4:
                        case -3:
                        case 1:
                            setState((byte) 3, (byte) 0, (byte) 0, 0);
                            actionIndex = 5;
                            loadState(1);
                            spareO = 5;
                            break;
                        case 0:
                            setState((byte) 3, (byte) 0, (byte) 0, 0);
                            actionIndex = 5;
                            loadState(1);
                            spareO = 5;
                            break;
                        case 2:
                            setState((byte) 3, (byte) 0, (byte) 0, 0);
                            actionIndex = 5;
                            loadState(2);
                            spareO = 5;
                            break;
                        case 3:
                            setState((byte) 3, (byte) 0, (byte) 0, 0);
                            actionIndex = 5;
                            loadState(3);
                            spareO = 5;
                            break;
                        case 4:
                            setState((byte) 3, (byte) 0, (byte) 0, 0);
                            actionIndex = 5;
                            loadState(4);
                            spareO = 5;
                            break;
                        case 5:
                            setState((byte) 3, (byte) 0, (byte) 0, 0);
                            actionIndex = 5;
                            loadState(5);
                            spareO = 5;
                            break;
                        case 6:
                            setState((byte) 3, (byte) 0, (byte) 0, 0);
                            actionIndex = 5;
                            loadState(6);
                            spareO = 5;
                            break;
                        case 8:
                            setState((byte) 3, (byte) 0, (byte) 0, 0);
                            actionIndex = 5;
                            loadState(8);
                            spareO = 5;
                            break;
                        case 9:
                            setState((byte) 3, (byte) 0, (byte) 0, 0);
                            actionIndex = 5;
                            loadState(9);
                            spareO = 5;
                            break;
                        case 10:
                            setState((byte) 3, (byte) 0, (byte) 0, 0);
                            actionIndex = 5;
                            loadState(1);
                            spareO = 5;
                            break;
                        case 11:
                            setState((byte) 3, (byte) 0, (byte) 0, 0);
                            actionIndex = 5;
                            loadState(11);
                            spareO = 5;
                            break;
                    }
                    renderer.battleScreen.onDead(this);
                }
                break;
            // A grab records the damage for the slam in behaviour 15.
            case -2:
                damageTaken = hitDamage;
                beCrit = critical;
                break;
        }
        // Hit effects show for applied or stored damage. Sets 0 to 3 pick one of four effects at
        // random, set 4 uses effect 4, and other sets show none; aniData[0..2] give its position.
        if (hitResult == 0 || hitResult == -2) {
            switch (set) {
                case 0:
                case 1:
                case 2:
                case 3:
                    renderer.battleScreen.startEffect(GameUtil.random(4), attacker.flipMode, aniData[0], aniData[1], aniData[2]);
                    break;
                case 4:
                    renderer.battleScreen.startEffect(4, attacker.flipMode, aniData[0], aniData[1], aniData[2]);
                    break;
            }
        }
    }

    /** Turn towards the attacker, or towards the owner of a projectile */
    private void faceTarget(AnimatedSprite attacker) {
        // Attacker types 0 to 2 are faced directly; type 5 faces the attacker's prevSprite
        // instead. When the x values are equal, or for other types, the facing does not change.
        switch (attacker.spriteType) {
            case 0:
            case 1:
            case 2:
                if (attacker.posX < posX) {
                    flipMode = -1;
                    return;
                } else {
                    if (attacker.posX > posX) {
                        flipMode = 1;
                        return;
                    }
                }
                break;
            // Type 5 reads attacker.prevSprite, so that field must be set for such attackers.
            case 5:
                if (attacker.prevSprite.posX < posX) {
                    flipMode = -1;
                    return;
                } else {
                    if (attacker.prevSprite.posX > posX) {
                        flipMode = 1;
                    }
                }
                break;
        }
    }

    /** Load the motion of a hit reaction */
    public final void loadState(int stateIndex) {
        // Reads the six motion values from battleScreen.spawnTable[stateIndex].
        speedLeft = (short) renderer.battleScreen.spawnTable[stateIndex][0];
        speedTop = (short) renderer.battleScreen.spawnTable[stateIndex][1];
        speedForward = (short) renderer.battleScreen.spawnTable[stateIndex][2];
        speedRight = (short) renderer.battleScreen.spawnTable[stateIndex][3];
        speedBottom = (short) renderer.battleScreen.spawnTable[stateIndex][4];
        speedBack = (short) renderer.battleScreen.spawnTable[stateIndex][5];
        if (speedLeft < 0) {
            directionLeft = -1;
            speedLeft *= -1;
        } else {
            if (speedLeft > 0) {
                directionLeft = 1;
            } else {
                directionLeft = 0;
            }
        }
        // Mirrored by facing, as in setAction, so a positive row value pushes the fighter toward
        // its facing.
        directionLeft *= flipMode;
        if (speedBottom < 0) {
            directionTop = -1;
            speedBottom *= -1;
        } else {
            if (speedBottom > 0) {
                directionTop = 1;
            } else {
                directionTop = 0;
            }
        }
        // Motion and direction are applied right away; callers then set spareO to pick the
        // reaction.
        setBounds(speedLeft, speedTop, speedForward, speedRight, speedBottom, speedBack);
        setAnchor(directionLeft, directionTop);
    }

    /** Hit reaction: knockdown, fall, landing and getting up or dying */
    private void updateFlinch() {
        // Motion runs before the reaction check, so a falling fighter moves on the tick it lands.
        applyMotion();
        switch (spareO) {
            case 4:
                // too many hits in a row knock down
                if (comboCount > 9) {
                    // Ten or more hits in a row turn a standing flinch into a knockdown with row
                    // 1.
                    setState((byte) 3, (byte) 0, (byte) 0, 0);
                    actionIndex = 5;
                    loadState(1);
                    spareO = 5;
                    return;
                }
                // The flinch ends by standing once its animation finishes.
                if (finished) {
                    setState((byte) 0, (byte) 0, (byte) 0, 0);
                    return;
                }
                break;
            case 5:
                // Holds the last frame of the falling animation: rows of actionTable hold two
                // values per frame, so a row of length 8 holds frame 3.
                if (frameIndex == actionTable[actionSequence[actionIndex]].length / 2 - 1) {
                    frameTimer = 0;
                }
                if (depthOffset == 0) {
                    // On landing, effect 5 is started 30 px in front and the fighter lies down in
                    // animation 6, which onHit treats as immune for most reactions.
                    renderer.battleScreen.startEffect(5, (byte) -flipMode, posX + flipMode * 30, depthOffset, posY);
                    spareO = 6;
                    actionIndex = 6;
                    // boundY -2 slows the slide on the ground, and applyMotion stops it at 0.
                    // Example: boundX 6 gives slides of 6, 4 and 2, then none.
                    setBounds(boundX, -2, 0, 0, 0, 0);

                    frameIndex = 0;
                    frameTimer = 0;
                    return;
                }
                break;
            case 6:
                // Once the lying animation ends, a dead fighter enters state 4 and is handed to
                // battleScreen.pickUp and the HUD; a living one resets its combo and stands up.
                if (finished) {
                    if (isDead()) {
                        setState((byte) 4, (byte) 0, (byte) 0, 0);
                        renderer.battleScreen.pickUp(this);
                        renderer.hudScreen.showEffect(1, spriteName, (short) 1);
                        return;
                    }
                    comboCount = 0;
                    comboTimer = 0;
                    setState((byte) 0, (byte) 0, (byte) 0, 0);
                    // For spriteType 0, duration is set to 10.
                    if (spriteType == 0) {
                        duration = 10;
                    }
                }
                break;
            // Held by a grab: nothing changes here until another fighter changes the state.
            case 8:
                return;
        }
    }

    /** Roll attack power, hit data and critical for the current action */
    public final void prepareAttack() {
        // Example: attack 40 + 20 with power 150 gives 60 * 150 / 100 = 90, then
        // GameUtil.randomSpread(6) is added.
        spareShortY = (short) (attack[0] + attack[1]);
        spareShortY = (short) (spareShortY * spareShortX / 100);
        spareShortY += GameUtil.randomSpread(6);
        // spareR holds the hit data that battleScreen.lookupHits gives for the row's key spareL.
        spareR = renderer.battleScreen.lookupHits(spareL);
        // spareFlag holds the critical result, rolled once per call.
        if (GameUtil.random(100) < critical[0] + critical[1]) {
            spareFlag = true;
        } else {
            spareFlag = false;
        }
    }

    //data operating

    public final void setArrays(int[] maxHp, int[] hp, int[] maxSp, int[] sp, int[] baseDefense, int[] defense, int[] baseAttack, int[] attack, int[] baseCritical, int[] critical, byte[] moveSpeed) {
        // The arrays are shared by reference, so changes through either owner are seen by the
        // other.
        this.maxHp = maxHp;
        this.hp = hp;
        this.maxSp = maxSp;
        this.sp = sp;
        this.baseDefense = baseDefense;
        this.defense = defense;
        this.baseAttack = baseAttack;
        this.attack = attack;
        this.baseCritical = baseCritical;
        this.critical = critical;
        this.moveSpeed = moveSpeed;
    }

    /** load in/initialize character stats based on given values */
    public final void initStats(int[] aniData) {
        // aniData order: max hp, max inner power, attack, defense, critical.
        maxHp[0] = aniData[0];
        maxSp[0] = aniData[1];
        baseAttack[0] = aniData[2];
        baseDefense[0] = aniData[3];
        baseCritical[0] = aniData[4];

        // For the max and base arrays, slot [1] holds a copy of the base value; applyBuff 8 reads
        // maxSp[1].
        maxHp[1] = maxHp[0];
        maxSp[1] = maxSp[0];
        baseAttack[1] = baseAttack[0];
        baseDefense[1] = baseDefense[0];
        baseCritical[1] = baseCritical[0];

        // Current values start at their maxima or bases.
        hp[0] = maxHp[0];
        sp[0] = maxSp[0];
        attack[0] = baseAttack[0];
        defense[0] = baseDefense[0];
        critical[0] = baseCritical[0];

        //[1] are for temporary status modification
        hp[1] = 0;
        sp[1] = 0;
        attack[1] = 0;
        defense[1] = 0;
        critical[1] = 0;
    }

    /** Copy half of the stats of a given character */
    public final void copyHalfStats(Hero cloneTarget) {
        // Each base stat is halved by a right shift. Example: maxHp 301 gives 150.
        maxHp[0] = (short) (cloneTarget.maxHp[0] >> 1);
        maxSp[0] = (short) (cloneTarget.maxSp[0] >> 1);
        baseAttack[0] = (short) (cloneTarget.baseAttack[0] >> 1);
        baseDefense[0] = (short) (cloneTarget.baseDefense[0] >> 1);
        baseCritical[0] = (short) (cloneTarget.baseCritical[0] >> 1);

        //validate
        maxHp[0] = maxHp[0] < 1 ? 1 : maxHp[0];
        // Every halved stat is raised to at least 1, so a copy of a weak fighter still has 1 hp
        // and 1 of each stat.
        maxSp[0] = maxSp[0] < 1 ? 1 : maxSp[0];
        baseAttack[0] = baseAttack[0] < 1 ? 1 : baseAttack[0];
        baseDefense[0] = baseDefense[0] < 1 ? 1 : baseDefense[0];
        baseCritical[0] = baseCritical[0] < 1 ? 1 : baseCritical[0];

        maxHp[1] = maxHp[0];
        maxSp[1] = maxSp[0];
        baseAttack[1] = baseAttack[0];
        baseDefense[1] = baseDefense[0];
        baseCritical[1] = baseCritical[0];

        // Current values are halved from the source's current values, not from its maxima.
        hp[0] = (short) (cloneTarget.hp[0] >> 1);
        sp[0] = (short) (cloneTarget.sp[0] >> 1);
        attack[0] = (short) (cloneTarget.attack[0] >> 1);
        defense[0] = (short) (cloneTarget.defense[0] >> 1);
        critical[0] = (short) (cloneTarget.critical[0] >> 1);

        //validate
        hp[0] = hp[0] < 1 ? 1 : hp[0];
        sp[0] = sp[0] < 1 ? 1 : sp[0];
        attack[0] = attack[0] < 1 ? 1 : attack[0];
        defense[0] = defense[0] < 1 ? 1 : defense[0];
        critical[0] = critical[0] < 1 ? 1 : critical[0];

        //[1] are for temporary status modification
        hp[1] = 0;
        sp[1] = 0;
        attack[1] = 0;
        defense[1] = 0;
        critical[1] = 0;
    }

    // Modifiers and temporary effects

    /** Show a text popup above the character */
    public final void showText(String text, int life) {
        // The text goes into the first free popup (life below 1). When all five are busy it is
        // dropped.
        for (byte i = 0; i < popups.length; i++) {
            // The popup starts at posX, lifted by height and headOffset.
            if (popups[i].life < 1) {
                popups[i].setText(text, life, 0, -1, posX, posY - depthOffset - headOffset);
                // Only the popup just before it is checked. Example: new y 100 with previous y 90
                // is under 22 apart, so the previous popup moves to 78.
                if (i > 0) {
                    // push the previous popup up so they don't overlap
                    if (popups[i].y - popups[i - 1].y < 22) {
                        popups[i - 1].y = (short) (popups[i].y - 22);
                    }
                }
                break;
            }
        }
    }

    /** Initialize/show a damage popup */
    private void showFloatNumber(int value, boolean flashing) {
        // The first free slot is used; when all five are busy the number is not shown, and stacked
        // numbers are not spaced apart.
        for (int i = 0; i < popups.length; i++) {
            if (popups[i].life < 1) {

                popups[i].setNumber(value, 6, 0, -3, posX, posY - depthOffset - headOffset, flashing);
                break;
            }
        }
    }

    /** Change health, kept between zero and max */
    public final void damage(int amount) {
        // Pass a negative amount to hurt and a positive one to heal. Example: hp 30 and
        // damage(-45) gives 0.
        hp[0] += amount;
        hp[0] = hp[0] < 0 ? 0 : hp[0];
        hp[0] = hp[0] > maxHp[0] ? maxHp[0] : hp[0];
    }

    /** Change inner power, kept between zero and max */
    public final void changeSp(int amount) {
        // Example: sp 90 with max 100 and changeSp(25) gives 100.
        sp[0] += amount;
        sp[0] = sp[0] < 0 ? 0 : sp[0];
        sp[0] = sp[0] > maxSp[0] ? maxSp[0] : sp[0];
    }

    /** Apply the hits that belong to the current frame */
    public final void triggerHits(byte typeID) {
        // A typeID of -1 means the row has no hits.
        if (typeID > -1) {
            for (byte i = 0; i < spriteTables[typeID].length; i++) {
                // Entries fire only on an exact frame and tick match: [2] is the frame index and
                // [3] the frame timer.
                if (spriteTables[typeID][i][2] == frameIndex && spriteTables[typeID][i][3] == frameTimer) {
                    // Kind 0 is a damage hit; kind 1 is a buff hit whose entry [11] picks the
                    // receiver, 0 for this fighter and 1 for nextSprite.
                    switch (spriteTables[typeID][i][0]) {
                        //apply damage
                        case 0:
                            renderer.battleScreen.applyHit(this, this, spriteTables[typeID][i]);
                            break;
                        case 1:
                            if (spriteTables[typeID][i][11] == 0) {
                                renderer.battleScreen.applyBuffHit(this, this, spriteTables[typeID][i]);
                            } else if (spriteTables[typeID][i][11] == 1) {
                                renderer.battleScreen.applyBuffHit(this, nextSprite, spriteTables[typeID][i]);
                            }
                            break;
                    }
                }
            }
        }
    }

    /** Reduce remaining cooldown of actions */
    private void decayCooldowns() {
        // Slots at 0 stay at 0.
        for (int i = 0; i < cooldowns.length; i++) {
            if (cooldowns[i] > 0) {
                cooldowns[i]--;
            }
        }
    }

    /** Apply a buff or debuff by its index */
    public final void applyBuff(byte scaleType) {
        // A dead fighter only has its buffs cleared.
        if (isDead()) {
            clearBuffs();
            return;
        }

        if (scaleType == -1) {
            return;
        }

        // Each buff sets bit 1 << scaleType and restarts its timer from
        // battleScreen.buffDurations, so applying it again refreshes the duration.
        switch (scaleType) {
            case 0:
                buffFlags |= 1 << scaleType;
                buffTimers[scaleType] = renderer.battleScreen.buffDurations[scaleType];
                if (spriteType == 0) {
                    showText("中毒", 10);
                }
                break;
            case 1:
                // This only halves the current walking speed, once while the slow lasts;
                // setState(1) halves it again when walking starts while slowed. Example: speed 8
                // becomes 4.
                if (actionState == 1 && (buffFlags & 2) == 0) {
                    boundX = (short) (boundX * 50 / 100);
                    boundLeft = (short) (boundLeft * 50 / 100);
                }
                buffFlags |= 1 << scaleType;
                buffTimers[scaleType] = renderer.battleScreen.buffDurations[scaleType];
                if (spriteType == 0) {
                    showText("减速", 10);
                }
                break;
            case 2:
                buffFlags |= 1 << scaleType;
                buffTimers[scaleType] = renderer.battleScreen.buffDurations[scaleType];
                // Ailment 7 stays until updateBuffs clears it when the timer ends.
                ailment = 7;
                ailmentCount = 0;
                if (spriteType == 0) {
                    showText("眩晕", 10);
                }
                break;
            case 3:
                buffFlags |= 1 << scaleType;
                buffTimers[scaleType] = renderer.battleScreen.buffDurations[scaleType];
                showText("反向", 10);
                break;
            case 4:
                buffFlags |= 1 << scaleType;
                buffTimers[scaleType] = renderer.battleScreen.buffDurations[scaleType];
                showText("封技", 10);
                break;
            case 5:
                // The bonus is set only when the bit is off, so a repeat refreshes the time
                // without stacking. Example: attack 41 gives a bonus of 20.
                if ((buffFlags & 32) == 0) {
                    attack[1] = attack[0] >> 1;
                }
                buffFlags |= 1 << scaleType;
                buffTimers[scaleType] = renderer.battleScreen.buffDurations[scaleType];
                showText("攻击上升", 10);
                break;
            case 6:
                if ((buffFlags & 64) == 0) {
                    defense[1] = defense[0] >> 1;
                }
                buffFlags |= 1 << scaleType;
                buffTimers[scaleType] = renderer.battleScreen.buffDurations[scaleType];
                showText("防御上升", 10);
                break;
            case 7:
                // The +4 and +2 apply once while the bit is on; a fighter already walking gets the
                // new speed at once.
                if ((buffFlags & 128) == 0) {
                    moveSpeed[0] += 4;
                    moveSpeed[1] += 2;
                    if (actionState == 1) {
                        setBounds(moveSpeed[0], 0, 0, 0, moveSpeed[1], 0);
                    }
                }
                buffFlags |= 1 << scaleType;
                buffTimers[scaleType] = renderer.battleScreen.buffDurations[scaleType];
                showText("移动加速", 10);
                break;
            case 8:
                buffFlags |= 1 << scaleType;
                buffTimers[scaleType] = renderer.battleScreen.buffDurations[scaleType];
                // Fills inner power from maxSp[1], the copy of the maximum made by initStats.
                sp[0] = maxSp[1];
                showText("内力无限", 10);
                break;
            case 9:
                // Bit 512 has a timer but nothing else here.
                buffFlags |= 1 << scaleType;
                buffTimers[scaleType] = renderer.battleScreen.buffDurations[scaleType];
                break;
        }
    }

    /** Remove all buffs and debuffs */
    public final void clearBuffs() {
        // The speed bonus is undone only if its bit is still set, so moveSpeed goes back to its
        // earlier values.
        if ((buffFlags & 128) != 0) {
            moveSpeed[0] -= 4;
            moveSpeed[1] -= 2;
        }

        // Timers, ailment and status text are left as they are; only the bits and the attack and
        // defense bonuses are reset.
        buffFlags = 0;
        attack[1] = 0;
        defense[1] = 0;
    }

    /** Count down buffs and debuffs and apply poison */
    public final void updateBuffs() {
        // A dead fighter has its buffs cleared and nothing is counted down.
        if (isDead()) {
            clearBuffs();
            return;
        }

        //poison
        if ((buffFlags & 1) != 0) {
            // Each bit is checked before its timer is lowered, so ^= always clears that bit.
            if (--buffTimers[0] == 0) {
                buffFlags ^= 1;
            }
            // Damage falls on each timer value that is a multiple of 10, including the final 0.
            // Example: a duration of 35 hits at 30, 20, 10 and 0, for 80 damage in all.
            if (buffTimers[0] % 10 == 0) {
                hitDamage = 20;
                damage(-hitDamage);
                showFloatNumber(hitDamage, false);
                // Poison can kill. All buffs are cleared and the body is launched with spawnTable
                // row 1.
                if (isDead()) {
                    clearBuffs();
                    setState((byte) 3, (byte) 0, (byte) 0, 0);
                    actionIndex = 5;
                    loadState(1);
                    spareO = 5;
                }
            }
        }

        //slow
        if ((buffFlags & 2) != 0) {
            if (--buffTimers[1] == 0) {
                buffFlags ^= 2;
                // When the slow ends during a walk, the full walking speed is restored.
                if (actionState == 1) {
                    setBounds(moveSpeed[0], 0, 0, 0, moveSpeed[1], 0);
                }
            }
        }

        //dizzy
        if ((buffFlags & 4) != 0) {
            // While dizzy, ailmentCount is held at 0.
            ailmentCount = 0;
            if (--buffTimers[2] == 0) {
                buffFlags ^= 4;
                ailment = 0;
            }
        }

        //reverse
        if ((buffFlags & 8) != 0) {
            if (--buffTimers[3] == 0) {
                buffFlags ^= 8;
                // When reverse ends, the fighter registers with battleScreen again.
                renderer.battleScreen.register(this);
            }
        }

        //attack up
        if ((buffFlags & 32) != 0) {
            if (--buffTimers[5] == 0) {
                buffFlags ^= 32;
                attack[1] = 0;
            }
        }

        //defense up
        if ((buffFlags & 64) != 0) {
            if (--buffTimers[6] == 0) {
                buffFlags ^= 64;
                defense[1] = 0;
            }
        }

        //skills sealed
        if ((buffFlags & 16) != 0) {
            if (--buffTimers[4] == 0) {
                buffFlags ^= 16;
            }
        }

        //move speed up
        if ((buffFlags & 128) != 0) {
            // moveSpeed goes back down when the buff ends; a walk already in progress keeps its
            // speed until walking starts again.
            if (--buffTimers[7] == 0) {
                buffFlags ^= 128;
                moveSpeed[0] -= 4;
                moveSpeed[1] -= 2;
            }
        }

        //infinite inner power
        if ((buffFlags & 256) != 0) {
            if (--buffTimers[8] == 0) {
                buffFlags ^= 256;
            }
        }

        if ((buffFlags & 512) != 0) {
            if (--buffTimers[9] == 0) {
                buffFlags ^= 512;
            }
        }
    }

    /** Verify if character is dead */
    public final boolean isDead() {
        // Any hp below 1, including 0, counts as dead.
        if (hp[0] < 1) {
            return true;
        }
        return false;
    }

    /** Draw the shadow under the character */
    public final void drawShadow() {
        short[] bounds = getFrameRect((byte) 1);
        // Fills a full 360-degree arc 10 px high, the width of frame rect 1, just above posY.
        renderer.fillArcColor(4013373, bounds[0], posY - 5, bounds[2], 10, 0, 360);
    }

    public final void setDirection(byte direction) {
        dirIndex = direction;
        // aniTables[15 + direction] gives turnMode for that direction, so aniTables must be long
        // enough for every direction index.
        turnMode = aniTables[15 + dirIndex];
        // Changing direction also clears ailment and ailmentCount.
        resetFlags();
    }

    /**
     * Values are cast to byte: the first argument goes to this fighter and the second to the
     * attacker.
     */
    private void setExtraFrames(AnimatedSprite attacker, int self, int target) {
        extraFrames = (byte) self;
        attacker.extraFrames = (byte) target;
    }

    /** Count a hit from this attacker, false once it reached the action's limit */
    public final boolean canHitAgain(Hero attacker) {
        // Records are keyed by the argument's spriteType and spriteId, limited by this fighter's
        // spareM and cleared by this fighter's setAction.
        byte[] key = {attacker.spriteType, attacker.spriteId, 0};

        // Linear search; one record per key.
        for (int i = 0; i < hitList.size; i++) {
            byte[] item = (byte[]) hitList.get(i);

            if (key[0] == item[0] && key[1] == item[1]) {
                // Example with spareM 2: the first call stores count 1, the second raises it to 2,
                // and the third returns false.
                if (item[2] < spareM) {
                    item[2]++;
                    hitList.set(item, i);
                    return true;
                } else {
                    return false;
                }
            }
        }

        // A new key starts at 0; with spareM 0 the record is still stored but the call returns
        // false, so no hit is ever counted.
        if (key[2] < spareM) {
            key[2]++;
            hitList.add(key);
        } else {
            hitList.add(key);
            return false;
        }
        return true;
    }

    /** Reset hit counts */
    private void clearHitList() {
        hitList.clear();
    }

    public final boolean isBuffFree(byte immuneID) {
        // Bit ids above 15 do not fit the short flags.
        return (immuneFlags & 1 << immuneID) == 0;
    }

    /** Add immunity to an effect for this character */
    public final void setImmune(byte immuneID) {
        // The int result is cast back to short by the compound assignment.
        immuneFlags |= 1 << immuneID;
    }

    /** Begin projectile effect in front of the character */
    public final void startProjectile(byte type) {
        // The effect lasts 10 updateProjectile calls.
        bulletType = type;
        bulletTicks = 10;
        bulletFrame = 0;
        bulletTime = 0;
        // Facing left uses effect type + 8 and starts 35 px to the left; facing right starts 35 px
        // to the right.
        bulletX = posX;

        // facing left uses the mirrored effect
        if (flipMode == -1) {
            bulletType += 8;
            bulletX -= 35;
        } else {
            bulletX += 35;
        }
        // Drawn 10 px below the popup height.
        bulletY = (short) (posY - headOffset + 10);
    }

    /** Draw and animate the projectile effect */
    public final void updateProjectile() {
        // Does nothing after the 10 ticks set by startProjectile.
        if (bulletTicks > 0) {
            renderer.battleScreen.drawEffect(bulletType, bulletFrame, bulletX, bulletY);
            // effBytes rows hold two values per frame, the second being its duration in ticks.
            if (++bulletTime == renderer.effBytes[bulletType][bulletFrame * 2 + 1]) {
                bulletTime = 0;
                ++bulletFrame;
                // hold the last frame
                if (bulletFrame * 2 == renderer.effBytes[bulletType].length) {
                    bulletFrame--;
                }
            }
            // Example: a row of length 6 has 3 frames; after frame 2's time, bulletFrame becomes
            // 3, and since 3 * 2 equals 6 it goes back to 2.
            bulletTicks--;
        }
    }

    /**
     * Each hit raises the count; comboTimer 30 means 30 ticks without a hit reset it.
     */
    public final void addCombo() {
        comboCount++;
        // At the cap, the count stays at 10 and duration is set to 30.
        if (comboCount > 9) {
            comboCount = 10;
            duration = 30;
        }
        comboTimer = 30;
    }
}
