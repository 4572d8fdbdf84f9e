package com.af.v4.system.common.payment.dto;

/**
 * @program: V4
 * @description: 查询退款状态响应
 **/
public class QueryRefundStatusResponse extends BasePaymentResponse {
}
