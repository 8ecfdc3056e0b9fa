/*
 * Parcelable description of one node: its name plus its features. The features sit in a Bundle
 * keyed by each feature's fully qualified class name, so a node holds at most one feature per
 * class. Each feature added or unparcelled is given this object as its parent node. Lookups work
 * either by class or by that key string.
 */
package dalmefen.android;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import dalmefen.android.widgets.AndroidFeature;

import java.util.Collections;
import java.util.Set;

public class DalmeFenNodeInformation implements Parcelable {

	public static final Creator<DalmeFenNodeInformation> CREATOR = new Creator<DalmeFenNodeInformation>() {
		@Override
		public DalmeFenNodeInformation createFromParcel(Parcel in) {
			return new DalmeFenNodeInformation(in);
		}

		@Override
		public DalmeFenNodeInformation[] newArray(int size) {
			return new DalmeFenNodeInformation[size];
		}
	};
	
	private Bundle features = new Bundle();
	private String name;
	
	/**
	 * Fields are read in the order writeToParcel writes them: name, then the Bundle. The
	 * AndroidFeature class loader lets the Bundle rebuild the feature Parcelables, and each one is
	 * then linked to this new object as its parent.
	 */
	private DalmeFenNodeInformation(Parcel in) {
		name = in.readString();
		features = in.readBundle(AndroidFeature.class.getClassLoader());
		for (String name : features.keySet()) {
			AndroidFeature feature = features.getParcelable(name);
			feature.setParentNode(this);
		}
	}

	public DalmeFenNodeInformation(String name) {
		this.name = name;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeBundle(features);
	}
	
	public String getName() {
		return name;
	}

	private String getFeatureName(Class<? extends AndroidFeature> feature) {
		// Class.getName already includes the package. String lookups must use this same form.
		return feature.getName();
	}

	public void addFeature(AndroidFeature feature) {
		feature.setParentNode(this);
		// A second feature of the same class replaces the first, because both map to the same key.
		features.putParcelable(getFeatureName(feature.getClass()), feature);
	}

	public AndroidFeature getFeature(Class<? extends AndroidFeature> feature) {
		return getFeature(getFeatureName(feature));
	}

	public AndroidFeature getFeature(String feature) {
		return features.getParcelable(feature);
	}
	
	public Set<String> getFeatures() {
		// Callers cannot add or remove features through the returned set.
		return Collections.unmodifiableSet(features.keySet());
	}
}
