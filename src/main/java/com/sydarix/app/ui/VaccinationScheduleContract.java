/*
 * Declares how the vaccination schedule screen and its presenter talk to each other. The view
 * shows schedules, loading progress, an empty state, an add action and errors. The presenter
 * refreshes the list and creates, updates, uses, removes and deletes schedules.
 */
package com.sydarix.app.ui;

import com.sydarix.app.data.models.VaccinationSchedule;
import com.sydarix.app.fragments.BaseView;
import com.sydarix.app.presenters.BasePresenter;

import java.util.List;

public interface VaccinationScheduleContract {

    interface View extends BaseView<Presenter> {

        void showSchedules(List<VaccinationSchedule> schedules);

        void showLoadingSchedules(boolean active);

        void showAddSchedule();

        void showNoSchedules();

        void showScheduleError(String message);
    }

    interface Presenter extends BasePresenter {

        void refresh();

        /**
         * removeSchedule takes an id, while deleteSchedule takes the VaccinationSchedule object.
         */
        void removeSchedule(String scheduleId);

        void useSchedule(VaccinationSchedule schedule);

        /**
         * Creates a schedule from a name and a description only, while updateSchedule takes a
         * whole schedule object.
         */
        void saveSchedule(String name, String description);

        void updateSchedule(VaccinationSchedule schedule);

        void deleteSchedule(VaccinationSchedule schedule);
    }
}
