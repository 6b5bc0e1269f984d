// Stand-in for the SMS billing SDK's com.downjoy.j2me.smspack.util.SMSPackInfoVO, which no
// registry serves: a plain holder computed from the pack data. The fee number is the pack code,
// the fee text names the pack, channel and carrier, the title is the pack name, the count is the
// pack's message count; there is no free number (and so no free text), and no price in the pack
// data, so the unit price is 0.
package com.downjoy.j2me.smspack.util;

public class SMSPackInfoVO {
    private final String feeSMSNum;
    private final String feeSMSContent;
    private final String feeSMSTitle;
    private final int feeSMSCnt;

    SMSPackInfoVO(String packName, String packCode, String channel, String operator, int count) {
        feeSMSNum = packCode;
        feeSMSContent = packName + " " + channel + " " + operator;
        feeSMSTitle = packName;
        feeSMSCnt = count;
    }

    public String getFreeSMSNum() {
        return null;
    }

    public String getFreeSMSContent() {
        return null;
    }

    public String getFeeSMSNum() {
        return feeSMSNum;
    }

    public String getFeeSMSContent() {
        return feeSMSContent;
    }

    public int getFeeSMSCnt() {
        return feeSMSCnt;
    }

    public int getFeeSMSUnitPrice() {
        return 0;
    }

    public String getFeeSMSTitle() {
        return feeSMSTitle;
    }
}
