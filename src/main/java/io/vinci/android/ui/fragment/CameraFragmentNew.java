/*
 * Runs the camera screen: a live CameraOneView preview inside cameraBox, with a controls panel
 * below it holding the shutter, flash and flip buttons and a strip of gallery photos. The preview
 * is rebuilt in onStart and torn down in onStop. A local broadcast from the activity restarts it,
 * or reloads the gallery photos, once a permission is granted. A shutter tap blocks further shots
 * and shows the decoded photo over the preview, then saves it twice in the background and opens
 * the image screen with a shared-element transition. Flash mode and camera facing survive
 * recreation through the saved instance state.
 */
package io.vinci.android.ui.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.core.view.ViewCompat;
import android.transition.AutoTransition;
import android.transition.Fade;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import io.vinci.android.Logger;
import io.vinci.android.R;
import io.vinci.android.VinciApp;
import io.vinci.android.api.ApiHelper;
import io.vinci.android.common.BackgroundTask;
import io.vinci.android.camera.CameraFacing;
import io.vinci.android.camera.CameraController;
import io.vinci.android.storage.FileStorage;
import io.vinci.android.camera.ImageLoader;
import io.vinci.android.camera.OnPhotoReadyCallback;
import io.vinci.android.camera.cameraapi.CameraOneView;
import io.vinci.android.camera.cameraapi.CameraUtils;
import io.vinci.android.media.MediaController;
import io.vinci.android.media.PermissionHelper;
import io.vinci.android.model.FileService;
import io.vinci.android.ui.view.CameraControls;
import io.vinci.android.ui.view.HorizontalGalleryPreview;

import java.io.File;
import java.io.FileOutputStream;

/**
 * A simple {@link Fragment} subclass.
 */
public class CameraFragmentNew extends BaseFragment implements View.OnClickListener {

    /**
     * Keys under which onSaveInstanceState stores the flash mode and the facing; onCreateView
     * reads them back.
     */
    public final static String PARAM_FLASH_MODE = "flash_mode";
    public final static String PARAM_BACK_CAMERA = "back_camera";

    /**
     * Local broadcast action. An extra "type" of "camera" restarts the preview once the camera
     * permission is granted; "read-storage" reloads the photos of the strip.
     */
    public static final String INTENT_NAME = "PermissionGrantIntent";

    private RelativeLayout rootView;
    private FrameLayout cameraBox;
    private CameraControls cameraControls;
    private ImageView previewImage;

    /**
     * Filled in onCreateView from the default display and used to size the controls panel.
     */
    private DisplayMetrics metrics = new DisplayMetrics();

    /**
     * Flash mode applied to each new preview. 1 is shown with the auto icon, 2 with on and 0 with
     * off, and the flash button cycles 1, 2, 0.
     */
    private int currentFlashMode = 1;
    /**
     * Facing used when a preview starts with no earlier one; it is updated on every start so that
     * it can be saved.
     */
    private boolean currentCameraBack = true;
    /**
     * Service from ApiHelper that receives the chosen or captured image before the next screen
     * opens.
     */
    private FileService fileService = ApiHelper.getFileService();

    /**
     * Gate for the shutter and the flash button. It is cleared while a preview is set up and while
     * a photo is saved, and set again by the runnable posted in startCameraPreview and by
     * onPostExecute.
     */
    private boolean isCameraReady = false;

    private synchronized void setCameraReady(boolean isReady) {
        isCameraReady = isReady;
    }

    /**
     * Current preview, used through the CameraController interface and cast to a View to add it to
     * or remove it from cameraBox; it is null before the first start and after onStop.
     */
    private CameraController cameraPreview;

    public CameraFragmentNew() {
        super("CameraScreen");
    }

    public static CameraFragmentNew newInstance() {
        CameraFragmentNew fragment = new CameraFragmentNew();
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

    /**
     * Receives the broadcast that MainActivity sends when a permission is granted; a missing
     * "type" extra leaves the type empty, so nothing happens.
     */
    private BroadcastReceiver permissionGrantReciever = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(INTENT_NAME)) {
                String type = "";
                if (intent.getExtras().containsKey("type"))
                    type = intent.getExtras().getString("type");
                if (type.equals("camera")) {
                    startCameraPreview();
                } else if (type.equals("read-storage")) {
                    MediaController.getInstance().loadGalleryPhotosAlbums();
                }
            }
        }
    };

    @Override
    public void onDetach() {
        // Matches the registration in onAttach, so the receiver stops getting broadcasts once the
        // fragment leaves its activity.
        LocalBroadcastManager.getInstance(VinciApp.getInstance()).unregisterReceiver(permissionGrantReciever);
        super.onDetach();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        Logger.i("CameraFragmentNew.onAttach: " + VinciApp.getInstance().getElapsedMillis());

        LocalBroadcastManager.getInstance(VinciApp.getInstance()).registerReceiver(permissionGrantReciever, new IntentFilter(INTENT_NAME));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(PARAM_FLASH_MODE, currentFlashMode);
        outState.putBoolean(PARAM_BACK_CAMERA, currentCameraBack);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Logger.i("CameraFragmentNew.onCreateView start: " + VinciApp.getInstance().getElapsedMillis());

        // The screen size in pixels must be known before the controls are sized below.
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        rootView = (RelativeLayout) inflater.inflate(R.layout.fragment_camera_new, container, false);
        cameraBox = rootView.findViewById(R.id.cameraBox);

        // The controls are inflated on their own and added to rootView by hand, so their size can
        // be computed here.
        cameraControls = (CameraControls) inflater.inflate(R.layout.view_camera_control, null, true);
        cameraControls.setBackgroundResource(R.color.white);

        RelativeLayout.LayoutParams controlsLayoutParams = new RelativeLayout.
                LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        controlsLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        // The panel takes the difference between screen height and width: on a 1080×1920 portrait
        // screen it is 840 px tall and 1080 px wide, the height left below a 1080×1080 square.
        controlsLayoutParams.height = Math.abs(metrics.heightPixels - metrics.widthPixels);
        controlsLayoutParams.width = metrics.widthPixels;
        ViewCompat.setElevation(cameraControls, 2);

        rootView.addView(cameraControls, controlsLayoutParams);

        // Restored values replace the defaults before onStart starts the preview with them.
        if (savedInstanceState != null) {
            currentFlashMode = savedInstanceState.getInt(PARAM_FLASH_MODE);
            currentCameraBack = savedInstanceState.getBoolean(PARAM_BACK_CAMERA);
        }
        Logger.i("CameraFragmentNew.onCreateView end: " + VinciApp.getInstance().getElapsedMillis());

        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        previewImage = rootView.findViewById(R.id.previewImage);


        // A tap in the gallery strip uses the item string both as a URI and as a file path. It
        // then opens the crop screen on the back stack, and the image reaches that screen through
        // the file service.
        cameraControls.setGalleryItemClickListener(new HorizontalGalleryPreview.OnGalleryItemClickListener() {
            @Override
            public void onItemClicked(View previewView, String item) {
                fileService.clear();
                fileService.setRawImageUri(Uri.parse(item));
                fileService.setImageFile(new File(item));

                trackAction(GA_UI_CATEGORY, "pick_image_from_gallery_scroll");
                CropFragment fragment = CropFragment.newInstance();
                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container, fragment)
                        .addToBackStack(null)
                        .commit();
            }
        });

        // All three buttons are handled in onClick, which tells them apart by view id.
        cameraControls.getPhotoButton().setOnClickListener(CameraFragmentNew.this);
        cameraControls.getCameraFlash().setOnClickListener(CameraFragmentNew.this);
        cameraControls.getCameraSwitch().setOnClickListener(CameraFragmentNew.this);

        Logger.i("CameraFragmentNew.onViewCreated end: " + VinciApp.getInstance().getElapsedMillis());
    }

    @Override
    public void onStop() {
        super.onStop();

        // Teardown runs only while the camera permission is held, matching startCameraPreview,
        // which builds no preview without it.
        if (PermissionHelper.isPermissionGranted(Manifest.permission.CAMERA, getActivity())) {
            setCameraReady(false);
            if (cameraPreview != null) {
                // The preview is stopped, removed from cameraBox and dropped, so the next onStart
                // builds a fresh one.
                cameraPreview.stop();
                cameraBox.removeView((View) cameraPreview);
                cameraPreview = null;
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        Logger.i("onStart: " + VinciApp.getInstance().getElapsedMillis());

        // A new preview is built each time the fragment becomes visible; without camera permission
        // this waits for the "camera" broadcast.
        startCameraPreview();
    }

    @Override
    public void onResume() {
        super.onResume();
        // On a first start the flag is usually still false here, because readiness comes from the
        // runnable posted in startCameraPreview, and that runnable calls initControls itself.
        if (isCameraReady)
            initControls();
    }

    /**
     * Brings the buttons in line with the current preview: the flash icon follows its mode, and
     * the flash button shows only for the back camera on a device with flash. A captured photo
     * still showing is faded out.
     */
    private void initControls() {
        if (cameraPreview != null) {
            int mode = cameraPreview.getFlashMode();
            if (mode == 1) {
                cameraControls.getCameraFlash().setImageResource(R.drawable.ic_flash_auto_black_24px);
            } else if (mode == 0) {
                cameraControls.getCameraFlash().setImageResource(R.drawable.ic_flash_off_black_24px);
            } else if (mode == 2) {
                cameraControls.getCameraFlash().setImageResource(R.drawable.ic_flash_on_black_24px);
            }
        } else {
            // With no preview the panel shows the auto flash icon and treats the camera as a back
            // camera.
            cameraControls.getCameraFlash().setImageResource(R.drawable.ic_flash_auto_black_24px);
        }
        if (cameraPreview != null) {
            setFlashVisible(cameraPreview.isBackCamera());
        } else {
            setFlashVisible(true);
        }
        cameraControls.getCameraSwitch().setImageResource(R.drawable.ic_flip_24px);
        cameraControls.getPhotoButton().setImageResource(R.drawable.ic_photo);

        // previewImage is visible while a captured photo sits over the preview; it fades out over
        // 150 ms and becomes GONE when the animation ends.
        if (previewImage.getVisibility() == View.VISIBLE) {
            Animation transition = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out);
            transition.setDuration(150);
            transition.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    previewImage.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    previewImage.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            previewImage.startAnimation(transition);
        }
    }

    private void setFlashVisible(boolean visible) {
        // The device must have a flash and the caller must ask for the button; otherwise it is
        // hidden.
        if (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH) && visible) {
            cameraControls.getCameraFlash().setVisibility(View.VISIBLE);
        } else {
            cameraControls.getCameraFlash().setVisibility(View.GONE);
        }

    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.camera_switch:
                if (PermissionHelper.isPermissionGranted(Manifest.permission.CAMERA, getActivity())) {

                    // This value only picks the analytics label: the back camera is expected next
                    // when there is no preview or the front one is running.
                    boolean isBackCamera = false;

                    // The button is shown for any device with flash; once the new preview's posted
                    // runnable runs initControls, setFlashVisible hides it for the front camera.
                    if (!getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
                        cameraControls.getCameraFlash().setVisibility(View.GONE);
                    } else {
                        cameraControls.getCameraFlash().setVisibility(View.VISIBLE);
                    }
                    if (cameraPreview == null || cameraPreview.getCurrentMode() == CameraFacing.FRONT) {
                        isBackCamera = true;
                    }

                    trackAction(GA_UI_CATEGORY, "flip_camera", isBackCamera ? "back" : "front");

                    // The old preview is stopped first; startCameraPreview then removes its view
                    // and opens the other facing.
                    if (cameraPreview != null)
                        cameraPreview.stop();
                    startCameraPreview();
                }
                break;
            case R.id.camera_flash:
                if (cameraPreview != null) {
                    int mode = cameraPreview.getFlashMode();
                    // Taps are ignored while a preview is starting or a photo is being saved. Mode
                    // 1 goes to 2, 2 goes to 0, and anything else goes to 1, with the icon,
                    // currentFlashMode and the tracked label kept in step.
                    if (isCameraReady) {
                        if (mode == 1) {
                            cameraPreview.setFlashMode(2);
                            currentFlashMode = 2;
                            cameraControls.getCameraFlash().setImageResource(R.drawable.ic_flash_on_black_24px);
                            trackAction(GA_UI_CATEGORY, "switch_flash", "on");
                        } else if (mode == 2) {
                            cameraPreview.setFlashMode(0);
                            currentFlashMode = 0;
                            cameraControls.getCameraFlash().setImageResource(R.drawable.ic_flash_off_black_24px);
                            trackAction(GA_UI_CATEGORY, "switch_flash", "off");
                        } else {
                            cameraControls.getCameraFlash().setImageResource(R.drawable.ic_flash_auto_black_24px);
                            cameraPreview.setFlashMode(1);
                            currentFlashMode = 1;
                            trackAction(GA_UI_CATEGORY, "switch_flash", "auto");
                        }
                    }
                }
                break;
            case R.id.photoButton:
                // The tap is tracked even when takePhoto does nothing because the camera is not
                // ready.
                takePhoto();
                trackAction(GA_UI_CATEGORY, "take_photo_button_tapped");

                break;


        }
    }

    private void takePhoto() {
        if (isCameraReady) {
            if (isCameraReady && cameraPreview != null) {
                // Not ready again until this photo is saved.
                setCameraReady(false);
                // The photo comes back through the callback set in startCameraPreview, which hands
                // the bytes to onPictureReady.
                cameraPreview.takePicture();
            }
        }
    }


    private void startCameraPreview() {

        // Without camera permission nothing is built, and the "camera" broadcast calls this again
        // after the grant.
        if (PermissionHelper.isPermissionGranted(Manifest.permission.CAMERA, getActivity())) {

            Logger.i("CameraFragmentNew.startCameraPreview start: " + VinciApp.getInstance().getElapsedMillis());


            // A running back camera switches to the front one, otherwise the back one is opened
            boolean isBackCamera = true;
            // With no preview the saved facing is used; otherwise the running facing is flipped.
            // For example, a running front preview gives true here and the back camera opens.
            if (cameraPreview == null) {
                isBackCamera = currentCameraBack;
            } else if (cameraPreview != null && cameraPreview.getCurrentMode() != CameraFacing.FRONT) {
                isBackCamera = false;
            }

            currentCameraBack = isBackCamera;

            // Blocks the shutter and the flash button until the posted runnable below marks the
            // camera ready.
            setCameraReady(false);

            CameraOneView cameraPreviewNew = new CameraOneView(getActivity());

            // A zero delay still places the runnable at the end of the main queue, so the flag is
            // set and the controls refreshed only after this method has added and started the new
            // preview.
            new android.os.Handler(Looper.getMainLooper()).postDelayed(
                    new Runnable() {
                        public void run() {
                            setCameraReady(true);
                            initControls();
                        }
                    },
                    0);

            RelativeLayout.LayoutParams cameraParams = new RelativeLayout.
                    LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

            // The earlier preview's view is removed, and the new one goes in at index 0, below the
            // other children of cameraBox.
            if (cameraPreview != null)
                cameraBox.removeView((View) cameraPreview);

            cameraBox.addView(cameraPreviewNew, 0, cameraParams);

            cameraPreview = cameraPreviewNew;
            if (isBackCamera) {
                cameraPreview.start(CameraFacing.BACK);
            } else {
                cameraPreview.start(CameraFacing.FRONT);
            }
            // Each new preview gets the current flash mode, so a flip keeps the chosen setting.
            cameraPreview.setFlashMode(currentFlashMode);
            // The facing is fixed when the callback is made, and front camera photos are passed on
            // as mirrored.
            final boolean backCamera = isBackCamera;
            cameraPreview.setPhotoFileReadyCallback(new OnPhotoReadyCallback() {
                @Override
                public void onPhotoReady(byte[] picture) {
                    onPictureReady(picture, !backCamera);
                }

                @Override
                public void onBurstReady(File burstFile) {

                }
            });

            Logger.i("CameraFragmentNew.startCameraPreview end: " + VinciApp.getInstance().getElapsedMillis());


        }
    }


    /**
     * Decodes the JPEG bytes through ImageLoader, mirrored for the front camera, and shows the
     * bitmap over the preview. It then writes the bitmap in the background and afterwards opens
     * the image screen.
     */
    private void onPictureReady(final byte[] picture, final boolean mirrored) {
        ImageLoader.loadBitmap(picture, mirrored, new ImageLoader.BitmapCallback() {
            @Override
            public void onBitmapReady(final Bitmap bitmap) {
                // A fragment being detached or removed skips the save, and the ready flag stays
                // cleared.
                if (!isDetached() && !isRemoving()) {
                    previewImage.setImageBitmap(bitmap);

                    previewImage.setVisibility(View.VISIBLE);

                    new BackgroundTask<Void, Void, File>() {
                        // Compresses the bitmap as JPEG at quality 85 into file and returns null
                        // when writing fails, so callers check the result.
                        private File writeFile(File file, Bitmap bitmap) {
                            FileOutputStream stream = null;
                            try {
                                stream = new FileOutputStream(file);
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 85, stream);
                            } catch (Exception e) {
                                // Only a file that was opened for writing is removed
                                if (stream != null)
                                    FileStorage.removeFile(file);
                                file = null;
                            } finally {
                                if (stream != null) {
                                    try {
                                        stream.close();
                                    } catch (Exception e) {

                                    }
                                }
                            }
                            return file;
                        }

                        @Override
                        protected File doInBackground(Void... v) throws Throwable {

                            // This copy is returned and handed to the image screen. A second copy
                            // goes to the photo storage file and is added to the device gallery.
                            File needFile = writeFile(fileService.createFile(), bitmap);

                            File file = writeFile(FileStorage.getPhotoFile(), bitmap);
                            CameraUtils.addPhotoToGallery(getActivity(), file, new MediaScannerConnection.MediaScannerConnectionClient() {
                                @Override
                                public void onMediaScannerConnected() {

                                }

                                @Override
                                public void onScanCompleted(String s, Uri uri) {
                                    // When the media scan finishes, the gallery photos are
                                    // reloaded so the new shot appears in the strip.
                                    MediaController.getInstance().loadGalleryPhotosAlbums();
                                }
                            });
                            return needFile;
                        }

                        @Override
                        protected void onPostExecute(File path) {
                            // The file service is filled even after the fragment has left its
                            // activity. path is null when the first write failed, and the URI is
                            // then null as well.
                            fileService.setImageFile(path);
                            fileService.setImageBitmap(bitmap);
                            fileService.setImageSource(FileService.Source.CAMERA);
                            fileService.setImageUri(path != null ? Uri.fromFile(path) : null);
                            // A fragment that has left its activity opens nothing.
                            if (!isAdded()) return;
                            File file = fileService.getImageFile();
                            // A null file means the save failed: a toast is shown and the camera
                            // screen stays.
                            if (file != null) {
                                ImageFragment fragment = ImageFragment.newInstance();
                                // Transitions need Lollipop or later; the preview image carries
                                // the name "vinciImage", the name given to addSharedElement below,
                                // so it moves into the image screen.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    fragment.setSharedElementEnterTransition(new AutoTransition());
                                    setExitTransition(new Fade());
                                    fragment.setSharedElementReturnTransition(new Fade());
                                    ViewCompat.setTransitionName(previewImage, "vinciImage");
                                }
                                // commitAllowingStateLoss lets the transaction go through even if
                                // the activity has already saved its state, which can happen when
                                // the background save finishes late.
                                getActivity().getSupportFragmentManager().beginTransaction()
                                        .replace(R.id.container, fragment)
                                        .addSharedElement(previewImage, "vinciImage")
                                        .addToBackStack(null)
                                        .commitAllowingStateLoss();

                            } else {
                                Toast.makeText(getActivity(), R.string.error_cannot_save_photo, Toast.LENGTH_SHORT).show();
                            }
                            // The overlay is hidden and the shutter enabled again whether or not
                            // the save worked.
                            previewImage.setVisibility(View.GONE);
                            setCameraReady(true);
                        }
                    }.execute();
                }
            }
        });
    }
}
