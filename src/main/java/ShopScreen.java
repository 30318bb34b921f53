import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ShopScreen {

    /** Item shop goods table: [entry][0 = shop ids, 1 = item ids][]. */
    private static short[][][] itemTable;

    /** Equipment shop goods table: [entry][0 = shop ids, 1 = equipment ids][]. */
    private static short[][][] equipTable;

    byte itemId;
    private short quantity;

    byte mode;

    static BattleMenu list;
    private Image panelBg;
    private Image decreaseIcon;
    private Image valueIcon;
    private Image arrowIcon;
    private Image priceIcon;
    private TextPanel panel;
    private Image titleBar;
    private Image dialogBg;
    private Image hintIcon;
    byte origin;
    byte shopType;

    public ShopScreen() {
        quantity = 1;
    }

    public final void open() {
        HudRenderer.loadDigitImages(9);
        if (panelBg == null) {
            panelBg = ImageLoader.load("/sys/240menust38.png", 0);
            decreaseIcon = ImageLoader.load("/sys/240menust46.png", 0);
            valueIcon = ImageLoader.load("/sys/240menust47.png", 0);
            arrowIcon = ImageLoader.load("/sys/240menuar01.png", 0);
            ImageLoader.load("/sys/240menuar02.png", 0);
            priceIcon = ImageLoader.load("/sys/240menust20.png", 0);
        }
        refreshItems();
        Draw.messageBox = null;
    }

    /**
     * Linear search by the first element of each table row.
     * Returns the index i such that table[i][0][0] == searchKey, or -1.
     */
    private short findIndex(int searchKey) {
        if (shopType == 1) {
            for (int i = 0; searchKey > 0 && itemTable != null && i < itemTable.length; i++) {
                if (itemTable[i][0][0] == searchKey) {
                    return (short) i;
                }
            }
            return -1;
        } else if (shopType == 3) {
            for (int i = 0; searchKey > 0 && equipTable != null && i < equipTable.length; i++) {
                if (equipTable[i][0][0] == searchKey) {
                    return (short) i;
                }
            }
            return -1;
        }
        return -1;
    }

    /**
     * Load the item and equipment goods tables from /data/shop.txt.
     * Parses the "item:" and "equip:" blocks using TextUtil.splitBlocks.
     * Each entry holds two tab-separated, comma-separated id lists.
     */
    private static void loadTables() {
        if (itemTable != null && equipTable != null) {
            return;
        }
        String content = TextUtil.readText("/data/shop.txt");
        String[][] block;
        if ((block = TextUtil.parseTable(content, "item:", "end", null, "\t")) != null) {
            itemTable = new short[block.length][2][];
            for (int i = 0; i < block.length; i++) {
                itemTable[i] = new short[2][];
                itemTable[i][0] = TextUtil.splitInts(block[i][0], ",");
                itemTable[i][1] = TextUtil.splitInts(block[i][1], ",");
            }
        }
        String[][] eqBlock;
        if ((eqBlock = TextUtil.parseTable(content, "equip:", "end", null, "\t")) != null) {
            equipTable = new short[eqBlock.length][2][];
            for (int i = 0; i < eqBlock.length; i++) {
                equipTable[i] = new short[2][];
                equipTable[i][0] = TextUtil.splitInts(eqBlock[i][0], ",");
                equipTable[i][1] = TextUtil.splitInts(eqBlock[i][1], ",");
            }
        }
    }

    /**
     * Fill the list with the goods of the current shop type: buyable items or
     * equipment from the shop tables, or the player's sellable items or equipment.
     */
    private void refreshItems() {
        try {
            if (list == null) {
                list = new BattleMenu();
            } else {
                list.clear();
            }
            if (shopType != 1 && shopType != 3 && shopType != 4) {
                if (shopType == 2) {
                    list.category = 1;
                }
            } else {
                list.category = 0;
            }
            if (shopType == 4) {
                for (int i = 0; BattleHelper.bags != null && i < BattleHelper.bags.length; i++) {
                    for (int j = 0; BattleHelper.bags[i] != null && j < BattleHelper.bags[i].length; j++) {
                        list.add(BattleHelper.bags[i][j]);
                    }
                }
            } else if (shopType == 3) {
                Equipment.loadData();
                loadTables();
                short idx;
                short[] eqIds;
                if ((idx = findIndex(itemId)) >= 0 && (eqIds = equipTable[idx][1]) != null) {
                    for (short i = 0; i < eqIds.length; i++) {
                        Equipment e = new Equipment(eqIds[i], 0);
                        list.add(e);
                    }
                }
            } else if (shopType == 1) {
                ItemTable.load();
                loadTables();
                short idx;
                short[] tableIds;
                if ((idx = findIndex(itemId)) >= 0 && (tableIds = itemTable[idx][1]) != null) {
                    for (short i = 0; i < tableIds.length; i++) {
                        ItemTable item = new ItemTable(tableIds[i]);
                        list.add(item);
                    }
                }
            } else if (shopType == 2) {
                for (int i = 0; BattleHelper.items != null && i < BattleHelper.items.length; i++) {
                    short idx;
                    int price;
                    if ((idx = ItemTable.indexOf(BattleHelper.items[i].id)) >= 0 && (price = BattleHelper.items[i].getSellPrice()) > 0) {
                        list.add(BattleHelper.items[i]);
                    }
                }
            }

            if (list.size() <= 0) {
                return;
            }
            if (list.selectedIndex >= 0) {
                if (list.selectedIndex >= list.size()) {
                    list.selectedIndex = (short) (list.size() - 1);
                }
            } else {
                list.selectedIndex = 0;
            }
        } catch (Exception e) {
            Exception ex = e;
            e.printStackTrace();
        }
    }

    public final void paint(Graphics g) {
        if (Game.ScreenSize.scene.paused) {
            if (Game.ScreenSize.scene.toolbar != null) {
                Game.ScreenSize.scene.toolbar.render(g);
            }
            return;
        }
        Draw.blinkOffset = 0;
        if (Game.ScreenSize.frameCount % Draw.blinkPeriod == 0) {
            Draw.blinkOffset = 3;
        }

        Graphics g1 = g;
        ShopScreen self = this;
        try {
            Draw.drawTitleBackground(g1, "\u5546\u5e97");
            int dw = Game.ScreenSize.screenWidth - 26;
            // List height: what remains after header, gold row, description panel and margins
            int lw = Game.ScreenSize.screenHeight - 70 - 43 - 60 - 16 - self.panelBg.getHeight();
            if (list != null) {
                list.setItemSize(dw, TextUtil.lineHeight + 2);
                list.setBounds(13, 43, dw, lw);
                list.paint(g1);
            }

            short buttonY = (short) ((Game.ScreenSize.screenWidth / 2 - 13 - self.panelBg.getWidth()) / 2 - 13);
            int btnY = lw + 43 + 8;
            int btnX = 13 + Game.ScreenSize.screenWidth >> 1;
            g1.drawImage(self.panelBg, btnX, btnY, 20);
            TextUtil.drawNumber(g1, BattleHelper.silver, buttonY + btnX + self.panelBg.getWidth(), btnY + (self.panelBg.getHeight() - HudRenderer.digitHeight9) / 2, HudRenderer.sysDigitImage9, HudRenderer.digitWidth9, HudRenderer.digitHeight9, 20);

            short panelBot = (short) (btnY + 8 + self.panelBg.getHeight());
            if (self.titleBar == null) {
                self.titleBar = ImageLoader.load("/sys/240menust03.png", 0);
            }
            if (self.hintIcon == null) {
                self.hintIcon = ImageLoader.load("/sys/240menust08.png", 0);
            }
            g1.drawImage(self.titleBar, 13, panelBot, 0);
            int descY = panelBot + self.hintIcon.getHeight();
            int descW = Game.ScreenSize.screenWidth - 26;
            short centerX = (short) ((Game.ScreenSize.screenWidth + 13 + self.titleBar.getWidth()) / 2);
            g1.drawImage(self.hintIcon, centerX, descY - self.hintIcon.getHeight() / 2, 3);
            if (self.panel == null) {
                self.panel = new TextPanel();
                self.panel.setPosition(13, descY);
                self.panel.setSize(descW, 60);
                if (self.shopType == 1 && list.selectedItem() != null) {
                    short idx;
                    if ((idx = ItemTable.indexOf(list.selectedItem().id)) >= 0) {
                        self.panel.addLine(ItemTable.descriptions[idx], null, 0);
                    }
                } else if (self.shopType == 2 && list.selectedItem() != null) {
                    short idx;
                    if ((idx = ItemTable.indexOf(list.selectedItem().id)) >= 0) {
                        self.panel.addLine(ItemTable.descriptions[idx], null, 0);
                    }
                } else if (self.shopType == 3 && list.selectedEquip() != null) {
                    list.selectedEquip().describe(self.panel, 0);
                } else if (self.shopType == 4 && list.selectedEquip() != null) {
                    list.selectedEquip().describe(self.panel, 0);
                }
                self.panel.layout();
            }
            self.panel.paint(g1, 0, 2);

            if (list != null) {
                if (self.shopType == 1) {
                    if (list.selectedItem() != null) {
                        short idx = (short) ItemTable.getPrice(list.selectedItem().id);
                        g1.drawImage(self.priceIcon, 23, btnY, 20);
                        TextUtil.drawNumber(g1, idx, 23 + self.panelBg.getWidth() + buttonY, btnY + (self.panelBg.getHeight() - HudRenderer.digitHeight9) / 2, HudRenderer.sysDigitImage9, HudRenderer.digitWidth9, HudRenderer.digitHeight9, 20);
                    }
                } else if (self.shopType == 3) {
                    if (list.selectedEquip() != null) {
                        short idx = (short) BattleHelper.priceOfEquip(list.selectedEquip().equipId);
                        g1.drawImage(self.priceIcon, 23, btnY, 20);
                        TextUtil.drawNumber(g1, idx, 23 + self.panelBg.getWidth() + buttonY, btnY + (self.panelBg.getHeight() - HudRenderer.digitHeight9) / 2, HudRenderer.sysDigitImage9, HudRenderer.digitWidth9, HudRenderer.digitHeight9, 20);
                    }
                }
            }

            if (self.mode == 1) {
                short idx = 0;
                if (self.shopType == 3 || self.shopType == 4) {
                    idx = Equipment.indexOf(list.selectedEquip().equipId);
                } else if (self.shopType == 1 || self.shopType == 2) {
                    idx = ItemTable.indexOf(list.selectedItem().id);
                }
                if (self.dialogBg == null) {
                    self.dialogBg = ImageLoader.load("/sys/240menust14.png", 0);
                }
                int dw2 = self.dialogBg.getWidth() + 30;
                int dx = Game.ScreenSize.screenWidth - dw2 >> 1;
                int dy = Game.ScreenSize.screenHeight - 150 >> 1;
                Draw.drawPanelBgStyled(g1, dx, dy, dw2, 150, 1);
                String actionText = "\u8d2d\u4e70";
                if (self.shopType == 2 || self.shopType == 4) {
                    actionText = "\u51fa\u552e";
                }
                String itemName = self.shopType == 3 || self.shopType == 4 ? Equipment.names[idx] : ItemTable.names[idx];

                TextUtil.drawOutlinedString(g1, itemName, Game.ScreenSize.screenWidth >> 1, dy + 8, 0, 16777215, 17);
                short qtyY = (short) (dy + 16 + TextUtil.lineHeight + self.arrowIcon.getHeight() / 2);
                short qtyX = (short) (dx + (dw2 + 13 + self.decreaseIcon.getWidth()) / 2);
                short glyphW = (short) (TextUtil.digitCount(self.quantity) * HudRenderer.digitWidth9);
                g1.drawImage(self.decreaseIcon, dx + 13, qtyY, 6);
                TextUtil.drawNumber(g1, self.quantity, qtyX, qtyY, HudRenderer.sysDigitImage9, HudRenderer.digitWidth9, HudRenderer.digitHeight9, 3);
                TextUtil.drawFrame(g1, self.arrowIcon, self.arrowIcon.getWidth() / 2, self.arrowIcon.getHeight(), 0, qtyX - glyphW / 2 - 10 - HudRenderer.arrowGap, qtyY, 10);
                TextUtil.drawFrame(g1, self.arrowIcon, self.arrowIcon.getWidth() / 2, self.arrowIcon.getHeight(), 1, qtyX + glyphW / 2 + 10 + HudRenderer.arrowGap, qtyY, 6);
                int totalPrice = 0;
                if (self.shopType == 4) {
                    if (list.selectedEquip() != null) {
                        totalPrice = list.selectedEquip().getBaseValue() * self.quantity;
                    }
                } else if (self.shopType == 3) {
                    if (list.selectedEquip() != null) {
                        totalPrice = list.selectedEquip().getCost() * self.quantity;
                    }
                } else if (self.shopType == 1) {
                    if (list.selectedItem() != null) {
                        totalPrice = ItemTable.getPrice(list.selectedItem().id) * self.quantity;
                    }
                } else if (self.shopType == 2) {
                    if (list.selectedItem() != null) {
                        totalPrice = list.selectedItem().getSellPrice() * self.quantity;
                    }
                }

                int subY = qtyY + self.arrowIcon.getHeight() / 2 + 8 + self.valueIcon.getHeight() / 2;
                g1.drawImage(self.valueIcon, dx + 13, subY, 6);
                TextUtil.drawNumber(g1, totalPrice, qtyX, subY, HudRenderer.sysDigitImage9, HudRenderer.digitWidth9, HudRenderer.digitHeight9, 3);
                int subY2 = subY + self.valueIcon.getHeight() / 2 + 8 + self.panelBg.getHeight() / 2;
                g1.drawImage(self.panelBg, dx + 13, subY2, 6);
                TextUtil.drawNumber(g1, BattleHelper.silver, qtyX, subY2, HudRenderer.sysDigitImage9, HudRenderer.digitWidth9, HudRenderer.digitHeight9, 3);
                qtyY = (short) (dy + 150 - 8 - TextUtil.lineHeight - 2);
                g1.drawImage(self.dialogBg, Game.ScreenSize.screenWidth >> 1, qtyY, 33);
                g1.setColor(16777215);
                g1.drawString(new StringBuffer().append("\u786e\u8ba4").append(actionText).append("\uff1f").toString(), dx + dw2 / 2, dy + 150 - 2, 33);
                HudRenderer.drawGuardIcons(g1, (byte) 3, dx + HudRenderer.lineGap, dy + 150 - HudRenderer.lineGap, dx + dw2 - HudRenderer.lineGap);
            } else {
                HudRenderer.drawGuardIcons(g1, (byte) 3, HudRenderer.lineGap, Game.ScreenSize.screenHeight - HudRenderer.lineGap, Game.ScreenSize.screenWidth - HudRenderer.lineGap);
            }
            StringBuffer sb = new StringBuffer();
            if (self.mode == 0) {
                sb.append("\u4e0a\u4e0b\u5de6\u53f3\u62162\u30014\u30016\u30018\u952e\u9009\u7269\u54c1");
            } else if (self.mode == 1) {
                sb.append("\u5de6\u53f3\u62164\u30016\u952e\u9009\u6570\u91cf");
            }
            if (GameConfig.touchEnabled) {
                sb.append("\uff0c\u70b9\u51fb\u201c\u786e\u5b9a\u201d\u786e\u8ba4");
            } else if (GameConfig.phoneModel.equals("E2") || GameConfig.phoneModel.equals("E398") || GameConfig.phoneModel.equals("L7") || GameConfig.phoneModel.equals("L6") || GameConfig.phoneModel.equals("K1") || GameConfig.phoneModel.equals("V8") || GameConfig.phoneModel.equals("V600")) {
                sb.append("\uff0c\u6309\u53f3\u8f6f\u952e\u786e\u8ba4\uff0c\u5de6\u8f6f\u952e\u8fd4\u56de");
            } else {
                sb.append("\uff0c\u6309\u5de6\u8f6f\u952e\u786e\u8ba4\uff0c\u53f3\u8f6f\u952e\u8fd4\u56de");
            }
            Draw.drawMessage(g1, sb.toString(), 0, 0, 0, 0, false);
        } catch (Exception e) {
            Exception ex = e;
            e.printStackTrace();
        }
    }

    public final void onKey(int keyCode) {
        try {
            if (Game.ScreenSize.scene.paused) {
                if (Game.ScreenSize.scene.toolbar == null) {
                    return;
                }
                Game.ScreenSize.scene.toolbar.handleKey(keyCode);
                return;
            }

            int rc = keyCode;
            ShopScreen self = this;
            HudRenderer.resetScrollState();
            if (self.mode == 0) {
                if (rc == Keys.okKey || rc == 8) {
                    if (list.size() <= 0) {
                        return;
                    }
                    Draw.messageBox = null;
                    self.mode = 1;
                } else if (rc == Keys.backKey) {
                    ShopScreen closing = self;
                    Game.ScreenSize.scene.tradeMenu = null;
                    itemTable = null;
                    equipTable = null;
                    list = null;
                    HudRenderer.sysDigitImage9 = null;
                    if (closing.origin == 0) {
                        Game.ScreenSize.scene.resetAndPlay();
                        Game.ScreenSize.scene.updateActors();
                        Game.ScreenSize.scene.scriptRunner.next(0);
                    }
                    Game.ScreenSize.scene.subState = closing.origin;
                    if (GameConfig.lowMemory) {
                        Draw.releaseImages();
                        ImageLoader.release(0);
                        TextUtil.textCache = null;
                        TextUtil.fileCache = null;
                    }
                } else {
                    list.handleKey(rc, true);
                    self.panel = null;
                }
            } else if (self.mode == 1) {
                if (rc == Keys.okKey || rc == 8) {
                    if (self.shopType == 1 || self.shopType == 3) {
                        if (!self.canAfford(self.quantity)) {
                            Game.ScreenSize.showMessage("\u94f6\u4e24\u4e0d\u591f\uff0c\u662f\u5426\u4fbf\u6377\u8d2d\u4e70\u94f6\u4e24\uff1f", (byte) 1, 2);
                            return;
                        }
                        if (self.shopType == 1) {
                            if (ItemTable.usedSlots() >= BattleHelper.itemCapacity) {
                                Game.ScreenSize.showMessage("\u5305\u88f9\u4e2d\u9053\u5177\u683c\u5b50\u5df2\u6ee1\uff0c\u65e0\u6cd5\u8d2d\u4e70\uff0c\u8bf7\u53ca\u65f6\u6e05\u7406", (byte) 0, 0);
                                return;
                            }
                        } else if (self.shopType == 3) {
                            if (BattleHelper.equipCount() + self.quantity > BattleHelper.equipCap) {
                                StringBuffer sb;
                                (sb = new StringBuffer()).append("\u5305\u88f9\u4e2d\u88c5\u5907\u683c\u5b50");
                                if ((BattleHelper.equipCap - BattleHelper.equipCount()) > 0) {
                                    sb.append("\u5269").append(BattleHelper.equipCap - BattleHelper.equipCount()).append("\u683c");
                                } else {
                                    sb.append("\u5df2\u6ee1");
                                }
                                sb.append("\uff0c\u65e0\u6cd5\u8d2d\u4e70").append(self.quantity).append("\u4ef6\u88c5\u5907\uff0c\u8bf7\u53ca\u65f6\u6e05\u7406");
                                Game.ScreenSize.showMessage(sb.toString(), (byte) 0, 0);
                                return;
                            }
                        }
                        self.buy();
                    } else if (self.shopType == 2 || self.shopType == 4) {
                        ShopScreen sell = self;
                        int salePrice = 0;
                        if (sell.shopType == 4) {
                            salePrice = list.selectedEquip().getBaseValue() * sell.quantity;
                            short idx;
                            if ((idx = Equipment.indexOf(list.selectedEquip().equipId)) >= 0) {
                                BattleHelper.bags[Equipment.kinds[idx] - 1] = BattleHelper.removeFromBag(BattleHelper.bags[Equipment.kinds[idx] - 1], list.selectedEquip());
                            }
                        } else if (sell.shopType == 2) {
                            salePrice = list.selectedItem().getSellPrice() * sell.quantity;
                            ItemTable.removeItem(list.selectedItem().id, sell.quantity);
                        }
                        BattleHelper.addMoney(salePrice);
                        sell.quantity = 1;
                        Game.ScreenSize.showToast("\u5df2\u5356\u51fa", true);
                        sell.refreshItems();
                    }
                    self.mode = 0;
                    self.panel = null;
                    Draw.messageBox = null;
                } else if (rc != Keys.backKey) {
                    if (rc == 2) {
                        if (self.quantity <= 1) {
                            return;
                        }
                        self.quantity = (short) (self.quantity - 1);
                    } else if (rc == 5) {
                        if (self.shopType == 1 || self.shopType == 3) {
                            if (!self.canAfford(self.quantity + 1)) {
                                Game.ScreenSize.showMessage("\u94f6\u4e24\u4e0d\u591f\uff0c\u662f\u5426\u4fbf\u6377\u8d2d\u4e70\u94f6\u4e24\uff1f", (byte) 1, 2);
                                return;
                            }
                            self.quantity = (short) (self.quantity + 1);
                        } else if (self.shopType == 4) {
                            if (self.quantity > 0) {
                                return;
                            }
                            self.quantity = (short) (self.quantity + 1);
                        } else if (self.shopType == 2) {
                            if (self.quantity >= list.selectedItem().count) {
                                return;
                            }
                            self.quantity = (short) (self.quantity + 1);
                        }
                    }
                } else {
                    self.mode = 0;
                    self.quantity = 1;
                    Draw.messageBox = null;
                }
            }
        } catch (Exception e) {
            Exception ex = e;
            e.printStackTrace();
        }
    }

    /**
     * Check if player has enough gold to buy the given quantity.
     * @param quantity number to buy
     * @return true if total cost <= BattleHelper.silver
     */
    private boolean canAfford(int quantity) {
        int total = 0;
        if (shopType == 3) {
            total = list.selectedEquip().getCost() * quantity;
        } else if (shopType == 1) {
            total = ItemTable.getPrice(list.selectedItem().id) * quantity;
        }
        if (total > BattleHelper.silver) {
            return false;
        }
        return true;
    }

    /**
     * Execute purchase: deduct gold, add items/equipment, show success message.
     * For items: ItemTable.add(id, qty). For equip: BattleHelper.addEquip(id, 0).
     */
    private void buy() {
        int cost = 0;
        if (shopType == 1) {
            cost = ItemTable.getPrice(list.selectedItem().id) * quantity;
            ItemTable.add(list.selectedItem().id, quantity);
        } else if (shopType == 3) {
            cost = list.selectedEquip().getCost() * quantity;
            for (int i = 0; i < quantity; i++) {
                BattleHelper.addEquip(list.selectedEquip().equipId, 0);
            }
        }
        BattleHelper.silver -= cost;
        quantity = 1;
        panel = null;
        Game.ScreenSize.showToast("\u8d2d\u4e70\u6210\u529f", true);
    }
}
