/**
 * 软键键值：okKey 为确认键（左软键），backKey 为返回键（右软键）
 */
public final class Keys
{
  static short okKey = -6;
  static short backKey = -7;
}
