/**
 * 打开游戏内菜单的某一页；火门（修炼）能否升级的判断与说明
 */
public final class SceneSwitcher
{
	/** 火门不能升级的原因 */
	static String failMessage;

	/** 打开菜单：1 菜单栏，5 物品，7 任务 */
	public static void open(int page)
	{
		GameScene scene = Game.instance.scene;
		// Draw's static hero list, hero index and page are set before the menu is built and
		// entered.
		Draw.heroes = BattleHelper.party;
		Draw.heroIndex = 0;
		Draw.page = (byte) page;
		scene.menu = new Draw();
		scene.menu.enter();
		scene.subState = 1;
	}

	/**
	 * 第 index 重火门能否升级：该重已开启；最后一重开启前只能升级已开启的最高一重；材料足够。
	 * 不能时 failMessage 为原因。
	 */
	public static boolean canUpgradeGate(BattleUnit hero, int index)
	{
		// Cleared on each call; invalid input returns false with no message.
		failMessage = null;
		if (hero == null || hero.fireGates == null || index < 0 || index >= hero.fireGates.length)
			return false;
		SkillData gate = hero.fireGates[index];
		int last = hero.fireGates.length - 1;
		if (gate.level <= 0)
		{
			failMessage = "此重火门暂未开启";
			return false;
		}
		// While the last gate is closed, only the highest opened gate can be upgraded. With levels
		// [2,1,0,0], index 0 is refused because gate 1 is open, and index 1 is allowed.
		if (hero.fireGates[last].level <= 0 && index < last && hero.fireGates[index + 1].level > 0)
		{
			failMessage = "当最后一重开启后才能升级此重火门";
			return false;
		}
		for (int i = 0; gate.materials != null && i < gate.materials.length; i++)
		{
			// Each material row is [item id, amount needed]; the first shortfall sets the message
			// and stops the check.
			if (ItemTable.getCount(gate.materials[i][0]) < gate.materials[i][1])
			{
				short itemIndex = ItemTable.indexOf(gate.materials[i][0]);
				StringBuffer sb = new StringBuffer("材料不足，需要");
				sb.append(itemIndex >= 0 ? ItemTable.names[itemIndex] : "").append("×").append(gate.materials[i][1]);
				failMessage = sb.toString();
				return false;
			}
		}
		return true;
	}

	/** 火门说明：开启状态、等级与升级所需材料（拥有数/需要数） */
	public static void describeGate(TextPanel panel, SkillData gate)
	{
		if (gate.level <= 0)
		{
			panel.addLine("尚未开启", 7171176);
		}
		else
		{
			panel.addLine(new StringBuffer("当前等级：").append(gate.level).toString(), 0);
		}
		panel.endLine();
		panel.addLine("升级所需材料：", 0);
		panel.endLine();
		for (int i = 0; gate.materials != null && i < gate.materials.length; i++)
		{
			short index = ItemTable.indexOf(gate.materials[i][0]);
			int have = ItemTable.getCount(gate.materials[i][0]);
			StringBuffer sb = new StringBuffer(index >= 0 ? ItemTable.names[index] : "");
			sb.append(" ").append(have).append("/").append(gate.materials[i][1]);
			// Lines where the bag holds fewer than needed are drawn in a different colour.
			panel.addLine(sb.toString(), have >= gate.materials[i][1] ? 0 : 16711680);
			panel.endLine();
		}
	}
}
