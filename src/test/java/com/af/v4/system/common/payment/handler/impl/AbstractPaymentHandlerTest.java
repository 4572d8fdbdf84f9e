/*
 * Runs each of the six handler operations twice through ExamplePaymentHandler. The first run is
 * unchanged and expects success. The second goes through a subclass that alters the channel answer
 * after it is signed, and expects that operation's failure code with the request fields kept in
 * requestJson. One case also passes a null request.
 */
package com.af.v4.system.common.payment.handler.impl;

import com.af.v4.system.common.payment.dto.BasePaymentResponse;
import com.af.v4.system.common.payment.dto.CancelPaymentRequest;
import com.af.v4.system.common.payment.dto.DownloadReconciliationFileRequest;
import com.af.v4.system.common.payment.dto.PaymentOrderRequest;
import com.af.v4.system.common.payment.dto.QueryPaymentStatusRequest;
import com.af.v4.system.common.payment.dto.QueryRefundStatusRequest;
import com.af.v4.system.common.payment.dto.RefundPaymentRequest;
import com.af.v4.system.common.payment.enums.PaymentStatus;
import com.af.v4.system.common.payment.example.ExamplePaymentHandler;
import com.af.v4.system.common.payment.handler.PaymentHandler;

import java.math.BigDecimal;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * 六个支付流程：示例渠道应答被受理；应答被篡改、验签失败时返回各流程的失败码
 */
class AbstractPaymentHandlerTest {

    /**
     * Shared by both handlers; the simulated channel signs and checks with the same key, so one
     * config serves both sides.
     */
    private static final JSONObject CONFIG = new JSONObject().put("mchId", "M10001").put("key", "test-key");

    /**
     * Unaltered handler whose answers pass the MD5 check.
     */
    private final PaymentHandler handler = new ExamplePaymentHandler();

    /**
     * 渠道应答签名之后被改动了一个字段
     */
    private final PaymentHandler tampered = new ExamplePaymentHandler() {
        @Override
        protected JSONObject executePaymentRequest(JSONObject reqParams, JSONObject paymentConfig) {
            // Changing mch_id after super signed the answer leaves result_code at SUCCESS, so the
            // failure can only come from the response signature check.
            return super.executePaymentRequest(reqParams, paymentConfig).put("mch_id", "M99999");
        }
    };

    /**
     * Success means code 200, message 成功 and no requestJson attached.
     */
    private static void assertSuccess(BasePaymentResponse response) {
        assertEquals(PaymentStatus.SUCCESS.getCode(), response.getCode());
        assertEquals(PaymentStatus.SUCCESS.getMessage(), response.getMessage());
        assertNull(response.getRequestJson());
    }

    private static void assertFailed(BasePaymentResponse response, PaymentStatus status, String field, Object value) {
        assertEquals(status.getCode(), response.getCode());
        assertEquals(status.getMessage(), response.getMessage());
        // BigDecimal.equals compares scale, so the amount case must expect 12.50 exactly, not
        // 12.5.
        assertEquals(value, response.getRequestJson().get(field));
    }

    @Test
    void paymentOrder() {
        PaymentOrderRequest request = new PaymentOrderRequest();
        request.setOrderNo("P001");
        request.setAmount(new BigDecimal("12.50"));
        assertSuccess(handler.paymentOrder(request, CONFIG));
        // A payment order failure is expected to report PAY_FAIL.
        assertFailed(tampered.paymentOrder(request, CONFIG), PaymentStatus.PAY_FAIL, "amount", new BigDecimal("12.50"));
    }

    @Test
    void paymentOrderWithNullRequestFallsBackToEmptyRequestJson() {
        // A null request still yields a response rather than an exception, with code PAY_FAIL and
        // an empty but non-null requestJson.
        BasePaymentResponse response = handler.paymentOrder(null, CONFIG);
        assertEquals(PaymentStatus.PAY_FAIL.getCode(), response.getCode());
        assertTrue(response.getRequestJson().isEmpty());
    }

    @Test
    void queryPaymentStatus() {
        QueryPaymentStatusRequest request = new QueryPaymentStatusRequest();
        request.setOrderNo("P002");
        assertSuccess(handler.queryPaymentStatus(request, CONFIG));
        assertFailed(tampered.queryPaymentStatus(request, CONFIG), PaymentStatus.QUERY_ORDER_FAIL, "orderNo", "P002");
    }

    @Test
    void cancelOrder() {
        CancelPaymentRequest request = new CancelPaymentRequest();
        request.setOrderNo("P003");
        assertSuccess(handler.cancelOrder(request, CONFIG));
        // A cancel failure is expected to report QUERY_ORDER_FAIL, and so are the refund and
        // refund-status failures below.
        assertFailed(tampered.cancelOrder(request, CONFIG), PaymentStatus.QUERY_ORDER_FAIL, "orderNo", "P003");
    }

    @Test
    void refundPayment() {
        RefundPaymentRequest request = new RefundPaymentRequest();
        request.setOrderNo("P004");
        request.setRefundNo("R004");
        request.setRefundAmount(new BigDecimal("3.00"));
        assertSuccess(handler.refundPayment(request, CONFIG));
        // requestJson holds all three refund fields, and refundNo is the one checked.
        assertFailed(tampered.refundPayment(request, CONFIG), PaymentStatus.QUERY_ORDER_FAIL, "refundNo", "R004");
    }

    @Test
    void queryRefundStatus() {
        QueryRefundStatusRequest request = new QueryRefundStatusRequest();
        request.setRefundNo("R005");
        assertSuccess(handler.queryRefundStatus(request, CONFIG));
        assertFailed(tampered.queryRefundStatus(request, CONFIG), PaymentStatus.QUERY_ORDER_FAIL, "refundNo", "R005");
    }

    @Test
    void downloadReconciliationFile() {
        DownloadReconciliationFileRequest request = new DownloadReconciliationFileRequest();
        request.setBillDate("20261216");
        assertSuccess(handler.downloadReconciliationFile(request, CONFIG));
        // A download failure has its own code, RECONCILE_FILE_FAIL, and the bill date is read back
        // as the same string.
        assertFailed(tampered.downloadReconciliationFile(request, CONFIG), PaymentStatus.RECONCILE_FILE_FAIL, "billDate", "20261216");
    }
}
