/*
 * Declares how the vaccination entry form and its presenter talk to each other. The view fills
 * each field and shows an empty-input error or returns to the list. The presenter populates the
 * form, saves from the raw field values, and deletes a vaccination by id.
 */
package com.sydarix.app.ui;

import com.sydarix.app.fragments.BaseView;
import com.sydarix.app.presenters.BasePresenter;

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
        /**
         * Takes no arguments, so the presenter has to know beforehand which vaccination to load.
         */
        void populateVaccination();

        /**
         * age and thenEvery arrive as strings, and recurrent is a separate flag.
         */
        void saveVaccination(String age, String thenEvery, String infection, String vaccine, String method, boolean recurrent);

        void deleteVaccination(String vaccinationId);
    }
}
