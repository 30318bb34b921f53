/*
 * Sells a fixed batch of silver through ItemShop.startPurchase and shows a scrollable panel with
 * the silver amount plus a gift tier chosen by how many purchases were already made. open() loads
 * the tiers from /data/gift.txt, builds the panel, sets state 1 and pauses the scene. render and
 * handleKey act only in state 1 (the panel) or state 3 (forwarding to the scene's touch input).
 * Once the panel is scrolled to its end, OK starts a purchase with this screen as the callback. On
 * success onPurchaseResult calls grantGift, which adds silver, counts the purchase, saves and
 * rebuilds the panel so the next tier shows.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 银两商店：购买银两，并按累计购买次数附赠礼品。
 */
public final class SilverShop implements Screen {
	/**
	 * 1 shows the offer panel and 3 hands painting and keys to the scene's touch input; with any
	 * other value render draws only the title background and keys are ignored.
	 */
	byte state;
	/**
	 * 按购买次数分级的赠品数据
	 */
	private int[][][] giftTiers;
	/**
	 * 赠品等级数量
	 */
	private byte tierCount = 10;
	private byte selected;
	private TextPanel dialog;
	private short marginX;
	private short panelY;
	private short panelWidth;
	private short panelHeight;
	private byte padding = 8;
	/**
	 * 每次购买获得的银两
	 */
	private int silverAmount = 20000;
	/**
	 * 购买所用的计费项
	 */
	private byte confirmId;
	private Image buttonImage;

	/**
	 * Lays out the panel: a 20 px side margin, or 10 px on screens 176 px wide or less, so a 240
	 * px screen gives a 200 px panel and a 176 px screen gives 156 px.
	 */
	public SilverShop() {
		this.marginX = 20;
		if (Game.instance.screenWidth <= 176) {
			this.marginX = 10;
		}
		// The panel starts below the title line, which is padding + font height + padding tall.
		this.panelY = (short) (this.padding + TextUtil.fontHeight + this.padding);
		this.panelWidth = (short) (Game.instance.screenWidth - (this.marginX << 1));
		// The height leaves room at the bottom for a HUD line and 30 px, where render draws the
		// button image and the silver count at panelY + panelHeight.
		this.panelHeight = (short)(Game.instance.screenHeight - this.panelY - (HudRenderer.lineGap + TextUtil.fontHeight) - 30);
		// The first column of ItemShop.itemTable row 8 is the billing item passed to
		// startPurchase.
		this.confirmId = ItemShop.itemTable[8][0];
	}

	/**
	 * 从资源文件加载赠品数据
	 */
	public final void open() {
		// On low-memory devices cached images are freed both before and after parsing.
		if (GameConfig.lowMemory) {
			ImageLoader.freeMemory();
		}
		String[][] rows;
		// If the table between "buymoney:" and "end" cannot be read, nothing below runs and the
		// state is left as it was.
		if ((rows = TextUtil.parseTable(TextUtil.readText("/data/gift.txt"), "buymoney:", "end", null, "\t")) != null) {
			this.tierCount = (byte) rows.length;
			this.giftTiers = new int[this.tierCount][][];
			for (int i = 0; i < rows.length; i++) {
				// Column 1 of each row becomes a grid split on "|" then ",", later handed to
				// GiftRewardScreen.fillRewardPanel.
				this.giftTiers[i] = HudRenderer.parseIntGrid(rows[i][1], "|", ",");
			}
			this.buildDialog(true);
			this.state = 1;
			Game.instance.scene.paused = true;
			Draw.messageBox = null; // the hint below is this screen's, not the one of the screen it opens over
		}
		if (GameConfig.lowMemory) {
			ImageLoader.freeMemory();
		}
	}

	/**
	 * 绘制银两商店画面
	 */
	public final void render(Graphics g) {
		Draw.drawTitleBackground(g, "");
		if (this.state == 1) {
			// Soft-key icon set 2 is shown while the panel still has text to scroll and set 3 once
			// it is at the end, matching what OK does in handleKey.
			if (!GameConfig.touchEnabled) {
				if (this.dialog != null && !this.dialog.isAtEnd()) {
					HudRenderer.drawSoftKeyIcons(g, (byte) 2, HudRenderer.lineGap, Game.instance.screenHeight - HudRenderer.lineGap, Game.instance.screenWidth - HudRenderer.lineGap);
				} else {
					HudRenderer.drawSoftKeyIcons(g, (byte) 3, HudRenderer.lineGap, Game.instance.screenHeight - HudRenderer.lineGap, Game.instance.screenWidth - HudRenderer.lineGap);
				}
			}
			TextUtil.drawOutlinedString(g, "购买银两", Game.instance.screenWidth >> 1, this.padding, 11867911, 16776944, Graphics.TOP | Graphics.HCENTER);
			g.setColor(255);
			this.dialog.paint(g, 0);
			Draw.drawMessage(g, "按<img>/sys/wenzi29.png</>或 5键进入购买界面", 0, 0, 0, 0, false);
			// Loaded on first paint and then kept for later frames.
			if (this.buttonImage == null) {
				this.buttonImage = ImageLoader.load("/sys/240menust38.png", 0);
			}
			g.drawImage(this.buttonImage, this.marginX, this.panelY + this.panelHeight, Graphics.TOP | Graphics.LEFT);
			HudRenderer.loadDigitImages(9);
			// The count sits 15 px right of the button and is centred on it: y = panelY +
			// panelHeight + (button height - digit height) / 2.
			TextUtil.drawNumber(g, BattleHelper.silver, this.marginX + this.buttonImage.getWidth() + 15,this.panelY + this.panelHeight + (this.buttonImage.getHeight()- HudRenderer.digitHeight9) / 2, HudRenderer.sysDigitImage9, HudRenderer.digitWidth9, HudRenderer.digitHeight9,Graphics.TOP | Graphics.LEFT);
		} else if (this.state == 3 && Game.instance.scene.touchInput != null) {
			Game.instance.scene.touchInput.paint(g);
		}
	}

	/**
	 * 处理银两商店显示期间的按键
	 */
	protected final void handleKey(int keyCode) {
		if (this.state == 1) {
			// Back unpauses the scene and clears the toolbar and hint box; state is left
			// unchanged.
			if (keyCode == Keys.backKey) {
				Game.instance.scene.toolbar = null;
				Game.instance.scene.paused = false;
				Draw.messageBox = null;
				if (GameConfig.lowMemory) {
					ImageLoader.freeMemory();
				}
			} else if (keyCode == 8 || keyCode == Keys.okKey) {
				if (this.dialog != null) {
					// OK first scrolls the panel; only when it is at the end does it start the
					// purchase.
					if (this.dialog.isAtEnd()) {
						ItemShop.startPurchase(this.confirmId, new StringBuffer().append("购买银两 ").append(this.silverAmount).append("，并获得丰富奖励").toString(), 1, this, 2);
					} else {
						this.dialog.handleKey(6);
					}
				}
			} else if (keyCode == Canvas.LEFT) {
				// Wraps around: LEFT from 0 goes to tierCount - 1, and RIGHT from the last goes to
				// 0; the panel is then rebuilt.
				if (this.selected > 0) {
					this.selected--;
				} else {
					this.selected = (byte) (this.tierCount - 1);
				}
				this.buildDialog(true);
			} else if (keyCode == Canvas.RIGHT) {
				if (this.selected < this.tierCount - 1) {
					this.selected++;
				} else {
					this.selected = 0;
				}
				this.buildDialog(true);
			} else if (this.dialog != null) {
				this.dialog.handleKey(keyCode);
			}
		} else if (this.state == 3 && Game.instance.scene.touchInput != null) {
			Game.instance.scene.touchInput.keyPressed(keyCode);
		}
	}

	/**
	 * 发放银两并累计购买次数；不是从存档界面发起时，保存到第1个记录。
	 */
	public final void grantGift() {
		// Adds one batch of silver, counts the purchase for the gift tier and saves the shop
		// state.
		int reward = this.silverAmount;
		BattleHelper.silver += reward;
		ItemShop.bonusCount++;
		ItemShop.saveState();
		// Save slot 0 and the thank-you message are skipped in scene subState 3 with a trade menu
		// in mode 2, and while GameScene.inGourd is set.
		if ((Game.instance.scene.subState != 3 || Game.instance.scene.tradeMenu == null || Game.instance.scene.tradeMenu.mode != 2) && !GameScene.inGourd) {
			BattleHelper.saveGame(0);
			Game.instance.showMessage("购买成功，已保存到第1个记录，谢谢支持！", (byte) 0, 0);
		}
		// Rebuilt after bonusCount changes so the panel shows the gift for the next purchase.
		this.buildDialog(true);
		this.state = 1;
	}

	/**
	 * 构建银两商店对话框信息
	 */
	private void buildDialog(boolean resetScroll) {
		this.dialog = new TextPanel();
		this.dialog.setPosition(this.marginX, this.panelY);
		this.dialog.setSize(this.panelWidth, this.panelHeight);
		this.dialog.addStyledLine("购买后获得:", 16776960, 16711680);
		this.dialog.endLine();
		this.dialog.addLine(new StringBuffer().append("").append(this.silverAmount).append("银两").toString(), null, 16711680);
		this.dialog.endLine();
		this.dialog.addLine(" ", null, 255);
		this.dialog.endLine();
		if (this.giftTiers != null) {
			short tierIdx;
			// Clamps the tier to 0..9: bonusCount 3 gives tier 3, 15 gives tier 9.
			if (ItemShop.bonusCount < 10) {
				tierIdx = ItemShop.bonusCount;
			} else {
				tierIdx = 9;
			}
			this.dialog.addStyledLine("额外赠送：", 16776960, 16711680);
			this.dialog.endLine();
			GiftRewardScreen.fillRewardPanel(this.dialog, this.giftTiers[tierIdx]);
		}
		this.dialog.layout();
	}

	/**
	 * 支付完成回调
	 */
	@Override
	public final void onPurchaseResult(int result, String transactionId) {
		// Result 0 is success; any other value keeps the panel open and shows a failure toast.
		if (result == 0) {
			ItemShop.totalSpent += 2;
			this.grantGift();
		} else {
			this.state = 1;
			Game.instance.showToast("购买失败", true);
		}
		// Cleared on both outcomes, so state 3 stops forwarding input.
		Game.instance.scene.touchInput = null;
	}
}
