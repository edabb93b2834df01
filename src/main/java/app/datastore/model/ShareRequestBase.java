/*
 * Base for share list requests. It holds a list of collection paths, a status code and a status
 * text. addCollectionPath appends to an in-memory list and rewrites the whole "col_paths" field.
 * When the subclass label from getMembershipKey is non-empty, it also adds a membership under each
 * path.
 */
package app.datastore.model;

import app.tables.LongValue;
import app.tables.Record;
import app.tables.StringValue;
import java.util.Vector;

//=====================================================================================================================
/**
 * Base class for shareList Add and Remove requests
 */
public class
ShareRequestBase
    extends DatastoreObject
{
    /**
     * Starts null on every wrapper instance and collects only the paths added through this
     * instance.
     */
    private Vector  colPaths = null;

	//=====================================================================================================================

	public	ShareRequestBase( Record rec)
    {
        super( rec);
    }
    
    @Override
    public DatastoreObject
    wrap( Record rec)
    {
        return( new ShareRequestBase( rec));
    }

	public void
	addCollectionPath( StringValue sv)
	{
		if( colPaths == null)
		{
			colPaths = new Vector();
		}
		
		colPaths.add( sv);
		// Each call rewrites "col_paths" with the whole in-memory list.
		setColPaths( colPaths);
		
		String key = getMembershipKey();
		// The base label is empty, so subclasses that do not override getMembershipKey get no
		// memberships.
		if (key != null && key.length() != 0)
		{
			// Any non-removed membership at this path, whatever its label, stops a new one from
			// being added.
			VectorMembership vm = findMembershipByPath(sv);
			if (vm == null)
			{
			    addMembership(sv, key, false);
			}
		}
	}
	
	// Membership label added for each collection path; empty means none
    protected String
    getMembershipKey()
    {
        // Empty string means no membership is added per collection path.
        return( "");
    }


    //=====================================================================================================================

    public final LongValue
    getStatusCode()
    {
    LongValue   status = getEnum( "status_code");

        return( status);
    }

    public final String
	getStatusText()
	{
	String  status = getString( "status_txt");

	    return( status);
	}

    public final void
	setColPaths( Vector paths)
	{
		// list of stringvalues
		setList( "col_paths", paths);
	}

    public final void
    setStatusCode( LongValue status)
    {
        setEnum( "status_code", status);
    }

    public final void
    setStatusText( String status)
    {
        setString( "status_txt", status);
    }

	//=====================================================================================================================

    @Override
    protected String    
    getKindName()
    {
        return( "ScShareRequestBase.ScDatastoreObject");
    }

}
