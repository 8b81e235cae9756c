/*
 * Shares text, and optionally one image, through the IntentShare chooser and reports the outcome
 * to a UtilsListener. Before sharing, the image is copied from an asset or a file path into a
 * fixed file under the app's external files directory. That file is exposed through a FileProvider
 * content URI on the package name plus ".fileprovider" authority. Every share writes the same file
 * name, so each copy overwrites the previous one. Both the chooser callbacks and any exception
 * thrown while building the share end in onNativeShareDone.
 */
package com.fentavel.unity_android_library.core;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;

import androidx.core.content.FileProvider;

import fr.tvbarthel.intentshare.IntentShare;
import fr.tvbarthel.intentshare.IntentShareListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class NativeShare {

    private static final String TAG = "NativeShare";
    private static final String SHARED_DIRECTORY = "sharing";
    private static final String SHARED_IMAGE_FILE = "shared_img.png";

    private static Activity getActivity(){
        return Utils.getActivity();
    }

    /**
     * Returns the sharing directory under the app's external files dir and creates it if needed.
     * File.delete removes a directory only when it is empty.
     */
    private static File initShareDirectory()
    {
        Activity ctx = getActivity();
        final File outDir = new File(ctx.getExternalFilesDir(null), SHARED_DIRECTORY);
        if (outDir.isDirectory()) {
            outDir.delete();
        }
        outDir.mkdirs();

        return outDir;
    }

    /**
     * Treats the name as an asset path and copies it into the shared file. It returns that file's
     * content URI, or null when any step throws.
     */
    private static Uri getAssetsUri(final String bitmapResName)
    {
        final File outDir = initShareDirectory();
        final File outFile = new File(outDir, SHARED_IMAGE_FILE);
        try {
            InputStream is = getActivity().getAssets().openFd(bitmapResName).createInputStream();
            copyFile(is, new FileOutputStream(outFile));
            final String authority = getActivity().getPackageName() + ".fileprovider";
            return FileProvider.getUriForFile(getActivity(), authority, outFile);
        } catch (Exception e) {
            Log.e(TAG, "Fail to write bitmap inside the temp file." + e);
        }

        return null;
    }

    /**
     * Same as getAssetsUri, but it reads from a filesystem path.
     */
    private static Uri getExternalUri(final String filePath)
    {
        final File outDir = initShareDirectory();
        final File outFile = new File(outDir, SHARED_IMAGE_FILE);
        File source = new File(filePath);
        try {
            copyFile(new FileInputStream(source), new FileOutputStream(outFile));
            final String authority = getActivity().getPackageName() + ".fileprovider";
            return FileProvider.getUriForFile(getActivity(), authority, outFile);
        } catch (Exception ex) {
            Log.e(TAG, "Fail to copy file." );
        }
        return null;
    }

    /**
     * Copies in 1 KB chunks and returns false if any read or write throws.
     */
    private static boolean copyFile(File src, File dst)
    {
        try {
            InputStream in = new FileInputStream(src);
            OutputStream out = new FileOutputStream(dst);

            byte[] buf = new byte[1024];
            int len = 0;
            while((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        } catch (Exception e) {
            Log.e(TAG, "Fail to copy file.");
            return false;
        }
        return true;
    }

    /**
     * read returns -1 at the end of input, which ends the loop. The streams are closed only when
     * every read and write succeeds, and an exception passes to the caller's catch.
     */
    static void copyFile(InputStream input, OutputStream output) throws Exception
    {
        byte[] buffer = new byte[1024];
        int len;
        while ((len = input.read(buffer)) > 0) {
            output.write(buffer, 0, len);
        }
        input.close();
        output.close();
    }

    /**
     * Delivers "code:msg" on a new thread, where code is 0 for success and 1 otherwise. For
     * example, a cancel yields "1:unknown".
     */
    private static void onNativeShareDone(final UtilsListener listener, final boolean success, final String msg)
    {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String code = success ? "0" : "1";
                if(listener != null){
                    listener.onShareResult(code+":"+msg);
                }
            }
        }).start();
    }

    /**
     * A null argument throws inside the try and is reported as "1:native error: ..." through the
     * listener.
     */
    public static void share(String mailSubject, String title, String content, String bitmapPath, final UtilsListener listener) {
        try{
            if(mailSubject.isEmpty()){
                mailSubject = "";
            }
            if(title.isEmpty()){
                title = "";
            }
            if(content.isEmpty()){
                content = "";
            }

            // The general text joins subject, title and content with spaces. The mail body leaves
            // out the subject because the subject goes in the mail subject field.
            final String body = mailSubject + " " + title + " " + content;

            // The two extra providers are given the text only, with the image disabled.
            IntentShare share = IntentShare.with(getActivity())
                    .text(body)
                    .mailSubject(mailSubject)
                    .mailBody(title + " " + content)
                    .twitterBody(body)
                    .addExtraProvider(
                            new IntentShare.ExtraProvider("com.facebook.katana")
                                    .disableImage())
                    .addExtraProvider(
                            new IntentShare.ExtraProvider("com.facebook.orca")
                                    .disableImage()

                    );

            // A path that contains the package name is read as a file path, such as one under the
            // app's own storage directories, and any other path is read as an asset name. When the
            // copy fails, the share goes ahead without an image.
            if(!bitmapPath.isEmpty()){
                if(bitmapPath.contains(getActivity().getApplicationContext().getPackageName())){
                    final Uri uri = getExternalUri(bitmapPath);
                    if (null != uri) {
                        share.image(uri);
                    }
                }else{
                    final Uri uri = getAssetsUri(bitmapPath);
                    if (null != uri) {
                        share.image(uri);
                    }
                }
            }

            // A completed share reports success with the chosen app's package name. A cancel
            // reports failure with "unknown".
            share.listener(new IntentShareListener() {
                @Override
                public void onCompleted(String packageName) {
                    onNativeShareDone(listener, true, packageName);
                }

                @Override
                public void onCanceled() {
                    onNativeShareDone(listener, false, "unknown");
                }
            }).deliver();
        }catch (Exception ex){
            onNativeShareDone(listener, false, "native error: "+ex.toString());
            Log.e(TAG,"incorrect share info: "+ex);
        }
    }
}
