/**
 * Holds one child widget and paints it clipped to the panel's bounds within the current clip.
 * Ticks, and input events that fall inside the panel, are passed through to the child. Moving the
 * panel moves the child by the same amount, and setChild can size the panel to fit the child.
 */
public class ScrollPanel extends Widget {
   Widget child;

   public ScrollPanel() {
      // Starts at 5 by 5 until setChild resizes it.
      this.setSize(5, 5);
   }

   protected void paintSelf(Canvas canvas) {
      if (this.child != null) {
         int clipX = canvas.getClipX();
         int clipY = canvas.getClipY();
         int clipWidth = canvas.getClipWidth();
         int clipHeight = canvas.getClipHeight();
         int left = this.posX;
         int top = this.posY;
         int width = this.getWidth();
         int height = this.height;
         // Intersect the panel bounds with the current clip before painting the child.
         if (clipX > left) {
            // For example, a clip starting at 10 with the panel at 0 and width 50 leaves left at
            // 10 and width at 40.
            width -= clipX - left;
            left = clipX;
         }

         if (clipX + clipWidth < left + width) {
            width = clipX + clipWidth - left;
         }

         if (clipY > top) {
            height -= clipY - top;
            top = clipY;
         }

         if (clipY + clipHeight < top + height) {
            height = clipY + clipHeight - top;
         }

         canvas.setClip(left, top, width, height);
         this.child.render(canvas);
         // Restores the caller's clip so that later painting uses it unchanged.
         canvas.setClip(clipX, clipY, clipWidth, clipHeight);
      }
   }

   public TilePool tick(int index) {
      TilePool result = super.tick(index);
      if (this.enabled && this.child != null) {
         // The child's result is combined with the panel's own through orElse, and only while the
         // panel is enabled.
         result = result.orElse(this.child.tick(index));
      }

      return result;
   }

   public void handleEvent(InputEvent event) {
      // Events reach the child only while enabled, and only when the event's position hits the
      // panel.
      if (this.enabled && this.child != null && this.isHit(event.getEventType(), event.currentX(), event.currentY())) {
         this.child.handleEvent(event);
      }

   }

   /**
    * A fit flag moves the child to the panel's edge on that axis and makes the panel take the
    * child's size. With a null child, a fit flag shrinks that dimension to 0. Only a non-null
    * child gets this panel as its parent.
    */
   public final void setChild(Widget widget, boolean fitWidth, boolean fitHeight) {
      this.child = widget;
      if (widget == null) {
         if (fitWidth) {
            this.setWidth(0);
         }

         if (fitHeight) {
            this.setHeight(0);
         }

      } else {
         if (fitWidth) {
            widget.setX(this.posX);
            this.setWidth(widget.getWidth());
         }

         if (fitHeight) {
            widget.setY(this.posY);
            this.setHeight(widget.height);
         }

         widget.parent = this;
      }
   }
   public final void setX(int newX) {
      // The child moves by the change in x before the panel itself, so their offset is kept; a
      // zero change skips the move.
      int delta = newX - this.posX;
      ScrollPanel panel = this;
      if (delta != 0 && panel.child != null) {
         panel.child.setX(panel.child.posX + delta);
      }

      super.setX(newX);
   }

   public final void setY(int newY) {
      int delta = newY - this.posY;
      ScrollPanel panel = this;
      if (delta != 0 && panel.child != null) {
         panel.child.setY(panel.child.posY + delta);
      }

      super.setY(newY);
   }
}
