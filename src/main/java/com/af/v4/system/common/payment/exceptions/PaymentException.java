/*
 * Unchecked exception for payment failures that keeps a nullable numeric code and a detail string
 * apart from the message. The one- and two-argument constructors delegate to the three-argument
 * one with a null code.
 */
package com.af.v4.system.common.payment.exceptions;

/**
 * @program: V4
 * @description: 支付异常
 **/
public class PaymentException extends RuntimeException {

    private final Integer code;
    private final String detail;

    public PaymentException(String message) {
        this(null, message, null);
    }

    public PaymentException(String message, String detail) {
        this(null, message, detail);
    }

    public PaymentException(Integer code, String message, String detail) {
        super(message);
        this.code = code;
        this.detail = detail;
    }

    public Integer getCode() {
        return code;
    }

    public String getDetail() {
        return detail;
    }
}
