package com.sydarix.app.ui;

import com.sydarix.app.fragments.BaseView;
import com.sydarix.app.presenters.BasePresenter;

/**
 * Contract for the vaccination form. The View setters all take display strings.
 */
public interface VaccinationFromContract {

    interface View extends BaseView<Presenter> {
        void setDisease(String disease);

        void setVaccine(String vaccine);

        void setMethod(String method);

        void setAge(String age);

        void setFrom(String string);

        void setThenEvery(String rate);

        void setDescription(String description);

        void showEmptyVaccinationError();

        void showVaccinationList();
    }

    interface Presenter extends BasePresenter {
        void populateVaccination();

        /**
         * No age parameter, though the View has setAge. from and thenEvery arrive as strings, and
         * repetitive is a separate flag.
         */
        void saveVaccination(String disease, String vaccine, String method, String from, String thenEvery, boolean repetitive);

        void deleteVaccination(String vaccinationId);
    }
}
