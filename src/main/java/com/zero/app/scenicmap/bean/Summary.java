package com.zero.app.scenicmap.bean;

import java.io.Serializable;

/**
 * Prices, counts and phone are all kept as strings.
 */
public class Summary  implements Serializable{

    public String carPrice;//用车价格
    public String hotelPrice;//酒店价格
    public String scenicPrice;//景区价格
    public String carCount;//用车数量
    public String hotelCount;//酒店数量
    public String scenicCount;//景区数量
    public String carPhone;//用车联系电话
}
