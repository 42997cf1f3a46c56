/*
 * Declares how the sale entry form and its presenter talk to each other. SalesFormPresenter
 * implements the Presenter side. It uses isNew to choose between creating and updating a sale, and
 * it expands or collapses the form through toggleExpantion.
 */
package com.sydarix.app.ui;

import com.sydarix.app.fragments.BaseView;
import com.sydarix.app.presenters.BasePresenter;

public interface SalesFormContract {
    interface View extends BaseView<Presenter> {
        void setDate(String string);

        void setItem(String string);

        /**
         * setTotal is not called by SalesFormPresenter.
         */
        void setTotal(String string);

        void setRate(String string);

        void setQuantity(String string);

        void toggleExpantion(boolean shouldExpand);

        void showError();

        void clearInputs();

        void showExpenseList();

        interface FormInteractionListener {
            void onStartEditing();

            void onDoneEditing();
        }
    }

    interface Presenter extends BasePresenter {
        /**
         * Rate and quantity arrive already parsed as float and int, but the view's setters take
         * Strings.
         */
        void save(String date, String item, float rate, int qty);

        boolean isNew();

        void populate();

        void startEditing(String saleId);

        void stopEditing();
    }
}
