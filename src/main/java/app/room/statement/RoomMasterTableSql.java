/*
 * Builds the SQL that stores a schema identity hash in room_master_table under the fixed id 42.
 */
package app.room.statement;

public class RoomMasterTableSql {

	public static String buildMasterTableInsert(String identityHash) {
		return "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '" + identityHash + "')";
	}
}
