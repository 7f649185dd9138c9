/*
 * Adds a dcId field, settable but with no getter, to BaseApiReport.
 */
package com.talrinor.rediscluster.cc;

import com.talrinor.rediscluster.cc.base.BaseApiReport;

public class KeepAliveApiReport extends BaseApiReport {
    private Integer dcId;

    public void setDcId(Integer dcId) {
        this.dcId = dcId;
    }

}
