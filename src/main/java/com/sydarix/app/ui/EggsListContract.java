/*
 * Declares how the eggs list screen and its presenter talk to each other. The presenter loads Eggs
 * records, opens them for editing and deletes them, and the view shows the list, a total, a
 * loading indicator and a delete confirmation. Two nested listeners carry list-level events
 * (progress, empty state, total, form requests, permissions) and row-level edit and delete
 * actions.
 */
package com.sydarix.app.ui;

import com.sydarix.app.data.models.Eggs;
import com.sydarix.app.fragments.BaseView;
import com.sydarix.app.presenters.BasePresenter;

import java.util.List;

public interface EggsListContract {

    interface Presenter extends BasePresenter {

        void result(int requestCode, int resultCode);

        void edit(Eggs eggs);

        void delete(Eggs eggs);

        void deleteEggs(Eggs eggs);

        /**
         * forceUpdate is passed by the caller to choose how the presenter loads the records.
         */
        void loadEggs(boolean forceUpdate);
    }

    interface View extends BaseView<Presenter> {

        void setLoadingIndicator(boolean active);

        void showEggs(List<Eggs> eggs);

        void showNoEggs();

        void showEdit(String eggsId);

        void showTotalEggs(String total);

        void showSuccessfullySavedMessage();

        /**
         * Takes the record together with an int mills value, while the row listener's onDelete
         * passes a list position instead.
         */
        void showConfirmDelete(Eggs eggs, int mills);

        void applyPermissions(String permissions);

        /**
         * Repeats the view's progress, total and permission calls as a separate interface, so the
         * list can report them to whatever object implements it.
         */
        interface ListInteractionListener {
            void showProgress(boolean active);

            void showEmpty(boolean show);

            void showTotal(String total);

            void showForm(String eggsId);

            void applyPermissions(String permissions);
        }

        interface EggsItemInteractionListener {
            void onEdit(Eggs eggs);

            void onDelete(Eggs eggs, int position);
        }
    }
}
