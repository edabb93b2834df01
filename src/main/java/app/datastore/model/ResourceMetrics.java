package app.datastore.model;

import app.tables.Record;

/**
 * Read-only metrics object. resource_map holds pending, committed and default file storage
 * records, each with a quota and a usage value.
 */
public class ResourceMetrics extends DatastoreObject {

	/**
	 * The constructor is private, so instances come only from getResourceMap.
	 */
	public static class ResourceMap extends ObjectBase {
		
		public final ResourceRecord
		getPendingStorage()
		{
		Record			rec = getChild( "pending_file_storage");
		ResourceRecord	res = null;
		
			// Each getter returns null when its child record is missing, rather than an empty
			// ResourceRecord.
			if( rec != null) {
				res = new ResourceRecord( rec);
			}
			
			return( res);
		}
		
		public final ResourceRecord
		getCommittedStorage()
		{
		Record			rec = getChild( "committed_file_storage");
		ResourceRecord	res = null;
		
			if( rec != null) {
				res = new ResourceRecord( rec);
			}

			return( res);
		}

		public final ResourceRecord
		getDefaultStorage()
		{
		Record			rec = getChild( "default_file_storage");
		ResourceRecord	res = null;
		
			if( rec != null) {
				res = new ResourceRecord( rec);
			}

			return( res);
		}
		
		/**
		 * Wrap the given Record object.
		 */
		private					ResourceMap( Record rec)
		{
			super( rec);
		}

		/**
		 * Return the record <code>kind</code> name value of the class
		 */
		@Override
		protected String
		getKindName()
		{
			// Returns null: the map has no kind name of its own.
			return( null);
		}
	}

	public static class ResourceRecord
		extends ObjectBase
	{
		public final Long
		getQuota()
		{
		Long	lval = getLong( "quota");
		
			return( lval);
		}
		
		public final Long
		getResourceUsage()
		{
		Long	lval = getLong( "rusage");
		
			return( lval);
		}

		/**
		 * Wrap the given Record object.
		 */
		private					ResourceRecord( Record rec)
		{
			super( rec);
		}

		/**
		 * Return the record <code>kind</code> name value of the class
		 */
		@Override
		protected String
		getKindName()
		{
			return( "ScResourceRecord");
		}
	}
	
	/**
	 * Wrap the given Record object.
	 */
	public		ResourceMetrics( Record rec)
	{
		super( rec);
	}

	/**
	 * Return the record <code>kind</code> name value of the class
	 */
	@Override
	protected String
	getKindName()
	{
		return( "ScResourceMetrics.ScDatastoreObject");
	}

    public final ResourceMap
    getResourceMap()
    {
    Record          rec = getChild( "resource_map");
    ResourceMap     res = null;

        if( rec != null) {
            res = new ResourceMap( rec);
        }

        return( res);
    }
	
	/**
	 * Method to create a new instance of the DatastoreObject from the
	 * specified Record object.
	 *
	 * @param	rec	A Record instance to wrap.
	 */
	@Override
	public DatastoreObject
	wrap( Record rec)
	{
		return( new ResourceMetrics( rec));
	}
}
