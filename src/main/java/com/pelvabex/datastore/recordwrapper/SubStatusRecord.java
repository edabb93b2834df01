/*
 * Wraps a subscription status record with the raw status, the trial days left and three boolean
 * flags. Flag getters turn a missing value into false, so callers get a plain boolean.
 */
package com.pelvabex.datastore.recordwrapper;

import com.pelvabex.record.Record;
import com.pelvabex.record.RecordException;
import com.pelvabex.record.UnsignedLong;

public class SubStatusRecord extends DatastoreObjectRecord {
	public static final String STATUS = "status";
	public static final String TRIAL_DAYS_LEFT = "trial_days_left";
	public static final String TRIAL_ENDING_DISMISSED_FIELD = "trial_ending_dismissed";
	public static final String SUB_ENDING_DISMISSED_FIELD = "sub_ending_dismissed";
	public static final String USER_VERIFIED = "user_verified";

	public SubStatusRecord(Record rec) {
		super(rec);
	}
	
	/**
	 * Returned as stored, with no mapping to named states.
	 */
	public final UnsignedLong getStatus() throws RecordException {
		return getUIntValue(STATUS);
	}
	
	/**
	 * May be null when the field is missing; the result is not unboxed here.
	 */
	public final Long getTrialDaysLeft() throws RecordException {
		return getIntValue(TRIAL_DAYS_LEFT);
	}
	
	/**
	 * Missing or null field counts as not dismissed; only a stored true returns true.
	 */
	public final boolean isTrialEndingDialogDismissed() throws RecordException {
		Boolean bRes = getBoolValue(TRIAL_ENDING_DISMISSED_FIELD);
		return bRes != null && bRes;
	}
	
	/**
	 * Passing null stores null, which later reads back as false.
	 */
	public final void setTrialEndingDialogDismissed(Boolean value) throws RecordException {
		setValue(TRIAL_ENDING_DISMISSED_FIELD, value);
	}

	public final boolean isSubEndingDialogDismissed() throws RecordException {
		Boolean bRes = getBoolValue(SUB_ENDING_DISMISSED_FIELD);
		return bRes != null && bRes;
	}
	
	public final void setSubEndingDialogDismissed(Boolean value) throws RecordException {
		setValue(SUB_ENDING_DISMISSED_FIELD, value);
	}

	/**
	 * Same null-to-false rule as the dismissal flags, written as an explicit branch.
	 */
	public boolean isUserVerified() throws RecordException{
		Boolean bRes = getBoolValue(USER_VERIFIED);
		if (bRes != null)
			return bRes;
		else
			return false;
	}
	
	/**
	 * Type chain applied to untyped records when they are wrapped.
	 */
	protected String getValidType() {
		return "ScSubscriptionStatus.ScDatastoreObject";
	}

	public DatastoreObjectRecord construct(Record rec) {
		return new SubStatusRecord(rec);
	}
	


}
