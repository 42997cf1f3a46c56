/*
 * Drives the sale entry form for one batch: a null sale id means a new sale, and any other id
 * means an existing sale that is being edited. start() either clears the inputs or asks the
 * repository for that sale. The repository answers through onDataItemLoaded or
 * onDataItemNotAvailable, which fill the fields or show an error. save() then builds a Sale and
 * either saves it as new or updates the existing one. An update reuses the server id captured
 * during loading, so the sale must be loaded before it is saved.
 */
package com.sydarix.app.presenters;

import com.sydarix.app.data.BaseDataSource;
import com.sydarix.app.data.models.Sale;
import com.sydarix.app.data.repository.SalesRepository;
import com.sydarix.app.ui.SalesFormContract;

public class SalesFormPresenter implements SalesFormContract.Presenter, BaseDataSource.DataItemCallback<Sale> {
    private SalesRepository mRepository;
    private SalesFormContract.View mView;
    private String mId;
    private String mBatchId;
    /**
     * Copied from the loaded sale so that updateSale can send it back. It stays 0 until
     * onDataItemLoaded has run.
     */
    private long mServerId = 0;

    public SalesFormPresenter(String saleId, String batchId,
                              SalesRepository repository,
                              SalesFormContract.View view) {
        mId = saleId;
        mBatchId = batchId;
        mRepository = repository;
        mView = view;
        // Registers this presenter with the view before any other call, so the view can forward
        // user actions to it.
        mView.setPresenter(this);
    }

    @Override
    public void save(String date, String item, float rate, int qty) {
        // After a new sale is saved, the form is cleared for the next entry; after an edit, the
        // form is collapsed instead.
        if (isNew()) {
            createSale(date, item, rate, qty);
            mView.clearInputs();
        } else {
            updateSale(date, item, rate, qty);
            stopEditing();
        }
    }

    @Override
    public boolean isNew() {
        return mId == null;
    }

    @Override
    public void populate() {
        mRepository.getOne(mId, mBatchId, this);
    }

    @Override
    public void startEditing(String saleId) {
        // Replaces the current id before calling start(), so a null saleId clears the inputs
        // rather than loading a sale.
        mId = saleId;
        start();
        if (mView.isActive()) {
            mView.toggleExpantion(true);
        }
    }

    @Override
    public void stopEditing() {
        if (mView.isActive()) {
            mView.toggleExpantion(false);
        }
    }

    @Override
    public void start() {
        if (!isNew()) {
            populate();
        } else {
            mView.clearInputs();
        }
    }

    @Override
    public void onDataItemLoaded(Sale data) {
        // The server id is stored even when the view is inactive, so a later update still carries
        // it.
        mServerId = data.getServerId();
        if (mView.isActive()) {
            mView.setDate(data.getDate());
            mView.setItem(data.getItem());
            mView.setRate(String.valueOf(data.getRate()));
            mView.setQuantity(String.valueOf(data.getQuantity()));
        }
    }

    @Override
    public void onDataItemNotAvailable() {
        if (mView.isActive()) {
            mView.showError();
        }
    }

    private void createSale(String date, String item, float rate, int qty) {
        Sale sale = new Sale(mBatchId, date, item, rate, qty, "Unknown");
        mRepository.saveData(sale);
    }

    private void updateSale(String date, String item, float rate, int qty) {
        // Unlike createSale, this passes the existing id and the stored server id, so the
        // repository updates that record.
        Sale sale = new Sale(mId, mBatchId, date, item, rate, qty, "Unknown", mServerId, "normal", 0L);
        mRepository.updateData(sale);
    }

    /**
     * Repository errors are not passed on to the view.
     */
    @Override
    public void onError(String message) {
    }
}
