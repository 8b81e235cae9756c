/*
 * Tests the consent dialog that Utils.showSystemGdpr builds as a MaterialDialog on the shared
 * activity. Each test shows the dialog, idles the main looper so work posted to the UI thread
 * runs, then clicks a button and checks the RecordingListener's calls and whether the dialog stays
 * open. The POSITIVE button opens the policy link and leaves the dialog showing, NEUTRAL agrees,
 * and NEGATIVE cancels, being hidden when the detail text is empty. Utils keeps the dialog in a
 * static field, so setUp clears it before each test.
 */
package com.fentavel.unity_android_library.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class GdprDialogTest {
    private static final String POLICY = "https://example.com/privacy";

    private ZenSdkUnityActivity activity;
    private final RecordingListener listener = new RecordingListener();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(ZenSdkUnityActivity.class).setup().get();
        Utils.setActivity(activity);
        // The dialog is built once per process; each test stands for a new one.
        ReflectionHelpers.setStaticField(Utils.class, "m_gdprDialog", null);
    }

    /**
     * Idles the main looper before reading the latest dialog, so a dialog shown through posted
     * work is found; returns null when no dialog was shown.
     */
    private MaterialDialog show(String title, String detailText) {
        Utils.showSystemGdpr(title, "We keep your progress.", "Read policy", POLICY, "Agree", detailText, listener);
        shadowOf(Looper.getMainLooper()).idle();
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private void click(MaterialDialog dialog, DialogAction button) {
        dialog.getActionButton(button).performClick();
        // Idling lets the click's posted work, such as a dismiss or the browser start, finish
        // before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void agreeClosesTheDialog() {
        MaterialDialog dialog = show("Privacy", "");
        assertTrue(dialog.isShowing());
        assertEquals("Privacy", dialog.getTitleView().getText().toString());
        assertEquals("We keep your progress.", dialog.getContentView().getText().toString());
        assertEquals(0xFF535353, dialog.getTitleView().getCurrentTextColor());
        // With empty detail text the NEGATIVE button is hidden.
        assertEquals(View.GONE, dialog.getActionButton(DialogAction.NEGATIVE).getVisibility());

        click(dialog, DialogAction.NEUTRAL);
        assertEquals(Arrays.asList("onGdprAgree"), listener.calls);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void policyButtonOpensTheLinkAndKeepsTheDialog() {
        MaterialDialog dialog = show("Privacy", "");
        click(dialog, DialogAction.POSITIVE);
        assertEquals(Arrays.asList("onOpenGdprUrl"), listener.calls);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(POLICY, browser.getDataString());
        // Opening the policy leaves the dialog open, so the user can still agree afterwards.
        assertTrue(dialog.isShowing());
    }

    @Test
    public void detailButtonCancelsAndCloses() {
        MaterialDialog dialog = show("Privacy", "Details");
        click(dialog, DialogAction.NEGATIVE);
        assertEquals(Arrays.asList("onGdprCancel"), listener.calls);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void nullTitleOrASecondCallAddsNoDialog() {
        // A null title shows no dialog; the two later calls still add only one, because Utils
        // reuses the dialog held in its static field.
        assertNull(show(null, ""));
        show("Privacy", "");
        show("Privacy", "");
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }
}
