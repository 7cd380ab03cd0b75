/*
 * Builds and migrates the app's SQLite schema of six tables: timeline entries, contacts, spouse
 * links, photos, relationship texts and a one-row parameter table. SQLiteOpenHelper calls onCreate
 * when no database file exists and onUpgrade when the stored version is below DATABASE_VERSION.
 * onUpgrade picks its steps from oldVersion alone and runs them top to bottom, so a version 1
 * database passes through the tline, relationship, parameter and contact steps in that order. Each
 * contact rebuild renames the old table, creates the current layout, copies the shared columns and
 * then drops the renamed copy.
 */
package com.evveria.myfamily;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

//SQLiteOpenHelper class for building Sqlite database
// it contains 1 constructor and 2 overridden methods onCreate, onUpgrade
class DatabaseHelper extends SQLiteOpenHelper{
    private static final String  DATABASE_NAME     = "myfamily.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade with the stored version as
     * oldVersion; onUpgrade has branches for oldVersion 1 through 4, each ending at this layout.
     */
    private static final int    DATABASE_VERSION  = 5;

    DatabaseHelper(Context context) {                                     //constructor
        // A null factory gives default cursors; the file is opened, and onCreate or onUpgrade run,
        // only when a readable or writable database is first requested.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

//onCreate is mandatory as it forms the database when the database doesn't exist
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Timeline rows point at contacts only through the contactId column; no foreign key is
        // declared, so deleting a contact does not remove its rows.
        db.execSQL("create table tline(_id integer primary key autoincrement,contactId integer, tlineTimeMilli real default -2209017600000,tlineText text DEFAULT '',textColor text,textSize integer,textAlign integer,textBold boolean,textItalic boolean,tlinePhotoFileName text DEFAULT '')");  //create timeline table
        // This contact layout is repeated word for word in both onUpgrade rebuilds; all three
        // copies must change together, or fresh and upgraded installs end up with different
        // columns.
        db.execSQL("create table contact(_id integer primary key autoincrement,name text,siblingSeq integer DEFAULT 0,mumId real DEFAULT 0,hp text DEFAULT '',gender text,thumbnailFile text,wThumbnail text DEFAULT 'N',address text DEFAULT '',birth_date real default -9876987654321,death_date real default -9876987654321,remarks text DEFAULT '',wRemarks text DEFAULT 'N',rCode text DEFAULT '0000',show_age text DEFAULT 'Y',favorite text DEFAULT 'N',clockNum integer DEFAULT 2,musicPath text DEFAULT '',musicTitle text DEFAULT '');");    //create contact table

        // Keyed on wifeId, so each wife id appears at most once; ids here are stored as real,
        // unlike the integer _id of contact.
        db.execSQL("create table spouse(wifeId real primary key, wifeSeq integer DEFAULT 0, hubbyId real DEFAULT 0);");

        db.execSQL("create table photo(_id integer primary key autoincrement,contactId integer, photoSeq integer DEFAULT 0, photoPath text);");  //create photo album table

        db.execSQL("create table relationship(rCode text primary key,rEnText text, rCnText text, rMsText text);");  //table to store relationships

        db.execSQL("create table parameter(language text default '1',rChanged text default 'N',refId integer default 0,slideshowNum integer default 1,scale real default 1);");   //create table to store parameters

        // The parameter table has no key and gets exactly this one row; the columns left out take
        // their defaults, for example rChanged 'N', slideshowNum 1 and scale 1.
        db.execSQL("INSERT INTO parameter(language, refId) VALUES('1', 0)");  //default parameter row

    }
//onUpgrade method is called when the version number of database is changed
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

      // Below version 3 the timeline table is dropped and recreated empty, so any timeline rows
      // from those versions are lost.
      if (oldVersion <3){
          db.execSQL("DROP TABLE IF EXISTS tline");
          db.execSQL("create table tline(_id integer primary key autoincrement,contactId integer, tlineTimeMilli real default -2209017600000,tlineText text DEFAULT '',textColor text,textSize integer,textAlign integer,textBold boolean,textItalic boolean,tlinePhotoFileName text DEFAULT '')");  //create table
      }

     // Same version test as above; the relationship table is also recreated empty rather than
     // migrated.
     if(oldVersion <3){
         db.execSQL("DROP TABLE IF EXISTS relationship");    //old relationship table is deleted and recreated
         db.execSQL("create table relationship(rCode text primary key,rEnText text, rCnText text, rMsText text);");
     }

      // Only version 1 reaches this branch; versions 2 to 4 take the branch further down instead,
      // so no database is rebuilt twice.
      if (oldVersion == 1) {
          db.execSQL("DROP TABLE IF EXISTS parameter");

          db.execSQL("create table parameter(language text default '1',rChanged text default 'N',refId integer default 0,slideshowNum integer default 1,scale real default 1);");

          db.execSQL("INSERT INTO parameter(language, refId) VALUES('1', 0)");
          //rebuild contact table, copying the columns the old table has
          db.execSQL("ALTER TABLE contact RENAME TO oldContact");
          db.execSQL("create table contact(_id integer primary key autoincrement,name text,siblingSeq integer DEFAULT 0,mumId real DEFAULT 0,hp text DEFAULT '',gender text,thumbnailFile text,wThumbnail text DEFAULT 'N',address text DEFAULT '',birth_date real default -9876987654321,death_date real default -9876987654321,remarks text DEFAULT '',wRemarks text DEFAULT 'N',rCode text DEFAULT '0000',show_age text DEFAULT 'Y',favorite text DEFAULT 'N',clockNum integer DEFAULT 2,musicPath text DEFAULT '',musicTitle text DEFAULT '');");

          // The version 1 copy leaves out rCode, clockNum, musicPath and musicTitle, which then
          // take their defaults ('0000', 2, ''), as do death_date, remarks and wRemarks. Copying
          // _id keeps the links held in tline, photo and mumId valid.
          db.execSQL("INSERT INTO contact(_id, name, siblingSeq, mumId, hp, gender, thumbnailFile, wThumbnail, address, birth_date, show_age, favorite) " +
                     "SELECT _id, name, siblingSeq, mumId, hp, gender, thumbnailFile, wThumbnail, address, birth_date, show_age, favorite " +
                       "       FROM oldContact");

          // Any copied birth_date equal to the tline time default is rewritten to the contact
          // birth_date default; for example a row holding -2209017600000 becomes -9876987654321,
          // and other values stay as they are.
          db.execSQL("UPDATE contact SET birth_date = -9876987654321 WHERE birth_date = -2209017600000");

          // If any statement before this throws, SQLiteOpenHelper's transaction around onUpgrade
          // is rolled back and the stored version stays unchanged.
          db.execSQL("DROP TABLE oldContact");
      }

      // Versions 2 to 4 also copy rCode, clockNum, musicPath and musicTitle, so the old contact
      // table must already have them; death_date, remarks and wRemarks still take their defaults.
      if (oldVersion == 2 || oldVersion == 3 || oldVersion ==4) {
          //rebuild contact table, copying the columns the old table has
          db.execSQL("ALTER TABLE contact RENAME TO oldContact");

          db.execSQL("create table contact(_id integer primary key autoincrement,name text,siblingSeq integer DEFAULT 0,mumId real DEFAULT 0,hp text DEFAULT '',gender text,thumbnailFile text,wThumbnail text DEFAULT 'N',address text DEFAULT '',birth_date real default -9876987654321,death_date real default -9876987654321,remarks text DEFAULT '',wRemarks text DEFAULT 'N',rCode text DEFAULT '0000',show_age text DEFAULT 'Y',favorite text DEFAULT 'N',clockNum integer DEFAULT 2,musicPath text DEFAULT '',musicTitle text DEFAULT '');");

          db.execSQL("INSERT INTO contact(_id, name, siblingSeq, mumId, hp, gender, thumbnailFile, wThumbnail, address, birth_date, rCode, show_age, favorite, clockNum, musicPath, musicTitle) " +
                  "SELECT _id, name, siblingSeq, mumId, hp, gender, thumbnailFile, wThumbnail, address, birth_date, rCode, show_age, favorite, clockNum, musicPath, musicTitle " +
                  "FROM oldContact");

          db.execSQL("UPDATE contact SET birth_date = -9876987654321 WHERE birth_date = -2209017600000");

          db.execSQL("DROP TABLE oldContact");
      }
    }

}
