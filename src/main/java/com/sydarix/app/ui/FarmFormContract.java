/*
 * Declares how the farm create-or-edit form and its presenter talk to each other. The view fills
 * each field, shows progress and errors, and exits. The presenter loads data, reports whether it
 * is editing, and saves or deletes the farm.
 */
package com.sydarix.app.ui;

public interface FarmFormContract {

    interface View {

        void setPresenter(Presenter presenter);

        void showProgress(boolean active);

        void showName(String name);

        void showLocation(String location);

        void showContacts(String contacts);

        void showUnits(String units);

        void showCurrency(String currency);

        void showDetails(String details);

        void showError(String message);

        void clearInputs();

        void exit();

        boolean isActive();
    }

    interface Presenter {

        void start();

        boolean isEdit();

        void deleteFarm();

        void loadData(boolean showProgress);

        void refresh();

        /**
         * Saves five fields, while the view also has a showDetails setter that has no matching
         * parameter here.
         */
        void saveFarm(String name, String location, String contacts, String units, String currency);
    }

}
