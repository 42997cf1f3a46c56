/*
 * Text view that opens a dialog to edit its own trimmed text when tapped, and passes a non-empty
 * result to a registered listener. Title and input type are read each time the dialog is built, so
 * the setters only affect later dialogs.
 */
package com.sydarix.app.ui.components;

import android.content.Context;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatTextView;

import com.sydarix.app.R;

public class TextInputTextView extends AppCompatTextView {

  private String mTitle = "Enter new value";
  private TextSavedListener mListener;
  private int inputType = InputType.TYPE_CLASS_TEXT;

  public TextInputTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
    // Each tap rebuilds the dialog, prefilled with the shown text minus surrounding whitespace.
    setOnClickListener(view -> showInput(getText().toString().trim()));
  }

  public interface TextSavedListener {
    void onSave(String text);
  }

  public void setTextSavedListener(TextSavedListener listener) {
    mListener = listener;
  }

  public void setTitle(String title) {
    mTitle = title;
  }

  public void setCustomInputType(int inputType) {
    this.inputType = inputType;
  }

  public void showInput() {
    showInput(getText().toString().trim());
  }

  private void showInput(String hintValue) {
    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
    builder.setTitle(mTitle);

    View viewInflated = inflate(getContext(), R.layout.dialog_input_view, null);

    final EditText input = viewInflated.findViewById(R.id.dialog_input);
    input.setInputType(inputType);
    input.setText(hintValue);
    builder.setView(viewInflated);

    // A null handler here, replaced after show(), keeps the dialog open when validation fails;
    // getButton returns null until the dialog is shown.
    builder.setPositiveButton("Save", null);

    builder.setNegativeButton("Cancel", (d, which) -> d.cancel());

    AlertDialog dialog = builder.show();
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
        v -> {
          String txt = input.getText().toString().trim();
          // Empty input shows an error and keeps the dialog open, while non-empty input with no
          // listener just closes it; this view's own text is never updated here.
          if (mListener != null && !TextUtils.isEmpty(txt)) {
            mListener.onSave(txt);
            dialog.cancel();
          } else if (TextUtils.isEmpty(txt)) {
            input.setError("Field must not be empty!");
          } else {
            dialog.cancel();
          }
        });
  }
}
