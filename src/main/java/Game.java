/*
 * Game is the canvas that owns the frame loop: run() ticks on its own thread, advances counters
 * and the toast timer, then repaints and waits for the paint to finish before sleeping out the
 * rest of the frame. paint() chooses what to draw from the static pendingState (title, game scene
 * or the refusal notice) and draws a message box or a toast on top. Key and pointer input is
 * translated and routed through handleKey, where an open message box or an untimed toast takes the
 * key before any screen does. confirm() turns a yes/no box's id into an action on the scene's
 * menu.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * 主画布：帧循环、绘制分派（标题 / 场景 / 拒绝提示）、按键转换、信息框与提示
 */
public final class Game extends Canvas implements Runnable
{
  /**
   * Set by the constructor; other classes reach the scene, the title screen and the screen size
   * through it.
   */
  static Game instance;
  /**
   * Shared random source, used for example by the random encounter roll in
   * ScriptRunner.checkAreas.
   */
  static Random random = new Random();
  /** 0: 标题  5: 游戏  6: 未通过验证的提示 */
  static byte pendingState;
  /** 每帧时长（毫秒） */
  private static final int FRAME_TIME = 80;

  short screenWidth;
  short screenHeight;
  /**
   * Counts frames and wraps to 0 at 30000 in run(), so the short never overflows.
   */
  short frameCount;
  /** 地图每 frameSkip 帧绘制一次 */
  int frameSkip = 1;
  /** 当前按住的键（转换后的键值） */
  int[] keyStates;
  /** 左右选择箭头的摆动 */
  int arrowOffset;
  /**
   * Direction of the arrow swing. With offset starting at 0 and step 1, run() gives 1, 2, 3, then
   * flips the step, giving 2, 1, 0, then flips again, so the offset stays within 0..3.
   */
  private int arrowStep = 1;
  /** 信息框或提示显示中，各界面不画自己的软键图标 */
  boolean hideHints;
  GameScene scene;
  TitleScreen title;
  Thread gameThread;
  boolean running;

  /**
   * Non-null while the message box is open; the box wins over a toast both in paint() and in
   * handleKey().
   */
  private String messageText;
  /**
   * Laid out on the first paint and reset to null by showMessage, so new text gets a new layout.
   */
  private TextPanel messagePanel;
  private TextPanel toastPanel;
  /**
   * 1 marks a yes/no box: it picks the soft-key icons and decides whether confirm() runs on OK.
   */
  private byte messageType;
  private int messageId;
  private String toastText;
  private boolean toastTimed;
  /**
   * Frames left for a timed toast; showToast sets 25, which at the 80 ms frame time is about two
   * seconds.
   */
  private int toastTime;

  public Game()
  {
    // Stored first, before anything else reads Game.instance.
    instance = this;
    // Full-screen mode is switched on before the size is read, so the stored width and height are
    // those of the full-screen canvas.
    setFullScreenMode(true);
    screenWidth = ((short)getWidth());
    screenHeight = ((short)getHeight());
  }

  public final void start()
  {
    // Set before the thread starts, so the loop's first check passes; clearing it ends the loop
    // after the current frame.
    running = true;
    gameThread = new Thread(this);
    gameThread.start();
  }

  public void run()
  {
    while (running) {
      long begin = System.currentTimeMillis();
      // Wraps well below the short range.
      frameCount = ((short)(frameCount + 1));
      if (frameCount >= 30000) {
        frameCount = 0;
      }
      arrowOffset += arrowStep;
      if ((arrowOffset >= 3) || (arrowOffset <= 0)) {
        arrowStep = -arrowStep;
      }
      // Only timed toasts count down; an untimed toast stays until a key press clears it in
      // handleKey.
      if ((toastText != null) && (toastTimed) && (--toastTime <= 0)) {
        toastText = null;
      }
      // Recomputed each frame so screens hide their own soft-key icons while a box or toast is
      // showing.
      hideHints = (messageText != null) || (toastText != null);
      repaint();
      // Waits for paint to finish, so the time measured next includes the drawing.
      serviceRepaints();
      long used = System.currentTimeMillis() - begin;
      try {
        // Sleeps the rest of the 80 ms frame but at least 10 ms: a 30 ms frame sleeps 50 ms, a 95
        // ms frame sleeps 10 ms.
        Thread.sleep(Math.max(10, FRAME_TIME - used));
      }
      catch (InterruptedException e) {
      }
    }
  }

  protected void paint(Graphics g)
  {
    // Any Throwable from drawing is printed and swallowed, so one failed frame does not break the
    // next.
    try
    {
      if ((pendingState == 0) && (title != null)) {
        title.render(g);
      }
      else if ((pendingState == 5) && (scene != null)) {
        scene.paint(g);
      }
      else if (pendingState == 6) {
        paintRefusal(g);
      }
      // The message box and the toast are drawn over the screen; a toast is only drawn when no
      // message box is open.
      if (messageText != null) {
        paintMessage(g);
      }
      else if (toastText != null) {
        paintToast(g);
      }
    }
    catch (Throwable e)
    {
      e.printStackTrace();
    }
  }

  /** 验证未通过：提示后按任意键回到标题菜单 */
  private void paintRefusal(Graphics g)
  {
    g.setColor(0);
    g.fillRect(0, 0, screenWidth, screenHeight);
    g.setColor(16777215);
    // The first line sits one font height above the middle; the second goes below it with a 4 px
    // gap.
    int y = screenHeight / 2 - TextUtil.fontHeight;
    g.drawString("验证未通过，无法进入游戏", screenWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
    g.drawString("按任意键返回", screenWidth / 2, y + TextUtil.fontHeight + 4, Graphics.TOP | Graphics.HCENTER);
  }

  private void paintMessage(Graphics g)
  {
    if (messagePanel == null) {
      // Text wraps at screen width minus 40: the box has a 10 px screen margin plus 10 px padding
      // on each side.
      messagePanel = textPanel(messageText, screenWidth - 40);
    }
    // Box height is the text height plus 10 px of padding top and bottom, and the box is centred
    // vertically.
    int h = messagePanel.viewHeight + 20;
    int y = (screenHeight - h) / 2;
    g.setColor(2171169);
    g.fillRect(10, y, screenWidth - 20, h);
    g.setColor(16771409);
    // drawRect covers width + 1 pixels, so width - 21 and h - 1 outline exactly the area filled
    // above.
    g.drawRect(10, y, screenWidth - 21, h - 1);
    messagePanel.setPosition(20, y + 10);
    messagePanel.paint(g);
    // Soft-key icon set 3 for yes/no boxes, 1 for plain messages.
    HudRenderer.drawSoftKeyIcons(g, (byte)(messageType == 1 ? 3 : 1), 2, screenHeight - 2, screenWidth - 2);
  }

  /** 文字经 TextPanel 排版（标记 <1>…</> 等，“|”换行），高度取内容高度 */
  private static TextPanel textPanel(String text, int width)
  {
    TextPanel panel = new TextPanel();
    // The width is fixed before setText lays out the text; the height is then set to the measured
    // content height, so the view shows every line.
    panel.setSize(width, 0);
    panel.setText(text, "|", 16777215);
    panel.setSize(width, panel.getContentHeight());
    return panel;
  }

  private void paintToast(Graphics g)
  {
    if (toastPanel == null) {
      toastPanel = textPanel(toastText, screenWidth - 16);
    }
    // Box width is the text's single-line width plus 16 px, capped at the screen width; the panel
    // itself wraps at screen width minus 16.
    int w = TextUtil.font.stringWidth(toastText) + 16;
    if (w > screenWidth) {
      w = screenWidth;
    }
    int h = toastPanel.viewHeight + 8;
    // The toast sits two thirds of the way down the screen.
    int y = screenHeight * 2 / 3;
    g.setColor(2171169);
    g.fillRect((screenWidth - w) / 2, y, w, h);
    g.setColor(16771409);
    g.drawRect((screenWidth - w) / 2, y, w - 1, h - 1);
    toastPanel.setPosition(8, y + 4);
    toastPanel.paint(g, 1);
  }

  /** 信息框：type 0 为提示，1 为是/否确认，id 决定确认后的动作 */
  public final void showMessage(String text, byte type, int id)
  {
    // The panel is dropped so paintMessage lays out the new text, and hideHints is set at once
    // rather than waiting for the next tick.
    messageType = type;
    messageId = id;
    messageText = text;
    messagePanel = null;
    hideHints = true;
  }

  /** 短提示：timed 为 true 时自动消失，否则按键后消失 */
  public final void showToast(String text, boolean timed)
  {
    toastTimed = timed;
    // The toast lasts 25 frames if timed.
    toastTime = 25;
    toastText = text;
    toastPanel = null;
    hideHints = true;
  }

  private void messageKey(int key)
  {
    // 8 is Canvas.FIRE, which translateKey produces for the centre key and key 5, so fire confirms
    // just as the OK soft key does.
    if ((key == Keys.okKey) || (key == 8)) {
      // Cleared before confirm() runs, so a box or toast opened by the action is not wiped out
      // afterwards.
      messageText = null;
      if (messageType == 1) {
        confirm(messageId);
      }
    }
    else if (key == Keys.backKey) {
      // Back closes the box with no action, even for a yes/no box.
      messageText = null;
    }
  }

  /** 确认框选“是”后的动作 */
  private void confirm(int id)
  {
    // Ids 3, 4 and 6 work on the menu's current selection; id 2 opens the silver shop, creating it
    // on first use.
    Draw menu = scene.menu;
    if (id == 2) {
      // 银两不够：打开购买银两
      if (scene.toolbar == null) {
        scene.toolbar = new SilverShop();
      }
      scene.toolbar.open();
    }
    else if (id == 3) {
      // 出售道具
      ItemTable item = menu.itemList.selectedItem();
      // Sells the whole stack: 3 items with a unit sell price of 20 earn 60.
      BattleHelper.addMoney(item.count * ItemTable.sellPriceOf(item.id));
      ItemTable.removeItem(item.id, item.count);
      menu.buildItemList();
      Draw.detailPanel = null;
      Draw.messageBox = null;
    }
    else if (id == 4) {
      // 用 1 次强行装备的机会穿上装备
      ItemShop.extraCount = ((short)(ItemShop.extraCount - 1));
      ItemShop.saveState();
      menu.equipSelected();
      Draw.detailPanel = null;
      Draw.messageBox = null;
    }
    else if (id == 6) {
      // 出售装备：列表中选中的，或人物身上的
      BattleUnit hero = Draw.heroes[Draw.heroIndex];
      // An item selected in the slot's list is sold first; if none is selected, the item the hero
      // wears in that slot is sold and the hero's stats are recomputed.
      Equipment equipment = menu.equipLists[menu.equipSlot].selectedEquip();
      if (equipment != null) {
        BattleHelper.addMoney(equipment.getBaseValue());
        BattleHelper.bags[menu.equipSlot] = BattleHelper.removeFromBag(BattleHelper.bags[menu.equipSlot], equipment);
      }
      else {
        BattleHelper.addMoney(hero.equipment[menu.equipSlot].getBaseValue());
        hero.equipment[menu.equipSlot] = null;
        BattleHelper.refreshStats(new BattleUnit[] { hero });
      }
      menu.refreshEquipLists();
      Draw.detailPanel = null;
      Draw.messageBox = null;
    }
    else if (id == 18) {
      // 返回标题
      BattleHelper.reset();
      Main.instance.showMenu();
    }
  }

  /** MicroEmulator 的键值转换为游戏键值（软键 -6/-7 即 Keys.okKey/backKey，不变） */
  private static int translateKey(int keyCode)
  {
    // Emulator arrow codes -1..-4 and -5, and keypad 2, 8, 4, 6 and 5, map to the Canvas game
    // actions; every other code, soft keys included, passes through unchanged.
    switch (keyCode) {
      case -1: case KEY_NUM2: return UP;
      case -2: case KEY_NUM8: return DOWN;
      case -3: case KEY_NUM4: return LEFT;
      case -4: case KEY_NUM6: return RIGHT;
      case -5: case KEY_NUM5: return FIRE;
    }
    return keyCode;
  }

  protected void keyPressed(int keyCode)
  {
    int key = translateKey(keyCode);
    // Each held key is stored once in keyStates.
    if (!TextUtil.contains(keyStates, key)) {
      keyStates = TextUtil.append(keyStates, key);
    }
    handleKey(key);
  }

  protected void keyReleased(int keyCode)
  {
    int key = translateKey(keyCode);
    if (keyStates == null) {
      return;
    }
    // Rebuilds the held-key list without the released key; it becomes null when the last key is
    // released.
    int[] rest = null;
    for (int i = 0; i < keyStates.length; i++) {
      if (keyStates[i] != key) {
        rest = TextUtil.append(rest, keyStates[i]);
      }
    }
    keyStates = rest;
  }

  private void handleKey(int key)
  {
    try
    {
      // Priority order: message box, untimed toast, refusal screen, then the title or scene for
      // the current state. Only one branch gets the key.
      if (messageText != null) {
        messageKey(key);
      }
      else if ((toastText != null) && (!toastTimed)) {
        // Any key dismisses an untimed toast, and that key goes no further.
        toastText = null;
      }
      else if (pendingState == 6) {
        // On the refusal screen any key returns to the title state.
        pendingState = 0;
      }
      else if ((pendingState == 0) && (title != null)) {
        title.handleKey(key);
      }
      else if ((pendingState == 5) && (scene != null)) {
        scene.keyPressed(key);
      }
    }
    catch (Throwable e)
    {
      e.printStackTrace();
    }
  }

  protected void pointerPressed(int x, int y)
  {
    // A touch on a drawn soft-key icon acts as that key press; other touches reach the scene only
    // in game state with no message box open.
    short key = HudRenderer.hitTestKey(x, y);
    if (key != 0) {
      handleKey(key);
    }
    else if ((pendingState == 5) && (scene != null) && (messageText == null)) {
      scene.pointerPressed(x, y);
    }
  }

  protected void pointerDragged(int x, int y)
  {
    if ((pendingState == 5) && (scene != null) && (messageText == null)) {
      scene.pointerDragged(x, y);
    }
  }

  protected void pointerReleased(int x, int y)
  {
    if ((pendingState == 5) && (scene != null) && (messageText == null)) {
      // A release is passed to the scene as a hover at the release point.
      scene.pointerHover(x, y);
    }
  }
}
