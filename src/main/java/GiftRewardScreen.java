/*
 * Runs a spending-reward screen. loadConfig reads spending thresholds and their reward entries
 * from a data file into parallel arrays, and buildLabels turns them into the shared menu list.
 * handleKey and draw both branch on state: 0 shows the threshold list, and 1 shows a detail panel
 * for the selected row, built when first drawn, from which the player claims the reward. A claim
 * checks ItemShop.totalSpent against the threshold and the static claimedRewards list, grants
 * every entry, records the threshold and saves. describeRewards and fillRewardPanel turn the same
 * entry format into text lines or panel rows.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GiftRewardScreen {
   /**
    * 0 shows the threshold list and 1 the detail view of the selected row; handleKey and draw both
    * switch on it.
    */
   private byte state;
   /**
    * Feature notes indexed by feature id minus one, so a type-5 entry with id 1 reads element 0;
    * both static description methods read them.
    */
   private static String[] functionNotes;
   /**
    * Detail panel, built on the first draw in state 1 and set to null on leaving the detail view
    * or after a claim, so the next draw rebuilds it with the current status.
    */
   private TextPanel panel;
   /**
    * Thresholds already claimed; a reward counts as claimed when its amount appears here, so two
    * rows with the same amount share one claim.
    */
   static short[] claimedRewards;
   /**
    * Indexed by menu row, in step with rewardItems and rewardLabels.
    */
   private short[] payAmounts;
   private int[][][] rewardItems;
   private String[] rewardLabels;

   public final void loadConfig() {
      if (GameConfig.lowMemory) {
         ImageLoader.freeMemory();
      }

      String text;
      // Each table row holds the threshold in column 0 and the reward entries in column 1.
      String[][] rows = TextUtil.parseTable(text = TextUtil.readText("/data/gift.txt"), "totalpay:", "end", (String)null, "\t");
      functionNotes = TextUtil.parseSection(text, "functionNote:", "end", "=");
      if (rows != null) {
         this.rewardItems = new int[rows.length][][];

         for(byte i = 0; i < rows.length; ++i) {
            this.payAmounts = TextUtil.append(this.payAmounts, TextUtil.parseId(rows[i][0]));
            // Entries are read by position as type, id, count and quality; for example {2, 7, 3}
            // grants 3 of item 7.
            this.rewardItems[i] = HudRenderer.parseIntGrid(rows[i][1], "|", ",");
         }

         this.buildLabels();
         // The screen only switches to this sub-state when the table parsed, so a missing section
         // leaves the current screen in place.
         Game.instance.scene.subState = 7;
      }

      if (GameConfig.lowMemory) {
         ImageLoader.freeMemory();
      }

   }

   private void buildLabels() {
      if (this.payAmounts != null) {
         this.rewardLabels = new String[this.payAmounts.length];

         for(byte i = 0; i < this.payAmounts.length; ++i) {
            String status = "";
            short amount;
            // Status shows only once the threshold is reached: with amount 10 and totalSpent 30
            // the label is "10元奖励（可领取）", or "（已领取）" once 10 is in claimedRewards; with totalSpent
            // 5 it is just "10元奖励".
            if (ItemShop.totalSpent >= (amount = this.payAmounts[i])) {
               if (TextUtil.contains(claimedRewards, amount)) {
                  status = "（已领取）";
               } else {
                  status = "（可领取）";
               }
            }

            this.rewardLabels[i] = String.valueOf(String.valueOf(amount)) + "元奖励" + status;
         }

         // Rebuilding the menu after a claim resets the selection, so keep it; the list opens on its first row
         short selected = this.state == 1 ? Draw.menuListModel.selectedIndex : 0;
         Draw.showMenu(this.rewardLabels, true, true);
         Draw.menuListModel.selectedIndex = selected;
      }

   }

   protected final void handleKey(int key) {
      // Every key is ignored while the list is missing or empty.
      if (Draw.menuListModel != null && Draw.menuListModel.size() > 0) {
         if (this.state == 0) {
            // Only switches state; draw builds the detail panel on its next call.
            if (key == 8 || key == Keys.okKey) {
               this.state = 1;
               return;
            }

            if (key == Keys.backKey) {
               // Returns to the system menu, dropping the scene's menu panel and restoring its
               // item list.
               Game.instance.scene.menuPanel = null;
               Draw.showMenu(Game.instance.scene.menu.systemMenuItems, true, true);
               Game.instance.scene.subState = 1;
               if (GameConfig.lowMemory) {
                  ImageLoader.freeMemory();
               }

               return;
            }

            // Keys 1 and 6 go to the list model, which moves the selection.
            if (key == 1 || key == 6) {
               Draw.menuListModel.handleKey(key, true);
               return;
            }
         } else if (this.state == 1) {
            if (key == Keys.backKey) {
               this.state = 0;
               // Cleared so opening another row builds a fresh panel instead of showing the old
               // one.
               this.panel = null;
               return;
            }

            if (key != 8 && key != Keys.okKey) {
               if (this.panel != null) {
                  this.panel.handleKey(key);
               }
            } else {
               short amount;
               // An unreached threshold only shows a message; nothing is granted or recorded.
               if (ItemShop.totalSpent < (amount = this.payAmounts[Draw.menuListModel.selectedIndex])) {
                  Game.instance.showMessage("抱歉！您的消费未达到该奖励，谢谢支持！", (byte)0, 0);
                  return;
               }

               if (TextUtil.contains(claimedRewards, amount)) {
                  Game.instance.showMessage("抱歉！您已经领取了该奖励哦，谢谢支持！", (byte)0, 0);
               } else {
                  int[][] items;
                  if ((items = this.rewardItems[Draw.menuListModel.selectedIndex]) != null) {
                     // Entry type: 1 silver, 2 item, 4 equipment, 5 feature unlock
                     for(short i = 0; i < items.length; ++i) {
                        if (items[i] != null) {
                           if (items[i][0] == 1) {
                              BattleHelper.addMoney(items[i][1]);
                           } else if (items[i][0] == 2) {
                              ItemTable.add(items[i][1], items[i][2]);
                           } else if (items[i][0] == 4) {
                              // Equipment is granted from fields 1 and 3; field 2 appears only in
                              // the descriptions.
                              BattleHelper.addEquip(items[i][1], items[i][3]);
                           } else if (items[i][0] == 5) {
                              if (items[i][1] == 1) {
                                 // Feature 1 raises saveVersion to 2 but never lowers a 4, while
                                 // feature 2 always sets 4; starting at 4, claiming feature 1
                                 // leaves it at 4.
                                 if (ItemShop.saveVersion != 4) {
                                    ItemShop.saveVersion = 2;
                                 }
                              } else if (items[i][1] == 2) {
                                 ItemShop.saveVersion = 4;
                              }
                           }
                        }
                     }
                  }

                  if (!TextUtil.contains(claimedRewards, amount)) {
                     // Recording the amount before rebuilding the labels flips this row to
                     // claimed, and because state is still 1 the selection is kept.
                     claimedRewards = TextUtil.append(claimedRewards, amount);
                     this.buildLabels();
                     ItemShop.saveState();
                     // Shop state is always saved, but the game save is skipped while
                     // GameScene.inGourd is set.
                     if (!GameScene.inGourd) {
                        BattleHelper.saveGame(0);
                     }
                  }

                  Game.instance.showMessage("该奖励领取成功，谢谢支持！", (byte)0, 0);
                  // Clearing the panel makes the next draw rebuild it with the claimed status.
                  this.panel = null;
                  return;
               }
            }
         }

      }
   }

   public final void draw(Graphics g) {
      if (Draw.menuListModel != null && Draw.menuListModel.size() > 0) {
         Draw.drawTitleBackground(g, (String)null);
         HudRenderer.drawSoftKeyIcons(g, (byte)3, HudRenderer.lineGap, Game.instance.screenHeight - HudRenderer.lineGap, Game.instance.screenWidth - HudRenderer.lineGap);
         // Layout from a 40-pixel top: with a 240x320 screen and lineHeight 16, top is 56, the
         // panel is 200 wide and 208 high.
         byte titleY = 40;
         int top = 40 + TextUtil.lineHeight;
         int panelWidth = Game.instance.screenWidth - titleY;
         int panelHeight = Game.instance.screenHeight - top * 2;
         String text;
         int value;
         if (this.state == 0) {
            text = "礼包奖励";
            titleY = 40;
            TextUtil.drawOutlinedString(g, text, Game.instance.screenWidth >> 1, titleY, 11867911, 16776944, Graphics.TOP | Graphics.HCENTER);
            int listWidth = 12 * TextUtil.charWidth;
            // Centres a list twelve characters wide horizontally.
            value = Game.instance.screenWidth - listWidth >> 1;
            Draw.drawMenuList(g, value, top, listWidth, panelHeight, TextUtil.lineHeight + 2);
            Draw.drawMessage(g, "当前消费<1>" + ItemShop.totalSpent + "</>元", 0, 0, 0, 0, false);
         } else if (this.state == 1) {
            // 255 is 0x0000FF, blue, for the selected row's label drawn at the title position.
            g.setColor(255);
            g.drawString(this.rewardLabels[Draw.menuListModel.selectedIndex], Game.instance.screenWidth / 2, titleY, Graphics.TOP | Graphics.HCENTER);
            if (this.panel == null) {
               this.panel = new TextPanel();
               this.panel.setPosition(20, top);
               this.panel.setSize(panelWidth, panelHeight);
               GiftRewardScreen screen = this;
               text = "";
               value = 0;
               if (Draw.menuListModel != null && Draw.menuListModel.size() > 0) {
                  int index = Draw.menuListModel.selectedIndex;
                  String[] lines;
                  if ((lines = describeRewards(screen.rewardItems[index])) != null) {
                     // The intro paragraph and the red (0xFF0000) reward lines appear only when
                     // describeRewards found at least one line.
                     screen.panel.addParagraph("为了感谢您对本游戏的支持，特对您推行大赠送，消费达" + screen.payAmounts[index] + "元，奖励：", (String[])null, 255);
                     screen.panel.addParagraphs(lines, (String[])null, 16711680, (byte)0);
                  }

                  // The status line stays empty when the threshold is not reached, and reads
                  // claimed or claimable otherwise.
                  if ((value = screen.payAmounts[index]) <= ItemShop.totalSpent) {
                     if (TextUtil.contains(claimedRewards, value)) {
                        text = "（已领取）";
                     } else {
                        text = "请领取！";
                     }
                  }

                  screen.panel.addParagraph(text, (String[])null, 0);
               }

               // Laid out once after all paragraphs are added; later draws only paint.
               this.panel.layout();
            }

            this.panel.paint(g);
         }

      }
   }

   private static String[] describeRewards(int[][] rewards) {
      Vector lines = new Vector();
      // Returns null both for null input and when no entry produced a line, so callers treat an
      // empty reward like a missing one.
      if (rewards == null) {
         return null;
      } else {
         for(short i = 0; i < rewards.length; ++i) {
            if (rewards[i] != null) {
               if (rewards[i][0] == 1) {
                  lines.addElement(new StringBuffer("银两：").append(rewards[i][1]).toString());
               } else if (rewards[i][0] == 2) {
                  short itemIndex;
                  // Items or equipment whose id is not in its table are left out of the list.
                  if ((itemIndex = ItemTable.indexOf(rewards[i][1])) >= 0) {
                     lines.addElement((new StringBuffer(String.valueOf(ItemTable.names[itemIndex]))).append(rewards[i][2]).append("个").toString());
                  }
               } else if (rewards[i][0] == 4) {
                  short equipIndex;
                  if ((equipIndex = Equipment.indexOf(rewards[i][1])) >= 0) {
                     // Field 3 selects the quality prefix; values other than 1, 2 or 3 give no
                     // prefix.
                     byte quality = (byte)rewards[i][3];
                     String prefix = "";
                     if (quality == 1) {
                        prefix = "(普通)";
                     } else if (quality == 2) {
                        prefix = "(精致)";
                     } else if (quality == 3) {
                        prefix = "(天赐)";
                     }

                     lines.addElement((new StringBuffer(String.valueOf(prefix))).append(Equipment.names[equipIndex]).append(rewards[i][2]).append("件").toString());
                  }
               } else if (rewards[i][0] == 5 && functionNotes != null) {
                  lines.addElement("功能：" + String.valueOf(functionNotes[rewards[i][1] - 1]));
               }
            }
         }

         String[] result = null;
         if (lines.size() > 0) {
            result = new String[lines.size()];
            lines.copyInto(result);
         }

         return result;
      }
   }

   /**
    * Writes the same entry format to a TextPanel as rows, with an icon before each item; endLine
    * runs after every entry, including null or unknown ones, and the method returns null in every
    * case.
    */
   public static String[] fillRewardPanel(TextPanel panel, int[][] rewards) {
      if (rewards == null) {
         return null;
      } else {
         for(short i = 0; i < rewards.length; ++i) {
            if (rewards[i] != null) {
               if (rewards[i][0] == 1) {
                  panel.addLine((new StringBuffer("银两：")).append(rewards[i][1]).toString(), 16711680);
               } else if (rewards[i][0] == 2) {
                  short itemIndex;
                  if ((itemIndex = ItemTable.indexOf(rewards[i][1])) >= 0) {
                     byte icon;
                     // The icon comes from the item's first icon-data value, and the last argument
                     // is its second value minus one.
                     panel.addIcon(Equipment.getIcon(icon = ItemTable.iconData[itemIndex][0]), Equipment.getIconBytes(icon)[0], Equipment.getIconBytes(icon)[1], (byte)(ItemTable.iconData[itemIndex][1] - 1));
                     panel.addLine((new StringBuffer(String.valueOf(ItemTable.names[itemIndex]))).append(" x ").append(rewards[i][2]).toString(), 0);
                  }
               } else if (rewards[i][0] == 4) {
                  short equipIndex;
                  if ((equipIndex = Equipment.indexOf(rewards[i][1])) >= 0) {
                     byte quality = (byte)rewards[i][3];
                     String prefix = "";
                     if (quality == 1) {
                        // Quality 1 to 3 map to rankNames 0 to 2, wrapped in parentheses.
                        prefix = (new StringBuffer("(")).append(Equipment.rankNames[0]).append(")").toString();
                     } else if (quality == 2) {
                        prefix = (new StringBuffer("(")).append(Equipment.rankNames[1]).append(")").toString();
                     } else if (quality == 3) {
                        prefix = (new StringBuffer("(")).append(Equipment.rankNames[2]).append(")").toString();
                     }

                     panel.addLine((new StringBuffer(String.valueOf(prefix))).append(Equipment.names[equipIndex]).append(" x ").append(rewards[i][2]).toString(), 0);
                  }
               } else if (rewards[i][0] == 5 && functionNotes != null) {
                  panel.addLine((new StringBuffer("功能：")).append(functionNotes[rewards[i][1] - 1]).toString(), 0);
               }
            }

            panel.endLine();
         }

         return null;
      }
   }
}
