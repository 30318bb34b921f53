/**
 * 计费结果回调：ItemShop、SilverShop 发起购买后，由计费界面（TouchInput）回调。
 * result 为 0 表示支付成功，其余为失败；info 为结果说明（"返回" 表示用户取消）。
 */
public interface Screen {
	void onPurchaseResult(int result, String info);
}
