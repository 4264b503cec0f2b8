/*
 * Wraps a single Bridge and forwards each public call straight to its native method, returning the
 * native int status or Buffer unchanged. Every method on an instance shares that one Bridge, so
 * any state the native side keeps is reached through it. The class and its public methods are
 * final, so subclasses cannot override this forwarding.
 */
package com.samsung.security.spc;

import com.samsung.security.client.jni.Bridge;
import com.samsung.security.client.jni.Buffer;

public final class SpcSession {

    /**
     * Created with the session object; the native methods are instance methods, so all calls go
     * through this field.
     */
    private Bridge bridge = new Bridge();

    private void destroyContext(){
        this.bridge.destroySPCContext();
    }
    
    private void clearSessionContext(){
        this.bridge.clearSPCSessionContext();
    }

    public final int initContext(String serverPrivPath,String serverPubPath) {
        return this.bridge.initSPCContext(serverPrivPath,serverPubPath);
    }
    
    public final int parseClientAck(byte[] data, int len){
        return this.bridge.parseClientAck(data, len);
    }
    
    public final Buffer createServerHello(){
        return this.bridge.generateServerHello();
    }
    
    public final Buffer createRecordMsg(String msg){
        return this.bridge.generateRecordMsg(msg);
    }
    
    public final int parseClientHello(byte[] data, int len) {
        return this.bridge.parseClientHello(data, len);
    }
    
    public final Buffer createServerAck(){
        return this.bridge.generateServerAck();
    }
    
    public final Buffer parseRecordMsg(byte[] data, int len){
        return this.bridge.parseRecordMsg(data, len);
    }
    
}
