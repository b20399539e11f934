/*
 * Drives computer-controlled characters each tick. steer runs a state machine kept in
 * hero.ailment, with hero.ailmentCount counting ticks spent in that state and
 * hero.frameTable[state] giving the state's byte parameters, whose first entry is its tick limit.
 * State 0 rolls weighted chances to pick attacks 1–6, idle 7, chase 8/9, patrol 10/11 or
 * keep-distance 12, and the movement helpers steer the hero toward or away from target inside the
 * bounds in worldScreen.bounds[0]. chooseState is a separate roll among attacks 1–6, animate walks
 * an Enemy2 along a fixed tile route, and tickCooldowns paces two kinds of popup. target must be
 * assigned before steer or the helpers run.
 */
package unnamed;

public final class MonsterBrain {
   /**
    * Ticks until a type-1 popup may show again; decremented and clamped at 0 by tickCooldowns, and
    * reset to 10 after a popup.
    */
   public byte spawnCooldown;
   /**
    * Same as spawnCooldown, but gates the type-0 popup.
    */
   public byte attackCooldown;
   // Patrol routes: each step is {tile coordinate to reach, direction 0=up 1=down 2=left 3=right}
   public final byte[][][] routeTable = new byte[][][]{{{24, 3}, {17, 1}, {15, 2}, {8, 0}, {24, 3}, {14, 1}, {15, 2}, {17, 1}, {24, 3}, {12, 0}, {15, 2}, {8, 0}}, {{15, 2}, {8, 0}, {24, 3}, {17, 1}, {15, 2}, {10, 0}, {24, 3}, {8, 0}, {15, 2}, {12, 1}, {24, 3}, {17, 1}}, {{17, 1}, {15, 2}, {8, 0}, {24, 3}, {14, 1}, {15, 2}, {17, 1}, {24, 3}, {12, 0}, {15, 2}, {8, 0}, {24, 3}}, {{8, 0}, {24, 3}, {17, 1}, {15, 2}, {10, 0}, {24, 3}, {8, 0}, {15, 2}, {12, 1}, {24, 3}, {17, 1}, {15, 2}}, {{38, 1}, {12, 0}}, {{32, 3}, {5, 2}}, {{13, 2}, {37, 3}}, {{41, 2}, {79, 3}}, {{14, 0}, {45, 1}}, {{38, 2}, {72, 3}}, {{76, 3}, {45, 2}}, {{3, 2}, {31, 3}}, {{40, 3}, {12, 2}}, {{14, 2}, {29, 3}}, {{33, 1}, {12, 0}}, {{23, 1}, {14, 0}}, {{13, 1}, {5, 0}}, {{22, 3}, {15, 2}}, {{32, 3}, {13, 2}}, {{27, 1}, {18, 0}}, {{48, 1}, {39, 0}}, {{13, 1}, {5, 0}}, {{18, 2}, {25, 3}}, {{20, 1}, {10, 0}}, {{18, 3}, {13, 2}}};
   /**
    * Last value from GameUtil.random(100); each branch compares it with running sums of weight
    * bytes.
    */
   public int roll;
   public MainCanvas game;
   /**
    * Read by every chasing, patrol and dodge decision but never assigned here, so it must be set
    * before steer is called.
    */
   public Hero target;

   public MonsterBrain(MainCanvas game) {
      this.game = game;
   }

   /**
    * Each call takes a fresh roll, so a second-level choice is independent of the roll that led to
    * it.
    */
   private void rollRandom() {
      this.roll = GameUtil.random(100);
   }

   /**
    * Acts only while the world is not frozen and the hero is in action state 0 or 1; any other
    * action state is left to finish.
    */
   public final void steer(Hero hero) {
      if (!this.game.worldScreen.frozen) {
         if (hero.actionState == 0 || hero.actionState == 1) {
            // Per-state rows: stepState reads [0] as the too-close x distance, [1] as the too-far
            // x distance, [2] as the y tolerance and [3] as the cooldown to store; row 0 supplies
            // the x and y margins for state 12.
            short[][] ranges = hero.frameData;
            int state = hero.ailment;
            byte[] params = hero.frameTable[state];
            switch(state) {
            case 0:
               // Pick the next behaviour from the weighted chances in params
               this.rollRandom();
               // params[0..3] are cumulative weights. For example, 40, 20, 20, 10 give rolls 0–39
               // attack, 40–59 idle, 60–79 chase and 80–89 patrol, and any higher roll falls
               // through to keep-distance; params[4] is not read.
               if (this.roll < params[0]) {
                  this.rollRandom();
                  // Attacks 1–6 are weighted by params[5..10] the same cumulative way.
                  if (this.roll < params[5]) {
                     hero.ailment = 1;
                  } else if (this.roll < params[5] + params[6]) {
                     hero.ailment = 2;
                  } else if (this.roll < params[5] + params[6] + params[7]) {
                     hero.ailment = 3;
                  } else if (this.roll < params[5] + params[6] + params[7] + params[8]) {
                     hero.ailment = 4;
                  } else if (this.roll < params[5] + params[6] + params[7] + params[8] + params[9]) {
                     hero.ailment = 5;
                  } else if (this.roll < params[5] + params[6] + params[7] + params[8] + params[9] + params[10]) {
                     hero.ailment = 6;
                  }

                  // Attacks still on cooldown fall back to the first one
                  if (hero.cooldowns[hero.ailment - 1] == -1 || hero.cooldowns[hero.ailment - 1] > 0) {
                     // Attack 1 is the fallback without its own cooldown being checked; a cooldown
                     // of -1 counts as unavailable just like a positive count.
                     hero.ailment = 1;
                  }

                  // The count restarts so the new state runs up to its own params[0] ticks.
                  hero.ailmentCount = 0;
                  return;
               } else if (this.roll < params[0] + params[1]) {
                  hero.ailment = 7;
                  hero.ailmentCount = 0;
                  return;
               } else if (this.roll < params[0] + params[1] + params[2]) {
                  this.rollRandom();
                  // params[11] weights horizontal-first chasing (8) against vertical-first chasing
                  // (9).
                  if (this.roll < params[11]) {
                     hero.ailment = 8;
                  } else {
                     hero.ailment = 9;
                  }

                  hero.ailmentCount = 0;
                  return;
               } else if (this.roll < params[0] + params[1] + params[2] + params[3]) {
                  this.rollRandom();
                  // params[12] weights horizontal patrol (10) against vertical patrol (11).
                  // facingLeft serves as the direction flag, and in both patrol states true means
                  // stepping toward negative x or y.
                  if (this.roll < params[12]) {
                     hero.ailment = 10;
                     if (hero.posX < this.target.posX) {
                        hero.facingLeft = true;
                     } else {
                        hero.facingLeft = false;
                     }
                  } else {
                     hero.ailment = 11;
                     if (hero.posY < this.target.posY) {
                        hero.facingLeft = true;
                     } else {
                        hero.facingLeft = false;
                     }
                  }

                  return;
               } else {
                  hero.ailment = 12;
                  hero.ailmentCount = 0;
                  // The hero faces the target's side only if the target is more than
                  // frameData[0][0] inside the matching bound. For example, with the left bound 0
                  // and a margin of 30, a target at 20 fails the first test; if the second test
                  // fails too, resetFlags runs.
                  if (hero.posX > this.target.posX && this.target.posX > this.game.worldScreen.bounds[0][0] + hero.frameData[0][0]) {
                     hero.facingLeft = true;
                     return;
                  } else if (hero.posX <= this.target.posX && this.target.posX < this.game.worldScreen.bounds[0][0] + this.game.worldScreen.bounds[0][2] - hero.frameData[0][0]) {
                     hero.facingLeft = false;
                     return;
                  } else {
                     hero.resetFlags();
                     return;
                  }
               }
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
               // States 1–6 share one approach-and-attack routine, each with its own params row
               // and frameData row.
               this.stepState(hero, params, ranges[state]);
               return;
            case 7:
               // Idle forces action state 0 and holds it for params[0] ticks.
               if (hero.actionState != 0) {
                  hero.setState((byte)0, (byte)0, (byte)0, 0);
               }

               if (hero.ailmentCount < params[0]) {
                  ++hero.ailmentCount;
                  return;
               }

               hero.resetFlags();
               return;
            case 8:
               // Closes the x gap until it is within params[1], then the y gap until it is within
               // params[2]; once both hold, the hero stops. The tick count still advances on every
               // path.
               if (hero.ailmentCount < params[0]) {
                  if (Math.abs(hero.posX - this.target.posX) > params[1]) {
                     this.moveHorizontally(hero);
                     this.faceTarget(hero);
                  } else if (Math.abs(hero.posY - this.target.posY) > params[2]) {
                     this.moveVertically(hero);
                  } else {
                     hero.setState((byte)0, (byte)0, (byte)0, 0);
                     hero.resetFlags();
                  }

                  ++hero.ailmentCount;
                  return;
               }

               hero.resetFlags();
               return;
            case 9:
               if (hero.ailmentCount < params[0]) {
                  // Same as state 8 with the axes taken in the opposite order.
                  if (Math.abs(hero.posY - this.target.posY) > params[2]) {
                     this.moveVertically(hero);
                  } else if (Math.abs(hero.posX - this.target.posX) > params[1]) {
                     this.moveHorizontally(hero);
                     this.faceTarget(hero);
                  } else {
                     hero.setState((byte)0, (byte)0, (byte)0, 0);
                     hero.resetFlags();
                  }

                  ++hero.ailmentCount;
                  return;
               }

               hero.resetFlags();
               return;
            case 10:
               if (hero.ailmentCount < params[0]) {
                  if (hero.actionState != 1) {
                     hero.setState((byte)1, (byte)0, (byte)0, 0);
                  }

                  // x moves one step per tick in the facing direction; at the exact left or right
                  // bound the hero switches to vertical patrol, choosing a y direction from the
                  // target's y. The bound test is an exact equality.
                  if (hero.facingLeft) {
                     hero.setAnchor((byte)(-1), (byte)0);
                     hero.setX((byte)-1);
                     if (hero.posX == this.game.worldScreen.bounds[0][0]) {
                        hero.ailment = 11;
                        if (hero.posY < this.target.posY) {
                           hero.facingLeft = false;
                           hero.setAnchor((byte)0, (byte)1);
                        } else {
                           hero.setAnchor((byte)(-1), (byte)(-1));
                           hero.facingLeft = true;
                        }
                     }
                  } else if (!hero.facingLeft) {
                     hero.setAnchor((byte)1, (byte)0);
                     hero.setX((byte)1);
                     if (hero.posX == this.game.worldScreen.bounds[0][0] + this.game.worldScreen.bounds[0][2]) {
                        hero.ailment = 11;
                        if (hero.posY < this.target.posY) {
                           hero.facingLeft = false;
                           hero.setAnchor((byte)0, (byte)1);
                        } else {
                           hero.setAnchor((byte)(-1), (byte)(-1));
                           hero.facingLeft = true;
                        }
                     }
                  }

                  ++hero.ailmentCount;
                  return;
               }

               hero.resetFlags();
               return;
            case 11:
               if (hero.ailmentCount < params[0]) {
                  if (hero.actionState != 1) {
                     hero.setState((byte)1, (byte)0, (byte)0, 0);
                  }

                  if (hero.facingLeft) {
                     // Mirrors state 10 on y using bounds[0][1] and bounds[0][3], switching back
                     // to horizontal patrol at either edge with an x direction taken from the
                     // target.
                     hero.setAnchor((byte)0, (byte)(-1));
                     if (hero.posY == this.game.worldScreen.bounds[0][1]) {
                        hero.ailment = 10;
                        if (hero.posX < this.target.posX) {
                           hero.facingLeft = false;
                           hero.setAnchor((byte)1, (byte)0);
                           hero.setX((byte)1);
                        } else {
                           hero.facingLeft = true;
                           hero.setAnchor((byte)(-1), (byte)0);
                           hero.setX((byte)-1);
                        }
                     }
                  } else if (!hero.facingLeft) {
                     hero.setAnchor((byte)0, (byte)1);
                     if (hero.posY == this.game.worldScreen.bounds[0][1] + this.game.worldScreen.bounds[0][3]) {
                        hero.ailment = 10;
                        if (hero.posX < this.target.posX) {
                           hero.facingLeft = false;
                           hero.setAnchor((byte)1, (byte)0);
                           hero.setX((byte)1);
                        } else {
                           hero.facingLeft = true;
                           hero.setAnchor((byte)(-1), (byte)0);
                           hero.setX((byte)-1);
                        }
                     }
                  }

                  ++hero.ailmentCount;
                  return;
               }

               hero.resetFlags();
               return;
            case 12:
               if (hero.ailmentCount < params[0]) {
                  // Within frameData[0][1] of the target's y, the hero dodges vertically.
                  // Otherwise it keeps moving on its facing side while within the x margin of the
                  // target and the target is clear of that bound; when neither applies it stops.
                  if (Math.abs(hero.posY - this.target.posY) < hero.frameData[0][1]) {
                     this.dodge(hero, hero.frameData[0]);
                  } else if (this.target.posX > this.game.worldScreen.bounds[0][0] + hero.frameData[0][0] && hero.facingLeft && hero.posX > this.target.posX - hero.frameData[0][0]) {
                     if (hero.actionState != 1) {
                        hero.setState((byte)1, (byte)0, (byte)0, 0);
                     }

                     hero.setAnchor((byte)-1, (byte)0);
                     this.faceTarget(hero);
                  } else if (this.target.posX < this.game.worldScreen.bounds[0][0] + this.game.worldScreen.bounds[0][2] - hero.frameData[0][0] && !hero.facingLeft && hero.posX < this.target.posX + hero.frameData[0][0]) {
                     if (hero.actionState != 1) {
                        hero.setState((byte)1, (byte)0, (byte)0, 0);
                     }

                     hero.setAnchor((byte)1, (byte)0);
                     this.faceTarget(hero);
                  } else {
                     hero.setState((byte)0, (byte)0, (byte)0, 0);
                     hero.resetFlags();
                  }

                  ++hero.ailmentCount;
                  return;
               }

               hero.resetFlags();
            }

         }
      }
   }

   /**
    * Checks run in a fixed order: y gap, then too close, then too far, then attack. For example,
    * with ranges {20, 60, 8, 30}, dx 80 and dy 4, the hero moves horizontally; at dx 40 it attacks
    * and its cooldown becomes 30.
    */
   private void stepState(Hero hero, byte[] params, short[] ranges) {
      if (hero.ailmentCount < params[0]) {
         if (Math.abs(hero.posY - this.target.posY) > ranges[2]) {
            this.moveVertically(hero);
            this.faceTarget(hero);
         } else if (Math.abs(hero.posX - this.target.posX) < ranges[0]) {
            this.alignToTarget(hero, ranges);
            this.faceTarget(hero);
         } else if (Math.abs(hero.posX - this.target.posX) > ranges[1]) {
            this.moveHorizontally(hero);
            this.faceTarget(hero);
         } else {
            // In range: start the attack and put it on cooldown
            this.faceTarget(hero);
            // params[1] is passed as the speed of the started action.
            setSpeedX(hero, (short)params[1]);
            // This per-attack cooldown is what steer state 0 and chooseState read to redirect the
            // hero to attack 1.
            hero.cooldowns[hero.ailment - 1] = ranges[3];
            hero.resetFlags();
         }

         ++hero.ailmentCount;
      } else {
         hero.resetFlags();
      }
   }

   private static void setSpeedX(Hero hero, short speed) {
      // The second argument is always 0 here.
      hero.startAction(speed, 0);
   }

   private void moveVertically(Hero hero) {
      // Switches to action state 1 only if needed, so an ongoing move is not restarted; the y step
      // is the sign of the gap and is 0 when aligned.
      if (hero.actionState != 1) {
         hero.setState((byte)1, (byte)0, (byte)0, 0);
      }

      if (hero.posY < this.target.posY) {
         hero.setAnchor((byte)0, (byte)1);
      } else if (hero.posY > this.target.posY) {
         hero.setAnchor((byte)0, (byte)-1);
      } else {
         hero.setAnchor((byte)0, (byte)0);
      }
   }

   private void moveHorizontally(Hero hero) {
      // The x counterpart of moveVertically: the step is the sign of the x gap, or 0 when aligned.
      if (hero.actionState != 1) {
         hero.setState((byte)1, (byte)0, (byte)0, 0);
      }

      if (hero.posX < this.target.posX) {
         hero.setAnchor((byte)1, (byte)0);
      } else if (hero.posX > this.target.posX) {
         hero.setAnchor((byte)-1, (byte)0);
      } else {
         hero.setAnchor((byte)0, (byte)0);
      }
   }

   private void alignToTarget(Hero hero, short[] ranges) {
      if (hero.actionState != 1) {
         hero.setState((byte)1, (byte)0, (byte)0, 0);
      }

      // Steps away from the target, except when the target is within ranges[0] of a bound, where
      // the step points away from that bound. For example, with the left bound 0 and ranges[0] 20,
      // a target at 10 always gives +1; equal x falls back to hero.flipMode.
      if (this.target.posX < this.game.worldScreen.bounds[0][0] + ranges[0]) {
         hero.setAnchor((byte)1, (byte)0);
      } else if (this.target.posX > this.game.worldScreen.bounds[0][0] + this.game.worldScreen.bounds[0][2] - ranges[0]) {
         hero.setAnchor((byte)-1, (byte)0);
      } else if (hero.posX < this.target.posX) {
         hero.setAnchor((byte)-1, (byte)0);
      } else if (hero.posX > this.target.posX) {
         hero.setAnchor((byte)1, (byte)0);
      } else {
         hero.setAnchor(hero.flipMode, (byte)0);
      }
   }

   private void dodge(Hero hero, short[] ranges) {
      if (hero.actionState != 1) {
         hero.setState((byte)1, (byte)0, (byte)0, 0);
      }

      // Steps +1 in y unless the target is at least ranges[1] below the top bound and is either
      // within ranges[1] of the bottom bound or below the hero, which gives -1. For example, with
      // top 0, height 200 and margin 30, a target at 20 gives +1, a target at 180 gives -1, and a
      // target at 100 gives -1 with the hero at 50 but +1 with the hero at 150.
      if (this.target.posY >= this.game.worldScreen.bounds[0][1] + ranges[1]) {
         if (this.target.posY > this.game.worldScreen.bounds[0][1] + this.game.worldScreen.bounds[0][3] - ranges[1]) {
            hero.setAnchor((byte)0, (byte)-1);
            return;
         }

         if (hero.posY < this.target.posY) {
            hero.setAnchor((byte)0, (byte)-1);
            return;
         }
      }

      hero.setAnchor((byte)0, (byte)1);
   }

   private void faceTarget(Hero hero) {
      int distance = this.target.posX - hero.posX;
      // A zero gap yields -1, not a neutral value.
      hero.setX((byte)(distance > 0 ? 1 : -1));
   }

   public final void chooseState(Hero hero) {
      // Row 13 holds cumulative weights for attacks 1–6. For example, 50, 30, 0, 0, 0, 0 give
      // rolls 0–49 attack 1 and 50–79 attack 2, while 80 and above call resetFlags and leave
      // ailment and ailmentCount unchanged.
      byte[] chances = hero.frameTable[13];
      this.rollRandom();
      if (this.roll < chances[0]) {
         hero.ailment = 1;
      } else if (this.roll < chances[0] + chances[1]) {
         hero.ailment = 2;
      } else if (this.roll < chances[0] + chances[1] + chances[2]) {
         hero.ailment = 3;
      } else if (this.roll < chances[0] + chances[1] + chances[2] + chances[3]) {
         hero.ailment = 4;
      } else if (this.roll < chances[0] + chances[1] + chances[2] + chances[3] + chances[4]) {
         hero.ailment = 5;
      } else {
         if (this.roll >= chances[0] + chances[1] + chances[2] + chances[3] + chances[4] + chances[5]) {
            hero.resetFlags();
            return;
         }

         hero.ailment = 6;
      }

      if (hero.cooldowns[hero.ailment - 1] == -1 || hero.cooldowns[hero.ailment - 1] > 0) {
         hero.ailment = 1;
      }

      hero.ailmentCount = 0;
   }

   public final void animate(Enemy2 enemy) {
      // enemy.animLoops selects the route and enemy.routeStep indexes its steps.
      byte[][] route = this.routeTable[enemy.animLoops];
      // Tile indices of the sprite's edges, using a 1-pixel inset and a 22-pixel extent. For
      // example, with tileSize 24, posX 24 gives 25/24 = 1 and 47/24 = 1, so the sprite is within
      // one column; posX 30 gives 1 and 2, so it straddles two.
      short leftTile = (short)((enemy.posX + 1) / this.game.worldScreen.tileSize);
      short rightTile = (short)((enemy.posX + 22 + 1) / this.game.worldScreen.tileSize);
      short topTile = (short)((enemy.posY + 1) / this.game.worldScreen.tileSize);
      short bottomTile = (short)((enemy.posY + 22 + 1) / this.game.worldScreen.tileSize);
      // Restarts movement along the current step whenever the enemy is not in action state 1:
      // direction 0 gives dy -1, 1 gives dy +1, 2 gives dx -1 and 3 gives dx +1.
      if (enemy.actionState != 1) {
         switch(route[enemy.routeStep][1]) {
         case 0:
            enemy.changeState((byte)1, (byte)0, (byte)-1);
            break;
         case 1:
            enemy.changeState((byte)1, (byte)0, (byte)1);
            break;
         case 2:
            enemy.changeState((byte)1, (byte)-1, (byte)0);
            break;
         case 3:
            enemy.changeState((byte)1, (byte)1, (byte)0);
         }
      }

      // Advance to the next route step once the sprite sits fully on the target tile
      switch(route[enemy.routeStep][1]) {
      case 0:
      case 1:
         // Vertical steps compare rows and horizontal steps compare columns, so a step's first
         // byte is a row for directions 0–1 and a column for 2–3; any other direction never
         // advances.
         if (topTile != bottomTile || topTile != route[enemy.routeStep][0]) {
            return;
         }
         break;
      case 2:
      case 3:
         if (leftTile != rightTile || leftTile != route[enemy.routeStep][0]) {
            return;
         }
         break;
      default:
         return;
      }

      ++enemy.routeStep;
      // Wrapping back to step 0 makes every route a closed loop.
      if (enemy.routeStep == route.length) {
         enemy.routeStep = 0;
      }

      // The next step's movement starts in the same tick the previous one completes.
      switch(route[enemy.routeStep][1]) {
      case 0:
         enemy.changeState((byte)1, (byte)0, (byte)-1);
         break;
      case 1:
         enemy.changeState((byte)1, (byte)0, (byte)1);
         break;
      case 2:
         enemy.changeState((byte)1, (byte)-1, (byte)0);
         break;
      case 3:
         enemy.changeState((byte)1, (byte)1, (byte)0);
      }

   }

   public final void tickCooldowns(Hero hero) {
      // Both timers run only while the hero is alive.
      if (!hero.isDead()) {
         --this.attackCooldown;
         --this.spawnCooldown;
         // Clamping keeps the byte at 0 instead of letting repeated decrements go negative.
         this.attackCooldown = (byte)(this.attackCooldown < 0 ? 0 : this.attackCooldown);
         this.spawnCooldown = (byte)(this.spawnCooldown < 0 ? 0 : this.spawnCooldown);
         // A popup needs the timer at 0 and a successful roll; the reset to 10 guarantees at least
         // ten ticks between popups of the same type.
         if (this.attackCooldown == 0 && this.game.battleScreen.rollChance(30)) {
            this.game.hudScreen.showPopup(hero, (byte)0);
            this.attackCooldown = 10;
         }

         if (this.spawnCooldown == 0 && this.game.battleScreen.rollSecondChance(30)) {
            this.game.hudScreen.showPopup(hero, (byte)1);
            this.spawnCooldown = 10;
         }

      }
   }
}
