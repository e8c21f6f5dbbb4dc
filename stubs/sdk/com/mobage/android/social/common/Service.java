/*
 * Stand-in for the platform SDK's screens (bank, community, user profile, documents), which no
 * registry serves. Each screen is a plain dialog that names it; closing it calls onDismiss().
 */
package com.mobage.android.social.common;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.mobage.android.Mobage;

public class Service {

    public interface OnDialogComplete {
        void onDismiss();
    }

    public enum DocumentType {CONTACT, LEGAL, AGREEMENT}

    public static void showBankUi(OnDialogComplete callback) {
        show("Bank", callback);
    }

    public static void showCommunityUI(OnDialogComplete callback) {
        show("Community", callback);
    }

    public static void openUserProfile(String userId, OnDialogComplete callback) {
        show("User profile: " + userId, callback);
    }

    public static void openDocument(DocumentType type, OnDialogComplete callback) {
        show("Document: " + type, callback);
    }

    private static void show(String screen, final OnDialogComplete callback) {
        new AlertDialog.Builder(Mobage.getActivity())
                .setTitle(screen)
                .setPositiveButton("Close", null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        callback.onDismiss();
                    }
                })
                .show();
    }
}
