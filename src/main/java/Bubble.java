import javax.microedition.lcdui.Graphics;

/**
 * 地图对象的基类（角色、宝箱、建筑、装饰）。
 * type: 1 角色(BattleUnit), 12 宝箱(Chest), 其它为建筑/装饰。
 */
public class Bubble {
    /** 地图坐标（脚下中心点） */
    short x;
    short y;
    /** 对象类型 */
    byte type;
    /** 朝向 0下 1上 2左 3右（4-7 行走中的同一方向） */
    byte direction;
    /** 已从地图移除，下一帧从列表中删除 */
    boolean removed;

    /**
     * 取矩形 {x, y, w, h}（每次返回新数组，调用方可修改）。
     * which: 0 身体矩形, 1 脚下矩形（碰撞、触发判定）
     */
    short[] getRect(int which) {
        if (which == 1) {
            return new short[] { (short) (this.x - 8), (short) (this.y - 4), 16, 8 };
        }
        return new short[] { (short) (this.x - 8), (short) (this.y - 16), 16, 16 };
    }

    /** 以镜头偏移绘制（基类无图像） */
    void paint(Graphics g, int cameraX, int cameraY) {
    }
}
