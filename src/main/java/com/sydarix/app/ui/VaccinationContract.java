/*
 * Declares how the vaccination screen and its presenter talk to each other. The view shows
 * vaccinations either as a flat list or grouped under Integer keys, along with totals, schedule
 * details, checks, progress, undo prompts and errors. The presenter loads, adds, edits, deletes
 * and saves vaccinations, and it sets or removes the batch's schedule. It also adds vaccinations
 * to, or removes them from, its complete set. The nested listeners carry per-item edit and delete
 * actions, check toggles, and list-level form, edit and FAB-hiding requests.
 */
package com.sydarix.app.ui;

import com.sydarix.app.data.BaseDataSource;
import com.sydarix.app.data.models.Vaccination;
import com.sydarix.app.data.models.VaccinationCheck;
import com.sydarix.app.fragments.BaseView;
import com.sydarix.app.presenters.BasePresenter;

import java.util.List;
import java.util.Map;

public interface VaccinationContract {

    interface View extends BaseView<Presenter> {

        /**
         * Two overloads: this one takes a flat list, and the next one takes lists grouped under
         * Integer keys.
         */
        void showVaccinations(List<Vaccination> vaccinations);

        void showVaccinations(Map<Integer, List<Vaccination>> vaccinationMap);

        void showTotalVaccinations(String vaccinationString);

        void showLoadingVaccinationsIndicator(boolean active);

        void showForm(String batchId);

        void showNoVaccinations();

        void showScheduleDetails(String details);

        void showDeleteUndoItem(Vaccination vaccination);

        void showLoadingVaccinationError(String message);

        void showSuccessfullySavedMessage();

        void showVaccinationDetailsUi(String id);

        /**
         * Carries how long to offer the undo, while showDeleteUndoItem takes only the vaccination.
         */
        void showUndoDelete(Vaccination vaccination, int mills);

        void showChecks(List<VaccinationCheck> checks);

        interface VaccinationItemInteraction {

            void onEdit(Vaccination vaccination);

            void onDelete(Vaccination vaccination);
        }

        /**
         * Reports a checked flag together with its vaccination; the Presenter declares
         * addToComplete and removeFromComplete for the same type.
         */
        interface CheckListener {

            void onChecked(boolean isChecked, Vaccination vaccination);
        }

        interface ListInteractionListener {
            void showForm(String batchId);

            /**
             * Takes both the batch id and the vaccination id, while showForm needs only the batch.
             */
            void edit(String batchId, String vaccinationId);

            void hideFab(String text);
        }
    }

    interface Presenter extends BasePresenter {

        void LoadMoreVaccinations();

        void openVaccinationDetails(Vaccination vaccination);

        void addVaccination();

        /**
         * Unlike the other load methods, this one returns results through the supplied callback
         * instead of through the view.
         */
        void loadVaccination(BaseDataSource.DataLoadCallback<Vaccination> callback);

        String getBatchId();

        void result(int i, int resultCode);

        /**
         * removeSchedule takes a batch id, while setSchedule takes a schedule id.
         */
        void removeSchedule(String batchId);

        void setSchedule(String scheduleId);

        /**
         * Undoes a delete by id, so it needs only the vaccination's id rather than the whole
         * object.
         */
        void undoDelete(String id);

        void addToComplete(Vaccination vaccination);

        void removeFromComplete(Vaccination vaccination);

        void editVaccination(Vaccination vaccination);

        void deleteVaccination(Vaccination vaccination);

        void refreshVaccinations();

        void saveVaccination(Vaccination vaccination);

        void editSchedule();
    }
}
