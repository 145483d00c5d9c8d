/**
 * Runs one numbered screen action at a time against static state that the caller sets beforehand:
 * the player, the buff, the origin, the sprites and the action type. handleAction stores the id
 * and dispatches on it. Cases may add or stop buffs on the player, clamp or tint the player, or
 * draw overlays around the origin or the player. Most drawing cases follow the same canvas order:
 * acquire the canvas, beginDraw, clip to 1024 by 1024, paint, then endDraw. getDirectionBuffId
 * turns the player's parent value into the buff id that case 108 adds.
 */
public final class GameScreen {
   /**
    * Filled lazily from Assets2.getEncoder() by cases 136 and 137. Case 103 passes it to
    * paintTimer as it stands, so it is null there until one of those cases has run.
    */
   static NumberEncoder overlayRenderer;
   static Sprite cursorSprite;
   static int cursorFrame;
   static Sprite markerSprite;
   static int markerFrame;

   /**
    * Anchor point for the icon, header, countdown and direction drawing. The caller sets it before
    * handleAction, and case 136 shifts originY by 25 in place.
    */
   static int originX;
   static int originY;
   static Sprite iconSprite;
   /**
    * Read only by case 102 to decide whether the icon is lifted. It is separate from actionId,
    * which holds the dispatched id.
    */
   static int actionType;
   private static int actionId;
   static Game game;
   static Actor player;
   static TimedAction buff;

   /**
    * Runs one screen action against the current player and buff. Any exception is caught
    * and printed, so a failing action never reaches the caller. Unknown ids and ids whose
    * condition fails do nothing.
    */
   public static void handleAction(int action) {
      /*
       * Process a game screen action.  The action ID selects which
       * operation to perform.
       */
      try {
         actionId = action;
         // The buff and player are copied into locals, so each case works on the pair captured
         // when the call began.
         TimedAction current = buff;
         Actor actor = player;

         switch(actionId) {
         case 100:
            actor.addAction(current);
            return;
         case 101:
            // Stops by the buff's action type rather than by the buff object.
            actor.stopAction(current.getActionType());
            return;
         case 102:
            // The icon's frame follows the buff's elapsed time.
            iconSprite.setFrame(current.getElapsed());
            if (actionType == 133) {
               // For action type 133 the icon moves up by half a header row, e.g. a row height of
               // 20 draws it 10 pixels higher.
               iconSprite.setPosition(originX, originY - (Assets.getHeaderRowHeight() >> 1));
               return;
            }
            iconSprite.setPosition(originX, originY);
            return;
         case 103: {
            Canvas canvas = Screen.acquireCanvas();
            if (actor.hasTarget()) {
               canvas.beginDraw();
               canvas.setClip(1024, 1024);
               Assets.paintTimer(canvas.getGraphics(), originX, originY, overlayRenderer, actor.getTargetId());
               canvas.endDraw();
               return;
            }
            break;
         }
         case 104:
            actor.setTint(-7303168);
            return;
         case 105:
            actor.setTint(-8355712);
            return;
         case 106:
            return;
         case 108:
            actor.addAction(BuffManager.findBuff(getDirectionBuffId(actor)));
            return;
         case 111: {
            TimedAction added = actor.addAction(BuffManager.findBuff(139));
            // Keeps the longer of the buff duration and the controller timeout, so 30 and 50 give
            // 50. Outside a level transition the duration becomes -1 instead.
            int duration = Math.max(current.getDuration(), StateController.getTimeout());
            if (!LevelFlow.isTransitioning()) {
               duration = -1;
            }

            added.setDuration(duration);
            return;
         }
         case 112: {
            // Elapsed time is reset first, then the actor is clamped into the camera's min and max
            // box. X and Y are clamped independently, so an actor past a corner lands on that
            // corner.
            current.setElapsed(0);
            Camera view = game.getCamera();
            float minX = view.getMinX();
            float maxX = view.getMaxX();
            float minY = view.getMinY();
            float maxY = view.getMaxY();
            if (actor.getX() < minX) {
               actor.setX(minX);
            } else if (actor.getX() > maxX) {
               actor.setX(maxX);
            }

            if (actor.getY() < minY) {
               actor.setY(minY);
               return;
            }

            if (actor.getY() > maxY) {
               actor.setY(maxY);
               return;
            }
            break;
         }
         case 113:
            // The new buff 108 takes the actor's lane value as its duration.
            actor.addAction(BuffManager.findBuff(108)).setDuration(actor.getLane());
            return;
         case 125: {
            Camera view = game.getCamera();
            // Actor size is in 32-pixel tiles. The box reaches 16 pixels past the actor on every
            // side, so a 2-tile width of 64 pixels is drawn toIntX(64) + 32 wide, starting 16
            // pixels left of the actor.
            float width = actor.getWidth() * 32.0F;
            float height = actor.getHeight() * 32.0F;
            Canvas canvas = Screen.acquireCanvas();
            canvas.beginDraw();
            canvas.setClip(1024, 1024);
            Assets.paintSliceBox(canvas, cursorSprite, false, cursorFrame, view.toScreenX(actor.getX()) - 16, view.toScreenY(actor.getY()) - 16, Camera.toIntX(width) + 16 + 16, Camera.toIntY(height) + 16 + 16);
            canvas.endDraw();
            return;
         }
         case 131: {
            int range;
            // Only a positive cost draws the marker box; the actor itself is drawn either way.
            if ((range = actor.getCost()) > 0) {
               Camera view = game.getCamera();
               // The box grows by range tiles on every side. With range 1 and a 2-tile-wide actor,
               // it starts 32 pixels left of the actor and spans (2 + 2) * 32 = 128 pixels.
               float left = actor.getX() - range * 32.0F;
               float top = actor.getY() - range * 32.0F;
               float width = (actor.getWidth() + (range << 1)) * 32.0F;
               float height = (actor.getHeight() + (range << 1)) * 32.0F;
               Canvas canvas = Screen.acquireCanvas();
               canvas.beginDraw();
               canvas.setClip(1024, 1024);
               Assets.paintSliceBox(canvas, markerSprite, false, markerFrame, view.toScreenX(left), view.toScreenY(top), Camera.toIntX(width), Camera.toIntY(height));
               canvas.endDraw();
            }

            actor.draw(Screen.acquireCanvas());
            return;
         }
         case 135: {
            Canvas canvas = Screen.acquireCanvas();
            canvas.beginDraw();
            canvas.setClip(1024, 1024);
            // Centres the header on the origin by subtracting half its width and half a row
            // height.
            Assets.paintHeader(canvas.getGraphics(), originX - (Assets.getHeaderWidth() >> 1), originY - (Assets.getHeaderRowHeight() >> 1));
            canvas.endDraw();
            return;
         }
         case 136:
            // Nothing is drawn until the buff has some elapsed time.
            if (current.getElapsed() > 0) {
               originY -= 25;
               int slot = current.getSlotIndex();
               if (overlayRenderer == null) {
                  overlayRenderer = Assets2.getEncoder();
               }

               // The text rises by offset as the buff runs. MathUtil.scale computes offset over
               // the 0 to 50 range from the buff's elapsed time and duration.
               int offset = MathUtil.scale(0, 50, current.getElapsed(), current.getDuration());
               Canvas canvas = Screen.acquireCanvas();
               canvas.beginDraw();
               canvas.setClip(1024, 1024);
               // player.getHeight() << 5 >> 1 is half the player's height in pixels. A height of 2
               // gives 32. Case 136 also moves originY up 25 for the rest of this call
               // (fireRepeat sets the origin again before each call).
               overlayRenderer.encodeCountdown(slot, originX, originY - offset - (player.getHeight() << 5 >> 1), 33);
               canvas.endDraw();
               return;
            }
            break;
         case 137:
            if (current.getElapsed() > 0) {
               int slot = current.getSlotIndex();
               if (overlayRenderer == null) {
                  overlayRenderer = Assets2.getEncoder();
               }

               int offset = MathUtil.scale(0, 50, current.getElapsed(), current.getDuration());
               // Same placement as case 136, but without the 25-pixel lift and without its own
               // begin and end draw.
               overlayRenderer.encodeWithSuffix(slot, originX, originY - offset - (player.getHeight() << 5 >> 1), 33, true);
               return;
            }
            break;
         case 139:
            actor.addAction(BuffManager.findBuff(140));
            // Only the first run, while GameConfig is still off, enables it and requests the call
            // message. Later runs only add buff 140.
            if (!GameConfig.isEnabled()) {
               GameConfig.setEnabled(true);
               GameEngine.requestCallMessage();
               return;
            }
            break;
         case 141: {
            // Draws a direction icon around the origin, pointing from the actor toward the camera position.
            Camera view = game.getCamera();
            int actorX = (int)actor.getX();
            int actorY = (int)actor.getY();
            int angle;
            // The actor-to-camera angle is shifted by 120 degrees and split into six 60-degree
            // sectors. An angle of 0 gives (0 + 120) % 360 / 60 = 2, which picks icon 5; an angle
            // of 200 gives sector 5, which falls to icon 2.
            int sector = ((angle = TrigMath.atan2Degrees((int)view.getX() - actorX, (int)view.getY() - actorY)) + 120) % 360 / 60;
            int iconIndex;
            switch(sector) {
            case 0:
               iconIndex = 3;
               break;
            case 1:
               iconIndex = 4;
               break;
            case 2:
               iconIndex = 5;
               break;
            case 3:
               iconIndex = 0;
               break;
            case 4:
               iconIndex = 1;
               break;
            default:
               iconIndex = 2;
            }

            Canvas canvas = Screen.acquireCanvas();
            // In states 17, 9, 8, 22, 21, 6, 13 and 1 no direction icon is drawn.
            if (LevelFlow.getState() != 17 && LevelFlow.getState() != 9 && LevelFlow.getState() != 8 && LevelFlow.getState() != 22 && LevelFlow.getState() != 21 && LevelFlow.getState() != 6 && LevelFlow.getState() != 13 && LevelFlow.getState() != 1) {
               Sprite icon = LevelFlow.getIcons()[iconIndex];
               int radius;
               // The radius is held in fixed point: 48 in state 4, 40 in state 11, 32 in state 25
               // and 16 otherwise.
               if (LevelFlow.getState() == 4) {
                  radius = TrigMath.intToFixed(48);
               } else if (LevelFlow.getState() == 11) {
                  radius = TrigMath.intToFixed(40);
               } else if (LevelFlow.getState() == 25) {
                  radius = TrigMath.intToFixed(32);
               } else {
                  radius = TrigMath.intToFixed(16);
               }

               // Places the icon on a circle of that radius around the origin, along the same
               // angle. The fixed-point cos and sin products are turned back into whole pixels.
               int offsetX = TrigMath.fixedToInt(TrigMath.mulFixed(TrigMath.cosDegrees(angle), radius));
               int offsetY = TrigMath.fixedToInt(TrigMath.mulFixed(TrigMath.sinDegrees(angle), radius));
               icon.draw(canvas.getGraphics(), originX + offsetX, originY + offsetY);
            }
            break;
         }
         default:
            break;
         }

         return;
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Used by case 108. Parent values 18 to 26 each select one buff id from 114 to 122, not in
    * running order (18 gives 114, 19 gives 118). Any other value gives 113.
    */
   public static int getDirectionBuffId(Actor actor) {
      /*
       * Map the actor's state value to the id of the buff to apply.
       */
      int state = actor.getParent();
      int buffId = 0;
      switch(state) {
      case 18:
         buffId = 114;
         break;
      case 19:
         buffId = 118;
         break;
      case 20:
         buffId = 116;
         break;
      case 21:
         buffId = 120;
         break;
      case 22:
         buffId = 122;
         break;
      case 23:
         buffId = 121;
         break;
      case 24:
         buffId = 115;
         break;
      case 25:
         buffId = 119;
         break;
      case 26:
         buffId = 117;
         break;
      default:
         buffId = 113;
      }

      return buffId;
   }
}
