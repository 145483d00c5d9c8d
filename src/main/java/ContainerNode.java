/**
 * Groups child widgets and forwards painting, ticking, events and commands to them; ticking,
 * events and commands go only while the node is visible. Painting and ticking run first to last,
 * so later children draw on top, while events run last to first. Child positions are absolute: add
 * offsets a child by this node's position, and setX/setY shift every child by the move's delta
 * first. For example, a child at (5,3) added to a node at (100,40) sits at (105,43) and follows
 * later moves. The array starts at four slots and doubles when full.
 */
public class ContainerNode extends Widget {

  Widget[] children;
  int childCount;


  protected void paintSelf(Canvas canvas) {
    for (int i = 0; i < childCount; i++)
      children[i].render(canvas);
  }


  public TilePool tick(int time) {
    TilePool bounds = super.tick(time);
    if (visible)
      for (int i = 0; i < childCount; i++) {
        bounds = bounds.orElse(children[i].tick(time));
      }
    return bounds;
  }


  public void handleEvent(InputEvent event) {
    if (visible) {
      for (int i = childCount - 1; i >= 0; i--) {
        children[i].handleEvent(event);
      }
    }
  }


  public void sendCommand(int a, int b, int c) {
    if (visible)
      for (int i = 0; i < childCount; i++)
        children[i].sendCommand(a, b, c);
  }


  public void add(Widget child) {
    if (children == null) {
      children = new Widget[4];
      childCount = 0;
    } else if (childCount >= children.length) {
      // Double the capacity
      int i = children.length;
      int j = i << 1;
      Widget[] grown = new Widget[j];
      System.arraycopy(children, 0, grown, 0, i);
      children = grown;
    }
    children[childCount] = child;
    childCount++;
    child.setX(child.posX + posX);
    child.setY(child.posY + posY);
    child.parent = this;
  }


  public final void removeChild(int index) {
    if (index >= childCount)
      return;
    for (; index < childCount - 1; index++) {
      children[index] = children[index + 1];
    }
    childCount--;
    children[childCount] = null;
  }


  public final int indexOfChild(Widget child) {
    for (int i = 0; i < childCount; i++)
      if (children[i] == child)
        return i;
    return -1;
  }


  public void setX(int i) {
    int delta = i - posX;
    if (delta != 0) {
      for (int k = 0; k < childCount; k++) {
        Widget child = children[k];
        child.setX(child.posX + delta);
      }
    }
    super.setX(i);
  }


  public void setY(int i) {
    int delta = i - posY;
    if (delta != 0) {
      for (int k = 0; k < childCount; k++) {
        Widget child = children[k];
        child.setY(child.posY + delta);
      }
    }
    super.setY(i);
  }

}
