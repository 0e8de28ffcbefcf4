/*
 * Carries one int message code for a bus event; the code is fixed at construction.
 */
package com.qualazo.Bobantang.data.Bus;

public class BusEvent {
    private int msg;

    public BusEvent(int msg) {
        this.msg = msg;
    }

    public int getMsg(){
        return this.msg;
    }
}
