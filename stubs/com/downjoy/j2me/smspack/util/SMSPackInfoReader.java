// Stand-in for the SMS billing SDK's com.downjoy.j2me.smspack.util.SMSPackInfoReader, which no
// registry serves. It reads nothing and contacts nothing: the pack info is computed from the
// arguments alone (see SMSPackInfoVO). It decides nothing about payment.
package com.downjoy.j2me.smspack.util;

public class SMSPackInfoReader {
    public static SMSPackInfoVO getSMSPackInfo(String packName, String packCode, String channel,
            String operator, String count) {
        return new SMSPackInfoVO(packName, packCode, channel, operator, Integer.parseInt(count));
    }
}
