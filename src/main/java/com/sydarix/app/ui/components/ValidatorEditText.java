/*
 * Contract for input fields that report validity and signal error show and clear events.
 */
package com.sydarix.app.ui.components;

public interface ValidatorEditText {

    void setOnErrorListener(ErrorListener listener);

    boolean isValid();

    interface ErrorListener {
        void onShowError(String message);

        void onRemoveError();
    }
}
