/*
 * Holds the table names, column names and SQL strings for the app's three SQLite tables: favourite
 * contacts, notification categories and timer info. Each table interface nests a Columns interface
 * and a Query interface. The CREATE_TABLE string in Query is built from the column constants, so
 * schema and query names stay in step. The open helper runs the CREATE_TABLE strings, while each
 * SELECT_ string is a WHERE-clause fragment with one ? placeholder for a bound argument.
 */
package com.renlerex.ditto.data;

class SQLDataConstants {
    public interface FavoriteContactsTable {
        String TABLE_NAME = "favorite_table";

        interface Columns {
            /**
             * INTEGER PRIMARY KEY AUTOINCREMENT gives each row a unique, increasing id that SQLite
             * does not reuse after a row is deleted.
             */
            String ID = "_id";
            String CONTACTS_PROVIDER_ID = "provider_id";
            String CONTACTS_PROVIDER_LOOKUP_ID = "provider_lookup_id";
            String CONTACT_DISPLAY_NAME = "display_name";
            String CONTACT_NUMBER = "contact_number";
            String CONTACT_EMAIL = "contact_email";
            /**
             * Stored as INTEGER with a default of -1, so a contact inserted without a vibration
             * type reads back as -1.
             */
            String CONTACT_VIBRATION_TYPE = "contact_vibration_type";
            String CONTACT_METADATA = "contact_metadata";
        }

        interface Query {
            String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME
                    + " ("
                    + Columns.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + Columns.CONTACTS_PROVIDER_ID + " TEXT, "
                    + Columns.CONTACTS_PROVIDER_LOOKUP_ID + " TEXT, "
                    + Columns.CONTACT_DISPLAY_NAME  + " TEXT, "
                    + Columns.CONTACT_NUMBER + " TEXT, "
                    + Columns.CONTACT_EMAIL + " TEXT, "
                    + Columns.CONTACT_VIBRATION_TYPE + " INTEGER DEFAULT -1, "
                    + Columns.CONTACT_METADATA + " TEXT"
                    + ");";

            /**
             * The column name is written out here instead of taken from Columns, so renaming it
             * means changing both places; the table prefix qualifies the column for the single
             * bound argument.
             */
            String SELECT_CONTACT_BY_LOOKUP_ID = TABLE_NAME + ".provider_lookup_id= ?";
        }

    }

    public interface NotificationCategoryTable {
        String TABLE_NAME = "notification_category_table";

        interface Columns {
            String ID = "_id";
            String NOTIFICATION_CATEGORY_TYPE = "notification_category_type";
            String NOTIFICATION_DEFAULT_VIB_TYPE = "notification_default_vibration";
            String NOTIFICATION_USER_SET_VIB_TYPE = "notification_user_set_vibration";
            /**
             * Records whether the category starts enabled, kept apart from the current flag below;
             * SQLite has no boolean type, so both are INTEGER.
             */
            String NOTIFICATION_ENABLED_DEF_STATE = "notification_enabled_by_default_on_install";
            String NOTIFICATION_ENABLED = "notification_enabled";
            String NOTIFICATION_EXTRA = "notification_extra_data";
        }

        interface Query {
            String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME
                    + " ("
                    + Columns.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + Columns.NOTIFICATION_CATEGORY_TYPE + " INTEGER, "
                    + Columns.NOTIFICATION_DEFAULT_VIB_TYPE + " INTEGER, "
                    + Columns.NOTIFICATION_USER_SET_VIB_TYPE + " INTEGER, "
                    + Columns.NOTIFICATION_ENABLED_DEF_STATE  + " INTEGER, "
                    + Columns.NOTIFICATION_ENABLED + " INTEGER, "
                    + Columns.NOTIFICATION_EXTRA + " TEXT"
                    + ");";

            /**
             * Like the favourites clause, this spells out the column name literally and takes one
             * bound category value.
             */
            String SELECT_NOTIFICATION_BY_CATEGORY = TABLE_NAME + ".notification_category_type= ?";
        }

    }

    public interface TimerInfoTable {
        String TABLE_NAME = "timer_info_table";

        interface Columns {
            String ID = "_id";
            String TIMER_TYPE = "timer_type";
            String TIMER_START_TIME = "timer_start_time";
            String TIMER_EXPIRY_TIME = "timer_expiry_time";
            String TIMER_METADATA = "timer_metadata";
            /**
             * The version 4 migration in the open helper adds this column to existing databases
             * with the same INTEGER DEFAULT 0 type, so fresh and upgraded tables end up with
             * matching definitions.
             */
            String TIMER_SNOOZE_TIME = "timer_snooze_time";
        }

        interface Query {
            String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME
                    + " ("
                    + Columns.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + Columns.TIMER_TYPE + " INTEGER, "
                    + Columns.TIMER_START_TIME + " INTEGER, "
                    + Columns.TIMER_EXPIRY_TIME + " INTEGER, "
                    + Columns.TIMER_METADATA + " TEXT, "
                    + Columns.TIMER_SNOOZE_TIME + " INTEGER DEFAULT 0"
                    + ");";
            /**
             * Matches rows by timer_type; like the other SELECT_ clauses, it names the column
             * literally rather than through Columns.
             */
            String SELECT_TIMER_BY_TIMER_TYPE = TABLE_NAME + ".timer_type= ?";
        }

    }

}
