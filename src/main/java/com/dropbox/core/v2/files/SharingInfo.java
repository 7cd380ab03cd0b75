package com.dropbox.core.v2.files;

import com.fasterxml.jackson.core.JsonGenerator;

import java.io.IOException;
import java.util.Arrays;

/**
 * Value type holding one read_only flag; equals and hashCode depend only on that flag.
 */
public class SharingInfo {
  
  protected final boolean readOnly;
  
  public SharingInfo(boolean readOnly) {
    this.readOnly = readOnly;
  }
  
  @Override
  public int hashCode() {
    // Built from the same single field that equals compares, so two equal values always hash
    // alike.
    return Arrays.hashCode(new Object[] {
      readOnly
    });
  }
  
  @Override
  public boolean equals(Object obj) {
    if(obj == this) return true;
    if(obj == null) return false;
    // Requires the exact same class, so a subclass instance never equals a SharingInfo, even with the same
    // flag.
    if(obj.getClass().equals(this.getClass()) == false) return false;
    
    SharingInfo other = (SharingInfo)obj;
    return
      (this.readOnly == other.readOnly)
    ;
  }
  
  @Override
  public String toString() {
    // Gives the JSON that serialize below writes: an object holding only read_only.
    return Serializer.INSTANCE.serialize(this, false);
  }
  
  
  private static class Serializer extends com.dropbox.core.stone.StructSerializer<SharingInfo> {
    
    public static final Serializer INSTANCE = new Serializer();
    
    @Override
    public SharingInfo deserialize(com.fasterxml.jackson.core.JsonParser p, boolean collapse) {
      return readValue(p, collapse);
    }
    
    @Override
    public void serialize(SharingInfo value, JsonGenerator g, boolean collapse) throws IOException {
      // With collapse the enclosing writer owns the braces and only the field is written, so start
      // and end must stay under the same flag.
      if(!collapse) g.writeStartObject();
      g.writeFieldName("read_only");
      com.dropbox.core.stone.StoneSerializers.boolean_().serialize(value.readOnly, g);
      
      if(!collapse) g.writeEndObject();
    }
    
    public SharingInfo readValue(com.fasterxml.jackson.core.JsonParser p, boolean collapse) {
      try {
        Boolean readOnly = null;
        
        String tag = null;
        
        // With collapse the parser is already inside an object, so no brace or tag is read and tag
        // stays null.
        if(!collapse) {
          expectStartObject(p);
          tag = readTag(p);
        }
        
        // A non-null tag names a subtype, and SharingInfo has none, so any tag is rejected.
        if(tag != null) throw new com.fasterxml.jackson.core.JsonParseException(p, "No subtype found that matches tag: \"" + tag + "\"");
        
        // Unknown fields are skipped by skipValue(p) instead of failing; if read_only appears twice, the
        // last value wins.
        while(p.getCurrentToken() == com.fasterxml.jackson.core.JsonToken.FIELD_NAME) {
          String field = p.getCurrentName();
          // Steps from the name to its value; both branches must consume that value so the loop
          // next sees a field name or the closing brace.
          p.nextToken();
          
          if("read_only".equals(field)) {
            readOnly = com.dropbox.core.stone.StoneSerializers.boolean_().deserialize(p);
          }
          else {
            skipValue(p);
          }
        }
        
        // read_only has no default, so input without it fails instead of building a SharingInfo.
        if(readOnly == null) throw new com.fasterxml.jackson.core.JsonParseException(p, "Required field \"read_only\" missing.");
        
        SharingInfo value = new SharingInfo(readOnly);
        // Runs after the value is built, so a missing closing brace still fails the whole read.
        if(!collapse) expectEndObject(p);
        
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
