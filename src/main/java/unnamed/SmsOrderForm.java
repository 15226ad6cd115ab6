package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

public class SmsOrderForm extends Form implements Runnable, CommandListener {

	private Display display;

	private Displayable previous;

	/**
	 * 0 while the form is waiting. purchase() returns once a command sets it non-zero: 1 on back or
	 * cancel, 2 on return when ByteSetting reads 0.
	 */
	private byte result;

	private Command sendCommand;

	private Command backCommand;

	private Command returnCommand;

	private Command confirmCommand;

	private Command cancelCommand;

	private Promotion promotion;

	public static String phoneNumber = "13800138000";

	private static byte unitPrice = 1;

	private static IntHashTable promotionMap = new IntHashTable();
	/**
	 * Keeps the promotion ids in insertion order; promotionMap maps each id to its Promotion.
	 */
	private static PackedIntList promotionIndex = new PackedIntList((byte) 1);

	private SmsOrderForm(byte index) {
		super("");
		result = 0;
		setCommandListener(this);
		sendCommand = new Command("确定", Command.HELP, 0);
		backCommand = new Command("返回", Command.BACK, 1);
		returnCommand = new Command("返回", Command.BACK, 1);
		confirmCommand = new Command("确定", Command.HELP, 0);
		cancelCommand = new Command("返回", Command.BACK, 1);

		addCommand(sendCommand);
		addCommand(backCommand);

		// index must be an id registered in the static block. Any other value gets null here and
		// fails on the next line.
		Promotion temp = (Promotion) promotionMap.get(index);
		promotion = new Promotion(temp.id, temp.price, temp.title, temp.content);

		// Number of messages. With price 2 and unitPrice 1, #time becomes 2.
		byte time = (byte) (promotion.price / unitPrice);

		String text = new String(promotion.content);
		text = replaceAll(text, "#money", "" + promotion.price);
		text = replaceAll(text, "#time", "" + time);
		text = replaceAll(text, "#onetimemoney", "" + unitPrice);
		text = replaceAll(text, "#phone", phoneNumber);

		append(new StringItem(promotion.title, text));
	}

	private static void addPromotion(byte id, String title, String content) {
		// Every promotion is priced at 2.
		Promotion promotion = new Promotion(id, (byte) 2, title, content);
		promotionMap.put(id, promotion);
		promotionIndex.add(id);
	}

	public static int getChargeMode() {
		return 0;
	}

	public final void commandAction(Command command, Displayable previous) {
		// Sending runs on a separate thread so the UI thread can show the progress text. The
		// commands are removed first so the send cannot be started twice.
		if (command == sendCommand) {
			super.deleteAll();
			removeCommand(sendCommand);
			removeCommand(backCommand);
			append("正在发送,请稍候...");
			(new Thread(this)).start();
		} else if (command == backCommand) {
			if (this.previous != null) {
				result = 1;
				display.setCurrent(this.previous);
			}
		} else if (command == returnCommand) {
			if (ByteSetting.getValue() == 0) {
				result = 2;
			} else {
				result = 1;
			}
		} else if (command == cancelCommand) {
			result = 1;
		} else if (command == confirmCommand) {
			super.deleteAll();
			removeCommand(confirmCommand);
			removeCommand(cancelCommand);
			append("正在发送,请稍候...");
			(new Thread(this)).start();
		}
	}

	public final void run() {
		// A status of 0 counts as success; any other value shows the failure text.
		final byte status = ByteSetting.setValue(promotion.id);
		super.deleteAll();
		if (status == 0) {
			byte time = (byte) (promotion.price / unitPrice);
			byte recordId = promotion.id;
			System.out.println("savetime: " + time);
			SaveStore.open("sn_send");
			// Stores the message count and the unit price for this purchase.
			byte[] data = new byte[] { time, unitPrice };
			try {
				if (SaveStore.store != null) {
					// Once the store holds records, the record numbered by the promotion id is
					// overwritten. An empty store gets a fresh record instead.
					if (SaveStore.store.getNumRecords() > 0) {
						SaveStore.store.setRecord(recordId, data, 0,
								data.length);
					} else {
						SaveStore.store.addRecord(data, 0, data.length);
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			SaveStore.close();

			super.append("发送成功！");
			super.append("请注意保存游戏进度！");
			this.addCommand(returnCommand);
		} else {
			super.deleteAll();
			super.append("发送失败！");
			this.addCommand(returnCommand);
		}
	}

	// Shows the form and blocks until the user has made a choice.
	public static byte purchase(byte index, MIDlet midlet) {
		SmsOrderForm form = new SmsOrderForm(index);
		form.display = Display.getDisplay(midlet);
		form.previous = form.display.getCurrent();
		form.display.setCurrent(form);
		// Polls every 50 ms. Only commandAction sets result, on the thread that delivers commands.
		while (form.result == 0) {
			try {
				Thread.sleep(50);
			} catch (Exception e) {
			}
		}
		if (form.previous != null) {
			form.display.setCurrent(form.previous);
		}
		return form.result;
	}

	static {
		addPromotion((byte) 10, "开通永久双倍经验", "是否觉得升级太慢？获得永久双倍经验,"
				+ "体验经验飙升的快感吧!" + "发送#time条短信秘籍，(#onetimemoney元/条"
				+ "，不含通信费)即可获得，是否发送?");
		addPromotion((byte) 11, "双倍物品掉落概率", "物品掉落概率太低？发送#time"
				+ "条短信秘籍，(#onetimemoney元/条," + "不含通信费）即可使您的钱包"
				+ "鼓鼓的，是否发送?");
		addPromotion((byte) 12, "获得10000两游戏币", "获得"
				+ "\"10000两游戏币\"体验游戏中更多"
				+ "道具魅力,发送#time条短信秘籍，"
				+ "(#onetimemoney元/条，不含通信费）即可获得，是否发送?");
		addPromotion((byte) 13, "获得100个丹田石", "获得"
				+ "\"100个丹田石\",升级超炫的技能 "
				+ "发送#time条短信秘籍，(#onetimemoney元/条，不含通信费）即可获得，是否发送?");
		addPromotion((byte) 14, "所有角色连升3级", "不喜欢练级？（发送#time"
				+ "条短信秘籍，#onetimemoney元每条，"
				+ "不含通信费），您的所有角色等级将瞬间升3级，多爽快啊！是否发送?");
		addPromotion((byte) 15, "获得避怪戒指", "是否觉得某些拦路的怪物烦人而"
				+ "不想去打呢？获得避怪戒指," + "将满足您的需求。发送#time"
				+ "条短信秘籍，(#onetimemoney元/条，" + "不含通信费）即可获得，是否发送?");
		addPromotion((byte) 16, "获得速度之鞋", "获得\"速度之鞋\"战斗时，"
				+ "让某个角色以更快的速度行"
				+ "动,装备后敌人行动一次你可以"
				+ "行动多次哦 发送#time条短信秘籍，"
				+ "(#onetimemoney元/条，不含通信费)"
				+ "即可获得！是否发送?");
		addPromotion((byte) 17, "死亡复活", "还有希望！"
				+ "（发送#time条短信秘籍，#onetimemoney元"
				+ "每条，不含通信费）您将死亡复活，"
				+ "并立即获得该场战斗的胜利！是否发送?");
		addPromotion((byte) 18, "开通第2、3个存档", "开启第2、3个存档功"
				+ "能, 只需发送#time条短信秘籍，"
				+ "(#onetimemoney元/条，不含通信费）"
				+ "即可开启，是否发送?");
		addPromotion((byte) 19, "激活a", "激活a成为你的战斗成员," + "即可使你的战头团队更具战斗能力！"
				+ "发送#time条短信秘籍，(#onetimemoney元/"
				+ "条，不含通信费）即可激活，是否发送?");
		addPromotion((byte) 20, "激活b", "激活b成为你的战斗成员,"
				+ "即可使你的战头团队更具战斗能力！"
				+ "发送#time条短信秘籍，(#onetimemoney元/" + "条，不含通信费）即可激活，是否发送?");
	}

	// Replaces every occurrence of pattern, ignoring case.
	private static String replaceAll(String text, String pattern, String replacement) {
		if (text == null || replacement == null) {
			return text;
		}
		String oldText, newText = "";
		while (true) {
			// Matching lowercases both sides. Because text is then cut past each match, a
			// replacement is never rescanned.
			oldText = text.toLowerCase();
			int pos = oldText.indexOf(pattern.toLowerCase());
			if (pos == -1) {
				break;
			}
			String t3 = text.substring(0, pos);
			text = text.substring(pos + pattern.length());
			newText = newText + t3 + replacement;
		}
		// Appends whatever follows the last match.
		newText = newText + text;
		return newText;
	}
}
