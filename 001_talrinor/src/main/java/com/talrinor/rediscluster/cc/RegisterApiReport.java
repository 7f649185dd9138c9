/*
 * Adds a dc string field, settable but with no getter, to BaseApiReport.
 */
package com.talrinor.rediscluster.cc;

import com.talrinor.rediscluster.cc.base.BaseApiReport;

public class RegisterApiReport extends BaseApiReport {
    private String dc;

    public void setDc(String dc) {
        this.dc = dc;
    }
}
