/*
 * Implements the vaccination schedule source as a singleton wrapping a Retrofit endpoint
 * interface. getAllSchedules is its only remote call, fetching asynchronously and mapping success,
 * emptiness and failure onto the load callback; getSchedule answers not available at once, and the
 * save, update, use, observe and delete methods do nothing.
 */
package com.sydarix.app.data.remote;

import com.sydarix.app.data.BaseDataSource;
import com.sydarix.app.data.VaccinationScheduleDataSource;
import com.sydarix.app.data.models.VaccinationSchedule;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class VaccinationScheduleRemoteDataSource implements VaccinationScheduleDataSource {

    private static VaccinationScheduleRemoteDataSource INSTANCE;
    private VaccinationEndPoints mApi;

    private VaccinationScheduleRemoteDataSource(VaccinationEndPoints api) {
        mApi = api;
    }

    /**
     * The api given on the first call is the one kept; later arguments are ignored.
     */
    public static VaccinationScheduleRemoteDataSource getInstance(VaccinationEndPoints api) {
        if (INSTANCE == null) {
            INSTANCE = new VaccinationScheduleRemoteDataSource(api);
        }
        return INSTANCE;
    }

    @Override
    public void getSchedule(String batchId, String id, BaseDataSource.DataItemCallback<VaccinationSchedule> callback) {
        // Synchronous and independent of batchId and id.
        callback.onDataItemNotAvailable();
    }

    @Override
    public void saveSchedule(VaccinationSchedule schedule) {

    }

    @Override
    public void updateSchedule(VaccinationSchedule schedule) {

    }

    @Override
    public void useSchedule(String batchId, VaccinationSchedule schedule) {

    }

    @Override
    public void clearCache() {

    }

    @Override
    public void notifyDataChanged() {

    }

    @Override
    public void refreshData() {

    }

    @Override
    public void observeSchedule(BaseDataSource.DataLoadCallback<VaccinationSchedule> callback, String farmId) {

    }

    @Override
    public void getAllSchedules(String farmId, BaseDataSource.DataLoadCallback<VaccinationSchedule> callback) {

        // farmId is not sent, so the request returns every schedule, not just one farm's.
        mApi.fetchSchedules().enqueue(new Callback<List<VaccinationSchedule>>() {
            @Override
            public void onResponse(Call<List<VaccinationSchedule>> call, Response<List<VaccinationSchedule>> response) {
                // A non-2xx reply ends in onError; a null body or an empty list ends in onEmptyData.
                if (!response.isSuccessful()) {
                    // An HTTP error status gets the same message as a transport failure, so
                    // callers cannot tell the two apart.
                    callback.onError("Failed to get Vaccination Schedules");
                } else if (response.body() != null && response.body().size() > 0) {
                    // Only a 2xx reply whose list holds at least one schedule reaches this branch.
                    callback.onDataLoaded(response.body());
                } else {
                    callback.onEmptyData();
                }
            }

            @Override
            public void onFailure(Call<List<VaccinationSchedule>> call, Throwable t) {
                // The error message is sent before the stack trace is printed, and the Throwable
                // itself never reaches the callback.
                callback.onError("Failed to get Vaccination Schedules");
                t.printStackTrace();
            }
        });
    }

    /**
     * Does nothing for any batchId, like deleteSchedule and removeSchedule below.
     */
    @Override
    public void deleteAllSchedules(String batchId) {
    }

    @Override
    public void deleteSchedule(String batchId, String id) {

    }

    @Override
    public void removeSchedule(String batchId, String id) {

    }
}
