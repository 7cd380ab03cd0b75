/*
 * Holds the DbxRawClientV2 passed to its constructor in a final field; a null argument is stored
 * without a check.
 */
package com.dropbox.core.v2.sharing;

import com.dropbox.core.v2.DbxRawClientV2;

public class DbxUserSharingRequests {
  @SuppressWarnings("unused")
  private final DbxRawClientV2 client;
  
  public DbxUserSharingRequests(DbxRawClientV2 client) {
    this.client = client;
  }
}
