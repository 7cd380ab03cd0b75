package com.dropbox.core.e.f;

public class z extends com.dropbox.core.f {
  public final y a;
  
  public z(String source, String detail, com.dropbox.core.p p, y errorValue) {
    // The super call must come first in a constructor, so the null check on errorValue follows it.
    super(detail, p, a(source, p, errorValue));
    
    if(errorValue == null) throw new NullPointerException("errorValue");
    this.a = errorValue;
    
  }
  
}
