/*
 * Carries the bill date for a reconciliation file download as a plain string with no format check
 * here; the tests pass an eight-digit date, and toString quotes it.
 */
package com.af.v4.system.common.payment.dto;

/**
 * @program: V4
 * @description: 下载对账文件请求
 **/
public class DownloadReconciliationFileRequest {

    /**
     * 对账日期
     */
    private String billDate;

    public String getBillDate() {
        return billDate;
    }

    public void setBillDate(String billDate) {
        this.billDate = billDate;
    }

    @Override
    public String toString() {
        return "DownloadReconciliationFileRequest{" +
                "billDate='" + billDate + '\'' +
                '}';
    }
}
