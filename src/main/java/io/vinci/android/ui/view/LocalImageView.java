/*
 * An image cell that shows an ImageEntry through the ForegroundImageView loader, using center-crop
 * scaling, a light gray placeholder while loading and a CorruptedFileDrawable when loading fails.
 * bindEntry keeps the entry for getEntry and passes its path, rotation and requested size to the
 * base class.
 */
package io.vinci.android.ui.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;

import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.drawable.ScalingUtils;

import io.vinci.android.imageloader.ImageSize;
import io.vinci.android.imageloader.view.ForegroundImageView;
import io.vinci.android.model.ImageEntry;
import io.vinci.android.ui.widget.CorruptedFileDrawable;

public class LocalImageView extends ForegroundImageView
{
    private final ColorDrawable placeholder = new ColorDrawable(0xFFF0F1F2);
    /**
     * Every constructor creates this, so configureHierarchy always has a failure image to set.
     */
    private final CorruptedFileDrawable corruptedFileDrawable;
    private ImageEntry entry;

    public LocalImageView(Context context) {
        super(context);
        corruptedFileDrawable = new CorruptedFileDrawable();
    }

    public LocalImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        corruptedFileDrawable = new CorruptedFileDrawable();
    }

    public LocalImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        corruptedFileDrawable = new CorruptedFileDrawable();
    }

    @Override
    protected void configureHierarchy(GenericDraweeHierarchyBuilder hierarchy)
    {
        hierarchy.setPlaceholderImage(placeholder);
        hierarchy.setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP);
        hierarchy.setFailureImage(corruptedFileDrawable);
    }

    public void bindEntry(ImageEntry entry, boolean large)
    {
        // A null entry is ignored, so the previous entry and its image stay in place.
        if (entry == null)
        {
            return;
        }

        this.entry = entry;

        // Corrupted entries are shown at rotation 0 rather than at their EXIF orientation.
        int imageRotation = !entry.isCorrupted() ? entry.exifOrientation : 0;
        setImageRotation(imageRotation);
        // The large flag selects the VERY_BIG size; otherwise the image is requested at
        // VERY_SMALL.
        setImageUri(entry.path, !large ? ImageSize.VERY_SMALL : ImageSize.VERY_BIG);
    }

    public ImageEntry getEntry()
    {
        return entry;
    }
}
