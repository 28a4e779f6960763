/*
 * Names shared by GenericMessageDAO and GenericMessageSchema, so that both address the same table
 * and columns.
 */
package it.garnotix.self_db.dao.generic_message;

class GenericMessageEntry {

    static final String TABLE_NAME = "generic_message";

    static final String PRIMARY_KEY_COLUMN_NAME = "primary_key";

    static final String MESSAGE_ID_COLUMN_NAME = "message_id";
}
