/**
 * 渠道设置：标题菜单的链接项、关于文字
 */
public final class AppConfig
{
  /** 链接菜单项的名字，null 或 "" 时不显示链接项 */
  static String linkName = "更多游戏";
  /** 链接项打开的地址（本机） */
  static String linkUrl = "http://localhost/";
  /** 非 null 时代替 about.txt 中的关于文字 */
  static String aboutText;
  /** 为 true 时购买不经计费直接给予，必须保持 false */
  static final boolean silverShop = false;
}
