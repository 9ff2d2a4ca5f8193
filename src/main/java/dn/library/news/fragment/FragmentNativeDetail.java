package dn.library.news.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import dn.library.news.ArticleManager;
import dn.library.news.R;
import dn.library.news.model.IArticleDetail;
import dn.library.news.model.IRequestAction;
import dn.library.news.view.NativeView;

public class FragmentNativeDetail extends Fragment{

    private ArticleManager      mArticleManager;
    private IArticleDetail      mArticleDetail;
    private IRequestAction      mRequestAction;

    private int                 mIndex;
    private NativeView          mNativeView;

    public void setArticleManager(ArticleManager inArticleManager) {
        this.mArticleManager = inArticleManager;
    }

    public void setRequestAction(IRequestAction requestAction) {
        this.mRequestAction = requestAction;
    }

    public void setIndex(int mIndex) {
        this.mIndex = mIndex;
    }

    public FragmentNativeDetail() {
        super();
    }

    /**
     * Dependencies go through setters. Only the index also goes into the argument Bundle, so a
     * page the system recreates keeps it; manager and request action exist only on this instance.
     */
    public static FragmentNativeDetail newInstance(ArticleManager inArticleManager, int inIndex, IRequestAction inRequestAction) {
        FragmentNativeDetail fragment = new FragmentNativeDetail();
        fragment.setRequestAction(inRequestAction);
        fragment.setIndex(inIndex);
        fragment.setArticleManager(inArticleManager);

        Bundle args = new Bundle();
        args.putInt("index", inIndex);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null)
            mIndex = getArguments().getInt("index", mIndex);
    }

    /**
     * Valid only after onCreateView has assigned mNativeView.
     */
    public void updateSize() {
        mNativeView.updateSize();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_native_detail, container, false);
        mNativeView = (NativeView) rootView.findViewById(R.id.nativeView);
        // The refresh listener the request action returns is bound to this page's index. A page
        // the system recreated has no request action; the adapter's initItems still fills it.
        if (mRequestAction != null)
            mNativeView.setRefreshListener(mRequestAction.requestArticle(mIndex));
        // Tagging the view with its index lets callers match it to its page by tag.
        mNativeView.setTag(mIndex);
        return rootView;
    }

    /**
     * Releases the native view, then detaches it from its parent if it is still attached.
     */
    public void release() {
        mNativeView.release();
        if (mNativeView.getParent() != null) {
            ((ViewGroup) mNativeView.getParent()).removeView(mNativeView);
        }
        System.gc();
        Runtime.getRuntime().gc();
        Runtime.getRuntime().freeMemory();
    }
}
