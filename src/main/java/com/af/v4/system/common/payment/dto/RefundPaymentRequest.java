/*
 * Carries a refund against an earlier order: the original order number, the refund's own number
 * and the amount to refund. Nothing here checks the amount against the order total or requires the
 * two numbers to differ. The handler tests read refundNo back from the failure response to
 * identify the request.
 */
package com.af.v4.system.common.payment.dto;

import java.math.BigDecimal;

/**
 * @program: V4
 * @description: 退款请求
 **/
public class RefundPaymentRequest {

    /**
     * 原订单号
     */
    private String orderNo;

    /**
     * 退款单号
     */
    private String refundNo;

    /**
     * 退款金额
     */
    private BigDecimal refundAmount;

    public String getOrderNo() {
        return orderNo;
    }

    public void setOrderNo(String orderNo) {
        this.orderNo = orderNo;
    }

    public String getRefundNo() {
        return refundNo;
    }

    public void setRefundNo(String refundNo) {
        this.refundNo = refundNo;
    }

    public BigDecimal getRefundAmount() {
        return refundAmount;
    }

    public void setRefundAmount(BigDecimal refundAmount) {
        this.refundAmount = refundAmount;
    }

    @Override
    public String toString() {
        return "RefundPaymentRequest{" +
                "orderNo='" + orderNo + '\'' +
                ", refundNo='" + refundNo + '\'' +
                ", refundAmount=" + refundAmount +
                '}';
    }
}
