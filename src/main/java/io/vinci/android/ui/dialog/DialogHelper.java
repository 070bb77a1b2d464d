/*
 * Builds indeterminate, cancelable progress dialogs from string resource ids, and dismisses
 * dialogs without letting a detached window crash the caller.
 */
package io.vinci.android.ui.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;

public class DialogHelper {

    /**
     * Создаёт прогресс-диалог с заданным сообщением
     */
    public static ProgressDialog createProgressDialog(Context context, Integer messageId) {
        return createProgressDialog(context, messageId, null);
    }

    /**
     * Создаёт прогресс-диалог с заданным сообщением и заголовком
     */
    public static ProgressDialog createProgressDialog(
            Context context,
            Integer messageId,
            Integer titleId
    ) {
        ProgressDialog dialog = new ProgressDialog(context);

        // A null messageId falls back to the fixed text "Loading...", and a null titleId leaves
        // the title unset.
        String message = messageId == null ? "Loading..." : context.getString(messageId);
        dialog.setMessage(message);

        if (titleId != null) {
            dialog.setTitle(context.getString(titleId));
        }
        dialog.setIndeterminate(true);
        dialog.setCancelable(true);
        return dialog;
    }

    /**
     * Закрывает диалог если он существует и показан
     */
    public static void dismissSafely(Dialog dialog) {
        // Null or hidden dialogs are skipped; dismiss can throw IllegalArgumentException when the
        // window is already detached, and that exception is ignored.
        if (dialog != null && dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (IllegalArgumentException ex) {
            }
        }
    }

}
