/*
 * Holds archive settings, either read from a record by the package-private constructor or built by
 * a caller. Schedule schemes are stored as names from a fixed six-entry table. scheduleName
 * converts an index to a name and getSchemeIndex converts it back.
 */
package app.datastore.model;

import app.tables.Record;

public class ArchiveInfo {
    private static final String[] SCHEDULE_NAMES = {"Once", "24 hours", "3 days", "7 days", "14 days", "30 days"};

    private String archiveId;
    private String lastRun;
    private int maxArchives;
    private String scheme;
    private String sourceFolderDsId;
    private String status;
    private String workspace;


    ArchiveInfo(Record record) {
        this.archiveId = record.getString("archive_id");
        this.lastRun = record.getString("last_run");

        Long val = record.getLong("max_archives");
        // A missing max_archives field becomes 0.
        this.maxArchives = (val == null) ? 0 : val.intValue();

        this.scheme = record.getString("scheme");
        this.sourceFolderDsId = record.getString("source_folder_ds_id");
        this.status = record.getString("status");
        this.workspace = record.getString("workspace");
    }

    public ArchiveInfo(String folderDsId, int maxArchives, int scheme) {
        this.sourceFolderDsId = folderDsId;
        this.maxArchives = maxArchives;
        // An out-of-range index leaves the scheme null.
        this.scheme = scheduleName(scheme);
    }

    public static String scheduleName(int scheme) {
        // Valid indices are 0 to 5, matching SCHEDULE_NAMES. For example, 2 gives "3 days" and 6
        // gives null.
        if (scheme < 0 || scheme > 5) {
            return null;
        } else {
            return SCHEDULE_NAMES[scheme];
        }
    }


    public String getArchiveId() {
        return archiveId;
    }

    public String getLastRun() {
        // Shows "-" when no last run is recorded.
        return (lastRun == null) ? "-" : lastRun;
    }

    public int getMaxArchives() {
        return maxArchives;
    }

    public String getScheme() {
        return scheme;
    }

    public int getSchemeIndex()
    {
        for (int i = 0; i < SCHEDULE_NAMES.length; ++i) {
            if (SCHEDULE_NAMES[i].equals(scheme)) {
                return i;
            }
        }

        // Returns -1 when the scheme is null or is not one of the table names, such as an unknown
        // name read from a record.
        return -1;
    }

    public String getSourceFolderDsId() {
        return sourceFolderDsId;
    }

    public String getStatus() {
        return status;
    }

    public String getWorkspace() {
        return workspace;
    }

    public boolean isActive() {
        // The comparison ignores case. The public constructor leaves status null until setActive
        // is called, and a null status throws here.
        return status.toUpperCase().equals("ACTIVE");
    }

    public void setActive(boolean active) {
        // Writes uppercase values, so isActive reports back what was set here.
        status = (active) ? "ACTIVE" : "DISABLED";
    }

    public void setMaxArchives(int maxArchives) {
        this.maxArchives = maxArchives;
    }

    public void setScheme(int scheme) {
        this.scheme = scheduleName(scheme);
    }
}
