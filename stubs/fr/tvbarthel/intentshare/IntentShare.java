package fr.tvbarthel.intentshare;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the IntentShare library (no registry here serves it): a small working share
 * chooser. deliver() lists the apps that take an ACTION_SEND of the text in a dialog; the one
 * chosen is started with the text, or its own body (mail apps, Twitter), the mail subject and
 * the image unless its ExtraProvider disabled it.
 */
public class IntentShare {
    private static final String TWITTER_PACKAGE = "com.twitter.android";

    private final Activity activity;
    private final List<ExtraProvider> extraProviders = new ArrayList<>();
    private String text;
    private String mailSubject;
    private String mailBody;
    private String twitterBody;
    private Uri image;
    private IntentShareListener listener;

    private IntentShare(Activity activity) {
        this.activity = activity;
    }

    public static IntentShare with(Activity activity) {
        return new IntentShare(activity);
    }

    public IntentShare text(String text) {
        this.text = text;
        return this;
    }

    public IntentShare mailSubject(String mailSubject) {
        this.mailSubject = mailSubject;
        return this;
    }

    public IntentShare mailBody(String mailBody) {
        this.mailBody = mailBody;
        return this;
    }

    public IntentShare twitterBody(String twitterBody) {
        this.twitterBody = twitterBody;
        return this;
    }

    public IntentShare image(Uri image) {
        this.image = image;
        return this;
    }

    public IntentShare addExtraProvider(ExtraProvider extraProvider) {
        extraProviders.add(extraProvider);
        return this;
    }

    public IntentShare listener(IntentShareListener listener) {
        this.listener = listener;
        return this;
    }

    public void deliver() {
        final PackageManager pm = activity.getPackageManager();
        final List<ResolveInfo> apps = pm.queryIntentActivities(
                new Intent(Intent.ACTION_SEND).setType("text/plain"), 0);
        if (apps.isEmpty()) {
            listener.onCanceled();
            return;
        }
        CharSequence[] labels = new CharSequence[apps.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = apps.get(i).loadLabel(pm);
        }
        new AlertDialog.Builder(activity)
                .setItems(labels, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ResolveInfo app = apps.get(which);
                        activity.startActivity(shareIntent(pm, app));
                        listener.onCompleted(app.activityInfo.packageName);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        listener.onCanceled();
                    }
                })
                .show();
    }

    private Intent shareIntent(PackageManager pm, ResolveInfo app) {
        String packageName = app.activityInfo.packageName;
        Intent mailTo = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")).setPackage(packageName);
        String body = text;
        if (mailBody != null && !pm.queryIntentActivities(mailTo, 0).isEmpty()) {
            body = mailBody;
        } else if (twitterBody != null && TWITTER_PACKAGE.equals(packageName)) {
            body = twitterBody;
        }
        Intent intent = new Intent(Intent.ACTION_SEND)
                .setClassName(packageName, app.activityInfo.name)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, body)
                .putExtra(Intent.EXTRA_SUBJECT, mailSubject);
        if (image != null && imageEnabled(packageName)) {
            intent.setType("image/*")
                    .putExtra(Intent.EXTRA_STREAM, image)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        return intent;
    }

    private boolean imageEnabled(String packageName) {
        for (ExtraProvider provider : extraProviders) {
            if (provider.packageName.equals(packageName) && provider.imageDisabled) {
                return false;
            }
        }
        return true;
    }

    /**
     * What one app's share leaves out.
     */
    public static class ExtraProvider {
        private final String packageName;
        private boolean imageDisabled;

        public ExtraProvider(String packageName) {
            this.packageName = packageName;
        }

        public ExtraProvider disableImage() {
            imageDisabled = true;
            return this;
        }
    }
}
