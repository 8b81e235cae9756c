/*
 * Test double for UtilsListener: each callback appends its name, with any argument after a colon,
 * to calls. onShareResult also releases a one-shot latch, so awaitShareResult can block until a
 * share reports from its own thread.
 */
package com.fentavel.unity_android_library.core;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The listener as Unity implements it: records each callback, with its argument, by name.
 */
class RecordingListener implements UtilsListener {
    /**
     * Copy-on-write, because share results are added from a background thread while the test
     * thread reads.
     */
    final List<String> calls = new CopyOnWriteArrayList<>();
    /**
     * Count of 1: only the first onShareResult releases it, and later waits return at once, so a
     * second share needs a new listener.
     */
    private final CountDownLatch shareResult = new CountDownLatch(1);

    /** NativeShare reports on a thread of its own. */
    String awaitShareResult() throws InterruptedException {
        // Returns after 5 seconds even with no result, then gives the last call, or null if none
        // was recorded.
        shareResult.await(5, TimeUnit.SECONDS);
        return calls.isEmpty() ? null : calls.get(calls.size() - 1);
    }

    @Override public void onFailedToGrantPermissionToGallery() { calls.add("onFailedToGrantPermissionToGallery"); }
    @Override public void onSucceedInGrantingPermissionToGallery() { calls.add("onSucceedInGrantingPermissionToGallery"); }
    @Override public void onSucceedInSavingToGallery(boolean isWritting) { calls.add("onSucceedInSavingToGallery:" + isWritting); }
    @Override public void onFailedToSaveToGallery(boolean isWritting) { calls.add("onFailedToSaveToGallery:" + isWritting); }
    @Override public void onShareResult(String methodName) { calls.add("onShareResult:" + methodName); shareResult.countDown(); }
    @Override public void onSucceedInSharingFbm() { calls.add("onSucceedInSharingFbm"); }
    @Override public void onCancelShareFbm() { calls.add("onCancelShareFbm"); }
    @Override public void onFailedToShareFbm(String err) { calls.add("onFailedToShareFbm:" + err); }
    @Override public void onGdprAgree() { calls.add("onGdprAgree"); }
    @Override public void onOpenGdprUrl() { calls.add("onOpenGdprUrl"); }
    @Override public void onGdprCancel() { calls.add("onGdprCancel"); }
}
