/*
 * Runs the square crop screen for the image held in FileService: the user can toggle a grid,
 * rotate the image, and crop before moving on to ImageFragment. onCreateView calls initImage,
 * which sizes the crop view and its box to the screen width on both sides and starts
 * LoadImageTask. The task writes the source image to a file in the background, then on the main
 * thread loads that file into the crop view and sets isLoaded. Rotate and next do nothing until
 * isLoaded is true. Cropping writes the result to a file, stores it in FileService and replaces
 * this fragment with ImageFragment.
 */
package io.vinci.android.ui.fragment;

import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;
import android.transition.AutoTransition;
import android.transition.Fade;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.naver.android.helloyako.imagecrop.util.BitmapLoadUtils;
import com.naver.android.helloyako.imagecrop.view.ImageCropView;

import io.vinci.android.Logger;
import io.vinci.android.R;
import io.vinci.android.VinciApp;
import io.vinci.android.api.ApiHelper;
import io.vinci.android.media.GalleryUtils;
import io.vinci.android.model.FileService;

import java.io.File;
import java.io.IOException;

public class CropFragment extends BaseFragment implements View.OnClickListener{

    private RelativeLayout imageBox;
    private ImageView gridView;
    private ImageCropView cropView;
    // 1 = grid shown, 0 = grid hidden
    private int gridMode = 1;
    /**
     * Set false at the start of initImage and true only when LoadImageTask succeeds, so rotate and
     * crop cannot act on a crop view with no image.
     */
    private boolean isLoaded;
    /**
     * The image file, URI and bitmap set here are what ImageFragment reads back through its own
     * ApiHelper.getFileService() reference.
     */
    private FileService fileService = ApiHelper.getFileService();


    public CropFragment() {
        super("CropScreen");
    }

    /**
     * This method creates a new instance of this Fragment.
     * @return A new instance of this fragment.
     */
    public static CropFragment newInstance() {
        CropFragment fragment = new CropFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {

        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_crop, container, false);
        imageBox = v.findViewById(R.id.imageBox);
        cropView = v.findViewById(R.id.cropView);
        gridView = v.findViewById(R.id.grid_btn);

        // Must run after the findViewById calls above, because initImage sizes cropView and
        // imageBox directly.
        initImage();
        return v;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        gridView.setOnClickListener(this);
        view.findViewById(R.id.next_btn).setOnClickListener(this);
        view.findViewById(R.id.rotate_btn).setOnClickListener(this);
        view.findViewById(R.id.back).setOnClickListener(this);
    }

    private void initImage() {
        isLoaded = false;
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        RelativeLayout.LayoutParams cropParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Width and height are both the screen width, so the view is square and matches the 1:1
        // aspect ratio set just below.
        cropParams.width = metrics.widthPixels;
        cropParams.height = metrics.widthPixels;
        cropView.setLayoutParams(cropParams);
        cropView.setAspectRatio(1, 1);

        // For a device-gallery source the task receives the raw URI and takes its gallery branch
        // first. For any other source uriFromGallery stays null and the task decodes the raw path
        // directly.
        if (fileService.getImageSource() == FileService.Source.DEVICE_GALLERY) {
            LoadImageTask loadImageTask = new LoadImageTask();
            loadImageTask.uriFromGallery = fileService.getRawImageUri();
            loadImageTask.execute();
        } else {
            new LoadImageTask().execute();
        }

        LinearLayout.LayoutParams boxParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        boxParams.width = metrics.widthPixels;
        boxParams.height = metrics.widthPixels;
        imageBox.setLayoutParams(boxParams);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                getActivity().onBackPressed();
                trackAction("ui_action", "go_to_camera_screen");
                break;

            case R.id.grid_btn:
                // Flips between 1 and 0. For example, 1 becomes 0, which shows grid_off on an oval
                // background and tells the crop view to hide its inner grid.
                gridMode = gridMode == 1 ? 0 : 1;
                cropView.setGridInnerMode(gridMode);
                gridView.setImageResource(gridMode == 1 ? R.drawable.grid_on : R.drawable.grid_off);
                gridView.setBackgroundResource(gridMode == 1 ? R.drawable.oval_grey : R.drawable.oval);
                trackAction("ui_action", "toggle_grid", gridMode == 1 ? "on" : "off");

                break;

            case R.id.rotate_btn:
                try {
                    if (isLoaded) {
                        // rotateImage only rewrites the EXIF orientation in the file, so the path
                        // is loaded again to make the crop view re-read it with the new
                        // orientation. The tracking call below runs even when nothing is loaded.
                        rotateImage();
                        cropView.setImageFilePath(fileService.getImageUri().getPath());
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                trackAction("ui_action", "rotate_image");
                break;
            case R.id.next_btn:
                if (isLoaded) {
                    handleCrop();
                    trackAction("ui_action", "go_to_style_screen");
                }
                break;
        }
    }

    private void rotateImage() throws IOException {
        ExifInterface exif = new ExifInterface(fileService.getImageUri().getPath());
        // A missing tag reads as 1 (normal). Taps cycle NORMAL → 270 → 180 → 90 → NORMAL. Any
        // other value, such as a flip, resets to NORMAL, and UNDEFINED counts as NORMAL, so its
        // first tap gives 270.
        int rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
        rotation = rotation == ExifInterface.ORIENTATION_UNDEFINED ? ExifInterface.ORIENTATION_NORMAL : rotation;
        rotation = rotation == ExifInterface.ORIENTATION_ROTATE_270  ? ExifInterface.ORIENTATION_ROTATE_180 :
                rotation == ExifInterface.ORIENTATION_ROTATE_180  ? ExifInterface.ORIENTATION_ROTATE_90 :
                        rotation == ExifInterface.ORIENTATION_NORMAL ? ExifInterface.ORIENTATION_ROTATE_270 : ExifInterface.ORIENTATION_NORMAL;
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(rotation));
        // Writes the new tag back to the file. An IOException here reaches onClick, which prints
        // it and skips reloading the view.
        exif.saveAttributes();
    }

    private void handleCrop() {
        try {
            // While a pinch-scale is in progress the tap is ignored and not retried.
            if (!cropView.isChangingScale()) {
                Bitmap resultBitmap, croppedImage = cropView.getCroppedImage();
                // Either side above 1080 forces a 1080×1080 copy. For example, a 1440×1440 crop
                // becomes 1080×1080, and the original is recycled because only resultBitmap is
                // kept. Crops up to 1080 are used as they are.
                if(croppedImage.getHeight() > 1080 || croppedImage.getWidth() > 1080) {
                    resultBitmap = Bitmap.createScaledBitmap(croppedImage, 1080, 1080, false);
                    croppedImage.recycle();
                }
                else {
                    resultBitmap = croppedImage;
                }
                Logger.d("cropped bitmap: width = " + resultBitmap.getWidth()+ " height = " + resultBitmap.getHeight());
                File resultFile = GalleryUtils.bitmapConvertToFile(resultBitmap);
                fileService.setImageFile(resultFile);
                fileService.setImageUri(Uri.fromFile(resultFile));
                // ImageFragment shows this bitmap as the original image and as the loader's
                // blurred background.
                fileService.setImageBitmap(resultBitmap);
                openNextFragment();
            }
        } catch (Exception ignore) {}
    }

    private void openNextFragment() {
        ImageFragment imageFragment = ImageFragment.newInstance();
        // Transitions are set only on API 21 and above. The name set on cropView must equal the
        // one passed to addSharedElement. addToBackStack lets back return to this crop screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            imageFragment.setSharedElementEnterTransition(new AutoTransition());
            setExitTransition(new Fade());
            imageFragment.setSharedElementReturnTransition(new Fade());
            ViewCompat.setTransitionName(cropView, "vinciImage");
        }
        getActivity().getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.container, imageFragment)
                .addSharedElement(cropView, "vinciImage")
                .addToBackStack(null)
                .commit();
    }

    /**
     * Runs off the main thread so decoding and writing the image file do not block the UI. It is
     * created fresh for each initImage call.
     */
    class LoadImageTask extends AsyncTask<Void, Void, Uri> {

        Uri uriFromGallery;

        @Override
        protected Uri doInBackground(Void... params) {
            Uri resultUri = null;
            // The gallery branch copies the picture into an app file and switches the raw URI and
            // source to APP_GALLERY, so a later initImage takes the other branch on the copy. A
            // null bitmap returns null here without trying the decode below. Only an IOException
            // falls through to it.
            if(uriFromGallery != null) try {
                Bitmap bitmap = GalleryUtils.loadFromUri(getActivity(), fileService.getRawImageUri());
                if(bitmap != null) {
                    File resultFile = GalleryUtils.bitmapConvertToFile(bitmap);
                    fileService.setImageFile(resultFile);
                    fileService.setRawImageUri(Uri.fromFile(resultFile));
                    fileService.setImageSource(FileService.Source.APP_GALLERY);
                    resultUri = Uri.fromFile(resultFile);
                }
                return resultUri;
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Decodes the raw path bounded by 1080×1080 and writes a fresh copy. FileService's
            // image fields are updated only in onPostExecute.
            Bitmap bitmap = BitmapLoadUtils.decode(fileService.getRawImageUri().getPath(), 1080, 1080);
            if(bitmap != null) {
                Logger.d("loaded bitmap: width = " + bitmap.getWidth()+ " height = " + bitmap.getHeight());
                File resultFile = GalleryUtils.bitmapConvertToFile(bitmap);
                resultUri = Uri.fromFile(resultFile);
            }
            return resultUri;
        }

        @Override
        protected void onPostExecute(Uri fileUri) {
            super.onPostExecute(fileUri);
            // Once the fragment is leaving or detached, the result is dropped so neither
            // getActivity nor cropView is used.
            if(isRemoving() || isDetached() || !isAdded())
                return;
            // A null URI means loading failed, so the screen is left and the error toast uses the
            // application context.
            if(fileUri == null) {
                getActivity().onBackPressed();
                Toast.makeText(VinciApp.getInstance(), R.string.error_cannot_open_file, Toast.LENGTH_SHORT).show();
            } else {
                fileService.setImageUri(fileUri);
                fileService.setImageFile(new File(fileUri.getPath()));
                cropView.setImageFilePath(fileUri.getPath());
                isLoaded = true;
            }
        }

    }
}
