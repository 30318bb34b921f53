import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GemInlayScreen
{
	private byte mode;	// 1 - inlay slots, 2 - select equipment, 3 - select gem to inlay
	private BattleMenu equipList, gemList;
	private Equipment selectedEquip;
	private boolean focusOnEquip = true;
	private Image levelFrame, levelFrameAlt, arrowImage, menuBackImage;
	private TextPanel tipPanel;
	private short level = 1;
	private Image headerImage, equipIconImage, listHeaderImage;

	public final void loadImages() {
		if (GameConfig.lowMemory) {
			ImageLoader.freeMemory();
		}
		
		ItemTable.load();
		
		rebuildEquipList();
		
		if (menuBackImage == null) {
			menuBackImage = ImageLoader.load("/sys/240menuar02.png", 0);
		}
		if (levelFrame == null) {
			levelFrame = ImageLoader.load("/sys/240menust46.png", 0);
			levelFrameAlt = ImageLoader.load("/sys/240menust59.png", 0);
			arrowImage = ImageLoader.load("/sys/arrow05.png", 0);
		}
		
		HudRenderer.loadDigitImages(9);
		HudRenderer.loadDigitImages(5);
		
		mode = 1;

		if (GameConfig.lowMemory) {
			ImageLoader.freeMemory();
		}
	}

	public final void paint(Graphics graphics2d) {
		if (Game.ScreenSize.scene.dialogOpen) {
			if (Game.ScreenSize.scene.dialogBox != null) {
				Game.ScreenSize.scene.dialogBox.paint(graphics2d);
			}
			return;
		}

		Draw.blinkOffset = 0;
		if (Game.ScreenSize.frameCount % Draw.blinkPeriod == 0) {
			Draw.blinkOffset = 3;
		}

		Graphics g = graphics2d;
		GemInlayScreen screen = this;
		Draw.drawTitleBackground(graphics2d, "\u9576\u5d4c");

		if (screen.mode == 1) {
			HudRenderer.drawGuardIcons(graphics2d, (byte)3, HudRenderer.lineGap, Game.ScreenSize.screenHeight - HudRenderer.lineGap, Game.ScreenSize.screenWidth - HudRenderer.lineGap);
		}

		if (screen.headerImage == null) {
			screen.headerImage = ImageLoader.load("/sys/240menust30.png", 0);	// equipment kind icons, six frames
		}

		int x0 = (Game.ScreenSize.screenWidth - 120 - screen.headerImage.getWidth() - 10) / 2;
		
		if (screen.selectedEquip != null) {
			Draw.drawEquipSlot(graphics2d, screen.selectedEquip, x0 + screen.headerImage.getWidth() + 10,
					40, 120, TextUtil.lineHeight, screen.focusOnEquip);
			
			if (screen.equipIconImage == null) {
				screen.equipIconImage = ImageLoader.load("/sys/240menust03.png", 0);
			}
			
			graphics2d.drawImage(screen.equipIconImage, Game.ScreenSize.screenWidth >> 1, 70, Graphics.TOP|Graphics.HCENTER);
			
			int equipKind = Equipment.indexOf(screen.selectedEquip.equipId);
			equipKind = Equipment.kinds[equipKind];
			TextUtil.drawFrame(graphics2d, screen.headerImage, screen.headerImage.getWidth(), screen.headerImage.getHeight() / 6,
					equipKind - 1, x0, 40, Graphics.TOP|Graphics.LEFT);

			if (Draw.itemPanel != null) {
				int y0 = 70 + screen.equipIconImage.getHeight() + 10;
				int x = Game.ScreenSize.screenWidth - 60;
				int y = Game.ScreenSize.screenHeight - 50 - y0;
				Draw.itemPanel.setItemSize(x, TextUtil.lineHeight + 2);
				Draw.itemPanel.setBounds(30, y0, x, y);
				Draw.itemPanel.paint(graphics2d);

				TextUtil.drawFrame(graphics2d, screen.menuBackImage, screen.menuBackImage.getWidth(), screen.menuBackImage.getHeight() / 2,
						0, 30 + x / 2, y0 + 5 - Draw.blinkOffset,
						Graphics.BOTTOM|Graphics.HCENTER);
				TextUtil.drawFrame(graphics2d, screen.menuBackImage, screen.menuBackImage.getWidth(), screen.menuBackImage.getHeight() / 2,
						1, 30 + x / 2, y0 + y - 5 + Draw.blinkOffset,
						Graphics.TOP|Graphics.HCENTER);
			}
		} else {
			g.setColor(0xB5FFFC);
			g.drawString("\u9009\u62e9\u88c5\u5907", Game.ScreenSize.screenWidth >> 1, Game.ScreenSize.screenHeight >> 1, Graphics.BOTTOM|Graphics.HCENTER);
		}

		BattleMenu menu = null;
		if (screen.mode == 2) {
			menu = screen.equipList;
		} else if (screen.mode == 3) {
			menu = screen.gemList;
		}

		if (menu != null) {
			int rightW = Game.ScreenSize.screenWidth - 40;

			Draw.drawPanelBgStyled(graphics2d, 20, 35, rightW, 240, 2);

			if (screen.listHeaderImage == null) {
				screen.listHeaderImage = ImageLoader.load("/sys/240menust14.png", 0);
			}

			int menuW = rightW - 30;
			int menuH = 240 - screen.listHeaderImage.getHeight() - HudRenderer.lineGap * 2 - 10;
			int y = 265 - HudRenderer.lineGap - 15;
			g.drawImage(screen.listHeaderImage, Game.ScreenSize.screenWidth >> 1, y, Graphics.TOP|Graphics.HCENTER);

			if (screen.mode == 3) {
				menuH = 240 - screen.listHeaderImage.getHeight() - HudRenderer.lineGap * 2 - 10 - screen.levelFrame.getHeight() - (10 + 10);

				int rowY = 50 + menuH + 10;
				
				g.drawImage(screen.levelFrame, 35, rowY, 20);

				int x = 35 + screen.levelFrame.getWidth() + 10;
				
				x += screen.arrowImage.getWidth() / 2 + 10;
				
				TextUtil.drawNumber(graphics2d, screen.level, x, rowY + ((screen.levelFrame.getHeight() - HudRenderer.digitHeight9) / 2),
						HudRenderer.sysDigitImage9, HudRenderer.digitWidth9, HudRenderer.digitHeight9, 20);

				x += TextUtil.digitCount(screen.level) * HudRenderer.digitWidth9 + 10;
				
				TextUtil.drawFrame(graphics2d, screen.arrowImage, screen.arrowImage.getWidth() / 2, screen.arrowImage.getHeight(), 0,
						35 + screen.levelFrame.getWidth() + 10 - Game.ScreenSize.arrowOffset,
						rowY + ((screen.levelFrame.getHeight() - screen.arrowImage.getHeight()) / 2),
						20);

				TextUtil.drawFrame(graphics2d, screen.arrowImage, screen.arrowImage.getWidth() / 2, screen.arrowImage.getHeight(), 1,
						x + Game.ScreenSize.arrowOffset,
						rowY + ((screen.levelFrame.getHeight() - screen.arrowImage.getHeight()) / 2),
						20);

				int lv = screen.level;
				int attrCnt = screen.selectedEquip.countValidAttrs();
				int successRate = (10 - attrCnt - 1) * 6;
				successRate = ((10 - (attrCnt + 1)) * 10) + successRate * lv / 10;
				
				if (successRate > 100) {
					successRate = 100;
				}

				// right-aligned label, number and percent sign
				x = menuW + 35 - 10;
				int numW = (TextUtil.digitCount(successRate) + 1) * HudRenderer.digitWidth9;
				x -= screen.levelFrameAlt.getWidth() + numW + 10;
				
				g.drawImage(screen.levelFrameAlt, x, rowY, 20);

				x += screen.levelFrameAlt.getWidth() + 10;
				
				TextUtil.drawNumber(graphics2d, successRate, x, rowY + ((screen.levelFrameAlt.getHeight() - HudRenderer.digitHeight9) / 2),
						HudRenderer.sysDigitImage9, HudRenderer.digitWidth9, HudRenderer.digitHeight9,
						20);

				x += TextUtil.digitCount(successRate) * HudRenderer.digitWidth9;

				TextUtil.drawFrame(graphics2d, HudRenderer.sysDigitImage9, HudRenderer.digitWidth9, HudRenderer.digitHeight9,
						12, x, rowY + ((screen.levelFrameAlt.getHeight() - HudRenderer.digitHeight9) / 2),
						20);
			}

			menu.setItemSize(menuW, TextUtil.lineHeight + 2);
			menu.setBounds(35, 50, menuW, menuH);
			menu.paint(graphics2d);

			HudRenderer.drawGuardIcons(graphics2d, (byte)3, 23, 272, rightW + 20 - 3);

			if (menu.size() > 0) {
				if (screen.tipPanel == null) {
					screen.tipPanel = new TextPanel();
					screen.tipPanel.setPosition((Game.ScreenSize.screenWidth - screen.listHeaderImage.getWidth()) >> 1,
							y + screen.listHeaderImage.getHeight());
					screen.tipPanel.setSize(screen.listHeaderImage.getWidth(), 275 - y - 10);

					if (screen.mode == 2) {
						if (BattleHelper.bags != null) {
							Equipment equip = screen.equipList.selectedEquip();
							if (equip != null) {
								equip.describe(screen.tipPanel, 0);
							}
						}
					} else if (screen.mode == 3) {
						short itemIdx = ItemTable.indexOf(screen.gemList.selectedItem().id);
						if (itemIdx >= 0) {
							int[] ability = ItemTable.effectOf(screen.gemList.selectedItem().id);
							if (ability[0] == 13) {
								screen.tipPanel.addLine(BattleUnit.attributeNames[ability[1]] + "+" + ability[2], null, 0xFFFFFF);
								screen.tipPanel.addLine(ItemTable.descriptions[itemIdx], null, 0xFFFFFF);
							}
						}
					}
					screen.tipPanel.layout();
				}
				screen.tipPanel.paint(graphics2d, 0, 2);
			}
		}

		StringBuffer tip = new StringBuffer();

		if (screen.mode == 1)	// select equip
		{
			if (screen.selectedEquip != null) {
				tip.append("\u4e0a\u4e0b\u62162\u30018\u952e\u9009\u62e9\u8981\u9576\u5d4c\u7684\u5b54");
				if (GameConfig.touchEnabled) {
					tip.append("\uff0c\u70b9\u51fb\u201c\u786e\u5b9a\u201d\u8fdb\u5165\u6676\u77f3\u9009\u62e9\u754c\u9762");
				} else {
					if (GameConfig.phoneModel.equals("E2") || GameConfig.phoneModel.equals("E398")
							|| GameConfig.phoneModel.equals("L7") || GameConfig.phoneModel.equals("L6")
							|| GameConfig.phoneModel.equals("K1") || GameConfig.phoneModel.equals("V8")
							|| GameConfig.phoneModel.equals("V600")) {
						tip.append("\uff0c\u6309\u53f3\u8f6f\u952e\u8fdb\u5165\u6676\u77f3\u9009\u62e9\u754c\u9762\uff0c\u5de6\u8f6f\u952e\u8fd4\u56de");	// ", press SOFTKEY_RIGHT to select, SOFTKEY_LEFT to return"
					} else {
						tip.append("\uff0c\u6309\u5de6\u8f6f\u952e\u8fdb\u5165\u6676\u77f3\u9009\u62e9\u754c\u9762\uff0c\u53f3\u8f6f\u952e\u8fd4\u56de");
					}
				}
			} else {
				tip.append("\u8bf7\u6309\u786e\u5b9a\u952e\u9009\u4e00\u4ef6\u9576\u5d4c\u7684\u88c5\u5907");	// "select equip first"
			}
		} else if (screen.mode == 2 || screen.mode == 3)	// select equip /gem
		{
			tip.append("\u4e0a\u4e0b\u62162\u30018\u952e\u9009\u62e9");
			if (GameConfig.touchEnabled) {
				tip.append("\uff0c\u70b9\u51fb\u201c\u786e\u5b9a\u201d\u786e\u8ba4");	//", tap OK to confirm"
			} else {
				if (GameConfig.phoneModel.equals("E2") || GameConfig.phoneModel.equals("E398")
						|| GameConfig.phoneModel.equals("L7") || GameConfig.phoneModel.equals("L6")
						|| GameConfig.phoneModel.equals("K1") || GameConfig.phoneModel.equals("V8")
						|| GameConfig.phoneModel.equals("V600")) {
					tip.append("\uff0c\u6309\u53f3\u8f6f\u952e\u786e\u8ba4\uff0c\u5de6\u8f6f\u952e\u8fd4\u56de");	//", press SOFTKEY_RIGHT to confirm, SOFTKEY_LEFT to return"
				} else {
					tip.append("\uff0c\u6309\u5de6\u8f6f\u952e\u786e\u8ba4\uff0c\u53f3\u8f6f\u952e\u8fd4\u56de");
				}
			}
		}

		Draw.drawMessage(graphics2d, tip.toString(), 0, 0, 0, 0, false);
	}

	public final void handleKey(int keyCode) {
		try {
			if (Game.ScreenSize.scene.dialogOpen) {
				if (Game.ScreenSize.scene.dialogBox == null) {
					return;
				}
				Game.ScreenSize.scene.dialogBox.keyPressed(keyCode);
				return;
			}

			HudRenderer.resetScrollState();

			GemInlayScreen screen = this;
			int keyCode2 = keyCode;
			
			if (screen.mode == 1)	// select equip
			{
				if (keyCode2 == Keys.okKey || keyCode2 == 8) {
					if (!screen.focusOnEquip) {
						if (Draw.itemPanel == null) {
							return;
						}
						if (Draw.itemPanel.selectedState() == 1) {
							Game.ScreenSize.showToast("\u6b64\u5b54\u5df2\u9576\u5d4c", true);	// "already inlaid"
						} else {
							GemInlayScreen screen2 = screen;
							
							if (screen.gemList == null) {
								screen2.gemList = new BattleMenu();
								screen2.gemList.style = 1;
							} else {
								screen2.gemList.clear();
							}

							// collect gems matching the selected equipment's kind
							for (int i = 0; BattleHelper.items != null && i < BattleHelper.items.length; i++) {
								short itemIdx = ItemTable.indexOf(BattleHelper.items[i].id);
								if (itemIdx < 0 || ItemTable.types[itemIdx] != 6) {
									continue;
								}

								int[] ability = ItemTable.effectOf(BattleHelper.items[i].id);

								boolean addItem = false;

								if (screen2.selectedEquip != null && ability[0] == 13) {
									byte equipKind = screen2.selectedEquip.getKind();
									if (equipKind == 1) {
										if (ability[1] == 2) {
											addItem = true;
										}
									} else if (equipKind == 2) {
										if (ability[1] == 0) {
											addItem = true;
										}
									} else if (equipKind == 3) {
										if (ability[1] == 3) {
											addItem = true;
										}
									} else if (equipKind == 4) {
										if (ability[1] == 5) {
											addItem = true;
										}
									} else if (equipKind == 5) {
										if (ability[1] == 6) {
											addItem = true;
										}
									}
								}

								if (addItem) {
									screen2.gemList.add(BattleHelper.items[i]);
								}
							}

							if (screen2.gemList.size() > 0) {
								screen2.gemList.selectedIndex = 0;
							}

							if (screen.gemList.size() > 0) {
								screen.mode = 3;
								screen.tipPanel = null;
								Draw.messageBox = null;
							} else {
								Game.ScreenSize.showToast("\u65e0\u5408\u9002\u7684\u9576\u5d4c\u6676\u77f3", true);	// "no suitable gem"
							}
						}
					} else {
						if (screen.selectedEquip == null && BattleHelper.bags == null) {
							Game.ScreenSize.showToast("\u5305\u4e2d\u65e0\u88c5\u5907", true);	// "no equip available"
						} else {
							screen.rebuildEquipList();
							screen.mode = 2;
							screen.tipPanel = null;
							Draw.messageBox = null;
						}
					}
				} else if (keyCode2 == Keys.backKey) {
					if (screen.selectedEquip != null) {
						// putback to item list
						byte equipKind = (byte)(screen.selectedEquip.getKind() - 1);
						if (equipKind >= 0) {
							BattleHelper.bags[equipKind] = BattleHelper.addToBag(BattleHelper.bags[equipKind], screen.selectedEquip);
						}
						screen.selectedEquip = null;
						Draw.itemPanel = null;
						Draw.messageBox = null;
						screen.focusOnEquip = true;
					} else {
						Game.ScreenSize.scene.panel4 = null;
						Game.ScreenSize.scene.resetAndPlay();
						if (GameConfig.lowMemory) {
							ImageLoader.freeMemory();
						}
						Game.ScreenSize.scene.scriptRunner.paused = false;
						Game.ScreenSize.scene.scriptRunner.next(0);
					}
				} else if (keyCode2 == 1 || keyCode2 == 6) {	// up / down
					if (screen.focusOnEquip) {
						if (Draw.itemPanel == null) {
							return;
						}
						
						if (keyCode2 == 1) {
							Draw.itemPanel.selectedIndex = (byte)(Draw.itemPanel.size() - 1);
						} else if (keyCode2 == 6) {
							Draw.itemPanel.selectedIndex = 0;
						}
						
						screen.focusOnEquip = false;
						Draw.itemPanel.active = true;
					} else {
						if (Draw.itemPanel == null) {
							return;
						}
						if (Draw.itemPanel.handleKey(keyCode2, false)) {
							screen.focusOnEquip = true;
							Draw.itemPanel.active = false;
						}
					}
				}
			} else if (screen.mode == 2)	// select equip
			{
				if (keyCode2 == Keys.okKey || keyCode2 == 8) {
					GemInlayScreen screen2 = screen;
					
					if (screen.equipList != null) {
						Equipment equip = screen2.equipList.selectedEquip();
						byte equipKind = -1;
						if (equip != null) {
							equipKind = (byte)(equip.getKind() - 1);
						}
						if (equipKind >= 0) {
							Equipment oldEquip = null;
							
							if (screen2.selectedEquip != null) {
								oldEquip = screen2.selectedEquip;
							}
							
							screen2.selectedEquip = equip;
							BattleHelper.bags[equipKind] = BattleHelper.removeFromBag(BattleHelper.bags[equipKind], equip);
							
							if (oldEquip != null) {
								if (oldEquip != null) {
									equipKind = (byte)(oldEquip.getKind() - 1);
								}
								BattleHelper.bags[equipKind] = BattleHelper.addToBag(BattleHelper.bags[equipKind], oldEquip);
							}
							
							Draw.buildSlotPanel(screen2.selectedEquip);
						}
					}

					screen.mode = 1;
					Draw.messageBox = null;
				} else if (keyCode2 == Keys.backKey) {
					screen.mode = 1;
					Draw.messageBox = null;
				} else {
					screen.equipList.handleKey(keyCode2, true);
					screen.tipPanel = null;
				}
			} else if (screen.mode == 3)	// select gem
			{
				if (keyCode2 == Keys.okKey || keyCode2 == 8) {
					int[] ability = ItemTable.effectOf(screen.gemList.selectedItem().id);
					if (ability[0] == 13) {
						if (screen.selectedEquip != null && screen.selectedEquip.attrs != null) {
							int range = screen.level;
							
							range += HudRenderer.randomInRange(1, 17);
							range /= 3;
							
							if (range >= screen.selectedEquip.countValidAttrs() + 1) {
								if (ability[2] > 0) {
									screen.selectedEquip.attrs[Draw.itemPanel.selectedIndex][0] += ability[1];
									screen.selectedEquip.attrs[Draw.itemPanel.selectedIndex][1] += ability[2];
									Draw.buildSlotPanel(screen.selectedEquip);
									screen.focusOnEquip = true;
									ItemTable.consume(screen.gemList.selectedItem(), screen.level);
									Game.ScreenSize.showMessage("\u9576\u5d4c\u6210\u529f\uff0c" + BattleUnit.attributeNames[ability[1]] + "+"
											+ ability[2], (byte)0, 0);	// "success, "
								} else {
									Game.ScreenSize.showToast("\u9576\u5d4c\u5931\u8d25", true);	// "inlay failed"
								}
							} else {
								ItemTable.consume(screen.gemList.selectedItem(), screen.level);
								Game.ScreenSize.showToast("\u9576\u5d4c\u5931\u8d25", true);
							}
						}
					}
					screen.mode = 1;
					screen.level = 1;
					Draw.messageBox = null;
				} else if (keyCode2 == Keys.backKey) {
					screen.mode = 1;
					screen.level = 1;
					Draw.messageBox = null;
				} else if (keyCode2 == 1 || keyCode2 == 6) {	// up / down
					screen.gemList.handleKey(keyCode2, true);
					screen.tipPanel = null;
					
					screen.level = 1;
				} else if (keyCode2 == 2) {	// left: lower level
					if (screen.level <= 1) {
						return;
					}
					screen.level--;
					screen.tipPanel = null;
				} else if (keyCode2 == 5) {	// right: raise level
					if (screen.level < screen.gemList.selectedItem().count && screen.level < (byte)10) {
						screen.level++;
						screen.tipPanel = null;
					}
				}
			}
		}
		catch (Exception exception) {
			Exception exception2 = exception;
			exception2.printStackTrace();
		}
	}

	private void rebuildEquipList() {		
		if (this.equipList == null) {
			equipList = new BattleMenu();
			equipList.style = 0;
		} else {
			equipList.clear();
		}

		for (short i = 0; BattleHelper.bags != null && i < BattleHelper.bags.length; ++i) {
			for (short k = 0; BattleHelper.bags[i] != null && k < BattleHelper.bags[i].length; ++k) {
				if (BattleHelper.bags[i][k].getAttrCount() > 0) {
					this.equipList.add(BattleHelper.bags[i][k]);
				}
			}
		}

		if (this.equipList.size() > 0) {
			this.equipList.selectedIndex = 0;
		}
	}
}
