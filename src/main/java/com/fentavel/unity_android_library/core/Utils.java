/*
 * Static helpers that a game runtime calls for device facts, store and mail intents, the
 * clipboard, local notifications, gallery saves, a consent dialog and Messenger sharing. Nearly
 * every method works through the activity stored by setActivity, so that call must come first.
 * Notifications are batched: beginScheduleNotification clears a list, the add methods fill it, and
 * endScheduleNotification cancels through AlarmHelper, schedules each entry and clears the list
 * again. Below Android 10 a gallery save may pause for a permission request; the activity forwards
 * the answer to onRequestPermissionsResult, which resumes or reports the save. Results go back
 * through the UtilsListener each caller passes in.
 */
package com.fentavel.unity_android_library.core;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareMessengerGenericTemplateContent;
import com.facebook.share.model.ShareMessengerGenericTemplateElement;
import com.facebook.share.model.ShareMessengerURLActionButton;
import com.facebook.share.widget.MessageDialog;
import com.safedk.android.utils.Logger;
import com.fentavel.unity_android_library.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class Utils {

    /**
     * Activity used for system services, the content resolver, intents, dialogs and the UI thread.
     * Only getUDID checks it for null; every other method that uses it needs setActivity to have
     * run first.
     */
    private static Activity currentActivity = null;

    public static final String NATIVE_CALL_HANDLER = "GameRuntime";

    static final String TAG = "Utils";

    /**
     * Built on the first showSystemGdpr call and then kept, so later calls show the same dialog
     * and their texts, link and listener are not applied.
     */
    private static MaterialDialog m_gdprDialog = null;

    /**
     * Request code for the storage permission; onRequestPermissionsResult ignores answers that
     * carry any other code.
     */
    private static final int REQUEST_GALLERY_PERMISSION = 7001;

    /**
     * Listener of the save that is waiting for permission, read when the answer arrives.
     */
    private static UtilsListener m_galleryListener = null;

    /**
     * Save to retry once permission is granted. Only one is held, so a second request made before
     * the answer replaces the first.
     */
    private static Runnable m_pendingGallerySave = null;

    public static void setActivity(Activity activity) {
        currentActivity = activity;
    }

    public static Activity getActivity() {
        return currentActivity;
    }

    /**
     * Returns the default locale's language code, except that Chinese outside Taiwan, Hong Kong
     * and Macau becomes "zhs".
     */
    public static String getLanguage() {
        Locale locale = Locale.getDefault();
        String strLanguage = locale.getLanguage();

        if (strLanguage.equals("zh")) {
            String strCountry = locale.getCountry();
            // For example zh-CN and zh-SG give "zhs", while zh-TW, zh-HK and zh-MO keep "zh".
            if ((strCountry.equals("CN"))
                    || (!strCountry.equals("TW")) && (!strCountry.equals("HK")) && (!strCountry.equals("MO")))
                strLanguage = "zhs";
        }
        return strLanguage;
    }



    /**
     * 获取手机总内存 (MB)
     */
    static long getTotalMemory() {
        // Total RAM in whole MB, or 0 when it cannot be read.
        long initial_memory = 0;
        int version;

        try {
            version = android.os.Build.VERSION.SDK_INT;
        } catch (NumberFormatException e) {
            version = 0;
        }

        // Above API 15 the total comes from ActivityManager.MemoryInfo.totalMem in bytes; older
        // systems parse /proc/meminfo instead.
        if (version > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            ActivityManager am = (ActivityManager) currentActivity.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            try {
                am.getMemoryInfo(mi);
                initial_memory = mi.totalMem;
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        } else {
            FileReader fr = null;
            BufferedReader br = null;
            try {
                fr = new FileReader("/proc/meminfo");
                br = new BufferedReader(fr);
                // The first meminfo line has the form "MemTotal: 2048000 kB". The second token is
                // in kB, so multiplying by 1024 gives bytes. The product is long, so 2 GiB or more
                // stays positive.
                initial_memory = Integer.valueOf(br.readLine().split("\\s+")[1]) * 1024L;
            }
            catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
            finally {
                // Either reader can still be null here if opening failed, and the
                // NullPointerException catch handles that case.
                try {
                    fr.close();
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        }

        // Bytes become MB by dividing by 2^20 and truncating: 3,900,000,000 bytes gives 3719.
        return initial_memory / (1<<20);
    }

    /**
     * 获取系统剩余容量
     */
    public static long getFileSystemFreeSize() {
        // Free space of the data storage, in MB like getTotalMemory.
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        // Integer division truncates, so 1,572,864 free bytes, which is 1.5 MB, reports 1.
        return stat.getAvailableBytes() / (1<<20);
    }

    /**
     * 获取UDID
     * @return debugUDID null时
     */
    public static String getUDID(String debugUDID) {
        // With an activity set it returns the Settings.Secure ANDROID_ID; debugUDID is used only
        // when no activity is set.
        if(currentActivity != null) {
            return Settings.Secure.getString(currentActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        return debugUDID;
    }

    /**
     * 获取国家代码
     */
    public static String getCountryCode() {
        Locale locale = Locale.getDefault();
        return locale.getCountry();
    }

    /**
     * 获取设备型号
     */
    public static String getDeviceName() {
        return Build.MODEL;
    }

    /**
     * 获取系统版本
     */
    public static String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * 获取系统开机时间
     */
    public static long getSystemUpTime() {
        return SystemClock.elapsedRealtime();
    }

    public static void sendEmail(String subject, String body, String email) {
        try
        {
            // ACTION_SENDTO with a mailto: URI limits handlers to mail apps, and the address goes
            // into EXTRA_EMAIL as a one-element array. Any exception, such as having no app to
            // handle it, is printed and dropped.
            final Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO);
            emailIntent.setData(Uri.parse("mailto:"));
            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{email});
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
            safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(currentActivity, emailIntent);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void rateApp(String package_name) {
        try {
            Intent rateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + package_name ));
            safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(currentActivity, rateIntent);
        } catch (ActivityNotFoundException e) {
            Intent rateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + package_name));
            safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(currentActivity, rateIntent);
        }
    }

    public static void runOnUiThread(Runnable r) {
		// Posts r to the stored activity's UI thread, or runs it at once when already on that
		// thread.
		currentActivity.runOnUiThread(r);
	}

    /**
     * One queued notification. Its delay is counted from when endScheduleNotification runs, not
     * from when the entry was added.
     */
    static class NotifyRec {
        public int id;
        public int seconds;
        public String title;
        public String text;
        public int intervalSeconds;
    }

    /**
     * Batch filled between beginScheduleNotification and endScheduleNotification. Entries that
     * share an id are all kept here, and each one is passed to the scheduler.
     */
    static List<NotifyRec> notifyList = new ArrayList<NotifyRec>();

    public final static void beginScheduleNotification() {
        notifyList.clear();
    }

    /**
     *  add one time notification
     * @param id identify the notification, the same id will overwrite the notify before
     * @param seconds afer how many second from now
     * @param title title of the notify
     * @param text content of the notify
     */
    public final static void addNotification(int id, int seconds, final String title, final String text) {
        // An interval of 0 makes this the one-shot form of addRepeatNotification.
        addRepeatNotification(id, seconds, title, text, 0);
    }

    /**
     * add repeat notification, that will push once every seconds elapse
     * @param id identify the notification, the same id will overwrite the notify before
     * @param seconds after how many second from now
     * @param title the title of the notify
     * @param text the content of the notify
     * @param intervalSeconds the interval time between the first notify and the repeat notify, if set to 0 the notify just push once
     */
    public final static void addRepeatNotification(int id, int seconds, final String title, final String text, int intervalSeconds) {
        Log.e(Utils.TAG, "addRepeatNotification");
        NotifyRec rec = new NotifyRec();
        rec.id = id;
        rec.seconds = seconds;
        rec.title = title;
        rec.text = text;
        rec.intervalSeconds = intervalSeconds;
        notifyList.add(rec);
    }

    public final static void endScheduleNotification(String intentClassName) {

        try {
            // Cancels through AlarmHelper before scheduling any entry. If any step throws, the
            // remaining entries are skipped.
            final AlarmHelper alarm = new AlarmHelper(currentActivity, intentClassName);
                alarm.unScheduleNotification();
            for (NotifyRec rec : notifyList) {
                // The fire time is now plus rec.seconds, so a call at 10:00:00 with seconds 90
                // fires at 10:01:30.
                Calendar cal = Calendar.getInstance();
                        cal.add(Calendar.SECOND, rec.seconds);
                        Log.e(Utils.TAG, "alarm.scheduleNotification" + rec.id + "," + rec.title + "," + rec.intervalSeconds);
                        // The interval is converted to milliseconds. For example, 3600 s becomes
                        // 3600000 ms. The product is long, so intervals of a month stay positive.
                        alarm.scheduleNotification(rec.id, rec.title, rec.text, cal, rec.intervalSeconds * 1000L);
            }

        }catch (Exception ex)
        {
            ex.printStackTrace();
        }

        // Cleared even after a failure, so a failed batch is not carried into the next one.
        notifyList.clear();

    }

    public final static void unScheduleNotification(String intentClassName) {

        try {
            final AlarmHelper alarm = new AlarmHelper(currentActivity, intentClassName);
            alarm.unScheduleNotification();

        }catch (Exception ex)
        {
            ex.printStackTrace();
        }

    }




    /**
     * Image and video saves differ only in the MediaStore collection they insert into.
     */
    public final static void saveImageToGallery(String title, String fileName, UtilsListener listener) {
        saveToGallery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, title, fileName, listener);
    }

    public final static void saveVideoToGallery(String title, String fileName, UtilsListener listener) {
        saveToGallery(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, title, fileName, listener);
    }

    /**
     * Copies the file into the gallery collection. Below Android 10 the storage permission is asked
     * for first, and the save goes on in onRequestPermissionsResult once it is granted.
     */
    private static void saveToGallery(final Uri collection, final String title, final String fileName, final UtilsListener listener) {
        // From Android 10, inserting into a MediaStore collection needs no storage permission, so
        // this check applies only below it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(currentActivity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            m_galleryListener = listener;
            // The runnable calls this method again with the same arguments. By then the permission
            // check passes and the copy goes ahead.
            m_pendingGallerySave = new Runnable() {
                @Override
                public void run() {
                    saveToGallery(collection, title, fileName, listener);
                }
            };
            ActivityCompat.requestPermissions(currentActivity,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_GALLERY_PERMISSION);
            return;
        }

        InputStream input;
        try {
            // A missing source file reports failure with false and inserts nothing. Failures after
            // this point report true.
            input = new FileInputStream(fileName);
        } catch (FileNotFoundException e) {
            listener.onFailedToSaveToGallery(false);
            return;
        }
        try {
            // Takes the text after the last dot, lower-cased: "clip.MP4" gives "mp4" and so
            // "video/mp4". With no dot, lastIndexOf returns -1 and the whole name is used.
            String extension = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, title);
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, new File(fileName).getName());
            values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
            ContentResolver resolver = currentActivity.getContentResolver();
            // Inserts a new row into the collection and copies the file into the output stream
            // opened on it. Any exception here ends in onFailedToSaveToGallery(true).
            NativeShare.copyFile(input, resolver.openOutputStream(resolver.insert(collection, values)));
            listener.onSucceedInSavingToGallery(true);
        } catch (Exception e) {
            Log.e(TAG, "saveToGallery: " + fileName, e);
            listener.onFailedToSaveToGallery(true);
        }
    }

    /**
     * The answer to the storage permission that saveToGallery asked for.
     */
    static void onRequestPermissionsResult(int requestCode, int[] grantResults) {
        // Ignores other request codes, and answers that arrive when no save is waiting.
        if (requestCode != REQUEST_GALLERY_PERMISSION || m_pendingGallerySave == null) {
            return;
        }
        Runnable save = m_pendingGallerySave;
        // Cleared before running so that a later answer cannot repeat the same save.
        m_pendingGallerySave = null;
        // An empty result array counts as denied.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            m_galleryListener.onSucceedInGrantingPermissionToGallery();
            save.run();
        } else {
            m_galleryListener.onFailedToGrantPermissionToGallery();
        }
    }




    public final static void nativeShare(String text, String title, String filePath, String link, UtilsListener listener) {


        // The arguments are passed on reordered, since NativeShare.share takes link before
        // filePath.
        NativeShare.share(text, title, link, filePath, listener);
    }




    public final static boolean isFbMessengerInstalled() {
        // Checks for the Messenger app by its package name.
        return isPackageInstalled("com.facebook.orca");
    }

    public final static boolean isPackageInstalled(String packagename) {
        PackageManager pm = currentActivity.getPackageManager();
        try {
            // getApplicationInfo throws NameNotFoundException for a package that is not installed,
            // and that becomes false.
            pm.getApplicationInfo(packagename, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
    public final static void shareToFbMessenger(final String title, final String subtitle, final String imageUrl, final String urlAction, final UtilsListener listener) {
        // The dialog is built and shown on the UI thread. The method returns before the share
        // finishes, and the outcome arrives through the listener.
        currentActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {
                    FacebookCallback<Sharer.Result> facebookCallback = new FacebookCallback<Sharer.Result>() {
                        @Override
                        public void onSuccess(Sharer.Result result) {
                            listener.onSucceedInSharingFbm();
                        }

                        @Override
                        public void onCancel() {
                            listener.onCancelShareFbm();
                        }

                        @Override
                        public void onError(FacebookException error) {
                            // Falls back to a fixed text when the error or its message is null, so
                            // the listener always gets a non-null string.
                            String err = "unknown error";
                            if (error != null && error.getMessage() != null) {
                                err = error.getMessage();
                            }
                            listener.onFailedToShareFbm(err);
                        }
                    };
                    // The game activity's callback manager hears the Messenger result through its
                    // onActivityResult; another activity gets a local one.
                    CallbackManager callbackManager = currentActivity instanceof ZenSdkUnityActivity
                            ? ((ZenSdkUnityActivity) currentActivity).m_callbackManager : CallbackManager.Factory.create();
                    MessageDialog shareDialog = new MessageDialog(currentActivity);
                    shareDialog.registerCallback(callbackManager, facebookCallback);

                    ShareMessengerURLActionButton action = new ShareMessengerURLActionButton.Builder()
                            .setUrl(Uri.parse(urlAction))
                            .build();

                    ShareMessengerGenericTemplateContent content = new ShareMessengerGenericTemplateContent.Builder()
                            .setPageId("0")
                            .setGenericTemplateElement(
                                    new ShareMessengerGenericTemplateElement.Builder()
                                            .setTitle(title)
                                            .setSubtitle(subtitle)
                                            .setImageUrl(Uri.parse(imageUrl))
                                            .setDefaultAction(action)
                                            .build())
                            .build();

                    // When canShow is false, failure is reported right away and the Facebook
                    // callback is not involved.
                    if(shareDialog.canShow(content)) {
                        shareDialog.show(content);
                    } else {
                        listener.onFailedToShareFbm("failed to show fb message dialog");
                    }
                } catch (Exception ex) {
                    // Any exception while building or showing is reported to the listener as a
                    // failure instead of leaving the UI thread task.
                    ex.printStackTrace();
                    listener.onFailedToShareFbm("failed to show fb message dialog 'cause an exception was thrown");
                }
            }
        });
    }

    /**
     * Loads a class by its fully qualified name. A null or empty name gives null, and so does a
     * failed lookup, which is logged.
     */
    public final static Class<?> GetClass(String name) {
        Log.d(Utils.TAG, "GetCls: " + name);
        Class<?> cls = null;
        try {
            if (name != null && !name.isEmpty()) {
                cls = Class.forName(name);
                Log.d(Utils.TAG, "GetCls: " + cls.getName());
            }
        } catch (Exception ex) {
            Log.e(Utils.TAG, "GetCls: " + name, ex);
        }
        return cls;
    }

    public static void showSystemGdpr(String strTitle, String strContent, String strOkButtonText, final String linkUrl, String cancelText, String gdprDetailText, final UtilsListener listener) {
        // Nothing is shown unless the title, content, both button texts and the link are non-null;
        // the detail text may be null.
        if(strTitle != null && strContent != null && strOkButtonText != null && linkUrl != null && cancelText != null) {
            // A second call while the dialog is up does nothing.
            if(m_gdprDialog != null && m_gdprDialog.isShowing()) {
                return;
            }

            if (m_gdprDialog == null) {
                // autoDismiss(false) keeps the dialog open after a button press, so each callback
                // that should close it calls dismiss itself. cancelable(false) stops back presses
                // and outside taps from closing it.
                MaterialDialog.Builder builder = new MaterialDialog.Builder(currentActivity)
                        .backgroundColorRes(R.color.white)
                        .autoDismiss(false)
                        .titleGravity(GravityEnum.CENTER)
                        .title(strTitle)
                        .titleColorRes(R.color.common_gray_83)
                        .content(strContent)
                        .contentColorRes(R.color.common_gray_83)
                        .neutralText(cancelText)
                        .neutralColorRes(R.color.common_green)
                        .onNeutral(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                if (listener != null) {
                                    listener.onGdprAgree();
                                }
                                // Dismisses through the field, which is already set by the time
                                // any button can be pressed.
                                m_gdprDialog.dismiss();
                            }
                        })
                        .positiveColorRes(R.color.common_gray_83)
                        .positiveText(strOkButtonText)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                if (listener != null) {
                                    listener.onOpenGdprUrl();
                                }
                                // Opens the link without dismissing, so the dialog is still there
                                // when the user returns.
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(linkUrl));
                                safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(currentActivity, browserIntent);
                            }
                        })
                        .cancelable(false);

                // The third button is added only when the detail text has characters other than
                // whitespace.
                if(gdprDetailText != null && !gdprDetailText.trim().isEmpty()) {
                    builder.negativeText(gdprDetailText)
                            .negativeColorRes(R.color.common_gray_83)
                            .onNegative(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    if (listener != null) {
                                        listener.onGdprCancel();
                                    }
                                    m_gdprDialog.dismiss();
                                }
                            });
                }

                m_gdprDialog = builder.build();
            }

            m_gdprDialog.show();
        }
    }


    public static void exit() {
        // Ends the whole process with status 0 without finishing the activity.
        System.exit(0);
    }


    public static void setClipboard(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Runs on the UI thread. The clip holds the text as plain text under the label
                // "playerId".
                ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("playerId", text);
                clipboard.setPrimaryClip(clip);
            }
        });
    }

    // Logged startActivity wrapper; a null intent is ignored
    public static void safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(Activity activity, Intent intent) {
        // Logs a fixed call marker through the SafeDK Logger before starting the activity.
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }

}
