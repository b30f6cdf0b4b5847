/*
 * Shows an order handed in by the starting screen and lets the user pay for it. onCreate sets up
 * the custom title bar, injects the annotated views through ViewUtils, then fills four labels from
 * the OrderInfo found under the "orderInfo" extra. The pay button sends that order's ID and price
 * to PayService.pay, and the back label closes the screen.
 */
package cn.lorlelia.lorlelia;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import cn.lorlelia.lorlelia.data.OrderInfo;

import com.example.pay.PayService;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

/**
 * 订单支付界面
 */
public class PayActivity extends BaseActivity {

	@ViewInject(R.id.titleText)
	private TextView titleText;
	@ViewInject(R.id.backText)
	private TextView backText;
	@ViewInject(R.id.orderID)
	private TextView orderID;
	@ViewInject(R.id.doctorName)
	private TextView doctorName;
	@ViewInject(R.id.serviceTitle)
	private TextView serviceTitle;
	@ViewInject(R.id.price)
	private TextView price;

	private OrderInfo order;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The custom title has to be requested before setContentView, and its layout can only be
		// set after it, so these three calls must keep this order.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.pay);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
		ViewUtils.inject(this);
		titleText.setText(R.string.pay_label);
		backText.setVisibility(View.VISIBLE);

		// The starter must put an OrderInfo under this key; without it order is null and the next
		// line throws.
		order = getIntent().getParcelableExtra("orderInfo");
		orderID.setText(getString(R.string.pay_order_id, order.getOrderID()));
		doctorName.setText(getString(R.string.pay_doctor, order.getDoctorName()));
		serviceTitle.setText(getString(R.string.pay_service, order.getServiceTitle()));
		// The currency sign is joined to the double's string form, so a price of 50.0 shows as the
		// sign followed by "50.0".
		price.setText(getString(R.string.pay_price, getString(R.string.currency_sign) + order.getPrice()));
	}

	@OnClick(R.id.payBtn)
	public void pay(View v) {
		// Only a false result gets feedback here; on success this screen does nothing further.
		if (!PayService.pay(order.getOrderID(), order.getPrice())) {
			Toast.makeText(this, R.string.order_not_paid, Toast.LENGTH_SHORT).show();
		}
	}

	@OnClick(R.id.backText)
	public void previousPage(View v) {
		finish();
	}
}
