package com.sina.utils.wma;

/**
 * <code>WMANotify</code> WMA发送结果通知接口。
 */
public interface WMANotify {
    /**
     * 短信发送后的结果回调。
     * @param phone 短信接收号码
     * @param content 短信内容
     * @param port port of wma default null
     * @param result true：短信发送成功，false：短信发送失败
     */
    public void NotifyWMAResult(String phone,String content,String port,boolean result);
}
