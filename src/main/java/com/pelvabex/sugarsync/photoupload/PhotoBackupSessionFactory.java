/*
 * Builds a PhotoBackupSessionImpl from Params. A null name becomes "DEFAULT", and a null id is
 * replaced by a generated one when the session starts.
 */
package com.pelvabex.sugarsync.photoupload;

public class PhotoBackupSessionFactory {
    
    public static class Params {
        public String name;
        public String id;
    }
    
    public static PhotoBackupSession createSession(Params p) {
        PhotoBackupSessionImpl pbs = new PhotoBackupSessionImpl(p.name);
        pbs.setId(p.id);
        return pbs;
    }
}
