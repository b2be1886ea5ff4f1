/*
 * Exception carrying an integer error code for XMPP failures. It is built either from a code,
 * whose message getDefault picks, or by wrapping a Smack XMPPException. When wrapping, it copies
 * the exception's message and, if an XMPPError is attached, that error's code.
 */
package com.valravik.xmpp;

import org.jivesoftware.smack.XMPPException;

public class TnXmppException extends Exception {

    public static int DEFAULT_ERROR = 30000;
    public static int NETWORK_NO_AVALIABLE = 60001;
    public static int XMPP_SERVER_NO_CONNECT = 60002;
    public static int OTHER_USER_LOGINED = 60003;

    /**
     * Stays 0 when the wrapped XMPPException carries no XMPPError.
     */
    private int code = 0;

    public TnXmppException(int code) {
        super(getDefault(code));
        this.code = code;
    }
    public TnXmppException(XMPPException ex) {
        super(ex.getMessage());
        if(ex.getXMPPError()!=null){
            code = ex.getXMPPError().getCode();
        }
    }
    public int getCode(){
        return code;
    }

    private static String getDefault(int code){
        switch(code){
            case 60001:
                return "the mobile network can not avaliable.";
            case 60002:
                return "the xmpp server didn't connect now.";
            case 60003:
                return "your account is in other place logined.";
        }
        // Any other code, including DEFAULT_ERROR, gets this generic message.
        return "the xmmp has error, please check it.";
    }
}
