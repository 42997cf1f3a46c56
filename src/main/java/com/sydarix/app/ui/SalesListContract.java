/*
 * Declares how the sales list screen and its presenter talk to each other. The view shows sales
 * grouped by a String key in a HashMap with a list of those keys, a total, progress, a delete
 * confirmation with undo, and load errors. The presenter edits and deletes sales and exposes its
 * batch id and repository. The nested listeners carry per-item edit and delete actions and
 * list-level events.
 */
package com.sydarix.app.ui;

import com.sydarix.app.data.models.Sale;
import com.sydarix.app.data.repository.SalesRepository;
import com.sydarix.app.fragments.BaseView;
import com.sydarix.app.presenters.BasePresenter;

import java.util.HashMap;
import java.util.List;

public interface SalesListContract {
    interface View extends BaseView<Presenter> {
        /**
         * Requires a concrete HashMap rather than a Map, with the list of String keys passed
         * alongside it.
         */
        void showSales(List<String> salesDates, HashMap<String, List<Sale>> sales);

        void showSalesProgress(boolean active);

        void showForm(String batchId);

        void showNoSales();

        void showTotalSales(String sales);

        void showSuccessfullySavedMessage();

        /**
         * Carries how long to offer the undo, while SalesItemInteractionListener.onDelete passes
         * only the sale.
         */
        void showConfirmDelete(Sale sale, int mills);

        void showDeleteUndoItem(Sale sale);

        void showLoadingSalesError(String error);

        void applyPermissions(String permissions);

        interface SalesItemInteractionListener {
            void onEdit(Sale sale);

            void onDelete(Sale sale);
        }

        interface ListInteractionListener {
            void showProgress(boolean active);

            void showEmpty(boolean show);

            void showTotal(String total);

            void showForm(String batchId);

            void applyPermissions(String permissions);
        }
    }

    interface Presenter extends BasePresenter {
        /**
         * Takes two int codes that the presenter receives from the caller as a result.
         */
        void result(int i, int resultCode);

        void editSale(Sale sale);

        void delete(Sale sale);

        /**
         * Gives callers direct access to the repository that the presenter works with.
         */
        SalesRepository getRepository();

        String getBatchId();

        /**
         * Declares delete and deleteSale as two separate operations, both taking a Sale.
         */
        void deleteSale(Sale sale);
    }
}
