package dn.library.news.model;

/**
 * Both methods hand back a Runnable for the article instead of running it.
 */
public interface IRequestAction {
    Runnable requestArticle(int articleId);
    public Runnable callBack(int articleId);
}
