/*
 * Generic single-method listener that receives one result value of type E.
 */
package dn.library.utility.task;

public interface CallBack<E> {

    void onResponse(E obj);
}
