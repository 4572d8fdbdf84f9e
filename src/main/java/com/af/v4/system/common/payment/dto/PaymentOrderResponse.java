package com.af.v4.system.common.payment.dto;

/**
 * @program: V4
 * @description: 支付订单响应
 **/
public class PaymentOrderResponse extends BasePaymentResponse {
}
