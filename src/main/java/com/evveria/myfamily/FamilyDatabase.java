/*
 * Reads and writes a family-tree SQLite database for the app: contacts linked to their mother
 * through mumId and ordered among siblings by siblingSeq, spouse rows pairing wifeId with hubbyId
 * in wifeSeq order, photos, timeline entries (tline), relationship texts joined to contacts by
 * rCode, and settings in the parameter table. The handle comes from DatabaseHelper and is only set
 * by open, so open must run before any other call. List queries hand back cursors already moved to
 * their first row, and the caller must close them; scalar getters close their own cursors. Ids are
 * spliced into SQL as numbers, search names pass through escapeQuotes, and queryFirstId binds its
 * arguments instead.
 */
package com.evveria.myfamily;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Contains all the operations accessing the Family Database.
 */

public class FamilyDatabase {

    // Database fields
    private SQLiteDatabase db;
    /**
     * The helper owns the connection; db, the handle every query uses, stays null until open
     * assigns it, so any method called before open fails on a null handle.
     */
    private DatabaseHelper dbHelper;

    /**
     * Only builds the helper; no database is opened here, so open must follow before any query or
     * update.
     */
    public FamilyDatabase(Context context) {
        dbHelper = new DatabaseHelper(context);
    }

    public void open() {
        // One writable handle serves reads and writes alike, so every method shares this single
        // connection.
        db = dbHelper.getWritableDatabase();
    }

    public void close() {
        // Closes through the helper while db keeps its reference, so open has to run again before
        // any further call.
        dbHelper.close();
    }

    // doubles single quotes so that a search text can be placed inside an SQL string literal
    private static String escapeQuotes(String text) {
        // Doubling lets a LIKE pattern such as '%O'Neil%' become '%O''Neil%' and stay one literal;
        // a null text becomes the four letters null through String.valueOf.
        return String.valueOf(text).replace("'", "''");
    }

    // time of the timeline entry in milliseconds
    long getTlineTimeMilli(long tlineRow) { 
        // The row id is appended as a plain number, so the WHERE clause matches at most one
        // timeline row.
        String queryString = "SELECT tlineTimeMilli FROM tline " +
                             "WHERE _id = " + tlineRow;
        long tlineTimeMilli = 0;
        Cursor cursor = db.rawQuery(queryString, null);
        // A cursor with no rows reports isAfterLast as true, so a missing row leaves the result at
        // 0 instead of reading column 0.
        if (!cursor.isAfterLast()) {
            cursor.moveToFirst();
            tlineTimeMilli = cursor.getLong(0);
        }
        cursor.close();
        return tlineTimeMilli;
    }

    // update the time of the timeline entry in milliseconds
    void setTlineTimeMilli(long tlineRow, long tlineTimeMilli) { 
        ContentValues args = new ContentValues();
        args.put("tlineTimeMilli", tlineTimeMilli);
        // An id with no row updates nothing and raises no error.
        db.update("tline", args, "_id = " + tlineRow, null);
    }

    // get photo name of a timeline entry
    String getTlinePhotoFileName(long tlineRow) { 
        String queryString = "SELECT tlinePhotoFileName FROM tline" +
                " WHERE _id = " + tlineRow;

        // Stays the empty string when no timeline row has this id.
        String tlinePhotoFileName = "";
        Cursor cursor = db.rawQuery(queryString, null);
        if (!cursor.isAfterLast()) {
            cursor.moveToFirst();
            tlinePhotoFileName = cursor.getString(0);
        }
        cursor.close();
        return tlinePhotoFileName;
    }

    void deleteTline(long tlineRow) {
        db.delete("tline", "_id=" + tlineRow, null);
    }

    // retrieve filenames of tlines to be cleared
    Cursor queryTlinePhotoFileNames(long contactId) {
        // Rows with an empty file name are skipped, so only entries that carry a photo come back;
        // read these names before deleteTlinesByContact, since the rows are gone afterwards.
        String selectQuery = "SELECT tlinePhotoFileName FROM tline " +
                "WHERE tlinePhotoFileName <> '' AND contactId = " + contactId;
        return db.rawQuery(selectQuery, null);
    }

    void deleteTlinesByContact(long contactId) {
        db.delete("tline", "contactId=" + contactId, null);
    }

    boolean hasTlines(long contactId) {
        String queryString = "SELECT _id FROM tline WHERE contactId =" + contactId;
        Cursor cursor = db.rawQuery(queryString, null);
        // Any row at all for the contact makes this true; the ids themselves are never read.
        boolean hasTline = cursor.getCount() > 0;
        cursor.close();
        return hasTline;
    }

    boolean hasMultipleTlines(long contactId) {
        String queryString = "SELECT _id FROM tline WHERE contactId =" + contactId;
        Cursor cursor = db.rawQuery(queryString, null);
        // Needs at least two rows: one entry gives false, two or more give true.
        boolean hasMultipleTlines = cursor.getCount() > 1;
        cursor.close();
        return hasMultipleTlines;
    }

    void insertTline(long contactId,
                     long tlineTimeMilli,
                     String tlineText,
                     String textColor,
                     int textSize,
                     int textAlign,
                     boolean textBold,
                     boolean textItalic,
                     String tlinePhotoFileName) {
        // No _id is supplied, so SQLite assigns the new row id; the style fields and photo name go
        // in exactly as passed.
        ContentValues args = new ContentValues();
        args.put("contactId", contactId);
        args.put("tlineTimeMilli", tlineTimeMilli);
        args.put("tlineText", tlineText);
        args.put("textColor", textColor);
        args.put("textSize", textSize);
        args.put("textAlign", textAlign);
        args.put("textBold", textBold);
        args.put("textItalic", textItalic);
        args.put("tlinePhotoFileName", tlinePhotoFileName);
        db.insert("tline", null, args);
    }

    void updateTline(long tlineRow,
                     long tlineTimeMilli,
                     String tlineText,
                     String textColor,
                     int textSize,
                     int textAlign,
                     boolean textBold,
                     boolean textItalic,
                     String tlinePhotoFileName) {
        // contactId is not among the updated values, so an entry always stays with the contact it
        // was inserted for.
        ContentValues args = new ContentValues();
        args.put("tlineTimeMilli", tlineTimeMilli);
        args.put("tlineText", tlineText);
        args.put("textColor", textColor);
        args.put("textSize", textSize);
        args.put("textAlign", textAlign);
        args.put("textBold", textBold);
        args.put("textItalic", textItalic);
        args.put("tlinePhotoFileName", tlinePhotoFileName);
        db.update("tline", args, "_id = " + tlineRow, null);
    }

    // order: To order the timeline so that the latest entry appears last (orderUp) or first.
    Cursor queryTlines(long contactId, boolean orderUp) {
        // orderUp true gives ASC, so the oldest time comes first and the latest last; false gives
        // DESC, latest first.
        String order = orderUp ? "ASC" : "DESC";
        String selectQuery = "SELECT _id, tlineTimeMilli, tlineText," +
                                " textColor, textSize, textAlign, textBold," +
                                " textItalic, tlinePhotoFileName FROM tline " +
                "WHERE contactId = " + contactId +
                " ORDER By tlineTimeMilli " + order;
        Cursor cursor = db.rawQuery(selectQuery, null);
        // Moving to the first row lets the caller read straight away; on no rows the cursor simply
        // sits after the last.
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    Cursor queryTline(long tlineRow) {
        // Columns come back as tlineTimeMilli at index 0 through tlinePhotoFileName at index 7;
        // SQLite matches _Id to _id because column names ignore case.
        String selectQuery = "SELECT tlineTimeMilli, tlineText," +
                " textColor, textSize, textAlign, textBold," +
                " textItalic, tlinePhotoFileName FROM tline " +
                "WHERE _Id = " + tlineRow;
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    long insertContact(
            long mumId,
            String thumbnailFile,
            String gender,
            String name,
            String hp,
            String address,
            long birthDate,
            long deathDate,
            String show_age,
            String favourite) {

        ContentValues args = new ContentValues();
        // A new contact starts with siblingSeq 0 and wThumbnail N; setSiblingSeq and markThumbnail
        // change these later.
        args.put("siblingSeq", 0);
        args.put("mumId", mumId);

        args.put("thumbnailFile", thumbnailFile);
        args.put("wThumbnail", "N");

        args.put("gender", gender);
        args.put("name", name);
        args.put("hp", hp);
        args.put("address", address);

        args.put("birth_date", birthDate);
        args.put("death_date", deathDate);

        args.put("show_age", show_age);

        args.put("favorite", favourite);

        // SQLiteDatabase.insert returns the new row id, or -1 when the insert fails.
        long newContactId = db.insert("contact", null, args);
        return newContactId;
    }

    /**
     * Nothing stops a husband from having several rows here; wifeSeq is not set, and setWifeSeq
     * orders the wives afterwards.
     */
    void insertSpouse(long wifeId, long hubbyId) {
        ContentValues args = new ContentValues();
        args.put("wifeId", wifeId);
        args.put("hubbyId", hubbyId);
        db.insert("spouse", null, args);
    }

    void deleteContact(long contactId) {
        // Only the contact row goes; its timeline, photos, spouse links and children's mumId are
        // handled by the other delete and detach methods.
        db.delete("contact", "_id=" + contactId, null);
    }

    void deletePhoto(long photoRow) {
        db.delete("photo", "_id=" + photoRow, null);
    }

    void deletePhotosByContact(long contactId) {
        db.delete("photo", "contactId=" + contactId, null);
    }

    String getContactName(long contactId) {
        String contactname = "";
        // Returns the empty string when no contact has this id.
        Cursor cursor = db.query("contact", new String[]{"name"}, "_id = " + contactId,
                null, null, null, null);
        cursor.moveToFirst();
        if (!cursor.isAfterLast()) {
            contactname = cursor.getString(0);
        }
        cursor.close();
        return contactname;
    }

    Cursor queryPhotos(long contactId) {
        // Photos come back in photoSeq order with _id at index 0 and photoPath at index 1; the
        // caller closes the cursor.
        String selectQuery = "SELECT _id, photoPath FROM photo WHERE contactId =" + contactId +
                " ORDER BY photoSeq ";
        return db.rawQuery(selectQuery, null);
    }

    boolean hasPhotos(long contactId) {
        String[] columnsToReturn = {"contactId"};

        Cursor cursor = db.query("photo", columnsToReturn, "contactId = " + contactId,
                null, null, null, null);
        // The selected column is never read; only the row count matters.
        boolean hasPhotos = cursor.getCount() > 0;
        cursor.close();
        return hasPhotos;
    }

    void insertPhoto(long contactId, String photoPath) {
        int photoSeq;
        // MAX runs over every photo of every contact, so photoSeq grows across the whole table: a
        // largest value of 4 makes the new photo 5.
        String photoQueryString = "SELECT MAX(photoSeq) FROM photo";
        Cursor photoQueryCursor = db.rawQuery(photoQueryString, null);
        // An aggregate always yields one row, so moveToFirst succeeds even on an empty table; MAX
        // is then NULL, getInt reads it as 0, and the first photo gets 1.
        if (photoQueryCursor.moveToFirst()) {
            photoSeq = photoQueryCursor.getInt(0) + 1;
        } else {
            photoSeq = 1;
        }
        photoQueryCursor.close();

        ContentValues args = new ContentValues();

        args.put("contactId", contactId);
        args.put("photoPath", photoPath);
        args.put("photoSeq", photoSeq);

        db.insert("photo", null, args);
    }

    // returns 0 if no wife
    long getWifeId(long hubbyId) {
        // remember that there can be many wives
        // here only the first one (by wifeSeq) is returned
        Cursor cursor = db.query("spouse", new String[]{"wifeId"},
                "hubbyId = " + hubbyId, null, null, null, "wifeSeq");
        // With no matching spouse row the cursor is after the last once moved to first, which is
        // how 0 is returned.
        cursor.moveToFirst();
        long wifeRow = cursor.isAfterLast() ? 0 : cursor.getLong(0);
        cursor.close();
        return wifeRow;
    }

    // returns 0 if no hubby
    long getHubbyId(long wifeId) {
        long hubbyId;
        // No ordering is given, so with several husbands for one wife the first row SQLite returns
        // is used.
        Cursor cursor = db.query("spouse", new String[]{"hubbyId"}, "wifeId = " + wifeId, null, null, null, null);
        cursor.moveToFirst();
        hubbyId = cursor.isAfterLast() ? 0 : cursor.getLong(0);
        cursor.close();
        return hubbyId;
    }

    long getMumId(long contactId) {
        long mumId;
        // Needs an existing contact: with no row the cursor cannot move to a first row and getLong
        // throws.
        Cursor cursor = db.query("contact", new String[]{"mumId"}, "_id = " + contactId, null, null, null, null);
        cursor.moveToFirst();
        mumId = cursor.getLong(0);
        cursor.close();
        return mumId;
    }

    String getHp(long contactId) {
        String contactHp;
        Cursor cursor = db.query("contact", new String[]{"hp"}, "_id = " + contactId, null, null, null, null);
        cursor.moveToFirst();
        // A NULL hp column is turned into the empty string; a missing contact row makes getString
        // throw.
        contactHp = cursor.getString(0) != null ? cursor.getString(0) : "";
        cursor.close();
        return contactHp;
    }

    int countRelationships() {
        int howMany = 0;
        // The count is only taken when a first row exists, so an empty relationship table yields
        // 0.
        Cursor cursor = db.query("relationship", new String[]{"rCode"}, null, null, null, null, null);
        cursor.moveToFirst();
        if (!cursor.isAfterLast()) {
            howMany = cursor.getCount();
        }
        cursor.close();
        return howMany;
    }

    float getScale() {
        // Reads the first parameter row; the table must hold a row, or getFloat throws.
        String queryString = "SELECT scale FROM parameter";
        Cursor cursor = db.rawQuery(queryString, null);
        cursor.moveToFirst();
        float scale = cursor.getFloat(0);
        cursor.close();
        return scale;
    }

    void setScale(float scale) {
        ContentValues args = new ContentValues();
        args.put("scale", scale);
        // A null WHERE clause updates every row of parameter, while the getters read only the
        // first.
        db.update("parameter", args, null, null);
    }

    /**
     * Each language's text sits in its own column; queries pick one of them through their
     * textColumn argument.
     */
    void insertRelationship(String rCode, String rCnText, String rEnText, String rMsText) {
        ContentValues args = new ContentValues();
        args.put("rCode", rCode);
        args.put("rCnText", rCnText);
        args.put("rEnText", rEnText);
        args.put("rMsText", rMsText);

        db.insert("relationship", null, args);
    }

    int countContacts() {
        int howMany = 0;
        // Same counting pattern as countRelationships: 0 on an empty contact table, otherwise the
        // row count.
        Cursor cursor = db.query("contact", new String[]{"_id"}, null, null, null, null, null);
        cursor.moveToFirst();
        if (!cursor.isAfterLast()) {
            howMany = cursor.getCount();
        }
        cursor.close();
        return howMany;
    }

    String getThumbnailFile(long contactId) {
        String thumbnailFile = "";
        Cursor cursor = db.query("contact", new String[]{"thumbnailFile"}, "_id = " + contactId,
                null, null, null, null);
        cursor.moveToFirst();
        if (!cursor.isAfterLast()) {
            // A NULL thumbnailFile becomes the empty string, as does a missing contact.
            thumbnailFile = cursor.getString(0) != null ? cursor.getString(0) : "";
        }
        cursor.close();
        return thumbnailFile;
    }

    // returns 0 if no wife
    long getFirstWifeId(long hubbyId) {
        long wifeId;
        // Same query as getWifeId: the wife with the lowest wifeSeq, or 0 when the husband has
        // none.
        Cursor cursor = db.query("spouse", new String[]{"wifeId"},
                "hubbyId = " + hubbyId, null, null, null, "wifeSeq");
        cursor.moveToFirst();
        wifeId = cursor.isAfterLast() ? 0 : cursor.getLong(0);
        cursor.close();
        return wifeId;
    }

    boolean hasChildren(long contactId) {
        // Children are the contacts whose mumId equals this id, so true means at least one such
        // row.
        Cursor cursor = db.query("contact", new String[]{"_id"}, "mumId = " + contactId,
                null, null, null, null);
        boolean hasChildren = cursor.getCount() > 0;
        cursor.close();
        return hasChildren;
    }

    void deletePhotoById(long photoId) {
        // Same delete as deletePhoto: one photo row by its _id.
        db.delete("photo", "_id=" + photoId, null);
    }

    void deleteSpouseByWife(long wifeRow) {
        // Removes every spouse row in which this contact is the wife, whatever the husband.
        db.delete("spouse", "wifeId=" + wifeRow, null);
    }

    void deleteSpouse(long wifeId, long hubbyId) {
        // Both ids must match, so only that one pairing is removed and other marriages of either
        // side stay.
        db.delete("spouse", "wifeId=" + wifeId + " AND hubbyId=" + hubbyId, null);
    }

    // detaches the children of the contact and removes all of its spouse links
    void detachContact(long contactId) {
        ContentValues args = new ContentValues();
        // Children of the contact get mumId 0, which the root queries treat as having no mother.
        args.put("mumId", 0);
        db.update("contact", args, "mumId=" + contactId, null);

        // The contact may appear as wife or as husband, so both columns are matched; the contact
        // row itself stays.
        db.delete("spouse", "wifeId=" + contactId + " OR hubbyId=" + contactId, null);
    }

    void clearMum(long contactId) {
        ContentValues args = new ContentValues();
        args.put("mumId", 0);
        // mumId 0 makes this contact a root for queryRootMales and queryRootFemales.
        db.update("contact", args, "_id = " + contactId, null);
    }

    void resetRCodes() {
        ContentValues args = new ContentValues();
        // With no WHERE clause every contact gets rCode 0000, so setRCode is needed afterwards to
        // mark individual contacts.
        args.put("rCode", "0000");
        db.update("contact", args, null, null);
    }

    void clearThumbnail(long contactId) {
        ContentValues args = new ContentValues();
        // Only the flag returns to N; thumbnailFile keeps its value, and queryThumbnailFiles stops
        // listing it.
        args.put("wThumbnail", "N");
        db.update("contact", args, "_id = " + contactId, null);
    }

    void setPhotoSeq(long photoId, int photoSeq) {
        ContentValues args = new ContentValues();
        args.put("photoSeq", photoSeq);
        // Overwrites the position that queryPhotos and queryPhotoPaths sort by.
        db.update("photo", args, "_id = " + photoId, null);
    }

    void setRCode(String rCode, long contactId) {
        ContentValues args = new ContentValues();
        args.put("rCode", rCode);
        // The code is joined to relationship.rCode by the list queries, which then show that
        // relationship's text.
        db.update("contact", args, "_id = " + contactId, null);
    }

    void updateContact(
            String name,
            String hp,
            long birth_date,
            long death_date,
            String address,
            String showAge,
            String favourite,
            long contactId) {

        // gender, mumId, siblingSeq, the thumbnail and the remarks are not part of this update and
        // keep their values.
        ContentValues args = new ContentValues();

        args.put("name", name);
        args.put("hp", hp);
        args.put("birth_date", birth_date);
        args.put("death_date", death_date);
        args.put("address", address);
        args.put("show_age", showAge);
        args.put("favorite", favourite);

        db.update("contact", args, "_id = " + contactId, null);
    }

    void setMumAndSiblingSeq(long mumId, long contactId) {
        ContentValues args = new ContentValues();
        args.put("mumId", mumId);
        args.put("siblingSeq", 0); // first by default but can be reset later
        db.update("contact", args, "_id = " + contactId, null);
    }

    void setWifeSeq(long wifeId, int wifeSeq) {
        ContentValues args = new ContentValues();
        args.put("wifeSeq", wifeSeq);
        // Matches by wife only, so every spouse row of this wife takes the same wifeSeq.
        db.update("spouse", args, "wifeId = " + wifeId, null);
    }
    
    void setFavorite(String favouriteStatus, Long contactId) {
    	ContentValues args = new ContentValues();
    	args.put("favorite", favouriteStatus);
        // A null contactId is spliced as the word null, and _id = null matches no row in SQL, so
        // nothing is updated.
        db.update("contact", args, "_id = " + contactId, null);
    }

    void setSiblingSeq(long contactId, int siblingSeq) {
        ContentValues args = new ContentValues();
        args.put("siblingSeq", siblingSeq);
        // Extra spaces inside the WHERE clause do not change the match.
        db.update("contact", args, "_id  = " + contactId, null);
    }

    void markThumbnail(long contactId) {
        ContentValues args = new ContentValues();
        // Y is the value queryThumbnailFiles filters on.
        args.put("wThumbnail", "Y");
        db.update("contact", args, "_id = " + contactId, null);
    }

    Cursor queryContactDetails(long contactId) {
        // Columns come back as name, hp, gender, wThumbnail, thumbnailFile and wRemarks at indexes
        // 0 to 5.
        String selectQuery = "SELECT name, hp, gender, wThumbnail," +
                "thumbnailFile, wRemarks FROM contact " +
                "WHERE _id = " + contactId;

        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor != null)
            cursor.moveToFirst();
        return cursor;
    }

    Cursor queryPhotoPaths(long contactId) {
        // Same rows and order as queryPhotos; the trailing semicolon ends the single statement.
        String selectQuery = "SELECT _id, photoPath FROM photo " +
                "WHERE contactId = " + contactId + " ORDER By photoSeq;";
        return db.rawQuery(selectQuery, null);
    }

    // used when selecting paternal root for male
    Cursor queryRootMales(long contactId, String textColumn) {
        // textColumn is spliced in as a column name and lands at index 7, with death_date at 8;
        // the LEFT JOIN keeps contacts without a matching rCode, whose text then reads as NULL.
        String selectQuery = "SELECT _id, show_age, gender, wThumbnail, birth_date, thumbnailFile, name, " +
                textColumn + ", " +
                "death_date FROM " +
                     "contact LEFT JOIN relationship " +
                          "ON contact.rCode = relationship.rCode " +
                "WHERE mumId = 0 AND " +
                "_id <> " + contactId + " AND gender = 'M' ORDER By name";
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor != null)
            cursor.moveToFirst();
        return cursor;
    }

    // here used with name
    Cursor queryRootMalesByName(long contactId, String name, String textColumn) {
        // A name of an shows men whose name contains an anywhere, such as Dan or Ann-Marie's
        // brother; LIKE in SQLite ignores ASCII case.
        String selectQuery = "SELECT _id, show_age, gender, wThumbnail, birth_date, thumbnailFile, name, " +
                textColumn + ", " +
                "death_date FROM " +
                     "contact LEFT JOIN relationship " +
                          "ON contact.rCode = relationship.rCode " +
                "WHERE mumId = 0 AND " +
                     "_id <> " + contactId + " AND gender = 'M'" +
                     "  AND name like '%" + escapeQuotes(name) + "%' ORDER By name";
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor != null)
            cursor.moveToFirst();
        return cursor;
    }

    Cursor queryRootFemales(long contactId, String textColumn) {
        // Mirror of queryRootMales for women: roots with mumId 0, the contact itself left out,
        // sorted by name.
        String selectQuery = "SELECT _id, show_age, gender, wThumbnail, birth_date, thumbnailFile, name, " +
                textColumn + ", " +
                "death_date FROM " +
                    "contact LEFT JOIN relationship " +
                         "ON contact.rCode = relationship.rCode " +
                "WHERE mumId = 0 AND " +
                    "_id <> " + contactId + " AND gender = 'F'" +
                    " ORDER By name";
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor != null)
            cursor.moveToFirst();
        return cursor;
    }

    Cursor queryRootFemalesByName(long contactId, String name, String textColumn) {
        // Adds the same contains-name filter as queryRootMalesByName to the female root list.
        String selectQuery = "SELECT _id, show_age, gender, wThumbnail, birth_date, thumbnailFile, name, " +
                textColumn + ", " +
                "death_date FROM " +
                     "contact LEFT JOIN relationship " +
                          "ON contact.rCode = relationship.rCode " +
                "WHERE mumId = 0 AND " +
                     "_id <> " + contactId + " AND gender = 'F' AND name like '%" + escapeQuotes(name) + "%'" +
                     " ORDER By name";
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor != null)
            cursor.moveToFirst();
        return cursor;
    }

    // females without a husband, excluding the contact and its children when contactId != 0
    Cursor queryFemaleSpouseCandidates(long contactId, String textColumn) {
        Cursor cursor;
        // A contactId of 0 means there is no contact to exclude, so the second query drops both
        // exclusions.
        if (contactId != 0) {
            // The LEFT JOIN on wifeId gives NULL spouse columns for a woman with no spouse row as
            // wife, so wifeId IS NULL keeps exactly the unmarried ones; the contact and its
            // children are then removed.
            String selectQuery = "SELECT _id, show_age, gender, wThumbnail, birth_date, thumbnailFile, name, " +
                    textColumn + ", " +
                    "death_date FROM " +
                         "contact LEFT JOIN spouse " +
                              "ON _id =  wifeId " +
                         "LEFT JOIN relationship " +
                              "ON contact.rCode = relationship.rCode " +
                    "WHERE gender = 'F' AND wifeId IS NULL" +
                         " AND  _id <> " + contactId +
                         " AND mumId <> " + contactId +
                         " ORDER By name";
            cursor = db.rawQuery(selectQuery, null);
        } else {
            // Same unmarried-women query without any exclusion, used when contactId is 0.
            String selectQuery = "SELECT _id, show_age, gender, wThumbnail, birth_date, thumbnailFile, name, " +
                    textColumn + ", " +
                    "death_date FROM " +
                      "contact LEFT JOIN spouse " +
                            "ON _id =  wifeId " +
                            "LEFT JOIN relationship " +
                            "ON contact.rCode = relationship.rCode " +
                    "WHERE gender = 'F' AND wifeId IS NULL" +
                    " ORDER By name";
            cursor = db.rawQuery(selectQuery, null);
        }
        if (cursor != null)
            cursor.moveToFirst();
        return cursor;
    }

    Cursor queryFemaleSpouseCandidatesByName(long contactId, String name, String textColumn) {
        String selectQuery;
        Cursor cursor;
        if (contactId != 0) {
            // Combines the candidate filter of queryFemaleSpouseCandidates with the contains-name
            // match.
            selectQuery = "SELECT _id, show_age, gender, wThumbnail, birth_date, thumbnailFile, name, " +
                    textColumn + ", " +
                    "death_date FROM " +
                         "contact LEFT JOIN spouse " +
                              "ON _id =  wifeId " +
                              "LEFT JOIN relationship " +
                              "ON contact.rCode = relationship.rCode " +
                    "WHERE gender = 'F' AND wifeId IS NULL" +
                         " AND _id <> " + contactId +
                         " AND mumId <> " + contactId +
                         " AND name like '%" + escapeQuotes(name) + "%' ORDER By name";
            cursor = db.rawQuery(selectQuery, null);
        } else {
            // contactId 0: unmarried women filtered by name only.
            selectQuery = "SELECT _id, show_age, gender, wThumbnail, birth_date, thumbnailFile, name, " +
                    textColumn + ", " +
                    "death_date FROM " +
                         "contact LEFT JOIN spouse " +
                              "ON _id =  wifeId " +
                              "LEFT JOIN relationship " +
                               "ON contact.rCode = relationship.rCode " +
                    "WHERE gender = 'F' AND wifeId IS NULL" +
                        "  AND name like '%" + escapeQuotes(name) + "%' ORDER By name";
            cursor = db.rawQuery(selectQuery, null);
        }

        if (cursor != null)
            cursor.moveToFirst();
        return cursor;
    }

    /**
     * Unmarried women, leaving out the children of dadsMumId and of mumId. dadsMumId 0 means the
     * dad has no mother set, so only the children of mumId are excluded. dadsMumId itself is not
     * excluded here.
     */
    Cursor queryFemaleWithoutSpouse(long dadsMumId, long mumId, String textColumn) {

        // case dadsMumId == 0: the dad has no mother set
        Cursor cursor;
        String selectQuery;

        if (dadsMumId != 0) {
            // With dadsMumId 12 and mumId 3, women whose mother is 12 or 3 are left out, along
            // with any woman who already has a spouse row as wife.
            selectQuery = "SELECT _id, show_age, gender, wThumbnail, birth_date, thumbnailFile, name, "

                    + textColumn + ", " +
                    "death_date FROM " +
                            "contact LEFT JOIN spouse " +
                           "ON _id = wifeID " +
                            "LEFT JOIN relationship " +
                            "ON contact.rCode = relationship.rCode " +
                        "WHERE gender = 'F' " +
                               "AND wifeId IS NULL " +
                               "AND mumId <> " + dadsMumId +
                               " AND mumId <> " + mumId +
                    " ORDER By name";
            cursor = db.rawQuery(selectQuery, null);
        } else {
            // Only the children of mumId are left out; a mumId of 0 here would also drop every
            // root woman, since roots carry mumId 0.
            selectQuery = "SELECT _id, show_age, gender, wThumbnail, birth_date, thumbnailFile, name, " +
                    textColumn + ", "  +
                    "death_date FROM " +
                            "contact LEFT JOIN spouse " +
                          "ON _id = wifeID " +
                            "LEFT JOIN relationship " +
                            "ON contact.rCode = relationship.rCode " +
                        "WHERE gender = 'F' AND wifeId IS NULL " +
                               "AND mumId <> " + mumId +
                    " ORDER By name";
            cursor = db.rawQuery(selectQuery, null);
        }
        if (cursor != null)
            cursor.moveToFirst();
        return cursor;
    }

    // name option provided
    // gender specific and no spouse
    Cursor queryFemaleWithoutSpouseByName(long dadsMumId, long mumId, String name, String textColumn) {
        Cursor cursor;
        String selectQuery;

        if (dadsMumId != 0) {
            // Same as the dadsMumId branch of queryFemaleWithoutSpouse, plus the contains-name
            // match.
            selectQuery = "SELECT _id, show_age, gender, wThumbnail, birth_date, thumbnailFile, name, " +
                    textColumn + ", "

                    + "death_date FROM " +
                            "contact LEFT JOIN spouse " +
                          "ON _id = wifeID " +
                            "LEFT JOIN relationship " +
                            "ON contact.rCode = relationship.rCode " +
                        "WHERE gender = 'F'" +
                              " AND wifeId IS NULL" +
                              " AND mumId <> " + dadsMumId +
                              " AND mumId <> " + mumId +
                              " AND name like '%" + escapeQuotes(name) + "%' ORDER By name";
            cursor = db.rawQuery(selectQuery, null);
        } else {
            // Same as the no-dadsMumId branch of queryFemaleWithoutSpouse, plus the contains-name
            // match.
            selectQuery = "SELECT _id, show_age, gender, wThumbnail, birth_date, thumbnailFile, name, " +
                           textColumn + ", " +
                           "death_date FROM " +
                          "contact LEFT JOIN spouse ON _id = wifeID " +
                            "LEFT JOIN relationship " +
                            "ON contact.rCode = relationship.rCode " +
                    "WHERE gender = 'F' AND wifeId IS NULL" +
                            " AND mumId <> " + mumId +
                            " AND name like '%" + escapeQuotes(name) + "%' ORDER By name";
            cursor = db.rawQuery(selectQuery, null);
        }
        if (cursor != null)
            cursor.moveToFirst();
        return cursor;
    }

    // queries a list of all the females except the contact itself
    Cursor queryFemales(long contactRow, String textColumn) {
        // Married and unmarried women alike are listed; only the contact itself is left out.
        String selectQuery = "SELECT _id, show_age, gender, wThumbnail, birth_date, thumbnailFile, name, " +
                textColumn + ", " +
                "death_date FROM " +
                     "contact LEFT JOIN relationship " +
                         "ON contact.rCode = relationship.rCode " +
                "WHERE gender = 'F' AND _id <> " + contactRow +
                        " ORDER By name";
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor != null)
            cursor.moveToFirst();
        return cursor;
    }

    Cursor queryFemalesByName(long contactRow, String name, String textColumn) {
        // queryFemales narrowed to names containing the search text.
        String selectQuery = "SELECT _id, show_age, gender, wThumbnail, birth_date, thumbnailFile, name, " +
                textColumn + ", " +
                "death_date FROM " +
                            "contact LEFT JOIN relationship " +
                            "ON contact.rCode = relationship.rCode " +
                     "WHERE gender = 'F' AND _id <> " + contactRow +
                            " AND name like '%" + escapeQuotes(name) + "%' ORDER By name";
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor != null)
            cursor.moveToFirst();
        return cursor;
    }

    /**
     * Men who are not children of the contact or of up to three other mums, and not excludedId.
     * The other mum ids are filled in order, and 0 means none: a 0 in otherMumId1 drops all of
     * their filters even if later ids are set, and a 0 in otherMumId2 drops otherMumId3.
     */
    Cursor queryMaleCandidates(long contactId, long otherMumId1, long otherMumId2,
                                     long otherMumId3, long excludedId, String textColumn) {
        Cursor cursor;
        String selectQuery;
        // Example: ids 5, 7, 0 give the third branch, leaving out sons of the contact and of 7
        // only; 5, 0, 9 fall to the last branch and ignore 9.
        if (otherMumId1 != 0 && otherMumId2 != 0 && otherMumId3 != 0) {
             selectQuery = "SELECT _id, show_age, gender, wThumbnail, birth_date, thumbnailFile, name, " +
                    textColumn + ", " +
                    "death_date FROM " +
                         "contact LEFT JOIN relationship " +
                              "ON contact.rCode = relationship.rCode " +
                    "WHERE gender = 'M'" +
                        " AND mumId <> " + contactId +
                        " AND mumId <> " + otherMumId1 +
                        " AND mumId <> " + otherMumId2 +
                        " AND mumId <> " + otherMumId3 +
                        " AND _id <>   " + excludedId +
                     " ORDER By name";
            cursor = db.rawQuery(selectQuery, null);
        } else if (otherMumId1 != 0 && otherMumId2 != 0){
            selectQuery = "SELECT _id, show_age, gender, wThumbnail, birth_date, thumbnailFile, name, " +
                    textColumn + ", "

                           + "death_date FROM " +
                "contact LEFT JOIN relationship " +
                "ON contact.rCode = relationship.rCode " +
                "WHERE gender = 'M'" +
                " AND mumId <> " + contactId +
                " AND mumId <> " + otherMumId1 +
                " AND mumId <> " + otherMumId2 +
                " AND _id   <> " + excludedId +
                " ORDER By name";

        cursor = db.rawQuery(selectQuery, null);
        } else if (otherMumId1 != 0) {
            selectQuery = "SELECT _id, show_age, gender, wThumbnail, birth_date, thumbnailFile, name, " +
                    textColumn + ", " +
                    "death_date FROM " +
                         "contact LEFT JOIN relationship " +
                         "ON contact.rCode = relationship.rCode " +
                    "WHERE gender = 'M'" +
                        " AND mumId <> " + contactId +
                        " AND mumId <> " + otherMumId1 +
                        " AND _id   <> " + excludedId +
                       " ORDER By name";
            cursor = db.rawQuery(selectQuery, null);
        } else {
            // No other mums: only the contact's own sons and excludedId are removed.
            selectQuery = "SELECT _id, show_age, gender, wThumbnail, birth_date, thumbnailFile, name, " +
                    textColumn + ", " +
                    "death_date FROM " +
                "contact LEFT JOIN relationship " +
                "ON contact.rCode = relationship.rCode " +
                "WHERE gender = 'M'" +
                " AND mumId <> " + contactId +
                " AND _id   <> " + excludedId +
                " ORDER By name";
            cursor = db.rawQuery(selectQuery, null);
        }

        if (cursor != null)
            cursor.moveToFirst();
        return cursor;
    }

    Cursor queryMaleCandidatesByName(long contactId, long otherMumId1, long otherMumId2,
                                         long otherMumId3, long excludedId, String name, String textColumn) {
        Cursor cursor;
        String selectQuery;
        // Same four-way branching as queryMaleCandidates, each branch adding the contains-name
        // match.
        if (otherMumId1 != 0 && otherMumId2 != 0 && otherMumId3 != 0) {
            selectQuery = "SELECT _id, show_age, gender, wThumbnail, birth_date, thumbnailFile, name, " +
                    textColumn + ", " +
                    "death_date FROM " +
                            "contact LEFT JOIN relationship " +
                            "ON contact.rCode = relationship.rCode " +
                    "WHERE gender = 'M'" +
                            " AND mumId <> " + contactId +
                            " AND mumId <> " + otherMumId1 +
                            " AND mumId <> " + otherMumId2 +
                            " AND mumId <> " + otherMumId3 +
                            " AND _id   <> " + excludedId +
                            " AND name like '%" + escapeQuotes(name) + "%' " +
                    "ORDER By name";
            cursor = db.rawQuery(selectQuery, null);
        } else if (otherMumId1 != 0 && otherMumId2 != 0){
            selectQuery = "SELECT _id, show_age, gender, wThumbnail, birth_date, thumbnailFile, name, " +
                    textColumn + ", " +
                    "death_date FROM " +
                            "contact LEFT JOIN relationship " +
                            "ON contact.rCode = relationship.rCode " +
                    "WHERE gender = 'M'" +
                            " AND mumId <> " + contactId +
                            " AND mumId <> " + otherMumId1 +
                            " AND mumId <> " + otherMumId2 +
                            " AND _id   <> " + excludedId +
                            " AND name like '%" + escapeQuotes(name) + "%' " +
                    "ORDER By name";
            cursor = db.rawQuery(selectQuery, null);
        } else if (otherMumId1 != 0) {
            selectQuery = "SELECT _id, show_age, gender, wThumbnail, birth_date, thumbnailFile, name, " +
                    textColumn + ", " +
                    "death_date FROM " +
                          "contact LEFT JOIN relationship " +
                                "ON contact.rCode = relationship.rCode " +
                    "WHERE gender = 'M'" +
                        " AND mumId <> " + contactId +
                        " AND mumId <> " + otherMumId1 +
                        " AND _id   <> " + excludedId +
                        " AND name like '%" + escapeQuotes(name) + "%' " +
                    "ORDER By name";
            cursor = db.rawQuery(selectQuery, null);
        } else {
            selectQuery = "SELECT _id, show_age, gender, wThumbnail, birth_date, thumbnailFile, name, " +
                    textColumn + ", " +
                    "death_date FROM " +
                         "contact LEFT JOIN relationship " +
                         "ON contact.rCode = relationship.rCode " +
                    "WHERE gender = 'M'" +
                        " AND mumId <> " + contactId +
                        " AND _id   <> " + excludedId +
                        " AND name like '%" +  escapeQuotes(name) + "%' " +
                    "ORDER By name";
            cursor = db.rawQuery(selectQuery, null);
        }

        if (cursor != null)
            cursor.moveToFirst();
        return cursor;
    }

    public Cursor queryContactSummary(long contactId) {
        // Columns come back in the order listed, name at 0 through death_date at 9, without any
        // relationship text.
        Cursor cursor = db.query("contact", new String[]{"name",
                "hp", "birth_date", "address", "show_age", "thumbnailFile",
                "favorite", "wThumbnail", "gender", "death_date"}, "_id = " + contactId,
                null, null, null, null);
        if (cursor != null)
            cursor.moveToFirst();
        return cursor;
    }

    /**
     * Unlike the list queries, name is at index 1 and textColumn at index 7 here.
     */
    Cursor queryContactWithField(long contactId, String textColumn) {
        String selectQuery = "SELECT _id, name, show_age, gender, wThumbnail, birth_date, thumbnailFile, " +
                textColumn + ", " +
                "death_date FROM contact " +
                "LEFT JOIN relationship ON contact.rCode = relationship.rCode " +
                "WHERE _id = " + contactId;
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor != null)
            cursor.moveToFirst();
        return cursor;
    }

    Cursor queryContactRemarks(long contactId) {
        // Columns: remarks 0, gender 1, wThumbnail 2, thumbnailFile 3, name 4.
        String selectQuery = "SELECT remarks, gender, wThumbnail, thumbnailFile, name FROM contact " +
                "WHERE _id = " + contactId;
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor != null)
            cursor.moveToFirst();
        return cursor;
    }

    // returns the wRemarks flag ("Y" or "N") of the contact
    String getWRemarks(long contactId) {
        // Needs an existing contact; with no row getString throws.
        String selectQuery = "SELECT wRemarks FROM contact WHERE _id = " + contactId;
        Cursor cursor = db.rawQuery(selectQuery, null);
        cursor.moveToFirst();
        String wRemarks = cursor.getString(0);
        cursor.close();
        return wRemarks;
    }

    void setRemarks(long contactId, String remarksTx) {
        ContentValues args = new ContentValues();
        args.put("remarks", remarksTx);
        // The flag follows the text: empty text stores N, anything else Y; a null text throws
        // before any update.
        if (remarksTx.length() == 0) {
            args.put("wRemarks", "N");
        } else {
            args.put("wRemarks", "Y");
        }
        db.update("contact", args, "_id = " + contactId, null);
    }

    Cursor queryAllContacts() {
        // No relationship join here, so there is no text column and death_date sits at index 7.
        String selectQuery = "SELECT _id, show_age, gender, wThumbnail, birth_date, thumbnailFile, name, death_date FROM contact" +
                " ORDER By name";
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor != null)
            cursor.moveToFirst();
        return cursor;
    }

    Cursor queryContactsByName(String name) {
        // Every contact whose name contains the search text, in name order.
        String selectQuery = "SELECT _id, show_age, gender, wThumbnail, birth_date, thumbnailFile, name, death_date FROM contact" +
                " WHERE name like '%" + escapeQuotes(name) + "%'" +
                " ORDER By name";
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor != null)
            cursor.moveToFirst();
        return cursor;
    }

    Cursor queryChildIds(long mumId) {
        // Ids come back in sibling order; the caller closes the cursor, which is not moved to its
        // first row.
        String selectQuery = "SELECT _id FROM contact WHERE mumId = " + mumId +
                " ORDER BY siblingSeq";
        return db.rawQuery(selectQuery, null);
    }

    Cursor queryContactThumbnailPath(long contactId) {
        // The value of FamilyTreeUtils.familyPath is quoted as an SQL literal and joined to
        // thumbnailFile with ||, so index 2 holds the full path.
        String selectQuery = "SELECT _id, gender, '" + FamilyTreeUtils.familyPath +
                 "' || thumbnailFile AS fullThumbnailPath, name FROM contact WHERE _id = " + contactId;
        return db.rawQuery(selectQuery, null);
    }

    Cursor queryWifeIds(long hubbyId) {
        // Wife ids of the husband in wifeSeq order; the cursor is returned unmoved.
        String selectQuery = "SELECT wifeId FROM spouse WHERE hubbyId = " + hubbyId +
                    " ORDER By wifeSeq";
        return db.rawQuery(selectQuery, null);
    }

    Cursor queryContactsByFavorite(String textColumn) {
        // Rows are grouped by favorite value in descending order, then sorted by name within each
        // group; textColumn sits at index 8.
        String selectQuery = "SELECT _id, name, show_age, favorite, gender, wThumbnail, " +
            "birth_date, thumbnailFile, " + textColumn + ", death_date FROM " +
                 "contact LEFT JOIN relationship " +
                 "ON contact.rCode = relationship.rCode " +
                "ORDER By favorite DESC, name ASC";
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor != null)
            cursor.moveToFirst();
        return cursor;
    }

    Cursor queryContactsByFavoriteAndName(String name, String textColumn) {
        // Same ordering as queryContactsByFavorite, restricted to names containing the search
        // text.
        String selectQuery = "SELECT _id, name, show_age, favorite, gender, wThumbnail, " +
            "birth_date, thumbnailFile, " + textColumn + ", death_date FROM " +
                 "contact LEFT JOIN relationship " +
                 "ON contact.rCode = relationship.rCode " +
                "WHERE name like '%" + escapeQuotes(name) + "%' " +
                " ORDER By favorite DESC, name ASC";
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor != null)
            cursor.moveToFirst();
        return cursor;
    }

    // Returns true if a contact is male after querying the database
    // Condition: a valid and real id of a contact is ensured
    boolean isMale(long specificContactId) {
        boolean isMale;
        Cursor cursor = db.query("contact", new String[]{"gender"},
                "_id = " + specificContactId, null, null, null, null);
        cursor.moveToFirst();
        // Any gender other than exactly M, including F, gives false; the contact row must exist.
        isMale = cursor.getString(0).equals("M");
        cursor.close();
        return isMale;
    }

    Cursor queryChildren(long mumId, String textColumn) {
        // mumID matches mumId because SQLite column names ignore case; children come back in
        // siblingSeq order with textColumn at index 7.
        String selectQuery = "SELECT _id, name, show_age, gender, wThumbnail, " +
                "birth_date, thumbnailFile, " + textColumn + ", death_date FROM " +
                "contact LEFT JOIN relationship " +
                "ON contact.rCode = relationship.rCode " +
          "WHERE mumID = " + mumId + " ORDER By siblingSeq";
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor != null)
            cursor.moveToFirst();
        return cursor;
    }

    Cursor queryThumbnailFiles() {
        Cursor cursor;
        // Only contacts flagged Y by markThumbnail are listed; clearThumbnail removes them from
        // this list.
        String selectQuery = "SELECT thumbnailFile FROM contact WHERE wThumbnail = 'Y'";
        cursor = db.rawQuery(selectQuery, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    Cursor queryWives(long hubbyId) {
        // Same wives and order as queryWifeIds, but moved to the first row.
        Cursor cursor = db.query("spouse", new String[]{"wifeId"},
                "hubbyId = " + hubbyId, null, null, null, "wifeSeq");
        if (cursor != null)
            cursor.moveToFirst();
        return cursor;
    }

    Cursor queryWivesWithContact(long hubbyId) {
        // The INNER JOIN drops spouse rows whose wife has no contact row, so every row returned
        // carries the wife's details.
        String queryString = "SELECT _id, name, thumbnailFile, wThumbnail, show_age, " +
                "birth_date, death_date FROM " +
                     "spouse INNER JOIN contact " +
                     "ON wifeId = _id " +
                "WHERE hubbyId = " + hubbyId + " ORDER BY WifeSeq ";
        return db.rawQuery(queryString, null);
    }

    String getContactField(long contactId, String textColumn) {
        // textColumn may name any column of contact or relationship, since the select list uses it
        // as is.
        String selectQuery = "SELECT " + textColumn + " FROM contact " +
                "LEFT JOIN relationship ON contact.rCode = relationship.rCode " +
                "WHERE _id = " + contactId;
        Cursor cursor = db.rawQuery(selectQuery, null);
        cursor.moveToFirst();
        // A missing contact gives the empty string; a NULL column value comes back as null.
        String contactField = cursor.isAfterLast() ? "" : cursor.getString(0);
        cursor.close();
        return contactField;
    }

    String getWThumbnail(long contactId) {
        String queryString = "SELECT wThumbnail FROM contact" +
                " WHERE _id = " + contactId;
        Cursor cursor = db.rawQuery(queryString, null);
        cursor.moveToFirst();
        // Needs an existing contact; the value is the Y or N flag set by markThumbnail and
        // clearThumbnail.
        String wThumbnail = cursor.getString(0);
        cursor.close();
        return wThumbnail;
    }

    int getClockNum(long contactId) {
        String selectQuery = "SELECT clockNum FROM contact" +
                " WHERE _id = " + contactId;
        Cursor cursor = db.rawQuery(selectQuery, null);
        cursor.moveToFirst();
        // A NULL clockNum reads as 0 through getInt; a missing contact row makes getInt throw.
        int clockNum = cursor.getInt(0);
        cursor.close();
        return clockNum;
    }

    void setClockNum(long contactId, int clockNum) {
        ContentValues args = new ContentValues();
        args.put("clockNum", clockNum);
        db.update("contact", args, "_id = " + contactId, null);
    }

    Cursor queryMusic(long contactId) {
        // Columns are musicPath at index 0 and musicTitle at index 1; the cursor is returned
        // unmoved.
        String selectQuery = "SELECT musicPath, musicTitle FROM contact WHERE _id = " + contactId;
        return db.rawQuery(selectQuery, null);
    }

    void setMusic(long contactId, String musicPath, String musicTitle) {
        ContentValues args = new ContentValues();
        args.put("musicPath", musicPath);
        args.put("musicTitle", musicTitle);
        db.update("contact", args, "_id = " + contactId, null);
    }

    int getSlideshowNum() {
        // Reads the first parameter row, as the other parameter getters do.
        String selectQuery = "SELECT slideshowNum FROM parameter";
        Cursor cursor = db.rawQuery(selectQuery, null);
        cursor.moveToFirst();
        int slideshowNum = cursor.getInt(0);
        cursor.close();
        return slideshowNum;
    }

    void setSlideshowNum(int slideshowNum) {
        ContentValues args = new ContentValues();
        args.put("slideshowNum", slideshowNum);
        db.update("parameter", args, null, null);
    }

    // name followed by the relationship text in brackets, if there is one
    String getDisplayName(long contactId, String textColumn) {
        String selectQuery = "SELECT " + textColumn
                + ", name FROM contact LEFT JOIN relationship " +
                "ON contact.rCode = relationship.rCode " +
                "WHERE _id = " + contactId;
        Cursor cursor = db.rawQuery(selectQuery, null);
        cursor.moveToFirst();
        String concatenatedName;
        // Concatenating with the empty string turns a NULL text into the word null, so both a
        // missing relationship and an empty text fall back to the name alone.
        if ( ("" + cursor.getString(0)).equals("null") ||
                ("" + cursor.getString(0)).equals("") ) {
            concatenatedName = cursor.getString(1);
        } else {
            // Name Ann with relationship text Mother gives Ann (Mother).
            concatenatedName = cursor.getString(1) +
                    " (" + cursor.getString(0) + ")";
        }
        cursor.close();
        return concatenatedName;
    }

    long getBirthDate(long contactId) {
        Cursor cursor = db.query("contact", new String[]{"birth_date"},
                "_id = " + contactId, null, null, null, null);
        cursor.moveToFirst();
        // A NULL birth_date reads as 0; the contact row must exist.
        long birthDate = cursor.getLong(0);
        cursor.close();
        return birthDate;
    }

    Cursor queryBirthDateAndGender(long contactId) {
        Cursor cursor = db.query("contact", new String[]{"birth_date", "gender"},
                "_id = " + contactId, null, null, null, null);
        // birth_date at index 0 and gender at index 1; the cursor is left open for the caller.
        cursor.moveToFirst();
        return cursor;
    }

    /**
     * Children of mumId, leaving out excludedId, in sibling order.
     */
    Cursor querySiblings (long mumId, long excludedId) {
        Cursor cursor;
        String selectQuery;
        // Passing the contact's own id as excludedId lists its brothers and sisters without it.
        selectQuery = "SELECT _id, gender, birth_date FROM contact " +
                        "WHERE mumId = " + mumId +
                              " AND _id <> " + excludedId +
              " ORDER By siblingSeq";
        cursor = db.rawQuery(selectQuery, null);
        if (cursor != null)
            cursor.moveToFirst();
        return cursor;
    }

    Cursor querySiblingsExcludingRCode (long mumId, long excludedId) {
        Cursor cursor;
        String selectQuery;
        // Same as querySiblings, but rows whose rCode equals the literal 1002 are also left out.
        selectQuery = "SELECT _id, gender, birth_date FROM contact " +
                     "WHERE mumId = " + mumId +
                          " AND _id <> " + excludedId +
                          " AND rCode <> '1002'" +
                          " ORDER By siblingSeq";
        cursor = db.rawQuery(selectQuery, null);
        if (cursor != null)
            cursor.moveToFirst();
        return cursor;
    }
    
    Cursor querySiblingGenders (long mumId) {
        Cursor cursor;
        String selectQuery;
        // Every child of mumId, with no exclusion, in sibling order.
        selectQuery = "SELECT _id, gender FROM contact " +
                "WHERE mumId = " + mumId +
                " ORDER By siblingSeq";
        cursor = db.rawQuery(selectQuery, null);
        if (cursor != null)
            cursor.moveToFirst();
        return cursor;
    }

    Cursor queryIdsByRCodes (String rCode1, String rCode2, String rCode3) {
        Cursor cursor;
        String selectQuery;
        // Each code is placed between quotes as a text literal; a contact matching any of the
        // three is returned once.
        selectQuery = "SELECT _id FROM " +
            "contact WHERE rCode = '" + rCode1 + "' OR rCode = '" + rCode2 +
                "' OR rCode = '" + rCode3 + "'";
        cursor = db.rawQuery(selectQuery, null);
        if (cursor != null)
            cursor.moveToFirst();
        return cursor;
    }

    String getLanguage() {
        String queryString = "SELECT language FROM parameter";
        Cursor cursor = db.rawQuery(queryString, null);
        cursor.moveToFirst();
        // Reads the first parameter row; setLanguage writes every row.
        String language = cursor.getString(0);
        cursor.close();
        return language;
    }

    long getRefId() {
        String queryString = "SELECT refId FROM parameter";
        Cursor cursor = db.rawQuery(queryString, null);
        cursor.moveToFirst();
        // A NULL refId reads as 0 through getLong.
        long refId = cursor.getLong(0);
        cursor.close();
        return refId;
    }

    String getRChanged() {
        String queryString = "SELECT rChanged FROM parameter";
        Cursor cursor = db.rawQuery(queryString, null);
        cursor.moveToFirst();
        String changed = cursor.getString(0);
        cursor.close();
        return changed;
    }

    String getRCode(long contactId) {
        String queryString = "SELECT rCode FROM contact WHERE _id = " + contactId;
        Cursor cursor = db.rawQuery(queryString, null);
        cursor.moveToFirst();
        // Needs an existing contact; rCode values are the ones written by setRCode or resetRCodes.
        String rCode = cursor.getString(0);
        cursor.close();
        return rCode;
    }

    void setRChanged(String rChanged) {
        ContentValues args = new ContentValues();
        args.put("rChanged", rChanged);
        // As with the other parameter setters, a null WHERE clause changes every row.
        db.update("parameter", args, null, null);
    }

    void setRefId(long refId) {
        ContentValues args = new ContentValues();
        args.put("refId", refId);
        db.update("parameter", args, null, null);
    }

    void setLanguage(String language) {
        ContentValues args = new ContentValues();
              args.put("language", language);
        db.update("parameter", args, null, null);
    }

    // first value of the first row, or 0 if there is no row
    private long queryFirstId(String selectQuery, String... selectionArgs) {
        // Values are bound to the ? placeholders instead of being spliced into the SQL text.
        Cursor cursor = db.rawQuery(selectQuery, selectionArgs);
        cursor.moveToFirst();
        // An empty result gives 0, which callers read as no such contact, since 0 is never a
        // SQLite row id.
        long firstId = cursor.isAfterLast() ? 0 : cursor.getLong(0);
        cursor.close();
        return firstId;
    }

    // returns 0 if no child
    long getChildId(long contactId) {
        // The child with the lowest siblingSeq is returned.
        return queryFirstId("SELECT _id FROM contact WHERE mumId = ? ORDER BY siblingSeq",
                String.valueOf(contactId));
    }

    // returns 0 if no sibling (a contact without a mum has none)
    long getOldestSiblingId(long contactId) {
        // The table is joined to itself: member is the contact, sibling any other row with the
        // same non-zero mumId; siblings with siblingSeq 2, 0 and 1 give the one at 0.
        return queryFirstId("SELECT sibling._id FROM contact sibling, contact member " +
                "WHERE member._id = ? AND member.mumId <> 0 AND sibling.mumId = member.mumId " +
                "AND sibling._id <> member._id ORDER BY sibling.siblingSeq ASC", String.valueOf(contactId));
    }

    long getYoungestSiblingId(long contactId) {
        // Same self-join as getOldestSiblingId with descending order, so the sibling with the
        // highest siblingSeq comes first.
        return queryFirstId("SELECT sibling._id FROM contact sibling, contact member " +
                "WHERE member._id = ? AND member.mumId <> 0 AND sibling.mumId = member.mumId " +
                "AND sibling._id <> member._id ORDER BY sibling.siblingSeq DESC", String.valueOf(contactId));
    }

    boolean hasSpouse(long contactId) {
        // COUNT always yields a row, so queryFirstId returns the count itself: a contact in two
        // spouse rows, as wife or husband, gives 2 and so true.
        return queryFirstId("SELECT COUNT(*) FROM spouse WHERE wifeId = ? OR hubbyId = ?",
                String.valueOf(contactId), String.valueOf(contactId)) > 0;
    }

}
