/*
 * Declares how the expense list screen and its presenter talk to each other. The view shows
 * expenses grouped by a String key with a list of those keys, a total, progress, a delete
 * confirmation with undo, and load errors. The presenter loads, edits and deletes expenses and
 * reports the batch it belongs to. The nested listeners carry list-level events and per-item edit
 * and delete actions.
 */
package com.sydarix.app.ui;

import com.sydarix.app.data.models.Expense;
import com.sydarix.app.fragments.BaseView;
import com.sydarix.app.presenters.BasePresenter;

import java.util.List;
import java.util.Map;

public interface ExpensesListContract {

    interface View extends BaseView<Presenter> {

        /**
         * Takes a list of String keys alongside a map from each key to its expenses, so the
         * grouping arrives already built.
         */
        void showCategorisedExpenses(List<String> categories, Map<String, List<Expense>> expenses);

        void showExpenseProgress(boolean active);

        void showForm(String batchId);

        void showNoExpenses();

        void showTotalExpenses(String totalExpenses);

        void showConfirmDelete(Expense expense, int mills);

        void showDeleteUndoItem(Expense expense);

        void showSuccessfullySavedMessage();

        void showLoadingExpenseError(String message);

        void applyPermissions(String permissions);

        interface ListInteractionListener {
            void showProgress(boolean active);

            void showEmpty(boolean show);

            void showTotal(String total);

            void showForm(String batchId);

            void applyPermissions(String permissions);
        }

        /**
         * onDelete here takes only the expense, while showConfirmDelete also carries a duration.
         */
        interface ExpenseItemInteraction {
            void onEdit(Expense expense);

            void onDelete(Expense expense);
        }
    }

    interface Presenter extends BasePresenter {

        /**
         * Two separate flags: forceUpdate is passed as a load option, and updateUI is passed as a
         * view-refresh option.
         */
        void loadExpense(boolean forceUpdate, boolean updateUI);

        /**
         * Takes two int codes that the presenter receives from the caller as a result.
         */
        void result(int i, int resultCode);

        void editExpense(Expense expense);

        void delete(Expense expense);

        /**
         * Declares delete and deleteExpense as two separate operations, both taking an Expense.
         */
        void deleteExpense(Expense expense);

        String getBatchId();
    }
}
