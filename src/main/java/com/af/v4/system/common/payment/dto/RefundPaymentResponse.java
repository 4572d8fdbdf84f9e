package com.af.v4.system.common.payment.dto;

/**
 * @program: V4
 * @description: 退款响应
 **/
public class RefundPaymentResponse extends BasePaymentResponse {
}
