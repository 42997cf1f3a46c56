/*
 * Declares how the expense entry form and its presenter talk to each other. The view fills and
 * clears the fields, shows one error setter per field, and expands or collapses itself. The
 * presenter saves, populates and switches between new and edited expenses by id. save takes a note
 * in addition to the fields the view can set.
 */
package com.sydarix.app.ui;

import com.sydarix.app.data.models.ExpenseCategory;
import com.sydarix.app.fragments.BaseView;
import com.sydarix.app.presenters.BasePresenter;

import java.util.List;

public interface ExpenseFormContract {

    interface View extends BaseView<Presenter> {
        void setCategory(String categories);

        /**
         * setCategories supplies the list of choices, while setCategory sets the current value
         * from a String.
         */
        void setCategories(List<ExpenseCategory> categories);

        void setDate(String date);

        void setDescription(String description);

        void setAmount(String amount);

        void clearInputs();

        void setDateError(String string);

        void setCategoryError(String string);

        void setAmountError(String string);

        void setDescriptionError(String string);

        void toggleExpansion(boolean shouldExpand);

        /**
         * Start and end events for editing, which an implementing object receives separately from
         * the presenter.
         */
        interface FormInteractionListener {
            void onStartEditing();

            void onDoneEditing();
        }
    }

    interface Presenter extends BasePresenter {
        void save(String category, String date, String description, float amount, String note);

        boolean isNew();

        void populate();

        void startEditing(String expenseId);

        void stopEditing();
    }
}
