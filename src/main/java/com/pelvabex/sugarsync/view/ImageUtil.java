/*
 * Binds list rows and small controls with shared resource values: a tab bar, file-type icon
 * choice, a divider drawable, sync and tap indicators on row icons, and name/tag/date/size text in
 * list rows. Dimensions, colors and size unit labels are read once into static fields when the
 * class loads, and can be read again through reloadResources. The bind methods all begin with
 * bindNameAndTag, then show, hide or recolor the row's secondary text views. Because those colors
 * are static, a change made through setTextColorAt affects every later bind.
 */
package com.pelvabex.sugarsync.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.config.records.ChangeEvent;
import app.config.records.FileItem;
import app.config.records.FileVersionRecord;
import app.config.records.FolderItem;
import app.config.records.PublicLinkInfo;
import app.storage.uri.UriFile;

import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.android.media.FileIcons;
import com.pelvabex.sugarsync.cache.ServiceRegistry;
import com.pelvabex.sugarsync.R;

import java.io.File;
import java.text.MessageFormat;

public class ImageUtil {

    /**
     * The fields below have no initializers, so the values loadResources assigns to them during
     * this call survive class initialization. Giving any of them an initializer would reset it
     * right after this call.
     */
    private static int defaultOffset = loadResources();

    /**
     * Bottom-right margins for the sync indicator added by setSyncIcons; derived in loadResources.
     */
    private static int iconRightMargin;
    private static int iconBottomMargin;

    /**
     * Colors shared by all bind methods; setTextColorAt can replace the first three at runtime.
     */
    private static int mainTextColor;
    private static int secondTextColor;
    private static int uploadTextColor;
    private static int disabledTextColor;

    /**
     * Unit labels from R.array.byte_sizes, handed to the account's formatSize when a file size is
     * bound.
     */
    private static String[] sizeUnits;

    /**
     * Receives the zero-based index of a newly selected tab.
     */
    public interface OnTabSelectedListener {
        public void onTabSelected(int selected);
    }

    /**
     * A horizontal row of inflated tabs. Each tab's view id is its index plus one, and a tag of
     * Boolean.FALSE marks it disabled; clicks become selectTab calls.
     */
    public static class TabBar implements View.OnClickListener {
        private ViewGroup container;
        private OnTabSelectedListener listener;
        /**
         * Zero-based index of the selected tab; it is set even when no view has the matching id.
         */
        private int selectedIndex;

        /**
         * The enabled state comes from the tag alone, so it must be called again after the tag
         * changes, as setTabEnabled does.
         */
        private void updateTabState(View v, boolean selected) {
            v.setEnabled(!Boolean.FALSE.equals(v.getTag()));
            v.setSelected(selected);
        }

        public ViewGroup getContainer() {
            return container;
        }

        /**
         * A request for the current index does nothing and does not notify the listener. Otherwise
         * the old tab is deselected, the new one selected, and the listener called last, so it
         * sees the state already updated.
         */
        public void selectTab(int index) {
            if (index != selectedIndex) {
                View v;

                // View ids are the index plus one; an index with no tab yields null and is
                // skipped.
                v = container.findViewById(selectedIndex + 1);
                if (v != null) {
                    updateTabState(v, false);
                }

                v = container.findViewById(index + 1);
                if (v != null) {
                    updateTabState(v, true);
                }

                selectedIndex = index;

                OnTabSelectedListener l = listener;
                if (l != null) {
                    l.onTabSelected(index);
                }
            }
        }

        public void setOnTabSelectedListener(OnTabSelectedListener l) {
            listener = l;
        }

        /**
         * Passing true stores Boolean.FALSE, which disables the tab; passing false re-enables it.
         * The tab keeps its selected look if it is the current one.
         */
        public void setTabEnabled(int index, boolean disabled) {
            View tab = container.findViewById(index + 1);
            if (tab != null) {
                tab.setTag(disabled ? Boolean.FALSE :  Boolean.TRUE);
                updateTabState(tab, selectedIndex == index);
            }
        }

        /**
         * Converts the view id back to a zero-based index; clicks on tabs tagged disabled are
         * ignored.
         */
        public void onClick(View v) {
            if (!Boolean.FALSE.equals(v.getTag())) {
                selectTab(v.getId() - 1);
            }
        }

        /**
         * The initial index is selected visually, but the listener is not called for it.
         */
        private TabBar(int[] labels, int initialIndex) {
            selectedIndex = initialIndex;

            LinearLayout container = new LinearLayout(AndroidApp.getContext());
            container.setOrientation(LinearLayout.HORIZONTAL);
            LayoutInflater inflater = (LayoutInflater)AndroidApp.getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE);

            container.setLayoutParams(
                    new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            AndroidApp.getDimensionPixelSize(R.dimen.tab_active_height)
                    )
            );

            container.setBackgroundColor(AndroidApp.getColor(R.color.app_background));

            // Add tabs to the root container.
            for (int i = 0; i < labels.length; i++) {
                View tab = inflater.inflate(R.layout.tab_layout, container, false);
                ((TextView)tab.findViewById(R.id.text_tab)).setText(labels[i]);
                // The id is offset by one so the tab at index 0 gets id 1; selectTab and onClick
                // undo the offset.
                tab.setId(i + 1);
                updateTabState(tab, i == selectedIndex);
                tab.setOnClickListener(this);
                container.addView(tab);
            }

            this.container = container;
        }
    }

    public static TabBar createTabBar(int[] labels, int initialIndex) {
        return new TabBar(labels, initialIndex);
    }

    /**
     * Renders at the drawable's intrinsic size. Bitmap.createBitmap rejects zero or negative
     * sizes, so a drawable that reports no intrinsic size cannot be converted this way.
     */
    public static Bitmap drawableToBitmap (Drawable drawable) {
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    /**
     * Chooses a base icon by item type, then lets a shared item override it. For example, a shared
     * FolderItem that isOwner ends up with the plain folder icon instead of the shared-folder one.
     */
    public static int getItemIcon(ChangeEvent dir) {
        int iconId;
        if (dir instanceof FolderItem) {
            if (((FolderItem)dir).isOwner()) {
                iconId = R.drawable.ic_filetype_folder_shared;
            } else {
                iconId = R.drawable.ic_filetype_folder;
            }
        } else if (dir instanceof FileItem) {
            if (dir.isVideo()) {
                iconId = R.drawable.ic_filetype_movie;
            } else if (dir instanceof FileVersionRecord){
                iconId = R.drawable.ic_filetype_image;
            } else {
                Integer icon = FileIcons.iconForItem(dir);

                iconId = (icon == null) ? R.drawable.ic_filetype_generic : icon;
            }
        } else {
            if (dir.isContainer()) {
                iconId = R.drawable.ic_filetype_folder;
            } else {
                iconId = R.drawable.ic_filetype_generic;
            }
        }
        // Runs after the type checks. A shared container always becomes the plain folder icon; a
        // shared file takes the FileIcons result only when there is one, otherwise it keeps its
        // earlier icon.
        if (dir.isShared()) {
            Integer icon;
            if (dir.isContainer()) {
                icon = R.drawable.ic_filetype_folder;
            } else {
                icon = FileIcons.iconForItem(dir);
            }
            if (icon != null) {
                iconId = icon.intValue();
            }
        }

        return iconId;
    }

    /**
     * Directory entries get the folder icon; other entries are looked up by name, falling back to
     * the generic icon.
     */
    public static int getItemIconByFolder(UriFile folder) {
        if (folder.isDirectoryEntry()) {
            return R.drawable.ic_filetype_folder;
        }

        Integer icon = FileIcons.iconForFileName(folder.getName());
        if (icon != null) {
            return icon;
        }

        return R.drawable.ic_filetype_generic;
    }

    /**
     * isDirectory checks the file system, so a path that does not exist is treated as a file and
     * looked up by name.
     */
    public static int getFileIcon(File f) {
        if (f.isDirectory()) {
            return R.drawable.ic_filetype_folder;
        }

        Integer icon = FileIcons.iconForExtension(f.getName());
        if (icon != null) {
            return icon;
        }

        return R.drawable.ic_filetype_generic;
    }

    /**
     * Paints one line along the top edge of its bounds, inset on both sides; the rest of the
     * bounds is left unpainted.
     */
    private static class DividerDrawable extends Drawable {
        private final Paint paint;
        private int inset;

        DividerDrawable() {
            paint = new Paint();
            paint.setColor(AndroidApp.getColor(R.color.devider_color));
            paint.setStrokeWidth(1);
            paint.setStyle(Paint.Style.FILL);
            // The inset is twice general_offset; for example, an offset of 8 px leaves 16 px on
            // each end.
            inset = AndroidApp.getDimensionPixelSize(R.dimen.general_offset) << 1;
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            canvas.drawLine(bounds.left + inset, bounds.top, bounds.right - inset, bounds.top, paint);
        }

        /**
         * Alpha and color filters have no effect; the paint always uses the divider color.
         */
        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter cf) {
        }

        @Override
        public int getOpacity() {
            return PixelFormat.OPAQUE;
        }
    }

    public static Drawable createDividerDrawable() {
        return new DividerDrawable();
    }

    /**
     * Fills every static resource field and returns defaultOffset so the class initializer can
     * assign it.
     */
    private static int loadResources() {
        Context ctx = AndroidApp.getContext();

        defaultOffset = ctx.getResources().getDimensionPixelSize(R.dimen.general_offset);
        // Centers the sync indicator in the row's spare height, then adds one offset. For example,
        // a row of 72, a panel of 48 and an offset of 8 give (24/2)+8 = 20 px right and 28 px
        // bottom.
        iconRightMargin = ((AndroidApp.getDimensionPixelSize(R.dimen.list_row_height2) -
        AndroidApp.getDimensionPixelSize(R.dimen.panel_height)) / 2) + defaultOffset;
        iconBottomMargin = iconRightMargin + defaultOffset;

        mainTextColor = AndroidApp.getColor(R.color.main_text_color);
        secondTextColor = AndroidApp.getColor(R.color.second_text_color);
        uploadTextColor = AndroidApp.getColor(R.color.upload_text_color);
        disabledTextColor = AndroidApp.getColor(R.color.disabled_text_color);

        sizeUnits = ctx.getResources().getStringArray(R.array.byte_sizes);

        return defaultOffset;
    }

    public static void setSyncIcons(View v, int overlayIconId, int syncIcon) {
        if (!(v instanceof RelativeLayout)) {
            return;
        }
        RelativeLayout layout = (RelativeLayout)v;

        // Both indicators use fixed ids, so each call first removes the previous ones; this lets
        // recycled rows be rebound without stacking icons.
        int[] ids = new int[] { R.id.icon_image_sync, R.id.icon_image_overlay };

        // Remove both sync icon and overlay if any.
        for (int i = 0; i < ids.length; i++) {
            View view = layout.findViewById(ids[i]);
            if (view != null) {
                layout.removeView(view);
            }
        }

        // Zero means no overlay; otherwise the overlay is centered on the icon.
        if (overlayIconId != 0) {
            ImageView imageView = new ImageView(v.getContext());
            imageView.setId(R.id.icon_image_overlay);
            RelativeLayout.LayoutParams lp;
            lp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.CENTER_IN_PARENT);
            imageView.setLayoutParams(lp);
            imageView.setImageResource(overlayIconId);

            layout.addView(imageView);
        }

        // 2 adds the synced image, 3 adds the sync1 image, 4 adds an animated spinner; any other
        // value leaves only the overlay, if any.
        switch (syncIcon) {
            case 2: {
                    ImageView imageView = new ImageView(v.getContext());
                    imageView.setId(R.id.icon_image_sync);
                    RelativeLayout.LayoutParams lp;
                    lp = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
                    lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    lp.bottomMargin = iconBottomMargin;
                    lp.rightMargin = iconRightMargin;
                    imageView.setLayoutParams(lp);
                    imageView.setImageResource(R.drawable.ic_synced);

                    layout.addView(imageView);
                }
                break;

            case 3: {
                    ImageView imageView = new ImageView(v.getContext());
                    imageView.setId(R.id.icon_image_sync);
                    RelativeLayout.LayoutParams lp;
                    lp = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
                    lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    lp.bottomMargin = iconBottomMargin;
                    lp.rightMargin = iconRightMargin;
                    imageView.setLayoutParams(lp);
                    imageView.setImageResource(R.drawable.ic_sync1);

                    layout.addView(imageView);
                }
                break;

            // An indeterminate ProgressBar with the ic_sync_anim drawable, given a fixed square
            // size from syncing_anim_size instead of wrap-content.
            case 4: {
                    ProgressBar progressBar = new ProgressBar(v.getContext());
                    progressBar.setId(R.id.icon_image_sync);

                    int size = v.getContext().getResources().getDimensionPixelSize(R.dimen.syncing_anim_size);
                    RelativeLayout.LayoutParams lp;
                    lp = new RelativeLayout.LayoutParams(size, size);
                    lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    lp.bottomMargin = iconBottomMargin;
                    lp.rightMargin = iconRightMargin;
                    progressBar.setLayoutParams(lp);
                    progressBar.setIndeterminate(true);
                    progressBar.setIndeterminateDrawable(v.getContext().getResources().getDrawable(R.drawable.ic_sync_anim));
                    layout.addView(progressBar);
                }
                break;
        }
    }

    /**
     * Returns the ImageView the caller should fill in for the top position, and null for the
     * bottom position, where the image is set here from selected.
     */
    public static ImageView getTapIndicator(View v, boolean top, boolean selected) {
        // An ImageView used for the top position is returned as it is, without being made visible.
        if (top && v instanceof ImageView) {
            return (ImageView)v;
        }

        v.setVisibility(View.VISIBLE);

        // Any other non-RelativeLayout is made visible but returns null, with no indicator added.
        if (!(v instanceof RelativeLayout)) {
            return null;
        }

        RelativeLayout layout = (RelativeLayout)v;
        // Clears earlier indicators so repeated binds leave only one.
        layout.removeAllViews();

        // Top: an empty image placed right and vertically centered, for the caller to set.
        if (top) {
            ImageView imageView = new ImageView(v.getContext());
            RelativeLayout.LayoutParams lp;
            lp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            lp.addRule(RelativeLayout.CENTER_VERTICAL);
            imageView.setLayoutParams(lp);
            layout.addView(imageView);

            return imageView;
        } else {
            // Bottom: a right-aligned image chosen by selected, raised by defaultOffset from the
            // bottom edge.
            ImageView imageView = new ImageView(v.getContext());
            RelativeLayout.LayoutParams lp;
            lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            lp.bottomMargin = defaultOffset;

            imageView.setLayoutParams(lp);
            imageView.setImageResource(selected ?
                    R.drawable.ic_tap_ind_selected :
                    R.drawable.ic_tap_ind);

            layout.addView(imageView);
        }

        // Reached only in the bottom case.
        return null;
    }

    /**
     * Converts seconds to milliseconds, for example 1500 s becomes 1500000 ms, and binds the row
     * as not shared.
     */
    public static void setModifiedAndSize(ViewGroup parent, String nameText, long modTimeSec, long size) {
        bindFileDetails(parent, nameText, modTimeSec * 1000, size, false);
    }

    /**
     * Assumes the row has text_main, text_lastmod and text_size, since their results are used
     * without null checks.
     */
    public static void bindFileDetails(
            ViewGroup parent,
            String nameText,
            long modifiedTime,
            long size,
            boolean isShared
    ) {
        bindNameAndTag(parent, nameText, null);

        // A shared item has its name and both secondary texts drawn in the disabled color.
        if (isShared) {
            TextView textView = parent.findViewById(R.id.text_main);
            textView.setTextColor(disabledTextColor);
        }

        TextView modifiedTextView = parent.findViewById(R.id.text_lastmod);
        modifiedTextView.setVisibility(View.VISIBLE);

        modifiedTextView.setTextColor(isShared ? disabledTextColor : secondTextColor);

        // Numeric date with year plus time, in the device's locale and time zone.
        String dateText = DateUtils.formatDateTime(AndroidApp.getContext(),
                modifiedTime,
                DateUtils.FORMAT_SHOW_TIME|
                DateUtils.FORMAT_SHOW_YEAR|
                DateUtils.FORMAT_SHOW_DATE|
                DateUtils.FORMAT_NUMERIC_DATE);
        modifiedTextView.setText(dateText);

        TextView sizeTextView = parent.findViewById(R.id.text_size);
        sizeTextView.setVisibility(View.VISIBLE);
        sizeTextView.setTextColor(isShared ? disabledTextColor: secondTextColor);

        // Size text comes from the current account's formatter, using the unit labels loaded from
        // resources.
        String sizeText = ServiceRegistry.getInstance().getAccount().formatSize(size, sizeUnits);
        sizeTextView.setText(sizeText);
    }

    /**
     * Name plus tag only; the date and size views are hidden when present.
     */
    public static void bindWithTag(ViewGroup parent, String nameText, String tagText) {
        bindNameAndTag(parent, nameText, tagText);

        View modifiedTextView = parent.findViewById(R.id.text_lastmod);
        if (modifiedTextView != null) {
            modifiedTextView.setVisibility(View.GONE);
        }
        View sizeTextView = parent.findViewById(R.id.text_size);
        if (sizeTextView != null) {
            sizeTextView.setVisibility(View.GONE);
        }
    }

    /**
     * Puts statusText in the date view; the size view is hidden when present.
     */
    public static void bindWithStatus(ViewGroup parent, String nameText, String tagText, String statusText) {
        bindNameAndTag(parent, nameText, tagText);

        TextView modifiedTextView = parent.findViewById(R.id.text_lastmod);
        modifiedTextView.setTextColor(secondTextColor);
        modifiedTextView.setVisibility(View.VISIBLE);
        modifiedTextView.setText(statusText);

        View sizeTextView = parent.findViewById(R.id.text_size);
        if (sizeTextView != null) {
            sizeTextView.setVisibility(View.GONE);
        }
    }

    /**
     * Shows a fixed sync-state label in the date view and hides the size view.
     */
    public static void bindSyncStatus(ViewGroup parent, String nameText, String tagText, int syncStatus) {
        bindNameAndTag(parent, nameText, tagText);

        TextView textView = parent.findViewById(R.id.text_lastmod);
        textView.setVisibility(View.VISIBLE);
        textView.setTextColor(mainTextColor);

        int statusTextId;
        // 1 is downloading, 2 uploading, 3 waiting; any other value, including 0, shows the
        // general sync label.
        switch (syncStatus) {
            case 1:
                statusTextId = R.string.sync_downloading;
                break;
            case 2:
                statusTextId = R.string.sync_uploading;
                break;
            case 3:
                statusTextId = R.string.sync_wait;
                break;
            default:
                statusTextId = R.string.sync_sync;
                break;
        }

        textView.setTextColor(secondTextColor);
        textView.setText(parent.getContext().getString(statusTextId));

        View sizeTextView = parent.findViewById(R.id.text_size);
        sizeTextView.setVisibility(View.GONE);
    }

    /**
     * Resets the name color on each call, so callers that recolor it do so afterwards. With a tag,
     * the two texts share the row width that is left over.
     */
    public static void bindNameAndTag(View parent, String name, String tag) {
        TextView nameView = parent.findViewById(R.id.text_main);
        nameView.setTextColor(mainTextColor);
        // An empty tag is treated like null: the name wraps its content and the tag view is hidden
        // if present.
        if (tag == null || tag.length() == 0) {
            nameView.setText(name);
            nameView.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
            View tagView = parent.findViewById(R.id.text_tag);
            if (tagView != null) {
                tagView.setVisibility(View.GONE);
            }
            return;
        }

        nameView.setText(name);

        // Calculate available space.
        int width = AndroidApp.getDisplay().getWidth() -
                AndroidApp.getDimensionPixelSize(R.dimen.list_label_width_rest);

        TextView tagView = parent.findViewById(R.id.text_tag);
        tagView.setVisibility(View.VISIBLE);
        tagView.setText(tag);

        // UNSPECIFIED gives each text's natural one-line width, before any truncation.
        int anySpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        nameView.measure(anySpec, anySpec);
        int nameWidth = nameView.getMeasuredWidth();

        tagView.measure(anySpec, anySpec);
        int tagWidth = tagView.getMeasuredWidth();

        // For example, with 600 px available, a 200 px name and a 500 px tag overflow; the half is
        // 300, so the name keeps 200 and the tag gets 400. With a 450 px name and a 250 px tag,
        // the name gets 350. If both are 300 or more, each gets 300.
        if (nameWidth + tagWidth > width) {
            // Halving drops an odd pixel: 601 px available gives two halves of 300.
            width = width >> 1;
            // Either name or tag should be shortened.
            if (nameWidth < width) {
                nameView.getLayoutParams().width = nameWidth;
                tagView.getLayoutParams().width = (width << 1) - nameWidth;
            } else if (tagWidth < width) {
                nameView.getLayoutParams().width = (width << 1) - tagWidth;
                tagView.getLayoutParams().width = tagWidth;
            } else {
                nameView.getLayoutParams().width = width;
                tagView.getLayoutParams().width = width;
            }
        } else {
            nameView.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
            tagView.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
    }

    /**
     * Name and status text both use the upload color. waitStatus picks the waiting label over the
     * uploading one, and the size view is hidden.
     */
    public static void bindUploadStatus(ViewGroup parent, String nameText, boolean waitStatus) {
        bindNameAndTag(parent, nameText, null);

        TextView nameView = parent.findViewById(R.id.text_main);
        nameView.setTextColor(uploadTextColor);

        TextView modifiedTextView = parent.findViewById(R.id.text_lastmod);
        modifiedTextView.setVisibility(View.VISIBLE);
        modifiedTextView.setText(waitStatus
                ? R.string.FileList_UploadWaitStatus
                : R.string.UploadHandler_Uploading);
        modifiedTextView.setTextColor(uploadTextColor);

        TextView sizeTextView = parent.findViewById(R.id.text_size);
        sizeTextView.setVisibility(View.GONE);
    }

    /**
     * Reads every resource value again, which also replaces any colors set through setTextColorAt.
     */
    public static void reloadResources() {
        loadResources();
    }

    /**
     * Row 1 sets the main color, 2 the secondary color and 3 the upload color; any other value is
     * ignored, so the disabled color cannot be changed here.
     */
    public static void setTextColorAt(int row, int color) {
        switch (row) {
            case 1:
                mainTextColor = color;
                break;
            case 2:
                secondTextColor = color;
                break;
            case 3:
                uploadTextColor = color;
                break;
        }
    }

    /**
     * A null item hides both date and size, leaving just the name and tag.
     */
    public static void bindFileInfo(ViewGroup parent, String name, PublicLinkInfo item, String tagText, boolean isSync) {
        bindNameAndTag(parent, name, tagText);

        TextView modifiedTextView = parent.findViewById(R.id.text_lastmod);
        if (item != null) {
            modifiedTextView.setVisibility(View.VISIBLE);
            // The getMembershipId value is treated as seconds; multiplying by 1000L keeps the
            // product in long arithmetic.
            String dateText = DateUtils.formatDateTime(AndroidApp.getContext(),
                    item.getMembershipId() * 1000L,
                    DateUtils.FORMAT_SHOW_TIME|
                            DateUtils.FORMAT_SHOW_YEAR|
                            DateUtils.FORMAT_SHOW_DATE|
                            DateUtils.FORMAT_NUMERIC_DATE);
            modifiedTextView.setText(dateText);
            modifiedTextView.setTextColor(secondTextColor);
        } else {
            modifiedTextView.setVisibility(View.GONE);
        }

        TextView sizeTextView = parent.findViewById(R.id.text_size);
        if (item != null) {
            sizeTextView.setVisibility(View.VISIBLE);
            // When isSync is set, the size is formatted by itself; otherwise it fills
            // download_template, where MessageFormat gives single quotes special meaning.
            String sizeText = MessageFormat.format(isSync ? "{0}" :
                            parent.getContext().getString(R.string.download_template), item.getFileSize());
            sizeTextView.setText(sizeText);
            sizeTextView.setTextColor(secondTextColor);
        } else {
            sizeTextView.setVisibility(View.GONE);
        }
    }

}
