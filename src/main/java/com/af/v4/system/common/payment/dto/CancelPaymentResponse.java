package com.af.v4.system.common.payment.dto;

/**
 * @program: V4
 * @description: 撤销订单响应
 **/
public class CancelPaymentResponse extends BasePaymentResponse {
}
