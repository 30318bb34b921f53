/**
 * 一段正在执行的脚本：命令行（row[0] 命令，其余为参数）、说话的NPC、执行位置
 */
public final class ScriptCall
{
    String[][] script;
    BattleUnit speaker;
    int pc;
    short eventId;

    // 跳转表项：场景id、镜头方式(0坐标 1角色)、参数
    short[] data;

    // e.txt 事件：触发区域 x,y,w,h（null 为只能由 trigger 启动）与触发方式（1 接触，2 确定键）
    short[] area;
    byte mode;
    boolean inside;
}
