/*
 * Runs every payment-channel operation (pay, query payment, cancel, refund, query refund, download
 * reconciliation file) through one fixed sequence, and leaves the channel-specific steps to
 * subclasses. Each public method builds a JSONObject of request parameters, passes it to
 * signRequest, sends it with executePaymentRequest, checks the reply with verifyResponseSign, and
 * hands the reply to the matching process hook, which fills the response object created up front.
 * Any Exception raised anywhere in that sequence is caught and logged, then turned into a failure
 * code and message on the same response, plus a JSON copy of the request. The signing, sending and
 * verifying hooks are shared by all six operations.
 */
package com.af.v4.system.common.payment.handler.impl;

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
import com.af.v4.system.common.payment.handler.PaymentHandler;
import com.af.v4.system.common.payment.utils.PaymentUtils;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @program: V4
 * @description: 抽象支付处理器
 **/
public abstract class AbstractPaymentHandler implements PaymentHandler {

    /**
     * One logger for every subclass: it is keyed to this class rather than to the concrete channel
     * handler, so log lines from all channels appear under this name.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractPaymentHandler.class);

    /**
     * Not final, so a subclass may replace the whole payment sequence; the hooks below are then
     * called only if the override calls them itself.
     */
    @Override
    public PaymentOrderResponse paymentOrder(PaymentOrderRequest request, JSONObject paymentConfig) {
        LOGGER.info("开始执行支付请求！");
        // Created before the try so the catch block can write failure fields into this same
        // object. On success its content is whatever processPayOrderResponse writes, since this
        // method sets no code itself.
        PaymentOrderResponse response = new PaymentOrderResponse();

        // The steps must run in this order. signRequest returns nothing, so the signature reaches
        // the channel only by being written into reqParams before executePaymentRequest sends it.
        try {
            // -----------------------------------第一步 创建支付参数对象并赋值-----------------------------------
            JSONObject reqParams = buildPayOrderRequestParams(request, paymentConfig);

            // 2. 子类实现的签名方法
            signRequest(reqParams, paymentConfig);

            // -----------------------------------第三部 发送请求-----------------------------------
            JSONObject payOrderRes = executePaymentRequest(reqParams, paymentConfig);

            // 4. 验证返回报文的签名
            if (!verifyResponseSign(payOrderRes, paymentConfig)) {
                // This throw is caught by the catch below in the same method, so the caller sees
                // PAY_FAIL rather than VERIFY_SIGN_FAIL; the signature-failure code travels only
                // inside the exception. processPayOrderResponse is skipped, so reply data that
                // failed verification never reaches the response.
                throw new PaymentException(PaymentStatus.VERIFY_SIGN_FAIL.getCode(),
                        PaymentStatus.VERIFY_SIGN_FAIL.getMessage(), request.toString());
            }

            // 5. 处理返回结果
            processPayOrderResponse(response, request, payOrderRes, paymentConfig);

        } catch (Exception e) {
            // Only e.getMessage() is logged, not the stack trace, so the origin of a failure
            // inside a subclass hook must be read from the message text. Any Exception from
            // building, signing, sending, verifying or processing lands here; Errors are not
            // caught.
            LOGGER.error("支付失败: 请求报文={}, 异常信息={}", request, e.getMessage());
            // Overwrites any code that processPayOrderResponse may already have set before it
            // failed partway; the other fields it filled are left as they were.
            response.setCode(PaymentStatus.PAY_FAIL.getCode());
            response.setMessage(PaymentStatus.PAY_FAIL.getMessage());
            // The request conversion is guarded on its own, so a serialization failure cannot
            // escape the catch block and turn the failure response into a thrown exception.
            try {
                response.setRequestJson(PaymentUtils.toJson(request));
            } catch (Exception jsonEx) {
                // Worked case: if toJson throws on a request it cannot convert, requestJson
                // becomes an empty JSONObject and the PAY_FAIL code set above still stands.
                LOGGER.warn("转换请求为JSON失败，使用空JSON对象: {}", jsonEx.getMessage());
                response.setRequestJson(new JSONObject());
            }
        }
        // The return value of processPayOrderResponse is ignored and only the object passed into
        // it is returned, so implementations must write their results into that argument.
        return response;
    }

    /**
     * Same five-step sequence as paymentOrder, and also overridable. Its process hook receives no
     * paymentConfig, so anything from the config that the hook needs must come from the request or
     * the reply.
     */
    @Override
    public QueryPaymentStatusResponse queryPaymentStatus(QueryPaymentStatusRequest request, JSONObject paymentConfig) {
        LOGGER.info("开始执行查询订单支付状态请求！");
        QueryPaymentStatusResponse response = new QueryPaymentStatusResponse();

        try {
            // -----------------------------------第一步 创建支付参数对象并赋值-----------------------------------
            JSONObject reqParams = buildQueryPaymentStatusRequestParams(request, paymentConfig);

            // 2. 子类实现的签名方法
            signRequest(reqParams, paymentConfig);

            // -----------------------------------第三部 发送请求-----------------------------------
            JSONObject queryPaymentRes = executePaymentRequest(reqParams, paymentConfig);

            // 4. 验证返回报文的签名
            if (!verifyResponseSign(queryPaymentRes, paymentConfig)) {
                // As in paymentOrder, this exception is caught locally. The returned code is
                // QUERY_ORDER_FAIL, and processQueryPaymentStatusResponse is never reached for a
                // reply that fails verification.
                throw new PaymentException(PaymentStatus.VERIFY_SIGN_FAIL.getCode(),
                        PaymentStatus.VERIFY_SIGN_FAIL.getMessage(), request.toString());
            }

            // 5. 处理返回结果
            processQueryPaymentStatusResponse(response, request, queryPaymentRes);

        } catch (Exception e) {
            LOGGER.error("查询订单支付状态失败: 请求报文={}, 异常信息={}", request, e.getMessage());
            // requestJson is filled only on this failure path, never on success, so its presence
            // alone does not mark a response as failed or successful.
            response.setCode(PaymentStatus.QUERY_ORDER_FAIL.getCode());
            response.setMessage(PaymentStatus.QUERY_ORDER_FAIL.getMessage());
            try {
                response.setRequestJson(PaymentUtils.toJson(request));
            } catch (Exception jsonEx) {
                LOGGER.warn("转换请求为JSON失败，使用空JSON对象: {}", jsonEx.getMessage());
                response.setRequestJson(new JSONObject());
            }
        }

        // Returned in both outcomes; a failed query is reported through the code and message,
        // never by throwing.
        return response;
    }

    /**
     * Declared final, so subclasses cannot reorder or skip the sign and verify steps for
     * cancellation; they can only supply the build and process hooks.
     */
    @Override
    public final CancelPaymentResponse cancelOrder(CancelPaymentRequest request, JSONObject paymentConfig) {
        LOGGER.info("开始执行订单撤销请求！");
        CancelPaymentResponse response = new CancelPaymentResponse();

        try {
            // -----------------------------------第一步 创建支付参数对象并赋值-----------------------------------
            JSONObject reqParams = buildCancelOrderRequestParams(request, paymentConfig);

            // 2. 子类实现的签名方法
            signRequest(reqParams, paymentConfig);

            // -----------------------------------第三部 发送请求-----------------------------------
            JSONObject cancelOrderRes = executePaymentRequest(reqParams, paymentConfig);

            // 4. 验证返回报文的签名
            if (!verifyResponseSign(cancelOrderRes, paymentConfig)) {
                // Caught just below, so a reply with a bad signature yields the QUERY_ORDER_FAIL
                // code and processCancelOrderResponse is skipped.
                throw new PaymentException(PaymentStatus.VERIFY_SIGN_FAIL.getCode(),
                        PaymentStatus.VERIFY_SIGN_FAIL.getMessage(), request.toString());
            }

            // 5. 处理返回结果
            processCancelOrderResponse(response, request, cancelOrderRes);

        } catch (Exception e) {
            LOGGER.error("订单撤销失败: 请求报文={}, 异常信息={}", request, e.getMessage());
            // Cancellation failures reuse the QUERY_ORDER_FAIL code and message, the same pair the
            // status query uses, so the code alone does not tell which operation failed.
            response.setCode(PaymentStatus.QUERY_ORDER_FAIL.getCode());
            response.setMessage(PaymentStatus.QUERY_ORDER_FAIL.getMessage());
            try {
                response.setRequestJson(PaymentUtils.toJson(request));
            } catch (Exception jsonEx) {
                LOGGER.warn("转换请求为JSON失败，使用空JSON对象: {}", jsonEx.getMessage());
                response.setRequestJson(new JSONObject());
            }
        }

        // The return value of processCancelOrderResponse is discarded; the caller gets the object
        // created at the top of this method.
        return response;
    }

    /**
     * Not final, unlike cancel and the refund query, so a subclass may replace the refund sequence
     * wholesale.
     */
    @Override
    public RefundPaymentResponse refundPayment(RefundPaymentRequest request, JSONObject paymentConfig) {
        LOGGER.info("开始执行订单退款请求！");
        RefundPaymentResponse response = new RefundPaymentResponse();

        try {
            // -----------------------------------第一步 创建支付参数对象并赋值-----------------------------------
            JSONObject reqParams = buildRefundOrderRequestParams(request, paymentConfig);

            // 2. 子类实现的签名方法
            signRequest(reqParams, paymentConfig);

            // -----------------------------------第三部 发送请求-----------------------------------
            JSONObject refundOrderRes = executePaymentRequest(reqParams, paymentConfig);

            // 4. 验证返回报文的签名
            if (!verifyResponseSign(refundOrderRes, paymentConfig)) {
                // Caught below. A refund reply that fails verification never reaches
                // processRefundOrderResponse and is reported as QUERY_ORDER_FAIL.
                throw new PaymentException(PaymentStatus.VERIFY_SIGN_FAIL.getCode(),
                        PaymentStatus.VERIFY_SIGN_FAIL.getMessage(), request.toString());
            }

            // 5. 处理返回结果
            processRefundOrderResponse(response, request, refundOrderRes);

        } catch (Exception e) {
            // Logged at error level, like payment and cancel; the two final operations further
            // down log their failures at warn level.
            LOGGER.error("订单退款失败: 请求报文={}, 异常信息={}", request, e.getMessage());
            // Refund failures also report QUERY_ORDER_FAIL, so the code does not separate a failed
            // refund from a failed status query.
            response.setCode(PaymentStatus.QUERY_ORDER_FAIL.getCode());
            response.setMessage(PaymentStatus.QUERY_ORDER_FAIL.getMessage());
            try {
                response.setRequestJson(PaymentUtils.toJson(request));
            } catch (Exception jsonEx) {
                LOGGER.warn("转换请求为JSON失败，使用空JSON对象: {}", jsonEx.getMessage());
                response.setRequestJson(new JSONObject());
            }
        }
        return response;
    }

    /**
     * Final, so the sequence is fixed; a subclass supplies only the parameter builder and the
     * reply processor for refund status.
     */
    @Override
    public final QueryRefundStatusResponse queryRefundStatus(QueryRefundStatusRequest request, JSONObject paymentConfig) {
        LOGGER.info("开始执行查询退款状态请求！");
        QueryRefundStatusResponse response = new QueryRefundStatusResponse();

        try {
            // -----------------------------------第一步 创建支付参数对象并赋值-----------------------------------
            JSONObject reqParams = buildQueryRefundStatusRequestParams(request, paymentConfig);

            // 2. 子类实现的签名方法
            signRequest(reqParams, paymentConfig);

            // -----------------------------------第三部 发送请求-----------------------------------
            JSONObject queryRefundStatusRes = executePaymentRequest(reqParams, paymentConfig);

            // 4. 验证返回报文的签名
            if (!verifyResponseSign(queryRefundStatusRes, paymentConfig)) {
                // The local catch turns this into QUERY_ORDER_FAIL on the response, and
                // processQueryRefundStatusResponse is skipped.
                throw new PaymentException(PaymentStatus.VERIFY_SIGN_FAIL.getCode(),
                        PaymentStatus.VERIFY_SIGN_FAIL.getMessage(), request.toString());
            }

            // 5. 处理返回结果
            processQueryRefundStatusResponse(response, request, queryRefundStatusRes);

        } catch (Exception e) {
            // Warn rather than error level; as elsewhere, only the exception message is recorded,
            // not the stack trace.
            LOGGER.warn("查询退款状态失败: 请求报文={},异常信息={}", request, e.getMessage());
            response.setCode(PaymentStatus.QUERY_ORDER_FAIL.getCode());
            response.setMessage(PaymentStatus.QUERY_ORDER_FAIL.getMessage());
            try {
                response.setRequestJson(PaymentUtils.toJson(request));
            } catch (Exception jsonEx) {
                LOGGER.warn("转换请求为JSON失败，使用空JSON对象: {}", jsonEx.getMessage());
                response.setRequestJson(new JSONObject());
            }
        }
        return response;
    }

    /**
     * Final, with the same sequence. Whatever the reconciliation reply carries reaches the
     * response only through processDownloadReconciliationFileResponse, which runs after the
     * signature check passes.
     */
    @Override
    public final DownloadReconciliationFileResponse downloadReconciliationFile(DownloadReconciliationFileRequest request, JSONObject paymentConfig) {
        LOGGER.info("开始下载对账文件...");
        DownloadReconciliationFileResponse response = new DownloadReconciliationFileResponse();

        try {
            // -----------------------------------第一步 创建支付参数对象并赋值-----------------------------------
            JSONObject reqParams = buildDownloadReconciliationFileRequestParams(request, paymentConfig);

            // 2. 子类实现的签名方法
            signRequest(reqParams, paymentConfig);

            // -----------------------------------第三部 发送请求-----------------------------------
            JSONObject reconciliationFileRes = executePaymentRequest(reqParams, paymentConfig);

            // 4. 验证返回报文的签名
            if (!verifyResponseSign(reconciliationFileRes, paymentConfig)) {
                // Caught below and reported as RECONCILE_FILE_FAIL; apart from PAY_FAIL, this is
                // the only failure code here that belongs to a single operation.
                throw new PaymentException(PaymentStatus.VERIFY_SIGN_FAIL.getCode(),
                        PaymentStatus.VERIFY_SIGN_FAIL.getMessage(), request.toString());
            }

            // 5. 处理返回结果
            processDownloadReconciliationFileResponse(response, request, reconciliationFileRes);

        } catch (Exception e) {
            LOGGER.warn("下载对账文件失败: 请求报文={},异常信息={}", request, e.getMessage());
            // RECONCILE_FILE_FAIL replaces any code the process hook set before it failed, while
            // the fields it already wrote stay in place.
            response.setCode(PaymentStatus.RECONCILE_FILE_FAIL.getCode());
            response.setMessage(PaymentStatus.RECONCILE_FILE_FAIL.getMessage());
            try {
                response.setRequestJson(PaymentUtils.toJson(request));
            } catch (Exception jsonEx) {
                LOGGER.warn("转换请求为JSON失败，使用空JSON对象: {}", jsonEx.getMessage());
                response.setRequestJson(new JSONObject());
            }
        }
        // Like the other five operations, this returns the response in both outcomes. A caller
        // must inspect the code to tell success from failure, and on success that code is whatever
        // the subclass set.
        return response;
    }

    /**
     * 构建支付订单请求参数
     * <p>子类实现具体支付渠道的参数构建逻辑
     *
     * @param request 支付订单请求对象
     * @param paymentConfig 支付配置信息（包含商户号、密钥等）
     * @return 构建好的JSON格式请求参数
     */
    protected abstract JSONObject buildPayOrderRequestParams(PaymentOrderRequest request, JSONObject paymentConfig);

    /**
     * 处理支付订单响应结果
     * <p>子类实现具体支付渠道的响应结果处理逻辑
     *
     * @param response 预设的支付订单响应对象
     * @param request 支付订单请求对象
     * @param payOrderRes 渠道返回的原始响应JSON
     * @param paymentConfig 支付配置信息
     * @return 处理后的支付订单响应对象
     */
    protected abstract PaymentOrderResponse processPayOrderResponse(PaymentOrderResponse response, PaymentOrderRequest request,
                                                                    JSONObject payOrderRes, JSONObject paymentConfig);

    /**
     * 构建查询支付状态请求参数
     * <p>子类实现具体支付渠道的参数构建逻辑
     *
     * @param request 查询支付状态请求对象
     * @param paymentConfig 支付配置信息（包含商户号、密钥等）
     * @return 构建好的JSON格式请求参数
     */
    protected abstract JSONObject buildQueryPaymentStatusRequestParams(QueryPaymentStatusRequest request, JSONObject paymentConfig);

    /**
     * 处理查询支付状态响应结果
     * <p>子类实现具体支付渠道的响应结果处理逻辑
     *
     * @param response 预设的支付状态查询响应对象
     * @param request 查询支付状态请求对象
     * @param queryPaymentRes 渠道返回的原始响应JSON
     * @return 处理后的支付状态查询响应对象
     */
    protected abstract QueryPaymentStatusResponse processQueryPaymentStatusResponse(QueryPaymentStatusResponse response, QueryPaymentStatusRequest request,
                                                                                    JSONObject queryPaymentRes);

    /**
     * 构建撤单请求参数
     * <p>子类实现具体支付渠道的参数构建逻辑
     *
     * @param request 撤单请求对象
     * @param paymentConfig 支付配置信息（包含商户号、密钥等）
     * @return 构建好的JSON格式请求参数
     */
    protected abstract JSONObject buildCancelOrderRequestParams(CancelPaymentRequest request, JSONObject paymentConfig);

    /**
     * 处理撤单响应结果
     * <p>子类实现具体支付渠道的响应结果处理逻辑
     *
     * @param response 预设的撤单响应对象
     * @param request 撤单请求对象
     * @param cancelOrderRes 渠道返回的原始响应JSON
     * @return 处理后的撤单响应对象
     */
    protected abstract CancelPaymentResponse processCancelOrderResponse(CancelPaymentResponse response, CancelPaymentRequest request,
                                                                        JSONObject cancelOrderRes);

    /**
     * 构建退款请求参数
     * <p>子类实现具体支付渠道的参数构建逻辑
     *
     * @param request 退款请求对象
     * @param paymentConfig 支付配置信息（包含商户号、密钥等）
     * @return 构建好的JSON格式请求参数
     */
    protected abstract JSONObject buildRefundOrderRequestParams(RefundPaymentRequest request, JSONObject paymentConfig);

    /**
     * 处理退款响应结果
     * <p>子类实现具体支付渠道的响应结果处理逻辑
     *
     * @param response 预设的退款响应对象
     * @param request 退款请求对象
     * @param refundOrderRes 渠道返回的原始响应JSON
     * @return 处理后的退款响应对象
     */
    protected abstract RefundPaymentResponse processRefundOrderResponse(RefundPaymentResponse response, RefundPaymentRequest request,
                                                                        JSONObject refundOrderRes);

    /**
     * 构建查询退款状态请求参数
     * <p>子类实现具体支付渠道的参数构建逻辑
     *
     * @param request 查询退款状态请求对象
     * @param paymentConfig 支付配置信息（包含商户号、密钥等）
     * @return 构建好的JSON格式请求参数
     */
    protected abstract JSONObject buildQueryRefundStatusRequestParams(QueryRefundStatusRequest request, JSONObject paymentConfig);

    /**
     * 处理查询退款状态响应结果
     * <p>子类实现具体支付渠道的响应结果处理逻辑
     *
     * @param response 预设的退款状态查询响应对象
     * @param request 查询退款状态请求对象
     * @param queryRefundStatusRes 渠道返回的原始响应JSON
     * @return 处理后的退款状态查询响应对象
     */
    protected abstract QueryRefundStatusResponse processQueryRefundStatusResponse(QueryRefundStatusResponse response, QueryRefundStatusRequest request,
                                                                        JSONObject queryRefundStatusRes);
    /**
     * 请求签名逻辑
     * <p>子类实现具体支付渠道的签名算法
     *
     * @param reqParams 待签名的请求参数
     * @param paymentConfig 支付配置信息（包含商户密钥等）
     */
    protected abstract void signRequest(JSONObject reqParams, JSONObject paymentConfig);

    /**
     * 执行支付请求
     * <p>子类实现具体的HTTP请求发送逻辑
     *
     * @param reqParams 请求参数
     * @param paymentConfig 支付配置信息（包含接口地址等）
     * @return 渠道返回的响应结果
     */
    protected abstract JSONObject executePaymentRequest(JSONObject reqParams, JSONObject paymentConfig);

    /**
     * 响应签名验证
     * <p>子类实现具体支付渠道的签名验证逻辑
     *
     * @param responseJson 待验证的响应结果
     * @param paymentConfig 支付配置信息（包含商户密钥等）
     * @return 签名是否验证通过（true-通过，false-失败）
     */
    protected abstract boolean verifyResponseSign(JSONObject responseJson, JSONObject paymentConfig);

    /**
     * 构建下载对账请求参数
     * <p>子类实现具体支付渠道的参数构建逻辑
     *
     * @param request 下载对账请求对象
     * @param paymentConfig 支付配置信息（包含商户号、密钥等）
     * @return 构建好的JSON格式请求参数
     */
    protected abstract JSONObject buildDownloadReconciliationFileRequestParams(DownloadReconciliationFileRequest request, JSONObject paymentConfig);

    /**
     * 处理下载对账响应结果
     * <p>子类实现具体支付渠道的响应结果处理逻辑
     *
     * @param response 下载对账响应对象
     * @param request 下载对账请求对象
     * @param reconciliationFileRes 渠道返回的原始响应JSON
     * @return 处理后的下载对账响应对象
     */
    protected abstract DownloadReconciliationFileResponse processDownloadReconciliationFileResponse(DownloadReconciliationFileResponse response, DownloadReconciliationFileRequest request,
                                                                                             JSONObject reconciliationFileRes);
}
