/*
 * Carries the order number and amount of a payment order, and the example handler turns the
 * getters into JSON fields orderNo and amount. Amount is a BigDecimal, so 88.00 keeps its
 * two-digit scale, and toString prints it without quotes.
 */
package com.af.v4.system.common.payment.dto;

import java.math.BigDecimal;

/**
 * @program: V4
 * @description: 支付订单请求
 **/
public class PaymentOrderRequest {

    /**
     * 订单号
     */
    private String orderNo;

    /**
     * 支付金额
     */
    private BigDecimal amount;

    public String getOrderNo() {
        return orderNo;
    }

    public void setOrderNo(String orderNo) {
        this.orderNo = orderNo;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    @Override
    public String toString() {
        return "PaymentOrderRequest{" +
                "orderNo='" + orderNo + '\'' +
                ", amount=" + amount +
                '}';
    }
}
