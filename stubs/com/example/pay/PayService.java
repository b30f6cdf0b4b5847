// Stand-in for the payment service behind PayActivity: no payment can be made here, so every
// order is answered unpaid.
package com.example.pay;

public class PayService {

	public static boolean pay(String orderID, double amount) {
		return false;
	}
}
