package app.datastore.model;

import app.tables.LongValue;
import app.tables.Record;
import app.tables.StringValue;

/**
 * A <strong>VectorMembership</strong> represents the membership of a
 * <strong>DatastoreObject</strong> to a parent. This membership is
 * <em>virtual</em> in that it only represents a reference to the object at a
 * <em>virtual</em> path within the <strong>DatastoreObject</strong> tree,
 * <u>not</u> the actual object.
 */
public class VectorMembership
	extends ObjectBase
{
	// Methods
	public VectorMembership( Record record)
	{
		super( record);
	}

	public final Boolean
	getSingleEntry()
	{
	Boolean b = getBoolean( "single_entry");

		return( b);
	}

	public final String
	getVirtualName()
	{
	String s = getString( "vn");

		return( s);
	}

	public final StringValue
	getVirtualPath()
	{
	StringValue s = getDsidValue( "vp");

		return( s);
	}

	public final boolean
	isRemoved()
	{
	Boolean bool = getBoolean( "rm");

		// A null or missing "rm" value counts as not removed, so only an explicit TRUE hides the
		// membership.
		return( bool != null && bool.equals( Boolean.TRUE));
	}

	public final void
	setAddTime( Long lval)
	{
		setLong( "addtime", lval);
	}

	public final void
	setRank( LongValue lval)
	{
		setEnum( "rank", lval);
	}

	public final void
	setRemoved( Boolean bool)
	{
		setBoolean( "rm", bool);
	}

	public final void
	setSingleEntry( Boolean bool)
	{
		setBoolean( "single_entry", bool);
	}

	public final void
	setVirtualName( String name)
	{
		setString( "vn", name);
	}

	public final void
	setVirtualPath( StringValue path)
	{
		setDsid( "vp", path);
	}

	public VectorMembership
	copy()
	{
		// Returns a new wrapper over copyRecord of this record; mergeFrom uses it so the two
		// objects do not share one membership wrapper.
		return( new VectorMembership( copyRecord( record)));
	}

	public final Long
	getAddTime()
	{
	Long lval = getLong( "addtime");

		return( lval);
	}

	/**
	 * Create a <strong>VectorMembership</strong> object as a new instance.
	 */
	public					VectorMembership()
	{
		// Starts from an empty record; callers set path, name, rank and flags before putting it in
		// a RecordContainer.
		super( new Record());
	}

	/**
	 * Return the record kind name value of the class
	 */
	@Override
	protected String
	getKindName()
	{
		return( "ScRefVectorMembership");
	}
}
