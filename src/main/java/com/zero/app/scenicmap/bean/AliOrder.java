/*
 * Plain serializable holder for an order's fields; amounts and counts are strings, while order and
 * pay times are longs.
 */
package com.zero.app.scenicmap.bean;

import java.io.Serializable;

public class AliOrder implements Serializable {
	public String userId;
	public String orderID;
	public String type;
	public String ticketId;
	public String count;
	public String price;
	public String name;
	public String phone;
	public long orderTime;
	public long payTime;
	public String body;
	public String callbackUrl;
}
