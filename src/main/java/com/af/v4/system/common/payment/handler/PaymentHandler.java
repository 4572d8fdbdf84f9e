package com.af.v4.system.common.payment.handler;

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

import org.json.JSONObject;

/**
 * @program: V4
 * @description: 支付处理接口
 **/
public interface PaymentHandler {

    /**
     * 支付方法，涉及的交易过程与各支付渠道相关
     *
     * @param request 支付请求对象，包含支付所需的必要信息
     * @param paymentConfig 支付配置信息，包含与支付渠道相关的参数
     * @return 返回支付操作的结果对象，包含支付处理的相关信息
     */
    PaymentOrderResponse paymentOrder(PaymentOrderRequest request, JSONObject paymentConfig);

    /**
     * 查询订单支付状态
     *
     * @param request 查询订单发送请求
     * @param paymentConfig 支付配置信息
     * @return 查询订单请求结果
     */
    QueryPaymentStatusResponse queryPaymentStatus(QueryPaymentStatusRequest request, JSONObject paymentConfig);

    /**
     * 撤销订单
     *
     * @param request 撤销订单请求
     * @param paymentConfig 支付配置信息
     * @return 撤销订单请求结果
     */
    CancelPaymentResponse cancelOrder(CancelPaymentRequest request, JSONObject paymentConfig);

    /**
     * 退款方法，处理退款请求，包括向支付渠道发送退款请求等操作
     *
     * @param request 退款请求对象，包含退款所需的必要信息
     * @param paymentConfig 支付配置信息，对应商户的支付渠道配置
     * @return 返回退款操作的结果对象，包含退款处理的相关信息
     */
    RefundPaymentResponse refundPayment(RefundPaymentRequest request, JSONObject paymentConfig);

    /**
     * 查询退款状态
     *
     * @param request 请求对象，包含退款状态查询所需的信息
     * @param paymentConfig 支付配置信息，对应商户的支付渠道配置
     * @return 返回查询退款状态操作的结果对象，包含退款状态查询的相关信息
     */
    QueryRefundStatusResponse queryRefundStatus(QueryRefundStatusRequest request, JSONObject paymentConfig);

    /**
     * 下载对账文件，处理对账文件下载请求，包括向支付渠道发送下载请求等操作
     *
     * @param request 对账文件下载请求对象，包含对账文件下载所需的必要信息
     * @param paymentConfig 支付配置信息，对应商户的支付渠道配置
     * @return 返回对账文件下载操作的结果对象，包含对账文件下载处理的相关信息
     */
    DownloadReconciliationFileResponse downloadReconciliationFile(DownloadReconciliationFileRequest request, JSONObject paymentConfig);
}
