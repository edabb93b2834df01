/*
 * Builds the list of features added in versions newer than a given one and hands it to
 * WhatsNewActivity. The private constructor reads the four resource arrays and turns each
 * VersionsList entry, such as 1.0.8:0,4,5, into WhatsNewFeature objects keyed by the version
 * string. createIntent is the entry point: it parses the resources, collects the features of every
 * version that compares newer than the caller's version, and puts them into an Intent under
 * FEATURES_ARRAY. WhatsNewAdapter reads that same extra on the receiving side and renders one
 * non-clickable row per feature.
 */
package com.pelvabex.sugarsync;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvabex.sugarsync.activity.WhatsNewActivity;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Utility class to manage news Features
 * List of the newFeatures should be placed in VersionsList resource as for example:
 * <item>1.0.8:0,4,5,7,8,15</item>
 * Number 0,4,5,7,8,15 corresponds to indexs in FeatureTitles, FeatureDetails and FeatureIcons arrays
 */
public class WhatsNewFeatures
{
    /**
     * Class containing information about new Features
     */
    public static class WhatsNewFeature implements Parcelable
    {
        /**
         * helper field used to distinguish different features
         */
        private int index;

        /**
         * The int constructor leaves title, details and iconResId unset; the outer constructor
         * fills them right after it from the entries at the same index.
         */
        public String title;

        public String details;

        public int iconResId;

        WhatsNewFeature(int featureIndex)
        {
            index = featureIndex;
        }

        @Override
        public int describeContents()
        {
            return 0;
        }

        @Override
        public boolean equals(final Object o)
        {
            // Features are equal when they share a resource index, whatever their text.
            // collectFeatures relies on this through contains, so a feature named by several
            // versions is listed once. Any other object falls back to Object identity.
            if (o instanceof WhatsNewFeature)
            {
                WhatsNewFeature feature = (WhatsNewFeature)o;
                return index == feature.index;
            }

            return super.equals(o);
        }

        /**
         * Helper method to use values in ArrayList<Features>
         */
        @Override
        public void writeToParcel(Parcel out, int flags)
        {
            // Parcel reads values by position, so this order (int, string, string, int) must match
            // the Parcel constructor exactly. Reordering one side corrupts every field after it.
            out.writeInt(index);
            out.writeString(title);
            out.writeString(details);
            out.writeInt(iconResId);
        }

        public static final Parcelable.Creator<WhatsNewFeature> CREATOR = new Parcelable.Creator<WhatsNewFeature>() {
            @Override
            public WhatsNewFeature createFromParcel(Parcel in)
            {
                return new WhatsNewFeature(in);
            }

            @Override
            public WhatsNewFeature[] newArray(int size)
            {
                return new WhatsNewFeature[size];
            }
        };

        WhatsNewFeature(Parcel in)
        {
            index = in.readInt();
            title = in.readString();
            details = in.readString();
            iconResId = in.readInt();
        }
    }

    /**
     * Custom adapter to display list of the new features
     */
    public static class WhatsNewAdapter extends BaseAdapter
    {
        private ArrayList<WhatsNewFeature> features;

        public WhatsNewAdapter(Intent intent)
        {
            // The Intent is expected to come from createIntent, which sets this extra whenever it
            // returns a non-null Intent.
            features = intent.getParcelableArrayListExtra(FEATURES_ARRAY);
        }

        @Override
        public int getCount()
        {
            return features.size();
        }

        @Override
        public Object getItem(int position)
        {
            return features.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return 0;
        }

        @Override
        public View getView(int position, View cellView, ViewGroup parent)
        {
            // A recycled row is reused and whats_new_cell is inflated only when none is passed in.
            // All three views are rebound below, so no values from an earlier row remain.
            if (cellView == null)
            {
                LayoutInflater inflater = (LayoutInflater)parent.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                if (inflater == null)
                    return null;

                cellView = inflater.inflate(R.layout.whats_new_cell, parent, false);
            }

            WhatsNewFeature feature = features.get(position);
            ImageView image = (ImageView)cellView.findViewById(R.id.image_main);
            image.setImageResource(feature.iconResId);

            TextView titleView = (TextView)cellView.findViewById(R.id.text_title);
            titleView.setText(feature.title);

            TextView titleDetails = (TextView)cellView.findViewById(R.id.text_details);
            titleDetails.setText(feature.details);

            return cellView;
        }

        @Override
        public boolean isEnabled(int position)
        {
            // Returning false here and in areAllItemsEnabled makes the list display-only: no row
            // can be selected or clicked.
            return false;
        }

        @Override
        public boolean areAllItemsEnabled()
        {
            return false;
        }
    }

    static public final String FEATURES_ARRAY = "features_array";

    /**
     * A single malformed entry aborts the whole parse with a RuntimeException, so VersionsList
     * must stay consistent with the title and details arrays.
     */
    private WhatsNewFeatures(Resources res)
    {
        String[] featureTitles = res.getStringArray(R.array.FeatureTitles);
        String[] featureDetails = res.getStringArray(R.array.FeatureDetails);
        TypedArray featureIcons = res.obtainTypedArray(R.array.FeatureIcons);
        String[] featureVersions = res.getStringArray(R.array.VersionsList);
        for (String versionDesc : featureVersions)
        {
            String[] versionParams = versionDesc.split(":");
            // An entry needs exactly one colon. 1.0.8: is also rejected, because split drops the
            // trailing empty part and leaves one element.
            if (versionParams.length != 2)
                throw new RuntimeException(
                    "Invalid version format. The version description should contain version number with new features list, list and version should be separated by :");

            ArrayList<WhatsNewFeature> list = new ArrayList<WhatsNewFeature>();

            String versionNumber = versionParams[0];
            String[] featureIndexes = versionParams[1].split(",");
            for (String index : featureIndexes)
            {
                // Integer.parseInt rejects surrounding spaces, so indexes must be written as 0,4,5
                // and not as 0, 4, 5.
                int featureIndex = Integer.parseInt(index);
                if (featureIndex < 0 || featureIndex >= featureTitles.length || featureIndex >= featureDetails.length)
                    throw new RuntimeException("Inconsistency in FeatureTitles, FeatureDetails arrays and list of features for version:" + versionNumber);
                WhatsNewFeature feature = new WhatsNewFeature(featureIndex);
                feature.title = featureTitles[featureIndex];
                feature.details = featureDetails[featureIndex];
                // The default of 0 is returned when the icon entry holds no resource.
                feature.iconResId = featureIcons.getResourceId(featureIndex, 0);
                list.add(feature);
            }

            // A version string that appears twice replaces the earlier list stored for that key.
            featuresByVersion.put(versionNumber, list);
        }
        featureIcons.recycle();
    }

    /**
     * Returns null when compareToVersion is missing or empty and also when no version is newer, so
     * callers treat null as nothing to show. The resources are parsed again on each call.
     */
    public static Intent createIntent(Context context, String compareToVersion)
    {
        if (compareToVersion == null || compareToVersion.length() == 0)
            return null;


        WhatsNewFeatures whatsNew = new WhatsNewFeatures(context.getResources());

        ArrayList<WhatsNewFeature> features = whatsNew.collectFeatures(compareToVersion);

        if (features.size() > 0)
        {
            Intent intent = new Intent(context, WhatsNewActivity.class);
            intent.putParcelableArrayListExtra(FEATURES_ARRAY, features);
            return intent;
        }

        return null;
    }

    /**
     * Versions are visited in Hashtable key order, which does not follow version order, so the
     * result's order is not sorted by version.
     */
    private ArrayList<WhatsNewFeature> collectFeatures(String compareToVersion)
    {
        ArrayList<WhatsNewFeature> features = new ArrayList<WhatsNewFeatures.WhatsNewFeature>();

        for (String versionNumber : featuresByVersion.keySet())
        {
            if (compareToVersion != null && compareToVersion.length() != 0)
            {
                // skip versions that are not newer than the compared one
                int res = compareVersions(compareToVersion, versionNumber);

                // A negative result means versionNumber is newer. Results of 0 (same version) and
                // positive (older) are skipped.
                if (res >= 0)
                    continue;
            }
            ArrayList<WhatsNewFeature> versionFeatures = featuresByVersion.get(versionNumber);

            for (WhatsNewFeature feature : versionFeatures)
                if (!features.contains(feature))
                    features.add(feature);
        }
        return features;
    }

    /**
     * Returns the sign of compareToVersion against versionNumber, part by part. Example: for 1.0.8
     * against 1.0.10 the first two parts match and stopIndex stops at 2. Comparing 8 with 10 as
     * integers gives -1, so 1.0.10 counts as newer.
     */
    private Integer compareVersions(String compareToVersion, String versionNumber)
    {
        String[] currentNumbers = compareToVersion.split("\\.");
        String[] versionNumbers = versionNumber.split("\\.");

        //compare versions like x.y. As first check is equality for x then for y corresponding parts
        int stopIndex = 0;
        // Skips the leading parts that are textually identical. stopIndex ends at the first part
        // that differs, or at the end of the shorter version.
        while (stopIndex < currentNumbers.length && stopIndex < versionNumbers.length && currentNumbers[stopIndex].equals(versionNumbers[stopIndex]))
            stopIndex++;

        if (stopIndex < currentNumbers.length && stopIndex < versionNumbers.length)
        {
            //try to compare as integers
            try
            {
                int result = Integer.valueOf(currentNumbers[stopIndex]).compareTo(Integer.valueOf(versionNumbers[stopIndex]));
                return Integer.signum(result);
            }
            catch (NumberFormatException ex)
            {
                //non-numeric part, compare as text
                return currentNumbers[stopIndex].compareToIgnoreCase(versionNumbers[stopIndex]);
            }
        }

        // All shared parts matched, so the longer version is the newer one. For 1.0 against 1.0.1
        // this gives signum(2 - 3) = -1. Equal lengths give 0.
        return Integer.signum(currentNumbers.length - versionNumbers.length);
    }

    /**
     * Filled once by the constructor and only read afterwards.
     */
    private Hashtable<String, ArrayList<WhatsNewFeature>> featuresByVersion = new Hashtable<String, ArrayList<WhatsNewFeature>>();
}
