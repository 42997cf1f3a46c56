/*
 * Declares how the farm details screen and its presenter talk to each other. Unlike the
 * BaseView-based contracts, this one declares setPresenter and isActive directly. The view shows
 * each farm field, the worker list or its empty state, and success or error messages. The
 * presenter loads, refreshes, edits, updates and deletes the farm.
 */
package com.sydarix.app.ui;

import com.sydarix.app.data.models.Employee;
import com.sydarix.app.data.models.Farm;

import java.util.List;

public interface FarmDetailsContract {

    interface View {

        void setPresenter(Presenter presenter);

        void showProgress(boolean active);

        void showError(String message);

        void showNoData();

        void showFarm(Farm farm);

        void showName(String name);

        void showLocation(String location);

        void showContacts(String contacts);

        void showUnits(String units);

        void showCurrency(String currency);

        void showForm(String farmId);

        void showSuccessMessage(String message);

        void exits();

        boolean isActive();

        void shoWorkers(List<Employee> employees);

        void sowAddWorker();

        void showNoWorkers();
    }

    interface Presenter {

        void start();

        void editFarm();

        void deleteFarm();

        /**
         * The flag passed by the caller is named showProgress, which leaves the choice of showing
         * the progress indicator to the caller.
         */
        void loadFarmData(boolean showProgress);

        void refresh();

        /**
         * Takes a complete Farm object, while editFarm takes no arguments.
         */
        void updateFarm(Farm updated);
    }
}
