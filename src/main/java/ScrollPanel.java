public class ScrollPanel extends Widget {
   Widget child;

   public ScrollPanel() {
      this.setSize(5, 5);
   }

   /**
    * Paints the child only inside the part of the panel that also lies within the current clip.
    * The caller's clip is restored afterwards.
    */
   protected final void drawContents(Canvas canvas) {
      if (this.child != null) {
         int clipX = canvas.getClipX();
         int clipY = canvas.getClipY();
         int clipWidth = canvas.getClipWidth();
         int clipHeight = canvas.getClipHeight();
         int left = this.x;
         int top = this.y;
         int width = this.getWidth();
         int height = this.height;
         // Intersect the panel bounds with the current clip before painting the child.
         if (clipX > left) {
            width -= clipX - left;
            left = clipX;
         }

         // Trims the right edge to the clip. If the two do not overlap, the width can become zero
         // or negative.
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
         this.child.paint(canvas);
         canvas.setClip(clipX, clipY, clipWidth, clipHeight);
      }
   }

   public TilePool getChildAt(int index) {
      TilePool result = super.getChildAt(index);
      if (this.childrenEnabled && this.child != null) {
         result = result.orElse(this.child.getChildAt(index));
      }

      return result;
   }

   public void handleInput(InputEvent event) {
      if (this.childrenEnabled && this.child != null && this.contains(event.getEventType(), event.currentX(), event.currentY())) {
         this.child.handleInput(event);
      }

   }

   /**
    * With a null child, the fitting flags shrink the panel to zero. Otherwise the child is moved
    * to the panel edge and the panel takes the child's size.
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
            widget.setX(this.x);
            this.setWidth(widget.getWidth());
         }

         if (fitHeight) {
            widget.setY(this.y);
            this.setHeight(widget.height);
         }

         // Sets the parent link so the child knows which panel holds it.
         widget.parent = this;
      }
   }
   public final void setX(int newX) {
      int delta = newX - this.x;
      ScrollPanel panel = this;
      // Moves the child by the same amount so it keeps its offset inside the panel.
      if (delta != 0 && panel.child != null) {
         panel.child.setX(panel.child.x + delta);
      }

      super.setX(newX);
   }

   public final void setY(int newY) {
      int delta = newY - this.y;
      ScrollPanel panel = this;
      if (delta != 0 && panel.child != null) {
         panel.child.setY(panel.child.y + delta);
      }

      super.setY(newY);
   }
}
