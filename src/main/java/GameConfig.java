/**
 * 机型与运行设置
 */
public final class GameConfig
{
  /** 机型，摩托罗拉机型 (E2,E398,L7,L6,K1,V8,V600) 左右软键互换 */
  static String phoneModel = "";
  /** 背景音乐音量 0..100 */
  static int volume = 60;
  static boolean musicOn = true;
  static boolean showSettings = true;
  static boolean playIntro = true;
  static boolean allowSkipIntro = false;
  /** 切换时释放图片与文字缓存 */
  static boolean lowMemory = false;
  /** 切换时 System.gc() */
  static boolean forceGc = false;
  /** 打开面板时卸载地图，关闭后重新加载 */
  static boolean reloadScene = false;
  /** 触屏界面 */
  static boolean touchEnabled = false;
  /** >0 时用 Image.createImage 生成翻转图 */
  static int mirrorMode = 0;
  /** 地图隔帧绘制 */
  static boolean halfFrameRate = false;
  /** 调试键与调试战斗，必须保持 false */
  static final boolean debug = false;
  /** 调试框 */
  static boolean debugRects = false;
  /** 地图查看模式 */
  static boolean mapViewMode = false;
  static int scrollStep;
}
