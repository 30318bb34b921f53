/*
 * Runs an in-game shop screen driven by a text table of menu entries. The screen moves through
 * modes: 0 is the category list, 1 is an item's detail panel, 2 is the purchase result, 3 is the
 * payment input, and 4 is a full-screen intro image. loadData parses the table and builds the
 * visible list. onKey and paintScreen dispatch on the mode. A confirmed item goes through
 * showItemDetail, then startPurchase and onPurchaseResult, and ends in completePurchase, which
 * applies the item's effect. The static fields hold purchase state shared with other screens, and
 * saveState and loadState write and read it as one binary record.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements Screen so the scene can forward key presses and painting to it while it is the active
 * store or submenu.
 */
public final class ItemShop implements Screen {
   /**
    * Current screen mode from 0 to 4; both onKey and paintScreen branch on it, so a new mode needs
    * handling in both.
    */
   byte mode;
   /**
    * Where the purchase came from: 6 means it was chosen from this shop's own list.
    * completePurchase and onPurchaseResult use it to decide whether to stay in the shop, and copy
    * it into the scene's subState.
    */
   byte payType;
   /**
    * When non-empty, replaces the table note as the detail text in showItemDetail.
    */
   String customNote;
   /**
    * Id added to itemIds by a kind-22 purchase; it is set outside this class before the purchase.
    */
   static short lastItemId;
   /**
    * Rows from the "menu:" section, split on "="; column 0 is the entry id, column 1 its parent
    * id, column 2 the label, column 3 the item kind, and column 4 an argument for the trade menu.
    */
   private String[][] menuEntries;
   private String[] notes;
   private short[] buyCounts;
   private int[][] buyPrices;
   private short[] giveMoneys;
   /**
    * Subset of menuEntries whose parent id equals category; selectedIndex indexes this array.
    */
   private String[][] visibleEntries;
   private short selectedIndex;
   /**
    * Parent id currently shown; 0 is the id used before any navigation.
    */
   private short category;
   /**
    * Index into menuEntries (and so into buyPrices, notes, buyCounts and giveMoneys) of the
    * selected entry; paintScreen recomputes it each frame in mode 0.
    */
   private short selectedRow;
   private short marginX;
   private short listY;
   private short listWidth;
   private short listHeight;
   private TextPanel textPanel;
   private TextPanel resultPanel;
   /**
    * Running total of prices of purchases confirmed through onPurchaseResult; it is saved first in
    * the state record.
    */
   static int totalSpent;
   /**
    * Only element 2 is read or set in this class, as the current experience multiplier; all three
    * elements are saved.
    */
   static short[] expMultipliers;
   static short[] dropMultipliers;
   static boolean featureUnlocked;
   static byte defaultLevel;
   static boolean extraFeatureUnlocked;
   static byte[] byteBuffer;
   static short bonusCount;
   static short pointBonus;
   static boolean extraUnlocked;
   static boolean secondUnlocked;
   /**
    * Ids recorded by kind-22 purchases, kept without duplicates by completePurchase.
    */
   static short[] itemIds;
   static boolean thirdUnlocked;
   static byte saveVersion;
   static short extraCount;
   static boolean fourthUnlocked;
   static boolean specialFlag;
   static byte flyTalismanCount;
   static final short[] statBonuses;
   byte itemType;
   /**
    * Rows indexed by item kind; column 0 is compared against the kind parsed from an entry, and
    * column 1 feeds the payment code.
    */
   static final byte[][] itemTable;
   private byte kindNone;
   private byte kindMoney;
   private byte kindEquip;
   /**
    * Per-draw record of what each lottery draw in completePurchase produced, in parallel with
    * dropIndexes.
    */
   private byte[] dropKinds;
   private byte[] dropIndexes;
   /**
    * Reward pools for the kind-12 lottery, read from the ErnieMoneyList, ErnieGetItemList and
    * ErnieGetEquipList keys of the shop text.
    */
   private short[] ernieMoneyList;
   private short[] ernieItemList;
   private short[] ernieEquipList;
   /**
    * Price kind of the selected entry; 2 means paid in silver from BattleHelper.silver, and 1
    * sends most kinds straight to payment.
    */
   byte priceType;
   int price;
   /**
    * Silver added by completePurchase on top of the item; it is taken from giveMoneys only when
    * payType is 6.
    */
   int giftMoney;
   String title;
   private Animation flyPlayer;
   /**
    * Number of passes of the fly animation still to play before it advances to the next action.
    */
   private byte frameCounter;
   private short messageY;
   /**
    * Vertical space reserved above the detail text for the fly animation; it is only set to 100 on
    * tall screens.
    */
   private short flyOffset;
   private byte titleY;
   private BattleMenu itemList;
   private Image introImage;
   private String introPath;
   /**
    * Starts true; mode-4 painting clears it, and only after that does a key press in mode 4 start
    * the purchase.
    */
   private boolean introShown;

   /**
    * Computes the layout once from the screen size, so a size change after construction is not
    * picked up.
    */
   public ItemShop() {
      this.kindNone = 0;
      this.kindMoney = 1;
      this.kindEquip = 2;
      this.frameCounter = 3;
      this.titleY = 8;
      this.introShown = true;
      this.marginX = 20;
      // On screens 176 pixels wide or less, the side margin is halved to 10.
      if(Game.instance.screenWidth <= 176) {
         this.marginX = 10;
      }

      // The list starts one text line below the title.
      this.listY = (short)(this.titleY + TextUtil.lineHeight);
      this.listWidth = (short)(Game.instance.screenWidth - (this.marginX << 1));
      // The list height leaves room at the bottom for the soft-key row (lineGap plus 35) and a
      // 3-pixel gap. For example, a 208-pixel-high screen with listY 24 and lineGap 16 gives
      // 208-24-51-3 = 130.
      this.listHeight = (short)(Game.instance.screenHeight - this.listY - (HudRenderer.lineGap + 35) - 3);
   }

   /**
    * Parses every section of the shop text into the instance arrays and builds the first visible
    * list; it must run before the screen is keyed or painted.
    */
   public final void loadData(String source) {
      if(GameConfig.lowMemory) {
         ImageLoader.release(0);
      }

      String text = TextUtil.readText(source);
      // Each section reads from its tag up to the next "end" and is split on "="; rows of notes,
      // buyCounts, buyPrices and giveMoneys line up with menuEntries by index.
      this.menuEntries = TextUtil.parseTable(text, "menu:", "end", null, "=");
      this.notes = TextUtil.parseSection(text, "note:", "end", "=");
      this.buyCounts = TextUtil.parseShorts(text, "buyCount:", "end", "=");
      this.buyPrices = TextUtil.parseIntPairs(text, "buyPrice:", "end", "=");
      this.giveMoneys = TextUtil.parseShorts(text, "giveMoney:", "end", "=");
      // ItemTable must be loaded before the lottery looks up item names with ItemTable.indexOf.
      ItemTable.load();
      this.ernieMoneyList = TextUtil.parseShortArray(text, "ErnieMoneyList");
      this.ernieItemList = TextUtil.parseShortArray(text, "ErnieGetItemList");
      this.ernieEquipList = TextUtil.parseShortArray(text, "ErnieGetEquipList");
      // Builds visibleEntries for category, which is 0 on a fresh instance.
      this.filterEntries();
      if(GameConfig.lowMemory) {
         ImageLoader.release(0);
      }

   }

   /**
    * Collects the entries whose parent id equals category, then rebuilds the drawn list from them.
    */
   private final void filterEntries() {
      Vector entries = new Vector(1, 1);

      for(int i = 0; this.menuEntries != null && i < this.menuEntries.length; ++i) {
         if(TextUtil.parseId(this.menuEntries[i][1]) == this.category) {
            entries.addElement(this.menuEntries[i]);
         }
      }

      // If no entry matches, visibleEntries keeps its previous contents rather than becoming
      // empty.
      if(entries.size() > 0) {
         this.visibleEntries = new String[entries.size()][];
         entries.copyInto(this.visibleEntries);
      }

      // The drawn list is rebuilt even when visibleEntries did not change.
      this.rebuildItemList();
   }

   /**
    * Turns visibleEntries into BattleMenu rows, colouring rows whose one-time feature is already
    * owned, and restores the selection within bounds.
    */
   private final void rebuildItemList() {
      if(this.itemList == null) {
         this.itemList = new BattleMenu();
      } else {
         this.itemList.clear();
      }

      // Scrolling is reset so a new category always starts at its top.
      this.itemList.scrollOffset = 0;
      short row;
      if(this.visibleEntries != null) {
         for(row = 0; row < this.visibleEntries.length; ++row) {
            int color = 3618615;
            // Rows without a kind column keep the default colour.
            if(this.visibleEntries[row].length >= 4) {
               byte kind = TextUtil.parseByte(this.visibleEntries[row][3]);
               // entries whose feature is already owned get a highlight colour
               int owned = 0;
               if(kind == itemTable[3][0]) {
                  if(expMultipliers[2] >= 3) {
                     owned = 1;
                  }
               } else if(kind == itemTable[4][0]) {
                  if(dropMultipliers[2] >= 3) {
                     owned = 1;
                  }
               } else if(kind == itemTable[5][0]) {
                  if(featureUnlocked) {
                     owned = 1;
                  }
               } else if(kind == itemTable[6][0]) {
                  if(extraFeatureUnlocked) {
                     owned = 1;
                  }
               } else if(kind == itemTable[9][0]) {
                  if(pointBonus > 0) {
                     owned = 1;
                  }
               } else if(kind == itemTable[11][0]) {
                  if(extraUnlocked) {
                     owned = 1;
                  }
               } else if(kind == itemTable[14][0]) {
                  if(secondUnlocked) {
                     owned = 1;
                  }
               } else if(kind == itemTable[17][0]) {
                  if(flyTalismanCount > 0) {
                     owned = 1;
                  }
               } else if(kind == itemTable[18][0]) {
                  if(thirdUnlocked) {
                     owned = 1;
                  }
               } else if(kind == itemTable[20][0] && fourthUnlocked) {
                  owned = 1;
               }

               if(owned != 0) {
                  color = 16711935;
               }
            }

            // The row number is passed as the row's value; the label comes from column 2.
            this.itemList.addEntry(this.visibleEntries[row][2], (Image)null, 0, 0, 0, row, 1, color);
         }
      }

      // If the remembered index is past the end, for example 5 with only 3 rows, it is clamped to
      // the last row, which is 2.
      if(this.itemList.size() > 0) {
         this.itemList.selectedIndex = 0;
         if(this.selectedIndex >= this.itemList.size()) {
            this.selectedIndex = (short)(this.itemList.size() - 1);
         } else {
            this.itemList.selectedIndex = this.selectedIndex;
         }

         this.itemList.selectedIndex = this.selectedIndex;
      }
   }

   /**
    * Reports whether any entry has the given id as its parent, which means the entry with that id
    * opens a submenu rather than being bought.
    */
   private boolean hasItem(int parentId) {
      for(short i = 0; this.menuEntries != null && i < this.menuEntries.length; ++i) {
         if(TextUtil.parseId(this.menuEntries[i][1]) == parentId) {
            return true;
         }
      }

      return false;
   }

   /**
    * Routes a key press according to the mode; while the scene is paused, every key goes to the
    * scene's toolbar instead.
    */
   protected final void onKey(int key) {
      if(Game.instance.scene.paused) {
         if(Game.instance.scene.toolbar != null) {
            Game.instance.scene.toolbar.handleKey(key);
         }

      } else {
         // Clears HUD scroll state before any key is handled, so scrolling text does not continue
         // across a key press.
         HudRenderer.resetScrollState();
         if(this.mode == 4) {
            if(!this.introShown) {
               startPurchase(this.itemType, (String)null, 0, this, this.price);
               this.introPath = null;
               this.introImage = null;
            }
         } else if(this.mode == 0) {
            short entryId;
            if(key != 8 && key != Keys.okKey) {
               if(key == Keys.backKey) {
                  // When the selected entry has a parent, the parent entry is looked up and its
                  // own parent becomes the new category. For example, an entry under parent 4,
                  // where entry 4 sits under 0, returns to category 0.
                  if((entryId = TextUtil.parseId(this.visibleEntries[this.selectedIndex][1])) > 0) {
                     for(int i = 0; this.menuEntries != null && i < this.menuEntries.length; ++i) {
                        if(TextUtil.parseId(this.menuEntries[i][0]) == entryId) {
                           this.category = TextUtil.parseId(this.menuEntries[i][1]);
                           this.filterEntries();
                        }
                     }
                  } else if(Game.instance.scene.confirmed) {
                     Game.instance.scene.touchInput = null;
                     Game.instance.scene.storeMenu = null;
                     Game.instance.scene.subState = 1;
                     if(GameConfig.lowMemory) {
                        Draw.releaseImages();
                        ImageLoader.release(0);
                     }
                  } else {
                     Game.instance.scene.touchInput = null;
                     Game.instance.scene.storeMenu = null;
                     Game.instance.scene.updateActors();
                     Game.instance.scene.resetAndPlay();
                     if(GameConfig.lowMemory) {
                        Draw.releaseImages();
                        ImageLoader.release(0);
                     }
                  }
               } else if(key == Canvas.UP || key == Canvas.DOWN) {
                  this.itemList.handleKey(key, true);
                  // The list's own index is copied back so later lookups use the moved selection.
                  this.selectedIndex = this.itemList.selectedIndex;
               }
            } else {
               // The kind defaults to 0 when the entry has fewer than four columns.
               this.itemType = 0;
               if(this.visibleEntries != null && this.visibleEntries[this.selectedIndex] != null && this.visibleEntries[this.selectedIndex].length >= 4) {
                  this.itemType = TextUtil.parseByte(this.visibleEntries[this.selectedIndex][3]);
               }

               // Kinds 1, 2 and 15 are not bought here; they open the trade menu, with column 4 as
               // its argument and the choice between the two titles depending on kind 1.
               if(this.itemType != itemTable[1][0] && this.itemType != itemTable[2][0] && this.itemType != itemTable[15][0]) {
                  entryId = TextUtil.parseId(this.visibleEntries[this.selectedIndex][0]);
                  // An entry that has children opens as a category, and selection restarts at its
                  // first row.
                  if(this.hasItem(entryId)) {
                     this.category = entryId;
                     this.selectedIndex = 0;
                     this.filterEntries();
                  } else {
                     // Marks the purchase as in-shop, so completePurchase shows the result panel
                     // here instead of closing the store.
                     this.payType = 6;
                     this.itemType = TextUtil.parseByte(this.visibleEntries[this.selectedIndex][3]);
                     this.showItemDetail(this.itemType);
                  }
               } else {
                  Game.instance.scene.openTradeMenu(this.itemType == itemTable[1][0]?"买道具":"买装备", TextUtil.parseByte(this.visibleEntries[this.selectedIndex][4]), "随身店", (byte)6);
               }
            }
         } else if(this.mode == 1) {
            if(key == Keys.backKey) {
               // Back cancels the detail through the failure path with the back label, which
               // closes or returns without a failure toast.
               this.onPurchaseResult(1, "返回");
            } else if(key != 8 && key != Keys.okKey) {
               if(this.textPanel != null) {
                  this.textPanel.handleKey(key);
               }
            } else if(this.textPanel != null) {
               // The first confirm presses page through the text; only at the end does a confirm
               // start buying.
               if(!this.textPanel.isAtEnd()) {
                  this.textPanel.handleKey(6);
               } else if(this.priceType == 2) {
                  // When silver is short, it asks the player whether to buy silver and stays in
                  // mode 1.
                  if(BattleHelper.silver < this.price) {
                     Game.instance.showMessage("银两不够，是否便捷购买银两？", (byte)1, 2);
                     return;
                  }

                  this.completePurchase();
               } else if(this.itemType == itemTable[17][0]) {
                  StringBuffer description;
                  (description = new StringBuffer()).append("“神葫飞天”，可自由翱翔（穿越碰撞，同时不遇敌）");
                  if(statBonuses != null) {
                     description.append("，并附赠超值属性（");

                     for(byte i = 0; i < statBonuses.length; ++i) {
                        if(statBonuses[i] > 0) {
                           description.append(new StringBuffer().append(BattleUnit.attributeNames[i]).append("+").append(statBonuses[i]).append("，").toString());
                        }
                     }
                  }

                  description.append("按9键或点击9标识开启、关闭）");
                  startPurchase(this.itemType, description.toString(), 0, this, this.price);
               }
            }
         } else if(this.mode == 2) {
            if(key == Keys.backKey) {
               // Returning from the result panel rebuilds the list so newly owned features show
               // their highlight colour.
               this.rebuildItemList();
               this.mode = 0;
               this.resultPanel = null;
            } else if(this.resultPanel != null) {
               this.resultPanel.handleKey(key);
            }
         } else if(this.mode == 3 && Game.instance.scene.touchInput != null) {
            Game.instance.scene.touchInput.keyPressed(key);
         }

         // Any open message box is dropped after every handled key.
         Draw.messageBox = null;
      }
   }

   /**
    * Draws the current mode; like onKey, it draws only the toolbar while the scene is paused.
    */
   public final void paintScreen(Graphics graphics) {
      if(Game.instance.scene.paused) {
         if(Game.instance.scene.toolbar != null) {
            Game.instance.scene.toolbar.render(graphics);
         }

      } else {
         Draw.drawTitleBackground(graphics, (String)null);
         if(this.mode == 4) {
            // The intro image is loaded once, as a JPEG with a PNG fallback, and cached until the
            // purchase starts.
            if(this.introImage == null) {
               this.introImage = ImageLoader.load("/movie/ffxc.jpg", 0);
               if(this.introImage == null) {
                  this.introImage = ImageLoader.load("/movie/ffxc.png", 0);
               }
            }

            graphics.drawImage(this.introImage, 0, 0, 0);
            if(System.currentTimeMillis() >= 3000L) {
               this.introShown = false;
               TextUtil.drawOutlinedString(graphics, "按任意键继续", Game.instance.getWidth() / 2, Game.instance.getHeight() - 2, 0, 0, Graphics.BOTTOM | Graphics.HCENTER);
            }

            // Mode 4 starts the purchase on its own from the paint loop when the time check
            // passes, and resets the intro fields for the next use.
            if(System.currentTimeMillis() >= 10000L) {
               startPurchase(this.itemType, (String)null, 0, this, this.price);
               this.introPath = null;
               this.introImage = null;
               this.introShown = true;
            }
         } else {
            if(this.mode == 0) {
               if(!Game.instance.hideHints) {
                  HudRenderer.drawSoftKeyIcons(graphics, (byte)3, HudRenderer.lineGap, Game.instance.screenHeight - HudRenderer.lineGap, Game.instance.screenWidth - HudRenderer.lineGap);
               }

               TextUtil.drawOutlinedString(graphics, this.title, Game.instance.screenWidth >> 1, this.titleY, 11867911, 16776944, Graphics.TOP | Graphics.HCENTER);
               if(this.itemList != null) {
                  this.itemList.showTitle = true;
                  this.itemList.hintsVisible = true;
                  // Each list item is six characters wide, and the list is centred by offsetting
                  // three characters left of the middle.
                  this.itemList.setItemSize(HudRenderer.charWidth * 6, TextUtil.lineHeight + 2);
                  this.itemList.setBounds(Game.instance.screenWidth / 2 - HudRenderer.charWidth * 3, this.listY, HudRenderer.charWidth * 6, this.listHeight);
                  this.itemList.paint(graphics);
               }

               // Maps the visible selection back to its row in menuEntries, so the parallel price,
               // note and count arrays can be indexed.
               for(short row = 0; this.menuEntries != null && row < this.menuEntries.length; ++row) {
                  if(TextUtil.parseId(this.menuEntries[row][0]) == TextUtil.parseId(this.visibleEntries[this.selectedIndex][0])) {
                     this.selectedRow = row;
                     break;
                  }
               }

               String priceText = "";
               // Painting updates priceType and price as a side effect; categories with children
               // show no price because they are not bought.
               if(this.buyPrices != null && this.selectedRow < this.buyPrices.length && !this.hasItem(TextUtil.parseId(this.visibleEntries[this.selectedIndex][0]))) {
                  if(this.buyPrices[this.selectedRow] != null) {
                     this.priceType = (byte)this.buyPrices[this.selectedRow][0];
                     this.price = this.buyPrices[this.selectedRow][1];
                     if(this.priceType == 2) {
                        priceText = new StringBuffer().append("需花费银两").append(this.price).append("，").toString();
                     }
                  }
               }

               Draw.drawMessage(graphics, new StringBuffer().append(priceText).append("当前有银两：").append(BattleHelper.silver).toString(), 0, 0, 0, 0, false);
               return;
            }

            if(this.mode == 1) {
               if(!Game.instance.hideHints) {
                  HudRenderer.drawSoftKeyIcons(graphics, (byte)3, HudRenderer.lineGap, Game.instance.screenHeight - HudRenderer.lineGap, Game.instance.screenWidth - HudRenderer.lineGap);
               }

               TextUtil.drawOutlinedString(graphics, "说明提示", Game.instance.screenWidth / 2, this.titleY, 255, 16777215, Graphics.TOP | Graphics.HCENTER);
               int panelY = this.listY;
               // The fly animation replays each action three times, counted by frameCounter, then
               // steps through actions 0 to 3 and wraps back to 0.
               if(this.itemType == itemTable[17][0] && this.flyPlayer != null) {
                  this.flyPlayer.paint(graphics);
                  if(this.flyPlayer.getFrame() < this.flyPlayer.getFrameCount() - 1) {
                     this.flyPlayer.setPlaying(false);
                  } else if(this.frameCounter > 1) {
                     --this.frameCounter;
                     this.flyPlayer.setFrame(0);
                  } else {
                     if(this.flyPlayer.getAction() < 3) {
                        this.flyPlayer.setAction(this.flyPlayer.getAction() + 1);
                     } else {
                        this.flyPlayer.setAction(0);
                     }

                     this.frameCounter = 3;
                  }

                  // The detail text is pushed down by flyOffset, so it is drawn below the
                  // animation.
                  panelY += this.flyOffset;
                  if(GameConfig.debugRects) {
                     this.flyPlayer.drawDebug(graphics);
                  }
               }

               this.textPanel.setPosition(this.marginX, panelY);
               this.textPanel.paint(graphics);
               Draw.drawMessage(graphics, new StringBuffer().append("当前有银两：").append(BattleHelper.silver).toString(), 0, 0, 0, 0, false);
               return;
            }

            // Mode 2 shows a fixed success title above resultPanel, which completePurchase filled.
            if(this.mode == 2) {
               HudRenderer.drawSoftKeyIcons(graphics, (byte)2, HudRenderer.lineGap, Game.instance.screenHeight - HudRenderer.lineGap, Game.instance.screenWidth - HudRenderer.lineGap);
               graphics.setColor(255);
               graphics.drawString("购买成功", Game.instance.screenWidth / 2, this.titleY, Graphics.TOP | Graphics.HCENTER);
               this.resultPanel.paint(graphics);
               return;
            }

            if(this.mode == 3 && Game.instance.scene.touchInput != null) {
               Game.instance.scene.touchInput.paint(graphics);
            }

         }
      }
   }

   /**
    * Shows text in the game's plain message style; used for the reasons a purchase is refused.
    */
   private static void showNotice(String text) {
      Game.instance.showMessage(text, (byte)0, 0);
   }

   /**
    * Applies the effect of the bought kind, adds any gift silver, saves, and then either closes
    * the store or shows the result in mode 2.
    */
   private void completePurchase() {
      // Silver is only deducted here for silver-priced items; for other price kinds, payment was
      // handled by the payment input.
      if(this.priceType == 2) {
         BattleHelper.silver -= this.price;
      }

      StringBuffer message;
      (message = new StringBuffer()).append("购买成功！");
      if(this.itemType == itemTable[22][0]) {
         // The id is added only when it is not already present, so buying it twice keeps one copy.
         if(!TextUtil.contains(itemIds, lastItemId)) {
            itemIds = TextUtil.append(itemIds, lastItemId);
         }

         // Kind 22 resumes the waiting script whether or not the id was new.
         Game.instance.scene.scriptRunner.next(0);
      } else if(this.itemType == itemTable[24][0]) {
         specialFlag = true;
      } else if(this.itemType == itemTable[21][0]) {
         // extraCount starts at -1, and while it stays negative, kind-21 purchases add nothing.
         if(extraCount >= 0) {
            extraCount += 3;
         }
      } else if(this.itemType == itemTable[20][0]) {
         fourthUnlocked = true;
      } else if(this.itemType == itemTable[28][0]) {
         // Capacity and row limits are restored to their defaults, and the open menu, if any,
         // reloads so it shows the new limits.
         BattleHelper.equipCap = BattleHelper.defaultEquipCap;
         BattleHelper.maxRows = BattleHelper.defaultRows;
         if(Game.instance.scene.menu != null) {
            Game.instance.scene.menu.loadAllEquips();
            Game.instance.scene.menu.buildItemList();
         }
      } else if(this.itemType == itemTable[0][0]) {
         if(Game.instance.scene.fightScene != null) {
            // Kind 0 refills HP (stat 3) and MP (stat 5) of every active unit in the current
            // fight, then sets battleMode to 1.
            for(byte i = 0; i < Game.instance.scene.fightScene.playerUnits.length; ++i) {
               if(Game.instance.scene.fightScene.playerUnits[i].active) {
                  Game.instance.scene.fightScene.playerUnits[i].stats[3] = Game.instance.scene.fightScene.playerUnits[i].maxHp();
                  Game.instance.scene.fightScene.playerUnits[i].stats[5] = Game.instance.scene.fightScene.playerUnits[i].maxMp();
               }
            }

            BattleScreen.battleMode = 1;
         }
      } else if(this.itemType == itemTable[27][0]) {
         Game.instance.scene.fightScene.loadSkill();
      } else if(this.itemType == itemTable[18][0]) {
         thirdUnlocked = true;
      } else if(this.itemType != itemTable[25][0] && this.itemType != itemTable[26][0]) {
         if(this.itemType == itemTable[3][0]) {
            expMultipliers[2] = 3;
            message.append("恭喜！您获得").append(expMultipliers[2]).append("倍战斗经验");
         } else if(this.itemType == itemTable[4][0]) {
            dropMultipliers[2] = 3;
            message.append("恭喜！您获得").append(dropMultipliers[2]).append("倍战斗掉率");
         } else if(this.itemType == itemTable[5][0]) {
            featureUnlocked = true;
            message.append("（现已开通此功能）");
         } else if(this.itemType == itemTable[6][0]) {
            featureUnlocked = true;
            extraFeatureUnlocked = true;
            ++pointBonus;
            message.append("（现已开通此功能）");
         } else if(this.itemType == itemTable[9][0]) {
            ++pointBonus;
            message.append(new StringBuffer().append("（已将出现“").append(Equipment.rankNames[2]).append("”装备概率提升了").append(pointBonus * 50).append("%）").toString());
         } else if(this.itemType == itemTable[12][0]) {
            // Kind 12 is a lottery that draws buyCounts[selectedRow] times, and each draw adds one
            // prize to the text and to the player.
            StringBuffer prizes = new StringBuffer("");
            byte drawCount = (byte)this.buyCounts[this.selectedRow];
            this.dropKinds = new byte[drawCount];
            this.dropIndexes = new byte[drawCount];
            prizes.append("恭喜您获得");

            for(short draw = 0; draw < drawCount; ++draw) {
               // roll 1..100: below 70 an item, below 93 silver, otherwise equipment
               int roll;
               // roll is 100 minus a value from 0 to 99, so it runs from 1 to 100. Rolls 1–69 give
               // an item, 70–92 silver, and 93–99 equipment; a roll of 100 gives nothing.
               if((roll = 100 - Math.abs(Game.random.nextInt() % 100)) < 70) {
                  this.dropKinds[draw] = this.kindMoney;
                  // Picks a 1-based index from 1 to length, which is why the lookups subtract 1.
                  // With 4 items, a remainder of 0 to 3 gives index 4 down to 1.
                  byte index = (byte)(this.ernieItemList.length - Math.abs(Game.random.nextInt() % this.ernieItemList.length));
                  this.dropIndexes[draw] = index;
                  short itemIndex;
                  // An item id that is not in ItemTable is skipped silently, and nothing is added
                  // for that draw.
                  if((itemIndex = ItemTable.indexOf(this.ernieItemList[this.dropIndexes[draw] - 1])) >= 0) {
                     prizes.append("道具：").append(ItemTable.names[itemIndex]).append("1个,");
                     ItemTable.add(this.ernieItemList[this.dropIndexes[draw] - 1], 1);
                  }
               } else if(roll < 93) {
                  this.dropKinds[draw] = 0;
                  byte index = (byte)(this.ernieMoneyList.length - Math.abs(Game.random.nextInt() % this.ernieMoneyList.length));
                  this.dropIndexes[draw] = index;
                  prizes.append("银两：").append(this.ernieMoneyList[this.dropIndexes[draw] - 1]).append(",");
                  BattleHelper.addMoney(this.ernieMoneyList[this.dropIndexes[draw] - 1]);
               } else if(roll < 100) {
                  this.dropKinds[draw] = this.kindEquip;
                  byte index = (byte)(this.ernieEquipList.length - Math.abs(Game.random.nextInt() % this.ernieEquipList.length));
                  this.dropIndexes[draw] = index;
                  short equipIndex;
                  if((equipIndex = Equipment.indexOf(this.ernieEquipList[this.dropIndexes[draw] - 1])) >= 0) {
                     prizes.append("装备：").append(Equipment.names[equipIndex]).append("1件,");
                     // Equipment goes into the bag through addEquip with -1 as the second
                     // argument.
                     BattleHelper.addEquip(this.ernieEquipList[this.dropIndexes[draw] - 1], -1);
                  }
               }
            }

            message.append(prizes.toString());
         } else if(this.itemType == itemTable[14][0]) {
            secondUnlocked = true;
            message.append("（现已开通此功能）");
         } else if(this.itemType == itemTable[17][0]) {
            ++flyTalismanCount;
            if(GameConfig.touchEnabled) {
               message.append("已获得“神葫飞天”，点击9标志开启/关闭");
            } else {
               message.append("已获得“神葫飞天”，按9键开启/关闭");
            }
         } else if(this.itemType == itemTable[19][0]) {
            if(this.resultPanel == null) {
               this.resultPanel = new TextPanel();
               this.resultPanel.setPosition(this.marginX, this.listY);
               this.resultPanel.setSize(this.listWidth, this.listHeight);
            }

            for(byte i = 0; BattleHelper.party != null && i < BattleHelper.party.length; ++i) {
               if(BattleHelper.party[i].active) {
                  BattleHelper.party[i].stats[0] += this.buyCounts[this.selectedRow];
                  SkillData.refresh(BattleHelper.party[i]);
                  BattleHelper.adjustStat(1, this.buyCounts[this.selectedRow], 0);
                  BattleHelper.party[i].stats[2] = BattleScreen.calcExpNeeded(BattleHelper.party[i].stats[0]);
                  this.resultPanel.addLine(((BattleUnit)BattleHelper.party[i]).name, (String)null, 255);
                  ArrowAssets.applyItem(BattleHelper.party[i], (byte)this.buyCounts[this.selectedRow], this.resultPanel, 0);
               }
            }

            // Any message left by SkillData.refresh is shown once as a toast after every member
            // has been processed.
            if(SkillData.pendingMessage != null && !SkillData.pendingMessage.equals("")) {
               Game.instance.showToast(SkillData.pendingMessage, true);
            }

            BattleHelper.refreshStats(BattleHelper.party);
         } else if(this.itemType == itemTable[20][0]) {
            fourthUnlocked = true;
         } else if(this.itemType == itemTable[8][0]) {
            // Silver bought this way is added directly from the bought count for the row.
            BattleHelper.silver += this.buyCounts[this.selectedRow];
            message.append("已获得银两 ").append(this.buyCounts[this.selectedRow]);
         } else if(this.itemType == itemTable[11][0]) {
            extraUnlocked = true;

            for(byte group = 0; BattleHelper.party != null && group < BattleHelper.party.length; ++group) {
               for(byte cell = 0; BattleHelper.party[group] != null && BattleHelper.party[group].fireGates != null && cell < BattleHelper.party[group].fireGates.length; ++cell) {
                  // Only gates already at their maximum level get one extra level, and each such
                  // gate also adjusts stat 4 by 1.
                  if(BattleHelper.party[group].fireGates[cell] != null && BattleHelper.party[group].unlocked && BattleHelper.party[group].fireGates[cell].isMaxLevel()) {
                     ++BattleHelper.party[group].fireGates[cell].level;
                     BattleHelper.adjustStat(4, 1, 0);
                  }
               }
            }

            BattleHelper.refreshStats(BattleHelper.party);
            featureUnlocked = true;
            extraFeatureUnlocked = true;
            message.append("（现已开通此功能）");
         }
      }

      // Gift silver comes from giveMoneys for in-shop purchases, or from whatever value the caller
      // set.
      if(this.giftMoney > 0) {
         BattleHelper.addMoney(this.giftMoney);
      }

      // Unless payType is 2 or the player is inside the gourd, the game is also saved to slot 0
      // and the message says so.
      if(this.payType != 2 && !GameScene.inGourd) {
         message.append("|已保存到第1个记录，谢谢支持！");
         BattleHelper.saveGame(0);
      }

      // The shop record is written after every purchase, whatever the kind.
      saveState();
      // Purchases started outside this shop close the store and show the message, except for kind
      // 22 and payType 2, which show nothing.
      if(this.payType != 6) {
         Game.instance.scene.storeMenu = null;
         if(this.itemType != itemTable[22][0] && this.payType != 2) {
            Game.instance.showMessage(message.toString(), (byte)0, 0);
         }
      } else {
         if(this.resultPanel == null) {
            this.resultPanel = new TextPanel();
            this.resultPanel.setPosition(this.marginX, this.listY);
            this.resultPanel.setSize(this.listWidth, this.listHeight);
         }

         this.resultPanel.addLine(message.toString(), "|", 255);
         this.resultPanel.open();
         this.mode = 2;
      }

      // The scene's subState becomes payType, which returns control to wherever the purchase was
      // started.
      Game.instance.scene.subState = this.payType;
   }

   /**
    * Writes every shared purchase field into one record under BattleHelper.saveKey; the write
    * order is the format and must match loadState field for field.
    */
   public static void saveState() {
      ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(byteStream);

      try {
         out.writeInt(totalSpent);

         int count;
         for(count = 0; count < expMultipliers.length; ++count) {
            out.writeShort(expMultipliers[count]);
         }

         for(count = 0; count < dropMultipliers.length; ++count) {
            out.writeShort(dropMultipliers[count]);
         }

         out.writeBoolean(featureUnlocked);
         out.writeBoolean(extraFeatureUnlocked);
         out.writeShort(bonusCount);
         out.writeShort(pointBonus);
         out.writeBoolean(extraUnlocked);
         out.writeBoolean(secondUnlocked);
         // Arrays are written as a short count followed by their elements, so a null array is
         // stored as count 0.
         count = itemIds != null?itemIds.length:0;
         out.writeShort(count);
         if(count > 0) {
            for(byte i = 0; i < count; ++i) {
               out.writeShort(itemIds[i]);
            }
         }

         out.writeByte(flyTalismanCount);
         out.writeBoolean(thirdUnlocked);
         out.writeByte(saveVersion);
         count = GiftRewardScreen.claimedRewards != null?GiftRewardScreen.claimedRewards.length:0;
         out.writeShort(count);
         if(count > 0) {
            for(byte i = 0; i < count; ++i) {
               out.writeShort(GiftRewardScreen.claimedRewards[i]);
            }
         }

         out.writeShort(extraCount);
         out.writeBoolean(fourthUnlocked);
         out.writeBoolean(specialFlag);
         byte[] data = byteStream.toByteArray();
         BattleHelper.store(BattleHelper.saveKey, data);
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Reads the record written by saveState back into the static fields in the same order; with no
    * stored data, every field keeps its current value.
    */
   public static void loadState() {
      byte[] data;
      if((data = BattleHelper.load(BattleHelper.saveKey)) != null) {
         ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
         DataInputStream in = new DataInputStream(byteStream);

         try {
            totalSpent = in.readInt();

            for(byte i = 0; i < expMultipliers.length; ++i) {
               expMultipliers[i] = in.readShort();
            }

            for(byte i = 0; i < dropMultipliers.length; ++i) {
               dropMultipliers[i] = in.readShort();
            }

            featureUnlocked = in.readBoolean();
            extraFeatureUnlocked = in.readBoolean();
            bonusCount = in.readShort();
            pointBonus = in.readShort();
            extraUnlocked = in.readBoolean();
            secondUnlocked = in.readBoolean();
            short count;
            // A stored count of 0 leaves the existing array as it is instead of clearing it.
            if((count = in.readShort()) > 0) {
               itemIds = new short[count];

               for(byte i = 0; i < count; ++i) {
                  itemIds[i] = in.readShort();
               }
            }

            flyTalismanCount = in.readByte();
            thirdUnlocked = in.readBoolean();
            saveVersion = in.readByte();
            short rewardCount;
            if((rewardCount = in.readShort()) > 0) {
               GiftRewardScreen.claimedRewards = new short[rewardCount];

               for(byte i = 0; i < rewardCount; ++i) {
                  GiftRewardScreen.claimedRewards[i] = in.readShort();
               }
            }

            extraCount = in.readShort();
            fourthUnlocked = in.readBoolean();
            specialFlag = in.readBoolean();
         } catch (Exception e) {
            e.printStackTrace();
         }

      }
   }

   /**
    * Starts payment for a kind; source 0 means the screen is an ItemShop, and any other value
    * means it is a SilverShop.
    */
   public static void startPurchase(byte kind, String description, int source, Screen screen, int cost) {
      if(screen == null) {
         return;
      }

      // With silverShop set, no payment input is shown: an ItemShop completes the purchase at
      // once, and a SilverShop grants its gift.
      if(AppConfig.silverShop) {
         if(source == 0) {
            ((ItemShop)screen).completePurchase();
            return;
         }

         ((SilverShop)screen).grantGift();
         return;
      }

      String code;
      // The second column of the kind's row becomes a two-digit code: 6 gives "06", and 13 gives
      // "13".
      if(itemTable[kind][1] < 10) {
         code = new StringBuffer().append("0").append(itemTable[kind][1]).toString();
      } else {
         code = new StringBuffer().append("").append(itemTable[kind][1]).toString();
      }

      if(GameConfig.touchEnabled) {
         // The soft-key touch areas are cleared so they do not catch taps meant for the payment
         // input.
         HudRenderer.backKeyRect = null;
         HudRenderer.okKeyRect = null;
      }

      Game.instance.scene.touchInput = new TouchInput(Main.canvas, Game.instance.screenWidth, Game.instance.screenHeight);
      // On the listed phone models, the payment input is enabled explicitly.
      if(GameConfig.phoneModel.equals("E2") || GameConfig.phoneModel.equals("E398") || GameConfig.phoneModel.equals("L7") || GameConfig.phoneModel.equals("L6") || GameConfig.phoneModel.equals("K1") || GameConfig.phoneModel.equals("V8") || GameConfig.phoneModel.equals("V600")) {
         Game.instance.scene.touchInput.setEnabled(true);
      }

      // The screen switches to its payment mode (3) so that its onKey and paint forward to
      // touchInput.
      if(source == 0) {
         ((ItemShop)screen).mode = 3;
      } else {
         ((SilverShop)screen).state = 3;
      }

      // The amount passed is cost times 100; for example, a cost of 2 is passed as 200, and the
      // shown text ends with the price in yuan.
      Game.instance.scene.touchInput.start(cost * 100, code, new StringBuffer().append(description).append(",价格").append(cost).append("元").toString(), screen);
   }

   /**
    * Receives the payment outcome: result 0 counts the price in totalSpent and completes the
    * purchase, and any other value cancels.
    */
   public final void onPurchaseResult(int result, String label) {
      if(result == 0) {
         totalSpent += this.price;
         this.completePurchase();
      } else {
         // Outside the in-shop flow, a failure closes the store and drops the fly animation;
         // inside it, a failure just returns to the list.
         if(this.payType != 6) {
            if(GameConfig.lowMemory) {
               Draw.releaseImages();
            }

            if(Game.instance.scene.storeMenu.flyPlayer != null) {
               Game.instance.scene.storeMenu.flyPlayer = null;
               if(GameConfig.lowMemory) {
                  ImageLoader.release(0);
               }
            }

            Game.instance.scene.storeMenu = null;
         } else {
            this.mode = 0;
         }

         Game.instance.scene.subState = this.payType;
         // Kind 22 resumes its waiting script on failure as well, so the script does not stay
         // blocked.
         if(this.itemType == itemTable[22][0]) {
            Game.instance.scene.scriptRunner.next(0);
         }

         // No failure toast is shown when the player backed out, or for kind 0.
         if(!label.equals("返回") && this.itemType != itemTable[0][0]) {
            Game.instance.showToast("购买失败", true);
         }
      }

      // The payment input is always released once a result arrives.
      Game.instance.scene.touchInput = null;
   }

   /**
    * Builds the detail text for a kind and either refuses it, redirects it, starts payment at
    * once, or opens the detail panel in mode 1.
    */
   public final void showItemDetail(byte kind) {
      StringBuffer detail = new StringBuffer();
      // A non-empty customNote takes precedence over the table note for the selected row.
      if(this.customNote != null && !this.customNote.equals("")) {
         detail.append(this.customNote);
      } else if(this.notes != null && this.selectedRow < this.notes.length && !"".equals(this.notes[this.selectedRow])) {
         detail.append(this.notes[this.selectedRow]);
      }

      if(this.payType == 6 && this.giveMoneys != null) {
         this.giftMoney = this.giveMoneys[this.selectedRow];
      }

      if(this.giftMoney > 0) {
         detail.append(new StringBuffer().append("（附送").append(this.giftMoney).append("银两）").toString());
      }

      if(kind == itemTable[3][0]) {
         if(expMultipliers[2] > 1) {
            detail.append("\n当前拥有").append(expMultipliers[2]).append("倍战斗经验");
         }

         // A multiplier already at 3 or more is the highest, so buying is refused before the panel
         // opens.
         if(expMultipliers[2] >= 3) {
            showNotice("您已开通此功能，不用再买了！");
            return;
         }
      } else if(kind == itemTable[4][0]) {
         if(dropMultipliers[2] > 1) {
            detail.append("\n当前拥有").append(dropMultipliers[2]).append("倍战斗掉率");
         }

         if(dropMultipliers[2] >= 3) {
            showNotice(new StringBuffer().append("您当前有最高的").append(dropMultipliers[2]).append("倍战斗掉率，不用再买了！").toString());
            return;
         }

         detail.append("\n本次购买将获得").append(3).append("倍战斗掉率");
      } else if(kind == itemTable[5][0]) {
         if(featureUnlocked) {
            showNotice("您已开通此功能，不用再买了！");
            return;
         }
      } else if(kind == itemTable[6][0]) {
         if(extraFeatureUnlocked) {
            showNotice("您已开通此功能，不用再买了！");
            return;
         }
      } else if(kind == itemTable[8][0]) {
         if(Game.instance.scene.toolbar == null) {
            Game.instance.scene.toolbar = new SilverShop();
         }

         Game.instance.scene.toolbar.open();
         return;
      }

      if(kind == itemTable[9][0]) {
         if(pointBonus > 0) {
            showNotice(new StringBuffer().append("您当前出现“").append(Equipment.rankNames[2]).append("”装备概率提升了").append(pointBonus * 50).append("%，不能再买了！").toString());
            return;
         }

         // pointBonus is 0 at this point, so the promised increase is 0*50+50 = 50%.
         detail.append(new StringBuffer().append("（本次购买可将出现“").append(Equipment.rankNames[2]).append("”装备概率提升").append(pointBonus * 50 + 50).append("%）").toString());
      } else if(kind == itemTable[11][0]) {
         if(extraUnlocked) {
            showNotice("您已开通此功能。");
            return;
         }
      } else if(kind == itemTable[14][0]) {
         if(secondUnlocked) {
            showNotice("您已开通此功能。");
            return;
         }
      } else if(kind == itemTable[17][0]) {
         if(flyTalismanCount > 0) {
            showNotice("您已拥有“神葫飞天”。");
            return;
         }

         if(this.payType == 6) {
            if(statBonuses != null) {
               detail.append("（");

               for(byte i = 0; i < statBonuses.length; ++i) {
                  if(statBonuses[i] > 0) {
                     detail.append(new StringBuffer().append(BattleUnit.attributeNames[i]).append("+").append(statBonuses[i]).append("，").toString());
                  }
               }
            }

            detail.append("按9键或点击9标识开启、关闭）");
         }

         // The fly animation is only created on screens taller than 220 pixels; on smaller
         // screens, flyPlayer stays null and no space is reserved for it.
         if(Game.instance.screenHeight > 220) {
            this.flyPlayer = new Animation();
            this.flyPlayer.load("/av/rolefly01.av", "/av/pics", 0);
            this.flyOffset = 100;
            this.flyPlayer.setAction(0);
            this.messageY = (short)(this.listY + this.flyOffset);
            this.flyPlayer.setPosition(Game.instance.screenWidth >> 1, this.messageY);
         }
      } else if(kind == itemTable[18][0]) {
         if(thirdUnlocked) {
            showNotice("您已开通此功能。");
            return;
         }
      } else if(kind == itemTable[20][0]) {
         if(fourthUnlocked) {
            showNotice("您已开通此功能。");
            return;
         }
      } else if(kind == itemTable[12][0]) {
         // Refuses the lottery when the bag cannot hold every possible prize. For example, with a
         // capacity of 40, 38 items held and 5 draws, 43 exceeds 40, and the notice reports 2 free
         // slots.
         if(BattleHelper.equipCount() + this.buyCounts[this.selectedRow] > BattleHelper.equipCap) {
            StringBuffer notice;
            (notice = new StringBuffer()).append("包裹中装备格子");
            if(BattleHelper.equipCap - BattleHelper.equipCount() > 0) {
               notice.append("剩").append(BattleHelper.equipCap - BattleHelper.equipCount()).append("格");
            } else {
               notice.append("已满");
            }

            notice.append("，请清理出").append(this.buyCounts[this.selectedRow]).append("格子再来吧");
            showNotice(notice.toString());
            return;
         }
      }

      // In-shop purchases take price kind and price from the selected row, overriding values set
      // by paint.
      if(this.payType == 6 && this.buyPrices != null) {
         this.priceType = (byte)this.buyPrices[this.selectedRow][0];
         this.price = this.buyPrices[this.selectedRow][1];
      }

      int panelHeight = this.listHeight;
      // Price kind 1 skips the panel and goes straight to payment, except for the fly talisman,
      // whose panel is shortened to fit under the animation.
      if(this.priceType == 1) {
         if(kind != itemTable[17][0]) {
            startPurchase(kind, detail.toString(), 0, this, this.price);
            return;
         }

         if(kind == itemTable[17][0] && this.flyPlayer != null) {
            panelHeight -= this.flyOffset;
         }
      }

      this.textPanel = new TextPanel();
      this.textPanel.setPosition(this.marginX, this.listY);
      this.textPanel.setSize(this.listWidth, panelHeight);
      this.textPanel.addLine(detail.toString(), "\n", 255);
      // Silver-priced items add a cost line below the description.
      if(this.priceType == 2) {
         this.textPanel.addLine(new StringBuffer().append("需花费银两：").append(this.price).toString(), (String)null, 0);
      }

      this.textPanel.open();
      // Mode 1 is entered only after textPanel exists, because mode-1 painting uses it without a
      // null check.
      this.mode = 1;
   }

   static {
      // Index 2 is the active multiplier and starts at 1.
      expMultipliers = new short[]{0, 0, 1};
      dropMultipliers = new short[]{0, 0, 1};
      featureUnlocked = false;
      defaultLevel = 90;
      extraFeatureUnlocked = false;
      byteBuffer = new byte[]{0, 0};
      bonusCount = 0;
      pointBonus = 0;
      extraUnlocked = false;
      secondUnlocked = false;
      thirdUnlocked = false;
      saveVersion = 1;
      // -1 keeps kind-21 purchases from adding until the value is made non-negative.
      extraCount = -1;
      fourthUnlocked = true;
      specialFlag = false;
      // Indexed against BattleUnit.attributeNames; only positive entries are listed in the fly
      // talisman text.
      statBonuses = new short[]{200, 100, 30, 50, 20, 20, 20};
      // Column 0 of each row equals its row index, so itemTable[k][0] is k. Column 1 becomes the
      // two-digit code in startPurchase; the other columns are not read in this class.
      itemTable = new byte[][]{{0, 2, 2, (byte)1}, {1, 3, 3, (byte)0}, {2, 4, 4, (byte)0}, {3, 13, 13, (byte)2}, {4, 14, 10, (byte)5}, {5, 21, 17, (byte)0}, {6, 22, 17, (byte)2}, {7, 23, 17, (byte)5}, {8, 6, 6, (byte)4}, {9, 24, 17, (byte)5}, {10, 38, 3, (byte)0}, {11, 25, 17, (byte)0}, {12, 26, 17, (byte)1}, {13, 39, 17, (byte)0}, {14, 27, 17, (byte)0}, {15, 3, 3, (byte)0}, {16, 25, 17, (byte)5}, {17, 36, 17, (byte)5}, {18, 11, 11, (byte)5}, {19, 15, 15, (byte)2}, {20, 9, 9, (byte)0}, {21, 28, 17, (byte)0}, {22, 1, 1, (byte)3}, {23, 1, 1, (byte)0}, {24, 17, 17, (byte)0}, {25, 10, 17, (byte)5}, {26, 18, 17, (byte)5}, {27, 16, 17, (byte)5}, {28, 17, 17, (byte)5}};
   }
}
