/*
 * Shares a local image or video with other apps, either through the Facebook SDK's ShareDialog or
 * through ACTION_SEND intents. Each intent either names one app package or goes to a system
 * chooser. Every intent path first passes the Uri through getShareableUri, which swaps a file Uri
 * for a content Uri from the app's FileProvider so the receiver can read it through the granted
 * read permission. Shares aimed at one package catch ActivityNotFoundException and show the "app
 * not installed" toast. The story shares try a dedicated story action first and fall back to the
 * plain share for that package, and the chooser methods catch nothing.
 */
package io.vinci.android.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.model.ShareVideo;
import com.facebook.share.model.ShareVideoContent;
import com.facebook.share.widget.ShareDialog;

import io.vinci.android.R;

import java.io.File;

public class ShareHelper {

    /**
     * The Uri goes into the photo unconverted. Any exception from showing the dialog, not only a
     * missing app, ends in the same toast.
     */
    public static void shareToFacebookPhoto(Activity activity, Uri imageUri) {
        SharePhoto photo = new SharePhoto.Builder()
                .setCaption("#photoart")
                .setImageUrl(imageUri)
                .build();
        SharePhotoContent content = new SharePhotoContent.Builder()
                .addPhoto(photo)
                .build();
        try {
            ShareDialog.show(activity, content);
        } catch (Exception e) {
            Toast.makeText(activity, R.string.app_not_installed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * createImageIntent already converts the Uri. Because the package is pinned, startActivity
     * throws ActivityNotFoundException when that app is absent, which becomes the toast.
     */
    public static void shareImageToInstagram(Context context, Uri imageUri) {
        Intent intent = createImageIntent(context, imageUri);
        intent.setPackage("com.instagram.android");
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.app_not_installed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The Uri is wrapped as the local file of the share content. As with the photo share, any
     * exception from the dialog becomes the toast.
     */
    public static void shareToFacebookStory(Activity activity, Uri imageUri) {
        ShareVideo story = new ShareVideo.Builder()
                .setLocalUrl(imageUri)
                .build();
        ShareVideoContent content = new ShareVideoContent.Builder()
                .setVideo(story)
                .build();
        try {
            ShareDialog.show(activity, content);
        } catch (Exception e) {
            Toast.makeText(activity, R.string.app_not_installed, Toast.LENGTH_SHORT).show();
        }
    }

    public static void shareImageToInstagramStory(Context context, Uri imageUri) {
        // The Uri is converted here because it is placed in the intent data rather than passed
        // through createImageIntent.
        imageUri = getShareableUri(context, imageUri);

        String attributionLinkUrl = "http://photoart.example";
        Intent intent = new Intent("com.instagram.share.ADD_TO_STORY");
        intent.setDataAndType(imageUri, "image/*");
        // setFlags replaces all existing flags, so it must run before addFlags; in the reverse
        // order NEW_TASK would be lost.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // NEW_TASK is required when startActivity is called on a Context that is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        intent.putExtra("content_url", attributionLinkUrl);

        try {
            // Read access is granted explicitly to the target package before the start attempt, in
            // addition to the flag on the intent.
            context.grantUriPermission(
                    "com.instagram.android", imageUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // The fallback receives the already converted content Uri, which getShareableUri
            // leaves unchanged because only the file scheme is rewritten.
            shareImageToInstagram(context, imageUri);
        }
    }

    /**
     * Follows the same steps as the image story share, with a video MIME type and the plain video
     * share to the same package as the fallback.
     */
    public static void shareVideoToInstagramStory(Context context, Uri videoUri) {
        videoUri = getShareableUri(context, videoUri);

        String attributionLinkUrl = "http://photoart.example";

        Intent intent = new Intent("com.instagram.share.ADD_TO_STORY");
        intent.setDataAndType(videoUri, "video/*");
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        intent.putExtra("content_url", attributionLinkUrl);

        try {
            context.grantUriPermission(
                    "com.instagram.android", videoUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            shareVideoToInstagram(context, videoUri);
        }
    }

    public static void shareVideoToInstagram(Context context, Uri videoUri) {
        Intent intent = createVideoIntent(context, videoUri);
        intent.setPackage("com.instagram.android");
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.app_not_installed, Toast.LENGTH_SHORT).show();
        }
    }

    public static void shareImageToVk(Context context, Uri imageUri) {
        Intent intent = createImageIntent(context, imageUri);
        intent.setPackage("com.vkontakte.android");
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.app_not_installed, Toast.LENGTH_SHORT).show();
        }
    }

    public static void shareVideoToVk(Context context, Uri videoUri) {
        Intent intent = createVideoIntent(context, videoUri);
        intent.setPackage("com.vkontakte.android");
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.app_not_installed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * No package is set, so the chooser offers every app that accepts the intent, and no exception
     * is caught around startActivity.
     */
    public static void shareImageChooser(Context context, Uri uri) {
        Intent intent = createImageIntent(context, uri);
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.send_to)));
    }

    public static void shareVideoChooser(Context context, Uri uri) {
        Intent intent = createVideoIntent(context, uri);
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.send_to)));
    }

    // private helpers

    private static Intent createImageIntent(Context context, Uri uri) {
        // Builds an ACTION_SEND intent carrying the converted Uri as EXTRA_STREAM, with read
        // permission for the receiver and NEW_TASK for non-Activity contexts.
        uri = getShareableUri(context, uri);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        return intent;
    }

    private static Intent createVideoIntent(Context context, Uri uri) {
        uri = getShareableUri(context, uri);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("video/*");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        return intent;
    }

    // turns file:// uris into content:// uris served by the app's FileProvider
    private static Uri getShareableUri(Context context, Uri uri) {
        // Only a Uri with the file scheme and a non-null path is rewritten; any other Uri is
        // returned as is. FileProvider.getUriForFile throws IllegalArgumentException when the file
        // lies outside the provider's configured paths.
        if (uri.getScheme() != null && uri.getScheme().equals("file") && uri.getPath() != null) {
            uri = FileProvider.getUriForFile(context, "io.vinci.android.provider", new File(uri.getPath()));
        }
        return uri;
    }

}
