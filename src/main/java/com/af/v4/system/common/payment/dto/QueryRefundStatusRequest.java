/*
 * Carries the refund number whose refund status is queried, which is distinct from an order
 * number; toString quotes it, so null shows as refundNo='null'.
 */
package com.af.v4.system.common.payment.dto;

/**
 * @program: V4
 * @description: 查询退款状态请求
 **/
public class QueryRefundStatusRequest {

    /**
     * 退款单号
     */
    private String refundNo;

    public String getRefundNo() {
        return refundNo;
    }

    public void setRefundNo(String refundNo) {
        this.refundNo = refundNo;
    }

    @Override
    public String toString() {
        return "QueryRefundStatusRequest{" +
                "refundNo='" + refundNo + '\'' +
                '}';
    }
}
