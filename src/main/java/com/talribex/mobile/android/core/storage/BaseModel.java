package com.talribex.mobile.android.core.storage;

import android.content.ContentValues;

/**
 * Base model object for SQLite objects.
 */
public abstract class BaseModel {

    /**
     * Row identifier, -1 when not stored
     */
    public long _id = -1;
    
    /**
     * DB helper instance
     */
    protected transient DBHelper dbHelper;

    /**
     * Basic constructor.
     */
    public BaseModel() {
        super();
    }

    /**
     * Constructor with the DB helper pointer.
     *
     * @param dbHelper
     *            the DB helper
     */
    public BaseModel(DBHelper dbHelper) {
        super();
        this.dbHelper = dbHelper;
    }

    /**
     * Assign the DB helper pointer.
     *
     * @param dbHelper
     *            the DB helper
     */
    public void setDBHelper(DBHelper dbHelper) {
        this.dbHelper = dbHelper;
    }

    /**
     * Set the record identifier.
     *
     * @param id
     *            the record identifier
     */
    public void setId(long id) {
        this._id = id;
    }

    /**
     * Get record identifier.
     *
     * @return the record identifier
     */
    public long getId() {
        return this._id;
    }

    /**
     * Get content values of current object. This function must be overridden for child classes to return content values of itself
     *
     * @return the content values
     */
    public abstract ContentValues getContentValues();

    /**
     * Insert to DB or update.
     *
     * @return the row identifier or number of updated rows, -1 on failure
     */
    public abstract long insertOrUpdate();

    /**
     * Delete record from the DB.
     *
     * @return the number of deleted rows
     */
    public abstract int delete();

}
