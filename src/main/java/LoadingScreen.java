/*
 * Runs one loading job on a new thread while paint() draws the progress bar. start() takes the
 * title screen (only when its state is 1) and the scene from Game.instance; run() then either
 * saves to slot in mode 1 or enters the title menu, the scene or the battle. progress is written
 * by the worker thread and read by paint.
 */
import javax.microedition.lcdui.Graphics;

/**
 * 加载线程与进度条：标题资源、场景、战斗的加载，以及存档 (mode 1)
 */
public final class LoadingScreen implements Runnable
{
  /** 进度 0..100 */
  int progress;
  /** 1: 存档到 slot */
  byte mode;
  byte slot;

  /** 加载的对象：标题或场景（场景在 mode 1 时加载场景，否则加载战斗） */
  private TitleScreen title;
  private GameScene scene;

  public final void start()
  {
    progress = 0;
    Game game = Game.instance;
    // The title is only taken in state 1; otherwise it stays as left by an earlier start.
    if ((game.title != null) && (game.title.state == 1)) {
      title = game.title;
    }
    scene = game.scene;
    new Thread(this).start();
  }

  public void run()
  {
    try
    {
      if (mode == 1) {
        progress = 50;
        BattleHelper.saveGame(slot);
        progress = 100;
        // Drops the menu's reference to this loader once the save has finished.
        scene.menu.loading = null;
      }
      else if (title != null) {
        title.enterMenu();
      }
      else if (scene.mode == 1) {
        scene.enterScene();
      }
      else if (scene.fightScene != null) {
        scene.fightScene.load();
      }
    }
    catch (Throwable e)
    {
      // Errors are printed and the thread ends, leaving progress where it was.
      e.printStackTrace();
    }
  }

  public final void paint(Graphics g)
  {
    int w = Game.instance.screenWidth;
    int h = Game.instance.screenHeight;
    g.setColor(0);
    g.fillRect(0, 0, w, h);
    int barWidth = w - 60;
    int y = h - 40;
    g.setColor(16777215);
    g.drawString("加载中...", w / 2, y - 4, Graphics.BOTTOM | Graphics.HCENTER);
    g.drawRect(30, y, barWidth, 8);
    g.setColor(16712192);
    // Fill width scales with progress inside the 1 px border: with barWidth 180 and progress 50,
    // (179 × 50) / 100 = 89 px.
    g.fillRect(31, y + 1, (barWidth - 1) * progress / 100, 7);
  }
}
