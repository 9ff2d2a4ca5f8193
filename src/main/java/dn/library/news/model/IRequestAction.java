/*
 * Hands out Runnables per index for requesting an article and for its callback.
 */
package dn.library.news.model;

public interface IRequestAction {
    Runnable requestArticle(int index);
    public Runnable callBack(int index);
}
