/*
 * Carries the order number whose payment status is queried; the getter is read when the request is
 * turned into JSON, and toString quotes the value.
 */
package com.af.v4.system.common.payment.dto;

/**
 * @program: V4
 * @description: 查询支付状态请求
 **/
public class QueryPaymentStatusRequest {

    /**
     * 订单号
     */
    private String orderNo;

    public String getOrderNo() {
        return orderNo;
    }

    public void setOrderNo(String orderNo) {
        this.orderNo = orderNo;
    }

    @Override
    public String toString() {
        return "QueryPaymentStatusRequest{" +
                "orderNo='" + orderNo + '\'' +
                '}';
    }
}
