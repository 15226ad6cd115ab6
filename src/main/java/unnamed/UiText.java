package unnamed;

/**
 * Texts of the menus, indexed by command id where they label a command.
 */
public class UiText {
    /**
     * 3 opens and heads the system choice and 4 to 7 are its entries; 14 and 15 label the sound
     * entry while sound is on or off, 16 to 18 the speed entry while the speed is slow, fast or
     * medium; 27 to 31 are the battle ring and 36 to 42 the offers. Other ids have no label.
     */
    public static String[] menuLabels = {
        null, null, null, "系统菜单",
        "保存进度", "读取进度", "游戏设置", "返回主菜单",
        null, null, null, null, null, null,
        "声音已开", "声音已关", "移动速度-慢", "移动速度-快", "移动速度-中",
        null, null, null, null, null, null, null, null,
        "技能", "物品", "商店", "休息", "逃跑",
        null, null, null, null,
        "开通永久双倍经验", "双倍物品掉落概率", "获得10000两游戏币", "获得100个丹田石",
        "所有角色连升3级", "获得避怪戒指", "获得速度之鞋"
    };

    /** Loading hints, one per GameScreen.hintCount. */
    public static String[] hintTexts = {
        "在地图上按左软键打开菜单，可以查看状态、使用物品和保存进度。",
        "面对人物按5键或确定键对话，按5键继续。",
        "战斗中按方向键选择指令，按5键或左软键确认。",
        "商店里卖出物品只能得到买价的一半。",
        "经常保存进度，以免辛苦白费。",
        "装备更好的武器和防具，可以提高攻击和防御。"
    };

    /** Buy 1, 5 or 10. */
    public static String[] buyLabels = { "买1个", "买5个", "买10个" };

    /** Sell 1, 5, 10 or all. */
    public static String[] sellLabels = { "卖1个", "卖5个", "卖10个", "全部卖出" };

    /** Line drawn at the bottom of the title screen; none. */
    public static String titleFooter;
}
