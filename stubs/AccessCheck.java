/**
 * STAND-IN for the game's access/licence check (an outside service that cannot be reached here).
 * It always refuses: 初涉江湖 and 再续情缘 end at the refusal notice (Game.pendingState = 6).
 * Nothing (no setting, key, date or start) makes it pass.
 */
public final class AccessCheck
{
  public static boolean isAllowed()
  {
    return false;
  }
}
