/*
 * Runs the gem inlay screen as a three-mode state machine in `mode`: the socket view (1), an
 * equipment picker (2) and a gem picker (3). `handleKey` switches modes, and `paint` draws the
 * socket view, plus the picker overlay in modes 2 and 3. `loadImages` must run before `paint`,
 * because the level-row and scroll-arrow images are loaded only there. While a piece is chosen it
 * is taken out of `BattleHelper.bags`, and its sockets live in the shared `Draw.socketList`.
 * `tipPanel` is cached and set to null whenever the highlighted entry or level changes, so the
 * next `paint` rebuilds it.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GemInlayScreen
{
	private byte mode;	// 1 - inlay slots, 2 - select equipment, 3 - select gem to inlay
	/**
	 * Both menus are created once and then cleared and refilled, so their list objects are reused
	 * across visits.
	 */
	private BattleMenu equipList, gemList;
	/**
	 * The equipment being worked on; while set it is absent from its bag and must be handed back
	 * with `addToBag`.
	 */
	private Equipment selectedEquip;
	/**
	 * True while input goes to the equipment slot, false while it goes to `Draw.socketList`.
	 */
	private boolean focusOnEquip = true;
	private Image levelFrame, levelFrameAlt, arrowImage, scrollArrowImage;
	private TextPanel tipPanel;
	/**
	 * Number of gems spent on one attempt, kept between 1 and the smaller of the gem's count and
	 * 10; it resets to 1 after each attempt or gem change.
	 */
	private short level = 1;
	private Image kindIconImage, equipIconImage, listHeaderImage;

	/**
	 * Prepares the screen and enters mode 1; image fields that are already set are not reloaded.
	 */
	public final void loadImages() {
		if (GameConfig.lowMemory) {
			ImageLoader.freeMemory();
		}
		
		// The item table is loaded before the equipment list is built, since later gem lookups go
		// through `ItemTable`.
		ItemTable.load();
		
		rebuildEquipList();
		
		if (scrollArrowImage == null) {
			scrollArrowImage = ImageLoader.load("/sys/240menuar02.png", 0);
		}
		if (levelFrame == null) {
			levelFrame = ImageLoader.load("/sys/240menust46.png", 0);
			levelFrameAlt = ImageLoader.load("/sys/240menust59.png", 0);
			arrowImage = ImageLoader.load("/sys/arrow05.png", 0);
		}
		
		HudRenderer.loadDigitImages(9);
		HudRenderer.loadDigitImages(5);
		
		mode = 1;

		// Frees memory again on low-memory devices, after the loads above.
		if (GameConfig.lowMemory) {
			ImageLoader.freeMemory();
		}
	}

	/**
	 * Draws the socket view, then the picker overlay for modes 2 and 3, then the key hint; while a
	 * scene dialog is open only the dialog is drawn.
	 */
	public final void paint(Graphics g) {
		if (Game.instance.scene.dialogOpen) {
			if (Game.instance.scene.dialogBox != null) {
				Game.instance.scene.dialogBox.paint(g);
			}
			return;
		}

		// The scroll arrows are pushed 3 pixels outward on frames where `frameCount` is a multiple
		// of `blinkPeriod`, which makes them blink.
		Draw.blinkOffset = 0;
		if (Game.instance.frameCount % Draw.blinkPeriod == 0) {
			Draw.blinkOffset = 3;
		}

		Draw.drawTitleBackground(g, "\u9576\u5d4c");

		if (mode == 1) {
			HudRenderer.drawSoftKeyIcons(g, (byte)3, HudRenderer.lineGap, Game.instance.screenHeight - HudRenderer.lineGap, Game.instance.screenWidth - HudRenderer.lineGap);
		}

		if (kindIconImage == null) {
			kindIconImage = ImageLoader.load("/sys/240menust30.png", 0);	// equipment kind icons, six frames
		}

		// Centres a 120-wide slot plus the kind icon and a 10-pixel gap; with width 240 and a
		// 30-wide icon, x0 = (240-120-30-10)/2 = 40, and the slot starts at 80.
		int x0 = (Game.instance.screenWidth - 120 - kindIconImage.getWidth() - 10) / 2;
		
		if (selectedEquip != null) {
			Draw.drawEquipSlot(g, selectedEquip, x0 + kindIconImage.getWidth() + 10,
					40, 120, TextUtil.lineHeight, focusOnEquip);
			
			if (equipIconImage == null) {
				equipIconImage = ImageLoader.load("/sys/240menust03.png", 0);
			}
			
			g.drawImage(equipIconImage, Game.instance.screenWidth >> 1, 70, Graphics.TOP|Graphics.HCENTER);
			
			// Maps the equipment id to its table index and then to its kind, which picks frame
			// kind-1 from the vertical six-frame strip.
			int equipKind = Equipment.indexOf(selectedEquip.equipId);
			equipKind = Equipment.kinds[equipKind];
			TextUtil.drawFrame(g, kindIconImage, kindIconImage.getWidth(), kindIconImage.getHeight() / 6,
					equipKind - 1, x0, 40, Graphics.TOP|Graphics.LEFT);

			if (Draw.socketList != null) {
				// The socket list fills the space from 10 pixels below the equipment image down to
				// 50 pixels above the screen bottom, with a 30-pixel margin on each side.
				int y0 = 70 + equipIconImage.getHeight() + 10;
				int slotsW = Game.instance.screenWidth - 60;
				int slotsH = Game.instance.screenHeight - 50 - y0;
				Draw.socketList.setItemSize(slotsW, TextUtil.lineHeight + 2);
				Draw.socketList.setBounds(30, y0, slotsW, slotsH);
				Draw.socketList.paint(g);

				// The arrow image holds two stacked frames: 0 is drawn above the list and 1 below
				// it.
				TextUtil.drawFrame(g, scrollArrowImage, scrollArrowImage.getWidth(), scrollArrowImage.getHeight() / 2,
						0, 30 + slotsW / 2, y0 + 5 - Draw.blinkOffset,
						Graphics.BOTTOM|Graphics.HCENTER);
				TextUtil.drawFrame(g, scrollArrowImage, scrollArrowImage.getWidth(), scrollArrowImage.getHeight() / 2,
						1, 30 + slotsW / 2, y0 + slotsH - 5 + Draw.blinkOffset,
						Graphics.TOP|Graphics.HCENTER);
			}
		} else {
			g.setColor(0xB5FFFC);
			g.drawString("\u9009\u62e9\u88c5\u5907", Game.instance.screenWidth >> 1, Game.instance.screenHeight >> 1, Graphics.BOTTOM|Graphics.HCENTER);
		}

		// The overlay menu is chosen by mode; in mode 1 it stays null and no overlay is drawn.
		BattleMenu menu = null;
		if (mode == 2) {
			menu = equipList;
		} else if (mode == 3) {
			menu = gemList;
		}

		if (menu != null) {
			int rightW = Game.instance.screenWidth - 40;

			Draw.drawPanelBgStyled(g, 20, 35, rightW, 240, 2);

			if (listHeaderImage == null) {
				listHeaderImage = ImageLoader.load("/sys/240menust14.png", 0);
			}

			int menuW = rightW - 30;
			// The menu height is the panel's 240 minus the header, two line gaps and a 10-pixel
			// margin.
			int menuH = 240 - listHeaderImage.getHeight() - HudRenderer.lineGap * 2 - 10;
			int y = 265 - HudRenderer.lineGap - 15;
			g.drawImage(listHeaderImage, Game.instance.screenWidth >> 1, y, Graphics.TOP|Graphics.HCENTER);

			if (mode == 3) {
				// Mode 3 also removes the level row's height and 20 pixels of spacing, so the row
				// fits 10 pixels under the menu, whose top is at 50.
				menuH = 240 - listHeaderImage.getHeight() - HudRenderer.lineGap * 2 - 10 - levelFrame.getHeight() - (10 + 10);

				int rowY = 50 + menuH + 10;
				
				g.drawImage(levelFrame, 35, rowY, Graphics.TOP | Graphics.LEFT);

				int x = 35 + levelFrame.getWidth() + 10;
				
				// The number starts after the level frame, a 10-pixel gap, half an arrow width
				// (one arrow frame) and another 10 pixels.
				x += arrowImage.getWidth() / 2 + 10;
				
				TextUtil.drawNumber(g, level, x, rowY + ((levelFrame.getHeight() - HudRenderer.digitHeight9) / 2),
						HudRenderer.sysDigitImage9, HudRenderer.digitWidth9, HudRenderer.digitHeight9, Graphics.TOP | Graphics.LEFT);

				x += TextUtil.digitCount(level) * HudRenderer.digitWidth9 + 10;
				
				// Frame 0 of the two-frame arrow sheet goes left of the number and frame 1 right
				// of it; `arrowOffset` moves each one outward.
				TextUtil.drawFrame(g, arrowImage, arrowImage.getWidth() / 2, arrowImage.getHeight(), 0,
						35 + levelFrame.getWidth() + 10 - Game.instance.arrowOffset,
						rowY + ((levelFrame.getHeight() - arrowImage.getHeight()) / 2),
						Graphics.TOP | Graphics.LEFT);

				TextUtil.drawFrame(g, arrowImage, arrowImage.getWidth() / 2, arrowImage.getHeight(), 1,
						x + Game.instance.arrowOffset,
						rowY + ((levelFrame.getHeight() - arrowImage.getHeight()) / 2),
						Graphics.TOP | Graphics.LEFT);

				int attrCnt = selectedEquip.countValidAttrs();
				// Shown success rate: with 2 valid attributes the base is 7*6 = 42, giving 70 +
				// 42*level/10, so 74 at level 1 and 112 at level 10, which is capped to 100.
				int successRate = (10 - attrCnt - 1) * 6;
				successRate = ((10 - (attrCnt + 1)) * 10) + successRate * level / 10;
				
				if (successRate > 100) {
					successRate = 100;
				}

				// right-aligned label, number and percent sign
				x = menuW + 35 - 10;
				// One extra digit width is reserved for the frame-12 glyph drawn after the number,
				// and the group is laid out right to left from the menu's right edge.
				int numW = (TextUtil.digitCount(successRate) + 1) * HudRenderer.digitWidth9;
				x -= levelFrameAlt.getWidth() + numW + 10;
				
				g.drawImage(levelFrameAlt, x, rowY, Graphics.TOP | Graphics.LEFT);

				x += levelFrameAlt.getWidth() + 10;
				
				TextUtil.drawNumber(g, successRate, x, rowY + ((levelFrameAlt.getHeight() - HudRenderer.digitHeight9) / 2),
						HudRenderer.sysDigitImage9, HudRenderer.digitWidth9, HudRenderer.digitHeight9,
						Graphics.TOP | Graphics.LEFT);

				x += TextUtil.digitCount(successRate) * HudRenderer.digitWidth9;

				TextUtil.drawFrame(g, HudRenderer.sysDigitImage9, HudRenderer.digitWidth9, HudRenderer.digitHeight9,
						12, x, rowY + ((levelFrameAlt.getHeight() - HudRenderer.digitHeight9) / 2),
						Graphics.TOP | Graphics.LEFT);
			}

			menu.setItemSize(menuW, TextUtil.lineHeight + 2);
			menu.setBounds(35, 50, menuW, menuH);
			menu.paint(g);

			HudRenderer.drawSoftKeyIcons(g, (byte)3, 23, 272, rightW + 20 - 3);

			// The tip panel is built only when the menu has entries, and only once per selection,
			// because it stays cached until a key handler sets it to null.
			if (menu.size() > 0) {
				if (tipPanel == null) {
					tipPanel = new TextPanel();
					tipPanel.setPosition((Game.instance.screenWidth - listHeaderImage.getWidth()) >> 1,
							y + listHeaderImage.getHeight());
					tipPanel.setSize(listHeaderImage.getWidth(), 275 - y - 10);

					if (mode == 2) {
						if (BattleHelper.bags != null) {
							Equipment equip = equipList.selectedEquip();
							if (equip != null) {
								equip.describe(tipPanel, 0);
							}
						}
					} else if (mode == 3) {
						// A gem adds text only when it is found in the table and its effect code
						// is 13; otherwise the panel is laid out empty.
						short itemIdx = ItemTable.indexOf(gemList.selectedItem().id);
						if (itemIdx >= 0) {
							int[] ability = ItemTable.effectOf(gemList.selectedItem().id);
							if (ability[0] == 13) {
								tipPanel.addLine(BattleUnit.attributeNames[ability[1]] + "+" + ability[2], null, 0xFFFFFF);
								tipPanel.addLine(ItemTable.descriptions[itemIdx], null, 0xFFFFFF);
							}
						}
					}
					tipPanel.layout();
				}
				tipPanel.paint(g, 0, 2);
			}
		}

		// Builds the bottom hint for the current mode; the touch text differs, and the listed
		// phone models get the swapped soft-key wording.
		StringBuffer tip = new StringBuffer();

		if (mode == 1)	// inlay slots
		{
			if (selectedEquip != null) {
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
		} else if (mode == 2 || mode == 3)	// select equip /gem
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

		Draw.drawMessage(g, tip.toString(), 0, 0, 0, 0, false);
	}

	/**
	 * Routes a key to the open dialog if there is one, otherwise to the current mode; any
	 * exception is printed and the rest of that key's steps are skipped.
	 */
	public final void handleKey(int keyCode) {
		try {
			if (Game.instance.scene.dialogOpen) {
				if (Game.instance.scene.dialogBox == null) {
					return;
				}
				Game.instance.scene.dialogBox.keyPressed(keyCode);
				return;
			}

			HudRenderer.resetScrollState();

			if (mode == 1)	// inlay slots
			{
				if (keyCode == Keys.okKey || keyCode == Canvas.FIRE) {
					if (!focusOnEquip) {
						if (Draw.socketList == null) {
							return;
						}
						// A selected id of 1 marks a socket that is already filled, so it cannot
						// be chosen.
						if (Draw.socketList.selectedId() == 1) {
							Game.instance.showToast("\u6b64\u5b54\u5df2\u9576\u5d4c", true);	// "already inlaid"
						} else {
							if (gemList == null) {
								gemList = new BattleMenu();
								gemList.style = 1;
							} else {
								gemList.clear();
							}

							// collect gems matching the selected equipment's kind
							for (int i = 0; BattleHelper.items != null && i < BattleHelper.items.length; i++) {
								short itemIdx = ItemTable.indexOf(BattleHelper.items[i].id);
								if (itemIdx < 0 || ItemTable.types[itemIdx] != 6) {
									continue;
								}

								int[] ability = ItemTable.effectOf(BattleHelper.items[i].id);

								boolean addItem = false;

								if (selectedEquip != null && ability[0] == 13) {
									byte equipKind = selectedEquip.getKind();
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
									gemList.add(BattleHelper.items[i]);
								}
							}

							// The gem picker opens only when at least one gem matched, with the
							// first one highlighted.
							if (gemList.size() > 0) {
								gemList.selectedIndex = 0;
							}

							if (gemList.size() > 0) {
								mode = 3;
								tipPanel = null;
								Draw.messageBox = null;
							} else {
								Game.instance.showToast("\u65e0\u5408\u9002\u7684\u9576\u5d4c\u6676\u77f3", true);	// "no suitable gem"
							}
						}
					} else {
						// The picker is refused only when nothing is selected and the bags are
						// null.
						if (selectedEquip == null && BattleHelper.bags == null) {
							Game.instance.showToast("\u5305\u4e2d\u65e0\u88c5\u5907", true);	// "no equip available"
						} else {
							// The list is rebuilt every time so it reflects the current bags.
							rebuildEquipList();
							mode = 2;
							tipPanel = null;
							Draw.messageBox = null;
						}
					}
				} else if (keyCode == Keys.backKey) {
					// Back with equipment selected returns it to its bag (kind-1 indexes `bags`)
					// and clears the sockets; back with nothing selected closes the screen and
					// resumes the paused script.
					if (selectedEquip != null) {
						// putback to item list
						byte equipKind = (byte)(selectedEquip.getKind() - 1);
						if (equipKind >= 0) {
							BattleHelper.bags[equipKind] = BattleHelper.addToBag(BattleHelper.bags[equipKind], selectedEquip);
						}
						selectedEquip = null;
						Draw.socketList = null;
						Draw.messageBox = null;
						focusOnEquip = true;
					} else {
						Game.instance.scene.gemInlay = null;
						Game.instance.scene.resetAndPlay();
						if (GameConfig.lowMemory) {
							ImageLoader.freeMemory();
						}
						Game.instance.scene.scriptRunner.paused = false;
						Game.instance.scene.scriptRunner.next(0);
					}
				} else if (keyCode == Canvas.UP || keyCode == Canvas.DOWN) {	// up / down
					if (focusOnEquip) {
						if (Draw.socketList == null) {
							return;
						}
						
						// Moving focus into the sockets, UP lands on the last socket and DOWN on
						// the first.
						if (keyCode == Canvas.UP) {
							Draw.socketList.selectedIndex = (byte)(Draw.socketList.size() - 1);
						} else if (keyCode == Canvas.DOWN) {
							Draw.socketList.selectedIndex = 0;
						}
						
						focusOnEquip = false;
						Draw.socketList.active = true;
					} else {
						if (Draw.socketList == null) {
							return;
						}
						// When the socket list's `handleKey` returns true, focus goes back to the
						// equipment slot.
						if (Draw.socketList.handleKey(keyCode, false)) {
							focusOnEquip = true;
							Draw.socketList.active = false;
						}
					}
				}
			} else if (mode == 2)	// select equip
			{
				// Swaps in the highlighted equipment: the new piece leaves its bag before the old
				// one is put back into its own bag, and then the socket panel is rebuilt for the
				// new piece.
				if (keyCode == Keys.okKey || keyCode == Canvas.FIRE) {
					if (equipList != null) {
						Equipment equip = equipList.selectedEquip();
						byte equipKind = -1;
						if (equip != null) {
							equipKind = (byte)(equip.getKind() - 1);
						}
						if (equipKind >= 0) {
							Equipment oldEquip = null;
							
							if (selectedEquip != null) {
								oldEquip = selectedEquip;
							}
							
							selectedEquip = equip;
							BattleHelper.bags[equipKind] = BattleHelper.removeFromBag(BattleHelper.bags[equipKind], equip);
							
							if (oldEquip != null) {
								equipKind = (byte)(oldEquip.getKind() - 1);
								BattleHelper.bags[equipKind] = BattleHelper.addToBag(BattleHelper.bags[equipKind], oldEquip);
							}
							
							Draw.buildSlotPanel(selectedEquip);
						}
					}

					// OK and back both return to mode 1, whether or not a swap happened.
					mode = 1;
					Draw.messageBox = null;
				} else if (keyCode == Keys.backKey) {
					mode = 1;
					Draw.messageBox = null;
				} else {
					// Any other key moves the highlight and drops the cached tip.
					equipList.handleKey(keyCode, true);
					tipPanel = null;
				}
			} else if (mode == 3)	// select gem
			{
				if (keyCode == Keys.okKey || keyCode == Canvas.FIRE) {
					int[] ability = ItemTable.effectOf(gemList.selectedItem().id);
					if (ability[0] == 13) {
						if (selectedEquip != null && selectedEquip.attrs != null) {
							// Success roll: (level + random 1..17) / 3, using integer division,
							// must reach the valid-attribute count plus 1. For example, level 4
							// with 1 attribute needs 4 + r >= 6, so r >= 2.
							int range = level;
							
							range += HudRenderer.randomInRange(1, 17);
							range /= 3;
							
							if (range >= selectedEquip.countValidAttrs() + 1) {
								// On success the gem's attribute index and amount are added to the
								// highlighted socket, and `level` gems are consumed. If the amount
								// is not positive, only a failure toast is shown and nothing is
								// consumed.
								if (ability[2] > 0) {
									selectedEquip.attrs[Draw.socketList.selectedIndex][0] += ability[1];
									selectedEquip.attrs[Draw.socketList.selectedIndex][1] += ability[2];
									Draw.buildSlotPanel(selectedEquip);
									focusOnEquip = true;
									ItemTable.consume(gemList.selectedItem(), level);
									Game.instance.showMessage("\u9576\u5d4c\u6210\u529f\uff0c" + BattleUnit.attributeNames[ability[1]] + "+"
											+ ability[2], (byte)0, 0);	// "success, "
								} else {
									Game.instance.showToast("\u9576\u5d4c\u5931\u8d25", true);	// "inlay failed"
								}
							} else {
								// A failed roll still consumes `level` gems.
								ItemTable.consume(gemList.selectedItem(), level);
								Game.instance.showToast("\u9576\u5d4c\u5931\u8d25", true);
							}
						}
					}
					// Every confirm ends in mode 1 with the level reset to 1, whatever the
					// outcome.
					mode = 1;
					level = 1;
					Draw.messageBox = null;
				} else if (keyCode == Keys.backKey) {
					mode = 1;
					level = 1;
					Draw.messageBox = null;
				} else if (keyCode == Canvas.UP || keyCode == Canvas.DOWN) {	// up / down
					// Changing gems resets the level, since the upper bound depends on the new
					// gem's count.
					gemList.handleKey(keyCode, true);
					tipPanel = null;
					
					level = 1;
				} else if (keyCode == Canvas.LEFT) {	// left: lower level
					if (level <= 1) {
						return;
					}
					level--;
					tipPanel = null;
				} else if (keyCode == Canvas.RIGHT) {	// right: raise level
					// The level rises only while it is below both the gem's count and 10.
					if (level < gemList.selectedItem().count && level < 10) {
						level++;
						tipPanel = null;
					}
				}
			}
		}
		catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Refills the equipment picker from every bag, adding only pieces whose `getAttrCount()` is
	 * positive; null bags or a null bag array are skipped, and the first entry is highlighted when
	 * any exist.
	 */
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
