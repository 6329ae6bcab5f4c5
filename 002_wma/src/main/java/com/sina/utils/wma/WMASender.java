package com.sina.utils.wma;

import java.io.IOException;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * <code>WMASender</code> WMA短信发送接口.
 * 代码实际短信发送由独立线程处理，用户使用不需要调用起线程代码。
 * 同一时间只能有一条短信在发送，addSendMsg返回false时需稍后重试。
 */
public class WMASender implements Runnable {

    private WMANotify listener = null;
    private String port;                //端口号
    private String protocol;    //网关 sms://
    private String number;              //接收人号码
    private String message;             //短信内容
    private boolean Sending = false;
    private Thread thread = null;
    /**
     * 打开默认连接
     * @throws ClassNotFoundException 设备不支持WMA
     */
    public WMASender() throws ClassNotFoundException{
        // This only checks that the WMA classes can be loaded, so a device without WMA fails here
        // before any thread starts.
        Class.forName("javax.wireless.messaging.Message");
        listener = null;
        // The thread field is always null in a new object, so each instance starts exactly one
        // sending thread.
        if(thread == null){
            thread = new Thread(this);
            thread.start();
        }
    }
    
    /**
     * 带通知的连接信息
     * @param listener 短信发送通知接口
     * @throws ClassNotFoundException 设备不支持WMA
     */
    public WMASender(WMANotify listener) throws ClassNotFoundException{
        Class.forName("javax.wireless.messaging.Message");
        this.listener = listener;
        if(thread == null){
            thread = new Thread(this);
            thread.start();
        }
    }
    /**
     * 设置发送信息的网关协议
     * @param protocol 短信网关协议sms://
     */
    public synchronized void setConnection(String protocol){
        this.protocol = protocol;
    }
    /**
     * 添加一条待发短信
     * @param number 短信接收者手机号码
     * @param message 短信内容
     * @param port 端口号，可为null
     * @return 当发现WMASend有短信正在发送时，返回false
     */
    public synchronized boolean addSendMsg(String number,String message,String port){
        // The single pending slot holds one message at a time; while Sending is true, the fields
        // stay unchanged and the caller must retry later.
        if (!Sending){
            this.number = number;
            this.message = message;
            Sending = true;
            this.port = port;
            // This is Object.notify(), which wakes the sender thread waiting in run().
            notify();
            return true;
        }
        return false;
    }
    /**
     * 发送信息
     * 1,+86开头的收件人电话号码去掉+86
     * 2,其他收件人电话号码一律去掉+字符
     */
    public void run() {
        // sending loop
        while(true){
            synchronized (this) {
                while(!Sending){
                    try{
                        // The lock is released while waiting, which lets addSendMsg run and fill
                        // the pending fields; an interrupt with nothing pending waits again.
                        wait();
                    }catch(Exception e){}
                }
            }
            MessageConnection c = null;
            String phone = null;
            int nlen = number.length();
            // For example, "+8613800000000" becomes "13800000000" and "+4412345" becomes
            // "4412345".
            if(nlen >= 3 && number.substring(0, 3).equals("+86")){
                phone = number.substring(3);
            }else{
                if(nlen >= 1 && number.substring(0,1).equals("+")){
                    phone = number.substring(1);
                }else{
                    phone = number;
                }
            }
            try {
                String address;
                if(port != null){
                    address = protocol + phone +":"+port;
                }else{
                    address = protocol + phone;
                }
                boolean sendOk = false;
                try {
                    c = (MessageConnection) Connector.open(address);
                    TextMessage msg = (TextMessage) c.newMessage(MessageConnection.TEXT_MESSAGE);
                    msg.setAddress(address);
                    msg.setPayloadText(message);
                    c.send(msg);
                    sendOk = true;
                } catch (Exception e) {
                    System.out.println(e.getMessage());
                } finally {
                    // The lock is not held while sending, so addSendMsg returns false at once. It
                    // is held again from here until the flag is cleared, so a caller told the
                    // result through the callback can add the next message at once.
                    synchronized (this) {
                        try {
                            if(c != null){
                                c.close();
                            }
                            // This runs after close() in both the success and failure cases, so
                            // the callback fires exactly once per attempt unless close() throws.
                            if(listener != null)
                                listener.NotifyWMAResult(phone,message,port,sendOk);
                        } finally {
                            Sending = false;
                        }
                    }
                }
          
            } catch (IOException e) {
                System.out.println(e.getMessage());
            }  catch (Exception e){
                System.out.println(e.getMessage());
                
            }
        }
    }
}
