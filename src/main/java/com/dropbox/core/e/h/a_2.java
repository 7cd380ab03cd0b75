package com.dropbox.core.e.h;

import com.dropbox.core.e.c_2;

public class a_2 {
  /**
   * Holds the client without using it, which is why the warning is suppressed.
   */
  @SuppressWarnings("unused")
  private final c_2 a;
  
  public a_2(c_2 client) {
    this.a = client;
  }
}
