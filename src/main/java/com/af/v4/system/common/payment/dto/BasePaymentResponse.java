/*
 * Common result holder extended by each payment response type. Code and message are filled from a
 * PaymentStatus constant. The handler tests expect requestJson to be null on success and to hold
 * the request fields on failure.
 */
package com.af.v4.system.common.payment.dto;

import org.json.JSONObject;

/**
 * @program: V4
 * @description: 支付响应基类
 **/
public abstract class BasePaymentResponse {

    /**
     * 结果码，取自 PaymentStatus
     */
    private int code;

    /**
     * 结果信息
     */
    private String message;

    /**
     * 请求报文
     */
    private JSONObject requestJson;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public JSONObject getRequestJson() {
        return requestJson;
    }

    public void setRequestJson(JSONObject requestJson) {
        this.requestJson = requestJson;
    }
}
