/*
 * Keeps at most one pending callback per operation name and settles each one only once: success or
 * failure removes it, cancels its timeout and then invokes it. Registering a name that is still
 * pending first fails the old callback with CANCELED. A positive timeout arms a task on the main
 * looper that fails the callback with TIME_OUT.
 */
package com.teldero.tellspecnirscansdk;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Set;

public class CallbackHandler
{
    private Hashtable<String, Callback> callbacks;
    private Context context = null;

    public CallbackHandler (Context context){
        this.context = context;

        callbacks = new Hashtable<>();
    }

    public enum CALLBACK_ERROR{
        TIME_OUT,
        CANCELED,
        DISCONNECTED,
        RUNTIME
    }

    public static class Callback{
        /**
         * In milliseconds, and zero or less means no timeout. Example: new Callback(5000) is
         * failed with TIME_OUT after 5 s unless it is settled first.
         */
        public int timeout = 0;
        public Handler myTimeoutHandler = null;
        public void onError(CALLBACK_ERROR error, String detail){}
        public void onSuccess(){}

        public Callback(){}

        public Callback(int timeout){
            this.timeout = timeout;
        }
    }

    public Callback getCallback(final String name){
        return callbacks.get(name);
    }

    public void addCallback(final String name, Callback callback){

        failure(name, CALLBACK_ERROR.CANCELED, "");
        callbacks.put(name, callback);

        if(callback.timeout > 0) {
            callback.myTimeoutHandler = new Handler(context.getMainLooper());
            callback.myTimeoutHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    failure(name, CALLBACK_ERROR.TIME_OUT, "");
                }
            }, callback.timeout);
        }
    }

    public Callback removeCallback(String name){
        Callback c = getCallback(name);
        if(c != null && c.myTimeoutHandler != null){
            c.myTimeoutHandler.removeCallbacksAndMessages(null);
            c.myTimeoutHandler = null;
        }
        return callbacks.remove(name);
    }

    public void success(String name){
        Callback c = getCallback(name);
        if(c != null)
        {
            // Removed before it is invoked, so its timeout cannot fire afterwards and onSuccess
            // may register the same name again without cancelling itself.
            removeCallback(name);
            c.onSuccess();
        }
    }

    public void failure(String name, CALLBACK_ERROR error, String detail){
        Callback c = getCallback(name);
        if(c != null)
        {
            removeCallback(name);
            c.onError(error, detail);
        }
    }

    public void failureAll(CALLBACK_ERROR error, String detail){
        Set<String> keys = callbacks.keySet();
        // Iterate over a copy, since failure() removes entries from the table.
        for(String k:new ArrayList<>(keys)){
            failure(k, error, detail);
        }
    }
}
