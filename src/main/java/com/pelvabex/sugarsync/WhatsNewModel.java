/*
 * Shows users the features added since the version they last ran. The constructor reads the
 * feature titles, details and icons from resource arrays and builds a map from each entry of
 * VersionsList to its Feature list. getIntentForShowWhatsNew gathers the features of every version
 * newer than the stored one and passes them as Parcelable extras in an Intent for
 * WhatsNewActivity. FeatureAdapter then reads that same extra back and renders one non-clickable
 * row per feature.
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

public class WhatsNewModel {
	/**
	 * Parcel extra stored in Intent. Contains ArrayList of features.  
	 */
	private static final String FEATURES_DATA = "features_array";
	
	
	/**
	 * Feature parcelable class
	 *
	 */
	public static class Feature implements Parcelable {
		public String title;
		public String details;
		public int icon;
		
		/**
		 * Index into the FeatureTitles, FeatureDetails and FeatureIcons arrays; it is the
		 * feature's identity for equals.
		 */
		private int pos;
		
		public Feature (int pos) {
			this.pos = pos;
		}

		/**
		 * Fields are read in the same order writeToParcel writes them (pos, title, details, icon),
		 * so the two methods must change together.
		 */
		public Feature (Parcel in) {
			pos = in.readInt();
			title = in.readString();
			details = in.readString();
			icon = in.readInt();
		}
		
		@Override
		public int describeContents() {
			// No file descriptors are written, so no content flags are set.
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeInt(pos);
			dest.writeString(title);
			dest.writeString(details);
			dest.writeInt(icon);
		}

		@Override
		public boolean equals(Object o) {
			if (o instanceof Feature) {
				Feature anotherFeature = (Feature)o;
				// Two features are equal when they share a pos, so newFeaturesFromVersion's
				// contains check drops a feature listed under more than one version.
				return pos == anotherFeature.pos;
			}
			else {
				return super.equals(o);
			}
		}
		
		public static final Parcelable.Creator<Feature> CREATOR = new Parcelable.Creator<Feature>() {
		    public Feature createFromParcel(Parcel in) {
		        return new Feature(in); 
		    }

		    public Feature[] newArray(int size) {
		        return new Feature[size];
		    }
		};
	}
	
	/**
	 * Feature Adapter class
	 *
	 */
	public static class FeatureAdapter extends BaseAdapter {
		
		private ArrayList<Feature> features;
		
		/**
		 * The intent must carry the FEATURES_DATA list, as built by getIntentForShowWhatsNew.
		 */
		public FeatureAdapter(Intent intent) {
			this.features = intent.getParcelableArrayListExtra(FEATURES_DATA);
		}

		public boolean areAllItemsEnabled() {
			return false;
		}

		public boolean isEnabled(int position) {
			// Every row is disabled, so the list is display-only and rows cannot be selected.
			return false;
		}

		@Override
		public int getCount() {
			return features.size();
		}

		@Override
		public Object getItem(int position) {
			return features.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0, so ids cannot tell rows apart.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused as is; only a null convertView inflates a new cell, and all
			// three fields are overwritten below.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater)(parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE));
	            convertView = inflater.inflate(R.layout.whats_new_cell, parent, false);
			}
			
			Feature feature = features.get(position);
			
			ImageView iv = (ImageView)convertView.findViewById(R.id.image_main);
			iv.setImageResource (feature.icon);
			
			TextView tv = (TextView)convertView.findViewById(R.id.text_title);
			tv.setText (feature.title);
			
			tv = (TextView)convertView.findViewById(R.id.text_details);
			tv.setText (feature.details);
			
			return convertView;
		}
	}
	
	/**
	 * Features by version hash table. Key is the version and value is ArrayList of features in that version.   
	 */
	private Hashtable<String, ArrayList<Feature>> featuresByVersion = new Hashtable<String, ArrayList<Feature>> ();
	
	/**
	 * Creates whats new model
	 * 
	 * @param res
	 */
	public WhatsNewModel(Resources res) {
		// Titles, details and icons are parallel arrays indexed by the same feature position.
		String featureTitles[] = res.getStringArray(R.array.FeatureTitles);
		String featureDetails [] = res.getStringArray(R.array.FeatureDetails);
		TypedArray icons = res.obtainTypedArray(R.array.FeatureIcons);
		
		String versions [] = res.getStringArray(R.array.VersionsList);
		for (String version : versions) {
			// Each entry has the form "version:i,j,k". For example, "1.2:0,3" maps version "1.2"
			// to features 0 and 3; any entry without exactly one colon aborts construction.
			String parts [] = version.split(":");
			if (parts.length != 2) {
				throw new RuntimeException("Invalid version format. The version description should contain version number with new features list, list and version should be separated by :");
			}
			
			String ver = parts [0];
			String features[] = parts[1].split(",");
			ArrayList<Feature> list = new ArrayList<WhatsNewModel.Feature> ();
			for (String s : features) {
				// A non-numeric index, including one with spaces around it, throws
				// NumberFormatException.
				int pos = Integer.parseInt(s);
				if (pos < 0 || pos >= featureTitles.length || pos >= featureDetails.length ) {
					throw new RuntimeException("Inconsistentcy in FeatureTitles, FeatureDetails arrays and list of features for version:" + ver);
				}
				Feature feature = new Feature(pos);
				feature.title = featureTitles [pos];
				feature.details = featureDetails [pos];
				// A position with no icon resource gets 0.
				feature.icon = icons.getResourceId(pos, 0);
				list.add(feature);
			}
			featuresByVersion.put(ver, list);
		}
		
		// The TypedArray must be recycled after use; icons is not touched after this point.
		icons.recycle();
	}
	
	public static Intent getIntentForShowWhatsNew (Context ctx, String storedVersion) {
		WhatsNewModel model = new WhatsNewModel (ctx.getResources());
		ArrayList<Feature> features = model.newFeaturesFromVersion(storedVersion);
		
		// With no newer features there is nothing to show, so callers get null instead of an
		// Intent.
		if (features.size() > 0) {
			Intent intent = new Intent(ctx, WhatsNewActivity.class);
			intent.putParcelableArrayListExtra(FEATURES_DATA, features);
			return intent;
		}
		
		return null;
	}
	
	public ArrayList<Feature> newFeaturesFromVersion(String version) {
		ArrayList<Feature> features = new ArrayList<WhatsNewModel.Feature> ();
		// Features are appended in the Hashtable's key iteration order, not in version order.
		for (String featureVersion : featuresByVersion.keySet()) {
			// A null or empty stored version means nothing has been seen yet, so the features of
			// every listed version are returned.
			if (version == null || version.length() == 0) {
				ArrayList<Feature> list = featuresByVersion.get(featureVersion);
				for (Feature f : list) {
					if (!features.contains(f)) {
						features.add(f);
					}
				}
			}
			else if ((versionCompare(version, featureVersion)) < 0) {
				ArrayList<Feature> list = featuresByVersion.get(featureVersion);
				for (Feature f : list) {
					if (!features.contains(f)) {
						features.add(f);
					}
				}
			}
		}
		
		return features;
	}
	
	
	/**
	 * Compares two versions. This is "standard" comparator: it splits the version on "." and compares each part with next
	 * Return value is -1 if version1 < version2, 0 if version1 == version2 and 1 if version1 > version2.
	 *  
	 * @param version1
	 * @param version2
	 * 
	 * @return the value 0 if the version1 == version2; a value less than 0 if version1 < version2; and a value greater than 0 if version1 > version2
	 */
	private Integer versionCompare(String version1, String version2) {
	    String[] vals1 = version1.split("\\.");
	    String[] vals2 = version2.split("\\.");
	    int i = 0;
	    // set index to first non-equal ordinal or length of shortest version string
	    while (i < vals1.length && i < vals2.length && vals1[i].equals(vals2[i])) {
	      i++;
	    }
	    // compare first non-equal ordinal number
	    if (i < vals1.length && i < vals2.length) {
	        // The first differing segments are compared numerically. For example, "1.2" vs "1.10"
	        // gives 2 vs 10, which returns -1; a non-numeric segment throws NumberFormatException.
	        int diff = Integer.valueOf(vals1[i]).compareTo(Integer.valueOf(vals2[i]));
	        return Integer.signum(diff);
	    } else {
	        // the strings are equal or one string is a substring of the other
	        // e.g. "1.2.3" = "1.2.3" or "1.2.3" < "1.2.3.4"
	        return Integer.signum(vals1.length - vals2.length);
	    }
	}
}
