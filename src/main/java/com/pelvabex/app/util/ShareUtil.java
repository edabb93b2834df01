/*
 * Loosely validates email addresses and builds two request records for sharing a collection path:
 * an anonymous-permission update and a share-list add. Both savers read the current session from
 * SessionManager and stamp the record with its user id, local volume id and file counter. Each
 * record is tagged with one vector membership keyed as the membership name, a "$" and the share
 * path. With no listener the record is written through BBRecord.saveToDS; with a listener it goes
 * through the session's saveObject.
 */
package com.pelvabex.app.util;

import com.pelvabex.app.SessionManager;
import com.pelvabex.app.recordwrapper.BBRecord;
import com.pelvabex.datastore.recordwrapper.PermSetUpdateRequestRecord;
import com.pelvabex.datastore.recordwrapper.PermissionMapRecord;
import com.pelvabex.datastore.recordwrapper.RefVectorMembershipRecord;
import com.pelvabex.datastore.recordwrapper.ShareListAddRequestRecord;
import com.pelvabex.datastore.recordwrapper.VectorMembershipMapRecord;
import com.pelvabex.framework.PlatformUtil;
import com.pelvabex.framework.PlatformUtilFactory;
import com.pelvabex.net.Session;
import com.pelvabex.net.VolumeListener;
import com.pelvabex.record.Path;
import com.pelvabex.record.Record;
import com.pelvabex.record.RecordException;
import com.pelvabex.record.UnsignedLong;

import java.util.Vector;

/**
 * ShareUtil
 * 
 * Utilities for the Share workflow
 *
 */
public class ShareUtil {
    /**
     * Lower bound for emailMostlyValid; null, empty or shorter strings fail before any character
     * check.
     */
    public final static int MIN_VALID_EMAIL_LENGTH = 5;   // "a@b.c"

    /**
     * Check email address string follows format of XXX@YY.ZZ with no spaces at least
     */
    public static boolean emailMostlyValid(String email) {
        // Stays false unless every nested check passes, so any single failed check makes the
        // result false.
        boolean emailIsValid = false;
        PlatformUtil pu = PlatformUtilFactory.getPlatformUtil();
        if ((email != null) && (email.length() >= MIN_VALID_EMAIL_LENGTH)) {
            if (pu.validateCharactersInEmailString(email)) {
                if (email.indexOf(' ') == -1) {
                    // Does not have a space in the string
                    char firstChar = email.charAt(0);
                    if (Character.isDigit(firstChar) || pu.isCharacterLetter(firstChar)) {
                        // First character is a letter or digit
                        char lastChar = email.charAt(email.length()-1);
                        if (pu.isCharacterLetter(lastChar)) {
                            // Last character must be a letter
                            int atIndex = email.indexOf('@');
                            if (atIndex != -1) {
                                // The first and last '@' positions match only when the string
                                // holds exactly one '@'.
                                int atLastIndex = email.lastIndexOf('@');
                                if (atLastIndex == atIndex) {
                                    // Has exactly one '@'
                                    int dotIndex = email.lastIndexOf('.');
                                    if (dotIndex != -1) {
                                        if (dotIndex > (atIndex + 1)) {
                                            // At least one value (any value) in between '@' and '.'
                                            emailIsValid = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        return emailIsValid;
    }

    /**
     * Queues an access update for sharePath whose permission map sets only the anonymous entry;
     * RecordException from any setter or from the save is passed to the caller.
     */
    public static void saveAnonPermUpdateRequestObject(String sharePath, VolumeListener listener) throws RecordException {
        Session s = SessionManager.getInstance().getSession();
        PermSetUpdateRequestRecord pR = new PermSetUpdateRequestRecord(new Record());
        pR.buildObject("", s.getUserId(), s.getLocalVolumeId(), s.getFileCounter());
        Vector pathsVec = new Vector();
        pathsVec.addElement(new Path(sharePath));
        pR.setColPaths(pathsVec);
        pR.setStatusCode(new UnsignedLong(0x01L));
        pR.setStatusText("");
        RefVectorMembershipRecord refVecRec = new RefVectorMembershipRecord();
        refVecRec.setRank(new UnsignedLong(0L));
        refVecRec.setVMName("pending_access_updates");
        refVecRec.setVMPath(new Path(sharePath));
        VectorMembershipMapRecord vmRec = new VectorMembershipMapRecord();
        // For sharePath "/c/1" the key is "pending_access_updates$/c/1", which pairs the name on
        // the membership record with its path; the name matches
        // CollectionRecord.VM_PENDING_ACCESS_UPDATES.
        vmRec.addMembership("pending_access_updates$"+sharePath, refVecRec);
        pR.setVectorMembership(vmRec);
        // The permission set is nested inside a PermissionRecord, which is placed under the anon
        // slot of the map.
        PermissionMapRecord.PermissionSetRecord permSet = new PermissionMapRecord.PermissionSetRecord();
        permSet.setComments(new UnsignedLong(0x03L));
        permSet.setGallery(new UnsignedLong(0x01L));
        permSet.setShareList(new UnsignedLong(0x01L));
        PermissionMapRecord.PermissionRecord anonMapRec = new PermissionMapRecord.PermissionRecord();
        anonMapRec.setColPerms(new UnsignedLong(0x01L));
        anonMapRec.setMap(permSet);
        PermissionMapRecord permMap = new PermissionMapRecord();
        permMap.setAnon(anonMapRec);
        pR.setPermsetMap(permMap);
        // A null listener selects the datastore save; otherwise the session save is given the
        // listener.
        if (listener == null) {
            BBRecord.saveToDS(s, pR);
        } else {
            s.saveObject(pR, listener);
        }
    }

    /**
     * Queues a share of sharePath to the email recipient, with the default permission set, the
     * given message and sending of the email turned on.
     */
    public static void saveShareListRequestObject(String sharePath, String email, String msg, VolumeListener listener) throws RecordException {
        Session s = SessionManager.getInstance().getSession();
        ShareListAddRequestRecord sR = new ShareListAddRequestRecord();
        sR.buildObject("", s.getUserId(), s.getLocalVolumeId(), s.getFileCounter());
        Vector pathsVec = new Vector();
        pathsVec.addElement(new Path(sharePath));
        sR.setColPaths(pathsVec);
        sR.setEmailMessage(msg);
        sR.setDefaultPermset();
        sR.setRecipientName(email);
        sR.setSendEmail(Boolean.TRUE);
        sR.setStatusCode(new UnsignedLong(0x01L));
        sR.setStatusText("");
        RefVectorMembershipRecord refVecRec = new RefVectorMembershipRecord();
        refVecRec.setRank(new UnsignedLong(0L));
        refVecRec.setVMName("pending_shares");
        refVecRec.setVMPath(new Path(sharePath));
        VectorMembershipMapRecord vmRec = new VectorMembershipMapRecord();
        // Builds the key the same way as the access-update save, but under "pending_shares", the
        // value of CollectionRecord.VM_PENDING_SHARES.
        vmRec.addMembership("pending_shares$"+sharePath, refVecRec);
        sR.setVectorMembership(vmRec);
        if (listener == null) {
            BBRecord.saveToDS(s, sR);
        } else {
            s.saveObject(sR, listener);
        }
    }

}
