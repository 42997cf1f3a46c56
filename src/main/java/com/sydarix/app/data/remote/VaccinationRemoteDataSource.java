/*
 * Implements the vaccination data source as a singleton wrapping a Retrofit endpoint interface.
 * Only listVaccinations does remote work: it enqueues an asynchronous fetch for a batch and maps
 * the outcome onto the load callback. getVaccination always answers not available, and every
 * write, delete, observe and check-list method does nothing, so their callbacks are never called.
 */
package com.sydarix.app.data.remote;

import com.sydarix.app.data.BaseDataSource;
import com.sydarix.app.data.VaccinationDataSource;
import com.sydarix.app.data.models.Vaccination;
import com.sydarix.app.data.models.VaccinationCheck;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class VaccinationRemoteDataSource implements VaccinationDataSource {
    private static VaccinationRemoteDataSource INSTANCE;

    private VaccinationEndPoints mApi;

    private VaccinationRemoteDataSource(VaccinationEndPoints api) {
        mApi = api;
    }

    /**
     * Only the first call's api is kept; later calls return the existing instance and ignore the
     * argument they pass.
     */
    public static VaccinationRemoteDataSource getInstance(VaccinationEndPoints api) {
        if (INSTANCE == null) {
            INSTANCE = new VaccinationRemoteDataSource(api);
        }
        return INSTANCE;
    }

    @Override
    public void addToComplete(String batchId, Vaccination vaccination) {

    }

    @Override
    public void clearCache() {

    }

    @Override
    public void createVaccination(Vaccination vaccination) {

    }

    @Override
    public void deleteAllVaccinations() {

    }

    @Override
    public void deleteScheduleItems(String scheduleId) {

    }

    @Override
    public void deleteVaccinations(String batchId, String id) {

    }

    @Override
    public void getVaccination(String batchId, String id, BaseDataSource.DataItemCallback<Vaccination> callback) {
        // Answers synchronously, before returning, for any batchId and id.
        callback.onDataItemNotAvailable();
    }

    @Override
    public void listVaccinations(String batchId, BaseDataSource.DataLoadCallback<Vaccination> callback) {

        // enqueue returns at once; the callback fires later on Retrofit's callback executor, which
        // on Android is the main thread by default.
        mApi.fetchVaccinations(batchId).enqueue(new Callback<List<Vaccination>>() {
            @Override
            public void onResponse(Call<List<Vaccination>> call, Response<List<Vaccination>> response) {
                // Retrofit gives a null body for a non-2xx reply, so a server error also ends in
                // onEmptyData here; only transport or conversion failures reach onFailure.
                if (response.body() != null && response.body().size() > 0) {
                    callback.onDataLoaded(response.body());
                } else {
                    callback.onEmptyData();
                }
            }

            @Override
            public void onFailure(Call<List<Vaccination>> call, Throwable t) {
                // The Throwable is dropped and the callback receives only this fixed message.
                callback.onError("Failed to fetch Vaccinations");
            }
        });
    }

    @Override
    public void observeVaccination(BaseDataSource.DataLoadCallback<Vaccination> callback, String vaccinationId) {

    }

    @Override
    public void refreshVaccinations() {

    }

    @Override
    public void removeFromComplete(String batchId, Vaccination vaccination) {

    }

    @Override
    public void updateVaccination(Vaccination vaccination) {

    }

    @Override
    public void addCheckItem(VaccinationCheck vaccinationCheck) {

    }

    @Override
    public void deleteAllChecks(String vaccinationId) {

    }

    @Override
    public void getCheckList(String vaccinationId, BaseDataSource.DataLoadCallback<VaccinationCheck> callback) {

    }

    @Override
    public void observeCheckList(String vaccinationId, BaseDataSource.DataLoadCallback<VaccinationCheck> callback) {

    }
}
