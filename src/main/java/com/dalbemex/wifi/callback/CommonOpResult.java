/*
 * Callback for an operation's outcome (success, ordinary failure or abnormal failure), with
 * CommonInfo as a loose holder of two ints and an object.
 */
package com.dalbemex.wifi.callback;

public interface CommonOpResult
{
    class CommonInfo{
        public int arg0;
        public int arg1;
        public Object obj;
    }
    public void onOpOK();
    public void onOpFailed();
    public void onOpAbnormalFailed();
}
