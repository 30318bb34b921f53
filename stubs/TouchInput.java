import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * STAND-IN for the outside SMS billing service (the payment dialog that ItemShop.startPurchase opens).
 * It is not the real billing: it sends no SMS and charges nothing. It shows the purchase text and, on any key or
 * touch, answers the caller UNPAID (a non-zero result). Only a test's own call may set answer = 0 (paid).
 */
public final class TouchInput {
	/** result handed to Screen.onPurchaseResult: non-zero = unpaid; only tests set it to 0 */
	static int answer = 1;
	private int width;
	private int height;
	private int priceFen;
	private String code;
	private String text;
	private Screen callback;

	public TouchInput(Canvas canvas, int width, int height) {
		this.width = width;
		this.height = height;
	}

	/** ItemShop's call (soft-key swap on touch phones): the stand-in has no soft keys to swap */
	public final void setEnabled(boolean swapped) {
	}

	public final void start(int priceFen, String code, String text, Screen callback) {
		this.priceFen = priceFen;
		this.code = code;
		this.text = text;
		this.callback = callback;
	}

	public final void paint(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, this.width, this.height);
		g.setColor(16777215);
		g.setFont(Font.getDefaultFont());
		int y = 20;
		g.drawString("短信计费（替身，不可用）", this.width >> 1, y, 17);
		y += 40;
		g.drawString("计费点 " + this.code + "  " + this.priceFen / 100 + "元", this.width >> 1, y, 17);
		y += 20;
		for (int i = 0; this.text != null && i < this.text.length(); i += 12) {
			g.drawString(this.text.substring(i, Math.min(i + 12, this.text.length())), this.width >> 1, y, 17);
			y += 20;
		}
		g.drawString("按任意键返回", this.width >> 1, this.height - 4, 33);
	}

	public final void keyPressed(int key) {
		this.answer();
	}

	public final void press(int x, int y) {
		this.answer();
	}

	private void answer() {
		Screen screen = this.callback;
		this.callback = null;
		if (screen != null) {
			screen.onPurchaseResult(answer, answer == 0 ? "支付成功" : "未支付");
		}
	}
}
