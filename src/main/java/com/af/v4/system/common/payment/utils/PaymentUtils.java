package com.af.v4.system.common.payment.utils;

import org.json.JSONObject;

/**
 * @className: PaymentUtils
 * 支付工具类
 */
public class PaymentUtils {

    /**
     * 将对象的属性（getter）转换为JSON对象
     *
     * @param bean 待转换的对象，为空时抛出异常
     * @return JSON对象
     */
    public static JSONObject toJson(Object bean) {
        return new JSONObject(bean);
    }
}
