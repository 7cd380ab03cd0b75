package com.dropbox.core.e.i;

import com.dropbox.core.e.c_2;

public class a_2 {
  /**
   * Client is stored but never read in this class; the suppression silences that.
   */
  @SuppressWarnings("unused")
  private final c_2 a;
  
  public a_2(c_2 client) {
    this.a = client;
  }
}
