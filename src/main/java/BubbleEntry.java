/*
 * Draws a quest icon above the NPC it belongs to. It follows the owner's position on every frame
 * and bobs the icon up by two pixels on alternate five-frame spans.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * NPC 头顶的标记
 */
public final class BubbleEntry extends Bubble
{
    BattleUnit owner;
    Image icon;

    void paint(Graphics g, int cameraX, int cameraY)
    {
        if (icon == null || owner == null || !owner.visible)
            return;
        x = owner.x;
        y = owner.y;
        short[] body = owner.getRect(0);
        int top = body != null ? body[1] : y - 40;
        // The lift alternates between 0 and 2 pixels: frameCount 3 gives 0 and frameCount 7 gives
        // 2.
        int bob = Game.instance.frameCount % 10 < 5 ? 0 : 2;
        g.drawImage(icon, x - cameraX, top - cameraY - bob, Graphics.HCENTER | Graphics.BOTTOM);
    }
}
