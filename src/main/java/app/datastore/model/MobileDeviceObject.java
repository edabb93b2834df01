/*
 * Typed view over a Record for a mobile-device entry. Each setter writes one named field of the
 * wrapped record, and wrap lets the base class build this type from a raw Record. Because the
 * device name also serves as the path key, setDeviceName must run before initWithPath.
 */
package app.datastore.model;

import app.tables.LongValue;
import app.tables.Record;

/**
 * The server record of a mobile device. The device name is its "dev_id", which the lookup
 * queries, and its display name, which the device shows under.
 */
public class MobileDeviceObject extends Collection2
{
	public MobileDeviceObject(Record record)
	{
		super(record);
	}

	public MobileDeviceObject()
	{
		// Starts from a new, empty Record, for a device that is not yet stored.
		super(new Record());
	}

	@Override
	public DatastoreObject wrap(Record record)
	{
		return new MobileDeviceObject(record);
	}

	@Override
	protected String getKindName()
	{
		// The kind chain lists the most specific type first, separated by dots.
		return "ScMobileDevice.ScCollection.ScDatastoreObject";
	}

	public final String getDeviceName()
	{
		return getString("dev_id");
	}

	public final void setDeviceName(String name)
	{
		setString("dev_id", name);
		// Keeps the display name equal to dev_id.
		setDisplayNameValue(name);
	}

	/**
	 * A new device keeps its name as display name; the key (the install's hashed id) names no
	 * field.
	 */
	@Override
	public void initWithPath(String key, long timePart, long volumeId, long count)
	{
		super.initWithPath(getDeviceName(), timePart, volumeId, count);
	}

	public final void setPlatform(String platform)
	{
		setString("dev_os", platform);
	}

	/**
	 * Seconds since the epoch.
	 */
	public final void setLastPingTime(long seconds)
	{
		// Boxed before storing, because the record setters take objects.
		setLong("last_use", new Long(seconds));
	}

	public final void setPingInterval(LongValue interval)
	{
		setEnum("ping_interval", interval);
	}

	public final void setBackupEnabled(boolean enabled)
	{
		setBoolean("autoCameraUploadEnabled", Boolean.valueOf(enabled));
	}

	public final void setMessageToken(String token)
	{
		setString("message_token", token);
	}

	public final void setActive(boolean active)
	{
		setBoolean("active", Boolean.valueOf(active));
	}

	public final void setEnabled(Boolean enabled)
	{
		// Takes a Boolean, unlike setActive, and passes it through unchanged.
		setBoolean("enabled", enabled);
	}
}
