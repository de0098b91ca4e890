/*
 * Hands out elements in bunches to remote callers: the constructor registers the iterator with the
 * RPC naming service under a uuid, with a timeout, and loads the first bunch at once. Each next
 * call replaces bunch and hasNext and returns the iterator itself.
 */
package com.caltenia.util;

import com.caltenia.xplatform.ToXMLStringDecorator;
import com.caltenia.xplatform.rpc.RPC;
import com.caltenia.xplatform.rpc.RPCNamingService;

import java.util.List;

public class RemoteIterator<T> {

    public String uuid;
    public T[] bunch;
    public boolean hasNext;
    private BunchIterator<T> it;
    private int bunchSize;

    public RemoteIterator(T[] A, int bunchSize, long timeout) {
        this(new BunchIterator<T>(A), bunchSize, timeout);
    }

    public RemoteIterator(List<T> list, T[] arrTemplate, int bunchSize, long timeout) {
        this(new BunchIterator<T>(list, arrTemplate), bunchSize, timeout);
    }

    public RemoteIterator(BunchIterator<T> it, int bunchSize, long timeout) {
        this.it = it;
        this.bunchSize = bunchSize;
        this.uuid = RPCNamingService.getInstance().put(this, timeout);
        this.next();
    }

    @RPC(permissions = {@RPC.Permission(name="FreePermission")})
    public final RemoteIterator<T> next() {

        if (it.hasNext()) {

            bunch = it.next(bunchSize);
            hasNext = it.hasNext();

        } else {

            hasNext = false;
            bunch = it.getArrayTemplate();

        }

        // Once exhausted, the iterator is unregistered and uuid is cleared, so the last bunch is
        // the final one reachable; this can already happen inside the constructor.
        if (!hasNext) {
            RPCNamingService.getInstance().remove(uuid);
            uuid = null;
        }

        return this;
    }

    public String toString() {
        return ToXMLStringDecorator.toString(this);
    }
}
