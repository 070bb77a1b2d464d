/*
 * Shows a live camera preview with flash and front/back controls, above a bottom sheet of gallery
 * thumbnails grouped into tabbed pages. A tap on the shutter takes a photo and a long press
 * records a boomerang, and both results are handed to FilterScreen through the router. Every
 * camera open goes through switchFacingDelayed, which posts a message to a main-thread handler
 * whose handleMessage calls openCamera, and openCamera always releases the previous controller
 * first. onAttach resets the visuals left by an earlier capture, loads photo pages into the pager
 * and schedules the camera open, while onDetach releases the camera.
 */
package io.vinci.android.ui.base;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.bluelinelabs.conductor.RouterTransaction;
import com.bluelinelabs.conductor.changehandler.FadeChangeHandler;
import com.google.android.material.tabs.TabLayout;

import io.vinci.android.AppServices;
import io.vinci.android.MainActivity;
import io.vinci.android.R;
import io.vinci.android.api.model.VinciPromo;
import io.vinci.android.boomerang.BoomerangProcessor;
import io.vinci.android.camera.CameraController;
import io.vinci.android.camera.CameraFacing;
import io.vinci.android.camera.ExifUtils;
import io.vinci.android.camera.PhotoCallback;
import io.vinci.android.camera.cameraapi.CameraHolder;
import io.vinci.android.camera.cameraapi.CameraOneView;
import io.vinci.android.model.ImageEntry;
import io.vinci.android.storage.FileStorage;
import io.vinci.android.model.PhotoPage;
import io.vinci.android.model.PhotoRepository;
import io.vinci.android.imageloader.ImageSize;
import io.vinci.android.imageloader.ImageSizeListener;
import io.vinci.android.imageloader.view.VKImageView;
import io.vinci.android.ui.dialog.PromoDialog;
import io.vinci.android.ui.view.LocalImageView;
import io.vinci.android.ui.view.ShutterButton;
import io.vinci.android.ui.widget.FullScreenBottomSheetDialog;
import io.vinci.android.ui.widget.PageViewAdapter;
import io.vinci.android.ui.widget.VkBottomSheetBehavior;
import io.vinci.android.util.AnimationUtils;
import io.vinci.android.util.BitmapUtils;
import io.vinci.android.util.Debouncer;
import io.vinci.android.util.DisplayUtils;
import io.vinci.android.util.FileCache;
import io.vinci.android.util.ParamBuilders;
import io.vinci.android.util.PreferencesStore;
import io.vinci.android.util.WatermarkSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class CameraScreen extends BaseFragment {

    /**
     * Static, so it is shared by every CameraScreen instance and by the thumbnail cells. Shutter
     * taps, shutter long presses and thumbnail taps each check isPending before calling schedule,
     * so whichever fires first blocks the others until it clears.
     */
    private static final Debouncer SHUTTER_THROTTLE = new Debouncer(500L);
    /**
     * Null whenever no camera is open: releaseCamera clears it and openCamera replaces it. The
     * flash and shutter handlers check for null before using it.
     */
    private CameraController cameraController;
    /**
     * Remembers the last facing that openCamera used, so onAttach and onActivityResumed reopen the
     * side the user last chose.
     */
    private CameraFacing cameraFacing = CameraFacing.BACK;
    // 0 = flash off, 2 = flash on
    private int flashMode = 0;
    /**
     * Stays true only until the first onAttach finishes. On that first attach the tooltip keeps
     * the fade-in that setupViews started, and on later attaches it is set straight back to full
     * alpha.
     */
    private boolean firstLaunch = true;

    private TabLayout tabLayout;
    private ViewPager viewPager;
    private FrameLayout cameraContainer;
    private ShutterButton shutterButton;
    private ImageView whiteOverlay;
    private TextView videoTooltip;

    private PickerPagerAdapter pickerAdapter;

    private FrameLayout bottomControls;
    private ImageView flashButton;
    private ImageView cameraModeButton;
    private ImageView settingsButton;

    private VKImageView photoOverlay;
    private VkBottomSheetBehavior bottomSheet;

    /**
     * Messages carry the requested facing in obj. Anything other than BACK, including null, opens
     * the front camera.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            CameraFacing selectedCameraType = msg.obj == CameraFacing.BACK ? CameraFacing.BACK : CameraFacing.FRONT;
            openCamera(selectedCameraType);
        }
    };

    /**
     * Syncs the flash icon with flashMode and hides the flash button for the front camera, but
     * leaves flashMode unchanged so that switching back restores it. The new view is added to the
     * container before start, and the stored flash mode is applied right after start.
     */
    private void openCamera(CameraFacing cameraType) {
        releaseCamera();
        cameraFacing = cameraType;
        if (flashMode == 0) {
            flashButton.setImageResource(R.drawable.ic_camera_flashlight_off);
        } else {
            flashButton.setImageResource(R.drawable.ic_camera_flashlight);
        }
        flashButton.setVisibility(cameraFacing == CameraFacing.BACK ? View.VISIBLE : View.GONE);
        // Captured once per open, so the analytics events in both callbacks report the facing that
        // was active for this controller.
        final String cameraModeName = cameraType.toString();
        cameraController = new CameraOneView(getActivity());
        cameraContainer.addView((View) cameraController);
        cameraController.start(cameraType);
        cameraController.setFlashMode(flashMode);
        cameraController.setPhotoFileReadyCallback(new PhotoCallback() {
            @Override
            public void onBoomerangReady(final ArrayList<byte[]> chunks, int cameraWidth, int cameraHeight, int cameraOrientation) {
                // Half the sensor size, with width and height swapped for portrait orientations.
                // For 1280x720 at orientation 90, 90 % 180 is 90, so targetW = 720/2 = 360 and
                // targetH = 1280/2 = 640; at 0 or 180 they would be 640 and 360. fitSize then
                // adjusts these to the available screen aspect.
                int targetW = cameraOrientation % 180 == 0 ? cameraWidth / 2 : cameraHeight / 2;
                int targetH = cameraOrientation % 180 == 0 ? cameraHeight / 2 : cameraWidth / 2;
                Pair<Integer, Integer> size = BoomerangProcessor.fitSize(targetW, targetH, DisplayUtils.getAvailableAspect(cameraOrientation));
                final Bitmap bitmap = Bitmap.createBitmap(size.first, size.second, Bitmap.Config.ARGB_8888);
                // Only the final chunk is drawn, so chunks must hold at least one frame. The
                // result is blurred and dimmed and then becomes the backdrop shown while the
                // controls fade out.
                BoomerangProcessor.drawFrame(chunks.get(chunks.size() - 1), cameraWidth, cameraHeight, cameraOrientation, bitmap);
                BitmapUtils.blurAndDim(bitmap, 0.72f);
                whiteOverlay.setImageBitmap(bitmap);
                AnimatorSet set = new AnimatorSet();
                set.playTogether(
                        AnimationUtils.applyDecelerate(ObjectAnimator.ofFloat(whiteOverlay, View.ALPHA, 1f)),
                        AnimationUtils.applyDecelerate(ObjectAnimator.ofFloat(bottomControls, View.ALPHA, 0f)),
                        AnimationUtils.applyDecelerate(ObjectAnimator.ofFloat(videoTooltip, View.ALPHA, 0f)),
                        AnimationUtils.applyDecelerate(ObjectAnimator.ofFloat(viewPager, View.ALPHA, 0f)),
                        AnimationUtils.applyDecelerate(ObjectAnimator.ofFloat(tabLayout, View.ALPHA, 0f))
                );
                // FilterScreen is pushed only in onAnimationEnd, after this 200 ms fade has
                // finished. It receives the backdrop bitmap together with every chunk and the
                // sensor geometry.
                set.setDuration(200);
                set.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        CameraScreen.this.getRouter().pushController(RouterTransaction.with(new FilterScreen(bitmap, chunks, cameraWidth,
                                cameraHeight, cameraOrientation)));
                    }
                });
                set.start();
                ParamBuilders.newBuilder("camera_boomerang").putString("camera_mode", cameraModeName)
                        .putString("flashlight", flashMode == 0 ? "off" : "on").apply();
            }

            @Override @SuppressWarnings("SuspiciousNameCombination")
            public void onPhotoReady(byte[] jpeg, int cameraOrientation) {
                try {
                    Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
                    int exifOrientation = ExifUtils.getOrientation(jpeg);
                    Bitmap scaled = BitmapUtils.rotateAndScale(bitmap, exifOrientation,
                            DisplayUtils.getAvailableAspect(cameraOrientation), 1080, 1440);
                    // The full-size decode is recycled as soon as the scaled copy exists, freeing
                    // its memory before the file is written.
                    bitmap.recycle();
                    final File file = FileStorage.createPhotoFile();
                    FileOutputStream fileOutputStream = new FileOutputStream(file);
                    scaled.compress(Bitmap.CompressFormat.JPEG, 86, fileOutputStream);
                    fileOutputStream.close();
                    FileCache.scanMedia(file);
                    // Registered before setImageUri, so the listener is already in place when the
                    // load reports its size.
                    photoOverlay.addSizeListener(new ImageSizeListener() {
                        @Override
                        public void onSizeReady(int width, int height) {
                            // Removes itself so that a later image loaded into the same view
                            // cannot trigger navigation again.
                            photoOverlay.removeSizeListener(this);
                            photoOverlay.setAlpha(1f);
                            // Waits 100 ms after the overlay turns opaque before pushing
                            // FilterScreen with the saved file.
                            postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    CameraScreen.this.getRouter().pushController(RouterTransaction.with(new FilterScreen(file, 0)));
                                }
                            }, 100);
                        }

                        @Override
                        public void onFailure() {
                            photoOverlay.removeSizeListener(this);
                        }
                    });
                    photoOverlay.setImageUri(Uri.fromFile(file), ImageSize.VERY_BIG);
                    // Kept transparent until onSizeReady sets alpha to 1. Because setupViews sets
                    // the fade duration to zero, the photo then appears at once.
                    photoOverlay.setAlpha(0f);
                    photoOverlay.setVisibility(View.VISIBLE);
                    ParamBuilders.newBuilder("camera_photo").putString("camera_mode", cameraModeName)
                            .putString("flashlight", flashMode == 0 ? "off" : "on").apply();
                } catch (Throwable throwable) {
                    switchFacingDelayed(cameraFacing, 0);
                }
            }
        });
    }


    /**
     * Each cell is a square LocalImageView. A tap opens PickerScreen with the whole entry list of
     * this cell's page and the cell's adapter position, using 200 ms fades for both push and pop.
     */
    private class PhotoViewHolder extends RecyclerView.ViewHolder {
        public PhotoViewHolder(Context context, final ThumbnailAdapter adapter) {
            super(new LocalImageView(context));
            ((LocalImageView) itemView).setAspectRatio(1f);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Uses the same throttle as the shutter, so a quick thumbnail tap just after a
                    // shutter press is ignored.
                    if (SHUTTER_THROTTLE.isPending()) return;
                    SHUTTER_THROTTLE.schedule();
                    CameraScreen.this.getRouter().pushController(
                            RouterTransaction.with(new PickerScreen(adapter.entries, getAdapterPosition()))
                                    .pushChangeHandler(new FadeChangeHandler(200))
                                    .popChangeHandler(new FadeChangeHandler(200))
                    );
                }
            });
        }

        public void bind(ImageEntry item) {
            ((LocalImageView) itemView).bindEntry(item, false);
        }
    }

    /**
     * Holds the page's entry list as given and uses each entry's imageId as its stable id. Entries
     * within one page are therefore expected to have distinct imageIds.
     */
    private class ThumbnailAdapter extends RecyclerView.Adapter {
        private final ArrayList<ImageEntry> entries;
        private final Context context;

        public ThumbnailAdapter(ArrayList<ImageEntry> entries, Context context) {
            // RecyclerView refuses to change stable-id mode once the adapter has observers, so
            // this is set in the constructor, before setAdapter is called.
            setHasStableIds(true);
            this.entries = entries;
            this.context = context;
        }

        /**
         * There is only one view type, so type is ignored, and root is unused because the holder
         * builds its own view.
         */
        public PhotoViewHolder createHolder(ViewGroup root, int type) {
            return new PhotoViewHolder(context, this);
        }

        public void bindHolder(PhotoViewHolder holder, int position) {
            holder.bind(entries.get(position));
        }

        @Override
        public int getItemCount() {
            return entries.size();
        }

        @Override
        public long getItemId(int position) {
            return entries.get(position).imageId;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((PhotoViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup root, int type) {
            return createHolder(root, type);
        }
    }

    /**
     * Inflates a settings row without a parent. An icon of 0 leaves the image the layout already
     * defines.
     */
    private View createActionRow(Activity activity, int text, int icon, View.OnClickListener listener) {
        View row = LayoutInflater.from(activity).inflate(R.layout.view_settings_action, null);
        TextView tv = row.findViewById(R.id.tv_text);
        ImageView iv = row.findViewById(R.id.iv_icon);
        tv.setText(text);
        if (icon != 0) iv.setImageResource(icon);
        row.setOnClickListener(listener);
        return row;
    }

    /**
     * The switch itself is made non-clickable, so every touch goes to the row. The row flips the
     * toggle and then reads it back, so the switch shows what the toggle reports after the write
     * rather than the value that was requested.
     */
    private View createSwitchRow(Activity activity, int text, final WatermarkSettings.WatermarkToggle toggle) {
        View row = LayoutInflater.from(activity).inflate(R.layout.view_settings_switch, null);
        TextView tv = row.findViewById(R.id.tv_text);
        final SwitchCompat sw = row.findViewById(R.id.sw_switch);
        sw.setClickable(false);
        tv.setText(text);
        sw.setChecked(toggle.isWatermarkEnabled());
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggle.setWatermarkEnabled(!toggle.isWatermarkEnabled());
                sw.setChecked(toggle.isWatermarkEnabled());
            }
        });
        return row;
    }

    private View createDivider(Activity activity) {
        return LayoutInflater.from(activity).inflate(R.layout.view_wide_divider, null);
    }

    /**
     * Forces the spacer to exactly 8 dp tall whatever the parent asks for, while its width is
     * measured normally.
     */
    private View createSpacer(Activity activity) {
        return new View(activity) {
            @Override
            protected void onMeasure(int wms, int hms) {
                super.onMeasure(wms, MeasureSpec.makeMeasureSpec(DisplayUtils.dpToPx(8), View.MeasureSpec.EXACTLY));
            }
        };
    }

    /**
     * Builds the settings list inside a ScrollView and shows it in a full-screen bottom sheet that
     * closes on an outside tap. The visible rows are a spacer, the watermark switch, a divider,
     * the rate row, the Instagram row and a final spacer. It returns without doing anything when
     * the screen has no activity, and the cast requires the host activity to be MainActivity.
     */
    private void showSettings() {
        final Activity activity = getActivity();
        if (activity == null) return;
        ((MainActivity) activity).onFilterReady();
        ScrollView scrollView = new ScrollView(activity);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xFFFFFFFF);
        scrollView.addView(root);
        final FullScreenBottomSheetDialog dialog = new FullScreenBottomSheetDialog(activity);
        root.addView(createSpacer(activity));
        root.addView(createSwitchRow(activity, R.string.vinci_watermark, new WatermarkSettings.WatermarkToggle() {
            @Override
            public void setWatermarkEnabled(boolean enabled) {
                if (!enabled && false) {
                    scheduleRefresh(true);
                    dialog.dismiss();
                } else {
                    WatermarkSettings.setWatermarkEnabled(enabled);
                }
            }

            @Override
            public boolean isWatermarkEnabled() {
                return WatermarkSettings.isWatermarkEnabled();
            }
        }));
        root.addView(createDivider(activity));
        root.addView(createActionRow(activity, R.string.settings_rate_app, R.drawable.ic_settings_rating, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The link is kept as a Base64 literal and is decoded at click time before being
                // opened with ACTION_VIEW.
                activity.startActivity(new Intent(Intent.ACTION_VIEW)
                        .setData(Uri.parse(new String(Base64.decode("aHR0cHM6Ly90Lm1lL2FsZXhzdHJhbm5pa2xpdGU=", 0)))));
            }
        }));
        // Built but not shown in the settings list
        createActionRow(activity, R.string.contact_developers, R.drawable.ic_settings_feedback, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_EMAIL, "contact@studio.example");
                activity.startActivity(Intent.createChooser(i, "Send Email"));
            }
        });
        createDivider(activity);
        root.addView(createActionRow(activity, R.string.vinci_in_ig, R.drawable.ic_settings_instagram, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Targets the Instagram app with setPackage. If that app is missing, startActivity
                // throws and the catch opens the same profile in a browser instead.
                try {
                    Uri uri = Uri.parse("http://instagram.com/_u/sample_photo_studio");
                    Intent i = new Intent(Intent.ACTION_VIEW, uri);
                    i.setPackage("com.instagram.android");
                    activity.startActivity(i);
                }
                catch (Exception e) {
                    Intent i = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://www.instagram.com/sample_photo_studio/"));
                    activity.startActivity(i);
                }
            }
        }));
        root.addView(createSpacer(activity));
        dialog.setContentView(scrollView);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }


    /**
     * Drops any pending open before posting, so calls made in quick succession collapse into the
     * last one. For example, if onAttach posts BACK with a 400 ms delay and a switch click then
     * posts FRONT with 0, only FRONT runs.
     */
    private void switchFacingDelayed(CameraFacing facing, long delay) {
        handler.removeCallbacksAndMessages(null);
        handler.sendMessageDelayed(Message.obtain(handler, 0, facing), delay);
    }

    /**
     * Also cancels pending opens, so a detach before the 400 ms open fires leaves no camera
     * started. Emptying the container means the next openCamera adds its view to an empty layout.
     */
    private void releaseCamera() {
        handler.removeCallbacksAndMessages(null);
        if (cameraController != null) cameraController.stop();
        cameraController = null;
        cameraContainer.removeAllViews();
    }

    /**
     * Flashes the white overlay between alpha 0 and 0.5, one step per 50 ms, across the boomerang
     * duration. An even count is bumped by one so the sequence starts and ends at 0. For a 2000 ms
     * duration, count is 40 and becomes 41 values (0, 0.5, …, 0); for 1950 ms, count is 39 and
     * stays as it is.
     */
    private void blinkWhiteOverlay() {
        int count = (int) (BoomerangProcessor.getDurationMs() / 50);
        float[] values = new float[count % 2 == 0 ? count + 1 : count];
        for (int a = 0; a < values.length; a++) {
            if (a % 2 == 0) {
                values[a] = 0f;
            } else {
                values[a] = 0.5f;
            }
        }
        ObjectAnimator animator = ObjectAnimator.ofFloat(whiteOverlay, View.ALPHA, values);
        animator.setDuration(BoomerangProcessor.getDurationMs());
        animator.start();
    }

    /**
     * RETAIN_DETACH keeps the view, with the adapter and listeners set in setupViews, while
     * another screen is pushed on top.
     */
    public CameraScreen() {
        setRetainViewMode(RetainViewMode.RETAIN_DETACH);
    }

    @Override
    protected void onActivityResumed(Activity activity) {
        super.onActivityResumed(activity);
        if (isAttached()) {
            switchFacingDelayed(cameraFacing, 400);
        }
    }

    /**
     * Builds one pager page per PhotoPage, each page being a three-column grid of thumbnails.
     */
    private class PickerPagerAdapter extends PageViewAdapter {
        private final ArrayList<PhotoPage> pages = new ArrayList<>();
        private final LayoutInflater inflater;

        public PickerPagerAdapter(LayoutInflater inflater) {
            this.inflater = inflater;
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public int getItemPosition(Object object) {
            // pages are always rebuilt when the data changes
            return POSITION_NONE;
        }

        @Override
        public View createPageView(final int position, ViewPager parent) {
            View root = inflater.inflate(R.layout.layout_picker_page, null);
            RecyclerView recyclerView = root.findViewById(R.id.rv_recycler);
            GridLayoutManager layoutManager = new GridLayoutManager(CameraScreen.this.getActivity(), 3);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setAdapter(new ThumbnailAdapter(pages.get(position).getEntries(), parent.getContext()));
            return root;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return pages.get(position).getTitle();
        }

        /**
         * Copies the elements into its own list, so later changes to the caller's list are not
         * seen until the next call. The pre-draw listener is registered before
         * notifyDataSetChanged, so that on the next frame the tab strip scrolls back to the first
         * tab; returning false skips that single frame.
         */
        public void setPages(ArrayList<PhotoPage> pages) {
            tabLayout.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    // Detached (another screen on top), the strip can't reach this observer to
                    // remove the listener, and cancelling would stop that screen's frames.
                    if (!tabLayout.isAttachedToWindow()) return true;
                    tabLayout.getViewTreeObserver().removeOnPreDrawListener(this);
                    tabLayout.setScrollPosition(0, 0, true);
                    return false;
                }
            });
            this.pages.clear();
            this.pages.addAll(pages);
            notifyDataSetChanged();
        }

        /**
         * Looks only at the first page: it is true when that page exists and holds at least one
         * entry. For example, [empty page, full page] counts as having no pages.
         */
        public boolean hasPages() {
            return pages.size() > 0 && pages.get(0) != null && pages.get(0).getEntries() != null
                    && pages.get(0).getEntries().size() > 0;
        }
    }

    @Override
    protected void onAttach(View view) {
        super.onAttach(view);
        AppServices.getFilterProcessor().setTarget(null, false, null, 0);
        // A null result means nothing has loaded yet, so visibility stays as setupViews or the
        // previous attach left it.
        if (PhotoRepository.getPages() != null) {
            pickerAdapter.setPages(PhotoRepository.getPages());
            if (pickerAdapter.hasPages()) {
                viewPager.setVisibility(View.VISIBLE);
                tabLayout.setVisibility(View.VISIBLE);
                bottomSheet.setDraggable(true);
            } else {
                viewPager.setVisibility(View.GONE);
                tabLayout.setVisibility(View.GONE);
                bottomSheet.setDraggable(false);
            }
        }
        PhotoRepository.setPagesCallback(new PhotoRepository.PhotoListCallback() {
            @Override
            public void onPagesLoaded(ArrayList<PhotoPage> pages) {
                pickerAdapter.setPages(pages);
                if (pickerAdapter.hasPages()) {
                    viewPager.setVisibility(View.VISIBLE);
                    tabLayout.setVisibility(View.VISIBLE);
                    bottomSheet.setDraggable(true);
                } else {
                    viewPager.setVisibility(View.GONE);
                    tabLayout.setVisibility(View.GONE);
                    bottomSheet.setDraggable(false);
                }
            }
        });

        // Replaces the blurred boomerang backdrop with plain white at zero alpha, ready for the
        // next blink.
        whiteOverlay.setImageResource(R.color.white);
        whiteOverlay.setAlpha(0f);

        if (!firstLaunch) videoTooltip.setAlpha(1f);
        // Restores the controls, pager and tabs that the boomerang fade left at alpha 0.
        bottomControls.setAlpha(1f);
        viewPager.setAlpha(1f);
        tabLayout.setAlpha(1f);
        shutterButton.setRecording(false, false, null);
        // Hides and clears the previous photo, so it cannot show over the new preview.
        photoOverlay.setVisibility(View.GONE);
        photoOverlay.clearImage();
        switchFacingDelayed(cameraFacing, 400);
        firstLaunch = false;
    }

    @Override
    protected void onDetach(View view) {
        // Releases the camera whenever another screen covers this one, and onAttach reopens it.
        super.onDetach(view);
        releaseCamera();
    }

    @Override
    public boolean handleBack() {
        if (bottomSheet != null && bottomSheet.getState() == VkBottomSheetBehavior.STATE_EXPANDED) {
            bottomSheet.setState(VkBottomSheetBehavior.STATE_COLLAPSED);
            return true;
        }
        return super.handleBack();
    }

    @Override
    public int getLayoutId() {
        return R.layout.screen_camera;
    }

    @Override
    public void setupViews() {
        tabLayout = findView(R.id.tl_photos);
        viewPager = findView(R.id.vp_photos);
        cameraContainer = findView(R.id.fl_camera_container);
        shutterButton = findView(R.id.sb_shutter);
        whiteOverlay = findView(R.id.white_overlay);
        videoTooltip = findView(R.id.tv_video_tooltip);
        bottomControls = findView(R.id.fl_camera_bottom_controls);
        flashButton = findView(R.id.iv_flashlight);
        cameraModeButton = findView(R.id.iv_camera_mode);
        settingsButton = findView(R.id.iv_settings);
        photoOverlay = findView(R.id.iv_photo_overlay);
        // With no fade, the captured photo appears at once when onSizeReady sets its alpha to 1.
        photoOverlay.getHierarchy().setFadeDuration(0);

        // Keeps one neighbouring page's grid alive on each side, so swiping between tabs does not
        // rebuild it.
        viewPager.setOffscreenPageLimit(1);
        viewPager.setPageMargin(DisplayUtils.dpToPx(16));

        pickerAdapter = new PickerPagerAdapter(LayoutInflater.from(getActivity()));
        viewPager.setAdapter(pickerAdapter);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        tabLayout.setTabGravity(TabLayout.GRAVITY_CENTER);

        // The facing switch is shown only when the device reports more than one camera. It flips
        // relative to the current facing and reopens the camera with no delay.
        if (CameraHolder.instance().getCameraCount() > 1) {
            cameraModeButton.setVisibility(View.VISIBLE);
            cameraModeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switchFacingDelayed(cameraFacing == CameraFacing.BACK ? CameraFacing.FRONT : CameraFacing.BACK, 0);
                }
            });
        } else {
            cameraModeButton.setVisibility(View.GONE);
        }
        // Does nothing while no camera is open. Otherwise it toggles between 0 and 2, updating the
        // controller, the icon and the field together, so the next openCamera reapplies the same
        // mode.
        flashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cameraController == null) return;
                if (flashMode == 0) {
                    cameraController.setFlashMode(2);
                    flashButton.setImageResource(R.drawable.ic_camera_flashlight);
                    flashMode = 2;
                } else {
                    cameraController.setFlashMode(0);
                    flashButton.setImageResource(R.drawable.ic_camera_flashlight_off);
                    flashMode = 0;
                }
            }
        });
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSettings();
            }
        });
        shutterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SHUTTER_THROTTLE.isPending()) return;
                SHUTTER_THROTTLE.schedule();
                if (cameraController != null) cameraController.takePicture();
            }
        });
        // Always returns true, so a long press never also fires the tap handler, even when the
        // boomerang is disabled or the throttle is pending. Once the recording animation calls
        // back, boomerang capture starts, and the progress ring and overlay blinking are posted to
        // run over getDurationMs.
        shutterButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (!BoomerangProcessor.isEnabled() || SHUTTER_THROTTLE.isPending()) return true;
                SHUTTER_THROTTLE.schedule();
                videoTooltip.animate().setStartDelay(0).alpha(0f).start();
                shutterButton.setRecording(true, true, new Runnable() {
                    @Override
                    public void run() {
                        if (cameraController != null) cameraController.startBoomerang();
                        CameraScreen.this.post(new Runnable() {
                            @Override
                            public void run() {
                                shutterButton.animateRecordProgress(BoomerangProcessor.getDurationMs());
                                blinkWhiteOverlay();
                            }
                        });
                    }
                });
                return true;
            }
        });
        // When the boomerang is enabled, the tooltip fades in 500 ms after setup over 250 ms;
        // otherwise it is removed from layout.
        if (!BoomerangProcessor.isEnabled()) {
            videoTooltip.setVisibility(View.GONE);
        } else {
            videoTooltip.setAlpha(0f);
            videoTooltip.animate().setStartDelay(500).setDuration(250).alpha(1f).start();
        }
        // The sheet is driven by the pager's behavior. It starts collapsed and not hideable, and
        // it stays non-draggable until onAttach finds pages. The peek height is bottom_panel minus
        // picker_tabs, so if those were 180 px and 48 px the pager would peek by 132 px.
        bottomSheet = VkBottomSheetBehavior.getBehavior(viewPager);
        bottomSheet.setDraggable(false);
        bottomSheet.setHideable(false);
        bottomSheet.setState(VkBottomSheetBehavior.STATE_COLLAPSED);
        bottomSheet.setPeekHeight((int) (getActivity().getResources().getDimension(R.dimen.bottom_panel)
                - getActivity().getResources().getDimension(R.dimen.picker_tabs)));
        bottomSheet.setBottomSheetCallback(new VkBottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(View bottomSheet, int newState) {
                // Requests a layout only once the sheet has settled, not on every intermediate
                // state while it moves.
                if (newState != VkBottomSheetBehavior.STATE_DRAGGING && newState != VkBottomSheetBehavior.STATE_SETTLING) {
                    rootView.requestLayout();
                }
            }

            @Override
            public void onSlide(View bottomSheet, float slideOffset) {
                // Ignores slideOffset and pins the tabs just above the pager's current top. For a
                // pager top of 900 and tabs 48 tall, the translation is 852.
                tabLayout.setTranslationY(viewPager.getTop() - tabLayout.getHeight());
            }

            @Override
            public void onSettleStart(View bottomSheet, int state) {

            }
        });
        // Calls onSlide after every layout pass as well, so the tabs follow the pager even when it
        // moves without a drag.
        viewPager.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                bottomSheet.dispatchOnSlide(viewPager.getTop());
            }
        });
        // Checks for a promo 1.5 s after setup.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                VinciPromo promo = AppServices.getFilterRepository().getPromo();
                // A promo shows at most once per getOnce key. getActivity() is checked because the screen
                // may be gone 1.5 s later.
                if (promo != null && promo.isValid() && getActivity() != null
                        && !PreferencesStore.getPromos().contains(promo.getOnce())) {
                    // The promo is recorded as shown before the dialog opens, so it is not offered
                    // again even if showing fails.
                    PreferencesStore.getPromos().edit().putBoolean(promo.getOnce(), true).apply();
                    new PromoDialog(getActivity(), promo).show();
                }
            }
        }, 1500);
    }
}
