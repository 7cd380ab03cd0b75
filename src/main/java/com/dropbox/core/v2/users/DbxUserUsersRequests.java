/*
 * Stores the DbxRawClientV2 handed to its constructor in a final field, without a null check.
 */
package com.dropbox.core.v2.users;

import com.dropbox.core.v2.DbxRawClientV2;

public class DbxUserUsersRequests {
  @SuppressWarnings("unused")
  private final DbxRawClientV2 client;
  
  public DbxUserUsersRequests(DbxRawClientV2 client) {
    this.client = client;
  }
}
