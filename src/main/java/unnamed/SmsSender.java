/*
 * Sends a text message on a background thread and reports success or failure to a ShopScreen
 * listener. The constructor starts the worker, which waits on this object's monitor until pending
 * is set. It then builds the address from prefix, phoneNumber and an optional suffix, sends
 * messageText through the wireless messaging API, and clears pending to wait again.
 */
package unnamed;

import java.io.IOException;

import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import javax.microedition.io.Connector;

public final class SmsSender implements Runnable {  
    private ShopScreen listener = null;
    /**
     * 端口号
     */
    private String suffix;
    /**
     * 号码前缀
     */
    public String prefix;
    /**
     * 目标号码
     */
    private String phoneNumber;
    /**
     * 发送的文本
     */
    private String messageText;
    
    private boolean pending=false;
    
    private Thread worker=null;

    public SmsSender() throws ClassNotFoundException {

        // Class.forName throws ClassNotFoundException when the messaging API is absent, so
        // construction fails before any thread starts.
        Class.forName("javax.wireless.messaging.Message");
        this.listener = null;
        if(worker==null){
        worker=new Thread(this);
        worker.start();
        }
    }

    public SmsSender(ShopScreen objListener) throws ClassNotFoundException {
        Class.forName("javax.wireless.messaging.Message");
        this.listener = objListener;
        if(worker==null){
        worker=new Thread(this);
        worker.start();
        }
    }

    public final void run() {
    	while(true){
    		 // The lock is held for the whole send; wait releases it while idle. If pending is
    		 // already set, the wait is skipped.
    		 synchronized(this) {
            if(!pending){
                try{
                    wait();
                }catch(Exception e){}
            }
            String strAddress = "";
            String strNumber = phoneNumber;
            // Strips a leading "+86", or else a lone "+", e.g. "+8612345" becomes "12345".
            if (strNumber.length()>=3&&strNumber.substring(0, 3).equals("+86")) {
                strNumber = strNumber.substring(3);
            } else if (strNumber.length()>=1&&strNumber.substring(0, 1).equals("+")) {
                strNumber = strNumber.substring(1);
            }
            MessageConnection conn = null;
            try {
                if (suffix != null)
                {
                    // suffix is appended after a colon as the port; without it the address is
                    // prefix plus number.
                    strAddress = prefix+strNumber + ":" + suffix;
                }
                else
                {
                    strAddress = prefix+strNumber;
                }
               
                TextMessage textmsg=null;
                // 仅在发送成功后置为 true
                boolean sent = false;
                try {
                    conn = (MessageConnection)Connector.open(strAddress);		            	 
                    textmsg = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);
                    textmsg.setAddress(strAddress);
                    textmsg.setPayloadText(messageText);
                    conn.send(textmsg);
                    sent = true;
                }catch(Exception e){
                	System.out.println(e.getMessage());
                }finally{
                	// The listener is told the result even if opening or sending failed; sent
                	// stays false then.
                	if (conn != null)
                      conn.close();
                    if (listener != null)
                    {
                        listener.onPurchaseResult(sent);
                    }
                }
            } catch (IOException e) {
            	System.out.println(e.getMessage());
            } catch (Exception ex) {
            	System.out.println(ex.getMessage());
            } finally {
                // Clearing pending makes the next loop pass wait for the next request.
                pending=false;
            }
    		 }
    	}
        
    }
}
