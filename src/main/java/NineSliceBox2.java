/**
 * Draws a sprite frame as a box that stretches horizontally: a left edge, a repeated middle slice
 * and a right edge, all at a fixed height. The drawn bounds come from collision box 1, or from the
 * whole frame if that box is absent. The middle slice comes from box 0; without it the middle
 * third plus the remainder is used, so a 32-wide frame gets a 12-wide middle starting 10 in. paint
 * skips boxes that are off the clip and widens requests too narrow for both edges. It applies
 * alignment bits 1, 8, 2 and 0x20 and clips the last middle tile. For example, a 25-wide middle
 * with 10-wide slices draws 3 tiles.
 */
public final class NineSliceBox2 extends ScreenBase {
  public NineSliceBox2(Sprite sprite) {
    super(sprite);
    this.sprite.setFrame(0);
    Dimensions sliceBox = this.sprite.getBox(0);
    Dimensions frameBox = this.sprite.getBox(1);
    Sprite frames = this.sprite;

    // Box 1 gives the drawn bounds; without it the whole frame is used
    if (frameBox == null) {
      originX = -frames.getOriginX();
      originY = -frames.getOriginY();
      width = frames.getFrameWidth();
      boxHeight = frames.getFrameHeight();
      leftEdge = 0;
      rightSpan = 0;
    } else {

      originX = frameBox.x;
      originY = frameBox.y;
      width = frameBox.width;
      boxHeight = frameBox.height;

      leftEdge = frames.getOriginX() + originX;
      rightSpan = frames.getFrameWidth() - leftEdge - width;
    }
    // Box 0 marks the stretchable middle slice
    if (sliceBox != null) {
      centerX = sliceBox.x;
      centerWidth = sliceBox.width;
    } else {
      System.err.println("[WARNING] NineSliceBox() No slicing collision box found in animation.");

      int third = width / 3;
      centerX = originX + third;
      centerWidth = third + width % 3;
    }
    leftWidth = centerX - originX;
    rightWidth = originX + width - (centerX + centerWidth);
  }




  protected final void paint(Canvas g) {

    Clip.beginClip(g);

    int left = posX;
    int top = posY;
    int drawWidth = width();
    int drawHeight = boxHeight;

    boolean onScreen = Clip.clipRect(g, left, top, drawWidth, drawHeight);

    Clip.endClip(g);

    if (!onScreen) {
      return;
    }


    int middleWidth = drawWidth - leftWidth - rightWidth;

    if (middleWidth < 0) {
      drawWidth -= middleWidth;
      middleWidth = 0;
    }


    Sprite frames = sprite;

    if ((alignment & 1) != 0)
      left -= drawWidth >> 1;
    else if ((alignment & 8) != 0)
      left -= drawWidth;
    if ((alignment & 2) != 0)
      top -= drawHeight >> 1;
    else if ((alignment & 0x20) != 0)
      top -= drawHeight;


    // Repeat the middle slice until the middle width is covered
    int tiles = 1;

    int tileWidth = centerWidth;
    int segment = middleWidth;
    if (middleWidth > tileWidth) {
      segment = tileWidth;
      tiles = middleWidth / tileWidth + (middleWidth % tileWidth > 0 ? 1 : 0);
    }

    int tileX = left + leftWidth;

    for (int j = 0; j < tiles; j++) {

      if (j == tiles - 1) {
        Clip.clipX(g, left + leftWidth, middleWidth);
      }


      Clip.clipX(g, tileX, segment);
      frames.drawAt(tileX - centerX, top - originY);
      Clip.endClip(g);
      tileX += segment;
    }

    Clip.endClip(g);


    // Left edge
    if (Clip.clipX(g, left - leftEdge, leftEdge + leftWidth)) {
      frames.drawAt(left - originX, top - originY);
    }
    Clip.endClip(g);


    // Right edge
    int rightX = left + drawWidth - rightWidth;


    if (Clip.clipX(g, rightX, rightWidth + rightSpan)) {
      frames.drawAt(left - originX - width + rightWidth + drawWidth - rightWidth, top - originY);
    }
    Clip.endClip(g);

  }
  private int centerX;
  private int centerWidth;

  public final int getWidth() {
    return leftWidth + rightWidth;
  }
  private int originX;
  private int originY;
  private int width;
  private int boxHeight;


  public final int getHeight() {
    return boxHeight;
  }
  private int leftWidth;
  private int rightWidth;


  public final int getMaxWidth() {
    return Screen.getScreenWidth() << 1;
  }
  private int leftEdge;


  public final int getMaxHeight() {
    return boxHeight;
  }
  private int rightSpan;

}
