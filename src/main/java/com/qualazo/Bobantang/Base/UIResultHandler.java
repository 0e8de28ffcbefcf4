/*
 * Hands a result from any thread to onResult on the main thread: notifyResult wraps the data in a
 * Message for a Handler bound to the main Looper, whose handleMessage calls back into the owning
 * UIResultHandler.
 */
package com.qualazo.Bobantang.Base;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

public abstract class UIResultHandler<E> {
    public static final int NOTIFY_RESULT=1;
    public UIHandler<E> euiHandler =new UIHandler<>(this);
    public void notifyResult(E data){
        Message msg= euiHandler.obtainMessage();
        msg.what=NOTIFY_RESULT;
        msg.obj=data;
        euiHandler.sendMessage(msg);
    }

    public abstract void onResult(E data);

    public static class UIHandler<E> extends Handler{
        /**
         * Held weakly; once the owner is collected get() returns null, and the resulting exception
         * is caught and printed, so the result is dropped.
         */
        private WeakReference<UIResultHandler<E>> autoUIHandlerWeakReference;
        public UIHandler(UIResultHandler<E> resultHandler){
            super(Looper.getMainLooper());
            autoUIHandlerWeakReference=new WeakReference<>(resultHandler);
        }
        @Override
        public void handleMessage(Message msg) {
            if(msg.what==NOTIFY_RESULT){
                try {
                    autoUIHandlerWeakReference.get().onResult((E)msg.obj);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
    }
}
