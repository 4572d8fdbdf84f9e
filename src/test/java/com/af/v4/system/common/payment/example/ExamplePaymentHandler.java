/*
 * Implements a demo channel on top of AbstractPaymentHandler, with the channel server simulated
 * inside the same process. Each call builds parameters from the request's getters plus the
 * merchant id and MD5-signs them with the config key. It then passes them to
 * executePaymentRequest, which checks that signature and echoes the fields back, signed, with a
 * result code. verifyResponseSign checks the answer, and the matching process method turns it into
 * a success response. The config must hold mchId and key, because getString throws if either is
 * missing.
 */
package com.af.v4.system.common.payment.example;

import com.af.v4.system.common.payment.dto.BasePaymentResponse;
import com.af.v4.system.common.payment.dto.CancelPaymentRequest;
import com.af.v4.system.common.payment.dto.CancelPaymentResponse;
import com.af.v4.system.common.payment.dto.DownloadReconciliationFileRequest;
import com.af.v4.system.common.payment.dto.DownloadReconciliationFileResponse;
import com.af.v4.system.common.payment.dto.PaymentOrderRequest;
import com.af.v4.system.common.payment.dto.PaymentOrderResponse;
import com.af.v4.system.common.payment.dto.QueryPaymentStatusRequest;
import com.af.v4.system.common.payment.dto.QueryPaymentStatusResponse;
import com.af.v4.system.common.payment.dto.QueryRefundStatusRequest;
import com.af.v4.system.common.payment.dto.QueryRefundStatusResponse;
import com.af.v4.system.common.payment.dto.RefundPaymentRequest;
import com.af.v4.system.common.payment.dto.RefundPaymentResponse;
import com.af.v4.system.common.payment.enums.PaymentStatus;
import com.af.v4.system.common.payment.exceptions.PaymentException;
import com.af.v4.system.common.payment.handler.impl.AbstractPaymentHandler;
import com.af.v4.system.common.payment.utils.PaymentUtils;
import com.af.v4.system.common.payment.utils.SignUtils;

import java.math.BigDecimal;

import org.json.JSONObject;

/**
 * @program: V4
 * @description: 示例支付渠道：MD5签名，渠道服务端在进程内模拟（校验请求签名，按请求内容应答并签名）
 **/
public class ExamplePaymentHandler extends AbstractPaymentHandler {

    /**
     * Runs a payment and then a status query for the same order number. Each response is printed
     * as JSON built from its getters.
     */
    public static void main(String[] args) {
        ExamplePaymentHandler handler = new ExamplePaymentHandler();
        JSONObject paymentConfig = new JSONObject().put("mchId", "M10001").put("key", "example-md5-key");

        PaymentOrderRequest payRequest = new PaymentOrderRequest();
        payRequest.setOrderNo("ORDER-20261217-0001");
        payRequest.setAmount(new BigDecimal("88.00"));
        // Traced: the params become orderNo, amount 88.00 and mch_id M10001. The simulated channel
        // finds the MD5 sign valid and answers result_code SUCCESS, so fill sets code 200 and
        // message 成功.
        PaymentOrderResponse payResponse = handler.paymentOrder(payRequest, paymentConfig);
        System.out.println("支付结果: " + PaymentUtils.toJson(payResponse));

        QueryPaymentStatusRequest queryRequest = new QueryPaymentStatusRequest();
        queryRequest.setOrderNo(payRequest.getOrderNo());
        QueryPaymentStatusResponse queryResponse = handler.queryPaymentStatus(queryRequest, paymentConfig);
        System.out.println("查询结果: " + PaymentUtils.toJson(queryResponse));
    }

    /**
     * 各业务请求参数：请求字段加商户号
     */
    private static JSONObject buildParams(Object request, JSONObject paymentConfig) {
        // Field names come from the getters, such as orderNo and amount, and the merchant id is
        // added under the key mch_id. put returns the same object, so the result is that single
        // JSON object.
        return PaymentUtils.toJson(request).put("mch_id", paymentConfig.getString("mchId"));
    }

    /**
     * 渠道应答 result_code 为 SUCCESS 时填充成功结果，否则抛出异常
     */
    private static <T extends BasePaymentResponse> T fill(T response, JSONObject channelRes) {
        // optString gives an empty string when result_code is absent, so a missing code is handled
        // like FAIL and raises a PaymentException carrying the whole channel answer.
        if (!"SUCCESS".equals(channelRes.optString("result_code"))) {
            throw new PaymentException("渠道处理失败: " + channelRes);
        }
        // The response passed in is filled and returned as is, so the generic type lets every
        // process method share this routine.
        response.setCode(PaymentStatus.SUCCESS.getCode());
        response.setMessage(PaymentStatus.SUCCESS.getMessage());
        return response;
    }

    @Override
    protected void signRequest(JSONObject reqParams, JSONObject paymentConfig) {
        // Writes the MD5 signature under the field sign, the same field that executePaymentRequest
        // and verifyResponseSign read back.
        SignUtils.signRequestParams(reqParams, "MD5", "sign", paymentConfig.getString("key"));
    }

    @Override
    protected JSONObject executePaymentRequest(JSONObject reqParams, JSONObject paymentConfig) {
        String key = paymentConfig.getString("key");
        // The request is checked against its own sign field. A bad signature does not throw here;
        // it is reported as result_code FAIL in the answer.
        boolean signed = SignUtils.verifySign(reqParams, "MD5", reqParams.optString("sign"), key);
        // Copying through toMap means that editing the answer leaves the caller's reqParams
        // untouched.
        JSONObject answer = new JSONObject(reqParams.toMap());
        // Drops the request's signature so the answer carries only the one computed for it below.
        answer.remove("sign");
        answer.put("result_code", signed ? "SUCCESS" : "FAIL");
        // Signing comes last so that result_code is covered too. Any later change to a signed
        // field then makes verifyResponseSign return false, which the tampered handler in the
        // tests relies on.
        SignUtils.signRequestParams(answer, "MD5", "sign", key);
        return answer;
    }

    @Override
    protected boolean verifyResponseSign(JSONObject responseJson, JSONObject paymentConfig) {
        // Uses the same key as for requests; a missing sign field is passed as an empty string.
        return SignUtils.verifySign(responseJson, "MD5", responseJson.optString("sign"), paymentConfig.getString("key"));
    }

    @Override
    protected JSONObject buildPayOrderRequestParams(PaymentOrderRequest request, JSONObject paymentConfig) {
        // Every build method delegates to buildParams, so each channel request is the request's
        // getter fields plus mch_id.
        return buildParams(request, paymentConfig);
    }

    @Override
    protected PaymentOrderResponse processPayOrderResponse(PaymentOrderResponse response, PaymentOrderRequest request,
                                                           JSONObject payOrderRes, JSONObject paymentConfig) {
        // The request and config arguments go unused, and only result_code in the channel answer
        // decides success; the other process methods below follow the same rule.
        return fill(response, payOrderRes);
    }

    @Override
    protected JSONObject buildQueryPaymentStatusRequestParams(QueryPaymentStatusRequest request, JSONObject paymentConfig) {
        return buildParams(request, paymentConfig);
    }

    @Override
    protected QueryPaymentStatusResponse processQueryPaymentStatusResponse(QueryPaymentStatusResponse response, QueryPaymentStatusRequest request,
                                                                           JSONObject queryPaymentRes) {
        return fill(response, queryPaymentRes);
    }

    @Override
    protected JSONObject buildCancelOrderRequestParams(CancelPaymentRequest request, JSONObject paymentConfig) {
        return buildParams(request, paymentConfig);
    }

    @Override
    protected CancelPaymentResponse processCancelOrderResponse(CancelPaymentResponse response, CancelPaymentRequest request,
                                                               JSONObject cancelOrderRes) {
        return fill(response, cancelOrderRes);
    }

    @Override
    protected JSONObject buildRefundOrderRequestParams(RefundPaymentRequest request, JSONObject paymentConfig) {
        return buildParams(request, paymentConfig);
    }

    @Override
    protected RefundPaymentResponse processRefundOrderResponse(RefundPaymentResponse response, RefundPaymentRequest request,
                                                               JSONObject refundOrderRes) {
        // The refund amount is not compared with the answer.
        return fill(response, refundOrderRes);
    }

    @Override
    protected JSONObject buildQueryRefundStatusRequestParams(QueryRefundStatusRequest request, JSONObject paymentConfig) {
        return buildParams(request, paymentConfig);
    }

    @Override
    protected QueryRefundStatusResponse processQueryRefundStatusResponse(QueryRefundStatusResponse response, QueryRefundStatusRequest request,
                                                                         JSONObject queryRefundStatusRes) {
        return fill(response, queryRefundStatusRes);
    }

    @Override
    protected JSONObject buildDownloadReconciliationFileRequestParams(DownloadReconciliationFileRequest request, JSONObject paymentConfig) {
        return buildParams(request, paymentConfig);
    }

    @Override
    protected DownloadReconciliationFileResponse processDownloadReconciliationFileResponse(DownloadReconciliationFileResponse response,
                                                                                           DownloadReconciliationFileRequest request,
                                                                                           JSONObject reconciliationFileRes) {
        // A successful download only sets code and message; no file content is read from the
        // answer.
        return fill(response, reconciliationFileRes);
    }
}
