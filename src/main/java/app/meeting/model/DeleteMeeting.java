/*
 * A Gson-mapped response holding one int, read from the JSON key "deleted". Equality, hash and
 * string form all depend on that value alone.
 */
package app.meeting.model;

import com.google.gson.annotations.SerializedName;

public final class DeleteMeeting {

	/**
	 * Gson fills this private field by reflection. It stays 0 when the key is absent.
	 */
	@SerializedName("deleted")
	private int deleted;

	/////////////////////////////////////////////
	///////////////// GETTERS ///////////////////

	public final int getDeleted() {
		return this.deleted;
	}

	////////////////////////////////////////////
	///////////////// EQUALS ///////////////////

	@Override
	public boolean equals(Object other) {

		if (this == other) {
			return true;
		}

		if (!(other instanceof DeleteMeeting)) {
			return false;
		}

		DeleteMeeting that = (DeleteMeeting) other;

		// Compare the values
		if (this.deleted == that.deleted) {
			return true;
		}

		return false;
	}

	/////////////////////////////////////////////////
	///////////////// HASH CODE /////////////////////

	@Override
	public int hashCode() {
		// Returns the value itself, which stays consistent with equals. For example, deleted 3
		// hashes to 3.
		return deleted;
	}

	/////////////////////////////////////////////////
	///////////////// TO STRING /////////////////////

	@Override
	public String toString() {
		return "DeleteMeeting("
				+ "deleted=" + this.getDeleted()
				+ ")";
	}

}
