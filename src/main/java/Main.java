/*
 * Runs the game as a MIDlet. The first startApp creates the Game canvas, shows the title menu and
 * starts the canvas; later calls only show the canvas again and bring the music back. showMenu and
 * newGame switch between title and scene by swapping canvas.title and canvas.scene and setting
 * Game.pendingState, and continueGame simply reuses newGame. One MusicPlayer is held in the static
 * music field, and each switch stops it first.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * MIDlet：创建画布，标题菜单、新游戏、读档之间的切换，背景音乐
 */
public final class Main extends MIDlet
{
  static Main instance;
  static Game canvas;
  /** 当前背景音乐 */
  static MusicPlayer music;
  /** 开始新游戏的请求，由 GameScene.enterScene 处理 */
  boolean newGameRequested;
  /** 读档请求，由 GameScene.enterScene 处理 */
  boolean loadRequested;
  byte saveSlot;
  long startTime;

  protected void startApp() throws MIDletStateChangeException
  {
    // instance is null only on the first start; after pauseApp has stopped the music, a resume
    // reaches the else branch and restarts BattleHelper.musicName as an endless loop.
    if (instance == null) {
      instance = this;
      canvas = new Game();
      Display.getDisplay(this).setCurrent(canvas);
      showMenu();
      canvas.start();
    }
    else {
      Display.getDisplay(this).setCurrent(canvas);
      if ((music == null) && (BattleHelper.musicName != null)) {
        playMusic(BattleHelper.musicName, -1, GameConfig.volume);
      }
    }
  }

  protected void pauseApp()
  {
    stopMusic();
  }

  public void destroyApp(boolean unconditional) throws MIDletStateChangeException
  {
    stopThread();
    stopMusic();
    notifyDestroyed();
  }

  /** 回到标题菜单 */
  public final void showMenu()
  {
    stopMusic();
    canvas.scene = null;
    canvas.title = new TitleScreen();
    Game.pendingState = 0;
    canvas.title.startLoading();
  }

  /** 开始新游戏：建立场景并加载 */
  public final void newGame()
  {
    stopMusic();
    if (canvas.scene == null) {
      canvas.scene = new GameScene();
    }
    canvas.keyStates = null;
    canvas.scene.startLoading();
    Game.pendingState = 5;
    canvas.title = null;
  }

  /** 读取存档：建立场景并加载 saveSlot（loadRequested 由 GameScene.enterScene 处理） */
  public final void continueGame()
  {
    newGame();
  }

  public final void stopThread()
  {
    canvas.running = false;
  }

  /** loops 为 -1 时循环播放 */
  public final void playMusic(String name, int loops, int volume)
  {
    if ((!GameConfig.musicOn) || (volume <= 0) || (name == null) || (name.equals(""))) {
      return;
    }
    // The stored file name carries the "/music/" prefix added below, so endsWith matches the bare
    // name; the same track only gets its volume changed and is not restarted.
    if ((music != null) && (music.fileName.endsWith(name))) {
      music.setVolume(volume);
      return;
    }
    stopMusic();
    // A name without a leading slash is looked up in /music/, so "a.mid" becomes "/music/a.mid".
    music = new MusicPlayer(name.startsWith("/") ? name : "/music/" + name);
    music.play(loops, volume);
  }

  public final void stopMusic()
  {
    if (music != null) {
      music.stop();
    }
    music = null;
  }
}
