package com.af.v4.system.common.payment.dto;

/**
 * @program: V4
 * @description: 查询支付状态响应
 **/
public class QueryPaymentStatusResponse extends BasePaymentResponse {
}
