package dn.library.utility.task;

/**
 * onRunning runs on the background thread, onFinished on the UI thread.
 */
public interface ITaskListener {
    void onRunning();
    void onFinished();
}
