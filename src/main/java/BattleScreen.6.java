import javax.microedition.lcdui.Image;

public final class BattleScreen {

	private MainApp canvas;
	private Image bgImage;
	private Image overlayImage;
	private Animation[] effectSprites;
	BattleUnit[] enemyUnits;
	private BattleUnit currentUnit;
	byte phase;
	boolean autoBattle;
	BattleUnit[] playerUnits;
	boolean finished;
	private boolean loaded;
	private BattleEffect[] effects;
	private Image bannerImage;
	private Animation currentAnimation;
	private String autoText;
	private long[] timers;
	static byte cooldown;
	private Image cornerImage;
	static byte battleSpeed = 1;
	private Image barImage;
	private Image barImage2;
	private Image hudImage;
	private byte cursorX;
	private byte groupSize;
	private boolean busyFlag;
	private byte cursorIndex;
	private BattleEffect[] effects2;
	private boolean pendingResolve;
	private Image digitsImg;

	// Target ids of 10 and above index enemyUnits (id - 10), lower ones index playerUnits.
	private void resolveAction(BattleUnit attacker, int mpCost, int targetCount, int top1RotCount, boolean isRotation) {
		if (attacker.kind == 0) {
			// 일반 공격
			short sprite = 0;
			int posY = 0;
			int kind = 1;
			int amount = 0;
			if (isRotation) {
				int var = Math.abs(Game.random.nextInt()) % 10;
				amount = damageReduction(attacker.getMagicPower() * ItemShop.saveVersion, 
						enemyUnits[attacker.targetIds[0]-10].getMagicDefense()) + var;
				if(amount <=0) amount = attacker.vitals[0] / 2 + 1;
				
				amount = (amount * targetCount) / mpCost;
				int counter = rollCounterAttack(attacker, enemyUnits[attacker.targetIds[0]-10], amount);
				if(loaded && counter >0){
					amount = counter;
					kind = 2;
				}
				
				if (enemyUnits[attacker.targetIds[0]-10].statuses != null
						&& enemyUnits[attacker.targetIds[0]-10].statuses[BattleUnit.STATUS_GUARD] > 0) {
					amount = -amount;
					enemyUnits[attacker.targetIds[0]-10].statuses[BattleUnit.STATUS_GUARD]--;

				} else {
					enemyUnits[attacker.targetIds[0]-10].defeated = true;
					addHitEffect(enemyUnits[attacker.targetIds[0]-10]);
				}
				enemyUnits[attacker.targetIds[0]-10].stats.values[0] = clampValue(enemyUnits[attacker.targetIds[0]-10].stats.values[0],
						enemyUnits[attacker.targetIds[0]-10].stats.values[1], -amount);
				sprite = enemyUnits[attacker.targetIds[0]-10].spriteId;
				posY = enemyUnits[attacker.targetIds[0]-10].posY- enemyUnits[attacker.targetIds[0]-10].heightOffset;
			} else {
				rollCritical(playerUnits[attacker.targetIds[0]]);
				
				if (playerUnits[attacker.targetIds[0]].statuses != null
						&& playerUnits[attacker.targetIds[0]].statuses[BattleUnit.STATUS_GUARD] > 0) {
					playerUnits[attacker.targetIds[0]].missed = false;
				}
				
				boolean missed = playerUnits[attacker.targetIds[0]].missed;
				if (!missed) {
					int var = Math.abs(Game.random.nextInt()) % 5;
					amount = damageReduction(attacker.getAttackPower(),
							playerUnits[attacker.targetIds[0]].getDefense() * ItemShop.saveVersion) + var;

					if(amount <=0) amount = attacker.stats.values[9] / 3 + 1;

					amount = (amount * targetCount) / mpCost;
					
					int barrier;
					if((barrier = Checkpoint.applyBarrier(attacker, amount))>0){
						amount = barrier;
						kind = 2;
					}
					
					if (playerUnits[attacker.targetIds[0]].statuses != null
							&& playerUnits[attacker.targetIds[0]].statuses[BattleUnit.STATUS_GUARD] > 0) {
						amount = -amount;
						playerUnits[attacker.targetIds[0]].statuses[BattleUnit.STATUS_GUARD]--;

					} else {
						playerUnits[attacker.targetIds[0]].defeated = true;
						addHitEffect(playerUnits[attacker.targetIds[0]]);
					}
					playerUnits[attacker.targetIds[0]].vitals[3] = clampValue(playerUnits[attacker.targetIds[0]].vitals[3],
							playerUnits[attacker.targetIds[0]].getMaxHp(), -amount);
				} else {
					kind = 0;
				}
				
				sprite = playerUnits[attacker.targetIds[0]].spriteId;
				posY = playerUnits[attacker.targetIds[0]].posY- playerUnits[attacker.targetIds[0]].heightOffset;
			}
			if (amount != 0 && kind!=0) {
				effects2 = BattleEffect.append(effects2, new BattleEffect(-amount, 1, kind,  sprite, posY, !isRotation));
			}else if (kind==0){
				effects2 = BattleEffect.append(effects2, new BattleEffect(0, 1, kind,  sprite, posY, !isRotation));
			}

		} else if (attacker.kind == 1) {
			if (isRotation) {
				SkillData skill = attacker.skill;

				if (attacker == null || skill == null || mpCost == 0
						|| targetCount == 0)
					return;
				int idx = SkillData.findIndex(skill.id);
				if (idx < 0)
					return;

				int kind = 1;
				if (SkillData.getParams(skill.id)[0] == 1) {
					for (byte i = 0; skill.targetIds != null && i < skill.targetIds.length; ++i) {
						
						int amount = calcSkillDamage(attacker,enemyUnits[skill.targetIds[i]-10], skill);
						
						amount = (amount * targetCount) / mpCost;
						int counter = rollCounterAttack(attacker, enemyUnits[skill.targetIds[i]-10], amount);
						if(loaded && counter >0){
							amount = counter;
							kind = 2;
						}
						
						if (enemyUnits[skill.targetIds[i]-10].statuses != null
								&& enemyUnits[skill.targetIds[i]-10].statuses[BattleUnit.STATUS_GUARD] > 0) {
							amount = -amount;
							enemyUnits[skill.targetIds[i]-10].statuses[BattleUnit.STATUS_GUARD]--;

						} else {
							enemyUnits[skill.targetIds[i]-10].defeated = true;
							addHitEffect(enemyUnits[skill.targetIds[i]-10]);
						}
						enemyUnits[skill.targetIds[i]-10].stats.values[0] = clampValue(enemyUnits[skill.targetIds[i]-10].stats.values[0],
								enemyUnits[skill.targetIds[i]-10].stats.values[1], -amount);
						
						short sprite = enemyUnits[skill.targetIds[i]-10].spriteId;
						int posY = enemyUnits[skill.targetIds[i]-10].posY- enemyUnits[skill.targetIds[i]-10].heightOffset;
						
						if (amount!=0 && kind!=0) {
							effects2 = BattleEffect.append(effects2, new BattleEffect(-amount, 1, kind,  sprite, posY, false));
						}
					}
					return;
				} else if (SkillData.getParams(skill.id)[0] == 2) {

					int power = SkillData.calcDamage(attacker, (short) skill.id,
							skill.level) * ItemShop.saveVersion;

					int amount = (power * targetCount) / mpCost;
					byte element = SkillData.getElement((short) skill.id,
							skill.level);

					for (byte i = 0; skill.targetIds != null
							&& i < skill.targetIds.length; ++i) {
						if (playerUnits[skill.targetIds[i]].vitals[3] <= 0)
							continue;
						if (SkillData.getParams(skill.id)[1] == 0) {
							// 체력 회복
							playerUnits[skill.targetIds[i]].vitals[3] = clampValue(
									playerUnits[skill.targetIds[i]].vitals[3],
									playerUnits[skill.targetIds[i]].getMaxHp(), amount);
							
							short sprite = playerUnits[skill.targetIds[i]].spriteId;
							int posY = playerUnits[skill.targetIds[i]].posY- playerUnits[skill.targetIds[i]].heightOffset;
							if (amount!=0 && kind!=0) {
								effects2 = BattleEffect.append(effects2, new BattleEffect(amount, 1, kind,  sprite, posY, true));
							}
						} else if (SkillData.getParams(skill.id)[1] == 1) {
							kind=3;
							// 마나 회복
							playerUnits[skill.targetIds[i]].vitals[5] = clampValue(
									playerUnits[skill.targetIds[i]].vitals[5],
									playerUnits[skill.targetIds[i]].getMaxMp(), amount);
							
							short sprite = playerUnits[skill.targetIds[i]].spriteId;
							int posY = playerUnits[skill.targetIds[i]].posY- playerUnits[skill.targetIds[i]].heightOffset;
							if (amount!=0) {
								effects2 = BattleEffect.append(effects2, new BattleEffect(amount, 1, 3,  sprite, posY, true));
							}
						} else {
							// 버프
							applyStatChange(playerUnits[skill.targetIds[i]],
									SkillData.getParams(skill.id)[1], power, element);
						}
					}
				}
			} else {
				if (attacker == null || mpCost == 0 || targetCount == 0)
					return;
				if (SkillData.findIndex(top1RotCount) < 0)
					return;

				byte skillLevel = (byte) (attacker.stats.values[9] / 10);
				if (skillLevel > 6)
					skillLevel = 6;

				if (SkillData.getParams(top1RotCount)[0] == 1) {
					int amount = 0;
					int kind = 1;
					int power = SkillData.calcEnemySkillPower(attacker, (byte) top1RotCount, skillLevel, (byte) 2);
					for (byte i = 0; attacker.targetIds != null && i < attacker.targetIds.length; ++i) {
						rollCritical(playerUnits[attacker.targetIds[i]]);

						if (playerUnits[attacker.targetIds[i]].statuses != null
								&& playerUnits[attacker.targetIds[i]].statuses[BattleUnit.STATUS_GUARD] > 0) {
							playerUnits[attacker.targetIds[i]].missed = false;
						}

						if (!playerUnits[attacker.targetIds[i]].missed) {
							amount = calcEnemySkillDamage(playerUnits[attacker.targetIds[i]], power) * targetCount / mpCost;

							int barrier;
							if ((barrier = Checkpoint.applyBarrier(attacker, amount)) > 0) {
								amount = barrier;
								kind = 2;
							}

							if (playerUnits[attacker.targetIds[i]].statuses != null
									&& playerUnits[attacker.targetIds[i]].statuses[BattleUnit.STATUS_GUARD] > 0) {
								amount = -amount;
								playerUnits[attacker.targetIds[i]].statuses[BattleUnit.STATUS_GUARD]--;

							} else {
								playerUnits[attacker.targetIds[i]].defeated = true;
								addHitEffect(playerUnits[attacker.targetIds[i]]);
							}
							playerUnits[attacker.targetIds[i]].vitals[3] = clampValue(playerUnits[attacker.targetIds[i]].vitals[3],
									playerUnits[attacker.targetIds[i]].getMaxHp(), -amount);
						} else {
							kind = 0;
						}

						short sprite = playerUnits[attacker.targetIds[i]].spriteId;
						int posY = playerUnits[attacker.targetIds[i]].posY- playerUnits[attacker.targetIds[i]].heightOffset;
						if (amount != 0 && kind != 0) {
							effects2 = BattleEffect.append(effects2, new BattleEffect(-amount, 1, kind,  sprite, posY, true));
						} else if (kind == 0) {
							effects2 = BattleEffect.append(effects2, new BattleEffect(0, 1, kind,  sprite, posY, true));
						}
					}
				}
			}
		} else if (attacker.kind == 2) {
			if (isRotation && ItemTable.getItemType(attacker.item.id)==1) {
				int[] params = ItemTable.getItemParams(attacker.item.id);
				for (byte i = 0; attacker.targetIds != null&&i < attacker.targetIds.length; ++i) {
					short sprite = playerUnits[attacker.targetIds[i]].spriteId;
					int posY = playerUnits[attacker.targetIds[i]].posY- playerUnits[attacker.targetIds[i]].heightOffset;
					
					if (params[0] != 1 && params[0] != 10) {
						
						if(params[0] != 2 && params[0] != 11){
						
							if(params[0] != 3 && params[0] != 12){
							
								// 부활
								if(params[0] == 4 && playerUnits[attacker.targetIds[i]].vitals[3] <= 0){
									int a = playerUnits[attacker.targetIds[i]].getMaxHp()* params[1] / 100;
									a = a + ((a*Talent.sumHealPower(playerUnits[attacker.targetIds[i]].healBonus)/100));

									a = a*targetCount / mpCost;
									
									playerUnits[attacker.targetIds[i]].vitals[3] += a;
									if (playerUnits[attacker.targetIds[i]].vitals[3] > playerUnits[attacker.targetIds[i]].getMaxHp())
										playerUnits[attacker.targetIds[i]].vitals[3] = playerUnits[attacker.targetIds[i]].getMaxHp();

									
									if(a>0) effects2 = BattleEffect.append(effects2, new BattleEffect(a, 1, 1,  sprite, posY, true));
								}
								
							}else if (playerUnits[attacker.targetIds[i]].vitals[3] > 0) {
								int a = params[1];
								
								int b = params[2];
								
								if (params[0] == 12){
									a = playerUnits[attacker.targetIds[i]].getMaxHp()* params[1] / 100;
									b = playerUnits[attacker.targetIds[i]].getMaxMp()* params[1] / 100;
								}
								
								short healPower = Talent.sumHealPower(playerUnits[attacker.targetIds[i]].healBonus);
								a = a + ((a*healPower/100));
								b = b + ((b*healPower/100));

								a = a*targetCount / mpCost;
								playerUnits[attacker.targetIds[i]].vitals[3] = clampValue(
										playerUnits[attacker.targetIds[i]].vitals[3],
										playerUnits[attacker.targetIds[i]].getMaxHp(), a);
								if(a>0) effects2 = BattleEffect.append(effects2, new BattleEffect(a, 1, 1,  sprite, posY, true));

								b = b*targetCount / mpCost;
								playerUnits[attacker.targetIds[i]].vitals[5] = clampValue(
										playerUnits[attacker.targetIds[i]].vitals[5],
										playerUnits[attacker.targetIds[i]].getMaxMp(), b);
								if(b>0) effects2 = BattleEffect.append(effects2, new BattleEffect(b, 1, 3,  sprite, posY+30, true));
								
							}
						
					
						}else if (playerUnits[attacker.targetIds[i]].vitals[3] > 0) {
							// 광역 마나회복
							int a = params[1];
							if (params[0] == 11){
								a = playerUnits[attacker.targetIds[i]].getMaxMp()* params[1] / 100 + params[2];
							}
							
							a = a + ((a*Talent.sumHealPower(playerUnits[attacker.targetIds[i]].healBonus)/100));

							a = a*targetCount / mpCost;
							
							playerUnits[attacker.targetIds[i]].vitals[5] = clampValue(
									playerUnits[attacker.targetIds[i]].vitals[5],
									playerUnits[attacker.targetIds[i]].getMaxMp(), a);
							
							if(a>0) effects2 = BattleEffect.append(effects2, new BattleEffect(a, 1, 3,  sprite, posY, true));


						}
					} else if (playerUnits[attacker.targetIds[i]].vitals[3] > 0) {
						// 광역 HP회복
						int a = params[1];
						if (params[0] == 10){// 생명력 % + 추가
							a = playerUnits[attacker.targetIds[i]].getMaxHp()* params[1] / 100 + params[2];
						}
						
						a = a + ((a*Talent.sumHealPower(playerUnits[attacker.targetIds[i]].healBonus)/100));
						
						a = a*targetCount / mpCost;
						playerUnits[attacker.targetIds[i]].vitals[3] = clampValue(
								playerUnits[attacker.targetIds[i]].vitals[3],
								playerUnits[attacker.targetIds[i]].getMaxHp(), a);
						if(a>0)effects2 = BattleEffect.append(effects2, new BattleEffect(a, 1, 1,  sprite, posY, true));

					}
					playerUnits[attacker.targetIds[i]].actedFlag = true;
				}
				return;
			}
		} else if (attacker.kind == 6) {
			short sprite = 0;
			int posY = 0;
			int kind = 1;
			int amount = 0;
			if (isRotation) {

				int var = Math.abs(Game.random.nextInt()) % 10;
				int power = attacker.getMagicPower() * ItemShop.saveVersion;

				if(attacker.targetIds !=null){
					if(attacker.targetIds[0]<10){
						amount = damageReduction(power,playerUnits[attacker.targetIds[0]].getDefense());

						amount = amount + var;
						if(amount <=0) amount = attacker.vitals[0] / 2 + 1;
						
						amount = (amount * targetCount) / mpCost;
						
						int counter = rollCounterAttack(attacker, playerUnits[attacker.targetIds[0]], amount);
						if(loaded && counter >0){
							amount = counter;
							kind = 2;
						}
						
						if (playerUnits[attacker.targetIds[0]].statuses != null
								&& playerUnits[attacker.targetIds[0]].statuses[BattleUnit.STATUS_GUARD] > 0) {
							amount = -amount;
							playerUnits[attacker.targetIds[0]].statuses[BattleUnit.STATUS_GUARD]--;

						} else {
							playerUnits[attacker.targetIds[0]].defeated = true;
							addHitEffect(playerUnits[attacker.targetIds[0]]);
						}
						playerUnits[attacker.targetIds[0]].vitals[3] = clampValue(playerUnits[attacker.targetIds[0]].vitals[3],
								playerUnits[attacker.targetIds[0]].getMaxHp(), -amount);
						sprite = playerUnits[attacker.targetIds[0]].spriteId;
						posY = playerUnits[attacker.targetIds[0]].posY- playerUnits[attacker.targetIds[0]].heightOffset;
					}else{
						amount = damageReduction(power,enemyUnits[attacker.targetIds[0]-10].getMagicDefense());

						amount = amount + var;
						if(amount <=0) amount = attacker.vitals[0] / 2 + 1;
						
						
						amount = (amount * targetCount) / mpCost;
						int counter = rollCounterAttack(attacker, enemyUnits[attacker.targetIds[0]-10], amount);
						if(loaded && counter >0){
							amount = counter;
							kind = 2;
						}
						
						if (enemyUnits[attacker.targetIds[0]-10].statuses != null
								&& enemyUnits[attacker.targetIds[0]-10].statuses[BattleUnit.STATUS_GUARD] > 0) {
							amount = -amount;
							enemyUnits[attacker.targetIds[0]-10].statuses[BattleUnit.STATUS_GUARD]--;

						} else {
							enemyUnits[attacker.targetIds[0]-10].defeated = true;
							addHitEffect(enemyUnits[attacker.targetIds[0]-10]);
						}
						enemyUnits[attacker.targetIds[0]-10].stats.values[0] = clampValue(enemyUnits[attacker.targetIds[0]-10].stats.values[0],
								enemyUnits[attacker.targetIds[0]-10].stats.values[1], -amount);
						
						sprite = enemyUnits[attacker.targetIds[0]-10].spriteId;
						posY = enemyUnits[attacker.targetIds[0]-10].posY- enemyUnits[attacker.targetIds[0]-10].heightOffset;
						
					}
				}
				
				
			} else {

				if(attacker.targetIds !=null){
					if(attacker.targetIds[0]<10){
	
						rollCritical(playerUnits[attacker.targetIds[0]]);
						
						if (playerUnits[attacker.targetIds[0]].statuses != null
								&& playerUnits[attacker.targetIds[0]].statuses[BattleUnit.STATUS_GUARD] > 0) {
							playerUnits[attacker.targetIds[0]].missed = false;
						}
						
						boolean missed = playerUnits[attacker.targetIds[0]].missed;
						if (!missed) {
							int var = Math.abs(Game.random.nextInt()) % 5;
							amount = damageReduction(attacker.getAttackPower(), playerUnits[attacker.targetIds[0]].getDefense() * ItemShop.saveVersion) + var;
							
							if (amount <= 0) amount = attacker.stats.values[9] / 3 + 1;

							amount = (amount * targetCount) / mpCost;
							
							int barrier;
							if((barrier = Checkpoint.applyBarrier(attacker, amount))>0){
								amount = barrier;
								kind = 2;
							}
							
							if (playerUnits[attacker.targetIds[0]].statuses != null
									&& playerUnits[attacker.targetIds[0]].statuses[BattleUnit.STATUS_GUARD] > 0) {
								amount = -amount;
								playerUnits[attacker.targetIds[0]].statuses[BattleUnit.STATUS_GUARD]--;
	
							} else {
								playerUnits[attacker.targetIds[0]].defeated = true;
								addHitEffect(playerUnits[attacker.targetIds[0]]);
							}
							playerUnits[attacker.targetIds[0]].vitals[3] = clampValue(playerUnits[attacker.targetIds[0]].vitals[3],
									playerUnits[attacker.targetIds[0]].getMaxHp(), -amount);
						} else {
							kind = 0;
						}
						
						sprite = playerUnits[attacker.targetIds[0]].spriteId;
						posY = playerUnits[attacker.targetIds[0]].posY- playerUnits[attacker.targetIds[0]].heightOffset;
						
						
						
					}else{
						int var = Math.abs(Game.random.nextInt()) % 5;
						amount = damageReduction(attacker.getAttackPower(), enemyUnits[attacker.targetIds[0]-10].getMagicDefense()) + var;
						if(amount <=0) amount = attacker.stats.values[9] / 3 + 1;

						amount = (amount * targetCount) / mpCost;
						
						int barrier;
						if((barrier = Checkpoint.applyBarrier(attacker, amount))>0){
							amount = barrier;
							kind = 2;
						}
						
						if (enemyUnits[attacker.targetIds[0]-10].statuses != null
								&& enemyUnits[attacker.targetIds[0]-10].statuses[BattleUnit.STATUS_GUARD] > 0) {
							amount = -amount;
							enemyUnits[attacker.targetIds[0]-10].statuses[BattleUnit.STATUS_GUARD]--;

						} else {
							enemyUnits[attacker.targetIds[0]-10].defeated = true;
							addHitEffect(enemyUnits[attacker.targetIds[0]-10]);
						}
						enemyUnits[attacker.targetIds[0]-10].stats.values[0] = clampValue(enemyUnits[attacker.targetIds[0]-10].stats.values[0],
								enemyUnits[attacker.targetIds[0]-10].stats.values[1], -amount);
						
						sprite = enemyUnits[attacker.targetIds[0]-10].spriteId;
						posY = enemyUnits[attacker.targetIds[0]-10].posY- enemyUnits[attacker.targetIds[0]-10].heightOffset;
					}
				}
				
			}
			if (amount!=0 && kind!=0) {
				effects2 = BattleEffect.append(effects2, new BattleEffect(-amount, 1, kind,  sprite, posY, !isRotation));
			}else if (kind==0){
				effects2 = BattleEffect.append(effects2, new BattleEffect(0, 1, kind,  sprite, posY, !isRotation));
			}
		}
	}

	private void resetAnimTimers() {
		for (byte i = 0; i < playerUnits.length + enemyUnits.length; i++) {
			if (i < playerUnits.length) {
				if (playerUnits[i].vitals[3] > 0) {
					playerUnits[i].currentFrame = playerUnits[i].baseFrame;
					playerUnits[i].animTimer = 0L;
				}
			} else {
				if (enemyUnits[i - playerUnits.length].stats.values[0] > 0){
					enemyUnits[i - playerUnits.length].currentFrame = enemyUnits[i
							- playerUnits.length].baseFrame;
					enemyUnits[i - playerUnits.length].animTimer = 0L;
				}
			}
		}
	}

}
