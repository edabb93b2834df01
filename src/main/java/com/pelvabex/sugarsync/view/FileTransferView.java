package com.pelvabex.sugarsync.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvabex.app.android.util.IconUtil;
import com.pelvabex.app.sync.TransferStatus;
import com.pelvabex.sugarsync.R;
import com.pelvabex.sugarsync.folders.SugarSyncListView;

/**
 * A custom layout to show the state of file transfer
 */
public class FileTransferView extends RelativeLayout {

    private static final int FILE_NAME_VIEW_ID = 2;
    private static final int ICON_VIEW_ID = 1;
    private static final int PROGRESS_VIEW_ID = 3;
    private static final int STATUS_VIEW_ID = 4;

    /**
     * The padding to be set for the icon view
     */
    private final static int ICON_VIEW_LEFT = 4;

    /**
     * Constructor
     *
     * @param context The context to use
     */
    public FileTransferView(Context context) {
        super(context);

        // create a image view to hold the icon
        ImageView icon = new ImageView(getContext());
        icon.setId(ICON_VIEW_ID);
        icon.setPadding(ICON_VIEW_LEFT, 0, 0, 0);

        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        // The vertical centering rule comes from SugarSyncListView, which picks it for the running
        // platform.
        lp.addRule(SugarSyncListView.getCenterVerticalForPlatform());
        icon.setLayoutParams(lp);
        addView(icon);

        // create a text view and style it to hold the file
        // the width is derived from the display width to limit the file name width
        WindowManager wm = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        int previousMargin = 75 ;
        int dynamicWidth = display.getWidth() ;
        // The icon has not been measured or laid out yet, so getWidth() returns 0 here and the
        // margin stays at 75 pixels.
        int deviceSpecific = icon.getWidth() ;

        previousMargin = previousMargin + deviceSpecific ;

        TextView fileName = new TextView(getContext());
        fileName.setId(FILE_NAME_VIEW_ID);
        fileName.setSingleLine(true);
        fileName.setTextColor(Color.BLACK);
        fileName.setEllipsize(TextUtils.TruncateAt.END);
        // TODO: Adjust the text size to the phone resolution
        fileName.setTextSize(24);
        // The name and bar widths are the display width minus the margin, e.g. a 480 pixel wide
        // display gives 480 - 75 = 405 pixels, so long names are cut with an ellipsis instead of
        // pushing past the screen.
        lp = new LayoutParams(dynamicWidth - previousMargin,
                LayoutParams.WRAP_CONTENT);
        lp.setMargins(4, 12, 4, 4);
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lp.addRule(RelativeLayout.RIGHT_OF, icon.getId());
        fileName.setLayoutParams(lp);
        addView(fileName);

        // create a progress bar to show the progress
        ProgressBar progressBar = new ProgressBar(getContext(), null,
                android.R.attr.progressBarStyleHorizontal);
        progressBar.setId(PROGRESS_VIEW_ID);
        progressBar.setIndeterminate(false);
        progressBar.setPadding(0, 0, 4, 4);
        lp = new LayoutParams(dynamicWidth - previousMargin,
                LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lp.addRule(RelativeLayout.BELOW, fileName.getId());
        lp.addRule(RelativeLayout.RIGHT_OF, icon.getId());
        // Aligning with the file name's left edge lines the bar up with the name, including the
        // name's 4 pixel left margin.
        lp.addRule(RelativeLayout.ALIGN_LEFT, fileName.getId());
        progressBar.setLayoutParams(lp);
        addView(progressBar);

        // create another text view to show the file state
        TextView fileState = new TextView(getContext());
        fileState.setId(STATUS_VIEW_ID);
        fileState.setTypeface(fileState.getTypeface(), Typeface.BOLD);
        // The status text reuses the progress bar's layout params, so both sit in the same slot
        // below the file name; setProgressBarState keeps exactly one of them visible.
        fileState.setLayoutParams(lp);
        addView(fileState);
    }

    /**
     * Set the transfer status to the view
     *
     * @param tStatus The transfer status to set.
     */
    public void setStatus(TransferStatus tStatus) {
        // The fixed IDs set in the constructor let the child views be found again here; they must
        // stay distinct within this layout.
        TextView fileName = (TextView) findViewById(FILE_NAME_VIEW_ID);
        ProgressBar progressBar = (ProgressBar) findViewById(PROGRESS_VIEW_ID);
        TextView fileState = (TextView) findViewById(STATUS_VIEW_ID);

        ImageView iconView = (ImageView) findViewById(ICON_VIEW_ID);

        // The file name text and the icon lookup both use the status's toString() value.
        fileName.setText(tStatus.toString());
        iconView.setImageResource(getIconResID(tStatus));

        // Figure out the state of this file
        setProgressBarState(tStatus, progressBar, fileState);
    }

    /**
     * Gets the icon resource ID to use
     *
     * @param ts The transfer status whose resource ID to get
     * @return the resource ID of the icon corresponding to ts
     */
    private int getIconResID(TransferStatus ts) {
        // Use appropriate icon based on file type
        Integer icon = IconUtil.getIconRecord(ts.toString());
        if (icon != null) {
            return icon.intValue();
        }
        // Falls back to the generic file icon when IconUtil has no icon for this name.
        return R.drawable.ic_filetype_generic;
    }

    /**
     * set the state of the progress bar, depending on the given transfer
     * status
     */
    private void setProgressBarState(TransferStatus tStatus,
                                     ProgressBar progressBar, TextView fileState) {
        // Order matters: a zero progress with no error means pending, and progress -1 is checked
        // before the error code, so a status with progress -1 shows as complete even if it carries
        // an error code.
        if (tStatus.getProgress() == 0 && tStatus.getErrorCode() == 0) {
            // not yet started yet
            progressBar.setVisibility(View.INVISIBLE);
            fileState.setText(R.string.FileTransferStatus_transfer_pending);
            fileState.setTextColor(Color.GRAY);
            fileState.setVisibility(View.VISIBLE);
            return;
        } else if (tStatus.getProgress() == -1) {
            //  file transfer completed
            progressBar.setVisibility(View.INVISIBLE);
            fileState.setText(R.string.FileTransferStatus_transfer_complete);
            fileState.setTextColor(getResources().getColor(R.color.transfer_completed));
            fileState.setVisibility(View.VISIBLE);
            return;
        } else if (tStatus.getErrorCode() != 0) {
            //  file transfer failed
            progressBar.setVisibility(View.INVISIBLE);
            // Cancellation is reported through the error path; the canceled flag only picks which
            // message is shown.
            fileState.setText(tStatus.getCanceled() ?
                    R.string.FileTransferStatus_transfer_canceled :
                    R.string.FileTransferStatus_transfer_failed);
            fileState.setTextColor(getResources().getColor(R.color.transfer_failed));
            fileState.setVisibility(View.VISIBLE);
            return;
        }

        //  file transfer under progress
        progressBar.setVisibility(View.VISIBLE);
        // Any other progress value goes straight to the bar, whose default maximum is 100.
        progressBar.setProgress(tStatus.getProgress());
        fileState.setVisibility(View.INVISIBLE);
    }

}
