/*
 * Pairs a presenter that loads pages of cases for a user with a view that shows the first page,
 * appends more pages and receives its presenter.
 */
package com.prideren.client.cases;

import com.prideren.client.entity.CaseBean;

import java.io.IOException;

public interface SubmitCaseContract {

    interface Presenter<View>{
        void loadData(int page,int pageSize,String userId,boolean isLoadMore) throws IOException;
    }

    interface  View<Presenter>{
        void showData(CaseBean caseBean);

        void showMore(CaseBean caseBean);

        void setPresenter(Presenter presenter);
    }
}
