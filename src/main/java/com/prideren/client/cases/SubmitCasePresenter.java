/*
 * Loads a page of a user's cases from the server and hands it to the view. loadData posts a signed
 * form on an IO thread, parses the JSON reply into a CaseBean and delivers it on the main thread,
 * to showData for a first load or showMore when loading more. On any failure the view receives
 * null through the same path. The constructor registers itself with the view through setPresenter.
 */
package com.prideren.client.cases;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.prideren.client.entity.CaseBean;
import com.prideren.client.network.OkHttpClientManager;
import com.prideren.client.utils.SignUtil;
import com.squareup.okhttp.Response;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class SubmitCasePresenter implements SubmitCaseContract.Presenter<SubmitCaseActivity> {

    private Context mContext;
    private SubmitCaseContract.View mView;

    public SubmitCasePresenter(Context mContext, SubmitCaseContract.View mView) {
        this.mContext = mContext;
        this.mView = mView;
        mView.setPresenter(this);
    }

    @Override
    public void loadData(final int page, final int pageSize, final String userId, final boolean isLoadMore) {

        Observable.create(new Observable.OnSubscribe<CaseBean>() {
            @Override
            public void call(Subscriber<? super CaseBean> subscriber) {
                try {
                    // Blocking network call; it runs on the IO scheduler chosen by subscribeOn
                    // below.
                    Response response = OkHttpClientManager.postSafe("http://api.interface.example/health/UpLoadDiseaseList.aspx", encoding(userId, page, pageSize));
                    String json = response.body().string();
                    // A reply that does not parse as CaseBean throws, and the error reaches
                    // onError.
                    CaseBean caseBean = new Gson().fromJson(json, CaseBean.class);
                    subscriber.onNext(caseBean);
                    subscriber.onCompleted();

                    Log.d("TAG", "loadData: " + json);
                } catch (Exception e) {
                    subscriber.onError(e);
                }
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<CaseBean>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                // the view gets no data, and stops waiting for it
                e.printStackTrace();
                // Routes null to showData or showMore according to isLoadMore, so each view method
                // must accept null.
                onNext(null);
            }

            @Override
            public void onNext(CaseBean caseBean) {
                if (!isLoadMore) {
                    mView.showData(caseBean);
                } else {
                    mView.showMore(caseBean);
                }
            }
        });

    }

    /**
     * For example userId "u1", page 0 and pageSize 10 give "startIndex=0&count=10&userid=u1", and
     * the string from SignUtil.getSin is appended unchanged. The page number is sent as
     * startIndex.
     */
    private String encoding(String userId, int page, int pageSize) {

        StringBuffer sb = new StringBuffer();
        sb.append("startIndex=" + page);
        sb.append("&");
        sb.append("count=" + pageSize);
        sb.append("&");
        sb.append("userid=" + userId);
        String sin = SignUtil.getSin();
        return sb.toString() + sin;
    }
}
