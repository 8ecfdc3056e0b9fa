package dalmefen.android;

import android.os.Parcel;
import android.os.Parcelable;

import dalmefen.android.widgets.AndroidFeature;

/**
 * Un DalmeFenWidgetInformation est une classe qui permet de stocker une fonctionnalité Android d'un noeud
 */
public class DalmeFenWidgetInformation implements Parcelable
{
	// Nom du noeud auquel est réattachée la fonctionnalité
	private String node;
	// Nom de la classe de la fonctionnalité
	private String featureName;
	// Fonctionnalité
	private AndroidFeature feature;

	/**
	 * Crée une nouvelle information sur un widget
	 * 
	 * @param node Nom du noeud auquel est réattachée la fonctionnalité
	 * @param feature Fonctionnalité à refléter
	 */
	public DalmeFenWidgetInformation(String node, AndroidFeature feature)
	{
		super();
		this.node = node;

		Class<? extends AndroidFeature> featureCls = feature.getClass();
		// Class.getName already includes the package, as in
		// "dalmefen.android.widgets.LEDAndroidFeature". The service looks features up in a node by
		// this string, so it has to match the key DalmeFenNodeInformation uses.
		this.featureName = featureCls.getName();

		this.feature = feature;
	}

	/**
	 * Crée une nouvelle copie d'une DalmeFenWidgetInformation. Ne doit servir qu'avec un Parcelable
	 * 
	 * @param in Parcelable à copier
	 */
	@SuppressWarnings("unchecked")
	private DalmeFenWidgetInformation(Parcel in)
	{
		super();
		// Fields are read in the order writeToParcel writes them: node, featureName, feature.
		this.node = in.readString();
		this.featureName = in.readString();
		this.feature = in.readParcelable(AndroidFeature.class.getClassLoader());
	}

	/**
	 * Retourne le nom du noeud auquel est réattaché la fonctionnalité
	 * @return Nom du noeud
	 */
	public String getNode()
	{
		return node;
	}

	/**
	 * Retourne le nom de la classe de la fonctionnalité
	 * @return Nom de la classe
	 */
	public String getFeatureName()
	{
		return featureName;
	}

	/**
	 * Retourne la fonctionnalité que reflète cette copie
	 * @return Fonctionnalité en question (si la copie a été aplatie, la fonctionnalité n'est pas cohérente avec les autres variables)
	 */
	public AndroidFeature getFeature()
	{
		return feature;
	}

	/* (non-Javadoc)
	 * @see android.os.Parcelable#describeContents()
	 */
	@Override
	public int describeContents()
	{
		// 0 means the parcel holds no file descriptors.
		return 0;
	}

	/* (non-Javadoc)
	 * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(node);
		dest.writeString(featureName);
		// This order must stay in step with the Parcel constructor.
		dest.writeParcelable(feature, flags);
	}

	// Permet de créer des DalmeFenWidgetInformation depuis des Parcel
	public static final Parcelable.Creator<DalmeFenWidgetInformation> CREATOR = new Parcelable.Creator<DalmeFenWidgetInformation>() {
		// Android rebuilds this class from a Parcel through a public static field named CREATOR.
		public DalmeFenWidgetInformation createFromParcel(Parcel in)
		{
			return new DalmeFenWidgetInformation(in);
		}

		public DalmeFenWidgetInformation[] newArray(int size)
		{
			return new DalmeFenWidgetInformation[size];
		}
	};
}
