/*
 * Runs image picking, camera capture and square cropping for a fragment. The caller requests
 * permission with code 101 (storage) or 100 (camera); onPermissionResult then opens the gallery
 * with request code 1 or the camera with code 0, returning the camera's output URI, which the
 * caller must pass back to onActivityResult. onActivityResult sends photos and picked images to
 * UCrop, and the cropped bitmap is shown in an ImageView or broadcast locally. Working files have
 * fixed names in the cache, so each run overwrites the previous one.
 */
package com.renretia.smartbuddy.utils;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageDecoder;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;
import android.widget.ImageView;
import android.widget.Toast;

import com.nets.smartbuddy.R;
import com.renretia.smartbuddy.goal.edit.AddGoalLogoFragment;
import com.yalantis.ucrop.UCrop;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ImagePickHelper {

    private static String lastImagePath = "";

    /**
     * Same PNG data URI encoding as in CommonUtils; a null bitmap gives null.
     */
    public static String bitmapToDataUri(Bitmap bitmapFile) {
        String dataUri = null;
        if (bitmapFile != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmapFile.compress(Bitmap.CompressFormat.PNG, 100, baos);
            byte[] imageBytes = baos.toByteArray();
            String base64 = Base64.encodeToString(imageBytes, Base64.DEFAULT);
            dataUri = "data:image/png;base64," + base64;
        }
        return dataUri;
    }

    /**
     * grantResults holds the single grant result for the request. Only a granted camera request
     * with a created file returns a non-null URI; every other path returns null.
     */
    public static Uri onPermissionResult(int requestCode, int grantResults, Fragment fragment) {
        Uri outImageUri = null;
        // read storage permission request
        if (requestCode == 101) {
            if (grantResults == PackageManager.PERMISSION_GRANTED) {
                // The gallery's result arrives with request code 1 and is handled by the default
                // branch of onActivityResult.
                Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                intent.setType("image/*");
                fragment.startActivityForResult(intent, 1);
            } else {
                // A denied permission only shows a toast; nothing is launched.
                Toast.makeText(fragment.getActivity(), fragment.getActivity().getResources().getString(R.string.deny_read_storage), Toast.LENGTH_SHORT).show();
            }
        // camera permission request
        } else if (requestCode == 100) {
            if (grantResults == PackageManager.PERMISSION_GRANTED) {
                //call camera
                outImageUri = createOutputUri(fragment.getActivity());
                if (outImageUri != null) {
                    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // With EXTRA_OUTPUT, the camera writes the photo to this URI and the result
                    // intent may carry no data, which is why startCrop falls back to outImageUri.
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, outImageUri);
                    fragment.startActivityForResult(takePictureIntent, 0);
                }
            } else {
                Toast.makeText(fragment.getActivity(), fragment.getActivity().getResources().getString(R.string.deny_camera), Toast.LENGTH_SHORT).show();
            }
        }
        return outImageUri;
    }

    /**
     * Returns null rather than throwing when the stream holds no decodable image; the stream is
     * closed even if decoding fails.
     */
    public static Bitmap decodeBitmapFromUri(Context context, Uri uri) throws IOException{
        InputStream inputStream =
                context.getContentResolver().openInputStream(uri);
        try {
            return BitmapFactory.decodeStream(inputStream);
        } finally {
            inputStream.close();
        }
    }

    /**
     * Reads the cropped image's URI from the UCrop result. With an ImageView, the image is shown
     * there; without one, the bitmap is broadcast through LocalBroadcastManager and the fragment
     * is popped off the back stack. A read failure leaves everything unchanged.
     */
    public static void onCropResult(Intent data, Fragment fragment, ImageView imageView) {
        try {
            final Uri resultUri = UCrop.getOutput(data);
            Bitmap bitmap = decodeBitmapFromUri(fragment.getActivity(), resultUri);
            if (imageView != null) {
                imageView.setImageBitmap(bitmap);
            } else {
                Intent intent = new Intent("com.nets.smartbuddy.args.ARG_LOGO_GOAL");
                // The bitmap travels as a Parcelable extra under this key, which the receiver has
                // to read.
                intent.putExtra("com.nets.smartbuddy.actions.ACTION_LOGO_GOAL_BITMAP", bitmap);
                LocalBroadcastManager.getInstance(fragment.getActivity()).sendBroadcast(intent);
                fragment.getFragmentManager().popBackStack();
            }
        } catch (IOException ignored) {}
    }

    private static void startCrop(Intent data, Context context, Uri outImageUri, Fragment fragment) {
        // A gallery pick supplies its URI in the intent data; a camera shot usually does not, so
        // the URI created for the capture is used instead.
        Uri inputUri = (data != null && data.getData() != null ? data.getData(): outImageUri);
        // Cropped output always goes to the same cache file, replacing the previous crop.
        final UCrop uCrop = UCrop.of(inputUri, Uri.fromFile(new File(context.getCacheDir(), "SampleCropImage.jpg")));
        // Limits the result to 500 by 500 pixels; with the equal aspect ratio on the next line,
        // the crop is square.
        uCrop.withMaxResultSize(500,500);
        uCrop.withAspectRatio(10f, 10f);
        applyCropOptions(uCrop, context).start(context, fragment);
    }

    private static void startCropFile(Context context, File file, Fragment fragment) {
        final UCrop uCrop = UCrop.of(Uri.fromFile(file), Uri.fromFile(new File(context.getCacheDir(), "SampleCropImage.jpg")));
        uCrop.withMaxResultSize(500,500);
        uCrop.withAspectRatio(10f, 10f);
        applyCropOptions(uCrop, context).start(context, fragment);
    }

    /**
     * Saves the crop as full-quality JPEG with a circular dimmed overlay, no bottom controls and
     * no grid. Freestyle cropping is off, so the square ratio cannot be changed.
     */
    private static UCrop applyCropOptions(UCrop uCrop, Context context) {
        UCrop.Options options = new UCrop.Options();
        options.setCompressionFormat(Bitmap.CompressFormat.JPEG);
        options.setCompressionQuality(100);
        options.setCircleDimmedLayer(true);
        options.setHideBottomControls(true);
        options.setFreeStyleCropEnabled(false);
        options.setShowCropGrid(false);
        options.setLogoColor(Color.WHITE);
        options.setStatusBarColor(Color.TRANSPARENT);
        options.setToolbarColor(context.getResources().getColor(R.color.line_gray));
        options.setToolbarWidgetColor(Color.WHITE);
        uCrop.withOptions(options);
        return uCrop;
    }

    /**
     * Ignores any result other than RESULT_OK. Request 0 (camera) and UCrop.REQUEST_CROP have
     * their own branches, and every other code, including the gallery's 1, goes through
     * handleImageResult. The return value depends only on the fragment type: false for
     * AddGoalLogoFragment, true otherwise.
     */
    public static boolean onActivityResult(int resultCode, int requestCode, Intent data, Fragment fragment, ImageView imageView, Uri outImageUri) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // image captured by the camera
                case 0:
                    startCrop(data, fragment.getActivity(), outImageUri, fragment);
                    break;

                case UCrop.REQUEST_CROP:
                    onCropResult(data, fragment, imageView);
                    break;
                default:
                    handleImageResult(data, fragment, outImageUri);
                    break;
            }
        }
        return !(fragment instanceof AddGoalLogoFragment);
    }

    /**
     * From API 28, the picked image is decoded, re-saved as JPEG in a temporary file and cropped
     * from that file; no crop starts if there is no data, the decode fails or the file cannot be
     * prepared. Older versions crop straight from the URI.
     */
    private static void handleImageResult(Intent data, Fragment fragment, Uri outImageUri) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Bitmap bitmap = null;
            if (data != null && data.getData() != null && fragment.getActivity() != null) {
                bitmap = loadBitmap(fragment.getActivity(), data.getData());
            }
            if (bitmap != null) {
                File outputFile = createTempOutputFile(fragment.getActivity());
                if (outputFile != null && saveBitmapToFile(outputFile, bitmap)) {
                    startCropFile(fragment.getActivity(), outputFile, fragment);
                }
            }
        } else {
            startCrop(data, fragment.getActivity(), outImageUri, fragment);
        }
    }

    /**
     * Returns an empty tempOutputImage.jpg in the external cache, deleting any earlier one first,
     * or null if the file cannot be deleted or created.
     */
    private static File createTempOutputFile(Context context) {
        boolean fileCreated;
        File externalStor = context.getExternalCacheDir();
        File outputFile = new File(externalStor, "tempOutputImage.jpg");
        if (!outputFile.exists()) {
            try {
                fileCreated = outputFile.createNewFile();
            } catch (IOException ignored) {
                fileCreated = false;
            }
        } else {
            fileCreated = outputFile.delete();
            if (fileCreated) {
                try {
                    fileCreated = outputFile.createNewFile();
                } catch (IOException ignored) {
                    fileCreated = false;
                }
            }
        }
        if (fileCreated) {
            return outputFile;
        }
        return null;
    }

    /**
     * Decodes with ImageDecoder from API 28 and with BitmapFactory below that; an IOException
     * gives null.
     */
    private static Bitmap loadBitmap(Context context, Uri contentUri) {
        Bitmap bitmap = null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                ImageDecoder.Source mSource = ImageDecoder.createSource(context.getContentResolver(), contentUri);
                bitmap = ImageDecoder.decodeBitmap(mSource);
            } else {
                InputStream inStream = context.getContentResolver().openInputStream(contentUri);
                if (inStream != null) {
                    bitmap = BitmapFactory.decodeStream(inStream);
                }
            }
        } catch (IOException ignored) {

        }
        return bitmap;
    }

    /**
     * Compresses the bitmap in memory first, then writes the bytes only if the file already
     * exists; flush and close errors are ignored.
     */
    private static boolean saveBitmapToFile(File file, Bitmap bitmap) {
        FileOutputStream fileOutputStream = null;
        boolean fileSaveSuccess = false;
        try {
            fileSaveSuccess = file.exists();
            if (fileSaveSuccess) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                byte[] byteArray = bos.toByteArray();
                fileOutputStream = new FileOutputStream(file);
                fileOutputStream.write(byteArray);
            }
        } catch (IOException ignored) {
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.flush();
                } catch (IOException ignored) {
                }
                try {
                    fileOutputStream.close();
                } catch (IOException ignored) {
                }
            }
        }
        return fileSaveSuccess;
    }

    /**
     * Prepares a fresh, empty outputImage.jpg in the external cache for the camera, records its
     * path in lastImagePath and returns a URI that another app can write to.
     */
    public static Uri createOutputUri(Context context) {
        File externalStor = context.getExternalCacheDir();
        File outputFile = new File(externalStor, "outputImage.jpg");
        if (outputFile.exists()) {
            outputFile.delete();
        }
        try {
            outputFile.createNewFile();
        } catch (IOException ignored) {
        }
        lastImagePath = outputFile.getPath();
        return getUriForFile(context.getApplicationContext(), outputFile);
    }

    public static Uri getUriForFile(Context context, File file) {
        Uri fileUri;
        if (file != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                fileUri = FileProvider.getUriForFile(context.getApplicationContext(), "com.nets.smartbuddy", file);
            else
                fileUri = Uri.fromFile(file);
        } else {
            fileUri = null;
        }
        return fileUri;
    }
}
