/*
 * Folder subtype whose membership vector is replaced by a single "rootfolder" entry at
 * "/sc/<timePart>/0". It is also marked as not reshared. Both init methods set the path first and
 * only then call initRootFolder.
 */
package app.datastore.model;

import app.tables.LongValue;
import app.tables.Record;
import app.tables.StringValue;

//=====================================================================================================================
/**
 * <strong>RootFolder</strong> is a Folder with a single 'rootfolder'
 * ref vector membership at the "/sc/&lt;id&gt;/0" path.
 */
public class RootFolder
	extends Folder
{
    //=================================================================================================================
    // Private methods

    private void
    initRootFolder( long timePart)
    {
        // A root folder is not reshared.
        setReshare( Boolean.FALSE);

    // For example, timePart 42 gives "/sc/42/0"; listParentPaths in DatastoreObject skips paths
    // with this ending.
    String path = "/sc/" + timePart + "/0";
    VectorMembership vm = new VectorMembership();

        vm.setRank( LongValue.ZERO);
        vm.setSingleEntry( Boolean.TRUE);
        vm.setVirtualName( "rootfolder");
        vm.setVirtualPath( new StringValue( path));

    RecordContainer rc = new RecordContainer();

        // Same "name$path" key shape that mergeFrom builds.
        rc.putEntry( "rootfolder$" + path, vm);
        // Replaces any existing membership vector, so earlier memberships are dropped.
        setMembershipVector( rc);
    }

    //=================================================================================================================
	// Method

    RootFolder( Record rec)
	{
		super( rec);
	}

    public
    RootFolder()
    {
        super( new Record());
    }


    //=================================================================================================================
	// DataStoreObject Methods

    @Override
    public DatastoreObject
    wrap( Record rec)
	{
		return( new RootFolder( rec));
	}

    public void
    initFolder( String name, long timePart, long volid)
	{
        // The path uses the child form "/sc/<timePart>/<volid>".
        initChildPath( name, timePart, volid);
        initRootFolder( timePart);
	}

    public void
    initCollection( String name, long timePart, long volumeId, long counter)
    {
        // The path uses the counter form "/sc/<timePart>/<volumeId>_<counter>".
        initWithPath( name, timePart, volumeId, counter);

	    initRootFolder( timePart);
	}

    /**
     * Return the record <code>kind</code> name value of the class
     */
    @Override
    protected String
    getKindName()
    {
        return( "ScRootFolder.ScFolder.ScCollection.ScDatastoreObject");
    }
}
