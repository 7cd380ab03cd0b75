package com.dropbox.core.e.f;

import com.a.a.a.d_2;

import java.util.Arrays;

/**
 * Value type holding one read_only flag; equals and hashCode depend only on that flag.
 */
public class w {
  
  protected final boolean e;
  
  public w(boolean readOnly) {
    this.e = readOnly;
  }
  
  @Override
  public int hashCode() {
    return Arrays.hashCode(new Object[] {
      e
    });
  }
  
  @Override
  public boolean equals(Object obj) {
    if(obj == this) return true;
    if(obj == null) return false;
    // Requires the exact same class, so a subclass instance never equals a w, even with the same
    // flag.
    if(obj.getClass().equals(this.getClass()) == false) return false;
    
    w other = (w)obj;
    return
      (this.e == other.e)
    ;
  }
  
  @Override
  public String toString() {
    return a_2.a.a(this, false);
  }
  
  
  private static class a_2 extends com.dropbox.core.c.d<w> {
    
    public static final a_2 a = new a_2();
    
    @Override
    public w a(com.a.a.a.g p, boolean collapse) {
      return b(p, collapse);
    }
    
    @Override
    public void a(w value, d_2 g, boolean collapse) {
      if(!collapse) g.e();
      g.a("read_only");
      com.dropbox.core.c.c.d().a(value.e, g);
      
      if(!collapse) g.f();
    }
    
    public w b(com.a.a.a.g p, boolean collapse) {
      try {
        Boolean readOnly = null;
        
        String tag = null;
        
        if(!collapse) {
          e(p);
          tag = c(p);
        }
        
        // A non-null tag names a subtype, and w has none, so any tag is rejected.
        if(tag != null) throw new com.a.a.a.f(p, "No subtype found that matches tag: \"" + tag + "\"");
        
        // Unknown fields are skipped by i(p) instead of failing; if read_only appears twice, the
        // last value wins.
        while(p.c() == com.a.a.a.j.FIELD_NAME) {
          String f = p.d();
          p.a();
          
          if("read_only".equals(f)) {
            readOnly = com.dropbox.core.c.c.d().b(p);
          }
          else {
            i(p);
          }
        }
        
        // read_only has no default, so input without it fails instead of building a w.
        if(readOnly == null) throw new com.a.a.a.f(p, "Required field \"read_only\" missing.");
        
        w value = new w(readOnly);
        if(!collapse) f(p);
        
        return value;
      } catch (Throwable thrown) {
        // Every failure, checked or unchecked, leaves as the same throwable.
        throw rethrow(thrown);
      }
    }
    
    // passes parser exceptions on unchanged without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
    }
  }
}
