/*
 * Base wrapper for datastore object records. It provides path and timestamp setup, membership
 * handling and web-link toggling. Memberships live in the "vm" child, which is wrapped in a new
 * RecordContainer on each getMembershipVector call. Each VectorMembership entry there holds a
 * virtual name and path, and is marked removed instead of being deleted. addMembership is the
 * usual way to create or revive an entry. Find and list methods skip removed entries, except
 * findMembershipByName with allMemberships set. Subclasses supply getKindName and wrap so that a
 * record can be given the right typed view.
 */
package app.datastore.model;

import app.log.Logger;
import app.net.session.ResultListener;
import app.net.session.UserAccount;
import app.tables.LongValue;
import app.tables.Record;
import app.tables.RecordException;
import app.tables.StringValue;
import java.util.Vector;

/**
 * <strong>DatastoreObject</strong> is the top level datastore class.
 */
public class DatastoreObject
	extends ObjectBase
{
	// Methods
	public static void
	storeObject( UserAccount user, String dir, ResultListener al)
	{
		// Only registers al with the user account for dir; this method writes nothing itself.
		user.listen( dir, al);
	}

    /**
     * Shared by initWithPath and initChildPath; it fixes the creator app, sets the change time to
     * 0 and marks the object not deleted.
     */
    private void
    initCommon( String name, long timePart)
    {
        setCreatorApp( "pelvabex/apps/dsliteapp");
        setDisplayNameValue( name);
        setCreateTime( new LongValue( timePart));
        setChangeTime( new Long( 0));
        setDeleted( Boolean.FALSE); // Initialised as not removed
    }

    public void
    initWithPath( String name, long timePart, long volumeId, long count)
    {
        initCommon( name, timePart);
        // For example, timePart 42, volumeId 7 and count 3 give the path "/sc/42/7_3".
        setPathValue( new StringValue( "/sc/" + timePart + "/" + volumeId + "_" + count));
    }

    protected void
    initFromSession( UserAccount sess)
    {
        // The user id serves as the time part, and each call consumes the next file counter, so
        // repeated calls give distinct paths.
        initWithPath( "", sess.getUserId(), sess.getVolumeId(), sess.nextFileCounter());
    }

    // Constructors
    public					DatastoreObject( Record rec)
	{
		super( rec);
	}

    public DatastoreObject
	wrap( Record rec)
	{
		return( new DatastoreObject( rec));
	}
	
	/**
	 * Merge the public web link memberships of the specified DatastoreObject
	 * into this one and, for folders, copy its permission set.
	 */
	public void
	mergeFrom( DatastoreObject obj)
	{
	    // Labels of the public web-link memberships that get merged.
	    String[] removeParMembs = new String[2];
	    removeParMembs[0] = "public_ro";
	    removeParMembs[1] = "public_rw";
	    RecordContainer rcIn = obj.getMembershipVector();
	    RecordContainer rc = this.getMembershipVector();
	    // Nothing is merged unless both objects already have a membership vector; this method does
	    // not create one.
	    if (rcIn != null && rc != null)
	    {
	        VectorMembership tmpP;
	        for (int i=0; i<removeParMembs.length; i++)
	        {
	            // Passing true lets removed memberships be copied too.
	            tmpP = obj.findMembershipByName(removeParMembs[i], true);
	            if (tmpP != null)
	            {
	                tmpP = tmpP.copy();
	                // Keyed as virtual name, "$", then path, for example "public_ro$/sc/…"; an
	                // entry already under that key is replaced.
	                rc.putEntry(tmpP.getVirtualName() + "$" + tmpP.getVirtualPath().toString(), tmpP);
	            }
	        }
	    }
	    
	    // The permission set is copied only when this object's kind ends with the folder class
	    // chain.
	    if (this.getKind().endsWith("ScFolder.ScCollection.ScDatastoreObject"))
	    {
	        PermissionMap ps = obj.getPermSet();
	        if (ps != null)
	        {
	            setPermSet(ps.copy());
	        }
	    }
	}

	/**
	 * Looks for a public_ro membership at the volume's public files path and falls back to
	 * public_rw. It marks the entry found as removed and returns false, after logging, when
	 * neither exists.
	 */
	public boolean
	disableWebLink( long volumeId)
	{
	    boolean success = false;
	    
	    RecordContainer rcIn = this.getMembershipVector();
	    
	    String path = ObjectFactory.getPublicFilesPath( volumeId );
	    StringValue sv = new StringValue( path );
	    String key = RecordContainer.qualifyKey( sv, "public_ro", false);
	    VectorMembership vm = (rcIn != null) ? rcIn.getEntry(key) : null;
	    // The public_rw key is tried only when there is a membership vector and no public_ro
	    // entry.
	    if (vm == null && rcIn != null)
	    {
            key = RecordContainer.qualifyKey( sv, "public_rw", false);
            vm = rcIn.getEntry(key);
	    }
	    if (vm != null)
	    {
	        vm.setRemoved(Boolean.TRUE);
	        success = true;
	    }
	    else
	    {
	        Logger.getInstance().error("Disable web link, could not find correct ref vector membership");
	    }
	    return success;
	}
	
	/**
	 * Adds or revives the public_ro membership at the volume's public files path. It returns false
	 * only when a RecordException is raised.
	 */
	public boolean
	enableWebLink( long volumeId)
	{
	    boolean success = false;
	    
	    String publicName = ObjectFactory.getPublicFilesPath( volumeId );
	    
	    try
	    {
	        VectorMembership vm = addMembership( new StringValue( publicName ), "public_ro", false );
	        vm.setAddTime( System.currentTimeMillis() / 1000 );
	        success = true;
	    }
	    catch( RecordException e )
	    {
	        Logger.getInstance().error( "DatastoreObjectRecord.enableWebLink: exception ", e );
	    }
	    return success;
	}

	@Override
	protected String
	getKindName()
	{
		return( "ScDatastoreObject");
	}
	
	// Properties
	public final String
	getDisplayName()
	{
	String s = getString( "dn");

		return( s);
	}

	public VectorMembership
	getFileFolderMembership()
	{
		// Looked up under the plain key "filefolder"; the result is null when there is no
		// membership vector or no such entry.
		VectorMembership vm;
		RecordContainer rc;
		
		rc = this.getMembershipVector();
		if (rc != null)
		{
			vm = rc.getEntry("filefolder");
		}
		else
		{
			vm = null;
		}
		
		return vm;
	}
	
	/**
	 * Null when the file-folder membership is absent or removed. A RecordException is logged and
	 * also yields null.
	 */
	public String
	getParentFolderPath()
	{
		String parPath = null;
		try
		{
			VectorMembership vm = getFileFolderMembership();
			if (vm != null && !vm.isRemoved())
			{
				parPath = vm.getVirtualPath().toString();
			}
		}
		catch (RecordException e)
		{
			Logger.getInstance().error("Failed to extract parent folder");
		}
		return parPath;
	}
	
	public final StringValue
	getPath()
	{
	StringValue s = getDsidValue( "p");

		return( s);
	}

	public final PermissionMap
	getPermSet()
	{
		PermissionMap ps;
		Record rec = this.getChild( "permset_map");
		
		if (rec != null)
		{
			ps = new PermissionMap( rec);
		}
		else
		{
			ps = null;
		}
		
		return ps;
	}

    // Method to find first instance of a membership from given name
    public VectorMembership
    findMembershipByName( String name, boolean allMemberships)
    {
        RecordContainer rc = getMembershipVector();
        boolean test;
        
        if (rc != null)
        {        
            RecordContainer.EntryCursor ec = rc.iterator();
            String tmpS;
            for( VectorMembership vm; ec.hasNext(); )
            {
                vm = ec.next();
                // Removed memberships only count when allMemberships is set
                test = vm != null && (allMemberships || !vm.isRemoved());
                if (test)
                {
                    tmpS = vm.getVirtualName();
                    if (tmpS.equals( name))
                        return(vm);
                }
            }
        }
        return( null);
    }

    /**
     * Skips removed entries and returns the first whose virtual path equals sv.
     */
    public VectorMembership
    findMembershipByPath( StringValue sv)
    {
        RecordContainer rc = getMembershipVector();
        
        if (rc != null)
        {
            RecordContainer.EntryCursor ec = rc.iterator();
            for( VectorMembership vm; ec.hasNext(); )
            {
                vm = ec.next();
                if (vm != null && !vm.isRemoved())
                {
                    if (vm.getVirtualPath().equals( sv))
                        return(vm);
                }
            }
        }
        return( null);
    }

    public final Long
	getTimeChanged()
	{
	Long lval = getLong( "tc");

		return( lval);
	}

	/**
	 * Each call builds a new wrapper over the "vm" child. The result is null when the child is
	 * absent; addMembership creates it in that case.
	 */
	public final RecordContainer
	getMembershipVector()
	{
		RecordContainer rc;
		Record rec = this.getChild( "vm");
		
		if (rec != null)
		{
			rc = new RecordContainer( rec);
		}
		else
		{
			rc = null;
		}
		
		return rc;
	}

	public Credentials
	getWebLinks()
	{
		Credentials wl;
		Record rec = this.getChild( "wl");
		
		if (rec != null)
		{
			wl = new Credentials( rec);
		}
		else
		{
			wl = null;
		}
		
		return wl;
	}

	public final boolean
	isDeleted()
	{
	Boolean bool = getBoolean( "d");

		// An absent "d" value counts as not deleted.
		return( bool!= null && bool.booleanValue());
	}

    /**
     * Collects the virtual paths of non-removed memberships. A RecordException is logged, and
     * whatever was gathered so far is returned.
     */
    public Vector<String>
    listParentPaths()
    {
    Vector<String>  paths = new Vector<String>();

        try
        {
        RecordContainer vmc = getMembershipVector();

            if( vmc != null)
            {
            RecordContainer.EntryCursor        cursor = vmc.iterator();
            String          fullPath;

                while( cursor.hasNext())
                {
                VectorMembership vm = cursor.next();

                    if( vm != null && vm.isRemoved() == false)
                    {
                    StringValue sv = vm.getVirtualPath();

                        if( sv != null)
                        {
                            fullPath = sv.toString();
                            // Paths ending in "/0" or "/shortcuts" are skipped; RootFolder places
                            // its membership at "/sc/<id>/0".
                            if( !fullPath.endsWith( "/0") && !fullPath.endsWith( "/shortcuts"))
                            {
                                paths.add( fullPath);
                            }
                        }
                        else
                        {
                            Logger.getInstance().error( "DatastoreObjectRecord.listParents membership record doesn't contain path value!");
                        }
                    }
                }
            }
            else
            {
                Logger.getInstance().error( "DatastoreObjectRecord.listParent could not find vm value");
            }
        }
        catch( RecordException e )
        {
            Logger.getInstance().error( "DatastoreObjectRecord.listParents exception", e);
        }

        return( paths);
    }

	public final void
	setCreatorApp( String app)
	{
		setString( "ca", app);
	}

	public final void
	setChangeTime( Long lval)
	{
		setLong( "ch", lval);
	}

    public final void
    setCreateTime( LongValue lval)
    {
        setEnum( "cr", lval);
    }

	public final void
	setDeleted( Boolean bool)
	{
		setBoolean( "d", bool);
	}

	public final void
	setDisplayNameValue( String dn)
	{
		setString( "dn", dn);
	}

	public final void
	setPathValue( StringValue path)
	{
		setDsid( "p", path);
	}
	
	public final void
	setPermSet( PermissionMap ps)
	{
		setChild( "permset_map", ps.getRecord());
	}

	public final void
	setRschValue( LongValue lval)
	{
		setEnum( "rsch", lval);
	}

	public final void
	setMembershipVector( RecordContainer rc)
	{
		setChild( "vm", rc.getRecord());
	}

    /**
     * Creates the membership vector when missing and reuses any entry already under the qualified
     * key. It then overwrites that entry's path, name, rank 0, not-removed flag, single-entry flag
     * and add time. As a result, re-adding a removed membership revives it.
     */
    public VectorMembership
    addMembership( StringValue parentPath, String label, boolean singleEntry)
    {
        RecordContainer rc = getMembershipVector();
        if( rc == null)
        {
            rc = new RecordContainer();
            setMembershipVector( rc);
        }

        String key = RecordContainer.qualifyKey( parentPath, label, singleEntry);
        VectorMembership vm = rc.getEntry( key);
        if( vm == null)
        {
            vm = new VectorMembership();
            rc.putEntry( key, vm);
        }

        vm.setVirtualPath( parentPath);
        vm.setVirtualName( label);
        vm.setRank( new LongValue( 0));
        vm.setRemoved( Boolean.FALSE);
        vm.setSingleEntry( singleEntry);
        // Add time is in whole seconds since the epoch.
        vm.setAddTime( System.currentTimeMillis() / 1000);

        return( vm);
    }

    /**
     * Like initWithPath, but the path is "/sc/<timePart>/<volid>" with no counter; for example 42
     * and 7 give "/sc/42/7".
     */
    public void
    initChildPath( String name, long timePart, long volid)
    {
        initCommon( name, timePart);
        setPathValue( new StringValue( "/sc/" + timePart + "/" + volid));
    }
}
