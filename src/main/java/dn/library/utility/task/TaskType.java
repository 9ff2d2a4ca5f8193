package dn.library.utility.task;

/**
 * ONLINE_ONLY tasks run only while a network is available.
 */
public enum TaskType {
    NORMAL,
    ONLINE_ONLY
}
