/*
 * Fixed result codes with Chinese messages: 200 for success and 1001 to 1004 for failures by
 * stage. Handlers copy getCode and getMessage into BasePaymentResponse rather than storing the
 * constant itself.
 */
package com.af.v4.system.common.payment.enums;

/**
 * @program: V4
 * @description: 支付处理结果状态
 **/
public enum PaymentStatus {

    SUCCESS(200, "成功"),
    PAY_FAIL(1001, "支付失败"),
    QUERY_ORDER_FAIL(1002, "查询订单失败"),
    VERIFY_SIGN_FAIL(1003, "验签失败"),
    RECONCILE_FILE_FAIL(1004, "下载对账文件失败");

    private final int code;
    private final String message;

    PaymentStatus(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
