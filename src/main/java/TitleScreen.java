/*
 * Runs the title sequence as a small state machine held in the byte field state, which render and
 * handleKey both switch on: 1 loading, 2 intro movie, 3 main menu, 4 help, 5 volume settings, 7
 * scrolling story, 8 wait for a key, 9 about, 10 save list, 12 recommendation list, 13 exit
 * screen. Callers must run startLoading before enterMenu, because enterMenu writes progress into
 * the loader that startLoading creates and then drops it. enterMenu loads the movie, background,
 * arrow strip, story and music, then moves to state 2 or 3. From there handleKey changes state on
 * input and render advances timed effects before drawScreen paints the current state. The static
 * helpers for falling petals, the animated volume bars and volume keys keep their state in static
 * fields, so other screens can share them.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class TitleScreen
{
  private Animation movie;
  private Image backImage;
  /**
   * Current screen state. render, drawScreen and handleKey all branch on this value, so a new
   * screen needs a branch in each of them.
   */
  byte state;
  private Image softKeyLeft;
  private Image softKeyRight;
  private Image exitImage;
  /**
   * Entries shown by Draw.showMenu when the recommendation item is chosen; drawScreen paints that
   * list only while this array is non-null.
   */
  private String[] downloadItems = {"下载{ 剑侠奇缘-龙霸天下 }", "下载{ 圣斗士星矢 }", "下载{ 傲剑江湖 }", "下载{ 圣斗士紫龙 }", 
    "下载{ 宠物之王 }" };
  static Image menuArrow;
  private LoadingScreen loader;
  private byte selectedIndex;
  private String[] menuItems;
  private String helpText;
  private String storyText;
  private String[] storyLines;
  private String aboutText;
  /**
   * Index of the highlighted save slot in state 10; it wraps at both ends of
   * BattleHelper.saveSlots.
   */
  private byte saveSlot;
  /**
   * Baseline y of the first story line; it starts at the screen height and drops each frame until
   * it reaches scrollLimit.
   */
  private short scrollY;
  private short textX;
  /**
   * Multiplier for the story scroll: render subtracts 3 × scrollSpeed from scrollY each frame.
   */
  private byte scrollSpeed;
  /**
   * Negative total height of the story text, so the scroll ends once the last line has passed
   * above the top edge.
   */
  private short scrollLimit;
  /**
   * Ten petal sprites with their per-sprite velocities in flowerSpeedX and flowerSpeedY; all three
   * arrays are created together and cleared together by releaseFlowers.
   */
  private static Animation[] flowerSprites;
  private static byte driftRange = 2;

  private static byte maxFallSpeed = 3;
  private static byte[] flowerSpeedX;

  private static byte[] flowerSpeedY;
  private TextPanel textBox;

  /**
   * Current heights of the animated volume bars, one per 5 volume points; barTargets holds the
   * height each bar is moving toward, and both arrays are kept the same length.
   */
  static short[] barHeights;

  static short[] barTargets;

  /**
   * Builds the menu labels in display order. The optional settings entry and the
   * link/recommendation pair are added only when configured, so indexes differ between builds and
   * handleKey matches entries by label text, not by position.
   */
  public TitleScreen()
  {
    Vector items = new Vector();
    items.addElement("初涉江湖");
    items.addElement("再续情缘");
    if (GameConfig.showSettings) {
      items.addElement("游戏设置");
    }
    items.addElement("游戏帮助");
    items.addElement("关于我们");
    // The link entry and the recommendation entry are added as a pair, and only when a non-empty
    // link name is configured.
    if ((AppConfig.linkName != null) && (!AppConfig.linkName.equals("")))
    {
      items.addElement(AppConfig.linkName);
      items.addElement("精品推荐");
    }
    items.addElement("归隐山林");
    menuItems = new String[items.size()];
    for (int i = 0; i < menuItems.length; i++)
    {
      menuItems[i] = items.elementAt(i).toString();
    }
  }

  /**
   * Sets state 1 so drawScreen paints the loader while enterMenu runs, and enterMenu relies on the
   * loader created here.
   */
  public final void startLoading() {
    loader = new LoadingScreen();

    state = 1;
    loader.start();
  }

  /**
   * Loads the help and about texts on first use, from sections of one resource file. A configured
   * about text takes priority over the file's section; the early return only skips that section
   * lookup.
   */
  private void loadTexts() {
    if ((helpText == null) || (aboutText == null)) {
      String str = TextUtil.readText("/data/about.txt");
      helpText = TextUtil.section(str, "help:", "helpEnd");
      if (AppConfig.aboutText != null)
      {
        aboutText = AppConfig.aboutText;
        return;
      }
      aboutText = TextUtil.section(str, "aboutUs:", "aboutUsEnd");
    }
  }

  /**
   * The story scroll is fast (speed 10, 30 pixels per frame) while DOWN or FIRE is held and
   * otherwise slow (speed 2, 6 pixels per frame). This overrides the speed of 1 that handleKey
   * sets when the story starts.
   */
  private void updateScrollSpeed()
  {
    if (state == 7)
    {
      if ((TextUtil.contains(Game.instance.keyStates, Canvas.DOWN)) || (TextUtil.contains(Game.instance.keyStates, Canvas.FIRE)))
        scrollSpeed = 10;
      else
        scrollSpeed = 2;
    }
  }

  /**
   * Dispatches a key on the current state. Menu actions are matched by label text, so these
   * strings must equal those in the constructor. Most branches return right after changing state,
   * so one key press causes at most one transition.
   */
  protected final void handleKey(int keyCode)
  {
    if (state == 2) {
      if ((keyCode == Keys.okKey) || (keyCode == Canvas.FIRE))
      {
        // The intro counts as watched if the marker record store exists; render creates that store
        // when the movie reaches its last frame.
        String[] storeNames = RecordStore.listRecordStores();
        boolean introWatched = false;
        for (int n = 0; (storeNames != null) && (n < storeNames.length); n++) {
          if (storeNames[n].equals(BattleHelper.recordStoreName)) {
            introWatched = true;
            break;
          }
        }

        // the intro can only be skipped once it has been watched to the end
        if ((!introWatched) && (!GameConfig.allowSkipIntro)) {
          return;
        }
        // Jumping to the last frame and switching to action 1 ends the movie before it is dropped;
        // render would otherwise treat it as still playing.
        if (movie != null) {
          movie.setFrame(movie.getFrameCount(movie.getAction()) - 1);
        }
        if (movie != null) {
          movie.setAction(1);
        }
        state = 3;
        movie = null;
      }
    }
    else if (state == 3) {
      if ((keyCode == Keys.okKey) || (keyCode == Canvas.FIRE)) {
        // The new-game entry either starts the story scroll (state 7) or, with no story text,
        // starts the game at once. Both paths free the petals and scene effects first.
        if (menuItems[selectedIndex].equals("初涉江湖"))
        {
          Main.instance.newGameRequested = true;
          Main.instance.startTime = System.currentTimeMillis();

          // When the access check fails, only Game.pendingState changes; this screen stays in
          // state 3.
          if (!AccessCheck.isAllowed()) {
            Game.pendingState = 6;
            return;
          }
          if (storyLines != null)
          {
            scrollSpeed = 1;
            textX = 10;
            scrollY = Game.instance.screenHeight;
            // Example: 20 story lines with an 18-pixel font gives a limit of -360, so on a
            // 320-pixel screen the text travels 680 pixels before state 8.
            scrollLimit = ((short)-(storyLines.length * TextUtil.font.getHeight()));
            state = 7;
          }
          else
          {
            movie = null;
            backImage = null;
            if (Main.instance.newGameRequested) {
              Main.instance.newGame();
            }
          }
          releaseFlowers();
          GameScene.releaseEffects();
          return;
        }

        if (menuItems[selectedIndex].equals("再续情缘"))
        {
          if (!AccessCheck.isAllowed()) {
            Game.pendingState = 6;
            return;
          }
          state = 10;
          BattleHelper.loadSaveList();
          return;
        }
        if (menuItems[selectedIndex].equals("游戏帮助"))
        {
          loadTexts();
          state = 4;
          return;
        }
        if (menuItems[selectedIndex].equals("游戏设置"))
        {
          state = 5;
          return;
        }
        if (menuItems[selectedIndex].equals("关于我们"))
        {
          loadTexts();
          state = 9;
          return;
        }
        // Link item: when its label starts with the given prefix, the URL is read from the app
        // property; otherwise the configured link URL is used. Both paths end the app.
        if (menuItems[selectedIndex].equals(AppConfig.linkName))
        {
          if (AppConfig.linkName.startsWith("QQ游戏中心")) {
            openUrlAndExit(Main.instance.getAppProperty("QQGameUrl"));
            return;
          }

          openUrlAndExit(AppConfig.linkUrl);
          return;
        }
        if (menuItems[selectedIndex].equals("归隐山林"))
        {
          try
          {
            Main.instance.destroyApp(true);
          }
          catch (MIDletStateChangeException e)
          {
            e.printStackTrace();
          }
          return;
        }
        if (menuItems[selectedIndex].equals("精品推荐")) {
          Draw.showMenu(downloadItems, true, true);
          state = 12;
          return;
        }
      }
      else {
        // LEFT and RIGHT wrap: LEFT on the first entry selects the last, RIGHT on the last selects
        // the first.
        if (keyCode == Canvas.LEFT) {
          if (selectedIndex > 0) {
            selectedIndex = ((byte)(selectedIndex - 1));
          } else {
            selectedIndex = ((byte)(menuItems.length - 1));
          }
          return;
        }
        if (keyCode == Canvas.RIGHT)
        {
          if (selectedIndex < menuItems.length - 1) {
            selectedIndex = ((byte)(selectedIndex + 1));
          } else {
            selectedIndex = 0;
          }
          return;
        }
        if (keyCode == Keys.backKey) {
          return;
        }
      }
    } else if (state == 10) {
      if (keyCode == Keys.backKey) {
        state = 3;
        return;
      }
      if (keyCode == Canvas.UP) {
        if (saveSlot > 0) {
          saveSlot = ((byte)(saveSlot - 1));
        } else {
          saveSlot = ((byte)(BattleHelper.saveSlots.length - 1));
        }
        return;
      }
      if (keyCode == Canvas.DOWN)
      {
        if (saveSlot < BattleHelper.saveSlots.length - 1) {
          saveSlot = ((byte)(saveSlot + 1));
        } else {
          saveSlot = 0;
        }
        return;
      }
      if ((keyCode == Canvas.FIRE) || (keyCode == Keys.okKey))
      {
        // An empty slot only shows a toast and stays on the save list.
        if (BattleHelper.saveData[saveSlot] == null)
        {
          Game.instance.showToast("没有存档数据", true);
          return;
        }
        Main.instance.startTime = System.currentTimeMillis();
        movie = null;
        backImage = null;
        // Flags and the slot index are handed to Main before continueGame, which reads them to
        // load the chosen save.
        Main.instance.loadRequested = true;
        Main.instance.saveSlot = saveSlot;
        Main.instance.continueGame();
        releaseFlowers();
        GameScene.releaseEffects();
      }
    } else if ((state == 4) || (state == 9)) {
      // In help and about, the back key returns to the menu and drops the panel, so the next visit
      // builds a new one and starts it from the top; other keys go to the panel.
      if (keyCode != Keys.backKey)
      {
        if (textBox != null) {
          textBox.handleKey(keyCode);
        }
      }
      else {
        state = 3;
        textBox = null;
      }
    }
    else if (state == 5)
    {
      if (keyCode == Keys.backKey) {
        state = 3;
        // Clearing the bar arrays makes drawVolumeBar build a new set the next time settings open.
        barHeights = null;
        barTargets = null;
      }
      else {
        changeVolume(keyCode);
      }
    } else if (state == 8)
    {
      // State 8 accepts any key to start the new game after the story has scrolled past.
      movie = null;
      backImage = null;
      if (Main.instance.newGameRequested) {
        Main.instance.newGame();
      }
    } else if (state == 12)
    {
      // With no list loaded every key is ignored here, including back.
      if ((Draw.menuListModel == null) || (Draw.menuListModel.size() <= 0)) {
        return;
      }
      if ((keyCode == Keys.okKey) || (keyCode == Canvas.FIRE))
      {
        return;
      }
      if (keyCode == Keys.backKey) {
        state = 3;
        Draw.menuListModel = null;
        return;
      }
      if ((keyCode == Canvas.UP) || (keyCode == Canvas.DOWN)) {
        Draw.menuListModel.handleKey(keyCode, true);
      }
    } else if (state == 13) {
      if ((keyCode == Keys.okKey) || (keyCode == Canvas.FIRE)) {
        openUrlAndExit(AppConfig.linkUrl);
      }
      else if (keyCode == Keys.backKey) {
        try {
          Main.instance.destroyApp(true);
        }
        catch (MIDletStateChangeException e)
        {
          e.printStackTrace();
        }
      }
    }
  }

  /**
   * Updates per-frame state before painting: the intro movie moves one frame every second tick,
   * and the story scroll moves by the current speed.
   */
  public final void render(Graphics g)
  {
    updateScrollSpeed();

    if (state == 2) {
      if (movie != null) {
        if (movie.getFrame() < movie.getFrameCount(movie.getAction()) - 1)
        {
          if (Game.instance.frameCount % 2 == 0)
            movie.step(true);
        }
        else {
          // At the movie's end it switches to the last action, frame 0, before being dropped.
          movie.setAction(movie.actionCount() - 1);
          movie.setFrame(0);
          try {
            // Opening with create set to true makes the marker store that handleKey checks, so
            // later runs may skip the intro. A store that still cannot be found is ignored.
            RecordStore store = RecordStore.openRecordStore(BattleHelper.recordStoreName, true);

            store.closeRecordStore();
          }
          catch (RecordStoreFullException e)
          {
            e.printStackTrace();
          }
          catch (RecordStoreNotFoundException e)
          {
          }
          catch (RecordStoreException e)
          {
            e.printStackTrace();
          }
          state = 3;
          movie = null;
        }
      }
    }
    else if (state == 7) {
      // Example: with scrollY 320 and speed 2, scrollY becomes 314, 308, and so on until it
      // reaches scrollLimit.
      scrollY = ((short)(scrollY - 3 * scrollSpeed));
      if (scrollY <= scrollLimit) {
        movie = null;
        state = 8;
      }
    }
    drawScreen(g);
  }

  /**
   * Clears the screen, then paints the layers for the current state only. State 8 draws just its
   * prompt and returns early.
   */
  private void drawScreen(Graphics g) {
    g.setColor(16777215);
    g.fillRect(0, 0, Game.instance.screenWidth, Game.instance.screenHeight);

    int bottomMargin = 15;
    if (state == 1) {
      if (loader != null) {
        loader.paint(g);
      }
    }
    else if (state == 2) {
      if (backImage != null) {
        g.drawImage(backImage, Game.instance.screenWidth >> 1, Game.instance.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
      }
      if (movie != null) {
        // The movie is laid out for 240×320; on larger screens black bars cover the margins.
        // Example: on 320×480 the side bars are 40 wide at x 0 and 280, and the top and bottom
        // bars are 80 high at y 0 and 400.
        int extraWidth = Game.instance.screenWidth - 240;
        int extraHeight = Game.instance.screenHeight - 320;
        movie.paint(g);
        if (extraWidth > 0) {
          g.setColor(0);
          g.fillRect(0, 0, extraWidth / 2, Game.instance.screenHeight);
          g.fillRect(240 + extraWidth / 2, 0, extraWidth / 2, Game.instance.screenHeight);
        }
        if (extraHeight > 0) {
          g.setColor(0);
          g.fillRect(0, 0, Game.instance.screenWidth, extraHeight / 2);
          g.fillRect(0, 320 + extraHeight / 2, Game.instance.screenWidth, extraHeight / 2);
        }
      }
    }
    else if (state == 3) {
      if (backImage != null) {
        g.drawImage(backImage, Game.instance.screenWidth >> 1, Game.instance.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
      }
      // On these three screen heights the menu label sits 12 pixels from the bottom instead of 15.
      if ((Game.instance.screenHeight == 220) || (Game.instance.screenHeight == 208) || (Game.instance.screenHeight == 268))
      {
        bottomMargin = 12;
      }

      // The arrow strip holds two frames, each half its width: frame 0 is drawn right-aligned left
      // of the label and frame 1 left-aligned to the right of it, spread by arrowGap and the
      // animated arrowOffset.
      TextUtil.drawFrame(g, menuArrow, menuArrow.getWidth() >> 1, menuArrow.getHeight(), 0, Game.instance.screenWidth / 2 - (HudRenderer.arrowGap << 1) - 4 - Game.instance.arrowOffset, Game.instance.screenHeight - bottomMargin - TextUtil.fontHeight / 2, Graphics.VCENTER | Graphics.RIGHT);
      TextUtil.drawFrame(g, menuArrow, menuArrow.getWidth() >> 1, menuArrow.getHeight(), 1, Game.instance.screenWidth / 2 + (HudRenderer.arrowGap << 1) + 4 + Game.instance.arrowOffset, Game.instance.screenHeight - bottomMargin - TextUtil.fontHeight / 2, Graphics.VCENTER | Graphics.LEFT);

      TextUtil.drawOutlinedString(g, menuItems[selectedIndex], Game.instance.screenWidth >> 1, Game.instance.screenHeight - bottomMargin, 16776960, 0, Graphics.BOTTOM | Graphics.HCENTER);

      // Snow and sparkles are drawn over an area 5 pixels larger than the screen on each side, so
      // effects enter from off screen.
      GameScene.paintSnow(g, -5, -5, Game.instance.screenWidth + 10, Game.instance.screenHeight + 10, 15, 0, 2);

      GameScene.paintSparkles(g, -5, -5, Game.instance.screenWidth + 10, Game.instance.screenHeight + 10, 10, 0, 2);
    }
    else if (state == 10) {
      Draw.drawTitleBackground(g, null);
      drawSelectedItem(g);
      BattleHelper.drawSaveSlots(g, saveSlot, 15, 45, Game.instance.screenWidth - 30);
      HudRenderer.drawSoftKeyIcons(g, (byte)3, HudRenderer.lineGap, Game.instance.screenHeight - HudRenderer.lineGap, Game.instance.screenWidth - HudRenderer.lineGap);
    }
    else
    {
      if ((state == 4) || (state == 9)) {
        Draw.drawTitleBackground(g, null);
        drawSelectedItem(g);

        int panelWidth = Game.instance.screenWidth - 30;
        int panelHeight = Game.instance.screenHeight - 45 - 30;

        // The panel is created and laid out once per visit, the first frame after entering help or
        // about; handleKey drops it on back.
        if (textBox == null) {
          textBox = new TextPanel();
          textBox.setPosition(15, 45);
          textBox.setSize(panelWidth, panelHeight);

          if (state == 4) {
            textBox.setText(helpText, "|", 12289);
          }
          else {
            textBox.setText(aboutText, "|", 255);
          }
          textBox.layout();
        }

        textBox.paint(g);

        HudRenderer.drawSoftKeyIcons(g, (byte)2, HudRenderer.lineGap, Game.instance.screenHeight - HudRenderer.lineGap, Game.instance.screenWidth - HudRenderer.lineGap);
      }
      else if (state == 5) {
        Draw.drawTitleBackground(g, null);
        drawSelectedItem(g);
        drawVolumeBar(g, GameConfig.volume);
        HudRenderer.drawSoftKeyIcons(g, (byte)2, HudRenderer.lineGap, Game.instance.screenHeight - HudRenderer.lineGap, Game.instance.screenWidth - HudRenderer.lineGap);
      }
      else if (state == 7) {
        updateScrollSpeed();

        g.setColor(0);
        g.fillRect(0, 0, Game.instance.screenWidth, Game.instance.screenHeight);
        g.setColor(16777215);
        for (int line = 0; (storyLines != null) && (line < storyLines.length); line++) {
          g.drawString(storyLines[line], textX, scrollY + TextUtil.fontHeight * line, Graphics.BOTTOM | Graphics.LEFT);
        }
      }
      else
      {
        if (state == 8) {
          // Nothing else is drawn in state 8, so the prompt stands alone on the cleared screen.
          TextUtil.drawOutlinedString(g, "按任意键开始", Game.instance.screenWidth / 2, Game.instance.screenHeight - TextUtil.fontHeight, 16771409, 2171169, Graphics.BOTTOM | Graphics.HCENTER);

          return;
        }
        if (state == 12) {
          Draw.drawTitleBackground(g, null);
          HudRenderer.drawSoftKeyIcons(g, (byte)3, HudRenderer.lineGap, Game.instance.screenHeight - HudRenderer.lineGap, Game.instance.screenWidth - HudRenderer.lineGap);
          if (downloadItems != null) {
            int margin = 10;
            int panelWidth = Game.instance.screenWidth - 20;
            int panelHeight = 80;
            // Screens at least 262 pixels high get a 150-pixel list; smaller screens get 80
            // pixels, and the notice scrolls in the space left below.
            if (Game.instance.screenHeight >= 262) {
              panelHeight = 150;
            }
            Draw.drawMenuList(g, margin, margin, panelWidth, panelHeight, TextUtil.fontHeight + 2);
            HudRenderer.drawScrollingTextSimple(g, "温馨提示：免费下载（不含通信费），游戏过程中会收取部分功能费，具体资费游戏中会提示确认！", margin + 13, margin + panelHeight, Game.instance.screenWidth - 46, Game.instance.screenHeight - (margin + panelHeight) - 5, 8, 1, 3618615);
          }
        }
        else if (state == 13) {
          // The three exit-screen images are loaded the first time state 13 is painted and kept
          // afterwards.
          if (softKeyLeft == null) {
            softKeyLeft = ImageLoader.load("/bin/03.png", 0);
            softKeyRight = ImageLoader.load("/bin/02.png", 0);
            exitImage = ImageLoader.load("/bin/exit.png", 0);
          }
          g.setColor(0);
          g.fillRect(0, 0, Game.instance.screenWidth, Game.instance.screenHeight);
          if (exitImage != null) g.drawImage(exitImage, Game.instance.screenWidth / 2, Game.instance.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);

          if (softKeyLeft != null) {
            // these handsets have their soft keys swapped
            if ((GameConfig.phoneModel.equals("E2")) || (GameConfig.phoneModel.equals("E398")) || (GameConfig.phoneModel.equals("L7")) || (GameConfig.phoneModel.equals("L6")) || (GameConfig.phoneModel.equals("K1")) || (GameConfig.phoneModel.equals("V8")) || (GameConfig.phoneModel.equals("V600"))) {
              g.drawImage(softKeyRight, 0, Game.instance.screenHeight - softKeyLeft.getHeight(), Graphics.TOP | Graphics.LEFT);
              g.drawImage(softKeyLeft, Game.instance.screenWidth - softKeyLeft.getWidth(), Game.instance.screenHeight - softKeyLeft.getHeight(), Graphics.TOP | Graphics.LEFT);
            }
            else
            {
              g.drawImage(softKeyLeft, 0, Game.instance.screenHeight - softKeyLeft.getHeight(), Graphics.TOP | Graphics.LEFT);
              g.drawImage(softKeyRight, Game.instance.screenWidth - softKeyLeft.getWidth(), Game.instance.screenHeight - softKeyLeft.getHeight(), Graphics.TOP | Graphics.LEFT);
            }
          }
        }
      }
    }
  }

  public final void enterMenu() {
    if (GameConfig.lowMemory) {
      ImageLoader.releaseCache();
    }

    BattleHelper.musicName = null;

    ItemShop.loadState();

    // The movie is loaded only when the intro is enabled and not already loaded.
    if ((GameConfig.playIntro) && (movie == null)) {
      movie = new Animation();
      movie.load("/movie/movie.av", "/movie/pics", 0);
      movie.setPosition(Game.instance.screenWidth / 2, Game.instance.screenHeight / 2);
    }

    loader.progress = 10;

    // The JPEG background is tried first, with PNG as the fallback.
    backImage = ImageLoader.load("/movie/menuback.jpg", 0);
    if (backImage == null) {
      backImage = ImageLoader.load("/movie/menuback.png", 0);
    }

    menuArrow = ImageLoader.load("/sys/240menuar01.png", 0);

    loader.progress = 30;

    String str = TextUtil.readText("/data/story.txt");

    BattleHelper.musicName = TextUtil.getValue(str, "startMusic");
    storyText = TextUtil.section(str, "startStory:", "startStoryEnd");
    storyLines = TextUtil.wrapLines(storyText, "\r\n", Game.instance.screenWidth - 40);
    storyText = null;

    loader.progress = 50;

    // The start music plays only when the story file names a non-empty track.
    if ((BattleHelper.musicName != null) && (!BattleHelper.musicName.equals(""))) {
      Main.instance.playMusic(BattleHelper.musicName, -1, GameConfig.volume);
    }

    loader.progress = 100;

    if (GameConfig.lowMemory) {
      ImageLoader.releaseCache();
    }

    // A loaded movie leads into state 2; otherwise the menu (state 3) shows at once. The loader is
    // then released.
    if (movie != null)
      state = 2;
    else {
      state = 3;
    }
    loader = null;
  }

  private void drawSelectedItem(Graphics g)
  {
    TextUtil.drawOutlinedString(g, menuItems[selectedIndex], Game.instance.getWidth() / 2, 7, 16776960, 0, Graphics.TOP | Graphics.HCENTER);
  }

  /**
   * The first call only creates the ten petals at random positions and speeds and paints nothing;
   * later calls paint, move and recycle them. width and height must be non-zero, since both are
   * used as a modulus.
   */
  public static void drawFlowers(Graphics g, int x, int y, int width, int height) {
    if (flowerSprites == null) {
      flowerSprites = new Animation[10];
      flowerSpeedX = new byte[10];
      flowerSpeedY = new byte[10];

      for (int cnt = 0; cnt < flowerSprites.length; cnt++) {
        flowerSprites[cnt] = new Animation();
        flowerSprites[cnt].load("/movie/piaohua.av", 1);

        byte action = (byte)HudRenderer.randomInRange(0, flowerSprites[cnt].actionCount() - 1);
        flowerSprites[cnt].setAction(action);

        // width minus abs(random % width) gives a value from 1 to width, so a petal starts inside
        // the area.
        flowerSprites[cnt].x = ((short)(width - Math.abs(Game.random.nextInt() % width)));
        flowerSprites[cnt].y = ((short)(height - Math.abs(Game.random.nextInt() % height)));

        flowerSpeedX[cnt] = ((byte)HudRenderer.randomInRange(-driftRange, driftRange));
        flowerSpeedY[cnt] = ((byte)HudRenderer.randomInRange(1, maxFallSpeed));
      }
    }
    else {
      // Each petal moves by its speed every frame but changes frame only every third frame.
      for (int cnt = 0; cnt < flowerSprites.length; cnt++) {
        flowerSprites[cnt].paint(g);

        if (Game.instance.frameCount % 3 == 0) {
          flowerSprites[cnt].step(true);
        }
        flowerSprites[cnt].x += flowerSpeedX[cnt];
        flowerSprites[cnt].y += flowerSpeedY[cnt];

        // respawn petals that drifted off screen just above the top edge
        if ((flowerSprites[cnt].x < -10) || (flowerSprites[cnt].x > width + 10) || (flowerSprites[cnt].y > height + 10)) {
          flowerSprites[cnt].x = ((short)(width - Math.abs(Game.random.nextInt() % width)));
          // A recycled petal gets a new x, a y from -10 to -1 and new random speeds, so it falls
          // again from just above the top.
          flowerSprites[cnt].y = ((short)(Math.abs(Game.random.nextInt() % 10) - 10));

          flowerSpeedX[cnt] = ((byte)HudRenderer.randomInRange(-driftRange, driftRange));
          flowerSpeedY[cnt] = ((byte)HudRenderer.randomInRange(1, maxFallSpeed));
        }
      }
    }
  }

  /**
   * Clearing all three arrays together makes the next drawFlowers call build a new set.
   */
  public static void releaseFlowers()
  {
    flowerSprites = null;
    flowerSpeedX = null;
    flowerSpeedY = null;
  }

  /**
   * Draws a dot grid of 20 columns by 15 rows (140×60 pixels, centred and raised 10 pixels), then
   * one bouncing bar per 5 volume points, so volume 100 fills all 20 columns. Muted music forces
   * the shown and stored volume to 0.
   */
  public static void drawVolumeBar(Graphics g, int volume) {
    if (!GameConfig.musicOn) {
      volume = GameConfig.volume = 0;
    }

    g.setColor(1869567);
    int left = (Game.instance.screenWidth - 140) / 2;
    int top = (Game.instance.screenHeight - 60) / 2 - 10;

    for (int row = 0; row < 15; row++) {
      for (int col = 0; col < 20; col++) {
        g.fillRect(left + col * 7, top + row * 4, 5, 2);
      }
    }

    // one bar for every 5 volume points
    int barCount = volume / 5;
    int missing;
    // The first time, one bar is added for each 5 points of volume, each starting at height 0 with
    // a random target from 0 to 59.
    if ((barHeights == null) || (barTargets == null)) {
      missing = barCount;
      for (int n = 0; n < missing; n++) {
        barHeights = TextUtil.append(barHeights, 0);
        barTargets = TextUtil.append(barTargets, Math.abs(Game.random.nextInt()) % 60);
      }
    }
    else
    {
      // When the volume has dropped, the arrays are cut to the new count, keeping the left bars as
      // they are; a count of 0 clears them.
      if ((barCount < barHeights.length) && (barCount < barTargets.length))
      {
        if (barCount == 0) {
          barHeights = null;
          barTargets = null;
        } else {
          short[] shrunk = new short[barCount];
          System.arraycopy(barHeights, 0, shrunk, 0, barCount);
          barHeights = shrunk;
          shrunk = new short[barCount];
          System.arraycopy(barTargets, 0, shrunk, 0, barCount);
          barTargets = shrunk;
        }
      } else {
        // When the volume has risen, only the missing bars are appended; with the same count,
        // missing is 0 and nothing changes.
        missing = barCount;
        if (barTargets != null) {
          missing -= barTargets.length;
        }
        for (int n = 0; n < missing; n++)
        {
          barHeights = TextUtil.append(barHeights, 0);
          barTargets = TextUtil.append(barTargets, Math.abs(Game.random.nextInt()) % 60);
        }
      }
    }
    for (int n = 0; (barHeights != null) && (barTargets != null) && (n < barHeights.length) && (n < barTargets.length); n++) {
      // Bars rise 4 pixels and fall 1 pixel per frame. On reaching its target a bar is clamped to
      // it and given a new random target, so bars keep moving.
      if (barHeights[n] < barTargets[n]) {
        barHeights[n] = ((short)(barHeights[n] + 4));
        if (barHeights[n] >= barTargets[n]) {
          barHeights[n] = barTargets[n];
          barTargets[n] = ((short)(Math.abs(Game.random.nextInt()) % 60));
        }
      } else {
        barHeights[n] = ((short)(barHeights[n] - 1));
        if (barHeights[n] <= barTargets[n]) {
          barHeights[n] = barTargets[n];
          barTargets[n] = ((short)(Math.abs(Game.random.nextInt()) % 60));
        }
      }

      // Bars grow up from 2 pixels above the bottom of the 60-pixel grid.
      int bottom = top + 60 - 2;

      int barTop = bottom - barHeights[n];

      g.setColor(16712192);
      g.fillRect(left + n * 7, barTop, 5, barHeights[n]);
    }

    g.setColor(0);
    String str = new StringBuffer().append("音量：").append(volume).toString();

    int textY = top + 60 + 10;
    g.drawString(str, Game.instance.screenWidth / 2, textY, Graphics.TOP | Graphics.HCENTER);
    int textWidth = TextUtil.font.stringWidth(str);
    // The arrows sit 10 pixels beyond each side of the volume text. If the arrow strip was not
    // loaded yet, it is loaded here and drawn from the next frame.
    if (menuArrow != null) {
      TextUtil.drawFrame(g, menuArrow, menuArrow.getWidth() / 2, menuArrow.getHeight(), 0, Game.instance.screenWidth / 2 - textWidth / 2 - 10 - Game.instance.arrowOffset, textY + (TextUtil.fontHeight - menuArrow.getHeight()) / 2, Graphics.TOP | Graphics.RIGHT);

      TextUtil.drawFrame(g, menuArrow, menuArrow.getWidth() / 2, menuArrow.getHeight(), 1, Game.instance.screenWidth / 2 + textWidth / 2 + 10 + Game.instance.arrowOffset, textY + (TextUtil.fontHeight - menuArrow.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
    }
    else
    {
      menuArrow = ImageLoader.load("/sys/240menuar01.png", 0);
    }
  }

  /**
   * LEFT and RIGHT change the volume in steps of 10, within 0 to 100. Reaching 0 turns music off
   * and stops it; raising it from off turns music on and starts the stored track again.
   */
  public static void changeVolume(int keyCode) {
    if (keyCode == Canvas.LEFT) {
      GameConfig.volume -= 10;
      if (GameConfig.volume < 0) {
        GameConfig.volume = 0;
      }
      if (GameConfig.volume == 0) {
        GameConfig.musicOn = false;
        Main.instance.stopMusic();
      } else if (Main.music != null) {
        Main.music.setVolume(GameConfig.volume);
      }
    }
    else if (keyCode == Canvas.RIGHT) {
      GameConfig.volume += 10;
      if (GameConfig.volume > 100) {
        GameConfig.volume = 100;
      }
      if (GameConfig.volume > 0)
      {
        // When music was off, playback restarts with the new volume; otherwise only the current
        // player's volume changes.
        if (!GameConfig.musicOn) {
          GameConfig.musicOn = true;
          Main.instance.playMusic(BattleHelper.musicName, -1, GameConfig.volume);
        } else if (Main.music != null) {
          Main.music.setVolume(GameConfig.volume);
        }
      }
    }
  }

  /**
   * Stops the game thread before handing the URL to the platform, then ends the app whether or not
   * the request worked. A null URL skips the request and only exits.
   */
  private static void openUrlAndExit(String url)
  {
    Main.instance.stopThread();
    Main.instance.canvas.gameThread = null;
    try
    {
      if (url != null)
        Main.instance.platformRequest(url);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    try
    {
      Main.instance.destroyApp(true);
    }
    catch (MIDletStateChangeException e)
    {
      e.printStackTrace();
    }
  }

}
