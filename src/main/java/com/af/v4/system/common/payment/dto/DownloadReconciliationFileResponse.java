package com.af.v4.system.common.payment.dto;

/**
 * @program: V4
 * @description: 下载对账文件响应
 **/
public class DownloadReconciliationFileResponse extends BasePaymentResponse {
}
