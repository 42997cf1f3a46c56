/*
 * Licence helpers: a stored preference flag, an upgrade prompt that leads to the payments screen,
 * and a remaining-days count built on DateUtils.
 */
package com.sydarix.app.utils.licence;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import com.pixplicity.easyprefs.library.Prefs;
import com.sydarix.app.R;
import com.sydarix.app.utils.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LicenseUtils {
  private static String UPDATE_DATE = "2018-01-16";

  public static boolean isLicenceActive() {
    // True only when the "licence" preference equals "active"; a missing value falls back to
    // "none" and gives false.
    return Prefs.getString("licence", "none").equals("active");
  }

  private static boolean isBeforeTheUpdate(String licenceDateLast) throws ParseException {
    SimpleDateFormat dateFormat =
        new SimpleDateFormat(DateUtils.INSTANCE.getFORMAT_YYYY_MM_DD(), Locale.ENGLISH);
    Date date1 = dateFormat.parse(licenceDateLast);
    Date date2 = dateFormat.parse(UPDATE_DATE);
    // Both strings are parsed with the same pattern, and because the comparison is strict, equal
    // dates give false.
    return date1.getTime() < date2.getTime();
  }

  public static void showUpgradeDialog(Context context) {
    AlertDialog.Builder alert = new AlertDialog.Builder(context);
    alert.setTitle("Upgrade");
    alert.setMessage(context.getText(R.string.upgrade));
    alert.setNegativeButton("Cancel", (dialog, whichButton) -> dialog.dismiss());

    alert.setPositiveButton(
        "Upgrade",
        (dialog, whichButton) -> {
          dialog.dismiss();
          // Dismisses first, then opens the payments screen with the same context.
          PaymentsActivity.start(context);
        });

    alert.create().show();
  }

  public static int daysLeft() {
    String date = "";
    try {

      if (isBeforeTheUpdate(date)) {
        date = UPDATE_DATE;
      }

    } catch (ParseException e) {
      e.printStackTrace();
    }
    // A ParseException is only logged and leaves date unchanged. A getDays result of 12 gives 18,
    // and any count above 30 gives a negative value.
    return 30 - DateUtils.INSTANCE.getDays(date);
  }

  public static boolean isLicenceExpired() {
    return false;
  }
}
