/*
 * Declares a pair of no-argument hooks, one for a start and one for a finish.
 */
package dn.library.utility.anim;

public interface CallBack {
    void onStarted();
    void onFinished();
}
