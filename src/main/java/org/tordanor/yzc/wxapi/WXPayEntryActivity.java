package org.tordanor.yzc.wxapi;

/**
 * 微信支付相应的操作
 */
public class WXPayEntryActivity extends EntryActivity {

}
