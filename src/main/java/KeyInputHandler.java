import javax.microedition.lcdui.Canvas;

public final class KeyInputHandler
{
	static boolean resetPending;

	public static void handleKey(int key) {
		try {
            if (Game.instance.scene.menu==null)
			{
				Game.instance.scene.subState = 0;
				return;
			}
			if (Game.instance.scene.menu.loading != null) { return; }
			
			if (Game.instance.scene.paused)
			{
				if (Game.instance.scene.toolbar != null)
					Game.instance.scene.toolbar.handleKey(key);
				
				return;
			}

			if (!Game.instance.scene.menu.ready) {
				return;
			}

			// while a script waits for a specific key, any other key is rejected
			if (Game.instance.scene.scriptRunner.running)
			{
				int matched = 0;

				
				if (Game.instance.scene.scriptRunner.commandName.equals("左软键"))
				{
					if (key == Keys.okKey || key == Canvas.FIRE)
						matched = 1;
				}
				else if (Game.instance.scene.scriptRunner.commandName.equals("右软键"))
				{
					if (key == Keys.backKey)
						matched = 1;
				}
				else if (Game.instance.scene.scriptRunner.commandName.equals("上"))
				{
					if (key == Canvas.UP)
						matched = 1;
				}
				else if (Game.instance.scene.scriptRunner.commandName.equals("下"))
				{
					if (key == Canvas.DOWN)
						matched = 1;
				}
				else if (Game.instance.scene.scriptRunner.commandName.equals("左"))
				{
					if (key == Canvas.LEFT)
						matched = 1;
				}
				else if (Game.instance.scene.scriptRunner.commandName.equals("右"))
				{
					if (key == Canvas.RIGHT)
						matched = 1;
				}

				if (matched == 0)
				{
					Game.instance.showMessage(Game.instance.scene.scriptRunner.hintText, (byte)0, 0);
					return;
				}
			}

			if (Draw.page == 1)
			{
				if (key == Keys.backKey)
				{
					resetGame();
					return;
				}
				else
				{
					
					if (key == Canvas.LEFT)
					{
						Game.instance.scene.menu.cursorUp();
					}					
					else if (key == Canvas.RIGHT)
					{
						Game.instance.scene.menu.cursorDown();
					}					
					else if (key == Keys.okKey || key == Canvas.FIRE)
					{
						Game.instance.scene.menu.onConfirm();
					}
				
				}
			}
			else if (Draw.page == 2)
			{
				if (Draw.statAnimating) {
					Draw.resetBattleBars();
				}

				if (key == Keys.okKey || key == Canvas.FIRE)
				{
					if (Draw.heroes[0].unlocked)
					{
						Draw.messageBox = null;
						Draw.gateAnimations = null;
						Draw.page = 10;

						Game.instance.scene.menu.enter();
                    }
                    else
                    {
						Game.instance.showToast("火门暂未开启", true);
                    }
                }
				else if (key == Keys.backKey)
				{
					if (!resetIfPending())
					{
						Draw.page = 1;
					}
					Draw.heroIndex = 0;
				}
				else
				{					
					Draw.heroIndex = wrapIndex(key, 2, Draw.heroes.length, Draw.heroIndex);
					Draw.messageBox = null;
				}
			}
			else if (Draw.page == 3)
			{
				HudRenderer.resetScrollState();
				
				if (key == Keys.okKey || key == Canvas.FIRE)
				{
					if (!Draw.heroes[Draw.heroIndex].skills[Draw.skillIndex].isMaxLevel())
					{
						if (Draw.heroes[Draw.heroIndex].skills[Draw.skillIndex].costType == 0)
						{
							if (!SkillData.learn(Draw.heroes[Draw.heroIndex], Draw.skillIndex))
								Game.instance.showMessage(SkillData.learnFailMessage, (byte)0, 0);
						}
						else
						{
							if (!Draw.heroes[Draw.heroIndex].skills[Draw.skillIndex].meetsReq(Draw.heroes[Draw.heroIndex]))
							{
								StringBuffer message = new StringBuffer();
								message.append("条件不足，需要：|"); 
								message.append(Draw.heroes[Draw.heroIndex].skills[Draw.skillIndex].reqText(Draw.heroes[Draw.heroIndex])); 
								Game.instance.showMessage(message.toString(), (byte)0, 0);
							}
							else
							{
								Draw.heroes[Draw.heroIndex].skills[Draw.skillIndex].apply(Draw.heroes[Draw.heroIndex]);
								Draw.detailPanel = null;
							}
						}
					}
					else
					{
						Game.instance.showMessage("已达最高重", (byte)0, 0);
					}
				}
				else if (key == Keys.backKey)
				{
					for (byte i = 0; Draw.heroes != null && i < Draw.heroes.length; ++i)
					{
						Draw.heroes[i].pendingMessage = null;
						
						if (GameScene.showFollowers && !BattleHelper.party[0].completed || Draw.heroes[i].kind == 1)
							continue;
						
						Draw.heroes[i].active = false;
					}

					if (!resetIfPending())
					{
						Draw.page = 1;
					}
					Draw.heroIndex = 0;

					Draw.detailPanel = null;
					Draw.skillIndex = 0;
				}
				else if (key == Canvas.KEY_STAR)
				{
					Draw.heroIndex = wrapIndex(key, 2, Draw.heroes.length, Draw.heroIndex);
					Draw.detailPanel = null;
					Draw.skillIndex = 0;
					Game.instance.scene.menu.selectHero(Draw.heroes[Draw.heroIndex]);
				}
				else if (key == Canvas.KEY_POUND)
				{
					Draw.heroIndex = wrapIndex(key, 2, Draw.heroes.length, Draw.heroIndex);
					Draw.detailPanel = null;
					Draw.skillIndex = 0;
					Game.instance.scene.menu.selectHero(Draw.heroes[Draw.heroIndex]);
				}
				else
				{
					Draw.skillIndex = wrapIndex(key, 1, Draw.heroes[Draw.heroIndex].skills.length, Draw.skillIndex);
					Draw.detailPanel = null;
					Game.instance.scene.menu.selectHero(Draw.heroes[Draw.heroIndex]);
				}
			}
			else if (Draw.page == 5)
			{
				handleMenuKey(key);
			}
			else if (Draw.page == 4)
			{
				HudRenderer.resetScrollState();
				if (Draw.popupOptions != null)
				{
					if (key == Keys.okKey || key == Canvas.FIRE)
					{
						if (Draw.state == 4)
						{
							if (Draw.popupOptions[Draw.popupIndex].equals("信息"))
							{
								Draw.detailPanel = null;
								Draw.messageBox = null;
	
								Equipment eqp = Game.instance.scene.menu.equipLists[Game.instance.scene.menu.equipSlot].selectedEquip();
	
								if (eqp == null)
								{
									eqp = Draw.heroes[Draw.heroIndex].equipment[Game.instance.scene.menu.equipSlot];
								}
	
								Draw.buildSlotPanel(eqp);
	
								Draw.state = 5;
							}
							else if (Draw.popupOptions[Draw.popupIndex].equals("穿上"))
							{
								if (Game.instance.scene.menu.canEquipSelected())
								{
									Game.instance.scene.menu.equipSelected();
									
									Draw.detailPanel = null;
									Draw.messageBox = null;
								}
								else if (ItemShop.extraCount > 0)
								{
									StringBuffer sbb8 = new StringBuffer();
									sbb8.append("能力不够，您目前有");
									sbb8.append(ItemShop.extraCount);
									sbb8.append("次强行装备的机会，是否使用1次机会穿上该装备？");
									Game.instance.showMessage(sbb8.toString(), (byte)1, 4);
								}
								else
								{
									Game.instance.showToast("抱歉，等级不够", false);
								}
							}
							else if (Draw.popupOptions[Draw.popupIndex].equals("出售"))
							{
								int price = 0;
								Equipment eqp = Game.instance.scene.menu.equipLists[Game.instance.scene.menu.equipSlot].selectedEquip();
								if (eqp != null)
								{
									price = eqp.getBaseValue();
								}
								else
								{
									price = Draw.heroes[Draw.heroIndex].equipment[Game.instance.scene.menu.equipSlot].getBaseValue();
								}
								StringBuffer message = new StringBuffer();
								message.append("出售该装备将获得银两");
								message.append(price);
								message.append("，是否出售？");
								Game.instance.showMessage(message.toString(), (byte)1, 6);
							}
							else if (Draw.popupOptions[Draw.popupIndex].equals("脱下"))
							{
								Game.instance.scene.menu.unequipSlot();
							
								Draw.detailPanel = null;

								// stats[34] is clamped to the range 0..maxHp()
								if (Draw.heroes[Draw.heroIndex].stats[34] > Draw.heroes[Draw.heroIndex].maxHp())
								{
									Draw.heroes[Draw.heroIndex].stats[34] = Draw.heroes[Draw.heroIndex].maxHp();
								}
								else if (Draw.heroes[Draw.heroIndex].stats[34] < 0)
								{
									Draw.heroes[Draw.heroIndex].stats[34] = 0;
								}
							}
						}

						Draw.resetMenuState();
					}
					else if (key == Keys.backKey)
					{
						Draw.resetMenuState();
					}
					else if (key == Canvas.UP || key == Canvas.DOWN)
					{
						Draw.popupIndex = wrapIndex(key, 3, Draw.popupOptions.length, Draw.popupIndex);
					}
				}
				else if (Draw.state == 3)
				{
					if (key == Keys.okKey || key == Canvas.FIRE)
					{
						Game.instance.scene.menu.refreshArtifactList();
						if (Game.instance.scene.menu.equipSlot >= Equipment.slotNames.length)
						{						
							if (Talent.artifacts != null)
							{
								BattleUnit hero = Draw.heroes[Draw.heroIndex];
								byte[] talents = Talent.getActiveIds(hero.roleId);
								if (talents != null)
								{
									Draw.state = 18;								
									Draw.detailPanel = null;
									Draw.messageBox = null;
								}
								else
								{
									Game.instance.showToast("暂时未获得神器", true);
								}
							}
						}
						else
						{
							if (Draw.heroes[Draw.heroIndex].equipment[Game.instance.scene.menu.equipSlot] == null ||
								Draw.heroes[Draw.heroIndex].equipment[Game.instance.scene.menu.equipSlot].equipId <= 0)
							{
								if (BattleHelper.bags != null && BattleHelper.bags[Game.instance.scene.menu.equipSlot] != null && BattleHelper.bags[Game.instance.scene.menu.equipSlot].length > 0)
								{
									Draw.detailPanel = null;
									Draw.messageBox = null;
									Game.instance.scene.menu.refreshEquipLists();
									Draw.state = 4;
								}
								else
								{
									StringBuffer message = new StringBuffer();
									message.append("包中无"); 
									message.append(Equipment.slotNames[Game.instance.scene.menu.equipSlot]);
									Game.instance.showToast(message.toString(), true);
								}
							}
							else
							{
								Draw.detailPanel = null;
								Draw.messageBox = null;
								Game.instance.scene.menu.refreshEquipLists();
								Draw.state = 4;
							}
						}
					}
					else if (key == Keys.backKey)
					{
						if (!resetIfPending())
						{
							Draw.page = 1;
							Game.instance.scene.menu.equipSlot = 0;
						}
						Draw.heroIndex = 0;
						Draw.resetMenuState();
						Draw.detailPanel = null;
						Draw.messageBox = null;
					}
					else if (key == Canvas.UP || key == Canvas.DOWN)
					{
						// the extra position past the equipment slots selects the artifact
						Game.instance.scene.menu.equipSlot = wrapIndex(key, 3, Equipment.slotNames.length + 1, Game.instance.scene.menu.equipSlot);
					}
					else
					{
						Draw.heroIndex = wrapIndex(key, 2, Draw.heroes.length, Draw.heroIndex);
						Draw.detailPanel = null;
						Draw.messageBox = null;
					}
				}
				else if (Draw.state == 5)
				{
					if (key == Keys.backKey)
					{
						Draw.state = 4;						
						Draw.detailPanel = null;						
						Draw.messageBox = null;
					}
					else if(key == Canvas.UP || key == Canvas.DOWN)
					{
						Draw.socketList.handleKey(key,true);						
					}
				}
				else if (Draw.state == 4)
				{
					if (key == Keys.okKey || key == Canvas.FIRE)
					{
						if (Game.instance.scene.menu.equipLists[Game.instance.scene.menu.equipSlot].size() > 0)
						{
							if (Game.instance.scene.menu.equipLists[Game.instance.scene.menu.equipSlot].selectedEquip() == null)
								Draw.popupOptions = new String[] { "脱下", "出售" };
							else
								Draw.popupOptions = new String[] { "穿上", "出售" };
						}
					}
					else if (key == Keys.backKey)
					{
						Draw.state = 3;
						Draw.detailPanel = null;					
						Draw.messageBox = null;
					}
					else if (key == Canvas.KEY_NUM0)
					{
						Game.instance.scene.menu.sortMode = wrapIndex('\u0006', 3, 7, Game.instance.scene.menu.sortMode);
						Game.instance.scene.menu.refreshEquipLists();
						Draw.detailPanel = null;
                        StringBuffer message = new StringBuffer();
                        message.append("按“");
                        message.append(BattleUnit.sortNames[Game.instance.scene.menu.sortMode]);
                        message.append("”排序完成");
                        Game.instance.showToast(message.toString(), true);
                    }
					else if (key == Canvas.UP || key == Canvas.DOWN)
					{
						Draw.detailPanel = null;						
						Game.instance.scene.menu.equipLists[Game.instance.scene.menu.equipSlot].handleKey(key, true);						
					}
					else
					{						
						Draw.heroIndex = wrapIndex(key, 2, Draw.heroes.length, Draw.heroIndex);						
						Game.instance.scene.menu.refreshEquipLists();								
						Draw.detailPanel = null;											
						Draw.messageBox = null;
					}
				}
				else if (Draw.state == 18)
				{	
					Draw.detailPanel = null;
					Draw.messageBox = null;

					if (key == Keys.backKey)
					{
						Draw.state = 3;
					}
					else if (key == Canvas.KEY_STAR || key == Canvas.KEY_POUND)
					{
						Draw.heroIndex = wrapIndex(key, 2, Draw.heroes.length, Draw.heroIndex);
						Game.instance.scene.menu.refreshArtifactList();
					}
					else if(key == Canvas.UP || key == Canvas.DOWN)
					{
						Draw.detailPanel = null;
						Game.instance.scene.menu.artifactList.handleKey(key,true);
					}
					else if (key == Keys.okKey || key == Canvas.FIRE)
					{
						int selectId = Game.instance.scene.menu.artifactList.selectedIndex;
						short selectedGid = (short) Game.instance.scene.menu.artifactIds[selectId];
						int selectTalentId = Talent.findIndex(selectedGid);
						if(Draw.heroes[Draw.heroIndex].artifactId > 0)
						{
							if(selectedGid != Draw.heroes[Draw.heroIndex].artifactId)
							{
								int currentTalentId = Talent.findIndex(Draw.heroes[Draw.heroIndex].artifactId);
								Talent.artifacts[currentTalentId].enabled = false;
								Draw.heroes[Draw.heroIndex].artifactId = Game.instance.scene.menu.artifactIds[selectId];
								Talent.artifacts[selectTalentId].enabled = true;
							}
							else
							{
								Talent.artifacts[selectTalentId].enabled = false;
								Draw.heroes[Draw.heroIndex].artifactId = 0;
							}
							Game.instance.scene.menu.refreshArtifactList();
						}
						else
						{
							Draw.heroes[Draw.heroIndex].artifactId = Game.instance.scene.menu.artifactIds[selectId];
							Talent.artifacts[selectTalentId].enabled = true;
							Game.instance.scene.menu.refreshArtifactList();
						}

						if (Draw.heroes[Draw.heroIndex].stats[34] > Draw.heroes[Draw.heroIndex].maxHp())
						{
							Draw.heroes[Draw.heroIndex].stats[34] = Draw.heroes[Draw.heroIndex].maxHp();
						}
						else if (Draw.heroes[Draw.heroIndex].stats[34] < 0)
						{
							Draw.heroes[Draw.heroIndex].stats[34] = 0;
						}
						BattleHelper.refreshStats(new BattleUnit[] { Draw.heroes[Draw.heroIndex] });
					}
				}
			}
			else if (Draw.page == 7)
			{
				handleCursorKey(key, 0);
			}
			else if (Draw.page == 8)
			{

				if (Draw.menuListModel != null && Draw.menuListModel.size() > 0)
				{
					if (Draw.state == 12)
					{
						if (key == Keys.okKey || key == Canvas.FIRE)
						{
							if (Draw.menuListModel.getText().equals("购买银两"))
							{
								if (GameScene.noTeleport)
									Game.instance.showToast("暂不能进入", true);
								else
								{
									if (Game.instance.scene.toolbar == null)
									{
										Game.instance.scene.toolbar = new SilverShop();
									}

									Game.instance.scene.toolbar.open();
								}
							}
							else if (Draw.menuListModel.getText().equals("超值服务"))
							{
								if (GameScene.noTeleport)
									Game.instance.showToast("暂不能进入", true);
								else
								{
									Game.instance.scene.storeMenu = new ItemShop();
									Game.instance.scene.storeMenu.title = "超值服务";
									Game.instance.scene.storeMenu.loadData("/data/smsmenu.txt");
									
									Game.instance.scene.subState = 6;
									Game.instance.scene.confirmed = true;
								}
							}
							else if (Draw.menuListModel.getText().equals("随身商店") ||
									 Draw.menuListModel.getText().equals("藏经阁"))
							{
								if (GameScene.noTeleport)
									Game.instance.showToast("暂不能进入", true);
								else {
									Game.instance.scene.storeMenu = new ItemShop();
									Game.instance.scene.storeMenu.title = "藏经阁";
									Game.instance.scene.storeMenu.loadData("/data/buybymoney.txt");
									
									Game.instance.scene.subState = 6;
								}
							}
							else if (Draw.menuListModel.getText().equals("礼包奖励"))
							{
								if (GameScene.noTeleport)
									Game.instance.showToast("暂不能进入", true);
								else {
									Game.instance.scene.menuPanel = new GiftRewardScreen();
									Game.instance.scene.menuPanel.loadConfig();
								}
							}
							else if (Draw.menuListModel.getText().equals("储存记录"))
							{
								if (GameScene.inGourd)
								{
									Game.instance.showMessage("在家园中不能存档", (byte)0, 0);
								}
								else
								{
									if (BattleHelper.saveListEnabled && BattleHelper.saveData == null)
									{
										BattleHelper.loadSaveList();
									}

									Game.instance.scene.menu.saveIndex = 0;
									Draw.state = 15;
								}
							}
							else if (Draw.menuListModel.getText().equals("读取记录"))
							{
								if (BattleHelper.saveListEnabled && BattleHelper.saveData == null)
								{
									BattleHelper.loadSaveList();
								}

								Game.instance.scene.menu.saveIndex = 0;
								Draw.state = 16;
							}
							else if (Draw.menuListModel.getText().equals("游戏设置"))
							{
								Draw.state = 13;
							}
							else if (Draw.menuListModel.getText().equals("游戏帮助"))
							{
								Game.instance.scene.menu.loadHelp();
								Draw.state = 14;
							}
							else if (Draw.menuListModel.getText().equals("返回标题"))
							{
								Game.instance.showMessage("确定返回到标题？", (byte)1, 18);
							}
							else if (Draw.menuListModel.getText().equals("游戏积分"))
							{
								StringBuffer message = new StringBuffer();
								message.append("当前积分：");
								message.append(BattleHelper.getScore());
								Game.instance.showMessage(message.toString(), (byte)0, 0);
							}
						}
						else if (key == Keys.backKey)
						{
							Draw.menuListModel = null;
							Draw.page = 1;
						}
						else if (key == Canvas.UP || key == Canvas.DOWN)
						{
							Draw.menuListModel.handleKey(key, true);
						}
					}
					else if (Draw.state == 15 || Draw.state == 16)
					{
						if (key == Keys.okKey || key == Canvas.FIRE)
						{
							byte slotIdx = Game.instance.scene.menu.saveIndex;

							if (Draw.state == 15)
							{
								if (!ItemShop.fourthUnlocked && slotIdx > 0)
								{
									Game.instance.scene.storeMenu = null;
									Game.instance.scene.showStore(ItemShop.itemTable[20][0], "该存档为附加存档，是否开启全部附加存档？", 2, 500, (byte)1, (byte)1);
									// 已开通（不用再买）时只有一句提示，商店没有打开购买：回到存档列表
									if (Game.instance.scene.storeMenu.mode != 1)
										Game.instance.scene.subState = 1;
								}
								else if (Game.instance.scene.menu.loading == null)
								{
									Game.instance.scene.menu.loading = new LoadingScreen();
									
									if (Game.instance.scene.menu.loading != null)
									{
										Game.instance.scene.menu.loading.mode = 1;
										Game.instance.scene.menu.loading.slot = slotIdx;
										Game.instance.scene.menu.loading.start();
									}
								}
							}
							else
							{
								if (BattleHelper.saveData == null || BattleHelper.saveData[slotIdx] == null)
								{
									Game.instance.showToast("没有存档数据", true);
								}
								else
								{
									BattleHelper.prepareLoad();
									Main.instance.loadRequested = true;
									Main.instance.saveSlot = slotIdx;
									Main.instance.continueGame();
									GameScene.inGourd = false;
								}

							}
						}
						else if (key == Canvas.UP)
						{
							if (Game.instance.scene.menu.saveIndex > 0)
								--Game.instance.scene.menu.saveIndex;
							else
								Game.instance.scene.menu.saveIndex = (byte) (BattleHelper.saveSlots.length-1);
						}
						else if (key == Canvas.DOWN)
						{						
							if (Game.instance.scene.menu.saveIndex < BattleHelper.saveSlots.length - 1)
								++Game.instance.scene.menu.saveIndex;
							else
								Game.instance.scene.menu.saveIndex = 0;
						}
						else if (key == Keys.backKey)
						{
							if(Game.instance.scene.menu.loading == null)
								Draw.state = 12;
						}
					}
					else if (Draw.state == 14)
					{
						if (key == Canvas.FIRE || key == Keys.okKey)
						{
							Draw.state = 17;
						}
						else if (key == Keys.backKey)
						{
							Draw.showMenu(Game.instance.scene.menu.systemMenuItems, true, true);						
							Draw.state = 12;
						}
						else if (key == Canvas.UP || key == Canvas.DOWN)
						{
							Draw.menuListModel.handleKey(key, true);
						}
					}
					else if (Draw.state == 17)
					{
						if (key == Keys.backKey)
						{
							Draw.state = 14;
							Game.instance.scene.menu.helpPanel = null;

						}
						else if (Game.instance.scene.menu.helpPanel!= null)
						{
							Game.instance.scene.menu.helpPanel.handleKey(key);
						}

					}
					else if (Draw.state == 13)
					{
						if (key == Keys.backKey)
						{
							Draw.state = 12;
							TitleScreen.barHeights = null;
							TitleScreen.barTargets = null;
						}
						else
						{
							TitleScreen.changeVolume(key);
						}
					}
				}
			}
			else if (Draw.page == 10)
			{
				if (Draw.state == 32)
				{
					if (key == Keys.okKey || key == Canvas.FIRE)
					{
						if(SceneSwitcher.canUpgradeGate(Draw.heroes[Draw.heroIndex], Draw.selectedGate))
						{
							Draw.heroes[Draw.heroIndex].fireGates[Draw.selectedGate].upgrade(Draw.heroes[Draw.heroIndex], Draw.selectedGate);
							int lastGate = Draw.heroes[Draw.heroIndex].fireGates.length - 1;
							if (Draw.selectedGate < lastGate)
							{
								Draw.heroes[Draw.heroIndex].fireGates[Draw.selectedGate + 1].unlock(Draw.heroes[Draw.heroIndex], Draw.selectedGate);
								Draw.gateAnimations = null;

								if(Draw.heroes[Draw.heroIndex].fireGates[lastGate].level <= 0)
								{
									Draw.selectedGate++;
								}
							}
						}
						else
						{
							Game.instance.showToast(SceneSwitcher.failMessage, true);
						}
					}
					Draw.state = 0;
					Draw.detailPanel = null;
				}
				else
				{
					if (key == Keys.okKey || key == Canvas.FIRE)
					{
						Draw.confirmPanel = null;
						Draw.state = 32;
						Draw.detailPanel = null;
					}
					else if (key == Keys.backKey)
					{
						if (!resetIfPending())
						{
							Draw.page = 1;
							Draw.messageBox = null;
							Draw.selectedGate = 0;
							Draw.gateAnimations = null;
							Draw.detailPanel = null;
							Draw.heroIndex = 0;	
						}						
					}
					else if (key == Canvas.LEFT)
					{
						if (Draw.selectedGate > 0)
						{
							Draw.selectedGate--;
							Draw.detailPanel = null;
						}
						else
						{
							Draw.selectedGate = (short) (Draw.heroes[Draw.heroIndex].fireGates.length - 1);
							Draw.detailPanel = null;
						}
					}
					else if (key == Canvas.RIGHT)
					{
						if (Draw.selectedGate + 1 < Draw.heroes[Draw.heroIndex].fireGates.length)
						{
							Draw.selectedGate++;
							Draw.detailPanel = null;
						}
						else
						{
							Draw.selectedGate = 0;
							Draw.detailPanel = null;
						}

					}
					else if (key == Canvas.DOWN)
					{
						if (Draw.selectedGate + 4 < Draw.heroes[Draw.heroIndex].fireGates.length)
						{
							Draw.selectedGate+=4;
							Draw.detailPanel = null;
						}						
					}
					else if (key == Canvas.UP)
					{
						if (Draw.selectedGate - 4 >= 0)
						{
							Draw.selectedGate-=4;
							Draw.detailPanel = null;
						}
					}
					else
					{
						short nextHero = wrapIndex(key, 2, Draw.heroes.length, Draw.heroIndex);
						if (Draw.heroes[nextHero].unlocked)
						{
							Draw.heroIndex = wrapIndex(key, 2, Draw.heroes.length, Draw.heroIndex);
							Draw.selectedGate = 0;
							Draw.gateAnimations = null;
							Draw.detailPanel = null;
							Draw.messageBox = null;
						}
						else
						{
							Game.instance.showToast("此人火门暂未开启", true);
						}
					}
				}
			}
			else if (Draw.page == 9)
			{
				handleCursorKey(key, 1);
			}
			
			if ( Game.instance.scene.scriptRunner.running  && !Game.instance.hideHints)
			{
				Game.instance.scene.scriptRunner.running = false;
				
				Draw.messageBox = null;
				
				Game.instance.scene.scriptRunner.next(3);
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private static boolean resetGame() {
		
		Draw.state = 0;
		
		for(byte i = 0;Draw.heroes != null && i<Draw.heroes.length;i++)
		{
			Draw.heroes[i].pendingMessage = null;
			
			if(GameScene.showFollowers && !BattleHelper.party[0].completed || Draw.heroes[i].kind == 1)
			{
				continue;
			}
			
			Draw.heroes[i].active = false;						
		}
		// 技能演示改过人物的动作：回到地图时按原来的朝向站立（坐标在 Draw 的演示里已还原）
		for (int i = 0; BattleHelper.party != null && i < BattleHelper.party.length; i++)
			BattleHelper.party[i].face(BattleHelper.party[i].direction);
		Draw.heroes = null;
		Draw.heroIndex = 0;
		Draw.pendingIndex = 0;		
		Draw.resetMenuState();
		Draw.menuListModel = null;
		Draw.messageBox = null;
		Game.instance.scene.menu = null;		
		
		Game.instance.scene.resetAndPlay();

		Game.instance.scene.updateActors();

		if (GameConfig.lowMemory)
		{
			HudRenderer.releaseDigitImages();
			
			Draw.releaseImages();

			ImageLoader.release(0);
		}

		return true;
	}

	private static void handleMenuKey(int key)
	{		
		HudRenderer.resetScrollState();
		if (Draw.popupOptions != null)
		{
			if (key == Keys.okKey || key == Canvas.FIRE)
			{
				if (Draw.state == 8)
				{
					if (Draw.popupOptions[Draw.popupIndex].equals("使用"))
					{
						short itemId = Game.instance.scene.menu.itemList.selectedItem().id;

						int idx = ItemTable.indexOf(itemId);
						if (idx >= 0)
						{
							byte kind = ItemTable.types[idx];
							if(kind == 1)
							{	
								int targetCount = ItemTable.getTargetCount(Game.instance.scene.menu.itemList.selectedItem().id);
								if (targetCount == 1)
								{
									Game.instance.scene.menu.selectedHeroes = new byte[] { Draw.lastHero };
								}
								else
								{
									Game.instance.scene.menu.selectedHeroes = new byte[Draw.heroes.length];

									for (int i = 0; i < Game.instance.scene.menu.selectedHeroes.length; i++)
									{
										Game.instance.scene.menu.selectedHeroes[i] = (byte)i;
									}
								}
							}
							else if(kind == 2)
							{
								Game.instance.scene.menu.selectedHeroes = new byte[] { Draw.lastHero };
							}

							Draw.pendingIndex = 0;
							Draw.messageBox = null;
							Draw.state = 11;
						}
					}					
					else
					{
						if (Draw.popupOptions[Draw.popupIndex].equals("出售"))
						{
							short itemId = Game.instance.scene.menu.itemList.selectedItem().id;

							int idx = ItemTable.indexOf(itemId);
							
							if (idx >= 0)
							{
								int count = Game.instance.scene.menu.itemList.selectedItem().count;

								if (count > 0)
								{
									short price = ItemTable.sellPriceOf(itemId);
									
									StringBuffer message = new StringBuffer();
									message.append("出售该道具获取银两");
									message.append(count*price);
									message.append("，是否出售？");
									Game.instance.showMessage(message.toString(), (byte)1, 3);
								}
							}
						}
					}
				}
				
				Draw.resetMenuState();
			}
			else if (key == Keys.backKey)
			{
				Draw.resetMenuState();
			}
			else if (key == Canvas.UP || key == Canvas.DOWN)
			{
				Draw.popupIndex = wrapIndex(key, 3, Draw.popupOptions.length, Draw.popupIndex);
			}

			return;
		}

		if (Draw.state == 6)
		{
			if (key == Keys.okKey || key == Canvas.FIRE)
			{
				Draw.detailPanel = null;
				Draw.messageBox = null;

				if (Game.instance.scene.menu.bagTab == 0)
				{
					if (Game.instance.scene.menu.itemList.size() > 0)
					{
						Game.instance.scene.menu.itemList.selected = true;
						Draw.state = 8;
					}
					else
						Game.instance.showToast("包中无道具", true);
				}
				else if (Game.instance.scene.menu.bagTab == 1)
				{
					if (Game.instance.scene.menu.specialItemList.size() > 0)
					{
						Game.instance.scene.menu.specialItemList.selected = true;
						Draw.state = 9;
					}
					else
						Game.instance.showToast("包中无道具", true);
				}
			}
			else if (key == Keys.backKey)
			{		
				if (!resetIfPending())
				{
					Draw.page = 1;
					Game.instance.scene.menu.itemList = null;
					Game.instance.scene.menu.allEquipList = null;
					Game.instance.scene.menu.bagTab = 0;
				}

				Draw.detailPanel = null;
				Draw.resetMenuState();
			}
			else
			{
				Game.instance.scene.menu.bagTab = wrapIndex(key, 1, Game.instance.scene.menu.itemTabNames.length, Game.instance.scene.menu.bagTab);
			}
		}
		else if (Draw.state == 8)
		{
			if (key == Keys.okKey || key == Canvas.FIRE)
			{
				if (Game.instance.scene.menu.itemList != null && Game.instance.scene.menu.itemList.size() > 0)
				{
					short itemId = Game.instance.scene.menu.itemList.selectedItem().id;

					int idx = ItemTable.indexOf(itemId);
					
					if (idx >= 0)
					{
						byte kind = ItemTable.types[idx];
	
						if (kind == 1 || kind == 2 ||kind == 5)
							Draw.popupOptions = new String[] { "使用", "出售" };
						else if (kind == 3 || kind == 6)
							Draw.popupOptions = new String[] { "出售" };
					}
				}

				Draw.popupIndex = 0;
			}
			else if (key == Keys.backKey)
			{
				Draw.resetMenuState();
				Game.instance.scene.menu.itemList.selected = false;
				Draw.state = 6;

				Draw.detailPanel = null;
				Draw.messageBox = null;
			}
			else 
			{
				Game.instance.scene.menu.itemList.handleKey(key, true);
				Draw.detailPanel = null;
			}
		}
		else if (Draw.state == 9)
		{
			if (key == Keys.okKey || key == Canvas.FIRE)
			{
				Draw.popupIndex = 0;
			}
			else if (key == Keys.backKey)
			{
				Draw.resetMenuState();
				Game.instance.scene.menu.specialItemList.selected = false;
				Draw.state = 6;

				Draw.detailPanel = null;
				Draw.messageBox = null;
			}
			else
			{
				Game.instance.scene.menu.specialItemList.handleKey(key, true);
				Draw.detailPanel = null;
			}
		}
		else if (Draw.state == 11)
		{
			if (key == Keys.okKey || key == Canvas.FIRE)
			{
				BattleUnit[] units = Game.instance.scene.menu.getSelectedHeroes();

				if (units != null)
				{
					short chosenId = Game.instance.scene.menu.itemList.selectedItem().id;

					String message = BattleHelper.checkItemUse(units, chosenId);
					if (message != null)
					{
						if (!message.equals(""))
						{
							Game.instance.showMessage(message, (byte)0, 0);
						}
					}
					else
					{
						BattleHelper.useItem(units, chosenId);
						Game.instance.scene.menu.buildItemList();
						Game.instance.scene.menu.closeBags();
						Draw.detailPanel = null;
					}
				}
			}
			else if (key == Keys.backKey)
			{
				Game.instance.scene.menu.closeBags();
				Draw.detailPanel = null;
				Draw.messageBox = null;
			}
			else
			{
				if (Game.instance.scene.menu.selectedHeroes != null && Game.instance.scene.menu.selectedHeroes.length == 1)
				{
					Game.instance.scene.menu.selectedHeroes[0] = wrapIndex(key, 3, Draw.heroes.length, Game.instance.scene.menu.selectedHeroes[0]);
				}
				else
				{
					Draw.pendingIndex = wrapIndex(key, 3, Draw.heroes.length, Draw.pendingIndex);
				}
			}
		}
	}

	private static void handleCursorKey(int key, int category)
	{
		if (Draw.state == 23)
		{
			if (key == Keys.backKey)
			{
				if (!resetIfPending())
				{
					Draw.page = 1;
				}

				Draw.detailPanel = null;
			}
			else if (key == Canvas.UP || key == Canvas.DOWN)
			{
				if(Game.instance.scene.menu.questList!= null)
					Game.instance.scene.menu.questList.handleKey(key,true);
				Draw.detailPanel = null;
			}
			else if ((key == Keys.okKey || key == Canvas.FIRE) && Game.instance.scene.menu.questList != null)
			{
				Draw.state = 24;
			}
			else if (key == Canvas.LEFT || key == Canvas.RIGHT)
			{
				if (category == 1)
				{
					Draw.questTab = wrapIndex(key, 1, 3, Draw.questTab);
					Game.instance.scene.menu.loadQuests(1);
				}
				else
				{
					Draw.questTab = wrapIndex(key, 1, 2, Draw.questTab);
					Game.instance.scene.menu.loadQuests(0);
				}

				Draw.detailPanel = null;
			}
		}
		else
		{
			if (key == Keys.backKey)
			{
				Draw.state = 23;

				Draw.detailPanel = null;
			}
			else if (key == Canvas.UP || key == Canvas.DOWN)
			{
				Draw.detailPanel.handleKey(key);
			}
		}
	}

	// keyPair selects the key pair: 1 = left/right, 2 = '*'/'#', 3 = up/down
	private static byte wrapIndex(int key, int keyPair, int max, byte index)
	{
		if ((key == Canvas.LEFT && keyPair == 1) || (key == Canvas.KEY_STAR && keyPair == 2) || (key == Canvas.UP && keyPair == 3))
		{
			if (--index < 0)
				index = (byte)(max - 1);
		}
		else if ((key == Canvas.RIGHT && keyPair == 1) || (key == Canvas.KEY_POUND && keyPair == 2) || (key == Canvas.DOWN && keyPair == 3))
		{
			if (++index > max - 1)
				index = 0;
		}

		return index;
	}

	private static boolean resetIfPending()
	{		
		if (resetPending || Game.instance.scene.scriptRunner.awaitMenuClose)
		{
			resetGame();
			resetPending = false;

			if (Game.instance.scene.scriptRunner.awaitMenuClose)
			{
				Game.instance.scene.scriptRunner.awaitMenuClose = false;
				Game.instance.scene.scriptRunner.next(0);
			}

			return true;
		}

		return false;
	}
}
