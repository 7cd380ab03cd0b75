package com.dropbox.core.e.g;

import com.dropbox.core.e.c_2;

public class a_2 {
  /**
   * Only keeps the client; nothing here reads it, hence the suppression.
   */
  @SuppressWarnings("unused")
  private final c_2 a;
  
  public a_2(c_2 client) {
    this.a = client;
  }
}
