package com.dropbox.core.e.f;

import com.dropbox.core.e.d_2;

public class x extends d_2<h, y, z> {
  private final b_2 a;
  private final a_2.a_3 b;
  
  @Override
  public com.dropbox.core.m a() {
    return b();
  }
  
  /**
   * Both arguments are required; a null fails at once, named by the parameter.
   */
  x(b_2 client, a_2.a_3 builder) {
    if(client == null) throw new NullPointerException("_client");
    this.a = client;
    
    if(builder == null) throw new NullPointerException("_builder");
    this.b = builder;
  }
  
  public x a(af value) {
    this.b.a(value);
    return this;
  }
  
  /**
   * Builds the request from the builder's current state and sends it through the client.
   */
  public aa b() {
    a_2 r = b.a();
    return a.a(r);
  }
  
  
}
