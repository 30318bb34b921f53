/*
 * A shop screen that lets the player buy or sell items or equipment, keyed by shopType: 1 buys
 * items and 3 buys equipment from the goods tables; 2 sells carried items and 4 sells bagged
 * equipment. open() loads images and fills the shared list, paint() draws the list, the silver
 * total, a description panel and, in mode 1, a quantity dialog. onKey() moves between browsing
 * (mode 0) and that dialog (mode 1), and finishes each trade through buy() or the sell branch.
 * Leaving with the back key frees the static tables and list so they are rebuilt on the next
 * visit.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ShopScreen {

    /** Item shop goods table: [entry][0 = shop ids, 1 = item ids][]. */
    private static short[][][] itemTable;

    /** Equipment shop goods table: [entry][0 = shop ids, 1 = equipment ids][]. */
    private static short[][][] equipTable;

    /**
     * Shop key passed to findIndex; it matches only the first shop id of each goods-table row.
     */
    byte shopId;
    /**
     * Trade amount in the dialog; starts at 1, LEFT never takes it below 1, and every completed
     * trade or cancel resets it to 1.
     */
    private short quantity;

    /**
     * 0 while browsing the list, 1 while the quantity and confirm dialog is shown; paint and onKey
     * branch on it.
     */
    byte mode;

    /**
     * Static, so it survives between ShopScreen instances until the back key sets it to null.
     */
    static BattleMenu list;
    private Image silverLabel;
    private Image quantityLabel;
    private Image valueIcon;
    private Image arrowIcon;
    private Image priceIcon;
    /**
     * Cached description of the selected row; set to null after list navigation or a trade so
     * paint rebuilds it for the new selection.
     */
    private TextPanel panel;
    private Image titleBar;
    private Image dialogBg;
    private Image hintIcon;
    /**
     * Scene sub-state restored on exit; 0 also restarts the scene and advances its script.
     */
    byte origin;
    byte shopType;

    public ShopScreen() {
        quantity = 1;
    }

    /**
     * Must run before paint, which reads silverLabel's size without a null check.
     */
    public final void open() {
        HudRenderer.loadDigitImages(9);
        // silverLabel stands as the marker for the whole group, so the labels are loaded once per
        // instance.
        if (silverLabel == null) {
            silverLabel = ImageLoader.load("/sys/240menust38.png", 0);
            quantityLabel = ImageLoader.load("/sys/240menust46.png", 0);
            valueIcon = ImageLoader.load("/sys/240menust47.png", 0);
            arrowIcon = ImageLoader.load("/sys/240menuar01.png", 0);
            ImageLoader.load("/sys/240menuar02.png", 0);
            priceIcon = ImageLoader.load("/sys/240menust20.png", 0);
        }
        // Rebuilds the list for the current shopType and shopId, so both must be set before open
        // is called.
        refreshItems();
        Draw.messageBox = null;
    }

    /**
     * Linear search by the first element of each table row.
     * Returns the index i such that table[i][0][0] == searchKey, or -1.
     */
    private short findIndex(int searchKey) {
        // Only the buy types have goods tables; keys of zero or below, or a missing table, also
        // give -1.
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
     * Parses the "item:" and "equip:" blocks using TextUtil.parseTable.
     * Each entry holds two tab-separated, comma-separated id lists.
     */
    private static void loadTables() {
        // Loaded tables are reused; if either is still null, both blocks are parsed again from the
        // file.
        if (itemTable != null && equipTable != null) {
            return;
        }
        String content = TextUtil.readText("/data/shop.txt");
        String[][] block;
        // Each row's first tab column holds shop ids and the second holds goods ids, e.g. a row
        // "3,5" / "10,11,12" becomes {3,5} and {10,11,12}, found by findIndex only for key 3.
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
        // Any exception here is printed and the list keeps whatever it held so far.
        try {
            // The static list is reused and cleared, so its selectedIndex carries over between
            // refreshes.
            if (list == null) {
                list = new BattleMenu();
            } else {
                list.clear();
            }
            // Buy types and equipment selling use category 0, item selling uses 1; any other type
            // leaves the category unchanged.
            if (shopType != 1 && shopType != 3 && shopType != 4) {
                if (shopType == 2) {
                    list.category = 1;
                }
            } else {
                list.category = 0;
            }
            // Selling equipment lists every piece in each non-null bag, in bag order.
            if (shopType == 4) {
                for (int i = 0; BattleHelper.bags != null && i < BattleHelper.bags.length; i++) {
                    for (int j = 0; BattleHelper.bags[i] != null && j < BattleHelper.bags[i].length; j++) {
                        list.add(BattleHelper.bags[i][j]);
                    }
                }
            } else if (shopType == 3) {
                // Equipment data and goods tables are loaded before findIndex, which reads
                // equipTable.
                Equipment.loadData();
                loadTables();
                short idx;
                short[] eqIds;
                if ((idx = findIndex(shopId)) >= 0 && (eqIds = equipTable[idx][1]) != null) {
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
                if ((idx = findIndex(shopId)) >= 0 && (tableIds = itemTable[idx][1]) != null) {
                    for (short i = 0; i < tableIds.length; i++) {
                        ItemTable item = new ItemTable(tableIds[i]);
                        list.add(item);
                    }
                }
            } else if (shopType == 2) {
                // Only items known to ItemTable with a positive sell price are offered for sale.
                for (int i = 0; BattleHelper.items != null && i < BattleHelper.items.length; i++) {
                    if (ItemTable.indexOf(BattleHelper.items[i].id) >= 0 && BattleHelper.items[i].getSellPrice() > 0) {
                        list.add(BattleHelper.items[i]);
                    }
                }
            }

            // An empty list keeps its old selectedIndex, which the mode-0 OK key guards by
            // checking size.
            if (list.size() <= 0) {
                return;
            }
            // Clamps the selection after items leave the list, e.g. selling the last of 5 rows at
            // index 4 leaves 4 rows and moves the selection to 3.
            if (list.selectedIndex >= 0) {
                if (list.selectedIndex >= list.size()) {
                    list.selectedIndex = (short) (list.size() - 1);
                }
            } else {
                list.selectedIndex = 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void paint(Graphics g) {
        // While the scene is paused only its toolbar is drawn; the shop itself is hidden.
        if (Game.instance.scene.paused) {
            if (Game.instance.scene.toolbar != null) {
                Game.instance.scene.toolbar.render(g);
            }
            return;
        }
        // Every blinkPeriod-th frame the shared blink offset becomes 3, on other frames 0.
        Draw.blinkOffset = 0;
        if (Game.instance.frameCount % Draw.blinkPeriod == 0) {
            Draw.blinkOffset = 3;
        }

        try {
            Draw.drawTitleBackground(g, "\u5546\u5e97");
            int listW = Game.instance.screenWidth - 26;
            // List height: what remains after header, gold row, description panel and margins
            int listH = Game.instance.screenHeight - 70 - 43 - 60 - 16 - silverLabel.getHeight();
            if (list != null) {
                list.setItemSize(listW, TextUtil.lineHeight + 2);
                list.setBounds(13, 43, listW, listH);
                list.paint(g);
            }

            // Horizontal gap between a label and its number; with width 240 and a 40-pixel label
            // it is (120-13-40)/2-13 = 20.
            short numberGap = (short) ((Game.instance.screenWidth / 2 - 13 - silverLabel.getWidth()) / 2 - 13);
            // The silver row sits 8 pixels below the list, which starts at y 43.
            int btnY = listH + 43 + 8;
            // Addition binds before the shift, so this is (13 + width) / 2, e.g. 126 for a
            // 240-pixel screen; the silver label starts at the right half.
            int btnX = 13 + Game.instance.screenWidth >> 1;
            g.drawImage(silverLabel, btnX, btnY, Graphics.TOP | Graphics.LEFT);
            TextUtil.drawNumber(g, BattleHelper.silver, numberGap + btnX + silverLabel.getWidth(), btnY + (silverLabel.getHeight() - HudRenderer.digitHeight9) / 2, HudRenderer.sysDigitImage9, HudRenderer.digitWidth9, HudRenderer.digitHeight9, Graphics.TOP | Graphics.LEFT);

            // The description area starts 8 pixels below the silver row.
            short panelBot = (short) (btnY + 8 + silverLabel.getHeight());
            if (titleBar == null) {
                titleBar = ImageLoader.load("/sys/240menust03.png", 0);
            }
            if (hintIcon == null) {
                hintIcon = ImageLoader.load("/sys/240menust08.png", 0);
            }
            g.drawImage(titleBar, 13, panelBot, 0);
            int descY = panelBot + hintIcon.getHeight();
            int descW = Game.instance.screenWidth - 26;
            // Center of the space right of the title bar, used to place the hint icon.
            short centerX = (short) ((Game.instance.screenWidth + 13 + titleBar.getWidth()) / 2);
            g.drawImage(hintIcon, centerX, descY - hintIcon.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
            // The panel text is built only once per selection; onKey clears panel to force a
            // rebuild.
            if (panel == null) {
                panel = new TextPanel();
                panel.setPosition(13, descY);
                panel.setSize(descW, 60);
                // Item types describe themselves through ItemTable's description by id, equipment
                // types through their own describe call.
                if (shopType == 1 && list.selectedItem() != null) {
                    short idx;
                    if ((idx = ItemTable.indexOf(list.selectedItem().id)) >= 0) {
                        panel.addLine(ItemTable.descriptions[idx], null, 0);
                    }
                } else if (shopType == 2 && list.selectedItem() != null) {
                    short idx;
                    if ((idx = ItemTable.indexOf(list.selectedItem().id)) >= 0) {
                        panel.addLine(ItemTable.descriptions[idx], null, 0);
                    }
                } else if (shopType == 3 && list.selectedEquip() != null) {
                    list.selectedEquip().describe(panel, 0);
                } else if (shopType == 4 && list.selectedEquip() != null) {
                    list.selectedEquip().describe(panel, 0);
                }
                panel.layout();
            }
            panel.paint(g, 0, 2);

            // Only buy types show a unit price, drawn at the left of the same row as the silver
            // total.
            if (list != null) {
                if (shopType == 1) {
                    if (list.selectedItem() != null) {
                        short price = (short) ItemTable.getPrice(list.selectedItem().id);
                        g.drawImage(priceIcon, 23, btnY, Graphics.TOP | Graphics.LEFT);
                        TextUtil.drawNumber(g, price, 23 + silverLabel.getWidth() + numberGap, btnY + (silverLabel.getHeight() - HudRenderer.digitHeight9) / 2, HudRenderer.sysDigitImage9, HudRenderer.digitWidth9, HudRenderer.digitHeight9, Graphics.TOP | Graphics.LEFT);
                    }
                } else if (shopType == 3) {
                    if (list.selectedEquip() != null) {
                        short price = (short) BattleHelper.priceOfEquip(list.selectedEquip().equipId);
                        g.drawImage(priceIcon, 23, btnY, Graphics.TOP | Graphics.LEFT);
                        TextUtil.drawNumber(g, price, 23 + silverLabel.getWidth() + numberGap, btnY + (silverLabel.getHeight() - HudRenderer.digitHeight9) / 2, HudRenderer.sysDigitImage9, HudRenderer.digitWidth9, HudRenderer.digitHeight9, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }

            // The dialog uses the same index lookup for its name, so the selected entry must exist
            // in the matching table.
            if (mode == 1) {
                short idx = 0;
                if (shopType == 3 || shopType == 4) {
                    idx = Equipment.indexOf(list.selectedEquip().equipId);
                } else if (shopType == 1 || shopType == 2) {
                    idx = ItemTable.indexOf(list.selectedItem().id);
                }
                if (dialogBg == null) {
                    dialogBg = ImageLoader.load("/sys/240menust14.png", 0);
                }
                int dialogW = dialogBg.getWidth() + 30;
                // Shift binds after subtraction, centering the dialog: with a 120-pixel image and
                // 240-pixel screen, dialogW is 150 and dx is 45.
                int dx = Game.instance.screenWidth - dialogW >> 1;
                // The dialog has a fixed height of 150, centered vertically the same way.
                int dy = Game.instance.screenHeight - 150 >> 1;
                Draw.drawPanelBgStyled(g, dx, dy, dialogW, 150, 1);
                // Buy types keep the first verb; sell types 2 and 4 switch to the second.
                String actionText = "\u8d2d\u4e70";
                if (shopType == 2 || shopType == 4) {
                    actionText = "\u51fa\u552e";
                }
                String itemName = shopType == 3 || shopType == 4 ? Equipment.names[idx] : ItemTable.names[idx];

                TextUtil.drawOutlinedString(g, itemName, Game.instance.screenWidth >> 1, dy + 8, 0, 16777215, Graphics.TOP | Graphics.HCENTER);
                short qtyY = (short) (dy + 16 + TextUtil.lineHeight + arrowIcon.getHeight() / 2);
                // Centre x for the numbers on every dialog row, between the label's right edge and
                // the dialog's right edge.
                short qtyX = (short) (dx + (dialogW + 13 + quantityLabel.getWidth()) / 2);
                // Width of the quantity digits, used to put the arrows just outside them, e.g.
                // quantity 12 with 8-pixel digits gives 16, so each arrow sits 8 + 10 + arrowGap
                // pixels from qtyX.
                short glyphW = (short) (TextUtil.digitCount(quantity) * HudRenderer.digitWidth9);
                g.drawImage(quantityLabel, dx + 13, qtyY, Graphics.VCENTER | Graphics.LEFT);
                TextUtil.drawNumber(g, quantity, qtyX, qtyY, HudRenderer.sysDigitImage9, HudRenderer.digitWidth9, HudRenderer.digitHeight9, Graphics.HCENTER | Graphics.VCENTER);
                // The arrow image holds two half-width frames: frame 0 is drawn left of the
                // number, frame 1 right of it.
                TextUtil.drawFrame(g, arrowIcon, arrowIcon.getWidth() / 2, arrowIcon.getHeight(), 0, qtyX - glyphW / 2 - 10 - HudRenderer.arrowGap, qtyY, Graphics.VCENTER | Graphics.RIGHT);
                TextUtil.drawFrame(g, arrowIcon, arrowIcon.getWidth() / 2, arrowIcon.getHeight(), 1, qtyX + glyphW / 2 + 10 + HudRenderer.arrowGap, qtyY, Graphics.VCENTER | Graphics.LEFT);
                // Total for the dialog: sell types use the sell value, buy types the cost or table
                // price, each times quantity.
                int totalPrice = 0;
                if (shopType == 4) {
                    if (list.selectedEquip() != null) {
                        totalPrice = list.selectedEquip().getBaseValue() * quantity;
                    }
                } else if (shopType == 3) {
                    if (list.selectedEquip() != null) {
                        totalPrice = list.selectedEquip().getCost() * quantity;
                    }
                } else if (shopType == 1) {
                    if (list.selectedItem() != null) {
                        totalPrice = ItemTable.getPrice(list.selectedItem().id) * quantity;
                    }
                } else if (shopType == 2) {
                    if (list.selectedItem() != null) {
                        totalPrice = list.selectedItem().getSellPrice() * quantity;
                    }
                }

                // Each row below the quantity is placed by half heights plus an 8-pixel gap, so
                // rows stay centred on their icons.
                int subY = qtyY + arrowIcon.getHeight() / 2 + 8 + valueIcon.getHeight() / 2;
                g.drawImage(valueIcon, dx + 13, subY, Graphics.VCENTER | Graphics.LEFT);
                TextUtil.drawNumber(g, totalPrice, qtyX, subY, HudRenderer.sysDigitImage9, HudRenderer.digitWidth9, HudRenderer.digitHeight9, Graphics.HCENTER | Graphics.VCENTER);
                int subY2 = subY + valueIcon.getHeight() / 2 + 8 + silverLabel.getHeight() / 2;
                g.drawImage(silverLabel, dx + 13, subY2, Graphics.VCENTER | Graphics.LEFT);
                TextUtil.drawNumber(g, BattleHelper.silver, qtyX, subY2, HudRenderer.sysDigitImage9, HudRenderer.digitWidth9, HudRenderer.digitHeight9, Graphics.HCENTER | Graphics.VCENTER);
                // qtyY is reused here as the bottom edge for the confirm image above the prompt
                // text.
                qtyY = (short) (dy + 150 - 8 - TextUtil.lineHeight - 2);
                g.drawImage(dialogBg, Game.instance.screenWidth >> 1, qtyY, Graphics.BOTTOM | Graphics.HCENTER);
                g.setColor(16777215);
                g.drawString(new StringBuffer().append("\u786e\u8ba4").append(actionText).append("\uff1f").toString(), dx + dialogW / 2, dy + 150 - 2, Graphics.BOTTOM | Graphics.HCENTER);
                // In the dialog the soft-key icons are drawn inside its edges; otherwise they span
                // the whole screen.
                HudRenderer.drawSoftKeyIcons(g, (byte) 3, dx + HudRenderer.lineGap, dy + 150 - HudRenderer.lineGap, dx + dialogW - HudRenderer.lineGap);
            } else {
                HudRenderer.drawSoftKeyIcons(g, (byte) 3, HudRenderer.lineGap, Game.instance.screenHeight - HudRenderer.lineGap, Game.instance.screenWidth - HudRenderer.lineGap);
            }
            // The hint line first names the keys for the current mode, then how to confirm and go
            // back.
            StringBuffer sb = new StringBuffer();
            if (mode == 0) {
                sb.append("\u4e0a\u4e0b\u5de6\u53f3\u62162\u30014\u30016\u30018\u952e\u9009\u7269\u54c1");
            } else if (mode == 1) {
                sb.append("\u5de6\u53f3\u62164\u30016\u952e\u9009\u6570\u91cf");
            }
            // Touch devices get one wording; a fixed list of phone models swap which soft key
            // confirms and which goes back; all others use the default order.
            if (GameConfig.touchEnabled) {
                sb.append("\uff0c\u70b9\u51fb\u201c\u786e\u5b9a\u201d\u786e\u8ba4");
            } else if (GameConfig.phoneModel.equals("E2") || GameConfig.phoneModel.equals("E398") || GameConfig.phoneModel.equals("L7") || GameConfig.phoneModel.equals("L6") || GameConfig.phoneModel.equals("K1") || GameConfig.phoneModel.equals("V8") || GameConfig.phoneModel.equals("V600")) {
                sb.append("\uff0c\u6309\u53f3\u8f6f\u952e\u786e\u8ba4\uff0c\u5de6\u8f6f\u952e\u8fd4\u56de");
            } else {
                sb.append("\uff0c\u6309\u5de6\u8f6f\u952e\u786e\u8ba4\uff0c\u53f3\u8f6f\u952e\u8fd4\u56de");
            }
            Draw.drawMessage(g, sb.toString(), 0, 0, 0, 0, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void onKey(int keyCode) {
        try {
            // While paused, keys go only to the scene toolbar, and are dropped if there is none.
            if (Game.instance.scene.paused) {
                if (Game.instance.scene.toolbar == null) {
                    return;
                }
                Game.instance.scene.toolbar.handleKey(keyCode);
                return;
            }

            ShopScreen self = this;
            // Called on every unpaused key press, before the mode checks.
            HudRenderer.resetScrollState();
            if (self.mode == 0) {
                if (keyCode == Keys.okKey || keyCode == Canvas.FIRE) {
                    // An empty list cannot open the dialog, so later code can rely on a selected
                    // row.
                    if (list.size() <= 0) {
                        return;
                    }
                    Draw.messageBox = null;
                    self.mode = 1;
                } else if (keyCode == Keys.backKey) {
                    // Clearing the static tables, list and digit images makes the next open reload
                    // them.
                    Game.instance.scene.tradeMenu = null;
                    itemTable = null;
                    equipTable = null;
                    list = null;
                    HudRenderer.sysDigitImage9 = null;
                    // Origin 0 resumes the scene and its script before subState is set back.
                    if (self.origin == 0) {
                        Game.instance.scene.resetAndPlay();
                        Game.instance.scene.updateActors();
                        Game.instance.scene.scriptRunner.next(0);
                    }
                    Game.instance.scene.subState = self.origin;
                    // On low-memory devices shared image and text caches are dropped too.
                    if (GameConfig.lowMemory) {
                        Draw.releaseImages();
                        ImageLoader.release(0);
                        TextUtil.textCache = null;
                        TextUtil.fileCache = null;
                    }
                } else {
                    // Any other key moves the list selection, so the description panel is
                    // invalidated.
                    list.handleKey(keyCode, true);
                    self.panel = null;
                }
            } else if (self.mode == 1) {
                if (keyCode == Keys.okKey || keyCode == Canvas.FIRE) {
                    if (self.shopType == 1 || self.shopType == 3) {
                        // Buying checks money first, then space; a failed check shows a message
                        // and leaves the dialog open in mode 1.
                        if (!self.canAfford(self.quantity)) {
                            Game.instance.showMessage("\u94f6\u4e24\u4e0d\u591f\uff0c\u662f\u5426\u4fbf\u6377\u8d2d\u4e70\u94f6\u4e24\uff1f", (byte) 1, 2);
                            return;
                        }
                        if (self.shopType == 1) {
                            // Item space is checked by used slots only, not by the quantity being
                            // bought.
                            if (ItemTable.usedSlots() >= BattleHelper.itemCapacity) {
                                Game.instance.showMessage("\u5305\u88f9\u4e2d\u9053\u5177\u683c\u5b50\u5df2\u6ee1\uff0c\u65e0\u6cd5\u8d2d\u4e70\uff0c\u8bf7\u53ca\u65f6\u6e05\u7406", (byte) 0, 0);
                                return;
                            }
                        } else if (self.shopType == 3) {
                            // E.g. with capacity 30, 28 pieces held and quantity 3, 31 > 30 blocks
                            // the purchase and the message reports 2 free slots.
                            if (BattleHelper.equipCount() + self.quantity > BattleHelper.equipCap) {
                                StringBuffer sb;
                                (sb = new StringBuffer()).append("\u5305\u88f9\u4e2d\u88c5\u5907\u683c\u5b50");
                                if ((BattleHelper.equipCap - BattleHelper.equipCount()) > 0) {
                                    sb.append("\u5269").append(BattleHelper.equipCap - BattleHelper.equipCount()).append("\u683c");
                                } else {
                                    sb.append("\u5df2\u6ee1");
                                }
                                sb.append("\uff0c\u65e0\u6cd5\u8d2d\u4e70").append(self.quantity).append("\u4ef6\u88c5\u5907\uff0c\u8bf7\u53ca\u65f6\u6e05\u7406");
                                Game.instance.showMessage(sb.toString(), (byte) 0, 0);
                                return;
                            }
                        }
                        self.buy();
                    } else if (self.shopType == 2 || self.shopType == 4) {
                        int salePrice = 0;
                        if (self.shopType == 4) {
                            // For type 4 the quantity is always 1, because RIGHT never raises it
                            // above its reset value of 1.
                            salePrice = list.selectedEquip().getBaseValue() * self.quantity;
                            short idx;
                            if ((idx = Equipment.indexOf(list.selectedEquip().equipId)) >= 0) {
                                // Bags are indexed by equipment kind minus one; a piece missing
                                // from Equipment data pays but is not removed.
                                BattleHelper.bags[Equipment.kinds[idx] - 1] = BattleHelper.removeFromBag(BattleHelper.bags[Equipment.kinds[idx] - 1], list.selectedEquip());
                            }
                        } else if (self.shopType == 2) {
                            salePrice = list.selectedItem().getSellPrice() * self.quantity;
                            ItemTable.removeItem(list.selectedItem().id, self.quantity);
                        }
                        // Money is credited after removal, then the list is rebuilt without the
                        // sold goods.
                        BattleHelper.addMoney(salePrice);
                        self.quantity = 1;
                        Game.instance.showToast("\u5df2\u5356\u51fa", true);
                        self.refreshItems();
                    }
                    // Reached after a successful buy or sell; the dialog closes and the
                    // description is rebuilt.
                    self.mode = 0;
                    self.panel = null;
                    Draw.messageBox = null;
                } else if (keyCode != Keys.backKey) {
                    if (keyCode == Canvas.LEFT) {
                        if (self.quantity <= 1) {
                            return;
                        }
                        self.quantity = (short) (self.quantity - 1);
                    } else if (keyCode == Canvas.RIGHT) {
                        if (self.shopType == 1 || self.shopType == 3) {
                            // A buy quantity can rise only while the larger total is still
                            // affordable.
                            if (!self.canAfford(self.quantity + 1)) {
                                Game.instance.showMessage("\u94f6\u4e24\u4e0d\u591f\uff0c\u662f\u5426\u4fbf\u6377\u8d2d\u4e70\u94f6\u4e24\uff1f", (byte) 1, 2);
                                return;
                            }
                            self.quantity = (short) (self.quantity + 1);
                        } else if (self.shopType == 4) {
                            if (self.quantity > 0) {
                                return;
                            }
                            self.quantity = (short) (self.quantity + 1);
                        } else if (self.shopType == 2) {
                            // Selling items is capped at the stack count of the selected item.
                            if (self.quantity >= list.selectedItem().count) {
                                return;
                            }
                            self.quantity = (short) (self.quantity + 1);
                        }
                    }
                } else {
                    // Back closes the dialog without trading and resets the quantity.
                    self.mode = 0;
                    self.quantity = 1;
                    Draw.messageBox = null;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Check if player has enough gold to buy the given quantity.
     * @param quantity number to buy
     * @return true if total cost <= BattleHelper.silver
     */
    private boolean canAfford(int quantity) {
        // Sell types leave total at 0, so they always count as affordable.
        int total = 0;
        if (shopType == 3) {
            total = list.selectedEquip().getCost() * quantity;
        } else if (shopType == 1) {
            total = ItemTable.getPrice(list.selectedItem().id) * quantity;
        }
        // E.g. a price of 25 with 100 silver allows quantity 4 (100) but not 5 (125).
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
        // Cost is computed from the same price sources as canAfford, which onKey checks before
        // calling this.
        int cost = 0;
        if (shopType == 1) {
            cost = ItemTable.getPrice(list.selectedItem().id) * quantity;
            ItemTable.add(list.selectedItem().id, quantity);
        } else if (shopType == 3) {
            cost = list.selectedEquip().getCost() * quantity;
            // Equipment is added one piece per unit, so quantity 3 calls addEquip three times.
            for (int i = 0; i < quantity; i++) {
                BattleHelper.addEquip(list.selectedEquip().equipId, 0);
            }
        }
        // Silver is deducted only after the goods are added; the list is not rebuilt because buy
        // lists come from the fixed goods table.
        BattleHelper.silver -= cost;
        quantity = 1;
        panel = null;
        Game.instance.showToast("\u8d2d\u4e70\u6210\u529f", true);
    }
}
