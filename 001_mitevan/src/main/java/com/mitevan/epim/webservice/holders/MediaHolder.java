/*
 * Wraps one Media in a JAX-RPC Holder so it can pass as an out or in-out parameter.
 */
package com.mitevan.epim.webservice.holders;

import com.mitevan.epim.webservice.Media;

import javax.xml.rpc.holders.Holder;

public final class MediaHolder implements Holder {


    /**
     * Leaves value null until assigned.
     */
    public MediaHolder() {
    }

    public MediaHolder(Media value) {
        this.value = value;
    }

    public Media value;
}
