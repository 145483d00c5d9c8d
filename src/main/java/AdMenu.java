/*
 * Builds and holds a paged link menu in static state. loadMenuData reads a table of four ids per
 * entry, parses the link list through loadLinks, and passes both to buildMenu. buildMenu makes one
 * Dialog2 page per non-null link, plus two single-message pages that share one heading. Afterwards
 * links and pages are parallel arrays with the same indices, while the id table stays indexed by
 * original entry. run opens selectedLink and sets currentPage to -1 if that fails; close resets
 * both indices and drops the pages and arrow images.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class AdMenu implements Runnable {

  /**
   * Clears currentPage when the URL could not be opened.
   */
  public void run() {
    if (!GameMidlet.openUrl(selectedLink)) {
      currentPage = -1;
    }
  }


  /**
   * Returns one slot per "!.!"-separated entry of stored string 5, or a single null slot when that
   * string is absent. A null slot yields no page.
   */
  private static String[] loadLinks() {
    String links = Screen.readString(5);
    String link;
    if (links == null) {
      return new String[] { null };
    }


    int separator;

    // Count the "!.!"-separated entries
    int count = 0;
    int start = 0;
    // A trailing separator adds no entry: "a!.!" counts 1, "a!.!b" counts 2, and "a!.!!.!b" counts
    // 3 with an empty middle. An empty string counts 0 and gives an empty array.
    while (start < links.length()) {

      count++;

      if ((separator = links.indexOf("!.!", start)) == -1)
        break;
      start = separator + "!.!".length();

    }

    String[] result = new String[count];

    start = 0;
    String language = Screen.readText(321);

    for (int i = 0; i < count; i++) {
      if ((separator = links.indexOf("!.!", start)) == -1) {
        separator = links.length();
      }

      // An empty segment becomes "nolink": in "a!.!!.!b" the second pass has start 4 and separator
      // 4.
      if (start < separator) {
        link = links.substring(start, separator);

        if ("none".equals(link)) {
          result[i] = null;
        } else if ("nolink".equals(link)) {
          result[i] = "nolink";
        } else {
          // Each missing parameter is appended as "&name=value", found by plain substring search
          // anywhere in the link. So "p=1" becomes "p=1&aid=4&clk=0&car=" plus stored string 2,
          // then "&lng=" and the language text.
          if (link.indexOf("aid=") == -1) {
            link = link + "&aid=" + 4;
          }
          if (link.indexOf("clk=") == -1) {
            link = link + "&clk=" + 0;
          }
          if (link.indexOf("car=") == -1) {
            link = link + "&car=" + Screen.readString(2);
          }
          if (link.indexOf("lng") == -1) {
            link = link + "&lng=" + language;
          }

          result[i] = link;
        }
      } else {
        result[i] = "nolink";
      }


      // A non-empty setting overrides the entry
      if ((link = Screen.getSetting("DCHOC-GMG-" + i)) != null && !link.equals("")) {
        link = link.trim();

        // A trimmed override of "none", or one equal to stored string 25, clears the slot so no
        // page is built at this index. Any other value replaces the parsed entry, even a "none"
        // one.
        if (link.equals("none") || link.equals(Screen.readString(25))) {
          link = null;
        }

        result[i] = link;
      }
      start = separator + "!.!".length();
    }

    return result;

  }


  static Image leftArrow = null;
  static Image rightArrow = null;
  static int animTime = 0;
  static Dialog2[] pages;
  static String[] links;
  static int savedPage = 0;
  static Dialog2 noLinkPage;
  static Dialog2 linkFailedPage;
  static String selectedLink;
  static int currentPage;
  static Dialog2 activePage;
  public static int activeIndex;
  static int confirmLinkId;
  private static int[][] menuData;
  static int pageCount;

  /**
   * Leaves the pages: both indices go back to 0 and the pages and arrows are dropped, as when
   * the screen ends.
   */
  public static void close() {
    activeIndex = 0;
    currentPage = 0;
    Screen.releaseMenuResources();
    activePage = null;
    pages = null;
    linkFailedPage = null;
    noLinkPage = null;
    leftArrow = null;
    rightArrow = null;
  }

  public static void loadMenuData() {

    // The data holds a signed entry count, then four big-endian ints per entry. They are stored by
    // column, so menuData[j] holds field j of every entry.
    byte[] data = Screen.readBytes(65560);


    ByteArrayInputStream input = new ByteArrayInputStream(data);
    DataInputStream stream = new DataInputStream(input);
    try {

      byte entryCount = stream.readByte();
      menuData = new int[4][entryCount];

      for (int i = 0; i < entryCount; i++) {
        for (int j = 0; j < 4; j++) {
          menuData[j][i] = stream.readInt();
        }
      }

      stream.close();
      input.close();
    } catch (IOException ioe) {}

    Screen.setupScene(34, 320, 0);


    String[] links = loadLinks();

    // Columns go in order 1, 3, 0, 2 as title text, title image, entry text and entry image ids.
    // buildMenu reads them by link position, so each link index needs a matching entry.
    buildMenu(menuData[1], menuData[3], menuData[0], menuData[2], links, 34, 5);
  }


  private static void buildMenu(int[] titleTextIds, int[] titleImageIds, int[] entryTextIds, int[] entryImageIds, String[] links, int firstSize, int secondSize) {

    String[] titles = new String[titleTextIds.length];
    Image[] titleImages = new Image[titleTextIds.length];
    String[] entryTexts = new String[titleTextIds.length];
    Image[] entryImages = new Image[titleTextIds.length];

    int index = 0;
    for (index = 0; index < titleTextIds.length; index++) {
      titles[index] = Screen.readText(titleTextIds[index]);
      titleImages[index] = Screen.loadImage(titleImageIds[index]);
      entryTexts[index] = Screen.readText(entryTextIds[index]);
      entryImages[index] = Screen.loadImage(entryImageIds[index]);
    }
    // Overwritten below with only the non-null links, in the same order as pages.
    AdMenu.links = links;


    pageCount = 0;
    for (index = 0; index < links.length; index++) {
      if (links[index] != null) {
        pageCount++;
      }
    }
    confirmLinkId = 34;


    // Room for the arrow icons when there is more than one item
    int arrowsWidth = 0;

    // With two or more pages, each link page is narrowed by both arrow widths plus 10; two arrows
    // 8 wide take 26 off the screen width.
    if (pageCount > 1) {

      leftArrow = Screen.loadImage(65558);
      rightArrow = Screen.loadImage(65559);

      arrowsWidth = leftArrow.getWidth() + rightArrow.getWidth() + 10;
    }

    AdMenu.links = new String[pageCount];
    pages = new Dialog2[pageCount];
    int itemIndex = 0;
    // itemIndex advances only on non-null links, so with slot 1 null, original slot 2 becomes page
    // 1. Its texts and images still come from slot 2.
    for (index = 0; index < links.length; index++) {
      if (links[index] != null) {
        AdMenu.links[itemIndex] = links[index];

        boolean showRight = false;


        Image titleImage = null;
        if (titleImages[index] != null) {
          titleImage = titleImages[index];
        }


        String title = null;
        if (titles[index] != null) {
          title = titles[index];
        }


        Image rightInfo = null;
        if (entryImages[index] != null) {
          rightInfo = entryImages[index];
          showRight = true;
        }


        String entryText = null;
        if (entryTexts[index] != null) {
          String text = entryTexts[index];
          entryText = text + Screen.getSuffix(2);
        }


        Dialog2 item = new Dialog2();
        // The last init argument is 1 exactly when an entry image exists. That case adds the image
        // as item 0 and the text as item 1; otherwise the text alone is item 0.
        item.init(1, 2, showRight ? 1 : 0);
        item.setTitle(title, titleImage, 1);

        if (rightInfo != null) {
          item.addItem(0, 1, null, new Image[] { rightInfo }, 0);
          item.addItem(1, 1, entryText, null, 0);
        } else {
          item.addItem(0, 1, entryText, null, 0);
        }


        item.pageActions[0] = 34;
        item.pageActions[1] = 5;

        item.setSize(Screen.getScreenWidth() - arrowsWidth, Screen.getScreenHeight(), false);

        pages[itemIndex] = item;
        itemIndex++;
      }
    }

    // Both message pages share this heading, hold one text item and one action, and use the full
    // screen width, unlike link pages.
    String heading = Screen.readText(46);

    linkFailedPage = new Dialog2();
    linkFailedPage.init(1, 1, 0);
    linkFailedPage.setTitle(heading, null, 1);
    linkFailedPage.addItem(0, 1, Screen.readText(322), null, 0);
    linkFailedPage.pageActions[0] = 1;
    linkFailedPage.setSize(Screen.getScreenWidth(), Screen.getScreenHeight(), false);


    noLinkPage = new Dialog2();
    noLinkPage.init(1, 1, 0);
    noLinkPage.setTitle(heading, null, 1);
    noLinkPage.addItem(0, 1, Screen.readText(323), null, 0);
    noLinkPage.pageActions[0] = 1;
    noLinkPage.setSize(Screen.getScreenWidth(), Screen.getScreenHeight(), false);

  }

}
