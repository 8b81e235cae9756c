/*
 * Callbacks through which Utils reports gallery permission and save results, Messenger share
 * outcomes and consent dialog button presses back to its caller.
 */
package com.fentavel.unity_android_library.core;

public interface UtilsListener {

    void onFailedToGrantPermissionToGallery();

    void onSucceedInGrantingPermissionToGallery();

    void onSucceedInSavingToGallery(boolean isWritting);

    void onFailedToSaveToGallery(boolean isWritting);

    void onShareResult(String methodName);

    void onSucceedInSharingFbm();

    void onCancelShareFbm();

    void onFailedToShareFbm(String err);

    void onGdprAgree();

    void onOpenGdprUrl();

    void onGdprCancel();
}
