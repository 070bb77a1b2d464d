/*
 * Holds the state of the one photo being edited (its file, uri, bitmap and where it came from) and
 * the results of each filter for it, and turns raw camera bytes into that photo. onImageTaken
 * hands the JPEG bytes to ProcessCameraPhoto. In the background, that task rotates the image,
 * mirrors it for the front camera, crops it to a square, caps it at 1080 pixels and writes it as a
 * JPEG to a new file. On success it fills the fields through the setters, and then the listener is
 * called. clear drops the photo and its filter results, so the next photo starts empty.
 */
package io.vinci.android.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;

import io.vinci.android.Logger;
import io.vinci.android.api.model.VinciFilter;
import io.vinci.android.media.GalleryUtils;
import io.vinci.android.ui.view.CameraPreview;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class FileService {
    /**
     * Records where the current photo came from; the camera task sets CAMERA, and any other value
     * arrives through setImageSource.
     */
    public enum Source { CAMERA, DEVICE_GALLERY, APP_GALLERY }

    /**
     * Results per filter for the current photo, emptied by clear; as a HashMap key, lookups depend
     * on how VinciFilter defines equals and hashCode.
     */
    private Map<VinciFilter, FilterProcessResult> filterProcessResults = new HashMap<>();

    //current image uri
    private Uri imageUri;
    private Uri rawImageUri;
    private File imageFile;
    private Source imageSource;
    private Bitmap imageBitmap;

    public Source getImageSource() {
        return imageSource;
    }

    public void setImageSource(Source imageSource) {
        this.imageSource = imageSource;
    }

    public Bitmap getImageBitmap() {
        return imageBitmap;
    }

    public void setImageBitmap(Bitmap imageBitmap) {
        this.imageBitmap = imageBitmap;
    }

    public Uri getImageUri() {
        return imageUri;
    }

    public void setImageUri(Uri imageUri) {
        this.imageUri = imageUri;
    }

    public Uri getRawImageUri() {
        return rawImageUri;
    }

    public void setRawImageUri(Uri rawImageUri) {
        this.rawImageUri = rawImageUri;
    }

    public File getImageFile() {
        return imageFile;
    }

    public void setImageFile(File imageFile) {
        this.imageFile = imageFile;
    }

    /**
     * Asks GalleryUtils for a new output file; the camera task stops without saving anything when
     * this gives null.
     */
    public File createFile() {
        return GalleryUtils.getOutputMediaFile(null);
    }

    public Map<VinciFilter, FilterProcessResult> getFilterProcessResults() {
        return filterProcessResults;
    }

    /**
     * The bitmap is recycled before being dropped, so a caller still holding the one from
     * getImageBitmap must not draw it after this call.
     */
    public void clear() {
        imageUri = null;
        imageFile = null;
        imageSource = null;
        filterProcessResults.clear();
        if(imageBitmap != null) {
            imageBitmap.recycle();
        }
        imageBitmap = null;
    }

    /**
     * Returns at once; the photo is processed on an AsyncTask, and the listener hears back on the
     * main thread when that task ends.
     */
    public void onImageTaken(byte[] data, int rotation, boolean isFront, CameraPreview.OnPictureTakeListener pictureTakeListener) {
        ProcessCameraPhoto processCameraPhoto = new ProcessCameraPhoto();
        processCameraPhoto.data = data;
        processCameraPhoto.rotation = rotation;
        processCameraPhoto.isFront = isFront;
        processCameraPhoto.pictureTakeListener = pictureTakeListener;
        processCameraPhoto.execute();
    }

    /**
     * isProcessing starts true, so a result put in the map reads as pending until
     * setProcessing(false) is called.
     */
    public static class FilterProcessResult {
        private boolean isProcessing = true;
        private Uri resultUri;
        private Uri resultUriWithWatermark;

        public Uri getResultUri() {
            return resultUri;
        }

        public void setResultUri(Uri resultUri) {
            this.resultUri = resultUri;
        }

        public boolean isProcessing() {
            return isProcessing;
        }

        public void setProcessing(boolean processing) {
            isProcessing = processing;
        }

        public Uri getResultUriWithWatermark() {
            return resultUriWithWatermark;
        }

        public void setResultUriWithWatermark(Uri resultUriWithWatermark) {
            this.resultUriWithWatermark = resultUriWithWatermark;
        }
    }

    /**
     * An inner, non-static class, so it writes the enclosing FileService's fields through its
     * setters, and those writes happen on the background thread.
     */
    class ProcessCameraPhoto extends AsyncTask<Void, Void, Bitmap> {
        byte[] data;
        int rotation;
        boolean isFront;
        CameraPreview.OnPictureTakeListener pictureTakeListener;

        @Override
        protected Bitmap doInBackground(Void... args) {
            // The matrix is applied while cropping: first the rotation, then, for the front
            // camera, postScale(-1, 1), which mirrors the image left to right.
            Matrix matrix = new Matrix();
            int angleToRotate = rotation;
            Logger.d("rotation angle" + angleToRotate);
            matrix.postRotate(angleToRotate);

            if(isFront) {
                matrix.postScale(-1, 1);
            }

            File pictureFile = createFile();
            if (pictureFile == null) {
                return null;
            }
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(pictureFile);
                Bitmap picture = BitmapFactory.decodeByteArray(data, 0, data.length);
                Bitmap croppedBitmap;

                // The square's side is the shorter edge. The front camera takes it from the right
                // edge of a landscape picture or from the bottom of a portrait one; the back
                // camera takes it from the top-left. For a 1920x1080 front picture, squareSize is
                // 1080 and x is 1920 - 1080 = 840.
                int squareSize = Math.min(picture.getWidth(), picture.getHeight());
                if(isFront && picture.getWidth() > picture.getHeight()) {
                    croppedBitmap = Bitmap.createBitmap(picture, picture.getWidth() - squareSize, 0, squareSize, squareSize, matrix, true);
                } else if(isFront) {
                    croppedBitmap = Bitmap.createBitmap(picture, 0, picture.getHeight() - squareSize, squareSize, squareSize, matrix, true);
                } else {
                    croppedBitmap = Bitmap.createBitmap(picture, 0, 0, squareSize, squareSize, matrix, true);
                }
                // The full decode is freed as soon as the crop exists, so two large bitmaps are
                // not held at once.
                picture.recycle();

                Bitmap scaledBitmap;
                // Only a square larger than 1080 is scaled, to exactly 1080x1080; a 3024x4032
                // picture gives a 3024 square that is scaled down to 1080. Smaller squares keep
                // their size.
                if(squareSize > 1080) {
                    scaledBitmap = Bitmap.createScaledBitmap(croppedBitmap, 1080, 1080, false);
                    croppedBitmap.recycle();
                } else {
                    scaledBitmap = croppedBitmap;
                }
                // Written as JPEG at quality 85; the fields are set only after this write, so if
                // an exception ends the try they keep their old values.
                scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 85, fos);
                setImageFile(pictureFile);
                setImageBitmap(scaledBitmap);
                setImageSource(FileService.Source.CAMERA);
                setImageUri(Uri.fromFile(pictureFile));
            } catch (FileNotFoundException e) {
            } catch (IOException e) {
            } finally {
                if(fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Always null: the result lives in the FileService fields, not in the returned bitmap.
            return null;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            // Called after every run, including runs where no file could be made or written, so
            // the listener should check the fields.
            pictureTakeListener.onPictureTakenReady();
        }
    }
}
