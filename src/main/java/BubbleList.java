/*
 * Builds one head marker for each row of BattleHelper.bubbleData whose role id matches an actor in
 * the current scene. On each view update it flags the markers whose owner has been removed or is
 * listed in BattleHelper.hiddenRoles. Painting skips the flagged markers.
 */
import javax.microedition.lcdui.Graphics;

/**
 * NPC 头顶标记的列表：BattleHelper.bubbleData 每行 {角色id, 图标序号}，图标为任务图标 ArrowAssets.icons
 */
public final class BubbleList
{
    Bubble[] items;

    private short viewX;
    private short viewY;

    public BubbleList()
    {
        GameScene scene = Game.instance.scene;
        for (int i = 0; BattleHelper.bubbleData != null && i < BattleHelper.bubbleData.length; i++)
        {
            BattleUnit owner = scene.findActor(BattleHelper.bubbleData[i][0]);
            if (owner == null)
                continue;
            BubbleEntry entry = new BubbleEntry();
            entry.owner = owner;
            // If the icon index is out of range, or there are no icons, the icon stays null and
            // BubbleEntry.paint draws nothing for that entry.
            if (ArrowAssets.icons != null && BattleHelper.bubbleData[i][1] < ArrowAssets.icons.length)
                entry.icon = ArrowAssets.icons[BattleHelper.bubbleData[i][1]];
            items = HudRenderer.appendBubble(items, entry);
        }
    }

    public final void setView(short x, short y, int w, int h)
    {
        viewX = x;
        viewY = y;
        for (int i = 0; items != null && i < items.length; i++)
        {
            BattleUnit owner = ((BubbleEntry) items[i]).owner;
            // Flagging only goes one way, because nothing here clears removed again, so a role
            // that is unhidden does not get its marker back.
            if (owner.removed || TextUtil.contains(BattleHelper.hiddenRoles, owner.id))
                items[i].removed = true;
        }
    }

    public final void paint(Graphics g, int dx, int dy)
    {
        for (int i = 0; items != null && i < items.length; i++)
            if (!items[i].removed)
                items[i].paint(g, viewX - dx, viewY - dy);
    }
}
